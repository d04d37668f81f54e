package sydebex;

import static org.junit.Assert.*;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class StartTest {
	/** main: the window opens with the shipped strings, the chooser loads the picked script. */
	@Test
	public void startsAndLoadsTheChosenScript() throws Exception {
		Display display = Ui.display();
		String[] seen = new String[2];
		Ui.typeLater(2000, "\f");
		Ui.typeLater(2600, new File("target/scripts/GJSS1.0/Game.groovy").getAbsolutePath());
		Ui.typeLater(3600, "\r");
		long end = System.currentTimeMillis() + 20000;
		Runnable check = new Runnable() {
			public void run() {
				try {
					seen[1] = Ui.log();
				} catch (Exception e) {
				}
				if (!seen[1].isEmpty() || System.currentTimeMillis() > end) {
					seen[0] = SydebexInterface.getMainwindow().getText();
					SydebexInterface.getMainwindow().dispose();
				} else {
					display.timerExec(200, this);
				}
			}
		};
		display.timerExec(4000, check);
		SydebexInterface.main(new String[0]);
		assertEquals("Sydebex ver. 0.28", seen[0]);
		assertTrue(seen[1], seen[1].contains("The game script was loaded."));
	}
}
