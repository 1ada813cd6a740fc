/*
 * Holds the project-wide settings and the list of packages, loads those settings from a project
 * XML element and writes them back. The settings are the name, description, fault tree evaluation
 * type, Markov frequency mode, event tree mode and system lifetime. Settings that affect
 * calculations have setters that clear cached results in every listed package. A change flag
 * records unsaved edits, and change listeners are notified both when it is set and when it is
 * cleared. The name constructor creates the global package itself. The XML constructor leaves it
 * null until initGlobalPackage supplies it.
 */
package model;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.faulttree.CFaultTree$FTEvaluationTypes;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.Presenter;
import presenter.report.ReportOptions;

/**
 * this class holds every information of registered library packages and can
 * transfers information between library packages should these be requested for
 * eg. public event or trees and basic evaluation.
 * 
 */
public final class CProject
{
	/** result of building a project or package member */
	public enum CreationStates
	{
		/**
		 * Both constructors start at NOK and switch to OK only when the project was built
		 * successfully.
		 */
		OK, NOK
	}
      
	/**
	 * The single-argument JDOM call gives the project namespace no prefix, so project elements are
	 * written in the default namespace; the common namespace uses the prefix "com".
	 */
	private static final Namespace projectNamespace;
	private static final Namespace commonNamespace;
	static 
	{
		projectNamespace 
			= Namespace.getNamespace("ftprojectns");
		
		commonNamespace 
			= Namespace
				.getNamespace("com", 
							  "http://www.modeler.example/fusasu/xml/common");
	}

	/**
	 * Shared placeholder event; getUsedGBEs removes it from its result, so it never counts as a
	 * used event.
	 */
	public static final CGenericBasicEvent DEFAULT_GBE 
		= new CGenericBasicEvent("DEFAULT");
	private String projectName = "Default";	
	private String description = "";
	
	private CFaultTree$FTEvaluationTypes evaluationType = CFaultTree$FTEvaluationTypes.QUANTITATIVE;
	private CProject$MarkovFrequencyModes markovFrequencyMode = CProject$MarkovFrequencyModes.DEVIDE_BY_A;
	private CProject$EventTreeModes eventTreeMode = CProject$EventTreeModes.CALC_THR;
	
	/**
	 * 10*365*24 = 87600 hours, i.e. ten years of 365 days.
	 */
	private double systemLifeTime = 10*365*24; // in Hours
	private boolean changed = false;

	/**
	 * Raw list of CPackage objects; the loops below cast it to ArrayList<CPackage> or cast each
	 * element.
	 */
	private final ArrayList packages = new ArrayList();
	private final ArrayList changeListeners = new ArrayList();
	private CProject.CreationStates status = CProject.CreationStates.NOK;

	/**
	 * Set by the name constructor or later by initGlobalPackage; null after the XML constructor
	 * until then.
	 */
	private CPackage globalPackage;

	/**
	 * construct a new project with a global package named like the project.
	 * 
	 * @param projectName
	 *            the project name
	 */
	public CProject(String projectName)
	{
		this.projectName = projectName;
		globalPackage = new CPackage(this, projectName);
		this.changed = true;
		status = CProject.CreationStates.OK;
	}

