package presenter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import model.CIntlDescriptions;
import model.CLibrary;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CProject$EventTreeModes;
import model.CProject$MarkovFrequencyModes;
import model.CSystemModel;
import model.Conversions;
import model.EditReturn;
import model.IUndo;
import model.LoaderInfoString;
import model.architecture.CArchitecture;
import model.eventtree.CEventTree;
import model.component.CComponent;
import model.faulttree.CFaultTree;
import model.faulttree.CFaultTree$FTEvaluationTypes;
import model.markov.CMarkovModel;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import view.MainWindow;
import view.TextOutput;

/**
 * Core of the application: the open project and its folder, the members and the active one, the
 * undo history, new/open/save/close of a project and the small dialogs.
 */
public class Presenter {

	public static final Namespace xsiNamespace = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	public static final DecimalFormat ExpFormat_1_2 = newFormat("0.00E0");
	public static final DecimalFormat ExpFormat_1_1 = newFormat("0.0E0");
	public static final DecimalFormat NoExpFormat_1_3 = newFormat("0.000");
	public static final DecimalFormat NoExpFormat_to9_to4 = newFormat("0.####");

	/**
	 * Name of the project file in the project folder; its root is "ftproject".
	 */
	public static final String PROJECT_FILE_NAME = "project.xml";

	/**
	 * The member types a user can create, one label per type; createMember makes them.
	 */
	public static final String[] NEW_MEMBER_TYPES = { "Event tree", "Fault tree", "Component", "Markov model", "Architecture" };

	public static MainWindow mainWindow;
	/**
	 * The progress window of the running evaluation, or null. Only one evaluation runs at a time.
	 */
	public static volatile ProgressMonitor progressMonitor;
	/**
	 * Descriptions of the active member per language; a row selects the language.
	 */
	public static JComponent descriptionTable;
	/**
	 * Report page of each model in the report, by model; filled by the report.
	 */
	public static final HashMap reportPages = new HashMap();

	private static CProject project;
	private static File projectDirectory;
	private static final ArrayList<ProjectMemberPresenter> members = new ArrayList<ProjectMemberPresenter>();
	private static ProjectMemberPresenter activePresenter;
	private static final ArrayList<String> languages = new ArrayList<String>(Arrays.asList(CIntlDescriptions.DEFAULT_LANGUAGE));
	private static String selectedLanguage = CIntlDescriptions.DEFAULT_LANGUAGE;
	private static boolean headerVisible = true;
	private static DefaultTableModel descriptionModel;

	private static DecimalFormat newFormat(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
	}

