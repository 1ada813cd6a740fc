package model.eventtree;

import model.CIntlDescriptions;
import model.CProject;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A kind of damage of an event tree with its severity in damage equivalents (DE). Every damage of
 * the tree that uses it shares the severity and the descriptions.
 */
public class CGenericDamage {

    /**
     * Unique within the event tree.
     */
    final String name;

    /**
     * Severity in damage equivalents (DE).
     */
    double severity = 1.0;

    private CIntlDescriptions descriptions = new CIntlDescriptions();

    private final CEventTree eventTree;

    /**
     * Create a new generic damage of severity 1 DE.
     * @param t the event tree.
     * @param n the name.
     */
    public CGenericDamage(final CEventTree t, final String n) {
        eventTree = t;
        name = n;
    }

    /**
     * Copy a generic damage (name, severity, descriptions) into another event tree.
     */
    CGenericDamage(final CEventTree t, final CGenericDamage gd) {
        this(t, gd.name);
        severity = gd.severity;
        descriptions = new CIntlDescriptions(gd.descriptions);
    }

    /**
     * Load a generic damage; a missing or unreadable severity gives 1 DE.
     */
    CGenericDamage(final CEventTree t, final Element e) {
        this(t, e.getAttributeValue("name"));
        severity = Conversions.s2d(e.getAttributeValue("severity"), 1.0);
        final Element desc = e.getChild("intlDescriptions", CProject.getCommonNamespace());
        if (desc != null) {
            descriptions = new CIntlDescriptions(desc);
        }
    }

    final Element toElement(final Namespace ns) {
        final Element e = new Element("genericDamage", ns);
        e.setAttribute("name", name);
        e.setAttribute("severity", Double.toString(severity));
        e.addContent(descriptions.marshalToXml());
        return e;
    }

    public final String getName() {
        return name;
    }

    public final double getSeverity() {
        return severity;
    }

    /**
     * Set the severity of this generic damage, i.e. of every damage using it.
     * @param s the severity in DE; must not be negative.
     * @return an EditReturn.
     */
    public final EditReturn setSeverity(final double s) {
        if (s == severity) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        if (s < 0 || Double.isNaN(s)) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "The severity must not be negative.", null);
        }
        final CEventTree$ChangeTreeUndo u = new CEventTree$ChangeTreeUndo(eventTree);
        severity = s;
        return eventTree.edited(u);
    }

    /**
     * @param lang the language key.
     * @return the description in that language.
     */
    public final String getDescription(final String lang) {
        return descriptions.getDescription(lang);
    }

    /**
     * @param lang the language key.
     * @param text the description.
     * @return true if the description changed.
     */
    public final boolean setDescription(final String lang, final String text) {
        if (descriptions.setDescription(lang, text)) {
            eventTree.setChanged();
            return true;
        }
        return false;
    }
}
