package sydebex;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	/** main: the window opens with the shipped strings, the chooser loads the picked script. */
	@Test
	public void startsAndLoadsTheChosenScript() throws Exception {
		String[] seen = new String[2];
		Ui.display();
		Ui.runMain(() -> {
			seen[0] = SydebexInterface.getMainwindow().getText();
			try {
				seen[1] = Ui.log();
			} catch (Exception e) {
			}
			return !seen[1].isEmpty();
		});
		assertEquals("Sydebex ver. 0.28", seen[0]);
		assertTrue(seen[1], seen[1].contains("The game script was loaded."));
	}
}
