package view;

import javax.swing.JLabel;

class TabTitleLabel extends JLabel{	
		
		private MemberTabbedPane$GraphicTabComponent tabComponent;
		TabTitleLabel(MemberTabbedPane$GraphicTabComponent pTabComponent, MemberTabbedPane pane){
			super();
			tabComponent = pTabComponent;
		}
		
		@Override
		public String getText(){
			// The look and feel asks for the text while the label is still being constructed.
			if(tabComponent == null){
				return null;
			}
			// Looked up on every call, so the label follows title changes and tab moves. A tab
			// that is not found gives -1 and thus null.
			int i = tabComponent.tabbedPane.indexOfTabComponent(tabComponent);
			if(i>=0){
				return tabComponent.tabbedPane.getTitleAt(i);
			}
			return null;
		}
	}
