package game;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Layout;
import unnamed.Menus;
import unnamed.TileInfo;

/**
 * Static helpers: images by name, text and box drawing, box geometry and random numbers.
 */
public final class Assets {

    /** Loaded images by name; a name that failed to load maps to MISSING. */
    private static final Hashtable images = new Hashtable();
    private static final Object MISSING = new Object();

    /** Front-end image groups for resetImages: 0 the logos, 1 the cover. */
    private static final String[][] GROUPS = {{"logo_1", "logo_2", "logo_3"}, {"fengmian"}};

    private static final Random rnd = new Random();

    /**
     * Returns /img/name.png, cached by name; null when it cannot be loaded, except for the frame
     * images border, L_edge and T_edge, which fall back to a blank 8 x 8 image.
     */
    public static Image loadImage(final String name) {
        Object cached = images.get(name);
        if (cached == null) {
            try {
                cached = Image.createImage("/img/" + name + ".png");
            } catch (Exception e) {
                cached = MISSING;
            }
            if (cached == MISSING && ("border".equals(name) || "L_edge".equals(name) || "T_edge".equals(name))) {
                Image blank = Image.createImage(8, 8);
                Graphics g = blank.getGraphics();
                g.setColor(0x808080);
                g.fillRect(0, 0, 8, 8);
                cached = blank;
            }
            images.put(name, cached);
        }
        return cached == MISSING ? null : (Image) cached;
    }

    /**
     * Drops the cached images of the front-end groups from (inclusive) to to (exclusive), so
     * resetImages(0, 2) frees the logos (group 0) and the cover "fengmian" (group 1).
     */
    public static void resetImages(final int from, final int to) {
        for (int i = Math.max(from, 0); i < to && i < GROUPS.length; i++) {
            for (int j = 0; j < GROUPS[i].length; j++) {
                images.remove(GROUPS[i][j]);
            }
        }
    }

