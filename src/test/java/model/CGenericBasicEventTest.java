package model;

import static org.junit.Assert.*;

import org.jdom2.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Generic basic events in a package library: edits with undo, rename, library save/load, and the
 * values over the project's mission time checked against hand-computed numbers.
 */
public class CGenericBasicEventTest
{
	private static final double EPS = 1e-6;
	private CProject project;
	private CLibrary library;

	@Before
	public void setUp()
	{
		project = new CProject( "P" );
		project.setSystemLifeTime( 1.0e4 );
		library = project.getGlobalPackage().getLibrary();
	}

	/** evaluates with dt = 10 h, so time index 1000 is the mission time 1e4 h */
	private CGenericBasicEvent evaluated( CGenericBasicEvent gbe )
	{
		assertTrue( gbe.evaluate( CSystemModel.EvaluationModes.TRANSIENT, 10.0, null ) );
		return gbe;
	}

	@Test
	public void editUndoRenameSaveAndLoad()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "A", null );
		library.createGenericBasicEvent( "B", null );

		EditReturn r = a.setLambdaOp( 2.0e-5 );
		assertEquals( EditReturn$Editcodes.CHANGED, r.code );
		assertEquals( 2.0e-5, a.getParameter( CGenericBasicEvent$Parameters.LAMBDAO ), 0 );
		r.getUndo().undo();
		assertEquals( 1.0e-6, a.getParameter( CGenericBasicEvent$Parameters.LAMBDAO ), 0 );
		// a duty cycle above 1 is refused and changes nothing
		assertEquals( EditReturn$Editcodes.OP_NOT_POSS, a.setDutycycle( 1.5 ).code );
		assertEquals( 1.0, a.getParameter( CGenericBasicEvent$Parameters.DC ), 0 );
		a.setConditionEvent( true ).getUndo().undo();
		assertFalse( a.isCondition() );

		// names are unique in the library and legal
		assertEquals( EditReturn$Editcodes.OP_NOT_POSS, a.setName( "B" ).code );
		assertEquals( EditReturn$Editcodes.OP_NOT_POSS, a.setName( "A 1" ).code );
		r = a.setName( "C" );
		assertSame( a, library.getGenericBasicEvent( "C" ) );
		r.getUndo().undo();
		assertEquals( "A", a.getName() );

		a.setModel( CGenericBasicEvent$GBEmodels.CYCLIC );
		a.setTCheck( 730 );
		a.setGamma( 0.01 );
		a.setNoOccurrenceRate( true );
		a.setDescription( "en", "pump fails" );
		Element root = library.marshalToXml( null );

		CLibrary loaded = new CProject( "Q" ).getGlobalPackage().getLibrary();
		assertTrue( loaded.reload( root ) );
		CGenericBasicEvent b = loaded.getGenericBasicEvent( "A" );
		assertEquals( CGenericBasicEvent$GBEmodels.CYCLIC, b.getModel() );
		assertEquals( 730, b.getParameter( CGenericBasicEvent$Parameters.TCHK ), 0 );
		assertEquals( 0.01, b.getParameter( CGenericBasicEvent$Parameters.GAMMA ), 0 );
		assertTrue( b.isNoOccurrenceRate() );
		assertEquals( "pump fails", b.getDescription( "en" ) );
		assertNotNull( loaded.getGenericBasicEvent( "B" ) );
	}

	/** a parameter edit drops the values and tells a registered model once */
	@Test
	public void editInvalidatesValuesAndInformsListener()
	{
		CGenericBasicEvent a = evaluated( library.createGenericBasicEvent( "A", null ) );
		int[] calls = new int[1];
		a.addPChangeListener( source -> calls[0]++ );
		a.setTRep( 5 );
		a.setTRep( 6 );
		assertFalse( a.isMeanValuesValid() );
		assertEquals( 1, calls[0] );
	}

	/**
	 * lambda = DC * lambda_op + (1 - DC) * lambda_sb = 0.5 * 2e-4 = 1e-4 /h, T = 1e4 h, not repaired:
	 * F(T) = 1 - e^-1 = 0.6321206, Q mean = 1 - (1 - e^-1) / (lambda T) = e^-1 = 0.3678794,
	 * Q max = F(T), h = 1e-4 /h, w mean = F(T) / T = 6.321206e-5 /h.
	 */
	@Test
	public void constantRateAtMissionTime()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "A", null );
		a.setLambdaOp( 2.0e-4 );
		a.setDutycycle( 0.5 );
		evaluated( a );
		assertEquals( 0.6321206, a.fTotal, EPS );
		assertEquals( 0.3678794, a.qMean, EPS );
		assertEquals( 0.6321206, a.qMax, EPS );
		assertEquals( 1.0e-4, a.hMean, 1e-12 );
		assertEquals( 6.321206e-5, a.wMean, 1e-11 );
		assertEquals( 1.0e-4, a.getHAt( 1000 ), 1e-12 );
		assertEquals( 0.6321206, a.getQAt( 1000 ), EPS );
	}

	/**
	 * Weibull lambda = 1e-4 /h, k = 2, T = 1e4 h (lambda T = 1): F(T) = 1 - e^-1 = 0.6321206,
	 * Q mean = 1 - (1 / lambda T) * integral of e^-(x^2) over [0, 1] = 1 - 0.8862269 * erf(1)
	 * = 1 - 0.8862269 * 0.8427008 = 0.2531759, Q max = F(T), h mean = (lambda T)^2 / T = 1e-4 /h,
	 * h(T) = k lambda (lambda T)^(k-1) = 2e-4 /h, w mean = F(T) / T = 6.321206e-5 /h (Weibull density).
	 */
	@Test
	public void weibullAtMissionTime()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "W", null );
		a.setLambdaOp( 1.0e-4 );
		a.setWD_k( 2 );
		evaluated( a );
		assertEquals( 0.6321206, a.fTotal, EPS );
		assertEquals( 0.2531759, a.qMean, EPS );
		assertEquals( 0.6321206, a.qMax, EPS );
		assertEquals( 1.0e-4, a.hMean, 1e-12 );
		assertEquals( 2.0e-4, a.getHAt( 1000 ), 1e-12 );
		assertEquals( 6.321206e-5, a.wMean, 1e-11 );
		// Weibull density at T: k lambda (lambda T)^(k-1) e^-(lambda T)^k = 2e-4 * e^-1
		assertEquals( 7.357589e-5, new CGenericBasicEvent$WeibullDensity( a, 1.0e-4, 2 ).evaluate( 1.0e4 ), 1e-11 );
	}

	/**
	 * Repaired Weibull lambda = 1e-4 /h, k = 2, T = 1e4 h: the rate is the failures per time in service,
	 * F(T) / (integral of t f(t) over [0, T] + T (1 - F(T))) = F(T) / integral of e^-(lambda t)^2 over [0, T]
	 * = 0.6321206 / (1e4 * 0.8862269 * erf(1)) = 0.6321206 / 7468.241 = 8.464115e-5 /h.
	 */
	@Test
	public void repairedWeibullRate()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "W", null );
		a.setLambdaOp( 1.0e-4 );
		a.setWD_k( 2 );
		a.setTRep( 10 );
		evaluated( a );
		assertEquals( 8.464115e-5, a.hMean, 1e-11 );
		assertEquals( 8.464115e-5, a.getHAt( 500 ), 1e-11 );
	}

	/**
	 * Revealed failures repaired with mu = 1 / T_rep = 0.1 /h, lambda = 1e-3 /h:
	 * Q(t) = lambda / (lambda + mu) (1 - e^-(lambda + mu) t); Q max = Q(T) = 1e-3 / 0.101 = 0.00990099,
	 * Q mean = 0.00990099 (1 - 1 / (0.101 * 1e4)) = 0.00989119; F(T) = 1 - e^-10 = 0.9999546.
	 * Checked every 1000 h instead (hidden failures): Q mean = 1 - (1 - e^-1) = 0.3678794,
	 * Q max = 1 - e^-1; with beta = 0.1 the common part has F(T) = 1 - e^-(0.1 * 10) = 0.6321206.
	 */
	@Test
	public void repairedAndCheckedConstantRate()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "R", null );
		a.setLambdaOp( 1.0e-3 );
		a.setTRep( 10 );
		evaluated( a );
		assertEquals( 0.00990099, a.qMax, 1e-8 );
		assertEquals( 0.00989119, a.qMean, 1e-8 );
		assertEquals( 0.9999546, a.fTotal, EPS );
		assertEquals( CGenericBasicEvent$BackwardTypes.continuous, a.getBackwardType() );

		a.setTRep( 0 );
		a.setTCheck( 1000 );
		a.setCCC( 0.1 );
		evaluated( a );
		assertEquals( 0.3678794, a.qMean, EPS );
		assertEquals( 0.6321206, a.qMax, EPS );
		assertEquals( 0.6321206, a.fTotalCommon, EPS );
		assertEquals( CGenericBasicEvent$BackwardTypes.cyclic, a.getBackwardType() );
	}

	/** a new mission time reaches the event through the project; forced states for importance */
	@Test
	public void missionTimeAndForcedStates()
	{
		CGenericBasicEvent a = library.createGenericBasicEvent( "A", null );
		a.setLambdaOp( 1.0e-4 );
		evaluated( a );
		project.setSystemLifeTime( 2.0e4 );
		assertFalse( a.isMeanValuesValid() );
		// F(2e4 h) = 1 - e^-2
		assertEquals( 0.8646647, evaluated( a ).fTotal, EPS );

		assertTrue( a.setFailedState() );
		assertEquals( 0.0, evaluated( a ).qMean, 0 );
		assertTrue( a.setSucceededState() );
		assertEquals( 1.0, evaluated( a ).qMax, 0 );
		a.clearState();
		assertEquals( 0.8646647, evaluated( a ).fTotal, EPS );

		// a condition with a fixed Q of 1 cannot be forced
		a.setModel( CGenericBasicEvent$GBEmodels.IMMEDIATE );
		a.setQImm( 1.0 );
		a.setConditionEvent( true );
		assertFalse( a.setFailedState() );
	}
}
