package model;

/** Boolean modifiers of a generic basic event. */
public enum CGenericBasicEvent$Modifiers
{
	House, Condition, NotDeveloped, NoOccRate
}
