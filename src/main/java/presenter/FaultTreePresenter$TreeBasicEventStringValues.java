package presenter;

/**
 * Text values of a basic event of a fault tree.
 */
public enum FaultTreePresenter$TreeBasicEventStringValues {
    TBE_QUAL, TBE_SUFFIX
}
