package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Screen size and the screens around play: logos, exit screen, the more-games item and the
 * purchase prompt.
 */
public final class Screen {

    public static int width, height;
    public static int charWidth = 12;
    public static boolean busy, done, confirmed;
    public static int mode = 2;

    public Screen(final int w, final int h) {
        width = w;
        height = h;
    }

    public void configure(final boolean a, final boolean b, final boolean c, final MIDlet midlet) { }

    public static void setSoftKeys(final int a, final int b, final int c, final int d) { }

    public static void updateLogo() { }

    public static void drawLogo(final Graphics g) { }

    public static boolean updateExit() { return true; }

    public static void drawExit(final Graphics g) { }

    public static String[] filterMenu(final String[] items) { return items; }

    public static boolean openMore() { return true; }

    public static void onKey(final int keyCode) { }

    public static void startScreenShot() { }

    public static void updateShot() { }

    public static void drawShot(final Graphics g) { }
}
