package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player, kept in actor slot 0 across games. Phases: 0 normal, 4 dying, 5 hurt, 9 crouching,
 * 33 transformed. Actions: 0 stand, 2 walk, 3 jump, 4 crouch, 5 attack, 6 and 7 the skills, 8 die,
 * 14 transform. Stats: 0 HP, 1 max HP, 2 MP, 3 max MP, 4 attack, 5 defence, 6 crit, 11
 * experience to the next level, 19 level, 35 experience, 36 skill points, 37 special form, 38
 * rage, 39 essences taken.
 */
public final class Player extends Actor {

	public static boolean inMenu;

	public static boolean dead;

	public static boolean specialMode;

	/** Rage at which the gauge is full. */
	static final int RAGE_FULL = 40;

	/**
	 * Velocities are in 1/256 pixel: walk is 2 pixels a frame, jump 6 up.
	 */
	private static final int WALK = 2 << 8;

	private static final int JUMP = 6 << 8;

	/** Frames a transformation lasts: 30 seconds at 20 frames a second. */
	private static final int SPECIAL_FRAMES = 600;

	public int gold;

	public String levelText = "1";

	public int turnCounter;

	/** The share of the transformation left, in percent. */
	public int power;

	/** The platform the player stands on. */
	public Actor lockTarget;

	/** The horizontal velocity the platform gives the player. */
	public int pushX;

	/** The bag's equipment, at most 12. */
	public Vector inventory = new Vector();

	/** Materials, one stacking item for each kind held. */
	Vector materials = new Vector();

	public Item[] skills = new Item[2];

	/** Equipped items by slot: 0 weapon, 1 armour, 2 other. */
	Item[] equipped = new Item[3];

	/** Gems held: 4101 and 4102, as countGems found them. */
	public int gemCountA;

	public int gemCountB;

	private int hurtTimer;

	private boolean onGround;

	private int jumps;

	/** The horizontal speed a diagonal jump keeps until it lands. */
	private int jumpVelX;

	private boolean hitDone;

	String hint;

	private int hintTicks;

	private int hintColor;

	public boolean canRemove() {
		return false;
	}

	public void spawn() {
		super.spawn();
		lockTarget = null;
		hurtTimer = 0;
		// A spawn keeps the transformation.
		onTick(specialMode ? 33 : 0);
	}

	/** Movement and attacks from the keys, on the stage screen only. */
	public boolean updateAi() {
		if (!super.updateAi()) {
			return false;
		}
		if (hurtTimer > 0) {
			--hurtTimer;
		}
		if (hintTicks > 0) {
			--hintTicks;
		}
		if (specialMode) {
			// Example: turnCounter 150 gives 75. turnCounter is not advanced here.
			power = 100 - turnCounter * 100 / SPECIAL_FRAMES;
		}
		if (state == 4) {
			// The player stays in phase 4; dead turns true once timer passes 20.
			dead = ++timer > 20;
			return true;
		}
		// attack() clears hitDone, so each attack strikes once, on the first frame canAct allows.
		if (canAct() && !hitDone) {
			hitDone = true;
			strike();
		}
		final boolean attacking = action == 5 || action == 6 || action == 7 || action == 14;
		// Sprite-frame flag 4 ends an attack. Hurt ends at hurtTimer 10, i.e. 10 frames after
		// canUse set it to 20.
		if (attacking && spriteFrame.hasFlag(4) || state == 5 && hurtTimer <= 10) {
			onTick(specialMode ? 33 : 0);
			setAction(0, -1, false);
		}
		final boolean busy = attacking && !spriteFrame.hasFlag(4) || state == 5;
		// Keys are read only on screen 4. Otherwise the player stops on the ground, but a jump
		// keeps its speed.
		if (busy || GameEngine.currentScreen != 4 || hasFlag(0x40400000)) {
			if (onGround && action != 3) {
				velX = 0;
			}
			return true;
		}
		Scripts.checkTriggers();
		// checkTriggers may change the screen, so this is checked again.
		if (GameEngine.currentScreen != 4) {
			return true;
		}
		control();
		return true;
	}

