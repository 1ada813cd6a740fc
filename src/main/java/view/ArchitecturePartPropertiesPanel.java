/*
 * Shows and edits one component part of the architecture: component and part names, whether the
 * symbol shows them, and the linked generic basic event. It also holds controls that apply only to
 * inputs, source outputs or outputs. Each control forwards its change to the presenter unless the
 * filling flag is set, which updateDisplayedProperties raises while it loads a part. That method
 * also hides the controls that do not apply to the part's class, so one panel serves inputs and
 * outputs alike.
 */
package view;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.architecture.CArchCompPart;
import model.architecture.Input;
import model.architecture.Output;
import presenter.ArchitecturePresenter;
import presenter.ArchitecturePresenter$CompBoolValues;
import presenter.ArchitecturePresenter$CompStringValues;
import presenter.ArchitecturePresenter$InputFailTypeButtons;
import presenter.ArchitecturePresenter$OutputLevelButtons;

/**
 * Properties of the selected component part: the names and which of them the symbol shows, the
 * failure event, an input's fail type, a source output's level and an output's fail function.
 */
public class ArchitecturePartPropertiesPanel extends JPanel {

	private final ArchitecturePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JTextField compNameField;
	private final JTextField partNameField;
	private final JCheckBox showCompNameBox = new JCheckBox("Show component name");
	private final JCheckBox showPartNameBox = new JCheckBox("Show part name");
	private final JComboBox eventComboBox = new JComboBox();
	private final JLabel failTypeLabel = new JLabel("Input fail type:");
	private final JComboBox failTypeComboBox = new JComboBox(ArchitecturePresenter$InputFailTypeButtons.values());
	private final JLabel levelLabel = new JLabel("Output level:");
	private final JComboBox levelComboBox = new JComboBox(ArchitecturePresenter$OutputLevelButtons.values());
	private final JLabel functionLabel = new JLabel();
	private final JButton functionButton = new JButton("Edit fail function...");

	public ArchitecturePartPropertiesPanel(ArchitecturePresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Component part"));
		compNameField = EventTreeModelPropertiesPanel.addField(this, "Component name:", s -> {
			if (!filling) {
				presenter.compStringValueChanged(ArchitecturePresenter$CompStringValues.COMPNAME, s);
			}
		});
		partNameField = EventTreeModelPropertiesPanel.addField(this, "Part name:", s -> {
			if (!filling) {
				presenter.compStringValueChanged(ArchitecturePresenter$CompStringValues.PARTNAME, s);
			}
		});
		showCompNameBox.addActionListener(e -> {
			if (!filling) {
				presenter.compBoolValueChanged(ArchitecturePresenter$CompBoolValues.SHOWCOMPNAME, showCompNameBox.isSelected());
			}
		});
		add(showCompNameBox);
		showPartNameBox.addActionListener(e -> {
			if (!filling) {
				presenter.compBoolValueChanged(ArchitecturePresenter$CompBoolValues.SHOWPARTNAME, showPartNameBox.isSelected());
			}
		});
		add(showPartNameBox);
		add(new JLabel("Failure event:"));
		eventComboBox.addActionListener(e -> {
			// removeAllItems can leave the box with no selection, hence the null check; choosing
			// the leading blank entry sends an empty string to the presenter.
			if (!filling && (eventComboBox.getSelectedItem() != null)) {
				presenter.partBasicEventChanged((String) eventComboBox.getSelectedItem());
			}
		});
		add(eventComboBox);
		failTypeComboBox.addActionListener(e -> {
			if (!filling) {
				presenter.inputFailTypeChanged((ArchitecturePresenter$InputFailTypeButtons) failTypeComboBox.getSelectedItem());
			}
		});
		add(failTypeLabel);
		add(failTypeComboBox);
		levelComboBox.addActionListener(e -> {
			if (!filling) {
				presenter.outputLevelChanged((ArchitecturePresenter$OutputLevelButtons) levelComboBox.getSelectedItem());
			}
		});
		add(levelLabel);
		add(levelComboBox);
		// The button only asks the presenter to open its editor; it needs no filling check because
		// loading never clicks it.
		functionButton.addActionListener(e -> presenter.editFailFunction());
		add(functionLabel);
		add(functionButton);
	}

	public void updateDisplayedProperties(CArchCompPart part, boolean showCompName, boolean showPartName) {
		filling = true;
		compNameField.setText(part.getComponent().getName());
		partNameField.setText(part.getPartName());
		showCompNameBox.setSelected(showCompName);
		showPartNameBox.setSelected(showPartName);
		// The list is rebuilt on every call so it matches the presenter's current generic basic
		// events; the blank first entry stands for a part without an event and is selected when
		// getBasicEvent returns null.
		eventComboBox.removeAllItems();
		eventComboBox.addItem("");
		for (Object n : presenter.getSortedGBENames()) {
			eventComboBox.addItem(n);
		}
		eventComboBox.setSelectedItem((part.getBasicEvent() == null) ? "" : part.getBasicEvent().getName());
		boolean input = part instanceof Input;
		failTypeLabel.setVisible(input);
		failTypeComboBox.setVisible(input);
		if (input) {
			// The input's fail type is mapped to a combo entry by ordinal, so InputFailTypeButtons
			// must declare its constants in the same order as the model's fail types; otherwise
			// the wrong entry is selected or ArrayIndexOutOfBoundsException is thrown.
			failTypeComboBox.setSelectedItem(ArchitecturePresenter$InputFailTypeButtons.values()[((Input) part).getFailType().ordinal()]);
		}
		// The level box applies only to outputs of type SOURCE; for other outputs and for inputs
		// it is hidden and keeps whatever selection it had last.
		boolean source = (part instanceof Output) && (((Output) part).getType() == Output.OutputTypes.SOURCE);
		levelLabel.setVisible(source);
		levelComboBox.setVisible(source);
		if (source) {
			// Unlike the fail type, the level is matched by constant name, so both enums must
			// share names.
			levelComboBox.setSelectedItem(ArchitecturePresenter$OutputLevelButtons.valueOf(((Output) part).getLevel().name()));
		}
		// Every output, source or not, shows its fail function; a null string is shown as
		// "(none)".
		functionLabel.setVisible(part instanceof Output);
		functionButton.setVisible(part instanceof Output);
		if (part instanceof Output) {
			String f = ((Output) part).getFailFunctionString();
			functionLabel.setText("Fail function: " + ((f == null) ? "(none)" : f));
		}
		filling = false;
	}
}
