package presenter.report;

/**
 * Whether a linked or transferred sub-model is written once in a report, or again below each top
 * model that uses it.
 */
public enum SubTreeOptions { SubtreesOnceOnly, SubtreesForEachTopModel }
