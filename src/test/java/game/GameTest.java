/*
 * Plays through the game as a player would, in one MIDlet started through the splash with sound
 * turned on, pressing keys on the canvas and polling for the states its own thread reaches. The
 * tests run in name order and each leaves the game where the next one expects it, so t01 to t16
 * depend on one another. They cover the menus, a new game, play and pause, a cleared level that
 * writes the record, Continue and New Game with that record, a full row that ends the game, and
 * finally exit through the link dialog.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's jobs, in one started MIDlet with sound on; each test starts where the last ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void startWithSound() throws Exception {
		start(LEFT_SOFT);
	}

	@Test
	public void t01StartAsksForSoundAndEndsInTheMenu() {
		// The left soft key given to start answered the sound question, so sound is on.
		assertTrue(canvas.soundOn);
		assertEquals(1, canvas.state);
		assertNull(get(canvas, "splash"));
	}

	@Test
	public void t02MenuWrapsPastHiddenContinue() {
		assertFalse(canvas.recordSaved);
		assertEquals(1, menu().selectedIndex);
		// With no saved record the selection starts at 1, and up wraps to 6 without stopping at 0.
		press(UP);
		assertEquals(6, menu().selectedIndex);
		press(DOWN);
		assertEquals(1, menu().selectedIndex);
		// Key code 56 is the MIDP code for the 8 key, which moves down like the down key.
		press(56);
		assertEquals(2, menu().selectedIndex);
		paint();
	}

	@Test
	public void t03SoundSettingsToggleAndReturn() {
		menuTo(2);
		press(FIRE);
		assertEquals(2, screen());
		// Fire turns sound off, and the 5 key, code 53, turns it back on.
		press(FIRE);
		assertFalse(canvas.soundOn);
		paint();
		press(53);
		assertTrue(canvas.soundOn);
		press(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	@Test
	public void t04HelpScrollsWithinItsLines() {
		menuTo(3);
		press(FIRE);
		assertEquals(3, screen());
		int lines = ((String[]) get(menu(), "helpLines")).length;
		// One press per help line, alternating down and the 8 key, is more than enough to reach
		// the end, so the scroll must have stopped at the last line.
		for (int i = 0; i < lines; i++)
			press(i % 2 == 0 ? DOWN : 56);
		// Lines are 20 pixels apart, so the last line sits at scrollOffset + 20 * (lines - 1); the
		// bounds require it to lie above 125 and at most 165.
		int last = (Integer) get(menu(), "scrollOffset") + 20 * (lines - 1);
		assertTrue("last line shown, no further: " + last, last <= 165 && last > 125);
		paint();
		for (int i = 0; i < lines; i++)
			press(i % 2 == 0 ? UP : 50);
		// After as many presses up, alternating up and the 2 key (code 50), the offset is back at
		// its top value of 20.
		assertEquals(20, get(menu(), "scrollOffset"));
		press(DOWN);
		press(RIGHT_SOFT);
		assertEquals(0, screen());
		press(FIRE);
		// Scrolled down once, left and reopened, the help starts again at the top.
		assertEquals(20, get(menu(), "scrollOffset"));
		press(RIGHT_SOFT);
	}

	@Test
	public void t05AboutShowsAndReturns() {
		menuTo(4);
		openAndCancel(4);
	}

	@Test
	public void t06NewGameWithoutRecordStartsLevelZero() {
		// Three presses up move the selection from 4 to 1, New Game.
		press(UP);
		press(UP);
		press(UP);
		assertEquals(1, menu().selectedIndex);
		// A leftover canvas score must not carry into the new game.
		canvas.score = 70;
		press(FIRE);
		Board board = playing();
		assertEquals(0, board.level);
		assertEquals(0, board.score);
		// The fresh level's pieceCount is 120.
		assertEquals(120, get(board, "pieceCount"));
	}

	@Test
	public void t07MusicPlaysInPlayAndStopsInTheMenu() {
		waitFor(() -> musicState() == Player.STARTED);
		// Star leaves play for the in-game menu, state 0, and the music stops; fire goes back and
		// restarts it.
		press(STAR, () -> canvas.state == 0);
		assertTrue(musicState() != Player.STARTED);
		press(FIRE);
		assertEquals(3, canvas.state);
		assertEquals(Player.STARTED, musicState());
	}

	@Test
	public void t08PlayMovesLaunchesAndClears() {
		Board board = playing();
		// Each press is held until the engine has cleared its key flag, that is, until a frame has
		// read it, so no press falls between frames.
		for (int i = 0; i < 6; i++)
			press(UP, () -> !canvas.engine.upPressed);
		// Seven moves up bring the cursor to 0, and twelve moves down from there stop at 11.
		press(50, () -> !canvas.engine.digitPressed[2]);
		assertEquals(0, get(board, "cursorCol"));
		for (int i = 0; i < 11; i++)
			press(DOWN, () -> !canvas.engine.downPressed);
		press(56, () -> !canvas.engine.digitPressed[8]);
		assertEquals(11, get(board, "cursorCol"));

		// The board is set up while paused so that the game thread does not move pieces halfway
		// through.
		freeze();
		clear(board);
		for (int col = 0; col < 6; col++)
			place(board, 11, col, 3 + col % 3);
		// Three colour-1 pieces go on row 0 and two colour-2 pieces on row 1; the launched
		// colour-1 piece at cursor 0 makes four, which clear for 320 points.
		for (int col = 0; col < 3; col++)
			place(board, 0, col, 1);
		place(board, 1, 0, 2);
		place(board, 1, 1, 2);
		set(board, "cursorCol", 0);
		set(board, "currentType", 1);
		board.score = 0;
		resume();
		press(FIRE, () -> !canvas.engine.firePressed);
		waitFor(() -> board.score == 320);
		paint();
		for (int col = 0; col < 4; col++)
			assertFalse(occupied(board, 0, col));

		freeze();
		set(board, "cursorCol", 1);
		set(board, "currentType", 2);
		set(board, "dropTimer", 0);
		resume();
		// Launched with the 5 key, the colour-2 piece joins the two colour-2 pieces on row 1;
		// three do not clear, so the score stays 320.
		press(53, () -> !canvas.engine.digitPressed[5]);
		waitFor(() -> color(board, 1, 2) == 2);
		freeze();
		assertEquals(2, color(board, 1, 0));
		assertEquals(320, board.score);

		set(board, "cursorCol", 5);
		set(board, "dropTimer", 0);
		set(board, "dropCountdown", 1);
		// With dropCountdown at 1 the auto-drop fires on the next update, and the test waits for a
		// piece at (5, 0).
		resume();
		waitFor(() -> occupied(board, 5, 0));
	}

	@Test
	public void t09InGameMenuReturnsAsksAndLeaves() {
		// In play, the left soft key opens the in-game menu on its first item, which returns to
		// play.
		press(LEFT_SOFT, () -> canvas.state == 0);
		assertEquals(0, menu().selectedIndex);
		paint();
		press(FIRE);
		assertEquals(3, canvas.state);
		press(STAR, () -> canvas.state == 0);
		press(DOWN);
		press(FIRE);
		assertEquals(2, screen());
		press(FIRE);
		assertFalse(canvas.soundOn);
		press(FIRE);
		press(RIGHT_SOFT);
		assertEquals(0, screen());
		assertTrue(canvas.soundOn);
		press(DOWN);
		press(DOWN);
		// Screens 8 and 6 open and cancel back to the in-game menu without leaving it.
		openAndCancel(8);
		assertEquals(0, canvas.state);
		press(DOWN);
		openAndCancel(6);
		press(UP);
		press(FIRE);
		// Confirming with the left soft key ends play: the canvas goes to the main menu, state 1,
		// and drops the board.
		press(LEFT_SOFT);
		assertEquals(1, canvas.state);
		assertNull(board());
		paint();
	}

	@Test
	public void t10PauseStopsMusicAndWaitsForStar() {
		press(FIRE);
		playing();
		waitFor(() -> musicState() == Player.STARTED);
		// A host pause moves the canvas to state 10 and stops the music; there fire and the left
		// soft key do nothing, and only star resumes.
		midlet.pauseApp();
		assertEquals(10, canvas.state);
		assertTrue(musicState() != Player.STARTED);
		paint();
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(10, canvas.state);
		press(STAR);
		assertEquals(3, canvas.state);
		assertEquals(Player.STARTED, musicState());

		press(STAR, () -> canvas.state == 0);
		// When paused from the in-game menu, star returns to that menu, state 0, with the music
		// still off; the final fire resumes play for t11.
		midlet.pauseApp();
		press(STAR);
		assertEquals(0, canvas.state);
		assertTrue(musicState() != Player.STARTED);
		press(FIRE);
	}

	@Test
	public void t11ClearedLevelIsSavedAndTheNextStarts() throws Exception {
		Board board = freeze();
		clear(board);
		// Four colour-0 pieces sit on an otherwise empty board; the launched colour-0 piece clears
		// them all, which passes the level.
		for (int col = 0; col < 4; col++)
			place(board, 0, col, 0);
		set(board, "cursorCol", 0);
		set(board, "currentType", 0);
		board.score = 0;
		resume();
		press(FIRE, () -> !canvas.engine.firePressed);
		waitFor(() -> (Boolean) get(board, "passAnim"));
		paint();
		waitFor(() -> canvas.recordSaved && board.level == 1);
		assertEquals(250, board.score);
		RecordStore store = RecordStore.openRecordStore("GameRecord", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The record is the level byte, a zero byte and seven score digits, most significant
		// first: 1, 0, then 0000250.
		assertEquals("[1, 0, 0, 0, 0, 0, 2, 5, 0]", java.util.Arrays.toString(record));
	}

	@Test
	public void t12ContinueStartsTheSavedLevel() {
		playing();
		backToMainMenu();
		assertEquals(0, menu().selectedIndex);
		// Zeroing these fields shows that Continue's level 1 and score 250 do not come from them.
		canvas.savedLevel = 0;
		canvas.score = 0;
		press(FIRE);
		Board board = playing();
		assertEquals(1, board.level);
		assertEquals(250, board.score);
	}

	@Test
	public void t13MenuWithRecordWrapsThroughContinue() {
		// With a record saved, the selection starts on Continue at 0, and the menu wraps from 0 to
		// 6 and back.
		backToMainMenu();
		assertEquals(0, menu().selectedIndex);
		press(UP);
		assertEquals(6, menu().selectedIndex);
		press(DOWN);
		assertEquals(0, menu().selectedIndex);
		paint();
	}

	@Test
	public void t14NewGameWithRecordAsksThenDeletesIt() throws Exception {
		press(DOWN);
		// New Game with a record first asks on screen 9; cancelling keeps the main menu.
		openAndCancel(9);
		assertEquals(1, canvas.state);
		press(FIRE);
		press(LEFT_SOFT);
		Board board = playing();
		assertEquals(0, board.level);
		assertEquals(0, board.score);
		assertFalse(canvas.recordSaved);
		// Confirming starts level 0 and deletes the store, so listRecordStores returns null.
		assertNull(RecordStore.listRecordStores());
	}

	@Test
	public void t15FullRowEndsTheGameKeepingTheScore() {
		Board board = freeze();
		clear(board);
		// Thirteen alternating pieces fill row 4 except its last cell; the launched colour-2 piece
		// at cursor 4 completes the row and ends the game.
		for (int col = 0; col < 13; col++)
			place(board, 4, col, col % 2);
		set(board, "cursorCol", 4);
		set(board, "currentType", 2);
		board.score = 130;
		resume();
		press(FIRE, () -> !canvas.engine.firePressed);
		waitFor(() -> board() == null);
		// The host may paint at any moment on the way back to the menu.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && (canvas.state != 1 || menu() == null);)
			paint();
		assertEquals(1, canvas.state);
		// The score from before the last launch, 130, survives on the canvas.
		assertEquals(130, canvas.score);
		assertNull(board());
		paint();
	}

	@Test
	public void t16ExitAsksThenTheLinkDialogQuits() {
		press(FIRE);
		playing();
		press(STAR, () -> canvas.state == 0);
		press(UP);
		openAndCancel(6);
		// Confirming exit opens the link dialog on screen 7; declining it with the right soft key
		// still ends the MIDlet, and the host is not given the link.
		press(FIRE);
		press(LEFT_SOFT);
		assertEquals(7, screen());
		paint();
		press(RIGHT_SOFT);
		assertTrue(ended());
		assertFalse(hostMessages.toString().contains("gamechannel"));
	}
}
