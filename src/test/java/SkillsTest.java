/*
 * Works the skills tab with level 10 and skill flag 8 set before each test, which lists skills 0,
 * 1, 2 and 4. It checks shortcuts, upgrade costs and messages, and the stat a passive upgrade
 * adds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The skills tab: shortcuts and upgrades.
 */
public class SkillsTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Before
	public void learned() {
		PlayerData.level = 10;
		PlayerData.skillFlags = 8;
	}

	@Test
	public void anActiveSkillGoesOnAShortcutAndAPassiveOneIsRefused() throws Exception {
		// Slot 1 is cleared so that the stored pair shows only what the skill puts there.
		PlayerData.shortcuts[1] = new short[]{0, 0};
		Game.openTab(2);
		Game.left();
		Game.fire();
		Game.right();
		Game.fire();
		assertEquals("设置成功！", Game.message());
		assertArrayEquals(new short[]{8, 0}, PlayerData.shortcuts[1]);
		Game.fire();
		Game.down();
		// Two downs reach the third listed skill, 2, whose shortcut is refused.
		Game.down();
		Game.fire();
		assertEquals("被动技无需设置", Game.message());
		assertEquals(0, Game.menu("subState"));
	}

	@Test
	public void anUpgradeCostsLevelTimesColumnSevenAndTheLevelRisesOnDismissal() throws Exception {
		PlayerData.money = 1000;
		PlayerData.skillLevels[0] = 5;
		PlayerData.skillLevels[1] = 2;
		Game.openTab(2);
		Game.down();
		Game.fire();
		Game.fire();
		assertEquals("技能升级成功", Game.message());
		// Upgrading skill 1 from level 2 costs 2 * 150 = 300, and the money is taken before the
		// level changes.
		assertEquals(1000 - 2 * 150, PlayerData.money);
		assertEquals(2, PlayerData.skillLevels[1]);
		// Dismissing the message is what raises the level.
		Game.fire();
		assertEquals(3, PlayerData.skillLevels[1]);

		Game.up();
		Game.fire();
		// Skill 0 at level 5 is refused and stays at 5.
		assertEquals("该技能已满级", Game.message());
		Game.fire();
		assertEquals(5, PlayerData.skillLevels[0]);

		PlayerData.money = 0;
		Game.down();
		Game.fire();
		Game.fire();
		assertEquals("金钱不足！", Game.message());
		Game.fire();
		assertTrue(ScriptPlayer.getInstance().isRunning());
		assertTrue(GameState.scriptActive);
		Game.press(Game.RIGHT_SOFT);
		Game.tick(1);
		assertFalse(GameState.scriptActive);
		assertEquals(0, Game.menu("subState"));
		assertEquals(3, PlayerData.skillLevels[1]);
	}

	@Test
	public void aPassiveSkillsUpgradeRaisesItsStat() throws Exception {
		PlayerData.money = 1000;
		PlayerData.skillLevels[2] = 1;
		PlayerData.player.recalcStats();
		int defence = PlayerData.player.getStat(1);
		Game.openTab(2);
		Game.down();
		Game.down();
		Game.fire();
		Game.fire();
		Game.fire();
		assertEquals(2, PlayerData.skillLevels[2]);
		// Skill 2's step from level 1 to 2 adds 4 to stat 1.
		assertEquals(defence + 4, PlayerData.player.getStat(1));
	}
}
