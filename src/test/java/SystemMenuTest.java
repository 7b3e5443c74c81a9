/*
 * Runs each system menu check from both openings, the menu's tab and the field's right soft key,
 * reading the open panel from pendingAction or screenId. Saves go to the record store s21 or s22,
 * chosen by SkillData.saveSlot, and are read back with RecordStore. The sound bar is checked on a
 * proxy Player put into RatingBar.target, and help scrolling on HelpData's own screen. The paid
 * entries go through ScriptPlayer's payment script, whose answer Billing.paidAnswer decides.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both system menus: the menu's fifth tab and the field's right soft key. Their entries, from the
 * top: five paid entries, save, the sound level bar, help, and the yes/no to the help screen.
 */
public class SystemMenuTest {
	/**
	 * Each looped test tries the tab first, then the field.
	 */
	private static final boolean[] BOTH = {true, false};

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/**
	 * Opens the system menu from the menu's tab (true) or the field (false) and moves to the entry
	 * at position.
	 */
	private static void open(boolean tab, int position) {
		if (tab) {
			Game.openTab(4);
			assertEquals(5, MenuScreen.getInstance().screenId);
			// Opening from the tab starts no payment script.
			assertFalse(ScriptPlayer.getInstance().isRunning());
		} else {
			Game.toField();
			Game.press(Game.RIGHT_SOFT);
		}
		Game.press(Canvas.KEY_NUM8, position);
	}

	/**
	 * The open panel: pendingAction in the tab, screenId from the field.
	 */
	private static int panel(boolean tab) throws Exception {
		return tab ? Game.menu("pendingAction") : MenuScreen.getInstance().screenId;
	}

