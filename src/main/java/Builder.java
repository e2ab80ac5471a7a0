/*
 * Runs a falling-block match game on a static board: level bytes from four arrays become CodeLabel
 * blocks in a grid of rows by eight columns, and tick() advances them each frame, emitting and
 * removing scheduled blocks, answering the event bits that signal() collects, closing gaps and
 * checking the goal. step() turns keys into moves, throws and pulls during play, while
 * handleKeys() drives the menus through setScreen(), choose() and back(), which switch
 * MainCanvas.state between 4 for play and 5 for menus. Effects live in two parallel vectors that
 * are always grown and shrunk together. All state is static, so initialize() must run after the
 * layout sizes are set and before any level is entered.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game: the board and its blocks, the player, rounds, effects, levels, menus and text.
 */
public class Builder {

    // level codes
    public static final int TITLE = 14;
    /**
     * These codes are also what levelData() switches on: TRIAL, PUZZLE, TUTORIAL and ADVENTURE map
     * to their arrays, and TITLE or any other code maps to null.
     */
    public static final int TRIAL = 15;
    public static final int PUZZLE = 16;
    public static final int TUTORIAL = 17;
    public static final int ADVENTURE = 20;

    // screens
    public static final int MAIN_MENU = 1;
    /**
     * Values of screenMode, where 127 means no screen; HELP shares 20 with ADVENTURE, but the two
     * are compared against different fields.
     */
    private static final int LEVEL_LIST = 2;
    public static final int PAUSE_MENU = 3;
    private static final int TUTORIAL_LIST = 4;
    private static final int TUTORIAL_PAGE = 5;
    private static final int RESULT = 6;
    public static final int HELP = 20;

    /** One level: columns, carried type, carried count, goal, then rows of 8 cells. */
    private static final int LEVEL_SIZE = 52;
    /**
     * A record is 4 header bytes plus 6 * 8 = 48 cells, 52 in all; the cell at (col, row) sits at
     * offset + 4 + row * 8 + col.
     */
    private static final int DATA_ROWS = 6;
    private static final int DATA_COLS = 8;

    /** The tracks that the tutorial list offers, and the help tracks. */
    private static final int[] TUTORIAL_TRACKS = {0, 1, 2, 3, 4, 5, 6, 7, 10};
    private static final int[] HELP_TRACKS = {8, 9, 11, 12, 13};

    /** Texts of the main menu's first items. */
    private static final int[] MAIN_TEXTS = {1, 2, 4, 6};

    /** Block states that mean it is moving or in the middle of a link. */
    private static final long BUSY = 1L | 2L | 0x80L | 0x100L | 0x200L | 0x2000L | 0x8000L | 0x40000L | 0x80000L | 0x200000L;

    // sizes set by MainCanvas.layout()
    public static int rowPadding, rowCount, cellHeight, cellWidth, borderWidth, maxX, bottomLimit, topLimit;
    public static int margin, gap, cols, boardSize, stepSize, hudY, hudTop, hudHeight, hudRight, hudLeft;
    public static int hudWidth, hudBottom, hudMargin, hudFill, hudSpan, hudEdge, hudGap;
    public static int boardCols, boardRows, cellFit, boardTop, boardLeft;

    // level data, each sized to its file
    public static byte[] adventures = new byte[60 * LEVEL_SIZE];
    /**
     * Each array holds whole 52-byte records, so levelCount() divides its length by 52: 60
     * adventure, 20 puzzle, 24 trial and 14 tutorial levels.
     */
    public static byte[] puzzles = new byte[20 * LEVEL_SIZE];
    public static byte[] timeTrials = new byte[24 * LEVEL_SIZE];
    public static byte[] tutorials = new byte[14 * LEVEL_SIZE];

    // progress, saved by MainCanvas
    public static byte currentLevel = 127;
    /**
     * stage is index / 20 for adventures, so levels 0-19, 20-39 and 40-59 give stages 0, 1 and 2;
     * paint() picks the background by it and enterLevel() sets the bonus to stage * 10.
     */
    public static byte stage;
    public static byte keys;
    public static byte ammo;
    public static int gems;
    public static int health;
    public static int lives;
    /**
     * An index is unlocked while it is at most its counter; a win raises the counter to index + 1,
     * so winning level 4 opens level 5 and level 0 is open from the start.
     */
    public static byte unlockedLevels;
    public static byte unlockedPuzzles;
    public static byte unlockedTrials;
    /**
     * Best trial time in frames, 0 meaning none yet; finishLevel keeps the smaller time, and
     * isCleared treats any nonzero time as cleared.
     */
    public static final int[] levelTimes = new int[24];
    public static final boolean[] levelsCleared = new boolean[60];

    // the board: row 0 at the top, blocks hang from it
    public static CodeLabel[][] grid;
    /**
     * grid[row][col] always has DATA_COLS columns; only the first columnCount are played, and row
     * 0 is the top.
     */
    public static Player player;
    /**
     * cellSize comes from the layout's cellHeight and halfCell is its half; rowY() adds them to
     * fieldTop to find a row's centre.
     */
    public static int cellSize;
    /**
     * Set from the level record's first byte; it bounds isInGrid(), the player's moves and most
     * board loops.
     */
    public static int columnCount;
    public static int fieldTop;
    public static int halfCell;
    public static int labelOffset;
    public static short topY;

    /** What moves off the board: thrown and pulled blocks, reward items. */
    private static final Vector entities = new Vector();

    // the round
    public static int phase = 127;
    /**
     * Bits raised by signal(); tick() answers them after the updates and clears them at its end,
     * and nonzero events count as busy for checkGoal.
     */
    public static int events;
    /**
     * Recounted every tick as the blocks still carrying state 0x100 after their update; a queued
     * match waits until this reaches 0.
     */
    public static int pendingCount;
    /**
     * Counts frames while phase is 3; formatTime() reads it at 20 frames a second.
     */
    public static int roundTimer;
    public static int score;
    public static int bonus;
    /**
     * Counts down by one per tick until 0; beginRound() zeroes it.
     */
    public static int comboTimer;
    public static int clearedCount;
    /**
     * Read from the record's fourth byte; at 0 or below a non-puzzle level is won, while a puzzle
     * with blocks left is lost. The HUD shows it clamped at 0.
     */
    public static int goalCount;

    /** The match waiting for its reward: size, states and place. */
    private static int matchCount;
    /**
     * OR of the states of every queued block; releaseReward() reads its reward bits and bit
     * 0x1000000 to choose the item.
     */
    private static long matchState;
    /**
     * Where the first queued block stood; the reward item starts here.
     */
    private static int matchX;
    private static int matchY;

