/*
 * Load and save must read and write the same fields in the same order, since the records carry no
 * field names, so a field added on one side alone shifts every later value. Both open the store,
 * creating it if absent, and close it before returning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The language and sound settings in record 1 of the record store, the saved game in record 2.
 */
public class Settings {
	private static final String STORE = "settings";
	/**
	 * 0 English, 1 Spanish, 2 Portuguese.
	 */
	public static int language;

	/**
	 * Reads the settings, and the saved game if there is one, into the canvas. Returns false when
	 * nothing was saved yet, that is on the very first start.
	 */
	public static boolean load(UiCanvas canvas) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			int records = store.getNumRecords();
			// Record 1 is written before record 2, so one record means only the settings exist and
			// two means a game is saved too.
			if (records > 0) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				language = input.readInt();
				canvas.soundOn = input.readBoolean();
				canvas.extraOptionEnabled = input.readBoolean();
				canvas.saveCount = input.readInt();
			}
			if (records > 1) {
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
				canvas.level = input.readInt();
				canvas.coins = input.readInt();
				canvas.health = input.readInt();
				canvas.maxHealth = input.readInt();
				canvas.powerUps = input.readInt();
				canvas.purchased = input.readInt();
				canvas.activePowerUp = input.readInt();
				canvas.keys = input.readInt();
				canvas.dialogueOffset = input.readInt();
				canvas.currentRoom = input.readInt();
				canvas.roomX = input.readInt();
				canvas.roomY = input.readInt();
				// Gems and keys alternate per level, matching the loop in save.
				for (int level = 0; level < 5; level++) {
					canvas.levelGems[level] = input.readInt();
					canvas.levelKeys[level] = input.readInt();
				}
				// The room count comes before the rooms, so the loop reads exactly as many rooms
				// as were written.
				canvas.roomDataSize = input.readInt();
				for (int room = 0; room < canvas.roomDataSize; room++) {
					canvas.roomData[room] = input.readInt();
				}
			}
			store.closeRecordStore();
			return records > 0;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure reports nothing saved, though the fields read before it keep their new
			// values.
			return false;
		}
	}

	/**
	 * Writes the settings, and with withGame the game in progress, which counts as a save.
	 */
	public static void save(UiCanvas canvas, boolean withGame) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (withGame) {
				// The count goes up before record 1 is built, so the settings carry the new count.
				canvas.saveCount++;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);
			output.writeInt(language);
			output.writeBoolean(canvas.soundOn);
			output.writeBoolean(canvas.extraOptionEnabled);
			output.writeInt(canvas.saveCount);
			write(store, 1, bytes.toByteArray());
			if (withGame) {
				// The stream keeps writing into this buffer, so after the reset record 2 starts
				// without the settings bytes.
				bytes.reset();
				output.writeInt(canvas.level);
				output.writeInt(canvas.coins);
				output.writeInt(canvas.health);
				output.writeInt(canvas.maxHealth);
				output.writeInt(canvas.powerUps);
				output.writeInt(canvas.purchased);
				output.writeInt(canvas.activePowerUp);
				output.writeInt(canvas.keys);
				output.writeInt(canvas.dialogueOffset);
				output.writeInt(canvas.currentRoom);
				output.writeInt(canvas.roomX);
				output.writeInt(canvas.roomY);
				for (int level = 0; level < 5; level++) {
					output.writeInt(canvas.levelGems[level]);
					output.writeInt(canvas.levelKeys[level]);
				}
				output.writeInt(canvas.roomDataSize);
				for (int room = 0; room < canvas.roomDataSize; room++) {
					output.writeInt(canvas.roomData[room]);
				}
				write(store, 2, bytes.toByteArray());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void write(RecordStore store, int id, byte[] data) throws Exception {
		// Added records get the next id, so with fewer than id records an add creates record id,
		// provided the ids below it exist.
		if (store.getNumRecords() >= id) {
			store.setRecord(id, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
	}
}
