/*
 * Plays the opening sequence before the menu: a logo for two seconds, a prompt asking whether to
 * enable sound, then a scripted animation of three columns of logo pieces, optionally over a MIDI
 * tune. runAnimation runs on the game loop thread and only repaints and sleeps. drawFrame is
 * called from the canvas's paint and picks what to draw from the same flags and step index, while
 * handleKey answers the prompt and releases the waiting loop. The phase flags and step index are
 * static, so once the sequence has played, any later instance skips straight to the end. At the
 * end the images and player are released and the canvas switches to the menu.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SplashScreen {
    private MainCanvas canvas;

    /**
     * Set by the sound prompt. At step 0 it decides whether the tune starts or the player is
     * closed.
     */
    private static boolean musicOn = false;

    /**
     * The phases run in order: the logo while showingLogo is set, then the prompt while
     * showingSoundAsk is set, then the script while animating is set.
     */
    private static boolean animating = true;

    private static boolean showingLogo = true;

    private static boolean showingSoundAsk = true;

    private Image logoImage;

    private Image soundAskImage;

    private Image backgroundImage;

    /**
     * Alternative art for frame 5 when its Y is cycleY[0] or cycleY[2].
     */
    private Image logo51Image;

    private Image logo52Image;

    /**
     * The pieces logo0 to logo5, indexed by the frame numbers in the script.
     */
    private Image[] logoFrames;
    /**
     * The time the previous step ended, or 0 before the first step; used to keep steps at least
     * frameInterval ms apart.
     */
    private long lastFrameTime;
    private Player player;
    /**
     * The minimum step length in ms, and the delay of most script rows.
     */
    private static int frameInterval = 40;
    /**
     * The current script row, shared with drawFrame. Reaching script.length ends the animation.
     */
    private static int sceneIndex = 0;

    /**
     * The left position of each column, before the +2 and width/8 offsets are added.
     */
    private int[] columnX;
    private int[] slideY;
    private int[] cycleY;
    private int[][] script;
    private int canvasWidth;
    private int canvasHeight;

    public SplashScreen(MainCanvas canvas) {
        this.backgroundImage = null;
        this.logo51Image = null;
        this.logo52Image = null;
        this.lastFrameTime = 0L;
        this.columnX = new int[]{12, 65, 117};
        // Y offsets for the rising and falling columns; they match cycleY by value in places, and
        // the draw code compares by value.
        this.slideY = new int[]{16, 14, 5, 1, -3, -2, 2};
        // The four Y values that frame 5 steps through; its art is chosen by which one is current.
        this.cycleY = new int[]{18, 15, -2, 0};
        
        // each row: frame and y value for the three columns, then the delay in ms
        this.script = new int[][]{
            {2, this.slideY[6], 0, this.slideY[6], 1, this.slideY[6], 500},
            {2, this.slideY[2], 0, this.slideY[2], 1, this.slideY[2], frameInterval},
            {2, this.slideY[1], 0, this.slideY[1], 1, this.slideY[1], frameInterval},
            {2, this.slideY[0], 0, this.slideY[0], 1, this.slideY[0], frameInterval, 2},

            {-1, this.cycleY[0], -1, this.cycleY[0], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[0], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[1], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[2], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[3], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[0], -1, this.cycleY[0], frameInterval},
            {-1, this.cycleY[0], 5, this.cycleY[1], 5, this.cycleY[0], frameInterval, 1},
            {-1, this.cycleY[0], 5, this.cycleY[2], 5, this.cycleY[1], frameInterval},
            {5, this.cycleY[0], 5, this.cycleY[3], 5, this.cycleY[2], frameInterval},
            {5, this.cycleY[1], 5, this.cycleY[0], 5, this.cycleY[3], frameInterval},
            {5, this.cycleY[2], 5, this.cycleY[1], 5, this.cycleY[0], frameInterval},
            {5, this.cycleY[3], 5, this.cycleY[2], 5, this.cycleY[1], frameInterval},
            {5, this.cycleY[0], 5, this.cycleY[3], 5, this.cycleY[2], frameInterval},
            {5, this.cycleY[1], 5, this.cycleY[0], 5, this.cycleY[3], frameInterval},
            {5, this.cycleY[2], 2, this.slideY[0], 5, this.cycleY[0], frameInterval},
            {5, this.cycleY[3], 2, this.slideY[1], 5, this.cycleY[1], frameInterval},
            {5, this.cycleY[0], 2, this.slideY[2], 5, this.cycleY[2], frameInterval},
            {5, this.cycleY[1], 2, this.slideY[3], 5, this.cycleY[3], frameInterval},
            {5, this.cycleY[2], 2, this.slideY[4], 5, this.cycleY[0], frameInterval},
            {5, this.cycleY[3], 2, this.slideY[5], 5, this.cycleY[1], frameInterval},
            {3, this.slideY[0], 2, this.slideY[6], 5, this.cycleY[2], frameInterval},
            {3, this.slideY[1], 2, this.slideY[6], 5, this.cycleY[3], frameInterval},
            {3, this.slideY[2], 2, this.slideY[6], 5, this.cycleY[0], frameInterval},
            {3, this.slideY[3], 2, this.slideY[6], 5, this.cycleY[1], frameInterval},
            {3, this.slideY[4], 2, this.slideY[6], 5, this.cycleY[2], frameInterval},
            {3, this.slideY[5], 2, this.slideY[6], 5, this.cycleY[3], frameInterval},
            {4, this.slideY[0], 2, this.slideY[6], 3, this.slideY[6], frameInterval},
            {4, this.slideY[1], 2, this.slideY[6], 3, this.slideY[6], frameInterval},
            {4, this.slideY[2], 2, this.slideY[6], 3, this.slideY[6], frameInterval},
            {4, this.slideY[6], 2, this.slideY[6], 3, this.slideY[6], 1000}};
        
        this.canvas = canvas;
        this.canvasWidth = canvas.canvasWidth;
        this.canvasHeight = canvas.canvasHeight;
        this.loadImages();

        // Any failure here is swallowed and may leave player null. prefetch prepares the tune
        // before step 0 starts it, and setLoopCount(1) plays it once.
        try {
            this.player = null;
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(1);
            this.player.prefetch();
        } catch (Exception e) {
        }
    }

    /**
     * Loads all the splash art. The first failing load stops the remaining ones, leaves their
     * fields null and prints the message.
     */
    private final void loadImages() {
        try {
            this.logoImage = Image.createImage("/pic/gamelogo.png");
            Image.createImage("/pic/last.png");
            this.soundAskImage = Image.createImage("/pic/soundAsk.png");
            this.backgroundImage = Image.createImage("/pic/bg.png");
            this.logoFrames = new Image[6];

            for(int i = 0; i < 6; ++i) {
                this.logoFrames[i] = Image.createImage("/pic/logo" + i + ".png");
            }

            this.logo51Image = Image.createImage("/pic/logo51.png");
            this.logo52Image = Image.createImage("/pic/logo52.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Called from the loop while the state is 4, and returns only when the sequence is done or
     * throws. The finally block releases the images and shows the menu, so even a failure leads to
     * the menu.
     */
    public final void runAnimation() {
        try {
            //logo
            if (showingLogo) {
                this.canvas.repaint();
                // The logo stays for 2 seconds, then the flag is cleared so handleKey starts
                // accepting an answer.
                Thread.sleep(2000L);
                showingLogo = false;
            }

            //sounds asking
            while (showingSoundAsk) {
                // Polls every 200 ms until handleKey, running on the key thread, clears
                // showingSoundAsk.
                this.canvas.repaint();
                Thread.sleep(200L);
            }

            //picture sprite
            while (animating) {
                // Music is decided once, on step 0: start the tune if sound was chosen, otherwise
                // close the player.
                if (sceneIndex == 0) {
                    try {
                        if (musicOn) {
                            if (this.player != null) {
                                this.player.start();
                            }

                           
                        } else {
                            this.player.close();
                            this.player = null;
                        }
                    } catch (Exception e) {
                    }
                }

                this.canvas.repaint();
                // Each row's delay is at index 6: 500 ms on the first row, 1000 ms on the last and
                // 40 ms otherwise.
                Thread.sleep(this.script[sceneIndex][6]);
                ++sceneIndex;
                long elapsed;
                // Tops the step up to frameInterval since the previous step; with 30 ms elapsed it
                // sleeps 10 ms more. With delays of 40 ms or more, this only matters if the sleep
                // above ends early.
                if (this.lastFrameTime != 0L && (elapsed = System.currentTimeMillis() - this.lastFrameTime) < frameInterval) {
                    Thread.sleep(frameInterval - elapsed);
                }

                this.lastFrameTime = System.currentTimeMillis();
                if (sceneIndex >= this.script.length) {
                    animating = false;
                }
            }
        } catch (Exception e) {
        } finally {
            this.releaseImages();
            this.canvas.showMenu();
        }

    }

    /**
     * Draws the phase chosen by the static flags. It runs on the paint thread, so it sees the
     * flags and sceneIndex as runAnimation leaves them between repaints.
     */
    public final void drawFrame(Graphics g) {
        // The height is reread on each paint, while the width keeps its value from construction.
        this.canvasHeight = this.canvas.canvasHeight;
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
        if (showingLogo) {
            g.setColor(0);
            g.setFont(this.canvas.font);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            // Anchor 3 is HCENTER|VCENTER, which centres the logo on the screen.
            g.drawImage(this.logoImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
        } else if (showingSoundAsk) {
            //display logo first...
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            g.drawImage(this.logoImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
            //then the sound question at the bottom left
            g.drawImage(this.soundAskImage, 0, this.canvasHeight, 36);
        } else if (animating && sceneIndex < this.script.length) {
            // The bound on sceneIndex is needed because runAnimation increments it before clearing
            // animating, so a paint can see an index equal to script.length.
            g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
            //fill the screen with black as normal.
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            //then display The pictures
            g.drawImage(this.backgroundImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
            
            //the sprite animation
            for(int i = 0; i < 3; ++i) {
                // Column i's frame is at index 2i and its Y at 2i+1; frame -1 hides the column.
                if (this.script[sceneIndex][i << 1] != -1) {
                    //기둥
                    int x = this.columnX[i] + 2;
                    // Frames 3 and 4 are always drawn at the first and last column positions. In
                    // the closing rows, column 0's frame 4 therefore appears on the right and
                    // column 2's frame 3 on the left.
                    if (this.script[sceneIndex][i << 1] == 3) {
                        x = this.columnX[0] + 2;
                    } else if (this.script[sceneIndex][i << 1] == 4) {
                        x = this.columnX[2] + 2;
                    }

                    // Frame 5 uses different art chosen by Y value: cycleY[0] and cycleY[2] use
                    // logo51 and logo52, cycleY[1] uses logo5, and cycleY[3] draws nothing.
                    if (this.script[sceneIndex][i << 1] == 5) {
                    	//교정
                        int[] adjustX = {0, -1, -1};
                        // With height 208, height/6 is 34, so logo51 hangs from y 81, logo52 hangs
                        // from y 80, and the logo5 frame is centred at y 99. adjustX moves the
                        // middle and right columns 1 pixel left.
                        if (this.script[sceneIndex][(i << 1) + 1] == this.cycleY[0]) {
                        	g.drawImage(
                        			this.logo51Image, 
                        			x + adjustX[i] + this.canvasWidth / 8,
                        			47 + this.canvasHeight / 6,
                        			Graphics.HCENTER | Graphics.TOP);     
                        	
                        } 
                        else if (this.script[sceneIndex][(i << 1) + 1] == this.cycleY[1]) {
                            g.drawImage(this.logoFrames[this.script[sceneIndex][i << 1]], x + this.canvasWidth / 8, 61+4 + this.canvasHeight / 6, 3);
                        } 
                        else if (this.script[sceneIndex][(i << 1) + 1] == this.cycleY[2]) {
                        	g.drawImage(this.logo52Image, 
                        			x + adjustX[i] + this.canvasWidth / 8,
                        			46 + this.canvasHeight / 6,
                        			Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        // Other frames are centred at their script Y plus 99 at height 208, so
                        // slideY[0] (16) puts a piece at 115 and slideY[6] (2) puts it at 101.
                        g.drawImage(this.logoFrames[this.script[sceneIndex][i << 1]], 
                        		//x글자의중앙
                        		x + this.canvasWidth / 8,
                        		this.script[sceneIndex][(i << 1) + 1] + 65 + this.canvasHeight / 6,
                        		Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
            
        } else {
            // Once the prompt is answered and the last step has passed, only black is drawn.
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }

    }

    /**
     * Drops every image, closes the player, then asks for a garbage collection.
     */
    private final void releaseImages() {
        this.logoImage = null;
        this.soundAskImage = null;
        this.backgroundImage = null;

        for(int i = 0; i < this.logoFrames.length; ++i) {
            this.logoFrames[i] = null;
        }

        this.logo51Image = null;
        this.logo52Image = null;
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }

        System.gc();
    }

    /**
     * Answers the sound prompt, but only after the logo phase is over. Keys are compared by
     * absolute value, so -6 and 6 both turn sound on and -7 and 7 both turn it off. Other keys are
     * ignored and the prompt stays up.
     */
    public final void handleKey(int keyCode) {
        if (showingSoundAsk && !showingLogo) {
            if (Math.abs(keyCode) == Math.abs(-6)) {
                this.canvas.soundOn = true;
                musicOn = true;
                animating = true;
                showingSoundAsk = false;
            } else if (Math.abs(keyCode) == Math.abs(-7)) {
                this.canvas.soundOn = false;
                musicOn = false;
                animating = true;
                showingSoundAsk = false;
            }
        }
    }
}
