package model.markov;

import java.util.ArrayList;

/** This class is needed as an intermediate product in the transition matrix calcualtion.
 */
class CMarkovModel$TransitionMatrix$CalcEdge{
    /** This edge's forward chains. */
    ArrayList<CMarkovModel$CalcForwardChain> forwardChains;
    /** The chains updated for timepoints after the first one. */
    ArrayList<CMarkovModel$CalcForwardChain> backwardChains;
    /** If non-null, this entrance directs to the original edge. */
    CEdge edge;

    {
        forwardChains = new ArrayList<CMarkovModel$CalcForwardChain>();
        backwardChains = new ArrayList<CMarkovModel$CalcForwardChain>();
        edge = null;
    }

    /**
     * The matrix argument is not used.
     */
    CMarkovModel$TransitionMatrix$CalcEdge(CMarkovModel$TransitionMatrix matrix){
    }

    //-------------------------------------------------------------------
    /**
     * Updates the forward chains at the first timepoint, else the backward chains.
     * @param timePointIndex
     */
    final void update(int timePointIndex){
        // At timepoint 0 every forward chain is computed. Later only backwardChains are refreshed,
        // and the other forward chains keep their t == 0 products in sumLambda.
        if (timePointIndex == 0) {
            for (CMarkovModel$CalcForwardChain c : forwardChains) {
                c.calcLambda(0);
            }
        } else {
            for (CMarkovModel$CalcForwardChain c : backwardChains) {
                c.calcLambda(timePointIndex);
            }
        }
    }

    //-------------------------------------------------------------------
    /** @return the sum of the occurrence rate products of all this edge's forward chains. */
    final double sumLambda(){
        // No chains give 0.
        double sum = 0.0;
        for( CMarkovModel$CalcForwardChain c : forwardChains){
            sum += c.lambdaProduct;
        }
        return sum;
    }

    //-------------------------------------------------------------------
    /** @return the restoration rate of the original edge, or 0 if there is none. */
    final double getEdgeMu(){
        if(edge == null) return 0.0;
        return edge.getMu();
    }
}
