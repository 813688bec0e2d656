/*
 * Shows the game's canvas and runs its frame loop on a thread of its own; destroyApp ends that
 * loop by clearing running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and starts its frame loop.
 */
public class Main extends MIDlet {
	public UiCanvas canvas;

	protected void startApp() {
		// A later resume keeps the canvas and thread already running.
		if (this.canvas == null) {
			Display display = Display.getDisplay(this);
			this.canvas = new UiCanvas(this, display);
			display.setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.canvas.running = false;
	}

	public void exit() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
