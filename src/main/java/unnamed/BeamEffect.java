package unnamed;

/**
 * A coloured ray shown for a few frames.
 */
public final class BeamEffect {

    /** Frames a ray stays on screen. */
    private static final int LIFE = 3;

    /** Shows a ray of colour 0xRRGGBB from world (x1, y1) to (x2, y2), drawn in front. */
    public static void spawn(final int color, final int x1, final int y1, final int x2, final int y2) {
        Effects.add(new int[]{Effects.RAY, color, x1, y1, x2, y2, 0, LIFE, 1});
    }
}
