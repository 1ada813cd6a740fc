package model.markov;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import model.CBasicEvent;
import model.CBasicEvent$Partiality;
import model.CEvent;
import model.CEvent$ConstructionStates;
import model.CGenericBasicEvent;
import model.CGenericBasicEvent$BackwardTypes;
import model.CGenericBasicEvent$ForwardTypes;
import model.CLibrary;
import model.CLiteral;
import model.CLiteralPair;
import model.CLiteralPairsList;
import model.CMarkovChain;
import model.CMarkovChains;
import model.CMarkovChains.FinalChainTypes;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.CSystemModel;
import model.CSystemModel.CalcValues;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;
import model.StringArrayListEntry;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.ProgressMonitor;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * A system model made of states and edges. It can be built empty, from GraphML, or from Markov
 * chains, and is evaluated either directly (immediate) or through a generated final model.
 */
public final class CMarkovModel extends CSystemModel {
  // CONSTANTS:
  public static final org.jdom2.Namespace MMNS = org.jdom2.Namespace.getNamespace("http://graphml.graphdrawing.org/xmlns");

  // DYNAMIC ATTRIBUTES
  //====================
  private MarkovModelEvaluationModes evaluationMode = MarkovModelEvaluationModes.IMMEDIATE;
  ArrayList states;
  ArrayList edges; 
  private UnreliabilityCalculationModes unreliabilityMode = UnreliabilityCalculationModes.DIRECT;
  
  // data from calculation:
  private CMarkovModel finalModel;
  private CLiteralPairsList literalPairs;
  private CDESsolver solver;
  /**
   * Real states only. Their order defines the indices of the matrix, stateProbabilities and the
   * index lists.
   */
  ArrayList realStates;
  private double[] stateProbabilities;
  private TransitionMatrix transitionMatrix;
  private ArrayList startStateIndices;
  private ArrayList unavailabilityIndices;
  private ArrayList occurrenceRateIndices;
  private ArrayList occurrenceChains;
  private ArrayList forwardChains;
  private ArrayList cyclicEdges;
  private ArrayList cyclicTargetIndices;
  private ArrayList cyclicSourceIndices;
  /**
   * Set at step 0 to -1e-10 times the number of real states. For example, 50 states give -5e-9.
   */
  private double negativeTolerance = 0.0;
  private boolean lowStartProbability;
  private double cumulativeHazard;
  
  // data for visual editor:
  public ArrayList statepositions = null;
  // x position of a new state in the editor grid is 3*levelCount+1
  private int levelCount = 1;
  

  // CONSTRUCTORS:
  //======================
  /** constructs an empty Markov model */
  public CMarkovModel(CPackage pack, String n) {
    super(pack, n, false);
    if (status != CProject.CreationStates.OK) return;
    states = new ArrayList();
    edges = new ArrayList();
  } // constructor

  /** constructs a Markov model from Xml structure */
  public CMarkovModel(CPackage pack, org.jdom2.Element xe, String name, IVisParamsLoader vpl) {
    super(pack, xe, name);
    if (status != CProject.CreationStates.OK) return;
    if (loadFromXml(xe, vpl)) status = CProject.CreationStates.OK;
    else status = CProject.CreationStates.NOK;
  } // constructor

  /** constructs a Markov model from set of chains */
  public CMarkovModel(CPackage pack, String n, CMarkovChains xcs) {
    super(pack, n, false);
    if (status != CProject.CreationStates.OK) return;
    // Starts as NOK, so a false return from createChains leaves the model marked as failed.
    status = CProject.CreationStates.NOK;
    if (createChains(xcs)) status = CProject.CreationStates.OK;
  } // constructor

  /** constructs a temporary Markov model from set of chains */
  private CMarkovModel(CPackage pack, String n, CMarkovChains xcs, boolean temp) {
    // Temporary variant used for final models. resetP keeps its literal pairs.
    super(pack, n, true);
    if (status != CProject.CreationStates.OK) return;
    status = CProject.CreationStates.NOK;
    if (createChains(xcs)) status = CProject.CreationStates.OK;
  } // constructor

  /** creates a temporary CMarkovModel */
  public static CMarkovModel createTemporaryMM(CPackage pack, 
                                               String n, 
                                               CMarkovChains xcs) {
    return new CMarkovModel(pack, n, xcs, true);
  } // createTemporaryMM

  //======================
  /** creates a markov model from a set of chains */
  final public boolean createChains(CMarkovChains xcs) {
    // Replaces states and edges with a graph built from the chains. State 0 is always the start
    // state "OK", with p0 1. Returns false only when a chain would have to leave a final state.
    // Restoration problems are only reported.
    CState node, nextNode, prevNode;
    CEdge edge;
    CMarkovChain chain, chain0;
    CLiteral lit;
    int pos;
    int i, j;
                  
    literalPairs = xcs.getLiteralPairsList();
    literalPairs.setModel(this);
        
    states = new ArrayList();
    edges = new ArrayList();

    // create start node 'OK'
    node = new CState(this);
    node.setName("OK");
    node.setP0(1.0);
    // branchChains is null exactly for final states, and the loop below relies on this.
    node.branchChains = xcs.getChainsAsList();
    node.branchPos = 0;
    states.add(node);

    // ***** create chains and edges in graph *****
    // helping datastructure for positions
    ArrayList statesPerLevel = new ArrayList(xcs.getMaximumChainLength()+2);
    // statesPerLevel counts the states already placed per level, which gives the y coordinate in
    // the editor grid.
    for (i=0; i<xcs.getMaximumChainLength()+2; i++) statesPerLevel.add(0);

    // save the position of the start state
    statepositions = new ArrayList();
    statepositions.add(new Point(1,2));

    // xcs is traversed in its sorted order. tailSet below relies on chains with the same start
    // being adjacent.
    for (Object xc : xcs) {
      prevNode = node;
      chain = (CMarkovChain)xc;
      // chains which don't cause unavailability give the states of the other sequences
      pos = 0;
      // follow the already existing edges; leaving a final state is an error
      while (pos < chain.size()) {
        lit = chain.get(pos);
        int i2;
        boolean found = false;
        if (prevNode.branchChains == null) {
          TextOutput.addText("Algorithm error: Some chain wants to "
            + "leave final state '" + prevNode.getName() + "'.", 
            TextCategories.Error);
          return false;
        }
        for (i2=0; i2<prevNode.getOutEdges().size(); i2++) {
          edge = prevNode.getOutEdges().get(i2);
          if ((edge.literal == lit) ||
              ((edge.literal.commonIndex == lit.index) && 
               (edge.literal.isNormal() == lit.isNormal()))) {
            prevNode = edge.getTarget();
            found = true;
            pos++;
            break;
          } // if
        } // for
        if (!found) break;
      } // while
      // Then extend the chain. Extension stops at a final state, which contributes to
      // unavailability or to the occurrence rate.
      while (pos < chain.size()) {
        if (prevNode.isContribUnavailability() || prevNode.isContribOccurrenceRate()) break;
        // -> collect chains with same start
        ArrayList cs = new ArrayList();
        cs.add(chain);
        // Chains after this one are collected as long as they share its first pos+1 literals. The
        // first mismatch ends the group because the set is sorted.
        for (Object xc2 : xcs.tailSet(chain, false)) {
          chain0 = (CMarkovChain)xc2;
          if (!chain0.equalsStart(chain, pos)) break;
          cs.add(chain0);
        } // for
        // look if already a corresponding edge exists, and if not
        // create edge and target
        lit = chain.get(pos);
        // find matching existing state
        nextNode = findMatchingState(cs, pos);
        // findMatchingState calls buildStateName, which sets levelCount, so the position below
        // uses the level of the new state's name.
        if (nextNode == null) {
          // no existing state found => create new state
          nextNode = new CState(this);
          nextNode.chains = new ArrayList();
          nextNode.chains.add(chain);
          this.states.add(nextNode);
          // update name
          nextNode.setNameForced(buildStateName(chain, pos));
          // geometrical position for edge editor
          while (statesPerLevel.size() <= levelCount)  statesPerLevel.add(0);
          // For example, levelCount 2 with two states already on that level places the new one at
          // (7, 3).
          j = ((Integer)statesPerLevel.get(levelCount))+1;
          statesPerLevel.set(levelCount, j);
          statepositions.add(new Point(levelCount*3 +1, j));
          // set parameters
          if (pos == chain.size() - 1) {
            nextNode.setContribUnavailability(chain.isContribUnavailability());
            nextNode.setContribOccurrenceRate(chain.isContribOccurrenceRate());
          }
          else {
            nextNode.branchChains = cs;
            nextNode.branchPos = pos;
          }
          // create edge
          createEdge(lit, prevNode, nextNode);
          prevNode = nextNode;
          pos++;
        }
        else { // variable nextNode points to existing State
          // existing State found => update the existing state...
          nextNode.chains.add(chain);
          // because of repetitive literals it is possible that
          // an edge already exists. Than we don't create an additional 
          // edge.
          boolean exists = false;
          // A matching state has an equal tail, so the rest of the chain already exists. Only the
          // connecting edge is added, and the chain ends here.
          for (int i2=0; i2<prevNode.getOutEdges().size(); i2++) {
            edge = prevNode.getOutEdges().get(i2);
            if (edge.getTarget() == nextNode) {
              // An existing common-part edge is narrowed to this specific literal, with partiality
              // ALL.
              if (edge.literal.isUseCommon()) {
                // update an existing edge to edge with specific BE...
                edge.literal = lit;
                edge.setPartialityImmediately(CBasicEvent$Partiality.ALL);
                edge.setSuffixImmediately(lit.getSuffix());
              }
              exists = true;
              break;
            }
          } // for
          if (!exists) createEdge(lit, prevNode, nextNode);
          break;
        } // if nextnode == null
      } // while
    } // for
          
    // Here building of the chains is finished. The following steps remove some
    // inconsistencies in the created model.
    // ***** adjust commonPart edges to single part edges *****
    // details: only one edge of a BE can be a common part edge, 
    // at least all other edges must be single edges!
    for (Object o1 : states) {
      // In each state, only one out-edge per GBE may use the common part. Every other
      // normal-literal out-edge of that GBE becomes SINGLE; for example, A.COM next to A turns A
      // into SINGLE.
      node = (CState)o1;
      ArrayList<CEdge> nedges = node.getOutEdges();
      for (i=0; i<nedges.size(); i++) {
        edge = nedges.get(i);
        if (!edge.isUseCommon()) continue;
        CGenericBasicEvent gbe = edge.getGenericBasicEvent();
        for (j=0; j<nedges.size(); j++) {
          CEdge edge2 = nedges.get(j);
          // check (only normal literals use common parts)
          if ((i !=j) && (edge2.getGenericBasicEvent() == gbe) && edge2.literal.isNormal()) {
            edge2.setPartialityImmediately(CBasicEvent$Partiality.SINGLE);
          } // if
        } // for
      } // for
    } // for

    // ***** set noReturn after common part edges *****
    // Entering edges of a state which directly follow a common part edge
    // of the same BE are marked as noReturn.
    setNoReturnAfterCommonEdges();

    // ***** set restoration behavior *****
    if (!setRestorations()) 
      TextOutput.addText("Algorithm failure while setting the restorations. "+
                                      "The model is not correct, probably it can't be evaluated at all. "+
                                      "Please correct it manually.", 
                                      TextCategories.Error);

    // clean up states and create names
    for (i=states.size()-1; i>=0; i--) {
      // The walk runs from the end, so the later of two equal names gets the suffix and the
      // earlier keeps it. uniqueName then adds "_n" if needed.
      node = (CState)states.get(i);
      // ensure, that the name of every state is unique
      if (!isNameUnique(node)) {
        if (node.isContribOccurrenceRate())
          node.setNameForced(node.getName() + "_occ");
        else if (node.isContribUnavailability())
          node.setNameForced(node.getName() + "_unavail");
        if (!isNameUnique(node)) node.setName(uniqueName(node.getName()));
      }
    } // for
          
    return true;
  } // createChains

