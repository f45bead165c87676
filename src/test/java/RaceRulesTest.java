/*
 * Checks the race rules on the shipped data by calling the game's methods directly on fields set
 * up by hand. Before each test the career's gate stage is loaded afresh, and the player's Track is
 * built, given its rider data and placed at the end of the last segment. The tests cover the
 * level's segments and objects, the goal of each challenge category, how racers are filed into
 * depth slices, and what a handleStep does at the line, at a gate and at a tree. No test depends
 * on another, so there is no fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a race rests on, on the shipped level and car data: the level loader, the goals of the
 * challenge categories, the slice sort of the racers, and the racer's laps, gates and crashes.
 */
public class RaceRulesTest {
    /**
     * The player's Track, rebuilt for every test and set as mainTrack, the track the game treats
     * as the player's.
     */
    private Track player;

    @Before
    public void loadGateLevel() throws Exception {
        // The career's gate stage: challenge mode 3 loads slot 3 of level 0.
        Game.set("gameMode", Integer.valueOf(3));
        Game.set("careerStage", Integer.valueOf(6));
        // Fresh arrays each time, so counts and held keys from an earlier test cannot leak in.
        Game.set("raceStats", new int[21]);
        Game.set("keyStates", new byte[15]);
        // loadLevel(0, 3) loads slot 3 of level 0, the gate stage named above.
        Game.call("loadLevel", Integer.valueOf(0), Integer.valueOf(3));
        player = new Track(0);
        // loadRiderData fills the player's Track and is expected to return 1.
        assertEquals(1, ((Integer) Game.call("loadRiderData", Integer.valueOf(0), player)).intValue());
        Game.set("mainTrack", player);
        Game.set("totalLaps", Integer.valueOf(1));
        // Segment 31 is the last of the 32 and sub-position 1023 sits just short of the line, so
        // the first step crosses it; phase 1 and active make the Track race.
        player.setPosition(0, 31, 1023, 0);
        player.phase = 1;
        player.active = true;
    }

    @Test
    public void theLevelLoadsWithItsGatesMergedIntoTheObjects() throws Exception {
        assertEquals(32, Game.getInt("segmentCount"));
        assertEquals(200, Game.getInt("roadHalfWidth"));
        assertEquals(3, GameCanvas.laneCount);
        assertEquals(1, Game.getInt("otherCarCount"));
        // Six roadside objects of the level, then the seven gates of cell 3.
        assertEquals(13, GameCanvas.objectKinds.length);
        assertEquals(7, Game.getInt("gateCount"));
        int[] gateSegments = {5, 9, 13, 17, 21, 25, 28};
        for (int k = 0; k < 7; k++) {
            // Each gate segment holds 4096 + id, with the gate ids running 6 to 12 in segment
            // order; indexOfId maps id 6 + k back to gate k.
            assertEquals(4096 + 6 + k, GameCanvas.segmentDecorations[gateSegments[k]]);
            assertEquals(k, GameCanvas.indexOfId(6 + k));
        }
        // Id 3 belongs to a roadside object, not a gate, so indexOfId returns -1.
        assertEquals(-1, GameCanvas.indexOfId(3));
        // pendingKinds is null once the gates have been merged in.
        assertNull(Game.get("pendingKinds"));
    }

    @Test
    public void eachChallengeCategoryHasItsGoal() throws Exception {
        // Category 2 is met while score is below passLimit: 1 of 2 passes, 2 does not.
        Game.set("categoryType", Integer.valueOf(2));
        Game.set("passLimit", Integer.valueOf(2));
        Game.set("score", Integer.valueOf(1));
        assertTrue(goal());
        Game.set("score", Integer.valueOf(2));
        assertFalse(goal());
        Game.set("categoryType", Integer.valueOf(4));
        // Category 4 with racePlace 0 fails with trapPasses {1, 0} and passes with {1, 2}.
        Game.set("trapPasses", new int[]{1, 0});
        Game.set("racePlace", Integer.valueOf(0));
        assertFalse(goal());
        Game.set("trapPasses", new int[]{1, 2});
        assertTrue(goal());
        Game.set("goalCount", Integer.valueOf(7));
        Game.set("categoryType", Integer.valueOf(6));
        // Category 6 passes when sameSideGates reaches goalCount, 7 of 7; category 7 fails with
        // otherSideGates at 6 of 7.
        Game.set("sameSideGates", Integer.valueOf(7));
        assertTrue(goal());
        Game.set("categoryType", Integer.valueOf(7));
        Game.set("otherSideGates", Integer.valueOf(6));
        assertFalse(goal());
        Game.set("categoryType", Integer.valueOf(3));
        // With these values category 3 is not met.
        assertFalse(goal());
    }

    private static boolean goal() throws Exception {
        return ((Boolean) Game.call("goalReached")).booleanValue();
    }

