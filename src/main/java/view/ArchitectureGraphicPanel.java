/*
 * Shows the architecture diagram on a white background and hands all drawing and mouse handling to
 * the presenter, which holds the diagram state. The panel keeps nothing besides that presenter
 * reference.
 */
package view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import presenter.ArchitecturePresenter;

/**
 * The architecture diagram. Painting and the mouse are passed to the presenter.
 */
public class ArchitectureGraphicPanel extends JPanel {

	private final ArchitecturePresenter presenter;

	public ArchitectureGraphicPanel(ArchitecturePresenter p) {
		presenter = p;
		setBackground(Color.WHITE);
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				presenter.mousePressed(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				presenter.mouseDragged(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				presenter.mouseReleased(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				presenter.mouseClicked(e);
			}
		};
		// One adapter is registered as both mouse listener and motion listener; drags arrive only
		// through motion listeners, so without the second registration mouseDragged would never
		// reach the presenter.
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		presenter.paintDiagram((Graphics2D) g);
	}
}
