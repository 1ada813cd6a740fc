package presenter;

/**
 * Number values of an event tree: actual frequency (risk mode) and accepted maximum risk (THR mode).
 */
public enum EventTreePresenter$EventTreeDoubleValues {
    ACT_FREQ, MAX_RISK
}
