package model.faulttree;

import model.CModel;
import model.IVisParams;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * An event of a fault tree: a gate (CGateEvent) or a basic event (CTreeBasicEvent).
 */
public interface ITreeEvent {

	/**
	 * @return the visualisation parameters of the event
	 */
	IVisParams getVisParams();

	/**
	 * @return the name of the gate or of the generic basic event
	 */
	String getName();

	/**
	 * @return the fault tree the event belongs to
	 */
	CModel getOwningModel();

	/**
	 * @param ns the namespace of the fault tree file
	 * @return the event (with its inputs) as XML element
	 */
	Element toElement(Namespace ns);
}
