/*
 * Undoable command that removes a case from its condition and clears the selection, since the case
 * leaves the tree; undo restores the case through the model's IUndo and selects it again.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CCase;
import model.eventtree.CCondition;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$RemoveCaseCommand extends Command {
private CCondition condition;
private CCase caseToRemove;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$RemoveCaseCommand(EventTreePresenter p, ProjectMemberPresenter m, CCondition condition, CCase caseToRemove) {
   super(m);
   this.presenter = p;
   this.description = "remove case.";
   // delete finds this condition with getConditionOfCase for the selected case.
   this.condition = condition;
   this.caseToRemove = caseToRemove;
}

@Override
public EditReturn execute() {
   EditReturn result = ((CEventTree)this.presenter.model).removeCase(this.condition, this.caseToRemove);
   MainWindow.setStatusText(result.text);
   // Stored for unexecute, which must only follow an execute.
   this.undoAction = result.getUndo();
   this.presenter.modelChanged();
   this.presenter.selectObject(null);
   return result;
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   this.presenter.selectObject(this.caseToRemove);
}
}
