package model;

import org.jdom2.Element;

/** reads the visual parameters of an event from its element */
public interface IVisParamsLoader
{
	IVisParams loadVisParams(Element e);
}
