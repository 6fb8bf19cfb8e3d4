package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one Animation: the current action's frames advance by their tick counts. Flag 4 is set when
 * a non-looping action has shown its last frame, and stays until the next setAction. Flag 8 is kept
 * for the callers.
 */
public final class Popup {

	/** Screen position of the origin. */
	public int x;

	public int y;

	/** When 0 or more, paint shows this action: the highlighted entry of a menu strip. */
	public int selected = -1;

	/** Restarts left when the action ends; -1 restarts forever. */
	public int loop;

	/** Frames in the current action; 0 means it is empty. */
	public int rowCount;

	/** Index of the frame shown, within the current action. */
	public int frame;

	/** 1 faces right, -1 faces left (mirrored). */
	public int facing = 1;

	/** The current frame's boxes relative to the origin: [0..3] body, [4..7] attack (zeros: none). */
	public short[] offsets = new short[8];

	private Animation animation;

	private int action = -1;

	private int ticks;

	private int flags;

	private boolean changed;

	public Popup(final Animation animation, final int x, final int y, final int action) {
		this.animation = animation;
		this.x = x;
		this.y = y;
		setAction(action);
	}

	public void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public void setAction(final int action) {
		this.action = action;
		frame = 0;
		ticks = 0;
		flags &= ~4;
		rowCount = animation == null ? 0 : animation.frameCount(action);
		// rowCount is tested first, so loops is never read for a null animation or an empty
		// action.
		loop = rowCount > 0 && animation.loops[action] ? -1 : 0;
		readFrame();
	}

	/** The speed the current action gives its actor. */
	int speed() {
		return rowCount > 0 ? animation.speeds[action] : 0;
	}

	private void readFrame() {
		if (frame < rowCount) {
			// Fields 4 to 11 of a frame are its two boxes; each frame takes Animation.FRAME
			// shorts, as ResourceLoader lays them out.
			System.arraycopy(animation.actions[action], frame * Animation.FRAME + 4, offsets, 0, 8);
		}
	}

	/** Advances one tick. */
	public void update() {
		changed = false;
		if (rowCount == 0 || frame >= rowCount) {
			return;
		}
		// A frame stays up for as many updates as its tick count in field 3: with 3 it shows for
		// three updates, and with 0 or 1 for one.
		if (++ticks < animation.actions[action][frame * Animation.FRAME + 3]) {
			return;
		}
		ticks = 0;
		if (frame + 1 < rowCount) {
			++frame;
		} else if (loop != 0) {
			// A positive loop counts extra plays: with loop 2 the action runs three times before
			// flag 4 is set.
			if (loop > 0) {
				--loop;
			}
			frame = 0;
		} else {
			// The last frame stays shown and changed stays false; flag 4 is set again after every
			// later tick count.
			flags |= 4;
			return;
		}
		changed = true;
		readFrame();
	}

	/** True when the last update moved to another frame. */
	public boolean changed() {
		return changed;
	}

	public void paint(final Graphics g) {
		// Each change of selected restarts the action at frame 0.
		if (selected >= 0 && selected != action) {
			setAction(selected);
		}
		drawFrame(g, null);
	}

	/** Draws the current frame from pack, or from the active packs when pack is null. */
	public void drawFrame(final Graphics g, final ImagePack pack) {
		if (animation == null) {
			return;
		}
		final ImagePack images = pack != null ? pack : ResourceLoader.active == null ? null : ResourceLoader.active[animation.id];
		animation.draw(g, images, action, frame, x, y, facing < 0);
	}

	public boolean hasFlag(final int flag) {
		return (flags & flag) != 0;
	}

	public void setFlag(final int flag) {
		flags |= flag;
	}

	public void clearFlag(final int flag) {
		flags &= ~flag;
	}

	public boolean hasFrame(final int action, final int frame) {
		return animation != null && frame >= 0 && frame < animation.frameCount(action);
	}

	/** The image index of a frame. */
	public int frameIndex(final int action, final int frame) {
		return animation.actions[action][frame * Animation.FRAME];
	}

	public void release() {
		// With rowCount 0, update and speed do nothing; offsets keep the last frame.
		animation = null;
		rowCount = 0;
	}
}
