package presenter;

import java.awt.Point;
import java.awt.geom.Line2D;

import model.architecture.CArchitecture;

import org.jdom2.Element;

/**
 * A straight line of a net between two nodes.
 */
final class ArchitecturePresenter$ArchNetPresenter$Line {
	/** Distance in pixels within which a click catches a line */
	static final int CATCH = 4;

	/** The net the line belongs to */
	final ArchitecturePresenter$ArchNetPresenter netPresenter;

	final ArchitecturePresenter$NetNode start;

	final ArchitecturePresenter$NetNode end;

	ArchitecturePresenter$ArchNetPresenter$Line(ArchitecturePresenter$ArchNetPresenter np, ArchitecturePresenter$NetNode start, ArchitecturePresenter$NetNode end) {
		netPresenter = np;
		this.start = start;
		this.end = end;
	}

	/**
	 * The inverse of ArchNetPresenter.parseNode: an output pin becomes
	 * {@code <arch:source compId partName>}, an input pin or the input pin of a contact
	 * {@code <arch:sink compId partName>} (compId counts from 1), a corner
	 * {@code <arch:pointIdx pointIdx>} with its index in the net's corners.
	 * @return the {@code <arch:node>} element, or null if the node is not in the architecture
	 */
	Element createNodeElement(ArchitecturePresenter$NetNode n) {
		Element c;
		if (n instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
			ArchitecturePresenter$ArchCompPresenter$Pin pin = (ArchitecturePresenter$ArchCompPresenter$Pin) n;
			int idx = pin.compPresenter.component.getIdxInArchitecture();
			if (idx < 0)
				return null;
			c = new Element(pin.pinType == ArchitecturePresenter$PinTypes.OutputOut ? "source" : "sink", CArchitecture.ARCHNS);
			c.setAttribute("compId", Integer.toString(idx + 1));
			c.setAttribute("partName", pin.part.part.getPartName());
		} else {
			int idx = netPresenter.corners.indexOf(n);
			if (idx < 0)
				return null;
			c = new Element("pointIdx", CArchitecture.ARCHNS);
			c.setAttribute("pointIdx", Integer.toString(idx));
		}
		Element node = new Element("node", CArchitecture.ARCHNS);
		node.addContent(c);
		return node;
	}

	/**
	 * @return true if p lies within the catch distance of the line
	 */
	boolean hits(Point p) {
		return Line2D.ptSegDist(start.x, start.y, end.x, end.y, p.x, p.y) <= CATCH;
	}
}
