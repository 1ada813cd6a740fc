package presenter;

/**
 * Values of a state in the state properties panel.
 */
public enum MarkovPresenter$StateValues {
	NAME, P0, DESCRIPTION, CONTRIB_UNAVAILABILITY, CONTRIB_OCCURRENCE_RATE
}
