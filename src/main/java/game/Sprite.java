/*
 * Draws a whole image or one cell of a sprite sheet split into equal columns and rows. Drawing is
 * clipped to the screen size MainCanvas held when the sprite was built. The image loads in the
 * constructor; if that fails, each draw call retries the load and draws nothing until it succeeds.
 * Every draw sets the Graphics clip and leaves it set.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public Image image;
    public boolean loaded;
    public int imageWidth;
    public int imageHeight;
    public int frameWidth;
    public int frameHeight;
    public int screenWidth;
    public int screenHeight;
    int pivotX;
    int pivotY;
    private String path;
    public int columns;
    public int rows;

    public Sprite(String assetPath, int cols, int rows, boolean useTransparency) {
        this.rows = 1;
        this.columns = 1;
        this.imageWidth = 0;
        this.imageHeight = 0;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.pivotX = 0;
        this.pivotY = 0;
        this.screenWidth = MainCanvas.screenWidth;
        this.screenHeight = MainCanvas.screenHeight;
        this.path = assetPath;
        this.columns = cols;
        this.rows = rows;
        this.image = null;
        this.loaded = false;
        this.load();
    }

    /**
     * Draws the whole image with its top-left corner at x, y, limited to the visible part. An
     * image entirely off screen is skipped.
     */
    public void drawClipped(Graphics g, int x, int y) {
        if (!this.loaded) {
            this.load();
        }
        if (this.loaded) {
            int clipW = this.imageWidth;
            int clipH = this.imageHeight;
            int clipX = x;
            int clipY = y;
            if (x + this.imageWidth <= 0 || y + this.imageHeight <= 0) {
                return;
            }
            if (x >= this.screenWidth || y >= this.screenHeight) {
                return;
            }
            if (x < 0) {
                clipW = x + clipW;
                clipX = 0;
            }
            if (y < 0) {
                clipH = y + clipH;
                clipY = 0;
            }
            if (x + clipW > this.screenWidth) {
                clipW = this.screenWidth - x;
            }
            if (y + clipH > this.screenHeight) {
                clipH = this.screenHeight - y;
            }
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(this.image, x, y, 0);
        }
    }

    /**
     * Centres the cell on x, y; for example, a 16 by 20 cell at 50, 60 is drawn from 42, 50.
     */
    void drawCentered(Graphics g, int x, int y, int frame) {
        if (!this.loaded) {
            this.load();
        }
        if (this.loaded) {
            this.drawFrame(g, x - (this.frameWidth >> 1), y - (this.frameHeight >> 1), frame);
        }
    }

    /**
     * Cells are numbered row by row. With 4 columns and 16 by 20 cells, frame 6 is column 2, row
     * 1, so the image is placed 32 left of and 20 above x, y, and the clip shows only that cell.
     */
    public void drawFrame(Graphics g, int x, int y, int frame) {
        if (!this.loaded) {
            this.load();
        }
        if (this.loaded) {
            int frameCol;
            if ((frameCol = frame % this.columns) < 0) {
                frameCol = -frameCol;
            }

            // The image offsets use the requested x, y before the clamping below, so clamping only
            // narrows the clip and never moves the picture.
            int srcX = x - frameCol * this.frameWidth;
            int srcY = y - frame / this.columns * this.frameHeight;
            int clipW = this.frameWidth;
            int clipH = this.frameHeight;
            if (x + clipW <= 0 || y + clipH <= 0) {
                return;
            }

            if (x >= this.screenWidth || y >= this.screenHeight) {
                return;
            }

            if (x < 0) {
                clipW += x;
                x = 0;
            }

            if (y < 0) {
                clipH += y;
                y = 0;
            }

            if (x + clipW > this.screenWidth) {
                clipW = this.screenWidth - x;
            }

            if (y + clipH > this.screenHeight) {
                clipH = this.screenHeight - y;
            }

            g.setClip(x, y, clipW, clipH);
            g.drawImage(this.image, srcX, srcY, 0);
        }
    }

    /**
     * Returns whether the image is now available. The frame size is the image size divided by the
     * grid, rounded down.
     */
    public boolean load() {
        try {
            this.image = Image.createImage(this.path);
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
            // With zero columns or rows, this division throws, the catch clears loaded, and the
            // sprite never loads.
            this.frameWidth = this.imageWidth / this.columns;
            this.frameHeight = this.imageHeight / this.rows;
            this.loaded = true;
        } catch (Exception e) {
            this.loaded = false;
        }

        return this.loaded;
    }
}
