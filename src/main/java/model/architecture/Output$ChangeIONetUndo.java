/*
 * Records the net that one side of an Output had when the undo was built; undo() unhooks the
 * output from its current net on that side and re-registers it with the saved one, as a sink for
 * inNet or a source for outNet.
 */
package model.architecture;

import model.IUndo;

class Output$ChangeIONetUndo implements IUndo
{
	private Output output;
	private CNet previousNet;
	private boolean inputSide;

	Output$ChangeIONetUndo(Output output, boolean inputSide)
	{
		this.output = output;
		this.inputSide = inputSide;
		if (inputSide)
			previousNet = output.inNet;
		else
		{
			previousNet = output.outNet;
		}
	}

	@Override
	public void undo()
	{
		if (inputSide)
		{
			// Passes false to removeSink and addSink, matching how connectNetToOutput registers
			// the input side.
			if (output.inNet != null)
				output.inNet.removeSink(output, false);
			output.inNet = previousNet;
			if (previousNet != null)
				previousNet.addSink(output, false);
		} else
		{
			if (output.outNet != null)
				output.outNet.removeSource(output);
			output.outNet = previousNet;
			if (previousNet != null)
				previousNet.addSource(output);
		}
		output.component.ar.setChanged();
	}

}
