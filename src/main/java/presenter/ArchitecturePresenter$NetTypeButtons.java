package presenter;

/**
 * Choices of the type of a net, named as CNet.NetTypes.
 */
public enum ArchitecturePresenter$NetTypeButtons {
	WIRE, BUS, CABLE, PIPE, ABSTRACT
}
