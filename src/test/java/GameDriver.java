import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless emulator and drives its canvas by keys, the way a
 * player does.
 */
public class GameDriver {
	static final int LEFT_SOFTKEY = -6;
	static final int RIGHT_SOFTKEY = -7;
	static UiCanvas canvas;

	/**
	 * With fresh the record store is cleared first, as on a new phone.
	 */
	static UiCanvas start(boolean fresh) {
		if (fresh) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		MIDlet previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "Main" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof UiCanvas);
		canvas = (UiCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		return canvas;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static int key(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/**
	 * Waits until the screen takes keys, presses one and waits for the frame that takes it.
	 */
	static void press(int keyCode) {
		waitFor(() -> canvas.commandsReady && !canvas.isTransitioning());
		canvas.keyPressed(keyCode);
		waitFor(() -> canvas.pressedKey == 0);
	}

	static void waitForState(int state) {
		waitFor(() -> canvas.state == state && canvas.commandsReady && !canvas.isTransitioning());
	}

	/**
	 * A first start through the language menu, the splashes and the title to the main menu.
	 */
	static UiCanvas mainMenu(int language) {
		start(true);
		waitForState(50);
		for (int index = 0; index < language; index++) {
			press(key(Canvas.DOWN));
		}
		press(key(Canvas.FIRE));
		waitForState(91);
		press(key(Canvas.FIRE));
		waitFor(() -> canvas.state == 50 && canvas.menuId == 0 && canvas.commandsReady);
		return canvas;
	}

	/**
	 * Moves the cursor to a menu item and selects it with the left softkey.
	 */
	static void select(int item) {
		int index = 0;
		while (canvas.menuItems[index] != item) {
			index++;
			assertTrue("no item " + item, index < canvas.itemCount);
		}
		while (canvas.selectedIndex != index) {
			press(key(Canvas.DOWN));
		}
		press(LEFT_SOFTKEY);
	}

	static UiCanvas newGame() {
		mainMenu(0);
		select(2);
		waitForState(0);
		return canvas;
	}

	/**
	 * Walks through the doors on the given sides, 0 up, 1 down, 2 right, 3 left.
	 */
	static void walk(int... sides) {
		int[] actions = { Canvas.UP, Canvas.DOWN, Canvas.RIGHT, Canvas.LEFT };
		for (int side : sides) {
			press(key(actions[side]));
			waitFor(() -> canvas.targetRoom < 0);
			waitForState(0);
		}
	}
}
