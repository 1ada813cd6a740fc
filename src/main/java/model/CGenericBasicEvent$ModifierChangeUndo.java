package model;

/**
 * Undo record for one boolean modifier of a CGenericBasicEvent. It restores the value through the
 * matching setter.
 */
class CGenericBasicEvent$ModifierChangeUndo implements IUndo
{

	/** Undo class for the undo action of a modified modifier. */
	
	/** Variables */
	private boolean               previousValue     ; /** previous value of the modifier */
	private CGenericBasicEvent$Modifiers	modifier          ; /** modifier that was changed */
	private CGenericBasicEvent         event             ;

	/**
	 *  Constructor
	 *  @param	event			The event, which was modified
	 *  @param	modifier	The name of the modifier
	 *  @param	previousValue	The previous value of the modifier
	 */
   CGenericBasicEvent$ModifierChangeUndo( CGenericBasicEvent event, CGenericBasicEvent$Modifiers modifier, boolean previousValue )
   {
	   this.event = event ;
	   this.modifier = modifier ;
	   this.previousValue = previousValue ;
   }

	/**
	 *  Restore previous value according to the name of the modifier.
	 */
   @Override
   public void undo() 
   { 
	   // Each modifier maps to one setter.
	   switch ( modifier )
	   {
	   case House:
		   event.setHouseEvent( previousValue );
		   break ;
	   case Condition:
		 event.setConditionEvent( previousValue );
		 break ;
	   case NotDeveloped:
		 event.setNotDeveloped( previousValue );
		 break ;
	   case NoOccRate:
		   event.setNoOccurrenceRate( previousValue );
		   break ;
	   // Modifiers without a case here are not restored.
	   default:	
	   }
   }
}
