package model.eventtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import model.CGenericBasicEvent;
import model.CLibrary;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CProject$EventTreeModes;
import model.CSystemModel;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.ProgressMonitor;
import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * An event tree: starting from an initiating event of a given frequency, each condition (column)
 * branches the paths into its cases, and each path ends in a damage. In risk mode the evaluation
 * gives the risk from the actual frequency; in THR mode it gives the tolerable hazard rate (THR)
 * from the accepted maximum risk. Every path has one crotch per condition, in column order.
 */
public final class CEventTree extends CModel {

    public static final Namespace ETNS = Namespace.getNamespace("fteventtreens");

    /**
     * Conditions in column order.
     */
    ArrayList conditions = new ArrayList();

    ArrayList genericDamages = new ArrayList();

    /**
     * The first crotch, or the single damage of a tree without conditions.
     */
    IConsequence root;

    /**
     * Frequency of the initiating event [/h], input in risk mode.
     */
    double actFrequency = 1.0;

    /**
     * Accepted maximum risk [DE/h], input in THR mode.
     */
    double maxRisk = 1.0;

    private double risk = -1;

    private double thr = -1;

    /**
     * Create a new event tree that holds a single damage of the generic damage "Damage".
     * @param pack the package.
     * @param name the name.
     */
    public CEventTree(final CPackage pack, final String name) {
        super(pack, name);
        if (status != CProject.CreationStates.OK) {
            return;
        }
        final CGenericDamage gd = new CGenericDamage(this, "Damage");
        genericDamages.add(gd);
        root = new CDamage(this, gd);
    }

    /**
     * Load an event tree from its model file.
     * @param pack the package.
     * @param xe the root element of the file.
     * @param name the name.
     * @param loader loader of the visualization parameters.
     */
    public CEventTree(final CPackage pack, final Element xe, final String name, final IVisParamsLoader loader) {
        super(pack, xe, name);
        if (status != CProject.CreationStates.OK) {
            return;
        }
        if (!loadFromXml(xe, loader)) {
            status = CProject.CreationStates.NOK;
            pack.removeModel(this);
        }
    }

    /**
     * Read the tree again from its element and drop the results.
     * @return false if the element cannot be read.
     */
    public boolean reload(final Element xe, final IVisParamsLoader loader) {
        if (!super.reload(xe)) {
            return false;
        }
        resetP();
        return loadFromXml(xe, loader);
    }

    private boolean loadFromXml(final Element xe, final IVisParamsLoader loader) {
        final ArrayList conds = new ArrayList();
        final ArrayList gds = new ArrayList();
        double af = 1.0;
        double mr = 1.0;
        for (Element data : xe.getChildren("data", ETNS)) {
            final String key = data.getAttributeValue("key");
            if ("ACTFREQUENCY".equalsIgnoreCase(key)) {
                af = Conversions.s2d(data.getText(), 1.0);
            } else if ("MAXRISK".equalsIgnoreCase(key)) {
                mr = Conversions.s2d(data.getText(), 1.0);
            }
        }
        conditions = conds;
        genericDamages = gds;
        for (Element e : xe.getChildren("condition", ETNS)) {
            final CCondition c = new CCondition(this, e, ETNS, loader);
            // A condition without a name has no case list.
            if (c.cases == null) {
                continue;
            }
            if (getCondition(c.getName()) != null) {
                LoaderInfoString.addText("Error: Condition " + c.getName() + " exists twice in event tree " + name + ".");
                continue;
            }
            conds.add(c);
        }
        for (Element e : xe.getChildren("genericDamage", ETNS)) {
            final String n = e.getAttributeValue("name");
            if ((n != null) && (getGenericDamage(n) == null)) {
                gds.add(new CGenericDamage(this, e));
            }
        }
        IConsequence r = null;
        for (Element e : xe.getChildren()) {
            if (e.getNamespace().equals(ETNS) && (e.getName().equals("graph") || e.getName().equals("damage"))) {
                r = loadConsequence(e, 0, loader);
                break;
            }
        }
        if (r == null) {
            LoaderInfoString.addText("Error: The structure of event tree " + name + " does not match its conditions and cases.");
            return false;
        }
        root = r;
        setParent(r, null);
        actFrequency = af;
        maxRisk = mr;
        return true;
    }

