package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 243. Kind 0 is the start page, which asks whether to play sound and then shows the logos.
 * Kind 3 hands on to the exit prompt (screen 8) and kind 7 to its more-games page; when the prompt
 * comes back to 243, the overlay returns to the screen that show was given.
 */
public final class Overlay {

	private static int kind = -1;

	private static int returnScreen;

	/**
	 * Set once kind 3 or 7 has gone to screen 8; the next paint here means the prompt came back.
	 */
	private static boolean handedOn;

	/** The soft key pressed on the start page: -6 or -7, 0 for none. */
	private static int choice;

	public static void show(final int kind, final int returnScreen) {
		Overlay.kind = kind;
		Overlay.returnScreen = returnScreen;
		handedOn = false;
		choice = 0;
	}

	public static void keyPressed(final int keyCode) {
		if (GameEngine.currentScreen == 243 && kind == 0 && (keyCode == -6 || keyCode == -7)) {
			// Only the soft keys count, and only on the start page of screen 243.
			choice = keyCode;
		}
	}

	public static void paint(final Graphics g) {
		// Returns before drawing, so screen 243 never repaints after the prompt.
		if (handedOn) {
			kind = -1;
			GameEngine.setScreen(returnScreen);
			return;
		}
		switch (kind) {
		case 0:
			if (choice != 0) {
				kind = -1;
				// Left soft (-6) gives volume 1, right soft (-7) gives 0.
				GameEngine.applyVolume(choice == -6 ? 1 : 0);
				GameEngine.setScreen(0);
				return;
			}
			GameEngine.fillScreen(g, 0);
			GraphicsUtil.drawOutlinedString(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, 0x419CB4);
			g.setColor(0xFFFFFF);
			g.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		case 3:
		case 7:
			handedOn = true;
			GameEngine.aboutPage = kind == 7;
			GameEngine.setScreen(8);
			return;
		default:
			// Unknown kinds, -1 included, go straight back to the return screen.
			GameEngine.setScreen(returnScreen);
			return;
		}
	}
}
