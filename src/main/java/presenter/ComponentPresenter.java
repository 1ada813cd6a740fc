/*
 * Builds the Swing editor for a single component: a grid of maintenance fields, a table of Weibull
 * failure modes, add, remove and evaluate buttons, and a read-only results area. Field, checkbox
 * and cell edits go through edit(), which wraps the model setter in an anonymous Command. That
 * Command joins the shared undo history only when the model reports a change with an undo. Every
 * refresh runs updateGraphicsPanel, which raises updatingControls so the controls it refills do
 * not start edits of their own. The evaluation-mode box is the one control that skips edit(), so a
 * mode change is never recorded for undo.
 */
package presenter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import model.CGenericBasicEvent;
import model.CProject;
import model.CSystemModel;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.LoaderInfoString;
import model.component.CComponent;
import model.component.CFailureMode;
import model.component.CWeibullFailureMode;

import org.jdom2.Element;

import view.MainWindow;
import view.TextOutput;

/**
 * A component as a project member: its maintenance data and Weibull failure modes as fields, its
 * evaluation and results. Every edit goes through an undoable setter of the model; a refused value
 * is told in the status line and the field shows the kept value again.
 */
public class ComponentPresenter extends ProjectModelPresenter {

	/**
	 * Column order must match the switch cases in getValueAt and setValueAt, where index 5 is the
	 * default case.
	 */
	private static final String[] MODE_COLUMNS = { "Name", "Safe", "\u03bb / (1/h)", "k", "t0 / h", "tb10 / h" };

