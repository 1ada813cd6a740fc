package view;

/**
 * Side of a chart on which the axis of a parameter stands; Axis.ParamSides gives the side of each
 * parameter.
 */
public enum Sides {
	Left, Right
}
