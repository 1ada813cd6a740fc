package model;

/** Undo record for a removed package. It puts the package back into its project. */
class CProject$RemovePackageUndo implements IUndo
{
	private final CProject project;
	private final CPackage removedPackage;

	CProject$RemovePackageUndo( CProject project, CPackage removedPackage )
	{
		this.project = project ;
		this.removedPackage = removedPackage ;
	}

	@Override
	public void undo()
	{
		project.addPackage( removedPackage ) ;
		project.setChanged() ;
	}
}
