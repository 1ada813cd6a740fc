package model.eventtree;

import model.IUndo;

/**
 * The Undo class for a changed condition name. The old name is saved.
 */
class CCondition$NameChangeUndo implements IUndo {

    private String savedName;
    private CCondition condition;

    CCondition$NameChangeUndo(final CCondition s) {
        condition = s;
        savedName = s.name;
    }

    @Override
    public void undo() {
        condition.name = savedName;
    }
}
