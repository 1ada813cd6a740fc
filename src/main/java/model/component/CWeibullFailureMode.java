/*
 * Implements a failure mode whose reliability follows a Weibull law with rate lambda, shape k and
 * start time t0: R(t) = exp(-(lambda(t - t0))^k) for t at or after t0, and 1 before. The
 * parameters are saved as LAMBDA, K, T0 and DEFINED_BY_TB10 data entries after the base class
 * entries, and are read back from them. Lambda is either set directly or derived from tb10, the
 * time at which R reaches 0.9 when t0 is 0; a flag records which. The setters keep tb10, k and t0
 * consistent with each other. Each accepted change records a DataChangeUndo of all four fields and
 * calls owningModel.resetP().
 */
package model.component;

import java.util.List;

import model.CEvent$ConstructionStates;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

public final class CWeibullFailureMode extends CFailureMode {
    double lambda = 0.001;
    double shape = 1.0;
    double startTime = 0.0;
    /**
     * True when lambda came from setTb10. In that case setK recomputes lambda so tb10 stays fixed,
     * and setT0 refuses any new value; setLambda clears the flag.
     */
    boolean definedByTb10 = false;

    private CWeibullFailureMode(final CWeibullFailureMode original) {
        super(original);
        this.lambda = original.lambda;
        this.shape = original.shape;
        this.startTime = original.startTime;
        this.definedByTb10 = original.definedByTb10;
        this.status = original.status;
    }

    public CWeibullFailureMode(final CSystemModel owningModel) {
        super(owningModel);
    }

    CWeibullFailureMode(final CSystemModel owningModel, final Element xmlEvent, final Namespace saveNS,
            final IVisParamsLoader loader) {
        super(owningModel, xmlEvent, saveNS, loader);

        // Same NOK-first guard as the base constructor: a base failure is passed straight through,
        // and only a complete read sets OK.
        if (this.status == CEvent$ConstructionStates.NOK) {
            return;
        } else {
            this.status = CEvent$ConstructionStates.NOK;
        }

        List<Element> listData;

        listData = xmlEvent.getChildren("data", saveNS);

        if (listData.isEmpty()) { // => construction failed!
            LoaderInfoString.addText("Error: In Component " + owningModel.getName() +
                ": Event " + this.name + " has no data.");
            return;
        }

        String str;

        // Base keys such as SAFE fall to default here. Non-numeric text for LAMBDA, K or T0 makes
        // Double.parseDouble throw NumberFormatException out of the constructor.
        for (final Element dataElem : listData) {
            if ((str = dataElem.getAttributeValue("key")) != null) {
                switch (str.toUpperCase()) {
                case "LAMBDA":
                    this.lambda = Double.parseDouble(dataElem.getText());
                    break;
                case "K":
                    this.shape = Double.parseDouble(dataElem.getText());
                    break;
                case "T0":
                    this.startTime = Double.parseDouble(dataElem.getText());
                    break;
                case "DEFINED_BY_TB10":
                    this.definedByTb10 = Boolean.parseBoolean(dataElem.getText());
                    break;
                default:
                    break;
                }
            }
        }

        this.status = CEvent$ConstructionStates.OK;

    }

    @Override
    public final Element toElement(final Namespace saveNS) {
        final Element xml = super.toElement(saveNS, "Weibull_Event");

        Element xmlChild = new Element("data", saveNS);
        xmlChild.setAttribute("key", "LAMBDA");
        xmlChild.setText(Double.toString(this.lambda));
        xml.addContent(xmlChild);

        xmlChild = new Element("data", saveNS);
        xmlChild.setAttribute("key", "K");
        xmlChild.setText(Double.toString(this.shape));
        xml.addContent(xmlChild);

        xmlChild = new Element("data", saveNS);
        xmlChild.setAttribute("key", "T0");
        xmlChild.setText(Double.toString(this.startTime));
        xml.addContent(xmlChild);

        xmlChild = new Element("data", saveNS);
        xmlChild.setAttribute("key", "DEFINED_BY_TB10");
        xmlChild.setText(Boolean.toString(this.definedByTb10));
        xml.addContent(xmlChild);

        this.resetChanged();
        return xml;
    }

    @Override
    public final CWeibullFailureMode duplicate() {
        return new CWeibullFailureMode(this);
    }