    /**
     * Load the consequence in column depth (0 = first condition).
     * @return null if it does not fit the conditions.
     */
    private IConsequence loadConsequence(final Element e, final int depth, final IVisParamsLoader loader) {
        if (e.getName().equals("damage")) {
            final String n = e.getAttributeValue("name");
            if ((depth != conditions.size()) || (n == null)) {
                return null;
            }
            CGenericDamage gd = getGenericDamage(n);
            if (gd == null) {
                LoaderInfoString.addText("Warning: Generic damage " + n + " was missing in event tree " + name + ". Created it.");
                gd = new CGenericDamage(this, n);
                genericDamages.add(gd);
            }
            return new CDamage(this, e, loader, gd);
        }
        if ((depth >= conditions.size())
                || !((CCondition) conditions.get(depth)).getName().equals(e.getAttributeValue("condition"))) {
            return null;
        }
        final CCrotch cr = new CCrotch(this, e, loader, (CCondition) conditions.get(depth));
        for (Element c : e.getChildren()) {
            if (c.getName().equals("graph") || c.getName().equals("damage")) {
                final IConsequence con = loadConsequence(c, depth + 1, loader);
                if (con == null) {
                    return null;
                }
                cr.add(cr.getNConsequences(), con);
            }
        }
        return (cr.getNConsequences() == cr.getNEdgesNeeded()) ? cr : null;
    }

    @Override
    public Element marshalToXml(final String ref) {
        final Element xe = new Element("eventtree", ETNS);
        super.marshalToXml(xe, ref);
        Element data = new Element("data", ETNS);
        data.setAttribute("key", "ACTFREQUENCY");
        data.setText(Double.toString(actFrequency));
        xe.addContent(data);
        data = new Element("data", ETNS);
        data.setAttribute("key", "MAXRISK");
        data.setText(Double.toString(maxRisk));
        xe.addContent(data);
        for (Object c : conditions) {
            xe.addContent(((CCondition) c).toElement(name, ETNS));
        }
        for (Object gd : genericDamages) {
            xe.addContent(((CGenericDamage) gd).toElement(ETNS));
        }
        xe.addContent(toElement(root));
        return xe;
    }

    static Element toElement(final IConsequence c) {
        return (c instanceof CCrotch) ? ((CCrotch) c).toElement(ETNS) : ((CDamage) c).toElement(ETNS);
    }

    static void setParent(final IConsequence c, final CCrotch p) {
        if (c instanceof CCrotch) {
            ((CCrotch) c).parent = p;
        } else {
            ((CDamage) c).parent = p;
        }
    }

    /**
     * @return a deep copy of the subtree c (crotches and damages, without parent).
     */
    static IConsequence copyOf(final IConsequence c) {
        if (c instanceof CDamage) {
            return new CDamage((CDamage) c);
        }
        final CCrotch o = (CCrotch) c;
        final CCrotch n = new CCrotch((CEventTree) o.getOwningModel(), o.condition, o.always);
        for (Object x : o.consequences) {
            n.add(n.getNConsequences(), copyOf((IConsequence) x));
        }
        return n;
    }

    /**
     * Collect c and everything below it, parents before children.
     */
    static void collect(final IConsequence c, final ArrayList out) {
        out.add(c);
        if (c instanceof CCrotch) {
            for (Object x : ((CCrotch) c).consequences) {
                collect((IConsequence) x, out);
            }
        }
    }

