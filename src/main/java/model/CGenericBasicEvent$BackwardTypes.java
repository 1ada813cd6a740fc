package model;

/** Kind of the restoration transition of an event in a Markov model. */
public enum CGenericBasicEvent$BackwardTypes
{
	none, continuous, cyclic
}
