package unnamed;

/**
 * An item of kind 0 (equipment), 1 (material, stacking) or 2 (skill), made from its Tables row. Its
 * id is kind * 4096 + index.
 */
public final class Item {

	/** [0] kind, [1] index in its table, [2] count, [4] level. */
	public short[] attrs = new short[5];

	/** [4] attack, [5] defence, [6] crit at the current level. */
	public short[] stats = new short[7];

	private short[] row;

	public static Item create(final short kind, final short index) {
		final Item item = new Item();
		item.attrs[0] = kind;
		item.attrs[1] = index;
		item.attrs[2] = 1;
		item.attrs[4] = 1;
		item.row = Tables.rows[kind][index];
		// New items start at level 1 with a count of 1.
		item.stats = item.statsForLevel((short) 1);
		return item;
	}

	public String getName() {
		return Tables.names[attrs[0]][attrs[1]];
	}

	public String getDescription() {
		return Tables.texts[attrs[0]][attrs[1]];
	}

	public short getType() {
		return row[0];
	}

	public int getIcon() {
		return row[1];
	}

	public int getId() {
		// Example: kind 1, index 5 gives 4101.
		return attrs[0] * 4096 + attrs[1];
	}

	public int getLevel() {
		return attrs[4];
	}

	public int getCount() {
		return attrs[2];
	}

	public int getPrice() {
		return row[2];
	}

	public int getTemplate() {
		return attrs[1];
	}

	/** A skill's power at its level; -1 when it has no evolved form and cannot go up a level. */
	public int getPower() {
		// Returns -1 when row[2] is negative and the next level reaches row[6]. Otherwise example:
		// row[4] 10, row[5] 3, level 4 gives 19.
		if (row[2] < 0 && attrs[4] + 1 >= row[6]) {
			return -1;
		}
		return row[4] + row[5] * (attrs[4] - 1);
	}

	/** The MP a skill costs. */
	int cost() {
		return row[3];
	}

	public boolean isMaxLevel() {
		return attrs[4] >= row[9];
	}

	/** Gems that raising equipment to newLevel takes. */
	public int upgradeCost(final int newLevel) {
		// Example: row[11] 2, newLevel 5 gives 10 gems.
		return row[11] * newLevel;
	}

	/** The least roll of 1..100 at which an upgrade with the first gem succeeds. */
	public int successThreshold() {
		return row[10];
	}

	public void levelUp() {
		++attrs[4];
		stats = statsForLevel(attrs[4]);
	}

	/** Equipment stats at a level: [4] attack, [5] defence, [6] crit. */
	public short[] statsForLevel(final short level) {
		final short[] result = new short[7];
		// Items of other kinds get all-zero stats.
		if (attrs[0] == 0) {
			// Base plus growth per level above 1. Example: row[3] 10, row[4] 2, level 3 gives
			// attack 14.
			result[4] = (short) (row[3] + row[4] * (level - 1));
			result[5] = (short) (row[5] + row[6] * (level - 1));
			result[6] = (short) (row[7] + row[8] * (level - 1));
		}
		return result;
	}
}
