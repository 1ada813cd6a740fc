package presenter;

/**
 * Number values of a generic damage (severity in damage equivalents).
 */
public enum EventTreePresenter$GenericDamageDoubleValues {
    DAMAGE_EQUIV
}
