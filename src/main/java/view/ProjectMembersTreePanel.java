package view;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import model.CPackage;
import model.CProject;
import presenter.LibraryPresenter;
import presenter.Presenter;
import presenter.ProjectMemberPresenter;

/**
 * Tree of the project: the project, under it one folder per package (the global package first)
 * and in each the members of that package. Selecting a member makes it the active one.
 */
public class ProjectMembersTreePanel extends JPanel {

	final JTree tree;
	private final DefaultTreeModel treeModel;
	/**
	 * True while the tree is built or its selection is set from outside.
	 */
	private boolean refreshing = false;

	public ProjectMembersTreePanel() {
		super(new BorderLayout());
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(), true);
		tree = new JTree(treeModel);
		tree.setCellRenderer(new ProjectMembersTreePanel$NodeRenderer(this));
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(e -> {
			if (!refreshing && e.getNewLeadSelectionPath() != null) {
				Object o = ((DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject();
				if (o instanceof ProjectMembersTreePanel$MyProjectMemberLeafObject) {
					Presenter.setActivePresenter(((ProjectMembersTreePanel$MyProjectMemberLeafObject) o).presenter);
				}
			}
		});
		// A double click on a package folder opens the package's library of generic basic events.
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TreePath path = tree.getPathForLocation(e.getX(), e.getY());
				if (e.getClickCount() == 2 && path != null && path.getPathCount() == 2) {
					tree.expandPath(path);
					Object o = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
					LibraryPresenter.openLibrary(Presenter.getProject().getPackage(((ProjectMembersTreePanel$MyDirectoryNodeObject) o).text));
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/**
	 * Builds the tree anew from the project and its members.
	 */
	void refresh(CProject project, List<ProjectMemberPresenter> members) {
		refreshing = true;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(new ProjectMembersTreePanel$MyDirectoryNodeObject(this, project.getProjectName(), true, null));
		for (Object name : project.getSortedPackageNames()) {
			CPackage pkg = project.getPackage((String) name);
			DefaultMutableTreeNode packageNode = new DefaultMutableTreeNode(new ProjectMembersTreePanel$MyDirectoryNodeObject(this, (String) name, true, null));
			ArrayList<ProjectMemberPresenter> inPackage = new ArrayList<ProjectMemberPresenter>();
			for (ProjectMemberPresenter m : members) {
				if (m.getPackage() == pkg) {
					inPackage.add(m);
				}
			}
			inPackage.sort((a, b) -> a.getMemberName().compareToIgnoreCase(b.getMemberName()));
			for (ProjectMemberPresenter m : inPackage) {
				packageNode.add(new DefaultMutableTreeNode(new ProjectMembersTreePanel$MyProjectMemberLeafObject(this, m), false));
			}
			root.add(packageNode);
		}
		treeModel.setRoot(root);
		// Folder nodes marked expandable are shown open.
		for (Enumeration e = root.preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			Object o = node.getUserObject();
			if (o instanceof ProjectMembersTreePanel$MyDirectoryNodeObject && ((ProjectMembersTreePanel$MyDirectoryNodeObject) o).expandable) {
				tree.expandPath(new TreePath(node.getPath()));
			}
		}
		refreshing = false;
	}

	/**
	 * Selects the member's node without activating it again.
	 */
	void select(ProjectMemberPresenter p) {
		refreshing = true;
		tree.clearSelection();
		for (Enumeration e = ((DefaultMutableTreeNode) treeModel.getRoot()).preorderEnumeration(); e.hasMoreElements();) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
			Object o = node.getUserObject();
			if (o instanceof ProjectMembersTreePanel$MyProjectMemberLeafObject && ((ProjectMembersTreePanel$MyProjectMemberLeafObject) o).presenter == p) {
				tree.setSelectionPath(new TreePath(node.getPath()));
			}
		}
		refreshing = false;
	}
}
