package view;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import presenter.ProjectModelPresenter;

/**
 * Scroll pane around the diagram panel of a model; the panel is sized to the diagram times the
 * zoom.
 */
public class GraphicScrollPane extends JScrollPane {

	private final ProjectModelPresenter presenter;
	private JComponent view;

	public GraphicScrollPane(ProjectModelPresenter presenter) {
		this.presenter = presenter;
		getHorizontalScrollBar().setUnitIncrement(16);
		getVerticalScrollBar().setUnitIncrement(16);
	}

	public void setViewComponent(JComponent component) {
		view = component;
		setViewportView(component);
		fitView();
	}

	/**
	 * Sizes the panel to the diagram and paints it again.
	 */
	public void repaintPanel() {
		fitView();
		if (view != null) {
			view.repaint();
		}
	}

	/**
	 * Sizes the panel to the diagram times the zoom, if that size has changed.
	 */
	public void fitView() {
		if (view == null) {
			return;
		}
		Dimension d = new Dimension((int) Math.ceil(presenter.getWidth100() * presenter.getZoom()), (int) Math.ceil(presenter.getHeight100() * presenter.getZoom()));
		if (!d.equals(view.getPreferredSize())) {
			view.setPreferredSize(d);
			view.revalidate();
		}
	}
}
