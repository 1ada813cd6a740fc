/*
 * Undoable command that changes a string value of the condition behind a crotch, chosen by an
 * EventTreePresenter$ConditionStringValues key; only CONDITION_NAME is handled, which renames the
 * condition. The crotch stays selected after execute and undo.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CCrotch;

import view.MainWindow;

class EventTreePresenter$ChangeConditionCommand extends Command {
private CCrotch crotch;
private EventTreePresenter$ConditionStringValues valueType = null;
private String newValue;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$ChangeConditionCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, EventTreePresenter$ConditionStringValues valueType, String newValue) {
   super(m);
   this.presenter = p;
   this.description = "change condition.";
   this.crotch = crotch;
   this.valueType = valueType;
   this.newValue = newValue;
}

@Override
public EditReturn execute() {
   // A null key returns OP_NOT_POSS with empty text and leaves the status line and undoAction
   // untouched; the caller records only CHANGED results, so unexecute never runs for it.
   if(this.valueType != null) {
      EditReturn result;
      switch(this.valueType) {
      case CONDITION_NAME:
         result = this.crotch.getCondition().setName(this.newValue);
         break;
      default:
         // Any other key yields OP_NOT_POSS with no undo, and its message is shown on the status
         // line.
         result = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No method implemented (Software fault).", null);
         break;
      }

      MainWindow.setStatusText(result.text);
      this.undoAction = result.getUndo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.crotch);
      return result;
   }
   return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   this.presenter.selectObject(this.crotch);
}
}
