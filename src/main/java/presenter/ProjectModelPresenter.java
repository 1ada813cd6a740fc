package presenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

import model.CGenericBasicEvent;
import model.EditReturn$Editcodes;
import model.CModel;
import model.CPackage;
import model.IProbabilityChangeListener;
import model.IUndo;

import org.jdom2.Element;

import view.GraphicScrollPane;
import view.IMemberSpecificPanel;
import view.MainWindow;
import view.ModelPropertiesPanel;

/**
 * Base of the members that hold a model drawn as a diagram.
 */
public abstract class ProjectModelPresenter extends ProjectMemberPresenter implements IProbabilityChangeListener {

	private static ModelPropertiesPanel sharedModelPropertiesPanel;

	CModel model;
	/**
	 * Scale of the diagram; 1 is 100 %.
	 */
	double zoom = 1.0;
	/**
	 * Shown while nothing inside the model is selected. A member type may set its own.
	 */
	IMemberSpecificPanel modelPropertiesPanel;
	/**
	 * Holds the diagram panel; set by setDiagramPanel.
	 */
	GraphicScrollPane scrollPane;

	ProjectModelPresenter(File file, boolean isNew) {
		super(file, isNew);
		if (sharedModelPropertiesPanel == null) {
			sharedModelPropertiesPanel = new ModelPropertiesPanel();
		}
		modelPropertiesPanel = sharedModelPropertiesPanel;
	}

	/**
	 * Draws the diagram on the GraphDraw target.
	 * @return false if the diagram could not be drawn completely
	 */
	abstract boolean draw();

	/**
	 * @return the width of the diagram at zoom 1
	 */
	public abstract int getWidth100();

	/**
	 * @return the height of the diagram at zoom 1
	 */
	public abstract int getHeight100();

	public abstract void move(ProjectModelPresenter$Directions direction);

	/**
	 * Uses the generic basic event for the selected element.
	 * @return the undo of that change, or null if nothing changed
	 */
	abstract IUndo applyGenericBasicEvent(CGenericBasicEvent gbe);

	/**
	 * @return the element applyGenericBasicEvent uses now, so that a redo uses it again
	 */
	Object getGBESelection() {
		return null;
	}

	/**
	 * Selects again the element getGBESelection returned.
	 */
	void setGBESelection(Object o) {
	}

	/**
	 * Adds the diagram layout to the model's element before it is written.
	 */
	abstract void saveLayoutSettings(Element e);

	public CModel getModel() {
		return model;
	}

	@Override
	public String getMemberName() {
		return model == null ? "" : model.getName();
	}

	@Override
	public CPackage getPackage() {
		return model == null ? null : model.getPackage();
	}

	@Override
	public boolean isChanged() {
		return modified || (model != null && model.isChanged());
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
		updateGraphicsPanel();
		MainWindow.setStatusText("Zoom " + Math.round(zoom * 100) + " %");
	}

	/**
	 * @return the package of the model file: the project's own package for a file directly in the
	 *         project directory, otherwise the package named after the file's folder
	 */
	CPackage getFilePackage() {
		File dir = file.getAbsoluteFile().getParentFile();
		return getProject().getPackage(dir.equals(Presenter.getProjectDirectory()) ? getProject().getProjectName() : dir.getName());
	}

	/**
	 * @return the model's name: the file name without its extension
	 */
	String getFileModelName() {
		return file.getName().substring(0, file.getName().lastIndexOf('.'));
	}

	/**
	 * @return the names of the generic basic events of the model's package and of the global
	 *         package, sorted
	 */
	public ArrayList getSortedGBENames() {
		TreeSet names = new TreeSet();
		for (CPackage pkg : new CPackage[] { model.getPackage(), getProject().getGlobalPackage() }) {
			for (Object g : pkg.getLibrary().getGenericBasicEvents()) {
				names.add(((CGenericBasicEvent) g).getName());
			}
		}
		return new ArrayList(names);
	}

