package model;

/** what event trees compute */
public enum CProject$EventTreeModes
{
	CALC_THR, CALC_RISK
}
