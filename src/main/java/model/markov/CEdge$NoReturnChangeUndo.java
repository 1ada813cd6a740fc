package model.markov;

import model.IUndo;

/**
 * Undo record for the noReturn flag of a CEdge. Created before the flag changes, so it holds the
 * old value.
 */
class CEdge$NoReturnChangeUndo implements IUndo {
    private final CEdge edge;
    private final boolean previousValue;

    CEdge$NoReturnChangeUndo(CEdge edge) {
        this.edge = edge;
        this.previousValue = edge.noReturn;
    }

    @Override
    public void undo() {
        edge.noReturn = previousValue;
        edge.setChanged();
        edge.owningModel.resetP();
    }
}
