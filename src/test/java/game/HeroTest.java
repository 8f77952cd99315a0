/*
 * Drives the hero through the key handlers while the game's own frame loop runs, and reads his
 * state straight from GameCanvas.hero. Each test starts a fresh game, then Emu.teleport puts the
 * hero at a fixed pixel spot of the first stage where a platform, a soldier, a trap, open ground
 * or a pit waits. Positions are 24.8 fixed point, so a shift by 8 gives pixels. As the assertions
 * use them, stats index 1 holds hit points, 2 their maximum and 37 the grenade count.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import unnamed.Actor;
import unnamed.Hero;

/** Job 7 and the hero's part of jobs 8 and 15: walking, jumping, riding, shooting, grenades, damage, death. */
public class HeroTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    private static Hero hero() {
        return GameCanvas.hero;
    }

    @Before
    public void play() {
        Emu.newGame();
    }

    @Test
    public void walksAndJumpsBackOntoTheGround() {
        final int x = hero().posX;
        Emu.hold(Emu.RIGHT, 6);
        // 10 << 8 is ten pixels in fixed point: six held frames must carry the hero more than ten
        // pixels right.
        assertTrue("walks right", hero().posX > x + (10 << 8));
        Emu.down(Emu.UP);
        Emu.frames(4);
        Emu.up(Emu.UP);
        // Four frames of UP must lift him above y 260, eleven pixels over the ground at 271.
        assertTrue("jumps", (hero().posY >> 8) < 260);
        Emu.frames(20);
        // Twenty more frames bring him back down to y 271, the ground row he started on.
        assertEquals("lands on the ground row", 271, hero().posY >> 8);
    }

    @Test
    public void ridesTheMovingPlatform() {
        Emu.teleport(1510, 271);
        // RIGHT stays held while UP is pressed, so the jump carries the hero right onto the
        // platform loaded from level row 19.
        Emu.down(Emu.RIGHT);
        Emu.press(Emu.UP);
        Emu.frames(4);
        Emu.up(Emu.RIGHT);
        final Actor platform = Emu.actor(19);
        assertTrue("stands on the platform", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return hero().target == platform;
            }
        }, 3000));
        final int x = hero().posX;
        Emu.frames(15);
        assertTrue("and rides it", hero().posX > x);
        // Riding it, his y is the platform's y plus the top offset of its current animation box
        // (boxes[1]), shifted into fixed point.
        assertEquals(platform.posY + (platform.animation.boxes[1] << 8), hero().posY);
    }

    @Test
    public void shootsASoldierUntilItDies() {
        Emu.teleport(2165, 271);
        final int score = Hero.totalScore;
        final Actor soldier = Emu.actor(28);
        // At most twenty shots, stopping early once level row 28 no longer maps to a live actor.
        for (int i = 0; i < 20 && Emu.actor(28) != null; i++) {
            // lying down, the soldier is lower than the shot: fire while it stands
            Emu.waitFor(new Emu.Condition() {
                public boolean holds() {
                    return soldier.animation == null || soldier.animation.boxes[1] <= -16;
                }
            }, 2000);
            Emu.press(Emu.FIRE);
        }
        Emu.frames(20);
        assertNull("the soldier died and was removed", Emu.actor(28));
        // The kill adds exactly 50 to the total score.
        assertEquals("its kill scored", score + 50, Hero.totalScore);
    }

    @Test
    public void shotsPassOverALowTrap() {
        Emu.teleport(360, 271);
        Emu.down(Emu.FIRE);
        assertTrue("the shot flies over the trap, 16 px high at x 389..411", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                // The yellow ray starting at the hero's x must reach past x 412, beyond the trap's
                // right edge.
                return Emu.ray(0xFFFF00, hero().posX >> 8, 412);
            }
        }, 2000));
        Emu.up(Emu.FIRE);
    }

    @Test
    public void throwsAGrenadeThatBouncesAndExplodes() {
        Emu.teleport(600, 271);
        assertEquals(5, hero().stats[37]);
        Emu.press(Emu.SOFT_LEFT);
        assertEquals("the count falls", 4, hero().stats[37]);
        Actor grenade = null;
        // Walks the live-actor list from headSlot through nextSlot until a negative slot, taking
        // an actor of type index 20 with a negative typeId as the thrown grenade.
        for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.nextSlot[i]) {
            if (GameCanvas.actors[i].typeIndex == 20 && GameCanvas.actors[i].typeId < 0) {
                grenade = GameCanvas.actors[i];
            }
        }
        assertNotNull("a grenade flies", grenade);
        final Actor thrown = grenade;
        assertTrue("it lands and bounces", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                // Moving up while on the ground means it bounced; subState 1 means it has already
                // exploded.
                return thrown.velY < 0 && thrown.onGround || thrown.subState == 1;
            }
        }, 3000));
        assertTrue("its fuse runs out: it explodes", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return thrown.subState == 1;
            }
        }, 5000));
        assertTrue("and is gone", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return thrown.actorId < 0;
            }
        }, 3000));
    }

    @Test
    public void takesDamageDiesAndContinuesWithFullHealth() {
        Emu.teleport(385, 271);
        Emu.hold(Emu.RIGHT, 3);
        assertTrue("the trap hurts", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return hero().stats[1] < 100;
            }
        }, 5000));
        // x 655 is over the pit; state 23 is the death screen.
        Emu.teleport(655, 271);
        assertTrue("the pit kills", Emu.waitState(23, 5000));
        Emu.frames(35);
        // After thirty-five frames FIRE answers the death screen with yes, which reloads the stage
        // into play (state 4).
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitState(4, 20000));
        assertEquals("continue: full HP", hero().stats[2], hero().stats[1]);
    }
}
