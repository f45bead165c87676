/*
 * A small working replacement of the vendor's com.nokia.mid.ui for MicroEmulator: only the
 * members the game calls, built on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. It adds no Commands, so in full-screen mode the soft
 * keys reach keyPressed and keyReleased as plain key codes (left -6, right -7 on MicroEmulator's
 * default device).
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Switches the canvas to full-screen mode.
     */
    protected FullCanvas() {
        // addCommand is not blocked here, unlike Nokia's FullCanvas, which throws
        // IllegalStateException.
        setFullScreenMode(true);
    }
}
