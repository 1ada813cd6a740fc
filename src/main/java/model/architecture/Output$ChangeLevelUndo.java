package model.architecture;

import model.IUndo;

/**
 * This restores the level the output had when the undo was created.
 */
class Output$ChangeLevelUndo implements IUndo
{
	private Output output;
	private Output.OutputLevelTypes previousLevel;

	Output$ChangeLevelUndo(Output output)
	{
		this.output = output;
		previousLevel = output.level;
	}

	@Override
	public void undo()
	{
		output.level = previousLevel;
		output.component.ar.setChanged();
	}

}
