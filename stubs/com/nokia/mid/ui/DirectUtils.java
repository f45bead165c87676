/*
 * A small working replacement of the vendor's com.nokia.mid.ui for MicroEmulator: only the
 * members the game calls, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hands out DirectGraphics objects that draw through MIDP 2 Graphics.drawRegion.
 */
public class DirectUtils {
    /** Graphics.drawRegion transforms, the values of javax.microedition.lcdui.game.Sprite. */
    private static final int TRANS_NONE = 0;
    private static final int TRANS_MIRROR_ROT180 = 1;
    private static final int TRANS_MIRROR = 2;
    private static final int TRANS_ROT180 = 3;

    /**
     * Returns a DirectGraphics that draws on g. It keeps no state besides g, so a new one per
     * frame is cheap.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * The DirectGraphics over one Graphics.
     */
    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Only the two flip bits are read, so a ROTATE_90, ROTATE_180 or ROTATE_270 value
            // draws the image unrotated here, unlike Nokia's DirectGraphics, which rotates it.
            boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean v = (manipulation & FLIP_VERTICAL) != 0;
            int t;
            if (h && v) {
                t = TRANS_ROT180;
            } else if (h) {
                t = TRANS_MIRROR;
            } else if (v) {
                t = TRANS_MIRROR_ROT180;
            } else {
                t = TRANS_NONE;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }
}
