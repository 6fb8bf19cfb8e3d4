/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves here. It holds only
 * what the game uses: a Canvas that takes the whole 240x320 screen, with no title or soft-key bar.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, addCommand does not throw.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
