package model.architecture;

import model.IUndo;

/**
 * This restores the net the input had when the undo was created, with the same registration as
 * connectNetToInput.
 */
class Input$ChangeIONetUndo implements IUndo
{
	private Input input;
	private CNet previousNet;

	Input$ChangeIONetUndo(Input input)
	{
		this.input = input;
		previousNet = input.inNet;
	}

	@Override
	public void undo()
	{
		if (input.inNet != null)
			input.inNet.removeSink(input, true);
		input.inNet = previousNet;
		if (previousNet != null)
			previousNet.addSink(input, true);
		input.component.ar.setChanged();
	}

}
