/*
 * Undoable command that makes a damage node use another generic damage; it is used by the damage
 * combo box and by paste when the tree root is a damage. The damage stays selected after execute
 * and undo.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CDamage;
import model.eventtree.CGenericDamage;

import view.MainWindow;

class EventTreePresenter$ChangeDamageCommand extends Command {
   private CDamage damage;
   private CGenericDamage genericDamage;
   private IUndo undoAction;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeDamageCommand(EventTreePresenter p, ProjectMemberPresenter m, CDamage damage, CGenericDamage genericDamage) {
      super(m);
      this.presenter = p;
      this.description = "change damage.";
      this.damage = damage;
      this.genericDamage = genericDamage;
   }

   @Override
   public EditReturn execute() {
      // The code of this result decides whether the caller records the command.
      EditReturn result = this.damage.setGenericDamage(this.genericDamage);
      MainWindow.setStatusText(result.text);
      // Replayed by unexecute, so execute must run first.
      this.undoAction = result.getUndo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.damage);
      return result;
   }

   @Override
   public void unexecute() {
      this.undoAction.undo();
      this.presenter.modelChanged();
      this.presenter.selectObject(this.damage);
   }
}
