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
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5 && Builder.levelType == 14 && Builder.screenMode == 1;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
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
            Thread.sleep(60L * n);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            MainCanvas.instance.keyPressed(keyCode);
            frames(3);
            MainCanvas.instance.keyReleased(keyCode);
            frames(3);
        }
    }

    /** Back to the title's main menu, whatever shows. */
    static void toTitle() {
        MainCanvas.state = 3;
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5 && Builder.levelType == 14;
            }
        });
    }
}
