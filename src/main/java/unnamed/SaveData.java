/*
 * Keeps game progress in MIDP record stores. For the "CS_GAME" store, save writes the current
 * stage and then Config.value as two ints into record 1 through writeRecord, and load reads record
 * 1 back through readRecord and restores both in the same order. The other known store names write
 * an empty record, and loading them changes nothing. hasSavedGame reports whether the game store
 * holds any records. The record helpers close their store before returning, and close swallows
 * closing errors.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import game.Config;
import game.GameCanvas;

public final class SaveData {
	
	static{
		new Config();
	}

	public static boolean hasSavedGame() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("CS_GAME", false);
		} catch (Exception ex) {
			// the store does not exist yet
		}
		try {
			// A missing or empty store means there is no save.
			if (recordStore == null || recordStore.getNumRecords() <= 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			close(recordStore);
		}
	}

	public static boolean save(final String storeName, final int recordId) {
		DataOutputStream dataOutputStream;
		byte[] data;
		
		try {
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// The write order must match load's reads: stage first, then value.
			if (storeName.equals("CS_GAME")) {
				System.out.println("-------write DB_NAME_GAME--------");
				dataOutputStream.writeInt(GameCanvas.stage);
				dataOutputStream.writeInt(Config.value);
				data = byteArrayOutputStream.toByteArray();
			}
			else if (storeName.equals("CS_CONFIG")) {
				data = byteArrayOutputStream.toByteArray();
			}
			else if (storeName.equals("CS_CLEAR_GAME")) {
				data = byteArrayOutputStream.toByteArray();
			}
			else if (storeName.equals("CS_JOIN")) {
				data = byteArrayOutputStream.toByteArray();
			}
			else {
				// Null data makes writeRecord throw once the store is open, so an unrecognised
				// name returns false.
				data = null;
			}
			
			final boolean written = writeRecord(storeName, 1, data);
			byteArrayOutputStream.close();
			
			return written;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	private static boolean writeRecord(final String storeName, final int recordId, final byte[] data) {
		RecordStore recordStore = null;
		try {
			// Opening with create set makes the store if it is missing.
			if ((recordStore = RecordStore.openRecordStore(storeName, true)) == null) {
				return false;
			}
			// pad the store with placeholder records until record recordId exists
			while (recordStore.getNumRecords() < recordId) {
				recordStore.addRecord(new byte[] { 0 }, 0, 1);
			}
			// Record IDs start at 1, so an empty store given recordId = 1 first gets one placeholder
			// record, ID 1, which this then overwrites.
			recordStore.setRecord(recordId, data, 0, data.length);
			recordStore.closeRecordStore();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			close(recordStore);
			return false;
		}
	}

	public static boolean load(final String storeName, final int recordId) {
		try {
			final byte[] data;
			// readRecord gives null for a missing record or any error, which is reported as false.
			if ((data = readRecord(storeName, 1)) == null) {
				return false;
			}
			final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			if (storeName.equals("CS_GAME")) {
				System.out.println("-------read DB_NAME_GAME--------");
				// A record shorter than eight bytes, such as a one-byte placeholder, throws here
				// or on the next read and returns false, with stage already overwritten if at
				// least four bytes were read.
				GameCanvas.stage = dataInputStream.readInt();
				Config.value = dataInputStream.readInt();
				System.out.println("-------read end--------");
			}
			dataInputStream.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

	}

	private static byte[] readRecord(final String storeName, final int recordId) {
		RecordStore recordStore = null;
		try {
			// A missing store is created empty, and the count check below then returns null.
			if ((recordStore = RecordStore.openRecordStore(storeName, true)) == null) {
				return null;
			}
			// A count below recordId means record recordId was never padded in by writeRecord, so there is
			// nothing to read.
			if (recordStore.getNumRecords() < recordId) {
				recordStore.closeRecordStore();
				return null;
			}
			final byte[] record = recordStore.getRecord(recordId);
			recordStore.closeRecordStore();
			return record;
		} catch (Exception ex) {
			ex.printStackTrace();
			close(recordStore);
			return null;
		}
	}

	/**
	 * Accepts null and ignores errors from closing.
	 */
	private static void close(final RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			// already closed
		}
	}
}
