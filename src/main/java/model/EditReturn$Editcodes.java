package model;

/** outcome of an edit */
public enum EditReturn$Editcodes
{
	CHANGED, CHANGED_NO_UNDO, NOT_CHANGED, OP_NOT_POSS
}
