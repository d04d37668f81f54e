/*
 * Drives the main window with the shipped game script loaded: each test gets a fresh window, adds
 * players through SydebexGame and refreshUserList, then works the table, its cell editors, context
 * menu, menu bar and dialogs through simulated events, checking both widgets and game state.
 * Native message boxes block the event that opens them, so their answer is scheduled with
 * Ui.answerLater before that event.
 */
package sydebex;

import static org.junit.Assert.*;

import groovy.lang.GroovyObject;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The game master's work in the window, on the shipped script. */
public class GameWindowTest {
	Shell shell;
	Table list;

	@Before
	public void start() throws Exception {
		shell = Ui.startWithScript();
		list = SydebexInterface.getUserlist();
	}

	@After
	public void end() {
		// The locale test replaces the main window and the close test disposes it, so only a live
		// current window is disposed here.
		if (!SydebexInterface.getMainwindow().isDisposed()) {
			SydebexInterface.getMainwindow().dispose();
		}
	}

	void players(String... names) {
		for (String name : names) {
			SydebexGame.addActor(name, null);
		}
		// The table shows new actors only after this refresh.
		SydebexInterface.refreshUserList();
	}

	int row(String name) {
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i).getText(0).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Double-clicks a cell and returns the editor it opens. */
	<T> T editCell(String name, int column, Class<T> type) {
		int index = row(name);
		// The row is selected and the double-click aimed at the cell's centre, so the table's
		// handler knows both row and column; the editor is the first widget of the requested type
		// under the table.
		list.setSelection(index);
		Rectangle cell = list.getItem(index).getBounds(column);
		Event event = new Event();
		event.x = cell.x + cell.width / 2;
		event.y = cell.y + cell.height / 2;
		list.notifyListeners(SWT.MouseDoubleClick, event);
		return Ui.find(list, type).get(0);
	}

	MenuItem context(String text) {
		return Ui.item(list.getMenu().getItems(), text);
	}

	String clipboard() {
		return (String) new Clipboard(Ui.display).getContents(TextTransfer.getInstance());
	}

	/** What the start dialog's OK does, for the tests that play on from it. */
	void deal(String firstVictim) {
		SydebexGame.setFirstVictim(SydebexGame.getActor(firstVictim));
		SydebexGame.dealRoles();
		SydebexGame.invokeMethod("noticeRoles", new Object[0]);
	}

	@Test
	public void addPlayerByHand() {
		Ui.key(list, '\r');
		Text text = Ui.find(list, Text.class).get(0);
		assertEquals("New player", text.getText());
		// A blank name keeps the editor open; a padded full-width name is accepted as "Alice1", so
		// input is trimmed and narrowed.
		text.setText("  ");
		Ui.key(text, '\r');
		assertFalse("a blank name is refused", text.isDisposed());
		text.setText(" Ａｌｉｃｅ１ ");
		Ui.key(text, '\r');
		assertTrue(text.isDisposed());
		assertEquals("Alice1", list.getItem(0).getText(0));

		Ui.key(list, '\r');
		text = Ui.find(list, Text.class).get(0);
		// Escape (27) closes the editor without adding a row.
		Ui.key(text, (char) 27);
		assertTrue(text.isDisposed());
		assertEquals(1, list.getItemCount());

		// With nothing selected a double-click also opens the new-player editor; the pump lets the
		// added row appear before counting.
		list.deselectAll();
		Ui.fire(list, SWT.MouseDoubleClick);
		text = Ui.find(list, Text.class).get(0);
		text.setText("Bob");
		Ui.key(text, '\r');
		Ui.pump(500);
		assertEquals(2, list.getItemCount());
	}

