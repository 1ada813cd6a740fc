package model.architecture;

import java.awt.ScrollPane;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import model.CGenericBasicEvent;
import model.CLibrary;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.LoaderInfoString;
import model.StringArrayListEntry;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.Presenter;

import view.MainWindow;
import view.TextOutput;

/**
 * Architecture model: the component instances, the nets between them and an optional fail function
 * over the actors' inputs. The same object also holds the working state of a fault-tree conversion
 * (loop set, failure flag, unique events), so one instance must not run two conversions at once or
 * re-entrantly.
 */
public final class CArchitecture extends CModel {

	/** Namespace for the xml documents based on the arch.xsd. */
	public static final Namespace ARCHNS = Namespace
			.getNamespace("arch", "http://www.schemas.example/fusasu/xml/arch");

	/** Reference to the schema file for the symbol library. */
	public static final String SymbollibXsdLoc = "http://www.schemas.example/fusasu/xml/symbollib"
			+ " http://www.schemas.example/fusasu/xml/symbollib.xsd";

	/** Reference to the schema file for architectures. */
	public static final String ArchXsdLoc = "http://www.schemas.example/fusasu/xml/arch"
			+ " http://www.schemas.example/fusasu/xml/arch.xsd";

	/// Architecture elements, all component instances of an architecture.
	final ArrayList components = new ArrayList();

	/// Architecture elements, all nets connecting the components in an architecture.
	final ArrayList nets = new ArrayList();

	/// A (logic) function for the fail behaviour of all actor components (if the architecture has more than 1 sink).
	LogicFailFunction actorsFailFunction = null;

	/// Inputs that are currently being converted to a fault tree; used to detect loops in the architecture.
	private LinkedHashSet inputsInProgress;

	/// Indicates if the conversion to a fault tree has failed.
	private boolean conversionFailed = false;

	/// Unique events found during conversion to a fault tree; equal events are merged into one object.
	private HashMap uniqueEvents = new HashMap(100);

	/** Base of the undo records of the nets */
	static abstract class Undo implements IUndo {
	}

	// for Undos
	private class AddNetUndo implements IUndo {
		/**
		 * Undo of addNet: removes the net again by equality and marks the model changed.
		 */
		private AddNetUndo(CArchitecture architecture, CNet net) {
			this.architecture = architecture;
			this.net = net;
		}

		public void undo() {
			architecture.nets.remove(net);
			architecture.setChanged();
		}

		private CNet net;
		private CArchitecture architecture;
	}

	/**
	 * Undo of removeNet. The net is appended at the end of the list, so it can come back at a
	 * different index than it had before removal.
	 */
	private class RemoveNetUndo implements IUndo {
		private RemoveNetUndo(CArchitecture architecture, CNet net) {
			this.architecture = architecture;
			this.net = net;
		}

		public void undo() {
			architecture.nets.add(net);
			architecture.setChanged();
		}

		private CNet net;
		private CArchitecture architecture;
	}

	/**
	 * Captures the current fail function when constructed, so it must be created before the field
	 * is overwritten.
	 */
	private class ChangeFailFunctionUndo implements IUndo {
		private ChangeFailFunctionUndo(CArchitecture architecture) {
			this.architecture = architecture;
			oldFunction = architecture.actorsFailFunction;
		}

		public void undo() {
			architecture.actorsFailFunction = oldFunction;
			architecture.setChanged();
		}

		private LogicFailFunction oldFunction;
		private CArchitecture architecture;
	}

	/**
	 * Constructor for an empty new archmodel.
	 * @param pack
	 * @param tabTitle
	 */
	public CArchitecture(CPackage pack, String tabTitle) {
		super(pack, tabTitle);
	}

	/**
	 * Load the architecture
	 * @param pack
	 * @param arch
	 * @param tabTitle
	 */
	public CArchitecture(CPackage pack, Element arch, String tabTitle) {
		// If the element is not an 'architecture' element in the arch namespace, the status stays
		// as the CModel constructor left it. Only a matching element with an OK header is loaded.
		super(pack, arch, tabTitle);

		// This is not an architecture. Exit.
		if (!arch.getName().equals("architecture"))
			return;

		// The namespace is wrong. Exit.
		if (!arch.getNamespace().equals(ARCHNS))
			return;

		// Something has gone wrong while loading the model info. Exit.
		if (status != CProject.CreationStates.OK)
			return;

		// if everything went ok until here, the creation is valid
		if (load(arch)) {
			status = CProject.CreationStates.OK;
		} else {
			status = CProject.CreationStates.NOK;
		}
	}

	/**
	 * When the common model data fails to reload, the view is not reset and no components or nets
	 * are read.
	 */
	public boolean reload(Element arch) {
		if (!super.reload(arch))
			return false;

		// we will now start to load all the information. First clear view.
		resetP();

		return load(arch);
	}

	/**
	 * Replaces the whole content from the element. Components are read before the fail function
	 * because the fail function is built from the inputs of actor components. On the first
	 * component or net that cannot be built, the method returns false and the lists stay partially
	 * filled.
	 */
	public final boolean load(Element arch) {

		List list;

		// load the collection of all components
		components.clear();
		// A component whose type cannot be determined counts as unreadable and aborts the load.
		list = arch.getChildren("component", ARCHNS);
		for (Element comp_e : (List<Element>)list) {
			CArchComponent comp = new CArchComponent(this, comp_e);
			if (comp.getType() == null) {
				LoaderInfoString
						.addText("Error: Could not load a component. Loading architecture '" + name + "' aborted.");
				return false;
			}
			components.add(comp);
		}

		// load the collection of all nets
		nets.clear();
		list = arch.getChildren("net", ARCHNS);
		for (Element net_e : (List<Element>)list) {
			CNet net = CNet.fromElement(this, net_e);
			if (net == null) {
				LoaderInfoString.addText("Error: Could not load a net. Loading architecture '" + name + "' aborted.");
				return false;
			}
			nets.add(net);
		}

		// load the architecture's actor fail function
		actorsFailFunction = null;
		Element arch_fail = arch.getChild("actorsFailFunction", ARCHNS);
		if (arch_fail != null) {
			// Only actors with exactly one input contribute, in component order, to the input list
			// handed to the fail function parser.
			ArrayList actorinputs = new ArrayList();
			for (Iterator i = components.iterator(); i.hasNext();) {
				CArchComponent comp = (CArchComponent)i.next();
				if (comp.getType() == CArchComponent.ComponentClasses.ACTOR && comp.getNinputs() == 1) {
					actorinputs.add(comp.getInput(0));
				}
			}
			actorsFailFunction = LogicFailFunction.fromElement(actorinputs, arch_fail, true);
			// An unreadable fail function is only a warning. The architecture still loads, without
			// a fail function.
			if (actorsFailFunction == null) {
				LoaderInfoString.addText("Warning: In architecture '" + name + "': Could not load failure function.");
			}
		}

		// The architecture was loaded with success
		return true;
	}

	/**
	 * Saves an architecture to an xml element. Calls the parents methods, too.
	 * @param projectname
	 * @return xml element
	 */
	public Element marshalToXml(String projectname) {
		// Children are written as components, then nets, then the optional fail function. load
		// finds them by element name.
		Element arch = new Element("architecture", ARCHNS);
		arch.addNamespaceDeclaration(Presenter.xsiNamespace);
		arch.setAttribute("schemaLocation", ArchXsdLoc, Presenter.xsiNamespace);

		// The common model data is added to the element before the architecture's own children.
		super.marshalToXml(arch, projectname);

		// save all components
		Element comp;
		for (Iterator i = components.iterator(); i.hasNext();) {
			comp = ((CArchComponent)i.next()).toXml();
			arch.addContent(comp);
		}

		// save all nets
		Element tempelem;
		for (Iterator i = nets.iterator(); i.hasNext();) {
			tempelem = ((CNet)i.next()).toElement();
			arch.addContent(tempelem);
		}

		// save the actor failure function
		if (actorsFailFunction != null) {
			// A fail function that serialises to null is left out of the document.
			tempelem = actorsFailFunction.toElement(true);
			if (tempelem != null)
				arch.addContent(tempelem);
		}

		return arch;
	}

	/**
	 * Indices at or past the end give null. A negative index throws from ArrayList.
	 */
	public CArchComponent getComponent(int i) {
		if (i < components.size()) {
			return (CArchComponent)components.get(i);
		}
		return null;
	}

