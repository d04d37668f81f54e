package sydebex;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class StartTest {
	@Test
	public void mainWindowOpensWithShippedStrings() throws Exception {
		Shell shell = Ui.start();
		assertEquals("Sydebex ver. 0.28", shell.getText());
		assertEquals(4, shell.getMenuBar().getItemCount());
		assertEquals("&File", shell.getMenuBar().getItem(0).getText());
		assertEquals(3, SydebexInterface.getUserlist().getColumnCount());
		assertEquals("Name", SydebexInterface.getUserlist().getColumn(0).getText());
	}
}
