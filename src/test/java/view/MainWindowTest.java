/*
 * Drives a real main window on the event dispatch thread through edt: each test gets a newly
 * started window and the window and its floating window are disposed afterwards. Tests add event
 * trees to the project's global package through Presenter.createMember. They then act through menu
 * items, tab popup menus, key bindings, window events or hand-made mouse events, and check the
 * project tree, the tab panes and the status text. The closing tests pass the button to choose to
 * answer together with the closing call.
 */
package view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.answer;
import static presenter.WindowTestSupport.edt;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import model.eventtree.CEventTree;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import presenter.EventTreePresenter;
import presenter.EventTreePresenter$EventTreeDoubleValues;
import presenter.Presenter;
import presenter.ProjectMemberPresenter;
import presenter.WindowTestSupport;

/**
 * The main window on a project: start, new project, closing with unsaved changes, undo and redo,
 * the floating window and Escape.
 */
public class MainWindowTest {

	/**
	 * Gives each test its own empty folder, which closingWithSaveWritesTheProject uses as the
	 * project folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Assigned on the event dispatch thread in start and read only inside edt blocks.
	 */
	private MainWindow w;

	@Before
	public void start() throws Throwable {
		// Turned off before the window starts, so the closing tests end with a disposed window
		// rather than leaving the test run.
		MainWindow.exitOnClose = false;
		edt(() -> w = MainWindow.start());
	}

	@After
	public void close() throws Throwable {
		edt(() -> {
			// The floating window is a window of its own, and some tests show it, so it is
			// disposed separately from the main window.
			w.floatingWindow.dispose();
			w.dispose();
		});
	}

	/**
	 * Returns a node's text as the project tree renders it.
	 */
	private String text(Object node) {
		return WindowTestSupport.text(w.treePanel.tree, node);
	}

	private EventTreePresenter newTree(String name) {
		return (EventTreePresenter) Presenter.createMember("Event tree", Presenter.getProject().getGlobalPackage(), name);
	}

	@Test
	public void startShowsNewProjectAndNoMessages() throws Throwable {
		edt(() -> {
			assertTrue(w.isShowing());
			assertSame(w, Presenter.mainWindow);
			TreeNode root = (TreeNode) w.treePanel.tree.getModel().getRoot();
			assertEquals("Project", text(root));
			assertEquals("Project", text(root.getChildAt(0)));
			// No text at index 0 means no message has been written at start.
			assertNull(TextOutput.getString(0));
			assertFalse(w.floatingWindow.isVisible());
			assertNull(Presenter.getActivePresenter());
		});
	}

	@Test
	public void newProjectIsShownWithItsGlobalPackage() throws Throwable {
		edt(() -> {
			newTree("T");
			Presenter.newProject("Second");
			TreeNode root = (TreeNode) w.treePanel.tree.getModel().getRoot();
			assertEquals("Second", text(root));
			assertEquals(1, root.getChildCount());
			assertEquals("Second", text(root.getChildAt(0)));
			assertEquals(0, root.getChildAt(0).getChildCount());
			assertEquals(0, w.memberTabbedPane.getTabCount());
			assertTrue(w.getTitle().contains("Second"));
		});
	}

	@Test
	public void closingWithUnsavedChangesAsksAndStaysOrExits() throws Throwable {
		edt(() -> newTree("T"));
		// Choosing Cancel aborts the close, so the window is still displayable afterwards.
		answer("Cancel", null, () -> MainWindow.windowClosingActionPerformed(null));
		edt(() -> assertTrue(w.isDisplayable()));

		// Choosing to continue without saving disposes the window, even though the tree T is still
		// unsaved.
		answer("Continue without saving", null, () -> MainWindow.windowClosingActionPerformed(null));
		edt(() -> assertFalse(w.isDisplayable()));
	}

	@Test
	public void closingWithSaveWritesTheProject() throws Throwable {
		File dir = tmp.newFolder("p");
		edt(() -> {
			// The project is saved into the folder first, so choosing Save on closing has a place
			// to write the new tree's file T.etf.
			Presenter.saveProject(dir);
			newTree("T");
		});
		answer("Save", null, () -> MainWindow.windowClosingActionPerformed(null));
		edt(() -> {
			assertTrue(new File(dir, "T.etf").isFile());
			assertFalse(w.isDisplayable());
		});
	}

