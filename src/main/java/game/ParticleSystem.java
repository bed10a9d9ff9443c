/*
 * Keeps a fixed pool of 100 particles in parallel arrays indexed by slot, where a slot's entries
 * across x, y, velocity, kind, lifeTicks and active together describe one particle. spawn claims
 * the lowest free slot and picks a starting velocity from the kind. update, called once per tick,
 * moves each live particle, adds gravity for the falling kinds, and frees slots whose lifetime
 * runs out or that pass the screen edge by more than 30 pixels. spawn and deactivate keep count
 * equal to the number of active slots, and update relies on count to stop scanning early.
 */
package game;

import java.util.Random;

public final class ParticleSystem
{
    int baseX;
    int[] x;
    int[] y;
    private int baseY;
    private int[] velocityX;
    private int[] velocityY;
    /**
     * Kind per slot after spawn's folding: small values pick a motion pattern in update, and 1000
     * or more select the rise-then-fall motion.
     */
    int[] kind;
    /**
     * Remaining update ticks per slot. update decrements this on every slot it visits, free ones
     * included, so a free slot's value means nothing until spawn resets it.
     */
    private int[] lifeTicks;
    boolean[] active;
    GameTextRenderer engine;
    Board board;
    /**
     * Number of active slots. Only spawn and deactivate change it, and update uses it to know when
     * the last live particle has been reached.
     */
    public int count;
    /**
     * Eight compass steps paired by index with dirY, going clockwise from up-left with y growing
     * downward; for example, index 3 is (1, 0), straight right.
     */
    private int[] dirX;
    private int[] dirY;
    private Random random;
    
    public ParticleSystem(final int baseX, final int baseY, final int boardWidth, final int boardBottom, final GameTextRenderer engine, final Board board, final Random random) {
        this.dirX = new int[] { -1, 0, 1, 1, 1, 0, -1, -1 };
        this.dirY = new int[] { -1, -1, -1, 0, 1, 1, 1, 0 };
        // Every per-slot array has size 100, which is the hard limit on live particles, and spawn
        // and update loop to the same literal.
        this.x = new int[100];
        this.y = new int[100];
        this.velocityX = new int[100];
        this.velocityY = new int[100];
        this.kind = new int[100];
        this.lifeTicks = new int[100];
        this.active = new boolean[100];
        this.baseX = baseX;
        this.baseY = baseY;
        this.engine = engine;
        this.board = board;
        this.random = random;
    }
    
    /**
     * The active check lets update call this on any slot whose counter reaches zero without
     * pulling count below the number of live particles.
     */
    private void deactivate(final int slot) {
        if (this.active[slot]) {
            this.active[slot] = false;
            --this.count;
        }
    }
    
