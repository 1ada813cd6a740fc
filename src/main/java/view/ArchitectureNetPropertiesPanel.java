/*
 * Edits the selected net's label, net type and five failure wordings, and forwards each committed
 * change to the presenter. updateDisplayedProperties loads a net into the controls with the
 * filling flag raised. This keeps the action event that setSelectedItem fires on the type box from
 * being sent back as an edit. Text fields commit on Enter or when they lose the focus.
 */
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
 * Properties of the selected net: its label, type and wordings of its false states.
 */
public class ArchitectureNetPropertiesPanel extends JPanel {

	private final ArchitecturePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JTextField labelField;
	private final JComboBox typeComboBox = new JComboBox(ArchitecturePresenter$NetTypeButtons.values());
	/** The wordings in the order of ArchitecturePresenter.getNetFailWordings */
	private final JTextField[] wordingFields = new JTextField[5];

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
		// The five labels must keep the order of getNetFailWordings, since index i of
		// wordingFields is filled from, and sent back as, index i of that array.
		String[] labels = { "Wording false low:", "Wording false high:", "Wording false not low:", "Wording false not high:", "Wording faulty:" };
		for (int i = 0; i < labels.length; i++) {
			wordingFields[i] = EventTreeModelPropertiesPanel.addField(this, labels[i], s -> {
				if (!filling) {
					// A commit in any one field sends all five current texts, so the presenter
					// always gets a complete array; editing "Wording faulty:" sends the new w[4]
					// together with the unchanged w[0] to w[3].
					String[] w = new String[wordingFields.length];
					for (int j = 0; j < w.length; j++) {
						w[j] = wordingFields[j].getText();
					}
					presenter.netFailWordingsChanged(w);
				}
			});
		}
	}

	public void updateDisplayedProperties(CNet net) {
		filling = true;
		labelField.setText(net.getLabel());
		// The model's net type is matched to the combo entry by constant name, so both enums must
		// share names; valueOf throws IllegalArgumentException for a name it lacks.
		typeComboBox.setSelectedItem(ArchitecturePresenter$NetTypeButtons.valueOf(net.getNetType().name()));
		String[] w = ArchitecturePresenter.getNetFailWordings(net);
		// The loop runs over the returned array's length, which must not exceed the five fields.
		for (int i = 0; i < w.length; i++) {
			wordingFields[i].setText(w[i]);
		}
		filling = false;
	}
}
