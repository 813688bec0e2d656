/*
 * Finds a frame's cell from its index: frame % columns picks the column, frame / columns the row.
 * With 4 columns of 16 px, frame 6 starts at x 32, y 16.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Equal frames cut from one image, left to right and then row by row.
 */
public class SpriteSheet {
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;

	public SpriteSheet(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		// Pixels past the last whole frame are never drawn.
		this.columns = image.getWidth() / frameWidth;
	}

	public final void drawFrame(Graphics graphics, int x, int y, int frame) {
		this.drawFrame(graphics, x, y, frame, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawFrame(Graphics graphics, int x, int y, int frame, int anchor) {
		graphics.drawRegion(this.image, frame % this.columns * this.frameWidth,
				frame / this.columns * this.frameHeight, this.frameWidth, this.frameHeight, Sprite.TRANS_NONE, x, y,
				anchor);
	}
}
