/**
 * Item data. stats[category][id] columns: [0] icon tile, [1] level needed, [2] price, [3]
 * background tile, [4] kind (category 5: 0 usable, 1 gem, 2 neither), [5] number of stat pairs,
 * [6 + 2i] stat id, [7 + 2i] value; a kind 2 item has no pairs and [6] names the item whose
 * colour its name takes. Categories 1..4 are worn, 5 is carried; (5, 4) is the second currency.
 * names are glyph numbers.
 */
public final class UnitStats {
	public static final short[][][] stats = new short[][][]{
		{},
		{{1, 1, 10, 0, 0, 1, 0, 12}, {2, 5, 40, 0, 0, 2, 0, 30, 6, 2}, {3, 20, 200, 0, 0, 2, 0, 80, 7, 5}},
		{{4, 1, 10, 0, 0, 1, 1, 8}, {5, 8, 50, 0, 0, 2, 1, 20, 5, 50}},
		{{6, 1, 8, 0, 0, 1, 5, 30}, {7, 12, 60, 0, 0, 2, 5, 80, 1, 6}},
		{{8, 1, 15, 0, 0, 1, 8, 3}, {9, 10, 80, 0, 0, 2, 2, 4, 3, 4}},
		{{10, 1, 5, 0, 0, 1, 5, 100}, {11, 10, 20, 0, 0, 1, 5, 400}, {12, 1, 50, 0, 1, 1, 0, 5},
			{13, 1, 50, 0, 1, 1, 1, 5}, {14, 1, 1, 0, 2, 0, 4}}
	};
	public static final short[][][] names = new short[][][]{
		{},
		{{200, 201}, {202, 203, 201}, {204, 205, 201}},
		{{206, 207}, {208, 209, 207}},
		{{210, 211}, {212, 213, 211}},
		{{214, 215}, {216, 217, 215}},
		{{218, 219}, {220, 221, 219}, {222, 223}, {224, 223}, {225, 226}}
	};
	/**
	 * One colour for every ten levels needed.
	 */
	private static final int nameColors[] = new int[]{
		16777215, 4259648, 4227327, 12599551
	};

	private UnitStats() {
	}

	public static int nameColor(int category, int id) {
		int tier = stats[category][id][1] / 10;
		return nameColors[tier < nameColors.length ? tier : nameColors.length - 1];
	}

	/**
	 * Each upgrade level adds a fifth of the value.
	 */
	public static int scaledValue(int statId, int value, int upgradeLevel) {
		return value + value * upgradeLevel / 5;
	}

	public static int upgradeCost(int category, int id, int level) {
		return stats[category][id][2] * level * 10;
	}

	public static int socketCost(int category, int id, int count) {
		return stats[category][id][2] * count * 5;
	}

	/**
	 * A new record: {category, id, quantity, upgrade level 0, no sockets}.
	 */
	public static short[] createItem(int category, int id, int quantity) {
		return new short[]{(short) category, (short) id, (short) quantity, 0, 0};
	}
}
