package unnamed;

import game.GameCanvas;

/**
 * The view onto the map: 208 x 208 pixels, following the focus actor or the hero.
 */
public final class Camera {

    /** Half the view size in pixels. */
    private static final int HALF = 104;
    /** Margin around the view for the actor activation rectangle. */
    private static final int MARGIN = 64;

    /** View top-left in world pixels (x/y and left/top hold the same values, x/y shaken). */
    public static int x, y, left, top, centerX, centerY;
    /** Actor activation rectangle {l, t, r, b}; zones pin it while boundsPinned is set. */
    public static short[] bounds = new short[4];
    /** The view rectangle {l, t, r, b} in world pixels, inclusive. */
    public static short[] viewBox = new short[4];
    /** boundsPinned: bounds set by a zone; frozen: update does nothing. */
    public static boolean boundsPinned, frozen;
    /** Actor whose updateCamera steers the camera instead of the hero's. */
    public static Actor focus;
    /** Extra view state set by cursor mode; callers only clear it. */
    public static Object overlay;
    /** Screen position of a monster's message. */
    public static int messageX, messageY;
    /** The centre moveTo asked for. */
    private static int targetX, targetY;

    /** Sets the centre the camera moves to. */
    public static void moveTo(final int targetX, final int targetY) {
        Camera.targetX = targetX;
        Camera.targetY = targetY;
    }

    /**
     * Moves the centre to the target (a quarter of the way, at least 1 px, when smooth; at once
     * otherwise), keeps the view inside the map, and sets the view and activation rectangles.
     * A running screen shake offsets x/y.
     */
    public static void update(final boolean smooth) {
        if (frozen) {
            return;
        }
        if (smooth) {
            centerX += ease(targetX - centerX);
            centerY += ease(targetY - centerY);
        } else {
            centerX = targetX;
            centerY = targetY;
        }
        if (GameCanvas.mapLoader != null && GameCanvas.mapLoader.map != null) {
            centerX = clamp(centerX, GameCanvas.mapLoader.map.width);
            centerY = clamp(centerY, GameCanvas.mapLoader.map.height);
        }
        left = centerX - HALF;
        top = centerY - HALF;
        x = left;
        y = top;
        viewBox[0] = (short) left;
        viewBox[1] = (short) top;
        viewBox[2] = (short) (left + 2 * HALF - 1);
        viewBox[3] = (short) (top + 2 * HALF - 1);
        if (!boundsPinned) {
            bounds[0] = (short) (viewBox[0] - MARGIN);
            bounds[1] = (short) (viewBox[1] - MARGIN);
            bounds[2] = (short) (viewBox[2] + MARGIN);
            bounds[3] = (short) (viewBox[3] + MARGIN);
        }
        if (Timers.shakeFrames > 0) {
            x += (Timers.shakeFrames & 1) == 0 ? Timers.amplitude : -Timers.amplitude;
            y += (Timers.shakeFrames & 2) == 0 ? Timers.amplitude : -Timers.amplitude;
        }
    }

    /** A quarter of the distance, at least 1 px toward the target. */
    private static int ease(final int d) {
        int step = d / 4;
        if (step == 0 && d != 0) {
            step = d > 0 ? 1 : -1;
        }
        return step;
    }

    /** Keeps a centre coordinate in [104, size - 104], or at size / 2 when the map is smaller. */
    private static int clamp(final int c, final int size) {
        if (size < 2 * HALF) {
            return size / 2;
        }
        return Math.max(HALF, Math.min(size - HALF, c));
    }
}
