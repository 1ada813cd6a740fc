/*
 * Undoable command that switches the generic basic event used by one case, keeping that case
 * selected after both execute and undo.
 */
package presenter;

import model.CGenericBasicEvent;
import model.EditReturn;
import model.IUndo;
import model.eventtree.CCase;

import view.MainWindow;

class EventTreePresenter$ChangeCaseCommand extends Command {
   private CCase caseToChange;
   private CGenericBasicEvent newGenericBasicEvent;
   private IUndo undoAction;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeCaseCommand(EventTreePresenter p, ProjectMemberPresenter m, CCase caseToChange, CGenericBasicEvent newGenericBasicEvent) {
      super(m);
      this.presenter = p;
      this.description = "change case GBE.";
      this.caseToChange = caseToChange;
      this.newGenericBasicEvent = newGenericBasicEvent;
   }

   @Override
   public EditReturn execute() {
      // The model builds the EditReturn; its code decides whether gbeNameComboBoxStateChanged
      // records this command, and its undo restores the previous event.
      EditReturn result = this.caseToChange.setGenericBasicEvent(this.newGenericBasicEvent);
      MainWindow.setStatusText(result.text);
      this.undoAction = result.getUndo();
      this.presenter.modelChanged();
      // selectObject also marks the case's current generic basic event, so the new event is marked
      // after execute and the old one after undo.
      this.presenter.selectObject(this.caseToChange);
      return result;
   }

   @Override
   public void unexecute() {
      this.undoAction.undo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.caseToChange);
   }
}
