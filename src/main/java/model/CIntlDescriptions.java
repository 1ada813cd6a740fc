package model;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Descriptions of an object in several languages (or under several labels), kept in the order
 * they were added. The first one stands for the single description of old files.
 */
public class CIntlDescriptions
{
	/** Key of the first description when an old single description is read into an empty list. */
	public static final String DEFAULT_LANGUAGE = "en";

	private final ArrayList descriptions = new ArrayList();

	public CIntlDescriptions()
	{
	}

	/**
	 * Reads the descriptions from an element written by marshalToXml.
	 */
	public CIntlDescriptions( Element element )
	{
		Namespace ns = CProject.getCommonNamespace();
		for ( Element e : element.getChildren( "description", ns ) )
		{
			String key = e.getAttributeValue( "lang" );
			if ( key != null )
				setDescription( key, e.getText() );
		}
	}

	/** Copy constructor. */
	public CIntlDescriptions( CIntlDescriptions other )
	{
		for ( Iterator it = other.descriptions.iterator(); it.hasNext(); )
		{
			CIntlDescriptions$IntlDescription d = (CIntlDescriptions$IntlDescription) it.next();
			descriptions.add( new CIntlDescriptions$IntlDescription( this, d.key, d.value ) );
		}
	}

	private CIntlDescriptions$IntlDescription find( String key )
	{
		for ( Iterator it = descriptions.iterator(); it.hasNext(); )
		{
			CIntlDescriptions$IntlDescription d = (CIntlDescriptions$IntlDescription) it.next();
			if ( d.key.equals( key ) )
				return d;
		}
		return null;
	}

	/**
	 * @return the description for the key, null if there is none
	 */
	public String getDescription( String key )
	{
		CIntlDescriptions$IntlDescription d = find( key );
		return ( d == null ) ? null : d.value;
	}

	/**
	 * Sets the description for the key; null text counts as empty.
	 * @return true if it changed
	 */
	public boolean setDescription( String key, String text )
	{
		if ( text == null )
			text = "";
		CIntlDescriptions$IntlDescription d = find( key );
		if ( d == null )
		{
			if ( text.isEmpty() )
				return false;
			descriptions.add( new CIntlDescriptions$IntlDescription( this, key, text ) );
			return true;
		}
		if ( d.value.equals( text ) )
			return false;
		d.value = text;
		return true;
	}

	/**
	 * @return the keys in their order
	 */
	public String[] getKeys()
	{
		String[] keys = new String[descriptions.size()];
		for ( int i = 0; i < keys.length; i++ )
			keys[i] = ( (CIntlDescriptions$IntlDescription) descriptions.get( i ) ).key;
		return keys;
	}

	/**
	 * @return the first description, empty if there is none
	 */
	public String getFirstDescription()
	{
		if ( descriptions.isEmpty() )
			return "";
		return ( (CIntlDescriptions$IntlDescription) descriptions.get( 0 ) ).value;
	}

	/**
	 * Sets the first description, or adds one under DEFAULT_LANGUAGE if there is none.
	 */
	public void setFirstDescription( String text )
	{
		if ( descriptions.isEmpty() )
			setDescription( DEFAULT_LANGUAGE, text );
		else
			( (CIntlDescriptions$IntlDescription) descriptions.get( 0 ) ).value = ( text == null ) ? "" : text;
	}

	/**
	 * @return element "intlDescriptions" in the common namespace with one "description" child
	 *         (attribute lang) per description
	 */
	public Element marshalToXml()
	{
		Namespace ns = CProject.getCommonNamespace();
		Element root = new Element( "intlDescriptions", ns );
		for ( Iterator it = descriptions.iterator(); it.hasNext(); )
		{
			CIntlDescriptions$IntlDescription d = (CIntlDescriptions$IntlDescription) it.next();
			Element e = new Element( "description", ns );
			e.setAttribute( "lang", d.key );
			e.setText( d.value );
			root.addContent( e );
		}
		return root;
	}
}
