package view;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JLabel;

import presenter.ProjectMemberPresenter;

/**
 * Properties of a model as a whole, shown while nothing inside the model is selected: its name,
 * type and package, followed by the panels of the single model types. Each of those hides itself
 * for members of other types.
 */
public class ModelPropertiesPanel extends IMemberSpecificPanel {

	private final JLabel nameLabel = new JLabel();
	private final JLabel typeLabel = new JLabel();
	private final JLabel packageLabel = new JLabel();

	public ModelPropertiesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Model"));
		add(nameLabel);
		add(typeLabel);
		add(packageLabel);
		// The panels of the model types, one line per type.
		add(new EventTreeModelPropertiesPanel());
		add(new FaultTreeModelPropertiesPanel());
		add(new MarkovPropertiesPanel(null));
	}

	@Override
	public void updateDisplayedProperties(ProjectMemberPresenter presenter) {
		if (presenter == null) {
			setVisible(false);
			return;
		}
		nameLabel.setText("Name: " + presenter.getMemberName());
		typeLabel.setText("Type: " + presenter.getPresenterTypeDialogString());
		packageLabel.setText("Package: " + (presenter.getPackage() == null ? "" : presenter.getPackage().getPackageName()));
		for (Component c : getComponents()) {
			if (c instanceof IMemberSpecificPanel) {
				((IMemberSpecificPanel) c).updateDisplayedProperties(presenter);
			}
		}
		setVisible(true);
	}
}
