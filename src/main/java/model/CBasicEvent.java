package model;

import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * This class acts as a token object for {@link model.CGenericBasicEvent}.
 * It has a link to a GBE.
 * Additionally it knows how often it is used (combination).
 * A basic event can be used completely or partially. A new id for the event
 * is created from a suffix.
 */
public abstract class CBasicEvent extends CEvent implements Comparable
{
	/** Link to the generic basic event. */
	protected CGenericBasicEvent gbe = null;
	
	/** This is an additional identifier to have several of the same basic event inside one system. */
	protected String suffix = "";
	
	/** Is the not() used? */
	protected boolean negated = false;
	
	/** Here it is defined if the GBE is used completely or partially. */
	protected CBasicEvent$Partiality part = CBasicEvent$Partiality.ALL;
	
	/** Reminder of the GBE's name, used to map this event onto its GBE again. */
	private String gbeName = CProject.DEFAULT_GBE.getName();
	
	/** Denotes that this element is used m-times. Default: m=1. */
	protected int m = 1;
	
	/** Denotes that this element is used out of n-times. Default: n=1. */
	protected int n = 1;
	
	/** Binomial coefficient for combination. */
	protected double bino = 1;
	
	/** Caching for {@link #getQpart_t(int)}. Value is the time index. */
	private int qCachedIndex = -1;
	/** Caching for {@link #getQpart_t(int)}. */
	private double qCached;
	
	/** Caching for {@link #getApart_t(int)}. Value is the time index. */
	private int aCachedIndex = -1;
	/** Caching for {@link #getApart_t(int)}. */
	private double aCached;
	
	/** Caching for {@link #getPpart_t(int)}. Value is the time index. */
	private int pCachedIndex = -1;
	/** Caching for {@link #getPpart_t(int)}. */
	private double pCached;
	
	/** Caching for {@link #getwpart_t(int)}. Value is the time index. */
	private int wCachedIndex = -1;
	/** Caching for {@link #getwpart_t(int)}. */
	private double wCached;
	
	/** Caching for {@link #getFpart_t(int)}. Value is the time index. */
	private int ftCachedIndex = -1;
	/** Caching for {@link #getFpart_t(int)}. */
	private double ftCached;
	
	/** Caching for {@link #gethpart_t(int)}. Value is the time index. */
	private int hCachedIndex = -1;
	/** Caching for {@link #gethpart_t(int)}. */
	private double hCached;
	
	/** Probability factor override. */
	private double probability = 1.0;
	
	/** Is this basic event failed? */
	private boolean failed    = false;
	