	private static void delete(String name) throws Exception {
		// listRecordStores returns null when no store exists, so that case becomes an empty list.
		for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
			if (store.equals(name)) {
				RecordStore.deleteRecordStore(name);
			}
		}
	}

	/**
	 * The area and level at the start of a save's record.
	 */
	private static short[] saved(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		// getRecord hands over the record's bytes, so the store can be closed before they are
		// read.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		return new short[]{in.readShort(), in.readShort()};
	}

	@Test
	public void saveWritesTheGameOnYesOnly() throws Exception {
		for (boolean tab : BOTH) {
			delete("s21");
			SkillData.saveSlot = 0;
			SkillData.currentArea = 2;
			PlayerData.level = 10;
			open(tab, 5);
			Game.fire();
			// Panel 1 is the yes/no. Down then fire answers no and closes it.
			assertEquals(1, panel(tab));
			Game.down();
			Game.fire();
			assertEquals(0, panel(tab));
			Game.fire();
			// Right soft also closes the yes/no.
			Game.press(Game.RIGHT_SOFT);
			assertEquals(0, panel(tab));
			// The cursor is back on yes, so this answer saves.
			Game.fire();
			Game.fire();
			assertEquals("存档成功!", Game.message());
			assertArrayEquals(new short[]{2, 10}, saved("s21"));
			// saveInfo[0] holds 1, then the area and the level.
			assertArrayEquals(new short[]{1, 2, 10}, SkillData.saveInfo[0]);
			Game.fire();
			assertEquals(0, panel(tab));
		}
		SkillData.saveInfo[0] = new short[3];
		// init reads saveInfo back from the store, restoring the cleared entry.
		SkillData.init();
		assertArrayEquals(new short[]{1, 2, 10}, SkillData.saveInfo[0]);
	}

	@Test
	public void slotOneSavesToS22AndABrokenStoreFails() throws Exception {
		delete("s22");
		SkillData.saveSlot = 1;
		SkillData.currentArea = 4;
		open(false, 5);
		Game.fire();
		Game.fire();
		assertEquals("存档成功!", Game.message());
		assertArrayEquals(new short[]{4, (short) PlayerData.level}, saved("s22"));
		Game.fire();

		delete("s21");
		// Adding two records and deleting the first leaves s21 without record 1, so saving into
		// slot 0 fails.
		RecordStore store = RecordStore.openRecordStore("s21", true);
		store.addRecord(new byte[1], 0, 1);
		store.addRecord(new byte[1], 0, 1);
		store.deleteRecord(1);
		store.closeRecordStore();
		SkillData.saveSlot = 0;
		// The save entry is still selected after the slot-1 save, so two fires save again.
		Game.fire();
		Game.fire();
		assertEquals("存档失败!", Game.message());
		// Slot 0 is set back for the other tests.
		SkillData.saveSlot = 0;
	}

	@Test
	public void theLevelBarStaysWithinZeroToEightAndSetsTheVolume() throws Exception {
		Player music = RatingBar.target;
		// The real player is put back at the end.
		RatingBar.target = recordingPlayer();
		for (boolean tab : BOTH) {
			RatingBar.level = 7;
			open(tab, 6);
			Game.fire();
			assertEquals(2, panel(tab));
			// From 7, two rights stop at 8, which sets volume 100. Nine lefts stop at 0, volume 0.
			Game.right();
			Game.right();
			assertEquals(8, RatingBar.level);
			assertEquals(100, volume[0]);
			Game.press(Canvas.KEY_NUM4, 9);
			assertEquals(0, RatingBar.level);
			assertEquals(0, volume[0]);
			Game.press(Game.RIGHT_SOFT);
			assertEquals(0, panel(tab));
		}
		RatingBar.target = music;
	}

	/**
	 * MicroEmulator's MIDI player ignores its volume, so the bar is applied to a player that
	 * keeps the level it is given.
	 */
	private static final int[] volume = new int[1];

	private static Player recordingPlayer() {
		// The control keeps each setLevel argument and answers every int-returning call, getLevel
		// among them, with it. Other calls get null.
		InvocationHandler control = (proxy, method, args) -> {
			if (method.getName().equals("setLevel")) {
				volume[0] = (Integer) args[0];
			}
			return method.getReturnType() == int.class ? Integer.valueOf(volume[0]) : null;
		};
		Object volumeControl = Proxy.newProxyInstance(SystemMenuTest.class.getClassLoader(),
				new Class<?>[]{VolumeControl.class}, control);
		// The player answers every getControl with the same volume control, whatever type is asked
		// for.
		return (Player) Proxy.newProxyInstance(SystemMenuTest.class.getClassLoader(), new Class<?>[]{Player.class},
				(proxy, method, args) -> method.getName().equals("getControl") ? volumeControl : null);
	}

	@Test
	public void helpScrollsToItsLastPage() throws Exception {
		for (boolean tab : BOTH) {
			open(tab, 7);
			Game.fire();
			assertEquals(3, panel(tab));
			// Thirty downs stop subCursor at 21, and one up brings it to 20.
			Game.press(Canvas.KEY_NUM8, 30);
			assertEquals(26 - 5, Game.menu("subCursor"));
			Game.up();
			assertEquals(20, Game.menu("subCursor"));
			Game.press(Game.RIGHT_SOFT);
			assertEquals(0, panel(tab));
		}
	}

	@Test
	public void entryFoursYesShowsTheHelpScreenAndNoReturns() throws Exception {
		for (boolean tab : BOTH) {
			open(tab, 8);
			// Position 8 opens the yes/no, panel 4. Yes replaces the game's canvas with HelpData's
			// screen.
			Game.fire();
			assertEquals(4, panel(tab));
			Game.fire();
			Display display = (Display) Game.value(Game.keys, "display");
			HelpData help = HelpData.getInstance();
			assertShown(help, display);
			// Keys go straight to HelpData, not through ticks. Twenty downs stop its index at
			// lines.length - 5.
			for (int i = 0; i < 20; i++) {
				help.keyPressed(Canvas.KEY_NUM8);
			}
			assertEquals(HelpData.lines.length - 5, Game.value(help, "index"));
			// Right soft gives the display back to the game canvas, where the yes/no is still
			// open. Down and fire answer no.
			help.keyPressed(Game.RIGHT_SOFT);
			assertShown(Game.keys, display);
			Game.down();
			Game.fire();
			assertEquals(0, panel(tab));
		}
	}

	/**
	 * The host changes the shown screen on its own thread.
	 */
	private static void assertShown(Object screen, Display display) throws Exception {
		// Waits at most 100 times 10 ms.
		for (int i = 0; i < 100 && display.getCurrent() != screen; i++) {
			Thread.sleep(10);
		}
		assertSame(screen, display.getCurrent());
	}

	@Test
	public void eachPaidEntryGetsTheUnpaidAnswer() throws Exception {
		for (boolean tab : BOTH) {
			for (int position = 0; position < 5; position++) {
				PlayerData.money = 100;
				open(tab, position);
				Game.fire();
				// Each paid entry opens panel 5 and starts the payment script. With the unpaid
				// answer, fire brings the failure message and the money stays at 100.
				assertEquals(5, panel(tab));
				assertTrue(ScriptPlayer.getInstance().isRunning());
				Game.fire();
				assertEquals("购买失败！", Game.message());
				Game.fire();
				Game.tick(1);
				assertEquals(0, panel(tab));
				assertEquals(100, PlayerData.money);
			}
		}
		// Picking the script's second option closes it with no message.
		open(false, 0);
		Game.fire();
		Game.down();
		Game.fire();
		assertFalse(GameState.messageShown);
		Game.tick(1);
		assertEquals(0, panel(false));
	}

	@Test
	public void aPaidAnswerGivesWhatWasOffered() throws Exception {
		// The finally puts the unpaid answer back so that other tests keep it.
		Billing.paidAnswer = true;
		try {
			PlayerData.money = 0;
			PlayerData.skillFlags = 8;
			int souls = PlayerData.countItem(5, 4);
			for (int position = 0; position < 3; position++) {
				open(false, position);
				Game.fire();
				Game.fire();
				assertEquals("购买成功！", Game.message());
				Game.fire();
			}
			// The first three field entries give 5000 money, 50 of item (5, 4) and skill flag bit
			// 16.
			assertEquals(5000, PlayerData.money);
			assertEquals(souls + 50, PlayerData.countItem(5, 4));
			assertEquals(8 | 16, PlayerData.skillFlags);
		} finally {
			Billing.paidAnswer = false;
		}
	}
}
