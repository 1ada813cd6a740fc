/*
 * Undoable command that switches whether a part presenter shows the component name or the part
 * name. It changes only presenter flags, so execute reports CHANGED_NO_UNDO and unexecute restores
 * the flag itself. The old value is captured in the constructor, so undo returns the flag to its
 * value when the command was built.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;

class ArchitecturePresenter$ChangeComponentPartPresenterCommand extends Command {

	private ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter;

	private ArchitecturePresenter$CompBoolValues boolValues;

	private boolean value;

	private boolean previous;

	private ArchitecturePresenter presenter;

	ArchitecturePresenter$ChangeComponentPartPresenterCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter partPresenter, ArchitecturePresenter$CompBoolValues boolValues, boolean value) {
		super(presenter);
		this.presenter = presenter;
		description = "change show component/part name.";

		this.partPresenter = partPresenter;
		this.boolValues = boolValues;
		this.value = value;

		// Null or unlisted flags store false, and unexecute ignores them.
		if (this.boolValues != null) {
			switch (this.boolValues) {
				default :
					previous = false;
					break;
				case SHOWCOMPNAME :
					previous = partPresenter.showCompName;
					break;
				case SHOWPARTNAME :
					previous = partPresenter.showPartName;
					break;
			}
		} else
			previous = false;
	}
	@Override
	public EditReturn execute() {

		// A null flag changes nothing but still refreshes and reports CHANGED_NO_UNDO.
		if (boolValues != null)
			switch (boolValues) {
				default :
					return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No method implemented (Software error).", null);
				case SHOWCOMPNAME :
					partPresenter.showCompName = value;
					break;
				case SHOWPARTNAME :
					partPresenter.showPartName = value;
					break;
			}

		presenter.updateProperties();
		presenter.updateEverything();
		return new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
	}

	@Override
	public void unexecute() {
		// Unlike execute, undo reselects the part before restoring the flag.
		presenter.selectPart(partPresenter);
		if (boolValues != null)
			switch (boolValues) {
				default :
					break;
				case SHOWCOMPNAME :
					partPresenter.showCompName = previous;
					break;
				case SHOWPARTNAME :
					partPresenter.showPartName = previous;
					break;
			}

		presenter.updateProperties();
		presenter.updateEverything();
	}

}
