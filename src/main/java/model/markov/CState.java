package model.markov;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import model.CEvent;
import model.CGenericBasicEvent$ForwardTypes;
import model.CIntlDescriptions;
import model.CLiteral;
import model.CLiteralPairsList;
import model.CMarkovChain;
import model.CMarkovChains;
import model.CProject;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * A state of a Markov model: name, start probability p0, the contribution flags and the lists of
 * its incoming and outgoing edges. Each edge is held once in each list, whichever of the two
 * spellings (addOutEdge / addOutgoingEdge, ...) registers it.
 */
public final class CState extends CEvent {

  /** Real states get a row of the transition matrix; transient states are left at once through
   * instantaneous edges; an inconsistent state stops the evaluation. */
  public enum StateTypes { Real, Transient, Inconsistent }

  /** save order: by name */
  static Comparator stateComparator = new Comparator() {
    @Override public int compare(Object o1, Object o2) {
      return ((CState)o1).name.compareTo(((CState)o2).name);
    }
  };

  private String name = "State";
  private double p0 = 0.0;
  private boolean contribUnavailability = false;
  private boolean contribOccurrenceRate = false;
  private CIntlDescriptions descriptions = new CIntlDescriptions();
  ArrayList<CEdge> inEdges = new ArrayList<CEdge>();
  ArrayList<CEdge> outEdges = new ArrayList<CEdge>();

  // data used while building a model from chains: the chains branching here (null for final
  // states), the position of this state in them, and the chains passing this state
  ArrayList branchChains = null;
  int branchPos = 0;
  ArrayList chains = null;

  // data of the evaluation
  StateTypes stateType = StateTypes.Real;
  double probability = 0.0;

  // CONSTRUCTORS
  //======================
  /** a new state named "State" with p0 = 0, not yet added to the model */
  public CState(CMarkovModel model) {
    super(model);
  }

  /** copy without edges */
  private CState(CState s) {
    super(s);
    name = s.name;
    p0 = s.p0;
    contribUnavailability = s.contribUnavailability;
    contribOccurrenceRate = s.contribOccurrenceRate;
    descriptions = new CIntlDescriptions(s.descriptions);
  }

  /** reads a GraphML node: the name from its id, p0, the contribution flags and the descriptions */
  public CState(CMarkovModel model, Element node, Namespace ns, IVisParamsLoader vpl) {
    super(model, node, ns, vpl);
    name = node.getAttributeValue("id");
    if (name == null) {
      name = "";
      LoaderInfoString.addText("Error: A state of Markov model '" + model.getName() + "' has no id.");
    }
    for (Element data : node.getChildren("data", ns)) {
      String key = data.getAttributeValue("key");
      if (key == null) continue;
      switch (key.toUpperCase()) {
        case "P0":
          try {
            p0 = Double.parseDouble(data.getTextTrim());
          } catch (NumberFormatException e) {
            LoaderInfoString.addText("Warning: State '" + name + "': start probability '"
              + data.getText() + "' is not a number. Set to 0.");
          }
          break;
        case "CONTRIB_UNAVAILABILITY":
          contribUnavailability = Boolean.valueOf(data.getTextTrim());
          break;
        case "CONTRIB_OCCURRENCE_RATE":
          contribOccurrenceRate = Boolean.valueOf(data.getTextTrim());
          break;
      } // switch
    } // for
    Element desc = node.getChild("intlDescriptions", CProject.getCommonNamespace());
    if (desc != null) descriptions = new CIntlDescriptions(desc);
  }

  /** @return the GraphML node of this state; prefix is put before the name in the id */
  public Element toElement(String prefix, Namespace ns) {
    Element e = super.toElement(ns, "node");
    e.setAttribute("id", prefix + name);
    addData(e, ns, "P0", Double.toString(p0));
    if (contribUnavailability) addData(e, ns, "CONTRIB_UNAVAILABILITY", "true");
    if (contribOccurrenceRate) addData(e, ns, "CONTRIB_OCCURRENCE_RATE", "true");
    e.addContent(descriptions.marshalToXml());
    resetChanged();
    return e;
  }

  private static void addData(Element e, Namespace ns, String key, String text) {
    Element data = new Element("data", ns);
    data.setAttribute("key", key);
    data.setText(text);
    e.addContent(data);
  }

