package presenter.report;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.CGenericBasicEvent;
import model.CModel;
import model.CPackage;
import model.CProject;
import model.CResultList;
import model.CSystemModel;
import model.CSystemModel.ImportanceTypes;
import model.eventtree.CCrotch;
import model.eventtree.CDamage;
import model.eventtree.CEventTree;
import model.eventtree.IConsequence;
import model.faulttree.CFaultTree;
import model.markov.CMarkovModel;
import model.markov.CState;

import org.apache.poi.common.usermodel.PictureType;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

import presenter.Presenter;
import presenter.ProgressMonitor;
import presenter.ProjectMemberPresenter;
import presenter.ProjectModelPresenter;
import view.MainWindow;
import view.TextOutput;

/**
 * The report of the open project as a Word document (.docx), written as the ReportOptions say:
 * one section per system model and event tree, each on a new page, with its name, description,
 * diagram, results, minimal cut sets and importance tables. Sub-models (trees referred to by
 * transfer gates, models linked by basic events or event tree cases) follow the model that uses
 * them. The page on which each model starts is counted from the text heights and kept for
 * Presenter.getReportPage.
 */
public class ReportDocx {

	/** namespace of the report options in the project file */
	public static final Namespace ReportPropsNamespace = Namespace.getNamespace("ftreportns");

	/** labels of the PageLayoutOptions and SubTreeOptions, by ordinal */
	private static final String[] LAYOUT_LABELS = { "A4 portrait", "A4 landscape", "Letter portrait", "Letter landscape" };
	private static final String[] SUBTREE_LABELS = { "Sub-models once only", "Sub-models below each top model" };
	/** margin of the pages in twips (2 cm) */
	private static final int MARGIN = 1134;
	/** font sizes in pt: text, table, headings */
	private static final int TEXT = 11, TABLE = 9, HEAD1 = 16, HEAD2 = 13;

	private final CProject project;
	private final ProgressMonitor pm;
	private final XWPFDocument doc = new XWPFDocument();
	/** width and height of the text area in pt */
	private final double width, height;
	/** page being filled and the height used on it in pt */
	private int page = 1;
	private double used = 0;
	/** the page each model starts on */
	private final HashMap pages = new HashMap();
	/** importance lists by model, calculated once per report */
	private final HashMap importances = new HashMap();
	/** models written so far */
	private final HashSet written = new HashSet();
	/** models with valid results when the report started */
	private final ArrayList evaluated = new ArrayList();
	/** number of sections written */
	private int sections = 0;
	/** the event tree whose diagram goes into each paragraph when the pages of its linked models are known */
	private final HashMap treeDiagrams = new HashMap();

	private ReportDocx(CProject project, ProgressMonitor pm) {
		this.project = project;
		this.pm = pm;
		boolean letter = (ReportOptions.pageLayoutOption == PageLayoutOptions.LetterPortrait)
				|| (ReportOptions.pageLayoutOption == PageLayoutOptions.LetterLandscape);
		boolean landscape = (ReportOptions.pageLayoutOption == PageLayoutOptions.A4Landscape)
				|| (ReportOptions.pageLayoutOption == PageLayoutOptions.LetterLandscape);
		int w = letter ? 12240 : 11906, h = letter ? 15840 : 16838;
		CTSectPr sect = doc.getDocument().getBody().addNewSectPr();
		CTPageSz size = sect.addNewPgSz();
		size.setW(BigInteger.valueOf(landscape ? h : w));
		size.setH(BigInteger.valueOf(landscape ? w : h));
		if (landscape) size.setOrient(STPageOrientation.LANDSCAPE);
		CTPageMar mar = sect.addNewPgMar();
		mar.setTop(BigInteger.valueOf(MARGIN));
		mar.setBottom(BigInteger.valueOf(MARGIN));
		mar.setLeft(BigInteger.valueOf(MARGIN));
		mar.setRight(BigInteger.valueOf(MARGIN));
		mar.setHeader(BigInteger.valueOf(MARGIN / 2));
		mar.setFooter(BigInteger.valueOf(MARGIN / 2));
		width = ((landscape ? h : w) - 2 * MARGIN) / 20d;
		height = ((landscape ? w : h) - 2 * MARGIN) / 20d;
		// the page number in the footer, so a page of getReportPage can be found
		XWPFParagraph p = doc.createFooter(HeaderFooterType.DEFAULT).createParagraph();
		p.setAlignment(ParagraphAlignment.CENTER);
		p.getCTP().addNewFldSimple().setInstr("PAGE");
	}

