package model;

/** a literal and its negation */
public class CLiteralPair
{
	public final CLiteral normal;
	public final CLiteral negated;

	CLiteralPair( CLiteral normal, CLiteral negated )
	{
		this.normal = normal;
		this.negated = negated;
	}
}
