package model;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdom2.Element;
import org.jdom2.Namespace;

import view.TextOutput;
import view.TextOutput.TextCategories;

/**
 * Abstract class that holds the properties common to package members such as
 * CModel. The constructor takes the parent package the member belongs to.
 * 
 */
public abstract class CPackageMember
{
	// Attributes
	protected String name = ""; //not null in derived (aggregated) classes
	protected CIntlDescriptions descriptions = new CIntlDescriptions();
	
	//date and time the model (library) was changed
	protected long lastModificationTime;

	// Operating Attributes
	protected CPackage pack = null;
	private boolean changed; // indicates whether this object changed since last
								// save
	protected CProject.CreationStates status = CProject.CreationStates.NOK;

	private final ArrayList changeListeners = new ArrayList();

	/**
	 * A null package leaves the member with an empty name, status NOK and changed false. Otherwise
	 * the name goes through the package's getValidModelName, and the new member counts as changed
	 * until it is first saved.
	 */
	protected CPackageMember(CPackage cp, String modelname) {
		pack = cp;
		if (pack == null)
			return;
		
		name = pack.getValidModelName(modelname); 
		lastModificationTime = Calendar.getInstance().getTimeInMillis();
		this.changed = true;
		status = CProject.CreationStates.OK;
	}

	/**
	 * construct the member from its XML element. The name is taken from
	 * modelname; if the stored name differs, the member is marked as changed.
	 * 
	 * @param fromPackage
	 *            : package of this member
	 * @param rootModelElement
	 *            : XML element of this member
	 * @param modelname
	 *            : name of this member
	 */
	protected CPackageMember(CPackage fromPackage, Element rootModelElement, String modelname) {
		pack = fromPackage;
		// With no package nothing is read, so status stays NOK.
		if (pack == null)
			return;

		name = pack.getValidModelName(modelname);
		changed = false;
		
		// The packMember layout is tried first. Only if that child is missing are the plain desc
		// and data children read. That older path calls setChanged, so such a member always comes
		// back marked changed.
		if(readPackMember(rootModelElement)) // ok, package aware
		{
			status = CProject.CreationStates.OK;
		}
		else //not read separately --> old version
		{
			readDescriptionsAndData(rootModelElement);
			status = CProject.CreationStates.OK;
		}
		String oldName;
		// Both "Name" and "name" are accepted; "Name" wins if both are present.
		if ((oldName = rootModelElement.getAttributeValue("Name")) == null)
		{
			oldName = rootModelElement.getAttributeValue("name");
		}

		// The check is against modelname as passed in, not the validated name. A missing name
		// attribute gives no warning.
		if(nonNull(oldName) && !modelname.equals(oldName))
		{
			LoaderInfoString.addText("Warning: Name of library or model '" + oldName + "' has been change to '" +
									modelname + "'.");
			changed = true;
		}
	}
	
	public boolean reload(Element xmlModelRootElement)
	{
		// As in the constructor, old-layout elements always return true and mark the member
		// changed. Status is not touched here.
		if(readPackMember(xmlModelRootElement))
		{
			return true;
		}
		else //not read separately --> old version
		{
			return readDescriptionsAndData(xmlModelRootElement);
		}
	}
	
	/**
	 * Write the attributes and child elements common to all package members
	 * into the given element. Used for saving.
	 */
	public void marshalToXml(Element root, String overrideName)
	{
		//attributes
		if(isNull(overrideName))
		{
			root.setAttribute("Name", name);
		}
		else
		{
			root.setAttribute("Name", overrideName);
		}
		// Declares the "com" prefix on the root so the packMember subtree is written under it.
		root.addNamespaceDeclaration(CProject.getCommonNamespace());
		
		//own namespace
		Element packMember = new Element("packMember", CProject.getCommonNamespace());
		packMember.addContent(descriptions.marshalToXml());
		Element lastModified = new Element("lastmodified",
										   CProject.getCommonNamespace()); 
		// Only whole seconds plus zone offset are written, e.g. 12345 ms is stored as second 12
		// and read back as 12000. The exact milliseconds survive only in the LASTMODTIME data
		// element below.
		lastModified.setText(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
												   .format(lastModificationTime));
		packMember.addContent(lastModified);
		
		root.addContent(packMember);
		
		//the first description as own element
		Namespace ns = root.getNamespace();
		// The first description and LASTMODTIME are also written in the layout that
		// readDescriptionsAndData reads.
		Element comment = new Element("desc", ns);
		comment.setText(descriptions.getFirstDescription());
		root.addContent(comment);

		// create a data part
		Element lastModificationElement = new Element("data", ns);
		lastModificationElement.setAttribute("key", "LASTMODTIME");
		lastModificationElement.setText(Long.toString(lastModificationTime));
		root.addContent(lastModificationElement);
	}
	
