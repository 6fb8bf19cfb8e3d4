package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A live object of the stage, made from an actor record (GameData). Positions and velocities are
 * 24.8 fixed point with posY at the feet; boxes are short[4] {l, t, r, b} in pixels. Flags: words
 * 0x80000000 (the record flags, kept in facing) and 0x40000000 (runtime events); a flag test needs
 * every bit of its mask.
 */
public class Actor {

	/**
	 * Shared scratch boxes: setBox, isOffscreen, isNear and moveBy overwrite them, so a value read
	 * from one lasts only until the next such call.
	 */
	public static final short[] recordBox = new short[4];

	public static final short[] tempBox = new short[4];

	public static final short[] playerBox = new short[4];

	public static int pendingFlags;

	public static int nextActorId;

	public static short groupId;

	/**
	 * 96 in 24.8 is 0.375 pixel per tick added each tick, and MAX_FALL 2048 caps a fall at 8
	 * pixels a tick.
	 */
	private static final int GRAVITY = 96;

	private static final int MAX_FALL = 2048;

	/** Bit of facing that marks facing left. */
	private static final int LEFT = 0x10000000;

	public int slot = -1;

	/** The record this actor stands for, -1 for a runtime copy. */
	public int actorId = -1;

	/** The record params and fields are read from; a copy reads the record it was made from. */
	int recordIndex = -1;

	public int templateId;

	public int eventIndex = -1;

	public int waitTimer;

	public boolean cutsceneLocked;

	public boolean dialogLocked;

	public int priority;

	public int layer;

	/** The record flags, and bit 28 set while facing left. */
	public int facing;

	public int frame;

	/** Record field 1: 4 marks an enemy that shows the boss bar. */
	public int stage;

	public short[] stats = new short[40];

	public Popup spriteFrame;

	public int posX;

	public int posY;

	public int targetX;

	public int targetY;

	public int velX;

	public int velY;

	public int knockX;

	public int knockY;

	public boolean blockedX;

	public boolean blockedY;

	public boolean blockedDown;

	public boolean blockedUp;

	/** Speed along the facing, given by the current action. */
	public int velocity;

	public int pushSpeed;

	public int lookDir = 1;

	public int[] params = new int[16];

	/** The behaviour phase. */
	public int state;

	public int action;

	public int timer;

	public boolean flagsAlt;

	public boolean markedFlag;

	public boolean targetAlive;

	/** The player is within 96 pixels, as of the last applyMotion. */
	public boolean targetNear;

	public boolean pushKill;

	public boolean playingDemo;

	public int nextMode;

	public int scriptParam;

	public short[] targetIds = new short[4];

	/** Ticks left before the actor finishes; 0 for no limit. */
	public int lifeTicks;

	/** 1 marks an actor the player can stand on and ride. */
	int phase;

	/** The pixel x a script walks this actor to. */
	int goalX;

	/** A script's speech bubble and the ticks it stays. */
	String bubble;

	int bubbleTicks;

	private int events;

	public static void setField(final int recordIndex, final short field, final int value) {
		// Writes the stage's record in place. The value is cut to a short.
		GameData.actorData[GameData.actorOffsets[recordIndex] + field] = (short) value;
	}

	/** [0] the record fields a persistent actor keeps across maps; [1] the stats it keeps (none). */
	public static byte[][] spriteSlots() {
		// A new array on every call.
		return new byte[][] { { 2, 3, 7, 8, 9 }, null };
	}

	/** The live actor of a record; with spawn it is brought in when it is not live. */
	public static Actor findActor(final int index, final boolean spawn) {
		if (index < 0 || index >= GameData.actorCount) {
			return null;
		}
		if (spawn) {
			return GameEngine.getActor(index);
		}
		final int slot = GameEngine.actorSlot[index];
		return slot < 0 ? null : GameEngine.actors[slot];
	}

