package presenter;

/**
 * Choices of the level of a source output, named as Output.OutputLevelTypes.
 */
public enum ArchitecturePresenter$OutputLevelButtons {
	STRONG_HIGH, STRONG_LOW, WEAK_HIGH, WEAK_LOW, WEAK_UNKNOWN
}
