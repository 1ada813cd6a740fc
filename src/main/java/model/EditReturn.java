package model;

/**
 * Result of an edit: the outcome code, a text for the status bar and the undo
 * record of the change (null when there is nothing to undo).
 */
public class EditReturn
{
	public final EditReturn$Editcodes code;
	public final String text;
	private final IUndo undo;

	public EditReturn(EditReturn$Editcodes code, String text, IUndo undo)
	{
		this.code = code;
		this.text = text;
		this.undo = undo;
	}

	public IUndo getUndo()
	{
		return undo;
	}

	/**
	 * @return true if the edit changed something, with or without undo.
	 */
	public boolean isChanged()
	{
		return code == EditReturn$Editcodes.CHANGED || code == EditReturn$Editcodes.CHANGED_NO_UNDO;
	}

	/**
	 * @return true if the edit was refused as not possible.
	 */
	public boolean isNotPossible()
	{
		return code == EditReturn$Editcodes.OP_NOT_POSS;
	}
}
