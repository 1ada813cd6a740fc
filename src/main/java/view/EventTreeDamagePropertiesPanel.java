/*
 * Edits a selected damage of an event tree. Its generic damage is picked from the presenter's
 * sorted names, and that damage's severity in damage equivalents and its description in the
 * selected language are edited. Loading runs under the filling flag, so refilling the combo box
 * and replacing the description text do not reach the presenter as edits.
 */
package view;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import model.eventtree.CDamage;
import presenter.EventTreePresenter;
import presenter.EventTreePresenter$GenericDamageDoubleValues;
import presenter.Presenter;

/**
 * Properties of the selected damage: its generic damage, and that one's severity and description.
 */
public class EventTreeDamagePropertiesPanel extends JPanel {

	private final EventTreePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JComboBox damageComboBox = new JComboBox();
	private final JTextField severityField;
	private final JTextArea descriptionArea;

	public EventTreeDamagePropertiesPanel(EventTreePresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Damage"));
		add(new JLabel("Generic damage:"));
		damageComboBox.addActionListener(e -> {
			// Clearing the box leaves no selected item, so a null selection is ignored even when
			// not filling.
			if (!filling && (damageComboBox.getSelectedItem() != null)) {
				presenter.damageNameComboBoxStateChanged((String) damageComboBox.getSelectedItem());
			}
		});
		add(damageComboBox);
		// The severity is passed on as the field's raw text under the DAMAGE_EQUIV key.
		severityField = EventTreeModelPropertiesPanel.addField(this, "Severity [DE]:", s -> {
			if (!filling) {
				presenter.genDamageDoubleValueChanged(EventTreePresenter$GenericDamageDoubleValues.DAMAGE_EQUIV, s);
			}
		});
		descriptionArea = EventTreeModelPropertiesPanel.addArea(this, "Description:", e -> {
			if (!filling) {
				presenter.setDamageDescription(e);
			}
		});
	}

	public void updateDisplayedProperties(CDamage damage) {
		filling = true;
		// The names are reloaded on every call so the box lists the generic damages the presenter
		// currently knows.
		damageComboBox.removeAllItems();
		for (Object n : presenter.getSortedDamageNamesList()) {
			damageComboBox.addItem(n);
		}
		damageComboBox.setSelectedItem(damage.getName());
		// Double.toString shows a severity of 1000 as "1000.0", and a very small one such as
		// 0.0000001 as "1.0E-7".
		severityField.setText(Double.toString(damage.getSeverity()));
		String d = damage.getDescription(Presenter.getSelectedLanguageString());
		descriptionArea.setText(d == null ? "" : d);
		filling = false;
	}
}
