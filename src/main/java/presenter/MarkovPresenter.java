package presenter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import model.CGenericBasicEvent;
import model.CMarkovChains.FinalChainTypes;
import model.CPackage;
import model.CProject;
import model.CSystemModel.EvaluationModes;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParams;
import model.IVisParamsLoader;
import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CMarkovModel.MarkovModelEvaluationModes;
import model.markov.CState;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.DiagramPanel;
import view.MainWindow;
import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * Presenter class for models of type Markov model: the states at grid positions and the edges
 * between them, each with its forward (occurrence) part towards the target and its restoration
 * part back to the source.
 */
public class MarkovPresenter extends ProjectModelPresenter implements IVisParamsLoader {

	/** Distance of two grid positions in pixels; radius of a state. */
	static final int GRID = 40, RADIUS = 15;
	/** Keys of the display settings saved with the model. */
	private static final String[] SHOW_KEYS = { "SHOWNOFORWARD", "SHOWNORESTORATION", "SHOWCOMMONCAUSE" };

	private boolean showNoForward = true;
	private boolean showNoRestoration = true;
	private boolean showCommonCauseTransitions = true;

	private MarkovPresenter$SelectionPanel selectionPanel;

	/** Selected states in the order they were clicked: the first is the source of a new edge. */
	final ArrayList<CState> selectedStates = new ArrayList<CState>();
	/** Selected edge; only if no state is selected. */
	CEdge selectedEdge = null;
	/** States and edges among them, copied into the clipboard. */
	private static ArrayList<CState> copiedStates = new ArrayList<CState>();
	private static ArrayList<CEdge> copiedEdges = new ArrayList<CEdge>();
	private static ArrayList<CState> copiedOriginals = new ArrayList<CState>();

	/** The edges drawn by the last draw(); only these can be clicked. */
	final ArrayList<CEdge> drawnEdges = new ArrayList<CEdge>();
	/** y of grid row 0 in the last draw(), below the header. */
	private int yTop = 0;
	private int width100 = 200, height100 = 100;

	/////////////////////////
	// Constructors

	/**
	 * Constructor for a new Markov model. The states of a model built from Markov chains are put
	 * at the grid positions it gives (CMarkovModel.statepositions).
	 * @param mm Markov model
	 * @param dir Directory in which the model file is placed
	 */
	public MarkovPresenter(CMarkovModel mm, File dir) {
		super(new File(dir, mm.getName() + ".mmf"), true);
		if (!creationSucceeded) { return; }
		creationSucceeded = false;
		model = mm;
		for (int i = 0; (mm.statepositions != null) && (i < mm.statepositions.size()) && (i < mm.getNStates()); i++) {
			mm.getState(i).setVisParams(new MarkovPresenter$StateVisParams(new Point((Point) mm.statepositions.get(i))));
		}
		init();
	}

	/**
	 * Constructor that loads the Markov model from its model file.
	 * @param modelFile Model file
	 */
	public MarkovPresenter(File modelFile) {
		super(modelFile, false);
		if (!creationSucceeded) { return; }
		creationSucceeded = false;
		Element root = Presenter.readModelFile(file);
		// A GraphML file of another kind (a component) is refused.
		if ((root == null) || !CMarkovModel.MMNS.equals(root.getNamespace())) { return; }
		CPackage pkg = getFilePackage();
		model = new CMarkovModel(pkg, root, getFileModelName(), this);
		if (model.getStatus() != CProject.CreationStates.OK) { return; }
		pkg.addModel(model);
		loadLayoutSettings(root);
		init();
	}

	private void init() {
		setDiagramPanel(new DiagramPanel(this));
		selectionPanel = new MarkovPresenter$SelectionPanel(this);
		getProject().addChangeListener(this);
		model.addChangeListener(this);
		model.addPChangeListener(this);
		creationSucceeded = true;
	}

	CMarkovModel mm() {
		return (CMarkovModel) model;
	}

	@Override
	public final String getFileNameExtension() {
		return "mmf";
	}

	@Override
	public String getPresenterTypeDialogString() {
		return "Markov model";
	}


