package model.architecture;

import java.util.ArrayList;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.LoaderInfoString;

import org.jdom2.Element;

import view.TextOutput;

/** Component/port pairs connected by a net - electrical or otherwise */
public final class CNet
{
	/** Wordings for the component/net effect categories (false high, false low, faulty) */
	static final private String[] falseHighWordings = {"false high","false powered","faulty value","false pressurized","invalid"};
	/**
	 * Every wording array holds one entry per NetTypes value in declaration order (WIRE, BUS,
	 * CABLE, PIPE, ABSTRACT), because the getters index them by netType.ordinal(). Adding or
	 * reordering an enum constant means updating all eight arrays.
	 */
	static final private String[] falseNotLowWordings = {"false not low","false powered","faulty value","false not pressureless","invalid"};
	static final private String[] falseLowWordings = {"false low","false unpowered","faulty value","false pressureless","invalid"};
	static final private String[] falseNotHighWordings = {"false not high","false unpowered","faulty value","false not pressurized","invalid"};
	static final private String[] faultyWordings = {"faulty","faulty","faulty","faulty","faulty"};
	/** Wordings for the component/net effect categories (false high, false low, faulty) - user-defined */
	String customFalseHighWording = null;
	/**
	 * A null custom wording means the per-type default from the arrays is used.
	 */
	private String customFalseNotLowWording = null;
	String customFalseLowWording = null;
	private String customFalseNotHighWording = null;
	String customFalseGeneralWording = null;	
	/** Wordings for the component/net effect categories (false closed, false open, faulty) */
	static final private String[] contactFalseClosedWordings = {"falsely closed","false connected","false connected","falsely passing","invalid"};
	static final private String[] contactFalseOpenWordings = {"falsely open","false disconnected","false disconnected","falsely blocked","invalid"};
	static final private String[] contactFalseGeneralWordings = {"faulty","faulty","faulty","faulty","faulty"};
	/**
	 * Same rule as above: null selects the contact default for the current net type.
	 */
	private String customContactFalseClosedWording = null;
	private String customContactFalseOpenWording = null;
	private String customContactFalseGeneralWording = null;
	
	/** Net label */
	String label = "";
	/** Net type */
	CNet.NetTypes netType = CNet.NetTypes.WIRE;
	// architecture that contains the net
	final CArchitecture architecture;
	/** Source component/port pairs*/
	final ArrayList<Source> sources = new ArrayList<>(10);
	/** Sink component/port pairs*/
	final ArrayList<Sink> sinks = new ArrayList<>(10);
	/** network visualization properties **/
	private Element netVisPr;
	
	/** Empty net with a unique default label
	 * @param architecture architecture that contains the net */
	public CNet(final CArchitecture architecture)
	{
		this.architecture = architecture;
		// The label is made unique through the architecture, so it may differ from "net".
		label = this.architecture.uniqueNetLabel("net");
	}

	/** Empty net with type and (made unique) label of the given net
	 * @param architecture architecture that contains the net
	 * @param net net to take type and label from */
	public CNet(
			final CArchitecture architecture,
			final CNet net)
    {
		this.architecture = architecture;
		netType = net.netType;
		// The copy keeps the type but gets no sources, sinks or custom wordings, and its label is
		// made unique against the architecture.
		label = this.architecture.uniqueNetLabel(net.label);
    }
	