  //======================
  /** marks entering edges which follow a common part edge of the same BE as noReturn */
  private boolean setNoReturnAfterCommonEdges() {
    // State 0 is skipped. For each common-part in-edge, the directly following in-edges of the
    // same GBE become noReturn; the first different GBE ends the run. Always returns true.
    CState state;
    CEdge edge;
    CGenericBasicEvent gbe;
    ArrayList edges;
    int i,j,k;
    for (i=1; i<states.size(); i++) {
      state = (CState)states.get(i);
      edges = state.getInEdges();
      for (j=0; j<edges.size(); j++) {
        edge = (CEdge)edges.get(j);
        if (!edge.isUseCommon()) continue;
        gbe = edge.getGenericBasicEvent();
        for (k=j+1; k<edges.size(); k++) {
          if (((CEdge)edges.get(k)).getGenericBasicEvent() == gbe) 
            ((CEdge)edges.get(k)).setNoReturn(true);
          else break;
        } // for
      } // for
    } // for i
    return true;
  } // setNoReturnAfterCommonEdges

  //======================
  /** sets restoration behavior */
  private boolean setRestorations() {
    // Checks states with instantaneous out-edges: at most three out-edges in total, and negated
    // instantaneous edges must have partiality ALL. Returns false on the first violation.
    CState state;
    CEdge edge, edge2;
    ArrayList<CEdge> nedges;
    int i, k;
    String stateName, stateName2;
    
    for (Object o : states) {
      state = (CState)o;
      if (!state.hasInstantaneousOutEdge()) continue;
      // more than three instantaneous edges leaving are not allowed
      nedges = state.getOutEdges();
      if (nedges.size() > 3) {
        TextOutput.addText("Error: In state " + state.getName() + 
          ": More than three instantaneous edges leaving.", TextCategories.Error);
        return false;
      }
      for (Object o1 : nedges) {
        edge2 = (CEdge)o1;
        if ((edge2.isInstantaneous()) && (edge2.isNegated()) && (!edge2.isUseAll())) {
          TextOutput.addText("Error: In state " + state.getName() + 
               ": Partiality of negated condition must be 'complete'.", 
               TextCategories.Error);
          return false;
        }
      }
      // duplicate all restoration edges entering this state with all successor states.
      ArrayList nextStates = new ArrayList();
      // Each restoration in-edge is copied from its source to every successor state as a noForward
      // edge. The original is then marked noReturn.
      state.collectSuccessorStates(nextStates);
      nedges = state.getInEdges();
      for (Object o2 : nedges) {
        edge = (CEdge)o2;
        if (!edge.hasRestoration()) continue;
        for (Object nextState : nextStates) {
          // create new edge
          edge2 = new CEdge(this, edge.getGenericBasicEvent(), edge.getSource(), (CState)nextState);
          // set noForward = true 
          edge2.setNoForward(true);
          // add edge2 to this.edges
          this.edges.add(edge2);
          // create references source, target <-> edge2
          edge2.getSource().addOutEdge(edge2);
          edge2.getTarget().addInEdge(edge2);
        } // for
        // update restoration edge: set noReturn attribute.
        edge.setNoReturn(true);
      } // for
    } // for

    // correct restoration edges, whose source name extends the source name
    // of a noForward restoration edge
    for (Object o : states) {
      state = (CState)o;
      nedges = state.getInEdges();
      for (i=0; i<nedges.size(); i++) {
        edge = nedges.get(i);
        if (edge.hasRestoration() && edge.isNoForward()) {
          // A noForward restoration edge marks other restoration in-edges of the same state as
          // noReturn when their source name equals its own source name or extends it at a "+". For
          // example, "A" marks "A+B" but not "AB".
          stateName = edge.getSource().getName();
          for (k=0; k<nedges.size(); k++) {
            if (k==i) continue;
            edge2 = nedges.get(k);
            if (!edge2.hasRestoration()) continue;
            stateName2 = edge2.getSource().getName();
            // if stateName2 starts with stateName => set edge to noReturn
            if (stateName2.startsWith(stateName)) {
              if (stateName2.length() > stateName.length()) {
                if (stateName2.charAt(stateName.length()) == '+')
                  edge2.setNoReturn(true);
              }
              else edge2.setNoReturn(true);
            }
            else if (stateName.equals("OK") && 
                     edge2.getGenericBasicEvent() == edge.getGenericBasicEvent()) 
              edge2.setNoReturn(true);
          } // for k
        } // if
      } // for i
    } // for
    return true;
  } // setRestorations

  //======================
  /** creates an edge with references from and to given edge */
  private void createEdge(CLiteral lit, CState node, CState nextNode) {
    // Creates the edge and registers it in the model list and on its source and target. Partiality
    // precedence is negated → ALL, then common → COMMON with suffix "COM", then single → SINGLE,
    // else ALL.
    CEdge edge = new CEdge(this, lit, node, nextNode);
    edge.literal = lit;
    if (lit.isNegated()) {
      edge.negate();
      edge.setPartialityImmediately(CBasicEvent$Partiality.ALL);
      edge.setSuffixImmediately(lit.getSuffix());
    }
    else if (lit.isUseCommon()) {
      edge.setPartialityImmediately(CBasicEvent$Partiality.COMMON);
      edge.setSuffixImmediately("COM");
    }
    else if (lit.isUseSingle()) {
      edge.setPartialityImmediately(CBasicEvent$Partiality.SINGLE);
      edge.setSuffixImmediately(lit.getSuffix());
    }
    else {
      edge.setPartialityImmediately(CBasicEvent$Partiality.ALL);
      edge.setSuffixImmediately(lit.getSuffix());
    } // if
    edges.add(edge);
    edge.getSource().addOutEdge(edge);
    edge.getTarget().addInEdge(edge);
  } // createEdge

  //======================
  /** convert list of edges to a string with one line per edge, e.g. for debugging */
  public static String edgesToString(ArrayList es) {
    String res;
    res = "";
    for (Object o : es) {
      res += ((CEdge)o).toString() + "\n";
    } // for
    return res;
  } // edgesToString

  //======================
  /** load from XML, return false if data not correct */
  private boolean loadFromXml(org.jdom2.Element xe, IVisParamsLoader vpl) {
    // An unknown or missing mode text keeps the current mode. A missing graph element fails the
    // load, and edges whose status is not OK are dropped.
    CState state;
    CEdge edge;

    // Set the Markov Model Evaluation Mode
    for (org.jdom2.Element xe1 : xe.getChildren("data", MMNS)) {
      if (xe1 == null) continue;
      String text = xe1.getAttributeValue("key");
      if (text == null) continue;
      text = text.toUpperCase();
      if (!text.equals("MARKOVMODELMODE")) continue;
      text = xe1.getText().toUpperCase();
      switch (text) {
        case "IMMEDIATE":
          evaluationMode = MarkovModelEvaluationModes.IMMEDIATE;
          break;
        case "COMPLETE":
          evaluationMode = MarkovModelEvaluationModes.COMPLETE;
          break;
        case "COMMONCAUSES":
          evaluationMode = MarkovModelEvaluationModes.COMMONCAUSES;
          break;
      }
    } // for

    // get graph element
    org.jdom2.Element graphElement = xe.getChild("graph", MMNS);
    if (graphElement == null) { // not specified
      LoaderInfoString.addText("Error loading model " + name + ". "
                                     + "File does not contain a graph element.");
      return false;
    }
    // An empty model name is taken from the graph id.
    if (name.isEmpty()) {
      name = graphElement.getAttributeValue("id");
      if (name == null) name = "";
    } // if

    // create all nodes
    states = new ArrayList();
    for (org.jdom2.Element xe1 : graphElement.getChildren("node", MMNS)) {
      state = new CState(this, xe1, MMNS, vpl);
      states.add(state);
    } // for

    // create all edges
    edges = new ArrayList();
    for (org.jdom2.Element xe1 : graphElement.getChildren("edge", MMNS)) {
      edge = new CEdge(this, xe1, MMNS, vpl);
      if (edge.getStatus() == CEvent$ConstructionStates.OK) 
        edges.add(edge);
    } // for
    return true;
  } // loadFromXml
          
  //======================
  /** reload and reset the results */
  public final boolean reload(org.jdom2.Element xe, IVisParamsLoader vpl) {
    if (!super.reload(xe)) return false;
    resetP();
    return loadFromXml(xe, vpl);
  } // reload
  
  //======================
  /** just creates an XML element but doesn't write to file */
  @Override public final org.jdom2.Element marshalToXml(String startString) {
    CState state;
    CEdge edge;
    
    // root element
    org.jdom2.Element xe = new org.jdom2.Element("graphml", MMNS);
    super.marshalToXml(xe, startString);
    
    // Markovmodel mode data
    org.jdom2.Element xe1 = new org.jdom2.Element("data", MMNS);
    xe1.setAttribute("key", "MARKOVMODELMODE");
    switch (evaluationMode) {
      case IMMEDIATE:
        xe1.setText("IMMEDIATE");
        break;
      case COMPLETE:
        xe1.setText("COMPLETE");
        break;
      case COMMONCAUSES:
        xe1.setText("COMMONCAUSES");
        break;
    } // switch
    xe.addContent(xe1); 
    // graph element
    org.jdom2.Element graphElement = new org.jdom2.Element("graph", MMNS);
    graphElement.setAttribute("id", name);
    
    // write all states
    Collections.sort(states, CState.stateComparator);
    // Sorting happens in place, so saving also reorders the model's lists and the indices used by
    // getState(int).
    for (Object o1 : states) {
      state = (CState)o1;
      graphElement.addContent(state.toElement("", MMNS));
    } // for
    // write all edges
    Collections.sort(edges, CEdge.edgeComparator);
    for (Object o1 : edges) {
      edge = (CEdge)o1;
      graphElement.addContent(edge.toElement(MMNS));
    } // for
    
    // write graphElement to xe
    xe.addContent(graphElement);

    // return
    return xe;
    
  } // marshalToXml
  
