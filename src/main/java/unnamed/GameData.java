package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.GameCanvas;

/**
 * Every data table of the game and its loaders. Each loader reads one file under /bin/ with
 * DataInputStream; a missing or short file leaves empty tables and prints the error.
 */
public final class GameData {

    private static GameData instance;

    // --- level actors of the current stage (stage.bin) ---
    public static int actorCount;
    /** All rows of the stage laid end to end; row i starts at actorOffsets[i]. */
    public static short[] actorData;
    public static int[] actorOffsets;

    // --- per actor type, indexed by row attr 0 (tables.bin) ---
    public static short[] templateTypes = new short[0];
    public static short[] typeFlags = new short[0];
    public static short[] speeds = new short[0];
    public static short[] bankIds = new short[0];
    public static short bubbleBank;
    /** Effect ids by frame kind + 16. */
    public static short[] effectIds = new short[0];
    /** The hero's animation ids by phase. */
    public static byte[][] phaseAnims = new byte[0][];
    public static short[][][] paths;
    public static short[][] pathSteps;

    // --- sprites (base.bin) ---
    public static Sprite[] sprites = new Sprite[0];
    public static Animation[] animations = new Animation[0];
    public static int spriteCount;
    public static short[][] stageSprites = new short[0][];
    public static short faceSprite;
    public static int optionFlags;

    // --- dialog styles and questions (text.bin) ---
    /** Rows {colour index, font index}. */
    public static byte[][] textStyles = {{0, 0}};
    public static String[] questionTexts = new String[0];
    public static short[][] questionSigns = new short[0][];
    public static String[][] questionOptions = new String[0][];
    public static int[] questionAnswers = new int[0];

    /** Per-level tables this game's data does not use; release() drops them. */
    public static Object levelBlocks, levelLinks, levelZones, levelPaths;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    private static DataInputStream open(final String name) {
        return new DataInputStream(GameData.class.getResourceAsStream("/bin/" + name));
    }

    private static short[] readShorts(final DataInputStream in, final int n) throws IOException {
        final short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /** Sprite counts, the portrait sprite, option flags and each stage's sprite list. */
    public static void loadBase() {
        try {
            final DataInputStream in = open("base.bin");
            spriteCount = in.readShort();
            sprites = new Sprite[spriteCount];
            animations = new Animation[in.readShort()];
            faceSprite = in.readShort();
            optionFlags = in.readByte();
            stageSprites = new short[in.readShort()][];
            for (int i = 0; i < stageSprites.length; i++) {
                stageSprites[i] = readShorts(in, in.readShort());
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Text styles and the questions with their signs and options. */
    public static void loadStrings() {
        try {
            final DataInputStream in = open("text.bin");
            textStyles = new byte[in.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = new byte[] {in.readByte(), in.readByte()};
            }
            final int count = in.readShort();
            questionTexts = new String[count];
            questionSigns = new short[count][];
            questionOptions = new String[count][];
            questionAnswers = new int[count];
            for (int i = 0; i < count; i++) {
                questionTexts[i] = in.readUTF();
                questionSigns[i] = readShorts(in, in.readShort());
                questionOptions[i] = new String[in.readByte()];
                for (int j = 0; j < questionOptions[i].length; j++) {
                    questionOptions[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Per-type tables, effect ids, the hero's phase table and the path tables. */
    public static void loadTables() {
        try {
            final DataInputStream in = open("tables.bin");
            final int types = in.readShort();
            templateTypes = new short[types];
            typeFlags = new short[types];
            speeds = new short[types];
            bankIds = new short[types];
            for (int i = 0; i < types; i++) {
                templateTypes[i] = in.readShort();
                typeFlags[i] = in.readShort();
                speeds[i] = in.readShort();
                bankIds[i] = in.readShort();
            }
            bubbleBank = in.readShort();
            effectIds = readShorts(in, in.readShort());
            phaseAnims = new byte[in.readShort()][];
            for (int i = 0; i < phaseAnims.length; i++) {
                phaseAnims[i] = new byte[in.readByte()];
                in.readFully(phaseAnims[i]);
            }
            pathSteps = new short[in.readShort()][];
            for (int i = 0; i < pathSteps.length; i++) {
                pathSteps[i] = readShorts(in, in.readShort());
            }
            paths = new short[in.readShort()][][];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = new short[in.readShort()][];
                for (int j = 0; j < paths[i].length; j++) {
                    paths[i][j] = readShorts(in, 3);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The level-actor rows of a stage. Also sizes GameCanvas.slotToIndex and slotMask for them,
     * which initGame fills.
     */
    public void loadStage(final int stage) {
        try {
            final DataInputStream in = open("stage.bin");
            in.readShort();
            for (int s = 0; s < stage; s++) {
                in.readFully(new byte[in.readInt()]);
            }
            in.readInt();
            actorCount = in.readShort();
            actorOffsets = new int[actorCount];
            final short[][] rows = new short[actorCount][];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                rows[i] = readShorts(in, in.readShort());
                actorOffsets[i] = size;
                size += rows[i].length;
            }
            in.close();
            actorData = new short[size];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(rows[i], 0, actorData, actorOffsets[i], rows[i].length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            actorCount = 0;
            actorData = new short[0];
            actorOffsets = new int[0];
        }
        GameCanvas.slotToIndex = new short[actorCount];
        GameCanvas.slotMask = new long[actorCount];
    }
}
