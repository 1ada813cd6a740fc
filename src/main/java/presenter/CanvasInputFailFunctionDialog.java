package presenter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import model.architecture.Input;
import model.architecture.LogicFailFunction;

/**
 * The input buttons of the failure function dialogs.
 */
final class CanvasInputFailFunctionDialog {

	private CanvasInputFailFunctionDialog() {
	}

	/**
	 * Pushes a leaf for the input of the pressed button onto the stack of the dialog.
	 * @param inputs the inputs, index-aligned with inputButtons
	 * @param inputButtons the input buttons of the dialog
	 * @param functionStack the stack of the dialog; its end is the top
	 * @param dlg the dialog, whose stack text is shown anew
	 * @param e the event of the pressed button
	 */
	static void inputActionPerformed(ArrayList inputs, ArrayList inputButtons, ArrayList<LogicFailFunction> functionStack, ArchFailureFunctionDialog dlg, ActionEvent e) {
		int i = inputButtons.indexOf(e.getSource());
		if (i < 0)
			return;
		functionStack.add(new LogicFailFunction((Input) inputs.get(i)));
		dlg.refreshStackText();
	}
}
