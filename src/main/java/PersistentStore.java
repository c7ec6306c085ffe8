/*
 * Wraps one static RMS record store whose records are addressed by fixed ids. openStore must run
 * first, since every method uses store. It opens or creates the store and pads it with one-byte
 * placeholders. writeInt and readInt keep big-endian ints at byte offsets within a record,
 * writeByte and readByte keep a single byte, and saveState and loadState pack player fields and
 * the level number into record 4.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PersistentStore {

	public static RecordStore store = null;

	private PersistentStore() {
	}

	/**
	 * When id has no record, appends a one-byte zero record, which takes the next free id; other
	 * store errors are ignored.
	 */
	private static void ensureRecord(int id) {
		try {
			store.getRecord(id);
		}
		catch (InvalidRecordIDException e1) {
			byte[] dummy = new byte[2];
			try {
				store.addRecord(dummy, 0, 1);
			}
			catch (RecordStoreException e2) {
			}
		}
		catch (RecordStoreException e) {
		}
	}

	/**
	 * Writes the value at offset in the record, where readInt reads it; the record's other bytes
	 * stay.
	 */
	public static boolean writeInt(int id, int value, int offset) {

		byte[] data = new byte[100];
		int size = 0;
		try {
			// If the read fails, size stays 0 and the record's other bytes are written as zeros.
			size = store.getRecord(id, data, 0);
		}
		catch (RecordStoreException e) {
		}
		// Big-endian: 0x01020304 at offset 4 puts 1, 2, 3, 4 in bytes 4 to 7.
		data[offset + 0] = (byte) (value >> 24 & 0xff);
		data[offset + 1] = (byte) (value >> 16 & 0xff);
		data[offset + 2] = (byte) (value >> 8 & 0xff);
		data[offset + 3] = (byte) (value & 0xff);
		try {
			// Keeps the longer of the old length and offset + 4: a one-byte placeholder written at
			// offset 4 grows to 8 bytes, with bytes 1 to 3 zero.
			store.setRecord(id, data, 0, Math.max(size, offset + 4));
			return true;
		}
		catch (RecordStoreException e) {
			return false;
		}
	}

	public static int readInt(int id, int offset) {
		// Returns -1 if the record can't be read, which is also what the bytes 0xff 0xff 0xff 0xff
		// decode to.
		int value = -1;
		byte[] data = new byte[100];
		try {
			store.getRecord(id, data, 0);
			// The masks drop each byte's sign extension, so the bytes 0xff, 0, 0, 1 give
			// 0xff000001.
			value = (data[offset + 0] << 24 & 0xff000000) + (data[offset + 1] << 16 & 0x00ff0000)
					+ (data[offset + 2] << 8 & 0x0000ff00) + (data[offset + 3] & 0x000000ff);
		}
		catch (RecordStoreException e) {
		}
		return value;
	}

	public static boolean writeByte(int id, int value) {

		byte[] data = new byte[2];
		data[0] = (byte) (value);
		try {
			// Replaces the whole record with one byte, so any ints written into the same record
			// are lost.
			store.setRecord(id, data, 0, 1);
			return true;
		}
		catch (RecordStoreException e) {
			return false;
		}
	}

	public static int readByte(int id) {

		byte value = 0;
		byte[] data = new byte[2];
		try {
			store.getRecord(id, data, 0);
			// The byte comes back signed, so 200 written reads back as -56; a failed read gives 0.
			value = data[0];
		}
		catch (RecordStoreException e) {
		}
		return value;
	}

	public static boolean saveState(int levelNum) {

		PlayerActor p = GameScreen.getActor(0);

		if (p == null)
			return false;

		int id = 4;
		byte[] data = new byte[20];

		data[0] = 1; // valid-save marker
		data[1] = (byte) p.health;
		data[2] = (byte) p.maxPower;
		data[3] = (byte) p.baseValue;
		// Split into high and low bytes: 1000 saves as 3 and 232 and loads back as 3 * 256 + 232;
		// round trips hold for 0 to 32767.
		data[4] = (byte) (p.coinProgress / 256);
		data[5] = (byte) (p.coinProgress % 256);
		data[6] = (byte) p.chargeA;
		data[7] = (byte) p.chargeB;
		data[8] = (byte) levelNum;

		try {
			// If record 4 doesn't exist, the data is added as a new record; otherwise, or on any
			// other store error, record 4 is overwritten.
			store.getRecord(id);
		}
		catch (InvalidRecordIDException e1) {
			try {
				store.addRecord(data, 0, data.length);
				return true;
			}
			catch (RecordStoreException e2) {
				return false;
			}
		}
		catch (RecordStoreException e) {
		}

		try {
			store.setRecord(id, data, 0, data.length);
			return true;
		}
		catch (RecordStoreException e) {
			return false;
		}
	}

	public static boolean loadState() {
		int id = 4;
		byte[] data = new byte[20];

		PlayerActor p = GameScreen.getActor(0);

		if (p == null)
			return false;

		try {
			store.getRecord(id, data, 0);
		}
		catch (InvalidRecordIDException e1) {
			return false;
		}
		catch (RecordStoreException e) {
			return false;
		}

		// A padded placeholder has 0 here, so a store never saved to reports no save.
		if (data[0] == 1) {
			p.health = data[1];
			p.maxPower = data[2];
			p.baseValue = data[3];
			p.coinProgress = data[4] * 256;
			p.coinProgress += data[5] & 0xff;
			p.chargeA = data[6];
			p.chargeB = data[7];

			GameScreen.requestLevel(data[8]);
			return true;
		}
		return false;
	}

	public static boolean openStore(String storeName) {

		try {
			// Creates the store if it is missing; on failure, store keeps its former value.
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreException e) {
		}

		if (store != null) {
			int nRecords = 0;
			try {
				nRecords = store.getNextRecordID();
			}
			catch (RecordStoreException e) {
				System.out.println("error getNextRecordID ");
				return false;
			}
			// Appends placeholders until the next record id reaches 0x1d, so ids from the first
			// free id up to 28 exist.
			int maxRecords = 0x1d;
			for (; nRecords < maxRecords; nRecords++)
				ensureRecord(nRecords);
		}
		if (store != null)
			return true;
		return false;
	}
}
