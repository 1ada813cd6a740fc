/*
 * Applies one edit to a gate event, chosen by which constructor built the command: a new gate type
 * from a button, a string property or an integer property given as text. execute dispatches to the
 * matching gate setter, shows the returned text in the status bar, stores the model's undo handle,
 * then redraws and selects the gate; unexecute replays that handle. A rename also rewrites the
 * referred gate name in transfer-in gates of referring trees, and those gates are remembered so
 * unexecute can re-point them.
 */
package presenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import model.CPackage;
import model.Conversions;
import model.EditReturn;
import model.EditReturn$Editcodes;
import model.IUndo;
import model.faulttree.CFaultTree;
import model.faulttree.CGateEvent;
import model.faulttree.CGateEvent.GateTypes;

import view.MainWindow;

class FaultTreePresenter$ChangeGateEventCommand extends Command {
  private CGateEvent gate;
  /**
   * Each constructor fills just one of these three selectors, and execute tests them in this
   * order; if all are null it returns OP_NOT_POSS.
   */
  private FaultTreePresenter$GateTypeButtons gateTypeButton = null;
  private FaultTreePresenter$GateEventStringValues stringValue = null;
  private FaultTreePresenter$GateIntegerValues integerValue = null;
  private String value;
  private IUndo undo;
  /**
   * Transfer-in gates found during a rename, kept after execute so unexecute can re-point them at
   * the gate's restored name.
   */
  private HashSet transferringGates = new HashSet();
  private FaultTreePresenter presenter;

  FaultTreePresenter$ChangeGateEventCommand(FaultTreePresenter presenter,
                          ProjectMemberPresenter ownerProjectPresenter,
                          CGateEvent gate, FaultTreePresenter$GateTypeButtons gateTypeButton,
                          boolean transferred) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "change gate parameter.";    
    this.gate = gate;
    this.gateTypeButton = gateTypeButton;
  }

  FaultTreePresenter$ChangeGateEventCommand(FaultTreePresenter presenter,
                          ProjectMemberPresenter ownerProjectPresenter,
                          CGateEvent gate,
                          FaultTreePresenter$GateEventStringValues stringValue,
                          String value) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "change gate parameter.";    
    this.gate = gate;
    this.stringValue = stringValue;
    this.value = value;
  }

  FaultTreePresenter$ChangeGateEventCommand(FaultTreePresenter presenter,
                         ProjectMemberPresenter ownerProjectPresenter,                         
                         CGateEvent gate,
                         FaultTreePresenter$GateIntegerValues integerValue,
                         String value) {
    super(ownerProjectPresenter);
    this.presenter = presenter;
    description = "change gate parameter.";    
    this.gate = gate;
    this.integerValue = integerValue;
    this.value = value;
  }

  public EditReturn execute() {
    EditReturn er;
    // Each button maps to the gate type of the same meaning; TRANSFER becomes TRANSFER_IN.
    if (gateTypeButton != null) {
      switch (gateTypeButton) {
        case AND:
          er = gate.setType(GateTypes.AND); 
          break;
        case PRIOAND:
          er = gate.setType(GateTypes.PRIORITY_AND); 
          break;
        case OR:
          er = gate.setType(GateTypes.OR); 
          break;
        case INHIBIT:
          er = gate.setType(GateTypes.INHIBIT); 
          break;
        case COMB:
          er = gate.setType(GateTypes.COMBINATION); 
          break;
        case REDCOMB:
          er = gate.setType(GateTypes.RED_COMBINATION); 
          break;
        case TRANSFER:
          er = gate.setType(GateTypes.TRANSFER_IN);
          break;
        case NOT:
          er = gate.setType(GateTypes.NOT);
          break;
        default:
          er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
                              "Unknown model (Software error).",null);
      }
    }
    else {
      if (stringValue != null) {
        switch (stringValue) {
          case GATENAME:
            // Starts with the trees of the gate's own package that refer to it; the list is cast
            // to ArrayList so more trees can be appended.
            ArrayList trees =
              (ArrayList)presenter.model.getPackage().getLocallyReferringTrees(gate);
            // When the gate's package is the global one, referring trees from every package of the
            // project are added too.
            if (presenter.model.getPackage().isGlobalPackage()) {
              for (CPackage pack: (List<CPackage>)presenter.getProject().getPackages())
                trees.addAll(pack.getLocallyReferringTrees(gate));
            }
            // Cleared so a repeated execute, such as a redo, collects the referring gates afresh
            // instead of adding to the earlier set.
            transferringGates.clear();
            for (Iterator i = trees.iterator(); i.hasNext();) {
              CFaultTree tree = (CFaultTree)i.next();
              // The transfer-in gates each tree returns for this gate are collected and pointed at
              // the new name before the gate itself is renamed.
              transferringGates.addAll(tree.getTransferInGates(gate));
              for (Iterator j = transferringGates.iterator(); j.hasNext();) {
                CGateEvent gt = (CGateEvent)j.next();
                gt.setReferredGateName(value);
              }
            }
            er = gate.setName(value);
            // The collected gates are set to the new name again when the rename reports
            // CHANGED, and pointed back at the unchanged name when it fails.
            if (er.code == EditReturn$Editcodes.CHANGED) {
              for (Iterator j = transferringGates.iterator(); j.hasNext();) {
                CGateEvent gt = (CGateEvent)j.next();
                gt.setReferredGateName(value);
              }
            } else {
              for (Iterator j = transferringGates.iterator(); j.hasNext();)
                ((CGateEvent)j.next()).setReferredGateName(gate.getName());
            }
            break;
          case GATE_QUAL:
            er = gate.setQualitativeText(value);
            break;
          case REFMODELNAME:
            er = gate.setReferredTreeName(value);
            break;
          case REFEVENTNAME:            
            er = gate.setReferredGateName(value);
            break;
          case TRANSFER_EXTENSION:
            er = gate.setTransferExtension(value);
            break;
          default:
            er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
            "No method implemented (Software error).",null);
        }
      }
      else { 
        if (integerValue != null) {
          switch (integerValue) {
            case M:
              // value arrives as text and is converted to an int by s2i before it reaches the
              // setter.
              er = gate.setM(Conversions.s2i(value, 1));
              break;
            case N:
              er = gate.setN(Conversions.s2i(value, 1));
              break;
            default:
              er = new EditReturn(EditReturn$Editcodes.OP_NOT_POSS,
              "No method implemented (Software error).",null);
          }
        }
        else return new EditReturn(EditReturn$Editcodes.OP_NOT_POSS, "", null);
      }
    }
    MainWindow.setStatusText(er.text);
    // unexecute calls this handle unconditionally, so it relies on execute having run first.
    undo = er.getUndo();
    presenter.refresh();
    presenter.setSelectedEvent(gate);
    return er;
  }

  public void unexecute() {
    // After the model undo, the remembered transfer-in gates are pointed at whatever name the gate
    // now has, so references follow a reverted rename; other kinds of edit need only the model
    // undo.
    undo.undo();
    if (stringValue!= null &&
        stringValue== FaultTreePresenter$GateEventStringValues.GATENAME) {
      String name = gate.getName();
      for (Iterator j = transferringGates.iterator(); j.hasNext();) {
        CGateEvent gt = (CGateEvent)j.next();
        gt.setReferredGateName(name);
      }
    }      
    presenter.refresh();
    presenter.setSelectedEvent(gate);
  }
}
