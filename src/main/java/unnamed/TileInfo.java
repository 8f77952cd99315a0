package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The tile map of a stage: one collision byte per 16 x 16 cell.
 */
public final class TileInfo {

    /** The raw byte of the cell tileAt read last. */
    public static int flags;

    /** Collision bytes, row-major (index row * columns + col). */
    public byte[] tiles;
    /** Cells per row. */
    public int columns;
    /** Map size in pixels. */
    public int width;
    public int height;

    /** Cells per column. */
    int rows;
    /** Tileset cell drawn in each map cell, -1 = nothing. */
    short[] graphics;
    /** The collision bytes as loaded, for setTilesInBox's restore. */
    private byte[] original;
    /** The tileset image (null = flat colour cells) and its cells per row. */
    Image tileset;
    int tilesetColumns;
    /** 0xRRGGBB fill behind the tiles. */
    int background;

    /** Takes over the map the loader has just read and fetches its tileset image. */
    TileInfo(final ResourceLoader r) {
        columns = r.columns;
        rows = r.rows;
        width = columns * 16;
        height = rows * 16;
        tiles = r.tiles;
        graphics = r.graphics;
        original = new byte[tiles.length];
        System.arraycopy(tiles, 0, original, 0, tiles.length);
        background = r.background;
        tileset = ResourceLoader.loadTileset(r.tilesetName);
        tilesetColumns = tileset != null ? Math.max(1, tileset.getWidth() / 16) : 1;
    }

    /**
     * Returns the collision id (low 6 bits) of a cell and keeps its raw byte in flags. Columns
     * outside the map are walls (10); rows outside it are empty (0).
     */
    public int tileAt(final int col, final int row) {
        if (col < 0 || col >= columns) {
            flags = 10;
        } else if (row < 0 || row >= rows || tiles == null) {
            flags = 0;
        } else {
            flags = tiles[row * columns + col];
        }
        return flags & 0x3F;
    }

    /** Writes a cell's collision byte, and its tileset cell when graphic >= 0. */
    public void setTile(final int value, final int col, final int row, final int graphic) {
        if (tiles == null || col < 0 || col >= columns || row < 0 || row >= rows) {
            return;
        }
        final int i = row * columns + col;
        tiles[i] = (byte) value;
        if (graphic >= 0 && graphics != null) {
            graphics[i] = (short) graphic;
        }
    }

    /**
     * Sets every cell the inclusive pixel box {l, t, r, b} covers: value >= 0 writes that byte,
     * value < 0 puts back the byte loaded from the file. The graphics stay as they are.
     */
    public void setTilesInBox(final short[] box, final int value, final boolean flag) {
        if (tiles == null) {
            return;
        }
        final int c0 = Math.max(0, box[0] >> 4);
        final int c1 = Math.min(columns - 1, box[2] >> 4);
        final int r0 = Math.max(0, box[1] >> 4);
        final int r1 = Math.min(rows - 1, box[3] >> 4);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                final int i = r * columns + c;
                tiles[i] = value >= 0 ? (byte) value : original[i];
            }
        }
    }

    /** Drops the cell arrays, and with all the tileset image too; safe to call again. */
    public void release(final boolean all) {
        tiles = null;
        graphics = null;
        original = null;
        if (all) {
            tileset = null;
        }
    }
}
