package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key masks: 1 up/2, 2 down/8, 4 left/4, 8 right/6, 16 key 1, 32 key 3, 64 key 7, 256 key 9,
 * 512 key 0, 1024 *, 2048 #, 4096 left soft, 8192 right soft, 16384 centre/5. Key events arrive on
 * the event thread; update() runs on the frame thread before each repaint.
 */
public final class InputState {

	/** Keys held now. A press ORs its mask in and a release clears it. */
	public static int keys;

	/** Set false when an enemy with param 0x4035 dies. */
	public static boolean consumed;

	private static int lastState;

	private static int hits;

	private static int frameHits;

	private static int previous;

	/**
	 * Records the presses of this change, so a key pressed and released between two frames still
	 * counts in the next one.
	 */
	public static void setState(final int state) {
		// Only bits that went from 0 to 1 count. Example: lastState 4, state 6 adds 2 to hits.
		hits |= state & ~lastState;
		lastState = state;
	}

	public static void update() {
		// Takes the presses gathered since the last frame. previous lets bits the game ORed into
		// keys count in this frame only.
		frameHits = hits;
		hits = 0;
		previous = keys;
	}

	/**
	 * True when a bit of the mask was pressed for this frame. Bits the game ORs into keys itself
	 * (not through setState) count in the frame that sets them; a key event counts in the next
	 * frame only, so a press is never seen twice.
	 */
	public static boolean isPressed(final int mask) {
		// A bit counts if setState recorded it, or if it is in keys but neither in the event state
		// nor held last frame.
		return ((frameHits | keys & ~lastState & ~previous) & mask) != 0;
	}

	public static boolean anyPressed() {
		// -1 has every bit set.
		return isPressed(-1);
	}

	public static boolean held(final int mask) {
		return (keys & mask) != 0;
	}

	/** Forgets every press and held key, so nothing fires again until it is pressed anew. */
	public static void clear() {
		// lastState stays, so a key still held gives no new press until it is released and pressed
		// again.
		keys = 0;
		hits = 0;
		frameHits = 0;
		previous = 0;
	}

	public static int mapKey(final int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			return 1;
		case Canvas.KEY_NUM8:
			return 2;
		case Canvas.KEY_NUM4:
			return 4;
		case Canvas.KEY_NUM6:
			return 8;
		case Canvas.KEY_NUM1:
			return 16;
		case Canvas.KEY_NUM3:
			return 32;
		case Canvas.KEY_NUM7:
			return 64;
		case Canvas.KEY_NUM9:
			return 256;
		case Canvas.KEY_NUM0:
			return 512;
		case Canvas.KEY_STAR:
			return 1024;
		case Canvas.KEY_POUND:
			return 2048;
		case Canvas.KEY_NUM5:
		case -5:
			return 16384;
		case -6:
			return 4096;
		case -7:
			return 8192;
		default:
			break;
		}
		// getGameAction throws for a code that is not a valid key; that case maps to 0.
		try {
			switch (GameEngine.instance.getGameAction(keyCode)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.FIRE:
				return 16384;
			default:
				break;
			}
		} catch (Exception ex) {
		}
		return 0;
	}
}
