package model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model.eventtree.CEventTree;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.markov.CMarkovModel;

/**
 * A package of a project: its models and its library of generic basic events. The first package
 * of a project is its global package, named like the project; the library of the global package
 * is visible in every package. In the project folder each other package is a sub-folder named
 * like the package.
 */
public class CPackage
{
	String packageName;
	boolean global = false;
	CProject project;

	private final ArrayList models = new ArrayList();
	private final CLibrary library;

	/**
	 * creates a package and registers it with the project. The first package of a project becomes
	 * its global package. A name already used by another package of the project (ignoring case)
	 * leaves the package unregistered, with a message.
	 */
	public CPackage(CProject project, String name)
	{
		this.project = project;
		this.packageName = name;
		global = project.initGlobalPackage(this);
		library = new CLibrary(this);
		if (!project.addPackage(this))
			LoaderInfoString.addText("Error: A package named '" + name + "' already exists.");
	}

	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * renames the package and its library.
	 * @return false if the name is the same or another package of the project has it
	 */
	public boolean setPackageName(String name)
	{
		if (name.equals(packageName))
			return false;
		CPackage other = project.getPackage(name);
		if (other != null && other != this)
			return false;
		packageName = name;
		library.name = name;
		library.setChanged();
		return true;
	}

	public boolean isGlobalPackage()
	{
		return global;
	}

	public CProject getProject()
	{
		return project;
	}

	public CLibrary getLibrary()
	{
		return library;
	}

	@Override
	public String toString()
	{
		return packageName;
	}

	/* ---------------------------- models ---------------------------- */

	/**
	 * adds a model; a model already held is ignored.
	 * @return true if it was added
	 */
	public boolean addModel(CModel model)
	{
		if (model == null || models.contains(model))
			return false;
		models.add(model);
		return true;
	}

	/**
	 * @return true if the model was held and is removed
	 */
	public boolean removeModel(CModel model)
	{
		return models.remove(model);
	}

	/**
	 * @return the model of that name, null if there is none
	 */
	public CModel getModel(String name)
	{
		for (Iterator it = models.iterator(); it.hasNext();)
		{
			CModel m = (CModel) it.next();
			if (m.getName().equals(name))
				return m;
		}
		return null;
	}

	public int getNModels()
	{
		return models.size();
	}

	/** @return a copy of the list of models */
	public List getModels()
	{
		return new ArrayList(models);
	}

	/**
	 * @return the name itself if no model of this package or of the global package has it, else
	 *         the name with the lowest free number appended
	 */
	public String getValidModelName(String name)
	{
		String base = (name == null || name.trim().isEmpty()) ? "Model" : name.trim();
		String n = base;
		for (int i = 1; isModelNameUsed(n); i++)
			n = base + "_" + i;
		return n;
	}

	private boolean isModelNameUsed(String name)
	{
		if (getModel(name) != null)
			return true;
		CPackage gp = project.getGlobalPackage();
		return !global && gp != null && gp != this && gp.getModel(name) != null;
	}

	/* ---------------------------- generic basic events ---------------------------- */

	/**
	 * @return the event of that name in this package's library or else in the global library,
	 *         null if there is none
	 */
	public CGenericBasicEvent getGenericBasicEventInclGlobal(String name)
	{
		CGenericBasicEvent gbe = library.getGenericBasicEvent(name);
		CPackage gp = project.getGlobalPackage();
		if (gbe == null && !global && gp != null)
			gbe = gp.library.getGenericBasicEvent(name);
		return gbe;
	}

	/**
	 * creates a new event in this package's library.
	 * @return the new event, null if the name is illegal or taken
	 */
	public CGenericBasicEvent createGenericBasicEvent(String name)
	{
		return library.createGenericBasicEvent(name, null);
	}

	/**
	 * creates a new event in this package's library as a copy of the template.
	 * @return the new event, null if the name is illegal or taken
	 */
	public CGenericBasicEvent createGenericBasicEvent(String name, CGenericBasicEvent template)
	{
		return library.createGenericBasicEvent(name, template);
	}

	/**
	 * @return the event of this library changed last (the later one in the library on equal
	 *         times), null if the library is empty
	 */
	public CGenericBasicEvent getLatestGenericBasicEvent()
	{
		CGenericBasicEvent latest = null;
		for (int i = 0; i < library.getNGenericBasicEvents(); i++)
		{
			CGenericBasicEvent gbe = library.getGenericBasicEvent(i);
			if (latest == null || gbe.getLastModificationTime() >= latest.getLastModificationTime())
				latest = gbe;
		}
		return latest;
	}

	/**
	 * @return the events of the library that the models of this package use
	 */
	public Collection getUsedGBEs(CLibrary lib)
	{
		HashSet r = new HashSet();
		for (Iterator it = models.iterator(); it.hasNext();)
			r.addAll(((CModel) it.next()).getLocallyUsedGBEs(lib));
		return r;
	}

	/**
	 * @return the models of this package that use the event
	 */
	public Collection getLocallyReferringModels(CGenericBasicEvent gbe)
	{
		ArrayList r = new ArrayList();
		for (Iterator it = models.iterator(); it.hasNext();)
		{
			CModel m = (CModel) it.next();
			if (m.hasReferenceTo(gbe))
				r.add(m);
		}
		return r;
	}

	/**
	 * @return the fault trees of this package with a transfer-in gate referring to the gate
	 */
	public List getLocallyReferringTrees(CGateEvent gate)
	{
		ArrayList r = new ArrayList();
		for (Iterator it = models.iterator(); it.hasNext();)
		{
			Object m = it.next();
			if (m instanceof CFaultTree && !((CFaultTree) m).getTransferInGates(gate).isEmpty())
				r.add(m);
		}
		return r;
	}

	/**
	 * @return the other models of this package that link to the model
	 */
	public Collection getLinksInOtherModels(CModel model)
	{
		ArrayList r = new ArrayList();
		for (Iterator it = models.iterator(); it.hasNext();)
		{
			CModel m = (CModel) it.next();
			if (m != model && m.hasLinkTo(model))
				r.add(m);
		}
		return r;
	}

	/**
	 * @return true if another model of this package links to the model
	 */
	public boolean isReferenceInOtherModel(CModel model)
	{
		return !getLinksInOtherModels(model).isEmpty();
	}

	/**
	 * @return the package name and its members, one line each
	 */
	String collectText()
	{
		String r = "Package " + packageName + "\n";
		for (Iterator it = models.iterator(); it.hasNext();)
			r += "  " + ((CModel) it.next()).getName() + "\n";
		return r;
	}

	/* ---------------------------- results ---------------------------- */

	/** drops the results of all models and library events (e.g. after a new mission time). */
	public void resetP()
	{
		library.resetP();
		for (Iterator it = models.iterator(); it.hasNext();)
			((CModel) it.next()).resetP();
	}

	public void resetFaulttreeP()
	{
		resetP(CFaultTree.class);
	}

	public void resetMarkovModelP()
	{
		resetP(CMarkovModel.class);
	}

	public void resetEventtreeP()
	{
		resetP(CEventTree.class);
	}

	private void resetP(Class kind)
	{
		for (Iterator it = models.iterator(); it.hasNext();)
		{
			Object m = it.next();
			if (kind.isInstance(m))
				((CModel) m).resetP();
		}
	}
}
