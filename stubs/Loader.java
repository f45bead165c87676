/*
 * A plain stand-in for the add-on menu module: it keeps the calls working and shows a screen
 * that says what it is, nothing more.
 */

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The add-on menu module as the game calls it. Whether there is a profile, and of which kind,
 * comes from the system property "loader.profile", read at every call: absent or empty means no
 * profile; otherwise its integer value is the kind, and a value that is not an integer gives a
 * profile of kind 0. Set it before the MIDlet starts, e.g. java -Dloader.profile=2.
 */
public class Loader {
    /** The system property that holds the profile setting. */
    static final String PROFILE_PROPERTY = "loader.profile";

    /** The game's screen size, which draw covers. */
    private static final int WIDTH = 128;
    private static final int HEIGHT = 160;

    private static String label = "";

    /**
     * Does nothing: the stand-in has no splash.
     */
    static void drawSplash(Object midlet, Object art, int w, int h) {
    }

    /**
     * True when loader.profile is set to a non-empty value.
     */
    static boolean hasProfile() {
        return profileSetting() != null;
    }

    /**
     * The integer value of loader.profile; 0 when it is absent, empty or not an integer.
     */
    static int profileKind() {
        String s = profileSetting();
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps s as the label that draw shows; null counts as empty.
     */
    static void setLabel(String s) {
        label = s == null ? "" : s;
    }

    /**
     * Paints the game's 128 x 160 screen black, with the label in white centred above a line
     * saying this is a stand-in. Draws within g's current clip.
     */
    static void draw(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        int top = HEIGHT / 2 - font.getHeight();
        g.drawString(label, WIDTH / 2, top, Graphics.TOP | Graphics.HCENTER);
        g.drawString("(menu stand-in)", WIDTH / 2, top + font.getHeight(),
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * True for key 25 (select) or 26 (back): the stand-in is done as soon as either is pressed.
     */
    static boolean isReady(byte key) {
        return key == 25 || key == 26;
    }

    /**
     * The trimmed property value, or null when it is absent or empty.
     */
    private static String profileSetting() {
        String s = System.getProperty(PROFILE_PROPERTY);
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}
