/*
 * Wraps adding an event under a gate as an undoable command. execute asks the fault tree model to
 * add the branch, keeps the undo handle the model returns, then redraws and selects the new event;
 * unexecute replays that handle and selects the gate instead.
 */
package presenter;

import model.EditReturn;
import model.IUndo;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.ITreeEvent;

import view.MainWindow;

class FaultTreePresenter$AddEventCommand extends Command {
  private IUndo undo;
  private CGateEvent gate;
  private ITreeEvent event;
  private FaultTreePresenter presenter;

  FaultTreePresenter$AddEventCommand(FaultTreePresenter presenter,
                  ProjectMemberPresenter ownerProjectPresenter,
                  CGateEvent gate, ITreeEvent event) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "add event.";
    this.gate = gate;
    this.event = event;
  }

  public EditReturn execute() {
    EditReturn er = ((CFaultTree)presenter.model).addBranch(gate,event,-1);
    MainWindow.setStatusText(er.text);
    // The handle is only set here, and unexecute calls it without a check, so unexecute needs a
    // prior execute.
    undo = er.getUndo();
    presenter.refresh();
    presenter.setSelectedEvent(event);    
    return er;
  }

  public void unexecute() {
    undo.undo();
    presenter.refresh();  
    presenter.setSelectedEvent(gate);
  }
}