	/**
	 * A state gets its grid position from the "POSX" and "POSY" data of its node; a state without
	 * them is placed on a free position when drawn. Edges have no layout.
	 */
	@Override
	public IVisParams loadVisParams(Element item) {
		if ((item == null) || !"node".equals(item.getName())) { return null; }
		Point p = new Point(Conversions.s2i(data(item, "POSX"), -1), Conversions.s2i(data(item, "POSY"), -1));
		return new MarkovPresenter$StateVisParams(((p.x < 0) || (p.y < 0)) ? null : p);
	}

	/**
	 * @return the text of the "data" child with the key, or null
	 */
	private static String data(Element e, String key) {
		for (Element d : e.getChildren("data", e.getNamespace())) {
			if (key.equalsIgnoreCase(d.getAttributeValue("key"))) { return d.getTextTrim(); }
		}
		return null;
	}

	@Override
	final boolean reload() {
		if (!super.reload()) { return false; }
		Element root = Presenter.readModelFile(file);
		if ((root == null) || !mm().reload(root, this)) { return false; }
		model.clearChanged();
		modified = false;
		loadLayoutSettings(root);
		// Undo commands and the selection refer to the objects from before the reload.
		resetHistory();
		select(null);
		Presenter.refreshAfterReload(this);
		return true;
	}

	@Override
	final void afterSave() {
		// Saving sorts the states of the model by name; the diagram does not depend on that order.
		updateGraphicsPanel();
	}

	/**
	 * Reads the display settings written by saveLayoutSettings; a missing key keeps its setting.
	 */
	private void loadLayoutSettings(Element root) {
		boolean[] show = { showNoForward, showNoRestoration, showCommonCauseTransitions };
		for (int i = 0; i < SHOW_KEYS.length; i++) {
			String s = data(root, SHOW_KEYS[i]);
			if (s != null) { show[i] = Boolean.parseBoolean(s); }
		}
		showNoForward = show[0];
		showNoRestoration = show[1];
		showCommonCauseTransitions = show[2];
	}

	@Override
	final void saveLayoutSettings(Element e) {
		boolean[] show = { showNoForward, showNoRestoration, showCommonCauseTransitions };
		for (int i = 0; i < SHOW_KEYS.length; i++) {
			Element d = new Element("data", CMarkovModel.MMNS);
			d.setAttribute("key", SHOW_KEYS[i]);
			d.setText(Boolean.toString(show[i]));
			e.addContent(d);
		}
	}

	@Override
	final void clearStaticVariables() {
		copiedStates = new ArrayList<CState>();
		copiedEdges = new ArrayList<CEdge>();
		copiedOriginals = new ArrayList<CState>();
	}

	/////////////////////////
	// Display settings of the Markov properties panel

	public boolean isShowNoForward() {
		return showNoForward;
	}

	public boolean isShowNoRestoration() {
		return showNoRestoration;
	}

	public boolean isShowCommonCauseTransitions() {
		return showCommonCauseTransitions;
	}

	public void setShowNoForward(boolean show) {
		showNoForward = show;
		showChanged();
	}

	public void setShowNoRestoration(boolean show) {
		showNoRestoration = show;
		showChanged();
	}

	public void setShowCommonCauseTransitions(boolean show) {
		showCommonCauseTransitions = show;
		showChanged();
	}

	/**
	 * The settings are saved with the model; a hidden edge cannot stay selected.
	 */
	private void showChanged() {
		modified = true;
		if ((selectedEdge != null) && isHidden(selectedEdge)) {
			select(null);
		}
		updateGraphicsPanel();
	}

	/**
	 * @return true if the edge is not shown: it has no forward part, no restoration part, or is a
	 *         common-cause edge, and such edges are hidden
	 */
	final boolean isHidden(CEdge e) {
		return (!showNoForward && e.isNoForward()) || (!showNoRestoration && !e.hasRestoration()) || (!showCommonCauseTransitions && e.isUseCommon());
	}

	/////////////////////////
	// Drawing

	/**
	 * @return the grid position of the state; a state without one is put on a free position
	 */
	final Point position(CState s) {
		if (!(s.getVisParams() instanceof MarkovPresenter$StateVisParams)) {
			s.setVisParams(new MarkovPresenter$StateVisParams(null));
		}
		MarkovPresenter$StateVisParams v = (MarkovPresenter$StateVisParams) s.getVisParams();
		if (v.position == null) {
			v.position = freePosition();
		}
		return v.position;
	}

