package view;

/**
 * How Axis.computeTicks places the outer ticks: FLEXIBLE rounds them out to whole steps, FIX puts
 * them on the given minimum and maximum.
 */
public enum GridModes {
	FIX, FLEXIBLE
}
