package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the current stage's tile map and draws it under the camera.
 */
public final class MapLoader {

    /** Colour of a cell whose tileset image is missing. */
    private static final int FLAT_COLOUR = 0x806040;

    /** The stage's tile map. */
    public TileInfo map;

    /** Builds the tile map from the block the loader has just read. */
    public MapLoader(final ResourceLoader loader) {
        map = new TileInfo(loader);
    }

    /** One-time set-up at class load: starts the camera with an empty view and no shake. */
    public static void init() {
        Camera.boundsPinned = false;
        Camera.frozen = false;
        Camera.focus = null;
        Camera.overlay = null;
        Timers.shakeFrames = 0;
    }

    /** Resets the per-stage camera state before a stage starts. */
    public static void loadStage(final int stage) {
        Camera.boundsPinned = false;
        Camera.focus = null;
        Camera.overlay = null;
        Timers.shakeFrames = 0;
    }

    /**
     * Per frame after the camera moved. draw reads the tiles straight from the map with the view
     * it is given, so there is no off-screen buffer to refresh here.
     */
    public void update(final int camX, final int camY, final boolean full) {
    }

    /**
     * Fills the background, then draws the tileset cells of the map cells inside the 208 x 208
     * view whose top-left is (camX, camY) in world pixels.
     */
    public void draw(final Graphics g, final int camX, final int camY) {
        g.setColor(map.background);
        g.fillRect(0, 0, 208, 208);
        final short[] gfx = map.graphics;
        if (gfx == null) {
            return;
        }
        final int c0 = Math.max(0, camX >> 4);
        final int c1 = Math.min(map.columns - 1, (camX + 207) >> 4);
        final int r0 = Math.max(0, camY >> 4);
        final int r1 = Math.min(map.rows - 1, (camY + 207) >> 4);
        final int tsCols = map.tilesetColumns;
        g.setColor(FLAT_COLOUR);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                final int t = gfx[r * map.columns + c];
                if (t < 0) {
                    continue;
                }
                if (map.tileset != null) {
                    g.drawRegion(map.tileset, (t % tsCols) * 16, (t / tsCols) * 16, 16, 16, 0,
                            c * 16 - camX, r * 16 - camY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.fillRect(c * 16 - camX, r * 16 - camY, 16, 16);
                }
            }
        }
    }
}
