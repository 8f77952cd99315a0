package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effects: bursts at a point and rays between two points.
 */
public final class Effects {

    public static Vector pool;

    public void spawn(final int id, final int x, final int y, final boolean flip, final short layer) { }

    public void drawBack(final Graphics g) { }

    public void drawFront(final Graphics g) { }

    public static void updateAll() { }

    public static void clearAll() { }
}
