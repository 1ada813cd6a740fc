/*
 * Undoable command that shifts a crotch's condition one place left or right in the tree's
 * condition order; the crotch stays selected after execute and undo.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CCrotch;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$MoveConditionCommand extends Command {
   private CCrotch crotch;
   private ProjectModelPresenter$Directions direction;
   private IUndo undoAction;
   private EventTreePresenter presenter;

   EventTreePresenter$MoveConditionCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, ProjectModelPresenter$Directions direction) {
      super(m);
      this.presenter = p;
      this.description = "move condition.";
      this.crotch = crotch;
      this.direction = direction;
   }

   @Override
   public EditReturn execute() {
      CEventTree tree = (CEventTree)this.presenter.model;

      EditReturn result;
      switch(this.direction) {
      case LEFT:
         result = tree.shiftConditionLeft(this.crotch.getCondition());
         break;
      case RIGHT:
         result = tree.shiftConditionRight(this.crotch.getCondition());
         break;
      default:
         // Directions other than LEFT and RIGHT return OP_NOT_POSS before the status line or
         // undoAction is touched, so move does not record the command.
         return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
      }

      MainWindow.setStatusText(result.text);
      // CEventTree decides whether a shift at either end succeeds; move records the command only
      // on a CHANGED code.
      this.undoAction = result.getUndo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.crotch);
      return result;
   }

   @Override
   public void unexecute() {
      this.undoAction.undo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.crotch);
   }
}
