/*
 * Tests smaller parts of the game one at a time against the booted MIDlet's engine and canvas.
 * These are the particle pool's type folding, slot use and lifetime, the key handler's press and
 * release flags, sprite clipping and frame lookup, and loading the saved record from the record
 * store. Each test builds its own instance, and the test that remaps the emulated device's 2 key
 * puts the mapping back before it ends.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;

/** The particle pool, the key flags, sprite drawing and the saved record, with the MIDlet at its menu. */
public class PartsTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		boot(true);
	}

	private static ParticleSystem particles() {
		// Each call gives a fresh pool seeded with 3 and a board of its own.
		return new ParticleSystem(0, 0, 0, 0, canvas.engine, new Board(0, canvas.engine, 16, 170, 73, 150, 210, 20, 0),
				new Random(3));
	}

	@Test
	public void particleTypesFoldAndThePoolHoldsAHundred() {
		ParticleSystem fx = particles();
		int[] types = { 2, 5, 6, 7, 998, 999, 1000, 1250 };
		int[] kinds = { 2, 4, 3, 4, 3, 4, 1000, 1250 };
		// Each spawn takes the next free slot, so spawn i lands in slot i. Type 2 stays 2, types
		// 5, 7 and 999 become 4, types 6 and 998 become 3, and types of 1000 or more are kept as
		// they are.
		for (int i = 0; i < types.length; i++) {
			fx.spawn(50, 50, types[i]);
			assertEquals(kinds[i], fx.kind[i]);
		}
		// A hundred more spawns on top of the eight leave the count at the pool's size, 100.
		for (int i = 0; i < 100; i++)
			fx.spawn(50, 50, 0);
		assertEquals(100, fx.count);
	}

	@Test
	public void particlesRetirePastTheScreenOrAtTheEndOfLife() {
		ParticleSystem fx = particles();
		// At y 220, below the 208-pixel screen, the particle is retired within 60 updates.
		fx.spawn(50, 220, 0);
		for (int i = 0; i < 60; i++)
			fx.update();
		assertEquals(0, fx.count);
		// Started far above the screen, the particle is still counted after 199 updates and gone
		// on the 200th, and the slot it used, 0, is free again.
		fx.spawn(50, -100000, 0);
		for (int i = 0; i < 199; i++)
			fx.update();
		assertEquals(1, fx.count);
		fx.update();
		assertEquals(0, fx.count);
		assertFalse(fx.active[0]);
	}

	@Test
	public void keyPressesAndReleasesComeInPairs() {
		GameTextRenderer keys = new GameTextRenderer(1, canvas);
		String[] flags = { "upPressed", "downPressed", "rightPressed", "firePressed", "softKeyLeftPressed",
				"softKeyLeftPressed", "softKeyRightPressed", "softKeyRightPressed", "starPressed" };
		int[][] pressRelease = { { -1, 1 }, { -2, 6 }, { -4, 5 }, { -5, -5 }, { -6, 42 }, { 6, -6 }, { 7, 35 },
				{ -7, -8 }, { 42, 42 } };
		// Each pair's release code clears the flag that its press code set, even where the two
		// codes differ, such as -6 pressed and 42 released for the left soft key.
		for (int i = 0; i < flags.length; i++) {
			keys.keyPressed(pressRelease[i][0]);
			assertTrue(flags[i], (Boolean) get(keys, flags[i]));
			keys.keyReleased(pressRelease[i][1]);
			assertFalse(flags[i], (Boolean) get(keys, flags[i]));
		}
		// Code 53 is the 5 key: it sets only its digit flag, not fire.
		keys.keyPressed(53);
		assertTrue(keys.digitPressed[5]);
		assertFalse(keys.firePressed);
		keys.keyReleased(53);
		assertFalse(keys.digitPressed[5]);
		// Releasing a different key's code leaves up held.
		keys.keyPressed(-1);
		keys.keyReleased(-2);
		assertTrue(keys.upPressed);
		keys.keyPressed(57);
		keys.resetKeys();
		assertFalse(keys.upPressed || keys.digitPressed[9]);

		// A phone whose 2 key is the up action: its release lets go of up too.
		keyTwoIs(ButtonName.UP);
		// With key 50 mapped to the up action, one press sets both up and digit 2, and one release
		// clears both.
		keys.keyPressed(50);
		assertTrue(keys.upPressed && keys.digitPressed[2]);
		keys.keyReleased(50);
		assertFalse(keys.upPressed || keys.digitPressed[2]);
		// The emulated device outlives this test, so the mapping is put back.
		keyTwoIs(ButtonName.KEY_NUM2);
	}

	private static void keyTwoIs(ButtonName name) {
		// Finds the emulator's button with key code 50 and sets its functional name by reflection.
		for (Object button : DeviceFactory.getDevice().getButtons())
			if (((J2SEButton) button).getKeyCode() == 50)
				set(button, "functionalName", name);
	}

	@Test
	public void spritesClipAtTheScreenEdges() {
		Graphics g = Image.createImage(176, 208).getGraphics();
		Sprite pass = new Sprite("/pic/pass.png", 1, 1, true);
		// pass.png is 100 by 30; drawn at (-10, -5), 90 by 25 of it shows, starting at the screen
		// corner.
		pass.drawClipped(g, -10, -5);
		assertArrayEquals(new int[] { 0, 0, 90, 25 }, clip(g));
		// At (150, 190) the clip is cut at the edge of the 176 by 208 screen to 26 by 18.
		pass.drawClipped(g, 150, 190);
		assertArrayEquals(new int[] { 150, 190, 26, 18 }, clip(g));
		g.setClip(1, 2, 3, 4);
		// Draws that fall wholly off screen leave a clip set by the caller as it was.
		pass.drawClipped(g, -100, 0);
		pass.drawClipped(g, 0, 208);
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, clip(g));

		Image screen = Image.createImage(176, 208);
		// Frame 7, with six frames per row, is in row 1, column 1; with ten-pixel frames it starts
		// at (10, 10) of the sheet. So screen pixel (25, 35) matches sheet pixel (15, 15), while
		// (31, 35) lies past the frame's right edge.
		new Sprite("/pic/piece_set.png", 6, 2, true).drawFrame(screen.getGraphics(), 20, 30, 7);
		int[] drawn = new int[1], sheet = new int[1], beside = new int[1];
		screen.getRGB(drawn, 0, 1, 25, 35, 1, 1);
		screen.getRGB(beside, 0, 1, 31, 35, 1, 1);
		try {
			Image.createImage("/pic/piece_set.png").getRGB(sheet, 0, 1, 15, 15, 1, 1);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		assertEquals(sheet[0], drawn[0]);
		assertTrue(beside[0] != drawn[0]);
	}

	private static int[] clip(Graphics g) {
		return new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() };
	}

	@Test
	public void spriteRetriesAMissingImage() {
		Sprite sprite = new Sprite("/pic/missing.png", 1, 1, true);
		Graphics g = Image.createImage(176, 208).getGraphics();
		// A missing image leaves the sprite unloaded rather than failing the draw.
		sprite.drawClipped(g, 0, 0);
		assertFalse(sprite.loaded);
		set(sprite, "path", "/pic/pass.png");
		// The next draw tries to load again, now from pass.png, whose single frame is 100 wide.
		sprite.drawFrame(g, 0, 0, 0);
		assertTrue(sprite.loaded);
		assertEquals(100, sprite.frameWidth);
	}

	@Test
	public void recordHoldsLevelZeroByteAndScoreDigits() throws Exception {
		// Level 3, a zero byte, then the digits 1, 2, 3, 4, 5, 6, 0 give a score of 1234560.
		save(new byte[] { 3, 0, 1, 2, 3, 4, 5, 6, 0 });
		canvas.loadRecord();
		assertTrue(canvas.recordSaved);
		assertEquals(3, canvas.savedLevel);
		assertEquals(1234560, canvas.score);

		RecordStore.deleteRecordStore("GameRecord");
		canvas.recordSaved = false;
		canvas.savedLevel = 4;
		// With no store, loading sets the level to 0 and clears recordSaved but leaves the score.
		canvas.loadRecord();
		assertEquals(0, canvas.savedLevel);
		assertEquals(1234560, canvas.score);
		assertFalse(canvas.recordSaved);

		RecordStore.deleteRecordStore("GameRecord");
		// A record too short to hold the digits leaves the score as it was.
		save(new byte[] { 5, 0 });
		canvas.loadRecord();
		assertEquals(1234560, canvas.score);
	}

	private static void save(byte[] record) throws Exception {
		// Creates the store if needed and appends the bytes as a new record.
		RecordStore store = RecordStore.openRecordStore("GameRecord", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
	}
}
