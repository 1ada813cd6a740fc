package presenter;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.Conversions;
import model.architecture.Input.FailTypes;
import model.architecture.Output.OutputLevelTypes;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * The presenter class for one graphical symbol used in a project model.<br>
 * It contains everything to edit, draw, and store a symbol.
 */
public final class ArchitectureSymbol {
	/**
	 * The XML namespace of a symbol file element with the prefix "sym".
	 */
	public static final Namespace SYMNS = Namespace.getNamespace("sym", "http://www.symbol-library.example/fusasu/xml/symbollib");
	/**
	 * The placeholder text of a text item which shows the component name.
	 */
	public static final String CompNamePlaceHolder = "#componentname";
	/**
	 * The placeholder text of a text item which shows the component part name.
	 */
	public static final String CompPartNamePlaceHolder = "#partname";
	/**
	 * The placeholder text of a text item which shows the failure mode name.
	 */
	public static final String FailureModePlaceHolder = "#failuremode";
	/**
	 * The placeholder text of a text item which shows the failure function name.
	 */
	public static final String FailFuncPlaceHolder = "#failfunction"; //$NON-NLS-1$
	/**
	 * The offset needed to move a selection one pixel up: Point(0, -1)
	 */
	private static final Point upOffset = new Point(0, -1);
	/**
	 * The offset needed to move a selection one pixel left: Point(-1, 0)
	 */
	private static final Point leftOffset = new Point(-1, 0);
	/**
	 * The offset needed to move a selection one pixel right: Point(1, 0)
	 */
	private static final Point rightOffset = new Point(1, 0);
	/**
	 * The offset needed to move a selection one pixel down: Point(0, 1)
	 */
	private static final Point downOffset = new Point(0, 1);
	/**
	 * The user-defined name of this symbol.
	 */
	String name;
	
	/**
	 * The symbol type, which defines the general use of this symbol: 
	 * <code>INPUT</code>, <code>LOGIC</code>, <code>OUTPUT1</code> or <code>OUTPUT2</code>.
	 */
	final SymbolTypes symbolType;
	/**
	 * The size of the symbol in pixels in the x-direction when the symbol is unrotated.
	 */
	int width;
	/**
	 * The size of the symbol in pixels in the y-direction when the symbol is unrotated.
	 */
	int height;
	/**
	 * The location of the input pin of the symbol in symbol coordinates when the symbol is unrotated.
	 */
	Point inputPin;
	/**
	 * The location of the first pin of a symbol of type <code>OUTPUT2</code> in symbol coordinates when the symbol is unrotated.
	 */
	Point topPin;
	/**
	 * The location of the output pin of the symbol in symbol coordinates when the symbol is unrotated.
	 */
	Point outputPin;
	/**
	 * The quick information about the location of all pins of this symbol.
	 * @see presenter.ArchitectureSymbol#inputPin
	 * @see presenter.ArchitectureSymbol#topPin
	 * @see presenter.ArchitectureSymbol#outputPin
	 * @see presenter.ArchitectureSymbol#updatePinLocation()
	 */
	SymbolPinLocations pinLocation = SymbolPinLocations.RIGHT;
	/**
	 * This symbol has been modified since it was loaded or saved.<br>
	 * This is used to decide if the symbol has to be saved.
	 */
	boolean modified = false;

	/** The XML element which was loaded from the symbol library file defining the symbol graphics */
	private Element sourceElement;
	/** The list of graphical elements which are drawn to visualize the symbol */
	private final ArrayList<ArchSymDrawItem> drawItems = new ArrayList<>();

	
	/* Data used to edit the symbol: */
	/** Mode of the symbol editor.
	 * @see presenter.ArchitectureSymbol.Modes
	 */
	private Modes mode = Modes.SELECT;
	/** The point where the mouse button was pressed to start the current action */
	private Point pressPoint;
	/** Rectangle of the selection band in the symbol editor. <code>null</code> if no rectangle */
	private Rectangle selectionRect = null;
	/** Rectangle of the currently drawn rectangle or ellipse in the symbol editor. <code>null</code> if no rectangle */
	private Rectangle addRect = null;
	/** Current move offset of the selection or of the selected point */
	private Point dragOffset = null;
	/** The list of currently selected items in the symbol editor. */
	private static final ArrayList<ArchSymDrawItem> selectedItems = new ArrayList<>(); //static: shared by all instances
	/** The edge which is dragged to resize the selected rectangle or ellipse */
	private Edges dragEdge = null;
	/** The pin point which is selected for moving. Is <code>null</code> if none selected. */
	private Point selectedPoint;
	/** The selected point of the selected polyline or the start point of a polyline which is currently added in the symbol editor.
	 * Is <code>null</code> if there is none. */
	private Point lineStart = null;
	/** The end point for a polyline which is currently added in the symbol editor. */
	private Point lineEnd;
	/** The in-memory clipboard to transfer symbol items in the symbol editor. */
	private static final ArrayList<ArchSymDrawItem> clipboard = new ArrayList<>(); //in memory clipboard
	/** The presenter of the symbol library this symbol belongs to */
	final ArchSymbolFilePresenter presenter;
	
		
	/**
	 * Constructs an empty symbol of default size.
	 * @param symbolName the name of the new symbol
	 * @param type the symbol type
	 * @param presenter the <code>ArchSymbolFilePresenter</code> variable of the symbol library this symbol belongs to
	 * @param addTexts add default texts to symbol
	 */
	public ArchitectureSymbol(String symbolName, SymbolTypes type, ArchSymbolFilePresenter presenter, boolean addTexts) {	
		// New symbols are 40 x 40 with their pins at edge midpoints. INPUT gets (0, 20), OUTPUT1
		// gets (40, 20), and OUTPUT2 gets (20, 0) and (20, 40). LOGIC has no pins.
		name = symbolName;
		symbolType = type;
		this.presenter = presenter;
		width = 40;
		height = 40;
		switch (symbolType) {
		case INPUT:
			inputPin = new Point(0, height / 2);
			break;
		case OUTPUT1:
			outputPin = new Point(width, height / 2);
			break;
		case OUTPUT2:
			topPin = new Point(width / 2, 0);
			outputPin = new Point(width / 2, height);
			break;
		default:
			break;
		}
		
		if (addTexts) {
			// Text offsets are relative to the 40 x 40 default size. The name sits 12 above, the
			// failure mode at 42 just below, and the failure function at x 42 just right of the
			// symbol.
			final Text componentName = new Text(this, 0, -12);
			componentName.setText(CompNamePlaceHolder);
			drawItems.add(componentName);
			final Text partName = new Text(this, 2, 2);
			partName.setText(CompPartNamePlaceHolder);
			drawItems.add(partName);
			final Text failureMode = new Text(this, 0, 42);
			failureMode.setText(FailureModePlaceHolder);
			drawItems.add(failureMode);
			// Only output symbols get a failure function text.
			if (symbolType == SymbolTypes.OUTPUT1
			|| symbolType == SymbolTypes.OUTPUT2) {
				final Text failureFunction = new Text(this, 42, 22);
				failureFunction.setText(FailFuncPlaceHolder);
				drawItems.add(failureFunction);
			}
		}
		updatePinLocation(); //supports orienting
	}
	
	/**
	 * Constructs a deep copy of an other symbol.
	 * @param symbol the symbol to copy from
	 * @param presenter the <code>ArchSymbolFilePresenter</code> variable of the symbol library this symbol belongs to
	 */
	public ArchitectureSymbol(ArchitectureSymbol symbol, ArchSymbolFilePresenter presenter) {
		// The pins are copied into new Points, so editing the copy does not move the pins of the
		// source. The source element, the modified flag and the editor state are not taken over.
		this.presenter = presenter;
		this.name = symbol.name;
		this.symbolType = symbol.symbolType;
		this.width = symbol.width;
		this.height = symbol.height;
		if (symbol.inputPin != null) inputPin = new Point(symbol.inputPin);
		if (symbol.topPin != null) topPin = new Point(symbol.topPin);
		if (symbol.outputPin != null) outputPin = new Point(symbol.outputPin);
		for (final ArchSymDrawItem item : symbol.drawItems)
			drawItems.add(copyDrawItem(item));
		pinLocation = symbol.pinLocation;
	}
	
	/**
	 * Copies the design elements of one symbol to this symbol.
	 * @param symbol the symbol to copy from
	 */
	public final void copyDesignFrom(final ArchitectureSymbol symbol) {
		this.width = symbol.width;
		this.height = symbol.height;

		if (symbol.inputPin == null) this.inputPin = null;
		else this.inputPin = new Point(symbol.inputPin);

		if (symbol.topPin == null) this.topPin = null;
		else this.topPin = new Point(symbol.topPin);

		if (symbol.outputPin == null) this.outputPin = null;
		else this.outputPin = new Point(symbol.outputPin);
		
		this.pinLocation = symbol.pinLocation;
		// The copies replace the items this symbol held before.
		this.drawItems.clear();
		for (final ArchSymDrawItem item : symbol.drawItems)
			this.drawItems.add(copyDrawItem(item));
		pinLocation = symbol.pinLocation;
	}	

