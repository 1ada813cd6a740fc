/*
 * Sets the description of a crotch's condition in the language that was selected when the command
 * was built. setConditionDescription runs a new instance on each edit. It then either copies the
 * text into the last recorded command of this kind for the same crotch, or sets oldDescription and
 * records the new one, so undo restores the text from before the first merged edit.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.eventtree.CCrotch;

/**
 * Merges consecutive edits of a condition description into a single undoable command.
 */
class EventTreePresenter$ChangeConditionDescriptionCommand extends Command {
   final CCrotch crotch;
   String oldDescription;
   String newDescription;
   private boolean executed = false;
   private String language;
   private EventTreePresenter presenter;

   EventTreePresenter$ChangeConditionDescriptionCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, String newDescription) {
      super(m);
      this.presenter = p;
      // Captured once, so undo and redo touch the same language even if the selected language
      // changes later.
      this.language = Presenter.getSelectedLanguageString();
      this.description = "change description of condition.";
      this.crotch = crotch;
      this.newDescription = newDescription;
   }

   @Override
   public EditReturn execute() {
      EditReturn result;
      if(this.crotch.getCondition().setDescription(this.language, this.newDescription)) {
         result = new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
      } else {
         result = new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
      }

      this.presenter.modelChanged();
      // Only a repeated run, such as a redo, reselects the crotch; the first run comes from
      // editing the text of the crotch that is already selected.
      if(this.executed) {
         this.presenter.selectObject(this.crotch);
      }

      this.presenter.updateGraphicsPanel();
      this.executed = true;
      return result;
   }

   @Override
   public void unexecute() {
      this.crotch.getCondition().setDescription(this.language, this.oldDescription);
      this.presenter.modelChanged();
      this.presenter.selectObject(this.crotch);
   }
}
