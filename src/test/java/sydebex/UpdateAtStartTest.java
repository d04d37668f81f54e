/*
 * Checks that a program start whose last update check is 13 hours old runs the check by itself and
 * opens the "Updates" dialog. It also checks that the stored time of the last check is renewed.
 */
package sydebex;

import static org.junit.Assert.*;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class UpdateAtStartTest {
	/** At start, a check over 12 hours old runs without the checking dialog and offers what is newer. */
	@Test
	public void startChecksForUpdatesWhenTheLastCheckIsOld() throws Exception {
		Ui.display();
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		// 13 * 60 * 60 * 1000L is 46,800,000 ms, so the stored check time lies 13 hours back. The
		// long literal keeps the product from overflowing int.
		settings.setData("lastUpdateChecked", System.currentTimeMillis() - 13 * 60 * 60 * 1000L);
		Site site = new Site().start();
		String[] titles = new String[1];
		try {
			// The lambda stores the first child shell's title and returns true once any shell
			// exists.
			Ui.runMain(() -> {
				Shell[] shells = SydebexInterface.getMainwindow().getShells();
				titles[0] = shells.length > 0 ? shells[0].getText() : null;
				return shells.length > 0;
			});
		} finally {
			// Stopped in finally so the site is stopped even when runMain throws.
			site.stop();
		}
		assertEquals("Updates", titles[0]);
		assertTrue(settings.getLongData("lastUpdateChecked") > System.currentTimeMillis() - 60000);
	}
}