	/**
	 * @return the first grid position no state has, row by row, three columns apart
	 */
	private Point freePosition() {
		for (int y = 2;; y += 2) {
			for (int x = 1; x <= 10; x += 3) {
				boolean free = true;
				for (Object o : mm().getStates()) {
					IVisParams v = ((CState) o).getVisParams();
					free &= !(v instanceof MarkovPresenter$StateVisParams) || !new Point(x, y).equals(((MarkovPresenter$StateVisParams) v).position);
				}
				if (free) { return new Point(x, y); }
			}
		}
	}

	/**
	 * @return the centre of the state in the diagram
	 */
	final Point centre(CState s) {
		Point p = position(s);
		return new Point(10 + p.x * GRID, yTop + p.y * GRID);
	}

	/**
	 * @return the model whose states hold the results: the final model unless evaluated immediately
	 */
	private CMarkovModel resultModel() {
		CMarkovModel f = mm().getFinalModel();
		return ((mm().getMarkovModelEvaluationMode() == MarkovModelEvaluationModes.IMMEDIATE) || (f == null)) ? mm() : f;
	}

	@Override
	boolean draw() {
		CMarkovModel mm = mm();
		int y = 5;
		if (Presenter.isHeaderVisible()) {
			y = getHeaderTextY(5, 8);
			GraphDraw.drawText("Evaluation mode: " + mm.getMarkovModelEvaluationMode(), 5, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
			y += 12;
			if (mm.isValuesValid()) {
				GraphDraw.drawText("Q = " + Presenter.ExpFormat_1_2.format(mm.getQ_mean()) + ", h = " + Presenter.ExpFormat_1_2.format(mm.geth_mean()) + " /h", 5, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
			}
			// The line of the results is kept free, so the states stay in place after an evaluation.
			y += 12;
		}
		yTop = y;
		width100 = 300;
		height100 = y;
		drawnEdges.clear();
		for (Object o : mm.getEdges()) {
			CEdge e = (CEdge) o;
			if (isHidden(e)) { continue; }
			drawnEdges.add(e);
			Point a = centre(e.getSource()), b = centre(e.getTarget());
			double d = Math.max(1, a.distance(b));
			int dx = (int) Math.round((b.x - a.x) * RADIUS / d), dy = (int) Math.round((b.y - a.y) * RADIUS / d);
			Color c = ((e == selectedEdge) || (e.getGenericBasicEvent().getID() == markedGBEID)) ? Color.BLUE : Color.BLACK;
			// An edge without forward part is dashed; the arrow heads show the forward part at the
			// target and the restoration part at the source.
			BasicStroke stroke = e.isNoForward() ? new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 4, 4 }, 0) : new BasicStroke(e == selectedEdge ? 2 : 1);
			GraphDraw.drawLine(a.x + dx, a.y + dy, b.x - dx, b.y - dy, c, stroke);
			if (!e.isNoForward()) { drawArrowHead(a.x + dx, a.y + dy, b.x - dx, b.y - dy, c); }
			if (e.hasRestoration()) { drawArrowHead(b.x - dx, b.y - dy, a.x + dx, a.y + dy, c); }
			GraphDraw.drawText(e.getName() + (e.isUseCommon() ? " (CC)" : ""), (a.x + b.x) / 2 + 3, (a.y + b.y) / 2 - 13, c, GraphDraw$TextAlign.LEFT, 10);
		}
		boolean showP = mm.isValuesValid() && (resultModel() == mm);
		for (Object o : mm.getStates()) {
			CState s = (CState) o;
			Point p = centre(s);
			boolean selected = selectedStates.contains(s);
			GraphDraw.drawEllipse(p.x, p.y, RADIUS, RADIUS, s.isContribUnavailability() ? new Color(255, 200, 200) : Color.WHITE, selected ? Color.BLUE : Color.BLACK, selected ? 2 : 1);
			GraphDraw.drawText(s.getName(), p.x, p.y - 7, selected ? Color.BLUE : Color.BLACK, GraphDraw$TextAlign.CENTER, 10);
			String below = showP ? "p = " + Presenter.ExpFormat_1_2.format(s.getProbability()) : (s.getP0() > 0 ? "p0 = " + Presenter.NoExpFormat_to9_to4.format(s.getP0()) : null);
			GraphDraw.drawText(below, p.x, p.y + RADIUS + 1, Color.DARK_GRAY, GraphDraw$TextAlign.CENTER, 10);
			width100 = Math.max(width100, p.x + 3 * GRID);
			height100 = Math.max(height100, p.y + RADIUS + 20);
		}
		return true;
	}

