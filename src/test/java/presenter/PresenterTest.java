/*
 * Drives the presenter through its static entry points on the Swing event thread, against one main
 * window that is started before the tests and disposed after them. Each test first replaces the
 * current project with Presenter.newProject, so the tests rely on that shared static state being
 * reset and not on their order. Saves go into a JUnit temporary folder, and the tests check the
 * files written there, their timestamps and the reopened project. The undo stack and a nested
 * ProgressMonitor are exercised without files.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import model.CPackage;
import model.CProject;
import model.eventtree.CEventTree;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MainWindow;
import view.TextOutput;

/**
 * Save and open of a project folder, the undo history and the progress window.
 */
public class PresenterTest {

	/**
	 * Each test gets a fresh folder, removed afterwards; every save and open goes into folders
	 * made under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startWindow() throws Throwable {
		edt(() -> MainWindow.start());
	}

	@AfterClass
	public static void closeWindow() throws Throwable {
		edt(() -> Presenter.mainWindow.dispose());
	}

	/** A project with an event tree A in the global package and B in package "sub". */
	private ProjectMemberPresenter[] newProjectWithTwoTrees() {
		// Replaces whatever project an earlier test left, so each test starts from a new project P
		// whose global package is also named P.
		Presenter.newProject("P");
		// The package is made by its constructor alone; the save test expects its member to be
		// written under a folder named after it.
		CPackage sub = new CPackage(Presenter.getProject(), "sub");
		return new ProjectMemberPresenter[] { Presenter.createMember("Event tree", Presenter.getProject().getGlobalPackage(), "A"),
				Presenter.createMember("Event tree", sub, "B") };
	}

