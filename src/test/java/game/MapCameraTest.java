/*
 * Walks the hero over the first stage's map to check that ground, a slope and a wall hold him and
 * that the Camera follows him without showing anything past the map's edges.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.Camera;
import unnamed.Hero;

/** Job 7's world: ground, slopes and walls hold the hero; the camera follows inside the map. */
public class MapCameraTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Test
    public void groundSlopesWallsAndTheCamera() {
        Emu.newGame();
        final Hero hero = GameCanvas.hero;
        // (y + 1) >> 4 is the row under his feet: y 271 gives 272 / 16 = 17, where tileAt reads
        // collision id 10.
        assertEquals("on the ground row of the map data", 17, ((hero.posY >> 8) + 1) >> 4);
        assertEquals(10, GameCanvas.mapLoader.map.tileAt(hero.posX >> 12, 17));
        assertEquals("the view stays inside the map", 0, Camera.left);
        final int cameraX = Camera.centerX;
        Emu.teleport(200, 271);
        Emu.hold(Emu.RIGHT, 16);
        assertTrue("the camera follows", Camera.centerX > cameraX + 100);
        assertEquals("up the slope onto the hilltop", 255, hero.posY >> 8);
        Emu.teleport(470, 271);
        Emu.hold(Emu.RIGHT, 12);
        // Column 31 starts at x 496; the hero stops eight pixels short, at 488.
        assertEquals("the wall stops him", 31 * 16 - 8, hero.posX >> 8);
        Emu.teleport(2310, 271);
        Emu.frames(20);
        // At x 2310 the view's left edge is clamped to the map width less the 208-pixel screen.
        assertEquals("clamped at the right end", GameCanvas.mapLoader.map.width - 208, Camera.left);
        assertTrue(Camera.top >= 0 && Camera.top + 208 <= GameCanvas.mapLoader.map.height);
    }
}
