/*
 * Holds what every failure mode of a component shares: a name, multilingual descriptions, a safe
 * flag, and the abstract reliability functions that subclasses supply. toElement writes the name
 * attribute, an intlDescriptions element, a legacy desc element and a SAFE data entry, and the XML
 * constructor reads them back. Each setter returns an EditReturn. When the value really changes,
 * the EditReturn carries an undo object holding the field's prior value; an unchanged value gives
 * NOT_CHANGED and no undo.
 */
package model.component;

import java.util.List;

import model.CEvent;
import model.CEvent$ConstructionStates;
import model.CIntlDescriptions;
import model.CProject;
import model.CSystemModel;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.IVisParamsLoader;
import model.LoaderInfoString;

import org.jdom2.Element;
import org.jdom2.Namespace;

public abstract class CFailureMode extends CEvent {
    String name = "Failuremode";
    private CIntlDescriptions descriptions = new CIntlDescriptions();
    boolean safe = false;

    /**
     * Used by duplicate(). The status is copied too, so the duplicate reports the same
     * construction state as its source.
     */
    CFailureMode(final CFailureMode original){
        super(original);
        this.name = original.name;
        this.descriptions = new CIntlDescriptions(original.descriptions);
        this.safe = original.safe;
        this.status = original.status;
    }

    public CFailureMode(final CSystemModel owningModel) {
        super(owningModel);
    }

    CFailureMode(final CSystemModel owningModel, final Element xmlEvent, final Namespace saveNS,
            final IVisParamsLoader loader) {
        super(owningModel, xmlEvent, saveNS, loader);
        // Marks NOK up front so that any early return below leaves the event flagged as failed. OK
        // is set only at the very end, and subclass constructors check status after this returns.
        if (this.status == CEvent$ConstructionStates.NOK) {
            return;
        } else {
            this.status = CEvent$ConstructionStates.NOK;
        }

        String str;

        if ((str = xmlEvent.getAttributeValue("name")) != null) {
            this.name = str;
        }

        Element xmlElem;

        xmlElem = xmlEvent.getChild("intlDescriptions", CProject.getCommonNamespace());
        if (xmlElem != null) {
            this.descriptions = new CIntlDescriptions(xmlElem);
        } else { // old file format
            // Only reached when intlDescriptions is absent, so a file holding both takes the
            // multilingual form.
            xmlElem = xmlEvent.getChild("desc", saveNS);
            if (xmlElem != null) {
                this.descriptions.setFirstDescription(xmlElem.getText());
            }
        }

        List<Element> listData;

        listData = xmlEvent.getChildren("data", saveNS);

        // At least one data entry is required. The message names the component and the event, and
        // status stays NOK.
        if (listData.isEmpty()) { // => construction failed!
            LoaderInfoString.addText("Error: In Component " + owningModel.getName() +
                ": Event " + this.name + " has no data.");
            return;
        }

        // Keys are upper-cased before matching, so safe and SAFE both match. Subclass keys fall to
        // default here and are read by the subclass constructor. Boolean.parseBoolean gives false
        // for any text other than true in any case, and a repeated key lets the last entry win.
        for (final Element dataElem : listData) {
            if ((str = dataElem.getAttributeValue("key")) != null) {
                switch (str.toUpperCase()) {
                case "SAFE":
                    this.safe = Boolean.parseBoolean(dataElem.getText());
                    break;
                default:
                    break;
                }
            }
        }

        this.status = CEvent$ConstructionStates.OK;

    }

    @Override
    public Element toElement(final Namespace saveNS, final String elementName) {
        final Element xml = super.toElement(saveNS, elementName);

        xml.setAttribute("name", this.name);

        xml.addContent(descriptions.marshalToXml());

        // for compatibility with the old file format
        Element xmlChild = new Element("desc", saveNS);
        xmlChild.setText(this.descriptions.getFirstDescription());
        xml.addContent(xmlChild);

        xmlChild = new Element("data", saveNS);
        xmlChild.setAttribute("key", "SAFE");
        xmlChild.setText(Boolean.toString(this.safe));
        xml.addContent(xmlChild);

        // Clears the changed flag as part of writing; a subclass toElement resets it again after
        // appending its own entries.
        this.resetChanged();
        return xml;
    }

    public abstract Element toElement(final Namespace saveNS);

    public abstract CFailureMode duplicate();

    public EditReturn setName(final String newName) {

        // A null newName throws NullPointerException here. An equal name records no undo step.
        if (newName.equals(this.name)) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        // Built before the assignment so it captures the old name.
        final CFailureMode.NameChangeUndo undo = new NameChangeUndo(this);

        // Do change
        this.name = newName;
        this.setChanged();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public final String getDescription(final String language) {
        return descriptions.getDescription(language);
    }

    // returns true, if description could be set
    public final boolean setDescription(final String language, final String newDesc) {
        // setChanged runs only when the descriptions accept the value, so a rejected language or
        // text leaves the change flag untouched.
        if (this.descriptions.setDescription(language, newDesc)) {
            this.setChanged();
            return true;
        } else {
            return false;
        }
    }

    public EditReturn setSafe(final boolean newSafe) {
        if (this.safe == newSafe) {
            return new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
        }
        final CFailureMode.SafeChangeUndo undo = new SafeChangeUndo(this);

        this.safe = newSafe;
        this.setChanged();
        // Unlike a name change, toggling safe also calls owningModel.resetP(), and SafeChangeUndo
        // does the same.
        this.owningModel.resetP();
        return new EditReturn(EditReturn$Editcodes.CHANGED, "", undo);
    }

    public boolean isSafe() {
        return this.safe;
    }

    /**
     * Survival probability at time t; the Weibull subclass returns exp(-getIntH(t)) from t0 on.
     */
    public abstract double getR(final double t);

    public abstract double geth(final double t);

    // Integral of h(t)
    public abstract double getIntH(final double t);

    // should return the time, with which the event can first occur - before that r(t) == 1
    public abstract double getStartTime();

    // should return the end of the time span in which the event can occur
    public abstract double getEndTime();

    /** Restores the name of a failure mode. */
    static final class NameChangeUndo implements IUndo {
        private final CFailureMode failureMode;
        private final String savedName;

        NameChangeUndo(final CFailureMode failureMode) {
            this.failureMode = failureMode;
            this.savedName = failureMode.name;
        }

        @Override
        public void undo() {
            // Writes the field directly rather than through setName, so undoing records no further
            // undo step.
            failureMode.name = savedName;
            failureMode.setChanged();
        }
    }

    /** Restores the safe flag of a failure mode and resets the owner's results. */
    static final class SafeChangeUndo implements IUndo {
        private final CFailureMode failureMode;
        private final boolean savedSafe;

        SafeChangeUndo(final CFailureMode failureMode) {
            this.failureMode = failureMode;
            this.savedSafe = failureMode.safe;
        }

        @Override
        public void undo() {
            failureMode.safe = savedSafe;
            failureMode.setChanged();
            failureMode.owningModel.resetP();
        }
    }

}
