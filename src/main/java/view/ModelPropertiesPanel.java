package view;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import model.CModel;
import model.CSystemModel;
import presenter.ProjectMemberPresenter;
import presenter.ProjectModelPresenter;

/**
 * Properties of a model as a whole, shown while nothing inside the model is selected: its name,
 * type and package, followed by the panels of the single model types. Each of those hides itself
 * for members of other types.
 */
public class ModelPropertiesPanel extends IMemberSpecificPanel {

	private final JLabel nameLabel = new JLabel();
	private final JLabel typeLabel = new JLabel();
	private final JLabel packageLabel = new JLabel();
	/** main value of a system model's evaluation; null while the boxes are filled */
	private CSystemModel systemModel;
	private ProjectMemberPresenter shown;
	private final JLabel calcValueLabel = new JLabel("Main value:");
	private final JComboBox calcValueBox = new JComboBox(CSystemModel.CalcValues.values());

	public ModelPropertiesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Model"));
		add(nameLabel);
		add(typeLabel);
		add(packageLabel);
		add(calcValueLabel);
		add(calcValueBox);
		calcValueBox.setAlignmentX(LEFT_ALIGNMENT);
		calcValueBox.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, calcValueBox.getPreferredSize().height));
		calcValueBox.addActionListener(e -> {
			if (systemModel != null && systemModel.setCalcValue((CSystemModel.CalcValues) calcValueBox.getSelectedItem())) shown.refreshView();
		});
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
		CModel m = presenter instanceof ProjectModelPresenter ? ((ProjectModelPresenter) presenter).getModel() : null;
		systemModel = null;
		calcValueLabel.setVisible(m instanceof CSystemModel);
		calcValueBox.setVisible(m instanceof CSystemModel);
		if (m instanceof CSystemModel) calcValueBox.setSelectedItem(((CSystemModel) m).getCalcValue());
		systemModel = m instanceof CSystemModel ? (CSystemModel) m : null;
		shown = presenter;
		for (Component c : getComponents()) {
			if (c instanceof IMemberSpecificPanel) {
				((IMemberSpecificPanel) c).updateDisplayedProperties(presenter);
			}
		}
		setVisible(true);
	}
}
