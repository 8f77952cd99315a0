package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One loaded bank from /bin/animation.bin: the image strip, the placeholder colour and, per
 * action, the motion bytes and the steps (22 shorts each, laid out as in the file).
 */
public final class Sprite {

    /** The shared animation table (GameData.animations); this format keeps nothing in it. */
    public static Animation[] animations;

    /** The image strip, or null when there is none or it failed to load. */
    Image image;
    /** 0xRRGGBB colour of the filled rectangles drawn when the image is missing. */
    int color;
    /** Per action: {vx, vy, ax, ay}. */
    byte[][] motion;
    /** Per action, per step: the 22 shorts of the step record. */
    short[][][] steps;
    /** True while the data is loaded; release() clears it. */
    private boolean loaded;

    /**
     * Loads every listed sprite id that is null or released into sprites[id]; other records are
     * skipped by their length. indexes is ascending. A released Sprite is refilled in place, so
     * the players that still hold it see the new data.
     */
    public static void loadAll(final String path, final int[] indexes, final Sprite[] sprites, final Animation[] animations) {
        if (indexes == null || indexes.length == 0) {
            return;
        }
        InputStream in = null;
        try {
            in = Sprite.class.getResourceAsStream(path);
            if (in == null) {
                System.out.println("Sprite.loadAll: missing " + path);
                return;
            }
            final DataInputStream din = new DataInputStream(in);
            final int count = din.readShort();
            int next = 0;
            for (int id = 0; id < count && next < indexes.length; id++) {
                final int length = din.readInt();
                while (next < indexes.length && indexes[next] < id) {
                    next++;
                }
                final boolean wanted = next < indexes.length && indexes[next] == id
                        && id < sprites.length && (sprites[id] == null || !sprites[id].loaded);
                if (!wanted) {
                    din.readFully(new byte[length]);
                    continue;
                }
                final byte[] record = new byte[length];
                din.readFully(record);
                if (sprites[id] == null) {
                    sprites[id] = new Sprite();
                }
                sprites[id].read(new DataInputStream(new ByteArrayInputStream(record)));
                next++;
            }
        } catch (IOException e) {
            System.out.println("Sprite.loadAll: " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Reads one record (everything after its length) and loads its image. */
    private void read(final DataInputStream din) throws IOException {
        final String name = din.readUTF();
        color = din.readInt();
        final int actionCount = din.readShort();
        motion = new byte[actionCount][4];
        steps = new short[actionCount][][];
        for (int a = 0; a < actionCount; a++) {
            din.readFully(motion[a]);
            final int stepCount = din.readShort();
            steps[a] = new short[stepCount][22];
            for (int s = 0; s < stepCount; s++) {
                for (int k = 0; k < 22; k++) {
                    steps[a][s][k] = din.readShort();
                }
            }
        }
        image = null;
        if (name.length() > 0) {
            try {
                image = Image.createImage("/img/" + name + ".png");
            } catch (Exception e) {
                // Frames are then drawn as filled rectangles in the record's colour.
                image = null;
            }
        }
        loaded = true;
    }

    /** Returns the 22 shorts of one step, or null when the action or step does not exist. */
    short[] step(final int action, final int index) {
        if (steps == null || action < 0 || action >= steps.length
                || index < 0 || index >= steps[action].length) {
            return null;
        }
        return steps[action][index];
    }

    /** Returns the number of steps of an action (0 when the action does not exist). */
    int stepCount(final int action) {
        if (steps == null || action < 0 || action >= steps.length) {
            return 0;
        }
        return steps[action].length;
    }

    /**
     * Marks in bits (64 per long) the shared animations this sprite uses. The format has no
     * shared animation table, so a sprite uses none and nothing is marked.
     */
    public void markAnimations(final long[] bits) {
    }

    /** Drops the image and the data; loadAll reloads a released sprite. */
    public void release() {
        image = null;
        motion = null;
        steps = null;
        loaded = false;
    }
}
