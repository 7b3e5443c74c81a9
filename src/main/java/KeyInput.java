import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's Canvas and its loop. Keys are bits: 1 right, 2 left, 4 down, 8 up, 16 fire (centre
 * key and 5), 32 key 1, 64 key 3, 128 key 7, 256 key 9, 512 key 0, 4096 left soft key, 8192
 * right soft key; 2, 4, 6 and 8 are the directions. Each tick the keys pressed since the last
 * tick become pressedKeys, GameState updates and paints the current part into a 240 x 320 buffer
 * with the origin at (16, 56), and the buffer is shown.
 */
public final class KeyInput extends Canvas implements Runnable {
	private static KeyInput instance;
	public static int pressedKeys;
	private static int heldKeys;
	public static int frameCount;
	private int pendingKeys;
	private int downKeys;
	private Display display;
	private Thread thread;
	private final Image buffer = Image.createImage(240, 320);

	public static KeyInput getInstance() {
		if (instance == null) {
			instance = new KeyInput();
		}
		return instance;
	}

	public static boolean isPressed(int keys) {
		return (pressedKeys & keys) != 0;
	}

	public static boolean isHeld(int keys) {
		return (heldKeys & keys) != 0;
	}

	public void show(Displayable d) {
		display.setCurrent(d);
	}

	public void start(MIDlet midlet) {
		if (thread == null) {
			display = Display.getDisplay(midlet);
			setFullScreenMode(true);
			show(this);
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		thread = null;
	}

	public void run() {
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 0 ? rest : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	synchronized void tick() {
		pressedKeys = pendingKeys;
		pendingKeys = 0;
		heldKeys = downKeys;
		GameState.getInstance().update();
		Graphics g = buffer.getGraphics();
		g.setClip(0, 0, 240, 320);
		g.translate(16, 56);
		GameState.getInstance().paint(g);
		frameCount++;
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected synchronized void keyPressed(int keyCode) {
		int bit = toBit(keyCode);
		pendingKeys |= bit;
		downKeys |= bit;
	}

	protected synchronized void keyReleased(int keyCode) {
		downKeys &= ~toBit(keyCode);
	}

	/**
	 * The key's bit, 0 for a key that the game does not use.
	 */
	int toBit(int keyCode) {
		switch (keyCode) {
			case -6:
				return 4096;
			case -7:
				return 8192;
			case KEY_NUM0:
				return 512;
			case KEY_NUM1:
				return 32;
			case KEY_NUM2:
				return 8;
			case KEY_NUM3:
				return 64;
			case KEY_NUM4:
				return 2;
			case KEY_NUM5:
				return 16;
			case KEY_NUM6:
				return 1;
			case KEY_NUM7:
				return 128;
			case KEY_NUM8:
				return 4;
			case KEY_NUM9:
				return 256;
		}
		try {
			switch (getGameAction(keyCode)) {
				case RIGHT:
					return 1;
				case LEFT:
					return 2;
				case DOWN:
					return 4;
				case UP:
					return 8;
				case FIRE:
					return 16;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}
}
