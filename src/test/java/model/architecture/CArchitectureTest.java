package model.architecture;

import static org.junit.Assert.*;

import model.CPackage;
import model.CProject;
import model.CResultList;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.architecture.CArchComponent.ComponentClasses;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.CTreeBasicEvent;

import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.Before;
import org.junit.Test;

import presenter.ProgressMonitor;
import view.TextOutput;

public class CArchitectureTest {

	CPackage pack;
	CArchitecture arch;
	CArchComponent s, l, c, a;
	CNet n1, n2, n3;

	/**
	 * Source S -n1-> line L -n2-> both inputs of control C (output o1 fails if i1 AND i2 fail)
	 * -n3-> actor A. Basic events on S.out, L.out, C's logic and A.in.
	 */
	@Before
	public void build() {
		pack = new CProject("P").getGlobalPackage();
		arch = new CArchitecture(pack, "Arch");
		s = add("S", ComponentClasses.SOURCE);
		l = add("L", ComponentClasses.LINE);
		c = add("C", ComponentClasses.CONTROL);
		a = add("A", ComponentClasses.ACTOR);
		assertTrue(c.addInput(new Input("i2", c)).isChanged());
		n1 = net();
		n2 = net();
		n3 = net();
		s.getOutput(0).connectNetToOutput(n1, false);
		l.getInput(0).connectNetToInput(n1);
		l.getOutput(0).connectNetToOutput(n2, false);
		c.getInput(0).connectNetToInput(n2);
		c.getInput(1).connectNetToInput(n2);
		c.getOutput(0).connectNetToOutput(n3, false);
		a.getInput(0).connectNetToInput(n3);
		// the output fail function as the failure function dialog builds it
		LogicFailFunction f = new LogicFailFunction();
		f.function = LogicFailFunction.FailFunctionFunctions.AND;
		f.subfunctions.add(new LogicFailFunction(c.getInput(1)));
		f.subfunctions.add(new LogicFailFunction(c.getInput(0)));
		assertTrue(f.writeFunction(c.getOutput(0)));
		assertEquals("i2 AND i1", c.getOutput(0).getFailFunctionString());
		s.getOutput(0).setBasicEvent(pack.createGenericBasicEvent("GS"));
		l.getOutput(0).setBasicEvent(pack.createGenericBasicEvent("GL"));
		c.getLogic().setBasicEvent(pack.createGenericBasicEvent("GC"));
		a.getInput(0).setBasicEvent(pack.createGenericBasicEvent("GA"));
	}

	private CArchComponent add(String name, ComponentClasses type) {
		CArchComponent comp = new CArchComponent(arch, name, type);
		assertTrue(arch.addComponent(comp).isChanged());
		return comp;
	}

	private CNet net() {
		CNet net = new CNet(arch);
		arch.addNet(net);
		return net;
	}

	/** XML text; the modification time is compared to the second, as files keep it */
	static String xml(Element e) {
		return new XMLOutputter().outputString(e).replaceAll("(LASTMODTIME\">\\d+)\\d{3}<", "$1<");
	}

	/** Save in namespace arch and load back equal, with the pins joined to their nets. */
	@Test
	public void savedArchitectureLoadsBackEqual() {
		n2.setNetFailWording("lo", "hi", "not lo", "not hi", "bad");
		c.getInput(1).setFailType(Input.FailTypes.LOW_OPEN_SAFE);
		Element saved = arch.marshalToXml("Arch");
		assertEquals(CArchitecture.ARCHNS, saved.getNamespace());

		CArchitecture back = new CArchitecture(pack, saved, "Arch2");
		assertEquals(CProject.CreationStates.OK, back.getStatus());
		assertEquals(xml(arch.marshalToXml("Arch")), xml(back.marshalToXml("Arch")));
		CArchComponent c2 = back.getComponent(2);
		assertSame(back.getNet(1), c2.getInput(1).getInNet());
		assertSame(back.getNet(2), c2.getOutput(0).getOutNet());
		assertSame(back.getNet(0), back.getComponent(0).getOutput(0).getOutNet());
		assertEquals("bad", back.getNet(1).getWordingNetFalseGeneral());
		assertEquals("i2 AND i1", c2.getOutput(0).getFailFunctionString());
		assertEquals("GC", c2.getLogic().getBasicEvent().getName());
		// a loaded input can be moved to another net like a new one
		c2.getInput(0).connectNetToInput(back.getNet(0));
		assertEquals(1, back.getNet(1).sinks.size());
	}

	/** Finds 4, 18: the layout of components and nets is in every save, also of a loaded architecture. */
	@Test
	public void layoutStaysInEverySave() {
		c.setCompVisPr(new Element("compVisPr", CArchitecture.ARCHNS).setAttribute("x", "5"));
		n2.setNetVisPr(new Element("netVisPr", CArchitecture.ARCHNS).setAttribute("junction", "1"));
		String first = xml(arch.marshalToXml("Arch"));
		assertTrue(first.contains("compVisPr x=\"5\"") && first.contains("netVisPr junction=\"1\""));
		assertEquals(first, xml(arch.marshalToXml("Arch")));
		CArchitecture back = new CArchitecture(pack, arch.marshalToXml("Arch"), "Arch2");
		assertEquals(first, xml(back.marshalToXml("Arch")));
	}

