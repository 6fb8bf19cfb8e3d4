/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves here. It holds only
 * the one member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private static final DirectGraphics DIRECT = new DirectGraphics() {
	};

	private DirectUtils() {
	}

	/**
	 * Ignores graphics, unlike Nokia's, which draws on it.
	 */
	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return DIRECT;
	}
}