	/**
	 * Draws an arrow head at (x2, y2) for a line coming from (x1, y1).
	 */
	private static void drawArrowHead(int x1, int y1, int x2, int y2, Color c) {
		double a = Math.atan2(y2 - y1, x2 - x1);
		for (double d : new double[] { 0.4, -0.4 }) {
			GraphDraw.drawLine(x2, y2, (int) Math.round(x2 - 8 * Math.cos(a + d)), (int) Math.round(y2 - 8 * Math.sin(a + d)), c, 1);
		}
	}

	@Override
	public int getWidth100() {
		return width100;
	}

	@Override
	public int getHeight100() {
		return height100;
	}

	/////////////////////////
	// Selection

	/**
	 * Selects the clicked state or edge. With Ctrl or Shift a state is added to the selected
	 * states or taken off them; a click on empty space deselects everything.
	 * @param event Mouse event
	 */
	public void mouseClicked(MouseEvent event) {
		Point click = new Point((int) (event.getX() / zoom), (int) (event.getY() / zoom));
		Object found = null;
		for (Object o : mm().getStates()) {
			if (centre((CState) o).distance(click) <= RADIUS) { found = o; }
		}
		for (int i = 0; (found == null) && (i < drawnEdges.size()); i++) {
			CEdge e = drawnEdges.get(i);
			if (new java.awt.geom.Line2D.Double(centre(e.getSource()), centre(e.getTarget())).ptSegDist(click) <= 4) { found = e; }
		}
		if ((found instanceof CState) && (event.isControlDown() || event.isShiftDown())) {
			ArrayList<CState> states = new ArrayList<CState>(selectedStates);
			if (!states.remove(found)) { states.add((CState) found); }
			found = states;
		}
		select(found);
	}

	/**
	 * Selects a state, an edge, a list of states, or nothing (null).
	 */
	final void select(Object o) {
		selectedStates.clear();
		selectedEdge = (o instanceof CEdge) ? (CEdge) o : null;
		if (o instanceof CState) { selectedStates.add((CState) o); }
		if (o instanceof List) { selectedStates.addAll((List) o); }
		markedGBEID = (selectedEdge == null) ? -1 : selectedEdge.getGenericBasicEvent().getID();
		updateEverything();
	}

	/**
	 * @return the selection in the form select takes
	 */
	final Object getSelection() {
		return (selectedEdge != null) ? selectedEdge : new ArrayList<CState>(selectedStates);
	}

	@Override
	public void lostActivePresenter() {
		// no action needed: the selection stays, and the next active member fills the panels
	}

	@Override
	public void setSelectedGBE(CGenericBasicEvent gbe) {
		if ((selectedEdge != null) && (selectedEdge.getGenericBasicEvent() != gbe)) {
			selectedEdge = null;
		}
		markedGBEID = gbe.getID();
		updateEverything();
	}

	@Override
	public CGenericBasicEvent getSelectedGBE() {
		return (selectedEdge == null) ? null : selectedEdge.getGenericBasicEvent();
	}

	@Override
	void adjustSelectionToMarkedGBE() {
		if ((markedGBEID > 0) && (selectedEdge != null) && (selectedEdge.getGenericBasicEvent().getID() != markedGBEID)) {
			select(null);
		}
	}

	@Override
	void updateEnables() {
		updatingControls = true;
		Presenter.mainWindow.updateZoomMenu(true);
		Presenter.mainWindow.updateFileMenu(true);
		Presenter.mainWindow.updateExportMenuEventTree(true, true);
		Presenter.mainWindow.updateGBEMenu(true, selectedEdge != null, selectedEdge != null);
		updatingControls = false;
	}

