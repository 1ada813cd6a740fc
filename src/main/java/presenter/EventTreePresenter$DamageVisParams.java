/*
 * Holds the layout data for one damage node: the fill colour of its box, kept in XML "data"
 * elements keyed EVENT_COLOR, and the box's top-left corner, which drawDamage sets on each redraw.
 * findConsequenceAt uses the two hit tests with the presenter's conditionWidth to map a click to
 * the damage or to the edge leading to it.
 */
package presenter;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import model.IVisParams;

import org.jdom2.Element;
import org.jdom2.Namespace;

class EventTreePresenter$DamageVisParams implements IVisParams {
   private Color defaultColor;
   /**
    * Box fill colour, white unless the XML gives EVENT_COLOR.
    */
   Color eventColor;
   Point position;
   private EventTreePresenter presenter;

   EventTreePresenter$DamageVisParams(EventTreePresenter p, Element item) {
      this.presenter = p;
      this.defaultColor = Color.WHITE;
      this.eventColor = this.defaultColor;
      this.position = new Point();
      if(item != null) {
         for (Element subItem : item.getChildren("data", item.getNamespace())) {
            String key = subItem.getAttributeValue("key");
            if(key != null && key.toUpperCase().equals("EVENT_COLOR")) {
               // The text is parsed as a decimal int and read as RGB; non-numeric text throws
               // NumberFormatException out of the constructor.
               this.eventColor = new Color(Integer.valueOf(subItem.getText()).intValue());
            }
         }

      }
   }

   EventTreePresenter$DamageVisParams(EventTreePresenter p, Point position) {
      this.presenter = p;
      this.defaultColor = Color.WHITE;
      this.eventColor = this.defaultColor;
      this.position = new Point();
      this.position = position;
   }

   @Override
   public List toElement(Namespace namespace) {
      ArrayList elements = new ArrayList();
      Element eventColorElement = new Element("data", namespace);
      eventColorElement.setAttribute("key", "EVENT_COLOR");
      eventColorElement.setText(Integer.toString(this.eventColor.getRGB()));
      elements.add(eventColorElement);
      return elements;
   }

   // hit test on the edge leading to the damage box
   final boolean isOnLeftEdge(int x, int y) {
      // The strip is one conditionWidth long, left of the box, 3 to 13 pixels below its top; with
      // position (305, 72) and width 150, x 155..304 and y 75..85 hit.
      return x >= this.position.x - this.presenter.conditionWidth && x < this.position.x && y >= this.position.y + 3 && y <= this.position.y + 13;
   }

   // hit test on the damage box
   final boolean isInside(int x, int y) {
      // The box is conditionWidth wide and 16 high, edges included.
      return x >= this.position.x && x <= this.position.x + this.presenter.conditionWidth && y >= this.position.y && y <= this.position.y + 16;
   }

   @Override
   public IVisParams duplicate() {
      // Copies the point, so moving the copy never moves the original.
      EventTreePresenter$DamageVisParams result = new EventTreePresenter$DamageVisParams(this.presenter, new Point(this.position));
      result.eventColor = this.eventColor;
      return result;
   }
}
