/*
 * Drives the items tab, its shop table and the field's two shops with key presses on the running
 * game. Each test first writes PlayerData's inventory, money or level directly, then checks the
 * records, money and messages the game leaves. Records follow UnitStats.createItem's layout,
 * {category, id, quantity, upgrade level, socket count}, with one short per socket after it. Each
 * test reaches its screen from Game.toField, through Game.openTab or a field key. All tests share
 * one game, so each sets up the slots and money it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The items tab, its shop table and the NPC shops.
 */
public class ItemsTest {
	/**
	 * Game.start returns at once after its first call, so every test class works on the same game.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/**
	 * Fills a category's slots with these records, the rest empty.
	 */
	private static void carry(int category, short[]... records) {
		// Slots past the given records get all-zero records, whose quantity 0 marks them empty.
		// The given arrays are stored as they are, so changes the game makes to them show in the
		// caller's arrays.
		for (int i = 0; i < PlayerData.inventory[category].length; i++) {
			PlayerData.inventory[category][i] = i < records.length ? records[i] : new short[5];
		}
	}

	/**
	 * Opens the popup of grid cell 0..4 of category 1..5 and confirms the popup's choice at that
	 * position: for categories 1..4 0 upgrade, 1 socket, 2 inlay, 3 equip, 4 sell; for potions 0
	 * use, 1 shortcut, 2 sell.
	 */
	private static void openPopup(int category, int cell, int choice) {
		// The items tab opens with its cursor on category 1, so category - 1 downs reach the
		// wanted row. The row above leads to the shop table.
		Game.openTab(1);
		Game.press(Canvas.KEY_NUM8, category - 1);
		Game.fire();
		Game.press(Canvas.KEY_NUM6, cell);
		// This fire opens the popup on the cell, and the next downs move through its choices.
		Game.fire();
		Game.press(Canvas.KEY_NUM8, choice);
		Game.fire();
	}

	@Test
	public void equipWearsAnItemOfTheLevelAndRefusesAHigherOne() throws Exception {
		// Level 10 allows weapon 1, which needs level 5, but not weapon 2, which needs level 20.
		PlayerData.level = 10;
		// Worn weapon 0 gives stat 0 +12 and weapon 1 gives +30, so after the swap attack is
		// expected to be attack - 12 + 30.
		PlayerData.equipped[1] = new short[]{1, 0, 1, 0, 0};
		carry(1, new short[]{1, 1, 1, 0, 0}, new short[]{1, 2, 1, 0, 0});
		PlayerData.player.recalcStats();
		int attack = PlayerData.player.getStat(0);
		openPopup(1, 0, 3);
		assertEquals("装备成功！", Game.message());
		assertEquals(1, PlayerData.equipped[1][1]);
		// The weapon taken off goes into the cell the new one left.
		assertEquals(0, PlayerData.inventory[1][0][1]);
		assertEquals(attack - 12 + 30, PlayerData.player.getStat(0));
		// Dismiss, move to cell 1 (weapon 2), reopen the popup and choose equip.
		Game.fire();
		Game.right();
		Game.fire();
		Game.press(Canvas.KEY_NUM8, 3);
		Game.fire();
		assertEquals("等级不足！", Game.message());
		assertEquals(1, PlayerData.equipped[1][1]);
	}

	@Test
	public void aWornTypeItemSellsFromTheLastChoice() throws Exception {
		PlayerData.money = 0;
		carry(1, new short[]{1, 1, 1, 0, 0});
		openPopup(1, 0, 4);
		// This fire confirms the quantity of one.
		Game.fire();
		assertEquals("出售成功！", Game.message());
		// Weapon 1's price is 40, so selling one pays 40 * 5 = 200.
		assertEquals(40 * 5, PlayerData.money);
		assertEquals(0, PlayerData.countItem(1, 1));
	}

	/**
	 * Too little money for the open panel: the payment offer, answered no, gives the panel back.
	 */
	private static void refusedForMoneyThenBackToThePanel(int panel) throws Exception {
		PlayerData.money = 0;
		Game.fire();
		assertEquals("金钱不足!", Game.message());
		Game.fire();
		// Dismissing the refusal starts the payment script. The right soft key declines it, and
		// the tick lets scriptActive clear before the panel is checked.
		assertTrue(ScriptPlayer.getInstance().isRunning());
		Game.press(Game.RIGHT_SOFT);
		Game.tick(1);
		assertFalse(GameState.scriptActive);
		assertEquals(panel, Game.menu("subState"));
	}

