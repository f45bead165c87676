/*
 * Pauses a quick race started with the sound on and checks the pause menu, its dialogs, the race
 * clock and the tunes, in name order, with each test starting from where the last one left the
 * race. toRace drives for 1.5 s so the clock and race tune are running; a_ pauses, b_ and c_ stay
 * in the pause menu, d_ resumes, and the later tests pause again, restart, quit to the menu, and
 * finally end the MIDlet in j_, which must run last. Helpers read the race clock, the pause row
 * and screen pixels, call hideNotify and showNotify on the canvas, and measure whether frames are
 * still being drawn.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause menu (32) of a timed race with the sound on: its rows, the confirm dialog (33), help
 * (35), the race clock while paused, and hiding and showing the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void toRace() throws Exception {
        Game.startToMenu(true);
        Game.quickRace(true);
        // The condition is never true, so drive always runs the full 1500 ms and the race clock
        // has time to move.
        Game.drive(1500, new Game.Condition() {
            public boolean holds() {
                return false;
            }
        });
    }

    private static int clock() throws Exception {
        // The clock comes from the game's own raceClockMillis method, so the tests see what the
        // race counts, not wall time.
        return ((Integer) Game.call("raceClockMillis")).intValue();
    }

    private static int row() throws Exception {
        return ((int[]) Game.get("menuSelection"))[0];
    }

    /** Pixels of the rows y .. y + h - 1 of the game area. */
    private static int[] rows(int y, int h) throws Exception {
        // The band is the full 128-pixel width, h rows starting at y, in row-major order.
        return Game.screenshot().getRGB(0, y, 128, h, null, 0, 128);
    }

    private static void notify(final String hideOrShow) throws Exception {
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                // The method is looked up by name so one helper serves both hideNotify and
                // showNotify; it runs between frames so it never lands in the middle of one.
                GloftFEGT.canvas.getClass().getMethod(hideOrShow).invoke(GloftFEGT.canvas);
            }
        });
    }

    /** frameCounter does not move for ms: nothing is painted (or the screen is 32 or 35). */
    private static boolean still(long ms) throws Exception {
        // A frame counted in between makes this false, so a true result means no frame ran for the
        // whole ms.
        int frames = Game.getInt("frameCounter");
        Thread.sleep(ms);
        return Game.getInt("frameCounter") == frames;
    }

    /** Confirms the selected row of the pause menu and answers Yes in the confirm dialog. */
    private static void confirmYes() throws Exception {
        // The dialog starts on No, as h_ shows, so DOWN is needed before FIRE to answer Yes.
        Game.press(Game.FIRE);
        Game.waitScreen(33, 5000);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    @Test
    public void a_leftSoftKeyPausesTheRaceItsClockAndMusic() throws Exception {
        // Tune 5 is the quick-race tune, playing since toRace.
        assertTrue(ResourceReader.isPlaying(5));
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(32, 5000);
        // pausedScreen remembers 43, the race screen that Resume goes back to.
        assertEquals(43, Game.getInt("pausedScreen"));
        assertFalse(ResourceReader.isPlaying(5));
        int stopped = clock();
        // A full second with no frame and the same clock value shows the race itself is stopped,
        // not only hidden.
        assertTrue(still(1000));
        assertEquals(stopped, clock());
        // Seven rows: up from Resume wraps to the last one, Exit game.
        assertEquals(0, row());
        Game.press(Game.UP);
        // Seven rows, 0 to 6, and UP from row 0 wraps to row 6.
        assertEquals(6, row());
        // DOWN wraps back to Resume.
        Game.press(Game.DOWN);
    }

    @Test
    public void b_soundAndUnitsToggleAndShowTheirValues() throws Exception {
        // Row 2 is sound, drawn in the pixel rows 50 to 63.
        Game.pauseRow(2);
        int[] shown = rows(50, 14);
        Game.press(Game.RIGHT);
        assertEquals(0, Game.getInt("soundOn"));
        assertFalse(Arrays.equals(shown, rows(50, 14)));
        Game.press(Game.LEFT);
        assertEquals(1, Game.getInt("soundOn"));
        // Switching back restores exactly the same pixels, so the value is redrawn the same way
        // each time.
        assertArrayEquals(shown, rows(50, 14));
        // Turning the sound on plays the menu tune.
        assertTrue(ResourceReader.isPlaying(3));
        // Row 3 is units, drawn in the pixel rows 65 to 78, and RIGHT flips it both ways.
        Game.pauseRow(3);
        shown = rows(65, 14);
        boolean units = Game.getBool("metricUnits");
        Game.press(Game.RIGHT);
        assertEquals(!units, Game.getBool("metricUnits"));
        assertFalse(Arrays.equals(shown, rows(65, 14)));
        Game.press(Game.RIGHT);
        assertEquals(units, Game.getBool("metricUnits"));
    }

    @Test
    public void c_helpShowsItsTextAndGoesBack() throws Exception {
        Game.pauseRow(4);
        // Pixel rows 20 to 124 cover the menu, so any change shows the help screen replaced it.
        int[] menu = rows(20, 105);
        Game.press(Game.FIRE);
        Game.waitScreen(35, 5000);
        assertFalse(Arrays.equals(menu, rows(20, 105)));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(32, 5000);
    }

    @Test
    public void d_resumeGoesOnWithTheRaceWithoutThePausedTime() throws Exception {
        // The clock is still stopped from a_, and the test sleeps 1.5 s while paused before
        // resuming.
        int stopped = clock();
        long wall = System.currentTimeMillis();
        Thread.sleep(1500);
        Game.pauseRow(0);
        Game.press(Game.FIRE);
        Game.waitScreen(43, 5000);
        assertTrue(ResourceReader.isPlaying(5));
        int time = ((int[]) Game.get("raceStats"))[20];
        // The time raceStats[20] counts must not have gone back and must have grown by less than
        // the wall time less a second; for example, after 2000 ms of wall time it may have grown
        // by under 1000 ms, so the paused span was left out.
        assertTrue(time >= stopped && time - stopped < System.currentTimeMillis() - wall - 1000);
    }

    @Test
    public void e_hidingStopsTheGameAndShowingOpensThePauseMenu() throws Exception {
        // Hiding happens mid-race, not from the pause menu.
        int before = clock();
        long wall = System.currentTimeMillis();
        notify("hideNotify");
        // Hiding stops painting and the race tune.
        assertTrue(still(1500));
        assertFalse(ResourceReader.isPlaying(5));
        // A second hide before the show changes nothing (the clock stays stopped from the
        // first); one show brings the game back.
        notify("hideNotify");
        Thread.sleep(300);
        notify("showNotify");
        Game.waitScreen(32, 5000);
        // Showing goes to the pause menu and not straight back to the race, with 43 remembered as
        // the screen to return to.
        assertEquals(43, Game.getInt("pausedScreen"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(43, 5000);
        assertTrue(ResourceReader.isPlaying(5));
        // As in d_, the hidden span must be missing from the race clock.
        assertTrue(clock() - before < System.currentTimeMillis() - wall - 1000);
    }

    /**
     * MicroEmulator pauses and resumes a MIDlet (its window minimised and restored) through
     * pauseApp and startApp only.
     */
    @Test
    public void f_theEmulatorsPauseHidesTheGame() throws Exception {
        MIDletBridge.getMIDletAccess(GloftFEGT.midlet).pauseApp();
        // The results are kept rather than asserted one by one, so the race is always resumed
        // before anything can fail.
        boolean still = still(600);
        boolean silent = !ResourceReader.isPlaying(5);
        MIDletBridge.getMIDletAccess(GloftFEGT.midlet).startApp();
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s instead of calling waitScreen, so a missing pause menu does not
        // throw before the cleanup below.
        while (Game.screen() != 32 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        boolean menu = Game.screen() == 32;
        // Only when the pause menu came up is it closed with back, so later tests find the race
        // running.
        if (menu) {
            Game.press(Game.RIGHT_SOFT);
            Game.waitScreen(43, 5000);
        }
        // The three outcomes are joined into one string so a failure reports all of them together.
        assertEquals("painting stopped, sound freed, pause menu on resume", "true true true",
                still + " " + silent + " " + menu);
    }

    @Test
    public void h_restartAsksAndStartsTheRaceAgain() throws Exception {
        // The race is running again after f_, so it is paused here first.
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(32, 5000);
        Game.pauseRow(1);
        Game.press(Game.FIRE);
        Game.waitScreen(33, 5000);
        // No goes back to the pause menu, with Resume selected again.
        Game.press(Game.FIRE);
        Game.waitScreen(32, 5000);
        Game.pauseRow(1);
        confirmYes();
        // Screen 46 starts the race over: the player waits on the last segment with speed 0, just
        // behind the line.
        Game.waitScreen(46, 5000);
        assertEquals(Game.getInt("segmentCount") - 1, ((Integer) Game.player("position")).intValue());
        assertEquals(0, ((Integer) Game.player("speed")).intValue());
        Game.waitScreen(43, 10000);
        // Once racing resumes, the clock has restarted from zero.
        assertTrue(((int[]) Game.get("raceStats"))[20] < 1000);
    }

    @Test
    public void i_quitGoesThroughRoutingToTheMenuWhereShowOnlyRepaints() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(32, 5000);
        // Row 5 quits the race for the menu; it passes through routing first, so up to 20 s is
        // allowed.
        Game.pauseRow(5);
        confirmYes();
        Game.waitScreen(14, 20000);
        // Routing (30) lets the menu start the title tune again.
        assertTrue(ResourceReader.isPlaying(0));
        notify("hideNotify");
        // On the menu, hiding still stops the frames.
        assertTrue(still(600));
        notify("showNotify");
        Game.waitFrames(3);
        // Showing on the menu keeps screen 14, unlike during a race, where it opens the pause
        // menu.
        assertEquals(14, Game.screen());
    }

    @Test
    public void j_exitAsksAndEndsTheMIDlet() throws Exception {
        // A fresh race to end from, since i_ left the game on the menu.
        Game.quickRace(false);
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(32, 5000);
        // UP from Resume wraps to row 6, Exit game.
        Game.press(Game.UP);
        confirmYes();
        Game.waitFor("the MIDlet to end", 10000, new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != GloftFEGT.midlet;
            }
        });
        // Once the MIDlet has ended, the screen reads -1 and the menu tune has stopped.
        assertEquals(-1, Game.screen());
        assertFalse(ResourceReader.isPlaying(3));
    }
}
