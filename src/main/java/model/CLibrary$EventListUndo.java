package model;

import java.util.ArrayList;

/**
 * Undo record for an event added to or removed from a library. The list of events before the
 * change is saved and put back.
 */
class CLibrary$EventListUndo implements IUndo
{
	private final CLibrary library;
	private final ArrayList savedEvents;

	CLibrary$EventListUndo( CLibrary library )
	{
		this.library = library ;
		this.savedEvents = library.getGenericBasicEvents() ;
	}

	@Override
	public void undo()
	{
		library.restoreEvents( savedEvents ) ;
	}
}
