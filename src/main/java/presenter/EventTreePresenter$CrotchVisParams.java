package presenter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import model.IVisParams;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Layout data for one crotch: the position of its incoming edge from the last draw (x = start of
 * the edge's column, y = y of the edge line). Nothing is saved; draw() sets the position.
 */
class EventTreePresenter$CrotchVisParams implements IVisParams {
   Point position;
   private EventTreePresenter presenter;

   EventTreePresenter$CrotchVisParams(EventTreePresenter p, Element item) {
      this.presenter = p;
      this.position = new Point();
   }

   EventTreePresenter$CrotchVisParams(EventTreePresenter p, Point position) {
      this.presenter = p;
      this.position = position;
   }

   @Override
   public List toElement(Namespace namespace) {
      return new ArrayList();
   }

   // hit test on the incoming edge, the same band as DamageVisParams.isOnLeftEdge
   final boolean contains(int x, int y) {
      return x >= this.position.x && x < this.position.x + this.presenter.conditionWidth && y >= this.position.y - 6 && y <= this.position.y + 4;
   }

   @Override
   public IVisParams duplicate() {
      return new EventTreePresenter$CrotchVisParams(this.presenter, new Point(this.position));
   }
}