	// for parsing
	/** Net from its element, null if the type attribute is missing
	 * @param architecture architecture that contains the net
	 * @param el net element */
	static CNet fromElement(final CArchitecture architecture,
							final Element el)
	{
		// The net is built before the type is checked, so its default label is claimed even when
		// null is returned below.
		final CNet neu = new CNet(architecture);
		String tmp;
		// A missing type attribute rejects the whole net. An unknown value only falls back to WIRE
		// with a warning.
		if ((tmp = el.getAttributeValue("type")) == null)
			return null;
		switch (tmp)
		{
		case "wire":
			neu.netType = NetTypes.WIRE;
			break;
		case "bus":
			neu.netType = NetTypes.BUS;
			break;
		case "cable":
			neu.netType = NetTypes.CABLE;
			break;
		case "pipe":
			neu.netType = NetTypes.PIPE;
			break;
		case "abstract":
			neu.netType = NetTypes.ABSTRACT;
			break;
			
		default:
			LoaderInfoString.addText("Warning: Net type invalid. Set to 'Wire'.");
			neu.netType = NetTypes.WIRE;;
		}
		if ((tmp = el.getAttributeValue("label")) != null)
			neu.label = neu.architecture.uniqueNetLabel(tmp);
		// custom wordings (absent: the net type's defaults)
		neu.customFalseLowWording = el.getAttributeValue("falseLowWording");
		neu.customFalseHighWording = el.getAttributeValue("falseHighWording");
		neu.customFalseNotLowWording = el.getAttributeValue("falseNotLowWording");
		neu.customFalseNotHighWording = el.getAttributeValue("falseNotHighWording");
		neu.customFalseGeneralWording = el.getAttributeValue("falseGeneralWording");
		// sources
		neu.sources.clear();
		for (final Element compEl : el.getChildren("source", CArchitecture.ARCHNS) )
		{
			final Source neuSource;
			// Entries whose component or pin cannot be resolved get a null part and are dropped
			// here, so the lists only ever hold resolved parts.
			if ( (neuSource = new Source(neu, compEl)).part == null)
				continue;
			neu.sources.add(neuSource);
			// the output's own reference to the net it drives
			if (neuSource.part instanceof Output)
				((Output) neuSource.part).outNet = neu;
		}
		// sinks
		neu.sinks.clear();
		for (final Element compEl : el.getChildren("sink", CArchitecture.ARCHNS) )
		{
			final Sink neuSink;
			if ( (neuSink = new Sink(neu, compEl)).part == null)
				continue;
			neu.sinks.add(neuSink);
			// the part's own reference to the net it reads
			if (neuSink.part instanceof Input)
				((Input) neuSink.part).inNet = neu;
			else if (neuSink.part instanceof Output)
				((Output) neuSink.part).inNet = neu;
		}
		// network visualization properties
		{
			// This is the element still attached to the parsed document, not a copy.
			neu.netVisPr = el.getChild("netVisPr", CArchitecture.ARCHNS);
		}				
		// validate
		if (neu.label.isEmpty())
			neu.label = architecture.uniqueNetLabel("net");
		else
			neu.label = architecture.uniqueNetLabel(neu.label);
		return neu;
	}
	
	/** Complete net to element
	 * @return net element
	 */
	final Element toElement()
	{
		final Element el = new Element("net", CArchitecture.ARCHNS);
		// An empty label is omitted. On load, fromElement then assigns a fresh default label.
		if (label != null && !label.isEmpty() )
			el.setAttribute("label", label);
		switch (netType)
		{
		case WIRE:
			// default
			el.setAttribute("type", "wire");
			break;
		case BUS:
			el.setAttribute("type", "bus");
			break;
		case CABLE:
			el.setAttribute("type", "cable");
			break;
		case PIPE:
			el.setAttribute("type", "pipe");
			break;
		case ABSTRACT:
			el.setAttribute("type", "abstract");
			break;
		default:
			el.setAttribute("type", "wire");
		}
		final String[] wordings = {customFalseLowWording, customFalseHighWording, customFalseNotLowWording,
				customFalseNotHighWording, customFalseGeneralWording};
		final String[] wordingKeys = {"falseLowWording", "falseHighWording", "falseNotLowWording",
				"falseNotHighWording", "falseGeneralWording"};
		for (int i = 0; i < wordings.length; i++)
			if (wordings[i] != null)
				el.setAttribute(wordingKeys[i], wordings[i]);
		for (Source src : sources)
		{
			final Element srcEl = new Element("source", CArchitecture.ARCHNS);
			// compId is the 1-based position in the component list, matching the "compId - 1" in
			// the parsing constructors. For example, the third component is written as "3". A
			// component not in the list gives indexOf -1 and is written as "0", which the parser
			// drops.
			srcEl.setAttribute("compId",
					Integer.toString(
							src.net.architecture.getComponentList().indexOf(src.part.component) + 1));
			srcEl.setAttribute("partName", src.part.pinName);
			el.addContent(srcEl);
		}
		for (Sink sink : sinks)
		{
			final Element sinkEl = new Element("sink", CArchitecture.ARCHNS);
			sinkEl.setAttribute("compId",
					Integer.toString(
							sink.net.architecture.getComponentList().indexOf(sink.part.component) + 1));
			sinkEl.setAttribute("partName", sink.part.pinName);
			el.addContent(sinkEl);
		}
		// network visualization properties
		if (netVisPr != null)
		{
			// JDOM refuses to add an element that already has a parent, such as the document the
			// net was loaded from or an earlier save, so a copy is added.
			el.addContent(netVisPr.clone());
		}
		return el;
	}
	
