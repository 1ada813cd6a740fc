package presenter;

/**
 * A bend or branch point of a net.
 */
final class ArchitecturePresenter$ArchNetPresenter$NetCorner extends ArchitecturePresenter$NetNode {
	/** True where more than two lines meet; a junction is drawn as a dot */
	boolean junction;

	/** The net the corner belongs to */
	final ArchitecturePresenter$ArchNetPresenter netPresenter;

	ArchitecturePresenter$ArchNetPresenter$NetCorner(ArchitecturePresenter$ArchNetPresenter np, int x, int y) {
		super(np.presenter);
		netPresenter = np;
		this.x = x;
		this.y = y;
	}
}
