package model.architecture;

import java.util.ArrayList;
import java.util.List;

import model.Conversions;
import model.EditReturn$Editcodes;

import org.jdom2.Element;

/**
 * Modellelement: Aufbau der Ausfallfunktion des Bauteils, welche Eingangsausfälle
 * und Ausgangsausfälle in Beziehung setzt. Diese Ausfallfunktion kann in einem
 * Baum hierarchisch dargestellet werden.
 * 
 */
public final class LogicFailFunction
{
	/** Operator der das Eingangsoutput und die Kinder miteinandern verknüpft */
	public final LogicFailFunction$Operators op;
	/**
	 * für COMBINATION: Anzahl der Kinder, die mindestens was liefern
	 * müssen
	 */
	public int m;

	// mehrere Varianten von Sohn, da entweder -> Sohn = eigener Input || Op +
	// weitere Kinder || op + m + weitere Kondern || not+ weitere Knder

	/** Eingang, der bei erreichtem Leaf im Baum angezogen wird */
	public final Input input;
	/**
	 * Unterfunktionen, "Verfeinerungen" in Baum Struktur. Hier sind auch andere
	 * LogicFailFunction Objekte drin, keine einfachen Inputs
	 */
	public final ArrayList<LogicFailFunction> functions = new ArrayList<>(10);

	/**
	 * Konstruktor für Objekt, das Operator verwendet. Danach müssen dann noch
	 * Werte für functions und ggf m gesetzt werden
	 */
	public LogicFailFunction(LogicFailFunction$Operators operator)
	{
		// For operator nodes m stays 0 unless set afterwards. fromElement sets it only for
		// COMBINATION.
		op = operator;
		this.input = null;
	}

	/** Konstruktor für Objekt, dass nocht auf den Inputoutput verweist. */
	public LogicFailFunction(Input input)
	{
		// A non-null input marks a leaf. usesInput, toElement and toString check it before op.
		op = null;
		m = -1;
		this.input = input;
	}

	/** Copy Konstruktor */
	public LogicFailFunction(LogicFailFunction other, List<Input> inputs)
	{
		// This is a deep copy for another component: each leaf takes the input of the same name
		// from inputs.
		op = other.op;
		m = other.m;
		Input found = null;
		if (other.input != null)
			for (Input i : inputs)
				if (found == null && i.pinName.equals(other.input.pinName))
					found = i;
		input = found;
		for (LogicFailFunction f : other.functions)
			functions.add(new LogicFailFunction(f, inputs));

	}

	/** Operators as the failure function dialog names them */
	public enum FailFunctionFunctions
	{
		AND, OR, NOT, COMBINATION
	}

	/**
	 * Operator node as the failure function dialog builds it: the operator in function, the
	 * operands in subfunctions (the same list as functions) and the m of a COMBINATION in
	 * selection. writeFunction stores the model form built by modelForm.
	 */
	public FailFunctionFunctions function;
	public final ArrayList<LogicFailFunction> subfunctions = functions;
	public int selection;

	/** Node without operator and input: the dialog sets function, or it stands for a missing operand */
	public LogicFailFunction()
	{
		op = null;
		input = null;
	}

	/** Model form of a node built by the dialog; leaves and model nodes are returned as they are */
	private LogicFailFunction modelForm()
	{
		if (function == null)
			return this;
		LogicFailFunction f = new LogicFailFunction(LogicFailFunction$Operators.valueOf(function.name()));
		f.m = selection;
		for (LogicFailFunction sub : subfunctions)
			f.functions.add(sub.modelForm());
		return f;
	}

	/**
	 * True if the function is complete: every leaf has an input, every operator has operands, a NOT
	 * exactly one, and a COMBINATION an m between 1 and its number of operands.
	 */
	public final boolean checkFunction()
	{
		LogicFailFunction f = modelForm();
		if (f.input != null)
			return true;
		if (f.op == null || f.functions.isEmpty())
			return false;
		if (f.op == LogicFailFunction$Operators.NOT && f.functions.size() != 1)
			return false;
		if (f.op == LogicFailFunction$Operators.COMBINATION && (f.m < 1 || f.m > f.functions.size()))
			return false;
		for (LogicFailFunction sub : f.functions)
			if (!sub.checkFunction())
				return false;
		return true;
	}

