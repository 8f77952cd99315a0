/*
 * Loads sprite bank 5 from animation.bin and steps an Animation tick by tick. The tests check the
 * frame index, the boxes array, link frames, the end bit read by checkState(4), facing, the hold
 * flag and per-action motion. The expected numbers follow bank 5 as MakeData writes it: action 5
 * has three steps of 4 ticks, and the middle step carries the attack box {0, -28, 22, -4} and a
 * link to action 2.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A bank of /bin/animation.bin through Sprite.loadAll, stepped by an Animation. */
public class AnimationTest {

    private static Sprite soldier() {
        // loadBase runs first, then loadAll fills GameData.sprites and GameData.animations for
        // bank 5 only.
        GameData.loadBase();
        Sprite.loadAll("/bin/animation.bin", new int[] {5}, GameData.sprites, GameData.animations);
        return GameData.sprites[5];
    }

    private static void tick(final Animation a, final int n) {
        for (int i = 0; i < n; i++) {
            a.nextFrame();
        }
    }

    @Test
    public void stepsAnActionToItsEnd() {
        final Animation a = new Animation(soldier(), 0, 0, 5);
        // Entries 0 to 3 hold the body box and 4 to 7 the attack box. A 16 x 32 step gives the
        // inset body box (-7, -31, 7, 0) and an empty attack box.
        assertArrayEquals("body box, no attack box", new short[] {-7, -31, 7, 0, 0, 0, 0, 0, 0, 0}, a.boxes);
        assertFalse(a.isLinkFrame(5, 0));
        // Four ticks use up step 0's 4-tick delay and enter step 1, with frameDelay starting again
        // at 0.
        tick(a, 4);
        assertEquals("the strike step", 1, a.frameIndex);
        assertEquals("entered on this tick", 0, a.frameDelay);
        // Step 1's attack box {0, -28, 22, -4} shows as right = 22 at index 6 and bottom = -4 at
        // index 7.
        assertEquals(-4, a.boxes[7]);
        assertEquals(22, a.boxes[6]);
        assertTrue(a.isLinkFrame(5, 1));
        assertEquals("the victim's action", 2, a.getLinkAction(5, 1));
        // Ticks 5 to 11 leave the end bit clear. Tick 12, which is 3 steps times 4 ticks,
        // completes the action, and it loops back to step 0.
        tick(a, 7);
        assertFalse(a.checkState(4));
        tick(a, 1);
        assertTrue("the end bit after 3 steps of 4 ticks", a.checkState(4));
        assertEquals("looping: back to the first step", 0, a.frameIndex);
    }

    @Test
    public void facingHoldAndMotion() {
        final Animation a = new Animation(soldier(), 0, 0, 5);
        a.setFacing(-1);
        tick(a, 4);
        // Facing left mirrors the attack box: the new left is the negated right (-22), and the new
        // right is the negated left (0).
        assertEquals("the attack box mirrored", -22, a.boxes[4]);
        assertEquals(0, a.boxes[6]);
        // Flag 8 makes the action hold on its last step instead of looping, so 20 more ticks leave
        // frameIndex at 2.
        a.addFlag(8);
        tick(a, 20);
        assertEquals("held on the last step", 2, a.frameIndex);
        assertTrue(a.checkState(4));
        // Setting the same action again after it has finished restarts it at step 0 and clears the
        // end bit.
        a.setAction(5);
        assertEquals("a finished action restarts", 0, a.frameIndex);
        assertFalse(a.checkState(4));
        a.setAction(6);
        // Action 6 was written with motion bytes {2, 0, 0, 0}, in the order velocity x, velocity
        // y, acceleration x, acceleration y.
        assertArrayEquals("walking moves 2 px a tick", new byte[] {2, 0, 0, 0}, a.getMotion());
        // Bank 5 has no action 99, and one tick is enough to set the end bit.
        a.setAction(99);
        tick(a, 1);
        assertTrue("a missing action ends at once", a.checkState(4));
    }
}
