/*
 * Wraps the model's moveBranch as an undoable command. execute() keeps the IUndo from the returned
 * EditReturn and unexecute() replays it; each then redraws the tree through refresh().
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.faulttree.CFaultTree;
import model.faulttree.ITreeEvent;

import view.MainWindow;

/**
 * Moves an event one place left (shift -1) or right (+1) among the inputs of its gate; the event
 * stays selected.
 */
class FaultTreePresenter$MoveEventCommand extends Command {
  private IUndo undo;
  private ITreeEvent event;
  private int shift;
  private FaultTreePresenter presenter;

  FaultTreePresenter$MoveEventCommand(FaultTreePresenter presenter,
                  ProjectMemberPresenter ownerProjectPresenter,
                  ITreeEvent event, int shift) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "move event.";
    this.event = event;
    this.shift = shift;
  }

  public EditReturn execute() {
    EditReturn er = ((CFaultTree)presenter.model).moveBranch(event, shift);
    MainWindow.setStatusText(er.text);
    undo = er.getUndo();
    presenter.refresh();
    // Set after refresh(), which drops a selection no longer in the tree; setSelectedEvent also
    // repaints all panels through updateEverything().
    presenter.setSelectedEvent(event);
    return er;
  }

  public void unexecute() {
    // execute() must have run first, since undo is set only there.
    undo.undo();
    presenter.refresh();
    presenter.setSelectedEvent(event);
  }
}
