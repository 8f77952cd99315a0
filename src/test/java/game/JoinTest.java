/*
 * Checks the classes updateWorld gives loaded rows: near x 1150, level row 15 must be a
 * ScriptedActor whose zone case sets bit 25 of Actor.cameraBits and lockedX 1200, which keeps the
 * walking hero at or left of x 1304, and row 16 must be a Monster.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.Actor;
import unnamed.Monster;
import unnamed.ScriptedActor;

/** The joined names at work: rows loaded by updateWorld get their class and run its update. */
public class JoinTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Test
    public void cameraZoneRowRunsTheZoneCase() {
        Emu.newGame();
        Emu.teleport(1150, 271);
        final Actor zone = Emu.actor(15);
        assertTrue("a category-3 row is a ScriptedActor", zone instanceof ScriptedActor);
        assertTrue("its zone case locks the camera's x", (Actor.cameraBits & 1 << 25) != 0);
        assertEquals(1200, Actor.lockedX);
        Emu.hold(Emu.RIGHT, 50);
        assertTrue("the hero stays on the locked screen", (GameCanvas.hero.posX >> 8) <= 1304);
        assertTrue("monsters are Monsters", Emu.actor(16) instanceof Monster);
    }
}
