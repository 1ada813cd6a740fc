package presenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;

import model.CGenericBasicEvent;
import model.CPackage;
import model.CProject;
import model.CProject$EventTreeModes;
import model.Conversions;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParams;
import model.IVisParamsLoader;
import model.eventtree.CCase;
import model.eventtree.CCondition;
import model.eventtree.CCrotch;
import model.eventtree.CDamage;
import model.eventtree.CEventTree;
import model.eventtree.CGenericDamage;
import model.eventtree.IConsequence;

import org.jdom2.Element;

import view.EventTreeCasePropertiesPanel;
import view.EventTreeConditionPropertiesPanel;
import view.EventTreeDamagePropertiesPanel;
import view.EventTreeGraphicPanel;
import view.GraphicScrollPane;
import view.MainWindow;

/**
 * Presenter class for model of type event tree.
 */
public class EventTreePresenter extends ProjectModelPresenter implements IVisParamsLoader {
    
    /**
     * Used for the selected crotch, case edge or damage; the other two constants exist so both
     * roles can be recoloured separately.
     */
    private static final Color blackColor = Color.BLACK;
    private static final Color blueColor = Color.BLUE;
    private static final Color highlightColor = Color.BLUE;
    
    
    
    
    // Positions/dimensions of elements.
    int conditionWidth = 150; // also read by the visualization parameter classes
    /**
     * A value from the model file is accepted only within 0 to 1000, but visIntegerValueChanged
     * accepts any parsed integer.
     */
    private int xOffset = 5; // x-coordinate of the diagram origin
    private int yOffset = 5; // y-coordinate of the diagram origin

    private GraphicScrollPane scrollPane;
    private EventTreeGraphicPanel graphicPanel;
    /**
     * Static, so every event tree presenter shares one case panel; updateDisplayedProperties is
     * passed the current presenter on each use.
     */
    private static final EventTreeCasePropertiesPanel casePropertiesPanel = new EventTreeCasePropertiesPanel();    
    private EventTreeConditionPropertiesPanel conditionPropertiesPanel;
    private EventTreeDamagePropertiesPanel damagePropertiesPanel;

    /**
     * Holds the most recent evaluation; calc() keeps another one from starting while
     * Presenter.progressMonitor is non-null.
     */
    private EventTreePresenter$EvaluationTask evaluationTask; // Task for evaluation to be run in separate thread
    
   
    /**
     * Object that is known here to be selected. Either a CCase, a CCrotch, a CDamage, or null.
     * Higher order selections such as CCondition or CEventTree are selected 
     * by corresponding selected child objects and do not need to be held explicitly here.
     */
    private CCase selectedCase = null;
    /**
     * selectObject derives all three fields from one object, so selecting any one of them clears
     * the other two.
     */
    private CCrotch selectedCrotch = null;
    private CDamage selectedDamage = null; // only if selectedCase and selectedCrotch are null
    /**
     * Object copied into clipboard.
     */
    private static CDamage copiedDamage = null;
        
    /**
     * Damages are drawn in 32-pixel rows. Number of rows drawn, needed to calculate the diagram height. 
     */
    private int damageRowCount = 0;
    
    /**
     * Emptied at the start of every draw().
     */
    private final TreeMap drawnItems = new TreeMap();
    
    
    
    
    /////////////////////////
    // Constructor
    
    /**
     * Constructor for a new event tree.
     * @param etree Event tree model
     * @param projectFile Directory in which the model file is placed
     */
    public EventTreePresenter(CEventTree etree, File projectFile) {
        // The model file is "<tree name>.etf" inside projectFile, which matches
        // getFileNameExtension().
        super(new File(projectFile, etree.getName() + ".etf"), true);
        // Reset to false so that any early return below leaves the presenter marked as failed; it
        // is set to true only once everything is wired up.
        if (!creationSucceeded) { return; }
        creationSucceeded = false;
        
        model = etree;
        scrollPane = new GraphicScrollPane(this);
        graphicPanel = new EventTreeGraphicPanel(this);         
        scrollPane.setViewComponent(graphicPanel); 
        conditionPropertiesPanel = new EventTreeConditionPropertiesPanel(this);
        damagePropertiesPanel = new EventTreeDamagePropertiesPanel(this);
        // Registered with both the project and the tree so that changes from either side reach
        // this presenter.
        getProject().addChangeListener(this);
        model.addChangeListener(this);
        creationSucceeded = true;
    }    
        
    
    /**
     * Constructor that loads the event tree from its model file.
     * @param modelFile Model file
     */
    public EventTreePresenter(File modelFile) {
        // Same pattern as the other constructor: creationSucceeded becomes true only at the very
        // end.
        super(modelFile, false);
        if (!creationSucceeded) { return; }
        creationSucceeded = false;
        
        // Read model file
        Element pamElement = Presenter.readModelFile(file);
        // An unreadable file leaves creationSucceeded false.
        if (pamElement == null) { return;}
        
        // get package that belongs to this model
        String packageName;
        // A file directly in the project directory belongs to the project's own package; otherwise
        // the package is named after the containing folder, so ".../proj/sub/a.etf" goes to
        // package "sub".
        if (modelFile.getParentFile().equals(Presenter.getProjectDirectory())) {
            packageName = getProject().getProjectName();
        }
        else {
            packageName = modelFile.getParentFile().getName(); 
        }
        CPackage pkg = getProject().getPackage(packageName);

        // modelName: strip off file name extension to get model name
        String modelFileName = modelFile.getName();
        // "brake.etf" yields "brake"; only the last extension is stripped, so "a.b.etf" yields
        // "a.b".
        String modelName = modelFileName.substring(0, modelFileName.lastIndexOf("."));
        
        // create model and convert from XML to Java object
        model = new CEventTree(pkg, pamElement, modelName, this);
        // Returns before pkg.addModel, so a tree that failed to convert is never registered in the
        // package.
        if (model.getStatus() != CProject.CreationStates.OK) {return;}
        pkg.addModel(model);

        // read layout settings
        loadLayoutSettings(pamElement);
        
        // set presenters for panels using this presenter
        scrollPane = new GraphicScrollPane(this);
        graphicPanel = new EventTreeGraphicPanel(this);         
        scrollPane.setViewComponent(graphicPanel); 
        conditionPropertiesPanel = new EventTreeConditionPropertiesPanel(this);
        damagePropertiesPanel = new EventTreeDamagePropertiesPanel(this);
                
        // add to project
        getProject().addChangeListener(this);
        // add to model
        model.addChangeListener(this);
        
        creationSucceeded = true;
    }    
    
     
    @Override
    public final String getFileNameExtension() {
        return "etf";
    }
    
     
    @Override
    public String getPresenterTypeDialogString() {
        return "Event tree";
    }    
    
    
    @Override
    public Icon getIcon() {
    	// A new ImageIcon is created on every call.
    	return new ImageIcon(EventTreePresenter.class.getResource("/view/resources/eventtree_icon.png"));
    }    
    
    
    @Override
    public IVisParams loadVisParams(Element item) {
        // Elements whose name starts with "graph" are checked first and give crotch parameters;
        // otherwise an "id" ending in "Damage" gives damage parameters, and anything else gives
        // null.
        if (item == null) { return null; }
        if (item.getName().startsWith("graph")) {
            return new EventTreePresenter$CrotchVisParams(this, item);
        }
        if (item.getAttributeValue("id").endsWith("Damage")) {
            return new EventTreePresenter$DamageVisParams(this, item);
        }
        return null;
    }    
     
    
    @Override
    final boolean reload() {
        // The changed flags are cleared before re-reading, so a failed read below still leaves the
        // presenter marked unmodified.
        super.reload();
        if (!(model instanceof CEventTree)) {return false;}
        CEventTree tree = (CEventTree) model;
        
        tree.clearChanged();
        modified = false;
        
        // Read model file
        Element pamElement = Presenter.readModelFile(file);
        if (pamElement == null) { return false;}
        
        // On failure the undo history and selection are left as they were.
        if (!tree.reload(pamElement, this)) {return false;}
            
        // read settings
        loadLayoutSettings(pamElement);

        // Undo commands hold references to model objects captured before the reload, so the
        // history is dropped.
        resetHistory();
        
        // The selection is cleared for the same reason, since it may refer to objects from before
        // the reload.
        selectedCase = null;
        selectedCrotch = null;
        selectedDamage = null;
        
        Presenter.refreshAfterReload(this);
        
        return true;
    }    
    
    
    @Override
    final void afterSave() {        
    }    
    

