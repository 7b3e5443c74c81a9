import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: the image path + ".png" and the table file path + ".hy", which holds two
 * tables. frames rows are {source x, source y, width, height, anchor x, anchor y}; actions rows
 * list the frame ids played in turn.
 */
public final class Sprite {
	public int x;
	public int y;
	public int action;
	public int frame;
	public short[][] actions;
	private short[][] frames;
	private Image image;

	public static Sprite load(String path) {
		Sprite sprite = new Sprite();
		sprite.image = ResourceReader.loadImage(path);
		try {
			DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path + ".hy"));
			sprite.frames = ResourceReader.readShortTable(in);
			sprite.actions = ResourceReader.readShortTable(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sprite;
	}

	public void drawFrame(Graphics g, int id, int x, int y) {
		drawFrameTransformed(g, id, x, y, 0);
	}

	/**
	 * transform is a MIDP transform, 0..7 as in javax.microedition.lcdui.game.Sprite.
	 */
	public void drawFrameTransformed(Graphics g, int id, int x, int y, int transform) {
		short[] f = frames[id];
		GraphicsUtil.drawRegion(g, image, f[0], f[1], f[2], f[3], transform, x - f[4], y - f[5],
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the current frame of the current action at (x, y).
	 */
	public void paint(Graphics g) {
		drawFrame(g, actions[action][frame], x, y);
	}

	public void nextFrame() {
		frame = (frame + 1) % actions[action].length;
	}
}
