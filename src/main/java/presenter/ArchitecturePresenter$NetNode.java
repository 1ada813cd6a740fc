package presenter;

import java.awt.Point;

/**
 * A point a net line can end at: a pin of a component part or a corner of a net. Nodes are
 * compared by identity.
 */
abstract class ArchitecturePresenter$NetNode {
	/** Distance in pixels within which a click catches a node */
	static final int CATCH = 5;

	/** Position in the diagram */
	int x, y;

	final ArchitecturePresenter presenter;

	ArchitecturePresenter$NetNode(ArchitecturePresenter presenter) {
		this.presenter = presenter;
	}

	/**
	 * @return true if p lies within the catch distance of the node
	 */
	final boolean isNear(Point p) {
		return Math.abs(p.x - x) <= CATCH && Math.abs(p.y - y) <= CATCH;
	}
}
