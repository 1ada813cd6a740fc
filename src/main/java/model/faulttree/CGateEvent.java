package model.faulttree;

import java.util.ArrayList;
import java.util.List;

import model.CEvent;
import model.CEvent$ConstructionStates;
import model.CIntlDescriptions;
import model.CProject;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * A gate of a fault tree: its type combines the failures of its inputs (gates and basic events),
 * in the order they are held. A transfer-in gate has no inputs; it stands for the gate
 * referredGateName of the fault tree referredTreeName (empty: this tree).
 */
public class CGateEvent extends CEvent implements ITreeEvent {

	/** Gate types */
	public enum GateTypes { AND, OR, NOT, PRIORITY_AND, INHIBIT, COMBINATION, RED_COMBINATION, TRANSFER_IN }

	String name;
	GateTypes type;
	String qualitativeText = "";
	/** m of an m-out-of-n gate: number of failed inputs (COMBINATION) or items (RED_COMBINATION) */
	int m = 1;
	/** n of a reduced combination gate: number of equal items its basic event stands for */
	int n = 1;
	String referredTreeName = "";
	String referredGateName = "";
	/** appended to the suffixes of the basic events reached through this transfer-in gate */
	String transferExtension = "";
	private final CIntlDescriptions descriptions;
	/** the inputs (ITreeEvent) in their order */
	ArrayList children = new ArrayList();

	/**
	 * Creates a gate without inputs.
	 * @param tree the fault tree of the gate
	 * @param name the gate name
	 * @param type the gate type
	 */
	public CGateEvent(CFaultTree tree, String name, GateTypes type) {
		super(tree);
		this.name = (name == null) ? "" : name;
		this.type = type;
		descriptions = new CIntlDescriptions();
	}

	/**
	 * Creates a deep copy of a gate and its inputs for the given fault tree.
	 * @param tree the fault tree of the copy
	 * @param other the gate to copy
	 */
	public CGateEvent(CFaultTree tree, CGateEvent other) {
		super(other);
		owningModel = tree;
		status = CEvent$ConstructionStates.OK;
		name = other.name;
		type = other.type;
		qualitativeText = other.qualitativeText;
		m = other.m;
		n = other.n;
		referredTreeName = other.referredTreeName;
		referredGateName = other.referredGateName;
		transferExtension = other.transferExtension;
		descriptions = new CIntlDescriptions(other.descriptions);
		for (Object o : other.children) {
			if (o instanceof CGateEvent) children.add(new CGateEvent(tree, (CGateEvent) o));
			else children.add(new CTreeBasicEvent(tree, (CTreeBasicEvent) o));
		}
	}

	/**
	 * Loads a gate and its inputs from XML.
	 */
	CGateEvent(CFaultTree tree, Element e, Namespace ns, IVisParamsLoader loader) {
		super(tree, e, ns, loader);
		name = e.getAttributeValue("name", "");
		try {
			type = GateTypes.valueOf(e.getAttributeValue("type", "OR"));
		} catch (IllegalArgumentException ex) {
			LoaderInfoString.addText("Error: Gate '" + name + "' in fault tree '" + tree.getName() + "' has the unknown type '"
					+ e.getAttributeValue("type") + "'. Set to OR.");
			type = GateTypes.OR;
		}
		m = Conversions.s2i(e.getAttributeValue("m"), 1);
		n = Conversions.s2i(e.getAttributeValue("n"), 1);
		referredTreeName = e.getAttributeValue("refTree", "");
		referredGateName = e.getAttributeValue("refGate", "");
		transferExtension = e.getAttributeValue("transferExtension", "");
		qualitativeText = e.getChildText("qualitative", ns) == null ? "" : e.getChildText("qualitative", ns);
		Element d = e.getChild("intlDescriptions", CProject.getCommonNamespace());
		descriptions = (d == null) ? new CIntlDescriptions() : new CIntlDescriptions(d);
		for (Element c : e.getChildren()) {
			if (!c.getNamespace().equals(ns)) continue;
			ITreeEvent ev = null;
			if (c.getName().equals("gate")) ev = new CGateEvent(tree, c, ns, loader);
			else if (c.getName().equals("basicEvent")) ev = new CTreeBasicEvent(tree, c, ns, loader);
			if ((ev != null) && (((CEvent) ev).getStatus() == CEvent$ConstructionStates.OK)) children.add(ev);
		}
	}

