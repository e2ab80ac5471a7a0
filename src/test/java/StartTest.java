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

        press(DOWN, DOWN);
        assertEquals(2, Builder.selection);
        press(UP);
        assertEquals(1, Builder.selection);
        press(UP, UP);
        assertEquals(4, Builder.selection);
    }
}