	/**
	 * The selected state or edge is shown above the model properties, which hold the Markov
	 * properties panel.
	 */
	@Override
	void updatePropertiesPanel() {
		updatingControls = true;
		modelPropertiesPanel.updateDisplayedProperties(this);
		if ((selectedEdge != null) || (selectedStates.size() == 1)) {
			selectionPanel.updateDisplayedProperties(selectedEdge != null ? selectedEdge : selectedStates.get(0));
			Presenter.mainWindow.setLeftComponents(selectionPanel, modelPropertiesPanel);
		} else {
			Presenter.mainWindow.setLeftComponents(Presenter.descriptionTable, modelPropertiesPanel);
		}
		updatingControls = false;
	}


	/////////////////////////
	// Edits, all through the model's undoable edits

	/**
	 * Executes an edit as a command and adds it to the history if it changed the model.
	 * @param selectionAfter selected after the edit (see select)
	 */
	private void edit(String description, Supplier<EditReturn> edit, Object selectionAfter) {
		run(new MarkovPresenter$EditCommand(this, description, edit, selectionAfter));
	}

	/**
	 * @return CHANGED with the undo if changed, else NOT_CHANGED with the message
	 */
	private static EditReturn result(boolean changed, IUndo undo, String message) {
		return changed ? new EditReturn(EditReturn$Editcodes.CHANGED, "", undo) : new EditReturn(EditReturn$Editcodes.NOT_CHANGED, message, null);
	}

	/**
	 * Adds a state on a free grid position. The first state of a model is its start state "OK"
	 * (p0 = 1).
	 */
	public void addState() {
		CState s = new CState(mm());
		if (mm().getNStates() == 0) {
			s.setName("OK");
			s.setP0(1.0);
		}
		s.setVisParams(new MarkovPresenter$StateVisParams(freePosition()));
		edit("add state.", () -> mm().addState(s), s);
	}

	/**
	 * Adds an edge from the first to the second selected state. It uses the latest generic basic
	 * event of the model's package or, if there is none, of the global package.
	 */
	public void addEdge() {
		if (selectedStates.size() != 2) {
			MainWindow.setStatusText("Select two states (the second with Ctrl+click) to add an edge.");
			return;
		}
		CGenericBasicEvent gbe = getLatestGBE();
		if (gbe == null) {
			return;
		}
		CEdge e = new CEdge(mm(), gbe, selectedStates.get(0), selectedStates.get(1));
		edit("add edge.", () -> mm().addEdge(e), e);
	}

	@Override
	public void delete() {
		if (selectedEdge != null) {
			CEdge e = selectedEdge;
			edit("delete edge.", () -> mm().deleteEdge(e), null);
		} else if (!selectedStates.isEmpty()) {
			ArrayList<CState> states = new ArrayList<CState>(selectedStates);
			edit("delete states.", () -> mm().deleteStates(states), null);
		} else {
			MainWindow.setStatusText("Nothing selected.");
		}
	}

	@Override
	public void move(ProjectModelPresenter$Directions direction) {
		if (selectedStates.isEmpty()) {
			MainWindow.setStatusText("No state selected. Cannot move.");
			return;
		}
		int dx = (direction == ProjectModelPresenter$Directions.LEFT) ? -1 : (direction == ProjectModelPresenter$Directions.RIGHT) ? 1 : 0;
		int dy = (direction == ProjectModelPresenter$Directions.UP) ? -1 : (direction == ProjectModelPresenter$Directions.DOWN) ? 1 : 0;
		for (CState s : selectedStates) {
			Point p = position(s);
			p.setLocation(Math.max(0, p.x + dx), Math.max(0, p.y + dy));
			s.setChanged();
		}
		modelChanged();
		updateGraphicsPanel();
	}

	/**
	 * Copies the selected states and deletes them with their edges.
	 * @return null if nothing was copied
	 */
	@Override
	public String cut() {
		String s = copy();
		if (s != null) { delete(); }
		return s;
	}