	/** Refuses a record with flag 2 unless forced. */
	public boolean tryInit(final int slot, final int index, final boolean force) {
		// finish marks a record with 0x82, which includes bit 2, so a finished record is refused
		// here unless forced. A negative index skips the check.
		if (index >= 0 && !force && (GameData.actorData[GameData.actorOffsets[index] + 2] & 2) != 0) {
			return false;
		}
		this.slot = slot;
		actorId = index;
		recordIndex = index;
		return true;
	}

	/** Builds the sprite and takes flags, layer, frame and position from the record. */
	public void spawn() {
		// recordIndex must be set before this call; a runtime copy gets it from spawn(index, ...).
		final int base = GameData.actorOffsets[recordIndex];
		templateId = GameData.actorData[base];
		stage = GameData.actorData[base + 1];
		spriteFrame = new Popup(GameData.animations[templateId], 0, 0, 0);
		// Only the low 16 bits are kept, so a negative field cannot sign-extend into bit 28 (LEFT)
		// or the higher flag bits.
		facing = GameData.actorData[base + 2] & 0xFFFF;
		setLayer(GameData.actorData[base + 3]);
		// Record pixels into 24.8, e.g. x 100 becomes 25600.
		posX = targetX = GameData.actorData[base + 8] << 8;
		posY = targetY = GameData.actorData[base + 9] << 8;
		state = 0;
		timer = 0;
		events = 0x40080000;
		// Last, because setAction reads the speed from the sprite built above and clears the
		// velocity.
		setFrame(GameData.actorData[base + 7]);
	}

	/** A runtime copy of record index at (x, y), brought in through GameEngine.pendingActorType. */
	public Actor spawn(final int index, final int x, final int y, final boolean flipped) {
		if (index < 0) {
			return null;
		}
		GameEngine.setPendingType(index);
		final Actor copy = GameEngine.spawnActor(-1, true);
		if (copy != null) {
			copy.recordIndex = index;
			copy.spawn();
			// x and y are taken as 24.8 values here, unlike setPosition, which takes pixels. They
			// replace the record's position that spawn() set.
			copy.posX = x;
			copy.posY = y;
			copy.setFacing(flipped ? -1 : 1);
		}
		return copy;
	}

	public void think() {
		updateAi();
	}

	/**
	 * The shared part of the behaviour; false tells a subclass to skip its own. Actors without a
	 * sprite or playing a running scene do nothing, and a limited life runs out here.
	 */
	public boolean updateAi() {
		// && binds tighter than ||: an actor skips this tick when it has no sprite, or when it
		// belongs to a scene that is running.
		if (spriteFrame == null || eventIndex >= 0 && GameEngine.currentScene >= 0) {
			return false;
		}
		// 0 never counts down. 1 ends the actor on its next tick.
		if (lifeTicks > 0 && --lifeTicks == 0) {
			finish(false);
			return false;
		}
		return true;
	}

	public void onReset() {
		events = 0;
		state = 0;
		timer = 0;
	}

	public void tickAnim() {
		if (spriteFrame != null) {
			spriteFrame.update();
		}
	}

	/** Applies and wears off a knockback, against the tiles. */
	public void move() {
		if (knockX != 0 || knockY != 0) {
			moveBy(knockX, knockY);
			// Integer division rounds toward zero, so the push shrinks, e.g. 1024, 768, 576, and a
			// remainder of 1 becomes 0.
			knockX = knockX * 3 / 4;
			knockY = knockY * 3 / 4;
		}
	}

	public void paint(final Graphics g) {
		if (spriteFrame == null) {
			return;
		}
		spriteFrame.x = (posX >> 8) - Settings.cameraX;
		spriteFrame.y = (posY >> 8) - Settings.cameraY;
		spriteFrame.paint(g);
		if (bubble != null) {
			// Centred 2 pixels above the top of the frame's body box.
			GraphicsUtil.drawOutlinedString(g, bubble, spriteFrame.x, spriteFrame.y + spriteFrame.offsets[1] - 2, Graphics.BOTTOM | Graphics.HCENTER, 0xFFFFFF, 0);
		}
	}

