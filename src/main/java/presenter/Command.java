package presenter;

import java.util.ArrayList;

import model.EditReturn;

/**
 * An undoable edit of a member. All commands share one history, so undo and redo follow the order
 * of the edits across all members of the project.
 */
public abstract class Command {
	/**
	 * Shown in the status line when the command is undone or redone, e.g. "add case."
	 */
	String description = "";
	/**
	 * The member the edit was made in; undo and redo show this member.
	 */
	final ProjectMemberPresenter ownerPresenter;

	private static final ArrayList<Command> history = new ArrayList<Command>();
	/**
	 * Number of commands in the history that are done; the ones after them can be redone.
	 */
	private static int doneCount = 0;

	protected Command(ProjectMemberPresenter owner) {
		ownerPresenter = owner;
	}

	/**
	 * Does the edit; also called again for a redo.
	 */
	public abstract EditReturn execute();

	public abstract void unexecute();

	/**
	 * Appends an executed command. The commands that could have been redone are dropped.
	 */
	static void add(Command c) {
		history.subList(doneCount, history.size()).clear();
		history.add(c);
		doneCount = history.size();
	}

	/**
	 * @return the last done command, or null
	 */
	static Command getLast() {
		return doneCount > 0 ? history.get(doneCount - 1) : null;
	}

	/**
	 * @return the command a redo would do again, or null
	 */
	static Command getNext() {
		return doneCount < history.size() ? history.get(doneCount) : null;
	}

	static boolean isUndoPossible() {
		return doneCount > 0;
	}

	static boolean isRedoPossible() {
		return doneCount < history.size();
	}

	/**
	 * @return the command undone, or null if there is none
	 */
	static Command undo() {
		if (!isUndoPossible()) {
			return null;
		}
		Command c = history.get(--doneCount);
		c.unexecute();
		return c;
	}

	/**
	 * @return the command redone, or null if there is none
	 */
	static Command redo() {
		if (!isRedoPossible()) {
			return null;
		}
		Command c = history.get(doneCount++);
		c.execute();
		return c;
	}

	static void clear() {
		history.clear();
		doneCount = 0;
	}
}
