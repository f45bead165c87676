/*
 * Starts the MIDlet and follows its boot. a_ launches it and measures the frame loop over one
 * second; b_, which needs the game a_ started, waits through the logo and loading, confirms two
 * screens with FIRE and checks every main-menu entry has text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet starts in MicroEmulator, its frame loop runs, and it boots to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startsAndRunsTheFrameLoop() throws Exception {
        Game.start();
        int frames = Game.getInt("frameCounter");
        Thread.sleep(1000);
        // About twelve frames a second.
        assertTrue(Game.getInt("frameCounter") >= frames + 6);
        assertTrue(Game.getBool("running"));
    }

    @Test
    public void b_bootsThroughLogoAndLoadingToTheMainMenu() throws Exception {
        // Up to 20 s for screen 12 to come up.
        Game.waitScreen(12, 20000);
        // The boot read the logo, the font and the menu texts on its way.
        assertNotNull(((Sprite[]) Game.get("fonts"))[0]);
        assertEquals("LOADING...", Game.get("loadingText"));
        // FIRE moves on to screen 13, and a second FIRE to the menu.
        Game.press(Game.FIRE);
        Game.waitScreen(13, 10000);
        Game.press(Game.FIRE);
        Game.waitScreen(14, 5000);
        int[] rows = (int[]) Game.get("menuItems");
        for (int i = 0; i < rows.length; i++) {
            // Each menuItems entry is a text id that must give a non-empty string.
            assertTrue(ResourceReader.getText(rows[i]).length() > 0);
        }
    }
}
