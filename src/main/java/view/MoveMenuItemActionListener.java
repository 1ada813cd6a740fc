/*
 * Listener for the context menu's move item; on each click it asks Presenter to move the menu's
 * member presenter to the other view.
 */
package view;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import presenter.Presenter;

class MoveMenuItemActionListener implements ActionListener{
		
		private MemberTabbedPane$ContextPopupMenu menu;
		MoveMenuItemActionListener(MemberTabbedPane$ContextPopupMenu menu, MemberTabbedPane pane){
			super();
			this.menu = menu;
		}
		
		@Override
		public void actionPerformed(ActionEvent e){
			Presenter.moveToOtherView(menu.presenter);
		}
	}
