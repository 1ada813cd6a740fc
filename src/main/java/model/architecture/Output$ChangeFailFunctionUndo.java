package model.architecture;

import model.IUndo;

/**
 * This restores the fail function the output had when the undo was created.
 */
class Output$ChangeFailFunctionUndo implements IUndo
{
	private Output output;
	private LogicFailFunction previousFunction;

	Output$ChangeFailFunctionUndo(Output output)
	{
		this.output = output;
		previousFunction = output.failFunction;
	}

	@Override
	public void undo()
	{
		output.failFunction = previousFunction;
		output.component.ar.setChanged();
	}

}
