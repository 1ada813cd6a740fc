/*
 * Undoable command that applies one edit to a component or its part: a rename, an input fail type,
 * an output level or an output fail function. The constructor used fixes which one field is
 * non-null, and execute checks them in that order, maps a button enum value onto the matching
 * model enum and calls the model setter. The IUndo returned by the model is stored, and unexecute
 * replays it, so unexecute depends on execute having run first. Both directions reselect the part
 * and refresh properties and the whole view.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.architecture.Input;
import model.architecture.LogicFailFunction;
import model.architecture.Output;

import view.MainWindow;

class ArchitecturePresenter$ChangeComponentCommand extends Command {

	private ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter;

	private ArchitecturePresenter$CompStringValues stringValues;

	private String text;

	private ArchitecturePresenter$InputFailTypeButtons inputFailTypeButtons;

	private ArchitecturePresenter$OutputLevelButtons outputLevelButtons;

	private LogicFailFunction failFunction;

	/**
	 * Set only by execute from the model result, and used by unexecute.
	 */
	private IUndo undo;

	private ArchitecturePresenter presenter;

	ArchitecturePresenter$ChangeComponentCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter, ArchitecturePresenter$CompStringValues stringValues, String text) {
		super(presenter);
		this.presenter = presenter;
		description = "change component parameter.";
		this.partPresenter = partPresenter;
		this.stringValues = stringValues;
		inputFailTypeButtons = null;
		outputLevelButtons = null;
		failFunction = null;
		this.text = text;
	}

	/**
	 * The part must be an Input, since execute casts it.
	 */
	ArchitecturePresenter$ChangeComponentCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter, ArchitecturePresenter$InputFailTypeButtons inputFailTypeButtons) {
		super(presenter);
		this.presenter = presenter;
		description = "change input fail type.";

		this.partPresenter = partPresenter;
		stringValues = null;
		this.inputFailTypeButtons = inputFailTypeButtons;
		outputLevelButtons = null;
		failFunction = null;
		text = null;
	}

	/**
	 * The part must be an Output, since execute casts it.
	 */
	ArchitecturePresenter$ChangeComponentCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter, ArchitecturePresenter$OutputLevelButtons outputLevelButtons) {
		super(presenter);
		this.presenter = presenter;
		description = "change output level.";

		this.partPresenter = partPresenter;
		stringValues = null;
		inputFailTypeButtons = null;
		this.outputLevelButtons = outputLevelButtons;
		failFunction = null;
		text = null;
	}

	/**
	 * The part must be an Output; the function is passed straight to its setter.
	 */
	ArchitecturePresenter$ChangeComponentCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter, LogicFailFunction failFunction) {
		super(presenter);
		this.presenter = presenter;
		description = "change output fail function.";

		this.partPresenter = partPresenter;
		stringValues = null;
		inputFailTypeButtons = null;
		outputLevelButtons = null;
		this.failFunction = failFunction;
		text = null;
	}

	@Override
	public EditReturn execute() {
		EditReturn er;
		if (stringValues != null)
			switch (stringValues) {
				case COMPNAME :
					er = partPresenter.compPresenter.component.setName(text);
					break;
				case PARTNAME :
					er = partPresenter.part.setPartName(text);
					break;
				default :
					er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No method implemented (Software error).", null);
					break;
			}
		else
			if (inputFailTypeButtons != null) {
				// A part that is not an Input throws ClassCastException here.
				Input input = (Input) partPresenter.part;
				switch (inputFailTypeButtons) {
					default :
						er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Unknown net fail type (Software error).", null);
						break;
					case NOSAFE :
						er = input.setFailType(Input.FailTypes.NO_SAFE);
						break;
					case NODANG :
						er = input.setFailType(Input.FailTypes.NO_DANG);
						break;
					case SAFELOW :
						er = input.setFailType(Input.FailTypes.LOW_SAFE);
						break;
					case SAFEHIGH :
						er = input.setFailType(Input.FailTypes.HIGH_SAFE);
						break;
					case SAFEOPEN :
						er = input.setFailType(Input.FailTypes.OPEN_SAFE);
						break;
					case SAFELOWOPEN :
						er = input.setFailType(Input.FailTypes.LOW_OPEN_SAFE);
						break;
					case SAFEHIGHOPEN :
						er = input.setFailType(Input.FailTypes.HIGH_OPEN_SAFE);
						break;
				}
			} else
				if (outputLevelButtons != null) {
					Output output = (Output) partPresenter.part;
					switch (outputLevelButtons) {
						default :
							er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Unknown output level (Software error).", null);
							break;
						case STRONG_HIGH :
							er = output.setLevel(Output.OutputLevelTypes.STRONG_HIGH);
							break;
						case STRONG_LOW :
							er = output.setLevel(Output.OutputLevelTypes.STRONG_LOW);
							break;
						case WEAK_HIGH :
							er = output.setLevel(Output.OutputLevelTypes.WEAK_HIGH);
							break;
						case WEAK_LOW :
							er = output.setLevel(Output.OutputLevelTypes.WEAK_LOW);
							break;
						case WEAK_UNKNOWN :
							er = output.setLevel(Output.OutputLevelTypes.WEAK_UNKNOWN);
							break;
					}
				} else {
					// With no field set, an OP_NOT_POSS result returns before any status, undo or
					// view update, so undo stays unset.
					if (failFunction != null) {
						er = ((model.architecture.Output) partPresenter.part).setFailFunction(failFunction);
					} else
						return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
				}
		MainWindow.setStatusText(er.text);
		undo = er.getUndo();
		// The component is refreshed only when the model reports a change, but reselection and
		// view updates happen in every case that reaches here.
		if (er.isChanged())
			partPresenter.compPresenter.refresh();
		presenter.selectPart(partPresenter);
		presenter.updateProperties();
		presenter.updateEverything();
		return er;
	}

	@Override
	public void unexecute() {
		// Reverts through the model's undo and then reselects the part so the property view shows
		// the restored value.
		undo.undo();
		presenter.selectPart(partPresenter);
		presenter.updateProperties();
		presenter.updateEverything();
	}

}