	/**
	 * @return the latest generic basic event of the model's package or, if there is none, of the
	 *         global package; null, with a note in the status bar, if there is none at all
	 */
	CGenericBasicEvent getLatestGBE() {
		CGenericBasicEvent gbe = model.getPackage().getLatestGenericBasicEvent();
		if (gbe == null) {
			gbe = getProject().getGlobalPackage().getLatestGenericBasicEvent();
		}
		if (gbe == null) {
			MainWindow.setStatusText("No generic basic event in any library. Please create new generic basic event first.");
		}
		return gbe;
	}

	/**
	 * Puts the diagram panel into a new scroll pane, which is the member's graphic component.
	 */
	void setDiagramPanel(JComponent panel) {
		scrollPane = new GraphicScrollPane(this);
		scrollPane.setViewComponent(panel);
	}

	@Override
	public Component getGraphicComponent() {
		return scrollPane;
	}

	@Override
	void updateGraphicsPanel() {
		scrollPane.repaintPanel();
	}

	/**
	 * Shows the model properties panel; the member types with selectable parts override this.
	 */
	@Override
	void updatePropertiesPanel() {
		modelPropertiesPanel.updateDisplayedProperties(this);
		Presenter.mainWindow.setLeftComponents(Presenter.descriptionTable, modelPropertiesPanel);
	}

	/**
	 * Executes the command and, if it changed the model, adds it to the undo history.
	 * @return true if the command changed the model
	 */
	boolean run(Command c) {
		boolean changed = c.execute().code == EditReturn$Editcodes.CHANGED;
		if (changed) {
			addCommand(c);
		}
		return changed;
	}

	/**
	 * A mouse click on the diagram panel; the member types that select by clicking override this.
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Paints the diagram, scaled by the zoom, on g. The view panels call this.
	 */
	public final void paintDiagram(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.scale(zoom, zoom);
		GraphDraw.setGraphics(g2);
		try {
			draw();
		} finally {
			GraphDraw.setGraphics(null);
			g2.dispose();
		}
		// The size of the diagram is known only after drawing.
		if (getGraphicComponent() instanceof GraphicScrollPane) {
			((GraphicScrollPane) getGraphicComponent()).fitView();
		}
	}

	/**
	 * @return the diagram at zoom 1 on a white background
	 */
	public BufferedImage getDiagramImage() {
		// Drawn once to learn the size.
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		drawOn(image);
		image = new BufferedImage(Math.max(1, getWidth100()), Math.max(1, getHeight100()), BufferedImage.TYPE_INT_RGB);
		drawOn(image);
		return image;
	}

	private void drawOn(BufferedImage image) {
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		GraphDraw.setGraphics(g);
		try {
			draw();
		} finally {
			GraphDraw.setGraphics(null);
			g.dispose();
		}
	}

	/**
	 * Draws the common header of the diagram, the member type with the model name and its
	 * package, at (x, y).
	 * @return the y below the header
	 */
	int getHeaderTextY(int x, int y) {
		GraphDraw.drawText(getPresenterTypeDialogString() + ": " + getMemberName(), x, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
		y += 12;
		if (getPackage() != null && !getPackage().isGlobalPackage()) {
			GraphDraw.drawText("Package: " + getPackage().getPackageName(), x, y, Color.BLACK, GraphDraw$TextAlign.LEFT, 11);
			y += 12;
		}
		return y + 4;
	}

	/**
	 * Marks the model and this member as changed, so they are saved.
	 */
	void modelChanged() {
		modified = true;
		if (model != null) {
			model.setChanged();
		}
	}

	/**
	 * Checks that the file can be read again; the member types read it.
	 */
	@Override
	boolean reload() {
		if (file == null || !file.canRead()) {
			MainWindow.setStatusText("Cannot read file '" + file + "'.");
			return false;
		}
		return true;
	}

	@Override
	boolean save() {
		Element root = model.marshalToXml(null);
		saveLayoutSettings(root);
		file.getAbsoluteFile().getParentFile().mkdirs();
		if (!Presenter.writeXml(root, file)) {
			return false;
		}
		model.clearChanged();
		modified = false;
		afterSave();
		return true;
	}

	/**
	 * The project or the model has changed.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		updateGraphicsPanel();
	}

	/**
	 * Probabilities the model uses have changed, so its values are shown again.
	 */
	@Override
	public void pChanged(Object source) {
		updateGraphicsPanel();
	}
}
