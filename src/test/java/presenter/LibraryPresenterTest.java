/*
 * Tests drive the Swing main window through the shared static Presenter, with each UI step run on
 * the event dispatch thread by edt. Before each test a new project "P" is created, and the test
 * fills its global package, or a sub package, with generic basic events. The test then opens a
 * LibraryPresenter and acts through its table, the menu bar, the project tree or key bindings.
 * Checks read table rows, rendered cell colours, the status bar text, undo and redo, and the
 * project after it is saved and reopened.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CGenericBasicEvent$Parameters;
import model.CLibrary;
import model.CPackage;
import model.eventtree.CCase;
import model.eventtree.CCondition;
import model.eventtree.CEventTree;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MainWindow;

/**
 * The library of generic basic events in the window: opened from the project tree, edited with
 * undo and saved, filtered, and its selected event applied to a model.
 */
public class LibraryPresenterTest {

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards; the save tests write their
	 * projects here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * These ordinals are used directly as column indices of the event table, so each parameter's
	 * column is assumed to equal its ordinal.
	 */
	private static final int LAMBDAO = CGenericBasicEvent$Parameters.LAMBDAO.ordinal();
	private static final int QIMM = CGenericBasicEvent$Parameters.QIMM.ordinal();

	/**
	 * Reassigned before every test, because each test gets a new project.
	 */
	private CPackage global;

	@BeforeClass
	public static void window() throws Exception {
		// Runs once per class, so all tests share one window and the static Presenter state.
		startWindow();
	}

	@Before
	public void project() throws Exception {
		// Every test starts from a new project, so events from earlier tests do not remain.
		edt(() -> Presenter.newProject("P"));
		global = Presenter.getProject().getGlobalPackage();
	}

	/**
	 * Clicks an item of the generic basic event menu.
	 */
	private static void gbeMenu(String item) {
		// Only menus titled "Generic basic events" are searched, and the first item whose text
		// matches exactly is clicked.
		JMenuBar bar = Presenter.mainWindow.getJMenuBar();
		for (int i = 0; i < bar.getMenuCount(); i++) {
			JMenu m = bar.getMenu(i);
			// Because the title check is part of the loop condition, menus with any other title
			// run no iterations.
			for (int j = 0; m.getText().equals("Generic basic events") && j < m.getItemCount(); j++) {
				if (m.getItem(j).getText().equals(item)) {
					m.getItem(j).doClick();
					return;
				}
			}
		}
		// A renamed or missing item fails the test here instead of silently doing nothing.
		throw new AssertionError("no menu item " + item);
	}

