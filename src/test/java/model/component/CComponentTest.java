package model.component;

import static org.junit.Assert.*;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CPackage;
import model.CProject;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.faulttree.CFaultTree;
import model.faulttree.CTreeBasicEvent;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

import presenter.ProgressMonitor;

public class CComponentTest {

	private CPackage pack;
	private CComponent comp;
	private CWeibullFailureMode mode;

	@Before
	public void setUp() {
		pack = new CProject("P").getGlobalPackage();
		comp = new CComponent(pack, "Pump");
		mode = (CWeibullFailureMode) comp.getFailureMode(0);
		mode.setLambda(1e-6);
	}

	private boolean evaluate(CComponent c) {
		return c.evaluateSystemModel(new ProgressMonitor(null, "test", "test"));
	}

	/** XML text; the modification time is compared to the second, as files keep it */
	private static String xml(Element e) {
		return new XMLOutputter().outputString(e).replaceAll("(LASTMODTIME\">\\d+)\\d{3}<", "$1<");
	}

	/** Two Weibull modes (one safe) and maintenance data save and load back equal. */
	@Test
	public void savedComponentLoadsBackEqual() {
		comp.setTComponentLife(20000);
		comp.setRepairable(true);
		comp.setTcheck(4380);
		comp.setCheckT0(100);
		comp.setTrepair(8);
		mode.setK(1.5);
		CWeibullFailureMode second = new CWeibullFailureMode(comp);
		comp.addFailureMode(second);
		second.setSafe(true);
		second.setTb10(50000);
		Element saved = comp.marshalToXml("Pump");
		assertEquals("graphml", saved.getName());
		assertEquals(CComponent.CNS, saved.getNamespace());

		CPackage other = new CProject("Q").getGlobalPackage();
		CComponent loaded = new CComponent(other, saved, "Pump", null);
		assertEquals(CProject.CreationStates.OK, loaded.getStatus());
		assertSame(loaded, other.getModel("Pump"));
		assertEquals(2, loaded.getNFailureModes());
		assertTrue(loaded.getFailureMode("Failuremode_1").isSafe());
		assertEquals(xml(comp.marshalToXml("Pump")), xml(loaded.marshalToXml("Pump")));
	}

