import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The loading, one step a tick, each shown by MenuScreen.paintLoading with its percentage; then
 * the field. charWidth and lineHeight are the phone font's.
 */
public final class LoadingScreen {
	public static int charWidth;
	public static int lineHeight;
	private static final int STEPS = 4;
	private static int step;

	private LoadingScreen() {
	}

	static void update() {
		switch (step) {
			case 0:
				Font font = Font.getDefaultFont();
				charWidth = font.charWidth('中');
				lineHeight = font.getHeight();
				GameState.tipIndex = Math.abs(new Random().nextInt()) % GameState.tips.length;
				break;
			case 1:
				PlayerData.getInstance();
				break;
			case 2:
				MenuScreen.getInstance();
				break;
			case 3:
				startMusic();
				break;
			default:
				GameState.getInstance().setState(1);
				return;
		}
		step++;
	}

	static void paint(Graphics g) {
		MenuScreen.paintLoading(g, step * 100 / STEPS);
	}

	/**
	 * The game's music player is what the system menu's level bar controls.
	 */
	private static void startMusic() {
		try {
			Player player = Manager.createPlayer(LoadingScreen.class.getResourceAsStream("/m/bg.mid"),
					"audio/midi");
			player.realize();
			player.setLoopCount(-1);
			RatingBar.target = player;
			RatingBar.apply(player);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
