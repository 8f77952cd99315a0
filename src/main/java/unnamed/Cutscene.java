package unnamed;

/**
 * The script runtime: events attached to actors, dialogs, questions, scripted moves and actions,
 * variables, switches and the stage change.
 */
public final class Cutscene {

    public static boolean busy;
    public static boolean active;
    public static Actor currentActor;
    public static int moveScriptCount, actionScriptCount;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static short[][] events;
    public static short[][] eventData;
    public static int[] variables;
    public static byte[] variableTypes;
    public static int[] switches;

    public static void initialize() { }

    public static void loadStage(final int stage) { }

    public static void update() { }

    public static Actor findActor(final short id) { return null; }

    public static boolean updateMoveScripts() { return false; }

    public static boolean updateActionScripts() { return false; }

    public static void register(final Actor a) { }

    public static void trigger(final Actor a) { }
}
