package com.galrotec.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The images of the tree, tables, toolbars and windows. No art ships with the program: every slot
 * holds the same blank 16x16 placeholder, a grey frame, so that buttons without text can be seen.
 */
public class IconCache {
	public static final int STOCK_MAXIMIZE = 34;
	public static final int STOCK_UP = 35;
	public static final int STOCK_BACK = 36;
	public static final int STOCK_FORWARD = 37;
	public static final int STOCK_STOP = 38;
	public static final int STOCK_REFRESH = 39;
	public static final int STOCK_SAVE = 40;
	public static final int STOCK_GO = 41;

	public static Image[] stockImages = null;

	public void initResources(Display display) {
		if (stockImages != null)
			return;
		ImageData blank = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255), new RGB(128, 128, 128) }));
		blank.transparentPixel = 0;
		for (int i = 1; i < 15; i++) {
			blank.setPixel(i, 1, 1);
			blank.setPixel(i, 14, 1);
			blank.setPixel(1, i, 1);
			blank.setPixel(14, i, 1);
		}
		stockImages = new Image[STOCK_GO + 1];
		for (int i = 0; i < stockImages.length; i++) {
			stockImages[i] = new Image(display, blank);
		}
	}

	public void freeResources() {
		if (stockImages == null)
			return;
		for (int i = 0; i < stockImages.length; i++) {
			stockImages[i].dispose();
		}
		stockImages = null;
	}
}
