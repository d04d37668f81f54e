package sydebex;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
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

	static Display display() {
		return display = SydebexInterface.getDisplay();
	}

	/**
	 * Runs main, picks the shipped script in the chooser, then polls the running program until
	 * done answers true (20 s at most), and closes the window so that main returns.
	 */
	static void runMain(BooleanSupplier done) {
		typeLater(2000, "\f");
		typeLater(2600, new File("target/scripts/GJSS1.0/Game.groovy").getAbsolutePath());
		typeLater(3600, "\r");
		long end = System.currentTimeMillis() + 20000;
		display.timerExec(4000, new Runnable() {
			public void run() {
				if (done.getAsBoolean() || System.currentTimeMillis() > end) {
					SydebexInterface.getMainwindow().dispose();
				} else {
					display.timerExec(200, this);
				}
			}
		});
		SydebexInterface.main(new String[0]);
	}

	/** main without the chooser: settings, locale, strings, the main window. */
	static Shell start() throws Exception {
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		SydebexLocalization.setLocale(settings.getStringData("locale"));
		field("strings").set(null, SydebexLocalization.getBundle("SydebexInterface.properties"));
		call("makeMainWindow");
		display();
		pump(300);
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

	/** The text of the log pane. */
	static String log() throws Exception {
		return ((StyledText) field("logText").get(null)).getText();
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
		display().timerExec(delay, () -> {
			for (char c : keys.toCharArray()) {
				Event event = new Event();
				event.type = SWT.KeyDown;
				if (c == '\f') {
					// Ctrl+L: the file chooser's location field
					event.keyCode = SWT.CTRL;
					display.post(event);
					Event l = new Event();
					l.type = SWT.KeyDown;
					l.character = 'l';
					display.post(l);
					l.type = SWT.KeyUp;
					display.post(l);
					event.type = SWT.KeyUp;
				} else if (c == '\r') {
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

	/**
	 * Answers the native message box that will be open after a delay by activating its button:
	 * 0 is OK or Yes, 1 is Cancel or No. Its text is kept in message.
	 */
	static void answerLater(int delay, int button) {
		display.timerExec(delay, new Runnable() {
			int tries = 50;

			public void run() {
				for (long node = GTK.gtk_window_list_toplevels(); node != 0; node = OS.g_list_next(node)) {
					long window = OS.g_list_data(node);
					if (typeName(window).equals("GtkMessageDialog") && GTK.gtk_widget_get_visible(window)) {
						ArrayList<Long> buttons = new ArrayList<Long>();
						message = "";
						findButtons(window, buttons);
						GTK.gtk_widget_activate(buttons.get(buttons.size() - 1 - button));
						return;
					}
				}
				// not open yet: look again
				if (--tries > 0) {
					display.timerExec(200, this);
				}
			}
		});
	}

	private static String typeName(long widget) {
		return Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(widget), false);
	}

	static String message;

	private static void findButtons(long widget, ArrayList<Long> buttons) {
		if (typeName(widget).equals("GtkButton")) {
			buttons.add(widget);
		} else if (typeName(widget).equals("GtkLabel")) {
			message += Converter.cCharPtrToJavaString(OS.pango_layout_get_text(GTK.gtk_label_get_layout(widget)), false);
		} else {
			for (long node = GTK3.gtk_container_get_children(widget); node != 0; node = OS.g_list_next(node)) {
				findButtons(OS.g_list_data(node), buttons);
			}
		}
	}

	/** The widgets of a type under a control, in order. */
	static <T> ArrayList<T> find(Control root, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** The button or menu item with this text (mnemonics aside). */
	static <T extends Item> T item(T[] items, String text) {
		for (T item : items) {
			if (item.getText().replace("&", "").equals(text)) {
				return item;
			}
		}
		return null;
	}

	static Button button(Control root, String text) {
		for (Button button : find(root, Button.class)) {
			if (button.getText().replace("&", "").equals(text)) {
				return button;
			}
		}
		return null;
	}

	/** Selects File/Game/Settings/History → item on the main window's menu bar. */
	static void menu(String menu, String item) {
		fire(item(item(SydebexInterface.getMainwindow().getMenuBar().getItems(), menu).getMenu().getItems(), item), SWT.Selection);
	}

	/** The newest dialog shell over the main window, or null. */
	static Shell dialog() {
		Shell[] shells = SydebexInterface.getMainwindow().getShells();
		return shells.length > 0 ? shells[shells.length - 1] : null;
	}
}