    /**
     * Reads the "data" entries written by saveLayoutSettings; keys are matched case-insensitively.
     * Values outside the accepted range are ignored and the current value is kept: offsets 0 to
     * 1000, condition width 50 to 200. For example, YOFFSET 1200 leaves yOffset at 5. Always
     * returns true.
     */
    private boolean loadLayoutSettings(Element pamElement) {
        boolean success = true;
        int value;
		for (Element item : pamElement.getChildren("data", CEventTree.ETNS)) { // "data" may occur multiple times
			final String s;
			if ((s = item.getAttributeValue("key")) == null) {continue;} // "data" contains no attribute "key"
            switch (s.toUpperCase()) {
                case ("XOFFSET"):
                    if (((value = Integer.valueOf(item.getText())) < 0) || (value > 1000)) {break;}
                    xOffset = value;
                    break;
                case ("YOFFSET"):
                    if (((value = Integer.valueOf(item.getText())) < 0) || (value  > 1000)) {break;}
                    yOffset = value;
                    break;
                case ("CONDITIONWIDTH"):
                    if (((value = Integer.valueOf(item.getText())) < 50) || (value > 200)) {break;}
                    conditionWidth = value;
                    break;
            }
        }
        
        return success;
    }
    
    
    /**
     * Writes the three keys that loadLayoutSettings reads back. Any value set through
     * visIntegerValueChanged is saved as is, even if the loader would reject it.
     */
    @Override
    final void saveLayoutSettings(Element e) {
        // X-Offset      
        Element layoutSettingElement = new Element("data", CEventTree.ETNS);
        layoutSettingElement.setAttribute("key", "XOFFSET");
        layoutSettingElement.setText(Integer.toString(xOffset));
        e.addContent(layoutSettingElement);

        // Y-Offset        
        layoutSettingElement = new Element("data", CEventTree.ETNS);
        layoutSettingElement.setAttribute("key", "YOFFSET");
        layoutSettingElement.setText(Integer.toString(yOffset));
        e.addContent(layoutSettingElement);
        
        // Condition width      
        layoutSettingElement = new Element("data", CEventTree.ETNS);
        layoutSettingElement.setAttribute("key", "CONDITIONWIDTH");
        layoutSettingElement.setText(Integer.toString(conditionWidth));
        e.addContent(layoutSettingElement);     
    }

    
    @Override
    final void clearStaticVariables() {
        // The clipboard is static and shared by all event tree presenters, so it is cleared here
        // rather than per instance.
        copiedDamage = null;
    }    
    
    
   /////////////////////////
    // Event handlers for user interactions with the graphics panel
    
