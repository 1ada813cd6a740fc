package model.eventtree;

import model.IVisParams;

/**
 * What an edge of an event tree leads to: a further crotch or a damage.
 */
public interface IConsequence {

    /**
     * @return the visualization parameters, or null if none are set yet.
     */
    IVisParams getVisParams();

    /**
     * @return the crotch this consequence hangs on, or null for the root of the tree.
     */
    CCrotch getParentCrotch();
}
