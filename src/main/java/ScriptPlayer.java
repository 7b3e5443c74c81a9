import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the game's scripts, tables read from /s/sys.hy (systemScript) and /s/pay.hy
 * (paymentScript). start begins at row entry; a row is one step:
 * <ul>
 * <li>empty: the script ends;</li>
 * <li>{1, n, row 0, ..., row n - 1}: goes on at the row picked by the argument (ends when the
 * argument is n or more);</li>
 * <li>{2, price, kind, a, b, c}: offers, for a payment of price to the billing service, kind 1
 * money a, kind 2 item (a, b) times c, or kind 3 bit a of PlayerData.skillFlags. Up and down pick
 * yes or no; yes asks the billing service and shows its answer, and the script ends when the
 * message is dismissed; no or back end it at once.</li>
 * </ul>
 */
public final class ScriptPlayer {
	private static ScriptPlayer instance;
	public static short[][] systemScript;
	public static short[][] paymentScript;
	private short[] offer;
	private int choice;

	public static ScriptPlayer getInstance() {
		if (instance == null) {
			instance = new ScriptPlayer();
			systemScript = load("/s/sys.hy");
			paymentScript = load("/s/pay.hy");
		}
		return instance;
	}

	private static short[][] load(String path) {
		try {
			DataInputStream in = new DataInputStream(ScriptPlayer.class.getResourceAsStream(path));
			short[][] script = ResourceReader.readShortTable(in);
			in.close();
			return script;
		} catch (IOException e) {
			e.printStackTrace();
			return new short[0][];
		}
	}

	public void start(short[][] script, int entry, int arg) {
		short[] row = script[entry];
		while (row.length > 0 && row[0] == 1) {
			row = arg < row[1] ? script[row[2 + arg]] : new short[0];
		}
		offer = row.length > 0 ? row : null;
		choice = 0;
	}

	public boolean isRunning() {
		return offer != null;
	}

	void update() {
		if (GameState.messageShown) {
			MessageBox.getInstance().update();
			if (!GameState.messageShown) {
				offer = null;
			}
			return;
		}
		if (KeyInput.isPressed(8)) {
			choice = 0;
		} else if (KeyInput.isPressed(4)) {
			choice = 1;
		} else if (KeyInput.isPressed(4112)) {
			if (choice == 0) {
				pay();
			} else {
				offer = null;
			}
		} else if (KeyInput.isPressed(8192)) {
			offer = null;
		}
	}

	private void pay() {
		if (!Billing.pay(offer[1])) {
			MessageBox.getInstance().show(5, "购买失败！".toCharArray());
			return;
		}
		switch (offer[2]) {
			case 1:
				PlayerData.addMoney(offer[3]);
				break;
			case 2:
				PlayerData.getInstance().addItem(UnitStats.createItem(offer[3], offer[4], offer[5]));
				break;
			case 3:
				PlayerData.skillFlags |= 1 << offer[3];
				break;
		}
		MessageBox.getInstance().show(5, "购买成功！".toCharArray());
	}

	/**
	 * The offer above a titled yes/no; nothing once the answer is shown.
	 */
	public void paint(Graphics g) {
		if (offer == null || GameState.messageShown) {
			return;
		}
		MenuScreen menu = MenuScreen.getInstance();
		menu.drawFrameType(g, 12, 34, 8, 140, 48);
		switch (offer[2]) {
			case 1:
				MenuScreen.uiAnimation.drawFrameTransformed(g, 21, 81, 32, 0);
				g.setColor(16777215);
				GraphicsUtil.drawNumber(g, offer[3], 104, 32, 1, 6);
				break;
			case 2:
				menu.drawUnitInfo(g, offer[3], offer[4], 50, 20, offer[5], 0);
				break;
			case 3:
				for (int i = 0; i < SkillData.skills.length; i++) {
					if (SkillData.skills[i][1] == -offer[3]) {
						g.setColor(16777215);
						GraphicsUtil.drawText(g, SkillData.skillNames[i], -1, 104, 32, 3);
					}
				}
				break;
		}
		menu.paintSubScreen(g, 2, choice);
		g.setColor(16705972);
		GraphicsUtil.drawNumber(g, offer[1], 104, 140, 1, 17);
	}
}
