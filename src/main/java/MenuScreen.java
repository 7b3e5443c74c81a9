/*
 * Runs a single shared menu layer for a MIDP game: a tab bar leading to status, inventory, skill,
 * quest and system-menu screens, plus an in-menu shop, a waypoint map, a scrolling story player, a
 * separate shop and a loading page. Each part pairs an update method that reads KeyInput with a
 * paint method that draws uiAnimation frames and drawFrameType panels. getInstance builds the
 * object, and loadResources reads the resource tables and sprites, then parks it on screen 10,
 * which plays a logo animation once and opens screen 0. The update methods move screenId and
 * subState and a set of shared cursor fields whose meaning depends on the current screen. An entry
 * call such as configureList, enterScreen, enterSubState, initSelection, startStory or openShop
 * must prepare those fields before the matching update and paint run. The static layer of
 * paintScreen and paintMap is only redrawn while needsRedraw is set, and popups set refreshPending
 * to get the list behind them redrawn.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance, created through getInstance; its static tables and sprites are shared with the
 * static drawing helpers below.
 */
public final class MenuScreen {
	private static MenuScreen instance;
	/**
	 * Current screen for updateState and paintScreen: 0 tab bar, 1 status, 2 inventory, 3 skills,
	 * 4 quests, 5 system menu, 8 in-menu shop, 10 logo. handleInput and paintMenu read the same
	 * field with their own meaning, as the system-menu page 0 to 5.
	 */
	public int screenId;
	/**
	 * Step inside screens 2, 3 and 8 and inside the separate shop. On screen 2 it is changed
	 * through enterSubState, which also resets cursors; the other screens assign it directly.
	 */
	private int subState;
	/**
	 * System-menu page while screenId is 5, playing the role that screenId plays for handleInput.
	 */
	private int pendingAction;
	/**
	 * Static, so the table is read once by the first loadResources and kept for every later call.
	 */
	private static short[][] gameTable;
	/**
	 * Tab picked on screen 0, from 0 to 4; confirming opens screen selectedIndex + 1.
	 */
	public int selectedIndex;
	/**
	 * Per screen: inventory category 0 to 5 (5 is the shop tab), list row on the skill, quest and
	 * waypoint lists, grid row in both shops, and row of menuItems in the system menu.
	 */
	private int cursor;
	/**
	 * Per screen: inventory grid row, shop grid column, chosen button (0 or 1) on skills and
	 * dialogs, and first visible help line.
	 */
	private int subCursor;
	/**
	 * Per screen: inventory grid column, shortcut slot on the skill screen, and purchase quantity
	 * from 1 to 100 in both shops.
	 */
	private int columnCursor;
	/**
	 * Overloaded: row of subMenuChoices for the inventory popup (0 means the record sits in
	 * PlayerData.equipped), yes/no choice in the skill upgrade dialog, and total price in both
	 * shops.
	 */
	private int pendingType;
	/**
	 * Highlighted row of the inventory popup; elsewhere a flag read when a message closes, where 1
	 * starts ScriptPlayer.paymentScript and 2 just returns.
	 */
	private int subIndex;
	/**
	 * Per sub state: row of the gem picker, shortcut slot 0 to 3, or the quantity being sold.
	 */
	private int pageIndex;
	/**
	 * Column, 0 to 3, of the gem picker.
	 */
	private int slotCursor;
	/**
	 * Category and id of the item in the detail panel, or the scroll offset of the map on the
	 * waypoint screen.
	 */
	private int viewX;
	private int viewY;
	/**
	 * Upgrade level and socket count of the item in the detail panel; on the map they hold the
	 * marker position, and the gem picker reuses statB as scratch.
	 */
	private int statA;
	private int statB;
	/**
	 * Either the item record being worked on, read as [0] category, [1] id, [2] quantity, [3]
	 * upgrade level, [4] socket count and [5..] socket contents, or an index list built for the
	 * skill, quest or waypoint screen.
	 */
	private short[] selectedUnit;
	/**
	 * Text of the system-menu rows, indexed by the menuItems values; loadResources ignores a read
	 * failure here, leaving it null.
	 */
	private static short[][] textTable;
	/**
	 * Addressed as labels[group][entry]; each entry is passed as it is to
	 * GraphicsUtil.drawText. labels[9][0] is empty.
	 */
	public static final short[][][] labels = {{{0, 1}, {2, 3}, {4, 5}, {8, 9}, {12, 13}, {12, 13}, {12, 13}},
			{{14}, {15, 16}, {17, 18}, {19, 20}, {24, 14}, {21, 22, 7, 23}, {24, 14}, {25, 26, 27, 28, 29, 30, 31, 32},
			{33, 34}, {35, 36}, {35, 36, 37, 38}, {39, 36, 40, 41}, {42, 38, 24, 14}},
			{{43, 17}, {44, 45}, {46, 47}, {175, 176}, {177, 160}, {15, 16}, {173, 174}, {4, 174}, {59, 60}, {50, 51},
			{54, 57}, {59, 60}, {63, 62}, {61, 62}, {52, 62}, {53, 62}, {15, 16}, {15, 16}},
			{{64, 65}, {66, 14}, {67, 68}, {41, 55}, {69, 70}, {64, 65, 71, 58, 30}, {42, 38, 24, 14}, {72, 73},
			{74, 75}, {24, 14}, {66, 14, 37, 38}, {78, 43}, {79}, {80, 81}, {180, 56}},
			{{82, 83}, {84, 85}, {86, 87}, {88, 89}, {90, 136}, {12, 13}},
			{{39, 36}, {92, 93}, {94, 95}, {2, 3}, {96, 38}, {71, 58, 30}, {67, 68}},
			{{39, 36, 40, 41}, {39, 36, 37, 38}, {80, 81, 41, 55}, {92, 93, 37, 38}},
			{{97, 98, 10, 11}, {99, 100}, {64, 65}, {101, 102}, {103, 67}, {171, 172, 12, 13}, {106, 107, 108, 109},
			{101, 102}, {110, 111, 99, 100, 112}, {110}, {111}, {113, 55, 64, 65}, {110, 111, 103, 67, 25, 26, 112}},
			{{114, 115, 25, 26}, {116, 117, 99, 100}, {118, 25, 26}, {116, 117, 99, 100, 112}, {119, 120}},
			{new short[0], {121, 122, 123, 124}, {125, 126, 127}, {128, 129, 130, 131}, {134, 134, 137, 109}}};
	/**
	 * Tile sheet used by drawIconCell for item and skill icons.
	 */
	public static SpriteSheet sheet;
	/**
	 * Frame source for almost every panel, ornament, cursor and bar; drawFrameType is built on its
	 * frames.
	 */
	public static Sprite uiAnimation;
	public static Sprite secondaryAnimation;
	/**
	 * When false, paintScreen and paintMap skip their static layer and draw only the per-frame
	 * parts.
	 */
	public static boolean needsRedraw = true;
	/**
	 * Set by openShop: 0 charges money at 20 times the list price, 1 charges units of item (5, 4)
	 * at list price.
	 */
	private int menuType;
	/**
	 * Row of SkillData.shopItems that openShop lists.
	 */
	private int menuVariant;
	/**
	 * Five rows of four; each row's first value starts at -1.
	 */
	private short[][] gridStats;

	/**
	 * Private, so getInstance is the only way to get the object, and it runs loadResources right
	 * after construction.
	 */
	private MenuScreen() {
		helpLines = new String[]{
			"<操作",
			"说明>",
			"",
			"方向键：",
			"上下左右",
			"数字键:",
			"2,4,6,8",
			"控制方向",
			"",
			"中心键:",
			"数字键5",
			"攻击/对话",
			"开宝箱",
			"",
			"快捷栏:",
			"数字键",
			"1,3,7,9",
			"使用",
			"快捷栏",
			"",
			"数字0",
			"任务",
			"左软键",
			"确定/菜单",
			"右软键",
			"返回/系统"
		};
		// Every other gridStats value keeps the default 0.
		gridStats = new short[5][4];
		for (int i = 0; i < gridStats.length; i++) {
			gridStats[i][0] = -1;
		}
	}

	/**
	 * Same rule as setScreen, but stores the page in pendingAction for the system menu on screen
	 * 5.
	 */
	private void setPendingAction(int id) {
		// Every page id above 10 becomes page 5, which plays a script; menuItems[2] = 14 therefore
		// starts systemScript with cursor 2.
		if (id > 10) {
			id = 5;
		}
		pendingAction = id;
		switch (id) {
			case 1:
			case 2:
			case 3:
			case 4:
				subCursor = 0;
				break;
			case 5:
				// The third argument is the row the player confirmed, so each entry above 10 plays
				// its own part of the system script; page 5 then waits until isRunning turns
				// false.
				ScriptPlayer.getInstance().start(ScriptPlayer.systemScript, 2, cursor);
				break;
		}
	}

	/**
	 * Moves handleInput to page id; pages 1 to 4 start with the first button or line, and page 5
	 * plays a script.
	 */
	private void setScreen(int id) {
		if (id > 10) {
			id = 5;
		}
		// Unlike enterScreen, this touches no other cursor, so cursor still marks the row to
		// return to on page 0.
		screenId = id;
		switch (id) {
			case 1:
			case 2:
			case 3:
			case 4:
				subCursor = 0;
				break;
			case 5:
				ScriptPlayer.getInstance().start(ScriptPlayer.systemScript, 2, cursor);
				break;
		}
	}

	/**
	 * Puts the system menu back on page 0 with the first row selected.
	 */
	public final void resetCursors() {
		screenId = 0;
		cursor = 0;
		subCursor = 0;
		columnCursor = 0;
	}

	/**
	 * Drives the system menu as its own screen, keyed on screenId: page 0 is the row list, 1 a
	 * save dialog, 2 the rating bar, 3 help text, 4 a help prompt and 5 a running script. Each
	 * handled key returns at once, so one key is acted on per call.
	 */
	public final void handleInput() {
		switch (screenId) {
			case 0:
				if (KeyInput.isPressed(8)) {
					cursor--;
					if (cursor < 0) {
						// Keys 8 and 4 wrap around the nine rows instead of stopping at the ends.
						cursor = menuItems.length - 1;
					}
					return;
				}
				if (KeyInput.isPressed(4)) {
					cursor++;
					if (cursor >= menuItems.length) {
						cursor = 0;
					}
					return;
				}
				if (KeyInput.isPressed(4112)) {
					// The page comes from the menuItems value, not the row number; setScreen turns
					// values above 10 into page 5.
					setScreen(menuItems[cursor]);
					GameState.markDirty();
					return;
				}
				if (KeyInput.isPressed(8192)) {
					// Key 8192 on the list leaves the menu by handing control to game state 1.
					GameState.getInstance().setState(1);
					return;
				}
				break;
			case 1:
				// While a message box is up, only key 12304 counts; it closes the box and returns
				// to the list, after a save attempt for instance.
				if (GameState.messageShown) {
					if (KeyInput.isPressed(12304)) {
						GameState.messageShown = false;
						setScreen(0);
						GameState.markDirty();
					}
					return;
				}
				if (KeyInput.isPressed(8)) {
					subCursor = 0;
					return;
				}
				if (KeyInput.isPressed(4)) {
					subCursor = 1;
					return;
				}
				if (KeyInput.isPressed(4112)) {
					switch (subCursor) {
						case 0:
							SkillData skData = SkillData.getInstance();
							String slot;
							// The file name depends on SkillData.saveSlot: slot 0 writes "s21",
							// any other value writes "s22". The result message stays up until key
							// 12304 closes it.
							if (SkillData.saveSlot == 0) {
								slot = "s21";
							} else {
								slot = "s22";
							}
							if (skData.save(slot))
							{
								MessageBox.getInstance().show(5, "存档成功!".toCharArray());
							} else
							{
								MessageBox.getInstance().show(5, "存档失败!".toCharArray());
							}
							return;
						case 1:
							setScreen(0);
							GameState.markDirty();
							return;
					}
					return;
				}
				if (KeyInput.isPressed(8192)) {
					setScreen(0);
					GameState.markDirty();
					return;
				}
				break;
			case 2:
				// The rating keys are checked on every call, before the exit key.
				changeRating();
				if (KeyInput.isPressed(8192)) {
					setScreen(0);
					GameState.markDirty();
				}
				break;
			case 3:
				if (KeyInput.isPressed(8)) {
					subCursor--;
					if (subCursor < 0) {
						subCursor = 0;
					}
					return;
				}
				if (KeyInput.isPressed(4)) {
					subCursor++;
					if (subCursor >= helpLines.length-5) {
						subCursor = helpLines.length-5;
					}
					return;
				}
				if (KeyInput.isPressed(8192)) {
					setScreen(0);
					GameState.markDirty();
					return;
				}
				break;
			case 4:
				if (KeyInput.isPressed(8)) {
					subCursor = 0;
					return;
				}
				if (KeyInput.isPressed(4)) {
					subCursor = 1;
					return;
				}
				if (KeyInput.isPressed(4112)) {
					switch (subCursor) {
						case 0:
							// Button 0 hands HelpData to KeyInput.show; button 1 goes back, as key
							// 8192 does.
							KeyInput.getInstance().show(HelpData.getInstance());
							return;
						case 1:
							setScreen(0);
							GameState.markDirty();
							return;
					}
					return;
				}
				if (KeyInput.isPressed(8192)) {
					setScreen(0);
					GameState.markDirty();
				}
				break;
			case 5:
				// Page 5 stays until the script started by setScreen has finished, then returns to
				// the list.
				if (!ScriptPlayer.getInstance().isRunning()) {
					setScreen(0);
					GameState.markDirty();
				}
				break;
		}
	}

	/**
	 * Full-size dialog with title labels[7][12] and two buttons 30 px apart, labels[7][9] and
	 * labels[7][10]; the chosen one gets frame 17 and a colour-only text style (-1), the other
	 * frame 18.
	 */
	private void drawChoiceButtons(Graphics g, int selected) {
		drawFrameType(g, 11, 16, 0, 176, 208);
		drawCornerFrame(g, 19, 0, 165, 200);
		GraphicsUtil.drawText(g, labels[7][12], 0, 104, 83, 2);
		for (byte i = 0; i < 2; i++) {
			if (selected == i) {
				uiAnimation.drawFrame(g, 17, 104, 103 + i * 30);
			} else {
				uiAnimation.drawFrame(g, 18, 104, 103 + i * 30);
			}
			if (selected == i) {
				g.setColor(16777215);
				GraphicsUtil.drawText(g, labels[7][9 + i], -1, 104, 104 + i * 30, 2);
			} else {
				GraphicsUtil.drawText(g, labels[7][9 + i], 0, 104, 104 + i * 30, 2);
			}

		}
	}

	/**
	 * One value per system-menu row: the page setScreen or setPendingAction opens, and the
	 * textTable row with its caption. Rows with a value above 10 all open page 5 (a script).
	 */
	private static final byte menuItems[] = new byte[]{
		12, 11, 14, 15, 20, 1, 2, 3, 4
	};

	/**
	 * Smaller dialog with title labels[7][8]; the chosen button uses panel type 6 and the other
	 * type 7, 30 px apart.
	 */
	private void drawSmallChoices(Graphics g, int selected) {
		drawFrameType(g, 15, 42, 62, 124, 96);
		GraphicsUtil.drawText(g, labels[7][8], 0, 104, 83, 2);
		for (byte i = 0; i < 2; i++) {
			if (selected == i) {
				drawFrameType(g, 6, 81, 94 + i * 30, 44, 20);
			} else {
				drawFrameType(g, 7, 81, 94 + i * 30, 44, 20);
			}
			if (selected == i) {
				g.setColor(16777215);
				GraphicsUtil.drawText(g, labels[7][9 + i], -1, 104, 104 + i * 30, 2);
			} else {
				GraphicsUtil.drawText(g, labels[7][9 + i], 0, 104, 104 + i * 30, 2);
			}

		}
	}

	/**
	 * Draws the system-menu list and the current page on top. Rows are spread over 200 px with i *
	 * 200 / 9, so row 4 sits at 800 / 9 = 88 and its frame at y 97.
	 */
	public final void paintMenu(Graphics g) {
		int selected = cursor;
		paintBackdrop(g, 5);
		for (byte i = 0; i < menuItems.length; i++) {
			if (i == selected) {
				// The outline of the chosen row alternates between two colours each time bit 1 of
				// KeyInput.frameCount flips.
				g.setColor(((KeyInput.frameCount & 2) == 0) ? 16711680 : 7011839);
				g.fillRect(61, 8 + i * 200 / menuItems.length, 86, 21);

				drawFrameType(g, 6, 62, 9 + i * 200 / menuItems.length, 84, 19);

			} else {
				drawFrameType(g, 7, 62, 9 + i * 200 / menuItems.length, 84, 19);
			}
			if (menuItems[i] <= 10) {
				if (i == selected) {
					g.setColor(16777215);
					// The caption row is the menuItems value itself, so textTable needs at least
					// 21 rows for value 20.
					GraphicsUtil.drawText(g, textTable[menuItems[i]],
								   -1, 104, 19 + i * 200 / menuItems.length, 2);

				} else {
					g.setColor(16381040);
					GraphicsUtil.drawText(g, textTable[menuItems[i]],
								   -1, 104, 19 + i * 200 / menuItems.length, 2);

				}
			} else {
				if (i == selected) {
					g.setColor(16777215);
					GraphicsUtil.drawText(g, textTable[menuItems[i]],
								   -1, 104, 19 + i * 200 / menuItems.length, 2);

				} else {
					g.setColor(16381040);
					GraphicsUtil.drawText(g, textTable[menuItems[i]],
								   -1, 104, 19 + i * 200 / menuItems.length, 2);

				}
			}

		}
		// Page 0 adds the looping effectAnimation; the other pages draw their dialog over the
		// list.
		switch (screenId) {
			case 0:
				paintEffect(g);
				break;
			case 1:
				drawSmallChoices(g, subCursor);
				break;
			case 2:
				paintRatingBar(g);
				break;
			case 3:
				paintHelpLines(g, subCursor);
				break;
			case 4:
				drawChoiceButtons(g, subCursor);
				break;
			case 5:
				ScriptPlayer.getInstance().paint(g);
				break;
		}
	}

