package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One bank animation: actions made of frames. A frame is FRAME shorts: image, dx, dy, ticks, body
 * box {l, t, r, b} and attack box {l, t, r, b} relative to the origin; an attack box of zeros means
 * none. Frames draw from the ImagePack with the same index as this animation.
 */
public final class Animation {

	static final int FRAME = 12;

	final int id;

	short[][] actions;

	boolean[] loops;

	/** Speed along the facing that an action gives its actor, 24.8 fixed point per tick. */
	short[] speeds;

	Animation(final int id, final short[][] actions, final boolean[] loops, final short[] speeds) {
		this.id = id;
		this.actions = actions;
		this.loops = loops;
		this.speeds = speeds;
	}

	int frameCount(final int action) {
		// An action outside the table has no frames, so draw skips it.
		return action < 0 || action >= actions.length ? 0 : actions[action].length / FRAME;
	}

	/** Draws a frame with its origin at (x, y), mirrored when facing left. */
	void draw(final Graphics g, final ImagePack pack, final int action, final int frame, final int x, final int y, final boolean mirror) {
		if (pack == null || pack.images == null || frame < 0 || frame >= frameCount(action)) {
			return;
		}
		final short[] data = actions[action];
		final int base = frame * FRAME;
		final Image image = pack.images[data[base]];
		if (mirror) {
			// Mirroring flips the offset too: dx 4 with a 20-pixel image puts the left edge at
			// x-24.
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - data[base + 1] - image.getWidth(), y + data[base + 2], Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(image, x + data[base + 1], y + data[base + 2], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		// An empty table rather than null, so frameCount gives 0 for every action.
		actions = new short[0][];
	}
}