	@Test
	public void undoAndRedoThroughTheMenuShowStatus() throws Throwable {
		edt(() -> {
			EventTreePresenter t = newTree("T");
			CEventTree tree = (CEventTree) t.getModel();
			double before = tree.getActFrequency();
			// Changing the activation frequency through the presenter records one undoable step,
			// which enables the undo item.
			t.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.ACT_FREQ, "0.5");
			assertEquals(0.5, tree.getActFrequency(), 0);
			assertTrue(w.undoItem.isEnabled());

			w.undoItem.doClick();
			assertEquals(before, tree.getActFrequency(), 0);
			assertEquals("Undone: change event tree data.", MainWindow.getStatusText());
			assertTrue(w.redoItem.isEnabled());

			w.redoItem.doClick();
			assertEquals(0.5, tree.getActFrequency(), 0);
			assertEquals("Redone: change event tree data.", MainWindow.getStatusText());
			// After redoing the only step nothing is left to redo, so the redo item turns off.
			assertFalse(w.redoItem.isEnabled());
			assertEquals(KeyStroke.getKeyStroke("ctrl Z"), w.undoItem.getAccelerator());
			assertEquals(KeyStroke.getKeyStroke("ctrl Y"), w.redoItem.getAccelerator());
		});
	}

	@Test
	public void memberMovesToFloatingWindowAndBackAndEscapeReachesIt() throws Throwable {
		edt(() -> {
			EventTreePresenter t = newTree("T");
			assertEquals(0, w.memberTabbedPane.indexOf(t));

			((AbstractButton) new MemberTabbedPane$ContextPopupMenu(w.memberTabbedPane, t).getComponent(0)).doClick();
			// The popup menu's first item moves the member from the main tab pane into the
			// floating window, makes that window visible and keeps the member active.
			assertEquals(-1, w.memberTabbedPane.indexOf(t));
			assertEquals(0, w.floatingWindow.memberTabbedPane.indexOf(t));
			assertTrue(w.floatingWindow.isVisible());
			assertSame(t, Presenter.getActivePresenter());

			// Escape in the floating window goes to the active member.
			MainWindow.setStatusText("busy");
			MemberTabbedPane pane = w.floatingWindow.memberTabbedPane;
			// Escape is bound for the whole focused window, so the binding is looked up by key
			// stroke and invoked directly, because no window has focus in the test.
			Object key = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke("ESCAPE"));
			Action escape = pane.getActionMap().get(key);
			escape.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "escape"));
			// An empty status text shows that Escape reached the active member.
			assertEquals("", MainWindow.getStatusText());

			((AbstractButton) new MemberTabbedPane$ContextPopupMenu(pane, t).getComponent(0)).doClick();
			// The same first item on the floating pane moves the member back, and the floating
			// window hides once it holds no tabs.
			assertEquals(0, w.memberTabbedPane.indexOf(t));
			assertFalse(w.floatingWindow.isVisible());
		});
	}

	@Test
	public void closingTheFloatingWindowReturnsItsMembers() throws Throwable {
		edt(() -> {
			ProjectMemberPresenter a = newTree("A");
			ProjectMemberPresenter b = newTree("B");
			Presenter.moveToOtherView(a);
			Presenter.moveToOtherView(b);
			assertEquals(0, w.memberTabbedPane.getTabCount());
			// A WINDOW_CLOSING event, as sent by the close button, returns both members to the
			// main pane and leaves one of them active.
			w.floatingWindow.dispatchEvent(new java.awt.event.WindowEvent(w.floatingWindow, java.awt.event.WindowEvent.WINDOW_CLOSING));
			assertEquals(2, w.memberTabbedPane.getTabCount());
			assertFalse(w.floatingWindow.isVisible());
			assertNotNull(Presenter.getActivePresenter());
		});
	}

	@Test
	public void slowlyDraggedTabMovesToTheTabItIsDroppedOn() throws Throwable {
		edt(() -> {
			ProjectMemberPresenter a = newTree("A");
			ProjectMemberPresenter b = newTree("B");
			MemberTabbedPane pane = w.memberTabbedPane;
			// Lays out the tabs so that getBoundsAt returns real bounds for B's tab.
			pane.validate();
			Component tab = pane.getTabComponentAt(pane.indexOf(a));
			Rectangle to = pane.getBoundsAt(pane.indexOf(b));
			// The mouse events go to A's tab component, so the centre of B's tab is turned into
			// that component's coordinates.
			Point end = SwingUtilities.convertPoint(pane, (int) to.getCenterX(), (int) to.getCenterY(), tab);
			int y = tab.getHeight() / 2;
			// The press is at x 2 and the drags start at x 4, moving 2 pixels at a time: for an
			// end.x of 150 that is 74 drag events.
			tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 2, y, 1, false, MouseEvent.BUTTON1));
			// Two pixels per drag event.
			for (int x = 4; x <= end.x; x += 2) {
				tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 0, false, MouseEvent.NOBUTTON));
			}
			tab.dispatchEvent(new MouseEvent(tab, MouseEvent.MOUSE_RELEASED, 0, 0, end.x, end.y, 1, false, MouseEvent.BUTTON1));
			// Dropping A onto B swaps them, so B comes first and A second.
			assertEquals(0, pane.indexOf(b));
			assertEquals(1, pane.indexOf(a));
		});
	}
}
