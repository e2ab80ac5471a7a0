import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator (no window) and presses its keys as a player does.
 */
public abstract class GameTest {

    // key codes the emulator sends
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static {
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "--quiet", "--rms", "memory", "GMIDlet"});
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5 && Builder.levelType == Builder.TITLE && Builder.screenMode == Builder.MAIN_MENU;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        // 30 seconds at most; the AssertionError then fails the test.
        long end = System.currentTimeMillis() + 30000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }

            frames(1);
        }

        // the frame that met the condition ends
        frames(2);
    }

    static void frames(int n) {
        try {
            // One frame is taken as 60 ms.
            Thread.sleep(60L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            MainCanvas.instance.keyPressed(keyCode);
            // The key stays down for 3 frames so the game sees the press before the release.
            frames(3);
            MainCanvas.instance.keyReleased(keyCode);
            frames(3);
        }
    }

    /** The phone hides the game and shows it again, as the emulator does when its window is iconified. */
    static void hideAndShow() {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(GMIDlet.instance);
        access.pauseApp();
        frames(5);

        try {
            access.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        frames(5);
    }

    /** Back to the title's main menu, whatever shows. */
    static void toTitle() {
        // Setting state 3 leads back to the title; the wait ends on state 5 with the title level.
        MainCanvas.state = 3;
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5 && Builder.levelType == Builder.TITLE;
            }
        });
    }

    /**
     * Plays a board as level `index` of the given data: columns written from the top
     * ('.' none, a digit the block type, 'f' after it: fused), and bases to throw.
     */
    static void play(int type, byte[] data, int index, int bases, int goal, String... columns) {
        MainCanvas.state = 7;
        frames(2);
        // Level layout: byte 0 is 8, byte 2 the bases, byte 3 the goal, then rows of 8 cells from
        // byte 4; row 1, column 2 is off + 14.
        int off = index * 52;
        java.util.Arrays.fill(data, off, off + 52, (byte) 0);
        data[off] = 8;
        data[off + 2] = (byte) bases;
        data[off + 3] = (byte) goal;

        for (int c = 0; c < columns.length; c++) {
            for (int r = 0, i = 0; i < columns[c].length(); i++) {
                char ch = columns[c].charAt(i);

                if (ch == 'f') {
                    // 'f' marks the block just written, so it must follow a digit; first in a
                    // column it would write into the bytes before the rows.
                    data[off + 4 + (r - 1) * 8 + c] |= 0x40;
                } else {
                    // A digit d is stored as d + 1, so 0 means an empty cell.
                    data[off + 4 + r++ * 8 + c] = (byte) (ch == '.' ? 0 : ch - '0' + 1);
                }
            }
        }

        // With no script the board has no goal and no end.
        MainCanvas.scriptActive = false;
        Builder.enterLevel(type, index, 0);
        waitFor("the round", new Condition() {
            public boolean holds() {
                return Builder.phase == 3;
            }
        });
    }

    static void moveTo(int col) {
        while (Builder.player.col < col) {
            press(RIGHT);
        }

        while (Builder.player.col > col) {
            press(LEFT);
        }
    }

    /** Throws up column col, then waits until the board rests. */
    static void throwAt(int col) {
        moveTo(col);
        press(UP);
        settle();
    }

    static void settle() {
        frames(20);
        waitFor("the board to rest", new Condition() {
            public boolean holds() {
                for (int r = 0; r < Builder.grid.length; r++) {
                    for (int c = 0; c < Builder.columnCount; c++) {
                        CodeLabel b = Builder.grid[r][c];

                        // A block with any bit of this mask set is not at rest.
                        if (b != null && (b.state & 0x2ca383L) != 0L) {
                            return false;
                        }
                    }
                }

                // Leaving state 4 ends the wait too, since a finished round leaves blocks pending.
                return Builder.pendingCount == 0 || MainCanvas.state != 4;
            }
        });
        // a reward falls
        frames(40);
    }

    static String column(int col) {
        StringBuffer s = new StringBuffer();

        for (int r = 0; r < Builder.grid.length; r++) {
            CodeLabel b = Builder.grid[r][col];
            // Rows from the top; a type above 9 would print two characters and shift the string.
            s.append(b == null ? "." : String.valueOf(b.type));
        }

        return s.toString();
    }
}
