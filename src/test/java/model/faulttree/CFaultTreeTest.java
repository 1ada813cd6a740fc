/*
 * Builds fault trees on a shared fixture and checks what their evaluation gives. setUp creates a
 * project with mission time 100 and four immediate-model generic basic events A, B, D and E in the
 * global package. Each test builds a tree with the gate and add helpers, or takes the
 * three-cut-set tree from sample. It then evaluates with the shared progress monitor and compares
 * cut set names, mean Q and h, transient vectors, importance lists or saved XML with hand values.
 * Messages are checked by scanning the TextOutput strings through said.
 */
package model.faulttree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CNameValueUnitListEntry;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.CSystemModel.CalcValues;
import model.CSystemModel.EvaluationModes;
import model.CSystemModel.ImportanceTypes;
import model.EditReturn$Editcodes;
import model.faulttree.CFaultTree.FTUnavailabilityModes;
import model.faulttree.CGateEvent.GateTypes;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import presenter.ProgressMonitor;
import view.TextOutput;

/**
 * Fault tree model: minimal cut sets and quantification, transfers, transient results, importance
 * and the file format.
 */
public class CFaultTreeTest {

	/**
	 * Recreated before each test, so settings such as the evaluation type or mission time do not
	 * carry over between tests.
	 */
	private CProject project;
	private CPackage pkg;
	/**
	 * Shared by all evaluations of one test and disposed in tearDown.
	 */
	private ProgressMonitor pm;

	@Before
	public void setUp() {
		project = new CProject("P");
		// The transient tests rely on this mission time: interval 10 gives the 11 steps 0, 10,
		// ..., 100.
		project.setSystemLifeTime(100);
		pkg = project.getGlobalPackage();
		pm = new ProgressMonitor(null, "test", "test");
		// Q and h of the events A, B, D, E
		gbe("A", 0.01, 1e-4);
		gbe("B", 0.02, 2e-4);
		gbe("D", 0.03, 3e-4);
		gbe("E", 0.001, 1e-5);
	}

	@After
	public void tearDown() {
		pm.dispose();
	}

