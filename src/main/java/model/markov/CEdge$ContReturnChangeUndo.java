package model.markov;

import model.IUndo;

/**
 * Undo record for the contReturn flag of a CEdge. Created before the flag changes, so it holds the
 * old value.
 */
class CEdge$ContReturnChangeUndo implements IUndo {
    private final CEdge edge;
    private final boolean previousValue;

    CEdge$ContReturnChangeUndo(CEdge edge) {
        this.edge = edge;
        this.previousValue = edge.contReturn;
    }

    @Override
    public void undo() {
        edge.contReturn = previousValue;
        edge.setChanged();
        edge.owningModel.resetP();
    }
}