	/** Find 6: the default wordings follow the net type. */
	@Test
	public void wordingsFollowNetType() {
		n2.setNetType(CNet.NetTypes.PIPE);
		assertEquals("false pressurized", n2.getWordingNetFalseHigh());
		assertEquals("falsely blocked", n2.getWordingContactFalseOpen());
		n2.setNetType(CNet.NetTypes.BUS);
		assertEquals("false powered", n2.getWordingNetFalseHigh());
		assertEquals("false unpowered", n2.getWordingNetFalseNotHigh());
	}

	/** Each edit gives an undo that restores the state before it. */
	@Test
	public void editsAreUndoable() {
		Input i1 = c.getInput(0);
		EditReturn er = i1.connectNetToInput(n1);
		assertEquals(2, n1.sinks.size());
		assertEquals(1, n2.sinks.size());
		er.getUndo().undo();
		assertSame(n2, i1.getInNet());
		assertEquals(1, n1.sinks.size());
		assertEquals(2, n2.sinks.size());

		i1.setFailType(Input.FailTypes.HIGH_SAFE).getUndo().undo();
		assertEquals(Input.FailTypes.NO_SAFE, i1.getFailType());
		Output out = s.getOutput(0);
		out.setLevel(Output.OutputLevelTypes.STRONG_LOW).getUndo().undo();
		assertEquals(Output.OutputLevelTypes.WEAK_UNKNOWN, out.getLevel());
		Output o1 = c.getOutput(0);
		LogicFailFunction f = o1.getFailFunction();
		o1.setFailFunction(null).getUndo().undo();
		assertSame(f, o1.getFailFunction());

		er = c.getInput(1).setPartName("i1");
		assertEquals("i1_1", c.getInput(1).getPartName());
		er.getUndo().undo();
		assertEquals("i2", c.getInput(1).getPartName());

		n2.setLabel("bus").getUndo().undo();
		n2.setNetType(CNet.NetTypes.PIPE).getUndo().undo();
		n2.setNetFailWording("a", "b", "c", "d", "e").getUndo().undo();
		assertEquals("net_1", n2.getLabel());
		assertEquals(CNet.NetTypes.WIRE, n2.getNetType());
		assertEquals("faulty", n2.getWordingNetFalseGeneral());

		// removing L takes its pins out of n1 and n2; undo puts them back
		er = arch.removeComponent(l);
		assertEquals(0, n1.sinks.size());
		assertEquals(0, n2.sources.size());
		er.getUndo().undo();
		assertEquals(1, n1.sinks.size());
		assertEquals(1, n2.sources.size());
		assertSame(l, arch.getComponent(3));

		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, l.addInput(new Input("x", l)).code);
		arch.removeNet(n3).getUndo().undo();
		assertTrue(arch.containsNet(n3));

