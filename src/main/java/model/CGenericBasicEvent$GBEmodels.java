package model;

/**
 * Reliability models of a generic basic event.
 * IMMEDIATE: Q, h and mu are given directly. CONTINUOUS: failures with operating/standby rates and
 * Weibull shape, not repaired, repaired when revealed (T_rep) or found by periodic checks (T_check).
 * DEMAND: N demands in the mission, each failing to start (gamma) or to run for T_op.
 * CYCLIC: occurs only at periodic instants (T0, then every T_check) with probability gamma and returns
 * after T_delay. LINK: the values of a linked system model.
 */
public enum CGenericBasicEvent$GBEmodels
{
	IMMEDIATE, CONTINUOUS, DEMAND, CYCLIC, LINK
}
