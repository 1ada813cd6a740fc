package presenter;

/**
 * Layout values of the event tree diagram: origin and width of a condition column.
 */
public enum EventTreePresenter$VisIntegerValues {
    X0, Y0, ConditionWidth
}
