package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import game.GameCanvas;

/**
 * The script runtime: events attached to actors, dialogs, questions, scripted moves and actions,
 * variables, switches and the stage change. Data comes from /bin/script.bin.
 */
public final class Cutscene {

    /** True while a script is in progress, including its state-4 phases; blocks new triggers. */
    public static boolean busy;
    /** Set by update() on each visit of state 16; GameCanvas clears it when 16 is left. */
    public static boolean active;
    /** The actor whose event runs (the hero after a stage change). */
    public static Actor currentActor;
    /** Live actors with a scripted move (knockback) or a scripted action (respawning). */
    public static int moveScriptCount, actionScriptCount;
    /** Dialog texts of the stage and their sign triples {position, kind, arg}. */
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    /** Per event: {kind, param, onceSwitch}, and its command stream. */
    public static short[][] events;
    public static short[][] eventData;
    /** Script variables, their types (2 = zeroed on every stage entry) and switches. */
    public static int[] variables;
    public static byte[] variableTypes;
    public static int[] switches;

    private static final String FILE = "/bin/script.bin";

    // command stream of the running event and the offset of the next command (in shorts)
    private static short[] code;
    private static int pc;

    // a STAGE command waits for arrival; then event nextEvent of the new stage runs
    private static boolean stagePending;
    private static int nextEvent;

    /** Reads the global header: variable types and the switch count. */
    public static void initialize() {
        variables = new int[0];
        variableTypes = new byte[0];
        switches = new int[0];
        DataInputStream in = open();
        if (in == null) return;
        try {
            final byte[] types = new byte[in.readInt()];
            in.readFully(types);
            final int[] sw = new int[in.readInt()];
            variableTypes = types;
            variables = new int[types.length];
            switches = sw;
        } catch (IOException e) {
        } finally {
            close(in);
        }
    }

    /**
     * Reads the texts, signs and events of a stage and drops any running script. busy and
     * currentActor are kept only while a STAGE command waits for its arrival.
     */
    public static void loadStage(final int stage) {
        code = null;
        pc = 0;
        if (!stagePending) {
            if (currentActor != null) currentActor.flagged = false;
            currentActor = null;
            busy = false;
        }

        String[] texts = new String[0];
        short[][] signs = new short[0][];
        short[][] evs = new short[0][];
        short[][] data = new short[0][];
        DataInputStream in = open();
        if (in != null) {
            try {
                in.readFully(new byte[in.readInt()]); // variable types
                in.readInt();                          // switch count
                final int stageCount = in.readInt();
                if (stage >= 0 && stage < stageCount) {
                    for (int s = 0; s < stage; s++) {
                        in.readFully(new byte[in.readInt()]);
                    }
                    in.readInt();                      // block length
                    final int textCount = in.readInt();
                    final String[] t = new String[textCount];
                    final short[][] g = new short[textCount][];
                    for (int i = 0; i < textCount; i++) {
                        t[i] = in.readUTF();
                        g[i] = readShorts(in);
                    }
                    final int eventCount = in.readInt();
                    final short[][] e = new short[eventCount][];
                    final short[][] c = new short[eventCount][];
                    for (int i = 0; i < eventCount; i++) {
                        e[i] = new short[]{in.readShort(), in.readShort(), in.readShort()};
                        c[i] = readShorts(in);
                    }
                    texts = t;
                    signs = g;
                    evs = e;
                    data = c;
                }
            } catch (IOException ex) {
            } finally {
                close(in);
            }
        }
        dialogTexts = texts;
        dialogSigns = signs;
        events = evs;
        eventData = data;
    }

    /**
     * State 16, once per frame while no bonus tally runs: resumes a STAGE continuation or the
     * running script; with nothing to run, returns to play (state 4).
     */
    public static void update() {
        active = true;
        if (stagePending) {
            stagePending = false;
            currentActor = GameCanvas.hero;
            busy = true;
            if (!start(nextEvent)) {
                finish();
                GameCanvas.setState(4);
                return;
            }
        }
        if (code == null) {
            if (busy) finish();
            GameCanvas.setState(4);
            return;
        }
        run();
    }

    /** The live actor for a level actor id (loaded on demand), or null when out of range. */
    public static Actor findActor(final short id) {
        if (id < 0 || GameCanvas.slotToIndex == null || id >= GameCanvas.slotToIndex.length
                || id >= GameData.actorCount) {
            return null;
        }
        return GameCanvas.getActor(id);
    }

