package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the host starts the MIDlet, the logos play into the main menu, which moves and selects. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void job1LogosPlayIntoTheMainMenu() {
        Emu.start();
        // State 0 may already be showing when start returns, so the short wait runs only when it
        // is not.
        assertTrue("the logos show first", GameCanvas.screenState == 0 || Emu.waitState(0, 1000));
        assertTrue("then the main menu", Emu.waitState(2, 10000));
        assertTrue("over the cover image", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return Emu.field("background") != null;
            }
        }, 5000));
    }

    @Test
    public void job2MenuWrapsSkipsTheHiddenItemAndSelects() {
        Emu.start();
        Emu.waitState(2, 10000);
        assertEquals(0, cursor());
        Emu.press(Emu.UP);
        // The menu holds six positions, 0 to 5, so UP from the top lands on 5.
        assertEquals("up from the top wraps to the last item", 5, cursor());
        Emu.press(Emu.DOWN);
        assertEquals("down from the last item wraps to the top", 0, cursor());
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        // From 0, two DOWN presses land on 3, not 2, so position 2 is stepped over.
        assertEquals("the hidden item 2 is skipped", 3, cursor());
        Emu.press(Emu.SOFT_LEFT);
        assertTrue("the left soft key selects: help", Emu.waitState(9, 2000));
    }

    private static int cursor() {
        // Emu.field hands back an Object, and the cast takes it to be an Integer.
        return ((Integer) Emu.field("menuCursor")).intValue();
    }
}
