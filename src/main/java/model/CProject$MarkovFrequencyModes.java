package model;

/** how Markov model frequencies are computed */
public enum CProject$MarkovFrequencyModes
{
	DEVIDE_BY_A, DEVIDE_BY_1MP_OK
}
