package presenter;

/**
 * Text values of a gate.
 */
public enum FaultTreePresenter$GateEventStringValues {
    GATENAME, GATE_QUAL, REFMODELNAME, REFEVENTNAME, TRANSFER_EXTENSION
}
