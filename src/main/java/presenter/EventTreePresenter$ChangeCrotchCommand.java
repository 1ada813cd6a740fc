/*
 * Undoable command that sets one boolean flag of a crotch, chosen by an
 * EventTreePresenter$CrotchCheckboxes key; only ALWAYS is handled, through setAlways. The crotch
 * stays selected after execute and undo.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CCrotch;

import view.MainWindow;

class EventTreePresenter$ChangeCrotchCommand extends Command {
private CCrotch crotch;
private EventTreePresenter$CrotchCheckboxes checkbox = null;
private boolean newValue;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$ChangeCrotchCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, EventTreePresenter$CrotchCheckboxes checkbox, boolean newValue) {
   super(m);
   this.presenter = p;
   this.description = "change crotch data.";
   this.crotch = crotch;
   this.checkbox = checkbox;
   this.newValue = newValue;
}

@Override
public EditReturn execute() {
   // A null key returns OP_NOT_POSS without changing the status line or the undo;
   // crotchCheckboxStateChanged records only CHANGED results, so unexecute follows only a handled
   // key.
   if(this.checkbox != null) {
      EditReturn result;
      switch(this.checkbox) {
      case ALWAYS:
         result = this.crotch.setAlways(this.newValue);
         break;
      default:
         // Other keys report OP_NOT_POSS, with this message on the status line.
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
