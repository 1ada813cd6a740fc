/*
 * Changes a basic event in a fault tree, either by linking it to a different generic basic event
 * or by setting its qualitative text or suffix. execute picks the edit by which constructor filled
 * the command, reports the model's text in the status bar, keeps the returned undo handle, then
 * redraws and reselects the event; unexecute replays that handle.
 */
package presenter;

import model.CGenericBasicEvent;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.faulttree.CTreeBasicEvent;

import view.MainWindow;

class FaultTreePresenter$ChangeTreeBasicEventCommand extends Command {
  private CTreeBasicEvent treeBasicEvent;
  private CGenericBasicEvent genericBasicEvent = null;
  private FaultTreePresenter$TreeBasicEventStringValues stringValue = null;
  private String value = null;
  private IUndo undo;
  private FaultTreePresenter presenter;

  FaultTreePresenter$ChangeTreeBasicEventCommand(FaultTreePresenter presenter,
                          ProjectMemberPresenter ownerProjectPresenter,
                          CTreeBasicEvent treeBasicEvent,
                          CGenericBasicEvent genericBasicEvent) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "change basic event GBE.";    
    this.treeBasicEvent = treeBasicEvent;
    this.genericBasicEvent = genericBasicEvent;
  }

  FaultTreePresenter$ChangeTreeBasicEventCommand(FaultTreePresenter presenter,
                          ProjectMemberPresenter ownerProjectPresenter,
                          CTreeBasicEvent treeBasicEvent,
                          FaultTreePresenter$TreeBasicEventStringValues stringValue,
                          String value) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "change basic event GBE.";    
    this.treeBasicEvent = treeBasicEvent;
    this.stringValue = stringValue;
    this.value = value;
  }

  public EditReturn execute() {
    EditReturn er;
    // A generic basic event takes priority, and the string property path runs only when none was
    // given. With neither set, execute returns OP_NOT_POSS early and leaves the status bar, undo
    // handle and selection untouched.
    if (genericBasicEvent != null) {
      er = treeBasicEvent.setGenericBasicEvent(genericBasicEvent);
    }
    else if (stringValue != null) {
      switch (stringValue){
        case TBE_QUAL:
          er = treeBasicEvent.setQualitativeText(value);
          break;
        case TBE_SUFFIX:
          er = treeBasicEvent.setSuffix(value);
          break;
        default:
          er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,                          
                  "No method implemented (Software fault).",null);
      }
    } 
    else return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,"",null);
    
    MainWindow.setStatusText(er.text);
    // unexecute calls this handle without a check, so it relies on execute having run first.
    undo = er.getUndo();    
    presenter.refresh();
    presenter.setSelectedEvent(treeBasicEvent);
    return er;
  }

  /**
   * Reselecting the same basic event after the undo keeps the view focused on the event whose edit
   * was reverted.
   */
  public void unexecute() {
    undo.undo();
    presenter.refresh();
    presenter.setSelectedEvent(treeBasicEvent);
  }
}