  //======================
  /** Update references from all edges of this model to their generic basic events */
  @Override final public String updateGBEreferences() {
    String s = "";
    for (Object o : edges) {
      s += ((CEdge)o).updateGBEreference();
    } // for
    return s;
  } // updateGBEreferences

  
  // SETTERS
  //===========
  /** get the MarkovModelEvaluationMode */
  final public MarkovModelEvaluationModes getMarkovModelEvaluationMode() {
    return evaluationMode;
  } // getMarkovModelEvaluationMode
  
  //======================
  /** set the markov model mode */
  final public boolean setMarkovModelMode(MarkovModelEvaluationModes mode) {
    // Returns false and leaves the model unchanged if the mode is already set.
    if (evaluationMode == mode) return false;
    evaluationMode = mode;
    this.setChanged();
    resetP();
    return true;
  } // setMarkovModelMode

  
  // GETTERS
  //===========
  @Override final public HashSet getLocallyLinkedSystemModels() {
    // Returns null, not a partial set, as soon as one link cannot be resolved.
    CSystemModel sys;
    HashSet set = new HashSet();
    for (Object o : edges) {
      if (!((CEdge)o).isLink()) continue;
      sys = ((CEdge)o).getLocallyLinkedSystemModel();
      if (sys == null) return null;
      set.add(sys);
    } // for
    return set;
  } // getLocallyLinkedSystemModels

  //======================
  /** returns true, if this model links to given model, otherwise false */
  @Override final public boolean hasLinkTo(CModel model) {
    for (Object o : edges) {
      if (((CEdge)o).isLink())
        if (((CEdge)o).getGenericBasicEvent().getLinkedSystemModel() == model)
          return true;
    } // for
    return false;
  } // hasLinkTo
  
  //======================
  /** get the set of all locally used BEs */
  @Override final public HashSet getLocallyUsedGBEs() {
    HashSet set = new HashSet();
    for (Object o : edges) {
      set.add(((CEdge)o).getGenericBasicEvent());
    } // for
    return set;
  } // getLocallyUsedGBEs

  @Override final public HashSet getLocallyUsedGBEs(CLibrary lib) {
    CGenericBasicEvent gbe;
    HashSet set = new HashSet();
    for (Object o : edges) {
      gbe = ((CEdge)o).getGenericBasicEvent();
      if (gbe.getLibrary() == lib) set.add(gbe);
    } // for
    return set;
  } // getLocallyUsedGBEs

  //======================
  /** get the set of all important refs. to GBEs */
  @Override final public HashSet getImpGBEs() {
    // Empty until literal pairs exist. Common literals are skipped, links to temporary models
    // expand to their own GBEs, and unresolved links are dropped.
    CGenericBasicEvent refBE;
    HashSet set = new HashSet();
    CLiteralPair lp;
    if (literalPairs == null) return set;
    for (int i=0; i< literalPairs.size(); i++) {
      lp = literalPairs.getLitPair(i);
      // only normal literals are important for Markov Model
      if (lp.normal.isUseCommon()) continue;
      refBE = lp.normal.getGenericBasicEvent();
      if (!refBE.isLink()) {
        set.add(refBE);
        continue;
      }
      CSystemModel sys = refBE.getLinkedSystemModel();
      if (sys == null) continue;
      if (sys.isTemporary()) set.addAll(sys.getImpGBEs());
      else set.add(refBE);
    } // for
    return set;
  } // getImpGBEs

  //======================
  /** get the set of all important BEs (CEdge or CModel) */
  @Override final public HashSet getImpBEs() {
    // Returns edges, not GBEs, and only while values are valid. The final model's edges are used
    // when one exists.
    CEdge edge;
    CGenericBasicEvent gbe;
    HashSet set = new HashSet();
    if (!isValuesValid()) return set;
    ArrayList lb;
    if (finalModel != null) lb = finalModel.edges;
    else lb = edges;
    // at first: the important BEs can be different from accesible BEs
    for (Object o : lb) {
      edge = (CEdge)o;
      // noForward edges are the restoration copies added by setRestorations.
      if (edge.noForward) continue;
      if (edge.getn() > 1) {
        // basic events below reduced gates are by definition not important
        TextOutput.addTextIfNew("Note: Basic events below reduced combination "
          + "gates are not considered in importance analysis.",
          TextCategories.Hint);
        continue;
      }
      gbe = edge.getGenericBasicEvent();
      if (!gbe.isLink()) set.add(edge);
      else  {
        CSystemModel sys = gbe.getLinkedSystemModel();
        if (sys == null) continue;
        if (sys.isTemporary()) set.addAll(sys.getImpBEs());
        else set.add(edge);
      } // if
    } // for
    return set;
  } // getImpBEs
  
  //======================
  /** returns true if this model has a reference to the given BE, otherwise false */
  @Override final public boolean hasReferenceTo(CGenericBasicEvent gbe) {
    for (Object o : edges)
      if (((CEdge)o).getGenericBasicEvent() == gbe) return true;
    return false;
  } // hasReferenceTo
  
  //======================
  /** gets state by name */
  final public CState getState(String name) {
    CState state;
    for (Object o : states) {
      state = (CState)o;
      if (state.getName().equals(name)) return state;
    } // for
    return null;
  } // getState
  
  //=======================
  /** gets state by index, null if index range is exceeded */
  final public CState getState(int i) {
    if (i < states.size()) 
      return (CState)this.states.get(i);
    return null;
  } // getState
  
  //=======================
  /** returns number of states */
  final public int getNStates() { return states.size(); }
  /**
   * Copies the list, so changes to the result leave the model untouched; the states themselves are
   * shared.
   */
  final public List getStates() { return new ArrayList(states); }
    
  //======================
  /** returns edge by index */
  final public CEdge getEdge(int i) { return (CEdge)edges.get(i); }
  
  //======================
  /** returns number of edges */
  final public int getNEdges() { return edges.size(); }
  final public List getEdges() { return new ArrayList(edges); }
  
  //======================
  /** gets the edges to a given state */
  final public ArrayList getEdgesTo(CState state) {
    ArrayList es = new ArrayList();
    CEdge edge;
    for (Object o : edges) {
      edge = (CEdge)o;
      if (edge.getTarget() == state) es.add(edge);
    } // for
    return es;
  } // getEdgesTo
  
  //======================
  /** gets the edges from a given state */
  final public ArrayList getEdgesFrom(CState state) {
    ArrayList es = new ArrayList();
    CEdge edge;
    for (Object o : edges) {
      edge = (CEdge)o;
      if (edge.getSource() == state) es.add(edge);
    } // for
    return es;
  } // getEdgesFrom
  
  //======================
  /** returns the final generated model */
  final public CMarkovModel getFinalModel() {
    return finalModel;
  } // getFinalModel
  
  
  // METHODS
  // ==============================
  //======================
  /** finds the state which matches chains in list at position pos. Returns null if no appropriate state exists */
  private CState findMatchingState(ArrayList chains, int pos) {
    // A state matches only by name and by equal continuation. A final state needs a single chain
    // ending at pos with the same contribution flags. A branch state needs the same number of
    // chains, each with an equal tail after its own position.
    CState state;
    CMarkovChain chain, c2;
    String newName;
    ArrayList chains2;
    
    newName = buildStateName((CMarkovChain)chains.get(0), pos);
    if (newName == null) return null;
    for (Object o : states) {
      state = (CState)o;
      // A state without a name ends the whole search with null.
      if (state.getName() == null) return null;
      if (!state.getName().equals(newName)) continue;
      chains2 = state.branchChains;
      if (chains2 == null) {
        if (chains.size() > 1) continue;
        c2 = (CMarkovChain)chains.get(0);
        if (c2.size()-1 != pos) continue;
        // return state, if chain contribute to same phenomenon
        if ((c2.isContribOccurrenceRate() == state.isContribOccurrenceRate()) &&
            (c2.isContribUnavailability() == state.isContribUnavailability()))
          return state;
        continue;
      }
      // another chain list is attached to the node...
      if (chains2.size() != chains.size()) continue;
      for (int j=0; j<chains2.size(); j++) {
        chain = (CMarkovChain)chains2.get(j);
        c2 = (CMarkovChain)chains.get(j);
        // at least the tail must be equal. This tail is now examined...
        if (!(chain.equalsTail(state.branchPos+1, c2, pos+1))) {
          // no state found => return null
          state = null; 
          break;
        }
      } // for j
      // if state != null we found a state
      if (state != null) return state;
    } // for
    return null;
  } // findMatchingState

  //======================
  /** returns first edge from node1 to node2 or null if none exists */
  private CEdge findEdge(CState node1, CState node2) {
    CEdge edge;
    for (Object o : edges) {
      edge = (CEdge)o;
      if ((edge.getSource() == node1) && (edge.getTarget() == node2)) return edge;
    } // for
    return null;
  } // findEdge

  //======================
  /** checks, if states contains node */
  private boolean containsState(CEvent ev) {
    CState state;
    if (ev instanceof CState) {
      for (Object o : states) {
        state = (CState)o;
        if (ev == state) return true;
      } // for
    } // if
    return false;
  } // containsState

  //======================
  /* takes str as new name and adds a number until it gives a new unique name for this model */
  final String uniqueName(String xname) {
    // if name valid => return it
    if (isNameFree(xname)) return xname;
    // else: create new name and test if free
    String name2 = xname + "_";
    // For example, with "A+B" and "A+B_1" taken, the result is "A+B_2".
    int i = 1;
    while (!isNameFree(name2 + Integer.toString(i))) i++;
    return (name2 + Integer.toString(i));
  } // uniqueName
  
  //======================
  /** Builds a name for a new state corresponding to the given chain and endposition of state. */
  private String buildStateName(CMarkovChain chain, int ipos) {
    if (ipos >= chain.size()) return null;
    if (literalPairs == null) return null;
    CLiteral lit;
    TreeSet nameSet = new TreeSet();
    String s;
    for (int i=0; i <= ipos; i++) {
      lit = chain.get(i);
      // A common literal contributes the names of all non-common normal literals of the same GBE
      // instead of its own name.
      if (lit.isUseCommon()) {
        for (int k = 0; k < literalPairs.size(); k++) {
          CLiteral normal = literalPairs.getLitPair(k).normal;
          // search for occurrence of commonBasicEvent and insert normal BE
          // if it is not an commonBasicEvent itself (normal BE must use a defined set of BEs):
          if (lit.getGenericBasicEvent() == normal.getGenericBasicEvent() && !normal.isUseCommon()) {
            s = normal.getName();
            if (!normal.getSuffix().isEmpty()) s += "." + normal.getSuffix();
            if (lit.isNegated()) s += "\u00AC";
            nameSet.add(s);
          }
        }
      }
      else {
        s = lit.getName();
        if (!lit.getSuffix().isEmpty()) s += "." + lit.getSuffix();
        if (lit.isNegated()) s += "\u00AC";
        nameSet.add(s);
      }
    } // for
    // create name string
    s = "";

    for (Iterator iter = nameSet.iterator(); iter.hasNext();) {
      s += (String) iter.next();
      if (iter.hasNext()) s += "+";
    }
    
    // levelCount is also used for positioning the states in the graphical view
    levelCount = nameSet.size();
    // Side effect: levelCount becomes the number of name parts, and the editor x position depends
    // on it. Returns null when ipos is beyond the chain or no literal pairs exist.
    return s;
  } // buildStateName
  
