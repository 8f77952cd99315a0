/*
 * Checks the exit item end to end: main menu item 5 must show screen state 8, then the private
 * running flag of GameCanvas must turn false and MicroEmulator's bridge must drop the MIDlet's
 * context, each within five seconds.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: the exit screen, then the MIDlet ends. */
public class ExitTest {

    @Test
    public void job06ExitEndsTheMidlet() {
        Emu.choose(5);
        assertEquals("the exit screen", 8, GameCanvas.screenState);
        assertTrue("the frame loop stops", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return Emu.field("running") == Boolean.FALSE;
            }
        }, 5000));
        assertTrue("and the host has destroyed the MIDlet", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(CMIDlet.instance) == null;
            }
        }, 5000));
    }
}
