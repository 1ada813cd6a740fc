package model;

/** which part of a generic basic event a basic event stands for */
public enum CBasicEvent$Partiality
{
	ALL, SINGLE, COMMON
}
