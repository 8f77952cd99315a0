package unnamed;

/**
 * Every data table of the game and its loaders.
 */
public final class GameData {

    private static GameData instance;

    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;
    public static short[] templateTypes;
    public static short[] typeFlags;
    public static short[] speeds;
    public static short[] bankIds;
    public static short bubbleBank;
    public static short[] effectIds;
    public static byte[][] table;
    public static Sprite[] sprites;
    public static Animation[] animations;
    public static int spriteCount;
    public static short[][] stageSprites;
    public static short faceSprite;
    public static byte[][] textStyles;
    public static int optionFlags;
    public static String[] questionTexts;
    public static short[][] questionSigns;
    public static String[][] questionOptions;
    public static int[] questionAnswers;
    public static short[][][] paths;
    public static short[][] pathSteps;
    public static Object levelBlocks, levelLinks, levelZones, levelPaths;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    public static void loadBase() { }

    public static void loadStrings() { }

    public static void loadTables() { }

    public void loadStage(final int stage) { }
}
