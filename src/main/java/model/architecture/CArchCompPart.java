package model.architecture;

import model.CGenericBasicEvent;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.LoaderInfoString;

import org.jdom2.Element;

/**
 * A part (pin) of an architecture component: an input, the logic or an output. Each part has a
 * name unique within its component and may carry a generic basic event for its own failure.
 */
public abstract class CArchCompPart
{
	/** Component the part belongs to */
	CArchComponent component;
	/** Name of the part, unique within the component; never null */
	String pinName;
	/** Failure event of the part itself, or null for a perfect part */
	CGenericBasicEvent basicEvent;
	/** Name of the basic event, kept to find the event again after renames and reloads */
	String basicEventName;

	CArchCompPart(CArchComponent comp, String name)
	{
		component = comp;
		pinName = name == null ? "" : name;
	}

	/** Copy for the given component; the basic event is shared with the original */
	CArchCompPart(CArchCompPart other, CArchComponent comp)
	{
		component = comp;
		pinName = other.pinName;
		basicEvent = other.basicEvent;
		basicEventName = other.basicEventName;
	}

	/** Reads the attributes "name" and "basicEvent" and looks the basic event up in the package */
	CArchCompPart(Element e, CArchComponent comp)
	{
		component = comp;
		pinName = e.getAttributeValue("name", "");
		basicEventName = e.getAttributeValue("basicEvent");
		if (basicEventName != null)
		{
			basicEvent = comp.ar.getPackage().getGenericBasicEventInclGlobal(basicEventName);
			if (basicEvent == null)
				LoaderInfoString.addText("Error: In component '" + comp.getName() + "': Couldn't find generic basic event '"
						+ basicEventName + "'.");
		}
	}

	abstract Element toElement();

	/** Element of the given tag with the part's name and basic event name */
	Element toElement(String tagName)
	{
		Element e = new Element(tagName, CArchitecture.ARCHNS);
		e.setAttribute("name", pinName);
		if (basicEvent != null)
			e.setAttribute("basicEvent", basicEvent.getName());
		return e;
	}

	public CArchComponent getComponent()
	{
		return component;
	}

	public String getPartName()
	{
		return pinName;
	}

	/** Renames the part; a name used by another part of the component is made unique */
	public EditReturn setPartName(String newName)
	{
		if (newName == null || newName.equals(pinName))
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		PartChangeUndo undo = new PartChangeUndo(this);
		pinName = component.makeUniqueName(newName);
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public CGenericBasicEvent getBasicEvent()
	{
		return basicEvent;
	}

	/** Sets the failure event of the part (null: the part cannot fail) */
	public EditReturn setBasicEvent(CGenericBasicEvent gbe)
	{
		if (gbe == basicEvent)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		PartChangeUndo undo = new PartChangeUndo(this);
		basicEvent = gbe;
		basicEventName = gbe == null ? null : gbe.getName();
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/**
	 * Restores the part's name and basic event.
	 */
	private static class PartChangeUndo implements IUndo
	{
		private final CArchCompPart part;
		private final String savedName;
		private final CGenericBasicEvent savedEvent;
		private final String savedEventName;

		PartChangeUndo(CArchCompPart part)
		{
			this.part = part;
			savedName = part.pinName;
			savedEvent = part.basicEvent;
			savedEventName = part.basicEventName;
		}

		@Override
		public void undo()
		{
			part.pinName = savedName;
			part.basicEvent = savedEvent;
			part.basicEventName = savedEventName;
			part.component.ar.setChanged();
		}
	}
}
