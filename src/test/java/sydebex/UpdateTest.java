/*
 * Tests the update check from the File menu and the rules of AutoUpdate. The AutoUpdate rules
 * cover dropping altered or unsigned entries, comparing versions with the installed script folder,
 * downloading with hash checks and refusing zip entries that leave the target folder. Each test
 * gets a fresh temporary home folder holding scripts/GJSS1.0, and the class path is pointed into
 * it. A Site serves update.xml and files/ and counts its requests; after each test it is stopped
 * and the main window disposed.
 */
package sydebex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Check for updates against the update-site stand-in, and the AutoUpdate rules under it. */
public class UpdateTest {
	/**
	 * Serves update.xml and the update files; its request counter shows whether the program
	 * contacted it.
	 */
	Site site;
	File home;

	@Before
	public void start() throws Exception {
		Ui.start();
		site = new Site();
		// the program's folder for these tests: .updates and scripts/ go here
		home = Files.createTempDirectory("home").toFile();
		new File(home, "scripts/GJSS1.0").mkdirs();
		// Pointing the class path at a jar inside home makes home the program's folder for these
		// tests.
		System.setProperty("java.class.path", new File(home, "sydebex.jar").getPath());
	}

	@After
	public void end() {
		site.stop();
		SydebexInterface.getMainwindow().dispose();
	}

	/**
	 * Polls about every 100 ms, 50 times (about 5 s), and returns null if no dialog with that
	 * title appears.
	 */
	Shell waitForDialog(String title) {
		for (int i = 0; i < 50; i++) {
			Ui.pump(100);
			Shell dialog = Ui.dialog();
			if (dialog != null && dialog.getText().equals(title)) {
				return dialog;
			}
		}
		return null;
	}

	/**
	 * Parses update.xml straight from the site's files, so it needs no started site.
	 */
	AutoUpdate fetch() throws Exception {
		return new AutoUpdate(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(site.file("update.xml")));
	}

	/**
	 * Joins name and version of each entry, e.g. "Sydebex 0.29".
	 */
	List<String> names(String[][] updates) {
		ArrayList<String> names = new ArrayList<String>();
		for (String[] update : updates) {
			names.add(update[0] + " " + update[1]);
		}
		return names;
	}

	@Test
	public void checkFromTheMenuListsTheUpdates() throws Exception {
		site.start();
		Ui.menu("File", "Check for update");
		assertEquals("Checking for updates...", Ui.find(Ui.dialog(), Label.class).get(0).getText());
		Shell confirm = waitForDialog("Updates");
		assertEquals("These updates are available:\nSydebex 0.29\nStandard game script 1.1",
				Ui.find(confirm, Label.class).get(0).getText().replace(System.lineSeparator(), "\n"));
		Ui.fire(Ui.button(confirm, "Open the web page"), SWT.Selection);
		assertTrue(confirm.isDisposed());
		assertTrue(SydebexSettings.getSettings("sydebex.ini").getLongData("lastUpdateChecked") > System.currentTimeMillis() - 60000);
	}

	@Test
	public void checkReportsNoneErrorsAndDownloaded() throws Exception {
		// Prefixing the signature with x breaks it, so every entry is dropped and none is offered.
		site.alter("signature=\"", "signature=\"x");
		site.start();
		// The answer is set before the menu call; Ui.message holds the message box text
		// afterwards.
		Ui.answerLater(300, 0);
		Ui.menu("File", "Check for update");
		Ui.pump(2000);
		assertTrue(Ui.message, Ui.message.endsWith("No update is available."));

		site.file("update.xml").delete();
		Ui.answerLater(300, 0);
		Ui.menu("File", "Check for update");
		Ui.pump(2000);
		assertTrue(Ui.message, Ui.message.endsWith("The update site answered 404 Not Found."));

		site.stop();
		Ui.answerLater(300, 0);
		Ui.menu("File", "Check for update");
		Ui.pump(2000);
		assertTrue(Ui.message, Ui.message.contains("The update check failed: java.net.ConnectException"));

		site.start();
		// The counter is reset here so the later check of 0 requests covers only the next check.
		site.requests.set(0);
		new File(home, ".updates").mkdir();
		// The listed versions match both offered updates, so the check reports them as downloaded.
		Files.write(new File(home, ".updates/.updated").toPath(), "0.29\n1.1\n".getBytes());
		Ui.answerLater(300, 0);
		Ui.menu("File", "Check for update");
		// The message is read before any pumping, so the answer comes without waiting for the
		// site.
		assertTrue(Ui.message, Ui.message.endsWith("Updates are already downloaded. They are applied at the next start."));
		Ui.pump(500);
		assertEquals(0, site.requests.get());
	}

