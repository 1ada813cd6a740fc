package presenter;

import java.util.function.Supplier;

import model.EditReturn;
import model.IUndo;

/**
 * An edit of a library (a generic basic event added, removed or changed) or of a model's element
 * that takes a generic basic event. The edit is done again for a redo; its undo record is kept
 * for the undo.
 */
class LibraryPresenter$ChangeLibraryCommand extends Command {
	private final Supplier<EditReturn> edit;
	private IUndo undoAction;

	LibraryPresenter$ChangeLibraryCommand(ProjectMemberPresenter m, String description, Supplier<EditReturn> edit) {
		super(m);
		this.description = description;
		this.edit = edit;
	}

	@Override
	public EditReturn execute() {
		EditReturn r = edit.get();
		undoAction = r.getUndo();
		changed();
		return r;
	}

	@Override
	public void unexecute() {
		if (undoAction != null) {
			undoAction.undo();
		}
		changed();
	}

	/**
	 * A model that was edited is marked changed, so it is saved; a library marks itself.
	 */
	private void changed() {
		if (ownerPresenter instanceof ProjectModelPresenter) {
			((ProjectModelPresenter) ownerPresenter).modelChanged();
		}
	}
}
