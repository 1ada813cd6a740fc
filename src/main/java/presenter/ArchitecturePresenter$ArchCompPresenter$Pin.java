/*
 * Models a connection point on one part of a component presenter. It sits at a fixed offset from
 * that part and maps to the model net the part is linked to. updateLocation turns the offset into
 * absolute coordinates through the owning component. findNetPresenter scans the architecture's net
 * presenters for the one whose net is the pin's net.
 */
package presenter;

import java.awt.Point;
import java.util.Iterator;

import model.architecture.CNet;
import model.architecture.Input;
import model.architecture.Output;

 class ArchitecturePresenter$ArchCompPresenter$Pin extends ArchitecturePresenter$NetNode {
   final ArchitecturePresenter$ArchCompPresenter$CompPartPresenter part;
   final ArchitecturePresenter$PinTypes pinType;
   private int offsetX;
   private int offsetY;
   // owning component presenter
   final ArchitecturePresenter$ArchCompPresenter compPresenter;

    ArchitecturePresenter$ArchCompPresenter$Pin(ArchitecturePresenter$ArchCompPresenter compPresenter, ArchitecturePresenter$ArchCompPresenter$CompPartPresenter part, ArchitecturePresenter$PinTypes pinType, Point offset) {
      super(compPresenter.presenter);
      this.compPresenter = compPresenter;
      this.part = part;
      this.pinType = pinType;
      this.offsetX = offset.x;
      this.offsetY = offset.y;
   }

   final void updateLocation() {
      Point location = this.compPresenter.toAbsolute(this.part.x + this.offsetX, this.part.y + this.offsetY);
      this.x = location.x;
      this.y = location.y;
   }

   final CNet getNet() {
      // Input pins use the Input's getInNet. An Output part carries two pins, OutputIn and
      // OutputOut, which read getInNet and getOutNet respectively. Any other pin type yields null.
      switch(this.pinType) {
      case Input:
         return ((Input)this.part.part).getInNet();
      case OutputIn:
         return ((Output)this.part.part).getInNet();
      case OutputOut:
         return ((Output)this.part.part).getOutNet();
      default:
         return null;
      }
   }

   final ArchitecturePresenter$ArchNetPresenter findNetPresenter() {
      CNet net;
      if((net = this.getNet()) == null) {
         return null;
      } else {
         Iterator iterator = this.compPresenter.presenter.netPresenters.iterator();

         ArchitecturePresenter$ArchNetPresenter netPresenter;
         // The match is by reference identity. The method returns null when the pin has no net or
         // no presenter holds it.
         do {
            if(!iterator.hasNext()) {
               return null;
            }
         } while((netPresenter = (ArchitecturePresenter$ArchNetPresenter)iterator.next()).net != net);

         return netPresenter;
      }
   }
}
