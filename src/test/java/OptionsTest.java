/*
 * Drives the menus and options through key presses: pausing and resuming keeps the board, hiding
 * the game opens the pause menu, the sound setting survives loadGameState, and cheats are typed on
 * the main menu. Tests that change static flags or cheat state set them back themselves, because
 * every test shares the one emulator started by GameTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends GameTest {

    @Test
    public void pauseKeepsTheLevelAndHidingTheGameBringsThePauseMenu() {
        toTitle();
        press(FIRE, FIRE);
        settle();
        // Columns 0 to 2 are recorded so that, after resuming, the test can check the board did
        // not change while paused.
        String columns = column(0) + column(1) + column(2);

        press(RIGHT_SOFT);
        assertEquals(5, MainCanvas.state);
        assertEquals(Builder.PAUSE_MENU, Builder.screenMode);
        frames(20);
        press(FIRE);
        assertEquals(4, MainCanvas.state);
        assertEquals(columns, column(0) + column(1) + column(2));

        hideAndShow();
        assertEquals(5, MainCanvas.state);
        assertEquals(Builder.PAUSE_MENU, Builder.screenMode);
        // The third item of the pause menu leads back to the title.
        press(DOWN, DOWN, FIRE);
        assertEquals(Builder.TITLE, Builder.levelType);
    }

    @Test
    public void theSoundOptionIsSaved() {
        toTitle();
        // On the title menu, UP then FIRE turns both music and sound off.
        press(UP, FIRE);
        assertFalse(MainCanvas.musicEnabled);
        assertFalse(MainCanvas.soundOn);

        MainCanvas.musicEnabled = true;
        // Reloading the saved state must replace the true set just before with the stored false.
        MainCanvas.loadGameState();
        assertFalse(MainCanvas.musicEnabled);

        press(FIRE);
        assertTrue(MainCanvas.soundOn);
        assertEquals(0, MainCanvas.currentSound);
    }

    @Test
    public void cheatsUnlockOnTheMainMenuThenTakeCommands() {
        toTitle();
        // The chars are passed as key codes, in the same way MIDP sends the number, star and pound
        // keys.
        press('#', '5', '6', '*');
        assertTrue(MainCanvas.cheatUnlocked);

        press('#', '5', '8', '*');
        assertTrue(MainCanvas.showKeys);
        MainCanvas.showKeys = false;
        MainCanvas.cheatUnlocked = false;
    }

    @Test
    public void theResetCheatWithTheSoundOffLeavesTheMenuAnswering() {
        toTitle();
        MainCanvas.musicEnabled = MainCanvas.soundOn = false;
        MainCanvas.writeSaveData();
        MainCanvas.currentSound = Integer.MAX_VALUE; // no sound played since the start
        // The unlock code, then the reset cheat. The menu must still answer DOWN afterwards.
        press('#', '5', '6', '*', '#', '5', '5', '*');
        assertTrue(MainCanvas.soundOn);

        int selection = Builder.selection;
        press(DOWN);
        assertEquals(selection + 1, Builder.selection);
        press(UP);
        MainCanvas.cheatUnlocked = false;
    }

    @Test
    public void theDemoVersionPlaysTheFirstLevelOnly() {
        MainCanvas.demoMode = true;

        try {
            toTitle();
            Builder.unlockedLevels = 5;
            // With five levels unlocked, the second level is chosen, but the demo must refuse it.
            press(FIRE, DOWN, FIRE);
            assertEquals("level 2 does not start", Builder.TITLE, Builder.levelType);
            assertTrue("the demo message shows", Builder.paused);
            // FIRE dismisses the demo message, then UP and FIRE start the first level.
            press(FIRE, UP, FIRE);
            assertEquals(Builder.ADVENTURE, Builder.levelType);
            assertEquals(0, Builder.currentLevel);
        } finally {
            MainCanvas.demoMode = false;
        }
    }
}
