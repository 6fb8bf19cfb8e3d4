package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Global tables ("/tables"), the UI layout ("/layout") and each stage's actor records and events
 * ("/s" + map). Data files are UTF-8 text: one record a line, the first token its kind, "#" starts a
 * comment line.
 */
public final class GameData {

	private static GameData instance;

	public static int actorCount;

	/** Actor records one after another; record i starts at actorOffsets[i]. */
	public static short[] actorData;

	public static int[] actorOffsets;

	/** Behaviour type by template id. */
	public static short[] actorTypes;

	public static int animationCount;

	public static Animation[] animations;

	public static ImagePack[] animationImages;

	/** The animation whose actions are the item icons. */
	public static short itemIndex;

	/** The portrait animation of screen 15; below 0 means none. */
	public static short popupAnimation;

	public static int eventCount;

	public static int[] eventLengths;

	public static int[] eventActorCounts;

	public static short[][] eventActors;

	/** Per scene and event actor: keyframes of 7 bytes, tick (2), action, x (2), y (2). */
	public static byte[][][] eventData;

	public static byte flags;

	public static String[] sceneTexts;

	public static short[][] sceneSigns;

	public static String[][] sceneChoices;

	public static int[] sceneAnswers;

	/** {colour index, font index} by text style. */
	public static short[][] textStyles;

	public static GameData getInstance() {
		if (instance == null) {
			instance = new GameData();
		}
		return instance;
	}

	public void reset() {
		// Clears all 32 animation and image slots.
		animationCount = 32;
		animations = new Animation[animationCount];
		animationImages = new ImagePack[animationCount];
		flags = 0;
	}

	/**
	 * "T template type", "Y colour font", "P popupAnimation itemIndex", and the question scenes:
	 * "Q text" followed by its "O choice" lines.
	 */
	public void loadTables() {
		final String[] lines = readLines("/tables");
		final Vector types = new Vector();
		final Vector styles = new Vector();
		final Vector texts = new Vector();
		final Vector choices = new Vector();
		for (int i = 0; i < lines.length; ++i) {
			// readLines drops empty lines, so charAt(0) has a character.
			final char kind = lines[i].charAt(0);
			if (kind == 'T') {
				types.addElement(numbers(lines[i]));
			} else if (kind == 'Y') {
				styles.addElement(shorts(numbers(lines[i])));
			} else if (kind == 'P') {
				final int[] row = numbers(lines[i]);
				popupAnimation = (short) row[0];
				itemIndex = (short) row[1];
			} else if (kind == 'Q') {
				texts.addElement(text(lines[i]));
				choices.addElement(new Vector());
			} else if (kind == 'O') {
				((Vector) choices.lastElement()).addElement(text(lines[i]));
			}
		}
		// Sized by the number of T lines but indexed by template id. Ids must lie in 0 to count-1;
		// a gap stays 0 and a larger id throws.
		actorTypes = new short[types.size()];
		for (int i = 0; i < actorTypes.length; ++i) {
			final int[] row = (int[]) types.elementAt(i);
			actorTypes[row[0]] = (short) row[1];
		}
		textStyles = new short[styles.size()][];
		styles.copyInto(textStyles);
		sceneTexts = new String[texts.size()];
		sceneSigns = new short[texts.size()][];
		sceneChoices = new String[texts.size()][];
		sceneAnswers = new int[texts.size()];
		for (int i = 0; i < sceneTexts.length; ++i) {
			final short[][] signs = new short[1][];
			// A one-element array carries the signs back from markup.
			sceneTexts[i] = markup((String) texts.elementAt(i), signs);
			sceneSigns[i] = signs[0];
			final Vector row = (Vector) choices.elementAt(i);
			sceneChoices[i] = new String[row.size()];
			row.copyInto(sceneChoices[i]);
		}
	}

