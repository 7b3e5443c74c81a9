import javax.microedition.lcdui.Graphics;

/**
 * What the loop runs. States: 0 loading, 1 the field, 2 the in-game menu, 3 the system menu. On
 * the field the story, the world map or the shop runs instead while it is open; a running script
 * takes the keys first, and a message is drawn over the rest.
 */
public final class GameState {
	private static GameState instance;
	public static boolean messageShown;
	public static boolean scriptActive;
	public static boolean shopOpen;
	public static boolean mapOpen;
	public static boolean showQuestInfo;
	/**
	 * {area, type, x, y}; type 1 is drawn on the world map.
	 */
	public static short[][] mapMarkers = new short[][]{
		{1, 1, 256, 1024},
		{2, 0, 512, 512},
		{4, 1, 2048, 3072}
	};
	public static char[][] tips = new char[][]{
		"左软键打开菜单，右软键打开系统菜单。".toCharArray(),
		"数字键0查看当前任务。".toCharArray(),
		"技能可以在技能页升级。".toCharArray()
	};
	public static int tipIndex;
	int state;

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	public void setState(int state) {
		this.state = state;
		markDirty();
	}

	/**
	 * The menu repaints everything on its next paint.
	 */
	public static void markDirty() {
		MenuScreen.needsRedraw = true;
	}

	void update() {
		ScriptPlayer script = ScriptPlayer.getInstance();
		if (script.isRunning()) {
			script.update();
			KeyInput.pressedKeys = 0;
		}
		switch (state) {
			case 0:
				LoadingScreen.update();
				break;
			case 1:
				MenuScreen menu = MenuScreen.getInstance();
				if (MenuScreen.playingStory) {
					menu.updateStory();
				} else if (mapOpen) {
					int area = menu.handleSelectionInput();
					if (area >= 0) {
						Field.getInstance().travel(area);
					}
				} else if (shopOpen) {
					menu.updateShop();
				} else {
					Field.getInstance().update();
				}
				break;
			case 2:
				MenuScreen.getInstance().updateState();
				break;
			case 3:
				MenuScreen.getInstance().handleInput();
				break;
		}
	}

	void paint(Graphics g) {
		switch (state) {
			case 0:
				LoadingScreen.paint(g);
				break;
			case 1:
				MenuScreen menu = MenuScreen.getInstance();
				if (MenuScreen.playingStory) {
					menu.paintStory(g);
				} else if (mapOpen) {
					menu.paintMap(g);
				} else if (shopOpen) {
					menu.paintShop(g);
				} else {
					Field.getInstance().paint(g);
				}
				break;
			case 2:
				MenuScreen.getInstance().paintScreen(g);
				break;
			case 3:
				MenuScreen.getInstance().paintMenu(g);
				break;
		}
		if (scriptActive) {
			ScriptPlayer.getInstance().paint(g);
		}
		if (messageShown) {
			MessageBox.getInstance().paint(g);
		}
	}
}
