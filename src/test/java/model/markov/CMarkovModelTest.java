package model.markov;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.CGenericBasicEvent;
import model.CLiteralPairsList;
import model.CMarkovChain;
import model.CMarkovChains;
import model.CPackage;
import model.CProject;
import model.CProject$MarkovFrequencyModes;
import model.CResultList;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.LoaderInfoString;
import model.component.CComponent;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

import presenter.ProgressMonitor;

public class CMarkovModelTest {

	/** counts the open progress levels */
	static class Monitor extends ProgressMonitor {
		int depth = 0;
		Monitor() { super(null, "test", "test"); }
		@Override public synchronized void createSublevel(String label, int n) { depth++; super.createSublevel(label, n); }
		@Override public synchronized void finishLevel() { depth--; super.finishLevel(); }
	}

	private static final double L = 0.01, MU = 0.1;
	private CProject proj;
	private CPackage pack;
	private CGenericBasicEvent a, b;

	@Before
	public void setUp() {
		proj = new CProject("P");
		proj.setSystemLifeTime(50);
		pack = proj.getGlobalPackage();
		a = gbe("A", L, 1 / MU);
		b = gbe("B", 0.02, 20);
	}

	private CGenericBasicEvent gbe(String name, double lambda, double tRep) {
		CGenericBasicEvent g = pack.createGenericBasicEvent(name);
		g.setLambdaOp(lambda);
		g.setTRep(tRep);
		return g;
	}

	private static CState state(CMarkovModel m, String name, double p0, boolean failed) {
		CState s = new CState(m);
		s.setName(name);
		s.setP0(p0);
		s.setContribUnavailability(failed);
		s.setContribOccurrenceRate(failed);
		assertEquals(EditReturn$Editcodes.CHANGED, m.addState(s).code);
		return s;
	}

	private static CEdge edge(CMarkovModel m, CGenericBasicEvent g, CState from, CState to) {
		CEdge e = new CEdge(m, g, from, to);
		assertEquals(EditReturn$Editcodes.CHANGED, m.addEdge(e).code);
		return e;
	}

	/** OK --g--> F, F failed; the restoration of g leads back */
	private CMarkovModel twoState(String name, CGenericBasicEvent g) {
		CMarkovModel m = new CMarkovModel(pack, name);
		edge(m, g, state(m, "OK", 1, false), state(m, "F", 0, true));
		return m;
	}

	/** the saved graph without its id (the model name) */
	private static String graph(CMarkovModel m) {
		Element g = m.marshalToXml(null).getChild("graph", CMarkovModel.MMNS);
		g.removeAttribute("id");
		return new XMLOutputter().outputString(g);
	}

	/** A model with flags and descriptions saves and loads back equal; a file without graph
	 *  (also a component file, whose graph is in another namespace) is refused with a message. */
	@Test
	public void savedModelLoadsBackEqual() {
		CMarkovModel m = twoState("M", a);
		CState d = state(m, "D", 0, false);
		d.setDescription("en", "degraded");
		CEdge e = edge(m, b, m.getState("OK"), d);
		e.setNoReturn(true);
		e.setContForward(true);
		m.setMarkovModelMode(CMarkovModel.MarkovModelEvaluationModes.COMPLETE);
		Element saved = m.marshalToXml(null);
		assertEquals(CMarkovModel.MMNS, saved.getNamespace());

		CMarkovModel loaded = new CMarkovModel(pack, saved, "M2", null);
		assertEquals(CProject.CreationStates.OK, loaded.getStatus());
		assertEquals(3, loaded.getNStates());
		assertEquals(2, loaded.getNEdges());
		assertEquals(CMarkovModel.MarkovModelEvaluationModes.COMPLETE, loaded.getMarkovModelEvaluationMode());
		assertTrue(loaded.getState("F").isContribUnavailability());
		assertEquals("degraded", loaded.getState("D").getDescription("en"));
		CEdge le = (CEdge)loaded.getEdgesTo(loaded.getState("D")).get(0);
		assertTrue(le.isNoReturn() && le.isContForward() && !le.isNoForward());
		assertSame(b, le.getGenericBasicEvent());
		assertEquals(2, loaded.getState("OK").getOutEdges().size());
		assertEquals(graph(m), graph(loaded));

		LoaderInfoString.clear();
		Element noGraph = new Element("graphml", CMarkovModel.MMNS);
		assertEquals(CProject.CreationStates.NOK, new CMarkovModel(pack, noGraph, "N", null).getStatus());
		assertTrue(LoaderInfoString.getText().contains("does not contain a graph"));
		Element comp = new Element("graphml", CComponent.CNS);
		comp.addContent(new Element("graph", CComponent.CNS));
		assertEquals(CProject.CreationStates.NOK, new CMarkovModel(pack, comp, "N2", null).getStatus());
	}