	/**
	 * The immediate model gives each event a fixed Q and h, which is why the transient Q vector
	 * later stays at 0.0015 at every step.
	 */
	private void gbe(String name, double q, double h) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
		g.setQImm(q);
		g.setHImm(h);
	}

	/**
	 * Makes a new tree node on each call, so the same name can sit under several gates (A under G1
	 * and G2) with one shared generic event.
	 */
	private CTreeBasicEvent be(CFaultTree t, String name) {
		return new CTreeBasicEvent(t, pkg.getGenericBasicEventInclGlobal(name));
	}

	/**
	 * The assertion makes a refused insertion fail the test at once instead of leaving a partly
	 * built tree.
	 */
	private CGateEvent gate(CFaultTree t, CGateEvent parent, String name, GateTypes type) {
		CGateEvent g = new CGateEvent(t, name, type);
		assertEquals(EditReturn$Editcodes.CHANGED, t.addBranch(parent, g, -1).code);
		return g;
	}

	private void add(CFaultTree t, CGateEvent parent, String... names) {
		for (String n : names) assertEquals(EditReturn$Editcodes.CHANGED, t.addBranch(parent, be(t, n), -1).code);
	}

	/** TOP = OR(E, AND(A, B), COMBINATION 2 of (A, D, E)): cut sets {E}, {A, B}, {A, D} */
	private CFaultTree sample(String name) {
		// The 2-of-3 combination over A, D, E gives the pairs {A,D}, {A,E} and {D,E}. The last two
		// contain {E} and are absorbed, leaving the three cut sets named above, with Q = 0.001 +
		// 0.0002 + 0.0003 = 0.0015.
		CFaultTree t = new CFaultTree(pkg, name);
		add(t, t.getTopGate(), "E");
		add(t, gate(t, t.getTopGate(), "G1", GateTypes.AND), "A", "B");
		CGateEvent c = gate(t, t.getTopGate(), "G2", GateTypes.COMBINATION);
		add(t, c, "A", "D", "E");
		assertEquals(EditReturn$Editcodes.CHANGED, c.setM(2).code);
		return t;
	}

	/**
	 * Column 1 of each line of the first cut set list holds the event names of one cut set, joined
	 * by ", ".
	 */
	private static List<String> cutSets(CFaultTree t) {
		CResultList l = t.getCutSetList(0);
		ArrayList<String> r = new ArrayList<>();
		for (int i = 0; i < l.getNLines(); i++) r.add(l.getLine(i).getCell(1));
		return r;
	}

	/**
	 * Walks the TextOutput strings from index 0 until the first null and reports whether any
	 * contains the text.
	 */
	private static boolean said(String part) {
		for (int i = 0; TextOutput.getString(i) != null; i++) if (TextOutput.getString(i).contains(part)) return true;
		return false;
	}

	/**
	 * Element trees are compared as serialized text, so two separately built trees can be equal.
	 */
	private static String xml(Element e) {
		return new XMLOutputter().outputString(e);
	}

	@Test
	public void treeFileLoadsEvaluatesAndSavesBackEqual() {
		// Loaded under another name, so only the gate subtree of the output is compared with the
		// saved one.
		Element saved = sample("T").marshalToXml(null);
		CFaultTree t = new CFaultTree(pkg, saved, "T2", null);
		assertEquals(CProject.CreationStates.OK, t.getStatus());
		assertTrue(t.evaluateSystemModel(pm));
		// sorted by decreasing Q: E (1e-3), A*D (3e-4), A*B (2e-4)
		assertEquals(Arrays.asList("E", "A, D", "A, B"), cutSets(t));
		// SAFE: sum of the cut sets; h: each event occurs while the others of its cut set are down
		assertEquals(0.001 + 0.01 * 0.03 + 0.01 * 0.02, t.getQ_mean(), 1e-12);
		// Total h = 1e-5 + 6e-6 + 4e-6 = 2e-5, the same value the transient test reads from the h
		// vector.
		assertEquals(1e-5 + (1e-4 * 0.03 + 3e-4 * 0.01) + (1e-4 * 0.02 + 2e-4 * 0.01), t.geth_mean(), 1e-15);
		assertEquals(xml(saved.getChild("gate", CFaultTree.FTNS)), xml(t.marshalToXml(null).getChild("gate", CFaultTree.FTNS)));
	}

	@Test
	public void correctedModeCombinesCutSetsAsIndependentEvents() {
		CFaultTree t = sample("T");
		// In corrected mode Q = 1 - product of (1 - Q) over the cut sets. Each cut set frequency
		// is weighted by the availability of all other cut sets, which is a divided by its own (1
		// - Q).
		assertTrue(t.setFTUnavailabilityMode(FTUnavailabilityModes.CORRECTED));
		assertTrue(t.evaluateSystemModel(pm));
		assertEquals(1 - (1 - 0.001) * (1 - 0.0003) * (1 - 0.0002), t.getQ_mean(), 1e-15);
		double a = (1 - 0.001) * (1 - 0.0003) * (1 - 0.0002);
		double h = 1e-5 * a / (1 - 0.001) + 6e-6 * a / (1 - 0.0003) + 4e-6 * a / (1 - 0.0002);
		assertEquals(h, t.geth_mean(), 1e-15);
	}

	@Test
	public void qualitativeProjectListsCutSetsWithoutProbabilities() {
		CFaultTree t = sample("T");
		// A qualitative evaluation leaves the Q column empty and reports -1 as mean Q.
		project.setFTEvaluationType(CFaultTree$FTEvaluationTypes.QUALITATIVE);
		assertTrue(t.evaluateSystemModel(pm));
		// sorted by order, then by name
		assertEquals(Arrays.asList("E", "A, B", "A, D"), cutSets(t));
		assertEquals("", t.getCutSetList(0).getLine(0).getCell(3));
		assertEquals(-1d, t.getQ_mean(), 0d);
	}

	@Test
	public void notGateNegatesItsInputsByDeMorgan() {
		// AND(A, NOT(OR(B, D))) becomes the single cut set A, not B, not D, with Q = 0.01 * 0.98 *
		// 0.97.
		CFaultTree t = new CFaultTree(pkg, "T");
		CGateEvent and = gate(t, t.getTopGate(), "G", GateTypes.AND);
		add(t, and, "A");
		CGateEvent not = gate(t, and, "N", GateTypes.NOT);
		CGateEvent or = gate(t, not, "O", GateTypes.OR);
		add(t, or, "B", "D");
		// A NOT gate that already has an input refuses a second one.
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, t.addBranch(not, be(t, "E"), -1).code);
		assertTrue(t.evaluateSystemModel(pm));
		assertEquals(Arrays.asList("A, \u00ACB, \u00ACD"), cutSets(t));
		assertEquals(0.01 * 0.98 * 0.97, t.getQ_mean(), 1e-15);
		// only A occurs: B and D being available gives no frequency
		assertEquals(1e-4 * 0.98 * 0.97, t.geth_mean(), 1e-15);
	}

	@Test
	public void transferInGateEvaluatesThroughOtherTreeAndCircularReferenceIsRefused() {
		CFaultTree t1 = sample("T1");
		CFaultTree t2 = new CFaultTree(pkg, "T2");
		add(t2, t2.getTopGate(), "D");
		// X stands for gate G1 of T1; the extension "_2" renames the events it brings in.
		CGateEvent tr = gate(t2, t2.getTopGate(), "X", GateTypes.TRANSFER_IN);
		tr.setReferredTreeName("T1");
		tr.setReferredGateName("G1");
		tr.setTransferExtension("_2");
		assertEquals(Arrays.asList(tr), new ArrayList<>(t2.getTransferInGates(t1.getGate("G1"))));
		assertTrue(t2.evaluateSystemModel(pm));
		// the extension makes A_2, B_2 other events than A, B
		assertEquals(Arrays.asList("D", "A._2, B._2"), cutSets(t2));
		// Q = Q_D + Q_A * Q_B = 0.03 + 0.0002, since A_2 and B_2 keep the values of A and B.
		assertEquals(0.03 + 0.01 * 0.02, t2.getQ_mean(), 1e-12);
		// T1 refers back to T2
		CGateEvent back = gate(t1, t1.getTopGate(), "Y", GateTypes.TRANSFER_IN);
		back.setReferredTreeName("T2");
		back.setReferredGateName("T2");
		// T2 refers to T1 and now T1 refers back to T2, so evaluating T2 fails with a cycle
		// message.
		assertFalse(t2.evaluateSystemModel(pm));
		assertTrue(said("is refered in submodel"));
		// a transfer to a gate that does not exist
		back.setReferredTreeName("");
		back.setReferredGateName("none");
		assertFalse(t1.evaluateSystemModel(pm));
		assertTrue(said("'none' of fault tree '' referred to by transfer-in gate 'Y' cannot be found"));
	}

	@Test
	public void transientEvaluationGivesVectorsAndSavesThem() throws Exception {
		CFaultTree t = sample("T");
		t.setEvaluationMode(EvaluationModes.TRANSIENT);
		t.setIntervalTime(10);
		assertTrue(t.evaluateSystemModel(pm));
		assertEquals(11, t.getNSteps());
		assertEquals(100d, t.getTimeVect()[10], 0d);
		// Immediate events give the steady values at every step: Q = 0.0015 and h = 2e-5.
		for (double q : t.getQVect()) assertEquals(0.0015, q, 1e-12);
		assertEquals(2e-5, t.gethVect()[5], 1e-15);
		// F(t) of each event is 1 - exp(-h t)
		double fa = -Math.expm1(-1e-4 * 100), fb = -Math.expm1(-2e-4 * 100), fd = -Math.expm1(-3e-4 * 100);
		// F_T combines each event's 1 - exp(-h T) over the cut sets the same way as Q: E alone
		// plus A·B plus A·D.
		assertEquals(-Math.expm1(-1e-5 * 100) + fa * fb + fa * fd, t.getF_T(), 1e-12);
		File f = File.createTempFile("transient", ".csv");
		f.deleteOnExit();
		assertTrue(t.saveTransientValues(f));
		List<String> lines = Files.readAllLines(f.toPath());
		// 13 lines: 11 rows, one per time step, plus two more; the last row starts with the time
		// 100 and a semicolon.
		assertEquals(2 + 11, lines.size());
		assertTrue(lines.get(12).startsWith("100;"));
		t.setEvaluationMode(EvaluationModes.STEADYSTATE);
		assertTrue(t.evaluateSystemModel(pm));
		// Once a steady-state evaluation replaces the transient one, saving transient values is
		// refused with a message.
		assertFalse(t.saveTransientValues(f));
		assertTrue(said("was evaluated steady-state: there are no transient values to save"));
	}

	/** Rounding noise of T / dt (87600 / 87.6) added a step past the mission time. */
	@Test
	public void defaultIntervalEndsAtMissionTime() {
		project.setSystemLifeTime(87600);
		CFaultTree t = sample("T");
		t.setEvaluationMode(EvaluationModes.TRANSIENT);
		assertTrue(t.evaluateSystemModel(pm));
		// 1001 steps means 1000 intervals of 87.6 ending exactly at 87600, with no extra step from
		// rounding.
		assertEquals(1001, t.getNSteps());
	}

	@Test
	public void importanceListsAreSortedByDecreasingValue() {
		CFaultTree t = sample("T");
		t.setCalcValue(CalcValues.Q);
		assertTrue(t.evaluateSystemModel(pm));
		// Requests partial derivatives per tree basic event and Fussell-Vesely per generic event.
		ArrayList lists = t.calcImportanciesLists(pm, Arrays.asList(ImportanceTypes.PD_BE, ImportanceTypes.FV_GBE));
		assertEquals(2, lists.size());
		CResultList pd = (CResultList) lists.get(0);
		// One line for each of the four events A, B, D, E.
		assertEquals(4, pd.getNLines());
		// dQ/dQ_E = 1, dQ/dQ_A = Q_B + Q_D, dQ/dQ_B = dQ/dQ_D = Q_A
		assertEquals("E", ((CNameValueUnitListEntry) pd.getLine(0)).name);
		assertEquals(1d, ((CNameValueUnitListEntry) pd.getLine(0)).value, 1e-9);
		assertEquals("A", ((CNameValueUnitListEntry) pd.getLine(1)).name);
		// dQ/dQ_A = Q_B + Q_D = 0.02 + 0.03 = 0.05.
		assertEquals(0.05, ((CNameValueUnitListEntry) pd.getLine(1)).value, 1e-9);
		// Fussell-Vesely of A: (Q_A Q_B + Q_A Q_D) / Q
		CNameValueUnitListEntry fv = (CNameValueUnitListEntry) ((CResultList) lists.get(1)).getLine(0);
		assertEquals("E", fv.name);
		// E tops the Fussell-Vesely list with 0.001 / 0.0015 ≈ 0.667.
		assertEquals(0.001 / 0.0015, fv.value, 1e-9);
		// the results are restored after the run
		assertEquals(0.0015, t.getQ_mean(), 1e-12);
	}

	@Test
	public void reducedCombinationHasNoBasicEventImportanceButGenericOnes() {
		CFaultTree t = new CFaultTree(pkg, "T");
		// Reduced 2-of-3 combination over the one input A, with Q_A = 0.01, so Q^2 = 1e-4.
		CGateEvent r = gate(t, t.getTopGate(), "R", GateTypes.RED_COMBINATION);
		assertEquals(EditReturn$Editcodes.CHANGED, r.setN(3).code);
		assertEquals(EditReturn$Editcodes.CHANGED, r.setM(2).code);
		add(t, r, "A");
		t.setCalcValue(CalcValues.Q);
		assertTrue(t.evaluateSystemModel(pm));
		// 2 of 3 items: 1 - (1 - Q^2)^3
		assertEquals(1 - Math.pow(1 - 1e-4, 3), t.getQ_mean(), 1e-15);
		ArrayList lists = t.calcImportanciesLists(pm, Arrays.asList(ImportanceTypes.RR_BE, ImportanceTypes.RR_GBE));
		// No basic event list is produced, only the generic one, together with a message.
		assertEquals(1, lists.size());
		assertTrue(said("There are no basic events for importance analysis"));
		assertEquals("A", ((CNameValueUnitListEntry) ((CResultList) lists.get(0)).getLine(0)).name);
	}

	@Test
	public void priorityAndGateIsEvaluatedAsMarkovModel() {
		CGenericBasicEvent a = pkg.createGenericBasicEvent("RA"), b = pkg.createGenericBasicEvent("RB");
		// Repair time 10 means a repair rate of 0.1, so Q_A = 1e-3 / (1e-3 + 0.1) and 1 - Q_B =
		// 0.1 / (2e-3 + 0.1).
		a.setLambdaOp(1e-3);
		a.setTRep(10);
		b.setLambdaOp(2e-3);
		b.setTRep(10);
		CFaultTree t = new CFaultTree(pkg, "T");
		add(t, gate(t, t.getTopGate(), "G", GateTypes.PRIORITY_AND), "RA", "RB");
		assertTrue(t.evaluateSystemModel(pm));
		// The priority AND is reported as one cut set named after its gate.
		assertEquals(Arrays.asList("PAND(G)"), cutSets(t));
		// only RB failing while RA is down and RB up counts: h = lambda_B * Q_A * (1 - Q_B)
		assertEquals(2e-3 * 1e-3 / (1e-3 + 0.1) * 0.1 / (2e-3 + 0.1), t.geth_mean(), 1e-10);
	}

	@Test
	public void priorityAndGateOfUnrepairedEvents() {
		CGenericBasicEvent a = pkg.createGenericBasicEvent("UA"), b = pkg.createGenericBasicEvent("UB");
		a.setLambdaOp(1e-3);
		b.setLambdaOp(2e-3);
		CFaultTree t = new CFaultTree(pkg, "T");
		add(t, gate(t, t.getTopGate(), "G", GateTypes.PRIORITY_AND), "UA", "UB");
		// steady state: the model ends failed, F = Q
		assertTrue(t.evaluateSystemModel(pm));
		// Without repair the steady state ends in the failed state, so F equals Q.
		assertEquals(t.getQ_mean(), t.getF_T(), 0d);
		// over the mission time: UA fails before UB, both by T
		t.setEvaluationMode(EvaluationModes.TRANSIENT);
		t.setIntervalTime(1);
		assertTrue(t.evaluateSystemModel(pm));
		double T = t.getProject().getSystemLifeTime();
		// The first term is the chance that UA fails first by T; the second subtracts the cases
		// where UA has failed by T but UB has not.
		assertEquals(1e-3 / 3e-3 * -Math.expm1(-3e-3 * T) + Math.exp(-2e-3 * T) * Math.expm1(-1e-3 * T), t.getQ_t(T), 1e-6);
	}

	@Test
	public void evaluationSettingsAreSavedAndLoaded() {
		CFaultTree t = sample("T");
		t.setEvaluationMode(EvaluationModes.TRANSIENT);
		t.setIntervalTime(5);
		t.setCalcValue(CalcValues.F);
		t.setFTUnavailabilityMode(FTUnavailabilityModes.OPTIMISTIC);
		// Loading the saved XML must bring back all four evaluation settings.
		CFaultTree l = new CFaultTree(pkg, t.marshalToXml(null), "T2", null);
		assertEquals(EvaluationModes.TRANSIENT, l.getEvaluationMode());
		assertEquals(5d, l.getIntervalTime(), 0d);
		assertEquals(CalcValues.F, l.getCalcValue());
		assertEquals(FTUnavailabilityModes.OPTIMISTIC, l.getFTUnavailabilityMode());
	}

	@Test
	public void gateEditsAreUndone() {
		CFaultTree t = sample("T");
		CGateEvent g1 = t.getGate("G1");
		// An AND gate with inputs cannot become a transfer-in gate.
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, g1.setType(GateTypes.TRANSFER_IN).code);
		g1.setType(GateTypes.OR).getUndo().undo();
		assertEquals(GateTypes.AND, g1.getType());
		// Inserts D as the first input, then undoes it, leaving G1 with A and B again.
		t.addBranch(g1, be(t, "D"), 0).getUndo().undo();
		assertEquals(2, g1.getNChildren());
		assertTrue(t.evaluateSystemModel(pm));
		assertEquals(3, t.getCutSetList(0).getNLines());
		// A tree never evaluated has no cut set list.
		assertNull(new CFaultTree(pkg, "Empty").getCutSetList(0));
		// The top gate of a new tree carries the tree name and has no inputs, so evaluation fails
		// with a message naming it.
		assertFalse(new CFaultTree(pkg, "Empty2").evaluateSystemModel(pm));
		assertTrue(said("Gate 'Empty2' has no inputs."));
		assertNotNull(t.getParent(g1));
	}
}
