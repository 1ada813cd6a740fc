/*
 * Keeps the drawable geometry of one architecture net: a list of corner points and a list of lines
 * whose two ends are net nodes, either corners of this net or nodes returned by a component
 * presenter's findSource or findSink. The XML constructor rebuilds all corners before any line,
 * because a line's "pointIdx" node names a corner by its position in the corners list.
 * saveNetVisPr writes a fresh visual-properties element back into the model net. draw styles
 * lines, the label and corners by net type and highlights what the presenter's selection holds.
 * findLines, collectConnected and updateJunctions derive connectivity from the lines list by
 * comparing node identity.
 */
package presenter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import model.Conversions;
import model.architecture.CArchitecture;
import model.architecture.CNet;

import org.jdom2.Attribute;
import org.jdom2.Element;

final class ArchitecturePresenter$ArchNetPresenter {

	final CNet net;

	/**
	 * Corners in insertion order; parseNode resolves a pointIdx by indexing into this list, so
	 * reordering it changes which corner a saved index reaches.
	 */
	final ArrayList corners;

	/**
	 * Each line joins two distinct non-null nodes, since both the constructor and addLine drop
	 * null or equal ends.
	 */
	final ArrayList lines;

	final ArchitecturePresenter presenter;

	ArchitecturePresenter$ArchNetPresenter(ArchitecturePresenter presenter, CNet net) {
		this.presenter = presenter;
		corners = new ArrayList();
		lines = new ArrayList();

		this.net = net;
	}

	/**
	 * A null element leaves both lists empty; otherwise corners are read first so that the line
	 * pass can refer to them by index.
	 */
	ArchitecturePresenter$ArchNetPresenter(ArchitecturePresenter presenter, CNet net, Element netVisPr) {
		this.presenter = presenter;
		corners = new ArrayList();
		lines = new ArrayList();

		this.net = net;

		if (netVisPr == null)
			return;

		Element point;
		Attribute a;

		for (Object element : netVisPr.getChildren("point", CArchitecture.ARCHNS)) {
			point = (Element) element;

			String s = point.getAttributeValue("x");
			// A point lacking either x or y is skipped entirely and takes no index; the parse
			// calls pass 0 as the fallback.
			if (s != null) {
				int x = Conversions.s2i(s, 0);
				s = point.getAttributeValue("y");
				if (s != null) {
					int y = Conversions.s2i(s, 0);
					// Only the exact value "true" marks a junction, and updateJunctions at the end
					// recomputes every corner's flag anyway.
					boolean b = false;
					a = point.getAttribute("junction");
					if (a != null)
						b = "true".equals(a.getValue());

					ArchitecturePresenter$ArchNetPresenter$NetCorner c = new ArchitecturePresenter$ArchNetPresenter$NetCorner(this, x, y);
					corners.add(c);
					if (b)
						c.junction = true;
				}
			}
		}

		for (Object element : netVisPr.getChildren("line", CArchitecture.ARCHNS)) {
			Element line = (Element) element;

			List l = line.getChildren("node", CArchitecture.ARCHNS);

			// A line needs exactly two node children; any other count skips it.
			if (l.size() != 2)
				continue;

			Element node = (Element) l.get(0);

			ArchitecturePresenter$NetNode p1 = parseNode(node);

			node = (Element) l.get(1);

			ArchitecturePresenter$NetNode p2 = parseNode(node);

			// Lines with an unresolved end or both ends on the same node are dropped.
			if (p1 == null || p2 == null || p1 == p2)
				continue;

			lines.add(new ArchitecturePresenter$ArchNetPresenter$Line(this, p1, p2));
		}

		updateJunctions();
	}

