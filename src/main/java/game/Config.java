package game;

import unnamed.Settings;

/**
 * Game-wide configuration. value is saved beside the stage in "CS_GAME".
 */
public final class Config {

    public static int value;
    private static Settings settings;

    public static Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
        }
        return settings;
    }
}
