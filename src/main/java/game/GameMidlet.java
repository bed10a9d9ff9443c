package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Setup runs once, in the constructor; startApp is empty, so resuming after a pause is left to the
 * canvas.
 */
public class GameMidlet extends MIDlet {
	// Entry point for the MIDlet
	private MainCanvas canvas;

	public GameMidlet() {
		Display.getDisplay(this);

		// Create the game canvas and set it as the active display
		canvas = new MainCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean forced) {
		// Music is stopped only when it is enabled, whether the app is being quit or destroyed.
		if (canvas.engine.musicEnabled) {
			canvas.engine.stopMusic();
		}
	}

	public void pauseApp() {
		// The tests expect a pause during play to move to state 10 and stop the music.
		canvas.hideNotify();
	}

	/**
	 * Does the same cleanup as a system destroy before telling the platform the MIDlet has ended.
	 */
	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	public void startApp() {
	}
}
