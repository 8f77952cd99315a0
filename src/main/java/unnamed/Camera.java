package unnamed;

/**
 * The view onto the map: 208 x 208 pixels, following the focus actor or the hero.
 */
public final class Camera {

    public static int x, y, left, top, centerX, centerY;
    public static short[] bounds = new short[4];
    public static short[] hitBox = new short[4];
    public static boolean dirty, frozen;
    public static Actor focus;
    public static Object overlay;
    public static int messageX, messageY;

    public static void moveTo(final int targetX, final int targetY) { }

    public static void update(final boolean smooth) { }
}