	/**
	 * loads the project metadata from the project file element.
	 * @param rootProjectElement
	 */
	public CProject(Element rootProjectElement)
	{
		// A project element without a name child is rejected: nothing else is read, status stays
		// NOK and every setting keeps its field default.
		Element projectNameElement;
		if (nonNull(projectNameElement 
					= rootProjectElement.getChild(
							"name", CProject.getProjectNamespace())))
		{
			this.projectName = projectNameElement.getText();
			Element projectDescriptionElement;
			if (nonNull(projectDescriptionElement 
						= rootProjectElement.getChild(
								"desc",	CProject.getProjectNamespace())))
			{
				this.description = projectDescriptionElement.getText();
			}
			else
			{
				this.description = "";
			}

			// Keys are matched case-insensitively and unknown keys are skipped. Entries are
			// handled in document order, so a later entry overrides an earlier one, e.g. a
			// QUALITATIVE entry after PROJECT_TYPE decides the evaluation type.
			for(Element data: rootProjectElement.getChildren("data",
																			   CProject.getProjectNamespace()))
			{
				String keyString;
				String valueString;
				if(nonNull(data) && nonNull((keyString = data.getAttributeValue("key"))))
				{
					switch (keyString.toUpperCase())
					{
						case "MISSION_TIME":
						{
							try
							{
								// A value such as "87600.0", as written by toXMLElement, parses
								// back exactly; any non-numeric text falls back to one hour with a
								// loader warning.
								this.systemLifeTime = Double.parseDouble(data.getText());
							}
							catch (NumberFormatException e)
							{
								LoaderInfoString.addText("Warning: 'mission_time' does not contain double "
																+ "value. Set to 1 hour.");
								this.systemLifeTime = 1.;
							}
							break;
						}
						case "PROJECT_TYPE":
						{
							// Any value other than QUALITATIVE, in any letter case, selects
							// QUANTITATIVE.
							switch (valueString = data.getText().toUpperCase())
							{
								case "QUALITATIVE":
									evaluationType = CFaultTree$FTEvaluationTypes.QUALITATIVE;
									break;
								case "QUANTITATIVE":
								{
									evaluationType = CFaultTree$FTEvaluationTypes.QUANTITATIVE;
									break;
								}
								default:
									evaluationType = CFaultTree$FTEvaluationTypes.QUANTITATIVE;
									break;
							}
							break;
						}
						case "QUALITATIVE": 
						{
							valueString = data.getText();
							// Boolean.valueOf is true only for "true" in any letter case; anything
							// else, including empty text, selects QUANTITATIVE.
							if (Boolean.valueOf(valueString).booleanValue() == true)
							{
								evaluationType = CFaultTree$FTEvaluationTypes.QUALITATIVE;
							} else
							{
								evaluationType = CFaultTree$FTEvaluationTypes.QUANTITATIVE;
							}
							break;
						}
						case "EVENTTREE_MODE":
						{
							// An unrecognised value leaves the mode unchanged instead of resetting
							// it.
							valueString = data.getText().toUpperCase();

							if(valueString.equals("CALCTHR"))
							{
								eventTreeMode = CProject$EventTreeModes.CALC_THR;
							}
							else if(valueString.equals("CALCRISK"))
							{
								eventTreeMode = CProject$EventTreeModes.CALC_RISK;
							}
							break;
						}
						case "MARKOVFREQMODE":
						{
							// As with the event tree mode, an unknown value keeps the current
							// Markov frequency mode.
							valueString = data.getText().toUpperCase();

							if(valueString.equals("DEVIDE_BY_A"))
							{
								markovFrequencyMode = CProject$MarkovFrequencyModes.DEVIDE_BY_A;
							}
							else if(valueString.equals("DEVIDE_BY_1MP_OK"))
							{
								markovFrequencyMode = CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK;
							}
							break;
						}
						case "DT":
						{
							valueString = data.getText();
							try
							{
							} catch (NumberFormatException e)
							{
								//catch silently
							}
							break;
						}
					}
				}
			}
			try
			{
				// A malformed report option only logs a warning; loading continues and the project
				// is still marked OK.
				ReportOptions.setOptions(rootProjectElement);
			}
			catch (NumberFormatException e)
			{
				LoaderInfoString.addText("Warning: The maximum number of cut sets of the report is no number.");
			}
			
			// Loading succeeded, but the global package is still unset; initGlobalPackage must be
			// called before methods that use it, such as setProjectName or getSortedPackageNames.
			status = CProject.CreationStates.OK;
		} 
		else
		{
			LoaderInfoString.addText("Project must have a name. Cannot load project.");
		}
		
	}

