package model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;

/**
 * represents a Markov chain
 *
 */
public final class CMarkovChain {

  private final CLiteralPairsList literalPairs;  // used to look up negated literals and common cause pairs

  final ArrayList literals;                      // the list of literals

  boolean contribUnavailability;                 // set if the markov chain contributes to the unavailability rule
  boolean contribOccurrenceRate;                 // set if the markov chain contributes to the occurrence rate

  static Comparator comparator = new Comparator() {

    // compares two Markov chains.
    // first compare their literals
    // if there are a different number, the greater one counts more
    // if the number is the same, the one with the literals with greater index comes first
    public final int compare(final Object a, final Object b) {
      int i;
      CMarkovChain ma = (CMarkovChain)a;
      CMarkovChain mb = (CMarkovChain)b;

      // Longer chains sort first, because a positive result places a after b.
      if ((i = mb.size() - ma.size()) != 0) return i;

      for (i = 0; i < ma.literals.size(); i++) {
        CLiteral la, lb;
        la = (CLiteral)ma.literals.get(i);
        lb = (CLiteral)mb.literals.get(i);
        // Literals are compared by identity. At the first differing position, the chain whose
        // literal has the greater index comes first. The result is 0 only if all literals are the
        // same objects.
        if (la != lb) return lb.index - la.index;
      }
      return 0;
    }
  };

  /**
   * creates an empty Markov chain
   */
  public CMarkovChain(CLiteralPairsList literalPairs, boolean contribUnavailability, boolean contribOccurrenceRate) {
    literals = new ArrayList();
    this.literalPairs = literalPairs;
    this.contribUnavailability = contribUnavailability;
    this.contribOccurrenceRate = contribOccurrenceRate;
  }

  /**
   * creates an empty Markov chain with a given capacity
   */
  public CMarkovChain(int capacity, CLiteralPairsList literalPairs, boolean contribUnavailability, boolean contribOccurrenceRate) {
    literals = new ArrayList(capacity);
    this.literalPairs = literalPairs;
    this.contribUnavailability = contribUnavailability;
    this.contribOccurrenceRate = contribOccurrenceRate;
  }

  /**
   * create a Markov chain with a single literal
   */
  public CMarkovChain(CLiteral literal, CLiteralPairsList literalPairs, boolean contribUnavailability, boolean contribOccurrenceRate) {
    literals = new ArrayList();
    this.literalPairs = literalPairs;
    this.contribUnavailability = contribUnavailability;
    this.contribOccurrenceRate = contribOccurrenceRate;
    literals.add(literal);
  }

  /**
   * copy constructor
   */
  public CMarkovChain(CMarkovChain chain) {
    // Only the list is new; the CLiteral objects and literalPairs are shared.
    literals = new ArrayList(chain.literals);
    contribOccurrenceRate = chain.contribOccurrenceRate;
    contribUnavailability = chain.contribUnavailability;
    literalPairs = chain.literalPairs;
  }

  /**
   * creates a Markov chain from its representation in a JDOM Element.
   * If an error occurs, the error is reported as a text to the text output, and
   * the Markov chain is created without any literal (empty Markov chain)
   */
  public CMarkovChain(CLiteralPairsList literalPairs, Element mc, Namespace nameSpace)
  {
    List mcls;
    String cont;
    CLiteral literal;

    this.literalPairs = literalPairs;

    // "Occ" sets both flags, matching toElement. Any value other than "Occ" or "Unavail" gives no
    // contribution.
    if ((cont = mc.getAttributeValue("Contribution")).equals("Occ")) {
      contribOccurrenceRate = contribUnavailability = true;
    }
    else if (cont.equals("Unavail")) {
      contribOccurrenceRate = false;
      contribUnavailability = true;
    }
    else contribOccurrenceRate = contribUnavailability = false;

    literals = new ArrayList();
    mcls = mc.getChildren("Literal", nameSpace);
    for (Iterator it = mcls.iterator(); it.hasNext();) {
      Element litElement = (Element)it.next();
      if ((literal = this.literalPairs.findLiteral(litElement)) == null) {
        // On an unknown literal, the chain is left empty rather than partly filled.
        literals.clear();
        TextOutput.addText("Error creating Markov chain: Couldn't find literal named '" +
                               litElement.getAttributeValue("Name", nameSpace) + "'. Aborted.", TextOutput.TextCategories.Error);
        return;
      }
      literals.add(literal);
    }
  }

  // generates a JDOM element representing this markov chain
  public final Element toElement(Namespace nameSpace) {

    Element ret;

    ret = new Element("MarkovChain", nameSpace);
    // Occurrence rate is checked first because it implies unavailability, and reading "Occ" sets
    // both.
    if (contribOccurrenceRate) ret.setAttribute("Contribution", "Occ");
    else if (contribUnavailability) ret.setAttribute("Contribution", "Unavail");
    else ret.setAttribute("Contribution", "None");
    for (Iterator it = literals.iterator(); it.hasNext();) {
      ret.addContent(((CLiteral)it.next()).toElement(nameSpace));
    }
    return ret;
  }

  // adds a literal at the end of the literals list of this markov chain
  final void addLiteral(final CLiteral literal) {
    literals.add(literal);
    // Such a literal ends the occurrence rate contribution; unavailability is kept.
    if (literal.gbe.isNoOccurrenceRate()) contribOccurrenceRate = false;
  }

  // returns a given literal of the markov chain
  public final CLiteral get(final int i) { return (CLiteral)literals.get(i); }

  // returns the unified literals list
  public final CLiteralPairsList getUnifiedLiteralsList() { return literalPairs; }