	@Override
	public Element toElement(Namespace ns) {
		Element e = super.toElement(ns, "gate");
		e.setAttribute("name", name);
		e.setAttribute("type", type.name());
		e.setAttribute("m", Integer.toString(m));
		e.setAttribute("n", Integer.toString(n));
		e.setAttribute("refTree", referredTreeName);
		e.setAttribute("refGate", referredGateName);
		e.setAttribute("transferExtension", transferExtension);
		if (!qualitativeText.isEmpty()) e.addContent(new Element("qualitative", ns).setText(qualitativeText));
		e.addContent(descriptions.marshalToXml());
		for (Object c : children) e.addContent(((ITreeEvent) c).toElement(ns));
		return e;
	}

	@Override
	public String getName() { return name; }

	@Override
	public String getDescription(String language) { return descriptions.getDescription(language); }

	/**
	 * Sets the description in a language.
	 * @return true if it changed
	 */
	public boolean setDescription(String language, String text) {
		if (!descriptions.setDescription(language, text)) return false;
		owningModel.setChanged();
		return true;
	}

	/** Sets the first description (or the one in the default language if there is none). */
	final void setFirstDescription(String text) {
		descriptions.setFirstDescription(text);
	}

	public GateTypes getType() { return type; }

	public String getQualitativeText() { return qualitativeText; }

	public int getM() { return m; }

	/**
	 * @return n: the number of inputs of a COMBINATION gate, else the stored n
	 */
	public int getN() { return (type == GateTypes.COMBINATION) ? children.size() : n; }

	public String getReferredTreeName() { return referredTreeName; }

	public String getReferredGateName() { return referredGateName; }

	public String getTransferExtension() { return transferExtension; }

	public int getNChildren() { return children.size(); }

	public ITreeEvent getChild(int i) { return (ITreeEvent) children.get(i); }

	/** @return a copy of the list of inputs */
	public List getChildren() { return new ArrayList(children); }

	/**
	 * Sets the gate type. A transfer-in gate has no inputs, a NOT gate at most one, a reduced
	 * combination gate at most one basic event.
	 * @return CHANGED with undo, NOT_CHANGED or OP_NOT_POSS
	 */
	public EditReturn setType(GateTypes t) {
		if (t == type) return notChanged();
		if ((t == GateTypes.TRANSFER_IN) && !children.isEmpty())
			return refused("A transfer-in gate has no inputs. Remove the inputs first.");
		if ((t == GateTypes.NOT) && (children.size() > 1)) return refused("A NOT gate has one input only.");
		if ((t == GateTypes.RED_COMBINATION) && ((children.size() > 1)
				|| ((children.size() == 1) && !(children.get(0) instanceof CTreeBasicEvent))))
			return refused("A reduced combination gate has one basic event as input.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		type = t;
		return changed(u);
	}

	/**
	 * Renames the gate. Transfer-in gates referring to it are not changed here.
	 */
	public EditReturn setName(String s) {
		if ((s == null) || s.trim().isEmpty()) return refused("A gate needs a name.");
		if (s.equals(name)) return notChanged();
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		name = s;
		return changed(u);
	}

	public EditReturn setQualitativeText(String s) {
		if (s == null) s = "";
		if (s.equals(qualitativeText)) return notChanged();
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		qualitativeText = s;
		return changed(u);
	}

	public EditReturn setReferredTreeName(String s) {
		if (s == null) s = "";
		if (s.equals(referredTreeName)) return notChanged();
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		referredTreeName = s;
		return changed(u);
	}

	public EditReturn setReferredGateName(String s) {
		if (s == null) s = "";
		if (s.equals(referredGateName)) return notChanged();
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		referredGateName = s;
		return changed(u);
	}

	public EditReturn setTransferExtension(String s) {
		if (s == null) s = "";
		if (s.equals(transferExtension)) return notChanged();
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		transferExtension = s;
		return changed(u);
	}

	/**
	 * Sets m (1 &lt;= m, and m &lt;= n for a reduced combination).
	 */
	public EditReturn setM(int v) {
		if (v == m) return notChanged();
		if (v < 1) return refused("m must be at least 1.");
		if ((type == GateTypes.RED_COMBINATION) && (v > n)) return refused("m must not be larger than n.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		m = v;
		return changed(u);
	}

	/**
	 * Sets n (n &gt;= m). The n of a COMBINATION gate is its number of inputs.
	 */
	public EditReturn setN(int v) {
		if (type == GateTypes.COMBINATION) return refused("The n of a combination gate is its number of inputs.");
		if (v == n) return notChanged();
		if ((v < 1) || (v < m)) return refused("n must not be smaller than m.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(this);
		n = v;
		return changed(u);
	}

	private EditReturn changed(CGateEvent$GateChangeUndo u) {
		owningModel.setChanged();
		owningModel.resetP();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", u);
	}

	static EditReturn notChanged() {
		return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
	}

	static EditReturn refused(String text) {
		return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, text, null);
	}

	@Override
	public String toString() { return name; }
}
