package model.faulttree;

import model.CBasicEvent;
import model.CEvent$ConstructionStates;
import model.CGenericBasicEvent;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A basic event of a fault tree: an occurrence of a generic basic event (with suffix) as input of
 * a gate, with a qualitative text.
 */
public class CTreeBasicEvent extends CBasicEvent implements ITreeEvent {

	String qualitativeText = "";

	/**
	 * @param tree the fault tree of the event
	 * @param gbe the generic basic event
	 */
	public CTreeBasicEvent(CFaultTree tree, CGenericBasicEvent gbe) {
		super(tree, gbe);
	}

	/**
	 * Copies an event (with its visualisation parameters) for the given fault tree.
	 */
	public CTreeBasicEvent(CFaultTree tree, CTreeBasicEvent other) {
		super(tree, other);
		qualitativeText = other.qualitativeText;
		if (other.getVisParams() != null) visParams = other.getVisParams().duplicate();
	}

	/**
	 * Loads an event from XML; the qualitative text is the data key QUAL.
	 */
	CTreeBasicEvent(CFaultTree tree, Element e, Namespace ns, IVisParamsLoader loader) {
		super(tree, e, ns, loader);
		if (getStatus() != CEvent$ConstructionStates.OK) return;
		for (Element d : e.getChildren("data", ns)) {
			if ("QUAL".equalsIgnoreCase(d.getAttributeValue("key"))) qualitativeText = d.getText();
		}
	}

	@Override
	public Element toElement(Namespace ns) {
		Element e = super.toElement(ns, "basicEvent");
		if (!qualitativeText.isEmpty()) {
			Element d = new Element("data", ns);
			d.setAttribute("key", "QUAL");
			d.setText(qualitativeText);
			e.addContent(d);
		}
		return e;
	}

	public String getQualitativeText() { return qualitativeText; }

	/**
	 * @return CHANGED with an undo record, or NOT_CHANGED
	 */
	public EditReturn setQualitativeText(String s) {
		if (s == null) s = "";
		if (s.equals(qualitativeText)) return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		CTreeBasicEvent$QualitativeTextUndo u = new CTreeBasicEvent$QualitativeTextUndo(this);
		qualitativeText = s;
		owningModel.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", u);
	}
}
