/*
 * Drives the game by key presses to check tutorial scripts, one opened from the title menu and one
 * opened as help from a paused level. playScript advances frames, pressing FIRE whenever
 * Builder.paused so each scripted text is dismissed, and keeps the highest Builder.score seen. The
 * tests then read the shared static state of MainCanvas and Builder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends GameTest {

    /** Plays the running script, dismissing its texts, until it ends or replays; answers the best score. */
    static int playScript() {
        int best = 0;
        // A 90-second wall-clock cap keeps a script that never ends or never stops showing texts
        // from hanging the test.
        long end = System.currentTimeMillis() + 90000;

        // The loop exits once showTexts turns false, which the first test reads as the script
        // replaying silently.
        while (MainCanvas.scriptActive && MainCanvas.showTexts && System.currentTimeMillis() < end) {
            if (Builder.paused) {
                press(FIRE);
            }

            best = Math.max(best, Builder.score);
            frames(1);
        }

        return best;
    }

    @Test
    public void aTutorialPlaysWithItsTextsReplaysSilentlyAndSkipsToTheNext() {
        toTitle();
        press(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(5, Builder.screenMode);
        press(FIRE);
        assertEquals(Builder.TUTORIAL, Builder.levelType);
        assertEquals(3, Builder.kind);
        assertTrue(MainCanvas.scriptActive);

        // A positive best score shows that the script's throws earned points.
        assertTrue("its throws cleared stacks and caught rewards", playScript() > 0);
        assertTrue(MainCanvas.scriptActive);
        assertFalse("replaying", MainCanvas.showTexts);

        // LEFT_SOFT leaves the replay, which should land on screen mode 5 with track 1 current.
        press(LEFT_SOFT);
        assertEquals(5, Builder.screenMode);
        assertEquals(1, MainCanvas.currentTrack);
    }

    @Test
    public void helpFromAPausedLevelPlaysAndReturnsToTheLevel() {
        toTitle();
        press(FIRE, FIRE, RIGHT_SOFT, DOWN, FIRE);
        assertEquals(Builder.HELP, Builder.screenMode);
        assertEquals(Builder.TUTORIAL, Builder.levelType);
        assertEquals(8, MainCanvas.currentTrack);

        playScript();
        // After the help script stops showing texts, the test waits until levelType becomes
        // ADVENTURE before checking the restored level.
        waitFor("the level", new Condition() {
            public boolean holds() {
                return Builder.levelType == Builder.ADVENTURE;
            }
        });
        assertEquals(4, MainCanvas.state);
        assertEquals(0, Builder.currentLevel);
        assertEquals(5, Builder.kind);
    }
}
