/*
 * Runs one quick race from the menu with the sound off, then reuses the next race to test each
 * mode's win rule and payout. The first test drives the race to the finish and returns to the menu
 * through the results; the second fakes the player's finish by setting fields, then changes mode,
 * place and time between frames and reads raceWon each time. Name order keeps the first test's
 * race ahead of the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race from the main menu: loading, countdown, racing, finish, and back to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void toMenu() throws Exception {
        Game.startToMenu(false);
    }

    @Test
    public void a_raceRunsFromLoadingToFinish() throws Exception {
        Game.quickRace(false);
        assertEquals(0, Game.getInt("gameMode"));
        // A quick race is mode 0 with three laps.
        assertEquals(3, Game.getInt("totalLaps"));
        // The player starts behind the seven other cars.
        assertEquals(7, Game.getInt("racePlace"));
        // Driving ends as soon as gameOver is set, or after 120 s at the latest.
        Game.drive(120000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.getBool("gameOver");
            }
        });
        assertTrue(Game.getBool("gameOver"));
        // The lap count passes 3 once the third lap is done.
        assertTrue(((Integer) Game.player("lap")).intValue() > 3);
        // Three laps with the throttle held leave most of the field behind.
        assertTrue(Game.getInt("racePlace") < 7);
        // A win is a place of 0 to 2, the first three.
        assertEquals(Game.getInt("racePlace") <= 2, Game.getBool("raceWon"));
        // The result takes a key once the car has run out.
        Game.waitFor("the car to stop", 20000, new Game.Condition() {
            public boolean holds() throws Exception {
                return ((Integer) Game.player("revs")).intValue() == 0;
            }
        });
        // FIRE on the results only counts once revs reach 0, and it leads back to the menu.
        Game.press(Game.FIRE);
        Game.waitScreen(14, 20000);
        int[] counts = (int[]) Game.get("raceStats");
        // The total in raceStats[14] equals the sum of entries 0, 11, 9 and 1.
        assertEquals(counts[0] + counts[11] + counts[9] + counts[1], counts[14]);
    }

    @Test
    public void b_eachModeHasItsWinTestAndReward() throws Exception {
        Game.quickRace(false);
        int[] counts = (int[]) Game.get("raceStats");
        Game.set("timeLimit", Integer.valueOf(60000));
        Game.set("targetTime", Integer.valueOf(30000));
        // The player crosses the line of the last lap.
        Object player = Game.get("mainTrack");
        // The fields are set by reflection on the live Track, faking a finish of the third lap.
        Game.field(Track.class, "phase").setInt(player, 2);
        Game.field(Track.class, "finished").setBoolean(player, true);
        Game.field(Track.class, "lap").setInt(player, 4);
        // Two frames let the game see the finish and set gameOver.
        Game.waitFrames(2);
        assertTrue(Game.getBool("gameOver"));
        // mode, racePlace, time (mode 1) or time driven clean (mode 2), result
        int[][] cases = {{0, 2, 0, 1}, {0, 3, 0, 0}, {4, 0, 0, 1}, {4, 1, 0, 0}, {1, 0, 60000, 1},
            {1, 0, 60001, 0}, {2, 0, 30000, 1}, {2, 0, 29999, 0}};
        for (int i = 0; i < cases.length; i++) {
            Game.set("gameMode", Integer.valueOf(cases[i][0]));
            Game.set("racePlace", Integer.valueOf(cases[i][1]));
            // Entries 20 and 19 get the same value so each mode reads its own time.
            counts[20] = cases[i][2];
            counts[19] = cases[i][2];
            // After two frames raceWon has been worked out again for each case, for example mode 1
            // wins at 60000 against timeLimit 60000 and loses at 60001.
            Game.waitFrames(2);
            assertEquals("case " + i, cases[i][3] == 1, Game.getBool("raceWon"));
        }
        // A third place in mode 0 pays 2000, and the total adds the bonus rows.
        Game.set("gameMode", Integer.valueOf(0));
        Game.set("racePlace", Integer.valueOf(2));
        Game.waitFrames(2);
        // The bonus rows 12 and 10 are set before FIRE so they are counted into the total.
        counts[12] = 1000;
        counts[10] = 500;
        Game.press(Game.FIRE);
        // Leaving screen 43 shows the results have been counted.
        Game.waitFor("the results to be counted", 5000, new Game.Condition() {
            public boolean holds() throws Exception {
                return Game.screen() != 43;
            }
        });
        // Place 2 in mode 0 pays 2000 into entry 0.
        assertEquals(2000, counts[0]);
        assertEquals(2000 + 1000 + 500 + counts[1], counts[14]);
    }
}
