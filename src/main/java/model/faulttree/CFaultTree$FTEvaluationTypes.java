package model.faulttree;

/**
 * Project-wide kind of fault tree evaluation: minimal cut sets only, or also probabilities.
 */
public enum CFaultTree$FTEvaluationTypes {
	QUALITATIVE, QUANTITATIVE
}
