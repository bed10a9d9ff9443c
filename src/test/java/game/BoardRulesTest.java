/*
 * Checks the Board's piece rules on boards built apart from the running game, driven frame by
 * frame through update(). Helpers seed the board's random source, empty it, place pieces through
 * its own placePiece and drop a piece in at column 13. Each test arranges a small pattern near row
 * 0, drops a special or coloured piece, and asserts which cells remain, the exact score and any
 * score popup. The MIDlet is booted once so that a canvas engine exists for the boards.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Board's rules on boards of its own, driven by its update() from the test thread. */
public class BoardRulesTest {
	@BeforeClass
	public static void startToMenu() throws Exception {
		boot(true);
	}

	/** An emptied board in play, with a row of three colours far off so the level does not pass. */
	private static Board board(int level) {
		// Seeding random with the level makes piece picks repeatable per level, and turning
		// clearingAnim off skips the intro sweep that Phone.playing waits on.
		Board board = new Board(level, canvas.engine, 16, 170, 73, 150, 210, 20, 0);
		set(board, "random", new Random(level));
		set(board, "clearingAnim", false);
		clear(board);
		for (int col = 0; col < 6; col++)
			place(board, 11, col, 3 + col % 3);
		// Reset so that each assertion counts only the points from the test's own drops.
		board.score = 0;
		return board;
	}

	private static void drop(Board board, int row, int type) {
		// The piece enters at column 13 and gets forty updates to travel left and resolve; a rule
		// that needed more frames would leave the asserts reading a half-moved board.
		place(board, row, 13, type);
		for (int i = 0; i < 40; i++)
			board.update();
	}

	private static boolean popup(Board board, int kind) {
		ParticleSystem effects = (ParticleSystem) get(board, "effects");
		for (int i = 0; i < 100; i++)
			if (effects.active[i] && (kind < 0 ? effects.kind[i] >= 1000 : effects.kind[i] == kind))
				return true;
		return false;
	}

	@Test
	public void detonatorRemovesTheWholeRegionItRestsAgainst() {
		Board board = board(0);
		place(board, 0, 0, 2);
		place(board, 0, 1, 2);
		place(board, 1, 0, 2);
		place(board, 2, 0, 1);
		// The detonator comes to rest at (0, 2) against the colour-2 group of three and removes it
		// along with itself; the colour-1 piece at (2, 0) only touches the group, so it stays.
		drop(board, 0, 8);
		assertFalse(occupied(board, 0, 0) || occupied(board, 0, 1) || occupied(board, 0, 2) || occupied(board, 1, 0));
		assertTrue(occupied(board, 2, 0));
		// Expected 720, that is (9 + 3*3) * 4 * 10.
		assertEquals((9 + 3 * 3) * 4 * 10, board.score);
	}

	@Test(timeout = 10000)
	public void converterRecoloursTheRegionToAnotherColour() {
		Board board = board(0);
		place(board, 0, 0, 1);
		place(board, 0, 1, 1);
		// The converter gives the colour-1 pair a different colour below 8, leaves no piece of its
		// own at (0, 2), and scores 100.
		drop(board, 0, 9);
		assertFalse(occupied(board, 0, 2));
		int colour = color(board, 0, 0);
		assertTrue(colour != 1 && colour < 8);
		assertEquals(colour, color(board, 0, 1));
		assertEquals(10 * 1 * 10, board.score);

		clear(board);
		for (int col = 0; col < 6; col++)
			place(board, 11, col, 1);
		place(board, 0, 0, 1);
		place(board, 0, 1, 1);
		drop(board, 0, 9);
		assertEquals(1, color(board, 0, 0));
		assertEquals(1, color(board, 0, 1));
		assertFalse(occupied(board, 0, 2));
	}

	@Test
	public void drillBreaksThroughAndVanishesAtTheWall() {
		Board board = board(0);
		for (int col = 0; col < 4; col++)
			place(board, 0, col, 1 + col % 2);
		place(board, 1, 0, 1);
		// The drill crosses all of row 0 and is gone too; seven pieces remain, the six in row 11
		// and the one at (1, 0).
		drop(board, 0, 10);
		for (int col = 0; col < 14; col++)
			assertFalse(occupied(board, 0, col));
		assertTrue(occupied(board, 1, 0));
		assertEquals(7, get(board, "pieceCount"));
	}

