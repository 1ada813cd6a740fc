package presenter;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The presenter of a system architecture model.
 */
public class ArchitecturePresenter
{
	//<editor-fold defaultstate="collapsed" desc="Symbol libraries and grid (static)">
	/* This static part serves the symbol library editor (ArchSymbolFilePresenter, ArchitectureSymbol): the registry
	 * of the symbol libraries and the grid. The architecture editor (the rest of this class) is added to this file. */

	/** The file name of the project's standard symbol library ("Default Symbol Library") in the project folder. */
	public static final String ProjectSymbolLibFileName = "DefaultSymbolLibrary.sym";
	/** The file name of the generic standard symbol library in the user's home folder. */
	public static final String GenericSymbolLibFileName = "GenericSymbolLibrary.sym";
	/** The generic standard symbol library shipped with the program, below the package of this class. */
	static final String GenericSymbolLibResource = "resources/" + GenericSymbolLibFileName;
	/** The grid step of architectures and symbols in pixels. */
	static final int gridSize = 10;
	/** One grid step up */
	static final Point gridUpOffset = new Point(0, -gridSize);
	/** One grid step left */
	static final Point gridLeftOffset = new Point(-gridSize, 0);
	/** One grid step right */
	static final Point gridRightOffset = new Point(gridSize, 0);
	/** One grid step down */
	static final Point gridDownOffset = new Point(0, gridSize);

	/** The generic standard symbol library, the target of mirroring. Loaded when first asked for. */
	static ArchSymbolFilePresenter genericSymbolLibrary;
	/** The standard symbol library of the project */
	private static ArchSymbolFilePresenter projectSymbolLibrary;
	/** The other symbol library files of the project folder */
	private static final ArrayList<ArchSymbolFilePresenter> symbolFiles = new ArrayList<>();
	/** The project folder the symbol libraries were loaded from */
	private static File symbolDirectory;

	/**
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @return the grid point nearest to (x, y)
	 */
	static Point getGridPointNextTo(int x, int y) {
		return new Point(Math.floorDiv(x + gridSize / 2, gridSize) * gridSize, Math.floorDiv(y + gridSize / 2, gridSize) * gridSize);
	}

	/** @return the generic standard symbol library of the program */
	static ArchSymbolFilePresenter getGenericSymbolLibrary() {
		if (genericSymbolLibrary == null) genericSymbolLibrary = new ArchSymbolFilePresenter(genericSymbolFile());
		return genericSymbolLibrary;
	}

	/** @return the generic library file in the user's home folder; it starts as a copy of the shipped library */
	private static File genericSymbolFile() {
		File f = new File(System.getProperty("user.home"), GenericSymbolLibFileName);
		if (!f.exists()) try (InputStream in = ArchitecturePresenter.class.getResourceAsStream(GenericSymbolLibResource)) {
			Files.copy(in, f.toPath());
		} catch (IOException e) {
			view.TextOutput.addText("Error: Could not copy the generic symbol library to '" + f + "'.", view.TextOutput.TextCategories.Error);
		}
		return f;
	}

	/** @return the standard symbol library of the open project ("Default Symbol Library") */
	static ArchSymbolFilePresenter getProjectSymbolLibrary() {
		loadSymbolFiles();
		return projectSymbolLibrary;
	}

	/** @return the other symbol library files of the open project */
	static List<ArchSymbolFilePresenter> getSymbolFiles() {
		loadSymbolFiles();
		return symbolFiles;
	}

	/**
	 * Registers a new symbol library file of the project.
	 * @param file the library
	 */
	static void addSymbolFile(ArchSymbolFilePresenter file) {
		symbolFiles.add(file);
	}

	/** Loads the symbol libraries (*.sym) of the project folder, again only after the project folder has changed. */
	private static void loadSymbolFiles() {
		File dir = Presenter.getProjectDirectory();
		if (projectSymbolLibrary != null && Objects.equals(dir, symbolDirectory)) return;
		symbolDirectory = dir;
		symbolFiles.clear();
		projectSymbolLibrary = new ArchSymbolFilePresenter(new File(dir, ProjectSymbolLibFileName));
		File[] files = dir == null ? null : dir.listFiles((d, n) -> n.endsWith(".sym") && !n.equals(ProjectSymbolLibFileName));
		if (files == null) return;
		Arrays.sort(files);
		for (File f : files) symbolFiles.add(new ArchSymbolFilePresenter(f));
	}
	//</editor-fold>
}
