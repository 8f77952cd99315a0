package unnamed;

import java.util.Hashtable;

/**
 * Reads one stage's block of /bin/map.bin for MapLoader.
 */
public final class ResourceLoader {

    public static Hashtable cache;
    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public void loadMap(final int stage, final String path) { }
}
