package unnamed;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots game.CMIDlet in MicroEmulator without a window (240x320 device, record stores in memory) and
 * presses keys the way the phone does. Each test class runs in its own JVM.
 */
public final class Harness {

	/**
	 * Phone key codes as the device sends them: arrows, FIRE for the centre key, then the two soft
	 * keys.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	private static boolean started;

	private Harness() {
	}

	/** Starts the MIDlet and answers the start page, ending on the main menu. */
	public static synchronized void boot() {
		// Started once per JVM; the MIDlet then runs across all tests of the class.
		if (!started) {
			started = true;
			final Thread t = new Thread() {
				public void run() {
					// Memory record stores leave no save behind. The system class loader makes the
					// game's statics the same ones the tests read.
					Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--rms", "memory", "--appclassloader", "system", "game.CMIDlet" });
				}
			};
			// A daemon thread, so the JVM can end when the tests do.
			t.setDaemon(true);
			t.start();
		}
		final long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getMIDletAccess() == null || game.CMIDlet.instance == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			sleep(20);
		}
		waitFor("start page", new Condition() {
			public boolean holds() {
				// 243 is the start page, and the game canvas must also be the one shown.
				return GameEngine.instance != null && GameEngine.currentScreen == 243
						&& javax.microedition.lcdui.Display.getDisplay(game.CMIDlet.instance).getCurrent() == GameEngine.instance;
			}
		});
		sleep(100);
	}

	/** Boots and goes through the start page and the logos to the main menu. */
	public static void toMainMenu() {
		// Only the first call is on the start page, where the right soft key moves on; later calls
		// just wait for the menu.
		if (!started) {
			boot();
			press(SOFT2);
		}
		screen(2);
	}

	/** From the main menu through the intro (skipped with the right soft key) into stage 0. */
	public static void newGame() {
		toMainMenu();
		choose(0);
		// When a save already exists a prompt comes first, and the left soft key answers it.
		if (GameEngine.confirmDelete) {
			press(SOFT1);
		}
		screen(1);
		while (GameEngine.currentScreen == 1) {
			press(SOFT2);
		}
		screen(4);
		waitFor("the end of the load", new Condition() {
			public boolean holds() {
				// The title starts to slide in on the stage's first frame after the load.
				return GameEngine.titleY > 0;
			}
		});
	}

	/** Makes the next rolls return these values, in order, then random ones again. */
	public static void rolls(final int... values) {
		GraphicsUtil.random = new java.util.Random() {
			private int next;

			public int nextInt(final int bound) {
				// Values are 1-based, so rolls(30) makes nextInt return 29. The bound is ignored
				// for the given values.
				return next < values.length ? values[next++] - 1 : super.nextInt(bound);
			}
		};
	}

	/** A private static int of a game class. */
	public static int field(final Class c, final String name) {
		try {
			final java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// getInt(null) reads static fields only.
			return f.getInt(null);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/** Waits for the windows a screen opens to finish opening. */
	public static void windows() {
		waitFor("the windows", new Condition() {
			public boolean holds() {
				return Hud.windowsReady;
			}
		});
		sleep(60);
	}

	/** Puts the player at (x, y), healed, and waits for the record's actor to be live and past its first tick. */
	public static Actor live(final int record, final int x, final int y) {
		GameEngine.player.stats[0] = GameEngine.player.stats[1];
		place(x, y);
		waitFor("record " + record, new Condition() {
			public boolean holds() {
				return Actor.findActor(record, false) != null;
			}
		});
		sleep(150);
		return Actor.findActor(record, false);
	}

	/** Puts the player at (x, y) pixels, standing still. */
	public static void place(final int x, final int y) {
		// Positions are in 1/256 pixel: x 480 becomes 122880.
		GameEngine.player.posX = x << 8;
		GameEngine.player.posY = y << 8;
		// Clears the fall speed so the player does not carry it into the new spot.
		GameEngine.player.velY = 0;
		// Lets a few frames apply the move.
		sleep(150);
	}

	/** From the stage back to the main menu through the system tabs. */
	public static void leaveToMainMenu() {
		press(SOFT1);
		screen(20);
		while (GemForgeScreen.tabCursor != 3) {
			press(RIGHT);
		}
		press(FIRE);
		screen(11);
		press(FIRE);
		screen(2);
	}

	/** Moves the main menu's selection to entry and confirms it. */
	public static void choose(final int entry) {
		// The entry must be on the menu, or this loop never ends.
		while (GameEngine.menuIndex != entry) {
			press(DOWN);
		}
		press(FIRE);
	}

	public static Player player() {
		return GameEngine.player;
	}

	/** Walks up to the actor standing at x (14 px to its left) and presses 5 to talk. */
	public static void talkTo(final int x, final int y) {
		place(x - 14, y);
		press(FIRE);
		screen(15);
	}

	public static void press(final int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Held 60 ms, then 120 ms more, so frames take the press before the next key.
		sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(120);
	}

	public static void hold(final int keyCode, final int millis) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		sleep(millis);
		release(keyCode);
	}

	/** Ends a hold; a key still held lets a test look at what only lasts while it is down. */
	public static void release(final int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		sleep(60);
	}

	/** Waits for the screen and then for the frame that entered it to end. */
	public static void screen(final int screen) {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return GameEngine.currentScreen == screen;
			}
		});
		sleep(120);
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(final String what, final Condition condition) {
		// 20 seconds at most. The message gives the screen, to show where a wait stalled.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameEngine.currentScreen + ")");
			}
			sleep(20);
		}
	}

	public static void sleep(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			// An interrupt fails the test rather than cutting a wait short.
			throw new RuntimeException(ex);
		}
	}
}
