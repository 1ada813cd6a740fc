package presenter;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import model.IVisParams;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Layout data for one gate or basic event: fill colour (saved) and the position of its box from
 * the last draw (not saved).
 */
class FaultTreePresenter$TreeEventVisParams implements IVisParams {
   Color color = Color.WHITE;
   Point position = new Point();

   FaultTreePresenter$TreeEventVisParams(Element item) {
      if (item != null) {
         for (Element subItem : (List<Element>) item.getChildren("data", item.getNamespace())) {
            if ("EVENT_COLOR".equalsIgnoreCase(subItem.getAttributeValue("key"))) {
               this.color = new Color(Integer.valueOf(subItem.getText().trim()).intValue());
            }
         }
      }
   }

   @Override
   public List toElement(Namespace namespace) {
      ArrayList elements = new ArrayList();
      Element eventColorElement = new Element("data", namespace);
      eventColorElement.setAttribute("key", "EVENT_COLOR");
      eventColorElement.setText(Integer.toString(this.color.getRGB()));
      elements.add(eventColorElement);
      return elements;
   }

   // hit test on the box of the event and the symbol below it
   final boolean isInside(int x, int y) {
      return x >= this.position.x && x <= this.position.x + FaultTreePresenter.BOX_WIDTH
            && y >= this.position.y && y <= this.position.y + FaultTreePresenter.BOX_HEIGHT + FaultTreePresenter.SYMBOL_HEIGHT;
   }

   @Override
   public IVisParams duplicate() {
      FaultTreePresenter$TreeEventVisParams result = new FaultTreePresenter$TreeEventVisParams(null);
      result.color = this.color;
      result.position = new Point(this.position);
      return result;
   }
}
