/*
 * Tree node data for one project member; it copies the presenter's icon and name at construction,
 * and a null presenter gives no icon and an empty name.
 */
package view;

import javax.swing.Icon;

import presenter.ProjectMemberPresenter;

class ProjectMembersTreePanel$MyProjectMemberLeafObject{
        
	final Icon icon;
	final String memberName;
	final ProjectMemberPresenter presenter;
        
	ProjectMembersTreePanel$MyProjectMemberLeafObject(ProjectMembersTreePanel panel, ProjectMemberPresenter pPresenter){
		presenter = pPresenter;
		if(pPresenter != null){
			icon = pPresenter.getIcon();
			memberName = pPresenter.getMemberName();
		}else{
			icon=null;
			memberName="";
		}            
	}
	
}
