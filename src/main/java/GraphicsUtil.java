import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Text is drawn from the glyph font /u/f, a 16-column sheet of 12 x 12 cells in
 * which glyph n is cell n and every opaque pixel takes the text colour. Numbers and symbols use
 * the phone font. Every int anchor is a Graphics anchor, where 0 means top left.
 */
public final class GraphicsUtil {
	private static final int GLYPH_SIZE = 12;
	private static final int GLYPH_COLUMNS = 16;
	/**
	 * Text colours 0 and 1; colour -1 keeps the Graphics colour.
	 */
	private static final int textColors[] = new int[]{
		16705972, 6965292
	};
	/**
	 * Symbols 0..4: plus, minus, the ratio's slash, times and percent.
	 */
	private static final String symbols = "+-/x%";
	private static Image font;
	private static final int glyphPixels[] = new int[GLYPH_SIZE * GLYPH_SIZE];
	private static boolean clipEnabled;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;

	private GraphicsUtil() {
	}

	/**
	 * align 0 puts the text's top left at (x, y), 2 centres it on x and 3 centres it on (x, y).
	 */
	public static void drawText(Graphics g, short[] glyphs, int color, int x, int y, int align) {
		if (align == 2 || align == 3) {
			x -= glyphs.length * GLYPH_SIZE / 2;
		}
		if (align == 3) {
			y -= GLYPH_SIZE / 2;
		}
		for (int i = 0; i < glyphs.length; i++) {
			drawGlyph(g, glyphs[i], color, x + i * GLYPH_SIZE, y);
		}
	}

	public static void drawGlyph(Graphics g, short glyph, int color, int x, int y) {
		if (font == null) {
			font = ResourceReader.loadImage("/u/f");
		}
		int rgb = 0xff000000 | (color < 0 ? g.getColor() : textColors[color]);
		font.getRGB(glyphPixels, 0, GLYPH_SIZE, glyph % GLYPH_COLUMNS * GLYPH_SIZE,
				glyph / GLYPH_COLUMNS * GLYPH_SIZE, GLYPH_SIZE, GLYPH_SIZE);
		for (int i = 0; i < glyphPixels.length; i++) {
			glyphPixels[i] = (glyphPixels[i] >>> 24) == 0 ? 0 : rgb;
		}
		g.drawImage(Image.createRGBImage(glyphPixels, GLYPH_SIZE, GLYPH_SIZE, true), x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * style is the digit set of the original art; the phone font has one, so it is not used.
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int style, int anchor) {
		place(g, String.valueOf(value), x, y, anchor);
	}

	/**
	 * Centred on (x, y). Type 2 is a percentage: the value alone, which the caller follows with
	 * the percent symbol; the other types draw value/max.
	 */
	public static void drawRatio(Graphics g, int value, int max, int x, int y, int type) {
		place(g, type == 2 ? String.valueOf(value) : value + "/" + max, x, y,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawSymbol(Graphics g, int symbol, int x, int y, int style, int anchor) {
		place(g, symbols.substring(symbol, symbol + 1), x, y, anchor);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		place(g, text, x, y, anchor);
	}

	/**
	 * Graphics.drawString refuses VCENTER, so the anchor is worked out here.
	 */
	private static void place(Graphics g, String text, int x, int y, int anchor) {
		Font f = g.getFont();
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= f.stringWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= f.stringWidth(text);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= f.getHeight() / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= f.getHeight();
		}
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
		drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Draws part of an image with a MIDP transform; while the clip is enabled the drawing keeps
	 * inside the clip rectangle.
	 */
	public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height,
								  int transform, int x, int y, int anchor) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (clipEnabled) {
			g.clipRect(clipX, clipY, clipWidth, clipHeight);
		}
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
		g.setClip(cx, cy, cw, ch);
	}

	public static void setClipEnabled(boolean enabled) {
		clipEnabled = enabled;
	}

	public static void setClipRect(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}
}
