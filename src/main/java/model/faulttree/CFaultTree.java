package model.faulttree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import model.CBasicEvent;
import model.CEvent$ConstructionStates;
import model.CGenericBasicEvent;
import model.CLibrary;
import model.CLiteralPairsList;
import model.CMarkovChain;
import model.CMarkovChains;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;
import model.StringArrayListEntry;
import model.architecture.FtEvent;
import model.faulttree.CGateEvent.GateTypes;
import model.markov.CMarkovModel;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.Presenter;
import presenter.ProgressMonitor;
import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * A fault tree: a top gate over gates and basic events. The evaluation expands the tree (through
 * transfer-in gates into other trees) into its minimal cut sets; a priority-AND gate becomes one
 * literal of the cut sets, evaluated as a temporary Markov model built from Markov chains. In a
 * quantitative project the cut sets give the top event's unavailability Q, occurrence rate h,
 * unconditional failure frequency w and failure probability F.
 */
public class CFaultTree extends CSystemModel {

	public static final Namespace FTNS = Namespace.getNamespace("ftfaulttreens");

	/**
	 * SAFE: maximum unavailabilities of the basic events, cut sets added up (rare event
	 * approximation). CORRECTED: maximum unavailabilities, cut sets combined as independent events
	 * (Q = 1 - prod(1 - Q_cs)), the frequency of each cut set weighted with the availability of the
	 * others. OPTIMISTIC: as CORRECTED with the mean unavailabilities.
	 */
	public enum FTUnavailabilityModes { SAFE, CORRECTED, OPTIMISTIC }

	/** During importance runs, cut sets below this share of the largest cut set Q are left out. */
	public static final double MCS_CUTOFF = 1e-12;
	/** Largest number of cut sets of an intermediate result */
	public static final int MAX_CUT_SETS = 200000;

	/** the top gate */
	CGateEvent top;
	private FTUnavailabilityModes unavailabilityMode = FTUnavailabilityModes.SAFE;

	/** literals of the cut sets (set up by the evaluation's initialization) */
	private ArrayList lits;
	private HashMap litIndex;
	/** every basic event occurrence standing in the cut sets */
	private HashSet occurrences;
	/** copies of basic events of other trees or reached with a transfer extension, by (event, extension) */
	private HashMap copies;
	/** minimal cut sets: sorted int[] of literal codes, 2 * literal index (+ 1 if negated) */
	private ArrayList cutSets;
	/** Q of each cut set at the last quantification */
	private double[] cutSetQ;

	/** A literal: a basic event, or a priority-AND gate with its temporary Markov model */
	private static final class Lit {
		final CBasicEvent be;
		final CMarkovModel mm;
		final String text;

		Lit(CBasicEvent be, CMarkovModel mm, String text) {
			this.be = be;
			this.mm = mm;
			this.text = text;
		}
	}

	/**
	 * Creates a fault tree with an OR top gate named like the tree.
	 */
	public CFaultTree(CPackage pack, String name) {
		super(pack, name, false);
		if (status != CProject.CreationStates.OK) return;
		top = new CGateEvent(this, this.name, GateTypes.OR);
	}

	/**
	 * Loads a fault tree from the root element of its file.
	 * @param loader loader of the visualisation parameters
	 */
	public CFaultTree(CPackage pack, Element xe, String name, IVisParamsLoader loader) {
		super(pack, xe, name);
		if (status != CProject.CreationStates.OK) return;
		if (!loadFromXml(xe, loader)) {
			status = CProject.CreationStates.NOK;
			pack.removeModel(this);
		}
	}

	/**
	 * Creates a fault tree from the event graph of an architecture conversion.
	 */
	public CFaultTree(FtEvent root, CPackage pack, String name) {
		super(pack, name, false);
		if (status != CProject.CreationStates.OK) return;
		if (!updateFaultTree(root)) {
			status = CProject.CreationStates.NOK;
			pack.removeModel(this);
		}
	}

	/**
	 * Reads the tree again from its element and drops the results.
	 */
	public boolean reload(Element xe, IVisParamsLoader loader) {
		if (!super.reload(xe)) return false;
		resetP();
		return loadFromXml(xe, loader);
	}

	private boolean loadFromXml(Element xe, IVisParamsLoader loader) {
		for (Element d : xe.getChildren("data", FTNS)) {
			if (!"UNAVAILABILITYMODE".equalsIgnoreCase(d.getAttributeValue("key"))) continue;
			try {
				unavailabilityMode = FTUnavailabilityModes.valueOf(d.getText().trim().toUpperCase());
			} catch (IllegalArgumentException ex) {
				LoaderInfoString.addText("Warning: Unknown unavailability mode '" + d.getText() + "' in fault tree '" + name + "'.");
			}
		}
		Element g = xe.getChild("gate", FTNS);
		if (g == null) {
			LoaderInfoString.addText("Error: Fault tree '" + name + "' has no top gate.");
			return false;
		}
		CGateEvent t = new CGateEvent(this, g, FTNS, loader);
		if (t.getStatus() != CEvent$ConstructionStates.OK) return false;
		top = t;
		return true;
	}

