/*
 * Tests basic events, here edges of a Markov model, that point to a generic basic event by name.
 * The edges are built from XML data in a model inside package Sub. The checks cover loading and
 * saving of suffix, negation and partiality, and name lookup across packages. They also cover
 * creating a missing event, undo of each edit, and relinking when an edge moves to another
 * package.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CState;

import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: basic events (here the edges of a Markov model) referring to a generic basic event:
 * load/save with suffix, negation and partiality, a missing event created in the package,
 * undoable edits.
 */
public class CBasicEventTest
{
	private static final Namespace NS = Namespace.getNamespace("testns");

	private CProject project;
	private CPackage sub;
	private CMarkovModel model;
	private CGenericBasicEvent globalA;

	@Before
	public void setUp()
	{
		// Clears the loader messages so the text check in a test sees only its own loads.
		LoaderInfoString.clear();
		project = new CProject("P");
		sub = new CPackage(project, "Sub");
		globalA = project.getGlobalPackage().createGenericBasicEvent("A");
		model = new CMarkovModel(sub, "M");
		// The states are named OK and F so that a loaded edge can find its source and target by
		// name.
		for (String n : new String[] { "OK", "F" })
		{
			CState s = new CState(model);
			s.setNameForced(n);
			model.addState(s);
		}
	}

	/**
	 * Builds an edge from OK to F, reading the extra arguments two at a time as key and text. For
	 * example, load("A", "SUFFIX", "x") gives data NAME=A and SUFFIX=x.
	 */
	private CEdge load(String name, String... keyValues)
	{
		Element e = new Element("edge", NS);
		e.setAttribute("source", "OK");
		e.setAttribute("target", "F");
		Element d = new Element("data", NS).setAttribute("key", "NAME").setText(name);
		e.addContent(d);
		for (int i = 0; i < keyValues.length; i += 2)
			e.addContent(new Element("data", NS).setAttribute("key", keyValues[i]).setText(keyValues[i + 1]));
		return new CEdge(model, e, NS, null);
	}

	/**
	 * Maps the key of each data child to its text; a repeated key keeps the last text.
	 */
	private static Map data(Element e)
	{
		Map m = new HashMap();
		for (Element d : e.getChildren("data", NS))
			m.put(d.getAttributeValue("key"), d.getText());
		return m;
	}

	@Test
	public void loadAndSaveKeepSuffixNegationAndPartiality()
	{
		// A is not in Sub, yet the edge resolves to the event of the global package.
		CEdge edge = load("A", "SUFFIX", "x", "INVERT", "true", "PARTIALITY", "ALL");
		assertEquals(CEvent$ConstructionStates.OK, edge.getStatus());
		assertSame(globalA, edge.getGenericBasicEvent());
		assertEquals("x", edge.getSuffix());
		assertTrue(edge.isNegated());

		Map saved = data(edge.toElement(NS));
		assertEquals("A", saved.get("NAME"));
		assertEquals("x", saved.get("SUFFIX"));
		assertEquals("true", saved.get("INVERT"));
		assertEquals("ALL", saved.get("PARTIALITY"));

		// Partiality COMMON alone gives the suffix COM without any SUFFIX entry.
		CEdge common = load("A", "PARTIALITY", "COMMON");
		assertEquals(CBasicEvent$Partiality.COMMON, common.getPartiality());
		assertEquals("COM", common.getSuffix());
		assertEquals("COMMON", data(common.toElement(NS)).get("PARTIALITY"));
	}

	@Test
	public void missingEventIsCreatedInThePackage()
	{
		// B exists in no package, so loading creates it in Sub's library, not the global one, and
		// notes this in the loader text.
		CEdge edge = load("B");
		CGenericBasicEvent b = sub.getLibrary().getGenericBasicEvent("B");
		assertNotNull(b);
		assertSame(b, edge.getGenericBasicEvent());
		assertNull(project.getGlobalPackage().getLibrary().getGenericBasicEvent("B"));
		assertTrue(LoaderInfoString.getText().contains("didn't exist"));

		// an illegal name and a missing name fall back to the default event
		assertSame(CProject.DEFAULT_GBE, load("B C").getGenericBasicEvent());
		assertNull(sub.getLibrary().getGenericBasicEvent("B C"));
		assertSame(CProject.DEFAULT_GBE, load("").getGenericBasicEvent());
	}

