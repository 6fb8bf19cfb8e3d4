package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music: track i is the MIDI file base + i + ".mid". One track plays at a time, looping. A phone
 * that cannot play it stays silent.
 */
public final class SoundManager {

	private static String base;

	private static int trackCount;

	private static Player player;

	/** The track playing, or -1. */
	static int current = -1;

	static int volume;

	public static void load(final String path, final byte count) {
		base = path;
		trackCount = count;
	}

	/** Starts track, looping, unless it is already the one playing. */
	public static void play(final int track) {
		// The same track returns early, so the music does not restart; a track outside
		// 0..trackCount-1 is ignored.
		if (track == current || track < 0 || track >= trackCount) {
			return;
		}
		// The old player is closed first, so only one plays.
		stopAll();
		// This is set before the load, so a track that fails stays current and is not tried again
		// by the next call for it.
		current = track;
		try {
			player = Manager.createPlayer(SoundManager.class.getResourceAsStream(base + track + ".mid"), "audio/midi");
			player.realize();
			// -1 loops without end.
			player.setLoopCount(-1);
			// Applied after realize and before start, so the track begins at the stored volume.
			setVolume(volume);
			player.start();
		} catch (Throwable ex) {
			player = null;
		}
	}

	/** Volume 0..100, applied at once to the playing track. */
	public static void setVolume(final int level) {
		volume = level;
		try {
			// With no player or no volume control this throws and is caught; the level stays
			// stored for the next track.
			final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			control.setLevel(level);
		} catch (Throwable ex) {
		}
	}

	public static void pause() {
		try {
			player.stop();
		} catch (Throwable ex) {
		}
		// The player stays open but current is cleared, so play of the same track closes it and
		// starts anew.
		current = -1;
	}

	public static void stopAll() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable ex) {
			}
			player = null;
		}
		current = -1;
	}
}
