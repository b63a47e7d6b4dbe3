package lordanex;

import javax.microedition.rms.RecordStore;

/**
 * The game's record store: one int per record, records numbered from 1.
 */
final class SettingsStore {

	private RecordStore store;

	/** The record chosen by beginRead or beginWrite. */
	private int record;

	void open() {
		try {
			store = RecordStore.openRecordStore("lordanex", true);
		} catch (Exception e) {
			store = null;
		}
	}

	/** The number of records, 0 when the store could not be opened. */
	int size() {
		try {
			return store.getNumRecords();
		} catch (Exception e) {
			return 0;
		}
	}

	void beginWrite(int record) {
		this.record = record;
	}

	/**
	 * Writes the int at the byte offset of the chosen record. Ids are given out in order, so empty
	 * records are added up to a record that does not exist yet.
	 */
	void writeValue(int value, int offset) {
		try {
			while (store.getNextRecordID() <= record) {
				store.addRecord(null, 0, 0);
			}
			byte[] data = store.getRecord(record);
			if (data == null || data.length < offset + 4) {
				byte[] grown = new byte[offset + 4];
				if (data != null) {
					System.arraycopy(data, 0, grown, 0, data.length);
				}
				data = grown;
			}
			for (int i = 0; i < 4; i++) {
				data[offset + i] = (byte) (value >> (24 - 8 * i));
			}
			store.setRecord(record, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	void beginRead(int record) {
		this.record = record;
	}

	/** The int at the start of the chosen record, 0 when the record is missing or empty. */
	int readValue() {
		try {
			byte[] data = store.getRecord(record);
			int value = 0;
			for (int i = 0; i < 4; i++) {
				value = (value << 8) | (data[i] & 0xFF);
			}
			return value;
		} catch (Exception e) {
			return 0;
		}
	}
}