	/**
	 * Sets the main window and builds the description table.
	 */
	public static void setMainWindow(MainWindow w) {
		mainWindow = w;
		descriptionModel = new DefaultTableModel(new Object[] { "Language", "Description" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		JTable table = new JTable(descriptionModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			if (row >= 0 && !languages.get(row).equals(selectedLanguage)) {
				selectedLanguage = languages.get(row);
				if (activePresenter != null) {
					activePresenter.updateEverything();
				}
			}
		});
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(table.getTableHeader(), BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		descriptionTable = panel;
	}

	/////////////////////////
	// Project

	public static CProject getProject() {
		return project;
	}

	/**
	 * @return the project folder; null until the project is saved or opened
	 */
	public static File getProjectDirectory() {
		return projectDirectory;
	}

	/**
	 * @return the members of the project
	 */
	public static List<ProjectMemberPresenter> getMembers() {
		return new ArrayList<ProjectMemberPresenter>(members);
	}

	/**
	 * Replaces the open project by a new one with the given name. Unsaved changes are dropped.
	 */
	public static void newProject(String name) {
		clearProject();
		project = new CProject(name);
		projectRefresh();
	}

	/**
	 * Opens the project saved in a folder: the project file, a package per folder (the folder
	 * itself holds the global package), each member by its file extension. What the loaders
	 * report is shown in the message panel. Unsaved changes of the open project are dropped.
	 * @return false if the folder holds no readable project file
	 */
	public static boolean openProject(File dir) {
		dir = dir.getAbsoluteFile();
		Element root = readRootElement(new File(dir, PROJECT_FILE_NAME));
		if (root == null || !"ftproject".equals(root.getName())) {
			MainWindow.setStatusText("Error: No project file '" + PROJECT_FILE_NAME + "' in folder '" + dir + "'.");
			return false;
		}
		LoaderInfoString.clear();
		CProject p = new CProject(root);
		if (p.getStatus() != CProject.CreationStates.OK) {
			showLoaderInfo();
			MainWindow.setStatusText("Error: Cannot open project in '" + dir + "'.");
			return false;
		}
		clearProject();
		project = p;
		projectDirectory = dir;
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<CPackage> packages = new ArrayList<CPackage>();
		dirs.add(dir);
		packages.add(new CPackage(p, p.getProjectName()));
		for (File d : sortedFiles(dir)) {
			if (d.isDirectory() && !d.getName().startsWith(".")) {
				if (p.getPackage(d.getName()) != null) {
					LoaderInfoString.addText("Warning: Folder '" + d.getName() + "' has the name of another package. Not loaded.");
				} else {
					dirs.add(d);
					packages.add(new CPackage(p, d.getName()));
				}
			}
		}
		// The libraries come before the models, which use their generic basic events.
		for (int i = 0; i < dirs.size(); i++) {
			Element lib = readRootElement(new File(dirs.get(i), CLibrary.FILE_NAME));
			if (lib != null) {
				packages.get(i).getLibrary().reload(lib);
			} else {
				packages.get(i).getLibrary().clearChanged();
			}
		}
		for (File d : dirs) {
			for (File f : sortedFiles(d)) {
				if (f.isFile()) {
					ProjectMemberPresenter m = loadMember(f);
					if (m != null && m.creationSucceeded) {
						members.add(m);
					} else if (m != null) {
						LoaderInfoString.addText("Error: Could not load '" + f.getName() + "'.");
						// A model that failed to load is not kept in its package.
						if (m instanceof ProjectModelPresenter && m.getPackage() != null) {
							m.getPackage().removeModel(((ProjectModelPresenter) m).model);
						}
					}
				}
			}
		}
		p.clearChanged();
		showLoaderInfo();
		projectRefresh();
		MainWindow.setStatusText("Project '" + p.getProjectName() + "' opened.");
		return true;
	}

	/**
	 * Loads a member file through the loader of its type; the one place where file types are
	 * mapped to member types. Types whose files share an extension (graphml) are told apart by
	 * the namespace of the root element (readRootElement(file).getNamespaceURI()).
	 * @return the member, or null if the file is of no member type
	 */
	static ProjectMemberPresenter loadMember(File file) {
		String name = file.getName();
		switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase()) {
		case "etf":
			return new EventTreePresenter(file);
		case "arf":
			return new ArchitecturePresenter(file);
		case "ftf":
			return new FaultTreePresenter(file);
		case "cmf":
			return new ComponentPresenter(file);
		case "mmf":
			return new MarkovPresenter(file);
		case "graphml":
			// A Markov model or a component in GraphML, told apart by the root's namespace.
			Element root = readRootElement(file);
			if (root != null && CComponent.CNS.equals(root.getNamespace())) {
				return new ComponentPresenter(file);
			}
			return (root != null && CMarkovModel.MMNS.equals(root.getNamespace())) ? new MarkovPresenter(file) : null;
		default:
			return null;
		}
	}

	/**
	 * Creates a new member of a type of NEW_MEMBER_TYPES in a package and shows it.
	 * @return the member, or null if it could not be created
	 */
	public static ProjectMemberPresenter createMember(String type, CPackage pkg, String name) {
		File dir = getPackageDirectory(projectDirectory, pkg);
		ProjectMemberPresenter m = null;
		switch (type) {
		case "Event tree":
			m = new EventTreePresenter(new CEventTree(pkg, name), dir);
			break;
		case "Fault tree":
			m = new FaultTreePresenter(new CFaultTree(pkg, name), dir);
			break;
		case "Component":
			m = new ComponentPresenter(new CComponent(pkg, name), dir);
			break;
		case "Markov model":
			m = new MarkovPresenter(new CMarkovModel(pkg, name), dir);
			break;
		case "Architecture":
			m = new ArchitecturePresenter(new CArchitecture(pkg, name), dir);
			break;
		}
		if (m == null || !m.creationSucceeded) {
			MainWindow.setStatusText("Error: Could not create " + type.toLowerCase() + " '" + name + "'.");
			return null;
		}
		members.add(m);
		projectRefresh();
		setActivePresenter(m);
		return m;
	}

	/**
	 * Adds a member made by another member (e.g. a fault tree converted from an architecture) to
	 * the project, without showing it.
	 */
	static void addMember(ProjectMemberPresenter m) {
		if (!members.contains(m)) {
			members.add(m);
			projectRefresh();
		}
	}

	/**
	 * Asks for the name (and, if there are several, the package) of a new member and creates it.
	 */
	public static void newMemberDialog(String type) {
		String name = JOptionPane.showInputDialog(mainWindow, "Name of the new " + type.toLowerCase() + ":", "New " + type.toLowerCase(), JOptionPane.PLAIN_MESSAGE);
		if (name == null || name.isBlank()) {
			return;
		}
		CPackage pkg = project.getGlobalPackage();
		if (project.getNPackages() > 1) {
			Object[] names = project.getSortedPackageNames().toArray();
			Object chosen = JOptionPane.showInputDialog(mainWindow, "Package:", "New " + type.toLowerCase(), JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
			if (chosen == null) {
				return;
			}
			pkg = project.getPackage((String) chosen);
		}
		createMember(type, pkg, name.trim());
	}

	/**
	 * Writes the project file and every changed member into a folder (all members if the folder
	 * is another one than before) and clears the changed state. The folder becomes the project
	 * folder.
	 * @return false if a file could not be written
	 */
	public static boolean saveProject(File dir) {
		dir = dir.getAbsoluteFile();
		boolean otherFolder = !dir.equals(projectDirectory);
		boolean ok = dir.mkdirs() || dir.isDirectory();
		for (Object p : project.getPackages()) {
			ok &= getPackageDirectory(dir, (CPackage) p).mkdirs() || getPackageDirectory(dir, (CPackage) p).isDirectory();
		}
		ok &= writeXml(project.toXMLElement(), new File(dir, PROJECT_FILE_NAME));
		for (Object o : project.getPackages()) {
			CLibrary lib = ((CPackage) o).getLibrary();
			if (otherFolder || lib.isChanged()) {
				Element root = lib.marshalToXml(((CPackage) o).getPackageName());
				root.addNamespaceDeclaration(xsiNamespace);
				ok &= writeXml(root, new File(getPackageDirectory(dir, (CPackage) o), CLibrary.FILE_NAME));
				lib.clearChanged();
			}
		}
		// The folder of a removed package goes, so the package does not come back on open; a
		// folder that holds more than a library stays.
		for (File d : otherFolder ? new File[0] : sortedFiles(dir)) {
			if (d.isDirectory() && !d.getName().startsWith(".") && project.getPackage(d.getName()) == null
					&& Arrays.asList(CLibrary.FILE_NAME).containsAll(Arrays.asList(d.list()))) {
				new File(d, CLibrary.FILE_NAME).delete();
				d.delete();
			}
		}
		projectDirectory = dir;
		for (ProjectMemberPresenter m : members) {
			File f = new File(getPackageDirectory(dir, m.getPackage()), m.getMemberName() + "." + m.getFileNameExtension());
			if (otherFolder || m.isChanged() || !f.equals(m.file)) {
				File old = m.file;
				m.file = f;
				ok &= m.save();
				// The file of a renamed member in this folder is replaced by the new one.
				if (!otherFolder && old != null && old.isAbsolute() && !old.equals(f) && f.isFile()) {
					old.delete();
				}
			}
		}
		projectRefresh();
		MainWindow.setStatusText(ok ? "Project saved in '" + dir + "'." : "Error: Could not save the whole project in '" + dir + "'.");
		return ok;
	}

	/**
	 * Saves the project in its folder; asks for a folder if it has none yet.
	 * @return false if it was not saved
	 */
	public static boolean requestOpeningSaveProjectDialog() {
		if (projectDirectory == null) {
			return requestSaveProjectAs();
		}
		return saveProject(projectDirectory);
	}

	/**
	 * Asks for a folder and saves the project there.
	 * @return false if it was not saved
	 */
	public static boolean requestSaveProjectAs() {
		File dir = chooseFolder("Save project in folder");
		return dir != null && saveProject(dir);
	}

	/**
	 * Asks what to do with unsaved changes and for a folder, then opens the project there.
	 */
	public static void requestOpenProject() {
		if (!closeProject()) {
			return;
		}
		File dir = chooseFolder("Open project folder");
		if (dir != null) {
			openProject(dir);
		}
	}

	/**
	 * Asks what to do with unsaved changes and for a name, then shows a new project.
	 */
	public static void requestNewProject() {
		if (!closeProject()) {
			return;
		}
		String name = JOptionPane.showInputDialog(mainWindow, "Name of the new project:", "New project", JOptionPane.PLAIN_MESSAGE);
		if (name != null && !name.isBlank()) {
			newProject(name.trim());
		}
	}

	/**
	 * Asks, if the project has unsaved changes, whether to save them.
	 * @return true if the project may be closed: saved, or the changes are to be dropped
	 */
	public static boolean closeProject() {
		ArrayList<String> changed = getChangedNames();
		if (changed.isEmpty()) {
			return true;
		}
		switch (saveOptionsDialog(changed)) {
		case 0:
			return requestOpeningSaveProjectDialog();
		case 1:
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return the names of the project and of the members with unsaved changes
	 */
	static ArrayList<String> getChangedNames() {
		ArrayList<String> names = new ArrayList<String>();
		if (project != null && project.isChanged()) {
			names.add("Project '" + project.getProjectName() + "'");
		}
		for (ProjectMemberPresenter m : members) {
			if (m.isChanged()) {
				names.add(m.getPresenterTypeDialogString() + " '" + m.getMemberName() + "'");
			}
		}
		for (Object o : project == null ? new ArrayList() : project.getPackages()) {
			if (((CPackage) o).getLibrary().isChanged()) {
				names.add("Library of package '" + ((CPackage) o).getPackageName() + "'");
			}
		}
		return names;
	}

	/**
	 * Asks whether to save the changes of the listed items.
	 * @return 0 to save, 1 to continue without saving, another value to cancel
	 */
	public static int saveOptionsDialog(ArrayList<String> changedNames) {
		String[] options = { "Save", "Continue without saving", "Cancel" };
		return JOptionPane.showOptionDialog(mainWindow, "Unsaved changes:\n" + String.join("\n", changedNames) + "\n\nSave them?",
				"Save changes?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}

	/**
	 * Writes an element as the root of an XML file.
	 * @return false if that failed
	 */
	static boolean writeXml(Element root, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
			return true;
		} catch (IOException e) {
			TextOutput.addText("Error: Could not write '" + file + "': " + e.getMessage(), TextOutput.TextCategories.Error);
			return false;
		}
	}

	private static void clearProject() {
		for (ProjectMemberPresenter m : members) {
			m.clearStaticVariables();
			if (project != null) {
				project.removeChangeListener(m);
			}
		}
		members.clear();
		activePresenter = null;
		projectDirectory = null;
		Command.clear();
		reportPages.clear();
		ProjectMemberPresenter.markedGBEID = -1;
		if (mainWindow != null) {
			mainWindow.clearMessages();
		}
	}

	private static void projectRefresh() {
		if (mainWindow != null) {
			mainWindow.projectChanged();
		}
	}

	private static File getPackageDirectory(File dir, CPackage pkg) {
		return (pkg == null || pkg.isGlobalPackage()) ? dir : new File(dir, pkg.getPackageName());
	}

	private static File[] sortedFiles(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static File chooseFolder(String title) {
		JFileChooser chooser = new JFileChooser(projectDirectory);
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return chooser.showDialog(mainWindow, "Select") == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * Shows what the loaders reported in the message panel and empties the report.
	 */
	private static void showLoaderInfo() {
		if (!LoaderInfoString.isEmpty()) {
			for (String line : LoaderInfoString.getText().split("\n")) {
				TextOutput.addText(line, line.startsWith("Error") ? TextOutput.TextCategories.Error : TextOutput.TextCategories.Warning);
			}
			LoaderInfoString.clear();
		}
	}

	/**
	 * Shows the name, description, mission time and evaluation settings of the project in a
	 * dialog and sets them.
	 */
	public static void projectPropertiesDialog() {
		JTextField name = new JTextField(project.getProjectName(), 20);
		JTextField description = new JTextField(project.getDescription(), 20);
		JTextField missionTime = new JTextField(Double.toString(project.getSystemLifeTime()), 20);
		JComboBox<CFaultTree$FTEvaluationTypes> type = new JComboBox<CFaultTree$FTEvaluationTypes>(CFaultTree$FTEvaluationTypes.values());
		type.setSelectedItem(project.getEvaluationType());
		JComboBox<CProject$MarkovFrequencyModes> markovMode = new JComboBox<CProject$MarkovFrequencyModes>(CProject$MarkovFrequencyModes.values());
		markovMode.setSelectedItem(project.getMarkovFrequencyMode());
		String[] labels = { "Name:", "Description:", "Mission time [h]:", "Fault tree evaluation:", "Markov frequency mode:" };
		Component[] fields = { name, description, missionTime, type, markovMode };
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		for (int i = 0; i < fields.length; i++) {
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		if (JOptionPane.showConfirmDialog(mainWindow, panel, "Project properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			setProjectProperties(name.getText().trim(), description.getText(), missionTime.getText(), (CFaultTree$FTEvaluationTypes) type.getSelectedItem(),
					(CProject$MarkovFrequencyModes) markovMode.getSelectedItem());
		}
	}

	/**
	 * Sets the properties of the project. An empty name, the name of another package, or a
	 * mission time that is no number of hours >= 0 is refused with a message, and nothing is set.
	 * @param missionTime the mission time in hours, as text
	 * @return false if refused
	 */
	public static boolean setProjectProperties(String name, String description, String missionTime, CFaultTree$FTEvaluationTypes type,
			CProject$MarkovFrequencyModes markovMode) {
		double mt = Conversions.s2d(missionTime, Double.NaN);
		CPackage other = project.getPackage(name);
		String error = !(mt >= 0) || Double.isInfinite(mt) ? "Mission time '" + missionTime.trim() + "' is no number of hours >= 0."
				: name.isEmpty() ? "The project must have a name."
				: other != null && !other.isGlobalPackage() ? "A package is named '" + name + "'." : null;
		if (error != null) {
			TextOutput.addText("Error: " + error + " Project properties not changed.", TextOutput.TextCategories.Error);
			MainWindow.setStatusText("Error: " + error);
			return false;
		}
		project.setProjectName(name);
		project.setDescription(description);
		project.setSystemLifeTime(mt);
		project.setFTEvaluationType(type);
		project.setMarkovFrequencyMode(markovMode);
		projectRefresh();
		if (activePresenter != null) {
			activePresenter.updateEverything();
		}
		return true;
	}

	/////////////////////////
	// Packages

	/**
	 * Asks for the name of a new package and adds it.
	 */
	public static void newPackageDialog() {
		String name = JOptionPane.showInputDialog(mainWindow, "Name of the new package:", "New package", JOptionPane.PLAIN_MESSAGE);
		if (name != null) {
			newPackage(name.trim());
		}
	}

	/**
	 * Adds an empty package to the project; it is saved as a sub-folder of the project folder.
	 * @return the package, or null after a message if the name is empty or another package has it
	 */
	public static CPackage newPackage(String name) {
		if (name.isEmpty() || project.getPackage(name) != null) {
			MainWindow.setStatusText("Error: " + (name.isEmpty() ? "A package must have a name." : "A package named '" + name + "' exists already."));
			return null;
		}
		CPackage pkg = new CPackage(project, name);
		project.setChanged();
		projectRefresh();
		MainWindow.setStatusText("Package '" + name + "' added.");
		return pkg;
	}

	/**
	 * Asks for a package and removes it.
	 */
	public static void removePackageDialog() {
		Object[] names = project.getSortedPackageNames().toArray();
		Object chosen = JOptionPane.showInputDialog(mainWindow, "Package:", "Remove package", JOptionPane.PLAIN_MESSAGE, null, names, names[names.length - 1]);
		if (chosen != null) {
			removePackage(project.getPackage((String) chosen));
		}
	}

	/**
	 * Removes a package that holds no models, with its library, as one step of the history. The
	 * global package and a package holding models are refused with a message.
	 * @return false if refused
	 */
	public static boolean removePackage(CPackage pkg) {
		Command c = new Command(null) {
			private IUndo undo;

			@Override
			public EditReturn execute() {
				EditReturn r = project.removePackage(pkg);
				if (r.isChanged()) {
					undo = r.getUndo();
					members.removeIf(m -> m instanceof LibraryPresenter && m.getPackage() == pkg);
					if (!members.contains(activePresenter)) {
						activePresenter = null;
					}
					project.setChanged();
					projectRefresh();
				}
				return r;
			}

			@Override
			public void unexecute() {
				undo.undo();
				projectRefresh();
			}
		};
		c.description = "remove package '" + pkg.getPackageName() + "'.";
		EditReturn r = c.execute();
		if (!r.isChanged()) {
			MainWindow.setStatusText("Error: " + r.text);
			return false;
		}
		Command.add(c);
		if (activePresenter != null) {
			activePresenter.updateEverything();
		}
		MainWindow.setStatusText("Package '" + pkg.getPackageName() + "' removed.");
		return true;
	}

	/////////////////////////
	// Members

	public static ProjectMemberPresenter getActivePresenter() {
		return activePresenter;
	}

	/**
	 * Makes a member the active one and shows it; the previous one is told. Null is ignored.
	 */
	public static void setActivePresenter(ProjectMemberPresenter p) {
		if (p == null) {
			return;
		}
		if (p != activePresenter) {
			ProjectMemberPresenter old = activePresenter;
			activePresenter = p;
			if (old != null) {
				old.lostActivePresenter();
			}
			if (!members.contains(p)) {
				members.add(p);
				projectRefresh();
			}
		}
		if (mainWindow != null) {
			mainWindow.showMember(p);
		}
		updateDescriptionTable();
		p.updateEverything();
	}

	/**
	 * @return the member that shows the model, or null
	 */
	public static ProjectMemberPresenter getPresenter(CModel model) {
		for (ProjectMemberPresenter m : members) {
			if (m instanceof ProjectModelPresenter && ((ProjectModelPresenter) m).model == model) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Moves the member's tab between the main window and the floating window.
	 */
	public static void moveToOtherView(ProjectMemberPresenter p) {
		if (mainWindow != null) {
			mainWindow.moveToOtherView(p);
		}
	}

	/**
	 * Shows a member again after it was read anew from its file.
	 */
	public static void refreshAfterReload(ProjectMemberPresenter p) {
		projectRefresh();
		p.updateEverything();
		MainWindow.setStatusText("'" + p.getMemberName() + "' reloaded.");
	}

	/**
	 * Reads the active member again from its file, after asking if it has unsaved changes.
	 */
	public static void reloadActiveMember() {
		ProjectMemberPresenter p = activePresenter;
		if (p == null) {
			return;
		}
		if (p.isChanged() && JOptionPane.showConfirmDialog(mainWindow, "Drop the unsaved changes of '" + p.getMemberName() + "'?", "Reload",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		p.reload();
	}

	/**
	 * Asks for a file and writes the transient results of the active system model into it.
	 */
	public static void requestSaveTransientValues() {
		if (activePresenter == null) {
			return;
		}
		JFileChooser chooser = new JFileChooser(projectDirectory);
		chooser.setSelectedFile(new File(activePresenter.getMemberName() + ".csv"));
		if (chooser.showSaveDialog(mainWindow) == JFileChooser.APPROVE_OPTION) {
			saveTransientValues(chooser.getSelectedFile());
		}
	}

	/**
	 * Writes the results over time of the active system model's last transient evaluation to a
	 * file, one line per time step with values separated by semicolons.
	 * @return false after a message if there are none or the file was not written
	 */
	public static boolean saveTransientValues(File file) {
		CModel m = activePresenter instanceof ProjectModelPresenter ? ((ProjectModelPresenter) activePresenter).model : null;
		if (!(m instanceof CSystemModel) || !((CSystemModel) m).isValuesValid()) {
			MainWindow.setStatusText("Error: No evaluated system model is active.");
			return false;
		}
		boolean ok = ((CSystemModel) m).saveTransientValues(file);
		MainWindow.setStatusText(ok ? "Transient values written to '" + file + "'." : "Error: No transient values written.");
		return ok;
	}

	/////////////////////////
	// Undo and redo

	/**
	 * Undoes the last command, in the member it was made in.
	 */
	public static void backButtonPressed() {
		Command c = Command.getLast();
		if (c == null) {
			MainWindow.setStatusText("Nothing to undo.");
			return;
		}
		setActivePresenter(c.ownerPresenter);
		Command.undo();
		MainWindow.setStatusText("Undone: " + c.description);
		if (c.ownerPresenter != null) {
			c.ownerPresenter.updateEverything();
		} else if (activePresenter != null) {
			activePresenter.updateEverything();
		}
	}

	/**
	 * Does the last undone command again, in the member it was made in.
	 */
	public static void forwardButtonPressed() {
		Command c = Command.getNext();
		if (c == null) {
			MainWindow.setStatusText("Nothing to redo.");
			return;
		}
		setActivePresenter(c.ownerPresenter);
		Command.redo();
		MainWindow.setStatusText("Redone: " + c.description);
		if (c.ownerPresenter != null) {
			c.ownerPresenter.updateEverything();
		} else if (activePresenter != null) {
			activePresenter.updateEverything();
		}
	}

	/////////////////////////
	// Display settings

	/**
	 * @return the language of the descriptions shown and edited
	 */
	public static String getSelectedLanguageString() {
		return selectedLanguage;
	}

	private static void updateDescriptionTable() {
		if (descriptionModel == null) {
			return;
		}
		descriptionModel.setRowCount(0);
		for (String lang : languages) {
			String d = null;
			if (activePresenter instanceof ProjectModelPresenter && ((ProjectModelPresenter) activePresenter).model != null) {
				d = ((ProjectModelPresenter) activePresenter).model.getDescription(lang);
			}
			descriptionModel.addRow(new Object[] { lang, d == null ? "" : d });
		}
	}

	public static boolean isHeaderVisible() {
		return headerVisible;
	}

	public static void setHeaderVisible(boolean visible) {
		headerVisible = visible;
		if (activePresenter != null) {
			activePresenter.updateGraphicsPanel();
		}
	}

	/**
	 * @return true if the project evaluates the risk of event trees, false if their THR
	 */
	public static boolean isRiskMode() {
		return project != null && project.getEventTreeMode() == CProject$EventTreeModes.CALC_RISK;
	}

	/**
	 * Sets how the project evaluates event trees.
	 */
	public static void setRiskMode(boolean risk) {
		if (project.setEventTreeMode(risk ? CProject$EventTreeModes.CALC_RISK : CProject$EventTreeModes.CALC_THR) && activePresenter != null) {
			activePresenter.updateEverything();
		}
	}

	/**
	 * @return the page of the model in the report, or null if it is in none
	 */
	public static String getReportPage(model.CSystemModel model) {
		return (String) reportPages.get(model);
	}

	/////////////////////////
	// Files and dialogs

	/**
	 * @return the root element of an XML file, or null if it cannot be read
	 */
	public static Element readRootElement(File file) {
		try {
			return new SAXBuilder().build(file).getRootElement();
		} catch (JDOMException | IOException e) {
			return null;
		}
	}

	/**
	 * @return the root element of a member file, or null after an error message
	 */
	public static Element readModelFile(File file) {
		Element root = readRootElement(file);
		if (root == null) {
			TextOutput.addText("Error: Cannot read file '" + file + "'.", TextOutput.TextCategories.Error);
		}
		return root;
	}

	/**
	 * @return the parent for dialogs
	 */
	public static Component getViewer() {
		return mainWindow;
	}

	public static void setStatusText(String text) {
		MainWindow.setStatusText(text);
	}

	/**
	 * Asks for a whole number.
	 * @return the number entered; the default if the dialog is cancelled or the text is no number
	 */
	public static int inputIntDialog(String title, String message, int defaultValue) {
		Object s = JOptionPane.showInputDialog(mainWindow, message, title, JOptionPane.QUESTION_MESSAGE, null, null, Integer.toString(defaultValue));
		return s == null ? defaultValue : Conversions.s2i(s.toString().trim(), defaultValue);
	}

	/**
	 * Shows an internal error in the message panel, with its level.
	 */
	public static void debugErrorMessage(String message, int level) {
		TextOutput.addText("Error (level " + level + "): " + message, TextOutput.TextCategories.Error);
	}
}
