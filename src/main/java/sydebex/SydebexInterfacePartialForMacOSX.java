/*
 * Supplies the Mac OS X specific pieces of the interface: a high-density screen check based on the
 * main screen's backing scale factor, the screen menu set up through CocoaUIEnhancer, and an about
 * dialog. The dialog is held in one static field, so asking for it again while it is open only
 * brings it to focus. Its logo and three fonts are created each time it is built and released
 * together when it is disposed.
 */
package sydebex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.internal.cocoa.NSScreen;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

/**
 * Mac OS X特有の処理を切り出したクラスです。
 */
class SydebexInterfacePartialForMacOSX {
	private static Shell aboutDialog;
	/**
	 * A scale factor of 2.0, as on a double-density screen, gives true, while 1.0 gives false.
	 */
	public static boolean isRetina(){
		return NSScreen.mainScreen().backingScaleFactor() > 1.0;
	}
	public static void setupScreenMenu(){
		CocoaUIEnhancer enhancer = new CocoaUIEnhancer();
		enhancer.earlyStartup();
	}

	private static Image getImageFromResource(String path){
		return new Image(SydebexInterface.getDisplay(), SydebexInterface.class.getResourceAsStream("images/"+path));
	}

	public static void showAboutDialog(){
		final SydebexLocalization strings = SydebexLocalization.getBundle("SydebexInterfacePartialForMacOSX.properties");
		// A disposed dialog is rebuilt rather than focused, because a disposed Shell can't be used
		// again.
		if(aboutDialog != null && !aboutDialog.isDisposed()){
			aboutDialog.setFocus();
		}else{
			aboutDialog = SydebexInterface.makeDialog("",SydebexInterface.getMainwindow());
			aboutDialog.setSize(307,217);
			((GridLayout)aboutDialog.getLayout()).marginBottom = 6;

			// On a high-density screen the 128-pixel logo is loaded, and the paint listener draws
			// it into the same 64x64 area, so it keeps its on-screen size but shows more detail.
			final Image img = getImageFromResource(isRetina() ? "logo_128.png" : "logo_64.png");
			Canvas image = new Canvas(aboutDialog,SWT.NONE);
			image.setBounds(0, 0, 64, 64);
			image.addPaintListener( new PaintListener(){
				public void paintControl( PaintEvent e ){
					//画像を64x64に縮小して描画する
					e.gc.drawImage(img, 0, 0, isRetina() ? 128 : 64, isRetina() ? 128 : 64, 0, 0, 64, 64);
				}
			});
			GridData layoutData = new GridData(GridData.CENTER, GridData.BEGINNING, true, false);
			layoutData.verticalIndent = 2;
			image.setLayoutData(layoutData);

			StyledText title = new StyledText(aboutDialog,SWT.READ_ONLY | SWT.WRAP);
			title.setBackground(aboutDialog.getBackground());
			title.setCaret(null);
			// Height and style are set on the returned FontData and a new Font is built from them,
			// so this dialog owns that font and must dispose of it.
			FontData[] fontData = title.getFont().getFontData();
			for(FontData font : fontData){
				font.setHeight(14);
				font.setStyle(SWT.BOLD);
			}
			title.setFont(new Font(SydebexInterface.getDisplay(),fontData));
			title.setText(strings.getString("about.title"));
			layoutData = new GridData(GridData.CENTER, GridData.BEGINNING, true, false);
			layoutData.verticalIndent = 6;
			title.setLayoutData(layoutData);

			StyledText version = new StyledText(aboutDialog,SWT.NONE);
			version.setBackground(aboutDialog.getBackground());
			version.setCaret(null);
			fontData = version.getFont().getFontData();
			for(FontData font : fontData){
				font.setHeight(10);
			}
			version.setFont(new Font(SydebexInterface.getDisplay(),fontData));
			version.setText(strings.getString("about.version",SydebexInterface.version));
			layoutData = new GridData(GridData.CENTER, GridData.END, true, true);
			layoutData.verticalIndent = 4;
			version.setLayoutData(layoutData);

			StyledText cright = new StyledText(aboutDialog,SWT.NONE);
			cright.setBackground(aboutDialog.getBackground());
			cright.setCaret(null);
			fontData = cright.getFont().getFontData();
			for(FontData font : fontData){
				font.setHeight(10);
			}
			cright.setFont(new Font(SydebexInterface.getDisplay(),fontData));
			cright.setText("Copyright © 2010-2013 Taro Example");
			layoutData = new GridData(GridData.CENTER, GridData.BEGINNING, true, true);
			layoutData.verticalIndent = 4;
			cright.setLayoutData(layoutData);

			// 閉じた時に、開くたびに作るロゴとフォントを破棄する
			aboutDialog.addDisposeListener(new DisposeListener(){
				// Fonts given to a widget and images drawn on a canvas aren't released along with
				// the widget, so they are disposed of here.
				public void widgetDisposed(DisposeEvent e){
					img.dispose();
					title.getFont().dispose();
					version.getFont().dispose();
					cright.getFont().dispose();
				}
			});
			aboutDialog.open();
		}
	}
}
