package model.markov;

import model.IUndo;

/**
 * Undo record for the contForward flag of a CEdge. Created before the flag changes, so it holds the
 * old value.
 */
class CEdge$ContForwardChangeUndo implements IUndo {
    private final CEdge edge;
    private final boolean previousValue;

    CEdge$ContForwardChangeUndo(CEdge edge) {
        this.edge = edge;
        this.previousValue = edge.contForward;
    }

    @Override
    public void undo() {
        edge.contForward = previousValue;
        edge.setChanged();
        edge.owningModel.resetP();
    }
}