	/** Is this basic event succeeded? */
	private boolean succeeded = false;
	
	
	/**
	 * Workaround-constructor to set a GBE in the scope of constructing it.
	 * @param gbe the generic basic event to use
	 */
	CBasicEvent( CGenericBasicEvent gbe )
	{
		// The GBE may be null here. That leaves status NOK, and gbeName keeps the default GBE's
		// name.
		if (gbe == null)
		{
			this.gbe = null;
			status = CEvent$ConstructionStates.NOK;
			return;
		}
		this.gbe = gbe;
		this.gbeName = this.gbe.getName();
		status = CEvent$ConstructionStates.OK;
	}
	
	
	/**
	 * Creates an empty CBasicEvent object
	 * @param     owningModel a {@link model.CModel} this basic event belongs to
	 * @param     gbe         a {@link model.CGenericBasicEvent} representing this basic event
	 */
	public CBasicEvent( CModel owningModel, CGenericBasicEvent gbe )
	{
		super( owningModel );
		
		// A failed superclass construction is passed on unchanged and the GBE is not set.
		if (status != CEvent$ConstructionStates.OK)
			return;
		
		if (gbe == null)
		{
			this.gbe = null;
			status = CEvent$ConstructionStates.NOK;
			return;
		}
		
		this.gbe = gbe;
		this.gbeName = this.gbe.getName();
		status = CEvent$ConstructionStates.OK;
	}
	
	
	/**
	 * Creates a copy of the given object
	 * @param     event the CBasicEvent object to copy
	 */
	public CBasicEvent( CBasicEvent event )
	{
		super( event );
		
		if (status != CEvent$ConstructionStates.OK)
			return;
		
		// Copies the link to the same GBE object rather than a copy of it. Forced states and the
		// probability factor are not copied and start at their defaults.
		suffix     = event.suffix;
		gbe        = event.gbe;
		this.gbeName    = gbe.getName();
		negated    = event.negated;
		part       = event.part;
		bino       = event.bino;
		
		n = event.n;
		m = event.m;
	}
	
	
	/**
	 * Creates a copy of the given object
	 * @param     owningModel a {@link model.CModel} this basic event belongs to
	 * @param     event       the CBasicEvent object to copy
	 */
	public CBasicEvent( CModel owningModel, CBasicEvent event )
	{
		super( owningModel );
		
		if (status != CEvent$ConstructionStates.OK)
			return;
		
		// A null source leaves status NOK.
		if (event == null)
		{
			status = CEvent$ConstructionStates.NOK;
			return;
		}
		
		suffix       = event.suffix;
		gbe          = event.gbe;
		this.gbeName = gbe.getName();
		negated      = event.negated;
		part         = event.part;
		bino         = event.bino;
		
		n = event.n;
		m = event.m;
	}
	
	
	/**
	 * Loads a CBasicEvent object from the given xml element
	 * @param     owningModel a {@link model.CModel} this basic event belongs to
	 * @param     element     underlying xml element
	 * @param     namespace   namespace information from xml
	 * @param     loader      a loader able to get a {@link VisParams} from an id
	 */
	public CBasicEvent( CModel owningModel, Element element, Namespace namespace, IVisParamsLoader loader )
	{
		super( owningModel, element, namespace, loader );
		
		if (status != CEvent$ConstructionStates.OK)
			return;
		
		// Stays NOK while parsing. It becomes OK only once a GBE, possibly the default one, has
		// been resolved.
		status = CEvent$ConstructionStates.NOK;
		
		String name = "";
		String dataKey;
		List<Element> dataList;
		
		if ( !( ( dataList = element.getChildren( "data", namespace ) ).isEmpty() ) )
			for ( Element data : dataList )
			{
				dataKey = data.getAttributeValue( "key" );
				
				if (dataKey == null)
					continue;
				
				// Keys are matched case-insensitively and unknown keys are skipped. If NAME occurs
				// more than once, the last one wins.
				switch ( dataKey.toUpperCase() )
				{
					case "NAME":
						// name of the generic event
						name = data.getText();
						// get generic basic event using the name
						gbe = this.owningModel.pack.getGenericBasicEventInclGlobal( name );
						
						if ( gbe == null )
						{
							LoaderInfoString.addText( "In Model '" + owningModel.name + "': No generic basic event '" + name + "' available." );
						}
						
						break;
					
					case "SUFFIX":
						// additional identifier
						suffix = data.getText();
						break;
					
					case "INVERT":
						// invert the logic or not?
						negated = Boolean.valueOf( data.getText() );
						break;
					
					case "PARTIALITY":
						// complete or partial use
						switch ( data.getText() )
						{
							case "ALL":
								part = CBasicEvent$Partiality.ALL;
								break;
								
							case "SINGLE":
								part = CBasicEvent$Partiality.SINGLE;
								break;
								
							case "COMMON":
								part   = CBasicEvent$Partiality.COMMON;
								suffix = "COM";
								break;
						}
						
						break;
				}
			}
		
		// No usable GBE: an empty name falls back to the default GBE, and an unknown name gets a
		// new GBE in this model's package. If creating it yields nothing, the default is used.
		if ( this.gbe == null )
		{
			if ( name.isEmpty() )
			{
				LoaderInfoString.addText( "Error: Basic event " + element.getAttributeValue( "id" ) + " has no name. Set to " + CProject.DEFAULT_GBE.getName() + "." );
				this.gbe = CProject.DEFAULT_GBE;
			}
			else
			{
				LoaderInfoString.addText( "Warning: Generic basic event '"+name+"' didn't exist. Created new generic basic event in library '" + this.owningModel.pack.getPackageName() + "'." );
				// create new gbe
				this.owningModel.pack.createGenericBasicEvent( name );
				// get gbe
				gbe = this.owningModel.pack.getGenericBasicEventInclGlobal( name );
				if (gbe == null) // creation failed
				{
					LoaderInfoString.addText( "Warning: Name " + name + " is illegal. Set to " + CProject.DEFAULT_GBE.getName() + "." );
					this.gbe = CProject.DEFAULT_GBE;
				}
			}
		}
		
		// copy name for further use
		this.gbeName = gbe.getName();
		
		status = CEvent$ConstructionStates.OK;
	}
	
	
	/**
	 * Creates an XML element from all the information about this object
	 * @param     namespace xml namespace on which this object is build
	 * @param     tag       name of the xml tag delimiting this object in the xml document
	 * @return    the created element
	 */
	@Override
	public Element toElement( Namespace namespace, String tag )
	{
		Element element  = super.toElement( namespace, tag );
		Element data;
		
		// A missing GBE is replaced by the default before writing, and the replacement stays on
		// this object.
		if ( gbe == null )
			gbe = CProject.DEFAULT_GBE;
		
		// set up project things
		element.setAttribute( "id", ( gbe == CProject.DEFAULT_GBE ) ? this.gbeName : gbe.getName() );
		
		// name
		data = new Element( "data", namespace );
		data.setAttribute( "key", "NAME" );
		data.setText( ( gbe == CProject.DEFAULT_GBE ) ? this.gbeName : gbe.getName() );
		element.addContent( data );
		
		// ID suffix
		if ( !suffix.isEmpty() )
		{
			data = new Element( "data", namespace );
			data.setAttribute( "key", "SUFFIX" );
			data.setText( suffix );
			element.addContent( data );
		}
		
		// negated
		if ( negated )
		{
			data = new Element( "data", namespace );
			data.setAttribute( "key", "INVERT" );
			data.setText( Boolean.toString( negated ) );
			element.addContent( data );
		}
		
		// partiality of use
		data = new Element( "data", namespace );
		data.setAttribute( "key", "PARTIALITY" );
		switch ( part )
		{
			case ALL:
				data.setText( "ALL" );
				break;
			case SINGLE:
				data.setText( "SINGLE" );
				break;
			case COMMON:
				data.setText( "COMMON" );
				break;
		}
		element.addContent( data );
		
		return element;
	} // toElement()
	
	/**
	 * Creates the XML element of this event under the tag of its own kind.
	 * @param     namespace xml namespace on which this object is build
	 * @return    the created element
	 */
	public abstract Element toElement( Namespace namespace );
	
	public final CGenericBasicEvent getGenericBasicEvent()
	{
		return gbe;
	}
	
