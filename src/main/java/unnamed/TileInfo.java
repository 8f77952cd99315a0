package unnamed;

/**
 * The tile map of a stage: one collision byte per 16 x 16 cell.
 */
public final class TileInfo {

    /** The raw byte of the cell tileAt read last. */
    public static int flags;

    public byte[] tiles;
    public int columns;
    public int width;
    public int height;

    public int tileAt(final int col, final int row) { return 0; }

    public void setTile(final int value, final int col, final int row, final int graphic) { }

    public void spawnEffect(final short[] box, final int value, final boolean flag) { }

    public void release(final boolean all) { }
}
