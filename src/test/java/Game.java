import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/**
 * Starts the game once per JVM as the phone does, through the MIDlet in MicroEmulator's headless
 * host, then stops its loop so that a test runs the ticks itself, pressing keys through the
 * Canvas between them.
 */
final class Game {
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static KeyInput keys;
	/**
	 * GameState's state when the start's loop was stopped.
	 */
	static int startedState;

	private Game() {
	}

	static synchronized void start() throws Exception {
		if (keys != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
		keys = KeyInput.getInstance();
		long end = System.currentTimeMillis() + 20000;
		while (GameState.getInstance().state != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		keys.stop();
		Thread.sleep(300);
		startedState = GameState.getInstance().state;
	}

	static void tick(int count) {
		for (int i = 0; i < count; i++) {
			keys.tick();
		}
	}

	/**
	 * Presses and releases a key, then runs one tick.
	 */
	static void press(int keyCode) {
		keys.keyPressed(keyCode);
		keys.keyReleased(keyCode);
		keys.tick();
	}

	static void press(int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/**
	 * Holds a key down for the given ticks.
	 */
	static void hold(int keyCode, int ticks) {
		keys.keyPressed(keyCode);
		tick(ticks);
		keys.keyReleased(keyCode);
	}

	/**
	 * A private int of MenuScreen, such as its subState or cursor.
	 */
	static int menu(String name) throws Exception {
		return ((Number) value(MenuScreen.getInstance(), name)).intValue();
	}

	static Object value(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * The pixels of the screen that the last tick painted.
	 */
	static int[] screen() throws Exception {
		javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image) value(keys, "buffer");
		int[] pixels = new int[240 * 320];
		buffer.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		return pixels;
	}

	static String message() throws Exception {
		assertTrue("a message is shown", GameState.messageShown);
		return new String((char[]) value(MessageBox.getInstance(), "text"));
	}

	/**
	 * Back on the field with nothing open.
	 */
	static void toField() {
		GameState.messageShown = false;
		GameState.scriptActive = false;
		GameState.shopOpen = false;
		GameState.mapOpen = false;
		GameState.showQuestInfo = false;
		MenuScreen.playingStory = false;
		ScriptPlayer.getInstance().start(ScriptPlayer.paymentScript, 0, 0);
		GameState.getInstance().setState(1);
		tick(1);
	}

	/**
	 * Opens the in-game menu from the field and waits for the tab bar.
	 */
	static void openMenu() {
		toField();
		press(LEFT_SOFT);
		for (int i = 0; i < 50 && MenuScreen.getInstance().screenId != 0; i++) {
			tick(1);
		}
		assertEquals(0, MenuScreen.getInstance().screenId);
	}

	/**
	 * Opens tab 0..4 of the menu: stats, items, skills, quests, system.
	 */
	static void openTab(int tab) {
		openMenu();
		press(Canvas.KEY_NUM6, tab);
		fire();
	}

	static void up() {
		press(Canvas.KEY_NUM2);
	}

	static void down() {
		press(Canvas.KEY_NUM8);
	}

	static void left() {
		press(Canvas.KEY_NUM4);
	}

	static void right() {
		press(Canvas.KEY_NUM6);
	}

	static void fire() {
		press(Canvas.KEY_NUM5);
	}
}
