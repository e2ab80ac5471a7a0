/*
 * Checks the block rules on hand-built boards. Each test writes its columns into tutorial level 13
 * with 20 bases, throws at columns, then compares each column as block types from row 0 down, with
 * '.' for an empty cell. The @After method returns to the title, so the next board starts from the
 * main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The block rules, on boards played as a tutorial board with no script (no goal, no end).
 */
public class BlockRulesTest extends GameTest {

    static void board(String... columns) {
        play(Builder.TUTORIAL, Builder.tutorials, 13, 20, 0, columns);
    }

    @After
    public void leave() {
        toTitle();
    }

    @Test
    public void aBaseFitsUnderAMiddlePartAndCompletesTheStackAbove() {
        board("21", "2");

        throwAt(1);
        assertEquals("a base does not fit a top: it hangs under it", "20......", column(1));

        throwAt(0);
        assertEquals("........", column(0));
        assertEquals("the stack's reward was caught", 240, Builder.score);
        // Twenty bases minus the two throws leaves 18.
        assertEquals(18, Builder.player.carriedCount);
    }

    @Test
    public void aClearTakesTheTopsOfItsColourAroundItAndTheBlocksBelowMoveUp() {
        board("287", "21", "8");

        throwAt(1);
        assertEquals("87......", column(0));
        assertEquals("8.......", column(2));
        // Row 0's block must end at the field top plus half a cell, which shows it has finished
        // moving up.
        assertEquals(Builder.fieldTop + Builder.halfCell, Builder.grid[0][0].y);
    }

    @Test
    public void twoThrowsUnderABombTakeEveryBlockAroundIt() {
        board("3", "4", "32", "21");

        throwAt(1);
        assertEquals("4.......", column(1));
        // The first throw leaves the bomb (type 4) in column 1, and the second sets it off. Column
        // 3 stays out of its reach.
        throwAt(1);
        assertEquals("........", column(0));
        assertEquals("........", column(1));
        assertEquals("........", column(2));
        assertEquals("21......", column(3));
    }

    @Test
    public void fireBurnsAllAroundItWhenAClearReachesIt() {
        board("58", "21", ".", "8");

        throwAt(1);
        assertEquals("fire and the top under it burnt", "........", column(0));
        assertEquals("8.......", column(3));
    }

    @Test
    public void aStackUnderAFusedTopClearsAsOneMatchWithNoSkull() {
        board("2f1");
        // A long timer keeps the fused top from running out while the throw is resolved.
        Builder.grid[0][0].timer = 1000;

        throwAt(0);
        assertEquals("........", column(0));
        assertEquals("the reward waits for the fused top", 540, Builder.score);
    }

    @Test
    public void aFusedBlockThatRunsOutDropsASkullThatCosts() {
        board("2f", "21");
        moveTo(0);
        // A timer of 5 lets the fuse run out while the test only waits.
        Builder.grid[0][0].timer = 5;
        waitFor("the skull", new Condition() {
            public boolean holds() {
                return Builder.score != 0;
            }
        });

        assertEquals("........", column(0));
        assertEquals(-2000, Builder.score);
        assertTrue(Builder.grid[0][1] != null);
    }
}
