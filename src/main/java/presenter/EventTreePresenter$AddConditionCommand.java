/*
 * Undoable command that inserts a new condition into the event tree relative to an existing one
 * and clears the selection; undo replays the IUndo the model returned.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CCondition;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$AddConditionCommand extends Command {
private CCondition existingCondition;
private CCondition newCondition;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$AddConditionCommand(EventTreePresenter p, ProjectMemberPresenter m, CCondition existingCondition, CCondition newCondition) {
   super(m);
   this.presenter = p;
   this.description = "add condition.";
   // May be null, because addCondition passes null when no crotch is selected; placement is then
   // left to CEventTree.insertCondition.
   this.existingCondition = existingCondition;
   this.newCondition = newCondition;
}

@Override
public EditReturn execute() {
   EditReturn result = ((CEventTree)this.presenter.model).insertCondition(this.existingCondition, this.newCondition);
   MainWindow.setStatusText(result.text);
   this.undoAction = result.getUndo();
   this.presenter.modelChanged();
   // Null clears every selection, so draw highlights the tree root.
   this.presenter.selectObject(null);
   return result;
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   this.presenter.selectObject(null);
}
}
