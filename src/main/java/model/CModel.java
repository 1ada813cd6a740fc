package model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jdom2.Element;

import presenter.ProgressMonitor;

/**
 * class CModel
 * 
 *
 */
public abstract class CModel extends CPackageMember implements IProbabilityChangeListener {
	
    public static final String NEGSIGN =				"\u00AC";		// ¬ 
    

	protected final boolean isTemporary;	// if true the model is not added to its package
	private final ArrayList listeners = new ArrayList();
	/**
	 * Set by setValuesValid and cleared by resetP.
	 */
	boolean valid = false;
	
	
	/**
	 * constructor
	 * 
	 * @param cpack CPackage parent package
	 * @param name String name
	 * @param isTemporary boolean
	 */
	public CModel(CPackage cpack, String name, boolean isTemporary) {
		// A temporary model is never registered with its package; other models are registered only
		// when the superclass left the status OK.
		super(cpack, name);
		this.isTemporary = isTemporary;
		
		if (!this.isTemporary) {
			if (this.status == CProject.CreationStates.OK)
				this.pack.addModel(this);
		}
	}
    
	
	/**
	 * constructor
	 * 
	 * @param cpack CPackage parent package
	 * @param name String name
	 */
	public CModel(CPackage cpack, String name) {
		super(cpack, name);
		isTemporary = false;
		if(this.status == CProject.CreationStates.OK)
			this.pack.addModel(this);
	}

    
	/**
	 * constructor
	 * 
	 * @param cpack CPackage parent package
	 * @param propertiesElem Element jdom
	 * @param name String name
	 */
	public CModel(CPackage cpack, Element propertiesElem, String name) {
		super(cpack, propertiesElem, name);
		isTemporary = false;
		if(this.status == CProject.CreationStates.OK)
			this.pack.addModel(this);
	}

    
	/**
	 * returns last modification time of model or of all elements or their linked systems of this model
	 * 
	 * @return long last change time
	 */
	public final long getLastModificationTime() {
		long time, act;
		Iterator it;
		CGenericBasicEvent cgbe;
		CSystemModel model;
		
		// Result is the latest of the model's own time, each used GBE's time and, for linked GBEs,
		// the linked system model's time.
		time = this.lastModificationTime;
		// check all GBE changes
		for (it = this.getLocallyUsedGBEs().iterator(); it.hasNext();) {
			cgbe = (CGenericBasicEvent) it.next();
			act = cgbe.getLastModificationTime();
			if(act > time)
				time = cgbe.getLastModificationTime();
			if(cgbe.isLink()){
				model = cgbe.getLinkedSystemModel();
				if(model != null){
					act = model.getLastModificationTime();
					if(act > time)
						time = act;
				}
			}
		}
		return time; 
	}
	
	
	public final boolean isTemporary() {
		return this.isTemporary;
	}
	
	
	public abstract String updateGBEreferences();
	
	
	public abstract HashSet getLocallyUsedGBEs();
	
	
	/**
	 * gets locally used GBEs
	 * 
	 * @param lib CLibrary
	 * @return HashSet of CGenericBasicEvent used GBEs
	 */
	public abstract HashSet getLocallyUsedGBEs(CLibrary lib);
	
	
	public abstract boolean hasLinkTo(CModel other);
	
	
	public abstract boolean hasReferenceTo(CGenericBasicEvent GBE);
	
	
	public abstract void updateBEsNameReminders();
	
	
	/**
	 * evaluates GBEs
	 * 
	 * @param gbes Set of GBEs to evaluate
	 * @param pm ProgressMonitor progressMonitor
	 * @param emode EvaluationModes mode
	 * @param dt double time step
	 * @return boolean successful
	 */
	public final boolean evaluateGBEs(Set gbes, ProgressMonitor pm, CSystemModel.EvaluationModes emode, double dt) {
		Iterator it;
		CGenericBasicEvent cgbe;
		double i, max;
		
		pm.createSublevel("Evaluate generic basic events for model '" + this.name + "'...", 1);
		pm.nextTask("Evaluate generic basic events...");
	
		// first links
		i = 0;
		max = gbes.size();
		for (it = gbes.iterator(); it.hasNext();) {
			cgbe = (CGenericBasicEvent) it.next();
			if(cgbe.isLink()){
				// if system could not be evaluated -> break and return false;
				if(!cgbe.evaluate(emode, dt, pm)){
					pm.finishLevel();
					return false;
				}
				// Registers for changes, so a changed GBE calls pChanged and invalidates this
				// model's values.
				cgbe.addPChangeListener(this);
				i++;
				pm.setTaskProgress(i / max);
			}
		}
		
		// then normal
		for (it = gbes.iterator(); it.hasNext();) {
			cgbe = (CGenericBasicEvent) it.next();
			if(!cgbe.isLink()){
				// if system could not be evaluated -> break and return false;
				if(!cgbe.evaluate(emode, dt, pm)){
					pm.finishLevel();
					return false;
				}
				cgbe.addPChangeListener(this);
				i++;
				pm.setTaskProgress(i / max);
			}
		}
		pm.finishLevel();
		return true;
	}

	
	protected void setValuesValid() {
		this.valid = true;
	}
	
	
	/**
	 * called when bound p (link) has been changed
	 * 
	 * @param source Object
	 */
	public void pChanged(Object source) {
		this.resetP();
	}
	
	
	/**
	 * Notifies only on the change from valid to invalid and returns whether it happened. Repeated
	 * calls do not notify again.
	 */
	public boolean resetP() {
		if(this.valid){
			this.valid = false;
			this.informPChangeListeners();
			return true;
		}
		return false;
	}
	
	
	public final boolean isValuesValid() {
		return this.valid;
	}
	

	public final void addPChangeListener(IProbabilityChangeListener listener) {
		// contains uses equals, so a listener is held at most once.
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}
	
	
	protected final void informPChangeListeners() {
		// Notification is one-shot: each listener is removed after its call, in reverse
		// registration order. A listener that calls addPChangeListener from its own pChanged is
		// still in the list, so that call adds nothing and the listener is removed anyway.
		for (int i = this.listeners.size() - 1; i >= 0; i--) {
			((IProbabilityChangeListener) this.listeners.get(i)).pChanged(this);
			this.listeners.remove(i);
		}
	}
	
}