	/**
	 * @param     gbi {@link model.CGenericBasicEvent} to search for
	 * @return    true if {@code this} uses the given parameter
	 */
	public final boolean isGBEused( CGenericBasicEvent gbi )
	{
		// Identity comparison: another GBE with the same name does not count.
		if ( gbe == gbi )
			return true;
		
		return false;
	}
	
	/**
	 * @param     gbi a {@link model.CGenericBasicEvent} to be used by {@code this}
	 * @return    return code of the value-setting
	 */
	public final EditReturn setGenericBasicEvent( CGenericBasicEvent gbi )
	{
		if ( gbi == null )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		if ( gbe == gbi )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		
		// The undo record is created before any field is changed.
		CBasicEvent$SetGBEChangeUndo pc = new CBasicEvent$SetGBEChangeUndo( this );
		
		gbe = gbi;
		gbeName = gbe.getName();
		
		setChanged();
		resetCache();
		
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", pc );
	}
	
	@Override
	public final boolean setOwningModel( CModel owningModel )
	{
		if ( owningModel == this.owningModel )
			return false;
		
		this.owningModel = owningModel;
		
		if ( this.owningModel != null )
		{
			// look up the generic basic event in the new model's package or in the global package
			CGenericBasicEvent newGbe = this.owningModel.getPackage().getGenericBasicEventInclGlobal( gbe.getName() );
			
			if ( newGbe == null )
			{
				// ... if it doesn't exist, create one with this name in the new model's package
				this.owningModel.getPackage().createGenericBasicEvent( gbe.getName(), gbe );
				// and add an error message
				TextOutput.addText( "Error: Could not find generic basic event '" + gbe.getName() + "' for model '" + this.owningModel.name + "'.\nCreated new generic basic event in package '" + this.owningModel.getPackage() + "'.", TextCategories.Error );
				// get new gbe
				newGbe = this.owningModel.getPackage().getLibrary().getGenericBasicEvent( gbe.getName() );
			}
			
			// point to the new model's generic basic event; values cached for another one are dropped
			if ( gbe != newGbe )
				resetCache();
			gbe = newGbe;
			
			// copy name for further use
			this.gbeName = gbe.getName();
		}
		
		return true;
	} // setOwningModel()
	
	@Override
	public final String getDescription( String lang )
	{
		return gbe.getDescription( lang );
	}
	
	@Override
	public final String getName()
	{
		return gbe.getName();
	}
	
	/**
	 * Sets a new additional identifier
	 * @param     suf new suffix
	 * @return    how the value-setting went
	 */
	public final EditReturn setSuffix( String suf )
	{
		if ( suf.equals( suffix ) )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		
		// Invariant: partiality COMMON goes with suffix "COM" and no other partiality uses "COM".
		// Both rejections keep it. A null suf throws at the equals call.
		if ( part == CBasicEvent$Partiality.COMMON )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "Suffix of common cause events can't be changed.", null );
		
