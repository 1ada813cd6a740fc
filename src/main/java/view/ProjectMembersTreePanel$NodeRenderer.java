/*
 * Draws project tree rows. The default renderer first sets the row's colours and selection, then
 * the icon and text are replaced with those of the directory or member object stored in the node.
 */
package view;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class ProjectMembersTreePanel$NodeRenderer extends DefaultTreeCellRenderer {

	ProjectMembersTreePanel$NodeRenderer(ProjectMembersTreePanel panel) {
	}
        
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus){
            
		// Called first so the selection and focus look is applied; the calls below then override
		// only the icon and label.
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		Object node;
		if(value instanceof DefaultMutableTreeNode){
			node = ((DefaultMutableTreeNode)value).getUserObject();
			if(node instanceof ProjectMembersTreePanel$MyProjectMemberLeafObject){
				ProjectMembersTreePanel$MyProjectMemberLeafObject myNode = (ProjectMembersTreePanel$MyProjectMemberLeafObject)node;                  
				// When the icon is null, the leaf or folder icon chosen by the superclass stays in
				// place.
				if(myNode.icon != null){                                             
					setIcon(myNode.icon);
				}
				setText(myNode.memberName);
			}else if(node instanceof ProjectMembersTreePanel$MyDirectoryNodeObject){
				ProjectMembersTreePanel$MyDirectoryNodeObject myNode = (ProjectMembersTreePanel$MyDirectoryNodeObject)node;
				if(myNode.icon != null){
					setIcon(myNode.icon);
				}
				setText(myNode.text);                
			}                        
		}
		return this;
	}  
	
}