		c.setDescription("EN", "controller");
		CResultList list = arch.getComponentDescriptions(new String[] {"EN"});
		assertEquals(4, list.getNLines());
		assertEquals("C", list.getLine(1).getCell(0));
		assertEquals("controller", list.getLine(1).getCell(1));
	}

	/** The dialog's check refuses a missing operand and a NOT with two operands. */
	@Test
	public void incompleteFunctionIsRefused() {
		LogicFailFunction f = new LogicFailFunction();
		f.function = LogicFailFunction.FailFunctionFunctions.OR;
		f.subfunctions.add(new LogicFailFunction(c.getInput(0)));
		f.subfunctions.add(new LogicFailFunction((Input) null));
		assertFalse(f.checkFunction());
		assertFalse(f.writeFunction(c.getOutput(0)));
		f.subfunctions.remove(1);
		f.subfunctions.add(new LogicFailFunction(c.getInput(1)));
		f.function = LogicFailFunction.FailFunctionFunctions.NOT;
		assertFalse(f.checkFunction());
		f.function = LogicFailFunction.FailFunctionFunctions.COMBINATION;
		f.selection = 3;
		assertFalse(f.checkFunction());
		f.selection = 2;
		assertTrue(f.checkFunction());
	}

	/** A copied component keeps its fail types, and its fail function uses its own inputs. */
	@Test
	public void copyKeepsFailTypeAndOwnInputs() {
		c.getInput(1).setFailType(Input.FailTypes.HIGH_SAFE);
		CArchComponent copy = new CArchComponent(arch, c);
		assertEquals(Input.FailTypes.HIGH_SAFE, copy.getInput(1).getFailType());
		LogicFailFunction f = copy.getOutput(0).getFailFunction();
		assertSame(copy.getInput(1), f.functions.get(0).input);
		assertSame(copy.getInput(0), f.functions.get(1).input);
		assertTrue(f.usesInput(copy.getInput(0)));
		assertFalse(f.usesInput(c.getInput(0)));
	}

	/** Reloading a file without an architecture fail function drops the old one. */
	@Test
	public void reloadDropsOldFailFunction() {
		Element saved = arch.marshalToXml("Arch");
		LogicFailFunction f = new LogicFailFunction();
		f.function = LogicFailFunction.FailFunctionFunctions.OR;
		f.subfunctions.add(new LogicFailFunction(a.getInput(0)));
		arch.clearChanged();
		assertTrue(f.writeFunction(arch));
		assertTrue(arch.isChanged());
		assertEquals("(A)", arch.getActorsFailFunctionString());
		assertTrue(arch.reload(saved));
		assertNull(arch.getActorsFailFunction());
	}

	/** Gate as name:TYPE(inputs), transfer as name->tree, basic event as event/suffix */
	static String tree(Object e) {
		if (e instanceof CTreeBasicEvent)
			return ((CTreeBasicEvent) e).getGenericBasicEvent().getName() + "/" + ((CTreeBasicEvent) e).getSuffix();
		CGateEvent g = (CGateEvent) e;
		if (g.getType() == CGateEvent.GateTypes.TRANSFER_IN)
			return g.getName() + "->" + g.getReferredTreeName();
		String t = g.getName() + ":" + g.getType() + "(";
		for (int i = 0; i < g.getNChildren(); i++)
			t += (i > 0 ? ", " : "") + tree(g.getChild(i));
		return t + ")";
	}

	static String names(ArrayList trees) {
		String t = "";
		for (Object ft : trees)
			t += ((CFaultTree) ft).getName() + " ";
		return t.trim();
	}

	/**
	 * One actor gives its component event as root; the line's event used by both control
	 * inputs becomes the transfer tree B_FT-L_out; the trees of the loaded architecture evaluate.
	 */
	@Test
	public void conversionGivesSharedGateAsTransferTree() {
		CArchitecture loaded = new CArchitecture(pack, arch.marshalToXml("Arch"), "B");
		ArrayList trees = loaded.convertToFaultTrees(true, true);
		assertEquals("B_FT-L_out B_FT", names(trees));
		CFaultTree main = (CFaultTree) trees.get(1);
		assertEquals("A:OR(GA/A, A_in:OR(C_o1:OR(GC/C, C i2 AND i1:AND(C_i2:OR(L_out->B_FT-L_out), "
				+ "C_i1:OR(L_out->B_FT-L_out)))))", tree(main.getTopGate()));
		assertEquals("L_out:OR(GL/L, L_in:OR(S:OR(GS/S)))", tree(((CFaultTree) trees.get(0)).getTopGate()));
		assertTrue(main.evaluateSystemModel(new ProgressMonitor(null, "test", "test")));
		// the two control inputs fail together whenever the line fails: single events only
		assertEquals(4, main.getCutSetList(0).getNLines());
		assertTrue(main.getQ_mean() > 0);
	}

	/** No actor, or an input without net, is refused with a message. */
	@Test
	public void conversionRefusesNoActorAndOpenInput() {
		CArchitecture empty = new CArchitecture(pack, "Empty");
		new CArchComponent(empty, "S", ComponentClasses.SOURCE);
		assertNull(empty.convertToFaultTrees(true, true));
		c.getInput(0).connectNetToInput(null);
		assertNull(arch.convertToFaultTrees(true, true));
		assertTrue(TextOutput.containsErrorMessage());
	}

	/**
	 * With several actors, fail function input gates become transfer trees also with
	 * combine off, each once, and an input event that is a basic event stays one.
	 */
	@Test
	public void failFunctionInputsExtractedOnce() {
		arch.removeComponent(a);
		CArchComponent a1 = add("A1", ComponentClasses.ACTOR), a2 = add("A2", ComponentClasses.ACTOR);
		a1.getInput(0).connectNetToInput(n3);
		a2.getInput(0).connectNetToInput(n1);
		a1.getInput(0).setFailType(Input.FailTypes.NO_DANG);
		a1.getInput(0).setBasicEvent(pack.createGenericBasicEvent("G1"));
		a2.getInput(0).setBasicEvent(pack.createGenericBasicEvent("G2"));
		LogicFailFunction and = new LogicFailFunction(), f = new LogicFailFunction();
		and.function = f.function = LogicFailFunction.FailFunctionFunctions.OR;
		and.function = LogicFailFunction.FailFunctionFunctions.AND;
		and.subfunctions.add(new LogicFailFunction(a1.getInput(0)));
		and.subfunctions.add(new LogicFailFunction(a2.getInput(0)));
		f.subfunctions.add(new LogicFailFunction(a1.getInput(0)));
		f.subfunctions.add(new LogicFailFunction(a2.getInput(0)));
		f.subfunctions.add(and);
		assertTrue(f.writeFunction(arch));
		ArrayList trees = arch.convertToFaultTrees(true, false);
		assertEquals("Arch_FT-A2_in Arch_FT", names(trees));
		assertEquals("(A1 OR A2 OR A1 AND A2):OR(G1/A1, A2_in->Arch_FT-A2_in, A1 AND A2:AND(G1/A1, A2_in->Arch_FT-A2_in))",
				tree(((CFaultTree) trees.get(1)).getTopGate()));
	}
}
