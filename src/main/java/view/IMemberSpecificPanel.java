package view;

import javax.swing.JPanel;

import presenter.ProjectMemberPresenter;

/**
 * A properties panel whose content depends on the member shown. It is told every change of the
 * active member.
 */
public abstract class IMemberSpecificPanel extends JPanel {

	/**
	 * Shows the properties of the given member, or hides the panel if it has none for that member.
	 */
	public abstract void updateDisplayedProperties(ProjectMemberPresenter presenter);
}