	/** "O offsetX offsetY", then per panel "N" and its parts "R x y w h [options] [argb]". */
	public void loadLayouts() {
		final String[] lines = readLines("/layout");
		final Vector panels = new Vector();
		for (int i = 0; i < lines.length; ++i) {
			final char kind = lines[i].charAt(0);
			if (kind == 'O') {
				final int[] row = numbers(lines[i]);
				Layout.offsetX = row[0];
				Layout.offsetY = row[1];
			} else if (kind == 'N') {
				panels.addElement(new Vector());
			} else if (kind == 'R') {
				final String[] t = tokens(lines[i]);
				final int[] part = new int[6];
				for (int j = 1; j < t.length; ++j) {
					// The sixth number is hex ARGB parsed as a long, so values like FF000000 fit,
					// and the cast keeps the bits. Missing numbers stay 0.
					part[j - 1] = j == 6 ? (int) Long.parseLong(t[j], 16) : Integer.parseInt(t[j]);
				}
				((Vector) panels.lastElement()).addElement(part);
			}
		}
		Layout.parts = new int[panels.size()][][];
		for (int i = 0; i < Layout.parts.length; ++i) {
			final Vector parts = (Vector) panels.elementAt(i);
			Layout.parts[i] = new int[parts.size()][];
			parts.copyInto(Layout.parts[i]);
		}
	}

	/**
	 * "R fields..." an actor record: 0 template, 2 flags, 3 layer, 7 frame, 8-9 x y, 10-13
	 * rectangle {l, t, r, b}, params from field 15. "E length records..." a scene and its actors,
	 * "K actor tick action x y" a keyframe of that scene's actor. Allocates the stage's actor
	 * slots and zone masks.
	 */
	public void loadStage(final int map) {
		final String[] lines = readLines("/s" + map);
		final Vector records = new Vector();
		final Vector events = new Vector();
		int size = 0;
		for (int i = 0; i < lines.length; ++i) {
			final char kind = lines[i].charAt(0);
			// Every line here is parsed as numbers, so every token after the kind must be an
			// integer.
			final int[] row = numbers(lines[i]);
			if (kind == 'R') {
				records.addElement(row);
				size += row.length;
			} else if (kind == 'E' || kind == 'K') {
				events.addElement(lines[i]);
			}
		}
		actorCount = records.size();
		actorData = new short[size];
		actorOffsets = new int[actorCount];
		int offset = 0;
		for (int i = 0; i < actorCount; ++i) {
			final int[] row = (int[]) records.elementAt(i);
			actorOffsets[i] = offset;
			for (int j = 0; j < row.length; ++j) {
				// Values are cut to shorts.
				actorData[offset++] = (short) row[j];
			}
		}
		// Sized per record, replacing the previous stage's tables.
		GameEngine.actorSlot = new short[actorCount];
		GameEngine.actorMasks = new long[actorCount];
		loadEvents(events);
	}

	private static void loadEvents(final Vector lines) {
		final Vector scenes = new Vector();
		for (int i = 0; i < lines.size(); ++i) {
			final String line = (String) lines.elementAt(i);
			if (line.charAt(0) == 'E') {
				scenes.addElement(new Vector());
			}
			((Vector) scenes.lastElement()).addElement(numbers(line));
		}
		eventCount = scenes.size();
		eventLengths = new int[eventCount];
		eventActorCounts = new int[eventCount];
		eventActors = new short[eventCount][];
		eventData = new byte[eventCount][][];
		for (int s = 0; s < eventCount; ++s) {
			final Vector scene = (Vector) scenes.elementAt(s);
			final int[] head = (int[]) scene.elementAt(0);
			eventLengths[s] = head[0];
			eventActorCounts[s] = head.length - 1;
			eventActors[s] = new short[head.length - 1];
			eventData[s] = new byte[head.length - 1][];
			for (int j = 1; j < head.length; ++j) {
				eventActors[s][j - 1] = (short) head[j];
				int keys = 0;
				for (int k = 1; k < scene.size(); ++k) {
					// A K line's first number is the actor's position in its E line, counted from
					// 0, not a record index.
					keys += ((int[]) scene.elementAt(k))[0] == j - 1 ? 1 : 0;
				}
				// Two passes: count the keys, then pack them at 7 bytes each.
				final byte[] track = new byte[keys * 7];
				int at = 0;
				for (int k = 1; k < scene.size(); ++k) {
					final int[] key = (int[]) scene.elementAt(k);
					if (key[0] == j - 1) {
						putShort(track, at, key[1]);
						// The action is cut to a byte.
						track[at + 2] = (byte) key[2];
						putShort(track, at + 3, key[3]);
						putShort(track, at + 5, key[4]);
						at += 7;
					}
				}
				eventData[s][j - 1] = track;
			}
		}
	}

