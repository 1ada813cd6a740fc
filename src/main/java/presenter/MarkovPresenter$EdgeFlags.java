package presenter;

/**
 * Flags of an edge in the edge properties panel.
 */
public enum MarkovPresenter$EdgeFlags {
	NO_FORWARD, NO_RETURN, CONT_FORWARD, CONT_RETURN
}
