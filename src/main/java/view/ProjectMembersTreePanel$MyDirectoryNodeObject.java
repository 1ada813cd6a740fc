/*
 * Immutable holder of the label text, icon and expandable flag that the tree renderer uses for a
 * directory node.
 */
package view;

import javax.swing.Icon;

class ProjectMembersTreePanel$MyDirectoryNodeObject {
        
	final Icon icon;
	final String text;
	final boolean expandable;
        
	ProjectMembersTreePanel$MyDirectoryNodeObject(ProjectMembersTreePanel panel, String pText, boolean pExpandable, Icon pIcon){
		icon = pIcon;
		text = pText;
		expandable = pExpandable; 
	}
}
