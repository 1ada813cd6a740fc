package presenter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import model.Conversions;

import org.jdom2.Element;

/*
 * Ellipse - drawing item for an Ellipse
 */
final class ArchitectureSymbol$Ellipse extends ArchitectureSymbol$ArchSymDrawItem {
		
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
	ArchitectureSymbol$Ellipse(ArchitectureSymbol symbol, Point p, int rx, int ry) {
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
	ArchitectureSymbol$Ellipse(ArchitectureSymbol symbol, ArchitectureSymbol$Ellipse el ) {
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
	ArchitectureSymbol$Ellipse(ArchitectureSymbol symbol, Element el) {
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
		if (fillColor != null)
			el.setAttribute("fill", String.format("#%02X%02X%02X", fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue()));
		if (strokeColor != null)
			el.setAttribute("stroke", String.format("#%02X%02X%02X", strokeColor.getRed(), strokeColor.getGreen(), strokeColor.getBlue()));
		el.setAttribute("stroke-width", Float.toString(strokeWidth));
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
		 * Is the ellipse entirely within the rectangle
		 * @param r the rectangle to test against
		 * @return true if the item is entirely within the rectangle
		 */
		@Override
		final boolean isInside(Rectangle r) {
			// The box is axis-aligned, so containing both corners means containing all of it.
			if (!r.contains(getTopLeft()))
				return false;
			return r.contains(getBottomRight());
		}

		/**
		 * Test if pMouse is on an edge of an item
		 * @param pMouse the point to test
		 * @return Edges the edge pHit appears to be on, or null if not on an edge
		 */
		@Override
		final ArchitectureSymbol$Edges getEdgeAt( Point pMouse ) {
		// Each handle is a 5x5 square at one end of an axis, tested in the order left, right, top,
		// bottom, and the first match wins. For example, with centre (50,50) and rx 10, LEFT needs
		// x in 38..42 and y in 48..52.
		if ((pMouse.x >= centerX-radiusX-2) &&  (pMouse.x <= centerX-radiusX+2) && (pMouse.y >= centerY-2) && (pMouse.y <= centerY+2))
			return ArchitectureSymbol$Edges.LEFT;
		if ((pMouse.x >= centerX+radiusX-2) &&  (pMouse.x <= centerX+radiusX+2) && (pMouse.y >= centerY-2) && (pMouse.y <= centerY+2))
			return ArchitectureSymbol$Edges.RIGHT;
		if ((pMouse.x >= centerX-2) &&  (pMouse.x <= centerX+2) && (pMouse.y >= centerY-radiusY-2) && (pMouse.y <= centerY-radiusY+2))
			return ArchitectureSymbol$Edges.TOP;
		if ((pMouse.x >= centerX-2) &&  (pMouse.x <= centerX+2) && (pMouse.y >= centerY+radiusY-2) && (pMouse.y <= centerY+radiusY+2))
			return ArchitectureSymbol$Edges.BOTTOM;

		return null;
	}

	/**
	 * The centre stays fixed, so changing a radius moves both opposite sides. TOP and LEFT
	 * subtract the offset because dragging up or left is negative. A null edge throws
	 * NullPointerException at the switch.
	 */
	final void resize( ArchitectureSymbol$Edges eResizeEdge, Point offset ) {
		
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
