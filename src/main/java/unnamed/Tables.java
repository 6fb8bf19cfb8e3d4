package unnamed;

import java.util.Vector;

/**
 * Item and value tables from "/items". "V values..." rows of values: row 0 the shop's equipment,
 * row 1 a new game's {max HP, max MP, attack, skill 1, defence, skill 2, gold, experience to level
 * 2, skill points, special form}. Item rows end with the name and the description:
 * "E id type icon price attack +level defence +level crit +level maxLevel threshold gems",
 * "M id type icon price hp mp", "K id type icon evolved mp power +level levelCap".
 */
public final class Tables {

	public static short[][] values;

	/** Skills by template: [2] the evolved template (-1 none), [6] the level cap. */
	public static short[][] skills;

	/** Table rows by item kind (0 equipment, 1 materials, 2 skills) and id. */
	static short[][][] rows;

	static String[][] names;

	static String[][] texts;

	public static void load() {
		final String[] lines = GameData.readLines("/items");
		final Vector valueRows = new Vector();
		final Vector[] kinds = { new Vector(), new Vector(), new Vector() };
		for (int i = 0; i < lines.length; ++i) {
			// The first character picks the table, so the file must hold no empty line.
			final char c = lines[i].charAt(0);
			if (c == 'V') {
				valueRows.addElement(GameData.shorts(GameData.numbers(lines[i])));
			} else {
				// Any letter but V, E and M lands among the skills.
				kinds[c == 'E' ? 0 : c == 'M' ? 1 : 2].addElement(lines[i]);
			}
		}
		values = new short[valueRows.size()][];
		valueRows.copyInto(values);
		rows = new short[3][][];
		names = new String[3][];
		texts = new String[3][];
		for (int k = 0; k < 3; ++k) {
			int count = 0;
			for (int i = 0; i < kinds[k].size(); ++i) {
				// The size is the highest id plus one, so ids may leave gaps, which stay null.
				count = Math.max(count, 1 + Integer.parseInt(GameData.tokens((String) kinds[k].elementAt(i))[1]));
			}
			rows[k] = new short[count][];
			names[k] = new String[count];
			texts[k] = new String[count];
			for (int i = 0; i < kinds[k].size(); ++i) {
				final String[] t = GameData.tokens((String) kinds[k].elementAt(i));
				final int id = Integer.parseInt(t[1]);
				// Every token but the letter, the id, the name and the text is a number. "M 3 1 5
				// 20 10 0 Herb Heals" has 9 tokens, giving 5 values {1, 5, 20, 10, 0}.
				rows[k][id] = new short[t.length - 4];
				for (int j = 2; j < t.length - 2; ++j) {
					rows[k][id][j - 2] = Short.parseShort(t[j]);
				}
				// The name and the description are always the last two tokens.
				names[k][id] = t[t.length - 2];
				texts[k][id] = t[t.length - 1];
			}
		}
		// The same arrays as rows[2], not a copy.
		skills = rows[2];
	}
}
