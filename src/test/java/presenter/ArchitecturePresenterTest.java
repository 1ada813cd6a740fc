/*
 * Exercises the architecture presenter inside the main window, which is started once for the
 * class. Before each test a fresh project with an architecture named A replaces the last one, so p
 * and its model arch start empty. Helpers send synthetic mouse events straight to the presenter on
 * the event thread to place components and draw nets. The tests then check the model's components,
 * nets and pins, the presenters' lines and corners, and the undo and redo steps that the Presenter
 * back and forward buttons walk through Command.
 */
package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;
import static presenter.WindowTestSupport.withDialog;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import model.CGenericBasicEvent;
import model.architecture.CArchComponent;
import model.architecture.CArchComponent.ComponentClasses;
import model.architecture.CArchitecture;
import model.architecture.CNet;
import model.architecture.Input;
import model.architecture.Output;
import model.faulttree.CFaultTree;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.ArchitectureNetPropertiesPanel;
import view.ArchitecturePartPropertiesPanel;
import view.MainWindow;
import view.TextOutput;

/**
 * Architectures in the window: components and nets drawn with the mouse, their properties, the
 * failure function dialog, the conversion to fault trees, save and open.
 */
public class ArchitecturePresenterTest {

	/**
	 * Gives each test its own temporary directory; only the save test uses it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ArchitecturePresenter p;
	private CArchitecture arch;

	@BeforeClass
	public static void window() throws Exception {
		startWindow();
	}

	@Before
	public void architecture() throws Exception {
		// Replacing the project on the event thread resets the model between tests; the
		// architecture is created in the global package.
		edt(() -> {
			Presenter.newProject("P");
			p = (ArchitecturePresenter) Presenter.createMember("Architecture", Presenter.getProject().getGlobalPackage(), "A");
		});
		arch = (CArchitecture) p.model;
	}

	/**
	 * Runs the action on the event thread and answers the option pane it opens: text (if not null)
	 * into its text field, then OK.
	 */
	private static void withAnswer(String text, WindowTestSupport.Body action) throws Exception {
		withDialog(JOptionPane.class, "OK", o -> {
			if (text != null) {
				find(o, JTextField.class, null).setText(text);
			}
		}, action);
	}

	private MouseEvent mouse(int id, Point at, int clicks) {
		// Events carry the graphic component as source and no modifiers; clicks becomes the
		// event's click count.
		return new MouseEvent(p.getGraphicComponent(), id, 0, 0, at.x, at.y, clicks, false);
	}