	@Test
	public void upgradeTakesItsCostAndRaisesTheLevelThatTheWornItemShows() throws Exception {
		PlayerData.money = 1000;
		// With no weapon worn, the final equip adds the upgraded value to a bare attack.
		PlayerData.equipped[1] = new short[5];
		carry(1, new short[]{1, 1, 1, 0, 0});
		PlayerData.player.recalcStats();
		int attack = PlayerData.player.getStat(0);
		openPopup(1, 0, 0);
		// subState 3 is the upgrade panel.
		assertEquals(3, Game.menu("subState"));
		Game.fire();
		assertEquals("强化成功!", Game.message());
		// The first upgrade costs price 40 * level 1 * 10 = 400.
		assertEquals(1000 - 40 * 10, PlayerData.money);
		assertEquals(1, PlayerData.inventory[1][0][3]);
		// These fires dismiss the message and return to the upgrade panel, which the helper
		// confirms by checking for subState 3.
		Game.fire();
		Game.fire();
		Game.fire();
		refusedForMoneyThenBackToThePanel(3);
		// The refused upgrade leaves the level at 1.
		assertEquals(1, PlayerData.inventory[1][0][3]);
		// Leaving the panel returns to the popup, where three downs pick equip.
		Game.press(Game.RIGHT_SOFT);
		Game.press(Canvas.KEY_NUM8, 3);
		Game.fire();
		// scaledValue at upgrade level 1 gives 30 + 30 * 1 / 5 = 36.
		assertEquals(attack + 30 + 30 / 5, PlayerData.player.getStat(0));
	}

	@Test
	public void socketAddsAnEmptySocketToTheCellItCameFrom() throws Exception {
		PlayerData.money = 100;
		// Cell 0 is left alone to show that only the chosen cell changes.
		carry(2, new short[]{2, 1, 1, 0, 0}, new short[]{2, 0, 1, 0, 0});
		openPopup(2, 1, 1);
		// subState 4 is the socket panel.
		assertEquals(4, Game.menu("subState"));
		Game.fire();
		assertEquals("打孔成功!", Game.message());
		// Category 2 item 0 costs 10, so one socket costs 10 * 1 * 5 = 50.
		assertEquals(100 - 10 * 5, PlayerData.money);
		// The record grows by one short: socket count 1, then one empty socket holding 0.
		assertArrayEquals(new short[]{2, 0, 1, 0, 1, 0}, PlayerData.inventory[2][1]);
		assertArrayEquals(new short[]{2, 1, 1, 0, 0}, PlayerData.inventory[2][0]);
		// Dismiss, then reopen the popup on cell 1 and choose socket. The second socket would cost
		// 10 * 2 * 5 = 100.
		Game.fire();
		Game.fire();
		Game.down();
		Game.fire();
		refusedForMoneyThenBackToThePanel(4);
		assertEquals(1, PlayerData.inventory[2][1][4]);
	}

	@Test
	public void inlayPutsTheChosenGemInTheFirstEmptySocketAndTheWornGemCounts() throws Exception {
		PlayerData.equipped[3] = new short[5];
		// Three sockets, with gem 2 in the first and the other two empty.
		carry(3, new short[]{3, 0, 1, 0, 3, 2, 0, 0});
		// Category 5 holds potion 0 and gems 2 and 3. Only the two gems, kind 1, are candidates,
		// hence candidateCount 2.
		carry(5, new short[]{5, 0, 5, 0, 0}, new short[]{5, 2, 2, 0, 0}, new short[]{5, 3, 1, 0, 0});
		PlayerData.player.recalcStats();
		int stat1 = PlayerData.player.getStat(1);
		openPopup(3, 0, 2);
		assertEquals(2, Game.menu("candidateCount"));
		Game.right();
		// Right picks the second candidate, gem 3.
		Game.fire();
		assertEquals("镶嵌成功!", Game.message());
		// Gem 3 fills the first empty socket, the seventh short. Its record is used up, and gem
		// 2's quantity stays 2.
		assertArrayEquals(new short[]{3, 0, 1, 0, 3, 2, 3, 0}, PlayerData.inventory[3][0]);
		assertEquals(0, PlayerData.countItem(5, 3));
		assertEquals(2, PlayerData.countItem(5, 2));
		// Dismiss, reopen the popup and choose equip.
		Game.fire();
		Game.fire();
		Game.press(Canvas.KEY_NUM8, 3);
		Game.fire();
		// Gem 3 gives stat 1 +5. Neither the item itself nor gem 2 adds to stat 1.
		assertEquals(stat1 + 5, PlayerData.player.getStat(1));
	}

