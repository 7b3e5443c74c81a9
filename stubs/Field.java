import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's field (its world, fights and people), which is outside this part of
 * the program; it is GameState's state 1. Left soft opens the menu, right soft the system menu,
 * 0 shows the quest info until the next key, and 1, 3, 7 and 9 start what the world's people and
 * places start: the shop, the second currency's shop, the world map and the story.
 */
public final class Field {
	private static Field instance;

	public static Field getInstance() {
		if (instance == null) {
			instance = new Field();
		}
		return instance;
	}

	void update() {
		MenuScreen menu = MenuScreen.getInstance();
		if (GameState.showQuestInfo) {
			if (KeyInput.pressedKeys != 0) {
				GameState.showQuestInfo = false;
			}
			return;
		}
		if (KeyInput.isPressed(4096)) {
			menu.refreshAll();
			GameState.getInstance().setState(2);
		} else if (KeyInput.isPressed(8192)) {
			menu.resetCursors();
			GameState.getInstance().setState(3);
		} else if (KeyInput.isPressed(512)) {
			menu.reload();
		} else if (KeyInput.isPressed(32)) {
			menu.openShop(0, 1);
		} else if (KeyInput.isPressed(64)) {
			menu.openShop(1, 2);
		} else if (KeyInput.isPressed(128)) {
			menu.initSelection();
		} else if (KeyInput.isPressed(256)) {
			menu.startStory((byte) 0, (byte) 0);
		}
	}

	/**
	 * The area chosen on the world map becomes the current one.
	 */
	void travel(int area) {
		SkillData.currentArea = area;
	}

	void paint(Graphics g) {
		g.setColor(2968128);
		g.fillRect(-16, -56, 240, 320);
		g.setColor(16777215);
		g.drawString("field stand-in, area " + SkillData.currentArea, 104, 20, Graphics.TOP | Graphics.HCENTER);
		g.drawString("L soft: menu  R soft: system", 104, 50, Graphics.TOP | Graphics.HCENTER);
		g.drawString("0 quest  1 shop  3 soul shop", 104, 70, Graphics.TOP | Graphics.HCENTER);
		g.drawString("7 map  9 story", 104, 90, Graphics.TOP | Graphics.HCENTER);
		MenuScreen.getInstance().paintDetailList(g);
	}
}
