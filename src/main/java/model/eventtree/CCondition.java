package model.eventtree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model.CEvent$ConstructionStates;
import model.CIntlDescriptions;
import model.CProject;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * This class represents a condition in the sense of classical event tree
 * theory. Event trees consist of branchings on such conditions. Branches from
 * a branch point for a condition are cases of this condition.
 *
 */
public final class CCondition {
    /**
     * A condition is identified by its name. Names must be unique within an
     * event tree.
     */
    String name = "";

    // different descriptions in different languages
    private CIntlDescriptions descriptions = new CIntlDescriptions();

    /**
     * The cases of the condition, i.e. the different situations under which
     *  different things may happen.
     */
    ArrayList cases;

    /**
     * This is the event tree which controls this condition.
     */
    private final CEventTree eventTree;

    /**
     * Set by changing operations.
     */
    private boolean changed = false;

    /**
     * Create a new, empty condition with the given name for the given
     * event tree.
     * @param m the event tree.
     * @param n the name of the new condition.
     */
    public CCondition(final CEventTree m, final String n) {
        // With a null tree the condition keeps an empty name and gets no case list.
        eventTree = m;
        if (eventTree == null) {
            return;
        }
        name = n;
        cases = new ArrayList();
    }
    
    /**
     * Load a condition from l, a JDOM element.
     * @param l the Element.
     * @param jdomNamespace The JDOM namespace.
     * @param m the event tree the condition belongs to.
     * @param loader object for eventualy loading visualization parameters.
     */
    @SuppressWarnings("unchecked")
    CCondition(final CEventTree m, final Element l, final Namespace jdomNamespace,
            final IVisParamsLoader loader) {
        eventTree = m;
        if (eventTree == null) {
            return;
        }
        // A missing or empty name stops loading here, so the condition is left with no case list
        // and no descriptions.
        name = l.getAttributeValue("name");
        if (name == null) {
            LoaderInfoString.addText("Error: Condition with no name.");
            return;
        }
        if (name.isEmpty()) {
            LoaderInfoString.addText("Error: Condition with empty name string. ");
            return;
        }

        // Now make the CIntlDescriptions object.
        Element desc = l.getChild("intlDescriptions", CProject.getCommonNamespace());
        // The intlDescriptions element, in the common namespace, takes precedence. The single desc
        // element in the tree's namespace is read only when it is absent.
        if (desc != null) {
            descriptions = new CIntlDescriptions(desc);
        } else { // old
            desc = l.getChild("desc", jdomNamespace);
            if (desc != null) {
                descriptions.setFirstDescription(desc.getText());
            }
        }

        List cc = l.getChildren("case", jdomNamespace);
        if (cc.isEmpty()) {
            LoaderInfoString.addText("Warning: Condition " + name + " has no data.");
        }
        // A condition without case elements still gets an empty, non-null list.
        cases = new ArrayList(cc.size() + 2);
        for (Element casx : (List<Element>) cc) {
            CCase ccase = new CCase(eventTree, casx, jdomNamespace, loader);
            // Cases whose construction ends as NOK are dropped, and a warning is logged for each
            // one. The remaining cases keep their file order.
            if (ccase.getStatus() == CEvent$ConstructionStates.NOK) {
                LoaderInfoString.addText("Warning: In Condition " + name
                        + " at least one case could not be loaded.");
            } else {
                cases.add(ccase);
            }
        }
    }

    /**
     * Create a child of the XML tree (JDOM) representing this object (ready
     *  for marshalling).
     * @param treeName not used.
     * @param jdomNamespace used namespace.
     * @return the Element representing this object.
     */
    final Element toElement(final String treeName, final Namespace jdomNamespace) {
        final Element condition = new Element("condition", jdomNamespace);
        condition.setAttribute("name", name);
        // the newer CIntlDescription object
        condition.addContent(descriptions.marshalToXml());
        // the old, simple desc
        final Element desc = new Element("desc", jdomNamespace);
        // Both description forms are written. The loader reads desc only when intlDescriptions is
        // missing.
        desc.setText(descriptions.getFirstDescription());
        condition.addContent(desc);
        for (CCase cc : (ArrayList<CCase>) cases) {
            condition.addContent(cc.toElement(jdomNamespace, ""));
        }
        // Marshalling clears the flag, so the next successful setDescription notifies the event
        // tree again.
        changed = false;
        return condition;
    }

