/*
 * Snapshots an event tree before an edit and puts it back on undo. The constructor saves the
 * tree's root, copies of its condition and generic damage lists, each damage's severity and the
 * two tree values. It also saves, for each crotch and damage that collect gathers from the root,
 * its edges, "always" flag, generic damage and parent. Case lists are saved through one
 * CCondition$ChangeCasesUndo per condition. undo writes all of this back, then marks the tree
 * changed and calls resetP. The record must be built before the edit, as CCrotch and CDamage do,
 * because it holds the state from its construction.
 */
package model.eventtree;

import java.util.ArrayList;

import model.IUndo;

/**
 * The Undo class for every edit of an event tree except names and descriptions. The whole tree is
 * saved: conditions with their cases, generic damages with their severities, tree values, and for
 * each crotch and damage its edges, "always" flag, generic damage and parent.
 */
class CEventTree$ChangeTreeUndo implements IUndo {

    private CEventTree tree;
    private IConsequence root;
    private ArrayList conditions;
    private ArrayList caseUndos = new ArrayList();
    private ArrayList genericDamages;
    /**
     * severities.get(i) belongs to genericDamages.get(i), since both are filled in the same loop
     * order.
     */
    private ArrayList severities = new ArrayList();
    private double actFrequency;
    private double maxRisk;
    private ArrayList consequences = new ArrayList();
    /**
     * Holds one entry per item of consequences, at the same index: a crotch gets {edge list copy,
     * always, parent} and a damage gets {generic damage, parent}.
     */
    private ArrayList states = new ArrayList();

    CEventTree$ChangeTreeUndo(final CEventTree t) {
        tree = t;
        root = t.root;
        conditions = new ArrayList(t.conditions);
        for (Object c : conditions) {
            caseUndos.add(new CCondition$ChangeCasesUndo((CCondition) c));
        }
        genericDamages = new ArrayList(t.genericDamages);
        for (Object gd : genericDamages) {
            severities.add(((CGenericDamage) gd).severity);
        }
        actFrequency = t.actFrequency;
        maxRisk = t.maxRisk;
        CEventTree.collect(root, consequences);
        for (Object c : consequences) {
            if (c instanceof CCrotch) {
                final CCrotch cr = (CCrotch) c;
                // The edge list is copied because CCrotch.setConsequence changes it in place with
                // set; without the copy, the snapshot would change along with the crotch.
                states.add(new Object[] {new ArrayList(cr.consequences), cr.always, cr.parent});
            } else {
                final CDamage d = (CDamage) c;
                states.add(new Object[] {d.genericDamage, d.parent});
            }
        }
    }

    @Override
    public void undo() {
        tree.root = root;
        tree.conditions = conditions;
        for (Object u : caseUndos) {
            ((CCondition$ChangeCasesUndo) u).undo();
        }
        tree.genericDamages = genericDamages;
        for (int i = 0; i < genericDamages.size(); i++) {
            ((CGenericDamage) genericDamages.get(i)).severity = (Double) severities.get(i);
        }
        tree.actFrequency = actFrequency;
        tree.maxRisk = maxRisk;
        for (int i = 0; i < consequences.size(); i++) {
            final Object[] s = (Object[]) states.get(i);
            if (consequences.get(i) instanceof CCrotch) {
                final CCrotch cr = (CCrotch) consequences.get(i);
                cr.consequences = (ArrayList) s[0];
                cr.always = (Boolean) s[1];
                cr.parent = (CCrotch) s[2];
            } else {
                final CDamage d = (CDamage) consequences.get(i);
                d.genericDamage = (CGenericDamage) s[0];
                d.parent = (CCrotch) s[1];
            }
        }
        tree.setChanged();
        tree.resetP();
    }
}
