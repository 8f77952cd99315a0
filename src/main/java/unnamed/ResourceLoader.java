package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Reads one stage's block of /bin/map.bin for MapLoader.
 */
public final class ResourceLoader {

    /** Loaded tileset images by name; nulled on a full release and re-created on demand. */
    public static Hashtable cache;
    private static ResourceLoader instance;

    /** Size of the last loaded map in cells. */
    int columns, rows;
    /** Collision bytes, row-major. */
    byte[] tiles;
    /** Tileset cell per map cell, row-major, -1 = nothing. */
    short[] graphics;
    /** Tileset image name under /img/ ("" = none). */
    String tilesetName;
    /** 0xRRGGBB fill behind the tiles. */
    int background;

    /** The one shared loader. */
    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /**
     * Reads the block of the given stage from the map file at path: earlier stages are skipped
     * by their block length. A missing file or stage leaves an empty 1 x 1 map.
     */
    public void loadMap(final int stage, final String path) {
        columns = 1;
        rows = 1;
        tiles = new byte[1];
        graphics = new short[]{-1};
        tilesetName = "";
        background = 0;
        final InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        final DataInputStream dis = new DataInputStream(in);
        try {
            final int count = dis.readShort();
            if (stage < 0 || stage >= count) {
                return;
            }
            for (int s = 0; s < stage; s++) {
                dis.readFully(new byte[dis.readInt()]);
            }
            dis.readInt();
            final int cols = dis.readShort();
            final int rowCount = dis.readShort();
            final String name = dis.readUTF();
            final int bg = dis.readInt();
            final byte[] t = new byte[cols * rowCount];
            dis.readFully(t);
            final short[] gfx = new short[cols * rowCount];
            for (int i = 0; i < gfx.length; i++) {
                gfx[i] = dis.readShort();
            }
            columns = cols;
            rows = rowCount;
            tiles = t;
            graphics = gfx;
            tilesetName = name;
            background = bg;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
            }
        }
    }

    /** Returns the tileset image /img/name.png through the cache, or null when there is none. */
    static Image loadTileset(final String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        if (cache == null) {
            cache = new Hashtable();
        }
        Image img = (Image) cache.get(name);
        if (img == null) {
            try {
                img = Image.createImage("/img/" + name + ".png");
                cache.put(name, img);
            } catch (Exception e) {
                img = null;
            }
        }
        return img;
    }
}
