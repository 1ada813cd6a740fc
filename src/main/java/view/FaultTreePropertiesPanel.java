/*
 * Edits the selected fault tree event through one fixed presenter. It has a gate panel and a
 * basic-event panel, of which only one is visible at a time, plus a colour button that both share.
 * The gate type is chosen with toggle buttons, each sending its FaultTreePresenter$GateTypeButtons
 * constant; text fields commit on Enter or focus loss. updateDisplayedProperties switches panels
 * and border title by event class, then fills the visible panel under the filling flag and enables
 * only the fields the gate type uses.
 */
package view;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import model.faulttree.CGateEvent;
import model.faulttree.CGateEvent.GateTypes;
import model.faulttree.CTreeBasicEvent;
import model.faulttree.ITreeEvent;
import presenter.FaultTreePresenter;
import presenter.FaultTreePresenter$GateEventStringValues;
import presenter.FaultTreePresenter$GateIntegerValues;
import presenter.FaultTreePresenter$GateTypeButtons;
import presenter.FaultTreePresenter$TreeBasicEventStringValues;
import presenter.Presenter;

/**
 * Properties of the selected event of a fault tree. For a gate: its type, name, qualitative text,
 * the referred tree and gate with the transfer extension (transfer-in gates), m and n
 * (combination gates) and the description in the selected language. For a basic event: its
 * generic basic event, qualitative text and suffix. For both the fill colour.
 */
public class FaultTreePropertiesPanel extends JPanel {

	/**
	 * The gate type of each button, in the order of FaultTreePresenter$GateTypeButtons.
	 */
	private static final GateTypes[] BUTTON_TYPES = { GateTypes.AND, GateTypes.PRIORITY_AND, GateTypes.OR, GateTypes.INHIBIT,
			GateTypes.COMBINATION, GateTypes.RED_COMBINATION, GateTypes.TRANSFER_IN, GateTypes.NOT };

