package unnamed;

/**
 * A timed screen shake.
 */
public final class Timers {

    /** Frames the shake still runs; Effects.updateAll counts it down. */
    public static int shakeFrames;
    /** Pixels the view moves each way while shaking. */
    static int amplitude;

    /** Starts a shake of amplitude pixels lasting millis (60 ms per frame). */
    public static void start(final int amplitude, final int millis) {
        Timers.amplitude = amplitude;
        shakeFrames = (millis + 59) / 60;
    }
}