	/**
	 * Copies the selected states and the edges among them into the clipboard.
	 * @return "paste Markov states" if something was copied, null otherwise
	 */
	@Override
	public String copy() {
		if (selectedStates.isEmpty()) {
			MainWindow.setStatusText("No state selected.");
			return null;
		}
		copiedStates = new ArrayList<CState>();
		copiedEdges = new ArrayList<CEdge>();
		for (CState s : selectedStates) {
			position(s);
			copiedStates.add(s.duplicate());
		}
		// The copied edges keep the original states as their ends; paste joins them to the copies.
		copiedOriginals = new ArrayList<CState>(selectedStates);
		for (Object o : mm().getEdges()) {
			CEdge e = (CEdge) o;
			if (selectedStates.contains(e.getSource()) && selectedStates.contains(e.getTarget())) {
				copiedEdges.add(e.duplicate());
			}
		}
		MainWindow.setStatusText(copiedStates.size() + " state(s) copied.");
		return "paste Markov states";
	}

	/**
	 * Adds copies of the clipboard's states and edges below the diagram; names already used get a
	 * number.
	 */
	@Override
	public void paste() {
		if (copiedStates.isEmpty()) {
			MainWindow.setStatusText("Nothing to paste.");
			return;
		}
		ArrayList<CState> states = new ArrayList<CState>();
		ArrayList<CEdge> edges = new ArrayList<CEdge>();
		int bottom = 0, top = Integer.MAX_VALUE;
		for (Object o : mm().getStates()) { bottom = Math.max(bottom, position((CState) o).y); }
		for (CState s : copiedStates) { top = Math.min(top, ((MarkovPresenter$StateVisParams) s.getVisParams()).position.y); }
		for (CState s : copiedStates) {
			CState c = s.duplicate();
			((MarkovPresenter$StateVisParams) c.getVisParams()).position.translate(0, bottom + 2 - top);
			states.add(c);
		}
		for (CEdge e : copiedEdges) {
			CEdge c = new CEdge(mm(), e, states.get(copiedOriginals.indexOf(e.getSource())), states.get(copiedOriginals.indexOf(e.getTarget())));
			c.setNoForward(e.isNoForward());
			c.setNoReturn(e.isNoReturn());
			c.setContForward(e.isContForward());
			c.setContReturn(e.isContRestoration());
			edges.add(c);
		}
		edit("paste states.", () -> mm().addStatesAndEdges(states, edges), states);
	}

	/**
	 * Sets a flag of the selected edge.
	 */
	public void edgeFlagChanged(MarkovPresenter$EdgeFlags flag, boolean value) {
		if (updatingControls || (selectedEdge == null)) { return; }
		CEdge e = selectedEdge;
		switch (flag) {
		case NO_FORWARD:
			edit("set no forward part.", () -> e.setNoForward(value), e);
			break;
		case NO_RETURN:
			edit("set no restoration part.", () -> e.setNoReturn(value), e);
			break;
		case CONT_FORWARD:
			edit("set continuous forward part.", () -> e.setContForward(value), e);
			break;
		case CONT_RETURN:
			edit("set continuous restoration part.", () -> e.setContReturn(value), e);
			break;
		}
	}

	/**
	 * Sets the generic basic event of the selected edge by its name.
	 */
	public void edgeGBEChanged(String gbeName) {
		if (updatingControls || (selectedEdge == null)) { return; }
		CGenericBasicEvent gbe = model.getPackage().getGenericBasicEventInclGlobal(gbeName);
		if (gbe == null) {
			MainWindow.setStatusText("Error: Cannot find GBE with this name.");
			return;
		}
		CEdge e = selectedEdge;
		edit("set generic basic event.", () -> e.setGenericBasicEvent(gbe), e);
	}

