package model.architecture;

import model.EditReturn;
import model.EditReturn$Editcodes;

import org.jdom2.Element;

/**
 * Architecture Module für die eigentliche Modellierung: Ein Eingang des
 * Bauteils, von wo Ausfallinformationen ankommen.
 * 
 */
public final class Input extends CArchCompPart
{
	CNet inNet;
	/**
	 * NO_SAFE is also the value the XML reader falls back to when the attribute is missing or
	 * unknown.
	 */
	FailTypes failType = FailTypes.NO_SAFE;

	public Input(String name, CArchComponent comp)
	{
		super(comp, name);
	}

	/**
	 * The copy is never attached to a net. Connecting it must go through connectNetToInput so that
	 * the net's sink list is updated as well.
	 */
	Input(Input other, CArchComponent comp)
	{
		super(other, comp);
		inNet = null;
		failType = other.failType;
	}

	Input(Element xmlelement, CArchComponent comp)
	{
		super(xmlelement, comp);
		// Record Failtypen lesen
		String s = xmlelement.getAttributeValue("netFailType");
		// Files without netFailType still load, and any unrecognised value is read as NO_SAFE.
		if (s == null)
			failType = FailTypes.NO_SAFE;
		else
		{
			switch (s)
			{
			case "NO_DANG":
				failType = FailTypes.NO_DANG;
				break;
			case "LOW_SAFE":
				failType = FailTypes.LOW_SAFE;
				break;
			case "HIGH_SAFE":
				failType = FailTypes.HIGH_SAFE;
				break;
			case "LOW_OPEN_SAFE":
				failType = FailTypes.LOW_OPEN_SAFE;
				break;
			case "HIGH_OPEN_SAFE":
				failType = FailTypes.HIGH_OPEN_SAFE;
				break;
			case "OPEN_SAFE":
				failType = FailTypes.OPEN_SAFE;
				break;
			default:
				failType = FailTypes.NO_SAFE;
				break;
			}
		}
	}

	@Override
	final Element toElement()
	{
		Element e = super.toElement("input");

		// Record Failtypen schreiben
		switch (failType)
		{
		// NO_SAFE is written through this default branch, so every value the reader accepts is
		// written back under the same name.
		default:
			e.setAttribute("netFailType", "NO_SAFE");
			break;
		case NO_DANG:
			e.setAttribute("netFailType", "NO_DANG");
			break;
		case LOW_SAFE:
			e.setAttribute("netFailType", "LOW_SAFE");
			break;
		case HIGH_SAFE:
			e.setAttribute("netFailType", "HIGH_SAFE");
			break;
		case LOW_OPEN_SAFE:
			e.setAttribute("netFailType", "LOW_OPEN_SAFE");
			break;
		case HIGH_OPEN_SAFE:
			e.setAttribute("netFailType", "HIGH_OPEN_SAFE");
			break;
		case OPEN_SAFE:
			e.setAttribute("netFailType", "OPEN_SAFE");
			break;
		}

		return e;
	}

	// Funktionen um den Eingang an ein Netz anzuschliessen
	public final CNet getInNet()
	{
		return inNet;
	}

	public final EditReturn connectNetToInput(CNet net)
	{
		// The undo is created before anything changes so it records the previous net. If the net
		// is unchanged, it is thrown away.
		Input$ChangeIONetUndo undo = new Input$ChangeIONetUndo(this);
		if (inNet == net)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		// The input is removed from the old net first, so it is a sink of at most one net. Inputs
		// pass true here; Output passes false.
		if (inNet != null)
			inNet.removeSink(this, true);
		inNet = net;
		if (net != null)
			net.addSink(this, true);
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	// Funktionen zum zugriff auf den Ausfalltypen
	public final EditReturn setFailType(FailTypes failtype)
	{
		// The undo is taken before the comparison so it holds the old fail type.
		Input$ChangeFailTypeUndo undo = new Input$ChangeFailTypeUndo(this);
		if (failType == failtype)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		failType = failtype;
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public final FailTypes getFailType()
	{
		return failType;
	}

	/**
	 * How a failure of the input is judged against the level of its net: NO_DANG is never
	 * dangerous, X_SAFE is safe at level X, OPEN_SAFE is safe when disconnected, NO_SAFE has no safe
	 * state.
	 */
	public enum FailTypes
	{
		NO_SAFE, NO_DANG, LOW_SAFE, HIGH_SAFE, OPEN_SAFE, LOW_OPEN_SAFE, HIGH_OPEN_SAFE
	}

}
