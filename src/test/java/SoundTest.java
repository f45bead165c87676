/*
 * Checks that tunes follow the sound setting. A watcher thread polls ResourceReader's player field
 * every 5 ms and records the first tune the game starts and the screen it started on, while a_
 * boots with the sound off and races. b_ continues that same race, turns the sound on in the pause
 * menu, quits to the menu and starts a new race, checking the menu and race tunes in turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tunes follow the sound setting. Without an audio device MicroEmulator's MIDI player still goes
 * to STARTED and stays there until stopped, so ResourceReader.isPlaying follows what the game
 * started and stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /** The first tune the game started, as "tune@screen", null while none. */
    private static volatile String firstTune;

    @Test
    public void a_withTheSoundOffNoTuneStarts() throws Exception {
        // The private static fields are read through reflection, with null as the target.
        final Field player = Game.field(ResourceReader.class, "player");
        final Field id = Game.field(ResourceReader.class, "playerId");
        Thread watch = new Thread() {
            public void run() {
                try {
                    while (firstTune == null) {
                        // A non-null player means some tune was started; its id and the current
                        // screen are recorded together.
                        if (player.get(null) != null) {
                            firstTune = id.get(null) + "@" + Game.screen();
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception e) {
                    // An error is recorded as the tune text, so assertNull shows it.
                    firstTune = e.toString();
                }
            }
        };
        // As a daemon the watcher does not keep the JVM alive, since its loop only ends once a
        // tune appears.
        watch.setDaemon(true);
        watch.start();
        // No at the sound prompt, the title, the menu, a quick race and some driving.
        Game.startToMenu(false);
        Game.quickRace(false);
        Game.drive(1500, new Game.Condition() {
            public boolean holds() {
                return false;
            }
        });
        // Null means no tune was started at any point on that path.
        assertNull(firstTune);
    }

    @Test
    public void b_withTheSoundOnTheMenuAndRaceTunesPlay() throws Exception {
        // Sound on in the pause menu, then quit the race.
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(32, 5000);
        Game.pauseRow(2);
        // RIGHT on the sound row turns the sound on for the rest of the session.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.getInt("soundOn"));
        Game.pauseRow(5);
        Game.press(Game.FIRE);
        Game.waitScreen(33, 5000);
        // The confirm dialog starts on No, so DOWN selects Yes before FIRE.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(14, 20000);
        // Back on the menu, tune 0 is playing.
        assertTrue(ResourceReader.isPlaying(0));
        // A quick race (screen 40 sets quickRace) plays tune 5, a career race tune 4.
        Game.quickRace(false);
        assertTrue(ResourceReader.isPlaying(5));
        // Starting the race replaces the menu tune instead of layering over it.
        assertFalse(ResourceReader.isPlaying(0));
    }
}