    // levels and menus
    public static int levelType;
    /**
     * 5 during a level, 3 during a tutorial and 0 after a reset; 3 hides the goal in the HUD,
     * skips checkGoal and the text for event 2048, and shows the left soft key.
     */
    public static int kind;
    public static int mode;
    public static int screenMode = 127;
    public static int selection;
    public static int menuMode;
    /**
     * True from setScreen until back() resumes play or enterLevel starts a level; while true,
     * tick() runs nothing unless phase is 127.
     */
    public static boolean menuOpen;
    /**
     * Restarted by setScreen and raised by animate(); paintOverlay switches the highlight colour
     * every 8 counts by testing bit 8.
     */
    public static int pauseTimer;
    /**
     * saveLevel() stores the level type and, for tutorials, the current track instead of the level
     * index.
     */
    public static int savedLevelType;
    public static int savedLevel;
    /**
     * A text shown after the open balloon; step() opens it when fire dismisses the balloon, then
     * resets this to -1.
     */
    public static int nextText = -1;
    /**
     * Set by showBalloon(); tick() lifts it once no balloon is open and the auto pause is off.
     */
    public static boolean paused;
    public static boolean pausedAuto;

    /**
     * The level type that LEVEL_LIST shows, set by main menu items 0 to 2.
     */
    private static int listType;
    /**
     * The screenMode under the pause menu; back() restores it when play resumes.
     */
    private static int resumeMode;
    private static int pageText;
    /**
     * Result of the last finishLevel; the result screen's texts and its first choice read it.
     */
    private static boolean won;

    /** The text shown in a balloon, -1 for none. */
    private static int balloon = -1;

    /** Effects: each an int[] {anim, kind, life, x, y, vx, vy, ax, ay, block type or -2 for a line of text} and a text. */
    private static final Vector effects = new Vector();
    /**
     * Index i here and in effects belong to one effect, so addEffect, updateEffects and
     * resetSprites change both together; a null text means the effect is a sprite.
     */
    private static final Vector effectTexts = new Vector();

    // text
    public static String fontPath = "/f";
    public static int fontsReady;
    /**
     * drawText() draws on this Graphics, not on one passed in, so it must be set before any text
     * is drawn.
     */
    public static Graphics graphics;
    public static String[] creditLines;
    private static Font[] fonts;
    private static int[] fontColors;

    // ----------------------------------------------------------------------
    // start

    /**
     * Clears the progress kept here and the sound option.
     */
    public static void reset() {
        // Only the times and cleared flags are cleared; the unlock counters keep their values.
        // Sound is turned on and sound 0 starts.
        for (int i = 0; i < levelTimes.length; i++) {
            levelTimes[i] = 0;
        }

        for (int i = 0; i < levelsCleared.length; i++) {
            levelsCleared[i] = false;
        }

        MainCanvas.musicEnabled = true;
        MainCanvas.soundOn = true;
        MainCanvas.playSound(0);
    }

    /**
     * Copies layout sizes into the board's sizes, builds a grid of rowCount rows by 8 columns and
     * a new Player, and aligns soundOn with musicEnabled.
     */
    public static void initialize() {
        cellSize = cellHeight;
        fieldTop = MainCanvas.rowHeight;
        halfCell = cellSize / 2;
        topY = Player.groundY;
        labelOffset = 20;
        CodeLabel.chainSpeed = 4;
        CodeLabel.fallSpeed = 6;
        CodeLabel.itemFallSpeed = 6;
        MainCanvas.soundOn = MainCanvas.musicEnabled;
        // Rows come from the layout; columns are fixed at 8 for every level.
        grid = new CodeLabel[rowCount][DATA_COLS];
        player = new Player();
    }

    // ----------------------------------------------------------------------
    // board

    private static int columnX(int col) {
        // Centres columnCount columns on centerX: with 5 columns and cellWidth 20, column 0 is at
        // centerX + (0 - 5 + 1) * 20 / 2 = centerX - 40, and column 4 at centerX + 40.
        return MainCanvas.centerX + (2 * col - columnCount + 1) * cellWidth / 2;
    }

    private static int rowY(int row) {
        // With fieldTop 20 and cellSize 16, row 2's centre is at 20 + 8 + 2 * 16 = 60.
        return fieldTop + halfCell + row * cellSize;
    }

    public static boolean isInGrid(int col, int row) {
        // Columns are bounded by columnCount, not the grid's 8, so a cell in an unplayed column
        // counts as off the board.
        return col >= 0 && col < columnCount && row >= 0 && row < grid.length;
    }

    public static CodeLabel blockAt(int col, int row) {
        return isInGrid(col, row) ? grid[row][col] : null;
    }

    /* @return the lowest block of a column, or null */
    public static CodeLabel lowestInColumn(int col) {
        // Scans from the bottom row up, so the first block found is the lowest, the one a pull
        // takes and the one a throw lands below.
        for (int row = grid.length - 1; row >= 0; row--) {
            if (blockAt(col, row) != null) {
                return grid[row][col];
            }
        }

        return null;
    }

    public static void placeOnGrid(CodeLabel b) {
        // A block whose row is off the board, such as the -1 that pull() sets, is not stored.
        if (isInGrid(b.col, b.row)) {
            grid[b.row][b.col] = b;
        }
    }

    public static void removeEntity(Node e) {
        entities.removeElement(e);
    }