	/** Sets this function as the architecture's (actors') fail function; true if written */
	public final boolean writeFunction(CArchitecture architecture)
	{
		return checkFunction() && architecture.setActorsFailFunction(modelForm()).code != EditReturn$Editcodes.OP_NOT_POSS;
	}

	/** Sets this function as the output's fail function; true if written */
	public final boolean writeFunction(Output output)
	{
		return checkFunction() && output.setFailFunction(modelForm()).code != EditReturn$Editcodes.OP_NOT_POSS;
	}

	/**
	 * Liest ein LogicFailFunction element aus einem XML. Es wird entweder
	 * inputs gesucht, oder Ports.
	 */
	static LogicFailFunction fromElement(List<Input> inputs, Element element,
			boolean forActors)
	{
		// Erste versuchen anzuhängen an Eingang (das gleiche Element enthält
		// Operation, nicht nochmal verknüpfen), wenn kein Eingang gefunden, an
		// OP.
		LogicFailFunction thisone = null;

		// In actor mode a leaf is matched by the name of the input's component, otherwise by the
		// input's own name. The first match wins.
		if (forActors)
		{
			String inputname = element.getAttributeValue("actorName");
			if (inputname != null)
			{
				// Suche Eingang
				Input ii = null;
				for (int i = 0; i < inputs.size(); i++)
					if (inputname.equals(inputs.get(i).component.getName()))
					{
						ii = inputs.get(i);
						break;
					}
				// An unresolved name returns null. Callers pass that up, so the whole tree fails
				// to load.
				if (ii == null)
					return null;
				thisone = new LogicFailFunction(ii);
			}
		} else
		{
			String inputname = element.getAttributeValue("inputName");
			if (inputname != null)
			{
				// Suche Eingang
				Input ii = null;
				for (int i = 0; i < inputs.size(); i++)
					if (inputs.get(i).pinName.equals(inputname))
					{
						ii = inputs.get(i);
						break;
					}
				if (ii == null)
					return null;
				thisone = new LogicFailFunction(ii);
			}
		}
		// An element that names an input becomes a leaf. Any op attribute or children on it are
		// ignored.
		if (thisone == null)
		{
			// OP suchen
			String op = element.getAttributeValue("op");
			// An element with neither a name nor op cannot be read.
			if (op == null)
				return null;

			// Funktion nach dem Operator erstellen
			switch (op)
			{
			case "NOT":
				thisone = new LogicFailFunction(LogicFailFunction$Operators.NOT);
				break;
			case "AND":
				thisone = new LogicFailFunction(LogicFailFunction$Operators.AND);
				break;
			case "OR":
				thisone = new LogicFailFunction(LogicFailFunction$Operators.OR);
				break;
			case "COMBINATION":
				thisone = new LogicFailFunction(LogicFailFunction$Operators.COMBINATION);
				break;
			default:
				// An unknown op is read as OR, so saving again writes "OR".
				thisone = new LogicFailFunction(LogicFailFunction$Operators.OR); // Set OR as
																// Default for
																// unknown op
																// attribut in
																// xml
				break;
			}

			// ggf noch m
			if (thisone.op == LogicFailFunction$Operators.COMBINATION)
			{
				String m = element.getAttributeValue("m");
				if (m == null)
					thisone.m = 1; // Set m OR when missing m
											// attribut in xml
				else
					thisone.m = Conversions.s2i(m, 1);
			}
			// Suche Kindknoten
			List<Element> cl;
			// The child tag must match the one toElement writes for the same mode, otherwise the
			// children are not found.
			if (forActors)
				cl = element.getChildren("actorsFailFunction", CArchitecture.ARCHNS);
			else
				cl = element.getChildren("outputFailFunction", CArchitecture.ARCHNS);

			for (Element e : cl)
			{
				LogicFailFunction child = fromElement(inputs, e,
						forActors);
				// One unreadable child discards the whole node, not just that branch.
				if (child == null)
					return null;
				thisone.functions.add(child);
			}
		}
		return thisone;
	}