	@Test
	public void upgradeSocketAndInlayRefuseAtTheirLimits() throws Exception {
		carry(5, new short[]{5, 0, 5, 0, 0});
		// Cell 0 is at upgrade level 3 and cell 1 has six filled sockets. Cell 2's one socket is
		// filled, and cell 3 has an empty socket but only a potion to offer.
		carry(1, new short[]{1, 1, 1, 3, 0}, new short[]{1, 1, 1, 0, 6, 2, 2, 2, 2, 2, 2},
				new short[]{1, 1, 1, 0, 1, 2}, new short[]{1, 1, 1, 0, 1, 0});
		String[] refusals = {"不可继续强化!", "不可继续打孔!", "无空闲凹槽!", "无可用宝石!"};
		for (int cell = 0; cell < refusals.length; cell++) {
			// Cells 0, 1 and 2 use upgrade, socket and inlay. Cell 3 uses inlay as well.
			openPopup(1, cell, cell < 3 ? cell : 2);
			assertEquals(refusals[cell], Game.message());
			Game.fire();
			// A refusal leaves the popup, subState 2, open.
			assertEquals(2, Game.menu("subState"));
		}
	}

	@Test
	public void aPotionHealsAndIsRefusedAtFullHp() throws Exception {
		carry(5, new short[]{5, 0, 5, 0, 0});
		PlayerData.player.recalcStats();
		// Potion 0 restores 100, so hp goes from 100 to 200.
		PlayerData.player.hp = 100;
		openPopup(5, 0, 0);
		assertEquals("使用成功！", Game.message());
		assertEquals(200, PlayerData.player.hp);
		assertEquals(4, PlayerData.countItem(5, 0));
		Game.fire();
		// Stat 5 is the highest hp.
		PlayerData.player.hp = PlayerData.player.getStat(5);
		// Dismiss, then reopen the popup, whose cursor is still on use.
		Game.fire();
		Game.fire();
		assertEquals("生命值已满！", Game.message());
		assertEquals(4, PlayerData.countItem(5, 0));
	}

	@Test
	public void anItemGoesOnAShortcutSlot() throws Exception {
		carry(5, new short[]{5, 0, 4, 0, 0});
		// Shortcut entries are {category, id}. The two rights below move from slot 0 to slot 2.
		PlayerData.shortcuts[2] = new short[]{0, 0};
		openPopup(5, 0, 1);
		Game.right();
		Game.right();
		Game.fire();
		assertEquals("设置成功！", Game.message());
		assertArrayEquals(new short[]{5, 0}, PlayerData.shortcuts[2]);
	}

	@Test
	public void sellingWrapsTheQuantityAndPaysFiveTimesThePrice() throws Exception {
		PlayerData.money = 0;
		// Potion 0 costs 5 and five are held. Item 1 follows it in cell 1.
		carry(5, new short[]{5, 0, 5, 0, 0}, new short[]{5, 1, 2, 0, 0});
		openPopup(5, 0, 2);
		// The sell quantity, pageIndex, starts at 1, so left wraps to the 5 held. Two rights wrap
		// to 1 and then reach 2.
		Game.left();
		assertEquals(5, Game.menu("pageIndex"));
		Game.right();
		Game.right();
		assertEquals(2, Game.menu("pageIndex"));
		Game.fire();
		assertEquals("出售成功！", Game.message());
		// Two potions at 5 * 5 each pay 50.
		assertEquals(5 * 5 * 2, PlayerData.money);
		assertEquals(3, PlayerData.countItem(5, 0));
		Game.fire();
		Game.fire();
		Game.down();
		Game.down();
		Game.fire();
		// With 3 left, left from 1 wraps to 3.
		Game.left();
		Game.fire();
		assertEquals(50 + 5 * 5 * 3, PlayerData.money);
		assertEquals(0, PlayerData.countItem(5, 0));
		// Once potion 0 is gone, item 1's record moves up into cell 0.
		assertEquals(1, PlayerData.inventory[5][0][1]);
	}