	/**
	 * id 0 draws the two save slots from SkillData.saveInfo, id 1 a two-row list from labels[8][0]
	 * and [8][1], and id 2 a yes/no box titled labels[8][3]. selected marks the highlighted row or
	 * button.
	 */
	public final void paintSubScreen(Graphics g, int id, int selected) {
		switch (id) {
			case 0:
				drawFrameType(g, 11, 16, 0, 176, 208);
				drawCornerFrame(g, 19, 0, 165, 200);

				GraphicsUtil.drawText(g, labels[7][1], 0, 104, 36, 3);
				for (byte i = 0; i < 2; i++) {
					drawFrameType(g, 7, 29, 54 + i * 65, 150, 60);
					if (selected == i) {
						drawFrameType(g, 6, 29, 54 + i * 65, 150, 60);
						g.setColor(((KeyInput.frameCount & 2) == 0) ? 16711680 : 7011839);
						g.drawRect(28, 53 + i * 65, 151, 61);
					}
					g.setColor((selected == i) ? 16705972 : 8164493);
					// saveInfo[i][0] == 0 marks an empty slot, drawn as labels[8][2] and the slot
					// number; a used slot shows its number, saveInfo[i][2] beside labels[1][0],
					// and the area name chosen by saveInfo[i][1].
					if (SkillData.saveInfo[i][0] == 0) {
						GraphicsUtil.drawText(g, labels[8][2], -1, 104, 82 + i * 65, 2);
						GraphicsUtil.drawNumber(g, i + 1, 124, 82 + i * 65, 1, 6);
					} else {
						GraphicsUtil.drawText(g, labels[7][1], -1, 39, 62 + i * 65, 0);
						GraphicsUtil.drawNumber(g, i + 1, 64, 64 + i * 65, 1, 0);
						GraphicsUtil.drawNumber(g, SkillData.saveInfo[i][2], 154, 85 + i * 65, 1, 10);
						GraphicsUtil.drawText(g, labels[1][0], -1, 157, 79 + i * 65, 0);
						GraphicsUtil.drawText(g, SkillData.areaNames[SkillData.saveInfo[i][1]], -1, 84, 84 + i * 65, 2);
					}
				}
				break;

			case 1:
				drawFrameType(g, 12, 54, 62, 100, 96);
				for (byte i = 0; i < 2; i++) {
					if (selected == i) {
						drawFrameType(g, 6, 69, 84 + i * 30, 70, 22);
						g.setColor(((KeyInput.frameCount & 2) == 0) ? 16711680 : 7011839);
						g.drawRect(68, 83 + i * 30, 71, 23);
					} else {
						drawFrameType(g, 7, 69, 84 + i * 30, 70, 22);
					}
					g.setColor(( (selected == i)) ? 16705972 : 10385735);
					GraphicsUtil.drawText(g, labels[8][i], -1, 104, 96 + i * 30, 2);
				}
				break;
			case 2:
				drawFrameType(g, 12, 54, 62, 100, 96);
				GraphicsUtil.drawText(g, labels[8][3], 0, 104, 83, 2);
				for (byte i = 0; i < 2; i++) {
					if (selected == i) {
						uiAnimation.drawFrame(g, 17, 106, 104 + i * 20);
					} else {
						uiAnimation.drawFrame(g, 18, 106, 104 + i * 20);
					}
					if (selected == i) {

						g.setColor(16079153);

						GraphicsUtil.drawText(g, labels[7][9 + i], -1, 104, 104 + i * 20, 2);
					} else {
						GraphicsUtil.drawText(g, labels[7][9 + i], 0, 104, 104 + i * 20, 2);
					}
				}

				break;
		}
	}

	/**
	 * Length of whatever list the current screen shows, counted by configureList, resetPageCursor,
	 * setTotalFromTable, loadQuestIndices, initSelection or openShop; paintStory reuses it as a
	 * scratch value.
	 */
	private int itemCount = 0;
	/**
	 * First visible row, recomputed from the cursor before each list is drawn.
	 */
	private int pageStart = 0;

	/**
	 * Looping animation drawn by paintEffect on the system-menu list.
	 */
	private Sprite effectAnimation;

	/**
	 * Popup choices, one row per pendingType. Each value is the subState it opens, and its label
	 * is labels[5][value - 3]. 3 to 5 check their limits first, 6 equips, 7 uses, and other
	 * values open their state directly.
	 */
	private static final byte subMenuChoices[][] = new byte[][]{
		{3, 4, 5, 6, 9},
		{3, 4, 5, 6, 9},
		{
		7, 8, 9},
		{9}
	};

	/**
	 * Indices into PlayerData.inventory[5] of the gems offered for inlay, built in the popup and
	 * cleared after an inlay.
	 */
	private short candidates[];
	/**
	 * Number of entries in candidates; the picker keeps pageIndex * 4 + slotCursor below it.
	 */
	private short candidateCount;

	/**
	 * Lines of the built-in help page, shown five at a time by paintHelpLines.
	 */
	public final String helpLines[];
	/**
	 * Asks the next paintScreen on screen 2 to repaint the grid under a popup; paintScreen clears
	 * it after one use.
	 */
	private boolean refreshPending = false;

	/**
	 * Scratch value for stat ids, gem ids and map angles while painting.
	 */
	private int tempPart;

	/**
	 * Screen x and y of the four equipment cells, one per category 1 to 4.
	 */
	private int equippedSlots[][] = new int[][]{
		{11, 140},
		{59, 140},
		{59, 204},
		{11, 204}
	};

	/**
	 * Sets itemCount to one past the last record with a non-zero quantity (column 2) in category
	 * cursor + 1, so empty records before it still count. Quantities 3, 0, 2, 0, 0 give itemCount
	 * 3. The grid then starts at its top-left cell.
	 */
	private void resetPageCursor() {
		itemCount = 0;
		for (int i = PlayerData.inventory[cursor + 1].length - 1; i >= 0; i--) {
			if (PlayerData.inventory[cursor + 1][i][2] != 0) {
				itemCount = i + 1;
				break;
			}
		}

		pageStart = 0;
		subCursor = 0;
		columnCursor = 0;
	}

	private void enterSubState(int state) {
		subState = state;

		switch (subState) {
			case 1:
				// A remembered cell past the end of a shorter list is dropped and the grid starts
				// at its top-left cell.
				if (subCursor * 5 + columnCursor >= itemCount) {
					subCursor = 0;
					columnCursor = 0;
				}
				// An empty category has no cell to select, so state 1 turns straight back into
				// state 0.
				if (itemCount <= 0) {
					// nothing to pick from, fall back to the category list
					enterSubState(0);
					// The return keeps recalcStats from running twice, since the nested call
					// already ran it.
					return;
				}
				break;
			case 2:
				subIndex = 0;
				break;
			// The gem picker and the shortcut chooser both start at their first row and column.
			case 5:
			case 8:
				pageIndex = 0;
				slotCursor = 0;
				break;
			case 9:
				// Selling starts at a quantity of one, not zero.
				pageIndex = 1;
				break;
		}
		// Stats are recomputed on every change of sub state, so an equip, upgrade or inlay done
		// just before shows in the numbers at once.
		PlayerData.player.recalcStats();
	}

	public boolean showHint = false;
	private boolean backdropDrawn = false;

	/**
	 * Builds selectedUnit as the quest indices to list and sets itemCount to their number. Index 0
	 * is skipped, and a quest counts when its state is from 1 to 98 or equals -1.
	 */
	private void loadQuestIndices() {
		itemCount = 0;
		for (byte i = 1; i < SkillData.questNames.length; i++) {
			if (SkillData.questStates[i] > 0 && SkillData.questStates[i] < 99 || SkillData.questStates[i] == -1) {
				itemCount++;
			}
		}
		selectedUnit = new short[itemCount];
		int index = 0;
		// Open quests come first, highest index first; states -1 follow in a second pass. States
		// 5, -1, 0, 3 for quests 1 to 4 give the list 4, 1, 2.
		for (byte i = (byte)(SkillData.questNames.length - 1); i > 0; i--) {
			if (SkillData.questStates[i] > 0 && SkillData.questStates[i] < 99) {
				selectedUnit[index++] = i;
			}
		}
		for (byte i = (byte)(SkillData.questNames.length - 1); i > 0; i--) {
			if (SkillData.questStates[i] == -1) {
				selectedUnit[index++] = i;
			}
		}

	}

	/**
	 * The shop tab and the in-menu shop list row 0 of SkillData.shopItems.
	 */
	private void setTotalFromTable() {
		itemCount = SkillData.shopItems[0].length;
	}

	/**
	 * Prepares the list of screen id (2 inventory, 3 skills, 4 quests, 8 shop) before it opens.
	 * enterScreen leaves itemCount and selectedUnit alone, so they stay set.
	 */
	public final void configureList(int id) {
		switch (id) {
			case 2:
				resetPageCursor();
				break;

			case 3:
				itemCount = 0;
				// A negative requirement in column 1 names a bit of PlayerData.skillFlags: -3
				// needs bit 3 (value 8). A requirement of 0 or more is a minimum PlayerData.level.
				for (short i = 0; i < SkillData.skills.length; i++) {
					if (SkillData.skills[i][1] < 0) {
						if ( (PlayerData.skillFlags & 1 << -SkillData.skills[i][1]) != 0) {
							itemCount++;
						}
					} else if (SkillData.skills[i][1] <= PlayerData.level) {
						itemCount++;
					}
				}
				// The second pass repeats the same test to fill an array sized by the first, so
				// both passes must agree.
				selectedUnit = new short[itemCount];
				itemCount = 0;
				for (short i = 0; i < SkillData.skills.length; i++) {
					if (SkillData.skills[i][1] < 0) {
						if ( (PlayerData.skillFlags & 1 << -SkillData.skills[i][1]) != 0) {
							selectedUnit[itemCount] = i;
							itemCount++;
						}
					} else if (SkillData.skills[i][1] <= PlayerData.level) {
						selectedUnit[itemCount] = i;
						itemCount++;
					}
				}

				viewX = 0;
				viewY = 0;
				break;
			case 4:
				loadQuestIndices();
				break;
			case 8:
				setTotalFromTable();
				break;
		}

		GameState.markDirty();

	}

	/**
	 * Stat id drawn in each of the eight cells of the status page, left to right and top to
	 * bottom.
	 */
	private static final byte statOrder[] = new byte[]{
		6, 7, 8, 2, 1, 3, 4, 0
	};

	/**
	 * Key 1 raises RatingBar.level and key 2 lowers it within 0 to 8, and RatingBar.apply runs
	 * only when the level really changed.
	 */
	public static void changeRating() {
		if (KeyInput.isPressed(1)) {
			if (RatingBar.level < 8) {
				RatingBar.level++;
				RatingBar.apply(RatingBar.target);
			}
		} else if (KeyInput.isPressed(2)) {
			if (RatingBar.level > 0) {
				RatingBar.level--;
				RatingBar.apply(RatingBar.target);
			}
		}
	}

	/**
	 * Screen 10 is the logo animation, so after this the menu plays it before showing the tab bar.
	 */
	private void resetState() {
		screenId = 10;
		subState = 0;
		selectedIndex = 0;
		cursor = 0;
		subCursor = 0;
		columnCursor = 0;
		pendingType = 0;
		subIndex = 0;
	}

	/**
	 * Creates and loads the instance on first use; later calls return the same one without loading
	 * again.
	 */
	public static MenuScreen getInstance() {
		if (instance == null) {
			instance = new MenuScreen();
			instance.loadResources();
		}
		return instance;
	}