	public int getNComponents() {
		return components.size();
	}

	/**
	 * Returns a shallow copy of all components.
	 *
	 * @return ArrayList of CArchComponent objects.
	 */
	ArrayList<CArchComponent> getComponentList() {
		// Callers may reorder or modify the copy without affecting the architecture. The component
		// objects themselves are shared.
		return new ArrayList<CArchComponent>(components);
	}

	public boolean containsNet(CNet net) {
		return nets.contains(net);
	}

	public CNet getNet(int i) {
		// Unlike getComponent, an index out of range throws here.
		return (CNet)nets.get(i);
	}

	public int getNNets() {
		return nets.size();
	}

	/**
	 * Returns a shallow copy of all nets.
	 * @return List of CNet objects.
	 */
	final List getNetList() { return new ArrayList(nets); }

	/**
	 * Checks whether the given label is valid for new net and generates a new label if necessary
	 * @param label
	 * @return label that is not used for nets in archmodel
	 */
	final String uniqueNetLabel(String label) {
		// Returns the label unchanged if it is free. Otherwise it appends '_' and the smallest
		// free positive number. Example: with 'n' and 'n_1' in use, 'n' becomes 'n_2'. Each
		// candidate is checked by a linear scan over all nets.
		if (isNetLabelFree(label))
			return label;
		String newlabel = label + "_";
		int i = 1;
		while (!isNetLabelFree(newlabel + Integer.toString(i)))
			i++;
		return newlabel + Integer.toString(i);
	}

	private boolean isNetLabelFree(String label) {
		for (Iterator i = nets.iterator(); i.hasNext();) {
			if (((CNet)i.next()).getLabel().equals(label))
				return false;
		}
		return true;
	}

	/** Builds a result list containing descritions of the components. */
	public CResultList getComponentDescriptions(String[] descnames) {
		// Column 0 holds the component name, followed by one column per requested description
		// name.
		String[] col = new String[descnames.length+1];
		col[0] = "Component";
		for (int i = 0; i < descnames.length; i++)
			col[i+1] = "Description " + descnames[i];

		CResultList listmodel = new CResultList(this, "List of component descriptions", col);
		listmodel.typeString = "Component descriptions";

		// sort components alphabetically
		ArrayList comps = new ArrayList(components);
		// Sorting a copy leaves the component list unchanged; that order also decides the order of
		// actor inputs. String.compareTo is case-sensitive, so uppercase names sort before
		// lowercase ones.
		Collections.sort(comps, new Comparator() {
			public int compare(Object o1, Object o2) {
				CArchComponent comp1 = (CArchComponent)o1;
				CArchComponent comp2 = (CArchComponent)o2;
				return comp1.getName().compareTo(comp2.getName());
			}
		});

		for (Iterator i = comps.iterator(); i.hasNext();) {
			CArchComponent comp = (CArchComponent)i.next();
			col = new String[descnames.length+1];
			col[0] = comp.getName();
			for (int j = 0; j < descnames.length; j++) {
				String desc = comp.getDescription(descnames[j]);
				// A component without that description gets an empty cell rather than null.
				if (desc == null) desc = "";
				col[j+1] = desc;
			}
			listmodel.addLine(new StringArrayListEntry(col));
		}
		return listmodel;
	}