	/**
	 * Writes the settings as keyed data elements using the same spellings the XML constructor
	 * accepts, so a saved project loads back with the same values; packages are not included.
	 */
	public final Element toXMLElement()
	{
		Element rootProjectElement = new Element("ftproject");
		rootProjectElement.setNamespace(CProject.getProjectNamespace());
		rootProjectElement.addNamespaceDeclaration(CProject.getCommonNamespace());
		rootProjectElement.addNamespaceDeclaration(Presenter.xsiNamespace);
			
		Element projectNameElement = new Element("name", CProject.getProjectNamespace());
		projectNameElement.setText(projectName);
		rootProjectElement.addContent(projectNameElement);

		Element projectDescriptionElement = new Element("desc", CProject.getProjectNamespace());
		projectDescriptionElement.setText(description);
		rootProjectElement.addContent(projectDescriptionElement);
		
		//project type element
		Element dataProjectTypeElement 
			= new Element("data", CProject.getProjectNamespace());
		dataProjectTypeElement.setAttribute("key", "PROJECT_TYPE");
		switch (evaluationType)
		{
			case QUALITATIVE:
				dataProjectTypeElement.setText("QUALITATIVE");
				break;
			case QUANTITATIVE:
				dataProjectTypeElement.setText("QUANTITATIVE");
				break;
		}
		rootProjectElement.addContent(dataProjectTypeElement);
	
		//markov mode
		Element markovModeElement = new Element("data", CProject.getProjectNamespace());
		markovModeElement.setAttribute("key", "MARKOVFREQMODE");
		switch (markovFrequencyMode)
		{
			case DEVIDE_BY_A:
				markovModeElement.setText("DEVIDE_BY_A");
				break;
			case DEVIDE_BY_1MP_OK:
				markovModeElement.setText("DEVIDE_BY_1MP_OK");
				break;
		}
		rootProjectElement.addContent(markovModeElement);

		//lifetime element
		Element projectmissionTimeElement = new Element("data", CProject.getProjectNamespace());
		projectmissionTimeElement.setAttribute("key", "MISSION_TIME");
		projectmissionTimeElement.setText(Double.toString(this.systemLifeTime));
		rootProjectElement.addContent(projectmissionTimeElement);

		//eventTree mode
		Element eventTreeModeElement = new Element("data", CProject.getProjectNamespace());
		eventTreeModeElement.setAttribute("key", "EVENTTREE_MODE");
		switch (eventTreeMode)
		{
			case CALC_THR:
				eventTreeModeElement.setText("CALCTHR");
				break;
			case CALC_RISK:
				eventTreeModeElement.setText("CALCRISK");
				break;
		}
		rootProjectElement.addContent(eventTreeModeElement);
		rootProjectElement.addContent(ReportOptions.toXMLElement());
		
		// Building the element counts as saving: the change flag is cleared and listeners are
		// notified.
		clearChanged();
		return rootProjectElement;
	}
	
	/**
	 * Only the first call stores a package; later calls return false and keep the existing one.
	 * The first call also sets status to OK.
	 */
	final boolean initGlobalPackage(CPackage globalPackage)
	{
		if(isNull(this.globalPackage))
		{
			this.globalPackage = globalPackage;
			status = CProject.CreationStates.OK;
			return true;
		}
		else 
		{ 
			return false; 
		}
	}
	
	public static Namespace getProjectNamespace()
	{
		return projectNamespace;
	}
	
	public static Namespace getCommonNamespace()
	{
		return commonNamespace;
	}

	public final CProject.CreationStates getStatus() {
		return this.status;
	}

	public final boolean isChanged()
	{
		return this.changed;
	}

	/**
	 * Listeners are notified on every call, even when the flag was already set.
	 */
	public final void setChanged()
	{
		this.changed = true;
		notifyChangeListeners();
	}

	public final void clearChanged()
	{
		this.changed = false;
		notifyChangeListeners();
	}

	public final boolean setProjectName(String newName)
	{
		// newName must not be null, since equals is called on it.
		if (newName.equals(this.projectName))
		{
			return false;
		}
		else
		{
			this.projectName = newName;
			// The global package is kept named after the project.
			globalPackage.setPackageName(newName);
			setChanged();
			return true;
		}

	}

	public final String getProjectName()
	{
		return this.projectName;
	}

	public final boolean setDescription(String newDescription)
	{
		if (newDescription.equals(description))
		{
			return false;
		} else
		{
			description = newDescription;
			setChanged();
			return true;
		}

	}

	public final String getDescription()
	{
		return this.description;
	}

	public final double getSystemLifeTime()
	{
		return systemLifeTime;
	}