  // the number of literals in this markov chain
  public final int size() { return literals.size(); }

  // creates an internal representation of this markov chain that can be inserted in the text output
  @Override
  public final String toString() {
    CLiteral literal;

    String str = "";
    for (int i = 0; i < literals.size(); i++) {
      literal = (CLiteral)literals.get(i);
      if (i > 0) str += "*";
      // Format: name.suffix, with ¬ after negated literals and literals joined by "*".
      str += literal.getName() + "." + literal.suffix;
      if (literal.isNegated()) str += "\u00ac";
    }
    if (contribOccurrenceRate) str += " +occ";
    else if (contribUnavailability) str += " +unavail";

    return str;
  }

  // sets whether this markov chain contributes to the unavailability rule
  public final void setContribUnavailability(boolean contribUnavail) {
    contribUnavailability = contribUnavail;
    // The occurrence rate contribution implies the unavailability contribution, and both setters
    // keep it that way.
    if (!contribUnavailability) contribOccurrenceRate = false;
  }

  // sets whether this markov chain contributes to the occurrence rate rule
  public final void setContribOccurrenceRate(boolean contribOcc) {
    contribOccurrenceRate = contribOcc;
    if (contribOccurrenceRate) contribUnavailability = true;
  }

  // gets whether this markov chain contributes to the unavailability rule
  public final boolean isContribUnavailability() { return contribUnavailability; }

  // gets whether this markov chain contributes to the occurrence rate rule
  public final boolean isContribOccurrenceRate() { return contribOccurrenceRate; }

  // adds a literal; a condition is inserted into the trailing conditions sorted by index
  public final boolean addMarkov (CLiteral literal) {
    CLiteral lit;
    int li;

    // Non-conditions are appended. A condition walks back over trailing conditions with a greater
    // index and goes after the first non-condition or condition whose index is not greater.
    // Example: E, 3, 7 plus condition 5 gives E, 3, 5, 7; an equal index goes after the existing
    // one.
    if (literal.isCondition()) {
      if ((li = literals.size()) == 0) {
        literals.add(literal);
        return true;
      }
      while (true) {
        lit = (CLiteral)literals.get(--li);
        if (!lit.isCondition()) break;
        if (lit.index <= literal.index) break;
      }
      literals.add(li+1, literal);
      return true;
    }
    return literals.add(literal);
  }

  // appends the literals of chain c to this Markov chain
  public final void appendChain(CMarkovChain c) {
    literals.addAll(c.literals);
  }

  // gets a markov chain containing the first "anz"+1 literals
  public final CMarkovChain getStart(int anz) {
    CMarkovChain ret;

    // Returns null if there are fewer than anz+1 literals. The new chain contributes to nothing.
    if (anz >= literals.size()) return null;

    ret = new CMarkovChain(anz + 1, literalPairs, false, false);
    for (int i = 0; i <= anz; i++) ret.literals.add(literals.get(i));

    return ret;
  }

