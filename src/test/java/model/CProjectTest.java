/*
 * Checks that project metadata written by toXMLElement comes back unchanged through the Element
 * constructor, that a root without a project name is refused, and that an unreadable mission time
 * falls back to one hour with a warning. Load messages go to the static LoaderInfoString, so it is
 * cleared before each test; otherwise text left by an earlier test could satisfy or break the
 * assertions on it.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import model.faulttree.CFaultTree$FTEvaluationTypes;

import org.jdom2.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Job: project metadata written by toXMLElement and read back by CProject(Element).
 */
public class CProjectTest
{
	@Before
	public void clearLoaderText()
	{
		LoaderInfoString.clear();
	}

	@Test
	public void metadataRoundTrip()
	{
		CProject p = new CProject("Plant");
		p.setDescription("Cooling loop");
		p.setSystemLifeTime(5000.5);
		p.setFTEvaluationType(CFaultTree$FTEvaluationTypes.QUALITATIVE);
		p.setMarkovFrequencyMode(CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK);
		p.setEventTreeMode(CProject$EventTreeModes.CALC_RISK);
		// Each setter marks the project changed, and writing it to XML resets that flag, as the
		// next assertion shows.
		assertTrue(p.isChanged());

		Element root = p.toXMLElement();
		assertFalse(p.isChanged());

		CProject q = new CProject(root);
		assertEquals(CProject.CreationStates.OK, q.getStatus());
		assertEquals("Plant", q.getProjectName());
		assertEquals("Cooling loop", q.getDescription());
		assertEquals(5000.5, q.getSystemLifeTime(), 0.0);
		assertTrue(q.isFTQualitative());
		assertEquals(CProject$MarkovFrequencyModes.DEVIDE_BY_1MP_OK, q.getMarkovFrequencyMode());
		assertEquals(CProject$EventTreeModes.CALC_RISK, q.getEventTreeMode());

		// the first package of a loaded project is its global package and is registered
		CPackage global = new CPackage(q, "Plant");
		CPackage sub = new CPackage(q, "Pumps");
		assertSame(global, q.getGlobalPackage());
		assertTrue(global.isGlobalPackage());
		assertFalse(sub.isGlobalPackage());
		// Package lookup ignores case, so "plant" finds the package created as "Plant".
		assertSame(global, q.getPackage("plant"));

		// renaming the project renames its global package and that package's library
		q.setProjectName("Plant2");
		assertEquals("Plant2", global.getPackageName());
		assertEquals("Plant2", global.getLibrary().getName());
		assertEquals("Plant2", q.getSortedPackageNames().get(0));
	}

	@Test
	public void fileWithoutNameIsRefused()
	{
		// The root has the project namespace but no name data, which is enough for the NOK status.
		CProject q = new CProject(new Element("ftproject", CProject.getProjectNamespace()));
		assertEquals(CProject.CreationStates.NOK, q.getStatus());
		assertTrue(LoaderInfoString.getText().contains("Project must have a name"));
	}

	@Test
	public void badMissionTimeFallsBackToOneHour()
	{
		Element root = new CProject("P").toXMLElement();
		// Only the data entry keyed MISSION_TIME is overwritten, with text that cannot be read as
		// a number.
		for (Element data : root.getChildren("data", CProject.getProjectNamespace()))
			if ("MISSION_TIME".equals(data.getAttributeValue("key")))
				data.setText("ten years");

		CProject q = new CProject(root);
		assertEquals(CProject.CreationStates.OK, q.getStatus());
		assertEquals(1.0, q.getSystemLifeTime(), 0.0);
		// The warning can be checked with startsWith only because the loader text was cleared
		// before this test.
		assertTrue(LoaderInfoString.getText().startsWith("Warning: 'mission_time'"));
	}
}
