package presenter;

/**
 * Choices of the fail type of an input, in the order of Input.FailTypes.
 */
public enum ArchitecturePresenter$InputFailTypeButtons {
	NOSAFE, NODANG, SAFELOW, SAFEHIGH, SAFEOPEN, SAFELOWOPEN, SAFEHIGHOPEN
}
