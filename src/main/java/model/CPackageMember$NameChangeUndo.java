package model;

/** Undo record for a renamed package member. It restores the previous name. */
class CPackageMember$NameChangeUndo implements IUndo
{
	private final CPackageMember member;
	private final String previousName;

	CPackageMember$NameChangeUndo( CPackageMember member )
	{
		this.member = member ;
		this.previousName = member.name ;
	}

	@Override
	public void undo()
	{
		member.name = previousName ;
		member.setChanged() ;
	}
}