    /**
     * Select the object that is clicked on.
     * If a case is double clicked and the case refers to a different model, 
     * then switch to the other model.  
     * @param event Mouse event
     */
    public void mouseClicked(MouseEvent event) {
        // Screen coordinates are divided by the zoom to get diagram coordinates; at zoom 2.0 a
        // click at x=300 maps to 150.
        int x = (int) (event.getX() / zoom); // correct for zoom
        int y = (int) (event.getY() / zoom); 
        CEventTree tree = (CEventTree) model;
        
        // First tries the case edges, crotch edges and damage boxes.
        Object clickedObject = findConsequenceAt(tree.getFirstConsequence(), x, y);
        
        // Fallback for clicks on empty space. It walks only down consequence 0 of each crotch,
        // which is the top path, and ignores y. If x lies strictly inside the column to the left
        // of a crotch's vertical line, the crotch owning that column (the parent) is selected.
        // Past the last crotch on that path, the parent of the damage is selected. The first
        // column yields null. A crotch without CrotchVisParams also ends the search with null.
        if (clickedObject == null) { // search crotches and return parent crotch
            CCrotch c;
            IConsequence con = tree.getFirstConsequence();
            while (true) { 
                if (con instanceof CCrotch) {
                    CCrotch cr = (CCrotch) con;
                    IVisParams v = cr.getVisParams();
                    if (v instanceof EventTreePresenter$CrotchVisParams) {
                        Point point = ((EventTreePresenter$CrotchVisParams) v).position;
                        if ((x > point.x) && (x < point.x + conditionWidth)) {
                            c = cr.getParentCrotch();
                            break;
                        }
                        con = cr.getConsequence(0);
                        continue;
                    }
                } else if (con instanceof CDamage) {
                    c = con.getParentCrotch();
                    break;
                }
                c = null;
                break;
            }
            clickedObject = c;
        }
        
        // Every single click replaces the selection, and a click on empty space deselects
        // everything.
        if (event.getClickCount() == 1) {
            selectObject(clickedObject);
            updateEnables();
            updatePropertiesPanel();
        } 
        else if ((event.getClickCount() == 2) && (clickedObject instanceof CCase)) {
            CCase c = (CCase) clickedObject;
            if (c.isLink()) {
                Presenter.setActivePresenter(Presenter.getPresenter(c.getGenericBasicEvent().getLinkedSystemModel())); 
            }
        } 
        // Repaints after every click, including double clicks that do nothing.
        updateGraphicsPanel();
    }
    
    
    /**
     * Called when description of condition is edited.
     * @param e Document event of the edited text
     */
    public void setConditionDescription(DocumentEvent e) {
        // Stays empty if the document text cannot be read.
        String description = "";
        try {
            description = e.getDocument().getText(0, (e.getDocument()).getLength());
        } catch (BadLocationException exception) {}
                                
        if (selectedCrotch != null) {
            CCrotch crotch = selectedCrotch;
            // description before the change
            String oldDescription = crotch.getCondition().getDescription(Presenter.getSelectedLanguageString());
            
            // do command
            EventTreePresenter$ChangeConditionDescriptionCommand command = new EventTreePresenter$ChangeConditionDescriptionCommand(this, this, crotch, description);
            // Each keystroke fires a DocumentEvent, and the command is applied immediately.
            // NOT_CHANGED adds nothing to the history.
            if (command.execute().code == EditReturn$Editcodes.CHANGED_NO_UNDO) { // no undo but update
                // merge commands
                Command c = getLastCommand();
                // When the last command already edits this crotch's description, only its new text
                // is updated. A whole typing session therefore becomes one undo step, which
                // restores the text from before the first keystroke.
                if (c instanceof EventTreePresenter$ChangeConditionDescriptionCommand) {
                    EventTreePresenter$ChangeConditionDescriptionCommand ecd = (EventTreePresenter$ChangeConditionDescriptionCommand) c;
                    if ((ecd.ownerPresenter == this) && (ecd.crotch == crotch)) {
                        ecd.newDescription = description;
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

    
    /**
     * Called when description of generic damage is edited.
     * @param e Document event of the edited text
     */
    public void setDamageDescription(DocumentEvent e) {
        // Stays empty if the document text cannot be read.
        String description = "";
        try {
            description = e.getDocument().getText(0, (e.getDocument()).getLength());
        } catch (BadLocationException exception) {}
                                
        if (selectedDamage != null) {
            CDamage d = selectedDamage;
            // description before the change
            String oldDescription = d.getGenericDamage().getDescription(Presenter.getSelectedLanguageString());
            
            // do command
            EventTreePresenter$ChangeGenDamageDescriptionCommand command = new EventTreePresenter$ChangeGenDamageDescriptionCommand(this, this, d, description);
            // Same merging as setConditionDescription: consecutive edits of the same damage's
            // generic damage description become one undo step.
            if (command.execute().code == EditReturn$Editcodes.CHANGED_NO_UNDO) { // no undo but update
                // merge commands
                Command c = getLastCommand();
                if (c instanceof EventTreePresenter$ChangeGenDamageDescriptionCommand) {
                    EventTreePresenter$ChangeGenDamageDescriptionCommand ecd = (EventTreePresenter$ChangeGenDamageDescriptionCommand) c;
                    if ((ecd.ownerPresenter == this) && (ecd.damage == d)) {
                        ecd.newDescription = description;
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
        // Deselect the case if it does not use the given GBE.
        if ((selectedCase != null) && (selectedCase.getGenericBasicEvent() != gbe)) {
            selectedCase = null;
        }
        markedGBEID = gbe.getID();
        updateEverything();
    }
      
    
    @Override
    public CGenericBasicEvent getSelectedGBE() {
        if (selectedCase != null) {return selectedCase.getGenericBasicEvent();}
        return null;
    }
    
    
    /**
     * Select a object.  
     * Mostly called from within EventTreePresenter.
     * @param o Selected object. Use null if nothing is selected.
     */
    final void selectObject(Object o) {
        // A CGenericBasicEvent marks that event without selecting a case. Any other type,
        // including a CCondition, clears the case selection and sets markedGBEID to -1.
        if (o instanceof CCase) {
            selectedCase = (CCase) o;
            markedGBEID = selectedCase.getGenericBasicEvent().getID();
        } else if (o instanceof CGenericBasicEvent) {
            selectedCase = null;
            markedGBEID = ((CGenericBasicEvent) o).getID();
        } else {
            selectedCase = null;
            markedGBEID = -1;
        }
        
        if (o instanceof CCrotch) {
            selectedCrotch = (CCrotch) o;
        } else {
            selectedCrotch = null;
        }

        if (o instanceof CDamage) {
            selectedDamage = (CDamage) o;
        } else {
            selectedDamage = null;
        }
        
        // Refreshes controls, the properties panel and the diagram after every selection change.
        updateEverything();
    }
    
 
    @Override
    public Component getGraphicComponent() {
        return scrollPane;
    }
    
    

    /////////////////////////
    // Graphical diagram drawing

    @Override
    boolean draw() { 
        boolean success = true;
        
        drawnItems.clear();        
        int xText;

 
        // Overall risk
        if (Presenter.isHeaderVisible()) {
            // The header texts start at x=5 and do not follow xOffset.
            int yText = getHeaderTextY(5, 8);     
            CEventTree tree = (CEventTree) model;
            if (tree.isValuesValid()) {
                if (Presenter.isRiskMode()) {
                    // Risk mode shows the computed risk; the other mode shows the accepted risk
                    // and the THR on two lines 12 pixels apart.
                    GraphDraw.drawText("risk = " + Presenter.ExpFormat_1_2.format(tree.getRisk()) + " DE/h", 5, yText, Color.BLACK, GraphDraw$TextAlign.LEFT, 11); 

                } else {
                    GraphDraw.drawText("accept. risk = " + Presenter.ExpFormat_1_1.format(tree.getMaxRisk()) + " DE/h", 5, yText, Color.BLACK, GraphDraw$TextAlign.LEFT, 11); yText += 12;
                    GraphDraw.drawText("THR = " + Presenter.ExpFormat_1_1.format(tree.getTHR()) + "/h", 5, yText, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
                }
            }
            
            // Conditions
            for (int i = 0; i <tree.getNConditions(); i++) {
                Color color = Color.BLACK;
                if ((selectedCrotch != null) && (selectedCrotch.getCondition() == tree.getCondition(i))) {
                    color = blueColor;
                }
                // Condition i is labelled over column i+1, because column 0 holds the root line.
                // With width 150 and xOffset 5, condition 0 is centred at x=230.
                xText = xOffset + (i+1) * conditionWidth; 
                yText = 10; 
                GraphDraw.drawText(tree.getCondition(i).getName(), xText + conditionWidth/2, yText, color, GraphDraw$TextAlign.CENTER, 12); yText += 12;          
                GraphDraw.drawMultilineText(tree.getCondition(i).getDescription(Presenter.getSelectedLanguageString()), xText + conditionWidth/2, yText, color, GraphDraw$TextAlign.CENTER, 10, 5);
            }
        }        
        // Must be reset before the recursion, because drawDamage increments it for each damage
        // row; rows are numbered from 1.
        damageRowCount = 0;        
        
        // Draw tree by calling drawDamage() or drawCrotch() recursively
        double yRootPosition; // y-position of top node in relative coordinates
        // The root is either a crotch or a single damage with no conditions.
        IConsequence c = ((CEventTree) model).getFirstConsequence();
        if (c instanceof CCrotch) {
            yRootPosition = drawCrotch((CCrotch) c, 1);
        } else { // single damage
            yRootPosition = drawDamage((CDamage) c, 1);
        }

        // Draw/highlight root
        int penWidth = 1;
        Color lineColor = Color.BLACK;
        // With nothing selected, the tree itself counts as selected and the root line is
        // highlighted.
        if ((selectedCase == null) && (selectedCrotch == null) && (selectedDamage == null)) {
            penWidth = 2;
            lineColor = Color.BLUE;
        }                    
        // Row-to-pixel mapping shared by all drawing: y = row*32 + yOffset + 40. The line sits 9
        // pixels lower. For example, row 2.5 with yOffset 5 gives y 125 and the line at 134.
        int iY = (int) (yRootPosition * 32) + yOffset + 40;                                                    
        GraphDraw.drawLine(xOffset, iY + 9, xOffset + conditionWidth, iY + 9, lineColor, penWidth);      
        
        // Name of event tree
        GraphDraw.drawText(model.getName(), xOffset, iY - 3, lineColor, GraphDraw$TextAlign.LEFT, 11);
        
        // Frequency of event tree
        String s;
        if (Presenter.isRiskMode()) {
            s = Presenter.ExpFormat_1_2.format(((CEventTree) model).getActFrequency());
        } else {
            s = Presenter.ExpFormat_1_2.format(((CEventTree) model).getTHR());
        }
         GraphDraw.drawText(s + "/h", xOffset, iY + 12, lineColor, GraphDraw$TextAlign.LEFT, 11);

        return success;
    }
    

    /**
     * Draw damage node.
     * @param damage Damage
     * @param iColumn Column (condition)
     * @return Row number (used to draw rest of tree)
     */
    private double drawDamage(CDamage damage, int iColumn) {
        Color drawColor = blackColor;
        Color textColor;
        float penWidth = 0.5f;
        // The selected damage is drawn thick and blue. Other damages that share its generic damage
        // get the highlight colour at normal width.
        if (damage == selectedDamage) {
            drawColor = blueColor;
            penWidth = 2.0f;
            textColor = blueColor;
        } else if (selectedDamage != null && damage.getGenericDamage() == selectedDamage.getGenericDamage()) {
            drawColor = highlightColor;
            textColor = highlightColor;
        } else {
            textColor = blackColor;
        }
        
        // position of box
        int iDraw = iColumn * conditionWidth + xOffset;
        // Incremented before use, so the first damage goes in row 1. With yOffset 5 that is y = 40
        // + 5 + 32 = 77.
        damageRowCount++;
        int iY = 40 + yOffset + damageRowCount * 32;
        

        // Save position and size of box for selection in mouse click event handler
        IVisParams vParams = damage.getVisParams();
        // Existing parameters are kept so that eventColor survives. The position is refreshed on
        // every draw because hit testing relies on it.
        if (vParams instanceof EventTreePresenter$DamageVisParams) {
            ((EventTreePresenter$DamageVisParams) vParams).position = new Point(iDraw, iY);
        } else {
            damage.setVisParams(new EventTreePresenter$DamageVisParams(this, new Point(iDraw, iY)));
        }
        
        // Draw damage box
        vParams = damage.getVisParams();
        // The 16-pixel box height must match DamageVisParams.isInside.
        GraphDraw.drawRect(iDraw, iY, conditionWidth, 16, ((EventTreePresenter$DamageVisParams) vParams).eventColor, drawColor, penWidth);
        
        // Name of generic damage
        GraphDraw.drawText(damage.getName(), iDraw + conditionWidth/2, iY+3, textColor, GraphDraw$TextAlign.CENTER, 10);
        
        // Risk of path
        if ((damage.getPathRisk() >= 0) && model.isValuesValid()) {
            String s = Presenter.ExpFormat_1_2.format(damage.getPathRisk()) + " DE/h";
            GraphDraw.drawText(s, iDraw + conditionWidth, iY + 17, textColor, GraphDraw$TextAlign.RIGHT, 10);
        }
        
        // Severity (damage equivalent) of damage
        GraphDraw.drawText(Presenter.NoExpFormat_to9_to4.format(damage.getSeverity()) + " DE", iDraw, iY + 17, textColor, GraphDraw$TextAlign.LEFT, 10);
        
        // Returned as a double so that crotches can sit between rows.
        return damageRowCount;
    }

    
    /**
     * Draw crotch and consequences (embedded within the crotch).
     * @param crotch Crotch
     * @param iColumn Column (condition)
     * @return Row position of the crotch, midway between its first and last consequence
     */
    private double drawCrotch(CCrotch crotch, int iColumn) {
        // Holds one row per consequence for the vertical line; the code reads index 0 and the last
        // index.
        double[] yConsequencePosition = new double[crotch.getNConsequences()]; // used to draw and store vertical connection line
        
        // Draw conditional edges and draw consequences
        int iDraw = iColumn * conditionWidth + xOffset;
        CCondition condition = crotch.getCondition();  
        // Consequences are drawn top to bottom, each taking the rows after the previous one, so
        // the layout is depth first.
        for (int i=0; i < crotch.getNConsequences(); i++) {
            // Draw consequence (which in turn draws the rest of the tree)
            IConsequence c = crotch.getConsequence(i);
            if (c instanceof CCrotch) {
                yConsequencePosition[i] = drawCrotch((CCrotch) c, iColumn + 1);
            } else {
                yConsequencePosition[i] = drawDamage((CDamage) c, iColumn + 1);
            }
            
            // y-coordinate of the horizontal edge of this consequence
            int yDraw = (int) (yConsequencePosition[i] * 32) + yOffset + 40;                                

            // draw case name above lines for conditional edges
            Color lineColor = blackColor;
            int penWidth = 1;
            // An "always" crotch has no case labels; every edge shows "always" and p=1.0 and is
            // highlighted with the crotch.
            if (crotch.isAlways()) {
                if (crotch == selectedCrotch) {
                    lineColor = blueColor;
                    penWidth = 2;
                }
                GraphDraw.drawText("always", iDraw + 5, yDraw - 3, lineColor, GraphDraw$TextAlign.LEFT, 10);
                GraphDraw.drawText("p=1.0", iDraw + 5, yDraw + 12, lineColor, GraphDraw$TextAlign.LEFT, 10);
            }
            else {
                // Edge i, for i up to n-2, belongs to case i. The last edge has no case of its own
                // and is highlighted with the crotch. findConsequenceAt uses the same mapping.
                if (i < crotch.getNConsequences() - 1) {
                    if (condition.getCase(i) == selectedCase) {
                        lineColor = highlightColor;
                        penWidth = 2;
                    }
                } else {
                    if (crotch == selectedCrotch) {
                        lineColor = blueColor;
                        penWidth = 2;
                    }
                }      
                
                String name = condition.getCaseName(i);
                CCase edgeCase = condition.getCase(i);
                // A linked case also shows the report page of the linked model when one is known.
                if ((edgeCase != null) && edgeCase.isLink()) {
                    String s = Presenter.getReportPage(edgeCase.getGenericBasicEvent().getLinkedSystemModel());
                    if (s != null) {
                        name = name + ", " + s;
                    }
                }
                GraphDraw.drawText(name, iDraw + 5, yDraw - 3, lineColor, GraphDraw$TextAlign.LEFT, 10);
    
                // draw condition probability (p) for conditional edges
                boolean showValues = false;
                // A case shows p only when its basic event has valid mean values. The last edge,
                // which has no case, depends on the tree values being valid.
                if ((condition.getCase(i)) != null) {
                    if (condition.getCase(i).getGenericBasicEvent().isMeanValuesValid()) {
                        showValues = true;
                    }
                }
                else { // no case
                    showValues = model.isValuesValid();
                }
                if (showValues) {
                    Double p = condition.getCaseQ(i);
                    // draw condition probability below lines for conditional edges
                    GraphDraw.drawText("p=" + Presenter.NoExpFormat_1_3.format(p), iDraw+5, yDraw+12, lineColor, GraphDraw$TextAlign.LEFT, 10);
                }
            }

            // draw horizontal line of conditional edge
            GraphDraw.drawLine(iDraw, yDraw + 9, iDraw + conditionWidth, yDraw + 9, lineColor, penWidth);
        }

        // Draw vertical edge of crotch
        Color lineColor = blackColor;
        int penWidth = 1;
        if (crotch == selectedCrotch) {
            lineColor = blueColor;
            penWidth = 2;
        }
        // Spans from the first consequence's line to the last one's, each at row*32 + yOffset + 40
        // + 9.
        GraphDraw.drawLine(iDraw, (int) (yConsequencePosition[0] * 32) + yOffset + 40 + 9, iDraw,
                (int) (yConsequencePosition[crotch.getNConsequences() - 1] * 32) + yOffset + 40 + 9,
                lineColor, penWidth); 
        
        // Return position of crotch
        double yCrotchRowPosition = (yConsequencePosition[0] + yConsequencePosition[crotch.getNConsequences() - 1])/2;
        IVisParams v = crotch.getVisParams();
        int yDraw = (int) (yCrotchRowPosition * 32) + yOffset + 40;
        if (v instanceof EventTreePresenter$CrotchVisParams) {
            ((EventTreePresenter$CrotchVisParams) v).position = new Point(iDraw - conditionWidth, yDraw + 9);
        } else {
            crotch.setVisParams(new EventTreePresenter$CrotchVisParams(this, new Point(iDraw - conditionWidth, yDraw + 9)));
        }
        return yCrotchRowPosition;
    }

    
    /**
     * Returns object on which point (x, y) is located.
     * @param consequences Consequence to be checked. Crotch has subconsequences for which this method is called recursively.
     * @param x Abscissa value of point.
     * @param y Ordinate value of point. 
     * @return Object on which point (x, y) is located. Can be CCase, CCrotch, CDamage or null.
     */
    private Object findConsequenceAt(IConsequence consequences, int x, int y) {
        // check all crotches
        if (consequences instanceof CCrotch) {
            // For each consequence, its incoming edge is tested before recursing into it. Edge i
            // below n-1 returns case i, and the last edge returns the crotch itself. The search is
            // depth first, and the first hit wins.
            for (int i = 0; i < ((CCrotch) consequences).getNConsequences(); i++) {

                IConsequence consequence = ((CCrotch) consequences).getConsequence(i);
                // check if consequence is on one of the consequence connections 
                IVisParams v = consequence.getVisParams();
                if (consequence instanceof CCrotch) {
                    if (v instanceof EventTreePresenter$CrotchVisParams) {
                        if (((EventTreePresenter$CrotchVisParams) v).contains(x, y)) {
                            if (i < ((CCrotch) consequences).getNConsequences() - 1) {
                                return (((CCrotch) consequences).getCondition().getCase(i));
                            } else {
                                return consequences;
                            }  
                        }
                    }
                } else if (consequence instanceof CDamage) {
                    if (v instanceof EventTreePresenter$DamageVisParams) {
                        if (((EventTreePresenter$DamageVisParams) v).isOnLeftEdge(x, y)) {
                            if (i < ((CCrotch) consequences).getNConsequences() - 1) {
                                return (((CCrotch) consequences).getCondition().getCase(i));
                            } else {
                                return consequences;
                            }
                        }
                    }
                }
                // recursive call for current consequences
                Object found = findConsequenceAt(consequence, x, y);
                if (found != null) {return found;}
            }
            
        // check damage    
        } else if (consequences instanceof CDamage) {            
            // Reached for a damage, whether it is the root or a recursion target; only its box
            // counts here.
            IVisParams v = consequences.getVisParams();
            if (v instanceof EventTreePresenter$DamageVisParams) {
                if (((EventTreePresenter$DamageVisParams) v).isInside(x, y)) {return consequences;}
            }
        }
        
        return null; // point not inside any object of model 
    }     
    
                
    @Override
    public int getWidth100() {
        // One column for the root, one per condition and one for the damages, plus margins. With 3
        // conditions and width 150: 5*150 + 5 + 5 = 760.
        return (((CEventTree) model).getNConditions() + 2) * conditionWidth + xOffset + 5;
    }
    
    
    @Override
    public int getHeight100() {
        // Depends on damageRowCount from the last draw(), so it is correct only after drawing.
        // Four rows with yOffset 5 give 40 + 160 + 5 = 205.
        return 40 + (damageRowCount + 1) * 32 + yOffset;
    }
    
    
    /**
     * Get width of conditions and cases.
     * @return Width of conditions.
     */
    public int getConditionWidth() {
        return conditionWidth;
    }
    
    
    /**
     * Get X0 of diagram.
     */
    public final int getX0() {
        return xOffset;
    }

    
    /**
     * Get Y0 of diagram.
     */
    public final int getY0() {
        return yOffset;
    }
    
    
    /////////////////////////
    // Methods used by the view
    
    /**
     * Whether the project is in THR calculation mode.
     */
    public boolean isCalcTHR() {
        if (getProject().getEventTreeMode() == CProject$EventTreeModes.CALC_THR) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Whether the project is in risk calculation mode.
     */
    public boolean isCalcRisk() {
        if (getProject().getEventTreeMode() == CProject$EventTreeModes.CALC_RISK) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Get maximum risk of event tree.
     * @return Maximum risk or -1 if not in THR calculation mode.
     */
    public double getMaxRisk() {
        if (isCalcTHR()) {
            return ((CEventTree) model).getMaxRisk();
        }
        return -1;
    }
    
    
    /**
     * Get actual frequency of event tree.
     * @return Actual frequency or -1 if not in risk calculation mode.
     */
    public double getActFrequency() {
        if (isCalcRisk()) {
            return ((CEventTree) model).getActFrequency();
        }
        return -1;
    }
    
    
    /**
     * Get list of names of all generic damages in model.
     * @return ArrayList&ltString&gt of names of damages
     */
    public ArrayList getSortedDamageNamesList() {
        return ((CEventTree) model).getGenericDamageNames();
    }

    
    /////////////////////////
    // Necessary refactoring methods

    @Override
    void adjustSelectionToMarkedGBE() {
        // The value -1 (nothing marked) leaves the selection untouched.
        if (ProjectMemberPresenter.markedGBEID > 0) {
            if ((selectedCase != null) && (selectedCase.getGenericBasicEvent().getID() != ProjectMemberPresenter.markedGBEID)) {
                selectObject(null);
            }
        }
    }

    
    @Override
    void updateEnables() {
        // While this is true, the combo box and checkbox handlers return at once, so values pushed
        // into the controls are not applied back as edits.
        updatingControls = true;
        
        // Enable or disable enables for menu items and buttons
        Presenter.mainWindow.updateZoomMenu(true);
        Presenter.mainWindow.updateFileMenu(true, true, true, true, true, true, true, true, true, true, true);
        
        // Edit
        boolean undo = isUndoPossible();
        boolean redo = isRedoPossible();
        boolean crotchSelected, damageSelected, pasteEnabled, hasParentCrotch, hasCrotchConsequence, noCaseNoDamageSelected;
        crotchSelected = (selectedCrotch != null);
        damageSelected = (selectedDamage != null);
        pasteEnabled=false; hasParentCrotch=false; hasCrotchConsequence=false;
        noCaseNoDamageSelected = (selectedCase == null) && (selectedDamage == null);
        boolean caseOrCrotchSelected = false;
        if (selectedCrotch != null) caseOrCrotchSelected = true;
        if (selectedCase != null) caseOrCrotchSelected = true;
        if (copiedDamage != null) pasteEnabled = true;
        if ((selectedCrotch != null) && (selectedCrotch.getParentCrotch() != null)) {
            hasParentCrotch = true;
        }
        // Only consequence 0 is checked.
        if ((selectedCrotch != null) && (selectedCrotch.getConsequence(0) instanceof CCrotch)) {
            hasCrotchConsequence = true;
        }
        
        // damageSelected fills two separate enable slots.
        Presenter.mainWindow.updateEditMenuEventTree(undo, redo, crotchSelected, noCaseNoDamageSelected, damageSelected, caseOrCrotchSelected, damageSelected, pasteEnabled, hasParentCrotch, hasCrotchConsequence);
        
        // Export menu
        Presenter.mainWindow.updateExportMenuEventTree(true, true);
        
        // GBE button/menu        
        Presenter.mainWindow.updateGBEMenu(true, selectedCase != null, selectedCase != null);
        
        // Calc button/menu
        Presenter.mainWindow.updateCalcMenuEventTree(true);
        
        updatingControls = false;      
    }
    
    
    @Override
    void updatePropertiesPanel() {
        // Guards the handlers in the same way while the panel is filled.
        updatingControls = true;
        
        // Properties panel
        if (selectedCase != null) {
            casePropertiesPanel.updateDisplayedProperties(this, selectedCase);
            Presenter.mainWindow.setPropertiesPanel(casePropertiesPanel);
        }
        else if (selectedCrotch != null) {
            conditionPropertiesPanel.updateDisplayedProperties(selectedCrotch.getCondition(), selectedCrotch);
            Presenter.mainWindow.setPropertiesPanel(conditionPropertiesPanel);    
        }
        else if (selectedDamage != null) {
            damagePropertiesPanel.updateDisplayedProperties(selectedDamage);
            Presenter.mainWindow.setPropertiesPanel(damagePropertiesPanel);    
        } else {
            modelPropertiesPanel.updateDisplayedProperties(this);
            Presenter.mainWindow.setLeftComponents(Presenter.descriptionTable, modelPropertiesPanel);
        }
        
        updatingControls = false;
    }
    
    
    @Override
    void updateGraphicsPanel() {
        scrollPane.repaintPanel();
    }
    
 
    /////////////////////////
    // Commands that are applied for model utilization
    
    /**
     * Add case to the selected crotch.
     * Uses the latest generic basic event of the model's package or, if there is none, of the global package.
     */
    public void addCase() {
        // Get gbe
        CGenericBasicEvent gbe = model.getPackage().getLatestGenericBasicEvent();
        // The package's latest basic event is used first, then the global package's.
        if (gbe == null) { // check global package
            gbe = getProject().getGlobalPackage().getLatestGenericBasicEvent();
            if (gbe == null) {
                MainWindow.setStatusText("No generic basic event in any library. Please create new generic basic event first.");
                return;
            }
        }
        // Checked after the basic event lookup, so a missing basic event is reported first.
        if (selectedCrotch == null) {
            MainWindow.setStatusText("No crotch selected.");
            return;
        }

        // Create command
        CEventTree tree = (CEventTree) model;
        // The CCase is created once here, so every execute of the command adds this same object.
        CCase c = new CCase(tree, gbe);
        EventTreePresenter$AddCaseCommand command = new EventTreePresenter$AddCaseCommand(this, this, selectedCrotch, c);
        
        // Execute and add command
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Add condition to event tree and to model.
     */
    public void addCondition() {
        CEventTree tree = (CEventTree) model;
        
        // Get unused condition name
        String conditionName = JOptionPane.showInputDialog(Presenter.mainWindow, "Please enter the name of the new condition:", "Create new condition", JOptionPane.PLAIN_MESSAGE);
        // A null name means the dialog was cancelled. The loop asks again until the name is unused
        // or the dialog is cancelled.
        if (conditionName == null) {return;}
        while (((CEventTree) model).getCondition(conditionName) != null) {
            conditionName = JOptionPane.showInputDialog(Presenter.mainWindow, "A condition with this name already exists.\nPlease enter another name.", "Create new condition", JOptionPane.PLAIN_MESSAGE);
            if (conditionName == null) {return;}
        }

        // Create and execute command
        CCondition cond = new CCondition(tree, conditionName);
        EventTreePresenter$AddConditionCommand command;
        // With a crotch selected, the new condition is inserted relative to that crotch's
        // condition; otherwise null is passed and insertCondition decides where it goes.
        if (selectedCrotch != null) {
            command = new EventTreePresenter$AddConditionCommand(this, this, selectedCrotch.getCondition(), cond);
        } else {
            command = new EventTreePresenter$AddConditionCommand(this, this, null, cond);
        }

        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Add new generic damage.
     */
    public void newGenDamage() {

        // Get unused damage name
        String damageName = JOptionPane.showInputDialog(Presenter.mainWindow, "Please enter the name of the new damage:", "Create new damage", JOptionPane.PLAIN_MESSAGE);
        if (damageName == null) {return;}
        while (((CEventTree) model).getGenericDamage(damageName) != null) {
            damageName = JOptionPane.showInputDialog(Presenter.mainWindow, "A damage with this name already exists.\nPlease enter another name.", "Create new damage", JOptionPane.PLAIN_MESSAGE);
            if (damageName == null) {return;}
        }
        
        // Create and execute command
        EventTreePresenter$NewGenDamageCommand command;
        // If a damage is selected, the new generic damage is also assigned to it; otherwise it is
        // only added to the tree.
        command = new EventTreePresenter$NewGenDamageCommand(this, this, damageName, selectedDamage);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
            // Refreshed so that the damage name list includes the new name.
            updatePropertiesPanel();
        }
    }
    
    
    /**
     * Delete selected condition or case. If a crotch is selected, the condition 
     * must not have any cases. If a damage is selected, nothing will be deleted.
     */
    @Override
    public void delete() {
        CEventTree tree = (CEventTree) model;
        
        // Selected case
        if (selectedCase != null) {
            CCondition cond;
            cond = tree.getConditionOfCase(selectedCase);
            EventTreePresenter$RemoveCaseCommand command = new EventTreePresenter$RemoveCaseCommand(this, this, cond, selectedCase);
            if (command.execute().code == EditReturn$Editcodes.CHANGED) {
                addCommand(command);
            }
            return;
        }
        
        // Selected crotch
        if (selectedCrotch != null) {
            CCondition cond = selectedCrotch.getCondition();
            
            // Condition contains case(s)
            if (cond.getNCases() != 0) {
                MainWindow.setStatusText("Condition contains at least one case. Delete all cases first. De-select 'always' if applicable.");
                return;
            }
            
            // Condition does not contain case
            EventTreePresenter$RemoveConditionCommand command = new EventTreePresenter$RemoveConditionCommand(this, this, cond);
            if (command.execute().code == EditReturn$Editcodes.CHANGED) {
                addCommand(command);
            }
            return;
        }
        
        // Nothing selected or selected damage
        if (selectedDamage != null) {
            MainWindow.setStatusText("Cannot delete a damage.");
        } else {
            MainWindow.setStatusText("Nothing selected.");
        }
    }
    

    /**
     * Move condition to left or right.
     * @param direction Right or left
     */
    @Override    
    public void move(ProjectModelPresenter$Directions direction) {
        if (selectedCrotch == null) {
            MainWindow.setStatusText("No crotch selected. Cannot move condition.");
            return;
        } 
        
        EventTreePresenter$MoveConditionCommand command = new EventTreePresenter$MoveConditionCommand(this, this, selectedCrotch, direction);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }    
    }
    
    
    /**
     * Delete the selected condition or case. A damage cannot be cut.
     * @return null if a damage is selected, an empty string otherwise. 
     */
    @Override    
    public String cut() {
        // Returns null for a damage and leaves it in place; anything else goes through delete().
        if (selectedDamage != null) {
            return null;
        } else {
            delete();
            return "";
        }
    }

    
    /**
     * Copy selected damage to internal clipboard.
     * @return "paste event tree damage" if damage has been copied (and Paste menu item shall be enabled). null otherwise. 
     */
    @Override
    public String copy() {
        if (selectedDamage != null) {
            MainWindow.setStatusText("");
            // The clipboard holds its own CDamage and does not refer to the tree's object.
            copiedDamage = new CDamage(selectedDamage);
            updateEnables();
            return "paste event tree damage";
        } else {
            MainWindow.setStatusText("No damage selected.");
            return null;
        }
    }

    
    /**
     * Paste damage in copy buffer replacing damage selected in event tree.
     */
    @Override    
    public void paste() { 
        if (selectedDamage == null) {
            MainWindow.setStatusText("No damage selected. Cannot paste."); 
            return;
        }
        if (copiedDamage == null) {
            MainWindow.setStatusText("Nothing to paste."); 
            return;
        }
        CCrotch parentCrotch = selectedDamage.getParentCrotch();
        
        // replace selected damage by pasted damage
        CDamage damageClone = copiedDamage.duplicate();
        // The clipboard is shared between trees, so the clone is rebound to this model.
        damageClone.setOwningModel(model);
        // A tree without conditions has the selected damage as root: it takes the pasted generic damage.
        if (parentCrotch == null) {
            Command changeCommand = new EventTreePresenter$ChangeDamageCommand(this, this, selectedDamage, damageClone.getGenericDamage());
            if (changeCommand.execute().code == EditReturn$Editcodes.CHANGED) { addCommand(changeCommand); }
            return;
        }
        int idx = parentCrotch.getConsequenceIdx(selectedDamage);
        EventTreePresenter$ChangeConsequenceCommand command = new EventTreePresenter$ChangeConsequenceCommand(this, this, parentCrotch, idx, damageClone);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }    
    

    /////////////////////////
    // Event handlers for components in properties table and description table
    
    /**
     * Set generic basic event of selected case.
     * @param genericBasicEventName 
     */
    public void gbeNameComboBoxStateChanged(String genericBasicEventName) {
        // Ignores changes made while the controls are being filled.
        if (updatingControls) {return;}
        if (selectedCase != null) {
            // Determine GBE by name
            CGenericBasicEvent gbe = model.getPackage().getGenericBasicEventInclGlobal(genericBasicEventName);
            if (gbe == null) {
                MainWindow.setStatusText("Error: Cannot find GBE with this name.");
                return;
            }

            // Only basic events with the 'condition' modifier can serve as cases.
            if (!gbe.isCondition()) {
                MainWindow.setStatusText("Error: The generic basic event you want to use is no 'condition'. Please set 'condition' modifier for the generic basic event in the library view.");
                return;
            }
            
            // create, execute, and add command            
            Command command = new EventTreePresenter$ChangeCaseCommand(this, this, selectedCase, gbe);

            if (command.execute().code == EditReturn$Editcodes.CHANGED) {
                addCommand(command);
            }
        } else {
            MainWindow.setStatusText("No element selected.");
        }
    }
    
 
    /**
     * Set generic damage of selected damage.
     * @param genericDamageName 
     */
    public void damageNameComboBoxStateChanged(String genericDamageName) {
        if (updatingControls) {return;}
        if (selectedDamage != null) {
        	CGenericDamage gd;
            // An unknown name is ignored without a status message.
            if ((gd = ((CEventTree) model).getGenericDamage(genericDamageName)) == null) { return; }           
            // create, execute, and add command
            Command command;
            command = new EventTreePresenter$ChangeDamageCommand(this, this, selectedDamage, gd);
 
            if (command.execute().code == EditReturn$Editcodes.CHANGED) {
                addCommand(command);
            }
        } else {
            MainWindow.setStatusText("No element selected.");
        }

    }
    
    
    /**
     * Set checkbox values of crotch.
     * @param checkboxID
     * @param checked 
     */
    public void crotchCheckboxStateChanged(EventTreePresenter$CrotchCheckboxes checkboxID, boolean checked) {
        if (updatingControls) {return;}
        if (selectedCrotch == null) {return;}
        EventTreePresenter$ChangeCrotchCommand command = new EventTreePresenter$ChangeCrotchCommand(this, this, selectedCrotch, checkboxID, checked);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Set values of generic damage.
     * @param valueID
     * @param s 
     */
    public void genDamageDoubleValueChanged(EventTreePresenter$GenericDamageDoubleValues valueID, String s) {
        if (updatingControls) {return;}
        if (selectedDamage == null) {return;}
        EventTreePresenter$ChangeGenericDamageCommand command = new EventTreePresenter$ChangeGenericDamageCommand(this, this, selectedDamage.getGenericDamage(), valueID, s);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Set values of event tree.
     * @param valueID
     * @param s 
     */
    public void eventTreeDoubleValueChanged(EventTreePresenter$EventTreeDoubleValues valueID, String s) {
        if (updatingControls) { return; }
        EventTreePresenter$ChangeEventTreeCommand command = new EventTreePresenter$ChangeEventTreeCommand(this, this, valueID, s);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Set values of condition.
     * @param valueID
     * @param s 
     */    
    public void conditionStringValueChanged(EventTreePresenter$ConditionStringValues valueID, String s) {
        if (updatingControls) { return;}
        if (selectedCrotch == null) {return;}
        EventTreePresenter$ChangeConditionCommand command = new EventTreePresenter$ChangeConditionCommand(this, this, selectedCrotch, valueID, s);
        if (command.execute().code == EditReturn$Editcodes.CHANGED) {
            addCommand(command);
        }
    }
    
    
    /**
     * Change value of diagram visualization parameter (as opposed to model parameter). 
     * Called by properties table.
     * @param valueID
     * @param s 
     */
    public void visIntegerValueChanged(EventTreePresenter$VisIntegerValues valueID, String s) {
        if (updatingControls) { return; }
        // Layout values bypass the undo history and are not range checked as the loader does. They
        // still mark the model changed, so they are saved.
        switch (valueID) { // no undo for this
            case X0: 
                int x = Conversions.s2i(s, 10);
                if (xOffset != x) {
                    xOffset = x;
                    modelChanged();
                }
                break;
                
            case Y0: 
                int y = Conversions.s2i(s, 10);
                if (yOffset != y) {
                    yOffset = y;
                    modelChanged();
                }
                break;

            case ConditionWidth: 
                int w = Conversions.s2i(s, 200);
                if (conditionWidth != w) {
                    conditionWidth = w;   
                    modelChanged();
                    // The active presenter is repainted as well, which can be a different event
                    // tree presenter.
                    ProjectMemberPresenter p = Presenter.getActivePresenter();
                    if (p instanceof EventTreePresenter) {
                        p.updateGraphicsPanel(); 
                    }    
                }
                break;
                
            default:
                // Returns without clearing the status text or refreshing anything.
                return; // no matching case
        }
        MainWindow.setStatusText(""); // clear status text
        updateGraphicsPanel();
        updatePropertiesPanel();
    }
    
    
    /////////////////////////
    // Utility methods
    
    @Override
    final IUndo applyGenericBasicEvent(CGenericBasicEvent gbe) {
    	// The basic event is flagged as a condition even when no case is selected and nothing else
    	// changes.
    	if (gbe != null) { gbe.setConditionEvent(true); } 
        if (selectedCase == null) { return null; }
        return selectedCase.setGenericBasicEvent(gbe).getUndo();
    }

    @Override
    Object getGBESelection() { return selectedCase; }

    @Override
    void setGBESelection(Object o) { selectObject(o); }
    
    
    /**
     * Evaluate the event tree in a background task.
     */
    public void calc() {
        // The progress monitor is shared by the whole application, so only one evaluation can run
        // at a time.
        if (Presenter.progressMonitor != null) {
            MainWindow.setStatusText("Some evaluation task is already running. Cannot evaluate event tree.");
            return;
        }
        MainWindow.setStatusText("");        
        // Must be set before execute(), because doInBackground returns FALSE when no monitor
        // exists.
        Presenter.progressMonitor = new ProgressMonitor(Presenter.mainWindow, "Evaluation...", model.getName() + ":");
        evaluationTask = new EventTreePresenter$EvaluationTask(this);
        evaluationTask.modelPresenter = this;
        evaluationTask.tree = (CEventTree) model;
        evaluationTask.execute();     
        Presenter.progressMonitor.setVisible(true);
    }

}