  //======================
  /* returns true if no state of this model has the given name */
  final boolean isNameFree(String xname) {  
    CState state;
    for (Object o : states) {
      state = (CState)o;
      if (state.getName().equals(xname)) return false;
    } // for
    return true;
  } // isNameFree   
          
  //======================
  /** look if name is unique among the states in the model excepting ignore state */
  private boolean isNameUnique(CState ignore) {
    // Unlike isNameFree, this ignores the given state itself.
    CState node;
    for (Object o : states) {
      node = (CState)o;
      if (node == ignore) continue;
      if (node.getName().equals(ignore.getName())) return false;
    } // for
    return true;
  } // isNameUnique
  
  //======================
  /** update name reminders of the local edges (called when global BE names are changed) */
  @Override public final void updateBEsNameReminders() {
    for (Object o : edges) ((CEdge)o).updateNameReminder();
  } // updateBEsNameReminders

  
  // RESULTS
  // ==============================
  //=========================
  /** creates a list with attributes saved in the states. the first column consists of the states names. the description languages are given as string array. */
  final public CResultList getStateDescriptions(String[] languages) {
    CState state;
    StringArrayListEntry sale;
    String s;
    String[] ss;
    int i;
    
    ss = new String[languages.length + 1];
    ss[0] = "State";
    for (i=0; i<languages.length; i++) ss[i+1] = "Description " + languages[i];
    CResultList results = new CResultList(this, "List of state descriptions", ss);
    results.typeString = "State descriptions";
    for (Object o : states) {
      state = (CState)o;
      ss = new String[languages.length + 1];
      ss[0] = state.getName();
      for (i=0; i<languages.length; i++) {
        s = state.getDescription(languages[i]);
        if (s == null) s = "";
        ss[i+1] = s;
      } // for
      sale = new StringArrayListEntry(ss);
      results.addLine(sale);
    } // for
    return results;
  } // getStateDescriptions
  
  // EDIT OPERATIONS
  //::::::::::::::::::
  //======================
  /** adds given edge to given model including all references, and creates an undo object that check all references and deletes operand properly if edit step has to be undone */
  final public EditReturn addEdge(CEdge edge) {
    // Rejects an edge if the two states are already linked in either direction.
    if (edge == null) return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No edge given.", null);
    if (edge.getSource() == null)
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No source given.", null);
    if (edge.getTarget() == null)
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No target given.", null);
    CState source = edge.getSource();
    if (!containsState(source))
      return refuseEdge(edge, "Source not in model.");
    CState target = edge.getTarget();
    if (!containsState(target))
      return refuseEdge(edge, "Target not in model.");
    if (findEdge(source, target) != null)
      return refuseEdge(edge, "There is already an edge between source and target.");
    if (findEdge(target, source) != null)
      return refuseEdge(edge, "There is already an edge between source and target.");
    ChangeStructureUndo undo = new ChangeStructureUndo(this);
    // edit in structure
    edge.setOwningModel(this);
    edges.add(edge);
    // update references
    source.addOutEdge(edge);
    target.addInEdge(edge);
    setChanged();
    resetP();
    return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
  } // addEdge

