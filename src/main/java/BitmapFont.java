import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font of Latin-1 glyphs, characters 32 to 255, in 16 columns of cells. The file holds the cell
 * height, one width byte per character and then the glyph image.
 */
public class BitmapFont {
	private static final int CELL_WIDTH = 9;
	public int height;
	public int lineHeight;
	private byte[] widths = new byte[224];
	private Image glyphs;

	public BitmapFont(String path) {
		try {
			byte[] data = BaseCanvas.readAll(this.getClass().getResourceAsStream(path));
			this.height = data[0];
			System.arraycopy(data, 1, this.widths, 0, 224);
			this.glyphs = Image.createImage(data, 225, data.length - 225);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.lineHeight = this.height + 2;
	}

	private int charIndex(char c) {
		return c < 32 || c > 255 ? '?' - 32 : c - 32;
	}

	public final int stringWidth(String s) {
		int width = 0;
		for (int index = 0; index < s.length(); index++) {
			width += this.widths[this.charIndex(s.charAt(index))];
		}
		return width;
	}

	public final int linesHeight(int lines) {
		return lines * this.lineHeight;
	}

	/**
	 * Anchors as in Graphics: HCENTER or RIGHT shift left by the width, VCENTER or BOTTOM up by
	 * the height.
	 */
	public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= this.stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= this.stringWidth(s);
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		}
		for (int index = 0; index < s.length(); index++) {
			int glyph = this.charIndex(s.charAt(index));
			graphics.drawRegion(this.glyphs, (glyph & 15) * CELL_WIDTH, (glyph >> 4) * this.height, CELL_WIDTH,
					this.height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += this.widths[glyph];
		}
	}
}