	@Test
	public void saveWritesProjectFileAndChangedMembersAndClearsChanged() throws Throwable {
		File dir = tmp.newFolder("p");
		edt(() -> {
			ProjectMemberPresenter[] m = newProjectWithTwoTrees();
			assertTrue(Presenter.saveProject(dir));
			// The project file is XML with root element ftproject; each event tree is written as
			// its name plus .etf, inside its package's folder unless it is in the global package.
			assertEquals("ftproject", Presenter.readRootElement(new File(dir, Presenter.PROJECT_FILE_NAME)).getName());
			assertTrue(new File(dir, "A.etf").isFile());
			assertTrue(new File(dir, "sub/B.etf").isFile());
			assertFalse(Presenter.getProject().isChanged());
			assertFalse(m[0].isChanged());
			assertFalse(m[1].isChanged());
			assertTrue(Presenter.getChangedNames().isEmpty());

			// Only the changed member is written again.
			new File(dir, "A.etf").setLastModified(1000);
			new File(dir, "sub/B.etf").setLastModified(1000);
			((EventTreePresenter) m[1]).eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.ACT_FREQ, "0.25");
			assertEquals(1, Presenter.getChangedNames().size());
			assertTrue(Presenter.saveProject(dir));
			assertEquals(1000, new File(dir, "A.etf").lastModified());
			assertTrue(new File(dir, "sub/B.etf").lastModified() != 1000);
		});
	}

	@Test
	public void saveToAnotherFolderWritesAllMembers() throws Throwable {
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		edt(() -> {
			newProjectWithTwoTrees();
			// Nothing is changed after the first save, yet the save to second still writes every
			// member because the folder differs.
			Presenter.saveProject(first);
			Presenter.saveProject(second);
			assertTrue(new File(second, "A.etf").isFile());
			assertTrue(new File(second, "sub/B.etf").isFile());
			assertEquals(second, Presenter.getProjectDirectory());
		});
	}

	@Test
	public void saveAfterRenameReplacesTheMemberFile() throws Throwable {
		File dir = tmp.newFolder("r");
		edt(() -> {
			ProjectModelPresenter a = (ProjectModelPresenter) newProjectWithTwoTrees()[0];
			Presenter.saveProject(dir);
			a.getModel().setName("R");
			Presenter.saveProject(dir);
			assertTrue(new File(dir, "R.etf").isFile());
			assertFalse(new File(dir, "A.etf").exists());
		});
	}

	@Test
	public void openReadsMembersAndShowsLoaderMessages() throws Throwable {
		File dir = tmp.newFolder("o");
		edt(() -> {
			newProjectWithTwoTrees();
			Presenter.getProject().setDescription("described");
			Presenter.saveProject(dir);
			// A renamed file makes the loader report the changed model name.
			assertTrue(new File(dir, "A.etf").renameTo(new File(dir, "C.etf")));
			// Switching to another project in between makes the open load everything from the
			// folder.
			Presenter.newProject("other");

			assertTrue(Presenter.openProject(dir));
			CProject p = Presenter.getProject();
			assertEquals("P", p.getProjectName());
			assertEquals("described", p.getDescription());
			List<String> names = new ArrayList<String>();
			for (ProjectMemberPresenter m : Presenter.getMembers()) {
				names.add(m.getPackage().getPackageName() + "/" + m.getMemberName());
			}
			// The global package comes first, then sub; the global package takes the project name
			// P, and A comes back under its file name C.
			assertEquals("[P/C, sub/B]", names.toString());
			assertTrue(TextOutput.getString(0).contains("'A' has been change to 'C'"));
			assertEquals(TextOutput.TextCategories.Warning, TextOutput.getTextCat(0));

			// The first JTree in the window is the project tree: its root has one child per
			// package, with that package's members below it.
			JTree tree = find(Presenter.mainWindow, JTree.class, null);
			TreeNode root = (TreeNode) tree.getModel().getRoot();
			assertEquals("P", text(tree, root.getChildAt(0)));
			assertEquals("C", text(tree, root.getChildAt(0).getChildAt(0)));
			assertEquals("sub", text(tree, root.getChildAt(1)));
			assertEquals("B", text(tree, root.getChildAt(1).getChildAt(0)));
		});
	}

	@Test
	public void openOfFolderWithoutProjectFileKeepsProject() throws Throwable {
		File dir = tmp.newFolder("empty");
		edt(() -> {
			Presenter.newProject("kept");
			// With no project file in the folder, the open fails, keeps the current project and
			// its name, and puts an error on the status line.
			assertFalse(Presenter.openProject(dir));
			assertEquals("kept", Presenter.getProject().getProjectName());
			assertTrue(MainWindow.getStatusText().startsWith("Error: No project file"));
		});
	}

	@Test
	public void newEditAfterUndoDropsRedo() throws Throwable {
		edt(() -> {
			Presenter.newProject("P");
			EventTreePresenter t = (EventTreePresenter) Presenter.createMember("Event tree", Presenter.getProject().getGlobalPackage(), "T");
			CEventTree tree = (CEventTree) t.getModel();
			// Trace: the frequency starts at this value and goes to 0.5, then 0.75; one undo
			// returns it to 0.5; the MAX_RISK edit then drops the redo entry; two more undos
			// restore first the risk and then the start frequency, which empties the stack.
			double frequency = tree.getActFrequency(), risk = tree.getMaxRisk();
			t.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.ACT_FREQ, "0.5");
			t.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.ACT_FREQ, "0.75");
			Presenter.backButtonPressed();
			assertTrue(Command.isRedoPossible());
			t.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.MAX_RISK, "0.125");
			assertFalse(Command.isRedoPossible());
			Presenter.backButtonPressed();
			assertEquals(risk, tree.getMaxRisk(), 0);
			assertEquals(0.5, tree.getActFrequency(), 0);
			Presenter.backButtonPressed();
			assertEquals(frequency, tree.getActFrequency(), 0);
			assertFalse(Command.isUndoPossible());
			// Undo makes the presenter of the edited model the active one again.
			assertSame(t, Presenter.getActivePresenter());
		});
	}

	@Test
	public void progressOfNestedLevels() throws Throwable {
		edt(() -> {
			ProgressMonitor pm = new ProgressMonitor(Presenter.mainWindow, "Evaluation...", "test:");
			pm.createSublevel("outer", 2);
			pm.nextTask("first");
			pm.createSublevel("inner", 4);
			pm.nextTask("a");
			pm.nextTask("b");
			pm.setTaskProgress(0.5);
			// The outer level of 2 tasks is on its first task, and the inner level of 4 is on task
			// b (index 1), half done: (1 + 0.5) / 4 = 0.375 of the first outer task, which is half
			// of the whole, so 0.1875.
			assertEquals((1 + 0.5) / 4 / 2, pm.getProgress(), 1e-9);
			pm.finishLevel();
			// Finishing the inner level counts the first outer task as done: 1 / 2 = 0.5.
			assertEquals(0.5, pm.getProgress(), 1e-9);
			pm.nextTask("second");
			// Starting the second outer task adds nothing until that task reports progress.
			assertEquals(0.5, pm.getProgress(), 1e-9);
			assertFalse(pm.isCancelled());
			pm.dispose();
		});
	}

}
