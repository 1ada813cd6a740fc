package model.markov;

import java.util.ArrayList;

import model.CGenericBasicEvent;

/**
 * A chain of edges from state startIndex to state endIndex. Its rate is the first edge's
 * occurrence rate times the following edges' probabilities. For example, 0.002 · 0.5 · 0.1 =
 * 0.0001.
 */
class CMarkovModel$CalcForwardChain {
    /** The product of the edges' occurrence rates. Should only be evaluated by "calcLambda(time)"!.*/
    double lambdaProduct = -1;
    /** The product of the edges' transition probability. Should only be evaluated by "calcPCyclic(time)"!.*/
    double pCyclicProduct = -1;
    /** This chain's edges.*/
    ArrayList<CEdge> edges;
    /** The index of the first edge's source state.*/
    int startIndex;
    /** The index of the final edge's target state.*/
    int endIndex;
    boolean hasVariantEvent = false;

    /**
     * Sets hasVariantEvent, if the first edge has an h variant event or one of the following edges
     * has a q variant event.
     * @param model The owning markov model.
     * @param startIndex
     * @param endIndex
     * @param chainedEdges The chained edges.
     */
    CMarkovModel$CalcForwardChain(CMarkovModel model, int startIndex, int endIndex, ArrayList<CEdge> chainedEdges){
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // The edges are copied, so later changes to chainedEdges do not affect the chain. The list
        // must not be empty.
        this.edges= new ArrayList<>(chainedEdges);

        //create other fields
        CGenericBasicEvent gbe = null;
        gbe = edges.get(0).getGenericBasicEvent();
        // Only the first edge's h part and the later edges' q parts enter the product, so only
        // these make it time dependent.
        if( gbe.isHVariant() ){
            hasVariantEvent = true;
            return;
        }
        for( int i = 1; i < edges.size(); i++){
            gbe = edges.get(i).getGenericBasicEvent();
            if( gbe.isQVariant() ){
                hasVariantEvent = true;
                return;
            }
        }
    }

    /**
     * Updates the product of occurrence rates, thereby the edges probabilities are taken into account.
     * @param t Timepoint.
     */
    final void calcLambda(final int t) {
        //Without variant events the product is only computed at t == 0
        if( (t > 0 && hasVariantEvent == false) ){
            // Non-variant chains keep their t == 0 product, so calcLambda(0) must run first or
            // lambdaProduct stays -1.
            return;
        }
        lambdaProduct = edges.get(0).getLambdaPart_t(t);
        double p;
        for (int i = 1; i < edges.size(); ++i) {
            p = edges.get(i).getPpart_t(t);
            lambdaProduct *= p;
        }
    }

//-------------------------------------------------------------------
    final void calcPCyclic(final int t){
        // Unlike calcLambda, this recomputes at every timepoint.
        pCyclicProduct = edges.get(0).getP_cyclic_t(t);
        double p;
        for (int i = 1; i < edges.size(); ++i) {
            p = edges.get(i).getPpart_t(t);
            pCyclicProduct *= p;
        }
    }
}