	public final boolean setSystemLifeTime(double mt) {
		// Uses exact double equality, so any different value counts as a change.
		if (mt == this.systemLifeTime)
			return false;
		// setChanged runs before the assignment, so listeners still read the old lifetime during
		// notification.
		setChanged();
		this.systemLifeTime = mt;
		// Every listed package has its computed results reset, because they depend on the
		// lifetime.
		for(CPackage cp: (ArrayList<CPackage>)packages)
			cp.resetP();
		return true;
	}
	
	public final CFaultTree$FTEvaluationTypes getEvaluationType()
	{
		return evaluationType;
	}
	
	public final boolean isFTQualitative()
	{
		if (evaluationType == CFaultTree$FTEvaluationTypes.QUALITATIVE)
			return true;
		else
			return false;
	}

	public final boolean isFTQuantitative()
	{
		if (evaluationType == CFaultTree$FTEvaluationTypes.QUANTITATIVE)
			return true;
		else
			return false;
	}

	public final boolean setFTEvaluationType(CFaultTree$FTEvaluationTypes evaluation)
	{
		if (this.evaluationType == evaluation)
		{
			return false;
		} else
		{
			// As in setSystemLifeTime, listeners are notified before the new type is stored; only
			// fault tree results are reset.
			setChanged();
			this.evaluationType = evaluation;
			for(CPackage cp: (ArrayList<CPackage>)packages)
				cp.resetFaulttreeP();
			return true;
		}
	}

	public final CProject$MarkovFrequencyModes getMarkovFrequencyMode()
	{
		return markovFrequencyMode;
	}
	
	public final boolean setMarkovFrequencyMode(CProject$MarkovFrequencyModes mode) 
	{
		if (markovFrequencyMode == mode) 
		{
			return false;
		} else 
		{
			setChanged();
			markovFrequencyMode = mode;
			// Only Markov model results are reset for this mode.
			for(CPackage cp: (ArrayList<CPackage>)packages)
				cp.resetMarkovModelP();
			return true;
		}
	}

	public final CProject$EventTreeModes getEventTreeMode()
	{
		return eventTreeMode;
	}
	
	public final boolean setEventTreeMode(CProject$EventTreeModes mode) 
	{
		if (eventTreeMode == mode) 
		{
			return false;
		} else 
		{
			setChanged();
			eventTreeMode = mode;
			// Only event tree results are reset for this mode.
			for(CPackage cp: (ArrayList<CPackage>)packages)
				cp.resetEventtreeP();
			return true;
		}
	}
	
	public final CPackage getPackage(String packageName)
	{
		// Returns the first package whose name matches ignoring case, e.g. "Lib" finds "LIB"; null
		// input or no match gives null.
		if(isNull(packageName))
		{
			return null;
		}
		CPackage cp;
		for (Iterator<CPackage> pit = packages.iterator(); pit.hasNext();)
		{
			if (((cp = pit.next()).packageName.compareToIgnoreCase(packageName)) == 0)
			{
				return cp;
			}
		}
		return null;
	}
	
	public final int getNPackages()
	{
		return packages.size();
	}

	public final CPackage getPackage(int i)
	{
		// Out-of-range indices return null instead of throwing.
		if(i < 0)
		{
			return null;
		}
		else if(i >= packages.size())
		{
			return null;
		}
		else
		{
			return (CPackage)packages.get(i);
		}
	}

	public final CPackage getGlobalPackage()
	{
		return globalPackage;
	}

	final boolean addPackage(CPackage newPackage)
	{
		// Names are unique ignoring case; a package whose name is already taken, or one already in
		// the list, is refused and returns false.
		if (getPackage(newPackage.packageName) != null)
		{
			return false;
		}
		else
		{
			if(!packages.contains(newPackage))
			{
				packages.add(newPackage);
			}
			//force correct parent (may be other at moment)
			newPackage.project = this;
		}
		return true;
	}