  /** @return a copy without edges, owned by the same model */
  public CState duplicate() {
    return new CState(this);
  }

  // PROPERTIES
  //======================
  @Override public String getName() { return name; }

  @Override public String getDescription(String lang) { return descriptions.getDescription(lang); }

  /** @return true if the description changed */
  public boolean setDescription(String lang, String text) {
    if (!descriptions.setDescription(lang, text)) return false;
    setChanged();
    return true;
  }

  /** sets the name if it is not empty and no other state of the model has it */
  public boolean setName(String n) {
    if ((n == null) || n.isEmpty() || n.equals(name)) return false;
    if ((owningModel instanceof CMarkovModel) && !((CMarkovModel)owningModel).isNameFree(n)) return false;
    setNameForced(n);
    return true;
  }

  /** sets the name without any check */
  public void setNameForced(String n) {
    name = n;
    setChanged();
  }

  public double getP0() { return p0; }

  /** sets the start probability, refused outside [0, 1] */
  public boolean setP0(double p) {
    if ((p < 0.0) || (p > 1.0) || (p == p0)) return false;
    p0 = p;
    changed();
    return true;
  }

  public boolean isContribUnavailability() { return contribUnavailability; }

  public boolean isContribOccurrenceRate() { return contribOccurrenceRate; }

  public void setContribUnavailability(boolean b) {
    if (b == contribUnavailability) return;
    contribUnavailability = b;
    changed();
  }

  public void setContribOccurrenceRate(boolean b) {
    if (b == contribOccurrenceRate) return;
    contribOccurrenceRate = b;
    changed();
  }

  /** @return the probability of this state from the last evaluation */
  public double getProbability() { return probability; }

  public StateTypes getStateType() { return stateType; }

  /** marks the state changed and resets valid results (p0 and the contributions enter them).
   * Results not yet valid are left alone, so building a model from chains keeps its literal pairs. */
  private void changed() {
    setChanged();
    if ((owningModel != null) && owningModel.isValuesValid()) owningModel.resetP();
  }

  // EDGES
  //======================
  /** @return a copy of the list of leaving edges */
  public ArrayList<CEdge> getOutEdges() { return new ArrayList<CEdge>(outEdges); }

  /** @return a copy of the list of entering edges */
  public ArrayList<CEdge> getInEdges() { return new ArrayList<CEdge>(inEdges); }

  boolean addOutEdge(CEdge e) {
    if (outEdges.contains(e)) return false;
    return outEdges.add(e);
  }

  boolean addInEdge(CEdge e) {
    if (inEdges.contains(e)) return false;
    return inEdges.add(e);
  }

  boolean removeOutEdge(CEdge e) { return outEdges.remove(e); }

  boolean removeInEdge(CEdge e) { return inEdges.remove(e); }

  boolean addOutgoingEdge(CEdge e) { return addOutEdge(e); }

  boolean addIncomingEdge(CEdge e) { return addInEdge(e); }

  boolean removeOutgoingEdge(CEdge e) { return removeOutEdge(e); }

  boolean removeIncomingEdge(CEdge e) { return removeInEdge(e); }

  // QUERIES
  //======================
  /** @return true if an edge leaves this state instantaneously */
  boolean hasInstantaneousOutEdge() {
    for (CEdge e : outEdges) if (e.isInstantaneous()) return true;
    return false;
  }

  /** adds to out the states reached from this state over instantaneous edges, going on through
   * states that are themselves left instantaneously */
  void collectSuccessorStates(ArrayList out) {
    collectSuccessorStates(out, new HashSet());
  }

  private void collectSuccessorStates(ArrayList out, HashSet visited) {
    if (!visited.add(this)) return;
    for (CEdge e : outEdges) {
      if (!e.isInstantaneous()) continue;
      if (e.target.hasInstantaneousOutEdge()) e.target.collectSuccessorStates(out, visited);
      else if (!out.contains(e.target)) out.add(e.target);
    } // for
  }

  /** resets the data of the last evaluation */
  void initEvaluation() {
    stateType = StateTypes.Real;
    probability = 0.0;
  }