	@Test
	public void removePlayers() {
		players("Ann", "Ben", "Cid");
		list.setSelection(row("Ann"));
		// Delete (127) removes the selected player at once, while the context menu's Remove asks
		// first: answering 1 keeps both players, 0 removes them from table and game.
		Ui.key(list, (char) 127);
		assertEquals(2, list.getItemCount());

		list.selectAll();
		Ui.answerLater(300, 1);
		Ui.fire(context("Remove"), SWT.Selection);
		assertTrue(Ui.message.endsWith("Remove the selected players?"));
		assertEquals(2, list.getItemCount());
		list.selectAll();
		Ui.answerLater(300, 0);
		Ui.fire(context("Remove"), SWT.Selection);
		assertEquals(0, list.getItemCount());
		assertEquals(0, SydebexGame.getActors().size());
	}

	@Test
	public void editCells() {
		players("Alice", "Bob");
		Text text = editCell("Alice", 0, Text.class);
		// A name another player holds is refused and Alice remains; a free name closes the editor
		// and renames the actor.
		text.setText("Bob");
		Ui.key(text, '\r');
		assertFalse("a taken name is refused", text.isDisposed());
		assertNotNull(SydebexGame.getActor("Alice"));
		text.setText("Carol");
		Ui.key(text, '\r');
		assertTrue(text.isDisposed());
		GroovyObject carol = SydebexGame.getActor("Carol");
		assertNotNull(carol);
		Ui.pump(300);

		// Column 1 edits the role from the script's role names, column 2 the state; pumps let each
		// editor close before the next opens.
		Combo role = editCell("Carol", 1, Combo.class);
		assertArrayEquals(new String[] {"Villager", "Werewolf", "Seer"}, role.getItems());
		role.select(1);
		Ui.key(role, '\r');
		assertEquals("Werewolf", SydebexGame.getRoleName(carol));

		Ui.pump(300);
		Combo state = editCell("Carol", 2, Combo.class);
		state.select(state.indexOf("Dead"));
		Ui.key(state, '\r');
		Ui.pump(300);
		assertEquals("Dead", list.getItem(row("Carol")).getText(2));
		// A dead player's row gets another background than a living one.
		assertNotEquals(list.getItem(row("Bob")).getBackground(), list.getItem(row("Carol")).getBackground());
	}

	@Test
	public void gameOptionsDialog() {
		Ui.menu("Game", "Game options");
		Shell dialog = Ui.dialog();
		// The first spinner holds the discussion length, 3 by default, and the first check button
		// openRole; OK writes both to the script's properties.
		assertEquals(3, (int) Ui.find(dialog, Spinner.class).get(0).getSelection());
		Ui.find(dialog, Spinner.class).get(0).setSelection(5);
		Ui.find(dialog, Button.class).get(0).setSelection(false);
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertTrue(dialog.isDisposed());
		assertEquals(5, (int) SydebexGame.<Integer>getProperty("discussion"));
		assertFalse(SydebexGame.<Boolean>getProperty("openRole"));
	}

	@Test
	public void startGameDialogDealsAndNotices() {
		players("Ann", "Ben", "Cid", "Dan");
		Ui.menu("Game", "Start game");
		Shell dialog = Ui.dialog();
		ArrayList<Spinner> spins = Ui.find(dialog, Spinner.class);
		// Spinner 0 shows the players left after the other roles: 4 players − 1 werewolf − 1 more
		// role = 2, and werewolves (spinner 1) at 4 give 4 − 4 − 1 = −1. Modify is fired by hand
		// so the dialog recomputes.
		assertEquals(2, spins.get(0).getSelection());
		spins.get(1).setSelection(4);
		spins.get(1).notifyListeners(SWT.Modify, new Event());
		assertEquals(-1, spins.get(0).getSelection());
		Combo victim = Ui.find(dialog, Combo.class).get(0);
		victim.select(victim.indexOf("Ann"));
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertFalse("a negative remainder keeps the dialog", dialog.isDisposed());
		// OK is refused for a negative remainder and for no first victim; with 1 werewolf and Ann
		// it deals, gives each actor a notice and never makes Ann the werewolf.
		spins.get(1).setSelection(1);
		spins.get(1).notifyListeners(SWT.Modify, new Event());
		victim.deselectAll();
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertFalse("no first victim keeps the dialog", dialog.isDisposed());
		victim.select(victim.indexOf("Ann"));
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertTrue(dialog.isDisposed());

		int wolves = 0;
		for (Object actor : SydebexGame.getActors()) {
			if (SydebexGame.getRoleName((GroovyObject) actor).equals("Werewolf")) {
				wolves++;
			}
			assertFalse(((ArrayList<?>) ((GroovyObject) actor).getProperty("notices")).isEmpty());
		}
		assertEquals(1, wolves);
		assertNotEquals("the first victim is no werewolf", "Werewolf", SydebexGame.getRoleName(SydebexGame.getActor("Ann")));
	}

