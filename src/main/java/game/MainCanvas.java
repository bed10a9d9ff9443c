/*
 * Runs the game's screen and its main loop. An integer state decides which object gets key
 * presses, paint calls and loop work: 0 and 1 for the menu, 2 and 3 for play, 4 for the splash and
 * 10 for the pause screen. The constructor starts a thread that runs run(). On its first pass,
 * run() reloads the saved level and score. After that it drives the splash, menu and board,
 * creating and dropping them as the state changes. Key events arrive on the UI thread and can
 * change the state under the loop, which rechecks it on each pass. Finished levels are saved to a
 * record store, which loadRecord reads back.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class MainCanvas extends Canvas implements Runnable {
    public int canvasWidth;
    public int canvasHeight;
    private SplashScreen splash;
    /**
     * State 2 is a one-pass request that the loop turns into 3 after building the board. States 5
     * to 9 paint a black frame and get no key handling and no loop work.
     */
    public int state;
    /**
     * The state to return to when leaving the pause screen; hideNotify sets it.
     */
    private int previousState;
    public boolean soundOn;
    public boolean enabled;
    public boolean recordSaved;
    public String recordStoreName;
    private Image backgroundImage;
    /**
     * Static copies of the screen size. Sprite reads them when each sprite is built and uses them
     * for its off-screen checks.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * The level read from the record store, passed to each new Board.
     */
    int savedLevel;
    private MainMenu menuScreen;
    private GameMidlet midlet;
    GameTextRenderer engine;
    Board board;
    /**
     * While this is above zero, keys are ignored, the loop repaints every 30 ms and each paint
     * counts it down. When it is exactly zero, the loop reinitialises and sets it to -1, so that
     * happens only once.
     */
    private int transitionTicks;
    private boolean ready;
    /**
     * The score carried between boards. It is loaded from the record, kept from a board that ended
     * with -1, and handed to the next Board.
     */
    int score;
    Font font;
    private Thread gameThread;

    public MainCanvas(GameMidlet midlet) {
        new Command("返回", Command.BACK, 0);
        new Command("確定", Command.OK, 0);
        // Starts on the splash screen. The size is fixed at 176 by 208 rather than read from the
        // device.
        this.state = 4;
        this.soundOn = true;
        this.enabled = false;
        this.recordSaved = false;
        this.recordStoreName = "GameRecord";
        this.ready = false;
        this.score = 0;
        this.setFullScreenMode(true);
        this.canvasWidth = 176;
        this.canvasHeight = 208;
        screenHeight = 208;
        screenWidth = 176;
        this.transitionTicks = 0;
        this.menuScreen = null;
        this.board = null;
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.backgroundImage =  GraphicsUtil.loadImage("/pic/last.png");
        this.splash = new SplashScreen(this);
        this.engine = new GameTextRenderer(1, this);
        this.menuScreen = new MainMenu(this.midlet, this, this.engine);
        // The loop thread begins here, so every field it reads must already be set above.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * SplashScreen calls this when its sequence ends. Switching to 1 makes the loop and paint use
     * the menu, and the splash reference is dropped.
     */
    public final void showMenu() {
        if (this.menuScreen == null) {
            this.menuScreen = new MainMenu(this.midlet, this, this.engine);
        }

        this.state = 1;
        this.splash = null;
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored while a transition counts down.
        if (this.transitionTicks > 0) {
            return;
        }

        switch(this.state) {
        case 0:
        case 1:
            this.menuScreen.handleKeyPress(keyCode);
            return;
        case 2:
        case 3:
            this.engine.keyPressed(keyCode);
            return;
        case 4:
            this.splash.handleKey(keyCode);
            break;
        // On the pause screen only the star key does anything. It restores the saved state and
        // restarts the music if that state was active play with sound on.
        case 10:
            if (keyCode == Canvas.KEY_STAR) {
                this.state = this.previousState;
                if (this.soundOn && this.state == 3) {
                    this.engine.startMusic(0);
                }
            }
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        default:
        }
    }

    /**
     * Key releases go to the renderer in every state, unlike key presses.
     */
    public final void keyReleased(int keyCode) {
        if (this.transitionTicks > 0) {
            return;
        }

        this.engine.keyReleased(keyCode);
    }

    /**
     * Clears to black, then lets the current screen draw. The clip uses the static size and the
     * fill uses this canvas's size; both are 176 by 208 here.
     */
    public final void paint(Graphics g) {
        g.setFont(this.font);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        switch(this.state) {
        case 0:
        case 1:
            this.menuScreen.paint(g);
            break;
        case 2:
        case 3:
            if (this.board != null) {
                this.board.render(g);
            }
            break;
        case 4:
            if (this.splash != null) {
                this.splash.drawFrame(g);
            }
            break;
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        default:
            break;
        case 10:
            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            g.setColor(0);
            g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            g.drawImage(this.backgroundImage, 0, 0, 0);
            g.setColor(13639823);
            // Anchor 17 is HCENTER|TOP, so each line is centred on x and hangs down from y. At 176
            // by 208 the two lines start at y 84 and 104.
            g.drawString("中断状态", this.canvasWidth / 2, this.canvasHeight / 2 - 20, 17);
            g.drawString("按*键返回", this.canvasWidth / 2, this.canvasHeight / 2, 17);
            break;
        }

        // Each painted frame uses up one transition tick.
        if (this.transitionTicks > 0) {
            --this.transitionTicks;
        }

    }

    /**
     * Loops forever. Each pass handles the current state, and the sleeps inside the cases set the
     * pace.
     */
    public final void run() {
        while(true) {
            // This runs on the first pass only, because the counter then becomes -1 and paint only
            // counts down positive values. It builds a fresh renderer, loads the saved level and
            // score, and enters the splash.
            if (this.transitionTicks == 0) {
                this.engine = new GameTextRenderer(1, this);
                this.loadRecord();
                this.engine.measureFonts();
                --this.transitionTicks;
                if (this.splash == null) {
                    this.splash = new SplashScreen(this);
                }

                this.state = 4;
            }

            if (this.transitionTicks > 0) {
                this.repaint();
                sleep(30);
            }

            switch(this.state) {
            case 0:
            case 1:
                if (this.menuScreen != null) {
                    this.repaint();
                    // The menu handles keys on the UI thread. If a key press has set state 2 in
                    // the meantime, the board is built here from the saved level and score.
                    if (this.state == 2) {
                        if (this.board == null) {
                            this.board = new Board(this.savedLevel, this.engine, 16, 170, 73, 150, 210, 20, this.score);
                        }

                        this.menuScreen = null;
                    }

                    //设置当前的线程为休眠30毫秒
                    sleep(30);
                }
                break;
            // Entering play builds a board only if none exists, so a board kept from earlier is
            // reused. It starts the music when sound is on and moves to 3, so this runs once per
            // entry.
            case 2:
                if (this.board == null) {
                    this.board = new Board(this.savedLevel, this.engine, 16, 170, 73, 150, 210, 20, this.score);
                }

                this.menuScreen = null;
                if (this.soundOn) {
                    this.engine.startMusic(0);
                }

                this.state = 3;
                break;
            case 3:
                if (this.board != null) {
                    // Advances the board one step. Here -1 and -5 end the game, values above 99
                    // finish a level, and 0 or any other value keeps play going.
                    int result = this.board.update();
                    // The board asks for the menu through this flag. The loop moves to state 0,
                    // stops the music, resets the menu cursor and clears the flag, so the request
                    // is handled once while the board stays for a later return.
                    if (this.board.showMenu) {
                        if (this.menuScreen == null) {
                            this.menuScreen = new MainMenu(this.midlet, this, this.engine);
                        }

                        this.state = 0;
                        this.engine.stopMusic();
                        this.menuScreen.selectedIndex = 0;
                        this.board.showMenu = false;
                    }

                    this.repaint();
                    if (result != 0) {
                        // -1 keeps the board's score for the next game, drops the board and stops
                        // the music, then carries on as -5.
                        if (result == -1) {
                            this.score = this.board.score;
                            this.board = null;
                            sleep(10);
                            this.engine.stopMusic();
                            result = -5;
                        }

                        // -5 returns to the menu in state 1 with no board.
                        if (result == -5) {
                            this.board = null;
                            sleep(10);
                            if (this.menuScreen == null) {
                                this.menuScreen = new MainMenu(this.midlet, this, this.engine);
                            }
                            this.state = 1;
                        }

                        // board is still set here because -1 and -5 cleared it only on
                        // their own path.
                        if (result > 99) {
                            // Moves the board to the next level, then saves that level and the
                            // score as record 1.
                            this.board.startLevel(++this.board.level);
                            RecordStore recordStore = null;

                            try {
                                recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
                                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                DataOutputStream dataStream = new DataOutputStream(byteStream);
                                dataStream.writeInt(this.board.level);
                                dataStream.flush();
                                dataStream.close();
                                // level, a zero byte, then the score as seven decimal digits
                                byte[] data = new byte[]{
                                    (byte)this.board.level,
                                    0, 
                                    (byte)(this.board.score/1000000), 
                                    (byte)(this.board.score/100000%10), 
                                    (byte)(this.board.score/10000%10), 
                                    (byte)(this.board.score/1000%10), 
                                    (byte)(this.board.score/100%10), 
                                    (byte)(this.board.score/10%10), 
                                    (byte)(this.board.score%10)
                                };
                                // With level 3 and score 1234567 the record is 3, 0, 1, 2, 3, 4,
                                // 5, 6, 7. A score of 10,000,000 or more puts a value above 9 in
                                // the first digit byte. Record 1 is overwritten when the store has
                                // any record; in an empty store, addRecord creates it as record 1.
                                if (recordStore.getNumRecords() > 0) {
                                    recordStore.setRecord(1, data, 0, data.length);
                                } else {
                                    recordStore.addRecord(data, 0, data.length);
                                }

                                if (recordStore.getNumRecords() > 0) {
                                    recordStore.setRecord(1, data, 0, data.length);
                                } else {
                                    recordStore.addRecord(data, 0, data.length);
                                }
                                // This is reached only when the writes succeed. Any exception
                                // skips it and is dropped.
                                this.recordSaved = true;

                            } catch (Exception e) {
                                if (recordStore != null) {
                                    try {
                                        recordStore.closeRecordStore();
                                    } catch (Exception ignored) {
                                    }
                                }
                            } finally {
                                if (recordStore != null) {
                                    try {
                                        recordStore.closeRecordStore();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            sleep(50);
                        }
                    }

                    // Paces play at one update per 25 ms plus the time update itself takes.
                    sleep(25);
                }
                break;
            case 4:
                // Blocks the loop until the splash sequence finishes, which ends with showMenu.
                this.splash.runAnimation();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                continue;
            // While paused, the loop only repaints every 30 ms and the board is not updated.
            case 10:
                this.repaint();
                sleep(30);
                continue;
            }
        }
    }

    /**
     * Interruption is ignored, so a sleep may end early.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Called when the canvas leaves the screen; it pauses by stopping the music and moving to
     * state 10. The saved state is not overwritten when already paused, so hiding twice still
     * returns to the real screen.
     */
    protected final void hideNotify() {
        if (this.state != 10) {
            this.previousState = this.state;
        }

        this.engine.stopMusic();
        this.state = 10;
    }

    /**
     * Reads every record ID in turn, so with more than one record the last one wins. A record
     * shorter than 9 bytes throws and leaves earlier values.
     */
    public final void loadRecord() {
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
            // With no records, the level resets to 0 and the score keeps its current value.
            if (recordStore.getNumRecords() > 0) {
                this.recordSaved = true;

                for(int i = 1; i < recordStore.getNextRecordID(); ++i) {
                    recordStore.getRecordSize(i);

                    byte[] record = recordStore.getRecord(i);

                    // The level byte is signed, so a stored value above 127 reads back negative.
                    this.savedLevel = record[0];
                    // Rebuilds the score from the seven digit bytes, so 1, 2, 3, 4, 5, 6, 7 gives
                    // 1234567.
                    this.score = record[2] * 1000000 + record[3] * 100000 + record[4] * 10000 + record[5] * 1000 + record[6] * 100 + record[7] * 10 + record[8];
                }
            } else {
                this.savedLevel = 0;
            }
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }

    }
}