	/** An edge whose source or target name is unknown is not loaded, and the state that was
	 *  found does not hold it either. */
	@Test
	public void edgeWithUnknownStateIsNotKept() {
		CMarkovModel m = twoState("M", a);
		edge(m, b, m.getState("OK"), state(m, "D", 0, false));
		Element saved = m.marshalToXml(null);
		List xes = saved.getChild("graph", CMarkovModel.MMNS).getChildren("edge", CMarkovModel.MMNS);
		((Element)xes.get(0)).setAttribute("source", "Gone");
		((Element)xes.get(1)).setAttribute("target", "Gone");
		CMarkovModel loaded = new CMarkovModel(pack, saved, "M2", null);
		assertEquals(0, loaded.getNEdges());
		assertTrue(loaded.getState("F").getInEdges().isEmpty());
		assertTrue(loaded.getState("OK").getOutEdges().isEmpty());
	}

	/** Steady state of the two-state model and of a three-state chain by hand. */
	@Test
	public void steadyStateMatchesHandValues() {
		CMarkovModel m = twoState("M", a);
		Monitor mon = new Monitor();
		assertTrue(m.evaluateSystemModel(mon));
		assertEquals(0, mon.depth);
		assertEquals(L / (L + MU), m.getQ_mean(), 1e-12);
		assertEquals(L, m.geth_mean(), 1e-12);
		assertEquals(MU / (L + MU), m.getState("OK").getProbability(), 1e-12);

		// OK -a-> D -b-> F, repairs F -> D (1/20) and D -> OK (MU): p = 1 : L/MU : L/MU * 0.02*20
		CMarkovModel m3 = new CMarkovModel(pack, "M3");
		CState d = state(m3, "D", 0, false);
		edge(m3, a, state(m3, "OK", 1, false), d);
		edge(m3, b, d, state(m3, "F", 0, true));
		assertTrue(m3.evaluateSystemModel(new Monitor()));
		double sum = 1 + 0.1 + 0.04;
		assertEquals(0.04 / sum, m3.getQ_mean(), 1e-12);
		assertEquals(0.1 / sum, d.getProbability(), 1e-12);
		// frequency: 0.02 * p(D) divided by the availability
		assertEquals(0.02 * 0.1 / 1.1, m3.geth_mean(), 1e-12);
	}

	/** Transient Q(t) and F(t) against the closed form. A second start state without edges
	 *  (p0 0.05) makes the start vector sum to 1.05: h at step 0 uses the normalised values. */
	@Test
	public void transientMatchesClosedForm() {
		CMarkovModel m = twoState("M", a);
		state(m, "X", 0.05, false);
		proj.setMarkovFrequencyMode(CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK);
		m.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
		m.setIntervalTime(0.5);
		assertTrue(m.evaluateSystemModel(new Monitor()));
		for (double t : new double[] {5, 20, 50})
			assertEquals(L / (L + MU) * -Math.expm1(-(L + MU) * t) / 1.05, m.getQ_t(t), 1e-7);
		assertEquals(L / 1.05, m.geth_t(0), 1e-12);

		// F(t) = 1 - exp(-L t): directly for a non-repairable failure state, via h for a
		// repairable one
		CMarkovModel n = twoState("N", gbe("C", L, 0));
		CMarkovModel r = twoState("R", a);
		for (CMarkovModel x : Arrays.asList(n, r)) {
			x.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
			x.setCalcValue(CSystemModel.CalcValues.F);
			x.setIntervalTime(0.5);
			assertTrue(x.evaluateSystemModel(new Monitor()));
			for (double t : new double[] {10, 50})
				assertEquals(-Math.expm1(-L * t), x.getF_t(t), 1e-7);
		}
	}