	/** Network visualization properties (jdom)
	 * @return network visualization properties (jdom)
	 */
	public final Element getNetVisPr()
	{
		return netVisPr;
	}
	
	/** network visualization
	 * @param netVisPr the netVisPr to set */
	public final void setNetVisPr(Element netVisPr)
	{
		this.netVisPr = netVisPr;
	}
	

	/** Net type */
	public final CNet.NetTypes getNetType()
	{
		return netType;
	}

	/** Net type
	 * @param neuNetType */
	public final EditReturn setNetType(final CNet.NetTypes neuNetType)
	{
		if (netType == neuNetType)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null); // ok
		// The snapshot must be taken before the change. Undo restores label, all wordings and type
		// together.
		LabelWordingTypeUndo undo = new LabelWordingTypeUndo(this);
		netType = neuNetType;
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok

	}
	
	/** Net name */
	public final String getLabel()
	{
		return label;
	}
	
	// label to be unique is done on setLabel, not getNetName!
	/** Net label
	 * @param neuNetName
	 * @return edit result */
	public final EditReturn setLabel(final String neuNetName)
	{
		if (label.equals(neuNetName))
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null); // ok
		LabelWordingTypeUndo undo = new LabelWordingTypeUndo(this);
		// The stored label may differ from the requested one if the name is taken. The equality
		// test above compares against the raw request.
		label = architecture.uniqueNetLabel(neuNetName);
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}

	/** Wording for error propagation 'false low' (possibly custom wording) */
	public final String getWordingNetFalseLow()
	{
		if (customFalseLowWording != null)
			return customFalseLowWording;
		// The index relies on the wording arrays following the NetTypes order.
		return falseLowWordings[netType.ordinal()];
	}
	
	/** Wording for error propagation 'false not low' (possibly custom wording) */
	public final String getWordingNetFalseNotLow()
	{
		if (customFalseNotLowWording != null)
			return customFalseNotLowWording;
		return falseNotLowWordings[netType.ordinal()];
	}

	/** Wording for error propagation 'false high' (possibly custom wording) */
	public final String getWordingNetFalseHigh()
	{
		if (customFalseHighWording != null)
			return customFalseHighWording;
		return falseHighWordings[netType.ordinal()];
	}

	/** Wording for error propagation 'false not high' (possibly custom wording) */
	public final String getWordingNetFalseNotHigh()
	{
		if (customFalseNotHighWording != null)
			return customFalseNotHighWording;
		return falseNotHighWordings[netType.ordinal()];
	}

	/** 'general/other' faulty wording (possibly custom wording) */
	public final String getWordingNetFalseGeneral()
	{
		if (customFalseGeneralWording != null)
			return customFalseGeneralWording;
		return faultyWordings[netType.ordinal()];
	}
	
	/** Set false 'failures wording
	 * @param falseLowWording
	 * @param falseHighWording
	 * @param falseNotLowWording
	 * @param falseNotHighWording
	 * @param falseWrongWording
	 * @return edit result */
	public final EditReturn setNetFailWording(final String falseLowWording,
	final String falseHighWording,
	final String falseNotLowWording,
	final String falseNotHighWording,
	final String falseWrongWording)
	{
		// All five wordings must be given. There is no partial update, and null cannot be used to
		// return to the defaults.
		if (falseLowWording == null || falseHighWording == null || falseNotLowWording == null || falseNotHighWording == null || falseWrongWording == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null); // ok
		// check if there is a change
		if (falseLowWording.equals(customFalseLowWording) && falseHighWording.equals(customFalseHighWording)
		&& falseNotLowWording.equals(customFalseNotLowWording) && falseNotHighWording.equals(customFalseNotHighWording)
		&& falseWrongWording.equals(customFalseGeneralWording))
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null); // ok
		// input is ok
		LabelWordingTypeUndo undo = new LabelWordingTypeUndo(this);
		customFalseLowWording = falseLowWording;
		customFalseHighWording = falseHighWording;
		customFalseNotLowWording = falseNotLowWording;
		customFalseNotHighWording = falseNotHighWording;
		customFalseGeneralWording = falseWrongWording;
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}


	/** False 'falsely open' wording */
	public final String getWordingContactFalseOpen()
	{
		if (customContactFalseOpenWording != null)
			return customContactFalseOpenWording;
		return contactFalseOpenWordings[netType.ordinal()];
	}
	
	/** False 'falsely closed' wording */
	public final String getWordingContactFalseClosed()
	{
		if (customContactFalseClosedWording != null)
			return customContactFalseClosedWording;
		return contactFalseClosedWordings[netType.ordinal()];
	}
	/** 'general/other' faulty wording (possibly custom wording) */
	public final String getWordingContactFalseGeneral()
	{
		if (customContactFalseGeneralWording != null)
			return customContactFalseGeneralWording;
		return contactFalseGeneralWordings[netType.ordinal()];
	}

	// OUTPUT and CONTACT VALUE RESOLVING
	/** Gives back absolute strength and level or null if there are several, incompatible sources
	 * @return resolved level or null
	 */
	final Output.OutputLevelTypes resolveLevel()
	{
		// Strong sources are only flagged. Weak sources are also counted in nLevels, which
		// saturates at 2, since only "none, one, more than one" matters.
		boolean strongHigh = false;
		boolean strongLow = false;
		boolean weakFloating = false;
		boolean weakHigh = false;
		boolean weakLow = false;
		int nLevels = 0;
		// Every source part is cast to Output, so only outputs may be added as sources. A source
		// with no level aborts resolution silently.
		for (CArchCompPart part : getSourceParts())
		{
			final Output.OutputLevelTypes levelTmp;
			if ( (levelTmp = ((Output) part).getLevel()) == null)
				return null;
			switch (levelTmp)
			{
			case WEAK_UNKNOWN:
				weakFloating = true;
				if (nLevels > 0)
					nLevels = 2; // > 1
				else
					nLevels = 1;
				break;
			case WEAK_HIGH:
				weakHigh = true;
				if (nLevels > 0)
					nLevels = 2; // > 1
				else
					nLevels = 1;
				break;
			case WEAK_LOW:
				weakLow = true;
				if (nLevels > 0)
					nLevels = 2; // > 1
				else
					nLevels = 1;
				break;
			case STRONG_HIGH:
				strongHigh = true;
				break;
			case STRONG_LOW:
				strongLow = true;;
				break;
			}
		}
		
		String compName = "";
		String portName = "";
		// The first sink only names the location in the error messages. With no sinks the name is
		// empty.
		if (!sinks.isEmpty())
		{
			compName = sinks.get(0).part.getComponent().getName();
			portName = sinks.get(0).part.getPartName();
		}
		// evaluate result
		if (strongHigh && strongLow)
		{
			TextOutput.addText("Error: There are strong high and strong low sources in the network connected to '" + compName + "." + portName + "'. Cannot convert to fault tree."
			, TextOutput.TextCategories.Error);
			return null; // error
		}
		// This test runs before the strong checks, so two weak sources are an error even when a
		// strong source would win. For example, STRONG_HIGH + WEAK_LOW gives STRONG_HIGH, while
		// STRONG_HIGH + WEAK_LOW + WEAK_HIGH gives null.
		if (nLevels > 1)
		{
			TextOutput.addText("Error: There are multiple paths to weak source(s) in the network connected to '" + compName + "." + portName + "'. Cannot convert to fault tree."
					, TextOutput.TextCategories.Error);
			return null; // error
		}
		if (strongHigh) 
			return Output.OutputLevelTypes.STRONG_HIGH; // strong high, even if weaker sources exist
		if (strongLow)
			return Output.OutputLevelTypes.STRONG_LOW; // strong low, even if weaker sources exist		
		if (weakHigh)
			return Output.OutputLevelTypes.WEAK_HIGH;		
		if (weakLow)
			return Output.OutputLevelTypes.WEAK_LOW;
		if (weakFloating)
			return Output.OutputLevelTypes.WEAK_UNKNOWN;
		// This is reached only with no sources at all, and no message is written.
		return null;
	}
	
	/** Assumes no strong source in net, search Weak Unknown, WeakLow and WeakHigh
	 * @return null if no weak components available
	 */
	final Output.OutputLevelTypes findWeakLevel()
	{
		// The result is the level of the first weak source in list order. Strong sources are
		// skipped rather than rejected, so the order of the sources list matters.
		for (CArchCompPart part : getSourceParts())
		{
			final Output.OutputLevelTypes levelTmp;
			if ( (levelTmp = ((Output) part).getLevel()) == Output.OutputLevelTypes.WEAK_UNKNOWN)
				return levelTmp;
			if (levelTmp == Output.OutputLevelTypes.WEAK_LOW)
				return levelTmp;
			if (levelTmp == Output.OutputLevelTypes.WEAK_HIGH)
				return levelTmp;
		}
		return null;
	}
	
	
	// adds the output as source unless it is already in the net
	final EditReturn addSource(final Output source)
	{
		Source bSource = null;
		if (source != null)
		{
			// Duplicates are detected by part identity.
			if (findSource(source) != null)
				return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Source already in net.", null); // ok
			bSource = new Source(this, source);
		}
		if (bSource == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No source given.", null); // ok
		AddSourceSinkUndo undo = new AddSourceSinkUndo(this, bSource, null);
		sources.add(bSource);
		
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}

	// adds the part as sink unless it is already in the net
	final EditReturn addSink(final CArchCompPart sink, boolean isInput)
	{
		Sink bSink = null;
		if (sink != null)
		{
			// A part is a duplicate only with the same isInput flag, so one part may be a sink
			// twice with different flags.
			if (findSink(sink, isInput) != null)
				return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Sink already in net.", null); // ok
			bSink = new Sink(this, sink, isInput);
		}
		if (bSink == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No sink given.", null); // ok
		AddSourceSinkUndo undo = new AddSourceSinkUndo(this, null, bSink);
		sinks.add(bSink);
		
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}
	
	final EditReturn removeSource(final CArchCompPart part)
	{
		final Source found;
		if ( (found= findSource(part)) == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Source not in net.", null); // ok
		// The undo re-appends at the end of the list, so the original position is not restored.
		RemoveSourceSinkUndo undo = new RemoveSourceSinkUndo(this, found);
		sources.remove(found);
		
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}

	final EditReturn removeSink(final CArchCompPart part, boolean isInput)
	{
		final Sink found;
		if ( (found= findSink(part, isInput)) == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Sink not in net.", null); // ok
		RemoveSourceSinkUndo undo = new RemoveSourceSinkUndo(this, found);
		sinks.remove(found);
		
		architecture.setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo); // ok
	}
	
	/** Registers the part as sink of this net again (the part keeps its own net reference)
	 * @param part input, or output whose input side is connected
	 * @param isInput true for an input */
	final void link(final CArchCompPart part, boolean isInput)
	{
		if (findSink(part, isInput) == null)
			sinks.add(new Sink(this, part, isInput));
	}

	/** Registers the output as source of this net again
	 * @param source output */
	final void link(final Output source)
	{
		if (findSource(source) == null)
			sources.add(new Source(this, source));
	}

	/** Takes the part out of the sinks; the part keeps its own net reference for a later link
	 * @param part sink part
	 * @param isInput true for an input */
	final void unlink(final CArchCompPart part, boolean isInput)
	{
		sinks.remove(findSink(part, isInput));
	}

	/** Takes the part out of the sources; the part keeps its own net reference for a later link
	 * @param part source part */
	final void unlink(final CArchCompPart part)
	{
		sources.remove(findSource(part));
	}

	/** Source entry of the part
	 * @param part
	 * @return source entry or null */
	private Source findSource(final CArchCompPart part)
	{
		for (final Source bpTmp : sources)
			if (bpTmp.part == part)
				return bpTmp;
		return null;
	}
	
	/** Get source parts
	 * @return source parts */
	final ArrayList<CArchCompPart> getSourceParts()
	{
		final ArrayList<CArchCompPart> tmp = new ArrayList<>();
		for (final Source src : sources)
			tmp.add(src.part);
		return tmp;
	}
	
	
	/** Sink entry of the part
	 * @param part
	 * @return sink entry or null
	 */
	private Sink findSink(final CArchCompPart part, boolean isInput)
	{
		for (final Sink bcpTmp : sinks)
			if (bcpTmp.part == part && bcpTmp.isInput == isInput)
				return bcpTmp;
		return null;
	}

	/** Source information, if source exists */
	private static class Source
	{
		/** Source component for pin and component
		 * 
		 *  Example: 
		 *  toggle switch 'B' pin '2'
		 *  source list
		 *  	C_1 '1'
		 *  	C_2 '4'
		 */
		// Source position pair, pin
		final private CArchCompPart part;
		
		// net containing the source
		final private CNet net;
		
		/**
		 * Source identity is object identity. The undo classes remove exactly this instance.
		 */
		Source(final CNet sourceNet, final CArchCompPart sensSource)
		{
			net = sourceNet;
			part = sensSource;
		}
		
		// for parsing
		Source(final CNet sourceNet, final Element sourceEl)
		{
			net = sourceNet;
			// check source pin (compId, partName)
			CArchCompPart sensSource;
			int compId = -1;
			try
			{
				// A missing or non-numeric compId throws NumberFormatException, and one outside
				// 1..size throws IndexOutOfBoundsException. Both end up as a null part.
				compId = Integer.parseInt(sourceEl.getAttributeValue("compId"));
				sensSource =
						net.architecture.getComponentList()
								.get(compId - 1).getCompPart(sourceEl.getAttributeValue("partName"));
			}
			catch (NumberFormatException | IndexOutOfBoundsException e)
			{
				// pin not found at all
				sensSource = null;
			}
			// This also covers an unknown partName that resolves to no part.
			if (sensSource == null)
			{
					LoaderInfoString.addText(
					"Warning: Sensor source component "
					+ sourceEl.getAttributeValue("compId") + " pin "
					+ sourceEl.getAttributeValue("partName") + " is not known in architecture, removed.");
	
				// A null part tells fromElement to discard this entry.
				part = null;
				return;
			}
			part = sensSource;
		}
	}
	
	/** Sink information, if sink exists */
	private static class Sink
	{
		/** Sink component/port pair */
		private CArchCompPart part;
		// net containing the sink
		private CNet net;
		/**
		 * True for an input, false for the input side of a contact output (as addSink is called).
		 */
		private boolean isInput;
		
		Sink(final CNet sinkNet, final CArchCompPart sensTarget, boolean isInput)
		{
			net = sinkNet;
			part = sensTarget;
			this.isInput = isInput;
		}
						
		// for parsing
		/** Sink instance
		 * @param sinkNet
		 * @param sinkEl */
		Sink(final CNet sinkNet, final Element sinkEl)
		{
			net = sinkNet;
			// check sink pin (compId, partName)
			CArchCompPart sensTarget;
			try
			{
				int compId = -1;
				// may not be in range
				compId = Integer.parseInt(sinkEl.getAttributeValue("compId"));
				// compId is 1-based, as written by toElement.
				if ((sensTarget = net.architecture.getComponentList()
						.get(compId - 1).getCompPart(sinkEl.getAttributeValue("partName")))
						== null)
				{
					// The lookup is repeated only to name the component in the warning. It is in
					// range here because the first lookup succeeded.
					LoaderInfoString.addText("Warning: Net sink not found '" +
					net.architecture.getComponentList()
					.get(compId - 1).getName() +
					"', '" + sinkEl.getAttributeValue("partName") + "'.");
					
					part = null;
					return;
				}
			}
			catch (NumberFormatException | IndexOutOfBoundsException e)
			{
				LoaderInfoString.addText("Warning: Net sink or partName invalid '"
						+ sinkEl.getAttributeValue("compId") + "', '"
						+ sinkEl.getAttributeValue("partName") + "'.");
				part = null;
				return;
			}
			part = sensTarget;
			isInput = sensTarget instanceof Input;
		}
	}

	/** Undo add source/sink info */
	private static class AddSourceSinkUndo extends CArchitecture.Undo
	{
		// undo info
		final private CNet net;
		final private Source source;
		final private Sink sink;
		AddSourceSinkUndo(final CNet net,
				final Source source,
				final Sink sink)
		{
			this.net = net;
			this.source = source;
			this.sink = sink;
		}		
		public void undo()
		{
			// Exactly one of source and sink is non-null, and the null check picks the list.
			if (source != null)
				net.sources.remove(source);
			else
				net.sinks.remove(sink);
			net.architecture.setChanged();
		}
	}

	/** Undo remove source/sink info */
	private static class RemoveSourceSinkUndo extends CArchitecture.Undo
	{
		// undo info
		final private CNet net;
		final private Source source;
		final private Sink sink;
		RemoveSourceSinkUndo(final CNet net,
				final Source removedSource)
		{
			this.net = net;
			source = removedSource;
			sink = null;
		}
		RemoveSourceSinkUndo(final CNet net,
				final Sink removedSink)
		{
			this.net = net;
			source = null;
			sink = removedSink;
		}
		public void undo()
		{
			// The entry is re-added at the end, so the order of sources or sinks can change after
			// undo.
			if (source != null)
				net.sources.add(source);
			else
				net.sinks.add(sink);
			net.architecture.setChanged();
		}
	}

	// net label and wording restore
	private static class LabelWordingTypeUndo extends CArchitecture.Undo
	{
		// undo info
		final private CNet net;
		final String netName;
		final String customFalseLowWording;
		final String customFalseHighWording;
		final String customFalseNotLowWording;
		final String customFalseNotHighWording;
		final String customFalseGeneralWording;
		final String customContactFalseOpenWording;
		final String customContactFalseClosedWording;
		final String customContactFalseGeneralWording;
		final NetTypes netType;
		LabelWordingTypeUndo(final CNet net)
		{
			// All fields are captured by value at construction, which must happen before the edit.
			this.net = net;
			netName = net.label;
			customFalseLowWording = net.customFalseLowWording;
			customFalseHighWording = net.customFalseHighWording;
			customFalseNotLowWording = net.customFalseNotLowWording;
			customFalseNotHighWording = net.customFalseNotHighWording;
			customFalseGeneralWording = net.customFalseGeneralWording;
			customContactFalseOpenWording = net.customContactFalseOpenWording;
			customContactFalseClosedWording = net.customContactFalseClosedWording;
			customContactFalseGeneralWording = net.customContactFalseGeneralWording;
			netType =  net.netType;
		}
		public void undo()
		{
			// The restored label is not passed through uniqueNetLabel.
			net.label = netName;
			net.customFalseLowWording = customFalseLowWording;
			net.customFalseHighWording = customFalseHighWording;
			net.customFalseNotLowWording = customFalseNotLowWording;
			net.customFalseNotHighWording = customFalseNotHighWording;
			net.customFalseGeneralWording = customFalseGeneralWording;
			net.customContactFalseOpenWording = customContactFalseOpenWording;
			net.customContactFalseClosedWording = customContactFalseClosedWording;
			net.customContactFalseGeneralWording = customContactFalseGeneralWording;
			net.netType = netType;
			net.architecture.setChanged();
		}
	}
	
	
	/**
	 * Carrier types type
	 */
	public enum NetTypes
	{
		/** electric wiring
		 */
		WIRE,
		/** voltage bus */
		BUS,
		/** cable with separated wires */
		CABLE,
		/** generic pipe */
		PIPE,
		/** device dependency */
		ABSTRACT;
	}
	
}
