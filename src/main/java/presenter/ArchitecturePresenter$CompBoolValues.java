package presenter;

/**
 * Show flags of a component part symbol.
 */
public enum ArchitecturePresenter$CompBoolValues {
	SHOWCOMPNAME, SHOWPARTNAME
}
