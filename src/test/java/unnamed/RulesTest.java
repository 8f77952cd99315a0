/*
 * Checks the low-level rules on stage 0's map and on static state. tileAt reads walls past the
 * left and right edges and empty space above and below, keeps a slope's direction bit in
 * TileInfo.flags, and lets setTilesInBox overwrite and then restore tiles. Camera clamps its
 * 208-px view to the map, eases toward a target and keeps pinned bounds. KeyInput reports a press
 * once, holds a down key and queues at most five waiting states. The tests share static state, so
 * each resets what it reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameCanvas;

/** The rules the world rests on: tiles at and past the map's edges, the camera's clamp, key edges. */
public class RulesTest {

    private static TileInfo stageZeroMap() {
        final ResourceLoader loader = ResourceLoader.getInstance();
        // Loads stage 0's map and installs it as GameCanvas.mapLoader, so code that reads the map
        // through GameCanvas sees this one.
        loader.loadMap(0, "/bin/map.bin");
        GameCanvas.mapLoader = new MapLoader(loader);
        return GameCanvas.mapLoader.map;
    }

    @Test
    public void tilesAtTheEdgesAndTheCollapsingBlock() {
        final TileInfo map = stageZeroMap();
        // Columns -1 and columns, one past the last, both read as wall id 10.
        assertEquals("walls left and right of the map", 10, map.tileAt(-1, 5));
        assertEquals(10, map.tileAt(map.columns, 5));
        assertEquals("open above and below", 0, map.tileAt(5, -1));
        // map.height / 16 is the first row below the map, so height is in pixels.
        assertEquals(0, map.tileAt(5, map.height / 16));
        // MakeData stores 6 | 0x80 at column 12, row 16. tileAt returns 6 and leaves the 0x80
        // direction bit in TileInfo.flags.
        assertEquals("a slope: the id, with its direction in the raw byte", 6, map.tileAt(12, 16));
        assertTrue((TileInfo.flags & 0x80) != 0);
        // With 16-px tiles, the box 1424 to 1455 by 272 to 287 covers columns 89 and 90 of row 17
        // (1424 / 16 = 89, 1455 / 16 = 90).
        final short[] box = {1424, 272, 1455, 287};
        map.setTilesInBox(box, 10, true);
        assertEquals(10, map.tileAt(89, 17));
        assertEquals(10, map.tileAt(90, 17));
        // Id -1 with false puts back the tiles as loaded from the file rather than writing a new
        // id.
        map.setTilesInBox(box, -1, false);
        assertEquals("restored from the file", 0, map.tileAt(89, 17));
        map.release(true);
        map.release(false);
    }

    @Test
    public void cameraStaysInsideTheMap() {
        final TileInfo map = stageZeroMap();
        // Camera state is static, so frozen and boundsPinned are cleared before these moves.
        Camera.frozen = false;
        Camera.boundsPinned = false;
        Camera.moveTo(0, 0);
        Camera.update(false);
        assertEquals(0, Camera.left);
        assertEquals(0, Camera.top);
        Camera.moveTo(100000, 100000);
        Camera.update(false);
        // With a 208-px view, the largest left edge is width - 208, just as a target at (0, 0)
        // clamps to 0.
        assertEquals(map.width - 208, Camera.left);
        assertEquals(map.height - 208, Camera.top);
        // The activation bounds reach 64 px past the view's left edge.
        assertEquals("activation reaches past the view", Camera.left - 64, Camera.bounds[0]);
        Camera.moveTo(600, 200);
        Camera.update(true);
        // An eased update leaves centerX between the target 600 and the earlier clamped centre,
        // width - 104, which is half of 208 from the right edge.
        assertTrue("eases toward the target", Camera.centerX > 600 && Camera.centerX < map.width - 104);
        Camera.boundsPinned = true;
        final short right = Camera.bounds[2];
        Camera.update(false);
        // While boundsPinned is set, an update leaves bounds[2] as it was.
        assertEquals("a zone pins the bounds", right, Camera.bounds[2]);
        Camera.boundsPinned = false;
    }

    @Test
    public void aNegativeSpawnIndexClearsThePendingType() throws Exception {
        GameCanvas.setSpawnType(-1);
        // pendingType is private, so it is read by reflection from the static field.
        final java.lang.reflect.Field pending = GameCanvas.class.getDeclaredField("pendingType");
        pending.setAccessible(true);
        assertEquals(-1, pending.getInt(null));
    }

    @Test
    public void keysPressOnceHoldAndQueue() {
        KeyInput.reset();
        KeyInput.queueKey(8);
        // The first update after queueing key 8 makes it both pressed and down. The same state
        // queued again keeps it down but not pressed.
        KeyInput.update();
        assertTrue(KeyInput.isKeyPressed(8));
        assertTrue(KeyInput.isKeyDown(8));
        KeyInput.queueKey(8);
        KeyInput.update();
        assertFalse("a held key is pressed only once", KeyInput.isKeyPressed(8));
        assertTrue(KeyInput.isKeyDown(8));
        // Five waiting states fit in the queue, and a sixth queueKey returns false.
        for (int i = 0; i < 5; i++) {
            assertTrue(KeyInput.queueKey(i));
        }
        assertFalse("a sixth waiting state is dropped", KeyInput.queueKey(9));
        KeyInput.reset();
        KeyInput.update();
        assertFalse(KeyInput.isKeyDown(8));
        // The raw key codes -6 and -7 map to the soft-key bits 4096 and 8192.
        assertEquals("the soft keys", 4096, KeyInput.mapKeyCode(-6));
        assertEquals(8192, KeyInput.mapKeyCode(-7));
    }
}
