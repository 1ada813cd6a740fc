package model;

/** Undo record for a changed negation of a basic event. */
class CBasicEvent$NegatedChangeUndo implements IUndo
{
	private final CBasicEvent event;
	private final boolean previousNegated;

	CBasicEvent$NegatedChangeUndo( CBasicEvent event )
	{
		this.event = event ;
		this.previousNegated = event.negated ;
	}

	@Override
	public void undo()
	{
		event.negated = previousNegated ;
		event.resetCache() ;
		event.setChanged() ;
	}
}
