/*
 * Checks the localization bundles' placeholder, fallback and override rules, and the settings'
 * boolean and integer parsing, defaults and reload after store.
 */
package sydebex;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the localization and settings classes that the whole program reads through. */
public class RulesTest {
	@Test
	public void localizedStringsPlaceholdersAndAttachedBundles() {
		Ui.display();
		assertTrue(SydebexGame.loadScript("target/test-classes/oldlayout/Game.groovy"));
		SydebexLocalization test = SydebexLocalization.getBundle("Test.properties");
		// Placeholders are positional: "swapped" puts the second argument first; an unknown key
		// comes back as itself.
		assertEquals("a and b", test.getString("two", "a", "b"));
		assertEquals("b before a", test.getString("swapped", "a", "b"));
		assertEquals("missing.key", test.getString("missing.key"));
		// The attached bundle's keys win, the base answers the rest, and the base bundle itself
		// stays unchanged.
		SydebexLocalization attached = SydebexLocalization.getBundle("SydebexInterface.properties").attachBundle("Test.properties");
		assertEquals("Overridden", attached.getString("jinrose"));
		assertEquals("OK", attached.getString("dialog.ok"));
		assertEquals("Sydebex", SydebexLocalization.getBundle("SydebexInterface.properties").getString("jinrose"));
	}

	@Test
	public void settingsReadStoreAndReload() {
		Ui.display();
		SydebexSettings settings = SydebexSettings.getSettings("rules.ini");
		for (String no : new String[] {"FALSE", "0", ""}) {
			// "FALSE" and "0" read as false despite a default of true; a missing key gives the
			// default and "x1" falls back to 7.
			settings.setData("flag", no);
			assertFalse(no, settings.getBoolData("flag", true));
		}
		settings.setData("flag", "yes");
		assertTrue(settings.getBoolData("flag"));
		assertTrue(settings.getBoolData("none", true));
		settings.setData("count", "x1");
		assertEquals(7, settings.getIntData("count", 7));
		settings.setData("count", 12);
		settings.store();
		// removeCache drops the cached instance, so getSettings builds a new one that must read 12
		// from the stored file.
		settings.removeCache();
		SydebexSettings reread = SydebexSettings.getSettings("rules.ini");
		assertNotSame(settings, reread);
		assertEquals(12, reread.getIntData("count"));
	}
}
