/*
 * Drives the main menu through simulated key presses in one session booted with the sound on, then
 * checks the menu rules by calling the game's own methods between frames. State is read and
 * written by name through Game, and redraws are detected by comparing screenshot pixels before and
 * after a key. menuSelection holds one selection per slot: slot 0 is the main-menu row, slot 1 the
 * tip page, and slot 5 is scratch. The tests run in name order; z_ comes last, and b_ clears the
 * career save that everything after it sees.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu (screen 14) and what it opens: options (17) with the reset prompt (15, 21), the
 * tips (18) and the credits (19); then the rules they rest on: the menu tree, checkInput,
 * checkToggle and the hidden key sequence. One session, sound on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Main-menu row indices as held in menuSelection[0], the values open() steps the selection
     * towards.
     */
    private static final int OPTIONS = 2;
    private static final int TIPS = 3;
    private static final int CREDITS = 4;
    /** The colour of the tip pages' arrows. */
    private static final int ARROW = 0xFFD800;

    /**
     * Runs once, so every test shares one running game and its save record; the true argument
     * gives the session its sound on.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Game.startToMenu(true);
    }

    /** Each test starts in the main menu, even after a failed one. */
    @Before
    public void backToTheMenu() throws Exception {
        // At most four back presses climb out of any nested screen; the loop stops as soon as the
        // menu shows, and waitScreen then fails the test if it never did.
        for (int i = 0; i < 4 && Game.screen() != 14; i++) {
            Game.press(Game.RIGHT_SOFT);
        }
        Game.waitScreen(14, 5000);
    }

    /** Moves the main-menu selection down to row and opens it. */
    private static void open(int row, int screen) throws Exception {
        // Assumes DOWN moves the row one step at a time; the bound of ten presses keeps an
        // unreachable row from hanging the test, which then fails in waitScreen instead.
        for (int i = 0; i < 10 && hits()[0] != row; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(screen, 10000);
    }

    /**
     * The live array, not a copy, which is why test g can write hits[5] and have the game's method
     * see it.
     */
    private static int[] hits() throws Exception {
        return (int[]) Game.get("menuSelection");
    }

    /** The pixels of a band of the screen, left to right, top to bottom. */
    private static int[] band(int x, int y, int w, int h) throws Exception {
        // With scansize w the result is row-major with w * h entries, so band(24, 53, 104, 14)
        // gives 1456 pixels; the tests only compare two bands for equality.
        return Game.screenshot().getRGB(x, y, w, h, null, 0, w);
    }

    /** Counts the arrow-coloured pixels at the left and the right screen edge, around y 80. */
    private static void assertArrows(boolean left, boolean right) throws Exception {
        // One screenshot serves both edges, so the left and right counts describe the same frame.
        BufferedImage img = Game.screenshot();
        int l = 0;
        int r = 0;
        // A 16 by 8 block on each side, rows 72 to 87; 127 - x mirrors column x from the right
        // edge of the 128-pixel-wide screen.
        for (int y = 72; y < 88; y++) {
            for (int x = 0; x < 8; x++) {
                // The mask drops the alpha byte so only the RGB value is compared with ARROW.
                l += (img.getRGB(x, y) & 0xFFFFFF) == ARROW ? 1 : 0;
                r += (img.getRGB(127 - x, y) & 0xFFFFFF) == ARROW ? 1 : 0;
            }
        }
        // More than 8 of the 128 pixels must match before an arrow counts as shown, so a few stray
        // pixels of that colour do not.
        assertEquals("left arrow", left, l > 8);
        assertEquals("right arrow", right, r > 8);
    }

    /**
     * The options screen lists sound on row 0, units on row 1 and the reset on row 2, and a
     * setting is written to the save record as soon as it changes.
     */
    @Test
    public void a_optionsToggleShowAndSaveTheirValuesAndBackReturns() throws Exception {
        open(OPTIONS, 17);
        int[] sound = band(24, 53, 104, 14);
        Game.press(Game.RIGHT);
        // The session booted with the sound on, so one RIGHT on the sound row turns it off.
        assertEquals(0, Game.getInt("soundOn"));
        // Save byte 1 follows soundOn at once, without leaving the screen.
        assertEquals(0, Game.saveRecord()[1]);
        assertFalse("the sound value is redrawn", Arrays.equals(sound, band(24, 53, 104, 14)));
        Game.press(Game.DOWN);
        // LEFT on the units row flips metricUnits as well; the test expects false afterwards, with
        // save byte 2 following as 0.
        Game.press(Game.LEFT);
        assertFalse(Game.getBool("metricUnits"));
        assertEquals(0, Game.saveRecord()[2]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
        // Back keeps the main-menu row on Options and brings the menu depth to 0.
        assertEquals(OPTIONS, hits()[0]);
        assertEquals(0, Game.getInt("menuDepth"));
    }

    @Test
    public void b_resetCareerAsksAndYesClearsTheSave() throws Exception {
        // The writes run between frames so the loop never sees half of them; the test relies on
        // refreshState to carry careerStage into save byte 4, as the No answer below shows.
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                Game.set("careerStage", 5);
                Game.set("completedMask", 0x9A);
                Game.set("money", 1234);
                Game.call("refreshState");
            }
        });
        open(OPTIONS, 17);
        // Two DOWN presses reach row 2, the reset row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(15, 5000);
        // The prompt starts on No.
        Game.press(Game.FIRE);
        // No returns to options and must leave the save untouched: byte 4 still holds the stage 5
        // written above.
        Game.waitScreen(17, 5000);
        assertEquals(5, Game.saveRecord()[4]);
        Game.press(Game.FIRE);
        Game.waitScreen(15, 5000);
        // DOWN moves the prompt to Yes.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(17, 5000);
        byte[] save = Game.saveRecord();
        assertEquals(0, save[4]);
        // Yes zeroes save byte 4 and bytes 9 to 12, and also clears the live completedMask and
        // money.
        assertArrayEquals(new byte[4], Arrays.copyOfRange(save, 9, 13));
        assertEquals(0, Game.getInt("completedMask"));
        assertEquals(0, Game.getInt("money"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
    }

    @Test
    public void c_tipsPageWithTheirEdgeArrowsAndBackReturns() throws Exception {
        // The tip page index lives in menuSelection[1], and pages run 0 to 7.
        open(TIPS, 18);
        // Page 0 shows only the right arrow, since there is no page before it.
        assertArrows(false, true);
        int[] text = band(8, 50, 112, 60);
        Game.press(Game.RIGHT);
        assertEquals(1, hits()[1]);
        assertFalse("the tip text changes", Arrays.equals(text, band(8, 50, 112, 60)));
        assertArrows(true, true);
        // Six more RIGHT presses take the page from 1 to 7.
        for (int i = 2; i < 8; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(7, hits()[1]);
        // The last page shows only the left arrow.
        assertArrows(true, false);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
    }

    @Test
    public void d_creditsScrollAndTheBackKeyEndsThem() throws Exception {
        open(CREDITS, 19);
        // Waits up to 20 s for scrollLine to reach 50, proving the credits advance on their own.
        Game.waitFor("the credits to scroll", 20000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("scrollLine") >= 50;
            }
        });
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
        // Back from the credits leaves depth 0, the root of the menu tree.
        assertEquals(0, Game.getInt("menuDepth"));
    }

    @Test
    public void e_hiddenKeySequenceTogglesTheDebugMode() throws Exception {
        // Up, 1, right, down; another key on the way starts it over.
        int[] sequence = {Game.UP, 49, Game.RIGHT, Game.DOWN};
        // UP and 1 match the start, LEFT breaks it, and the RIGHT, DOWN after it do not begin the
        // sequence again, so nothing may change.
        int[] broken = {Game.UP, 49, Game.LEFT, Game.RIGHT, Game.DOWN};
        for (int key : broken) {
            Game.press(key);
        }
        assertFalse("a broken sequence does nothing", Game.getBool("debugMode"));
        for (int key : sequence) {
            Game.press(key);
        }
        assertTrue("the sequence turns it on", Game.getBool("debugMode"));
        // In the debug mode, 3 sets the level index to its maximum.
        Game.press(51);
        // The maximum level index equals the length of levelCurve.
        assertEquals(((byte[]) Game.get("levelCurve")).length, Game.getInt("progressLevel"));
        // The same sequence entered again turns the mode off, so it toggles and is not a one-way
        // switch.
        for (int key : sequence) {
            Game.press(key);
        }
        assertFalse(Game.getBool("debugMode"));
    }

    @Test
    public void f_menuTreeStepsInAndPopStepReturnsToTheRoot() throws Exception {
        // Calls the menu methods directly, bypassing keys; from the root, selecting row 2 opens
        // options (node 8, screen 17), and row 2 there opens the reset prompt (node 12, screen 15)
        // at depth 2.
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                Game.call("selectMenuItem", OPTIONS);
                Game.call("selectMenuItem", 2);
                assertEquals(15, Game.screen());
                assertEquals(12, Game.getInt("menuNode"));
                assertEquals(2, Game.getInt("menuDepth"));
                // Each pop goes back one level, to the node and screen it came from.
                Game.call("popMenu");
                assertEquals(17, Game.screen());
                assertEquals(8, Game.getInt("menuNode"));
                Game.call("popMenu");
                // The third pop, beyond the two levels entered, must leave the menu at the root,
                // node 0 and depth 0.
                Game.call("popMenu");
                assertEquals(14, Game.screen());
                assertEquals(0, Game.getInt("menuNode"));
                assertEquals(0, Game.getInt("menuDepth"));
            }
        });
    }

    @Test
    public void g_checkInputWrapsOrStopsAtTheEndsAndConfirms() throws Exception {
        // checkInput(slot, count, decrement key, increment key, wrap) reads keyStates, where -1
        // means held and 0 released, and moves menuSelection[slot] within 0 .. count - 1.
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                byte[] keys = (byte[]) Game.get("keyStates");
                int[] hits = hits();
                // Slot 5 is free on the main menu.
                hits[5] = 0;
                // Key 3 held as the decrement key: 0 wraps to count - 1, here 5, and the call
                // returns false because nothing was confirmed.
                keys[3] = -1;
                assertFalse((Boolean) Game.call("checkInput", 5, 6, 3, 9, true));
                assertEquals(5, hits[5]);
                // Key 9 held as the increment key: 5 wraps to 0.
                keys[3] = 0;
                keys[9] = -1;
                Game.call("checkInput", 5, 6, 3, 9, true);
                assertEquals(0, hits[5]);
                // Without wrap the value stays at either end.
                Game.call("checkInput", 5, 6, 9, 3, false);
                assertEquals(0, hits[5]);
                hits[5] = 5;
                // With key 9 incrementing from 5 and no wrap, the value stays at 5, yet
                // menuChanged[5] is still set.
                Game.call("checkInput", 5, 6, 3, 9, false);
                assertEquals(5, hits[5]);
                assertTrue(((boolean[]) Game.get("menuChanged"))[5]);
                keys[9] = 0;
                // Key 6 held confirms: the call returns true and the value stays at 5.
                keys[6] = -1;
                assertTrue((Boolean) Game.call("checkInput", 5, 6, 3, 9, true));
                assertEquals(5, hits[5]);
                // Every key is released again so later frames do not see a held key.
                keys[6] = 0;
            }
        });
    }

    @Test
    public void h_checkToggleFlipsTheRowsSettingOnSideOrSelectKeysOnly() throws Exception {
        // checkToggle(row) flips the setting of an options row when key 13 is held, and returns
        // whether it did.
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                byte[] keys = (byte[]) Game.get("keyStates");
                int sound = Game.getInt("soundOn");
                boolean units = Game.getBool("metricUnits");
                // Key 3, up in test g, is held alone to show that a vertical key does not toggle.
                keys[3] = -1;
                assertFalse("up does not toggle", (Boolean) Game.call("checkToggle", 0));
                assertEquals(sound, Game.getInt("soundOn"));
                keys[3] = 0;
                // Key 13 stays held across the next three calls, so each of them sees it.
                keys[13] = -1;
                assertTrue((Boolean) Game.call("checkToggle", 0));
                // soundOn is 0 or 1, so 1 - sound is its flip.
                assertEquals(1 - sound, Game.getInt("soundOn"));
                assertTrue((Boolean) Game.call("checkToggle", 1));
                assertEquals(!units, Game.getBool("metricUnits"));
                // The reset row is not a setting.
                assertFalse((Boolean) Game.call("checkToggle", 2));
                // Released so the running game does not read key 13 as held.
                keys[13] = 0;
            }
        });
    }

    @Test
    public void z_creditsStartOverAtTheirEndUntilBack() throws Exception {
        // Named z_ so it runs last, leaving the credits roll for good only by the back key.
        open(CREDITS, 19);
        // Skip to the last lines: the picture line (161) and the end (177).
        Game.set("scrollLine", 158);
        // Passes once scrollLine drops below 158, meaning the roll has started over; it allows up
        // to 60 s.
        Game.waitFor("the roll to start over", 60000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("scrollLine") < 158;
            }
        });
        assertEquals(19, Game.screen());
        // The roll starting over keeps the credits open at depth 1 rather than returning to the
        // menu.
        assertEquals(1, Game.getInt("menuDepth"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
    }
}
