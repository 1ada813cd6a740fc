/*
 * Sets the description of the generic damage behind a damage node, in the language that was
 * selected when the command was built. setDamageDescription runs a fresh instance on each edit. It
 * then either folds the text into the last recorded command of this kind for the same damage, or
 * sets oldDescription and records it, and unexecute writes oldDescription back.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.eventtree.CDamage;

/**
 * Merges consecutive edits of a generic damage description into a single undoable command.
 */
class EventTreePresenter$ChangeGenDamageDescriptionCommand extends Command {
   final CDamage damage;
   String oldDescription;
   String newDescription;
   private boolean executed = false;
   private String language;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeGenDamageDescriptionCommand(EventTreePresenter p, ProjectMemberPresenter m, CDamage damage, String newDescription) {
      super(m);
      this.presenter = p;
      this.language = Presenter.getSelectedLanguageString();
      this.description = "change description of generic damage.";
      this.damage = damage;
      this.newDescription = newDescription;
   }

   @Override
   public EditReturn execute() {
      EditReturn result;
      if(this.damage.getGenericDamage().setDescription(this.language, this.newDescription)) {
         result = new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
      } else {
         result = new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
      }

      this.presenter.modelChanged();
      // Only a repeated run such as a redo reselects the damage; the first run is an edit of the
      // damage that is already selected.
      if(this.executed) {
         this.presenter.selectObject(this.damage);
      }

      this.executed = true;
      return result;
   }

   @Override
   public void unexecute() {
      this.damage.getGenericDamage().setDescription(this.language, this.oldDescription);
      this.presenter.modelChanged();
      this.presenter.selectObject(this.damage);
   }
}
