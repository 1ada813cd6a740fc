/*
 * Reverses the removal of a component. Undo appends the component to the end of the list rather
 * than its former index, relinks its nets, and marks the architecture as changed.
 */
package model.architecture;

import model.IUndo;

class RemoveComponentUndo implements IUndo
{
	private CArchComponent component;
	private CArchitecture architecture;
	
	RemoveComponentUndo(CArchitecture architecture, CArchComponent comp)
	{
		this.architecture = architecture;
		this.component = comp;
	}
	
	public void undo()
	{
		architecture.components.add(component);
		component.relinkNets();
		architecture.setChanged();
	}
}
