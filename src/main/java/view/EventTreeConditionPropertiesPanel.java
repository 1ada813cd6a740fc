/*
 * Edits the condition behind a selected event tree crotch, meaning its name and its description in
 * the selected language, plus the crotch's own "always" flag. Each change goes to one fixed
 * presenter. updateDisplayedProperties needs both objects because the flag belongs to the crotch,
 * while the name and description belong to the condition.
 */
package view;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import model.eventtree.CCondition;
import model.eventtree.CCrotch;
import presenter.EventTreePresenter;
import presenter.EventTreePresenter$ConditionStringValues;
import presenter.EventTreePresenter$CrotchCheckboxes;
import presenter.Presenter;

/**
 * Properties of the selected crotch: name and description of its condition, and its "always" flag.
 */
public class EventTreeConditionPropertiesPanel extends JPanel {

	private final EventTreePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JTextField nameField;
	private final JTextArea descriptionArea;
	private final JCheckBox alwaysCheckBox = new JCheckBox("always");

	public EventTreeConditionPropertiesPanel(EventTreePresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Condition"));
		nameField = EventTreeModelPropertiesPanel.addField(this, "Name:", s -> {
			if (!filling) {
				presenter.conditionStringValueChanged(EventTreePresenter$ConditionStringValues.CONDITION_NAME, s);
			}
		});
		// The description is reported on each document edit rather than on commit, so filling must
		// be true whenever setText replaces the text; otherwise loading would reach the presenter
		// as a user edit.
		descriptionArea = EventTreeModelPropertiesPanel.addArea(this, "Description:", e -> {
			if (!filling) {
				presenter.setConditionDescription(e);
			}
		});
		alwaysCheckBox.addActionListener(e -> {
			if (!filling) {
				presenter.crotchCheckboxStateChanged(EventTreePresenter$CrotchCheckboxes.ALWAYS, alwaysCheckBox.isSelected());
			}
		});
		add(alwaysCheckBox);
	}

	public void updateDisplayedProperties(CCondition condition, CCrotch crotch) {
		filling = true;
		nameField.setText(condition.getName());
		String d = condition.getDescription(Presenter.getSelectedLanguageString());
		// A condition without a description in the selected language shows an empty area.
		descriptionArea.setText(d == null ? "" : d);
		alwaysCheckBox.setSelected(crotch.isAlways());
		filling = false;
	}
}