	public boolean canRemove() {
		return true;
	}

	/** Called once the actor has left the active list. */
	public void deactivate() {
		// The null check makes a second call do nothing.
		if (spriteFrame != null) {
			onReset();
			spriteFrame.release();
			spriteFrame = null;
		}
	}

	/** False: the actor is gone for good, and its record does not spawn again unless forced. */
	public void setActive(final boolean active) {
		if (!active) {
			finish(false);
		}
	}

	/**
	 * Ends the actor: it leaves the stage now. Unless respawn is set, its record is marked gone
	 * (flags 0x80 and 2), so coming into view does not bring it back.
	 */
	public void finish(final boolean respawn) {
		if (!respawn && actorId >= 0) {
			// The record field is promoted to int, given 0x82, and cut back to a short by
			// setField.
			setField(actorId, (short) 2, GameData.actorData[GameData.actorOffsets[actorId] + 2] | 0x82);
		}
		removeSelf();
	}

	public void removeSelf() {
		// Deactivates only when this actor still holds its slot and the unlink succeeded, so it
		// cannot be deactivated twice.
		if (slot >= 0 && GameEngine.actors[slot] == this && GameEngine.unlinkActor(slot) != null) {
			deactivate();
		}
	}

	public void release() {
		if (spriteFrame != null) {
			spriteFrame.release();
		}
	}

	/** The camera's target point: above the actor's feet. */
	public void alignCamera() {
		Settings.targetX = posX >> 8;
		Settings.targetY = (posY >> 8) - 40;
	}

	/** Gives the camera back to the player when it was following this actor. */
	public void clearTarget() {
		if (Settings.target == this) {
			Settings.target = null;
		}
	}

	/** Record field key - 0x4000: the params start at 0x400F, field 15; 0 past the record. */
	public short getParam(final int key) {
		final int field = key - 0x4000;
		final int base = GameData.actorOffsets[recordIndex];
		// The record ends where the next one starts, so a key past its fields reads 0 and never
		// the next record. A key below 0x4000 reads 0 as well.
		final int end = recordIndex + 1 < GameData.actorCount ? GameData.actorOffsets[recordIndex + 1] : GameData.actorData.length;
		return field >= 0 && base + field < end ? GameData.actorData[base + field] : 0;
	}

	public void setLayer(final int layer) {
		this.layer = layer;
		// Setting the layer also resets the drawing priority to it.
		priority = layer;
	}

	public void setFrame(final int frame) {
		this.frame = frame;
		setAction(frame);
	}

	public boolean hasFlag(final int flag) {
		// The top two bits only choose the word: 0x40000000 selects events, anything else selects
		// facing. hasFlag(0x40000003) is true only when events has both bits 0 and 1.
		final int mask = flag & 0x3FFFFFFF;
		return (((flag & 0x40000000) != 0 ? events : facing) & mask) == mask;
	}

	public void setFlag(final int flag) {
		if ((flag & 0x40000000) != 0) {
			events |= flag & 0x3FFFFFFF;
		} else {
			facing |= flag & 0x3FFFFFFF;
		}
	}

	public void clearFlag(final int flag) {
		if ((flag & 0x40000000) != 0) {
			events &= ~(flag & 0x3FFFFFFF);
		} else {
			facing &= ~(flag & 0x3FFFFFFF);
		}
	}

	/** A record flag. */
	public boolean isMarked(final int flag) {
		// 0x80000000 has no bit of its own once masked, so this reads facing. That word also holds
		// LEFT, so flags touching bit 28 change the facing.
		return hasFlag(0x80000000 | flag);
	}

	/** Sets the behaviour phase and restarts its timer. */
	public boolean onTick(final int state) {
		this.state = state;
		timer = 0;
		return true;
	}

