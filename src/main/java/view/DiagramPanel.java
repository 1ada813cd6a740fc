package view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import presenter.ProjectModelPresenter;

/**
 * A model diagram. Painting and mouse clicks are passed to the presenter; a click takes the
 * keyboard focus, so the Edit menu's keys reach the diagram.
 */
public class DiagramPanel extends JPanel {

	private final ProjectModelPresenter presenter;

	public DiagramPanel(ProjectModelPresenter p) {
		presenter = p;
		setBackground(Color.WHITE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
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
