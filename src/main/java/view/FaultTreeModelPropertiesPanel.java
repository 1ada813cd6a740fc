/*
 * Shows a fault tree's evaluation settings (evaluation mode, interval time and unavailability
 * mode) as one of the member-specific panels. updateDisplayedProperties takes whichever presenter
 * is selected and hides the panel for members that are not fault trees. For that reason every
 * handler also checks that a presenter has been set before forwarding a change.
 */
package view;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import model.CSystemModel.EvaluationModes;
import model.faulttree.CFaultTree;
import model.faulttree.CFaultTree.FTUnavailabilityModes;
import presenter.FaultTreePresenter;
import presenter.ProjectMemberPresenter;

/**
 * Fault tree values shown with the model properties: the evaluation mode, the interval time of a
 * transient evaluation and the unavailability mode. Hidden for members of other types.
 */
public class FaultTreeModelPropertiesPanel extends IMemberSpecificPanel {

	/**
	 * Replaced on each update for a fault tree member and null until the first one.
	 */
	private FaultTreePresenter presenter;
	/**
	 * True while the fields are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JComboBox modeComboBox = new JComboBox(EvaluationModes.values());
	private final JTextField intervalField;
	private final JComboBox unavailabilityComboBox = new JComboBox(FTUnavailabilityModes.values());

	public FaultTreeModelPropertiesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Fault tree"));
		add(new JLabel("Evaluation:"));
		modeComboBox.addActionListener(e -> {
			if (!filling && (presenter != null)) {
				presenter.evaluationModeChanged((EvaluationModes) modeComboBox.getSelectedItem());
			}
		});
		add(modeComboBox);
		intervalField = EventTreeModelPropertiesPanel.addField(this, "Interval time [h]:", s -> {
			if (!filling && (presenter != null)) {
				presenter.intervalTimeChanged(s);
			}
		});
		add(new JLabel("Unavailability mode:"));
		unavailabilityComboBox.addActionListener(e -> {
			if (!filling && (presenter != null)) {
				presenter.unavailabilityModeChanged((FTUnavailabilityModes) unavailabilityComboBox.getSelectedItem());
			}
		});
		add(unavailabilityComboBox);
		// Alignment and unbounded width are applied to each child after all are added, so labels
		// and controls line up on the left and stretch across the BoxLayout column. The cast
		// assumes every child is a JComponent.
		for (java.awt.Component c : getComponents()) {
			((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
			c.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, c.getPreferredSize().height));
		}
	}

	@Override
	public void updateDisplayedProperties(ProjectMemberPresenter p) {
		if (!(p instanceof FaultTreePresenter)) {
			setVisible(false);
			return;
		}
		filling = true;
		presenter = (FaultTreePresenter) p;
		CFaultTree tree = (CFaultTree) presenter.getModel();
		modeComboBox.setSelectedItem(tree.getEvaluationMode());
		// An interval time of zero or less shows as an empty field, so 0.0 gives "" while 8760.0
		// gives "8760.0".
		intervalField.setText(tree.getIntervalTime() > 0 ? Double.toString(tree.getIntervalTime()) : "");
		// The field is editable only for a transient evaluation, but its text is filled in every
		// mode.
		intervalField.setEnabled(tree.isTransient());
		unavailabilityComboBox.setSelectedItem(tree.getFTUnavailabilityMode());
		filling = false;
		setVisible(true);
	}
}
