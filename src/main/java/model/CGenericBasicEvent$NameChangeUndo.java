package model;

/** Undo record for a renamed generic basic event. It restores the previous name. */
class CGenericBasicEvent$NameChangeUndo implements IUndo
{
	private final CGenericBasicEvent event;
	private final String previousName;

	CGenericBasicEvent$NameChangeUndo( CGenericBasicEvent event )
	{
		this.event = event ;
		this.previousName = event.getName() ;
	}

	@Override
	public void undo()
	{
		event.setName( previousName ) ;
	}
}
