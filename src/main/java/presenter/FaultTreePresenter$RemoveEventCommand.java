/*
 * Wraps the model's removeBranch as an undoable command. execute() keeps the IUndo from the
 * returned EditReturn and unexecute() replays it; both redraw through refresh() before selecting.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.ITreeEvent;

import view.MainWindow;

/**
 * Removes an event (with its inputs) from its gate; the gate is selected afterwards, and undo
 * selects the event again.
 */
class FaultTreePresenter$RemoveEventCommand extends Command {
  private IUndo undo;
  private CGateEvent gate;
  private ITreeEvent event;
  private FaultTreePresenter presenter;

  FaultTreePresenter$RemoveEventCommand(FaultTreePresenter presenter,
                  ProjectMemberPresenter ownerProjectPresenter,
                  CGateEvent gate, ITreeEvent event) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "remove event.";
    this.gate = gate;
    this.event = event;
  }

  public EditReturn execute() {
    EditReturn er = ((CFaultTree)presenter.model).removeBranch(event);
    MainWindow.setStatusText(er.text);
    undo = er.getUndo();
    presenter.refresh();
    // refresh() has just cleared the selection because the removed event left the tree, so the
    // former parent gate is selected instead.
    presenter.setSelectedEvent(gate);
    return er;
  }

  public void unexecute() {
    // Needs a prior execute(), which sets undo; after the undo the event is back in the tree and
    // can be selected again.
    undo.undo();
    presenter.refresh();
    presenter.setSelectedEvent(event);
  }
}
