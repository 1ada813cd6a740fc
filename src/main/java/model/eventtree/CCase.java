package model.eventtree;

import model.CBasicEvent;
import model.CGenericBasicEvent;
import model.IVisParamsLoader;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A case of a condition: a basic event whose mean Q is the probability of the case.
 */
public class CCase extends CBasicEvent {

    /**
     * Create a new case on the given generic basic event.
     * @param tree the event tree of the case.
     * @param gbe the generic basic event.
     */
    public CCase(final CEventTree tree, final CGenericBasicEvent gbe) {
        super(tree, gbe);
    }

    /**
     * Load a case from its element.
     */
    CCase(final CEventTree tree, final Element e, final Namespace ns, final IVisParamsLoader loader) {
        super(tree, e, ns, loader);
    }

    /**
     * The element is always named "case", whatever tag is given, because the condition reads
     * its cases back under that name.
     */
    @Override
    public Element toElement(final Namespace ns, final String tag) {
        return super.toElement(ns, "case");
    }

    @Override
    public Element toElement(final Namespace ns) {
        return super.toElement(ns, "case");
    }
}