	/**
	 * Tries a source child, then sink, then pointIdx, and the first one present decides; compId is
	 * one-based in the file, so compId 3 reaches getCompPresenter(2), and a missing or negative id
	 * yields null.
	 */
	private ArchitecturePresenter$NetNode parseNode(Element node) {
		Element c = node.getChild("source", CArchitecture.ARCHNS);
		if (c != null) {
			int cId = Conversions.s2i(c.getAttributeValue("compId"), -1);
			if (cId < 0)
				return null;

			ArchitecturePresenter$ArchCompPresenter comp = presenter.getCompPresenter(cId - 1);
			if (comp == null)
				return null;
			return comp.findSource(c.getAttributeValue("partName"));
		}
		c = node.getChild("sink", CArchitecture.ARCHNS);
		if (c != null) {
			int cId = Conversions.s2i(c.getAttributeValue("compId"), -1);
			if (cId < 0)
				return null;

			ArchitecturePresenter$ArchCompPresenter comp = presenter.getCompPresenter(cId - 1);
			if (comp == null)
				return null;
			return comp.findSink(c.getAttributeValue("partName"));
		}
		c = node.getChild("pointIdx", CArchitecture.ARCHNS);
		if (c != null) {
			int p = Conversions.s2i(c.getAttributeValue("pointIdx"), -1);
			if (p < 0)
				return null;
			// Index must lie in 0 to size-1; with 3 corners, pointIdx 3 returns null.
			if (p >= corners.size())
				return null;
			return (ArchitecturePresenter$NetNode) corners.get(p);
		}
		return null;
	}

	/**
	 * Builds a new element and hands it to the net, so the previous visual properties are replaced
	 * as a whole; points carry only x and y.
	 */
	final void saveNetVisPr() {
		Element netVisPr = new Element("netVisPr", CArchitecture.ARCHNS);
		Element e;

		ArchitecturePresenter$ArchNetPresenter$NetCorner corner;

		for (Object element : corners) {
			corner = (ArchitecturePresenter$ArchNetPresenter$NetCorner) element;
			e = new Element("point", CArchitecture.ARCHNS);
			e.setAttribute("x", Integer.toString(corner.x));
			e.setAttribute("y", Integer.toString(corner.y));
			netVisPr.addContent(e);
		}

		for (Object element : lines) {
			ArchitecturePresenter$ArchNetPresenter$Line line = (ArchitecturePresenter$ArchNetPresenter$Line) element;
			e = new Element("line", CArchitecture.ARCHNS);
			Element n1 = line.createNodeElement(line.start);
			Element n2 = line.createNodeElement(line.end);

			// e2 becomes null when either end could not be written, and then the whole line is
			// left out.
			Element e2 = e;
			if (n2 == null || n1 == null)
				e2 = null;
			else {
				e.addContent(n1);
				e.addContent(n2);
			}
			if (e2 != null)
				netVisPr.addContent(e2);
		}

		net.setNetVisPr(netVisPr);
	}

