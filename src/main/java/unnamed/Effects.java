package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effects: bursts at a point and rays between two points.
 */
public final class Effects {

    /** Live effects; each is an int[] entry laid out as below. Null after a release. */
    public static Vector pool;

    /** Entry fields: kind (BURST or RAY), colour, x1, y1, x2, y2 (world px), age, life, layer. */
    static final int KIND = 0, COLOUR = 1, X1 = 2, Y1 = 3, X2 = 4, Y2 = 5, AGE = 6, LIFE = 7, LAYER = 8;
    static final int BURST = 0, RAY = 1;

    /** Frames a burst lasts. */
    private static final int BURST_LIFE = 8;
    /** Burst colours, chosen by effect id. */
    private static final int[] COLOURS = {0xFFFFFF, 0xFFD040, 0xFF6020, 0xE02020, 0x40C0FF, 0x60FF60,
            0xC060FF, 0xB0B0B0};

    /**
     * Starts a burst of effect id at world (x, y) on layer (0 = back, others = front); a negative
     * id is "no effect". The burst is round, so flip does not change it.
     */
    public void spawn(final int id, final int x, final int y, final boolean flip, final short layer) {
        if (id < 0) {
            return;
        }
        add(new int[]{BURST, COLOURS[id % COLOURS.length], x, y, x, y, 0, BURST_LIFE, layer});
    }

    /** Draws the layer 0 bursts. */
    public void drawBack(final Graphics g) {
        drawLayer(g, true);
    }

    /** Draws the bursts of the other layers and the rays. */
    public void drawFront(final Graphics g) {
        drawLayer(g, false);
    }

    /** Ages every effect by one frame, drops the finished ones and counts the screen shake down. */
    public static void updateAll() {
        if (Timers.shakeFrames > 0) {
            Timers.shakeFrames--;
        }
        if (pool == null) {
            return;
        }
        for (int i = pool.size() - 1; i >= 0; i--) {
            final int[] e = (int[]) pool.elementAt(i);
            if (++e[AGE] >= e[LIFE]) {
                pool.removeElementAt(i);
            }
        }
    }

    /** Removes every effect. */
    public static void clearAll() {
        if (pool != null) {
            pool.removeAllElements();
        }
    }

    /** Adds an entry, creating the pool when a release dropped it. */
    static void add(final int[] entry) {
        if (pool == null) {
            pool = new Vector();
        }
        pool.addElement(entry);
    }

    /** Draws the back (layer 0) or the front entries at world position minus the view top-left. */
    private static void drawLayer(final Graphics g, final boolean back) {
        if (pool == null) {
            return;
        }
        for (int i = 0; i < pool.size(); i++) {
            final int[] e = (int[]) pool.elementAt(i);
            if ((e[LAYER] == 0) != back) {
                continue;
            }
            g.setColor(e[COLOUR]);
            final int x1 = e[X1] - Camera.left;
            final int y1 = e[Y1] - Camera.top;
            if (e[KIND] == RAY) {
                g.drawLine(x1, y1, e[X2] - Camera.left, e[Y2] - Camera.top);
            } else {
                // Grows 2 px a frame; filled for the first half, then an outline ring.
                final int r = 3 + 2 * e[AGE];
                if (e[AGE] < e[LIFE] / 2) {
                    g.fillArc(x1 - r, y1 - r, 2 * r, 2 * r, 0, 360);
                } else {
                    g.drawArc(x1 - r, y1 - r, 2 * r, 2 * r, 0, 360);
                }
            }
        }
    }
}
