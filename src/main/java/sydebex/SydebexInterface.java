/*
 * Builds and runs the SWT desktop front end for a Groovy-scripted game. A static-only class
 * creates one Display, then a main window with a menu bar, a game bar (step button and countdown
 * spinners), a table of actors and a read-only log. main reads settings and localized strings,
 * applies pending updates, builds the window, asks for a game script and then runs the event loop
 * until the current main window is disposed. A background Update thread polls SydebexGame.log and
 * the countdown flag every 100 ms and passes widget changes to the UI thread through
 * display.asyncExec. Dialogs read and write game state through SydebexGame and store window
 * geometry and locale in "sydebex.ini".
 */
package sydebex;

import groovy.lang.GroovyObject;
import groovy.lang.MissingMethodException;

import java.awt.SplashScreen;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.groovy.runtime.InvokerInvocationException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * All state is static and the constructor is private, so the class is never instantiated; every
 * method relies on the static initializer having already created display.
 */
public class SydebexInterface {
	/**
	 * Shown in the main window title and passed to Display.setAppVersion in main.
	 */
	public static final String version = "0.28";
	/**
	 * The one clipboard used both by copyClipboard and by the history window's copy actions.
	 */
	private static Clipboard clipboard;
	private static Display display;
	private static Shell mainwindow;
	/**
	 * At most one clipboard history window exists; null or disposed means it is closed, and
	 * refreshClipboardHistoryList then does nothing.
	 */
	private static Shell clipbrdwnd;
	private static SashForm mainsash;
	private static Table userlist;
	private static Button mainButton;
	/**
	 * Package-visible spinners that hold the remaining countdown; CountDown decrements them once
	 * per second on the UI thread and setTimer overwrites them.
	 */
	static Spinner timerMinute;
	static Spinner timerSecond;
	private static StyledText logText;
	private static Color deadColor;
	/**
	 * Written by the timer toggle button and cleared by CountDown at 0:00; read by the Update
	 * thread off the UI thread, and UpdateTimerButton copies it back onto timerButton so the
	 * button pops up when time runs out.
	 */
	public static boolean countdown;
	private static Update updatethread;
	private static SydebexLocalization strings;
	public static Display getDisplay() {
		return display;
	}
	public static Shell getMainwindow() {
		return mainwindow;
	}
	public static Table getUserlist() {
		return userlist;
	}
	/**
	 * Platform flags are computed once from system properties; they choose the script file filter,
	 * menu contents, mnemonic handling, button order and how folders and updaters are opened.
	 */
	static final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
	static final boolean isMac = System.getProperty("os.name").toLowerCase().startsWith("mac os");
	/**
	 * sun.desktop may be absent, so it is checked for null before it is lowercased.
	 */
	static final boolean isGnome = System.getProperty("sun.desktop") != null && System.getProperty("sun.desktop").toLowerCase().startsWith("gnome");
	/**
	 * Images keyed by their path under the images/ resource folder; each one is created once and
	 * reused for the life of the display.
	 */
	private static HashMap<String,Image> cachedImages;
	/**
	 * Each entry is {day, time index, copied text}, taken from SydebexGame when the copy happens;
	 * the list is cleared when a game starts and when the locale is changed.
	 */
	private static ArrayList<Object[]> clipboardHistory;
	private static Button timerButton;
	/**
	 * Where the commands dialog was last closed, so reopening it after each step puts it back in
	 * place; starts at (50, 50).
	 */
	private static Point commandsLocation;
	private static Button clipbrdwndCopy;
	