 	/**
 	 * Picks colour, width and corner radius by net type; for example BUS gives magenta, width 2,
 	 * radius 4, and an unlisted type falls to black, width 1, radius 2.
 	 */
 	final void draw() {
 		CNet.NetTypes netType;
		Color col;
		BasicStroke stroke;
		int r;
		float width;

		netType = net.getNetType();
		stroke = null;
		switch (netType) {
			default :
				col = Color.BLACK;
				width = 1.0F;
				r = 2;
				break;
			case WIRE :
				col = Color.GREEN;
				width = 1.0F;
				r = 3;
				break;
			case BUS :
				col = Color.MAGENTA;
				width = 2.0F;
				r = 4;
				break;
			case CABLE :
				col = Color.RED;
				width = 2.0F;
				r = 4;
				break;
			case PIPE :
				col = Color.BLACK;
				width = 3.0F;
				r = 5;
				break;
			case ABSTRACT :
				col = Color.BLACK;
				width = 1.0F;
				r = 3;
				stroke = ArchitecturePresenter.abstractStroke;
				break;
		}

		ArchitecturePresenter$ArchNetPresenter$Line selectedLine = null;

		// With no selection, no line is highlighted.
		if (presenter.selection != null) {
			selectedLine = presenter.selection.line;
		}

		ArchitecturePresenter$ArchNetPresenter$Line line;
		// Besides drawing, the loop finds the longest line by its rounded length, keeping the
		// first on ties; a line from (0,0) to (30,40) measures 50.
		int max = -1;
		int x, y;
		ArchitecturePresenter$ArchNetPresenter$Line maximal = null;
		for (Object element : lines) {
			line = (ArchitecturePresenter$ArchNetPresenter$Line) element;
			x = line.end.x - line.start.x;
			y = line.end.y - line.start.y;
			x = (int) Math.hypot(x, y);
			if (x > max) {
				max = x;
				maximal = line;
			}

			if (selectedLine == line) {
				// The selected line is drawn in the highlight colour at least 2 wide, and the
				// abstract stroke is not used for it.
				float aWidth = width;
				if (width < 2.0F)
					aWidth = 2.0F;
				GraphDraw.drawLine(line.start.x, line.start.y, line.end.x, line.end.y, ArchitecturePresenter.highlightColor, aWidth);
			} else {

				if (stroke == null)
					GraphDraw.drawLine(line.start.x, line.start.y, line.end.x, line.end.y, col, width);
				else
					GraphDraw.drawLine(line.start.x, line.start.y, line.end.x, line.end.y, col, stroke);
			}
		}

		y = -13;
		// Labels beginning with "net" are not drawn. Any other label is centred on the longest
		// line, 13 pixels off it; a net without lines shows none.
		if (maximal != null && net.getLabel() != null && !net.getLabel().startsWith("net")) {

			double angle = Math.atan2(maximal.end.y - maximal.start.y, maximal.end.x - maximal.start.x);

			// Text is offset half the longest length along the line, 25 for a length of 50; when
			// start lies right of end, the offset is negated and the angle turned by pi so the
			// text reads left to right.
			if (maximal.start.x < maximal.end.x) {
				GraphDraw.drawText(net.getLabel(), maximal.start.x, maximal.start.y, (max / 2), y, col, GraphDraw$TextAlign.CENTER, 10F, angle);
			} else
				GraphDraw.drawText(net.getLabel(), maximal.start.x, maximal.start.y, -(max / 2), y, col, GraphDraw$TextAlign.CENTER, 10F, angle - Math.PI);
		}

		ArchitecturePresenter$ArchNetPresenter$NetCorner corner;
		boolean isSel;
		// Selected corners get a blue outline, junction corners a filled dot in the net colour,
		// and other corners are not drawn.
		for (Object element : corners) {
			corner = (ArchitecturePresenter$ArchNetPresenter$NetCorner) element;
			isSel = false;
			if (presenter.selection != null)
				isSel = presenter.selection.corners.contains(corner);
			if (isSel)
				GraphDraw.drawEllipse(corner.x, corner.y, r, r, null, Color.BLUE, 1.0F);
			else if (corner.junction)
				GraphDraw.drawEllipse(corner.x, corner.y, r, r, col, col, 0.0F);
		}
	}

	/**
	 * Matches exact coordinates and returns the first such corner in list order, or null.
	 */
	final ArchitecturePresenter$ArchNetPresenter$NetCorner findCorner(Point p) {
		ArchitecturePresenter$ArchNetPresenter$NetCorner c;
		for (Object element : corners) {
			c = (ArchitecturePresenter$ArchNetPresenter$NetCorner) element;
			if (c.x == p.x && c.y == p.y)
				return c;
		}
		return null;
	}

	/**
	 * Compares by identity, and each line is added at most once even if both its ends equal c.
	 */
	final ArrayList findLines(ArchitecturePresenter$NetNode c) {
		ArrayList res = new ArrayList();
		ArchitecturePresenter$ArchNetPresenter$Line line;
		for (Object element : lines) {
			line = (ArchitecturePresenter$ArchNetPresenter$Line) element;
			if (line.start == c)
				res.add(line);
			else if (line.end == c)
				res.add(line);
		}
		return res;
	}