	/**
	 * The static tables and the map tables are read only while still null, while the three sprites
	 * and SkillData.init run again on every call. It ends on screen 10 with a full redraw pending.
	 */
	public final void loadResources() {
		if (gameTable == null) {
			DataInputStream is =
				new DataInputStream(getClass().getResourceAsStream(
								 "/s/h.hy"));
			try {
				gameTable = ResourceReader.readShortTable(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Both tables come from one stream, so mapRects must be read before mapFills.
		if (mapRects == null) {
			DataInputStream in =
				new DataInputStream(getClass().getResourceAsStream(
								 "/u/wmi.hy"));
			try {
				mapRects = ResourceReader.readShortTable(in);
				mapFills = ResourceReader.readShortTable(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		needsRedraw = true;
		uiAnimation = Sprite.load("/u/ut");
		sheet = SpriteSheet.load("/u/p");
		effectAnimation = Sprite.load("/u/re");
		SkillData.init();
		if (textTable == null) {
			DataInputStream is =
				new DataInputStream(getClass().getResourceAsStream(
				"/d/sms.hy"));
			try {
				textTable = ResourceReader.readShortTable(is);
				is.close();
			} catch (IOException e) {
			}

		}
		// Puts the menu on screen 10 with every cursor at zero.
		resetState();
	}

	/**
	 * Runs the in-game menu for one frame. screenId chooses the screen and subState the step
	 * inside it; each branch handles one key per call. Screens and steps that show a message wait
	 * for key 12304 first.
	 */
	public final void updateState() {
		// Any pressed key forces the next paintScreen to redraw its static layer.
		if (KeyInput.pressedKeys != 0) {
			needsRedraw = true;
		}
		switch (screenId) {
			case 0:
				if (GameState.messageShown) {
					if (KeyInput.isPressed(12304)) {
						GameState.messageShown = false;
					}
					return;
				}

				// Keys 2 and 1 step the tab around 0 to 4, and the list of the new tab is prepared
				// at once so its screen opens with data ready.
				if (KeyInput.isPressed(2)) {
					selectedIndex--;
					if (selectedIndex < 0) {
						selectedIndex = 4;
					}
					configureList(selectedIndex + 1);
					return;
				}
				if (KeyInput.isPressed(1)) {
					selectedIndex++;
					if (selectedIndex > 4) {
						selectedIndex = 0;
					}
					configureList(selectedIndex + 1);
					return;
				}
				if (KeyInput.isPressed(8192)) {
					GameState.getInstance().setState(1);
					return;
				}
				if (KeyInput.isPressed(4112)) {
					enterScreen(selectedIndex + 1);
					return;
				}
				return;

			case 1:
				if (KeyInput.isPressed(8192)) {
					// Going back passes through screen 10, which replays the logo before the tab
					// bar.
					enterScreen(10);
				}
				return;

			case 2:

				switch (subState) {
					case 0:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
							}
							break;
						}
						// Keys 8 and 4 wrap the category over 0 to 5; tab 5 lists the shop, so its
						// count comes from the shop table, not the inventory.
						if (KeyInput.isPressed(8)) {
							cursor--;

							if (cursor < 0) {
								cursor = 5;
							}
							if (cursor == 5) {
								setTotalFromTable();
							} else {
								resetPageCursor();
							}
						} else if (KeyInput.isPressed(1)) {
							// Key 1 opens the grid or the shop like the confirm key, but leaves
							// pendingType as it was.
							if (cursor == 5) {
								enterScreen(8);
							} else {
								enterSubState(1);
							}
						} else if (KeyInput.isPressed(4)) {
							cursor++;
							if (cursor > 5) {
								cursor = 0;
							}
							if (cursor == 5) {
								setTotalFromTable();
							} else {
								resetPageCursor();
							}
						} else if (KeyInput.isPressed(8192)) {
							// The category cursor is reset before leaving so the next visit starts
							// on category 0.
							cursor = 0;
							resetPageCursor();
							enterScreen(10);
						} else if (KeyInput.isPressed(4112)) {
							pendingType = 0;
							if (cursor == 5) {
								enterScreen(8);
							} else {
								enterSubState(1);
							}
						}
						break;
					case 1:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								// The message covered the grid, so the next paint redraws it.
								refreshPending = true;
							}
							break;
						}

						if (KeyInput.isPressed(8)) {
							if (subCursor != 0) {
								subCursor--;
							}
						} else if (KeyInput.isPressed(4)) {
							// Moving down keeps the column if the next row reaches it, else jumps
							// to the last item. With itemCount 12 at row 1, column 3, cell 13 does
							// not exist, so the cursor goes to row 2, column 12 - 10 - 1 = 1.
							if ( (subCursor + 1) * 5 + columnCursor < itemCount) {
								subCursor++;
							} else if ( (subCursor + 1) * 5 < itemCount) {
								subCursor++;
								columnCursor = itemCount - subCursor * 5 - 1;
							}
						} else if (KeyInput.isPressed(2)) {
							// Moving left past column 0 leaves the grid for the category list.
							if (columnCursor == 0) {
								enterSubState(0);
							} else if (columnCursor > 0) {
								columnCursor--;
							}
						} else if (KeyInput.isPressed(1)) {
							// Moving right is refused on the last item and never passes column 4.
							if (subCursor * 5 + columnCursor < itemCount - 1) {
								columnCursor++;
								if (columnCursor > 4) {
									columnCursor = 4;
								}
							}
						} else if (KeyInput.isPressed(4112) && subCursor * 5 + columnCursor < itemCount) {
							short item[] =
									PlayerData.inventory[cursor +
									1][subCursor * 5 + columnCursor];
							int typeId = item[1];
							// Every category but 4 offers the full popup (pendingType 1), and
							// selectedUnit holds the record itself, so later changes land in the
							// inventory.
							switch (cursor) {
								default:
									pendingType = 1;
									selectedUnit =
											PlayerData.inventory[cursor +
											1][subCursor * 5 + columnCursor];
									enterSubState(2);
									break;
								case 4:
									// In category 4, stats column 4 picks the popup: 0 offers use,
									// shortcut and sell, and 1 offers only sell. Other values open
									// nothing. The other categories offer upgrade, socket,
									// inlay, equip and sell.
									switch (UnitStats.stats[cursor + 1][typeId][4]) {
										case 0:
											pendingType = 2;
											selectedUnit =
													PlayerData.inventory[cursor +
													1][subCursor * 5 +
													columnCursor];
											enterSubState(2);
											break;
										case 1:
											pendingType = 3;
											selectedUnit =
													PlayerData.inventory[cursor +
													1][subCursor * 5 +
													columnCursor];
											enterSubState(2);
											break;
									}
									break;
							}
						} else if (KeyInput.isPressed(8192)) {
							enterSubState(0);
						}

						break;

					// Popup over the grid: keys 8 and 4 wrap subIndex over the choices of
					// pendingType, and confirm acts on subMenuChoices[pendingType][subIndex].
					case 2:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								refreshPending = true;
							}
							break;
						}
						if (KeyInput.isPressed(8)) {
							subIndex--;
							if (subIndex < 0) {
								subIndex = (subMenuChoices[pendingType].length - 1);
							}
						} else if (KeyInput.isPressed(4)) {
							subIndex++;
							if (subIndex >= subMenuChoices[pendingType].length) {
								subIndex = 0;
							}
						} else if (KeyInput.isPressed(4112)) {
							switch (subMenuChoices[pendingType][subIndex]) {
								case 3:
									// Upgrading stops once column 3 reaches 3; at that point only
									// a message is shown.
									if (selectedUnit[3] < 3) {
										enterSubState(3);
									} else {
										MessageBox.getInstance().show(5,
												"不可继续强化!".toCharArray());
									}
									break;

								case 4:
									// Adding sockets stops once column 4 reaches 6.
									if (selectedUnit[4] < 6) {
										enterSubState(4);
									} else {
										MessageBox.getInstance().show(5,
												"不可继续打孔!".toCharArray());
									}
									break;

								case 5:
									// Only the first selectedUnit[4] slots are searched, the ones
									// that exist; a 0 marks an empty slot.
									boolean hasEmptySlot = false;
									for (byte i = 0; i < selectedUnit[4]; i++) {
										if (selectedUnit[i + 5] == 0) {
											hasEmptySlot = true;
											break;
										}
									}
									if (!hasEmptySlot) {
										MessageBox.getInstance().show(5,
												"无空闲凹槽!".toCharArray());
										break;
									}
									// Two passes over category 5 count and then collect the gems
									// whose stats column 4 is 1; a record with category 0 is
									// skipped.
									candidateCount = 0;
									for (short j = 0; j < PlayerData.inventory[5].length;
										 j++) {
										if (PlayerData.inventory[5][j][0] != 0 &&
											UnitStats.stats[PlayerData.inventory[5][j][0]][PlayerData.
											inventory[5][j][1]][4] == 1) {
											candidateCount++;
										}
									}
									candidates = new short[candidateCount];
									candidateCount = 0;
									for (short j = 0; j < PlayerData.inventory[5].length;
										 j++) {
										if (PlayerData.inventory[5][j][0] != 0 &&
											UnitStats.stats[PlayerData.inventory[5][j][0]][PlayerData.
											inventory[5][j][1]][4] == 1) {
											candidates[candidateCount] = j;
											candidateCount++;
										}
									}
									if (candidateCount > 0) {
										enterSubState(5);
										break;
									}
									MessageBox.getInstance().show(5,
											"无可用宝石!".toCharArray());
									break;

								case 6:
									// The item's level requirement is stats column 1.
									// resetPageCursor recounts the grid after equip.
									if (UnitStats.stats[selectedUnit[0]][selectedUnit[1]][1] <=
										PlayerData.level) {
										PlayerData.getInstance().equip(selectedUnit);
										resetPageCursor();
										MessageBox.getInstance().show(5,
												"装备成功！".toCharArray());

									} else {
										MessageBox.getInstance().show(5,
												"等级不足！".toCharArray());
									}
									// pendingType 0 goes back to the category list, any other type
									// to the grid.
									enterSubState(pendingType == 0 ? 0 : 1);
									break;
								case 7:
									// Using is allowed only while hp is below stat 5; the message
									// tells which branch ran.
									if (PlayerData.player.hp <
										PlayerData.player.getStat(5)) {
										PlayerData.getInstance().useItem(selectedUnit[0], selectedUnit[1]);
										resetPageCursor();
										MessageBox.getInstance().show(5,
												"使用成功！".toCharArray());
									} else {
										MessageBox.getInstance().show(5,
												"生命值已满！".toCharArray());
									}
									enterSubState(pendingType == 0 ? 0 : 1);
									break;

								default:
									// Choices 8 and 9 open their own step; refreshPending makes
									// the grid repaint behind it.
									refreshPending = true;
									enterSubState(subMenuChoices[pendingType][subIndex]);
									break;
							}

						} else if (KeyInput.isPressed(8192)) {
							// Leaving the popup goes where the item came from, as in the equip
							// branch.
							enterSubState( (pendingType == 0) ? 0 : 1);
						}
						break;
					// Upgrade confirm: the price is upgradeCost for level [3] + 1.
					case 3:
						// Success leaves state 3 at once, so a message seen here is the shortage
						// one; closing it plays paymentScript and state 13 comes back here when it
						// ends.
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 2, 0);
								GameState.scriptActive = true;
								enterSubState(13);
							}
							break;
						}
						if (KeyInput.isPressed(4112)) {
							if (PlayerData.money >=
								UnitStats.upgradeCost(selectedUnit[0], selectedUnit[1],
											selectedUnit[3] + 1)) {
								int cost = UnitStats.upgradeCost(selectedUnit[0], selectedUnit[1],
											selectedUnit[3] + 1);
								// The level is raised in the record itself, which is the array
								// held in the inventory.
								selectedUnit[3]++;
								PlayerData.addMoney(-cost);
								MessageBox.getInstance().show(5, "强化成功!".toCharArray());

								enterSubState(pendingType == 0 ? 0 : 1);
							} else {
								MessageBox.getInstance().show(5,
										"金钱不足!".toCharArray());
							}
						} else if (KeyInput.isPressed(8192)) {
							enterSubState(2);
							refreshPending = true;
						}

