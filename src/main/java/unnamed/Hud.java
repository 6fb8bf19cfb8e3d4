package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen effects (fade, flash, transitions, cinema bars), the windows that menus and dialogs open,
 * the boss bar and the stage messages. Windows are handles from openWindow; they open over a few
 * frames, and windowsReady is set once all are open.
 */
public final class Hud {

	/** The time the current frame began, set by GameEngine.paint. */
	public static long frameTime;

	/**
	 * False from openWindow until update finds every window fully open.
	 */
	public static boolean windowsReady;

	public static int windowColor = 0xC0183048;

	public static int mainWindow = -1;

	public static int sideWindow = -1;

	public static int popupWindow = -1;

	public static int shakeX;

	public static int shakeY;

	public static boolean slowMotion;

	/** Each window is {x, y, w, h, style, argb, frames to open, frames open so far}. */
	private static final int[][] windows = new int[8][];

	/**
	 * -1 means no fade, so paintEffects draws no overlay.
	 */
	private static byte fadeDirection = -1;

	private static long fadeStart;

	private static int fadeLength;

	private static int flashesLeft;

	/**
	 * Only mode 0 grows the cinema bars; every other value shrinks them. 3 is the value reset
	 * restores.
	 */
	private static int barMode = 3;

	private static int barHeight;

	static int bossMax;

	private static int bossHp;

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** Direction 0 fades in from black, 1 fades out to black, over ms milliseconds. */
	public static void startFade(final byte direction, final int color, final int ms) {
		fadeDirection = direction;
		fadeStart = currentTime();
		fadeLength = ms;
	}

	/** Kind 1 flashes the screen white count times. */
	public static void startEffect(final int kind, final int count) {
		// Four frames per flash. Count 2 gives 8 frames, and paintEffects shows white while bit 2
		// of the decremented counter is set: 2 frames on, 2 off.
		flashesLeft = kind == 1 ? count * 4 : 0;
	}

