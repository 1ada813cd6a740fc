package presenter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CGenericBasicEvent$Modifiers;
import model.CGenericBasicEvent$Parameters;
import model.CLibrary;
import model.CModel;
import model.CPackage;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;

import org.jdom2.Element;

import view.MainWindow;

/**
 * The library of generic basic events of a package as a table: one row per event, one column per
 * parameter in the order of CGenericBasicEvent$Parameters. The cells of the parameters the event's
 * model does not use are grey. A search text and a graphical filter (the events one model uses)
 * narrow the rows. Events are added, removed, copied and edited through the command history; the
 * event selected here is marked in all members and is the one the GBE menu applies to models.
 */
public class LibraryPresenter extends ProjectMemberPresenter {

	static final Color selectedBackground = new Color(51, 102, 204);
	static final Color selectedForeground = Color.WHITE;
	static final Color firstColumnBackground = new Color(235, 235, 235);
	static final Color usedParameterColor = Color.BLACK;
	static final Color unusedParameterColor = new Color(180, 180, 180);
	static final Color highlightedBackground = new Color(255, 250, 170);

	/**
	 * Column titles, one per CGenericBasicEvent$Parameters value.
	 */
	static final String[] COLUMN_NAMES = { "Name", "Model", "Linked model", "\u03bb op [1/h]", "\u03bb sb [1/h]", "Duty cycle", "Weibull k",
			"Lifetime [h]", "T op [h]", "T rep [h]", "T check [h]", "T0 [h]", "DT [h]", "T delay [h]", "\u03b3", "N", "Q", "h [1/h]",
			"\u03bc [1/h]", "\u03b2", "Description" };

	/**
	 * A row while both filters are active: the event and its index in the library.
	 */
	static class Entry {
		final CGenericBasicEvent event;
		final int index;

		Entry(CGenericBasicEvent event, int index) {
			this.event = event;
			this.index = index;
		}
	}

	/**
	 * The copied event; paste adds a copy of it to a library.
	 */
	private static CGenericBasicEvent copiedEvent;
	/**
	 * The library in which an event was selected last; the GBE menu applies its selection.
	 */
	private static LibraryPresenter lastSelectingLibrary;

	final CLibrary eventLibrary;
	final JTable eventTable;
	final LibraryPresenter$TopPanel topPanel;
	/**
	 * True while the table and the filter are filled, so their listeners do not take it as a
	 * choice of the user.
	 */
	boolean updating = false;
	CGenericBasicEvent selection;
	boolean searchFilterActive = false;
	boolean graphicalFilterActive = false;
	/**
	 * Library indices of the events that match the search text.
	 */
	final List<Integer> searchResultIndices = new ArrayList<Integer>();
	/**
	 * Library indices of the events the filter model uses.
	 */
	final List<Integer> graphicalFilterIndices = new ArrayList<Integer>();
	/**
	 * The rows while both filters are active: the events the filter model uses; those that also
	 * match the search text are highlighted.
	 */
	final List<Entry> combinedEntries = new ArrayList<Entry>();
	/**
	 * The model of the graphical filter, or null.
	 */
	CModel filterModel;
	private String searchText = "";
	/**
	 * The marked event ID this library has followed last.
	 */
	private int followedMarkID = -1;
	private final AbstractTableModel tableModel;
	private final JPanel component = new JPanel(new BorderLayout());
	private final JPanel modifiersPanel = new JPanel();
	private final JCheckBox[] modifierBoxes = new JCheckBox[CGenericBasicEvent$Modifiers.values().length];

	/**
	 * The library of a package; its file is library.xml in the package's folder.
	 */
	LibraryPresenter(CPackage pkg) {
		super(null, false);
		eventLibrary = pkg.getLibrary();
		File dir = Presenter.getProjectDirectory();
		if (dir != null) {
			file = new File(pkg.isGlobalPackage() ? dir : new File(dir, pkg.getPackageName()), CLibrary.FILE_NAME);
		}
		creationSucceeded = true;
		tableModel = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return getNRows();
			}