	/**
	 * Writes the report of the open project to a file and keeps the page of each model for
	 * Presenter.getReportPage. Importance values are calculated for evaluated models.
	 * @param file the .docx file
	 * @param pm monitor of the importance calculations
	 * @return false if the report could not be written or was cancelled
	 */
	public static boolean writeReport(File file, ProgressMonitor pm) {
		CProject project = Presenter.getProject();
		if (project == null) return false;
		ReportDocx r = new ReportDocx(project, pm);
		try {
			if (!r.write()) {
				TextOutput.addText("Report cancelled.", TextOutput.TextCategories.Info);
				return false;
			}
			try (OutputStream out = new FileOutputStream(file)) {
				r.doc.write(out);
			}
		} catch (IOException e) {
			TextOutput.addText("Error: Could not write report '" + file + "': " + e.getMessage(), TextOutput.TextCategories.Error);
			return false;
		}
		Presenter.reportPages.clear();
		Presenter.reportPages.putAll(r.pages);
		TextOutput.addText("Report written to '" + file + "'.", TextOutput.TextCategories.Info);
		return true;
	}

	/**
	 * Writes the title and the sections: each top model (one no other model uses) with its
	 * sub-models below it, then models left out because they only use each other. Last, the event
	 * tree diagrams are drawn with the pages of the models their cases link to.
	 * @return false if cancelled
	 */
	private boolean write() throws IOException {
		ArrayList all = new ArrayList();
		for (Object n : project.getSortedPackageNames()) {
			for (Object m : project.getPackage((String) n).getModels()) {
				if (((m instanceof CSystemModel) || (m instanceof CEventTree)) && !((CModel) m).isTemporary()) all.add(m);
			}
		}
		for (Object m : all) {
			if (((CModel) m).isValuesValid()) evaluated.add(m);
		}
		ArrayList tops = new ArrayList(all);
		for (Object m : all) tops.removeAll(subModels((CModel) m));
		text("Report of project '" + project.getProjectName() + "'", 20, true);
		if ((project.getDescription() != null) && !project.getDescription().isEmpty()) text(project.getDescription(), TEXT, false);
		text("Mission time: " + Presenter.NoExpFormat_to9_to4.format(project.getSystemLifeTime()) + " h. Fault trees are evaluated "
				+ (project.isFTQualitative() ? "qualitatively." : "quantitatively."), TEXT, false);
		pm.createSublevel("Report", Math.max(1, all.size()));
		boolean once = ReportOptions.subTreeOption == SubTreeOptions.SubtreesOnceOnly;
		boolean ok = true;
		for (Object m : tops) ok = ok && write((CModel) m, null, once ? written : new HashSet());
		for (Object m : all) ok = ok && (written.contains(m) || write((CModel) m, null, written));
		pm.finishLevel();
		if (ok) {
			Presenter.reportPages.clear();
			Presenter.reportPages.putAll(pages);
			for (Object p : treeDiagrams.keySet()) {
				CModel t = (CModel) treeDiagrams.get(p);
				picture((XWPFParagraph) p, diagram(t), t.getName());
			}
		}
		return ok;
	}

	/**
	 * Writes the section of a model, then those of its sub-models not yet in done.
	 * @param top the top model the model is written below, null for a top model
	 * @return false if cancelled
	 */
	private boolean write(CModel m, CModel top, HashSet done) throws IOException {
		if (!done.add(m)) return true;
		if (pm.isCancelled()) return false;
		pm.nextTask("Model '" + m.getName() + "'...");
		section(m, top);
		written.add(m);
		for (Object s : subModels(m)) {
			if (!write((CModel) s, (top == null) ? m : top, done)) return false;
		}
		return true;
	}

