package presenter;

/**
 * Texts of a component part that the properties panel edits.
 */
public enum ArchitecturePresenter$CompStringValues {
	COMPNAME, PARTNAME
}
