import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's data beside the player: skills, quests, shops, waypoints and areas, and the saves.
 * skills[i]: [0] -1 passive, [1] level needed or -n (learned by bit n of PlayerData.skillFlags),
 * [2] the stat a passive skill raises, [3] by how much per skill level, [5] icon tile, [7]
 * upgrade cost per level. questStates[i]: 1..98 active, 99 done, -1 finished, 0 not started;
 * index 0 is unused. shopItems[variant] rows are {category, id}. waypoints[i] = {area, x, y}.
 * saveInfo[slot] = {used, area, level}. Names and texts are glyph numbers.
 */
public final class SkillData {
	private static SkillData instance;
	public static short[][] skills = new short[][]{
		{0, 1, 0, 0, 0, 20, 0, 100},
		{0, 5, 0, 0, 0, 21, 0, 150},
		{-1, 3, 1, 4, 0, 22, 0, 120},
		{0, 15, 0, 0, 0, 23, 0, 200},
		{0, -3, 0, 0, 0, 24, 0, 200},
		{-1, -4, 5, 30, 0, 25, 0, 300}
	};
	public static short[][] skillNames = new short[][]{
		{300, 301}, {302, 303}, {304, 305, 306}, {307, 308}, {309, 310, 311}, {312, 313}
	};
	public static short[][] skillTexts = new short[][]{
		{320, 321, 322, 323, 324, 325, 326, 327, 328, 329, 330, 331, 332, 333},
		{334, 335, 336, 337, 338, 339, 340, 341},
		{342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 356, 357},
		{358, 359, 360, 361, 362, 363},
		{364, 365, 366, 367, 368, 369, 370, 371, 372},
		{373, 374, 375, 376, 377, 378, 379}
	};
	public static short[][] questNames = new short[][]{
		{}, {400, 401, 402}, {403, 404}, {405, 406, 407}, {408, 409}, {410, 411, 412}, {413, 414}
	};
	public static byte[] questStates = new byte[]{0, 1, 99, -1, 5, 0, -1};
	public static short[][] questTexts = new short[][]{
		{},
		{420, 421, 422, 423, 424, 425, 426, 427, 428, 429, 430, 431, 432, 433, 434, 435, 436, 437},
		{438, 439, 440, 441, 442, 443},
		{444, 445, 446, 447, 448, 449, 450, 451, 452, 453},
		{454, 455, 456, 457, 458, 459, 460, 461, 462, 463, 464, 465, 466, 467, 468, 469, 470, 471, 472},
		{473, 474, 475, 476},
		{477, 478, 479, 480, 481, 482, 483, 484}
	};
	public static short[][][] shopItems = new short[][][]{
		{{5, 0}, {5, 1}, {5, 2}, {5, 3}, {1, 0}, {2, 0}, {3, 0}},
		{{5, 0}, {5, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 0}, {4, 1}, {1, 2}},
		{{5, 2}, {5, 3}, {1, 2}, {3, 1}}
	};
	public static short[][] waypoints = new short[][]{
		{0, 512, 512}, {1, 1024, 768}, {2, 256, 256}, {3, 2048, 2560}, {4, 768, 2048}
	};
	public static boolean[] waypointUnlocked = new boolean[]{true, true, false, true, true};
	public static short[][] areaNames = new short[][]{
		{500, 501}, {502, 503}, {504, 505, 506}, {507, 508}, {509, 510}
	};
	public static int currentArea;
	public static int targetX;
	public static int targetY;
	public static int targetArea;
	public static int saveSlot;
	public static short[][] saveInfo = new short[2][3];

	public static SkillData getInstance() {
		if (instance == null) {
			instance = new SkillData();
		}
		return instance;
	}

	/**
	 * Reads each save slot's area and level from the record stores "s21" and "s22".
	 */
	public static void init() {
		for (int i = 0; i < saveInfo.length; i++) {
			saveInfo[i] = new short[3];
			try {
				RecordStore store = RecordStore.openRecordStore("s2" + (i + 1), false);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				saveInfo[i][0] = 1;
				saveInfo[i][1] = in.readShort();
				saveInfo[i][2] = in.readShort();
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes the area, the player, the skill, quest and waypoint states to the record store name
	 * ("s21" is slot 0, "s22" slot 1). Returns false when the store cannot be written.
	 */
	public boolean save(String name) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(currentArea);
			out.writeShort(PlayerData.level);
			out.writeInt(PlayerData.exp);
			out.writeInt(PlayerData.money);
			out.writeInt(PlayerData.player.hp);
			out.writeInt(PlayerData.mp);
			out.writeInt(PlayerData.skillFlags);
			for (int c = 1; c < PlayerData.inventory.length; c++) {
				writeRecords(out, PlayerData.inventory[c]);
			}
			writeRecords(out, PlayerData.equipped);
			writeRecords(out, PlayerData.shortcuts);
			out.write(PlayerData.skillLevels);
			out.write(questStates);
			for (int i = 0; i < waypointUnlocked.length; i++) {
				out.writeBoolean(waypointUnlocked[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			saveInfo[name.charAt(2) - '1'] = new short[]{1, (short) currentArea, (short) PlayerData.level};
			return true;
		} catch (IOException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	private static void writeRecords(DataOutputStream out, short[][] records) throws IOException {
		out.writeShort(records.length);
		for (int i = 0; i < records.length; i++) {
			out.writeShort(records[i].length);
			for (int j = 0; j < records[i].length; j++) {
				out.writeShort(records[i][j]);
			}
		}
	}
}
