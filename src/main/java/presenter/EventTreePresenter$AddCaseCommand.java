/*
 * Undoable command that adds a case to the condition of a given crotch in the presenter's event
 * tree, then selects the new case.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CCase;
import model.eventtree.CCrotch;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$AddCaseCommand extends Command {
private CCrotch crotch;
private CCase cas;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$AddCaseCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, CCase cas) {
   super(m);
   this.presenter = p;
   this.description = "add case.";
   this.crotch = crotch;
   this.cas = cas;
}

@Override
public EditReturn execute() {
   EditReturn result = ((CEventTree)this.presenter.model).addCase(this.crotch.getCondition(), this.cas, -1);
   MainWindow.setStatusText(result.text);
   // Kept for unexecute, which replays it, so unexecute needs a prior execute.
   this.undoAction = result.getUndo();
   this.presenter.modelChanged();
   this.presenter.selectObject(this.cas);
   return result;
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   // The case is gone after undo, so its crotch is selected instead.
   this.presenter.selectObject(this.crotch);
}
}