	/**
	 * 
	 * @return the global package name followed by the other package names in
	 *         sorted order
	 */
	public final List getSortedPackageNames()
	{
		// Non-global names are sorted in natural String order, which is case-sensitive, and the
		// global name is put first. For example, packages "b", "A" and the global "Proj" give
		// [Proj, A, b].
		List retval = new ArrayList(packages.size());
		
		for(Iterator<CPackage> pit = packages.iterator(); pit.hasNext();)
		{
			CPackage currentPackage;
			if (!(currentPackage = pit.next()).global) 
			{
				retval.add(currentPackage.packageName);
			}
		}

		Collections.sort(retval);
		retval.add(0, globalPackage.packageName);
		return retval;
	}

	public final List getPackages() {
		// Returns a copy, so callers cannot add or remove entries in the internal list.
		return new ArrayList(packages);
	}

	public final EditReturn removePackage(CPackage pack)
	{
		// Checks run in this order: not listed, global, then non-empty; the first failure is
		// reported and nothing is changed.
		if(!packages.contains(pack))
		{
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Model not found in package.", null);
		}
		else if(pack.isGlobalPackage())
		{
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Cannot remove global package.", null);
		}
		else if(pack.getNModels() != 0)
		{
			return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
					"Cannot remove package, because package contains models.", null);
		} 
		else
		{
			// Results are reset and the undo record is created before the package leaves the list.
			pack.resetP();
			CProject$RemovePackageUndo undo = new CProject$RemovePackageUndo(this, pack);
			packages.remove(pack);
			return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
		}
	}
	
	final String collectPackageText()
	{
		// Concatenates the text of each non-global package in list order; an empty list gives "".
		String r = "";
		for(Iterator<CPackage> pit = packages.iterator(); pit.hasNext();)
		{
			CPackage cp;
			if(!(cp = pit.next()).global)
			{
				r += cp.collectText();

			}
		}
		return r;
	}

	public final HashSet getUsedGBEs()
	{
		HashSet r = new HashSet();
		// Without a global package there is no library to check against, so the result is empty.
		if (globalPackage == null)
			return r;

		// Every listed package, the global one included, reports its used events against the
		// global library.
		for(Iterator<CPackage> it = packages.iterator(); it.hasNext();)
			r.addAll(it.next().getUsedGBEs(globalPackage.getLibrary()));
		r.remove(DEFAULT_GBE);
		return r;
	}

	public final boolean isReferenceInOtherModel(CModel model)
	{
		if (model == null)
			return false;

		for(Iterator<CPackage> it = packages.iterator(); it.hasNext();)
			if (it.next()
					.isReferenceInOtherModel(model))
				return true;

		return false;
	}

	public final List getLinksInOtherModels(CModel model)
	{
		List r = new ArrayList();

		if (model == null)
			return r;

		Iterator it = packages.iterator();

		while (it.hasNext())
		{
			r.addAll(((CPackage) it.next())
					.getLinksInOtherModels(model));
		}
		return r;
	}

	/**
	 * get all models that contain a local gate referencing the gbe.
	 * 
	 * @param gbe
	 * @return list of CModel objects that contain a gate linked to the GBE.
	 */
	public final ArrayList getLocallyReferringModels(CGenericBasicEvent gbe)
	{
		ArrayList r = new ArrayList();
		for(Iterator<CPackage> it = packages.iterator(); it.hasNext();)
		{
			r.addAll(it.next()
					.getLocallyReferringModels(gbe));
		}
		return r;
	}

	/**
	 * adds a changelistener to the model that informed on change.
	 */
	public final void addChangeListener(ChangeListener l)
	{
		// Registering the same listener twice has no effect.
		if (!changeListeners.contains(l))
		{
			changeListeners.add(l);
		} 
	}

	/**
	 * removes a changelistener from model.
	 */
	public final void removeChangeListener(ChangeListener l)
	{
		changeListeners.remove(l);
	}

	/**
	 * this method informed the listeners about a change in this class.
	 */
	private void notifyChangeListeners()
	{
		// Iterating from the end means a listener that removes itself during its callback does not
		// shift the listeners still to be called; each listener receives its own event.
		for (int i = changeListeners.size() - 1; i >= 0; i--)
		{
			((ChangeListener) changeListeners.get(i))
					.stateChanged(new ChangeEvent(this));
		}
	}
}