  // tests the relation of the two Markov chains ch1 and ch2.
  // to compare them, conditions may be inserted; normal literals may not.
  static final CMarkovChain.TestRelationResult testRelation(CMarkovChain ch1, CMarkovChain ch2) {
    int i1, i2;
    ArrayList lit1, lit2;
    CLiteral lit;
    boolean anyNotCond1, anyNotCond2, ch1Inserted, ch2Inserted;

    i1 = i2 = 0; ch1Inserted = ch2Inserted = false;
    lit1 = new ArrayList(); lit2 = new ArrayList();    // lists of conditions that will not be removed
    // Literal 0 of both chains is read before any size check. Each round collects leading
    // conditions first, then compares the next events by identity.
    while (true) {
      while ((lit = (CLiteral)ch1.literals.get(i1)).isCondition()) {
        lit1.add(lit);
        if (++i1 >= ch1.literals.size()) break;
      }
      while ((lit = (CLiteral)ch2.literals.get(i2)).isCondition()) {
        lit2.add(lit);
        if (++i2 >= ch2.literals.size()) break;
      }
      if ((i1 >= ch1.literals.size()) || (i2 >= ch2.literals.size())) break;
      if (ch1.literals.get(i1) == ch2.literals.get(i2)) {
        i1++; i2++;
      }
      else {
        // A literal of ch1 that lies before i2 in ch2, or is missing there (indexOf gives -1),
        // counts as inserted in ch1. Insertions are accepted on one side only.
        if (ch2.literals.indexOf(ch1.literals.get(i1)) < i2) {
          if (ch2Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
          ch1Inserted = true;
          i1++;
        }
        else {
          if (ch1Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
          ch2Inserted = true;
        }
        // Together with the test above, a round only survives if exactly one of the two literals
        // counts as inserted. Only that chain's index then advances.
        if (ch1.literals.indexOf(ch2.literals.get(i2)) < i1) {
          if (ch1Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
          ch2Inserted = true;
          i2++;
        }
        else {
          if (ch2Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
          ch1Inserted = true;
        }
      }
      if ((i1 >= ch1.literals.size()) || (i2 >= ch2.literals.size())) break;
    }

    anyNotCond1 = false;
    anyNotCond2 = false;
    while (i1 < ch1.literals.size()) {
      if ((lit = (CLiteral)ch1.literals.get(i1)).isCondition()) lit1.add(lit);
      else anyNotCond1 = true;
      i1++;
    }
    while (i2 < ch2.literals.size()) {
      if ((lit = (CLiteral)ch2.literals.get(i2)).isCondition()) lit2.add(lit);
      else anyNotCond2 = true;
      i2++;
    }

    // remove common conditions
    i1 = lit2.size();
    // Conditions present in both chains are dropped. A condition of ch2 whose negation is left
    // among ch1's conditions makes the chains DIFFERENT.
    while (--i1 >= 0) {
      lit = (CLiteral)lit2.get(i1);
      if (lit1.remove(lit)) {
        lit2.remove(i1);
      }
      else {
        if (lit1.contains(ch2.literalPairs.getNegatedLiteral(lit))) return CMarkovChain.TestRelationResult.DIFFERENT;
      }
    }

    // ch1 has trailing events and ch2 has no insertions. Conditions of ch2 that ch1 lacks give
    // CH1COND_MISSING; otherwise, without insertions in ch1, ch1 extends ch2.
    if (anyNotCond1) {
      if (ch2Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
      if (!lit2.isEmpty()) return CMarkovChain.TestRelationResult.CH1COND_MISSING;
      if (ch1Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
      return CMarkovChain.TestRelationResult.CH1APPENDED;
    }
    if (anyNotCond2) {
      if (ch1Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
      if (!lit1.isEmpty()) return CMarkovChain.TestRelationResult.CH2COND_MISSING;
      if (ch2Inserted) return CMarkovChain.TestRelationResult.DIFFERENT;
      return CMarkovChain.TestRelationResult.CH2APPENDED;
    }
    // With no trailing events, insertions on one side decide the result, unless the other side
    // still holds unmatched conditions.
    if (ch1Inserted) {
      if (lit2.isEmpty()) return CMarkovChain.TestRelationResult.CH1INSERTIONS_ONLY;
      return CMarkovChain.TestRelationResult.CH1COND_MISSING;
    }
    if (ch2Inserted) {
      if (lit1.isEmpty()) return CMarkovChain.TestRelationResult.CH2INSERTIONS_ONLY;
      return CMarkovChain.TestRelationResult.CH2COND_MISSING;
    }
    // Same literals and no extra conditions. If their order still differs, the ordering of a
    // CMarkovChains collection picks the preferred chain.
    if (lit1.isEmpty() && lit2.isEmpty()) {
      for (i1 = 0; i1 < ch1.literals.size(); i1++) {
        if (ch1.literals.get(i1) == ch2.literals.get(i1)) continue;

        // then we have to decide the order by comparison
        CMarkovChains mcs = new CMarkovChains();
        mcs.addChain(ch1);
        mcs.addChain(ch2);
        return (mcs.getFirst() == ch1) ? CMarkovChain.TestRelationResult.EQUAL_CH1_PREF : CMarkovChain.TestRelationResult.EQUAL_CH2_PREF;
      }
      return CMarkovChain.TestRelationResult.EQUAL;
    }
    if (lit1.isEmpty()) return CMarkovChain.TestRelationResult.CH2MORECOND;
    if (lit2.isEmpty()) return CMarkovChain.TestRelationResult.CH1MORECOND;
    return CMarkovChain.TestRelationResult.DIFFERENT;
  }

  // Harmonizes a markov chain:
  //   For each chain of mcs whose events are contained in this chain, adds its last literal at the
  //   correct position (if neither it nor its negation is contained), or moves it to the correct position.
  //   Returns the resulting chains with all combinations of negations of the added literals.
  public final ArrayList harmonizeConditions(CMarkovChains mcs) {

    CMarkovChain thisChain;
    ArrayList ret;
    CLiteral lit, lit2, lit2neg;
    HashSet addedConditions;
    int insPos, thisIndex, index;

    // Works on a copy; this chain is never changed.
    thisChain = new CMarkovChain(this);
    addedConditions = new HashSet();
    for (CMarkovChain chain : mcs) {
      insPos = chain.size() - 2;

      // the events of the chain up to its last literal must be contained in this chain
      index = chain.size() - 2;
      // Only chains whose literals up to the second to last occur as events here, in order, are
      // used. That second to last literal is then an event of thisChain, so thisIndex is not
      // negative.
      if (!containsNormal(chain, index)) continue;

      lit = (CLiteral)chain.literals.get(insPos);
      thisIndex = thisChain.literals.indexOf(lit);
      lit2 = (CLiteral)chain.literals.get(insPos+1);
      lit2neg = chain.literalPairs.getNegatedLiteral(lit2);

      // The last literal goes behind the anchor, past the following literals with a smaller index.
      // Example: anchor at 2, following indices 3 and 8, last literal index 5 gives insPos 4.
      insPos = thisIndex+1;
      while ((insPos < thisChain.size()) && (thisChain.get(insPos).index < lit2.index)) insPos++;

      if ((index = thisChain.literals.indexOf(lit2)) < 0) {
        if ((index = thisChain.literals.indexOf(lit2neg)) < 0) {
          addedConditions.add(lit2);
          thisChain.literals.add(insPos, lit2);
          if (lit2.gbe.isNoOccurrenceRate()) thisChain.contribOccurrenceRate = false;
          continue;
        }
        // A literal already at or before the target is left in place. Since index > insPos,
        // removing it first does not shift insPos.
        if (index <= insPos) continue;
        thisChain.literals.remove(index);
        thisChain.literals.add(insPos, lit2neg);
      }
      else {
        if (index <= insPos) continue;
        thisChain.literals.remove(index);
        thisChain.literals.add(insPos, lit2);
      }
    }
    if (addedConditions.isEmpty()) {
      ret = new ArrayList();
      ret.add(thisChain);
      return ret;
    }
    ret = new ArrayList();
    // Each newly added literal is split into itself and its negation, so n added literals give 2^n
    // chains. The HashSet gives these chains no fixed order.
    expandNegations(thisChain, (CLiteral[])addedConditions.toArray(new CLiteral[0]), 0, ret);
    return ret;

  }

  // creates the chains in which a normal common cause literal of this chain (from index 'start') is
  // branched into the literal itself and the normal event of its pair; the resulting chains that
  // contain a normal common cause are added to chainList

  public final boolean createNormalEventCommonCauseChains(CMarkovChains mcs, int start, final CMarkovChain markov, final ArrayList chainList) {

    CMarkovChain c1, c2;
    ArrayList combis;
    CLiteral lit, lit2;
    boolean onlyOne, normalBetween;
    int i, pairEnd;

    c1 = new CMarkovChain(markov);
    for (i = start; i < literals.size(); i++) {
      lit = (CLiteral)literals.get(i);
      // Literals outside common cause pairs, and conditions, are copied through addMarkov, which
      // keeps trailing conditions sorted by index.
      if (lit.commonIndex < 0) c1.addMarkov(lit);
      else {
        if (lit.isCondition()) c1.addMarkov(lit);
        else {
          // find other occurrences with same common index
          normalBetween = false;
          onlyOne = true;
          pairEnd = i;
          // Looks ahead for literals of the same pair. Those found before the next other event
          // extend the range up to pairEnd; one found after another event prevents the branch.
          for (int j = i+1; j < literals.size(); j++) {
            lit2 = (CLiteral)literals.get(j);
            if (lit2.commonIndex == lit.commonIndex) {
              if (normalBetween) {
                onlyOne = false;
                break;
              }
              onlyOne = true;
              pairEnd = j;
            }
            else if (!lit2.gbe.isCondition()) normalBetween = true;
          }
          if (!onlyOne) {
            c1.addMarkov(lit);      // another occurrence after a normal event: ignore
            continue;
          }

          // Replacement of the common cause literal with a branch
          // insert branch in c1, create combinations with the rest of the list
          c2 = new CMarkovChain(c1);
          c2.addMarkov(lit);
          createNormalEventCommonCauseChains(mcs, i+1, c2, chainList);     // recursive call
          // same list C, branch with the normal event
          c1.addMarkov(literalPairs.getLitPair(lit.commonIndex).normal);
          for (int j = i+1; j < pairEnd; j++) {
            lit2 = (CLiteral)literals.get(j);
            if (lit2.commonIndex != lit.commonIndex) c1.addMarkov(lit2);
          }

          createNormalEventCommonCauseChains(mcs, pairEnd+1, c1, chainList);   // recursive call
          return true;
        }
      }
    }
    // Only chains that still hold a normal common cause event are kept.
    if (c1.containsNormalCommonCause()) {

      c2 = new CMarkovChain(c1);
      HashSet<CLiteral> condition = new HashSet<CLiteral>();

      // The appearance of one of the common cause literals could be caused by a condition of another Markov
      // chain. Find out which of the not-matching-but-conditional literals should be added to the chain.
      for (CMarkovChain chain : mcs) {
        ArrayList condChain;
        // Conditions another chain needs for a match are appended and ordered as in that chain.
        // Each of them is later split into itself and its negation.
        if (((condChain = c2.collectExtraConditions(chain)) != null) && !condChain.isEmpty()) {
          condition.addAll(condChain);
          c2.literals.addAll(condChain);
          c2.applyConditionOrder(chain);
        }
      }

      // Now put all conditions to their correct places in c2
      for (CMarkovChain chain : mcs) c2.applyConditionOrder(chain);

      if (condition.isEmpty()) {
        combis = new ArrayList();
        combis.add(c2);
      }
      else {
        combis = new ArrayList();
        expandNegations(c2, condition.toArray(new CLiteral[0]), 0, combis);
      }
      chainList.addAll(combis);
    }
    return true;
  }

  // creates the chains in which a positive condition common cause literal of this chain (from index 'start')
  // is branched into the condition itself and the normal event of its pair; the resulting chains that
  // contain a condition common cause are added to chainList

  public final boolean createConditionCommonCauseChains(int start, final CMarkovChain markov, final ArrayList chainList) {

    CMarkovChain c1, c2;
    CLiteral lit, lit1, lit2;

    c1 = new CMarkovChain(markov);
    for (int i = start; i < literals.size(); i++) {
      lit = (CLiteral)literals.get(i);
      if (lit.commonIndex < 0) c1.addMarkov(lit);
      else {
        if (lit.isCondition() == false) c1.addMarkov(lit);
        else {

          // Negative conditions are never branched.
          if (lit.isNegated()) c1.addMarkov(lit);    // negative condition
          else {
            lit1 = literalPairs.getLitPair(lit.commonIndex).normal;
            // Branching requires three things: the normal event of the pair is not in c1, this
            // chain has no negated literal of the pair, and c1 has no literal of the pair. Both
            // scans start at position 1.
            if (!c1.literals.contains(lit1)) {
              // positive condition and negative condition with the same commonIndex doesn't exist
              boolean ok = true;
              for (int k = 1; k < literals.size(); k++) {
                lit2 = (CLiteral)literals.get(k);
                if ((lit2.commonIndex == lit.commonIndex) && (lit2.isNegated())) {
                  ok = false;
                  break;
                }
              }
              if (ok) {
                // no literal with the same common index in the chain built so far
                for (int k = 1; k < c1.size(); k++) {
                  lit2 = (CLiteral)c1.literals.get(k);
                  if (lit2.commonIndex == lit.commonIndex) {
                    ok = false;
                    break;
                  }
                }
              }
              if (ok) {

                // Replacement of the common cause literal with a branch

                // create combinations with the rest of the list
                c2 = new CMarkovChain(c1);
                c2.addMarkov(lit);       // variant 1: condition
                createConditionCommonCauseChains(i+1, c2, chainList);     // recursive call

                // same list C, variant 2: no condition
                c1.addMarkov(lit1);
                createConditionCommonCauseChains(i+1, c1, chainList);     // recursive call

                // this contains all the combinations, including the current list
                return true;
              }
              else c1.addMarkov(lit);                                     // no branch
            }
          }
        }
      }
    }
    // Only chains that still hold a condition common cause are added, so variants without one are
    // dropped.
    if (c1.containsConditionCommonCause()) chainList.add(c1);
    return true;
  }

  // collects the conditions of 'chain' that would have to be added to this chain to match it;
  // returns null if the chains cannot be matched
  private ArrayList collectExtraConditions(CMarkovChain chain) {

    int i1, i2, i3;
    ArrayList lit1, fill;
    CLiteral lit, lit2, lit4, normal;

    i1 = i2 = 0;
    lit1 = new ArrayList(); fill = new ArrayList(); // conditions of this chain and of 'chain'
    while (true) {
      while ((lit = (CLiteral)literals.get(i1)).isCondition()) {
        lit1.add(lit);
        if (++i1 >= literals.size()) break;
      }
      while ((lit = (CLiteral)chain.literals.get(i2)).isCondition()) {
        fill.add(lit);
        if (++i2 >= chain.literals.size()) break;
      }
      if ((i1 >= literals.size()) || (i2 >= chain.literals.size())) break;
      // On a mismatch, the literal of this chain must not occur at or after i2 in 'chain'; it is
      // then skipped.
      if (literals.get(i1) == chain.literals.get(i2)) {
        i1++; i2++;
      }
      else {
        // the literal of this chain must not appear later in 'chain'
        if (chain.literals.indexOf(literals.get(i1)) >= i2) return null;

        i1++;
        // A literal of 'chain' that is missing here or lies before i1 must belong to a pair whose
        // normal event is in this chain. Otherwise i3 is -1 and the result is null.
        if (literals.indexOf(chain.literals.get(i2)) < i1) {
          lit2 = (CLiteral)chain.literals.get(i2);
          if (lit2.commonIndex < 0) return null;
          normal = chain.literalPairs.getLitPair(lit2.commonIndex).normal;
          if ((i3 = literals.indexOf(normal)) >= 0) {
            // skip the common cause event of the given chain, it replaces these conditions
            boolean alreadyfound = false;
            i2++;
            // Literals of the same pair are skipped and conditions collected until the next other
            // event. A literal of the pair after that event means no match.
            for (int i = i2; i < chain.literals.size(); i++) {
              lit4 = (CLiteral)chain.literals.get(i);
              if (lit4.commonIndex == normal.commonIndex) {
                if (alreadyfound) return null;
                i2++;
              }
              else {
                if (lit4.isCondition()) {
                  if (!alreadyfound) {
                    fill.add(lit4);
                    i2++;
                  }
                }
                else alreadyfound = true;
              }
            }
          }
          else {
            if (i3 <= i1) return null;
          }
        }
      }
      if ((i1 >= literals.size()) || (i2 >= chain.literals.size())) break;
    }

    // remaining conditions of this chain
    while (i1 < literals.size()) {
      if ((lit = (CLiteral)literals.get(i1)).isCondition()) lit1.add(lit);
      i1++;
    }

    // the rest of 'chain' may only consist of conditions
    while (i2 < chain.literals.size()) {
      if ((lit = (CLiteral)chain.literals.get(i2)).isCondition()) fill.add(lit);
      else return null;
      i2++;
    }

    // remove common conditions
    i1 = fill.size();
    // Conditions already here are not needed. A needed condition whose negation is here means no
    // match. An empty result means nothing is missing.
    while (--i1 >= 0) {
      lit = (CLiteral)fill.get(i1);
      // remove all condition in lit1 if they are also in fill
      if (lit1.remove(lit)) fill.remove(i1);
      else {
        if (lit1.contains(chain.literalPairs.getNegatedLiteral(lit))) return null;
      }
    }

    return fill;
  }

  // moves the conditions of this chain to the positions they have in 'chain'
  private boolean applyConditionOrder(final CMarkovChain chain) {

    CLiteral lit, cond, prev, anchor;
    int i1, i2, i3;

    cond = anchor = null;
    for (int indexInChain = 1; indexInChain < chain.literals.size(); indexInChain++) {
      lit = (CLiteral)chain.literals.get(indexInChain);
      if (lit.isCondition()) {
        // the anchor is the literal in front of the current sequence of conditions
        if ((prev = (CLiteral)chain.literals.get(indexInChain-1)) != cond) {
          anchor = prev;
        }
        cond = lit;
        // find the anchor in this (or the normal event of its common cause pair)
        if ((i2 = literals.indexOf(anchor)) < 0) {
          // If neither the anchor nor the normal event of its pair is here, nothing more is moved.
          // The result is always true.
          if (anchor.commonIndex < 0) return true;
          anchor = literalPairs.getLitPair(anchor.commonIndex).normal;
          if ((i2 = literals.indexOf(anchor)) < 0) return true;
        }
        // position of the condition behind the anchor, ordered by index
        i1 = i2 + 1;
        // The target stops before the last position, so the last literal is never passed.
        while (i1 < literals.size()-1) {
          if (((CLiteral)literals.get(i1)).index < cond.index) i1++;
          else break;
        }

        // A condition missing here is looked up in its negated form, which is then the one moved.
        if ((i3 = literals.indexOf(cond)) < 0) i3 = literals.indexOf(cond = cond.createNegated(literalPairs));
        // Conditions only move towards the front. One already at or before its target, or missing
        // in both forms, ends the whole method, and the later conditions of 'chain' stay where
        // they are.
        if (i3 < i1) return true;
        // Shifts the literals between the target and the old position right by one, overwriting
        // the old slot.
        for (;i3 > i1; i3--) literals.set(i3, literals.get(i3-1));
        literals.set(i1, cond);
      }
    }
    return true;
  }

  // adds to newList the chain 'mc' with all combinations of negations of the literals condition[anz ...]
  private static void expandNegations(final CMarkovChain mc, final CLiteral[] condition, final int anz, final ArrayList newList) {

    CLiteral lit, negLit;
    CMarkovChain mNew, mNeg;
    int i;

    // Every literal from anz on must be present in mc. Each position is first expanded unnegated,
    // then negated in place. Example: two literals give four chains.
    mNew = mc; i = anz;
    while (true) {
      lit = condition[i];
      negLit = mNew.literalPairs.getNegatedLiteral(lit);
      if (i >= condition.length-1) break;
      // first create the combinations with the unnegated element
      expandNegations(mNew, condition, i+1, newList);
      // then continue with the negated element
      mNeg = new CMarkovChain(mNew);
      mNeg.literals.set(mNeg.literals.indexOf(lit), negLit);
      i++;
      mNew = mNeg;
    }
    // last literal: insert the chain unnegated and negated
    newList.add(new CMarkovChain(mNew));
    mNeg = new CMarkovChain(mNew);
    mNeg.literals.set(mNeg.literals.indexOf(lit), negLit);
    newList.add(mNeg);
  }

  // returns true if the markov chain contains a normal common cause
  public final boolean containsNormalCommonCause() {
    CLiteral lit;

    for (Iterator it = literals.iterator(); it.hasNext();) {
      if ((lit = (CLiteral)it.next()).isUseCommon() && !lit.isCondition()) return true;
    }
    return false;
  }

  // returns true if the markov chain contains a condition common cause
  public final boolean containsConditionCommonCause() {
    CLiteral lit;

    for (Iterator it = literals.iterator(); it.hasNext();) {
      if ((lit = (CLiteral)it.next()).isUseCommon() && lit.isCondition()) return true;
    }
    return false;
  }

  // checks if the tail of this chain from 'anz' equals the tail of 'depm' from 'mstart'
  // (same literals in the same order and same contributions)
  public final boolean equalsTail(final int anz, final CMarkovChain depm, final int mstart) {

    int i1, offs;

    if (contribOccurrenceRate != depm.contribOccurrenceRate) {
      return false;
    }
    if (contribUnavailability != depm.contribUnavailability) {
      return false;
    }
    if ((literals.size() - anz) != depm.literals.size() - mstart) {
      return false;
    }
    // Example: anz 2 and mstart 3 compare this[2] with depm[3], and so on to the end.
    offs = mstart - anz;
    for (i1 = anz; i1 < literals.size(); i1++) {
      if (literals.get(i1) != depm.get(i1 + offs)) {
        return false;
      }
    }
    return true;
  }

  // checks if the markov chain equals the start of a given MC,
  // possible only if identically and until 'anz' inclusive
  public final boolean equalsStart(final CMarkovChain dep, final int anz) {

    // Both chains need at least anz+1 literals; literals are compared by identity.
    if (literals.size() <= anz)    return false;
    if (dep.size() <= anz) return false;

    for (int i = 0; i <= anz; i++) {
      if (literals.get(i) != dep.get(i)) return false;
    }
    return true;
  }

  // checks if this chain contains the first literal of 'dip' and, in the same order, its literals 1 .. 'anz'
  // as the following events (conditions of this chain are skipped)
  public final boolean containsNormal(final CMarkovChain dip, final int anz) {

    CLiteral lit1, lit2;
    int pos1;

    if ((pos1 = literals.indexOf(dip.literals.get(0))) < 0) return false;
    pos1++;

    for (int i = 1; i <= anz; i++) {
      lit2 = (CLiteral)dip.literals.get(i);
      lit1 = null;
      // The last literal here is never matched. Literals 1..anz of dip must be events lying before
      // it, in order, with conditions of this chain skipped. dip needs at least anz+1 literals.
      while (pos1 < literals.size()-1) {
        if (((CLiteral)literals.get(pos1)).isCondition() == false) {
          lit1 = (CLiteral)literals.get(pos1);
          break;
        }
        pos1++;
      }
      if (lit1 == lit2) pos1++;
      else return false;
    }

    return true;
  }

  // merges 'mca' into this chain in all orders in which the literals of both chains keep their order.
  // Events of 'mca' that are also in this chain stay at their position, the last literal of 'mca' comes last.
  // Returns the valid combinations (an empty list if there is none)
  final CMarkovChains mergeChains (CMarkovChain mca, CMarkovChains.Sequence seq) {

    CMarkovChain mc;
    CLiteral lit;
    int li, li2, ci, cl, notFound;
    int[] pos;
    boolean[] map;
    boolean done;

    if (mca.size() == 0) {
      return new CMarkovChains();
    }

    // pos[li] is the position of mca.literals.get(li) in the merged chain
    pos = new int[mca.literals.size()];
    for (li = 0; li < mca.literals.size(); li++) pos[li] = li;
    cl = literals.size() + mca.literals.size();     // length of the merged chain

    // map[li] is set if the position of mca.literals.get(li) is fixed
    map = new boolean[mca.literals.size()];
    notFound = 0;
    ci = -1;

    // first check for correctness of the Markov chain
    for (li = 0; li < mca.literals.size(); li++) {
      lit = (CLiteral)mca.literals.get(li);
      if (!lit.isCondition()) {
        if ((li2 = literals.indexOf(lit)) >= 0) {
          // event already found in chain
          // this must come after the event found before
          if (li2 < ci) return new CMarkovChains();

          // the last event of 'mca' must be the last one of 'this', and 'this' must not come first
          if (li == mca.literals.size()-1) {
            if (seq == CMarkovChains.Sequence.THIS_FIRST) return new CMarkovChains();
            if (li2 != literals.size()-1) return new CMarkovChains();
          }
          ci = li2;
          map[li] = true;
          // A shared event keeps its place from this chain, shifted right by the mca events not
          // found so far. The mca literals after it get provisional consecutive positions.
          pos[li] = li2 + notFound;
          // A shared event appears only once in the merged chain, so the merged length shrinks by
          // one.
          cl--;
          for (int n = li+1; n < mca.literals.size(); n++) pos[n] = pos[n-1] + 1;
        }
        else {
          map[li] = false;
          notFound++;
        }
      }
    }

    // the last literal must always be in the last position
    map[mca.literals.size()-1] = true;
    // The last literal of mca always closes the merged chain, whether or not it is shared.
    pos[mca.literals.size()-1] = cl - 1;

    // now line the markov-chains together
    CMarkovChains mcs = new CMarkovChains();

    do {
      // The merged chain contributes to a rule only if both source chains do.
      mc = new CMarkovChain(cl, literalPairs, contribUnavailability && mca.contribUnavailability, contribOccurrenceRate && mca.contribOccurrenceRate);
      li = li2 = 0;      // li: index in this, li2: index in mca

      for (int p1 = 0; p1 < cl; p1++) {
        // p1 walks the merged positions. A slot owned by the next mca literal takes that literal;
        // any other slot takes the next literal of this chain. For a shared event, li skips the
        // copy in this chain.
        if (pos[li2] == p1) {
          lit = (CLiteral)mca.literals.get(li2);
          mc.literals.add(lit);
          if (map[li2]) li++;      // the same event of this chain is skipped
          li2++;
        }
        else {
          lit = (CLiteral)literals.get(li);
          mc.literals.add(lit);
          li++;
        }
      }

      // check correctness: the conditions must follow the same events as in both source chains
      if (!mc.matchesConditions(this)) mc = null;
      if ((mc != null) && !mc.matchesConditions(mca)) mc = null;

      if (mc != null) {
        // remove repeated conditions; a condition together with its negation voids the result
        CLiteral lit1, lit2;
        mcl: for (int m1 = 1; m1 < mc.literals.size(); m1++) {
          lit1 = (CLiteral)mc.literals.get(m1);
          if (lit1.isCondition() == false) continue;
          lit2 = mc.literalPairs.getNegatedLiteral(lit1);
          for (int m2 = m1 + 1; m2 < mc.literals.size(); m2++) {
            if (mc.literals.get(m2) == lit1) {
              // m2-- keeps the index on the element that moved into the removed slot.
              mc.literals.remove(m2--);
            }
            else if (mc.literals.get(m2) == lit2) {
              mc.literals.clear();
              break mcl;
            }
          }
        }
        // A condition next to its negation ends the whole merge with an empty result, also
        // dropping the combinations collected in earlier rounds.
        if (mc.literals.isEmpty()) return new CMarkovChains();
      }

      if (mc != null) mcs.orMarkov(mc);

      // and now up to the next permutation of the positions of the not fixed literals
      li = mca.literals.size() - 2;
      done = true;
      perm: while (li >= 0) {
        if (map[li]) {
          li--;
          continue;
        }
        pos[li]++;
        if (pos[li] > li + literals.size()) {
          li--;
          continue;
        }
        done = false;
        // following not fixed literals come directly behind, fixed ones must stay behind
        for (int n = li+1; n < mca.literals.size(); n++) {
          if (!map[n]) pos[n] = pos[n-1] + 1;
          else if (pos[n] <= pos[n-1]) {
            li--;
            done = true;
            continue perm;
          }
        }
        break;
      }
    } while (!done);
    return mcs;
  }

  // creates one chain for each literal of this chain containing its negation;
  // returns null if a literal is not a condition
  final CMarkovChains toNegatedChains() {

    CMarkovChain c1;
    CMarkovChains ret;
    CLiteral lit;

    ret = new CMarkovChains();

    // these chains have only one element with negated conditions
    for (Iterator it1 = literals.iterator(); it1.hasNext();) {
      // Returning null drops the chains built so far.
      if (!(lit = (CLiteral)it1.next()).isCondition()) return null;

      c1 = new CMarkovChain(1, literalPairs, contribUnavailability, contribOccurrenceRate);
      c1.addLiteral(lit.createNegated(literalPairs));
      ret.addChain(c1);
    }

    return ret;
  }

  // combines the events of this chain from 'npmaxa' with those of 'dip' from 'npmaxb';
  // each event is kept together with its following conditions
  final ArrayList combineChains(int npmaxa, final CMarkovChain dip, int npmaxb) {

    int na, nb;
    ArrayList mcl, ret;

    ret = new ArrayList();

    // count the conditions following the event at 'npmaxa'
    for (na = 0; (literals.size() > npmaxa + na + 1) && ((CLiteral)literals.get(npmaxa + na + 1)).isCondition(); na++) {}

    if (literals.size() > npmaxa + 1 + na) {
      mcl = combineChains(npmaxa + 1 + na, dip, npmaxb);
      appendCombinations(mcl, npmaxa, ret, na);
    }
    else addBranchChains(npmaxa, dip, npmaxb, ret, na);

    // now the same way with the event of 'dip' first
    for (nb = 0; (dip.literals.size() > npmaxb + nb + 1) && ((CLiteral)dip.literals.get(npmaxb + nb + 1)).isCondition(); nb++) {}

    if (dip.literals.size() > npmaxb + 1 + nb) {
      mcl = dip.combineChains(npmaxb + 1 + nb, this, npmaxa);
      dip.appendCombinations(mcl, npmaxb, ret, nb);
    }
    else dip.addBranchChains(npmaxb, this, npmaxa, ret, nb);

    return ret;
  }

  // puts the event at 'npmaxa' and its 'canz' following conditions in front of each combination in 'mcl'
  // and adds the results to 'ret'
  private void appendCombinations(ArrayList mcl, int npmaxa, ArrayList ret, int canz) {

    CMarkovChain mcret;

    for (int i = 0; i < mcl.size(); i++) {
      CMarkovChain mc = (CMarkovChain)mcl.get(i);
      // The contributions come from the tail combination.
      mcret = new CMarkovChain(2 + mc.literals.size(), literalPairs, mc.contribUnavailability, mc.contribOccurrenceRate);
      mcret.literals.add(literals.get(npmaxa));
      for (int c = 1; c <= canz; c++) mcret.literals.add(literals.get(npmaxa + c));
      mcret.addLiteralsFrom(mc, 0);
      // The chain is empty only if addLiteralsFrom met a repeated event or a negation.
      if (!mcret.literals.isEmpty()) ret.add(mcret);
    }
  }

  // adds a chain with the event at 'npmaxa' and its 'canz' following conditions and, if this chain
  // contributes to nothing, the same chain followed by the literals of 'dip' from 'npmaxb'
  private void addBranchChains(int npmaxa, final CMarkovChain dip, int npmaxb, ArrayList vl, int canz) {

    CMarkovChain mcb, mcbb;

    // now create the resulting chain of markov chains
    mcb = new CMarkovChain(literalPairs, contribUnavailability, contribOccurrenceRate);
    mcb.literals.add(literals.get(npmaxa));

    for (int c = 1; c <= canz; c++) {
      mcb.literals.add(literals.get(npmaxa + c));
    }
    vl.add(mcb);      // first sequence is just the event with its conditions

    // Only a chain that contributes to nothing gets a second variant continuing with the rest of
    // dip. That variant takes dip's contributions and is dropped if addLiteralsFrom cleared it.
    if ((contribOccurrenceRate == false) && (contribUnavailability == false)) {
      mcbb = new CMarkovChain(mcb);
      mcbb.literals.ensureCapacity(2 + dip.literals.size() - npmaxb);
      mcbb.addLiteralsFrom(dip, npmaxb);
      if (!mcbb.literals.isEmpty()) {
        mcbb.contribUnavailability = dip.contribUnavailability;
        mcbb.contribOccurrenceRate = dip.contribOccurrenceRate;
        vl.add(mcbb);
      }
    }
  }

  // adds the literals of 'dip' from index 'npmaxb' to this chain;
  // conditions already contained are skipped, a repeated event or a negated literal clears this chain
  private void addLiteralsFrom(final CMarkovChain dip, int npmaxb) {

    CLiteral lit;

    while (npmaxb < dip.literals.size()) {
      lit = (CLiteral)dip.literals.get(npmaxb);
      // Repeated conditions are skipped. A repeated event, or a literal whose negation is present,
      // clears the chain, and callers drop empty chains.
      if (literals.contains(lit)) {
        if (lit.isCondition() == false) {
          literals.clear(); return;
        }
      }
      else {
        if (literals.contains(dip.literalPairs.getNegatedLiteral(lit))) {
          literals.clear(); return;
        }
        literals.add(lit);
      }
      npmaxb++;
    }
  }

  // checks that the conditions following an event in 'dip' directly follow
  // the same event in this markov chain, in the same order
  private boolean matchesConditions(final CMarkovChain dip) {

    int ipa, ipb, ipb2;

    for (ipa = 0; ipa < dip.literals.size()-1; ipa++) {

      if (((CLiteral)dip.literals.get(ipa+1)).isCondition() == false) continue;

      // now there must be the same conditions behind the event in this chain as in dip
      ipb2 = literals.indexOf(dip.literals.get(ipa));
      ipb = 1;

      do {
        if (literals.get(ipb2+ipb) != dip.literals.get(ipa+ipb)) return false;
        ipb++;
        if ((ipa+ipb) >= dip.literals.size()) return true;
      } while (((CLiteral)dip.literals.get(ipa+ipb)).isCondition());
      // Skips the conditions just checked.
      ipa += ipb - 1;
    }

    return true;
  }

  /** relation of chain ch1 to chain ch2 found by testRelation */
  public enum TestRelationResult { EQUAL, EQUAL_CH1_PREF, EQUAL_CH2_PREF, CH1MORECOND, CH2MORECOND,
    CH1APPENDED, CH2APPENDED, CH1COND_MISSING, CH2COND_MISSING, CH1INSERTIONS_ONLY, CH2INSERTIONS_ONLY,
    DIFFERENT }

}
