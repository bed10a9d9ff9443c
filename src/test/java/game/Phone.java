package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs the MIDlet in MicroEmulator's headless runner inside the test JVM and acts as the host does:
 * key events on the canvas, pauseApp, and polling for the state the game thread reaches.
 */
final class Phone {
	/**
	 * Key codes as the emulator sends them; STAR is the '*' character, 42.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, STAR = 42;

	static GameMidlet midlet;
	static MainCanvas canvas;
	/** What the host was asked to show, such as a platform request's URL. */
	static final List<String> hostMessages = new Vector<String>();

	private Phone() {
	}

	/** Starts the MIDlet; with skipSplash the splash flags are set as after a first splash. */
	static void boot(boolean skipSplash) throws Exception {
		if (skipSplash) {
			// These are static, so they must be set before the MIDlet starts.
			for (String flag : new String[] { "showingLogo", "showingSoundAsk", "animating" })
				set(SplashScreen.class, flag, false);
		}
		Message.addListener((level, title, text, error) -> hostMessages.add(text));
		// The system class loader makes the game's classes the same ones the tests reach by
		// reflection.
		Headless.main(new String[] { "--usesystemclassloader", "game.GameMidlet" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (MainCanvas) get(midlet, "canvas");
		if (skipSplash)
			waitFor(() -> canvas.state == 1);
	}

	/** The splash as a player sees it: logo, sound question answered with soundKey, intro, menu. */
	static void start(int soundKey) throws Exception {
		boot(false);
		waitFor(() -> canvas.state == 4 && (Boolean) get(SplashScreen.class, "showingLogo"));
		paint();
		press(RIGHT_SOFT);
		assertTrue("keys wait for the logo to go", canvas.soundOn);
		waitFor(() -> !(Boolean) get(SplashScreen.class, "showingLogo"));
		assertTrue((Boolean) get(SplashScreen.class, "showingSoundAsk"));
		paint();
		press(soundKey);
		assertFalse((Boolean) get(SplashScreen.class, "showingSoundAsk"));
		waitFor(() -> (Integer) get(SplashScreen.class, "sceneIndex") > 2);
		paint();
		waitFor(() -> canvas.state == 1);
		paint();
	}

	static void press(int key) {
		press(key, () -> true);
	}

	/** Holds the key until the game has seen it, as a player's finger does. */
	static void press(int key, BooleanSupplier seen) {
		canvas.keyPressed(key);
		waitFor(seen);
		canvas.keyReleased(key);
	}

	static void menuTo(int item) {
		MainMenu menu = menu();
		// An index that never comes round keeps pressing forever.
		while (menu.selectedIndex != item)
			press(DOWN);
	}

	/** Fire opens the chosen screen, which paints; the right soft key returns to the menu. */
	static void openAndCancel(int expectedScreen) {
		press(FIRE);
		assertEquals(expectedScreen, screen());
		paint();
		press(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	/** From play, through the in-game menu's "back to main menu" and its confirmation. */
	static void backToMainMenu() {
		press(STAR, () -> canvas.state == 0);
		press(UP);
		press(UP);
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(1, canvas.state);
	}

	static MainMenu menu() {
		return (MainMenu) get(canvas, "menuScreen");
	}

	static int screen() {
		return (Integer) get(menu(), "screen");
	}

	static Board board() {
		return canvas.board;
	}

	/** Waits for play at the start of a level, with the intro sweep over. */
	static Board playing() {
		waitFor(() -> canvas.state == 3 && board() != null && !(Boolean) get(board(), "clearingAnim"));
		paint();
		return board();
	}

	/** Pauses play through the host, and waits until the board's updates have stopped. */
	static Board freeze() {
		Board board = board();
		midlet.pauseApp();
		int last;
		do {
			// dropTimer holding still across two reads 100 ms apart shows the board thread has
			// stopped.
			last = (Integer) get(board, "dropTimer");
			sleep(100);
		} while (last != (Integer) get(board, "dropTimer"));
		return board;
	}

	static void resume() {
		press(STAR);
		assertEquals(3, canvas.state);
	}

	/** Empties the board through its own removePiece, and stops the auto-drop. */
	static void clear(Board board) {
		int[] types = (int[]) get(board, "cellType");
		for (int i = 0; i < types.length; i++)
			call(board, "removePiece", i);
		set(board, "dropCountdown", 100000);
		set(board, "dropTimer", 0);
	}

	static void place(Board board, int row, int col, int type) {
		call(board, "placePiece", row, col, type);
	}

	static boolean occupied(Board board, int row, int col) {
		return ((boolean[][]) get(board, "occupied"))[row][col];
	}

	static int color(Board board, int row, int col) {
		return ((int[][]) get(board, "colorGrid"))[row][col];
	}

	static int musicState() {
		Player player = (Player) get(canvas.engine, "musicPlayer");
		// A missing player counts as unrealized.
		return player == null ? Player.UNREALIZED : player.getState();
	}

	/** Paints the canvas as the host does, so a screen that throws while painting fails. */
	static void paint() {
		canvas.paint(Image.createImage(176, 208).getGraphics());
	}

	static boolean ended() {
		// destroyed belongs to a superclass of the MIDlet and is found by the superclass walk in
		// field.
		return (Boolean) get(midlet, "destroyed");
	}

	static void waitFor(BooleanSupplier condition) {
		// Up to 30 seconds, polling every 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			sleep(5);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) {
		// Walks up the superclasses so private inherited fields are found; a Class target means a
		// static field.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Reads a field, static when target is a Class. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object call(Object target, String name, Object... args) {
		// Matches on name and argument count only, among the class's own methods, and takes the
		// first found.
		for (Method m : target.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				try {
					// An exception thrown by the method itself is rethrown too, so it fails the
					// test.
					return m.invoke(target, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
