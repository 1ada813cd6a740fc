package presenter;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

import org.jdom2.Element;

/**
 * ArchSymDrawItem - Abstract class for a drawing item
 *
 */
abstract class ArchitectureSymbol$ArchSymDrawItem {
    /**
     * When true, the subclasses draw the item in blue at stroke width 1 instead of its own stroke
     * colour and width.
     */
    boolean selected = false;

    ArchitectureSymbol$ArchSymDrawItem(ArchitectureSymbol symbol) {}
		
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
     * Is the item entirely within the rectangle
     * @param r the rectangle to test against
     * @return true if the item is entirely within the rectangle
     */
    abstract boolean isInside(Rectangle r);

    /**
     * Test if p is on an edge of an item
     * @param p the point to test
     * @return the edge p appears to be on
     */
    abstract ArchitectureSymbol$Edges getEdgeAt(Point p );
		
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
     * @param topLeft the translation applied to the item
     * @param r the rotation flags
     */
    abstract void draw(Point topLeft, int r);
		
}
