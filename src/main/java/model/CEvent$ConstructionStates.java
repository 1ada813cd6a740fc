package model;

/** result of building an event */
public enum CEvent$ConstructionStates
{
	UNDEF, OK, NOK
}