    public static void resetBoard() {
        // Clears all 8 columns whatever columnCount is, empties entities and the waiting match,
        // and sets phase 127, under which tick() runs even with a menu open.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < DATA_COLS; col++) {
                grid[row][col] = null;
            }
        }

        entities.removeAllElements();
        phase = 127;
        events = 0;
        pendingCount = 0;
        matchCount = 0;
        matchState = 0;
    }

    /**
     * Lets a level's blocks come in from above the screen.
     */
    private static void loadBoard(byte[] data, int off) {
        // Only the first columnCount cells of each of the 6 rows are read; each block starts a
        // whole board height above its place, at rowY(row) - cellSize * grid.length, and falls to
        // rowY(row).
        for (int row = 0; row < DATA_ROWS; row++) {
            for (int col = 0; col < columnCount; col++) {
                // Low 4 bits are type plus one, 0 meaning empty; bits 0x30 give the reward number
                // and bit 0x40 adds state 0x1000000. Cell 0x53 gives type 2, state 2 | 0x1000000
                // and reward 1.
                int cell = data[off + 4 + row * DATA_COLS + col];

                if ((cell & 15) != 0) {
                    CodeLabel b = new CodeLabel(0, (cell & 15) - 1, 2 | ((cell & 0x40) != 0 ? 0x1000000 : 0), 21,
                            columnX(col), rowY(row) - cellSize * grid.length, columnX(col), rowY(row), col, row,
                            CodeLabel.fallSpeed);

                    if ((cell & 0x30) != 0) {
                        // carries a reward: 1, 2, 3 give the states 0x10000000, 0x20000000, 0x40000000
                        b.markIfFree(0x8000000L << ((cell >> 4) & 3));
                    }

                    grid[row][col] = b;
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // round

    public static void beginRound() {
        // Clears the combo, the cleared count and any waiting match; score and board stay.
        comboTimer = 0;
        clearedCount = 0;
        matchCount = 0;
        matchState = 0;
    }

    public static void signal(int bits) {
        // Bits accumulate until the end of the running tick, so a signal raised during the updates
        // is answered in the same frame.
        events |= bits;
    }

    /**
     * An emitted block joins the match that releases a reward item once all of it is emitted.
     */
    public static void queueMatch(CodeLabel b) {
        // Only the first block of a match sets the place, because matchCount is 0 only then.
        if (matchCount == 0) {
            // the reward falls where the match began
            matchX = b.x;
            matchY = b.y;
        }

        // Each call counts one block; answerEvents adds heldCount - 1 more for a stack.
        matchCount++;
        matchState |= b.state;
    }

    /**
     * Runs a frame of the board: moves everything, emits, removes, answers the events.
     */
    public static void tick() {
        // While the auto pause mirrored here is on, paused stays set and frames run one at a time.
        pausedAuto = MainCanvas.zeroToggle;

        if (paused && balloon < 0 && !pausedAuto) {
            paused = false;
        }

        // single step: key 1 runs one frame; nothing runs under an open menu
        if (menuOpen && phase != 127 || paused && (balloon >= 0 || MainCanvas.pendingKey != 6 || MainCanvas.lastKey == 6)) {
            return;
        }

        // The loop runs over this copy, so changes to the grid or entities during it do not alter
        // which blocks are visited this frame.
        Vector all = new Vector();

        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < DATA_COLS; col++) {
                if (grid[row][col] != null) {
                    all.addElement(grid[row][col]);
                }
            }
        }

        for (int i = 0; i < entities.size(); i++) {
            all.addElement(entities.elementAt(i));
        }

        // The carried values before the updates; a difference afterwards means something was
        // caught.
        byte carriedType = player.carriedType;
        int carriedCount = player.carriedCount;
        // Anything off the board in flight already makes the frame busy.
        boolean busy = !entities.isEmpty();
        pendingCount = 0;

        for (int i = 0; i < all.size(); i++) {
            CodeLabel b = (CodeLabel) all.elementAt(i);
            b.update();

            // A block whose 0x100 state has waited out its delay is emitted, and a kind 0 block of
            // type 4 also schedules its neighbours through explode(); a 0x200 block is removed the
            // same way.
            if ((b.state & 0x100L) != 0L && b.delay <= 0) {
                b.emit();

                if (b.kind == 0 && b.type == 4) {
                    explode(b);
                }
            } else if ((b.state & 0x200L) != 0L && b.delay <= 0) {
                b.remove();
            }

            // Counted after the emit step, so only blocks whose 0x100 bit survives this frame keep
            // a queued match waiting.
            if ((b.state & 0x100L) != 0L) {
                pendingCount++;
            }

            // Any bit of BUSY or a held stack keeps the frame busy, which stops checkGoal from
            // ending the level or reloading the board.
            busy |= (b.state & BUSY) != 0L || b.isHeld();
        }

        // a caught item refilled what is carried: throws are items now
        if (player.carriedType != carriedType || player.carriedCount > carriedCount) {
            player.flags |= 0x100L;
        }

        // updateEffects() may call catchBlock(), which sets the carried values and flag 0x100
        // itself.
        player.update();
        updateEffects();

        // a match that answerEvents queues waits for the next count of its scheduled blocks
        if (matchCount > 0 && pendingCount == 0) {
            releaseReward();
        }

        answerEvents();
        // closeGaps runs after answerEvents, so rows settled by event 4 move up in the same frame.
        closeGaps();

        if (comboTimer > 0) {
            comboTimer--;
        }

        // Time and the goal run only in phase 3; enterLevel leaves the phase at 2.
        if (phase == 3) {
            roundTimer++;
            // Pending events count as busy, so a frame that raised any event cannot end the level.
            checkGoal(busy || events != 0);
        }

        // Cleared last, so bits raised after this tick wait for the next one.
        events = 0;
    }

    private static void answerEvents() {
        if ((events & 4) != 0) {
            // pushed-up blocks settled: they take the rows they reached
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < columnCount; col++) {
                    CodeLabel b = grid[row][col];

                    if (b != null && (b.state & 0x80000L) != 0L) {
                        b.state &= ~0x80000L;
                        // Bit 0x80000 is cleared first, so a block placed into a later row is not
                        // handled twice, and the old cell is emptied so the block is not kept in
                        // two places.
                        grid[row][col] = null;
                        // Rounds y to the nearest row: with rowY(0) 28 and cellSize 16, y 62 gives
                        // (62 - 28 + 8) / 16 = 2.
                        b.row = (byte) ((b.y - rowY(0) + cellSize / 2) / cellSize);
                        placeOnGrid(b);
                    }
                }
            }
        }

        if ((events & (8 | 0x20)) != 0) {
            // complete stacks clear with all of their kind around them
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < columnCount; col++) {
                    CodeLabel b = grid[row][col];

                    // Blocks already in state 0x80 or 0x8000 are skipped, so a stack is queued
                    // only once.
                    if (b != null && b.isHeld() && b.isActive() && (b.state & (0x80L | 0x8000L)) == 0L) {
                        queueMatch(b);
                        // With queueMatch's one, a stack of heldCount 4 adds 4 to matchCount,
                        // which picks a larger reward in releaseReward.
                        matchCount += b.heldCount - 1;
                        b.propagate(b.type, 0, true);
                    }
                }
            }
        }

        if ((events & 0x40) != 0) {
            // a fused block's time ran out
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < columnCount; col++) {
                    CodeLabel b = grid[row][col];

                    // Only blocks with state 0x1000000 whose timer has reached 0 are scheduled
                    // now.
                    if (b != null && (b.state & 0x1000000L) != 0L && b.timer == 0) {
                        b.scheduleNow();
                    }
                }
            }
        }

        // Shows text 21 floating from the screen centre; effect positions are in 256ths of a
        // pixel, hence the shifts.
        if ((events & 2048) != 0 && kind != 3) {
            MainCanvas.clearText();
            MainCanvas.appendTextIndex(21);
            spawnText(2, 3, MainCanvas.centerX << 8, MainCanvas.centerY << 8);
        }
    }

    /**
     * A bomb (events 0x10) takes the blocks around it along when it is emitted.
     */
    private static void explode(CodeLabel bomb) {
        // A bomb off the board takes nothing. Otherwise every block in the 3x3 square, the bomb
        // included, is scheduled with 3; blockAt() returns null past the edges.
        if (!isInGrid(bomb.col, bomb.row)) {
            return;
        }

        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                CodeLabel b = blockAt(bomb.col + i, bomb.row + j);

                if (b != null) {
                    b.schedule(3);
                }
            }
        }
    }

    /**
     * Blocks below a gap move up, and resting blocks move to their row.
     */
    private static void closeGaps() {
        // Rows are walked top down and a block moves into a row already passed, so each block
        // rises at most one row a frame: a two-row gap closes over two frames.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < columnCount; col++) {
                CodeLabel b = grid[row][col];

                // Inactive blocks and blocks busy with anything but bit 1 stay put; a block
                // already rising on bit 1 may still move up another row.
                if (b == null || !b.isActive() || (b.state & (BUSY & ~1L)) != 0L) {
                    continue;
                }

                if (row > 0 && grid[row - 1][col] == null) {
                    grid[row][col] = null;
                    b.row--;
                    placeOnGrid(b);
                }

                // A block off its row's y gets that target and chainSpeed, with bit 1 when it must
                // move to a smaller y and bit 2 when it must move down.
                if (b.y != rowY(b.row)) {
                    b.targetY = (short) rowY(b.row);
                    b.speed = CodeLabel.chainSpeed;
                    b.state |= b.y > b.targetY ? 1L : 2L;
                }
            }
        }
    }

    private static void releaseReward() {
        // Reward bits 0x10000000, 0x20000000 and 0x40000000 give types 0, 1 and 2, checked in that
        // order; then a single 0x1000000 block gives 6; otherwise 1 or 2 blocks give 3, 3 give 4,
        // 4 give 5, and 5 or more give 7.
        int type;

        if ((matchState & 0x10000000L) != 0L) {
            type = 0;
        } else if ((matchState & 0x20000000L) != 0L) {
            type = 1;
        } else if ((matchState & 0x40000000L) != 0L) {
            type = 2;
        } else if ((matchState & 0x1000000L) != 0L && matchCount == 1) {
            // a lone fused block: the skull
            type = 6;
        } else if (matchCount >= 5) {
            type = 7;
        } else {
            type = Math.max(3, matchCount + 1);
        }

        // Added to entities, so tick() updates it with the off-board blocks and it keeps the frame
        // busy while there.
        CodeLabel item = new CodeLabel(1, type, 1 | 0x4000000, 30, matchX, matchY, matchX, 0, 0, -1, 6);
        // heldCount is a byte, so a match of 200 blocks stores 127.
        item.heldCount = (byte) Math.min(matchCount, 127);
        entities.addElement(item);
        matchCount = 0;
        matchState = 0;
    }

    private static void checkGoal(boolean busy) {
        // Tutorials have no goal.
        if (kind == 3) {
            return;
        }

        // empty means no block in any played cell; full means an active block in the bottom row,
        // which loses the level.
        boolean empty = true;
        boolean full = false;

        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < columnCount; col++) {
                empty &= grid[row][col] == null;
                full |= row == grid.length - 1 && grid[row][col] != null && grid[row][col].isActive();
            }
        }

        // A puzzle is won only when the board empties with nothing in flight, and lost when the
        // bottom row fills or the goal runs out with blocks left.
        if (levelType == PUZZLE) {
            if (empty && !busy) {
                finishLevel(true);
            } else if (full || goalCount <= 0 && !empty && !busy) {
                finishLevel(false);
            }
        } else if (goalCount <= 0) {
            finishLevel(true);
        } else if (full) {
            finishLevel(false);
        } else if (empty && !busy) {
            // more blocks come in until the goal is reached
            loadBoard(levelData(levelType), currentLevel * LEVEL_SIZE);
        }
    }

    private static void finishLevel(boolean win) {
        // currentLevel indexes the arrays of the current levelType.
        int i = currentLevel;
        won = win;

        if (win) {
            MainCanvas.playSound(3);

            if (levelType == ADVENTURE) {
                levelsCleared[i] = true;
                unlockedLevels = (byte) Math.max(unlockedLevels, i + 1);
            } else if (levelType == PUZZLE) {
                unlockedPuzzles = (byte) Math.max(unlockedPuzzles, i + 1);
            } else if (levelType == TRIAL) {
                // A trial time replaces the stored one only when none exists or it is faster.
                if (levelTimes[i] == 0 || roundTimer < levelTimes[i]) {
                    levelTimes[i] = roundTimer;
                }

                unlockedTrials = (byte) Math.max(unlockedTrials, i + 1);
            }

            // Saved before the credits check, so the last adventure's clear is kept.
            MainCanvas.writeSaveData();

            // Winning level 59, the last of 60, starts the credits instead of the result screen.
            if (levelType == ADVENTURE && i == levelsCleared.length - 1) {
                MainCanvas.instance.startCredits();
                return;
            }
        } else {
            MainCanvas.playSound(4);
        }

        setScreen(RESULT);
    }

    // ----------------------------------------------------------------------
    // player

    /**
     * Level input: move, throw up, pull down, pause.
     */
    public static void step(boolean held) {
        // A running script supplies the key instead of the keypad.
        int key = MainCanvas.scriptActive ? MainCanvas.scriptKey : MainCanvas.pendingKey;

        if (levelType == TITLE) {
            // back from help that was opened on the title
            setScreen(MAIN_MENU);
            return;
        }

        // While a balloon is open only a fresh key 1 counts: it closes the balloon and opens any
        // queued text.
        if (balloon >= 0) {
            if (MainCanvas.pendingKey == 1 && !held) {
                balloon = -1;
                paused = false;

                if (nextText >= 0) {
                    showBalloon(nextText, 0);
                    nextText = -1;
                }
            }

            return;
        }

        // Held keys do nothing unless a script drives the input.
        if (paused || held && !MainCanvas.scriptActive) {
            return;
        }

        // Key 14 pauses; 5 and 3 move within the played columns; 2 throws and 1 pulls, both only
        // in phase 3, and a throw only with something carried.
        if (key == 14) {
            setScreen(PAUSE_MENU);
        } else if (key == 5 && player.col > 0) {
            player.col--;
        } else if (key == 3 && player.col < columnCount - 1) {
            player.col++;
        } else if (key == 2 && phase == 3 && player.carriedCount > 0) {
            throwBlock();
        } else if (key == 1 && phase == 3) {
            pull();
        }

        // moveX is reset on every step, even when the column did not change.
        player.moveX = (short) columnX(player.col);
    }

    private static void throwBlock() {
        // The throw targets the cell below the column's lowest block, or row 0 in an empty column:
        // with the lowest at row 3 it aims for row 4.
        CodeLabel lowest = lowestInColumn(player.col);
        int row = lowest == null ? 0 : lowest.row + 1;
        // Flag 0x100 makes the throw kind 1 with base 30 instead of kind 0 with base 21, the same
        // bases the HUD uses for the carried sprite.
        int itemKind = (player.flags & 0x100L) != 0L ? 1 : 0;

        entities.addElement(new CodeLabel(itemKind, player.carriedType, 0x2000, itemKind == 1 ? 30 : 21, player.x,
                player.y - cellSize, player.x, rowY(row), player.col, row, 8));
        // step() only throws with carriedCount above 0, so it cannot go below 0 here.
        player.carriedCount--;
        player.setSlot(1);
        player.delay = 4;
        MainCanvas.playSound(8);
    }

    /**
     * The lowest block of the player's column falls down into the player's hands.
     */
    private static void pull() {
        // Only an idle, active kind 0 block is pulled; items and moving blocks stay.
        CodeLabel b = lowestInColumn(player.col);

        if (b == null || b.kind != 0 || !b.isActive() || (b.state & BUSY) != 0L) {
            return;
        }

        // Row -1 keeps placeOnGrid from storing it again, and as an entity tick() still updates
        // and draws it.
        grid[b.row][b.col] = null;
        b.row = -1;
        b.state |= 0x200000L;
        b.speed = CodeLabel.fallSpeed;
        entities.addElement(b);
        MainCanvas.playSound(9);
    }

    /**
     * A pulled block reached the player.
     */
    private static void catchBlock(int type) {
        // The same type adds one, capped at 127, but only when blocks rather than items are
        // carried; otherwise the count restarts at 1 with the new type. Carrying 2 of type 1,
        // catching type 1 gives 3, and catching type 2 gives 1 of type 2.
        if ((player.flags & 0x100L) == 0L && player.carriedType == type && player.carriedCount > 0) {
            player.carriedCount = Math.min(player.carriedCount + 1, 127);
        } else {
            player.carriedType = (byte) type;
            player.carriedCount = 1;
            player.flags &= ~0x100L;
        }

        player.state |= 0x80L;
        player.delay = 9;
    }

    // ----------------------------------------------------------------------
    // effects

    private static void addEffect(int anim, int kind, int life, int x, int y, int vx, int vy, int ax, int ay,
                                  int type, String text) {
        // Both vectors grow together so the text at index i belongs to the effect at i.
        effects.addElement(new int[]{anim, kind, life, x, y, vx, vy, ax, ay, type});
        effectTexts.addElement(text);
    }

    /**
     * Kind 3 shows the value floating up, kind 0 plays the animation once, kind 1 lasts a frame.
     */
    public static void spawnEffect(int anim, int kind, int x, int y, int value) {
        // Kind 3 rises 128 per frame, half a pixel in 256ths, for 20 frames: 10 pixels in all.
        addEffect(anim, kind, effectLife(anim, kind), x, y, 0, kind == 3 ? -128 : 0, 0, 0, -1,
                kind == 3 ? String.valueOf(value) : null);
    }

    public static void spawnEffect(int anim, int kind, int x, int y) {
        addEffect(anim, kind, effectLife(anim, kind), x, y, 0, kind == 3 ? -128 : 0, 0, 0, -1, null);
    }

    /**
     * A block thrown in an arc for the given frames; a pulled block's arc ends in the player's hands.
     */
    public static void spawnBurst(int anim, int kind, int frames, int x, int y, int vx, int vy, int ax, int ay,
                                  int type, int extra) {
        // A type of 0 or more is caught by catchBlock when the burst ends; type -1 makes it a
        // plain animation.
        addEffect(anim, kind, frames, x, y, vx, vy, ax, ay, type, null);
    }

    /**
     * A line of text from MainCanvas.textBuffer floating up.
     */
    public static void spawnText(int id, int kind, int x, int y) {
        // The buffer's current text is kept, and type -2 makes paint use the large font and keeps
        // catchBlock from running.
        addEffect(id, kind, 40, x, y, 0, -128, 0, 0, -2, MainCanvas.textBuffer.toString());
    }

    private static int effectLife(int anim, int kind) {
        // Kind 3 lasts 20 frames, kind 1 a single frame, and any other kind as many frames as its
        // animation has.
        return kind == 3 ? 20 : kind == 1 ? 1 : MainCanvas.animData[anim].length;
    }

    public static void resetSprites() {
        // Also closes the balloon and lifts the pause.
        effects.removeAllElements();
        effectTexts.removeAllElements();
        balloon = -1;
        paused = false;
    }

    private static void updateEffects() {
        // Walks from the end so removing index i does not shift effects not yet visited; position
        // gains velocity, then velocity gains acceleration, all in 256ths.
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] e = (int[]) effects.elementAt(i);
            e[3] += e[5];
            e[4] += e[6];
            e[5] += e[7];
            e[6] += e[8];

            // An effect leaves when its life reaches 0, and a block type of 0 or more is then
            // caught.
            if (--e[2] <= 0) {
                effects.removeElementAt(i);
                effectTexts.removeElementAt(i);

                if (e[9] >= 0) {
                    catchBlock(e[9]);
                }
            }
        }
    }

    /**
     * Shows a text in a balloon; the game waits until fire is pressed.
     */
    public static void showBalloon(int textId, int unused) {
        // Only the text and the pause are set; play stays stopped until step() or handleKeys()
        // closes it.
        balloon = textId;
        paused = true;
    }

    // ----------------------------------------------------------------------
    // levels

    private static byte[] levelData(int type) {
        // TITLE gives null, which enterLevel treats as the title scene.
        switch (type) {
            case ADVENTURE:
                return adventures;
            case PUZZLE:
                return puzzles;
            case TRIAL:
                return timeTrials;
            case TUTORIAL:
                return tutorials;
            default:
                return null;
        }
    }

    private static int levelCount(int type) {
        // Needs one of the four level types; any other code has no array.
        return levelData(type).length / LEVEL_SIZE;
    }

    /**
     * Starts a level, or shows the title with no board (level code 14).
     */
    public static void enterLevel(int type, int index, int columns) {
        byte[] data = levelData(type);

        // In demo mode only index 0 is allowed outside tutorials; text textEnd is shown instead.
        if (data != null && type != TUTORIAL && index > 0 && MainCanvas.demoMode) {
            // the demo version plays the first level of each mode only
            showBalloon(MainCanvas.textEnd, 0);
            return;
        }

        if (type == TUTORIAL && screenMode == HELP && MainCanvas.scriptActive) {
            // a help track ended: back to the level
            MainCanvas.nextTrack();
            return;
        }

        // Effects, board and menus reset before the null check, so the title gets an empty scene.
        resetSprites();
        resetBoard();
        levelType = type;
        columnCount = columns;
        kind = 0;
        menuMode = 0;
        menuOpen = false;

        if (data == null) {
            MainCanvas.playSound(0);
            return;
        }

        // The record starts at index * 52; its header overrides the columns argument and sets
        // carried type, carried count and goal.
        int off = index * LEVEL_SIZE;
        columnCount = data[off];
        player.carriedType = data[off + 1];
        player.carriedCount = data[off + 2];
        player.flags &= ~0x100L;
        // The player starts in the middle: column 2 of 5, column 3 of 6.
        player.col = (byte) (columnCount / 2);
        player.x = player.moveX = (short) columnX(player.col);
        player.y = player.moveY = topY;
        goalCount = data[off + 3];
        score = 0;
        roundTimer = 0;

        // Tutorials leave currentLevel and screenMode alone, so the level a help track interrupts
        // stays recorded.
        if (type != TUTORIAL) {
            currentLevel = (byte) index;
            screenMode = 127;
        }

        if (type == ADVENTURE) {
            stage = (byte) (index / 20);
        }

        // Adventure stage 2 starts with a bonus of 20.
        bonus = type == ADVENTURE ? stage * 10 : 0;

        loadBoard(data, off);
        phase = 2;
        // MainCanvas.state 4 is the value back() also sets when play resumes, and 5 is the one
        // setScreen sets.
        kind = type == TUTORIAL ? 3 : 5;
        MainCanvas.stopSounds();
        MainCanvas.state = 4;
    }

    private static boolean isUnlocked(int type, int index) {
        // Any type other than adventure or puzzle uses the trial counter.
        return index <= (type == ADVENTURE ? unlockedLevels : type == PUZZLE ? unlockedPuzzles : unlockedTrials);
    }

    private static boolean isCleared(int type, int index) {
        // A puzzle counts as cleared below its unlock counter, since each win raises it; a trial
        // by a stored time.
        return type == ADVENTURE ? levelsCleared[index] : type == PUZZLE ? index < unlockedPuzzles : levelTimes[index] > 0;
    }

    /**
     * Remembers the level, then plays a help track that returns to it.
     */
    private static void startHelp(int track) {
        // screenMode becomes HELP only after enterLevel, and the script then starts with
        // scriptActive cleared.
        saveLevel();
        enterLevel(TUTORIAL, track, 0);
        screenMode = HELP;
        MainCanvas.scriptActive = false;
        MainCanvas.startScript(track);
    }

    private static int helpTrack() {
        // Starts at 9 for puzzles, 13 for trials and 8 otherwise; a cell carrying reward 3 or 2
        // sets 11 or 12, and the last such cell of the record decides.
        int track = levelType == PUZZLE ? 9 : levelType == TRIAL ? 13 : 8;
        int off = currentLevel * LEVEL_SIZE + 4;

        for (int i = 0; i < DATA_ROWS * DATA_COLS; i++) {
            int gift = (levelData(levelType)[off + i] >> 4) & 3;

            if (gift == 3) {
                track = 11;
            } else if (gift == 2) {
                track = 12;
            }
        }

        return track;
    }

    // ----------------------------------------------------------------------
    // menus

    public static void setScreen(int id) {
        // resumeMode keeps the screen under the pause menu; opening the pause menu over itself
        // keeps the first one.
        if (id == PAUSE_MENU && screenMode != PAUSE_MENU) {
            resumeMode = screenMode;
        }

        screenMode = id;
        // Every screen opens at item 0 with the balloon and pause cleared.
        selection = 0;
        balloon = -1;
        paused = false;
        menuOpen = true;
        menuMode = id == MAIN_MENU ? 1 : 0;
        pauseTimer = 0;
        // handleKeys ignores keys unless the state is 5.
        MainCanvas.state = 5;
        MainCanvas.instance.frameCounter = 0;
    }

    /**
     * Opens a screen over the level, remembering the level.
     */
    public static void showScreen(int id) {
        saveLevel();
        setScreen(id);
    }

    private static void saveLevel() {
        savedLevelType = levelType;
        // A tutorial is remembered by its track, anything else by currentLevel.
        savedLevel = levelType == TUTORIAL ? MainCanvas.currentTrack : currentLevel;
    }

    /**
     * Shows the page that opens a tutorial, titled by the given text.
     */
    public static void showMenu(int textId) {
        pageText = textId;
        setScreen(TUTORIAL_PAGE);
    }

    public static void openMenu() {
        // Reopening the current screen resets its selection, balloon and timer.
        if (menuOpen) {
            setScreen(screenMode);
        }
    }

    public static void selectItem(int n) {
        // Clamped to the last item, so 9 on the 5-item main menu selects item 4.
        selection = Math.min(n, itemCount() - 1);
    }

    public static void animate() {
        pauseTimer++;
    }

    private static int itemCount() {
        // Only trials get a fourth pause item, which restarts the level.
        switch (screenMode) {
            case MAIN_MENU:
                return 5;
            case LEVEL_LIST:
                return levelCount(listType);
            case PAUSE_MENU:
                return levelType == TRIAL ? 4 : 3;
            case TUTORIAL_LIST:
                return TUTORIAL_TRACKS.length;
            case RESULT:
                return 2;
            case HELP:
                return HELP_TRACKS.length;
            default:
                return 1;
        }
    }

    private static String itemText(int i) {
        String[] texts = MainCanvas.texts;

        switch (screenMode) {
            case MAIN_MENU:
                // Items 0 to 3 use texts 1, 2, 4 and 6; item 4 shows text 7 or 8 by
                // MainCanvas.soundOn.
                return texts[i < 4 ? MAIN_TEXTS[i] : MainCanvas.soundOn ? 7 : 8];
            case LEVEL_LIST:
                // A list item is the mode's name and number, plus the best time for trials and a
                // star once cleared.
                String s = texts[listType == ADVENTURE ? 16 : listType == PUZZLE ? 17 : 18] + " " + (i + 1);

                if (listType == TRIAL && levelTimes[i] > 0) {
                    s += "  " + formatTime(levelTimes[i]);
                }

                return isCleared(listType, i) ? s + " *" : s;
            case PAUSE_MENU:
                return texts[9 + i];
            case TUTORIAL_LIST:
                return texts[35 + TUTORIAL_TRACKS[i]];
            case RESULT:
                // Item 1 shows text 11; item 0 shows text 9 after a win and 13 after a loss.
                return texts[i == 1 ? 11 : won ? 9 : 13];
            case HELP:
                return texts[35 + HELP_TRACKS[i]];
            default:
                return texts[28];
        }
    }

    /**
     * Frames to seconds and tenths at 20 frames a second: 47 frames give 47 / 20 = 2 and 47 % 20 /
     * 2 = 3, shown as 2.3.
     */
    private static String formatTime(int frames) {
        // 20 frames a second
        return frames / 20 + "." + frames % 20 / 2;
    }

    /**
     * Menu input: up and down move the highlight, fire or the left soft key choose, the right soft key goes back.
     */
    public static void handleKeys(boolean held) {
        // Only fresh keys count, and only while a menu is shown.
        int key = MainCanvas.pendingKey;

        if (held || key == 0 || MainCanvas.state != 5) {
            return;
        }

        // Any key first closes an open balloon and does nothing else.
        if (balloon >= 0) {
            balloon = -1;
            paused = false;
            return;
        }

        int count = itemCount();

        if (key == 2 || key == 4) {
            // Key 2 adds count - 1, which wraps without a negative remainder: with 5 items it
            // moves 0 to 4; key 4 adds 1.
            selection = (selection + (key == 2 ? count - 1 : 1)) % count;
            MainCanvas.playSound(1);
        } else if (key == 1 || key == 13) {
            MainCanvas.playSound(2);
            choose(selection);
        } else if (key == 14) {
            back();
        }
    }

    private static void choose(int i) {
        switch (screenMode) {
            case MAIN_MENU:
                // Item 3 opens the tutorial list, item 4 toggles sound and saves it, and items 0
                // to 2 open the adventure, puzzle or trial list.
                if (i == 3) {
                    setScreen(TUTORIAL_LIST);
                } else if (i == 4) {
                    MainCanvas.musicEnabled = !MainCanvas.musicEnabled;
                    MainCanvas.soundOn = MainCanvas.musicEnabled;

                    if (MainCanvas.soundOn) {
                        MainCanvas.playSound(0);
                    } else {
                        MainCanvas.stopSounds();
                    }

                    MainCanvas.writeSaveData();
                } else {
                    listType = i == 0 ? ADVENTURE : i == 1 ? PUZZLE : TRIAL;
                    setScreen(LEVEL_LIST);
                }

                break;
            case LEVEL_LIST:
                // A locked level ignores the choice.
                if (isUnlocked(listType, i)) {
                    enterLevel(listType, i, 0);
                }

                break;
            case PAUSE_MENU:
                // Item 0 resumes, 1 opens help, where a tutorial reopens its page, 2 calls
                // startSession, and 3, offered only in trials, restarts.
                if (i == 0) {
                    back();
                } else if (i == 1 && levelType == TUTORIAL) {
                    // a tutorial's help is its page
                    MainCanvas.scriptActive = false;
                    showMenu(35 + MainCanvas.currentTrack);
                } else if (i == 1) {
                    startHelp(helpTrack());
                } else if (i == 2) {
                    MainCanvas.startSession();
                } else {
                    enterLevel(levelType, currentLevel, 0);
                }

                break;
            case TUTORIAL_LIST:
                // Kept in MainCanvas.currentTrack so the page and the level after it use the same
                // track.
                MainCanvas.currentTrack = TUTORIAL_TRACKS[i];
                showMenu(35 + MainCanvas.currentTrack);
                break;
            case TUTORIAL_PAGE:
                // The tutorial level is entered before its script starts.
                enterLevel(TUTORIAL, MainCanvas.currentTrack, 0);
                MainCanvas.startScript(MainCanvas.currentTrack);
                break;
            case RESULT:
                // A loss retries; after a win the next level opens only if it exists and is
                // unlocked, otherwise the session restarts.
                if (i == 1) {
                    MainCanvas.startSession();
                } else if (!won) {
                    enterLevel(levelType, currentLevel, 0);
                } else if (currentLevel + 1 < levelCount(levelType) && isUnlocked(levelType, currentLevel + 1)) {
                    enterLevel(levelType, currentLevel + 1, 0);
                } else {
                    MainCanvas.startSession();
                }

                break;
            case HELP:
                startHelp(HELP_TRACKS[i]);
                break;
            default:
                break;
        }
    }

    private static void back() {
        // Lists and results go to startSession and a tutorial page to its list; the main menu
        // ignores the key.
        switch (screenMode) {
            case LEVEL_LIST:
            case TUTORIAL_LIST:
                MainCanvas.startSession();
                break;
            case TUTORIAL_PAGE:
                setScreen(TUTORIAL_LIST);
                break;
            case RESULT:
                MainCanvas.startSession();
                break;
            case PAUSE_MENU:
            case HELP:
                // Over the title this returns to the main menu; in a level play resumes without
                // reloading, back to the screen under the pause menu, or to none after help.
                if (levelType == TITLE) {
                    kind = 0;
                    setScreen(MAIN_MENU);
                } else {
                    screenMode = screenMode == HELP ? 127 : resumeMode;
                    kind = levelType == TUTORIAL ? 3 : 5;
                    menuOpen = false;
                    MainCanvas.state = 4;
                }

                break;
            default:
                break;
        }
    }

    // ----------------------------------------------------------------------
    // drawing

    private static void drawNode(Graphics g, Node n, int anim) {
        // The frame index wraps by the animation length; a node with state 0x40 is skipped while
        // bit 2 of frameCounter is set, so it blinks every 2 frames.
        short[] frames = MainCanvas.animData[anim];
        int sprite = frames[n.animFrame % frames.length];

        if ((n.state & 0x40L) != 0L && (MainCanvas.instance.frameCounter & 2) != 0) {
            // blinking
            return;
        }

        // Sprites are centred on the node by half their width and height.
        MainCanvas.drawSprite(g, sprite, n.x - MainCanvas.spriteData[sprite][MainCanvas.SPR_WIDTH] / 2,
                n.y - MainCanvas.spriteData[sprite][MainCanvas.SPR_HEIGHT] / 2);
    }

    /**
     * Draws the level or the title scene.
     */
    public static void paint(Graphics g) {
        // The background colour follows the stage: 0, 1 or any other.
        MainCanvas.clipToScreen(g);
        MainCanvas.drawGradient(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight,
                stage == 0 ? 0xd0c87e : stage == 1 ? 0x7dcce0 : 0xc0a0d0, 0xe8dc97, 3, true);

        // The title draws only the background and the title image.
        if (levelType == TITLE) {
            if (MainCanvas.titleImage != null) {
                g.drawImage(MainCanvas.titleImage, MainCanvas.centerX, 0, Graphics.TOP | Graphics.HCENTER);
            }

            return;
        }

        // Grid blocks first, then off-board entities, the player, effects, and the HUD and balloon
        // on top.
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (grid[row][col] != null) {
                    drawNode(g, grid[row][col], grid[row][col].anim);
                }
            }
        }

        for (int i = 0; i < entities.size(); i++) {
            Node n = (Node) entities.elementAt(i);
            drawNode(g, n, n.anim);
        }

        drawNode(g, player, player.anim);

        for (int i = 0; i < effects.size(); i++) {
            int[] e = (int[]) effects.elementAt(i);
            String text = (String) effectTexts.elementAt(i);
            MainCanvas.clipToScreen(g);

            if (text != null) {
                // Positions are in 256ths, so >> 8 gives pixels; type -2 texts use the large font
                // and other texts font 3.
                drawText(e[9] == -2 ? MainCanvas.FONT_LARGE : 3, text, e[3] >> 8, e[4] >> 8, 0, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                // A block effect uses animation 21 + type; with 6 frames and 4 frames of life left
                // it shows frame 2, and frame 0 while life exceeds the length.
                short[] frames = MainCanvas.animData[e[9] >= 0 ? 21 + e[9] : e[0]];
                int sprite = frames[Math.max(0, frames.length - e[2]) % frames.length];
                MainCanvas.drawSprite(g, sprite, (e[3] >> 8) - MainCanvas.spriteData[sprite][MainCanvas.SPR_WIDTH] / 2,
                        (e[4] >> 8) - MainCanvas.spriteData[sprite][MainCanvas.SPR_HEIGHT] / 2);
            }
        }

        // HUD: score, goal or throws left, time, what is carried
        MainCanvas.clipToScreen(g);
        g.setColor(0x5e4534);
        // The HUD bar covers everything above the board.
        g.fillRect(0, 0, MainCanvas.screenWidth, fieldTop - 2);
        drawText(2, String.valueOf(score), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (kind != 3) {
            drawText(2, MainCanvas.texts[levelType == PUZZLE ? 23 : 20] + " " + Math.max(goalCount, 0), 50, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (levelType == TRIAL) {
            drawText(2, formatTime(roundTimer), 120, 0, 0, Graphics.TOP | Graphics.RIGHT);
        }

        if (player.carriedCount > 0) {
            // Base 30 for carried items and 21 for blocks, plus the carried type.
            int sprite = MainCanvas.animData[((player.flags & 0x100L) != 0L ? 30 : 21) + player.carriedType][0];
            MainCanvas.drawSprite(g, sprite, MainCanvas.screenWidth - 44, 2);
            MainCanvas.clipToScreen(g);
            drawText(2, "x" + player.carriedCount, MainCanvas.screenWidth - 2, 0, 0, Graphics.TOP | Graphics.RIGHT);
        }

        if (kind == 3) {
            MainCanvas.drawLeftSoftKey(g, 4);
        }

        MainCanvas.drawRightSoftKey(g, 3);
        drawBalloon(g);
    }

    private static void drawBalloon(Graphics g) {
        if (balloon < 0) {
            return;
        }

        // Lines wrap 28 pixels inside the screen; the panel is 12 pixels taller than its lines and
        // sits 40 above the bottom, so three lines of height 14 make it 54 high.
        String[] lines = MainCanvas.wrapText(MainCanvas.texts[balloon], MainCanvas.screenWidth - 28, MainCanvas.FONT_MEDIUM);
        int height = lines.length * MainCanvas.lineHeight(MainCanvas.FONT_MEDIUM) + 12;
        int y = MainCanvas.screenHeight - height - 40;
        MainCanvas.drawPanel(g, 8, y, MainCanvas.screenWidth - 16, height);

        for (int i = 0; i < lines.length; i++) {
            drawText(MainCanvas.FONT_MEDIUM, lines[i], MainCanvas.centerX, y + 6 + i * MainCanvas.lineHeight(MainCanvas.FONT_MEDIUM), 0,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws what lies over the scene: the open screen and its soft key labels.
     */
    public static void paintOverlay(Graphics g) {
        // At most 8 items show, with two extra line heights for the title and spacing.
        int count = itemCount();
        int lines = Math.min(count, 8);
        int line = MainCanvas.lineHeight(MainCanvas.FONT_LARGE) + 2;
        int height = (lines + 2) * line + 8;
        int y = MainCanvas.screenHeight - height - 16;
        // Keeps the selection near the middle but inside the list: with 20 items, 8 shown and
        // selection 15, first is max(0, min(11, 12)) = 11; selection 19 gives min(15, 12) = 12.
        int first = Math.max(0, Math.min(selection - lines / 2, count - lines));
        String title = null;

        if (screenMode == TUTORIAL_PAGE) {
            title = MainCanvas.texts[pageText];
        } else if (screenMode == RESULT) {
            // A won trial shows this time and the best time; any other result shows the score.
            title = MainCanvas.texts[won ? 14 : 15] + " " + (levelType == TRIAL && won ? formatTime(roundTimer)
                    + " / " + MainCanvas.texts[25] + " " + formatTime(levelTimes[currentLevel]) : String.valueOf(score));
        }

        MainCanvas.drawPanel(g, 8, y, MainCanvas.screenWidth - 16, height);

        if (title != null) {
            drawText(MainCanvas.FONT_LARGE, title, MainCanvas.centerX, y + 6, 0, Graphics.TOP | Graphics.HCENTER);
        }

        for (int i = first; i < first + lines; i++) {
            int ly = y + 6 + (i - first + 1) * line;

            // The highlight colour switches every 8 pauseTimer counts.
            if (i == selection) {
                g.setColor((pauseTimer & 8) != 0 ? 0x896a4e : 0x5e4534);
                g.fillRect(14, ly - 1, MainCanvas.screenWidth - 28, line);
            }

            // The selected item uses font 2 and a locked level font 4.
            boolean locked = screenMode == LEVEL_LIST && !isUnlocked(listType, i);
            drawText(i == selection ? 2 : locked ? 4 : MainCanvas.FONT_MEDIUM, itemText(i), MainCanvas.centerX, ly, 0,
                    Graphics.TOP | Graphics.HCENTER);
        }

        MainCanvas.drawLeftSoftKey(g, 0);

        // The main menu has no back label, matching back(), which ignores it there.
        if (screenMode != MAIN_MENU) {
            MainCanvas.drawRightSoftKey(g, 1);
        }

        drawBalloon(g);
    }

    // ----------------------------------------------------------------------
    // text

    public static boolean hasFontFile() {
        // A missing resource gives null and closing null throws, which the catch turns into false.
        InputStream in = Builder.class.getResourceAsStream(fontPath);

        try {
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the fonts: a short count, then for each a style byte, a size byte and a colour int.
     */
    public static void loadFonts(DataInputStream in) throws IOException {
        // Each font uses the proportional face with the style and size read; fontsReady becomes 1
        // only after all are read.
        int count = in.readShort();
        fonts = new Font[count];
        fontColors = new int[count];

        for (int i = 0; i < count; i++) {
            int style = in.readByte();
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, style, in.readByte());
            fontColors[i] = in.readInt();
        }

        fontsReady = 1;
    }

    private static Font font(int id) {
        // Ids past the loaded fonts, and any id before loading, fall back to the default font.
        return fonts != null && id < fonts.length ? fonts[id] : Font.getDefaultFont();
    }

    /**
     * Draws a string; anchor 0 is top left, an anchor with no vertical part is taken from the top.
     */
    public static void drawText(int fontId, String s, int x, int y, int offset, int anchor) {
        // Anchor 0 becomes TOP | LEFT and HCENTER alone becomes TOP | HCENTER.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }

        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }

        // Colour 0 is used when no colour was loaded for the id.
        graphics.setFont(font(fontId));
        graphics.setColor(fontColors != null && fontId < fontColors.length ? fontColors[fontId] : 0);
        graphics.drawString(s, x + offset, y, anchor);
    }

    public static int textWidth(int fontId, String s) {
        // Measures with the same fallback font as drawText, so sizes match what is drawn.
        return font(fontId).stringWidth(s);
    }

    public static int charWidth(int fontId, char ch) {
        return font(fontId).charWidth(ch);
    }

    public static int lineSize(int fontId) {
        return font(fontId).getHeight();
    }

    public static String[] mergeStrings(String[] a, String[] b) {
        // a's entries come first, then b's.
        String[] merged = new String[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /**
     * Wraps the texts first to last (exclusive) into the credit lines.
     */
    public static void buildCredits(int first, int last, int width, int height) {
        // Each text from first up to last wraps to width in the large font, in order.
        Vector lines = new Vector();

        for (int i = first; i < last; i++) {
            String[] wrapped = MainCanvas.wrapText(MainCanvas.texts[i], width, MainCanvas.FONT_LARGE);

            for (int j = 0; j < wrapped.length; j++) {
                lines.addElement(wrapped[j]);
            }
        }

        // copyInto fills the exact-size array in the same order.
        creditLines = new String[lines.size()];
        lines.copyInto(creditLines);
    }

    /* @return the lines followed by n empty ones, so that the last line scrolls off */
    public static String[] padLines(String[] lines, int n) {
        // Empty strings rather than nulls, so each pad line can be drawn and measured.
        String[] blank = new String[n];

        for (int i = 0; i < n; i++) {
            blank[i] = "";
        }

        return mergeStrings(lines, blank);
    }

    public static int creditLineCount() {
        // creditLines is null until buildCredits has run.
        return creditLines.length;
    }
}
