package presenter;

/**
 * Checkboxes of a crotch in the condition properties panel.
 */
public enum EventTreePresenter$CrotchCheckboxes {
    ALWAYS
}