    /** Recounts the scripted moves; false once none is left. */
    public static boolean updateMoveScripts() {
        recount();
        return moveScriptCount > 0;
    }

    /** Recounts the scripted actions; false once none is left. */
    public static boolean updateActionScripts() {
        recount();
        return actionScriptCount > 0;
    }

    /** Called from every Actor.reset: clears the subState latch and the script marks. */
    public static void clearScriptMarks(final Actor a) {
        a.stats[25] = -1;
        a.stats[26] = -1;
        a.removed = false;
        a.knockback = false;
        a.respawning = false;
    }

    /**
     * Called from Actor.triggerScript in play (state 4): tests the actor's event and, when it fires,
     * runs its code inline up to the first blocking command.
     */
    public static void trigger(final Actor a) {
        if (GameCanvas.screenState != 4 || busy || events == null) return;
        final int e = a.spawnState;
        if (e < 0 || e >= events.length) return;
        final short[] ev = events[e];
        boolean fire;
        switch (ev[0]) {
            case 0:
                fire = true;
                break;
            case 1:
                fire = GameCanvas.hero != null && a.canSee(GameCanvas.hero);
                break;
            case 2:
                fire = a.stats[25] == ev[1];
                break;
            default:
                fire = false;
                break;
        }
        if (!fire || !start(e)) return;
        busy = true;
        currentActor = a;
        run();
    }

    /** Loads event e as the running code, honouring and setting its once-switch. */
    private static boolean start(final int e) {
        if (events == null || eventData == null || e < 0 || e >= events.length) return false;
        final int once = events[e][2];
        if (once >= 0 && once < switches.length) {
            if (switches[once] != 0) return false;
            switches[once] = 1;
        }
        code = eventData[e];
        pc = 0;
        return true;
    }