	/**
	 * @return the trees the model refers to by transfer gates and the models its basic events
	 *         or its event tree cases link to, sorted by name
	 */
	private static List subModels(CModel m) {
		HashSet set = new HashSet();
		if ((m instanceof CFaultTree) && (((CFaultTree) m).getLocallyReferredTrees() != null)) set.addAll(((CFaultTree) m).getLocallyReferredTrees());
		if ((m instanceof CSystemModel) && (((CSystemModel) m).getLocallyLinkedSystemModels() != null)) set.addAll(((CSystemModel) m).getLocallyLinkedSystemModels());
		for (Object g : (m instanceof CEventTree) ? m.getLocallyUsedGBEs() : new HashSet()) {
			if (((CGenericBasicEvent) g).isLink()) set.add(((CGenericBasicEvent) g).getLinkedSystemModel());
		}
		ArrayList list = new ArrayList();
		for (Object o : set) {
			if ((o instanceof CSystemModel) && (o != m)) list.add(o);
		}
		list.sort(Comparator.comparing(o -> ((CSystemModel) o).getName()));
		return list;
	}

	private void section(CModel m, CModel top) throws IOException {
		// the first section starts below the title
		boolean first = sections++ == 0;
		if (!first) {
			page++;
			used = 0;
		}
		pages.putIfAbsent(m, "p. " + page);
		String type = (m instanceof CFaultTree) ? "Fault tree" : (m instanceof CMarkovModel) ? "Markov model" : (m instanceof CEventTree) ? "Event tree" : "Component";
		text(type + " '" + m.getName() + "'", HEAD1, true).setPageBreak(!first);
		CPackage pack = m.getPackage();
		if (!pack.isGlobalPackage()) text("Package '" + pack.getPackageName() + "'", TEXT, false);
		if (top != null) text("Sub-model of '" + top.getName() + "'", TEXT, false);
		String desc = m.getDescription(Presenter.getSelectedLanguageString());
		if ((desc != null) && !desc.isEmpty()) {
			for (String line : desc.split("\n")) text(line, TEXT, false);
		}
		if (ReportOptions.graphicsAsPng) {
			BufferedImage img = diagram(m);
			if (img != null) {
				XWPFParagraph p = doc.createParagraph();
				// an event tree shows the pages of the models its cases link to, known at the end
				if (m instanceof CEventTree) treeDiagrams.put(p, m);
				else picture(p, img, m.getName());
				space(img.getHeight() * 0.75 * scale(img) + 6);
			}
		}
		text("Results", HEAD2, true);
		if (m instanceof CEventTree) results((CEventTree) m);
		else results((CSystemModel) m);
	}

	/**
	 * Writes the results as the event tree shows them: the frequency and the risk, or the accepted
	 * risk and the THR, and each end with its severity and path risk.
	 */
	private void results(CEventTree t) {
		if (!t.isValuesValid()) {
			text("The model is not evaluated.", TEXT, false);
			return;
		}
		table(new String[] { "Result", "Value", "Unit" }, Presenter.isRiskMode()
				? new String[][] { { "Frequency", value(t.getActFrequency()), "1/h" }, { "Risk", value(t.getRisk()), "DE/h" } }
				: new String[][] { { "Accepted risk", value(t.getMaxRisk()), "DE/h" }, { "THR", value(t.getTHR()), "1/h" } });
		ArrayList rows = new ArrayList();
		ends(t.getFirstConsequence(), rows);
		text("Ends", HEAD2, true);
		table(new String[] { "Damage", "Severity / DE", "Risk / (DE/h)" }, (String[][]) rows.toArray(new String[0][]));
	}

