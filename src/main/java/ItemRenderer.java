import javax.microedition.lcdui.Graphics;

/**
 * Draws the 24 x 24 item icons, and the hint box that shows a found item until it is confirmed.
 * The icon art is a placeholder: each icon is a square of its own flat colour.
 */
public class ItemRenderer {
	public static boolean hintActive;
	public static boolean hintShown;
	public static boolean hintConfirmed;
	public static boolean commandsHidden;
	private static int hintIcon;
	private static int hintY;
	private static int hintBottom;

	// like an image, an icon leaves the colour as it was
	public static void drawItem(Graphics graphics, int icon, int x, int y) {
		int color = graphics.getColor();
		graphics.setColor(icon * 0x2f4d6b | 0x404040);
		graphics.fillRect(x, y, 24, 24);
		graphics.setColor(color);
	}

	/**
	 * The box rises from below the view to 60 px above its bottom. Until it has arrived, no
	 * command confirms it.
	 */
	public static void showHint(int icon, int bottom) {
		hintIcon = icon;
		hintBottom = bottom;
		hintY = bottom;
		hintActive = true;
		hintShown = false;
		hintConfirmed = false;
		commandsHidden = true;
	}

	/**
	 * The top of the box, or -1 while no hint is up.
	 */
	public static int hintTop() {
		return hintActive ? hintY : -1;
	}

	/**
	 * Moves the box 8 px a frame. Returns true on the frame the hint flags change.
	 */
	public static boolean tick() {
		if (!hintActive) {
			return false;
		}
		if (hintConfirmed) {
			hintY += 8;
			if (hintY >= hintBottom) {
				hintActive = false;
				commandsHidden = false;
				return true;
			}
		} else if (!hintShown) {
			hintY -= 8;
			if (hintY <= hintBottom - 60) {
				hintY = hintBottom - 60;
				hintShown = true;
				return true;
			}
		}
		return false;
	}

	public static void paint(Graphics graphics, int width) {
		if (hintActive) {
			graphics.setColor(0xfff8f8de);
			graphics.fillRect(40, hintY, width - 80, 40);
			graphics.setColor(0xff463740);
			graphics.drawRect(40, hintY, width - 81, 39);
			drawItem(graphics, hintIcon, (width >> 1) - 12, hintY + 8);
		}
	}
}
