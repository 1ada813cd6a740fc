package model.markov;

import java.util.ArrayList;

import view.TextOutput;
import view.TextOutput$TextCategories;

/**
 * matrix[target][source] holds the rate from source to target. After evaluate, each diagonal entry
 * makes its column sum to zero.
 */
class CMarkovModel$TransitionMatrix {
    //TODO Rename+ javadoc: In fact, this class computes the generator matrix where each column has sum zero
    double[][] matrix;
    CMarkovModel$TransMatrixStatusValues status;
    final CMarkovModel model;

    {   matrix = null;
        status = CMarkovModel$TransMatrixStatusValues.UNDEFINED;
    }

    /** The calculation edges, one per edge index. */
    ArrayList calcEdgeList; //[EdgeIndex] = CalcEdge
    ArrayList fromIndices;   //[EdgeIndex] = source state index
    ArrayList toIndices;     //[EdgeIndex] = target state index
    CMarkovModel$TransitionMatrix$CalcEdge[][] calcEdges;

//-------------------------------------------------------------------
    CMarkovModel$TransitionMatrix(CMarkovModel model) {
        this.model = model;
        status = CMarkovModel$TransMatrixStatusValues.UNDEFINED;
        try {
            // On failure calcEdges stays null and status is ERROR.
            calcEdges = new CMarkovModel$TransitionMatrix$CalcEdge[model.realStates.size()][model.realStates.size()];
        } catch (Exception ex) {
            TextOutput.addText("Error: Exception occurred while trying to create transition matrix.\nException text: "
                    + ex.getMessage(), TextOutput$TextCategories.Error);
            // Above 2000 states a hint about model size is added.
            if( model.realStates.size() > 2000){
                TextOutput.addText("Hint: Number of states (" + model.realStates.size() + ") is probably too large",
                        TextOutput$TextCategories.Hint);
            }
            status = CMarkovModel$TransMatrixStatusValues.ERROR;
        }
    }

    //-------------------------------------------------------------------
    /**
     * @param timePointIndex The index of the timepoint the matrix is computed for.
     */
    final CMarkovModel$TransMatrixStatusValues evaluate(final int timePointIndex){
        // An empty edge list leaves the matrix untouched and reports UNCHANGED.
        if(calcEdgeList.isEmpty()){
            status = CMarkovModel$TransMatrixStatusValues.UNCHANGED;
            return status;
        }

        //B: Compute the individual chains' rates
        for(int i = 0; i < calcEdgeList.size(); i++){
            CMarkovModel$TransitionMatrix$CalcEdge calcEdge = (CMarkovModel$TransitionMatrix$CalcEdge) calcEdgeList.get(i);
            calcEdge.update(timePointIndex);
            //C: Add it to its respective states transition rates
            int fromIndex = (int) fromIndices.get(i);
            int toIndex = (int) toIndices.get(i);
            // Entries are assigned, not added. A state pair that occurs twice keeps only its last
            // value.
            matrix[toIndex][fromIndex] = calcEdge.sumLambda();
            // The restoration runs the other way, from the target back to the source.
            matrix[fromIndex][toIndex] = calcEdge.getEdgeMu();
        }
        //D: Now compute the respective diagonal values
        for(int i=0; i < model.realStates.size(); i++){
            // Each diagonal entry is minus the column's off-diagonal sum. For example, rates 0.3
            // and 0.2 out of state 0 give m[0][0] = -0.5.
            matrix[i][i] = 0.0;
            for(int j=0; j< model.realStates.size(); j++){
                if(j == i)  continue;
                matrix[i][i] -= matrix[j][i];
            }
        }
        status = CMarkovModel$TransMatrixStatusValues.CHANGED;
        return status;
    }

//-------------------------------------------------------------------
    @Override
    public String toString() {

        // The header row lists state names in realStates order, separated by ';'.
        String str = "The first index is the row = target state index.\n" +
                     "The second index is the column = source state index.\n" +
                     "m[ti][si] = transition rate from state si to state ti.\n";
        for( CState state : (ArrayList<CState>)model.realStates){
            str += (state.getName() + ";");
        }
        str += ("\n");
        for(int i=0; i< model.realStates.size(); i++){
            for( int j = 0; j < model.realStates.size(); j++){
                str += ( Double.toString(matrix[i][j]) + ";");
            }
            str += "\n";
        }
        return str;
    }

}