	/**
	 * Kind 2 draws the image as steps horizontal blinds that close as tick grows: at tick 0 each
	 * band is whole, at steps * 4 it is gone.
	 */
	public static void drawTransition(final Graphics g, final int tick, final int kind, final Image image, final int x, final int y, final int steps) {
		if (kind != 2 || image == null) {
			return;
		}
		// steps must be above 0, as both divisions use it. Example: an 80-pixel image with steps 4
		// gives bands of 20; at tick 8 of 16 each band shows 10 rows.
		final int band = image.getHeight() / steps;
		final int rows = band * Math.max(0, steps * 4 - tick) / (steps * 4);
		for (int i = 0; i < steps; ++i) {
			g.setClip(x, y + i * band, image.getWidth(), rows);
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
		// Puts back the full 240x320 clip so later drawing is not cut to the last band.
		g.setClip(0, 0, 240, 320);
	}

	public static void update() {
		boolean ready = true;
		for (int i = 0; i < windows.length; ++i) {
			if (windows[i] != null && windows[i][7] < windows[i][6]) {
				++windows[i][7];
				ready = false;
			}
		}
		windowsReady = ready;
		// 4 pixels a frame each way: 6 frames from 0 to the full 24 and back.
		barHeight = barMode == 0 ? Math.min(24, barHeight + 4) : Math.max(0, barHeight - 4);
	}

	public static void paintEffects(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		if (fadeDirection >= 0) {
			// Elapsed ms scaled to 0..255 in long arithmetic, so fadeLength must be above 0.
			// Example: 250 ms of 500 gives 127. Fading out leaves full black until releaseImages.
			final int done = (int) Math.max(0L, Math.min(255L, (frameTime - fadeStart) * 255L / fadeLength));
			final int alpha = fadeDirection == 0 ? 255 - done : done;
			if (alpha > 0) {
				GraphicsUtil.fillTranslucent(g, 0, 0, 240, 320, alpha << 24);
			}
		}
		if (flashesLeft > 0) {
			// Decrements before testing, so the last frame drawn is at counter 0.
			if ((--flashesLeft & 2) != 0) {
				GraphicsUtil.fillTranslucent(g, 0, 0, 240, 320, 0x80FFFFFF);
			}
		}
	}

	/** The open windows. */
	public static void paintOverlay(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		for (int i = 0; i < windows.length; ++i) {
			final int[] w = windows[i];
			if (w != null) {
				// The window grows from its centre. frames must be above 0. Example: width 100, 4
				// frames, 2 open gives 50 wide, offset 25 from x.
				final int width = w[2] * w[7] / w[6];
				final int height = w[3] * w[7] / w[6];
				final int left = w[0] + (w[2] - width) / 2;
				final int top = w[1] + (w[3] - height) / 2;
				GraphicsUtil.fillTranslucent(g, left, top, width, height, w[5]);
				// Style 1 has no border.
				if (w[4] != 1) {
					g.setColor(0xC0C0C0);
					g.drawRect(left, top, width - 1, height - 1);
				}
			}
		}
	}

	/** Behind the actors: the frame of a guard area that holds the player. */
	public static void paintBackground(final Graphics g) {
		if (Settings.rectSaved) {
			final short[] r = Settings.savedRect;
			g.setColor(0xFF4040);
			g.drawRect(r[0] - Settings.cameraX, r[1] - Settings.cameraY, r[2] - r[0], r[3] - r[1]);
		}
	}

	/** Over the stage: windows, cinema bars, the boss bar and the bag messages. */
	public static void paintForeground(final Graphics g) {
		paintOverlay(g);
		g.setColor(0);
		g.fillRect(0, 0, 240, barHeight);
		g.fillRect(0, 320 - barHeight, 240, barHeight);
		if (bossMax > 0) {
			g.setColor(0x400000);
			g.fillRect(40, 70, 160, 6);
			g.setColor(0xFF2020);
			// HP below 0 draws an empty bar. Example: max 200, HP 50 gives 40 of 160 pixels.
			g.fillRect(40, 70, 160 * Math.max(0, bossHp) / bossMax, 6);
		}
		if (GameCharacter.inventoryFullFlag || GameCharacter.bonusBagFullFlag) {
			GraphicsUtil.drawOutlinedString(g, "\u80cc\u5305\u5df2\u6ee1", 120, 130, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 0);
		}
		if (GameCharacter.inventoryFullFlag) {
			// The message ends on the frame inventoryFullTimer reaches 0.
			GameCharacter.inventoryFullFlag = --GameCharacter.inventoryFullTimer > 0;
		}
		if (GameCharacter.bonusBagFullFlag || GameCharacter.bonusGivenFlag) {
			// messageTimer only counts down while one of the two flags is set.
			if (--GameCharacter.messageTimer <= 0) {
				GameCharacter.bonusBagFullFlag = false;
				GameCharacter.bonusGivenFlag = false;
			}
		}
	}

	/** Mode 0 brings the cinema bars in, 3 takes them out. */
	public static void setMode(final int mode) {
		barMode = mode;
	}

	public static void showBossMax(final int max) {
		bossMax = max;
		bossHp = max;
	}

	public static void showBossHp(final int hp) {
		bossHp = hp;
	}

	/**
	 * Returns slot 0..7, or -1 when all 8 are taken; closeWindow ignores -1.
	 */
	public static int openWindow(final int x, final int y, final int w, final int h, final int style, final int argb, final int frames) {
		for (int i = 0; i < windows.length; ++i) {
			if (windows[i] == null) {
				windows[i] = new int[] { x, y, w, h, style, argb, frames, 0 };
				windowsReady = false;
				return i;
			}
		}
		return -1;
	}

	public static void closeWindow(final int handle) {
		if (handle >= 0) {
			windows[handle] = null;
		}
	}

	public static void closeAll() {
		for (int i = 0; i < windows.length; ++i) {
			windows[i] = null;
		}
	}

	/** Ends the running fade, the flashes and the boss bar. */
	public static void stopAll() {
		releaseImages();
		flashesLeft = 0;
		bossMax = 0;
	}

	/** Drops the fade overlay left on the screen. */
	public static void releaseImages() {
		fadeDirection = -1;
	}

	public static void reset() {
		stopAll();
		closeAll();
		barMode = 3;
		barHeight = 0;
		Settings.rectSaved = false;
	}
}
