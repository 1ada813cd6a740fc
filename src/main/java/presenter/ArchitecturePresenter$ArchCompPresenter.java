package presenter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;

import model.Conversions;
import model.architecture.CArchCompPart;
import model.architecture.CArchComponent;
import model.architecture.CArchitecture;

import org.jdom2.Element;

/**
 * Drawing state of one component: its position and one part presenter per part, laid out in
 * columns: the inputs, the logic, the outputs. The layout is kept in the component's compVisPr,
 * {@code <arch:compVisPr x y>} with one {@code <arch:part name showCompName showPartName>} per part.
 */
final class ArchitecturePresenter$ArchCompPresenter {
	/** Space in pixels between the columns and between the rows of parts */
	private static final int GAP = 20;

	final ArchitecturePresenter presenter;

	final CArchComponent component;

	/** Position of the component's top left corner in the diagram */
	int x, y;

	/** The part presenters in the order inputs, logic, outputs */
	final ArrayList parts = new ArrayList();

	/** Part presenters of all parts ever shown, by part, so that a part an undo or redo brings back keeps its pins */
	private final HashMap partCache = new HashMap();

	/**
	 * @param position the position of a component that has no layout yet
	 */
	ArchitecturePresenter$ArchCompPresenter(ArchitecturePresenter presenter, CArchComponent component, Point position) {
		this.presenter = presenter;
		this.component = component;
		Element v = component.getCompVisPr();
		x = (v == null) ? position.x : Conversions.s2i(v.getAttributeValue("x"), position.x);
		y = (v == null) ? position.y : Conversions.s2i(v.getAttributeValue("y"), position.y);
		refresh();
		if (v == null)
			return;
		for (Element e : v.getChildren("part", CArchitecture.ARCHNS)) {
			for (Object o : parts) {
				ArchitecturePresenter$ArchCompPresenter$CompPartPresenter pp = (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o;
				if (pp.part.getPartName().equals(e.getAttributeValue("name"))) {
					pp.showCompName = "true".equals(e.getAttributeValue("showCompName"));
					pp.showPartName = "true".equals(e.getAttributeValue("showPartName"));
				}
			}
		}
	}

	/**
	 * Maps a point of the component to the diagram.
	 */
	Point toAbsolute(int px, int py) {
		return new Point(x + px, y + py);
	}

	/**
	 * Brings the part presenters in line with the component's parts, lays them out and moves the
	 * pins along. Existing part presenters, and so their pins, are kept: net lines refer to the
	 * pins.
	 */
	void refresh() {
		parts.clear();
		int colX = 0;
		for (int c = 0; c < 3; c++) {
			int n = (c == 0) ? component.getNinputs() : (c == 1) ? component.getNlogic() : component.getNoutputs();
			int rowY = 0, w = 0;
			for (int i = 0; i < n; i++) {
				CArchCompPart part = (c == 0) ? component.getInput(i) : (c == 1) ? component.getLogic() : component.getOutput(i);
				ArchitecturePresenter$ArchCompPresenter$CompPartPresenter pp = (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) partCache.get(part);
				if (pp == null) {
					pp = new ArchitecturePresenter$ArchCompPresenter$CompPartPresenter(this, part, parts.isEmpty());
					partCache.put(part, pp);
				}
				pp.x = colX;
				pp.y = rowY;
				rowY = ArchitecturePresenter.getGridPointNextTo(0, rowY + pp.getHeight() + GAP).y;
				w = Math.max(w, pp.getWidth());
				parts.add(pp);
			}
			if (n > 0)
				colX = ArchitecturePresenter.getGridPointNextTo(colX + w + 2 * GAP, 0).x;
		}
		for (Object o : parts)
			((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o).updatePins();
	}

	/**
	 * @return the output pin of the named part, or null
	 */
	ArchitecturePresenter$NetNode findSource(String partName) {
		return findPin(partName, true);
	}

	/**
	 * @return the input pin, or the input-side pin of a contact, of the named part, or null
	 */
	ArchitecturePresenter$NetNode findSink(String partName) {
		return findPin(partName, false);
	}

	private ArchitecturePresenter$ArchCompPresenter$Pin findPin(String partName, boolean source) {
		for (Object o : parts) {
			ArchitecturePresenter$ArchCompPresenter$CompPartPresenter pp = (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o;
			if (pp.part.getPartName().equals(partName))
				for (Object p : pp.pins)
					if ((((ArchitecturePresenter$ArchCompPresenter$Pin) p).pinType == ArchitecturePresenter$PinTypes.OutputOut) == source)
						return (ArchitecturePresenter$ArchCompPresenter$Pin) p;
		}
		return null;
	}

	/**
	 * @return the pin near p, or null
	 */
	ArchitecturePresenter$ArchCompPresenter$Pin pinAt(Point p) {
		for (Object o : parts)
			for (Object pin : ((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o).pins)
				if (((ArchitecturePresenter$ArchCompPresenter$Pin) pin).isNear(p))
					return (ArchitecturePresenter$ArchCompPresenter$Pin) pin;
		return null;
	}

	/**
	 * @return the part whose symbol contains p, or null
	 */
	ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partAt(Point p) {
		for (Object o : parts)
			if (((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o).getBounds().contains(p))
				return (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o;
		return null;
	}

	/**
	 * @return the area of all part symbols in the diagram
	 */
	Rectangle getBounds() {
		Rectangle b = new Rectangle(x, y, 0, 0);
		for (Object o : parts)
			b.add(((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o).getBounds());
		return b;
	}

	/**
	 * Draws the parts; a component of several parts gets a frame around them and the name above
	 * them.
	 */
	void draw() {
		for (Object o : parts)
			((ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o).draw();
		if (parts.size() > 1) {
			Rectangle b = getBounds();
			GraphDraw.drawRect(b.x - 6, b.y - 16, b.width + 12, b.height + 22, null, Color.LIGHT_GRAY, 1f);
		}
	}

	/**
	 * @return the layout as a new compVisPr element
	 */
	Element toVisPr() {
		Element v = new Element("compVisPr", CArchitecture.ARCHNS);
		v.setAttribute("x", Integer.toString(x));
		v.setAttribute("y", Integer.toString(y));
		for (Object o : parts) {
			ArchitecturePresenter$ArchCompPresenter$CompPartPresenter pp = (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o;
			Element e = new Element("part", CArchitecture.ARCHNS);
			e.setAttribute("name", pp.part.getPartName());
			e.setAttribute("showCompName", Boolean.toString(pp.showCompName));
			e.setAttribute("showPartName", Boolean.toString(pp.showPartName));
			v.addContent(e);
		}
		return v;
	}
}
