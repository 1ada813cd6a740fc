package model.markov;

import model.IUndo;

/**
 * Undo record for the noForward flag of a CEdge. Created before the flag changes, so it holds the
 * old value.
 */
class CEdge$NoForwardChangeUndo implements IUndo {
    private final CEdge edge;
    private final boolean previousValue;

    CEdge$NoForwardChangeUndo(CEdge edge) {
        this.edge = edge;
        this.previousValue = edge.noForward;
    }

    @Override
    public void undo() {
        edge.noForward = previousValue;
        edge.setChanged();
        edge.owningModel.resetP();
    }
}
