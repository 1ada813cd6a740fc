package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.answer;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CPackage;
import model.CSystemModel;
import model.CSystemModel.EvaluationModes;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.CGateEvent.GateTypes;
import model.faulttree.CTreeBasicEvent;
import model.faulttree.ITreeEvent;
import model.markov.CMarkovModel;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.FaultTreePropertiesPanel;
import view.MainWindow;
import view.TextOutput;

/**
 * Fault trees in the window: build a tree with the menus' actions and clicks in the diagram, edit
 * gates and basic events with undo and redo, evaluate (and cancel), cut/copy/paste, save and open.
 */
public class FaultTreePresenterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FaultTreePresenter p;
	private CFaultTree tree;
	private CGateEvent g1;

	@BeforeClass
	public static void window() throws Exception {
		startWindow();
	}

	@Before
	public void project() throws Exception {
		edt(() -> {
			Presenter.newProject("P");
			Presenter.getProject().setSystemLifeTime(100);
		});
	}

	/**
	 * Clicks the box of the event in the diagram.
	 */
	private void click(ITreeEvent e) {
		p.getDiagramImage();
		Point pos = ((FaultTreePresenter$TreeEventVisParams) e.getVisParams()).position;
		p.mouseClicked(new MouseEvent(p.getGraphicComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, pos.x + 10, pos.y + 10, 1, false));
	}

	private static void gbe(CPackage pkg, String name, double q) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
		g.setQImm(q);
		g.setHImm(q / 100);
	}

	private static String messages() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; TextOutput.getString(i) != null; i++) {
			s.append(TextOutput.getString(i)).append('\n');
		}
		return s.toString();
	}

	private ITreeEvent child(CGateEvent g, int i) {
		return g.getChild(i);
	}

	/**
	 * New tree T: the top OR gate T over gate G1 (AND of basic events A and B) and basic event C.
	 */
	private void buildTree() throws Exception {
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		gbe(pkg, "A", 0.01);
		gbe(pkg, "B", 0.02);
		gbe(pkg, "C", 0.001);
		edt(() -> {
			p = (FaultTreePresenter) Presenter.createMember("Fault tree", pkg, "T");
			tree = (CFaultTree) p.model;
			click(tree.getTopGate());
		});
		answer("OK", "G1", () -> p.addGate());
		edt(() -> {
			g1 = (CGateEvent) p.getSelectedEvent();
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.AND);
			p.addBasicEvent();
			p.gbeNameComboBoxStateChanged("A");
			click(g1);
			p.addBasicEvent();
			p.gbeNameComboBoxStateChanged("B");
			click(tree.getTopGate());
			p.addBasicEvent();
			p.gbeNameComboBoxStateChanged("C");
		});
	}

	@Test
	public void newTreeShowsTheEvents() throws Exception {
		buildTree();
		assertSame(p, Presenter.getActivePresenter());
		CGateEvent top = tree.getTopGate();
		assertEquals("T", top.getName());
		assertEquals(2, top.getNChildren());
		assertSame(g1, child(top, 0));
		assertEquals(GateTypes.AND, g1.getType());
		assertEquals("A", child(g1, 0).getName());
		assertEquals("B", child(g1, 1).getName());
		assertEquals("C", child(top, 1).getName());
		// three leaves side by side, three rows; a gate is centred over its inputs
		edt(() -> p.getDiagramImage());
		assertEquals(5 + 3 * 140 + 5, p.getWidth100());
		assertEquals(100 + 3 * 94, p.getHeight100());
		Point a = ((FaultTreePresenter$TreeEventVisParams) child(g1, 0).getVisParams()).position;
		Point b = ((FaultTreePresenter$TreeEventVisParams) child(g1, 1).getVisParams()).position;
		Point g = ((FaultTreePresenter$TreeEventVisParams) g1.getVisParams()).position;
		assertEquals(a.y, b.y);
		assertEquals(g.y + 94, a.y);
		assertEquals((a.x + b.x) / 2, g.x);
		// a click on B selects it and marks its generic basic event, one on empty space nothing
		edt(() -> click(child(g1, 1)));
		assertEquals("B", p.getSelectedGBE().getName());
		edt(() -> p.mouseClicked(new MouseEvent(p.getGraphicComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
		assertNull(p.getSelectedEvent());
		// no gate selected: nothing is added
		edt(() -> p.addBasicEvent());
		assertEquals("No gate selected.", MainWindow.getStatusText());
	}

	@Test
	public void gateAndBasicEventEditsUndoRedo() throws Exception {
		buildTree();
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		// tree U with a transfer-in gate X referring to G1 of T
		FaultTreePresenter t = p;
		edt(() -> {
			p = (FaultTreePresenter) Presenter.createMember("Fault tree", pkg, "U");
			click(((CFaultTree) p.model).getTopGate());
		});
		answer("OK", "X", () -> p.addGate());
		CGateEvent x = (CGateEvent) p.getSelectedEvent();
		edt(() -> {
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.TRANSFER);
			p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.REFMODELNAME, "T");
			p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.REFEVENTNAME, "G1");
		});
		assertEquals(GateTypes.TRANSFER_IN, x.getType());

		// rename G1: X follows; undo points it back, redo forward; a refused name changes nothing
		edt(() -> {
			Presenter.setActivePresenter(t);
			p = t;
			click(g1);
			p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.GATENAME, "G2");
		});
		assertEquals("G2", g1.getName());
		assertEquals("G2", x.getReferredGateName());
		edt(() -> Presenter.backButtonPressed());
		assertEquals("G1", g1.getName());
		assertEquals("G1", x.getReferredGateName());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals("G2", x.getReferredGateName());
		edt(() -> p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.GATENAME, " "));
		assertEquals("G2", g1.getName());
		assertEquals("G2", x.getReferredGateName());

		// type, qualitative text, m of a combination gate; n of it is its number of inputs
		edt(() -> {
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.COMB);
			p.gateIntegerValueChanged(FaultTreePresenter$GateIntegerValues.M, "2");
			p.gateIntegerValueChanged(FaultTreePresenter$GateIntegerValues.N, "5");
			p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.GATE_QUAL, "both fail");
		});
		assertEquals(GateTypes.COMBINATION, g1.getType());
		assertEquals(2, g1.getM());
		assertEquals(2, g1.getN());
		assertEquals("both fail", g1.getQualitativeText());
		edt(() -> {
			Presenter.backButtonPressed();
			Presenter.backButtonPressed();
		});
		assertEquals("", g1.getQualitativeText());
		assertEquals(1, g1.getM());
		edt(() -> Presenter.backButtonPressed());
		assertEquals(GateTypes.AND, g1.getType());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals(GateTypes.COMBINATION, g1.getType());

		// description typed into the properties panel: one undo step for all keystrokes
		FaultTreePropertiesPanel panel = find(Presenter.mainWindow, FaultTreePropertiesPanel.class, null);
		JTextArea area = find(panel, JTextArea.class, null);
		edt(() -> {
			try {
				for (String c : new String[] { "p", "u", "m", "p" }) {
					area.getDocument().insertString(area.getDocument().getLength(), c, null);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		String lang = Presenter.getSelectedLanguageString();
		assertEquals("pump", g1.getDescription(lang));
		edt(() -> Presenter.backButtonPressed());
		assertTrue(g1.getDescription(lang) == null || g1.getDescription(lang).isEmpty());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals("pump", g1.getDescription(lang));

		// colour
		edt(() -> p.eventColorChanged(Color.RED));
		assertEquals(Color.RED, ((FaultTreePresenter$TreeEventVisParams) g1.getVisParams()).color);
		edt(() -> Presenter.backButtonPressed());
		assertEquals(Color.WHITE, ((FaultTreePresenter$TreeEventVisParams) g1.getVisParams()).color);

		// generic basic event and suffix of basic event A
		CTreeBasicEvent a = (CTreeBasicEvent) child(g1, 0);
		edt(() -> {
			click(a);
			p.gbeNameComboBoxStateChanged("C");
			p.treeBasicEventStringValueChanged(FaultTreePresenter$TreeBasicEventStringValues.TBE_SUFFIX, "x");
		});
		assertEquals("C", a.getName());
		assertEquals("x", a.getSuffix());
		edt(() -> Presenter.backButtonPressed());
		assertEquals("", a.getSuffix());
		edt(() -> Presenter.backButtonPressed());
		assertEquals("A", a.getName());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals("C", a.getName());
	}

	/** The main value (F, Q or HQ) is chosen in the model panel. */
	@Test
	public void modelPanelSetsTheMainValue() throws Exception {
		buildTree();
		edt(() -> {
			view.ModelPropertiesPanel panel = new view.ModelPropertiesPanel();
			panel.updateDisplayedProperties(p);
			find(panel, javax.swing.JComboBox.class, null).setSelectedItem(CSystemModel.CalcValues.F);
		});
		assertEquals(CSystemModel.CalcValues.F, tree.getCalcValue());
		assertTrue(tree.isChanged());
	}

	@Test
	public void evaluateCancelAndZeroMissionTime() throws Exception {
		buildTree();
		edt(() -> p.calc());
		// cut sets {C} and {A, B}: Q = 0.001 + 0.01 * 0.02
		assertTrue(tree.isValuesValid());
		assertEquals(0.0012, tree.getQ_mean(), 1e-12);
		assertTrue(p.getResultLines().contains("Minimal cut sets: 2"));
		String m = messages();
		assertTrue(m.contains("Minimal cut sets of 'T'"));
		assertTrue(m.contains("A, B"));
		assertTrue(m.contains("Fussel-Veseley importance of BEs"));
		assertNull(Presenter.progressMonitor);
		// an edit drops the results and their lines
		edt(() -> {
			click(tree.getTopGate());
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.AND);
		});
		assertFalse(tree.isValuesValid());
		assertTrue(p.getResultLines().isEmpty());

		// Cancel in the progress window stops a long transient evaluation
		tree.setEvaluationMode(EvaluationModes.TRANSIENT);
		tree.setIntervalTime(100 / 2e6);
		answer("Cancel", null, () -> p.calc());
		assertFalse(tree.isValuesValid());
		assertTrue(messages().contains("Task has been cancelled."));
		// only the first evaluation got ready
		assertEquals(1, messages().split("Model 'T': ...ready.", -1).length - 1);
		assertNull(Presenter.progressMonitor);

		// mission time 0 is refused with a message, no evaluation starts
		edt(() -> {
			Presenter.getProject().setSystemLifeTime(0);
			p.calc();
		});
		assertTrue(MainWindow.getStatusText().contains("Mission time"));
		assertTrue(messages().contains("Mission time <= 0"));
		assertNull(Presenter.progressMonitor);
		assertFalse(tree.isValuesValid());
	}

	@Test
	public void cutCopyPasteDeleteSaveOpen() throws Exception {
		buildTree();
		CGateEvent top = tree.getTopGate();
		edt(() -> {
			// a copy of G1 (with A and B) under the top gate
			click(g1);
			p.copy();
			click(top);
			p.paste();
		});
		assertEquals(3, top.getNChildren());
		CGateEvent copy = (CGateEvent) child(top, 2);
		assertNotSame(g1, copy);
		assertEquals("G1", copy.getName());
		assertEquals("B", child(copy, 1).getName());
		assertNotSame(child(g1, 1), child(copy, 1));
		edt(() -> {
			// C cut and pasted under the copy, which is then moved left of C's old place
			click(child(top, 1));
			p.cut();
			click(copy);
			p.paste();
			click(copy);
			p.gateStringValueChanged(FaultTreePresenter$GateEventStringValues.GATENAME, "G3");
			p.move(ProjectModelPresenter$Directions.LEFT);
		});
		assertEquals(2, top.getNChildren());
		assertSame(copy, child(top, 0));
		assertEquals("C", child(copy, 2).getName());
		// delete G1, undo; the top gate cannot be deleted
		edt(() -> {
			click(g1);
			p.delete();
		});
		assertEquals(1, top.getNChildren());
		edt(() -> {
			Presenter.backButtonPressed();
			click(top);
			p.delete();
		});
		assertEquals(2, top.getNChildren());
		assertEquals("The top gate cannot be deleted.", MainWindow.getStatusText());

		// save, close, open: the tree comes back with the suffix and colour
		File dir = folder.newFolder("proj");
		edt(() -> {
			click(child(copy, 2));
			p.treeBasicEventStringValueChanged(FaultTreePresenter$TreeBasicEventStringValues.TBE_SUFFIX, "s");
			p.eventColorChanged(Color.YELLOW);
			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		List<ProjectMemberPresenter> members = Presenter.getMembers();
		assertEquals(1, members.size());
		p = (FaultTreePresenter) members.get(0);
		CGateEvent opened = ((CFaultTree) p.model).getTopGate();
		assertEquals("T", p.model.getName());
		assertEquals("G3", child(opened, 0).getName());
		assertEquals("G1", child(opened, 1).getName());
		CTreeBasicEvent c = (CTreeBasicEvent) child((CGateEvent) child(opened, 0), 2);
		assertEquals("C", c.getName());
		assertEquals("s", c.getSuffix());
		assertEquals(Color.YELLOW, ((FaultTreePresenter$TreeEventVisParams) c.getVisParams()).color);
		assertEquals(GateTypes.AND, ((CGateEvent) child(opened, 1)).getType());
		// drawing the opened tree does not count as a change
		edt(() -> p.getDiagramImage());
		assertFalse(p.isChanged());
	}

	@Test
	public void convertToMarkovModel() throws Exception {
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		for (String n : new String[] { "A", "B" }) {
			CGenericBasicEvent g = pkg.createGenericBasicEvent(n);
			g.setLambdaOp(n.equals("A") ? 0.01 : 0.02);
			g.setTRep(10);
		}
		edt(() -> {
			// long enough for the basic events of the tree to reach their steady state
			Presenter.getProject().setSystemLifeTime(10000);
			p = (FaultTreePresenter) Presenter.createMember("Fault tree", pkg, "T");
			tree = (CFaultTree) p.model;
			click(tree.getTopGate());
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.AND);
			for (String n : new String[] { "A", "B" }) {
				click(tree.getTopGate());
				p.addBasicEvent();
				p.gbeNameComboBoxStateChanged(n);
			}
			p.calc();
		});
		JMenuItem item = null;
		for (int i = 0; i < Presenter.mainWindow.getJMenuBar().getMenuCount(); i++) {
			for (Component c : Presenter.mainWindow.getJMenuBar().getMenu(i).getMenuComponents()) {
				if (c instanceof JMenuItem && "Convert to Markov model".equals(((JMenuItem) c).getText())) {
					item = (JMenuItem) c;
				}
			}
		}
		JMenuItem convert = item;
		edt(() -> convert.doClick());
		MarkovPresenter m = (MarkovPresenter) Presenter.getActivePresenter();
		CMarkovModel mm = (CMarkovModel) m.model;
		assertEquals("T_MM", mm.getName());
		assertSame(mm, pkg.getModel("T_MM"));
		assertTrue(Presenter.getMembers().contains(m));
		edt(() -> m.calc());
		// Q = 0.01 / (0.01 + 0.1) * 0.02 / (0.02 + 0.1) = 1 / 66
		assertEquals(1d / 66, tree.getQ_mean(), 1e-12);
		assertEquals(tree.getQ_mean(), mm.getQ_mean(), 1e-12);

		// a reduced combination gate (over A alone) has no Markov chains: refused, no model
		edt(() -> {
			Presenter.setActivePresenter(p);
			click(child(tree.getTopGate(), 1));
			p.delete();
			click(tree.getTopGate());
			p.gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons.REDCOMB);
			assertNull(p.convertToMarkovModel());
		});
		assertTrue(messages().contains("Gate 'T' cannot be turned into Markov chains."));
		assertEquals("Fault tree 'T' cannot be converted to a Markov model.", MainWindow.getStatusText());
		assertNull(pkg.getModel("T_MM_1"));
	}
}