	/**
	 * Constructs a symbol, loading it from an XML file element.<br>
	 * Invalid data is reported as a warning and replaced by defaults.
	 * @param sourceElem the symbol element to load
	 * @param presenter the <code>ArchSymbolFilePresenter</code> variable of the symbol library this symbol belongs to
	 */
	ArchitectureSymbol(Element sourceElem, ArchSymbolFilePresenter presenter) {
		sourceElement = sourceElem;
		this.presenter = presenter;
		
		//-- Load symbol name --
		String s = sourceElement.getAttributeValue("symbolname"); //$NON-NLS-1$
		if (s == null) name = "no_name"; //$NON-NLS-1$
		else name = s;
		
		//-- Load symbol type & determine amount of pin coordinates --
		int expectedPins = 0;
		s = sourceElement.getAttributeValue("category"); //$NON-NLS-1$
		// A missing or unknown category falls back to LOGIC, which has no pins.
		if (s != null) switch (s) {
		case "input": //$NON-NLS-1$
			expectedPins = 1;
			symbolType = SymbolTypes.INPUT;
			break;
		case "logic": //$NON-NLS-1$
			expectedPins = 0;
			symbolType = SymbolTypes.LOGIC;
			break;
		case "output1": //$NON-NLS-1$
			expectedPins = 1;
			symbolType = SymbolTypes.OUTPUT1;
			break;
		case "output2": //$NON-NLS-1$
			expectedPins = 2;
			symbolType = SymbolTypes.OUTPUT2;
			break;
		default:
			TextOutput.addText("Warning: Symbol '" + name + "' category invalid. Set to 'LOGIC'.", TextCategories.Warning); //$NON-NLS-1$ //$NON-NLS-2$
			expectedPins = 0;
			symbolType = SymbolTypes.LOGIC;
			break;
		} 
		else {
			TextOutput.addText("Warning: Symbol '" + name + "' category invalid. Set to 'LOGIC'.", TextCategories.Warning); //$NON-NLS-1$ //$NON-NLS-2$
			expectedPins = 0;
			symbolType = SymbolTypes.LOGIC;
		}
			
		//-- Load list of graphical elements --
		ArchSymDrawItem item;
		// Children are matched by local name only. Elements such as dimension and pincoordinates
		// match no case and are skipped. Their order in the file sets the drawing order.
		for (final Element e : sourceElement.getChildren()) {
			item = null;
			switch (e.getName()) {
			case "text": //$NON-NLS-1$
				item = new Text(this, e);
				break;
			case "rect": //$NON-NLS-1$
				item = new Rect(this, e);
				break;
			case "ellipse": //$NON-NLS-1$
				item = new Ellipse(this, e);
				break;
			case "polyline": //$NON-NLS-1$
				item = new Polyline(this, e);
			}
			if (item != null) drawItems.add(item);
		}
		
		//-- Load dimensions --
		width = -1; //important for validation
		height = -1; //important for validation
		Element e = sourceElement.getChild("dimension", SYMNS); //$NON-NLS-1$
		if (e != null) {
			width  = Conversions.s2i(e.getAttributeValue("width" ), -1); //$NON-NLS-1$
			height = Conversions.s2i(e.getAttributeValue("height"), -1); //$NON-NLS-1$
		}
		// Draw items are loaded before this step so that getMaxXY can measure them. Because width
		// and height are still -1 here, the fallback size comes only from the items' bottom-right
		// corners.
		if (width < 0 || height < 0) {
			TextOutput.addText("Warning: Symbol '" + name + "' dimension invalid. Using overall dimension.", TextCategories.Warning); //$NON-NLS-1$ //$NON-NLS-2$
			Point p = getMaxXY();
			width = p.x;
			height = p.y;
		}
		
		//-- Load pin coordinates --
		int xc, yc;
		final List pincoord = sourceElement.getChildren("pincoordinates", SYMNS); //$NON-NLS-1$
		boolean first = true;
		// Default pins are set before the file's pin coordinates are read. If the pin count does
		// not match, or a coordinate is invalid, the symbol keeps these grid-aligned defaults.
		switch (symbolType) {
		case INPUT:
			inputPin = ArchitecturePresenter.getGridPointNextTo(0, height / 2);
			pinLocation = SymbolPinLocations.LEFT;
			break;
		case LOGIC:
			pinLocation = SymbolPinLocations.NONE;
			break;
		case OUTPUT1:
			outputPin = ArchitecturePresenter.getGridPointNextTo(width, height / 2);
			pinLocation = SymbolPinLocations.RIGHT;
			break;
		case OUTPUT2:
			topPin = ArchitecturePresenter.getGridPointNextTo(width / 2, 0);
			outputPin = ArchitecturePresenter.getGridPointNextTo(width / 2, height);
			pinLocation = SymbolPinLocations.TOP_BOTTOM;
			break;
		default:
			break;
		}
		// A wrong number of pincoordinates elements discards all of them. pinLocation then keeps
		// the value set in the switch above.
		if (pincoord.size() != expectedPins) {
			TextOutput.addText("Warning: In Symbol '" + name + "': Pin count doesn't match. Set to default coordinates." , TextCategories.Warning); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		for (final Object element : pincoord) {
			e = (Element)element;
			// Integer.MAX_VALUE marks a missing or unparsable coordinate. A literal value of
			// Integer.MAX_VALUE in the file is therefore also rejected.
			xc = Conversions.s2i(e.getAttributeValue("x"), Integer.MAX_VALUE); //$NON-NLS-1$
			yc = Conversions.s2i(e.getAttributeValue("y"), Integer.MAX_VALUE); //$NON-NLS-1$
			if (xc == Integer.MAX_VALUE || yc == Integer.MAX_VALUE) {
				TextOutput.addText("Warning: In Symbol '" + name + "': Pin coordinates invalid. Set to default position." , TextCategories.Warning); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				switch (symbolType) {
				case INPUT:
					inputPin = new Point(xc, yc);
					break;
				case OUTPUT1:
					outputPin = new Point(xc, yc);
					break;
				case OUTPUT2:
					// For OUTPUT2, the first pincoordinates element in document order becomes
					// topPin and the second becomes outputPin. toElement writes them in the same
					// order, so a save and reload keeps them in place.
					if (first){
						topPin = new Point(xc, yc);
						first = false;
					} else
						outputPin = new Point(xc, yc);
					break;
				default:
					break;
				}
				// This runs after each pin is read. The other OUTPUT2 pin still holds its default,
				// so neither pin is null here.
				updatePinLocation(); //supports orienting
			}
		}
		
	}

	
	/**
	 * Updates the <code>pinLocation</code> variable after the pin coordinates have been loaded or the pins or the symbol size have been edited.
	 */
    private void updatePinLocation() {
		switch (symbolType) {
		case INPUT:
			// The tests run in a fixed order, so a pin in a corner counts as TOP or BOTTOM before
			// LEFT or RIGHT. Any pin that is on no tested edge counts as LEFT. With a 40 x 40
			// symbol, a pin at (0, 20) is LEFT and one at (40, 20) is RIGHT. The pin field for the
			// symbol's type must not be null here.
			if (inputPin.y == 0) pinLocation = SymbolPinLocations.TOP;
			else if (inputPin.y == height) pinLocation = SymbolPinLocations.BOTTOM;
			else if (inputPin.x == width) pinLocation = SymbolPinLocations.RIGHT;
			else pinLocation = SymbolPinLocations.LEFT;
			break;
		case LOGIC:
			pinLocation = SymbolPinLocations.NONE;
			break;
		case OUTPUT1:
			// For an output pin the fallback is RIGHT rather than LEFT.
			if (outputPin.y == 0) pinLocation = SymbolPinLocations.TOP;
			else if (outputPin.y == height) pinLocation = SymbolPinLocations.BOTTOM;
			else if (outputPin.x == 0) pinLocation = SymbolPinLocations.LEFT;
			else pinLocation = SymbolPinLocations.RIGHT;
			break;
		case OUTPUT2:
			// Both pins must lie on the same edge to give that edge. Any other placement counts as
			// TOP_BOTTOM.
			if (topPin.y == 0 && outputPin.y == 0) pinLocation = SymbolPinLocations.TOP;
			else if (topPin.y == height && outputPin.y == height) pinLocation = SymbolPinLocations.BOTTOM;
			else if (topPin.x == 0 && outputPin.x == 0) pinLocation = SymbolPinLocations.LEFT;
			else if (topPin.x == width && outputPin.x == width) pinLocation = SymbolPinLocations.RIGHT;
			else pinLocation = SymbolPinLocations.TOP_BOTTOM;
			break;
		default:
			break;
		}
	}

	/**
	 * Converts this symbol to an element to save it to a file.<br>
	 * The list of element children is created from the current contents of the <code>drawItems</code>.
	 * @return the symbol element
	 */
	final Element toElement(){
		Element symbolElem = new Element("symbol", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
		symbolElem.setAttribute("symbolname", name); //$NON-NLS-1$

		Element dimension = new Element("dimension", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
		dimension.setAttribute("width" , Integer.toString(width )); //$NON-NLS-1$
		dimension.setAttribute("height", Integer.toString(height)); //$NON-NLS-1$
		symbolElem.addContent(dimension);

		Element pincoord0 = null;
		Element pincoord1 = null;
		switch (symbolType) {
		case INPUT:
			symbolElem.setAttribute("category", "input"); //$NON-NLS-1$ //$NON-NLS-2$
			pincoord0 = new Element("pincoordinates", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
			pincoord0.setAttribute("x", Integer.toString(inputPin.x)); //$NON-NLS-1$
			pincoord0.setAttribute("y", Integer.toString(inputPin.y)); //$NON-NLS-1$
			break;
		case LOGIC:
			symbolElem.setAttribute("category", "logic"); //$NON-NLS-1$ //$NON-NLS-2$
			break;
		case OUTPUT1:
			symbolElem.setAttribute("category", "output1"); //$NON-NLS-1$ //$NON-NLS-2$
			pincoord0 = new Element("pincoordinates", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
			pincoord0.setAttribute("x", Integer.toString(outputPin.x)); //$NON-NLS-1$
			pincoord0.setAttribute("y", Integer.toString(outputPin.y)); //$NON-NLS-1$
			break;
		case OUTPUT2:
			symbolElem.setAttribute("category", "output2"); //$NON-NLS-1$ //$NON-NLS-2$
			pincoord0 = new Element("pincoordinates", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
			pincoord0.setAttribute("x", Integer.toString(topPin.x)); //$NON-NLS-1$
			pincoord0.setAttribute("y", Integer.toString(topPin.y)); //$NON-NLS-1$
			pincoord1 = new Element("pincoordinates", ArchitectureSymbol.SYMNS); //$NON-NLS-1$
			pincoord1.setAttribute("x", Integer.toString(outputPin.x)); //$NON-NLS-1$
			pincoord1.setAttribute("y", Integer.toString(outputPin.y)); //$NON-NLS-1$
			break;
		}
		if (pincoord0 != null) symbolElem.addContent(pincoord0);
		if (pincoord1 != null) symbolElem.addContent(pincoord1);

		Element element;
		// An item whose toElement returns null is removed from drawItems as well. This keeps the
		// list in memory equal to what was saved.
		for (Iterator it = drawItems.iterator(); it.hasNext();) {
			element = ((ArchSymDrawItem)it.next()).toElement();
			if (element == null) it.remove(); //item gives no element -> remove it and don't save.
			else symbolElem.addContent(element);
		}
		// Saving counts as the point of no unsaved changes.
		modified = false;
		return symbolElem;
	}

	
	/**
	 * Gets the symbol name of the symbol.<br>
	 * This is used in library and project files to identify a symbol. 
	 * @return the name of this symbol
	 */
	public final String getName() { return name; }
	
	/**
	 * Gets the library name of the symbol library which this symbol is loaded from.<br>
	 * @return the symbol library name
	 */
	public final String getSymLibName() { return presenter.getSymLibName(); }
	
	/**
	 * Gets the type category of the symbol. <br>
	 * @return the symbol type
	 */
	public final SymbolTypes getType() { return symbolType; }
	
	/** @return the width of the symbol when it is not rotated */
	public final int getWidth() { return width; }
	/** @return the height of the symbol when it is not rotated */
	public final int getHeight() { return height; }	
	/**
	 * Gets the dimensions of the symbol when it is not rotated.
	 * @return the size
	 */
	public final Dimension getDimension() { return new Dimension(width, height); }
	
	/**
	 * @return the minimum top left coordinates of all graphical items of this symbol, at most 1000 each.
	 * Coordinates can also be negative.
	 */
	public final Point getMinXY() {
		// Both values start at 1000, so no coordinate above 1000 is returned. With no items the
		// result is (1000, 1000).
		int minX = 1000;
		int minY = 1000;
		Point itemTopLeft;
		for (ArchSymDrawItem item : drawItems) {
			itemTopLeft = item.getTopLeft();
			if (itemTopLeft.x < minX) minX = itemTopLeft.x;
			if (itemTopLeft.y < minY) minY = itemTopLeft.y;
		}
		return new Point(minX, minY);
	}
	
	/**
	 * @return the maximum coordinates of the symbol size and of all graphical items of this symbol
	 */
	public final Point getMaxXY() {
		// The result is never smaller than the symbol's own width and height.
		int maxX = width;
		int maxY = height;
		Point itemBottomRight;
		for (ArchSymDrawItem item : drawItems) {
			itemBottomRight = item.getBottomRight();
			if (itemBottomRight.x > maxX) maxX = itemBottomRight.x;
			if (itemBottomRight.y > maxY) maxY = itemBottomRight.y;
		}
		return new Point(maxX, maxY);
	}
	
	/**
	 * Draws the symbol in the symbol editor just to show what it looks like. <br>
	 * The placeholder texts are used instead of texts from the project.  
	 * @param center the position of the symbol origin
	 * @param orientation the orientation of the symbol to draw
	 */
	public final void drawGenericSymbol(Point center, int orientation) {
		drawSymbol(CompNamePlaceHolder, CompPartNamePlaceHolder, FailureModePlaceHolder, FailFuncPlaceHolder, center, orientation, null, null, true);
	}
	
	/**
	 * Draws the symbol, in a project model, if this symbol represents an <b>input</b> component type.
	 * @param componentName the name of the component which uses this symbol
	 * @param partName the name of the component part which applies this symbol
	 * @param failureModeName the name of the failure mode
	 * @param center the position of the symbol origin in the graphics canvas
	 * @param orientation the orientation of the symbol to draw.
	 * @param presentation the input presentation type to draw the marker at the input port
	 */
	public final void drawInputSymbol(String componentName, String partName, String failureModeName, Point center, int orientation, FailTypes presentation) {
		drawSymbol(componentName, partName, failureModeName, null, center, orientation, presentation, null, false);
	}
	
	/**
	 * Draws the symbol, in a project model, if this symbol represents a <b>logic</b> component type.
	 * @param componentName the name of the component which uses this symbol
	 * @param partName the name of the component part which applies this symbol
	 * @param failureModeName the name of the failure mode
	 * @param center the position of the symbol origin in the graphics canvas
	 * @param orientation the orientation of the symbol to draw
	 */
	public final void drawLogicSymbol(String componentName, String partName, String failureModeName, Point center, int orientation) {
		drawSymbol(componentName, partName, failureModeName, null, center, orientation, null, null, false);
	}
	
	/**
	 * Draws the symbol, in a project model, if this symbol represents an <b>output</b> component type. <br>
	 * The output level is used to draw the marker at the output pin.
	 * @param componentName the name of the component which uses this symbol
	 * @param partName the name of the component part which applies this symbol
	 * @param failureModeName the name of the failure mode
	 * @param failureFunctionName the name of the connected failure function
	 * @param center the position of the symbol origin in the graphics canvas
	 * @param orientation the orientation of the symbol to draw
	 * @param outputLevel the output level presentation
	 */
	public final void drawOutputSymbol(String componentName, String partName, String failureModeName, String failureFunctionName, Point center, int orientation, OutputLevelTypes outputLevel) {
		drawSymbol(componentName, partName, failureModeName, failureFunctionName, center, orientation, null, outputLevel, false);
	}
	
	/**
	 * Basic method to draw a symbol.
	 * @param componentName the name of the component which uses this symbol
	 * @param partName the name of the component part which applies this symbol
	 * @param failureModeName the name of the failure mode
	 * @param failureFunctionName the name of the connected failure function
	 * @param center the position of the symbol origin in the graphics canvas
	 * @param orientation the orientation of the symbol to draw
	 * @param inputPresentation the input presentation type to draw the marker at the input port
	 * @param outputLevel the output level presentation
	 * @param isGeneric the symbol is drawn in the symbol editor and shows generic texts
	 */
    private void drawSymbol(final String componentName, final String partName, final String failureModeName, final String failureFunctionName,
    						final Point center, final int orientation,
    						final FailTypes inputPresentation, final OutputLevelTypes outputLevel,
    						final boolean isGeneric) {
		// selectedItems is shared by all symbols, so every item's selected flag is reset on each
		// draw. The selection is marked only for the editor view, and only when the origin is more
		// than 20 to the right.
		for (final ArchSymDrawItem item : drawItems) item.selected = false;
		if (isGeneric && center.x > 20) //mark the selection in the symbol editor
			for (final ArchSymDrawItem item : selectedItems) item.selected = true;
		
		//-- Draw own elements --
		this.componentName = componentName; //linked names used by the text items when drawn
		this.partName = partName;
		this.failureMode = failureModeName;
		this.failFunction = failureFunctionName;
		for (final ArchSymDrawItem item : drawItems) item.draw(center, orientation);

		//-- Draw special elements --
		Point p;
		// Pin markers are drawn after the items so that they appear on top of them.
		if (inputPin != null) {
			p = orientPoint(inputPin.x, inputPin.y, center, orientation);
			// With no presentation, and for NO_SAFE, the marker is a small outline circle. The
			// other types use a coloured filled dot.
			if (inputPresentation == null)
				GraphDraw.drawEllipse(p.x, p.y, 3, 3, null, Color.BLACK, 0.5f);
			else switch (inputPresentation) {
				case NO_DANG:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.GREEN, null, 0f); //green dot
					break;
				case NO_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 3, 3, null, Color.BLACK, 0.5f);
					break;
				case LOW_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.BLUE, null, 0f); //blue dot
					break;
				case HIGH_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.RED, null, 0f); //red dot
					break;
				case OPEN_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.BLACK, null, 0f); //black dot
					break;
				case LOW_OPEN_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.CYAN, null, 0f); //light blue
					break;
				case HIGH_OPEN_SAFE:
					GraphDraw.drawEllipse(p.x, p.y, 4, 4, Color.ORANGE, null, 0f); //orange dot
					break;
			}
		}
		if (topPin != null) {
			p = orientPoint(topPin.x, topPin.y, center, orientation);
			GraphDraw.drawEllipse(p.x, p.y, 3, 3, null, Color.BLACK, 0.5f);
		}
		if (outputPin != null) {
			p = orientPoint(outputPin.x, outputPin.y, center, orientation);
			// With no output level, and for WEAK_UNKNOWN, the marker is a 6 x 6 outline square
			// centred on the pin. The other levels use a filled 8 x 8 square.
			if (outputLevel == null)
				GraphDraw.drawRect(p.x - 3, p.y - 3, 6, 6, null, Color.BLACK, 0.5f);
			else switch (outputLevel) {
			case STRONG_HIGH:
				GraphDraw.drawRect(p.x - 4, p.y - 4, 8, 8, Color.RED, null, 0.5f);
				break;
			case STRONG_LOW:
				GraphDraw.drawRect(p.x - 4, p.y - 4, 8, 8, Color.BLUE, null, 0.5f);
				break;
			case WEAK_HIGH:
				GraphDraw.drawRect(p.x - 4, p.y - 4, 8, 8, Color.ORANGE, null, 0.5f);
				break;
			case WEAK_LOW:
				GraphDraw.drawRect(p.x - 4, p.y - 4, 8, 8, Color.CYAN, null, 0.5f);
				break;
			case WEAK_UNKNOWN:
				GraphDraw.drawRect(p.x - 3, p.y - 3, 6, 6, null, Color.BLACK, 0.5f);
				break;
			}
		}

		//-- Draw editor elements --
		if (!isGeneric || center.x <= 20 || center.y <= 20) return;
		if (addRect != null) {
			if (mode == Modes.ADDRECT) {
				GraphDraw.drawRect(addRect.x + center.x, addRect.y + center.y, addRect.width, addRect.height, null, Color.BLUE, 1f);
			} else if (mode == Modes.ADDELLIPSE) {
				// The ellipse preview is centred in addRect, with radii of half its size. For
				// example, addRect (10, 10, 20, 30) gives centre (20, 25) and radii 10 and 15.
				GraphDraw.drawEllipse(addRect.x + addRect.width / 2 + center.x, addRect.y + addRect.height / 2 + center.y, addRect.width / 2, addRect.height / 2, null, Color.BLUE, 1f);
			}
		}
		if (selectionRect != null) GraphDraw.drawRect(selectionRect.x + center.x, selectionRect.y + center.y, selectionRect.width, selectionRect.height, null, Color.BLACK, 0.5f);
		if (selectedPoint != null) { //draw selected pin point
			p = orientPoint(selectedPoint.x, selectedPoint.y, center, orientation);
			GraphDraw.drawEllipse(p.x, p.y, 4, 4, null, Color.BLUE, 2f);
		}
		if (lineStart != null) {
			p = orientPoint(lineStart.x, lineStart.y, center, orientation);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show start of the line
		}
		// Resize handles are placed by adding the item coordinates to center without orientPoint.
		// They line up with the item only at orientation 0.
		if (isRectSelected()) {
			Rect rect = (Rect)selectedItems.get(0);
			p = new Point(center.x + rect.left + rect.width / 2, center.y + rect.top);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show top center
			p = new Point(center.x + rect.left + rect.width / 2, center.y + rect.top + rect.height);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show bottom center
			p = new Point(center.x + rect.left + rect.width, center.y + rect.top + rect.height / 2);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show right center
			p = new Point(center.x + rect.left, center.y + rect.top + rect.height / 2);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show left center
		} else if (isEllipseSelected()) {
			Ellipse ellipse = (Ellipse)selectedItems.get(0);
			p = new Point(center.x + ellipse.centerX, center.y + ellipse.centerY - ellipse.radiusY);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show top
			p = new Point(center.x + ellipse.centerX, center.y + ellipse.centerY + ellipse.radiusY);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show bottom
			p = new Point(center.x + ellipse.centerX + ellipse.radiusX, center.y + ellipse.centerY);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show right center
			p = new Point(center.x + ellipse.centerX - ellipse.radiusX, center.y + ellipse.centerY);
			GraphDraw.drawRect(p.x - 2, p.y - 2, 4, 4, Color.BLUE, null, 0f); //show left center
		}
	}
	/** The component name to draw in a text item */
	String componentName;
	/** The component part name to draw in a text item */
	String partName;
	/** The failure mode name to draw in a text item */
	String failureMode;
	/** The failure function name to draw in a text item */
	String failFunction;
	
