/*
 * Builds the main frame and routes every menu action either to the static Presenter or to the
 * active member's presenter, picked by type through the with... helpers. Presenters call back into
 * the update...Menu methods to enable the items kept in fields, and into showMember,
 * projectChanged and the properties methods to change what is shown. Member tabs live in two
 * MemberTabbedPanes, this window's and the floating window's; moveToOtherView moves a tab between
 * them and updateFloatingWindow keeps the floating window shown only while it holds tabs. The
 * static instance lets setStatusText and the closing path reach the window without a reference.
 */
package view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import model.architecture.CArchComponent;
import presenter.ArchitecturePresenter;
import presenter.ComponentPresenter;
import presenter.EventTreePresenter;
import presenter.LibraryPresenter;
import presenter.MarkovPresenter;
import presenter.FaultTreePresenter;
import presenter.Presenter;
import presenter.ProjectMemberPresenter;
import presenter.ProjectModelPresenter;
import presenter.ProjectModelPresenter$Directions;

/**
 * The main window: project tree and properties on the left, the member tabs and the messages on
 * the right, the status line at the bottom. A second, floating window can hold member tabs too.
 */
public class MainWindow extends JFrame {

	/**
	 * Set by the constructor, so the last window built wins; setStatusText, getStatusText and
	 * windowClosingActionPerformed read it, and the status methods do nothing useful while it is
	 * still null.
	 */
	private static MainWindow instance;
	/**
	 * False only in tests: closing the window then disposes it without ending the program.
	 */
	static boolean exitOnClose = true;

	/**
	 * Shown in a scroll pane below the member tabs in the right split.
	 */
	final TextOutput textOutput = new TextOutput();
	/**
	 * Tabs of the main window; showMember opens a member here unless the floating pane already
	 * holds it.
	 */
	final MemberTabbedPane memberTabbedPane = new MemberTabbedPane(this);
	final ProjectMembersTreePanel treePanel = new ProjectMembersTreePanel();
	/**
	 * Holds the second tab pane; its visibility follows that pane's tab count through
	 * updateFloatingWindow.
	 */
	final MainWindow$FloatingMembersWindow floatingWindow;
	/**
	 * Starts as a single space rather than empty text, so the label keeps one line's height at the
	 * bottom; setStatusText keeps that rule for null or empty text.
	 */
	private final JLabel statusLabel = new JLabel(" ");
	/**
	 * Its content is swapped whole by setPropertiesPanel and setLeftComponents, which both empty
	 * it first.
	 */
	private final JPanel propertiesArea = new JPanel(new BorderLayout());

	/**
	 * Kept in fields so setMemberMenusEnabled and the update...Menu methods can enable or disable
	 * them; items built without a field are never disabled by this class.
	 */
	final JMenuItem reloadItem, exportItem, undoItem, redoItem, cutItem, copyItem, pasteItem, deleteItem, copyDiagramItem;
	final JMenuItem zoomInItem, zoomOutItem, zoom100Item;
	final JMenuItem transientChartItem, naturalChartItem;
	final JMenu eventTreeMenu = new JMenu("Event tree");
	final JMenu faultTreeMenu = new JMenu("Fault tree");
	final JMenu markovMenu = new JMenu("Markov model");
	final JMenu architectureMenu = new JMenu("Architecture");
	final JMenuItem outputFailFunctionItem;
	final JMenuItem addGateItem, addBasicEventItem, moveEventLeftItem, moveEventRightItem, evaluateTreeItem;
	final JMenuItem addConditionItem, addCaseItem, newDamageItem, moveLeftItem, moveRightItem, calcItem;
	/**
	 * The two mode items sit in one ButtonGroup; their selection mirrors Presenter.isRiskMode and
	 * is set again by setMemberMenusEnabled and updateEditMenuEventTree.
	 */
	final JRadioButtonMenuItem thrModeItem = new JRadioButtonMenuItem("Calculate THR");
	final JRadioButtonMenuItem riskModeItem = new JRadioButtonMenuItem("Calculate risk");
	/**
	 * Items about generic basic events, enabled by updateGBEMenu.
	 */
	final JMenu gbeMenu = new JMenu("Generic basic events");

