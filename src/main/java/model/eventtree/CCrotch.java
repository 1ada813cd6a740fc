package model.eventtree;

import java.util.ArrayList;

import model.CEvent;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A branch point of an event tree on a condition. Edge i below the last belongs to case i of the
 * condition, the last edge to the default case. An "always" crotch has a single edge of
 * probability 1.
 */
public class CCrotch extends CEvent implements IConsequence {

    final CCondition condition;

    ArrayList consequences = new ArrayList();

    boolean always = false;

    CCrotch parent = null;

    CCrotch(final CEventTree tree, final CCondition cond, final boolean alw) {
        super(tree);
        condition = cond;
        always = alw;
    }

    /**
     * Load the crotch itself; the tree adds its consequences.
     */
    CCrotch(final CEventTree tree, final Element e, final IVisParamsLoader loader, final CCondition cond) {
        super(tree, e, CEventTree.ETNS, loader);
        condition = cond;
        always = Boolean.parseBoolean(e.getAttributeValue("always"));
    }

    final void add(final int i, final IConsequence c) {
        consequences.add(i, c);
        CEventTree.setParent(c, this);
    }

    /**
     * Replace the list of consequences.
     */
    final void setConsequences(final ArrayList l) {
        consequences = l;
        for (Object c : l) {
            CEventTree.setParent((IConsequence) c, this);
        }
    }

    /**
     * @return the number of edges this crotch must have.
     */
    final int getNEdgesNeeded() {
        return always ? 1 : condition.getNCases() + 1;
    }

    final Element toElement(final Namespace ns) {
        // The presenter gives crotch parameters to elements whose name starts with "graph".
        final Element e = super.toElement(ns, "graph");
        e.setAttribute("condition", condition.getName());
        if (always) {
            e.setAttribute("always", "true");
        }
        for (Object c : consequences) {
            e.addContent(CEventTree.toElement((IConsequence) c));
        }
        return e;
    }

    public final CCondition getCondition() {
        return condition;
    }

    public final int getNConsequences() {
        return consequences.size();
    }

    public final IConsequence getConsequence(final int i) {
        return (IConsequence) consequences.get(i);
    }

    /**
     * @return the index of the consequence, or -1.
     */
    public final int getConsequenceIdx(final IConsequence c) {
        return consequences.indexOf(c);
    }

    @Override
    public final CCrotch getParentCrotch() {
        return parent;
    }

    public final boolean isAlways() {
        return always;
    }

    /**
     * Set or clear "always". Setting keeps only the default (last) edge; clearing gives each case
     * a copy of the remaining subtree.
     * @param b the new value.
     * @return an EditReturn.
     */
    public final EditReturn setAlways(final boolean b) {
        if (b == always) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        final CEventTree tree = (CEventTree) owningModel;
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(tree);
        final IConsequence kept = getConsequence(consequences.size() - 1);
        consequences = new ArrayList();
        add(0, kept);
        always = b;
        for (int i = consequences.size(); i < getNEdgesNeeded(); i++) {
            add(i - 1, CEventTree.copyOf(kept));
        }
        return tree.edited(u);
    }

    /**
     * Replace consequence i by another of the same kind (a damage, or a crotch on the same
     * condition).
     * @param i index of the edge.
     * @param c the new consequence.
     * @return an EditReturn.
     */
    public final EditReturn setConsequence(final int i, final IConsequence c) {
        if ((i < 0) || (i >= consequences.size()) || (c == null)) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No such consequence.", null);
        }
        final IConsequence old = getConsequence(i);
        if (old == c) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        if ((c instanceof CDamage) != (old instanceof CDamage)
                || ((c instanceof CCrotch) && (((CCrotch) c).condition != ((CCrotch) old).condition))) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "The consequence does not fit here.", null);
        }
        final CEventTree tree = (CEventTree) owningModel;
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(tree);
        consequences.set(i, c);
        CEventTree.setParent(c, this);
        return tree.edited(u);
    }

    @Override
    public final String getName() {
        return condition.getName();
    }

    @Override
    public final String getDescription(final String language) {
        return condition.getDescription(language);
    }
}
