package presenter;

import java.util.ArrayList;

/**
 * What is selected in an architecture: a component part, or a net with its selected line and
 * corners.
 */
final class ArchitecturePresenter$SelectedObjects {

	final ArchitecturePresenter presenter;

	/** The selected net line, or null */
	ArchitecturePresenter$ArchNetPresenter$Line line;

	/** The selected corners */
	final ArrayList corners = new ArrayList();

	/** The net of the selected line or corners, or a net selected as a whole; null if none */
	ArchitecturePresenter$ArchNetPresenter net;

	/** The selected component part, or null */
	ArchitecturePresenter$ArchCompPresenter$CompPartPresenter part;

	ArchitecturePresenter$SelectedObjects(ArchitecturePresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * Adds a net line, a corner or a component part to the selection; a line or corner also
	 * selects its net.
	 */
	void add(Object o) {
		if (o instanceof ArchitecturePresenter$ArchNetPresenter$Line) {
			line = (ArchitecturePresenter$ArchNetPresenter$Line) o;
			net = line.netPresenter;
		} else if (o instanceof ArchitecturePresenter$ArchNetPresenter$NetCorner) {
			corners.add(o);
			net = ((ArchitecturePresenter$ArchNetPresenter$NetCorner) o).netPresenter;
		} else if (o instanceof ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) {
			part = (ArchitecturePresenter$ArchCompPresenter$CompPartPresenter) o;
		}
	}
}
