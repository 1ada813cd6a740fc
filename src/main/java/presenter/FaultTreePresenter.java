package presenter;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import model.CEvent;
import model.CGenericBasicEvent;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.CSystemModel.EvaluationModes;
import model.CSystemModel.ImportanceTypes;
import model.Conversions;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParams;
import model.IVisParamsLoader;
import model.faulttree.CFaultTree;
import model.faulttree.CFaultTree.FTUnavailabilityModes;
import model.faulttree.CGateEvent;
import model.faulttree.CGateEvent.GateTypes;
import model.faulttree.CTreeBasicEvent;
import model.faulttree.ITreeEvent;
import model.markov.CMarkovModel;

import org.jdom2.Element;

import view.DiagramPanel;
import view.FaultTreePropertiesPanel;
import view.MainWindow;
import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * Presenter class for model of type fault tree. The tree is drawn top down: each event is a box
 * with its name, below it the symbol of the gate type or the circle of a basic event, and below
 * that the inputs of a gate side by side.
 */
public class FaultTreePresenter extends ProjectModelPresenter implements IVisParamsLoader {

    // Positions/dimensions of elements, also read by the visualization parameters.
    static final int BOX_WIDTH = 120;
    static final int BOX_HEIGHT = 34;
    static final int SYMBOL_HEIGHT = 30;
    private static final int COLUMN_WIDTH = BOX_WIDTH + 20;
    private static final int ROW_HEIGHT = BOX_HEIGHT + SYMBOL_HEIGHT + 30;
    /** Space above the tree for the header and the results. */
    private static final int TOP_MARGIN = 100;
    private static final int X_OFFSET = 5;

    /** Largest number of minimal cut sets written to the messages after an evaluation. */
    static final int MAX_SHOWN_CUT_SETS = 1000;
    /** Importance lists computed after a quantitative evaluation. */
    static final List IMPORTANCE_TYPES = Arrays.asList(ImportanceTypes.PD_BE, ImportanceTypes.CRI_BE, ImportanceTypes.RRW_BE, ImportanceTypes.FV_BE);

    private FaultTreePropertiesPanel propertiesPanel;

    /**
     * Holds the most recent evaluation; calc() keeps another one from starting while
     * Presenter.progressMonitor is non-null.
     */
    private FaultTreePresenter$EvaluationTask evaluationTask;

    /**
     * The selected gate or basic event, or null.
     */
    private ITreeEvent selectedEvent = null;
    /**
     * Copy of the event (with its inputs) put into the clipboard; shared by all fault trees.
     */
    private static ITreeEvent copiedEvent = null;
    /**
     * Number of minimal cut sets of the evaluation shown; -1 once the results are dropped.
     */
    private int cutSetCount = -1;
    /**
     * Leaf columns used so far by the running draw().
     */
    private int nextColumn = 0;


    /////////////////////////
    // Constructor

    /**
     * Constructor for a new fault tree or one converted from an architecture.
     * @param tree Fault tree model
     * @param projectFile Directory in which the model file is placed
     */
    public FaultTreePresenter(CFaultTree tree, File projectFile) {
        super(new File(projectFile, tree.getName() + ".ftf"), true);
        if (!creationSucceeded) { return; }
        creationSucceeded = false;

        model = tree;
        // New and converted trees come without layout data.
        for (Object o : tree.getEvents()) {
            if (!(((ITreeEvent) o).getVisParams() instanceof FaultTreePresenter$TreeEventVisParams)) {
                setNewVisParams((ITreeEvent) o);
            }
        }
        createPanels();
        getProject().addChangeListener(this);
        model.addChangeListener(this);
        creationSucceeded = true;
    }


    /**
     * Constructor that loads the fault tree from its model file.
     * @param modelFile Model file
     */
    public FaultTreePresenter(File modelFile) {
        super(modelFile, false);
        if (!creationSucceeded) { return; }
        creationSucceeded = false;

        Element pamElement = Presenter.readModelFile(file);
        if (pamElement == null) { return; }

        CPackage pkg = getFilePackage();
        model = new CFaultTree(pkg, pamElement, getFileModelName(), this);
        if (model.getStatus() != CProject.CreationStates.OK) { return; }
        pkg.addModel(model);

        loadLayoutSettings(pamElement);
        createPanels();
        getProject().addChangeListener(this);
        model.addChangeListener(this);
        creationSucceeded = true;
    }


    private void createPanels() {
        setDiagramPanel(new DiagramPanel(this));
        propertiesPanel = new FaultTreePropertiesPanel(this);
    }


    @Override
    public final String getFileNameExtension() {
        return "ftf";
    }


