/*
 * Builds small projects through Presenter, evaluates them, sets the static ReportOptions and
 * writes a Word report with ReportDocx, then reads the .docx back with Apache POI to check its
 * paragraph texts, tables, pictures and page size. The shared project holds fault trees T1 and T2,
 * both transferring to tree S, and a Markov model M, built over three generic basic events with
 * equal values. The tests check which sections appear and in what order, whether sub-trees are
 * repeated or written once, that the options survive a project save and open, and the page
 * references Presenter keeps for each written model. ReportOptions and Presenter are static, so
 * each test sets the options it relies on.
 */
package presenter.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static presenter.WindowTestSupport.edt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import model.CGenericBasicEvent;
import model.CGenericBasicEvent$GBEmodels;
import model.CPackage;
import model.CSystemModel.ImportanceTypes;
import model.eventtree.CCase;
import model.eventtree.CCondition;
import model.eventtree.CEventTree;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.CGateEvent.GateTypes;
import model.faulttree.CTreeBasicEvent;
import model.markov.CEdge;
import model.markov.CMarkovModel;
import model.markov.CState;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

import presenter.Presenter;
import presenter.ProgressMonitor;
import presenter.ProjectModelPresenter;
import view.MainWindow;

/**
 * The report of a project: its sections, diagrams, cut sets and importance tables, and the options
 * saved with the project.
 */