	@Override
	public Element marshalToXml(String ref) {
		Element xe = new Element("faulttree", FTNS);
		super.marshalToXml(xe, ref);
		Element d = new Element("data", FTNS);
		d.setAttribute("key", "UNAVAILABILITYMODE");
		d.setText(unavailabilityMode.name());
		xe.addContent(d);
		xe.addContent(top.toElement(FTNS));
		return xe;
	}

	/**
	 * Replaces the content of the tree by the events of an architecture conversion. Events shared
	 * in the graph are copied for each use; a basic event as root gets an OR gate above.
	 * @return false if there is no root
	 */
	public boolean updateFaultTree(FtEvent root) {
		if (root == null) return false;
		ITreeEvent e = convert(root);
		if (e instanceof CGateEvent) top = (CGateEvent) e;
		else {
			top = new CGateEvent(this, name, GateTypes.OR);
			top.children.add(e);
		}
		setChanged();
		resetP();
		return true;
	}

	private ITreeEvent convert(FtEvent f) {
		if (f.isBasicEvent()) {
			CTreeBasicEvent b = new CTreeBasicEvent(this, f.getGbe());
			if (f.getSuffix() != null) b.setSuffixImmediately(f.getSuffix());
			return b;
		}
		CGateEvent g = new CGateEvent(this, f.getGateName(), f.getGateType());
		if (f.getDescription() != null) g.setFirstDescription(f.getDescription());
		if (g.type == GateTypes.COMBINATION) g.m = f.getCombM();
		if (g.type == GateTypes.TRANSFER_IN) {
			g.referredTreeName = (f.getRefTreeName() == null) ? "" : f.getRefTreeName();
			g.referredGateName = (f.getRefGateName() == null) ? "" : f.getRefGateName();
			g.transferExtension = (f.getTransferExtension() == null) ? "" : f.getTransferExtension();
		}
		for (int i = 0; i < f.getNChildren(); i++) g.children.add(convert(f.getChild(i)));
		return g;
	}

	//////////////////////////////////////
	// structure

	public CGateEvent getTopGate() {
		return top;
	}

	/**
	 * @return all events of the tree, each gate before its inputs
	 */
	public List getEvents() {
		ArrayList l = new ArrayList();
		collect(top, l);
		return l;
	}

	private static void collect(ITreeEvent e, ArrayList out) {
		out.add(e);
		if (e instanceof CGateEvent)
			for (Object c : ((CGateEvent) e).children) collect((ITreeEvent) c, out);
	}

	/**
	 * @return the gate the event is an input of, null for the top gate or a foreign event
	 */
	public CGateEvent getParent(ITreeEvent e) {
		for (Object o : getEvents())
			if ((o instanceof CGateEvent) && ((CGateEvent) o).children.contains(e)) return (CGateEvent) o;
		return null;
	}

	/**
	 * @return the first gate of that name that is not a transfer-in gate, else the first transfer-in
	 *         gate of that name, null if there is none
	 */
	public CGateEvent getGate(String gateName) {
		CGateEvent transfer = null;
		for (Object o : getEvents()) {
			if (!(o instanceof CGateEvent) || !((CGateEvent) o).name.equals(gateName)) continue;
			if (((CGateEvent) o).type != GateTypes.TRANSFER_IN) return (CGateEvent) o;
			if (transfer == null) transfer = (CGateEvent) o;
		}
		return transfer;
	}

