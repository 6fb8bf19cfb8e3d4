package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Record stores, each written whole into one record: "FIG" the volume, "FSB" the map and the
 * player, "ZWW" the script variables, task states and saved actor states.
 */
public final class Storage {

	/** The player as the last read of "FSB" left it. */
	public static Player savedPlayer;

	/** The skills a new game starts with. */
	public static Item[] startItems = new Item[2];

	public static boolean hasSave() {
		return exists("FSB");
	}

	public static boolean hasSettings() {
		return exists("FIG");
	}

	private static boolean exists(final String store) {
		final String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when the MIDlet has no stores at all.
		for (int i = 0; names != null && i < names.length; ++i) {
			if (names[i].equals(store)) {
				return true;
			}
		}
		return false;
	}

	/** Reads a store into the game; false when it does not exist or cannot be read. */
	public static boolean readSave(final String store, final int record) {
		if (!exists(store)) {
			return false;
		}
		try {
			// false does not create the store; exists was checked just above.
			final RecordStore rs = RecordStore.openRecordStore(store, false);
			final byte[] data = rs.getRecord(record);
			rs.closeRecordStore();
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The store name picks the layout. Any other name reads nothing and still returns
			// true.
			if (store.equals("FIG")) {
				GameEngine.volume = in.readInt();
			} else if (store.equals("FSB")) {
				GameEngine.currentMap = in.readInt();
				savedPlayer = new Player();
				savedPlayer.read(in);
			} else if (store.equals("ZWW")) {
				Scripts.read(in);
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void writeSave(final String store, final int record) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			if (store.equals("FIG")) {
				out.writeInt(GameEngine.volume);
			} else if (store.equals("FSB")) {
				out.writeInt(GameEngine.currentMap);
				GameEngine.player.write(out);
			} else if (store.equals("ZWW")) {
				Scripts.write(out);
			}
			final byte[] data = bytes.toByteArray();
			final RecordStore rs = RecordStore.openRecordStore(store, true);
			// This holds while record ids run 1..n with none deleted. Otherwise the data is added,
			// taking the next id; on an empty store that is 1.
			if (rs.getNumRecords() >= record) {
				rs.setRecord(record, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static void writeShorts(final DataOutputStream out, final short[] values) throws IOException {
		// The length goes as one signed short, so arrays of more than 32767 values do not read
		// back.
		out.writeShort(values.length);
		for (int i = 0; i < values.length; ++i) {
			out.writeShort(values[i]);
		}
	}

	static short[] readShorts(final DataInputStream in) throws IOException {
		// Reads the layout writeShorts writes: the count, then the values.
		final short[] values = new short[in.readShort()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = in.readShort();
		}
		return values;
	}
}