	private void control() {
		// Key 0 transforms once the rage is full.
		if (InputState.isPressed(512) && isCharging()) {
			setSpecial(stats[37], false);
			return;
		}
		if (InputState.isPressed(64) || InputState.isPressed(256)) {
			// Key 7 uses skill 0 and key 9 skill 1. MP is checked before it is spent.
			final Item skill = skills[InputState.isPressed(64) ? 0 : 1];
			if (skill != null) {
				if (stats[2] < skill.cost()) {
					showHint(0, "\u9b54\u6cd5\u4e0d\u8db3", (byte) 1);
				} else {
					stats[2] -= skill.cost();
					attack(skill == skills[0] ? 6 : 7);
				}
				// An empty skill slot falls through to the other keys.
				return;
			}
		}
		if (InputState.isPressed(16384)) {
			attack(5);
			return;
		}
		final int dir = InputState.held(4) ? -1 : InputState.held(8) ? 1 : 0;
		if (state == 9) {
			if (dir == 0) {
				return;
			}
			onTick(specialMode ? 33 : 0);
		}
		// Key 2 jumps straight, 1 left, 3 right. The ground gives one jump plus one more in the
		// air; walking off a ledge leaves one air jump.
		if (InputState.isPressed(1) || InputState.isPressed(16) || InputState.isPressed(32)) {
			if (onGround || jumps < 2) {
				jumps = onGround ? 1 : 2;
				onGround = false;
				lockTarget = null;
				// Kept until move() lands and clears it; left and right are ignored meanwhile.
				jumpVelX = InputState.isPressed(16) ? -WALK : InputState.isPressed(32) ? WALK : 0;
				if (jumpVelX != 0) {
					setFacing(jumpVelX);
				}
				setAction(3, -1, false);
				velY = -JUMP;
				velX = jumpVelX != 0 ? jumpVelX : dir * WALK;
				return;
			}
		}
		// Key 8 crouches, on the ground only.
		if (onGround && InputState.held(2)) {
			onTick(9);
			velX = 0;
			setAction(4, -1, false);
			return;
		}
		if (dir != 0) {
			setFacing(dir);
		}
		if (onGround) {
			setAction(dir == 0 ? 0 : 2, -1, false);
		}
		velX = jumpVelX != 0 ? jumpVelX : dir * WALK;
	}

	private void attack(final int attackAction) {
		hitDone = false;
		velX = 0;
		setAction(attackAction);
	}

	/** Hits every visible actor that the attack box touches. */
	private void strike() {
		int damage = stats[4];
		if (action == 6 || action == 7) {
			// Skill power adds to the attack stat.
			damage += skills[action - 6].getPower();
		}
		if (specialMode) {
			damage *= 2;
		}
		setBox(2, tempBox);
		for (int i = GameEngine.activeHead; i >= 0; i = GameEngine.nextActor[i]) {
			final Actor a = GameEngine.actors[i];
			// Skips anything but enemies and characters with a frame, marked 8, without flags
			// 0x40200000, and not already at 0 HP when they have a max HP.
			if (!(a instanceof EnemyBrain || a instanceof GameCharacter) || a.spriteFrame == null || !a.isMarked(8) || a.hasFlag(0x40200000) || a.stats[1] > 0 && a.stats[0] <= 0) {
				continue;
			}
			a.setBox(1, playerBox);
			if (GraphicsUtil.intersects(tempBox, playerBox) && a.canUse(damage)) {
				a.setFlag(0x40100000);
				a.knockX = facingDir() * (4 << 8);
				// +4 rage per hit, capped at 40: ten hits fill the gauge.
				stats[38] = (short) Math.min(RAGE_FULL, stats[38] + 4);
				// HP at 0 after the hit counts as a kill and gives its stats[35] experience.
				if (a.stats[1] > 0 && a.stats[0] <= 0) {
					stats[35] += a.stats[35];
					refresh();
				}
			}
		}
	}