	/**
	 * Strips the signs from a text and returns it; signs[0] receives their (position, type, value)
	 * triples. "^n" breaks the line (type 0), "^aN" sets the speaker's action N + 1 (type 1), "^sN"
	 * switches to text style N (type 2), "^r" resets the style (type 3).
	 */
	static String markup(final String source, final short[][] signs) {
		final StringBuffer text = new StringBuffer();
		final Vector found = new Vector();
		for (int i = 0; i < source.length(); ++i) {
			// A '^' at the very end stays in the text.
			if (source.charAt(i) != '^' || i + 1 >= source.length()) {
				text.append(source.charAt(i));
				continue;
			}
			final char kind = source.charAt(++i);
			int value = 0;
			// All digits that follow are read: "^a12" gives 12.
			while (i + 1 < source.length() && source.charAt(i + 1) >= '0' && source.charAt(i + 1) <= '9') {
				value = value * 10 + source.charAt(++i) - '0';
			}
			// Any letter other than n, a or s, not only r, gives type 3.
			final int type = kind == 'n' ? 0 : kind == 'a' ? 1 : kind == 's' ? 2 : 3;
			// The position is in the stripped text: "ab^ncd" becomes "abcd" with a sign at 2.
			found.addElement(new short[] { (short) text.length(), (short) type, (short) value });
		}
		signs[0] = new short[found.size() * 3];
		for (int i = 0; i < found.size(); ++i) {
			System.arraycopy(found.elementAt(i), 0, signs[0], i * 3, 3);
		}
		return text.toString();
	}

	/** The non-empty lines of a UTF-8 resource, trimmed, without "#" comment lines. */
	static String[] readLines(final String name) {
		final Vector lines = new Vector();
		try {
			final InputStream in = GameData.class.getResourceAsStream(name);
			// A missing resource fails here and is rethrown with its name.
			final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			final StringBuffer line = new StringBuffer();
			int ch;
			do {
				ch = reader.read();
				// End of stream flushes the last line even without a newline. trim removes a
				// trailing '\r'.
				if (ch == '\n' || ch < 0) {
					final String s = line.toString().trim();
					if (s.length() > 0 && s.charAt(0) != '#') {
						lines.addElement(s);
					}
					line.setLength(0);
				} else {
					line.append((char) ch);
				}
			} while (ch >= 0);
			reader.close();
		} catch (Exception ex) {
			throw new RuntimeException("cannot read " + name + ": " + ex);
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The tokens of a line, split at spaces. */
	static String[] tokens(final String line) {
		final Vector tokens = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); ++i) {
			if (i == line.length() || line.charAt(i) == ' ') {
				// Runs of spaces give no empty tokens. Tabs do not split.
				if (i > start) {
					tokens.addElement(line.substring(start, i));
				}
				start = i + 1;
			}
		}
		final String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/** The numbers after the first token of a line. */
	static int[] numbers(final String line) {
		final String[] t = tokens(line);
		// A line with only its kind gives an empty array.
		final int[] values = new int[t.length - 1];
		for (int i = 1; i < t.length; ++i) {
			values[i - 1] = Integer.parseInt(t[i]);
		}
		return values;
	}

	/** Everything after the first token of a line. */
	static String text(final String line) {
		final int space = line.indexOf(' ');
		return space < 0 ? "" : line.substring(space + 1).trim();
	}

	/** Packed data keeps a two-byte value high byte first. */
	static void putShort(final byte[] data, final int at, final int value) {
		data[at] = (byte) (value >> 8);
		data[at + 1] = (byte) value;
	}

	static short readShort(final byte[] data, final int at) {
		// Sign-extends, so -32768..32767 round-trip through putShort.
		return (short) ((data[at] & 0xFF) << 8 | data[at + 1] & 0xFF);
	}

	static short[] shorts(final int[] values) {
		final short[] result = new short[values.length];
		for (int i = 0; i < values.length; ++i) {
			result[i] = (short) values[i];
		}
		return result;
	}
}