	/**
	 * Adds a row for each damage at the end of the paths through c: name, severity, path risk.
	 */
	private static void ends(IConsequence c, ArrayList rows) {
		if (c instanceof CDamage) {
			CDamage d = (CDamage) c;
			rows.add(new String[] { d.getName(), Presenter.NoExpFormat_to9_to4.format(d.getSeverity()), value(d.getPathRisk()) });
			return;
		}
		for (int i = 0; i < ((CCrotch) c).getNConsequences(); i++) ends(((CCrotch) c).getConsequence(i), rows);
	}

	/**
	 * Writes the results, minimal cut sets and importance lists of a system model.
	 */
	private void results(CSystemModel m) {
		if (!m.isValuesValid()) {
			text("The model is not evaluated.", TEXT, false);
		} else {
			text("Evaluation: " + m.getEvaluationModeString() + ".", TEXT, false);
			if (!(m instanceof CFaultTree) || project.isFTQuantitative()) {
				table(new String[] { "Result", "Value", "Unit" }, new String[][] {
						{ "Mean occurrence rate h", value(m.geth_mean()), "1/h" },
						{ "Mean unavailability Q", value(m.getQ_mean()), "" },
						{ "Maximum unavailability Q", value(m.getQ_max()), "" },
						{ "Failure probability F(T)", value(m.getF_T()), "" },
						{ "Mean number of failures N(T)", value(m.getN_T()), "" } });
			}
			if (m instanceof CMarkovModel) {
				List states = ((CMarkovModel) m).getStates();
				String[][] rows = new String[states.size()][];
				for (int i = 0; i < rows.length; i++) {
					CState s = (CState) states.get(i);
					String d = s.getDescription(Presenter.getSelectedLanguageString());
					rows[i] = new String[] { s.getName(), (d == null) ? "" : d, Presenter.ExpFormat_1_2.format(s.getProbability()) };
				}
				text("State probabilities", HEAD2, true);
				table(new String[] { "State", "Description", "Probability" }, rows);
			}
		}
		if ((m instanceof CFaultTree) && ReportOptions.includeCutsets) {
			CResultList list = ((CFaultTree) m).getCutSetList(ReportOptions.maxCutsets);
			text("Minimal cut sets", HEAD2, true);
			if (list == null) {
				text("The minimal cut sets are known after an evaluation.", TEXT, false);
			} else {
				int n = ((CFaultTree) m).getCutSetList(0).getNLines();
				text(n + " minimal cut sets" + ((n > list.getNLines()) ? ", the first " + list.getNLines() + " are listed." : "."), TEXT, false);
				table(list);
			}
		}
		if (!ReportOptions.importancies.isEmpty() && m.isValuesValid() && (!(m instanceof CFaultTree) || project.isFTQuantitative())) {
			if (!importances.containsKey(m)) {
				importances.put(m, m.calcImportanciesLists(pm, ReportOptions.importancies));
				// the run drops the results of the models using this one; they are evaluated again
				for (Object o : evaluated) {
					if (((CModel) o).isValuesValid()) continue;
					if (o instanceof CEventTree) ((CEventTree) o).calcSteadyState(pm);
					else ((CSystemModel) o).evaluateSystemModel(pm);
				}
			}
			ArrayList lists = (ArrayList) importances.get(m);
			if (lists != null) {
				for (Object l : lists) {
					text(((CResultList) l).getTitle().trim(), HEAD2, true);
					table((CResultList) l);
				}
			}
		}
	}

	private static String value(double v) {
		return (v < 0) ? "-" : Presenter.ExpFormat_1_2.format(v);
	}