	public EditReturn addComponent(CArchComponent comp) {
		if (comp == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No component given.", null);
		// A component created for another architecture is refused.
		if (comp.ar != this)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
					"Component doesn't belong to architecture.", null);

		// The undo object is created before the change. Its undo disconnects the component again.
		AddComponentUndo undo = new AddComponentUndo(this, comp);

		components.add(comp);
		// Same add-then-relink order as RemoveComponentUndo.undo.
		comp.relinkNets();
		setChanged();

		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public EditReturn removeComponent(CArchComponent comp) {
		int i = components.indexOf(comp);
		if (i < 0)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
					"Component is not used by architecture.", null);

		// Removing an actor whose single input appears in the architecture fail function also
		// deletes that function, after confirmation. That deletion is not part of the returned
		// undo.
		if (comp.getType() == CArchComponent.ComponentClasses.ACTOR) {
			if (comp.getNinputs() == 1 && actorsFailFunction != null) {
				if (actorsFailFunction.usesInput(comp.getInput(0))) {
					// Cancel leaves the architecture unchanged and returns NOT_CHANGED without an
					// undo.
					if (JOptionPane.showConfirmDialog(null,
							"Warning: This component is used in the architecture's fail function.\nThe"
									+ " architecture's fail function will be deleted.\nNote: This action cannot be"
									+ " undone.", "Confirm deletion of architecture's fail function.", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
						return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
					actorsFailFunction = null;
				}
			}
		}

		RemoveComponentUndo undo = new RemoveComponentUndo(this, comp);

		// Pins are disconnected from their nets before the component leaves the list.
		comp.disconnectAll();
		components.remove(i);
		setChanged();

		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public EditReturn addNet(CNet net) {
		if (net == null)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No net given.", null);
		if (net.architecture != this)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Net doesn't belong to architecture.", null);

		AddNetUndo undo = new AddNetUndo(this, net);

		nets.add(net);
		setChanged();

		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public EditReturn removeNet(CNet net) {
		int i = nets.indexOf(net);
		if (i < 0)
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Net is not used by architecture.", null);

		RemoveNetUndo undo = new RemoveNetUndo(this, net);

		nets.remove(i);
		setChanged();

		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/**
	 * Generates the string version of the system's fail function for text output.
	 * @return implicit operators fail-string
	 */
	public String getActorsFailFunctionString() {
		if (actorsFailFunction == null)
			return null;
		else
			return actorsFailFunction.toString(true);
	}

	public LogicFailFunction getActorsFailFunction() { return actorsFailFunction; }

	public EditReturn setActorsFailFunction(LogicFailFunction newf) {
		// Identity comparison. Setting the same object gives NOT_CHANGED with no undo, while an
		// equal but distinct function still counts as a change.
		if (actorsFailFunction == newf)
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);

		// Must be built before the assignment below, since it snapshots the current function.
		ChangeFailFunctionUndo undo = new ChangeFailFunctionUndo(this);

		actorsFailFunction = newf;
		setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/**
	 * Converts the architecture into one or more fault trees.
	 */
	public ArrayList convertToFaultTrees(boolean createSubtrees, boolean combine) {
		// errors from previous conversions must be cleared
		conversionFailed = false;

		// list of all actor elements:
		ArrayList actorlist = new ArrayList();

		// check if there is at least one actor
		CArchComponent actor;
		// Actors are collected in component order. Their number decides between the single-actor
		// path and the fail-function path below.
		for (int i = 0; i < components.size(); i++) {
			actor = (CArchComponent)components.get(i);
			if (actor.getType() == CArchComponent.ComponentClasses.ACTOR) {
				actorlist.add(actor);
			}
		}
		if (actorlist.isEmpty()) {
			MainWindow.setStatusText("Error: No actor found. Cannot convert to fault tree.");
			return null;
		}

		// check all components for missing required nets

		Output out;
		Input inp;
		// Validation runs before any conversion, so the recursive builders can dereference inNet
		// and outNet without null checks. The first problem found stops the whole conversion.
		for (Iterator i = components.iterator(); i.hasNext();) {
			CArchComponent comp = (CArchComponent)i.next();

			for (int j = 0; j < comp.getNinputs(); j++) {
				inp = comp.getInput(j);
				if (inp.inNet == null) {
					TextOutput.addText("Error: in component '" + comp.getName() + "': input '"
							+ inp.pinName + "' not connected to a net.", TextOutput.TextCategories.Error);
					return null;
				}
			}

			for (int j = 0; j < comp.getNoutputs(); j++) {
				out = comp.getOutput(j);
				if (out.outNet == null) {
					TextOutput.addText("Error: in component '" + comp.getName() + "': output '"
							+ out.pinName + "' output pin not connected to a net.", TextOutput.TextCategories.Error);
					return null;
				}
				// A contact also has an input pin whose net is followed during conversion. That
				// pin must therefore be connected, and its net must have the same type as the
				// output side.
				if (out.type == Output.OutputTypes.CONTACT) {
					if (out.inNet == null) {
						TextOutput.addText("Error: in component '" + comp.getName()
								+ "': output '" + out.pinName + "' input pin not connected to a net.",
								TextOutput.TextCategories.Error);
						return null;
					}
					if (out.inNet.getNetType() != out.outNet.getNetType()) {
						TextOutput.addText("Error: in component '" + comp.getName()
								+ "': output '" + out.pinName
								+ "' nets on both pins of contact must have same type.",
								TextOutput.TextCategories.Error);
						return null;
					}
				}
			}
		}

		// check all nets for missing components
		CNet net;
		// Every net needs at least one source and one sink.
		for (Iterator i = nets.iterator(); i.hasNext();) {
			net = (CNet)i.next();
			if (net.sources.size() == 0) {
				TextOutput.addText("Error: net '" + net.getLabel() + "' not connected to a source.",
						TextOutput.TextCategories.Error);
				return null;
			}
			if (net.sinks.size() == 0) {
				TextOutput.addText("Error: net '" + net.getLabel() + "' not connected to a sink.",
						TextOutput.TextCategories.Error);
				return null;
			}

			// check wires (cable + bus)
			CNet.NetTypes type = net.getNetType();
			// Cable and bus nets allow only one source. Other net types may have several.
			if (type == CNet.NetTypes.CABLE && net.sources.size() > 1) {
				TextOutput.addText("Error: net '" + net.getLabel()
						+ "' of type 'Cable' has more than one source.",
						TextOutput.TextCategories.Error);
				return null;
			}
			if (type == CNet.NetTypes.BUS && net.sources.size() > 1) {
				TextOutput.addText("Error: net '" + net.getLabel()
						+ "' of type 'Bus' has more than one source.",
						TextOutput.TextCategories.Error);
				return null;
			}
		}

		// initialise data for conversion
		inputsInProgress = new LinkedHashSet();
		// Collects the events created for fail function inputs. Deduplication and subtree
		// extraction look them up in this list.
		ArrayList inputevents = new ArrayList();
		// convert architecture to fault tree
		FtEvent rootevent;
		// With one actor, the root is that actor's component event built without an output pin.
		// Only its logic basic event and its inputs contribute, and the fail function is ignored.
		if (actorlist.size() == 1) {
			// there is one (inevitable) actor
			rootevent = buildComponentOutputEvent((CArchComponent)actorlist.get(0), null,
					FtEvent.getFailSuffix());
		} else {
			// there are multiple actors
			if (actorsFailFunction == null) {
				TextOutput.addText("Error: There are multiple actors (sinks), but no failure function"
						+ " stated. Please define failure function.", TextOutput.TextCategories.Error);
				return null;
			}
			// With several actors, the root comes from the architecture fail function over the
			// actors' inputs.
			rootevent = convertFailFunction(actorsFailFunction, inputevents);
		}

		// conversion failure check
		if (conversionFailed) {
			// Checked before the null root, because failures deep in the recursion also surface as
			// null events and must not be reported as an empty tree.
			TextOutput.addText("Error: Conversion failed.", TextOutput.TextCategories.Error);
			return null;
		}
		if (rootevent == null) {
			TextOutput.addText("No failure modes leading to failure of actor identified. Fault tree is empty.",
					TextOutput.TextCategories.Error);
			return null;
		}

		// determine and mark unique events, remove duplicates
		uniqueEvents.clear();
		// Equal sub-events are merged into one shared object and counted, and the counts drive the
		// extraction below. The map is cleared first so that no event from an earlier conversion
		// is reused.
		rootevent = deduplicateEvent(rootevent, inputevents);

		// extract shared input gates from the fault tree
		ArrayList trees = new ArrayList();
		// Shared gates are turned into transfers in place. Their separate trees are appended to
		// the list ahead of the main tree.
		if (createSubtrees || combine)
			extractSharedGates(rootevent, trees, 1, inputevents, createSubtrees, combine); // sets trees' texts, clones and marks

		// building list of new faulttrees converted from the architecture
		rootevent.text = name + "_FT";
		// The main tree is appended last, after the extracted subtrees. Example: architecture
		// 'Brake' gives 'Brake_FT'.
		trees.add(rootevent); // adding final fault tree

		// creating fault trees
		CFaultTree faulttree;
		CModel model;
		String name_list = "";
		int overwritecount = 0;
		// The first pass only collects the names of models that would be replaced, so the user
		// confirms all overwrites at once before any model is touched. Cancel returns null with
		// nothing changed.
		for (Iterator i = trees.iterator(); i.hasNext();) {
			rootevent = (FtEvent)i.next();
			model = pack.getModel(rootevent.text);
			if (model != null) {
				name_list += rootevent.text + "\n";
				overwritecount++;
			}
		}
		if (overwritecount > 0) {
			Object message;
			// A single name is shown as plain text. Longer lists go into a 400x400 scroll pane.
			if (overwritecount == 1) {
				message = name_list;
			} else {
				ScrollPane scrollpane = new ScrollPane();
				scrollpane.add(new JTextArea(name_list));
				scrollpane.setSize(400, 400);
				message = scrollpane;
			}
			if (JOptionPane.showConfirmDialog(Presenter.getViewer(), message,
					"Some faulttree(s) already exist. Replace these fault tree(s)?",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.CANCEL_OPTION) {
				return null;
			}
		}

		ArrayList newtreemodels = new ArrayList();
		for (Iterator i = trees.iterator(); i.hasNext();) {
			rootevent = (FtEvent)i.next();

			// creating fault tree
			model = pack.getModel(rootevent.text);
			// An existing model with the same name is cast to CFaultTree and updated in place.
			if (model == null) { // model will be created
				faulttree = new CFaultTree(rootevent, pack, rootevent.text);
			} else {
				faulttree = (CFaultTree)model;
				faulttree.updateFaultTree(rootevent); // may be replaced
			}

			// Only trees created or updated with OK status are returned.
			if (faulttree.getStatus() == CProject.CreationStates.OK) {
				newtreemodels.add(faulttree);
			}
		}
		// fill up description fields of the last created fault tree
		if (!newtreemodels.isEmpty())
			((CFaultTree)newtreemodels.get(newtreemodels.size() - 1)).duplicateDescriptions(descriptions);
		// Descriptions were copied onto the last model in this list. The main tree is converted
		// last.
		return newtreemodels;
	}

	/**
	 * Fail function to fault tree.
	 * @param fail_fkt
	 * @return new event
	 */
	private FtEvent convertFailFunction(LogicFailFunction fail_fkt, ArrayList fktinputevents) {
		// Builds the gate structure of the architecture fail function. Leaf inputs become plain
		// input events and are also recorded in fktinputevents.
		FtEvent ft, ftsub, inputEvent;
		LogicFailFunction fktsub;
		String inputsDescr, gateDescr;
		// A leaf without an input yields null, which the parent skips. Unlike
		// convertComponentFunction, this does not fail the conversion.
		if (fail_fkt.op == null) { // no logic gate, only an input
			if (fail_fkt.input != null) {
				inputEvent = convertPlainInput(fail_fkt.input);
				fktinputevents.add(inputEvent);
				return inputEvent;
			} else
				return null;
		} else {
			// The gate text is the function's own string form, so equal functions give equally
			// named gates.
			inputsDescr = fail_fkt.toString(true);
			gateDescr = inputsDescr + "\nfail to operate as intended";
			switch (fail_fkt.op) {
				case AND :
					ft = new FtEvent(inputsDescr, CGateEvent.GateTypes.AND, gateDescr);
					break;
				case OR :
					ft = new FtEvent(inputsDescr, CGateEvent.GateTypes.OR, gateDescr);
					break;
				case NOT :
					ft = new FtEvent(inputsDescr, CGateEvent.GateTypes.NOT, gateDescr);
					break;
				case COMBINATION :
					// A COMBINATION gate carries the function's threshold.
					ft = new FtEvent(inputsDescr, fail_fkt.m, gateDescr);
					break;
				default :
					return null; // operator should be unknown
			}

			// a NOT operator only takes a single operand
			if (fail_fkt.op != LogicFailFunction$Operators.NOT || fail_fkt.functions.size() == 1) {
				// A NOT with more than one operand gets no children and is therefore dropped
				// below.
				for (int i = 0; i < fail_fkt.functions.size(); i++) {
					fktsub = fail_fkt.functions.get(i);
					ftsub = convertFailFunction(fktsub, fktinputevents);
					if (ftsub != null)
						ft.addChild(ftsub);
				}
			}
		}

		// if no children have been added, this is no valid legal event and it should be dismissed
		if (ft.getNChildren() == 0)
			return null;

		// unary gates can be removed, except for NOT
		if (ft.getNChildren() == 1 && fail_fkt.op != LogicFailFunction$Operators.NOT) {
			// A single child replaces its AND, OR or COMBINATION gate. A NOT keeps its gate, since
			// it inverts its child.
			return ft.getChild(0);
		} else
			return ft;
	}

	/**
	 * Converts the output behaviour of a component. Gives an event with OR-Gate:
	 * 		Output of Component fails (orgate), because:
	 *			- basic event causes failure
	 *			- logic element fails
	 *			- inputs cause defect
	 *
	 * @param comp
	 * @param outp
	 * @param description
	 * @return
	 */
	private FtEvent buildComponentOutputEvent(CArchComponent comp, Output outp, String description) {
		// Find best suiting name and compose fault description
		String desc_out = comp.getName();
		// The pin suffix is added only for components with more than one part. Example: 'Relay'
		// with two parts and pin 'K1' gives 'Relay_K1', or 'Relay_out' with an empty pin name. A
		// one-part component keeps 'Relay'.
		if (outp != null) {
			if (comp.getNparts() > 1) {
				if (outp.pinName.isEmpty())
					desc_out += "_out";
				else
					desc_out += "_" + outp.pinName;
			}
		}

		// fault tree event looks like if output pin fails, e.g.: 'Lamp output pin OR'
		FtEvent compevent = new FtEvent(desc_out, CGateEvent.GateTypes.OR, desc_out + "\n" + description);

		// Stays null for a component converted without an output pin, such as the single actor at
		// the tree root.
		LogicFailFunction failure_function = null;
		if (outp != null) {
			if (outp.basicEvent != null) {
				// The component's output part has failed
				if (comp.getNfailureModes() == 1)
					desc_out = comp.getName();
				// With a single failure mode, the basic event is described by the bare component
				// name. The gate above keeps the suffixed name.
				compevent.addChild(new FtEvent(outp.basicEvent, desc_out));
			}
			failure_function = outp.failFunction;
		}

		// The logic part's basic event is added under whichever output of the component is being
		// converted.
		Logic logic = comp.getLogic();
		if (logic != null && logic.basicEvent != null) {
			// if there is a failure at the logic part
			compevent.addChild(new FtEvent(logic.basicEvent, comp.getName()));
		}

		FtEvent inputevent;

		if (comp.getNinputs() == 0) {
			; // finished
		} else if (comp.getNinputs() == 1) {
			// Single input component behaving like a wire with failure mode.
			Input inp = comp.getInput(0);
			// A single-input component passes its input through. Its input basic event and the
			// failure of the driving net are OR-ed with the output's own causes.
			if (inp.basicEvent != null) {
				String descr = comp.getName();
				// The pin name is added only when the component has more than one failure mode.
				if (!inp.pinName.isEmpty() && comp.getNfailureModes() > 1)
					descr += "_" + inp.pinName;
				compevent.addChild(new FtEvent(inp.basicEvent, descr));
			}
			inputevent = convertInput(inp);
			if (inputevent != null) {
				compevent.addChild(inputevent);
			}
		} else {
			// more than one input
			if (failure_function == null) {
				TextOutput.addText("Error: In component '" + comp.getName()
						+ "': Failure function is missing or invalid. Cannot determine fault tree.",
						TextOutput.TextCategories.Error);
				conversionFailed = true;
				return null;
			}
			inputevent = convertComponentFunction(comp, failure_function);
			if (inputevent != null) {
				compevent.addChild(inputevent);
			}
		}

		// only return event when it has children, else:
		if (compevent.getNChildren() == 0) {
			// no children; that means: component is a perfect wire or (logic) element
			return null;
		}

		return compevent;
	}

	/**
	 * Converts one of the architecture's inputs into a fault tree.
	 *
	 * If the input is Low-Safe, there may be Strong Low and Weak Low sources.
	 * If High-Safe, there may be Strong High and Weak High sources.
	 * If OpenSafe (High or Low), then there may be strong low/high, weak low/high/unknown sources.
	 * Otherwise any source may cause the input to fail.
	 *
	 * @param opin
	 * @return
	 */
	private FtEvent convertInput(Input opin) {
		// check if the input is already in progress (loop check)
		if (!inputsInProgress.add(opin)) {
			// string for error output:
			String text = "Error: Loop in architecture: ";
			// print the loop to the error stream
			boolean openEnd = false;
			// The set keeps insertion order, so the inputs added after the repeated one lead back
			// to it. Their components are printed in that order.
			for (Iterator i = inputsInProgress.iterator(); i.hasNext();) {
				Input inp = (Input)i.next();
				if (openEnd)
					text += inp.getComponent().getName() + " - ";
				else if (inp == opin)
					openEnd = true;
			}
			TextOutput.addText(text, TextOutput.TextCategories.Error);
			TextOutput.addText("Error: Loop in architecture. Cannot convert to fault tree.",
					TextOutput.TextCategories.Error);
			conversionFailed = true;
			return null; // indicate failure
		}

		// determine suitable levels of all sources
		Output.OutputLevelTypes sourcelevel = null;
		// level of strong source in net, if exists
		switch (opin.failType) {
			case LOW_SAFE :
			case LOW_OPEN_SAFE :
			case HIGH_SAFE :
			case HIGH_OPEN_SAFE :
				// Only the safe fail types use a combined source level. A null result means the
				// sources' levels do not combine, and it is reported below.
				sourcelevel = opin.inNet.resolveLevel(); // the combined level
				break;
		}
		if ((opin.failType == Input.FailTypes.LOW_SAFE || opin.failType == Input.FailTypes.LOW_OPEN_SAFE
				|| opin.failType == Input.FailTypes.HIGH_SAFE || opin.failType == Input.FailTypes.HIGH_OPEN_SAFE)
				&& sourcelevel == null) {
			// found two types of sources, one of them does not fit the requirements
			TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
					+ opin.pinName + "': Source levels don't match general requirements."
					+ " Cannot convert to fault tree.", TextOutput.TextCategories.Error);
			conversionFailed = true;
			return null; // indicate failure
		}

		// Sources whose level is in this list become children of the input event. The gate type
		// decides whether all of them (AND) or any one of them (OR) must fail.
		ArrayList src_req_combs = new ArrayList(); // list of the OutputLevelTypes that match input fail type
		String inputwording = null;
		CGateEvent.GateTypes gatetype;
		switch (opin.failType) {
			case NO_DANG :
				// An input whose failure is not dangerous adds nothing to the tree.
				inputsInProgress.remove(opin);
				return null;
			case LOW_SAFE :
				// source levels:
				// => only strong low or weak low
				if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// Strong-low Source
					gatetype = CGateEvent.GateTypes.AND;
					// The input goes wrong only if all strong low and weak low sources fail
					// together, hence AND.
					src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_LOW) {
					// Weak-low Source: all sources weak-must be low
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					// Strong-high Source: all sources must be low => not safe => error
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': There must be no 'strong high' source in a low safe net."
							+ " Use safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				} else {
					// sourcelevel == UNKNOWN || WEAK_HIGH, but no strong low:
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': If there is a 'weak high' or 'unknown' source in a low safe"
							+ " net, there must be a 'strong low' source as well. Use safe open"
							+ " input instead. Cannot convert to fault tree.", TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				}
				inputwording = opin.inNet.getWordingNetFalseNotLow();
				break;

			case LOW_OPEN_SAFE :
				// => only strong low or weak low, high OR unknown
				if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// there must be a weak low to cover both situations: input open and input low
					if (opin.inNet.findWeakLevel() == null) {
						// With only strong low sources the input is always low, so an open-safe
						// input is not endangered.
						inputsInProgress.remove(opin);
						return null; // no weak level: input is always low -> no danger
					}
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_LOW) {
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					// all sources strong-must be low => not open safe/...-danger unsafe => error
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': There must be no 'strong high' source in a low or open safe"
							+ " net. Use safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				} else // sourcelevel == UNKNOWN || WEAK_HIGH, but not strong low:
				{
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': If there is a 'weak high' or 'unknown' source in a low or"
							+ " open safe net, there must be a 'strong low' source as well. Use"
							+ " safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				}
				inputwording = opin.inNet.getWordingNetFalseHigh();
				break;

			case HIGH_SAFE :
				// => only strong high or weak high
				if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					// Strong-high Source
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_HIGH) {
					// Weak-high Source: all sources weak -must be high
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// all sources strong-must be high => not high safe => error
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': There must be no 'strong low' source in a high safe net."
							+ " Use safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				} else // sourcelevel == UNKNOWN || WEAK_LOW, but no strong high:
				{
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': If there is a 'weak low' or 'unknown' source in a high safe"
							+ " net, there must be a 'strong high' source as well. Use safe open"
							+ " input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				}
				inputwording = opin.inNet.getWordingNetFalseNotHigh();
				break;

			case HIGH_OPEN_SAFE :
				// => only strong high or weak high, low or unknown
				if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					if (opin.inNet.findWeakLevel() == null) {
						inputsInProgress.remove(opin);
						return null; // no weak level: input is always high -> no danger
					}
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_HIGH) {
					gatetype = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// all sources strong-must be high => not open safe/...-danger unsafe => error
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': There must be no 'strong low' source in a high or open safe"
							+ " net. Use safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				} else // sourcelevel == UNKNOWN || WEAK_LOW, but not strong high:
				{
					TextOutput.addText("Error in net connected to input '" + opin.getComponent().getName() + "."
							+ opin.pinName + "': If there is a 'weak low' or 'unknown' source in a high or"
							+ " open safe net, there must be a 'strong high' source as well. Use"
							+ " safe open input instead. Cannot convert to fault tree.",
							TextOutput.TextCategories.Error);
					conversionFailed = true;
					return null;
				}
				inputwording = opin.inNet.getWordingNetFalseLow();
				break;

			// Any other fail type treats every source level as a possible cause, joined by OR.
			case OPEN_SAFE :
			default :
				// any source may cause the failure
				gatetype = CGateEvent.GateTypes.OR;
				src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
				src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				inputwording = opin.inNet.getWordingNetFalseGeneral();
				break;
		} // switch failtype

		// Find best suiting name
		String descr_inp = opin.component.getName();
		// Example: pin 'A' of 'Lamp' gives 'Lamp_A', and an empty pin name gives 'Lamp_in'.
		if (opin.pinName.isEmpty())
			descr_inp += "_in";
		else
			descr_inp += "_" + opin.pinName;

		// generate the event:
		FtEvent inputevent = new FtEvent(descr_inp, gatetype, "Input \n" + descr_inp + "\n" + inputwording);

		FtEvent comp_event;
		for (Iterator i = opin.inNet.getSourceParts().iterator(); i.hasNext();) {
			Output outp = (Output)i.next();
			Output.OutputLevelTypes outplevel = outp.getLevel();

			// Connected sources at levels outside the list add no child.
			if (src_req_combs.contains(outplevel)) {
				// this is a suitable source: add some child event that represents the source behaviour

				comp_event = null; // initialization

				// A contact's output follows the net on its input pin. The fail type is therefore
				// translated to that side, and conversion recurses through convertOutputFailure.
				if (outp.type == Output.OutputTypes.CONTACT) // It's a contact => fault tree for component + contact's input
				{
					// do special behaviour conversions for Contact
					Input.FailTypes typ = null;
					switch (opin.failType) {
						case NO_DANG :
							typ = Input.FailTypes.NO_DANG;
							break;
						case LOW_SAFE :
							typ = Input.FailTypes.LOW_SAFE;
							break;
						case LOW_OPEN_SAFE :
							// A strong low contact whose input net has no weak level can only be
							// low, so plain LOW_SAFE rules apply there; otherwise the open case is
							// kept. Contacts at weak high or unknown levels fall back to
							// OPEN_SAFE.
							if (outplevel == Output.OutputLevelTypes.STRONG_LOW) {
								if (outp.inNet.findWeakLevel() == null) {
									// do just normal low safe on the input side of the contact
									typ = Input.FailTypes.LOW_SAFE;
								} else {
									// do normal low open safe on the input side of the contact
									typ = Input.FailTypes.LOW_OPEN_SAFE;
								}
							} else if (outplevel == Output.OutputLevelTypes.WEAK_LOW) {
								typ = Input.FailTypes.LOW_OPEN_SAFE;
							} else {
								typ = Input.FailTypes.OPEN_SAFE;
							}
							break;
						case HIGH_SAFE :
							typ = Input.FailTypes.HIGH_SAFE;
							break;
						case HIGH_OPEN_SAFE :
							if (outplevel == Output.OutputLevelTypes.STRONG_HIGH) {
								if (outp.inNet.findWeakLevel() == null) {
									typ = Input.FailTypes.HIGH_SAFE;
								} else {
									typ = Input.FailTypes.HIGH_OPEN_SAFE;
								}
							} else if (outplevel == Output.OutputLevelTypes.WEAK_HIGH) {
								typ = Input.FailTypes.HIGH_OPEN_SAFE;
							} else {
								typ = Input.FailTypes.OPEN_SAFE;
							}
							break;
						default :
							typ = opin.failType;
							break;
					}

					comp_event = convertOutputFailure(outp, typ);

				} else // plain output pin => convert output's events
				{
					// For plain outputs in the open-safe cases, the wording depends on the level:
					// strong sources are described as not low or not high, weak ones as falsely
					// high or low. Plain sources at the other listed levels add no child.
					switch (opin.failType) {
						case NO_DANG :
							break;

						case LOW_SAFE :
							if (outplevel == Output.OutputLevelTypes.STRONG_LOW)
								comp_event = buildComponentOutputEvent(outp.component, outp, inputwording);
							else if (outplevel == Output.OutputLevelTypes.WEAK_LOW)
								comp_event = buildComponentOutputEvent(outp.component, outp, inputwording);
							break;

						case LOW_OPEN_SAFE :
							if (outplevel == Output.OutputLevelTypes.STRONG_LOW)
								comp_event = buildComponentOutputEvent(outp.component, outp, opin.inNet
										.getWordingNetFalseNotLow());
							else if (outplevel == Output.OutputLevelTypes.WEAK_LOW)
								comp_event = buildComponentOutputEvent(outp.component, outp, opin.inNet
										.getWordingNetFalseHigh());
							break;

						case HIGH_SAFE :
							if (outplevel == Output.OutputLevelTypes.STRONG_HIGH)
								comp_event = buildComponentOutputEvent(outp.component, outp, inputwording);
							else if (outplevel == Output.OutputLevelTypes.WEAK_HIGH)
								comp_event = buildComponentOutputEvent(outp.component, outp, inputwording);
							break;

						case HIGH_OPEN_SAFE :
							if (outplevel == Output.OutputLevelTypes.STRONG_HIGH)
								comp_event = buildComponentOutputEvent(outp.component, outp, opin.inNet
										.getWordingNetFalseNotHigh());
							else if (outplevel == Output.OutputLevelTypes.WEAK_HIGH)
								comp_event = buildComponentOutputEvent(outp.component, outp, opin.inNet
										.getWordingNetFalseLow());
							break;

						case OPEN_SAFE :
						default :
							comp_event = buildComponentOutputEvent(outp.component, outp, inputwording);
							break;
					}
				} // if it's a contact

				if (comp_event != null)
					inputevent.addChild(comp_event);
			} // if valid source
		} // for all sources

		// Every non-error return removes opin from the set. Otherwise an input reached twice
		// through different, non-looping paths would be reported as a loop.
		inputsInProgress.remove(opin);

		// only return event when it has children:
		if (inputevent.getNChildren() == 0) {
			// no children; that means: no valid children are given
			return null;
		} else {
			return inputevent;
		}
	}

	/**
	 * Builds the failure event of a contact output: the failure of the contact's component and the
	 * failure of the net at the contact's input pin.
	 */
	private FtEvent convertOutputFailure(Output outp, Input.FailTypes failtype) {
		FtEvent subevent = null; // event to be returned

		CGateEvent.GateTypes gtyp;

		String shortoutput_text;
		String localconnection_text = null;
		String comp_ext;

		// The closed-safe types give an OR: the contact opens falsely, or its input net is wrong.
		// The open-safe types give an AND: the contact closes falsely, and its input net is wrong.
		switch (failtype) {
			case LOW_SAFE :
				gtyp = CGateEvent.GateTypes.OR;
				comp_ext = outp.outNet.getWordingContactFalseOpen();
				localconnection_text = outp.outNet.getWordingNetFalseNotLow();
				break;
			case LOW_OPEN_SAFE :
				gtyp = CGateEvent.GateTypes.AND;
				comp_ext = outp.outNet.getWordingContactFalseClosed();
				localconnection_text = outp.outNet.getWordingNetFalseHigh();
				break;
			case HIGH_SAFE :
				gtyp = CGateEvent.GateTypes.OR;
				comp_ext = outp.outNet.getWordingContactFalseOpen();
				localconnection_text = outp.outNet.getWordingNetFalseNotHigh();
				break;
			case HIGH_OPEN_SAFE :
				gtyp = CGateEvent.GateTypes.AND;
				comp_ext = outp.outNet.getWordingContactFalseClosed();
				localconnection_text = outp.outNet.getWordingNetFalseLow();
				break;
			case OPEN_SAFE :
				gtyp = CGateEvent.GateTypes.AND;
				comp_ext = outp.outNet.getWordingContactFalseClosed();
				localconnection_text = outp.outNet.getWordingNetFalseGeneral();
				break;
			default :
				gtyp = CGateEvent.GateTypes.OR;
				comp_ext = outp.outNet.getWordingContactFalseGeneral();
				localconnection_text = outp.outNet.getWordingNetFalseGeneral();
				break;
		}

		// Find best suiting name
		String hname_out = outp.component.getName();
		// Example: contact pin 'A' of 'S1' gives 'S1_A_out', and an empty pin name gives
		// 'S1_o_out'.
		if (outp.pinName.isEmpty()) {
			hname_out += "_o";
		} else {
			hname_out += "_" + outp.pinName;
		}
		hname_out += "_out";
		shortoutput_text = hname_out + "\noutput " + localconnection_text;
		subevent = new FtEvent(hname_out, gtyp, shortoutput_text);

		// The component's own failure is described with the contact wording chosen above.
		FtEvent compevent = buildComponentOutputEvent(outp.component, outp, comp_ext);
		if (compevent != null) {
			subevent.addChild(compevent);
		}

		// failure of the net at the contact's input pin
		FtEvent connectionevent = convertOutputConnection(outp, failtype);
		// Follows the net on the contact's input pin. Contacts in series are handled by the
		// recursion between this method and convertOutputConnection.
		if (connectionevent != null) {
			subevent.addChild(connectionevent);
		}

		// only return event when it has children:
		if (subevent.getNChildren() == 0) {
			// no children; that means: no valid children are given
			return null;
		} else if (subevent.getNChildren() == 1) {
			// if unary condition, only return the child as result
			// A single cause replaces the gate.
			return subevent.getChild(0);
		} else {
			return subevent;
		}
	}

	/**
	 * Creates an event for the net at a contact's input pin that considers all sources according to
	 * the source levels and the given failure type.
	 * @return null if no source can cause the failure, else an event.
	 */
	private FtEvent convertOutputConnection(Output outp, Input.FailTypes outmode) {
		// Mirrors convertInput for the net on a contact's input pin. An empty pin name gives names
		// ending in '_c'.
		ArrayList src_req_combs = new ArrayList(); // list of the OutputLevelTypes that match input fail type
		String inputwording = null;
		CGateEvent.GateTypes gtyp;
		Output.OutputLevelTypes sourcelevel;
		switch (outmode) {
			case NO_DANG :
				return null;

			case LOW_SAFE :
				// source levels:
				// => only strong low or weak low
				sourcelevel = outp.inNet.resolveLevel(); // the combined level
				if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// Strong-low Source
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_LOW) {
					// Weak-low Source: all sources weak-must be low
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else {
					// A level mismatch marks the conversion failed without a message of its own.
					// The caller then reports only that the conversion failed.
					conversionFailed = true;
					return null;
				}
				inputwording = outp.inNet.getWordingNetFalseNotLow();
				break;

			case LOW_OPEN_SAFE :
				// => only strong low or weak low, high OR unknown
				sourcelevel = outp.inNet.resolveLevel(); // the combined level
				if (sourcelevel == Output.OutputLevelTypes.STRONG_LOW) {
					// there must be a weak low to cover both situations: input open and input low
					if (outp.inNet.findWeakLevel() == null) {
						// no weak level: input is always == low -> no danger
						return null;
					}
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_LOW) {
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				} else {
					conversionFailed = true;
					return null;
				}
				inputwording = outp.inNet.getWordingNetFalseHigh();
				break;

			case HIGH_SAFE :
				// => only strong high or weak high
				sourcelevel = outp.inNet.resolveLevel(); // the combined level
				if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_HIGH) {
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else {
					conversionFailed = true;
					return null;
				}
				inputwording = outp.inNet.getWordingNetFalseNotHigh();
				break;

			case HIGH_OPEN_SAFE :
				// => only strong high or weak high, low or unknown
				sourcelevel = outp.inNet.resolveLevel(); // the combined level
				if (sourcelevel == Output.OutputLevelTypes.STRONG_HIGH) {
					if (outp.inNet.findWeakLevel() == null) {
						// no weak level: input is always == high -> no danger
						return null;
					}
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
					src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				} else if (sourcelevel == Output.OutputLevelTypes.WEAK_HIGH) {
					gtyp = CGateEvent.GateTypes.AND;
					src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				} else {
					conversionFailed = true;
					return null;
				}
				inputwording = outp.inNet.getWordingNetFalseLow();
				break;

			case OPEN_SAFE :
			default :
				// any source may cause the failure
				gtyp = CGateEvent.GateTypes.OR;
				src_req_combs.add(Output.OutputLevelTypes.STRONG_HIGH);
				src_req_combs.add(Output.OutputLevelTypes.STRONG_LOW);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_UNKNOWN);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_HIGH);
				src_req_combs.add(Output.OutputLevelTypes.WEAK_LOW);
				inputwording = outp.inNet.getWordingNetFalseGeneral();
				break;
		} // switch outmode

		// Find best suiting name
		String descr_inp_name = outp.component.getName();
		if (outp.pinName.isEmpty()) {
			descr_inp_name += "_c";
		} else {
			descr_inp_name += "_" + outp.pinName;
		}
		FtEvent connectionevent = new FtEvent(descr_inp_name, gtyp, descr_inp_name + "\n" + inputwording); // Inputs

		FtEvent comp_event;
		for (Iterator i = outp.inNet.getSourceParts().iterator(); i.hasNext();) {
			Output outp2 = (Output)i.next();
			Output.OutputLevelTypes level2 = outp2.getLevel();

			if (src_req_combs.contains(level2)) {
				// this is a suitable source: add some child event that represents the source behaviour
				comp_event = null;
				if (outp2.type == Output.OutputTypes.CONTACT) {
					// do special behaviour conversions for Contact
					switch (outmode) {
						case LOW_OPEN_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_LOW) {
								if (outp2.inNet.findWeakLevel() == null) {
									// do just normal low safe on the input side of the contact
									comp_event = convertOutputFailure(outp2, Input.FailTypes.LOW_SAFE);
								} else {
									// do normal low open safe on the input side of the contact
									comp_event = convertOutputFailure(outp2, Input.FailTypes.LOW_OPEN_SAFE);
								}
							} else if (level2 == Output.OutputLevelTypes.WEAK_LOW) {
								comp_event = convertOutputFailure(outp2, Input.FailTypes.LOW_OPEN_SAFE);
							} else {
								comp_event = convertOutputFailure(outp2, Input.FailTypes.OPEN_SAFE);
							}
							break;
						case LOW_SAFE :
							comp_event = convertOutputFailure(outp2, Input.FailTypes.LOW_SAFE);
							break;
						case HIGH_OPEN_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_HIGH) {
								if (outp2.inNet.findWeakLevel() == null) {
									// do just normal high safe on the input side of the contact
									comp_event = convertOutputFailure(outp2, Input.FailTypes.HIGH_SAFE);
								} else {
									// do normal high open safe on the input side of the contact
									comp_event = convertOutputFailure(outp2, Input.FailTypes.HIGH_OPEN_SAFE);
								}
							} else if (level2 == Output.OutputLevelTypes.WEAK_HIGH) {
								comp_event = convertOutputFailure(outp2, Input.FailTypes.HIGH_OPEN_SAFE);
							} else {
								comp_event = convertOutputFailure(outp2, Input.FailTypes.OPEN_SAFE);
							}
							break;
						case HIGH_SAFE :
							comp_event = convertOutputFailure(outp2, Input.FailTypes.HIGH_SAFE);
							break;
						case OPEN_SAFE :
						case NO_DANG :
						default :
							// Open-safe is passed on unchanged.
							comp_event = convertOutputFailure(outp2, outmode);
							break;
					}
				} else // plain output pin => convert output's events
				{
					// Same level and wording rules as for plain outputs in convertInput.
					switch (outmode) {
						case NO_DANG :
							break;
						case LOW_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_LOW)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, inputwording);
							else if (level2 == Output.OutputLevelTypes.WEAK_LOW)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, inputwording);
							break;
						case LOW_OPEN_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_LOW)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, outp.inNet
										.getWordingNetFalseNotLow());
							else if (level2 == Output.OutputLevelTypes.WEAK_LOW)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, outp.inNet
										.getWordingNetFalseHigh());
							break;
						case HIGH_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_HIGH)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, inputwording);
							else if (level2 == Output.OutputLevelTypes.WEAK_HIGH)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, inputwording);
							break;
						case HIGH_OPEN_SAFE :
							if (level2 == Output.OutputLevelTypes.STRONG_HIGH)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, outp.inNet
										.getWordingNetFalseNotHigh());
							else if (level2 == Output.OutputLevelTypes.WEAK_HIGH)
								comp_event = buildComponentOutputEvent(outp2.component, outp2, outp.inNet
										.getWordingNetFalseLow());
							break;
						case OPEN_SAFE :
						default :
							comp_event = buildComponentOutputEvent(outp2.component, outp2, inputwording);
							break;
					}
				} // if contact or wire

				// now add the found event-towards-source
				if (comp_event != null)
					connectionevent.addChild(comp_event);
			} // if valid source
		} // for all sources

		// only return event when it has children:
		if (connectionevent.getNChildren() == 0) {
			// no children; that means: no valid sources are found
			return null;
		} else if (connectionevent.getNChildren() == 1) {
			// if unary condition, only return the child as result
			return connectionevent.getChild(0);
		} else {
			return connectionevent;
		}
	}

	/**
	 * Just converts a component's failure behaviour to a fault tree event.
	 * @return
	 */
	private FtEvent convertComponentFunction(CArchComponent comp, LogicFailFunction comp_fail_fkt) {
		// Builds the structure of a component's own fail function. Unlike convertFailFunction, a
		// leaf without an input marks the conversion failed, and leaf events are not recorded for
		// subtree extraction.
		FtEvent ft, ftsub;
		LogicFailFunction fktsub;
		if (comp_fail_fkt.op == null) { // no logic gate, only an input
			if (comp_fail_fkt.input != null) {
				return convertPlainInput(comp_fail_fkt.input);
			} else {
				conversionFailed = true;
				return null;
			}
		} else {
			// Gate names are prefixed with the component name, so equal functions in different
			// components stay distinct.
			String logic_inputs = comp_fail_fkt.toString(false);
			String text = comp.getName() + " " + logic_inputs;
			switch (comp_fail_fkt.op) {
				case AND :
					ft = new FtEvent(text, CGateEvent.GateTypes.AND, "Inputs\n" + logic_inputs + "\nfail");
					break;
				case OR :
					ft = new FtEvent(text, CGateEvent.GateTypes.OR, "Inputs\n" + logic_inputs + "\nfail");
					break;
				case NOT :
					ft = new FtEvent(text, CGateEvent.GateTypes.NOT, "Input\n" + logic_inputs + "\nfails");
					break;
				case COMBINATION :
					ft = new FtEvent(text, comp_fail_fkt.m, "Inputs\n" + logic_inputs + "\nfail");
					break;
				default :
					return null; // operator should be unknown
			}

			// a NOT operator only takes a single operand
			if (comp_fail_fkt.op != LogicFailFunction$Operators.NOT || comp_fail_fkt.functions.size() == 1) {
				for (int i = 0; i < comp_fail_fkt.functions.size(); i++) {
					fktsub = comp_fail_fkt.functions.get(i);
					ftsub = convertComponentFunction(comp, fktsub);
					if (ftsub != null)
						ft.addChild(ftsub);
				}
			}
		}

		// if no children have been added, this is no valid legal event and it should be dismissed
		if (ft.getNChildren() == 0)
			return null;

		// unary gates can be removed, except for NOT
		if (ft.getNChildren() == 1
				&& (comp_fail_fkt.op == LogicFailFunction$Operators.AND
						|| comp_fail_fkt.op == LogicFailFunction$Operators.OR || comp_fail_fkt.op == LogicFailFunction$Operators.COMBINATION)) {
			// Unary AND, OR and COMBINATION gates collapse to their child. A NOT keeps its gate.
			return ft.getChild(0);
		} else
			return ft;
	}

	/**
	 * Creates the failure event of an input: the input's own basic event and the failure of the
	 * net connected to it.
	 * @param input
	 * @return
	 */
	private FtEvent convertPlainInput(Input input) {
		// Find best suiting name
		String basename = input.component.getName();
		String descr_inp;
		if (input.pinName.isEmpty()) {
			descr_inp = basename + "_in";
		} else {
			descr_inp = basename + "_" + input.pinName;
		}
		// OR of the input's own basic event and the failure of the net driving it. A single cause
		// replaces the gate.
		FtEvent inputevent = new FtEvent(descr_inp, CGateEvent.GateTypes.OR, descr_inp
				+ "\nfails to operate as intended");

		if (input.basicEvent != null) {
			String descr = input.component.getName();
			// The pin name is appended only with more than one failure mode, as in
			// buildComponentOutputEvent.
			if (!input.pinName.isEmpty() && input.component.getNfailureModes() > 1)
				descr += "_" + input.pinName;
			inputevent.addChild(new FtEvent(input.basicEvent, descr));
		}

		// Loop detection and source analysis of the net happen in convertInput.
		FtEvent compevent = convertInput(input);
		if (compevent != null) {
			inputevent.addChild(compevent);
		}

		// only return event when it has children:
		if (inputevent.getNChildren() == 0) {
			// no children; that means: no valid children are given
			//  OR-gate can be deleted.
			return null;
		} else if (inputevent.getNChildren() == 1) {
			return inputevent.getChild(0);
		} else {
			return inputevent;
		}
	}

	/**
	 * Searches recursively for duplicated events in the tree. Adds a new event to the hashset, if
	 * there is no equal object yet, or deletes the event and substitutes it by the event already
	 * in the hashset. The return-object returned by this method is always an object that stands in
	 * uniqueEvents.
	 *
	 * In this step also addresses the events in the function-list: If there is an duplicate, the address
	 * in the list is substituted by the object already in the hashset.
	 *
	 * Beware: applied to the output part of the architecture's components, this will also collapse equal gates.
	 *
	 * @param event
	 * @return
	 */
	private FtEvent deduplicateEvent(FtEvent event, ArrayList fktinputevents) {
		// Basic events are shared as they are: the first equal one stored in the map is returned
		// for every later one. Their count is not changed here.
		if (event.isBasicEvent()) {
			// see if it's sth. unique
			FtEvent v2 = (FtEvent)uniqueEvents.get(event);
			if (v2 == null) {
				// add to unique events since they aren't equal
				uniqueEvents.put(event, event);
				return event;
			} else {
				return v2;
			}
		}

		// If the event is not a basic event, a new object is needed, that takes the new children.
		FtEvent newevt = new FtEvent(event, false);

		// Children are made unique first, so the parent's hash below is built from canonical
		// children.
		for (int i = 0; i < event.getNChildren(); i++) {
			newevt.addChild(deduplicateEvent(event.getChild(i), fktinputevents));
		}

		// compute the event's hash
		// basic hash for everything: gate type and combination number
		newevt.hash = (newevt.gateType.ordinal() + newevt.combM + 1);

		// The base value is gate type ordinal + combM + 1. Transfers add the hash codes of their
		// three reference strings.
		if (newevt.gateType == CGateEvent.GateTypes.TRANSFER_IN) {
			// transfer events are identified by their reference
			newevt.hash += newevt.refTreeName.hashCode();
			newevt.hash += newevt.refGateName.hashCode();
			newevt.hash += newevt.transferExtension.hashCode();
		} else {
			// Gate-Events: add the children's hashes
			for (FtEvent child : newevt.children) {
				// Each child adds the triangular number of (hash + child.hash + 1). Example: hash
				// 3 and child hash 2 add 6*7/2 = 21, giving 24. The result depends on child order
				// and wraps around on int overflow.
				newevt.hash += ((newevt.hash + child.hash + 1) * (newevt.hash + child.hash + 2) / 2); // triangular number
			}
		}

		// see if it's sth. unique
		FtEvent v2 = (FtEvent)uniqueEvents.get(newevt);
		if (v2 == null) {
			// A new unique gate starts with count 1. Every further equal occurrence increments the
			// count of the stored object.
			newevt.count = 1; // count the occurance for this use
			// add to unique events since they aren't equal
			uniqueEvents.put(newevt, newevt);

			int funktnr;
			// If the original event was a fail function input, the list is pointed at its
			// replacement so that extractSharedGates finds it in the tree.
			if ((funktnr = fktinputevents.indexOf(event)) >= 0) {
				// the replaced event is referenced from the failure function list,
				// so the list must point to the new object as well.
				fktinputevents.set(funktnr, newevt);
			}
			return newevt;
		} else // add reference to the existing event in the hashset
		{
			v2.count++; // increase the occurance count for this object, also stored in uniqueEvents
			return v2;
		}
	}

	/**
	 * Searches for gates with relative occurance-count = count/auscount greater than 1, and their leaf
	 * count is > 1 (no single gate should be extracted, when there are less than 2 leafs). The sub tree below
	 * is marked into another fault tree to be saved.
	 * @param auscount
	 */
	private void extractSharedGates(FtEvent currnt, ArrayList trees, int auscount, ArrayList fktinputevents, boolean createSubtrees, boolean combine) {
		// auscount is the product of the counts of all extracted ancestors. A gate is extracted
		// when it occurs more often than that product and has more than one leaf. Example: a gate
		// used 2 times at top level (2/1 > 1) is extracted, and its children see auscount 2. A
		// child also used 2 times (2/2 = 1) stays inside, while one used 4 times (4/2 = 2) is
		// extracted too.
		FtEvent newtree;
		FtEvent transinevent;
		boolean mark = false;
		if (currnt.isGate() && combine)
		{
			if ((((float)currnt.count) / auscount) > 1 && currnt.getLeafCount() > 1) // enough shares
			{
				auscount = auscount * currnt.count;
				mark = true;
			}
		}

		// Children are handled first, so the copy made below already contains transfers to its own
		// extracted subtrees.
		for (int i = 0; i < currnt.getNChildren(); i++) {
			extractSharedGates(currnt.getChild(i), trees, auscount, fktinputevents, createSubtrees, combine);
		}

		// When createSubtrees is set, fail function input gates are extracted regardless of their
		// count, once: a transfer made from one is not extracted again.
		if (mark || (fktinputevents.contains(currnt) && createSubtrees && currnt.isGate()
				&& currnt.gateType != CGateEvent.GateTypes.TRANSFER_IN)) // also extract failure function event components
		{
			// Example: architecture 'Brake' and gate name 'G3' give the tree name 'Brake_FT-G3'. A
			// second gate of the same name gives 'Brake_FT-G3_1'.
			String funktname = name + "_FT" + "-" + currnt.getGateName();
			for (int n = 1; isTreeNameUsed(trees, funktname); n++)
				funktname = name + "_FT" + "-" + currnt.getGateName() + "_" + n;
			newtree = new FtEvent(currnt, true);
			newtree.text = funktname;
			newtree.count = currnt.count;
			trees.add(newtree);

			// turn the event into a transfer to the extracted tree
			transinevent = currnt;
			String gatename = currnt.getGateName();
			// The node is converted in place. Since deduplication made equal gates one shared
			// object, every parent now refers to the transfer.
			transinevent.gateType = CGateEvent.GateTypes.TRANSFER_IN;
			transinevent.children = null;
			transinevent.refTreeName = funktname; // reference name
			transinevent.refGateName = gatename; // reference name
			transinevent.transferExtension = "";
			// The same object is reached again through its other parents. The reset count keeps
			// the share test from marking it again there.
			currnt.count = 1;
		}
	}

	/** True if one of the trees already has the given name */
	private static boolean isTreeNameUsed(ArrayList trees, String treename) {
		for (Iterator i = trees.iterator(); i.hasNext();) {
			if (((FtEvent)i.next()).text.equals(treename))
				return true;
		}
		return false;
	}

	/**
	 * Stores the names of the basic events referenced by the inputs, outputs and logic parts of all
	 * components.
	 */
	public final void updateBEsNameReminders() {
		// Stores the current name of every referenced basic event, so the references can later be
		// found again by name (see updateGBEreferences).
		for (Iterator i = components.iterator(); i.hasNext();) {
			CArchComponent comp = (CArchComponent)i.next();
			for (Iterator j = comp.inputs.iterator(); j.hasNext();) {
				Input inp = (Input)j.next();
				if (inp.basicEvent != null) {
					inp.basicEventName = inp.basicEvent.getName();
				}
			}
			for (Iterator j = comp.outputs.iterator(); j.hasNext();) {
				Output outp = (Output)j.next();
				if (outp.basicEvent != null) {
					outp.basicEventName = outp.basicEvent.getName();
				}
			}
			if (comp.logic != null && comp.logic.basicEvent != null)
				comp.logic.basicEventName = comp.logic.basicEvent.getName();
		}
	}

	/**
	 * Tries to find basic events for components' failure events based on their name. This is relevant for GBEs because
	 * they do not have a model reference stored like CMBEs.
	 * @return String with error messages (one line = one element)
	 */
	public final String updateGBEreferences() {
		// Error messages of all components are concatenated in component order.
		StringBuilder sb = new StringBuilder();
		for (Iterator i = components.iterator(); i.hasNext();) {
			CArchComponent comp = (CArchComponent)i.next();
			sb.append(comp.resolveBasicEvents());
		}
		return sb.toString();
	}

	public final HashSet getLocallyUsedGBEs() {
		// A set, so a basic event used by several components is listed once.
		HashSet gbes = new HashSet();
		for (Iterator i = components.iterator(); i.hasNext();) {
			((CArchComponent)i.next()).collectBasicEvents(gbes);
		}
		return gbes;
	}

	public final HashSet getLocallyUsedGBEs(CLibrary libr) {
		HashSet gbes = new HashSet();
		for (Iterator i = components.iterator(); i.hasNext();) {
			((CArchComponent)i.next()).collectBasicEventsFromLibrary(gbes, libr);
		}
		return gbes;
	}

	public final boolean hasLinkTo(CModel system) {
		// Only basic events that are links count, and the linked system is compared by identity.
		// Inputs, outputs and the logic part are checked in that order, stopping at the first
		// match.
		CArchComponent comp;
		for (Iterator i = components.iterator(); i.hasNext();) {
			comp = (CArchComponent)i.next();
			boolean found = false;
			Input inp;
			for (Iterator j = comp.inputs.iterator(); j.hasNext();) {
				inp = (Input)j.next();
				if (inp.basicEvent != null) {
					if (inp.basicEvent.isLink() && inp.basicEvent.getLinkedSystemModel() == system) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				Output outp;
				for (Iterator j = comp.outputs.iterator(); j.hasNext();) {
					outp = (Output)j.next();
					if (outp.basicEvent != null) {
						if (outp.basicEvent.isLink() && outp.basicEvent.getLinkedSystemModel() == system) {
							found = true;
							break;
						}
					}
				}
			}
			if (!found) {
				if (comp.logic != null && comp.logic.basicEvent != null) {
					if (comp.logic.basicEvent.isLink() && comp.logic.basicEvent.getLinkedSystemModel() == system)
						found = true;
				}
			}

			if (found)
				return true;
		}
		return false;
	}

	public final boolean hasReferenceTo(CGenericBasicEvent gbe) {
		CArchComponent comp;
		boolean found;
		for (Iterator i = components.iterator(); i.hasNext();) {
			comp = (CArchComponent)i.next();
			found = false;
			Input inp;
			for (Iterator j = comp.inputs.iterator(); j.hasNext();) {
				inp = (Input)j.next();
				// Identity comparison: an equal but distinct basic event object does not count.
				if (inp.basicEvent == gbe) {
					found = true;
					break;
				}
			}
			if (!found) {
				Output outp;
				for (Iterator j = comp.outputs.iterator(); j.hasNext();) {
					outp = (Output)j.next();
					if (outp.basicEvent == gbe) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				if (comp.logic != null && comp.logic.basicEvent == gbe) {
					found = true;
				}
			}

			if (found)
				return true;
		}
		return false;
	}

}
