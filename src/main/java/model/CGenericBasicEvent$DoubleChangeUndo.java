package model;

/** class for the undo action of a modified double parameter */
class CGenericBasicEvent$DoubleChangeUndo implements IUndo
{

	/** Variables */
	private double                previousValue     ; //** previous value of the parameter */
	/**
	 * Selects which setter undo calls to restore previousValue.
	 */
	private CGenericBasicEvent$Parameters	parameter         ; //** parameter that was modified */
	private CGenericBasicEvent         event             ;

	/**
	 *  Constructor
	 *  @param	event			The event, which was modified
	 *  @param	parameter		The parameter that was modified
	 *  @param	previousValue	The previous value of the parameter
	 */
   CGenericBasicEvent$DoubleChangeUndo( CGenericBasicEvent event, CGenericBasicEvent$Parameters parameter, double previousValue )
   {
	   this.event = event ;
	   this.parameter = parameter ;
	   this.previousValue = previousValue ;
   }

	/**
	 *  Restore previous value according to the parameter.
	 */
   @Override
   public void undo() 
   { 
	   // Restores exactly one value by calling the public setter for the recorded parameter.
	   switch ( parameter )
	   {
	   case LAMBDAO:
	      event.setLambdaOp( previousValue );
	      break ;
	   case LAMBDAS:
		 event.setLambdaSb( previousValue );
		 break ;
	   case DC:
		 event.setDutycycle( previousValue );
		 break ;
	   case WD_K:
		 event.setWD_k( previousValue );
		 break ;
	   case COMPONENTLIFETIME:
		 event.setCompLifetime( previousValue );
		 break ;
	   case TOP:
		 event.setTOp( previousValue );
		 break ;
	   case TREP:
		 event.setTRep( previousValue );
		 break ;
	   case TCHK:
		 event.setTCheck( previousValue );
		 break ;
	   case DT:
		 event.setDt( previousValue );
		 break ;
	   case T0:
		 event.sett0( previousValue );
		 break ;
	   case TDELAY:
		  event.setReturnDelay( previousValue );
		  break ;		  
	   case QIMM:
		  event.setQImm( previousValue );
		  break ;
	   case HIMM:
		  event.setHImm( previousValue );
		  break ;
	   case MUIMM:
		  event.setMuImm( previousValue );
		  break ;
	   case GAMMA:
		  event.setGamma( previousValue );
		  break ;
	   case N:
		  event.setN( previousValue );
		  break ;
	   // BETA is restored through setCCC.
	   case BETA:
		  event.setCCC( previousValue );
		  break ;
	   // Parameters without a case here are left unchanged by undo.
	   default:				
	   }
   }
}
