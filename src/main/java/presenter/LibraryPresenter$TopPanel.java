package presenter;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import model.CModel;
import model.CPackage;

/**
 * The bar above the library table: the search text and the graphical filter, which shows only the
 * events one model of the project uses. A click on the bar clears the selection.
 */
@SuppressWarnings("serial")
class LibraryPresenter$TopPanel extends JPanel implements DocumentListener {

	static final String ALL_MODELS = "All models";

	final LibraryPresenter presenter;
	final JTextField searchField = new JTextField(15);
	/**
	 * ALL_MODELS, then the models that may use the library's events.
	 */
	final JComboBox<Object> modelFilter = new JComboBox<Object>();

	LibraryPresenter$TopPanel(LibraryPresenter presenter) {
		super(new FlowLayout(FlowLayout.LEFT));
		this.presenter = presenter;
		add(new JLabel("Search:"));
		add(searchField);
		add(new JLabel("Used in:"));
		add(modelFilter);
		DefaultListCellRenderer names = new DefaultListCellRenderer();
		modelFilter.setRenderer((list, value, index, selected, focus) -> names.getListCellRendererComponent(list,
				value instanceof CModel ? ((CModel) value).getPackage().getPackageName() + "/" + ((CModel) value).getName() : value, index, selected, focus));
		modelFilter.addActionListener(e -> {
			if (!presenter.updating) {
				Object o = modelFilter.getSelectedItem();
				presenter.setGraphicalFilter(o instanceof CModel ? (CModel) o : null);
			}
		});
		searchField.getDocument().addDocumentListener(this);
		addMouseListener(new LibraryPresenter$TopPanel$ClearSelectionListener(this, presenter));
	}

	/**
	 * Lists the models that may use the library's events: those of its package, for the global
	 * library those of all packages. A chosen model that is gone is dropped from the filter.
	 */
	void updateModels() {
		CPackage pkg = presenter.getPackage();
		List models = new ArrayList();
		for (Object p : pkg.isGlobalPackage() && pkg.getProject() != null ? pkg.getProject().getPackages() : List.of(pkg)) {
			models.addAll(((CPackage) p).getModels());
		}
		if (!models.contains(presenter.filterModel)) {
			presenter.filterModel = null;
		}
		modelFilter.removeAllItems();
		modelFilter.addItem(ALL_MODELS);
		for (Object m : models) {
			modelFilter.addItem(m);
		}
		modelFilter.setSelectedItem(presenter.filterModel == null ? ALL_MODELS : presenter.filterModel);
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		presenter.setSearchText(searchField.getText());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		presenter.setSearchText(searchField.getText());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		presenter.setSearchText(searchField.getText());
	}
}