	/** Walks, falls and lands; rides a platform; stays inside a guard area. */
	public void move() {
		if (lockTarget != null) {
			velY = 0;
			// The platform's push goes straight into posX; only the player's own and knock speed
			// go through moveBy.
			posX += pushX;
			moveBy(velX + knockX, 0);
			blockedDown = true;
		} else {
			// Standing presses a whole pixel down, so the ground is found every frame.
			velY = Math.min(onGround ? 256 : velY + 96, 2048);
			moveBy(velX + knockX, velY);
			if (blockedY) {
				velY = 0;
			}
		}
		// Knockback loses a quarter a frame: 1024, 768, 576...
		knockX = knockX * 3 / 4;
		onGround = blockedDown;
		if (onGround) {
			jumps = 0;
			jumpVelX = 0;
			if (action == 3) {
				setAction(0);
			}
		}
		if (Settings.rectSaved) {
			setBox(1, tempBox);
			final short[] r = Settings.savedRect;
			// The box is in pixels, so the push back inside the guard area is shifted to 1/256
			// units. Example: 5 pixels past the left edge moves 5 << 8 right.
			posX += (Math.max(0, r[0] - tempBox[0]) - Math.max(0, tempBox[2] - r[2])) << 8;
		}
	}

	/** Stands on a platform when falling onto its top surface, and leaves it when off its sides. */
	public void onHitBy(final Actor platform) {
		// Only phase 1 platforms, and never while rising.
		if (platform.phase != 1 || velY < 0) {
			return;
		}
		setBox(1, tempBox);
		platform.setBox(1, playerBox);
		final boolean over = tempBox[2] > playerBox[0] && tempBox[0] < playerBox[2];
		final int drop = tempBox[3] - playerBox[1];
		// Feet from 2 pixels above to 10 below the platform top count as standing.
		if (over && drop >= -2 && drop <= 10) {
			lockTarget = platform;
		} else if (lockTarget == platform) {
			lockTarget = null;
		}
	}

	/**
	 * Takes an attack unless just hurt: HP falls by the attack less the defence, at least 1. The
	 * player staggers (phase 5) for 10 frames, or starts dying when no HP is left.
	 */
	public boolean canUse(final int attack) {
		if (hurtTimer > 0 || state == 4 || stats[0] <= 0) {
			return false;
		}
		// Example: attack 30 against defence 12 takes 18; attack 5 still takes 1.
		stats[0] = (short) Math.max(0, stats[0] - Math.max(1, attack - stats[5]));
		// 20 frames without damage; the stagger itself ends at 10 left.
		hurtTimer = 20;
		// +2 rage per hit taken.
		stats[38] = (short) Math.min(RAGE_FULL, stats[38] + 2);
		lockTarget = null;
		if (stats[0] <= 0) {
			onTick(4);
			setAction(8);
		} else {
			onTick(5);
		}
		return true;
	}

	/** Once dying, the phase stays until the next spawn. */
	public boolean onTick(final int phase) {
		return super.onTick(state == 4 ? 4 : phase);
	}

	public boolean isCharging() {
		return !specialMode && stats[38] >= RAGE_FULL;
	}

	/** A form other than 0 transforms, spending the rage; 0 ends it, with a message when timed out. */
	public void setSpecial(final int form, final boolean timedOut) {
		if (form != 0) {
			specialMode = true;
			turnCounter = 0;
			power = 100;
			stats[38] = 0;
			onTick(33);
			setAction(14);
		} else {
			specialMode = false;
			power = 0;
			onTick(0);
			if (timedOut) {
				showHint(0, "\u53d8\u8eab\u7ed3\u675f", (byte) 1);
			}
		}
	}

	public void paint(final Graphics g) {
		super.paint(g);
		if (hintTicks > 0) {
			GraphicsUtil.drawOutlinedString(g, hint, spriteFrame.x, spriteFrame.y - 44 - (30 - hintTicks), Graphics.BOTTOM | Graphics.HCENTER, hintColor, 0);
		}
	}

	/** A rising message over the player: style 0 for items, 1 for money and notices. */
	public void showHint(final int value, final String text, final byte style) {
		hint = text;
		hintTicks = 30;
		hintColor = style == 0 ? 0xFFFFFF : 0xFFFF00;
	}

	public void addGold(final int amount) {
		gold += amount;
	}

