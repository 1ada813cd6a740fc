package model;

/** Undo record for a changed model or linked model name of a generic basic event. */
class CGenericBasicEvent$ModelChangeUndo implements IUndo
{
	private final CGenericBasicEvent event;
	private final CGenericBasicEvent$GBEmodels previousModel;
	private final String previousLink;

	CGenericBasicEvent$ModelChangeUndo( CGenericBasicEvent event )
	{
		this.event = event ;
		this.previousModel = event.getModel() ;
		this.previousLink = event.getLinkedModelName() ;
	}

	@Override
	public void undo()
	{
		event.setLinkedModelName( previousLink ) ;
		event.setModel( previousModel ) ;
	}
}