	/** Starts an action: the velocity stops and the speed becomes the action's. */
	public void setAction(final int action) {
		this.action = action;
		velX = 0;
		velY = 0;
		if (spriteFrame != null) {
			spriteFrame.setAction(action);
			velocity = spriteFrame.speed();
		}
	}

	/** The action restarts only when asked to or when it is another one; next -1 follows with none. */
	public void setAction(final int action, final int next, final boolean restart) {
		if (restart || action != this.action) {
			setAction(action);
		}
	}

	public int timeStep() {
		return 1;
	}

	public void startAnim() {
		setAction(action);
	}

	public void stopMotion() {
		velX = 0;
		velY = 0;
		knockX = 0;
		knockY = 0;
		velocity = 0;
	}

	public void resetPose() {
		onTick(0);
		setAction(0);
	}

	/** The level, in stats slot 19. */
	public void applyLevel(final int level) {
		stats[19] = (short) level;
	}

	public void setPhase(final int phase) {
		this.phase = phase;
	}

	public void setPosition(final int x, final int y) {
		posX = x << 8;
		posY = y << 8;
	}

	/** 1 facing right, -1 facing left. */
	public int facingDir() {
		return (facing & LEFT) != 0 ? -1 : 1;
	}

	public void setFacing(final int dir) {
		if (dir < 0) {
			facing |= LEFT;
		} else {
			facing &= ~LEFT;
		}
		// A dir of 0 counts as right.
		lookDir = dir < 0 ? -1 : 1;
		if (spriteFrame != null) {
			spriteFrame.facing = lookDir;
		}
	}

	/** The direction from this actor towards the pixel x. */
	public int directionTo(final int x) {
		// The same pixel counts as right.
		return x < posX >> 8 ? -1 : 1;
	}

	public boolean isFacing(final Actor other) {
		// A target at the same x counts as faced.
		return (other.posX - posX) * facingDir() >= 0;
	}

	/** Faces the player. */
	public void turnToward() {
		setFacing(directionTo(GameEngine.player.posX >> 8));
	}

	public void reverseDirection() {
		setFacing(-facingDir());
	}

	public void setSpeed(final short speed, final int dir) {
		// Pixels a tick into 24.8.
		velocity = speed << 8;
		setFacing(dir);
	}

	/** True when the body box lies more than mx, my pixels outside the view. */
	public boolean isOffscreen(final int mx, final int my) {
		setBox(1, tempBox);
		final short[] view = Settings.viewRect;
		// True only when the box lies wholly past the view widened by the margins.
		return tempBox[2] < view[0] - mx || tempBox[0] > view[2] + mx || tempBox[3] < view[1] - my || tempBox[1] > view[3] + my;
	}

	public boolean isBlockedTile(final int tile) {
		return Terrain.isSolid(tile);
	}

	/** Kind 1 the body box, kind 2 the attack box, in map pixels; zeros where the frame has none. */
	public void setBox(final int kind, final short[] box) {
		final int x = posX >> 8;
		final int y = posY >> 8;
		// Without a sprite, every offset is 0 and the box collapses to the actor's point.
		final short[] o = spriteFrame == null ? new short[8] : spriteFrame.offsets;
		final int at = kind == 2 ? 4 : 0;
		final boolean left = facingDir() < 0;
		// Facing left mirrors the box about x. With l -8 and r 12, it spans x-12 to x+8.
		box[0] = (short) (x + (left ? -o[at + 2] : o[at]));
		box[1] = (short) (y + o[at + 1]);
		box[2] = (short) (x + (left ? -o[at] : o[at + 2]));
		box[3] = (short) (y + o[at + 3]);
	}

	/** Whether the two body boxes touch; they are left in tempBox and playerBox. */
	public boolean isNear(final Actor other) {
		setBox(1, tempBox);
		other.setBox(1, playerBox);
		return GraphicsUtil.intersects(tempBox, playerBox);
	}

