import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Square tiles side by side in one image, path + ".png"; the tile size is the image height.
 */
public final class SpriteSheet {
	private Image image;
	private int size;

	public static SpriteSheet load(String path) {
		SpriteSheet sheet = new SpriteSheet();
		sheet.image = ResourceReader.loadImage(path);
		sheet.size = sheet.image.getHeight();
		return sheet;
	}

	/**
	 * Draws the tile centred on (x, y).
	 */
	public void drawTile(Graphics g, int tile, int x, int y) {
		GraphicsUtil.drawRegion(g, image, tile * size, 0, size, size, 0, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}
}