	@Test
	public void bombClearsTheThreeByThreeAroundIt() {
		Board board = board(0);
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				if (row != 1 || col < 2)
					place(board, row, col, (row + col) % 2);
		for (int col = 0; col < 3; col++)
			place(board, 3, col, 2 + col % 2);
		// The three-by-three around (1, 2) covers rows 0 to 2 and columns 1 to 3, so column 0 and
		// row 3 lie outside it.
		drop(board, 1, 11);
		for (int row = 0; row < 3; row++) {
			assertTrue(occupied(board, row, 0));
			for (int col = 1; col < 4; col++)
				assertFalse(occupied(board, row, col));
		}
		assertTrue(occupied(board, 3, 2));
	}

	@Test
	public void fewerThanFourStayAndPopupsNeedMoreThanTwo() {
		Board board = board(0);
		place(board, 0, 0, 1);
		place(board, 0, 1, 1);
		// Three of colour 1 in a row are fewer than four, so nothing clears and the score stays
		// zero.
		drop(board, 0, 1);
		assertTrue(occupied(board, 0, 2));
		assertEquals(0, board.score);
		place(board, 2, 0, 4);
		// The detonator against the lone piece at (2, 0) removes two cells for 280 points and
		// shows no popup.
		drop(board, 2, 8);
		assertEquals((9 + 5) * 2 * 10, board.score);
		assertFalse(popup(board, -1));
		board.score = 0;
		drop(board, 0, 8);
		assertEquals((9 + 3 * 2) * 4 * 10, board.score);
		// Now the detonator takes the three colour-1 pieces from (0, 0) to (0, 2) for 600 points,
		// shown by a popup of kind 1000 + 600 = 1600.
		assertTrue(popup(board, 1000 + board.score));
	}

	@Test
	public void newPieceTypesFollowTheLevel() {
		Board empty = board(0);
		clear(empty);
		// With no piece at all on the board, the pick is type 0.
		assertEquals(0, call(empty, "pickPieceType"));
		for (int level : new int[] { 0, 8, 10 }) {
			Board board = board(level);
			clear(board);
			place(board, 5, 0, 2);
			place(board, 5, 1, 5);
			Set<Object> types = new HashSet<Object>();
			for (int i = 0; i < 3000; i++)
				types.add(call(board, "pickPieceType"));
			// Only the colours on the board, 2 and 5, are offered; level 8 adds type 9, and level
			// 10 also adds 8, 10 and 11. Three thousand draws make it all but certain that every
			// offered type turns up.
			assertEquals("level " + level, level == 0 ? "[2, 5]" : level == 8 ? "[2, 5, 9]" : "[2, 5, 8, 9, 10, 11]",
					new java.util.TreeSet<Object>(types).toString());
			set(board, "currentType", 9);
			for (int i = 0; i < 300; i++)
				assertTrue((Integer) call(board, "pickPieceType") < 8);
		}
	}

	@Test
	public void autoDropGetsFasterByLevel() {
		int[][] levelSpeed = { { 0, 100 }, { 4, 60 }, { 9, 10 }, { 12, 10 } };
		for (int[] pair : levelSpeed) {
			Board board = new Board(pair[0], canvas.engine, 16, 170, 73, 150, 210, 20, 0);
			assertEquals(pair[1], get(board, "dropSpeed"));
			// The first countdown is ten times the drop speed.
			assertEquals(pair[1] * 10, get(board, "dropCountdown"));
		}
		Board board = board(4);
		set(board, "dropCountdown", 2);
		// With the countdown at 2, the first update adds no piece and the second does, making
		// seven, and the countdown restarts at the plain speed of 60 rather than ten times it.
		board.update();
		assertEquals(6, get(board, "pieceCount"));
		board.update();
		assertEquals(7, get(board, "pieceCount"));
		assertEquals(60, get(board, "dropCountdown"));
	}
}
