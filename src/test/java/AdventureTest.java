/*
 * Plays adventure levels through GameTest's key presses: winning the first real level and checking
 * that the win is saved, losing a rigged level and retrying it, and winning a rigged last level
 * into the credits. The rigged tests overwrite one 52-byte level in Builder.adventures and copy it
 * back in a finally block, so later tests see the level data unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdventureTest extends GameTest {

    @Test
    public void theFirstLevelIsPlayedToItsGoalAndStaysWon() {
        toTitle();
        Builder.unlockedLevels = 0;
        press(FIRE, FIRE);
        assertEquals(4, MainCanvas.state);
        assertEquals(Builder.ADVENTURE, Builder.levelType);

        // At most ten throws are made. Each pass throws at the first column whose lowest block is
        // type 1 or 7, below row 0, with a block above it whose type modulo 6 is 2. A pass that
        // finds no such column throws nothing.
        for (int i = 0; i < 10 && MainCanvas.state == 4; i++) {
            for (int c = 0; c < Builder.columnCount; c++) {
                CodeLabel lowest = Builder.lowestInColumn(c);

                if (lowest != null && lowest.row > 0 && (lowest.type == 1 || lowest.type == 7)
                        && Builder.blockAt(c, lowest.row - 1).type % 6 == 2) {
                    throwAt(c);
                    break;
                }
            }
        }

        assertEquals("the result screen", 5, MainCanvas.state);
        assertTrue(Builder.score > 0);
        assertTrue(Builder.levelsCleared[0]);
        assertEquals(1, Builder.unlockedLevels);

        // as after a restart
        Builder.unlockedLevels = 0;
        Builder.levelsCleared[0] = false;
        // loadGameState must bring both values back from storage, which shows that the win was
        // written when the level ended.
        MainCanvas.loadGameState();
        assertEquals(1, Builder.unlockedLevels);
        assertTrue(Builder.levelsCleared[0]);
    }

    @Test
    public void aColumnThatReachesThePlayerLosesAndRetryPlaysAgain() {
        byte[] level = copy(Builder.adventures, 1);

        try {
            // Level 1 is rigged with six blocks in column 0, 10 bases and a goal of 50, so the two
            // throws below make column 0 reach the player long before the goal.
            play(Builder.ADVENTURE, Builder.adventures, 1, 10, 50, "222222");
            throwAt(0);
            throwAt(0);
            assertEquals(5, MainCanvas.state);
            // Retry is the first item and is already selected, so FIRE restarts level 1.
            assertEquals(0, Builder.selection);
            press(FIRE);
            assertEquals(4, MainCanvas.state);
            assertEquals(1, Builder.currentLevel);
        } finally {
            // Level 1 starts at byte 1 * 52 = 52.
            System.arraycopy(level, 0, Builder.adventures, 52, 52);
            toTitle();
        }
    }

    @Test
    public void theLastLevelWonShowsTheCreditsUntilTheLeftSoftKey() {
        byte[] level = copy(Builder.adventures, 59);

        try {
            // A goal of 2 with one '21' stack lets a single throw win level 59, the last.
            play(Builder.ADVENTURE, Builder.adventures, 59, 10, 2, "21");
            throwAt(0);
            waitFor("the credits", new Condition() {
                public boolean holds() {
                    return MainCanvas.state == 6;
                }
            });
            // The first credit line is expected at index 143 plus helpCount in MainCanvas.texts.
            assertEquals(Builder.mergeStrings(new String[0], Builder.creditLines)[0], MainCanvas.texts[143 + MainCanvas.helpCount]);
            press(LEFT_SOFT);
            assertEquals(5, MainCanvas.state);
            assertEquals(Builder.TITLE, Builder.levelType);
        } finally {
            System.arraycopy(level, 0, Builder.adventures, 59 * 52, 52);
        }
    }

    /**
     * Returns a copy of the 52 bytes of level index, so it can be restored after play overwrites
     * them.
     */
    static byte[] copy(byte[] data, int index) {
        byte[] level = new byte[52];
        System.arraycopy(data, index * 52, level, 0, 52);
        return level;
    }
}
