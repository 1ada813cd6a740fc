package presenter;

/**
 * Horizontal alignment of a text at the x given to GraphDraw.drawText.
 */
public enum GraphDraw$TextAlign {
	LEFT, CENTER, RIGHT
}
