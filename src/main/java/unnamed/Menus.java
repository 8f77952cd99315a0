package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameCanvas;

/**
 * Framed panels for dialogs and questions, the stage timer and the counters.
 */
public final class Menus {

    /** Handles of the dialog/question panel and the option panel (-1 = none). */
    public static int mainPanel = -1, sidePanel = -1;
    /** Panel style passed to createPanel; one look only. */
    public static int skin;
    /** True when every open panel has finished opening. */
    public static boolean ready = true;
    /** Persistent counters array (Hero.counters), re-read every frame. */
    public static int[] counters;
    /** Frames and whole seconds (60 ms per frame) since the stage started. */
    public static int timerTicks, timerSeconds;

    /** Panel table: rectangle, opening steps and frames opened so far; used marks a live slot. */
    private static final int MAX_PANELS = 4;
    private static final int[][] rects = new int[MAX_PANELS][4];
    private static final int[] steps = new int[MAX_PANELS];
    private static final int[] opened = new int[MAX_PANELS];
    private static final boolean[] used = new boolean[MAX_PANELS];

    /** Dark fill behind panels and frames. */
    private static final int FILL = 0x202030;

    /**
     * Opens a framed box at (x, y, w, h) that grows to full size over openSteps frames; returns
     * its handle, or -1 when the table is full. The style and layer are not used.
     */
    public static int createPanel(final int x, final int y, final int w, final int h, final int openSteps, final int skin, final int layer) {
        for (int p = 0; p < MAX_PANELS; p++) {
            if (!used[p]) {
                used[p] = true;
                rects[p][0] = x;
                rects[p][1] = y;
                rects[p][2] = w;
                rects[p][3] = h;
                steps[p] = Math.max(openSteps, 0);
                opened[p] = 0;
                updateReady();
                return p;
            }
        }
        return -1;
    }

    /** Removes the panel when its owner is done with it (same as closePanel). */
    public static void finishPanel(final int panel) {
        closePanel(panel);
    }

    /** Removes the panel at once; -1 or a free handle does nothing. */
    public static void closePanel(final int panel) {
        if (panel < 0 || panel >= MAX_PANELS) {
            return;
        }
        used[panel] = false;
        if (mainPanel == panel) mainPanel = -1;
        if (sidePanel == panel) sidePanel = -1;
        updateReady();
    }

    /** Removes every panel. */
    public static void closeAll() {
        for (int p = 0; p < MAX_PANELS; p++) {
            used[p] = false;
        }
        mainPanel = -1;
        sidePanel = -1;
        ready = true;
    }

    /** Draws the open panels; a panel still opening grows from its centre line. */
    public static void drawPanels(final Graphics g) {
        for (int p = 0; p < MAX_PANELS; p++) {
            if (!used[p]) {
                continue;
            }
            final int[] r = rects[p];
            int h = r[3];
            if (opened[p] < steps[p]) {
                h = r[3] * (opened[p] + 1) / (steps[p] + 1);
            }
            drawFrame(g, r[0], r[1] + (r[3] - h) / 2, r[2], h, skin);
        }
    }

    /**
     * Draws a dark box with the frame images: corners GameCanvas.borderImages, left/right edges
     * edgeLeft[0/1], top/bottom edges edgeTop[0/1], tiled. Without images a plain outline is drawn.
     */
    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int style) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.setColor(FILL);
        g.fillRect(x, y, w, h);
        final Image[] corners = GameCanvas.borderImages;
        final Image[] sides = GameCanvas.edgeLeft;
        final Image[] tops = GameCanvas.edgeTop;
        if (corners == null || corners[0] == null || corners[3] == null || sides == null || sides[1] == null
                || tops == null || tops[1] == null
                || w < 2 * corners[0].getWidth() || h < 2 * corners[0].getHeight()) {
            g.setColor(0xC0C0C0);
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        final int cw = corners[0].getWidth();
        final int ch = corners[0].getHeight();
        final int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();

        // Left and right edges, tiled down between the corners.
        g.clipRect(x, y + ch, w, h - 2 * ch);
        final int sw = sides[0].getWidth(), sh = sides[0].getHeight();
        for (int ty = y + ch; ty < y + h - ch; ty += sh) {
            g.drawImage(sides[0], x, ty, Graphics.TOP | Graphics.LEFT);
            g.drawImage(sides[1], x + w - sw, ty, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);

        // Top and bottom edges, tiled across between the corners.
        g.clipRect(x + cw, y, w - 2 * cw, h);
        final int tw = tops[0].getWidth(), th = tops[0].getHeight();
        for (int tx = x + cw; tx < x + w - cw; tx += tw) {
            g.drawImage(tops[0], tx, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(tops[1], tx, y + h - th, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);

        g.drawImage(corners[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(corners[2], x + w - cw, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(corners[1], x, y + h - ch, Graphics.TOP | Graphics.LEFT);
        g.drawImage(corners[3], x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
    }

    /** Nothing is drawn over the panels. */
    public static void drawOverlay(final Graphics g) {
    }

    /** No panel effects are drawn. */
    public static void drawEffects(final Graphics g) {
    }

    /** One frame: panels open one step further, and the stage timer counts. */
    public static void update() {
        for (int p = 0; p < MAX_PANELS; p++) {
            if (used[p] && opened[p] < steps[p]) {
                opened[p]++;
            }
        }
        updateReady();
        timerTicks++;
        timerSeconds = timerTicks * 60 / 1000;
    }

    /** Panels never cover the whole screen. */
    public static boolean isFullScreen() {
        return false;
    }

    /** The persistent counters array. */
    public static int[] readCounters() {
        return Hero.counters;
    }

    /** Closes every panel and zeroes the stage timer. */
    public static void reset() {
        closeAll();
        timerTicks = 0;
        timerSeconds = 0;
    }

    /** ready = no open panel is still opening. */
    private static void updateReady() {
        boolean allOpen = true;
        for (int p = 0; p < MAX_PANELS; p++) {
            if (used[p] && opened[p] < steps[p]) {
                allOpen = false;
            }
        }
        ready = allOpen;
    }
}
