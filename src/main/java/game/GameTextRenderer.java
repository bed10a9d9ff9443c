/*
 * Draws text and numbers from a bitmap font sheet, tracks which keys are held, and plays looping
 * MIDI background music. The constructor loads the font sheet. measureFonts must run before
 * drawText or drawNumber, since cell sizes start at zero. drawNumber places a number against the
 * screen edges and then passes its digits to drawText. keyPressed and keyReleased set and clear
 * shared boolean flags, which resetKeys clears all at once. Music goes through loadMusic,
 * startMusic and stopMusic, and releaseMusic closes the player and its stream.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameTextRenderer {

	/**
	 * Sizes the strings array and each row of textBuffers.
	 */
	private static int textCapacity = 100;

	/**
	 * Read in pairs by keyReleased: indices 0–1 clear up, 2–3 down, 6–7 right, 8 fire, 9 the left
	 * soft key, and 10–11 the right soft key.
	 */
	private int[] keyCodes = new int[] { -1, 1, -2, 6, -3, 2, -4, 5, -5, -6, -7, -8 };
	boolean upPressed;
	boolean downPressed;
	boolean rightPressed;
	boolean softKeyLeftPressed;
	boolean softKeyRightPressed;
	/**
	 * Holds one flag per digit key, indexed by keyCode minus KEY_NUM0.
	 */
	boolean[] digitPressed;
	boolean firePressed;
	boolean starPressed;

	public int currentIndex = 0;

	/**
	 * Per-sheet metrics indexed by sheetIndex, sized for three sheets while fontCount loads one;
	 * all of them stay zero until measureFonts runs.
	 */
	private int[] cellWidth;
	public int[] cellHeight;
	private int[] charAdvance;
	private int[] spaceAdvance;
	private int sheetIndex;
	private Image[] fontSheets;
	private int[][] textBuffers;
	public boolean musicEnabled;
	private int screenWidth;
	private int screenHeight;
	private MainCanvas canvas;
	private int fontCount;

	/**
	 * Starts with every key flag cleared and copies the screen size from MainCanvas statics; font
	 * metrics stay zero here, so measureFonts must follow before any drawing.
	 */
	public GameTextRenderer(int index, MainCanvas canvas) {
		Font.getDefaultFont();
		this.cellWidth = new int[3];
		this.cellHeight = new int[3];
		this.charAdvance = new int[3];
		this.spaceAdvance = new int[3];
		this.sheetIndex = 0;
		this.fontSheets = null;
		this.musicEnabled = true;
		this.musicPlayer = null;
		this.musicStream = null;
		// The value -1 means music was never started, so stopMusic does nothing until startMusic
		// sets this to 0.
		this.musicState = -1;

		this.canvas = canvas;
		this.upPressed = false;
		this.downPressed = false;
		this.rightPressed = false;
		this.softKeyLeftPressed = false;
		this.softKeyRightPressed = false;
		this.digitPressed = new boolean[10];
		this.currentIndex = 0;

		this.screenWidth = MainCanvas.screenWidth;
		this.screenHeight = MainCanvas.screenHeight;

		// Only sheet 0 is loaded; if the image is missing, the error is printed to the console and
		// its slot stays null.
		this.fontCount = 1;
		this.fontSheets = new Image[fontCount];
		this.strings = new String[textCapacity];
		for (int k = 0; k < fontCount; k++)
			try {
				switch (k) {
				case 0:
					fontSheets[k] = Image.createImage("/pic/RegularFont0.png");
					break;
				}
			} catch (IOException e) {
				System.out.println("Didnt find the font file" + " (/pic/" + "RegularFont0" + ".png)");
			}
		this.textBuffers = new int[3][textCapacity];
		resetKeys();
		System.gc();
	}

	/**
	 * Draws one glyph at a time from left to right. x advances by charAdvance for glyphs and by
	 * spaceAdvance for spaces and asterisks. y never changes, so text does not wrap.
	 */
	private void drawText(Graphics g, int x, int y, String text) {
		int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			boolean isSpace = false;
			int charCode = text.charAt(i);

			// Map the character to its cell index in the 13-column font sheet
			if (charCode == 32) {
				isSpace = true;
			} else {
				// Lowercase letters take cells 0–25 and uppercase letters 26–51; subtracting 65 -
				// 26 turns 'C' (67) into 28. Digits take cells 52–61 ('0' is 48, plus 4), then '!'
				// is 62, '?' 63 and ',' 64. Any other character keeps its own code as the cell
				// index.
				if ((charCode >= 97) && (charCode <= 122)) {
					charCode -= 97;
				} else if ((charCode >= 65) && (charCode <= 90)) {
					charCode -= 65 - 26;
				} else if ((charCode >= 48) && (charCode <= 57)) {
					charCode += 4;
				} else {
					if (charCode == 42) {
						isSpace = true;
					}

					if (charCode == 33) {
						charCode = 62;
					}
					if (charCode == 63) {
						charCode = 63;
					}
					if (charCode == 44) {
						charCode = 64;
					}
				}
			}

			// Turns the cell index into a pixel offset in the sheet: with 10-pixel cells, cell 28
			// is at column 2, row 2, so srcX is 20 and srcY is 2 * cellHeight.
			int srcX = charCode % 13 * this.cellWidth[this.sheetIndex];
			int srcY = charCode / 13 * this.cellHeight[this.sheetIndex];

			if (!isSpace) {
				int tempX = x;
				int tempY = y;
				int tempW = this.cellWidth[this.sheetIndex];
				int tempH = this.cellHeight[this.sheetIndex];

				// Shrinks the clip so it stays on screen. A glyph at x -3 with 10-pixel cells
				// keeps a 7-pixel clip starting at 0, and the right and bottom edges stop one
				// pixel short of the screen size.
				if (tempX < 0) {
					tempW += tempX;
					tempX = 0;
				}

				if (y < 0) {
					tempH += y;
					tempY = 0;
				}

				if (tempX + tempW >= this.screenWidth) {
					tempW = this.screenWidth - tempX - 1;
				}

				if (tempY + tempH >= this.screenHeight) {
					tempH = this.screenHeight - tempY - 1;
				}

				// Clip to one glyph cell and draw the sheet shifted so that cell lands at (x, y)
				g.setClip(tempX, tempY, tempW, tempH);

				g.drawImage(this.fontSheets[this.sheetIndex], x - srcX, y - srcY, 0);

				x += this.charAdvance[this.sheetIndex];
			} else {
				x += this.spaceAdvance[this.sheetIndex];
			}
		}
	}

	private InputStream musicStream;
	private int musicState;

	/**
	 * Closes the player and its stream if they exist and drops the player reference, so startMusic
	 * will load again; an error closing the stream is ignored.
	 */
	public final void releaseMusic() {
		if (this.musicPlayer != null) {
			this.musicPlayer.close();
		}
		try {
			if (this.musicStream != null)
				this.musicStream.close();
		} catch (IOException e) {
		}
		this.musicPlayer = null;
		System.gc();
	}

	String[] strings;
	private Player musicPlayer;

	/**
	 * Soft keys are matched by absolute key code before any game action lookup, so they never set
	 * the direction or fire flags. Digit and star flags are set whatever matched above.
	 */
	public final void keyPressed(int keyCode) {
		if (Math.abs(keyCode) == Math.abs(-6)) {
			this.softKeyLeftPressed = true;
		} else if (Math.abs(keyCode) == Math.abs(-7)) {
			this.softKeyRightPressed = true;
		} else {
			switch (this.canvas.getGameAction(keyCode)) {
			case -1:
			case 1:
			case 50:
				this.upPressed = true;
				break;
			case -2:
			case 6:
			case 56:
				this.downPressed = true;
				break;
			case 5:
			case 54:
				this.rightPressed = true;
				break;
			case -5:
			case 8:
			case 53:
				this.firePressed = true;
			}

		}

		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			this.digitPressed[keyCode - Canvas.KEY_NUM0] = true;
		}
		if (keyCode == Canvas.KEY_STAR)
			this.starPressed = true;
	}

	public final void keyReleased(int keyCode) {
		// Each release is matched against the pairs in keyCodes and, like the press, against the
		// game action of any key but the soft keys.
		int action = (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 7) ? 0 : this.canvas.getGameAction(keyCode);
		if ((keyCode == this.keyCodes[0]) || (keyCode == this.keyCodes[1]) || (action == Canvas.UP)) {
			this.upPressed = false;
		}
		if ((keyCode == this.keyCodes[2]) || (keyCode == this.keyCodes[3]) || (action == Canvas.DOWN)) {
			this.downPressed = false;
		}
		if ((keyCode == this.keyCodes[6]) || (keyCode == this.keyCodes[7]) || (action == Canvas.RIGHT)) {
			this.rightPressed = false;
		}
		if ((keyCode == this.keyCodes[9]) || (keyCode == Canvas.KEY_STAR)) {
			this.softKeyLeftPressed = false;
		}
		if ((keyCode == this.keyCodes[8]) || (action == Canvas.FIRE)) {
			this.firePressed = false;
		}
		if ((keyCode == this.keyCodes[10]) || (keyCode == this.keyCodes[11]) || (keyCode == Canvas.KEY_POUND)) {
			this.softKeyRightPressed = false;

		}

		// Digit flags are cleared from the raw code, so releasing one digit key leaves the others
		// held.
		if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
			this.digitPressed[keyCode - Canvas.KEY_NUM0] = false;
		}
		if (keyCode == Canvas.KEY_STAR)
			this.starPressed = false;
	}

	/**
	 * Replaces any current player with one that reads the MIDI resource, loops without end and is
	 * prefetched before any start. On a media or IO error it returns quietly, leaving musicPlayer
	 * null if creation failed.
	 */
	final void loadMusic(String fileName) {
		releaseMusic();
		try {
			this.musicStream = getClass().getResourceAsStream(fileName);
			this.musicPlayer = Manager.createPlayer(this.musicStream, "audio/midi");
			this.musicPlayer.realize();
			this.musicPlayer.setLoopCount(-1);
			this.musicPlayer.prefetch();
		} catch (MediaException e) {
			return;
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Splits each sheet into a 13-by-6 grid. A 130-pixel-wide sheet gives 10-pixel cells, a glyph
	 * advance of 5 and a space advance of 5 / 2 + 1 = 3.
	 */
	final void measureFonts() {
		for (int i = 0; i < this.fontCount; i++) {
			this.cellWidth[i] = (this.fontSheets[i].getWidth() / 13);
			this.cellHeight[i] = (this.fontSheets[i].getHeight() / 6);
			this.charAdvance[i] = (this.cellWidth[i] - 1 - 4);
			this.spaceAdvance[i] = (this.cellWidth[i] - 1 - 4);
			this.spaceAdvance[i] = (this.spaceAdvance[i] / 2 + 1);
		}
	}

	/**
	 * Width is one cell plus one advance for each extra digit; for 345 the loop runs twice, giving
	 * one cell plus two advances.
	 */
	public final void drawNumber(Graphics g, int x, int y, int number, int anchor) {

		int xOffset = 0;
		int yOffset = 0;
		int temp = number;
		int width = this.cellWidth[this.sheetIndex];
		while (temp > 9) {
			temp /= 10;
			width += this.charAdvance[this.sheetIndex];
		}
		// Anchor bits set an offset from the screen edges, not from x and y. 0x8 aligns right,
		// 0x20 aligns bottom, 0x2 centres horizontally and 0x1 centres vertically. The centring
		// bits are checked later, so they win over the edge bits.
		if ((anchor & 0x8) != 0)
			xOffset = this.screenWidth - width;
		if ((anchor & 0x20) != 0)
			yOffset = this.screenHeight - this.cellHeight[this.sheetIndex];
		if ((anchor & 0x2) != 0)
			xOffset = this.screenWidth - width >> 1;
		if ((anchor & 0x1) != 0)
			yOffset = this.screenHeight - this.cellHeight[this.sheetIndex] >> 1;
		drawText(g, xOffset + x, yOffset + y, number + "");
	}

	public final void resetKeys() {
		for (int i = 0; i < 10; i++)
			this.digitPressed[i] = false;
		this.upPressed = false;
		this.downPressed = false;
		this.rightPressed = false;
		this.softKeyLeftPressed = false;
		this.softKeyRightPressed = false;
		this.firePressed = false;
		this.starPressed = false;
	}

	/**
	 * index is not read. The player is loaded on first use even when music is off. When music is
	 * on, it marks music as started so stopMusic will act, waits 200 ms on the calling thread,
	 * then starts playback.
	 */
	final void startMusic(int index) {
		if (this.musicPlayer == null) {
			loadMusic("/music.mid");

		}

		if (!this.musicEnabled) {
			return;
		}

		this.musicState = 0;

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}
		try {
			if (this.musicPlayer != null)
				this.musicPlayer.start();
		} catch (MediaException e) {
			System.out.println("Start musix exc: " + e);
		}
	}

	/**
	 * Stops playback only after startMusic has set musicState; any error is printed and the player
	 * is left as it was.
	 */
	final void stopMusic() {
		if (this.musicState != -1) {
			try {
				if (this.musicPlayer != null)
					this.musicPlayer.stop();
			} catch (MediaException e) {
				System.out.println("Stop musix exc: " + e);
			}

		}
	}
}
