package model;

/**
 * Undo record for a changed partiality of a basic event. The suffix is restored too, since
 * setPartiality sets or clears the reserved suffix "COM".
 */
class CBasicEvent$PartialityChangeUndo implements IUndo
{
	private final CBasicEvent event;
	private final CBasicEvent$Partiality previousPart;
	private final String previousSuffix;

	CBasicEvent$PartialityChangeUndo( CBasicEvent event )
	{
		this.event = event ;
		this.previousPart = event.part ;
		this.previousSuffix = event.suffix ;
	}

	@Override
	public void undo()
	{
		event.part = previousPart ;
		event.suffix = previousSuffix ;
		event.resetCache() ;
		event.setChanged() ;
	}
}
