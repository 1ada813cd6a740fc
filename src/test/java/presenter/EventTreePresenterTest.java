/*
 * Builds event trees on the event thread from the presenter's actions and synthetic mouse clicks.
 * Click points are taken from each consequence's visual parameters. Each test then checks the
 * CEventTree model, the layout sizes and positions, undo and redo, risk and THR evaluation, and
 * saving and opening. A new project is created before each test. buildTree fills the fields p,
 * tree and ga, which the helpers crotchB and damage navigate. Actions that ask for a name run
 * through answer, which gives the button and the typed text.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.answer;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.startWindow;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CPackage;
import model.eventtree.CCrotch;
import model.eventtree.CDamage;
import model.eventtree.CEventTree;
import model.eventtree.IConsequence;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MainWindow;

/**
 * Event trees in the window: build a tree with the menus' actions and clicks in the diagram, edit
 * damages and conditions with undo, evaluate, save and open.
 */
public class EventTreePresenterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fields rather than locals, since the lambdas passed to edt assign them.
	 */
	private EventTreePresenter p;
	private CEventTree tree;
	/**
	 * Kept so that a later selection can be checked by identity.
	 */
	private CGenericBasicEvent ga;

	@BeforeClass
	public static void window() throws Exception {
		startWindow();
	}

	@Before
	public void project() throws Exception {
		// A new project per test discards earlier members and the undo history.
		edt(() -> Presenter.newProject("P"));
	}

	private void click(int x, int y, int clicks) {
		for (int n = 1; n <= clicks; n++) {
			// One event per count from 1 to n, so a double click arrives as count 1 and then count
			// 2, as from a real mouse.
			p.mouseClicked(new MouseEvent(p.getGraphicComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, x, y, n, false));
		}
	}

	/**
	 * Clicks the edge leading to c, which selects its case, or its crotch for the default edge.
	 */
	private void clickEdgeTo(IConsequence c, int clicks) {
		// Drawing first makes the visual parameters hold the layout positions read next.
		p.getDiagramImage();
		if (c instanceof CDamage) {
			Point pos = ((EventTreePresenter$DamageVisParams) c.getVisParams()).position;
			// 10 px left of and 9 px below a damage lies on the edge into it; for a crotch the
			// point is 10 px right at the same height.
			click(pos.x - 10, pos.y + 9, clicks);
		} else {
			Point pos = ((EventTreePresenter$CrotchVisParams) c.getVisParams()).position;
			click(pos.x + 10, pos.y, clicks);
		}
	}

	private void clickBox(CDamage d) {
		p.getDiagramImage();
		Point pos = ((EventTreePresenter$DamageVisParams) d.getVisParams()).position;
		click(pos.x + 10, pos.y + 8, 1);
	}

	private CCrotch crotchB(int i) {
		// The root consequence is the crotch of condition A; its i-th consequence is a crotch of
		// B.
		return (CCrotch) ((CCrotch) tree.getFirstConsequence()).getConsequence(i);
	}

	private CDamage damage(int i, int j) {
		// damage(i, j) is path i*2+j, so path 0..3 maps to (0,0), (0,1), (1,0), (1,1).
		return (CDamage) crotchB(i).getConsequence(j);
	}

	private static CGenericBasicEvent gbe(CPackage pkg, String name, double q) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
		g.setQImm(q);
		// Only condition events are offered as cases, so each generic event is marked as one.
		g.setConditionEvent(true);
		return g;
	}

	/**
	 * New tree T; conditions A and B, a case on GA (Q 0.1) at A and one on GB (Q 0.2) at B.
	 */
	private void buildTree() throws Exception {
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		ga = gbe(pkg, "GA", 0.1);
		gbe(pkg, "GB", 0.2);
		edt(() -> p = (EventTreePresenter) Presenter.createMember("Event tree", pkg, "T"));
		tree = (CEventTree) p.model;
		// addCondition asks for a name; answer confirms "A".
		answer("OK", "A", () -> p.addCondition());
		// the default edge of the root crotch selects it; the new condition goes right of A
		edt(() -> clickEdgeTo(((CCrotch) tree.getFirstConsequence()).getConsequence(0), 1));
		answer("OK", "B", () -> p.addCondition());
		edt(() -> {
			// The edge into the first B crotch selects the first case of crotch A, which is then
			// tied to GA.
			clickEdgeTo(crotchB(0), 1);
			p.addCase();
			p.gbeNameComboBoxStateChanged("GA");
			// The edge into the first damage selects the first case of the upper B crotch, which
			// is tied to GB.
			clickEdgeTo(damage(0, 0), 1);
			p.addCase();
			p.gbeNameComboBoxStateChanged("GB");
		});
	}

	@Test
	public void newTreeShowsTheBranches() throws Exception {
		buildTree();
		assertEquals("A", tree.getCondition(0).getName());
		assertEquals("B", tree.getCondition(1).getName());
		assertEquals("GB", tree.getCondition(1).getCaseName(0));
		// four paths: four damage rows in the damage column
		edt(() -> p.getDiagramImage());
		// (2 conditions + 2) columns of 150 plus 5 on each side gives 610; 40 + 5 rows of 32 + 5
		// gives 205.
		assertEquals((2 + 2) * 150 + 5 + 5, p.getWidth100());
		assertEquals(40 + (4 + 1) * 32 + 5, p.getHeight100());
		for (int i = 0; i < 4; i++) {
			Point pos = ((EventTreePresenter$DamageVisParams) damage(i / 2, i % 2).getVisParams()).position;
			// The damage column starts at 3*150+5 = 455; row y runs from 77 for i=0 to 173 for
			// i=3.
			assertEquals(new Point(3 * 150 + 5, 40 + 5 + (i + 1) * 32), pos);
		}
		// the first edge of the root crotch is case GA
		edt(() -> clickEdgeTo(crotchB(0), 1));
		assertSame(ga, p.getSelectedGBE());
	}

	@Test
	public void damagesConditionsAndUndo() throws Exception {
		buildTree();
		edt(() -> clickBox(damage(0, 0)));
		answer("OK", "Severe", () -> p.newGenDamage());
		assertEquals("Severe", damage(0, 0).getName());
		edt(() -> {
			// Equivalence 7 on the selected damage's generic damage; copy and paste carry it to
			// damage(1, 1).
			p.genDamageDoubleValueChanged(EventTreePresenter$GenericDamageDoubleValues.DAMAGE_EQUIV, "7");
			clickBox(damage(0, 0));
			p.copy();
			clickBox(damage(1, 1));
			p.paste();
		});
		assertEquals("Severe", damage(1, 1).getName());
		assertEquals(7, damage(1, 1).getSeverity(), 0);

		// a name that another condition has is refused
		edt(() -> {
			clickEdgeTo(damage(0, 1), 1);
			p.conditionStringValueChanged(EventTreePresenter$ConditionStringValues.CONDITION_NAME, "A");
		});
		assertEquals("B", tree.getCondition(1).getName());
		assertTrue(MainWindow.getStatusText().contains("already exists"));
		edt(() -> p.conditionStringValueChanged(EventTreePresenter$ConditionStringValues.CONDITION_NAME, "C"));
		assertEquals("C", tree.getCondition(1).getName());
		// Undo returns to B, so the refused rename left no undo step.
		edt(() -> Presenter.backButtonPressed());
		assertEquals("B", tree.getCondition(1).getName());

		// move B to the left, undo
		edt(() -> p.move(ProjectModelPresenter$Directions.LEFT));
		assertEquals("B", tree.getCondition(0).getName());
		assertEquals("Severe", damage(1, 1).getName());
		edt(() -> Presenter.backButtonPressed());
		assertEquals("A", tree.getCondition(0).getName());

		// "always" on the lower B crotch, undo, redo
		edt(() -> {
			clickEdgeTo(damage(1, 1), 1);
			// "Always" leaves the lower B crotch with one consequence; undo brings back both.
			p.crotchCheckboxStateChanged(EventTreePresenter$CrotchCheckboxes.ALWAYS, true);
		});
		assertEquals(1, crotchB(1).getNConsequences());
		edt(() -> Presenter.backButtonPressed());
		assertEquals(2, crotchB(1).getNConsequences());
		edt(() -> Presenter.forwardButtonPressed());
		assertTrue(crotchB(1).isAlways());

		// paste onto the root damage of a tree without conditions, into that tree's own generic damage
		EventTreePresenter source = p;
		edt(() -> {
			// A new tree has no conditions, so its first consequence is a single damage.
			p = (EventTreePresenter) Presenter.createMember("Event tree", Presenter.getProject().getGlobalPackage(), "U");
			clickBox((CDamage) ((CEventTree) p.model).getFirstConsequence());
			p.paste();
		});
		CEventTree u = (CEventTree) p.model;
		CDamage root = (CDamage) u.getFirstConsequence();
		assertEquals("Severe", root.getName());
		assertEquals(7, root.getSeverity(), 0);
		// Pasting creates the generic damage in U itself, not a reference to T's.
		assertSame(u.getGenericDamage("Severe"), root.getGenericDamage());
		assertNotSame(((CEventTree) source.model).getGenericDamage("Severe"), root.getGenericDamage());
		edt(() -> Presenter.backButtonPressed());
		assertEquals("Damage", root.getName());
	}

	@Test
	public void doubleClickOnLinkedCaseOpensItsModel() throws Exception {
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		ProjectMemberPresenter[] sys = new ProjectMemberPresenter[1];
		// One-element array, so the lambda can hand the created presenter out.
		edt(() -> sys[0] = Presenter.createMember("Markov model", pkg, "Sys"));
		CGenericBasicEvent link = gbe(pkg, "L", 0.1);
		link.setModel(CGenericBasicEvent$GBEmodels.LINK);
		link.setLinkedModelName("Sys");
		edt(() -> p = (EventTreePresenter) Presenter.createMember("Event tree", pkg, "T"));
		tree = (CEventTree) p.model;
		answer("OK", "A", () -> p.addCondition());
		edt(() -> {
			clickEdgeTo(((CCrotch) tree.getFirstConsequence()).getConsequence(0), 1);
			p.addCase();
			p.gbeNameComboBoxStateChanged("L");
			// Two events with click counts 1 and 2 make a double click on the edge of the linked
			// case.
			clickEdgeTo(((CCrotch) tree.getFirstConsequence()).getConsequence(0), 2);
		});
		assertSame(sys[0], Presenter.getActivePresenter());
	}

	@Test
	public void riskAndThrAreEvaluated() throws Exception {
		buildTree();
		edt(() -> {
			clickBox(damage(0, 0));
			// The three damages other than damage(1, 1) keep this generic damage, with equivalence
			// 2, as the sum below assumes.
			p.genDamageDoubleValueChanged(EventTreePresenter$GenericDamageDoubleValues.DAMAGE_EQUIV, "2");
			clickBox(damage(1, 1));
		});
		answer("OK", "None", () -> p.newGenDamage());
		edt(() -> {
			p.genDamageDoubleValueChanged(EventTreePresenter$GenericDamageDoubleValues.DAMAGE_EQUIV, "0");
			Presenter.setRiskMode(true);
			p.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.ACT_FREQ, "1e-3");
			p.calc();
		});
		// S = 2 * (0.1*0.2 + 0.1*0.8 + 0.9*0.2) + 0 * 0.9*0.8 = 0.56
		assertTrue(tree.isValuesValid());
		// Risk = frequency * S = 1e-3 * 0.56 = 5.6e-4.
		assertEquals(1e-3 * 0.56, tree.getRisk(), 1e-15);
		// Path (1, 0) is not-A then case GB: 1e-3 * 0.9 * 0.2 * 2 = 3.6e-4.
		assertEquals(1e-3 * 0.9 * 0.2 * 2, damage(1, 0).getPathRisk(), 1e-15);

		edt(() -> {
			Presenter.setRiskMode(false);
			p.eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues.MAX_RISK, "1e-6");
			p.calc();
		});
		// With risk mode off, THR = max risk / S = 1e-6 / 0.56 ≈ 1.786e-6, and the activation
		// frequency reads -1.
		assertEquals(1e-6 / 0.56, tree.getTHR(), 1e-18);
		assertEquals(1e-6 / 0.56 * 0.1 * 0.2 * 2, damage(0, 0).getPathRisk(), 1e-18);
		assertEquals(1e-6, p.getMaxRisk(), 0);
		assertEquals(-1, p.getActFrequency(), 0);
	}

	@Test
	public void saveCloseOpen() throws Exception {
		buildTree();
		File dir = folder.newFolder("proj");
		edt(() -> {
			// Set on the model directly, without an undo step, before saving.
			crotchB(1).setAlways(true);
			p.visIntegerValueChanged(EventTreePresenter$VisIntegerValues.X0, "30");
			p.visIntegerValueChanged(EventTreePresenter$VisIntegerValues.ConditionWidth, "120");
			assertTrue(Presenter.saveProject(dir));
			// Switching projects first, so the member read back comes only from the opened folder.
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		p = (EventTreePresenter) Presenter.getMembers().get(0);
		tree = (CEventTree) p.model;
		assertEquals("T", tree.getName());
		assertEquals("GB", tree.getCondition(1).getCaseName(0));
		assertEquals(2, crotchB(0).getNConsequences());
		assertTrue(crotchB(1).isAlways());
		assertEquals(30, p.getX0());
		assertEquals(120, p.getConditionWidth());
		// drawing the opened tree does not count as a change
		edt(() -> p.getDiagramImage());
		assertFalse(p.isChanged());
	}
}
