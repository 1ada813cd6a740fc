package model;

/** Kind of the occurrence transition of an event in a Markov model. */
public enum CGenericBasicEvent$ForwardTypes
{
	none, continuous, cyclic
}