	/**
	 * Returns false only when there is no packMember child. Missing children keep their current
	 * values, and an unparseable date keeps the old time after a warning.
	 */
	private boolean readPackMember(Element rootModelElement)
	{
		final Element packMember;
		if (isNull(packMember = rootModelElement.getChild("packMember",
														  CProject.getCommonNamespace())))
		{
			return false;
		}
		
		changed = false;
		// NOK while reading and OK at the end, so status is OK whenever this returns true.
		status = CProject.CreationStates.NOK;		
		
		Element descriptions = packMember.getChild("intlDescriptions",
												   CProject.getCommonNamespace());
		if(nonNull(descriptions))
		{
			this.descriptions = new CIntlDescriptions(descriptions);
		}
		
		Element lastModifiedElement = packMember.getChild("lastmodified",
													      CProject.getCommonNamespace());
		if(nonNull(lastModifiedElement))
		{
			ZonedDateTime date = null;
			try
			{
				date = ZonedDateTime.parse(lastModifiedElement.getText());
			} 
			catch (DateTimeParseException e)
			{
				TextOutput.addText("Warning: Could not read last modification date/time.", TextCategories.Warning);
			}
			if(nonNull(date))
			{
				// toEpochSecond drops sub-second parts; the result is milliseconds at whole-second
				// resolution.
				lastModificationTime = date.toEpochSecond() * 1000;
			}
		}
		status = CProject.CreationStates.OK;
		return true;	
	}
	
	private boolean readDescriptionsAndData(Element xmlModelRootElement)
	{
		Namespace ns = xmlModelRootElement.getNamespace();
		Element comment;
		if (nonNull(comment = xmlModelRootElement.getChild("desc", ns)))
		{
			descriptions.setFirstDescription(comment.getText());
		}
		List dataElements;
		Long stored = null;
		if (!(dataElements = xmlModelRootElement.getChildren("data", ns)).isEmpty())
		{
			Iterator elit = dataElements.iterator();

			//more than one dataElement (not configured by this program) possible
			while (elit.hasNext())
			{
				Element dataElement = (Element) elit.next();
				String keyString;
				if ((keyString = dataElement.getAttributeValue("key")) != null)
				{
					// Keys are matched case-insensitively and unknown keys are ignored.
					// Non-numeric LASTMODTIME text throws NumberFormatException out of this
					// method.
					switch (keyString.toUpperCase())
					{
						case "LASTMODTIME":
							lastModificationTime = stored = Long.valueOf(dataElement.getText());
							break;
						default:
							break;
					}
				}
			}
		}

		// setChanged stamps the current time; a LASTMODTIME value read above is kept.
		setChanged();
		if (nonNull(stored))
			lastModificationTime = stored;
		return true;
	}
	
	public abstract Element marshalToXml(String ref);

	
	public long getLastModificationTime() 
	{
		return lastModificationTime;
	}

	public final CProject.CreationStates getStatus() {
		return status;
	}

	public final String getName() {
		return name;
	}

	/**
	 * A same name returns NOT_CHANGED. Uniqueness in this package and, for non-global packages, in
	 * the global package is checked only for CModel.
	 */
	public EditReturn setName(String name) 
	{
		if (this.name.equals(name)) 
		{
			return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
		}
		else if (this instanceof CModel)
		{
			//models have to have unique names in package and global package
			if(nonNull(pack.getModel(name)))
			{
				return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
						"A model with the same name already exists in this package. Cannot rename.", null);
			}
			else if(!pack.global && nonNull(this.getProject().getGlobalPackage().getModel(name)))
			{
				return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
						"A model named '" + name + "' already exists in the global scope. Cannot rename.", null);
			}
		}
		
		// Built while this.name still holds the old name.
		CPackageMember$NameChangeUndo undo = new CPackageMember$NameChangeUndo(this);
		this.name = name;
		setChanged();
		return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
	}

	public final String getDescription(String language) {
		return descriptions.getDescription(language);
	}

	public final boolean setDescription(String language, String desc) 
	{
		if (descriptions.setDescription(language, desc)) 
		{
			setChanged();
			return true;
		}
		return false;
	}

	/**
	 * replaces the descriptions by a copy of the given CIntlDescriptions.
	 * 
	 * @param d
	 *            descriptions to copy
	 */
	public final void duplicateDescriptions(CIntlDescriptions d) {
		// Does not call setChanged.
		this.descriptions = new CIntlDescriptions(d);
	}

	public final CPackage getPackage() {
		return pack;
	}

	public final CProject getProject() {
		return pack.project;
	}

	public final boolean isChanged() 
	{
		return changed;
	}

	/**
	 * sets the change flag and updates the modification time. The listeners
	 * are informed if the flag was not set before.
	 */
	public final void setChanged() 
	{
		// The time is refreshed on every call, but listeners hear only the false-to-true
		// transition.
		lastModificationTime = Calendar.getInstance().getTimeInMillis();
		
		if (this.changed != true)
		{
			this.changed = true;
			informChangeListeners();
		}
	}

	public void clearChanged()
	{
		// Unlike setChanged, no listener is informed.
		this.changed = false;
	}

	/**
	 * adds a changelistener to the model that informed on change.
	 */
	public final void addChangeListener(ChangeListener l)
	{
		// A listener is registered at most once.
		if (!changeListeners.contains(l)) 
		{
			changeListeners.add(l);
		}
	}

	/**
	 * removes a changelistener from model.
	 */
	public final void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	/**
	 * this method informed the listeners about a change in this class.
	 */
	protected final void informChangeListeners() {
		// Runs from the last listener to the first, so a listener removing itself during the call
		// does not cause another to be skipped.
		for (int i = changeListeners.size() - 1; i >= 0; i--) {
			((ChangeListener) changeListeners.get(i)).stateChanged(new ChangeEvent(
					this));
		}
	}

	// END change listener
}
