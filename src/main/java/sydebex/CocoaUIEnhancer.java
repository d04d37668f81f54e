/*
 * Hooks the Mac OS X application menu: About opens the program's about dialog, and Quit is
 * cancelled and sent through closing the main window instead.
 */
package sydebex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Mac OS X のアプリケーションメニューの「このアプリケーションについて」と「終了」を本体の処理につなぎます。
 */
class CocoaUIEnhancer {
	public void earlyStartup() {
		Menu menu = SydebexInterface.getDisplay().getSystemMenu();
		// SWT gives no system menu on platforms without an application menu, so there is nothing
		// to hook.
		if (menu == null) {
			return;
		}
		for (MenuItem item : menu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT:
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						SydebexInterfacePartialForMacOSX.showAboutDialog();
					}
				});
				break;
			case SWT.ID_QUIT:
				item.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// 終了はウィンドウを閉じる確認と設定の保存を通す
						e.doit = false;
						SydebexInterface.closeMainWindow();
					}
				});
				break;
			}
		}
	}
}