	/**
	 * Adds an event of this tree as input of a gate.
	 * @param position index among the inputs, -1 (or out of range) appends
	 */
	public EditReturn addBranch(CGateEvent gate, ITreeEvent event, int position) {
		if ((gate == null) || (event == null) || !getEvents().contains(gate))
			return CGateEvent.refused("Cannot add the event here.");
		if (event.getOwningModel() != this) return CGateEvent.refused("The event belongs to another model.");
		if (getEvents().contains(event)) return CGateEvent.refused("The event is already part of the tree.");
		if (gate.type == GateTypes.TRANSFER_IN) return CGateEvent.refused("A transfer-in gate has no inputs.");
		if ((gate.type == GateTypes.NOT) && !gate.children.isEmpty()) return CGateEvent.refused("A NOT gate has one input only.");
		if ((gate.type == GateTypes.RED_COMBINATION) && (!gate.children.isEmpty() || !(event instanceof CTreeBasicEvent)))
			return CGateEvent.refused("A reduced combination gate has one basic event as input.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(gate);
		gate.children.add(((position < 0) || (position > gate.children.size())) ? gate.children.size() : position, event);
		return edited(u);
	}

	/**
	 * Removes an event (with its inputs) from its gate.
	 */
	public EditReturn removeBranch(ITreeEvent event) {
		CGateEvent p = getParent(event);
		if (p == null) return CGateEvent.refused("The top gate cannot be removed.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(p);
		p.children.remove(event);
		return edited(u);
	}

	/**
	 * Moves an event among the inputs of its gate by shift places.
	 */
	public EditReturn moveBranch(ITreeEvent event, int shift) {
		CGateEvent p = getParent(event);
		if (p == null) return CGateEvent.refused("The top gate cannot be moved.");
		int i = p.children.indexOf(event) + shift;
		if ((shift == 0) || (i < 0) || (i >= p.children.size())) return CGateEvent.refused("Cannot move the event further.");
		CGateEvent$GateChangeUndo u = new CGateEvent$GateChangeUndo(p);
		p.children.remove(event);
		p.children.add(i, event);
		return edited(u);
	}

	private EditReturn edited(IUndo u) {
		setChanged();
		resetP();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", u);
	}

	public FTUnavailabilityModes getFTUnavailabilityMode() {
		return unavailabilityMode;
	}

	/**
	 * @return true if the mode changed
	 */
	public boolean setFTUnavailabilityMode(FTUnavailabilityModes mode) {
		if ((mode == null) || (mode == unavailabilityMode)) return false;
		unavailabilityMode = mode;
		// the importance calculation switches the mode for its run only
		if (!isImportanceCalculationOngoing()) setChanged();
		resetP();
		return true;
	}

	/**
	 * Drops the results; the trees referring to this one are told even when it has none.
	 */
	@Override
	public boolean resetP() {
		if (super.resetP()) return true;
		informPChangeListeners();
		return false;
	}

	//////////////////////////////////////
	// transfers

	/**
	 * @return the fault tree of that name (empty: this one) in this package or else the global
	 *         package, null if there is none
	 */
	CFaultTree findTree(String treeName) {
		if ((treeName == null) || treeName.isEmpty() || treeName.equals(name)) return this;
		CModel m = pack.getModel(treeName);
		CPackage gp = getProject().getGlobalPackage();
		if ((m == null) && (gp != null)) m = gp.getModel(treeName);
		return (m instanceof CFaultTree) ? (CFaultTree) m : null;
	}

	/**
	 * @return this tree's transfer-in gates that refer to the gate
	 */
	public Collection<CGateEvent> getTransferInGates(CGateEvent referred) {
		ArrayList r = new ArrayList();
		if ((referred == null) || !(referred.getOwningModel() instanceof CFaultTree)) return r;
		for (Object o : getEvents()) {
			if (!(o instanceof CGateEvent) || (o == referred)) continue;
			CGateEvent g = (CGateEvent) o;
			if ((g.type == GateTypes.TRANSFER_IN) && g.referredGateName.equals(referred.name)
					&& (findTree(g.referredTreeName) == referred.getOwningModel())) r.add(g);
		}
		return r;
	}

	/**
	 * @return the other trees referred to by transfer-in gates; null (with a message) if one cannot
	 *         be found
	 */
	public HashSet getLocallyReferredTrees() {
		HashSet set = new HashSet();
		for (Object o : getEvents()) {
			if (!(o instanceof CGateEvent) || (((CGateEvent) o).type != GateTypes.TRANSFER_IN)) continue;
			CFaultTree t = findTree(((CGateEvent) o).referredTreeName);
			if (t == null) {
				TextOutput.addText("Error in model '" + name + "': The fault tree '" + ((CGateEvent) o).referredTreeName
						+ "' of transfer-in gate '" + ((CGateEvent) o).name + "' cannot be found.", TextCategories.Error);
				return null;
			}
			if (t != this) set.add(t);
		}
		return set;
	}

	private CGateEvent referredGate(CGateEvent g) {
		CFaultTree t = findTree(g.referredTreeName);
		// a change of the referred tree drops this tree's results
		if ((t != null) && (t != this)) t.addPChangeListener(this);
		CGateEvent r = (t == null) ? null : t.getGate(g.referredGateName);
		if ((r == null) || (r == g))
			return error("The gate '" + g.referredGateName + "' of fault tree '" + g.referredTreeName
					+ "' referred to by transfer-in gate '" + g.name + "' cannot be found.");
		return r;
	}

	private Object errorObject(String text) {
		TextOutput.addText("Error in model '" + name + "': " + text, TextCategories.Error);
		return null;
	}

	private <T> T error(String text) {
		return (T) errorObject(text);
	}

	//////////////////////////////////////
	// generic basic events and links

	private ArrayList basicEvents() {
		ArrayList r = new ArrayList();
		for (Object o : getEvents()) if (o instanceof CTreeBasicEvent) r.add(o);
		return r;
	}

	@Override
	public HashSet getLocallyLinkedSystemModels() {
		HashSet set = new HashSet();
		for (Object o : basicEvents()) {
			CBasicEvent b = (CBasicEvent) o;
			if (!b.isLink()) continue;
			if (b.getLocallyLinkedSystemModel() == null) return null;
			set.add(b.getLocallyLinkedSystemModel());
		}
		return set;
	}

	@Override
	public String updateGBEreferences() {
		String s = "";
		for (Object o : basicEvents()) s += ((CBasicEvent) o).updateGBEreference();
		resetP();
		return s;
	}

	@Override
	public HashSet getLocallyUsedGBEs() {
		HashSet set = new HashSet();
		for (Object o : basicEvents()) set.add(((CBasicEvent) o).getGenericBasicEvent());
		return set;
	}

	@Override
	public HashSet getLocallyUsedGBEs(CLibrary lib) {
		HashSet set = new HashSet();
		for (Object o : getLocallyUsedGBEs())
			if (((CGenericBasicEvent) o).getLibrary() == lib) set.add(o);
		return set;
	}

	/**
	 * @return true if a basic event links to the model or a transfer-in gate refers to it
	 */
	@Override
	public boolean hasLinkTo(CModel other) {
		for (Object o : getEvents()) {
			if (o instanceof CTreeBasicEvent) {
				if (((CBasicEvent) o).isLink() && (((CBasicEvent) o).getLocallyLinkedSystemModel() == other)) return true;
			} else if ((((CGateEvent) o).type == GateTypes.TRANSFER_IN) && (other != this)
					&& (findTree(((CGateEvent) o).referredTreeName) == other)) return true;
		}
		return false;
	}

	@Override
	public boolean hasReferenceTo(CGenericBasicEvent gbe) {
		for (Object o : basicEvents()) if (((CBasicEvent) o).isGBEused(gbe)) return true;
		return false;
	}

	@Override
	public void updateBEsNameReminders() {
		for (Object o : basicEvents()) ((CBasicEvent) o).updateNameReminder();
	}

	@Override
	public HashSet getImpGBEs() {
		HashSet set = new HashSet();
		if (lits == null) return set;
		for (Object o : occurrences) {
			CGenericBasicEvent g = ((CBasicEvent) o).getGenericBasicEvent();
			CSystemModel sys = g.isLink() ? g.getLinkedSystemModel() : null;
			if ((sys != null) && sys.isTemporary()) set.addAll(sys.getImpGBEs());
			else set.add(g);
		}
		for (Object o : lits) if (((Lit) o).mm != null) set.addAll(((Lit) o).mm.getImpGBEs());
		return set;
	}

	@Override
	public HashSet getImpBEs() {
		HashSet set = new HashSet();
		if (lits == null) return set;
		for (Object o : occurrences) {
			if (((CBasicEvent) o).getn() > 1) {
				TextOutput.addTextIfNew("Note: Basic events below reduced combination gates are not considered in importance analysis.",
						TextCategories.Hint);
				continue;
			}
			set.add(o);
		}
		for (Object o : lits) if (((Lit) o).mm != null) set.addAll(((Lit) o).mm.getImpBEs());
		return set;
	}

	//////////////////////////////////////
	// minimal cut sets

	@Override
	protected HashSet initSteadyStateEvaluation(ProgressMonitor pm) {
		return initEvaluation(pm);
	}

	@Override
	protected HashSet initTransientEvaluation(ProgressMonitor pm) {
		return initEvaluation(pm);
	}

	/**
	 * Builds the minimal cut sets (and the Markov models of priority-AND gates).
	 * @return the generic basic events to evaluate, null on error
	 */
	private HashSet initEvaluation(ProgressMonitor pm) {
		lits = new ArrayList();
		litIndex = new HashMap();
		occurrences = new HashSet();
		copies = new HashMap();
		cutSets = null;
		ArrayList cs = cutSets(top, false, "", new ArrayList(), pm);
		if (cs == null) {
			lits = null;
			return null;
		}
		cs.sort((a, b) -> (((int[]) a).length != ((int[]) b).length) ? ((int[]) a).length - ((int[]) b).length
				: cutSetText((int[]) a).compareTo(cutSetText((int[]) b)));
		cutSets = cs;
		cutSetQ = new double[cs.size()];
		Arrays.fill(cutSetQ, -1d);
		TextOutput.addText("Model '" + name + "': " + cs.size() + " minimal cut sets.", TextCategories.Info);
		HashSet gbes = new HashSet();
		for (Object o : lits) {
			Lit l = (Lit) o;
			if (l.be != null) gbes.add(l.be.getGenericBasicEvent());
			else if (l.mm != null) gbes.addAll(l.mm.getLocallyUsedGBEs());
		}
		return gbes;
	}

	/**
	 * @param neg true for the cut sets of the event's negation
	 * @param ext the transfer extension of the suffixes
	 * @param path the gates being expanded
	 * @return the minimal cut sets of the event, null on error
	 */
	private ArrayList cutSets(ITreeEvent e, boolean neg, String ext, ArrayList path, ProgressMonitor pm) {
		if (pm.isCancelled()) return null;
		if (e instanceof CTreeBasicEvent) {
			CTreeBasicEvent b = (CTreeBasicEvent) e;
			return single(2 * literalOf(b, ext, 1, 1) + ((b.isNegated() != neg) ? 1 : 0));
		}
		CGateEvent g = (CGateEvent) e;
		if (path.contains(g)) return error("Circular transfer at gate '" + g.name + "'.");
		if (g.type == GateTypes.TRANSFER_IN) {
			CGateEvent r = referredGate(g);
			if (r == null) return null;
			path.add(g);
			ArrayList res = cutSets(r, neg, ext + g.transferExtension, path, pm);
			path.remove(path.size() - 1);
			return res;
		}
		if (g.children.isEmpty()) return error("Gate '" + g.name + "' has no inputs.");
		if (g.type == GateTypes.PRIORITY_AND) {
			Integer l = moduleOf(g, ext, path, pm);
			return (l == null) ? null : single(2 * l + (neg ? 1 : 0));
		}
		if (g.type == GateTypes.RED_COMBINATION) {
			if ((g.children.size() != 1) || !(g.children.get(0) instanceof CTreeBasicEvent) || (g.m > g.n))
				return error("Reduced combination gate '" + g.name + "' needs one basic event as input and m <= n.");
			CTreeBasicEvent b = (CTreeBasicEvent) g.children.get(0);
			return single(2 * literalOf(b, ext, g.m, g.n) + ((b.isNegated() != neg) ? 1 : 0));
		}
		if ((g.type == GateTypes.NOT) && (g.children.size() != 1)) return error("NOT gate '" + g.name + "' needs one input.");
		if ((g.type == GateTypes.COMBINATION) && ((g.m < 1) || (g.m > g.children.size())))
			return error("Combination gate '" + g.name + "' needs 1 <= m <= number of inputs.");
		path.add(g);
		ArrayList[] in = new ArrayList[g.children.size()];
		for (int i = 0; i < in.length; i++) {
			in[i] = cutSets((ITreeEvent) g.children.get(i), neg != (g.type == GateTypes.NOT), ext, path, pm);
			if (in[i] == null) return null;
		}
		path.remove(path.size() - 1);
		// number of inputs that must fail
		int k;
		switch (g.type) {
		case NOT: return in[0];
		case OR: k = 1; break;
		case COMBINATION: k = g.m; break;
		default: k = in.length; // AND, INHIBIT
		}
		// the negation fails when n - k + 1 of the negated inputs fail
		if (neg) k = in.length - k + 1;
		return combination(in, 0, k);
	}

	private static ArrayList single(int code) {
		ArrayList r = new ArrayList();
		r.add(new int[] { code });
		return r;
	}

	/** cut sets of: at least k of the inputs from index 'from' on fail */
	private ArrayList combination(ArrayList[] in, int from, int k) {
		ArrayList r = new ArrayList();
		if (k <= 0) {
			r.add(new int[0]);
			return r;
		}
		if (in.length - from < k) return r;
		ArrayList rest = combination(in, from + 1, k - 1);
		ArrayList with = (rest == null) ? null : and(in[from], rest);
		ArrayList without = (with == null) ? null : combination(in, from + 1, k);
		if (without == null) return null;
		with.addAll(without);
		return minimize(with);
	}

	private ArrayList and(ArrayList a, ArrayList b) {
		ArrayList r = new ArrayList();
		for (Object x : a) {
			for (Object y : b) {
				int[] s = merge((int[]) x, (int[]) y);
				if (s != null) r.add(s);
			}
			if (r.size() > MAX_CUT_SETS) return error("More than " + MAX_CUT_SETS + " cut sets. Cannot evaluate.");
		}
		return minimize(r);
	}

	/** @return the union of two sorted code sets, null if it holds a literal and its negation */
	private static int[] merge(int[] a, int[] b) {
		int[] r = new int[a.length + b.length];
		int i = 0, j = 0, k = 0;
		while ((i < a.length) || (j < b.length)) {
			int v;
			if ((j >= b.length) || ((i < a.length) && (a[i] < b[j]))) v = a[i++];
			else if ((i >= a.length) || (b[j] < a[i])) v = b[j++];
			else {
				v = a[i++];
				j++;
			}
			if ((k > 0) && ((v & 1) == 1) && (r[k - 1] == v - 1)) return null;
			r[k++] = v;
		}
		return Arrays.copyOf(r, k);
	}

	/** @return the sets that hold no other set of the list, each once */
	private static ArrayList minimize(ArrayList l) {
		l.sort((a, b) -> ((int[]) a).length - ((int[]) b).length);
		ArrayList r = new ArrayList();
		outer: for (Object o : l) {
			for (Object p : r) if (subset((int[]) p, (int[]) o)) continue outer;
			r.add(o);
		}
		return r;
	}

	private static boolean subset(int[] a, int[] b) {
		int j = 0;
		for (int v : a) {
			while ((j < b.length) && (b[j] < v)) j++;
			if ((j >= b.length) || (b[j] != v)) return false;
		}
		return true;
	}

	/**
	 * @return the event itself, or its copy for this tree if it belongs to another tree or gets a
	 *         transfer extension (common cause events keep their suffix)
	 */
	private CTreeBasicEvent occurrence(CTreeBasicEvent b, String ext) {
		if ((b.getOwningModel() == this) && ext.isEmpty()) return b;
		List k = Arrays.asList(b, ext);
		CTreeBasicEvent c = (CTreeBasicEvent) copies.get(k);
		if (c == null) {
			c = new CTreeBasicEvent(this, b);
			if (!b.isUseCommon()) c.setSuffixImmediately(b.getSuffix() + ext);
			copies.put(k, c);
		}
		return c;
	}

	/** @return the index of the literal of a basic event used m out of n times */
	private int literalOf(CTreeBasicEvent b, String ext, int m, int n) {
		CTreeBasicEvent be = occurrence(b, ext);
		// the first use in an evaluation also clears the event's cached values
		if (occurrences.add(be)) be.setCombination(m, n);
		List key = Arrays.asList(be.getGenericBasicEvent(), be.getSuffix(), be.getPartiality(), m, n);
		Integer i = (Integer) litIndex.get(key);
		if (i == null) {
			i = lits.size();
			lits.add(new Lit(be, null, be.getName() + (be.getSuffix().isEmpty() ? "" : "." + be.getSuffix())
					+ ((n > 1) ? " (" + m + "/" + n + ")" : "")));
			litIndex.put(key, i);
		}
		return i;
	}

	String cutSetText(int[] s) {
		String t = "";
		for (int c : s) t += (t.isEmpty() ? "" : ", ") + (((c & 1) == 1) ? NEGSIGN : "") + ((Lit) lits.get(c >> 1)).text;
		return t;
	}

	/**
	 * @param max the largest number of lines, all if max &lt; 1
	 * @return the minimal cut sets of the last evaluation (number, events, order, and Q in a
	 *         quantitative project, sorted by decreasing Q), null if the tree is not evaluated
	 */
	public CResultList getCutSetList(int max) {
		if (!isValuesValid() || (cutSets == null)) return null;
		boolean quant = getProject().isFTQuantitative();
		Integer[] idx = new Integer[cutSets.size()];
		for (int i = 0; i < idx.length; i++) idx[i] = i;
		if (quant) Arrays.sort(idx, (a, b) -> Double.compare(cutSetQ[b], cutSetQ[a]));
		CResultList list = new CResultList(this, "Minimal cut sets of '" + name + "'",
				new String[] { "No.", "Minimal cut set", "Order", "Q" });
		for (int k = 0; (k < idx.length) && ((max < 1) || (k < max)); k++) {
			int[] s = (int[]) cutSets.get(idx[k]);
			list.addLine(new StringArrayListEntry(new String[] { Integer.toString(k + 1), cutSetText(s),
					Integer.toString(s.length), quant ? Presenter.ExpFormat_1_2.format(cutSetQ[idx[k]]) : "" }));
		}
		return list;
	}

	//////////////////////////////////////
	// priority-AND gates

	/**
	 * @return the index of the literal of a priority-AND gate: in a quantitative project its
	 *         subtree is turned into Markov chains and evaluated as a temporary Markov model
	 */
	private Integer moduleOf(CGateEvent g, String ext, ArrayList path, ProgressMonitor pm) {
		List key = Arrays.asList(g, ext);
		Integer i = (Integer) litIndex.get(key);
		if (i != null) return i;
		CMarkovModel mm = null;
		if (getProject().isFTQuantitative()) {
			ArrayList bes = new ArrayList();
			if (!moduleEvents(g, ext, path, bes)) return null;
			CLiteralPairsList lpl = new CLiteralPairsList(bes, null);
			CMarkovChains chains = chains(g, ext, lpl, path);
			if (chains == null) return null;
			mm = CMarkovModel.createTemporaryMM(pack, name + "_" + g.name, chains);
			if (mm.getStatus() != CProject.CreationStates.OK)
				return error("No Markov model could be built for priority-AND gate '" + g.name + "'.");
			mm.setEvaluationMode(evalMode);
			mm.setIntervalTime(dt);
			if (!mm.evaluateSystemModel(pm)) return error("Priority-AND gate '" + g.name + "' could not be evaluated.");
		}
		i = lits.size();
		lits.add(new Lit(null, mm, "PAND(" + g.name + ext + ")"));
		litIndex.put(key, i);
		return i;
	}

	/**
	 * Converts the tree into a Markov model of its package built from the Markov chains of the top
	 * gate, named after the tree with "_MM" (numbered if the name is taken).
	 * @return the model, null if the tree cannot be converted (a message says why)
	 */
	public CMarkovModel toMarkovModel() {
		copies = new HashMap();
		ArrayList bes = new ArrayList();
		if (!moduleEvents(top, "", new ArrayList(), bes)) return null;
		CMarkovChains chains = chains(top, "", new CLiteralPairsList(bes, null), new ArrayList());
		if (chains == null) return null;
		CMarkovModel mm = new CMarkovModel(pack, name + "_MM", chains);
		if (mm.getStatus() == CProject.CreationStates.OK) return mm;
		pack.removeModel(mm);
		return error("No Markov model could be built from the fault tree.");
	}

	/** collects the basic event occurrences below e */
	private boolean moduleEvents(ITreeEvent e, String ext, ArrayList path, ArrayList out) {
		if (e instanceof CTreeBasicEvent) {
			out.add(occurrence((CTreeBasicEvent) e, ext));
			return true;
		}
		CGateEvent g = (CGateEvent) e;
		if (path.contains(g)) return error("Circular transfer at gate '" + g.name + "'.") != null;
		path.add(g);
		boolean ok = true;
		if (g.type == GateTypes.TRANSFER_IN) {
			CGateEvent r = referredGate(g);
			ok = (r != null) && moduleEvents(r, ext + g.transferExtension, path, out);
		} else for (Object c : g.children) ok = ok && moduleEvents((ITreeEvent) c, ext, path, out);
		path.remove(path.size() - 1);
		return ok;
	}

	/** @return the Markov chains of the event, null on error */
	private CMarkovChains chains(ITreeEvent e, String ext, CLiteralPairsList lpl, ArrayList path) {
		if (e instanceof CTreeBasicEvent) {
			CMarkovChains r = new CMarkovChains();
			r.addChain(new CMarkovChain(lpl.getLiteral(occurrence((CTreeBasicEvent) e, ext)), lpl, true, true));
			return r;
		}
		CGateEvent g = (CGateEvent) e;
		if (g.type == GateTypes.TRANSFER_IN) {
			path.add(g);
			CMarkovChains r = chains(referredGate(g), ext + g.transferExtension, lpl, path);
			path.remove(path.size() - 1);
			return r;
		}
		if (g.children.isEmpty()) return error("Gate '" + g.name + "' has no inputs.");
		if ((g.type == GateTypes.RED_COMBINATION) || ((g.type == GateTypes.NOT) && (g.children.size() != 1)))
			return error("Gate '" + g.name + "' cannot be turned into Markov chains.");
		path.add(g);
		CMarkovChains[] in = new CMarkovChains[g.children.size()];
		for (int i = 0; i < in.length; i++) {
			in[i] = chains((ITreeEvent) g.children.get(i), ext, lpl, path);
			if (in[i] == null) return null;
		}
		path.remove(path.size() - 1);
		CMarkovChains r;
		switch (g.type) {
		case NOT:
			r = in[0].negateMarkov();
			if (r == null) return error("Below a priority-AND gate only conditions can be negated (gate '" + g.name + "').");
			return r;
		case PRIORITY_AND:
			r = in[0];
			for (int i = 1; (i < in.length) && (r != null); i++) r = r.pandMarkov(in[i], CMarkovChains.Sequence.THIS_FIRST, CMarkovChains.Built.ALSO_NONREL);
			break;
		case OR: r = chainCombination(in, 0, 1); break;
		case COMBINATION:
			if ((g.m < 1) || (g.m > in.length)) return error("Combination gate '" + g.name + "' needs 1 <= m <= number of inputs.");
			r = chainCombination(in, 0, g.m);
			break;
		default: r = chainCombination(in, 0, in.length);
		}
		if ((r == null) || (r.size() == 0)) return error("The Markov chains of gate '" + g.name + "' cannot be built.");
		return r;
	}

	/** chains of: at least k of the inputs from index 'from' on fail (empty if none can) */
	private static CMarkovChains chainCombination(CMarkovChains[] in, int from, int k) {
		CMarkovChains r = new CMarkovChains();
		if (in.length - from < k) return r;
		if (k == 1) {
			for (int i = from; i < in.length; i++) for (CMarkovChain c : in[i]) r.orMarkov(new CMarkovChain(c));
			return r;
		}
		CMarkovChains with = chainCombination(in, from + 1, k - 1);
		if ((with != null) && (with.size() > 0)) with = in[from].andMarkov(with);
		CMarkovChains without = (with == null) ? null : chainCombination(in, from + 1, k);
		if (without == null) return null;
		for (CMarkovChain c : with) r.orMarkov(new CMarkovChain(c));
		for (CMarkovChain c : without) r.orMarkov(new CMarkovChain(c));
		return r;
	}

	/** evaluates the Markov models of priority-AND gates again where needed */
	private boolean evaluateModules(ProgressMonitor pm) {
		for (Object o : lits) {
			CMarkovModel mm = ((Lit) o).mm;
			if ((mm == null) || (mm.isValuesValid() && !isImportanceCalculationOngoing())) continue;
			mm.resetP();
			if (!mm.evaluateSystemModel(pm)) return false;
		}
		return true;
	}

	//////////////////////////////////////
	// quantification

	/**
	 * @param step the time step, -1 for steady state
	 * @return Q, Q with maximum unavailabilities, h, w and F of the top event
	 */
	private double[] quantify(int step) {
		int nl = lits.size();
		double[] q = new double[nl], qx = new double[nl], h = new double[nl], w = new double[nl], f = new double[nl];
		boolean opt = (unavailabilityMode == FTUnavailabilityModes.OPTIMISTIC);
		for (int i = 0; i < nl; i++) {
			Lit l = (Lit) lits.get(i);
			if (l.be != null) {
				CBasicEvent b = l.be;
				boolean cond = b.isCondition();
				if (step < 0) {
					qx[i] = b.getQ_max_part();
					q[i] = opt ? b.getQ_mean_part() : qx[i];
					h[i] = w[i] = cond ? 0d : b.geth_mean_part();
					f[i] = cond ? q[i] : b.getFT_part();
				} else {
					q[i] = qx[i] = b.getQpart_t(step);
					h[i] = cond ? 0d : b.gethpart_t(step);
					w[i] = cond ? 0d : b.getwpart_t(step);
					f[i] = cond ? q[i] : b.getFpart_t(step);
				}
			} else if (step < 0) {
				qx[i] = l.mm.getQ_max();
				q[i] = opt ? l.mm.getQ_mean() : qx[i];
				h[i] = w[i] = l.mm.geth_mean();
				// without an F of the Markov model, F = 1 - exp(-h T); without an h (absorbing model) F = Q
				f[i] = (l.mm.getF_T() >= 0d) ? l.mm.getF_T() : (h[i] >= 0d) ? -Math.expm1(-h[i] * getProject().getSystemLifeTime()) : qx[i];
			} else {
				q[i] = qx[i] = l.mm.getQ_t(step * dt);
				h[i] = w[i] = l.mm.geth_t(step);
				f[i] = l.mm.getF_t(step);
			}
		}
		double[] r = combine(q, h, w, f, true);
		return new double[] { r[0], combine(qx, h, w, f, false)[0], r[1], r[2], r[3] };
	}

	private static double lq(double[] q, int code) {
		return ((code & 1) == 1) ? 1d - q[code >> 1] : q[code >> 1];
	}

	/**
	 * Combines the literal values over the cut sets as the unavailability mode says.
	 * @return Q, h, w and F of the top event
	 */
	private double[] combine(double[] q, double[] h, double[] w, double[] f, boolean store) {
		int nc = cutSets.size();
		double[] cq = new double[nc], ch = new double[nc], cw = new double[nc], cf = new double[nc];
		double maxQ = 0d;
		for (int c = 0; c < nc; c++) {
			int[] s = (int[]) cutSets.get(c);
			cq[c] = 1d;
			cf[c] = 1d;
			for (int k = 0; k < s.length; k++) {
				cq[c] *= lq(q, s[k]);
				cf[c] *= lq(f, s[k]);
				// frequency: one non-negated event occurs while the others are unavailable
				if ((s[k] & 1) == 1) continue;
				double o = 1d;
				for (int j = 0; j < s.length; j++) if (j != k) o *= lq(q, s[j]);
				ch[c] += h[s[k] >> 1] * o;
				cw[c] += w[s[k] >> 1] * o;
			}
			maxQ = Math.max(maxQ, cq[c]);
		}
		if (store) cutSetQ = cq;
		double cut = isMinimizeCalculation() ? MCS_CUTOFF * maxQ : -1d;
		double sq = 0d, sf = 0d, aq = 1d, af = 1d;
		for (int c = 0; c < nc; c++) {
			if (cq[c] < cut) continue;
			sq += cq[c];
			sf += cf[c];
			aq *= 1d - cq[c];
			af *= 1d - cf[c];
		}
		boolean safe = (unavailabilityMode == FTUnavailabilityModes.SAFE);
		double sh = 0d, sw = 0d;
		for (int c = 0; c < nc; c++) {
			if (cq[c] < cut) continue;
			double o = 1d;
			if (!safe) {
				// availability of the other cut sets
				if (cq[c] < 1d) o = aq / (1d - cq[c]);
				else for (int d = 0; d < nc; d++) if ((d != c) && (cq[d] >= cut)) o *= 1d - cq[d];
			}
			sh += ch[c] * o;
			sw += cw[c] * o;
		}
		if (safe) return new double[] { Math.min(1d, sq), sh, sw, Math.min(1d, sf) };
		return new double[] { 1d - aq, sh, sw, 1d - af };
	}

	@Override
	protected boolean calcSteadyState(ProgressMonitor pm) {
		if (getProject().isFTQualitative()) {
			setSteadyStateResultHQF(-1d, -1d, -1d, -1d);
		} else {
			if (!evaluateModules(pm)) return false;
			double[] r = quantify(-1);
			setSteadyStateResultHQF(r[2], r[0], r[1], r[4]);
		}
		setValuesValid();
		return true;
	}

	@Override
	protected boolean calcTransientStep(ProgressMonitor pm, int step) {
		if (getProject().isFTQualitative()) {
			setTransientStepResultWHQF(step, -1d, -1d, -1d, -1d);
		} else {
			if (step == 0) {
				// values cached by the basic events in an earlier run are dropped
				for (Object o : occurrences) ((CBasicEvent) o).setCombination(((CBasicEvent) o).getm(), ((CBasicEvent) o).getn());
				if (!evaluateModules(pm)) return false;
			}
			double[] r = quantify(step);
			setTransientStepResultWHQF(step, r[3], r[2], r[0], r[4]);
		}
		if (step == nSteps - 1) setValuesValid();
		return true;
	}
}
