/*
 * Drives the symbol library editor through four steps that run in name order and share static
 * state: the temporary project directory, the copied generic library and the editor frame left
 * open by earlier steps. Each step runs on the event thread through edt. Before an action that
 * opens a modal dialog, answer starts a helper thread that presses that dialog's buttons. Mouse
 * input reaches a symbol either through the editor canvas or directly through its editor methods
 * via drag and click. The items helper turns a symbol into comparable XML without its name and
 * size.
 */
package presenter;

import static org.junit.Assert.*;
import static presenter.WindowTestSupport.edt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import model.architecture.Input;
import model.architecture.Output;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import presenter.ArchitectureSymbol.Modes;
import presenter.ArchitectureSymbol.SymbolTypes;
import view.ArchSymbolEditorFrame;

/** The symbol library editor: libraries, symbols, drawing, saving, mirroring, pin colours. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArchSymbolEditorTest {

	static File dir;
	/** The generic library used by the tests: a copy of the shipped one */
	static File generic;

	@BeforeClass
	public static void setUp() throws Exception {
		// Fixes the default locale so the option pane buttons carry the English labels that answer
		// searches for.
		Locale.setDefault(Locale.ENGLISH);
		dir = Files.createTempDirectory("symproject").toFile();
		Presenter.newProject("p");
		Presenter.saveProject(dir);
		// the shipped generic library holds one symbol of each type
		// the tests mirror to a copy of the shipped generic library, which holds one symbol of each type
		generic = new File(dir.getParentFile(), dir.getName() + "-generic.sym");
		// The copy sits next to the project directory, so mirroring in step 3 writes to it rather
		// than to the shipped resource.
		Files.copy(ArchitecturePresenter.class.getResourceAsStream(ArchitecturePresenter.GenericSymbolLibResource), generic.toPath());
		ArchitecturePresenter.genericSymbolLibrary = new ArchSymbolFilePresenter(generic);
		// Each type's default symbol is found under the empty name and is named after the type in
		// lower case, e.g. LOGIC gives logic.
		for (SymbolTypes t : SymbolTypes.values())
			assertEquals(t.name().toLowerCase(), ArchitecturePresenter.genericSymbolLibrary.findSymbol("", t).getName());
	}

	/** Answers the next modal dialogs in turn: types the text (if any) and presses the button. */
	static void answer(final String text, final String... buttons) {
		// Polling runs off the event thread because the action that opens the dialog blocks its
		// caller until the modal dialog closes, so answer must be called before that action.
		Thread t = new Thread(() -> {
			for (String label : buttons) {
				// Up to 200 polls 50 ms apart, about 10 seconds per label; if no showing dialog
				// offers the label by then, it is skipped and the next label is awaited.
				for (int i = 0; i < 200; i++) {
					AbstractButton[] b = new AbstractButton[1];
					JTextField[] f = new JTextField[1];
					Window dialog = null;
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) { find(w, label, b, f); if (b[0] != null) { dialog = w; break; } }
					if (dialog != null) {
						try {
							// Text and click go through invokeAndWait so the components are
							// touched only on the event thread, which keeps dispatching while the
							// modal dialog is open.
							SwingUtilities.invokeAndWait(() -> { if (text != null && f[0] != null) f[0].setText(text); b[0].doClick(); });
							while (dialog.isShowing()) Thread.sleep(20);
						} catch (Exception e) { throw new RuntimeException(e); }
						// The loop moves on only after this dialog has closed, so a sequence such
						// as Save, No, Yes answers three dialogs in turn.
						break;
					}
					try { Thread.sleep(50); } catch (InterruptedException e) { return; }
				}
			}
		});
		// Daemon, so a helper still waiting for a dialog that never appears does not keep the JVM
		// alive.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Depth-first search where later matches overwrite earlier ones: b ends as the last button
	 * with exactly that text and f as the last text field, whatever its label.
	 */
	static void find(Container c, String label, AbstractButton[] b, JTextField[] f) {
		for (Component x : c.getComponents()) {
			if (x instanceof AbstractButton && label.equals(((AbstractButton)x).getText())) b[0] = (AbstractButton)x;
			if (x instanceof JTextField) f[0] = (JTextField)x;
			if (x instanceof Container) find((Container)x, label, b, f);
		}
	}

	static Component component(Container c, String className) {
		for (Component x : c.getComponents()) {
			if (x.getClass().getSimpleName().equals(className)) return x;
			Component y = x instanceof Container ? component((Container)x, className) : null;
			if (y != null) return y;
		}
		return null;
	}

	/**
	 * The event's own position is (0, 0) because the symbol methods take the point separately.
	 */
	static MouseEvent event(int id, int modifiers) {
		return new MouseEvent(ArchSymbolFilePresenter.editorFrameSymbolLibrary, id, 0, modifiers, 0, 0, 1, false, MouseEvent.BUTTON1);
	}

	static void drag(ArchitectureSymbol s, int x1, int y1, int x2, int y2) {
		s.editorMousePressed(event(MouseEvent.MOUSE_PRESSED, 0), new Point(x1, y1));
		s.editorMouseDragged(new Point(x2, y2));
		s.editorMouseReleased(event(MouseEvent.MOUSE_RELEASED, 0), new Point(x2, y2));
	}

	static void click(ArchitectureSymbol s, int x, int y, int modifiers) {
		s.editorMouseClicked(event(MouseEvent.MOUSE_CLICKED, modifiers), new Point(x, y));
	}

	/** @return the XML of the symbol's draw items without the name */
	static String items(ArchitectureSymbol s) {
		// Dropping the name attribute and the dimension children lets a symbol and its duplicate
		// compare equal; since only the children are output, each carries its own xmlns:sym
		// declaration, which callers strip.
		Element e = s.toElement();
		e.removeAttribute("symbolname");
		e.removeChildren("dimension", ArchitectureSymbol.SYMNS);
		return new XMLOutputter().outputString(e.getChildren());
	}

	@Test
	public void step1CreateLibraryAndSymbolsOfEachType() throws Throwable {
		edt(ArchSymbolEditorTest::createLibraryAndSymbolsOfEachType);
	}

	static void createLibraryAndSymbolsOfEachType() {
		ArchSymbolFilePresenter.showDefaultSymbolEditor();
		assertTrue(ArchSymbolFilePresenter.editorFrameSymbolLibrary.isVisible());
		answer("mylib", "OK");
		ArchSymbolFilePresenter.createSymbolFile();
		assertEquals("symbollib", Presenter.readRootElement(new File(dir, "mylib.sym")).getName());
		assertEquals(Arrays.asList(ArchSymbolFilePresenter.DefaultSymLibString, "mylib.sym"), ArchSymbolFilePresenter.getAllSymFileNames());
		ArchSymbolFilePresenter lib = ArchitecturePresenter.getSymbolFiles().get(0);
		assertEquals("Symbol Editor: mylib.sym", ArchSymbolFilePresenter.editorFrameSymbolLibrary.getTitle());

		// Per type: create as pump, rename to valve<TYPE>, duplicate as copy<TYPE>, so each type
		// leaves two symbols and pump is free again for the next one.
		for (SymbolTypes t : SymbolTypes.values()) {
			answer("pump", "OK");
			lib.createNewSymbol(t);
			answer("valve" + t, "OK");
			lib.renameSymbol();
			answer("copy" + t, "OK");
			lib.duplicateSymbol();
			ArchitectureSymbol renamed = lib.findSymbol("valve" + t, t);
			ArchitectureSymbol copy = lib.findSymbol("copy" + t, t);
			assertEquals("valve" + t, renamed.getName());
			assertEquals("copy" + t, copy.getName());
			assertEquals(items(renamed), items(copy));
			// Only the two output types carry a fail function text field.
			assertEquals(t == SymbolTypes.OUTPUT1 || t == SymbolTypes.OUTPUT2, copy.hasFailFunctionTextField());
		}
		// "pump" is free again after each rename; a taken name gets a suffix
		answer("copyLOGIC", "OK");
		lib.createNewSymbol(SymbolTypes.LOGIC);
		assertEquals("copyLOGIC_1", lib.findSymbol("copyLOGIC_1", SymbolTypes.LOGIC).getName());

		// switching the library asks for the unsaved changes first
		answer(null, "Cancel");
		// Cancel keeps the editor on mylib.sym; the same switch answered with Save writes the file
		// and then shows the project library.
		ArchSymbolFilePresenter.selectSymFile(ArchSymbolFilePresenter.DefaultSymLibString);
		assertEquals("Symbol Editor: mylib.sym", ArchSymbolFilePresenter.editorFrameSymbolLibrary.getTitle());
		answer(null, "Save");
		ArchSymbolFilePresenter.selectSymFile(ArchSymbolFilePresenter.DefaultSymLibString);
		assertEquals("Symbol Editor: " + ArchitecturePresenter.ProjectSymbolLibFileName, ArchSymbolFilePresenter.editorFrameSymbolLibrary.getTitle());
		// Two symbols per type plus copyLOGIC_1 were written.
		assertEquals(9, Presenter.readRootElement(new File(dir, "mylib.sym")).getChildren().size());
	}

	@Test
	public void step2DrawAndEditItems() throws Throwable {
		edt(ArchSymbolEditorTest::drawAndEditItems);
	}

	static void drawAndEditItems() {
		ArchSymbolFilePresenter lib = new ArchSymbolFilePresenter(new File(dir, "draw.sym"));
		ArchitectureSymbol s = new ArchitectureSymbol("d", SymbolTypes.LOGIC, lib, false);
		// the rectangle is drawn in the window: its canvas shows the symbol at (40, 40) zoomed by 4
		ArchSymbolEditorFrame frame = ArchSymbolFilePresenter.editorFrameSymbolLibrary;
		frame.setEditSymbol(s);
		AbstractButton[] b = new AbstractButton[1];
		find(frame, "Rectangle", b, new JTextField[1]);
		Component canvas = component(frame, "DrawingPanel");
		b[0].doClick();
		// The expected rect shows how canvas pixels map to symbol points: the press at (560, 560)
		// becomes (100, 100) and the release at (720, 640) becomes (140, 120), so width 40 and
		// height 20.
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 560, 560, 1, false, MouseEvent.BUTTON1));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 720, 640, 0, false));
		canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 720, 640, 1, false, MouseEvent.BUTTON1));
		s.setMode(Modes.ADDELLIPSE);
		// The radii are half the dragged box: rx = 40 / 2 = 20, ry = 20 / 2 = 10.
		drag(s, 200, 100, 240, 120); // the ellipse lies where its preview was: centre (220, 110)
		s.setMode(Modes.ADDTEXT);
		click(s, 100, 200, 0);
		s.setText("Hello");
		s.setTextSize(14f);
		s.setTextAlign(GraphDraw$TextAlign.CENTER);
		s.setMode(Modes.ADDLINE);
		click(s, 100, 300, 0);
		click(s, 150, 300, 0);
		click(s, 150, 350, 0);
		s.setMode(Modes.SELECT);
		// Items are listed in drawing order, and the namespace declarations are stripped before
		// comparing.
		assertEquals("<sym:rect x=\"100\" y=\"100\" width=\"40\" height=\"20\" stroke=\"#000000\" stroke-width=\"1.0\" />"
				+ "<sym:ellipse cx=\"220\" cy=\"110\" rx=\"20\" ry=\"10\" stroke=\"#000000\" stroke-width=\"1.0\" />"
				+ "<sym:text x=\"100\" y=\"200\" font-size=\"14.0\" font-family=\"SansSerif\" text-anchor=\"middle\" fill=\"#000000\">Hello</sym:text>"
				+ "<sym:polyline points=\"100,300 150,300 150,350\" stroke=\"#000000\" style=\"stroke-width:1.0;\" />", items(s).replaceAll(" xmlns:sym=\"[^\"]*\"", ""));

		// (120, 110) lies inside the rect spanning 100..140 by 100..120. After the move by (10, 5)
		// its right edge is at 150, so the second drag grabs it at (150, 115) and widens it from
		// 40 to 50.
		click(s, 120, 110, 0); // select the rectangle, move it by (10, 5), drag its right edge by 10
		drag(s, 120, 110, 130, 115);
		drag(s, 150, 115, 160, 115);
		s.setFillColor(Color.RED);
		s.setStrokeColor(Color.BLUE);
		s.oneLevelHigher();
		String rect = "<sym:rect x=\"110\" y=\"105\" width=\"50\" height=\"20\" fill=\"#FF0000\" stroke=\"#0000FF\" stroke-width=\"1.0\" />";
		assertTrue(items(s), items(s).replaceAll(" xmlns:sym=\"[^\"]*\"", "").startsWith("<sym:ellipse cx=\"220\" cy=\"110\" rx=\"20\" ry=\"10\" stroke=\"#000000\" stroke-width=\"1.0\" />" + rect));
		// Pasting the copied rect adds a second rect at the same position, x = 110.
		s.copy();
		s.paste();
		click(s, 220, 110, 0); // cut the ellipse; select the text and the pasted rectangle, copy and paste both
		s.cut();
		assertFalse(items(s).contains("ellipse"));
		click(s, 100, 200, InputEvent.SHIFT_DOWN_MASK);
		click(s, 120, 110, InputEvent.SHIFT_DOWN_MASK);
		s.copy();
		s.oneLevelLower(); // several selected: no order change
		s.paste();
		String all = items(s).replaceAll(" xmlns:sym=\"[^\"]*\"", "");
		// Splitting with limit -1 keeps trailing empty parts, so an occurrence at the very end
		// still counts: three rects and two texts.
		assertEquals(3, all.split("<sym:rect x=\"110\"", -1).length - 1);
		assertEquals(2, all.split("Hello", -1).length - 1);
		// With the ellipse cut, the original rect leads again, and lowering several items changed
		// nothing.
		assertTrue(all.startsWith(rect));
		assertFalse(all.contains("ellipse")); // the second copy replaced the clipboard

		// a band selects a polyline lying wholly at negative coordinates
		s.setMode(Modes.ADDLINE);
		click(s, -50, -50, 0);
		click(s, -30, -40, 0);
		s.setMode(Modes.SELECT);
		// The band from (-60, -60) to (-20, -20) encloses both points (-50, -50) and (-30, -40).
		drag(s, -60, -60, -20, -20);
		s.delete();
		assertFalse(items(s).contains("-50,-50"));
	}

	@Test
	public void step3SaveCloseReopenAndMirror() throws Throwable {
		edt(ArchSymbolEditorTest::saveCloseReopenAndMirror);
	}

	static void saveCloseReopenAndMirror() throws Exception {
		ArchSymbolFilePresenter.showDefaultSymbolEditor();
		ArchSymbolFilePresenter lib = ArchitecturePresenter.getProjectSymbolLibrary();
		answer("tank", "OK");
		lib.createNewSymbol(SymbolTypes.INPUT);
		ArchitectureSymbol s = lib.findSymbol("tank", SymbolTypes.INPUT);
		s.setMode(Modes.ADDLINE);
		click(s, 100, 100, 0);
		click(s, 120, 100, 0);
		s.setStrokeWidth(2.5f);
		s.setMode(Modes.SELECT);
		File file = new File(dir, ArchitecturePresenter.ProjectSymbolLibFileName);

		answer(null, "Cancel");
		lib.close();
		assertTrue(ArchSymbolFilePresenter.editorFrameSymbolLibrary.isVisible());
		// Cancel on close wrote nothing, so the project library file does not exist yet.
		assertFalse(file.exists());
		answer(null, "Save", "Yes"); // save, then mirror all symbols to the generic library
		lib.close();
		assertFalse(ArchSymbolFilePresenter.editorFrameSymbolLibrary.isVisible());

		ArchitectureSymbol reopened = new ArchSymbolFilePresenter(file).findSymbol("tank", SymbolTypes.INPUT);
		assertEquals("tank", reopened.getName());
		// The reopened copy draws the same items; the stroke width is stored in the polyline's
		// style attribute.
		assertEquals(items(s), items(reopened));
		assertTrue(items(reopened).contains("style=\"stroke-width:2.5;\""));
		ArchitectureSymbol mirrored = ArchitecturePresenter.getGenericSymbolLibrary().findSymbol("tank", SymbolTypes.INPUT);
		assertEquals("tank", mirrored.getName());
		// Mirroring puts a separate symbol object into the generic library, and the copied generic
		// file on disk holds it too.
		assertNotSame(s, mirrored);
		assertEquals("tank", new ArchSymbolFilePresenter(generic).findSymbol("tank", SymbolTypes.INPUT).getName());

		// discarding closes without writing
		ArchSymbolFilePresenter.showDefaultSymbolEditor();
		s.setSymWidth(60);
		answer(null, "Continue without saving");
		lib.close();
		assertFalse(ArchSymbolFilePresenter.editorFrameSymbolLibrary.isVisible());
		// Width 60 was discarded, so the file keeps the width saved before.
		assertEquals("40", Presenter.readRootElement(file).getChild("symbol", ArchitectureSymbol.SYMNS)
				.getChild("dimension", ArchitectureSymbol.SYMNS).getAttributeValue("width"));

		// mirroring the active symbol alone replaces the generic library's copy
		ArchSymbolFilePresenter.showDefaultSymbolEditor();
		s.setSymWidth(80);
		// Save, then No to mirroring all symbols and Yes to mirroring the active one; the generic
		// copy then has width 80.
		answer(null, "Save", "No", "Yes");
		lib.close();
		assertEquals(80, ArchitecturePresenter.getGenericSymbolLibrary().findSymbol("tank", SymbolTypes.INPUT).getWidth());

		// a changed drawing order alone is offered for saving
		ArchSymbolFilePresenter.showDefaultSymbolEditor();
		s.setMode(Modes.ADDTEXT);
		click(s, 100, 120, 0);
		s.setText("T");
		// No to both mirror questions that follow this save.
		answer(null, "No", "No");
		lib.save();
		// The text was added after the polyline; lowering it is the only change before close, and
		// close must still offer saving for the Save answer to take effect.
		s.oneLevelLower();
		answer(null, "Save", "No", "No");
		lib.close();
		String saved = items(new ArchSymbolFilePresenter(file).findSymbol("tank", SymbolTypes.INPUT));
		assertTrue(saved, saved.indexOf(">T</sym:text>") < saved.indexOf("<sym:polyline"));
	}

	@Test
	public void step4PinsShowFailTypeAndLevel() throws Throwable {
		edt(ArchSymbolEditorTest::pinsShowFailTypeAndLevel);
	}

	static void pinsShowFailTypeAndLevel() {
		ArchSymbolFilePresenter library = new ArchSymbolFilePresenter(generic);
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		GraphDraw.setGraphics(g);
		// input pin (0, 20), output pin (40, 20)
		library.findSymbol("", SymbolTypes.INPUT).drawInputSymbol("C", "P", "F", new Point(20, 30), 0, Input.FailTypes.HIGH_SAFE);
		// The pins lie at (0, 20) and (40, 20) from the symbol origin, so the input pin is at (20
		// + 0, 30 + 20) = (20, 50) and the output pin at (100 + 40, 30 + 20) = (140, 50).
		library.findSymbol("", SymbolTypes.OUTPUT1).drawOutputSymbol("C", "P", "F", "f", new Point(100, 30), 0, Output.OutputLevelTypes.STRONG_LOW);
		g.dispose();
		// A HIGH_SAFE input pin is drawn red and a STRONG_LOW output pin blue.
		assertEquals(Color.RED.getRGB(), image.getRGB(20, 50));
		assertEquals(Color.BLUE.getRGB(), image.getRGB(140, 50));
	}
}
