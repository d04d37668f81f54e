/*
 * Plays the game over chat: lines fed to LinuxConnector.receive act as players' messages, and what
 * the program sends is read back from target/out.log as "[chat] text" lines. Each test starts the
 * window with the shipped script and opens entry from the Game menu so players can join by chat;
 * end disposes the window.
 */
package sydebex;

import static org.junit.Assert.*;

import groovy.lang.GroovyObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.skype.connector.linux.LinuxConnector;

/** Playing over Skype, through the Skype API library and the Skype client stand-in. */
public class SkypeTest {
	@Before
	public void start() throws Exception {
		Ui.startWithScript();
		Ui.menu("Game", "Entry");
	}

	@After
	public void end() {
		SydebexInterface.getMainwindow().dispose();
	}

	/** Player lines, then the events they cause. */
	void say(String... lines) {
		for (String line : lines) {
			LinuxConnector.receive(line);
		}
		// The pump gives the received lines time to become game events before the test looks.
		Ui.pump(800);
	}

	/** What the stand-in has sent so far, as "[chat] text" lines in out.log. */
	String sent() throws Exception {
		// Flushing first makes buffered output reach the file before it is read.
		System.out.flush();
		return new String(Files.readAllBytes(Paths.get("target/out.log")), StandardCharsets.UTF_8);
	}

	/** Game → Start game with two werewolves, first victim Ann. */
	void startGame() {
		Ui.menu("Game", "Start game");
		Shell dialog = Ui.dialog();
		Spinner wolves = Ui.find(dialog, Spinner.class).get(1);
		wolves.setSelection(2);
		wolves.notifyListeners(SWT.Modify, new Event());
		Combo victim = Ui.find(dialog, Combo.class).get(0);
		victim.select(victim.indexOf("Ann"));
		Ui.fire(Ui.button(dialog, "OK"), SWT.Selection);
		Ui.pump(500);
	}

	String handleOf(String role) {
		for (Object actor : SydebexGame.getActors()) {
			if (SydebexGame.getRoleName((GroovyObject) actor).equals(role)) {
				return (String) ((GroovyObject) actor).getProperty("skypeid");
			}
		}
		// No actor holds that role.
		return null;
	}

	@Test
	public void playersJoinByChat() throws Exception {
		// Only "entry@" and "entry＠" with a name join: "hello" and "entry Cid" add no one, leaving
		// 2 rows; the entry chat gets id "#players".
		say("ann: entry@Ann", "ben: hello", "cid: entry Cid", "dan: entry＠Dan");
		assertEquals(2, SydebexInterface.getUserlist().getItemCount());
		assertEquals("Ann", SydebexGame.getNamebySkypeid("ann"));
		assertEquals("Dan", SydebexGame.getNamebySkypeid("dan"));
		assertNull(SydebexGame.getNamebySkypeid("ben"));
		assertTrue(Ui.log().contains("Connected to Skype."));
		assertEquals("#players", SydebexSkype.allchat.getId());
	}

	@Test
	public void startingTheGameNoticesRoles() throws Exception {
		say("ann: entry@Ann", "ben: entry@Ben", "cid: entry@Cid", "dan: entry@Dan", "eve: entry@Eve");
		startGame();
		String sent = sent();
		for (String handle : new String[] {"ann", "ben", "cid", "dan", "eve"}) {
			// Each player is told privately in a chat named after its handle; the two werewolves
			// share one chat named by both handles in actor order.
			assertTrue(sent, sent.contains("[#" + handle + "] You are a "));
		}
		ArrayList<String> wolves = new ArrayList<String>();
		for (Object actor : SydebexGame.getActors()) {
			if (SydebexGame.getRoleName((GroovyObject) actor).equals("Werewolf")) {
				wolves.add((String) ((GroovyObject) actor).getProperty("skypeid"));
			}
		}
		assertEquals(2, wolves.size());
		assertTrue(sent, sent.contains("[#" + wolves.get(0) + "," + wolves.get(1) + "] The werewolves are: "));
	}

	@Test
	public void commandsFromChatReachTheScript() throws Exception {
		say("ann: entry@Ann", "ben: entry@Ben", "cid: entry@Cid", "dan: entry@Dan");
		startGame();
		Ui.answerLater(300, 0);
		Ui.fire((Button) Ui.field("mainButton").get(null), SWT.Selection);
		// After the first step nobody has acted, so checkStep is false until the seer's command
		// arrives; a line from a handle that is no player is ignored and not logged.
		assertFalse(SydebexGame.checkStep());
		String seer = handleOf("Seer");
		String name = SydebexGame.getNamebySkypeid(seer);
		// The seer targets someone other than itself.
		String target = name.equals("Ann") ? "Ben" : "Ann";
		say("mallory: divine@" + target, seer + ": divine@" + target);
		assertTrue(SydebexGame.checkStep());
		assertTrue(Ui.log().contains(name + ": divine@" + target));
		assertFalse(Ui.log().contains("mallory"));
		assertTrue(sent().contains("[#players] Night 1 falls."));
	}

	@Test
	public void aNoticeFromTheWindowThreadReturnsWhenSent() throws Exception {
		say("ann: entry@Ann");
		SydebexInterface.getMainwindow().dispose();
		// the window's update thread ends; the display's only event left comes after 3 s
		Ui.pump(300);
		Ui.display.timerExec(3000, () -> {});
		// Returning in under 1 s shows noticeAll does not wait for that 3 s event.
		long start = System.currentTimeMillis();
		SydebexSkype.noticeAll("Bye.");
		assertTrue(System.currentTimeMillis() - start < 1000);
		assertTrue(sent().contains("[#players] Bye."));
	}

	@Test
	public void timerNoticesGoToTheEntryChat() throws Exception {
		say("ann: entry@Ann");
		Button timer = (Button) Ui.field("timerButton").get(null);
		SydebexInterface.setTimer(1, 0);
		timer.setSelection(true);
		Ui.fire(timer, SWT.Selection);
		Ui.pump(1500);
		// The countdown is paused while the timer is set to 0:01 and resumed, so "0 seconds left"
		// and "Time is up" follow the earlier "1 minute(s) left".
		SydebexInterface.countdown = false;
		SydebexInterface.setTimer(0, 1);
		SydebexInterface.countdown = true;
		Ui.pump(1500);
		String sent = sent();
		assertTrue(sent, sent.contains("[#players] 1 minute(s) left."));
		assertTrue(sent, sent.contains("[#players] 0 seconds left."));
		assertTrue(sent, sent.contains("[#players] Time is up."));
	}
}