	static{
		// Output streams are redirected to files beside the program before any other setup; if
		// that fails the trace goes to the original stream and startup continues.
		try {
			System.setErr(new PrintStream(new FileOutputStream(getFullPath("err.log"))));
			System.setOut(new PrintStream(new FileOutputStream(getFullPath("out.log"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The Display is created here, so the thread that first loads this class (the one running
		// main) becomes the SWT UI thread every widget call must run on.
		display = new Display();
		clipboard = new Clipboard(display);
		// Background that refreshUserList gives to rows whose status value is below 51.
		deadColor = new Color(display, 0xff, 0xc0, 0xc0);
		cachedImages = new HashMap<String, Image>();
		clipboardHistory = new ArrayList<Object[]>();
		commandsLocation = new Point(50, 50);
	}
	private SydebexInterface() {
		
	}
	/**
	 * Resolves path against the directory holding the first class path entry. Example: class path
	 * "app/sydebex.jar:lib/x.jar" and "scripts" give "app/scripts". If that entry has no parent,
	 * getParent returns null and the result is the plain relative path, resolved against the
	 * working directory.
	 */
	public static String getFullPath(String path) {
		return new File(new File(System.getProperty("java.class.path").split(File.pathSeparator)[0]).getParent(), path).getPath();
	}
	/**
	 * Synchronized on the cache so a path is loaded once. If an IOException occurs before the put,
	 * nothing is cached, null is returned and the next call tries again.
	 */
	private static Image getImageFromResource(String path) {
		synchronized (cachedImages) {
			if (!cachedImages.containsKey(path)) {
				try (InputStream stream = SydebexInterface.class.getResourceAsStream("images/" + path)) {
					cachedImages.put(path, new Image(display, stream));
				} catch (IOException e) {
				}
			}
			return cachedImages.get(path);
		}
	}
	/**
	 * Returns one image per name in the same order; an entry can be null when its resource could
	 * not be loaded.
	 */
	private static Image[] getImagesFromResource(String[] pathes) {
		Image[] images = new Image[pathes.length];
		for (int i = 0; i < pathes.length; i++) {
			images[i] = getImageFromResource(pathes[i]);
		}
		return images;
	}
	/**
	 * The build order matters: the menu and game bar are created before the sash so the one-column
	 * grid places them above it, the user list must exist before saved column widths are read, and
	 * makeLog starts the Update thread bound to this shell. Saved geometry is then applied and
	 * clamped to the monitor.
	 */
	private static void makeMainWindow() {
		mainwindow = new Shell(display);
		mainwindow.setText(strings.getString("jinrose") + " " + strings.getString("version", version));
		mainwindow.setImages(getImagesFromResource(new String[] {
			"logo_16.png", "logo_24.png", "logo_32.png", "logo_48.png",
			"logo_64.png", "logo_128.png", "logo_256.png", "logo_512.png"
		}));
		
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mainwindow.setLayout(layout);
		
		makeMainMenu();
		makeGameBar();
		
		mainsash = new SashForm(mainwindow, SWT.VERTICAL);
		mainsash.setLayoutData(new GridData(GridData.FILL_BOTH));
		makeUserList();
		makeLog();
		
		// Closing asks for confirmation; Cancel sets doit to false so the shell stays open.
		// Otherwise settings are saved here, while the sash and table still exist, because
		// saveSettings reads them.
		mainwindow.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				MessageBox msg = new MessageBox(mainwindow, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				msg.setText(mainwindow.getText());
				msg.setMessage(strings.getString("exit.confirm"));
				if (msg.open() == SWT.CANCEL) {
					e.doit = false;
					return;
				}
				saveSettings();
			}
		});
		
		// pack gives the natural size and position used as defaults when the settings file lacks a
		// key; height falls back to 400 and the sash weights to 2:1.
		mainwindow.pack();
		int width, height, left, top;
		int aWidth, rWidth, sWidth;
		int[] weights = new int[2];
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		width = settings.getIntData("width", mainwindow.getBounds().width);
		height = settings.getIntData("height", 400);
		left = settings.getIntData("left", mainwindow.getBounds().x);
		top = settings.getIntData("top", mainwindow.getBounds().y);
		weights[0] = settings.getIntData("userListWeight", 2);
		weights[1] = settings.getIntData("logWeight", 1);
		aWidth = settings.getIntData("actorWidth", userlist.getColumn(0).getWidth());
		rWidth = settings.getIntData("roleWidth", userlist.getColumn(1).getWidth());
		sWidth = settings.getIntData("stateWidth", userlist.getColumn(2).getWidth());
		
		mainwindow.setBounds(left, top, width, height);
		mainsash.setWeights(weights);
		userlist.getColumn(0).setWidth(aWidth);
		userlist.getColumn(1).setWidth(rWidth);
		userlist.getColumn(2).setWidth(sWidth);
		
		// Example: client area at (0,0) sized 1920x1040 and saved bounds left 100, width 2000.
		// Width is cut to 1920, then 100 + 1920 exceeds 1920, so left becomes 1920 - 1920 = 0. The
		// position check uses the already clamped size.
		Rectangle monitor = mainwindow.getMonitor().getClientArea();
		if(width > monitor.width || height > monitor.height)
		{
			if(width > monitor.width) width = monitor.width;
			if(height > monitor.height) height = monitor.height;
			mainwindow.setSize(width, height);
		}
		if(left < monitor.x || top < monitor.y || left + width > monitor.x + monitor.width || top + height > monitor.y + monitor.height){
			if(left < monitor.x) left = monitor.x;
			else if(left + width > monitor.x + monitor.width) left = monitor.x + monitor.width - width;
			if(top < monitor.y) top = monitor.y;
			else if(top + height > monitor.y + monitor.height) top = monitor.y + monitor.height - height;
			mainwindow.setLocation(left, top);
		}
		
		mainwindow.open();
	}
	public static void closeMainWindow() {
		mainwindow.close();
	}
	/**
	 * Writes the same keys makeMainWindow reads and then stores them; it needs the main window and
	 * table alive, so it runs from the close handler and from the locale dialog before any window
	 * is disposed.
	 */
	private static void saveSettings() {
		Rectangle bounds = mainwindow.getBounds();
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		settings.setData("width", bounds.width);
		settings.setData("height", bounds.height);
		settings.setData("left", bounds.x);
		settings.setData("top", bounds.y);
		settings.setData("userListWeight", mainsash.getWeights()[0]);
		settings.setData("logWeight", mainsash.getWeights()[1]);
		settings.setData("actorWidth", userlist.getColumn(0).getWidth());
		settings.setData("roleWidth", userlist.getColumn(1).getWidth());
		settings.setData("stateWidth", userlist.getColumn(2).getWidth());
		settings.store();
	}
	/**
	 * Disables the menu bar while the file dialog is up. With a chosen file it loads the script,
	 * re-enables the menus, fills the table and returns true; on cancel it disposes the main
	 * window and returns false, so main skips the event loop and disposes the display.
	 */
	private static boolean makeDialogScriptLoad() {
		FileDialog dialog = new FileDialog(mainwindow, SWT.OPEN | SWT.APPLICATION_MODAL);
		String openfile;
		String path = getFullPath("scripts");
		// On Windows the filter is the exact file name, so only Game.groovy files are listed;
		// elsewhere any .groovy file is shown.
		dialog.setFilterExtensions(new String[]{isWindows ? "Game.groovy" : "*.groovy"});
		dialog.setFileName("Game.groovy");
		dialog.setFilterPath(path);
		mainwindow.getMenuBar().setEnabled(false);
		if((openfile = dialog.open()) != null){
			SydebexGame.loadScript(openfile);
			mainwindow.getMenuBar().setEnabled(true);
			refreshUserList();
			return true;
		}else{
			mainwindow.dispose();
			return false;
		}
	}
	/**
	 * Turns a localized string into SWT button or menu text. Each literal '&' is doubled first so
	 * SWT shows it instead of taking it as a mnemonic marker, e.g. "A&B" becomes "A&&B". The loop
	 * scans backwards with lastIndexOf from index - 1, so the '&' just inserted is not found
	 * again.
	 */
	public static String getTextWithMnemonic(String property) {
		StringBuilder text = new StringBuilder(strings.getString(property));
		int index = text.length() + 1;
		while (index > 0 && (index = text.lastIndexOf("&", index - 1)) >= 0) {
			text.replace(index, index, "&");
		}
		// A one-character key other than '&' is marked, except on Mac. The exact character, then
		// its lower case, then its upper case is searched; for text "Open" and key "o", the
		// upper-case search finds index 0 and gives "&Open". A key not in the text is appended,
		// e.g. "Open(&X)".
		String mnemonic = strings.getString(property + ".key");
		if (mnemonic.length() == 1 && !mnemonic.equals("&") && !isMac) {
			if ((index = text.indexOf(mnemonic)) < 0) {
				if ((index = text.indexOf(mnemonic.toLowerCase())) < 0) {
					index = text.indexOf(mnemonic.toUpperCase());
				}
			}
			if (index >= 0) {
				text.replace(index, index, "&");
			} else {
				text.append("(&").append(mnemonic).append(")");
			}
		}
		return text.toString();
	}
	private static Button setButtonText(Button btn, String property) {
		btn.setText(getTextWithMnemonic(property));
		return btn;
	}
	private static MenuItem setMenuText(MenuItem item, String property) {
		item.setText(getTextWithMnemonic(property));
		return item;
	}
	private static MenuItem setMenuText(MenuItem item, String property, char acceleratorKey) {
		return setMenuText(item, property, acceleratorKey, false);
	}
	/**
	 * MOD1 is SWT's platform command modifier and MOD2 adds Shift; an acceleratorKey of 0 leaves
	 * the item without a shortcut.
	 */
	private static MenuItem setMenuText(MenuItem item, String property, char acceleratorKey, boolean withMod2Key) {
		setMenuText(item, property);
		if (acceleratorKey != 0) {
			item.setAccelerator(SWT.MOD1 + (withMod2Key ? SWT.MOD2 : 0) + acceleratorKey);
		}
		return item;
	}
	/**
	 * Submenus appear on the bar in the order they are created here.
	 */
	private static void makeMainMenu() {
		Menu menu = new Menu(mainwindow, SWT.BAR);
		makeMenuFile(menu);
		makeMenuGame(menu);
		makeMenuSettings(menu);
		makeMenuHistory(menu);
		mainwindow.setMenuBar(menu);
	}
	/**
	 * On Mac the File menu gets no Exit item; its separator is added only together with that item.
	 */
	private static void makeMenuFile(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.CASCADE), "menu.file");
		Menu menu = new Menu(item);
		makeMenuOpenScriptsFolder(menu);
		makeMenuCheckForUpdate(menu);
		if (!isMac) {
			new MenuItem(menu, SWT.SEPARATOR);
			makeMenuFileEnd(menu);
		}
		item.setMenu(menu);
	}
	private static void makeMenuOpenScriptsFolder(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.file.scripts");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				openScriptsFolder();
			}
		});
	}
	private static void makeMenuCheckForUpdate(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.file.update");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				checkForUpdate(true);
			}
		});
	}
	private static void makeMenuFileEnd(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.file.exit");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				mainwindow.close();
			}
		});
	}
	private static void makeMenuGame(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.CASCADE), "menu.game");
		Menu menu = new Menu(item);
		makeMenuWaitEntrant(menu);
		new MenuItem(menu, SWT.SEPARATOR);
		makeMenuChangeGameOption(menu);
		makeMenuGameStart(menu);
		item.setMenu(menu);
	}
	/**
	 * Starts waiting for entrants through SydebexSkype, then writes a localized line to the game
	 * log, which the Update thread later shows.
	 */
	private static void makeMenuWaitEntrant(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.game.entry");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				SydebexSkype.waitforEntrant();
				SydebexGame.addLog(strings.getString("game.connectedSkype"));
			}
		});
	}
	private static void makeMenuChangeGameOption(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.game.option");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				makeDialogChangeGameOption();
			}
		});
	}
	private static void makeMenuGameStart(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.game.start");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				makeDialogStartGame();
			}
		});
	}
	private static void makeMenuSettings(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.CASCADE), "menu.settings");
		Menu menu = new Menu(item);
		makeMenuEditAlias(menu);
		new MenuItem(menu, SWT.SEPARATOR);
		makeMenuChangeLocale(menu);
		item.setMenu(menu);
	}
	private static void makeMenuEditAlias(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.settings.editAlias");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				makeDialogEditAliases();
			}
		});
	}
	private static void makeMenuChangeLocale(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.settings.changeLocale");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				makeDialogChangeLocale();
			}
		});
	}
	private static void makeMenuHistory(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.CASCADE), "menu.history");
		Menu menu = new Menu(item);
		makeMenuClipboardHistory(menu);
		item.setMenu(menu);
	}
	private static void makeMenuClipboardHistory(Menu menubar) {
		MenuItem item = setMenuText(new MenuItem(menubar, SWT.PUSH), "menu.history.clipboard");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				makeDialogClipboardHistory();
			}
		});
	}
	/**
	 * The bar uses a ten-column grid; a label is created only when its localized text is
	 * non-empty, so the number of filled cells depends on the locale. Top and bottom margins
	 * differ on Windows.
	 */
	private static void makeGameBar() {
		Composite composite = new Composite(mainwindow, SWT.NONE);
		GridLayout layout = new GridLayout(10, false);
		layout.marginWidth = 2;
		layout.marginHeight = 0;
		layout.marginTop = isWindows ? 5 : 6;
		layout.marginBottom = isWindows ? 1 : 0;
		composite.setLayout(layout);
		
		// Does nothing while the table is empty. If SydebexGame.checkStep fails, the commands
		// dialog opens instead of advancing; otherwise a confirmation is shown, and Cancel reopens
		// the commands dialog only when SydebexGame.onPhase is set.
		mainButton = setButtonText(new Button(composite, SWT.NONE), "gamebar.step");
		mainButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if (userlist.getItemCount() > 0) {
					if (!SydebexGame.checkStep()) {
						makeDialogCommands();
						return;
					}
					
					MessageBox box = new MessageBox(mainwindow, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
					box.setMessage(strings.getString("step.confirm"));
					if (box.open() == SWT.CANCEL) {
						if (SydebexGame.onPhase) {
							makeDialogCommands();
						}
						return;
					}
					SydebexGame.changePhase();
				}
			}
		});
		
		String text;
		
		if (!(text = strings.getString("gamebar.minutes.before")).isEmpty()) {
			new Label(composite, SWT.NONE).setText(text);
		}
		
		// Minutes range over 0 to 60 and seconds over 0 to 59; CountDown relies on 59 as the
		// wrap-around value.
		timerMinute = new Spinner(composite, SWT.BORDER);
		timerMinute.setMaximum(60);
		
		if (!(text = strings.getString("gamebar.minutes.after")).isEmpty()) {
			new Label(composite, SWT.NONE).setText(text);
		}
		
		if (!(text = strings.getString("gamebar.seconds.before")).isEmpty()) {
			new Label(composite, SWT.NONE).setText(text);
		}
		
		timerSecond = new Spinner(composite, SWT.BORDER);
		timerSecond.setMaximum(59);
		
		if (!(text = strings.getString("gamebar.seconds.after")).isEmpty()) {
			new Label(composite, SWT.NONE).setText(text);
		}
		
		// The toggle only sets countdown; Update and CountDown do the counting, and
		// UpdateTimerButton resyncs the toggle every pass.
		timerButton = setButtonText(new Button(composite, SWT.TOGGLE), "gamebar.timer");
		timerButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				countdown = timerButton.getSelection();
			}
		});
	}
	/**
	 * Opens the scripts folder in the platform file browser on Windows and Mac only; other systems
	 * do nothing, and an IOException from starting the process is ignored.
	 */
	public static void openScriptsFolder() {
		try {
			if (isWindows) {
				Runtime.getRuntime().exec(
					new String[] {"explorer", new File(SydebexInterface.getFullPath("scripts")).getCanonicalPath()}
				);
			} else if (isMac) {
				Runtime.getRuntime().exec(
					new String[] {"/usr/bin/open", "-a", "/System/Library/CoreServices/Finder.app", new File(SydebexInterface.getFullPath("scripts")).getCanonicalPath()}
				);
			}
		} catch (IOException e) {}
	}
	/**
	 * Must run on the UI thread; SWT clamps values outside the spinners' ranges.
	 */
	public static void setTimer(int minute, int second) {
		timerMinute.setSelection(minute);
		timerSecond.setSelection(second);
	}
	/**
	 * Creates the actor table with three fixed columns (name, role, state). Other code relies on
	 * indices 0 to 2: makeMainWindow and saveSettings size them, removeColumn and removeAllColumns
	 * protect them, and the editors below key actors by column 0.
	 */
	private static void makeUserList() {
		userlist = new Table(mainsash, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		userlist.setLayoutData(new GridData(GridData.FILL_BOTH));
		userlist.setHeaderVisible(true);
		userlist.setLinesVisible(true);
		
		String[] cols = {
			strings.getString("userlist.name"),
			strings.getString("userlist.role"),
			strings.getString("userlist.state")
		};
		Integer[] widths = {
			150, 50, 75
		};
		for(int i = 0; i < cols.length; i++)
		{
			TableColumn column = new TableColumn(userlist, SWT.LEFT);
			column.setText(cols[i]);
			column.setWidth(widths[i]);
		}
		
		// A single TableEditor positions whichever inline editor is open; grabHorizontal stretches
		// it to the cell width.
		final TableEditor tableeditor = new TableEditor(userlist);
		tableeditor.grabHorizontal = true;
		// Delete removes every selected actor by the name in column 0 and rebuilds the table;
		// Enter appends a placeholder row with an inline text field for a new actor.
		userlist.addKeyListener(new KeyAdapter2() {
			@Override
			public void keyTyped(final KeyEvent e) {
				switch(e.character)
				{
				case SWT.DEL:
					TableItem[] selections = userlist.getSelection();
					for(TableItem selection: selections)
					{
						SydebexGame.removeActor(selection.getText(0));
					}
					refreshUserList();
					break;
				case SWT.CR:
					// Enter in the field calls addActor; on success the field is disposed and
					// refreshUserList rebuilds all rows, replacing the placeholder. When addActor
					// returns false the field stays open for correction. Escape or losing focus
					// discards both the row and the field.
					final TableItem item = new TableItem(userlist, SWT.NONE);
					final Text text = new Text(userlist, SWT.NONE);
					text.setText(strings.getString("userlist.defaultName"));
					text.addKeyListener(new KeyAdapter2() {
						@Override
						public void keyTyped(KeyEvent e) {
							switch(e.character)
							{
							case SWT.CR:
								boolean result = SydebexGame.addActor(text.getText(), null);
								if(result)
								{
									text.dispose();
									refreshUserList();
								}
								break;
							case SWT.ESC:
								item.dispose();
								text.dispose();
								break;
							}
						}
					});
					text.addFocusListener(new FocusAdapter() {
						public void focusLost(FocusEvent e) {
							item.dispose();
							text.dispose();
						}
					});
			
					tableeditor.setEditor(text, item, 0);
					text.setFocus();
					text.selectAll();
					break;
				}
			}
		});
		// A double-click with no selected row opens the same new-actor editor. Otherwise the
		// clicked cell is found and an editor opens for that column only: a text field for the
		// name, or read-only combos for role and state.
		userlist.addMouseListener(new MouseAdapter(){
		public void mouseDoubleClick(final MouseEvent e)
			{
				final int index = userlist.getSelectionIndex();
				if(index == -1){
					final TableItem item = new TableItem(userlist, SWT.NONE);
					final Text text = new Text(userlist, SWT.NONE);
					text.setText(strings.getString("userlist.defaultName"));
					text.addKeyListener(new KeyAdapter2() {
						@Override
						public void keyTyped(KeyEvent e) {
							switch(e.character)
							{
							case SWT.CR:
								boolean result = SydebexGame.addActor(text.getText(), null);
								if(result)
								{
									text.dispose();
								}
								break;
							case SWT.ESC:
								item.dispose();
								text.dispose();
								break;
							}
						}
					});
					text.addFocusListener(new FocusAdapter() {
						public void focusLost(FocusEvent e) {
							item.dispose();
							text.dispose();
						}
					});
			
					tableeditor.setEditor(text, item, 0);
					text.setFocus();
					text.selectAll();
					return;
				}
				userlist.setSelection(new int[0]);
				final TableItem item = userlist.getItem(index);
				Point point = new Point(e.x, e.y);
				// Each column's cell bounds in the selected row are tested against the click
				// point, so only the cell actually clicked opens an editor.
				for (int i = 0; i < userlist.getColumnCount(); i++)
				{
					if (item.getBounds(i).contains(point))
					{
						final int column = i;
						switch(column)
						{
							case 0:
							{
								final Text text = new Text(userlist, SWT.NONE);
								// The actor is looked up by the name shown in the row; if none
								// matches, the editor is discarded without editing.
								final GroovyObject actor = SydebexGame.getActor(item.getText(i));
								if(actor == null)
								{
									text.dispose();
									return;
								}
								
								text.setText(item.getText(i));
								text.addKeyListener(new KeyAdapter2() {
									@Override
									public void keyTyped(KeyEvent e) {
										switch(e.character)
										{
										case SWT.CR:
											// The typed name is normalized by formatName. An empty
											// result keeps the field open, an unchanged name just
											// closes it, and a duplicate keeps it open. On success
											// the actor's name property is set directly and a log
											// line is added; the row text changes when that line
											// reaches UpdateWidget, which rebuilds the table.
											String newname = SydebexGame.formatName(text.getText());
											if(newname.isEmpty())
											{
												return;
											}
											if(newname.equals((String)actor.getProperty("name")))
											{
												text.dispose();
												return;
											}
				
											if(!SydebexGame.checkNameDuplication(newname))
											{
												actor.setProperty("name", newname);
												text.dispose();
												SydebexGame.addLog(strings.getString("userlist.nameChanged", actor.getProperty("name")));
											}
											break;
										case SWT.ESC:
											text.dispose();
											break;
										}
									}
								});
								text.addFocusListener(new FocusAdapter() {
									public void focusLost(FocusEvent e) {
										text.dispose();
									}
								});
			
								tableeditor.setEditor(text, item, column);
								text.setFocus();
								text.selectAll();
								break;
							}
							case 1:
							{
								// Lists the alias of every role name and preselects the actor's
								// current alias. Enter maps the chosen alias back to a role name
								// and class and passes the class to setRole.
								final Combo combo = new Combo(userlist, SWT.READ_ONLY);
								final GroovyObject actor = SydebexGame.getActor(item.getText(0));
								if(actor == null)
								{
									combo.dispose();
									return;
								}
								ArrayList<String> roles = SydebexGame.getRoleNames();
								for(Iterator<String> iter = roles.iterator(); iter.hasNext();)
								{
									String rolename = iter.next();
									combo.add(SydebexGame.getAlias(rolename));
								}
								combo.setText(SydebexGame.getAlias(SydebexGame.getRoleName(actor)));
								combo.setVisibleItemCount(10);
								combo.addKeyListener(new KeyAdapter2() {
									@Override
									public void keyTyped(KeyEvent e) {
										switch(e.character)
										{
										case SWT.CR:
											String rolename = SydebexGame.getRoleNamebyAlias(combo.getText());
											Class role = SydebexGame.getRole(rolename);
											Object[] args = {role};
											// If setRole throws InvokerInvocationException or
											// MissingMethodException, the same class is passed to
											// setRoll, so actors whose script defines that method
											// instead are handled too.
											try {
												actor.invokeMethod("setRole", args);
											} catch (InvokerInvocationException ex) {
												actor.invokeMethod("setRoll", args);
											} catch (MissingMethodException ex) {
												actor.invokeMethod("setRoll", args);
											}
											combo.dispose();
											SydebexGame.addLog(strings.getString("userlist.roleChanged", actor.getProperty("name")));
											break;
										case SWT.ESC:
											combo.dispose();
											break;
										}
									}
								});
								combo.addFocusListener(new FocusAdapter() {
									public void focusLost(FocusEvent e) {
										combo.dispose();
									}
								});
			
								tableeditor.setEditor(combo, item, column);
								combo.setFocus();
								
								break;
							}
							case 2:
							{
								final Combo combo = new Combo(userlist, SWT.READ_ONLY);
								final GroovyObject actor = SydebexGame.getActor(item.getText(0));
								if(actor == null)
								{
									combo.dispose();
									return;
								}
								ArrayList<String> states = SydebexGame.getStateNames();
								for(Iterator<String> iter = states.iterator(); iter.hasNext();)
								{
									combo.add(iter.next());
								}
								// The current state object is read from the actor's state property
								// and its name preselected; Enter looks up the state object by the
								// chosen name and assigns it.
								combo.setText((String)((GroovyObject)actor.getProperty("state")).getProperty("name"));
								combo.setVisibleItemCount(10);
								combo.addKeyListener(new KeyAdapter2() {
									@Override
									public void keyTyped(KeyEvent e) {
										switch(e.character)
										{
										case SWT.CR:
											GroovyObject state = SydebexGame.getState(combo.getText());
											actor.setProperty("state", state);
											combo.dispose();
											SydebexGame.addLog(strings.getString("userlist.stateChanged", actor.getProperty("name")));
											break;
										case SWT.ESC:
											combo.dispose();
											break;
										}
									}
								});
								combo.addFocusListener(new FocusAdapter() {
									public void focusLost(FocusEvent e) {
										combo.dispose();
									}
								});
			
								tableeditor.setEditor(combo, item, column);
								combo.setFocus();
								break;
							}
						}
					}
				}
			}
		});
		
		// Popup menu for the table: copy the notice log of one actor, pick a random entry among
		// several, or remove the selection.
		Menu menu = new Menu(mainwindow, SWT.POP_UP);
		
		final MenuItem copyNotice = setMenuText(new MenuItem(menu, SWT.PUSH), "context.copyNotice");
		copyNotice.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = userlist.getSelection();
				if (items != null && items.length > 0) {
					// Calls copynoticelog on the actor named in the first selected row.
					SydebexGame.getActor(items[0].getText(0)).invokeMethod("copynoticelog", new Object[0]);
				}
			}
		});
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		final MenuItem random = setMenuText(new MenuItem(menu, SWT.PUSH), "context.random");
		random.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = userlist.getSelection();
				MessageBox msg = new MessageBox(mainwindow, SWT.OK);
				msg.setText(strings.getString("context.random"));
				// The index is (current millis + free memory) modulo the number of selected rows.
				// Example: three rows and a sum of 1000000007 give remainder 2, so the third
				// selected row's first-column text is shown.
				msg.setMessage(strings.getString("random.result", items[(int)(((System.currentTimeMillis() + Runtime.getRuntime().freeMemory()) % items.length))].getText()));
				msg.open();
			}
		});
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		final MenuItem remove = setMenuText(new MenuItem(menu, SWT.PUSH), "context.removeEntry");
		remove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MessageBox msg = new MessageBox(mainwindow, SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
				msg.setText(strings.getString("context.removeEntry"));
				msg.setMessage(strings.getString("removeEntry.confirm"));
				if (msg.open() == SWT.OK) {
					TableItem[] selections = userlist.getSelection();
					for(TableItem selection: selections)
					{
						SydebexGame.removeActor(selection.getText(0));
					}
					refreshUserList();
				}
			}
		});
		
		// With one row selected, only copyNotice is enabled; with several, only random; remove
		// stays enabled either way. With nothing selected the menu is hidden as soon as it
		// appears.
		menu.addMenuListener(new MenuListener() {
			public void menuShown(MenuEvent e) {
				if (userlist.getSelectionCount() > 0) {
					if (userlist.getSelectionCount() > 1) {
						copyNotice.setEnabled(false);
						random.setEnabled(true);
					} else {
						copyNotice.setEnabled(true);
						random.setEnabled(false);
					}
				} else {
					menu.setVisible(false);
				}
			}
			public void menuHidden(MenuEvent e) {}
		});
		
		userlist.setMenu(menu);
	}
	/**
	 * Rebuilds every row from SydebexGame.getActorsData and must run on the UI thread. A row whose
	 * first element is an Integer uses it as the status value and shows the rest; otherwise all
	 * elements are shown and element 3 is the status. Example: [40, "a", "b", "c"] shows a, b, c
	 * and, since 40 < 51, gets deadColor.
	 */
	public static void refreshUserList() {
		userlist.removeAll();
		ArrayList<ArrayList<Object>> actors = SydebexGame.getActorsData();
		String[] data;
		for(Iterator<ArrayList<Object>> iter = actors.iterator(); iter.hasNext();){
			ArrayList<Object> obj = iter.next();
			if(obj.get(0) instanceof Integer)
			{
				data = new String[obj.size()-1];
				for(int i = 0; i < data.length; i++)
				{
					data[i] = String.valueOf(obj.get(i+1));
				}
				TableItem item = new TableItem(userlist, SWT.NONE);
				item.setText(data);
				if((Integer)obj.get(0) < 51){
					item.setBackground(deadColor);
				}
				continue;
			}
			data = new String[obj.size()];
			for(int i = 0; i < data.length; i++)
			{
				data[i] = String.valueOf(obj.get(i));
			}
			TableItem item = new TableItem(userlist, SWT.NONE);
			item.setText(data);
			if((Integer)obj.get(3) < 51){
				item.setBackground(deadColor);
			}
		}
	}
	/**
	 * Starts an Update thread bound to the current main window; when that window is disposed on a
	 * locale change, the thread's loop ends and the rebuilt window starts its own.
	 */
	private static void makeLog() {
		logText = new StyledText(mainsash, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		logText.setEditable(false);
		
		updatethread = new Update(mainwindow);
		updatethread.start();
	}
	/**
	 * Background poller. Each 100 ms pass advances the countdown clock, forwards new log lines and
	 * queues a timer-button sync, all as runnables given to display.asyncExec so widgets are only
	 * touched on the UI thread. It stops when its window is disposed.
	 */
	private static class Update extends Thread{
		/**
		 * Lines already forwarded; its size is the index of the first new line in SydebexGame.log.
		 */
		ArrayList<String> log;
		/**
		 * time collects milliseconds while counting down; every 500 ms raises tick, and every
		 * second tick queues a CountDown, so the clock moves once per second. Only 500 ms is taken
		 * per pass, so time lost to a slow pass is caught up over the following passes.
		 */
		long time;
		long tick;
		Shell parentwindow;
		
		public Update(Shell window){
			parentwindow = window;
			log = new ArrayList<String>();
			countdown = false;
			time = 0;
			tick = 0;
		}
		synchronized public void run(){
			try{
				long now;
				long before = 0;
				String br = System.getProperty("line.separator");
				while(!parentwindow.isDisposed())
				{
					now = System.currentTimeMillis();
					if(countdown)
					{
						time += now - before;
						if (time >= 500) {
							time -= 500;
							if (++tick > 1) {
								tick -= 2;
								display.asyncExec(new CountDown());
							}
						}
					}
					before = now;
					// The game log is read while holding its monitor, so writers that also lock it
					// cannot change it mid-loop. Each new line is queued as its own UpdateWidget
					// with the platform line separator appended.
					synchronized(SydebexGame.log){
						for(int i = log.size(); i < SydebexGame.log.size(); i++){
							display.asyncExec(new UpdateWidget(SydebexGame.log.get(i) + br));
							log.add(SydebexGame.log.get(i));
						}
					}
					display.asyncExec(new UpdateTimerButton());
					sleep(100);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Like the other nested Thread subclasses here, it is only passed to asyncExec, which
		 * calls run on the UI thread; it is not started as a thread.
		 */
		class UpdateTimerButton extends Thread{
			public void run(){
				if(!parentwindow.isDisposed())
				{
					timerButton.setSelection(countdown);
				}
			}
		}
		/**
		 * Inserts at offset 0, so the newest line appears at the top of the log, then rebuilds the
		 * table so actor changes behind the line show up.
		 */
		class UpdateWidget extends Thread{
			String message;
			public UpdateWidget(String message){
				this.message = message;
			}
			public void run(){
				if(!parentwindow.isDisposed())
				{
					logText.setCaretOffset(0);
					logText.insert(message);
					refreshUserList();
				}
			}
		}
		/**
		 * Moves the clock back one second; at 0:00 it clears countdown without notifying. Example:
		 * 1:00 becomes 0:59, and since sec is 59 a minutes notice with min + 1 = 1 is sent; 0:21
		 * becomes 0:20 and a seconds notice is sent; 0:01 becomes 0:00 and both the seconds and
		 * time-up notices are sent.
		 */
		class CountDown extends Thread{
			public void run(){
				if(!parentwindow.isDisposed())
				{
					int min = timerMinute.getSelection();
					int sec = timerSecond.getSelection();
					if(sec == 0)
					{
						if(min == 0)
						{
							countdown = false;
							return;
						}
						min--;
						sec = 59;
					}else{
						sec--;
					}
					timerMinute.setSelection(min);
					timerSecond.setSelection(sec);
					boolean notifying = true;
					// The script's timerCounted(min, sec) may return false to suppress notices; if
					// the method is missing or throws one of these two exceptions, notifying stays
					// true.
					try {
						notifying = (Boolean)SydebexGame.gameObject.invokeMethod("timerCounted", new Object[]{min, sec});
					} catch (InvokerInvocationException e) {
					} catch (MissingMethodException e) {}
					if(notifying)
					{
						if(sec == 59)
						{
							SydebexSkype.noticeAll(strings.getString("notice.timer.minutes", min + 1));
						}else if(min == 0 && sec % 10 == 0){
							SydebexSkype.noticeAll(strings.getString("notice.timer.seconds", sec));
							if(sec == 0)
							{
								SydebexSkype.noticeAll(strings.getString("notice.timer.timeup"));
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Can be called from any thread: the clipboard write and the history entry are queued to the
	 * UI thread.
	 */
	public static void copyClipboard(final String message) {
		display.asyncExec(new Thread() {
			public void run() {
				clipboard.setContents(
					new Object[]{message},
					new Transfer[]{TextTransfer.getInstance()}
				);
				addClipboardHistory(message);
			}
		});
	}
	/**
	 * Records the game's day and time index with the text, then refreshes the history window if it
	 * is open.
	 */
	private static void addClipboardHistory(String message) {
		clipboardHistory.add(new Object[] {
			SydebexGame.day, SydebexGame.time,
			message
		});
		refreshClipboardHistoryList();
	}
	/**
	 * Appends a column and returns its index; with only the three fixed columns the first added
	 * column gets index 3. The table is rebuilt only once a game object exists.
	 */
	public static int addColumn(String name, int width) {
		TableColumn column = new TableColumn(userlist, SWT.LEFT);
		column.setText(name);
		column.setWidth(width);
		if (SydebexGame.gameObject != null) {
			refreshUserList();
		}
		return userlist.getColumnCount() - 1;
	}
	/**
	 * Indices 0 to 2 are the fixed columns and are ignored; any higher index is disposed.
	 */
	public static void removeColumn(int index) {
		if (index > 2) {
			userlist.getColumn(index).dispose();
			if (SydebexGame.gameObject != null) {
				refreshUserList();
			}
		}
	}
	/**
	 * Disposes every column from index 3 on, leaving the fixed three.
	 */
	public static void removeAllColumns() {
		TableColumn[] columns = userlist.getColumns();
		for (int i = 3; i < columns.length; i++) {
			columns[i].dispose();
		}
		if (SydebexGame.gameObject != null) {
			refreshUserList();
		}
	}
	/**
	 * Start-of-game dialog inside a vertical scroller. Its four groups are role counts, role
	 * exclusions, first victim and game options. OK writes all of them back to the roles and the
	 * game, then deals roles and starts waiting for targets.
	 */
	public static void makeDialogStartGame() {
		final Shell dialog = makeDialog(strings.getString("startGame.title"), mainwindow);
		final ScrolledComposite scrolled = new ScrolledComposite(dialog, SWT.V_SCROLL);
		final Composite container = new Composite(scrolled, SWT.NONE);
		container.setLayout(new GridLayout(1, true));
		scrolled.setContent(container);
		scrolled.setExpandHorizontal(true);
		scrolled.getVerticalBar().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				switch (event.detail) {
					case SWT.ARROW_UP:
						scrolled.getVerticalBar().setIncrement(-15);
						break;
					case SWT.ARROW_DOWN:
						scrolled.getVerticalBar().setIncrement(15);
						break;
				}
			}
		});
		
		Group group = new Group(container, SWT.NONE);
		group.setText(strings.getString("startGame.cast"));
		ArrayList<Class> roles = SydebexGame.getRoles();
		// At most eight role spinners per row; 5 roles give one row of 5 and 11 roles give rows of
		// 8 and 3.
		if(roles.size() < 8)
		{
			group.setLayout(new GridLayout(roles.size(), false));
		}else{
			group.setLayout(new GridLayout(8, false));
		}
		// The first role's spinner is a one-slot array so the listener can read and set it. It is
		// disabled and shows the remainder, actor count minus the other spinners, with a minimum
		// of -99 so over-assignment shows as a negative number that OK refuses.
		final Spinner[] firstspin = new Spinner[1];
		final HashMap<Class, Spinner> spins = new HashMap<Class, Spinner>();
		int number = SydebexGame.getActors().size();
		boolean first = false;
		Spinner spin;
		Method method;
		Class role;
		Iterator<Class> iter = roles.iterator();
		final ModifyListener spinModify = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					int sum = 0;
					for (Iterator<Class> iter = spins.keySet().iterator(); iter.hasNext();) {
						sum += spins.get(iter.next()).getSelection();
					}
					firstspin[0].setSelection(SydebexGame.getActors().size() - sum);
				} catch (StackOverflowError er) {
					er.printStackTrace();
				}
			}
		};
		while(iter.hasNext())
		{
			Group minigroup = new Group(group, SWT.NONE);
			minigroup.setLayout(new FillLayout());
			role = iter.next();
			try {
				// A throwaway instance is created only to read the role name; the default count
				// comes from getJustnumber called with the number of actors.
				String rolename = SydebexGame.getRoleName((GroovyObject)role.newInstance());
				minigroup.setText(SydebexGame.getAlias(rolename));
				spin = new Spinner(minigroup, SWT.BORDER);
				method = role.getMethod("getJustnumber", Object.class);
				spin.setSelection((Integer)(method.invoke(role, number)));
				// The first role is not put into spins, so no listener is attached to it and
				// setNumber is not called for it on OK.
				if(!first)
				{
					spin.setEnabled(false);
					spin.setMinimum(-99);
					firstspin[0] = spin;
					first = true;
					continue;
				}
				spin.addModifyListener(spinModify);
				spins.put(role, spin);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The remainder is computed once here, because the listener is attached only after each
		// spinner's initial value. Example: 9 actors and other defaults 2, 1 and 1 give 9 - 4 = 5.
		int sum = 0;
		for (Iterator<Class> miniiter = spins.keySet().iterator(); miniiter.hasNext();) {
			Spinner spin2 = spins.get(miniiter.next());
			sum += Integer.valueOf(spin2.getText());
		}
		firstspin[0].setSelection(SydebexGame.getActors().size() - sum);
		
		Group group2 = new Group(container, SWT.NONE);
		group2.setText(strings.getString("startGame.option"));
		group2.setLayout(new GridLayout(2, false));
		group2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final HashMap<Class, Button> checks = new HashMap<Class, Button>();
		Iterator<Class> iter2 = roles.iterator();
		first = false;
		// The first role is skipped again; every other role whose isInvisible returns false gets
		// an exclude check box, initialised from getBite on a fresh instance.
		while(iter2.hasNext())
		{
			role = iter2.next();
			if(!first)
			{
				first = true;
				continue;
			}
			try {
				method = role.getMethod("isInvisible");
				if(!((Boolean)method.invoke(role)).booleanValue())
				{
					Button button = new Button(group2, SWT.CHECK);
					button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					String rolename = SydebexGame.getRoleName((GroovyObject)role.newInstance());
					button.setText(strings.getString("startGame.exclude", SydebexGame.getAlias(rolename)));
					button.setSelection(((Boolean)((GroovyObject)role.newInstance()).invokeMethod("getBite", new Object[0])).booleanValue());
					checks.put(role, button);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Group group3 = new Group(container, SWT.NONE);
		group3.setText(strings.getString("startGame.firstVictim"));
		group3.setLayout(new FillLayout());
		final Combo combo = new Combo(group3, SWT.READ_ONLY);
		combo.setVisibleItemCount(5);
		// A copy of the actor list is sorted by name with a primary-strength collator for the
		// current locale, which ignores case and accent differences; the game's own list keeps its
		// order.
		ArrayList<Object> actors = (ArrayList<Object>)SydebexGame.getActors().clone();
		final Collator collator = Collator.getInstance(SydebexLocalization.getLocale());
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(actors, new Comparator<Object>() {
			public int compare(Object actor1, Object actor2) {
				return collator.compare(((GroovyObject)actor1).getProperty("name"), ((GroovyObject)actor2).getProperty("name"));
			}
		});
		GroovyObject actor;
		Iterator<Object> iter3 = actors.iterator();
		while(iter3.hasNext())
		{
			actor = (GroovyObject)iter3.next();
			combo.add((String)actor.getProperty("name"));
		}
		
		Group group4 = new Group(container, SWT.NONE);
		{
			GridLayout optLayout = new GridLayout(2, true);
			optLayout.horizontalSpacing = 15;
			group4.setLayout(optLayout);
		}
		group4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group4.setText(strings.getString("startGame.gameOption"));
		// Each option is [label, property name, type name, optional map of display text to value].
		// Only Integer, Boolean and String types get a widget, and each widget is recorded as
		// [type, property, control] plus the map when present, which OK uses to tell combos apart
		// by size.
		ArrayList<ArrayList<Object>> options = SydebexGame.getOptionList();
		final ArrayList<ArrayList<Object>> widgets = new ArrayList<ArrayList<Object>>();
		Iterator<ArrayList<Object>> iter4 = options.iterator();
		while (iter4.hasNext()) {
			ArrayList<Object> option = iter4.next();
			if (((String)option.get(2)).equals("Integer") || ((String)option.get(2)).equals("Boolean") || ((String)option.get(2)).equals("String")) {
				Composite composite = new Composite(group4, SWT.NONE);
				composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GridLayout layout = new GridLayout(2, false);
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				composite.setLayout(layout);
				Label label = new Label(composite, SWT.NONE);
				label.setText((String)option.get(0));
				label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				if (option.size() > 3) {
					Combo combo2 = new Combo(composite, SWT.READ_ONLY);
					HashMap<String, Object> list = (HashMap<String, Object>)option.get(3);
					Iterator<String> iter5 = list.keySet().iterator();
					Object value = SydebexGame.getProperty((String)option.get(1));
					boolean first2 = true;
					while (iter5.hasNext()) {
						String key = iter5.next();
						combo2.add(key);
						// The first key is selected as a fallback, then replaced by the key whose
						// value equals the current property; the map's iteration order decides
						// which key is first.
						if (first2 || list.get(key).equals(value)) {
							combo2.setText(key);
						}
						first2 = false;
					}
					ArrayList<Object> widget = new ArrayList<Object>();
					widget.add(option.get(2));
					widget.add(option.get(1));
					widget.add(combo2);
					widget.add(list);
					widgets.add(widget);
				} else {
					if (((String)option.get(2)).equals("Integer")) {
						Spinner spin2 = new Spinner(composite, SWT.BORDER);
						spin2.setSelection((Integer)SydebexGame.getProperty((String)option.get(1)));
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(spin2);
						widgets.add(widget);
					} else if (((String)option.get(2)).equals("Boolean")) {
						Button btn = new Button(composite, SWT.CHECK);
						btn.setSelection((Boolean)SydebexGame.getProperty((String)option.get(1)));
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(btn);
						widgets.add(widget);
					} else if (((String)option.get(2)).equals("String")) {
						Text txtbox = new Text(composite, SWT.BORDER | SWT.SINGLE);
						txtbox.setText((String)SydebexGame.getProperty((String)option.get(1)));
						GridData txtlayout = new GridData();
						txtlayout.widthHint = 90;
						txtbox.setLayoutData(txtlayout);
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(txtbox);
						widgets.add(widget);
					}
				}
			}
		}

		Button[] buttons = makeButtons(new String[]{
			strings.getString("dialog.ok"),
			strings.getString("dialog.cancel")
		}, dialog);
		buttons[0].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// OK does nothing while the remainder is negative or no first victim is chosen.
				if(firstspin[0].getSelection() < 0) return;
				if(combo.getSelectionIndex() < 0) return;
				
				Method method;
				Class role;
				Iterator<Class> iter = spins.keySet().iterator();
				while(iter.hasNext())
				{
					role = iter.next();
					try
					{
						method = role.getMethod("setNumber", Object.class);
						method.invoke(role, spins.get(role).getSelection());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				Iterator<Class> iter2 = checks.keySet().iterator();
				while(iter2.hasNext())
				{
					role = iter2.next();
					try
					{
						method = role.getMethod("setBite", Object.class);
						method.invoke(role, checks.get(role).getSelection());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				Iterator<ArrayList<Object>> iter3 = widgets.iterator();
				while (iter3.hasNext()) {
					ArrayList<Object> widget = iter3.next();
					if (widget.size() > 3) {
						SydebexGame.setProperty((String)widget.get(1), ((HashMap<String, Object>)widget.get(3)).get(((Combo)widget.get(2)).getText()));
					} else {
						if (((String)widget.get(0)).equals("Integer")) {
							SydebexGame.setProperty((String)widget.get(1), ((Spinner)widget.get(2)).getSelection());
						} else if (((String)widget.get(0)).equals("Boolean")) {
							SydebexGame.setProperty((String)widget.get(1), ((Button)widget.get(2)).getSelection());
						} else if (((String)widget.get(0)).equals("String")) {
							SydebexGame.setProperty((String)widget.get(1), ((Text)widget.get(2)).getText());
						}
					}
				}
				
				// Copies from an earlier game are dropped from the history before the new game
				// starts.
				clipboardHistory.clear();
				refreshClipboardHistoryList();
				SydebexGame.setFirstVictim(SydebexGame.getActor(combo.getText()));
				SydebexGame.dealRoles();
				// If noticeRoles throws InvokerInvocationException or MissingMethodException,
				// noticeRolls is called instead.
				try {
					SydebexGame.invokeMethod("noticeRoles", new Object[0]);
				} catch (InvokerInvocationException ex) {
					SydebexGame.invokeMethod("noticeRolls", new Object[0]);
				} catch (MissingMethodException ex) {
					SydebexGame.invokeMethod("noticeRolls", new Object[0]);
				}
				SydebexSkype.waitTarget();
				dialog.dispose();
			}
		});
		buttons[1].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
		
		// The first pack records the whole dialog height as mheight. With vertical expansion on
		// and a second pack, a scroller taller than the monitor height minus mheight is capped;
		// e.g. monitor 1000, mheight 600 and scroller 700 give a 400-pixel scroller. The dialog is
		// then limited to the monitor height and the button row is moved to the bottom.
		dialog.pack();
		Rectangle monitor = dialog.getParent().getMonitor().getClientArea();
		int mheight = dialog.getSize().y;
		scrolled.setExpandVertical(true);
		dialog.pack();
		Point dialogSize = dialog.getSize();
		Point scrolledSize = scrolled.getSize();
		if (scrolledSize.y > monitor.height - mheight) {
			scrolled.setMinHeight(Math.min(scrolledSize.y, monitor.height - mheight));
			scrolled.setExpandVertical(false);
			dialog.pack();
			dialog.setSize(dialog.getSize().x, Math.min(dialogSize.y, monitor.height));
			scrolled.setSize(scrolledSize.x, Math.min(scrolledSize.y, monitor.height - mheight));
			// Child 0 is the scroller and child 1 the button row added by makeButtons.
			dialog.getChildren()[1].setLocation(
				dialog.getChildren()[1].getLocation().x,
				dialog.getClientArea().height - dialog.getChildren()[1].getSize().y - ((GridLayout)dialog.getLayout()).verticalSpacing
			);
		}
		setLocationToCenterParent(dialog);
		dialog.open();
	}
	/**
	 * Same option widgets as in the start dialog, without the cast groups; OK writes the
	 * properties back and rebuilds the table, and the same height capping applies.
	 */
	public static void makeDialogChangeGameOption() {
		final Shell dialog = makeDialog(strings.getString("gameOptions.title"), mainwindow);
		dialog.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		final ScrolledComposite scrolled = new ScrolledComposite(dialog, SWT.V_SCROLL);
		final Composite container = new Composite(scrolled, SWT.NONE);
		container.setLayout(new GridLayout(1, true));
		scrolled.setContent(container);
		scrolled.setExpandHorizontal(true);
		ArrayList<ArrayList<Object>> options = SydebexGame.getOptionList();
		final ArrayList<ArrayList<Object>> widgets = new ArrayList<ArrayList<Object>>();
		Iterator<ArrayList<Object>> iter = options.iterator();
		while (iter.hasNext()) {
			ArrayList<Object> option = iter.next();
			if (((String)option.get(2)).equals("Integer") || ((String)option.get(2)).equals("Boolean") || ((String)option.get(2)).equals("String")) {
				Composite composite = new Composite(container, SWT.NONE);
				composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GridLayout layout = new GridLayout(2, false);
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				composite.setLayout(layout);
				Label label = new Label(composite, SWT.NONE);
				label.setText((String)option.get(0));
				label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				if (option.size() > 3) {
					Combo combo = new Combo(composite, SWT.READ_ONLY);
					HashMap<String, Object> list = (HashMap<String, Object>)option.get(3);
					Iterator<String> iter2 = list.keySet().iterator();
					Object value = SydebexGame.getProperty((String)option.get(1));
					boolean first = true;
					while (iter2.hasNext()) {
						String key = iter2.next();
						combo.add(key);
						if (first || list.get(key).equals(value)) {
							combo.setText(key);
						}
						first = false;
					}
					ArrayList<Object> widget = new ArrayList<Object>();
					widget.add(option.get(2));
					widget.add(option.get(1));
					widget.add(combo);
					widget.add(list);
					widgets.add(widget);
				} else {
					if (((String)option.get(2)).equals("Integer")) {
						Spinner spin = new Spinner(composite, SWT.BORDER);
						spin.setSelection((Integer)SydebexGame.getProperty((String)option.get(1)));
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(spin);
						widgets.add(widget);
					} else if (((String)option.get(2)).equals("Boolean")) {
						Button btn = new Button(composite, SWT.CHECK);
						btn.setSelection((Boolean)SydebexGame.getProperty((String)option.get(1)));
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(btn);
						widgets.add(widget);
					} else if (((String)option.get(2)).equals("String")) {
						Text txtbox = new Text(composite, SWT.BORDER | SWT.SINGLE);
						txtbox.setText((String)SydebexGame.getProperty((String)option.get(1)));
						GridData txtlayout = new GridData();
						txtlayout.widthHint = 90;
						txtbox.setLayoutData(txtlayout);
						ArrayList<Object> widget = new ArrayList<Object>();
						widget.add(option.get(2));
						widget.add(option.get(1));
						widget.add(txtbox);
						widgets.add(widget);
					}
				}
			}
		}
		
		Button[] buttons = makeButtons(new String[]{
			strings.getString("dialog.ok"),
			strings.getString("dialog.cancel")
		}, dialog);
		buttons[0].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Iterator<ArrayList<Object>> iter = widgets.iterator();
				while (iter.hasNext()) {
					ArrayList<Object> widget = iter.next();
					if (widget.size() > 3) {
						SydebexGame.setProperty((String)widget.get(1), ((HashMap<String, Object>)widget.get(3)).get(((Combo)widget.get(2)).getText()));
					} else {
						if (((String)widget.get(0)).equals("Integer")) {
							SydebexGame.setProperty((String)widget.get(1), ((Spinner)widget.get(2)).getSelection());
						} else if (((String)widget.get(0)).equals("Boolean")) {
							SydebexGame.setProperty((String)widget.get(1), ((Button)widget.get(2)).getSelection());
						} else if (((String)widget.get(0)).equals("String")) {
							SydebexGame.setProperty((String)widget.get(1), ((Text)widget.get(2)).getText());
						}
					}
				}
				
				refreshUserList();
				dialog.dispose();
			}
		});
		buttons[1].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
		
		dialog.pack();
		Rectangle monitor = dialog.getParent().getMonitor().getClientArea();
		int mheight = dialog.getSize().y;
		scrolled.setExpandVertical(true);
		dialog.pack();
		Point dialogSize = dialog.getSize();
		Point scrolledSize = scrolled.getSize();
		if (scrolledSize.y > monitor.height - mheight) {
			scrolled.setMinHeight(Math.min(scrolledSize.y, monitor.height - mheight));
			scrolled.setExpandVertical(false);
			dialog.pack();
			dialog.setSize(dialog.getSize().x, Math.min(dialogSize.y, monitor.height));
			scrolled.setSize(scrolledSize.x, Math.min(scrolledSize.y, monitor.height - mheight));
			dialog.getChildren()[1].setLocation(
				dialog.getChildren()[1].getLocation().x,
				dialog.getClientArea().height - dialog.getChildren()[1].getSize().y - ((GridLayout)dialog.getLayout()).verticalSpacing
			);
		}
		setLocationToCenterParent(dialog);
		dialog.open();
	}
	/**
	 * Centres the window over its parent, then pushes it inside the parent's monitor area.
	 * Example: parent at (100,100) sized 800x600 and a 400x300 dialog give (300,250). It needs the
	 * final size, so callers pack first.
	 */
	public static void setLocationToCenterParent(Shell window) {
		Rectangle monitor = window.getParent().getMonitor().getClientArea();
		Rectangle pBounds = window.getParent().getBounds();
		Point cSize = window.getSize();
		int left, top;
		left = pBounds.x + (pBounds.width - cSize.x) / 2;
		top = pBounds.y + (pBounds.height - cSize.y) / 2;
		if (left < monitor.x) {
			left = monitor.x;
		} else if (left + cSize.x > monitor.x + monitor.width) {
			left = monitor.x + monitor.width - cSize.x;
		}
		if (top < monitor.y) {
			top = monitor.y;
		} else if (top + cSize.y > monitor.y + monitor.height) {
			top = monitor.y + monitor.height - cSize.y;
		}
		window.setLocation(left, top);
	}
	/**
	 * Asks each actor for getCommands(actors) and adds a label and an editable combo for each
	 * actor with a non-empty list. Rows fill ten per column, then a new column composite starts. n
	 * is reset only just before a row is added, so it ends at 0 only when no actor had commands,
	 * and then the dialog is dropped.
	 */
	public static void makeDialogCommands() {
		Shell dialog = makeDialog(strings.getString("commands.title"), mainwindow);
		ArrayList<Object> actors = SydebexGame.getActors();
		Composite composite = new Composite(dialog, SWT.NONE);
		
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		final Collator collator = Collator.getInstance(SydebexLocalization.getLocale());
		collator.setStrength(Collator.PRIMARY);
		Comparator<Object> comparator = new Comparator<Object>() {
			public int compare(Object str1, Object str2) {
				return collator.compare(String.valueOf(str1), String.valueOf(str2));
			}
		};
		final HashMap<Object, Combo> combos = new HashMap<Object, Combo>();
		int n = 0;
		
		Composite column = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		column.setLayout(layout);
		for (int i = 0; i < actors.size(); i++) {
			GroovyObject actor = (GroovyObject)actors.get(i);
			ArrayList<Object> commands = (ArrayList<Object>)actor.invokeMethod("getCommands", new Object[]{actors});
			if (!commands.isEmpty()) {
				if (n > 9) {
					n = 0;
					column = new Composite(composite, SWT.NONE);
					column.setLayout(layout);
				}
				Label label = new Label(column, SWT.NONE);
				label.setText((String)actor.getProperty("name"));
				Combo combo = new Combo(column, SWT.NONE);
				combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				for (Iterator<Object> iter = commands.iterator(); iter.hasNext();) {
					String command = (String)iter.next();
					combo.add(command);
				}
				combos.put(actor, combo);
				n++;
			}
		}
		if (n == 0) {
			dialog.dispose();
			return;
		}
		Button[] buttons = makeButtons(new String[]{
			strings.getString("dialog.ok"),
			strings.getString("dialog.cancel")
		}, dialog, false);
		buttons[0].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Text is split at its first '@' or full-width '＠': "a@b" sends group 1 "a" and
				// group 2 "b" along with the actor's name. Only combos whose selection is a list
				// item are sent, and text without the separator is skipped.
				Pattern pattern = Pattern.compile("(.+?)[＠@](.*)");
				Matcher matcher;
				Iterator<Object> iter = combos.keySet().iterator();
				while (iter.hasNext()) {
					GroovyObject actor = (GroovyObject)iter.next();
					if (combos.get(actor).getSelectionIndex() > -1) {
						matcher = pattern.matcher(combos.get(actor).getText());
						if (matcher.matches()) {
							SydebexGame.sendMessage((String)actor.getProperty("name"), matcher.group(1), matcher.group(2));
						}
					}
				}
				// The location is kept before disposal so the next dialog reopens there. The step
				// logic then repeats the step button's, except that Cancel always reopens this
				// dialog.
				commandsLocation = dialog.getLocation();
				dialog.dispose();
				if (!SydebexGame.checkStep()) {
					makeDialogCommands();
					return;
				}
				MessageBox box = new MessageBox(mainwindow, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
				box.setMessage(strings.getString("step.confirm"));
				if (box.open() == SWT.CANCEL) {
					makeDialogCommands();
					return;
				}
				SydebexGame.changePhase();
			}
		});
		buttons[1].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				commandsLocation = dialog.getLocation();
				dialog.dispose();
			}
		});
		
		dialog.pack();
		dialog.setLocation(commandsLocation);
		dialog.open();
	}
	/**
	 * Lists every role name with an editable alias, ten per column; the array has roles/10 + 1
	 * columns, e.g. 23 roles give 3. Text fields are keyed by role name, and OK writes every alias
	 * back and rebuilds the table.
	 */
	public static void makeDialogEditAliases() {
		Shell dialog = makeDialog(strings.getString("editAliases.title"), mainwindow);
		ArrayList<Class> roles = SydebexGame.getRoles();
		Composite composite = new Composite(dialog, SWT.NONE);
		
		composite.setLayout(new RowLayout(SWT.HORIZONTAL));
		Composite[] composites = new Composite[roles.size() / 10 + 1];
		for (int i = 0; i < composites.length; i++) {
			composites[i] = new Composite(composite, SWT.NONE);
			composites[i].setLayout(new GridLayout(2, false));
		}
		
		final HashMap<String, Text> texts = new HashMap<String, Text>();
		Class role;
		for (int i = 0; i < roles.size(); i++) {
			role = roles.get(i);
			try {
				String rolename = SydebexGame.getRoleName((GroovyObject)role.newInstance());
				
				Label label = new Label(composites[i / 10], SWT.NONE);
				label.setText(rolename);
				
				Text text = new Text(composites[i / 10], SWT.BORDER | SWT.SINGLE);
				GridData txtlayout = new GridData();
				txtlayout.widthHint = 70;
				text.setLayoutData(txtlayout);
				text.setText(SydebexGame.getAlias(rolename));
				texts.put(rolename, text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Button[] buttons = makeButtons(new String[]{
			strings.getString("dialog.ok"),
			strings.getString("dialog.cancel")
		}, dialog);
		buttons[0].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				for (Iterator<String> iter = texts.keySet().iterator(); iter.hasNext();) {
					String rolename = iter.next();
					SydebexGame.setAlias(rolename, texts.get(rolename).getText());
				}
				refreshUserList();
				dialog.dispose();
			}
		});
		buttons[1].addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
		
		dialog.pack();
		setLocationToCenterParent(dialog);
		dialog.open();
	}
	/**
	 * Only one history window exists; if it is already open, it is activated instead. Enter,
	 * double-click and the Copy button copy the selected row's text, and row index equals history
	 * index because the refresh adds one row per entry in order.
	 */
	public static void makeDialogClipboardHistory() {
		if (clipbrdwnd != null && !clipbrdwnd.isDisposed()) {
			clipbrdwnd.setActive();
			return;
		}

		clipbrdwnd = makeDialog(strings.getString("clipboardHistory.title"), mainwindow);
		
		final Table textlist = new Table(clipbrdwnd, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		textlist.setLayoutData(new GridData(GridData.FILL_BOTH));
		textlist.setHeaderVisible(true);
		textlist.setLinesVisible(true);
		
		String[] cols = {
			strings.getString("clipboardHistory.datetime"),
			strings.getString("clipboardHistory.content")
		};
		Integer[] widths = {
			80, 200
		};
		for(int i = 0; i < cols.length; i++)
		{
			TableColumn column = new TableColumn(textlist, SWT.LEFT);
			column.setText(cols[i]);
			column.setWidth(widths[i]);
		}
		
		textlist.addKeyListener(new KeyAdapter2() {
			@Override
			public void keyTyped(KeyEvent e) {
				switch (e.character) {
				case SWT.CR:
					int index = textlist.getSelectionIndex();
					if (index >= 0) {
						clipboard.setContents(
							new Object[] {clipboardHistory.get(index)[2]},
							new Transfer[] {TextTransfer.getInstance()}
						);
					}
					break;
				}
			}
		});
		textlist.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(final MouseEvent e) {
				int index = textlist.getSelectionIndex();
				if (index >= 0) {
					clipboard.setContents(
						new Object[] {clipboardHistory.get(index)[2]},
						new Transfer[] {TextTransfer.getInstance()}
					);
				}
			}
		});
		
		Button[] buttons = makeButtons(new String[]{strings.getString("clipboardHistory.copy")}, clipbrdwnd, false);
		clipbrdwndCopy = buttons[0];
		clipbrdwndCopy.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				int index = textlist.getSelectionIndex();
				if (index >= 0) {
					clipboard.setContents(
						new Object[] {clipboardHistory.get(index)[2]},
						new Transfer[] {TextTransfer.getInstance()}
					);
				}
			}
		});
		
		textlist.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				clipbrdwndCopy.setEnabled(textlist.getSelectionIndex() >= 0);
			}
		});
		
		refreshClipboardHistoryList();
		
		clipbrdwnd.pack();
		clipbrdwnd.setSize(clipbrdwnd.getSize().x, 350);
		setLocationToCenterParent(clipbrdwnd);
		clipbrdwnd.open();
	}
	/**
	 * Rebuilds the history table, which is the window's first child. Clearing the rows drops the
	 * selection, so Copy is disabled until a row is selected again.
	 */
	public static void refreshClipboardHistoryList() {
		if (clipbrdwnd == null || clipbrdwnd.isDisposed()) {
			return;
		}
		
		Table textlist = (Table)(clipbrdwnd.getChildren()[0]);
		
		textlist.removeAll();
		clipbrdwndCopy.setEnabled(false);
		
		synchronized (clipboardHistory) {
			Iterator<Object[]> iter = clipboardHistory.iterator();
			String lastDatetime = "";
			while (iter.hasNext()) {
				Object[] obj = iter.next();
				@SuppressWarnings("unchecked")
				ArrayList<Object> times = (ArrayList<Object>)SydebexGame.gameObject.getProperty("timename");
				String datetime = strings.getString("clipboardHistory.datetime.format", obj[0], times.get((Integer)(obj[1])));
				// A date-time equal to the previous row's is left blank, so a run of copies shows
				// it once.
				if (datetime.equals(lastDatetime)) {
					datetime = "";
				} else {
					lastDatetime = datetime;
				}
				
				String ellipsis = strings.getString("clipboardHistory.content.ellipsis");
				//$を2つ重ねる
				int index = ellipsis.length() + 1;
				while (index > 0 && (index = ellipsis.lastIndexOf("$", index - 1)) >= 0) {
					ellipsis = ellipsis.substring(0, index) + "$" + ellipsis.substring(index);
				}
				
				// Text of three or more lines is shortened to its first line, the ellipsis and its
				// last line: "a\nb\nc" becomes "a" + ellipsis + "c". Two-line text such as "a\nb"
				// does not match and is shown unchanged.
				String text = ((String)obj[2]).replaceFirst("^(.*?)(?:(?:\r\n|\r|\n).*?)+?(?:\r\n|\r|\n)(.*?)(?:\r\n|\r|\n)?$", "$1" + ellipsis + "$2");
				TableItem item = new TableItem(textlist, SWT.NONE);
				item.setText(new String[] {datetime, text});
			}
		}
	}
	/**
	 * Collects locale folders from the program's locale directory and then the scripts' locale
	 * directory, keeping names of the form "xx", "xx-YY" or "xx-YY-variant". A display name found
	 * in both places keeps the first folder's code; names are sorted with the locale's collator.
	 */
	public static void makeDialogChangeLocale()
	{
		Shell dialog = makeDialog(strings.getString("changeLocale.title"), mainwindow);
		final HashMap<String, String> locales = new HashMap<String, String>();
		final ArrayList<String> localeNames = new ArrayList<String>();
		File parent;
		Pattern pattern = Pattern.compile("([a-z]{2})(?:-([A-Z]{2})(?:-([A-Za-z_]+))?)?");
		for (int i = 0; i < 2; i++)
		{
			if (i == 0)
			{
				parent = new File(getFullPath("locale"));
			}
			else
			{
				parent = new File(SydebexGame.getScriptsDirectory(), "locale");
			}
			File[] dirs = parent.listFiles(new FileFilter() {
				public boolean accept(File dir) {
					return dir.isDirectory();
				}
			});
			// the locale folder may not exist
			if (dirs == null)
			{
				continue;
			}
			for (File dir: dirs)
			{
				Matcher matcher = pattern.matcher(dir.getName());
				if (matcher.matches())
				{
					String language = matcher.group(1);
					String country = matcher.group(2);
					String variant = matcher.group(3);
					if (language != null)
					{
						Locale locale;
						String localestr;
						if (country != null)
						{
							if (variant != null)
							{
								locale = new Locale(language, country, variant);
								localestr = language + '-' + country + '-' + variant;
							}
							else
							{
								locale = new Locale(language, country);
								localestr = language + '-' + country;
							}
						}
						else
						{
							locale = new Locale(language);
							localestr = language;
						}
						String name = locale.getDisplayName(Locale.ROOT);
						if (!localeNames.contains(name))
						{
							localeNames.add(name);
							locales.put(name, localestr);
						}
					}
				}
			}
		}
		Collator collator = Collator.getInstance(SydebexLocalization.getLocale());
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(localeNames, new Comparator<String>() {
			public int compare(String loc1, String loc2) {
				return collator.compare(loc1, loc2);
			}
		});
		
		Composite composite = new Composite(dialog, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 5;
		layout.marginHeight = 5;
		composite.setLayout(layout);
		final Combo combo = new Combo(composite, SWT.READ_ONLY);
		String defaultName = "(Default)";
		combo.add(defaultName);
		// Entry 0 is the default and matches an empty stored setting; other entries are at i + 1
		// because the default takes index 0.
		String nowLocale = SydebexSettings.getSettings("sydebex.ini").getStringData("locale");
		if (nowLocale.isEmpty())
		{
			combo.select(0);
		}
		for (int i = 0; i < localeNames.size(); i++)
		{
			String name = localeNames.get(i);
			combo.add(name);
			if (nowLocale.equals(locales.get(name)))
			{
				combo.select(i + 1);
			}
		}
		
		Button[] buttons = makeButtons(new String[]{
			strings.getString("dialog.ok"),
			strings.getString("dialog.cancel")
		}, dialog);
		buttons[0].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				MessageBox box = new MessageBox(mainwindow, SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
				box.setMessage(strings.getString("changeLocale.confirm"));
				// The choice and the window geometry are saved before asking, so a declined
				// restart still applies the new locale when main next reads "locale".
				SydebexSettings.getSettings("sydebex.ini").setData("locale", (combo.getSelectionIndex() > 0) ? locales.get(combo.getText()) : "");
				saveSettings();
				if (box.open() == SWT.YES)
				{
					if (combo.getSelectionIndex() > 0)
					{
						SydebexLocalization.setLocale(locales.get(combo.getText()));
					}
					else
					{
						SydebexLocalization.setLocale();
					}
					// On Yes the strings are reloaded and a new main window is built before the
					// old one is disposed; disposing it ends the old Update thread, and main's
					// loop follows the new static mainwindow. The script is then reloaded into the
					// new table.
					Shell oldMainwindow = mainwindow;
					SydebexGame.log.clear();
					clipboardHistory.clear();
					SydebexSkype.removeListener();
					strings = SydebexLocalization.getBundle("SydebexInterface.properties");
					makeMainWindow();
					oldMainwindow.dispose();
					SydebexGame.reloadScript();
				}
				dialog.dispose();
			}
		});
		buttons[1].addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dialog.dispose();
			}
		});
		
		dialog.pack();
		setLocationToCenterParent(dialog);
		dialog.open();
	}
	/**
	 * Returns an unopened child shell with a one-column grid; callers add content first and
	 * buttons last, so the button row is the last child.
	 */
	public static Shell makeDialog(String text, Shell shell) {
		Shell dialog = new Shell(shell);
		dialog.setText(text);
		dialog.setLayout(new GridLayout(1, true));
		return dialog;
	}
	public static Button[] makeButtons(String[] strings, Shell dialog) {
		return makeButtons(strings, dialog, true);
	}
	/**
	 * Adds a right-aligned row of equal-width push buttons. On Mac and GNOME the buttons are
	 * created in reverse, so buttons[0] ends up rightmost, while array indices still match
	 * strings. With defbtn, buttons[0] becomes the dialog's default button.
	 */
	public static Button[] makeButtons(String[] strings, Shell dialog, boolean defbtn) {
		Composite composite = new Composite(dialog, SWT.NONE);
		Button[] buttons = new Button[strings.length];
		composite.setLayout(new GridLayout(buttons.length, true));
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END);
		composite.setLayoutData(data);
		if (isMac || isGnome) {
			for (int i = buttons.length - 1; i >= 0; i--) {
				buttons[i] = new Button(composite, SWT.PUSH);
				GridData bdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				buttons[i].setLayoutData(bdata);
				buttons[i].setText(strings[i]);
			}
		} else {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = new Button(composite, SWT.PUSH);
				GridData bdata = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
				buttons[i].setLayoutData(bdata);
				buttons[i].setText(strings[i]);
			}
		}
		if (defbtn) {
			dialog.setDefaultButton(buttons[0]);
		}
		return buttons;
	}
	/**
	 * If .updates/.updated holds two lines, an update is already downloaded: the visible mode says
	 * so and the method returns without network access. Otherwise the visible mode shows a
	 * cancellable checking dialog and a background thread fetches and parses the update list, with
	 * every widget change going through display.syncExec.
	 */
	public static void checkForUpdate(final boolean visible) {
		final boolean[] canceled = new boolean[] {false};
		final Shell cdialog = visible ? makeDialog(strings.getString("update.checking.title"), mainwindow) : null;
		
		File updatedata = new File(SydebexInterface.getFullPath(".updates"), ".updated");
		String appVersion = null;
		String stdVersion = null;
		if (updatedata.exists()) {
			try {
				// Both lines must be present; a marker file with only one line counts as no
				// download.
				FileInputStream fistream = new FileInputStream(updatedata);
				InputStreamReader isreader = new InputStreamReader(fistream, "UTF-8");
				BufferedReader breader = new BufferedReader(isreader);
				try {
					appVersion = breader.readLine();
					stdVersion = breader.readLine();
				} finally {
					breader.close();
					isreader.close();
					fistream.close();
				}
			} catch (IOException e) {
			}
		}
		
		if (visible) {
			Composite composite = new Composite(cdialog, SWT.NONE);
			composite.setLayout(new GridLayout(1, false));
			Label label = new Label(composite, SWT.NONE);
			
			if (appVersion != null && stdVersion != null) {
				cdialog.dispose();
				MessageBox msg = new MessageBox(mainwindow, SWT.ICON_INFORMATION | SWT.OK);
				msg.setText(strings.getString("update.checking.title"));
				msg.setMessage(strings.getString("update.checking.downloaded"));
				msg.open();
			} else {
				label.setText(strings.getString("update.checking.text"));
				Button cancel = makeButtons(new String[] {strings.getString("dialog.cancel")}, cdialog)[0];
				cancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						cdialog.close();
					}
				});
				cdialog.addShellListener(new ShellAdapter() {
					public void shellClosed(ShellEvent e) {
						canceled[0] = true;
					}
				});
				cdialog.pack();
				setLocationToCenterParent(cdialog);
				cdialog.open();
			}
		}
		
		if (appVersion != null && stdVersion != null) {
			return;
		}
		
		new Thread() {
			public void run() {
				try {
					HttpURLConnection httpconn = (HttpURLConnection)(new URL("http://www.software-site.example/software/jinroupdate/update.xml")).openConnection();
					httpconn.setRequestMethod("GET");
					httpconn.setInstanceFollowRedirects(true);
					httpconn.setConnectTimeout(10000);
					httpconn.setReadTimeout(20000);
					httpconn.connect();
					// Cancellation is checked only after the connection is made; closing the
					// dialog earlier just sets the flag.
					if (canceled[0]) {
						return;
					}
					if (visible) {
						display.syncExec(new Thread() {
							public void run() {
								cdialog.dispose();
							}
						});
					}
					if (httpconn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						if (visible) {
							final int code = httpconn.getResponseCode();
							final String message = httpconn.getResponseMessage();
							display.syncExec(new Thread() {
								public void run() {
									if (!cdialog.isDisposed()) {
										cdialog.dispose();
									}
									MessageBox msg = new MessageBox(mainwindow, SWT.ICON_WARNING | SWT.OK);
									msg.setText(strings.getString("update.checking.title"));
									msg.setMessage(strings.getString("update.checking.httperror", code, message));
									msg.open();
								}
							});
						}
						return;
					}
					// External general and parameter entities are turned off before the downloaded
					// document is parsed.
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					factory.setIgnoringElementContentWhitespace(true);
					factory.setIgnoringComments(true);
					factory.setValidating(true);
					// The check time is recorded before parsing, so main's twelve-hour gate counts
					// this attempt even if parsing then fails.
					SydebexSettings.getSettings("sydebex.ini").setData("lastUpdateChecked", System.currentTimeMillis());
					final AutoUpdate autoupdate = new AutoUpdate(builder.parse(httpconn.getInputStream()));
					final String[][] updates = autoupdate.getUpdateList();
					if (updates.length > 0) {
						final int[] result = new int[1];
						display.syncExec(new Thread() {
							public void run() {
								final Shell confirm = makeDialog(strings.getString("update.confirm.title"), mainwindow);
								Composite composite = new Composite(confirm, SWT.NONE);
								composite.setLayout(new GridLayout(1, false));
								Label label = new Label(composite, SWT.NONE);
								StringBuilder text = new StringBuilder(strings.getString("update.confirm.text"));
								// Each update is a string array passed as format arguments to the
								// localized list line, one line per update.
								for (int i = 0; i < updates.length; i++) {
									text.append(System.getProperty("line.separator"));
									text.append(strings.getString("update.confirm.list", (Object[])updates[i]));
								}
								label.setText(text.toString());
								Button[] buttons = makeButtons(new String[] {
									strings.getString(isWindows ? "update.confirm.exec" : "update.confirm.webpage"),
									strings.getString("dialog.cancel")
								}, confirm);
								buttons[0].addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										confirm.close();
										// On Windows the download starts in-app; elsewhere the
										// project web page is opened instead.
										if (isWindows) {
											execUpdate(autoupdate);
										} else {
											String webpage = "http://www.software-site.example/software/jinrose.html";
											Program.launch(webpage);
										}
									}
								});
								buttons[1].addSelectionListener(new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										confirm.close();
									}
								});
								confirm.pack();
								setLocationToCenterParent(confirm);
								confirm.open();
							}
						});
					} else {
						if (visible) {
							display.syncExec(new Thread() {
								public void run() {
									MessageBox msg = new MessageBox(mainwindow, SWT.ICON_INFORMATION | SWT.OK);
									msg.setText(strings.getString("update.checking.title"));
									msg.setMessage(strings.getString("update.checking.none"));
									msg.open();
								}
							});
						}
					}
				} catch (SocketTimeoutException e) {
					if (visible) {
						display.syncExec(new Thread() {
							public void run() {
								if (!cdialog.isDisposed()) {
									cdialog.dispose();
								}
								MessageBox msg = new MessageBox(mainwindow, SWT.ICON_WARNING | SWT.OK);
								msg.setText(strings.getString("update.checking.title"));
								msg.setMessage(strings.getString("update.checking.timeout"));
								msg.open();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (visible) {
						display.syncExec(new Thread() {
							public void run() {
								if (!cdialog.isDisposed()) {
									cdialog.dispose();
								}
								MessageBox msg = new MessageBox(mainwindow, SWT.ICON_WARNING | SWT.OK);
								msg.setText(strings.getString("update.checking.title"));
								msg.setMessage(strings.getString("update.checking.error", e));
								msg.open();
							}
						});
					}
				}
			}
		}.start();
	}
	/**
	 * Shows a progress dialog and runs two threads. One polls getUpdatedState every 10 ms and
	 * forwards only changed whole percentages, e.g. 0.237 gives 23. The other runs update(), stops
	 * the poller, sets 100, reports success or failure and closes the dialog.
	 */
	private static void execUpdate(final AutoUpdate autoupdate) {
		final Shell dialog = makeDialog(strings.getString("update.exec.title"), mainwindow);
		Composite composite = new Composite(dialog, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		Label label = new Label(composite, SWT.NONE);
		label.setText(strings.getString("update.exec.downloading"));
		final ProgressBar[] progress = new ProgressBar[] {new ProgressBar(composite, SWT.SMOOTH | SWT.HORIZONTAL)};
		progress[0].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progress[0].setMinimum(0);
		progress[0].setMaximum(100);
		progress[0].setSelection(0);
		dialog.pack();
		setLocationToCenterParent(dialog);
		dialog.open();
		
		final boolean[] updating = new boolean[] {true};
		
		new Thread() {
			public void run() {
				try {
					final int[] percentage = new int[] {-1};
					final String[] state = new String[] {""};
					// The poller stops when the worker clears updating or the dialog is disposed.
					while (updating[0] && !dialog.isDisposed()) {
						int currentPercentage = (int)Math.floor((autoupdate.getUpdatedState() * 100.0d));
						if (percentage[0] != currentPercentage) {
							percentage[0] = currentPercentage;
							display.asyncExec(new Thread() {
								public void run() {
									progress[0].setSelection(percentage[0]);
								}
							});
						}
						sleep(10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		new Thread() {
			public void run() {
				final boolean result = autoupdate.update();
				updating[0] = false;
				display.syncExec(new Thread() {
					public void run() {
						progress[0].setSelection(100);
						MessageBox msg = new MessageBox(dialog, SWT.ICON_INFORMATION | SWT.OK);
						msg.setText(strings.getString("update.download.title"));
						msg.setMessage(strings.getString("update.download." + (result ? "succeeded" : "failed")));
						msg.open();
						dialog.close();
					}
				});
			}
		}.start();
	}
	/**
	 * Runs at startup on Windows and Mac, before the main window exists, so warnings use a
	 * temporary shell. With no .updated marker the .updates folder is deleted; with a .failed
	 * marker only that marker is deleted; either way a warning is shown. Otherwise the platform
	 * updater is launched and the program exits, continuing normally if the updater is missing.
	 */
	private static void applyUpdates() {
		if (isWindows || isMac) {
			// The File subclass makes delete recursive: children are removed depth-first, and the
			// directory itself only when every child was deleted.
			File updatedir = new File(getFullPath(".updates/")) {
				public boolean delete() {
					if (delete(this)) {
						return super.delete();
					}
					return false;
				}
				public boolean delete(File deldir) {
					boolean result = true;
					for (File delfile: deldir.listFiles()) {
						if (delfile.isDirectory()) {
							result &= delete(delfile);
						}
						result &= delfile.delete();
					}
					return result;
				}
			};
			if (updatedir.exists()) {
				File datafile = new File(updatedir, ".updated");
				File failed = new File(updatedir, ".failed");
				if (!datafile.exists() || failed.exists()) {
					if (!datafile.exists()) {
						updatedir.delete();
					} else if (failed.exists()) {
						failed.delete();
					}
					Shell dummy = new Shell(display);
					MessageBox msg = new MessageBox(dummy, SWT.ICON_WARNING | SWT.OK);
					msg.setText(strings.getString("update.apply.title"));
					msg.setMessage(strings.getString("update.apply.failed"));
					msg.open();
					dummy.dispose();
				} else if (datafile.exists()) {
					try {
						if (isWindows) {
							File updater = new File(getFullPath("updater.exe"));
							if (updater.exists()) {
								Runtime.getRuntime().exec(new String[] {updater.getCanonicalPath(), System.getProperty("java.class.path")});
								System.exit(0);
							}
						} else if (isMac) {
							File updater = new File(getFullPath("updater.app"));
							if (updater.exists()) {
								Runtime.getRuntime().exec(new String[] {"/usr/bin/open", "-a", updater.getCanonicalPath()});
								System.exit(0);
							}
						}
					} catch (IOException e) {
					}
				}
			} else {
				// Without an .updates folder, the updater's backup file is deleted if present.
				if (isWindows) {
					File bkupdater = new File(getFullPath("updater.exe.oldversion"));
					bkupdater.delete();
				} else if (isMac) {
					File bkupdater = new File(getFullPath("updater.app/Contents/Resources/Java/updater.jar.oldversion"));
					bkupdater.delete();
				}
			}
		}
	}
	
	/**
	 * Startup order: locale and strings first, since every window text needs them; then the splash
	 * is closed and pending updates are applied, which may exit the program. On Mac,
	 * setupScreenMenu is called by reflection so that class is only loaded there, and a failure
	 * just prints a trace.
	 */
	public static void main(String[] args) {
		SydebexSettings settings = SydebexSettings.getSettings("sydebex.ini");
		SydebexLocalization.setLocale(settings.getStringData("locale"));
		strings = SydebexLocalization.getBundle("SydebexInterface.properties");
		Display.setAppName(strings.getString("jinrose.short"));
		Display.setAppVersion(version);
		SplashScreen splash = SplashScreen.getSplashScreen();
		if (splash != null) {
			splash.close();
		}
		applyUpdates();
		if (isMac) {
			try {
				Class clz = Class.forName("sydebex.SydebexInterfacePartialForMacOSX");
				Method mtd = clz.getMethod("setupScreenMenu");
				mtd.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			makeMainWindow();
		} else {
			makeMainWindow();
		}
		if(makeDialogScriptLoad())
		{
			// The silent update check runs only when enabled (default true) and more than 12 × 60
			// × 60 × 1000 = 43,200,000 ms have passed since the last recorded check.
			if (settings.getBoolData("autoUpdateEnabled", true) && settings.getLongData("lastUpdateChecked") + (12 * 60 * 60 * 1000) < System.currentTimeMillis()) {
				checkForUpdate(false);
			}
			// The loop re-reads the static mainwindow each pass, so it keeps running across a
			// locale change and ends only when the current main window is disposed.
			while(!mainwindow.isDisposed()){
				if (!display.readAndDispatch()){
					display.sleep();
				}
			}
		}
		
		display.dispose();
	}
}