	@Test
	public void stepCommandsAndPhases() throws Exception {
		players("Ann", "Ben", "Cid", "Dan");
		deal("Ann");
		// A static field, so it is read by reflection with a null target.
		Button step = (Button) Ui.field("mainButton").get(null);
		Ui.answerLater(300, 0);
		Ui.fire(step, SWT.Selection);
		assertTrue(Ui.message, SydebexGame.onPhase);

		// In a phase the step opens the Commands dialog; its OK ends the night with Ann, the first
		// victim, dead and time at 1.
		Ui.fire(step, SWT.Selection);
		Shell commands = Ui.dialog();
		assertEquals("Commands", commands.getText());
		Combo divine = Ui.find(commands, Combo.class).get(0);
		divine.select(0);
		Ui.answerLater(300, 0);
		Ui.fire(Ui.button(commands, "OK"), SWT.Selection);
		assertFalse(SydebexGame.onPhase);
		assertEquals("Dead", ((GroovyObject) SydebexGame.getActor("Ann").getProperty("state")).getProperty("name"));
		assertEquals(1, SydebexGame.time);

		Ui.answerLater(300, 0);
		Ui.fire(step, SWT.Selection);
		assertEquals(3, SydebexInterface.timerMinute.getSelection());
		// Each vote lands on a different player, a one-one-one tie, so the next step keeps the
		// day, time stays 1 and the tie is logged.
		SydebexGame.sendMessage("Ben", "vote", "Cid");
		SydebexGame.sendMessage("Cid", "vote", "Dan");
		SydebexGame.sendMessage("Dan", "vote", "Ben");
		Ui.answerLater(300, 0);
		Ui.fire(step, SWT.Selection);
		assertTrue("a tie keeps the day", SydebexGame.onPhase);
		assertEquals(1, SydebexGame.time);
		Ui.pump(300);
		assertTrue(Ui.log().contains("The vote is tied."));
	}

	@Test
	public void timerCountsDown() throws Exception {
		// 0 min 2 s: after 1.6 s one second has ticked off; by 4 s it reaches 0, stops itself and
		// releases the toggle button.
		SydebexInterface.setTimer(0, 2);
		Button timer = (Button) Ui.field("timerButton").get(null);
		timer.setSelection(true);
		Ui.fire(timer, SWT.Selection);
		Ui.pump(1600);
		assertEquals(1, SydebexInterface.timerSecond.getSelection());
		Ui.pump(2400);
		assertEquals(0, SydebexInterface.timerSecond.getSelection());
		assertFalse(SydebexInterface.countdown);
		assertFalse(timer.getSelection());
	}

