package model.component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import model.CGenericBasicEvent;
import model.CLibrary;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

import presenter.ProgressMonitor;

import view.TextOutput;

/**
 * Class for modeling a component. A component has one ore more failure modes (i.e. basic events) and (optionally)
 * maintenance intervals. The combination of maintenance intervals and component/failure mode failure behavior defines
 * various component maintenance types (see {@link CComponent.MaintenanceTypes}) and respective methods for calculating
 * reliability, unreliability, mean unavailability and various mean times to failure through numerical integration.
 */
public final class CComponent extends CSystemModel {

    /** XML namespace for elements of type {@link CComponent}. */
    public static final Namespace CNS = Namespace.getNamespace("ftcomponentns");

    /** descriptions of the natural chart values; used in result tables */
    public static final String[] naturalChartNames = {
            "T",            // idx 0: ciT
            "h",            // idx 1: cih
            "h_d",          // idx 2: cih_d
            "R",            // idx 3: ciR
            "f",            // idx 4: cif
            "\\u03C6_d",    // idx 5: ciphi_d (u03C6 = "phi" in Greek letters)
            "F",            // idx 6: ciF
            "\\u03A6_d",    // idx 7: ciPhi_d (u03A6 = "Phi" in Greek letters)
            "MTTF(T)",      // idx 8: ciMTTF_T
            "MTTF_d(T)",    // idx 9: ciMTTF_d_T
            "\\u03BB_eff(T)",   // idx 10: cilambda_eff_T (u03BB = "lambda" in Greek letters)
            "\\u03BB_eff,d(T)"  // idx 11: cilambda_eff_d_T
    };


    /** indices of the natural chart values */
    public static final int ciT           = 0;
    /**
     * Each index selects both the label in naturalChartNames and the row of the array returned by
     * calcNaturalChartValues. The row count comes from Cidx.values().length, so it must cover
     * index 11.
     */
    public static final int cih           = 1;
    public static final int cih_d         = 2;
    public static final int ciR           = 3;
    public static final int cif           = 4;
    public static final int ciphi_d       = 5;
    public static final int ciF           = 6;
    public static final int ciPhi_d       = 7;
    public static final int ciMTTF_T      = 8;
    public static final int ciMTTF_d_T    = 9;
    public static final int cilambda_eff_T= 10;
    public static final int cilambda_eff_d_T = 11;

    /** enumeration of maintenance types */
    public enum MaintenanceTypes {
        /** Not repairable and not replaced at known times */
        None,
        /** Not repairable but replaced at known times */
        Preventive_only,
        /** Repairable without preventive maintenance.
            Component is checked regularly and repaired after repair time. */
        Repairable_only,
        /** Repairable and preventively maintained. Component is checked regularly
            and repaired after repair time, else replaced every preventive maintenance schedule */
        Preventive_Repairable;
    }

    /** reason for the end of a component's life: system life, natural failure or preventive replacement */
    enum ActualLifeendTypes { System, Natural, Preventive }

    /** rows of the natural chart values, in the order of the ci... indices and naturalChartNames */
    public enum Cidx { T, h, h_d, R, f, phi_d, F, Phi_d, MTTF_T, MTTF_d_T, lambda_eff_T, lambda_eff_d_T }

    /** list of this component's failure modes */
    ArrayList<CFailureMode> failureModes;

    // basic component data:
    /** maximum failure-free life time of component. Scheduled preventive replacement after this period */
    double tComponentLife = -1.0;
    /** describes if component shall be maintained and repaired when failures are observed  */
    boolean repairable = false;
    /** test interval for detecting faults */
    double tCheck = 8760.0; // h default: 1 year
    /** time between component switch on and first periodic test */
    double checkT0 = 0.0;
    /** time for component repair (without test) after failure is detected */
    double tRepair = 0.0; // h

    // calculation values:
    private int transientStep = -1;
    /** mean time to failure (MTTF) of renewed component */
    private double mttfNatural = -1.0;
    /** mean time to failure of renewed component related to the non-safe failure probability */
    private double mttfNaturalD = -1.0;
    /** mean failure-free time when component is regularly replaced by preventive maintenance */
    private double mttfPreventiveD = -1.0;
    /** time where the component's reliability has dropped to 0.9 */
    private double tb10 = -1.0;
    /** time where the probability of non-safe failures has reached 0.1 */
    private double tb10d = -1.0;
    /** component's steady-state rate: failureRate * (1 - unavailabilityMean) */
    private double rateSteady = -1.0;
    /** component's failure rate */
    private double failureRate = -1.0;
    /** component's mean unavailability */
    private double unavailabilityMean = -1.0;
    /** component's maximum unavailability */
    private double unavailabilityMax = -1.0;
    /** component's reliability at end of system life */
    private double reliabilityEnd = -1.0;

    /** accumulated failure probability of transient evaluation for non-repairable components */
    private double accumulatedProbability = -1.0;
    /** accumulated survival factor for non-repairable components with preventive maintenance */
    private double survivalFactor = -1.0;

    /** maintenance type as defined by the repair flag and the component life time */
    public MaintenanceTypes maintenanceType = MaintenanceTypes.None;


    /** reliability levels whose time points are determined (the upper 0.001 level is searched separately) */
    private static final double[] quantileLevels = {1.0, 0.99, 0.98, 0.97, 0.95, 0.9, 0.5, 0.2, 0.1};
    /**
     * timePoints[i] is the time where reliability equals quantileLevels[i]. These points are the
     * interval limits for all integrations.
     */
    private final double[] timePoints = new double[quantileLevels.length];

    /**
     * This is the time where reliability reaches 0.001. It is the upper limit of the tail
     * integrals and of the chart.
     */
    private double tMax;

    /**
     * This flag is read only in the repairable branches of calcTransientStep.
     */
    private boolean timeDependent = false;

    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Constructors
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Construction of a new component. Component will have one Weibull failure mode. Default component is not maintained.
     * @param cp package where the component belongs to
     * @param name name of the component
     */
    public CComponent(CPackage cp, String name){
        super(cp, name, false);
        // If the superclass constructor failed, failureModes stays null. getNFailureModes
        // tolerates that, but methods that iterate the list do not.
        if(this.status != CProject.CreationStates.OK){
            return;
        }
        failureModes = new ArrayList<>();
        // A new component always starts with exactly one Weibull failure mode.
        failureModes.add(new CWeibullFailureMode(this));
    }

    /**
    * Constructor called when importing a component from an XML element.
    * If something is missing in the Element data set, status will be CreationStates.NOK.
    * @param cp              Owner package of this component
    * @param element         XML DOM Element containing the subordinate component data.
    * @param name            Name (identifier) of this component.
    * @param  psDataLoader   {@link IVisParamsLoader} instance used for loading properties defined in an external file
    *                        (no property set name given) or directly in this model (property set name is defined)
    */
    public CComponent(CPackage cp, Element element, String name, IVisParamsLoader psDataLoader){
      super(cp, element, name);
      if(status != CProject.CreationStates.OK) return;

      // loadFromElement sets the status to OK itself on success.
      if(loadFromElement(element, psDataLoader)) {
          status = CProject.CreationStates.OK;
      } else {
          status = CProject.CreationStates.NOK;
      }
    }


    /** Reads component data from Element to overwrite (reload) the data of this component.
     * @param element  Element with stored component data.
     * @param psDataLoader {@link IVisParamsLoader} instance used for loading properties defined in an external file
     *                     (no property set name given) or directly in this model (property set name is defined)
     * @return  true (success), false (error). */
    public final boolean reload(Element element, IVisParamsLoader psDataLoader) {
        if (!super.reload(element)) {
            return false;
        }
        // Old results are cleared before the new data are read.
        resetP();

        return loadFromElement(element, psDataLoader);
    }



    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  save and load functionality
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Export all relevant data from the model to an FT+ xml group element.
     *
     * @param id (FT+ xml-)id.
     * @return The filled group element, to be saved in an (FT+ xml-)document.
     */
    @Override
    public final Element marshalToXml(String id) {

        // make a new XML group to be stored in the parent group:
        Element struct = new Element("graphml", CNS);

        // get super data (system model):
        super.marshalToXml(struct, id);

        // add own name:
        Element easyElement = new Element("name", CNS);
        easyElement.setText(name);
        struct.addContent(easyElement);

        // component life
        easyElement = new Element("data", CNS);
        // These keys must match the cases in loadFromElement. All times are in hours.
        easyElement.setAttribute("key", "T_LIFE");
        easyElement.setText(Double.toString(tComponentLife));  // h
        struct.addContent(easyElement);
        // repairable
        easyElement = new Element("data", CNS);
        easyElement.setAttribute("key", "REP");
        easyElement.setText(Boolean.toString(repairable));
        struct.addContent(easyElement);
        // test interval
        easyElement = new Element("data", CNS);
        easyElement.setAttribute("key", "T_CHECK");
        easyElement.setText(Double.toString(tCheck));  // h
        struct.addContent(easyElement);
        // checkT0
        easyElement = new Element("data", CNS);
        easyElement.setAttribute("key", "T_0");
        easyElement.setText(Double.toString(checkT0));  // h
        struct.addContent(easyElement);
        // repair time
        easyElement = new Element("data", CNS);
        easyElement.setAttribute("key", "T_REP");
        easyElement.setText(Double.toString(tRepair));  // h
        struct.addContent(easyElement);


        // add failure modes:
        for(CFailureMode failureMode: failureModes) {
            // loadFromElement reads back only children named Weibull_Event.
            struct.addContent(failureMode.toElement(CNS));
        }

        return struct;
    }

