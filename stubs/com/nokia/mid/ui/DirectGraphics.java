/*
 * A small working replacement of the vendor's com.nokia.mid.ui for MicroEmulator: only the
 * members the game calls, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Image drawing with a flip, obtained from DirectUtils.getDirectGraphics.
 */
public interface DirectGraphics {
    /** Mirrors the image left to right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirrors the image top to bottom. */
    int FLIP_VERTICAL = 0x4000;

    /**
     * Draws img at (x, y). An anchor of 0 means TOP | LEFT. manipulation is 0, FLIP_HORIZONTAL,
     * FLIP_VERTICAL or both flips; any other bits are ignored.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
