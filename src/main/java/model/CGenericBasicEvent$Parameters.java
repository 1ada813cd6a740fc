package model;

/**
 * Parameters of a generic basic event. The order is the column order of the library table (column 0
 * is the name). Numeric parameters carry their allowed range [min, max] and their default value;
 * times are in hours, rates in 1/h.
 */
public enum CGenericBasicEvent$Parameters
{
	NAME, MODEL, LINK,
	/** failure rate in operation */
	LAMBDAO( 0, Double.POSITIVE_INFINITY, 1.0e-6 ),
	/** failure rate in standby */
	LAMBDAS( 0, Double.POSITIVE_INFINITY, 0 ),
	/** duty cycle: fraction of the time in operation */
	DC( 0, 1, 1 ),
	/** Weibull shape k (1: constant rate) */
	WD_K( Double.MIN_VALUE, Double.POSITIVE_INFINITY, 1 ),
	/** interval of preventive replacement (0: none) */
	COMPONENTLIFETIME( 0, Double.POSITIVE_INFINITY, 0 ),
	/** operating time per demand */
	TOP( 0, Double.POSITIVE_INFINITY, 0 ),
	/** mean repair time (0: not repaired) */
	TREP( 0, Double.POSITIVE_INFINITY, 0 ),
	/** check (cycle) interval (0: no checks) */
	TCHK( 0, Double.POSITIVE_INFINITY, 0 ),
	/** time of the first check or cycle (0: after one interval) */
	T0( 0, Double.POSITIVE_INFINITY, 0 ),
	/** duration of a check, unavailable meanwhile */
	DT( 0, Double.POSITIVE_INFINITY, 0 ),
	/** return delay after a cyclic occurrence (0: no return) */
	TDELAY( 0, Double.POSITIVE_INFINITY, 0 ),
	/** probability per demand, check or cycle */
	GAMMA( 0, 1, 0 ),
	/** number of demands in the mission */
	N( 0, Double.POSITIVE_INFINITY, 0 ),
	/** immediate unavailability Q */
	QIMM( 0, 1, 0 ),
	/** immediate occurrence rate h */
	HIMM( 0, Double.POSITIVE_INFINITY, 0 ),
	/** immediate restoration rate mu */
	MUIMM( 0, Double.POSITIVE_INFINITY, 0 ),
	/** common cause fraction beta */
	BETA( 0, 1, 0 ),
	DESCRIPTION;

	final boolean numeric;
	final double min, max, defaultValue;

	CGenericBasicEvent$Parameters()
	{
		numeric = false;
		min = max = defaultValue = Double.NaN;
	}

	CGenericBasicEvent$Parameters( double min, double max, double defaultValue )
	{
		numeric = true;
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
	}
}