    private ArrayList crotchesOf(final CCondition cond) {
        final ArrayList all = new ArrayList();
        final ArrayList result = new ArrayList();
        collect(root, all);
        for (Object c : all) {
            if ((c instanceof CCrotch) && (((CCrotch) c).condition == cond)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Put n where old is (as root or under old's parent).
     */
    private void replace(final IConsequence old, final IConsequence n) {
        final CCrotch p = old.getParentCrotch();
        if (p == null) {
            root = n;
        } else {
            p.consequences.set(p.consequences.indexOf(old), n);
        }
        setParent(n, p);
    }

    /**
     * Finish an edit: mark the tree changed and its values invalid.
     */
    final EditReturn edited(final IUndo u) {
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", u);
    }

    private static EditReturn refused(final String text) {
        return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, text, null);
    }

    /////////////////////////
    // Structure edits

    /**
     * Add a case to a condition; each crotch of the condition that is not "always" gets a new edge
     * at the same place, leading to a copy of its default subtree.
     * @param cond the condition.
     * @param c the new case.
     * @param pos index of the new case; -1 appends it.
     * @return an EditReturn.
     */
    public EditReturn addCase(final CCondition cond, final CCase c, final int pos) {
        if (!conditions.contains(cond) || (c == null) || (c.getGenericBasicEvent() == null)) {
            return refused("Cannot add this case.");
        }
        if (cond.cases.contains(c)) {
            return refused("The case already exists.");
        }
        final int i = ((pos < 0) || (pos > cond.getNCases())) ? cond.getNCases() : pos;
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        // Only 'condition' events may serve as cases.
        c.getGenericBasicEvent().setConditionEvent(true);
        for (Object o : crotchesOf(cond)) {
            final CCrotch cr = (CCrotch) o;
            if (!cr.always) {
                cr.add(i, copyOf(cr.getConsequence(cr.getNConsequences() - 1)));
            }
        }
        cond.cases.add(i, c);
        return edited(u);
    }

    /**
     * Remove a case and its edge in every crotch of the condition that is not "always".
     * @return an EditReturn.
     */
    public EditReturn removeCase(final CCondition cond, final CCase c) {
        final int i = conditions.contains(cond) ? cond.indexOfCase(c) : -1;
        if (i < 0) {
            return refused("Cannot find this case.");
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        for (Object o : crotchesOf(cond)) {
            if (!((CCrotch) o).always) {
                ((CCrotch) o).consequences.remove(i);
            }
        }
        cond.cases.remove(i);
        return edited(u);
    }

    /**
     * Insert a condition right of an existing one, or as the last one if existing is null. Every
     * path gets a crotch on the new condition.
     * @return an EditReturn.
     */
    public EditReturn insertCondition(final CCondition existing, final CCondition newCond) {
        if ((newCond == null) || (newCond.cases == null) || conditions.contains(newCond)
                || ((existing != null) && !conditions.contains(existing))) {
            return refused("Cannot add this condition.");
        }
        if (getCondition(newCond.getName()) != null) {
            return refused("A condition with this name already exists in this event tree.");
        }
        final int k = (existing == null) ? conditions.size() : conditions.indexOf(existing) + 1;
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        // the consequences in column k get a crotch on the new condition in front of them
        final ArrayList targets = new ArrayList();
        if (k == 0) {
            targets.add(root);
        } else {
            for (Object cr : crotchesOf((CCondition) conditions.get(k - 1))) {
                targets.addAll(((CCrotch) cr).consequences);
            }
        }
        for (Object o : targets) {
            final IConsequence c = (IConsequence) o;
            final CCrotch w = new CCrotch(this, newCond, false);
            replace(c, w);
            for (int i = 0; i < newCond.getNCases(); i++) {
                w.add(i, copyOf(c));
            }
            w.add(w.getNConsequences(), c);
        }
        conditions.add(k, newCond);
        return edited(u);
    }

    /**
     * Remove a condition without cases; each of its crotches is replaced by its single consequence.
     * @return an EditReturn.
     */
    public EditReturn removeCondition(final CCondition cond) {
        if (!conditions.contains(cond)) {
            return refused("Cannot find this condition.");
        }
        if (cond.getNCases() != 0) {
            return refused("Condition contains at least one case. Delete all cases first.");
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        for (Object cr : crotchesOf(cond)) {
            replace((CCrotch) cr, ((CCrotch) cr).getConsequence(0));
        }
        conditions.remove(cond);
        return edited(u);
    }

    /**
     * Swap a condition with its left neighbour. The paths keep their probabilities and damages: a
     * crotch A on the left condition with crotches B_i on this one, whose edge j leads to C_ij,
     * becomes a crotch on this condition whose edge j leads to a crotch on the left condition
     * whose edge i leads to C_ij. The first B and A themselves are reused.
     * @return an EditReturn.
     */
    public EditReturn shiftConditionLeft(final CCondition cond) {
        final int k = conditions.indexOf(cond);
        if (k < 1) {
            return refused("Cannot move the first condition to the left.");
        }
        final CCondition left = (CCondition) conditions.get(k - 1);
        final ArrayList as = crotchesOf(left);
        for (Object a : as) {
            for (Object b : ((CCrotch) a).consequences) {
                if (((CCrotch) b).always != ((CCrotch) ((CCrotch) a).getConsequence(0)).always) {
                    return refused("Cannot move: 'always' differs between crotches of condition " + cond.getName() + " after one crotch of " + left.getName() + ".");
                }
            }
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        for (Object o : as) {
            final CCrotch a = (CCrotch) o;
            final ArrayList bs = a.consequences;
            final CCrotch top = (CCrotch) bs.get(0);
            final ArrayList rows = new ArrayList();
            for (Object b : bs) {
                rows.add(((CCrotch) b).consequences);
            }
            replace(a, top);
            final ArrayList mids = new ArrayList();
            for (int j = 0; j < top.getNConsequences(); j++) {
                final CCrotch m = (j == 0) ? a : new CCrotch(this, left, a.always);
                final ArrayList edges = new ArrayList();
                for (Object row : rows) {
                    edges.add(((ArrayList) row).get(j));
                }
                m.setConsequences(edges);
                mids.add(m);
            }
            top.setConsequences(mids);
        }
        conditions.set(k - 1, cond);
        conditions.set(k, left);
        return edited(u);
    }

    /**
     * Swap a condition with its right neighbour.
     * @return an EditReturn.
     */
    public EditReturn shiftConditionRight(final CCondition cond) {
        final int k = conditions.indexOf(cond);
        if ((k < 0) || (k + 1 >= conditions.size())) {
            return refused("Cannot move the last condition to the right.");
        }
        return shiftConditionLeft((CCondition) conditions.get(k + 1));
    }

    /**
     * @param gd a new generic damage with a name not used in this tree.
     * @return an EditReturn.
     */
    public EditReturn addGenericDamage(final CGenericDamage gd) {
        if ((gd == null) || (gd.getName() == null) || (getGenericDamage(gd.getName()) != null)) {
            return refused("A damage with this name already exists.");
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        genericDamages.add(gd);
        return edited(u);
    }

    /**
     * @param f frequency of the initiating event [/h], used in risk mode.
     * @return an EditReturn.
     */
    public EditReturn setActFrequency(final double f) {
        if (f == actFrequency) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        if (!(f >= 0)) {
            return refused("The frequency must not be negative.");
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        actFrequency = f;
        return edited(u);
    }

    /**
     * @param r accepted maximum risk [DE/h], used in THR mode.
     * @return an EditReturn.
     */
    public EditReturn setMaxRisk(final double r) {
        if (r == maxRisk) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        if (!(r >= 0)) {
            return refused("The accepted risk must not be negative.");
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(this);
        maxRisk = r;
        return edited(u);
    }

    /////////////////////////
    // Queries

    public IConsequence getFirstConsequence() {
        return root;
    }

    public int getNConditions() {
        return conditions.size();
    }

    /**
     * @param i column index, 0 = first condition.
     */
    public CCondition getCondition(final int i) {
        return (CCondition) conditions.get(i);
    }

    /**
     * @return the condition of that name, or null.
     */
    public CCondition getCondition(final String n) {
        for (Object c : conditions) {
            if (((CCondition) c).getName().equals(n)) {
                return (CCondition) c;
            }
        }
        return null;
    }

    /**
     * @return the condition holding the case, or null.
     */
    public CCondition getConditionOfCase(final CCase c) {
        for (Object cond : conditions) {
            if (((CCondition) cond).indexOfCase(c) >= 0) {
                return (CCondition) cond;
            }
        }
        return null;
    }

    /**
     * @return the generic damage of that name, or null.
     */
    public CGenericDamage getGenericDamage(final String n) {
        for (Object gd : genericDamages) {
            if (((CGenericDamage) gd).getName().equals(n)) {
                return (CGenericDamage) gd;
            }
        }
        return null;
    }

    /**
     * @return sorted names of the generic damages.
     */
    public ArrayList getGenericDamageNames() {
        final ArrayList names = new ArrayList();
        for (Object gd : genericDamages) {
            names.add(((CGenericDamage) gd).getName());
        }
        Collections.sort(names);
        return names;
    }

    public double getActFrequency() {
        return actFrequency;
    }

    public double getMaxRisk() {
        return maxRisk;
    }

    /**
     * @return risk [DE/h] of the last evaluation in risk mode.
     */
    public double getRisk() {
        return risk;
    }

    /**
     * @return THR [/h] of the last evaluation in THR mode.
     */
    public double getTHR() {
        return thr;
    }

    /////////////////////////
    // Generic basic events

    @Override
    public String updateGBEreferences() {
        String s = "";
        for (Object c : conditions) {
            s += ((CCondition) c).updateGBEreferences();
        }
        return s;
    }

    @Override
    public HashSet getLocallyUsedGBEs() {
        final HashSet set = new HashSet();
        for (Object c : conditions) {
            ((CCondition) c).collectGenericBasicEvents(set);
        }
        return set;
    }

    @Override
    public HashSet getLocallyUsedGBEs(final CLibrary lib) {
        final HashSet set = new HashSet();
        for (Iterator it = getLocallyUsedGBEs().iterator(); it.hasNext();) {
            final CGenericBasicEvent gbe = (CGenericBasicEvent) it.next();
            if (gbe.getLibrary() == lib) {
                set.add(gbe);
            }
        }
        return set;
    }

    @Override
    public boolean hasLinkTo(final CModel other) {
        for (Iterator it = getLocallyUsedGBEs().iterator(); it.hasNext();) {
            final CGenericBasicEvent gbe = (CGenericBasicEvent) it.next();
            if (gbe.isLink() && (gbe.getLinkedSystemModel() == other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasReferenceTo(final CGenericBasicEvent gbe) {
        return getLocallyUsedGBEs().contains(gbe);
    }

    @Override
    public void updateBEsNameReminders() {
        for (Object c : conditions) {
            ((CCondition) c).updateBEsNameReminders();
        }
    }

    /////////////////////////
    // Evaluation

    /**
     * Evaluate the tree. With S = sum over damages of path probability x severity, risk mode gives
     * risk = actual frequency x S, THR mode gives THR = accepted risk / S; each damage gets its path
     * risk (frequency or THR x path probability x severity).
     * @param pm the progress monitor.
     * @return true on success.
     */
    public boolean calcSteadyState(final ProgressMonitor pm) {
        if (pm == null) {
            return false;
        }
        if (!evaluateGBEs(getLocallyUsedGBEs(), pm, CSystemModel.EvaluationModes.STEADYSTATE, getProject().getSystemLifeTime())) {
            return false;
        }
        final double s = sumPaths(root, 1.0, -1);
        if (s < 0) {
            TextOutput.addText("Error in event tree '" + name + "': the case probabilities of a condition are not valid or sum up to more than 1.", TextCategories.Error);
            return false;
        }
        final double f;
        if (getProject().getEventTreeMode() == CProject$EventTreeModes.CALC_RISK) {
            f = actFrequency;
            risk = f * s;
        } else {
            if (s == 0) {
                TextOutput.addText("Error in event tree '" + name + "': no path leads to a damage of severity > 0, so the THR is unbounded.", TextCategories.Error);
                return false;
            }
            f = maxRisk / s;
            thr = f;
        }
        sumPaths(root, 1.0, f);
        setValuesValid();
        return true;
    }

    /**
     * @param c the subtree.
     * @param p probability of the path to c.
     * @param f frequency of the paths; if not negative, each damage gets its path risk.
     * @return sum of path probability x severity over the damages of c, or -1 if a probability is
     *  not valid.
     */
    private double sumPaths(final IConsequence c, final double p, final double f) {
        if (c instanceof CDamage) {
            final CDamage d = (CDamage) c;
            if (f >= 0) {
                d.pathRisk = f * p * d.getSeverity();
            }
            return p * d.getSeverity();
        }
        final CCrotch cr = (CCrotch) c;
        double s = 0;
        for (int i = 0; i < cr.getNConsequences(); i++) {
            final double q = cr.always ? 1.0 : cr.condition.getCaseQ(i);
            final double r = (q < 0) ? -1 : sumPaths(cr.getConsequence(i), p * q, f);
            if (r < 0) {
                return -1;
            }
            s += r;
        }
        return s;
    }
}
