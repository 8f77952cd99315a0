/*
 * Plays shipped stage 0 after Emu.newGame and checks its actors through GameCanvas and Hero state:
 * enemies that hurt the hero and die, crates and their drops, the springboard, the collapsing
 * block, the emitter, the cursor, the rope, the zones, the mechanism and the battle field's bonus
 * tally. Each test teleports the hero, drives keys and frames through Emu, and polls with until.
 * Emu.actor takes a stage-0 row index as MakeData lays the rows out, and copyOf finds spawned
 * copies that have no row.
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
import unnamed.Camera;
import unnamed.Effects;
import unnamed.Hero;

/** Jobs 8, 9 and 10 on the shipped stage 0: monsters, map objects and the battle field. */
public class WorldTest {

    /**
     * Limits each test to 120 seconds so that a poll loop which never ends fails instead of
     * stalling the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Before
    public void play() {
        // Runs before every test, so each test starts from its own Emu.newGame.
        Emu.newGame();
    }

    private static Hero hero() {
        return GameCanvas.hero;
    }

    private static boolean until(final Emu.Condition c) {
        // Every poll in this class shares the same 5000 limit, and false means the condition did
        // not hold in time.
        return Emu.waitFor(c, 5000);
    }

    /** The first live copy (no level row) of a type, or null. */
    private static Actor copyOf(final int type) {
        // Walks the live actors as a linked list: headSlot is the first slot, nextSlot[i] is the
        // following one, and a negative index ends the walk. A typeId below zero marks an actor
        // spawned without a level row.
        for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.nextSlot[i]) {
            if (GameCanvas.actors[i].typeIndex == type && GameCanvas.actors[i].typeId < 0) {
                return GameCanvas.actors[i];
            }
        }
        return null;
    }

    /** Turns toward the actor, when it is live, and fires once. */
    private static void faceAndFire(final Actor target) {
        // Turns only when the target's side and the facing disagree. For example, a target to the
        // left (true) while the hero faces right (facingDir not negative, false) gives a mismatch,
        // so LEFT is pressed. A null target skips turning and fires straight ahead.
        if (target != null && (target.posX < hero().posX) != (hero().facingDir() < 0)) {
            Emu.press(target.posX < hero().posX ? Emu.LEFT : Emu.RIGHT);
        }
        Emu.press(Emu.FIRE);
    }

    private static void jumpRight(final int frames) {
        // RIGHT stays held across the UP press, so the jump carries to the right for the given
        // frames before the key is let go.
        Emu.down(Emu.RIGHT);
        Emu.press(Emu.UP);
        Emu.frames(frames);
        Emu.up(Emu.RIGHT);
    }

    @Test
    public void monstersAttackTheHero() {
        // 27: the trap snaps when the hero steps on it
        Emu.teleport(385, 271);
        // From x 385, three frames to the right reach the trap row placed at x 400.
        Emu.hold(Emu.RIGHT, 3);
        assertTrue(until(new Emu.Condition() {
            public boolean holds() {
                // The trap's hit shows as stats[1] dropping below 100.
                return hero().stats[1] < 100;
            }
        }));
        // 28: the ambusher shows itself on the hero, then strikes and leaves
        Emu.teleport(1017, 271);
        // Row 12 is the ambusher, whose row box spans 1010 to 1070 around the teleport point.
        final Actor ambusher = Emu.actor(12);
        assertTrue("drawn once it ambushes", until(new Emu.Condition() {
            public boolean holds() {
                return ambusher.hasFlag(0x80000008);
            }
        }));
        assertTrue("removed after its strike", until(new Emu.Condition() {
            public boolean holds() {
                // A negative actorId is how every test here detects that an actor has been
                // removed.
                return ambusher.actorId < 0;
            }
        }));
        // 54: the bullet flies until it leaves the view
        Emu.teleport(1680, 271);
        // The bullet's row box lies at 1820 to 1840, ahead of the hero, so walking right brings it
        // into range and it loads.
        Emu.hold(Emu.RIGHT, 8);
        final Actor bullet = Emu.actor(20);
        assertNotNull(bullet);
        final int x = bullet.posX;
        Emu.frames(3);
        // The comparison needs only a drop in posX, so the fixed-point units don't matter here.
        assertTrue("flies left", bullet.posX < x);
        assertTrue(until(new Emu.Condition() {
            public boolean holds() {
                return bullet.actorId < 0;
            }
        }));
        // 53: the flyer closes in; the hero shoots it from his jumps until it dies
        Emu.teleport(1330, 271);
        final Actor flyer = Emu.actor(16);
        // a copy has no row of its own: it is set up from the flyer's row and dies by it
        final Actor copy = Actor.spawnAt(16, flyer.posX, flyer.posY, false);
        // Waits until the copy's stats[1] reads 1000, the value its setup from the flyer's row
        // gives it, before it is hit.
        assertTrue(until(new Emu.Condition() {
            public boolean holds() {
                return copy.stats[1] == 1000;
            }
        }));
        // Damage of 1000 equals the full value just awaited, which is meant to kill the copy in
        // one call.
        copy.takeDamage(1000);
        assertTrue("the copy dies", until(new Emu.Condition() {
            public boolean holds() {
                return copy.actorId < 0;
            }
        }));
        // Allows up to 80 rounds of jump and shot, and stops as soon as the flyer is gone.
        for (int i = 0; i < 80 && flyer.actorId >= 0; i++) {
            // Once a hit has lowered it, the value is forced to 20, so later shots need far less
            // damage to finish the flyer.
            if (flyer.stats[1] < 1000) {
                flyer.stats[1] = 20;
            }
            Emu.press(Emu.UP);
            faceAndFire(flyer);
            Emu.frames(4);
        }
        assertTrue("shot down", flyer.actorId < 0);
    }

    @Test
    public void battleFieldEndsWithTheBonusTally() {
        // Rows 28 and 29 are the two soldiers and row 30 is the boss, each owned by the
        // battle-field row 27.
        Emu.teleport(2240, 271);
        // Stops after 80 shots, when the screen leaves state 4, or when npcIndex reaches -1, which
        // the next assertion takes to mean the field has ended.
        for (int i = 0; i < 80 && GameCanvas.screenState == 4 && GameCanvas.npcIndex != -1; i++) {
            // Aims at the first member still loaded, in the order 28, 29, then 30. If all three
            // are null, the hero fires without turning.
            faceAndFire(Emu.actor(28) != null ? Emu.actor(28) : Emu.actor(29) != null ? Emu.actor(29) : Emu.actor(30));
        }
        assertEquals("the field has ended", -1, GameCanvas.npcIndex);
        // Passes when state 16 appears within 3000 or when the game already shows state 15.
        assertTrue(Emu.waitState(16, 3000) || GameCanvas.screenState == 15);
        final int score = Hero.totalScore;
        // Three members were placed (two soldiers and the boss), so clearing them all gives a
        // multiplier of 3.
        assertEquals("three kills", 3, GameCanvas.bonusMultiplier);
        // FIRE steps the tally along until bonusActive clears, with at most ten presses.
        for (int i = 0; i < 10 && GameCanvas.bonusActive; i++) {
            Emu.press(Emu.FIRE);
        }
        // A multiplier of 3 times 100 gives 300 on top of the score read before the tally.
        assertEquals("bonus x 100 added", score + 300, Hero.totalScore);
    }

    @Test
    public void cratesPickupsAndDebris() {
        // Fires at the crate in row 10 (x 900) until a spawned type-13 pickup exists, with at most
        // six shots.
        Emu.teleport(860, 271);
        for (int i = 0; i < 6 && copyOf(13) == null; i++) {
            Emu.press(Emu.FIRE);
        }
        Emu.frames(20);
        assertNull("the crate is destroyed", Emu.actor(10));
        assertNotNull("and drops the grenade pickup", copyOf(13));
        final short grenades = hero().stats[37];
        // Walking right for 14 frames carries the hero onto the dropped pickup.
        Emu.hold(Emu.RIGHT, 14);
        assertEquals("手雷+10", grenades + 10, hero().stats[37]);
        // The crate at x 960 names the debris template as its drop, so a type-14 copy appears once
        // it breaks.
        for (int i = 0; i < 6 && copyOf(14) == null; i++) {
            Emu.press(Emu.FIRE);
        }
        final Actor debris = copyOf(14);
        assertNotNull("the second crate drops debris", debris);
        assertTrue("which bounces away", until(new Emu.Condition() {
            public boolean holds() {
                return debris.actorId < 0;
            }
        }));
        // Walking right from x 420 meets the pickup rows at 440 and 470, and the check wants
        // exactly 500 added.
        Emu.teleport(420, 271);
        final int score = Hero.totalScore;
        Emu.hold(Emu.RIGHT, 10);
        assertEquals("分数+500", score + 500, Hero.totalScore);
    }

    @Test
    public void springboardBlockEmitterAndCursor() {
        // The springboard row sits at x 760, so a short jump right from 735 lands on it.
        Emu.teleport(735, 271);
        jumpRight(5);
        assertTrue("the springboard launches the hero", until(new Emu.Condition() {
            public boolean holds() {
                // posY is fixed point, so shifting right by 8 gives pixels. With the ground at
                // 271, a value under 120 means a lift of more than 150 px.
                return (hero().posY >> 8) < 120;
            }
        }));
        // Lets the hero land again before the next teleport.
        Emu.frames(30);
        Emu.teleport(1400, 271);
        Emu.hold(Emu.RIGHT, 10);
        // Row 17 is the collapsing block at (1440, 288), and its box spans 1400 to 1480.
        final Actor block = Emu.actor(17);
        // MakeData leaves tile (89, 17) empty, which is pixels 1424 to 1439 by 272 to 287 with
        // 16-pixel tiles, so the 10 read here is written by the block.
        assertEquals("the block holds up its tiles", 10, GameCanvas.mapLoader.map.tileAt(89, 17));
        assertTrue("then falls", until(new Emu.Condition() {
            public boolean holds() {
                return block.subState == 3;
            }
        }));
        assertEquals("and its tiles clear", 0, GameCanvas.mapLoader.map.tileAt(89, 17));
        // The emitter row is at x 1480, so the hero now stands within its reach.
        Emu.teleport(1460, 271);
        assertTrue("the emitter paints rays", until(new Emu.Condition() {
            public boolean holds() {
                return Effects.pool != null && Effects.pool.size() > 0;
            }
        }));
        final Actor emitter = Emu.actor(18);
        // Forcing facing -1 points the rays left, and Emu.ray is asked about colour 0xFF0000
        // between the emitter's pixel x and 10 px to its left.
        emitter.setFacing(-1);
        assertTrue("turned left, it paints its rays to the left, onto the hero", until(new Emu.Condition() {
            public boolean holds() {
                return Emu.ray(0xFF0000, emitter.posX >> 8, (emitter.posX >> 8) - 10);
            }
        }));
        Emu.press(Emu.POUND);
        // POUND opens the cursor as a spawned copy of type 12, built from the template row that
        // each stage carries.
        final Actor cursor = copyOf(12);
        assertNotNull("# opens the cursor", cursor);
        // The flag 0x80000020 must be on the hero while the cursor is open and must be gone once
        // it closes.
        assertTrue("and freezes the hero", hero().hasFlag(0x80000020));
        final int x = cursor.posX;
        Emu.hold(Emu.RIGHT, 4);
        assertTrue("the cursor moves", cursor.posX > x);
        Emu.press(Emu.POUND);
        assertTrue("# closes it", cursor.actorId < 0 && !hero().hasFlag(0x80000020));
        // Closing the cursor also leaves no camera overlay set.
        assertNull(Camera.overlay);
    }

    @Test
    public void ropeMechanismAndInteractionPoint() {
        // The rope row hangs at x 1850 from y 150, and a short jump right from 1820 reaches it.
        Emu.teleport(1820, 271);
        jumpRight(3);
        assertTrue("grabs the rope", until(new Emu.Condition() {
            public boolean holds() {
                return hero().subState == 26;
            }
        }));
        Emu.hold(Emu.RIGHT, 8);
        // A swingAngle of 64 is read as the rope hanging still, so any other value after holding
        // RIGHT counts as a swing.
        assertTrue("swings", hero().swingAngle != 64);
        Emu.press(Emu.FIRE);
        assertTrue("lets go", hero().subState != 26);
        Emu.teleport(1930, 230);
        // The span zone's box is 1900 to 1960 by 200 to 230, and the hero stores its edges in
        // fixed point: 1900 << 8 = 486400.
        assertEquals("zone 25 records its span on the hero", 1900 << 8, hero().zoneLeft);
        assertEquals(1960 << 8, hero().zoneRight);
        Emu.teleport(1990, 271);
        // The side zone's row is at x 1990 with a box bottom of 271. rangeX holds the x shifted by
        // 8, while rangeLimit holds 271 unshifted.
        assertEquals("zone 31 records its centre and side", 1990 << 8, hero().rangeX);
        assertEquals(271, hero().rangeLimit);
        Emu.teleport(1995, 271);
        // The mechanism at x 2040 links to the prop row above it, and the hero is in subState 20
        // while carried and in 6 after release.
        jumpRight(8);
        assertTrue("the mechanism takes the hero", until(new Emu.Condition() {
            public boolean holds() {
                return hero().subState == 20;
            }
        }));
        assertTrue("and releases him", until(new Emu.Condition() {
            public boolean holds() {
                return hero().subState == 6;
            }
        }));
        // Walking left clears the mechanism before the teleport to the interaction point at x
        // 2100.
        Emu.hold(Emu.LEFT, 20);
        Emu.teleport(2075, 271);
        jumpRight(8);
        assertTrue("the interaction point", until(new Emu.Condition() {
            public boolean holds() {
                // Row 26, the interaction point, must switch to animation 1 while the hero is in
                // subState 21.
                return hero().subState == 21 && Emu.actor(26).animId == 1;
            }
        }));
        assertTrue(until(new Emu.Condition() {
            public boolean holds() {
                return hero().subState == 0;
            }
        }));
        Emu.hold(Emu.LEFT, 10);
        assertTrue("he walks off it", (hero().posX >> 8) < 2090);
    }
}
