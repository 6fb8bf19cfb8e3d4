package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads animations from a bank file, a text of lines:
 * "M map ids..." the animations a map needs;
 * "A id" starts an animation; "I w h argb" adds a blank placeholder image of that size and colour;
 * "C loop speed" starts an action; "F image dx dy ticks l t r b [l t r b]" adds a frame.
 */
public final class ResourceLoader {

	/** The image packs that animations draw from, chosen by activate. */
	static ImagePack[] active;

	public static void load(final String pack, final int[] ids, final Animation[] anims, final ImagePack[] imgs) {
		final String[] lines = GameData.readLines("/" + pack);
		int id = -1;
		Vector images = null;
		Vector actions = null;
		Vector loops = null;
		Vector speeds = null;
		Vector frames = null;
		// One pass past the end, with a made-up "A -1" line, closes the last action and stores the
		// last animation.
		for (int n = 0; n <= lines.length; ++n) {
			final String[] t = n < lines.length ? GameData.tokens(lines[n]) : new String[] { "A", "-1" };
			final char kind = t[0].charAt(0);
			if (kind == 'A' || kind == 'C') {
				// An action's frames are closed when the next action or animation starts; on 'A'
				// this runs before store, so the last action is kept.
				if (frames != null) {
					final short[] flat = new short[frames.size()];
					for (int i = 0; i < flat.length; ++i) {
						flat[i] = ((Short) frames.elementAt(i)).shortValue();
					}
					actions.addElement(flat);
					frames = null;
				}
			}
			if (kind == 'A') {
				if (id >= 0) {
					store(id, images, actions, loops, speeds, anims, imgs);
				}
				id = Integer.parseInt(t[1]);
				// Animations not asked for, or already loaded, get id -1, and their lines are
				// skipped below.
				if (!wanted(id, ids) || anims[id] != null) {
					id = -1;
				}
				images = new Vector();
				actions = new Vector();
				loops = new Vector();
				speeds = new Vector();
			} else if (id < 0) {
				continue;
			} else if (kind == 'I') {
				// The colour is parsed as a long so values with the top bit set fit: "FF000000"
				// gives -16777216.
				images.addElement(blankImage(Integer.parseInt(t[1]), Integer.parseInt(t[2]), (int) Long.parseLong(t[3], 16)));
			} else if (kind == 'C') {
				loops.addElement("0".equals(t[1]) ? Boolean.FALSE : Boolean.TRUE);
				speeds.addElement(new Short(Short.parseShort(t[2])));
				frames = new Vector();
			} else if (kind == 'F') {
				// Every frame takes exactly Animation.FRAME shorts; missing numbers become 0, so a
				// frame without a second box has an all-zero attack box.
				for (int i = 1; i <= Animation.FRAME; ++i) {
					frames.addElement(new Short(i < t.length ? Short.parseShort(t[i]) : 0));
				}
			}
		}
	}

	private static void store(final int id, final Vector images, final Vector actions, final Vector loops, final Vector speeds, final Animation[] anims, final ImagePack[] imgs) {
		final Image[] imageArray = new Image[images.size()];
		images.copyInto(imageArray);
		final short[][] actionArray = new short[actions.size()][];
		actions.copyInto(actionArray);
		final boolean[] loopArray = new boolean[loops.size()];
		final short[] speedArray = new short[speeds.size()];
		for (int i = 0; i < loopArray.length; ++i) {
			loopArray[i] = ((Boolean) loops.elementAt(i)).booleanValue();
			speedArray[i] = ((Short) speeds.elementAt(i)).shortValue();
		}
		// Both arrays are indexed by animation id.
		anims[id] = new Animation(id, actionArray, loopArray, speedArray);
		imgs[id] = new ImagePack(imageArray);
	}

	private static boolean wanted(final int id, final int[] ids) {
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	/** A placeholder image of one colour; the alpha byte of argb is kept. */
	static Image blankImage(final int w, final int h, final int argb) {
		final int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = argb;
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** Releases the listed animations; ids that are not loaded are skipped. */
	public static void unload(final int[] ids, final Animation[] anims, final ImagePack[] imgs) {
		for (int i = 0; i < ids.length; ++i) {
			final int id = ids[i];
			if (anims[id] != null) {
				anims[id].release();
				// Nulling the slots lets a later load read them again.
				anims[id] = null;
			}
			if (imgs[id] != null) {
				imgs[id].release();
				imgs[id] = null;
			}
		}
	}

	public static void activate(final ImagePack[] imgs) {
		active = imgs;
	}

	/** The animations map needs, from the "M" lines of the stage bank "ab". */
	public static int[] requiredAnimations(final int map) {
		final String[] lines = GameData.readLines("/ab");
		for (int i = 0; i < lines.length; ++i) {
			final int[] row = lines[i].charAt(0) == 'M' ? GameData.numbers(lines[i]) : null;
			if (row != null && row[0] == map) {
				final int[] ids = new int[row.length - 1];
				System.arraycopy(row, 1, ids, 0, ids.length);
				return ids;
			}
		}
		// A map without an "M" line needs no animations.
		return new int[0];
	}

	/** The animations loaded for map, which leaving it releases. */
	public static int[] loadedAnimations(final int map) {
		return requiredAnimations(map);
	}
}
