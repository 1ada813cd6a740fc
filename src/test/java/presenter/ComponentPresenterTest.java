/*
 * Drives component presenters on the Swing event thread through one main window shared by the
 * whole class. Values are typed into fields with action events, and the tests read back the
 * CComponent model, the status line, the undo history and the results text. Every test first calls
 * Presenter.newProject, so each works on a new project held in Presenter's static state rather
 * than in test fields.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;
import static presenter.WindowTestSupport.text;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import model.CPackage;
import model.CSystemModel;
import model.component.CComponent;
import model.component.CWeibullFailureMode;

import org.jdom2.output.XMLOutputter;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MainWindow;
import view.TextOutput;

/**
 * Components in the window: a component file in its package, edits through the fields with
 * refusals and undo/redo, evaluation and the results shown.
 */
public class ComponentPresenterTest {

	/**
	 * Each test gets a new directory that is removed afterwards, so a project saved by one test is
	 * never opened by another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void window() throws Exception {
		// Started once for the class; every test shares the window and resets the project itself.
		startWindow();
	}

	private static ComponentPresenter newComponent(CPackage pkg) {
		// The cast holds because the "Component" kind creates a ComponentPresenter; the name
		// "Pump" is what the save test expects as "sub/Pump.cmf".
		return (ComponentPresenter) Presenter.createMember("Component", pkg, "Pump");
	}

	private static void enter(JTextField f, String text) {
		f.setText(text);
		// setText alone fires no ActionListener; posting the action event acts as pressing Enter,
		// so the presenter reads, checks and either takes or refuses the text.
		f.postActionEvent();
	}

	/** the saved XML; the modification time is compared to the second, as files keep it */
	private static String xml(ComponentPresenter p) {
		// The regex drops the last three digits of the LASTMODTIME value, for example
		// "...4567123<" becomes "...4567<", so a millisecond time compares equal to one read back
		// from a file.
		return new XMLOutputter().outputString(p.getModel().marshalToXml(null)).replaceAll("(LASTMODTIME\">\\d+)\\d{3}<", "$1<");
	}

	/** the number after "label: " in the results */
	private static double result(ComponentPresenter p, String label) {
		// (?m) lets ^ match at every line start; \S+ takes the value up to the next whitespace.
		Matcher m = Pattern.compile("(?m)^" + label + ": (\\S+)").matcher(p.resultsArea.getText());
		// The whole results text is the failure message, so a missing label shows what was
		// printed.
		assertTrue(p.resultsArea.getText(), m.find());
		return Double.parseDouble(m.group(1));
	}

