package presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;
import static presenter.WindowTestSupport.find;
import static presenter.WindowTestSupport.startWindow;
import static presenter.WindowTestSupport.withDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import model.CBasicEvent$Partiality;
import model.CGenericBasicEvent;
import model.CMarkovChains.FinalChainTypes;
import model.CPackage;
import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CMarkovModel.MarkovModelEvaluationModes;
import model.markov.CState;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.DiagramPanel;
import view.MainWindow;
import view.TextOutput;

/**
 * Markov models in the window: build one with the menus' actions and clicks, show and hide edges
 * with the panel's check boxes, evaluate, change the evaluation mode, undo, save and open.
 */
public class MarkovPresenterTest {

	private static final double L = 0.01, MU = 0.1;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MarkovPresenter p;
	private CMarkovModel mm;
	private CPackage pkg;
	private CGenericBasicEvent a;

	@BeforeClass
	public static void window() throws Exception {
		startWindow();
	}

	@Before
	public void project() throws Exception {
		edt(() -> Presenter.newProject("P"));
		pkg = Presenter.getProject().getGlobalPackage();
		a = gbe("A", L, 1 / MU);
	}

	private CGenericBasicEvent gbe(String name, double lambda, double tRep) {
		CGenericBasicEvent g = pkg.createGenericBasicEvent(name);
		g.setLambdaOp(lambda);
		g.setTRep(tRep);
		return g;
	}

	/** clicks the state's centre, with Ctrl to add it to the selection */
	private void click(CState s, boolean ctrl) {
		p.getDiagramImage();
		Point c = p.centre(s);
		p.mouseClicked(new MouseEvent(p.getGraphicComponent(), MouseEvent.MOUSE_CLICKED, 0, ctrl ? InputEvent.CTRL_DOWN_MASK : 0, c.x, c.y, 1, false));
	}

	/** @return the edges a drawing of the diagram shows */
	private List<CEdge> drawn() throws Exception {
		ArrayList<CEdge> drawn = new ArrayList<CEdge>();
		edt(() -> {
			p.getDiagramImage();
			drawn.addAll(p.drawnEdges);
		});
		return drawn;
	}

	private void addEdge(CState from, CState to) {
		click(from, false);
		click(to, true);
		p.addEdge();
	}

	private CState state(String name) {
		return mm.getState(name);
	}

	/** new model M through File > New: state OK (start) and state F (failed), edge OK -A-> F */
	private void buildTwoStates() throws Exception {
		build("M", "OK", "F");
	}

	/** new model through File > New: start state, failed state, edge start -A-> failed */
	private void build(String name, String start, String failed) throws Exception {
		edt(() -> {
			p = (MarkovPresenter) Presenter.createMember("Markov model", pkg, name);
			mm = p.mm();
			p.addState();
			p.stateValueChanged(MarkovPresenter$StateValues.NAME, start);
			p.addState();
			p.stateValueChanged(MarkovPresenter$StateValues.NAME, failed);
			p.stateValueChanged(MarkovPresenter$StateValues.CONTRIB_UNAVAILABILITY, "true");
			p.stateValueChanged(MarkovPresenter$StateValues.CONTRIB_OCCURRENCE_RATE, "true");
			addEdge(state(start), state(failed));
		});
	}

	/** @return the last message that starts with the text, or "" */
	private static String lastMessage(String start) {
		String m = "";
		for (int i = 0; TextOutput.getString(i) != null; i++) {
			m = TextOutput.getString(i).startsWith(start) ? TextOutput.getString(i) : m;
		}
		return m;
	}

	/** @return true if a pixel from (x, y) to (x, y + 2) is dark */
	private static boolean dark(BufferedImage img, int x, int y) {
		boolean d = false;
		for (int i = 0; i < 3; i++) {
			d |= ((img.getRGB(x, y + i) >> 16) & 0xff) < 128;
		}
		return d;
	}

