package unnamed;

import java.util.Vector;

/**
 * A list of the player's items for the in-game menu. Categories: 0 materials and gems (the drop
 * materials, index below 7, in index order), 1 the bag's equipment, 4 the shop's stock, 6 the
 * skills.
 */
public final class ItemList {

	public static ItemList primary = new ItemList();

	public static ItemList secondary = new ItemList();

	public int cursor;

	private final Vector items = new Vector();

	private int category = -1;

	/** Fills the list with a category, the cursor on its first item. */
	public void load(final int category) {
		this.category = category;
		cursor = 0;
		refresh();
	}

	/** Reads the category again after the player's items changed; the cursor stays on the list. */
	public void refresh() {
		items.removeAllElements();
		final Player player = GameEngine.player;
		switch (category) {
		case 0:
			// The index loop is outermost, so materials are listed by index, not by pickup order.
			// Only indexes 0..6 appear.
			for (int index = 0; index < 7; ++index) {
				for (int i = 0; i < player.materials.size(); ++i) {
					final Item item = (Item) player.materials.elementAt(i);
					if (item.attrs[1] == index) {
						items.addElement(item);
					}
				}
			}
			break;
		case 1:
			for (int i = 0; i < player.inventory.size(); ++i) {
				items.addElement(player.inventory.elementAt(i));
			}
			break;
		case 4:
			for (int i = 0; i < Tables.values[0].length; ++i) {
				// Fresh items each refresh, separate from the player's own.
				items.addElement(Item.create((short) 0, Tables.values[0][i]));
			}
			break;
		case 6:
			for (int i = 0; i < player.skills.length; ++i) {
				if (player.skills[i] != null) {
					items.addElement(player.skills[i]);
				}
			}
			break;
		default:
			break;
		}
		// Example: cursor 5 on 3 items becomes 2. An empty list leaves -1, and selected then
		// returns null.
		cursor = Math.min(cursor, items.size() - 1);
	}

	public void clear() {
		items.removeAllElements();
		category = -1;
		cursor = 0;
	}

	public int size() {
		return items.size();
	}

	public Item get(final int index) {
		return (Item) items.elementAt(index);
	}

	/** The item at the cursor; null when the cursor is off the list. */
	public Item selected() {
		return cursor >= 0 && cursor < items.size() ? get(cursor) : null;
	}

	/** Up and down move the cursor, wrapping at the ends. */
	public void update() {
		if (InputState.isPressed(1)) {
			// On an empty list Up leaves -1 and Down gives 0; selected returns null either way.
			cursor = cursor <= 0 ? items.size() - 1 : cursor - 1;
		} else if (InputState.isPressed(2)) {
			cursor = cursor >= items.size() - 1 ? 0 : cursor + 1;
		}
	}

	/** The first row shown when two rows fit: the cursor stays on the second row once past it. */
	public int scrollOffset() {
		// Example: cursor 3 shows rows 2 and 3.
		return Math.max(0, cursor - 1);
	}
}