	/**
	 * Builds the window with its parts; it does not show it.
	 */
	public MainWindow() {
		super("Reliability modeller");
		// Set first so that status texts sent while the window is still being built already reach
		// this window.
		instance = this;
		// Swing neither hides nor disposes the frame on its own; closing is left to the window
		// listeners.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new MainWindow$WindowEventHandler(this));
		// Activating the main window makes the member of its selected tab the active one, just as
		// the floating window's handler does for its own pane.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				paneWindowActivated(memberTabbedPane, e.getOppositeWindow());
			}
		});
		// A missing icon resource leaves the platform's default icon.
		URL iconURL = MainWindow.class.getResource("resources/ffticon.png");
		if (iconURL != null) {
			setIconImage(new ImageIcon(iconURL).getImage());
		}

		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		item(file, "New project...", null, e -> Presenter.requestNewProject());
		item(file, "Open project...", null, e -> Presenter.requestOpenProject());
		item(file, "Save project", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), e -> Presenter.requestOpeningSaveProjectDialog());
		item(file, "Save project as...", null, e -> Presenter.requestSaveProjectAs());
		item(file, "Project properties...", null, e -> Presenter.projectPropertiesDialog());
		file.addSeparator();
		JMenu newMenu = new JMenu("New");
		// One item per member type; each lambda keeps its own type string.
		for (String type : Presenter.NEW_MEMBER_TYPES) {
			item(newMenu, type + "...", null, e -> Presenter.newMemberDialog(type));
		}
		file.add(newMenu);
		// Ctrl+N first asks for the type, see newMenuActionPerformed.
		item(file, "New member...", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), this::newMenuActionPerformed);
		item(file, "New package...", null, e -> Presenter.newPackageDialog());
		item(file, "Remove package...", null, e -> Presenter.removePackageDialog());
		reloadItem = item(file, "Reload member", null, e -> Presenter.reloadActiveMember());
		exportItem = item(file, "Export diagram...", null, e -> exportDiagram());
		item(file, "Save transient values...", null, e -> Presenter.requestSaveTransientValues());
		item(file, "Write report...", null, e -> presenter.report.ReportDocx.requestReport());
		file.addSeparator();
		// Exit takes the same path as closing the window, so unsaved changes are asked about
		// either way.
		item(file, "Exit", null, MainWindow::windowClosingActionPerformed);
		bar.add(file);

		JMenu edit = new JMenu("Edit");
		undoItem = item(edit, "Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), e -> Presenter.backButtonPressed());
		redoItem = item(edit, "Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), e -> Presenter.forwardButtonPressed());
		edit.addSeparator();
		// Cut is the copy action with a true flag.
		cutItem = item(edit, "Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), e -> withActive(p -> p.copyButtonPressed(true)));
		copyItem = item(edit, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), e -> withActive(p -> p.copyButtonPressed()));
		pasteItem = item(edit, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), e -> withActive(p -> p.pasteButtonPressed()));
		deleteItem = item(edit, "Delete", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), e -> withActive(p -> p.deleteButtonPressed()));
		// Alt+C copies the whole diagram as a picture, while Ctrl+C copies the selection.
		copyDiagramItem = item(edit, "Copy diagram", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK), this::copyButtonPressedAll);
		edit.addSeparator();
		item(edit, "Move left", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), this::leftMenuActionPerformed);
		item(edit, "Move right", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), this::rightMenuActionPerformed);
		item(edit, "Move up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), this::upMenuActionPerformed);
		item(edit, "Move down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), this::downMenuActionPerformed);
		bar.add(edit);

		JMenu view = new JMenu("View");
		// The factors 1.25 and 0.8 multiply to 1, so zooming in and then out gives the old zoom
		// back unless zoom clamped it; 0 stands for a reset to 100 %.
		zoomInItem = item(view, "Zoom in", KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK), e -> zoom(1.25));
		zoomOutItem = item(view, "Zoom out", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK), e -> zoom(0.8));
		zoom100Item = item(view, "Zoom 100 %", null, e -> zoom(0));
		JCheckBoxMenuItem headerItem = new JCheckBoxMenuItem("Show header", Presenter.isHeaderVisible());
		headerItem.addActionListener(e -> Presenter.setHeaderVisible(headerItem.isSelected()));
		view.add(headerItem);
		item(view, "Refresh", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK), e -> withActive(p -> p.refreshView()));
		view.addSeparator();
		// The returned chart is not kept; when there is nothing to draw, the chart methods report
		// it in the status line.
		transientChartItem = item(view, "Chart of transient results...", null, e -> withActive(p -> GenericTimebasedChartPanel.showTransientChart(p)));
		naturalChartItem = item(view, "Chart of natural values...", null, e -> withActive(p -> GenericTimebasedChartPanel.showNaturalChart(p)));
		bar.add(view);

		// The items kept in fields here are enabled by updateEditMenuEventTree and
		// updateCalcMenuEventTree.
		addConditionItem = item(eventTreeMenu, "Add condition...", null, e -> withEventTree(p -> p.addCondition()));
		addCaseItem = item(eventTreeMenu, "Add case", null, e -> withEventTree(p -> p.addCase()));
		newDamageItem = item(eventTreeMenu, "New damage...", null, e -> withEventTree(p -> p.newGenDamage()));
		moveLeftItem = item(eventTreeMenu, "Move condition left", null, e -> withEventTree(p -> p.move(ProjectModelPresenter$Directions.LEFT)));
		moveRightItem = item(eventTreeMenu, "Move condition right", null, e -> withEventTree(p -> p.move(ProjectModelPresenter$Directions.RIGHT)));
		eventTreeMenu.addSeparator();
		calcItem = item(eventTreeMenu, "Evaluate", null, e -> withEventTree(p -> p.calc()));
		eventTreeMenu.addSeparator();
		// The ButtonGroup keeps exactly one of the two selected; each click also sets the mode in
		// the Presenter.
		thrModeItem.addActionListener(e -> Presenter.setRiskMode(false));
		riskModeItem.addActionListener(e -> Presenter.setRiskMode(true));
		javax.swing.ButtonGroup modes = new javax.swing.ButtonGroup();
		modes.add(thrModeItem);
		modes.add(riskModeItem);
		eventTreeMenu.add(thrModeItem);
		eventTreeMenu.add(riskModeItem);
		bar.add(eventTreeMenu);
		addGateItem = item(faultTreeMenu, "Add gate...", null, e -> withFaultTree(p -> p.addGate()));
		addBasicEventItem = item(faultTreeMenu, "Add basic event", null, e -> withFaultTree(p -> p.addBasicEvent()));
		moveEventLeftItem = item(faultTreeMenu, "Move event left", null, e -> withFaultTree(p -> p.move(ProjectModelPresenter$Directions.LEFT)));
		moveEventRightItem = item(faultTreeMenu, "Move event right", null, e -> withFaultTree(p -> p.move(ProjectModelPresenter$Directions.RIGHT)));
		faultTreeMenu.addSeparator();
		evaluateTreeItem = item(faultTreeMenu, "Evaluate", null, e -> withFaultTree(p -> p.calc()));
		item(faultTreeMenu, "Convert to Markov model", null, e -> withFaultTree(p -> p.convertToMarkovModel()));
		bar.add(faultTreeMenu);
		item(markovMenu, "Add state", null, e -> withMarkov(p -> p.addState()));
		item(markovMenu, "Add edge", null, e -> withMarkov(p -> p.addEdge()));
		item(markovMenu, "Markov model properties...", null, e -> withMarkov(p -> p.mmPropertiesButtonPressed()));
		markovMenu.addSeparator();
		item(markovMenu, "Evaluate", null, e -> withMarkov(p -> p.calc()));
		item(markovMenu, "Export Markov chains...", null, e -> withMarkov(p -> p.exportMarkovChains()));
		item(markovMenu, "Adjust state names to model...", null, e -> withMarkov(p -> p.adjustStateNames()));
		item(markovMenu, "State descriptions", null, e -> withMarkov(p -> p.showStateDescriptions()));
		bar.add(markovMenu);
		// One placing item per component class; each lambda keeps its own class value.
		for (CArchComponent.ComponentClasses c : CArchComponent.ComponentClasses.values()) {
			item(architectureMenu, "Add " + c.name().toLowerCase(), null, e -> withArchitecture(p -> p.startPlacing(c)));
		}
		architectureMenu.addSeparator();
		item(architectureMenu, "Add input", null, e -> withArchitecture(p -> p.addInput()));
		item(architectureMenu, "Remove input", null, e -> withArchitecture(p -> p.removeInput()));
		item(architectureMenu, "Add output", null, e -> withArchitecture(p -> p.addOutput()));
		item(architectureMenu, "Remove output", null, e -> withArchitecture(p -> p.removeOutput()));
		architectureMenu.addSeparator();
		outputFailFunctionItem = item(architectureMenu, "Output fail function...", null, e -> withArchitecture(p -> p.editFailFunction()));
		item(architectureMenu, "Architecture fail function...", null, e -> withArchitecture(p -> p.editArchitectureFailFunction()));
		item(architectureMenu, "Convert to fault trees...", null, e -> withArchitecture(p -> p.convertToFaultTrees()));
		item(architectureMenu, "Component descriptions", null, e -> withArchitecture(p -> p.showComponentDescriptions()));
		bar.add(architectureMenu);
		// updateGBEMenu enables items by index, so the order of the first three items here decides
		// which flag acts on which item; the fourth is never touched by it.
		item(gbeMenu, "Open library", null, e -> LibraryPresenter.openLibraryOfActiveMember());
		item(gbeMenu, "Apply selected generic basic event of library", null, e -> LibraryPresenter.applySelectedGBE());
		item(gbeMenu, "Show generic basic event in library", null, e -> LibraryPresenter.showSelectedGBEInLibrary());
		item(gbeMenu, "New generic basic event", null, e -> LibraryPresenter.addGenericBasicEvent());
		bar.add(gbeMenu);
		JMenu tools = new JMenu("Tools");
		item(tools, "Symbol library editor...", null, e -> presenter.ArchSymbolFilePresenter.showDefaultSymbolEditor());
		bar.add(tools);
		setJMenuBar(bar);

		// Resize weights hand extra space out as 80 % to the tabs over the messages, 40 % to the
		// tree over the properties, and 20 % to the left column.
		JScrollPane messages = new JScrollPane(textOutput);
		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, memberTabbedPane, messages);
		right.setResizeWeight(0.8);
		JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treePanel, new JScrollPane(propertiesArea));
		left.setResizeWeight(0.4);
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		main.setResizeWeight(0.2);
		getContentPane().add(main, BorderLayout.CENTER);
		getContentPane().add(statusLabel, BorderLayout.SOUTH);
		setSize(new Dimension(1200, 800));
		setLocationRelativeTo(null);

		// Comes last because setMemberMenusEnabled walks the item fields, all of which must exist
		// by now; disabling hides the type menus until showMember picks one.
		floatingWindow = new MainWindow$FloatingMembersWindow(this, this);
		setMemberMenusEnabled(false);
	}

	/**
	 * Starts the program: the main window with a new project.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event thread, not on the main thread.
		SwingUtilities.invokeLater(MainWindow::start);
	}

	/**
	 * Creates the main window, sets up the Presenter, shows a new project and the window. Must
	 * run on the event thread.
	 */
	public static MainWindow start() {
		// The Presenter is told of the window before the first project is created, and the window
		// is shown only after that project is in place.
		MainWindow w = new MainWindow();
		Presenter.setMainWindow(w);
		Presenter.newProject("Project");
		w.setVisible(true);
		return w;
	}

	/**
	 * A null key gives the item no shortcut.
	 */
	private JMenuItem item(JMenu menu, String label, KeyStroke key, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.setAccelerator(key);
		item.addActionListener(action);
		menu.add(item);
		return item;
	}

	/**
	 * Passes a menu action to the active member, if there is one.
	 */
	private void withActive(Consumer<ProjectMemberPresenter> action) {
		// Without an active member the action is dropped silently.
		if (Presenter.getActivePresenter() != null) {
			action.accept(Presenter.getActivePresenter());
		}
	}

	private void withEventTree(Consumer<EventTreePresenter> action) {
		// instanceof is false for null too, so this one test covers both a missing member and a
		// member of another type; the same holds for the helpers below.
		if (Presenter.getActivePresenter() instanceof EventTreePresenter) {
			action.accept((EventTreePresenter) Presenter.getActivePresenter());
		}
	}

	private void withMarkov(Consumer<MarkovPresenter> action) {
		if (Presenter.getActivePresenter() instanceof MarkovPresenter) {
			action.accept((MarkovPresenter) Presenter.getActivePresenter());
		}
	}

	private void withArchitecture(Consumer<ArchitecturePresenter> action) {
		if (Presenter.getActivePresenter() instanceof ArchitecturePresenter) {
			action.accept((ArchitecturePresenter) Presenter.getActivePresenter());
		}
	}

	private void withFaultTree(Consumer<FaultTreePresenter> action) {
		if (Presenter.getActivePresenter() instanceof FaultTreePresenter) {
			action.accept((FaultTreePresenter) Presenter.getActivePresenter());
		}
	}

	/////////////////////////
	// Status line and messages

	/**
	 * Shows a text in the status line. May be called from any thread, also before the window
	 * exists.
	 */
	public static void setStatusText(String text) {
		// Copied once, so a queued update still reaches the same window.
		final MainWindow w = instance;
		if (w == null) {
			return;
		}
		// Null or empty text becomes a single space, keeping the label's height.
		final String s = (text == null || text.isEmpty()) ? " " : text;
		// On the event thread the text is set at once, so a getStatusText right after sees it;
		// other threads queue the change.
		if (SwingUtilities.isEventDispatchThread()) {
			w.statusLabel.setText(s);
		} else {
			SwingUtilities.invokeLater(() -> w.statusLabel.setText(s));
		}
	}

	/**
	 * @return the text of the status line
	 */
	public static String getStatusText() {
		// Trimming turns the placeholder space back into an empty string.
		return instance == null ? "" : instance.statusLabel.getText().trim();
	}

	/**
	 * Empties the message panel.
	 */
	public void clearMessages() {
		TextOutput.clear();
	}

	/////////////////////////
	// Project and members

	/**
	 * Shows the project anew after it or its member list has changed.
	 */
	public void projectChanged() {
		// Drops the tabs of members no longer in the project from both panes and refreshes the
		// titles of the rest.
		List<ProjectMemberPresenter> members = Presenter.getMembers();
		for (MemberTabbedPane pane : new MemberTabbedPane[] { memberTabbedPane, floatingWindow.memberTabbedPane }) {
			// Runs backwards because removing a tab shifts the later ones down: with tabs A, B, C
			// and B gone, i = 2 keeps C, i = 1 removes B, i = 0 keeps A, whereas a forward loop
			// would skip the tab after a removed one.
			for (int i = pane.getTabCount() - 1; i >= 0; i--) {
				if (!members.contains(pane.getPresenterAt(i))) {
					pane.removeMember(pane.getPresenterAt(i));
				}
			}
			pane.updateTitles();
		}
		// Hides the floating window if it has just lost its last tab.
		updateFloatingWindow();
		treePanel.refresh(Presenter.getProject(), members);
		File dir = Presenter.getProjectDirectory();
		setTitle("Reliability modeller: " + Presenter.getProject().getProjectName() + (dir == null ? "" : " (" + dir + ")"));
		ProjectMemberPresenter p = Presenter.getActivePresenter();
		// With no active member the properties are emptied and the member menus switched off;
		// otherwise the tree is kept in step with the active member.
		if (p == null) {
			setPropertiesPanel(null);
			setMemberMenusEnabled(false);
		} else {
			treePanel.select(p);
		}
	}

	/**
	 * Shows the member's tab (opening it in the main window if it has none) and the menus of its
	 * type.
	 */
	public void showMember(ProjectMemberPresenter p) {
		// The floating pane is used only if it already holds the member; any other member gets a
		// new tab at the end of the main pane.
		MemberTabbedPane pane = floatingWindow.memberTabbedPane.indexOf(p) >= 0 ? floatingWindow.memberTabbedPane : memberTabbedPane;
		if (pane.indexOf(p) < 0) {
			pane.addMember(p, pane.getTabCount());
		}
		pane.select(p);
		updateFloatingWindow();
		treePanel.select(p);
		// Enables the common member items, then shows only the menu of the member's type.
		setMemberMenusEnabled(true);
		// The menu of each member type, shown while a member of that type is active.
		eventTreeMenu.setVisible(p instanceof EventTreePresenter);
		faultTreeMenu.setVisible(p instanceof FaultTreePresenter);
		markovMenu.setVisible(p instanceof MarkovPresenter);
		architectureMenu.setVisible(p instanceof ArchitecturePresenter);
		// Only the natural chart item depends on the type; the transient chart item stays shown
		// for every member.
		naturalChartItem.setVisible(p instanceof ComponentPresenter);
	}

	/**
	 * Moves the member's tab from its window to the other one. The floating window is shown while
	 * it holds tabs.
	 */
	public void moveToOtherView(ProjectMemberPresenter p) {
		// The source is the main pane if it holds the member, else the floating pane; the target
		// is the other one.
		MemberTabbedPane from = memberTabbedPane.indexOf(p) >= 0 ? memberTabbedPane : floatingWindow.memberTabbedPane;
		MemberTabbedPane to = from == memberTabbedPane ? floatingWindow.memberTabbedPane : memberTabbedPane;
		// A member held by neither pane leaves both unchanged.
		if (from.indexOf(p) < 0) {
			return;
		}
		from.removeMember(p);
		to.addMember(p, to.getTabCount());
		updateFloatingWindow();
		// The moved member becomes the active one.
		Presenter.setActivePresenter(p);
	}

	/**
	 * Shows the floating window while it holds tabs, first beside the main window.
	 */
	private void updateFloatingWindow() {
		// Positioned relative to the main window only when it is about to appear, so a place the
		// user gives it stays while it remains shown.
		boolean show = floatingWindow.memberTabbedPane.getTabCount() > 0;
		if (show && !floatingWindow.isVisible()) {
			floatingWindow.setLocationRelativeTo(this);
		}
		floatingWindow.setVisible(show);
	}

	/**
	 * Moves all tabs of the floating window back to the main window and hides it.
	 */
	void returnFloatingMembers() {
		// Each pass moves tab 0 out of the floating pane, so the loop ends when it is empty; each
		// moved member becomes active in turn, the last one staying active.
		while (floatingWindow.memberTabbedPane.getTabCount() > 0) {
			moveToOtherView(floatingWindow.memberTabbedPane.getPresenterAt(0));
		}
		// Hides the window also when it held no tabs, as at a close with an empty pane.
		floatingWindow.setVisible(false);
	}

	/**
	 * A window with member tabs has become the active window: its selected member becomes the
	 * active one, unless the window only came back from a dialog.
	 */
	void paneWindowActivated(MemberTabbedPane pane, Window opposite) {
		// The opposite window is the one that lost the focus; coming back from a dialog keeps the
		// member that was active during it, but the floating window never counts as such a dialog,
		// so switching from it is a real change.
		boolean fromDialog = opposite instanceof Dialog && opposite != floatingWindow;
		if (!fromDialog && pane.getSelectedPresenter() != null) {
			Presenter.setActivePresenter(pane.getSelectedPresenter());
		}
	}

	/**
	 * Closing the window: asks what to do with unsaved changes, then ends the program or stays.
	 */
	public static void windowClosingActionPerformed(ActionEvent e) {
		// closeProject decides whether closing goes on; when it does not, both windows stay as
		// they are.
		if (Presenter.closeProject()) {
			instance.floatingWindow.dispose();
			instance.dispose();
			// In tests the windows are disposed but the program keeps running.
			if (exitOnClose) {
				System.exit(0);
			}
		}
	}

	/////////////////////////
	// Menu actions

	public void newMenuActionPerformed(ActionEvent e) {
		// With a single member type no question is asked; cancelling the dialog returns null and
		// creates nothing.
		Object type = Presenter.NEW_MEMBER_TYPES.length == 1 ? Presenter.NEW_MEMBER_TYPES[0]
				: JOptionPane.showInputDialog(this, "Type of the new member:", "New member", JOptionPane.PLAIN_MESSAGE, null, Presenter.NEW_MEMBER_TYPES, Presenter.NEW_MEMBER_TYPES[0]);
		if (type != null) {
			Presenter.newMemberDialog((String) type);
		}
	}

	public void leftMenuActionPerformed(ActionEvent e) {
		move(ProjectModelPresenter$Directions.LEFT);
	}

	public void rightMenuActionPerformed(ActionEvent e) {
		move(ProjectModelPresenter$Directions.RIGHT);
	}

	public void upMenuActionPerformed(ActionEvent e) {
		move(ProjectModelPresenter$Directions.UP);
	}

	public void downMenuActionPerformed(ActionEvent e) {
		move(ProjectModelPresenter$Directions.DOWN);
	}

	private void move(ProjectModelPresenter$Directions direction) {
		// Moving acts only on model presenters; other members ignore it.
		if (Presenter.getActivePresenter() instanceof ProjectModelPresenter) {
			((ProjectModelPresenter) Presenter.getActivePresenter()).move(direction);
		}
	}

	/**
	 * Copies the diagram of the active model to the clipboard as a picture.
	 */
	public void copyButtonPressedAll(ActionEvent e) {
		if (!(Presenter.getActivePresenter() instanceof ProjectModelPresenter)) {
			return;
		}
		// The picture is taken at the moment of copying; later edits do not change what the
		// clipboard holds.
		final Image image = ((ProjectModelPresenter) Presenter.getActivePresenter()).getDiagramImage();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.imageFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) {
				return image;
			}
		}, null);
		setStatusText("Diagram copied.");
	}

	/**
	 * Writes the diagram of the active model to a PNG file.
	 */
	private void exportDiagram() {
		if (!(Presenter.getActivePresenter() instanceof ProjectModelPresenter)) {
			return;
		}
		ProjectModelPresenter p = (ProjectModelPresenter) Presenter.getActivePresenter();
		// Starts in the project directory; with no directory yet, JFileChooser uses the user's
		// default one.
		JFileChooser chooser = new JFileChooser(Presenter.getProjectDirectory());
		// Suggests the member's name with a .png ending.
		chooser.setSelectedFile(new File(p.getMemberName() + ".png"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				ImageIO.write(p.getDiagramImage(), "png", chooser.getSelectedFile());
				setStatusText("Diagram written to '" + chooser.getSelectedFile() + "'.");
			} catch (IOException ex) {
				setStatusText("Error: Could not write '" + chooser.getSelectedFile() + "'.");
			}
		}
	}

	/**
	 * Multiplies the zoom of the active model by factor; 0 sets it to 100 %.
	 */
	private void zoom(double factor) {
		if (Presenter.getActivePresenter() instanceof ProjectModelPresenter) {
			ProjectModelPresenter p = (ProjectModelPresenter) Presenter.getActivePresenter();
			// The result is kept within 0.1 to 10: a zoom of 9 times 1.25 gives 11.25, cut to 10,
			// and 0.12 times 0.8 gives 0.096, raised to 0.1.
			p.setZoom(factor == 0 ? 1 : Math.max(0.1, Math.min(10, p.getZoom() * factor)));
		}
	}

	/////////////////////////
	// Menu enabling, called by the active member

	private void setMemberMenusEnabled(boolean enabled) {
		// Switches the common member items together; the update...Menu methods later narrow single
		// items for the member type.
		for (JMenuItem item : new JMenuItem[] { reloadItem, exportItem, cutItem, copyItem, pasteItem, deleteItem, copyDiagramItem, zoomInItem, zoomOutItem, zoom100Item }) {
			item.setEnabled(enabled);
		}
		// Only disabling hides the type menus; when enabling, showMember sets which one shows.
		if (!enabled) {
			eventTreeMenu.setVisible(false);
			faultTreeMenu.setVisible(false);
			markovMenu.setVisible(false);
			architectureMenu.setVisible(false);
		}
		// Undo and redo stay enabled here whatever the flag; the member's own update methods set
		// them afterwards.
		undoItem.setEnabled(true);
		redoItem.setEnabled(true);
		// The menu is shown while it has items, and the constructor always gives it four.
		gbeMenu.setVisible(gbeMenu.getItemCount() > 0);
		thrModeItem.setSelected(!Presenter.isRiskMode());
		riskModeItem.setSelected(Presenter.isRiskMode());
	}

	public void updateZoomMenu(boolean enabled) {
		zoomInItem.setEnabled(enabled);
		zoomOutItem.setEnabled(enabled);
		zoom100Item.setEnabled(enabled);
	}

	/**
	 * Enables the file menu items that act on the active member; the first flag is for reloading
	 * it from its file.
	 */
	public void updateFileMenu(boolean... enabled) {
		// Only the first flag counts; a call without flags disables reloading.
		reloadItem.setEnabled(enabled.length > 0 && enabled[0]);
	}

	public void updateEditMenuEventTree(boolean undo, boolean redo, boolean crotchSelected, boolean noCaseNoDamageSelected, boolean damageSelected,
			boolean caseOrCrotchSelected, boolean pasteTargetSelected, boolean pasteEnabled, boolean hasParentCrotch, boolean hasCrotchConsequence) {
		undoItem.setEnabled(undo);
		redoItem.setEnabled(redo);
		addCaseItem.setEnabled(crotchSelected);
		addConditionItem.setEnabled(noCaseNoDamageSelected);
		// In an event tree copying needs a damage selected, while cut and delete need a case or a
		// crotch.
		copyItem.setEnabled(damageSelected);
		cutItem.setEnabled(caseOrCrotchSelected);
		deleteItem.setEnabled(caseOrCrotchSelected);
		// Paste needs both a fitting target and something that can be pasted.
		pasteItem.setEnabled(pasteTargetSelected && pasteEnabled);
		moveLeftItem.setEnabled(hasParentCrotch);
		moveRightItem.setEnabled(hasCrotchConsequence);
		thrModeItem.setSelected(!Presenter.isRiskMode());
		riskModeItem.setSelected(Presenter.isRiskMode());
	}

	/**
	 * @param toFile enables the export of the diagram to a file
	 * @param toClipboard enables copying the diagram to the clipboard
	 */
	public void updateExportMenuEventTree(boolean toFile, boolean toClipboard) {
		exportItem.setEnabled(toFile);
		copyDiagramItem.setEnabled(toClipboard);
	}

	/**
	 * Enables the first three items of the generic basic event menu.
	 */
	public void updateGBEMenu(boolean first, boolean second, boolean third) {
		boolean[] enabled = { first, second, third };
		// Bounded by both lengths, so a menu with fewer items is safe and items past the third are
		// left alone.
		for (int i = 0; i < enabled.length && i < gbeMenu.getItemCount(); i++) {
			gbeMenu.getItem(i).setEnabled(enabled[i]);
		}
	}

	public void updateCalcMenuEventTree(boolean enabled) {
		calcItem.setEnabled(enabled);
	}

	public void updateEditMenuFaultTree(boolean undo, boolean redo, boolean gateSelected, boolean eventSelected, boolean removable, boolean pasteEnabled,
			boolean canMoveLeft, boolean canMoveRight) {
		undoItem.setEnabled(undo);
		redoItem.setEnabled(redo);
		// A selected gate enables adding gates and basic events and, with pasteEnabled, pasting
		// under it.
		addGateItem.setEnabled(gateSelected);
		addBasicEventItem.setEnabled(gateSelected);
		copyItem.setEnabled(eventSelected);
		cutItem.setEnabled(removable);
		deleteItem.setEnabled(removable);
		pasteItem.setEnabled(gateSelected && pasteEnabled);
		moveEventLeftItem.setEnabled(canMoveLeft);
		moveEventRightItem.setEnabled(canMoveRight);
	}

	/**
	 * @param componentSelected enables deleting the selected component
	 * @param outputSelected enables editing the fail function of the selected output
	 */
	public void updateEditMenuArchitecture(boolean undo, boolean redo, boolean componentSelected, boolean outputSelected) {
		undoItem.setEnabled(undo);
		redoItem.setEnabled(redo);
		cutItem.setEnabled(componentSelected);
		deleteItem.setEnabled(componentSelected);
		// In architectures copy and paste are always switched off.
		copyItem.setEnabled(false);
		pasteItem.setEnabled(false);
		outputFailFunctionItem.setEnabled(outputSelected);
	}

	public void updateCalcMenuFaultTree(boolean enabled) {
		evaluateTreeItem.setEnabled(enabled);
	}

	/////////////////////////
	// Properties area

	/**
	 * Shows a properties panel of the active member; null empties the area.
	 */
	public void setPropertiesPanel(Component panel) {
		// The old panel is removed first so only one is shown; NORTH keeps the panel at its
		// preferred height at the top of the scroll pane.
		propertiesArea.removeAll();
		if (panel != null) {
			propertiesArea.add(panel, BorderLayout.NORTH);
		}
		// The area is already shown, so it must lay out and paint again after its children change.
		propertiesArea.revalidate();
		propertiesArea.repaint();
	}

	/**
	 * Shows the descriptions of the active member above its model properties.
	 */
	public void setLeftComponents(Component descriptionTable, Component modelPanel) {
		// Same replacement as setPropertiesPanel, but with two panels, the model panel taking the
		// remaining height.
		propertiesArea.removeAll();
		propertiesArea.add(descriptionTable, BorderLayout.NORTH);
		propertiesArea.add(modelPanel, BorderLayout.CENTER);
		propertiesArea.revalidate();
		propertiesArea.repaint();
	}
}
