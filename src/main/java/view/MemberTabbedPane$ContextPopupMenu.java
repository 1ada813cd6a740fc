package view;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import presenter.ProjectMemberPresenter;

/**
	 * This class represents the context menu for changing the view representation
	 * for a given view. 
	 */
	class MemberTabbedPane$ContextPopupMenu extends JPopupMenu{
		
		private JMenuItem moveMenuItem;
		
		/**
		 * Fixed when the menu is built. The move item always acts on this member.
		 */
		final ProjectMemberPresenter presenter;
		
		MemberTabbedPane$ContextPopupMenu(MemberTabbedPane pane, ProjectMemberPresenter pPresenter){
			super();
		
			presenter = pPresenter;
			moveMenuItem = new JMenuItem("Move to other view");
			moveMenuItem.addActionListener(new MoveMenuItemActionListener(this, pane));
			add(moveMenuItem);
		} 
	}
