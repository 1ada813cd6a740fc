package model.architecture;

import java.util.ArrayList;

import model.IUndo;

/**
 * Save structural changes to component (inputs, outputs and logic). Implements IUndo.
 */
class CArchComponent$ChangeStructureUndo implements IUndo{
	
	// --- ATRIBUTES ---
	
	/**
	 * Reference to the component
	 */
	private CArchComponent component;
	/**
	 * Backup of inputs
	 */
	private final ArrayList savedInputs;
	/**
	 * Backup of outputs
	 */
	private final ArrayList savedOutputs;
	/**
	 * Backup of logic
	 */
	private final Logic savedLogic;
	

	CArchComponent$ChangeStructureUndo(CArchComponent _component){
		this.component = _component;
		// Create local copies of inputs, outputs and logic
		savedInputs = new ArrayList(this.component.inputs);
		savedOutputs = new ArrayList(this.component.outputs);
		savedLogic = this.component.logic;
	}
	
	@Override
	public void undo() {
		// Restore lists
		this.component.inputs.clear();
		// The component's lists are final, so they are refilled in place rather than replaced.
		this.component.inputs.addAll(savedInputs);
		this.component.outputs.clear();
		this.component.outputs.addAll(savedOutputs);
		this.component.logic = savedLogic;
	}
}
