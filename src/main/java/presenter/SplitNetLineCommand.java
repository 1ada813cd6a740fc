/*
 * Splits one net line at a point by inserting a new corner and replacing the line with two lines
 * that join its ends through that corner, as an undoable command. The constructor copies the net's
 * corner and line lists before any change. The first execute records the lists after the split, so
 * a later execute restores them instead of repeating the edit. Unexecute copies the pre-split
 * lists back. Both paths refresh the presenter's selection and views.
 */
package presenter;

import java.awt.Point;
import java.util.ArrayList;

import model.EditReturn;
import model.EditReturn$Editcodes;

class SplitNetLineCommand extends Command{

	private final ArchitecturePresenter$ArchNetPresenter netPresenter;
	private final ArrayList<ArchitecturePresenter$ArchNetPresenter$NetCorner> originalCorners;
	private final ArrayList<ArchitecturePresenter$ArchNetPresenter$Line> originalLines;
	private final ArchitecturePresenter$ArchNetPresenter$Line line;
	private final Point point;
	private ArrayList<ArchitecturePresenter$ArchNetPresenter$NetCorner> splitCorners;
	private ArrayList<ArchitecturePresenter$ArchNetPresenter$Line> splitLines;
	ArchitecturePresenter$ArchNetPresenter$NetCorner splitCorner;
	private ArchitecturePresenter archPresenter;

	SplitNetLineCommand(ArchitecturePresenter archPresenter,
			ArchitecturePresenter$ArchNetPresenter netPresenter,
			ArchitecturePresenter$ArchNetPresenter$Line line,
			Point point){
		super(archPresenter);
		this.archPresenter = archPresenter;
		this.description= "split net line.";
		this.netPresenter = netPresenter;
		// These copies are taken at construction, so the command must be built before the net
		// changes; undo restores exactly this state.
		this.originalCorners = new ArrayList<>(netPresenter.corners);
		this.originalLines = new ArrayList<>(netPresenter.lines);
		this.line = line;
		this.point = point;
	}

	@Override
	public EditReturn execute() {
		if(splitCorners != null && splitLines != null){
			// redo: restore the state recorded on the first execution
			netPresenter.corners.clear();
			netPresenter.corners.addAll(splitCorners);
			netPresenter.lines.clear();
			netPresenter.lines.addAll(splitLines);
		}else{
			// On redo this field keeps the corner created here, so the same object is selected
			// again.
			splitCorner = netPresenter.addCorner(point.x, point.y);
			// The original line is removed before the two halves are added, otherwise the net
			// would hold both the whole line and its pieces.
			netPresenter.lines.remove(line);
			netPresenter.addLine(line.start, splitCorner);
			netPresenter.addLine(splitCorner, line.end);
			// Taken after both addLine calls, so a redo reproduces the complete split.
			splitCorners = new ArrayList<>(netPresenter.corners);
			splitLines = new ArrayList<>(netPresenter.lines);
		}
		// A fresh selection holding only the new corner replaces whatever was selected before.
		archPresenter.selection = new ArchitecturePresenter$SelectedObjects(archPresenter);
		archPresenter.selection.add(splitCorner);
		archPresenter.refreshSelection();
		archPresenter.updateEverything();
		return new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
	}

	@Override
	public void unexecute() {
		if(originalCorners != null && originalLines != null){
			netPresenter.corners.clear();
			netPresenter.corners.addAll(originalCorners);
			netPresenter.lines.clear();
			netPresenter.lines.addAll(originalLines);
		}
		archPresenter.refreshSelection();
		archPresenter.updateEverything();
	}
}
