package unnamed;

/**
 * A coloured ray shown for a few frames.
 */
public final class BeamEffect {

    public static void spawn(final int color, final int x1, final int y1, final int x2, final int y2) { }
}
