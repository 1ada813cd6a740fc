package presenter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import model.IVisParams;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Layout data of a state: its grid position, saved as the "POSX" and "POSY" data of its node. A
 * null position is replaced by a free one when the state is drawn.
 */
class MarkovPresenter$StateVisParams implements IVisParams {
	Point position;

	MarkovPresenter$StateVisParams(Point position) {
		this.position = position;
	}

	@Override
	public IVisParams duplicate() {
		return new MarkovPresenter$StateVisParams(position == null ? null : new Point(position));
	}

	@Override
	public List toElement(Namespace ns) {
		ArrayList list = new ArrayList();
		if (position != null) {
			list.add(new Element("data", ns).setAttribute("key", "POSX").setText(Integer.toString(position.x)));
			list.add(new Element("data", ns).setAttribute("key", "POSY").setText(Integer.toString(position.y)));
		}
		return list;
	}
}