	@Test
	public void newModelShowsStatesAndEdge() throws Exception {
		buildTwoStates();
		assertEquals(1.0, state("OK").getP0(), 0);
		assertTrue(state("F").isContribUnavailability());
		assertEquals(1, mm.getNEdges());
		CEdge e = mm.getEdge(0);
		assertSame(state("OK"), e.getSource());
		assertSame(a, e.getGenericBasicEvent());
		// the way back is the restoration part of the same edge: a second edge is refused
		edt(() -> addEdge(state("F"), state("OK")));
		assertEquals(1, mm.getNEdges());
		assertTrue(MainWindow.getStatusText(), MainWindow.getStatusText().contains("already an edge"));
		assertEquals(0, state("F").getOutEdges().size());

		BufferedImage[] img = new BufferedImage[1];
		edt(() -> img[0] = p.getDiagramImage());
		assertEquals(Arrays.asList(e), drawn());
		Point ok = p.centre(state("OK")), f = p.centre(state("F"));
		assertEquals(ok.y, f.y);
		// the edge between the states and the outline of each state
		assertTrue(dark(img[0], (ok.x + f.x) / 2, ok.y - 1));
		assertTrue(dark(img[0], ok.x, ok.y - MarkovPresenter.RADIUS - 1));
		assertTrue(dark(img[0], f.x, f.y - MarkovPresenter.RADIUS - 1));
		// a click on the edge selects it and marks its generic basic event
		edt(() -> p.mouseClicked(new MouseEvent(p.getGraphicComponent(), MouseEvent.MOUSE_CLICKED, 0, 0, (ok.x + f.x) / 2, ok.y, 1, false)));
		assertSame(e, p.selectedEdge);
		assertSame(a, p.getSelectedGBE());
		CGenericBasicEvent b = gbe("B", 0.02, 0);
		edt(() -> p.edgeGBEChanged("B"));
		assertSame(b, e.getGenericBasicEvent());
		assertFalse(e.hasRestoration());
	}

	@Test
	public void showCheckBoxesHideAndShowEdges() throws Exception {
		buildTwoStates();
		CGenericBasicEvent c = gbe("C", 0.02, 0);
		edt(() -> {
			p.addState();
			p.addState();
			// OK -C-> G has no restoration part
			addEdge(state("OK"), state("State"));
			addEdge(state("F"), state("State_1"));
			p.edgeFlagChanged(MarkovPresenter$EdgeFlags.NO_FORWARD, true);
			p.edgeGBEChanged("A");
			addEdge(state("State"), state("State_1"));
			p.edgeGBEChanged("A");
		});
		CEdge restorable = mm.getEdge(0), noReturn = mm.getEdge(1), noForward = mm.getEdge(2), common = mm.getEdge(3);
		assertSame(c, noReturn.getGenericBasicEvent());
		assertTrue(noForward.isNoForward());
		common.setPartiality(CBasicEvent$Partiality.COMMON);

		edt(() -> p.select(common));
		String[] boxes = { "Show edges without forward part", "Show edges without restoration part", "Show common cause edges" };
		CEdge[] hidden = { noForward, noReturn, common };
		for (int i = 0; i < 3; i++) {
			AbstractButton box = find(Presenter.mainWindow, AbstractButton.class, boxes[i]);
			assertTrue(box.isShowing() && box.isSelected());
			edt(() -> box.doClick());
			List<CEdge> drawn = drawn();
			assertFalse(drawn.contains(hidden[i]));
			assertEquals(3, drawn.size());
			assertTrue(drawn.contains(restorable));
			edt(() -> box.doClick());
			assertEquals(4, drawn().size());
		}
		// the selected common cause edge was hidden, so it is no longer selected
		assertNull(p.selectedEdge);
		assertTrue(p.isShowCommonCauseTransitions());
	}

