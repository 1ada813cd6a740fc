package model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import model.markov.CMarkovModel;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The literals of a Markov model: one pair (literal, negation) for each basic event
 * (generic basic event, suffix, partiality) on its edges. Pairs are sorted like basic events
 * (conditions first, then by name, common cause first, by suffix); a normal literal has the index
 * of its pair, a negated one the number of pairs plus that index.
 */
public class CLiteralPairsList
{
	private final ArrayList pairs = new ArrayList();
	private CMarkovModel model;

	/**
	 * @param edges the edges (CBasicEvent) of the model that have a forward transition
	 */
	public CLiteralPairsList( ArrayList edges, CMarkovModel model )
	{
		ArrayList normals = new ArrayList();
		for ( Iterator it = edges.iterator(); it.hasNext(); )
		{
			CBasicEvent be = (CBasicEvent) it.next();
			boolean known = false;
			for ( Iterator it2 = normals.iterator(); it2.hasNext() && !known; )
				known = ( (CLiteral) it2.next() ).standsFor( be );
			if ( !known )
				normals.add( new CLiteral( be, false ) );
		}
		Collections.sort( normals );
		int n = normals.size();
		for ( int i = 0; i < n; i++ )
		{
			CLiteral normal = (CLiteral) normals.get( i );
			CLiteral negated = new CLiteral( normal, true );
			normal.index = i;
			negated.index = n + i;
			pairs.add( new CLiteralPair( normal, negated ) );
		}
		// the literals of a generic basic event that has a common cause literal form its group
		for ( int c = 0; c < n; c++ )
		{
			CLiteral common = getLitPair( c ).normal;
			if ( !common.isUseCommon() )
				continue;
			for ( int i = 0; i < n; i++ )
				if ( getLitPair( i ).normal.gbe == common.gbe )
					getLitPair( i ).normal.commonIndex = getLitPair( i ).negated.commonIndex = c;
		}
		setModel( model );
	}

	/** makes the model the owner of all literals */
	public void setModel( CMarkovModel model )
	{
		this.model = model;
		for ( Iterator it = pairs.iterator(); it.hasNext(); )
		{
			CLiteralPair p = (CLiteralPair) it.next();
			p.normal.owningModel = model;
			p.negated.owningModel = model;
		}
	}

	public CMarkovModel getModel()
	{
		return model;
	}

	public int size()
	{
		return pairs.size();
	}

	public CLiteralPair getLitPair( int i )
	{
		return (CLiteralPair) pairs.get( i );
	}

	/**
	 * @return the other literal of the literal's pair, null if the literal is not held here
	 */
	public CLiteral getNegatedLiteral( CLiteral lit )
	{
		for ( Iterator it = pairs.iterator(); it.hasNext(); )
		{
			CLiteralPair p = (CLiteralPair) it.next();
			if ( p.normal == lit )
				return p.negated;
			if ( p.negated == lit )
				return p.normal;
		}
		return null;
	}

	/**
	 * @return the literal for the basic event (its negation if the event is negated), null if
	 *         there is none
	 */
	public CLiteral getLiteral( CBasicEvent be )
	{
		for ( Iterator it = pairs.iterator(); it.hasNext(); )
		{
			CLiteralPair p = (CLiteralPair) it.next();
			if ( p.normal.standsFor( be ) )
				return be.isNegated() ? p.negated : p.normal;
		}
		return null;
	}

	/**
	 * @return the literal described by an element written by CLiteral.toElement, null if there is
	 *         none
	 */
	public CLiteral findLiteral( Element e )
	{
		String name = e.getAttributeValue( "Name" );
		String suffix = e.getAttributeValue( "Suffix", "" );
		String part = e.getAttributeValue( "Partiality", "ALL" );
		boolean negated = Boolean.parseBoolean( e.getAttributeValue( "Negated" ) );
		for ( Iterator it = pairs.iterator(); it.hasNext(); )
		{
			CLiteralPair p = (CLiteralPair) it.next();
			CLiteral lit = negated ? p.negated : p.normal;
			if ( lit.getName().equals( name ) && lit.suffix.equals( suffix ) && lit.part.name().equals( part ) )
				return lit;
		}
		return null;
	}

	/**
	 * @return element "LiteralPairs" with the normal literal of each pair, its attributes Index and
	 *         CommonIndex added
	 */
	public Element toElement( Namespace ns )
	{
		Element root = new Element( "LiteralPairs", ns );
		for ( Iterator it = pairs.iterator(); it.hasNext(); )
		{
			CLiteral lit = ( (CLiteralPair) it.next() ).normal;
			Element e = lit.toElement( ns );
			e.setAttribute( "Index", Integer.toString( lit.index ) );
			e.setAttribute( "CommonIndex", Integer.toString( lit.commonIndex ) );
			root.addContent( e );
		}
		return root;
	}
}
