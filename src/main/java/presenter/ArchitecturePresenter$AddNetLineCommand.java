/*
 * Records an edit that extends a net with a line or merges a second net into it, and supports undo
 * and redo. The constructor snapshots the net presenter's corners and lines. execute changes the
 * model through addNet, connectPin and removeNet, and stacks each undo handle those calls return.
 * On its first run it also saves the resulting corners and lines so that a redo can restore them.
 * unexecute restores the constructor snapshot, runs the stacked undos in reverse, re-adds a
 * merged-away net presenter, and reverts any recorded split commands, the second before the first.
 */
package presenter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.architecture.CArchitecture;

 class ArchitecturePresenter$AddNetLineCommand extends Command {
   final ArchitecturePresenter$ArchNetPresenter netPresenter;
   private final ArrayList initialNodes;
   private final ArrayList initialLines;
   final ArchitecturePresenter$NetNode startNode;
   ArchitecturePresenter$NetNode endNode;
   Point point;
   SplitNetLineCommand firstSplit;
   SplitNetLineCommand secondSplit;
   private ArrayList savedNodes;
   private ArrayList savedLines;
   ArchitecturePresenter$ArchNetPresenter dyingNetPresenter;
   private final ArrayList undoables = new ArrayList();
   // owning presenter
   private ArchitecturePresenter presenter;

   ArchitecturePresenter$AddNetLineCommand(ArchitecturePresenter presenter, ArchitecturePresenter$NetNode startNode, ArchitecturePresenter$ArchNetPresenter netPresenter) {
      super(presenter);
      this.presenter = presenter;
      this.description = "add/expand net or join nets.";
      this.startNode = startNode;
      this.netPresenter = netPresenter;
      // These copies are taken before any edit and are what unexecute puts back, so they must
      // reflect the net as it stood when the command was built.
      this.initialNodes = new ArrayList(netPresenter.corners);
      this.initialLines = new ArrayList(netPresenter.lines);
      // endNode starts as startNode, so unless it is reassigned, the end-pin step in execute
      // checks the same node as the start-pin step.
      this.endNode = this.startNode;
   }

   @Override
   public EditReturn execute() {
      // on redo, the splits recorded during the first run are replayed first
      if(this.savedNodes != null) {
         // If a replayed split fails, everything done so far is rolled back and the command
         // reports OP_NOT_POSS.
         if(this.firstSplit != null && this.firstSplit.execute().isNotPossible()) {
            this.unexecute();
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error during split 1.", null);
         }

         if(this.secondSplit != null && this.secondSplit.execute().isNotPossible()) {
            this.unexecute();
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error during split 2.", null);
         }
      }

      // The list is cleared so that a redo collects a fresh set of undo handles instead of
      // appending to the previous run's.
      this.undoables.clear();
      EditReturn result;
      ArchitecturePresenter$ArchCompPresenter$Pin pin;
      HashSet pins;
      Iterator lineIterator;
      if(this.dyingNetPresenter == null) {
         // A net not yet in the model is new and must first be added to it.
         if(!((CArchitecture)this.presenter.model).containsNet(this.netPresenter.net)) {
            // Only a CHANGED result records an undo and registers the presenter; any other code
            // except OP_NOT_POSS is passed over without a rollback.
            if((result = ((CArchitecture)this.presenter.model).addNet(this.netPresenter.net)).code == EditReturn$Editcodes.CHANGED) {
               this.presenter.netPresenters.add(this.netPresenter);
               this.undoables.add(result.getUndo());
            } else if(result.code == EditReturn$Editcodes.OP_NOT_POSS) {
               this.unexecute();
               return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error adding net.", null);
            }
         }

         if(this.startNode instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
            if((result = ArchitecturePresenter.connectPin(this.netPresenter.net, (ArchitecturePresenter$ArchCompPresenter$Pin)this.startNode)).code == EditReturn$Editcodes.CHANGED) {
               this.undoables.add(result.getUndo());
            } else if(result.code == EditReturn$Editcodes.OP_NOT_POSS) {
               this.unexecute();
               return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error connecting start pin.", null);
            }
         }

         if(this.endNode instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
            if((result = ArchitecturePresenter.connectPin(this.netPresenter.net, (ArchitecturePresenter$ArchCompPresenter$Pin)this.endNode)).code == EditReturn$Editcodes.CHANGED) {
               this.undoables.add(result.getUndo());
            } else if(result.code == EditReturn$Editcodes.OP_NOT_POSS) {
               this.unexecute();
               return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error connecting end pin.", null);
            }
         }
      } else {
         // joining nets: move all pins of the dying net over to this net, then remove the dying net
         ArchitecturePresenter$ArchNetPresenter dying = this.dyingNetPresenter;
         // Each line has at most two pin ends, so the capacity is twice the line count: 3 lines
         // give 6. The set ensures a pin shared by two lines is reconnected once.
         pins = new HashSet(dying.lines.size() << 1);
         lineIterator = dying.lines.iterator();

         while(lineIterator.hasNext()) {
            ArchitecturePresenter$ArchNetPresenter$Line line;
            if((line = (ArchitecturePresenter$ArchNetPresenter$Line)lineIterator.next()).start instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
               pins.add(line.start);
            }

            if(line.end instanceof ArchitecturePresenter$ArchCompPresenter$Pin) {
               pins.add(line.end);
            }
         }

         Iterator pinIterator = pins.iterator();

         while(pinIterator.hasNext()) {
            pin = (ArchitecturePresenter$ArchCompPresenter$Pin)pinIterator.next();
            // Unlike the start and end pin steps, any result other than CHANGED here aborts the
            // merge.
            if((result = ArchitecturePresenter.connectPin(this.netPresenter.net, pin)).code == EditReturn$Editcodes.CHANGED) {
               this.undoables.add(result.getUndo());
            } else {
               this.unexecute();
               return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error re-connecting pins of dying presenter.", null);
            }
         }

         // The dying net is removed only after every one of its pins has been moved onto this net.
         if((result = ((CArchitecture)this.presenter.model).removeNet(this.dyingNetPresenter.net)).code != EditReturn$Editcodes.CHANGED) {
            this.unexecute();
            return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "Error removing dying net.", null);
         }

         this.undoables.add(result.getUndo());
         this.presenter.netPresenters.remove(this.dyingNetPresenter);
      }

      // The first run stores the geometry as it stands now. A redo replaces the net's corners and
      // lines with that stored copy, undoing the restore that unexecute performed.
      if(this.savedNodes == null) {
         this.savedNodes = new ArrayList(this.netPresenter.corners);
         this.savedLines = new ArrayList(this.netPresenter.lines);
      } else {
         this.netPresenter.corners.clear();
         this.netPresenter.corners.addAll(this.savedNodes);
         this.netPresenter.lines.clear();
         this.netPresenter.lines.addAll(this.savedLines);
      }

      this.netPresenter.updateJunctions();
      // The new selection holds only the net's last line, or nothing if the net has no lines.
      this.presenter.selection = new ArchitecturePresenter$SelectedObjects(this.presenter);
      ArchitecturePresenter$ArchNetPresenter$Line lastLine;
      if(!this.netPresenter.lines.isEmpty() && (lastLine = (ArchitecturePresenter$ArchNetPresenter$Line)this.netPresenter.lines.get(this.netPresenter.lines.size() - 1)) != null) {
         this.presenter.selection.add(lastLine);
      }

      this.presenter.refreshLayout();
      this.presenter.updateEverything();
      // No undo handle is returned because the command itself reverses its changes through
      // unexecute.
      return new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
   }

   @Override
   public void unexecute() {
      // Geometry is reset first; the model changes are reverted just after.
      this.netPresenter.corners.clear();
      this.netPresenter.corners.addAll(this.initialNodes);
      this.netPresenter.lines.clear();
      this.netPresenter.lines.addAll(this.initialLines);

      // The undos run in reverse so that each one acts on the state its own change left behind.
      for(int i = this.undoables.size() - 1; i >= 0; --i) {
         ((IUndo)this.undoables.get(i)).undo();
      }

      this.undoables.clear();
      if(this.dyingNetPresenter != null) {
         // The merged-away presenter is listed again after the undo of removeNet has restored its
         // net to the model.
         this.presenter.netPresenters.add(this.dyingNetPresenter);
         this.dyingNetPresenter.updateJunctions();
      }

      // Splits are undone last, in the reverse of the order execute replayed them.
      if(this.secondSplit != null) {
         this.secondSplit.unexecute();
      }

      if(this.firstSplit != null) {
         this.firstSplit.unexecute();
      }

      this.netPresenter.updateJunctions();
      this.presenter.refreshLayout();
      this.presenter.updateEverything();
   }
}