    /**
     * If all 100 slots are busy, the loop finds no free slot and the particle is dropped without
     * notice. y is stored relative to baseY, while x is stored as given.
     */
    public final void spawn(final int x, final int y, int type) {
        // Types from 5 up to 999 fold onto 3 or 4 by their lowest bit
        if (type > 4 && type < 1000) {
            // For example, type 6 gives (6 & 1) + 3 = 3 and type 7 gives 4, so even types in this
            // range act like 3 and odd ones like 4.
            type = (type & 0x1) + 3;
        }
        for (int slot = 0; slot < 100; ++slot) {
            if (!this.active[slot]) {
                // A new particle lives for 200 update calls, and the 200th call frees it before it
                // moves.
                this.lifeTicks[slot] = 200;
                this.active[slot] = true;
                this.x[slot] = x;
                this.y[slot] = this.baseY + y;
                this.kind[slot] = type;
                if (type >= 1000) {
                    // Falling kinds start by rising 5 pixels per tick; velocityX is left as it is
                    // because update moves them only vertically.
                    this.velocityY[slot] = -5;
                }
                else {
                    switch (type) {
                        case 0: {
                            this.velocityX[slot] = 0;
                            // Unary minus binds before %, so this is (-|r|) % 12, a start speed
                            // from -11 to 0. For example, -11 lifts the particle 3 pixels on the
                            // first tick once update divides by 3.
                            this.velocityY[slot] = -Math.abs(this.random.nextInt()) % 12;
                            break;
                        }
                        case 2: {
                            this.velocityX[slot] = this.random.nextInt() % 5;
                            // nextInt() % 5 keeps its sign, which gives a drift from -4 to 4. The
                            // vertical speed is a negative multiple of 4; for example, a roll with
                            // r % 3 == 1 gives -(1 + 1) << 2 = -8.
                            this.velocityY[slot] = -(1 + Math.abs(this.random.nextInt()) % 3) << 2;
                            break;
                        }
                        case 1: {
                            // Picks one of the eight compass directions and scales it by 4, so the
                            // particle moves 4 pixels per tick along each axis it uses.
                            final int dir = Math.abs(this.random.nextInt()) % 8;
                            this.velocityX[slot] = this.dirX[dir] << 2;
                            this.velocityY[slot] = this.dirY[dir] << 2;
                            break;
                        }
                        case 5: {
                            this.velocityX[slot] = this.random.nextInt() % 5;
                            this.velocityY[slot] = -(1 + Math.abs(this.random.nextInt()) % 3) << 2;
                            break;
                        }
                        case 4: {
                            final int dir = Math.abs(this.random.nextInt()) % 8;
                            this.velocityX[slot] = this.dirX[dir] << 2;
                            this.velocityY[slot] = this.dirY[dir] << 2;
                            break;
                        }
                        case 3: {
                            this.velocityX[slot] = 0;
                            this.velocityY[slot] = -Math.abs(this.random.nextInt()) % 12;
                            break;
                        }
                        case 7: {
                            final int dir = Math.abs(this.random.nextInt()) % 8;
                            this.velocityX[slot] = this.dirX[dir] << 2;
                            this.velocityY[slot] = this.dirY[dir] << 2;
                            break;
                        }
                        case 6: {
                            this.velocityX[slot] = 0;
                            this.velocityY[slot] = -Math.abs(this.random.nextInt()) % 12;
                            break;
                        }
                    }
                }
                // count rises only after a slot is actually filled, so a full pool leaves it
                // unchanged.
                ++this.count;
                break;
            }
        }
    }
    
    public final void update() {
        // Holds the live particles still to be moved. A particle freed by lifetime is not counted
        // down here, so in that tick the scan runs on to slot 99.
        int remaining = this.count;
        for (int slot = 0; slot < 100; ++slot) {
            if (--this.lifeTicks[slot] == 0) {
                this.deactivate(slot);
            }
            else if (this.active[slot]) {
                if (this.kind[slot] >= 1000) {
                    // Starting from -5, the particle rises 5, 4, 3, 2, 1 and 0 pixels, 15 in
                    // total. It then falls with a speed that grows by one per tick up to the cap
                    // of 5.
                    this.y[slot] += this.velocityY[slot];
                    if (++this.velocityY[slot] > 5) {
                        this.velocityY[slot] = 5;
                    }
                    // Particles are retired 30 pixels past the bottom of the screen, so they can
                    // fall fully out of sight first. Only the bottom edge is checked for falling
                    // kinds.
                    if (this.y[slot] > this.board.screenHeight + 30) {
                        this.deactivate(slot);
                    }
                }
                else {
                    switch (this.kind[slot]) {
                        case 0: {
                            // Integer division by 3 damps the motion, and speeds -2 to 2 move
                            // nothing, so the particle hangs near its peak for five ticks.
                            this.y[slot] += this.velocityY[slot] / 3;
                            ++this.velocityY[slot];
                            if (this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // Arcs sideways while gravity acts on a quarter-scale vertical speed.
                            // The top edge is not checked because the rising speed shrinks each
                            // tick until the particle turns back down.
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot] / 4;
                            ++this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Moves in a straight line at constant speed, so it can leave through
                            // any edge and all four edges are checked.
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] < -30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot] / 4;
                            ++this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 4: {
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] < -30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            this.y[slot] += this.velocityY[slot] / 3;
                            ++this.velocityY[slot];
                            if (this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 7: {
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot] / 4;
                            ++this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                        case 6: {
                            this.x[slot] += this.velocityX[slot];
                            this.y[slot] += this.velocityY[slot];
                            if (this.x[slot] < -30 || this.x[slot] > this.board.screenWidth + 30 || this.y[slot] < -30 || this.y[slot] > this.board.screenHeight + 30) {
                                this.deactivate(slot);
                                break;
                            }
                            break;
                        }
                    }
                }
                // Stop once every particle that was active at the start has been moved
                if (--remaining == 0) {
                    return;
                }
            }
        }
    }
}
