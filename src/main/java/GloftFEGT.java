/*
 * Entry point of the MIDlet. The first startApp builds the single GameCanvas, shows it and runs it
 * on a thread of its own. Later startApp and pauseApp calls only forward show and hide to that
 * same canvas through the static canvas field.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts one GameCanvas and its thread on the first startApp.
 */
public class GloftFEGT extends MIDlet {
    /** This MIDlet, set by the first startApp. */
    static GloftFEGT midlet;
    /** The GameCanvas, set before it is shown, so before its first key event. */
    static Object canvas;
    /** Passed to Loader.drawSplash; stays null. */
    static Object splashArt;

    /**
     * First call: creates the canvas, shows it and starts its thread. A resume only shows the
     * canvas again, as a second GameCanvas would reset the static key arrays.
     */
    protected void startApp() {
        if (midlet != null) {
            // A resume: MicroEmulator tells the MIDlet only, so the canvas is told here.
            ((GameCanvas) canvas).showNotify();
            return;
        }
        // Set before anything else, so any later startApp takes the resume branch instead of
        // building a second canvas.
        midlet = this;
        canvas = new GameCanvas();
        // The canvas is shown before its thread starts.
        Display.getDisplay(this).setCurrent((Displayable) canvas);
        // GameCanvas is used as the Runnable, so its run() is the game loop on this new thread.
        new Thread((Runnable) canvas).start();
    }

    /**
     * A pause hides the canvas: MicroEmulator tells the MIDlet only.
     */
    protected void pauseApp() {
        ((GameCanvas) canvas).hideNotify();
    }

    /**
     * Tells the platform the MIDlet has ended.
     */
    public void destroyApp(boolean unconditional) {
        // No cleanup runs here; the canvas thread and any player are left as they are.
        notifyDestroyed();
    }
}