  /** takes a refused edge off the edge lists of its states, where its constructor put it,
   * unless the model holds it */
  private EditReturn refuseEdge(CEdge edge, String msg) {
    if (!edges.contains(edge)) {
      edge.getSource().removeOutEdge(edge);
      edge.getTarget().removeInEdge(edge);
    }
    return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, msg, null);
  } // refuseEdge
  
  //======================
  /** adds given state to given model including all integrities and creates an undo object that check all references and deletes operand properly if edit step has to be undone. Note that the method doesn't accept states with edges yet. */
  final public EditReturn addState(CState state) {
    if (state == null) return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No state given.", null);
    ChangeStructureUndo undo = new ChangeStructureUndo(this);
    // edit in structure
    state.setName(uniqueName(state.getName()));
    state.setOwningModel(this);
    states.add(state);
    setChanged();
    resetP();
    return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
  } // addState

  //======================
  /** adds given states to given model including all integrities and edges and creates an undo object that checks all references and deletes operand properly if edit step has to be undone. Note that the method is intended to accept states with or without edges. */
  final public EditReturn addStatesAndEdges(List<CState> states2, List<CEdge> edges) {
    // Edges are only added to the model list. Their source and target edge lists are left as
    // given.
    if (states2 == null) return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No states given.", null);
    ChangeStructureUndo undo = new ChangeStructureUndo(this);
    for (CState state: states2) {
      state.setName(uniqueName(state.getName()));
      state.setOwningModel(this);
      this.states.add(state);
    }
    for (CEdge edge: edges) {
      edge.setOwningModel(this);
      this.edges.add(edge);
    }
    setChanged();
    resetP();
    return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
  } // addStatesAndEdges

  //======================
  /** deletes given edge from CMarkov model including all integrities and creates an undo object that checks all references and restores old structure if edit step has to be undone */
  final public EditReturn deleteEdge(CEdge edge) {
    // An edge not in the model yields OP_NOT_POSS without undo.
    if (edge == null)
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No operand given.", null);
    ChangeStructureUndo undo = new ChangeStructureUndo(this);
    if (edges.remove(edge)) {
      edge.source.removeOutEdge(edge);
      edge.target.removeInEdge(edge);
      setChanged();
      resetP();
      return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }
    return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
  } // deleteEdge
  
  //======================
  /** deletes an edge from MarkovModel with integrity handles */
  private void removeEdge(CEdge edge) {
    edges.remove(edge);
    edge.source.removeOutEdge(edge);
    edge.target.removeInEdge(edge);
  } // removeEdge 
  
  //======================
  /** deletes given states from the Markov model including all integrities and edges and creates an undo object that checks all references and deletes operand properly if edit step has to be undone. */
  final public EditReturn deleteStates(List<CState> states2) {
    if (states2 == null) return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No states given.", null);
    ChangeStructureUndo undo = new ChangeStructureUndo(this);
    for (CState state: states2) {
      for (Object o : state.getInEdges()) {
        this.removeEdge((CEdge)o);
      }
      for (Object o : state.getOutEdges()) {
        this.removeEdge((CEdge)o);
      }
      this.states.remove(state);
    }
    setChanged();
    resetP();
    return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
  } // deleteStates
    
  //======================
  /** adjust state names of overlapping models */
  final public EditReturn adjustStateNamesToModel(CMarkovModel refModel) {
    // Both models need exactly one start state. Names are taken from the reference along matching
    // edges; afterwards duplicates are renamed, unreached states first, so that copied names
    // survive where possible.
    CState okRef, state;
    Set reachables;

    // check if this and referenced model each have exactly one start state
    CState okthis = this.findStartState();
    if (okthis == null) {
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, 
              "Cannot determine start state in this model. Either there is none or multiple.", null);
    } // if
    okRef = refModel.findStartState();
    if (okRef == null) {
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, 
              "Cannot determine start state in reference model. Either there is none or multiple.", null);
    } // if
    AdjustStateNameUndo undo = new AdjustStateNameUndo(this);
    // states reached from the start state
    reachables = new HashSet();
    // rename startState
    okthis.setNameForced(okRef.getName());
    reachables.add(okthis);
    renameReachable(okthis, okRef, reachables);     
    // make names of the states not reached unique
    for (Object o : this.states) {
      state = (CState)o;
      // skip reachables and already unique names
      if (reachables.contains(state)) continue;
      if (!isNameUnique(state))
        state.setNameForced(uniqueName(state.getName()));
    } // for
    // check validity of state names
    for (Object o : this.states) {
      state = (CState)o;
      if (!reachables.contains(state)) continue;
      if (!isNameUnique(state))
        state.setNameForced(uniqueName(state.getName()));
    } // for
    return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
  } // adjustStateNamesToModel
        
  //======================
  /** recursively adjusts the names of the states reached from state to the reference model */
  private void renameReachable(CState state, CState stateRef, Set reachables) {
    // Edges match on GBE, negation and suffix, and edges with forward type none are ignored on
    // both sides. Only the first match per reference edge is followed, and a state already reached
    // (a cycle of forward edges) is renamed but not followed again.
    CEdge edge, edgeRef;
    CState nextState;
    ArrayList edgesNext = state.getOutEdges();
    for (Object o1 : stateRef.getOutEdges()) {
      edgeRef = (CEdge)o1;
      if (edgeRef.computeForwardType() == CGenericBasicEvent$ForwardTypes.none) continue;
      for (Object o2 : edgesNext) {
        edge = (CEdge)o2;
        if (edge.computeForwardType() == CGenericBasicEvent$ForwardTypes.none) continue;
        if ((edge.getGenericBasicEvent() == edgeRef.getGenericBasicEvent()) &&
            (edge.isNegated() == edgeRef.isNegated()) &&
            (edge.getSuffix().equals(edgeRef.getSuffix()))) {
          nextState = edge.target;
          nextState.setNameForced(edgeRef.target.getName());
          if (reachables.add(nextState))
            renameReachable(nextState, edgeRef.target, reachables);
          break;
        }
      } // for
    } // for
  } // renameReachable

  // EVALUATE MARKOV MODEL
  // ==============================
  //======================
  @Override public final boolean resetP() {
    // While an importance calculation runs, the literal pairs and the final model are kept.
    // Temporary models keep their literal pairs in any case.
    if (!super.resetP()) return false;
    if (CSystemModel.isImportanceCalculationOngoing()) return true;
    if (!isTemporary) literalPairs = null;
    finalModel = null;
    return true;
  } // resetP

  //======================
  /** print error message */
  private void reportEvaluationError(EvaluationCodes code) {
    switch (code) {
    case OK:
      break;
    case WRONGP0:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Sum of start probabilities is quite different from 1.0." , TextCategories.Error);
      break; 
    case WRONGDIMENSION:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Wrong dimension (internal error).", TextCategories.Error); 
      break;
    case NOMEMORY:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Run out of memory.", TextCategories.Error);
      break;
    case SINGULAR:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Matrix is singular.", TextCategories.Error);
      break;
    case ABSTOL:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Absolute tolerance not met.", TextCategories.Error);
      break;
    case RELTOL:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Relative tolerance not met.", TextCategories.Error);
      break;
    case INTEGRATIONNOTCOMPLETED:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Integration could not be completed, "
	+ "maximum number of steps has been reached. ", TextCategories.Error);
      break;
    case TIMENEG:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Mission time too small.", TextCategories.Error);
      break;
    case MIN_STEPSIZE_MET:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Even minimum step size too big.", TextCategories.Error);
      break;
    default:
      TextOutput.addText("Error in evaluation of Markov diagram " 
	+ name + ": Unknown error.", TextCategories.Error);
    } // switch
  } // reportEvaluationError

  //======================
  /** tries to find a unique start state with available out-edges, returns null if that state was not found */
  private CState findStartState() {
    // Only states with p0 > 0 and at least one out-edge count. Returns null for none and also for
    // more than one.
    CState startState;
    CState state;

    // determine if this model has exactly one start state
    startState = null;
    for (Object o : this.states) {
      state = (CState)o;
      if ((state.getP0() > 0.0) && (!state.getOutEdges().isEmpty())) {
        if (startState != null) return null;
        startState = state;
      } // if
    } // for
    return startState;
  } // findStartState

  //===============================
  /** creates the final Markov model from the chains of the start state, null on error */
  private CMarkovModel createFinalModel(ProgressMonitor monitor) {
    // Builds the final model from the start state's chains. Circular edges or an already included
    // common cause switch the mode to IMMEDIATE and return null. No unique start state returns
    // null without changing the mode.
    CMarkovModel model;
    CState okStart, state;
    CMarkovChains chains, finalChains;

    // determine if this model has exactly one start state
    okStart = findStartState();
    if (okStart == null) {
      TextOutput.addText("Error in model '" + name + "': None or multiple start states. "
		       + "Cannot create complete model. Please correct the model or set "
		       + "evaluation mode to 'immediate'.", 
                       TextCategories.Error);
      return null;
    } // if

    // if there are edges leaving a terminal state, then the model
    // cannot be completed automatically...
    if (hasCircularEdges()) {
      TextOutput.addText("Warning: There are circular edges contained "
                       + "(e.g. explicit restoration edges). Model cannot be completed automatically. Evaluation mode is set to 'immediate'.", 
                       TextCategories.Warning);
      evaluationMode = MarkovModelEvaluationModes.IMMEDIATE;
      return null;
    } // if

    // all ok, check for Markov chains and build final model
    chains = okStart.collectChains(literalPairs);
    if (chains == null) {
      // this is a final model => use immediate eval. mode
      TextOutput.addText("Warning: A common cause edge is already included => "
                       + "this model is assumed to be the final one. "
                       + "Evaluation mode is set to 'immediate'.", 
                       TextCategories.Info);
      evaluationMode = MarkovModelEvaluationModes.IMMEDIATE;
      return null;
    }
    monitor.createSublevel("Create final model...", 2);
    monitor.nextTask("Create final Markov chains...");
    finalChains = chains.createFinalChains(FinalChainTypes.FINAL,
         evaluationMode == MarkovModelEvaluationModes.COMPLETE, monitor);
    if (finalChains == null) { monitor.finishLevel(); return null; }
    monitor.nextTask("Create final Markov model...");
    model = new CMarkovModel(pack, name + "_final", finalChains, true);
    // copy start states without any edges into the final model
    // Start states with no edges at all cannot appear in the chains, so they are copied over as
    // duplicates.
    HashSet set = new HashSet();
    for (Object o : states) {
      state = (CState)o;
      if ((state.getP0() > 0.0) && state.getOutEdges().isEmpty() && 
          (state.getInEdges().isEmpty()))
      { set.add(state); }
    } // for
    for (Object o : set) {
      state = ((CState)o).duplicate();
      state.setOwningModel(model);
      // no updateReferences neccessary, because there are no edges
      model.states.add(state);
    } // for
    // The final model itself is evaluated immediately, with the same time settings as this model.
    model.evaluationMode = MarkovModelEvaluationModes.IMMEDIATE;
    model.evalMode = evalMode;
    model.dt = dt;
    monitor.finishLevel();
    if (model.getStatus() != CProject.CreationStates.OK) {
      return null;
    } // if
    return model;
  } // createFinalModel

  //===============================
  /** prepares the evaluation, returns the locally used GBEs or null on error */
  private HashSet prepareEvaluation(ProgressMonitor monitor) {
    // Returns the locally used GBEs, or null on cancel, inconsistency or error. The loop runs a
    // second time only when createFinalModel has switched the mode to IMMEDIATE.
    CState state;
    CEdge edge;
    HashSet localSet;

    while (true) {
      if (monitor == null) return null;
      // the loop is repeated if the evaluation mode has been set to
      // 'immediate' because no final model could be created
      if (!isTemporary) {
        ArrayList es = new ArrayList();
        for (Object o : edges) {
          edge = (CEdge)o;
          if (edge.computeForwardType() == CGenericBasicEvent$ForwardTypes.none) continue;
          es.add(edge);
        } // for
        // Non-temporary models rebuild their literal pairs from every edge except those with
        // forward type none. Temporary models keep the pairs they were built with.
        literalPairs = new CLiteralPairsList(es, this);
      }
      // for many checks and for some comp. functions we need a list
      // of "local BEs", i.e. BEs used directly in this model
      localSet = getLocallyUsedGBEs();
      if (evaluationMode == MarkovModelEvaluationModes.IMMEDIATE) {
        monitor.createSublevel("Initialization...", 3);
        lowStartProbability = false;
        monitor.nextTask("Evaluate generic basic events...");
        evaluateGBEs(localSet, monitor, evalMode, dt);
        monitor.nextTask("Create states list...");
        realStates = new ArrayList(states.size());
        startStateIndices = new ArrayList();
        unavailabilityIndices = new ArrayList();
        occurrenceRateIndices = new ArrayList();
        int index = 0;
        double progress = 0.0;
        double nStates = states.size();
        for (Object o : states) {
          state = (CState)o;
          state.initEvaluation();
          state.determineStateType();
          if (state.stateType == CState.StateTypes.Inconsistent) {
            monitor.finishLevel();
            return null;
          }
          // Only Real states get a matrix index. Indices are consecutive in realStates order, and
          // the start, unavailability and occurrence-rate index lists refer to them.
          if (state.stateType == CState.StateTypes.Real) {
            realStates.add(state);
            if (state.getP0() > 0.0) startStateIndices.add(index);
            if (state.isContribUnavailability()) unavailabilityIndices.add(index);
            if (state.isContribOccurrenceRate()) occurrenceRateIndices.add(index);
            index++;
          }
          progress += 1.0;
          monitor.setTaskProgress(progress / nStates);
          if (monitor.isCancelled()) {
            TextOutput.addText("Model " + name + ": Evaluation aborted by user.", TextCategories.Info);
            monitor.finishLevel();
            return null;
          }
        } // for
        monitor.nextTask("Create edges list and transition matrix...");
        transitionMatrix = new TransitionMatrix(this);
        if (transitionMatrix.status == TransMatrixStatusValues.ERROR) {
          TextOutput.addText("Error: Model " + name
            + ": Could not create transition matrix. Evaluation aborted.", TextCategories.Error);
          monitor.finishLevel();
          return null;
        }
        occurrenceChains = new ArrayList();
        forwardChains = new ArrayList();
        cyclicEdges = new ArrayList();
        cyclicTargetIndices = new ArrayList();
        cyclicSourceIndices = new ArrayList();
        progress = 0.0;
        int size = realStates.size();
        for (int i=0; i<size; i++) {
          state = (CState)realStates.get(i);
          for (Object o : state.getEdgeChains(1)) {
            ArrayList chainEdges = (ArrayList)o;
            edge = (CEdge)chainEdges.get(0);
            // state i is the end of each chain returned by getEdgeChains, and the chain's first
            // edge gives the start state.
            int sourceIndex = realStates.indexOf(edge.source);
            // Continuous chains enter the matrix cell [end][start]. Cyclic chains are kept aside
            // and applied as jumps in calcTransientStep.
            if ((edge.computeForwardType() == CGenericBasicEvent$ForwardTypes.continuous) ||
                (edge.computeForwardType() == CGenericBasicEvent$ForwardTypes.cyclic)) {
              CalcForwardChain chain = new CalcForwardChain(this, sourceIndex, i, chainEdges);
              if (edge.computeForwardType() == CGenericBasicEvent$ForwardTypes.continuous) {
                // Several chains can share one cell. The CalcEdge is created on first use and then
                // accumulates them.
                if (transitionMatrix.calcEdges[chain.endIndex][chain.startIndex] == null)
                  transitionMatrix.calcEdges[chain.endIndex][chain.startIndex] = new TransitionMatrix.CalcEdge(transitionMatrix);
                TransitionMatrix.CalcEdge cedge = transitionMatrix.calcEdges[chain.endIndex][chain.startIndex];
                cedge.forwardChains.add(chain);
                if (chain.hasVariantEvent) cedge.backwardChains.add(chain);
                if (state.isContribOccurrenceRate()) occurrenceChains.add(chain);
              }
              else forwardChains.add(chain);
            } // if
            if (edge.hasRestoration()) {
              // A restoration is allowed only when the target is reached by a single edge, that
              // is, when the target is itself a real state.
              if (chainEdges.size() != 1) {
                TextOutput.addTextIfNew("Error: Edge '" + edge.getName() + "' leaving state '"
                  + edge.getSource().getName() + "' has restoration, but target state is transient.",
                  TextCategories.Error);
                monitor.finishLevel();
                return null;
              }
              // A continuous restoration shares the cell of its forward chain. A cyclic one is
              // recorded as a jump from state i back to the source state.
              if (edge.computeBackwardType() == CGenericBasicEvent$BackwardTypes.continuous) {
                if (transitionMatrix.calcEdges[i][sourceIndex] == null)
                  transitionMatrix.calcEdges[i][sourceIndex] = new TransitionMatrix.CalcEdge(transitionMatrix);
                transitionMatrix.calcEdges[i][sourceIndex].edge = edge;
              }
              else if (edge.computeBackwardType() == CGenericBasicEvent$BackwardTypes.cyclic) {
                cyclicEdges.add(edge);
                cyclicTargetIndices.add(sourceIndex);
                cyclicSourceIndices.add(i);
              } // if
            } // if
          } // for
          progress += 1.0;
          monitor.setTaskProgress(progress / size);
          if (monitor.isCancelled()) {
            TextOutput.addText("Model " + name + ": Evaluation aborted by user.", TextCategories.Info);
            monitor.finishLevel();
            return null;
          }
        } // for
        if (startStateIndices.isEmpty()) {
          TextOutput.addText("Error: In model " + name + ": There is no start state.", TextCategories.Error);
          monitor.finishLevel();
          return null;
        }
        monitor.finishLevel();
        break;
      } // if immediate
      // create and evaluate the final model
      finalModel = createFinalModel(monitor);
      // A null final model with the mode now IMMEDIATE means fall back and retry. Any other
      // failure aborts.
      if (finalModel == null) {
        // evaluationMode is set to immediate if the model cannot be completed
        if (evaluationMode == MarkovModelEvaluationModes.IMMEDIATE) 
           continue; else return null;
      }
      else if (!finalModel.evaluateSystemModel(monitor)) return null;
      else break;
    } // while

    // linked models must calculate the values required here
    CGenericBasicEvent gbe;
    CSystemModel sys;
    for (Object o : localSet) {
      gbe = (CGenericBasicEvent)o;
      if (!gbe.isLink()) continue;
      sys = gbe.getLinkedSystemModel();
      if (sys == null) {
        TextOutput.addText("Error: Could not find linked model '" + 
          gbe.getLinkedModelName() + "'.", TextCategories.Error);
        return null;
      }
      // A link used as a condition needs Q or HQ from the linked model. Any other link needs HQ.
      if (gbe.isCondition()) {
         if ((sys.getCalcValue() != CSystemModel.CalcValues.Q) &&
             (sys.getCalcValue() != CSystemModel.CalcValues.HQ)){
           TextOutput.addText("Error: Model '" + 
             gbe.getLinkedModelName() + "' is used as condition," +
         "but doesn't calculate unavailability Q.", TextCategories.Error);
           return null;
         }
      }
      else {
        if (sys.getCalcValue() != CSystemModel.CalcValues.HQ) {
          TextOutput.addText("Error: Model '" + 
            gbe.getLinkedModelName() + "' is linked to a Markov model," +
            "but doesn't calculate occurrence rate.", TextCategories.Error);
          return null;
        }
      }
    } // for gbe
    return localSet;
  } // prepareEvaluation

  //===============================
  /** prepare evaluation of the steady state */
  @Override public final HashSet initSteadyStateEvaluation(ProgressMonitor monitor) {
    if (monitor == null) return null;
    return prepareEvaluation(monitor);
  } // initSteadyStateEvaluation

  //===============================
  /** evaluates the steady state */
  @Override public final boolean calcSteadyState(ProgressMonitor monitor) {
    // F is rejected because steady state gives no time-dependent unreliability.
    CalcForwardChain chain;
    if (monitor == null) return false;
    
    // ***** evaluate steady state, if mode set to "immediate" ....
    if (this.calcValue == CalcValues.F) {
      TextOutput.addText("Error in model '" + this.name + 
        "': The unreliability F cannot be calculated by steady-state evaluation of a Markov model."+
        " Please select transient evaluation.", TextCategories.Error);
      return false;
    }
    if (evaluationMode == MarkovModelEvaluationModes.IMMEDIATE) {
      // Immediate mode solves the steady state directly on the real states. The other modes copy
      // their results from the final model built in prepareEvaluation.
      double[] solution = new double[realStates.size()];
      double[] b = new double[realStates.size()];
      monitor.createSublevel("Steadystate calculation of model " 
                             + name + "...", 2);
      // create transition matrix
      monitor.nextTask("Create transition matrix...");
      transitionMatrix.status = TransMatrixStatusValues.UNDEFINED;
      transitionMatrix.matrix = new double[transitionMatrix.model.realStates.size()][transitionMatrix.model.realStates.size()];
      for (int i=0; i<transitionMatrix.model.realStates.size(); i++) {
        for (int j=0; j<transitionMatrix.model.realStates.size(); j++) {
          TransitionMatrix.CalcEdge cedge = transitionMatrix.calcEdges[i][j];
          if (cedge != null) {
            for (Object o : cedge.forwardChains) {
              chain = (CalcForwardChain)o;
              // create product of repair factors
              chain.lambdaProduct = chain.edges.get(0).getLambdaPart();
              for (int k=1; k<chain.edges.size(); k++) {
                double ppart = chain.edges.get(k).getPpart();
                chain.lambdaProduct *= ppart;
              } // for k
            } // for
            // set column
            transitionMatrix.matrix[i][j] = cedge.sumLambda();
            transitionMatrix.matrix[j][i] = cedge.getEdgeMu();
          } // if
        } // for
      } // for
      // Diagonal entries become minus the sum of the other entries in their column, so every
      // column sums to zero. The array is freshly allocated just above, so the diagonal starts at
      // 0.
      for (int i=0; i<transitionMatrix.model.realStates.size(); i++)
        for (int j=0; j<transitionMatrix.model.realStates.size(); j++)
          if (j!=i) transitionMatrix.matrix[i][i] -= transitionMatrix.matrix[j][i];
      transitionMatrix.status = TransMatrixStatusValues.CHANGED;
      // clone copies only the outer array. The rows stay shared, so the edits to c below also land
      // in transitionMatrix.matrix.
      double[][] c = transitionMatrix.matrix.clone();
      // b is the 'result-column'
      // there is small problem: the states that have no edges will give only
      // trivial results (1 = 1), since the sum of all states is 1
      // => so search in c for such rows manually and fill in manually
      double[] normalisationRow = new double[realStates.size()];
      int firstFree = -1;
      double r = 1.0;
      // The generator alone is singular. States with neither in- nor out-edges get the identity
      // row, which pins them to their p0. The first connected state's row is replaced by the
      // normalisation row that follows.
      for (int i=0; i<realStates.size(); i++) {
        if (((CState)realStates.get(i)).getInEdges().isEmpty() &&
            ((CState)realStates.get(i)).getOutEdges().isEmpty()) {
          normalisationRow[i] = 0;
          c[i][i] = 1.0;
          b[i] = ((CState)realStates.get(i)).getP0();
          r -= ((CState)realStates.get(i)).getP0();
        } // if
        else {
          if (firstFree == -1) firstFree = i;
          normalisationRow[i] = 1;
          b[i] = 0;
        }
      } // for
      // The normalisation row says the connected states sum to 1 minus the p0 of the isolated
      // states. For example, one isolated state with p0 0.2 gives r = 0.8.
      System.arraycopy(normalisationRow, 0, c[firstFree], 0, realStates.size());
      b[firstFree] = r;
      monitor.setTaskProgress(1.0);
      monitor.nextTask("Solve linear equation system...");
      EvaluationCodes retCode = CDESsolver.solveWithProgress(c, b, solution, monitor);
      if (retCode != EvaluationCodes.OK) {
        reportEvaluationError(retCode); monitor.finishLevel(); return false; }
      for (int i=0; i<realStates.size(); i++) {
        ((CState)realStates.get(i)).probability = solution[i];
      }
      // Steady-state results use the unavailability for both the mean and the max of Q, and -1 for
      // F.
      double unavailability = sumUnavailability(solution);
      setSteadyStateResultHQF(
        calcFrequency(sumOccurrenceRates(solution), 1-unavailability), 
        unavailability, unavailability, -1);
      setValuesValid();
      monitor.finishLevel();
      warnStartProbability();
    } // if
    else { // evaluate final model
      monitor.createSublevel("Steadystate evaluation of model " + name + "...", 1);
      monitor.nextTask("Steadystate evaluation of final Markov model ...");
      boolean result = finalModel.evaluateSystemModel(monitor);
      monitor.finishLevel();
      setSteadyStateResultHQF(finalModel.geth_mean(), finalModel.getQ_mean(), finalModel.getQ_max(), -1.0);
      realStates = finalModel.realStates;
      if (result) setValuesValid();
      return result;
    } // if
    return true;
  } // calcSteadyState
  