	/** Graph edits with undo; an edge is held once, a second edge between two states is
	 *  refused in either direction; deleting a state with several edges removes all of them. */
	@Test
	public void graphEditsAreUndone() {
		CMarkovModel m = twoState("M", a);
		CState ok = m.getState("OK"), f = m.getState("F");
		assertEquals(1, ok.getOutEdges().size());
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, m.addEdge(new CEdge(m, b, f, ok)).code);
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, m.addEdge(new CEdge(m, b, ok, f)).code);
		assertEquals(1, ok.getOutEdges().size() + ok.getInEdges().size());

		CState s = new CState(m);
		assertFalse(s.setName("F"));
		m.addState(s);
		CState s2 = new CState(m);
		m.addState(s2);
		assertEquals("State_1", s2.getName());
		m.deleteStates(Arrays.asList(s2));
		edge(m, b, f, s);
		edge(m, b, s, ok);
		EditReturn er = m.deleteStates(Arrays.asList(f));
		assertEquals(EditReturn$Editcodes.CHANGED, er.code);
		assertEquals(2, m.getNStates());
		assertEquals(1, m.getNEdges());
		assertTrue(ok.getOutEdges().isEmpty());
		assertTrue(s.getInEdges().isEmpty());
		er.getUndo().undo();
		assertEquals(3, m.getNStates());
		assertEquals(3, m.getNEdges());
		assertEquals(1, f.getOutEdges().size());
		assertEquals(1, f.getInEdges().size());

		CEdge e = m.getEdge(0);
		er = m.deleteEdge(e);
		assertEquals(2, m.getNEdges());
		er.getUndo().undo();
		assertTrue(ok.getOutEdges().contains(e));

		// flags: the value changes, a repeated set does nothing, undo restores
		EditReturn[] ers = { e.setNoReturn(true), e.setContReturn(true), e.setNoForward(true), e.setContForward(true) };
		assertFalse(e.hasRestoration());
		assertEquals(0.0, e.getLambdaPart(), 0);
		assertEquals(EditReturn$Editcodes.NOT_CHANGED, e.setNoForward(true).code);
		for (EditReturn x : ers) x.getUndo().undo();
		assertFalse(e.isNoReturn() || e.isContRestoration() || e.isNoForward() || e.isContForward());
	}

	/** The final model of the chains gives the immediate values and closes every progress
	 *  level; a circular model falls back to IMMEDIATE; chains export; names adjusted; descriptions. */
	@Test
	public void evaluationModesExportAndNames() {
		CMarkovModel m = twoState("M", a);
		for (CMarkovModel.MarkovModelEvaluationModes mode : Arrays.asList(
				CMarkovModel.MarkovModelEvaluationModes.COMMONCAUSES, CMarkovModel.MarkovModelEvaluationModes.COMPLETE)) {
			m.setMarkovModelMode(mode);
			Monitor mon = new Monitor();
			assertTrue(m.evaluateSystemModel(mon));
			assertEquals(0, mon.depth);
			assertEquals("M_final", m.getFinalModel().getName());
			assertEquals(L / (L + MU), m.getQ_mean(), 1e-12);
			Element ex = m.exportMarkovChains(CMarkovChains.FinalChainTypes.FINAL, CMarkovModel.MMNS, mon);
			assertEquals("MarkovChainsExport", ex.getName());
			assertEquals(1, ex.getChild("MarkovChains", CMarkovModel.MMNS).getChildren().size());
		}
		assertNull(pack.getModel("M_final"));

		// OK -a-> F -Rep-> R -Rep-> OK: p(F) = p(R) = p(OK) * L / 0.5
		CMarkovModel c = twoState("Circ", a);
		CGenericBasicEvent rep = gbe("Rep", 0.5, 0);
		CState r = state(c, "R", 0, false);
		edge(c, rep, c.getState("F"), r);
		edge(c, rep, r, c.getState("OK"));
		c.setMarkovModelMode(CMarkovModel.MarkovModelEvaluationModes.COMPLETE);
		a.setTRep(0);
		assertTrue(c.evaluateSystemModel(new Monitor()));
		assertEquals(CMarkovModel.MarkovModelEvaluationModes.IMMEDIATE, c.getMarkovModelEvaluationMode());
		assertEquals(0.02 / 1.04, c.getQ_mean(), 1e-12);

		// names of a model of the same structure follow the reference
		CMarkovModel other = new CMarkovModel(pack, "O");
		edge(other, a, state(other, "Start", 1, false), state(other, "Down", 0, true));
		EditReturn er = other.adjustStateNamesToModel(m);
		assertNotNull(other.getState("OK"));
		assertNotNull(other.getState("F"));
		er.getUndo().undo();
		assertNotNull(other.getState("Down"));

		m.getState("F").setDescription("de", "ausgefallen");
		CResultList rl = m.getStateDescriptions(new String[] {"en", "de"});
		assertEquals(2, rl.getNLines());
		assertEquals("Description de", rl.getColumnHeaders()[2]);
		assertEquals("F\t\tausgefallen", rl.getLine(1).toString());
	}

	/** Names are adjusted between two models whose forward edges form a cycle
	 *  (OK -a-> F -Rep-> R -Rep-> OK); each state is followed once. */
	@Test
	public void adjustStateNamesAlongCycle() {
		CGenericBasicEvent rep = gbe("Rep", 0.5, 0);
		CMarkovModel[] ms = new CMarkovModel[2];
		String[][] names = { {"OK", "F", "R"}, {"Start", "Down", "Repair"} };
		for (int i = 0; i < 2; i++) {
			CMarkovModel c = ms[i] = new CMarkovModel(pack, "C" + i);
			CState ok = state(c, names[i][0], 1, false), f = state(c, names[i][1], 0, true), r = state(c, names[i][2], 0, false);
			edge(c, a, ok, f);
			edge(c, rep, f, r);
			edge(c, rep, r, ok);
		}
		assertEquals(EditReturn$Editcodes.CHANGED, ms[1].adjustStateNamesToModel(ms[0]).code);
		for (String n : names[0])
			assertNotNull(ms[1].getState(n));
	}

	/** A model built from Markov chains (A then B, B then A, both failed) has the states
	 *  OK, A, B, A+B, and the value of two independent repairable events. */
	@Test
	public void modelFromChains() {
		CMarkovModel h = new CMarkovModel(pack, "H");
		CState ok = state(h, "OK", 1, false);
		ArrayList es = new ArrayList(Arrays.asList(edge(h, a, ok, state(h, "a", 0, false)),
			edge(h, b, ok, state(h, "b", 0, false))));
		CLiteralPairsList lp = new CLiteralPairsList(es, h);
		CMarkovChains chains = new CMarkovChains();
		for (int i = 0; i < 2; i++) {
			CMarkovChain ch = new CMarkovChain(lp, true, true);
			ch.addMarkov(lp.getLiteral((CEdge)es.get(i)));
			ch.addMarkov(lp.getLiteral((CEdge)es.get(1 - i)));
			chains.orMarkov(ch);
		}
		CMarkovModel m = new CMarkovModel(pack, "Conv", chains);
		assertEquals(CProject.CreationStates.OK, m.getStatus());
		assertEquals(4, m.getNStates());
		assertEquals(4, m.getNEdges());
		assertEquals(4, m.statepositions.size());
		assertEquals(1.0, m.getState("OK").getP0(), 0);
		assertTrue(m.getState("A+B").isContribUnavailability());
		assertEquals(2, m.getState("A+B").getInEdges().size());
		assertTrue(m.evaluateSystemModel(new Monitor()));
		assertEquals(L / (L + MU) * 0.02 / (0.02 + 0.05), m.getQ_mean(), 1e-12);
	}
}
