package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.SoundManager;

/**
 * The MIDlet the phone starts. GameEngine runs the whole game on one canvas and ends it itself
 * with notifyDestroyed.
 */
public final class CMIDlet extends MIDlet {

	public static CMIDlet instance;

	public CMIDlet() {
		// Kept so code outside the MIDlet can reach it.
		instance = this;
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(GameEngine.getInstance());
	}

	protected void pauseApp() {
		SoundManager.pause();
	}

	protected void destroyApp(final boolean unconditional) {
		// Only clears the loop flag; nothing is released here.
		GameEngine.running = false;
	}
}