    /**
     * Set the name of the condition.
     *
     * @param s the new name string.
     * @return an EditReturn.
     */
    public final EditReturn setName(final String s) {
        // Setting the current name is reported as NOT_CHANGED and produces no undo object.
        if (s.equals(name)) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        // Names must stay unique within the event tree. A clash leaves the name unchanged.
        if (eventTree.getCondition(s) != null) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
                    "A condition with this name"
                    + " already exists in this event tree.", null);
        }
        // The undo object is built before the assignment, while name still holds the old value.
        CCondition$NameChangeUndo u = new CCondition$NameChangeUndo(this);
        name = s;
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", u);
    }

    /**
     * get the name of this condition.
     *
     * @return the name string.
     */
    public final String getName() {
        return name;
    }

    /**
     * link this CCondition to the  descriptions.
     *
     * @param languageKey
     * @param t the text which should be stored for the condition.
     * @return false on error,
     */
    public final boolean setDescription(final String languageKey, final String t) {
        if (descriptions.setDescription(languageKey, t)) {
            // The event tree is notified only on the first change after construction or the last
            // toElement call.
            if (!changed) {
                changed = true;
                eventTree.setChanged();
            }
            return true;
        }
        return false;
    }

    /**
     * Get the description for this condition.
     * @param languageKey
     * @return the description  of the condition or null if no such.
     */
    public final String getDescription(final String languageKey) {
        return descriptions.getDescription(languageKey);
    }

    /**
     * get a case of this condition.
     *
     * @param i index of the case in this Condition.
     * @return the Case or null if index to large. Numbers are 0...
     */
    public final CCase getCase(final int i) {
        // Any index at or past the end gives null.
        if (i >= cases.size()) {
            return null;
        }
        return (CCase) cases.get(i);
    }

    /**
     * get the number of cases in this condition.
     *
     * @return number of cases.
     */
    public final int getNCases() {
        return cases.size();
    }
    
    final int indexOfCase(final CCase c) {
        return cases.indexOf(c);
    }

    /**
     * @return i-th name , or default, if i is too large.
     */
    public final String getCaseName(final int i) {
        // Index getNCases() stands for the default case, whose name is always "default".
        if (i < cases.size()) {
            return (((CCase) cases.get(i)).getName());
        }
        return "default";
    }

    /**
     * Get the fraction of all case fractions (case q's) of cases of this
     * condition. If the last, i.e., the (default) case is called, the
     * Sum q-i is returned, i.e. (1-Sum q_i).
     *
     * @param n select case. 0: first. Max: Condition.getNCases()-1.
     *  getNCases of the CCondition is the default case.
     *
     * @return value of q or -1 on error.
     */
    public final double getCaseQ(final int n) {
        // Valid indexes run from 0 to getNCases(). The last one is the default case.
        if (n > cases.size()) {
            return -1;
        }
        if (n == cases.size()) {
            // The default case gets what the listed cases leave over. For example, cases with q
            // 0.2 and 0.3 give a default of 0.5. Any negative q makes the whole result -1.
            double sum = 1;
            for (CCase c : (ArrayList<CCase>) cases) {
                final double q = c.getQ_mean_all();
                if (q < 0) {
                    return -1;
                }
                sum -= q;
            }
            return sum;
        }
        return ((CCase) cases.get(n)).getQ_mean_all();
    }

    /**
     * Update the name reminders of all cases.
     */
    public final void updateBEsNameReminders() {
        for (CCase c : (ArrayList<CCase>) cases) {
            c.updateNameReminder();
        }
    }

    /**
     * For all CGenericBasicEvents do we collect model names for which
     * they are links.
     * @param m the HashSet in which the names will be collected.
     */
    final void collectLinkedModelNames(final HashSet m) {
        for (CCase c : (ArrayList<CCase>) cases) {
            if (c.getGenericBasicEvent().isLink()) {
                m.add(c.getGenericBasicEvent().getLinkedModelName());
            }
        }
    }

    /**
     * Collect references to all contained CGenericBasicEvents.
     *
     * @param m the HashSet object which will receive CGenericBasicEvents;
     * 
     */
    final void collectGenericBasicEvents(final HashSet m) {
        for (CCase ca : (ArrayList<CCase>) cases) {
            m.add(ca.getGenericBasicEvent());
        }
    }

    /**
     * Updates the GBE references of all cases.
     * @return the remarks of all cases, joined.
     */
    final String updateGBEreferences() {
        // The per-case reference strings are concatenated in case order with no separator.
        String erg = "";
        for (Iterator it = cases.iterator(); it.hasNext();) {
            erg += ((CCase) it.next()).updateGBEreference();
        }
        return erg;
    }

}
