/*
 * Undoable command that sets a numeric property of the whole event tree from text, chosen by an
 * EventTreePresenter$EventTreeDoubleValues key: ACT_FREQ sets the actual frequency and MAX_RISK
 * the maximum risk. The selection is cleared after execute and undo, so the root is highlighted
 * and the model properties panel is shown.
 */
package presenter;

import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CEventTree;

import view.MainWindow;

class EventTreePresenter$ChangeEventTreeCommand extends Command {
   private EventTreePresenter$EventTreeDoubleValues valueType = null;
   private String newValue;
   private IUndo undoAction;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeEventTreeCommand(EventTreePresenter p, ProjectMemberPresenter m, EventTreePresenter$EventTreeDoubleValues valueType, String newValue) {
      super(m);
      this.presenter = p;
      this.description = "change event tree data.";
      this.valueType = valueType;
      this.newValue = newValue;
   }

   @Override
   public EditReturn execute() {
      if(this.valueType != null) {
         EditReturn result;
         switch(this.valueType) {
         case ACT_FREQ:
            // The raw text is turned into a double by Conversions.s2d; the model then returns the
            // result code and the undo.
            result = ((CEventTree)this.presenter.model).setActFrequency(Conversions.s2d(this.newValue, 1.0));
            break;
         case MAX_RISK:
            result = ((CEventTree)this.presenter.model).setMaxRisk(Conversions.s2d(this.newValue, 1.0));
            break;
         default:
            result = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No method implemented (Software fault).", null);
            break;
         }

         MainWindow.setStatusText(result.text);
         this.undoAction = result.getUndo();
         this.presenter.modelChanged();
         this.presenter.selectObject(null);
         return result;
      }
      // A null key yields OP_NOT_POSS with no status text and no stored undo, so
      // eventTreeDoubleValueChanged drops the command.
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
   }

   @Override
   public void unexecute() {
      this.undoAction.undo();
      this.presenter.modelChanged();
      this.presenter.selectObject(null);
   }
}
