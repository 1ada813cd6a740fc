/*
 * Swing action that calls escapeButtonPressed on the currently active member presenter, and does
 * nothing when Presenter reports that none is active.
 */
package view;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import presenter.Presenter;
import presenter.ProjectMemberPresenter;

class EscapeActionListener extends AbstractAction{
		EscapeActionListener(MemberTabbedPane pane) {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ProjectMemberPresenter presenter = Presenter.getActivePresenter();
	 		if(presenter!=null){
	 			presenter.escapeButtonPressed();
	 		}
		}
	}
