package view;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.architecture.CNet;
import presenter.ArchitecturePresenter;
import presenter.ArchitecturePresenter$NetTypeButtons;

/**
 * Properties of the selected net: its label and type.
 */
public class ArchitectureNetPropertiesPanel extends JPanel {

	private final ArchitecturePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JTextField labelField;
	private final JComboBox typeComboBox = new JComboBox(ArchitecturePresenter$NetTypeButtons.values());

	public ArchitectureNetPropertiesPanel(ArchitecturePresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Net"));
		labelField = EventTreeModelPropertiesPanel.addField(this, "Label:", s -> {
			if (!filling) {
				presenter.netLabelChanged(s);
			}
		});
		add(new JLabel("Type:"));
		typeComboBox.addActionListener(e -> {
			if (!filling) {
				presenter.netTypeChanged((ArchitecturePresenter$NetTypeButtons) typeComboBox.getSelectedItem());
			}
		});
		add(typeComboBox);
	}

	public void updateDisplayedProperties(CNet net) {
		filling = true;
		labelField.setText(net.getLabel());
		typeComboBox.setSelectedItem(ArchitecturePresenter$NetTypeButtons.valueOf(net.getNetType().name()));
		filling = false;
	}
}