	/**
	 * Makes an event that uses the IMMEDIATE model and has a fixed probability; for example,
	 * gbe(global, "PumpA", 0.1) gives q = 0.1.
	 */
	private static CGenericBasicEvent gbe(CPackage pkg, String name, double q) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
		g.setQImm(q);
		return g;
	}

	private static Component cell(LibraryPresenter p, int row, int column) {
		// Goes through the table's own prepareRenderer, so the returned component carries the
		// colours the presenter chose for that row and column.
		return p.eventTable.prepareRenderer(p.eventTable.getCellRenderer(row, column), row, column);
	}

	private static LibraryPresenter activeLibrary() {
		// Throws ClassCastException if the active presenter is not a library.
		return (LibraryPresenter) Presenter.getActivePresenter();
	}

	@Test
	public void doubleClickOnPackageInTreeOpensItsLibrary() throws Exception {
		edt(() -> {
			// After projectChanged rebuilds the tree, the test takes the root's child at index 1
			// to be this package's node.
			CPackage sub = new CPackage(Presenter.getProject(), "sub");
			sub.createGenericBasicEvent("Pump").setLambdaOp(2e-6);
			gbe(sub, "Valve", 0.01);
			Presenter.mainWindow.projectChanged();
			JTree tree = find(Presenter.mainWindow, JTree.class, null);
			TreeNode node = ((TreeNode) tree.getModel().getRoot()).getChildAt(1);
			Rectangle r = tree.getPathBounds(new TreePath(new Object[] { tree.getModel().getRoot(), node }));
			// A synthetic click with a click count of 2, made 5 pixels inside the node's bounds
			// and dispatched straight to the tree.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 2, false));

			LibraryPresenter p = activeLibrary();
			assertSame(sub, p.getPackage());
			assertEquals(2, p.eventTable.getRowCount());
			assertEquals("Pump", p.eventTable.getValueAt(0, 0));
			// A delta of 0 means the table must return exactly the value that was set.
			assertEquals(2e-6, (Double) p.eventTable.getValueAt(0, LAMBDAO), 0);
			assertEquals(CGenericBasicEvent$GBEmodels.IMMEDIATE, p.eventTable.getValueAt(1, 1));
			assertEquals(0.01, (Double) p.eventTable.getValueAt(1, QIMM), 0);
			// the open library is listed in its package
			node = ((TreeNode) tree.getModel().getRoot()).getChildAt(1);
			// The package node is read again because the tree changed; opening the library adds it
			// as the node's one child.
			assertEquals(1, node.getChildCount());
		});
	}

	@Test
	public void newEventEditUndoRedoSaveAndOpen() throws Exception {
		// Created off the event dispatch thread; the lambda only captures the File.
		File dir = folder.newFolder("proj");
		edt(() -> {
			gbeMenu("New generic basic event");
			LibraryPresenter p = activeLibrary();
			CGenericBasicEvent g = p.getSelectedGBE();
			assertEquals("GBE", g.getName());

			// "abc" is refused as not a number and "-1" with an error, so the rate keeps the new
			// event's value of 1e-6.
			p.eventTable.setValueAt("abc", 0, LAMBDAO);
			assertTrue(MainWindow.getStatusText().contains("no number"));
			p.eventTable.setValueAt("-1", 0, LAMBDAO);
			assertTrue(MainWindow.getStatusText().startsWith("Error"));
			assertEquals(1e-6, g.getParameter(CGenericBasicEvent$Parameters.LAMBDAO), 0);
			p.eventTable.setValueAt("3e-5", 0, LAMBDAO);
			assertEquals(3e-5, (Double) p.eventTable.getValueAt(0, LAMBDAO), 0);
			// Back undoes the 3e-5 edit and forward redoes it, so the model ends at 3e-5.
			Presenter.backButtonPressed();
			assertEquals(1e-6, (Double) p.eventTable.getValueAt(0, LAMBDAO), 0);
			Presenter.forwardButtonPressed();
			assertEquals(3e-5, g.getParameter(CGenericBasicEvent$Parameters.LAMBDAO), 0);

			// a pasted copy gets a free name
			p.copy();
			p.paste();
			assertEquals("GBE_1", p.getSelectedGBE().getName());
			assertEquals(2, p.eventTable.getRowCount());

			// Saving twice into the same folder must also write the TREP change of 8 made in
			// between.
			assertTrue(Presenter.saveProject(dir));
			// a change after saving is written by the next save into the same folder
			p.eventTable.setValueAt("8", 0, CGenericBasicEvent$Parameters.TREP.ordinal());
			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		// This reads the project opened from dir, which replaced "Q", so the events came from the
		// files.
		CLibrary lib = Presenter.getProject().getGlobalPackage().getLibrary();
		// Two events: the original "GBE" and the pasted "GBE_1".
		assertEquals(2, lib.getNGenericBasicEvents());
		assertEquals(3e-5, lib.getGenericBasicEvent("GBE").getParameter(CGenericBasicEvent$Parameters.LAMBDAO), 0);
		assertEquals(8, lib.getGenericBasicEvent("GBE").getParameter(CGenericBasicEvent$Parameters.TREP), 0);
	}

	@Test
	public void copyPasteAndDeleteKeysInTheTableReachTheMenu() throws Exception {
		edt(() -> {
			global.createGenericBasicEvent("Valve");
			LibraryPresenter p = LibraryPresenter.openLibrary(global);
			// a click on a cell of the selected row
			p.eventTable.changeSelection(0, LAMBDAO, false, false);
			p.eventTable.changeSelection(0, LAMBDAO, false, false);
			// The real focus manager is restored in finally, so later tests keep normal focus
			// handling even if an assertion fails.
			KeyboardFocusManager old = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// the table holds the keyboard focus, as after a click on a cell
			KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
				@Override
				public Component getFocusOwner() {
					return p.eventTable;
				}
			});
			try {
				// Ctrl+C and then Ctrl+V must reach copy and paste through the key bindings, which
				// adds a second row.
				SwingUtilities.processKeyBindings(new KeyEvent(p.eventTable, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, KeyEvent.CHAR_UNDEFINED));
				SwingUtilities.processKeyBindings(new KeyEvent(p.eventTable, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED));
				assertEquals(2, p.eventTable.getRowCount());
				// Delete must remove the selected row without starting a cell edit.
				SwingUtilities.processKeyBindings(new KeyEvent(p.eventTable, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			} finally {
				KeyboardFocusManager.setCurrentKeyboardFocusManager(old);
			}
			assertFalse(p.eventTable.isEditing());
			assertEquals(1, p.eventTable.getRowCount());
		});
	}

	/**
	 * Tree T in the global package with condition A and a case on GBE b.
	 */
	private EventTreePresenter treeWithCase(CGenericBasicEvent b) {
		// The presenter's model is cast to CEventTree; the condition and its single case are added
		// directly to the model.
		EventTreePresenter t = (EventTreePresenter) Presenter.createMember("Event tree", global, "T");
		CEventTree tree = (CEventTree) t.model;
		CCondition a = new CCondition(tree, "A");
		tree.insertCondition(null, a);
		tree.addCase(a, new CCase(tree, b), -1);
		return t;
	}

	@Test
	public void searchAndGraphicalFilterHighlightRows() throws Exception {
		edt(() -> {
			// PumpA and PumpB are IMMEDIATE events with q 0.1 and 0.2; Valve keeps the defaults of
			// a new event.
			gbe(global, "PumpA", 0.1);
			CGenericBasicEvent pumpB = gbe(global, "PumpB", 0.2);
			global.createGenericBasicEvent("Valve");
			EventTreePresenter t = treeWithCase(pumpB);
			LibraryPresenter p = LibraryPresenter.openLibrary(global);

			// With no model filter, the search hides non-matching rows; "pump" matches regardless
			// of case and leaves 2 rows, with PumpB second.
			p.topPanel.searchField.setText("pump");
			assertEquals(2, p.eventTable.getRowCount());
			assertEquals("PumpB", p.eventTable.getValueAt(1, 0));
			assertEquals(LibraryPresenter.highlightedBackground, cell(p, 1, QIMM).getBackground());
			// an IMMEDIATE event does not use the operating failure rate
			assertEquals(LibraryPresenter.unusedParameterColor, cell(p, 1, LAMBDAO).getForeground());
			assertEquals(LibraryPresenter.usedParameterColor, cell(p, 1, QIMM).getForeground());

			// the events the tree uses; the one the search finds is highlighted
			p.topPanel.modelFilter.setSelectedItem(t.model);
			p.topPanel.searchField.setText("b");
			assertEquals(1, p.eventTable.getRowCount());
			assertEquals(LibraryPresenter.highlightedBackground, cell(p, 0, QIMM).getBackground());
			// "valve" matches nothing among T's events, so the one row stays and is drawn white.
			p.topPanel.searchField.setText("valve");
			assertEquals(1, p.eventTable.getRowCount());
			assertEquals(Color.WHITE, cell(p, 0, QIMM).getBackground());

			p.topPanel.searchField.setText("");
			// Index 0 removes the model filter, so all 3 events are listed again.
			p.topPanel.modelFilter.setSelectedIndex(0);
			assertEquals(3, p.eventTable.getRowCount());
			// a click on the bar above the table clears the selection
			p.eventTable.setRowSelectionInterval(2, 2);
			assertEquals("Valve", p.getSelectedGBE().getName());
			// A click at (1, 1) on the bar above the table clears both the table selection and the
			// selected event.
			p.topPanel.dispatchEvent(new MouseEvent(p.topPanel, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			assertNull(p.getSelectedGBE());
			assertEquals(-1, p.eventTable.getSelectedRow());
			// with no filter, a cell drawn after a name cell has the table's colors
			cell(p, 0, 0);
			assertEquals(p.eventTable.getBackground(), cell(p, 0, QIMM).getBackground());
			assertEquals(p.eventTable.getForeground(), cell(p, 0, QIMM).getForeground());
		});
	}

	@Test
	public void selectingAnotherRowKeepsTheColumnsInView() throws Exception {
		edt(() -> {
			global.createGenericBasicEvent("A");
			global.createGenericBasicEvent("B");
			LibraryPresenter p = LibraryPresenter.openLibrary(global);
			JViewport view = (JViewport) p.eventTable.getParent();
			// The view is 300 wide and scrolled to x = 400; selecting row 1 must leave x at 400.
			view.setSize(300, 100);
			view.setViewPosition(new Point(400, 0));
			p.eventTable.setRowSelectionInterval(1, 1);
			assertEquals(400, view.getViewPosition().x);
		});
	}

	@Test
	public void searchThatHidesTheSelectedEventDropsItsProperties() throws Exception {
		edt(() -> {
			global.createGenericBasicEvent("Valve");
			LibraryPresenter p = LibraryPresenter.openLibrary(global);
			p.eventTable.setRowSelectionInterval(0, 0);
			// The check box belongs to the properties of the selected event; once the search hides
			// that row, find returns null.
			assertTrue(find(Presenter.mainWindow, JCheckBox.class, null).isShowing());
			p.topPanel.searchField.setText("pump");
			assertNull(p.getSelectedGBE());
			assertNull(find(Presenter.mainWindow, JCheckBox.class, null));
		});
	}

	@Test
	public void selectedEventIsAppliedToTheSelectedCase() throws Exception {
		// The events are made off the event dispatch thread; the array lets the presenter cross
		// lambdas, whose captured locals must be effectively final.
		CGenericBasicEvent ga = gbe(global, "GA", 0.1);
		CGenericBasicEvent gb = gbe(global, "GB", 0.2);
		EventTreePresenter[] t = new EventTreePresenter[1];
		edt(() -> {
			t[0] = treeWithCase(ga);
			LibraryPresenter p = LibraryPresenter.openLibrary(global);
			p.eventTable.setRowSelectionInterval(1, 1);
			// Selecting the GB row records its ID as the marked event.
			assertEquals(gb.getID(), ProjectMemberPresenter.markedGBEID);
			Presenter.setActivePresenter(t[0]);
			t[0].selectObject(((CEventTree) t[0].model).getCondition(0).getCase(0));
			gbeMenu("Apply selected generic basic event of library");
			// calc recomputes the tree so getCaseQ reflects GB's 0.2.
			t[0].calc();
		});
		CCondition a = ((CEventTree) t[0].model).getCondition(0);
		assertSame(gb, a.getCase(0).getGenericBasicEvent());
		assertEquals(0.2, a.getCaseQ(0), 1e-12);
		edt(() -> {
			// Undo puts GA back on the case, and after calc the case probability is 0.1 again.
			Presenter.backButtonPressed();
			t[0].calc();
		});
		assertSame(ga, a.getCase(0).getGenericBasicEvent());
		assertEquals(0.1, a.getCaseQ(0), 1e-12);

		// the library follows the event of the case selected in the tree; one a model uses is not deleted
		edt(() -> {
			// The library opens with GA selected, the event of the case selected in the tree;
			// delete is refused because T uses GA.
			LibraryPresenter p = LibraryPresenter.openLibrary(global);
			assertSame(ga, p.getSelectedGBE());
			p.delete();
		});
		assertSame(ga, global.getLibrary().getGenericBasicEvent("GA"));
		assertTrue(MainWindow.getStatusText().contains("used by a model"));
	}

	@Test
	public void redoAppliesTheEventToTheCaseSelectedFirst() throws Exception {
		edt(() -> {
			CGenericBasicEvent ga = gbe(global, "GA", 0.1);
			CGenericBasicEvent gb = gbe(global, "GB", 0.2);
			EventTreePresenter t = treeWithCase(ga);
			CCondition a = ((CEventTree) t.model).getCondition(0);
			((CEventTree) t.model).addCase(a, new CCase((CEventTree) t.model, ga), -1);
			LibraryPresenter.openLibrary(global).eventTable.setRowSelectionInterval(1, 1);
			Presenter.setActivePresenter(t);
			t.selectObject(a.getCase(0));
			gbeMenu("Apply selected generic basic event of library");
			Presenter.backButtonPressed();
			// The selection moves before redo, yet redo changes case 0 again and case 1 keeps GA.
			t.selectObject(a.getCase(1));
			Presenter.forwardButtonPressed();
			assertSame(gb, a.getCase(0).getGenericBasicEvent());
			assertSame(ga, a.getCase(1).getGenericBasicEvent());
		});
	}

	@Test
	public void eventOfAnotherPackageIsNotApplied() throws Exception {
		edt(() -> {
			CPackage sub = new CPackage(Presenter.getProject(), "sub");
			CGenericBasicEvent ga = gbe(global, "GA", 0.1);
			gbe(sub, "S", 0.3);
			EventTreePresenter t = treeWithCase(ga);
			// S belongs to sub, so applying it to a case of T in the global package is refused;
			// the case keeps GA and the status reports it.
			LibraryPresenter.openLibrary(sub).eventTable.setRowSelectionInterval(0, 0);
			Presenter.setActivePresenter(t);
			t.selectObject(((CEventTree) t.model).getCondition(0).getCase(0));
			gbeMenu("Apply selected generic basic event of library");
			assertSame(ga, ((CEventTree) t.model).getCondition(0).getCase(0).getGenericBasicEvent());
			assertTrue(MainWindow.getStatusText().contains("not in the library"));
		});
	}
}
