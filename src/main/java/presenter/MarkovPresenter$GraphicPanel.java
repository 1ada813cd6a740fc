package presenter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * The Markov diagram. Painting and mouse clicks are passed to the presenter.
 */
class MarkovPresenter$GraphicPanel extends JPanel {
	private final MarkovPresenter presenter;

	MarkovPresenter$GraphicPanel(MarkovPresenter p) {
		presenter = p;
		setBackground(Color.WHITE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				presenter.mouseClicked(e);
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		presenter.paintDiagram((Graphics2D) g);
	}
}