//******************************************************************************
  
  //===============================
  /** prepare evaluation of transient behavior */
  @Override public final HashSet initTransientEvaluation(ProgressMonitor monitor) {
    if (monitor == null) return null;
    CState state;
    CEdge edge;
    HashSet localSet = prepareEvaluation(monitor);
    if (localSet == null) return null;
    
    // For F, DIRECT sums the probability of the occurrence-rate states. This holds only while
    // those states cannot be left. An out-edge or a restoration in-edge switches to VIA_H.
    if ((calcValue==CalcValues.F) && (evaluationMode == MarkovModelEvaluationModes.IMMEDIATE)) {
      unreliabilityMode = UnreliabilityCalculationModes.DIRECT;
      // Detect inconsistent behavior: the direct method only yields the probability of being in 
      // a non-restorable state, so restorable states switch to the calculation via the occurrence rate.
      for (Object o1 : occurrenceRateIndices) {

        state = (CState) realStates.get((Integer)o1);

        if (!state.getOutEdges().isEmpty()) {        
          TextOutput.addText("Warning: You want to calculate the unreliability, but state '" + 
            state.getName() + "' seems to be restorable. That doesn't make sense.", TextCategories.Warning);        
          TextOutput.addTextIfNew("Info: Unreliability is calculated based on occurrence rate.", TextCategories.Info);
          this.unreliabilityMode = UnreliabilityCalculationModes.VIA_H;
          this.cumulativeHazard = 0.0;
          break;
        }
        for (Object o2 : state.getInEdges()) {
          edge = (CEdge) o2;
          if (edge.hasRestoration()) {
            TextOutput.addTextIfNew("Warning: You want to calculate the unreliability, but state '" + 
              state.getName() + "' is restorable. That doesn't make sense.", TextCategories.Warning);

            TextOutput.addTextIfNew("Info: Unreliability is calculated based on occurrence rate.", TextCategories.Info);
            this.unreliabilityMode = UnreliabilityCalculationModes.VIA_H;
            this.cumulativeHazard = 0.0;
            break;
          }
        }
      }
     }
     else {
       unreliabilityMode = UnreliabilityCalculationModes.VIA_H;
       this.cumulativeHazard = 0.0;
      }
    
    return localSet;
  } // initTransientEvaluation

  //======================
  /** evaluate one step of transient behavior */
  @Override public final boolean calcTransientStep(ProgressMonitor monitor, int step) {
    // Step 0 only initialises: cycle times, start vector, matrix and solver. It reports results
    // for the start distribution. Later steps integrate one dt, apply the cyclic jumps, then
    // compute W, H, Q and F.
    CEdge edge;
    CalcForwardChain chain;
    // ***** evaluate transient if mode set to "immediate"
    if (evaluationMode == MarkovModelEvaluationModes.IMMEDIATE) {
      double[] solution,solutionSums;
      if (step == 0) {
        // initialization: e.g. fill lowerBoundary for time dependent edges
        for (Object o1 : forwardChains) {
          chain = (CalcForwardChain)o1;
          edge = chain.edges.get(0);
          edge.lowerTime = edge.getGenericBasicEvent().gett0_fwd();
          if (edge.lowerTime == 0.0)
            edge.lowerTime = edge.getGenericBasicEvent().getOccurrencePeriod();
        } // for
        for (Object o1 : cyclicEdges) {
          edge = (CEdge)o1;
          edge.upperTime = edge.getGenericBasicEvent().gett0_bwd();
          if (edge.upperTime == 0.0)
            edge.upperTime = edge.getGenericBasicEvent().getRestorationPeriod();
        } // for
        solution = new double[realStates.size()];
        stateProbabilities = new double[realStates.size()];
        for (int i=0; i<realStates.size(); i++ ) {
          solution[i] = ((CState)realStates.get(i)).getP0();
          stateProbabilities[i] = solution[i];
        }
        // solutionSums is the same array as solution, so the division below normalises solution
        // itself. For example, p0 values summing to 1.05 are each divided by 1.05. Sums outside
        // [0.9, 1.1] stop the evaluation.
        solutionSums = solution;
        double s = 0.0;
        for (int i=0; i<solutionSums.length; i++) s+= solutionSums[i];
        boolean okState = true;
        if ((s < 0.9) || (s > 1.1)) {
          TextOutput.addText("Sum of start probabilities is not equal to 1. Cannot evaluate.", TextCategories.Error);
          okState = false;
        }
        if (!okState) { return false; }
        // normalize
        for (int i=0; i<solutionSums.length; i++) stateProbabilities[i] = solutionSums[i]/=s;
        // prepare for negative tolerance
        negativeTolerance = -1e-10 * realStates.size();
        
        // create transition matrix
        transitionMatrix.matrix = new double[transitionMatrix.model.realStates.size()]
                                            [transitionMatrix.model.realStates.size()];
        transitionMatrix.calcEdgeList = new ArrayList();
        transitionMatrix.fromIndices = new ArrayList();
        transitionMatrix.toIndices = new ArrayList();
        for (int i=0; i<transitionMatrix.model.realStates.size(); i++) {
          for (int j=0; j<transitionMatrix.model.realStates.size(); j++) {
            TransitionMatrix.CalcEdge cedge = transitionMatrix.calcEdges[i][j];
            if (cedge != null) {
              // Each cell is updated to time 0 before its rates are read.
              cedge.update(0);
              transitionMatrix.matrix[i][j] = cedge.sumLambda();
              transitionMatrix.matrix[j][i] = cedge.getEdgeMu();
              // collect the calc edges which have backward chains
              // Cells with backward chains are listed together with their indices in the from/to
              // lists, so that evaluate(step) can revisit them.
              if (!cedge.backwardChains.isEmpty()) {
                transitionMatrix.calcEdgeList.add(cedge);
                transitionMatrix.fromIndices.add(j);
                transitionMatrix.toIndices.add(i);
              } // if
            } // if
          } // for
        } // for
        // diagonal elements of matrix: negative sum of the other column entries
        for (int i=0; i<transitionMatrix.model.realStates.size(); i++) {
          // The diagonal is reset first because the matrix is rebuilt from scratch at step 0.
          transitionMatrix.matrix[i][i] = 0.0;
          for (int j=0; j<transitionMatrix.model.realStates.size(); j++)
            if (j!=i) transitionMatrix.matrix[i][i] -= transitionMatrix.matrix[j][i];
        } // for
        transitionMatrix.status = TransMatrixStatusValues.CHANGED;
        // create solver & set transition matrix
        if (transitionMatrix.status == TransMatrixStatusValues.ERROR) {
          return false; }
        solver = new CDESsolver(realStates.size());
        EvaluationCodes retCode;
        solver.absoluteTolerance = 1e-11;
        if (solver.absoluteTolerance <= 0.0) retCode = EvaluationCodes.ABSTOL;
        else {
          solver.relativeTolerance = 1e-6;
          if (solver.relativeTolerance <= 0.0) retCode = EvaluationCodes.RELTOL;
          else {
            solver.minNorm = solver.absoluteTolerance / solver.relativeTolerance;
            retCode = EvaluationCodes.OK;
          }
        }
        // Each integration first tries one step of the model's dt.
        solver.stepSize = dt;
        solver.fixedStepSize = true;
        solver.setState(solution);
        solver.setJacobian(transitionMatrix.matrix);
        // write result
        double unavailability = sumUnavailability(solution);
        double occurrenceRate = sumOccurrenceRates(solution);
        setTransientStepResultWHQF(step, occurrenceRate, calcFrequency(occurrenceRate, 1-unavailability), 
                                   unavailability, sumUnreliability(solution));
      }
      else {
        // The transition matrix is re-evaluated every step, and the solver's Jacobian is replaced
        // only when it reports CHANGED.
        TransMatrixStatusValues tmsv = transitionMatrix.evaluate(step);
        if (tmsv == TransMatrixStatusValues.ERROR) {
          return false; }
        if (tmsv == TransMatrixStatusValues.CHANGED) {  
          // update time dependent values in solver too...
          solver.setJacobian(transitionMatrix.matrix);
        }
        solution = new double[realStates.size()];
        EvaluationCodes retCode = solver.integrate(dt, solution);
        if (retCode != EvaluationCodes.OK) {
          reportEvaluationError(retCode);
          return false;
        }
        
        // Normalize
        // = set slightly negative values to 0
        //   (we try to prevent numerical failure due to rounding-up)
        double r = 0;
        // Negative values are clipped to 0 only when they lie above negativeTolerance; a more
        // negative value fails the step. The vector is then rescaled to sum 1.
        for (int i=0; i<realStates.size(); i++) {
          if (solution[i] < 0.0) {
            if (negativeTolerance < solution[i]) solution[i] = 0;
            else { return false;}
          }
          r+=solution[i];
        } // for
        r = 1.0 / r;
        for (int i=0; i<realStates.size(); i++) {  solution[i]*=r;
          stateProbabilities[i] = solution[i];
        }
        // Apply the jumps of the cyclic forward chains and of the cyclic
        // restorations whose activation time has been reached.
          
        double dSol, occurrenceRateAddition;
        boolean anyChanges;
        double[] solA = new double[realStates.size()];
        double[] solB = new double[realStates.size()];
        occurrenceRateAddition = 0;
        anyChanges = false;
        // Process forward-activated chains
        double acttime = step* dt;
        // Cyclic forward chains jump at discrete times instead of flowing continuously. A chain
        // fires once its first edge's lowerTime is reached, measured against t = step*dt.
        for (Object o1 : forwardChains) {
          chain = (CalcForwardChain)o1;
          if (chain.edges.get(0).lowerTime <= acttime) {
            chain.calcPCyclic(step);
            // The moved mass is read from stateProbabilities, which is fixed for this phase. So
            // several chains leaving the same state all see the same pre-jump value. For example,
            // p = 0.01 and pCyclicProduct 0.1 move 1e-3.
            dSol = chain.pCyclicProduct*stateProbabilities[chain.startIndex];
            // A jump is an instantaneous transition, so it is spread over dt as an extra rate.
            // With dSol 1e-3 and dt 10, that adds 1e-4.
            if (((CState)realStates.get(chain.endIndex)).isContribOccurrenceRate()) {
              // add to occurrence rate only if end state isContribOccurrenceRate()!
              occurrenceRateAddition += dSol / dt;
            }
            // dSol contains the part of the probability of the first state
            // which uses the chain.
            solA[chain.startIndex] -= dSol;
            // solA and solB collect all removals and additions before anything is applied. Chains
            // in this loop therefore do not interact within a step.
            solB[chain.endIndex] += dSol;
            anyChanges = true;
          } // if
        } // for
        // add the jumps to solution
        if (anyChanges) {
          double t = 0.0;
          for (int i=0; i<realStates.size(); i++) {
            if (solA[i] != 0.0) {solution[i] += solA[i];
              solA[i] = 0.0;
            }
            if (solB[i] != 0.0) { solution[i] += solB[i];
              solB[i] = 0.0;
            }
            if (solution[i] < 0.0) {
              if (negativeTolerance < solution[i]) solution[i] = 0;
              else { return false; }
            }
            t += solution[i];
          } // for i
          t = 1.0 / t;
          for (int i=0; i<realStates.size(); i++) { 
            solution[i] *= t;
            stateProbabilities[i] = solution[i];
          }
          // The jumps are a discontinuity, so the solver is restarted from the corrected vector.
          solver.setState(solution);
          // now set the new boundaries in forward chains to the new active value
          for (Object o1 : forwardChains) {
            chain = (CalcForwardChain)o1;
            edge = chain.edges.get(0);
            if (edge.lowerTime <= acttime) {
              // Each fired chain waits one more occurrence period. For example, lowerTime 100 with
              // period 100 fires again at t = 200.
              edge.lowerTime += edge.getGenericBasicEvent().getOccurrencePeriod();
            } // if
          } // for
        } // if
        // Process cyclic restorations
        anyChanges = false;
        for (int i=0; i<cyclicEdges.size(); i++) {
          edge = (CEdge)cyclicEdges.get(i);
          if (edge.upperTime <= acttime) {
            // A cyclic restoration returns the fraction (1 - repFactor) of its source state to the
            // state it was entered from. This uses the probabilities already updated by the
            // forward jumps.
            dSol = stateProbabilities[((Integer)cyclicSourceIndices.get(i)).intValue()] 
                 * (1-edge.getGenericBasicEvent().getRepFactor());
            solA[((Integer)cyclicSourceIndices.get(i)).intValue()] -= dSol;
            solB[((Integer)cyclicTargetIndices.get(i)).intValue()] += dSol;
            anyChanges = true;
          } // if
        } // for
        // add the jumps to solution
        if (anyChanges) {
          double t = 0.0;
          for (int i=0; i<realStates.size(); i++) {
            if (solA[i] != 0.0) {
              solution[i] += solA[i];
              solA[i] = 0.0;
            } // if
            if (solB[i] != 0.0) { 
              solution[i] += solB[i];
              solB[i] = 0.0;
            } // if
            if (solution[i] < 0.0) {
              if (negativeTolerance < solution[i]) solution[i] = 0;
              else { return false; }
            }
            t += solution[i];
          } // for i
          t = 1.0 / t;
          for (int i=0; i<realStates.size(); i++) { 
            solution[i] *= t;
            stateProbabilities[i] = solution[i];
          }
          solver.setState(solution);
          // now set the new boundaries of the cyclic restorations to the new active value
          for (Object o1 : cyclicEdges) {
            edge = (CEdge)o1;
            if (edge.upperTime <= acttime)
              edge.upperTime += edge.getGenericBasicEvent().getRestorationPeriod();
          } // for
        } // if
        // calculate H, Q, W, F
        double unavailability = sumUnavailability(solution);
        double occurrenceRate;
        occurrenceRate = occurrenceRateAddition + sumOccurrenceRates(solution);
        double frequency = calcFrequency(occurrenceRate, 1-unavailability);
        double unreliability;
        // DIRECT:
        if (unreliabilityMode == UnreliabilityCalculationModes.DIRECT) {
          unreliability = sumUnreliability(solution);
        }
        // VIA_H:
        else {        
          // VIA_H integrates the frequency with a rectangle rule and computes F = 1 - exp(-H).
          // expm1 keeps precision for small H: with H = 1e-12, F ≈ 1e-12 where 1 - exp(-H) would
          // lose digits.
          if (step == 0) cumulativeHazard = 0.0;
          else cumulativeHazard += frequency * dt;
          unreliability = -Math.expm1(-cumulativeHazard); // = 1- exp(-cumulativeHazard) 
        } // if
        setTransientStepResultWHQF(step, occurrenceRate, frequency, unavailability, unreliability);
        // after last step... set resulting values to states
        if (step == nSteps-1) {
          // The per-state probabilities and the valid flag are set only after the last step.
          for (int i=0; i<realStates.size(); i++) {
            ((CState)realStates.get(i)).probability = stateProbabilities[i];
          }
          setValuesValid();
          warnStartProbability();
        }
      } // if
    } // if immediate
    else { // use completed model
      // In the non-immediate modes every value of this step is copied from the final model, which
      // has already been evaluated with the same dt.
      // for final values save all...
      setTransientStepResultWHQF(step, 
         finalModel.getW_t(step), 
         finalModel.geth_t(step), 
         finalModel.getQ_t(step), 
         finalModel.getF_t(step));
      if (step == nSteps-1) {
        realStates = finalModel.realStates;
        setValuesValid();
      } // if
    } // if
    return true;
  } // calcTransientStep

  // === Utility functions ===

  private double sumOccurrenceRates(double[] solution) {
    // Occurrence rate is the sum of each chain's lambdaProduct times the probability of its start
    // state.
    double acc = 0;
    for (Object o : occurrenceChains) {
      CalcForwardChain chain = (CalcForwardChain) o;
      acc+= chain.lambdaProduct * solution[chain.startIndex];
    }
    return acc;
  }

  private double sumUnavailability(double[] solution) {
    double acc = 0;
    for (Object o : unavailabilityIndices) {
      acc+= solution[(Integer) o];
    } // for
    return acc;
  }

  /**
   * In DIRECT mode F is the probability mass sitting in occurrence-rate states.
   */
  private double sumUnreliability(double[] solution) {
    double acc = 0;
    for (Object o : occurrenceRateIndices) {
      acc+= solution[(Integer) o];
    }
    return acc;
  }

  /**
   * The default mode divides by the probability of being in a start state, and DEVIDE_BY_A divides
   * by the availability. For example, 2e-4 / 0.5 = 4e-4. The result is NaN when the divisor is not
   * above Double.MIN_NORMAL.
   */
  private double calcFrequency(double nominator, double availability) {
    // probability of being in a start state
    double a;
    a = 0.0;
    for (Object o : startStateIndices) {
      int i = (Integer) o;
      if (isSteadyState())  a += ((CState)realStates.get(i)).probability;
      else a += stateProbabilities[i];
    }
    // A start probability below 0.8 sets the flag for warnStartProbability, which is reported
    // after evaluation.
    if (a < 0.8) lowStartProbability = true;
    // calculate the frequency / mean inter-arrival time
    double frequency;
    frequency = Double.NaN;
    switch (getProject().getMarkovFrequencyMode()) {
      case DEVIDE_BY_A:
      if (availability > Double.MIN_NORMAL) frequency = nominator / availability;
      break;
      default:
      if (a > Double.MIN_NORMAL) frequency = nominator / a;
      else {
        TextOutput.addTextIfNew(
          "Error: In model '" + name + "': The probability of being in a "
          + "start state is close to 0.0,\n"
          + "therefore division by start state probability will result in "
          + "division by 0.\n"
          + "Please change Markov evaluation mode to 'devide density by "
          + "availability' or correct the model.", TextCategories.Error);
      }
    } // switch
    return frequency;
  } // calcFrequency

  private void warnStartProbability() {
    if (lowStartProbability) {
      TextOutput.addText("Warning: In model '" + name + "': The probability of being in "
        + "a start state is (sometimes) less than " + Double.toString(0.8) 
        + ".\n"
        + "This is usually due to a missing restoration edge. You should check the model whether "
        + "it really represents reality.", 
        TextCategories.Warning);
    }

  }

  // OTHER FUNCTIONS
  //======================
  public final Element exportMarkovChains(CMarkovChains.FinalChainTypes finalChainType, Namespace ns, ProgressMonitor monitor) {
    if (monitor == null) return null;
    // Works only after a final model has been built. A circular model or a failed chain collection
    // returns null silently.
    if (finalModel == null) return null;
    if (literalPairs == null) return null;
    CState okNode;
    CMarkovChains chains, finalChains;

    // determine if this model has exactly one start state
    okNode = findStartState();
    if (okNode == null) {
      TextOutput.addText("Error in model '" + name + "': None or multiple start states. Cannot export chains. "
                       , TextCategories.Error);
      return null;
    } // if

    // if there are edges leaving a terminal state, then the model
    // cannot be completed automatically...
    if (hasCircularEdges()) {
      return null;
    } // if

    // all ok, check for Markov chains and build final chains
    chains = okNode.collectChains(literalPairs);
    if (chains == null) {
      return null;
    }
    finalChains = chains.createFinalChains(finalChainType, evaluationMode == MarkovModelEvaluationModes.COMPLETE, monitor);
    if (finalChains == null) {
      return null;
    }
    Element markovChainsExport= new Element("MarkovChainsExport", ns);
    markovChainsExport.addContent(literalPairs.toElement(ns));
    markovChainsExport.addContent(finalChains.toElement(ns));

    return markovChainsExport;

  } // exportMarkovChains

  /** checks if there are circular edges; also true if there is no unique start state */
  private boolean hasCircularEdges() {
    // No unique start state also counts as circular.
    CState okState;
    
    // find start state
    okState = findStartState();
    if (okState == null) return true;
    HashSet nodeSet = new HashSet(states.size());
    nodeSet.add(okState);
    return okState.hasCircularEdges(nodeSet);
  } // hasCircularEdges

  // NESTED TYPES
  //======================
  /** result codes of the evaluation and of the equation solver */
  public enum EvaluationCodes {
    OK, WRONGP0, WRONGDIMENSION, NOMEMORY, SINGULAR, ABSTOL, RELTOL, INTEGRATIONNOTCOMPLETED,
    TIMENEG, MIN_STEPSIZE_MET
  }

  /** IMMEDIATE evaluates the model as drawn; COMPLETE and COMMONCAUSES evaluate the final model
   * built from its Markov chains, COMPLETE also with the complete chains */
  public enum MarkovModelEvaluationModes { IMMEDIATE, COMPLETE, COMMONCAUSES }

  /** DIRECT: F is the probability of the occurrence-rate states; VIA_H: F = 1 - exp(-integral of h) */
  enum UnreliabilityCalculationModes { DIRECT, VIA_H }

  /** state of the transition matrix */
  enum TransMatrixStatusValues { UNDEFINED, ERROR, UNCHANGED, CHANGED }

  //======================
  /** undo of a structural edit: restores the states, the edges and the edge lists of the states */
  static class ChangeStructureUndo implements IUndo {
    private final CMarkovModel model;
    private final ArrayList savedStates, savedEdges, savedInEdges, savedOutEdges, savedSources, savedTargets;

    ChangeStructureUndo(CMarkovModel model) {
      this.model = model;
      savedStates = new ArrayList(model.states);
      savedEdges = new ArrayList(model.edges);
      savedInEdges = new ArrayList();
      savedOutEdges = new ArrayList();
      for (Object o : savedStates) {
        // only edges the model holds: an edge's constructor puts it on its states before addEdge
        ArrayList in = new ArrayList(((CState)o).inEdges), out = new ArrayList(((CState)o).outEdges);
        in.retainAll(savedEdges);
        out.retainAll(savedEdges);
        savedInEdges.add(in);
        savedOutEdges.add(out);
      } // for
      savedSources = new ArrayList();
      savedTargets = new ArrayList();
      for (Object o : savedEdges) {
        savedSources.add(((CEdge)o).source);
        savedTargets.add(((CEdge)o).target);
      } // for
    } // constructor

    @Override public void undo() {
      model.states = new ArrayList(savedStates);
      model.edges = new ArrayList(savedEdges);
      for (int i=0; i<savedStates.size(); i++) {
        ((CState)savedStates.get(i)).inEdges = new ArrayList((ArrayList)savedInEdges.get(i));
        ((CState)savedStates.get(i)).outEdges = new ArrayList((ArrayList)savedOutEdges.get(i));
      } // for
      for (int i=0; i<savedEdges.size(); i++) {
        ((CEdge)savedEdges.get(i)).source = (CState)savedSources.get(i);
        ((CEdge)savedEdges.get(i)).target = (CState)savedTargets.get(i);
      } // for
      model.setChanged();
      model.resetP();
    } // undo
  } // ChangeStructureUndo