	/**
	 * Updates the edit menu actions in the Menu Bar.
	 * @param selectMode the current symbol editor mode is the select mode
	 */
	public final void updateEditMenu(boolean selectMode) {
		// Here Up and Down refer to drawing order. Up is possible unless the item is last in
		// drawItems, and Down unless it is first.
		boolean canCut = !selectedItems.isEmpty();
		boolean canCopy = !selectedItems.isEmpty();
		boolean canPaste = !clipboard.isEmpty();
		boolean canMove = !selectedItems.isEmpty() && selectedPoint == null;
		boolean canDelete = !selectedItems.isEmpty() || selectedPoint != null;
		boolean canUp = false;
		boolean canDown = false;
		if (selectedItems.size() == 1) {
			final int i = drawItems.indexOf(selectedItems.get(0));
			if (i > 0) canDown = true;
			if (i < drawItems.size() - 1) canUp = true;
		}
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.updateEditMenu(selectMode, true, true, canCut, canCopy, canPaste, canUp, canDown, canMove, canDelete);
	}
	/**
	 * Changes the symbol editor mode for the mouse and updates the current editor view.
	 * @param symlibMode the symbol editor mode to set
	 * @see presenter.ArchitectureSymbol.Modes
	 */
	public final void setMode(Modes symlibMode) {
		mode = symlibMode;
		// selectedItems is static and shared by all symbols. Clearing it on every mode change
		// keeps a selection from one symbol out of another.
		selectedItems.clear();
		lineStart = null;
		selectedPoint = null;
		dragEdge = null;
		updateEditMenu(mode == Modes.SELECT);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Deactivates the current symbol editor mode by switching to the select mode.
	 */
	public final void escapeButtonPressed() {
		setMode(Modes.SELECT);
	}
	
	/**
	 * Does what it needs to do when the mouse button is pressed to start a new item, a move, a resize or a selection rectangle.
	 * @param e the mouse event
	 * @param gridPoint the actual point of the mouse in the symbol coordinates of the editor
	 */
	public final void editorMousePressed(MouseEvent e, Point gridPoint) {
		//-- Remember point --
		if (e.getButton() == MouseEvent.BUTTON1) {
			// Only the left button starts an action. Any other button just causes a repaint.
			pressPoint = gridPoint;
			
			//-- Add point --
			switch (mode) {
			case ADDRECT:
			case ADDELLIPSE:
				Point corner = ArchitecturePresenter.getGridPointNextTo(gridPoint.x, gridPoint.y);
				addRect = new Rectangle(corner.x, corner.y, 0, 0);
				ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
				break;
			case SELECT:
				// Order of checks on a press: a selected pin is moved first. Then a single
				// rectangle or ellipse is resized or moved, and then a single polyline point or
				// line is moved. Anything else starts a new selection band.
				if (selectedItems.isEmpty() && selectedPoint == null) { // no selected item -> start selection area
					selectionRect = new Rectangle(gridPoint.x, gridPoint.y, 0, 0);
					ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
					break;
				}
				
				/* -- selectedPoint != null or selectedItems not empty --
				 * Check if a point has been selected to move. */
				if (selectedPoint != null) { //point -> move point
					// A dragOffset of (0, 0) marks a drag in progress. The dragged and released
					// handlers apply only the change from this stored total.
					dragOffset = new Point(0, 0);
					ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.MOVE_CURSOR));
					break;
				}
				
				/* Check if the edge of a single selected rectangle or ellipse has been clicked */
				if (selectedItems.size() == 1
				&& (selectedItems.get(0) instanceof Rect
				|| selectedItems.get(0) instanceof Ellipse) ) { //one rectangle or ellipse is selected.
					dragEdge = selectedItems.get(0).getEdgeAt(gridPoint);
					if (dragEdge != null) { //rectangle edge -> start resize
						dragOffset = new Point(0, 0);
						switch (dragEdge) {
						case TOP: ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.N_RESIZE_CURSOR)); break;
						case RIGHT: ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.E_RESIZE_CURSOR)); break;
						case BOTTOM: ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.S_RESIZE_CURSOR)); break;
						case LEFT: ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.W_RESIZE_CURSOR)); break;
						}
						break;
					} else if (selectedItems.get(0).hitTest(gridPoint, 4)) { //selected rect -> start move
						dragOffset = new Point(0, 0);
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.MOVE_CURSOR));
						break;
					} else { //not clicked on rectangle or anchors -> clear selection and start new selection
						selectedItems.clear();
						selectionRect = new Rectangle(gridPoint.x, gridPoint.y, 0, 0);
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
						break;
					}
				}
				
				/* Check if a poly line has been selected to move */
				if (isPolylineSelected()) {
					lineStart = null;
					Polyline line = (Polyline)selectedItems.get(0);
					// When a polyline point is found, lineStart makes moveSelection move that
					// single point instead of the whole line.
					lineStart = line.findPointNear(gridPoint, 4); //check if point has been clicked
					if (lineStart != null) { //polyline point
						dragOffset = new Point(0, 0);
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.MOVE_CURSOR));
						break;
					}
					else if (line.hitTest(gridPoint, 4)) { //selected line body -> move selected line
						dragOffset = new Point(0, 0);
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.MOVE_CURSOR));
						break;
					} else { //not clicked on line -> clear selection and start new selection
						selectedItems.clear();
						selectionRect = new Rectangle(gridPoint.x, gridPoint.y, 0, 0);
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
						ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
						break;
					}
				}
				
				/* Check if other single item has been clicked
				 * Here: at least one item is selected in selectedItems */
				if (selectedItems.get(0).hitTest(gridPoint, 4)) { //selected item -> move selected items
					dragOffset = new Point(0, 0);
					ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.MOVE_CURSOR));
					break;
				} else { //not clicked on item -> clear selection and start new selection
					selectedItems.clear();
					selectionRect = new Rectangle(gridPoint.x, gridPoint.y, 0, 0);
					ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
					ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
				}
				
			}
		}
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}

	/**
	 * Does what it needs to do when the mouse button is released after dragging to finish the current operation.
	 * @param e the mouse event
	 * @param gridPoint the actual point of the mouse in the symbol coordinates of the editor
	 */
	public final void editorMouseReleased(MouseEvent e, Point gridPoint) {
		// A release with no press in this symbol is ignored, so it cannot finish an action that
		// was never started.
		if (pressPoint == null) return; //no press started in this symbol
		switch (mode) {
		case ADDRECT: 
			if (addRect != null) {
				int x = addRect.x;
				int w = addRect.width;
				// A negative size is flipped so that the rectangle grows from its other corner.
				// For example, x 50 with width -20 becomes x 30 with width 20.
				if (w < 0) {
					w = -w;
					x -= w;
				}
				int y = addRect.y;
				int h = addRect.height;
				if (h < 0) {
					h = -h;
					y -= h;
				}
				gridPoint = ArchitecturePresenter.getGridPointNextTo(w, h);
				// A click without a drag gives a zero size, so no item is added.
				if (w > 0 && h > 0) {
					Point p = ArchitecturePresenter.getGridPointNextTo(x, y);
					drawItems.add(new Rect(this, p, gridPoint));
					modified = true;
					presenter.updateFileMenuState();
				}
			}
			break;
		case ADDELLIPSE:
			if (addRect != null) {
				int x = addRect.x;
				int w = addRect.width;
				if (w < 0) {
					w = -w;
					x -= w;
				}
				int y = addRect.y;
				int h = addRect.height;
				if (h < 0) {
					h = -h;
					y -= h;
				}
				gridPoint = ArchitecturePresenter.getGridPointNextTo(w / 2, h / 2);
				// A zero width or height adds no ellipse.
				if (w > 0 && h > 0) {
					Point p = ArchitecturePresenter.getGridPointNextTo(x + gridPoint.x, y + gridPoint.y);
					drawItems.add(new Ellipse(this, p, gridPoint.x, gridPoint.y));
					modified = true;
					presenter.updateFileMenuState();
				}
			}
			break;
		case SELECT:
			if (selectionRect != null) { //finish selection band -> select items inside
				selectedItems.clear();
				Point p1;
				Point p2;
				int xLeft = Integer.MAX_VALUE;
				int yTop = Integer.MAX_VALUE;
				int xRight = 0;
				int yBottom = 0;
				for (final ArchSymDrawItem item : drawItems) {
					if (item.isInside(selectionRect)) {
						selectedItems.add(item);
						p1 = item.getTopLeft();
						p2 = item.getBottomRight();
					  	if (p1.x < xLeft) xLeft = p1.x;
					  	if (p1.y < yTop) yTop = p1.y;
					  	if (p2.x > xRight) xRight = p2.x;
					  	if (p2.y > yBottom) yBottom = p2.y;
					}
				}
				break;
			}
			
			if (dragOffset != null){
				// dragOffset holds the total already applied, so only the difference is moved now.
				// If 8, 0 has been applied and the total is now 11, 3, the selection moves by 3,
				// 3.
				int x = dragOffset.x;
				int y = dragOffset.y;
				dragOffset.x = gridPoint.x - pressPoint.x;
				dragOffset.y = gridPoint.y - pressPoint.y;
				if (selectedPoint != null) {
					//force grid move and do final display alignment
					Point p = ArchitecturePresenter.getGridPointNextTo(dragOffset.x, dragOffset.y);
					moveSelection(new Point(p.x - x, p.y - y));
				} else
					moveSelection(new Point(dragOffset.x - x, dragOffset.y - y));
			}
			break;
		}
		// All drag state is reset here. A pin must be clicked again before it can be moved again.
		selectionRect = null;
		addRect = null;
		dragOffset = null;
		dragEdge = null;
		lineStart = null;
		pressPoint = null;
		selectedPoint = null;
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(Cursor.getDefaultCursor());
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		updateEditMenu(true);
		updatePropertiesPanel();
	}

	/**
	 * Does what it needs to do when the mouse button is pressed and released without dragging to perform the current operation.
	 * @param e the mouse event
	 * @param gridPoint the actual point of the mouse in the symbol coordinates of the editor
	 */
	public final void editorMouseClicked(MouseEvent e,Point gridPoint) {
		ArchSymDrawItem item;
		switch (mode) {
		case ADDTEXT:
			// The new text becomes the only selection, so the properties panel can edit it at
			// once.
			Text textItem = new Text(this, gridPoint.x, gridPoint.y);
			drawItems.add(textItem);
			selectedItems.clear();
			selectedItems.add(textItem);
			modified = true;
			presenter.updateFileMenuState();
			break;
		case ADDLINE:
			if (lineStart == null) {
				lineStart = new Point(gridPoint);
				// lineEnd starts out as the same object as lineStart. It gets its own Point only
				// once the mouse moves.
				lineEnd = lineStart;
				/* Search a polyline which ends on the clicked coordinates */
				Point qStart;
				boolean isThere;
				Polyline line;
				for (final Iterator it = drawItems.iterator(); it.hasNext();) {
					item = (ArchSymDrawItem)it.next();
					if (item instanceof Polyline) {
						line = (Polyline)item;
						qStart = lineStart;
						//check if the clicked point is an end point of this polyline.
						isThere = !line.points.isEmpty()
							&& line.points.get(0).x == qStart.x 
							&& line.points.get(0).y == qStart.y;
						if (isThere || line.isEndPoint(lineStart)) {
							selectedItems.clear();
							selectedItems.add(line);
							break;
						}
					}
					
				}
			} else {
				Point qEnd = new Point(gridPoint);
				if (isPolylineSelected()) { // polyline -> continue points
					Polyline line = (Polyline)selectedItems.get(0);
					// The new point is added at whichever end of the line lineStart is on.
					if (line.isEndPoint(lineStart))
						line.addPoint(qEnd, false);
					else
						line.addPoint(qEnd, true);
				}
				else { //no polyline -> create a new polyline
					Polyline line = new Polyline(this, lineStart, qEnd);
					drawItems.add(line);
					selectedItems.clear();
					selectedItems.add(line);
				}
				// The end of each segment becomes the start of the next, so successive clicks
				// chain the segments together.
				lineStart = qEnd;
				lineEnd = qEnd;
				modified = true;
				presenter.updateFileMenuState();
			}
			break;
		case SELECT:
			if (e.getClickCount() == 1
			&& (e.isShiftDown() || e.isControlDown())) { //shift or control button pressed -> multi select or de-select item
				item = findItemAt(gridPoint);
				if (item != null)
					if (!selectedItems.remove(item)) //removed if already selected, added if not selected.
						selectedItems.add(item);
			} else { //no shift key pressed or double click
				selectedItems.clear();
				lineStart = null;
				selectedPoint = null;
				dragEdge = null;
				//checks if a pin point has been clicked.
				Point p = ArchitecturePresenter.getGridPointNextTo(gridPoint.x, gridPoint.y);
				// The pin that matches is selected by reference, not copied, so moving
				// selectedPoint later moves inputPin, topPin or outputPin itself. Pins take
				// precedence over draw items, and the click is snapped to the grid first because
				// pins lie on grid points.
				selectedPoint = inputPin != null && inputPin.x == p.x && inputPin.y == p.y ? inputPin
							  : topPin != null && topPin.x == p.x && topPin.y == p.y ? topPin
							  : outputPin != null && outputPin.x == p.x && outputPin.y == p.y ? outputPin : null;
				if (selectedPoint == null) {
					item = findItemAt(gridPoint);
					if (item != null) selectedItems.add(item);
				}
			}
			// This records the polyline point under the click, so delete can remove just that
			// point.
			if (isPolylineSelected()) //search polyline point near click coordinates
				lineStart = ((Polyline)selectedItems.get(0)).findPointNear(gridPoint, 4);
			//no 'else' since user can click with shift key pressed...
		}
		pressPoint = null;
		selectionRect = null;
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.setMouseCursor(Cursor.getDefaultCursor());
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		updateEditMenu(false);
		updatePropertiesPanel();
	}

	/**
	 * Does what it needs to do when the mouse is moved to perform the expected operation.<br>
	 * @param gridPoint the actual point of the mouse in the symbol coordinates of the editor
	 */
	public final void editorMouseMoved(Point gridPoint) {
		// Only the preview end of the line being added follows the mouse. Nothing is stored.
		if (mode == Modes.ADDLINE && lineStart != null && lineEnd != null) {
			lineEnd = new Point(gridPoint);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}

	/**
	 * Does what it needs to do when the mouse is moved while the mouse button is pressed to perform the expected operation.
	 * @param gridPoint the actual point of the mouse in the symbol coordinates of the editor
	 */
	public final void editorMouseDragged(Point gridPoint) {
		if (pressPoint == null) return; //no press started in this symbol
		if (selectionRect != null) { //selection box -> update selection
			// min and abs keep the band's width and height non-negative whichever way the mouse is
			// dragged.
			selectionRect = new Rectangle(Math.min(pressPoint.x, gridPoint.x),
					Math.min(pressPoint.y, gridPoint.y),
					Math.abs(pressPoint.x - gridPoint.x),
					Math.abs(pressPoint.y - gridPoint.y));
		} else if (dragOffset != null) { //move point or item
			int oldX = dragOffset.x;
			int oldY = dragOffset.y;
			dragOffset.x = gridPoint.x - pressPoint.x; //Normal selections are moved as a
			dragOffset.y = gridPoint.y - pressPoint.y; //block to keep their alignment.
			if (selectedPoint != null) {
				// A pin's total offset is snapped so that the pin moves in whole grid steps. Items
				// move freely, pixel by pixel.
				Point p = ArchitecturePresenter.getGridPointNextTo(dragOffset.x, dragOffset.y);
				dragOffset.x = p.x;
				dragOffset.y = p.y;
			}
			moveSelection(new Point(dragOffset.x - oldX, dragOffset.y - oldY));
		} else if (addRect != null) {
			//force the new rectangle to the grid
			Point p = ArchitecturePresenter.getGridPointNextTo(gridPoint.x, gridPoint.y);
			addRect = new Rectangle(Math.min(pressPoint.x, p.x),
					Math.min(pressPoint.y, p.y),
					Math.abs(pressPoint.x - p.x),
					Math.abs(pressPoint.y - p.y));
		}
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}

	/**
	 * Moves the selection one pixel into the defined direction.<br>
	 * If a <code>selectedPoint</code> is selected it does nothing.
	 * @param direction the direction to move<br> 
	 * use one of the constants UP, LEFT, RIGHT, DOWN
	 */
	public final void moveOne(ProjectModelPresenter$Directions direction) {
		// Pins are moved only in grid steps, so single-pixel moves do nothing while a pin is
		// selected.
		if (selectedPoint != null) return;
		Point p;
		switch (direction) {
		case UP: p = upOffset; break;
		case LEFT: p = leftOffset; break;
		case RIGHT: p = rightOffset; break;
		case DOWN: p = downOffset; break;
		default: return;
		}
		moveSelection(p);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Moves the selection by one grid step in the defined direction.
	 * @param direction the direction to move<br> 
	 * use one of the constants UP, LEFT, RIGHT, DOWN
	 */
	public final void moveGrid(final ProjectModelPresenter$Directions direction) {
		Point p;
		switch (direction) {
		// A copy is passed, so the shared offset constants are not exposed to the moved items.
		case UP: p = new Point(ArchitecturePresenter.gridUpOffset); break;
		case LEFT: p = new Point(ArchitecturePresenter.gridLeftOffset); break;
		case RIGHT: p = new Point(ArchitecturePresenter.gridRightOffset); break;
		case DOWN: p = new Point(ArchitecturePresenter.gridDownOffset); break;
		default: return;
		}
		moveSelection(p);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Cuts the selected symbols.
	 * Moves them to the internal clipboard and removes them from the symbol.
	 * @see presenter.ArchitectureSymbol#paste()
	 */
	public final void cut() {
		// The clipboard is shared by all symbols, so items cut here can be pasted into another
		// symbol. It holds copies, so later edits to the symbol do not change it.
		clipboard.clear();
		for (final ArchSymDrawItem item : selectedItems)
			clipboard.add(copyDrawItem(item));
		drawItems.removeAll(selectedItems);
		selectedItems.clear();
		lineStart = null;
		dragEdge = null;
		modified = true;
		presenter.updateFileMenuState();
		updateEditMenu(true);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
	}
	
	/**
	 * Copies the selected symbols to the internal clipboard.
	 * @see presenter.ArchitectureSymbol#paste()
	 */
	public final void copy() {
		clipboard.clear();
		for (final ArchSymDrawItem item : selectedItems)
			clipboard.add(copyDrawItem(item));
		updateEditMenu(true);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Inserts the internal clipboard to the symbol.
	 * @see presenter.ArchitectureSymbol#cut()
	 * @see presenter.ArchitectureSymbol#copy()
	 */
	public final void paste() {
		// Each paste makes fresh copies bound to this symbol. Repeated pastes therefore give
		// independent items, placed at the copied coordinates.
		for (final ArchSymDrawItem item : clipboard)
			drawItems.add(copyDrawItem(item));
		modified = true;
		presenter.updateFileMenuState();
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		updatePropertiesPanel();
	}
	
	/**
	 * Deletes the current selection.
	 */
	public final void delete() {
		// When a polyline point is selected, only that point is deleted, not the whole line.
		if (isPolylineSelected() && lineStart != null) { //maybe delete a point of the line
			Polyline line = (Polyline)selectedItems.get(0);
			Point qStart = lineStart;
			for (final Point point : line.points)
				if (point.x == qStart.x && point.y == qStart.y) { //found selected line point -> delete it
					line.points.remove(point);
					// The loop stops right after the remove, so the list is never iterated again
					// after it has been changed.
					break;
				}
		} else {
			drawItems.removeAll(selectedItems);
			selectedItems.clear();
			lineStart = null;
			dragEdge = null;
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
		}
		modified = true;
		presenter.updateFileMenuState();
		updateEditMenu(true);
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Sets the symbol width edited in the properties panel.
	 * @param width the new value
	 */
	public final void setSymWidth(int width) {
		this.width = width;
		modified = true;
		// Resizing does not move the pins. It only reclassifies them. For example, an INPUT pin at
		// (40, 20) counts as RIGHT at width 40 but as LEFT once the width is 60.
		updatePinLocation(); //supports orienting
		presenter.updateFileMenuState();
		updatePropertiesPanel();
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Sets the symbol height edited in the properties panel.
	 * @param height the new value
	 */
	public final void setSymHeight(int height) {
		this.height = height;
		modified = true;
		updatePinLocation(); //supports orienting
		presenter.updateFileMenuState();
		updatePropertiesPanel();
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
	}
	
	/**
	 * Tests if the symbol has a component name text field.
	 * @return the symbol contains the component name text item
	 */
	public final boolean hasCompNameTextField() {
		ArchSymDrawItem item;
		for (final Iterator it = drawItems.iterator(); it.hasNext();) {
			item = (ArchSymDrawItem)it.next();
			if (item instanceof Text)
				if (((Text)item).hasComponentName) return true;
		}
		return false;
	}
	
	/**
	 * Tests if the symbol has a component part name text field.
	 * @return the symbol contains the component part name text item
	 */
	public final boolean hasPartNameTextField() {
		ArchSymDrawItem item;
		for (final Iterator it = drawItems.iterator(); it.hasNext();) {
			item = (ArchSymDrawItem)it.next();
			if (item instanceof Text)
				if (((Text)item).hasPartName) return true;
		}
		return false;
	}
	
	/**
	 * Tests if the symbol has a failure function text field.
	 * @return the symbol contains the failure function text item
	 */
	public final boolean hasFailFunctionTextField() {
		ArchSymDrawItem item;
		for (final Iterator it = drawItems.iterator(); it.hasNext();) {
			item = (ArchSymDrawItem)it.next();
			if (item instanceof Text)
				if (((Text)item).hasFailFunction) return true;
		}
		return false;
	}
	
	/**
	 * Tests if the symbol has a failure mode text field.
	 * @return the symbol contains the failure mode text item
	 */
	public final boolean hasFailureModeTextField() {
		ArchSymDrawItem item;
		for (final Iterator it = drawItems.iterator(); it.hasNext();) {
			item = (ArchSymDrawItem)it.next();
			if (item instanceof Text)
				if (((Text)item).hasFailureMode) return true;
		}
		return false;
	}
	
	/**
	 * Sets the new text for the selected symbol text item.<br>
	 * Does nothing, if the selected item is not a text.
	 * @param text the new text
	 */
	public final void setText(String text) {
		if (isTextSelected()) {
			((Text)selectedItems.get(0)).setText(text);
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Sets a new font size for the selected symbol text item.<br>
	 * Does nothing, if the selected item is not a text.
	 * @param textSize the font height, only used if greater than 4
	 */
	public final void setTextSize(float textSize) {
		if (isTextSelected()) {
			final Text textItem = (Text)selectedItems.get(0);
			// Sizes of 4 or less are ignored, but the symbol is still marked as modified.
			if (textSize > 4f) textItem.textSize = textSize;
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Sets new text alignment for the selected symbol text item.<br>
	 * Does nothing, if the selected item is not a text.
	 * @param textAlign the new text alignment
	 */
	public final void setTextAlign(GraphDraw$TextAlign textAlign) {
		if (isTextSelected()) {
			final Text textItem = (Text)selectedItems.get(0);
			textItem.align = textAlign;
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Sets a vertical text or a horizontal text for the selected symbol text item.<br>
	 * Does nothing, if the selected item is not a text.
	 * @param vertical draw the text vertically
	 */
	public final void setTextVertical(boolean vertical) {
		if (isTextSelected()) {
			Text textItem = (Text)selectedItems.get(0);
			textItem.vertical = vertical;
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Sets a new fill color for the single selected symbol item.
	 * @param fillColor the new fill color. Use null for no fill
	 */
	public final void setFillColor(Color fillColor) {
		if (selectedItems.size() == 1) {
			selectedItems.get(0).setFillColor(fillColor);
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}

	/**
	 * Sets a new stroke color for the single selected symbol item.
	 * @param strokeColor the new stroke color
	 */
	public final void setStrokeColor(Color strokeColor) {
		if (selectedItems.size() == 1) {
			selectedItems.get(0).setStrokeColor(strokeColor);
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Sets a new stroke width for the single selected symbol item.
	 * @param width the new stroke width
	 */
	public final void setStrokeWidth(float width) {
		if (selectedItems.size() == 1) {
			selectedItems.get(0).setStrokeWidth(width);
			modified = true;
			presenter.updateFileMenuState();
			updatePropertiesPanel();
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}

	/**
	 * Sets a selected symbol item to the next higher ZOrder.<br>
	 * Does nothing if the selected item is not in the symbol item list. 
	 */
	public final void oneLevelHigher() {
		if (selectedItems.size() == 1) {
			ArchSymDrawItem item = selectedItems.get(0);
			int pos = drawItems.indexOf(item);
			if (pos < 0) return; //is not in list
			if (pos == drawItems.size() - 1) return; //is already top item
			drawItems.remove(pos);
			// A later position in drawItems is drawn later, so it appears on top. findItemAt also
			// searches from the end.
			drawItems.add(pos + 1, item);
			modified = true;
			presenter.updateFileMenuState();
			updateEditMenu(true);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}

	/**
	 * Sets a selected symbol item to the next lower ZOrder.<br>
	 * Does nothing if the selected item is not in the symbol item list. 
	 */
	public final void oneLevelLower() {
		if (selectedItems.size() == 1) {
			ArchSymDrawItem item = selectedItems.get(0);
			int pos = drawItems.indexOf(item);
			if (pos < 0) return; //is not in list
			if (pos == 0) return; //is already lowest element
			drawItems.remove(pos);
			drawItems.add(pos - 1, item);
			modified = true;
			presenter.updateFileMenuState();
			updateEditMenu(true);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.repaintGraphicsPanel();
		}
	}
	
	/**
	 * Moves the current selection by an offset to a new position.<br>
	 * Depending on the selection it resizes a rectangle or ellipse, moves a polyline point, moves a pin or moves the selected items.
	 * @param offset the offset added to the coordinates of the selection
	 */
	private void moveSelection(Point offset) {
		// A zero offset returns early, so the symbol is not marked as modified.
		if (offset.x == 0 && offset.y == 0) return; //no real move
		
		/* Move the selection */
		if (dragEdge != null) { //resize
			if (selectedItems.get(0) instanceof Rect) //selected item is a rectangle
				((Rect)selectedItems.get(0)).resize(dragEdge, offset);
			else if (selectedItems.get(0) instanceof Ellipse) //selected item is an ellipse
				((Ellipse)selectedItems.get(0)).resize(dragEdge, offset);
		} else if (lineStart != null) {
			if (selectedItems.get(0) instanceof Polyline) //line point 
				((Polyline)selectedItems.get(0)).movePoint(lineStart, offset);
		} else if (selectedPoint != null) {
			//force selected point on grid
			final Point p = ArchitecturePresenter.getGridPointNextTo(offset.x, offset.y);
			selectedPoint.x += p.x;
			selectedPoint.y += p.y;
			updatePinLocation();
		} else { //move selection
			for (final ArchSymDrawItem item : selectedItems)
				item.move(offset);
		}
		modified = true;
		presenter.updateFileMenuState();
	}

	/**
	 * Updates the properties panel of the symbol editor to the actual selected item.
	 */
	private void updatePropertiesPanel() {
		// Only a single selected item gets its own panel. Several items, or none, show the default
		// panel.
		if (isTextSelected()) {
			Text text = (Text)selectedItems.get(0);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.setTextPropertiesPanel(getDimension(), text.text, text.hasComponentName, text.hasPartName, text.hasFailureMode, text.hasFailFunction, text.textSize, text.vertical, text.align, text.font);
			return;
		} 
		if (isRectSelected()) {
			Rect rect = (Rect)selectedItems.get(0);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.setRectPropertiesPanel(getDimension(), rect.fillColor, rect.strokeWidth, rect.strokeColor);
			return;
		}
		if (isEllipseSelected()) {
			Ellipse ellipse = (Ellipse)selectedItems.get(0);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.setEllipsePropertiesPanel(getDimension(), ellipse.fillColor, ellipse.strokeWidth, ellipse.strokeColor);
			return;
		}
		if (isPolylineSelected()) {
			Polyline line = (Polyline)selectedItems.get(0);
			ArchSymbolFilePresenter.editorFrameSymbolLibrary.setPolylinePropertiesPanel(getDimension(), line.strokeWidth, line.strokeColor);
			return;
		}
		ArchSymbolFilePresenter.editorFrameSymbolLibrary.setDefaultPropertiesPanel();
	}

	/**
	 * Finds the topmost symbol item at the given position.<br> 
	 * @param point the position to check
	 * @return the found item. null if nothing found
	 */
	private ArchSymDrawItem findItemAt(Point point) {
		// The search runs from the last item, so the topmost drawn item wins where items overlap.
		// It uses a tolerance of 2, while the press handling uses 4.
		for (int i = drawItems.size() - 1; i >= 0; i--) {
			ArchSymDrawItem item = drawItems.get(i);
			if (item.hitTest(point, 2)) { //found item
				return item;
			}
		}
		return null; //nothing found.
	}

	/**
	 * @return a text item is selected as single item.
	 */
	private static boolean isTextSelected() {
		// These checks are static because the selection is shared by all symbols.
		if (selectedItems.size() != 1) return false;
		return selectedItems.get(0) instanceof Text;
	}
	/**
	 * @return a rectangle is selected as single item.
	 */
	private static boolean isRectSelected() {
		if (selectedItems.size() != 1) return false;
		return selectedItems.get(0) instanceof Rect;
	}
	/**
	 * @return an ellipse is selected as single item.
	 */
	private static boolean isEllipseSelected() {
		if (selectedItems.size() != 1) return false;
		return selectedItems.get(0) instanceof Ellipse;
	}
	/**
	 * @return a polyline is selected as single item.
	 */
	private static boolean isPolylineSelected() {
		if (selectedItems.size() != 1) return false;
		return selectedItems.get(0) instanceof Polyline;
	}

	/**
	 * Orients a point from its position in the symbol coordinate system to the position to draw in the editor.
	 * @param x the x coordinate of the unoriented point
	 * @param y the y coordinate of the unoriented point
	 * @param center the location of the symbol origin (0, 0) in the editors coordinate system
	 * @param orientation the orientation of the symbol, 0 to 7
	 * @return the point in the editors coordinate system
	 */
	static Point orientPoint(int x, int y, Point center, int orientation) {
		// Orientations 0 to 3 mirror the point, and 4 to 7 also swap x and y. For point (10, 5)
		// with the origin at (100, 100), orientation 2 gives (90, 105) and orientation 4 gives
		// (105, 90).
		switch (orientation) {
		case 0: return new Point(center.x + x, center.y + y);
		case 1: return new Point(center.x + x, center.y - y);
		case 2: return new Point(center.x - x, center.y + y);
		case 3: return new Point(center.x - x, center.y - y);
		case 4: return new Point(center.x + y, center.y - x);
		case 5: return new Point(center.x + y, center.y + x);
		case 6: return new Point(center.x - y, center.y - x);
		case 7: return new Point(center.x - y, center.y + x);
		}
		return new Point(center.x + x, center.y + y); //unknown orientation -> unoriented exactly as loaded.
	}

	/**
	 * @param item the draw item to copy
	 * @return a copy of the given draw item
	 */
	private ArchSymDrawItem copyDrawItem(ArchSymDrawItem item) {
		// The copy is bound to this symbol. Any other item type gives null.
		if (item instanceof Text)
			return new Text(this, (Text)item);
		if (item instanceof Rect)
			return new Rect(this, (Rect)item);
		if (item instanceof Ellipse)
			return new Ellipse(this, (Ellipse)item);
		if (item instanceof Polyline)
			return new Polyline(this, (Polyline)item);
		return null;
	}
	

/**
 * ArchSymDrawItem - Abstract class for a drawing item
 *
 */
static abstract class ArchSymDrawItem {
    /**
     * When true, the subclasses draw the item in blue at stroke width 1 instead of its own stroke
     * colour and width.
     */
    boolean selected = false;

    ArchSymDrawItem(ArchitectureSymbol symbol) {}
		
    /**
     * Return the element to be saved to the SVG
     * @return Element
     */
    abstract Element toElement();
		
    /**
     * Return the top left of the bounding box for this item
     * @return Point
     */		
    abstract Point getTopLeft();

    /**
     * Return the bottom right of the bounding box for this item
     * @return Point
     */
    abstract Point getBottomRight();

    /**
     * Is this item near p
     * @param p the point to test
     * @param delta the allowable range for a hit test success
     * @return boolean true is p is near the item
     */
    abstract boolean hitTest(Point p, int delta);

    /**
     * Is the item entirely within the rectangle. The bounding box is axis-aligned, so containing
     * both corners means containing all of it.
     * @param r the rectangle to test against
     * @return true if the item is entirely within the rectangle
     */
    final boolean isInside(Rectangle r) {
        return r.contains(getTopLeft()) && r.contains(getBottomRight());
    }

    /**
     * Test if p is on an edge of an item
     * @param p the point to test
     * @return the edge p appears to be on
     */
    abstract Edges getEdgeAt(Point p );
		
    /**
     * Move the item by the offset p
     * @param p the amount to move
     */
    abstract void move(Point p);

    /**
     * Set the fill color
     * @param c the color
     */
    abstract void setFillColor(Color c);

    /**
     * Set the stroke color
     * @param c the color
     */
    abstract void setStrokeColor(Color c);

    /**
     * Set the stroke width
     * @param w the width
     */
    abstract void setStrokeWidth(float w);

    /**
     * Draw the item
     * @param translation the translation applied to the item
     * @param rotation the rotation flags
     */
    abstract void draw(Point translation, int rotation);

    /**
     * @return the colour in the "#RRGGBB" form of SVG
     */
    static String hex(Color c) {
        return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * Sets the fill and the stroke colour on el, each only when not null, and the stroke width.
     */
    static void setPaint(Element el, Color fill, Color stroke, float width) {
        if (fill != null)
            el.setAttribute("fill", hex(fill));
        if (stroke != null)
            el.setAttribute("stroke", hex(stroke));
        el.setAttribute("stroke-width", Float.toString(width));
    }
		
}

/*
 * Ellipse - drawing item for an Ellipse
 */
static final class Ellipse extends ArchSymDrawItem {
		
	/**
	 * The bounding box is the centre plus or minus each radius. For example, centre (10,20) with
	 * rx 5 and ry 3 gives a box from (5,17) to (15,23).
	 */
	int centerX;
	int centerY;
	int radiusX;
	int radiusY;
	/**
	 * A null fill writes no fill attribute and is passed to drawEllipse as null.
	 */
	Color fillColor = null;
	Color strokeColor = Color.BLACK;
	float strokeWidth = 1.0f;
		
	/**
	 * Constructor for a new ellipse 
	 * @param p - center of the ellipse
	 * @param rx - horizontal radius
	 * @param ry - vertical radius
	 */
	Ellipse(ArchitectureSymbol symbol, Point p, int rx, int ry) {
		super(symbol);
		this.centerX = p.x;
		this.centerY = p.y;
		this.radiusX = rx;
		this.radiusY = ry;
	}
		
	/**
	 * Constructor to create a clone of ellipse
	 * @param el - Ellipse to clone
	 */
	Ellipse(ArchitectureSymbol symbol, Ellipse el ) {
		super(symbol);
		this.centerX = el.centerX;
		this.centerY = el.centerY;
		this.radiusX = el.radiusX;
		this.radiusY = el.radiusY;
		this.fillColor = el.fillColor;
		this.strokeColor = el.strokeColor;
		this.strokeWidth = el.strokeWidth;	
	}

	/**
	 * Constructor to create an ellipse from an SVG element
	 * @param el - the ellipse element
	 */
	Ellipse(ArchitectureSymbol symbol, Element el) {
		super(symbol);
		// 0 is the fallback passed to s2i for each value. If a radius falls back to 0, toElement
		// later drops this ellipse.
		this.centerX = Conversions.s2i(el.getAttributeValue("cx"),0);
		this.centerY = Conversions.s2i(el.getAttributeValue("cy"),0);
		this.radiusX = Conversions.s2i(el.getAttributeValue("rx"),0);
		this.radiusY = Conversions.s2i(el.getAttributeValue("ry"),0);
		String s;
		// An absent fill or stroke leaves the colour null. Color.decode accepts the "#RRGGBB" form
		// written by toElement and throws NumberFormatException on text it cannot parse.
		if ((s = el.getAttributeValue("fill")) == null)
			this.fillColor = null;
		else
			this.fillColor = Color.decode(s);
		if ((s = el.getAttributeValue("stroke")) == null)
			this.strokeColor = null;
		else
			this.strokeColor = Color.decode(s);
		// An absent stroke-width keeps the default of 1.0.
		if ((s = el.getAttributeValue("stroke-width")) != null)
			this.strokeWidth = Conversions.s2f(s, 1.0f);
	}
		

	/**
	 * Return the element to be saved to the SVG
	 * @return Element
	 */
	@Override
	final Element toElement() {
		// An ellipse with a zero or negative radius is not saved, so callers must accept a null
		// result.
		if ((radiusX <= 0) || ( radiusY <= 0))
			return null;
			
		Element el = new Element("ellipse", ArchitectureSymbol.SYMNS);
		el.setAttribute("cx", Integer.toString(centerX));
		el.setAttribute("cy", Integer.toString(centerY));
		el.setAttribute("rx", Integer.toString(radiusX));
		el.setAttribute("ry", Integer.toString(radiusY));
		setPaint(el, fillColor, strokeColor, strokeWidth);
		return el;
	}
		
	/**
	 * Return the position of the top left of the bounding box
	 * @return Point for topleft of bounding box
	 */
	@Override
	final Point getTopLeft() {
		return new Point(centerX - radiusX, centerY - radiusY);
	}
		
	/**
	 * Return the position of the bottom right of the bounding box
	 * @return Point for bottom right of bounding box
	 */
	@Override
	final Point getBottomRight() {
		return new Point(centerX + radiusX, centerY + radiusY);
	}

	/** 
	 * Return if pHit is inside the bounding box
	 * @param pHit the point to test against the item
	 * @param delta ignored
	 * @return true if pHit is inside the bounding box of the ellipse
	 */
	@Override
	final boolean hitTest( Point pHit, int delta ) {
		// Hits are tested against the inclusive bounding rectangle, not the curve, so corners
		// outside the ellipse still count as hits.
		if ( pHit.x < centerX-radiusX) 
			return false;
		if ( pHit.x > centerX+radiusX) 
			return false;
		if ( pHit.y < centerY-radiusY) 
			return false;
		if ( pHit.y > centerY+radiusY) 
			return false;
		return true;
	}
		
		/**
		 * Test if pMouse is on an edge of an item
		 * @param pMouse the point to test
		 * @return Edges the edge pMouse appears to be on, or null if not on an edge
		 */
		@Override
		final Edges getEdgeAt( Point pMouse ) {
		// Each handle is a 5x5 square at one end of an axis, tested in the order left, right, top,
		// bottom, and the first match wins. For example, with centre (50,50) and rx 10, LEFT needs
		// x in 38..42 and y in 48..52.
		if ((pMouse.x >= centerX-radiusX-2) &&  (pMouse.x <= centerX-radiusX+2) && (pMouse.y >= centerY-2) && (pMouse.y <= centerY+2))
			return Edges.LEFT;
		if ((pMouse.x >= centerX+radiusX-2) &&  (pMouse.x <= centerX+radiusX+2) && (pMouse.y >= centerY-2) && (pMouse.y <= centerY+2))
			return Edges.RIGHT;
		if ((pMouse.x >= centerX-2) &&  (pMouse.x <= centerX+2) && (pMouse.y >= centerY-radiusY-2) && (pMouse.y <= centerY-radiusY+2))
			return Edges.TOP;
		if ((pMouse.x >= centerX-2) &&  (pMouse.x <= centerX+2) && (pMouse.y >= centerY+radiusY-2) && (pMouse.y <= centerY+radiusY+2))
			return Edges.BOTTOM;

		return null;
	}

	/**
	 * The centre stays fixed, so changing a radius moves both opposite sides. TOP and LEFT
	 * subtract the offset because dragging up or left is negative. A null edge throws
	 * NullPointerException at the switch.
	 */
	final void resize( Edges eResizeEdge, Point offset ) {
		
		switch (eResizeEdge) {
		case TOP:
			radiusY -= offset.y; 
			break;
		case RIGHT:
			radiusX += offset.x; 
			break;
		case BOTTOM:
			radiusY += offset.y; 
			break;
		case LEFT:
			radiusX -= offset.x; 
			break;
		default:
			break;
		}

		// A negative radius is raised in steps of 5 into the range 0..4. For example, -7 becomes
		// 3.
		while (radiusX < 0 )
			radiusX += 5;			
		while (radiusY < 0 )
			radiusY += 5;			
	}

	/**
	 * Move the item by the offset p
	 * @param p - amount to move
	 */
	@Override
	final void move(Point p) {
		centerX = centerX + p.x;
		centerY = centerY + p.y;
	}

	/**
	 * Set the fill color
	 * @param c the color
	 */
	@Override
	final void setFillColor(Color c) {
		fillColor = c;
	}

	/** 	
	 * Set the stroke color
	 * @param c the color
	 */
	@Override
	final void setStrokeColor(Color c) {
		strokeColor = c;
	}

	/**
	 * Set the stroke width
	 * @param w the width
	 */
	@Override
	final void setStrokeWidth(float w) {
		strokeWidth = w;
	}
		
	/**
	 * Draw the item
	 */
	@Override
	final void draw(Point translation, int rotation) {

		Point pt = ArchitectureSymbol.orientPoint(centerX, centerY, translation, rotation);
			
		// rotation bit 4 swaps the radii
		int x;
		int y;
		if ((rotation & 4) != 0) {
			x = radiusY;
			y = radiusX;	
		} else {
			x = radiusX;
			y = radiusY;
		}

		Color c = strokeColor;
		float w = strokeWidth;
		// Selection overrides the stroke only; the fill is kept.
		if (selected){
			c = Color.BLUE;
			w = 1.0f;
		}
		
		GraphDraw.drawEllipse(pt.x, pt.y, x, y, fillColor, c, w);		
	}		
}

/**
 * Polyline - drawing item for a Polyline/Polygon
 *
 */
static final class Polyline extends ArchSymDrawItem {

	
	/**
	 * The points are mutated in place by move and movePoint. The constructors copy their input,
	 * but addPoint stores the caller's Point itself.
	 */
	final ArrayList<Point> points = new ArrayList<>();
	Color strokeColor = Color.BLACK;
	float strokeWidth = 1.0f;
		
	/**
	 * Construct using first and last point
	 * @param p1 first point
	 * @param p2 second point
	 */
	Polyline(ArchitectureSymbol symbol, Point p1, Point p2) {
		super(symbol);
		points.add(new Point(p1));	
		points.add(new Point(p2));	
	}

	/**
	 * Construct using existing Polyline
	 * @param p the Polyline to clone
	 */
	Polyline(ArchitectureSymbol symbol, Polyline p) {
		super(symbol);
		Iterator iter = p.points.iterator();
		while (iter.hasNext()) {
			points.add(new Point((Point)iter.next()));	
		}
		this.strokeColor = p.strokeColor;
		this.strokeWidth = p.strokeWidth;
	}

	/**
	 * Construct from an SVG element
	 * @param el the polyline element
	 */
	Polyline(ArchitectureSymbol symbol, Element el) {
		super(symbol);
		int x;
		int y;
		// The points attribute must be present, with points separated by single spaces and each
		// token holding a comma, as in "0,0 10,5". A token without a comma makes substring throw.
		String s[] = el.getAttributeValue("points").split(" ");
         
		for (String t : s) {
			int n = t.indexOf(',');
			x = Conversions.s2i(t.substring(0, n), 0);
			y = Conversions.s2i(t.substring(n + 1), 0);
			points.add(new Point(x, y));
		}
		String w;
		// An absent stroke attribute keeps black.
		if ((w = el.getAttributeValue("stroke")) != null)
			strokeColor = Color.decode(w);
		// A style attribute is required, and only its first stroke-width entry is read.
		s = el.getAttributeValue("style").split(";");
		for (String t : s) {
			if (t.startsWith("stroke-width")) {
				w = t.substring(t.indexOf(':') + 1);
				strokeWidth = Conversions.s2f(w, 1.0f);
				break;
			}
		}
	}

	/**
	 * Add a point at the beginning (first) or end (last)
	 * @param p the point to add
	 * @param first true if point is to be added at the beginning 
	 */
	final void addPoint(Point p, boolean first) {
		// Passing first as true makes p the new start of the line.
		if (first)
			points.add(0, p);
		else
			points.add(p);
	}

	/**
	 * No fill allowed for polylines
	 * @param c ignored
	 */
	@Override
	final void setFillColor(Color c) {}

	/**
	 * Set the stroke color
	 * @param c the color
	 */
	@Override
	final void setStrokeColor(Color c) {
		// A null colour or a width of zero or less is ignored, so the previous value stays.
		if (c != null)
			strokeColor = c;
	}

	/**
	 * Set the stroke width
	 * @param w the width
	 */
	@Override
	final void setStrokeWidth(float w) {
		if (w > 0)
			strokeWidth = w;
	}

	/**
	 * Return the element to be saved to the SVG
	 * @return Element
	 */
	@Override
	final Element toElement() {
		// A line with fewer than two points is not saved, so callers must accept null.
		if (points.size() < 2)
			return null;
			
		Element el = new Element("polyline",ArchitectureSymbol.SYMNS);
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		Iterator i = points.iterator();
		while (i.hasNext()) {
			Point p = (Point)i.next();
			if (!first)
				sb.append( " ");
			sb.append(p.x);
			sb.append(",");
			sb.append(p.y);
			first = false;
		}
		el.setAttribute("points", sb.toString());
		el.setAttribute("stroke", hex(strokeColor));
		// The width goes in style, which the element constructor reads back, not as its own
		// attribute.
		el.setAttribute("style", "stroke-width:" + Float.toString(strokeWidth) + ";");
		return el;
	}

	/**
	 * Return the position of the top left of the bounding box
	 * @return Point top left of bounding box
	 */
	@Override
	final Point getTopLeft() {
		// An empty list yields (Integer.MAX_VALUE, Integer.MAX_VALUE).
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		Iterator iter = points.iterator();
		while (iter.hasNext()) {
			Point p = (Point)iter.next();
			if (p.x < x)
				x = p.x;
			if (p.y < y)
				y = p.y;
		}
		
		return new Point(x, y);
	}

	/**
	 * Return the position of the bottom right of the bounding box
	 * @return Point bottom right of bounding box
	 */
	@Override
	final Point getBottomRight() {
		int x = Integer.MIN_VALUE;
		int y = Integer.MIN_VALUE;
		Iterator iter = points.iterator();
		while (iter.hasNext()) {
			Point p = (Point)iter.next();
			if (p.x > x)
				x = p.x;
			if (p.y > y)
				y = p.y;
		}
		
		return new Point(x, y);

	}

	/**
	 * Test if pMouse is near any part of the polyline
	 * @param pMouse the mouse location
	 * @param delta the hit test range
	 * @return boolean true if pMouse is near any part of the polyline
	 */
	@Override
	final boolean hitTest( Point pMouse, int delta) {

		// Each segment is tested in turn. The distance to its line is |A*D - B*C| divided by the
		// segment length. For example, segment (0,0)-(10,0) with the mouse at (5,3) gives |0 - 30|
		// / 10 = 3.
		for (int i = 0; i < points.size() - 1; i++) {
			int A = pMouse.x - points.get(i).x;
			int B = pMouse.y - points.get(i).y;
			int C = points.get(i + 1).x - points.get(i).x;
			int D = points.get(i + 1).y - points.get(i).y;

			// distance from pMouse to the line through the segment
			double distance = Math.abs((A * D - B * C)/Math.sqrt(C * C + D * D));
			if (distance > delta)
				continue;
			
			// pMouse must also lie within delta of the segment's extent on both axes
			if ((pMouse.x + delta) < points.get(i).x
					&& (pMouse.x + delta) < points.get(i + 1).x)
				continue;
			if ((pMouse.y + delta) < points.get(i).y
					&& (pMouse.y + delta) < points.get(i + 1).y)
				continue;
			if ((pMouse.x - delta) > points.get(i).x
					&& (pMouse.x - delta) > points.get(i + 1).x)
				continue;
			if ((pMouse.y - delta) > points.get(i).y
					&& (pMouse.y - delta) > points.get(i + 1).y)
				continue;
			return true;
		}
		return false;
	}
	
	/**
	 * Test if the point p is the last point of the polyline
	 * @param p the point to test
	 * @return true if p equals the last point
	 */
	final boolean isEndPoint( Point p ) {
		// An empty line has no end point. Coordinates are compared, not object identity.
		if (points.isEmpty())
			return false;
		int ix = points.size()-1;
		if (points.get(ix).x != p.x)
			return false;
		if (points.get(ix).y != p.y)
			return false;
		return true;
	}
	
	/**
	 * Return the actual point that is representing or near to p
	 * @param p the point to be found
	 * @param delta ignored, a squared distance of at most 4 is used
	 * @return the matching point or null if none
	 */
	final Point findPointNear( Point p, int delta ) {
		
		// This returns the stored Point itself, so changing it reshapes the line. The first point
		// in list order within distance 2 wins. For example, (4,5) matches (3,4) because 1 + 1 = 2
		// <= 4.
		Iterator i = points.iterator();
		while (i.hasNext()){
			Point hp = (Point)i.next();
			int distsqr = (hp.x-p.x)*(hp.x-p.x) + (hp.y-p.y)*(hp.y-p.y);
			if ( distsqr <= 4)
				return hp;
		}
		return null;		
	}
	
	@Override
	final Edges getEdgeAt(Point pHit ) {
		
		// Polylines offer no resize edges.
		return null;
	}
	
	/**
	 * Move the item by the offset p
	 * @param p the amount to move
	 */
	@Override
	final void move(Point p) {
		Iterator i = points.iterator();
		while (i.hasNext()){
			Point hp = (Point)i.next();
			hp.x += p.x;
			hp.y += p.y;
		}
	}
	
	/**
	 * Move the Point (just 1 point of many in the polyline)
	 * @param pNow the current point value
	 * @param p the amount to move
	 */
	final void movePoint(Point pNow, Point p) {
		// Only the first point equal to pNow moves; duplicates of it stay put.
		Iterator i = points.iterator();
		while (i.hasNext()){
			Point hp = (Point)i.next();
			if ((hp.x == pNow.x) && (hp.y == pNow.y)) {
				hp.x += p.x;
				hp.y += p.y;
				break;
			}
		}
	}

	/**
	 *  Draw the item
	 */	
	@Override
	final void draw(Point translation, int rotation) {

		int[] x = new int[points.size()];
		int[] y = new int[points.size()];
		
		for (int i = 0; i < points.size(); i++) {
					
			Point pt = ArchitectureSymbol.orientPoint(points.get(i).x, points.get(i).y, translation, rotation);
			x[i] = pt.x;
			y[i] = pt.y;
		}

		Color c = strokeColor;
		float w = strokeWidth;
		if (selected) {
			c = Color.BLUE;
			w = 1.0f;
		}
		GraphDraw.drawMultiLines(x, y, c, w);
	}
}

	/** The symbol types, which define the general use of a symbol. */
	public enum SymbolTypes { INPUT, LOGIC, OUTPUT1, OUTPUT2 }

	/** The edges of the symbol where its pins lie. */
	enum SymbolPinLocations { NONE, LEFT, RIGHT, TOP, BOTTOM, TOP_BOTTOM }

	/** The modes of the symbol editor mouse. */
	public enum Modes { SELECT, ADDRECT, ADDELLIPSE, ADDTEXT, ADDLINE }

	/** The edges of a rectangle or ellipse to resize it. */
	enum Edges { TOP, RIGHT, BOTTOM, LEFT }

/**
 * Text - drawing item for a text. The placeholders of the symbol are replaced by the names when drawn.
 */
static final class Text extends ArchSymDrawItem {

	/** The symbol which gives the names for the placeholders */
	final ArchitectureSymbol symbol;
	/** The anchor: x by the alignment, y is the top of the text (the left of a vertical text) */
	int x;
	int y;
	String text = "Text";
	boolean hasComponentName, hasPartName, hasFailureMode, hasFailFunction;
	/** The font height in pixels */
	float textSize = 10f;
	/** Drawn upwards, turned by 90 degrees */
	boolean vertical = false;
	GraphDraw$TextAlign align = GraphDraw$TextAlign.LEFT;
	/** The font family, measured at <code>textSize</code> */
	Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
	Color color = Color.BLACK;

	Text(ArchitectureSymbol symbol, int x, int y) {
		super(symbol);
		this.symbol = symbol;
		this.x = x;
		this.y = y;
	}

	Text(ArchitectureSymbol symbol, Text t) {
		this(symbol, t.x, t.y);
		setText(t.text);
		textSize = t.textSize;
		vertical = t.vertical;
		align = t.align;
		font = t.font;
		color = t.color;
	}

	Text(ArchitectureSymbol symbol, Element el) {
		this(symbol, Conversions.s2i(el.getAttributeValue("x"), 0), Conversions.s2i(el.getAttributeValue("y"), 0));
		setText(el.getText());
		textSize = Conversions.s2f(el.getAttributeValue("font-size"), 10f);
		vertical = "tb".equals(el.getAttributeValue("writing-mode"));
		String s = el.getAttributeValue("text-anchor");
		align = "middle".equals(s) ? GraphDraw$TextAlign.CENTER : "end".equals(s) ? GraphDraw$TextAlign.RIGHT : GraphDraw$TextAlign.LEFT;
		if ((s = el.getAttributeValue("font-family")) != null) font = new Font(s, Font.PLAIN, 10);
		if ((s = el.getAttributeValue("fill")) != null) color = Color.decode(s);
	}

	/** Sets the text and finds the placeholders in it. */
	final void setText(String text) {
		this.text = text;
		hasComponentName = text.contains(CompNamePlaceHolder);
		hasPartName = text.contains(CompPartNamePlaceHolder);
		hasFailureMode = text.contains(FailureModePlaceHolder);
		hasFailFunction = text.contains(FailFuncPlaceHolder);
	}

	@Override
	final Element toElement() {
		if (text.isEmpty()) return null; //an empty text is invisible -> not saved
		Element el = new Element("text", ArchitectureSymbol.SYMNS);
		el.setAttribute("x", Integer.toString(x));
		el.setAttribute("y", Integer.toString(y));
		el.setAttribute("font-size", Float.toString(textSize));
		el.setAttribute("font-family", font.getName());
		el.setAttribute("text-anchor", align == GraphDraw$TextAlign.CENTER ? "middle" : align == GraphDraw$TextAlign.RIGHT ? "end" : "start");
		if (vertical) el.setAttribute("writing-mode", "tb");
		el.setAttribute("fill", hex(color));
		el.setText(text);
		return el;
	}

	/** @return the bounds of the text: x and y of the top left, width and height */
	private Rectangle getBounds() {
		int w = (int)Math.ceil(font.deriveFont(textSize).getStringBounds(text, new FontRenderContext(null, true, true)).getWidth());
		int h = Math.round(textSize);
		int start = align == GraphDraw$TextAlign.CENTER ? -w / 2 : align == GraphDraw$TextAlign.RIGHT ? -w : 0;
		if (vertical) return new Rectangle(x, y - start - w, h, w);
		return new Rectangle(x + start, y, w, h);
	}

	@Override
	final Point getTopLeft() {
		Rectangle r = getBounds();
		return new Point(r.x, r.y);
	}

	@Override
	final Point getBottomRight() {
		Rectangle r = getBounds();
		return new Point(r.x + r.width, r.y + r.height);
	}

	@Override
	final boolean hitTest(Point p, int delta) {
		Rectangle r = getBounds();
		r.grow(delta, delta);
		return r.contains(p);
	}

	@Override
	final Edges getEdgeAt(Point p) { return null; }

	@Override
	final void move(Point p) {
		x += p.x;
		y += p.y;
	}

	/** Sets the text color */
	@Override
	final void setFillColor(Color c) {
		if (c != null) color = c;
	}

	/** Texts have no stroke */
	@Override
	final void setStrokeColor(Color c) {}

	@Override
	final void setStrokeWidth(float w) {}

	@Override
	final void draw(Point translation, int rotation) {
		String s = text.replace(CompNamePlaceHolder, symbol.componentName == null ? "" : symbol.componentName)
			.replace(CompPartNamePlaceHolder, symbol.partName == null ? "" : symbol.partName)
			.replace(FailureModePlaceHolder, symbol.failureMode == null ? "" : symbol.failureMode)
			.replace(FailFuncPlaceHolder, symbol.failFunction == null ? "" : symbol.failFunction);
		Point pt = ArchitectureSymbol.orientPoint(x, y, translation, rotation);
		GraphDraw.drawText(s, pt.x, pt.y, 0, 0, selected ? Color.BLUE : color, align, textSize, vertical ? -Math.PI / 2 : 0.0);
	}
}

/**
 * Rect - drawing item for a rectangle
 */
static final class Rect extends ArchSymDrawItem {

	int left;
	int top;
	int width;
	int height;
	/** A null fill writes no fill attribute and draws no fill */
	Color fillColor = null;
	Color strokeColor = Color.BLACK;
	float strokeWidth = 1.0f;

	/**
	 * @param topLeft the top left corner
	 * @param size the width (x) and height (y)
	 */
	Rect(ArchitectureSymbol symbol, Point topLeft, Point size) {
		super(symbol);
		left = topLeft.x;
		top = topLeft.y;
		width = size.x;
		height = size.y;
	}

	Rect(ArchitectureSymbol symbol, Rect r) {
		this(symbol, new Point(r.left, r.top), new Point(r.width, r.height));
		fillColor = r.fillColor;
		strokeColor = r.strokeColor;
		strokeWidth = r.strokeWidth;
	}

	Rect(ArchitectureSymbol symbol, Element el) {
		super(symbol);
		left = Conversions.s2i(el.getAttributeValue("x"), 0);
		top = Conversions.s2i(el.getAttributeValue("y"), 0);
		width = Conversions.s2i(el.getAttributeValue("width"), 0);
		height = Conversions.s2i(el.getAttributeValue("height"), 0);
		String s;
		if ((s = el.getAttributeValue("fill")) != null) fillColor = Color.decode(s);
		strokeColor = (s = el.getAttributeValue("stroke")) == null ? null : Color.decode(s);
		if ((s = el.getAttributeValue("stroke-width")) != null) strokeWidth = Conversions.s2f(s, 1.0f);
	}

	@Override
	final Element toElement() {
		if (width <= 0 || height <= 0) return null; //an empty rectangle is not saved
		Element el = new Element("rect", ArchitectureSymbol.SYMNS);
		el.setAttribute("x", Integer.toString(left));
		el.setAttribute("y", Integer.toString(top));
		el.setAttribute("width", Integer.toString(width));
		el.setAttribute("height", Integer.toString(height));
		setPaint(el, fillColor, strokeColor, strokeWidth);
		return el;
	}

	@Override
	final Point getTopLeft() { return new Point(left, top); }

	@Override
	final Point getBottomRight() { return new Point(left + width, top + height); }

	@Override
	final boolean hitTest(Point p, int delta) {
		return p.x >= left - delta && p.x <= left + width + delta && p.y >= top - delta && p.y <= top + height + delta;
	}

	/** The 5x5 handles at the edge midpoints, tested in the order left, right, top, bottom */
	@Override
	final Edges getEdgeAt(Point p) {
		int cx = left + width / 2;
		int cy = top + height / 2;
		if (Math.abs(p.x - left) <= 2 && Math.abs(p.y - cy) <= 2) return Edges.LEFT;
		if (Math.abs(p.x - left - width) <= 2 && Math.abs(p.y - cy) <= 2) return Edges.RIGHT;
		if (Math.abs(p.x - cx) <= 2 && Math.abs(p.y - top) <= 2) return Edges.TOP;
		if (Math.abs(p.x - cx) <= 2 && Math.abs(p.y - top - height) <= 2) return Edges.BOTTOM;
		return null;
	}

	/** Moves one edge by the offset; the opposite edge stays. An edge is not moved beyond the opposite one. */
	final void resize(Edges edge, Point offset) {
		switch (edge) {
		case TOP:
			int dy = Math.min(offset.y, height);
			top += dy;
			height -= dy;
			break;
		case RIGHT:
			width = Math.max(0, width + offset.x);
			break;
		case BOTTOM:
			height = Math.max(0, height + offset.y);
			break;
		case LEFT:
			int dx = Math.min(offset.x, width);
			left += dx;
			width -= dx;
			break;
		}
	}

	@Override
	final void move(Point p) {
		left += p.x;
		top += p.y;
	}

	@Override
	final void setFillColor(Color c) { fillColor = c; }

	@Override
	final void setStrokeColor(Color c) { strokeColor = c; }

	@Override
	final void setStrokeWidth(float w) { strokeWidth = w; }

	@Override
	final void draw(Point translation, int rotation) {
		Point p1 = ArchitectureSymbol.orientPoint(left, top, translation, rotation);
		Point p2 = ArchitectureSymbol.orientPoint(left + width, top + height, translation, rotation);
		GraphDraw.drawRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y),
			fillColor, selected ? Color.BLUE : strokeColor, selected ? 1.0f : strokeWidth);
	}
}
}