	@Test
	public void editsAreUndoable()
	{
		CEdge edge = load("A", "SUFFIX", "x");
		CGenericBasicEvent b = sub.createGenericBasicEvent("B");

		EditReturn r = edge.setGenericBasicEvent(b);
		assertEquals(EditReturn$Editcodes.CHANGED, r.code);
		r.getUndo().undo();
		assertSame(globalA, edge.getGenericBasicEvent());
		// the name reminder follows the undo, so re-linking by name keeps the event
		assertEquals("", edge.updateGBEreference());
		assertSame(globalA, edge.getGenericBasicEvent());

		// COM typed as a suffix returns NOT_CHANGED, while partiality COMMON sets it. Undoing that
		// restores both ALL and the earlier x.
		assertEquals(EditReturn$Editcodes.NOT_CHANGED, edge.setSuffix("COM").code);
		r = edge.setPartiality(CBasicEvent$Partiality.COMMON);
		assertEquals("COM", edge.getSuffix());
		r.getUndo().undo();
		assertEquals(CBasicEvent$Partiality.ALL, edge.getPartiality());
		assertEquals("x", edge.getSuffix());

		// Negation returns OP_NOT_POSS under SINGLE and succeeds under ALL.
		edge.setPartiality(CBasicEvent$Partiality.SINGLE);
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, edge.setNegated(true).code);
		edge.setPartiality(CBasicEvent$Partiality.ALL);
		r = edge.setNegated(true);
		assertTrue(edge.isNegated());
		r.getUndo().undo();
		assertTrue(edge.isNormal());

		r = edge.setSuffix("y");
		r.getUndo().undo();
		assertEquals("x", edge.getSuffix());
	}

	/** an edge moved into a model of another package takes that package's event of the same name,
	 *  and values cached for the old event are not returned for the new one */
	@Test
	public void movedEdgeDropsValuesOfItsOldEvent()
	{
		// Two events both named X, with rates 1e-4 and 1e-3 /h, live in different packages. With a
		// step of 10 h, time index 5 is 50 h.
		CGenericBasicEvent x1 = sub.createGenericBasicEvent("X");
		x1.setLambdaOp(1.0e-4);
		CPackage other = new CPackage(project, "Other");
		CGenericBasicEvent x2 = other.createGenericBasicEvent("X");
		x2.setLambdaOp(1.0e-3);
		assertTrue(x1.evaluate(CSystemModel.EvaluationModes.TRANSIENT, 10.0, null));
		assertTrue(x2.evaluate(CSystemModel.EvaluationModes.TRANSIENT, 10.0, null));
		CEdge edge = new CEdge(model, x1, (CState) model.getStates().get(0), (CState) model.getStates().get(1));
		// A zero tolerance requires the edge's Q and A at index 5 to equal x1's Q and its
		// complement exactly.
		assertEquals(x1.getQAt(5), edge.getQpart_t(5), 0);
		assertEquals(1.0 - x1.getQAt(5), edge.getApart_t(5), 0);

		// Adding the edge to a model in package Other relinks it by name to x2.
		new CMarkovModel(other, "M2").addStatesAndEdges(new ArrayList(), Arrays.asList(edge));
		assertSame(x2, edge.getGenericBasicEvent());
		// Q(50 h) = 1 - e^-0.05 for lambda = 1e-3 /h
		assertEquals(0.04877058, edge.getQpart_t(5), 1e-8);
		// The complement must also come from x2, not from a value kept from x1.
		assertEquals(1.0 - x2.getQAt(5), edge.getApart_t(5), 0);
	}
}
