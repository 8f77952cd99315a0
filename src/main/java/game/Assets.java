package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: images by name, text and box drawing, box geometry and random numbers.
 */
public final class Assets {

    public static Image loadImage(final String name) { return null; }

    public static void resetImages(final int from, final int to) { }

    public static String[] wrapText(final String text, final Font font, final int width) { return new String[0]; }

    public static void drawString(final Graphics g, final String s, final int x, final int y, final int anchor, final int color, final int outline) { }

    public static void drawBoxedString(final Graphics g, final String s, final int x, final int y, final int w, final int h, final int color, final int outline) { }

    public static void drawMessage(final Graphics g, final String text, final String left, final String right, final int color, final int outline) { }

    public static void drawLines(final String[] lines, final int x, final int y, final int color, final int outline, final int anchor) { }

    public static void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb) { }

    public static void drawNumber(final Graphics g, final Image digits, final String text, final int[] box) { }

    public static boolean intersects(final short[] a, final short[] b) { return false; }

    public static void mergeBox(final short[] a, final short[] b) { }

    public static void offsetBox(final short[] box, final int dx, final int dy) { }

    public static boolean pointInBox(final short[] box, final int x, final int y) { return false; }

    public static int distance(final int dx, final int dy) { return 0; }

    public static int random(final int min, final int max) { return min; }

    public static boolean isClearLine(final int x0, final int y0, final int x1, final int y1) { return false; }

    public static int axisComponent(final int axis, final int degrees) { return 0; }

    public static int deltaX(final int length, final int angle) { return 0; }

    public static int deltaY(final int length, final int angle) { return 0; }
}
