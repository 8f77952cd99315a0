package unnamed;

/**
 * A timed screen shake.
 */
public final class Timers {

    public static int cooldown;

    public static void start(final int amplitude, final int millis) { }
}
