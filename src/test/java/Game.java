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

	static int key(int gameAction) {
		return keys.getKeyCode(gameAction);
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