    @Override
    public String getPresenterTypeDialogString() {
        return "Fault tree";
    }


    @Override
    public IVisParams loadVisParams(Element item) {
        // Every gate and basic event gets parameters, so each can be coloured.
        if (item == null) { return null; }
        return new FaultTreePresenter$TreeEventVisParams(item);
    }


    @Override
    final boolean reload() {
        if (!super.reload()) { return false; }
        CFaultTree tree = (CFaultTree) model;

        tree.clearChanged();
        modified = false;

        Element pamElement = Presenter.readModelFile(file);
        if (pamElement == null) { return false; }
        if (!tree.reload(pamElement, this)) { return false; }
        loadLayoutSettings(pamElement);

        // Undo commands and the selection refer to the events from before the reload.
        resetHistory();
        selectedEvent = null;

        Presenter.refreshAfterReload(this);
        return true;
    }


    @Override
    final void afterSave() {
    }


    /**
     * Reads the zoom written by saveLayoutSettings; a value outside 0.1 to 10 is ignored.
     */
    private void loadLayoutSettings(Element pamElement) {
        for (Element item : (List<Element>) pamElement.getChildren("data", CFaultTree.FTNS)) {
            if ("ZOOM".equalsIgnoreCase(item.getAttributeValue("key"))) {
                try {
                    double z = Double.parseDouble(item.getText().trim());
                    if ((z >= 0.1) && (z <= 10)) { zoom = z; }
                } catch (NumberFormatException e) {}
            }
        }
    }


    /**
     * Writes the zoom of the diagram; the colours of the events are saved with the events.
     */
    @Override
    final void saveLayoutSettings(Element e) {
        Element layoutSettingElement = new Element("data", CFaultTree.FTNS);
        layoutSettingElement.setAttribute("key", "ZOOM");
        layoutSettingElement.setText(Double.toString(zoom));
        e.addContent(layoutSettingElement);
    }


    @Override
    final void clearStaticVariables() {
        copiedEvent = null;
    }


    /////////////////////////
    // Event handlers for user interactions with the graphics panel

    /**
     * Select the event that is clicked on; a click on empty space deselects.
     * @param event Mouse event
     */
    public void mouseClicked(MouseEvent event) {
        int x = (int) (event.getX() / zoom); // correct for zoom
        int y = (int) (event.getY() / zoom);
        ITreeEvent clicked = null;
        for (Object o : ((CFaultTree) model).getEvents()) {
            IVisParams v = ((ITreeEvent) o).getVisParams();
            if ((v instanceof FaultTreePresenter$TreeEventVisParams) && ((FaultTreePresenter$TreeEventVisParams) v).isInside(x, y)) {
                clicked = (ITreeEvent) o;
                break;
            }
        }
        if (event.getClickCount() == 1) {
            setSelectedEvent(clicked);
        }
        updateGraphicsPanel();
    }


    /**
     * Called when the description of the selected gate is edited. Consecutive edits of the same
     * gate become one undo step.
     * @param e Document event of the edited text
     */
    public void setGateDescription(DocumentEvent e) {
        String description = "";
        try {
            description = e.getDocument().getText(0, (e.getDocument()).getLength());
        } catch (BadLocationException exception) {}

        if (selectedEvent instanceof CGateEvent) {
            CGateEvent gate = (CGateEvent) selectedEvent;
            // description before the change
            String oldDescription = gate.getDescription(Presenter.getSelectedLanguageString());

            FaultTreePresenter$ChangeGateDescriptionCommand command = new FaultTreePresenter$ChangeGateDescriptionCommand(this, this, gate, description);
            if (command.execute().code == EditReturn$Editcodes.CHANGED_NO_UNDO) { // no undo but update
                // merge commands
                Command c = getLastCommand();
                if (c instanceof FaultTreePresenter$ChangeGateDescriptionCommand) {
                    FaultTreePresenter$ChangeGateDescriptionCommand gcd = (FaultTreePresenter$ChangeGateDescriptionCommand) c;
                    if ((gcd.ownerPresenter == this) && (gcd.gate == gate)) {
                        gcd.newDescription = description;
                        // no add command
                        return;
                    }
                }
                // add command
                command.oldDescription = oldDescription;
                addCommand(command);
            }
        }
    }


    @Override
    public void lostActivePresenter() {
        // no action needed
    }


    @Override
    public void setSelectedGBE(CGenericBasicEvent gbe) {
        // Deselect the basic event if it does not use the given GBE.
        if ((selectedEvent instanceof CTreeBasicEvent) && (((CTreeBasicEvent) selectedEvent).getGenericBasicEvent() != gbe)) {
            selectedEvent = null;
        }
        markedGBEID = gbe.getID();
        updateEverything();
    }


