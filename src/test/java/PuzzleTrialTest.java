/*
 * Plays the puzzle and time-trial modes from the title menu, waiting on state 5 for each result
 * screen. The puzzle test checks that a win unlocks the next puzzle and a loss does not. The trial
 * test pauses and hides the game, then wins twice by zeroing goalCount, and checks that only the
 * faster time is kept and saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleTrialTest extends GameTest {

    static void waitForResult() {
        waitFor("the result", new Condition() {
            public boolean holds() {
                return MainCanvas.state == 5;
            }
        });
    }

    @Test
    public void aPuzzleIsWonByClearingItAndLostByRunningOutOfThrows() {
        toTitle();
        Builder.unlockedPuzzles = 0;
        press(DOWN, FIRE, FIRE);
        assertEquals(Builder.PUZZLE, Builder.levelType);
        // With one goal, the single throw at column 1 wins the first puzzle.
        assertEquals(1, Builder.goalCount);

        throwAt(1);
        waitForResult();
        assertEquals(1, Builder.unlockedPuzzles);

        // the next puzzle, two stacks in two throws: a throw into an empty column is lost
        press(FIRE);
        assertEquals(1, Builder.currentLevel);
        throwAt(1);
        assertEquals(4, MainCanvas.state);
        throwAt(0);
        waitForResult();
        // unlockedPuzzles stays 1, so the second puzzle counted as lost.
        assertEquals(1, Builder.unlockedPuzzles);
        assertEquals(0, Builder.goalCount);
        assertEquals("87......", column(2));
    }

    @Test
    public void aTimeTrialKeepsItsBestTimeAndItsMenuComesBackAfterTheGameWasHidden() {
        toTitle();
        press(DOWN, DOWN, FIRE, FIRE);
        assertEquals(Builder.TRIAL, Builder.levelType);
        waitFor("the round", new Condition() {
            public boolean holds() {
                return Builder.phase == 3;
            }
        });
        frames(10);
        assertTrue(Builder.roundTimer > 0);

        press(RIGHT_SOFT);
        assertEquals(Builder.PAUSE_MENU, Builder.screenMode);
        hideAndShow();
        assertEquals("the fourth item, Restart", 3, Builder.selection);
        // Three UPs move from Restart at index 3 to the first item, which resumes the round.
        press(UP, UP, UP);
        press(FIRE);
        assertEquals(4, MainCanvas.state);

        frames(10);
        // Zeroing the goal count ends the round as a win, which records a time.
        Builder.goalCount = 0;
        waitForResult();
        int best = Builder.levelTimes[0];
        assertTrue(best > 0);
        assertTrue(Builder.unlockedTrials >= 1);

        // Quit, then the same trial again, slower
        press(DOWN, FIRE);
        press(DOWN, DOWN, FIRE, FIRE);
        assertEquals(0, Builder.currentLevel);
        // Waiting longer than the first run makes this time worse than the best.
        frames(best + 10);
        Builder.goalCount = 0;
        waitForResult();
        assertEquals("a slower time keeps the best", best, Builder.levelTimes[0]);

        // The best time must come back from the saved state.
        Builder.levelTimes[0] = 0;
        MainCanvas.loadGameState();
        assertEquals(best, Builder.levelTimes[0]);
    }
}
