/*
 * Undoable command that removes a condition from the event tree and clears the selection; undo
 * replays the IUndo returned by removeCondition.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CCondition;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$RemoveConditionCommand extends Command {
private CCondition condition;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$RemoveConditionCommand(EventTreePresenter p, ProjectMemberPresenter m, CCondition condition) {
   super(m);
   this.presenter = p;
   this.description = "remove condition.";
   // delete builds this only for a condition with no cases, and otherwise reports on the status
   // line.
   this.condition = condition;
}

@Override
public EditReturn execute() {
   EditReturn result = ((CEventTree)this.presenter.model).removeCondition(this.condition);
   MainWindow.setStatusText(result.text);
   // Stored for unexecute; the command is recorded only on a CHANGED result.
   this.undoAction = result.getUndo();
   this.presenter.modelChanged();
   this.presenter.selectObject(null);
   return result;
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   this.presenter.selectObject(this.condition);
}
}
