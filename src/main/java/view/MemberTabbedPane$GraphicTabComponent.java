/*
 * Draws the header of one member tab as the member's icon plus a title label, and turns mouse
 * input on it into tab actions. A press selects this tab, clears the pane's shared dragging flag
 * and stores the press x in the pane. A release while that flag is set moves the tab to the index
 * under the pointer. Both press and release may open the context menu.
 */
package view;

import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import presenter.ProjectMemberPresenter;

/**
 * Header of a member tab: the member's icon and the tab title. A press selects the tab, a drag
 * moves it, the popup trigger opens the context menu.
 */
class MemberTabbedPane$GraphicTabComponent extends JPanel {

	final MemberTabbedPane tabbedPane;
	final ProjectMemberPresenter presenter;

	MemberTabbedPane$GraphicTabComponent(MemberTabbedPane pane, ProjectMemberPresenter presenter) {
		super(new FlowLayout(FlowLayout.LEFT, 2, 0));
		tabbedPane = pane;
		this.presenter = presenter;
		setOpaque(false);
		add(new JLabel(presenter.getIcon()));
		add(new TabTitleLabel(this, pane));
		addMouseMotionListener(new AdapterForDragPossibility(this, pane));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				tabbedPane.setSelectedIndex(tabbedPane.indexOfTabComponent(MemberTabbedPane$GraphicTabComponent.this));
				tabbedPane.dragging = false;
				tabbedPane.lastDragX = e.getX();
				// Java raises the popup trigger on press on some platforms and on release on
				// others, so both handlers check it.
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (tabbedPane.dragging) {
					tabbedPane.dragging = false;
					// The release point is in this header's coordinates, and indexAtLocation needs
					// pane coordinates. A drop outside every tab gives -1, which moveTab ignores.
					Point p = SwingUtilities.convertPoint(MemberTabbedPane$GraphicTabComponent.this, e.getPoint(), tabbedPane);
					tabbedPane.moveTab(tabbedPane.indexOfTabComponent(MemberTabbedPane$GraphicTabComponent.this), tabbedPane.indexAtLocation(p.x, p.y));
				}
				showPopup(e);
			}
		});
	}

	private void showPopup(MouseEvent e) {
		if (e.isPopupTrigger()) {
			new MemberTabbedPane$ContextPopupMenu(tabbedPane, presenter).show(this, e.getX(), e.getY());
		}
	}
}
