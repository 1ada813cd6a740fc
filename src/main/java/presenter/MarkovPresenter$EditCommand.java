package presenter;

import java.util.function.Supplier;

import model.EditReturn;
import model.IUndo;

import view.MainWindow;

/**
 * An edit of a Markov model through one of the model's undoable edits. Redo does the edit again;
 * undo runs the undo record of the last execution and selects again what was selected before.
 */
class MarkovPresenter$EditCommand extends Command {
	private final MarkovPresenter presenter;
	private final Supplier<EditReturn> edit;
	private final Object selectionBefore, selectionAfter;
	private IUndo undoAction;

	MarkovPresenter$EditCommand(MarkovPresenter p, String description, Supplier<EditReturn> edit, Object selectionAfter) {
		super(p);
		this.presenter = p;
		this.description = description;
		this.edit = edit;
		this.selectionBefore = p.getSelection();
		this.selectionAfter = selectionAfter;
	}

	@Override
	public EditReturn execute() {
		EditReturn r = edit.get();
		MainWindow.setStatusText(r.text);
		undoAction = r.getUndo();
		if (r.isChanged()) {
			presenter.modelChanged();
			presenter.select(selectionAfter);
		} else {
			// a refused value in the panel gives way to the kept one
			presenter.updateEverything();
		}
		return r;
	}

	@Override
	public void unexecute() {
		if (undoAction != null) {
			undoAction.undo();
		}
		presenter.modelChanged();
		presenter.select(selectionBefore);
	}
}
