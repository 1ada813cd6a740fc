package model.faulttree;

import model.IUndo;

/**
 * Undo record of a changed qualitative text of a tree basic event.
 */
class CTreeBasicEvent$QualitativeTextUndo implements IUndo {

	private final CTreeBasicEvent event;
	private final String previous;

	CTreeBasicEvent$QualitativeTextUndo(CTreeBasicEvent event) {
		this.event = event;
		previous = event.qualitativeText;
	}

	@Override
	public void undo() {
		event.qualitativeText = previous;
		event.getOwningModel().setChanged();
	}
}
