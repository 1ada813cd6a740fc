package presenter;

/**
 * m and n of a combination gate.
 */
public enum FaultTreePresenter$GateIntegerValues {
    M, N
}
