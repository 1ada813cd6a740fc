package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import model.markov.CMarkovModel;

import org.junit.Test;

/**
 * Job: add a package, remove an empty one with undo, refuse to remove the global package or one
 * holding models.
 */
public class CPackageTest
{
	@Test
	public void addRemoveAndUndo()
	{
		CProject p = new CProject("P");
		CPackage sub = new CPackage(p, "Sub");
		assertEquals(Arrays.asList("P", "Sub"), p.getSortedPackageNames());

		p.clearChanged();
		EditReturn r = p.removePackage(sub);
		assertEquals(EditReturn$Editcodes.CHANGED, r.code);
		assertNull(p.getPackage("Sub"));
		assertEquals(1, p.getNPackages());

		r.getUndo().undo();
		assertSame(sub, p.getPackage("sub"));
		assertTrue(p.isChanged());
	}

	@Test
	public void removalRefusals()
	{
		CProject p = new CProject("P");
		CPackage sub = new CPackage(p, "Sub");

		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, p.removePackage(p.getGlobalPackage()).code);

		CMarkovModel m = new CMarkovModel(sub, "M");
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, p.removePackage(sub).code);
		assertSame(sub, p.getPackage("Sub"));

		// a model is held once, however often it is added
		assertFalse(sub.addModel(m));
		assertEquals(1, sub.getNModels());

		// a second package of the same name (ignoring case) is not registered
		CPackage twin = new CPackage(p, "SUB");
		assertEquals(2, p.getNPackages());
		assertEquals(EditReturn$Editcodes.OP_NOT_POSS, p.removePackage(twin).code);
	}

	@Test
	public void modelNamesAreUniqueInPackageAndGlobalPackage()
	{
		CProject p = new CProject("P");
		CPackage sub = new CPackage(p, "Sub");
		new CMarkovModel(p.getGlobalPackage(), "M");
		assertEquals("M_1", new CMarkovModel(sub, "M").getName());
		assertEquals("M_2", new CMarkovModel(sub, "M").getName());
	}
}
