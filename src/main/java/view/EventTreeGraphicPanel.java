package view;

import presenter.EventTreePresenter;

/**
 * The event tree diagram.
 */
public class EventTreeGraphicPanel extends DiagramPanel {

	public EventTreeGraphicPanel(EventTreePresenter p) {
		super(p);
	}
}