	private final FaultTreePresenter presenter;
	/**
	 * True while the controls are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JPanel gatePanel = new JPanel();
	private final JPanel basicEventPanel = new JPanel();
	private final JToggleButton[] typeButtons = new JToggleButton[BUTTON_TYPES.length];
	private final JTextField nameField, gateQualField, refModelField, refEventField, extensionField, mField, nField;
	private final JTextArea descriptionArea;
	private final JComboBox gbeComboBox = new JComboBox();
	private final JTextField eventQualField, suffixField;

	public FaultTreePropertiesPanel(FaultTreePresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		gatePanel.setLayout(new BoxLayout(gatePanel, BoxLayout.PAGE_AXIS));
		JPanel buttons = new JPanel(new GridLayout(4, 2));
		ButtonGroup group = new ButtonGroup();
		// Buttons are created in the enum's declaration order and stored by ordinal, so
		// typeButtons[i] matches BUTTON_TYPES[i] only while both keep the same order. The enum
		// must not have more constants than BUTTON_TYPES, or storing by ordinal overruns
		// typeButtons; the 4 by 2 grid fits the eight types.
		for (FaultTreePresenter$GateTypeButtons b : FaultTreePresenter$GateTypeButtons.values()) {
			JToggleButton button = new JToggleButton(b.name());
			// The lambda captures b, so each button reports its own constant to the presenter.
			button.addActionListener(e -> {
				if (!filling) {
					presenter.gateTypeButtonPressed(b);
				}
			});
			// The group keeps at most one type button selected; selecting one clears the others.
			group.add(button);
			buttons.add(button);
			typeButtons[b.ordinal()] = button;
		}
		gatePanel.add(buttons);
		// The gate string fields share gateText, which adds the filling check before forwarding
		// the field's key and text.
		nameField = EventTreeModelPropertiesPanel.addField(gatePanel, "Name:", s -> gateText(FaultTreePresenter$GateEventStringValues.GATENAME, s));
		gateQualField = EventTreeModelPropertiesPanel.addField(gatePanel, "Qualitative text:", s -> gateText(FaultTreePresenter$GateEventStringValues.GATE_QUAL, s));
		refModelField = EventTreeModelPropertiesPanel.addField(gatePanel, "Referred fault tree:", s -> gateText(FaultTreePresenter$GateEventStringValues.REFMODELNAME, s));
		refEventField = EventTreeModelPropertiesPanel.addField(gatePanel, "Referred gate:", s -> gateText(FaultTreePresenter$GateEventStringValues.REFEVENTNAME, s));
		extensionField = EventTreeModelPropertiesPanel.addField(gatePanel, "Transfer extension:", s -> gateText(FaultTreePresenter$GateEventStringValues.TRANSFER_EXTENSION, s));
		mField = EventTreeModelPropertiesPanel.addField(gatePanel, "m:", s -> {
			if (!filling) {
				presenter.gateIntegerValueChanged(FaultTreePresenter$GateIntegerValues.M, s);
			}
		});
		nField = EventTreeModelPropertiesPanel.addField(gatePanel, "n:", s -> {
			if (!filling) {
				presenter.gateIntegerValueChanged(FaultTreePresenter$GateIntegerValues.N, s);
			}
		});
		descriptionArea = EventTreeModelPropertiesPanel.addArea(gatePanel, "Description:", e -> {
			if (!filling) {
				presenter.setGateDescription(e);
			}
		});
		add(gatePanel);

		basicEventPanel.setLayout(new BoxLayout(basicEventPanel, BoxLayout.PAGE_AXIS));
		basicEventPanel.add(new JLabel("Generic basic event:"));
		gbeComboBox.addActionListener(e -> {
			if (!filling && (gbeComboBox.getSelectedItem() != null)) {
				presenter.gbeNameComboBoxStateChanged((String) gbeComboBox.getSelectedItem());
			}
		});
		// Capping the height stops BoxLayout from stretching the combo box vertically into spare
		// space.
		gbeComboBox.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, gbeComboBox.getPreferredSize().height));
		basicEventPanel.add(gbeComboBox);
		eventQualField = EventTreeModelPropertiesPanel.addField(basicEventPanel, "Qualitative text:", s -> {
			if (!filling) {
				presenter.treeBasicEventStringValueChanged(FaultTreePresenter$TreeBasicEventStringValues.TBE_QUAL, s);
			}
		});
		suffixField = EventTreeModelPropertiesPanel.addField(basicEventPanel, "Suffix:", s -> {
			if (!filling) {
				presenter.treeBasicEventStringValueChanged(FaultTreePresenter$TreeBasicEventStringValues.TBE_SUFFIX, s);
			}
		});
		add(basicEventPanel);

		JButton colorButton = new JButton("Colour...");
		colorButton.addActionListener(e -> {
			// The chooser opens at the selected event's current colour; cancelling returns null,
			// which leaves the colour unchanged.
			Color c = JColorChooser.showDialog(this, "Colour of the event", presenter.getSelectedEventColor());
			if (c != null) {
				presenter.eventColorChanged(c);
			}
		});
		add(colorButton);
		// Children of both subpanels and of this panel are left-aligned, because BoxLayout
		// positions each child by its alignmentX and mixed values would offset them. The cast
		// assumes every child is a JComponent.
		for (JPanel panel : new JPanel[] { gatePanel, basicEventPanel, this }) {
			for (java.awt.Component c : panel.getComponents()) {
				((javax.swing.JComponent) c).setAlignmentX(LEFT_ALIGNMENT);
			}
		}
	}

	private void gateText(FaultTreePresenter$GateEventStringValues v, String s) {
		if (!filling) {
			presenter.gateStringValueChanged(v, s);
		}
	}

	public void updateDisplayedProperties(ITreeEvent event) {
		filling = true;
		boolean isGate = event instanceof CGateEvent;
		// The border is recreated on each call so its title says whether a gate or a basic event
		// is shown.
		setBorder(javax.swing.BorderFactory.createTitledBorder(isGate ? "Gate" : "Basic event"));
		gatePanel.setVisible(isGate);
		basicEventPanel.setVisible(!isGate);
		if (isGate) {
			CGateEvent gate = (CGateEvent) event;
			// Each toggle is set directly from BUTTON_TYPES; for an OR gate only typeButtons[2]
			// ends up selected.
			for (int i = 0; i < BUTTON_TYPES.length; i++) {
				typeButtons[i].setSelected(BUTTON_TYPES[i] == gate.getType());
			}
			// The referred tree, the referred gate and the extension are filled for every gate but
			// can be edited only for TRANSFER_IN.
			boolean transfer = gate.getType() == GateTypes.TRANSFER_IN;
			nameField.setText(gate.getName());
			gateQualField.setText(gate.getQualitativeText());
			refModelField.setText(gate.getReferredTreeName());
			refModelField.setEnabled(transfer);
			refEventField.setText(gate.getReferredGateName());
			refEventField.setEnabled(transfer);
			extensionField.setText(gate.getTransferExtension());
			extensionField.setEnabled(transfer);
			mField.setText(Integer.toString(gate.getM()));
			// m applies to both combination kinds and n only to RED_COMBINATION, so a COMBINATION
			// gate shows n but leaves it disabled.
			mField.setEnabled((gate.getType() == GateTypes.COMBINATION) || (gate.getType() == GateTypes.RED_COMBINATION));
			nField.setText(Integer.toString(gate.getN()));
			nField.setEnabled(gate.getType() == GateTypes.RED_COMBINATION);
			String d = gate.getDescription(Presenter.getSelectedLanguageString());
			descriptionArea.setText(d == null ? "" : d);
		} else {
			CTreeBasicEvent be = (CTreeBasicEvent) event;
			// The generic basic event list is rebuilt from the presenter on every call so it
			// matches the current names; the gate branch leaves it untouched.
			gbeComboBox.removeAllItems();
			for (Object n : presenter.getSortedGBENames()) {
				gbeComboBox.addItem(n);
			}
			gbeComboBox.setSelectedItem(be.getName());
			eventQualField.setText(be.getQualitativeText());
			suffixField.setText(be.getSuffix());
		}
		filling = false;
	}
}
