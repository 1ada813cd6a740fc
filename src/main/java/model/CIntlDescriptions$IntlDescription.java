package model;

/**
 * A key cannot be reassigned, but its value can be replaced later.
 */
class CIntlDescriptions$IntlDescription
{

	/** Variables */
	
	/** -> Key of this description */
	final String key;

	/** -> Value for this key */
	String    value;

	/**
	 * The descriptions argument is not stored.
	 */
	CIntlDescriptions$IntlDescription( CIntlDescriptions descriptions, String theKey, String theValue )
   {
	   this.key = theKey ;
	   this.value = theValue ;
   }
}
