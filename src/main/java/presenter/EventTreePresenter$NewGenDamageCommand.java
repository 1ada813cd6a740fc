/*
 * Undoable command that creates a generic damage with the entered name and adds it to the tree;
 * when a damage node is given, it also switches that node to the new generic damage.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.eventtree.CDamage;
import model.eventtree.CEventTree;
import model.eventtree.CGenericDamage;

import view.MainWindow;

class EventTreePresenter$NewGenDamageCommand extends Command {
   private final CGenericDamage genericDamage;
   private final CDamage damage;
   private final String name;
   private IUndo undoAction = null;
   private IUndo undoReplace = null;
   private EventTreePresenter presenter;

   EventTreePresenter$NewGenDamageCommand(EventTreePresenter p, ProjectMemberPresenter m, String name, CDamage damage) {
      super(m);
      this.presenter = p;
      this.description = "create and add new generic damage.";
      this.name = name;
      CEventTree tree = (CEventTree)this.presenter.model;
      // Built once here, so a redo re-adds the same object that the undo removed.
      this.genericDamage = new CGenericDamage(tree, this.name);
      this.damage = damage;
   }

   @Override
   public EditReturn execute() {
      EditReturn result = ((CEventTree)this.presenter.model).addGenericDamage(this.genericDamage);
      this.undoAction = result.getUndo();
      // With a node given, the result becomes that of the reassignment: its code decides whether
      // newGenDamage records the command, and its text reaches the status line.
      if(result.code == EditReturn$Editcodes.CHANGED && this.damage != null) {
         result = this.damage.setGenericDamage(this.genericDamage);
         this.undoReplace = result.getUndo();
         this.presenter.modelChanged();
         this.presenter.selectObject(this.damage);
      }

      MainWindow.setStatusText(result.text);
      return result;
   }

   @Override
   public void unexecute() {
      // The reassignment is undone first, before the generic damage it points to is removed.
      if(this.undoReplace != null) {
         this.undoReplace.undo();
         this.presenter.modelChanged();
         this.presenter.selectObject(this.damage);
      }

      this.undoAction.undo();
   }
}
