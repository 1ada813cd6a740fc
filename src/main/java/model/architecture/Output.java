package model.architecture;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.LoaderInfoString;

import org.jdom2.Element;

/**
 * Architecture Module für die eigentliche Modellierung: Ein Ausgang des
 * Bauteils, von wo Ausfallinformationen ausgehen.
 * 
 */
public final class Output extends CArchCompPart
{
	LogicFailFunction failFunction; // Fehlerfunktion
	/**
	 * The type is fixed at construction; there is no setter.
	 */
	final OutputTypes type; // Typ des Ausgangs
	/** Einzustellendes Level */
	OutputLevelTypes level = OutputLevelTypes.WEAK_UNKNOWN;

	/** Netz, von dem ein Contact-Ausgang sein Level bekommt */
	CNet inNet;

	/** Netz, in das der Ausgang einspeist */
	CNet outNet;

	public Output(String name, OutputTypes type, CArchComponent comp)
	{
		super(comp, name);
		this.type = type;
	}

	Output(Output other, CArchComponent comp)
	{
		super(other, comp);
		// The fail function is copied with its leaves taken from the new component's inputs of the
		// same names. Both nets stay null, so the copy is unconnected.
		if (other.failFunction != null)
			failFunction = new LogicFailFunction(other.failFunction, comp.inputs);
		inNet = null;
		outNet = null;
		type = other.type;
		level = other.level;
	}

	Output(Element xmlelement, CArchComponent comp)
	{
		super(xmlelement, comp);
		String s;
		// Lese Ausgangstyp aus
		s = xmlelement.getAttributeValue("type");
		// Only "2" gives CONTACT. A missing value or any other value gives SOURCE.
		if (s == null)
			type = OutputTypes.SOURCE;
		else if (s.equals("2"))
			type = OutputTypes.CONTACT;
		else
			type = OutputTypes.SOURCE;

		// Lese Stärke aus
		if (type == OutputTypes.SOURCE)
		{ // sonst wird es bei Contact ignoriert
			// A missing or unknown strength keeps the WEAK_UNKNOWN default.
			s = xmlelement.getAttributeValue("strength");
			if (s != null)
				switch (s)
				{
				case "WEAK_UNKNOWN":
					level = OutputLevelTypes.WEAK_UNKNOWN;
					break;
				case "WEAK_LOW":
					level = OutputLevelTypes.WEAK_LOW;
					break;
				case "WEAK_HIGH":
					level = OutputLevelTypes.WEAK_HIGH;
					break;
				case "STRONG_LOW":
					level = OutputLevelTypes.STRONG_LOW;
					break;
				case "STRONG_HIGH":
					level = OutputLevelTypes.STRONG_HIGH;
					break;
				}
		}

		// lese Ausfallfunktion aus
		Element funce = xmlelement.getChild("outputFailFunction",
				CArchitecture.ARCHNS);
		if (funce != null)
		{
			// Leaves are resolved against comp.inputs by input name, so the component's inputs
			// must be loaded before its outputs.
			failFunction = LogicFailFunction.fromElement(comp.inputs,
					funce, false);
			// On failure the output is still kept, without a fail function. Only a warning is
			// recorded.
			if (failFunction == null)
				LoaderInfoString.addText("Warning: In '" + comp.getName() + "." + pinName + "': Could not load failure function.");
		}
	}

