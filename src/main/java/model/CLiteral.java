package model;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A literal of a Markov chain: a basic event (generic basic event, suffix, partiality) or its
 * negation, as used on the edges of a Markov model. The literals of a model are held by a
 * CLiteralPairsList, which numbers them.
 */
public class CLiteral extends CBasicEvent
{
	/** position in the literal order: the index of its pair for a normal literal, the number of
	 *  pairs plus that index for a negated one */
	public int index = -1;

	/** index of the pair whose normal literal is the common cause (COMMON) literal of the same
	 *  generic basic event; negative if there is none */
	public int commonIndex = -1;

	/**
	 * creates the literal of a basic event, negated or not.
	 */
	CLiteral( CBasicEvent be, boolean negated )
	{
		super( be.gbe );
		suffix = be.suffix;
		part = be.part;
		this.negated = negated;
	}

	/**
	 * @return the negation of this literal, as held by the list
	 */
	public CLiteral createNegated( CLiteralPairsList list )
	{
		return list.getNegatedLiteral( this );
	}

	/**
	 * @return true if this literal stands for the basic event (same generic basic event, suffix
	 *         and partiality), not looking at negation
	 */
	final boolean standsFor( CBasicEvent be )
	{
		return gbe == be.gbe && suffix.equals( be.suffix ) && part == be.part;
	}

	/**
	 * @return element "Literal" with the attributes Name, Suffix, Partiality and Negated
	 */
	@Override
	public Element toElement( Namespace namespace )
	{
		Element e = new Element( "Literal", namespace );
		e.setAttribute( "Name", getName() );
		e.setAttribute( "Suffix", suffix );
		e.setAttribute( "Partiality", part.name() );
		e.setAttribute( "Negated", Boolean.toString( negated ) );
		return e;
	}
}
