/**
 * The player. An item record is {category, id, quantity, upgrade level, socket count, sockets...}
 * (a socket holds a gem id of category 5, 0 when empty); a quantity of 0 is an empty slot.
 * inventory[1..5] hold the carried records, worn ones one to a slot and category 5 stacked;
 * equipped[1..4] the worn ones; shortcuts[0..3] are {type, id} with type 0 empty, 8 a skill, else
 * an item category. The single instance, player, holds hp and the stats worked out by
 * recalcStats; stat 5 is the maximum hp.
 */
public final class PlayerData {
	private static final int SLOTS = 30;
	private static final int STAT_COUNT = 18;
	/**
	 * Stat i is baseStats[i] + growth[i] * level before items and passive skills.
	 */
	private static final short baseStats[] = new short[]{
		10, 5, 3, 3, 2, 100, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	private static final short growth[] = new short[]{
		3, 2, 1, 1, 1, 20, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	public static int level = 10;
	public static int exp = 300;
	public static int mp = 60;
	public static int maxMp = 100;
	public static int money = 500;
	public static int skillFlags = 8;
	public static byte[] skillLevels = new byte[]{5, 2, 1, 0, 1, 0};
	public static short[][] shortcuts = new short[][]{{5, 0}, {8, 0}, {0, 0}, {0, 0}};
	public static short[][] equipped = new short[][]{
		new short[5], {1, 0, 1, 0, 1, 2}, new short[5], new short[5], new short[5]
	};
	public static short[][][] inventory = new short[][][]{
		{},
		{{1, 1, 1, 0, 0}, {1, 2, 1, 0, 0}},
		{{2, 0, 1, 0, 0}, {2, 1, 1, 0, 0}},
		{{3, 0, 1, 0, 0}, {3, 1, 1, 0, 0}},
		{{4, 0, 1, 0, 0}, {4, 1, 1, 1, 2, 0, 0}},
		{{5, 0, 5, 0, 0}, {5, 1, 2, 0, 0}, {5, 2, 2, 0, 0}, {5, 3, 1, 0, 0}, {5, 4, 100, 0, 0}}
	};
	public int hp = 120;
	private final int stats[] = new int[STAT_COUNT];
	public static final PlayerData player = new PlayerData();

	static {
		for (int c = 1; c < inventory.length; c++) {
			short[][] slots = new short[SLOTS][];
			for (int i = 0; i < SLOTS; i++) {
				slots[i] = i < inventory[c].length ? inventory[c][i] : new short[5];
			}
			inventory[c] = slots;
		}
		player.recalcStats();
	}

	private PlayerData() {
	}

	public static PlayerData getInstance() {
		return player;
	}

	public int getStat(int id) {
		return stats[id];
	}

	/**
	 * Level, worn items (their pairs scaled by the upgrade level, then their socketed gems) and
	 * passive skills (skills column 2 gains column 3 per skill level).
	 */
	public void recalcStats() {
		for (int i = 0; i < STAT_COUNT; i++) {
			stats[i] = baseStats[i] + growth[i] * level;
		}
		for (int c = 1; c < equipped.length; c++) {
			short[] item = equipped[c];
			if (item[2] == 0) {
				continue;
			}
			addPairs(UnitStats.stats[c][item[1]], item[3]);
			for (int i = 0; i < item[4]; i++) {
				if (item[5 + i] != 0) {
					addPairs(UnitStats.stats[5][item[5 + i]], 0);
				}
			}
		}
		for (int i = 0; i < SkillData.skills.length; i++) {
			if (SkillData.skills[i][0] == -1) {
				stats[SkillData.skills[i][2]] += SkillData.skills[i][3] * skillLevels[i];
			}
		}
		if (hp > stats[5]) {
			hp = stats[5];
		}
	}

	private void addPairs(short[] row, int upgradeLevel) {
		for (int i = 0; i < row[5]; i++) {
			stats[row[6 + 2 * i]] += UnitStats.scaledValue(row[6 + 2 * i], row[7 + 2 * i], upgradeLevel);
		}
	}

	public static int getLevelUpExp() {
		return level * level * 12;
	}

	public static void addMoney(int amount) {
		money += amount;
	}

	public static void setShortcut(int slot, int type, int id) {
		shortcuts[slot] = new short[]{(short) type, (short) id};
	}

	public static int countItem(int category, int id) {
		int count = 0;
		for (int i = 0; i < inventory[category].length; i++) {
			if (inventory[category][i][2] > 0 && inventory[category][i][1] == id) {
				count += inventory[category][i][2];
			}
		}
		return count;
	}

	public boolean hasItems(int category, int id, int count) {
		return countItem(category, id) >= count;
	}

	/**
	 * Worn items take one slot each; category 5 joins the stack of the same id.
	 */
	public void addItem(short[] item) {
		short[][] slots = inventory[item[0]];
		for (int i = 0; i < slots.length && item[0] == 5; i++) {
			if (slots[i][2] > 0 && slots[i][1] == item[1]) {
				slots[i][2] += item[2];
				return;
			}
		}
		int units = item[0] == 5 ? 1 : item[2];
		for (int i = 0; i < slots.length && units > 0; i++) {
			if (slots[i][2] == 0) {
				slots[i] = item[0] == 5 ? item : UnitStats.createItem(item[0], item[1], 1);
				units--;
			}
		}
	}

	/**
	 * Takes count units of the item, first slots first; a slot left empty closes up.
	 */
	public void removeItem(int category, int id, int count) {
		short[][] slots = inventory[category];
		for (int i = 0; i < slots.length && count > 0; i++) {
			if (slots[i][2] > 0 && slots[i][1] == id) {
				int n = slots[i][2] < count ? slots[i][2] : count;
				slots[i][2] -= n;
				count -= n;
				if (slots[i][2] == 0) {
					closeSlot(slots, i--);
				}
			}
		}
	}

	private static void closeSlot(short[][] slots, int index) {
		System.arraycopy(slots, index + 1, slots, index, slots.length - index - 1);
		slots[slots.length - 1] = new short[5];
	}

	/**
	 * The worn record of the item's category goes back to the item's slot.
	 */
	public void equip(short[] item) {
		short[][] slots = inventory[item[0]];
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == item) {
				short[] worn = equipped[item[0]];
				equipped[item[0]] = item;
				if (worn[2] != 0) {
					slots[i] = worn;
				} else {
					closeSlot(slots, i);
				}
				break;
			}
		}
		recalcStats();
	}

	/**
	 * One unit is used up; its pairs on stat 5 heal that much, up to the maximum hp.
	 */
	public void useItem(int category, int id) {
		short[] row = UnitStats.stats[category][id];
		for (int i = 0; i < row[5]; i++) {
			if (row[6 + 2 * i] == 5) {
				hp += row[7 + 2 * i];
			}
		}
		if (hp > stats[5]) {
			hp = stats[5];
		}
		removeItem(category, id, 1);
	}
}
