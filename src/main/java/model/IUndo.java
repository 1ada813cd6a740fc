package model;

/** an undo record: restores the state before an edit */
public interface IUndo
{
	void undo();
}
