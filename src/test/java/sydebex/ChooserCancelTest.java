/*
 * Pressing Escape in the startup script chooser makes main return with both the main window and
 * the display disposed.
 */
package sydebex;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChooserCancelTest {
	@Test
	public void cancelAtTheChooserEndsTheProgram() {
		Ui.typeLater(2000, "\033");
		SydebexInterface.main(new String[0]);
		assertTrue(SydebexInterface.getMainwindow().isDisposed());
		assertTrue(Ui.display.isDisposed());
	}
}