	@Test
	public void steadyStateResultsAreShown() throws Exception {
		buildTwoStates();
		edt(() -> p.calc());
		assertTrue(mm.isValuesValid());
		assertNull(Presenter.progressMonitor);
		assertEquals(L / (L + MU), mm.getQ_mean(), 1e-12);
		assertEquals(MU / (L + MU), state("OK").getProbability(), 1e-12);
		assertEquals(L / (L + MU), state("F").getProbability(), 1e-12);
		String results = "";
		for (int i = 0; TextOutput.getString(i) != null; i++) {
			results = TextOutput.getString(i).startsWith("Markov model 'M'") ? TextOutput.getString(i) + TextOutput.getString(i + 1) : results;
		}
		assertTrue(results, results.contains("Q = 9.09E-2, h = 1.00E-2 /h"));
		assertTrue(results, results.contains("p(OK) = 9.09E-1 p(F) = 9.09E-2"));
		// a later edit resets the results
		edt(() -> {
			click(state("F"), false);
			p.stateValueChanged(MarkovPresenter$StateValues.P0, "0.5");
		});
		assertFalse(mm.isValuesValid());
		assertEquals(0.5, state("F").getP0(), 0);
		edt(() -> p.stateValueChanged(MarkovPresenter$StateValues.P0, "2"));
		assertEquals(0.5, state("F").getP0(), 0);
		assertTrue(MainWindow.getStatusText().contains("within 0 and 1"));
	}

	/** Transient evaluation set in the properties: Q(t) = L/(L+MU) (1 - exp(-(L+MU) t)), undo gives steady state. */
	@Test
	public void transientEvaluationFromTheProperties() throws Exception {
		buildTwoStates();
		edt(() -> {
			p.setEvaluation(model.CSystemModel.EvaluationModes.TRANSIENT, 1.0);
			p.calc();
		});
		double[] t = mm.getTimeVect(), q = mm.getQVect();
		for (int i = 1; i < t.length; i += t.length / 5) {
			assertEquals(L / (L + MU) * (1 - Math.exp(-(L + MU) * t[i])), q[i], 1e-6);
		}
		edt(() -> Presenter.backButtonPressed());
		assertEquals(model.CSystemModel.EvaluationModes.STEADYSTATE, mm.getEvaluationMode());
	}

	/** A refused value typed into the state panel gives way to the value the state kept. */
	@Test
	public void refusedValueShowsTheKeptValue() throws Exception {
		buildTwoStates();
		edt(() -> click(state("F"), false));
		List<javax.swing.JTextField> fields = new ArrayList<javax.swing.JTextField>();
		edt(() -> collect(Presenter.mainWindow.getContentPane(), fields));
		assertEquals("F", fields.get(0).getText());
		edt(() -> {
			fields.get(0).setText("OK");
			fields.get(0).postActionEvent();
			fields.get(1).setText("2");
			fields.get(1).postActionEvent();
		});
		assertEquals("F", fields.get(0).getText());
		assertEquals("0.0", fields.get(1).getText());
		// the refusal's message stays when the field then loses the focus
		edt(() -> {
			fields.get(0).setText("");
			fields.get(0).postActionEvent();
			fields.get(0).dispatchEvent(new FocusEvent(fields.get(0), FocusEvent.FOCUS_LOST));
		});
		assertEquals("The name is empty or another state has it.", MainWindow.getStatusText());
	}