						break;
					// Socket confirm, priced by socketCost for socket count [4] + 1; a shortage
					// message leads to state 14 the same way.
					case 4:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 2, 0);
								GameState.scriptActive = true;
								enterSubState(14);
							}
							break;
						}
						if (KeyInput.isPressed(4112)) {
							if (PlayerData.money >=
								UnitStats.socketCost(selectedUnit[0], selectedUnit[1],
											selectedUnit[4] + 1)) {
								int cost = UnitStats.socketCost(selectedUnit[0], selectedUnit[1],
											selectedUnit[4] + 1);
								// The count goes up before the copy, so the larger record already
								// carries it.
								selectedUnit[4]++;
								// one more socket needs one more slot in the item record
								short[] selectedUnit2 = new short[selectedUnit.length + 1];
								System.arraycopy(selectedUnit, 0, selectedUnit2, 0,
									selectedUnit.length);
								// The copy replaces the old record where it lives,
								// PlayerData.equipped for pendingType 0, else the grid cell, so
								// both hold the same array as selectedUnit.
								switch (pendingType) {
									case 0:
										PlayerData.equipped[cursor + 1] = selectedUnit2;
										selectedUnit = selectedUnit2;
										break;
									default:
										PlayerData.inventory[cursor + 1][subCursor * 5 + columnCursor] =
												selectedUnit2;
										selectedUnit = selectedUnit2;
										break;
								}

								PlayerData.addMoney(-cost);
								MessageBox.getInstance().show(5, "打孔成功!".toCharArray());
								enterSubState(pendingType == 0 ? 0 : 1);
							} else {
								MessageBox.getInstance().show(5,
										"金钱不足!".toCharArray());
							}
						} else if (KeyInput.isPressed(8192)) {
							enterSubState(2);
							refreshPending = true;
						}

						break;
					// Gem picker with four per row; moving is the same as in the grid, with rows
					// of 4 instead of 5.
					case 5:
						if (KeyInput.isPressed(8)) {
							pageIndex--;
							if (pageIndex < 0) {
								pageIndex = 0;
							}
						} else if (KeyInput.isPressed(4)) {
							if ( (pageIndex + 1) * 4 + slotCursor < candidateCount) {
								pageIndex++;
							} else if ( (pageIndex + 1) * 4 < candidateCount) {
								pageIndex++;
								slotCursor = candidateCount - pageIndex * 4 -
										1;
							}
						} else if (KeyInput.isPressed(2)) {
							if (slotCursor > 0) {
								slotCursor--;
							}
						} else if (KeyInput.isPressed(1)) {
							if (pageIndex * 4 + slotCursor < candidateCount - 1) {
								slotCursor++;
								if (slotCursor > 3) {
									slotCursor = 3;
								}
							}
						} else if (KeyInput.isPressed(4112) && pageIndex * 4 + slotCursor < candidateCount) {
							// The gem id fills the first empty slot from index 5 on; inlay was
							// only offered when such a slot existed.
							for (byte i = 5; i < selectedUnit.length; i++) {
								if (selectedUnit[i] == 0) {
									selectedUnit[i] =
											PlayerData.inventory[5][candidates[pageIndex * 4 +
											slotCursor]][1];
									break;
								}
							}

							// removeItem gets category 5, the gem id and a count of 1.
							PlayerData.getInstance().removeItem(5,
											 PlayerData.inventory[5][
											 candidates[pageIndex * 4 +
											 slotCursor]][1], 1);
							MessageBox.getInstance().show(5, "镶嵌成功!".toCharArray());
							// The list is dropped so the next inlay builds it again from the
							// current inventory.
							candidateCount = 0;
							candidates = null;
							enterSubState(pendingType == 0 ? 0 : 1);

						} else if (KeyInput.isPressed(8192)) {
							enterSubState(2);
							refreshPending = true;
						}
						break;
					// Shortcut chooser: keys 2 and 1 choose slot 0 to 3 and confirm writes the
					// item there, staying on this step.
					case 8:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								enterSubState(pendingType == 0 ? 0 : 1);
							}
							break;
						}
						if (KeyInput.isPressed(2)) {
							pageIndex--;
							if (pageIndex < 0) {
								pageIndex = 0;
							}
						} else if (KeyInput.isPressed(1)) {
							pageIndex++;
							if (pageIndex > 3) {
								pageIndex = 3;
							}
						} else if (KeyInput.isPressed(4112)) {
							PlayerData.setShortcut(pageIndex, selectedUnit[0],
										  selectedUnit[1]);
							MessageBox.getInstance().show(5, "设置成功！".toCharArray());
						} else if (KeyInput.isPressed(8192)) {
							refreshPending = true;
							enterSubState(2);
						}

						break;
					// Sell step: pageIndex is the quantity, which wraps from 1 to the record's
					// quantity [2]. With 3 in the stack, stepping down from 1 gives 3.
					case 9:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								// The stack may have shrunk, so the grid is recounted before
								// returning.
								resetPageCursor();
								enterSubState(pendingType == 0 ? 0 : 1);
							}
							break;
						}
						if (KeyInput.isPressed(2)) {
							pageIndex--;
							if (pageIndex <= 0) {
								pageIndex = selectedUnit[2];
							}
						} else if (KeyInput.isPressed(1)) {
							pageIndex++;
							if (pageIndex > selectedUnit[2]) {
								pageIndex = 1;
							}

						} else if (KeyInput.isPressed(4112)) {
							// The sale pays stats column 2 times quantity times 5: price 10 and
							// quantity 3 give 150.
							PlayerData.addMoney(UnitStats.stats[selectedUnit[0]][selectedUnit[1]][2] *
										 pageIndex * 5);
							PlayerData.getInstance().removeItem(selectedUnit[0], selectedUnit[1],
											 pageIndex);
							MessageBox.getInstance().show(5, "出售成功！".toCharArray());
						} else if (KeyInput.isPressed(8192)) {
							refreshPending = true;
							enterSubState(2);
						}
						break;
					// Waits for the payment script; 13, 14 and 15 return to steps 3, 4 and 5.
					case 13:
					case 14:
					case 15:
						if (!ScriptPlayer.getInstance().isRunning()) {
							GameState.scriptActive = false;
							GameState.markDirty();

							enterSubState(subState - 10);
							refreshPending = true;
						}
						break;

				}
				return;
			// Skill screen: step 0 is the list with two buttons per row, 1 the shortcut chooser, 2
			// the upgrade dialog, 3 a running payment script.
			case 3:
				switch (subState) {
					case 0:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
							}
							break;
						}

						// enterScreen(3) sends an empty list back to the tab bar, so the list
						// holds at least one row here.
						if (KeyInput.isPressed(8)) {
							cursor--;
							if (cursor <= 0) {
								cursor = 0;
							}
						} else if (KeyInput.isPressed(4)) {
							cursor++;

							if (cursor >= itemCount) {
								cursor = itemCount - 1;

							}
						} else if (KeyInput.isPressed(2)) {
							subCursor = 0;
						} else if (KeyInput.isPressed(1)) {
							subCursor = 1;
						} else if (KeyInput.isPressed(4112)) {
							// Requirements below 0 always pass this test; flag-based skills were
							// already filtered by configureList.
							if (SkillData.skills[selectedUnit[cursor]][1] <=
								PlayerData.level) {
								switch (subCursor) {
									case 0:
										// Column 0 of -1 marks a passive skill, which cannot go on
										// a shortcut.
										if (SkillData.skills[selectedUnit[cursor]][0] == -1) {
											MessageBox.getInstance().show(5,
													"被动技无需设置".toCharArray());
										} else
											subState = 1;
										break;
									case 1:
										// Skills stop at level 5.
										if (PlayerData.skillLevels[selectedUnit[cursor]] >=
											5) {
											MessageBox.getInstance().show(5,
													"该技能已满级".toCharArray());

											break;
										}
										subState = 2;
										// The upgrade dialog opens with its first button, yes,
										// chosen.
										pendingType = 0;
										break;
								}
							} else {
								MessageBox.getInstance().show(5, "未习得该技能".toCharArray());
							}
						} else if (KeyInput.isPressed(8192)) {
							enterScreen(10);
						}

						break;
					// Shortcut step: keys 2 and 1 move over slots 0 to 3; confirm stays so several
					// slots can be set.
					case 1:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								subState = 0;
							}
							break;
						}

						if (KeyInput.isPressed(2)) {
							columnCursor--;
							if (columnCursor < 0) {
								columnCursor = 0;
							}
						} else if (KeyInput.isPressed(1)) {
							columnCursor++;

							if (columnCursor > 3) {
								columnCursor = 3;

							}
						} else if (KeyInput.isPressed(4112)) {
							// Type 8 marks a skill shortcut, which paintShortcutPanel draws with the
							// skill icon.
							PlayerData.setShortcut(columnCursor, 8,
										  selectedUnit[cursor]);
							MessageBox.getInstance().show(5, "设置成功！".toCharArray());

						} else if (KeyInput.isPressed(8192)) {
							subState = 0;
						}
						break;
					// Upgrade dialog: the result is acted on only when its message closes, as
					// subIndex says.
					case 2:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								subState = 0;
								switch (subIndex) {
									// subIndex 1, after a shortage, plays paymentScript and waits
									// in step 3.
									case 1:
										ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 2, 0);
										subState = 3;
										GameState.scriptActive = true;
										break;
									case 2:
										// subIndex 2 raises the level only now; a passive skill
										// also changes stats, so they are recomputed.
										PlayerData.skillLevels[selectedUnit[cursor]]++;
										if (SkillData.skills[selectedUnit[cursor]][0] == -1) {
											PlayerData.player.recalcStats();
										}
										break;
								}
							}
							break;
						}
						if (KeyInput.isPressed(8)) {
							pendingType = 0;
						} else if (KeyInput.isPressed(4)) {
							pendingType = 1;
						} else if (KeyInput.isPressed(4112)) {
							switch (pendingType) {
								case 0:
									// The price is current level times skills column 7: level 2
									// and 150 cost 300.
									if (PlayerData.money <
										PlayerData.skillLevels[selectedUnit[cursor]] *
										SkillData.skills[selectedUnit[cursor]][7]) {
										MessageBox.getInstance().show(5,
												"金钱不足！".toCharArray());
										subIndex = 1;
										break;
									}
									PlayerData.addMoney( -PlayerData.skillLevels[selectedUnit[cursor]] *
												 SkillData.skills[selectedUnit[cursor]][7]);
									MessageBox.getInstance().show(5,
											"技能升级成功".toCharArray());
									subIndex = 2;
									break;
								case 1:
									subState = 0;
									break;
							}
						} else if (KeyInput.isPressed(8192)) {
							subState = 0;
						}
						break;
					case 3:
						if (!ScriptPlayer.getInstance().isRunning()) {
							GameState.scriptActive = false;
							GameState.markDirty();
							subState = 0;
						}
						break;
				}
				return;
			// Quest list: keys 8 and 4 move inside 0 to itemCount - 1 and key 8192 goes back
			// through the logo.
			case 4:
				if (!GameState.messageShown) {
					if (KeyInput.isPressed(8)) {
						cursor--;
						cursor = cursor <= 0 ? 0 : cursor; // 越界判断
					} else if (KeyInput.isPressed(4) && itemCount > 0) {
						cursor++;
						cursor = cursor > itemCount - 1 ?
								 (itemCount - 1 < 0 ? 0 : itemCount - 1) : cursor;
					} else if (KeyInput.isPressed(8192)) {
						enterScreen(10);
					}
				} else {
					// While a message is up, MessageBox.update runs each frame and the screen is
					// marked dirty once it is gone.
					MessageBox.getInstance().update();
					if (!GameState.messageShown) {
						GameState.markDirty();
					}
				}
				return;
			// Same rules as handleInput, with pendingAction in place of screenId; pages return to
			// the list with setPendingAction(0).
			case 5:
				switch (pendingAction) {
					case 0:
						if (KeyInput.isPressed(8)) {
							cursor--;
							if (cursor < 0) {
								cursor = menuItems.length - 1;
							}
							return;
						}
						if (KeyInput.isPressed(4)) {
							cursor++;
							if (cursor >= menuItems.length) {
								cursor = 0;
							}
							return;
						}
						if (KeyInput.isPressed(4112)) {
							setPendingAction(menuItems[cursor]);
							return;
						}
						if (KeyInput.isPressed(8192)) {
							GameState.getInstance().setState(1);
							return;
						}
						break;
					case 1:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								setPendingAction(0);
								GameState.markDirty();
							}
							return;
						}
						if (KeyInput.isPressed(8)) {
							subCursor = 0;
							return;
						}
						if (KeyInput.isPressed(4)) {
							subCursor = 1;
							return;
						}
						if (KeyInput.isPressed(4112)) {
							switch (subCursor) {
								case 0:
									SkillData skData = SkillData.getInstance();
									String slot;
									if (SkillData.saveSlot == 0) {
										slot = "s21";
									} else {
										slot = "s22";
									}
									if (skData.save(slot))
									{
										MessageBox.getInstance().show(5, "存档成功!".toCharArray());

									} else
									{
										MessageBox.getInstance().show(5, "存档失败!".toCharArray());

									}
									return;
								case 1:
									setPendingAction(0);
									GameState.markDirty();
									return;
							}
							return;
						}
						if (KeyInput.isPressed(8192)) {
							setPendingAction(0);
							GameState.markDirty();
							return;
						}
						break;
					case 2:
						changeRating();
						if (KeyInput.isPressed(8192)) {
							setPendingAction(0);
							GameState.markDirty();
							return;
						}
						break;
					case 3:
						if (KeyInput.isPressed(8)) {
							subCursor--;
							if (subCursor < 0) {
								subCursor = 0;
							}
							return;
						}
						if (KeyInput.isPressed(4)) {
							subCursor++;
							if (subCursor >= helpLines.length - 5) {
								subCursor = helpLines.length - 5;
							}
							return;
						}
						if (KeyInput.isPressed(8192)) {
							setPendingAction(0);
							GameState.markDirty();
							return;
						}
						break;
					case 4:
						if (KeyInput.isPressed(8)) {
							subCursor = 0;
							return;
						}
						if (KeyInput.isPressed(4)) {
							subCursor = 1;
							return;
						}
						if (KeyInput.isPressed(4112)) {
							switch (subCursor) {
								case 0:
									KeyInput.getInstance().show(HelpData.getInstance());
									return;
								case 1:
									setPendingAction(0);
									GameState.markDirty();
									return;
							}
							return;
						}
						if (KeyInput.isPressed(8192)) {
							setPendingAction(0);
							GameState.markDirty();
						}
						break;
					case 5:
						if (!ScriptPlayer.getInstance().isRunning()) {
							setPendingAction(0);
							GameState.markDirty();
						}
						return;

				}
				break;
			// In-menu shop over shopItems row 0, five per row; cursor is the row and subCursor the
			// column, unlike the inventory grid.
			case 8:
				switch (subState) {
					case 0:
						if (KeyInput.isPressed(8)) {
							if (cursor != 0) {
								cursor--;
							}
						} else if (KeyInput.isPressed(4)) {
							// Moving down is allowed only when the same column exists in the next
							// row.
							if ( (cursor + 1) * 5 + subCursor < itemCount) {
								cursor++;
							}

						} else if (KeyInput.isPressed(2)) {
							// Left at the first cell goes back to the shop tab of the inventory;
							// cursor is set to 5 after enterScreen because enterScreen zeroes it.
							if (subCursor == 0 && cursor == 0) {
								resetPageCursor();
								enterScreen(2);
								cursor = 5;
								setTotalFromTable();
								return;
							}
							subCursor--;
							if (subCursor < 0) {
								// Left from column 0 wraps to column 4 when that cell is not the
								// last item, else stays at 0. With 12 items, row 1 wraps to 4 but
								// row 2 goes to 0.
								subCursor = cursor * 5 + 4 < itemCount - 1 ? 4 : 0;
							}
						} else if (KeyInput.isPressed(1)) {
							if (cursor * 5 + subCursor < itemCount - 1) {
								subCursor++;
								if (subCursor > 4) {
									subCursor = 0;
								}
							}
						} else if (KeyInput.isPressed(4112) && cursor * 5 + subCursor < itemCount) {
							subState = 1;
							columnCursor = 1;
							// Buying starts at quantity 1, priced at stats column 2 times 20.
							pendingType = UnitStats.stats[SkillData.shopItems[0][cursor * 5 + subCursor][0]]
										  [SkillData.shopItems[0][cursor * 5 + subCursor][1]][2] *
										  20;

						} else if (KeyInput.isPressed(8192)) {
							resetPageCursor();
							enterScreen(2);
							cursor = 5;
							setTotalFromTable();
							return;
						}
						break;
					case 1:
						if (GameState.messageShown) {
							if (KeyInput.isPressed(12304)) {
								GameState.messageShown = false;
								switch (subIndex) {
									// A closed shortage message plays paymentScript and waits in
									// step 2; a closed success message returns to the grid.
									case 1:
										subState = 0;
										ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 2, 0);
										GameState.scriptActive = true;
										subState = 2;
										return;
									case 2:
										subState = 0;
										break;
								}
							}
							return;
						}
						// Quantity wraps over 1 to 100 and the total is recomputed: price 3 at
						// quantity 4 costs 4 * 3 * 20 = 240.
						if (KeyInput.isPressed(2)) {
							columnCursor--;
							if (columnCursor <= 0) {
								columnCursor = 100;
							}

							pendingType = columnCursor *
									UnitStats.stats[SkillData.shopItems[0][cursor * 5 + subCursor][0]]
									[SkillData.shopItems[0][cursor * 5 + subCursor][1]][2] *
									20;
						} else if (KeyInput.isPressed(1)) {
							columnCursor++;
							if (columnCursor > 100) {
								columnCursor = 1;
							}
							pendingType = columnCursor *
									UnitStats.stats[SkillData.shopItems[0][cursor * 5 + subCursor][0]]
									[SkillData.shopItems[0][cursor * 5 + subCursor][1]][2] *
									20;
						} else if (KeyInput.isPressed(4112)) {
							// On a shortage subIndex 1 is kept and the purchase stops.
							if (PlayerData.money < pendingType) {
								MessageBox.getInstance().show(5,
										"金钱不足！".toCharArray());
								subIndex = 1;
								return;
							} else {
								MessageBox.getInstance().show(5,
										"购买成功！".toCharArray());

							}
							PlayerData.addMoney( -pendingType);
							PlayerData.getInstance().addItem(
								 UnitStats.createItem(SkillData.shopItems[0][cursor * 5 + subCursor][0],
											 SkillData.shopItems[0][cursor * 5 + subCursor][1],
											 columnCursor));

							// subIndex 2 makes the closing message return to the grid.
							subIndex = 2;
						} else if (KeyInput.isPressed(8192)) {
							subState = 0;
						}
						break;
					case 2:
						if (!ScriptPlayer.getInstance().isRunning()) {
							GameState.scriptActive = false;
							GameState.markDirty();
							subState = 0;
						}
						break;

				}
				return;
			default:
				return;
		}
	}

	/**
	 * Opens screen id with every cursor and step at zero; itemCount and selectedUnit stay as
	 * configureList left them.
	 */
	public final void enterScreen(int id) {
		screenId = id;
		subState = 0;
		cursor = 0;
		subCursor = 0;
		columnCursor = 0;
		pendingType = 0;
		subIndex = 0;

		switch (id) {
			case 0:
				GameState.markDirty();
				break;
			case 3:
				// An empty skill list is not shown; the tab bar opens instead.
				if (itemCount == 0) {
					enterScreen(0);
				} else {
					// The skill screen starts with its second button chosen.
					subCursor = 1;

				}
				break;

			case 5:

				// Screen 5 opens with the start of the system script.
				ScriptPlayer.getInstance().start(ScriptPlayer.systemScript, 0, 0);
				break;
		}

		needsRedraw = true;
	}

	/**
	 * Draws the menu in two layers: the static layer of each screen only while needsRedraw is set,
	 * then parts that change each frame (logo, bars, system menu, blinking skill buttons).
	 */
	public final void paintScreen(Graphics g) {
		if (needsRedraw) {
			switch (screenId) {
				case 0:
					// The tab bar is a single frame, frame selectedIndex + 1 of uiAnimation.
					uiAnimation.drawFrame(g, selectedIndex + 1, 104, 0);
					break;
				case 1:
					// The flag makes the next drawCornerFrame, the one closing this page, skip its
					// left ornament.
					backdropDrawn = true;
					paintBackdrop(g, 1);
					uiAnimation.drawFrameTransformed(g, 34, 90, -46, 0);
					for (byte j = 0; j < 2; j++) {
						g.setColor(65280);

						GraphicsUtil.drawText(g, labels[1][j + 1], 0, 77, 19 + (j) * 23, 0);
						// Row 0 is the hp bar and row 1 the mp bar, 23 px apart; their fill is
						// drawn later, every frame.
						paintStatusBar(g, j, 104, 19 + (j) * 23);

					}
					GraphicsUtil.drawText(g, labels[1][3], 0, 17, 80, 0);

					paintStatusBar(g, 2, 88 >> 1, 80);

					g.setColor(65280);

					GraphicsUtil.drawText(g, labels[1][4], 0, 77, -5, 0);

					// Number beside labels[1][4] is PlayerData.level.
					GraphicsUtil.drawNumber(g, PlayerData.level, 129, 1, 1, 6);

					g.setColor(65280);

					GraphicsUtil.drawText(g, labels[1][0], 0, 162, -5, 0);
					// Eight stat cells in two columns 100 px apart, with rows 28 px apart.
					// statOrder gives the stat shown in each cell.
					for (byte b = 0; b < 8; b++) {
						// Cell b sits in column b & 1 and row b / 2: b = 5 gives x 119 and y 115 +
						// 56 = 171 for stat statOrder[5] = 3.
						GraphicsUtil.drawText(g, labels[2][statOrder[b]], 0, 19 + (b & 1) * 100,
									   115 + (b / 2 * 28), 0);
						GraphicsUtil.drawNumber(g, PlayerData.player.getStat(statOrder[b]), 51 + (b & 1) * 100,
									   121 + (b / 2 * 28), 1, 6);
					}
					drawCornerFrame(g, -1, 228, 200, 20);
					paintFooter(g);
					break;

				case 2:
					// the item grid is redrawn only in the list states or when a popup asked for it
					boolean redrawList = true;
					switch (subState) {
						case 0:
						case 1:
							break;
						default:
							if (refreshPending) {
								refreshPending = false;
							} else {
								redrawList = false;
							}
							break;
					}
					if (redrawList) {
						paintBackdrop(g, 2);
						uiAnimation.drawFrameTransformed(g, 22, 3, 135, 0);

						// The cell of the category under the cursor gets frame 24, but only
						// categories 0 to 3 have a cell.
						for (byte j = 0; j < 4; j++) {
							uiAnimation.drawFrame(g, 21, equippedSlots[j][0], equippedSlots[j][1]);
							drawIconCell(g, PlayerData.equipped[j + 1][0],
										   PlayerData.equipped[j + 1][1], equippedSlots[j][0],
										   equippedSlots[j][1]);
							if (cursor == j) {
								uiAnimation.drawFrame(g, 24, equippedSlots[j][0], equippedSlots[j][1]);
							}
						}

						// Category names 20 px apart; the chosen one gets frame 14 and the
						// colour-only text style.
						for (byte i = 0; i < 6; i++) {
							if (screenId == 2) {
								if (cursor == i) {
									uiAnimation.drawFrame(g, 14, 29, -6 + i * 20);
								}

							}

							if (cursor == i && screenId == 2) {
								g.setColor(16777215);
								GraphicsUtil.drawText(g, labels[4][i], -1, 1, -2 + i * 20, 0);
							} else {
								GraphicsUtil.drawText(g, labels[4][i], 0, 1, -2 + i * 20, 0);
							}

						}
						// The visible rows keep the cursor near the top, limited to the last full
						// page. 23 items make (23 + 4) / 5 = 5 rows, so start stays within 0 to 1:
						// row 4 gives 3, limited to 1.
						pageStart = subCursor - 1;
						pageStart = pageStart <= 0 ? 0 :
								(pageStart > ( (itemCount + 4) / 5 - 4) && ( (itemCount + 4) / 5 - 4) >=
								 0 ?
								 ( (itemCount + 4) / 5 - 4) : pageStart);

						// The slider counts rows, not items.
						paintSlider(g, 105, subCursor, (itemCount + 4) / 5, 190, 4, 26);

						// The shop tab draws every shop item at once without paging or cursor.
						if (cursor == 5) {

							for (byte i = 0; i < itemCount; i++) {
								drawIconCell(g, SkillData.shopItems[0][i][0],
											   SkillData.shopItems[0][i][1], 49 + i % 5 * 30,
											   8 + i / 5 * 30);
							}
						} else {
							for (byte i = 0; i < 4; i++) {
								for (byte j = 0; j < 5; j++) {
									// Frame 24 marks the cell only on the grid step.
									if (subState == 1) {
										if ( (subCursor == pageStart + i) &&
											(columnCursor == j)) {
											uiAnimation.drawFrame(g, 24, 49 + j * 30, 8 + i * 30);
										}
									}
									// Cells past the end of the list stay as empty slots drawn by
									// the backdrop.
									if ( (pageStart + i) * 5 + j < itemCount) {
										drawItemStack(g, PlayerData.inventory[cursor +
													  1][ (pageStart + i) * 5 +
													  j][0],
													  PlayerData.inventory[cursor +
													  1][ (pageStart + i) * 5 +
													  j][1],
													  PlayerData.inventory[cursor +
													  1][ (pageStart + i) * 5 +
													  j][2], 49 + j * 30, 8 + i * 30);
									}
								}

							}
						}
						// The detail item is the selected record in popups, the equipped one on
						// the category list, or the cell under the cursor on the grid.
						if (screenId == 2 && cursor < 5) {
							short item[] = null;
							switch (subState) {
								default:
									item = selectedUnit;
									break;
								case 0:
									// Category 4 has no equipment slot, so nothing is shown for it
									// on the list.
									if (cursor != 4) {
										item = PlayerData.equipped[cursor + 1];
									}
									break;
								case 1:
									item = PlayerData.inventory[cursor +
										  1][subCursor * 5 +
										  columnCursor];
									break;

							}
							// viewX 0 means no item, and the detail block below is skipped.
							if (subState != 0 || cursor != 4) {
								viewX = item[0];
								viewY = item[1];
								statA = item[3];
								statB = item[4];
							} else {
								viewX = 0;
								statB = 0;
							}

							if (viewX != 0) {

								drawUnitName(g, viewX, viewY, 77, 140, 0);

								// Category 5 items show no level requirement.
								if (viewX != 5) {
									g.setColor(6965292);

									GraphicsUtil.drawText(g, labels[1][12], 1, 134, 140, 0);
									GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][1], 184, 142, 1, 0
												 );
								}
								g.setColor(6965292);
								// A category 5 item whose column 4 is 2 lists no stats; only the
								// colour is set.
								if ( (UnitStats.stats[viewX][viewY][4]==2)&&(viewX==5)) {
									setUnitColor(g, viewX, UnitStats.stats[viewX][viewY][6]);
								} else {
									// Column 5 is the number of stat pairs, each (stat id, base
									// value) from column 6 on; values are scaled by the upgrade
									// level held in statA.
									for (int i = 0; i < UnitStats.stats[viewX][viewY][5]; i++) {
										tempPart = UnitStats.stats[viewX][viewY][6 + (i << 1)];
										GraphicsUtil.drawText(g, labels[2][tempPart], 1, 77 + (i % 2) * 70,
													   156 + (i / 2 << 4), 0);
										GraphicsUtil.drawNumber(g,
													 UnitStats.scaledValue(tempPart,
														   UnitStats.stats[viewX][viewY][7 + (i << 1)],
														   statA),
													 104 + (i % 2) * 70, 158 + (i / 2 << 4), 1, 0);

									}
								}


							}

						}
						paintFooter(g);

						drawCornerFrame(g, -1, 228, 200, 20);
					}
					// Each step other than 0 and 1 draws its panel over the grid, which stays as
					// last drawn unless refreshPending asked for a repaint.
					switch (subState) {
						default:
							break;
						case 5:
							drawFrameType(g, 15, 16, 0, 176, 208);
							drawCornerFrame(g, 16, 0, 176, 208);
							uiAnimation.drawFrame(g, 17, 41, 37);
							drawIconCell(g, selectedUnit[0], selectedUnit[1], 41, 37);
							drawUnitName(g, selectedUnit[0], selectedUnit[1], 64, 24, 0);

							paintSocketIcons(g, selectedUnit, 64, 38);
							// Two rows of four are shown: 10 gems make (10 + 3) / 4 = 3 rows, so
							// the start stays within 0 to 1.
							pageStart = pageIndex - 1;
							pageStart = pageStart <= 0 ? 0 :
										(pageStart > ( (candidateCount + 3) / 4 - 2) &&
										 ( (candidateCount + 3) / 4 - 2) >= 0 ?
										 ( (candidateCount + 3) / 4 - 2) : pageStart);

							paintListFrame(g, 3, true, pageIndex, pageStart,
										   ( (candidateCount + 3) >> 2), 136, 2, 36, 64);
							for (byte j = 0; j < 2; j++) {
								for (byte i = 0; i < 4; i++) {
									uiAnimation.drawFrame(g, 17, 56 + (i << 5), 84 + (j << 5));
									// (pageStart + j << 2) is (pageStart + j) * 4, because + binds
									// tighter than <<.
									if ( (pageStart + j << 2) + i < candidateCount) {
										drawItemStack(g, 5,
													  PlayerData.inventory[5][candidates[ (pageStart +
													  j << 2) + i]][
													  1],
													  PlayerData.inventory[5][candidates[ (pageStart +
													  j << 2) + i]][
													  2], 56 + (i << 5),
													  84 + (j << 5));

									}
									if (pageIndex == pageStart + j) {
										if (slotCursor == i) {
											drawFrameType(g, 100, 56 + (i << 5), 84 + (j << 5), 30, 30);
										}
									}
								}

							}
							drawFrameType(g, 0, 36, 137, 136, 42);
							// The details are for the gem under the cursor, with its stat values
							// as stored, not scaled.
							tempPart =
									PlayerData.inventory[5][candidates[ (pageIndex << 2) + slotCursor]][
									1];
							drawUnitName(g, 5, tempPart, 41, 143, 0);
							g.setColor(6965292);
							for (int i = 0; i < UnitStats.stats[5][tempPart][5]; i++) {
								statB = UnitStats.stats[5][tempPart][6 + (i << 1)];
								GraphicsUtil.drawText(g, labels[2][statB], -1, 41 + ((i & 1) << 6),
											   160 + (i >> 1) * 13, 0);
								GraphicsUtil.drawNumber(g, UnitStats.stats[5][tempPart][7 + (i << 1)],
											   67 + ((i & 1) << 6),
											   160 + (i >> 1) * 13, 1, 0);

							}

							break;

						// Socket panel: current count, an arrow, the new count, and the price from
						// socketCost.
						case 4:
							drawFrameType(g, 15, 0, -20, 208, 248);
							drawCornerFrame(g, 0, -20, 208, 248);

							uiAnimation.drawFrame(g, 17, 41, 37);
							drawIconCell(g, selectedUnit[0], selectedUnit[1], 41, 37);
							drawUnitName(g, selectedUnit[0], selectedUnit[1], 64, 24, 0);

							paintSocketIcons(g, selectedUnit, 64, 38);
							g.setColor(16705972);

							GraphicsUtil.drawText(g, labels[6][2], -1, 34, 60, 0);
							GraphicsUtil.drawNumber(g, selectedUnit[4], 94, 62, 1, 0);

							uiAnimation.drawFrameTransformed(g, 37, 104, 60, 0);
							GraphicsUtil.drawNumber(g, selectedUnit[4] + 1, 118, 62, 1, 0);

							GraphicsUtil.drawText(g, labels[6][3], -1, 34, 74, 0);

							GraphicsUtil.drawNumber(g,
										 UnitStats.socketCost(selectedUnit[0], selectedUnit[1],
													   selectedUnit[4] + 1),
										 94, 76, 1, 0);
							break;

						// Upgrade panel: level now and next, price, then each stat at both levels
						// from scaledValue.
						case 3:
							drawFrameType(g, 15, 0, -20, 208, 248);
							drawCornerFrame(g, 0, -20, 208, 248);
							uiAnimation.drawFrame(g, 17, 41, 37);
							drawIconCell(g, selectedUnit[0], selectedUnit[1], 41, 37);
							drawUnitName(g, selectedUnit[0], selectedUnit[1], 64, 24, 0);
							g.setColor(16705972);

							GraphicsUtil.drawText(g, labels[6][0], -1, 34, 60, 0);
							GraphicsUtil.drawNumber(g, selectedUnit[3], 94, 62, 1, 0);

							uiAnimation.drawFrameTransformed(g, 37, 104, 60, 0);
							GraphicsUtil.drawNumber(g, selectedUnit[3] + 1, 118, 62, 1, 0);

							GraphicsUtil.drawText(g, labels[6][1], -1, 34, 74, 0);

							GraphicsUtil.drawNumber(g,
										 UnitStats.upgradeCost(selectedUnit[0], selectedUnit[1],
													   selectedUnit[3] + 1),
										 94, 76, 1, 0);
							drawFrameType(g, 0, 29, 90, 150, 108);
							g.setColor(6965292);
							for (byte i = 0; i < UnitStats.stats[selectedUnit[0]][selectedUnit[1]][5]; i++) {
								GraphicsUtil.drawText(g,
											   labels[2][UnitStats.stats[selectedUnit[0]][selectedUnit[1]][6 +
											   (i << 1)]], -1, 35,
											   96 + (i * 14), 0);
								GraphicsUtil.drawNumber(g,
											 UnitStats.scaledValue(UnitStats.stats[selectedUnit[0]][selectedUnit[1]][6 +
														   (i << 1)],
												   UnitStats.stats[selectedUnit[0]][selectedUnit[1]][7 +
												   (i << 1)],
												   selectedUnit[3]), 82, 98 + (i * 14), 1,
												   17);
								uiAnimation.drawFrameTransformed(g, 37, 104, 96 + (i * 14), 0);
								GraphicsUtil.drawNumber(g,
											 UnitStats.scaledValue(UnitStats.stats[selectedUnit[0]][selectedUnit[1]][6 +
														   (i << 1)],
												   UnitStats.stats[selectedUnit[0]][selectedUnit[1]][7 +
												   (i << 1)],
												   selectedUnit[3] + 1), 140, 98 + (i * 14), 1,
												   17);

							}

							break;
						// The popup is centred on y 104 by its row count n: for n = 5 the box
						// starts at 92 - 60 = 32, 154 px high, and rows start at 44 + 24i.
						case 2:

							drawFrameType(g, 12, 40,
										  92 -
										  (12 * subMenuChoices[pendingType].length),
										  128,
										  24 + (26 * subMenuChoices[pendingType].length));
							drawCornerFrame(g, 38, 92 - (12 * subMenuChoices[pendingType].length),
											128, 24 + (24 * subMenuChoices[pendingType].length));
							for (byte i = 0; i < subMenuChoices[pendingType].length; i++) {
								drawFrameType(g, i == subIndex ? 6 : 7, 64,
											  92 -
											  (12 * subMenuChoices[pendingType].length) +
											  12 + (i) * 24, 80, 20);
								// A choice value v shows labels[5][v - 3], so values start at 3.
								GraphicsUtil.drawText(g, labels[5][ (subMenuChoices[pendingType][i] - 3)],
											   1, 104, (102 -
											   (12 * subMenuChoices[pendingType].length) +
											   12 + (i) * 24), 2);
							}

							break;
						case 8:
							paintShortcutPanel(g, 37, pageIndex);
							break;
						case 9:
							// The sell panel is hidden while its message is shown.
							if (!GameState.messageShown) {
								drawFrameType(g, 12, 40, 50, 128, 111);
								drawCornerFrame(g, 40, 50, 128, 111);
								GraphicsUtil.drawText(g, labels[3][2], 0, 104, 80, 3);
								drawUnitName(g, selectedUnit[0], selectedUnit[1], 104, 94, 3);
								GraphicsUtil.drawText(g, labels[3][3], 0, 66, 100, 0);

								GraphicsUtil.drawText(g, labels[3][4], 0, 66, 116, 0);
								// The arrows appear only when more than one can be sold.
								if (selectedUnit[2] > 1) {
									uiAnimation.drawFrameTransformed(g, 62, 100, 100, 0);
									uiAnimation.drawFrameTransformed(g, 62, 145, 100, 1);
								}
								GraphicsUtil.drawNumber(g, pageIndex, 128, 106, 1, 3);
								GraphicsUtil.drawNumber(g,
											 UnitStats.stats[selectedUnit[0]][selectedUnit[1]][2] *
											 5 * pageIndex,
											 138,
											 121, 1, 3);
							}
							break;
					}
					uiAnimation.drawFrameTransformed(g, 35, 90, -46, 0);
					break;
				// Skill list: four rows with an icon, two buttons and level pips, and below them
				// the name, level and text of the skill under the cursor.
				case 3:
					switch (subState) {
						case 0:
							paintBackdrop(g, 3);

							// The start follows the cursor three rows behind, so from row 3 down
							// the cursor stays in the bottom row: cursor 5 shows rows 2 to 5.
							pageStart = cursor - 3;

							pageStart = pageStart <= 0 ? 0 :
										(pageStart > (itemCount - 1) && (itemCount - 1) >= 0 ?
										 itemCount - 1 : pageStart);
							paintSlider(g, 105, cursor, itemCount, 195, 4, 26);
							for (byte i = 0; i < 4; i++) {
								if ( (pageStart + i) >= itemCount) {
									break;
								}
								// Skills are drawn as icon category 8, which drawIconCell takes
								// from skills column 5.
								drawIconCell(g, 8, selectedUnit[pageStart + i], 14,
											   7 + (i) * 30);

								for (byte j = 0; j < 2; j++) {
									if (screenId != 3) {
										uiAnimation.drawFrame(g, 18, 119 + j * 48, 10 + (i) * 30);
									} else {
										if (cursor == pageStart + i) {
											if (subCursor == j) {
												uiAnimation.drawFrame(g, 17, 119 + j * 48, 10 + (i) * 30);
											} else {
												uiAnimation.drawFrame(g, 18, 119 + j * 48, 10 + (i) * 30);
											}
										} else {
											uiAnimation.drawFrame(g, 18, 119 + j * 48, 10 + (i) * 30);
										}
									}
								}
								uiAnimation.drawFrame(g, 25, 31, 18 + (i) * 30);
								// One pip per level, each frame 16 + b, stepped 12 px right and 3
								// px up.
								for (byte b = 0; b < PlayerData.skillLevels[selectedUnit[pageStart + i]]; b++) {
									uiAnimation.drawFrameTransformed(g, 16 + b, 31 + b * 12,
												  8 + (i) * 30 - b * 3, 0);
								}

							}
							if (screenId == 3) {
								g.setColor(65280);
								GraphicsUtil.drawText(g, SkillData.skillNames[selectedUnit[cursor]], -1,
											   27, 141, 0);

								// Only skills with a positive requirement show their level.
								if (SkillData.skills[selectedUnit[cursor]][1] > 0) {
									GraphicsUtil.drawNumber(g,
											   PlayerData.skillLevels[selectedUnit[cursor]],
											   169,
											   143, 1, 0);
									GraphicsUtil.drawText(g, labels[3][9], -1, 134, 141, 0);

								}

								// Skill text wraps every 12 glyphs, 12 px wide and 13 px apart.
								for (int i = 0; i < SkillData.skillTexts[selectedUnit[cursor]].length; i++) {
									GraphicsUtil.drawGlyph(g,
													 SkillData.skillTexts[selectedUnit[cursor]][i],
													 -1, 29 + i % 12 * 12,
													 154 + i / 12 * 13);
								}

							}
							break;
						case 1:
							paintShortcutPanel(g, 34, columnCursor);
							break;
						// Upgrade dialog: price and two buttons, labels[3][1] and labels[3][11].
						case 2:
							drawFrameType(g, 12, 40, 49, 128, 116);
							drawCornerFrame(g, 40, 49, 128, 116);
							g.setColor(16705972);
							GraphicsUtil.drawText(g, labels[3][10], -1, 57, 66, 0);
							GraphicsUtil.drawNumber(g, PlayerData.skillLevels[selectedUnit[cursor]] *
										 SkillData.skills[selectedUnit[cursor]][7], 117, 67, 1, 0);
							for (byte b = 0; b < 2; b++) {
								if (b == pendingType) {
									uiAnimation.drawFrame(g, 17, 104, 100 + b * 24);
									g.setColor(16079153);
								} else {
									uiAnimation.drawFrame(g, 18, 104, 100 + b * 24);
									g.setColor(16777215);
								}
								GraphicsUtil.drawText(g, labels[3][1 + b * 10], -1, 104, 101 + b * 24, 2);
							}
							break;
					}
					uiAnimation.drawFrameTransformed(g, 37, 90, -47, 0);
					paintFooter(g);
					break;
				case 4:
					backdropDrawn = true;
					paintBackdrop(g, 4);
					// The start keeps the last four quests on screen at the end: 6 quests with
					// cursor 5 start at 2.
					pageStart = cursor -
								3;
					pageStart = pageStart <= 0 ? 0 :
								(pageStart > (itemCount - 4) && (itemCount - 4) >= 0 ?
								 (itemCount - 4) : pageStart);
					paintSlider(g, 105, cursor, itemCount, 190, 4, 26);
					for (byte i = 0; i < 4; i++) {
						// Once the cursor reaches row 3 it stays drawn in the bottom frame, as the
						// start scrolls.
						drawFrameType(g, ( (cursor < 4) ? cursor : 3) % 4 == i ? 18 : 13,
									  6, -3 + (i) * 30,
									  170, 25);
						if (itemCount > 0) {
							if (pageStart + i < itemCount) {
								// Finished quests (state -1) get their own colour.
								if (SkillData.questStates[selectedUnit[i + pageStart]] ==
									-1) {
									g.setColor(6118749);
								} else {
									g.setColor(16765491);
								}
								GraphicsUtil.drawText(g,
											 SkillData.questNames[selectedUnit[i + pageStart]],
											 -1,
											 91, 10 + (i) * 30,
											 2);
							} else {
								g.setColor(16777215);

								// Rows with no quest show labels[3][12].
								GraphicsUtil.drawText(g, labels[3][12], -1,
											 91, 10 + (i) * 30, 2);
							}
						} else {
							g.setColor(16777215);
							GraphicsUtil.drawText(g, labels[3][12], -1, 91,
										   10 + (i) * 30, 2);
						}
					}
					if (screenId == 4) {
						if (cursor < itemCount) {
							g.setColor(65280);
							// Quest text wraps every 13 glyphs, 12 px apart both ways.
							for (int i = 0;
								 i < SkillData.questTexts[selectedUnit[cursor]].length;
								 i++) {
								GraphicsUtil.drawGlyph(g,
												 SkillData.questTexts[selectedUnit[cursor]][i],
												 -1, 24 + i % 13 *
												 12, 141 + (i / 13) * 12);
							}

						}
					}
					paintFooter(g);

					break;

				// In-menu shop: grid of every item, cursor frame, name, level requirement, price
				// (column 2 times 20) and base stats.
				case 8:
					switch (subState) {
						default:
							break;
						case 0:
							paintBackdrop(g, 8);
							uiAnimation.drawFrame(g, 14, 29, 94);
							uiAnimation.drawFrameTransformed(g, 22, 3, 135, 0);
							for (byte j = 0; j < 4; j++) {
								uiAnimation.drawFrame(g, 21, equippedSlots[j][0], equippedSlots[j][1]);
								drawIconCell(g, PlayerData.equipped[j + 1][0],
											   PlayerData.equipped[j + 1][1], equippedSlots[j][0],
											   equippedSlots[j][1]);
							}

							for (byte j = 0; j < 6; j++) {
								if (cursor == j && screenId == 2) {
									g.setColor(16777215);
									GraphicsUtil.drawText(g, labels[4][j], -1, 1, -2 + j * 20, 0);
								} else {
									GraphicsUtil.drawText(g, labels[4][j], 0, 1, -2 + j * 20, 0);
								}

							}
							for (byte i = 0; i < itemCount; i++) {
								drawIconCell(g, SkillData.shopItems[0][i][0],
											   SkillData.shopItems[0][i][1], 49 + i % 5 * 30,
											   8 + i / 5 * 30);
							}
							paintSlider(g, 105, subCursor, ( (itemCount + 4) / 5), 190, 4, 26);
							if (screenId == 8) {

								uiAnimation.drawFrame(g, 24, 49 + subCursor * 30, 8 + cursor * 30);
								viewX = SkillData.shopItems[0][cursor * 5 + subCursor][0];
								viewY = SkillData.shopItems[0][cursor * 5 + subCursor][1];
								drawUnitName(g, viewX, viewY, 77, 137, 0);
								GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][1], 154, 139, 1, 24
											 );
								g.setColor(6965292);

								GraphicsUtil.drawText(g, labels[1][0], 1, 174, 137, 0);
								GraphicsUtil.drawText(g, labels[3][8], 1, 134, 194, 0);
								GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][2] * 20,
											 161, 196, 1, 20);

								for (byte b = 0; b < UnitStats.stats[viewX][viewY][5]; b++) {
									g.setColor(6965292);
									GraphicsUtil.drawText(g, labels[2][UnitStats.stats[viewX][viewY][6 + (b << 1)]],
												   1, 77 + (b & 1) * 70,
												   157 + ( (b >> 1) << 4), 0);
									GraphicsUtil.drawNumber(g,
												 UnitStats.stats[viewX][viewY][7 + (b << 1)],
												 105 + (b & 1) * 70, 159 + ( (b >> 1) << 4),
												 1, 0);
								}

							}
							paintFooter(g);
							break;


						// Quantity box for buying: quantity and total price.
						case 1:

							drawFrameType(g, 12, 40, 50, 128, 111);
							drawCornerFrame(g, 40, 50, 128, 111);

							GraphicsUtil.drawText(g, labels[3][7], 1, 104, 80, 3);
							drawUnitName(g, SkillData.shopItems[0][cursor * 5 + subCursor][0],
										   SkillData.shopItems[0][cursor * 5 + subCursor][1], 104, 94, 3);
							GraphicsUtil.drawText(g, labels[3][3], 1, 66, 100, 0);

							GraphicsUtil.drawText(g, labels[3][4], 1, 66, 116, 0);
							uiAnimation.drawFrameTransformed(g, 62, 100, 100, 0);
							uiAnimation.drawFrameTransformed(g, 62, 145, 100, 1);
							GraphicsUtil.drawNumber(g, columnCursor, 128, 106, 1, 3);
							GraphicsUtil.drawNumber(g, pendingType, 138, 121, 1, 3);
							break;
					}
					uiAnimation.drawFrameTransformed(g, 35, 90, -46, 0);

					break;
				// Screen 10 only marks the game dirty here; the logo is drawn every frame below.
				case 10:
					GameState.markDirty();
					break;

			}

			// Cleared after every branch, so the static layer is drawn once per change.
			needsRedraw = false;

		}
		// The logo is action 0 of uiAnimation, one frame per paint.
		if (screenId == 10) {
			// play the logo animation once, then open the main menu
			Sprite logo = uiAnimation;
			logo.x = 104;
			logo.y = 0;
			// Action 0 is forced if the sprite was left on another action.
			if (logo.action != 0) {
				logo.frame = 0;
				logo.action = 0;
			}
			logo.paint(g);
			logo.frame++;
			// After its last frame the menu moves to the tab bar.
			if (logo.frame >= logo.actions[logo.action].length) {
				logo.frame = 0;
				enterScreen(0);
			}
			GameState.markDirty();
		} else if (screenId == 1) {
			// Bars are revealed by a clip whose width is the share of the maximum: hp 30 of 120
			// gives 84 * 30 / 120 = 21 px.
			GraphicsUtil.setClipEnabled(true);
			GraphicsUtil.setClipRect(113, 19, 84 * PlayerData.player.hp / PlayerData.player.getStat(5), 10);

			uiAnimation.drawFrame(g, 27, 104, 19);

			GraphicsUtil.setClipRect(113, 42, 84 * PlayerData.mp / PlayerData.maxMp, 10);

			uiAnimation.drawFrame(g, 28, 104, 42);

			GraphicsUtil.setClipRect(52, 82, 144 * PlayerData.exp / PlayerData.getLevelUpExp(), 10);

			uiAnimation.drawFrame(g, 29, 44, 80);
			GraphicsUtil.setClipEnabled(false);
		} else if (screenId == 5) {
			// The system menu is drawn completely every frame, as paintMenu does with
			// pendingAction in place of screenId.
			switch (pendingAction) {
				case 0:
					int selected = cursor;
					paintBackdrop(g, 5);
					for (byte i = 0; i < menuItems.length; i++) {
						if (i == selected) {
							g.setColor( ( (KeyInput.frameCount & 2) == 0) ? 16711680 : 7011839);
							g.fillRect(61, 8 + i * 200 / menuItems.length, 86, 21);

							drawFrameType(g, 6, 62, 9 + i * 200 / menuItems.length, 84, 19);

						} else {
							drawFrameType(g, 7, 62, 9 + i * 200 / menuItems.length, 84, 19);
						}
						if (menuItems[i] <= 10) {
							if (i == selected) {
								g.setColor(16777215);
								GraphicsUtil.drawText(g, textTable[menuItems[i]],
											   -1, 104, 19 + i * 200 / menuItems.length, 2);

							} else {
								g.setColor(16381040);
								GraphicsUtil.drawText(g, textTable[menuItems[i]],
											   -1, 104, 19 + i * 200 / menuItems.length, 2);

							}
						} else {
							if (i == selected) {
								g.setColor(16777215);
								GraphicsUtil.drawText(g, textTable[menuItems[i]],
											   -1, 104, 19 + i * 200 / menuItems.length, 2);

							} else {
								g.setColor(16381040);
								GraphicsUtil.drawText(g, textTable[menuItems[i]],
											   -1, 104, 19 + i * 200 / menuItems.length, 2);

							}
						}

					}

					paintEffect(g);
					break;

				case 1:
					drawSmallChoices(g, subCursor);
					break;
				case 2:
					paintRatingBar(g);
					break;
				case 3:
					paintHelpLines(g, subCursor);
					break;
				case 4:
					drawChoiceButtons(g, subCursor);
					break;
				case 5:
					ScriptPlayer.getInstance().paint(g);
					break;
			}

		}
		// Skill buttons are drawn every frame so the chosen one can blink with bit 1 of
		// frameCount.
		if (screenId == 3 && subState == 0) {
			for (byte i = 0; i < 4; i++) {
				if ( (pageStart + i) >= itemCount) {
					break;
				}
				for (byte j = 0; j < 2; j++) {
					if (screenId != 3) {
						g.setColor(10385735);

						GraphicsUtil.drawText(g, labels[3][j], 0, 119 + j * 48, 10 + (i) * 30 + 1, 2);
					} else {
						if (cursor == pageStart + i) {
							if (subCursor == j) {
								if ( (KeyInput.frameCount & 2) == 0) {
									g.setColor(16775513);
								} else {
									g.setColor(16711680);
								}
								GraphicsUtil.drawText(g, labels[3][j], -1, 119 + j * 48,
											   10 + (i) * 30 + 1, 2);

							} else {
								GraphicsUtil.drawText(g, labels[3][j], 0, 119 + j * 48,
											   10 + (i) * 30 + 1, 2);

							}
						} else {
							g.setColor(10385735);
							GraphicsUtil.drawText(g, labels[3][j], 0, 119 + j * 48, 10 + (i)
										   * 30 + 1, 2);
						}
					}
				}

			}


		}
	}

	/**
	 * Shows five help lines from index, 25 px apart, with a slider over helpLines.length - 5
	 * positions.
	 */
	public final void paintHelpLines(Graphics g, int index) {
		backdropDrawn = true;
		drawFrameType(g, 11, 16, 0, 176, 208);
		drawCornerFrame(g, 19, 0, 165, 200);
		uiAnimation.drawFrame(g, 13, 104, 30);
		drawFrameType(g, 15, 44, 44, 130, 135);
		paintSlider(g, 132, index, helpLines.length - 5, 29, 49, 23);
		GraphicsUtil.drawText(g, labels[7][7], 1, 91, 25, 0);
		g.setColor(16777215);
		for (byte i = 0; i < 5; i++) {
			if (i + index < helpLines.length) {
				g.drawString(helpLines[i + index], 104, 52 + i * 25, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Same as paintHelpLines, with HelpData.lines and the title HelpData.titles[4].
	 */
	public final void paintHelpLinesAlt(Graphics g, int index) {
		backdropDrawn = true;
		drawFrameType(g, 11, 16, 0, 176, 208);
		drawCornerFrame(g, 19, 0, 165, 200);
		uiAnimation.drawFrame(g, 13, 104, 30);
		drawFrameType(g, 15, 44, 44, 130, 135);
		paintSlider(g, 130, index, HelpData.lines.length - 5, 29, 49, 35);
		GraphicsUtil.drawText(g, HelpData.titles[4], 0, 104, 31, 2);
		g.setColor(16777215);
		for (byte i = 0; i < 5; i++) {
			if (i + index < HelpData.lines.length) {
				g.drawString(HelpData.lines[i + index], 104, 52 + i * 25, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Rebuilds the quest list and resets the menu so paintDetailList shows the first listed quest.
	 */
	public final void reload() {
		loadQuestIndices();
		resetState();
		GameState.showQuestInfo = true;
	}

	/**
	 * Draws the text of the quest under the cursor at the bottom of the screen, 16 glyphs per row,
	 * only while GameState.showQuestInfo is set.
	 */
	public final void paintDetailList(Graphics g) {
		if (!GameState.showQuestInfo) {
			return;
		}
		if (cursor < itemCount) {
			drawFrameType(g, 15, 0, 143, 208, 65);
			g.setColor(16711680);
			for (int i = 0; i < SkillData.questTexts[selectedUnit[cursor]].length; i++) {
				GraphicsUtil.drawGlyph(g,
								 SkillData.questTexts[selectedUnit[cursor]][i], -1,
								 10 + i % 16 * 12, (153) + i / 16 * 12);
			}
		}

	}


	/**
	 * Four shortcut cells 32 px apart, y being the top of the panel; index marks the chosen cell.
	 */
	private void paintShortcutPanel(Graphics g, int y, int index) {
		drawFrameType(g, 12, 24, y, 160, 100);
		drawCornerFrame(g, 24, y, 160, 100);
		g.setColor(16705972);
		GraphicsUtil.drawText(g, labels[3][5], -1, 104, y + 33, 3);

		for (int i = 0; i < 4; i++) {
			uiAnimation.drawFrame(g, 21, 56 + (i << 5), y + 55);
			// Type 0 (empty) and 8 (skill) are drawn as plain icons; any other type is an item
			// drawn with its count from PlayerData.countItem.
			switch (PlayerData.shortcuts[i][0]) {
				default:
					short type = PlayerData.shortcuts[i][0];
					short id = PlayerData.shortcuts[i][1];
					drawItemStack(g, type, id,
							   PlayerData.countItem(PlayerData.shortcuts[i][0], PlayerData.shortcuts[i][1]),
							   56 + (i << 5), y + 55);
					break;
				case 0:
				case 8:
					drawIconCell(g, PlayerData.shortcuts[i][0], PlayerData.shortcuts[i][1], 56 + (i <<
								   5), y +
								   55);
					break;
			}

			if (index == i) {
				uiAnimation.drawFrame(g, 24, 56 + (i << 5), y + 55);
			}
		}
	}

	/**
	 * Category 0 draws nothing and 8 draws the skill icon from skills column 5. Anything else draws
	 * the item background (stats column 3) and then its icon (column 0).
	 */
	public static void drawIconCell(Graphics g, int category, int id, int x, int y) {
		switch (category) {
			default:
				sheet.drawTile(g, UnitStats.stats[category][id][3], x, y);
				sheet.drawTile(g, UnitStats.stats[category][id][0], x, y);
				break;

			case 8:
				sheet.drawTile(g, SkillData.skills[id][5], x, y);
				break;

			case 0:
				break;

		}
	}

	/**
	 * A quantity of 0 or less draws category 0, which is nothing; otherwise the icon gets its
	 * count drawn 9 px left and 8 px above.
	 */
	public final void drawItemStack(Graphics g, int category, int id, int quantity, int x, int y) {
		if (quantity > 0) {
			drawIconCell(g, category, id, x, y);
			GraphicsUtil.drawNumber(g, quantity, x - 5 - 4, y - 8, 5, 0);
		} else {
			drawIconCell(g, 0, 0, x, y);
		}
	}

	/**
	 * Money is drawn at the bottom centre, beside frame 21.
	 */
	private static void paintFooter(Graphics g) {

		uiAnimation.drawFrameTransformed(g, 21, 81, 235, 0);
		GraphicsUtil.drawNumber(g, PlayerData.money, 104, 242, 1, 6);
	}

	/**
	 * Type 0 draws hp against stat 5, 1 mp against maxMp, and 2 the experience percentage: exp 45
	 * of 180 gives 25 of 100.
	 */
	private static void paintStatusBar(Graphics g, int type, int x, int y) {
		switch (type) {
			default:
				break;
			case 2:

				uiAnimation.drawFrame(g, 23, x, y);
				GraphicsUtil.drawRatio(g, PlayerData.exp * 100 / PlayerData.getLevelUpExp(), 100, x +
							   50, y + 2, type);
				GraphicsUtil.drawSymbol(g, 4, x + 72, y +
				2, 1, type);

				break;
			case 0:

				uiAnimation.drawFrame(g, 22, x, y);
				GraphicsUtil.drawRatio(g, PlayerData.player.hp, PlayerData.player.getStat(5),
							   x + 50, y + 2, type);
				break;
			case 1:

				uiAnimation.drawFrame(g, 22, x, y);
				GraphicsUtil.drawRatio(g, PlayerData.mp, PlayerData.maxMp,
							   x + 50,
							   y + 2, type);

				break;
		}

	}

	/**
	 * Same as resetState, plus a full redraw.
	 */
	public final void refreshAll() {
		resetState();
		needsRedraw = true;
	}

	/**
	 * Keeps effectAnimation on action 0 and moves it one frame per paint.
	 */
	private void paintEffect(Graphics g) {
		if (effectAnimation == null) {
			return;
		}
		Sprite self = effectAnimation;
		self.x = 129;
		self.y = 1;
		if (self.action != 0) {
			self.frame = 0;
			self.action = 0;
		}
		self.paint(g);
		self.nextFrame();
	}



	/**
	 * Eight bars 10 px apart, growing 2 px taller each, with their bottoms at y 106: bar i is 2(i
	 * + 1) high at y 90 + 2(7 - i). Bars below RatingBar.level use the first colour.
	 */
	public final void paintRatingBar(Graphics g) {
		backdropDrawn = true;
		drawFrameType(g, 11, 16, 0, 176, 208);
		drawCornerFrame(g, 19, 0, 165, 200);
		uiAnimation.drawFrame(g, 13, 104, 30);
		GraphicsUtil.drawText(g, labels[7][11], 0, 80, 24, 0);

		for (int i = 0; i < 8; i++) {
			GraphicsUtil.fillRect(g, (i < RatingBar.level) ? 16711680 : 16777215,
						   64 + i * 10 +
						   4, 90 + (7 - i << 1), 9, i + 1 << 1);
		}

		// Each arrow is hidden when the level is at its end, 0 or 8.
		if (RatingBar.level != 0) {
			uiAnimation.drawFrameTransformed(g, 62, 49, 94, 0);
		}
		if (RatingBar.level != 8) {
			uiAnimation.drawFrameTransformed(g, 62, 155, 94, 1);
		}

	}

	/**
	 * Draws the right bottom ornament each time and the left one unless a page set backdropDrawn;
	 * that flag is used by one call and then cleared.
	 */
	public final void drawCornerFrame(Graphics g, int x, int y, int width, int height) {
		if (backdropDrawn == false) {
			uiAnimation.drawFrameTransformed(g, 9, x + 3, y + height - 20, 0);
		} else {
			backdropDrawn = false;
		}


		uiAnimation.drawFrameTransformed(g, 10, x + width - 20, y + height - 20, 0);
	}

	/**
	 * perPage is the number of visible rows. Each borderStyle has its own row pitch. Only the row
	 * where start + index == current gets the highlight frame.
	 */
	private void paintListFrame(Graphics g, int borderStyle, boolean opt, int current,
								int start, int total, int width, int perPage, int x, int y) {
		// Style 3 draws no row highlight; the caller draws its own cells.
		switch (borderStyle) {
				case 0:
					drawFrameType(g, 4, x, y, width, perPage * 23 + 7);
					paintSlider(g, perPage * 21 + 1, current, total, x + (54 + 21), y +
								(5 + 3), 20);
					break;
				case 1:
					drawFrameType(g, 4, x + 3, y, width, perPage * 26 + 6);
					for (int index = 0; index < perPage; index++) {
						if (start + index == current) {
							drawFrameType(g, 22, x + 6, y + 4 + index * 26,
										  width - 8, 24);
						} else {
							drawFrameType(g, 4, x + 6, y + 4 + index * 26,
										  width - 8, 24);
						}
					}
					paintSlider(g, perPage * 24 + 2, current, total, x - 9 - 6, y + 6,
								20);
					break;

				case 2:
					drawFrameType(g, 4, x + 3, y, width, perPage * 26 + 8);
					for (int index = 0; index < perPage; index++) {
						if (start + index == current) {
							drawFrameType(g, 22, x + 5, y + 4 + index * 26,
										  width - 5, 26);
						}
					}
					paintSlider(g, perPage * 26 + 2, current, total, x - 9 - 6,
								y + 3, 20);
					break;
				case 3:
					drawFrameType(g, 5, x, y, width, perPage * 32 + 8);
					paintSlider(g, perPage * 32 + 2, current, total, x - 9 - 6,
								y + 3, 20);



					break;
				case 4:
					drawFrameType(g, 4, x + 2, y, width + 5, perPage * 34 + 17);
					for (int index = 0; index < perPage; index++) {
						if (start + index == current) {
							drawFrameType(g, 22, x + 4, y + 2 + index * 41,
										  width, 40);
						}
					}
					paintSlider(g, perPage * 34 + 2, current, total, x - 9 - 6,
								y + 6, 20);
					break;
				case 5:
					paintSlider(g, perPage * 21 + 1, current, total, x + (54 + 21), y +
								15, 20);

					break;

			}
	}

	/**
	 * Draws a scroll track with a thumb. The thumb offset is current * (length - thumbHeight) /
	 * (total - 1): index 3 of 7 on a 105 track with a 26 thumb gives 3 * 79 / 6 = 39.
	 */
	private void paintSlider(Graphics g, int length, int current, int total, int x, int y,
							 int thumbHeight) {
		// The track is panel type 17, 6 px wide; one item or less shows no thumb.
		drawFrameType(g, 17, x, y - 3, 6, length);
		if (total > 1) {
			uiAnimation.drawFrameTransformed(g, 40, x - 1, y + current * (length - thumbHeight) /
						  (total - 1) + 6,
						  0);
		}
	}

	/**
	 * Draws the background of a page: every page but 5 gets the full-screen frame, then
	 * page-specific panels and empty cells.
	 */
	private void paintBackdrop(Graphics g, int pageId) {
		if (pageId != 5) {
			drawFrameType(g, 11, -16, 0 - 24, 208 + 32, 208 + 80);
			uiAnimation.drawFrame(g, 10, 104, 0);
		}
		switch (pageId) {
			case 1:
				uiAnimation.drawFrameTransformed(g, 22, -4, -11, 0);
				drawFrameType(g, 12, 68, -11, 143, 74);
				drawFrameType(g, 13, 1, 67, 206, 30);
				drawFrameType(g, 14, -5, 102, 218, 122);
				drawFrameType(g, 15, 35, 229 - 1, 138, 25);
				for (int j = 0; j < 4; j++) {
					for (int i = 0; i < 2; i++) {
						uiAnimation.drawFrame(g, 19, 52 + i * 100, 121 + j * 28);
					}
				}
				break;
			case 2:
			case 8:
				drawFrameType(g, 16, 22 + 4, -13, 187, 131);
				drawFrameType(g, 14, -5, 122, 218, 101);
				drawFrameType(g, 15, 35, 229 - 1, 138, 25);
				drawFrameType(g, 12, 71, 129, 133, 86);
				for (int i = 0; i < 6; i++) {
					uiAnimation.drawFrame(g, 15, 29, -6 + i * 20);
				}
				for (byte i = 0; i < 4; i++) {
					for (byte j = 0; j < 5; j++) {
						uiAnimation.drawFrame(g, 21, 49 + j * 30, 8 + i * 30);
					}
				}
				break;
			case 4:
				drawFrameType(g, 16, -4, -13, 216, 131);
				drawFrameType(g, 14, -5, 122, 218, 101);
				drawFrameType(g, 15, 35, 229 - 1, 138, 25);
				break;
			case 5:
				drawFrameType(g, 20, 104, -40, 0, 288);
				break;

			case 3:
				drawFrameType(g, 16, -4, -13, 216, 131);
				drawFrameType(g, 14, -5, 122, 218, 101);
				drawFrameType(g, 15, 35, 229 - 1, 138, 25);
				for (int i = 0; i < 4; i++) {
					uiAnimation.drawFrame(g, 21, 14, 30 * i + (37 - 30));
				}

				break;
			case 10:
				drawFrameType(g, 16, -4, -13, 216, 131);
				drawFrameType(g, 14, -5, 122, 218, 101);
				drawFrameType(g, 15, 35, 229 - 1, 138, 25);
				break;
		}
	}

	/**
	 * Types 0 to 7 are nested colour rectangles from colorLayers; types 11 to 20 call a base type
	 * from colorLayers[typeId][0] and add ornaments. Any other type draws nothing.
	 */
	public final void drawFrameType(Graphics g, int typeId, int x, int y, int width, int height) {
		int c;
		int i;
		switch (typeId) {
			case 11:
				// Width 176 and height 208 give 191 / 16 - 1 = 10 tile columns and 223 / 16 = 13
				// rows, with 11 edge pieces top and bottom.
				c = (15 + width) / 16 - 1;
				i = (height + 15) / 16;
				for (int m = 0; m < c; m++) {
					for (int j = 0; j < i; j++) {
						uiAnimation.drawFrameTransformed(g, 39, x + (m << 4), y +
									  (j << 4), 0);
					}

				}

				for (int m = 0; m < c + 1; m++) {
					uiAnimation.drawFrameTransformed(g, 4, x + (m << 4), y, 6);
					uiAnimation.drawFrameTransformed(g, 4, x + (m << 4), y + height - 8, 5);

				}



				for (int j = 0; j < i; j++) {
					uiAnimation.drawFrameTransformed(g, 4, x, y + (j << 4), 0);
					uiAnimation.drawFrameTransformed(g, 4, x + width - 7, y + (j << 4), 1)
							;

				}
				uiAnimation.drawFrameTransformed(g, 60, x, y - 15, 0);
				uiAnimation.drawFrameTransformed(g, 60, x + width - 26, y - 15, 1);

				uiAnimation.drawFrameTransformed(g, 3, x + 1, y + height - 10, 0);

				uiAnimation.drawFrameTransformed(g, 3, x + width - 10, y + height - 10, 0);
				break;
			case 19:
				// Type 19 is drawn on base type 3 from colorLayers.
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);

				c = (width / 2 + 15) / 16;
				for (int m = 0; m < c; m++) {
					uiAnimation.drawFrameTransformed(g, 64, x + 3 + (m << 4),
								  y + 3, 0);
				}
				for (int m = 0; m < c; m++) {
					uiAnimation.drawFrameTransformed(g, 64, x + width - 3 - 16 -
								  (m << 4), y + 3, 0);
				}

				uiAnimation.drawFrameTransformed(g, 65,
							  x + width - 61 - 3, y + height - 3 - 37, 0);
				uiAnimation.drawFrameTransformed(g, 65, x + 3, y + 3, 3);

				uiAnimation.drawFrameTransformed(g, 68, x - 1, y, 0);

				uiAnimation.drawFrameTransformed(g, 5, x + width - 16, y, 1);
				uiAnimation.drawFrameTransformed(g, 5, x, y + height - 16, 2);
				uiAnimation.drawFrameTransformed(g, 63, x + width - 14, y + height -
							  10 - 18, 1);



				break;
			case 20:

				// A strip of frame 31, repeated frame 33 every 16 px from y + 80, and frame 32 at
				// y + height; height 288 gives 160 / 16 = 10 repeats.
				c = (height - 63 - 80 + 15) / 16;

				uiAnimation.drawFrame(g, 31, x, y);
				for (int m = 0; m < c; m++) {
					uiAnimation.drawFrame(g, 33, x, y + 80 + (m << 4));
				}
				uiAnimation.drawFrame(g, 32, x, y + height);


				break;

			case 18:
			case 15:
			case 13:
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);
				// The second colorLayers value picks which two corners get ornament 8.
				if (colorLayers[typeId][1] == 0) {
					uiAnimation.drawFrameTransformed(g, 8, x + width - 1 - 23, y + height - 23, 0);
					uiAnimation.drawFrameTransformed(g, 8, x + 1, y, 3);
				} else {
					uiAnimation.drawFrameTransformed(g, 8, x + 1, y + height - 23, 1);
					uiAnimation.drawFrameTransformed(g, 8, x + width - 24, y, 2);
				}
				break;

			case 12:
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);
				uiAnimation.drawFrameTransformed(g, 5, x, y, 0);
				uiAnimation.drawFrameTransformed(g, 5, x + width - 16, y, 1);
				uiAnimation.drawFrameTransformed(g, 5, x, y + height - 16, 2);
				uiAnimation.drawFrameTransformed(g, 5, x + width - 16, y + height - 16, 3);
				break;

			case 16:
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);
				uiAnimation.drawFrameTransformed(g, 5, x, y, 0);
				uiAnimation.drawFrameTransformed(g, 5, x + width - 16, y, 1);
				uiAnimation.drawFrameTransformed(g, 5, x, y + height - 16, 2);

				uiAnimation.drawFrameTransformed(g, 63, x + width - 14, y + height -
							  10 - 18, 1);

				break;

			case 14:
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);
				uiAnimation.drawFrameTransformed(g, 6, x, y, 0);
				uiAnimation.drawFrameTransformed(g, 6, x + width - 48, y + height - 48, 3)
						 ;
				uiAnimation.drawFrameTransformed(g, 7, x + width - 16, y, 3);
				uiAnimation.drawFrameTransformed(g, 7, x, y + height - 16, 0);



				break;

			case 17:
				drawFrameType(g, colorLayers[typeId][0], x, y, width,
								height);
				uiAnimation.drawFrameTransformed(g, 41, x - 1, y, 0);
				uiAnimation.drawFrameTransformed(g, 41, x - 1, y + height - 20 - 1, 2);

				break;
			case 0:
			case 1:
			case 2:
			case 6:
			case 3:
			case 4:
			case 5:
			case 7:
				// Each colour is one rectangle 1 px further in: type 4 fills the full box, then x
				// + 1 with width - 2, then x + 2 with width - 4.
				for (int m = 0; m < colorLayers[typeId].length; m++) {
					g.setColor(colorLayers[typeId][m]);
					g.fillRect(x + m, y + m, width - (m << 1),
							   height - (m << 1));
				}
				break;

		}
	}

	/**
	 * Rows 0 to 7 are colour lists for the nested rectangles; rows 12 to 19 hold the base type
	 * and, for 13, 15 and 18, a corner choice; rows 8 to 11 are empty.
	 */
	private static final int colorLayers[][] = new int[][]{
		{2168320, 12355597, 5059328, 1464159},
		{2168320, 15644928, 12355597, 2168320, 1464159},
		{2168320, 15644928, 2168320, 1464159},
		{2168320, 12355597, 5059328, 1464159},
		{3479610, 15644928, 1116161},
		{2168320, 15644928, 2168320, 1191486},
		{7418670, 16771645, 4003882, 13531906},
		{7418670, 16771645, 4003882, 1464159},
		{},
		{},
		{},
		{},
		{0},
		{2, 0},
		{1},
		{2, 1},
		{3},
		{4},
		{5, 0},
		{3}
	};

	/**
	 * One icon per socket, frame 35 when empty (value 0), frame 34 when filled, 20 px apart.
	 */
	private static void paintSocketIcons(Graphics g, short[] item,
									   int x, int y) {
		for (byte i = 0; i < item[4]; i++) {
			uiAnimation.drawFrameTransformed(g, item[i + 5] == 0 ? 35 : 34,
						  64 + i * 20, 38, 0);
		}
	}

	/**
	 * Draws the name from UnitStats.names in UnitStats.nameColor. Category 0 draws nothing.
	 */
	public static void drawUnitName(Graphics g, int category, int id, int x, int y,
									  int anchor) {
		if (category == 0) {
			return;
		}
		g.setColor(UnitStats.nameColor(category, id));
		GraphicsUtil.drawText(g, UnitStats.names[category][id], -1, x, y, anchor);
	}

	/**
	 * Sets the name colour without drawing text; category 0 leaves the colour as it was.
	 */
	private static void setUnitColor(Graphics g, int category, int id) {
		if (category == 0) {
			return;
		}
		g.setColor(UnitStats.nameColor(category, id));
	}

	/**
	 * The value goes after the name, taken as 12 px per character plus 12: a 4-character name at x
	 * puts it at x + 60.
	 */
	public final void drawUnitInfo(Graphics g, int category, int id, int x, int y, int value,
								   int width) {
		drawUnitName(g, category, id, x, y, 0);

		int textX = x + UnitStats.names[category][id].length * 12;
		y += 6;
		textX += 12;
		GraphicsUtil.drawSymbol(g, 3, textX, y, 1, 10);
		GraphicsUtil.drawNumber(g, value, textX, y, 1, 6);
	}

	/**
	 * Clears the screen, then draws the title, the current tip wrapped to the screen, and the
	 * percentage at the bottom right.
	 */
	public static void paintLoading(Graphics g, int percent) {
		GraphicsUtil.fillRect(g, 0, 0, 0, 0 + 16 + 192, 0 + 192 + 16);
		GraphicsUtil.drawString(g, "真三国-武斗乾坤", 104, 0 + 5, Graphics.TOP | Graphics.HCENTER, 16439945);
		g.setColor(0xffffff);
		// Characters per tip row: a charWidth of 12 gives 198 / 12 = 16.
		byte row = (byte)(198 / LoadingScreen.charWidth);
		for (byte i = 0; i < GameState.tips[GameState.tipIndex].length; i++) {
			g.drawChar(GameState.tips[GameState.tipIndex][i], 5 + LoadingScreen.charWidth * (i % row), 0 + 10 +
					   LoadingScreen.lineHeight + LoadingScreen.lineHeight * (i / row), Graphics.TOP |
					   Graphics.LEFT);
		}
		GraphicsUtil.drawString(g, "加载中     " + percent +
					   "%", 203, 205 - LoadingScreen.lineHeight,
					   Graphics.TOP | Graphics.RIGHT, 3689850);
	}

	/**
	 * Builds the waypoint list for the map: selectedUnit holds unlocked waypoints, starting with
	 * the last one in the current area (or waypoint 0 if none), then the rest in order. Unlocked
	 * 1, 2, 3 with 2 in the current area give 2, 1, 3.
	 */
	public final void initSelection() {
		needsRedraw = true;
		GameState.mapOpen = true;
		itemCount = 0;
		cursor = -1;
		for (int i = 0; i < SkillData.waypoints.length; i++) {
			if (SkillData.waypointUnlocked[i]) {
				itemCount++;
				if (SkillData.waypoints[i][0] == SkillData.currentArea) {
					cursor = i;
				}
			}
		}
		selectedUnit = new short[itemCount];
		if (cursor == -1) {
			selectedUnit[0] = 0;
		} else {
			selectedUnit[0] = (short)cursor;
		}
		itemCount = 1;
		for (short j = 0; j < SkillData.waypoints.length; j++) {
			if (SkillData.waypointUnlocked[j]) {
				if (j != selectedUnit[0]) {
					selectedUnit[itemCount] = j;
					itemCount++;
				}
			}
		}
		cursor = 0;
		// The view puts the centre of the area's half-scale rectangle at x 104 and y 120: x 400
		// and width 160 give 200 + 40 - 104 = 136.
		viewX = -104 + (mapRects[SkillData.waypoints[selectedUnit[0]][0]][0] >> 1) + (mapRects[
					SkillData.waypoints[selectedUnit[0]][0]][2] >> 2);
		viewY = -120 + (mapRects[SkillData.waypoints[selectedUnit[0]][0]][1] >> 1) + (mapRects[
				SkillData.waypoints[selectedUnit[0]][0]][3] >> 2);
	}

	/**
	 * Moves over the waypoint list, each move re-centring the map on the chosen area. Confirm
	 * returns the area id and stores the target coordinates when the area differs from the current
	 * one; every other case returns -1.
	 */
	public final int handleSelectionInput() {

		if (KeyInput.pressedKeys != 0) {
			needsRedraw = true;
		}
		if (KeyInput.isPressed(8)) {
			cursor--;
			if (cursor < 0) {
				cursor = 0;
			}
			viewX = -104 + (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][0] >> 1) +
					(mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][2] >> 2);
			viewY = -120 + (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][1] >> 1) +
					(mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][3] >> 2);
		} else if (KeyInput.isPressed(4)) {
			cursor++;
			if (cursor >= itemCount) {
				cursor = itemCount - 1;
			}
			viewX = -104 + (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][0] >> 1) +
					(mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][2] >> 2);
			viewY = -120 + (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][1] >> 1) +
					(mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][3] >> 2);
		} else if (KeyInput.isPressed(4112)) {
			GameState.mapOpen = false;
			if (SkillData.waypoints[selectedUnit[cursor]][0] != SkillData.currentArea) {
				SkillData.targetX = SkillData.waypoints[selectedUnit[cursor]][1];
				SkillData.targetY = SkillData.waypoints[selectedUnit[cursor]][2];
				SkillData.targetArea = SkillData.waypoints[selectedUnit[cursor]][0];
				return SkillData.waypoints[selectedUnit[cursor]][0];
			} else {
				return -1;
			}
		} else if (KeyInput.isPressed(8192)) {
			GameState.mapOpen = false;
		}
		return -1;
	}

	private short mapRects[][];
	private short mapFills[][];

	/**
	 * Draws the map screen: once after a change the list, frame and half-scale area rectangles,
	 * and every frame the blinking marker of the chosen waypoint and the markers in
	 * GameState.mapMarkers.
	 */
	public final void paintMap(Graphics g) {
		if (needsRedraw) {
			needsRedraw = false;
			drawFrameType(g, 15, -16, -56, 240, 320);

			drawCornerFrame(g, -16, -56, 240, 320);
			uiAnimation.drawFrame(g, 15, 104, -26);

			GraphicsUtil.drawText(g, labels[7][0], 0, 104, -26, 2);

			uiAnimation.drawFrameTransformed(g, 17, 17, -35, 1);
			uiAnimation.drawFrameTransformed(g, 17, 156, -35, 0);

			// The three-row list keeps the cursor in the middle row where it can: 5 entries with
			// cursor 4 start at 2.
			pageStart = cursor - 1;
			pageStart = pageStart <= 0 ? 0 :
						(pageStart > (itemCount - 3) && (itemCount - 3) >= 0 ? itemCount - 3
					   : pageStart);
			paintListFrame(g, 1, true, cursor, pageStart, itemCount, 180, 3, 14, 136 + 5);
			g.setColor(16705972);
			for (byte i = 0; i < 3; i++) {
				if ( (pageStart + i) >= itemCount) {
					break;
				}
				GraphicsUtil.drawText(g, SkillData.areaNames[SkillData.waypoints[selectedUnit[pageStart + i]][0]],
							   -1, 104, 158 + i * 26, 2);
			}
			drawFrameType(g, 4, 14, -8, 180, 145);
			g.setClip(18, -4, 172, 137);
			// Each area is drawn as an outer outline, an inner outline, the fills from mapFills
			// and a body whose colour depends on whether column 4 is -1.
			for (int i = 0; i < mapRects.length; i++) {
				g.setColor(14203016);

				g.drawRect( (mapRects[i][0] >> 1) - viewX - 1,
						   (mapRects[i][1] >> 1) - viewY - 1,
						   (mapRects[i][2] >> 1) + 2,
						   (mapRects[i][3] >> 1) + 2);

			}

			for (int i = 0; i < mapRects.length; i++) {
				g.setColor(7353876);

				g.drawRect( (mapRects[i][0] >> 1) - viewX,
						   (mapRects[i][1] >> 1) - viewY,
						   mapRects[i][2] >> 1,
						   mapRects[i][3] >> 1);
			}
			for (int i = 0; i < mapFills.length; i++) {
				g.setColor(16310416);

				g.fillRect( (mapFills[i][0] >> 1) + 1 - viewX,
						   (mapFills[i][1] >> 1) + 1 - viewY,
						   mapFills[i][2] >> 1,
						   mapFills[i][3] >> 1);

			}

			for (int i = 0; i < mapRects.length; i++) {
				if (mapRects[i][4] == -1) {
					g.setColor(13127728);
				} else {
					g.setColor(16310416);
				}
				g.fillRect( (mapRects[i][0] >> 1) - viewX + 1,
						   (mapRects[i][1] >> 1) - viewY + 1,
						   (mapRects[i][2] >> 1) - 1,
						   (mapRects[i][3] >> 1) - 1);
			}

			// The large clip undoes the map clip for later drawing.
			g.setClip(0, 0, 30000, 30000);

		}

		GraphicsUtil.setClipEnabled(true);
		GraphicsUtil.setClipRect(18, -4, 172, 137);
		// Position inside the 172 by 137 map window: half-scale area corner plus coordinate * 3 /
		// 128 minus the view and window offset. Area x 300, coordinate 256 and viewX 100 give 150
		// + 6 - 100 - 18 = 38.
		statA = (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][0] >> 1) +
				 (SkillData.waypoints[selectedUnit[cursor]][1] * 3 >> 7) -
				 viewX - 18;
		statB = (mapRects[SkillData.waypoints[selectedUnit[cursor]][0]][1] >> 1) +
				 (SkillData.waypoints[selectedUnit[cursor]][2] * 3 >> 7) -
				 viewY + 4;
		// outside the visible map area an arrow at the border points towards the position
		if ( (statA < 0) || (statA > 172) ||
			(statB < 0) || (statB > 137)) {
			// The angle from the window centre (86, 68) picks the border: 45 to 135 draws at y
			// 122, 135 to 225 at x 18, 225 to 315 at y -4, and anything else at x 179; the other
			// coordinate is kept within 4 and 168 or 133.
			tempPart = ResourceReader.angle(statA - 86,
					 statB - 68);
			if (tempPart >= 45 && tempPart < 315) {
				if (tempPart < 45 + 90) {
					uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 56 : 57, 22 - 8 +
								  (
							statA < 4
							? 4
							: (statA > 168 ? 168 : statA)), 122, 7);

				} else if (tempPart < 45 + 180) {
					uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 56 : 57, 18,
								  -8 + (statB < 4 ? 4 : (statB > 133 ? 133 :
				  statB)), 0);

				} else {
					uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 56 : 57,
								  22 - 8 +
								  (statA < 4 ? 4 : (statA > 168 ? 168 : statA)),
								  -4, 4);


				}
			} else {

				uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 56 : 57, 179,
							  -8 + (statB < 4 ? 4 : (statB > 133 ? 133 :
					  statB)), 1);

			}
		} else {
			// Frames 52 and 53 alternate every 8 frames, by bit 3 of frameCount.
			uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 52 : 53, statA + 104 - 92,
						  statB + 104 - 114, 0);
		}

		// Only markers of type 1 are drawn, with the same placement and arrows as the waypoint but
		// frames 50 to 55.
		for (int i = 0; i < GameState.mapMarkers.length; i++) {
			switch (GameState.mapMarkers[i][1]) {

				default:
					break;
				case 1:

					statA = (mapRects[GameState.mapMarkers[i][0]][0] >> 1) +
							(GameState.mapMarkers[i][2] * 3 >> 7) -
							viewX - 18;
					statB = (mapRects[GameState.mapMarkers[i][0]][1] >> 1) +
							(GameState.mapMarkers[i][3] * 3 >> 7) -
							viewY + 4;
					if ( (statA < 0) || (statA > 172) ||
						(statB < 0) || (statB > 137)) {
						tempPart = ResourceReader.angle(statA - 86,
								 statB - 68);
						if (tempPart >= 45 && tempPart < 315) {
							if (tempPart < 45 + 90) {
								uiAnimation.drawFrameTransformed(g,
											  ( (KeyInput.frameCount & 8) == 0) ? 54 : 55,
											  22 - 8 +
											  (statA < 4
											   ? 4
											   : (statA > 168 ? 168 : statA)),
											  122, 7);

							} else if (tempPart < 45 + 180) {
								uiAnimation.drawFrameTransformed(g,
											  ( (KeyInput.frameCount & 8) == 0) ? 54 : 55,
											  18, -8 + (statB < 4 ? 4 : (statB >
									  133 ? 133 : statB)), 0);

							} else {
								uiAnimation.drawFrameTransformed(g,
											  ( (KeyInput.frameCount & 8) == 0) ? 54 : 55,
											  22 - 8 +
											  (statA < 4 ? 4 : (statA > 168 ?
																168 : statA)),
											  -4, 4);


							}
						} else {

							uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 54 : 55,
										  179,
										  -8 + (statB < 4 ? 4 : (statB > 133 ?
					  133 : statB)), 1);

						}
					} else {

						uiAnimation.drawFrameTransformed(g, ( (KeyInput.frameCount & 8) == 0) ? 50 : 51,
									  statA + 104 - 88,
									  statB + 104 - 116, 0);

					}
					break;

			}
		}

		GraphicsUtil.setClipEnabled(false);
	}

	/**
	 * Story text, one array of glyph codes per line; null for an image-only story.
	 */
	private short[][] storyLines;

	public static boolean playingStory = false;

	/**
	 * Scroll units added per update; fast mode adds four times as many.
	 */
	private byte scrollSpeed = 1;
	/**
	 * Total scroll units of the story; passing it ends the story.
	 */
	private short storyHeight = 0;
	private short scrollPos = 0;
	private byte lineIndex;
	private byte charIndex;
	private Image storyImage;

	/**
	 * Starts a story: storyId 0 or more loads its text, a negative id gives an image-only story 60
	 * units long, and imageId 0 or more loads a background image.
	 */
	public final void startStory(byte storyId, byte imageId) {
		playingStory = true;

		if (storyId >= 0) {
			DataInputStream dis = new DataInputStream(
					getClass().
					getResourceAsStream(
					"/s/tt" + storyId + ".hy"
							));
			try {
				storyLines = ResourceReader.readShortTable(dis);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			storyHeight = 0;
			for (int i = 0; i < storyLines.length; i++) {
				// Each glyph takes 4 scroll units, so lines of 10 and 6 glyphs give a height of
				// 64.
				storyHeight += (storyLines[i].length << 2);
			}
			lineIndex = 0;
			charIndex = 0;
		} else {
			storyHeight = 60;
		}

		scrollPos = 0;
		if (imageId >= 0) {
			storyImage = ResourceReader.loadImage("/u/tt" +
										  imageId);
		}
	}

	/**
	 * Draws the background image, then the lines of the current page of four: earlier lines in
	 * full and the current line up to charIndex. Once the scroll passes the height, labels[8][4]
	 * is shown.
	 */
	public final void paintStory(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		if (storyImage != null) {

			GraphicsUtil.drawImage(g, storyImage, 0, 104, 0, 17);
		}
		if (storyLines != null) {
			// itemCount and pageStart are reused here as the line within the page and the first
			// line of the page.
			itemCount = (lineIndex % 4);
			pageStart = lineIndex / 4 << 2;
			g.setColor(16777215);
			for (int i = 0; i <= itemCount; i++) {
				if (i == itemCount) {
					// Lines are centred with 14 px per glyph: a 6-glyph line starts at 104 - 42 =
					// 62.
					for (int j = 0; j <= charIndex; j++) {
						GraphicsUtil.drawGlyph(g,
										 storyLines[pageStart + i][j], -1,
										 104 -
										 storyLines[pageStart + i].length * 7 +
										 j * 14,
										 68 + i * 20);
					}
				} else {
					for (int j = 0; j < storyLines[pageStart + i].length; j++) {
						GraphicsUtil.drawGlyph(g,
										 storyLines[pageStart + i][j], -1,
										 104 -
										 storyLines[pageStart + i].length * 7 +
										 j * 14,
										 68 + i * 20);
					}
				}
			}
		}

		if (scrollPos > storyHeight) {
			g.setColor(16777215);
			GraphicsUtil.drawText(g,
						 labels[8][4],
						 -1, 1, 208 - 13, 0);
		}

	}

	/**
	 * Moves the story on one step: one unit per call with one glyph every 4 units, or while key 16
	 * is held, 4 units and one glyph. Past the height a text story stops itself, while an
	 * image-only story waits for key 4112.
	 */
	public final void updateStory() {
		if (scrollPos > storyHeight) {
			if (storyLines != null) {
				stopStory();
				return;
			}
			if (KeyInput.isPressed(4112)) {
				stopStory();
				return;
			}
		} else {
			if (KeyInput.isHeld(16) && storyLines != null) {
				scrollPos += (scrollSpeed << 2);
				charIndex++;
			} else {
				scrollPos += scrollSpeed;
				if (scrollPos % 4 == 0) {
					charIndex++;
				}
			}

			// A line is done when charIndex reaches its length; the next line starts at glyph 0.
			if (storyLines != null && charIndex >= storyLines[lineIndex].length) {
				charIndex = 0;
				lineIndex++;
				// pause after every page of four lines and after the last line
				if (lineIndex % 4 == 0 || lineIndex >= storyLines.length) {
					// The story is stopped before the sleep, so the last line stays on screen for
					// the pause; Thread.sleep blocks the calling thread for one second.
					if (lineIndex >= storyLines.length) {
						stopStory();
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					return;
				}
			}
		}
	}

	/**
	 * Ends the story and drops its text and image.
	 */
	private void stopStory() {
		playingStory = false;
		storyImage = null;
		storyLines = null;
	}

	/**
	 * Opens the shop listing shopItems[menuVariant]; resetState also sets screenId to 10.
	 */
	public final void openShop(int menuType, int menuVariant) {
		this.menuType = menuType;
		this.menuVariant = menuVariant;
		itemCount = SkillData.shopItems[menuVariant].length;
		resetState();
		GameState.shopOpen = true;
		subState = 0;
	}

	/**
	 * Runs the shop: step 0 is a six-wide grid (cursor row, subCursor column), 1 the quantity box,
	 * and 2 a running payment script.
	 */
	public final void updateShop() {
		switch (subState) {
			case 0:
				if (KeyInput.isPressed(8)) {
					cursor--;
					if (cursor < 0) {
						cursor = 0;
					}
					return;
				}
				if (KeyInput.isPressed(4)) {
					// Moving down is allowed only when the same column exists in the next row.
					if ((cursor + 1) * 6 + subCursor < itemCount) {
						cursor++;
					}
					return;
				}
				if (KeyInput.isPressed(2)) {
					subCursor--;
					if (subCursor < 0) {
						// Left from column 0 wraps to column 5 when that cell is not the last
						// item.
						subCursor = cursor * 6 + 5 < itemCount - 1 ? 5 : 0;
					}
					return;
				}
				if (KeyInput.isPressed(1)) {
					if (cursor * 6 + subCursor < itemCount - 1) {
						subCursor++;
						if (subCursor > 5) {
							subCursor = 0;
						}
					}
					return;
				}
				if (KeyInput.isPressed(4112) && cursor * 6 + subCursor < itemCount) {
					subState = 1;
					columnCursor = 1;
					// the second shop type charges its own currency at list price
					pendingType = UnitStats.stats[SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0]]
								  [SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1]][2] *
								  (menuType == 0 ? 20 : 1);
					return;
				}
				if (KeyInput.isPressed(8192)) {
					GameState.shopOpen = false;
					return;
				}
				break;
			case 1:
				if (GameState.messageShown) {
					if (KeyInput.isPressed(12304)) {
						GameState.messageShown = false;
						switch (subIndex) {
							case 1:
								subState = 0;
								ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 2, 0);
								GameState.scriptActive = true;
								subState = 2;
								return;
							case 2:
								subState = 0;
								break;
						}
					}
					return;
				}
				if (KeyInput.isPressed(2)) {
					columnCursor--;
					if (columnCursor <= 0) {
						columnCursor = 100;
					}
					// Quantity wraps over 1 to 100; with menuType 0, price 3 at quantity 4 costs
					// 240, with type 1 it costs 12.
					pendingType = columnCursor *
							UnitStats.stats[SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0]]
							[SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1]][2] *
							(menuType == 0 ? 20 : 1);
					return;
				}
				if (KeyInput.isPressed(1)) {
					columnCursor++;
					if (columnCursor > 100) {
						columnCursor = 1;
					}
					pendingType = columnCursor *
							UnitStats.stats[SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0]]
							[SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1]][2] *
							(menuType == 0 ? 20 : 1);
					return;
				}
				if (KeyInput.isPressed(4112)) {
					// Type 0 pays in money; a shortage keeps subIndex 1, so closing the message
					// plays paymentScript.
					switch (menuType) {
						case 0:
							if (PlayerData.money < pendingType) {
								MessageBox.getInstance().show(5, "金钱不足！".toCharArray());
								subIndex = 1;
								return;
							}
							MessageBox.getInstance().show(5, "购买成功！".toCharArray());
							PlayerData.addMoney(-pendingType);
							PlayerData.getInstance().addItem(
								UnitStats.createItem(SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0],
											SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1],
											columnCursor));
							break;
						case 1:
							// Type 1 pays with pendingType units of item (5, 4), checked with
							// hasItems and taken with removeItem.
							if (PlayerData.getInstance().hasItems(5, 4, pendingType)) {
								MessageBox.getInstance().show(5, "购买成功！".toCharArray());
								PlayerData.getInstance().removeItem(5, 4, pendingType);
								PlayerData.getInstance().addItem(
									UnitStats.createItem(SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0],
												SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1],
												columnCursor));
								break;
							}
							MessageBox.getInstance().show(5, "龙魂不足!".toCharArray());
							break;
						default:
							return;
					}
					// Type 1 reaches here after a shortage too, so closing its message only
					// returns to the grid.
					subIndex = 2;
					return;
				}
				if (KeyInput.isPressed(8192)) {
					subState = 0;
					return;
				}
				break;
			case 2:
				if (!ScriptPlayer.getInstance().isRunning()) {
					GameState.scriptActive = false;
					GameState.markDirty();
					subState = 0;
				}
				break;
		}
	}

	/**
	 * Step 0 draws the six-wide grid, cursor and details of the item under it; step 1 the quantity
	 * box with the total.
	 */
	public final void paintShop(Graphics g) {
		switch (subState) {
			case 0:
				paintBackdrop(g, 10);
				g.setColor(16711680);
				GraphicsUtil.drawText(g, labels[0][4], -1, 104, -39, 2);
				for (byte i = 0; i < 6; i++) {
					for (byte j = 0; j < 4; j++) {
						uiAnimation.drawFrame(g, 21, 28 + i * 30, 8 + j * 30);
					}
				}
				for (byte i = 0; i < itemCount; i++) {
					drawIconCell(g, SkillData.shopItems[menuVariant][i][0],
								   SkillData.shopItems[menuVariant][i][1], 28 + i % 6 * 30,
								   8 + i / 6 * 30);
				}
				uiAnimation.drawFrame(g, 24, 28 + subCursor * 30, 8 + cursor * 30);
				viewX = SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0];
				viewY = SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1];
				drawUnitName(g, viewX, viewY, 27, 141, 0);
				GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][1], 94, 143, 1, 24);
				g.setColor(6965292);
				GraphicsUtil.drawText(g, labels[1][0], 1, 104, 141, 0);
				// Variant 2 shows labels[3][14] and the list price as stored, other variants
				// labels[3][8] and 20 times the price.
				if (menuVariant == 2) {
					GraphicsUtil.drawText(g, labels[3][14], 1, 127, 141, 0);
				} else {
					GraphicsUtil.drawText(g, labels[3][8], 1, 127, 141, 0);
				}
				if (menuVariant == 2) {
					GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][2], 154, 143, 1, 20);
				} else {
					GraphicsUtil.drawNumber(g, UnitStats.stats[viewX][viewY][2] * 20, 154, 164, 1, 20);
				}
				// Base stats are listed unscaled unless the item is category 5 with column 4 equal
				// to 2.
				if (UnitStats.stats[viewX][viewY][4] != 2 || viewX != 5) {
					g.setColor(6965292);
					for (int i = 0; i < UnitStats.stats[viewX][viewY][5]; i++) {
						tempPart = UnitStats.stats[viewX][viewY][6 + (i << 1)];
						GraphicsUtil.drawText(g, labels[2][tempPart], 1, 27 + i % 2 * 96,
									   155 + (i / 2 << 4), 0);
						GraphicsUtil.drawNumber(g,
									 UnitStats.scaledValue(tempPart, UnitStats.stats[viewX][viewY][7 + (i << 1)], 0),
									 59 + i % 2 * 96, 157 + (i / 2 << 4), 1, 0);
					}
				} else {
					setUnitColor(g, viewX, UnitStats.stats[viewX][viewY][6]);
				}
				paintFooter(g);
				return;
			case 1:
				drawFrameType(g, 15, 40, 50, 128, 111);
				drawCornerFrame(g, 40, 50, 128, 111);
				g.setColor(6965292);
				GraphicsUtil.drawText(g, labels[3][7], 1, 104, 80, 3);
				drawUnitName(g, SkillData.shopItems[menuVariant][cursor * 6 + subCursor][0],
							   SkillData.shopItems[menuVariant][cursor * 6 + subCursor][1], 104, 94, 3);
				g.setColor(6965292);
				GraphicsUtil.drawText(g, labels[3][3], 1, 66, 100, 0);
				GraphicsUtil.drawText(g, labels[3][4], 1, 66, 116, 0);
				uiAnimation.drawFrameTransformed(g, 62, 100, 100, 0);
				uiAnimation.drawFrameTransformed(g, 62, 145, 100, 1);
				GraphicsUtil.drawNumber(g, columnCursor, 128, 106, 1, 3);
				GraphicsUtil.drawNumber(g, pendingType, 138, 121, 1, 3);
				break;
		}
	}

}