    @Test
    public void racersAreFiledBySliceFarthestFirst() throws Exception {
        // Nine slice bounds, 1024 apart from 600, each one step of 4096 deep.
        int[] depth = new int[9];
        int[] step = new int[9];
        for (int i = 0; i < 9; i++) {
            depth[i] = 600 + 1024 * i;
            step[i] = 4096;
        }
        GameCanvas.sliceDepth = depth;
        GameCanvas.sliceStepDepth = step;
        // Slice i runs from sliceSegments[i], so segments 30 and 31 come before the wrap to 0 and
        // the list ends at segment 6.
        GameCanvas.sliceSegments = new int[]{30, 31, 0, 1, 2, 3, 4, 5, 6};
        Game.set("sliceCarCounts", new short[8]);
        Game.set("sliceRacerCounts", new short[8]);
        // Eight slices of up to ten racers each.
        Game.set("sliceCars", new Track[8][10]);
        Game.set("sliceRacers", new Track[8][10]);
        Game.set("cameraSubPosition", Integer.valueOf(500));
        Track near = racer(31, 100);
        Track far = racer(31, 900);
        Track middle = racer(31, 500);
        Track wrapped = racer(1, 0);
        racer(5, 700);
        racer(10, 0);
        Track[] slice1 = ((Track[][]) Game.get("sliceCars"))[1];
        // The three racers on segment 31 are all filed in slice 1, the farthest first:
        // sub-positions 900, 500, 100.
        assertSame(far, slice1[0]);
        assertSame(middle, slice1[1]);
        assertSame(near, slice1[2]);
        // Segment 1 sits past the wrap at slice index 3 and is filed there.
        assertSame(wrapped, ((Track[][]) Game.get("sliceCars"))[3][0]);
        short[] filed = (short[]) Game.get("sliceCarCounts");
        assertEquals(3, filed[1]);
        // Slice 7 takes only racers short of the camera's distance into its segment.
        assertEquals(0, filed[7]);
        assertEquals(0, filed[6] + filed[5] + filed[4]);
    }

    private static Track racer(int position, int subPosition) throws Exception {
        // Each racer is a new Track(1) filed through the game's own addToSlice.
        Track t = new Track(1);
        t.position = position;
        t.subPosition = subPosition;
        t.active = true;
        Game.call("addToSlice", t);
        return t;
    }

    @Test
    public void crossingTheLineCountsLapsAndEndsTheRace() throws Exception {
        // Velocity is held with 12 fractional bits, so this is 60 in whole units.
        player.velocity = 60 << 12;
        player.handleStep(400);
        // The first step crosses the line: the lap count rises to 1 and the position wraps to
        // segment 0, and with totalLaps 1 the race goes on.
        assertEquals(1, player.lap);
        assertEquals(0, player.position);
        assertFalse(player.finished);
        player.position = 31;
        player.subPosition = 1020;
        player.handleStep(400);
        // A second crossing makes lap 2, more than totalLaps, so the racer finishes and enters
        // phase 2.
        assertEquals(2, player.lap);
        assertTrue(player.finished);
        assertEquals(2, player.phase);
        // The whole lap was clean.
        assertEquals(1000, ((int[]) Game.get("raceStats"))[12]);
        // Finishing also sets bit 8 of dirtyFlags.
        assertTrue((GameCanvas.dirtyFlags & 8) != 0);
    }

    @Test
    public void aGateIsJudgedBySideAndATreeCrashPutsTheCarBack() throws Exception {
        // Gate 0 stands at x -120 on segment 5.
        player.position = 4;
        player.subPosition = 1000;
        player.lateralPos = 100;
        player.velocity = 30 << 12;
        player.handleStep(400);
        assertEquals(0, GameCanvas.eventIndex);
        assertEquals(0, GameCanvas.gateSides[0]);
        // The same move from segment 8 into 9 passes gate 1, and gateSides[1] records 1.
        player.position = 8;
        player.subPosition = 1000;
        player.lateralPos = 100;
        player.handleStep(400);
        assertEquals(1, GameCanvas.eventIndex);
        assertEquals(1, GameCanvas.gateSides[1]);
        // A tree stands at x 260 on segment 4 of the level.
        player.position = 3;
        player.subPosition = 1000;
        // At x 250 on its way into segment 4 the car meets the tree, so it is both crashed and
        // justHit.
        player.lateralPos = 250;
        player.handleStep(400);
        assertTrue(player.crashed && player.justHit);
        // Up to ten more steps let the crash play out until screen 47 comes up with the blackout
        // timer running.
        for (int i = 0; i < 10 && Game.screen() != 47; i++) {
            player.handleStep(400);
        }
        assertEquals(47, Game.screen());
        assertTrue(Game.getInt("blackoutTimer") > 0);
    }
}