	/** After a click on a state the diagram has the keyboard focus: Shift+Down moves the state down. */
	@Test
	public void shiftDownMovesTheClickedState() throws Exception {
		buildTwoStates();
		Point before = new Point(p.position(state("F")));
		DiagramPanel diagram = find(Presenter.mainWindow, DiagramPanel.class, null);
		edt(() -> {
			Point c = p.centre(state("F"));
			diagram.dispatchEvent(new MouseEvent(diagram, MouseEvent.MOUSE_CLICKED, 0, 0, c.x, c.y, 1, false));
		});
		// the key goes where the window's focus is (the window itself has none under Xvfb)
		edt(() -> {
			Component owner = Presenter.mainWindow.getMostRecentFocusOwner();
			owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_PRESSED, 0, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals(new Point(before.x, before.y + 1), p.position(state("F")));
	}

	/** adds the showing text fields of the state panel: name, p0, description */
	private static void collect(Container c, List<javax.swing.JTextField> out) {
		for (Component child : c.getComponents()) {
			if (child instanceof javax.swing.JTextField && child.isShowing() && child.getParent() instanceof javax.swing.JPanel
					&& child.getParent().getParent() instanceof MarkovPresenter$SelectionPanel) {
				out.add((javax.swing.JTextField) child);
			}
			if (child instanceof Container) {
				collect((Container) child, out);
			}
		}
	}

	@Test
	public void modeUndoRedoSaveAndOpen() throws Exception {
		buildTwoStates();
		// the properties button of the panel opens the dialog; COMPLETE is chosen there
		AbstractButton button = find(Presenter.mainWindow, AbstractButton.class, "Markov model properties...");
		withDialog(JComboBox.class, "OK", combo -> combo.setSelectedItem(MarkovModelEvaluationModes.COMPLETE), () -> button.doClick());
		assertEquals(MarkovModelEvaluationModes.COMPLETE, mm.getMarkovModelEvaluationMode());
		edt(() -> Presenter.backButtonPressed());
		assertEquals(MarkovModelEvaluationModes.IMMEDIATE, mm.getMarkovModelEvaluationMode());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals(MarkovModelEvaluationModes.COMPLETE, mm.getMarkovModelEvaluationMode());

		// undo of the new edge takes it off its states too; redo brings it back
		CEdge e = mm.getEdge(0);
		edt(() -> {
			Presenter.backButtonPressed();
			Presenter.backButtonPressed();
		});
		assertEquals(0, mm.getNEdges());
		assertTrue(state("OK").getOutEdges().isEmpty());
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals(Arrays.asList(e), state("OK").getOutEdges());
		edt(() -> Presenter.forwardButtonPressed());

		// copy both states and paste them below: the copied edge joins the copies
		edt(() -> {
			click(state("OK"), false);
			click(state("F"), true);
			p.copy();
			p.paste();
		});
		assertEquals(4, mm.getNStates());
		CEdge copy = mm.getEdge(1);
		assertNotSame(state("OK"), copy.getSource());
		assertSame(copy, copy.getSource().getOutEdges().get(0));
		assertTrue(p.centre(copy.getSource()).y > p.centre(state("F")).y);
		edt(() -> Presenter.backButtonPressed());
		assertEquals(2, mm.getNStates());

		Point okPos = new Point(p.position(state("OK"))), fPos = new Point(p.position(state("F")));
		File dir = folder.newFolder("proj");
		edt(() -> {
			click(state("F"), false);
			p.move(ProjectModelPresenter$Directions.DOWN);
			p.setShowNoRestoration(false);
			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		assertTrue(new File(dir, "M.mmf").isFile());
		p = (MarkovPresenter) Presenter.getMembers().get(0);
		mm = p.mm();
		assertEquals("M", mm.getName());
		assertEquals(MarkovModelEvaluationModes.COMPLETE, mm.getMarkovModelEvaluationMode());
		assertEquals(1, mm.getNEdges());
		assertSame(state("F"), mm.getEdge(0).getTarget());
		assertEquals("A", mm.getEdge(0).getGenericBasicEvent().getName());
		assertTrue(state("F").isContribUnavailability());
		assertEquals(okPos, p.position(state("OK")));
		assertEquals(new Point(fPos.x, fPos.y + 1), p.position(state("F")));
		assertFalse(p.isShowNoRestoration());
		// drawing the opened model does not count as a change
		edt(() -> p.getDiagramImage());
		assertFalse(p.isChanged());
	}

	@Test
	public void exportWritesTheChainsOfTheFinalModel() throws Exception {
		buildTwoStates();
		File file = new File(folder.getRoot(), "chains.xml");
		// the chains come with the final model, which only an evaluation in mode COMPLETE builds
		edt(() -> {
			p.setMarkovModelMode(MarkovModelEvaluationModes.COMPLETE);
			assertFalse(p.exportMarkovChains(FinalChainTypes.FINAL, file));
		});
		assertFalse(file.exists());
		assertTrue(MainWindow.getStatusText().contains("COMPLETE"));
		edt(() -> {
			p.calc();
			assertTrue(p.exportMarkovChains(FinalChainTypes.FINAL, file));
		});
		Element root = new SAXBuilder().build(file).getRootElement();
		assertEquals("MarkovChainsExport", root.getName());
		assertEquals(1, root.getChild("LiteralPairs").getChildren().size());
		List<Element> chains = root.getChild("MarkovChains").getChildren("MarkovChain");
		assertEquals(1, chains.size());
		assertEquals("Occ", chains.get(0).getAttributeValue("Contribution"));
		assertEquals(1, chains.get(0).getChildren().size());
		assertTrue(new XMLOutputter().outputString(chains.get(0)).contains("A"));
	}

	@Test
	public void stateNamesFollowTheReferenceModelAndUndo() throws Exception {
		build("R", "Up", "Down");
		CMarkovModel ref = mm;
		edt(() -> Presenter.createMember("Markov model", pkg, "Empty"));
		CMarkovModel empty = ((MarkovPresenter) Presenter.getActivePresenter()).mm();
		buildTwoStates();
		// a reference without a start state is refused
		edt(() -> p.adjustStateNamesToModel(empty));
		assertTrue(MainWindow.getStatusText().contains("start state in reference model"));
		assertEquals("F", mm.getState(1).getName());
		edt(() -> p.adjustStateNamesToModel(ref));
		assertEquals(Arrays.asList("Up", "Down"), Arrays.asList(mm.getState(0).getName(), mm.getState(1).getName()));
		assertSame(mm.getEdge(0).getTarget(), state("Down"));
		edt(() -> Presenter.backButtonPressed());
		assertEquals(Arrays.asList("OK", "F"), Arrays.asList(mm.getState(0).getName(), mm.getState(1).getName()));
		edt(() -> Presenter.forwardButtonPressed());
		assertEquals("Down", mm.getState(1).getName());
	}

	/** A description typed for a state is listed, undone and saved. */
	@Test
	public void descriptionTableListsTheStates() throws Exception {
		buildTwoStates();
		edt(() -> click(state("F"), false));
		List<javax.swing.JTextField> fields = new ArrayList<javax.swing.JTextField>();
		edt(() -> {
			collect(Presenter.mainWindow.getContentPane(), fields);
			fields.get(2).setText("failed");
			fields.get(2).postActionEvent();
		});
		JMenu menu = null;
		for (int i = 0; i < Presenter.mainWindow.getJMenuBar().getMenuCount(); i++) {
			menu = "Markov model".equals(Presenter.mainWindow.getJMenuBar().getMenu(i).getText()) ? Presenter.mainWindow.getJMenuBar().getMenu(i) : menu;
		}
		JMenuItem item = null;
		for (int i = 0; i < menu.getItemCount(); i++) {
			item = (menu.getItem(i) != null) && "State descriptions".equals(menu.getItem(i).getText()) ? menu.getItem(i) : item;
		}
		JMenuItem descriptions = item;
		edt(() -> descriptions.doClick());
		String[] lines = lastMessage("List of state descriptions").split("\n");
		assertEquals(4, lines.length);
		assertEquals("State\tDescription " + Presenter.getSelectedLanguageString(), lines[1]);
		assertEquals("OK\t", lines[2]);
		assertEquals("F\tfailed", lines[3]);

		edt(() -> Presenter.backButtonPressed());
		assertEquals("", state("F").getDescription(Presenter.getSelectedLanguageString()));
		File dir = folder.newFolder("proj");
		edt(() -> {
			Presenter.forwardButtonPressed();
			assertTrue(Presenter.saveProject(dir));
			Presenter.newProject("Q");
			assertTrue(Presenter.openProject(dir));
		});
		mm = ((MarkovPresenter) Presenter.getMembers().get(0)).mm();
		assertEquals("failed", state("F").getDescription(Presenter.getSelectedLanguageString()));
	}
}
