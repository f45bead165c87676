/*
 * Drives the career rules of a running game through Game's helpers: set writes fields by name,
 * Game.call invokes methods by name, and get, getInt and getBool read results back, each inside a
 * Game.betweenFrames step. The game is booted once and the tests run in name order on that one
 * game, so each test either sets every field it relies on first or, like d_, starts from the menu
 * the earlier ones left. The result, step and call helpers each wrap one betweenFrames step.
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

/** The career's rules, run between frames of a game at its main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerRulesTest {
    /**
     * Name and value pairs; a_ reads the names at even indexes and compares the values at odd
     * ones, so each name must be followed by its value.
     */
    private static final Object[] STATE = {"careerName", "ANNA B", "careerStage", 6, "prevStage", 5,
            "featureMask", 0x0b, "completedMask", 0x9b, "cupMask", 3, "money", 1234567, "level", 42,
            "driverAge", 27, "calendarDay", 12, "calendarMonth", 11, "calendarYear", 9, "monthsPlayed", 1, "lastRaceWon", false,
            "offerAccepted", true, "soundOn", 1, "metricUnits", false, "isLicensed", true, "extraMask", 0x0105};

    @BeforeClass
    public static void boot() throws Exception {
        // Booted once for the whole class; every test below shares the game it leaves.
        Game.startToMenu(false);
    }

    @Test
    public void a_theSaveRecordKeepsTheCareerAndLoadsItBack() throws Exception {
        // save[0] holds the record of the full career, save[1] that of the same state with
        // careerStage 0.
        final byte[][] save = new byte[2][];
        final Object[] loaded = new Object[STATE.length / 2];
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                set(STATE);
                Game.call("refreshState");
                save[0] = Game.saveRecord();
                set("careerName", "", "money", 0, "level", 0, "calendarDay", 0, "completedMask", 0, "lastRaceWon", true);
                Game.call("loadCareer");
                for (int i = 0; i < loaded.length; i++) {
                    loaded[i] = Game.get((String) STATE[2 * i]);
                }
                // With no career (state 0) only the header is written, and loading keeps the defaults.
                set(STATE);
                Game.set("careerStage", 0);
                Game.call("refreshState");
                save[1] = Game.saveRecord();
                Game.call("loadCareer");
            }
        });
        byte[] b = save[0];
        // The asserts read the record's layout: ints at 5, 9, 17, 21, 44 and 52, the stage byte at
        // 25, the name text from 26, the age at 42, and level, day and month bytes at 48 to 51.
        assertEquals(61, b.length);
        assertArrayEquals(new byte[]{0, 1, 0, 5, 6}, Arrays.copyOf(b, 5));
        assertEquals(0x0b, Game.call("readInt", b, 5));
        assertEquals(0x9b, Game.call("readInt", b, 9));
        assertEquals(3, Game.call("readInt", b, 17));
        assertEquals(0x0105, Game.call("readInt", b, 21));
        assertEquals(6, b[25]);
        assertEquals("ANNA B", new String(b, 26, 6));
        assertEquals(27, b[42]);
        assertEquals(1234567, Game.call("readInt", b, 44));
        assertArrayEquals(new byte[]{42, 0, 12, 11}, Arrays.copyOfRange(b, 48, 52));
        assertEquals(9, Game.call("readInt", b, 52));
        assertArrayEquals(new byte[]{1, 0, -1, 1, 1}, Arrays.copyOfRange(b, 56, 61));
        for (int i = 0; i < loaded.length; i++) {
            assertEquals((String) STATE[2 * i], STATE[2 * i + 1], loaded[i]);
        }
        // Without a career bytes 5 to 59 stay zero; only the last byte is written.
        assertArrayEquals(new byte[55], Arrays.copyOfRange(save[1], 5, 60));
        assertEquals(1, save[1][60]);
        // These show what loading the empty record leaves, not the values set just before it was
        // saved.
        assertEquals(0, Game.getInt("money"));
        assertEquals(7, Game.getInt("calendarMonth"));
        assertEquals(8, Game.getInt("calendarYear"));
        assertTrue(Game.getBool("lastRaceWon"));
    }

    @Test
    public void b_raceResultsAdvanceTheTestsAndPayAndLevelTheDayRaces() throws Exception {
        // Tests 2 and 3 open the shop (bit 4) and the calendar (bit 1) when won; a loss stays.
        result(3, 0, 0, true, 0);
        assertEquals(4, Game.getInt("careerStage"));
        assertEquals(1 << 4, Game.getInt("completedMask"));
        result(4, 0, 0, false, 0);
        assertEquals(4, Game.getInt("careerStage"));
        assertFalse(Game.getBool("lastRaceWon"));
        result(4, 0, 0, true, 0);
        assertEquals(5, Game.getInt("careerStage"));
        assertEquals(4, Game.getInt("prevStage"));
        assertTrue((Game.getInt("completedMask") & 2) != 0);
        // Passing a test pays nothing.
        assertEquals(0, Game.getInt("money"));
        // Day races pay the purse; the level gains 2 up to 50 and 1 more for a win, up to 100.
        result(6, 100, 49, false, 5000);
        // 100 + 5000 = 5100; the level, 49 + 2, stops at 50 on a loss.
        assertEquals(5100, Game.getInt("money"));
        assertEquals(50, Game.getInt("level"));
        // ORing 1 ignores bit 0, so only bit 1 is checked.
        assertEquals(1 << 1 | 1, Game.getInt("cupMask") | 1);
        result(6, 9999000, 49, true, 5000);
        // 9999000 + 5000 is capped at 9999999; the level reaches 50 and the win adds 1, giving 51.
        assertEquals(9999999, Game.getInt("money"));
        assertEquals(51, Game.getInt("level"));
        assertEquals(7, Game.getInt("cupMask") | 1);
        assertEquals(6, Game.getInt("careerStage"));
        // At 100 the level cannot rise further.
        result(6, 0, 100, true, 0);
        assertEquals(100, Game.getInt("level"));
    }

    @Test
    public void c_nextStageSkipsEmptyDaysAndCrossesMonthAndYearEnds() throws Exception {
        // August 2008: day 2 (index 1) is a club race, day 3 has nothing, day 4 is an event the
        // level is too low for (state 8).
        step(1, 7, 0);
        // From index 1 the empty index 2 is passed over, so calendarDay lands on 3.
        assertEquals(3, Game.getInt("calendarDay"));
        assertEquals(8, Game.getInt("careerStage"));
        assertEquals(2, Game.getInt("itemCount"));
        // Index 30 is August's last day; the step rolls into month index 8 and counts one month
        // played.
        step(30, 7, 0);
        assertEquals(0, Game.getInt("calendarDay"));
        assertEquals(8, Game.getInt("calendarMonth"));
        assertEquals(8, Game.getInt("calendarYear"));
        assertEquals(1, Game.getInt("monthsPlayed"));
        assertEquals(60, ((int[]) Game.get("stepTable")).length);
        // Index 30 of month 11, the year's last day, rolls into month 0 of year 9.
        step(30, 11, 1);
        assertEquals(0, Game.getInt("calendarMonth"));
        assertEquals(9, Game.getInt("calendarYear"));
        assertEquals(2, Game.getInt("monthsPlayed"));
        assertEquals(62, ((int[]) Game.get("stepTable")).length);
        // The stored record shows the new year after the step.
        assertEquals(9, save()[52]);
    }

    /**
     * Entering the career on a month's first day steps back across the month start and forward
     * again, so the date stays on that day and monthsPlayed keeps its value.
     */
    @Test
    public void d_enteringTheCareerOnAMonthsFirstDayKeepsItsSeason() throws Exception {
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                set(STATE);
                set("careerStage", 8, "prevStage", 8, "calendarDay", 0, "calendarMonth", 8, "calendarYear", 8);
                Game.call("refreshState");
                Game.call("loadCareer");
            }
        });
        // Bounded to six presses, so a menu that never reaches entry 1 fails at the asserts
        // instead of looping.
        for (int i = 0; i < 6 && ((int[]) Game.get("menuSelection"))[0] != 1; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(36, 5000);
        assertEquals(0, Game.getInt("calendarDay"));
        assertEquals(8, Game.getInt("calendarMonth"));
        assertEquals(1, Game.getInt("monthsPlayed"));
        // The soft key leaves screen 36, so the game ends on screen 14 for the tests after this
        // one.
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(14, 5000);
    }

    @Test
    public void e_moneyIsSetAndCappedAtSevenNines() throws Exception {
        int[] money = new int[3];
        int[] given = {123, 9999999, 10000000};
        for (int i = 0; i < 3; i++) {
            call("setMoney", given[i]);
            money[i] = Game.getInt("money");
        }
        assertArrayEquals(new int[]{123, 9999999, 9999999}, money);
        // The cap also reaches the stored record, at the money offset 44.
        assertEquals(9999999, Game.call("readInt", save(), 44));
    }

    @Test
    public void f_monthsHaveTheirDaysAndFebruaryTwentyEight() throws Exception {
        int[] days = new int[12];
        for (int m = 0; m < 12; m++) {
            days[m] = ((Integer) Game.call("daysInMonth", m)).intValue();
        }
        // No leap year: February has 28 days.
        assertArrayEquals(new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}, days);
    }

    @Test
    public void g_formatFillsNumberedParameters() throws Exception {
        String[] p = {"ANNA", "GRAND PRIX"};
        // Each %sN takes p[N], and %s0 may appear more than once.
        assertEquals("ANNA, GRAND PRIX: ANNA!", Game.call("format", "%s0, %s1: %s0!", p));
        assertEquals("NO PARAMETERS", Game.call("format", "NO PARAMETERS", p));
        // An index past the parameters is left as written.
        assertEquals("%s2 STAYS, ANNA", Game.call("format", "%s2 STAYS, %s0", p));
        assertEquals("ANNA, YOU ARE INVITED TO THE GRAND PRIX. SHOW EVERYONE WHAT YOU CAN DO!",
                Game.call("format", ResourceReader.getText(228), p));
    }

    @Test
    public void h_numbersAndMoneyGetThousandsSeparators() throws Exception {
        int[] values = {0, 999, 1000, 1005, 250000, 1000000, 1002003, 9999999};
        String[] shown = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            shown[i] = (String) call("formatNumber", values[i], '.');
        }
        shown[values.length] = (String) call("formatMoney", 11000, ',');
        // formatMoney appends text 170 after the separated number.
        assertArrayEquals(new String[]{"0", "999", "1.000", "1.005", "250.000", "1.000.000", "1.002.003",
                "9.999.999", "11,000" + ResourceReader.getText(170)}, shown);
    }

    private static void result(final int state, final int money, final int level, final boolean won,
            final int purse) throws Exception {
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                set("careerStage", state, "money", money, "level", level, "completedMask", 0, "cupMask", 0);
                Game.call("onRaceResult", won, purse);
            }
        });
    }

    /** After a won race on day index day of month (0-based) of 2008, steps on. */
    private static void step(final int day, final int month, final int season) throws Exception {
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                set("careerStage", 5, "prevStage", 5, "level", 0, "featureMask", 1, "calendarDay", day,
                        "calendarMonth", month, "calendarYear", 8, "monthsPlayed", season);
                // The step table is rebuilt for the given date before nextStage runs on it with a
                // won race.
                Game.call("buildStepTable");
                Game.call("nextStage", true);
            }
        });
    }

    /** Calls name between frames; a call that returns nothing gives textBuffer's text. */
    private static Object call(final String name, final Object... args) throws Exception {
        final Object[] out = new Object[1];
        Game.betweenFrames(new Game.Step() {
            public void run() throws Exception {
                out[0] = Game.call(name, args);
                if (out[0] == null) {
                    out[0] = Game.get("textBuffer").toString();
                }
            }
        });
        return out[0];
    }

    private static byte[] save() throws Exception {
        // Reads back the stored save under the name the game keeps it by.
        return (byte[]) call("readSave", "FerrariGT");
    }

    private static void set(Object... pairs) throws Exception {
        // Pairs must be complete; an odd count fails at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            Game.set((String) pairs[i], pairs[i + 1]);
        }
    }
}