    @Override
    public CGenericBasicEvent getSelectedGBE() {
        if (selectedEvent instanceof CTreeBasicEvent) { return ((CTreeBasicEvent) selectedEvent).getGenericBasicEvent(); }
        return null;
    }


    /**
     * Selects a gate or basic event (null: nothing) and shows it.
     * @param event Selected event
     */
    final void setSelectedEvent(ITreeEvent event) {
        selectedEvent = event;
        if (event instanceof CTreeBasicEvent) {
            markedGBEID = ((CTreeBasicEvent) event).getGenericBasicEvent().getID();
        } else {
            markedGBEID = -1;
        }
        updateEverything();
    }


    /**
     * @return the selected gate or basic event, or null
     */
    public ITreeEvent getSelectedEvent() {
        return selectedEvent;
    }


    /**
     * Shows the tree again after a change of the model or of its layout, and marks it changed.
     * The properties panel is left as it is, since it may be the source of the change.
     */
    void refresh() {
        modelChanged();
        if ((selectedEvent != null) && !((CFaultTree) model).getEvents().contains(selectedEvent)) {
            selectedEvent = null;
        }
        updateGraphicsPanel();
    }


    /////////////////////////
    // Graphical diagram drawing

    @Override
    boolean draw() {
        int yText = 8;
        if (Presenter.isHeaderVisible()) {
            yText = getHeaderTextY(5, 8);
        }
        for (Object s : getResultLines()) {
            GraphDraw.drawText((String) s, 5, yText, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
            yText += 12;
        }
        nextColumn = 0;
        drawEvent(((CFaultTree) model).getTopGate(), 0);
        return true;
    }


    /**
     * Draws an event and, for a gate, its inputs one row below.
     * @return x of the centre of the event
     */
    private int drawEvent(ITreeEvent event, int depth) {
        int y = TOP_MARGIN + depth * ROW_HEIGHT;
        int xCenter;
        List children = (event instanceof CGateEvent) ? ((CGateEvent) event).getChildren() : new ArrayList();
        if (children.isEmpty()) {
            xCenter = X_OFFSET + nextColumn * COLUMN_WIDTH + COLUMN_WIDTH / 2;
            nextColumn++;
        } else {
            // Inputs hang from a horizontal line between this row's symbols and the next row.
            int yBus = y + ROW_HEIGHT - 15;
            int xFirst = 0, xLast = 0;
            for (int i = 0; i < children.size(); i++) {
                int x = drawEvent((ITreeEvent) children.get(i), depth + 1);
                if (i == 0) { xFirst = x; }
                xLast = x;
                GraphDraw.drawLine(x, yBus, x, y + ROW_HEIGHT, Color.BLACK, 1);
            }
            xCenter = (xFirst + xLast) / 2;
            GraphDraw.drawLine(xFirst, yBus, xLast, yBus, Color.BLACK, 1);
            GraphDraw.drawLine(xCenter, y + BOX_HEIGHT + SYMBOL_HEIGHT, xCenter, yBus, Color.BLACK, 1);
        }

        int x = xCenter - BOX_WIDTH / 2;
        IVisParams v = event.getVisParams();
        if (!(v instanceof FaultTreePresenter$TreeEventVisParams)) {
            v = setNewVisParams(event);
        }
        ((FaultTreePresenter$TreeEventVisParams) v).position.setLocation(x, y);

        // The selected event is drawn thick and blue, other basic events of its generic basic
        // event blue.
        Color color = Color.BLACK;
        float penWidth = 1;
        if (event == selectedEvent) {
            color = Color.BLUE;
            penWidth = 2;
        } else if ((event instanceof CTreeBasicEvent) && (((CTreeBasicEvent) event).getGenericBasicEvent().getID() == markedGBEID)) {
            color = Color.BLUE;
        }
        GraphDraw.drawRect(x, y, BOX_WIDTH, BOX_HEIGHT, ((FaultTreePresenter$TreeEventVisParams) v).color, color, penWidth);
        int top = y + BOX_HEIGHT;
        int r = SYMBOL_HEIGHT / 2;
        if (event instanceof CGateEvent) {
            CGateEvent gate = (CGateEvent) event;
            GraphDraw.drawText(gate.getName(), xCenter, y + 3, color, GraphDraw$TextAlign.CENTER, 11);
            GraphDraw.drawMultilineText(gate.getDescription(Presenter.getSelectedLanguageString()), xCenter, y + 17, color, GraphDraw$TextAlign.CENTER, 9, 1);
            drawGateSymbol(gate.getType(), xCenter, top, color, penWidth);
            GraphDraw.drawText(getTypeLabel(gate), xCenter + r + 4, top + r - 5, color, GraphDraw$TextAlign.LEFT, 9);
        } else {
            CTreeBasicEvent be = (CTreeBasicEvent) event;
            GraphDraw.drawText(getEventName(be), xCenter, y + 3, color, GraphDraw$TextAlign.CENTER, 11);
            GraphDraw.drawMultilineText(be.getQualitativeText(), xCenter, y + 17, color, GraphDraw$TextAlign.CENTER, 9, 1);
            GraphDraw.drawEllipse(xCenter, top + r, r, r, Color.WHITE, color, penWidth);
        }
        return xCenter;
    }


    /**
     * Draws the symbol of a gate type below the box of the gate.
     * @param xc x of the centre
     * @param top y of the top of the symbol
     */
    private static void drawGateSymbol(GateTypes type, int xc, int top, Color color, float penWidth) {
        int r = SYMBOL_HEIGHT / 2;
        int bottom = top + 2 * r;
        int[] xs, ys;
        switch (type) {
            case AND:
            case PRIORITY_AND:
            case NOT:
                // flat bottom, round top
                xs = new int[16]; ys = new int[16];
                xs[0] = xc - r; ys[0] = bottom;
                for (int i = 0; i <= 12; i++) {
                    double a = Math.PI * (12 - i) / 12;
                    xs[i + 1] = xc + (int) Math.round(r * Math.cos(a));
                    ys[i + 1] = top + r - (int) Math.round(r * Math.sin(a));
                }
                xs[14] = xc + r; ys[14] = bottom;
                xs[15] = xc - r; ys[15] = bottom;
                if (type == GateTypes.PRIORITY_AND) {
                    GraphDraw.drawLine(xc - r, bottom - 6, xc + r, bottom - 6, color, penWidth);
                }
                if (type == GateTypes.NOT) {
                    GraphDraw.drawEllipse(xc, top + r + 3, 4, 4, null, color, penWidth);
                }
                break;
            case INHIBIT:
                xs = new int[] { xc - r / 2, xc + r / 2, xc + r, xc + r / 2, xc - r / 2, xc - r, xc - r / 2 };
                ys = new int[] { top, top, top + r, bottom, bottom, top + r, top };
                break;
            case TRANSFER_IN:
                xs = new int[] { xc, xc + r, xc - r, xc };
                ys = new int[] { top, bottom, bottom, top };
                break;
            default:
                // OR, COMBINATION, RED_COMBINATION: curved sides meeting at the top, curved bottom
                xs = new int[25]; ys = new int[25];
                for (int i = 0; i <= 8; i++) {
                    double t = i / 8.0;
                    // left side from the bottom left to the top, right side from the top down
                    xs[i] = (int) Math.round(bezier(xc - r, xc - r, xc, t));
                    ys[i] = (int) Math.round(bezier(bottom, top + r / 2, top, t));
                    xs[i + 8] = (int) Math.round(bezier(xc, xc + r, xc + r, t));
                    ys[i + 8] = (int) Math.round(bezier(top, top + r / 2, bottom, t));
                    xs[i + 16] = (int) Math.round(bezier(xc + r, xc, xc - r, t));
                    ys[i + 16] = (int) Math.round(bezier(bottom, bottom - 8, bottom, t));
                }
        }
        GraphDraw.drawMultiLines(xs, ys, color, penWidth);
    }


    private static double bezier(double p0, double c, double p1, double t) {
        return (1 - t) * (1 - t) * p0 + 2 * (1 - t) * t * c + t * t * p1;
    }


    /**
     * @return the text shown beside the symbol of the gate
     */
    private static String getTypeLabel(CGateEvent gate) {
        switch (gate.getType()) {
            case AND: return "AND";
            case PRIORITY_AND: return "PAND";
            case OR: return "OR";
            case INHIBIT: return "INHIBIT";
            case COMBINATION: return gate.getM() + "/" + gate.getN();
            case RED_COMBINATION: return gate.getM() + "/" + gate.getN() + " red.";
            case TRANSFER_IN:
                return "from " + (gate.getReferredTreeName().isEmpty() ? "" : gate.getReferredTreeName() + ":") + gate.getReferredGateName()
                        + (gate.getTransferExtension().isEmpty() ? "" : " +" + gate.getTransferExtension());
            default: return "NOT";
        }
    }


    /**
     * @return the name of the generic basic event with the suffix, as in the cut sets
     */
    private static String getEventName(CTreeBasicEvent be) {
        return be.getName() + (be.getSuffix().isEmpty() ? "" : "." + be.getSuffix());
    }


    private FaultTreePresenter$TreeEventVisParams setNewVisParams(ITreeEvent event) {
        FaultTreePresenter$TreeEventVisParams v = new FaultTreePresenter$TreeEventVisParams(null);
        ((CEvent) event).setVisParams(v);
        return v;
    }


    /**
     * @return the lines of results shown above the tree: the values of the top event (if
     *         quantitative) and the number of minimal cut sets; none if the results are not valid
     */
    public ArrayList getResultLines() {
        ArrayList lines = new ArrayList();
        CFaultTree tree = (CFaultTree) model;
        if (!tree.isValuesValid()) { return lines; }
        if (getProject().isFTQuantitative()) {
            lines.add("Q mean = " + Presenter.ExpFormat_1_2.format(tree.getQ_mean()));
            lines.add("Q max = " + Presenter.ExpFormat_1_2.format(tree.getQ_max()));
            lines.add("h mean = " + Presenter.ExpFormat_1_2.format(tree.geth_mean()) + " /h");
            lines.add("F(T) = " + Presenter.ExpFormat_1_2.format(tree.getF_T()));
        }
        if (cutSetCount >= 0) {
            lines.add("Minimal cut sets: " + cutSetCount);
        }
        return lines;
    }


    /**
     * Writes the results of an evaluation to the messages: the top event values, the minimal cut
     * sets (at most MAX_SHOWN_CUT_SETS) and the importance lists.
     */
    void showResults(ArrayList importanceLists) {
        CFaultTree tree = (CFaultTree) model;
        CResultList cutSets = tree.getCutSetList(0);
        cutSetCount = (cutSets == null) ? -1 : cutSets.getNLines();
        StringBuilder s = new StringBuilder("Results of fault tree '" + tree.getName() + "':");
        for (Object line : getResultLines()) {
            s.append(' ').append(line).append(';');
        }
        TextOutput.addText(s.toString(), TextCategories.Info);
        if (cutSets != null) {
            s = new StringBuilder(cutSets.getTitle()).append('\n').append(String.join("\t", cutSets.getColumnHeaders()));
            for (int i = 0; (i < cutSets.getNLines()) && (i < MAX_SHOWN_CUT_SETS); i++) {
                s.append('\n').append(cutSets.getLine(i));
            }
            if (cutSets.getNLines() > MAX_SHOWN_CUT_SETS) {
                s.append("\n... ").append(cutSets.getNLines() - MAX_SHOWN_CUT_SETS).append(" more");
            }
            TextOutput.addText(s.toString(), TextCategories.Info);
        }
        if (importanceLists != null) {
            for (Object list : importanceLists) {
                TextOutput.addText(list.toString(), TextCategories.Info);
            }
        }
    }


    /**
     * The results have been dropped.
     */
    @Override
    public void pChanged(Object source) {
        cutSetCount = -1;
        super.pChanged(source);
    }


    @Override
    public int getWidth100() {
        return X_OFFSET + Math.max(2, countColumns(((CFaultTree) model).getTopGate())) * COLUMN_WIDTH + 5;
    }


    @Override
    public int getHeight100() {
        return TOP_MARGIN + (countRows(((CFaultTree) model).getTopGate())) * ROW_HEIGHT;
    }


    private static int countColumns(ITreeEvent e) {
        if (!(e instanceof CGateEvent) || (((CGateEvent) e).getNChildren() == 0)) { return 1; }
        int n = 0;
        for (Object c : ((CGateEvent) e).getChildren()) { n += countColumns((ITreeEvent) c); }
        return n;
    }


    private static int countRows(ITreeEvent e) {
        int n = 0;
        if (e instanceof CGateEvent) {
            for (Object c : ((CGateEvent) e).getChildren()) { n = Math.max(n, countRows((ITreeEvent) c)); }
        }
        return n + 1;
    }


    /////////////////////////
    // Methods used by the view

    /**
     * @return the fill colour of the selected event, or null
     */
    public Color getSelectedEventColor() {
        IVisParams v = (selectedEvent == null) ? null : selectedEvent.getVisParams();
        return (v instanceof FaultTreePresenter$TreeEventVisParams) ? ((FaultTreePresenter$TreeEventVisParams) v).color : null;
    }


    /////////////////////////
    // Necessary refactoring methods

    @Override
    void adjustSelectionToMarkedGBE() {
        if (ProjectMemberPresenter.markedGBEID > 0) {
            if ((selectedEvent instanceof CTreeBasicEvent) && (((CTreeBasicEvent) selectedEvent).getGenericBasicEvent().getID() != ProjectMemberPresenter.markedGBEID)) {
                setSelectedEvent(null);
            }
        }
    }


    @Override
    void updateEnables() {
        updatingControls = true;

        Presenter.mainWindow.updateZoomMenu(true);
        Presenter.mainWindow.updateFileMenu(true, true, true, true, true, true, true, true, true, true, true);

        // Edit
        CFaultTree tree = (CFaultTree) model;
        CGateEvent parent = (selectedEvent == null) ? null : tree.getParent(selectedEvent);
        int index = (parent == null) ? -1 : parent.getChildren().indexOf(selectedEvent);
        Presenter.mainWindow.updateEditMenuFaultTree(isUndoPossible(), isRedoPossible(), selectedEvent instanceof CGateEvent, selectedEvent != null,
                parent != null, copiedEvent != null, index > 0, (parent != null) && (index < parent.getNChildren() - 1));

        // Export menu
        Presenter.mainWindow.updateExportMenuEventTree(true, true);

        // GBE button/menu
        Presenter.mainWindow.updateGBEMenu(true, selectedEvent instanceof CTreeBasicEvent, selectedEvent instanceof CTreeBasicEvent);

        // Calc button/menu
        Presenter.mainWindow.updateCalcMenuFaultTree(Presenter.progressMonitor == null);

        updatingControls = false;
    }


    @Override
    void updatePropertiesPanel() {
        updatingControls = true;
        if (selectedEvent != null) {
            propertiesPanel.updateDisplayedProperties(selectedEvent);
            Presenter.mainWindow.setPropertiesPanel(propertiesPanel);
        } else {
            super.updatePropertiesPanel();
        }
        updatingControls = false;
    }


    @Override
    final IUndo applyGenericBasicEvent(CGenericBasicEvent gbe) {
        if (!(selectedEvent instanceof CTreeBasicEvent)) { return null; }
        return ((CTreeBasicEvent) selectedEvent).setGenericBasicEvent(gbe).getUndo();
    }

    @Override
    Object getGBESelection() { return selectedEvent; }

    @Override
    void setGBESelection(Object o) { setSelectedEvent((ITreeEvent) o); }


    /////////////////////////
    // Commands that are applied for model utilization

    /**
     * Adds a new OR gate under the selected gate; its name is asked for and must not be used by
     * another gate of the tree.
     */
    public void addGate() {
        if (!(selectedEvent instanceof CGateEvent)) {
            MainWindow.setStatusText("No gate selected.");
            return;
        }
        CFaultTree tree = (CFaultTree) model;
        String gateName = JOptionPane.showInputDialog(Presenter.mainWindow, "Please enter the name of the new gate:", "Create new gate", JOptionPane.PLAIN_MESSAGE);
        if (gateName == null) { return; }
        while (gateName.trim().isEmpty() || (tree.getGate(gateName.trim()) != null)) {
            gateName = JOptionPane.showInputDialog(Presenter.mainWindow, "A gate needs a name that no other gate of the tree has.\nPlease enter another name.", "Create new gate", JOptionPane.PLAIN_MESSAGE);
            if (gateName == null) { return; }
        }
        CGateEvent gate = new CGateEvent(tree, gateName.trim(), GateTypes.OR);
        setNewVisParams(gate);
        addEvent(gate);
    }


    /**
     * Adds a basic event under the selected gate. Uses the latest generic basic event of the
     * model's package or, if there is none, of the global package.
     */
    public void addBasicEvent() {
        if (!(selectedEvent instanceof CGateEvent)) {
            MainWindow.setStatusText("No gate selected.");
            return;
        }
        CGenericBasicEvent gbe = getLatestGBE();
        if (gbe == null) {
            return;
        }
        CTreeBasicEvent be = new CTreeBasicEvent((CFaultTree) model, gbe);
        setNewVisParams(be);
        addEvent(be);
    }


    private void addEvent(ITreeEvent event) {
        run(new FaultTreePresenter$AddEventCommand(this, this, (CGateEvent) selectedEvent, event));
    }


    /**
     * Delete the selected event with its inputs. The top gate cannot be deleted.
     */
    @Override
    public void delete() {
        if (selectedEvent == null) {
            MainWindow.setStatusText("Nothing selected.");
            return;
        }
        CGateEvent parent = ((CFaultTree) model).getParent(selectedEvent);
        if (parent == null) {
            MainWindow.setStatusText("The top gate cannot be deleted.");
            return;
        }
        run(new FaultTreePresenter$RemoveEventCommand(this, this, parent, selectedEvent));
    }


    /**
     * Move the selected event left or right among the inputs of its gate.
     * @param direction Right or left
     */
    @Override
    public void move(ProjectModelPresenter$Directions direction) {
        if ((selectedEvent == null) || (((CFaultTree) model).getParent(selectedEvent) == null)) {
            MainWindow.setStatusText("No input of a gate selected. Cannot move.");
            return;
        }
        int shift;
        switch (direction) {
            case LEFT: shift = -1; break;
            case RIGHT: shift = 1; break;
            default:
                MainWindow.setStatusText("Events can be moved left or right only.");
                return;
        }
        run(new FaultTreePresenter$MoveEventCommand(this, this, selectedEvent, shift));
    }


    /**
     * Copy the selected event to the clipboard and delete it. The top gate cannot be cut.
     * @return null if nothing has been cut
     */
    @Override
    public String cut() {
        if ((selectedEvent == null) || (((CFaultTree) model).getParent(selectedEvent) == null)) {
            MainWindow.setStatusText("No input of a gate selected. Cannot cut.");
            return null;
        }
        String s = copy();
        delete();
        return s;
    }


    /**
     * Copy the selected event (with its inputs) to the internal clipboard.
     * @return "paste fault tree event" if an event has been copied, null otherwise
     */
    @Override
    public String copy() {
        if (selectedEvent == null) {
            MainWindow.setStatusText("No event selected.");
            return null;
        }
        MainWindow.setStatusText("");
        // The clipboard holds its own copy, so later edits of the tree do not change it.
        copiedEvent = duplicate(selectedEvent, (CFaultTree) model);
        updateEnables();
        return "paste fault tree event";
    }


    /**
     * Paste a copy of the clipboard as new input of the selected gate.
     */
    @Override
    public void paste() {
        if (!(selectedEvent instanceof CGateEvent)) {
            MainWindow.setStatusText("No gate selected. Cannot paste.");
            return;
        }
        if (copiedEvent == null) {
            MainWindow.setStatusText("Nothing to paste.");
            return;
        }
        ITreeEvent clone = duplicate(copiedEvent, (CFaultTree) model);
        // The clipboard is shared between trees: the basic events take the generic basic events
        // this tree's package sees.
        ArrayList events = new ArrayList();
        collectEvents(clone, events);
        for (Object o : events) {
            if (!(o instanceof CTreeBasicEvent)) { continue; }
            CTreeBasicEvent be = (CTreeBasicEvent) o;
            CGenericBasicEvent gbe = model.getPackage().getGenericBasicEventInclGlobal(be.getName());
            if (gbe == null) {
                MainWindow.setStatusText("Generic basic event '" + be.getName() + "' is not available in this package. Cannot paste.");
                return;
            }
            be.setGenericBasicEvent(gbe);
        }
        addEvent(clone);
    }


    private static ITreeEvent duplicate(ITreeEvent event, CFaultTree tree) {
        if (event instanceof CGateEvent) {
            return new CGateEvent(tree, (CGateEvent) event);
        }
        return new CTreeBasicEvent(tree, (CTreeBasicEvent) event);
    }


    private static void collectEvents(ITreeEvent event, ArrayList out) {
        out.add(event);
        if (event instanceof CGateEvent) {
            for (Object c : ((CGateEvent) event).getChildren()) { collectEvents((ITreeEvent) c, out); }
        }
    }


    /////////////////////////
    // Event handlers for components in the properties panel

    /**
     * Set the type of the selected gate.
     */
    public void gateTypeButtonPressed(FaultTreePresenter$GateTypeButtons button) {
        if (updatingControls || !(selectedEvent instanceof CGateEvent)) { return; }
        run(new FaultTreePresenter$ChangeGateEventCommand(this, this, (CGateEvent) selectedEvent, button, false));
    }


    /**
     * Set a text value of the selected gate.
     */
    public void gateStringValueChanged(FaultTreePresenter$GateEventStringValues valueID, String s) {
        if (updatingControls || !(selectedEvent instanceof CGateEvent)) { return; }
        run(new FaultTreePresenter$ChangeGateEventCommand(this, this, (CGateEvent) selectedEvent, valueID, s));
    }


    /**
     * Set m or n of the selected gate.
     */
    public void gateIntegerValueChanged(FaultTreePresenter$GateIntegerValues valueID, String s) {
        if (updatingControls || !(selectedEvent instanceof CGateEvent)) { return; }
        run(new FaultTreePresenter$ChangeGateEventCommand(this, this, (CGateEvent) selectedEvent, valueID, s));
    }


    /**
     * Set the generic basic event of the selected basic event.
     * @param genericBasicEventName
     */
    public void gbeNameComboBoxStateChanged(String genericBasicEventName) {
        if (updatingControls) { return; }
        if (!(selectedEvent instanceof CTreeBasicEvent)) {
            MainWindow.setStatusText("No basic event selected.");
            return;
        }
        CGenericBasicEvent gbe = model.getPackage().getGenericBasicEventInclGlobal(genericBasicEventName);
        if (gbe == null) {
            MainWindow.setStatusText("Error: Cannot find GBE with this name.");
            return;
        }
        run(new FaultTreePresenter$ChangeTreeBasicEventCommand(this, this, (CTreeBasicEvent) selectedEvent, gbe));
    }


    /**
     * Set the qualitative text or the suffix of the selected basic event.
     */
    public void treeBasicEventStringValueChanged(FaultTreePresenter$TreeBasicEventStringValues valueID, String s) {
        if (updatingControls || !(selectedEvent instanceof CTreeBasicEvent)) { return; }
        run(new FaultTreePresenter$ChangeTreeBasicEventCommand(this, this, (CTreeBasicEvent) selectedEvent, valueID, s));
    }


    /**
     * Set the fill colour of the selected event.
     */
    public void eventColorChanged(Color color) {
        if (updatingControls || (selectedEvent == null) || (color == null) || color.equals(getSelectedEventColor())) { return; }
        Command command = new FaultTreePresenter$ChangeColorCommand(this, this, selectedEvent, color);
        if (command.execute().code == EditReturn$Editcodes.CHANGED_NO_UNDO) {
            addCommand(command);
        }
    }


    /**
     * Set how the fault tree is evaluated: steady state or transient. As the layout values, the
     * evaluation settings bypass the undo history.
     */
    public void evaluationModeChanged(EvaluationModes mode) {
        if (updatingControls) { return; }
        if (((CFaultTree) model).setEvaluationMode(mode)) {
            modelChanged();
            updateEverything();
        }
    }


    /**
     * Set the interval time of a transient evaluation; a text that is no positive number sets the
     * default (mission time / 1000).
     */
    public void intervalTimeChanged(String s) {
        if (updatingControls) { return; }
        double dt = Conversions.s2d(s, -1d);
        if (((CFaultTree) model).setIntervalTime(dt > 0 ? dt : -1d)) {
            modelChanged();
            updateEverything();
        }
    }


    /**
     * Set how the unavailabilities of the basic events and the cut sets are combined.
     */
    public void unavailabilityModeChanged(FTUnavailabilityModes mode) {
        if (updatingControls) { return; }
        if (((CFaultTree) model).setFTUnavailabilityMode(mode)) {
            modelChanged();
            updateEverything();
        }
    }


    /**
     * Evaluate the fault tree in a background task. A mission time of 0 is refused.
     */
    public void calc() {
        if (Presenter.progressMonitor != null) {
            MainWindow.setStatusText("Some evaluation task is already running. Cannot evaluate fault tree.");
            return;
        }
        if (getProject().getSystemLifeTime() <= 0) {
            MainWindow.setStatusText("Mission time <= 0. Cannot evaluate fault tree.");
            TextOutput.addText("Error in model '" + model.getName() + "': Mission time <= 0. Cannot evaluate.", TextCategories.Error);
            return;
        }
        MainWindow.setStatusText("");
        // Must be set before execute(), because doInBackground returns FALSE when no monitor
        // exists.
        Presenter.progressMonitor = new ProgressMonitor(Presenter.mainWindow, "Evaluation...", model.getName() + ":");
        evaluationTask = new FaultTreePresenter$EvaluationTask(this);
        evaluationTask.tree = (CFaultTree) model;
        evaluationTask.execute();
        Presenter.progressMonitor.setVisible(true);
    }

    /**
     * Converts the fault tree to a Markov model of its package and opens it.
     * @return the presenter of the Markov model, null if the tree cannot be converted
     */
    public MarkovPresenter convertToMarkovModel() {
        CMarkovModel mm = ((CFaultTree) model).toMarkovModel();
        if (mm == null) {
            MainWindow.setStatusText("Fault tree '" + model.getName() + "' cannot be converted to a Markov model.");
            return null;
        }
        MarkovPresenter m = new MarkovPresenter(mm, file.getParentFile());
        Presenter.addMember(m);
        Presenter.setActivePresenter(m);
        MainWindow.setStatusText("Markov model '" + mm.getName() + "' made from '" + model.getName() + "'.");
        return m;
    }

}
