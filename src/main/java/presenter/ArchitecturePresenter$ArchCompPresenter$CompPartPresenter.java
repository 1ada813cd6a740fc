package presenter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import model.architecture.CArchCompPart;
import model.architecture.Input;
import model.architecture.Output;

/**
 * Drawing state of one part of a component (an input, the logic or an output): its place in the
 * component, its pins and which names its symbol shows.
 */
final class ArchitecturePresenter$ArchCompPresenter$CompPartPresenter {
	/** Size of a part that has no symbol */
	private static final int SIZE = 40;

	final ArchitecturePresenter$ArchCompPresenter compPresenter;

	final CArchCompPart part;

	/** Offset of the part inside the component */
	int x, y;

	boolean showCompName;

	boolean showPartName = true;

	/** The pins; net lines refer to them, so they live as long as the part presenter */
	final ArrayList pins = new ArrayList();

	ArchitecturePresenter$ArchCompPresenter$CompPartPresenter(ArchitecturePresenter$ArchCompPresenter compPresenter, CArchCompPart part, boolean showCompName) {
		this.compPresenter = compPresenter;
		this.part = part;
		this.showCompName = showCompName;
		ArchitectureSymbol s = getSymbol();
		if (part instanceof Input) {
			pins.add(new ArchitecturePresenter$ArchCompPresenter$Pin(compPresenter, this, ArchitecturePresenter$PinTypes.Input, pinOffset(s == null ? null : s.inputPin, 0, SIZE / 2)));
		} else if (part instanceof Output) {
			boolean contact = ((Output) part).getType() == Output.OutputTypes.CONTACT;
			if (contact)
				pins.add(new ArchitecturePresenter$ArchCompPresenter$Pin(compPresenter, this, ArchitecturePresenter$PinTypes.OutputIn, pinOffset(s == null ? null : s.topPin, SIZE / 2, 0)));
			pins.add(new ArchitecturePresenter$ArchCompPresenter$Pin(compPresenter, this, ArchitecturePresenter$PinTypes.OutputOut,
					pinOffset(s == null ? null : s.outputPin, contact ? SIZE / 2 : SIZE, contact ? SIZE : SIZE / 2)));
		}
	}

	private static Point pinOffset(Point symbolPin, int x, int y) {
		return (symbolPin == null) ? new Point(x, y) : new Point(symbolPin);
	}

	/**
	 * @return the symbol type of the part: a contact output has two pins
	 */
	ArchitectureSymbol.SymbolTypes getSymbolType() {
		if (part instanceof Input)
			return ArchitectureSymbol.SymbolTypes.INPUT;
		if (part instanceof Output)
			return ((Output) part).getType() == Output.OutputTypes.CONTACT ? ArchitectureSymbol.SymbolTypes.OUTPUT2 : ArchitectureSymbol.SymbolTypes.OUTPUT1;
		return ArchitectureSymbol.SymbolTypes.LOGIC;
	}

	ArchitectureSymbol getSymbol() {
		return ArchitecturePresenter.findSymbol(getSymbolType());
	}

	int getWidth() {
		ArchitectureSymbol s = getSymbol();
		return (s == null) ? SIZE : s.getWidth();
	}

	int getHeight() {
		ArchitectureSymbol s = getSymbol();
		return (s == null) ? SIZE : s.getHeight();
	}

	/**
	 * @return the area of the symbol in the diagram
	 */
	Rectangle getBounds() {
		Point p = compPresenter.toAbsolute(x, y);
		return new Rectangle(p.x, p.y, getWidth(), getHeight());
	}

	void updatePins() {
		for (Object o : pins)
			((ArchitecturePresenter$ArchCompPresenter$Pin) o).updateLocation();
	}

	/**
	 * Draws the symbol with the names chosen to show, the failure event of the part, an input's fail
	 * type and an output's level and fail function.
	 */
	void draw() {
		Point c = compPresenter.toAbsolute(x, y);
		String compName = showCompName ? compPresenter.component.getName() : null;
		String partName = showPartName ? part.getPartName() : null;
		String event = (part.getBasicEvent() == null) ? null : part.getBasicEvent().getName();
		ArchitectureSymbol s = getSymbol();
		if (s == null) {
			GraphDraw.drawRect(c.x, c.y, SIZE, SIZE, null, Color.BLACK, 1f);
			GraphDraw.drawText(compName, c.x, c.y - 12, Color.BLACK, GraphDraw$TextAlign.LEFT, 10);
			GraphDraw.drawText(partName, c.x + 2, c.y + 2, Color.BLACK, GraphDraw$TextAlign.LEFT, 10);
		} else if (part instanceof Input) {
			s.drawInputSymbol(compName, partName, event, c, 0, ((Input) part).getFailType());
		} else if (part instanceof Output) {
			s.drawOutputSymbol(compName, partName, event, ((Output) part).getFailFunctionString(), c, 0, ((Output) part).getLevel());
		} else {
			s.drawLogicSymbol(compName, partName, event, c, 0);
		}
	}
}