		if ( suf.equals( "COM" ) )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "Suffix 'COM' is reserved for common cause events. Cannot set suffix to 'COM'.", null );
		
		CBasicEvent$SuffixChangeUndo pc = new CBasicEvent$SuffixChangeUndo( this );
		
		suffix = suf;
		
		setChanged();
		resetCache();
		
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", pc );
	} // setSuffix()
	
	/**
	 * Sets a new additional identifier, even if we're in the common suffix "COM"
	 * @param     suf new suffix
	 */
	public final void setSuffixImmediately( String suf )
	{
		// Skips the "COM" checks, undo and the cache reset done by setSuffix.
		suffix = suf;
		
		return;
	}
	
	/**
	 * @return    the additional identifier, empty string if no suffix has been set
	 */
	public final String getSuffix()
	{
		return suffix;
	}
	
	/**
	 * Sets the new invertation state
	 * @param     neg new state for negation
	 * @return    how the value-setting went
	 */
	public final EditReturn setNegated( boolean neg )
	{
		if ( negated == neg )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		
		// Negation is only allowed for partiality ALL.
		if ( part != CBasicEvent$Partiality.ALL )
			return new EditReturn( EditReturn$Editcodes.OP_NOT_POSS, "Partiality of negated events must be 'complete'.", null );
		
		CBasicEvent$NegatedChangeUndo pc = new CBasicEvent$NegatedChangeUndo( this );
		
		negated = neg;
		
		setChanged();
		resetCache();
		
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", pc );
	}
	
	/**
	 * @return    {@code true} if the event isn't negated
	 */
	public final boolean isNormal()
	{
		if ( negated == false )
			return true;
		return false;
	}
	
	/**
	 * @return    {@code true} if the event is negated
	 */
	public final boolean isNegated()
	{
		return negated;
	}
	
	/**
	 * Sets the new partiality
	 * @param     p the new partiality
	 * @return    how the value-setting went
	 */
	public final EditReturn setPartiality( CBasicEvent$Partiality p )
	{
		if ( part == p )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		
		CBasicEvent$PartialityChangeUndo pc = new CBasicEvent$PartialityChangeUndo( this );
		
		// Leaving COMMON clears the reserved "COM" suffix, and entering COMMON sets it, keeping
		// the suffix/partiality invariant. No check on negation is made here.
		if ( part == CBasicEvent$Partiality.COMMON )
			suffix = "";
		
		part = p;
		
		if ( part == CBasicEvent$Partiality.COMMON )
			suffix = "COM";
		
		setChanged();
		resetCache();
		
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", pc );
	} //setPartiality()
	
	/**
	 * Sets the new partiality, even if we're in negated mode
	 * @param p the new partiality
	 */
	public final void setPartialityImmediately( CBasicEvent$Partiality p )
	{
		// Skips the suffix handling of setPartiality, undo and the cache reset, so the caller has
		// to keep suffix and partiality consistent.
		part = p;
		
		return;
	}
	
	/**
	 * @return    the partiality
	 */
	public final CBasicEvent$Partiality getPartiality()
	{
		return part;
	}
	
	/**
	 * @return    {@code true} if the whole event is inserted
	 */
	public final boolean isUseAll()
	{
		if ( part == CBasicEvent$Partiality.ALL )
			return true;
		return false;
	}
	
	/**
	 * @return    {@code true} if only the single part of common_cause is inserted
	 */
	public final boolean isUseSingle()
	{
		if ( part == CBasicEvent$Partiality.SINGLE )
			return true;
		return false;
	}
	
	/**
	 * @return    {@code true} if only the "real" common cause event is inserted
	 */
	public final boolean isUseCommon()
	{
		if ( part == CBasicEvent$Partiality.COMMON )
			return true;
		return false;
	}
	
	/**
	 * @return    {@code true} if the {@link model.CGenericBasicEvent} is a condition
	 */
	public final boolean isCondition()
	{
		return gbe.isCondition();
	}
	
	/**
	 * @return    the {@link model.CGenericBasicEvent#getLinkedSystemModel() linked system model} if this is a link, else {@code null}
	 */
	public final CSystemModel getLocallyLinkedSystemModel()
	{
		if ( isLink() )
			return gbe.getLinkedSystemModel();
		else
			return null;
	}
	
	/**
	 * @return    {@code true} if there is a {@link model.CGenericBasicEvent#getLinkedSystemModel() link}
	 */
	public final boolean isLink()
	{
		return gbe.isLink();
	}
	
	/**
	 * This is maintenance when a {@link model.CGenericBasicEvent} has changed in regard of its name.
	 */
	public final void updateNameReminder()
	{
		// Called after the GBE was renamed, so that later lookups by name find it.
		gbeName = gbe.getName();
		
		return;
	}
	
	/**
	 * This is maintenance to lock on the right {@link #gbe basic event} again,
	 * using the remembered name.
	 * @return any remarks
	 */
	public final String updateGBEreference()
	{
		CGenericBasicEvent old = gbe;
		// find proper object in {@link model.CModel}
		gbe = owningModel.pack.getGenericBasicEventInclGlobal( gbeName );
		
		if ( gbe == null )
		{
			resetCache();
			
			gbe = CProject.DEFAULT_GBE;
			
			return "Error: No GBE named "+ gbeName + " available.\n";
		}
		// Cached values belong to the old GBE and are dropped only when the reference actually
		// changed.
		if ( old != gbe )
			resetCache();
		
		return "";
	} // updateGBEreference
	
	/**
	 * Set up number of outputs needed.
	 * @param     m elements used
	 * @param     n elements needed overall
	 */
	public final void setCombination( int m, int n )
	{
		this.m = m;
		this.n = n;
		
		// bino is C(n, m), the number of ways to choose m of the n elements. Every combination
		// formula below raises to this power or multiplies by it, so any change to m or n has to
		// go through here. For n above 170 the result is set to infinity instead of being
		// computed. If m is 0 or less, or n is less than m, bino is left as it was.
		if ( this.n > 170 )
			// If n is too large, use infinity.
			bino = Double.POSITIVE_INFINITY;
		else
			// (n choose m) = (n-m+1)(n-m+2)...n / m!
			if ( ( this.m > 0 ) && ( this.n >= this.m ) )
			{
				// The product is built by multiplying and dividing in turn, so after step i it
				// equals C(n-m+i, i) and stays a whole number. For n=4, m=2: it starts at 3, then
				// 3*4/2 = 6 = C(4,2).
				bino = this.n - this.m + 1;
				for ( int i = 2; i <= this.m; i++ )
					bino *= (double)( this.n - this.m + i ) / (double)i;
			}
		
		// constants changed, cached values are wrong
		resetCache();
		
		return;
	} // setCombination()
	
	/**
	 * @return the number of elements used
	 */
	public final int getm()
	{
		return m;
	}
	
	/**
	 * @return the elements needed overall
	 */
	public final int getn()
	{
		return n;
	}
	
	/**
	 * Resets all cached values.
	 */
	final void resetCache()
	{
		hCachedIndex = -1;
		hCached = -1;
		
		wCachedIndex = -1;
		wCached = -1;
		
		qCachedIndex = -1;
		qCached = -1;
		
		aCachedIndex = -1;
		aCached = -1;
		
		ftCachedIndex = -1;
		ftCached = -1;
		
		pCachedIndex = -1;
		pCached = -1;
		
		if ( owningModel == null )
		{
			TextOutput.addTextIfNew( "There is at least one basic event whose values have been changed, but that doesn't belong to a model.", TextCategories.Warning );
			
			return;
		}
		
		// Model-level results built from this event become stale as well, so the model is told to
		// recompute. Without a model, only a warning is shown, and it is added once however often
		// this is reached.
		owningModel.resetP();
		
		return;
	} // resetCache()
	
	/**
	 * Sets the P() of a gbe to 0.99 to be able to change probabilities temporarily.
	 * @return {@code true} if it was able to be set.
	 */
	final boolean setProbabilityOverride( double p )
	{
		// Not possible for a condition with an immediate Q of exactly 0 or 1, nor for a link GBE.
		// Otherwise the factor becomes 0.99 and any failed or succeeded state is cleared.
		if ( gbe.getModel() == CGenericBasicEvent$GBEmodels.IMMEDIATE )
			if ( gbe.isCondition() )
				if ( ( gbe.getQImm() == 0.0 ) || ( gbe.getQImm() == 1.0 ) )
					return false;
		
		if ( gbe.getModel() == CGenericBasicEvent$GBEmodels.LINK )
			return false;
		
		failed    = false;
		succeeded = false;
		probability  = 0.99;
		
		resetCache();
		
		return true;
	}
	
	/**
	 * Sets the state to failed, so that we're using probability 1.0.
	 * @return {@code true} if it was able to be set.
	 */
	final boolean setFailedState()
	{
		// A condition with an immediate Q of exactly 0 or 1 keeps its fixed state. Only one of
		// failed and succeeded is ever set by these setters.
		if ( gbe.isCondition() )
			if ( gbe.getModel() == CGenericBasicEvent$GBEmodels.IMMEDIATE )
			{
				if ( gbe.getQImm() == 0.0 )
					return false;
				
				if ( gbe.getQImm() == 1.0 )
					return false;
			}
		
		failed    = true;
		succeeded = false;
		probability  = 1.0;
		
		resetCache();
		
		return true;
	}
	
	/**
	 * Sets the state to succeeded, so that we're using probability 1.0.
	 * @return {@code true} if it was able to be set.
	 */
	final boolean setSucceededState()
	{
		if ( gbe.isCondition() )
			if ( gbe.getModel() == CGenericBasicEvent$GBEmodels.IMMEDIATE )
			{
				if ( gbe.getQImm() == 0.0 )
					return false;
				
				if ( gbe.getQImm() == 1.0 )
					return false;
			}
		
		failed    = false;
		succeeded = true;
		probability  = 1.0;
		
		resetCache();
		
		return true;
	}
	
	/**
	 * Clear all states of this event, so that we're using the model's probability.
	 * @return {@code true} if it was able to be set.
	 */
	final boolean clearState()
	{
		failed    = false;
		succeeded = false;
		probability  = 1.0;
		
		resetCache();
		
		return true;
	}
	
	/**
	 * F for the whole mission time.
	 * @return F_total, with combination, from the GBE.
	 */
	public final double getFT_all()
	{
		// Forced states come before the GBE values. A failed event yields 0 here and a succeeded
		// one 1, and failed is checked first.
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		double F_tot = probability * gbe.fTotal;
		
		if ( n == 1 )
			return F_tot;
		else
			return 1.0 - Math.pow(1.0 - Math.pow( F_tot, m ), bino);
	}
	
	/**
	 * F for the whole mission time.
	 * @return F_total from the GBE but BEFORE combination.
	 */
	public final double getFT_all_noComb()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		return probability * gbe.fTotal;
	}
	
	/**
	 * F for the whole mission time with respect to {@link CBasicEvent$Partiality}.
	 * @return Depends on {@link CBasicEvent$Partiality} and combination with values from GBE.
	 */
	public final double getFT_part()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.fTotal;
					
				case SINGLE:
					return probability * gbe.fTotalSingle;
					
				case COMMON:
					return probability * gbe.fTotalCommon;
			}
		
		return 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.fTotal, m), bino);
	}
	
	/**
	 * F at a time index with respect to {@link CBasicEvent$Partiality}.
	 * @param  tau time index
	 * @return Depends on {@link CBasicEvent$Partiality} and combination with values from GBE at the time index.
	 */
	public final double getFpart_t( int tau )
	{
		// use CACHED value? - not recalculate
		if ( ( ftCachedIndex > 0 ) && ( ftCachedIndex == tau ) )
		{
			return ftCached;
		}
		
		if ( failed )
		{
			return 0.0;
		}
		
		if ( succeeded )
		{
			return 1.0;
		}
		
		double F_tau_part = 0.0;
		
		// no combination
		if ( n == 1 )
		{
			switch ( part )
			{
				case ALL:
					F_tau_part = probability * gbe.getFAt( tau );
					break;
					
				case SINGLE:
					if ( gbe.fTimeDependent )
					{
						// The GBE holds time values for a single index only, shared by every event
						// using it. They are refreshed only when a different tau is asked for,
						// before fTimeSingle is read.
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						F_tau_part = probability * gbe.fTimeSingle;
					}
					else
						F_tau_part = probability * gbe.fTotalSingle;
					break;
					
				case COMMON:
					if ( gbe.fTimeDependent )
					{
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						F_tau_part = probability * gbe.fTimeCommon;
					}
					else
						F_tau_part = probability * gbe.fTotalCommon;
					break;
					
				default:
					F_tau_part = probability * gbe.getFAt( tau );
			}
		}
		else
		// combinations
		{
			// Combination: each of the bino groups fails only if all m of its elements fail, with
			// probability F^m. The result is the chance that at least one group fails. For F=0.1,
			// m=2, n=3 (bino=3): 1 - (1 - 0.01)^3 = 0.029701.
			F_tau_part = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.getFAt( tau ), m), bino);
		}
		
		// store Values in Cache
		ftCached = F_tau_part;
		ftCachedIndex = tau;
		
		return F_tau_part;
	}
	
	/**
	 * {@code H = R}.
	 * @return Depends on combination with value taken from GBE.
	 */
	public final double geth_mean_all()
	{
		// h and w have no succeeded branch. Only a failed state forces them to 0.
		if ( failed )
			return 0.0;
		
		double h_all = probability * gbe.hMean;
		
		if ( n == 1 )
			return h_all;
		else
		{
			double l_bar = probability * gbe.qMean;
			return bino * m * h_all * Math.pow( l_bar, (double)( m - 1 ) );
		}
	}
	
	/**
	 * For {@link CBasicEvent$Partiality#ALL all elements} H=R.
	 * @return H with R but BEFORE combination.
	 */
	public final double geth_mean_all_noComb()
	{
		if ( failed )
			return 0.0;
		
		return probability * gbe.hMean;
	}
	
	/**
	 * H with respect to {@link CBasicEvent$Partiality}.
	 * @return Depends on {@link CBasicEvent$Partiality} and combination with values taken from GBE.
	 */
	public final double geth_mean_part()
	{
		if ( failed )
			return 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.hMean;
					
				case SINGLE:
					return probability * (gbe.hMean*gbe.singleFraction);
					
				case COMMON:
					return probability * (gbe.hMean*gbe.commonFraction);
			}
		
		// no caching for combinations
		double h_part = probability * gbe.hMean;
		double l_bar = probability * gbe.qMean;
		
		return bino * m * h_part * Math.pow( l_bar, (double)( m - 1 ) );
	} // geth_mean_part()
	
	/**
	 * h at a time index with respect to {@link CBasicEvent$Partiality}.
	 * @param  tau time index
	 * @return Depends on {@link CBasicEvent$Partiality} and combination with values from GBE at the time index.
	 */
	public final double gethpart_t( int tau )
	{
		// use CACHED value? - not recalculate
		if ( ( hCachedIndex > 0 ) && ( hCachedIndex == tau ) )
		{
			return hCached;
		}
		
		if ( failed )
		{
			return 0.0;
		}
		
		double h_tau_part = 0.0;
		
		// no combination
		if ( n == 1 )
		{
			switch ( part )
			{
				case ALL:
					h_tau_part = probability * gbe.getHAt( tau );
					break;
					
				case SINGLE:
					if ( gbe.hTimeDependent )
					{
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						h_tau_part = probability * ( gbe.hTime * gbe.singleFraction );
					}
					else
						h_tau_part = probability * ( gbe.hMean * gbe.singleFraction );
					break;
					
				case COMMON:
					if ( gbe.hTimeDependent )
					{
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						h_tau_part = probability * ( gbe.hTime * gbe.commonFraction );
					}
					else
						h_tau_part = probability * ( gbe.hMean * gbe.commonFraction );
					break;
					
				default:
					h_tau_part = probability * gbe.getHAt( tau );
			}
		}
		else
		{
			double h_bar = probability * gbe.getHAt( tau );
			double l_bar = probability * gbe.getQAt( tau );
			
			// Rate of the combined event: bino groups, m ways for the last element of a group to
			// fail, and the other m-1 already unavailable. For h=1e-4, Q=0.1, m=2, bino=3:
			// 3*2*1e-4*0.1 = 6e-5.
			h_tau_part = bino * m * h_bar * Math.pow( l_bar, (double)( m - 1 ) );
		}
		
		// store Values in Cache
		hCached = h_tau_part;
		hCachedIndex = tau;
		
		return h_tau_part;
	}
	
	/**
	 * Mean w with respect to {@link CBasicEvent$Partiality}.
	 * @return w for the event
	 */
	public final double getw_mean_part()
	{
		if ( failed )
			return 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.wMean;
					
				case SINGLE:
					return probability * gbe.wMeanSingle;
					
				case COMMON:
					return probability * gbe.wMeanCommon;
			}
		
		double s_bar = probability * gbe.wMean;
		double l_bar = probability * gbe.qMean;
		
		return bino * m * s_bar * Math.pow( l_bar, (double)( m - 1 ) );
	}
	
	/**
	 * Mean safe w with respect to {@link CBasicEvent$Partiality}.
	 * @return safe w for the event
	 */
	public final double getw_mean_safe_part()
	{
		if ( failed )
			return 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.wMeanSafe;
					
				case SINGLE:
					return probability * gbe.wMeanSafeSingle;
					
				case COMMON:
					return probability * gbe.wMeanSafeCommon;
			}
		
		double s_bar = probability * gbe.wMeanSafe;
		// The combined safe w uses the maximum Q for the other m-1 elements, where getw_mean_part
		// uses the mean Q.
		double l_bar = probability *  gbe.qMax;
		
		return bino * m * s_bar * Math.pow( l_bar, (double)( m - 1 ) );
	}
	
	/**
	 * w at a time index with respect to {@link CBasicEvent$Partiality}.
	 * @param  tau time index
	 * @return w at the time index for the event
	 */
	public final double getwpart_t( int tau )
	{
		// use CACHED value? - not recalculate
		if ( ( wCachedIndex > 0 ) && ( wCachedIndex == tau ) )
		{
			return wCached;
		}
		
		if ( failed )
		{
			return 0.0;
		}
		
		double w_tau_part = 0;
		// no combination
		if ( n == 1 )
		{
			switch ( part )
			{
				case ALL:
					w_tau_part = probability * gbe.getWAt( tau );
					break;
					
				case SINGLE:
					if ( gbe.wTimeDependent )
					{
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						w_tau_part = probability * gbe.wTimeSingle;
					}
					else
						w_tau_part = probability * gbe.wMeanSingle;
					break;
					
				case COMMON:
					if ( gbe.wTimeDependent )
					{
						if ( tau != gbe.cachedTimeIndex )
							gbe.updateTimeValues( tau );
						w_tau_part = probability * gbe.wTimeCommon;
					}
					else
						w_tau_part = probability * gbe.wMeanCommon;
					break;
					
				default:
					w_tau_part = probability * gbe.getWAt( tau );
			}
		}
		else
		{
			double w_bar = probability * gbe.getWAt( tau );
			double l_bar = probability * gbe.getQAt( tau );
			
			w_tau_part = bino * m * w_bar * Math.pow( l_bar, (double)( m - 1 ) );
		}
		
		// store value in Cache
		wCached = w_tau_part;
		wCachedIndex = tau;
		
		return w_tau_part;
	}
	
	/**
	 * Mean Q for all elements.
	 * @return Q for the event.
	 */
	public final double getQ_mean_all()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		double Q_all = probability * gbe.qMean;
		
		if ( n == 1 )
			return Q_all;
		else
			return 1.0 - Math.pow(1.0 - Math.pow( Q_all, m), bino);
	}
	
	/**
	 * Mean Q for all elements.
	 * @return Q for the event BEFORE combination.
	 */
	public final double getQ_mean_all_noComb()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		return probability * gbe.qMean;
	}
	
	/**
	 * Mean Q with respect to {@link CBasicEvent$Partiality}.
	 * @return Q for the event
	 */
	public final double getQ_mean_part()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.qMean;
					
				case SINGLE:
					return probability * gbe.qMeanSingle;
					
				case COMMON:
					return probability * gbe.qMeanCommon;
			}
		
		double Q_part;
		
		// Two steps of the combination formula: first the chance a group is not all failed, then 1
		// minus the chance no group fails.
		Q_part = 1.0 - Math.pow( probability * gbe.qMean, m);
		Q_part = 1.0 - Math.pow( Q_part, bino);
		return Q_part;
	}
	
	/**
	 * Maximum Q for all elements.
	 * @return Q for the event
	 */
	public final double getQ_max_all()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		double Q_all = probability * gbe.qMax;
		
		if ( n == 1 )
			return Q_all;
		else
			return 1.0 - Math.pow(1.0 - Math.pow( Q_all, m ), bino);
	}
	
	/**
	 * Maximum Q for all elements.
	 * @return Q for the event BEFORE combination
	 */
	public final double getQ_max_all_noComb()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		return probability * gbe.qMax;
	}
	
	/**
	 * Maximum Q with respect to {@link CBasicEvent$Partiality}.
	 * @return Q for the event
	 */
	public final double getQ_max_part()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return probability * gbe.qMax;
					
				case SINGLE:
					return probability * gbe.qMaxSingle;
					
				case COMMON:
					return probability * gbe.qMaxCommon;
					
				default:
					return probability * gbe.qMax;
			}
		
		double Q_part;
		
		Q_part = 1.0 - Math.pow( probability * gbe.qMax, m);
		Q_part = 1.0 - Math.pow( Q_part, bino);
		return Q_part;
	}
	
	/**
	 * Q at a time index with respect to {@link CBasicEvent$Partiality}.
	 * @param  tau time index
	 * @return Q for the event
	 */
	public final double getQpart_t( int tau )
	{
		// ack cached values
		if ( ( qCachedIndex > 0 ) && ( qCachedIndex == tau ) )
		{
			return qCached;
		}
		
		if ( failed )
		{
			return 0.0;
		}
		
		if ( succeeded )
		{
			return 1.0;
		}
		
		double Q_t_part = 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					// be aware of probability-one modifications
					Q_t_part = probability * gbe.getQAt( tau );
					break;
					
				case SINGLE:
					Q_t_part = probability * gbe.getQSingleAt( tau );
					break;
					
				case COMMON:
					Q_t_part = probability * gbe.getQCommonAt( tau );
					break;
					
				default:
					Q_t_part = probability * gbe.getQAt( tau );
			}
		else
			Q_t_part = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.getQAt( tau ), m), bino);
		
		// store value in Cache
		qCached = Q_t_part;
		qCachedIndex = tau;
		
		return Q_t_part;
	}
	
	/**
	 * Mean availability A = 1 - Q with respect to {@link CBasicEvent$Partiality}.
	 * @return A for the event
	 * */
	public final double getA_mean_part()
	{
		if ( failed )
			return 1.0;
		
		if ( succeeded )
			return 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					return 1.0 - probability * gbe.qMean;
					
				case SINGLE:
					return 1.0 - probability * gbe.qMeanSingle;
					
				case COMMON:
					return 1.0 - probability * gbe.qMeanCommon;
			}
		
		double A_mean;
		
		A_mean = 1.0 - Math.pow( probability * gbe.qMean, m );
		
		// Same as 1 minus the combined Q: (1 - Q^m)^bino.
		return Math.pow( A_mean, bino );
	}
	
	/**
	 * Availability A = 1 - Q at a time index with respect to {@link CBasicEvent$Partiality}.
	 * @param  tau time index
	 * @return A at the time index for the event
	 * */
	public final double getApart_t( int tau )
	{
		// use CACHED value
		if ( ( aCachedIndex > 0 ) && ( aCachedIndex == tau ) )
		{
			return aCached;
		}
		
		if ( failed )
		{
			return 1.0;
		}
		
		if ( succeeded )
		{
			return 0.0;
		}
		
		double A_tau    = 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					A_tau = 1.0 - probability * gbe.getQAt( tau );
					break;
					
				case SINGLE:
					A_tau = 1.0 - probability * gbe.getQSingleAt( tau );
					break;
					
				case COMMON:
					A_tau = 1.0 - probability * gbe.getQCommonAt( tau );
					break;
					
				default:
					A_tau = 1.0 - probability * gbe.getQAt( tau );
			}
		else
		{
			A_tau = Math.pow( 1.0 - Math.pow( probability * gbe.getQAt( tau ), m ), bino );
		}
		
		// store values in Cache
		aCached = A_tau;
		aCachedIndex = tau;
		
		return A_tau;
	}
	
	/**
	 * @return P=Q for the whole mission time for event (with respect to {@link CBasicEvent$Partiality})
	 */
	public final double getPpart()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		double tmp = 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					tmp = probability * gbe.qMean;
					break;
					
				case SINGLE:
					tmp = probability * gbe.singleFraction * gbe.qMean;
					break;
					
				case COMMON:
					tmp = probability * gbe.commonFraction * gbe.qMean;
					break;
					
				default:
					tmp = probability * gbe.qMean;
			}
		else
			tmp = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.qMean, m), bino);
		
		// Negation is applied after partiality and combination, so a negated event yields 1 minus
		// the combined Q.
		if ( negated == false )
			return tmp;
		else
			return 1 - tmp;
	}
	
	/**
	 * @param  tau time index
	 * @return P=Q_() for the event (with respect to {@link CBasicEvent$Partiality})
	 */
	public final double getPpart_t( int tau )
	{
		// ack cached values
		if ( pCachedIndex == tau )
			return pCached;
		
		if ( failed )
		{
			return 0.0;
		}
		
		if ( succeeded )
		{
			return 1.0;
		}
		
		double tmp = 0.0;
		
		if ( n == 1 )
			switch ( part )
			{
				case ALL:
					tmp = probability * gbe.getQAt( tau );
					break;
					
				case SINGLE:
					tmp = probability * gbe.singleFraction * gbe.getQAt( tau );
					break;
					
				case COMMON:
					tmp = probability * gbe.commonFraction * gbe.getQAt( tau );
					break;
					
				default:
					tmp = probability * gbe.getQAt( tau );
			}
		else
		{
			tmp = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.getQAt( tau ), m), bino);
		}
		
		// invert if necessary
		if ( negated )
			tmp = 1.0 - tmp;
		
		// store values in Cache
		pCached = tmp;
		pCachedIndex = tau;
		
		return tmp;
	}
	
	/**
	 * @return P for the whole mission time of a cyclic event, -1 if the GBE isn't cyclic
	 */
	public final double getP_cyclic()
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		// -1 marks a GBE that is not cyclic. Forced states are checked first, so they return 0 or
		// 1 even for non-cyclic GBEs.
		if ( gbe.getModel() != CGenericBasicEvent$GBEmodels.CYCLIC )
			return -1.0;
		
		double tmp;
		
		if ( n == 1 )
			tmp = probability * gbe.pCyclic;
		else
			tmp = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.pCyclic, m), bino);
		
		return tmp;
	}
	
	/**
	 * @param  tau time index
	 * @return P at the time index of a cyclic event, -1 if the GBE isn't cyclic
	 */
	public final double getP_cyclic_t( int tau )
	{
		if ( failed )
			return 0.0;
		
		if ( succeeded )
			return 1.0;
		
		if ( gbe.getModel() != CGenericBasicEvent$GBEmodels.CYCLIC )
			return -1.0;
		
		double tmp;
		
		if ( n == 1 )
			tmp = probability * gbe.getPCyclicAt( tau );
		else
			tmp = 1.0 - Math.pow(1.0 - Math.pow( probability * gbe.getPCyclicAt( tau ), m), bino);
		
		return tmp;
	}
	
	public final int compareTo( CBasicEvent be )
	{
		// Ordering: conditions before other events, then by GBE name, then COMMON before other
		// partialities. Next comes the suffix, which is ignored when both are COMMON, and last
		// non-negated before negated. A null argument throws.
		if ( be == null )
			throw new NullPointerException();
		
		// compare GBE-kind
		if ( !( gbe.isCondition() ) && ( be.gbe.isCondition() ) )
			return 1;
		if ( gbe.isCondition() && !( be.gbe.isCondition() ) )
			return -1;
		
		int res;
		
		// compare GBE
		if ( ( res = getName().compareTo( be.getName() ) ) != 0 )
			return res;
		
		// compare Partiality
		if ( ( part == CBasicEvent$Partiality.COMMON ) && ( be.part != CBasicEvent$Partiality.COMMON ) )
			return -1;
		if ( ( part != CBasicEvent$Partiality.COMMON ) && ( be.part == CBasicEvent$Partiality.COMMON ) )
			return 1;
		
		// compare suffix
		if ( ( part == CBasicEvent$Partiality.COMMON ) && ( be.part == CBasicEvent$Partiality.COMMON ) )
			res = 0;
		else
			res = suffix.compareTo( be.suffix );
		
		if ( res != 0 )
			return res;
		
		// compare invertation
		if ( ( negated == false ) && ( be.negated == true ) )
			return -1;
		if ( ( negated == true ) && ( be.negated == false ) )
			return 1;
		
		return 0;
	}
	
	@Override
	public int compareTo( Object obj )
	{
		// Anything that is not a CBasicEvent throws ClassCastException.
		return compareTo( (CBasicEvent)obj );
	}
	
	@Override
	public String toString()
	{
		// Shown as an optional "¬", the GBE name, then ".suffix" if a suffix is set.
		String str = "";
		
		if ( negated )
			str += "¬";
		
		str += getName();
		
		if ( !suffix.isEmpty() )
			str += "." +suffix;
		
		return str;
	}
	
} // class CBasicEvent