    /** Helper method for loading component data from an xml element.
     * @param element xml-element with component data
     * @param psDataLoader {@link IVisParamsLoader} instance used for loading properties defined in an external file
     *                     (no property set name given) or directly in this model (property set name is defined)
     * @return true if everything was loaded ok, else false. */
    private boolean loadFromElement(Element element, IVisParamsLoader psDataLoader) {
      Element easyElement;
      List entries, data_list;
      String key_text;

      // Children are looked up in the element's own namespace, not in CNS. Without any data child
      // the whole load fails.
      Namespace ns = element.getNamespace();

      // get all data elements:
      if((data_list = element.getChildren("data", ns)).isEmpty()) {
          LoaderInfoString.addText("Error: In component " + name + ": Component has no data.");
          return false;
      }

      // read user data
      for (Object datum : data_list) {
          easyElement = (Element) datum;
          // Keys are matched case-insensitively. A missing key leaves the current field value,
          // which is the default or the value before a reload. Malformed numbers throw
          // NumberFormatException from Double.parseDouble.
          if((key_text = easyElement.getAttributeValue("key"))!=null){ // unknown keys are ignored
              switch (key_text.toUpperCase()) {
                  case "T_LIFE" -> tComponentLife = Double.parseDouble(easyElement.getText());
                  case "REP" -> repairable = Boolean.parseBoolean(easyElement.getText());
                  case "T_CHECK" -> tCheck = Double.parseDouble(easyElement.getText());
                  case "T_0" -> checkT0 = Double.parseDouble(easyElement.getText());
                  case "T_REP" -> tRepair = Double.parseDouble(easyElement.getText());
              }
          }
      }

      // read component's failure modes:
      entries = element.getChildren("Weibull_Event", ns);
      // The failure mode list is replaced completely. With no Weibull_Event child the component
      // ends up with an empty list.
      failureModes = new ArrayList<>(entries.size());

      for (Object entry : entries) {
          failureModes.add(new CWeibullFailureMode(this, (Element) entry, ns, psDataLoader));
      }

      status = CProject.CreationStates.OK;
      return true;
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Edit methods
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // set...-methods need to reset all results since maintenance type might come to be inconsistent with parameters

    /**
     * Sets component's failure free life T_life for preventive replacements.
     * Values less or equal to 0 switch off preventive replacement.
     * @param tLife time in hours
     * @return {@link EditReturn} object for new value and undo, or, if input is invalid, for error that value is unchanged
     */
    public final EditReturn setTComponentLife(double tLife){
        if (tComponentLife == tLife) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED,"",null);
        }
        // Zero or negative values are stored as -1. calcTransient treats only positive lives as
        // preventive replacement.
        if(tLife <= 0.0) {
            tLife = -1.0; // no preventive replacement
        } else if(tLife <= 24.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Limitation of component life time must be > 24 h. Value not changed.",null);
        }