/**
 * matrix[target][source] holds the rate from source to target. After evaluate, each diagonal entry
 * makes its column sum to zero.
 */
static class TransitionMatrix {
    //TODO Rename+ javadoc: In fact, this class computes the generator matrix where each column has sum zero
    double[][] matrix;
    TransMatrixStatusValues status;
    final CMarkovModel model;

    {   matrix = null;
        status = TransMatrixStatusValues.UNDEFINED;
    }

    /** The calculation edges, one per edge index. */
    ArrayList calcEdgeList; //[EdgeIndex] = CalcEdge
    ArrayList fromIndices;   //[EdgeIndex] = source state index
    ArrayList toIndices;     //[EdgeIndex] = target state index
    CalcEdge[][] calcEdges;

//-------------------------------------------------------------------
    TransitionMatrix(CMarkovModel model) {
        this.model = model;
        status = TransMatrixStatusValues.UNDEFINED;
        try {
            // On failure calcEdges stays null and status is ERROR.
            calcEdges = new CalcEdge[model.realStates.size()][model.realStates.size()];
        } catch (Exception ex) {
            TextOutput.addText("Error: Exception occurred while trying to create transition matrix.\nException text: "
                    + ex.getMessage(), TextCategories.Error);
            // Above 2000 states a hint about model size is added.
            if( model.realStates.size() > 2000){
                TextOutput.addText("Hint: Number of states (" + model.realStates.size() + ") is probably too large",
                        TextCategories.Hint);
            }
            status = TransMatrixStatusValues.ERROR;
        }
    }

