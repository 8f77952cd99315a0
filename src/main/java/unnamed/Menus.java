package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Framed panels for dialogs and questions, the stage timer and the counters.
 */
public final class Menus {

    public static int mainPanel = -1, sidePanel = -1;
    public static int skin;
    public static boolean ready;
    public static int[] counters;
    public static int timerTicks, timerSeconds;

    public static int createPanel(final int x, final int y, final int w, final int h, final int steps, final int skin, final int layer) { return -1; }

    public static void finishPanel(final int panel) { }

    public static void closePanel(final int panel) { }

    public static void closeAll() { }

    public static void drawPanels(final Graphics g) { }

    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int style) { }

    public static void drawOverlay(final Graphics g) { }

    public static void drawEffects(final Graphics g) { }

    public static void update() { }

    public static boolean isFullScreen() { return false; }

    public static int[] readCounters() { return Hero.counters; }

    public static void reset() { }
}