public class ReportDocxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startWindow() throws Throwable {
		edt(() -> MainWindow.start());
	}

	@AfterClass
	public static void closeWindow() throws Throwable {
		edt(() -> Presenter.mainWindow.dispose());
	}

	/**
	 * Creates a member of the given type label in the global package and returns the model behind
	 * its presenter.
	 */
	private static Object member(String type, String name) {
		return ((ProjectModelPresenter) Presenter.createMember(type, Presenter.getProject().getGlobalPackage(), name)).getModel();
	}

	/** fault tree: OR of basic event A and a transfer to the top gate of tree S */
	private static CFaultTree tree(String name, String gbe) {
		// The tree's package resolves gbe, which may also come from the global package.
		CFaultTree t = (CFaultTree) member("Fault tree", name);
		CPackage pkg = t.getPackage();
		t.addBranch(t.getTopGate(), new CTreeBasicEvent(t, pkg.getGenericBasicEventInclGlobal(gbe)), -1);
		// The transfer gate is named after the tree plus X, for example T1X, and refers to gate S
		// of tree S.
		CGateEvent tr = new CGateEvent(t, name + "X", GateTypes.TRANSFER_IN);
		t.addBranch(t.getTopGate(), tr, -1);
		tr.setReferredTreeName("S");
		tr.setReferredGateName("S");
		return t;
	}

	/**
	 * Project: top trees T1 and T2 both transfer to tree S (AND of B and C); Markov model M
	 * (OK -A-> F).
	 */
	private static CFaultTree[] project() {
		// A, B and C get the same IMMEDIATE values; T1 uses A and T2 uses B, so T1 = A + B*C and
		// T2 = B + B*C.
		Presenter.newProject("P");
		CPackage pkg = Presenter.getProject().getGlobalPackage();
		for (String n : new String[] { "A", "B", "C" }) {
			CGenericBasicEvent g = pkg.createGenericBasicEvent(n);
			g.setModel(CGenericBasicEvent$GBEmodels.IMMEDIATE);
			g.setQImm(0.01);
			g.setHImm(1e-4);
			g.setLambdaOp(1e-3);
			g.setTRep(10);
		}
		CFaultTree s = (CFaultTree) member("Fault tree", "S");
		s.getTopGate().setType(GateTypes.AND);
		s.addBranch(s.getTopGate(), new CTreeBasicEvent(s, pkg.getGenericBasicEventInclGlobal("B")), -1);
		s.addBranch(s.getTopGate(), new CTreeBasicEvent(s, pkg.getGenericBasicEventInclGlobal("C")), -1);
		CFaultTree t1 = tree("T1", "A"), t2 = tree("T2", "B");
		// This description appears as a paragraph of T1's section.
		t1.setDescription("en", "Loss of both pumps");
		CMarkovModel m = (CMarkovModel) member("Markov model", "M");
		CState ok = new CState(m), f = new CState(m);
		ok.setName("OK");
		// OK starts with probability 1, F counts towards both unavailability and occurrence rate,
		// and the single edge leads from OK to F through A.
		ok.setP0(1);
		f.setName("F");
		f.setContribUnavailability(true);
		f.setContribOccurrenceRate(true);
		m.addState(ok);
		m.addState(f);
		m.addEdge(new CEdge(m, pkg.getGenericBasicEventInclGlobal("A"), ok, f));
		return new CFaultTree[] { t1, t2, s };
	}

	/**
	 * Collects the paragraph texts in body order; tables are not part of this list.
	 */
	private static List<String> texts(XWPFDocument doc) {
		ArrayList<String> r = new ArrayList<>();
		for (XWPFParagraph p : doc.getParagraphs()) r.add(p.getText());
		return r;
	}

	private static XWPFTable tableAfter(XWPFDocument doc, String heading) {
		// Maps the first paragraph with exactly this text to its place among all body elements,
		// then walks forward to the first table after it; a missing heading makes indexOf return
		// -1, and the lookup then throws.
		int i = doc.getBodyElements().indexOf(doc.getParagraphs().get(texts(doc).indexOf(heading)));
		while (!(doc.getBodyElements().get(i) instanceof XWPFTable)) i++;
		return (XWPFTable) doc.getBodyElements().get(i);
	}

	/**
	 * Encodes an image as PNG bytes, so a diagram can be compared with the pictures stored in the
	 * document.
	 */
	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static XWPFDocument write(File f) throws Exception {
		// The monitor has no parent window and is disposed once the report is written; the file is
		// then parsed back into a document.
		ProgressMonitor pm = new ProgressMonitor(null, "test", "test");
		assertTrue(ReportDocx.writeReport(f, pm));
		pm.dispose();
		try (FileInputStream in = new FileInputStream(f)) {
			return new XWPFDocument(in);
		}
	}

	/** The report of an evaluated fault tree and a Markov model. */
	@Test
	public void reportHoldsSectionsDiagramsCutSetsAndImportances() throws Throwable {
		edt(() -> {
			CFaultTree[] t = project();
			ProgressMonitor pm = new ProgressMonitor(null, "test", "test");
			// Evaluates S (index 2) first, then T2, then T1.
			for (int i = 2; i >= 0; i--) assertTrue(t[i].evaluateSystemModel(pm));
			pm.dispose();
			ReportOptions.pageLayoutOption = PageLayoutOptions.A4Portrait;
			ReportOptions.graphicsAsPng = true;
			ReportOptions.includeCutsets = true;
			// With maxCutsets set to 1, only one of T1's two cut sets is listed; SubtreesOnceOnly
			// writes S a single time.
			ReportOptions.maxCutsets = 1;
			ReportOptions.subTreeOption = SubTreeOptions.SubtreesOnceOnly;
			ReportOptions.importancies.clear();
			ReportOptions.importancies.add(ImportanceTypes.FV_BE);
			File f = tmp.newFile("r1.docx");
			XWPFDocument doc = write(f);
			List<String> texts = texts(doc);
			// tops first, each followed by its sub-tree; S is written once
			assertEquals(1, Collections.frequency(texts, "Fault tree 'S'"));
			// T1 comes first, S follows straight after it as its sub-tree, and T2 comes next,
			// finding S already written.
			assertTrue(texts.indexOf("Fault tree 'T1'") < texts.indexOf("Fault tree 'S'"));
			assertTrue(texts.indexOf("Fault tree 'S'") < texts.indexOf("Fault tree 'T2'"));
			assertTrue(texts.contains("Markov model 'M'"));
			assertTrue(texts.contains("Loss of both pumps"));
			// one diagram per model
			assertEquals(4, doc.getAllPictures().size());
			// T1 = A + B*C: 2 cut sets, the first one listed
			assertTrue(texts.contains("2 minimal cut sets, the first 1 are listed."));
			XWPFTable cuts = tableAfter(doc, "Minimal cut sets");
			// A header row plus the one listed cut set, whose cell 1 holds A.
			assertEquals(2, cuts.getNumberOfRows());
			assertEquals("A", cuts.getRow(1).getCell(1).getText());
			XWPFTable fv = tableAfter(doc, "Fussel-Veseley importance of BEs");
			// The first such table belongs to T1, and A is its first data row.
			assertEquals("A", fv.getRow(1).getCell(0).getText());
			// the importance run of S drops the results of T1 and T2 using it: T2 is written after
			// it and still has its results, and all three keep them
			assertEquals(1, Collections.frequency(texts, "The model is not evaluated."));
			assertTrue(t[0].isValuesValid() && t[1].isValuesValid() && t[2].isValuesValid());
			CTPageSz size = doc.getDocument().getBody().getSectPr().getPgSz();
			// The page width written for A4Portrait.
			assertEquals(BigInteger.valueOf(11906), size.getW());
			assertEquals("p. 1", Presenter.getReportPage(t[0]));
			// T1 starts on page 1, and S, written next, starts on page 2.
			assertEquals("p. 2", Presenter.getReportPage(t[2]));
		});
	}

	/** Changed options are saved with the project, read back, and the next report follows them. */
	@Test
	public void optionsAreSavedWithProjectAndFollowed() throws Throwable {
		edt(() -> {
			CFaultTree[] t = project();
			// Every option is set away from the values the first test used, then saved with the
			// project.
			ReportOptions.pageLayoutOption = PageLayoutOptions.LetterLandscape;
			ReportOptions.graphicsAsPng = false;
			ReportOptions.includeCutsets = false;
			ReportOptions.maxCutsets = 50;
			ReportOptions.subTreeOption = SubTreeOptions.SubtreesForEachTopModel;
			ReportOptions.importancies.clear();
			ReportOptions.importancies.add(ImportanceTypes.RAW_GBE);
			File dir = tmp.newFolder("p");
			assertTrue(Presenter.saveProject(dir));
			// These options are changed after the save, so the values checked after the open must
			// come from the saved project.
			ReportOptions.pageLayoutOption = PageLayoutOptions.A4Portrait;
			ReportOptions.includeCutsets = true;
			ReportOptions.subTreeOption = SubTreeOptions.SubtreesOnceOnly;
			ReportOptions.importancies.clear();
			assertTrue(Presenter.openProject(dir));
			assertEquals(PageLayoutOptions.LetterLandscape, ReportOptions.pageLayoutOption);
			assertFalse(ReportOptions.includeCutsets);
			assertEquals(SubTreeOptions.SubtreesForEachTopModel, ReportOptions.subTreeOption);
			assertEquals(50, ReportOptions.maxCutsets);
			assertEquals(List.of(ImportanceTypes.RAW_GBE), ReportOptions.importancies);
			// the page references belong to the project closed
			assertNull(Presenter.getReportPage(t[0]));

			// t still points into the closed project, so T1 is looked up again in the opened one;
			// only T1 is evaluated.
			CFaultTree t1 = (CFaultTree) Presenter.getProject().getGlobalPackage().getModel("T1");
			ProgressMonitor pm = new ProgressMonitor(null, "test", "test");
			assertTrue(t1.evaluateSystemModel(pm));
			pm.dispose();
			XWPFDocument doc = write(tmp.newFile("r2.docx"));
			List<String> texts = texts(doc);
			// S below each of T1 and T2
			assertEquals(2, Collections.frequency(texts, "Fault tree 'S'"));
			// Each of the two S sections is marked as a sub-model of T1 or of T2.
			assertEquals(2, Collections.frequency(texts, "Sub-model of 'T1'") + Collections.frequency(texts, "Sub-model of 'T2'"));
			assertFalse(texts.contains("Minimal cut sets"));
			// With graphicsAsPng false, no picture is embedded.
			assertEquals(0, doc.getAllPictures().size());
			CTPageSz size = doc.getDocument().getBody().getSectPr().getPgSz();
			// LetterLandscape gives this width and a landscape orientation.
			assertEquals(BigInteger.valueOf(15840), size.getW());
			assertEquals(STPageOrientation.LANDSCAPE, size.getOrient());
			// the members are loaded in file name order: M, then T1 with S below it
			assertEquals("p. 3", Presenter.getReportPage((CFaultTree) Presenter.getProject().getGlobalPackage().getModel("S")));
		});
	}

	/** An event tree is a top model: its section, diagram and risk, then the fault tree its case links to. */
	@Test
	public void eventTreeWithItsLinkedTree() throws Throwable {
		edt(() -> {
			CFaultTree[] t = project();
			CPackage pkg = Presenter.getProject().getGlobalPackage();
			// L is a basic event of model LINK that stands for tree T1; the single case of
			// condition A uses it.
			CGenericBasicEvent link = pkg.createGenericBasicEvent("L");
			link.setModel(CGenericBasicEvent$GBEmodels.LINK);
			link.setLinkedModelName("T1");
			CEventTree et = (CEventTree) member("Event tree", "ET");
			CCondition a = new CCondition(et, "A");
			et.insertCondition(null, a);
			et.addCase(a, new CCase(et, link), -1);
			// Risk mode, with ET's act frequency set to 1e-3, lets calcSteadyState give ET a risk,
			// which shows in its result table.
			Presenter.setRiskMode(true);
			et.setActFrequency(1e-3);
			ProgressMonitor pm = new ProgressMonitor(null, "test", "test");
			assertTrue(t[0].evaluateSystemModel(pm));
			assertTrue(et.calcSteadyState(pm));
			pm.dispose();
			ReportOptions.graphicsAsPng = true;
			ReportOptions.includeCutsets = false;
			ReportOptions.subTreeOption = SubTreeOptions.SubtreesOnceOnly;
			ReportOptions.importancies.clear();
			ReportOptions.importancies.add(ImportanceTypes.FV_BE);
			XWPFDocument doc = write(tmp.newFile("r4.docx"));
			List<String> texts = texts(doc);
			int section = texts.indexOf("Event tree 'ET'");
			assertTrue(section >= 0);
			// T1 is written once, directly below ET and headed as ET's sub-model, and not again as
			// a top tree.
			assertEquals(1, Collections.frequency(texts, "Fault tree 'T1'"));
			assertEquals("Sub-model of 'ET'", texts.get(texts.indexOf("Fault tree 'T1'") + 1));
			assertTrue(section < texts.indexOf("Fault tree 'T1'"));
			// T1, T2, S, M and ET
			assertEquals(5, doc.getAllPictures().size());
			XWPFTable results = tableAfter(doc, "Event tree 'ET'");
			// Row 2 of the first table after ET's heading is the risk, formatted with
			// Presenter.ExpFormat_1_2; the Ends table has three rows.
			assertEquals("Risk", results.getRow(2).getCell(0).getText());
			assertEquals(Presenter.ExpFormat_1_2.format(et.getRisk()), results.getRow(2).getCell(1).getText());
			assertEquals(3, tableAfter(doc, "Ends").getNumberOfRows());
			assertTrue(et.isValuesValid());
			// the diagram of ET is drawn with the page of T1
			assertEquals("p. 5", Presenter.getReportPage(t[0]));
			ProjectModelPresenter p = (ProjectModelPresenter) Presenter.getPresenter(et);
			byte[] withPage = png(p.getDiagramImage());
			// Clearing the page references makes the same diagram draw without T1's page, so the
			// bytes differ; the picture stored in the document matches the drawing made with the
			// page.
			Presenter.reportPages.clear();
			assertFalse(Arrays.equals(withPage, png(p.getDiagramImage())));
			boolean found = false;
			for (XWPFPictureData d : doc.getAllPictures()) found |= Arrays.equals(withPage, d.getData());
			assertTrue(found);
		});
	}

	/** Models that only use each other have no top model and are still written. */
	@Test
	public void modelsReferringToEachOtherAreWritten() throws Throwable {
		edt(() -> {
			project();
			CFaultTree s = (CFaultTree) Presenter.getProject().getGlobalPackage().getModel("S");
			// S gets a transfer back to T1, so T1 and S each use the other.
			CGateEvent back = new CGateEvent(s, "Back", GateTypes.TRANSFER_IN);
			s.addBranch(s.getTopGate(), back, -1);
			back.setReferredTreeName("T1");
			back.setReferredGateName("T1");
			// T2 is removed, so no other tree transfers to S.
			Presenter.getProject().getGlobalPackage().removeModel(Presenter.getProject().getGlobalPackage().getModel("T2"));
			ReportOptions.subTreeOption = SubTreeOptions.SubtreesOnceOnly;
			List<String> texts = texts(write(tmp.newFile("r3.docx")));
			// Neither T1 nor S is a top model now, yet each is written exactly once.
			assertEquals(1, Collections.frequency(texts, "Fault tree 'T1'"));
			assertEquals(1, Collections.frequency(texts, "Fault tree 'S'"));
		});
	}
}
