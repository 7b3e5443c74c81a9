/*
 * Tests what keys on the field open: key 0's quest info, key 7's world map with its travel and key
 * 9's story. It also checks ResourceReader.angle. Screens are compared as pixel arrays from
 * Game.screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the field starts: the quest info, the world map and the story.
 */
public class WorldTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Test
	public void keyZeroShowsTheFirstQuestUntilTheNextKey() throws Exception {
		SkillData.questStates = new byte[]{0, 1, 99, -1, 5, 0, -1};
		Game.toField();
		int[] field = Game.screen();
		Game.press(Canvas.KEY_NUM0);
		assertTrue(GameState.showQuestInfo);
		// The quest shown is the first listed, 4, in the same order the quest tab gives these
		// states.
		assertEquals(4, ((short[]) Game.value(MenuScreen.getInstance(), "selectedUnit"))[Game.menu("cursor")]);
		assertFalse(Arrays.equals(field, Game.screen()));
		// Key 6 hides it, and the field paints as before.
		Game.press(Canvas.KEY_NUM6);
		assertFalse(GameState.showQuestInfo);
		assertArrayEquals(field, Game.screen());
	}

	@Test
	public void theMapListsTheCurrentAreaFirstAndTravels() throws Exception {
		SkillData.currentArea = 3;
		// Area 2 is locked, so the list has the current area 3 first, then the unlocked 0, 1 and
		// 4.
		SkillData.waypointUnlocked = new boolean[]{true, true, false, true, true};
		Game.toField();
		Game.press(Canvas.KEY_NUM7);
		assertTrue(GameState.mapOpen);
		assertArrayEquals(new short[]{3, 0, 1, 4}, (short[]) Game.value(MenuScreen.getInstance(), "selectedUnit"));
		int viewX = Game.menu("viewX");
		Game.down();
		// Moving the cursor scrolls the map view.
		assertNotEquals(viewX, Game.menu("viewX"));
		Game.fire();
		assertFalse(GameState.mapOpen);
		// Fire travels to the selected area 0 and sets the target point to 512, 512.
		assertEquals(0, SkillData.currentArea);
		assertEquals(0, SkillData.targetArea);
		assertEquals(512, SkillData.targetX);
		assertEquals(512, SkillData.targetY);

		Game.press(Canvas.KEY_NUM7);
		assertEquals(0, ((short[]) Game.value(MenuScreen.getInstance(), "selectedUnit"))[0]);
		// The current area, now first, is chosen. That closes the map without setting a target, so
		// targetArea stays -1.
		SkillData.targetArea = -1;
		Game.fire();
		assertFalse(GameState.mapOpen);
		assertEquals(0, SkillData.currentArea);
		assertEquals(-1, SkillData.targetArea);
		Game.press(Canvas.KEY_NUM7);
		Game.press(Game.RIGHT_SOFT);
		assertFalse(GameState.mapOpen);
		assertEquals(0, SkillData.currentArea);
	}

	@Test
	public void theArrowsEdgeFollowsTheDirection() {
		// Each case is {dx, dy, expected degrees}, with 0 along +x and 90 along +y. (-86, 71) lies
		// at about 140.46 degrees and is expected as 140.
		int[][] cases = {{10, 0, 0}, {10, 10, 45}, {0, 10, 90}, {-10, 10, 135}, {-10, 0, 180},
				{-10, -10, 225}, {0, -10, 270}, {10, -10, 315}, {-86, 71, 140}};
		for (int[] c : cases) {
			assertEquals(c[2], ResourceReader.angle(c[0], c[1]));
		}
	}

	@Test
	public void theStoryShowsGlyphByGlyphFasterWhileFireIsHeldAndClosesItself() throws Exception {
		Game.toField();
		Game.press(Canvas.KEY_NUM9);
		assertTrue(MenuScreen.playingStory);
		// The press ran one tick, so five ticks without fire show one glyph.
		Game.tick(4);
		assertEquals(1, Game.menu("charIndex"));
		// While fire is held, each tick shows one glyph, so three ticks take charIndex from 1 to
		// 4.
		Game.hold(Canvas.KEY_NUM5, 3);
		assertEquals(4, Game.menu("charIndex"));
		int ticks = 0;
		Game.keys.keyPressed(Canvas.KEY_NUM5);
		// With fire held, the story must close within 50 ticks. The bound of 100 ends the loop if
		// it doesn't.
		while (MenuScreen.playingStory && ticks < 100) {
			Game.tick(1);
			ticks++;
		}
		Game.keys.keyReleased(Canvas.KEY_NUM5);
		assertFalse(MenuScreen.playingStory);
		assertTrue(ticks < 50);
	}

	@Test
	public void anImageOnlyStoryWaitsForConfirm() {
		Game.toField();
		// The story started with -1, 0 is still playing after 80 ticks and closes only on fire.
		MenuScreen.getInstance().startStory((byte) -1, (byte) 0);
		Game.tick(80);
		assertTrue(MenuScreen.playingStory);
		Game.fire();
		assertFalse(MenuScreen.playingStory);
	}
}
