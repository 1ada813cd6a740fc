package presenter;

/**
 * Text values of a condition.
 */
public enum EventTreePresenter$ConditionStringValues {
    CONDITION_NAME
}
