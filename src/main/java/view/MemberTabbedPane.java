package view;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import presenter.Presenter;
import presenter.ProjectMemberPresenter;

/**
 * Tabs of the members shown in a window, one tab per member. Selecting a tab makes its member the
 * active one; Escape goes to the active member.
 */
public class MemberTabbedPane extends JTabbedPane {

	/**
	 * True while a tab header is dragged; lastDragX is the last x of the drag.
	 */
	boolean dragging = false;
	int lastDragX = 0;
	/**
	 * True while tabs are added, removed or moved, so the selection changes are not taken as a
	 * choice of the user.
	 */
	private boolean updating = false;

	MemberTabbedPane(Window owner) {
		setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		getActionMap().put("escape", new EscapeActionListener(this));
		addChangeListener(e -> {
			if (!updating && getSelectedPresenter() != null) {
				Presenter.setActivePresenter(getSelectedPresenter());
			}
		});
	}

	ProjectMemberPresenter getPresenterAt(int i) {
		Component c = (i < 0 || i >= getTabCount()) ? null : getTabComponentAt(i);
		return c instanceof MemberTabbedPane$GraphicTabComponent ? ((MemberTabbedPane$GraphicTabComponent) c).presenter : null;
	}

	ProjectMemberPresenter getSelectedPresenter() {
		return getPresenterAt(getSelectedIndex());
	}

	int indexOf(ProjectMemberPresenter p) {
		for (int i = 0; i < getTabCount(); i++) {
			if (getPresenterAt(i) == p) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a tab for the member at index i.
	 */
	void addMember(ProjectMemberPresenter p, int i) {
		updating = true;
		insertTab(p.getMemberName(), null, p.getGraphicComponent(), p.getPresenterTypeDialogString(), i);
		setTabComponentAt(i, new MemberTabbedPane$GraphicTabComponent(this, p));
		updating = false;
	}

	void removeMember(ProjectMemberPresenter p) {
		int i = indexOf(p);
		if (i >= 0) {
			updating = true;
			removeTabAt(i);
			updating = false;
		}
	}

	void select(ProjectMemberPresenter p) {
		updating = true;
		setSelectedIndex(indexOf(p));
		updating = false;
	}

	/**
	 * Moves the tab at index from to index to; a negative index leaves it in place.
	 */
	void moveTab(int from, int to) {
		if (from < 0 || to < 0 || from == to) {
			return;
		}
		ProjectMemberPresenter p = getPresenterAt(from);
		removeMember(p);
		addMember(p, to);
		select(p);
	}

	/**
	 * Sets the tab titles to the names of the members.
	 */
	void updateTitles() {
		for (int i = 0; i < getTabCount(); i++) {
			setTitleAt(i, getPresenterAt(i).getMemberName());
		}
	}
}
