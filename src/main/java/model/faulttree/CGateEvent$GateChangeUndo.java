package model.faulttree;

import java.util.ArrayList;

import model.IUndo;

/**
 * Undo record of a gate edit: the gate's settings and its list of inputs before the edit.
 */
class CGateEvent$GateChangeUndo implements IUndo {

	private final CGateEvent gate;
	private final String name, qualitativeText, referredTreeName, referredGateName, transferExtension;
	private final CGateEvent.GateTypes type;
	private final int m, n;
	private final ArrayList children;

	CGateEvent$GateChangeUndo(CGateEvent gate) {
		this.gate = gate;
		name = gate.name;
		qualitativeText = gate.qualitativeText;
		referredTreeName = gate.referredTreeName;
		referredGateName = gate.referredGateName;
		transferExtension = gate.transferExtension;
		type = gate.type;
		m = gate.m;
		n = gate.n;
		// The list is copied, so later edits of the live list do not alter the saved one.
		children = new ArrayList(gate.children);
	}

	@Override
	public void undo() {
		gate.name = name;
		gate.qualitativeText = qualitativeText;
		gate.referredTreeName = referredTreeName;
		gate.referredGateName = referredGateName;
		gate.transferExtension = transferExtension;
		gate.type = type;
		gate.m = m;
		gate.n = n;
		gate.children = new ArrayList(children);
		gate.getOwningModel().setChanged();
		gate.getOwningModel().resetP();
	}
}
