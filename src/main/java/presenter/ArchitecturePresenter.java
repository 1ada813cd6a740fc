package presenter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import model.CGenericBasicEvent;
import model.CProject;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.architecture.CArchCompPart;
import model.architecture.CArchComponent;
import model.architecture.CArchitecture;
import model.architecture.CNet;
import model.architecture.Input;
import model.architecture.LogicFailFunction;
import model.architecture.LogicFailFunction$Operators;
import model.architecture.Output;
import model.faulttree.CFaultTree;

import org.jdom2.Element;

import view.ArchitectureGraphicPanel;
import view.ArchitectureNetPropertiesPanel;
import view.ArchitecturePartPropertiesPanel;
import view.MainWindow;

/**
 * The presenter of a system architecture model: the diagram of its components, drawn with the
 * symbols of the symbol libraries, and of the nets between their pins.
 */
public class ArchitecturePresenter extends ProjectModelPresenter
{
	//<editor-fold defaultstate="collapsed" desc="Symbol libraries and grid (static)">
	/* This static part serves the symbol library editor (ArchSymbolFilePresenter, ArchitectureSymbol): the registry
	 * of the symbol libraries and the grid. The architecture editor (the rest of this class) is added to this file. */

	/** The file name of the project's standard symbol library ("Default Symbol Library") in the project folder. */
	public static final String ProjectSymbolLibFileName = "DefaultSymbolLibrary.sym";
	/** The file name of the generic standard symbol library in the user's home folder. */
	public static final String GenericSymbolLibFileName = "GenericSymbolLibrary.sym";
	/** The generic standard symbol library shipped with the program, below the package of this class. */
	static final String GenericSymbolLibResource = "resources/" + GenericSymbolLibFileName;
	/** The grid step of architectures and symbols in pixels. */
	static final int gridSize = 10;
	/** One grid step up */
	static final Point gridUpOffset = new Point(0, -gridSize);
	/** One grid step left */
	static final Point gridLeftOffset = new Point(-gridSize, 0);
	/** One grid step right */
	static final Point gridRightOffset = new Point(gridSize, 0);
	/** One grid step down */
	static final Point gridDownOffset = new Point(0, gridSize);

	/** The generic standard symbol library, the target of mirroring. Loaded when first asked for. */
	static ArchSymbolFilePresenter genericSymbolLibrary;
	/** The standard symbol library of the project */
	private static ArchSymbolFilePresenter projectSymbolLibrary;
	/** The other symbol library files of the project folder */
	private static final ArrayList<ArchSymbolFilePresenter> symbolFiles = new ArrayList<>();
	/** The project folder the symbol libraries were loaded from */
	private static File symbolDirectory;

	/**
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the grid point nearest to (x, y)
	 */
	static Point getGridPointNextTo(int x, int y) {
		return new Point(Math.floorDiv(x + gridSize / 2, gridSize) * gridSize, Math.floorDiv(y + gridSize / 2, gridSize) * gridSize);
	}

	/** @return the generic standard symbol library of the program */
	static ArchSymbolFilePresenter getGenericSymbolLibrary() {
		if (genericSymbolLibrary == null) genericSymbolLibrary = new ArchSymbolFilePresenter(genericSymbolFile());
		return genericSymbolLibrary;
	}

	/** @return the generic library file in the user's home folder; it starts as a copy of the shipped library */
	private static File genericSymbolFile() {
		File f = new File(System.getProperty("user.home"), GenericSymbolLibFileName);
		if (!f.exists()) try (InputStream in = ArchitecturePresenter.class.getResourceAsStream(GenericSymbolLibResource)) {
			Files.copy(in, f.toPath());
		} catch (IOException e) {
			view.TextOutput.addText("Error: Could not copy the generic symbol library to '" + f + "'.", view.TextOutput.TextCategories.Error);
		}
		return f;
	}

	/** @return the standard symbol library of the open project ("Default Symbol Library") */
	static ArchSymbolFilePresenter getProjectSymbolLibrary() {
		loadSymbolFiles();
		return projectSymbolLibrary;
	}

	/** @return the other symbol library files of the open project */
	static List<ArchSymbolFilePresenter> getSymbolFiles() {
		loadSymbolFiles();
		return symbolFiles;
	}

	/**
	 * Registers a new symbol library file of the project.
	 * @param file the library
	 */
	static void addSymbolFile(ArchSymbolFilePresenter file) {
		symbolFiles.add(file);
	}