    /**
     * Runs commands from pc until one blocks or the script ends. Outside state 16 a command that
     * changes state first goes to 16 and stays on pc, so paint case 16 runs it next frame.
     */
    private static void run() {
        while (code != null) {
            if (pc < 0 || pc >= code.length) {
                end();
                return;
            }
            final short[] c = code;
            final int p = pc;
            final int op = c[p];
            if ((op == 1 || op == 2 || op == 9 || op == 10 || op == 12) && GameCanvas.screenState != 16) {
                GameCanvas.setState(16);
                return;
            }
            switch (op) {
                case 1:   // DIALOG type, speaker, side, portrait, text
                    GameCanvas.dialogType = c[p + 1];
                    GameCanvas.dialogId = c[p + 2];
                    GameCanvas.dialogFlag = c[p + 3];
                    GameCanvas.portraitId = c[p + 4];
                    GameCanvas.textIndex = c[p + 5];
                    pc = p + 6;
                    GameCanvas.setState(15);
                    return;
                case 2:   // QUESTION q
                    GameCanvas.questionIndex = (byte) c[p + 1];
                    pc = p + 2;
                    GameCanvas.setState(18);
                    return;
                case 3:   // IF kind, index, value, target
                    pc = test(c[p + 1], c[p + 2], c[p + 3]) ? c[p + 4] : p + 5;
                    break;
                case 4:   // VAR index, value, add
                    if (c[p + 1] >= 0 && c[p + 1] < variables.length) {
                        if (c[p + 3] == 1) variables[c[p + 1]] += c[p + 2];
                        else variables[c[p + 1]] = c[p + 2];
                    }
                    pc = p + 4;
                    break;
                case 5:   // SWITCH index, value
                    if (c[p + 1] >= 0 && c[p + 1] < switches.length) switches[c[p + 1]] = c[p + 2];
                    pc = p + 3;
                    break;
                case 6:   // MOVE actor, dx, dy, speed
                    move(findActor(c[p + 1]), c[p + 2], c[p + 3], c[p + 4]);
                    pc = p + 5;
                    break;
                case 7:   // ACTION actor, anim, cycles
                    action(findActor(c[p + 1]), c[p + 2], c[p + 3]);
                    pc = p + 4;
                    break;
                case 8:   // WAIT: until the moves and actions are over
                    recount();
                    if (moveScriptCount > 0 || actionScriptCount > 0) {
                        currentActor.flagged = true;
                        if (GameCanvas.screenState != 4) GameCanvas.setState(4);
                        return;
                    }
                    currentActor.flagged = false;
                    pc = p + 1;
                    break;
                case 9: { // KEYS state, n, 4n values
                    final int[] keys = new int[4 * c[p + 2]];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = c[p + 3 + i];
                    }
                    pc = p + 3 + keys.length;
                    KeyInput.playSequence(keys);
                    GameCanvas.setState(c[p + 1]);
                    return;
                }
                case 10:  // STAGE stage, x, y, dir, nextEvent
                    nextEvent = c[p + 5];
                    stagePending = true;
                    code = null;
                    GameCanvas.changeStage(c[p + 1], c[p + 2], c[p + 3], c[p + 4], false);
                    return;
                case 12:  // ENDING
                    finish();
                    GameCanvas.setState(28);
                    return;
                default:  // END, or an unknown command
                    end();
                    return;
            }
        }
    }

    /** IF condition: kind 0 variable, 1 switch, 2 question answer equals value; 3 always. */
    private static boolean test(final int kind, final int i, final int value) {
        switch (kind) {
            case 0:
                return i >= 0 && i < variables.length && variables[i] == value;
            case 1:
                return i >= 0 && i < switches.length && switches[i] == value;
            case 2:
                return GameData.questionAnswers != null && i >= 0 && i < GameData.questionAnswers.length
                        && GameData.questionAnswers[i] == value;
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * MOVE: glides the actor by (dx, dy) px at speed px per frame through Actor.updateTimers.
     * Both axes get the same frame count n; the budgets hold n + 1 steps because updateTimers
     * spends a step before it moves. Flag 0x100 keeps the actor loaded until the move ends.
     */
    private static void move(final Actor a, final int dx, final int dy, final int speed) {
        if (a == null || speed <= 0) return;
        final int far = Math.max(Math.abs(dx), Math.abs(dy));
        final int n = (far + speed - 1) / speed;
        if (n == 0) return;
        a.velX = (dx << 8) / n;
        a.velY = (dy << 8) / n;
        a.accelY = 0;
        a.stunTimerX = Math.abs(a.velX) * (n + 1);
        a.stunTimerY = Math.abs(a.velY) * (n + 1);
        a.addFlags(0x80000100);
        if (!a.knockback) {
            a.knockback = true;
            moveScriptCount++;
        }
    }

    /**
     * ACTION: plays animation anim for the given number of cycles through Actor.updateRespawn.
     * Flag 0x100 keeps the actor loaded until the action ends.
     */
    private static void action(final Actor a, final int anim, final int cycles) {
        if (a == null || a.animation == null) return;
        a.reviveAnimId = anim;
        a.flashCount = cycles;
        a.delayTimer = 0;
        a.deathAnimAfter = false;
        a.addFlags(0x80000100);
        if (!a.respawning) {
            a.respawning = true;
            actionScriptCount++;
        }
    }

    /**
     * Counts the live actors with a move or action; an actor whose move and action are over
     * loses flag 0x100 and its leftover move speed.
     */
    private static void recount() {
        int moves = 0;
        int acts = 0;
        for (int s = GameCanvas.headSlot; s >= 0; s = GameCanvas.nextSlot[s]) {
            final Actor a = GameCanvas.actors[s];
            if (a == null) continue;
            if (a.knockback) moves++;
            if (a.respawning) acts++;
            if (!a.knockback && !a.respawning && a.hasFlag(0x80000100)) {
                a.clearFlags(0x80000100);
                a.velX = 0;
                a.velY = 0;
            }
        }
        moveScriptCount = moves;
        actionScriptCount = acts;
    }

    /** END: finishes the script; in state 16 play resumes. */
    private static void end() {
        finish();
        if (GameCanvas.screenState == 16) GameCanvas.setState(4);
    }

    /** Clears the running script so new events may trigger. */
    private static void finish() {
        if (currentActor != null) currentActor.flagged = false;
        currentActor = null;
        code = null;
        busy = false;
        if (moveScriptCount > 0 || actionScriptCount > 0) recount();
    }

    /** Opens the script file, or returns null when it is missing. */
    private static DataInputStream open() {
        final InputStream is = Cutscene.class.getResourceAsStream(FILE);
        return is == null ? null : new DataInputStream(is);
    }

    /** Closes the script file, ignoring errors. */
    private static void close(final DataInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }

    /** Reads an int count and that many shorts. */
    private static short[] readShorts(final DataInputStream in) throws IOException {
        final short[] v = new short[in.readInt()];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readShort();
        }
        return v;
    }
}
