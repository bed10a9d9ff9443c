/*
 * Runs a grid-matching game: pieces are placed in the last column at the cursor row and slide 5
 * pixels per update toward column 0. Where a piece lands, a same-colour region of four or more is
 * removed, or a special type (8 to 11) acts. Each piece lives in a slot of parallel arrays, and
 * the occupied and colorGrid tables mirror those slots by cell. update() handles keys, menus,
 * movement, scoring and the pass or fail checks, and returns a status code. render() draws a frame
 * and also advances the reveal, pass and background-scroll animations, so these run at frame rate.
 * Nothing is drawn until startLevel has set ready.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Board {
	private static final String SPRITE_PATH = "/pic/";
	private static final String BG_PATH = "/pic/bg";

	private int pieceCount;

	private Sprite titleBg;

	private Sprite helpImage;

	private Sprite bgCurrent;
	private Sprite bgNext;

	/**
	 * Updates left before the next background change; update counts it down and loadBackground
	 * sets it back to 500.
	 */
	private int bgCountdown = 500;

	/**
	 * Starts at 9, so the first loadBackground shows bg9 with bg0 beside it, then wraps through
	 * the ten images.
	 */
	private int bgIndex = 9;

	private boolean bgScrolling = false;

	Sprite pieceSheet;

	private Sprite roleSprite;

	private Sprite frameSprite;

	private Sprite panelSprite;

	private Sprite menuBg;

	private Sprite menuIcon;

	private Sprite passSprite;
	private Sprite failSprite;

	private int spawnWidth;
	private int maxStackRow;

	private int rowCount;

	private int colCount;

	private int cellCount;

	int screenHeight;

	int screenWidth;

	private int tileSize = 1;

	private boolean dropPending = false;

	private boolean[][] visited;
	private static boolean soundEnabled = false;
	private boolean gameOver;

	private boolean[][] occupied;

	private boolean levelCleared;

	private boolean pendingReset;
	private boolean clearingAnim;

	private boolean passAnim;

	/**
	 * Scratch table indexed by piece type 0 to 19, refilled by pickPieceType and by the
	 * level-clear check in update.
	 */
	private boolean[] colorPresent = new boolean[20];

	private boolean[] movingPiece;

	private boolean started = false;

	private ParticleSystem effects;
	private boolean ready;
	private int frameCount;
	int boardBottom;
	private int boardWidth;

	private int boardX;
	int boardY;
	/**
	 * Output of floodFill: queueCount packed cells of the found region, valid until the next fill.
	 */
	private int[] cellQueue;
	private int queueCount;

	private int queueHead;

	private int comboScore;

	private int cursorCol = 5;

	private int currentType;

	private int nextType;

	public int level;
	private int[][] colorGrid;
	private int clearedCount;
	private int lastLevel = -1;

	int score;
	private int animOffset;
	private int bgOffset;

	private int fillRows;
	/**
	 * Slot arrays: cellType -1 marks a free slot. cellX and cellY are pixel offsets of column and
	 * row, and render mirrors x so that column 0 sits at the right edge at boardX.
	 */
	private int[] cellType;
	private int[] cellX;
	private int[] cellY;
	/**
	 * Updates until an automatic drop; it only counts down once dropTimer has expired and no drop
	 * key is held, because of the short-circuit in update.
	 */
	private int dropCountdown = 100;

	private int dropSpeed;
	private int dropTimer;

	private GameTextRenderer input;

	private int roleX;

	private int roleY;

	private Random random;
	private int panelX;
	private int panelY;
	boolean showMenu;
	private boolean showHelp;
	private int menuSelection;
	private int helpAnimTimer;

	public Board(int level, GameTextRenderer input, int unused1, int unused2,
			int unused3, int unused4, int unused5, int unused6, int score) {
		fillRows = 1;
		ready = false;
		screenWidth = MainCanvas.screenWidth;
		screenHeight = MainCanvas.screenHeight;

		random = new Random();

		this.input = input;

		// load default sprites
		roleX = 16;
		roleY = 170;
		panelX = 73;
		panelY = 150;

		roleSprite = new Sprite(SPRITE_PATH + "role.png", 2, 1, true);

		pieceSheet = new Sprite(SPRITE_PATH + "piece_set.png", 6, 2, true);

		frameSprite = new Sprite(SPRITE_PATH + "interface1.png", 1, 1, true);

		// Shrinks the frame to one 24th of the interface image's width and one 28th of its height;
		// the layout below uses this unit as a grid step.
		frameSprite.frameWidth /= 24;
		frameSprite.frameHeight /= 28;

		panelSprite = new Sprite(SPRITE_PATH + "interface3.png", 1, 1, true);

		new Sprite(SPRITE_PATH + "exit.png", 1, 1, true);
		menuBg = new Sprite(SPRITE_PATH + "menu1.png", 1, 1, true);

		new Sprite(SPRITE_PATH + "menu_o.png", 1, 1, true);

		new Sprite(SPRITE_PATH + "menu_c.png", 1, 1, true);

		menuIcon = new Sprite(SPRITE_PATH + "menuicon.png", 1, 1, true);

		failSprite = new Sprite(SPRITE_PATH + "fail.png", 1, 1, true);

		passSprite = new Sprite(SPRITE_PATH + "pass.png", 1, 1, true);

		// play field geometry
		boardX = frameSprite.frameWidth * 23 + 5;

		boardY = frameSprite.frameHeight + 1;

		boardWidth = frameSprite.frameWidth * 22 - pieceSheet.frameWidth;
		boardBottom = frameSprite.frameHeight * 17 + frameSprite.frameHeight
				/ 2;

		// create effects
		effects = new ParticleSystem(boardX, boardY, boardWidth, boardBottom,
				input, this, random);
		// One grid cell is one piece frame wide, so the number of columns is the board width
		// divided by the piece width.
		tileSize = pieceSheet.frameWidth;

		// board grid dimensions
		colCount = boardWidth / tileSize;
		rowCount = 12;
		// With maxStackRow two below the last column, a piece can only be placed while column
		// maxStackRow of its row is still free.
		maxStackRow = colCount - 2;
		spawnWidth = rowCount;
		// One slot per grid cell, so the slot arrays and the fill queue cannot hold more pieces
		// than the grid has cells.
		cellCount = colCount * rowCount;
		// setup board arrays
		occupied = new boolean[rowCount][colCount];
		colorGrid = new int[rowCount][colCount];
		visited = new boolean[rowCount][colCount];
		cellType = new int[cellCount];
		cellX = new int[cellCount];
		cellY = new int[cellCount];
		cellQueue = new int[cellCount];
		movingPiece = new boolean[cellCount];
		levelCleared = false;
		this.level = level;

		// Runs last because it fills the grid arrays and resets the particle system created above;
		// it also sets ready so render starts drawing.
		startLevel(this.level);
		bgScrolling = false;
		this.score = score;
	}

	/**
	 * Puts a piece of the given type into the first free slot and marks its cell; if the
	 * neighbouring cell of the launch column is taken, it sets gameOver and places nothing.
	 */
	private boolean placePiece(int row, int col, int type) {
		if (col == maxStackRow + 1 && occupied[row][col - 1]) {
			gameOver = true;
			return false;
		}
		int slot;
		// Stops at the first free slot; there is no bound, so a free slot must exist.
		for (slot = 0; cellType[slot] != -1; slot++)
			;
		cellType[slot] = type;
		cellX[slot] = col * tileSize;
		cellY[slot] = row * tileSize;
		movingPiece[slot] = true;
		occupied[row][col] = true;
		colorGrid[row][col] = type;

		pieceCount++;
		return true;
	}

	/**
	 * Applies a landed piece at (row, col): type 8 removes itself and the region it touches, 9
	 * recolours that region, 11 clears the 3 by 3 block, and any other type removes its own region
	 * when that region has at least four cells.
	 */
	private void resolveColumn(int row, int col) {
		if (col > maxStackRow) {
			gameOver = true;
		}
		if (col < 0) {
			return;
		}

		// Sets the role sprite back to its idle frame.
		dropPending = false;

		int pixelY = row * tileSize;
		int pixelX = col * tileSize;
		int cell = findPieceIndex(pixelY, pixelX);

		// The region checked is the one at col - 1, the cell the piece came to rest against; at
		// column 0 there is none, so only the piece itself goes.
		if (cellType[cell] == 8) {
			removePiece(findPieceIndex(pixelY, pixelX));
			if (col != 0) {
				floodFill(row, col - 1, colorGrid[row][col - 1]);

				for (int q = 0; q < queueCount; q++) {
					int queueRow = cellQueue[q] >> 8;
					int queueCol = cellQueue[q] & 0xFF;

					removePiece(findPieceIndex(queueRow * tileSize, queueCol
							* tileSize));
				}
			}
		} else if (cellType[cell] == 9) {
			removePiece(findPieceIndex(pixelY, pixelX));

			// 999 forces at least one pick, and the loop rejects the specials (8 and up) and the
			// region's current colour.
			int newColor = 999;

			if (col != 0) {
				int oldColor = colorGrid[row][col - 1];

				while (newColor >= 8 || newColor == oldColor) {
					newColor = pickPieceType();
					// pickPieceType has just marked the colors on the board; with no other ordinary
					// color among them, the region keeps its own.
					int other = 0;
					while (other < 8 && (other == oldColor || !colorPresent[other])) {
						other++;
					}
					if (newColor == oldColor && other == 8) {
						break;
					}
				}

				// The region is filled by its old colour before the cells are recoloured, so every
				// cell found takes newColor.
				floodFill(row, col - 1, oldColor);

				for (int q = 0; q < queueCount; q++) {
					int queueRow = cellQueue[q] >> 8;
					int queueCol = cellQueue[q] & 0xFF;
					int index = findPieceIndex(queueRow * tileSize, queueCol
							* tileSize);
					cellType[index] = newColor;
					colorGrid[queueRow][queueCol] = newColor;
				}
			}
		} else if (cellType[cell] == 11) {
			// Each clearCell skips cells that are off the grid or still in motion, so edges and
			// moving pieces are left alone.
			clearCell(row - 1, col - 1);
			clearCell(row - 1, col);
			clearCell(row - 1, col + 1);
			clearCell(row, col - 1);
			clearCell(row, col);
			clearCell(row, col + 1);
			clearCell(row + 1, col - 1);
			clearCell(row + 1, col);
			clearCell(row + 1, col + 1);
		} else {
			floodFill(row, col, cellType[cell]);
			// Regions of one to three cells stay. For example, three red cells and a fourth
			// landing next to them give queueCount 4, and all four are removed.
			if (queueCount > 3) {
				for (int q = 0; q < queueCount; q++) {
					int queueRow = cellQueue[q] >> 8;
					int queueCol = cellQueue[q] & 0xFF;
					removePiece(findPieceIndex(queueRow * tileSize, queueCol
							* tileSize));
				}
			}
		}
	}

	/**
	 * Removes the piece in a slot, adding 1 + type to comboScore, counting it in clearedCount and
	 * spawning a particle at its centre; free slots are ignored, so repeated calls are harmless.
	 */
	private void removePiece(int index) {
		if (cellType[index] != -1) {
			comboScore += 1 + cellType[index];

			clearedCount++;
			effects.spawn(cellX[index] + (pieceSheet.frameWidth >> 1),
					cellY[index] + (pieceSheet.frameHeight >> 1),
					cellType[index]);
			cellType[index] = -1;
			occupied[cellY[index] / tileSize][cellX[index] / tileSize] = false;
			colorGrid[cellY[index] / tileSize][cellX[index] / tileSize] = -1;
			pieceCount--;
		}
	}

	/**
	 * Draws only pieces whose x is below column * tileSize, so a small column reveals the board
	 * gradually; the scan stops once pieceCount pieces have been seen.
	 */
	private void drawPieces(Graphics graphics, int column) {
		int limitX = column * tileSize;
		int remaining = pieceCount;
		for (int idx = 0; idx < cellCount; idx++) {
			if (cellType[idx] != -1) {
				if (cellX[idx] < limitX) {
					pieceSheet.drawFrame(graphics, boardX - cellX[idx]
							- pieceSheet.frameWidth, boardY + cellY[idx],
							cellType[idx]);
				}
				if (--remaining == 0) {
					idx = cellCount;
				}
			}
		}
	}

	// queue entries pack the row in the high bits and the column in the low byte
	private void floodFill(int row, int col, int color) {
		// Breadth-first search from (row, col) over cells of the given colour. For example, row 3,
		// column 5 packs to 3 * 256 + 5 = 773, which unpacks to 773 >> 8 = 3 and 773 & 0xFF = 5.
		for (int colIdx = 0; colIdx < colCount; colIdx++) {
			for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
				visited[rowIdx][colIdx] = false;
			}
		}
		queueCount = 0;
		queueHead = 0;
		cellQueue[queueCount++] = (row << 8) + col;
		visited[row][col] = true;
		while (queueCount > queueHead) {
			int qRow = cellQueue[queueHead] >> 8;
			int qCol = cellQueue[queueHead++] & 0xFF;
			if (qRow > 0) {
				if (!visited[qRow - 1][qCol]
						&& colorGrid[qRow - 1][qCol] == color) {
					cellQueue[queueCount++] = (qRow - 1 << 8) + qCol;
				}
				// A neighbour is marked visited whether or not it matches, so no cell is queued
				// twice and queueCount never exceeds cellCount.
				visited[qRow - 1][qCol] = true;
			}
			if (qCol > 0) {
				if (!visited[qRow][qCol - 1]
						&& colorGrid[qRow][qCol - 1] == color) {
					cellQueue[queueCount++] = (qRow << 8) + (qCol - 1);
				}
				visited[qRow][qCol - 1] = true;
			}
			if (qRow < rowCount - 1) {
				if (!visited[qRow + 1][qCol]
						&& colorGrid[qRow + 1][qCol] == color) {
					cellQueue[queueCount++] = (qRow + 1 << 8) + qCol;
				}
				visited[qRow + 1][qCol] = true;
			}
			if (!visited[qRow][qCol + 1]) {
				if (colorGrid[qRow][qCol + 1] == color) {
					cellQueue[queueCount++] = (qRow << 8) + (qCol + 1);
				}
				visited[qRow][qCol + 1] = true;
			}
		}
	}

	/**
	 * Picks the next piece type. If the current piece is ordinary, each special type gets a chance
	 * that grows with level. Otherwise it picks at random among the types on the board, or returns
	 * 0 when the board is empty.
	 */
	private int pickPieceType() {
		if (currentType < 8) {
			int chance = level;
			if (chance > 10) {
				chance = 10;
			}
			if (level == 8) {
				chance = 0;
			}
			// The chance is the level capped at 10, and 0 at level 8. At level 3, for example, a
			// type 8 comes about 3 times in 100 and a type 9 about 6 in 100 of the rest.
			if (level > 0 && Math.abs(random.nextInt()) % 100 < chance) {
				return 8;
			}
			if (level > 1 && Math.abs(random.nextInt()) % 100 < 6) {
				return 9;
			}
			if (level > 6 && Math.abs(random.nextInt()) % 400 < chance) {
				return 10;
			}
			if (level > 4 && Math.abs(random.nextInt()) % 100 < chance) {
				return 11;
			}
		}
		for (int colorIdx = 0; colorIdx < 20; colorIdx++) {
			colorPresent[colorIdx] = false;
		}
		int remaining = pieceCount;
		for (int idx = 0; idx < cellCount; idx++) {
			if (cellType[idx] != -1) {
				colorPresent[cellType[idx]] = true;
				if (--remaining == 0) {
					// Redraws until it hits a type present on the board; at least one is marked by
					// now, because the last piece counted has just set its flag.
					int pick = Math.abs(random.nextInt()) % 20;
					while (!colorPresent[pick]) {
						pick = Math.abs(random.nextInt()) % 20;
					}
					return pick;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the slot whose piece sits exactly at these pixel coordinates, or -1. Pieces between
	 * cells match nothing.
	 */
	private int findPieceIndex(int pixelY, int pixelX) {
		int remaining = pieceCount;
		for (int idx = 0; idx < cellCount; idx++) {
			if (cellType[idx] != -1) {
				if (cellY[idx] == pixelY && cellX[idx] == pixelX) {
					return idx;
				}
				if (--remaining == 0) {
					return -1;
				}
			}
		}
		return -1;
	}

	public final void render(Graphics graphics) {
		if (!ready) {
			return;
		}

		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (showHelp) {
			// Counts up to 600 and wraps, scrolling the help image upward from y = 184 by one
			// pixel per frame.
			helpAnimTimer++;
			if (helpAnimTimer > 600) {
				helpAnimTimer = 0;
			}
			if (this.titleBg != null) {
				graphics.setColor(47, 170, 39);
				graphics.fillRect(0, 0, MainCanvas.screenWidth,
						MainCanvas.screenHeight);
				this.titleBg.drawClipped(graphics, 0, 0);
				helpImage.drawClipped(graphics,
						(MainCanvas.screenWidth - helpImage.imageWidth) / 2,
						184 - helpAnimTimer);
			}
			return;
		}
		if (showMenu) {
			graphics.setColor(5, 123, 255);
			graphics.fillRect(0, 0, MainCanvas.screenWidth,
					MainCanvas.screenHeight);
			menuBg.drawClipped(graphics, (MainCanvas.screenWidth - menuBg.imageWidth) / 2, (MainCanvas.screenHeight - menuBg.imageHeight) / 2);
			menuIcon.drawClipped(graphics, 74, 126 + (18 * menuSelection));
			return;
		}
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		this.panelSprite.drawClipped(graphics, this.frameSprite.frameWidth, 0);
		// During a scroll, the current background moves right 5 pixels per frame with the next one
		// trailing a full width behind; the scroll ends when the offset reaches that width.
		if (bgScrolling) {
			bgCurrent
					.drawClipped(
							graphics,
							bgOffset,
							frameSprite.frameHeight * 18
									+ frameSprite.frameHeight / 2);
			bgNext
					.drawClipped(
							graphics,
							bgOffset - bgCurrent.frameWidth,
							frameSprite.frameHeight * 18
									+ frameSprite.frameHeight / 2);
			bgOffset += 5;
			if (bgCurrent.frameWidth - bgOffset <= 0) {
				bgScrolling = false;
			}
		} else {
			bgCurrent
					.drawClipped(
							graphics,
							bgCurrent.frameWidth,
							frameSprite.frameHeight * 18
									+ frameSprite.frameHeight / 2);
			bgNext.drawClipped(graphics, 0,
					frameSprite.frameHeight * 18
							+ frameSprite.frameHeight / 2);
		}
		// Normal play draws the cursor piece and role at cursorCol, the next piece at (roleX,
		// roleY), and all pieces; during the reveal or pass animation only part of the board is
		// drawn.
		if (!clearingAnim && !passAnim) {
			this.panelSprite.drawClipped(graphics, 0, 0);
			this.frameSprite.drawClipped(graphics, 0, 0);

			pieceSheet.drawFrame(graphics, boardX - (colCount * tileSize) - 2,
					frameSprite.frameHeight * 17 + frameSprite.frameHeight / 2
							- (rowCount * tileSize) + cursorCol
							* pieceSheet.frameWidth + 5, currentType);

			int frame = 0;
			if (dropPending) {
				frame = 1;
			}

			roleSprite.drawFrame(graphics,
					boardX - (colCount * tileSize) - 2 - 20,
					frameSprite.frameHeight * 17 + frameSprite.frameHeight / 2
							- (rowCount * tileSize) + cursorCol
							* pieceSheet.frameWidth, frame);

			pieceSheet.drawCentered(graphics, roleX, roleY, nextType);
			drawPieces(graphics, 999);
		} else {
			this.panelSprite.drawClipped(graphics, 0, 0);
			this.frameSprite.drawClipped(graphics, 0, 0);
			// The reveal column grows with animOffset: when animOffset equals the background
			// width, fillRows columns are shown.
			drawPieces(graphics, (fillRows * animOffset) / bgCurrent.frameWidth);
			if (clearingAnim) {
				animOffset += 5;
				if (bgCurrent.frameWidth - animOffset <= 2) {
					animOffset = bgCurrent.frameWidth;
					clearingAnim = false;
				}
			} else {
				// On pass, every remaining piece is removed so that each one spawns a particle;
				// the combo counters are zeroed so this adds nothing to the score.
				if (pieceCount > 0) {
					for (int idx = 0; idx < cellCount; idx++) {
						if (cellType[idx] != -1) {
							removePiece(idx);
							comboScore = 0;
							clearedCount = 0;
						}
					}
				}
				// The pass delay only starts once all particles have finished, then it runs for
				// two background widths at 5 pixels per frame. At the end, levelCleared tells
				// update to report the pass, and ready stops drawing until startLevel.
				if (effects.count == 0) {
					animOffset += 5;
					if (animOffset >= 2 * bgCurrent.frameWidth) {
						animOffset = 0;
						passAnim = false;
						levelCleared = true;
						ready = false;
					}
				}
			}
		}
		input.drawNumber(graphics, panelX - screenWidth, (panelY - input.cellHeight[0]) + 4, score,
				8);

		// Walks the 100 particle slots and stops after effects.count active ones. Kinds of 1000
		// and above are score popups showing kind - 1000, kinds 0 to 7 draw that piece frame, and
		// other kinds are not drawn.
		int remaining = effects.count;
		for (int idx = 0; idx < 100; idx++) {
			if (effects.active[idx]) {
				if (effects.kind[idx] >= 1000) {
					input
							.drawNumber(
									graphics,
									(-(screenHeight >> 1))
											+ boardY
											+ boardBottom,
									effects.y[idx], effects.kind[idx] - 1000, 2);
				} else {
					switch (effects.kind[idx]) {
					default:
						break;

					case 0:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 0);
						break;

					case 1:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 1);
						break;

					case 2:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 2);
						break;

					case 3:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 3);
						break;

					case 4:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 4);
						break;

					case 5:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 5);
						break;

					case 6:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 6);
						break;

					case 7:
						pieceSheet.drawCentered(
								graphics,
								effects.baseX - effects.x[idx], effects.y[idx], 7);
						break;
					}
				}
				if (--remaining == 0) {
					break;
				}
			}
		}

		if (!gameOver && passAnim) {
			passSprite.drawClipped(graphics, (MainCanvas.screenWidth - passSprite.imageWidth) / 2, (MainCanvas.screenHeight - passSprite.imageHeight) / 2);
		}
		if (gameOver) {
			failSprite.drawClipped(graphics, (MainCanvas.screenWidth - failSprite.imageWidth) / 2, (MainCanvas.screenHeight - failSprite.imageHeight) / 2);
		}
		frameCount++;
	}

	/**
	 * Returns 0 to keep playing, -5 when the menu's last entry is chosen, -1 after game over once
	 * the board and particles are empty, and 101 + level when the level is passed.
	 */
	public final int update() {
		// While help is open, only the right soft key counts; it drops the help images and goes
		// back to the menu.
		if (showMenu && showHelp) {
			if (input.softKeyRightPressed) {
				input.softKeyRightPressed = false;
				this.titleBg = null;
				helpImage = null;
				helpAnimTimer = 0;
				showHelp = false;
			}
			return 0;
		}
		comboScore = 0;
		clearedCount = 0;

		if (input.softKeyRightPressed && !showMenu) {
			input.softKeyRightPressed = false;
			return 0;
		}
		if ((input.softKeyLeftPressed
				|| input.starPressed) && !showMenu) {
			input.starPressed = false;
			input.softKeyLeftPressed = false;
			showMenu = true;
			return 0;
		}
		// The menu selection stays within 0 to 3: 0 resumes, 1 opens help, 2 toggles music and 3
		// returns -5.
		if (showMenu) {
			if (input.upPressed || input.digitPressed[2]) {
				input.upPressed = false;
				input.digitPressed[2] = false;
				if (menuSelection == 0) {
					return 0;
				}
				menuSelection--;
				return 0;
			}
			if (input.downPressed || input.digitPressed[8]) {
				input.downPressed = false;
				input.digitPressed[8] = false;
				if (menuSelection == 3) {
					return 0;
				}
				menuSelection++;
				return 0;
			}
			if (input.softKeyRightPressed) {
				input.softKeyRightPressed = false;
				showMenu = false;
				return 0;
			}
			if (input.softKeyLeftPressed || input.starPressed || input.firePressed || input.digitPressed[5]) {
				input.starPressed = false;
				input.digitPressed[5] = false;
				input.softKeyLeftPressed = false;
				input.firePressed = false;
				if (menuSelection == 3) {
					input.softKeyLeftPressed = false;
					return -5;
				}
				if (menuSelection == 0) {
					input.softKeyRightPressed = false;
					showMenu = false;
					return 0;
				}
				if (menuSelection == 1) {
					helpAnimTimer = 0;
					this.titleBg = new Sprite(SPRITE_PATH
							+ "menuscreen2.png", 1, 1, true);
					helpImage = new Sprite(SPRITE_PATH
							+ "HelpInfo.png", 1, 1, true);
					showHelp = true;
					return 0;
				}
				if (menuSelection == 2) {
					if (input.musicEnabled) {
						input.musicEnabled = false;
					} else {
						input.musicEnabled = true;
					}
					return 0;
				}
			}
			return 0;
		}
		if (gameOver) {
			input.resetKeys();
		}
		effects.update();
		if (!clearingAnim && !passAnim) {
			// The up and down keys move cursorCol, which is used as the row of the next placement,
			// within 0 to rowCount - 1.
			if (input.upPressed || input.digitPressed[1] || input.digitPressed[2] || input.digitPressed[3]) {
				input.resetKeys();
				if (cursorCol > 0) {
					cursorCol--;
				}
			}
			if (input.downPressed || input.digitPressed[7] || input.digitPressed[8] || input.digitPressed[9]) {
				input.resetKeys();
				if (cursorCol < rowCount - 1) {
					cursorCol++;
				}
			}
			dropTimer--;
			if (bgCountdown-- <= 0 && !bgScrolling) {
				loadBackground();
			}
			// A drop needs dropTimer at or below zero and either a drop key or the end of
			// dropCountdown. The next drop then waits about half a tile of movement; with tileSize
			// 20, dropTimer becomes 12.
			if (dropTimer <= 0 && (input.firePressed || input.rightPressed || input.digitPressed[6] || input.digitPressed[5] || input.digitPressed[4] || --dropCountdown <= 0)) {
				input.resetKeys();
				dropCountdown = dropSpeed;
				dropPending = true;
				dropTimer = tileSize / 2 + 2;
				placePiece(cursorCol, colCount - 1, currentType);
				currentType = nextType;
				nextType = pickPieceType();
			}
			int remaining = pieceCount;
			// Moves every piece not at column 0. A piece aligned to a cell advances only if the
			// cell to its left is free, or if it is type 10, which destroys what it hits. The
			// target cell is claimed before the move so that other pieces treat it as taken.
			for (int idx = 0; idx < cellCount; idx++) {
				if (cellType[idx] != -1) {
					if (cellX[idx] != 0) {
						int remainder = cellX[idx] % tileSize;
						if (remainder == 0) {
							int row = cellY[idx] / tileSize;
							int col = cellX[idx] / tileSize;
							if (!occupied[row][col - 1] || cellType[idx] == 10) {
								occupied[row][col] = false;
								colorGrid[row][col] = -1;
								if (cellType[idx] == 10 && occupied[row][col - 1]) {
									removePiece(findPieceIndex(cellY[idx],(col - 1) * tileSize));
								}
								occupied[row][col - 1] = true;
								cellX[idx] -= 5;
							}
						} else {
							cellX[idx] -= 5;
							// A landing is detected only when a step leaves the remainder at
							// exactly 5, so movement relies on tileSize being a multiple of 5. The
							// piece resolves when it reaches column 0 or when the next cell is
							// occupied.
							if (remainder - 5 == 0) {
								int row = cellY[idx] / tileSize;
								int col = cellX[idx] / tileSize;
								colorGrid[row][col] = cellType[idx];
								if (col == 0) {
									resolveColumn(row, 0);
								} else {
									if (occupied[row][col - 1]) {
										resolveColumn(row, col);
									}
								}
							}
						}
					} else {
						// A type 10 piece that reaches column 0 is removed.
						if (cellType[idx] == 10) {
							removePiece(findPieceIndex(
									cellY[idx], cellX[idx]));
						}
					}
					if (--remaining == 0) {
						break;
					}
				}
			}

			// The points for this update are multiplied by ten times the number of pieces removed.
			// For example, four pieces of type 2 give 4 * 3 = 12, then 12 * 40 = 480, shown as a
			// popup because more than two were cleared.
			if (clearedCount > 0) {
				comboScore *= clearedCount * 10;
				score += comboScore;
				if (clearedCount > 2) {
					effects.spawn((boardWidth >> 1), (boardBottom >> 1),
							1000 + comboScore);
				}
			}
			// Only settled, cell-aligned pieces count. The level passes when the furthest of them
			// is below column 2, or below column 3 with at most two types present; an empty board
			// gives maxX 0 and passes.
			if (!levelCleared) {
				int maxX = 0;
				for (int colorIdx = 0; colorIdx < 20; colorIdx++) {
					colorPresent[colorIdx] = false;
				}
				int remaining2 = pieceCount;
				for (int idx = 0; idx < cellCount; idx++) {
					if (cellType[idx] != -1
							&& cellX[idx] % tileSize == 0) {
						colorPresent[cellType[idx]] = true;
						if (cellX[idx] > maxX) {
							maxX = cellX[idx];
						}
						if (--remaining2 == 0) {
							idx = cellCount;
						}
					}
				}
				int topRow = maxX / tileSize;
				int clearNow;
				if (topRow < 2) {
					clearNow = 1;
				} else {
					int colorCount = 0;
					for (int colorIdx = 0; colorIdx < 20; colorIdx++) {
						if (colorPresent[colorIdx]) {
							colorCount++;
						}
					}
					if (colorCount <= 2 && topRow < 3) {
						clearNow = 1;
					} else {
						clearNow = 0;
					}
				}
				if (clearNow != 0) {
					passAnim = true;
					return 0;
				}
			}
			if (levelCleared) {
				levelCleared = false;
				if (gameOver) {
					return -1;
				}
				return 101 + level;
			}
			// On game over, all pieces are removed once so that they burst into particles; -1 is
			// returned on a later update, when nothing is left on the board and every particle has
			// finished.
			if (gameOver) {
				if (pieceCount == 0) {
					if (effects.count == 0) {
						return -1;
					}
				} else {
					for (int idx = 0; idx < cellCount; idx++) {
						removePiece(idx);
					}
					pieceCount = 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Loads two consecutive images of the ten-image cycle and starts a scroll from offset 0.
	 */
	private void loadBackground() {
		bgCurrent = new Sprite(BG_PATH + (bgIndex++ % 10) + ".png", 1, 1, true);
		bgNext = new Sprite(BG_PATH + (bgIndex % 10) + ".png", 1, 1, true);
		bgScrolling = true;
		bgOffset = 0;
		bgCountdown = 500;
	}

	/**
	 * Removes the piece at (row, col) if it is resting there. A cell claimed by a piece still in
	 * motion is occupied, but findPieceIndex gives -1 for it, so that piece is kept.
	 */
	private void clearCell(int row, int col) {
		if (row < 0) {
			return;
		}
		if (row > rowCount - 1) {
			return;
		}
		if (col < 0) {
			return;
		}
		int index;
		if (occupied[row][col] && (index = findPieceIndex(row * tileSize, col * tileSize)) != -1) {
			removePiece(index);
		}
	}

	/**
	 * Resets the board and fills it for the given level, then sets ready. It starts the reveal
	 * animation and clears all particles.
	 */
	public final void startLevel(int level) {
		ready = false;
		if (lastLevel != level) {
			lastLevel = level;
			System.gc();
		}
		loadBackground();
		clearingAnim = true;
		passAnim = false;
		animOffset = 0;
		bgOffset = 0;
		gameOver = false;
		for (int col = 0; col < colCount; col++) {
			for (int row = 0; row < rowCount; row++) {
				occupied[row][col] = false;
				colorGrid[row][col] = -1;
			}
		}
		for (int idx = 0; idx < cellCount; idx++) {
			cellType[idx] = -1;
		}
		pieceCount = 0;
		// The drop interval is 100 - 10 * level updates, with a minimum of 10; the first drop
		// waits ten times as long, so level 3 gives 70 and then 700.
		dropSpeed = 100 - level * 10;
		if (dropSpeed < 10) {
			dropSpeed = 10;
		}
		dropCountdown = dropSpeed * 10;
		// The fill covers columns 0 to maxStackRow - 3 across all 12 rows, and fillRows keeps that
		// count for the reveal animation.
		int rowsToFill = maxStackRow - 2;
		int colorLimit = level + 3;
		if (colorLimit > 8) {
			colorLimit = 8;
		}
		// Types are drawn from 0 to colorLimit - 1, so level 7 can start with type 8 pieces, and
		// level 9 with types 8 and 9.
		if (level == 7) {
			colorLimit = 9;
		}
		if (level == 8) {
			colorLimit = 8;
		}
		if (level == 9) {
			colorLimit = 10;
		}
		fillRows = rowsToFill;
		for (int col = 0; col < rowsToFill; col++) {
			for (int row = 0; row < spawnWidth; row++) {
				placePiece(row, col, Math.abs(random.nextInt())
						% colorLimit);
			}
		}

		// reset particles
		for (int idx = 0; idx < 100; idx++) {
			effects.active[idx] = false;
		}
		effects.count = 0;
		ready = true;
	}
}
