package model.eventtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CPackage;
import model.CProject;
import model.CProject$EventTreeModes;
import model.EditReturn;
import model.EditReturn$Editcodes;

import org.jdom2.Element;
import org.junit.Test;

import presenter.ProgressMonitor;

/**
 * Event tree model: structure edits with undo, moving conditions, evaluation in risk and THR mode,
 * and the file format.
 */
public class CEventTreeTest {

	private CProject project;
	private CEventTree tree;
	private CCondition a;
	private CCondition b;
	private CCase caseB;

	/**
	 * Builds tree T with conditions A and B, each with one case on an event of the given Q.
	 */
	private void build(double qa, double qb) {
		project = new CProject("P");
		CPackage pkg = project.getGlobalPackage();
		tree = new CEventTree(pkg, "T");
		a = new CCondition(tree, "A");
		b = new CCondition(tree, "B");
		assertEquals(EditReturn$Editcodes.CHANGED, tree.insertCondition(null, a).code);
		assertEquals(EditReturn$Editcodes.CHANGED, tree.insertCondition(a, b).code);
		assertEquals(EditReturn$Editcodes.CHANGED, tree.addCase(a, new CCase(tree, gbe(pkg, "GA", qa)), -1).code);
		caseB = new CCase(tree, gbe(pkg, "GB", qb));
		assertEquals(EditReturn$Editcodes.CHANGED, tree.addCase(b, caseB, -1).code);
	}

