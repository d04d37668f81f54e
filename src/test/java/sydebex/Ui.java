package sydebex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Starts the program's window as main does, and drives it on the Xvfb display. */
class Ui {
	static Display display;

	static {
		// the program finds its data, settings and logs beside its class path entry: target/
		System.setProperty("java.class.path", new File("target/sydebex.jar").getAbsolutePath());
	}

	/** main without the chooser: settings, locale, strings, the main window. */
	static Shell start() throws Exception {
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		SydebexLocalization.setLocale(settings.getStringData("locale"));
		field("strings").set(null, SydebexLocalization.getBundle("SydebexInterface.properties"));
		call("makeMainWindow");
		display = SydebexInterface.getDisplay();
		return SydebexInterface.getMainwindow();
	}

	/** start, then load the shipped script as the chooser's OK does. */
	static Shell startWithScript() throws Exception {
		Shell shell = start();
		SydebexGame.loadScript(SydebexInterface.getFullPath("scripts/GJSS1.0/Game.groovy"));
		SydebexInterface.refreshUserList();
		return shell;
	}

	static Field field(String name) throws Exception {
		Field f = SydebexInterface.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object call(String name) throws Exception {
		Method m = SydebexInterface.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	/** Runs the event loop for the given time. */
	static void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	static void fire(Widget widget, int type) {
		widget.notifyListeners(type, new Event());
	}

	static void key(Widget widget, char character) {
		Event event = new Event();
		event.character = character;
		widget.notifyListeners(SWT.KeyDown, event);
	}

	/** Presses keys on the display after a delay, e.g. to answer a native dialog that blocks. */
	static void typeLater(int delay, String keys) {
		display.timerExec(delay, () -> {
			for (char c : keys.toCharArray()) {
				Event event = new Event();
				event.type = SWT.KeyDown;
				if (c == '\r') {
					event.keyCode = SWT.CR;
				} else if (c == 27) {
					event.keyCode = SWT.ESC;
				} else {
					event.character = c;
				}
				display.post(event);
				event.type = SWT.KeyUp;
				display.post(event);
			}
		});
	}

	/** The newest dialog shell over the main window, or null. */
	static Shell dialog() {
		Shell[] shells = SydebexInterface.getMainwindow().getShells();
		return shells.length > 0 ? shells[shells.length - 1] : null;
	}
}
