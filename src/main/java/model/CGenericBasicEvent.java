package model;

import java.util.ArrayList;
import java.util.TreeSet;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.ProgressMonitor;
import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * A generic basic event (GBE) of a package library: a named failure or condition with its reliability
 * model ({@link CGenericBasicEvent$GBEmodels}), parameters ({@link CGenericBasicEvent$Parameters}) and
 * modifiers ({@link CGenericBasicEvent$Modifiers}). Basic events of the models refer to it.
 * <p>
 * {@link #evaluate} computes its values over the project's mission time T: F = 1 - exp(-H(T)) with the
 * cumulative occurrence rate H, hMean = H(T) / T, the mean and maximum unavailability Q, the mean
 * unconditional failure frequency w = h (1 - Q), and the same split into an independent part (fraction
 * 1 - beta) and a common cause part (fraction beta). Values at a time index i (time i * dt) are
 * computed on request. Models using the event register as {@link IProbabilityChangeListener} and are
 * told once when the values become invalid.
 */
public class CGenericBasicEvent implements Comparable<CGenericBasicEvent>, IProbabilityChangeListener
{
	/** cap for rates that would be infinite */
	private static final double LARGE = 1.0e10;
	/** Gauss-Legendre 8 point nodes and weights on [-1, 1] */
	private static final double[] GL_X = { 0.1834346424956498, 0.5255324099163290, 0.7966664774136267, 0.9602898564975363 };
	private static final double[] GL_W = { 0.3626837833783620, 0.3137066458778873, 0.2223810344533745, 0.1012285362903763 };

	private static int nextID = 1;

	private final int id = nextID++;
	private String name;
	/** the library holding this event, set by the library; null for a free event (e.g. the default one) */
	CLibrary library = null;
	private CIntlDescriptions descriptions = new CIntlDescriptions();
	private long lastModificationTime = System.currentTimeMillis();
	private CGenericBasicEvent$GBEmodels model = CGenericBasicEvent$GBEmodels.CONTINUOUS;
	private String linkedModelName = "";
	private final double[] values = new double[CGenericBasicEvent$Parameters.values().length];
	private final boolean[] modifiers = new boolean[CGenericBasicEvent$Modifiers.values().length];
	private final ArrayList listeners = new ArrayList();

	/** importance forcing: failed gives 0, succeeded gives probabilities 1, else values times probability */
	private boolean failed = false, succeeded = false;
	private double probability = 1.0;

	private boolean valid = false;
	private double dt = -1.0;
	/** mission time of the last evaluation */
	private double missionTime;
	/** linked system model of the last evaluation */
	private CSystemModel linkedSystem = null;
	/** constant rate of a repaired CONTINUOUS event, set by evaluate */
	private double repRate;

	// values over the mission time (forced states applied)
	double fTotal, fTotalSingle, fTotalCommon;
	double qMean, qMeanSingle, qMeanCommon, qMax, qMaxSingle, qMaxCommon;
	double hMean;
	double wMean, wMeanSingle, wMeanCommon, wMeanSafe, wMeanSafeSingle, wMeanSafeCommon;
	double singleFraction = 1.0, commonFraction = 0.0;
	double pCyclic;
	boolean hTimeDependent, wTimeDependent, fTimeDependent;

	// values at the time index cachedTimeIndex, filled by updateTimeValues
	int cachedTimeIndex = -1;
	double hTime, wTimeSingle, wTimeCommon, fTimeSingle, fTimeCommon;

	/**
	 * A new event with default parameters, not in a library.
	 * @param name the name
	 */
	public CGenericBasicEvent( String name )
	{
		this.name = name;
		for ( CGenericBasicEvent$Parameters p : CGenericBasicEvent$Parameters.values() )
			if ( p.numeric )
				values[p.ordinal()] = p.defaultValue;
	}

	/**
	 * A copy of the template's model, parameters, modifiers, link and descriptions under a new name.
	 */
	public CGenericBasicEvent( String name, CGenericBasicEvent template )
	{
		this.name = name;
		System.arraycopy( template.values, 0, values, 0, values.length );
		System.arraycopy( template.modifiers, 0, modifiers, 0, modifiers.length );
		model = template.model;
		linkedModelName = template.linkedModelName;
		descriptions = new CIntlDescriptions( template.descriptions );
	}

	/**
	 * Reads an event from an element written by {@link #toElement(Namespace)}. The name is empty if the
	 * element has none. Unknown keys are ignored; unreadable or out-of-range values keep the default
	 * and leave a loader message.
	 */
	public CGenericBasicEvent( Element element, Namespace ns )
	{
		this( element.getAttributeValue( "Name" ) == null ? "" : element.getAttributeValue( "Name" ) );
		Element d = element.getChild( "intlDescriptions", CProject.getCommonNamespace() );
		if ( d != null )
			descriptions = new CIntlDescriptions( d );
		for ( Element data : element.getChildren( "data", ns ) )
		{
			String key = data.getAttributeValue( "key" );
			String text = data.getTextTrim();
			if ( key == null )
				continue;
			key = key.toUpperCase();
			try
			{
				if ( key.equals( "MODEL" ) )
					model = CGenericBasicEvent$GBEmodels.valueOf( text.toUpperCase() );
				else if ( key.equals( "LINK" ) )
					linkedModelName = text;
				else if ( key.equals( "LASTMODTIME" ) )
					lastModificationTime = Long.parseLong( text );
				else
				{
					for ( CGenericBasicEvent$Modifiers m : CGenericBasicEvent$Modifiers.values() )
						if ( key.equals( m.name().toUpperCase() ) )
							modifiers[m.ordinal()] = Boolean.parseBoolean( text );
					for ( CGenericBasicEvent$Parameters p : CGenericBasicEvent$Parameters.values() )
						if ( p.numeric && key.equals( p.name() ) )
						{
							double v = Double.parseDouble( text );
							if ( !( v >= p.min && v <= p.max ) )
								throw new IllegalArgumentException();
							values[p.ordinal()] = v;
						}
				}
			}
			catch ( IllegalArgumentException e )
			{
				LoaderInfoString.addText( "Warning: Generic basic event '" + name + "': value '" + text + "' of " + key + " is illegal. Default kept." );
			}
		}
	}

	/**
	 * @param ns namespace of the library file
	 * @return element "gbe" with attribute Name, data elements (key = MODEL, LINK, the numeric
	 *         parameters, the modifiers in upper case, LASTMODTIME) and the descriptions
	 */
	public Element toElement( Namespace ns )
	{
		Element e = new Element( "gbe", ns );
		e.setAttribute( "Name", name );
		addData( e, ns, "MODEL", model.name() );
		if ( !linkedModelName.isEmpty() )
			addData( e, ns, "LINK", linkedModelName );
		for ( CGenericBasicEvent$Parameters p : CGenericBasicEvent$Parameters.values() )
			if ( p.numeric )
				addData( e, ns, p.name(), Double.toString( values[p.ordinal()] ) );
		for ( CGenericBasicEvent$Modifiers m : CGenericBasicEvent$Modifiers.values() )
			addData( e, ns, m.name().toUpperCase(), Boolean.toString( modifiers[m.ordinal()] ) );
		addData( e, ns, "LASTMODTIME", Long.toString( lastModificationTime ) );
		e.addContent( descriptions.marshalToXml() );
		return e;
	}

	private static void addData( Element e, Namespace ns, String key, String text )
	{
		Element data = new Element( "data", ns );
		data.setAttribute( "key", key );
		data.setText( text );
		e.addContent( data );
	}

	/* ---------------------------- identity ---------------------------- */

	public final String getName()
	{
		return name;
	}

	/**
	 * Renames the event; the name must be legal and free in the library (see
	 * {@link CLibrary#isNameAvailable}). The basic events of all models keep the new name.
	 */
	public final EditReturn setName( String newName )
	{
		if ( name.equals( newName ) )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		if ( newName == null || newName.isEmpty() || ( library != null && !library.isNameAvailable( newName, this ) ) )
			return new EditReturn( EditReturn$Editcodes.OP_NOT_POSS, "Name '" + newName + "' is illegal or already used.", null );
		CGenericBasicEvent$NameChangeUndo undo = new CGenericBasicEvent$NameChangeUndo( this );
		name = newName;
		changed( false );
		if ( library != null )
			library.gbeRenamed( this );
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", undo );
	}

	/** @return a number unique among all events of this run, starting at 1 */
	public final int getID()
	{
		return id;
	}

	public final String getDescription( String lang )
	{
		return descriptions.getDescription( lang );
	}

	/** @return true if the description changed */
	public final boolean setDescription( String lang, String text )
	{
		if ( !descriptions.setDescription( lang, text ) )
			return false;
		changed( false );
		return true;
	}

	public final long getLastModificationTime()
	{
		return lastModificationTime;
	}

	public final CLibrary getLibrary()
	{
		return library;
	}

	@Override
	public String toString()
	{
		return name;
	}

	/** by name, then by ID */
	@Override
	public int compareTo( CGenericBasicEvent other )
	{
		int r = name.compareTo( other.name );
		return ( r != 0 ) ? r : Integer.compare( id, other.id );
	}

	/** marks the event and its library changed; drops the values if they may change */
	private void changed( boolean values )
	{
		lastModificationTime = System.currentTimeMillis();
		if ( library != null )
			library.setChanged();
		if ( values )
			resetP();
	}

	/* ---------------------------- model, link, modifiers ---------------------------- */

	public final CGenericBasicEvent$GBEmodels getModel()
	{
		return model;
	}

	public final EditReturn setModel( CGenericBasicEvent$GBEmodels m )
	{
		if ( m == model )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		CGenericBasicEvent$ModelChangeUndo undo = new CGenericBasicEvent$ModelChangeUndo( this );
		model = m;
		changed( true );
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", undo );
	}

	public final boolean isLink()
	{
		return model == CGenericBasicEvent$GBEmodels.LINK;
	}

	public final String getLinkedModelName()
	{
		return linkedModelName;
	}

	/** sets the name of the system model a LINK event takes its values from */
	public final EditReturn setLinkedModelName( String n )
	{
		if ( n == null )
			n = "";
		if ( n.equals( linkedModelName ) )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		CGenericBasicEvent$ModelChangeUndo undo = new CGenericBasicEvent$ModelChangeUndo( this );
		linkedModelName = n;
		changed( true );
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", undo );
	}

	/**
	 * @return for a LINK event the system model of that name in the library's package or else in the
	 *         global package, null if there is none
	 */
	public final CSystemModel getLinkedSystemModel()
	{
		if ( !isLink() || library == null || library.getPackage() == null )
			return null;
		CPackage pack = library.getPackage();
		CModel m = pack.getModel( linkedModelName );
		if ( m == null && pack.getProject() != null && pack.getProject().getGlobalPackage() != null )
			m = pack.getProject().getGlobalPackage().getModel( linkedModelName );
		return ( m instanceof CSystemModel ) ? (CSystemModel)m : null;
	}

	private EditReturn setModifier( CGenericBasicEvent$Modifiers m, boolean b )
	{
		if ( modifiers[m.ordinal()] == b )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		CGenericBasicEvent$ModifierChangeUndo undo = new CGenericBasicEvent$ModifierChangeUndo( this, m, modifiers[m.ordinal()] );
		modifiers[m.ordinal()] = b;
		changed( true );
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", undo );
	}

	public final EditReturn setHouseEvent( boolean b )
	{
		return setModifier( CGenericBasicEvent$Modifiers.House, b );
	}

	public final EditReturn setConditionEvent( boolean b )
	{
		return setModifier( CGenericBasicEvent$Modifiers.Condition, b );
	}

	public final EditReturn setNotDeveloped( boolean b )
	{
		return setModifier( CGenericBasicEvent$Modifiers.NotDeveloped, b );
	}

	public final EditReturn setNoOccurrenceRate( boolean b )
	{
		return setModifier( CGenericBasicEvent$Modifiers.NoOccRate, b );
	}

	public final boolean isHouseEvent()
	{
		return modifiers[CGenericBasicEvent$Modifiers.House.ordinal()];
	}

	public final boolean isCondition()
	{
		return modifiers[CGenericBasicEvent$Modifiers.Condition.ordinal()];
	}

	public final boolean isNotDeveloped()
	{
		return modifiers[CGenericBasicEvent$Modifiers.NotDeveloped.ordinal()];
	}

	public final boolean isNoOccurrenceRate()
	{
		return modifiers[CGenericBasicEvent$Modifiers.NoOccRate.ordinal()];
	}

	/* ---------------------------- parameters ---------------------------- */

	/** @return the value of a numeric parameter, NaN for the others */
	public final double getParameter( CGenericBasicEvent$Parameters p )
	{
		return p.numeric ? values[p.ordinal()] : Double.NaN;
	}

	/**
	 * Sets a numeric parameter.
	 * @return CHANGED with a {@link CGenericBasicEvent$DoubleChangeUndo}, NOT_CHANGED, or OP_NOT_POSS if
	 *         the value is outside the parameter's range
	 */
	public final EditReturn setParameter( CGenericBasicEvent$Parameters p, double v )
	{
		if ( !p.numeric || !( v >= p.min && v <= p.max ) )
			return new EditReturn( EditReturn$Editcodes.OP_NOT_POSS, "Value " + v + " is not allowed for " + p + ".", null );
		if ( values[p.ordinal()] == v )
			return new EditReturn( EditReturn$Editcodes.NOT_CHANGED, "", null );
		CGenericBasicEvent$DoubleChangeUndo undo = new CGenericBasicEvent$DoubleChangeUndo( this, p, values[p.ordinal()] );
		values[p.ordinal()] = v;
		changed( true );
		return new EditReturn( EditReturn$Editcodes.CHANGED, "", undo );
	}

	public final EditReturn setLambdaOp( double v ) { return setParameter( CGenericBasicEvent$Parameters.LAMBDAO, v ); }
	public final EditReturn setLambdaSb( double v ) { return setParameter( CGenericBasicEvent$Parameters.LAMBDAS, v ); }
	public final EditReturn setDutycycle( double v ) { return setParameter( CGenericBasicEvent$Parameters.DC, v ); }
	public final EditReturn setWD_k( double v ) { return setParameter( CGenericBasicEvent$Parameters.WD_K, v ); }
	public final EditReturn setCompLifetime( double v ) { return setParameter( CGenericBasicEvent$Parameters.COMPONENTLIFETIME, v ); }
	public final EditReturn setTOp( double v ) { return setParameter( CGenericBasicEvent$Parameters.TOP, v ); }
	public final EditReturn setTRep( double v ) { return setParameter( CGenericBasicEvent$Parameters.TREP, v ); }
	public final EditReturn setTCheck( double v ) { return setParameter( CGenericBasicEvent$Parameters.TCHK, v ); }
	public final EditReturn setDt( double v ) { return setParameter( CGenericBasicEvent$Parameters.DT, v ); }
	public final EditReturn sett0( double v ) { return setParameter( CGenericBasicEvent$Parameters.T0, v ); }
	public final EditReturn setReturnDelay( double v ) { return setParameter( CGenericBasicEvent$Parameters.TDELAY, v ); }
	public final EditReturn setQImm( double v ) { return setParameter( CGenericBasicEvent$Parameters.QIMM, v ); }
	public final EditReturn setHImm( double v ) { return setParameter( CGenericBasicEvent$Parameters.HIMM, v ); }
	public final EditReturn setMuImm( double v ) { return setParameter( CGenericBasicEvent$Parameters.MUIMM, v ); }
	public final EditReturn setGamma( double v ) { return setParameter( CGenericBasicEvent$Parameters.GAMMA, v ); }
	public final EditReturn setN( double v ) { return setParameter( CGenericBasicEvent$Parameters.N, v ); }
	public final EditReturn setCCC( double v ) { return setParameter( CGenericBasicEvent$Parameters.BETA, v ); }

	public final double getQImm()
	{
		return values[CGenericBasicEvent$Parameters.QIMM.ordinal()];
	}

	private double v( CGenericBasicEvent$Parameters p )
	{
		return values[p.ordinal()];
	}

	private boolean isModel( CGenericBasicEvent$GBEmodels m )
	{
		return model == m;
	}

	/** a CONTINUOUS event with periodic checks */
	private boolean isChecked()
	{
		return isModel( CGenericBasicEvent$GBEmodels.CONTINUOUS ) && v( CGenericBasicEvent$Parameters.TCHK ) > 0;
	}

	/** a CONTINUOUS event that is not repaired in the mission */
	private boolean isUnrepaired()
	{
		return isModel( CGenericBasicEvent$GBEmodels.CONTINUOUS ) && !isChecked() && v( CGenericBasicEvent$Parameters.TREP ) <= 0;
	}

	/** @return true if the current model uses the parameter (the library table colours it) */
	public final boolean isParameterUsed( CGenericBasicEvent$Parameters p )
	{
		boolean cont = isModel( CGenericBasicEvent$GBEmodels.CONTINUOUS );
		boolean demand = isModel( CGenericBasicEvent$GBEmodels.DEMAND );
		boolean cyclic = isModel( CGenericBasicEvent$GBEmodels.CYCLIC );
		switch ( p )
		{
			case LINK:
				return isLink();
			case BETA:
				return !isLink();
			case QIMM:
			case HIMM:
			case MUIMM:
				return isModel( CGenericBasicEvent$GBEmodels.IMMEDIATE );
			case LAMBDAO:
				return cont || demand;
			case LAMBDAS:
			case DC:
			case WD_K:
			case COMPONENTLIFETIME:
			case TREP:
				return cont;
			case TCHK:
				return cont || cyclic;
			case T0:
				return isChecked() || cyclic;
			case DT:
				return isChecked();
			case GAMMA:
				return isChecked() || demand || cyclic;
			case TOP:
			case N:
				return demand;
			case TDELAY:
				return cyclic;
			default:
				return true;
		}
	}

	/* ---------------------------- listeners, validity, forced states ---------------------------- */

	/** registers a listener, told once when the values become invalid */
	public final void addPChangeListener( IProbabilityChangeListener l )
	{
		if ( !listeners.contains( l ) )
			listeners.add( l );
	}

	/** the linked system model's values became invalid */
	@Override
	public void pChanged( Object source )
	{
		resetP();
	}

	/** drops the computed values and tells the listeners (once) */
	public void resetP()
	{
		cachedTimeIndex = -1;
		if ( !valid )
			return;
		valid = false;
		for ( int i = listeners.size() - 1; i >= 0; i-- )
			( (IProbabilityChangeListener)listeners.remove( i ) ).pChanged( this );
	}

	public final boolean isMeanValuesValid()
	{
		return valid;
	}

	/** the event never occurs (values 0) until {@link #clearState()}; false for a fixed condition */
	public final boolean setFailedState()
	{
		if ( isFixedCondition() )
			return false;
		return force( true, false, 1.0 );
	}

	/** the event is always present (probabilities 1) until {@link #clearState()}; false for a fixed condition */
	public final boolean setSucceededState()
	{
		if ( isFixedCondition() )
			return false;
		return force( false, true, 1.0 );
	}

	/** values are multiplied by p until {@link #clearState()}; false for a fixed condition or a link */
	public final boolean setProbabilityOverride( double p )
	{
		if ( isFixedCondition() || isLink() )
			return false;
		return force( false, false, p );
	}

	public final boolean clearState()
	{
		return force( false, false, 1.0 );
	}

	private boolean isFixedCondition()
	{
		return isCondition() && isModel( CGenericBasicEvent$GBEmodels.IMMEDIATE ) && ( getQImm() == 0.0 || getQImm() == 1.0 );
	}

	private boolean force( boolean f, boolean s, double p )
	{
		failed = f;
		succeeded = s;
		probability = p;
		resetP();
		return true;
	}

	/** forced state applied to a probability */
	private double fp( double x )
	{
		return failed ? 0.0 : ( succeeded ? 1.0 : probability * x );
	}

	/** forced state applied to a rate */
	private double fr( double x )
	{
		return failed ? 0.0 : probability * x;
	}

	/* ---------------------------- evaluation ---------------------------- */

	/** @return the project's mission time, 10 years for an event outside a project */
	private double getMissionTime()
	{
		if ( library != null && library.getProject() != null )
			return library.getProject().getSystemLifeTime();
		return 10 * 365 * 24;
	}

	/**
	 * Computes the values over the mission time; a LINK event evaluates its linked system model.
	 * @param emode evaluation mode of the calling model
	 * @param dt time step of the calling model's transient evaluation (time index i means time i * dt)
	 * @param pm progress monitor, passed on to a linked model
	 * @return false if the values cannot be computed (message in the text output)
	 */
	public boolean evaluate( CSystemModel.EvaluationModes emode, double dt, ProgressMonitor pm )
	{
		if ( dt > 0 && dt != this.dt )
		{
			this.dt = dt;
			cachedTimeIndex = -1;
		}
		if ( valid )
			return true;
		double T = missionTime = getMissionTime();
		if ( T <= 0 )
		{
			TextOutput.addText( "Error in generic basic event '" + name + "': mission time <= 0.", TextCategories.Error );
			return false;
		}
		if ( this.dt <= 0 )
			this.dt = T / 1000.0;
		if ( isLink() )
		{
			linkedSystem = getLinkedSystemModel();
			if ( linkedSystem == null )
			{
				TextOutput.addText( "Error in generic basic event '" + name + "': linked model '" + linkedModelName + "' not found.", TextCategories.Error );
				return false;
			}
			if ( !linkedSystem.evaluateSystemModel( pm ) )
				return false;
			linkedSystem.addPChangeListener( this );
		}
		else if ( isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) && v( CGenericBasicEvent$Parameters.TCHK ) <= 0 )
		{
			TextOutput.addText( "Error in generic basic event '" + name + "': a cyclic event needs T_check > 0.", TextCategories.Error );
			return false;
		}
		repRate = repairedRate();
		double beta = isLink() ? 0.0 : v( CGenericBasicEvent$Parameters.BETA );
		singleFraction = 1.0 - beta;
		commonFraction = beta;
		double[] all = means( 1.0 ), single = means( singleFraction ), common = means( commonFraction );
		fTotal = fp( all[0] );
		qMean = fp( all[1] );
		qMax = fp( all[2] );
		wMean = fr( all[3] );
		hMean = fr( all[4] );
		wMeanSafe = hMean;
		fTotalSingle = fp( single[0] );
		qMeanSingle = fp( single[1] );
		qMaxSingle = fp( single[2] );
		wMeanSingle = fr( single[3] );
		wMeanSafeSingle = fr( single[4] );
		fTotalCommon = fp( common[0] );
		qMeanCommon = fp( common[1] );
		qMaxCommon = fp( common[2] );
		wMeanCommon = fr( common[3] );
		wMeanSafeCommon = fr( common[4] );
		pCyclic = fp( pc( 1.0 ) );
		hTimeDependent = isHVariant();
		wTimeDependent = hTimeDependent || isQVariant();
		fTimeDependent = !isLink() || linkedSystem.isTransient();
		cachedTimeIndex = -1;
		valid = true;
		return true;
	}

	/**
	 * @param c fraction of the occurrence rate (1, 1 - beta or beta)
	 * @return F(T), mean Q, max Q, mean w, mean h over the mission time
	 */
	private double[] means( double c )
	{
		double T = missionTime;
		if ( isLink() )
		{
			CSystemModel s = linkedSystem;
			return new double[] { c * s.getF_T(), c * s.getQ_mean(), c * s.getQ_max(), c * s.geth_mean() * ( 1 - s.getQ_mean() ), c * s.geth_mean() };
		}
		// pieces between the instants where Q jumps
		TreeSet cuts = new TreeSet();
		cuts.add( 0.0 );
		cuts.add( T );
		double L = v( CGenericBasicEvent$Parameters.COMPONENTLIFETIME );
		if ( isUnrepaired() && L > 0 )
			for ( double t = L; t < T; t += L )
				cuts.add( t );
		if ( isChecked() || isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) )
		{
			double a = v( CGenericBasicEvent$Parameters.DT ), b = a + v( CGenericBasicEvent$Parameters.TREP );
			if ( !isChecked() )
				a = b = v( CGenericBasicEvent$Parameters.TDELAY );
			for ( double t = firstInstant(); t < T; t += v( CGenericBasicEvent$Parameters.TCHK ) )
			{
				cuts.add( t );
				cuts.add( Math.min( t + a, T ) );
				cuts.add( Math.min( t + b, T ) );
			}
		}
		double qSum = 0, wSum = 0, max = 0, prev = 0;
		for ( Object o : cuts.tailSet( 0.0, false ) )
		{
			double end = (Double)o;
			int n = (int)Math.ceil( ( end - prev ) * 64 / T );
			qSum += integrate( t -> qAt( t, c ), prev, end, n );
			wSum += integrate( t -> wAt( t, c ), prev, end, n );
			// Q is smooth inside a piece: its maximum is at an end or at a node
			max = Math.max( max, Math.max( qAt( prev, c ), qAt( end - 1e-9 * ( end - prev ), c ) ) );
			for ( int i = 0; i < n; i++ )
				for ( double x : GL_X )
				{
					double h = ( end - prev ) / n;
					max = Math.max( max, Math.max( qAt( prev + ( i + 0.5 - x / 2 ) * h, c ), qAt( prev + ( i + 0.5 + x / 2 ) * h, c ) ) );
				}
			prev = end;
		}
		return new double[] { fAt( T, c ), qSum / T, max, wSum / T, Math.min( cumH( T, c ) / T, LARGE ) };
	}

	/** Gauss-Legendre integral of f over [a, b] with n panels */
	static double integrate( CGenericBasicEvent$IFunction f, double a, double b, int n )
	{
		double sum = 0, h = ( b - a ) / n;
		for ( int i = 0; i < n; i++ )
		{
			double m = a + ( i + 0.5 ) * h;
			for ( int j = 0; j < GL_X.length; j++ )
				sum += GL_W[j] * ( f.evaluate( m - GL_X[j] * h / 2 ) + f.evaluate( m + GL_X[j] * h / 2 ) );
		}
		return sum * h / 2;
	}

	/* ---------------------------- the models as functions of time ---------------------------- */

	/** effective failure rate DC * lambda_op + (1 - DC) * lambda_sb */
	private double lambda()
	{
		double dc = v( CGenericBasicEvent$Parameters.DC );
		return dc * v( CGenericBasicEvent$Parameters.LAMBDAO ) + ( 1 - dc ) * v( CGenericBasicEvent$Parameters.LAMBDAS );
	}

	/**
	 * Constant rate of a repaired CONTINUOUS event: lambda for k = 1, else the Weibull failures per
	 * expected time in service of one life P (the replacement interval, or the mission time):
	 * F(P) / (integral of t f(t) over [0, P] + P (1 - F(P))).
	 */
	private double repairedRate()
	{
		double l = lambda(), k = v( CGenericBasicEvent$Parameters.WD_K ), L = v( CGenericBasicEvent$Parameters.COMPONENTLIFETIME );
		if ( k == 1.0 || l == 0.0 )
			return l;
		double P = ( L > 0 && L < missionTime ) ? L : missionTime;
		double F = new CGenericBasicEvent$WeibullUnreliability( this, l, k ).evaluate( P );
		double life = integrate( new CGenericBasicEvent$WeibullDensityTimesT( this, l, k ), 0, P, 64 ) + P * ( 1 - F );
		return F / life;
	}

	/** Weibull scale that gives the fraction c of the cumulative rate (lambda t)^k */
	private double scale( double c )
	{
		return lambda() * Math.pow( c, 1.0 / v( CGenericBasicEvent$Parameters.WD_K ) );
	}

	/** -ln of the probability that a demand succeeds: it starts (1 - gamma) and runs T_op */
	private double perDemand()
	{
		return -Math.log1p( -v( CGenericBasicEvent$Parameters.GAMMA ) ) + v( CGenericBasicEvent$Parameters.LAMBDAO ) * v( CGenericBasicEvent$Parameters.TOP );
	}

	/** time of the first check or cycle */
	private double firstInstant()
	{
		double t0 = v( CGenericBasicEvent$Parameters.T0 );
		return ( t0 > 0 ) ? t0 : v( CGenericBasicEvent$Parameters.TCHK );
	}

	/** @return number of checks or cycles in [0, t] */
	private double instantsUntil( double t )
	{
		double first = firstInstant();
		return ( t < first ) ? 0 : Math.floor( ( t - first ) / v( CGenericBasicEvent$Parameters.TCHK ) ) + 1;
	}

	/** probability 1 - (1 - gamma)^c of a cycle (or of a failure caused by a check) */
	private double pc( double c )
	{
		if ( c == 0 || !( isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) || isChecked() ) )
			return 0.0;
		return -Math.expm1( c * Math.log1p( -v( CGenericBasicEvent$Parameters.GAMMA ) ) );
	}

	/** cumulative occurrence rate H(t) for the fraction c; F(t) = 1 - exp(-H(t)) */
	private double cumH( double t, double c )
	{
		if ( c == 0 )
			return 0.0;
		switch ( model )
		{
			case IMMEDIATE:
				return c * v( CGenericBasicEvent$Parameters.HIMM ) * t;
			case CONTINUOUS:
				if ( !isUnrepaired() )
					return c * repRate * t;
				double l = lambda(), k = v( CGenericBasicEvent$Parameters.WD_K ), L = v( CGenericBasicEvent$Parameters.COMPONENTLIFETIME );
				double lives = ( L > 0 ) ? Math.floor( t / L ) : 0;
				return c * ( lives * Math.pow( l * L, k ) + Math.pow( l * ( t - lives * L ), k ) );
			case DEMAND:
				return c * v( CGenericBasicEvent$Parameters.N ) * perDemand() * t / missionTime;
			case CYCLIC:
				return -Math.log1p( -pc( c ) ) * instantsUntil( t );
			default:
				return -Math.log1p( -c * linkedSystem.getF_t( t ) );
		}
	}

	/** F(t) */
	private double fAt( double t, double c )
	{
		if ( isLink() )
			return c * linkedSystem.getF_t( t );
		return -Math.expm1( -cumH( t, c ) );
	}

	/** h(t) */
	private double hAt( double t, double c )
	{
		if ( c == 0 )
			return 0.0;
		switch ( model )
		{
			case IMMEDIATE:
				return c * v( CGenericBasicEvent$Parameters.HIMM );
			case CONTINUOUS:
				if ( !isUnrepaired() )
					return c * repRate;
				double l = lambda(), k = v( CGenericBasicEvent$Parameters.WD_K );
				return ( l == 0 ) ? 0.0 : Math.min( c * k * l * Math.pow( l * age( t ), k - 1 ), LARGE );
			case LINK:
				return c * linkedSystem.geth_t( t );
			default:
				return Math.min( cumH( missionTime, c ) / missionTime, LARGE );
		}
	}

	/** w(t) = h(t) (1 - Q(t)), for an unrepaired event the Weibull density */
	private double wAt( double t, double c )
	{
		if ( isUnrepaired() && c > 0 && lambda() > 0 )
			return new CGenericBasicEvent$WeibullDensity( this, scale( c ), v( CGenericBasicEvent$Parameters.WD_K ) ).evaluate( age( t ) );
		return hAt( t, c ) * ( 1 - qAt( t, c ) );
	}

	/** age since the last preventive replacement */
	private double age( double t )
	{
		double L = v( CGenericBasicEvent$Parameters.COMPONENTLIFETIME );
		return ( L > 0 ) ? t - L * Math.floor( t / L ) : t;
	}

	/** Q(t) */
	private double qAt( double t, double c )
	{
		if ( c == 0 )
			return 0.0;
		switch ( model )
		{
			case IMMEDIATE:
				return c * getQImm();
			case CONTINUOUS:
				if ( isUnrepaired() )
					return new CGenericBasicEvent$WeibullUnreliability( this, scale( c ), v( CGenericBasicEvent$Parameters.WD_K ) ).evaluate( age( t ) );
				double l = c * repRate;
				if ( !isChecked() )
				{
					// revealed failures, repaired with rate mu = 1 / T_rep
					double mu = 1.0 / v( CGenericBasicEvent$Parameters.TREP );
					return l / ( l + mu ) * -Math.expm1( -( l + mu ) * t );
				}
				return qChecked( t, l, pc( c ) );
			case DEMAND:
				return -Math.expm1( -c * perDemand() );
			case CYCLIC:
				double delay = v( CGenericBasicEvent$Parameters.TDELAY );
				double n = instantsUntil( t ) - ( ( delay > 0 ) ? instantsUntil( t - delay ) : 0 );
				return -Math.expm1( n * Math.log1p( -pc( c ) ) );
			default:
				return c * linkedSystem.getQ_t( t );
		}
	}

	/**
	 * Q(t) of a checked event: hidden failures (rate l) since the last check, plus the failure caused by
	 * that check (g); Q = 1 during a check (duration DT); failures found by a check stay unavailable
	 * for T_rep after it.
	 */
	private double qChecked( double t, double l, double g )
	{
		double first = firstInstant(), tchk = v( CGenericBasicEvent$Parameters.TCHK );
		if ( t < first )
			return -Math.expm1( -l * t );
		double j = Math.floor( ( t - first ) / tchk ), s = first + j * tchk, d = t - s;
		if ( d < v( CGenericBasicEvent$Parameters.DT ) )
			return 1.0;
		double hidden = 1 - ( 1 - g ) * Math.exp( -l * d );
		if ( d >= v( CGenericBasicEvent$Parameters.DT ) + v( CGenericBasicEvent$Parameters.TREP ) )
			return hidden;
		double found = ( j == 0 ) ? -Math.expm1( -l * first ) : 1 - ( 1 - g ) * Math.exp( -l * tchk );
		return found + ( 1 - found ) * hidden;
	}

	/* ---------------------------- values at a time index ---------------------------- */

	private double time( int tau )
	{
		return tau * dt;
	}

	public final double getQAt( int tau ) { return fp( qAt( time( tau ), 1.0 ) ); }
	public final double getQSingleAt( int tau ) { return fp( qAt( time( tau ), singleFraction ) ); }
	public final double getQCommonAt( int tau ) { return fp( qAt( time( tau ), commonFraction ) ); }
	public final double getHAt( int tau ) { return fr( hAt( time( tau ), 1.0 ) ); }
	public final double getWAt( int tau ) { return fr( wAt( time( tau ), 1.0 ) ); }
	public final double getFAt( int tau ) { return fp( fAt( time( tau ), 1.0 ) ); }

	/** @return the probability of a cyclic occurrence at a cycle instant near the time index */
	public final double getPCyclicAt( int tau )
	{
		return pCyclic;
	}

	/** fills hTime and the single/common w and F at the time index */
	final void updateTimeValues( int tau )
	{
		double t = time( tau );
		hTime = fr( hAt( t, 1.0 ) );
		wTimeSingle = fr( wAt( t, singleFraction ) );
		wTimeCommon = fr( wAt( t, commonFraction ) );
		fTimeSingle = fp( fAt( t, singleFraction ) );
		fTimeCommon = fp( fAt( t, commonFraction ) );
		cachedTimeIndex = tau;
	}

	/* ---------------------------- Markov model ---------------------------- */

	/** @return cyclic for a CYCLIC event, else continuous */
	public final CGenericBasicEvent$ForwardTypes getForwardType()
	{
		return isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) ? CGenericBasicEvent$ForwardTypes.cyclic : CGenericBasicEvent$ForwardTypes.continuous;
	}

	/** @return cyclic for checks or cyclic returns, continuous for a restoration rate, else none */
	public final CGenericBasicEvent$BackwardTypes getBackwardType()
	{
		if ( isChecked() || ( isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) && v( CGenericBasicEvent$Parameters.TDELAY ) > 0 ) )
			return CGenericBasicEvent$BackwardTypes.cyclic;
		return ( getMu() > 0 ) ? CGenericBasicEvent$BackwardTypes.continuous : CGenericBasicEvent$BackwardTypes.none;
	}

	public final boolean hasMarkovRestoration()
	{
		return getBackwardType() != CGenericBasicEvent$BackwardTypes.none;
	}

	/** @return the cycle interval of a CYCLIC event, else 0 */
	public final double getOccurrencePeriod()
	{
		return isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) ? v( CGenericBasicEvent$Parameters.TCHK ) : 0.0;
	}

	/** @return the interval of cyclic restorations, else 0 */
	public final double getRestorationPeriod()
	{
		return ( getBackwardType() == CGenericBasicEvent$BackwardTypes.cyclic ) ? v( CGenericBasicEvent$Parameters.TCHK ) : 0.0;
	}

	/** @return the first cyclic occurrence (0: after one period) */
	public final double gett0_fwd()
	{
		return isModel( CGenericBasicEvent$GBEmodels.CYCLIC ) ? v( CGenericBasicEvent$Parameters.T0 ) : 0.0;
	}

	/** @return the first cyclic restoration: after the first check and repair, or the first cycle and its delay */
	public final double gett0_bwd()
	{
		if ( isChecked() )
			return firstInstant() + v( CGenericBasicEvent$Parameters.DT ) + v( CGenericBasicEvent$Parameters.TREP );
		if ( getBackwardType() == CGenericBasicEvent$BackwardTypes.cyclic )
			return firstInstant() + v( CGenericBasicEvent$Parameters.TDELAY );
		return 0.0;
	}

	/**
	 * @return the restoration rate: mu of an IMMEDIATE event, 1 / T_rep, for checks the inverse of the
	 *         mean down time T_check / 2 + DT + T_rep, 1 / T_delay, for a link h (1 - Q) / Q; 0 if none
	 */
	public final double getMu()
	{
		switch ( model )
		{
			case IMMEDIATE:
				return v( CGenericBasicEvent$Parameters.MUIMM );
			case CONTINUOUS:
				if ( isChecked() )
					return 1.0 / ( v( CGenericBasicEvent$Parameters.TCHK ) / 2 + v( CGenericBasicEvent$Parameters.DT ) + v( CGenericBasicEvent$Parameters.TREP ) );
				return ( v( CGenericBasicEvent$Parameters.TREP ) > 0 ) ? 1.0 / v( CGenericBasicEvent$Parameters.TREP ) : 0.0;
			case CYCLIC:
				return ( v( CGenericBasicEvent$Parameters.TDELAY ) > 0 ) ? 1.0 / v( CGenericBasicEvent$Parameters.TDELAY ) : 0.0;
			case LINK:
				return ( valid && qMean > 0 && qMean < 1 ) ? hMean * ( 1 - qMean ) / qMean : 0.0;
			default:
				return 0.0;
		}
	}

	/** @return the fraction left failed by a cyclic restoration: gamma of a checked event, else 0 */
	public final double getRepFactor()
	{
		return isChecked() ? v( CGenericBasicEvent$Parameters.GAMMA ) : 0.0;
	}

	/** a condition switches at once in a Markov model */
	public final boolean isInstantaneous()
	{
		return isCondition();
	}

	/** @return true if h depends on the time */
	public final boolean isHVariant()
	{
		if ( isLink() )
			return linkedSystem != null && linkedSystem.isTransient();
		return isUnrepaired() && v( CGenericBasicEvent$Parameters.WD_K ) != 1.0;
	}

	/** @return true if Q depends on the time */
	public final boolean isQVariant()
	{
		if ( isLink() )
			return linkedSystem != null && linkedSystem.isTransient();
		return isModel( CGenericBasicEvent$GBEmodels.CONTINUOUS ) || isModel( CGenericBasicEvent$GBEmodels.CYCLIC );
	}
}
