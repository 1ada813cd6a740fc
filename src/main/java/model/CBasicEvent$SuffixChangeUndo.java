package model;

/** Undo record for a changed suffix of a basic event. */
class CBasicEvent$SuffixChangeUndo implements IUndo
{
	private final CBasicEvent event;
	private final String previousSuffix;

	CBasicEvent$SuffixChangeUndo( CBasicEvent event )
	{
		this.event = event ;
		this.previousSuffix = event.suffix ;
	}

	@Override
	public void undo()
	{
		event.suffix = previousSuffix ;
		event.resetCache() ;
		event.setChanged() ;
	}
}