	/** Places a component of the class with the menu action and a mouse press. */
	private ArchitecturePresenter$ArchCompPresenter place(ComponentClasses c, int x, int y) throws Exception {
		edt(() -> {
			// startPlacing arms placement for the class, and the press and release at (x, y) drop
			// the component; its presenter is then the last in compPresenters.
			p.startPlacing(c);
			p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, new Point(x, y), 1));
			p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, new Point(x, y), 1));
		});
		return (ArchitecturePresenter$ArchCompPresenter) p.compPresenters.get(p.compPresenters.size() - 1);
	}

	/** Drags the mouse from a to b, which draws a net line or moves what is at a. */
	private void drag(Point a, Point b) throws Exception {
		edt(() -> {
			p.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, a, 1));
			// A drag step at the integer midpoint precedes the final one, e.g. (100, 200) to (300,
			// 200) passes (200, 200), so the presenter sees movement before the release.
			p.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, new Point((a.x + b.x) / 2, (a.y + b.y) / 2), 1));
			p.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, b, 1));
			p.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, b, 1));
		});
	}

	private void click(Point a, int clicks) throws Exception {
		edt(() -> {
			// Sends one event per click with counts 1 up to clicks, the way a double click arrives
			// as count 1 then count 2.
			for (int n = 1; n <= clicks; n++) {
				p.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, a, n));
			}
		});
	}

	/** Draws the diagram into a picture, as Export does. */
	private void image() throws Exception {
		edt(() -> assertNotNull(p.getDiagramImage()));
	}

	private static Point at(ArchitecturePresenter$NetNode n) {
		return new Point(n.x, n.y);
	}

	private static ArchitecturePresenter$ArchCompPresenter$CompPartPresenter part(ArchitecturePresenter$ArchCompPresenter cp, int i) {
		return (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) cp.parts.get(i);
	}

	private ArchitecturePresenter$ArchNetPresenter netPresenter(CNet net) {
		// Matches by identity and returns null if no presenter shows the net.
		for (Object o : p.netPresenters) {
			if (((ArchitecturePresenter$ArchNetPresenter) o).net == net) {
				return (ArchitecturePresenter$ArchNetPresenter) o;
			}
		}
		return null;
	}

	private static Point middle(ArchitecturePresenter$ArchNetPresenter$Line l) {
		// A line's midpoint hits the line itself rather than the pins or corners at its ends.
		return new Point((l.start.x + l.end.x) / 2, (l.start.y + l.end.y) / 2);
	}

	@Test(timeout = 60000)
	public void drawNetsSplitJoinUndoRedo() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.SOURCE, 100, 200);
		ArchitecturePresenter$ArchCompPresenter c = place(ComponentClasses.CONTROL, 300, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 700, 200);
		assertEquals(3, arch.getNComponents());
		// Components of one class are numbered in order, so the first control is control1.
		assertEquals("control1", arch.getComponent(1).getName());
		assertEquals(new Point(300, 200), new Point(c.x, c.y));
		Output sOut = s.component.getOutput(0), cOut = c.component.getOutput(0);
		Input cIn = c.component.getInput(0), aIn = a.component.getInput(0);

		// source to control: a new net
		drag(at(s.findSource("out")), at(c.findSink("i1")));
		// A drag from an output pin to an input pin creates one net shared by both.
		assertEquals(1, arch.getNNets());
		assertNotNull(sOut.getOutNet());
		assertSame(sOut.getOutNet(), cIn.getInNet());
		// control to free space: a second net with a corner; actor to that corner extends it
		drag(at(c.findSource("o1")), new Point(600, 400));
		// Ending in free space leaves a corner at the drop point; the later drag from the actor's
		// input to that corner adds a second line to the same net instead of making a third.
		ArchitecturePresenter$ArchNetPresenter n2 = netPresenter(cOut.getOutNet());
		assertEquals(new Point(600, 400), at((ArchitecturePresenter$NetNode) n2.corners.get(0)));
		drag(at(a.findSink("in")), new Point(600, 400));
		assertEquals(2, arch.getNNets());
		assertSame(cOut.getOutNet(), aIn.getInNet());
		assertEquals(2, n2.lines.size());

		// a double click on the first net's line puts a selected corner into it
		ArchitecturePresenter$ArchNetPresenter n1 = netPresenter(sOut.getOutNet());
		Point m = middle((ArchitecturePresenter$ArchNetPresenter$Line) n1.lines.get(0));
		// The double click splits the line at its midpoint into two lines around a new corner,
		// which ends up selected.
		click(m, 2);
		assertEquals(2, n1.lines.size());
		assertEquals(1, n1.corners.size());
		assertTrue(p.selection.corners.contains(n1.corners.get(0)));

		// a line between the corners of both nets joins them
		drag(at((ArchitecturePresenter$NetNode) n1.corners.get(0)), new Point(600, 400));
		// The join leaves a single net referenced by all four pins; its 5 lines are n1's 2, n2's 2
		// and the new connecting line.
		assertEquals(1, arch.getNNets());
		assertEquals(1, p.netPresenters.size());
		CNet joined = arch.getNet(0);
		for (Object o : new Object[] { sOut.getOutNet(), cIn.getInNet(), cOut.getOutNet(), aIn.getInNet() }) {
			assertSame(joined, o);
		}
		assertEquals(5, ((ArchitecturePresenter$ArchNetPresenter) p.netPresenters.get(0)).lines.size());

		// undo the join: two nets again with their old lines
		edt(Presenter::backButtonPressed);
		// One undo restores both nets with their earlier net objects and n2's two lines.
		assertEquals(2, arch.getNNets());
		assertSame(n1.net, cIn.getInNet());
		assertSame(n2.net, aIn.getInNet());
		assertEquals(2, n2.lines.size());
		edt(Presenter::forwardButtonPressed);
		assertEquals(1, arch.getNNets());
		assertSame(aIn.getInNet(), sOut.getOutNet());

		// undo everything, then redo everything
		edt(() -> {
			// Loops until the history is exhausted; undoing the placements removes all three
			// components and disconnects the pins.
			while (Command.isUndoPossible()) {
				Presenter.backButtonPressed();
			}
		});
		assertEquals(0, arch.getNComponents());
		assertEquals(0, arch.getNNets());
		assertTrue(p.netPresenters.isEmpty());
		assertNull(sOut.getOutNet());
		edt(() -> {
			while (Command.isRedoPossible()) {
				Presenter.forwardButtonPressed();
			}
		});
		// Redo brings back the pin objects captured at the start, so the sameness checks against
		// sOut and aIn still hold.
		assertEquals(3, arch.getNComponents());
		assertEquals(1, arch.getNNets());
		assertEquals(1, p.netPresenters.size());
		assertSame(aIn.getInNet(), sOut.getOutNet());
		assertEquals(5, ((ArchitecturePresenter$ArchNetPresenter) p.netPresenters.get(0)).lines.size());
		image();
	}

	@Test(timeout = 60000)
	public void linesThatCannotBeDrawn() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.SOURCE, 100, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 400, 200);
		// onto the body of a part, and back to the pin it starts at
		Point body = part(a, 0).getBounds().getLocation();
		// The first drag ends 15, 8 inside the actor part's body and the second starts and ends on
		// the same pin; neither creates a net.
		drag(at(s.findSource("out")), new Point(body.x + 15, body.y + 8));
		drag(at(s.findSource("out")), at(s.findSource("out")));
		assertEquals(0, arch.getNNets());
		assertEquals(2, arch.getNComponents());
		// dragging a part moves its component with its pins, on the grid
		drag(new Point(body.x + 15, body.y + 8), new Point(body.x + 53, body.y + 29));
		// The part was dragged by (38, 21) but the component moved by (40, 20) to (440, 220),
		// snapped to the grid; the input pin keeps its offset (0, 20) and lands at (440, 240).
		assertEquals(new Point(440, 220), new Point(a.x, a.y));
		assertEquals(new Point(440, 240), at(a.findSink("in")));
		assertTrue(arch.isChanged());
	}

	@Test(timeout = 60000)
	public void partAndNetProperties() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.SOURCE, 100, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 400, 200);
		drag(at(s.findSource("out")), at(a.findSink("in")));
		click(at(s.findSource("out")), 1);
		assertSame(part(s, 0), p.selection.part);

		// the component name through the properties panel
		ArchitecturePartPropertiesPanel panel = find(Presenter.mainWindow, ArchitecturePartPropertiesPanel.class, null);
		assertNotNull(panel);
		JTextField nameField = find(panel, JTextField.class, null);
		assertEquals("source1", nameField.getText());
		edt(() -> {
			// postActionEvent fires the field's action as Enter would, which commits the name.
			nameField.setText("Pump");
			nameField.postActionEvent();
		});
		assertEquals("Pump", s.component.getName());
		// Renaming the part renames the output, and findSource finds the pin under the new name.
		edt(() -> p.compStringValueChanged(ArchitecturePresenter$CompStringValues.PARTNAME, "q"));
		assertEquals("q", s.component.getOutput(0).getPartName());
		assertSame(part(s, 0).pins.get(0), s.findSource("q"));

		edt(() -> p.outputLevelChanged(ArchitecturePresenter$OutputLevelButtons.STRONG_LOW));
		assertEquals(Output.OutputLevelTypes.STRONG_LOW, s.component.getOutput(0).getLevel());
		assertEquals("change output level.", Command.getLast().description);
		edt(() -> p.compBoolValueChanged(ArchitecturePresenter$CompBoolValues.SHOWCOMPNAME, false));
		assertFalse(part(s, 0).showCompName);
		// The first undo reverts the name display flag, the second the output level back to
		// WEAK_UNKNOWN.
		edt(Presenter::backButtonPressed);
		assertTrue(part(s, 0).showCompName);
		edt(Presenter::backButtonPressed);
		assertEquals(Output.OutputLevelTypes.WEAK_UNKNOWN, s.component.getOutput(0).getLevel());

		click(at(a.findSink("in")), 1);
		edt(() -> p.inputFailTypeChanged(ArchitecturePresenter$InputFailTypeButtons.SAFELOWOPEN));
		assertEquals(Input.FailTypes.LOW_OPEN_SAFE, a.component.getInput(0).getFailType());
		// a source level does not apply to an input
		edt(() -> p.outputLevelChanged(ArchitecturePresenter$OutputLevelButtons.STRONG_HIGH));
		// The output level does not apply to an input, so no command is recorded and the last one
		// is still the fail type change.
		assertEquals("change input fail type.", Command.getLast().description);

		// the net: a click on its line selects it
		ArchitecturePresenter$ArchNetPresenter np = (ArchitecturePresenter$ArchNetPresenter) p.netPresenters.get(0);
		click(middle((ArchitecturePresenter$ArchNetPresenter$Line) np.lines.get(0)), 1);
		assertSame(np, p.selection.net);
		edt(() -> {
			// Label and type are two commands, so one undo reverts only the type, to WIRE, and
			// leaves the label.
			p.netLabelChanged("supply");
			p.netTypeChanged(ArchitecturePresenter$NetTypeButtons.ABSTRACT);
		});
		assertEquals("supply", np.net.getLabel());
		assertEquals(CNet.NetTypes.ABSTRACT, np.net.getNetType());
		image();
		edt(Presenter::backButtonPressed);
		assertEquals(CNet.NetTypes.WIRE, np.net.getNetType());
		// a labelled net without lines is drawn too
		edt(() -> np.lines.clear());
		image();
	}

	private static AbstractButton button(ArchFailureFunctionDialog d, String text) {
		return find(d.getContentPane(), AbstractButton.class, text);
	}

	@Test(timeout = 60000)
	public void failureFunctionDialog() throws Exception {
		ArchitecturePresenter$ArchCompPresenter c = place(ComponentClasses.CONTROL, 100, 200);
		CArchComponent comp = c.component;
		// A second input gives the dialog an i2 operand button.
		edt(() -> comp.addInput(new Input("i2", comp)));
		Output o1 = comp.getOutput(0);
		ArchFailureFunctionDialog[] d = new ArchFailureFunctionDialog[1];
		edt(() -> {
			d[0] = new ArchFailureFunctionDialog(Presenter.mainWindow, p, o1);
			// An operator combines the two top entries with the later one written first: i1, i2,
			// AND gives i2 AND i1, and then i1, OR gives (i1 OR i2 AND i1).
			button(d[0], "i1").doClick();
			button(d[0], "i2").doClick();
			button(d[0], "AND").doClick();
			button(d[0], "i1").doClick();
			button(d[0], "OR").doClick();
		});
		assertEquals("(i1 OR i2 AND i1)\n", d[0].stackTextArea.getText());
		// OK writes the expression, without the stack's trailing newline, as one undoable change.
		edt(() -> button(d[0], "OK").doClick());
		assertEquals("(i1 OR i2 AND i1)", o1.getFailFunctionString());
		assertTrue(arch.isChanged());
		edt(Presenter::backButtonPressed);
		assertNull(o1.getFailFunctionString());

		// COMBINATION asks for m; NOT takes one entry
		edt(() -> {
			d[0] = new ArchFailureFunctionDialog(Presenter.mainWindow, p, o1);
			button(d[0], "i1").doClick();
			button(d[0], "i2").doClick();
		});
		// m = 1 over i1 and i2 gives 1oo(i2,i1), and NOT wraps that single top entry.
		withAnswer("1", () -> button(d[0], "COMBINATION").doClick());
		edt(() -> {
			button(d[0], "NOT").doClick();
			button(d[0], "OK").doClick();
		});
		assertEquals("NOT(1oo(i2,i1))", o1.getFailFunctionString());

		// an operand missing: refused with a message, nothing written
		edt(() -> {
			d[0] = new ArchFailureFunctionDialog(Presenter.mainWindow, p, o1);
			button(d[0], "i2").doClick();
			button(d[0], "AND").doClick();
		});
		// The refusal message is an option pane dismissed with OK; the output keeps its earlier
		// function.
		withAnswer(null, () -> button(d[0], "OK").doClick());
		assertEquals("NOT(1oo(i2,i1))", o1.getFailFunctionString());

		// Help opens its page
		edt(() -> button(d[0], "Help").doClick());
		JEditorPane page = find(d[0].helpFrame.getContentPane(), JEditorPane.class, null);
		// The page loads asynchronously, so it is polled up to 100 times, 20 ms apart.
		for (int n = 0; n < 100 && page.getPage() == null; n++) {
			Thread.sleep(20);
		}
		assertTrue(page.getPage().toString().endsWith("doc/archFailureFunctionHelp.html"));
		assertTrue(new File(page.getPage().toURI()).isFile());
		edt(() -> d[0].helpFrame.dispose());

		// the architecture's function over its actors
		place(ComponentClasses.ACTOR, 100, 400);
		place(ComponentClasses.ACTOR, 300, 400);
		// Clearing the changed flag first makes the later isChanged check show the dialog's own
		// effect.
		arch.clearChanged();
		edt(() -> {
			// Without an output, the dialog edits the architecture's function over its actors and
			// offers one button per actor.
			d[0] = new ArchFailureFunctionDialog(Presenter.mainWindow, p);
			button(d[0], "actor1").doClick();
			button(d[0], "actor2").doClick();
			button(d[0], "AND").doClick();
			button(d[0], "OK").doClick();
		});
		assertEquals("actor2 AND actor1", arch.getActorsFailFunctionString());
		assertTrue(arch.isChanged());
		edt(Presenter::backButtonPressed);
		assertNull(arch.getActorsFailFunctionString());
	}

	@Test(timeout = 60000)
	public void convertToFaultTrees() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.SOURCE, 100, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 400, 200);
		drag(at(s.findSource("out")), at(a.findSink("in")));
		CGenericBasicEvent g = new CGenericBasicEvent("g1");
		g.setLambdaOp(1e-5);
		// A generic basic event with lambda 1e-5 in the global library, assigned below to the
		// source output, gives the converted tree a nonzero probability.
		Presenter.getProject().getGlobalPackage().getLibrary().addGenericBasicEvent(g);
		click(at(s.findSource("out")), 1);
		edt(() -> p.partBasicEventChanged("g1"));
		assertSame(g, s.component.getOutput(0).getBasicEvent());

		ArrayList members = new ArrayList();
		// One tree named A_FT is returned and registered among the project members.
		edt(() -> members.addAll(p.convertToFaultTrees(false, false)));
		assertEquals(1, members.size());
		FaultTreePresenter ft = (FaultTreePresenter) members.get(0);
		assertTrue(Presenter.getMembers().contains(ft));
		assertEquals("A_FT", ft.getMemberName());
		edt(() -> {
			Presenter.setActivePresenter(ft);
			ft.calc();
		});
		// calc works in the background while progressMonitor is set; each empty edt call lets
		// pending event-thread work run, for up to 500 rounds of 20 ms.
		for (int n = 0; n < 500 && Presenter.progressMonitor != null; n++) {
			Thread.sleep(20);
			edt(() -> { });
		}
		assertNull(Presenter.progressMonitor);
		assertTrue(((CFaultTree) ft.getModel()).getQ_mean() > 0);
		// a second conversion, after asking, updates the same tree
		withAnswer(null, () -> members.addAll(p.convertToFaultTrees(false, false)));
		assertSame(ft, members.get(1));
	}

	@Test(timeout = 60000)
	public void saveCloseOpen() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.RELAY, 100, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 400, 300);
		// From the relay's c1 output to a free point, then from that corner to the actor input:
		// one net of two lines.
		drag(at(s.findSource("c1")), new Point(300, 400));
		drag(new Point(300, 400), at(a.findSink("in")));
		edt(() -> {
			// Only part 1's name is hidden, so the reload can tell the per-part flags apart.
			p.selectPart(part(s, 1));
			p.compBoolValueChanged(ArchitecturePresenter$CompBoolValues.SHOWPARTNAME, false);
		});
		File dir = folder.newFolder("proj");
		edt(() -> {
			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		assertTrue(new File(dir, "A.arf").isFile());
		ArchitecturePresenter q = null;
		// The reopened architecture is found among the project members by type.
		for (ProjectMemberPresenter m : Presenter.getMembers()) {
			if (m instanceof ArchitecturePresenter) {
				q = (ArchitecturePresenter) m;
			}
		}
		assertNotNull(q);
		CArchitecture b = (CArchitecture) q.model;
		assertEquals(2, b.getNComponents());
		assertEquals(1, b.getNNets());
		// The reloaded net links component 0's output and component 1's input, and the positions,
		// the corner and each part's name flag come back as saved.
		assertSame(b.getNet(0), b.getComponent(0).getOutput(0).getOutNet());
		assertSame(b.getNet(0), b.getComponent(1).getInput(0).getInNet());
		ArchitecturePresenter$ArchCompPresenter s2 = q.getCompPresenter(0), a2 = q.getCompPresenter(1);
		assertEquals(new Point(400, 300), new Point(a2.x, a2.y));
		assertEquals(new Point(100, 200), new Point(s2.x, s2.y));
		assertFalse(part(s2, 1).showPartName);
		assertTrue(part(s2, 0).showPartName);
		ArchitecturePresenter$ArchNetPresenter np = (ArchitecturePresenter$ArchNetPresenter) q.netPresenters.get(0);
		assertEquals(2, np.lines.size());
		assertEquals(new Point(300, 400), at((ArchitecturePresenter$NetNode) np.corners.get(0)));
		ArchitecturePresenter$ArchNetPresenter$Line l = (ArchitecturePresenter$ArchNetPresenter$Line) np.lines.get(1);
		// The second line ends at the very pin object of the reloaded actor.
		assertSame(a2.findSink("in"), l.end);
		assertFalse(q.isChanged());
	}

	/** Chooses the item of the Architecture menu. */
	private static void menu(String label) throws Exception {
		javax.swing.JMenuBar bar = Presenter.mainWindow.getJMenuBar();
		int i = 0;
		// Finds the Architecture menu by its text, then the item in its popup.
		while (!"Architecture".equals(bar.getMenu(i).getText())) {
			i++;
		}
		AbstractButton item = find(bar.getMenu(i).getPopupMenu(), AbstractButton.class, label);
		edt(() -> item.doClick());
	}

	@Test(timeout = 60000)
	public void inputsAndOutputsFromTheMenu() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s1 = place(ComponentClasses.SOURCE, 100, 100);
		ArchitecturePresenter$ArchCompPresenter s2 = place(ComponentClasses.SOURCE, 100, 300);
		ArchitecturePresenter$ArchCompPresenter c = place(ComponentClasses.CONTROL, 300, 100);
		CArchComponent comp = c.component;
		drag(at(s1.findSource("out")), at(c.findSink("i1")));
		click(at(c.findSink("i1")), 1);
		// Add input names the new input i2 and selects it.
		menu("Add input");
		assertEquals(2, comp.getNinputs());
		Input i2 = comp.getInput(1);
		assertEquals("i2", i2.getPartName());
		assertSame(i2, p.selection.part.part);
		drag(at(s2.findSource("out")), at(c.findSink("i2")));
		assertSame(s2.component.getOutput(0).getOutNet(), i2.getInNet());
		Output o1 = comp.getOutput(0);
		edt(() -> {
			ArchFailureFunctionDialog d = new ArchFailureFunctionDialog(Presenter.mainWindow, p, o1);
			button(d, "i1").doClick();
			button(d, "i2").doClick();
			button(d, "AND").doClick();
			button(d, "OK").doClick();
		});
		assertEquals("i2 AND i1", o1.getFailFunctionString());
		// a connected input stays
		click(at(c.findSink("i2")), 1);
		menu("Remove input");
		// Removal is refused while the input is connected: the status bar says so and the count
		// stays 2.
		assertEquals("Input connected to net. Disconnect net first.", MainWindow.getStatusText());
		assertEquals(2, comp.getNinputs());
		// an added output and its removal
		menu("Add output");
		assertEquals("o2", comp.getOutput(1).getPartName());
		assertNotNull(c.findSource("o2"));
		menu("Remove output");
		assertEquals(1, comp.getNoutputs());
		assertNull(c.findSource("o2"));
		// undo down to the added input: it leaves the diagram
		for (int n = 0; n < 5; n++) {
			// Five undo steps take back, newest first, the output removal and addition, the
			// failure function, the s2 net and the added input; the refused removal added no step,
			// so one net remains.
			edt(Presenter::backButtonPressed);
		}
		assertEquals(1, comp.getNinputs());
		assertNull(c.findSink("i2"));
		assertEquals(1, p.netPresenters.size());
		edt(() -> {
			while (Command.isRedoPossible()) {
				Presenter.forwardButtonPressed();
			}
		});
		// After all redos, the s2 net's line ends at the recreated i2 pin.
		assertSame(c.findSink("i2"), ((ArchitecturePresenter$ArchNetPresenter$Line) netPresenter(i2.getInNet()).lines.get(0)).end);
		image();
	}

	@Test(timeout = 60000)
	public void netWordingsAndDescriptions() throws Exception {
		ArchitecturePresenter$ArchCompPresenter s = place(ComponentClasses.SOURCE, 100, 200);
		ArchitecturePresenter$ArchCompPresenter a = place(ComponentClasses.ACTOR, 400, 200);
		drag(at(s.findSource("out")), at(a.findSink("in")));
		CNet net = arch.getNet(0);
		click(middle((ArchitecturePresenter$ArchNetPresenter$Line) netPresenter(net).lines.get(0)), 1);
		// the net panel: label, type, then the wordings, false low first
		JTextField lowField = (JTextField) find(Presenter.mainWindow, ArchitectureNetPropertiesPanel.class, null).getComponent(5);
		assertEquals("false low", lowField.getText());
		edt(() -> {
			lowField.setText("no flow");
			lowField.postActionEvent();
		});
		assertEquals("no flow", net.getWordingNetFalseLow());
		assertEquals("false high", net.getWordingNetFalseHigh());
		// Only the false-low wording changed, recorded as one command that a single undo reverts.
		assertEquals("change net wordings.", Command.getLast().description);
		edt(Presenter::backButtonPressed);
		assertEquals("false low", net.getWordingNetFalseLow());

		s.component.setDescription(Presenter.getSelectedLanguageString(), "Pump");
		menu("Component descriptions");
		String list = null;
		// Walks TextOutput up to its last string, which holds the listing just printed.
		for (int i = 0; TextOutput.getString(i) != null; i++) {
			list = TextOutput.getString(i);
		}
		// Each row gives the component name, a tab and its description, as source1\tPump shows.
		assertTrue(list, list.startsWith("List of component descriptions") && list.contains("actor1") && list.contains("source1\tPump"));
	}
}