	/** Keeps HP and MP within their maxima, and levels up while the experience allows. */
	public void refresh() {
		// stats[11] above 0 keeps the loop finite. Several levels may come at once. Example: need
		// 100, then 150, then 225.
		while (stats[35] >= stats[11] && stats[11] > 0) {
			stats[35] -= stats[11];
			stats[11] += stats[11] / 2;
			++stats[19];
			++stats[36];
			stats[1] += 20;
			stats[3] += 10;
			stats[4] += 2;
			stats[0] = stats[1];
			stats[2] = stats[3];
			levelText = String.valueOf(stats[19]);
		}
		stats[0] = (short) Math.min(stats[0], stats[1]);
		stats[2] = (short) Math.min(stats[2], stats[3]);
	}

	/** A new game's figures, from row 1 of Tables.values, and the start skills. */
	public void startNewGame() {
		final short[] v = Tables.values[1];
		for (int i = 0; i < stats.length; ++i) {
			stats[i] = 0;
		}
		stats[0] = stats[1] = v[0];
		stats[2] = stats[3] = v[1];
		stats[4] = v[2];
		stats[5] = v[4];
		stats[11] = v[7];
		stats[19] = 1;
		stats[36] = v[8];
		stats[37] = v[9];
		gold = v[6];
		levelText = "1";
		inventory.removeAllElements();
		materials.removeAllElements();
		equipped = new Item[3];
		// The same Item objects as Storage.startItems, not copies.
		skills[0] = Storage.startItems[0];
		skills[1] = Storage.startItems[1];
		specialMode = false;
		onTick(0);
	}

	/** Equipment into the bag; false when it holds 12 already. */
	public boolean addItem(final Item item) {
		if (inventory.size() >= 12) {
			return false;
		}
		inventory.addElement(item);
		return true;
	}

	public boolean addMaterial(final Item item) {
		// Stacked by id. When a stack exists, the item passed in is dropped.
		final Item held = find(materials, item.getId());
		if (held != null) {
			++held.attrs[2];
		} else {
			item.attrs[2] = 1;
			materials.addElement(item);
		}
		return true;
	}

