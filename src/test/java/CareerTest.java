/*
 * Plays one career through a single running game, each test picking up the screen and state the
 * test before it left, so JUnit must run the methods in name order. Keys go in through Game,
 * progress is checked by waiting for screen numbers and by reading GameCanvas fields by name, and
 * persistence is checked by reading the save record between two frames. The race helper really
 * drives each race, steering from the player's live track fields, so stage results come from play
 * rather than from set state. Money, owned cars and the calendar carry forward from test to test,
 * and the last test restarts the MIDlet to check the reload.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A career played as a player does, in one session: a new driver and its first race, the hub and
 * its tutorials, the inbox, the car choice, the gate and time stages won by play, the calendar, the
 * hidden key sequence, the shop, a day race with its results, and the save loaded after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /** Left soft-key labels (leftKeyLabel): none, accept, start race. */
    private static final int NONE = 10, ACCEPT = 167, START = 201;

    /**
     * Boots with sound off and takes the second main menu row to driver choice (screen 41). Left
     * from the first candidate shows text 291, and two Rights step back past it to text 286, which
     * is the one picked. Names are compared against text resources, so the checks do not depend on
     * the language.
     */
    @Test
    public void a_newCareerPicksADriverAndWinsItsFirstRaceToTheHub() throws Exception {
        Game.startToMenu(false);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(41, 5000);
        assertEquals(ResourceReader.getText(289), Game.get("candidateName"));
        Game.press(Game.LEFT);
        assertEquals(ResourceReader.getText(291), Game.get("candidateName"));
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        String name = ResourceReader.getText(286);
        assertEquals(name, Game.get("candidateName"));
        Game.press(Game.FIRE);
        race();
        Game.waitScreen(36, 20000);
        assertEquals(name, Game.get("careerName"));
        assertEquals(3, Game.getInt("careerStage"));
        // Inbox and car choice open; calendar and shop wait for the next stages.
        assertEquals(0x88, Game.getInt("completedMask") & 0x9a);
        // Byte 4 of the save holds the stage. The name's bytes start at offset 26 and are compared
        // in the platform's default charset.
        byte[] save = save();
        assertEquals(3, save[4]);
        assertArrayEquals(name.getBytes(), Arrays.copyOfRange(save, 26, 26 + name.length()));
    }

    /**
     * Bit 0 of save byte 9 must be set once tutorial 278 is closed. Down from row 3 leaves the
     * cursor at 3, so row 3 is the last hub row. Rows 2 and 0 are still locked: each shows
     * tutorial 281 and stays on the hub (36).
     */
    @Test
    public void b_hubTutorialClosesAndLockedRowsSayTheyAreLocked() throws Exception {
        closeTutorial(278);
        assertTrue((save()[9] & 1) != 0);
        assertEquals(3, Game.getInt("careerCursor"));
        Game.press(Game.DOWN);
        assertEquals(3, Game.getInt("careerCursor"));
        for (int row : new int[]{2, 0}) {
            hubRow(row);
            Game.press(Game.FIRE);
            closeTutorial(281);
            assertEquals(36, Game.screen());
        }
    }

    /**
     * Opening the inbox zeroes unreadCount, and its left key offers accept. Fire accepts and goes
     * to car choice (39), with messageData[0] set to 2.
     */
    @Test
    public void c_inboxShowsTheOfferAndAcceptingLeadsToCarChoice() throws Exception {
        open(1, 37);
        closeTutorial(279);
        assertEquals(ACCEPT, Game.getInt("leftKeyLabel"));
        assertEquals(0, Game.getInt("unreadCount"));
        Game.press(Game.FIRE);
        Game.waitScreen(39, 5000);
        assertEquals(2, ((int[]) Game.get("messageData"))[0]);
        assertTrue(Game.getBool("offerAccepted"));
    }

    @Test
    public void d_carChoiceCyclesCarsAndColoursAndStartsTheGateStage() throws Exception {
        assertEquals(START, Game.getInt("leftKeyLabel"));
        Game.press(Game.RIGHT);
        // A car not owned shows its lock: no colours, no start.
        assertEquals(1, Game.getInt("selectedEntry"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("carPaint"));
        assertEquals(NONE, Game.getInt("leftKeyLabel"));
        assertEquals(39, Game.screen());
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(3, Game.getInt("selectedEntry"));
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        assertEquals(3, Game.getInt("carPaint"));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(1, Game.getInt("carPaint"));
        Game.press(Game.FIRE);
        race();
        assertEquals(7, Game.getInt("categoryType"));
        assertEquals(7, Game.getInt("otherSideGates"));
        Game.waitScreen(36, 20000);
        assertEquals(4, Game.getInt("careerStage"));
        assertTrue("the shop opens", isDone(4));
        assertFalse(isDone(1));
    }

    /**
     * Depends on d having opened the time stage. raceStats[20] must be at most 37000. The win
     * moves the stage to 5 and sets calendar bit 1, and save byte 4 follows the stage.
     */
    @Test
    public void e_timeStageWonByPlayOpensTheCalendar() throws Exception {
        acceptOffer();
        Game.press(Game.FIRE);
        race();
        assertEquals(3, Game.getInt("categoryType"));
        assertTrue(((int[]) Game.get("raceStats"))[20] <= 37000);
        Game.waitScreen(36, 20000);
        assertEquals(5, Game.getInt("careerStage"));
        assertTrue("the calendar opens", isDone(1));
        // The calendar moved on to the first club race, day 2.
        assertEquals(1, Game.getInt("calendarDay"));
        assertEquals(5, save()[4]);
    }

    /**
     * The title is text 214 plus a number, which is 1 at first and 0 after Right moves the cursor
     * to 1. With bodyLineCount 7, last is 3: four Downs clamp at 3, and one Up gives 2. Right at
     * cursor 1 does nothing, so 1 is the last message. The right soft key goes back to the hub.
     */
    @Test
    public void f_inboxPagesMessagesAndScrollsALongOne() throws Exception {
        open(1, 37);
        assertEquals(ResourceReader.getText(214) + 1, ((String[]) Game.get("titleLines"))[0]);
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        assertEquals(0, Game.getInt("careerCursor"));
        assertEquals("four lines do not scroll", 0, Game.getInt("bodyScroll"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("careerCursor"));
        assertEquals(ResourceReader.getText(214) + 0, ((String[]) Game.get("titleLines"))[0]);
        int last = Game.getInt("bodyLineCount") - 4;
        assertTrue(last > 0);
        for (int i = 0; i <= last; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(last, Game.getInt("bodyScroll"));
        Game.press(Game.UP);
        assertEquals(last - 1, Game.getInt("bodyScroll"));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("careerCursor"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(36, 5000);
    }

    @Test
    public void g_calendarGridMovesAndAnEventDayOpensItsRules() throws Exception {
        open(0, 42);
        closeTutorial(284);
        // The header right of x 124 (the date ends there), copied before the screen changes.
        int[] header = Game.screenshot().getRGB(125, 9, 3, 9, null, 0, 3);
        assertEquals(1, Game.getInt("careerCursor"));
        assertEquals(31, Game.getInt("gridCount"));
        // Up from cell 1 stays in the top row. Two Lefts stop at 0 instead of wrapping.
        Game.press(Game.UP);
        Game.press(Game.LEFT);
        Game.press(Game.LEFT);
        assertEquals(0, Game.getInt("careerCursor"));
        // Day 1 is an event (kind 0): its popup opens with OK; day 2 is a club race: none.
        Game.press(Game.FIRE);
        assertEquals(1, Game.getInt("detailVisible"));
        assertEquals(165, Game.getInt("leftKeyLabel"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("detailVisible"));
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(0, Game.getInt("detailVisible"));
        // Six columns fit the expected result: 1→7→8→14→15→21→22→28→29. Past that, Down would go
        // beyond cell 30, and Right is already in the last column.
        for (int i = 0; i < 7; i++) {
            Game.press(Game.DOWN);
            Game.press(Game.RIGHT);
        }
        assertEquals("the cursor stops at the last column and the last full row", 29, Game.getInt("careerCursor"));
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(36, 5000);
        for (int i = 0; i < header.length; i++) {
            assertTrue("date pixel at x " + (125 + i % 3), (header[i] & 0xffffff) != 0xffffff);
        }
    }

    @Test
    public void h_hubHiddenSequenceNeedsEveryKeyInOrder() throws Exception {
        // The first attempt puts 48 after the third code and breaks the order, so money is
        // unchanged. The exact order then adds 500000 and resets the position to 0. Money is saved
        // little-endian at offset 44.
        int money = Game.getInt("money");
        keys(57, 55, 51, 48, 49, 42, 51);
        assertEquals(money, Game.getInt("money"));
        keys(57, 55, 51, 49, 42, 51);
        assertEquals(money + 500000, Game.getInt("money"));
        assertEquals(money + 500000, readInt(save(), 44));
        assertEquals(0, Game.getInt("keySequencePos"));
    }

    /**
     * Spends the 500000 from h. Buying the first car costs 200000 and sets featureMask bit 1.
     * Selling it back returns 150000, leaving money down 50000. A failed buy sets menuMode 6, and
     * Right switches to the sell list (menuMode 3).
     */
    @Test
    public void i_shopBuysAndSellsACarAndTheMoneyFollows() throws Exception {
        int money = Game.getInt("money");
        open(2, 38);
        closeTutorial(285);
        assertEquals(3, ((int[]) Game.get("buyableCars")).length);
        assertEquals(0, ((int[]) Game.get("sellableCars")).length);
        shopConfirm(166);
        assertEquals(money - 200000, Game.getInt("money"));
        assertTrue(owns(1));
        assertEquals(money - 200000, readInt(save(), 44));
        // The figure shown counts down while the popup is up; OK ends the count.
        int shown = Game.getInt("shownMoney");
        assertTrue(shown > money - 200000 && shown < money);
        Game.press(Game.FIRE);
        assertEquals(money - 200000, Game.getInt("shownMoney"));
        // The list lost the car bought; the next one costs more than is left.
        shopConfirm(166);
        assertEquals(6, Game.getInt("menuMode"));
        assertEquals(money - 200000, Game.getInt("money"));
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT);
        assertEquals(3, Game.getInt("menuMode"));
        assertEquals(1, ((int[]) Game.get("sellableCars")).length);
        shopConfirm(166);
        assertEquals(money - 50000, Game.getInt("money"));
        assertFalse(owns(1));
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(36, 5000);
    }

    /**
     * In name order this runs after the buy test. The 400000 added between frames pays for two
     * cars: car 1, then car 3 after Down. Down pressed while the sell question is up does not
     * change the pick, so car 1 goes first and car 3 on the next sale.
     */
    @Test
    public void i_shopSellsTheCarAskedForWhenDownIsPressedDuringTheQuestion() throws Exception {
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                Game.set("money", Integer.valueOf(Game.getInt("money") + 400000));
            }
        });
        open(2, 38);
        shopConfirm(166);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        shopConfirm(166);
        Game.press(Game.FIRE);
        assertTrue(owns(1) && owns(3));
        Game.press(Game.RIGHT);
        shopConfirm(166, Game.DOWN);
        assertFalse(owns(1));
        assertTrue(owns(3));
        Game.press(Game.FIRE);
        shopConfirm(166);
        assertFalse(owns(3));
        Game.press(Game.FIRE);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(36, 5000);
    }

    /**
     * The result rows build up over time, so the first Fire stays on screen 26 and later Fires
     * continue. Money grows by exactly raceStats[14]. The save holds money at offset 44, level at
     * 48 and the calendar day at 50.
     */
    @Test
    public void j_aWonDayRaceShowsItsResultsAndMovesTheCalendarOn() throws Exception {
        int money = Game.getInt("money");
        acceptOffer();
        Game.press(Game.FIRE);
        race();
        Game.waitScreen(26, 10000);
        int total = ((int[]) Game.get("raceStats"))[14];
        assertTrue(total >= 10000);
        // The rows come one a second; the screen waits for all of them before Continue.
        Game.press(Game.FIRE);
        assertEquals(26, Game.screen());
        for (int i = 0; i < 40 && Game.screen() == 26; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitScreen(36, 10000);
        assertEquals(money + total, Game.getInt("money"));
        assertEquals(3, Game.getInt("level"));
        assertTrue(Game.getInt("calendarDay") > 1);
        byte[] save = save();
        assertEquals(money + total, readInt(save, 44));
        assertEquals(3, save[48]);
        assertEquals(Game.getInt("calendarDay"), save[50]);
    }

    @Test
    public void k_aRestartLoadsTheSavedCareer() throws Exception {
        // Values are kept before quitting to the menu (14). They are zeroed between frames, so
        // only a reload from the record store can make them match again after the restart. Up to
        // six Downs reach menu row 1, which reopens the hub with the offer text rebuilt.
        String name = (String) Game.get("careerName");
        final int[] kept = new int[6];
        final String[] fields = {"money", "level", "careerStage", "calendarDay", "calendarMonth", "completedMask"};
        for (int i = 0; i < fields.length; i++) {
            kept[i] = Game.getInt(fields[i]);
        }
        String offer = ((String[]) Game.get("messageTexts"))[2];
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                for (String f : fields) {
                    Game.set(f, Integer.valueOf(0));
                }
                Game.set("careerName", null);
                Game.set("messageTexts", null);
                Game.set("inboxRebuilt", Boolean.FALSE);
            }
        });
        restart();
        assertEquals(name, Game.get("careerName"));
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], kept[i], Game.getInt(fields[i]));
        }
        for (int i = 0; i < 6 && ((int[]) Game.get("menuSelection"))[0] != 1; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(36, 5000);
        assertEquals(kept[3], Game.getInt("calendarDay"));
        assertEquals(offer, ((String[]) Game.get("messageTexts"))[2]);
    }

    /**
     * Fire is pressed through the intro (46) at most 30 times until the race screen (43) shows.
     * After gameOver, up to 60 Fires leave the race screen.
     */
    private static void race() throws Exception {
        Game.waitScreen(46, 40000);
        for (int i = 0; i < 30 && Game.screen() == 46; i++) {
            Game.press(Game.FIRE);
        }
        Game.waitScreen(43, 10000);
        drive();
        Game.waitFor("the result", 30000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getBool("gameOver");
            }
        });
        for (int i = 0; i < 60 && Game.screen() == 43; i++) {
            Game.press(Game.FIRE);
        }
    }

    /** Holds Up and steers to the middle, or before a gate to the side away from its post. */
    private static void drive() throws Exception {
        // Gates count only in category 7. A gate is near when it is at most 2 segments ahead, with
        // wrap: for length 100, gate 1 and position 99, (1-99+100)%100 is 2. A post with negative
        // x keeps the car in [10, 400], otherwise in [-400, -10]; with no gate near, the band is
        // [-60, 60].
        int[] gates = Game.getInt("categoryType") == 7 ? (int[]) Game.get("gateSegments") : new int[0];
        int[] ids = (int[]) Game.get("gateObjects");
        short[] postX = (short[]) Game.get("objectX");
        int length = Game.getInt("segmentCount");
        long end = System.currentTimeMillis() + 120000;
        int steer = 0;
        Game.hold(Game.UP);
        try {
            while ((Game.screen() == 43 || Game.screen() == 47) && !Game.getBool("gameOver")
                    && System.currentTimeMillis() < end) {
                int at = ((Integer) Game.player("position")).intValue();
                int x = ((Integer) Game.player("lateralPos")).intValue();
                int low = -60, high = 60;
                for (int g = 0; g < gates.length; g++) {
                    if ((gates[g] - at + length) % length <= 2) {
                        low = postX[ids[g]] < 0 ? 10 : -400;
                        high = postX[ids[g]] < 0 ? 400 : -10;
                    }
                }
                int want = x > high ? Game.LEFT : x < low ? Game.RIGHT : 0;
                // Keys change only when the wanted direction changes, so one steer stays held
                // instead of being pressed again every 10 ms.
                if (want != steer) {
                    if (steer != 0) {
                        Game.release(steer);
                    }
                    if (want != 0) {
                        Game.hold(want);
                    }
                    steer = want;
                }
                Thread.sleep(10);
            }
        } finally {
            if (steer != 0) {
                Game.release(steer);
            }
            Game.release(Game.UP);
        }
    }

    /** Restarts the MIDlet in this JVM; the record store stays. Plays the boot to the main menu. */
    private static void restart() throws Exception {
        final Object old = GloftFEGT.midlet;
        // Waits until MIDletBridge reports a different current MIDlet, which shows that the old
        // run ended.
        Game.call("clearRunFlag");
        Game.waitFor("the MIDlet to end", 10000, new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != old;
            }
        });
        GloftFEGT.midlet = null;
        // Common.startMidlet is private, so it is called by reflection on the running emulator
        // with the current MIDletAccess. The boot then follows startToMenu with sound off.
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), GloftFEGT.class, MIDletBridge.getMIDletAccess());
        Game.waitScreen(12, 30000);
        Game.press(Game.FIRE);
        Game.waitScreen(13, 10000);
        Game.press(Game.FIRE);
        Game.waitScreen(14, 5000);
    }

    /** The save record, read between two frames. */
    private static byte[] save() throws Exception {
        // The one-slot array lets the inner class hand back its result. Reading on the paint
        // thread means the record is never read while a frame is running.
        final byte[][] record = new byte[1][];
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                record[0] = Game.saveRecord();
            }
        });
        return record[0];
    }

    private static void acceptOffer() throws Exception {
        open(1, 37);
        // Up to four Rights walk the messages until the left key offers accept.
        for (int i = 0; i < 4 && Game.getInt("leftKeyLabel") != ACCEPT; i++) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(39, 5000);
        assertEquals(START, Game.getInt("leftKeyLabel"));
    }

    /**
     * Opens the shop's question with the left soft key, presses keys while it is up and confirms it
     * once it has grown.
     */
    private static void shopConfirm(int label, int... keys) throws Exception {
        // The label must match on opening. The keys go in while the question grows, and the
        // confirm waits for popupState 2.
        Game.press(Game.LEFT_SOFT);
        assertEquals(label, Game.getInt("leftKeyLabel"));
        keys(keys);
        Game.waitFor("the question", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getInt("popupState") == 2;
            }
        });
        Game.press(Game.LEFT_SOFT);
    }

    private static void hubRow(int row) throws Exception {
        assertEquals(36, Game.screen());
        // Steps toward row, at most four presses. If row is never reached it stops without
        // failing.
        for (int i = 0; i < 4 && Game.getInt("careerCursor") != row; i++) {
            Game.press(Game.getInt("careerCursor") > row ? Game.UP : Game.DOWN);
        }
    }

    /** Closes the tutorial popup showing text page. */
    private static void closeTutorial(int page) throws Exception {
        // page must be the first entry. Up to four Fires close the popup, which leaves
        // tutorialPages null.
        assertEquals(page, ((int[]) Game.get("tutorialPages"))[0]);
        for (int i = 0; i < 4 && Game.get("tutorialPages") != null; i++) {
            Game.press(Game.FIRE);
        }
        assertNull(Game.get("tutorialPages"));
    }

    private static void open(int row, int screen) throws Exception {
        hubRow(row);
        Game.press(Game.FIRE);
        Game.waitScreen(screen, 5000);
    }

    private static void keys(int... codes) throws Exception {
        for (int k : codes) {
            Game.press(k);
        }
    }

    private static boolean isDone(int bit) throws Exception {
        return (Game.getInt("completedMask") & 1 << bit) != 0;
    }

    private static boolean owns(int car) throws Exception {
        return (Game.getInt("featureMask") & 1 << car) != 0;
    }

    /**
     * Little-endian: bytes 0x20, 0xA1, 0x07, 0x00 give 0x0007A120, which is 500000.
     */
    static int readInt(byte[] b, int i) {
        return b[i] & 0xff | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }
}
