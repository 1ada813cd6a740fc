/*
 * Holds report-generation settings in mutable static fields shared across the program, and
 * converts them to and from a JDOM element in the ReportDocx properties namespace. toXMLElement
 * writes one child element per option, and setOptions reads those children back from a parent
 * element. The element names and text values are the stored format, so both methods must use the
 * same strings. Importance types are stored as a comma-separated list of names from
 * CSystemModel.ImportanceTypeNames, where a name's array index equals the enum's ordinal.
 */
package presenter.report;

import java.util.ArrayList;
import java.util.List;

import model.CSystemModel;
import model.CSystemModel.ImportanceTypes;

import org.jdom2.Element;

public class ReportOptions {
	static public PageLayoutOptions pageLayoutOption = PageLayoutOptions.A4Landscape;
	static public boolean graphicsAsPng = false;
	static public boolean includeCutsets = true;
	static public SubTreeOptions subTreeOption = SubTreeOptions.SubtreesOnceOnly;
	static public int maxCutsets = 1000;
	/**
	 * Holds ImportanceTypes values in a raw list that is cast on use; the reference is final, so
	 * setOptions clears and refills it in place.
	 */
	static public final List importancies = new ArrayList<>();

	/**
	 * Returns an XML element encoding the contents of the ReportOptions static
	 * fields, one child element per option. IMPORTANT: don't change the
	 * names after release !
	 * 
	 * @return the element holding the options
	 */
	static public Element toXMLElement() {
		Element reportOption, e;
		reportOption = new Element("ReportOptions", ReportDocx.ReportPropsNamespace);
		e = new Element("Layout", ReportDocx.ReportPropsNamespace);
		switch (pageLayoutOption) {
		case A4Portrait:
			e.setText("A4Portrait");
			break;
		case A4Landscape:
			e.setText("A4Landscape");
			break;
		case LetterPortrait:
			e.setText("LetterPortrait");
			break;
		case LetterLandscape:
			e.setText("LetterLandscape");
			break;
		default:
			break;
		}
		reportOption.addContent(e);
		e = new Element("GraphicsAsPng", ReportDocx.ReportPropsNamespace);
		e.setText(Boolean.toString(graphicsAsPng));
		reportOption.addContent(e);
		e = new Element("IncludeCutsets", ReportDocx.ReportPropsNamespace);
		e.setText(Boolean.toString(includeCutsets));
		reportOption.addContent(e);
		e = new Element("Subtreeoption", ReportDocx.ReportPropsNamespace);
		switch (subTreeOption) {
		case SubtreesOnceOnly:
			e.setText("SubtreesOnceOnly");
			break;
		case SubtreesForEachTopModel:
			e.setText("SubtreesForEachTopModel");
			break;
		default:
			break;
		}
		reportOption.addContent(e);
		e = new Element("Importancies", ReportDocx.ReportPropsNamespace);
		// Starts as null so the first name is written without a leading comma; for two selected
		// types this gives "first,second".
		String csv = null;
		for (ImportanceTypes t : (List<ImportanceTypes>) importancies) {
			if (csv == null)
				csv = CSystemModel.ImportanceTypeNames[t.ordinal()];
			else
				csv = csv + "," + CSystemModel.ImportanceTypeNames[t.ordinal()];
		}
		e.setText(csv);
		reportOption.addContent(e);
		e = new Element("MaxCutsets", ReportDocx.ReportPropsNamespace);
		e.setText(Integer.toString(maxCutsets));
		reportOption.addContent(e);
		return reportOption;
	}

	/**
	 * set the options for report creation from the child elements of the
	 * ReportOptions element below parent.
	 * IMPORTANT: don't change the names after release !
	 * @param parent the element holding a ReportOptions child; if there is none nothing is done
	 */
	static public void setOptions(Element parent) {
		Element reportOptions, e;
		// If there is no ReportOptions child, every option keeps its current value, including the
		// importance list.
		if ((reportOptions = parent.getChild("ReportOptions", ReportDocx.ReportPropsNamespace)) == null)
			return;
		if ((e = reportOptions.getChild("Layout", ReportDocx.ReportPropsNamespace)) != null) {

			// Text that matches no layout name falls through to default, so the current layout is
			// kept.
			switch (e.getText()) {
			case "A4Portrait":
				pageLayoutOption = PageLayoutOptions.A4Portrait;
				break;
			case "A4Landscape":
				pageLayoutOption = PageLayoutOptions.A4Landscape;
				break;
			case "LetterPortrait":
				pageLayoutOption = PageLayoutOptions.LetterPortrait;
				break;
			case "LetterLandscape":
				pageLayoutOption = PageLayoutOptions.LetterLandscape;
				break;
			default:
				break;
			}
		}
		if ((e = reportOptions.getChild("GraphicsAsPng", ReportDocx.ReportPropsNamespace)) != null)
			graphicsAsPng = Boolean.parseBoolean(e.getText());
		if ((e = reportOptions.getChild("IncludeCutsets", ReportDocx.ReportPropsNamespace)) != null)
			includeCutsets = Boolean.parseBoolean(e.getText());
		if ((e = reportOptions.getChild("Subtreeoption", ReportDocx.ReportPropsNamespace)) != null) {

			switch (e.getText()) {
			case "SubtreesOnceOnly":
				subTreeOption = SubTreeOptions.SubtreesOnceOnly;
				break;
			case "SubtreesForEachTopModel":
				subTreeOption = SubTreeOptions.SubtreesForEachTopModel;
				break;
			default:
				break;
			}
		}
		// The list is cleared before reading, so if the Importancies child is missing, the list
		// ends up empty instead of keeping its old entries.
		importancies.clear();
		if ((e = reportOptions.getChild("Importancies", ReportDocx.ReportPropsNamespace)) != null) {
			String importancies_str = e.getText();
			if (importancies_str != null) {
				String[] names = importancies_str.split(",");
				for (String name : names) {
					// A name is mapped to the enum constant at the same index, so the order of
					// ImportanceTypeNames must match the ImportanceTypes ordinals. Unknown names
					// are skipped, and a repeated name is added again.
					for (int i = 0; i < CSystemModel.ImportanceTypeNames.length; i++) {
						if (CSystemModel.ImportanceTypeNames[i].equals(name)) {
							ReportOptions.importancies.add(ImportanceTypes.values()[i]);
							break;
						}
					}
				}
			}
		}
		if ((e = reportOptions.getChild("MaxCutsets", ReportDocx.ReportPropsNamespace)) != null) {
			// Non-integer text makes parseInt throw NumberFormatException, which leaves the call
			// after the earlier options have already been set.
			maxCutsets = Integer.parseInt(e.getText());
		}
	}

}