  /** Real, or Transient if the state is left through instantaneous edges. A state left both
   * instantaneously and by an edge with a time-dependent occurrence is Inconsistent. */
  void determineStateType() {
    boolean inst = false, timed = false;
    for (CEdge e : outEdges) {
      if (e.isInstantaneous()) inst = true;
      else if (e.computeForwardType() != CGenericBasicEvent$ForwardTypes.none) timed = true;
    } // for
    if (inst && timed) {
      stateType = StateTypes.Inconsistent;
      TextOutput.addText("Error: State '" + name + "' is left both by instantaneous edges and by edges "
        + "with an occurrence rate. Cannot evaluate.", TextCategories.Error);
    }
    else stateType = inst ? StateTypes.Transient : StateTypes.Real;
  }

  /**
   * @param level depth of the search, 1 for the state asked; a search deeper than the number of
   *              states of the model has met a loop of transient states and ends there
   * @return the chains of edges (ArrayList of CEdge) that end here: the first edge leaves a real
   *         state, the following ones leave transient states instantaneously
   */
  ArrayList getEdgeChains(int level) {
    ArrayList res = new ArrayList();
    if (level > ((CMarkovModel)owningModel).getNStates()) return res;
    for (CEdge e : inEdges) {
      CState src = e.source;
      if (src.stateType == StateTypes.Real) {
        ArrayList chain = new ArrayList();
        chain.add(e);
        res.add(chain);
      }
      else if ((src.stateType == StateTypes.Transient) && e.isInstantaneous()) {
        for (Object o : src.getEdgeChains(level + 1)) {
          ((ArrayList)o).add(e);
          res.add(o);
        } // for
      } // if
    } // for
    return res;
  }

  /**
   * Builds the Markov chains of the paths from this (start) state. A path ends at the first state
   * that contributes to the unavailability or the occurrence rate (the chain takes its flags) or
   * at a state no edge with an occurrence leaves (a chain contributing to nothing).
   * @return the chains, or null if a path holds a common-cause edge (the model is a final one)
   *         or an edge without literal
   */
  CMarkovChains collectChains(CLiteralPairsList literalPairs) {
    CMarkovChains res = new CMarkovChains();
    HashSet path = new HashSet();
    path.add(this);
    if (!collectChains(literalPairs, new ArrayList(), path, res)) return null;
    return res;
  }

  private boolean collectChains(CLiteralPairsList lp, ArrayList lits, HashSet path, CMarkovChains res) {
    if (!lits.isEmpty()) {
      boolean leaf = true;
      for (CEdge e : outEdges) {
        if (e.computeForwardType() != CGenericBasicEvent$ForwardTypes.none) leaf = false;
      } // for
      if (contribUnavailability || contribOccurrenceRate || leaf) {
        CMarkovChain chain = new CMarkovChain(lp, contribUnavailability, contribOccurrenceRate);
        for (Object o : lits) chain.addMarkov((CLiteral)o);
        res.orMarkov(chain);
        return true;
      } // if
    } // if
    for (CEdge e : outEdges) {
      if (e.computeForwardType() == CGenericBasicEvent$ForwardTypes.none) continue;
      if (e.isUseCommon()) return false;
      CLiteral lit = lp.getLiteral(e);
      if (lit == null) {
        TextOutput.addText("Error: No literal found for edge '" + e.getName() + "' leaving state '"
          + name + "'.", TextCategories.Error);
        return false;
      }
      if (!path.add(e.target)) continue;
      lits.add(lit);
      boolean ok = e.target.collectChains(lp, lits, path, res);
      lits.remove(lits.size() - 1);
      path.remove(e.target);
      if (!ok) return false;
    } // for
    return true;
  }

  /**
   * @param visited the states on the path to this one
   * @return true if a path from here (edges without forward part left out) comes back to a state
   *         in visited
   */
  boolean hasCircularEdges(HashSet visited) {
    return hasCircularEdges(visited, new HashSet());
  }

  private boolean hasCircularEdges(HashSet onPath, HashSet done) {
    for (CEdge e : outEdges) {
      if (e.isNoForward()) continue;
      if (onPath.contains(e.target)) return true;
      if (done.contains(e.target)) continue;
      onPath.add(e.target);
      boolean circ = e.target.hasCircularEdges(onPath, done);
      onPath.remove(e.target);
      if (circ) return true;
      done.add(e.target);
    } // for
    return false;
  }

  @Override public String toString() { return name; }
}