	@Test
	public void theShopTableSellsAtTwentyTimesThePriceAndOffersPaymentWhenShort() throws Exception {
		PlayerData.money = 1000;
		carry(5, new short[]{5, 0, 1, 0, 0});
		Game.openTab(1);
		Game.up();
		// Up from category 1 selects the shop table, screenId 8.
		Game.fire();
		assertEquals(8, MenuScreen.getInstance().screenId);
		Game.fire();
		Game.left();
		// The table's quantity starts at 1 and left wraps to its maximum, 100. Two rights make it
		// 2.
		assertEquals(100, Game.menu("columnCursor"));
		Game.right();
		Game.right();
		Game.fire();
		assertEquals("购买成功！", Game.message());
		// Two potions at 20 times price 5 cost 200.
		assertEquals(1000 - 2 * 5 * 20, PlayerData.money);
		assertEquals(3, PlayerData.countItem(5, 0));
		Game.fire();
		// 50 is short of one potion's 100.
		PlayerData.money = 50;
		Game.fire();
		Game.fire();
		assertEquals("金钱不足！", Game.message());
		assertEquals(50, PlayerData.money);
		Game.fire();
		assertTrue(ScriptPlayer.getInstance().isRunning());
		assertTrue(GameState.scriptActive);
		// With Billing.paidAnswer false, the script answers with the failure message and the money
		// is unchanged.
		Game.fire();
		assertEquals("购买失败！", Game.message());
		assertEquals(50, PlayerData.money);
		Game.fire();
		// The tick lets the script end, and the table stays open at subState 0.
		Game.tick(1);
		assertFalse(GameState.scriptActive);
		assertEquals(0, Game.menu("subState"));
		assertEquals(8, MenuScreen.getInstance().screenId);
	}

	@Test
	public void theMoneyShopChargesTwentyTimesThePrice() throws Exception {
		PlayerData.money = 1000;
		carry(5, new short[]{5, 0, 1, 0, 0});
		Game.toField();
		// Key 1 on the field opens the money shop. Its fires buy one potion for 5 * 20 = 100.
		Game.press(Canvas.KEY_NUM1);
		assertTrue(GameState.shopOpen);
		Game.fire();
		Game.fire();
		assertEquals("购买成功！", Game.message());
		assertEquals(900, PlayerData.money);
		assertEquals(2, PlayerData.countItem(5, 0));
		Game.fire();
		PlayerData.money = 0;
		Game.fire();
		Game.fire();
		assertEquals("金钱不足！", Game.message());
		Game.fire();
		assertTrue(ScriptPlayer.getInstance().isRunning());
		Game.press(Game.RIGHT_SOFT);
		Game.tick(1);
		assertFalse(GameState.scriptActive);
		// A second right soft closes the shop itself.
		Game.press(Game.RIGHT_SOFT);
		assertFalse(GameState.shopOpen);
	}

	@Test
	public void theSecondCurrencyShopChargesItemFiveFourAtTheListPrice() throws Exception {
		// Item (5, 4), the second currency, starts at 30.
		carry(5, new short[]{5, 4, 30, 0, 0});
		Game.toField();
		// Key 3 opens the second-currency shop. Its first entry is gem 2, listed at 50, so 30 is
		// too few.
		Game.press(Canvas.KEY_NUM3);
		Game.fire();
		Game.fire();
		assertEquals("龙魂不足!", Game.message());
		assertEquals(30, PlayerData.countItem(5, 4));
		assertEquals(0, PlayerData.countItem(5, 2));
		Game.fire();
		// Cell 0 holds the currency, so this raises it to 100.
		PlayerData.inventory[5][0][2] = 100;
		Game.fire();
		Game.fire();
		assertEquals("购买成功！", Game.message());
		assertEquals(100 - 50, PlayerData.countItem(5, 4));
		assertEquals(1, PlayerData.countItem(5, 2));
	}

	@Test
	public void backingOutOfThePopupKeepsTheGridCursor() throws Exception {
		short[][] weapons = new short[9][];
		for (int i = 0; i < weapons.length; i++) {
			weapons[i] = new short[]{1, 1, 1, 0, 0};
		}
		carry(1, weapons);
		Game.openTab(1);
		Game.fire();
		Game.down();
		Game.press(Canvas.KEY_NUM6, 3);
		Game.fire();
		assertEquals(2, Game.menu("subState"));
		// Right soft backs out of the popup to the grid, subState 1, keeping the row and the
		// column.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, Game.menu("subState"));
		assertEquals(1, Game.menu("subCursor"));
		assertEquals(3, Game.menu("columnCursor"));
	}

	/**
	 * The money shop painted after an item of the given upgrade level was viewed in the grid.
	 */
	private static int[] shopAfterViewing(int upgradeLevel) throws Exception {
		// Only the upgrade level differs between calls. The fire on category 4 shows this item in
		// the grid before the shop opens.
		carry(4, new short[]{4, 1, 1, (short) upgradeLevel, 0});
		Game.openTab(1);
		Game.press(Canvas.KEY_NUM8, 3);
		Game.fire();
		Game.toField();
		Game.press(Canvas.KEY_NUM1);
		return Game.screen();
	}

	@Test
	public void theShopShowsItsItemsValuesWhateverWasViewedBefore() throws Exception {
		// Equal screenshots mean the item viewed in the grid leaves nothing behind in the money
		// shop's drawing.
		assertArrayEquals(shopAfterViewing(0), shopAfterViewing(3));
	}
}
