package model.markov;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import model.CBasicEvent;
import model.CEvent$ConstructionStates;
import model.CGenericBasicEvent;
import model.CGenericBasicEvent$BackwardTypes;
import model.CGenericBasicEvent$ForwardTypes;
import model.CLiteral;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * An edge of a markov graph from one state to another, built on a basic event. Its four flags
 * override how the generic basic event's occurrence and restoration are shown and computed. The
 * generic basic event itself is never changed by them.
 */
public final class CEdge extends CBasicEvent {
    CState source;
    CState target;

    //General edge attributes.
    boolean noReturn = false;
    boolean noForward = false;
    //If true then a cyclic restoration of the edge event is treated as a continuous one.
    boolean contReturn = false;
    //Same as "contReturn" only for occurrence instead of restoration
    boolean contForward = false;
    double lowerTime, upperTime;

    //Shallow copy of the markov label contained in the markov graph representation
    //This one is not saved in the XML-representation of the edge.
    CLiteral literal;

//------------------------------------------------------------------
    static Comparator edgeComparator = new Comparator(){

        @Override
        public int compare(Object o1, Object o2) {
            // Orders edges by their generic basic events. The raw comparator casts both arguments,
            // so anything but a CEdge throws ClassCastException.
            return((CEdge)o1).gbe.compareTo(((CEdge)o2).gbe);
        }


    };
//------------------------------------------------------------------
    /**
     * Creates a duplicate of the given edge with the same source, target and flags.
     * @param e The edge to copy.
     */
    private CEdge(CEdge e){
        super(e);
        // If the base copy failed, the copy keeps null source and target and default flags.
        if(status != CEvent$ConstructionStates.OK){
            return;
        }
        // Unlike the other constructors, the copy is not registered with its source and target
        // states. lowerTime, upperTime and literal are not copied.
        this.source = e.source;
        this.target = e.target;
        this.noReturn = e.noReturn;
        this.noForward = e.noForward;
        this.contReturn = e.contReturn;
        this.contForward = e.contForward;
    }

//-------------------------------------------------------------------
    /**
     * Creates a new edge based on a generic basic event.
     *
     * @param model           The model the edge is (later) associated with.
     * @param e               The underlying generic basic event.
     * @param sourceState    This edge's source.
     * @param targetState    This edge's target.
     */
    public CEdge(CMarkovModel model, CGenericBasicEvent e,
                            CState sourceState, CState targetState) {
        super(model, e);
        // On a failed base construction the edge is never attached to any state.
        if(status != CEvent$ConstructionStates.OK) {
            return;
        }
        this.source = sourceState;
        this.target = targetState;

        //Update the source/target states, i.e. inform them that they have this edge.
        if (source != null) {
            source.addOutgoingEdge(this);
        }
        if (target != null) {
            target.addIncomingEdge(this);
        }
    }

//-------------------------------------------------------------------
    /**
     * Creates a new edge based on a basic event.
     *
     * @param model        The model the edge is (later) associated with.
     * @param e            The underlying basic event.
     * @param sourceState  This edge's source.
     * @param targetState  This edge's target.
     */
    public CEdge(CMarkovModel model, CBasicEvent e,
                            CState sourceState, CState targetState) {
        super(model, e);
        if(status != CEvent$ConstructionStates.OK) {
            return;
        }

        this.source = sourceState;
        this.target = targetState;

        //Update the source/target states, i.e. inform them that they have this edge.
        if (source != null) {
            source.addOutgoingEdge(this);
        }
        if (target != null) {
            target.addIncomingEdge(this);
        }
    }

//-------------------------------------------------------------------
    public CEdge(CMarkovModel model, Element e,
                 Namespace ns, IVisParamsLoader vpLoader) {
        /* start with generic Basic event */
        super(model, e, ns, vpLoader);
        if (status != CEvent$ConstructionStates.OK) {
            return;
        }

        // States are looked up by the names stored in the "source" and "target" attributes.
        source = model.getState(e.getAttributeValue("source"));
        target = model.getState(e.getAttributeValue("target"));

        // Both ends are checked separately, so two missing names give two errors. The edge is
        // registered with its states only when both ends were found.
        if (source == null) {
            status = CEvent$ConstructionStates.NOK;
            TextOutput.addText("Error: In edge " + getName() + ": Source state " + e.getAttributeValue("source") +
                    " not found. Did not create edge.", TextCategories.Error);
        } else if (target != null) {
            source.addOutgoingEdge(this);
        }
        //check for target
        if (target == null) {
            status = CEvent$ConstructionStates.NOK;
            TextOutput.addText("Error: In edge " + getName() + ": Target state " + e.getAttributeValue("target") +
                    " not found. Did not create edge.", TextCategories.Error);
        } else if (source != null) {
            target.addIncomingEdge(this);
        }
        /* read and set graph editor dependent settings */
        List xmlGraphData = e.getChildren("data", ns);
        if (!xmlGraphData.isEmpty()) {
            Iterator xmlGraphDataIt = xmlGraphData.iterator();
            while (xmlGraphDataIt.hasNext()) {
                Element xmlDataElement = (Element) xmlGraphDataIt.next();
                String attr = null;
                if ((attr = xmlDataElement.getAttributeValue("key")) != null) {
                    // Keys match regardless of case and unknown keys are ignored. Boolean.valueOf
                    // yields true only for "true" in any case, so any other text clears the flag.
                    switch (attr.toUpperCase()) {
                        case "CONT_FORWARD":
                            contForward = Boolean.valueOf(xmlDataElement.getText());
                            break;
                        case "CONT_RETURN":
                            contReturn = Boolean.valueOf(xmlDataElement.getText());
                            break;
                        case "NO_FORWARD":
                            noForward = Boolean.valueOf(xmlDataElement.getText());
                            break;
                        case "NO_RETURN_RATE":
                            noReturn = Boolean.valueOf(xmlDataElement.getText());
                            break;
                    }
                }
            }
        }

    }

//-------------------------------------------------------------------
    /**
     * Creates and returns a copy of this edge.
     *
     * @return the copy
     */
    public final CEdge duplicate(){
        return new CEdge(this);
    }

//-------------------------------------------------------------------
    @Override
    public final Element toElement(Namespace ns) {
        //write the basic event part
        Element e = super.toElement(ns, "edge");

        //edges start with their sources
        e.setAttribute("source", source.getName());
        //and they end with their targets
        e.setAttribute("target", target.getName());

        /* write graph editor dependent settings */
        if (noForward) {
            Element xmlData = new Element("data", ns);
            xmlData.setAttribute("key", "NO_FORWARD");
            xmlData.setText(Boolean.toString(noForward));
            e.addContent(xmlData);
        }
        if (noReturn) {
            Element xmlData = new Element("data", ns);
            xmlData.setAttribute("key", "NO_RETURN_RATE");
            xmlData.setText(Boolean.toString(noReturn));
            e.addContent(xmlData);
        }
        if (contForward) {
            Element xmlData = new Element("data", ns);
            xmlData.setAttribute("key", "CONT_FORWARD");
            xmlData.setText(Boolean.toString(contForward));
            e.addContent(xmlData);
        }
        if (contReturn) {
            Element xmlData = new Element("data", ns);
            xmlData.setAttribute("key", "CONT_RETURN");
            xmlData.setText(Boolean.toString(contReturn));
            e.addContent(xmlData);
        }
        // Writing the element counts as saving, so the changed mark is cleared.
        resetChanged();
        return e;
    }

