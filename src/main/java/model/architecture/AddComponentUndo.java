/*
 * Reverses the addition of a component. Undo disconnects the component, removes it from the
 * architecture's component list, and marks the architecture as changed.
 */
package model.architecture;

import model.IUndo;

class AddComponentUndo implements IUndo
{
	private CArchComponent component;
	private CArchitecture architecture;
	
	AddComponentUndo(CArchitecture architecture, CArchComponent comp)
	{
		this.architecture = architecture;
		this.component = comp;
	}
	
	public void undo()
	{
		component.disconnectAll();
		architecture.components.remove(component);
		architecture.setChanged();
	}
}
