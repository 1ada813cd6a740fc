package model.architecture;

import org.jdom2.Element;

/**
 * The logic part of a control component. Its only content is the optional basic event for a
 * failure of the logic itself.
 */
public final class Logic extends CArchCompPart
{
	Logic(CArchComponent comp)
	{
		super(comp, "logic");
	}

	Logic(Logic other, CArchComponent comp)
	{
		super(other, comp);
	}

	Logic(Element xmlelement, CArchComponent comp)
	{
		super(xmlelement, comp);
	}

	@Override
	final Element toElement()
	{
		return super.toElement("logic");
	}
}
