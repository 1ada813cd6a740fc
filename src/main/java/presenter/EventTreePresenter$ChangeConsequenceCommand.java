/*
 * Undoable command that replaces the consequence at a given index of a crotch, as paste does when
 * it swaps the selected damage for a duplicate.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.eventtree.CCrotch;
import model.eventtree.IConsequence;

import view.MainWindow;

class EventTreePresenter$ChangeConsequenceCommand extends Command {
private CCrotch crotch;
private int index;
private IConsequence newConsequence;
private IUndo undoAction;
private EventTreePresenter presenter;

EventTreePresenter$ChangeConsequenceCommand(EventTreePresenter p, ProjectMemberPresenter m, CCrotch crotch, int index, IConsequence newConsequence) {
   super(m);
   this.presenter = p;
   this.description = "exchange consequence by other consequence.";
   this.crotch = crotch;
   // Position in the crotch's consequence list, which paste takes from getConsequenceIdx.
   this.index = index;
   this.newConsequence = newConsequence;
}

@Override
public EditReturn execute() {
   EditReturn result = this.crotch.setConsequence(this.index, this.newConsequence);
   MainWindow.setStatusText(result.text);
   this.undoAction = result.getUndo();
   this.presenter.modelChanged();
   // Selects whatever now sits at the index: the new consequence here, the restored one after
   // undo.
   this.presenter.selectObject(this.crotch.getConsequence(this.index));
   return result;
}

@Override
public void unexecute() {
   this.undoAction.undo();
   this.presenter.modelChanged();
   this.presenter.selectObject(this.crotch.getConsequence(this.index));
}
}
