/*
 * Runs a marble-shooting game on a MIDP Canvas. Marbles sit in a staggered grid of 14 columns by
 * 12 rows, and a fired marble sticks where it touches. Groups of three or more of one kind are
 * removed, along with anything no longer linked to row 0. run() repaints about every 32 ms, and
 * paint() both advances and draws the game, acting on fields that the key and pointer handlers
 * set. When pressure reaches 100, setLevel builds the next round, and in mode 0 rounds 4, 8 and 12
 * are darts, minigolf and falling-item rounds. saveGame and loadGame keep the name, scores and an
 * optional game snapshot in one record store entry.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class MarbleShooter extends Canvas implements Runnable {
    /**
     * Grid size in cells. The loops below spell out 14 and 12 directly, and odd rows use only
     * columns 0 to 12, so a row holds 14 cells when even and 13 when odd.
     */
    static final int COLS = 14;
    static final int ROWS = 12;
    /**
     * Same value as the 171-pixel left reflection edge that paint uses for the aim guide and the
     * minigolf ball.
     */
    static final int PLAY_LEFT = 171;
    static final int MARGIN = 5;
    static final int STARTING_ROWS = 4;
    static final int SHIFT_ROW = 8;
    static final int MAX_ROW = 12;
    /**
     * Set to 640 by 200 in the constructor. All drawing works in this logical space, and pointer x
     * is shifted by half the extra width when the real display is wider.
     */
    public static int LOGICAL_WIDTH = 0;
    public static int viewWidth = 0;
    public static int LOGICAL_HEIGHT = 0;
    public static int viewHeight = 0;

    /**
     * Positive values count intro frames drawn by paint. A key press or tap before frame 78 jumps
     * it to 78 to start the closing wipe, and -10 marks the intro as finished.
     */
    int introFrame = 0;

    String playerName = null;

    int score = 0;

    int round = 0;

    /**
     * Round progress counted up from 0. Reaching 100 after a landing moves to the next level, and
     * paint draws it as a bar 2 pixels tall per point. In mode 2 it starts at 99 and drains while
     * the player waits.
     */
    int pressure = 0;

    /**
     * Number of marbles the player may still throw away with useSkip. startGame gives 3, and each
     * fall bonus adds one.
     */
    int skipsLeft = 0;

    /**
     * In mode 3, the score at which the next "MARBLES!" banner appears, stepped by 100 each time.
     */
    int nextBonusScore = 100;

    /**
     * Pressure gained per removed marble: 1 in mode 0 and 0 in modes 2 and 3. In modes 2 and 3
     * only an emptied grid, which sets pressure to 100, ends the level.
     */
    int pressureRate = 0;

    /**
     * Random kinds are dealt as Math.abs(nextInt() % colorCount), which gives 0 to colorCount-1.
     */
    int colorCount = 0;

    /**
     * Number of 15-pixel steps in the aim guide drawn each frame.
     */
    int stepCount = 15;

    /**
     * Idle frames allowed before the shot fires by itself. "HURRY UP!" appears at half this count.
     */
    int timeLimit = 360;

    /**
     * Number of shots in a row that clear nothing before the whole grid is lowered by one cell.
     */
    int dropEvery = 6;

    /**
     * In mode 2, the number of idle frames per pressure point lost.
     */
    int pressureInterval = 8;

    /**
     * Both are reset when round 12 begins. paint ends that round once bonusPoints reaches 50 or
     * hitCount reaches 5.
     */
    static int hitCount = 0;

    static int bonusPoints = 0;

    /**
     * Pixel distance the grid has been lowered, 19 per drop. bonusTimer winds it back one pixel
     * per frame, never below 0.
     */
    public static int gridOffset = 0;

    static final int CELL_SIZE = 19;

    static final int SPRITE_SIZE = 19;

    /**
     * Shots since the last one that cleared anything. In rounds 4 and 8 it counts the shots used
     * instead, and the round ends after three.
     */
    public int consecutiveShots = 0;

    /**
     * One entry per whole degree, each the x part of a 15-unit vector from Vec2.fromPolar. paint
     * indexes it with the truncated aimAngle to step the aim guide, so no trigonometry runs per
     * frame.
     */
    private static double[] dxTable = null;

    /**
     * The y parts that match dxTable. paint subtracts them from y.
     */
    private static double[] dyTable = null;

    public static int mode = 0;

    /**
     * Launch direction in degrees. Larger values aim further left, since LEFT adds to it and a
     * touch up-left of the launcher gives 135. paint clamps it to 12..172, or to 30..150 in round
     * 12 of mode 0.
     */
    public double aimAngle = 90.0;

    /**
     * Square of 20. A flying marble sticks when its centre is within 20 pixels of a neighbouring
     * marble's bounds x and y.
     */
    public final static double MAX_DIST_SQ = 400.0;

    public static Image stonesImage = null;

    public static Image backgroundImage = null;

    public static Image specialImage = null;

    public static Image shipImage = null;

    public static Image logoImage = null;

    public static Image keypadImage = null;

    public static Image[] fontImages = null;

    /**
     * Indexed [column][row], with null marking an empty cell. Each Creature also carries its own
     * column and row, which the flood fills use to continue from it.
     */
    Creature[][] grid = new Creature[COLS][ROWS];

    /**
     * Marble in flight, or null while the launcher waits.
     */
    public static Ball currentShot = null;

    /**
     * Marble loaded in the launcher. Its bounds fix where the aim guide starts and the box a tap
     * uses for skipping. A kind of -1 means none has been dealt yet, which tells setLevel to deal
     * one.
     */
    public static Creature currentMarble = new Creature(6, 9, -1);

    /**
     * Shown in the launcher slot during rounds 4, 8 and 12 instead of the dealt marbles.
     */
    public static Creature specialMarble = new Creature(6, 9, 12);

    /**
     * Minigolf target. A ball within 12 pixels of its centre on both axes ends round 8 with a
     * score.
     */
    public static Creature holeMarble = new Creature(10, 2, 12);

    public static Creature nextMarble = new Creature(1, 9, -1);

    /**
     * Any grid marble whose bounds bottom reaches this y ends the game.
     */
    public static int gameOverY = 176;

    /**
     * run() keeps looping only while this still refers to the running thread. volatile makes the
     * change made by stop() or start() visible to that loop.
     */
    private volatile Thread thread = null;

    public boolean paused = false;

    public MainMenu menu = null;

    /**
     * While set, keys and taps go to the menu and most game updates in paint are skipped. The menu
     * is drawn over the game.
     */
    public static boolean inMenu = false;

    public static boolean inHighScores = false;

    public static HighScoreScreen highScoreTable = null;

    /**
     * Banner names for kinds 8 to 11, indexed by kind minus 8.
     */
    public static String[] specialNames =
                    { "SPHERE", "NUKE", "STIM", "HMM" };

    /**
     * Pixel widths of each glyph per font. A-Z occupy slots 0-25, digits 26-35, '!' 36 and '+' 37,
     * as mapped in drawText.
     */
    public static int[][] glyphWidths =
                    { { 13, 13, 13, 13, 12, 12, 13, 13, 9, 10, 14,
                        11, 17, 13, 13, 12, 13, 13, 12, 13, 13, 13, 18, 12,
                        13, 12, 13, 11, 13, 13, 14, 13, 13, 12, 13, 13, 9 },
                      { 9, 9, 9, 9, 9, 9, 9, 9, 8, 9, 9, 9, 12, 9, 9, 9, 9,
                        9, 9, 8, 9, 9, 12, 9, 10, 9, 9, 4, 9, 9, 9, 9, 9, 9,
                        9, 9, 4, 7 } };

    /**
     * Left edge of each glyph in its font strip, each the sum of the widths before it. For font 0,
     * B sits at 13 and C at 26 because A and B are each 13 wide.
     */
    public static int[][] glyphOffsets =
                    { { 0, 13, 26, 39, 52, 64, 76, 89, 102, 111, 121,
                        135, 146, 163, 176, 189, 201, 214, 227, 239, 252, 265,
                        278, 296, 308, 321, 333, 346, 357, 370, 383, 397, 410,
                        423, 435, 448, 461 },
                      { 0, 9, 18, 27, 36, 45, 54, 63, 72, 80, 89, 98,
                        107, 119, 128, 137, 146, 155, 164, 173, 181, 190, 199,
                        211, 220, 230, 239, 248, 252, 261, 270, 279, 288, 297,
                        306, 315, 324, 328 } };

    /**
     * 1 while a game is in progress. startGame sets it, game over and mode 4 clear it, and
     * saveGame writes a snapshot only when it is 1. It also sets how many entries the startup menu
     * gets.
     */
    public int hasSavedGame = 0;

    /**
     * True while the launcher may fire. It is cleared when a shot leaves, and set again when the
     * shot lands, misses or the minigolf ball stops.
     */
    boolean awaitingShot = true;

    int reserved = 0;

    Vector matchList;

    /**
     * Falling marbles left by removed cells, kept inside a 25-pixel inset rectangle of the logical
     * screen.
     */
    BallList effects;

    ItemList itemRain;

    BannerList popups;

    Random random = new Random();

    /**
     * Horizontal screen shake in pixels. paint shrinks it by one and flips its sign each frame.
     */
    int shakeOffset = 0;

    /**
     * Number of clearing shots in a row, reset by any landing that removes nothing.
     */
    int comboCount = 0;

    /**
     * Queue of special marbles held as bits: 1 deals kind 9, 2 deals kind 8 and 4 deals kind 10.
     * chooseNextShot takes one set bit per call in that order. The grants in paint add a bit only
     * when it is clear, so each bit stays 0 or 1.
     */
    int bonusFlags = 0;

    /**
     * When set, paint recomputes every grid marble's bounds once, after gridOffset changes, and
     * then clears the flag.
     */
    boolean needsRedraw = false;

    boolean gameOver = false;

    /**
     * Frames since game over. The row animation advances whenever this is a multiple of 5.
     */
    int gameOverTimer = 0;

    /**
     * Drives the game-over sequence. While below 12, it selects row 11 minus its value to turn
     * into kind 11. At 12, all marbles are dropped. Above 12, paint waits for the shake to stop
     * and opens the menu.
     */
    int gameOverStep = 0;

    /**
     * Frames left during which paint reduces gridOffset, undoing a drop one pixel at a time.
     */
    int bonusTimer = 0;

    /**
     * Frames spent waiting to fire, compared against timeLimit.
     */
    int idleTicks = 0;

    /**
     * Score shown on screen, raised by 10 per frame until it reaches score.
     */
    int displayScore = 0;

    /**
     * Pressure shown by the bar, rising 4 and falling 1 per frame toward pressure.
     */
    int displayPressure = 0;

    int frameCount = 0;

    /**
     * Reflections of the minigolf ball in the current shot. More than 8 ends the shot.
     */
    int bounces = 0;

    /**
     * Result of lowestOccupiedRow after a landing. Any value of 0 or more means game over.
     */
    int topHitRow = 0;

    double spareDouble = 0.0;

    double velocityX = 0.0;

    double velocityY = 0.0;

    /**
     * Current point of the aim guide while paint steps along it.
     */
    double ballX = 0.0;

    double ballY = 0.0;

    String[] helpLines = null;

    public int shotTrigger = 0;

    /**
     * Direction being turned while a key is held. keyReleased clears both.
     */
    boolean movingRight = false;

    boolean movingLeft = false;

    /**
     * Turn accelerator. A press sets it to 16, each frame adds 4, and the aim moves keyHeld >> 4
     * degrees per frame. After 4 frames it is 32, giving 2 degrees per frame. After 8 frames it is
     * 48, giving 3.
     */
    int keyHeld = 0;

    /**
     * Pixels by which the grid is drawn raised while it slides into place. paint subtracts one per
     * frame until it reaches -1, and the idle timer is held at 0 while it is above 0.
     */
    public static int scrollY = -1;

    /**
     * Size of itemRain's list, refreshed each round-12 frame. Below 5, a new sprite is added.
     */
    int rainCount = 0;

    /**
     * Moving darts targets used only in round 4.
     */
    Vector targets = null;

    /**
     * Five rectangles that the minigolf ball and its guide bounce off in round 8.
     */
    Vector walls = null;

    /**
     * Minigolf ball position. golfDy is subtracted from y, so a positive golfDy moves the ball up
     * the screen.
     */
    double golfX;

    double golfY;

    double golfDx;

    double golfDy;

    /**
     * Counts of kinds 0 to 7 on the grid, rebuilt by chooseNextShot in modes 0 and 2.
     */
    int[] typeCounts = null;

    int spareLimit = 200;

    /**
     * Cycles 0 to 3 and is advanced every second frame by animTick. It shifts which dot sprite row
     * each aim-guide step uses, so the guide appears to move.
     */
    int animFrame = 0;

    int animTick = 0;

    /**
     * Target frame time in milliseconds for run().
     */
    static int FRAME_MS = 32;

    /**
     * Sets up the 640x200 logical screen, the angle tables, images and lists, then reads any
     * stored state and opens the start menu. Image.createImage throws IOException for a missing
     * resource, and the constructor passes that on.
     */
    public MarbleShooter() throws Exception {

        setFullScreenMode(true);
        viewWidth = getWidth();
        viewHeight = getHeight();

        LOGICAL_WIDTH = 640;
        LOGICAL_HEIGHT = 200;

        introFrame = 1;

        playerName = "NO NAME";

        dxTable = new double[360];
        dyTable = new double[360];

        int a = 0;

        while (a < 360) {
            Vec2 vec = Vec2.fromPolar(15.0, a);
            dxTable[a] = vec.x;
            dyTable[a] = vec.y;
            a++;
        }

        // Must exist before loadGame runs, because loadGame reads the stored scores into it.
        highScoreTable = new HighScoreScreen(this);

        stonesImage = Image.createImage("/stones.png");
        specialImage = Image.createImage("/special.png");
        shipImage = Image.createImage("/ship.png");
        logoImage = Image.createImage("/mlogo.png");
        keypadImage = Image.createImage("/keypad.png");

        backgroundImage = Image.createImage("/bg0.png");

        fontImages = new Image[2];

        fontImages[0] = Image.createImage("/fontti.png");
        fontImages[1] = Image.createImage("/fontti2.png");

        helpLines = new String[4];

        int row = 0;

        for (; row < 12; row++) {
            for (int col = 0; col < 14; col++) {
                this.grid[col][row] = null;
            }

        }

        effects = new BallList(new Rect(25, 25,
                        LOGICAL_WIDTH - 50, LOGICAL_HEIGHT - 50));
        itemRain = new ItemList();
        popups = new BannerList();

        hasSavedGame = 0;

        // Runs after effects, itemRain and popups exist. loadGame can reach loadMarbles, startGame
        // and setLevel, and setLevel adds falling marbles to effects. The return value is not
        // used; hasSavedGame carries the outcome.
        loadGame();

        // With a stored game to resume, the menu gets 4 entries instead of 2.
        menu = new MainMenu(2 + hasSavedGame * 2, hasSavedGame,
                        mode, this);

        inMenu = true;
    }

    /**
     * Resets score, skips and drop offset, then picks the first round from the mode: startLevel or
     * 1 in mode 0, at least 20 in mode 2, always 30 in mode 4. Both launcher kinds become -1 so
     * setLevel deals fresh ones. Mode 4 builds its own board instead: four rows whose kinds equal
     * their row numbers, the first help text, and fixed kinds 3 and 2. loadMarbles also calls this
     * to rebuild level state before overwriting it.
     */
    public void startGame(int gameMode, int startLevel) {
        mode = gameMode;
        // Marks a game in progress, so saveGame stores it and the game-over high-score entry runs
        // once.
        hasSavedGame = 1;
        score = 0;
        displayScore = 0;
        skipsLeft = 3;
        gridOffset = 0;
        pressure = 0;
        displayPressure = 0;

        if (startLevel > 1) {
            round = startLevel;
        } else {
            round = 1;
        }

        gameOver = false;

        if (mode == 2) {
            if (startLevel > 20) {
                round = startLevel;
            } else {
                round = 20;
            }
        }

        if (mode == 4) {
            round = 30;
        }

        bonusFlags = 0;
        comboCount = 0;

        currentMarble.kind = -1;
        nextMarble.kind = -1;

        if (mode != 4) {
            setLevel(round, 0);
        } else {
            int row = 0;

            for (; row < 4; row++) {
                // Odd rows stop at column 12, because 14 - row % 2 is 13 for them.
                for (int col = 0; col < 14 - row % 2; col++) {
                    this.grid[col][row] = new Creature(col, row, row);
                }
            }

            round = 30;
            helpLines[0] = "PRESS LEFT AND RIGHT";
            helpLines[1] = "TO AIM AND PRESS";
            helpLines[2] = "UP OR SELECT TO SHOOT";
            helpLines[3] = null;
            currentMarble.kind = 3;
            nextMarble.kind = 2;
        }

    }

    /**
     * Until the intro reaches frame 78, any key only skips ahead to the closing wipe. After that,
     * keys go to the menu or high-score screen when one is open. Otherwise, if not paused, key
     * code -6 opens the pause menu and the digit keys 2, 5, 4 and 6 act as UP, FIRE, LEFT and
     * RIGHT. While paused with no menu open, any key resumes. Movement keys only set fields, which
     * paint applies on the next frame.
     */
    public void keyPressed(int keyCode) {
        if (this.introFrame != -10 && this.introFrame < 78) {
            this.introFrame = 78;

        } else {
            int action = getGameAction(keyCode);

            if (inMenu) {
                this.menu.onKey(action);
            } else if (inHighScores) {
                this.highScoreTable.handleKey(action);
            } else if (!this.paused || inMenu || inHighScores) {
                if (keyCode == -6) {
                    if (mode == 4) {
                        // Mode 4 gets a one-entry pause menu; the other modes get four entries.
                        this.menu = new MainMenu(1, 0, mode, this);
                    } else {
                        this.menu = new MainMenu(4, 1, mode, this);
                    }

                    inMenu = true;
                    this.paused = true;
                } else {
                    if (keyCode == KEY_NUM2) {
                        action = UP;
                    }

                    if (keyCode == KEY_NUM5) {
                        action = FIRE;
                    }

                    if (keyCode == KEY_NUM4) {
                        action = LEFT;
                    }

                    if (keyCode == KEY_NUM6) {
                        action = RIGHT;
                    }

                    // Key 9 skips at once, before the switch below looks at its game action.
                    if (keyCode == KEY_NUM9) {
                        this.useSkip();
                    }

                    switch (action) {
                    case UP:
                        this.shotTrigger = 1;

                        return;
                    case LEFT:
                        // Starting at 16 makes the first frame turn 1 degree, since keyHeld >> 4
                        // is then 1.
                        this.keyHeld = 16;
                        this.movingLeft = true;
                        this.movingRight = false;

                        return;
                    case RIGHT:
                        this.keyHeld = 16;
                        this.movingRight = true;
                        this.movingLeft = false;

                        return;
                    case DOWN:
                        this.useSkip();

                        return;
                    case FIRE:
                        this.shotTrigger = 1;

                        return;
                    default:
                        return;
                    }
                }
            } else {
                this.paused = false;
            }
        }
    }

    /**
     * Any release stops turning, whichever key was released.
     */
    public void keyReleased(int keyCode) {
        this.keyHeld = 0;
        this.movingRight = false;
        this.movingLeft = false;
    }

    /**
     * Returns the cells touching a cell in the staggered layout. Even rows reach up and down to
     * columns col-1 and col; odd rows reach col and col+1. Entries are grid contents, so empty
     * cells appear as null and every caller checks for that. Edge cells get fewer entries.
     * Example: (0, 0) yields only (1, 0) and (0, 1), while (5, 3) yields (4, 3), (6, 3), (6, 2),
     * (6, 4), (5, 2) and (5, 4).
     */
    public Vector neighbors(Point position) {
        int column = position.x;
        int row = position.y;
        Vector result = new Vector();

        if (row % 2 == 0) {
            if (column > 0) {
                result.addElement(this.grid[column - 1][row]);

                if (row > 0) {
                    result.addElement(this.grid[column - 1][row - 1]);
                }

                if (row < 11) {
                    result.addElement(this.grid[column - 1][row + 1]);
                }
            }

            if (column < 13) {
                result.addElement(this.grid[column + 1][row]);

                if (row > 0) {
                    result.addElement(this.grid[column][row - 1]);
                }

                if (row < 11) {
                    result.addElement(this.grid[column][row + 1]);
                }
            }
        } else {
            if (column > 0) {
                result.addElement(this.grid[column - 1][row]);
            }

            if (column < 13) {
                result.addElement(this.grid[column + 1][row]);

                if (row > 0) {
                    result.addElement(this.grid[column + 1][row - 1]);
                }

                if (row < 11) {
                    result.addElement(this.grid[column + 1][row + 1]);
                }
            }

            if (row > 0) {
                result.addElement(this.grid[column][row - 1]);
            }

            if (row < 11) {
                result.addElement(this.grid[column][row + 1]);
            }
        }

        return result;
    }

    /**
     * Finds marbles no longer linked to row 0, using the active flag as the visited mark. The flag
     * is cleared on every marble, set on each row-0 marble and spread through neighbours by
     * markConnected; whatever stays unmarked is returned. The grid itself is not changed, and the
     * caller removes the result.
     */
    public Vector findFloating() {
        Vector result = new Vector();
        int col = 0;

        for (; col < 14; col++) {
            for (int row = 0; row < 12; row++) {
                Creature marble = this.grid[col][row];

                if (marble != null) {
                    marble.active = false;
                }
            }
        }

        for (col = 0; col < 14; col++) {
            if (this.grid[col][0] != null) {
                this.grid[col][0].active = true;
                this.markConnected(new Point(col, 0));
            }
        }

        for (col = 0; col < 14; col++) {
            for (int row = 0; row < 12; row++) {
                Creature marble = this.grid[col][row];

                if (marble != null && !marble.active) {
                    result.addElement(marble);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first spread of the active mark. Setting the mark before recursing keeps any marble
     * from being entered twice, so the recursion depth is bounded by the marble count, at most
     * 168.
     */
    private void markConnected(Point position) {
        Vector connected = this.neighbors(position);
        int size = connected.size();
        Creature marble = null;

        for (int i = 0; i < size; i++) {
            marble = (Creature) connected.elementAt(i);

            if (marble != null && !marble.active) {
                marble.active = true;
                this.markConnected(new Point(marble.column, marble.row));
            }
        }

        marble = null;
    }

    /**
     * Tests only the cells around the shot's current cell, not that cell itself.
     */
    public boolean hitsMarble(Ball ball) {
        return this.collidesWith(ball, this.neighbors(ball.getCell()));
    }

    /**
     * Returns true as soon as one non-null entry lies within MAX_DIST_SQ of the ball's centre,
     * measured to the entry's bounds x and y. Example: offsets of 12 and 16 give 144 + 256 = 400,
     * which is a hit; offsets of 12 and 17 give 433, which is not.
     */
    public boolean collidesWith(Ball ball, Vector list) {
        Creature hit = null;
        int count = list.size();

        for (int i = 0; i < count; i++) {
            hit = (Creature) list.elementAt(i);

            if (hit != null
                            && (ball.getCenter().x - hit.bounds.x)
                                            * (ball.getCenter().x
                                                            - hit.bounds.x)
                                            + (ball.getCenter().y
                                                            - hit.bounds.y)
                                            * (ball.getCenter().y
                                                            - hit.bounds.y) <= MAX_DIST_SQ) {
                return true;
            }
        }

        hit = null;

        return false;
    }

    /**
     * Scans columns left to right and, within each column, rows from the bottom up. The first
     * marble whose bounds bottom reaches gameOverY gives the returned row, and -1 means none has
     * reached that line. The caller uses the sign to end the game and the row to start the
     * game-over animation.
     */
    public int lowestOccupiedRow() {
        Creature marble = null;
        int col = 0;

        for (; col < 14; col++) {
            for (int row = 11; row >= 0; row--) {
                marble = this.grid[col][row];

                if (marble != null && marble.bounds.bottom >= gameOverY) {
                    return row;
                }
            }
        }

        marble = null;

        return -1;
    }

    /**
     * Keeps each view dimension no smaller than the value passed in, taking the larger of that
     * value and the current canvas size.
     */
    public void sizeChanged(int minWidth, int minHeight) {
        int actualWidth = getWidth();
        int actualHeight = getHeight();

        if (actualWidth < minWidth) {
            viewWidth = minWidth;
        } else {
            viewWidth = actualWidth;
        }

        if (actualHeight < minHeight) {
            viewHeight = minHeight;
        } else {
            viewHeight = actualHeight;
        }

    }

    /**
     * Sets up a round. Outside mode 4, every marble still on the grid becomes a falling effect,
     * with vertical speed growing with its row plus a random part, and the grid is emptied. The
     * mode and level then set colour count and timing, and either deal four fresh random rows or
     * build a bonus round. Pressure, shot and idle counters restart. Launcher kinds are kept
     * unless they are -1. A non-zero mirror cancels the slide-in by setting scrollY to 0.
     */
    public void setLevel(int level, int mirror) {
        round = level;
        pressure = 0;
        consecutiveShots = 0;
        idleTicks = 0;
        int row;
        int col;

        if (mode != 4) {
            for (row = 0; row < 12; row++) {
                for (col = 0; col < 14; col++) {
                    if (this.grid[col][row] != null) {
                        this.effects.add(new Ball(this.grid[col][row].bounds.x,
                            this.grid[col][row].bounds.y,
                            0.0, -1.0 - 0.5 * row
                            - this.random.nextDouble(),
                            this.grid[col][row].kind));
                        this.grid[col][row] = null;
                    }
                }
            }
        }

        if (mode == 3) {
            this.colorCount = 4;
            // Rounds the score down to a hundred and adds 100. For example, a mode-3 game reloaded
            // at 250 shows its next banner at 300.
            nextBonusScore = 100 + score / 100 * 100;
            pressureRate = 0;
            row = 0;

            for (; row < 4; row++) {
                for (col = 0; col < 14 - row % 2; col++) {
                    this.grid[col][row] = new Creature(col, row,
                        Math.abs(this.random.nextInt() % this.colorCount));
                    // New rows start 76 plus gridOffset pixels higher and slide down one pixel per
                    // frame.
                    scrollY = 76 + gridOffset;
                }
            }

            if (currentMarble.kind == -1) {
                currentMarble.kind = Math.abs(this.random.nextInt()
                                                % this.colorCount);
            }

            if (nextMarble.kind == -1) {
                nextMarble.kind = Math.abs(this.random.nextInt()
                                             % this.colorCount);
            }
        } else if (mode != 4) {
            if (mode == 2) {
                this.colorCount = 5;
                pressureRate = 0;
                // Gets tighter each round: round 20 gives 18 idle frames per point, round 25 gives
                // 13, and from round 37 on it stays at 1.
                pressureInterval = Math.max(1, 18 - (round - 20));
                // Mode 2 starts at pressure 99 and loses points while the player waits, with no
                // gain per removed marble.
                pressure = 99;
                row = 0;

                for (; row < 4; row++) {
                    for (col = 0; col < 14 - row % 2; col++) {
                        this.grid[col][row] = new Creature(col, row,
                            Math.abs(this.random.nextInt() % this.colorCount));
                        scrollY = 76 + gridOffset;
                    }
                }

                if (currentMarble.kind == -1) {
                    currentMarble.kind = Math.abs(this.random.nextInt()
                                                    % this.colorCount);
                }

                if (nextMarble.kind == -1) {
                    nextMarble.kind = Math.abs(this.random.nextInt()
                                                 % this.colorCount);
                }
            } else if (mode == 0) {
                this.colorCount = 8;
                pressureRate = 1;

                int i;

                // Darts round. Eleven targets move in three lines at y 0, 38 and 76, spaced 69
                // pixels apart, with speeds 4, 3 and 2 and kinds 21, 22 and 23. Those kinds score
                // 500, 300 and 100. The grid stays empty.
                if (level == 4) {
                    gridOffset = 0;
                    this.bonusTimer = 0;
                    this.targets = new Vector();
                    i = 69;
                    this.targets.addElement(new Ball(i, 0, 4.0, 0.0, 21));
                    this.targets.addElement(new Ball(2 * i, 0, 4.0, 0.0, 21));
                    this.targets.addElement(new Ball(3 * i, 0, 4.0, 0.0, 21));
                    this.targets.addElement(new Ball(i, 38, 3.0, 0.0, 22));
                    this.targets.addElement(new Ball(2 * i, 38, 3.0, 0.0, 22));
                    this.targets.addElement(new Ball(3 * i, 38, 3.0, 0.0, 22));
                    this.targets.addElement(new Ball(4 * i, 38, 3.0, 0.0, 22));
                    this.targets.addElement(new Ball(i, 76, 2.0, 0.0, 23));
                    this.targets.addElement(new Ball(2 * i, 76, 2.0, 0.0, 23));
                    this.targets.addElement(new Ball(3 * i, 76, 2.0, 0.0, 23));
                    this.targets.addElement(new Ball(5 * i, 76, 2.0, 0.0, 23));
                    scrollY = gridOffset + 76;
                    this.timeLimit = 150;
                } else if (level == 8) {
                    gridOffset = 0;
                    this.bonusTimer = 0;
                    System.gc();
                    this.walls = new Vector();
                    this.timeLimit = 250;
                    this.stepCount = 4;

                    if (currentShot != null) {
                        currentShot = null;
                        this.awaitingShot = true;
                    }

                    this.walls.addElement(new Rect(251, 50, 8, 50));
                    this.walls.addElement(new Rect(281, 120, 50, 8));
                    this.walls.addElement(new Rect(349, 30, 8, 50));
                    this.walls.addElement(new Rect(349, 80, 51, 8));
                    this.walls.addElement(new Rect(399, 30, 8, 50));
                } else if (level == 12) {
                    gridOffset = 0;
                    this.bonusTimer = 0;
                    this.timeLimit = 1500;
                    this.itemRain = new ItemList();
                    this.itemRain.add(new AnimatedSprite(320, -20, 6, 0.7));
                    this.itemRain.add(new AnimatedSprite(370, -20, 3, 1.1));
                    this.itemRain.add(new AnimatedSprite(280, -20, 4, 1.3));
                    bonusPoints = 0;
                    hitCount = 0;
                } else {
                    if (level == 1) {
                        this.stepCount = 14;
                        this.colorCount = 3;
                        this.timeLimit = 360;
                        this.dropEvery = 6;
                    }

                    if (level == 2) {
                        this.stepCount = 10;
                        this.colorCount = 4;
                        this.timeLimit = 300;
                        this.dropEvery = 5;
                    }

                    if (level == 3) {
                        this.stepCount = 12;
                        this.colorCount = 5;
                        this.timeLimit = 280;
                        this.dropEvery = 5;
                    }

                    if (level == 5) {
                        this.stepCount = 4;
                        this.colorCount = 6;
                        this.timeLimit = 180;
                        this.dropEvery = 4;
                    }

                    if (level == 6) {
                        this.stepCount = 3;
                        this.colorCount = 7;
                        this.timeLimit = 120;
                        this.dropEvery = 4;
                    }

                    if (level >= 7 && level != 8) {
                        this.stepCount = 3;
                        this.colorCount = 8;
                        this.timeLimit = 90;
                        this.dropEvery = 4;
                    }

                    // Applied after the block above, so from level 13 on these two values replace
                    // 90 and 4.
                    if (level > 12) {
                        this.timeLimit = 50;
                        this.dropEvery = 3;
                    }

                    i = 0;
                    while (i < 4) {
                        // Even rows get 14 marbles and odd rows get 13.
                        for (col = 0; col < 14 - i % 2; col++) {
                            this.grid[col][i] = new Creature(col, i,
                                Math.abs(this.random.nextInt() % this.colorCount));
                            scrollY = 76 + gridOffset;
                        }
                        i++;
                    }

                    if (currentMarble.kind == -1) {
                        currentMarble.kind = Math.abs(this.random.nextInt()
                                                        % this.colorCount);
                    }

                    if (nextMarble.kind == -1) {
                        nextMarble.kind = Math.abs(this.random.nextInt()
                                                     % this.colorCount);
                    }
                }
            }
        }

        if (mirror != 0) {
            scrollY = 0;
        }

    }

    /**
     * Picks the kind for the next marble in the queue. In mode 4, each call moves the tutorial on
     * one step, setting helpLines and a fixed kind; round 38 deals a random one of 8. Elsewhere,
     * bonus rounds get kind 12 and a queued special from bonusFlags comes next. Otherwise modes 0
     * and 2 deal only kinds still on the grid, and other modes deal any of colorCount kinds.
     */
    int chooseNextShot() {
        int shot = -1;
        int p;
        int i;

        if (mode == 4) {
            ++round;

            if (round == 38) {
                return Math.abs(this.random.nextInt() % 8);
            } else {
                switch (round) {
                case 31:
                    helpLines[0] = "ALL THE MARBLES THAT";
                    helpLines[1] = "ARE NOT CONNECTED";
                    helpLines[2] = "TO THE TOP WILL FALL";
                    helpLines[3] = "SHOOT ONE MORE";
                    shot = 1;

                    break;
                case 32:
                    helpLines[0] = "YOU CAN SKIP A MARBLE";
                    helpLines[1] = "BY PRESSING THE DOWN";
                    helpLines[2] = "BUTTON";
                    helpLines[3] = "TRY IT";
                    shot = 9;

                    break;
                case 33:
                    helpLines[0] = "THIS IS A NUKE";
                    helpLines[1] = "IT BLOWS MARBLES";
                    helpLines[2] = "WITHIN A RANGE OF 2";
                    helpLines[3] = "TRY IT OUT";
                    shot = 8;

                    break;
                case 34:
                    helpLines[0] = "THIS IS A SPHERE";
                    helpLines[1] = "IT BLOWS ALL THE";
                    helpLines[2] = "SAME KIND";
                    helpLines[3] = "TRY IT";
                    shot = 10;

                    break;
                case 35:
                    helpLines[0] = "THIS IS A STIM";
                    helpLines[1] = "IT REPLACES A";
                    helpLines[2] = "MARBLE OF ANY COLOR";
                    helpLines[3] = "TRY IT OUT";
                    shot = 3;

                    break;
                case 36:
                    helpLines[0] = "TRY GETTING MARBLES";
                    helpLines[1] = "TO FALL OFF THE";
                    helpLines[2] = "SCREEN TO GET";
                    helpLines[3] = "SPECIAL ITEMS";
                    shot = 2;

                    break;
                case 37:
                    helpLines[0] = "END OF THE HELP";
                    helpLines[1] = "SELECT A GAME";
                    helpLines[2] = "MODE AND START";
                    helpLines[3] = "SHOOTING";
                    shot = 1;

                    break;
                }

                return shot;
            }
        } else {
            // In mode 3, about one call in twenty queues one of the three specials at random, but
            // only when none is already queued.
            if (mode == 3
                            && Math.abs(this.random.nextInt() % 20) == 5
                            && this.bonusFlags == 0) {
                p = Math.abs(this.random.nextInt() % 3);

                if (p == 0) {
                    this.bonusFlags++;
                }

                if (p == 1) {
                    this.bonusFlags += 2;
                }

                if (p == 2) {
                    this.bonusFlags += 4;
                }
            }

            // Rounds 4, 8 and 12 use kind 12 and leave any queued specials in bonusFlags for
            // later.
            if (round != 4 && round != 8 && round != 12) {
                // Specials come out one per call, with bit 1 first, then bit 2, then bit 4.
                if ((this.bonusFlags & 1) == 1) {
                    --this.bonusFlags;

                    return 9;
                } else if ((this.bonusFlags & 2) == 2) {
                    this.bonusFlags -= 2;

                    return 8;
                } else if ((this.bonusFlags & 4) == 4) {
                    this.bonusFlags -= 4;

                    return 10;
                } else if (mode != 2 && mode != 0) {
                    return Math.abs(this.random.nextInt() % this.colorCount);
                } else {
                    this.typeCounts = new int[8];

                    for (int row = 0; row < 12; row++) {
                        for (int col = 0; col < 14; col++) {
                            if (this.grid[col][row] != null
                                            && this.grid[col][row].kind < 8) {
                                this.typeCounts[this.grid[col][row].kind]++;
                            }
                        }
                    }

                    // Probes p, p+1, p+3, p+6 and so on mod 8, because each step adds a growing i.
                    // Those offsets mod 8 are 0, 1, 3, 6, 2, 7, 5, 4, all different, so every kind
                    // still present is found. From p = 2 the probe order is 2, 3, 5, 0, 4, 1, 7,
                    // 6.
                    p = Math.abs(this.random.nextInt()) % 8;

                    for (i = 0; i < 9; i++) {
                        p = (p + i) % 8;

                        if (this.typeCounts[p] > 0) {
                            shot = p;

                            break;
                        }
                    }

                    // shot stays at -1 only when the grid holds no kind below 8; a random kind is
                    // then dealt.
                    if (shot == -1) {
                        return Math.abs(this.random.nextInt() % this.colorCount);
                    } else {
                        return shot;
                    }
                }
            } else {
                return 12;
            }
        }
    }

    /**
     * If a skip remains, throws the loaded marble away as a falling effect and moves the queue on.
     * Mode 3 tops the count up to 1 first, so skips there never run out and no banner is shown.
     * Elsewhere a banner reports what is left. With no skips left, only "NO SKIPS!" appears and
     * the marble stays.
     */
    void useSkip() {
        if (mode == 3) {
            skipsLeft = 1;
        }

        if (skipsLeft > 0) {
            --skipsLeft;
            String msg = null;

            if (skipsLeft == 1) {
                msg = "ONE SKIP LEFT";
            } else if (skipsLeft == 0) {
                msg = "NO SKIPS LEFT";
            } else {
                // Reached for 2 or more skips, for example "2 SKIPS LEFT" after one of three is
                // used.
                msg = skipsLeft + " SKIPS LEFT";
            }

            if (mode != 3) {
                this.popups.add(new TextBanner(currentMarble.bounds.x,
                                currentMarble.bounds.y,
                                msg, 300, 30, 9));
            }

            this.effects.add(new Ball(currentMarble.bounds.x,
                            currentMarble.bounds.y,
                            this.random.nextDouble() * 2.5, 7.0,
                            currentMarble.kind));
            currentMarble.kind = nextMarble.kind;
            nextMarble.kind = this.chooseNextShot();
        } else {
            this.popups.add(new TextBanner(currentMarble.bounds.x,
                            currentMarble.bounds.y,
                            "NO SKIPS!",
                            300, 30, 9));
        }

    }

    /**
     * Advances and draws one frame. While introFrame is positive, only the intro wipe runs. After
     * that, unless paused, the steps run in this order: grid lift, aim turning, idle timer,
     * firing, flight and landing, minigolf, aim guide, grid, launcher, bonus-round items, HUD,
     * effects, pressure bar, game-over sequence, help text and menus. Most updates stop while a
     * menu or the high-score screen is open, but drawing goes on beneath it.
     */
    protected void paint(Graphics dc) {
        int k;
        int a;
        int gridY;

        // Drawing uses a 640-pixel-wide logical area, so on a wider display the whole screen is
        // blanked first.
        if (viewWidth > LOGICAL_WIDTH) {
            dc.setColor(0, 0, 0);
            dc.setClip(0, 0, viewWidth, viewHeight);

            dc.fillRect(0, 0, viewWidth, viewHeight);
        }

        if (this.introFrame > 0) {
            ++this.introFrame;
            dc.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
            dc.setColor(0, 0, 0);
            dc.fillRect(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);

            // The logo window opens from the centre by 2 pixels a frame, stays open from frame 24
            // to 78, then closes. At frame 10 it is 20 pixels tall, and at frame 90 it is 20
            // again. At frame 100 the intro ends.
            if (this.introFrame < 24) {
                dc.setClip(LOGICAL_WIDTH / 2 - 117,
                    LOGICAL_HEIGHT / 2 - this.introFrame,
                    237, this.introFrame * 2);
            } else if (this.introFrame > 78) {
                dc.setClip(LOGICAL_WIDTH / 2 - 117,
                    LOGICAL_HEIGHT / 2 - (100 - this.introFrame),
                    237, (100 - this.introFrame) * 2);
            } else {
                dc.setClip(LOGICAL_WIDTH / 2 - 117,
                    LOGICAL_HEIGHT / 2 - 22, 208, 44);
            }

            dc.drawImage(logoImage, LOGICAL_WIDTH / 2 - 117,
                LOGICAL_HEIGHT / 2 - 22, Graphics.LEFT | Graphics.TOP);

            if (this.introFrame == 100) {
                this.introFrame = -10;
            }
        } else {
            ++this.frameCount;

            // The shown score climbs 10 per frame toward score and is clamped so it never passes
            // it.
            if (this.frameCount >= 2 && this.displayScore < score) {
                this.displayScore += 10;

                if (this.displayScore > score) {
                    this.displayScore = score;
                }
            }

            // The shake alternates sides and shrinks by one each frame: 15, -14, 13, -12 and so
            // on, reaching 0 after 15 frames. Only this frame's drawing is shifted.
            if (shakeOffset != 0) {
                dc.translate(shakeOffset, 0);

                if (shakeOffset < 0) {
                    ++shakeOffset;
                    shakeOffset = -shakeOffset;
                } else {
                    --shakeOffset;
                    shakeOffset = -shakeOffset;
                }
            }

            dc.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);

            dc.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            int cleared;

            // Pause freezes the game: only the background and "PAUSED" are drawn, and no timer or
            // movement runs.
            if (this.paused && !inMenu && !inHighScores) {
                drawText(dc, "PAUSED",
                                LOGICAL_WIDTH / 2,
                                LOGICAL_HEIGHT / 2 - 14, 0, 0);
            } else {
                // Winds back a drop by one pixel per frame, or two during game over, and asks for
                // marble bounds to be recomputed.
                if (this.bonusTimer > 0) {
                    --this.bonusTimer;
                    gridOffset--;

                    if (gameOver) {
                        gridOffset--;
                    }

                    this.needsRedraw = true;

                    if (gridOffset < 0) {
                        gridOffset = 0;
                    }
                }

                if (this.movingRight || this.movingLeft) {
                    this.keyHeld = this.keyHeld + 4;
                }

                if (this.movingRight) {
                    this.aimAngle -= this.keyHeld >> 4;
                }

                if (this.movingLeft) {
                    this.aimAngle += this.keyHeld >> 4;
                }

                if (this.aimAngle < 12.0) {
                    this.aimAngle = 12.0;
                }

                if (this.aimAngle > 172.0) {
                    this.aimAngle = 172.0;
                }

                if (round == 12 && mode == 0) {
                    if (this.aimAngle < 30.0) {
                        this.aimAngle = 30.0;
                    }

                    if (this.aimAngle > 150.0) {
                        this.aimAngle = 150.0;
                    }
                }

                int col;

                // Idle time counts only in modes below 3, and only once the grid has finished
                // sliding in; any slide resets it. In mode 2, every pressureInterval frames take
                // one pressure point.
                if (this.awaitingShot && !inMenu && !inHighScores) {
                    if (scrollY <= 0) {
                        if (mode < 3) {
                            ++this.idleTicks;
                        }

                        if (mode == 2 && this.idleTicks % this.pressureInterval == 0) {
                            --pressure;
                        }
                    } else {
                        this.idleTicks = 0;
                    }

                    // With timeLimit 360, the banner shows at 180 idle frames and the shot fires
                    // by itself at 360, about 11.5 seconds at 32 ms per frame.
                    if (this.idleTicks == this.timeLimit / 2) {
                        this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0,
                                        "HURRY UP!",
                                        100, 25, 5));
                    }

                    if (this.idleTicks >= this.timeLimit) {
                        this.shotTrigger = 1;
                    }
                }

                // Fires once per trigger: the shot takes the launcher's kind and the queue moves
                // up one place. Rounds 4, 8 and 12 fire kind 12 and keep the queue, and rounds 4
                // and 8 announce the shot number.
                if (this.awaitingShot && this.shotTrigger == 1) {
                    ++this.consecutiveShots;

                    if (round == 4 || round == 8) {
                        this.popups.add(new TextBanner(currentMarble.bounds.x,
                                        currentMarble.bounds.y,
                                        "SHOT " + this.consecutiveShots, 300, 40, 9));
                    }

                    this.shotTrigger = 0;
                    this.idleTicks = 0;
                    this.awaitingShot = false;

                    if (round != 4 && round != 8 && round != 12) {
                        currentShot = new Ball(this.aimAngle, currentMarble.kind);
                        currentMarble.kind = nextMarble.kind;
                        nextMarble.kind = this.chooseNextShot();

                        // Names a special that has just reached the launcher, using specialNames
                        // at kind minus 8.
                        if (currentMarble.kind > 7 && currentMarble.kind < 12) {
                            this.popups.add(new TextBanner(currentMarble.bounds.x, currentMarble.bounds.y,
                                            specialNames[currentMarble.kind - 8], 300, 30, 9));
                        }
                    } else {
                        currentShot = new Ball(this.aimAngle, 12);
                    }

                    // Minigolf uses its own ball, started 10 pixels into the launcher and moving
                    // at speed 7 along the aim.
                    if (round == 8) {
                        this.golfX = currentMarble.bounds.x + 10;
                        this.golfY = currentMarble.bounds.y + 10;
                        Vec2 gv = Vec2.fromPolar(7.0, this.aimAngle);
                        this.golfDx = gv.x;
                        this.golfDy = gv.y;
                        this.bounces = 0;
                    }
                }

                // Moves the shot and decides where it ends. Round 8 is handled further down, and a
                // finished game or an open menu halts the flight.
                if (!this.awaitingShot && round != 8 && !gameOver && !inMenu && !inHighScores) {
                    if (currentShot != null) {
                        currentShot.update();
                    }

                    int targetPoints;

                    // Darts: a shot above y -19 is a miss. A shot within the square root of 500,
                    // about 22 pixels, of a target scores 700 minus 200 for each kind step above
                    // 20, so kinds 21, 22 and 23 give 500, 300 and 100.
                    if (round == 4) {
                        k = this.targets.size();
                        Ball target = null;

                        for (int sc = 0; sc < k; sc++) {
                            target = (Ball) this.targets.elementAt(sc);

                            if (target != null) {
                                if (currentShot.y < -19.0) {
                                    currentShot = null;
                                    this.popups.add(new TextBanner(-80, LOGICAL_HEIGHT / 2,
                                                    "MISS!",
                                                    700, 12, 9));
                                    this.awaitingShot = true;

                                    break;
                                }

                                if ((currentShot.x - target.x) * (currentShot.x - target.x)
                                                + (currentShot.y - target.y) * (currentShot.y - target.y)
                                                < 500.0) {
                                    targetPoints = 700 - (target.kind - 20) * 200;
                                    this.popups.add(new TextBanner((int) target.x,
                                                    (int) target.y + 10,
                                                    "" + targetPoints,
                                                    300, 30, 9));
                                    this.awaitingShot = true;
                                    this.popups.add(new TextBanner(-80, LOGICAL_HEIGHT / 2,
                                                    "" + targetPoints,
                                                    700, 12, 9));
                                    score += targetPoints;
                                    this.awaitingShot = true;
                                    this.effects.add(new Ball((int) currentShot.x, (int) currentShot.y,
                                                    this.random.nextDouble() * 2.5, 7.0, currentShot.kind));
                                    currentShot = null;

                                    break;
                                }
                            }
                        }

                        // After three shots, the round ends once the last one has hit or missed.
                        if (this.awaitingShot && this.consecutiveShots >= 3) {
                            ++round;
                            this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40,
                                            "ROUND OVER!",
                                            100, 35, 5));
                            this.setLevel(round, 0);
                        }
                    } else if (round == 12) {
                        if (currentShot != null) {
                            currentShot.update();

                            if (currentShot.y < -14.0) {
                                currentShot = null;
                                this.awaitingShot = true;
                            }
                        }
                    } else if (this.hitsMarble(currentShot) || currentShot.getCell().y == 0) {
                        // Steps the shot onward until its cell is empty, so a landing never
                        // replaces a marble already there.
                        while (this.grid[currentShot.getCell().x][currentShot.getCell().y] != null) {
                            currentShot.move(true);
                        }

                        this.grid[currentShot.getCell().x][currentShot.getCell().y] =
                            new Creature(currentShot.getCell().x, currentShot.getCell().y, currentShot.kind);
                        int pointsEarned = 0;
                        Creature removed;

                        // Kind 8 removes, across the whole grid, every regular marble that shares
                        // a kind with any of its neighbours, then removes itself. The neighbour
                        // list holds the Creature objects, so their kinds can still be read after
                        // the grid cells are cleared.
                        if (currentShot.kind == 8) {
                            Vector around = this.neighbors(currentShot.getCell());
                            k = around.size();
                            removed = null;

                            for (int nb = 0; nb < k; nb++) {
                                removed = (Creature) around.elementAt(nb);

                                if (removed != null) {
                                    for (col = 0; col < 12; col++) {
                                        for (a = 0; a < 14; a++) {
                                            if (this.grid[a][col] != null
                                                            && this.grid[a][col].kind == removed.kind && this.grid[a][col].kind < 8) {

                                                if (mode == 3) {
                                                    ++score;
                                                } else {
                                                    score += 20;
                                                }

                                                ++pointsEarned;
                                                this.effects.add(new Ball(this.grid[a][col].bounds.x,
                                                                this.grid[a][col].bounds.y,
                                                                this.random.nextDouble() * 2.5, 7.0,
                                                                this.grid[a][col].kind));
                                                this.grid[a][col] = null;
                                            }
                                        }
                                    }
                                }
                            }

                            this.grid[currentShot.getCell().x][currentShot.getCell().y] = null;
                        } else if (currentShot.kind == 9) {
                            for (col = 0; col < 12; col++) {
                                for (a = 0; a < 14; a++) {
                                    if (this.grid[a][col] != null) {
                                        this.grid[a][col].visible = false;
                                    }
                                }
                            }

                            Vector around = this.neighbors(currentShot.getCell());
                            k = around.size();
                            removed = null;

                            for (int nb = 0; nb < k; nb++) {
                                removed = (Creature) around.elementAt(nb);

                                if (removed != null) {
                                    Vector nb2 = this.neighbors(new Point(removed.column, removed.row));
                                    nb2.addElement(removed);
                                    int nk2 = nb2.size();
                                    Creature nbCell2 = null;

                                    for (int x = 0; x < nk2; x++) {
                                        nbCell2 = (Creature) nb2.elementAt(x);

                                        if (nbCell2 != null && !nbCell2.visible) {
                                            nbCell2.visible = true;

                                            if (mode == 3) {
                                                ++score;
                                            } else {
                                                score += 20;
                                            }

                                            ++pointsEarned;
                                        }
                                    }
                                }
                            }

                            for (col = 0; col < 12; col++) {
                                for (a = 0; a < 14; a++) {
                                    if (this.grid[a][col] != null && this.grid[a][col].visible) {
                                        this.effects.add(new Ball(this.grid[a][col].bounds.x,
                                                        this.grid[a][col].bounds.y,
                                                        this.random.nextDouble() * 2.5, 7.0,
                                                        this.grid[a][col].kind));
                                        this.grid[a][col] = null;
                                    }
                                }
                            }

                            shakeOffset = 15;
                            this.grid[currentShot.getCell().x][currentShot.getCell().y] = null;
                        } else {
                            // Regular kinds remove the flood-filled group only when it holds at
                            // least 3 marbles. Three marbles give 60 points, or 3 in mode 3.
                            this.matchList = this.findMatches(currentShot);

                            if (this.matchList.size() >= 3) {
                                removed = null;
                                k = this.matchList.size();

                                if (mode == 3) {
                                    score += k;
                                } else {
                                    score += k * 20;
                                }

                                pointsEarned += k;

                                for (int i = 0; i < k; i++) {
                                    removed = (Creature) this.matchList.elementAt(i);
                                    this.grid[removed.column][removed.row] = null;
                                    this.effects.add(new Ball(removed.bounds.x,
                                                    removed.bounds.y,
                                                    this.random.nextDouble() * 4.0 - 2.0, 7.0, removed.kind));
                                }
                            }
                        }

                        // Marbles cut off from row 0 fall for the same points each and add to
                        // pressure here. They are also counted in cleared below.
                        Vector drop = this.findFloating();
                        int dropped = drop.size();

                        if (mode == 3) {
                            score += dropped;
                        } else {
                            score += dropped * 20;
                        }

                        cleared = pointsEarned + dropped;
                        pressure += dropped * pressureRate;
                        Creature floatCell = null;

                        for (int i = 0; i < dropped; i++) {
                            floatCell = (Creature) drop.elementAt(i);
                            this.grid[floatCell.column][floatCell.row] = null;
                            this.effects.add(new Ball(floatCell.bounds.x,
                                            floatCell.bounds.y,
                                            0.0, -0.5 - 0.5 * floatCell.row - this.random.nextDouble(),
                                            floatCell.kind));
                        }

                        // More than 3 falling marbles in modes below 3 give one row of lift (19
                        // frames), an extra skip, a kind-9 special if none is queued, and 100
                        // points each. Five falling marbles earn 5 × 20 + 5 × 100 = 600.
                        if (dropped > 3 && mode < 3) {
                            this.bonusTimer = 19;
                            this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40,
                                            "FALL BONUS",
                                            200, 40, 4));
                            this.popups.add(new TextBanner(currentMarble.bounds.x,
                                            currentMarble.bounds.y, "+1 SKIP",
                                            300, 30, 9));
                            this.popups.add(new TextBanner(50, 198,
                                            "+" + dropped * 100,
                                            300, 30, 9));
                            ++skipsLeft;

                            if ((this.bonusFlags & 1) == 0) {
                                ++this.bonusFlags;
                            }

                            if (mode != 3) {
                                score += dropped * 100;
                            }
                        }

                        int marbleCount = 0;

                        for (col = 0; col < 12; col++) {
                            for (a = 0; a < 14; a++) {
                                if (this.grid[a][col] != null) {
                                    ++marbleCount;
                                }
                            }
                        }

                        // An emptied grid forces the level to end through pressure 100. It adds
                        // 400 in mode 0 and, half the time, queues a kind-9 special.
                        if (marbleCount == 0) {
                            pressure = 100;

                            if (mode == 0) {
                                this.popups.add(new TextBanner(-80, LOGICAL_HEIGHT / 2 - 40, "EMPTY SCREEN", 700, 8, 5));
                                score += 400;
                            }

                            if ((this.bonusFlags & 1) == 0 && Math.abs(this.random.nextInt()) % 2 == 1) {
                                ++this.bonusFlags;
                            }
                        }

                        // Example in mode 0: 3 matched and 2 falling give 2 pressure from above
                        // plus 5 here, 7 in all.
                        pressure += pressureRate * cleared;

                        // Any removal resets the miss count and extends the combo. In modes below
                        // 3, from the third combo shot on a banner shows: the fifth queues kind
                        // 10, the seventh kind 8, the ninth kinds 9 and 8, and each from the
                        // seventh on adds 19 frames of lift.
                        if (cleared > 0) {
                            if (mode == 3) {
                                this.popups.add(new TextBanner((int) currentShot.x,
                                                (int) currentShot.y,
                                                "" + cleared, 300, 20, 9));
                            } else {
                                this.popups.add(new TextBanner((int) currentShot.x, (int) currentShot.y,
                                                "" + cleared * 20, 300, 20, 9));
                            }

                            if (mode == 3 && cleared > 20) {
                                this.popups.add(new TextBanner(-80, LOGICAL_HEIGHT / 2 - 30,
                                                "WOW!", 700, 10, 4));
                            }

                            this.consecutiveShots = 0;
                            ++this.comboCount;

                            if (this.comboCount > 2 && mode < 3) {
                                if (this.comboCount == 5 && (this.bonusFlags & 4) == 0) {
                                    this.bonusFlags += 4;
                                }

                                if (this.comboCount == 7 && (this.bonusFlags & 2) == 0) {
                                    this.bonusFlags += 2;
                                }

                                if (this.comboCount == 9) {
                                    if ((this.bonusFlags & 1) == 0) {
                                        ++this.bonusFlags;
                                    }

                                    if ((this.bonusFlags & 2) == 0) {
                                        this.bonusFlags += 2;
                                    }
                                }

                                if (this.comboCount > 6) {
                                    this.bonusTimer += 19;
                                }

                                if (Math.abs(this.random.nextInt() % 2) == 1) {
                                    this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -20,
                                                    this.comboCount + "X COMBO!",
                                                    100, 20, 4));
                                } else {
                                    this.popups.add(new TextBanner(-80, LOGICAL_HEIGHT / 2 - 30,
                                                    this.comboCount + "X COMBO!",
                                                    700, 10, 4));
                                }
                            }
                        } else {
                            this.comboCount = 0;
                        }

                        // Mode 3 never lowers the grid for missed shots.
                        if (mode == 3) {
                            this.consecutiveShots = 0;
                        }

                        // After dropEvery shots without a removal, the grid is lowered by one
                        // 19-pixel cell with a shake. With dropEvery 6, this happens on the sixth
                        // such shot.
                        if (this.consecutiveShots >= this.dropEvery) {
                            this.consecutiveShots = 0;
                            this.needsRedraw = true;
                            shakeOffset = 15;
                            gridOffset += 19;

                            for (col = 0; col < 12; col++) {
                                for (a = 0; a < 14; a++) {
                                    if (this.grid[a][col] != null) {
                                        this.grid[a][col].updateBounds();
                                    }
                                }
                            }
                        }

                        this.topHitRow = this.lowestOccupiedRow();

                        if (this.topHitRow >= 0) {
                            this.gameOver = true;
                            this.popups.add(new TextBanner(-80, 0, "GAME OVER!", 700, 8, 4));
                            this.gameOverTimer = 0;
                            // Starts the row animation at the row that ended the game. Row 9 gives
                            // step 2, and rows 8 up to 0 follow.
                            this.gameOverStep = 12 - (this.topHitRow + 1);
                        }

                        // Mode 3 keeps its round number but still rebuilds the board. Setting
                        // bonusTimer to gridOffset winds any drop back over that many frames.
                        if (pressure >= 100) {
                            if (mode != 3) {
                                ++round;
                            }
                            this.bonusTimer = gridOffset;
                            this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0, "LEVEL UP!", 100, 30, 2));

                            if (round == 4 || round == 8 || round == 12) {
                                this.popups.add(new TextBanner(-120, 180, "BONUS ROUND", 700, 8, 2));
                            }

                            this.setLevel(round, 0);
                        }

                        this.awaitingShot = true;
                        currentShot = null;

                        // && binds tighter than ||, so this runs after every landing in modes 3
                        // and 4, and in mode 0 only when two shots in a row have removed nothing.
                        if (mode == 3 || mode == 4 || mode == 0 && this.consecutiveShots == 2) {
                            if (mode == 3 && score > this.nextBonusScore) {
                                this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0,
                                                this.nextBonusScore + " MARBLES!",
                                                100, 30, 2));
                                this.nextBonusScore += 100;
                            }

                            // New rows are added when fewer than two full rows of marbles remain
                            // in mode 0, or three in other modes: below 28 or below 42 marbles.
                            a = 3;
                            if (mode == 0) {
                                a = 2;
                            }

                            if (marbleCount < a * 14) {
                                // Each pass copies rows 0 to 7 one row down, working from the
                                // bottom so nothing is read after being overwritten. Row 8 takes
                                // row 7's marbles, and rows 9 to 11 are untouched. New Creature
                                // objects give each marble its new position. Two passes make room
                                // for two rows.
                                for (a = 0; a < 14; a++) {
                                    for (col = 8; col > 0; col--) {
                                        if (this.grid[a][col - 1] != null) {
                                            this.grid[a][col] = new Creature(a, col, this.grid[a][col - 1].kind);
                                        } else {
                                            this.grid[a][col] = null;
                                        }
                                    }
                                }

                                for (a = 0; a < 14; a++) {
                                    for (col = 8; col > 0; col--) {
                                        if (this.grid[a][col - 1] != null) {
                                            this.grid[a][col] = new Creature(a, col, this.grid[a][col - 1].kind);
                                        } else {
                                            this.grid[a][col] = null;
                                        }
                                    }
                                }

                                // Fills rows 0 and 1, with odd row 1 ending at column 12. In mode
                                // 4 the kinds are set by the round number rather than at random.
                                for (a = 0; a < 14; a++) {
                                    int randVal = 0;
                                    int newKind;

                                    if (mode == 4) {
                                        newKind = (round - 30) % 4;
                                    } else {
                                        newKind = Math.abs(this.random.nextInt() % this.colorCount);
                                    }

                                    this.grid[a][0] = new Creature(a, 0, newKind);

                                    if (mode == 4) {
                                        randVal = (round - 29) % 4;
                                    } else {
                                        randVal = Math.abs(this.random.nextInt() % this.colorCount);
                                    }

                                    if (a < 13) {
                                        this.grid[a][1] = new Creature(a, 1, randVal);
                                    } else {
                                        this.grid[a][1] = null;
                                    }
                                }

                                // Two rows of 19 pixels: the grid starts 38 pixels high and slides
                                // down into place.
                                scrollY = 38;
                                this.needsRedraw = true;
                            }

                            // Mode 3 clears rows 7 to 11 after every landing as falling effects,
                            // with no points.
                            if (mode == 3) {
                                for (a = 0; a < 14; a++) {
                                    for (col = 7; col < 12; col++) {
                                        if (this.grid[a][col] != null) {
                                            this.effects.add(new Ball(this.grid[a][col].bounds.x,
                                                            this.grid[a][col].bounds.y,
                                                            0.0, -0.5 - 0.5 * this.grid[a][col].row - this.random.nextDouble(),
                                                            this.grid[a][col].kind));
                                            this.grid[a][col] = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Minigolf: the ball moves each frame until awaitingShot is set. It reflects off x
                // 171, x 437 and the top at y 5, and off each wall side when within 4 pixels of it
                // and heading toward it; every reflection except the left edge counts as a bounce.
                // The shot ends 12 pixels below the launcher top or after more than 8 bounces.
                // Example: x 168 becomes 171 + 3 = 174, with the x speed reversed.
                if (round == 8 && !this.awaitingShot) {
                    this.golfX += this.golfDx;
                    this.golfY -= this.golfDy;

                    int gx2;

                    if (round == 8) {
                        if (this.golfX < 171.0) {
                            this.golfX = 171.0 + (171.0 - this.golfX);
                            this.golfDx = -this.golfDx;
                        }

                        gx2 = 437;

                        if (this.golfX > gx2) {
                            this.golfX = gx2 + (gx2 - this.golfX);
                            this.golfDx = -this.golfDx;
                            ++this.bounces;
                        }

                        if (this.golfY > currentMarble.bounds.y + 12 || this.bounces > 8) {
                            this.awaitingShot = true;
                        }

                        if (this.golfY < 5.0) {
                            this.golfY = 5.0 + (5.0 - this.golfY);
                            this.golfDy = -this.golfDy;
                            ++this.bounces;
                        } else {
                            for (col = 0; col < 5; col++) {
                                Rect wall = (Rect) this.walls.elementAt(col);

                                if (this.golfY <= wall.top || this.golfY >= wall.bottom || this.golfX - wall.right >= 4.0 || this.golfX - wall.right <= -4.0) {
                                    if (this.golfY <= wall.top || this.golfY >= wall.bottom || this.golfX - wall.x >= 4.0 || this.golfX - wall.x <= -4.0) {
                                        if (this.golfX > wall.x
                                                        && this.golfX < wall.right
                                                        && this.golfY - wall.bottom < 4.0
                                                        && this.golfY - wall.bottom > -4.0 && this.golfDy > 0.0) {
                                            this.golfDy = -this.golfDy;
                                            ++this.bounces;
                                        }
                                    } else if (this.golfDx > 0.0) {
                                        this.golfDx = -this.golfDx;
                                        ++this.bounces;
                                    }
                                } else if (this.golfDx < 0.0) {
                                    this.golfDx = -this.golfDx;
                                    ++this.bounces;
                                }

                                if (this.golfX > wall.x
                                                && this.golfX < wall.right
                                                && this.golfY - wall.top < 4.0
                                                && this.golfY - wall.top > -4.0 && this.golfDy < 0.0) {
                                    this.golfDy = -this.golfDy;
                                    ++this.bounces;
                                }
                            }

                            dc.setColor(255, 255, 255);
                            dc.setClip((int) this.golfX - 2, (int) this.golfY - 2, 6, 6);

                            dc.drawImage(stonesImage,
                                (int) this.golfX - 2 - 251,
                                (int) this.golfY - 2 - 8, Graphics.LEFT | Graphics.TOP);

                            // The hole score falls by 300 per shot: 1000, 700 and 400 for one, two
                            // or three shots.
                            gx2 = 1000 - (this.consecutiveShots - 1) * 300;

                            if (Math.abs((int) this.golfX - holeMarble.getCenter().x) < 12 && Math.abs((int) this.golfY - holeMarble.getCenter().y) < 12) {
                                this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40, "ROUND OVER!", 100, 25, 5));
                                this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0,
                                        "SCORED " + gx2,
                                        100, 25, 5));
                                this.popups.add(new TextBanner(holeMarble.bounds.x - 20, holeMarble.bounds.y,
                                        "HOLE IN " + this.consecutiveShots,
                                        300, 30, 9));
                                score += gx2;
                                ++round;
                                this.setLevel(round, 0);
                                this.awaitingShot = true;
                            }
                        }
                    }
                }

                // Three shots without holing the ball end the round with no score.
                if (round == 8 && this.awaitingShot && this.consecutiveShots >= 3) {
                    this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40, "ROUND OVER!", 100, 25, 5));
                    this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0, "NO SCORE", 100, 25, 5));
                    ++round;
                    this.setLevel(round, 0);
                }

                if (round == 8) {
                    for (int wall = 0; wall < 5; wall++) {
                        Rect rr = (Rect) this.walls.elementAt(wall);

                        dc.setColor(0, 255, 0);
                        dc.setClip(0, 0, LOGICAL_WIDTH, LOGICAL_HEIGHT);
                        this.drawTiles(dc, rr.x, rr.y, rr.width, rr.height);
                        // Once the walls are drawn, the aim guide grows to 50 steps for this
                        // round.
                        this.stepCount = 50;
                    }
                }

                // Start of the aim guide. In round 8 it starts where the golf ball will, and the
                // idle timer is held at 0, so no hurry banner or auto-fire happens there.
                this.ballX = currentMarble.bounds.x;
                this.ballY = currentMarble.bounds.y;

                if (round == 8) {
                    this.ballX = currentMarble.bounds.x + 10;
                    this.ballY = currentMarble.bounds.y + 10;
                    this.idleTicks = 0;
                }

                // Each guide step is 15 pixels along the aim, so 14 steps reach 210 pixels.
                this.velocityX = this.dxTable[(int) this.aimAngle];
                this.velocityY = this.dyTable[(int) this.aimAngle];

                if (!inMenu && !inHighScores) {
                    int gx2;

                    // The guide reflects the way the shot would: in round 8 with the same wall
                    // rules as the golf ball, elsewhere between x 171 and 418. Each step draws a
                    // 4-by-4 dot cut from stonesImage, with the dot row chosen by step index and
                    // animFrame.
                    for (a = 0; a < this.stepCount; a++) {
                        this.ballX += this.velocityX;
                        this.ballY -= this.velocityY;

                        int b;

                        if (round == 8) {
                            if (this.ballX < 171.0) {
                                this.ballX = 171.0 + (171.0 - this.ballX);
                                this.velocityX = -this.velocityX;
                            }

                            gx2 = 437;

                            if (this.ballX > gx2) {
                                this.ballX = gx2 + (gx2 - this.ballX);
                                this.velocityX = -this.velocityX;
                            }

                            if (this.ballY < 5.0) {
                                this.ballY = 5.0 + (5.0 - this.ballY);
                                this.velocityY = -this.velocityY;
                            } else {
                                for (b = 0; b < 5; b++) {
                                    Rect wall = (Rect) this.walls.elementAt(b);

                                    if (this.ballY <= wall.top || this.ballY >= wall.bottom || this.ballX - wall.right >= 4.0 || this.ballX - wall.right <= -4.0) {
                                        if (this.ballY <= wall.top
                                                        || this.ballY >= wall.bottom
                                                        || this.ballX - wall.x >= 4.0
                                                        || this.ballX - wall.x <= -4.0) {
                                            if (this.ballX > wall.x && this.ballX < wall.right
                                                            && this.ballY - wall.bottom < 4.0
                                                            && this.ballY - wall.bottom > -4.0
                                                            && this.velocityY > 0.0) {
                                                this.velocityY = -this.velocityY;
                                            }
                                        } else if (this.velocityX > 0.0) {
                                            this.velocityX = -this.velocityX;
                                        }
                                    } else if (this.velocityX < 0.0) {
                                        this.velocityX = -this.velocityX;
                                    }

                                    if (this.ballX > wall.x
                                                    && this.ballX < wall.right
                                                    && this.ballY - wall.top < 4.0
                                                    && this.ballY - wall.top > -4.0 && this.velocityY < 0.0) {
                                        this.velocityY = -this.velocityY;
                                    }
                                }
                            }

                            dc.setColor(169, 16, 169);
                            dc.setClip((int) this.ballX - 2, (int) this.ballY - 2, 4, 4);
                            dc.drawImage(stonesImage,
                                (int) this.ballX - 2 - 247,
                                (int) this.ballY - 2 - a % 4 * 4, Graphics.LEFT | Graphics.TOP);
                        } else {
                            if (this.ballX < 171.0) {
                                this.ballX = 171.0 + (171.0 - this.ballX);
                                this.velocityX = -this.velocityX;
                            }

                            gx2 = 418;

                            if (this.ballX > gx2) {
                                this.ballX = gx2 + (gx2 - this.ballX);
                                this.velocityX = -this.velocityX;
                            }

                            dc.setClip(9 + (int) this.ballX - 2, 9 + (int) this.ballY - 2, 4, 4);

                            dc.drawImage(stonesImage, 9 + (int) this.ballX - 2 - 247, 9 + (int) this.ballY - 2 - (this.animFrame + (this.stepCount - a)) % 4 * 4, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                ++this.animTick;

                if (this.animTick == 2) {
                    ++this.animFrame;

                    if (this.animFrame == 4) {
                        this.animFrame = 0;
                    }

                    this.animTick = 0;
                }

                // While scrollY is 0 or more, the grid is drawn raised by it, the band above the
                // grid's top edge is repainted from the background, and scrollY drops by one.
                // Starting from 38, the slide takes 39 frames.
                if (scrollY >= 0) {
                    dc.translate(0, -scrollY);
                }

                gridY = 0;

                for (; gridY < 12; gridY++) {
                    for (int gx = 0; gx < 14; gx++) {
                        if (this.grid[gx][gridY] != null) {
                            if (this.needsRedraw) {
                                this.grid[gx][gridY].updateBounds();
                            }

                            // Darts hides the grid.
                            if (round != 4) {
                                this.grid[gx][gridY].draw(dc);
                            }
                        }
                    }
                }

                if (this.needsRedraw) {
                    this.needsRedraw = false;
                }

                if (scrollY >= 0) {
                    dc.translate(0, scrollY);

                    dc.setClip(0, 0, LOGICAL_WIDTH, 5 + gridOffset);

                    dc.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    --scrollY;
                }

                // With the grid lowered, repaints a 15-pixel band just above its top edge inside
                // the play area, using backgroundImage drawn LOGICAL_HEIGHT pixels higher.
                if (gridOffset > 0) {
                    dc.setClip(172, 5, 265, 200);
                    dc.clipRect(172, 5 + gridOffset - 15, 265, 15);

                    dc.drawImage(backgroundImage, 172 + 3, 5 + gridOffset - 15 - LOGICAL_HEIGHT, Graphics.LEFT | Graphics.TOP);
                }

                if (round != 4 && round != 8 && round != 12) {
                    currentMarble.draw(dc);
                    nextMarble.draw(dc);
                } else {
                    specialMarble.draw(dc);
                }

                if (round == 8) {
                    holeMarble.draw(dc);
                }

                if (!this.awaitingShot && currentShot != null && round != 8) {
                    currentShot.draw(dc);
                }

                // Round 12 keeps up to five falling sprites, at random x from 151 to 389 and
                // speeds from 0.5 up to 4.5. The round ends once 50 bonus points or 5 hits are
                // reached.
                if (round == 12 && !inMenu && !inHighScores) {
                    this.rainCount = this.itemRain.getItems().size();

                    if (this.rainCount > 0) {
                        this.itemRain.render(dc);
                    }

                    if (this.rainCount < 5) {
                        this.itemRain.add(new AnimatedSprite(270 + this.random.nextInt() % 120, -20,
                                        Math.abs(this.random.nextInt() % 9) + 2,
                                        0.5 + this.random.nextDouble() * 4.0));
                    }

                    if (bonusPoints >= 50) {
                        this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40, "ROUND OVER!", 100, 25, 5));
                        this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0,
                                        bonusPoints * 40 + " POINTS!",
                                        100, 25, 5));
                        score += bonusPoints * 20;
                        ++round;
                        this.setLevel(round, 0);
                    } else if (hitCount >= 5) {
                        this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, -40, "ROUND OVER!", 100, 25, 5));
                        this.popups.add(new TextBanner(LOGICAL_WIDTH / 2, 0,
                                        bonusPoints * 20 + " POINTS!",
                                        100, 25, 5));
                        score += bonusPoints * 10;
                        ++round;
                        this.setLevel(round, 0);
                    }
                }

                int sc;

                // Darts targets keep moving between shots, but not while a menu is open.
                if (round == 4) {
                    k = this.targets.size();
                    Ball target = null;

                    for (sc = 0; sc < k; sc++) {
                        target = (Ball) this.targets.elementAt(sc);

                        if (target != null) {
                            if (!inMenu && !inHighScores) {
                                target.move(false);
                            }

                            target.draw(dc);
                        }
                    }
                }

                // HUD: the score (or "HELP") and the round label, both centred at x 98. Mode 2
                // shows its round minus 19, so round 20 reads 1.
                if (mode != 4) {
                    drawText(dc, "" + this.displayScore, 98, 137, 0, 0);
                } else {
                    drawText(dc, "HELP", 98, 137, 0, 0);
                }

                if (mode != 4) {
                    if (round != 4 && round != 8 && round != 12) {
                        if (mode == 3) {
                            drawText(dc, "CHILL", 98, 161, 0, 0);
                        } else if (mode == 2) {
                            drawText(dc, "" + (round - 19), 98, 161, 0, 0);
                        } else {
                            drawText(dc, "" + round, 98, 161, 0, 0);
                        }
                    } else if (round == 4) {
                        drawText(dc, "DARTS", 98, 161, 0, 0);
                    } else if (round == 8) {
                        drawText(dc, "MINIGOLF", 98, 161, 0, 0);
                    } else if (round == 12) {
                        drawText(dc, "INVASION", 98, 161, 0, 0);
                    }
                } else {
                    drawText(dc, "MODE", 98, 161, 0, 0);
                }

                if (this.effects.getItems().size() > 0) {
                    this.effects.render(dc);
                }

                if (this.popups.getItems().size() > 0) {
                    this.popups.render(dc);
                }

                // The bar is 2 pixels tall per point, so pressure 50 shows 100 pixels rising from
                // y 200, cut from backgroundImage.
                if (this.displayPressure < pressure) {
                    this.displayPressure += 4;

                    if (this.displayPressure > pressure) {
                        this.displayPressure = pressure;
                    }
                } else if (this.displayPressure > pressure) {
                    --this.displayPressure;
                }

                sc = 2 * this.displayPressure;
                dc.setClip(461, 200 - sc, 36, sc);
                dc.drawImage(backgroundImage, -179, 0, Graphics.LEFT | Graphics.TOP);

                // The first game-over frame clears hasSavedGame. This keeps a finished game from
                // being resumed and records a mode-0 score in the high-score table only once.
                if (this.gameOver) {
                    if (this.hasSavedGame == 1) {
                        this.hasSavedGame = 0;

                        if (mode == 0) {
                            highScoreTable.insertScore(playerName, score, round);
                        }
                    }

                    // Every 5 frames, the next row up turns to kind 11. After row 0, all marbles
                    // fall, and once the shake has died out the 2-entry menu opens, with
                    // bonusTimer set so any drop winds back.
                    if (this.gameOverStep < 12) {
                        if (this.gameOverTimer % 5 == 0) {
                            gridY = 12 - this.gameOverStep - 1;

                            for (int a2 = 0; a2 < 14; a2++) {
                                if (this.grid[a2][gridY] != null) {
                                    this.grid[a2][gridY].kind = 11;
                                }
                            }

                            ++this.gameOverStep;
                        }
                    } else if (this.gameOverStep == 12) {
                        Creature cc = null;

                        for (int gy3 = 0; gy3 < 12; gy3++) {
                            for (k = 0; k < 14; k++) {
                                if (this.grid[k][gy3] != null) {
                                    cc = this.grid[k][gy3];
                                    this.effects.add(new Ball(cc.bounds.x, cc.bounds.y,
                                                    this.random.nextDouble() * 10.0 - 5.0, 7.0, cc.kind));
                                    this.grid[k][gy3] = null;
                                }
                            }
                        }

                        ++this.gameOverStep;
                    } else if (shakeOffset == 0) {
                        this.bonusTimer = gridOffset;
                        this.menu = new MainMenu(2, 0, mode, this);
                        inMenu = true;
                        this.gameOver = false;
                    }

                    ++this.gameOverTimer;
                }

                // Help text in the small font, centred, one line every 13 pixels starting at y
                // 120.
                if (mode == 4) {
                    k = this.helpLines.length;

                    for (gridY = 0; gridY < k; gridY++) {
                        if (this.helpLines[gridY] != null) {
                            drawText(dc, this.helpLines[gridY], LOGICAL_WIDTH / 2, 120 + gridY * 13, 1, 0);
                        }
                    }
                }

                // Menus are drawn last so they sit over the game.
                if (inMenu && this.menu != null) {
                    this.menu.paint(dc);
                }

                if (inHighScores) {
                    this.highScoreTable.paint(dc);
                }

            }
        }
    }

    /**
     * Tiles the top edge and the left edge of a rectangle with 8-pixel squares cut from
     * stonesImage at x 251. The minigolf walls are 8 pixels thick, so one of the two runs covers
     * each wall. Rect(251, 50, 8, 50) gives 1 tile across and 6 down, covering 48 of its 50
     * pixels.
     */
    public void drawTiles(Graphics dc, int x, int y, int width, int height) {
        int i = 0;

        for (; i < width / 8; i++) {
            dc.setClip(x + i * 8, y, 8, 8);

            dc.drawImage(stonesImage,
                         -251 + x + i * 8, y, Graphics.LEFT | Graphics.TOP);
        }

        i = 0;

        for (; i < height / 8; i++) {
            dc.setClip(x, y + i * 8, 8, 8);
            dc.drawImage(stonesImage, -251 + x, y + i * 8, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Flood-fills from the shot's cell through neighbours of its kind. visible serves as the
     * visited mark, so every marble's flag is reset first.
     */
    public Vector findMatches(Ball ball) {
        Creature match = this.grid[ball.getCell().x][ball.getCell().y];
        Vector result = new Vector();

        int col = 0;
        for (; col < 14; col++) {
            int row = 0;

            for (; row < 12; row++) {
                match = this.grid[col][row];

                if (match != null) {
                    match.visible = false;
                }
            }
        }

        if (match != null) {
            match.visible = true;
            result.addElement(match);
        }

        this.collectMatches(result, ball.getCell(), ball.kind);

        return result;
    }

    /**
     * Marks each unvisited neighbour as visited. A matching neighbour is added, and the fill
     * continues from it using that marble's own kind. Kind 10 matches anything, and a fill
     * continuing from a kind-10 marble takes in every unvisited neighbour. A neighbour that does
     * not match is still marked, so no later path adds it. Example: a red shot beside red A, with
     * A beside blue B: A is added, while B is marked and left.
     */
    public void collectMatches(Vector matches, Point position, int color) {
        Creature marble = null;
        Vector neighbors = this.neighbors(position);
        int size = neighbors.size();

        for (int i = 0; i < size; i++) {
            marble = (Creature) neighbors.elementAt(i);

            if (marble != null && !marble.visible) {
                marble.visible = true;

                if (marble.kind == color || marble.kind == 10 || color == 10) {
                    matches.addElement(marble);
                    this.collectMatches(matches,
                                        new Point(marble.column,
                                                marble.row),
                                        marble.kind);
                }
            }
        }

    }

    /**
     * In play and not paused, lifting a finger outside the launcher box fires if the launcher is
     * ready. Inside the box nothing happens, since the press already skipped. While paused with no
     * menu open, a release resumes play.
     */
    public void pointerReleased(int x, int y) {
        if (viewWidth > LOGICAL_WIDTH) {
            // Centres the 640-pixel logical area on wider displays. Only x is corrected.
            x -= (viewWidth - LOGICAL_WIDTH) / 2;
        }

        if (!inMenu && !inHighScores) {
            if (!this.paused || inMenu || inHighScores) {
                if (x <= currentMarble.bounds.x - 2
                                || x >= currentMarble.bounds.x + 19 + 4
                                || y <= currentMarble.bounds.y - 2
                                || y >= currentMarble.bounds.y + 19 + 4) {

                    if (mode == 2 && round >= 38) {
                        this.hasSavedGame = 0;

                        return;
                    }

                    if (this.awaitingShot) {
                        this.shotTrigger = 1;
                    }

                    return;
                }
            } else {
                this.paused = false;
            }
        }
    }

    /**
     * After the intro, taps go to an open menu or the high-score screen. Otherwise, a tap in the
     * box at x 7-34, y 300-313 opens the pause menu, a tap on the launcher skips, and any other
     * tap aims toward the touch point.
     */
    public void pointerPressed(int x, int y) {
        if (viewWidth > LOGICAL_WIDTH) {
            x -= (viewWidth - LOGICAL_WIDTH) / 2;
        }

        if (this.introFrame != -10 && this.introFrame < 78) {
            this.introFrame = 78;
        } else {
            if (inMenu) {
                this.menu.onPointer(x, y);
            } else if (inHighScores) {
                this.highScoreTable.handleTouch(x, y);
            } else {
                if (x > 7 && y > 300 && x < 34 && y < 313) {
                    if (mode == 4) {
                        this.menu = new MainMenu(1, 0, mode, this);
                    } else {
                        this.menu = new MainMenu(4, 1, mode, this);
                    }

                    inMenu = true;
                    this.paused = true;

                    return;
                }

                if (x > currentMarble.bounds.x - 2
                                && x < currentMarble.bounds.x + 19 + 4
                                && y > currentMarble.bounds.y - 2
                                && y < currentMarble.bounds.y + 19 + 4) {
                    this.useSkip();

                    return;
                }

                // Finds the angle from the launcher centre in 0 to 2π, with screen y pointing
                // down, and sets aimAngle to 360 minus its degrees. Straight above gives 270°, so
                // aim 90. Up and right at 45° gives 315°, so aim 45. Up and left gives 225°, so
                // aim 135. paint clamps the result on the next frame.
                double tx = x
                                - currentMarble.getCenter().x;
                double ty = y
                                - currentMarble.getCenter().y;
                double ta = 0.0;

                if (tx == 0.0) {
                    if (ty == 0.0) {
                        ta = 0.0;
                    } else if (ty > 0.0) {
                        ta = Math.PI / 2;
                    } else {
                        ta = 3 * Math.PI / 2;
                    }
                } else if (ty == 0.0) {
                    if (tx > 0.0) {
                        ta = 0.0;
                    } else {
                        ta = Math.PI;
                    }
                } else if (tx < 0.0) {
                    ta = MathUtil.atan(ty / tx) + Math.PI;
                } else if (ty < 0.0) {
                    ta = MathUtil.atan(ty / tx) + 2 * Math.PI;
                } else {
                    ta = MathUtil.atan(ty / tx);
                }

                this.aimAngle = 180.0 - (ta * 180.0 / Math.PI - 180.0);

                return;
            }

        }
    }

    /**
     * Aims the same way as a tap, repeated while dragging, without the intro, skip or pause
     * handling.
     */
    public void pointerDragged(int x, int y) {
        if (viewWidth > LOGICAL_WIDTH) {
            x -= (viewWidth - LOGICAL_WIDTH) / 2;
        }

        if (!inMenu && !inHighScores) {
            double tx = x
                            - currentMarble.getCenter().x;
            double ty = y
                            - currentMarble.getCenter().y;

            double ta = 0.0;

            if (tx == 0.0) {
                if (ty == 0.0) {
                    ta = 0.0;
                } else if (ty > 0.0) {
                    ta = Math.PI / 2;
                } else {
                    ta = 3 * Math.PI / 2;
                }
            } else if (ty == 0.0) {
                if (tx > 0.0) {
                    ta = 0.0;
                } else {
                    ta = Math.PI;
                }
            } else if (tx < 0.0) {
                ta = MathUtil.atan(ty / tx) + Math.PI;
            } else if (ty < 0.0) {
                ta = MathUtil.atan(ty / tx) + 2 * Math.PI;
            } else {
                ta = MathUtil.atan(ty / tx);
            }

            this.aimAngle = 180.0 - (ta * 180.0 / Math.PI - 180.0);
        }
    }

    /**
     * Each call makes a new thread. Any earlier thread ends at its next loop check, since thread
     * no longer refers to it.
     */
    public synchronized void start() {
        this.thread = new Thread(this);

        this.thread.start();
    }

    /**
     * run's loop ends after the current frame.
     */
    public synchronized void stop() {
        this.thread = null;
    }

    /**
     * Each frame requests a repaint and waits for paint to finish, then sleeps the rest of
     * FRAME_MS. A 20 ms paint leaves a 12 ms wait, and an overrun only yields. wait needs the lock
     * on this, which is why it sits in a synchronized block. An interrupt ends the loop.
     */
    public void run() {
        Thread me = Thread.currentThread();

        try {
            while (me == this.thread) {
                long frameStart = System.currentTimeMillis();

                this.repaint();
                this.serviceRepaints();

                long elapsed =
                    System.currentTimeMillis() - frameStart;

                if (elapsed < FRAME_MS) {
                    synchronized (this) {
                        this.wait(FRAME_MS - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }

        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Draws text from the bitmap fonts and returns its measured width. Fonts 2 and 3 are aliases
     * for 0 and 1. A first pass measures the string, so style 0 centres it on x, style 1 ends it
     * at x, and other styles start at x. A character outside A-Z, 0-9, '!' and '+' keeps the
     * previous glyph code. A space advances by glyph 0's width without drawing.
     */
    public static int drawText(Graphics dc, String text, int x, int y, int font, int style) {
        int textWidth = 0;
        int charCode = 0;

        int penX = 0;

        if (font == 2) {
            font = 0;
        } else if (font == 3) {
            font = 1;
        }

        int charHeight;

        if (font == 0) {
            charHeight = 19;
        } else {
            charHeight = 11;
        }

        char[] chars = text.toCharArray();

        for (penX = 0; penX < text.length(); penX++) {
            if (chars[penX] == ' ') {
                textWidth += glyphWidths[font][0];
            } else {
                if (chars[penX] >= 65 && chars[penX] <= 90) {
                    charCode = chars[penX] - 65;
                } else if (chars[penX] >= 48 && chars[penX] <= 57) {
                    charCode = 26 + chars[penX] - 48;
                } else if (chars[penX] == 33) {
                    charCode = 36;
                } else if (chars[penX] == 43) {
                    charCode = 37;
                }

                textWidth += glyphWidths[font][charCode];
            }
        }

        if (style == 0) {
            x -= textWidth / 2;
        } else if (style == 1) {
            x -= textWidth;
        }

        int penOffset = 0;

        for (penX = 0; penX < text.length(); penX++) {
            if (chars[penX] == ' ') {
                penOffset += glyphWidths[font][0];
            } else {
                if (chars[penX] >= 65 && chars[penX] <= 90) {
                    charCode = chars[penX] - 65;
                } else if (chars[penX] >= 48 && chars[penX] <= 57) {
                    charCode = 26 + chars[penX] - 48;
                } else if (chars[penX] == 33) {
                    charCode = 36;
                } else if (chars[penX] == 43) {
                    charCode = 37;
                }

                // Font 1 draws a black box one pixel larger behind each glyph. The clip then
                // limits drawing to the glyph's cell while the strip image is shifted left by the
                // glyph's offset. Font 0 glyphs overlap by 2 pixels.
                if (charCode >= 0 && charCode < 38) {
                    if (font == 1) {
                        dc.setColor(0, 0, 0);
                        dc.setClip(x + penOffset - 1, y - 1,
                            glyphWidths[font][charCode] + 1, charHeight);

                        dc.fillRect(x + penOffset - 1, y - 1,
                            glyphWidths[font][charCode] + 1, charHeight);
                    }

                    dc.setClip(x + penOffset, y, glyphWidths[font][charCode],
                        charHeight);

                    dc.drawImage(fontImages[font],
                                 x + penOffset - glyphOffsets[font][charCode],
                                 y, Graphics.LEFT | Graphics.TOP);
                    penOffset += glyphWidths[font][charCode];

                    if (font == 0) {
                        penOffset -= 2;
                    }
                }
            }
        }

        return textWidth;
    }

    /**
     * Writes a game snapshot. Mode and round go out as bytes and score as an int. Pressure, skips,
     * gridOffset, shot count, special queue and both launcher kinds follow as bytes. Then come 162
     * cells, 14 per even row and 13 per odd, as kinds with -1 for empty. Each byte field
     * round-trips only values from -128 to 127. Errors are swallowed.
     */
    public void saveMarbles(DataOutputStream out) {
        try {
            out.writeByte(mode);
            out.writeByte(round);
            out.writeInt(score);
            out.writeByte(pressure);
            out.writeByte(this.skipsLeft);
            // Saves the offset the grid is settling toward, with any pending lift already removed,
            // and changes the live gridOffset the same way.
            if (this.bonusTimer > 0) {
                gridOffset -= this.bonusTimer;
                if (gridOffset < 0) {
                    gridOffset = 0;
                }
            }
            out.writeByte(gridOffset);
            out.writeByte(this.consecutiveShots);
            out.writeByte(this.bonusFlags);
            out.writeByte(currentMarble.kind);
            out.writeByte(nextMarble.kind);

            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 14 - row % 2; col++) {
                    if (this.grid[col][row] != null) {
                        out.writeByte(this.grid[col][row].kind);
                    } else {
                        out.writeByte(-1);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Reads exactly what saveMarbles writes, in the same order. startGame runs first so setLevel
     * rebuilds the round's setup, such as darts targets, walls and colorCount. The stored score,
     * counters, launcher kinds and cells then replace what it set. An error stops reading and
     * keeps whatever had been set up to that point.
     */
    public void loadMarbles(DataInputStream in) {
        try {
            mode = in.readByte();
            round = in.readByte();
            startGame(mode, round);
            score = in.readInt();

            if (mode == 3) {
                this.nextBonusScore = 100 + score / 100 * 100;
            }

            pressure = in.readByte();
            this.displayScore = score;
            this.displayPressure = pressure;
            this.skipsLeft = in.readByte();
            gridOffset = in.readByte();
            this.needsRedraw = false;
            this.consecutiveShots = in.readByte();
            this.bonusFlags = in.readByte();
            currentMarble.kind = in.readByte();
            nextMarble.kind = in.readByte();

            for (int row = 0; row < 12; row++) {
                for (int col = 0; col < 14 - row % 2; col++) {
                    byte kind = in.readByte();

                    if (kind != -1) {
                        this.grid[col][row] = new Creature(col, row, kind);
                    } else {
                        this.grid[col][row] = null;
                    }
                }
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Stores everything in record 1 of "mmstate": the player name as UTF, the high-score table, a
     * flag, and the snapshot when the flag is 1. Mode 4 never stores a snapshot. An empty store,
     * shown by getNextRecordID() returning 1, gets the record added; otherwise record 1 is
     * overwritten. Failures are ignored.
     */
    public void saveGame() {
        DataOutputStream dataOut = null;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("mmstate", true);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(this.playerName);
            highScoreTable.writeScores(dataOut);
            if (mode == 4) {
                this.hasSavedGame = 0;
            }
            dataOut.writeInt(this.hasSavedGame);

            if (this.hasSavedGame == 1) {
                this.saveMarbles(dataOut);
            }

            dataOut.close();
            dataOut = null;
            byte[] data = byteOut.toByteArray();

            if (store.getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();

        } catch (Exception ex) {

        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                    dataOut = null;
                } catch (Exception ignored) {

                }
            }

        }

    }

    /**
     * Reads the layout that saveGame writes. Returns 1 when the store is empty or reading fails,
     * and 0 after a full read; an empty store changes nothing. hasSavedGame ends up 1 only if the
     * stored flag says a snapshot follows.
     */
    public int loadGame() {
        RecordStore store = null;
        DataInputStream dataIn = null;

        try {
            store = RecordStore.openRecordStore("mmstate", true);

            if (store.getNextRecordID() == 1) {
                store.closeRecordStore();

                return 1;
            } else {
                byte[] data = store.getRecord(1);
                dataIn = new DataInputStream(new ByteArrayInputStream(data));
                this.playerName = dataIn.readUTF();
                highScoreTable.readScores(dataIn);
                this.hasSavedGame = dataIn.readInt();

                if (this.hasSavedGame == 1) {
                    this.loadMarbles(dataIn);
                }

                dataIn.close();
                dataIn = null;
                store.closeRecordStore();
                store = null;
                data = null;

                return 0;
            }
        } catch (Exception ex) {


            return 1;
        }
    }
}
