package model;

import java.util.List;

import org.jdom2.Namespace;

/** visual parameters of an event, kept by the presenter that draws it */
public interface IVisParams
{
	IVisParams duplicate();

	/** @return the elements to add to the event's element */
	List toElement(Namespace ns);
}