	/** Loads the symbol libraries (*.sym) of the project folder, again only after the project folder has changed. */
	private static void loadSymbolFiles() {
		File dir = Presenter.getProjectDirectory();
		if (projectSymbolLibrary != null && Objects.equals(dir, symbolDirectory)) return;
		symbolDirectory = dir;
		symbolFiles.clear();
		projectSymbolLibrary = new ArchSymbolFilePresenter(new File(dir, ProjectSymbolLibFileName));
		File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".sym") && !n.equals(ProjectSymbolLibFileName));
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) symbolFiles.add(new ArchSymbolFilePresenter(f));
	}
	//</editor-fold>

	/** Dashed stroke of ABSTRACT nets */
	static final BasicStroke abstractStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 4f }, 0f);
	/** Colour of the selected net line and part */
	static final Color highlightColor = Color.BLUE;

	/** The component presenters, index-aligned with the components of the architecture */
	final ArrayList compPresenters = new ArrayList();
	/** The net presenters, in the order of the nets of the architecture */
	final ArrayList netPresenters = new ArrayList();
	/**
	 * Presenters of all components and nets ever shown, by component or net, so that an undo gets a
	 * component or net back with its layout.
	 */
	private final HashMap presenterCache = new HashMap();
	/** What is selected */
	ArchitecturePresenter$SelectedObjects selection = new ArchitecturePresenter$SelectedObjects(this);

	/** Class of the component the next mouse press places, or null */
	private CArchComponent.ComponentClasses placing;
	/**
	 * What the mouse was pressed on: a pin, corner or line a net line is drawn from, a component or
	 * corner that is moved; null if nothing.
	 */
	private Object pressed;
	/** True if pressed is moved rather than a net line drawn from it */
	private boolean moving;
	/** Where the net line being drawn starts, or where the moved component was caught */
	private Point pressPoint;
	/** Where the mouse is dragged to; null while it is not dragged */
	private Point dragPoint;

	private ArchitecturePartPropertiesPanel partPropertiesPanel;
	private ArchitectureNetPropertiesPanel netPropertiesPanel;


	/////////////////////////
	// Constructors

	/**
	 * Constructor for a new architecture.
	 * @param architecture the model
	 * @param projectFile directory in which the model file is placed
	 */
	public ArchitecturePresenter(CArchitecture architecture, File projectFile) {
		super(new File(projectFile, architecture.getName() + ".arf"), true);
		if (!creationSucceeded) {
			return;
		}
		model = architecture;
		init();
	}

	/**
	 * Constructor that loads the architecture from its model file (*.arf).
	 * @param modelFile model file
	 */
	public ArchitecturePresenter(File modelFile) {
		super(modelFile, false);
		if (!creationSucceeded) {
			return;
		}
		creationSucceeded = false;
		Element root = Presenter.readModelFile(file);
		if (root == null) {
			return;
		}
		model = new CArchitecture(getFilePackage(), root, getFileModelName());
		if (model.getStatus() != CProject.CreationStates.OK) {
			return;
		}
		init();
	}

	/**
	 * Builds the presenters of the components and nets, with the layout read from the model, and
	 * the panels.
	 */
	private void init() {
		creationSucceeded = false;
		refreshLayout();
		setDiagramPanel(new ArchitectureGraphicPanel(this));
		partPropertiesPanel = new ArchitecturePartPropertiesPanel(this);
		netPropertiesPanel = new ArchitectureNetPropertiesPanel(this);
		getProject().addChangeListener(this);
		model.addChangeListener(this);
		creationSucceeded = true;
	}

	@Override
	public final String getFileNameExtension() {
		return "arf";
	}

	@Override
	public String getPresenterTypeDialogString() {
		return "Architecture";
	}


	@Override
	final boolean reload() {
		if (!super.reload()) {
			return false;
		}
		CArchitecture arch = (CArchitecture) model;
		Element root = Presenter.readModelFile(file);
		if ((root == null) || !arch.reload(root)) {
			return false;
		}
		arch.clearChanged();
		modified = false;
		// The components and nets are new objects now, and the undo history refers to the old ones.
		presenterCache.clear();
		compPresenters.clear();
		netPresenters.clear();
		selection = new ArchitecturePresenter$SelectedObjects(this);
		refreshLayout();
		resetHistory();
		Presenter.refreshAfterReload(this);
		return true;
	}

	@Override
	final void afterSave() {
		// The layout was written with the model.
	}

	/**
	 * Writes the layout into the elements of the components (compVisPr) and nets (netVisPr) of the
	 * written model, replacing the layout the model was loaded with.
	 */
	@Override
	final void saveLayoutSettings(Element root) {
		List comps = root.getChildren("component", CArchitecture.ARCHNS);
		for (int i = 0; i < comps.size() && i < compPresenters.size(); i++) {
			ArchitecturePresenter$ArchCompPresenter cp = (ArchitecturePresenter$ArchCompPresenter) compPresenters.get(i);
			Element v = cp.toVisPr();
			((Element) comps.get(i)).removeChildren("compVisPr", CArchitecture.ARCHNS);
			((Element) comps.get(i)).addContent(v);
			cp.component.setCompVisPr(v);
		}
		List nets = root.getChildren("net", CArchitecture.ARCHNS);
		for (int i = 0; i < nets.size() && i < netPresenters.size(); i++) {
			ArchitecturePresenter$ArchNetPresenter np = (ArchitecturePresenter$ArchNetPresenter) netPresenters.get(i);
			np.saveNetVisPr();
			((Element) nets.get(i)).removeChildren("netVisPr", CArchitecture.ARCHNS);
			((Element) nets.get(i)).addContent(np.net.getNetVisPr());
		}
	}

	@Override
	final void clearStaticVariables() {
		// The symbol libraries of the next project are read anew.
		projectSymbolLibrary = null;
	}

	@Override
	public void lostActivePresenter() {
		placing = null;
		pressed = null;
		dragPoint = null;
	}

	/**
	 * Gives up placing a component or drawing a net line.
	 */
	@Override
	public void escapeButtonPressed() {
		lostActivePresenter();
		super.escapeButtonPressed();
	}


	/////////////////////////
	// Layout and selection

	/**
	 * Brings the component and net presenters in line with the model after a change: one per
	 * component and net, in the model's order. Presenters of components and nets that left the
	 * model are dropped from the lists but kept for an undo.
	 */
	void refreshLayout() {
		CArchitecture arch = (CArchitecture) model;
		for (Object o : compPresenters) {
			presenterCache.put(((ArchitecturePresenter$ArchCompPresenter) o).component, o);
		}
		compPresenters.clear();
		for (int i = 0; i < arch.getNComponents(); i++) {
			ArchitecturePresenter$ArchCompPresenter cp = (ArchitecturePresenter$ArchCompPresenter) presenterCache.get(arch.getComponent(i));
			if (cp == null) {
				cp = new ArchitecturePresenter$ArchCompPresenter(this, arch.getComponent(i), new Point(20, 20 + 100 * i));
			}
			cp.refresh();
			compPresenters.add(cp);
		}
		// Components come first: the nets read from the file end at their pins.
		for (Object o : netPresenters) {
			presenterCache.put(((ArchitecturePresenter$ArchNetPresenter) o).net, o);
		}
		netPresenters.clear();
		for (int i = 0; i < arch.getNNets(); i++) {
			CNet net = arch.getNet(i);
			ArchitecturePresenter$ArchNetPresenter np = (ArchitecturePresenter$ArchNetPresenter) presenterCache.get(net);
			if (np == null) {
				np = new ArchitecturePresenter$ArchNetPresenter(this, net, net.getNetVisPr());
				presenterCache.put(net, np);
			}
			np.updateJunctions();
			netPresenters.add(np);
		}
		refreshSelection();
	}

	/**
	 * Drops from the selection what is no longer in the diagram.
	 */
	void refreshSelection() {
		if ((selection.line != null) && !selection.line.netPresenter.lines.contains(selection.line)) {
			selection.line = null;
		}
		selection.corners.removeIf(c -> !((ArchitecturePresenter$ArchNetPresenter$NetCorner) c).netPresenter.corners.contains(c));
		if ((selection.net != null) && !netPresenters.contains(selection.net)) {
			selection = new ArchitecturePresenter$SelectedObjects(this);
		}
		if ((selection.part != null) && (!compPresenters.contains(selection.part.compPresenter) || !selection.part.compPresenter.parts.contains(selection.part))) {
			selection.part = null;
		}
	}

	/**
	 * @return the presenter of the component with the index idx0 in the architecture, or null
	 */
	ArchitecturePresenter$ArchCompPresenter getCompPresenter(int idx0) {
		return (idx0 >= 0 && idx0 < compPresenters.size()) ? (ArchitecturePresenter$ArchCompPresenter) compPresenters.get(idx0) : null;
	}

	/**
	 * @return the symbol for a part of the type: the first of the project's symbol library, else of
	 *         the generic one; null if neither has one
	 */
	static ArchitectureSymbol findSymbol(ArchitectureSymbol.SymbolTypes type) {
		ArchitectureSymbol s = getProjectSymbolLibrary().findSymbol(type.name().toLowerCase(), type);
		return (s != null) ? s : getGenericSymbolLibrary().findSymbol(type.name().toLowerCase(), type);
	}

	/**
	 * Connects the pin's part to the net (null disconnects it): an input, or an output on its
	 * input side (contact) or output side.
	 * @return the result with the undo
	 */
	static EditReturn connectPin(CNet net, ArchitecturePresenter$ArchCompPresenter$Pin pin) {
		if (pin.pinType == ArchitecturePresenter$PinTypes.Input) {
			return ((Input) pin.part.part).connectNetToInput(net);
		}
		return ((Output) pin.part.part).connectNetToOutput(net, pin.pinType == ArchitecturePresenter$PinTypes.OutputIn);
	}

	void selectPart(ArchitecturePresenter$ArchCompPresenter$CompPartPresenter part) {
		selection = new ArchitecturePresenter$SelectedObjects(this);
		selection.add(part);
		markedGBEID = (part.part.getBasicEvent() == null) ? -1 : part.part.getBasicEvent().getID();
	}

	void selectNet(ArchitecturePresenter$ArchNetPresenter net) {
		selection = new ArchitecturePresenter$SelectedObjects(this);
		selection.net = net;
	}

	/**
	 * Shows the properties of the selection, if this is the active member.
	 */
	void updateProperties() {
		if (this == Presenter.getActivePresenter()) {
			updatePropertiesPanel();
		}
	}

	/**
	 * @return the part presenter of the model part, or null
	 */
	private ArchitecturePresenter$ArchCompPresenter$CompPartPresenter findPartPresenter(CArchCompPart part) {
		for (Object o : compPresenters) {
			for (Object pp : ((ArchitecturePresenter$ArchCompPresenter) o).parts) {
				if (((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) pp).part == part) {
					return (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) pp;
				}
			}
		}
		return null;
	}

	/**
	 * @return the pin, corner, net line or part at p, searched in this order; null if none
	 */
	Object findObjectAt(Point p) {
		for (Object o : compPresenters) {
			Object pin = ((ArchitecturePresenter$ArchCompPresenter) o).pinAt(p);
			if (pin != null) {
				return pin;
			}
		}
		for (Object o : netPresenters) {
			for (Object c : ((ArchitecturePresenter$ArchNetPresenter) o).corners) {
				if (((ArchitecturePresenter$NetNode) c).isNear(p)) {
					return c;
				}
			}
		}
		for (Object o : netPresenters) {
			for (Object l : ((ArchitecturePresenter$ArchNetPresenter) o).lines) {
				if (((ArchitecturePresenter$ArchNetPresenter$Line) l).hits(p)) {
					return l;
				}
			}
		}
		for (Object o : compPresenters) {
			Object part = ((ArchitecturePresenter$ArchCompPresenter) o).partAt(p);
			if (part != null) {
				return part;
			}
		}
		return null;
	}

	/**
	 * @return the net presenter a pin, corner or line belongs to; null if none
	 */
	private static ArchitecturePresenter$ArchNetPresenter netOf(Object o) {
		if (o instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
			return ((ArchitecturePresenter$ArchCompPresenter$Pin) o).findNetPresenter();
		}
		if (o instanceof ArchitecturePresenter$ArchNetPresenter$NetCorner) {
			return ((ArchitecturePresenter$ArchNetPresenter$NetCorner) o).netPresenter;
		}
		return (o instanceof ArchitecturePresenter$ArchNetPresenter$Line) ? ((ArchitecturePresenter$ArchNetPresenter$Line) o).netPresenter : null;
	}


	/////////////////////////
	// Drawing

	@Override
	boolean draw() {
		if (Presenter.isHeaderVisible()) {
			int y = getHeaderTextY(5, 8);
			String f = ((CArchitecture) model).getActorsFailFunctionString();
			if (f != null) {
				GraphDraw.drawText("Fail function: " + f, 5, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
			}
		}
		for (Object o : compPresenters) {
			((ArchitecturePresenter$ArchCompPresenter) o).draw();
		}
		if (selection.part != null) {
			Rectangle b = selection.part.getBounds();
			GraphDraw.drawRect(b.x - 2, b.y - 2, b.width + 4, b.height + 4, null, highlightColor, 1.5f);
		}
		for (Object o : netPresenters) {
			((ArchitecturePresenter$ArchNetPresenter) o).draw();
		}
		// the net line being drawn
		if ((dragPoint != null) && !moving) {
			GraphDraw.drawLine(pressPoint.x, pressPoint.y, dragPoint.x, dragPoint.y, Color.GRAY, 1f);
		}
		return true;
	}

	/**
	 * @return the size of the diagram, with room to place components beside and below it
	 */
	private Dimension getExtent() {
		Rectangle r = new Rectangle(0, 0, 800, 600);
		for (Object o : compPresenters) {
			Rectangle b = ((ArchitecturePresenter$ArchCompPresenter) o).getBounds();
			r.add(new Point(b.x + b.width + 200, b.y + b.height + 200));
		}
		for (Object o : netPresenters) {
			for (Object c : ((ArchitecturePresenter$ArchNetPresenter) o).corners) {
				r.add(new Point(((ArchitecturePresenter$NetNode) c).x + 200, ((ArchitecturePresenter$NetNode) c).y + 200));
			}
		}
		return r.getSize();
	}

	@Override
	public int getWidth100() {
		return getExtent().width;
	}

	@Override
	public int getHeight100() {
		return getExtent().height;
	}


	/////////////////////////
	// Event handlers of the graphics panel

	private Point toDiagram(MouseEvent e) {
		return new Point((int) (e.getX() / zoom), (int) (e.getY() / zoom));
	}

	/**
	 * Places the component chosen before; else starts to draw a net line from a pin, corner or net
	 * line, to move a component (pressed on one of its parts) or to move a corner (with Shift).
	 */
	public void mousePressed(MouseEvent e) {
		Point p = toDiagram(e);
		dragPoint = null;
		if (placing != null) {
			CArchComponent.ComponentClasses c = placing;
			placing = null;
			pressed = null;
			addComponent(c, p);
			return;
		}
		pressed = findObjectAt(p);
		moving = (pressed instanceof ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) || ((pressed instanceof ArchitecturePresenter$ArchNetPresenter$NetCorner) && e.isShiftDown());
		if (pressed instanceof ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) {
			ArchitecturePresenter$ArchCompPresenter cp = ((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) pressed).compPresenter;
			pressed = cp;
			pressPoint = new Point(p.x - cp.x, p.y - cp.y);
		} else if (pressed instanceof ArchitecturePresenter$NetNode) {
			pressPoint = new Point(((ArchitecturePresenter$NetNode) pressed).x, ((ArchitecturePresenter$NetNode) pressed).y);
		} else {
			pressPoint = getGridPointNextTo(p.x, p.y);
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (pressed == null) {
			return;
		}
		Point p = toDiagram(e);
		dragPoint = p;
		if (moving && (pressed instanceof ArchitecturePresenter$ArchCompPresenter)) {
			ArchitecturePresenter$ArchCompPresenter cp = (ArchitecturePresenter$ArchCompPresenter) pressed;
			Point g = getGridPointNextTo(p.x - pressPoint.x, p.y - pressPoint.y);
			if ((g.x != cp.x) || (g.y != cp.y)) {
				cp.x = g.x;
				cp.y = g.y;
				cp.refresh();
				modelChanged();
			}
		} else if (moving) {
			ArchitecturePresenter$ArchNetPresenter$NetCorner c = (ArchitecturePresenter$ArchNetPresenter$NetCorner) pressed;
			Point g = getGridPointNextTo(p.x, p.y);
			if ((g.x != c.x) || (g.y != c.y)) {
				c.x = g.x;
				c.y = g.y;
				modelChanged();
			}
		}
		updateGraphicsPanel();
	}

	/**
	 * Ends a net line drawn from the pressed pin, corner or line at the pin, corner or line here, or
	 * at a new corner.
	 */
	public void mouseReleased(MouseEvent e) {
		Object from = pressed;
		boolean drawn = (from != null) && !moving && (dragPoint != null);
		pressed = null;
		dragPoint = null;
		if (drawn) {
			Point p = toDiagram(e);
			Object to = findObjectAt(p);
			if (to instanceof ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) {
				MainWindow.setStatusText("A net line ends at a pin, a corner, a net line or on free space.");
			} else if (to != from) {
				addNetLine(from, pressPoint, to, (to instanceof ArchitecturePresenter$NetNode) ? null : getGridPointNextTo(p.x, p.y));
			}
		}
		updateGraphicsPanel();
	}

	/**
	 * Selects what is clicked (a pin selects its part). A double click on a net line puts a corner
	 * into it; one on an output edits its fail function.
	 */
	public void mouseClicked(MouseEvent e) {
		Point p = toDiagram(e);
		Object hit = findObjectAt(p);
		if ((e.getClickCount() == 2) && (hit instanceof ArchitecturePresenter$ArchNetPresenter$Line)) {
			splitLine((ArchitecturePresenter$ArchNetPresenter$Line) hit, getGridPointNextTo(p.x, p.y));
			return;
		}
		if (hit instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
			hit = ((ArchitecturePresenter$ArchCompPresenter$Pin) hit).part;
		}
		if (hit instanceof ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) {
			selectPart((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) hit);
			if ((e.getClickCount() == 2) && (selection.part.part instanceof Output)) {
				editFailFunction();
				return;
			}
		} else {
			selection = new ArchitecturePresenter$SelectedObjects(this);
			selection.add(hit);
			markedGBEID = -1;
		}
		updateEverything();
	}


	/////////////////////////
	// Editing

	/**
	 * The next mouse press in the diagram places a component of the class.
	 */
	public void startPlacing(CArchComponent.ComponentClasses componentClass) {
		placing = componentClass;
		MainWindow.setStatusText("Click where the new " + componentClass.name().toLowerCase() + " goes.");
	}

	/**
	 * Adds a component of the class at p, named after its class with the first free number, and
	 * selects it.
	 */
	public void addComponent(CArchComponent.ComponentClasses componentClass, Point p) {
		CArchitecture arch = (CArchitecture) model;
		String name;
		int n = 0;
		do {
			name = componentClass.name().toLowerCase() + (++n);
		} while (findComponent(name) != null);
		CArchComponent comp = new CArchComponent(arch, name, componentClass);
		ArchitecturePresenter$ArchCompPresenter cp = new ArchitecturePresenter$ArchCompPresenter(this, comp, getGridPointNextTo(p.x, p.y));
		presenterCache.put(comp, cp);
		Command c = new ModelEditCommand(this, "add component.", () -> arch.addComponent(comp), null);
		if (run(c)) {
			selectPart((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) cp.parts.get(0));
			updateEverything();
		}
	}

	/**
	 * @return the component of the name, or null
	 */
	CArchComponent findComponent(String name) {
		CArchitecture arch = (CArchitecture) model;
		for (int i = 0; i < arch.getNComponents(); i++) {
			if (arch.getComponent(i).getName().equals(name)) {
				return arch.getComponent(i);
			}
		}
		return null;
	}

	/**
	 * Draws a net line from a pin, corner or net line to a pin, corner, net line or free point. A
	 * net line met at either end is split there. A line from a pin without a net starts a new net;
	 * one between two nets joins them.
	 * @param fromPoint where a line starting on a net line splits it
	 * @param toPoint where a line ending on a net line splits it, or where the new corner goes if to
	 *        is null
	 * @return true if the line was added
	 */
	boolean addNetLine(Object from, Point fromPoint, Object to, Point toPoint) {
		ArchitecturePresenter$ArchNetPresenter fromNet = netOf(from);
		ArchitecturePresenter$ArchNetPresenter toNet = netOf(to);
		if ((fromNet == null) && (toNet != null)) {
			// a line from a pin without a net to a net extends that net
			Object o = from;
			from = to;
			to = o;
			Point p = fromPoint;
			fromPoint = toPoint;
			toPoint = p;
			fromNet = toNet;
			toNet = null;
		}
		if ((from == null) || (from == to)) {
			return false;
		}
		ArchitecturePresenter$ArchNetPresenter np = (fromNet != null) ? fromNet : new ArchitecturePresenter$ArchNetPresenter(this, new CNet((CArchitecture) model));
		SplitNetLineCommand firstSplit = null;
		ArchitecturePresenter$NetNode start;
		if (from instanceof ArchitecturePresenter$ArchNetPresenter$Line) {
			firstSplit = new SplitNetLineCommand(this, np, (ArchitecturePresenter$ArchNetPresenter$Line) from, fromPoint);
			firstSplit.execute();
			start = firstSplit.splitCorner;
		} else {
			start = (ArchitecturePresenter$NetNode) from;
		}
		// taken before the geometry of the net changes: its undo restores that
		ArchitecturePresenter$AddNetLineCommand c = new ArchitecturePresenter$AddNetLineCommand(this, start, np);
		c.firstSplit = firstSplit;
		ArchitecturePresenter$NetNode end;
		if (to instanceof ArchitecturePresenter$ArchNetPresenter$Line) {
			c.secondSplit = new SplitNetLineCommand(this, toNet, (ArchitecturePresenter$ArchNetPresenter$Line) to, toPoint);
			c.secondSplit.execute();
			end = c.secondSplit.splitCorner;
		} else if (to == null) {
			end = np.addCorner(toPoint.x, toPoint.y);
		} else {
			end = (ArchitecturePresenter$NetNode) to;
		}
		if ((toNet != null) && (toNet != np)) {
			// joins the nets: this net takes over the lines of the other one
			np.copyFrom(toNet);
			if (end instanceof ArchitecturePresenter$ArchNetPresenter$NetCorner) {
				end = np.findCorner(new Point(end.x, end.y));
			}
			c.dyingNetPresenter = toNet;
		}
		np.addLine(start, end);
		c.endNode = end;
		c.point = toPoint;
		if (c.execute().code == EditReturn$Editcodes.OP_NOT_POSS) {
			return false;
		}
		addCommand(c);
		return true;
	}

	/**
	 * Puts a corner into a net line at p.
	 */
	void splitLine(ArchitecturePresenter$ArchNetPresenter$Line line, Point p) {
		SplitNetLineCommand c = new SplitNetLineCommand(this, line.netPresenter, line, p);
		if (c.execute().code != EditReturn$Editcodes.OP_NOT_POSS) {
			addCommand(c);
			modelChanged();
		}
	}

	/**
	 * Deletes the selected component; its net lines go with it.
	 */
	@Override
	public void delete() {
		if (selection.part == null) {
			MainWindow.setStatusText("No component selected.");
			return;
		}
		ArchitecturePresenter$ArchCompPresenter cp = selection.part.compPresenter;
		HashMap lines = new HashMap();
		for (Object o : netPresenters) {
			lines.put(o, new ArrayList(((ArchitecturePresenter$ArchNetPresenter) o).lines));
		}
		Command c = new ModelEditCommand(this, "delete component.", () -> {
			EditReturn er = ((CArchitecture) model).removeComponent(cp.component);
			if (er.code == EditReturn$Editcodes.CHANGED) {
				for (Object o : netPresenters) {
					((ArchitecturePresenter$ArchNetPresenter) o).lines.removeIf(l -> isPinOf(((ArchitecturePresenter$ArchNetPresenter$Line) l).start, cp) || isPinOf(((ArchitecturePresenter$ArchNetPresenter$Line) l).end, cp));
				}
			}
			return er;
		}, () -> {
			for (Object o : lines.keySet()) {
				((ArchitecturePresenter$ArchNetPresenter) o).lines.clear();
				((ArchitecturePresenter$ArchNetPresenter) o).lines.addAll((ArrayList) lines.get(o));
			}
		});
		run(c);
	}

	private static boolean isPinOf(ArchitecturePresenter$NetNode n, ArchitecturePresenter$ArchCompPresenter cp) {
		return (n instanceof ArchitecturePresenter$ArchCompPresenter$Pin) && (((ArchitecturePresenter$ArchCompPresenter$Pin) n).compPresenter == cp);
	}

	/**
	 * Moves the selected component one grid step.
	 */
	@Override
	public void move(ProjectModelPresenter$Directions direction) {
		if (selection.part == null) {
			MainWindow.setStatusText("No component selected.");
			return;
		}
		Point o = (direction == ProjectModelPresenter$Directions.UP) ? gridUpOffset : (direction == ProjectModelPresenter$Directions.LEFT) ? gridLeftOffset
				: (direction == ProjectModelPresenter$Directions.RIGHT) ? gridRightOffset : gridDownOffset;
		ArchitecturePresenter$ArchCompPresenter cp = selection.part.compPresenter;
		cp.x += o.x;
		cp.y += o.y;
		cp.refresh();
		modelChanged();
		updateGraphicsPanel();
	}

	/**
	 * Deletes the selected component; nothing can be pasted.
	 */
	@Override
	public String cut() {
		delete();
		return null;
	}

	@Override
	public String copy() {
		MainWindow.setStatusText("Copying is not available in architectures.");
		return null;
	}

	@Override
	public void paste() {
		MainWindow.setStatusText("Pasting is not available in architectures.");
	}


	/////////////////////////
	// Inputs and outputs of components

	/**
	 * Adds an input to the component of the selected part and selects it; only a control takes
	 * more inputs.
	 */
	public void addInput() {
		addPart(true);
	}

	/**
	 * Adds an output to the component of the selected part and selects it: a contact to a relay, a
	 * source output to a control.
	 */
	public void addOutput() {
		addPart(false);
	}

	/**
	 * Adds an input or output named with its letter and the first free number (i2, o2, c2).
	 */
	private void addPart(boolean input) {
		if (selection.part == null) {
			MainWindow.setStatusText("No component selected.");
			return;
		}
		CArchComponent comp = selection.part.compPresenter.component;
		boolean contact = comp.getType() == CArchComponent.ComponentClasses.RELAY;
		String name;
		int n = 0;
		do {
			name = (input ? "i" : contact ? "c" : "o") + (++n);
		} while (comp.getCompPart(name) != null);
		CArchCompPart part = input ? new Input(name, comp) : new Output(name, contact ? Output.OutputTypes.CONTACT : Output.OutputTypes.SOURCE, comp);
		Command c = new ModelEditCommand(this, input ? "add input." : "add output.", () -> structureChanged(input ? comp.addInput((Input) part) : comp.addOutput((Output) part)), null);
		if (run(c)) {
			selectPart(findPartPresenter(part));
			updateEverything();
		}
	}

	/**
	 * Removes the selected input from its component.
	 */
	public void removeInput() {
		removePart(true);
	}

	/**
	 * Removes the selected output from its component.
	 */
	public void removeOutput() {
		removePart(false);
	}

	private void removePart(boolean input) {
		if ((selection.part == null) || !(input ? (selection.part.part instanceof Input) : (selection.part.part instanceof Output))) {
			MainWindow.setStatusText(input ? "No input selected." : "No output selected.");
			return;
		}
		CArchCompPart part = selection.part.part;
		CArchComponent comp = selection.part.compPresenter.component;
		run(new ModelEditCommand(this, input ? "remove input." : "remove output.", () -> structureChanged(input ? comp.removeInput((Input) part) : comp.removeOutput((Output) part)), null));
	}

	/**
	 * Marks the model changed after a change of a component's parts, which the component does not
	 * mark itself.
	 */
	private EditReturn structureChanged(EditReturn er) {
		if (er.code == EditReturn$Editcodes.CHANGED) {
			modelChanged();
		}
		return er;
	}


	/////////////////////////
	// Event handlers of the properties panels

	/**
	 * Renames the selected part or its component.
	 */
	public void compStringValueChanged(ArchitecturePresenter$CompStringValues valueID, String s) {
		if (!updatingControls && (selection.part != null)) {
			run(new ArchitecturePresenter$ChangeComponentCommand(this, selection.part, valueID, s));
		}
	}

	/**
	 * Shows or hides the component or part name on the selected part.
	 */
	public void compBoolValueChanged(ArchitecturePresenter$CompBoolValues valueID, boolean value) {
		if (updatingControls || (selection.part == null)) {
			return;
		}
		Command c = new ArchitecturePresenter$ChangeComponentPartPresenterCommand(this, selection.part, valueID, value);
		if (c.execute().code == EditReturn$Editcodes.CHANGED_NO_UNDO) {
			addCommand(c);
			modelChanged();
		}
	}

	public void inputFailTypeChanged(ArchitecturePresenter$InputFailTypeButtons button) {
		if (!updatingControls && (selection.part != null) && (selection.part.part instanceof Input)) {
			run(new ArchitecturePresenter$ChangeComponentCommand(this, selection.part, button));
		}
	}

	public void outputLevelChanged(ArchitecturePresenter$OutputLevelButtons button) {
		if (!updatingControls && (selection.part != null) && (selection.part.part instanceof Output)) {
			run(new ArchitecturePresenter$ChangeComponentCommand(this, selection.part, button));
		}
	}

	/**
	 * Sets the failure event of the selected part; an empty name removes it.
	 */
	public void partBasicEventChanged(String gbeName) {
		if (updatingControls || (selection.part == null)) {
			return;
		}
		CArchCompPart part = selection.part.part;
		CGenericBasicEvent gbe = ((gbeName == null) || gbeName.isEmpty()) ? null : model.getPackage().getGenericBasicEventInclGlobal(gbeName);
		run(new ModelEditCommand(this, "change failure event.", () -> part.setBasicEvent(gbe), null));
	}

	public void netLabelChanged(String label) {
		if (!updatingControls && (selection.net != null)) {
			run(new ArchitecturePresenter$ChangeNetCommand(this, selection.net, label));
		}
	}

	public void netTypeChanged(ArchitecturePresenter$NetTypeButtons button) {
		if (!updatingControls && (selection.net != null)) {
			run(new ArchitecturePresenter$ChangeNetCommand(this, selection.net, button));
		}
	}

	/**
	 * Sets the selected net's wordings of its false states, in the order of getNetFailWordings.
	 */
	public void netFailWordingsChanged(String[] wordings) {
		if (updatingControls || (selection.net == null) || Arrays.equals(wordings, getNetFailWordings(selection.net.net))) {
			return;
		}
		CNet net = selection.net.net;
		run(new ModelEditCommand(this, "change net wordings.", () -> net.setNetFailWording(wordings[0], wordings[1], wordings[2], wordings[3], wordings[4]), null));
	}

	/**
	 * @return the net's wordings (custom or its type's) for false low, false high, false not low,
	 *         false not high and faulty
	 */
	public static String[] getNetFailWordings(CNet net) {
		return new String[] { net.getWordingNetFalseLow(), net.getWordingNetFalseHigh(), net.getWordingNetFalseNotLow(), net.getWordingNetFalseNotHigh(), net.getWordingNetFalseGeneral() };
	}


	/////////////////////////
	// Fail functions and conversion

	/**
	 * Opens the failure function dialog for the selected output.
	 */
	public void editFailFunction() {
		if ((selection.part == null) || !(selection.part.part instanceof Output)) {
			MainWindow.setStatusText("No output selected.");
			return;
		}
		new ArchFailureFunctionDialog(Presenter.mainWindow, this, (Output) selection.part.part).setVisible(true);
	}

	/**
	 * Opens the failure function dialog for the architecture's fail function over its actors.
	 */
	public void editArchitectureFailFunction() {
		new ArchFailureFunctionDialog(Presenter.mainWindow, this).setVisible(true);
	}

	/**
	 * Sets a fail function built in the failure function dialog, as an edit that can be undone.
	 * @param output the output whose fail function it is; null for the architecture's
	 * @return true if the function is complete and set
	 */
	boolean setFailFunction(Output output, LogicFailFunction f) {
		if (!f.checkFunction()) {
			return false;
		}
		LogicFailFunction m = modelForm(f);
		Command c = (output == null) ? new ModelEditCommand(this, "change architecture fail function.", () -> ((CArchitecture) model).setActorsFailFunction(m), null)
				: new ArchitecturePresenter$ChangeComponentCommand(this, findPartPresenter(output), m);
		EditReturn er = c.execute();
		if (er.code == EditReturn$Editcodes.CHANGED) {
			addCommand(c);
		}
		return er.code != EditReturn$Editcodes.OP_NOT_POSS;
	}

	/**
	 * @return the function as the model keeps it: the dialog's operators in function, subfunctions
	 *         and selection become op, functions and m
	 */
	private static LogicFailFunction modelForm(LogicFailFunction f) {
		if (f.function == null) {
			return f;
		}
		LogicFailFunction m = new LogicFailFunction(LogicFailFunction$Operators.valueOf(f.function.name()));
		m.m = f.selection;
		for (LogicFailFunction sub : f.subfunctions) {
			m.functions.add(modelForm(sub));
		}
		return m;
	}

	/**
	 * Writes the table of the components with their descriptions in the selected language to the
	 * messages.
	 */
	public void showComponentDescriptions() {
		view.TextOutput.addText(((CArchitecture) model).getComponentDescriptions(new String[] { Presenter.getSelectedLanguageString() }).toString(), view.TextOutput.TextCategories.Info);
	}

	/**
	 * Asks for the options and converts the architecture to fault trees.
	 */
	public void convertToFaultTrees() {
		JCheckBox subtrees = new JCheckBox("A fault tree of its own for each actor of the fail function");
		JCheckBox shared = new JCheckBox("A fault tree of its own for each shared part");
		if (JOptionPane.showConfirmDialog(Presenter.mainWindow, new Object[] { "Convert '" + getMemberName() + "' to fault trees.", subtrees, shared }, "Convert to fault trees",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
			convertToFaultTrees(subtrees.isSelected(), shared.isSelected());
		}
	}

	/**
	 * Converts the architecture to fault trees; each new tree becomes a member of the project, in
	 * the architecture's folder, and one that existed is shown anew.
	 * @return the members of the trees; empty if the conversion failed (the model reports why)
	 */
	ArrayList convertToFaultTrees(boolean createSubtrees, boolean combine) {
		ArrayList members = new ArrayList();
		ArrayList trees = ((CArchitecture) model).convertToFaultTrees(createSubtrees, combine);
		if (trees == null) {
			return members;
		}
		for (Object t : trees) {
			ProjectMemberPresenter p = Presenter.getPresenter((CFaultTree) t);
			if (p == null) {
				p = new FaultTreePresenter((CFaultTree) t, file.getParentFile());
				Presenter.addMember(p);
			} else {
				p.updateEverything();
			}
			members.add(p);
		}
		MainWindow.setStatusText("Fault trees made from '" + getMemberName() + "': " + members.size() + ".");
		return members;
	}


	/////////////////////////
	// Generic basic events

	@Override
	public void setSelectedGBE(CGenericBasicEvent gbe) {
		markedGBEID = gbe.getID();
		adjustSelectionToMarkedGBE();
		updateEverything();
	}

	@Override
	public CGenericBasicEvent getSelectedGBE() {
		return (selection.part == null) ? null : selection.part.part.getBasicEvent();
	}

	@Override
	void adjustSelectionToMarkedGBE() {
		if ((markedGBEID > 0) && (selection.part != null) && ((getSelectedGBE() == null) || (getSelectedGBE().getID() != markedGBEID))) {
			selection = new ArchitecturePresenter$SelectedObjects(this);
		}
	}

	@Override
	final IUndo applyGenericBasicEvent(CGenericBasicEvent gbe) {
		return (selection.part == null) ? null : selection.part.part.setBasicEvent(gbe).getUndo();
	}

	@Override
	Object getGBESelection() {
		return selection.part;
	}

	@Override
	void setGBESelection(Object o) {
		selection = new ArchitecturePresenter$SelectedObjects(this);
		if (o != null) { selectPart((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o); }
	}


	/////////////////////////
	// Menus and panels

	@Override
	void updateEnables() {
		updatingControls = true;
		Presenter.mainWindow.updateZoomMenu(true);
		Presenter.mainWindow.updateFileMenu(true);
		Presenter.mainWindow.updateExportMenuEventTree(true, true);
		Presenter.mainWindow.updateEditMenuArchitecture(isUndoPossible(), isRedoPossible(), selection.part != null, (selection.part != null) && (selection.part.part instanceof Output));
		updatingControls = false;
	}

	@Override
	void updatePropertiesPanel() {
		updatingControls = true;
		if (selection.part != null) {
			partPropertiesPanel.updateDisplayedProperties(selection.part.part, selection.part.showCompName, selection.part.showPartName);
			Presenter.mainWindow.setPropertiesPanel(partPropertiesPanel);
		} else if (selection.net != null) {
			netPropertiesPanel.updateDisplayedProperties(selection.net.net);
			Presenter.mainWindow.setPropertiesPanel(netPropertiesPanel);
		} else {
			super.updatePropertiesPanel();
		}
		updatingControls = false;
	}


	/**
	 * An edit of the model whose undo the model gives; a redo does the edit again. An optional
	 * action puts back layout the edit changed, after the model's undo.
	 */
	private static final class ModelEditCommand extends Command {
		private final ArchitecturePresenter presenter;
		private final Supplier<EditReturn> edit;
		private final Runnable restoreLayout;
		private IUndo undo;

		ModelEditCommand(ArchitecturePresenter presenter, String description, Supplier<EditReturn> edit, Runnable restoreLayout) {
			super(presenter);
			this.presenter = presenter;
			this.description = description;
			this.edit = edit;
			this.restoreLayout = restoreLayout;
		}

		@Override
		public EditReturn execute() {
			EditReturn er = edit.get();
			MainWindow.setStatusText(er.text);
			undo = er.getUndo();
			presenter.refreshLayout();
			presenter.updateEverything();
			return er;
		}

		@Override
		public void unexecute() {
			if (undo != null) {
				undo.undo();
			}
			if (restoreLayout != null) {
				restoreLayout.run();
			}
			presenter.refreshLayout();
			presenter.updateEverything();
		}
	}
}
