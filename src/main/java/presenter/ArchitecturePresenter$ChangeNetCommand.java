/*
 * Undoable command that changes a net's label or its type through the model net. Each constructor
 * sets one of the two, and execute checks the label first. The model's IUndo is kept for
 * unexecute, and both directions reselect the net and refresh properties and the view.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.architecture.CNet;

import view.MainWindow;

class ArchitecturePresenter$ChangeNetCommand extends Command {
	private ArchitecturePresenter$ArchNetPresenter netPresenter;

	private ArchitecturePresenter$NetTypeButtons netTypeButtons;

	private String label;

	private IUndo undo;

	private ArchitecturePresenter presenter;

	ArchitecturePresenter$ChangeNetCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchNetPresenter netPresenter, String label) {
		super(presenter);
		this.presenter = presenter;
		description = "change net label.";

		this.netPresenter = netPresenter;
		netTypeButtons = null;
		this.label = label;
	}
	ArchitecturePresenter$ChangeNetCommand(ArchitecturePresenter presenter, ArchitecturePresenter$ArchNetPresenter netPresenter, ArchitecturePresenter$NetTypeButtons netTypeButtons) {
		super(presenter);
		this.presenter = presenter;
		description = "change net parameter.";

		this.netPresenter = netPresenter;
		this.netTypeButtons = netTypeButtons;
		label = null;
	}
	@Override
	public EditReturn execute() {
		EditReturn er;
		// Any non-null label is applied, an empty one included.
		if (label != null) {
			er = netPresenter.net.setLabel(label);
		} else {
			if (netTypeButtons != null) {
				CNet net = netPresenter.net;
				switch (netTypeButtons) {
					// Any button value without its own case sets ABSTRACT.
					default :
						er = net.setNetType(CNet.NetTypes.ABSTRACT);
						break;
					case WIRE :
						er = net.setNetType(CNet.NetTypes.WIRE);
						break;
					case BUS :
						er = net.setNetType(CNet.NetTypes.BUS);
						break;
					case CABLE :
						er = net.setNetType(CNet.NetTypes.CABLE);
						break;
					case PIPE :
						er = net.setNetType(CNet.NetTypes.PIPE);
						break;
				}
			} else
				return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
		}
		MainWindow.setStatusText(er.text);
		undo = er.getUndo();
		presenter.selectNet(netPresenter);
		presenter.updateProperties();
		presenter.updateEverything();
		return er;
	}
	@Override
	public void unexecute() {

		// Requires that execute stored an undo from the model.
		undo.undo();
		presenter.selectNet(netPresenter);
		presenter.updateProperties();
		presenter.updateEverything();
	}

}
