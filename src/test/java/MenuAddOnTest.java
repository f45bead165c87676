/*
 * Boots with loader.profile set to 2 and checks the main menu's extra row, entering its screens
 * (4, 6) and coming back through 10 to the menu. The second test answers yes to quit and ends the
 * MIDlet, so it has to run last, which the name order ensures. The quit check finds the game loop
 * thread before confirming, then waits for that thread to finish and for the MIDlet's context to
 * be gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * With an add-on profile (kind 2) the main menu has the extra row, which opens the stand-in
 * (screens 4, 6) and comes back through the loading screens (11, 10); then the quit row ends the
 * MIDlet, which ends the session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuAddOnTest {
    @BeforeClass
    public static void boot() throws Exception {
        // The menu is built at boot.
        System.setProperty("loader.profile", "2");
        // The property must be set before startToMenu.
        Game.startToMenu(false);
    }

    @Test
    public void a_addOnRowOpensTheStandInAndComesBackToTheMenu() throws Exception {
        // Row index 2 holds item 8, which two Downs reach. isLicensed flips to true and save byte
        // 60 becomes 1.
        int[] rows = (int[]) Game.get("menuItems");
        assertEquals(7, rows.length);
        assertEquals(8, rows[2]);
        assertFalse(Game.getBool("isLicensed"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(6, 10000);
        // Opening it once hides the row's hint for good.
        assertTrue(Game.getBool("isLicensed"));
        assertEquals(1, Game.saveRecord()[60]);
        Game.press(Game.FIRE);
        Game.waitScreen(10, 5000);
        Game.waitScreen(14, 20000);
        assertEquals(0, Game.getInt("menuNode"));
        // Again, opened with the left soft key and left with the back key.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(6, 10000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 20000);
    }

    @Test
    public void b_quitAsksAndYesEndsTheMidlet() throws Exception {
        // Up from the first row wraps to the last, the quit row.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // Fire on the first answer returns to the menu, and Down then selects the other answer.
        Game.waitScreen(15, 5000);
        Game.press(Game.FIRE);
        Game.waitScreen(14, 5000);
        Game.press(Game.FIRE);
        Game.waitScreen(15, 5000);
        Game.press(Game.DOWN);
        Thread loop = null;
        // The thread running GameCanvas.run is found before confirming, since it should be gone
        // afterwards.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
        assertNotNull(loop);
        Game.press(Game.FIRE);
        loop.join(10000);
        assertFalse("run() returns", loop.isAlive());
        assertNull(MIDletBridge.getMIDletContext(GloftFEGT.midlet));
    }
}