	/**
	 * Sets a value of the selected state: its name, its start probability (0 to 1), its description
	 * in the selected language, or whether it
	 * contributes to the unavailability or to the occurrence rate ("true"/"false").
	 */
	public void stateValueChanged(MarkovPresenter$StateValues valueID, String text) {
		if (updatingControls || (selectedStates.size() != 1)) { return; }
		CState s = selectedStates.get(0);
		switch (valueID) {
		case NAME:
			String name = s.getName();
			edit("rename state.", () -> result(s.setName(text.trim()), () -> s.setNameForced(name), text.trim().equals(name) ? "" : "The name is empty or another state has it."), s);
			break;
		case P0:
			double p0 = s.getP0(), p = Conversions.s2d(text, -1);
			edit("set start probability.", () -> result(s.setP0(p), () -> s.setP0(p0), (p == p0) ? "" : "The start probability must be within 0 and 1."), s);
			break;
		case DESCRIPTION:
			String lang = Presenter.getSelectedLanguageString(), description = s.getDescription(lang);
			edit("set description.", () -> result(s.setDescription(lang, text), () -> s.setDescription(lang, description), ""), s);
			break;
		case CONTRIB_UNAVAILABILITY:
			boolean u = s.isContribUnavailability(), u2 = Boolean.parseBoolean(text);
			edit("set contribution to unavailability.", () -> { s.setContribUnavailability(u2); return result(u != u2, () -> s.setContribUnavailability(u), ""); }, s);
			break;
		case CONTRIB_OCCURRENCE_RATE:
			boolean h = s.isContribOccurrenceRate(), h2 = Boolean.parseBoolean(text);
			edit("set contribution to occurrence rate.", () -> { s.setContribOccurrenceRate(h2); return result(h != h2, () -> s.setContribOccurrenceRate(h), ""); }, s);
			break;
		}
	}

