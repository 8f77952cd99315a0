/*
 * Tests the screens around play through the keys, run in name order because the jobs share one
 * MIDlet and its record store. States used: 2 main menu, 3 loading, 4 play, 7 pause menu, 9 help,
 * 10 about, 15 dialog, 23 death, 31 back-to-menu prompt, 32 purchase prompt. Saves live in the
 * CS_GAME record store, whose record 1 begins with the stage number as an int. Jobs that play end
 * by quitting to the main menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;

import unnamed.SaveData;
import unnamed.Screen;

/** The screens around play: jobs 3, 4, 5, 14, 15, 16, 17 and 18. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    /** The pause menu's third item, then the prompt's confirm: back to the main menu. */
    private static void quitToMenu() {
        // SOFT_RIGHT opens the pause menu (7); UP moves its cursor from the first item round to
        // the third, FIRE opens the prompt (31) and FIRE again confirms it.
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitState(7, 2000);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.waitState(31, 2000);
        Emu.press(Emu.FIRE);
        Emu.waitState(2, 2000);
    }

    private static int savedStage() throws Exception {
        // Opened without creating it; the first int of record 1 is the saved stage.
        final RecordStore store = RecordStore.openRecordStore("CS_GAME", false);
        final int stage = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return stage;
    }

    @Test
    public void job03NewGameAsksBeforeDeletingASave() {
        Emu.start();
        Emu.newGame();
        assertEquals(4, GameCanvas.screenState);
        assertEquals(0, GameCanvas.stage);
        quitToMenu();
        Emu.choose(0);
        // The first new game saved stage 0, so a second New Game raises the delete prompt, which
        // SOFT_RIGHT declines.
        assertEquals("with a save the delete prompt shows first", Boolean.TRUE, Emu.field("confirmDelete"));
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Emu.field("confirmDelete"));
        Emu.choose(0);
        // This time FIRE confirms the deletion, and the loading bar (3) leads to play on stage 0.
        Emu.press(Emu.FIRE);
        assertTrue("the loading bar", Emu.waitState(3, 2000));
        assertTrue("then stage 0 plays", Emu.waitState(4, 20000));
        quitToMenu();
    }

    @Test
    public void job04ContinueNeedsASave() throws Exception {
        Emu.toMenu();
        // MIDP keeps a store open until it has been closed once per open, and deleteRecordStore
        // fails on an open store, so it is closed until RecordStoreNotOpenException says no handle
        // is left.
        final RecordStore store = RecordStore.openRecordStore("CS_GAME", true);
        try {
            while (true) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException closedAll) {
            RecordStore.deleteRecordStore("CS_GAME");
        }
        Emu.choose(1);
        // With no store, Continue (item 1) raises the private showInfo flag, and any key clears
        // it.
        assertEquals("没 有 存 档。 shows", Boolean.TRUE, Emu.field("showInfo"));
        Emu.press(Emu.RIGHT);
        assertEquals("until a key", Boolean.FALSE, Emu.field("showInfo"));
        GameCanvas.stage = 1;
        // The save is made with GameCanvas.stage at 1, then the field goes back to 0, so a later 1
        // can only come from Continue reading the store.
        SaveData.save("CS_GAME", 1);
        GameCanvas.stage = 0;
        Emu.choose(1);
        assertTrue(Emu.waitState(4, 20000));
        assertEquals("the saved stage plays", 1, GameCanvas.stage);
        quitToMenu();
    }

    @Test
    public void job05HelpAndAboutPages() {
        Emu.start();
        Emu.choose(3);
        assertEquals(9, GameCanvas.screenState);
        // Help is item 3 (state 9); its text must lay out over more than one page so RIGHT and
        // LEFT move between pages.
        assertTrue("the help text fills more than one page", ((Integer) Emu.field("pageCount")).intValue() > 1);
        Emu.press(Emu.RIGHT);
        assertEquals(1, ((Integer) Emu.field("pageIndex")).intValue());
        Emu.press(Emu.LEFT);
        assertEquals(0, ((Integer) Emu.field("pageIndex")).intValue());
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
        // About is item 4 (state 10); SOFT_RIGHT leaves both help and about for the main menu.
        Emu.choose(4);
        assertEquals(10, GameCanvas.screenState);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void job14PauseMenu() {
        Emu.start();
        Emu.newGame();
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
        // The pause cursor starts on the first item, so FIRE resumes play.
        Emu.press(Emu.FIRE);
        assertEquals("continue", 4, GameCanvas.screenState);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("help", 9, GameCanvas.screenState);
        Emu.press(Emu.SOFT_RIGHT);
        // Help opened from the pause menu returns to the pause menu, not to the main menu.
        assertEquals("back to the pause menu", 7, GameCanvas.screenState);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertEquals("the back-to-menu prompt", 31, GameCanvas.screenState);
        // Declining the prompt goes back to the pause menu; UP, FIRE and FIRE then open and
        // confirm it again.
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(7, GameCanvas.screenState);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void job15DeathScreen() {
        Emu.start();
        Emu.newGame();
        Emu.teleport(655, 271);
        assertTrue("a pit kills the hero", Emu.waitState(23, 5000));
        Emu.frames(35);
        Emu.press(Emu.FIRE);
        // Yes reloads the stage; two seconds later play must still run with hit points 100 and
        // subState 0.
        assertTrue("yes reloads the stage", Emu.waitState(4, 20000));
        Emu.sleep(2000);
        assertEquals("and play goes on", 4, GameCanvas.screenState);
        assertEquals("alive with full HP", 100, GameCanvas.hero.stats[1]);
        assertEquals(0, GameCanvas.hero.subState);
        Emu.teleport(655, 271);
        assertTrue(Emu.waitState(23, 5000));
        Emu.frames(35);
        // No leads straight to the main menu.
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals("no returns to the menu", 2, GameCanvas.screenState);
    }

    @Test
    public void job16EnteringAStageSavesIt() throws Exception {
        Emu.start();
        Emu.newGame();
        assertEquals(0, savedStage());
        // Switches to stage 1 from code; whether or not the arrival dialog (15) shows, the store
        // must now hold stage 1.
        GameCanvas.changeStage(1, 160, 271, 1, false);
        assertTrue(Emu.waitState(15, 20000) || GameCanvas.stage == 1);
        assertEquals(1, savedStage());
        Emu.press(Emu.FIRE);
        Emu.waitState(4, 5000);
        quitToMenu();
        // a fresh start knows no stage until Continue reads the save
        GameCanvas.stage = 0;
        Emu.choose(1);
        assertTrue(Emu.waitState(4, 20000));
        assertEquals(1, GameCanvas.stage);
        quitToMenu();
    }

    @Test
    public void job17HiddenCanvasPauses() {
        Emu.start();
        Emu.newGame();
        // hideNotify is the MIDP call for the canvas leaving the screen; it must raise the private
        // wasPaused flag and freeze play, so five frames of RIGHT leave posX unchanged until
        // SOFT_RIGHT clears the flag.
        Emu.canvas.hideNotify();
        Emu.frames(3);
        assertEquals("游戏暂停 shows", Boolean.TRUE, Emu.field("wasPaused"));
        final int x = GameCanvas.hero.posX;
        Emu.hold(Emu.RIGHT, 5);
        assertEquals("play is frozen", x, GameCanvas.hero.posX);
        Emu.press(Emu.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, Emu.field("wasPaused"));
        assertEquals(4, GameCanvas.screenState);
        quitToMenu();
    }

    @Test
    public void job18PurchaseGate() {
        Emu.start();
        // Continue from a saved stage 1; holding RIGHT from the arrival reaches the purchase
        // prompt (32) at x 500.
        GameCanvas.stage = 1;
        SaveData.save("CS_GAME", 1);
        Emu.choose(1);
        Emu.waitState(4, 20000);
        Emu.down(Emu.RIGHT);
        assertTrue("holding right from the arrival reaches the prompt at 500 px", Emu.waitState(32, 15000));
        Emu.up(Emu.RIGHT);
        // Declining resumes play with the hero set back left of x 500.
        Emu.press(Emu.SOFT_RIGHT);
        assertTrue("declined", Emu.waitState(4, 2000));
        assertTrue("set back 100 px", (GameCanvas.hero.posX >> 8) < 500);
        Emu.teleport(520, 271);
        assertTrue(Emu.waitState(32, 2000));
        // With the billing service the game starts with, FIRE does not pay: state 32 stays while
        // the failure text shows, then play resumes with Screen.confirmed false and the hero again
        // left of x 500.
        Emu.press(Emu.FIRE);
        assertEquals("the stand-in answers unpaid: 购买失败 shows", 32, GameCanvas.screenState);
        assertTrue(Emu.waitState(4, 5000));
        assertFalse(Screen.confirmed);
        assertTrue((GameCanvas.hero.posX >> 8) < 500);
        Emu.sleep(2000);
        assertEquals("play goes on on the second stage", 4, GameCanvas.screenState);
        assertEquals(1, GameCanvas.stage);
    }
}