	/** The first item with that id in the list; null when there is none. */
	private static Item find(final Vector items, final int id) {
		for (int i = 0; i < items.size(); ++i) {
			final Item item = (Item) items.elementAt(i);
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	/** Count of the material with that index. */
	public int itemCount(final int index) {
		// Materials are kind 1, so their id is 4096 + index.
		final Item item = find(materials, 4096 + index);
		return item == null ? 0 : item.getCount();
	}

	/** Uses one of a material: it restores its HP and MP. False when none is held. */
	public boolean useMaterial(final int id) {
		final Item item = find(materials, id);
		if (item == null) {
			return false;
		}
		// Restores from the material table whatever the id.
		final short[] row = Tables.rows[1][item.attrs[1]];
		stats[0] += row[3];
		stats[2] += row[4];
		refresh();
		// The hint reads the name from the item just discarded, which the local still holds.
		discardItem(id, 1);
		showHint(0, item.getName(), (byte) 0);
		return true;
	}

	public void useItem(final Item item) {
		useMaterial(item.getId());
	}

	/** Drops count of a material. */
	public void discardItem(final int id, final int count) {
		final Item item = find(materials, id);
		if (item != null) {
			item.attrs[2] -= count;
			if (item.attrs[2] <= 0) {
				materials.removeElement(item);
			}
		}
	}

	/** Takes equipment with that id out of the bag, an unequipped one first. */
	public void removeItem(final int id) {
		Item found = null;
		for (int i = inventory.size() - 1; i >= 0; --i) {
			final Item item = (Item) inventory.elementAt(i);
			// Walking from the end picks the last unequipped copy, or else the first copy when all
			// are worn.
			if (item.getId() == id && (found == null || isEquipped(found))) {
				found = item;
			}
		}
		if (found != null) {
			unequipItemObj(found);
			inventory.removeElement(found);
		}
	}

	public boolean isEquipped(final Item item) {
		for (int i = 0; i < equipped.length; ++i) {
			if (equipped[i] == item && item != null) {
				return true;
			}
		}
		return false;
	}

	/** The equipped items, or null when nothing is equipped. */
	public Item[] getEquipment() {
		final Vector worn = new Vector();
		for (int i = 0; i < equipped.length; ++i) {
			if (equipped[i] != null) {
				worn.addElement(equipped[i]);
			}
		}
		if (worn.size() == 0) {
			return null;
		}
		final Item[] result = new Item[worn.size()];
		worn.copyInto(result);
		return result;
	}

	/** Equips the first bag item with that id, in its type's slot; takes it off if it is on. */
	public void equipItem(final int id) {
		final Item item = find(inventory, id);
		if (item == null) {
			return;
		}
		if (isEquipped(item)) {
			unequipItemObj(item);
		} else {
			// Types above 2 share slot 2.
			final int at = Math.min(2, item.getType());
			// The slot's old item comes off first, so its stats are taken away before the new ones
			// are added.
			unequipItemObj(equipped[at]);
			equipped[at] = item;
			addStats(item, 1);
		}
	}

	public void unequipItemObj(final Item item) {
		for (int i = 0; i < equipped.length; ++i) {
			if (item != null && equipped[i] == item) {
				equipped[i] = null;
				addStats(item, -1);
			}
		}
	}

	private void addStats(final Item item, final int sign) {
		for (int i = 4; i <= 6; ++i) {
			stats[i] += sign * item.stats[i];
		}
	}

	/** Counts the two upgrade gems held. */
	public void countGems(final Item item) {
		gemCountA = itemCount(5);
		gemCountB = itemCount(6);
	}

	/** Takes over a saved player's figures and items; the position is GameEngine's to copy. */
	public void copyFrom(final Player saved) {
		System.arraycopy(saved.stats, 0, stats, 0, stats.length);
		gold = saved.gold;
		levelText = saved.levelText;
		// Shares the saved player's Vectors and arrays; they are not copied.
		inventory = saved.inventory;
		materials = saved.materials;
		skills = saved.skills;
		equipped = saved.equipped;
	}

	void write(final DataOutputStream out) throws IOException {
		out.writeInt(posX);
		out.writeInt(posY);
		Storage.writeShorts(out, stats);
		out.writeInt(gold);
		out.writeUTF(levelText);
		writeItems(out, inventory);
		writeItems(out, materials);
		for (int i = 0; i < skills.length; ++i) {
			// An empty array marks an empty skill slot; readItem turns it back into null.
			Storage.writeShorts(out, skills[i] == null ? new short[0] : skills[i].attrs);
		}
		for (int i = 0; i < equipped.length; ++i) {
			// Equipment is saved as its bag index, -1 when the slot is empty. The 12-item bag fits
			// a byte.
			out.writeByte(inventory.indexOf(equipped[i]));
		}
	}

	void read(final DataInputStream in) throws IOException {
		posX = in.readInt();
		posY = in.readInt();
		stats = Storage.readShorts(in);
		gold = in.readInt();
		levelText = in.readUTF();
		inventory = readItems(in);
		materials = readItems(in);
		for (int i = 0; i < skills.length; ++i) {
			skills[i] = readItem(Storage.readShorts(in));
		}
		for (int i = 0; i < equipped.length; ++i) {
			final int at = in.readByte();
			// Relies on the bag having been read first.
			equipped[i] = at < 0 ? null : (Item) inventory.elementAt(at);
		}
	}

	private static void writeItems(final DataOutputStream out, final Vector items) throws IOException {
		out.writeByte(items.size());
		for (int i = 0; i < items.size(); ++i) {
			Storage.writeShorts(out, ((Item) items.elementAt(i)).attrs);
		}
	}

	private static Vector readItems(final DataInputStream in) throws IOException {
		final Vector items = new Vector();
		for (int n = in.readByte(); n > 0; --n) {
			items.addElement(readItem(Storage.readShorts(in)));
		}
		return items;
	}

	private static Item readItem(final short[] attrs) {
		if (attrs.length == 0) {
			return null;
		}
		final Item item = Item.create(attrs[0], attrs[1]);
		// Keeps the saved count and level, and recomputes the stats for that level.
		item.attrs = attrs;
		item.stats = item.statsForLevel(attrs[4]);
		return item;
	}
}