	/** Made through the fields, saved into its package folder, loaded back equal and shown in the tree. */
	@Test
	public void componentFileLoadsIntoItsPackage() throws Exception {
		File dir = tmp.newFolder("p");
		edt(() -> {
			Presenter.newProject("P");
			// A package named "sub" under the project is saved as a subfolder of that name, as the
			// file check below shows.
			ComponentPresenter p = newComponent(new CPackage(Presenter.getProject(), "sub"));
			enter(p.lifeField, "20000");
			p.repairableBox.doClick();
			enter(p.checkField, "4380");
			enter(p.repairField, "8");
			p.addFailureMode();
			// Row 1 is the mode just added by addFailureMode; column 1 is its safe flag, read back
			// later through isSafe.
			p.modeTableModel.setValueAt(true, 1, 1);
			p.modeTableModel.setValueAt("50000", 1, 5);
			// Taken before saving so that it can be compared with the XML of the reopened
			// component.
			String saved = xml(p);
			assertTrue(Presenter.saveProject(dir));
			assertTrue(new File(dir, "sub/Pump.cmf").isFile());
			// a Markov model's graphml under the component extension is refused; a .graphml file
			// is told a component by its namespace
			Files.writeString(new File(dir, "M.cmf").toPath(), "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"/>");
			// The same component content under a .graphml name in the root folder, which must
			// still load as a component.
			Files.copy(new File(dir, "sub/Pump.cmf").toPath(), new File(dir, "Valve.graphml").toPath());

			// Switching projects first means the members counted after opening come only from the
			// opened folder.
			Presenter.newProject("other");
			assertTrue(Presenter.openProject(dir));
			assertEquals(2, Presenter.getMembers().size());
			// Valve, from the root folder, comes before Pump, from the subfolder; M.cmf yields no
			// member.
			assertEquals("Valve", ((ComponentPresenter) Presenter.getMembers().get(0)).getComponent().getName());
			ComponentPresenter q = (ComponentPresenter) Presenter.getMembers().get(1);
			assertEquals("sub", q.getPackage().getPackageName());
			// The opened model is registered in its package under its own name.
			assertSame(q.getModel(), q.getPackage().getModel("Pump"));
			assertEquals(saved, xml(q));
			assertFalse(q.isChanged());
			CComponent c = q.getComponent();
			assertEquals(2, c.getNFailureModes());
			assertTrue(c.getFailureMode(1).isSafe());
			assertEquals("4380", q.checkField.getText());
			assertTrue(TextOutput.getString(0).contains("'M.cmf' is no component file"));

			JTree tree = find(Presenter.mainWindow, JTree.class, null);
			// Child index 1 of the tree root is the node for package "sub", whose only child is
			// Pump.
			TreeNode sub = ((TreeNode) tree.getModel().getRoot()).getChildAt(1);
			assertEquals("sub", text(tree, sub));
			assertEquals("Pump", text(tree, sub.getChildAt(0)));
		});
	}

	/** Refused values are told and not taken; edits of the data and a mode are undone and redone. */
	@Test
	public void editsThroughTheFieldsWithRefusalsAndUndo() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			ComponentPresenter p = newComponent(Presenter.getProject().getGlobalPackage());
			CComponent c = p.getComponent();
			CWeibullFailureMode m = (CWeibullFailureMode) c.getFailureMode(0);
			// Each refused value restores the field's previous text: -1 for life, 8760 for the
			// test interval.
			enter(p.lifeField, "10");
			assertTrue(MainWindow.getStatusText().startsWith("Error: Limitation of component life"));
			assertEquals("-1", p.lifeField.getText());
			enter(p.checkField, "0");
			assertTrue(MainWindow.getStatusText().startsWith("Error: Test interval"));
			assertEquals("8760", p.checkField.getText());
			enter(p.repairField, "abc");
			assertEquals("Error: 'abc' is no number. Value not changed.", MainWindow.getStatusText());
			// None of the three refusals left an undo step.
			assertFalse(Command.isUndoPossible());

			// Five accepted edits follow (test interval, lambda, k, t0, safe flag); the column 5
			// value is refused and its cell stays empty.
			enter(p.checkField, "1000");
			p.modeTableModel.setValueAt("2e-6", 0, 2);
			p.modeTableModel.setValueAt("2", 0, 3);
			p.modeTableModel.setValueAt("100", 0, 4);
			p.modeTableModel.setValueAt(true, 0, 1);
			p.modeTableModel.setValueAt("1000", 0, 5);
			assertTrue(MainWindow.getStatusText().startsWith("Error"));
			assertEquals("", p.modeTableModel.getValueAt(0, 5));
			assertEquals(1000, c.getTcheck(), 0);
			// "2e-6" is shown reformatted as a plain decimal.
			assertEquals("0.000002", p.modeTableModel.getValueAt(0, 2));
			assertEquals(2, m.getK(), 0);
			assertEquals(100, m.getT0(), 0);
			assertTrue(m.isSafe());

			// Exactly five undos take back the five accepted edits, reaching the defaults checked
			// below.
			for (int i = 0; i < 5; i++) {
				Presenter.backButtonPressed();
			}
			assertEquals(8760, c.getTcheck(), 0);
			assertEquals("8760", p.checkField.getText());
			assertEquals(1e-3, m.getLambda(), 0);
			assertEquals(1, m.getK(), 0);
			assertEquals(0, m.getT0(), 0);
			assertFalse(m.isSafe());
			for (int i = 0; i < 5; i++) {
				Presenter.forwardButtonPressed();
			}
			assertEquals(1000, c.getTcheck(), 0);
			assertEquals(2e-6, m.getLambda(), 0);
			assertEquals(100, m.getT0(), 0);
			assertTrue(m.isSafe());

			// The selected row is the mode that delete removes; undo puts back the same object,
			// not a copy.
			p.modeTable.setRowSelectionInterval(0, 0);
			p.delete();
			assertEquals(0, p.modeTable.getRowCount());
			Presenter.backButtonPressed();
			assertSame(m, c.getFailureMode(0));
		});
	}

	/** The box is read when it is clicked: redo makes the component repairable again. */
	@Test
	public void redoOfRepairableBox() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			ComponentPresenter p = newComponent(Presenter.getProject().getGlobalPackage());
			// The click turns repairable on; undo turns it off and redo must turn it on again.
			p.repairableBox.doClick();
			Presenter.backButtonPressed();
			assertFalse(p.getComponent().isRepairable());
			Presenter.forwardButtonPressed();
			assertTrue(p.getComponent().isRepairable());
			p.evaluate();
			assertTrue(p.resultsArea.getText().startsWith("Maintenance type: Repairable_only\n"));
		});
	}

	/** Steady-state and transient results of a single exponential mode against hand-computed values. */
	@Test
	public void evaluationShowsTheResults() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			ComponentPresenter p = newComponent(Presenter.getProject().getGlobalPackage());
			// T is the project's mission time, which the steady-state Q values depend on.
			double lambda = 1e-6, T = Presenter.getProject().getSystemLifeTime();
			p.modeTableModel.setValueAt("1e-6", 0, 2);
			assertEquals("Not evaluated.", p.resultsArea.getText());
			p.evaluate();
			assertTrue(p.resultsArea.getText().startsWith("Maintenance type: None\n"));
			// For one exponential mode, MTTF = 1/lambda = 1e6, checked to within 1%; tb10 =
			// -ln(0.9)/lambda ≈ 105361, checked to within 1000.
			assertEquals(1 / lambda, result(p, "MTTF"), 0.01 / lambda);
			assertEquals(1 / lambda, result(p, "MTTF_d"), 0.01 / lambda);
			assertEquals(-Math.log(0.9) / lambda, result(p, "tb10"), 0.001 / lambda);
			assertEquals(-Math.log(0.9) / lambda, result(p, "tb10d"), 0.001 / lambda);
			assertEquals(lambda, result(p, "Failure rate"), 1e-11);
			// expm1 keeps precision when lambda*T is small; for instance lambda*T = 1e-3 gives Q ≈
			// 9.995e-4.
			assertEquals(-Math.expm1(-lambda * T), result(p, "Q mean"), 1e-7);
			assertEquals(-Math.expm1(-lambda * T), result(p, "Q max"), 1e-7);

			p.modeBox.setSelectedItem(CSystemModel.EvaluationModes.TRANSIENT);
			assertTrue(p.getComponent().isTransient());
			// Changing the evaluation mode drops the earlier results.
			assertEquals("Not evaluated.", p.resultsArea.getText());
			p.evaluate();
			// q(t) = 1 - exp(-lambda t) at each step, its maximum at the last one
			CComponent c = p.getComponent();
			double dt = c.getIntervalTime(), mean = 0;
			// The mean covers steps 0 to nSteps-1; step 0 adds 0. With 3 steps it is (0 + q(dt) +
			// q(2dt)) / 3.
			for (int i = 0; i < c.getNSteps(); i++) {
				mean -= Math.expm1(-lambda * i * dt) / c.getNSteps();
			}
			assertEquals(lambda, result(p, "Failure rate"), 1e-9);
			// q grows with t, so its maximum lies at the last step, (nSteps - 1) * dt.
			assertEquals(-Math.expm1(-lambda * (c.getNSteps() - 1) * dt), result(p, "Q max"), 1e-5);
			assertEquals(mean, result(p, "Q mean"), 1e-5);
		});
	}
}