	/**
	 * Depth-first walk over lines; checking the set before recursing stops cycles, and recursion
	 * depth grows with path length.
	 */
	final void collectConnected(ArchitecturePresenter$NetNode c, Set connected) {

		connected.add(c);
		ArrayList l = findLines(c);
		ArchitecturePresenter$ArchNetPresenter$Line line;
		for (Object element : l) {
			line = (ArchitecturePresenter$ArchNetPresenter$Line) element;
			if (line.start == c) {
				if (!connected.contains(line.end))
					collectConnected(line.end, connected);
			} else
				if (line.end == c)
					if (!connected.contains(line.start))
						collectConnected(line.start, connected);
		}
	}

	/**
	 * Does not update junction flags; callers must run updateJunctions after changing lines.
	 */
	final ArchitecturePresenter$ArchNetPresenter$NetCorner addCorner(int x, int y) {
		ArchitecturePresenter$ArchNetPresenter$NetCorner corner = new ArchitecturePresenter$ArchNetPresenter$NetCorner(this, x, y);
		corners.add(corner);
		return corner;
	}

	/**
	 * Returns null for rejected ends; duplicate lines between the same nodes are not checked.
	 */
	final ArchitecturePresenter$ArchNetPresenter$Line addLine(ArchitecturePresenter$NetNode c1, ArchitecturePresenter$NetNode c2) {
		if (c1 == null)
			return null;
		if (c2 == null)
			return null;
		if (c1 == c2)
			return null;

		ArchitecturePresenter$ArchNetPresenter$Line line = new ArchitecturePresenter$ArchNetPresenter$Line(this, c1, c2);
		lines.add(line);
		return line;
	}

	/**
	 * Appends copies of the other net's corners, then rebuilds its lines; corner ends are remapped
	 * by coordinates through findCorner, so an existing corner at the same spot matches first,
	 * while other ends are reused as the same objects.
	 */
	final void copyFrom(ArchitecturePresenter$ArchNetPresenter netPresenter) {
		ArchitecturePresenter$ArchNetPresenter$NetCorner corner;

		for (Object element : netPresenter.corners) {
			corner = (ArchitecturePresenter$ArchNetPresenter$NetCorner) element;
			addCorner(corner.x, corner.y);
		}

		for (Object element : netPresenter.lines) {
			ArchitecturePresenter$ArchNetPresenter$Line line = (ArchitecturePresenter$ArchNetPresenter$Line) element;
			ArchitecturePresenter$NetNode start = line.start;
			ArchitecturePresenter$NetNode end = line.end;
			if (start instanceof ArchitecturePresenter$ArchCompPresenter$Pin)
				start = line.start;
			else
				start = findCorner(new Point(line.start.x, line.start.y));
			if (end instanceof ArchitecturePresenter$ArchCompPresenter$Pin)
				end = line.end;
			else
				end = findCorner(new Point(line.end.x, line.end.y));
			// A null end from findCorner makes addLine skip this line.
			addLine(start, end);
		}
	}

	/**
	 * A corner is a junction when more than two line ends touch it: a T with 3 lines gives true
	 * and a bend with 2 gives false; cost grows as corners times lines.
	 */
	final void updateJunctions() {
		int count;
		for (Object element : corners) {
			ArchitecturePresenter$ArchNetPresenter$NetCorner c = (ArchitecturePresenter$ArchNetPresenter$NetCorner) element;
			count = 0;
			for (Object element1 : lines) {
				ArchitecturePresenter$ArchNetPresenter$Line line = (ArchitecturePresenter$ArchNetPresenter$Line) element1;
				if (line.start == c)
					count++;
				else
					if (line.end == c)
						count++;
			}
			c.junction = (count > 2);
		}
	}

}
