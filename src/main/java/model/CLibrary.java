package model;

import java.util.ArrayList;
import java.util.Iterator;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * The library of generic basic events of a package. It is a package member named like its
 * package and is saved in its own file (FILE_NAME) in the package's folder.
 */
public class CLibrary extends CPackageMember
{
	/** name of the library file in each package folder */
	public static final String FILE_NAME = "library.xml";

	/** namespace of the library file */
	public static final Namespace LIBNS = Namespace.getNamespace("ftlibraryns");

	private ArrayList events = new ArrayList();

	/**
	 * creates the empty library of a package.
	 */
	CLibrary(CPackage pack)
	{
		super(pack, pack.packageName);
		name = pack.packageName;
	}

	/**
	 * Reads the library from the root element of its file: the common member data and its generic
	 * basic events. Events already held are replaced; models of the project are linked to the new
	 * events by name.
	 * @return false if the element is not a library
	 */
	@Override
	public boolean reload(Element root)
	{
		if (!root.getName().equals("library") || !super.reload(root))
		{
			LoaderInfoString.addText("Error: Library of package '" + pack.packageName + "' could not be read.");
			return false;
		}
		ArrayList old = events;
		events = new ArrayList();
		for (Element e : root.getChildren("gbe", root.getNamespace()))
		{
			CGenericBasicEvent gbe = new CGenericBasicEvent(e, root.getNamespace());
			String n = gbe.getName();
			if (n == null || n.isEmpty())
				LoaderInfoString.addText("Error: A generic basic event in library '" + name + "' could not be read.");
			else if (!isNameAvailable(n, null))
				LoaderInfoString.addText("Warning: Generic basic event '" + n + "' in library '" + name
						+ "' is illegal or not unique. It is dropped.");
			else
				take(gbe);
		}
		for (Iterator it = old.iterator(); it.hasNext();)
			((CGenericBasicEvent) it.next()).library = null;
		updateModelReferences();
		return true;
	}

	@Override
	public Element marshalToXml(String ref)
	{
		Element root = new Element("library", LIBNS);
		super.marshalToXml(root, ref);
		for (Iterator it = events.iterator(); it.hasNext();)
			root.addContent(((CGenericBasicEvent) it.next()).toElement(LIBNS));
		return root;
	}

	private void take(CGenericBasicEvent gbe)
	{
		gbe.library = this;
		events.add(gbe);
	}

	public int getNGenericBasicEvents()
	{
		return events.size();
	}

	public CGenericBasicEvent getGenericBasicEvent(int index)
	{
		return (CGenericBasicEvent) events.get(index);
	}

	/**
	 * @return the event of that name, null if there is none
	 */
	public CGenericBasicEvent getGenericBasicEvent(String gbeName)
	{
		for (Iterator it = events.iterator(); it.hasNext();)
		{
			CGenericBasicEvent gbe = (CGenericBasicEvent) it.next();
			if (gbe.getName().equals(gbeName))
				return gbe;
		}
		return null;
	}

	/**
	 * @return the event with that ID, null if there is none
	 */
	public CGenericBasicEvent getGenericBasicEventByID(int id)
	{
		for (Iterator it = events.iterator(); it.hasNext();)
		{
			CGenericBasicEvent gbe = (CGenericBasicEvent) it.next();
			if (gbe.getID() == id)
				return gbe;
		}
		return null;
	}

	/** @return a copy of the list of events */
	public ArrayList getGenericBasicEvents()
	{
		return new ArrayList(events);
	}

	public int indexOf(CGenericBasicEvent gbe)
	{
		return events.indexOf(gbe);
	}

	/**
	 * A legal name is not empty and has no white space, '.' or negation sign. It must not name
	 * another event of this library or of the global library; a name in the global library must
	 * not name an event of any package library.
	 * @param except event that may hold the name (the one being renamed), or null
	 */
	public boolean isNameAvailable(String gbeName, CGenericBasicEvent except)
	{
		if (gbeName == null || gbeName.isEmpty() || !gbeName.matches("[^\\s.\u00AC]+"))
			return false;
		ArrayList libs = new ArrayList();
		libs.add(this);
		CProject project = pack.project;
		if (project != null)
		{
			if (pack.global)
				for (Iterator it = project.getPackages().iterator(); it.hasNext();)
					libs.add(((CPackage) it.next()).getLibrary());
			else if (project.getGlobalPackage() != null)
				libs.add(project.getGlobalPackage().getLibrary());
		}
		for (Iterator it = libs.iterator(); it.hasNext();)
		{
			CGenericBasicEvent gbe = ((CLibrary) it.next()).getGenericBasicEvent(gbeName);
			if (gbe != null && gbe != except)
				return false;
		}
		return true;
	}

