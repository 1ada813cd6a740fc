package presenter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import model.Conversions;

import org.jdom2.Element;

/**
 * Polyline - drawing item for a Polyline/Polygon
 *
 */
final class ArchitectureSymbol$Polyline extends ArchitectureSymbol$ArchSymDrawItem {

	
	/**
	 * The points are mutated in place by move and movePoint. The constructors copy their input,
	 * but addPoint stores the caller's Point itself.
	 */
	final ArrayList points = new ArrayList();
	Color strokeColor = Color.BLACK;
	float strokeWidth = 1.0f;
		
	/**
	 * Construct using first and last point
	 * @param p1 first point
	 * @param p2 second point
	 */
	ArchitectureSymbol$Polyline(ArchitectureSymbol symbol, Point p1, Point p2) {
		super(symbol);
		points.add(new Point(p1));	
		points.add(new Point(p2));	
	}

	/**
	 * Construct using existing Polyline
	 * @param p the Polyline to clone
	 */
	ArchitectureSymbol$Polyline(ArchitectureSymbol symbol, ArchitectureSymbol$Polyline p) {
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
	ArchitectureSymbol$Polyline(ArchitectureSymbol symbol, Element el) {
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
				w = t.substring(t.indexOf(':') + 1, t.length() - 1);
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
		el.setAttribute("stroke", String.format("#%02X%02X%02X", strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue()));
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
		int x = 0;
		int y = 0;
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
			int A = pMouse.x - ((Point)points.get(i)).x;
			int B = pMouse.y - ((Point)points.get(i)).y;
			int C = ((Point)points.get(i + 1)).x - ((Point)points.get(i)).x;
			int D = ((Point)points.get(i + 1)).y - ((Point)points.get(i)).y;

			// distance from pMouse to the line through the segment
			double temp = Math.abs((A * D - B * C)/Math.sqrt(C * C + D * D));
			if (temp > delta)
				continue;
			
			// pMouse must also lie within delta of the segment's extent on both axes
			if ((pMouse.x + delta) < ((Point)points.get(i)).x
					&& (pMouse.x + delta) < ((Point)points.get(i + 1)).x)
				continue;
			if ((pMouse.y + delta) < ((Point)points.get(i)).y
					&& (pMouse.y + delta) < ((Point)points.get(i + 1)).y)
				continue;
			if ((pMouse.x - delta) > ((Point)points.get(i)).x
					&& (pMouse.x - delta) > ((Point)points.get(i + 1)).x)
				continue;
			if ((pMouse.y - delta) > ((Point)points.get(i)).y
					&& (pMouse.y - delta) > ((Point)points.get(i + 1)).y)
				continue;
			return true;
		}
		return false;
	}
	
	/**
	 * Is the polyline entirely within the rectangle
	 * @param r the rectangle to test against
	 * @return true if the item is entirely within the rectangle
	 */
	@Override
	final boolean isInside(Rectangle r) {

		if (!r.contains(getTopLeft()))
			return false;
		return r.contains(getBottomRight());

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
		if (((Point)points.get(ix)).x != p.x)
			return false;
		if (((Point)points.get(ix)).y != p.y)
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
	final ArchitectureSymbol$Edges getEdgeAt(Point pHit ) {
		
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
					
			Point pt = ArchitectureSymbol.orientPoint(((Point)points.get(i)).x, ((Point)points.get(i)).y, translation, rotation);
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