	/** Takes a hit of that attack, less the defence (at least 1), and plays action 0; true if it landed. */
	public boolean canUse(final int attack) {
		// The damage is at least 1: attack 10 against defence 12 still removes 1. Always reports a
		// hit.
		stats[0] -= Math.max(1, attack - stats[5]);
		setAction(0);
		return true;
	}

	/** The current frame has an attack box. */
	public boolean canAct() {
		if (spriteFrame == null) {
			return false;
		}
		final short[] o = spriteFrame.offsets;
		return o[4] != 0 || o[5] != 0 || o[6] != 0 || o[7] != 0;
	}

	/**
	 * With reach, whether the player stands within value pixels; otherwise a roll of 0..100 below
	 * value, a chance of value percent.
	 */
	public boolean checkChance(final int value, final boolean reach) {
		if (reach) {
			// The reach in pixels, turned into 24.8 to compare with positions.
			return Math.abs(GameEngine.player.posX - posX) <= value << 8;
		}
		// 0..100 has 101 outcomes, so value 100 gives 100/101 and only 101 or more is certain.
		return GraphicsUtil.roll(0, 100) < value;
	}

	/** Walks at the action's speed along the facing, falling and colliding; notes a near player. */
	public void applyMotion(final int mode) {
		velX = velocity * facingDir();
		resetPhysics();
		// 96 << 8 is 24576, 96 pixels in 24.8.
		targetNear = Math.abs(GameEngine.player.posX - posX) < 96 << 8;
	}

	public void advance() {
		posX += velX;
		posY += velY;
	}

	/** One fall-and-collide step: gravity, then the velocity against the tiles. */
	public void resetPhysics() {
		velY = Math.min(velY + GRAVITY, MAX_FALL);
		moveBy(velX, velY);
		if (blockedY) {
			velY = 0;
		}
	}

	/** Tests a box against the tiles: its side towards dir, its top row and its bottom row. */
	public void applyMove(final short[] box, final int dir, final int mode) {
		final Terrain t = GameEngine.terrain;
		// Tiles are 16 pixels. Right and bottom edges are exclusive, hence -1, and the shift binds
		// looser than the minus: a right edge of 32 tests column 1.
		blockedX = solid(t, (dir < 0 ? box[0] : box[2] - 1) >> 4, box[1] >> 4, box[3] - 1 >> 4);
		blockedUp = solidRow(t, box[1] >> 4, box, false);
		blockedDown = solidRow(t, box[3] - 1 >> 4, box, true);
		blockedY = blockedUp || blockedDown;
	}

	/** Moves by (dx, dy) against the tiles, horizontally then vertically, setting the blocked flags. */
	final void moveBy(final int dx, final int dy) {
		final Terrain t = GameEngine.terrain;
		// All four flags describe only this call.
		blockedX = blockedY = blockedDown = blockedUp = false;
		if (dx != 0) {
			posX += dx;
			setBox(1, tempBox);
			final int column = (dx > 0 ? tempBox[2] - 1 : tempBox[0]) >> 4;
			if (solid(t, column, tempBox[1] >> 4, tempBox[3] - 1 >> 4)) {
				blockedX = true;
				// Snaps the box against the tile edge and drops the fraction. Moving right with
				// the box right at 37 into column 2 shifts by -5, putting it at 32.
				posX = ((posX >> 8) + (dx > 0 ? (column << 4) - tempBox[2] : (column + 1 << 4) - tempBox[0])) << 8;
			}
		}
		if (dy != 0) {
			setBox(1, tempBox);
			// The bottom before the move. A tile of 2 stops the fall only when the box started at
			// or above that row's top, so it can be passed from below.
			final int oldBottom = tempBox[3];
			posY += dy;
			setBox(1, tempBox);
			if (dy > 0) {
				final int row = tempBox[3] - 1 >> 4;
				if (solidRow(t, row, tempBox, oldBottom <= row << 4)) {
					blockedDown = blockedY = true;
					// Puts the box bottom on the row's top edge.
					posY = ((posY >> 8) + (row << 4) - tempBox[3]) << 8;
				}
			} else {
				final int row = tempBox[1] >> 4;
				if (solidRow(t, row, tempBox, false)) {
					blockedUp = blockedY = true;
					// Puts the box top on the lower edge of the row above.
					posY = ((posY >> 8) + (row + 1 << 4) - tempBox[1]) << 8;
				}
			}
		}
	}

