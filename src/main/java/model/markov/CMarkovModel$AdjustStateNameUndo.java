package model.markov;

import java.util.ArrayList;

import model.IUndo;

/**
 * Snapshots all state names by list index, so undo only matches if the states list keeps the same
 * order and count.
 */
class CMarkovModel$AdjustStateNameUndo implements IUndo{
    private CMarkovModel model;
    private ArrayList savedNames;

    CMarkovModel$AdjustStateNameUndo(CMarkovModel model){
        this.model = model;
        this.savedNames = new ArrayList(model.states.size());
        for( CState state : (ArrayList<CState>)model.states){
            savedNames.add(state.getName());
        }

    }

    @Override
    public void undo() {
        // A longer states list than at snapshot time makes savedNames.get throw
        // IndexOutOfBoundsException.
        for( int i = 0; i < model.states.size(); i++){
            ((CState) model.states.get(i)).setNameForced((String) savedNames.get(i));
        }
        model.setChanged();
    }
}
