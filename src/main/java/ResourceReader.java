import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources. A table (.hy) is a big-endian short with the row count, then each
 * row as a short with its length followed by that many shorts; several tables may follow one
 * another in one stream. Images are PNG files named by their path plus ".png".
 */
public final class ResourceReader {
	private ResourceReader() {
	}

	public static short[][] readShortTable(DataInputStream in) throws IOException {
		short[][] table = new short[in.readShort()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new short[in.readShort()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = in.readShort();
			}
		}
		return table;
	}

	/**
	 * Returns null when the image cannot be read.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path + ".png");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The direction of (dx, dy) in whole degrees 0..359 with y pointing down: 0 right, 90 below,
	 * 180 left, 270 above. CLDC has no atan, so the first-quadrant angle is found by comparing
	 * against the tangent of each degree.
	 */
	public static int angle(int dx, int dy) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int a = 0;
		while (a < 90 && ay > ax * Math.tan(Math.toRadians(a + 0.5))) {
			a++;
		}
		if (dx >= 0) {
			return dy >= 0 ? a % 360 : (360 - a) % 360;
		}
		return dy >= 0 ? 180 - a : 180 + a;
	}
}
