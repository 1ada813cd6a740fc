package model.eventtree;

import java.util.ArrayList;

import model.IUndo;

/**
 * The Undo class for changed cases. The old cases list is saved.
 */
class CCondition$ChangeCasesUndo implements IUndo {

    private ArrayList savedCases;
    private CCondition condition;

    CCondition$ChangeCasesUndo(final CCondition s) {
        condition = s;
        // The list is copied, so later edits to the live list do not alter the saved one.
        savedCases = new ArrayList(s.cases);
    }

    @Override
    public void undo() {
        // Undo replaces the whole list with the saved copy.
        condition.cases = savedCases;
    }
}