    public final EditReturn setLambda(final double newLambda) {
        if (newLambda == this.lambda) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        final CWeibullFailureMode.DataChangeUndo undo = new DataChangeUndo(this);

        this.lambda = newLambda;
        // A lambda entered directly no longer follows from a tb10 value, so the flag is cleared.
        this.definedByTb10 = false;

        this.setChanged();
        this.owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

    public final double getLambda() {
        return this.lambda;
    }

    public final EditReturn setK(final double newK) {
        if (newK == this.shape) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        final CWeibullFailureMode.DataChangeUndo undo = new DataChangeUndo(this);

        // getTb10 must run before shape changes so that it reflects the old k and lambda; lambda
        // is then recomputed for the new k at the same tb10. Example: tb10 1000 with new k 2 gives
        // lambda = sqrt(0.10536) / 1000 ≈ 3.246e-4.
        if (this.definedByTb10) {
            final double tb10 = this.getTb10();
            this.lambda = Math.pow(-Math.log(0.9), 1.0 / newK) / tb10;
        }
        this.shape = newK;

        this.setChanged();
        this.owningModel.resetP();

        EditReturn result;
        // A positive t0 is not kept with k < 1, the same rule setT0 enforces, so t0 is zeroed and
        // a warning is returned. The undo taken earlier still restores the old t0.
        if (this.startTime > 0.0 && this.shape < 1.0) {
            this.startTime = 0.0;
            result =
                new EditReturn(EditReturn$Editcodes.CHANGED, "Warning: t0 set to 0.", undo);
        } else {
            result = new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
        }
        return result;
    }

    public final double getK() {
        return this.shape;
    }

    public final EditReturn setT0(final double newT0) {
        if (newT0 == this.startTime) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }

        // Both checks run before the undo is created, so a refused edit changes nothing and leaves
        // no undo.
        if (this.definedByTb10) { // t0 can only be set to 0 because of tb10
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
                "Error: t0 must be 0 in order to define Weibull parameters by tb10.", null);
        }
        if (this.shape < 1.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: For k < 1.0, t0 must be 0.", null);
        }
        final CWeibullFailureMode.DataChangeUndo undo = new DataChangeUndo(this);

        this.startTime = newT0;

        this.setChanged();
        this.owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

    public final double getT0() {
        return this.startTime;
    }

    // determines and sets lambda
    public final EditReturn setTb10(final double newTb10) {
        // There is no NOT_CHANGED shortcut: this returns CHANGED unless t0 > 0 refuses it.
        if (this.startTime > 0.0) {
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
                "Error: t0 must be 0 in order to define Weibull parameters by tb10.", null);
        }
        final CWeibullFailureMode.DataChangeUndo undo = new DataChangeUndo(this);

        // A shape of 1 or less is replaced by 3 before lambda is derived. Example: setTb10(1000)
        // with k = 1 sets k = 3 and lambda = 0.10536^(1/3) / 1000 ≈ 4.72e-4, so R(1000) =
        // exp(-0.10536) = 0.9.
        if (shape <= 1.0) {
            this.shape = 3.0;
        }
        this.lambda = Math.pow(-Math.log(0.9), 1.0 / shape) / newTb10;
        this.definedByTb10 = true;

        this.setChanged();
        this.owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

    // returns -1, if t0 > 0 --> tb10 not defined
    public final double getTb10() {
        if (this.startTime > 0.0) {
            return -1.0;
        } else {
            // Solves R(t) = 0.9 for t with t0 = 0: (lambda t)^k = -ln 0.9, so t = (-ln 0.9)^(1/k)
            // / lambda. Example: lambda 0.001 and k 1 give about 105.4.
            return Math.pow(-Math.log(0.9), 1.0 / this.shape) / this.lambda;
        }
    }

    public final boolean isDefinedByTb10() {
        return this.definedByTb10;
    }

    @Override
    public final double getR(final double t) {
        if (t < this.startTime) {
            return 1.0;
        } else {
            // Example: lambda 0.001, k 1 and t0 0 give exp(-1) ≈ 0.368 at t = 1000; this equals
            // exp(-getIntH(t)).
            return Math.exp(-Math.pow(this.lambda * (t - this.startTime), this.shape));
        }
    }

    @Override
    public final double geth(final double t) {
        if (t < this.startTime) {
            return 0.0;
        } else {
            // Hazard rate, the derivative of getIntH. With k = 1 it is the constant lambda. With k
            // < 1 it grows without bound as t approaches t0, and at t = t0 exactly Math.pow(0,
            // negative) yields infinity.
            return this.lambda * this.shape *
                   Math.pow(this.lambda * (t - this.startTime), this.shape - 1.0);
        }
    }

    @Override
    public final double getIntH(final double t) {
        if (t < this.startTime) {
            return 0.0;
        } else {
            // Cumulative hazard counted from t0. It is zero before t0, consistent with getR
            // returning 1 there.
            return Math.pow(this.lambda * (t - this.startTime), this.shape);
        }
    }

    @Override
    public final double getStartTime() {
        return this.startTime;
    }

    @Override
    public final double getEndTime() {
        // The Weibull law sets no upper limit on when the failure can occur.
        return Double.POSITIVE_INFINITY;
    }

    /** Restores lambda, k, t0 and the tb10 flag, which setK and setTb10 change together. */
    static final class DataChangeUndo implements IUndo {
        private final CWeibullFailureMode failureMode;
        private final double savedLambda;
        private final double savedShape;
        private final double savedStartTime;
        private final boolean savedDefinedByTb10;

        DataChangeUndo(final CWeibullFailureMode failureMode) {
            this.failureMode = failureMode;
            savedLambda = failureMode.lambda;
            savedShape = failureMode.shape;
            savedStartTime = failureMode.startTime;
            savedDefinedByTb10 = failureMode.definedByTb10;
        }

        @Override
        public void undo() {
            // Writes the fields directly, bypassing the setters' checks and the tb10
            // recomputation, so the exact prior combination comes back.
            failureMode.lambda = savedLambda;
            failureMode.shape = savedShape;
            failureMode.startTime = savedStartTime;
            failureMode.definedByTb10 = savedDefinedByTb10;
            failureMode.setChanged();
            failureMode.owningModel.resetP();
        }
    }

}
