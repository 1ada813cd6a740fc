package model.architecture;

import model.IUndo;

/**
 * This restores the fail type the input had when the undo was created.
 */
class Input$ChangeFailTypeUndo implements IUndo
{
	private Input input;
	private Input.FailTypes previousType;

	Input$ChangeFailTypeUndo(Input input)
	{
		this.input = input;
		previousType = input.failType;
	}

	@Override
	public void undo()
	{
		input.failType = previousType;
		input.component.ar.setChanged();
	}

}
