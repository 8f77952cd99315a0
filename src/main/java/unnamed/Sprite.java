package unnamed;

/**
 * One loaded bank from /bin/animation.bin.
 */
public final class Sprite {

    public static Animation[] animations;

    public static void loadAll(final String path, final int[] indexes, final Sprite[] sprites, final Animation[] animations) { }

    public void markAnimations(final long[] bits) { }

    public void release() { }
}
