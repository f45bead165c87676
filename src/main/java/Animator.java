/**
 * Plays one animation of a Sprite: a list of frames, each shown for a number of tenths of a
 * second, drawn on GameCanvas.screenGraphics.
 */
final class Animator {
    /**
     * This sprite supplies the animation tables when an animation starts, and it draws every
     * frame.
     */
    private final Sprite sprite;
    private int[] frames;
    private int[] times;
    /**
     * step indexes frames and times; elapsed holds the milliseconds already spent on the current
     * step.
     */
    private int step;
    private int elapsed;
    /** Loops still to play; -1 = forever. */
    private int loops;
    /**
     * Once false, play() does nothing, while draw() keeps showing the frame at step.
     */
    private boolean running;
    private int x;
    private int y;

    Animator(Sprite s) {
        sprite = s;
    }

    /** Starts animation anim from its first frame; loops -1 repeats it forever. */
    void startAnimation(int anim, int loops) {
        // An animation number out of range, or a sprite without animations, leaves frames null, so
        // play and draw do nothing.
        if (sprite.animFrames != null && anim >= 0 && anim < sprite.animFrames.length) {
            frames = sprite.animFrames[anim];
            times = sprite.animTimes[anim];
        } else {
            frames = null;
            times = null;
        }
        this.loops = loops;
        step = 0;
        elapsed = 0;
        // An empty frame list never runs.
        running = frames != null && frames.length > 0;
    }

    /** Advances the animation by ms milliseconds. */
    void play(int ms) {
        if (!running) {
            return;
        }
        // One call can pass several frames. With times {2, 3} and play(600), step 0 uses 200 ms
        // and leaves 400; step 1 uses 300 and leaves 100.
        elapsed += ms;
        while (running) {
            // A duration of 0 counts as one tenth, so the loop always ends.
            int duration = Math.max(1, times[step]) * 100;
            if (elapsed < duration) {
                break;
            }
            elapsed -= duration;
            if (step + 1 < frames.length) {
                step++;
            } else if (loops < 0 || --loops > 0) {
                step = 0;
            } else {
                // The last loop ends on the last frame.
                running = false;
                elapsed = 0;
            }
        }
    }

    /**
     * The position is where the frame origin goes when draw() is called.
     */
    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current frame at the position on GameCanvas.screenGraphics. */
    void draw() {
        if (frames != null && frames.length > 0) {
            // step is always valid here, because startAnimation resets it to 0 whenever frames
            // changes.
            sprite.drawFrame(GameCanvas.screenGraphics, frames[step], x, y);
        }
    }

    /**
     * Draws the current frame without advancing it. The main menu calls play() and then, for
     * the selected bar, setPosition() and drawCurrent() every frame, and nothing else draws these
     * animators.
     */
    void drawCurrent() {
        draw();
    }
}
