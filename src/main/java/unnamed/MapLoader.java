package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the current stage's tile map and draws it under the camera.
 */
public final class MapLoader {

    public TileInfo map;

    public MapLoader(final ResourceLoader loader) { }

    public static void init() { }

    public static void loadStage(final int stage) { }

    public void update(final int camX, final int camY, final boolean full) { }

    public void draw(final Graphics g, final int camX, final int camY) { }
}
