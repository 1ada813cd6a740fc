/*
 * Changes the color held in an event's presenter-side visual parameters and remembers the previous
 * color so unexecute can put it back. Both directions refresh the presenter and redraw the
 * graphics panel.
 */
package presenter;

import java.awt.Color;

import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IVisParams;
import model.faulttree.ITreeEvent;

class FaultTreePresenter$ChangeColorCommand extends Command {
  private ITreeEvent event;
  private Color oldColor;
  private Color newColor;
  private FaultTreePresenter presenter;

    FaultTreePresenter$ChangeColorCommand(FaultTreePresenter presenter,
                       ProjectMemberPresenter ownerProjectPresenter,
                       ITreeEvent event, Color newColor) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description =  "adjust event color";
    this.event = event;
    this.newColor = newColor;
  }

  public EditReturn execute() {
    IVisParams vis = event.getVisParams();
    // Only visual parameters of the presenter's tree-event type carry a color; any other kind
    // yields OP_NOT_POSS and changes nothing.
    if (vis instanceof FaultTreePresenter$TreeEventVisParams) {
      FaultTreePresenter$TreeEventVisParams tevp = (FaultTreePresenter$TreeEventVisParams)vis;
      oldColor = tevp.color;
      tevp.color = newColor;
      presenter.refresh();
      presenter.updateGraphicsPanel();
      // The code is CHANGED_NO_UNDO with a null undo because the reversal is kept in this
      // command's oldColor field, which unexecute writes back.
      return
      new EditReturn(EditReturn$Editcodes.CHANGED_NO_UNDO, "", null);
    }
    else {
      return
      new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "No vis data available.", null);
    }
    
  }

  public void unexecute() {
    IVisParams vis = event.getVisParams();
    FaultTreePresenter$TreeEventVisParams tevp = (FaultTreePresenter$TreeEventVisParams)vis;
    tevp.color = oldColor;
    presenter.refresh();
    presenter.updateGraphicsPanel();
  }
}
