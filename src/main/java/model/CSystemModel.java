package model;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model.faulttree.CFaultTree;
import model.markov.CMarkovModel;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.Presenter;
import presenter.ProgressMonitor;

import view.MainWindow;
import view.TextOutput;

/**
 * Base for evaluable system models: subclasses supply initialization and the steady-state or
 * per-step calculations, while this class stores results, runs transient time stepping and
 * computes importance measures by repeated re-evaluation.
 */
public abstract class CSystemModel extends CModel implements ITopEvent {

	/**
	 * The order of these names and of importanceDescriptions must follow the ImportanceTypes
	 * declaration order, because descriptions are looked up by type.ordinal(); each BE entry is
	 * followed by its GBE counterpart.
	 */
	public static final String[] ImportanceTypeNames = { "PD_BE","PD_GBE","CRI_BE","CRI_GBE","RR_BE","RR_GBE","RRW_BE","RRW_GBE","FV_BE","FV_GBE","RA_BE","RA_GBE","RAW_BE","RAW_GBE" };
	private static String[] importanceDescriptions = {"Partial derivatives of BEs (Birnbaum importance) ","Partial derivatives of GBEs ",
		"Criticality importance of BEs ","Criticality importance of GBEs ",
		"Risk reduction of BEs ","Risk reduction of GBEs ",
		"Risk reduction worth of BEs ","Risk reduction worth of GBEs ",
		"Fussel-Veseley importance of BEs ","Fussel-Veseley importance of GBEs ",
		"Risk achievement of BEs ","Risk achievement of GBEs ",
		"Risk achievement worth of BEs ","Risk achievement worth of GBEs "};

	/**
	 * This value equals Double.MIN_NORMAL, the smallest positive normal double.
	 */
	protected final static double DOUBLEH = Double.MIN_NORMAL;
	private static final DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
	private static final DecimalFormat decimalFormat4, scientificFormat;
	static {
		// The decimal separator is fixed to '.', so formatted importance values do not depend on
		// the default locale.
		formatSymbols.setDecimalSeparator('.');
		decimalFormat4 = new DecimalFormat();
		decimalFormat4.applyPattern("0.0000");
		decimalFormat4.setDecimalFormatSymbols(formatSymbols);		
		scientificFormat = new DecimalFormat();
		scientificFormat.applyPattern("0.00E00");
		scientificFormat.setDecimalFormatSymbols(formatSymbols);
	}
	/** Minimum number of intervals for transient system model evaluation */
	public static final int MINIMUM_INTERVAL = 10;
	/** Steadystate or transient evaluation setting */
	protected EvaluationModes evalMode = EvaluationModes.STEADYSTATE;
	/** interval for steps in hours*/
	protected double dt = -1d;
	/** selection of main calculation value for transient evaluations */
	protected CalcValues calcValue = CalcValues.HQ;
	/** vector set with values for all events initialized by sub classes */
	private HashSet evaluationData;
	/** event vector for generic importance */
	private ArrayList impGBEList;
	/** event vector for importance of basic events */
	private ArrayList impBEList;
	/** event vector for importance of basic events without duplicates and negations */
	private ArrayList uniqueImpBEList;
	/** reference used for importance values */
	private double referenceValue;
	/** true during importance calculation */
	private static boolean importanceCalcOngoing = false;
	/** true during importance and minimum cut set calculation*/
	private static boolean minimizeCalc = false;

	/** Result variable mean occurrence rate h (for calcValue=HQ) */
	private double hMean = -1d;
	/** Result variable Mean unavailability (over mission time) */
	private double qMean = -1d;
	/** Result variable Maximum unavailability (over mission time) */
	private double qMax = -1d;
	/** Result variable failure probability at the end of mission time (for calcValue=F) */
	private double fT = -1d;
	/** number of steps in transient calculation */
	protected int nSteps = -1;
	/** vectors for transient result over time */
	private double[] timeVect, wVect, qVect, fVect, fVectTransient, hVect;
	/** sum of h(t) values */
	private double wSum;
	/** individual importance cache */
	private double[] rrBEValues, rrGBEValues;
	private double[] raBEValues, raGBEValues;
	private double[] pdBEValues, pdGBEValues;

	/**
	 * <p>Constructor for new members.</p>
	 *
	 * @param pack        the package to which the member will belong.
	 * @param name        the name of the new member.
	 * @param creating If <code>true</code> the member is created, otherwise
	 *                 it's set to status NOT_INITIALIZED, until it will be reloaded from XML file.
	 */
	public CSystemModel(CPackage pack, String name, boolean creating) {
		super(pack, name, creating);
	}

	/**
	 * <p>Constructor for marshalling.</p>
	 * <p>Creates a package member from data of an XML element.</p>
	 *
	 * @param pack     the package to which the member will belong.
	 * @param element  the XML element containing the member's data.
	 * @param name     the name of the member.
	 */
	public CSystemModel(CPackage pack, Element element, String name) {
		// If the super constructor did not reach OK, the status it set is kept and no model
		// parameters are read.
		super(pack, element, name);
		if (this.status != CProject.CreationStates.OK) return;
		readSystemModelParams(element);
		this.status = CProject.CreationStates.OK;
	}

	@Override
	public boolean reload(Element element) {
		if (!super.reload(element)) return false;
		if (!readSystemModelParams(element)) return false;
		return true;
	}

	@Override
	public void marshalToXml(Element element, String overrideName) {
		// Both the new systemModelParams element and the legacy data elements are written;
		// readSystemModelParams uses the legacy ones only when systemModelParams is missing.
		// CalcValues.HQ is stored as "H".
		super.marshalToXml(element, overrideName);
		// new format
		Element paraElement = new Element("systemModelParams", CProject.getCommonNamespace());
		Element calcElement = new Element("calcVal", CProject.getCommonNamespace());
		switch (calcValue) {
		case F:
			calcElement.setText("F");
			break;
		case Q:
			calcElement.setText("Q");
			break;
		case HQ:
			calcElement.setText("H");
			break;
		default:
			break;
		}
		paraElement.addContent(calcElement);

		Element evalElement = new Element("evaluationMode", CProject.getCommonNamespace());
		if (evalMode == EvaluationModes.STEADYSTATE)
			evalElement.setText("STEADYSTATE");
		else 
			evalElement.setText("TRANSIENT");
		paraElement.addContent(evalElement);

		Element dtElement = new Element("dt", CProject.getCommonNamespace());
		dtElement.setText(Double.toString(dt));
		paraElement.addContent(dtElement);

		element.addContent(paraElement);
		// legacy part
		Namespace ns = element.getNamespace();
		Element e1 = new Element("data", ns);
		e1.setAttribute("key", "EVALUATIONMODE");
		if (evalMode == EvaluationModes.STEADYSTATE)
			e1.setText("STEADYSTATE");
		else 
			e1.setText("TRANSIENT");
		element.addContent(e1);
		Element e2 = new Element("data", ns);
		e2.setAttribute("key", "DT");
		e2.setText(Double.toString(dt));
		element.addContent(e2);
		Element e3 = new Element("data", ns);
		e3.setAttribute("key", "CALCVAL");
		switch (calcValue) {
		case F:
			e3.setText("F");
			break;
		case Q:
			e3.setText("Q");
			break;
		case HQ:
			e3.setText("H");
			break;
		default:
			break;
		}
		element.addContent(e3);
	}

