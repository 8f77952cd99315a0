/*
 * Plays the event scripts of the first two stages through the game's own screen states: 15 dialog,
 * 18 question, 3 loading, 4 play, 32 purchase prompt, 28 ending. Each test starts a new game;
 * askTheNpc walks right into the first NPC and past its dialog into the question, and the answer
 * tests pick yes or no from there. GameCanvas's textIndex, dialogFlag and dialogType,
 * GameData.questionAnswers and Cutscene.variables show which branch of a script ran.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import billing.BillingService;
import unnamed.Actor;
import unnamed.Cutscene;
import unnamed.GameData;
import unnamed.Screen;

/** Jobs 11, 12 and 13: the scripts of the shipped stages through the game's own states. */
public class ScriptTest {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @Before
    public void play() {
        Emu.newGame();
    }

    /** Walks into the first NPC: its dialog, then its question. */
    private static void askTheNpc() {
        Emu.down(Emu.RIGHT);
        assertTrue("touching the NPC opens its dialog", Emu.waitState(15, 5000));
        Emu.up(Emu.RIGHT);
        assertEquals(0, GameCanvas.textIndex);
        assertEquals("portrait on the left", 0, GameCanvas.dialogFlag);
        assertTrue(Emu.field("popup") != null);
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue("then the question", Emu.waitState(18, 3000));
        Emu.frames(8);
    }

    @Test
    public void answerYesMovesTheNpcAndTheHero() {
        askTheNpc();
        // The cursor starts on yes, so FIRE records answer 0 and the script goes on with text 1,
        // portrait on the right.
        Emu.press(Emu.FIRE);
        assertEquals(0, GameData.questionAnswers[0]);
        assertTrue(Emu.waitState(15, 3000));
        assertEquals("the answer's branch", 1, GameCanvas.textIndex);
        assertEquals("portrait on the right", 1, GameCanvas.dialogFlag);
        final Actor npc = Emu.actor(5);
        final int npcX = npc.posX;
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue("the scripted move", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                // The yes branch moves the NPC of level row 5 exactly 40 pixels right of where it
                // stood.
                return npc.posX >> 8 == (npcX >> 8) + 40;
            }
        }, 5000));
        final int heroX = GameCanvas.hero.posX;
        assertTrue("a key sequence walks the hero, then the script ends", Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                // The script is over once variable 0 is 1 and Cutscene.busy is false; by then its
                // key sequence has walked the hero right and play (4) is back.
                return Cutscene.variables[0] == 1 && !Cutscene.busy;
            }
        }, 8000));
        assertTrue(GameCanvas.hero.posX > heroX);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void answerNoTakesTheOtherBranch() {
        askTheNpc();
        // DOWN moves to no, recorded as answer 1; its branch shows text 2 in the centred box and
        // leaves variable 0 at 0.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, GameData.questionAnswers[0]);
        assertTrue(Emu.waitState(15, 3000));
        assertEquals(2, GameCanvas.textIndex);
        assertEquals("the centred box", 1, GameCanvas.dialogType);
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitState(4, 3000));
        assertEquals(0, Cutscene.variables[0]);
        // Walking right over the NPC again opens nothing, so the state stays 4.
        Emu.hold(Emu.RIGHT, 10);
        assertEquals("its once-switch keeps the event from running again", 4, GameCanvas.screenState);
    }

    @Test
    public void stageChangeRestoreAndEnding() {
        // setPosition without Emu.teleport's wait puts the hero on the exit NPC at x 2350, which
        // opens its dialog at once.
        GameCanvas.hero.setPosition(2350, 271);
        assertTrue(Emu.waitState(15, 5000));
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue("the exit NPC steps aside, then stage 1 loads", Emu.waitState(3, 8000));
        assertTrue("arrival dialog", Emu.waitState(15, 20000));
        assertEquals(1, GameCanvas.stage);
        assertEquals("portrait on the right", 1, GameCanvas.dialogFlag);
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitState(4, 3000));
        // back through the door, left of the arrival: the exit NPC stands where it stepped to
        Emu.down(Emu.LEFT);
        assertTrue(Emu.waitState(15, 8000));
        Emu.up(Emu.LEFT);
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitState(3, 8000));
        assertTrue(Emu.waitFor(new Emu.Condition() {
            public boolean holds() {
                return GameCanvas.stage == 0 && GameCanvas.screenState == 4;
            }
        }, 20000));
        // The exit NPC of level row 31 stepped aside to x 2330 before the stage changed, and
        // reloading stage 0 puts it back there.
        assertEquals("restored where it was left", 2330, Emu.actor(31).posX >> 8);
        // the ending, on stage 1 behind the purchase gate, with a paying billing service
        Screen.billing = new BillingService() {
            public boolean purchase(final String item) {
                return true;
            }
        };
        // Loads stage 1 again so that holding RIGHT soon reaches the purchase prompt (32).
        GameCanvas.changeStage(1, 480, 271, 1, false);
        assertTrue(Emu.waitState(3, 2000));
        assertTrue(Emu.waitState(4, 20000));
        Emu.down(Emu.RIGHT);
        assertTrue(Emu.waitState(32, 5000));
        Emu.up(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertTrue("paid: play goes on past the gate", Emu.waitState(4, 2000) && Screen.confirmed);
        Emu.teleport(1150, 271);
        Emu.down(Emu.RIGHT);
        assertTrue(Emu.waitState(15, 5000));
        Emu.up(Emu.RIGHT);
        // The stage 1 NPC near x 1150 shows text 1; FIRE on it leads to the ending (28), which
        // then returns to the main menu.
        assertEquals(1, GameCanvas.textIndex);
        Emu.frames(8);
        Emu.press(Emu.FIRE);
        assertTrue("the ending", Emu.waitState(28, 3000));
        assertTrue("then the main menu", Emu.waitState(2, 10000));
    }
}
