/*
 * Loads a test script from the other folder layout and checks the game and window calls scripts
 * make: the old "roll" and "proparty" spellings beside the role calls, aliases, properties, method
 * calls, history and log, class parsing, the scripts folder, extra table columns, and option
 * choices given as a map.
 */
package sydebex;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Before;
import org.junit.Test;

/** The calls scripts make, on a test script in the other layout (State, Actor, System, rolls/). */
public class ScriptApiTest {
	File folder = new File("target/test-classes/oldlayout");

	@Before
	public void start() throws Exception {
		Ui.start();
		assertTrue(SydebexGame.loadScript(new File(folder, "Game.groovy").getPath()));
	}

	@Test
	public void gameCallsAndDeprecatedNames() {
		// The "roll" spellings answer from the same data as the role calls: getRolls is the very
		// list getRoles returns.
		assertEquals(Arrays.asList("Commoner"), SydebexGame.getRollNames());
		assertSame(SydebexGame.getRoles().get(0), SydebexGame.getRoll("Commoner"));
		assertSame(SydebexGame.getRoles(), SydebexGame.getRolls());
		SydebexGame.setAlias("Commoner", "Peasant");
		assertEquals("Peasant", SydebexGame.getAlias("Commoner"));
		assertEquals("Commoner", SydebexGame.getRollNamebyAlias("Peasant"));
		SydebexGame.dealRolls();
		assertTrue(SydebexGame.<Boolean>getProperty("dealt"));
		SydebexGame.setProparty("mode", "s");
		assertEquals("s", SydebexGame.getProparty("mode"));
		assertEquals("abab", SydebexGame.invokeMethod("twice", new Object[] {"ab"}));
		SydebexGame.addActor("Ann", "Alive");
		SydebexGame.addHistory(SydebexGame.getActor("Ann"));
		assertEquals(Arrays.asList("Ann"), SydebexGame.getProperty("history"));
		SydebexGame.addLog("hello");
		// addLog prefixes the current game time, "Day 0 Morning" before any step.
		assertEquals("[Day 0 Morning] hello", SydebexGame.log.get(SydebexGame.log.size() - 1));
		assertEquals("Rules", SydebexGame.parseClass(new File(folder, "System.groovy")).getName());
		assertEquals(folder.getAbsoluteFile(), SydebexGame.getScriptsDirectory().getAbsoluteFile());
	}

	@Test
	public void actorsDataRowsAndExtraColumns() {
		SydebexGame.addActor("Ann", "Alive");
		SydebexGame.addActor("Ben", "Dead");
		SydebexInterface.refreshUserList();
		Table list = SydebexInterface.getUserlist();
		// addColumn appends after the three own columns, so the first extra one is index 3, and
		// the script fills its cells.
		assertEquals(3, SydebexInterface.addColumn("Extra", 40));
		assertEquals("Commoner", list.getItem(0).getText(1));
		assertEquals("x2", list.getItem(0).getText(3));
		assertNotEquals(list.getItem(0).getBackground(), list.getItem(1).getBackground());
		SydebexInterface.removeColumn(3);
		assertEquals(3, list.getColumnCount());
		// removeColumn leaves the three own columns in place, and removeAllColumns drops only the
		// extra ones.
		SydebexInterface.removeColumn(2);
		assertEquals("the three own columns stay", 3, list.getColumnCount());
		SydebexInterface.addColumn("A", 10);
		SydebexInterface.addColumn("B", 10);
		SydebexInterface.removeAllColumns();
		assertEquals(3, list.getColumnCount());
	}

	@Test
	public void optionChoicesFromAMap() {
		Ui.menu("Game", "Game options");
		Shell dialog = Ui.dialog();
		Combo combo = Ui.find(dialog, Combo.class).get(0);
		// The combo shows an option's label while the property takes its mapped value: choosing
		// "Slow" stores "s".
		assertEquals("Fast", combo.getText());
		combo.setText("Slow");
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertEquals("s", SydebexGame.getProperty("mode"));
	}
}