	/**
	 * Each field commits on Enter through its action listener, set up in build().
	 */
	final JTextField lifeField = new JTextField(10), checkField = new JTextField(10), checkT0Field = new JTextField(10), repairField = new JTextField(10);
	final JCheckBox repairableBox = new JCheckBox("Repairable");
	final JComboBox<CSystemModel.EvaluationModes> modeBox = new JComboBox<CSystemModel.EvaluationModes>(CSystemModel.EvaluationModes.values());
	final JTextArea resultsArea = new JTextArea(9, 40);
	/**
	 * The failure modes, one per row; an edited cell calls the mode's setter.
	 */
	final AbstractTableModel modeTableModel = new AbstractTableModel() {
		@Override
		public int getRowCount() {
			// Read from the component on each call, so fireTableDataChanged in updateGraphicsPanel
			// picks up rows that were added or removed.
			return getComponent().getNFailureModes();
		}

		@Override
		public int getColumnCount() {
			return MODE_COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return MODE_COLUMNS[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// Declaring Boolean makes the JTable show column 1 as a checkbox, so setValueAt gets a
			// Boolean there, which the cast in case 1 relies on.
			return column == 1 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		@Override
		public Object getValueAt(int row, int column) {
			// The cast assumes every failure mode is a CWeibullFailureMode; addFailureMode only
			// ever adds that type.
			CWeibullFailureMode m = (CWeibullFailureMode) getComponent().getFailureMode(row);
			switch (column) {
			case 0:
				return m.getName();
			case 1:
				return m.isSafe();
			case 2:
				return num(m.getLambda());
			case 3:
				return num(m.getK());
			case 4:
				return num(m.getT0());
			default:
				// -1: not defined for a start time > 0
				return m.getTb10() < 0 ? "" : num(m.getTb10());
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			CWeibullFailureMode m = (CWeibullFailureMode) getComponent().getFailureMode(row);
			switch (column) {
			case 0:
				String name = value.toString().trim();
				// The uniqueness check runs inside the supplier, so it is done again on redo. A
				// refusal carries no undo, so edit() records no command for it.
				edit("rename failure mode", () -> name.isEmpty() || !getComponent().isUniqueFMName(name)
						? new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error: Failure mode names must be unique and not empty. Name not changed.", null)
						: m.setName(name));
				break;
			case 1:
				edit("change safe failure", () -> m.setSafe((Boolean) value));
				break;
			case 2:
				// Numeric cells use the text overload of edit, so text that is not a number is
				// refused before any setter runs.
				edit("change failure rate", value.toString(), v -> m.setLambda(v));
				break;
			case 3:
				edit("change shape parameter", value.toString(), v -> m.setK(v));
				break;
			case 4:
				edit("change start time", value.toString(), v -> m.setT0(v));
				break;
			default:
				edit("change tb10", value.toString(), v -> m.setTb10(v));
				break;
			}
		}
	};
	final JTable modeTable = new JTable(modeTableModel);
	private JScrollPane scrollPane;

	/**
	 * A new component; its file is "name.cmf" in the package folder dir.
	 */
	public ComponentPresenter(CComponent component, File dir) {
		super(new File(dir, component.getName() + ".cmf"), true);
		// If the superclass constructor failed, the model stays unset and build() is skipped.
		if (!creationSucceeded) {
			return;
		}
		model = component;
		build();
	}

	/**
	 * Loads the component of a file. A file directly in the project folder belongs to the project's
	 * own package, one in a sub-folder to the package of the folder's name.
	 */
	public ComponentPresenter(File file) {
		super(file, false);
		if (!creationSucceeded) {
			return;
		}
		// Cleared so that every early return below leaves the presenter marked as failed; it is
		// set true only after build().
		creationSucceeded = false;
		Element root = Presenter.readModelFile(file);
		if (root == null) {
			return;
		}
		// a Markov model's root is graphml too, in another namespace
		if (!root.getName().equals("graphml") || !root.getNamespace().equals(CComponent.CNS)) {
			LoaderInfoString.addText("Error: '" + file.getName() + "' is no component file.");
			return;
		}
		model = new CComponent(getFilePackage(), root, getFileModelName(), null);
		if (model.getStatus() != CProject.CreationStates.OK) {
			return;
		}
		build();
		creationSucceeded = true;
	}

	private void build() {
		JPanel data = new JPanel(new GridLayout(0, 2, 5, 2));
		JTextField[] fields = { lifeField, checkField, checkT0Field, repairField };
		String[] labels = { "Component life T_life / h (\u2264 0: none)", "Check interval / h", "First check at / h", "Repair time / h" };
		for (int i = 0; i < fields.length; i++) {
			data.add(new JLabel(labels[i]));
			data.add(fields[i]);
		}
		data.add(repairableBox);
		// The empty label fills the second grid cell next to the checkbox, so the "Evaluation"
		// label starts a new row.
		data.add(new JLabel());
		data.add(new JLabel("Evaluation"));
		data.add(modeBox);
		lifeField.addActionListener(e -> edit("change component life", lifeField.getText(), v -> getComponent().setTComponentLife(v)));
		checkField.addActionListener(e -> edit("change check interval", checkField.getText(), v -> getComponent().setTcheck(v)));
		checkT0Field.addActionListener(e -> edit("change first check", checkT0Field.getText(), v -> getComponent().setCheckT0(v)));
		repairField.addActionListener(e -> edit("change repair time", repairField.getText(), v -> getComponent().setTrepair(v)));
		repairableBox.addActionListener(e -> {
			boolean repairable = repairableBox.isSelected();
			// The checkbox state is captured when the event fires, so a redo applies that same
			// value and not the box's later state.
			edit("change repairable", () -> getComponent().setRepairable(repairable));
		});
		modeBox.addActionListener(e -> {
			// The updatingControls check stops setSelectedItem in updateGraphicsPanel from calling
			// the setter again. The model is marked changed only when setEvaluationMode returns
			// true.
			if (!updatingControls && getComponent().setEvaluationMode((CSystemModel.EvaluationModes) modeBox.getSelectedItem())) {
				modelChanged();
				updateEverything();
			}
		});

		JPanel modeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton add = new JButton("Add failure mode"), remove = new JButton("Remove failure mode"), evaluate = new JButton("Evaluate");
		add.addActionListener(e -> addFailureMode());
		remove.addActionListener(e -> delete());
		evaluate.addActionListener(e -> evaluate());
		modeButtons.add(add);
		modeButtons.add(remove);
		modeButtons.add(evaluate);
		JPanel modes = new JPanel(new BorderLayout());
		modes.add(new JScrollPane(modeTable), BorderLayout.CENTER);
		modes.add(modeButtons, BorderLayout.SOUTH);
		modeTable.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 120));
		resultsArea.setEditable(false);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.add(data, BorderLayout.NORTH);
		content.add(modes, BorderLayout.CENTER);
		content.add(resultsArea, BorderLayout.SOUTH);
		JPanel top = new JPanel(new BorderLayout());
		top.add(content, BorderLayout.NORTH);
		scrollPane = new JScrollPane(top);
		getProject().addChangeListener(this);
		// Fills all controls from the model once, after every listener is attached.
		updateGraphicsPanel();
	}

	CComponent getComponent() {
		return (CComponent) model;
	}

	/**
	 * Formats a value with 6 significant digits; without exponent from 0.001 to 1e7.
	 */
	static String num(double v) {
		// new BigDecimal throws NumberFormatException for NaN and infinity, so those values are
		// printed directly.
		if (!Double.isFinite(v)) {
			return Double.toString(v);
		}
		// For example, 1234.5678 rounds to 1234.57 and is printed plain. 0.0001 rounds to 1E-4
		// and, being below 0.001, keeps the exponent form "1E-4".
		BigDecimal d = new BigDecimal(v).round(new MathContext(6)).stripTrailingZeros();
		return Math.abs(v) >= 1e-3 && Math.abs(v) < 1e7 ? d.toPlainString() : d.toString();
	}

	/////////////////////////
	// Edits

	/**
	 * Edits with the number in text; text that is no number is refused.
	 */
	private void edit(String description, String text, DoubleFunction<EditReturn> setter) {
		double v = Conversions.s2d(text, Double.NaN);
		if (Double.isNaN(v)) {
			MainWindow.setStatusText("Error: '" + text + "' is no number. Value not changed.");
			// Refilling the controls puts the kept value back into the field that held the bad
			// text.
			updateEverything();
			return;
		}
		edit(description, () -> setter.apply(v));
	}

	/**
	 * Does an edit as a command of the undo history; the text of a refusal goes to the status line.
	 */
	void edit(String description, Supplier<EditReturn> action) {
		if (updatingControls) {
			return;
		}
		Command c = new Command(this) {
			// Set from the EditReturn of each execute that changes the model, so a redo stores the
			// fresh undo it produces.
			private IUndo undo;

			@Override
			public EditReturn execute() {
				EditReturn er = action.get();
				if (er.isChanged()) {
					undo = er.getUndo();
					modelChanged();
				}
				return er;
			}

			@Override
			public void unexecute() {
				undo.undo();
				modelChanged();
			}
		};
		// For example, "add failure mode" becomes "add failure mode." for the status line.
		c.description = description + ".";
		EditReturn er = c.execute();
		// Only an edit that changed the model and gave an undo enters the history. A refused or
		// no-op edit leaves the redoable commands in place, because Command.add is not called.
		if (er.isChanged() && er.getUndo() != null) {
			addCommand(c);
		}
		MainWindow.setStatusText(er.text);
		// Refusals also go to the error output, not only to the status line, which the next
		// message overwrites.
		if (er.code == EditReturn$Editcodes.OP_NOT_POSS) {
			TextOutput.addText(er.text, TextOutput.TextCategories.Error);
		}
		updateEverything();
	}

	public void addFailureMode() {
		// The mode is created outside the supplier, so undo followed by redo adds back the same
		// object.
		CWeibullFailureMode m = new CWeibullFailureMode(getComponent());
		edit("add failure mode", () -> getComponent().addFailureMode(m));
	}

	/**
	 * Removes the selected failure mode.
	 */
	@Override
	public void delete() {
		// getSelectedRow gives -1 when no row is selected; a null mode gets the hint instead of an
		// edit.
		CFailureMode m = getComponent().getFailureMode(modeTable.getSelectedRow());
		if (m == null) {
			MainWindow.setStatusText("Select a failure mode first.");
			return;
		}
		edit("remove failure mode", () -> getComponent().removeFailureMode(m));
	}

	/**
	 * Evaluates the component in its evaluation mode and shows the results.
	 */
	public void evaluate() {
		// Commits any cell still being typed, so its value is applied before the model is
		// evaluated.
		if (modeTable.isEditing()) {
			modeTable.getCellEditor().stopCellEditing();
		}
		// The monitor is disposed after evaluateSystemModel returns, whether or not evaluation
		// succeeded.
		ProgressMonitor pm = new ProgressMonitor(Presenter.mainWindow, "Evaluation...", getMemberName() + ":");
		boolean ok = getComponent().evaluateSystemModel(pm);
		pm.dispose();
		MainWindow.setStatusText(ok ? "Component '" + getMemberName() + "' evaluated." : "Error: Component '" + getMemberName() + "' could not be evaluated.");
		updateEverything();
	}

	/**
	 * @return the results, one per line, or a line saying there are none
	 */
	String getResultsText() {
		CComponent c = getComponent();
		if (!c.isValuesValid()) {
			return "Not evaluated.";
		}
		return "Maintenance type: " + c.maintenanceType + "\nMTTF: " + num(c.getMTTF_natural()) + " h\nMTTF_d: " + num(c.getMTTF_natural_d())
				+ " h\ntb10: " + num(c.getTb10()) + " h\ntb10d: " + num(c.getTb10d()) + " h\nFailure rate: " + num(c.geth_mean())
				+ " 1/h\nQ mean: " + num(c.getQ_mean()) + "\nQ max: " + num(c.getQ_max());
	}

	/////////////////////////
	// Member

	@Override
	public String getFileNameExtension() {
		return "cmf";
	}

	@Override
	public String getPresenterTypeDialogString() {
		return "Component";
	}

	@Override
	public Component getGraphicComponent() {
		return scrollPane;
	}

	@Override
	public void lostActivePresenter() {
		// Cancels the edit rather than committing it, so leaving this member never records an edit
		// for it.
		if (modeTable.isEditing()) {
			modeTable.getCellEditor().cancelCellEditing();
		}
	}

	@Override
	public void setSelectedGBE(CGenericBasicEvent gbe) {
		// The ID is stored even though getSelectedGBE always answers null.
		markedGBEID = gbe == null ? -1 : gbe.getID();
	}

	/**
	 * @return null: a component uses no generic basic events
	 */
	@Override
	public CGenericBasicEvent getSelectedGBE() {
		return null;
	}

	@Override
	public String cut() {
		return notAvailable();
	}

	@Override
	public String copy() {
		return notAvailable();
	}

	@Override
	public void paste() {
		notAvailable();
	}

	@Override
	public void move(ProjectModelPresenter$Directions direction) {
		notAvailable();
	}

	/**
	 * Returns null so that cut and copy hand back no text.
	 */
	private String notAvailable() {
		MainWindow.setStatusText("Not available for components.");
		return null;
	}

	@Override
	IUndo applyGenericBasicEvent(CGenericBasicEvent gbe) {
		return null;
	}

	@Override
	void updateEnables() {
		Presenter.mainWindow.updateZoomMenu(false);
		Presenter.mainWindow.updateFileMenu(true);
	}

	/**
	 * Fills the fields, the failure modes and the results from the component.
	 */
	@Override
	void updateGraphicsPanel() {
		CComponent c = getComponent();
		// Set first, so the action event that setSelectedItem fires on the mode box is ignored by
		// its listener.
		updatingControls = true;
		lifeField.setText(num(c.getTComponentLife()));
		checkField.setText(num(c.getTcheck()));
		checkT0Field.setText(num(c.getCheckT0()));
		repairField.setText(num(c.getTrepair()));
		repairableBox.setSelected(c.isRepairable());
		modeBox.setSelectedItem(c.getEvaluationMode());
		// The selection is saved because fireTableDataChanged clears it. It is restored only if
		// the row still exists; with three modes and row 2 selected, removing that mode leaves
		// nothing selected.
		int row = modeTable.getSelectedRow();
		modeTableModel.fireTableDataChanged();
		if (row >= 0 && row < modeTable.getRowCount()) {
			modeTable.setRowSelectionInterval(row, row);
		}
		resultsArea.setText(getResultsText());
		updatingControls = false;
	}

	@Override
	void adjustSelectionToMarkedGBE() {
		// a component holds no generic basic events, so no selection follows the marked one
	}

	@Override
	boolean reload() {
		Element root;
		// The superclass reload, the file read and the component reload run in that order; the
		// first failure returns false, and later steps are skipped.
		if (!super.reload() || (root = Presenter.readModelFile(file)) == null || !getComponent().reload(root, null)) {
			return false;
		}
		model.clearChanged();
		modified = false;
		// Recorded commands point at the model state from before the reload, so the history is
		// reset.
		resetHistory();
		Presenter.refreshAfterReload(this);
		return true;
	}

	@Override
	void afterSave() {
		// nothing besides the model is saved
	}

	@Override
	void saveLayoutSettings(Element e) {
		// a component has no layout
	}

	@Override
	void clearStaticVariables() {
		// components share nothing
	}

	/////////////////////////
	// Diagram: the picture for export, the data and results as text

	@Override
	boolean draw() {
		// Results are drawn below the header, one line every 14 pixels, in 11-point text.
		int y = getHeaderTextY(10, 10);
		for (String line : getResultsText().split("\n")) {
			GraphDraw.drawText(line, 10, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
			y += 14;
		}
		return true;
	}

	@Override
	public int getWidth100() {
		return 300;
	}

	@Override
	public int getHeight100() {
		// Matches draw(): "Not evaluated." is one line and gives 64, while the eight lines of full
		// results give 50 + 14 × 8 = 162.
		return 50 + 14 * getResultsText().split("\n").length;
	}
}
