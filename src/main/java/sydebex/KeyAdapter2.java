package sydebex;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * キーが押された時に keyTyped を呼び出すキーアダプタです。
 * 離した時ではないので、セルエディタを開いた Enter がそのまま確定に使われることはありません。
 */
abstract class KeyAdapter2 extends KeyAdapter {
	@Override
	public void keyPressed(KeyEvent e) {
		keyTyped(e);
	}

	/** キーが押された時に呼び出されます。 */
	public abstract void keyTyped(KeyEvent e);
}