	private static boolean solid(final Terrain t, final int column, final int top, final int bottom) {
		for (int row = top; row <= bottom; ++row) {
			if (Terrain.isSolid(t.tileAt(column, row))) {
				return true;
			}
		}
		return false;
	}

	/** A solid tile in the row under the box; with platforms, a tile of 2 counts too. */
	private static boolean solidRow(final Terrain t, final int row, final short[] box, final boolean platforms) {
		for (int column = box[0] >> 4; column <= box[2] - 1 >> 4; ++column) {
			final int tile = t.tileAt(column, row);
			if (Terrain.isSolid(tile) || platforms && tile == 2) {
				return true;
			}
		}
		return false;
	}

	/** One scene tick: the action and position of the event's keyframes at GameEngine.sceneTime. */
	public void startEvent() {
		final byte[] track = GameData.eventData[GameEngine.currentScene][eventIndex];
		setFlag(0x40400000);
		final int time = GameEngine.sceneTime;
		int from = 0;
		// Finds the last keyframe at or before the time. If the first key is later, from stays 0.
		for (int k = 0; k + 7 <= track.length && key(track, k, 0) <= time; k += 7) {
			from = k;
		}
		// The action changes only on the key's exact tick.
		if (key(track, from, 0) == time && track[from + 2] != action) {
			setAction(track[from + 2]);
		}
		int x = key(track, from, 3);
		int y = key(track, from, 5);
		// 1 while standing on a key, 0 while moving between keys.
		waitTimer = 1;
		final int to = from + 7;
		// False before the first key, which leaves the actor at the first key's place.
		if (to + 7 <= track.length && key(track, from, 0) <= time) {
			final int span = key(track, to, 0) - key(track, from, 0);
			final int done = time - key(track, from, 0);
			final int nx = key(track, to, 3);
			if (nx != x) {
				setFacing(nx - x);
			}
			if (nx != x || key(track, to, 5) != y) {
				waitTimer = 0;
			}
			// A straight line between keys. Keys at ticks 10 and 30 with x 0 and 40 give x 20 at
			// tick 20. done stays below span, so the position never passes the next key and span
			// is never 0.
			x += (nx - x) * done / span;
			y += (key(track, to, 5) - y) * done / span;
		}
		setPosition(x, y);
	}

	/** A two-byte value of the keyframe at k: offset 0 the tick, 3 x, 5 y. */
	private static int key(final byte[] track, final int k, final int offset) {
		return GameData.readShort(track, k + offset);
	}

	/** A script walk: two pixels a tick towards goalX; arriving releases the script's wait. */
	public void tickWait() {
		final int x = posX >> 8;
		// Snapping within 2 pixels keeps a 2-pixel step from stepping back and forth over the
		// goal.
		if (Math.abs(goalX - x) <= 2) {
			posX = goalX << 8;
			cutsceneLocked = false;
			// Each arrival lowers the shared count once, and the lock goes with it.
			--Scripts.waitingActors;
			return;
		}
		setFacing(goalX - x);
		// * binds before <<: 2 pixels a tick.
		posX += facingDir() * 2 << 8;
	}

	/** A script speech bubble: when its time is up it goes and releases the script's wait. */
	public void tickDialog() {
		// A count of 0 or less ends the bubble on the first tick.
		if (--bubbleTicks <= 0) {
			bubble = null;
			dialogLocked = false;
			--Scripts.waitingDialogs;
		}
	}
}
