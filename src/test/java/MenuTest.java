/*
 * Checks what the start leaves loaded and how the in-game menu and the field's system menu move
 * between screens. MenuScreen's private fields are read through Game.menu and Game.value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start, the in-game menu's tabs and the field's system menu list.
 */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void theStartLoadsThenShowsTheField() {
		// Game.start waits up to 20 seconds for state 1, the field.
		assertEquals(1, Game.startedState);
		assertTrue(LoadingScreen.charWidth > 0 && LoadingScreen.lineHeight > 0);
		assertTrue(GameState.tipIndex >= 0 && GameState.tipIndex < GameState.tips.length);
		assertTrue(MenuScreen.uiAnimation != null && MenuScreen.sheet != null && RatingBar.target != null);
		// Each Game.tick adds one to frameCount.
		int frames = KeyInput.frameCount;
		Game.tick(2);
		assertEquals(frames + 2, KeyInput.frameCount);
	}

	@Test
	public void theMenuPlaysTheLogoOnceThenTheTabsWrap() {
		Game.toField();
		// The left soft key opens the menu in state 2 on screenId 10, which plays uiAnimation's
		// action 0.
		Game.press(Game.LEFT_SOFT);
		MenuScreen menu = MenuScreen.getInstance();
		assertEquals(2, GameState.getInstance().state);
		assertEquals(10, menu.screenId);
		// The press already ran one tick, so length - 1 more finish the action and show the tab
		// bar, screenId 0.
		Game.tick(MenuScreen.uiAnimation.actions[0].length - 1);
		assertEquals(0, menu.screenId);
		// Left from tab 0 wraps to 4. Two rights wrap to 0 and then reach 1.
		Game.left();
		assertEquals(4, menu.selectedIndex);
		Game.right();
		Game.right();
		assertEquals(1, menu.selectedIndex);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameState.getInstance().state);
	}

	@Test
	public void eachTabOpensWithItsContent() throws Exception {
		Game.openTab(0);
		assertEquals(1, MenuScreen.getInstance().screenId);
		Game.tick(2);

		Game.openTab(1);
		assertEquals(2, MenuScreen.getInstance().screenId);
		// itemCount is expected to equal the number of category-1 slots before the first with
		// quantity 0.
		int worn = 0;
		while (PlayerData.inventory[1][worn][2] != 0) {
			worn++;
		}
		assertEquals(worn, Game.menu("itemCount"));

		// skills 0..2 by level 10, 3 needs level 15, 4 by flag bit 3, 5 by the unset bit 4
		PlayerData.level = 10;
		PlayerData.skillFlags = 8;
		Game.openTab(2);
		assertEquals(3, MenuScreen.getInstance().screenId);
		assertArrayEquals(new short[]{0, 1, 2, 4}, (short[]) Game.value(MenuScreen.getInstance(), "selectedUnit"));

		// active quests (1..98) from the last, then the finished (-1) ones from the last
		SkillData.questStates = new byte[]{0, 1, 99, -1, 5, 0, -1};
		Game.openTab(3);
		assertEquals(4, MenuScreen.getInstance().screenId);
		// 4 and 1 are active and 99 is neither, so the list is 4, 1, then finished 6 and 3.
		assertArrayEquals(new short[]{4, 1, 6, 3}, (short[]) Game.value(MenuScreen.getInstance(), "selectedUnit"));
		Game.down();
		Game.down();
		assertEquals(2, Game.menu("cursor"));
		Game.tick(1);
	}

	@Test
	public void theFieldsSystemMenuListWrapsAndGoesBack() throws Exception {
		Game.toField();
		// The right soft key opens state 3 on a nine-entry list, so up from 0 wraps to 8.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(3, GameState.getInstance().state);
		assertEquals(0, MenuScreen.getInstance().screenId);
		Game.up();
		assertEquals(8, Game.menu("cursor"));
		Game.down();
		assertEquals(0, Game.menu("cursor"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, GameState.getInstance().state);
	}
}
