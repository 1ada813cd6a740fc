package model.eventtree;

import model.CEvent;
import model.CModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A leaf of an event tree: the damage at the end of a path. Its name, severity and descriptions are
 * those of its generic damage.
 */
public class CDamage extends CEvent implements IConsequence {

    CGenericDamage genericDamage;

    CCrotch parent = null;

    /**
     * Risk of the path ending here, set by the evaluation; -1 if not computed.
     */
    double pathRisk = -1;

    CDamage(final CEventTree tree, final CGenericDamage gd) {
        super(tree);
        genericDamage = gd;
    }

    /**
     * Load a damage; gd is the generic damage named in the element.
     */
    CDamage(final CEventTree tree, final Element e, final IVisParamsLoader loader, final CGenericDamage gd) {
        super(tree, e, CEventTree.ETNS, loader);
        genericDamage = gd;
    }

    /**
     * Copy a damage. The copy has no parent crotch and no path risk.
     * @param d the damage to copy.
     */
    public CDamage(final CDamage d) {
        super(d);
        genericDamage = d.genericDamage;
    }

    /**
     * @return a copy of this damage.
     */
    public CDamage duplicate() {
        return new CDamage(this);
    }

    /**
     * Moving a damage to another event tree binds it to the generic damage of the same name there;
     * if there is none, a copy of its generic damage is added to that tree.
     */
    @Override
    public boolean setOwningModel(final CModel model) {
        if (!super.setOwningModel(model)) {
            return false;
        }
        if (model instanceof CEventTree) {
            final CEventTree tree = (CEventTree) model;
            CGenericDamage gd = tree.getGenericDamage(genericDamage.getName());
            if (gd == null) {
                gd = new CGenericDamage(tree, genericDamage);
                tree.genericDamages.add(gd);
                tree.setChanged();
            }
            genericDamage = gd;
        }
        return true;
    }

    final Element toElement(final Namespace ns) {
        final Element e = super.toElement(ns, "damage");
        // The presenter gives damage parameters to elements whose id ends with "Damage".
        e.setAttribute("id", "Damage");
        e.setAttribute("name", genericDamage.getName());
        return e;
    }

    public final CGenericDamage getGenericDamage() {
        return genericDamage;
    }

    /**
     * @param gd the generic damage of the same event tree to use.
     * @return an EditReturn.
     */
    public final EditReturn setGenericDamage(final CGenericDamage gd) {
        if ((gd == null) || (gd == genericDamage)) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        final CEventTree tree = (CEventTree) owningModel;
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(tree);
        genericDamage = gd;
        return tree.edited(u);
    }

    @Override
    public final String getName() {
        return genericDamage.getName();
    }

    @Override
    public final String getDescription(final String language) {
        return genericDamage.getDescription(language);
    }

    /**
     * @return severity of the generic damage in DE.
     */
    public final double getSeverity() {
        return genericDamage.getSeverity();
    }

    /**
     * @return risk of the path to this damage in DE/h, or -1 if not computed.
     */
    public final double getPathRisk() {
        return pathRisk;
    }

    @Override
    public final CCrotch getParentCrotch() {
        return parent;
    }
}