	@Test
	public void copyNoticeAndClipboardHistory() {
		players("Ann", "Ben", "Cid");
		deal("Ann");
		list.setSelection(row("Ben"));
		// Copy notice puts the selected player's role notice on the clipboard and records it in
		// the history under the game time.
		Ui.fire(context("Copy notice"), SWT.Selection);
		Ui.pump(300);
		String notice = clipboard();
		assertTrue(notice, notice.startsWith("You are a "));

		Ui.menu("History", "Clipboard history");
		Shell history = Ui.dialog();
		Table entries = Ui.find(history, Table.class).get(0);
		assertEquals(1, entries.getItemCount());
		assertEquals("Day 1 Night", entries.getItem(0).getText(0));
		entries.setSelection(0);
		for (int how = 0; how < 3; how++) {
			// Resetting the clipboard to "x" each time makes the Copy button, Enter and
			// double-click each prove on their own that they copy the entry.
			new Clipboard(Ui.display).setContents(new Object[] {"x"}, new TextTransfer[] {TextTransfer.getInstance()});
			if (how == 0) {
				Ui.fire(Ui.button(history, "Copy"), SWT.Selection);
			} else if (how == 1) {
				Ui.key(entries, '\r');
			} else {
				Ui.fire(entries, SWT.MouseDoubleClick);
			}
			assertEquals(notice, clipboard());
		}
	}

	@Test
	public void randomPickAmongSelected() {
		players("Ann", "Ben", "Cid");
		// Only selected rows take part, so Ben can never be picked.
		list.select(new int[] {row("Ann"), row("Cid")});
		Ui.answerLater(300, 0);
		Ui.fire(context("Random pick"), SWT.Selection);
		assertTrue(Ui.message, Ui.message.endsWith("Ann was picked.") || Ui.message.endsWith("Cid was picked."));
	}

	@Test
	public void editRoleAliases() {
		players("Ann");
		Ui.menu("Settings", "Edit role aliases");
		Shell dialog = Ui.dialog();
		// An alias replaces the role name in the table and in the start dialog's group title;
		// clearing it brings back the role's own name.
		Ui.find(dialog, Text.class).get(0).setText("Townsfolk");
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertEquals("Townsfolk", list.getItem(0).getText(1));
		Ui.menu("Game", "Start game");
		Shell start = Ui.dialog();
		assertEquals("Townsfolk", Ui.find(start, Group.class).get(1).getText());
		start.dispose();

		Ui.menu("Settings", "Edit role aliases");
		dialog = Ui.dialog();
		Ui.find(dialog, Text.class).get(0).setText("");
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertEquals("Villager", list.getItem(0).getText(1));
	}

	@Test
	public void changeLocaleRebuildsTheWindow() throws Exception {
		Ui.menu("Settings", "Change locale");
		Shell dialog = Ui.dialog();
		Combo combo = Ui.find(dialog, Combo.class).get(0);
		// Changing the locale stores it in sydebex.ini and rebuilds the window: the old shell is
		// disposed, a new one replaces it and the script is loaded again.
		combo.select(combo.indexOf("English (United States)"));
		Ui.answerLater(300, 0);
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		assertEquals("en-US", SydebexSettings.getSettings("sydebex.ini").getStringData("locale"));
		assertTrue(shell.isDisposed());
		assertNotSame(shell, SydebexInterface.getMainwindow());
		Ui.pump(300);
		assertTrue(Ui.log().contains("The game script was loaded."));
	}

	@Test
	public void closeAsksThenSavesWindowSettings() throws Exception {
		shell.setBounds(20, 30, 420, 310);
		// Answering 1 cancels the close; 0 closes and saves the bounds. removeCache makes the
		// settings reread the file, and a fresh start restores the same bounds.
		Ui.answerLater(300, 1);
		shell.close();
		assertTrue(Ui.message.endsWith("Quit Sydebex?"));
		assertFalse(shell.isDisposed());
		Ui.answerLater(300, 0);
		shell.close();
		assertTrue(shell.isDisposed());
		SydebexSettings.getSettings("sydebex.ini").removeCache();
		assertEquals(420, SydebexSettings.getSettings("sydebex.ini").getIntData("width"));
		assertEquals(new Rectangle(20, 30, 420, 310), Ui.start().getBounds());
	}
}
