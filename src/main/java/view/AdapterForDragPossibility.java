package view;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class AdapterForDragPossibility extends MouseMotionAdapter{
		
		private MemberTabbedPane$GraphicTabComponent tabComponent;
		AdapterForDragPossibility(MemberTabbedPane$GraphicTabComponent pTabComponent, MemberTabbedPane pane){
			super();
			tabComponent = pTabComponent;
		}
		
		@Override
		public void mouseDragged(MouseEvent e){
			// Dragging starts only once the mouse has moved more than two pixels.
			if(!tabComponent.tabbedPane.dragging && Math.abs(e.getX()-tabComponent.tabbedPane.lastDragX) > 2){
				tabComponent.tabbedPane.dragging = true;
			}
			// Updated only while dragging, so the two pixel threshold is measured from the press
			// point, not from the previous drag event.
			if(tabComponent.tabbedPane.dragging){
				tabComponent.tabbedPane.lastDragX = e.getX();
			}
		}
	}
