/*
 * Hosts the MIDlet in MicroEmulator's headless mode and drives it as a player would, with
 * MicroEmulator's key codes sent through DisplayAccess. Game state is read and written through
 * GameCanvas static fields and methods found by reflection. Every wait polls a condition and fails
 * with an AssertionError that names the current screen. Screen waits also wait out two frames, and
 * betweenFrames runs code on the paint thread, so tests observe and change state only between
 * frames.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, as the test JVM's only game, and drives it with
 * the key codes MicroEmulator sends. Surefire gives every test class its own JVM, so every class
 * starts the game afresh.
 */
final class Game {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Game() {
    }

    /** Starts the MIDlet and waits until its frame loop runs. */
    static void start() throws Exception {
        // The system class loader keeps the MIDlet's classes the same ones this reflection
        // reaches. A frameCounter above 2 shows the loop is painting.
        Headless.main(new String[]{"--appclassloader", "system", "GloftFEGT"});
        waitFor("the MIDlet to start", 10000, new Condition() {
            public boolean holds() throws Exception {
                return GloftFEGT.midlet != null && ((Integer) get("frameCounter")).intValue() > 2;
            }
        });
    }

    /** Starts the MIDlet and plays it to the main menu, answering the sound prompt. */
    static void startToMenu(boolean sound) throws Exception {
        start();
        waitScreen(12, 20000);
        // Down on the prompt (12) picks the other answer before Fire.
        if (sound) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(13, 10000);
        press(FIRE);
        waitScreen(14, 5000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so one that already holds returns at once.
        // Polling is every 20 ms.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            }
            Thread.sleep(20);
        }
    }

    static int screen() throws Exception {
        return ((Integer) get("currentScreen")).intValue();
    }

    static void waitScreen(final int screen, long ms) throws Exception {
        waitFor("screen " + screen, ms, new Condition() {
            public boolean holds() throws Exception {
                return screen() == screen;
            }
        });
        // Two more frames let the new screen paint and settle before the next key.
        waitFrames(2);
    }

    /** Waits until the frame loop has painted n more frames. */
    static void waitFrames(int n) throws Exception {
        final int target = ((Integer) get("frameCounter")).intValue() + n;
        waitFor(n + " frames", 5000 + 200 * n, new Condition() {
            public boolean holds() throws Exception {
                // Screens 32 and 35 end the wait at once, whatever the count.
                return ((Integer) get("frameCounter")).intValue() >= target || screen() == 32 || screen() == 35;
            }
        });
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftFEGT.midlet).getDisplayAccess();
    }

    static void hold(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A short press: the game acts on the frame that sees the release. */
    static void press(int key) throws Exception {
        // The 150 ms hold lets a frame see the key down, and the 300 ms after lets the release be
        // handled.
        hold(key);
        Thread.sleep(150);
        release(key);
        Thread.sleep(300);
    }

    /**
     * Races as a player would: holds Up and steers back toward the middle of the road whenever the
     * car drifts, until c holds or ms pass.
     */
    static void drive(long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        int steer = 0;
        hold(UP);
        try {
            while (!c.holds() && System.currentTimeMillis() < end) {
                // With no mainTrack, x counts as 0, so the car is not steered. The dead band is
                // ±40.
                int x = get("mainTrack") == null ? 0 : ((Integer) player("lateralPos")).intValue();
                int want = x > 40 ? LEFT : x < -40 ? RIGHT : 0;
                if (want != steer) {
                    if (steer != 0) {
                        release(steer);
                    }
                    if (want != 0) {
                        hold(want);
                    }
                    steer = want;
                }
                Thread.sleep(60);
            }
        } finally {
            if (steer != 0) {
                release(steer);
            }
            release(UP);
        }
    }

    static Object get(String field) throws Exception {
        // The fields are static, so the receiver is null. A wrong name throws
        // NoSuchFieldException.
        return field(GameCanvas.class, field).get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static boolean getBool(String field) throws Exception {
        return ((Boolean) get(field)).booleanValue();
    }

    static void set(String field, Object value) throws Exception {
        field(GameCanvas.class, field).set(null, value);
    }

    /** A field of the player's Track. */
    static Object player(String field) throws Exception {
        return field(Track.class, field).get(get("mainTrack"));
    }

    /** Calls the static GameCanvas method name with args (matched by name and count). */
    static Object call(String name, Object... args) throws Exception {
        // The first method matching name and argument count wins, and primitive arguments arrive
        // boxed.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs step on the thread that paints the game (MicroEmulator's event thread), so between two
     * frames, and waits for it; rethrows what it throws.
     */
    static void betweenFrames(final Step step) throws Exception {
        // done is read and written under its own lock, so the test thread sees the flag set on the
        // event thread.
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GloftFEGT.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                }
            }
        });
        waitFor("a step between frames", 10000, new Condition() {
            public boolean holds() {
                synchronized (done) {
                    return done[0];
                }
            }
        });
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        }
        if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** The 128 x 160 game area as last painted. */
    static BufferedImage screenshot() throws Exception {
        Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The display image is reached by reflection through getImage and cropped at the top-left.
        BufferedImage all = (BufferedImage) img.getClass().getMethod("getImage").invoke(img);
        return all.getSubimage(0, 0, 128, 160);
    }

    /** The save record: record 1 of the game's record store, the career's state as refreshState writes it. */
    static byte[] saveRecord() throws Exception {
        // Calls readSave with the store name.
        return (byte[]) call("readSave", "FerrariGT");
    }

    /**
     * Main menu to a quick race: race class, car, loading (29), the intro (46) up to the start
     * (43). timed makes it a timed race (game mode 1, set during the intro), whose clock runs.
     */
    static void quickRace(boolean timed) throws Exception {
        waitScreen(14, 20000);
        press(FIRE);
        waitScreen(40, 5000);
        press(FIRE);
        waitScreen(39, 5000);
        press(FIRE);
        waitScreen(46, 30000);
        // gameMode is set while the intro (46) is up, before the race screen (43).
        if (timed) {
            set("gameMode", Integer.valueOf(1));
        }
        waitScreen(43, 10000);
    }

    /** Moves the selection of the pause menu (32) down to row. */
    static void pauseRow(int row) throws Exception {
        // At most seven Downs.
        for (int i = 0; i < 7 && ((int[]) get("menuSelection"))[0] != row; i++) {
            press(DOWN);
        }
    }
}