    /**
     * Splits text into lines no wider than width, breaking between any two characters; '|' and
     * '\n' force a break and are not shown.
     */
    public static String[] wrapText(final String text, final Font font, final int width) {
        Vector lines = new Vector();
        if (text != null) {
            StringBuffer line = new StringBuffer();
            int lineWidth = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch == '|' || ch == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                    continue;
                }
                int w = font.charWidth(ch);
                if (lineWidth + w > width && line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                line.append(ch);
                lineWidth += w;
            }
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws s in the plain font; unless outline is -1, the four one-pixel offsets are drawn in
     * the outline colour first.
     */
    public static void drawString(final Graphics g, final String s, final int x, final int y, final int anchor, final int color, final int outline) {
        if (s == null) {
            return;
        }
        g.setFont(Layout.plainFont);
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Draws one option row centred in the w x h box at (x, y). */
    public static void drawBoxedString(final Graphics g, final String s, final int x, final int y, final int w, final int h, final int color, final int outline) {
        final int top = y + (h - Layout.plainFont.getHeight()) / 2;
        drawString(g, s, x + w / 2, top, Graphics.TOP | Graphics.HCENTER, color, outline);
    }

    /**
     * Draws text wrapped in a framed box centred on the screen, and the soft-key labels left and
     * right in the bottom corners (null = no label).
     */
    public static void drawMessage(final Graphics g, final String text, final String left, final String right, final int color, final int outline) {
        final String[] lines = wrapText(text, Layout.plainFont, 160);
        final int h = lines.length * Layout.lineHeight + 20;
        final int y = Layout.centerY - h / 2;
        Menus.drawFrame(g, 14, y, 180, h, 0);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], Layout.centerX, y + 10 + i * Layout.lineHeight, Graphics.TOP | Graphics.HCENTER, color, outline);
        }
        if (left != null) {
            drawString(g, left, 5, 203, Graphics.BOTTOM | Graphics.LEFT, color, outline);
        }
        if (right != null) {
            drawString(g, right, 203, 203, Graphics.BOTTOM | Graphics.RIGHT, color, outline);
        }
    }

    /** Draws the lines on GameCanvas.graphics from (x, y) down, one per Layout.lineHeight. */
    public static void drawLines(final String[] lines, final int x, final int y, final int color, final int outline, final int anchor) {
        final Graphics g = GameCanvas.graphics;
        if (g == null || lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y + i * Layout.lineHeight, anchor, color, outline);
        }
    }

    /**
     * Blends the argb colour over the rectangle (kept inside the screen); alpha 0 draws nothing.
     * One row is made into an image and drawn down the rectangle: MicroEmulator's drawRGB
     * writes the pixels without blending them.
     */
    public static void fillAlphaRect(final Graphics g, final int x, final int y, final int w, final int h, final int argb) {
        final int x0 = Math.max(x, 0);
        final int y0 = Math.max(y, 0);
        final int x1 = Math.min(x + w, 208);
        final int y1 = Math.min(y + h, 208);
        if ((argb >>> 24) == 0 || x1 <= x0 || y1 <= y0) {
            return;
        }
        final int[] row = new int[x1 - x0];
        for (int i = 0; i < row.length; i++) {
            row[i] = argb;
        }
        final Image line = Image.createRGBImage(row, row.length, 1, true);
        for (int j = y0; j < y1; j++) {
            g.drawImage(line, x0, j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the digits of text from the strip digits (10 cells across in row 0; cells are
     * imgW / 10 wide and box[4] high) from (box[1], box[2]); a '-' is a short bar. Without an
     * image the text is drawn as a string.
     */
    public static void drawNumber(final Graphics g, final Image digits, final String text, final int[] box) {
        if (digits == null) {
            drawString(g, text, box[1], box[2], Graphics.TOP | Graphics.LEFT, 0xFF0000, 0);
            return;
        }
        final int cw = digits.getWidth() / 10;
        final int ch = Math.min(box[4], digits.getHeight());
        int x = box[1];
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                g.drawRegion(digits, (c - '0') * cw, 0, cw, ch, 0, x, box[2], Graphics.TOP | Graphics.LEFT);
            } else if (c == '-') {
                g.setColor(0xFF0000);
                g.fillRect(x + 1, box[2] + ch / 2 - 1, Math.max(cw - 2, 1), 2);
            }
            x += cw;
        }
    }

    /** True when the boxes {l, t, r, b} overlap, edges included. */
    public static boolean intersects(final short[] a, final short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** Grows a to the union of a and b. */
    public static void mergeBox(final short[] a, final short[] b) {
        if (b[0] < a[0]) a[0] = b[0];
        if (b[1] < a[1]) a[1] = b[1];
        if (b[2] > a[2]) a[2] = b[2];
        if (b[3] > a[3]) a[3] = b[3];
    }

    /** Moves the box by (dx, dy) in place. */
    public static void offsetBox(final short[] box, final int dx, final int dy) {
        box[0] += dx;
        box[1] += dy;
        box[2] += dx;
        box[3] += dy;
    }

    /** True when (x, y) lies in the box, edges included. */
    public static boolean pointInBox(final short[] box, final int x, final int y) {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    /** floor(sqrt(dx*dx + dy*dy)) computed in long; at least 1 for any non-zero vector. */
    public static int distance(final int dx, final int dy) {
        final long n = (long) dx * dx + (long) dy * dy;
        long r = (long) Math.sqrt(n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return (int) r;
    }

    /** A random int from min to max, both included. */
    public static int random(final int min, final int max) {
        if (max <= min) {
            return min;
        }
        return min + (rnd.nextInt() >>> 1) % (max - min + 1);
    }

    /**
     * True when the straight line between two pixel points crosses no tile with id 10 or more,
     * sampled every 8 pixels or less; samples outside the map are ignored.
     */
    public static boolean isClearLine(final int x0, final int y0, final int x1, final int y1) {
        if (GameCanvas.mapLoader == null || GameCanvas.mapLoader.map == null) {
            return true;
        }
        final TileInfo map = GameCanvas.mapLoader.map;
        final int dx = x1 - x0;
        final int dy = y1 - y0;
        final int steps = Math.max(Math.abs(dx), Math.abs(dy)) / 8 + 1;
        for (int i = 0; i <= steps; i++) {
            final int x = x0 + dx * i / steps;
            final int y = y0 + dy * i / steps;
            if (x < 0 || y < 0 || x >= map.width || y >= map.height) {
                continue;
            }
            if (map.tileAt(x >> 4, y >> 4) >= 10) {
                return false;
            }
        }
        return true;
    }

    /** 256 * sin (axis 0) or 256 * cos (axis 1) of degrees (taken mod 360), rounded. */
    public static int axisComponent(final int axis, final int degrees) {
        final double rad = Math.toRadians(((degrees % 360) + 360) % 360);
        return round(256.0 * (axis == 0 ? Math.sin(rad) : Math.cos(rad)));
    }

    /** length * cos(angle) on a 256-step circle (64 = straight down), rounded. */
    public static int deltaX(final int length, final int angle) {
        return round(length * Math.cos((angle & 255) * Math.PI / 128.0));
    }

    /** length * sin(angle) on a 256-step circle (64 = straight down, y grows down), rounded. */
    public static int deltaY(final int length, final int angle) {
        return round(length * Math.sin((angle & 255) * Math.PI / 128.0));
    }

    /** Rounds to the nearest int. */
    private static int round(final double v) {
        return (int) Math.floor(v + 0.5);
    }
}
