import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void startsIntoTheTitleMenu() {
        // the static start waited for state 5 with the title scene and the main menu
        assertEquals("Loading", MainCanvas.texts[26]);
        assertNotNull(MainCanvas.titleImage);
        assertEquals(1, Builder.menuMode);
        // the test "lang" has a portal JAD key before the demo message
        assertNotNull(MainCanvas.demoMessages[0]);

        press(DOWN, DOWN);
        assertEquals(2, Builder.selection);
        press(UP);
        assertEquals(1, Builder.selection);
        // UP from item 0 wraps to the last item, 4.
        press(UP, UP);
        assertEquals(4, Builder.selection);
    }

    @Test
    public void theTitleLoadsWithNoLanguageList() {
        String[] codes = MainCanvas.languageCodes;
        // what loadLanguages leaves when there is no "lang"
        MainCanvas.languageCodes = null;
        MainCanvas.languageIndex = -1;

        try {
            MainCanvas.loadTitleImage();
        } finally {
            MainCanvas.languageCodes = codes;
            MainCanvas.languageIndex = 0;
            MainCanvas.loadTitleImage();
        }
    }
}