	private static CGenericBasicEvent gbe(CPackage pkg, String name, double q) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
		g.setQImm(q);
		return g;
	}

	private CCrotch crotchB(int i) {
		return (CCrotch) ((CCrotch) tree.getFirstConsequence()).getConsequence(i);
	}

	/**
	 * @return the damage reached by edge i at A and edge j at B
	 */
	private CDamage damage(int i, int j) {
		return (CDamage) crotchB(i).getConsequence(j);
	}

	private void setDamage(int i, int j, String name, double severity) {
		CGenericDamage gd = new CGenericDamage(tree, name);
		assertEquals(EditReturn$Editcodes.CHANGED, tree.addGenericDamage(gd).code);
		gd.setSeverity(severity);
		damage(i, j).setGenericDamage(gd);
	}

	private boolean calc() {
		ProgressMonitor pm = new ProgressMonitor(null, "Evaluation...", "T:");
		try {
			return tree.calcSteadyState(pm);
		} finally {
			pm.dispose();
		}
	}

	@Test
	public void casesBranchEveryPathAndUndo() {
		build(0.1, 0.2);
		// each condition branches every path into its case and the default case
		CCrotch root = (CCrotch) tree.getFirstConsequence();
		assertSame(a, root.getCondition());
		assertEquals(2, root.getNConsequences());
		for (int i = 0; i < 2; i++) {
			assertSame(b, crotchB(i).getCondition());
			assertSame(root, crotchB(i).getParentCrotch());
			assertEquals(2, crotchB(i).getNConsequences());
		}
		assertTrue(caseB.getGenericBasicEvent().isCondition());

		// "always" keeps the default edge; undo brings the case edge back
		CDamage kept = damage(1, 1);
		EditReturn r = crotchB(1).setAlways(true);
		assertEquals(1, crotchB(1).getNConsequences());
		assertSame(kept, crotchB(1).getConsequence(0));
		r.getUndo().undo();
		assertEquals(2, crotchB(1).getNConsequences());
		assertFalse(crotchB(1).isAlways());

		// a condition with cases cannot be removed; without them its crotches are dropped
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, tree.removeCondition(b).code);
		EditReturn rc = tree.removeCase(b, caseB);
		assertEquals(1, crotchB(0).getNConsequences());
		EditReturn rb = tree.removeCondition(b);
		assertEquals(1, tree.getNConditions());
		assertTrue(root.getConsequence(0) instanceof CDamage);
		assertSame(root, ((CDamage) root.getConsequence(0)).getParentCrotch());
		rb.getUndo().undo();
		rc.getUndo().undo();
		assertSame(caseB, b.getCase(0));
		assertEquals(2, crotchB(0).getNConsequences());
		assertSame(crotchB(0), damage(0, 0).getParentCrotch());
	}

	@Test
	public void moveConditionKeepsEveryPath() {
		build(0.1, 0.2);
		setDamage(0, 0, "d00", 1);
		setDamage(0, 1, "d01", 2);
		setDamage(1, 0, "d10", 3);
		setDamage(1, 1, "d11", 4);

		EditReturn r = tree.shiftConditionRight(a);
		assertEquals(EditReturn$Editcodes.CHANGED, r.code);
		assertSame(b, tree.getCondition(0));
		assertSame(a, crotchB(0).getCondition());
		// now edge j at B and then edge i at A lead to the damage of path (i, j)
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				assertEquals("d" + i + j, damage(j, i).getName());
				assertSame(crotchB(j), damage(j, i).getParentCrotch());
			}
		}
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, tree.shiftConditionLeft(b).code);
		r.getUndo().undo();
		assertSame(a, tree.getCondition(0));
		assertEquals("d01", damage(0, 1).getName());

		// crotches that differ in 'always' cannot be swapped
		crotchB(0).setAlways(true);
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, tree.shiftConditionLeft(b).code);
	}

	@Test
	public void riskAndThr() {
		build(0.1, 0.2);
		setDamage(0, 0, "d00", 10);
		setDamage(0, 1, "d01", 5);
		setDamage(1, 0, "d10", 2);
		setDamage(1, 1, "d11", 0);
		// S = 0.1*0.2*10 + 0.1*0.8*5 + 0.9*0.2*2 + 0.9*0.8*0 = 0.96
		project.setEventTreeMode(CProject$EventTreeModes.CALC_RISK);
		tree.setActFrequency(1e-3);
		assertTrue(calc());
		assertTrue(tree.isValuesValid());
		assertEquals(9.6e-4, tree.getRisk(), 1e-15);
		assertEquals(1e-3 * 0.1 * 0.8 * 5, damage(0, 1).getPathRisk(), 1e-15);

		// a new mode invalidates the values; THR = accepted risk / S
		project.setEventTreeMode(CProject$EventTreeModes.CALC_THR);
		assertFalse(tree.isValuesValid());
		tree.setMaxRisk(1e-6);
		assertTrue(calc());
		assertEquals(1e-6 / 0.96, tree.getTHR(), 1e-18);
		double sum = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				sum += damage(i, j).getPathRisk();
			}
		}
		assertEquals(1e-6, sum, 1e-18);

		// "always" at A: only its default path is taken, with p = 1
		((CCrotch) tree.getFirstConsequence()).setAlways(true);
		assertFalse(tree.isValuesValid());
		assertTrue(calc());
		assertEquals(1e-6 / (0.2 * 2), tree.getTHR(), 1e-18);

		// case probabilities of one condition summing to more than 1 are an error
		tree.addCase(b, new CCase(tree, gbe(project.getGlobalPackage(), "GC", 0.9)), -1);
		assertFalse(calc());
		assertFalse(tree.isValuesValid());
	}

	@Test
	public void fileRoundTrip() {
		build(0.1, 0.2);
		setDamage(1, 0, "d10", 3);
		crotchB(0).setAlways(true);
		tree.setActFrequency(2e-3);
		Element xe = tree.marshalToXml(null);

		CPackage other = new CPackage(project, "Other");
		CEventTree t2 = new CEventTree(other, xe.clone(), "T", null);
		assertEquals(CProject.CreationStates.OK, t2.getStatus());
		assertEquals(2e-3, t2.getActFrequency(), 0);
		assertEquals("B", t2.getCondition(1).getName());
		assertEquals("GB", t2.getCondition(1).getCaseName(0));
		CCrotch r2 = (CCrotch) t2.getFirstConsequence();
		assertTrue(((CCrotch) r2.getConsequence(0)).isAlways());
		CDamage d = (CDamage) ((CCrotch) r2.getConsequence(1)).getConsequence(0);
		assertEquals("d10", d.getName());
		assertEquals(3, d.getSeverity(), 0);
		assertSame(t2.getGenericDamage("d10"), d.getGenericDamage());

		// an edge count that does not fit the cases makes the file unreadable
		Element bad = xe.clone();
		bad.getChild("graph", CEventTree.ETNS).getChild("graph", CEventTree.ETNS).removeChild("damage", CEventTree.ETNS);
		CEventTree t3 = new CEventTree(other, bad, "U", null);
		assertEquals(CProject.CreationStates.NOK, t3.getStatus());
		assertNull(other.getModel("U"));
	}
}
