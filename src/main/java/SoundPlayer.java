import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The scene of the current room, and the speakers' voices. The room art is a placeholder: a flat
 * floor inside walls with gaps for the doors, and what the room holds as an item square.
 */
public class SoundPlayer implements Runnable {
	private static final int[] contentIcons = { -1, 60, 61, 62, 63, 64, 65 };
	private static UiCanvas canvas;
	static int voice = -1;
	private static boolean speaking;
	public int heroId = 10;

	public SoundPlayer(UiCanvas canvas) {
		SoundPlayer.canvas = canvas;
	}

	/**
	 * A speaker's voice sounds, a tone a few times a second, until -1 stops it. Silent while the
	 * sound is off.
	 */
	public static void setVoice(int speaker) {
		voice = canvas.soundOn ? speaker : -1;
		if (voice >= 0 && !speaking) {
			speaking = true;
			new Thread(canvas.scene).start();
		}
	}

	public void run() {
		while (voice >= 0) {
			try {
				Manager.playTone(72 + voice, 60, 60);
				Thread.sleep(90);
			} catch (Exception e) {
				break;
			}
		}
		speaking = false;
	}

	public void paint(Graphics graphics) {
		int width = canvas.width;
		int height = canvas.viewHeight;
		int cell = canvas.roomY * 7 + canvas.roomX;
		int walls = MenuScreen.mapCells[cell];
		int data = canvas.roomData[canvas.currentRoom];
		graphics.setColor(0x5a4a3a);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0x9a8a6a);
		graphics.fillRect(16, 16, width - 32, height - 32);
		// door gaps, 48 px wide, in the middle of each side that has a door
		graphics.setColor(0x2a2a2a);
		for (int side = 0; side < 4; side++) {
			if ((walls & 1 << side) != 0) {
				int dx = MenuScreen.DIR_X[side];
				int dy = MenuScreen.DIR_Y[side];
				int x = dx == 0 ? (width >> 1) - 24 : dx > 0 ? width - 16 : 0;
				int y = dy == 0 ? (height >> 1) - 24 : dy > 0 ? height - 16 : 0;
				graphics.fillRect(x, y, dx == 0 ? 48 : 16, dy == 0 ? 48 : 16);
			}
		}
		int icon = contentIcons[data >> 8 & 0xff];
		if (icon >= 0) {
			ItemRenderer.drawItem(graphics, icon, (width >> 1) - 12, (height >> 1) - 12);
		}
		// the marker stands over a person not yet talked to, an unopened chest or an unreached goal
		boolean toDo = (walls & 0x10) != 0 && !canvas.roomFlag(canvas.currentRoom, 24)
				|| (walls & 0x20) != 0 && !canvas.roomFlag(canvas.currentRoom, 23)
				|| (walls & 0x40) != 0 && !canvas.levelFlag(canvas.level);
		if (toDo) {
			canvas.drawMarker(graphics, width >> 1, (height >> 1) - 16);
		}
	}
}
