/*
 * Sets a gate's description for the language selected when the command is built. The result is
 * CHANGED_NO_UNDO or NOT_CHANGED depending on what the gate's setter returns, and the view is
 * refreshed either way.
 */
package presenter;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.faulttree.CGateEvent;

class FaultTreePresenter$ChangeGateDescriptionCommand extends Command {
  private String languageCode;
  String oldDescription;
  String newDescription;
  final CGateEvent gate;  
  private boolean executed = false;
  private FaultTreePresenter presenter;

  FaultTreePresenter$ChangeGateDescriptionCommand(FaultTreePresenter presenter,
                                ProjectMemberPresenter ownerProjectPresenter,
                                CGateEvent gate, String description) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    // The language is captured once, so later runs and unexecute work on the same language entry
    // even if the selection changes afterwards.
    languageCode = Presenter.getSelectedLanguageString();
    this.description = "change description of gate.";    
    this.gate = gate;
    newDescription = description;
  }

  public EditReturn execute() {
    EditReturn er;
    if (gate.setDescription(languageCode,newDescription))
      er = new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
    else
      er = new EditReturn(EditReturn$Editcodes.NOT_CHANGED, "", null);
    presenter.refresh();     
    // The executed flag skips reselecting the gate on the first run and reselects it only on later
    // runs, such as a redo.
    if (executed) presenter.setSelectedEvent(gate);    
    presenter.updateGraphicsPanel();
    executed = true;
    return er;
  }

  public void unexecute() {
    gate.setDescription(languageCode,oldDescription);
    presenter.refresh();   
    presenter.setSelectedEvent(gate);
  }
}
