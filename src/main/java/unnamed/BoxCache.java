package unnamed;

/**
 * A box that replaces an actor's attack box for its next effect spawn, then is cleared.
 */
public final class BoxCache {

    public static short[] pendingBox;
}
