package model.architecture;

/** Operators of a fail function node */
public enum LogicFailFunction$Operators
{
	AND, OR, NOT, COMBINATION
}