    //-------------------------------------------------------------------
    /**
     * @param timePointIndex The index of the timepoint the matrix is computed for.
     */
    final TransMatrixStatusValues evaluate(final int timePointIndex){
        // An empty edge list leaves the matrix untouched and reports UNCHANGED.
        if(calcEdgeList.isEmpty()){
            status = TransMatrixStatusValues.UNCHANGED;
            return status;
        }

        //B: Compute the individual chains' rates
        for(int i = 0; i < calcEdgeList.size(); i++){
            CalcEdge calcEdge = (CalcEdge) calcEdgeList.get(i);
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
        status = TransMatrixStatusValues.CHANGED;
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


/** This class is needed as an intermediate product in the transition matrix calcualtion.
 */
static class CalcEdge{
    /** This edge's forward chains. */
    ArrayList<CalcForwardChain> forwardChains;
    /** The chains updated for timepoints after the first one. */
    ArrayList<CalcForwardChain> backwardChains;
    /** If non-null, this entrance directs to the original edge. */
    CEdge edge;

    {
        forwardChains = new ArrayList<CalcForwardChain>();
        backwardChains = new ArrayList<CalcForwardChain>();
        edge = null;
    }

    /**
     * The matrix argument is not used.
     */
    CalcEdge(TransitionMatrix matrix){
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
            for (CalcForwardChain c : forwardChains) {
                c.calcLambda(0);
            }
        } else {
            for (CalcForwardChain c : backwardChains) {
                c.calcLambda(timePointIndex);
            }
        }
    }

    //-------------------------------------------------------------------
    /** @return the sum of the occurrence rate products of all this edge's forward chains. */
    final double sumLambda(){
        // No chains give 0.
        double sum = 0.0;
        for( CalcForwardChain c : forwardChains){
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

}

/**
 * A chain of edges from state startIndex to state endIndex. Its rate is the first edge's
 * occurrence rate times the following edges' probabilities. For example, 0.002 · 0.5 · 0.1 =
 * 0.0001.
 */
static class CalcForwardChain {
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
    CalcForwardChain(CMarkovModel model, int startIndex, int endIndex, ArrayList<CEdge> chainedEdges){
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

/**
 * Snapshots all state names by list index, so undo only matches if the states list keeps the same
 * order and count.
 */
static class AdjustStateNameUndo implements IUndo{
    private CMarkovModel model;
    private ArrayList savedNames;

    AdjustStateNameUndo(CMarkovModel model){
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

} // CMarkovModel
