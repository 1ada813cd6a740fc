package view;

import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model.CGenericBasicEvent;
import model.CPackage;
import model.eventtree.CCase;
import presenter.EventTreePresenter;

/**
 * Properties of the selected case: its generic basic event, chosen among the 'condition' events of
 * the model's package and of the global package. One panel serves all event tree presenters.
 */
public class EventTreeCasePropertiesPanel extends JPanel {

	/**
	 * Set by every updateDisplayedProperties, so the handler acts on the latest presenter.
	 */
	private EventTreePresenter presenter;
	/**
	 * True while the combo box is filled, so that the handler ignores the changes.
	 */
	private boolean filling = false;
	private final JComboBox gbeComboBox = new JComboBox();

	public EventTreeCasePropertiesPanel() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(javax.swing.BorderFactory.createTitledBorder("Case"));
		add(new JLabel("Generic basic event:"));
		gbeComboBox.addActionListener(e -> {
			if (!filling && (presenter != null) && (gbeComboBox.getSelectedItem() != null)) {
				presenter.gbeNameComboBoxStateChanged((String) gbeComboBox.getSelectedItem());
			}
		});
		add(gbeComboBox);
	}

	public void updateDisplayedProperties(EventTreePresenter p, CCase c) {
		filling = true;
		presenter = p;
		CPackage pkg = c.getOwningModel().getPackage();
		TreeSet names = new TreeSet();
		names.add(c.getName());
		for (CPackage pk : new CPackage[] {pkg, pkg.getProject().getGlobalPackage()}) {
			for (Object o : pk.getLibrary().getGenericBasicEvents()) {
				if (((CGenericBasicEvent) o).isCondition()) {
					names.add(((CGenericBasicEvent) o).getName());
				}
			}
		}
		gbeComboBox.removeAllItems();
		for (Object n : names) {
			gbeComboBox.addItem(n);
		}
		gbeComboBox.setSelectedItem(c.getName());
		filling = false;
	}
}
