package presenter;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.event.ChangeListener;

import model.CGenericBasicEvent;
import model.CPackage;
import model.CProject;

import view.MainWindow;

/**
 * Base of every project member shown in the project tree and in a tab: its file, its changed
 * state, its part in the undo history and the actions the menus and shortcuts pass to it.
 */
public abstract class ProjectMemberPresenter implements ChangeListener {

	/**
	 * ID of the generic basic event marked in all members; -1 if none.
	 */
	public static int markedGBEID = -1;

	/**
	 * True while the controls are filled from the member, so their handlers do not take the
	 * values as edits.
	 */
	boolean updatingControls = false;
	/**
	 * The member's file; it is set again when the project is saved to another folder.
	 */
	File file;
	/**
	 * True if the member has changes that are not saved.
	 */
	boolean modified = false;
	/**
	 * Set by the constructors; a presenter whose creation failed is not added to the project.
	 */
	boolean creationSucceeded = false;

	/**
	 * @param file the member's file
	 * @param isNew true for a new member, which has no file yet; false to load the file
	 */
	ProjectMemberPresenter(File file, boolean isNew) {
		this.file = file;
		modified = isNew;
		creationSucceeded = isNew || (file != null && file.canRead());
	}

	/////////////////////////
	// What each member type provides

	public abstract String getFileNameExtension();

	/**
	 * @return the name of the member type, as used in dialogs and menus, e.g. "Event tree"
	 */
	public abstract String getPresenterTypeDialogString();

	public abstract String getMemberName();

	public abstract CPackage getPackage();

	/**
	 * @return the component shown in the member's tab
	 */
	public abstract Component getGraphicComponent();

	/**
	 * Called when another member becomes the active one.
	 */
	public abstract void lostActivePresenter();

	public abstract void setSelectedGBE(CGenericBasicEvent gbe);

	public abstract CGenericBasicEvent getSelectedGBE();

	public abstract void delete();

	/**
	 * @return non-null if something can be pasted afterwards
	 */
	public abstract String cut();

	/**
	 * @return non-null if something can be pasted afterwards
	 */
	public abstract String copy();

	public abstract void paste();

	abstract void updateEnables();

	abstract void updatePropertiesPanel();

	abstract void updateGraphicsPanel();

	abstract void adjustSelectionToMarkedGBE();

	/**
	 * Reads the member again from its file.
	 * @return false if that failed
	 */
	abstract boolean reload();

	/**
	 * Writes the member to its file and clears its changed state.
	 * @return false if that failed
	 */
	abstract boolean save();

	/**
	 * Called after the member has been saved.
	 */
	abstract void afterSave();

	/**
	 * Clears what the members of one type share (e.g. a clipboard) when the project is closed.
	 */
	abstract void clearStaticVariables();

	/**
	 * @return the icon of the member in the tree and on its tab; null for the default one
	 */
	public Icon getIcon() {
		return null;
	}

	/**
	 * @return true if the member has changes that are not saved
	 */
	public boolean isChanged() {
		return modified;
	}

	public File getFile() {
		return file;
	}

	/////////////////////////
	// Actions of menus and shortcuts

	public void escapeButtonPressed() {
		MainWindow.setStatusText("");
		updateEverything();
	}

	/**
	 * Creates a new member of the same type.
	 */
	public void newButtonPressed() {
		Presenter.newMemberDialog(getPresenterTypeDialogString());
	}

	public void graphButtonPressed() {
		notAvailable();
	}

	public void groupButtonPressed() {
		notAvailable();
	}

	public void addingNewButtonPressed() {
		notAvailable();
	}

	public void deleteButtonPressed() {
		delete();
	}

	public void copyButtonPressed() {
		copy();
	}

	/**
	 * @param cut true to cut instead of copy
	 */
	public void copyButtonPressed(boolean cut) {
		if (cut) {
			cut();
		} else {
			copy();
		}
	}

	public void pasteButtonPressed() {
		paste();
	}

	public void refreshView() {
		updateEverything();
	}

	private void notAvailable() {
		MainWindow.setStatusText("Not available for " + getPresenterTypeDialogString().toLowerCase() + "s.");
	}

	/////////////////////////
	// Helpers for the member types

	/**
	 * Refreshes the diagram and, for the active member, the menus and the properties panel.
	 */
	void updateEverything() {
		if (this == Presenter.getActivePresenter()) {
			updateEnables();
			updatePropertiesPanel();
		}
		updateGraphicsPanel();
	}

	CProject getProject() {
		return Presenter.getProject();
	}

	/**
	 * Adds an executed command to the undo history.
	 */
	void addCommand(Command c) {
		Command.add(c);
		if (this == Presenter.getActivePresenter()) {
			updateEnables();
		}
	}

	Command getLastCommand() {
		return Command.getLast();
	}

	void resetHistory() {
		Command.clear();
	}

	boolean isUndoPossible() {
		return Command.isUndoPossible();
	}

	boolean isRedoPossible() {
		return Command.isRedoPossible();
	}
}