    /**
     * Changes this edge's source.
     */
    public final boolean setSource(CState source) {
        // Returns true only on an actual change; null and the current source are rejected.
        if(source == null) {
            return false;
        }
        if (this.source == source) {
            return false;
        }
        // The edge is taken off the old source before it is added to the new one, so it is never
        // listed on both. The old source must not be null.
        this.source.removeOutgoingEdge(this);
        this.source = source;
        this.source.addOutgoingEdge(this);
        setChanged();
        owningModel.resetP();
        return true;
    }

//------------------------------------------------------------------
    /** Returns the source state of this edge. */
    public final CState getSource() {
        return source;
    }

//---------------------------------------------------------------------------
    public final boolean setTarget(CState target) {
        // Returns false and does nothing when the target is unchanged.
        if (this.target == target) {
            return false;
        }
        this.target.removeIncomingEdge(this);
        this.target = target;
        this.target.addIncomingEdge(this);
        setChanged();
        owningModel.resetP();
        return true;
    }

    /** Returns the target state of this edge. */
    public final CState getTarget() {
        return target;
    }//-------------------------------------------------------------------

    /** Sets the negation flag of this edge. */
    final void negate(){
            // Only sets the flag; nothing in this class clears it.
            this.negated = true;
    }

    //-------------------------------------------------------------------
    /** Sets the noReturn flag of this edge. Returns the respective EditCode, i.e. whether the value
     * was actually changed.
     * @param noReturn The desired value. */
    public final EditReturn setNoReturn(boolean noReturn){
        // An unchanged value returns NOT_CHANGED with no undo object, so a no-op leaves no undo
        // step.
        if (this.noReturn == noReturn) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        // The undo object is created before the flag is assigned.
        CEdge$NoReturnChangeUndo undo = new CEdge$NoReturnChangeUndo(this);
        this.noReturn = noReturn;   //TODO add support for negated events!!
        //The respective value in the underlying generic basic event is not affected by this change.
        setChanged();
        owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

//-------------------------------------------------------------------
    public final boolean isNoReturn(){
        return noReturn;
    }

//-------------------------------------------------------------------
    /** Sets the contReturn flag of this edge. Returns the respective EditCode, i.e. whether the value
     * was actually changed.
     * @param continuous The desired value. */
    public final EditReturn setContReturn(boolean continuous) {
        if (this.contReturn == continuous) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        CEdge$ContReturnChangeUndo undo = new CEdge$ContReturnChangeUndo(this);
        this.contReturn = continuous;   //TODO add support for negated events!!
        //The respective value in the underlying generic basic event is not affected by this change.
        setChanged();
        owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

//-------------------------------------------------------------------
    public final boolean isContRestoration(){
        return contReturn;
    }

//-------------------------------------------------------------------

    private CGenericBasicEvent$BackwardTypes dispBackwardType = CGenericBasicEvent$BackwardTypes.none;

    /**
     * Decides from this edge's flags and the underlying generic basic event, how the return event
     * (i.e. the one from this edge's target back to its source) looks like, and stores the result for display.
     * @return the resulting backward type
     */
    final CGenericBasicEvent$BackwardTypes computeBackwardType(){
        // Check order matters: noReturn beats everything, then continuousBackward, and contReturn
        // only turns a cyclic restoration into a continuous one.
        if(noReturn){
            dispBackwardType = CGenericBasicEvent$BackwardTypes.none;
        }else if( continuousBackward ){
            dispBackwardType = CGenericBasicEvent$BackwardTypes.continuous;
        } else if(contReturn && gbe.getBackwardType() == CGenericBasicEvent$BackwardTypes.cyclic ){
            dispBackwardType = CGenericBasicEvent$BackwardTypes.continuous;
        } else {
            dispBackwardType = gbe.getBackwardType();
            // dispRestorationPeriod is set only in this branch. Otherwise it keeps its earlier
            // value, which is -1 before the first such call.
            dispRestorationPeriod = gbe.getRestorationPeriod();
        }

        return dispBackwardType;
    }

    /**
     * -1 until computeBackwardType reaches its last branch.
     */
    private double dispRestorationPeriod = -1;

    public final CGenericBasicEvent$BackwardTypes getDispBackwardType(){
        return dispBackwardType;
    }

    public final double getDispRestorationPeriod(){
        return dispRestorationPeriod;
    }

    public final double gett0_bwd(){      //Todo: JavaDoc
        return gbe.gett0_bwd();
    }

//-------------------------------------------------------------------
    public final EditReturn setNoForward(boolean noForward) {
        if (this.noForward == noForward) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        CEdge$NoForwardChangeUndo undo = new CEdge$NoForwardChangeUndo(this);
        this.noForward = noForward;   //TODO add support for negated events!!
        //The respective value in the underlying generic basic event is not affected by this change.
        setChanged();
        owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

//-------------------------------------------------------------------
    public final boolean isNoForward(){ return noForward; }

//-------------------------------------------------------------------
    public final EditReturn setContForward(boolean continuous) {
        if (this.contForward == continuous) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        CEdge$ContForwardChangeUndo undo = new CEdge$ContForwardChangeUndo(this);
        this.contForward = continuous;   //TODO add support for negated events!!
        //The respective value in the underlying generic basic event is not affected by this change.
        setChanged();
        owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

//-------------------------------------------------------------------
    public final boolean isContForward(){
        return contForward;
    }

//-------------------------------------------------------------------
    private CGenericBasicEvent$ForwardTypes dispForwardType = CGenericBasicEvent$ForwardTypes.none;

    /**
     * Decides from this edge's flags and the underlying generic basic event, how the occurrence event
     * (i.e. the one from this edge's source to its target) looks like, and stores the result for display.
     * @return the resulting forward type
     */
    final CGenericBasicEvent$ForwardTypes computeForwardType(){
        if(noForward){
            // noForward beats everything, and contForward only turns a cyclic occurrence into a
            // continuous one.
            dispForwardType = CGenericBasicEvent$ForwardTypes.none;
        }else if( contForward && gbe.getForwardType() == CGenericBasicEvent$ForwardTypes.cyclic){
            dispForwardType = CGenericBasicEvent$ForwardTypes.continuous;
        }else{
            dispForwardType = gbe.getForwardType();
            // dispForwardPeriod is set only here, so other branches leave the earlier value,
            // initially -1.
            dispForwardPeriod = gbe.getOccurrencePeriod();
        }
        return dispForwardType;
    }

    /**
     * This flag indicates whether the restoration event from this edge's target to its source state is
     * treated as a continuous restoration.
     */
    private boolean continuousBackward = false;

//-------------------------------------------------------------------
    /**
     * Updates the continuousBackward flag of this edge: it is set iff enablecontReturn is true, the backward
     * type is cyclic and the restoration rate is not negative.
     * @param enablecontReturn Whether a continuous restoration is allowed at all.
     * @return the new value of the flag
     */
    final boolean updateContinuousBackward(boolean enablecontReturn) {
        // The flag is cleared before computeBackwardType is called, because that method reads it.
        // A leftover true would make it return continuous instead of cyclic, and the flag would
        // flip off on the next call.
        continuousBackward = false;
        // Also refreshes dispBackwardType as a side effect. With contReturn set, a cyclic type
        // already comes back as continuous, so the flag stays false.
        if(enablecontReturn && computeBackwardType() == CGenericBasicEvent$BackwardTypes.cyclic) {
            // A rate of 0 still counts. getMu is 0 under noReturn, but noReturn already yields
            // type none.
            if( getMu() >= 0){
                continuousBackward = true;
            }
        }
        return this.continuousBackward;
    }

    /**
     * -1 until computeForwardType reaches its last branch.
     */
    private double dispForwardPeriod = -1;
    public final CGenericBasicEvent$ForwardTypes getDispForwardType(){
        return dispForwardType;
    }

    public final double getDispForwardPeriod(){
        return dispForwardPeriod;
    }

    public final double gett0_fwd(){
        return gbe.gett0_fwd();
    }

    //-------------------------------------------------------------------
    /**
     * @return the mean occurrence rate of this edge, or 0 if it has no forward transition
     */
    public final double getLambdaPart() {
        // noForward forces 0 whatever the underlying event's rate is.
        if (noForward == true)
            return 0.0;
        return geth_mean_part();
    }

    //-------------------------------------------------------------------
    /**
     * @return the occurrence rate of this edge at timepoint t, or 0 if it has no forward transition
     */
    public final double getLambdaPart_t(final int t) {
        if (noForward == true)
            return 0.0;

        return gethpart_t(t);
    }

    /**
     * @return the restoration rate of the underlying generic basic event, or 0 if this edge has no return
     */
    public final double getMu(){
        if(noReturn == true)
            return 0.0;

        return gbe.getMu();
    }//-------------------------------------------------------------------


    public final boolean isInstantaneous(){
        // An edge without forward transition is never instantaneous.
        if(noForward == true) return false;
        return gbe.isInstantaneous();
    }

//------------------------------------------------------------------------
    /**
     * @return true iff this edge has a markov restoration
     */
    public final boolean hasRestoration(){
        if(noReturn == true) return false;
        return gbe.hasMarkovRestoration();
    }
}