	/**
	 * Schaut, ob der betreffende Eingang irgendwo in der logischen Funktion
	 * verwendet wird
	 */
	final boolean usesInput(Input input)
	{
		// Leaves compare by reference, not by name.
		if (this.input != null)
		{
			// Leaf, schaue einfach ob referenz gleich ist
			if (this.input == input)
				return true;
			return false;
		}
		// Rekursive Tiefensuche. Anscheinde nicht.
		if (op != null)
		{
			for (LogicFailFunction lff : functions)
				if (lff.usesInput(input))
					return true;
		}
		// Nix gefunden
		return false;
	}

	/**
	 * Baut aus der LogicFailFunktion ein XML element
	 * 
	 * @param forActors
	 *            ob/ob nicht nach Actors oder Ports benannt werden soll.
	 */
	final Element toElement(boolean forActors)
	{
		Element e;

		if (forActors)
			e = new Element("actorsFailFunction", CArchitecture.ARCHNS);
		else
			e = new Element("outputFailFunction", CArchitecture.ARCHNS);

		// A leaf writes only its name. The reader makes a leaf as soon as the name attribute is
		// present.
		if (input != null)
		{
			// Input referenz
			if (forActors)
				e.setAttribute("actorName", input.component.getName());
			else
				e.setAttribute("inputName", input.pinName);
		} else if (op != null)
		{
			// Op, füge kids hinzu
			switch (op)
			{
			case AND:
				e.setAttribute("op", "AND");
				break;
			case OR:
				e.setAttribute("op", "OR");
				break;
			case NOT:
				e.setAttribute("op", "NOT");
				break;
			case COMBINATION:
				e.setAttribute("op", "COMBINATION");
				e.setAttribute("m", Integer.toString(m));
				break;
			}
			for (LogicFailFunction lff : functions)
			{
				Element child = lff.toElement(forActors);
				// A child with neither input nor op produces no element and is left out.
				if (child != null)
					e.addContent(child);
			}
		} else
			return null;

		return e;

	}

	/**
	 * Baut die Funktion als String, je nachdem ob mit Namen der Actors oder der
	 * Ports.
	 */
	public final String toString(boolean forActors)
	{
		if (function != null)
			return modelForm().toString(forActors);
		String s = "";
		if (input != null)
		{
			// Input referenz
			if (forActors)
				s += input.component.getName();
			else
				s += input.pinName;
		} else if (op != null)
		{

			// Op, füge kids hinzu

			switch (op)
			{
			// AND adds no parentheses, but OR does. Example: AND over leaf a and OR(b, c) prints
			// "a AND (b OR c)".
			case AND:
				for (int i = 0; i < functions.size(); i++)
				{
					if (i != 0)
						s += " AND ";
					s += functions.get(i).toString(forActors);
				}
				break;
			case OR:
				s += "(";
				for (int i = 0; i < functions.size(); i++)
				{
					if (i != 0)
						s += " OR ";
					s += functions.get(i).toString(forActors);
				}
				s += ")";
				break;
			case NOT:
				s += "NOT(";
				// Only the first child is used. With no children, get(0) throws
				// IndexOutOfBoundsException.
				s += functions.get(0).toString(forActors);
				s += ")";
				break;
			case COMBINATION:
				// Example: m = 2 over a, b, c prints "2oo(a,b,c)".
				s += Integer.toString(m);
				s += "oo(";
				for (int i = 0; i < functions.size(); i++)
				{
					if (i != 0)
						s += ",";
					s += functions.get(i).toString(forActors);
				}
				s += ")";
				break;
			}

		}
		return s;
	}
}
