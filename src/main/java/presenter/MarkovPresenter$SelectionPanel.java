package presenter;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import model.markov.CEdge;
import model.markov.CState;

/**
 * Properties of the selected state (name, start probability, description in the selected
 * language, contributions) or of the selected
 * edge (generic basic event and flags). Changes are passed to the presenter, which ignores them
 * while it fills the controls.
 */
class MarkovPresenter$SelectionPanel extends JPanel {
	private final MarkovPresenter presenter;
	private final JPanel statePart = new JPanel(), edgePart = new JPanel();
	private final JTextField nameField, p0Field, descriptionField;
	private final JCheckBox unavailabilityBox, occurrenceRateBox;
	private final JComboBox<String> gbeBox = new JComboBox<String>();
	private final JCheckBox[] flagBoxes = new JCheckBox[MarkovPresenter$EdgeFlags.values().length];
	/** The state shown. */
	private CState state;

	MarkovPresenter$SelectionPanel(MarkovPresenter p) {
		presenter = p;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		statePart.setLayout(new BoxLayout(statePart, BoxLayout.PAGE_AXIS));
		statePart.setBorder(javax.swing.BorderFactory.createTitledBorder("State"));
		nameField = field("Name:", CState::getName, s -> presenter.stateValueChanged(MarkovPresenter$StateValues.NAME, s));
		p0Field = field("Start probability p0:", s -> Double.toString(s.getP0()), s -> presenter.stateValueChanged(MarkovPresenter$StateValues.P0, s));
		descriptionField = field("Description:", MarkovPresenter$SelectionPanel::description, s -> presenter.stateValueChanged(MarkovPresenter$StateValues.DESCRIPTION, s));
		unavailabilityBox = box(statePart, "Contributes to unavailability", b -> presenter.stateValueChanged(MarkovPresenter$StateValues.CONTRIB_UNAVAILABILITY, b.toString()));
		occurrenceRateBox = box(statePart, "Contributes to occurrence rate", b -> presenter.stateValueChanged(MarkovPresenter$StateValues.CONTRIB_OCCURRENCE_RATE, b.toString()));
		edgePart.setLayout(new BoxLayout(edgePart, BoxLayout.PAGE_AXIS));
		edgePart.setBorder(javax.swing.BorderFactory.createTitledBorder("Edge"));
		edgePart.add(new JLabel("Generic basic event:"));
		gbeBox.setAlignmentX(LEFT_ALIGNMENT);
		edgePart.add(gbeBox);
		gbeBox.addActionListener(e -> {
			if (gbeBox.getSelectedItem() != null) {
				presenter.edgeGBEChanged((String) gbeBox.getSelectedItem());
			}
		});
		String[] labels = { "No forward part", "No restoration part", "Continuous forward part", "Continuous restoration part" };
		for (MarkovPresenter$EdgeFlags f : MarkovPresenter$EdgeFlags.values()) {
			flagBoxes[f.ordinal()] = box(edgePart, labels[f.ordinal()], b -> presenter.edgeFlagChanged(f, b));
		}
		add(statePart);
		add(edgePart);
	}

	/**
	 * Adds a label and a text field to the state part; its text is handed to commit on Enter and,
	 * if it differs from the state's value, when the field loses the focus (a refused value, given
	 * way to the kept one, is not committed again).
	 */
	private JTextField field(String label, Function<CState, String> value, Consumer<String> commit) {
		statePart.add(new JLabel(label));
		JTextField f = new JTextField(12);
		f.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, f.getPreferredSize().height));
		f.setAlignmentX(LEFT_ALIGNMENT);
		f.addActionListener(e -> commit.accept(f.getText()));
		f.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if ((state != null) && !f.getText().equals(value.apply(state))) {
					commit.accept(f.getText());
				}
			}
		});
		statePart.add(f);
		return f;
	}

	/** @return the state's description in the selected language, "" if it has none */
	private static String description(CState s) {
		String d = s.getDescription(Presenter.getSelectedLanguageString());
		return (d == null) ? "" : d;
	}

	private static JCheckBox box(JPanel panel, String label, Consumer<Boolean> changed) {
		JCheckBox b = new JCheckBox(label);
		b.addActionListener(e -> changed.accept(b.isSelected()));
		panel.add(b);
		return b;
	}

	/**
	 * Shows the values of a state or an edge. The presenter has updatingControls set meanwhile.
	 */
	void updateDisplayedProperties(Object o) {
		statePart.setVisible(o instanceof CState);
		edgePart.setVisible(o instanceof CEdge);
		state = (o instanceof CState) ? (CState) o : null;
		if (o instanceof CState) {
			CState s = (CState) o;
			nameField.setText(s.getName());
			p0Field.setText(Double.toString(s.getP0()));
			descriptionField.setText(description(s));
			unavailabilityBox.setSelected(s.isContribUnavailability());
			occurrenceRateBox.setSelected(s.isContribOccurrenceRate());
		} else if (o instanceof CEdge) {
			CEdge e = (CEdge) o;
			gbeBox.removeAllItems();
			for (Object n : presenter.getSortedGBENames()) {
				gbeBox.addItem((String) n);
			}
			gbeBox.setSelectedItem(e.getGenericBasicEvent().getName());
			boolean[] flags = { e.isNoForward(), e.isNoReturn(), e.isContForward(), e.isContRestoration() };
			for (int i = 0; i < flags.length; i++) {
				flagBoxes[i].setSelected(flags[i]);
			}
		}
		revalidate();
		repaint();
	}
}
