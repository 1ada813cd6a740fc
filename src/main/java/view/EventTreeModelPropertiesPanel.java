package view;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import presenter.EventTreePresenter;
import presenter.EventTreePresenter$EventTreeDoubleValues;
import presenter.EventTreePresenter$VisIntegerValues;
import presenter.ProjectMemberPresenter;

/**
 * Event tree values shown with the model properties: the actual frequency (risk mode) or the
 * accepted maximum risk (THR mode), and the diagram layout. Hidden for members of other types.
 */
public class EventTreeModelPropertiesPanel extends IMemberSpecificPanel {

	private EventTreePresenter presenter;
	/**
	 * True while the fields are filled, so that the handlers ignore the changes.
	 */
	private boolean filling = false;
	private final JLabel valueLabel = new JLabel();
	private final JTextField valueField;
	private final JTextField x0Field;
	private final JTextField y0Field;
	private final JTextField widthField;

	public EventTreeModelPropertiesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Event tree"));
		add(valueLabel);
		valueField = addField(this, null, s -> {
			if (!filling && (presenter != null)) {
				presenter.eventTreeDoubleValueChanged(presenter.isCalcRisk() ? EventTreePresenter$EventTreeDoubleValues.ACT_FREQ : EventTreePresenter$EventTreeDoubleValues.MAX_RISK, s);
			}
		});
		x0Field = addField(this, "X0:", s -> layoutChanged(EventTreePresenter$VisIntegerValues.X0, s));
		y0Field = addField(this, "Y0:", s -> layoutChanged(EventTreePresenter$VisIntegerValues.Y0, s));
		widthField = addField(this, "Condition width:", s -> layoutChanged(EventTreePresenter$VisIntegerValues.ConditionWidth, s));
	}

	private void layoutChanged(EventTreePresenter$VisIntegerValues v, String s) {
		if (!filling && (presenter != null)) {
			presenter.visIntegerValueChanged(v, s);
		}
	}

	@Override
	public void updateDisplayedProperties(ProjectMemberPresenter p) {
		if (!(p instanceof EventTreePresenter)) {
			setVisible(false);
			return;
		}
		filling = true;
		presenter = (EventTreePresenter) p;
		if (presenter.isCalcRisk()) {
			valueLabel.setText("Actual frequency [/h]:");
			valueField.setText(Double.toString(presenter.getActFrequency()));
		} else {
			valueLabel.setText("Accepted risk [DE/h]:");
			valueField.setText(Double.toString(presenter.getMaxRisk()));
		}
		x0Field.setText(Integer.toString(presenter.getX0()));
		y0Field.setText(Integer.toString(presenter.getY0()));
		widthField.setText(Integer.toString(presenter.getConditionWidth()));
		filling = false;
		setVisible(true);
	}

	/**
	 * Adds an optional label and a text field to the panel; the field's text is handed to commit
	 * on Enter and when the field loses the focus.
	 */
	static JTextField addField(JPanel panel, String label, Consumer<String> commit) {
		if (label != null) {
			panel.add(new JLabel(label));
		}
		JTextField field = new JTextField(12);
		field.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
		field.addActionListener(e -> commit.accept(field.getText()));
		field.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit.accept(field.getText());
			}
		});
		panel.add(field);
		return field;
	}

	/**
	 * Adds a label and a text area to the panel; each edit is handed to changed.
	 */
	static JTextArea addArea(JPanel panel, String label, Consumer<DocumentEvent> changed) {
		panel.add(new JLabel(label));
		JTextArea area = new JTextArea(4, 12);
		area.setLineWrap(true);
		area.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				changed.accept(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				changed.accept(e);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				changed.accept(e);
			}
		});
		panel.add(new javax.swing.JScrollPane(area));
		return area;
	}
}