			@Override
			public int getColumnCount() {
				return COLUMN_NAMES.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMN_NAMES[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				return getCellValue(getEvent(row), CGenericBasicEvent$Parameters.values()[column]);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return true;
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				editParameter(getEvent(row), CGenericBasicEvent$Parameters.values()[column], value);
			}
		};
		eventTable = new JTable(tableModel);
		eventTable.setDefaultRenderer(Object.class, new LibraryPresenter$TableCellRenderer(this));
		TableColumn modelColumn = eventTable.getColumnModel().getColumn(CGenericBasicEvent$Parameters.MODEL.ordinal());
		modelColumn.setCellEditor(new DefaultCellEditor(new JComboBox<CGenericBasicEvent$GBEmodels>(CGenericBasicEvent$GBEmodels.values())));
		modelColumn.setPreferredWidth(100);
		eventTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		eventTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Without a transfer handler, and with no cell editing started by a key, the cut, copy,
		// paste and delete keys reach the menu, which acts on events; a double-click edits a cell.
		eventTable.setTransferHandler(null);
		eventTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		eventTable.getSelectionModel().addListSelectionListener(e -> {
			if (!updating && !e.getValueIsAdjusting()) {
				int row = eventTable.getSelectedRow();
				selectEvent(row < 0 ? null : getEvent(row));
			}
		});
		topPanel = new LibraryPresenter$TopPanel(this);
		component.add(topPanel, BorderLayout.NORTH);
		component.add(new JScrollPane(eventTable), BorderLayout.CENTER);
		modifiersPanel.setLayout(new BoxLayout(modifiersPanel, BoxLayout.PAGE_AXIS));
		for (CGenericBasicEvent$Modifiers m : CGenericBasicEvent$Modifiers.values()) {
			JCheckBox box = new JCheckBox(m.name());
			box.addActionListener(e -> {
				if (!updatingControls && selection != null) {
					editModifier(selection, m, box.isSelected());
				}
			});
			modifierBoxes[m.ordinal()] = box;
			modifiersPanel.add(box);
		}
		eventLibrary.addChangeListener(this);
		updateGraphicsPanel();
	}

	/////////////////////////
	// Opening libraries and the GBE menu

	/**
	 * @return the member that shows the package's library; a new one if none does
	 */
	static LibraryPresenter getLibraryPresenter(CPackage pkg) {
		for (ProjectMemberPresenter m : Presenter.getMembers()) {
			if (m instanceof LibraryPresenter && m.getPackage() == pkg) {
				return (LibraryPresenter) m;
			}
		}
		return new LibraryPresenter(pkg);
	}

	/**
	 * Shows the library of a package and makes it the active member.
	 */
	public static LibraryPresenter openLibrary(CPackage pkg) {
		LibraryPresenter p = getLibraryPresenter(pkg);
		Presenter.setActivePresenter(p);
		return p;
	}

	/**
	 * Shows the library of the active member's package, or of the global package.
	 */
	public static LibraryPresenter openLibraryOfActiveMember() {
		ProjectMemberPresenter a = Presenter.getActivePresenter();
		return openLibrary(a != null && a.getPackage() != null ? a.getPackage() : Presenter.getProject().getGlobalPackage());
	}

	/**
	 * Adds a new event to the library of the active member's package and shows it there.
	 */
	public static void addGenericBasicEvent() {
		openLibraryOfActiveMember().newGenericBasicEvent();
	}

	/**
	 * Uses the event selected last in a library for the selected element of the active model
	 * (ProjectModelPresenter.applyGenericBasicEvent), as one step of the history. The event must
	 * be in the library of the model's package or in the global one.
	 */
	public static void applySelectedGBE() {
		ProjectMemberPresenter a = Presenter.getActivePresenter();
		CGenericBasicEvent gbe = lastSelectingLibrary == null ? null : lastSelectingLibrary.selection;
		if (!(a instanceof ProjectModelPresenter) || gbe == null || gbe.getLibrary() == null) {
			MainWindow.setStatusText("Error: Select a generic basic event in a library and then the element of a model to apply it to.");
			return;
		}
		ProjectModelPresenter mp = (ProjectModelPresenter) a;
		CPackage pkg = gbe.getLibrary().getPackage();
		if (pkg != mp.getPackage() && !pkg.isGlobalPackage()) {
			MainWindow.setStatusText("Error: Generic basic event '" + gbe.getName() + "' is not in the library of package '"
					+ mp.getPackage().getPackageName() + "' nor in the global one.");
			return;
		}
		Object element = mp.getGBESelection();
		Command c = new LibraryPresenter$ChangeLibraryCommand(mp, "apply generic basic event '" + gbe.getName() + "'.", () -> {
			if (mp.getGBESelection() != element) { mp.setGBESelection(element); }
			IUndo undo = mp.applyGenericBasicEvent(gbe);
			return new EditReturn(undo == null ? EditReturn$Editcodes.NOT_CHANGED : EditReturn$Editcodes.CHANGED, "", undo);
		});
		if (mp.run(c)) {
			MainWindow.setStatusText("Generic basic event '" + gbe.getName() + "' applied.");
		} else {
			MainWindow.setStatusText("Nothing selected that takes generic basic event '" + gbe.getName() + "'.");
		}
		mp.updateEverything();
	}

	/**
	 * Shows the library of the event of the active member's selection, with that event selected.
	 */
	public static void showSelectedGBEInLibrary() {
		ProjectMemberPresenter a = Presenter.getActivePresenter();
		CGenericBasicEvent gbe = a == null ? null : a.getSelectedGBE();
		if (gbe == null || gbe.getLibrary() == null) {
			MainWindow.setStatusText("Error: The selection has no generic basic event of a library.");
			return;
		}
		openLibrary(gbe.getLibrary().getPackage()).setSelectedGBE(gbe);
	}

	/////////////////////////
	// Rows and filters

	/**
	 * @return the number of rows the filters let through
	 */
	int getNRows() {
		if (graphicalFilterActive && searchFilterActive) {
			return combinedEntries.size();
		} else if (graphicalFilterActive) {
			return graphicalFilterIndices.size();
		} else if (searchFilterActive) {
			return searchResultIndices.size();
		}
		return eventLibrary.getNGenericBasicEvents();
	}

	/**
	 * @return the library index of the event in a row
	 */
	int getLibraryIndex(int row) {
		if (graphicalFilterActive && searchFilterActive) {
			return combinedEntries.get(row).index;
		} else if (graphicalFilterActive) {
			return graphicalFilterIndices.get(row);
		} else if (searchFilterActive) {
			return searchResultIndices.get(row);
		}
		return row;
	}

	CGenericBasicEvent getEvent(int row) {
		return eventLibrary.getGenericBasicEvent(getLibraryIndex(row));
	}

	/**
	 * @return the row of the event, -1 if it is not shown
	 */
	int getRow(CGenericBasicEvent gbe) {
		int index = eventLibrary.indexOf(gbe);
		for (int row = 0; index >= 0 && row < getNRows(); row++) {
			if (getLibraryIndex(row) == index) {
				return row;
			}
		}
		return -1;
	}

	/**
	 * Computes the rows of both filters: the search text matches a part of the name or of the
	 * description in the selected language, regardless of case.
	 */
	private void updateFilters() {
		searchResultIndices.clear();
		graphicalFilterIndices.clear();
		combinedEntries.clear();
		String s = searchText.trim().toLowerCase();
		searchFilterActive = !s.isEmpty();
		graphicalFilterActive = filterModel != null;
		HashSet used = graphicalFilterActive ? filterModel.getLocallyUsedGBEs(eventLibrary) : new HashSet();
		for (int i = 0; i < eventLibrary.getNGenericBasicEvents(); i++) {
			CGenericBasicEvent gbe = eventLibrary.getGenericBasicEvent(i);
			String d = gbe.getDescription(Presenter.getSelectedLanguageString());
			if (searchFilterActive && (gbe.getName().toLowerCase().contains(s) || (d != null && d.toLowerCase().contains(s)))) {
				searchResultIndices.add(i);
			}
			if (used.contains(gbe)) {
				graphicalFilterIndices.add(i);
				combinedEntries.add(new Entry(gbe, i));
			}
		}
	}

	void setSearchText(String text) {
		searchText = text;
		updateEverything();
	}

	/**
	 * Shows only the events the model uses; null shows all.
	 */
	void setGraphicalFilter(CModel model) {
		filterModel = model;
		updateEverything();
	}

	static Object getCellValue(CGenericBasicEvent gbe, CGenericBasicEvent$Parameters p) {
		switch (p) {
		case NAME:
			return gbe.getName();
		case MODEL:
			return gbe.getModel();
		case LINK:
			return gbe.getLinkedModelName();
		case DESCRIPTION:
			String d = gbe.getDescription(Presenter.getSelectedLanguageString());
			return d == null ? "" : d;
		default:
			return gbe.getParameter(p);
		}
	}

	/////////////////////////
	// Selection and marking

	/**
	 * The user has selected an event (or none): it is marked in all members.
	 */
	void selectEvent(CGenericBasicEvent gbe) {
		selection = gbe;
		if (gbe != null) {
			lastSelectingLibrary = this;
		}
		int id = gbe == null ? -1 : gbe.getID();
		for (ProjectMemberPresenter m : Presenter.getMembers()) {
			if (m != this) {
				// A member that drops its selection may clear the mark; each one sees it.
				markedGBEID = id;
				m.adjustSelectionToMarkedGBE();
			}
		}
		markedGBEID = followedMarkID = id;
		updateEverything();
	}

	@Override
	public void setSelectedGBE(CGenericBasicEvent gbe) {
		if (getRow(gbe) < 0 && eventLibrary.indexOf(gbe) >= 0) {
			// The filters are cleared to show the event.
			filterModel = null;
			topPanel.searchField.setText("");
		}
		selectEvent(eventLibrary.indexOf(gbe) >= 0 ? gbe : null);
	}

	@Override
	public CGenericBasicEvent getSelectedGBE() {
		return selection;
	}

	/**
	 * Follows the event marked in another member: it is selected if it is in this library, and
	 * the selection is dropped if another event is marked. Nothing marked leaves the selection.
	 */
	@Override
	void adjustSelectionToMarkedGBE() {
		followedMarkID = markedGBEID;
		if (markedGBEID > 0) {
			selection = eventLibrary.getGenericBasicEventByID(markedGBEID);
			if (selection != null) {
				lastSelectingLibrary = this;
			}
			updateGraphicsPanel();
		}
	}

	/////////////////////////
	// Edits

	/**
	 * Executes an edit and adds it to the history if it changed something; a refused edit shows
	 * its reason.
	 * @param select the event selected afterwards, or null to keep the selection
	 */
	private void doEdit(String description, Supplier<EditReturn> edit, CGenericBasicEvent select) {
		Command c = new LibraryPresenter$ChangeLibraryCommand(this, description, edit);
		EditReturn r = c.execute();
		if (r.code == EditReturn$Editcodes.CHANGED) {
			addCommand(c);
			MainWindow.setStatusText("");
		} else if (r.code == EditReturn$Editcodes.OP_NOT_POSS) {
			MainWindow.setStatusText("Error: " + r.text);
		}
		if (select != null && r.code == EditReturn$Editcodes.CHANGED) {
			setSelectedGBE(select);
		} else {
			updateEverything();
		}
	}

	/**
	 * Sets a cell of the table. A number that cannot be read is refused with a message.
	 */
	void editParameter(CGenericBasicEvent gbe, CGenericBasicEvent$Parameters p, Object value) {
		String s = value == null ? "" : value.toString().trim();
		String what = "change " + COLUMN_NAMES[p.ordinal()] + " of '" + gbe.getName() + "'.";
		switch (p) {
		case NAME:
			doEdit(what, () -> gbe.setName(s), null);
			break;
		case MODEL:
			doEdit(what, () -> gbe.setModel(CGenericBasicEvent$GBEmodels.valueOf(s)), null);
			break;
		case LINK:
			doEdit(what, () -> gbe.setLinkedModelName(s), null);
			break;
		case DESCRIPTION:
			String lang = Presenter.getSelectedLanguageString();
			String old = gbe.getDescription(lang);
			doEdit(what, () -> gbe.setDescription(lang, s) ? new EditReturn(EditReturn$Editcodes.CHANGED, "", () -> gbe.setDescription(lang, old))
					: new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null), null);
			break;
		default:
			double v = Conversions.s2d(s, Double.NaN);
			if (Double.isNaN(v)) {
				MainWindow.setStatusText("Error: '" + s + "' is no number. " + COLUMN_NAMES[p.ordinal()] + " of '" + gbe.getName() + "' is not changed.");
				updateGraphicsPanel();
				return;
			}
			doEdit(what, () -> gbe.setParameter(p, v), null);
		}
	}

	void editModifier(CGenericBasicEvent gbe, CGenericBasicEvent$Modifiers m, boolean on) {
		doEdit("change " + m.name() + " of '" + gbe.getName() + "'.", () -> {
			switch (m) {
			case House:
				return gbe.setHouseEvent(on);
			case Condition:
				return gbe.setConditionEvent(on);
			case NotDeveloped:
				return gbe.setNotDeveloped(on);
			default:
				return gbe.setNoOccurrenceRate(on);
			}
		}, null);
	}

	private static boolean isModifierSet(CGenericBasicEvent gbe, CGenericBasicEvent$Modifiers m) {
		switch (m) {
		case House:
			return gbe.isHouseEvent();
		case Condition:
			return gbe.isCondition();
		case NotDeveloped:
			return gbe.isNotDeveloped();
		default:
			return gbe.isNoOccurrenceRate();
		}
	}

	/**
	 * Adds an event with default parameters and a free name ("GBE", "GBE_1", ...) and selects it.
	 */
	public void newGenericBasicEvent() {
		CGenericBasicEvent gbe = new CGenericBasicEvent(eventLibrary.getValidName("GBE"));
		doEdit("new generic basic event.", () -> eventLibrary.addGenericBasicEvent(gbe), gbe);
	}

	@Override
	public void newButtonPressed() {
		newGenericBasicEvent();
	}

	@Override
	public void addingNewButtonPressed() {
		newGenericBasicEvent();
	}

	/**
	 * Removes the selected event; an event a model uses is not removed.
	 */
	@Override
	public void delete() {
		CGenericBasicEvent gbe = selection;
		if (gbe != null) {
			doEdit("delete generic basic event '" + gbe.getName() + "'.", () -> eventLibrary.removeGenericBasicEvent(gbe), null);
		}
	}

	@Override
	public String cut() {
		String copied = copy();
		delete();
		return copied;
	}

	/**
	 * Keeps a copy of the selected event for paste.
	 */
	@Override
	public String copy() {
		if (selection == null) {
			return null;
		}
		copiedEvent = new CGenericBasicEvent(selection.getName(), selection);
		updateEnables();
		return copiedEvent.getName();
	}

	/**
	 * Adds a copy of the copied event, under its name or, if that is taken, a free one.
	 */
	@Override
	public void paste() {
		if (copiedEvent != null) {
			CGenericBasicEvent gbe = new CGenericBasicEvent(eventLibrary.getValidName(copiedEvent.getName()), copiedEvent);
			doEdit("paste generic basic event.", () -> eventLibrary.addGenericBasicEvent(gbe), gbe);
		}
	}

	/////////////////////////
	// Member

	@Override
	public String getFileNameExtension() {
		return CLibrary.FILE_NAME.substring(CLibrary.FILE_NAME.lastIndexOf('.') + 1);
	}

	@Override
	public String getPresenterTypeDialogString() {
		return "Library";
	}

	/**
	 * @return the name of the library file without extension, so the project saves the member
	 *         in that file
	 */
	@Override
	public String getMemberName() {
		return CLibrary.FILE_NAME.substring(0, CLibrary.FILE_NAME.lastIndexOf('.'));
	}

	@Override
	public CPackage getPackage() {
		return eventLibrary.getPackage();
	}

	@Override
	public Component getGraphicComponent() {
		return component;
	}

	@Override
	public void lostActivePresenter() {
		if (eventTable.isEditing()) {
			eventTable.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * The library changed: the table shows it again.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		updateGraphicsPanel();
	}

	/**
	 * Follows a mark set in another member, then shows the table and, if active, the menus and the
	 * properties of the selected event.
	 */
	@Override
	void updateEverything() {
		if (followedMarkID != markedGBEID) {
			adjustSelectionToMarkedGBE();
		}
		updateGraphicsPanel();
		if (this == Presenter.getActivePresenter()) {
			updateEnables();
			updatePropertiesPanel();
		}
	}

	@Override
	void updateEnables() {
		if (Presenter.mainWindow == null) {
			return;
		}
		boolean selected = selection != null;
		Presenter.mainWindow.updateZoomMenu(false);
		Presenter.mainWindow.updateFileMenu(file != null && file.canRead());
		// Copy, cut and delete act on the selected event; paste adds the copied one.
		Presenter.mainWindow.updateEditMenuEventTree(isUndoPossible(), isRedoPossible(), false, false, selected, selected, true, copiedEvent != null, false, false);
		Presenter.mainWindow.updateExportMenuEventTree(false, false);
		Presenter.mainWindow.updateGBEMenu(false, false, false);
	}

	/**
	 * Shows the modifiers of the selected event.
	 */
	@Override
	void updatePropertiesPanel() {
		if (Presenter.mainWindow == null) {
			return;
		}
		updatingControls = true;
		if (selection != null) {
			modifiersPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Generic basic event '" + selection.getName() + "'"));
			for (CGenericBasicEvent$Modifiers m : CGenericBasicEvent$Modifiers.values()) {
				modifierBoxes[m.ordinal()].setSelected(isModifierSet(selection, m));
			}
		}
		Presenter.mainWindow.setPropertiesPanel(selection == null ? null : modifiersPanel);
		updatingControls = false;
	}

	/**
	 * Fills the table anew from the library and the filters and shows the selection; a selected
	 * event that is not shown any more is no longer selected.
	 */
	@Override
	void updateGraphicsPanel() {
		boolean wasUpdating = updating;
		updating = true;
		topPanel.updateModels();
		updateFilters();
		tableModel.fireTableDataChanged();
		int row = getRow(selection);
		if (row < 0) {
			selection = null;
		} else {
			eventTable.setRowSelectionInterval(row, row);
			// only vertically: the columns in view stay, so a double-click edits the cell under the pointer
			Rectangle cell = eventTable.getCellRect(row, 0, true);
			cell.x = eventTable.getVisibleRect().x;
			cell.width = 1;
			eventTable.scrollRectToVisible(cell);
		}
		updating = wasUpdating;
	}

	/**
	 * Reads the library again from its file, after asking if it has unsaved changes; the history
	 * is dropped, since it refers to the events read before.
	 */
	@Override
	boolean reload() {
		if (eventLibrary.isChanged() && JOptionPane.showConfirmDialog(Presenter.getViewer(), "Drop the unsaved changes of the library?", "Reload",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return false;
		}
		Element root = file == null ? null : Presenter.readModelFile(file);
		if (root == null || !eventLibrary.reload(root)) {
			return false;
		}
		eventLibrary.clearChanged();
		resetHistory();
		selection = null;
		Presenter.refreshAfterReload(this);
		return true;
	}

	/**
	 * Writes the library to its file.
	 */
	@Override
	boolean save() {
		Element root = eventLibrary.marshalToXml(getPackage().getPackageName());
		root.addNamespaceDeclaration(Presenter.xsiNamespace);
		file.getAbsoluteFile().getParentFile().mkdirs();
		if (!Presenter.writeXml(root, file)) {
			return false;
		}
		eventLibrary.clearChanged();
		afterSave();
		return true;
	}

	@Override
	void afterSave() {
		if (this == Presenter.getActivePresenter()) {
			updateEnables();
		}
	}

	@Override
	void clearStaticVariables() {
		copiedEvent = null;
		lastSelectingLibrary = null;
	}
}