	/**
	 * Shows the Markov-model properties: the evaluation mode (IMMEDIATE evaluates the model as
	 * drawn, COMPLETE and COMMONCAUSES the final model built from its Markov chains).
	 */
	public void mmPropertiesButtonPressed() {
		JComboBox mode = new JComboBox(MarkovModelEvaluationModes.values());
		mode.setSelectedItem(mm().getMarkovModelEvaluationMode());
		JComboBox evaluation = new JComboBox(EvaluationModes.values());
		evaluation.setSelectedItem(mm().getEvaluationMode());
		JTextField interval = new JTextField(mm().getIntervalTime() > 0 ? Double.toString(mm().getIntervalTime()) : "");
		Object[] fields = { "Evaluation mode:", mode, "Evaluation:", evaluation, "Interval time [h] of a transient evaluation:", interval };
		if (JOptionPane.showConfirmDialog(Presenter.mainWindow, fields, "Markov model properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			setMarkovModelMode((MarkovModelEvaluationModes) mode.getSelectedItem());
			setEvaluation((EvaluationModes) evaluation.getSelectedItem(), Conversions.s2d(interval.getText(), -1d));
		}
	}

	/**
	 * Sets steady-state or transient evaluation and the interval time (no positive number: the
	 * default, mission time / 1000).
	 */
	public void setEvaluation(EvaluationModes mode, double dt) {
		EvaluationModes oldMode = mm().getEvaluationMode();
		double oldDt = mm().getIntervalTime();
		edit("set evaluation.", () -> {
			boolean changed = mm().setEvaluationMode(mode);
			changed = mm().setIntervalTime(dt > 0 ? dt : -1d) || changed;
			return result(changed, () -> { mm().setEvaluationMode(oldMode); mm().setIntervalTime(oldDt); }, "");
		}, getSelection());
	}

	public void setMarkovModelMode(MarkovModelEvaluationModes mode) {
		MarkovModelEvaluationModes old = mm().getMarkovModelEvaluationMode();
		edit("set evaluation mode.", () -> result(mm().setMarkovModelMode(mode), () -> mm().setMarkovModelMode(old), ""), getSelection());
	}

	/////////////////////////
	// Markov chains, state names and state descriptions

	/**
	 * Asks for the kind of chains and a file, then exports the Markov chains to it.
	 */
	public void exportMarkovChains() {
		Object type = JOptionPane.showInputDialog(Presenter.mainWindow, "Chains to export:", "Export Markov chains", JOptionPane.PLAIN_MESSAGE, null,
				FinalChainTypes.values(), FinalChainTypes.FINAL);
		if (type == null) { return; }
		JFileChooser chooser = new JFileChooser(Presenter.getProjectDirectory());
		chooser.setSelectedFile(new File(model.getName() + "_chains.xml"));
		if (chooser.showSaveDialog(Presenter.mainWindow) == JFileChooser.APPROVE_OPTION) {
			exportMarkovChains((FinalChainTypes) type, chooser.getSelectedFile());
		}
	}

	/**
	 * Writes the literal pairs and the Markov chains of the kind given to an XML file. The model
	 * builds them only with its final model, i.e. after an evaluation in mode COMPLETE or
	 * COMMONCAUSES.
	 * @return false if nothing was written
	 */
	public boolean exportMarkovChains(FinalChainTypes type, File file) {
		ProgressMonitor monitor = new ProgressMonitor(Presenter.mainWindow, "Export...", model.getName() + ":");
		Element chains = mm().exportMarkovChains(type, Namespace.NO_NAMESPACE, monitor);
		monitor.dispose();
		if (chains == null) {
			MainWindow.setStatusText("Cannot export the Markov chains: evaluate the model (one start state, no circular edges) in mode COMPLETE or COMMONCAUSES first.");
			return false;
		}
		if (!Presenter.writeXml(chains, file)) { return false; }
		MainWindow.setStatusText("Markov chains written to '" + file + "'.");
		return true;
	}

	/**
	 * Asks for a reference among the project's other Markov models and adjusts the state names to
	 * it.
	 */
	public void adjustStateNames() {
		ArrayList<CMarkovModel> models = new ArrayList<CMarkovModel>();
		ArrayList<String> names = new ArrayList<String>();
		for (Object pk : getProject().getPackages()) {
			for (Object m : ((CPackage) pk).getModels()) {
				if ((m instanceof CMarkovModel) && (m != model)) {
					models.add((CMarkovModel) m);
					names.add(((CMarkovModel) m).getName());
				}
			}
		}
		if (models.isEmpty()) {
			MainWindow.setStatusText("There is no other Markov model in the project.");
			return;
		}
		Object ref = JOptionPane.showInputDialog(Presenter.mainWindow, "Reference model:", "Adjust state names", JOptionPane.PLAIN_MESSAGE, null,
				names.toArray(), names.get(0));
		if (ref != null) {
			adjustStateNamesToModel(models.get(names.indexOf(ref)));
		}
	}

	/**
	 * Names the states reached from the start state like the states the matching edges reach in
	 * the reference model; other states keep unique names.
	 */
	public void adjustStateNamesToModel(CMarkovModel ref) {
		edit("adjust state names to '" + ref.getName() + "'.", () -> mm().adjustStateNamesToModel(ref), getSelection());
	}

	/**
	 * Writes the table of the states with their descriptions in the selected language to the
	 * messages.
	 */
	public void showStateDescriptions() {
		TextOutput.addText(mm().getStateDescriptions(new String[] { Presenter.getSelectedLanguageString() }).toString(), TextCategories.Info);
	}

	@Override
	final IUndo applyGenericBasicEvent(CGenericBasicEvent gbe) {
		if (selectedEdge == null) { return null; }
		return selectedEdge.setGenericBasicEvent(gbe).getUndo();
	}

	@Override
	Object getGBESelection() {
		return selectedEdge;
	}

	@Override
	void setGBESelection(Object o) {
		select(o);
	}

	/////////////////////////
	// Evaluation

	/**
	 * Evaluates the model in a background task; the results are shown when it is done.
	 */
	public void calc() {
		if (Presenter.progressMonitor != null) {
			MainWindow.setStatusText("Some evaluation task is already running. Cannot evaluate Markov model.");
			return;
		}
		MainWindow.setStatusText("");
		Presenter.progressMonitor = new ProgressMonitor(Presenter.mainWindow, "Evaluation...", model.getName() + ":");
		new MarkovPresenter$EvaluationTask(this, Presenter.progressMonitor).execute();
		Presenter.progressMonitor.setVisible(true);
	}

	/**
	 * Writes the results of the evaluation to the messages: Q, h and the state probabilities.
	 */
	void showResults() {
		CMarkovModel mm = mm();
		TextOutput.addText("Markov model '" + mm.getName() + "': Q = " + Presenter.ExpFormat_1_2.format(mm.getQ_mean()) + ", h = "
				+ Presenter.ExpFormat_1_2.format(mm.geth_mean()) + " /h", TextCategories.Info);
		StringBuilder sb = new StringBuilder("State probabilities of '" + resultModel().getName() + "':");
		for (Object o : resultModel().getStates()) {
			sb.append(" p(").append(((CState) o).getName()).append(") = ").append(Presenter.ExpFormat_1_2.format(((CState) o).getProbability()));
		}
		TextOutput.addText(sb.toString(), TextCategories.Info);
	}
}
