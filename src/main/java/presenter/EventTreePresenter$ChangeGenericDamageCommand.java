/*
 * Undoable command that sets a numeric value of a generic damage from text, chosen by an
 * EventTreePresenter$GenericDamageDoubleValues key; only DAMAGE_EQUIV is handled, which sets the
 * severity. The selection is cleared after execute and undo.
 */
package presenter;

import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CGenericDamage;

import view.MainWindow;

class EventTreePresenter$ChangeGenericDamageCommand extends Command {
   private CGenericDamage genericDamage;
   private EventTreePresenter$GenericDamageDoubleValues valueType = null;
   private String newValue;
   private IUndo undoAction;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeGenericDamageCommand(EventTreePresenter p, ProjectMemberPresenter m, CGenericDamage genericDamage, EventTreePresenter$GenericDamageDoubleValues valueType, String newValue) {
      super(m);
      this.presenter = p;
      this.description = "change generic damage data.";
      this.genericDamage = genericDamage;
      this.valueType = valueType;
      this.newValue = newValue;
   }

   @Override
   public EditReturn execute() {
      if(this.valueType != null) {
         EditReturn result;
         switch(this.valueType) {
         case DAMAGE_EQUIV:
            // The text from the properties panel becomes a double through Conversions.s2d;
            // setSeverity then builds the EditReturn and its undo.
            result = this.genericDamage.setSeverity(Conversions.s2d(this.newValue, 1.0));
            break;
         default:
            // Other keys report OP_NOT_POSS, show this message on the status line and store no
            // undo.
            result = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No method implemented (Software fault).", null);
            break;
         }

         MainWindow.setStatusText(result.text);
         this.undoAction = result.getUndo();
         this.presenter.modelChanged();
         this.presenter.selectObject(null);
         return result;
      }
      // A null key returns OP_NOT_POSS silently, so genDamageDoubleValueChanged does not record
      // the command and unexecute never runs.
      return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
   }

   @Override
   public void unexecute() {
      this.undoAction.undo();
      this.presenter.modelChanged();
      this.presenter.selectObject(null);
   }
}
