package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each key press counts in exactly one frame, however the key event falls against the frames. */
public class InputStateTest {

	/** What GameEngine.keyPressed and keyReleased do to the masks. */
	private static void press(final int mask) {
		InputState.keys |= mask;
		InputState.setState(InputState.keys);
	}

	private static void release(final int mask) {
		InputState.keys &= ~mask;
		InputState.setState(InputState.keys);
	}

	@Test
	public void aKeyEventCountsInTheNextFrameOnceAndTheGamesOwnBitsAtOnce() {
		// Starts from a fresh frame so no earlier event counts.
		InputState.update();
		press(8);
		// A press between updates shows only after the next update.
		assertFalse("pressed during a frame", InputState.isPressed(8));
		InputState.update();
		assertTrue(InputState.isPressed(8));
		InputState.update();
		// Still held: held() is true but it is not a new press.
		assertFalse("still held, not pressed again", InputState.isPressed(8));
		assertTrue(InputState.held(8));
		// A press and release that both fall between frames must still count once.
		release(8);
		press(8);
		release(8);
		InputState.update();
		assertTrue("pressed and released between frames", InputState.isPressed(8));
		// Set on keys without setState, the bit is seen at once with no update.
		InputState.keys |= 0x4000;
		assertTrue("the auto-advance bit", InputState.isPressed(0x4000));
	}
}