        // The undo object is created while the old value is still in place.
        DataChangeUndo dcu = new DataChangeUndo(this);
        tComponentLife = tLife;
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", dcu);
    }

    /**
     * Returns component's T_life lifetime in hours.
     * @return life time in hours
     */
    public final double getTComponentLife(){return tComponentLife;}

    /**
     * Sets test interval.
     * @param interval test interval in hours (> 0)
     * @return {@link EditReturn} object for new value and undo, or, if input is invalid, for warning that value is unchanged
     */
    public final EditReturn setTcheck(double interval){
        if (tCheck == interval) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        if(interval <= 0.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Test interval must be > 0 h. Value not changed.",null);
        }

        DataChangeUndo dcu = new DataChangeUndo(this);
        tCheck = interval;
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", dcu);
    }

    /**
     * Returns test interval.
     * @return test interval in hours
     */
    public final double getTcheck(){return tCheck;}

    /**
     * Sets repair time after failure detection.
     * @param repairTime repair time interval in hours >= 0
     * @return {@link EditReturn} object for new value and undo, or, if input is invalid, for warning that value is unchanged
     */
    public final EditReturn setTrepair(double repairTime){
        if (repairTime < 0.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Repair time must be >= 0 h. Value not changed.",null);
        }
        if (tRepair == repairTime) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }

        DataChangeUndo dcu = new DataChangeUndo(this);
        tRepair = repairTime;
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", dcu);
    }

    /**
     * Returns repair time after failure detection.
     * @return repair time interval in hours
     */
    public final double getTrepair(){return tRepair;}


    /**
     * Sets time offset t0 for the first test of a component.
     * @param offset first test time offset between 0.0 and test period in hours
     * @return {@link EditReturn} object for new value and undo, or, if input is invalid, for warning that value is unchanged
     */
    public final EditReturn setCheckT0(double offset){
        if(offset < 0.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Offset time must be >= 0 h. Value not changed.",null);
        }
        // setTcheck does not re-check checkT0 later; calcTransient corrects t0 for repairable
        // components.
        if(offset >= tCheck) {
           return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Offset time must be less than test period. Value not changed.",null);
        }
        if (checkT0 == offset) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }

        DataChangeUndo dcu = new DataChangeUndo(this);
        checkT0 = offset;
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", dcu);
    }

    /**
     * Returns time offset for the first test.
     * Default value 0 h.
     * @return time interval in hours
     */
    public final double getCheckT0(){return checkT0;}

    /** Sets repairable state for this component.
     * @param is_repairable new repairable state
     * @return {@link EditReturn} object for new value and undo, or for unchanged value. */
    public final EditReturn setRepairable(boolean is_repairable) {
        if (repairable == is_repairable) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }

        DataChangeUndo dcu = new DataChangeUndo(this);
        repairable = is_repairable;
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", dcu);
    }

    /** Returns repairable state.
     * @return true if repairable. */
    public final boolean isRepairable() {
        return repairable;
    }


    /** Adds a failure mode to the list and sets its owning model to this component.
     * The failure mode gets a name that is unique within this component.
     *
     * @param failureMode Failure mode to add.
     * @param index index where to insert the new failure mode (if out of range, failure mode will be appended as last in the list).
     * @return {@link EditReturn} object with undo, or OP_NOT_POSS if failureMode is null
     */
    public final EditReturn addFailureMode(CFailureMode failureMode, int index) {
        if (failureMode == null) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "",null);
        }

        failureMode.setOwningModel(this);
        // The name is made unique before insertion. Example: with "FM" and "FM_1" present, "FM"
        // becomes "FM_2".
        failureMode.name = getUniqueFMName(failureMode.name);
        StructureChangeUndo scu = new StructureChangeUndo(this);
        // An index equal to the size also appends, which has the same effect as inserting at that
        // index.
        if (index < 0 || index >= failureModes.size()) {
            failureModes.add(failureMode); // append as last
        } else {
            failureModes.add(index, failureMode); // insert at index
        }
        setChanged();
        resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED,"", scu);
    }

    /** Adds a failure mode as last in the list and sets its owning model to this component.
     *
     * @param failureMode Failure mode to add.
     * @return {@link EditReturn} object with undo, or OP_NOT_POSS if failureMode is null
     */
    public final EditReturn addFailureMode(CFailureMode failureMode) {
        return addFailureMode(failureMode, -1);
    }

    /** Remove failure mode from list.
     * @param fm Failure mode to remove.
     * @return {@link EditReturn} object with undo, or NOT_CHANGED if failure mode is not in the list. */
    public final EditReturn removeFailureMode(CFailureMode fm) {
        // contains and remove rely on equals. Removing the last mode leaves the list empty.
        if (failureModes.contains(fm)) {
            StructureChangeUndo scu = new StructureChangeUndo(this);
            failureModes.remove(fm);
            setChanged();
            resetP();
            return new EditReturn(EditReturn$Editcodes.CHANGED, "", scu);
        }
        return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "Weibull event not found in list.", null);
    }

    /** Return this component's failure mode with given name or null, if it is not found.
     * @param fmName Failure mode's name.
     * @return Failure mode with given name.
     */
    public final CFailureMode getFailureMode(String fmName) {
        for (CFailureMode currentFailureMode: failureModes) {
            if (currentFailureMode.getName().equals(fmName)) {
                return currentFailureMode;
            }
        }
        return null;
    }

    /** Return this component's failure mode with given index.
     * @param index Failure mode's index (zero-based).
     * @return Failure mode at given index (null, if index out of range).
     */
    public final CFailureMode getFailureMode(int index) {
        if (index >= 0 && index < failureModes.size()) {
            return failureModes.get(index);
        }
        return null;
    }

    /** Return number of failure modes in this component.
     * @return Number of failure modes (>=0).
     */
    public final int getNFailureModes() {
        // failureModes is null when construction stopped early.
        if (failureModes == null) {
            return 0;
        }
        return failureModes.size();
    }

    /**
     * Returns failure mode name that is unambiguous within this component regarding to its failure modes.<br><br>If preferredName is already unique within this component it is returned,
     * else a name preferredName_n is constructed and returned which is unique.
     * @param preferredName proposal for failure mode name
     * @return some string that has not been used for this component
     */
    public final String getUniqueFMName(String preferredName) {
        if (isUniqueFMName(preferredName)) {
            return preferredName;
        } else { // append increasing numbers until a unique name is found
            // The suffix counts from 1 and skips any number that is already used.
            String newName = preferredName + "_";
            int count = 1;
            while (!isUniqueFMName(newName + Integer.toString(count))) {
                count++;
            }
            return newName + Integer.toString(count);
        }
    }

    /**
     * Returns true if name is unique within the list of Failure Modes owned by this component.
     * @param name failure Mode name String
     * @return true if name can be used for new failure Mode
     */
    public final boolean isUniqueFMName(String name) {
        for (CFailureMode currentFailureMode: failureModes) {
            if (currentFailureMode.getName().equals(name)) {
                return false;
            }
        }
        return true;
    }


    /** Reset probability, MTTF and b10 values.
     * @return true if resetting occurred, false if not.
     */
    @Override public final boolean resetP() {
        // Only values derived by calcTransient are cleared, and only when the superclass reports a
        // reset. The rates, unavailabilities and reliabilityEnd are rewritten by the next
        // successful calcTransient.
        if (super.resetP()) {
            mttfNatural = -1;
            mttfNaturalD = -1;
            mttfPreventiveD = -1;
            tb10 = -1;
            tb10d = -1;
            accumulatedProbability = -1;
            transientStep = -1;
            return true;
        }
        return false;
    }

    /**
     * Calculates following values:<br>
     * -time points of natural distribution for the reliability levels in quantileLevels and tMax (reliability 0.001)<br>
     * -MTTF_natural, MTTF_natural_d, MTTF_preventive_d, tb10 and tb10d<br>
     * -maintenance type<br>
     * -reliabilityEnd, failureRate, mean and max. unavailability and rateSteady
     *
     * @param monitor monitor for progress visualization and calculation cancellation
     * @return status if calculation ends without errors
     */
    private boolean calcTransient(ProgressMonitor monitor) {
        // functions as local classes to pass as parameters to root finders and integrators
        Function F = new  Function() {
            @Override
            public final double evaluate(double t) {
                return(reliability(t));
            }
        };
        Function G = new  Function() {
            @Override
            public final double evaluate(double t) {
                return t * failureDensity(t); // integrand of the mean time to failure
            }
        };
        Function fGauss = new  Function() {
            @Override
            public final double evaluate(double t) {
                return(repairFreeDensity(t));
            }
        };
        Function I = new  Function() {
            @Override
            public final double evaluate(double t) {
                // I(t) is the non-safe failure probability accumulated from I.offset to t. Set
                // offset before each findRoot call on I.
                return CGauss_Quadrature.integrateLegendre50(fGauss, offset, t);
            }
        };


        // (1) determine time points where the reliability reaches the quantile levels
        mttfNatural = -1;
        mttfNaturalD = -1;
        mttfPreventiveD = -1;
        tb10 = -1;
        tb10d = -1;
        // Reliability is 1.0 at t = 0, the first quantile level, so no search is needed for that
        // point.
        timePoints[0] = 0;
        for (int i = 1; i < quantileLevels.length; i++) {
            // Example: if R(100) > level > R(1000), the bracket is [100, 1000]. The bisection
            // tolerance 1e-4 is on the reliability value, not on time.
            double[] interval = bracketRoot(F, quantileLevels[i], false); // find roughly the point where the quantile is reached
            timePoints[i] = bisectRoot(F, quantileLevels[i], 1e-04, interval[0], interval[1]);
        }

        // upper integration limit: reliability 0.001
        double[] interval = bracketRoot(F, 0.001, false);
        // The absolute tolerance 1e-5 is 1 % of the 0.001 level.
        tMax = bisectRoot(F, 0.001, 1e-05, interval[0], interval[1]);
        // NaN if the reliability never drops (no failure mode, or only rates of 0)
        if (Double.isNaN(tMax)) {
            TextOutput.addText("Error: Component " + name + " has no failure mode with a failure rate > 0. Cannot evaluate.", TextOutput.TextCategories.Error);
            return false;
        }

        // Index 5 is the 0.9 entry of quantileLevels, so this index must change if quantileLevels
        // changes.
        tb10 = timePoints[5]; // reliability 0.9

        monitor.setTaskProgress(0.1);


        // (2) numerical integration to determine the mean time to failure:
        mttfNatural = 0;
        for (int i = 0; i < quantileLevels.length - 1; i++) {
            // MTTF is the integral of t f(t) from 0 to tMax, split at the quantile time points,
            // plus the tail beyond tMax added below.
            mttfNatural = mttfNatural + CGauss_Quadrature.integrateLegendre50(G, timePoints[i], timePoints[i + 1]);
        }
        // Only the last interval, from the reliability 0.1 point to tMax, uses integrateLaguerre64
        // instead of the 50-point Legendre rule.
        mttfNatural = mttfNatural + CGauss_Quadrature.integrateLaguerre64(G, timePoints[timePoints.length - 1], tMax);
        // tail beyond tMax at the failure rate of tMax: R(tMax) (tMax + 1 / h(tMax))
        double tailR = reliability(tMax), tailPerH = tailR / failureDensity(tMax);
        mttfNatural = mttfNatural + tailR * (tMax + tailPerH);
        monitor.setTaskProgress(0.2);


        // (3) numerical integration for determining tb10d:
        double sumprob = 0.0;
        double sumprob_old;
        tb10d = -1; // mark tb10d as invalid
        for (int i = 0; i < quantileLevels.length - 1; i++) {
            sumprob_old = sumprob;
            sumprob = sumprob + CGauss_Quadrature.integrateLegendre50(fGauss, timePoints[i], timePoints[i + 1]);
            if (sumprob > 0.10 && tb10d < 0) {
                // 0.1 is exceeded within this interval: search the time point starting from the interval's lower limit
                I.offset = timePoints[i];
                tb10d = findRoot(I, 0.1 - sumprob_old, 1e-04, 0.5 * (timePoints[i] + timePoints[i + 1]));
            }
        }
        monitor.setTaskProgress(0.4);
        sumprob_old = sumprob;
        // This adds the tail beyond the reliability 0.1 point. If the total non-safe probability
        // up to tMax stays at or below 0.1, that level is never reached and tb10d becomes
        // infinite.
        sumprob = sumprob + CGauss_Quadrature.integrateLaguerre64(fGauss, timePoints[timePoints.length - 1], tMax);
        if (sumprob <= 0.1) {
            tb10d = Double.POSITIVE_INFINITY;
        } else if (tb10d < 0) { // 0.1 is exceeded beyond the last time point
            I.offset = timePoints[quantileLevels.length - 1];
            tb10d = findRoot(I, 0.1 - sumprob_old, 1e-04, 2.0 * timePoints[quantileLevels.length - 1]);
        }

        // MTTF_d is MTTF divided by the probability that the failure is non-safe. Example: MTTF
        // 10000 h and sumprob 0.25 give 40000 h. With no non-safe mode, sumprob is 0 and the 1e-9
        // guard gives infinity.
        if (sumprob > 0.000000001) {
            mttfNaturalD = mttfNatural / (sumprob + repairFreeDensity(tMax) * tailPerH); // with the tail's non-safe share
        } else {
            mttfNaturalD = Double.POSITIVE_INFINITY;
        }

        // determine maintenance type
        if (tComponentLife > 0 && tComponentLife < getProject().getSystemLifeTime()) {
            // A replacement life counts only if it is positive and shorter than the system life
            // time; a life equal to or longer than the system life gives the same maintenance type
            // as no replacement at all.
            if (repairable) {
                maintenanceType = MaintenanceTypes.Preventive_Repairable;
                // This writes tCheck and checkT0 directly instead of going through the setters, so
                // no undo is recorded and setChanged is not called. The reduced values are still
                // the ones that marshalToXml saves.
                if (tCheck > tComponentLife) {
                    tCheck = tComponentLife; // reduce test time if > replacement time
                    checkT0 = 0.0;
                    TextOutput.addText("Info: Component " + name + " is repairable, but not checked between changes. Test time set to change interval.", TextOutput.TextCategories.Info);
                }
            } else {
                maintenanceType = MaintenanceTypes.Preventive_only;
            }
        } else {
            if (repairable) {
                maintenanceType = MaintenanceTypes.Repairable_only;
            } else {
                maintenanceType = MaintenanceTypes.None;
            }
        }

        double period; // time until the component's life ends (system life or preventive replacement)
        ActualLifeendTypes actualLifeend; // reason for the end of component life (not used further)
        switch (maintenanceType) {
            case None:
                period = getProject().getSystemLifeTime();
                if (mttfNatural > getProject().getSystemLifeTime()) {
                    actualLifeend = ActualLifeendTypes.System;
                } else {
                    actualLifeend = ActualLifeendTypes.Natural;
                    TextOutput.addText("Warning: Component " + name + " is supposed not to be maintained during system life time, but its MTTF is only " + Math.round(mttfNatural) + " hours. It will probably fail before system life time expires.", TextOutput.TextCategories.Warning);
                }
                break;

            case Preventive_only:
                period = tComponentLife;
                if (mttfNatural > tComponentLife) {
                    actualLifeend = ActualLifeendTypes.Preventive;
                } else {
                    actualLifeend = ActualLifeendTypes.Natural;
                    TextOutput.addText("Warning: Component " + name + " shall be changed every " + tComponentLife + " hours, but its MTTF is only " + mttfNatural + " hours. It will probably fail before preventive change.", TextOutput.TextCategories.Warning);
                }
                break;

            case Repairable_only:
                period = getProject().getSystemLifeTime();
                if (mttfNatural > getProject().getSystemLifeTime()) {
                    actualLifeend = ActualLifeendTypes.System;
                } else {
                    actualLifeend = ActualLifeendTypes.Natural;
                }
                // calcValue and isTransient come from the superclass. A transient F evaluation of
                // a repairable component stops the calculation, while a steady-state one only
                // warns.
                if (calcValue == CalcValues.F) {
                    if (isTransient()) {
                        TextOutput.addText("Error: Component " + name + " is repairable." + "The unreliability F(T) is no meaningful value for this kind of maintenance and not calculated, therefore.", TextOutput.TextCategories.Error);
                        return false;
                    }
                    // steady-state evaluation: warn but calculate F(T)
                    TextOutput.addText("Warning: Component " + name + " is repairable." + "The unreliability F(T) is no meaningful value for this kind of maintenance.", TextOutput.TextCategories.Warning);
                }
                break;

            case Preventive_Repairable:
                period = tComponentLife;
                if (mttfNatural > tComponentLife) {
                    actualLifeend = ActualLifeendTypes.Preventive;
                } else {
                    actualLifeend = ActualLifeendTypes.Natural;
                    TextOutput.addText("Warning: Component " + name + " shall be changed every " + tComponentLife + " hours, but its MTTF is only " + mttfNatural + " hours. It will probably fail before preventive change.", TextOutput.TextCategories.Warning);
                }
                if (calcValue == CalcValues.F) {
                    if (isTransient()) {
                        TextOutput.addText("Error: Component " + name + " is repairable." + "The unreliability F(T) is no meaningful value for this kind of maintenance and not calculated, therefore.", TextOutput.TextCategories.Error);
                        return false;
                    }
                    // steady-state evaluation: warn but calculate F(T)
                    TextOutput.addText("Warning: Component " + name + " is repairable." + "The unreliability F(T) is no meaningful value for this kind of maintenance.", TextOutput.TextCategories.Warning);
                }
                break;

            default:
                return false;
        }

        monitor.setTaskProgress(0.6);


        // (4) mean time between failures within one period:
        double endOfLifeDeathProb = 0.0;
        double endOfLifeMTTF = 0.0;
        for (int i = 0; i < quantileLevels.length - 1; i++) {
            // The negated comparison also ends the loop when a time point is NaN after a failed
            // bisection, because NaN < period is false.
            if (!(timePoints[i + 1] < period)) { // interval reaches period end: integrate up to period end and finish integration
                endOfLifeMTTF = endOfLifeMTTF + CGauss_Quadrature.integrateLegendre50(G, timePoints[i], period);
                endOfLifeDeathProb = endOfLifeDeathProb + CGauss_Quadrature.integrateLegendre50(fGauss, timePoints[i], period);
                break;
            }
            endOfLifeMTTF = endOfLifeMTTF + CGauss_Quadrature.integrateLegendre50(G, timePoints[i], timePoints[i + 1]);
            endOfLifeDeathProb = endOfLifeDeathProb + CGauss_Quadrature.integrateLegendre50(fGauss, timePoints[i], timePoints[i + 1]);
        }
        if (timePoints[timePoints.length - 1] < period && period < tMax) { // period ends in the tail: integrate up to period end
            endOfLifeMTTF = endOfLifeMTTF + CGauss_Quadrature.integrateLegendre50(G, timePoints[timePoints.length - 1], period);
            endOfLifeDeathProb = endOfLifeDeathProb + CGauss_Quadrature.integrateLegendre50(fGauss, timePoints[timePoints.length - 1], period);
        } else if (timePoints[timePoints.length - 1] < period) { // integrate from last time point to tMax
            endOfLifeMTTF = endOfLifeMTTF + CGauss_Quadrature.integrateLaguerre64(G, timePoints[timePoints.length - 1], tMax);
            endOfLifeDeathProb = endOfLifeDeathProb + CGauss_Quadrature.integrateLaguerre64(fGauss, timePoints[timePoints.length - 1], tMax);
        }

        // The numerator is the expected time in service per period, where a unit that survives to
        // the period end counts the full period. Example: period 1000 h and R(1000) = 0.8 add 800
        // h to the integral of t f(t).
        if (endOfLifeDeathProb > 1e-15) {
            mttfPreventiveD = (endOfLifeMTTF + period * reliability(period)) / endOfLifeDeathProb;
        } else {
            mttfPreventiveD = Double.POSITIVE_INFINITY;
        }

        monitor.setTaskProgress(0.8);



        // (5) check for failure modes requiring replacement more frequently than MTTF (B10 warning):
        double newb10 = 1000000.0;
        // 1e6 h serves as "nothing found". Only non-safe Weibull modes that are defined by their
        // tb10 count.
        for (CFailureMode currentFailureMode: failureModes) {
            if (currentFailureMode instanceof CWeibullFailureMode) {
                if (((CWeibullFailureMode)currentFailureMode).isDefinedByTb10() && !((CWeibullFailureMode)currentFailureMode).isSafe()) {
                    double tb10fm = ((CWeibullFailureMode)currentFailureMode).getTb10();
                    if (tb10fm < newb10) {
                        newb10 = tb10fm;
                    }
                }
            }
        }
        if (newb10 < mttfNatural && newb10 != 1000000.0) {
            TextOutput.addText("Attention: Component " + name + " must be replaced latest every " + Double.toString(newb10) + " h.", TextOutput.TextCategories.Hint);
        }

        monitor.setTaskProgress(0.8);



        // (6) calculate the mean and the maximum unavailability

        // check consistency of input parameters and set warnings or errors:
        if (repairable) {
            // A t0 at or beyond the test period can still arise because setTcheck does not
            // re-check checkT0, so it is reset to 0 here.
            if (checkT0 >= tCheck && tCheck > 0) {
                TextOutput.addText("Warning in component " + name + ": t0 >= T_check. Set t0=0.", TextOutput.TextCategories.Warning);
                checkT0 = 0;
            }

            if (tCheck < 0) {
                TextOutput.addText("Warning in component " + name + ": T_check was negative, set to 0.", TextOutput.TextCategories.Warning);
                tCheck = 0;
            }
            if (tRepair < 0) {
                TextOutput.addText("Warning in component " + name + ": T_rep was negative, set to 0.", TextOutput.TextCategories.Warning);
                tRepair = 0;
            }
            // At least one of the two must be usable, because the unavailability formulas below
            // branch on exactly these limits: tCheck >= 1e-4 and tRepair >= 1e-3.
            if (tCheck < 1e-04 && tRepair < 1e-3) {
                TextOutput.addText("Error in component " + name + ": T_check >= " + Double.toString(1e-04) + " not fulfilled and T_rep >= " + Double.toString(1e-3) + " not fulfilled. At least one of both must be fulfilled.", TextOutput.TextCategories.Error);
                return false; // model values will not be marked as valid
            }
        }


        switch(maintenanceType) {
            case None: // not repairable, not maintained preventively:
                reliabilityEnd = survivalNoRepair(getProject().getSystemLifeTime());
                // This is the constant rate with the same reliability over system life. Example: R
                // = 0.9 over 87600 h gives -ln 0.9 / 87600 ≈ 1.2e-6 per hour. R = 0 gives an
                // infinite rate, which is capped at 1000 per hour.
                failureRate = -Math.log(reliabilityEnd) / getProject().getSystemLifeTime();
                if (!Double.isFinite(failureRate)) {
                    failureRate = 1000;
                }
                unavailabilityMax = 1.0 - reliabilityEnd;
                unavailabilityMean = unavailabilityMax;
                rateSteady = failureRate * (1.0 - unavailabilityMean);
                break;
            case Preventive_only: // not repaired but replaced periodically
                // system life reliability is R(T_life)^n * R(T_rest) with T_rest = T_system_life - n * T_life
                double RperiodEnd = survivalNoRepair(tComponentLife);
                // Subtracting 1 h makes an exact multiple leave one full period in rest instead of
                // a zero rest. Example: system life 87600 h and T_life 20000 h give cycles = 4,
                // rest = 7600, R = R(20000)^4 · R(7600). A system life of 80000 h gives cycles =
                // 3, rest = 20000.
                double cycles = Math.floor((getProject().getSystemLifeTime() - 1) / tComponentLife);
                double rest = getProject().getSystemLifeTime() - cycles * tComponentLife;
                if (rest > 1) { // do not consider last few hours
                    reliabilityEnd = Math.pow(RperiodEnd, cycles) * survivalNoRepair(rest);
                } else {
                    reliabilityEnd = Math.pow(RperiodEnd, cycles);
                }
                failureRate = -Math.log(reliabilityEnd) / getProject().getSystemLifeTime();
                if (!Double.isFinite(failureRate)) {
                    failureRate = 1000;
                }
                // The worst point is the end of each replacement cycle, where the unavailability
                // is 1 - R(T_life).
                unavailabilityMax = 1.0 - RperiodEnd;
                unavailabilityMean = unavailabilityMax;
                rateSteady = failureRate * (1.0 - unavailabilityMean);
                break;
            case Repairable_only: // failure rate based on MTTF_natural_d:
                reliabilityEnd = survivalNoRepair(getProject().getSystemLifeTime());
                // An infinite MTTF_natural_d gives a rate of 0, which is finite and therefore not
                // capped.
                failureRate = 1.0 / mttfNaturalD;
                if (!Double.isFinite(failureRate)) {
                    failureRate = 1000;
                }
                if (tCheck >= 1e-04) {
                    if (tRepair >= 1e-3) {
                        // With a = λ·T_check and b = λ·T_rep, the mean is U = 1 + (e^-a - 1) / (a
                        // - b(e^-a - 1)). For b = 0 this is 1 - (1 - e^-a)/a. Example: λ = 1e-5
                        // per hour and T_check = 8760 h give a = 0.0876 and U ≈ 0.042, close to
                        // a/2.
                        double a = failureRate * tCheck;
                        double b = failureRate * tRepair;
                        double exp_a = Math.expm1(-a);
                        double c = b / (1 + b) - 1;
                        unavailabilityMean = a > 0 ? (exp_a / (a - b * exp_a) + 1.0) : 0.0; // a = 0: no non-safe failure
                        // c equals -1/(1+b), so the maximum is 1 - exp(-a/(1+b))/(1+b). As b goes
                        // to 0 this tends to 1 - e^-a.
                        unavailabilityMax = 1 + c * Math.exp(c * tCheck * failureRate);
                    } else {
                        double a = failureRate * tCheck;
                        unavailabilityMean = a > 0 ? (Math.expm1(-a) / a + 1.0) : 0.0; // a = 0: no non-safe failure
                        // Example: a = 0.0876 gives a maximum of ≈ 0.084, reached just before each
                        // test.
                        unavailabilityMax = -Math.expm1(-a);
                    }
                } else {
                    // very short check intervals: unavailability from repair time only
                    double d = failureRate * tRepair;
                    // Example: λ = 1e-4 per hour and T_rep = 10 h give d = 0.001 and U ≈ 0.000999.
                    unavailabilityMean = d / (1 + d);
                    unavailabilityMax = unavailabilityMean;
                }
                rateSteady = failureRate * (1.0 - unavailabilityMean);
                break;
            case Preventive_Repairable: // repairable and periodically replaced, failure rate based on MTTF_preventive_d:
                RperiodEnd = survivalNoRepair(tComponentLife);
                cycles = Math.floor((getProject().getSystemLifeTime() - 1) / tComponentLife);
                rest = getProject().getSystemLifeTime() - cycles * tComponentLife;
                if (rest > 1) { // do not consider last few hours
                    reliabilityEnd = Math.pow(RperiodEnd, cycles) * survivalNoRepair(rest);
                } else {
                    reliabilityEnd = Math.pow(RperiodEnd, cycles);
                }
                // The rate comes from MTTF_preventive_d; the unavailability formulas are the same
                // as for Repairable_only.
                failureRate = 1.0 / mttfPreventiveD;
                if (!Double.isFinite(failureRate)) {
                    failureRate = 1000;
                }
                if (tCheck >= 1e-04) {
                    if (tRepair >= 1e-3) {
                        double a = failureRate * tCheck;
                        double b = failureRate * tRepair;
                        double exp_a = Math.expm1(-a);
                        double c = b / (1 + b) - 1;
                        unavailabilityMean = a > 0 ? (exp_a / (a - b * exp_a) + 1.0) : 0.0; // a = 0: no non-safe failure
                        unavailabilityMax = 1 + c * Math.exp(c * tCheck * failureRate);
                    } else {
                        double a = failureRate * tCheck;
                        unavailabilityMean = a > 0 ? (Math.expm1(-a) / a + 1.0) : 0.0; // a = 0: no non-safe failure
                        unavailabilityMax = -Math.expm1(-a);
                    }
                } else {
                    // very short check intervals: unavailability from repair time only
                    double d = failureRate * tRepair;
                    unavailabilityMean = d / (1 + d);
                    unavailabilityMax = unavailabilityMean;
                }
                rateSteady = failureRate * (1.0 - unavailabilityMean);
                break;
            default:
                return false;
        }


        // (7) warnings for unusual maximum and mean unavailabilities:
        if (unavailabilityMax >= 0.99999) {
            TextOutput.addText("Warning in component " + name + ": Component and/or test/repair intervals not suitable for practical use, since the component's maximimum unavailability is very close to 1. " +
                    "Adjust parameters, increase test frequency or use a better component!", TextOutput.TextCategories.Warning);
        }
        if (unavailabilityMean > 0.5) {
            TextOutput.addTextIfNew("Warning in component " + name + ": Test/repair intervals not suitable for practical use, since the component's mean unavailability is > 0.5.\n" +
                    "You should adjust parameters, increase test frequency or use a better component!", TextOutput.TextCategories.Warning);
        }
        return true;
    }

    /**
     * Calculates the natural chart values (hazard, reliability, densities, accumulated probabilities,
     * MTTF(T), MTTF_d(T) and effective rates) for 2000 time points between tmin and tmax.
     *
     * @param tmin lower bound of time interval
     * @param tmax upper bound of time interval
     * @return a two-dimensional array for all natural values at given times, or null if no valid results are available
     */
    public final double[][] calcNaturalChartValues(double tmin, double tmax) {
        // Valid results are required because timePoints and tMax are filled by calcTransient.
        if (!isValuesValid()) {
            return null;
        }

        Function fGauss = new  Function() {
            @Override
            public final double evaluate(double t) {
                return(repairFreeDensity(t));
            }
        };
        Function mttfIntegrand = new  Function() {
            @Override
            public final double evaluate(double t) {
                return(t * failureDensity(t));
            }
        };

        double[][] res = new double[Cidx.values().length][2000]; // 2000 points per chart
        double interval;

        double tactual;
        if (tmin > 0) {
            tactual = tmin;
        } else {
            tactual = 1; // must be always >0
        }
        // If the requested start is at or beyond tMax, the start moves to tMax/2 so the chart
        // range stays positive.
        if (tactual >= tMax) { // ensure that starting point < last time point
            tactual = 0.5 * tMax;
        }
        double tManual;
        // tmax is used only if it is above tmin and below tMax; otherwise the chart ends at tMax.
        // The end is always capped at 1e6 h.
        if (!(tmax <= tmin) && tmax < tMax) {
            tManual = tmax;
        } else {
            tManual = tMax;
        }
        if (tManual > 1e06) {
            tManual = 1e06;
        }
        // The integrals are built up incrementally: whole quantile intervals use the 50-point
        // rule, and the remainder since the previous chart point uses the 2-point rule.
        int currentSubInterval = 1; // index of the upper time point of the current integration interval
        double previousTime = 0; // time point up to which the integrals were calculated
        double currentSubIntervalTime = timePoints[currentSubInterval];
        double mttfIntegral = 0; // accumulated integral of t * f(t)
        // 2000 points give 1999 steps. Example: 1 to 10001 h gives a step of 5 h.
        interval = (tManual - tactual) / (res[0].length - 1);
        double mttf;

        for (int i = 0; i < res[0].length; i++) {

            res[ciT][i] = tactual;

            double hFailureRate = 0;
            for (CFailureMode currentFailureMode: failureModes) {
                hFailureRate = hFailureRate + currentFailureMode.geth(tactual);
            }
            res[cih][i] = hFailureRate;
            res[cih_d][i] = hazardSum(tactual);
            res[ciR][i] = reliability(tactual);
            res[cif][i] = res[cih][i] * res[ciR][i];
            res[ciF][i] = -Math.expm1(-cumulativeHazard(tactual));
            if (i == 0) {
                res[ciphi_d][i] = res[cih_d][i];
                res[ciPhi_d][i] = 0;
            } else {
                res[ciphi_d][i] = res[cih_d][i] * res[ciR][i];
                res[ciPhi_d][i] = res[ciPhi_d][i - 1]; // continue from previous value
            }


            // integrate over all complete quantile intervals passed since the previous chart point
            while (currentSubIntervalTime < tactual) {
                res[ciPhi_d][i] = res[ciPhi_d][i] + CGauss_Quadrature.integrateLegendre50(fGauss, previousTime, currentSubIntervalTime);
                mttfIntegral = mttfIntegral + CGauss_Quadrature.integrateLegendre50(mttfIntegrand, previousTime, currentSubIntervalTime);
                previousTime = currentSubIntervalTime;
                currentSubInterval++;
                // tManual is at most tMax, so once the end is set to tMax the while condition
                // stays false.
                if (currentSubInterval >= timePoints.length) { // last time point passed: continue up to tMax
                    currentSubIntervalTime = tMax;
                    break;
                }
                currentSubIntervalTime = timePoints[currentSubInterval];
            }
            res[ciPhi_d][i] = res[ciPhi_d][i] + CGauss_Quadrature.integrateLegendre2(fGauss, previousTime, tactual);
            mttfIntegral = mttfIntegral + CGauss_Quadrature.integrateLegendre2(mttfIntegrand, previousTime, tactual);

            // MTTF(T) = (int_0^T t f(t) dt + T R(T)) / F(T)
            mttf = mttfIntegral;
            mttf = mttf + tactual * res[ciR][i];
            // F(T) is tiny for small T, so this quotient can overflow or become 0/0. Both cases
            // are capped at 1e10.
            mttf = mttf / res[ciF][i];
            if (mttf > 1e+10 || Double.valueOf(mttf).isNaN()) {
                mttf = 1e+10;
            }
            res[ciMTTF_T][i] = mttf;

            // MTTF_d(T) = MTTF(T) * F(T) / Phi_d(T)
            mttf = mttf * res[ciF][i] / res[ciPhi_d][i];
            if (mttf > 1e+10 || Double.valueOf(mttf).isNaN()) {
                mttf = 1e+10;
            }
            res[ciMTTF_d_T][i] = mttf;

            // average effective failure rates:
            res[cilambda_eff_T][i] = (1.0 / res[ciMTTF_T][i]);
            // Because of the 1e10 cap on MTTF, the effective rates are at least 1e-10.
            res[cilambda_eff_d_T][i] = (1.0 / res[ciMTTF_d_T][i]);

            // The next remainder integral starts at this chart point.
            previousTime = tactual;
            tactual = tactual + interval;
        }

        return res;
    }


    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Methods for time step evaluation for component's numerical time integration
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initializes steady-state evaluation of the component.<br>
     * Delegates to {@link CComponent#calcTransient calcTransient}.
     * @param monitor monitor for calculation progress visualization and cancellation by user
     * @return empty set (no subsystems) or null if invalid data found
     */
    @Override
    public final HashSet initSteadyStateEvaluation(ProgressMonitor monitor) {
        // null tells the caller that calcTransient failed.
        if (isValuesValid()) {
            return new HashSet<>(); // no own subsystem models
        } else {
            if(calcTransient(monitor)) {
                return new HashSet<>();
            } else {
                return null;
            }
        }
    }


    /** Sets the steady-state results from the values calculated at initialization.
     * @param monitor monitor for calculation progress visualization and cancellation by user
     * @return always true
     */
    @Override
    public final boolean calcSteadyState(ProgressMonitor monitor) {
        // This relies on calcTransient having run in initSteadyStateEvaluation. The last argument
        // is the unreliability over system life.
        setSteadyStateResultHQF(failureRate, unavailabilityMean, unavailabilityMax, 1.0 - reliabilityEnd);
        setValuesValid();
        return true;
    }

    /**
    * Initializes component's transient results calculation.<br>
    * For repairable components with a test interval of less than 10 time steps the unavailability is handled as constant.
    * @param monitor monitor for calculation progress visualization and cancellation by user
    * @return empty set (no subsystems) or null if invalid data found
    */
    @Override
    public final HashSet initTransientEvaluation(ProgressMonitor monitor) {
        if (isValuesValid()) {
            return new HashSet<>(); // no own subsystem models
        }
        // a new run computes every step again
        transientStep = -1;
        if (!calcTransient(monitor)) { // false returned if errors encountered
            return null;
        }

        if (repairable) {
            // Example: dt = 100 h and tCheck = 500 h are below 10·dt, so the constant steady
            // values are used. For non-repairable components the flag is always true.
            if (tCheck < dt * 10) {
                timeDependent = false;
                TextOutput.addText("Note: In " + name + ": T_test less than 10 times the iteration interval. Handled as constant unavailability.", TextOutput.TextCategories.Info);

            } else {
                timeDependent = true; // => explicit calculation in each iteration step
            }
        } else {
            timeDependent = true; // => explicit calculation in each iteration step
        }

        return new HashSet<>(); // no subsystems to calculate
    }

    /** Calculates transient results for a time step.<br>
    * If the last time step is reached, the results are marked as valid.
    * @param monitor      monitor for calculation progress visualization and cancellation by user
    * @param timeStepNo   current time step (start = 0)
    * @return false if invalid values occur, else true
    */
    @Override
    public final boolean calcTransientStep(ProgressMonitor monitor, int timeStepNo){
        if(isValuesValid()){
            return true; // nothing to do, this component is valid
        } else if(transientStep == timeStepNo){
            return true; // time step done before
        }
        // accumulatedProbability and survivalFactor carry state from the previous step, so steps must
        // be computed in increasing order starting at 0.
        this.transientStep = timeStepNo;

        double time = timeStepNo * dt;
        switch(maintenanceType) {
            case None: // not preventively replaced and not repairable
                // Step 0 evaluates the density and hazard at t = dt rather than at t = 0.
                if (timeStepNo == 0) {
                    double density = failureDensityNoRepair(dt);
                    double h = hazardSum(dt);
                    accumulatedProbability = 0.0;
                    setTransientStepResultWHQF(timeStepNo, density, h, 0.0, 0.0);
                    // sanity checks
                    if(density < 0) {
                        return false;
                    } else if(h < 0.0) {
                        return false;
                    }
                } else {
                    double density = failureDensityNoRepair(time);
                    double h = this.hazardSum(time);
                    // This is a rectangle-rule sum of the density, F(t) ≈ Σ f·dt. A sum above 1 is
                    // rejected below.
                    accumulatedProbability = accumulatedProbability + density * dt;

                    // Without repair or replacement, unavailability and unreliability are both the
                    // accumulated failure probability.
                    setTransientStepResultWHQF(timeStepNo, density, h, accumulatedProbability, accumulatedProbability);

                    if(density < 0) {
                        return false;
                    } else if(h < 0.0) {
                        return false;
                    } else if(accumulatedProbability > 1.0) {
                        return false;
                    }
                }
                break;



            case Preventive_only: // not repairable, replaced every tComponentLife
                    if(timeStepNo == 0) {
                        double density = failureDensityNoRepair(dt);
                        double h = this.hazardSum(dt);
                        accumulatedProbability = 0;
                        survivalFactor = 1.0;

                        setTransientStepResultWHQF(timeStepNo, density, h, 0.0, 0.0);
                        // sanity checks
                        if(density < 0) {
                            return false;
                        } else if(h < 0.0) {
                            return false;
                        }
                    } else {
                        double p_arrival;

                        // The remainder is the component's age since its last replacement.
                        double preventiveTime = time % tComponentLife;
                        // In the step that contains a replacement, the age restarts, and
                        // survivalFactor becomes R(T_life)^k after k replacements.
                        if(preventiveTime < dt) { // component was replaced within this time step
                            double density = failureDensityNoRepair(dt);
                            double h = hazardSum(dt);

                            // probability to have survived all previous cycles
                            survivalFactor = survivalFactor * survivalNoRepair(tComponentLife);

                            p_arrival = density * dt * survivalFactor;

                            accumulatedProbability = accumulatedProbability + p_arrival;

                            // Unavailability is 0 directly after replacement, while the
                            // unreliability keeps accumulating.
                            setTransientStepResultWHQF(timeStepNo, density, h, 0.0, accumulatedProbability);

                            // sanity checks
                            if(density < 0) {
                                return false;
                            } else if(h < 0.0) {
                                return false;
                            } else if(accumulatedProbability > 1.0) {
                                return false;
                            }
                        } else { // within a cycle: age of component is preventiveTime
                            double density = failureDensityNoRepair(preventiveTime);
                            double h = hazardSum(preventiveTime);
                            p_arrival = density * dt * survivalFactor;

                            accumulatedProbability = accumulatedProbability + p_arrival;

                            // after the first cycle, the unavailability repeats the value at the same position of the first cycle
                            int stepInCycle = (int) Math.floor(timeStepNo % (tComponentLife / dt));
                            double unavailability;
                            if (timeStepNo <= stepInCycle) {
                                unavailability = accumulatedProbability;
                            } else {
                                unavailability = getF_t(stepInCycle);
                            }

                            setTransientStepResultWHQF(timeStepNo, density, h, unavailability, accumulatedProbability);
                            if(density < 0) {
                                return false;
                            } else if(h < 0.0) {
                                return false;
                            } else if(accumulatedProbability > 1.0) {
                                return false;
                            }
                        }
                    }
                break;

            case Repairable_only: {
                double unreliability = -Math.expm1(-failureRate * time);
                if(timeDependent) {
                    // time since the last test (before the first test: time since start)
                    double timeSinceLastTest = (time - this.checkT0) % this.tCheck;
                    // Java's % keeps the sign of the dividend, so before the first test the result
                    // is negative. Example: checkT0 = 100 and tCheck = 1000 give -50 at time 50,
                    // which is replaced by 50; time 1300 gives 200.
                    if (timeSinceLastTest < 0.0) {
                        timeSinceLastTest = time;
                    }
                    double exponent = -failureRate * timeSinceLastTest;
                    double density = failureRate * Math.exp(exponent);
                    double unavailability;
                    if(tRepair >= 1e-3) {
                        double repairRatio = failureRate * tRepair;
                        // With s the time since the last test, this is (1 - exp(-λs/(1+b)) +
                        // b)/(1+b). At s = 0 it equals the repair-only value b/(1+b), and as b
                        // goes to 0 it tends to 1 - e^(-λs).
                        unavailability = (-Math.expm1(exponent / (repairRatio + 1.0)) + repairRatio) / (repairRatio + 1.0);
                    } else {
                        unavailability = -Math.expm1(exponent);
                    }
                    setTransientStepResultWHQF(timeStepNo, density, failureRate, unavailability, unreliability);
                } else { // not time dependent: constant values
                    setTransientStepResultWHQF(timeStepNo, rateSteady, failureRate, unavailabilityMean, unreliability);
                }
                break;
            }

            case Preventive_Repairable: {
                double unreliability = -Math.expm1(-failureRate * time);
                if(timeDependent) {
                    double preventiveTime = time % tComponentLife;
                    // time since the last test (before the first test: time since start)
                    double timeSinceLastTest = (time - this.checkT0) % this.tCheck;
                    if (timeSinceLastTest < 0.0) {
                        timeSinceLastTest = time;
                    }
                    // time since last test or replacement, whatever happened later
                    double timeSinceRenewal = Math.min(timeSinceLastTest, preventiveTime);
                    // The component counts as renewed by whichever happened later, the last test
                    // or the last replacement.
                    double exponent = -failureRate * timeSinceRenewal;
                    double density = failureRate * Math.exp(exponent);
                    double unavailability;
                    if(tRepair >= 1e-3) {
                        double repairRatio = failureRate * tRepair;
                        unavailability = (-Math.expm1(exponent / (repairRatio + 1.0)) + repairRatio) / (repairRatio + 1.0);
                    } else {
                        unavailability = -Math.expm1(exponent);
                    }
                    setTransientStepResultWHQF(timeStepNo, density, failureRate, unavailability, unreliability);
                } else { // not time dependent: constant values
                    setTransientStepResultWHQF(timeStepNo, rateSteady, failureRate, unavailabilityMean, unreliability);
                }
                break;
            }

            default: // another case: unexpected
                return false;
        }

        // nSteps and dt come from the superclass. Results become valid only after the last step,
        // and later calls then return at the validity check.
        if(timeStepNo == nSteps-1) { // model's last time point reached
            setValuesValid();
        }
        return true;
    }




    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  component's data access functions
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** Returns mean time to failure of the renewed component. */
    public final double getMTTF_natural() {
        return mttfNatural;
    }

    /** Returns mean time to failure related to the non-safe failure probability. */
    public final double getMTTF_natural_d() {
        return mttfNaturalD;
    }

    /** Returns mean time between failures for a component that is replaced at the end of its life. */
    public final double getMTTF_preventive_d() {
        return mttfPreventiveD;
    }

    /** Returns time where the component's reliability has dropped to 0.9. */
    public final double getTb10() {
        return tb10;
    }

    /** Returns time where the probability of non-safe failures has reached 0.1. */
    public final double getTb10d() {
        return tb10d;
    }



    // ************************************************************************************************************************
    //  reliability functions
    // ************************************************************************************************************************

    /** Reliability over all failure modes. */
    final double reliability(double time) {
        // Reliabilities of independent modes multiply, which is the same as adding their
        // cumulative hazards.
        return Math.exp(-cumulativeHazard(time));
    }

    /** Reliability over non-safe failure modes. */
    private double survivalNoRepair(double time) {
        // Only non-safe modes reduce this survival probability.
        return Math.exp(-cumulativeHazardNoRepair(time));
    }

    /** Sum of hazard rates of non-safe failure modes. */
    private double hazardSum(double time) {
        double calcprob = 0.0;
        for (CFailureMode currentFailureMode: failureModes) {
            if (! currentFailureMode.safe) { // leave out safe failure modes
                calcprob = calcprob + currentFailureMode.geth(time);
            }
        }
        return calcprob;
    }

    /** Cumulative hazard over all failure modes. */
    private double cumulativeHazard(double time) {
        double calcprob = 0.0;
        for (CFailureMode currentFailureMode: failureModes) {
            calcprob = calcprob + currentFailureMode.getIntH(time);
        }
        return calcprob;
    }

    /** Cumulative hazard over non-safe failure modes. */
    private double cumulativeHazardNoRepair(double time) {
        double calcprob = 0.0;
        for (CFailureMode currentFailureMode: failureModes) {
            if (! currentFailureMode.safe) { // leave out safe failure modes
                calcprob = calcprob + currentFailureMode.getIntH(time);
            }
        }
        return calcprob;
    }


    /** Failure density over all failure modes. */
    final double failureDensity(double time) {
        double calcprob = 0.0;
        for (CFailureMode currentFailureMode: failureModes) {
            calcprob = calcprob + currentFailureMode.geth(time);
        }
        return calcprob * reliability(time);
    }

    /** Failure density of non-safe failure modes with respect to their own reliability. */
    private double failureDensityNoRepair(double time) {
        // This is the density of the non-safe modes alone, ignoring safe failures.
        return hazardSum(time) * Math.exp(-cumulativeHazardNoRepair(time));
    }

    /** Calculates the failure density of the non-safe failure modes (failures mode.safe == false)
     * with respect to the reliability over all failure modes.
     * @param time time point for density calculation
     * @return  failure density per hour
     * */
    final double repairFreeDensity(double time) {
        double calcprob = 0.0;
        for (CFailureMode currentFailureMode: failureModes) {
            if (! currentFailureMode.safe) { // leave out safe failure modes
                calcprob = calcprob + currentFailureMode.geth(time);
            }
        }
        // Unlike failureDensityNoRepair, this uses the reliability over all modes, so its integral
        // is the probability that the first failure is non-safe. Example: two constant modes with
        // equal rates, one of them safe, give a total of 0.5.
        return calcprob * reliability(time);
    }



    // ************************************************************************************************************************
    // numerical methods
    // ************************************************************************************************************************

    /** Search numerically for the time value where the function equals value (damped secant method).
     * The search stops when the absolute deviation of the function value is at most 1e-4.
     * @param F function to search value in.
     * @param value critical value to search time point.
     * @param accuracy requested accuracy (not evaluated; the fixed limit 1e-4 applies).
     * @param startTime start point of the search.
     * @return time point where the value is reached, or NaN if the search fails. */
    private static double findRoot(Function F, double value, double accuracy, double startTime) {
        double time_point = startTime;
        double value_point = F.evaluate(time_point);
        if(! Double.isFinite(value_point)) {
            return Double.NaN; // function has no finite value at start point
        }
        double difference = Math.abs(value - value_point);

        double stepFactor = 0.5; // damping of the secant step
        double timeIncrementFactor = 0.1; // relative increment for the slope estimation

        // The stop criterion is the absolute deviation of the function value, not of time.
        while(difference > 1e-04) {
            // second point for the secant slope
            double new_time;
            double new_value;
            do {
                // timeIncrementFactor is not reset between outer iterations, so the secant spacing
                // only ever shrinks.
                if(timeIncrementFactor < Double.MIN_NORMAL) {
                    return Double.NaN; // root not found
                }
                new_time = time_point + timeIncrementFactor * time_point;
                new_value = F.evaluate(new_time);
                timeIncrementFactor = timeIncrementFactor * 0.5;
            } while(!Double.isFinite(new_value));
            double slope = (new_value - value_point) / (new_time - time_point);
            // The second point is halved when its value is below 0.5 and doubled otherwise, until
            // the slope is usable.
            while(Math.abs(slope) < 1e-20) { // slope too flat: move second point
                if(new_value < 0.5) {
                    new_time = new_time * 0.5;
                } else {
                    new_time = new_time * 2.0;
                }
                if(!Double.isFinite(new_value = F.evaluate(new_time))) {
                    return Double.NaN; // root not found
                }
                slope = (new_value - value_point) / (new_time - time_point);
            }
            // secant step, damped until the deviation does not increase
            while(true) {
                // As stepFactor shrinks, next_time approaches time_point, whose deviation equals
                // difference. The step is then accepted, so this loop ends. After an accepted step
                // the damping is relaxed again, up to a full secant step.
                double next_time = time_point + stepFactor * (value - value_point) / slope;
                double next_value = F.evaluate(next_time);
                double next_difference = Math.abs(value - next_value);
                if(!(next_difference > difference) && !(next_time <= 0.0) && !Double.isNaN(next_time)
                        && !Double.isInfinite(next_time) && !Double.isNaN(next_value)) {
                    time_point = next_time;
                    value_point = next_value;
                    difference = next_difference;
                    stepFactor = stepFactor * 2.0;
                    if(stepFactor > 1.0) {
                        stepFactor = 1.0;
                    }
                    break;
                }
                stepFactor = stepFactor * 0.5;
            }
        }
        return time_point;
    }


    /** The method brackets a root for the function by decades starting at 1.
     * First value is lower limit of the root, second value is upper limit of the root.
     * @param F Function with root.
     * @param value Value to be reached by root.
     * @param raising not evaluated.
     * @return Bracket around root.
     */
    private static double[] bracketRoot(Function F, double value, boolean raising) {
        double[] root = new double[2];
        int status_root_search;
        double x0 = 1;
        // This assumes F decreases with time, as reliability does: a value above the target at t =
        // 1 means the root lies later.
        if(F.evaluate(x0) > value) {
            status_root_search = 0; // search upwards
        }
        else {
            status_root_search = 1; // search downwards
        }
        while(true) {
            double x1;
            if(status_root_search == 0) {
                x1 = x0 * 10;
            }
            else {
                x1 = x0 * 0.1;
            }
            if(Double.isInfinite(x1)) { // the value is never reached: no bracket
                root[0] = root[1] = Double.NaN;
                return root;
            }
            if(status_root_search == 1) {
                if(F.evaluate(x1) > value) {
                    root[0] = x1;
                    root[1] = x0;
                    return root;
                }
                x0 = x1;
            } else {
                if(F.evaluate(x1) < value) {
                    root[0] = x0;
                    root[1] = x1;
                    return root;
                }
                x0 = x1;
            }
        }
    }



    /** Bisection of an interval to find the time where the function reaches the value.
     * @param F Function with root.
     * @param value Value to be reached by root.
     * @param accuracy Accuracy of the function value.
     * @param x1 Limit point 1.
     * @param x2 Limit point 2.
     * @return Approximate root with given accuracy, else NaN.
     */
    private static double bisectRoot(Function F, double value, double accuracy, double x1, double x2) {
        double f = F.evaluate(x1) - value;
        if(f == 0) {
            return x1;
        }
        double fmid = F.evaluate(x2) - value;
        if(fmid == 0) {
            return x2;
        }
        // A bracket without a sign change returns NaN, and that NaN then ends up in timePoints.
        if(Math.signum(f) == Math.signum(fmid)) {
            return Double.NaN; // same sign, no root in interval
        }

        double xmid = 0.5 * (x1 + x2);
        fmid = F.evaluate(xmid) - value;
        // The accuracy applies to the function value. f is updated only when the lower limit
        // moves, so it always holds the sign at x1.
        while(Math.abs(fmid) > accuracy) {
            // correct interval so that zero lies within it:
            if(Math.signum(fmid) == Math.signum(f)) {
                x1 = xmid;
                f = fmid;
            } else {
                x2 = xmid;
            }

            // calculate new middle point and its value:
            xmid = 0.5 * (x1 + x2);
            fmid = F.evaluate(xmid) - value;
        }

        return xmid;
    }


    /**
     * A component references no other models or basic events, so all link and usage queries below
     * are empty.
     */
    @Override
    public final boolean hasLinkTo(CModel model) {
        return false;
    }

    @Override
    public final boolean hasReferenceTo(CGenericBasicEvent gbe) {
        return false;
    }

    @Override
    public final void updateBEsNameReminders() {
        // nothing to do for a component
    }

    @Override
    public final HashSet getLocallyUsedGBEs() {
        return new HashSet<>(); // return empty HashSet
    }

    @Override
    public final HashSet getLocallyUsedGBEs(CLibrary library) {
        return new HashSet<>(); // return empty HashSet
    }

    public final HashSet getAllUsedGBEs() {
        return new HashSet<>(); // return empty HashSet
    }

    @Override
    public final HashSet getImpGBEs() {
        return new HashSet<>(); // return empty HashSet
    }

    @Override
    public final HashSet getImpBEs() {
        return new HashSet<>(); // return empty HashSet
    }

    @Override
    public final String updateGBEreferences() {
        return ""; // nothing to update
    }

    @Override
    public final HashSet getLocallyLinkedSystemModels() {
       return new HashSet<>(); // return empty HashSet
    }


    /** Restores all maintenance data; one record serves every maintenance data setter. */
    static final class DataChangeUndo implements IUndo {
        private final CComponent component;
        private final double savedLife;
        private final boolean savedRepairable;
        private final double savedCheck;
        private final double savedCheckT0;
        private final double savedRepair;

        DataChangeUndo(CComponent component) {
            this.component = component;
            savedLife = component.tComponentLife;
            savedRepairable = component.repairable;
            savedCheck = component.tCheck;
            savedCheckT0 = component.checkT0;
            savedRepair = component.tRepair;
        }

        @Override
        public void undo() {
            component.tComponentLife = savedLife;
            component.repairable = savedRepairable;
            component.tCheck = savedCheck;
            component.checkT0 = savedCheckT0;
            component.tRepair = savedRepair;
            component.setChanged();
            component.resetP();
        }
    }

    /** Restores the list of failure modes as it was before an add or remove. */
    static final class StructureChangeUndo implements IUndo {
        private final CComponent component;
        private final ArrayList<CFailureMode> savedModes;

        StructureChangeUndo(CComponent component) {
            this.component = component;
            savedModes = new ArrayList<>(component.failureModes);
        }

        @Override
        public void undo() {
            component.failureModes.clear();
            component.failureModes.addAll(savedModes);
            component.setChanged();
            component.resetP();
        }
    }

}
