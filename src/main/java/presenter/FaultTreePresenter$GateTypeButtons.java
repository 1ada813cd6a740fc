package presenter;

/**
 * Gate type buttons of the gate properties; ChangeGateEventCommand maps them to the gate types.
 */
public enum FaultTreePresenter$GateTypeButtons {
    AND, PRIOAND, OR, INHIBIT, COMB, REDCOMB, TRANSFER, NOT
}
