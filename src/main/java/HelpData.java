import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The help on the menus, a screen of its own drawn by MenuScreen.paintHelpLinesAlt, five lines at
 * a time: up and down scroll it, the right soft key goes back to the game. titles are glyph
 * numbers; titles[4] is this screen's.
 */
public final class HelpData extends Canvas {
	private static HelpData instance;
	public static final String lines[] = new String[]{
		"<菜单",
		"说明>",
		"",
		"属性:",
		"人物属性",
		"",
		"物品:",
		"装备/使用",
		"快捷栏/出售",
		"",
		"技能:",
		"快捷栏/升级",
		"",
		"任务:",
		"当前任务",
		"",
		"系统:",
		"存档/音量"
	};
	public static final short titles[][] = new short[][]{
		{600, 601}, {602, 603}, {604, 605}, {606, 607}, {608, 609, 610, 611}
	};
	private int index;

	public static HelpData getInstance() {
		if (instance == null) {
			instance = new HelpData();
			instance.setFullScreenMode(true);
		}
		return instance;
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.translate(16, 56);
		MenuScreen.getInstance().paintHelpLinesAlt(g, index);
		g.translate(-16, -56);
	}

	protected void keyPressed(int keyCode) {
		int key = KeyInput.getInstance().toBit(keyCode);
		if (key == 8192) {
			KeyInput.getInstance().show(KeyInput.getInstance());
			return;
		}
		if (key == 8 && index > 0) {
			index--;
		} else if (key == 4 && index < lines.length - 5) {
			index++;
		}
		repaint();
	}
}