	/** Refused values leave the data, and undo restores every edit. */
	@Test
	public void editsAreRefusedOrUndone() {
		EditReturn er = comp.setTComponentLife(10);
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, er.code);
		assertFalse(er.text.isEmpty());
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, comp.setTcheck(0).code);
		assertEquals(-1.0, comp.getTComponentLife(), 0);
		assertEquals(8760.0, comp.getTcheck(), 0);

		er = comp.setTComponentLife(20000);
		EditReturn er2 = comp.setRepairable(true);
		er2.getUndo().undo();
		er.getUndo().undo();
		assertEquals(-1.0, comp.getTComponentLife(), 0);
		assertFalse(comp.isRepairable());

		// setK of a tb10-defined mode changes lambda too; one undo restores all four values
		mode.setTb10(1000);
		double lambda = mode.getLambda();
		er = mode.setK(2);
		assertEquals(0.9, mode.getR(1000), 1e-12);
		er.getUndo().undo();
		assertEquals(lambda, mode.getLambda(), 0);
		assertEquals(3.0, mode.getK(), 0);
		assertTrue(mode.isDefinedByTb10());
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, mode.setT0(10).code);

		mode.setSafe(true).getUndo().undo();
		assertFalse(mode.isSafe());

		CWeibullFailureMode added = new CWeibullFailureMode(comp);
		er = comp.addFailureMode(added, 0);
		assertEquals("Failuremode_1", added.getName());
		assertSame(added, comp.getFailureMode(0));
		er.getUndo().undo();
		er = comp.removeFailureMode(mode);
		assertEquals(0, comp.getNFailureModes());
		er.getUndo().undo();
		assertSame(mode, comp.getFailureMode(0));
		assertEquals(1, comp.getNFailureModes());
	}

	/** tb10 is only defined with t0 = 0, so setTb10 is refused for t0 > 0. */
	@Test
	public void setTb10RefusedWithStartTime() {
		mode.setK(2);
		mode.setT0(100);
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, mode.setTb10(1000).code);
		assertEquals(1e-6, mode.getLambda(), 0);
		assertFalse(mode.isDefinedByTb10());
	}

	/** Steady-state values of a single exponential mode against hand-computed ones. */
	@Test
	public void steadyStateOfExponentialMode() {
		double lambda = 1e-6, T = pack.getProject().getSystemLifeTime();
		assertTrue(evaluate(comp));
		assertEquals(CComponent.MaintenanceTypes.None, comp.maintenanceType);
		assertEquals(1 / lambda, comp.getMTTF_natural(), 0.01 / lambda);
		assertEquals(comp.getMTTF_natural(), comp.getMTTF_natural_d(), 0.002 / lambda);
		assertEquals(-Math.log(0.9) / lambda, comp.getTb10(), 0.001 / lambda);
		assertEquals(comp.getTb10(), comp.getTb10d(), 0.001 / lambda);
		assertEquals(lambda, comp.geth_mean(), 1e-12);
		assertEquals(1 - Math.exp(-lambda * T), comp.getQ_mean(), 1e-9);
		assertEquals(comp.getQ_mean(), comp.getQ_max(), 0);
		assertEquals(comp.getQ_mean(), comp.getF_T(), 1e-12);

		// repairable, checked every 1000 h, no repair time: Q_mean = 1 + (e^-a - 1)/a, Q_max = 1 - e^-a
		comp.setRepairable(true);
		comp.setTcheck(1000);
		assertTrue(evaluate(comp));
		assertEquals(CComponent.MaintenanceTypes.Repairable_only, comp.maintenanceType);
		double a = 1000 / comp.getMTTF_natural_d();
		assertEquals(1 + Math.expm1(-a) / a, comp.getQ_mean(), 1e-12);
		assertEquals(-Math.expm1(-a), comp.getQ_max(), 1e-12);
	}

	/** Transient values, and a re-run after a change becomes valid again. */
	@Test
	public void transientRerunIsValid() {
		comp.setEvaluationMode(CSystemModel.EvaluationModes.TRANSIENT);
		assertTrue(evaluate(comp));
		assertTrue(comp.isValuesValid());
		mode.setLambda(2e-6);
		assertFalse(comp.isValuesValid());
		assertTrue(evaluate(comp));
		assertTrue(comp.isValuesValid());
		// the last step lies at (nSteps - 1) dt, about T
		assertEquals(1 - Math.exp(-2e-6 * (comp.getNSteps() - 1) * comp.getIntervalTime()), comp.getF_T(), 1e-4);
		assertEquals(2e-6, comp.geth_mean(), 1e-9);
	}

	/** MTTF_preventive_d ends at the replacement when that lies after R = 0.1. */
	@Test
	public void preventiveMttfEndsAtReplacement() {
		mode.setLambda(1e-4); // R = 0.1 at 23026 h, R = 0.001 at 69078 h
		comp.setTComponentLife(40000);
		comp.setRepairable(true);
		assertTrue(evaluate(comp));
		assertEquals(CComponent.MaintenanceTypes.Preventive_Repairable, comp.maintenanceType);
		// exponential mode: (int_0^P t f dt + P R(P)) / F(P) = 1 / lambda for every P
		assertEquals(1e4, comp.getMTTF_preventive_d(), 20);
	}

	/** The MTTF holds the tail beyond R = 0.001 (it came out 0.7 % low). */
	@Test
	public void mttfHoldsTail() {
		mode.setLambda(1e-4);
		assertTrue(evaluate(comp));
		assertEquals(1e4, comp.getMTTF_natural(), 20);
		assertEquals(1e4, comp.getMTTF_natural_d(), 20);
	}

	/** Find: a repairable component with only safe modes never fails unsafely, so it is never down. */
	@Test
	public void onlySafeModesGiveNoUnavailability() {
		mode.setSafe(true);
		comp.setRepairable(true);
		comp.setTcheck(1000);
		assertTrue(evaluate(comp));
		assertEquals(0.0, comp.getQ_mean(), 0);
		comp.setTrepair(8);
		assertTrue(evaluate(comp));
		assertEquals(0.0, comp.getQ_mean(), 0);
		comp.setTComponentLife(20000);
		assertTrue(evaluate(comp));
		assertEquals(CComponent.MaintenanceTypes.Preventive_Repairable, comp.maintenanceType);
		assertEquals(0.0, comp.getQ_mean(), 0);
	}

	/** A component without failure modes is refused instead of hanging. */
	@Test(timeout = 20000)
	public void noFailureModeIsRefused() {
		comp.removeFailureMode(mode);
		assertFalse(evaluate(comp));
		mode.setLambda(0);
		comp.addFailureMode(mode);
		assertFalse(evaluate(comp));
	}

	/** A generic basic event linked to the component takes its values inside a fault tree. */
	@Test
	public void linkedEventTakesComponentValues() {
		CGenericBasicEvent gbe = pack.createGenericBasicEvent("PumpFails");
		gbe.setModel(CGenericBasicEvent$GBEmodels.LINK);
		gbe.setLinkedModelName("Pump");
		CFaultTree ft = new CFaultTree(pack, "FT");
		assertTrue(ft.addBranch(ft.getTopGate(), new CTreeBasicEvent(ft, gbe), -1).isChanged());
		assertTrue(ft.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
		assertTrue(comp.isValuesValid());
		assertEquals(1 - Math.exp(-1e-6 * pack.getProject().getSystemLifeTime()), ft.getQ_mean(), 1e-9);
	}
}