	/**
	 * Elements read: EVALUATIONMODE, DT, CALCVAL (legacy format) or the
	 * systemModelParams element (new format).
	 * @param element the XML element containing the model's data
	 * @return always <code>true</code>
	 */
	@SuppressWarnings("unchecked")
	private boolean readSystemModelParams(Element element) {
		// the new format
		Element modelParamsElement = element.getChild("systemModelParams", CProject.getCommonNamespace());
		// Keys and values are compared case-insensitively. An unknown mode or calc value leaves
		// the current setting, and an unparsable dt becomes -1, which is replaced by the default
		// interval at the next transient evaluation.
		if (modelParamsElement == null) {
			// legacy part
			List<Element> elements = element.getChildren("data", element.getNamespace());
			Iterator<Element> iterator = elements.iterator();
			while (iterator.hasNext()) {
				Element e = iterator.next();
				if (e == null) continue;
				String keyStr = e.getAttributeValue("key");
				if (keyStr == null) continue;
				switch (keyStr.toUpperCase()) {
				case "EVALUATIONMODE":
					if (e.getText().toUpperCase().equals("STEADYSTATE"))
						evalMode = EvaluationModes.STEADYSTATE;
					else if (e.getText().toUpperCase().equals("TRANSIENT"))
						evalMode = EvaluationModes.TRANSIENT;
					break;
				case "DT":
					try {
						dt = Double.parseDouble(e.getText());
					} catch (NumberFormatException ex) {
						dt = -1.0;
					}
					break;
				case "CALCVAL":
					switch (e.getText().toUpperCase()) {
					case "F":
						calcValue = CalcValues.F;
						break;
					case "Q":
						calcValue = CalcValues.Q;
						break;
					case "H":
						calcValue = CalcValues.HQ;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}

		} else {
			// new format
			Element calcValElem = modelParamsElement.getChild("calcVal", CProject.getCommonNamespace());
			if (calcValElem != null) {
				switch (calcValElem.getText().toUpperCase()) {
				case "F":
					calcValue = CalcValues.F;
					break;
				case "Q":
					calcValue = CalcValues.Q;
					break;
				case "H":
					calcValue = CalcValues.HQ;
					break;
				default:
					break;
				}
			}
			Element evalModeElement = modelParamsElement.getChild("evaluationMode",  CProject.getCommonNamespace());
			if (evalModeElement != null) {
				if (evalModeElement.getText().toUpperCase().equals("STEADYSTATE"))
					evalMode = EvaluationModes.STEADYSTATE;
				else if (evalModeElement.getText().toUpperCase().equals("TRANSIENT"))
					evalMode = EvaluationModes.TRANSIENT;
			}
			Element dtElement = modelParamsElement.getChild("dt",  CProject.getCommonNamespace());
			if (dtElement != null) {
				try {
					dt = Double.parseDouble(dtElement.getText());
				} catch (NumberFormatException ex) {
					dt = -1.0;
				}
			}
		}
		return true;
	}

	/**
	 * @return the evalMode
	 */
	public final EvaluationModes getEvaluationMode() {
		return evalMode;
	}

	/**
	 * @return true if STEADYSTATE evaluation
	 */
	public final boolean isSteadyState() {
		if (evalMode == EvaluationModes.STEADYSTATE) return true;
		else return false;
	}

	/**
	 * @return true if TRANSIENT evaluation
	 */
	public final boolean isTransient() {
		if (evalMode == EvaluationModes.TRANSIENT) return true;
		else return false;
	}

	/**
	 * @param m the evalMode to set
	 * @return true when set done
	 */
	public final boolean setEvaluationMode(EvaluationModes m) {
		// Setting the current mode again returns false without marking the model changed or
		// dropping results; the interval and calc value setters follow the same rule, comparing
		// with ==.
		if (evalMode == m) return false;
		this.evalMode = m;
		setChanged();
		resetP();
		return true;
	}

	@Override
	public EditReturn setName(String s) {
		EditReturn ret = super.setName(s);
		if (ret.code == EditReturn$Editcodes.CHANGED)
			this.informPChangeListeners();
		return ret;
	}

	/**
	 * @return the dt
	 */
	public final double getIntervalTime() {
		return dt;
	}

	/**
	 * @param dt the dt to set
	 * @return <code>true</code> when interval time has been changed
	 */
	public final boolean setIntervalTime(double dt) {
		if (this.dt == dt) return false;
		this.dt = dt;
		this.timeVect = null;
		setChanged();
		resetP();
		return true;
	}

	/**
	 * @return the main value
	 */
	public final CalcValues getCalcValue() {
		return calcValue;
	}

	/**
	 * @param calcValue the main to set
	 * @return <code>true</code> when calc value has been changed
	 */
	public final boolean setCalcValue(CalcValues calcValue) {
		if (this.calcValue == calcValue) return false;
		this.calcValue = calcValue;
		this.timeVect = null;
		setChanged();
		resetP();
		return true;
	}

	@Override
	public final CSystemModel getSystemModel() {
		return this;
	}

	/**
	 * Finds referring sub models and checks them.
	 * @param modelsAbove All models above this one in hierarchy (must not contain any doubles)
	 * @return null if all models are OK, otherwise reference to a model that already has been used.
	 */
	public final String findCircularReference(HashSet modelsAbove) {
		// A fresh copy of the ancestor set is passed down each branch, so a sub model reached
		// through two siblings is not reported; only a model that is its own ancestor is. A null
		// result means no cycle, and also that the linked models could not be found, so callers
		// check getLocallyLinkedSystemModels separately.
		if (modelsAbove == null) modelsAbove = new HashSet();
		else {
			// check if one above is equal to this: this is a circular reference
			if (modelsAbove.contains(this)) return this.name;
		}
		HashSet set = new HashSet(modelsAbove);
		set.add(this);
		HashSet localLinked = this.getLocallyLinkedSystemModels();
		if (localLinked == null) {
			TextOutput.addText("Error in model '"+name+"': " +
					"Cannot find all linked models. Cannot evaluate.", TextOutput.TextCategories.Error);
			return null;
		}
		// FTs must be treated differently
		if (this instanceof CFaultTree) {
			HashSet refFTs = ((CFaultTree) this).getLocallyReferredTrees();
			if (refFTs == null) return null;
			localLinked.addAll(refFTs);
		}
		// evaluate all hereby found sub models
		Iterator it = localLinked.iterator();
		while (it.hasNext()) {
			CSystemModel sm = (CSystemModel) it.next();
			String r = sm.findCircularReference(set);
			if (r != null) return r;
		}
		return null;
	}

	@Override
	public boolean resetP() {
		// Results are set to -1 when a reset is not part of an importance run; the getters and
		// getN_T use -1 as "not evaluated".
		if (super.resetP() == true) {
			// importanceCalcOngoing is static, so while any model computes importances, every
			// model's resetP keeps its event lists, importance caches and transient vectors and
			// only zeroes the four results; the importance loop depends on those lists staying in
			// place across the repeated re-evaluations.
			if (importanceCalcOngoing) {
				hMean = 0d; 
				qMean = 0d; 
				qMax = 0d; 
				fT = 0d;
			}
			else {
				this.impGBEList = null;
				this.impBEList = null;
				this.uniqueImpBEList = null;
				this.rrBEValues = null;
				this.raBEValues = null;
				this.pdGBEValues = null;
				this.rrGBEValues = null;
				this.raGBEValues = null;
				this.pdBEValues = null;
				evaluationData = null;
				hMean = -1d; 
				qMean = -1d; 
				qMax = -1d; 
				fT = -1d;
				timeVect = null;
				wVect = null;
				fVect = null;
				fVectTransient = null;
				hVect = null;
				qVect = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * @return the importanceCalcOngoing
	 */
	public static boolean isImportanceCalculationOngoing() {
		return importanceCalcOngoing;
	}

	/**
	 * @return the minimizeCalc
	 */
	public static boolean isMinimizeCalculation() {
		return minimizeCalc;
	}

	/**
	 * Evaluation of hierarchical submodels (if set) and this one.
	 * @param masterPM the progress monitor to track the evaluation process
	 * @return <code>true</code> if evaluation was successful
	 */
	public final boolean evaluateSystemModel(ProgressMonitor masterPM) {
		// results are still valid
		if (valid == true) {
			return true;
		}
		// avoid calculation of zero mission time
		if (this.getProject().getSystemLifeTime() <= 0.0) {
			MainWindow.setStatusText("Mission time <= 0. Cannot evaluate.");
			return false;
		}

		// During importance calculation the link check and initialization are skipped and
		// evaluationData from the last full evaluation is reused, so the sublevel has two tasks
		// instead of three.
		if (importanceCalcOngoing == true) {
			masterPM.createSublevel("Evaluate model '"+name+"'...",2);
		} else {
			if (this.getLocallyLinkedSystemModels() == null) {
				TextOutput.addText("Error in model '"+name+"': " +
						"Cannot find all linked models. Cannot evaluate.", TextOutput.TextCategories.Error);
				return false;
			}
			String crossModel = findCircularReference(null);
			if (crossModel != null) {
				TextOutput.addText("Error in model '"+name+"': " +
						"Model '" + crossModel + "' is refered in submodel(s). Cannot evaluate.", TextOutput.TextCategories.Error);
				return false;
			}
			masterPM.createSublevel("Evaluate model '"+name+"'...",3);

			if (evalMode == EvaluationModes.TRANSIENT) {
				// in case of transient evaluation the whole procedure changes
				masterPM.nextTask("Model '"+name+"': Initialize transient evaluation...");
				// A negative dt, which is the default and also the value after an unparsable saved
				// value, is replaced by mission time / 1000 and kept in the field, so it is also
				// written on the next save. The step count is ceil(T / dt) + 1 to include t = 0: T
				// = 8760 h with dt = 8.76 h gives 1001 steps, and T = 10 h with dt = 3 h gives 5
				// steps, the last one at t = 12 h. Rounding noise of T / dt (87600 / 87.6 gives
				// 1000.0000000000001) must not add a step.
				TextOutput.addText("Model '"+name+"': Initialize transient evaluation...", TextOutput.TextCategories.Info);
				// default value of interval
				if (dt < 0) dt = this.getProject().getSystemLifeTime() / 1000d;
				// number of steps
				nSteps = (int) Math.ceil(this.getProject().getSystemLifeTime() / dt - 1e-9) + 1;
				TextOutput.addText("Model '"+name+"': Interval set to "+Double.toString(dt)+" h, resulting in "+
						nSteps+" steps.", TextOutput.TextCategories.Info);
				timeVect = new double[nSteps];
				wVect = new double[nSteps];
				hVect = new double[nSteps];
				wSum = 0d;
				qVect = new double[nSteps];
				fVect = new double[nSteps];
				fVectTransient = new double[nSteps];
				evaluationData = this.initTransientEvaluation(masterPM);
			}
			else if (evalMode == EvaluationModes.STEADYSTATE) {
				masterPM.nextTask("Model '"+name+"': Initialize steadystate evaluation...");
				TextOutput.addText("Model '"+name+"': Initialize steady state evaluation...", TextOutput.TextCategories.Info);
				evaluationData = this.initSteadyStateEvaluation(masterPM);
			}
			else {
				masterPM.finishLevel();
				return false;
			}
			if (evaluationData == null) {
				TextOutput.addText("Error in model '"+name+"': " +
						"Error in initialization. Aborted.", TextOutput.TextCategories.Error);
				masterPM.finishLevel();
				return false;
			}
		}
		masterPM.nextTask("Model '"+name+"': Evaluation of generic basic events...");
		if (!evaluateGBEs(evaluationData, masterPM, evalMode, dt)) {
			masterPM.finishLevel();
			return false;
		}
		boolean result = false;
		if (evalMode == EvaluationModes.TRANSIENT) {
			masterPM.nextTask("Model "+this.name+": Transient evaluation...");
			result = calcTransient(masterPM);
		} else if (evalMode == EvaluationModes.STEADYSTATE){
			masterPM.nextTask("Model "+this.name+": Steadystate evaluation...");
			result = calcSteadyState(masterPM);
		}
		if (result == true) TextOutput.addText("Model '"+name+"': ...ready.", TextOutput.TextCategories.Info);
		else TextOutput.addText("Error in model '"+name+"': Error in evaluation.", TextOutput.TextCategories.Error);
		masterPM.finishLevel();
		return result;
	}

	/**
	 * Stores the steady state results. A non-finite hMean is stored as -1.
	 * @param hMean	the hMean to set
	 * @param qMean	the qMean to set
	 * @param qMax		the qMax to set
	 * @param fT	the fT to set
	 *  */
	protected final void setSteadyStateResultHQF(	double hMean, double qMean, 
			double qMax, double fT) {
		this.hMean = hMean;
		// Only hMean is checked for finiteness; the other three values are stored unchanged.
		if (!Double.isFinite(hMean)) this.hMean = -1;
		this.qMean = qMean;
		this.qMax = qMax;
		this.fT = fT;
	}

	/**
	 * @param masterPM the progress monitor to track the evaluation process
	 * @return true if successful
	 */
	private boolean calcTransient(ProgressMonitor masterPM) {
		if (valid == true) return true;
		int i;
		// initialization of return values
		hMean = 0d; 
		// Results are accumulated from zero, so qMax is never below 0 and qMean holds a running
		// sum until the last step divides it.
		qMean = 0d; 
		qMax = 0d; 
		// evaluate all time steps
		for (i = 0; i < nSteps; i++) {
			timeVect[i]= i * dt;
			if (!calcTransientStep(masterPM,i)) {
				TextOutput.addText("Error in model '"+name+"': Error in evaluation in step "+i+".", TextOutput.TextCategories.Error);
				return false;
			}
			if (masterPM.isCancelled()) {
				TextOutput.addText("In model '"+name+"': Evaluation aborted by user.", TextOutput.TextCategories.Info);
				return false;
			}
			if (i == 0) {
				// at first w is zero, and f is h
				fVect[0] = hVect[0];
				wSum = 0d;
				fVectTransient[0] = 0d;
			} else {
				// wSum collects h from step 1 on, leaving out step 0. f(t) is the forward
				// difference of F over one interval, clamped to 0 when F does not rise: F = 0.010
				// then 0.012 with dt = 10 h gives f = 2e-4 /h.
				if (Double.isFinite(hVect[i])) {
					if (wSum != -1d) wSum += hVect[i]; // -1 marks a non-finite h before
					// failure frequency is difference of failure probabilities
					if (this.fVectTransient[i] > this.fVectTransient[i-1])
						fVect[i] = (fVectTransient[i] - fVectTransient[i-1]) / dt; 
					else
						fVect[i] = 0d; 
				} else {
					// A non-finite h marks the step as failed for sure: F is forced to 1 and f to
					// 0.
					fVectTransient[i] = 1;
					fVect[i] = 0;
					wSum = -1; // no more calculation of w
				}
			}
			qMean += qVect[i]; 
			if (qVect[i] > qMax) qMax = qVect[i];
			if (i == nSteps - 1) {
				qMean /= (double) nSteps;
				// hMean averages over the i = nSteps - 1 intervals, so h = [a, b, c] gives (b + c)
				// / 2, while qMean divides by all nSteps, step 0 included.
				hMean = this.wSum / (double) i;
				fT = this.fVectTransient[i];
			}
			masterPM.setTaskProgress((double) i / (double) nSteps);
			masterPM.extendTaskLabel(", step "+i+"/"+ nSteps);
		}
		return true;
	}

	/**
	 * Sets values for specific entries. For use in sub classes.
	 * @param step 	the index of the step
	 * @param wT 	value of w(t)
	 * @param hT 	value of h(t)
	 * @param qT 	value of q(t)
	 * @param fTP 	probability of failure until time i*dt
	 */
	protected final void setTransientStepResultWHQF(int step, double wT, double hT, double qT, double fTP) {
		wVect[step] = wT;
		hVect[step] = hT;
		qVect[step] = qT;
		fVectTransient[step] = fTP;
	}

	/**
	 * @return the number of steps (only available after evaluation (in case of a transient evaluation))
	 */
	public final int getNSteps() {
		return nSteps;
	}

	/**
	 * @return the mean unavailability over mission time
	 */
	@Override
	public final double getQ_mean() {
		return qMean;
	}

	/**
	 * @return the qMax
	 */
	@Override
	public final double getQ_max() {
		return qMax;
	}

	/**
	 * As in transient evaluations the failure probability changes over time exact steps 
	 * may be pretty unlikely. This routine interpolates between steps.
	 * @param t the time step
	 * @return q(t) or -1 if not evaluated
	 */
	@Override
	public final double getQ_t(double t) {
		int i,j;
		if (!valid) return -1d;
		if (evalMode == EvaluationModes.STEADYSTATE)
			return qMean;
		// Linear interpolation between neighbouring steps: dt = 10 h and t = 25 h gives steps =
		// 2.5 and q[2] + 0.5 * (q[3] - q[2]). Times beyond the last step return the last value,
		// and steady-state models return qMean for any t.
		double steps = t / dt;
		// interpolation between two results
		i = (int) Math.floor(steps);
		j = (int) Math.ceil(steps);
		if (i >= qVect.length) return qVect[qVect.length-1];
		if (i==j) return qVect[i];
		// last step?
		if (j >= qVect.length) return qVect[i];
		return qVect[i] + (steps-i) * (qVect[j] - qVect[i]);
	}

	/**
	 * @param i the index of the step
	 * @return the q(t) value of step i
	 */
	protected final double getQ_t(int i) {
		return qVect[i];
	}

	/**
	 * @return the mean occurrence rate h
	 */
	@Override
	public final double geth_mean() {
		return hMean;
	}

	/**
	 * As in transient evaluations the rate of failures changes over time exact steps 
	 * may be pretty unlikely. This routine interpolates between steps.
	 * @param t the time step
	 * @return h(t) or -1 if not evaluated
	 */
	@Override
	public final double geth_t(double t) {
		int i,j;
		if (!valid) return -1d;
		if (evalMode == EvaluationModes.STEADYSTATE)
			return hMean;
		double steps = t / dt;
		// interpolation between two result hVect
		i = (int) Math.floor(steps);
		j = (int) Math.ceil(steps);
		if (i >= hVect.length) return hVect[hVect.length-1];
		if (i==j) return hVect[i];
		// last step?
		if (j >= hVect.length) return hVect[i];
		// Non-finite neighbours give -1 only when interpolating; a t that falls exactly on a step
		// returns the stored value as it is.
		if (!Double.isFinite(hVect[i])) return -1;
		else if (!Double.isFinite(hVect[j])) return -1;
		return hVect[i] + (steps-i) * (hVect[j] - hVect[i]);
	}

	/**
	 * @param i the index of the step
	 * @return the h(t) value of step i
	 */
	public final double geth_t(int i) {
		return hVect[i];
	}

	/**
	 * @param i the index of the step
	 * @return the w(t) value of step i
	 */
	protected final double getW_t(int i) {
		return wVect[i];
	}

	/**
	 * @return Failure probability at the end of mission time, or -1 if not evaluated.
	 */
	@Override
	public final double getF_T() {
		if (!valid) return -1d;
		if (evalMode == EvaluationModes.STEADYSTATE)
			return fT;
		else {
			if (fVectTransient == null) return -1d;
			return fVectTransient[fVectTransient.length-1];
		}
	}

	/**
	 * @param t the time
	 * @return Returns the failure probability at a given time interval t.  Except for STEADYSTATE
	 * evaluations this is only available if evaluation mode was transient.
	 */
	public final double getF_t(double t) {
		if (!valid) return -1d;
		if (evalMode == EvaluationModes.STEADYSTATE)
			return fT;
		double steps = t / dt;
		// interpolation between two results
		int i = (int) Math.floor(steps);
		int j = (int) Math.ceil(steps);
		if (i >= fVectTransient.length) return fVectTransient[fVectTransient.length-1];
		if (i==j) return fVectTransient[i];
		// last step?
		if (j >= fVectTransient.length) return fVectTransient[i];
		if (!Double.isFinite(fVectTransient[i])) return -1d;
		else if (!Double.isFinite(fVectTransient[j])) return -1d;
		return fVectTransient[i] + (steps-i) * (fVectTransient[j] - fVectTransient[i]);
	}

	/**
	 * @param i the index of the step
	 * @return the F(t) value of step i
	 */
	public final double getF_t(int i) {
		return fVectTransient[i];
	}

	/**
	 * @return the mean number of failures over mission time. In stead-state calculation the 
	 * 	calculated failure rate is multiplied by mission time.
	 */
	public final double getN_T() {
		// Steady state multiplies hMean by mission time and returns -1 for an hMean that is zero,
		// negative or not finite. Transient sums every h including step 0 and multiplies by dt: h
		// = 1e-4 /h at three steps with dt = 10 h gives 3e-3; any non-finite h gives -1.
		if (evalMode == EvaluationModes.STEADYSTATE) {
			if ((hMean > 0d) && (Double.isFinite(hMean))) {
				return hMean * this.getProject().getSystemLifeTime();
			}
		} else {
			if (hVect == null) return -1d;
			double result = 0d;
			for (int i = 0; i < hVect.length; i++) {
				if (Double.isFinite(hVect[i]))
					result += hVect[i];
				else return -1d;
			}
			result *= dt;
			return result;
		}
		return -1d;
	}

	/**
	 * @return the timeVect
	 */
	public final double[] getTimeVect() {
		return timeVect.clone();
	}

	/**
	 * @return the fVect if there are any calculated (larger than zero) values, otherwise null
	 */
	public final double[] getfVect() {
		// A vector with no positive value is treated as not calculated and gives null; otherwise a
		// copy is returned, so callers cannot change the stored results.
		for (double v : fVect) {
			if (v > 0d) return fVect.clone();
		}
		return null;
	}

	/**
	 * @return the wVect if there are any calculated (larger than zero) values, otherwise null
	 */
	public final double[] getwVect() {
		for (double v : wVect) {
			if (v > 0d) return wVect.clone();
		}
		return null;
	}

	/**
	 * @return the hVect if there are any calculated (larger than zero) values, otherwise null
	 */
	public final double[] gethVect() {
		for (double v : hVect) {
			if (v > 0d) return hVect.clone();
		}
		return null;
	}

	/**
	 * @return the FVect if there are any calculated (larger than zero) values, otherwise null
	 */
	public final double[] getFVect() {
		for (double v : fVectTransient) {
			if (v > 0d) return fVectTransient.clone();
		}
		return null;
	}
	
	/**
	 * @return the QVect if there are any calculated (larger than zero) values, otherwise null
	 */
	public final double[] getQVect() {
		for (double v : qVect) {
			if (v > 0d) return qVect.clone();
		}
		return null;
	}

	/**
	 * Checks if system model valid, calculates importancies of 
	 * events (if available), and provides them in a list.
	 * @param projectMonitor Progress monitor for visualization of progress
	 * @param importanceTypes List with types of importancies to calculate
	 * @return array with result list object (one for each calculated importance type) or <code>null</code> if an error occured
	 */
	public final ArrayList calcImportanciesLists(ProgressMonitor projectMonitor, List importanceTypes) {
		if (!valid) return null;
		if (projectMonitor == null) return null;
		if (importanceTypes == null) return null;
		if (importanceTypes.isEmpty()) return null;

		// An empty set leaves impGBEList null, which makes calcImportanceList return null for
		// every GBE importance type.
		if (impGBEList == null) {
			HashSet set = this.getImpGBEs();
			if (set.isEmpty()) impGBEList = null;
			else impGBEList = new ArrayList(set);
		}
		if (impBEList == null) collectUniqueImpBEs();

		// mark the importance calculation as ongoing
		importanceCalcOngoing = true;
		// also set mcs cutoff
		minimizeCalc = true;

		// if it is a fault tree in corrected mode switch to safe mode
		CFaultTree.FTUnavailabilityModes mode = CFaultTree.FTUnavailabilityModes.SAFE;
		// In steady state a fault tree in CORRECTED mode is switched to SAFE for the whole
		// importance run, and GBEs and the steady-state result are re-evaluated so referenceValue
		// comes from that mode. The sublevel then has one extra task, for the reference values,
		// besides the final restore task.
		if ((evalMode == EvaluationModes.STEADYSTATE) && (this instanceof CFaultTree)) { 
			mode = ((CFaultTree) this).getFTUnavailabilityMode();
			if (mode == CFaultTree.FTUnavailabilityModes.CORRECTED) {
				if (((CFaultTree) this).setFTUnavailabilityMode(CFaultTree.FTUnavailabilityModes.SAFE)) {
					projectMonitor.createSublevel("Importancies calculation", importanceTypes.size()+2);
					projectMonitor.nextTask("Calculate reference values...");
					// reevaluation is necessary to get the reference values in the new mode
					if (!evaluateGBEs(evaluationData, projectMonitor, evalMode, dt)) {
						projectMonitor.finishLevel();
						((CFaultTree) this).setFTUnavailabilityMode(mode);
						importanceCalcOngoing=false;
						minimizeCalc = false;
						return null;
					}
					if (!this.calcSteadyState(projectMonitor)) {
						projectMonitor.finishLevel();
						((CFaultTree) this).setFTUnavailabilityMode(mode);
						importanceCalcOngoing=false;
						minimizeCalc = false;
						return null;
					}
				} else {
					projectMonitor.createSublevel("Importancies calculation", importanceTypes.size()+1);
				}
			} else {
				projectMonitor.createSublevel("Importancies calculation", importanceTypes.size()+1);
			}
		} else {
			projectMonitor.createSublevel("Importancies calculation", importanceTypes.size()+1);
		}

		// referenceValue is taken from the latest evaluation results, after any mode switch above,
		// and must be fixed before calcImportanceList runs, because each importance evaluation
		// overwrites hMean, qMean, qMax and fT.
		switch (this.calcValue) {
		case F: referenceValue = fT; break;
		case Q: referenceValue = qMean; break;
		case HQ: referenceValue = hMean; break;
		default: break;
		}

		ArrayList importanceListArray = new ArrayList();

		Iterator it = importanceTypes.iterator();
		while (it.hasNext()) {
			ImportanceTypes type = (ImportanceTypes) it.next();
			projectMonitor.nextTask("Calculate "+importanceDescriptions[type.ordinal()]);
			CResultList list = calcImportanceList(projectMonitor, type);
			if (list != null) importanceListArray.add(list.getSortedList(CNameValueUnitListEntry.getListEntryValueDecreaseComparator()));
		}

		// switch importance mode off and reevaluate to restore the original values
		projectMonitor.nextTask("Restore original values...");
		// minimizeCalc is cleared before the restoring evaluation, while importanceCalcOngoing
		// stays set until the end, so resetP during the restore still keeps the importance caches.
		minimizeCalc = false;
		if ((evalMode == EvaluationModes.STEADYSTATE) && (this instanceof CFaultTree))
			((CFaultTree) this).setFTUnavailabilityMode(mode);
		// Re-evaluation with all event states cleared and the original fault tree mode brings the
		// model's results back to their values before the importance run; the return value of the
		// final steady-state or transient calculation is not checked.
		if (!evaluateGBEs(evaluationData, projectMonitor, evalMode, dt)) {
			projectMonitor.finishLevel();
			importanceCalcOngoing=false;
			return null;
		}
		if (this.isSteadyState())
			this.calcSteadyState(projectMonitor);
		else 
			this.calcTransient(projectMonitor);

		projectMonitor.finishLevel();

		// Both static flags are shared by all models, so every return path after they are set
		// clears them.
		importanceCalcOngoing=false;
		return importanceListArray;
	}

	/**
	 * Collects all importance events 
	 */
	private void collectUniqueImpBEs() {
		HashSet impEvents = this.getImpBEs();
		if (impEvents.isEmpty()) {
			this.impBEList = null;
			this.uniqueImpBEList = null;
			return;
		}
		// impBEList keeps every occurrence, negated ones and duplicates included, because state
		// changes must reach all of them; uniqueImpBEList keeps one non-negated entry per generic
		// event and suffix, so each basic event is listed once.
		this.impBEList = new ArrayList(impEvents);
		// now compare and reduce to necessary events (one occurrence of each generic event with: same suffix)
		uniqueImpBEList = new ArrayList(impBEList.size());
		Iterator it = impBEList.iterator();
		while (it.hasNext()) {
			// negated events are skipped
			CBasicEvent bE = (CBasicEvent) it.next();
			if (bE.isNegated()) continue;
			boolean foundDouble = false;
			Iterator it2 = uniqueImpBEList.iterator();
			while (it2.hasNext()) {
				CBasicEvent bE2 = (CBasicEvent) it2.next();
				// if it is another generic basic event
				if (bE.getGenericBasicEvent() != bE2.getGenericBasicEvent()) continue;
				// if one has a suffix and the other not
				if (bE.suffix == null) {
					if (bE2.suffix != null) continue;
				} else {
					if (!bE.suffix.equals(bE2.suffix)) continue;
				}
				// now it must be a double
				foundDouble = true;
				break;
			}
			// Two entries count as the same when they share the same generic event object and have
			// equal suffixes, where a null suffix matches only another null suffix.
			if (!foundDouble) uniqueImpBEList.add(bE);
		}
	}

	/**
	 * Sets all occurrences of a certain basic event in the importance event vector
	 * to 'failed'.
	 * @param b the basic event which is set to failed
	 * @return true if all occurrences were set to failed.
	 */
	private boolean setAllOccurrencesFailed(CBasicEvent b) {
		Iterator it = impBEList.iterator();
		while (it.hasNext()) {
			CBasicEvent bE = (CBasicEvent) it.next();
			// if it is another generic basic event
			if (bE.getGenericBasicEvent() != b.getGenericBasicEvent()) continue;
			// if one has a suffix and the other not
			if (bE.suffix == null) {
				if (b.suffix != null) continue;
			} else {
				if (!bE.suffix.equals(b.suffix)) continue;
			}
			// This stops at the first occurrence that refuses the state; occurrences changed
			// before it stay changed until resetOccurrences is called.
			if (!bE.setFailedState()) return false;
		}
		return true;
	}

	/**
	 * Sets all occurrences of a certain basic event in the importance event vector
	 * to 'succeeded'.
	 * @param b the basic event which is set to succeeded
	 * @return true if all occurrences were set to succeeded.
	 */
	private boolean setAllOccurrencesSucceeded(CBasicEvent b) {
		Iterator it = impBEList.iterator();
		while (it.hasNext()) {
			CBasicEvent bE = (CBasicEvent) it.next();
			// if it is another generic basic event
			if (bE.getGenericBasicEvent() != b.getGenericBasicEvent()) continue;
			// if one has a suffix and the other not
			if (bE.suffix == null) {
				if (b.suffix != null) continue;
			} else {
				if (!bE.suffix.equals(b.suffix)) continue;
			}
			if (!bE.setSucceededState()) return false;
		}
		return true;
	}

	/**
	 * Sets a probability override of 0.99 on all occurrences of a certain basic event
	 * in the importance event vector.
	 * @param b the basic event whose occurrences are overridden
	 * @param p the requested override probability (0.99 is always applied)
	 * @return true if all occurrences were overridden.
	 */
	private boolean setAllOccurrencesOverridden(CBasicEvent b, double p) {
		Iterator it = impBEList.iterator();
		while (it.hasNext()) {
			CBasicEvent bE = (CBasicEvent) it.next();
			// if it is another generic basic event
			if (bE.getGenericBasicEvent() != b.getGenericBasicEvent()) continue;
			// if one has a suffix and the other not
			if (bE.suffix == null) {
				if (b.suffix != null) continue;
			} else {
				if (!bE.suffix.equals(b.suffix)) continue;
			}
			if (!bE.setProbabilityOverride(0.99d)) return false;
		}
		return true;
	}

	/**
	 * Resets the state of all occurrences belonging to a certain basic event.
	 * @param b the basic event to reset
	 */
	private void resetOccurrences(CBasicEvent b) {
		Iterator it = impBEList.iterator();
		while (it.hasNext()) {
			CBasicEvent bE = (CBasicEvent) it.next();
			// if it is another generic basic event
			if (bE.getGenericBasicEvent() != b.getGenericBasicEvent()) continue;
			// if one has a suffix and the other not
			if (bE.suffix == null) {
				if (b.suffix != null) continue;
			} else {
				if (!bE.suffix.equals(b.suffix)) continue;
			}
			bE.clearState();
		}
	}

	/**
	 * Calculates a result list with importancies.
	 * @param projectMonitor	the monitor used to display the progress of the evaluation
	 * @param importanceType    the type of importance calculated
	 * @return The resulting importance list or null if unsuccessful.
	 */
	private CResultList calcImportanceList(ProgressMonitor projectMonitor, ImportanceTypes importanceType) {
		if (projectMonitor == null) return null;
		boolean impBE;
		switch (importanceType) {
		case PD_BE : 
		case CRI_BE : 
		case RR_BE : 
		case RRW_BE : 
		case FV_BE : 
		case RA_BE :
		case RAW_BE :
			if (impBEList == null) { TextOutput.addText("In model '"+name+"': There are no basic events for importance analysis.",TextOutput.TextCategories.Hint); return null; }
			impBE = true;
			break;
		case PD_GBE : 
		case CRI_GBE : 
		case RR_GBE :
		case RRW_GBE : 
		case FV_GBE : 
		case RA_GBE :
		case RAW_GBE :
			if (impGBEList == null) { TextOutput.addText("In model '"+name+"': There are no generic basic events for importance analysis.",TextOutput.TextCategories.Hint); return null; }
			impBE = false;
			break;
		default : return null;
		}
		// Risk achievement is refused for occurrence rate results and for Markov models; these
		// checks return null before any evaluation is run, and calcImportanceValues repeats the HQ
		// check.
		if ((importanceType == ImportanceTypes.RA_BE) || (importanceType == ImportanceTypes.RAW_BE) ||
				(importanceType == ImportanceTypes.RA_GBE) || (importanceType == ImportanceTypes.RAW_GBE)) {
			// risk achievement not defined for occurrence rates
			if (this.calcValue == CalcValues.HQ) {
				TextOutput.addText("In model '"+name+"': Risk Achievement is not defined for occurrence rates.",TextOutput.TextCategories.Hint);
				return null;
			}
			// risk achievement not valid for markov models
			if (this instanceof CMarkovModel) {
				TextOutput.addText("In model '"+name+"': Risk Achievement cannot be calculated for Markov models.",TextOutput.TextCategories.Hint);
				return null;
			}
		}
		// evaluate all important events / GBEs
		switch (importanceType) {
		// Several importance types share one cache: CRI reuses the partial derivatives, RRW and FV
		// reuse the risk reduction values, RAW reuses the risk achievement values. Index i of a
		// cache matches index i of uniqueImpBEList or impGBEList, so those lists must not change
		// between filling a cache and reading it.
		case PD_BE :
		case CRI_BE : { 
			if (pdBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.PD_BE)) return null;
			}
			break;
		}
		case PD_GBE : 
		case CRI_GBE : {	
			if (pdGBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.PD_GBE)) return null;
			}
			break;
		}
		// risk reduction of basic events is necessary for all three
		case RR_BE : 
		case RRW_BE : 
		case FV_BE : {
			if (rrBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.RR_BE)) return null;
			}
			break;
		}
		// risk reduction of GBEs is necessary for all three
		case RR_GBE : 
		case RRW_GBE :
		case FV_GBE : {
			if (rrGBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.RR_GBE)) return null;
			}
			break;
		}
		case RA_BE : 
		case RAW_BE : {
			if (raBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.RA_BE)) return null;
			}
			break;
		}
		case RA_GBE : 
		case RAW_GBE : {
			if (raGBEValues == null) {
				if (!calcImportanceValues(projectMonitor, ImportanceTypes.RA_GBE)) return null;
			}
			break;
		}
		default : return null;
		}

		CResultList importanceList; 
		int size;
		// impBE is true for basic event types, which iterate uniqueImpBEList, and false
		// for generic event types, which iterate impGBEList.
		if (!impBE) {
			size = impGBEList.size();
			importanceList = new CResultList(this, importanceDescriptions[importanceType.ordinal()], new String[]{"Generic Basic Event","Importance","Unit"});
		} else {
			size = uniqueImpBEList.size();
			importanceList = new CResultList(this, importanceDescriptions[importanceType.ordinal()], new String[]{"Basic Event","Importance","Unit"});
		}

		for (int i=0; i< size; i++) {
			CGenericBasicEvent gBE = null; 
			CBasicEvent bE = null;
			if (!impBE) gBE = (CGenericBasicEvent) impGBEList.get(i);
			else bE = (CBasicEvent) uniqueImpBEList.get(i);
			CNameValueUnitListEntry entry;
			switch (importanceType) {
			case PD_BE : 
				if (this instanceof CMarkovModel) {
					switch (calcValue) {
					case F : 
						if (bE.isCondition())
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202F_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202F_sys/\u2202h_x [h]",scientificFormat);
						break;
					case HQ :
						if (bE.isCondition())
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202h_sys/\u2202Q_x [1/h]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202h_sys/\u2202h_x [1]",scientificFormat);
						break;
					case Q :
						if (bE.isCondition())
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202Q_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202Q_sys/\u2202h_x [h]",scientificFormat);
						break;
					default : return null;
					}
				} else {
					switch (calcValue) {
					case F : 
						if (bE.isCondition())
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202F_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202F_sys/\u2202F_x [1]",scientificFormat);
						break;
					case HQ :
						if (bE.isCondition())
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202h_sys/\u2202Q_x [1/h]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202h_sys/\u2202h_x [1]",scientificFormat);
						break;
					case Q : 
						entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i], "\u2202Q_sys/\u2202Q_x [1]",scientificFormat);
						break;
					default : return null;
					}
				}
				break;
			case PD_GBE : 
				if (this instanceof CMarkovModel) {
					switch (calcValue) {
					case F : 
						if (gBE.isCondition())
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202F_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202F_sys/\u2202h_x [h]",scientificFormat);
						break;
					case HQ :
						if (gBE.isCondition())
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202h_sys/\u2202Q_x [1/h]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202h_sys/\u2202h_x [1]",scientificFormat);
						break;
					case Q : 
						if (gBE.isCondition())
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202Q_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202Q_sys/\u2202h_x [h]",scientificFormat);
						break;
					default : return null;
					}
				} else {

					switch (calcValue) {
					case F : 
						if (gBE.isCondition())
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202F_sys/\u2202Q_x [1]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202F_sys/\u2202F_x [1]",scientificFormat);
						break;
					case HQ :
						if (gBE.isCondition())
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202h_sys/\u2202Q_x [1/h]",scientificFormat);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202h_sys/\u2202h_x [1]",scientificFormat);
						break;
					case Q : 
						entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i], "\u2202Q_sys/\u2202Q_x [1]",scientificFormat);
						break;
					default : return null;
					}
				}
				break;
			case CRI_BE : 
				if (this instanceof CMarkovModel) {
					// Criticality scales the partial derivative by the event's own part relative
					// to the system value: derivative 0.05, event part 1e-2 and reference 1e-3
					// give 0.5.
					if (bE.isCondition()) 
						entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * this.getQPart(bE) / referenceValue,
								"[1]", decimalFormat4);
					else 
						entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * bE.geth_mean_part() / referenceValue,
								"[1]", decimalFormat4);
				} else {
					switch (calcValue) {
					case F : 
						if (bE.isCondition()) 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * this.getQPart(bE) / referenceValue,
									"[1]", decimalFormat4);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * bE.getFT_part() / referenceValue,
									"[1]", decimalFormat4);
						break;
					case HQ : 
						if (bE.isCondition()) 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * this.getQPart(bE) / referenceValue,
									"[1]", decimalFormat4);
						else 
							entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * bE.geth_mean_part() / referenceValue,
									"[1]", decimalFormat4);
						break;
					case Q : 
						entry = new CNameValueUnitListEntry(bE.toString(), pdBEValues[i] * this.getQPart(bE) / referenceValue,
								"[1]", decimalFormat4);
						break;
					default : return null;
					}
				}
				break;
			case CRI_GBE : 
				if (this instanceof CMarkovModel) {
					if (gBE.isCondition()) 
						entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * this.getGBEUnavailability(gBE) / referenceValue,
								"[1]", decimalFormat4);
					else 
						entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * gBE.hMean / referenceValue,
								"[1]", decimalFormat4);
				} else {
					switch (calcValue) {
					case F : 
						if (gBE.isCondition()) 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * this.getGBEUnavailability(gBE) / referenceValue,
									"[1]", decimalFormat4);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * gBE.fTotal / referenceValue,
									"[1]", decimalFormat4);
						break;
					case HQ : 
						if (gBE.isCondition()) 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * this.getGBEUnavailability(gBE) / referenceValue,
									"[1]", decimalFormat4);
						else 
							entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * gBE.hMean / referenceValue,
									"[1]", decimalFormat4);
						break;
					case Q : 
						entry = new CNameValueUnitListEntry(gBE.getName(), pdGBEValues[i] * this.getGBEUnavailability(gBE) / referenceValue,
								"[1]", decimalFormat4);
						break;
					default : return null;
					}
				}
				break;
			// Example for the derived measures with referenceValue = 1e-3, risk reduction run
			// 2.5e-4 and risk achievement run 4e-3: RR = 7.5e-4, RRW = 1e-3 / 2.5e-4 - 1 = 3, FV =
			// 1 - 0.25 = 0.75, RA = 3e-3, RAW = 3.
			case RR_BE : 
				switch (calcValue) {
				case F : 
				case Q : 
					entry = new CNameValueUnitListEntry(bE.toString(), referenceValue - rrBEValues[i], "[1]", scientificFormat);
					break;
				case HQ : 
					entry = new CNameValueUnitListEntry(bE.toString(), referenceValue - rrBEValues[i], "[1/h]", scientificFormat);
					break;
				default : return null;
				} 
				break;
			case RR_GBE : 
				switch (calcValue) {
				case F : 
				case Q : 
					entry = new CNameValueUnitListEntry(gBE.getName(), referenceValue - rrGBEValues[i], "[1]", scientificFormat);
					break;
				case HQ : 
					entry = new CNameValueUnitListEntry(gBE.getName(), referenceValue - rrGBEValues[i], "[1/h]", scientificFormat);
					break;
				default : return null;
				} 
				break;
			case RRW_BE : 
				entry = new CNameValueUnitListEntry(bE.toString(), referenceValue / rrBEValues[i] - 1, "[1]", decimalFormat4);
				break;
			case RRW_GBE : 
				entry = new CNameValueUnitListEntry(gBE.getName(), referenceValue / rrGBEValues[i] - 1, "[1]", decimalFormat4);
				break;
			case FV_BE : 
				entry = new CNameValueUnitListEntry(bE.toString(), 1.0 - rrBEValues[i] / referenceValue, "[1]", decimalFormat4);
				break;
			case FV_GBE : 
				entry = new CNameValueUnitListEntry(gBE.getName(), 1.0 - rrGBEValues[i] / referenceValue, "[1]", decimalFormat4);
				break;
			case RA_BE : 
				entry = new CNameValueUnitListEntry(bE.toString(), raBEValues[i] - referenceValue, "[1]", scientificFormat);
				break;
			case RA_GBE : 
				entry = new CNameValueUnitListEntry(gBE.getName(), raGBEValues[i] - referenceValue, "[1]", scientificFormat);
				break;
			case RAW_BE : 
				entry = new CNameValueUnitListEntry(bE.toString(), raBEValues[i] / referenceValue - 1, "[1]", decimalFormat4);
				break;
			case RAW_GBE : 
				entry = new CNameValueUnitListEntry(gBE.getName(), raGBEValues[i] / referenceValue - 1, "[1]", decimalFormat4);
				break;
			default : return null;
			}
			importanceList.addLine(entry);
		}

		return importanceList;
	}

	/**
	 * Calculates a specified importance value and stores it in the cache.
	 * @param projectMonitor	the monitor used to display the progress of the evaluation
	 * @param type	the type of importance calculated
	 * @return <code>true</code> if the values were calculated and stored
	 */
	private boolean calcImportanceValues(ProgressMonitor projectMonitor, ImportanceTypes type) {
		String descrStr;
		int size;
		boolean impGBE;
		switch (type) {
		case PD_BE : {
			descrStr = "partial derivative for basic event"; impGBE = false; break;
		}
		case PD_GBE : {
			descrStr = "partial derivative for generic basic event"; impGBE = true; break;
		}
		case RR_BE : {
			descrStr = "risk reduction for basic event"; impGBE = false; break;
		}
		case RA_BE : {
			if (this.calcValue == CalcValues.HQ) return false;
			else { descrStr ="risk achievement for basic event"; impGBE = false; break;}
		}
		case RR_GBE : {
			descrStr = "risk reduction for generic basic event"; impGBE = true; break;
		}
		case RA_GBE : {
			if (this.calcValue == CalcValues.HQ) return false;
			else { descrStr = "risk achievement for generic basic event"; impGBE = true; break;}
		}
		default : return false;
		}
		if (impGBE) size = impGBEList.size();
		else size = uniqueImpBEList.size();
		projectMonitor.createSublevel("Calculate "+descrStr+"s...",(size+1));
		double[] result = new double[size];
		for (int i=0; i < size; i++) {
			if (projectMonitor.isCancelled()) {
				projectMonitor.finishLevel();
				return false;
			}
			// Every entry starts as NaN, so an event skipped by a continue below, or one whose
			// result is not positive, keeps NaN in the cache and in the list built from it.
			result[i] = Double.NaN;
			double beUnavailability = 0d;
			CGenericBasicEvent gBE = null;
			CBasicEvent bE = null;
			if (impGBE) {
				gBE = (CGenericBasicEvent) impGBEList.get(i);
				projectMonitor.nextTask("Calculate "+descrStr+" '"+gBE.getName()+"'...");
				switch (type) {
				// skip the event if its state cannot be set
				case RR_GBE : if (!gBE.setFailedState()) continue; break;
				case RA_GBE : if (!gBE.setSucceededState()) continue; break;
				case PD_GBE : 
					if (this instanceof CMarkovModel) {
						if (gBE.isCondition()) beUnavailability = this.getGBEUnavailability(gBE);
						else beUnavailability = gBE.hMean;
					} else {
						switch (this.calcValue) {
						case F : 
							if (gBE.isCondition()) beUnavailability = this.getGBEUnavailability(gBE);
							else beUnavailability = gBE.fTotal;
							break;
						case HQ : 
							if (gBE.isCondition()) beUnavailability = this.getGBEUnavailability(gBE);
							else beUnavailability = gBE.hMean;
							break;
						case Q : beUnavailability = this.getGBEUnavailability(gBE); break;
						default : break;
						} 
					}
					// beUnavailability is captured above, before the override, because after the
					// override and re-evaluation the event reports its overridden value, which
					// becomes the second point of the difference.
					if (!gBE.setProbabilityOverride(0.99d)) continue;
					break;
				default : break;
				}
			} else {
				bE = (CBasicEvent) uniqueImpBEList.get(i);
				projectMonitor.nextTask("Calculate "+descrStr+" '"+bE.toString()+"'...");
				switch (type) {
				// reset and skip the event if its occurrences cannot be set
				case RR_BE : if (!setAllOccurrencesFailed(bE)) { this.resetOccurrences(bE); continue; } break;
				case RA_BE : if (!setAllOccurrencesSucceeded(bE)) { this.resetOccurrences(bE); continue; } break;
				case PD_BE :
					if (this instanceof CMarkovModel) {
						if (bE.isCondition()) beUnavailability = this.getQPart(bE);
						else beUnavailability = bE.geth_mean_part();
					} else {
						switch (this.calcValue) {
						case F : 
							if (bE.isCondition()) beUnavailability = this.getQPart(bE);
							else beUnavailability = bE.getFT_part();
							break;
						case HQ : 
							if (bE.isCondition()) beUnavailability = this.getQPart(bE);
							else beUnavailability = bE.geth_mean_part();
							break;
						case Q : beUnavailability = this.getQPart(bE); break;
						default : break;
						} 
					}
					// The check above stops at the first occurrence that refuses the change, so
					// the occurrences already changed are reset before skipping.
					if (!setAllOccurrencesOverridden(bE,0.99d)) { this.resetOccurrences(bE); continue; }
					break;
				default : break;
				} 
			}

			// clear basic event's cache
			Iterator it = (impBEList == null) ? java.util.Collections.emptyIterator() : this.impBEList.iterator();
			while (it.hasNext()) ((CBasicEvent) it.next()).resetCache();
			// All basic event caches were cleared just above, so this evaluation picks up the
			// state or override set for the current event.
			if (!evaluateGBEs(this.evaluationData, projectMonitor, evalMode, dt)) {
				if (impGBE) gBE.clearState();
				else this.resetOccurrences(bE);
				projectMonitor.finishLevel();
				return false;
			}
			boolean evalResult = false;
			if (isSteadyState()) evalResult = calcSteadyState(projectMonitor);
			else evalResult = calcTransient(projectMonitor);
			if (evalResult == false) {
				if (impGBE) {
					TextOutput.addText("Error in model '"+name+"' in calculation of "+descrStr +" '"+gBE.getName()+"'.", TextOutput.TextCategories.Error);
					gBE.clearState();
				} else {
					TextOutput.addText("Error in model '"+name+"' in calculation of "+descrStr +" '"+bE.getName()+"'.", TextOutput.TextCategories.Error);
					this.resetOccurrences(bE);
				}
				projectMonitor.finishLevel();
				return false;
			}
			// Partial derivatives are finite differences between the reference run and the run
			// with the event overridden to 0.99. Example: reference Q = 1e-3, event part before
			// override 1e-2, after override 0.99, new system Q = 0.05 gives (1e-3 - 0.05) / (1e-2
			// - 0.99) = 0.05. A system result of 0 or less leaves the entry at NaN.
			switch (type) {
			case PD_BE : {
				if (this instanceof CMarkovModel) {
					switch (this.calcValue) {
					case F : if (fT > 0d) {
						if (bE.getGenericBasicEvent().isCondition())
							result[i] = (referenceValue - fT) / (beUnavailability - this.getQPart(bE));
						else 
							result[i] = (referenceValue - fT) / (beUnavailability - bE.geth_mean_part());
					}
					break;
					case HQ : if (hMean > 0d) {
						if (bE.getGenericBasicEvent().isCondition())
							result[i] = (referenceValue - hMean) / (beUnavailability - this.getQPart(bE));
						else 
							result[i] = (referenceValue - hMean) / (beUnavailability - bE.geth_mean_part());
					}
					break;
					case Q : if (qMean > 0d) {
						if (bE.getGenericBasicEvent().isCondition())
							result[i] = (referenceValue - qMean) / (beUnavailability - this.getQPart(bE));
						else 
							result[i] = (referenceValue - qMean) / (beUnavailability - bE.geth_mean_part());
					}
					break;
					} 
				} else {
					switch (this.calcValue) {
					case F : if (fT > 0d) {
						if (bE.getGenericBasicEvent().isCondition())
							result[i] = (referenceValue - fT) / (beUnavailability - this.getQPart(bE));
						else 
							result[i] = (referenceValue - fT) / (beUnavailability - bE.getFT_part());
					}
					break;
					case HQ : if (hMean > 0d) {
						if (bE.getGenericBasicEvent().isCondition())
							result[i] = (referenceValue - hMean) / (beUnavailability - this.getQPart(bE));
						else 
							result[i] = (referenceValue - hMean) / (beUnavailability - bE.geth_mean_part());
					}
					break;
					case Q : if (qMean > 0d) {
						result[i] = (referenceValue - qMean) / (beUnavailability - this.getQPart(bE));
					}
					break;
					} 
				}
				break;
			}
			// Risk reduction and risk achievement caches hold the absolute system value from the
			// run with the event's state set; the differences and ratios against referenceValue
			// are formed later in calcImportanceList. A negative result, which marks it as not
			// evaluated, leaves NaN.
			case RA_BE :case RR_BE :
				switch (this.calcValue) {
				case F : if (this.fT >= 0) result[i] = this.fT; break;
				case HQ : if (this.hMean >= 0) result[i] = this.hMean; break;
				case Q : if (this.qMean >= 0) result[i] = this.qMean;
				} 
				break;

			case PD_GBE : {
				if (this instanceof CMarkovModel) {
					switch (this.calcValue) {
					case F : if (this.fT > 0d) {
						if (gBE.isCondition())
							result[i] = (referenceValue - fT) / (beUnavailability - this.getGBEUnavailability(gBE));
						else 
							result[i] = (referenceValue - fT) / (beUnavailability - gBE.hMean);
					}
					break;
					case HQ : if (this.hMean > 0) {
						if (gBE.isCondition())
							result[i] = (referenceValue - hMean) / (beUnavailability - this.getGBEUnavailability(gBE));
						else 
							result[i] = (referenceValue - hMean) / (beUnavailability - gBE.hMean);
					}
					break;
					case Q : if (this.qMean > 0) {
						if (gBE.isCondition())
							result[i] = (referenceValue - qMean) / (beUnavailability - this.getGBEUnavailability(gBE));
						else 
							result[i] = (referenceValue - qMean) / (beUnavailability - gBE.hMean);
					}
					break;
					} 
				} else {
					switch (this.calcValue) {
					case F : if (this.fT > 0d) {
						if (gBE.isCondition())
							result[i] = (referenceValue - fT) / (beUnavailability - this.getGBEUnavailability(gBE));
						else 
							result[i] = (referenceValue - fT) / (beUnavailability - gBE.fTotal);
					}
					break;
					case HQ : if (this.hMean > 0) {
						if (gBE.isCondition())
							result[i] = (referenceValue - hMean) / (beUnavailability - this.getGBEUnavailability(gBE));
						else 
							result[i] = (referenceValue - hMean) / (beUnavailability - gBE.hMean);
					}
					break;
					case Q : if (this.qMean > 0) {
						result[i] = (referenceValue - qMean) / (beUnavailability - this.getGBEUnavailability(gBE));
					}
					break;
					} 
				}
				break;
			}
			case RA_GBE :case RR_GBE :
			switch (this.calcValue) {
			case F : if (this.fT >= 0) result[i] = this.fT; break;
			case HQ : if (this.hMean >= 0) result[i] = this.hMean; break;
			case Q : if (this.qMean >= 0) result[i] = this.qMean;
			} 
			break;
			}
			// The state of each event is cleared before moving to the next one, so only one event
			// or one set of occurrences is altered per evaluation.
			if (impGBE) gBE.clearState();
			else this.resetOccurrences(bE);
		}
		// reset all importance events 
		boolean success = this.evaluateGBEs(this.evaluationData, projectMonitor, evalMode, dt);
		// store and return
		if (success) {
			// The caches are stored only when the final re-evaluation, with all states cleared,
			// succeeds; on failure they stay null and are computed again on the next request.
			switch (type) {
			case PD_BE : this.pdBEValues = result; break;
			case PD_GBE : this.pdGBEValues = result; break;
			case RR_BE : this.rrBEValues = result; break;
			case RA_BE : this.raBEValues = result; break;
			case RR_GBE : this.rrGBEValues = result; break;
			case RA_GBE : this.raGBEValues = result; break;
			}
			projectMonitor.finishLevel();
			return true;
		} else {
			projectMonitor.finishLevel();
			return false;
		}
	}

	/**
	 * Gets the unavailability of a GBE depending on fault tree mode.
	 * @param gBE the event to get unavailability from
	 * @return unavailability
	 */
	private double getGBEUnavailability(CGenericBasicEvent gBE) {
		// Models other than fault trees always use qMax.
		if (this instanceof CFaultTree) {
			// optimistic mode uses the mean, otherwise the maximum unavailability
			if (((CFaultTree) this).getFTUnavailabilityMode() == CFaultTree.FTUnavailabilityModes.OPTIMISTIC)
				return gBE.qMean;
			else return gBE.qMax;
		}
		else return gBE.qMax;
	}

	/**
	 * Gets the unavailability part of a basic event depending on fault tree mode.
	 * @param bE the event to get unavailability from
	 * @return unavailability
	 */
	private double getQPart(CBasicEvent bE) {
		if (this instanceof CFaultTree) {
			// optimistic mode uses the mean, otherwise the maximum unavailability
			if (((CFaultTree) this).getFTUnavailabilityMode() == CFaultTree.FTUnavailabilityModes.OPTIMISTIC)
				return bE.getQ_mean_part();
			else return bE.getQ_max_part();
		}
		else return bE.getQ_max_part();
	}

	/**
	 * Provides all other system models used locally in this one.
	 * @return A hash set with references to other system models.
	 *     Returns empty set if there are no models.
	 *     Returns null in case of an error.
	 */
	public abstract HashSet getLocallyLinkedSystemModels();

	/**
	 * Provides all generic events used in this model and in linked models (if any) which belong
	 * to the set of most important events.
	 * In case of <code>Markov models</code> this is the list of all used generic events.
	 * @return A hash set with references to generic events that belong to the most important.
	 */
	public abstract HashSet getImpGBEs();

	/**
	 * Provides all basic events not in any way set to a special state first
	 * which are used in this system model or in sub models.
	 * @return A hash set containing all <code>CBasicEvent</code> events used.
	 */
	public abstract HashSet getImpBEs();

	/**
	 * Initialization of steady state evaluation.
	 * @param masterPM the progress monitor to track the evaluation process
	 * @return null in case of error or all base events (ready to calculate) else
	 */
	protected abstract HashSet initSteadyStateEvaluation(ProgressMonitor masterPM);

	/**
	 * Calculates a steady state evaluation result.
	 * @param projectMonitor	the monitor used to display the progress of the evaluation (abort evaluations if cancelled)
	 * @return <code>true</code> if evaluation was successful
	 */
	protected abstract boolean calcSteadyState(ProgressMonitor projectMonitor);

	/**
	 * Initialization of transient evaluation.
	 * @param masterPM the progress monitor to track the evaluation process
	 * @return null in case of error or all base events (ready to calculate) else
	 */
	protected abstract HashSet initTransientEvaluation(ProgressMonitor masterPM);

	/**
	 * Performs a transient calculation step.
	 * @param projectMonitor the monitor used to display the progress of the evaluation
	 * @param index	the position in arrays
	 * @return <code>true</code> if the step was calculated successfully
	 */
	protected abstract boolean calcTransientStep(ProgressMonitor projectMonitor, int index);

	/**
	 * Saves the data vectors to a file.
	 * @param selectedFile the file to write to
	 * @return success
	 */
	public boolean saveTransientValues(File selectedFile) {
		if (!valid) return false;
		if (selectedFile == null) return false;
		if (timeVect == null) {
			TextOutput.addText("Model '"+name+"' was evaluated steady-state: there are no transient values to save.", TextOutput.TextCategories.Hint);
			return false;
		}

		try (FileWriter outFile = new FileWriter(selectedFile)) {
			outFile.write("Transient data for model "+this.getName()+":\n");
			outFile.write("t [h]; f(t) [/h]; w(t) [/h]; h(t) [/h]; F(t); q(t);\n");
			// One semicolon-separated row per step; all six vectors must have the length of
			// timeVect, which holds after a transient evaluation.
			for (int i=0; i < timeVect.length; i++) {
				outFile.write(Presenter.NoExpFormat_to9_to4.format(timeVect[i])+";");
				outFile.write(Presenter.ExpFormat_1_2.format(fVect[i])+";");
				outFile.write(Presenter.ExpFormat_1_2.format(wVect[i])+";");
				outFile.write(Presenter.ExpFormat_1_2.format(hVect[i])+";");
				outFile.write(Presenter.ExpFormat_1_2.format(fVectTransient[i])+";");
				outFile.write(Presenter.ExpFormat_1_2.format(qVect[i])+";");
				outFile.write("\n");
			}
			outFile.flush();
			outFile.close();
			return true;
		} catch (IOException e2) {
			TextOutput.addText(e2.toString(),TextOutput.TextCategories.Error);
			return false;
		}
	}

	/**
	 * Provides a string representation of the evaluation mode for output.
	 * @return the information which string represents what
	 */
	public final String getEvaluationModeString() {
		switch (evalMode) {
		case STEADYSTATE : return "steady-state";
		case TRANSIENT : return "transient, dt=" + Double.toString(dt) + "h";
		default : return "unknown";
		}
	}

	/** Steady-state or transient evaluation */
	public enum EvaluationModes { STEADYSTATE, TRANSIENT }

	/** Main value of an evaluation: failure probability F, unavailability Q, or occurrence rate h with Q */
	public enum CalcValues { F, Q, HQ }

	/** Importance measures, in the order of ImportanceTypeNames */
	public enum ImportanceTypes { PD_BE, PD_GBE, CRI_BE, CRI_GBE, RR_BE, RR_GBE, RRW_BE, RRW_GBE, FV_BE, FV_GBE, RA_BE, RA_GBE, RAW_BE, RAW_GBE }

}
