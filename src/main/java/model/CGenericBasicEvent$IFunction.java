package model;

/** A real function of one variable, e.g. a Weibull function of the time, used by CGenericBasicEvent. */
public interface CGenericBasicEvent$IFunction
{
	double evaluate( double x );
}