	/**
	 * @return the name itself if available, else the name with the lowest free number appended
	 */
	public String getValidName(String base)
	{
		if (base == null || !base.matches("[^\\s.\u00AC]+"))
			base = "GBE";
		String n = base;
		for (int i = 1; !isNameAvailable(n, null); i++)
			n = base + "_" + i;
		return n;
	}

	/**
	 * creates a new event in this library, as a copy of the template if one is given.
	 * @return the new event, null if the name is not available
	 */
	public CGenericBasicEvent createGenericBasicEvent(String gbeName, CGenericBasicEvent template)
	{
		if (!isNameAvailable(gbeName, null))
			return null;
		CGenericBasicEvent gbe = (template == null) ? new CGenericBasicEvent(gbeName)
				: new CGenericBasicEvent(gbeName, template);
		take(gbe);
		setChanged();
		return gbe;
	}

	/**
	 * adds an event (e.g. a new or pasted one) to this library.
	 * @return CHANGED with undo, or OP_NOT_POSS if its name is not available here
	 */
	public EditReturn addGenericBasicEvent(CGenericBasicEvent gbe)
	{
		if (events.contains(gbe))
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		if (!isNameAvailable(gbe.getName(), null))
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
					"A generic basic event named '" + gbe.getName() + "' already exists or the name is illegal.", null);
		CLibrary$EventListUndo undo = new CLibrary$EventListUndo(this);
		take(gbe);
		setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/**
	 * removes an event that no model of the project uses.
	 * @return CHANGED with undo, or OP_NOT_POSS if the event is not here or still in use
	 */
	public EditReturn removeGenericBasicEvent(CGenericBasicEvent gbe)
	{
		if (!events.contains(gbe))
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Generic basic event not found in library.", null);
		if (pack.project != null && !pack.project.getLocallyReferringModels(gbe).isEmpty())
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
					"Generic basic event '" + gbe.getName() + "' is used by a model. Cannot remove it.", null);
		CLibrary$EventListUndo undo = new CLibrary$EventListUndo(this);
		events.remove(gbe);
		gbe.library = null;
		setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	/** puts back a saved list of events (undo of add/remove). */
	void restoreEvents(ArrayList saved)
	{
		for (Iterator it = events.iterator(); it.hasNext();)
			((CGenericBasicEvent) it.next()).library = null;
		events = new ArrayList();
		for (Iterator it = saved.iterator(); it.hasNext();)
			take((CGenericBasicEvent) it.next());
		setChanged();
	}

	/**
	 * called by an event of this library after its rename: the basic events of all models keep
	 * the new name.
	 */
	void gbeRenamed(CGenericBasicEvent gbe)
	{
		for (Iterator it = allModels().iterator(); it.hasNext();)
			((CModel) it.next()).updateBEsNameReminders();
		setChanged();
	}

	/** links the basic events of all models of the project to the events by name again. */
	private void updateModelReferences()
	{
		for (Iterator it = allModels().iterator(); it.hasNext();)
		{
			String msg = ((CModel) it.next()).updateGBEreferences();
			if (msg != null && !msg.isEmpty())
				LoaderInfoString.addText(msg.trim());
		}
	}

	private ArrayList allModels()
	{
		ArrayList r = new ArrayList();
		if (pack.project == null)
			r.addAll(pack.getModels());
		else
			for (Iterator it = pack.project.getPackages().iterator(); it.hasNext();)
				r.addAll(((CPackage) it.next()).getModels());
		return r;
	}

	/** drops the computed values of all events (e.g. after a new mission time). */
	void resetP()
	{
		for (Iterator it = events.iterator(); it.hasNext();)
			((CGenericBasicEvent) it.next()).resetP();
	}
}
