package unnamed;

/**
 * The settings object Config hands out; the game keeps no settings of its own yet.
 */
public final class Settings {
}
