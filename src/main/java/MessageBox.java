import javax.microedition.lcdui.Graphics;

/**
 * A short message over the current screen until it is dismissed.
 */
public final class MessageBox {
	private static MessageBox instance;
	private char[] text;

	public static MessageBox getInstance() {
		if (instance == null) {
			instance = new MessageBox();
		}
		return instance;
	}

	/**
	 * kind is the box style of the original art; there is one box here.
	 */
	public void show(int kind, char[] text) {
		this.text = text;
		GameState.messageShown = true;
	}

	/**
	 * Either soft key or fire dismisses the message.
	 */
	public void update() {
		if (KeyInput.isPressed(12304)) {
			GameState.messageShown = false;
		}
	}

	void paint(Graphics g) {
		MenuScreen.getInstance().drawFrameType(g, 12, 34, 80, 140, 44);
		g.setColor(16777215);
		g.drawChars(text, 0, text.length, 104, 92, Graphics.TOP | Graphics.HCENTER);
	}
}
