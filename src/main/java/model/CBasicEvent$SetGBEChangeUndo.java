package model;

/**
 * Undo record for a changed generic basic event of a basic event. It restores the previous
 * event and the name reminder.
 */
class CBasicEvent$SetGBEChangeUndo implements IUndo
{
	private final CBasicEvent event;
	private final CGenericBasicEvent previousGBE;

	CBasicEvent$SetGBEChangeUndo( CBasicEvent event )
	{
		this.event = event ;
		this.previousGBE = event.gbe ;
	}

	@Override
	public void undo()
	{
		event.gbe = previousGBE ;
		event.updateNameReminder() ;
		event.resetCache() ;
		event.setChanged() ;
	}
}
