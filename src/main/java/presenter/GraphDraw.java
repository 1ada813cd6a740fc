package presenter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

/**
 * Drawing primitives for the diagrams. Everything is painted on the Graphics2D set by
 * setGraphics; without one, the calls draw nothing.
 */
public class GraphDraw {

	private static Graphics2D g;

	/**
	 * Sets the target of all following draw calls. Scaling (zoom) is the caller's transform.
	 */
	public static void setGraphics(Graphics2D graphics) {
		g = graphics;
		if (g != null) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}
	}

	/**
	 * Draws one line of text. y is the top of the text; x is its left edge, centre or right edge
	 * according to align.
	 */
	public static void drawText(String s, int x, int y, Color color, GraphDraw$TextAlign align, int size) {
		drawText(s, x, y, 0, 0, color, align, size, 0.0);
	}

	/**
	 * Draws one line of text at (x0+dx, y0+dy) as drawText does, rotated by angle (radians) about
	 * (x0, y0).
	 */
	public static void drawText(String s, int x0, int y0, int dx, int dy, Color color, GraphDraw$TextAlign align, float size, double angle) {
		if (g == null || s == null || s.isEmpty()) {
			return;
		}
		AffineTransform old = g.getTransform();
		g.rotate(angle, x0, y0);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(size));
		g.setColor(color);
		FontMetrics fm = g.getFontMetrics();
		int x = x0 + dx;
		if (align == GraphDraw$TextAlign.CENTER) {
			x -= fm.stringWidth(s) / 2;
		} else if (align == GraphDraw$TextAlign.RIGHT) {
			x -= fm.stringWidth(s);
		}
		g.drawString(s, x, y0 + dy + fm.getAscent());
		g.setTransform(old);
	}

	/**
	 * Draws the lines of a text (split at line breaks) one below the other, at most maxLines of
	 * them.
	 */
	public static void drawMultilineText(String s, int x, int y, Color color, GraphDraw$TextAlign align, int size, int maxLines) {
		if (g == null || s == null) {
			return;
		}
		String[] lines = s.split("\r?\n");
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
		int lineHeight = g.getFontMetrics().getHeight();
		for (int i = 0; i < lines.length && i < maxLines; i++) {
			drawText(lines[i], x, y + i * lineHeight, color, align, size);
		}
	}

	public static void drawLine(int x1, int y1, int x2, int y2, Color color, float width) {
		drawLine(x1, y1, x2, y2, color, new BasicStroke(width));
	}

	public static void drawLine(int x1, int y1, int x2, int y2, Color color, BasicStroke stroke) {
		if (g == null) {
			return;
		}
		Stroke old = g.getStroke();
		g.setColor(color);
		g.setStroke(stroke);
		g.drawLine(x1, y1, x2, y2);
		g.setStroke(old);
	}

	/**
	 * Draws an open polyline through the points (xs[i], ys[i]).
	 */
	public static void drawMultiLines(int[] xs, int[] ys, Color color, float width) {
		if (g == null) {
			return;
		}
		Stroke old = g.getStroke();
		g.setColor(color);
		g.setStroke(new BasicStroke(width));
		g.drawPolyline(xs, ys, Math.min(xs.length, ys.length));
		g.setStroke(old);
	}

	/**
	 * Draws a rectangle: first the fill, then the outline. A null colour leaves that part out.
	 */
	public static void drawRect(int x, int y, int w, int h, Color fill, Color stroke, float width) {
		if (g == null) {
			return;
		}
		if (fill != null) {
			g.setColor(fill);
			g.fillRect(x, y, w, h);
		}
		if (stroke != null) {
			Stroke old = g.getStroke();
			g.setColor(stroke);
			g.setStroke(new BasicStroke(width));
			g.drawRect(x, y, w, h);
			g.setStroke(old);
		}
	}

	/**
	 * Draws an ellipse with centre (cx, cy) and radii rx, ry: first the fill, then the outline. A
	 * null colour leaves that part out.
	 */
	public static void drawEllipse(int cx, int cy, int rx, int ry, Color fill, Color stroke, float width) {
		if (g == null) {
			return;
		}
		Ellipse2D e = new Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry);
		if (fill != null) {
			g.setColor(fill);
			g.fill(e);
		}
		if (stroke != null) {
			Stroke old = g.getStroke();
			g.setColor(stroke);
			g.setStroke(new BasicStroke(width));
			g.draw(e);
			g.setStroke(old);
		}
	}

	/**
	 * @return the complementary colour with the same alpha
	 */
	public static Color getInvertedColor(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}
}