	/**
	 * @return the diagram of the model's member drawn on the event thread, null if it has none
	 */
	private static BufferedImage diagram(CModel m) {
		ProjectMemberPresenter p = Presenter.getPresenter(m);
		if (!(p instanceof ProjectModelPresenter)) return null;
		if (SwingUtilities.isEventDispatchThread()) return ((ProjectModelPresenter) p).getDiagramImage();
		AtomicReference<BufferedImage> img = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> img.set(((ProjectModelPresenter) p).getDiagramImage()));
		} catch (Exception e) {
			TextOutput.addText("Error: The diagram of '" + m.getName() + "' could not be drawn: " + e, TextOutput.TextCategories.Error);
		}
		return img.get();
	}

	/////////////////////////
	// document parts, with the height they take on the page

	/**
	 * Reserves a height on the page; a new page starts when it does not fit.
	 */
	private void space(double h) {
		if ((used + h > height) && (used > 0)) {
			page++;
			used = 0;
		}
		used += h;
	}

	/**
	 * @return the number of lines a text of the font size takes in a width (pt)
	 */
	private static int lines(String s, int size, double w) {
		return Math.max(1, (int) Math.ceil(s.length() * size * 0.5 / w));
	}

	private XWPFParagraph text(String s, int size, boolean bold) {
		XWPFParagraph p = doc.createParagraph();
		p.setSpacingBefore((size > TEXT) ? 240 : 0);
		p.setSpacingAfter(80);
		XWPFRun r = p.createRun();
		r.setText(s);
		r.setFontFamily("Arial");
		r.setFontSize(size);
		r.setBold(bold);
		if (size > TEXT) space(12);
		for (int i = lines(s, size, width); i > 0; i--) space(size * 1.15);
		space(4);
		return p;
	}

	/**
	 * @return the factor that fits the image into the text area, at most 1
	 */
	private double scale(BufferedImage img) {
		return Math.min(1, Math.min(width / (img.getWidth() * 0.75), (height - 20) / (img.getHeight() * 0.75)));
	}

	/**
	 * Puts the image into the paragraph; its height is reserved by the caller.
	 */
	private void picture(XWPFParagraph p, BufferedImage img, String name) throws IOException {
		double w = img.getWidth() * 0.75, h = img.getHeight() * 0.75;
		double f = scale(img);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		try {
			p.createRun().addPicture(new ByteArrayInputStream(png.toByteArray()), PictureType.PNG, name + ".png",
					Units.toEMU(w * f), Units.toEMU(h * f));
		} catch (org.apache.poi.openxml4j.exceptions.InvalidFormatException e) {
			throw new IOException(e);
		}
	}

	private void table(CResultList list) {
		String[][] rows = new String[list.getNLines()][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new String[list.getColumnHeaders().length];
			for (int j = 0; j < rows[i].length; j++) rows[i][j] = list.getLine(i).getCell(j);
		}
		table(list.getColumnHeaders(), rows);
	}

	private void table(String[] headers, String[][] rows) {
		XWPFTable t = doc.createTable(rows.length + 1, headers.length);
		t.setWidth("100%");
		for (int i = 0; i <= rows.length; i++) {
			XWPFTableRow row = t.getRow(i);
			String[] cells = (i == 0) ? headers : rows[i - 1];
			int n = 1;
			for (int j = 0; j < headers.length; j++) {
				XWPFRun r = row.getCell(j).getParagraphs().get(0).createRun();
				r.setText(cells[j]);
				r.setFontFamily("Arial");
				r.setFontSize(TABLE);
				r.setBold(i == 0);
				n = Math.max(n, lines(cells[j], TABLE, width / headers.length - 12));
			}
			space(n * TABLE * 1.15 + 3);
		}
		// an empty paragraph keeps following tables apart
		text("", TABLE, false);
	}

	/////////////////////////
	// menu

	/**
	 * Shows the options dialog; after OK asks for a file and writes the report there while the
	 * progress window is shown.
	 */
	public static void requestReport() {
		if ((Presenter.getProject() == null) || (Presenter.progressMonitor != null) || !optionsDialog(Presenter.getViewer())) return;
		JFileChooser chooser = new JFileChooser(Presenter.getProjectDirectory());
		chooser.setDialogTitle("Write report");
		chooser.setFileFilter(new FileNameExtensionFilter("Word document (*.docx)", "docx"));
		if (chooser.showSaveDialog(Presenter.getViewer()) != JFileChooser.APPROVE_OPTION) return;
		File f = chooser.getSelectedFile();
		if (!f.getName().toLowerCase().endsWith(".docx")) f = new File(f.getPath() + ".docx");
		if (f.exists() && (JOptionPane.showConfirmDialog(Presenter.getViewer(), "Replace '" + f.getName() + "'?", "Write report",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)) return;
		File file = f;
		Presenter.progressMonitor = new ProgressMonitor(Presenter.mainWindow, "Report...", file.getName() + ":");
		new SwingWorker() {
			@Override
			protected Object doInBackground() {
				return writeReport(file, Presenter.progressMonitor);
			}

			@Override
			protected void done() {
				Presenter.progressMonitor.dispose();
				Presenter.progressMonitor = null;
				boolean ok = false;
				try {
					ok = (Boolean) get();
				} catch (Exception e) {
					TextOutput.addText("Error: An exception occurred: " + e.getMessage(), TextOutput.TextCategories.Error);
				}
				MainWindow.setStatusText(ok ? "Report written to '" + file + "'." : "Error: The report was not written.");
				// the diagrams show the report pages of linked models
				if (Presenter.getActivePresenter() != null) Presenter.getActivePresenter().refreshView();
			}
		}.execute();
		Presenter.progressMonitor.setVisible(true);
	}

	/**
	 * Shows the report options; after OK they are set, and the project is marked changed if they
	 * differ, so they are saved with it.
	 * @return false if cancelled
	 */
	public static boolean optionsDialog(Component parent) {
		JComboBox layout = new JComboBox(LAYOUT_LABELS);
		layout.setSelectedIndex(ReportOptions.pageLayoutOption.ordinal());
		JCheckBox png = new JCheckBox("Diagrams as PNG images", ReportOptions.graphicsAsPng);
		JCheckBox cutsets = new JCheckBox("Minimal cut sets", ReportOptions.includeCutsets);
		JSpinner max = new JSpinner(new SpinnerNumberModel(Math.max(0, ReportOptions.maxCutsets), 0, CFaultTree.MAX_CUT_SETS, 100));
		JComboBox subtrees = new JComboBox(SUBTREE_LABELS);
		subtrees.setSelectedIndex(ReportOptions.subTreeOption.ordinal());
		JPanel panel = new JPanel(new GridLayout(0, 2, 8, 4));
		panel.add(new JLabel("Page layout"));
		panel.add(layout);
		panel.add(png);
		panel.add(new JLabel());
		panel.add(cutsets);
		panel.add(new JLabel());
		panel.add(new JLabel("Maximum number of cut sets (0: all)"));
		panel.add(max);
		panel.add(new JLabel("Linked and transferred sub-models"));
		panel.add(subtrees);
		panel.add(new JLabel("Importance lists:"));
		panel.add(new JLabel());
		JCheckBox[] imp = new JCheckBox[ImportanceTypes.values().length];
		for (int i = 0; i < imp.length; i++) {
			imp[i] = new JCheckBox(CSystemModel.ImportanceTypeNames[i], ReportOptions.importancies.contains(ImportanceTypes.values()[i]));
			panel.add(imp[i]);
		}
		if (JOptionPane.showConfirmDialog(parent, panel, "Report options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return false;
		String before = xml();
		ReportOptions.pageLayoutOption = PageLayoutOptions.values()[layout.getSelectedIndex()];
		ReportOptions.graphicsAsPng = png.isSelected();
		ReportOptions.includeCutsets = cutsets.isSelected();
		ReportOptions.maxCutsets = (Integer) max.getValue();
		ReportOptions.subTreeOption = SubTreeOptions.values()[subtrees.getSelectedIndex()];
		ReportOptions.importancies.clear();
		for (int i = 0; i < imp.length; i++) {
			if (imp[i].isSelected()) ReportOptions.importancies.add(ImportanceTypes.values()[i]);
		}
		if (!before.equals(xml()) && (Presenter.getProject() != null)) Presenter.getProject().setChanged();
		return true;
	}

	private static String xml() {
		Element e = ReportOptions.toXMLElement();
		return new XMLOutputter().outputString(e);
	}
}