	@Test
	public void alteredOrUnsignedEntriesAreDropped() throws Exception {
		// Changing the version keeps the old signature, which no longer matches; renaming the
		// attribute leaves the script entry unsigned.
		site.alter("version=\"0.29\"", "version=\"0.30\"");
		site.alter("version=\"1.1\" signature=\"", "version=\"1.1\" unsigned=\"");
		assertEquals(0, fetch().getUpdateList().length);
	}

	@Test
	public void versionsComparedWithTheInstalledScript() throws Exception {
		// The first item is the installed script folder (null for none); the rest is the expected
		// list. 1.10 counts as newer than 1.1, so it is not offered.
		String[][] cases = {{"GJSS1.1", "Sydebex 0.29"}, {"GJSS1.0.9", "Sydebex 0.29", "Standard game script 1.1"},
				{"GJSS1.10", "Sydebex 0.29"}, {null, "Sydebex 0.29", "Standard game script 1.1"}};
		for (String[] each : cases) {
			for (File dir : new File(home, "scripts").listFiles()) {
				dir.delete();
			}
			if (each[0] != null) {
				new File(home, "scripts/" + each[0]).mkdir();
			}
			assertEquals(each[0], Arrays.asList(each).subList(1, each.length), names(fetch().getUpdateList()));
		}
	}

	@Test
	public void updateDownloadsChecksAndExtracts() throws Exception {
		site.start();
		AutoUpdate update = fetch();
		assertTrue(update.update());
		// 1.0 is the finished state of the update.
		assertEquals(1.0, update.getUpdatedState(), 0.0);
		List<String> lines = Files.readAllLines(new File(home, ".updates/.updated").toPath());
		// The first lines name the versions, then each downloaded or extracted file.
		assertEquals(Arrays.asList("0.29", "1.1", "ChangeLog-0.29.txt"), lines.subList(0, 3));
		assertTrue(lines.contains("scripts/GJSS1.1/Game.groovy"));
		try (ZipFile zip = new ZipFile(site.file("files/GJSS1.1.zip"));
				FileInputStream game = new FileInputStream(new File(home, ".updates/scripts/GJSS1.1/Game.groovy"))) {
			assertEquals(Verification.hash(zip.getInputStream(zip.getEntry("GJSS1.1/Game.groovy")), "SHA-256"),
					Verification.hash(game, "SHA-256"));
		}
	}

	@Test
	public void aWrongHashFailsTheUpdateAndLeavesNothing() throws Exception {
		// The served file no longer matches its hash in update.xml.
		Files.write(site.file("files/ChangeLog-0.29.txt").toPath(), "altered".getBytes());
		site.start();
		assertFalse(fetch().update());
		assertFalse(new File(home, ".updates").exists());
	}

	@Test
	public void zipEntriesThatEscapeAreRefused() throws Exception {
		File zip = new File(home, "evil.zip");
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
			// The entry name climbs out of the target folder.
			out.putNextEntry(new java.util.zip.ZipEntry("../escaped.txt"));
			out.write("x".getBytes());
		}
		File to = new File(home, "to");
		to.mkdir();
		assertFalse(new ZipExtractor(zip).extractAll(to, null));
		assertFalse(new File(home, "escaped.txt").exists());
	}
}
