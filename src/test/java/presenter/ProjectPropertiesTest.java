/*
 * Works the File menu's project properties dialog and the presenter's package and transient-value
 * calls against a showing main window, and reads the results back from the project tree, the
 * status line and TextOutput. The dialog test clicks the menu item off the test thread, polls for
 * the dialog, fills it by component order and presses OK, then checks that the change survives a
 * save and open. The package test adds and removes packages, undoes and redoes a removal through
 * the Undo and Redo menu items, and checks the folders on disk. The last test writes the transient
 * values of an evaluated fault tree to a CSV file.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.text;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

import model.CGenericBasicEvent;
import model.CPackage;
import model.CProject;
import model.CProject$MarkovFrequencyModes;
import model.CSystemModel;
import model.faulttree.CFaultTree;
import model.faulttree.CFaultTree$FTEvaluationTypes;
import model.faulttree.CTreeBasicEvent;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MainWindow;
import view.TextOutput;

/**
 * The File menu's project properties, new and removed packages and saving of transient values.
 */
public class ProjectPropertiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A showing main window; it stays for the tests that come after. */
	@BeforeClass
	public static void startWindow() throws Throwable {
		WindowTestSupport.startWindow();
	}

	/** The item of the main window's menus with this label. */
	private static JMenuItem menuItem(MenuElement e, String label) {
		if (e instanceof JMenuItem && label.equals(((JMenuItem) e).getText())) {
			return (JMenuItem) e;
		}
		for (MenuElement child : e.getSubElements()) {
			JMenuItem i = menuItem(child, label);
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		// A component that is not a container gets an empty array, which ends the recursion; found
		// is filled in depth-first order, and the dialog test indexes into that order.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			collect(child, type, found);
		}
	}

	private static JDialog waitForDialog(String title) throws InterruptedException {
		// Polls up to 100 times with 50 ms between tries, about five seconds, for a showing
		// JDialog with exactly this title.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title);
	}

	private static String[] treeTexts() {
		JTree tree = find(Presenter.mainWindow, JTree.class, null);
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// Slot 0 holds the root's text and slot i + 1 the text of the root's child i; deeper nodes
		// are left out.
		String[] texts = new String[root.getChildCount() + 1];
		texts[0] = text(tree, root);
		for (int i = 0; i < root.getChildCount(); i++) {
			texts[i + 1] = text(tree, root.getChildAt(i));
		}
		return texts;
	}

	@Test
	public void propertiesSetInTheDialogAreSavedAndOpened() throws Throwable {
		File dir = tmp.newFolder("p");
		edt(() -> Presenter.newProject("P"));
		// The click is queued with invokeLater instead of run through edt, so the test thread is
		// free to poll for the dialog that the click opens.
		SwingUtilities.invokeLater(() -> menuItem(Presenter.mainWindow.getJMenuBar(), "Project properties...").doClick());
		JDialog d = waitForDialog("Project properties");
		edt(() -> {
			List<JTextField> fields = new ArrayList<JTextField>();
			List<JComboBox> boxes = new ArrayList<JComboBox>();
			collect(d, JTextField.class, fields);
			collect(d, JComboBox.class, boxes);
			// Field 2 is the mission time, which shows 87600.0 for a new project.
			assertEquals("87600.0", fields.get(2).getText());
			fields.get(0).setText("Renamed");
			fields.get(1).setText("about it");
			fields.get(2).setText("500");
			boxes.get(0).setSelectedItem(CFaultTree$FTEvaluationTypes.QUALITATIVE);
			boxes.get(1).setSelectedItem(CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK);
			List<AbstractButton> buttons = new ArrayList<AbstractButton>();
			collect(d, AbstractButton.class, buttons);
			// Keeps only the buttons labelled with the look and feel's OK text, so the click does
			// not depend on the locale.
			buttons.removeIf(b -> !UIManager.getString("OptionPane.okButtonText").equals(b.getText()));
			buttons.get(0).doClick();
		});
		edt(() -> {
			// The new name shows on the tree's root, on the global package and in the window
			// title.
			assertEquals("Renamed", treeTexts()[0]);
			assertEquals("Renamed", Presenter.getProject().getGlobalPackage().getPackageName());
			assertTrue(Presenter.mainWindow.getTitle().contains("Renamed"));

			// a mission time below 0 or no number changes nothing
			assertFalse(Presenter.setProjectProperties("Other", "", "-1", CFaultTree$FTEvaluationTypes.QUANTITATIVE, CProject$MarkovFrequencyModes.DEVIDE_BY_A));
			assertTrue(TextOutput.getString(0).contains("Mission time '-1' is no number of hours >= 0"));
			// A value with a unit, such as 1h, is no number and is refused as well.
			assertFalse(Presenter.setProjectProperties("Other", "", "1h", CFaultTree$FTEvaluationTypes.QUANTITATIVE, CProject$MarkovFrequencyModes.DEVIDE_BY_A));

			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("X");
			assertTrue(Presenter.openProject(dir));
			CProject p = Presenter.getProject();
			assertEquals("Renamed", p.getProjectName());
			assertEquals("about it", p.getDescription());
			assertEquals(500, p.getSystemLifeTime(), 0);
			assertEquals(CFaultTree$FTEvaluationTypes.QUALITATIVE, p.getEvaluationType());
			assertEquals(CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK, p.getMarkovFrequencyMode());
		});
	}

	@Test
	public void packagesAreAddedAndRemovedWithUndo() throws Throwable {
		File dir = tmp.newFolder("q");
		edt(() -> {
			Presenter.newProject("P");
			Presenter.newPackage("empty");
			CPackage gone = Presenter.newPackage("gone");
			CPackage full = Presenter.newPackage("full");
			// The root P and the global package P come first, then the packages sorted by name
			// rather than in the order they were made.
			assertEquals("[P, P, empty, full, gone]", java.util.Arrays.toString(treeTexts()));
			// Names clash regardless of case, and an empty name is refused as well; both calls
			// return null.
			assertNull(Presenter.newPackage("EMPTY"));
			assertEquals("Error: A package named 'EMPTY' exists already.", MainWindow.getStatusText());
			assertNull(Presenter.newPackage(""));

			// Removing the global package is refused, and so is removing a package that holds a
			// model.
			assertFalse(Presenter.removePackage(Presenter.getProject().getGlobalPackage()));
			assertEquals("Error: Cannot remove global package.", MainWindow.getStatusText());
			Presenter.createMember("Event tree", full, "T");
			assertFalse(Presenter.removePackage(full));
			assertEquals("Error: Cannot remove package, because package contains models.", MainWindow.getStatusText());

			// removed, back with Ctrl+Z, removed again with Ctrl+Y
			assertTrue(Presenter.removePackage(gone));
			assertEquals("[P, P, empty, full]", java.util.Arrays.toString(treeTexts()));
			// Clicking the Undo item brings the package back into the tree and names the undone
			// step on the status line.
			menuItem(Presenter.mainWindow.getJMenuBar(), "Undo").doClick();
			assertEquals("[P, P, empty, full, gone]", java.util.Arrays.toString(treeTexts()));
			assertEquals("Undone: remove package 'gone'.", MainWindow.getStatusText());

			// the folder of a package removed after a save does not come back on open
			assertTrue(Presenter.saveProject(dir));
			// Each package gets its own folder with a library.xml, including this one, which has
			// no models.
			assertTrue(new File(dir, "gone/library.xml").isFile());
			menuItem(Presenter.mainWindow.getJMenuBar(), "Redo").doClick();
			assertNull(Presenter.getProject().getPackage("gone"));
			assertTrue(Presenter.saveProject(dir));
			// After the redo removes the package, the next save deletes its folder, so the open
			// finds only three packages.
			assertFalse(new File(dir, "gone").exists());
			assertTrue(Presenter.openProject(dir));
			assertEquals("[P, empty, full]", Presenter.getProject().getSortedPackageNames().toString());
		});
	}

	@Test
	public void transientValuesOfTheActiveFaultTreeAreWritten() throws Throwable {
		// The CSV file does not exist yet; saveTransientValues creates it.
		File f = new File(tmp.getRoot(), "t.csv");
		edt(() -> {
			Presenter.newProject("P");
			CPackage pkg = Presenter.getProject().getGlobalPackage();
			CGenericBasicEvent g = pkg.createGenericBasicEvent("E");
			g.setLambdaOp(1e-4);
			CFaultTree ft = (CFaultTree) ((ProjectModelPresenter) Presenter.createMember("Fault tree", pkg, "FT")).getModel();
			ft.addBranch(ft.getTopGate(), new CTreeBasicEvent(ft, g), -1);
			// The fault tree exists but is not evaluated, so the save is refused with an error on
			// the status line.
			assertFalse(Presenter.saveTransientValues(f));
			assertEquals("Error: No evaluated system model is active.", MainWindow.getStatusText());

			// In transient mode the evaluation fills the tree's time vector, whose points the CSV
			// then lists.
			ft.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
			assertTrue(ft.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
			assertTrue(Presenter.saveTransientValues(f));
			List<String> lines = Files.readAllLines(f.toPath());
			assertEquals("Transient data for model FT:", lines.get(0));
			// There is one line per point of the time vector plus two more, the first of which is
			// the heading checked above.
			assertEquals(ft.getTimeVect().length + 2, lines.size());
		});
	}
}