	@Override
	final Element toElement()
	{
		Element e = super.toElement("output");

		// Schreibe das da ein Type is
		switch (type)
		{
		case SOURCE:
			e.setAttribute("type", "1");
			break;
		case CONTACT:
			e.setAttribute("type", "2");
			break;
		}

		// schreibe die gewünschte Stärke
		if (type == OutputTypes.SOURCE)
		{
			// Strength is written only for SOURCE. For CONTACT the level comes from inNet, and the
			// reader ignores strength.
			String strength = "WEAK_UNKNOWN";

			switch (level)
			{
			case WEAK_UNKNOWN:
				strength = "WEAK_UNKNOWN";
				break;
			case WEAK_LOW:
				strength = "WEAK_LOW";
				break;
			case WEAK_HIGH:
				strength = "WEAK_HIGH";
				break;
			case STRONG_LOW:
				strength = "STRONG_LOW";
				break;
			case STRONG_HIGH:
				strength = "STRONG_HIGH";
				break;
			}

			e.setAttribute("strength", strength);
		}

		// Schreibe Ausfallfunktion

		if (failFunction != null)
		{
			Element fce = failFunction.toElement(false);
			// toElement returns null for a root with neither input nor op.
			if (fce != null)
				e.addContent(fce);
		}

		return e;
	}

	public final CNet getInNet()
	{
		return inNet;
	}

	/**
	 * Liefert das Netz outNet.
	 * Funktionsmässig gibt diese Netz die Ausfallquellen, die dieses Bauteil
	 * von sich gibt.
	 */
	public final CNet getOutNet()
	{
		return outNet;
	}

	/**
	 * Holt das aktuelle outputlevel.
	 */
	public final OutputLevelTypes getLevel()
	{
		// TODO: Eventuell feste Einstellung und Level vom Netz trennen?
		if (type == OutputTypes.SOURCE)
		{
			// Only SOURCE returns the stored level. A level set on a CONTACT is kept but never
			// returned here.
			return level;
		}
		// Keine Quelle = Level läuft an der Schaltung durch
		if (inNet == null)
			return null;
		else
		{
			// A CONTACT without inNet yields null.
			return inNet.resolveLevel();
		}
	}

	/** Level manuell einstellen */
	public final EditReturn setLevel(OutputLevelTypes level)
	{
		if (this.level == level)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		Output$ChangeLevelUndo undo = new Output$ChangeLevelUndo(this);
		this.level = level;
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/**
	 * Holt die Fehlerfunktion, welche zum Ausgang führt, als String mit den
	 * Eingangsnamen als Parameter
	 */
	public final String getFailFunctionString()
	{
		if (failFunction == null)
			return null;
		return failFunction.toString(false);
	}

	/** Holt diese Funktion (als Objekt) */
	public final LogicFailFunction getFailFunction()
	{
		return failFunction;
	}

	/** Sezt eine neue Fehler Funktion */
	public final EditReturn setFailFunction(LogicFailFunction f)
	{
		if (failFunction == f)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		Output$ChangeFailFunctionUndo undo = new Output$ChangeFailFunctionUndo(this);
		failFunction = f;
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/** liefert Type des Output (Source/Contact) */
	public final OutputTypes getType()
	{
		return type;
	}

	/** Funktion um den Ausgang an ein Netz anzuschliessen */
	public final EditReturn connectNetToOutput(CNet net, boolean inputSide)
	{
		// Which side the undo saves depends on inputSide, so it must be built with the same
		// flag before that side changes.
		Output$ChangeIONetUndo undo = new Output$ChangeIONetUndo(this, inputSide);
		// inputSide selects inNet, where the output is registered as a sink with false, or
		// outNet, where it is registered as a source.
		if (inputSide)
		{
			if (inNet == net)
				return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "",
						null);
			if (inNet != null)
				inNet.removeSink(this, false);
			inNet = net;
			if (net != null)
				net.addSink(this, false);
		} else
		{
			if (outNet == net)
				return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "",
						null);
			if (outNet != null)
				outNet.removeSource(this);
			outNet = net;
			if (net != null)
				net.addSource(this);
		}
		component.ar.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/** Output kind: a SOURCE drives its net, a CONTACT passes the level of its input-side net */
	public enum OutputTypes
	{
		SOURCE, CONTACT
	}

	/** Level a source sets on its net */
	public enum OutputLevelTypes
	{
		STRONG_HIGH, STRONG_LOW, WEAK_HIGH, WEAK_LOW, WEAK_UNKNOWN
	}

}
