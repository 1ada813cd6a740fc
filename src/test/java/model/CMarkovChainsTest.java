package model;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CState;

import org.junit.Before;
import org.junit.Test;

import presenter.ProgressMonitor;

/** Markov chain algebra as the Markov model and the fault-tree conversion use it. */
public class CMarkovChainsTest {

	private CLiteralPairsList lp;
	private CLiteral a, b, c1, c2;

	@Before
	public void setUp() {
		CPackage pack = new CProject("P").getGlobalPackage();
		CMarkovModel m = new CMarkovModel(pack, "M");
		CState s = new CState(m);
		ArrayList es = new ArrayList();
		for (String n : new String[] {"A", "B", "C1", "C2"}) {
			CGenericBasicEvent g = pack.createGenericBasicEvent(n);
			g.setConditionEvent(n.startsWith("C"));
			es.add(new CEdge(m, g, s, new CState(m)));
		}
		lp = new CLiteralPairsList(es, m);
		a = lp.getLiteral((CEdge)es.get(0));
		b = lp.getLiteral((CEdge)es.get(1));
		c1 = lp.getLiteral((CEdge)es.get(2));
		c2 = lp.getLiteral((CEdge)es.get(3));
	}

	private CMarkovChain chain(boolean contributes, CLiteral... lits) {
		CMarkovChain c = new CMarkovChain(lp, contributes, false);
		for (CLiteral l : lits) c.addMarkov(l);
		return c;
	}

	private static CMarkovChains set(CMarkovChain... cs) {
		CMarkovChains s = new CMarkovChains();
		for (CMarkovChain c : cs) s.orMarkov(c);
		return s;
	}

	private static ArrayList lits(CMarkovChain c) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < c.size(); i++) l.add(c.get(i));
		return l;
	}

	/** or: a contributing chain supersedes its extensions; an equal chain adds its flags */
	@Test
	public void orKeepsMinimalChains() {
		CMarkovChains s = set(chain(true, a, b), chain(true, a));
		assertEquals(1, s.size());
		assertFalse(s.orMarkov(chain(true, a, b)));
		CMarkovChain occ = chain(true, a);
		occ.setContribOccurrenceRate(true);
		assertFalse(s.orMarkov(occ));
		assertTrue(s.getFirst().isContribOccurrenceRate());
		assertNull(new CMarkovChains().getLiteralPairsList());
		assertSame(lp, s.getLiteralPairsList());
	}

	/** and: both orders; priority-and: this set first, the reversed order only as non-relevant */
	@Test
	public void andAndPriorityAnd() {
		CMarkovChains and = set(chain(true, a)).andMarkov(set(chain(true, b)));
		assertEquals(2, and.size());
		CMarkovChains pand = set(chain(true, a)).pandMarkov(set(chain(true, b)),
			CMarkovChains.Sequence.THIS_FIRST, CMarkovChains.Built.ONLY_REL);
		assertEquals(1, pand.size());
		assertEquals(Arrays.asList(a, b), lits(pand.getFirst()));
		pand = set(chain(true, a)).pandMarkov(set(chain(true, b)),
			CMarkovChains.Sequence.THIS_FIRST, CMarkovChains.Built.ALSO_NONREL);
		assertEquals(2, pand.size());
		for (CMarkovChain c : pand)
			assertEquals(c.get(0) == a, c.isContribUnavailability());
	}

	/** negate: not (C1 or C2) gives chains of both negated conditions, not only of the first */
	@Test
	public void negateCombinesAllChains() {
		CMarkovChains neg = set(chain(true, c1), chain(true, c2)).negateMarkov();
		assertEquals(2, neg.size());
		for (CMarkovChain c : neg) {
			assertEquals(2, c.size());
			assertTrue(lits(c).containsAll(Arrays.asList(lp.getNegatedLiteral(c1), lp.getNegatedLiteral(c2))));
		}
		assertNull(set(chain(true, a)).negateMarkov());
	}

	/** final chains: a chain passing the event of a chain that ends in a condition is split into
	 *  the condition and its negation; the export lists the chains */
	@Test
	public void finalChainsHarmonizeConditions() {
		CMarkovChains s = set(chain(true, a, c1), chain(true, a, b));
		CMarkovChains fin = s.createFinalChains(CMarkovChains.FinalChainTypes.FINAL, false,
			new ProgressMonitor(null, "test", "test"));
		assertEquals(3, fin.size());
		ArrayList all = new ArrayList();
		for (CMarkovChain c : fin) all.add(lits(c));
		assertTrue(all.contains(Arrays.asList(a, lp.getNegatedLiteral(c1), b)));
		assertTrue(all.contains(Arrays.asList(a, c1)));
		assertEquals(3, fin.toElement(CMarkovModel.MMNS).getChildren("MarkovChain", CMarkovModel.MMNS).size());
	}
}
