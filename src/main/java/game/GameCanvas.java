/*
 * Runs the game on one full-screen canvas. A thread polls input and repaints every 60 ms or so,
 * and paint dispatches on screenState, which setState changes after tearing down the old state and
 * preparing the new one. Up to 40 actors sit in a fixed array threaded by two doubly linked lists,
 * live from headSlot and free from freeSlot, and updateWorld loads or unloads level actor records
 * as they meet the camera. On a stage change runLoadStep raises loadStep while a bar is drawn; at
 * 100, initGame rebuilds the world and changeStage's snapshots are replayed.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Actor;
import unnamed.Animation;
import unnamed.Battle;
import unnamed.Cutscene;
import unnamed.GameData;
import unnamed.Effects;
import unnamed.Hero;
import unnamed.KeyInput;
import unnamed.Layout;
import unnamed.MapLoader;
import unnamed.Menus;
import unnamed.Monster;
import unnamed.SaveData;
import unnamed.ResourceLoader;
import unnamed.ScriptedActor;
import unnamed.Screen;
import unnamed.Settings;
import unnamed.Camera;
import unnamed.Sprite;

/**
 * Canvas and Runnable in one object: the constructor starts a thread on it whose loop drives
 * repaint, so most state updates run inside paint.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * The player. initGame creates it only once and then reuses it, putting it in actors[0] before
     * the free list is built, so each game starts with it in slot 0.
     */
    public static Hero hero;
    /**
     * Current state code, read by paint and many helpers; setState is the only writer in this
     * class. paint handles codes 0, 2, 3, 4, 7, 8, 9, 10, 15, 16, 18, 23, 28, 31 and 32.
     */
    public static int screenState;
    /**
     * State active before the latest setState call. Help, about, the exit screen and the
     * return-to-menu prompt go back to it, so two setState calls in a row lose the earlier value.
     */
    public static int lastState;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean dirty = false;
    public static Settings settings = Config.getSettings();
    public static GameData gameData = GameData.getInstance();
    public static MapLoader mapLoader;
    public static Effects effects = new Effects();
    /**
     * Battle owner id, or -1 for none. refreshBattle fills it from the type-200 record it meets
     * first when scanning from the last record. While it is set, drawLevel draws battleField and
     * updateWorld updates it.
     */
    public static short npcIndex = -1;
    private static Screen screen;
    /**
     * Frames left on the death message. setState(23) sets it to 30, about 1.8 seconds at 60 ms per
     * frame, and any key cuts it to zero.
     */
    private static short deathTimer = 0;
    private static Image background;
    /**
     * moveMenu skips null entries, so index 2 can be reached only if Screen.filterMenu, applied in
     * the constructor, puts an item there. The main menu's case 2 and its red highlight assume
     * that index; pauseItems lines up with the pause state's cases 0 to 2.
     */
    private static String[] menuItems = new String[]{"开始游戏", "继续游戏", null, "游戏帮助", "游戏关于", "退出游戏"}, pauseItems = new String[]{"继续游戏", "游戏帮助", "回主菜单"};
    /**
     * Cursor shared by the main and pause menus. Both states set it to 0 on entry, so switching
     * between them never carries an old index over.
     */
    private static int menuCursor;
    private static boolean showInfo;
    private static String noSaveText = "没 有 存 档。";
    private static boolean confirmDelete;
    private static String deleteText = "是否删除存档!";
    /**
     * loadStep is the work counter raised by runLoadStep; loadProgress is the bar value, held no
     * higher than loadStep. Loading finishes only when both reach 100.
     */
    private static int loadStep;
    private static int loadProgress;
    /**
     * Read only once, when loading completes, so it must be set before setState(3). The loading
     * case in paint lists what each value does.
     */
    private static byte nextMode;
    private static int unusedFlag = 0;
    private static Image[] dialogImages = { null, null, null };
    /**
     * Wrapped lines for help and about, which drawDialog shows five per page. drawScoreBoard also
     * reuses this array for its text, and entering help or about rebuilds it.
     */
    private static String[] dialogLines;
    private static int pageCount;
    private static int pageIndex = 0;
    /**
     * Set by other code before setState(15). dialogType picks the box and drawing, dialogId names
     * the speaking actor, and dialogFlag 1 moves the portrait right and sets facing -1. portraitId
     * goes to the Animation, with -1 for none, and textIndex picks text and signs.
     */
    public static short dialogType, dialogId, dialogFlag, portraitId, textIndex;
    private static Actor dialogTarget;
    private static String dialogText;
    private static short[] dialogSigns;
    private static int textColor;
    private static int savedColor;
    /**
     * Window of dialogText or questionText drawn each frame. Setup sets it to the whole string;
     * drawing pulls textEnd back to where the box overflows, and advancing moves textStart there.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Five-int boxes {0, x, y, width, height}; the drawing code reads only x, y and width.
     */
    private static int[] dialogBox;
    private static int[] optionBox;
    /**
     * Frames without the confirm key in a type 2 dialog. Past 18 the dialog presses the key
     * itself, so such dialogs advance after 19 idle frames.
     */
    private static int blinkCounter;
    public static int selectedSlot;
    private static int optionCursor;
    private static String[] optionTexts;
    private static String questionText;
    public static byte questionIndex;
    private static short[] questionSigns;
    /**
     * Option paging for the question state: optionsPerPage rows are shown starting at
     * optionOffset, and optionsMax is the number of options.
     */
    private static byte optionsPerPage;
    private static byte optionsMax;
    private static byte optionOffset;
    private static Animation popup;
    /**
     * Count shown by the bonus tally; drawScoreBoard raises it by one per frame up to
     * bonusMultiplier.
     */
    private static int tally;
    /**
     * Cleared by the exit screen or by the main menu's case 2. The run loop then stops and
     * destroys the MIDlet, and paint draws nothing in the meantime.
     */
    private static boolean running;
    private static int[] visibleIndexes;
    private static int[] mapIndexes;
    /**
     * Stage whose sprites are loaded now, or -1 before the first load. runLoadStep releases that
     * stage's sprites at step 1, before step 25 replaces the value.
     */
    private static int mapSelect;
    public static int stage;
    /**
     * nextSlot and prevSlot link slots into the live list from headSlot and the free list from
     * freeSlot. Each slot sits on one list at a time, and -1 ends a list.
     */
    public static int[] nextSlot;
    private static int[] prevSlot;
    public static int headSlot;
    private static int freeSlot;
    /**
     * Depth-sorted chain that drawSprites rebuilds each frame. It is separate from nextSlot, so
     * sorting leaves the live list intact.
     */
    private static int[] sortNext;
    /**
     * Next live slot, saved before an actor runs so the walk survives that actor being unlinked.
     * updateActors, updateWorld and drawSprites all use this one field, so their walks must not
     * nest.
     */
    public static int iterNext;
    /**
     * Maps a level actor id to its slot, or -1 when the actor is not live. slotMask holds each
     * record's cell mask from computeMask; initGame sets it once and updateWorld tests it against
     * the camera's mask. release sets both to null.
     */
    public static short[] slotToIndex;
    public static long[] slotMask;
    public static Actor[] actors;
    /**
     * Type for the next createActor call with a negative id. setSpawnType sets it, and createActor
     * clears it after one use.
     */
    private static int pendingType;
    /**
     * Passed to mapLoader.update. It is true only for the first update after initGame; the play
     * state then clears it.
     */
    private static boolean firstFrame;
    /**
     * While cameraTarget is negative, the play state moves the camera each frame. When
     * cameraTarget and targetIndex are both set, updateWorld holds still the actors that have a
     * targetSlot. release resets both to -1.
     */
    public static int cameraTarget;
    private static int targetIndex;
    /**
     * Hero arrival point and direction for a stage change. changeStage writes them, and they are
     * applied when a mode 2 load finishes.
     */
    private static int exitX, exitY, exitDirection;
    /**
     * Set by changeStage and cleared when the player continues after death. When it is set, a
     * finished mode 2 load enters the cutscene state instead of play.
     */
    private static boolean pendingReturn;
    /**
     * Snapshots from changeStage and storeState, keyed by the decimal string of a packed int.
     * clearStates empties it for a new game, and a put with an existing key replaces the old data.
     */
    private static Hashtable savedStates;
    private static Image[] iconImages;
    public static Image[] borderImages;
    public static Image[] edgeLeft;
    public static Image[] edgeTop;
    public static Image[] numberImages;
    private static int tickCount;
    /**
     * Set by hideNotify. paint then draws only the pause screen until key bit 8192 is pressed.
     */
    private static boolean wasPaused;
    /**
     * startMs marks entry to the pause menu, and leaving the menu adds the paused time to
     * elapsedMs. initGame sets elapsedMs to the current time.
     */
    private static long elapsedMs;
    private static long startMs;
    private static String[] stringCache;
    /**
     * Ending countdown from 300, minus 4 per frame or 8 while key bit 20480 is held. That is 76
     * frames, or 38 with the key held, before the main menu returns.
     */
    private static int endingTimeLeft;
    private static int spawnCount;
    /**
     * Battle state bound to npcIndex. It is created once and reused, and clear() empties it at the
     * start of each game and after death.
     */
    private static Battle battleField;
    /**
     * While bonusActive is set, the tally state shows the score board, and drawLevel skips effects
     * and panels. bonusMultiplier is the count tallied, each unit worth 100 points.
     */
    public static boolean bonusActive;
    public static short bonusMultiplier;
    /**
     * Read from /bin/help_about.bin by loadHelp; only the first entry of each array is shown.
     */
    private static String[] helpAbout, aboutLines;

    static {
        // Runs once at class load, before any constructor, so MapLoader.init has run and the
        // 40-slot arrays exist when initGame first runs. Forty is the same bound initGame and the
        // free list use.
        tally = 0;
        running = true;
        mapSelect = -1;
        stage = 0;
        actors = new Actor[40];
        nextSlot = new int[40];
        prevSlot = new int[40];
        sortNext = new int[40];
        MapLoader.init();
        pendingType = -1;
        firstFrame = true;
        savedStates = new Hashtable();
        tickCount = 0;
        wasPaused = false;
        stringCache = new String[50];
        endingTimeLeft = 300;
        spawnCount = 0;
        battleField = new Battle();
        bonusActive = false;
        bonusMultiplier = 0;
        helpAbout = null;
        aboutLines = null;
    }

    /**
     * Order matters. Base data, help text, cutscene data, strings and tables load before any
     * image, and the save is read before the menu appears. The thread starts last, after
     * setState(0), so the first paint sees a complete state.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);

        GameData.loadBase();

        loadHelp();
        try {
            // Reads one byte from /bin/switch.bin and discards it; only whether the read succeeds
            // matters. A failure is logged and otherwise ignored.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));

            stream.readByte();
            stream.close();
        } catch (Exception e) {
            System.out.println(">>ERROR! ！！！！导入检测文件异常！！！！检查此文件");
        }

        Cutscene.initialize();
        GameData.loadStrings();
        GameData.loadTables();

        // These image arrays are static, so the null checks let a second construction reuse images
        // already loaded.
        if (GameCanvas.iconImages == null)  GameCanvas.iconImages = new Image[8];
        if (GameCanvas.iconImages[0] == null)  GameCanvas.iconImages[0] = Assets.loadImage("face");
        if (GameCanvas.iconImages[1] == null)  GameCanvas.iconImages[1] = Assets.loadImage("money");
        if (GameCanvas.iconImages[2] == null)  GameCanvas.iconImages[2] = Assets.loadImage("hp");
        if (GameCanvas.iconImages[3] == null)  GameCanvas.iconImages[3] = Assets.loadImage("suzi");
        if (GameCanvas.iconImages[4] == null)  GameCanvas.iconImages[4] = Assets.loadImage("shop");
        if (GameCanvas.iconImages[5] == null)  GameCanvas.iconImages[5] = Assets.loadImage("menu");
        if (GameCanvas.iconImages[6] == null)  GameCanvas.iconImages[6] = Assets.loadImage("shoulei");
        if (GameCanvas.iconImages[7] == null)  GameCanvas.iconImages[7] = Assets.loadImage("fengshu");
        if (GameCanvas.borderImages == null)  GameCanvas.borderImages = new Image[4];
        if (GameCanvas.borderImages[0] == null) {
            GameCanvas.borderImages[0] = Assets.loadImage("border");
            final int i = GameCanvas.borderImages[0].getWidth();
            final int j = GameCanvas.borderImages[0].getHeight();
            // The three copies apply MIDP transform codes 1, 2 and 3 (mirror with 180-degree
            // rotation, mirror, and 180-degree rotation) to the full image, so one file serves
            // four orientations.
            GameCanvas.borderImages[1] = Image.createImage(GameCanvas.borderImages[0], 0, 0, i, j, 1);
            GameCanvas.borderImages[2] = Image.createImage(GameCanvas.borderImages[0], 0, 0, i, j, 2);
            GameCanvas.borderImages[3] = Image.createImage(GameCanvas.borderImages[0], 0, 0, i, j, 3);
        }
        if (GameCanvas.edgeLeft == null)  GameCanvas.edgeLeft = new Image[2];
        if (GameCanvas.edgeLeft[0] == null) {
            GameCanvas.edgeLeft[0] = Assets.loadImage("L_edge");
            final int k = GameCanvas.edgeLeft[0].getWidth();
            final int l = GameCanvas.edgeLeft[0].getHeight();
            // Index 1 is the 180-degree rotation of index 0; the top edge below uses the same
            // pairing.
            GameCanvas.edgeLeft[1] = Image.createImage(GameCanvas.edgeLeft[0], 0, 0, k, l, 3);
        }
        if (GameCanvas.edgeTop == null)  GameCanvas.edgeTop = new Image[2];
        if (GameCanvas.edgeTop[0] == null) {
            GameCanvas.edgeTop[0] = Assets.loadImage("T_edge");
            final int i1 = GameCanvas.edgeTop[0].getWidth();
            final int j1 = GameCanvas.edgeTop[0].getHeight();
            GameCanvas.edgeTop[1] = Image.createImage(GameCanvas.edgeTop[0], 0, 0, i1, j1, 3);
        }
        if (GameCanvas.numberImages == null)    GameCanvas.numberImages = new Image[2];
        if (GameCanvas.numberImages[0] == null)   GameCanvas.numberImages[0] = Assets.loadImage("num1");
        if (GameCanvas.numberImages[1] == null)   GameCanvas.numberImages[1] = Assets.loadImage("num2");

        // Loads the save now so SaveData.hasSavedGame can answer for the main menu's first two
        // items.
        SaveData.load("CS_GAME", 1);
        // 208 by 208 is the same area clearScreen fills and the fixed coordinates in paint assume.
        screen = new Screen(208, 208);
        Screen.setSoftKeys(1, 2, 6, 7);
        screen.configure(true, false, true, CMIDlet.instance);
        menuItems = Screen.filterMenu(menuItems);
        setState(0);
        // Started last; run then repaints until running is cleared.
        new Thread(this).start();
    }

    /**
     * Runs the teardown for the previous state, records the new code, then runs the new state's
     * setup; the assignment sits between the two switches so each sees the right state. Calling it
     * with the current state still runs that state's teardown first: a second setState(15)
     * releases the portrait and then builds a new one.
     */
    public static void setState(final int screenCode) {
        final int previous = screenState;
        lastState = previous;

        switch (previous) {
            case 0:   // logo
                background = null;
                break;

            case 2:   // main menu
                background = null;
                break;

            case 3:   // loading
                Menus.closeAll();
                background = null;
                dialogImages[0] = null;
                dialogImages[1] = null;
                dialogImages[2] = null;
                break;

            case 7:   // pause menu
                // Adds the time spent paused to elapsedMs, measured from the startMs recorded on
                // entry.
                elapsedMs += System.currentTimeMillis() - startMs;
                break;

            case 9:   // help
                dialogLines = null;
                break;

            case 15:  // dialog
                if (dialogTarget != null) dialogTarget = null;

                dialogText = null;
                dialogSigns = null;
                dialogBox = null;

                // Released here because setup creates a portrait only when popup is null; without
                // this, the next dialog would keep the old portrait.
                if (popup != null) {
                    popup.release();
                    popup = null;
                }
                break;

            case 16:  // cutscene
                Cutscene.active = false;
                KeyInput.reset();
                break;

            case 18:  // question dialog
                // Clears input so a press still registered from the question does not reach the
                // next state.
                KeyInput.reset();

                Menus.closePanel(Menus.mainPanel);
                Menus.closePanel(Menus.sidePanel);
                break;

            case 21:  // yes/no prompt
                Menus.closeAll();
                break;

            default:
                break;
        }

        screenState = screenCode;

        switch (screenCode) {
            case 0:   // logo
                // Only the load calls are made here; the returned images are not kept in this
                // class.
                Assets.loadImage("logo_1");
                Assets.loadImage("logo_2");
                Assets.loadImage("logo_3");
                return;

            case 2:   // main menu
                dialogLines = null;
                confirmDelete = false;
                showInfo = false;
                // If this leaves background null, paint draws two title strings instead.
                background = Assets.loadImage("fengmian");
                menuCursor = 0;
                return;

            case 3:   // loading
                // Reset before the Loader starts, so paint's loading case counts from zero and
                // cannot finish on values left from the previous load.
                loadStep = 0;
                loadProgress = 0;

                Assets.resetImages(0, 2);
                Assets.loadImage("loading");

                (new Loader()).start();
                return;

            case 4:   // playing
                // Points Sprite at the shared animation table, the same one runLoadStep assigns at
                // step 59.
                Sprite.animations = GameData.animations;
                return;

            case 7:   // pause menu
                menuCursor = 0;
                startMs = System.currentTimeMillis();
                return;

            case 9:   // help
                pageIndex = 0;
                dialogLines = null;

                // Only the first help string is shown, wrapped to 178 pixels; drawDialog splits
                // the lines into pages of five.
                dialogLines = Assets.wrapText(helpAbout[0], Layout.plainFont, 178);
                return;

            case 10:  // about
                pageIndex = 0;
                dialogLines = null;

                dialogLines = Assets.wrapText(aboutLines[0], Layout.plainFont, 198);
                return;

            case 15: {  // dialog
                // dialogText and dialogSigns come from the cutscene tables at textIndex.
                // dialogTarget may be null, which drawText checks before playing an action.
                dialogTarget = Cutscene.findActor(dialogId);
                dialogText = Cutscene.dialogTexts[textIndex];
                dialogSigns = Cutscene.dialogSigns[textIndex];

                if ((portraitId != -1)) {
                    final short face = GameData.faceSprite;

                    // The portrait sits at x 30, or at 168 when dialogFlag is 1, and at y 152.
                    int i = 30;
                    if (dialogFlag == 1) {
                        i = 168;
                    }

                    if (popup == null) {
                        popup = new Animation(GameData.sprites[face], i, 152, portraitId);
                    }
                }

                // Starts with the whole text and the base colour; drawText pulls textEnd back to
                // the first character that does not fit.
                textStart = 0;
                textEnd = dialogText.length();
                textColor = 0xFFFFFF;
                int[] box;

                // Types 0, 2 and 3 use a box along the bottom, and type 1 a smaller box higher up.
                // Any other type leaves dialogBox null, as teardown set it, and drawScene calls
                // drawText only for types 0, 1 and 3.
                switch (dialogType) {
                    case 0:
                    case 2:
                    case 3:
                        Menus.mainPanel = Menus.createPanel(10, 153, 188, 41, 6, Menus.skin, 3);

                        box = new int[5];
                        box[0] = 0;
                        box[1] = 10;
                        box[2] = 153;
                        box[3] = 188;
                        box[4] = 41;

                        dialogBox = box;
                        return;
                    case 1:
                        Menus.mainPanel = Menus.createPanel(20, 87, 168, 34, 6, Menus.skin, 3);

                        box = new int[5];
                        box[0] = 0;
                        box[1] = 20;
                        box[2] = 87;
                        box[3] = 168;
                        box[4] = 34;

                        dialogBox = box;
                        break;
                    default:
                        break;
                }
                return;
            }

            case 18:  // question dialog
                // Text, signs and options all come from questionIndex, which must be set before
                // this call.
                questionText = GameData.questionTexts[questionIndex];
                questionSigns = GameData.questionSigns[questionIndex];
                optionTexts = GameData.questionOptions[questionIndex];

                textStart = 0;
                textEnd = questionText.length();

                // Three option rows per page when there are three or more options, otherwise two.
                // optionsMax takes the full count, so longer lists scroll.
                if (optionTexts.length >= 3)
                    setOptions((byte) 3, (byte) optionTexts.length);
                else
                    setOptions((byte) 2, (byte) optionTexts.length);

                // The question box sits at the bottom with the option box above it; drawOptions
                // reads optionBox.
                Menus.mainPanel = Menus.createPanel(10, 146, 188, 52, 6, Menus.skin, 3);
                dialogBox = new int[5];
                dialogBox[0] = 0;
                dialogBox[1] = 10;
                dialogBox[2] = 146;
                dialogBox[3] = 188;
                dialogBox[4] = 52;

                Menus.sidePanel = Menus.createPanel(50, 84, 108, 41, 6, Menus.skin, 3);
                optionBox = new int[5];
                optionBox[0] = 0;
                optionBox[1] = 50;
                optionBox[2] = 84;
                optionBox[3] = 108;
                optionBox[4] = 41;

                KeyInput.reset();
                return;

            case 21:  // yes/no prompt
                // A fresh array of two options. setOptions resets the cursor to 0, and it is then
                // set to 1 so the second option starts selected.
                optionTexts = new String[]{"是", "否"};

                setOptions((byte) 2, (byte) optionTexts.length);

                Menus.mainPanel = Menus.createPanel(10, 69, 188, 69, 1, Menus.skin, 3);

                optionCursor = 1;
                return;

            case 23:  // player dead
                // Thirty frames of the death message before the continue prompt.
                deathTimer = 30;
                break;

            case 32:
                Screen.startScreenShot();
                return;

            default:
                break;
        }
    }

    /**
     * Moves menuCursor on key bits 5 and 10, wrapping at both ends, and keeps stepping past null
     * entries. Example: with six items and a null at index 2, moving back from 3 lands on 2, skips
     * it and stops at 1. At least one entry must be non-null or the skip loop never ends.
     */
    private static void moveMenu(final String[] items) {
        if (KeyInput.isKeyPressed(5)) {
            GameCanvas.menuCursor = (GameCanvas.menuCursor == 0) ? (items.length - 1) : --GameCanvas.menuCursor;
            while (items[GameCanvas.menuCursor] == null) {
                GameCanvas.menuCursor = ((GameCanvas.menuCursor == 0) ? (items.length - 1) : --GameCanvas.menuCursor);
            }
        } else if (KeyInput.isKeyPressed(10)) {
            GameCanvas.menuCursor = ((GameCanvas.menuCursor == items.length - 1) ? 0 : (++GameCanvas.menuCursor));
            while (items[GameCanvas.menuCursor] == null) {
                GameCanvas.menuCursor = ((GameCanvas.menuCursor == items.length - 1) ? 0 : (++GameCanvas.menuCursor));
            }
        }
    }

    /**
     * Rebuilds the actor world after loading: fresh objects in every slot, all 40 slots on the
     * free list in order, no live actors, and a cell mask per level record. The hero is then
     * loaded, the camera and map follow it, scripts and timers are cleared, the battle is rebuilt
     * and the game is saved. It needs runLoadStep's stage data, because it reads the level records
     * and mapLoader.
     */
    private static void initGame() {
        int j;
        // Each old animation is released before its object is replaced, so the previous stage's
        // animations are freed rather than held by a discarded actor.
        for (j = 0; j < actors.length; j++) {
            if (actors[j] != null && actors[j].animation != null) {
                actors[j].animation.release();
                actors[j].animation = null;
            }
            actors[j] = new Actor();
        }

        if (hero == null)
            hero = new Hero();
        hero.animation = null;

        // Slot 0 holds the hero and is the head of the free list, so createActor(0, true) below
        // loads level record 0 into the hero object. Its default branch keeps the hero when the
        // record's type falls there.
        actors[0] = hero;

        for (int i = 0; i < 40; i++) {
            // Chains every slot to its neighbours. The two ends are cut to -1 just below, giving a
            // free list of 0, 1, ... 39.
            nextSlot[i] = ((short) (i + 1));
            prevSlot[i] = ((short) (i - 1));
            actors[i].actorId = -1;
        }

        prevSlot[0] = -1;
        nextSlot[39] = -1;
        headSlot = -1;
        freeSlot = 0;

        // readSlot fills the shared Actor.boxA and computeMask reads it at once, so one buffer
        // serves every record.
        for (j = 0; j < GameData.actorCount; j++) {
            slotToIndex[j] = -1;
            readSlot(j, Actor.boxA);
            slotMask[j] = computeMask(Actor.boxA);
        }

        Camera.frozen = false;

        Menus.reset();

        createActor(0, true);

        hero.init();
        Actor.cameraBits = 0;

        Cutscene.active = false;

        // The camera is placed from the hero before the map update, so the first map fill covers
        // the hero's area.
        hero.updateCamera();
        Camera.update(false);

        Cutscene.actionScriptCount = 0;
        Cutscene.moveScriptCount = 0;
        firstFrame = true;

        Menus.timerTicks = 0;
        Menus.timerSeconds = 0;

        KeyInput.reset();

        mapLoader.update(Camera.x, Camera.y, firstFrame);

        elapsedMs = System.currentTimeMillis();
        npcIndex = -1;

        // Cleared first so refreshBattle starts with no members. With npcIndex at -1, it looks for
        // a type-200 record.
        battleField.clear();
        refreshBattle();

        SaveData.save("CS_GAME", 1);
        System.gc();
    }

    /**
     * With a full-screen menu only the actors are drawn, with no map. Otherwise the map, the
     * actors, the battle overlay when a battle exists, and then effects and panels unless the
     * bonus tally is on. The HUD is drawn last in both cases.
     */
    private static void drawLevel(final Graphics gfx) {
        if (Menus.isFullScreen()) {
            drawSprites(gfx);
        } else {
            mapLoader.draw(gfx, Camera.x, Camera.y);
            drawSprites(gfx);

            if (npcIndex != -1)
                battleField.draw(gfx);

            if (!bonusActive) {
                effects.drawBack(gfx);
                effects.drawFront(gfx);

                Menus.drawPanels(gfx);
            }
        }

        drawHud(gfx);
    }

    /**
     * Shows one page of up to five centred lines from dialogLines, with arrows when earlier or
     * later pages exist.
     */
    private static void drawDialog(final Graphics gfx) {
        pageCount = (GameCanvas.dialogLines.length - 1) / 5 + 1;
        // An out-of-range page wraps around: with 3 pages, -1 becomes 2 and 3 becomes 0.
        if (GameCanvas.pageIndex >= GameCanvas.pageCount || GameCanvas.pageIndex < 0) {
            GameCanvas.pageIndex = (GameCanvas.pageIndex + GameCanvas.pageCount) % GameCanvas.pageCount;
        }
        final int index = GameCanvas.pageIndex * 5;
        // Starts two line steps above centerY, so a full page of five lines is centred vertically.
        for (int x = Layout.centerX, y = Layout.centerY - 2 * (Layout.lineHeight + 5), i = 0; i < 5 && index + i < GameCanvas.dialogLines.length; i++) {
            Assets.drawString(gfx, GameCanvas.dialogLines[index + i], x, y + (Layout.lineHeight + 5) * i, 33, 16777215, -1);
        }
        if (GameCanvas.pageIndex != 0) {
            Assets.drawString(gfx, "<<", Layout.centerX - Layout.arrowOffset, 188, 40, 16777215, -1);
        }
        if (GameCanvas.pageIndex != GameCanvas.pageCount - 1) {
            Assets.drawString(gfx, ">>", Layout.centerX + Layout.arrowOffset, 188, 36, 16777215, -1);
        }
    }

    /**
     * Full game frame: clear the screen, advance the menu system, then draw the level with panels,
     * overlay and menu effects on top. The play, dialog, question and tally states use it.
     */
    private static void drawWorld(final Graphics gfx) {
        clearScreen(gfx, 0);
        Menus.update();
        drawLevel(gfx);
        Menus.drawPanels(gfx);
        Menus.drawOverlay(gfx);
        Menus.drawEffects(gfx);
    }

    /**
     * Binds battleField to its owner and collects its members from the level records of type 52 or
     * 201. If npcIndex is already set it is used. Otherwise the scan takes it from field 15 of the
     * last type-200 record and restarts, so every record is checked against the new owner.
     */
    public static void refreshBattle() {
        boolean useExisting = false;

        if (npcIndex != -1) {
            useExisting = true;
            battleField.bind(npcIndex);
            battleField.killCount = -1;

            battleField.endEvent = battleField.readAttr(5);
            battleField.reset();
        }

        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            // Field 0 of a record indexes templateTypes; createActor uses the same lookup to
            // choose an actor class.
            final short type = GameData.templateTypes[GameData.actorData[(0 + GameData.actorOffsets[i])]];

            if ((type == 200) && (!useExisting)) {
                npcIndex = GameData.actorData[(15 + GameData.actorOffsets[i])];

                battleField.bind(npcIndex);

                battleField.killCount = -1;
                battleField.endEvent = battleField.readAttr(5);
                battleField.reset();

                // restart the scan now that the battle owner is known
                i = GameData.actorCount;
                // Set so that a second type-200 record met in the restarted scan does not rebind
                // the battle.
                useExisting = true;
            } else {
                if (((type == 52) || (type == 201)) && (useExisting)) {
                    // freeSlot is read before getActor because createActor takes the head of the
                    // free list; if the load succeeds, the member now occupies that slot.
                    int index = freeSlot;
                    Monster monster = null;

                    if (slotToIndex[i] >= 0) {
                        index = slotToIndex[i];
                        // The cast holds because createActor builds a Monster for types 52 and
                        // 201.
                        monster = (Monster) actors[index];
                    } else {
                        monster = (Monster) getActor(i);
                    }
                    // Only members whose ownerId matches the bound battle's typeId join. A null
                    // result from getActor skips the record.
                    if ((monster != null) && (monster.ownerId == battleField.typeId))
                        battleField.addMember(index);
                }
            }
        }
    }

    /**
     * Starts at the first option with no scroll.
     */
    private static void setOptions(final byte perPage, final byte max) {
        GameCanvas.optionsPerPage = perPage;
        GameCanvas.optionsMax = max;
        GameCanvas.optionCursor = 0;
        GameCanvas.optionOffset = 0;
    }

    /**
     * Draws optionsPerPage rows starting at optionOffset, with the row under the cursor in a
     * different colour. optionTexts needs at least optionOffset + optionsPerPage entries. color
     * and outline are not read.
     */
    private static void drawOptions(final Graphics gfx, final int[] box, int color, final int outline) {
        // Rows start 3 pixels below the top of the box, use the box's x and width, and are one
        // line height apart.
        final int x = box[1];
        final int y = box[2] + 3;
        final int w = box[3];

        final int optionHeight = Layout.lineHeight;
        for (int i = GameCanvas.optionOffset; i < GameCanvas.optionsPerPage + GameCanvas.optionOffset; ++i) {
            // optionCursor is an absolute option index, so it is compared with i, not with the row
            // on screen. The selected row gets colour 126 and the others 65535.
            if (GameCanvas.optionCursor == i) {
                Assets.drawBoxedString(gfx, GameCanvas.optionTexts[i], x, y + optionHeight * (i - optionOffset), w, Layout.lineHeight, 126, 0xa80000);
            } else {
                Assets.drawBoxedString(gfx, GameCanvas.optionTexts[i], x, y + optionHeight * (i - optionOffset), w, Layout.lineHeight, 65535, 0xa80000);
            }
        }
    }

    /**
     * Steps each live actor's animation by one frame without game logic. The dialog, question and
     * tally states use it so actors keep animating while play is halted.
     */
    public static void updateActors() {
        for (int i = GameCanvas.headSlot; i >= 0; i = GameCanvas.iterNext) {
            // Saved before nextFrame, so an actor leaving the live list during its frame does not
            // break the walk.
            GameCanvas.iterNext = GameCanvas.nextSlot[i];
            GameCanvas.actors[i].nextFrame();
        }
    }

    /**
     * Advances the dialog on confirm bit 16384: to the next page if drawText stopped short,
     * otherwise it closes the panel and returns to the cutscene state. Input is read only once
     * Menus.ready is set.
     */
    private static void updateDialog() {
        updateActors();
        if (!Menus.ready) {
            return;
        }
        switch (dialogType) {
            case 2: {
                if (KeyInput.isKeyPressed(16384)) {
                    blinkCounter = 0;
                } else {
                    // Type 2 dialogs advance on their own: after 19 frames without the key, its
                    // bit is set in KeyInput.idleKeys, the same state keyPressed writes.
                    ++blinkCounter;
                    if (blinkCounter > 18) {
                        blinkCounter = 0;
                        KeyInput.idleKeys |= 16384;
                    }
                }
                break;
            }
            default:
                break;
        }
        if (KeyInput.isKeyPressed(16384)) {
            if (textEnd == dialogText.length()) {
                Menus.finishPanel(Menus.mainPanel);
                setState(16);
            } else {
                // The next page starts where drawText stopped, in the colour active there, so a
                // style change carries across pages.
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = savedColor;
            }
            KeyInput.reset();
        }
    }

    /**
     * Draws the world and then the dialog. Types 0 and 3 draw the portrait and text, with facing
     * set to -1 when dialogFlag is not 0; type 1 draws text only; type 2 adds nothing. Nothing is
     * drawn over the world until Menus.ready.
     */
    private static void drawScene(final Graphics gfx) {
        drawWorld(gfx);
        switch (dialogType) {
            case 0:
            case 3: {
                if (dialogFlag == 0) {
                    if (Menus.ready) {
                        drawPopup(gfx, GameCanvas.popup);
                        drawText(gfx, 2, -1, GameCanvas.dialogBox, 8421504);
                        return;
                    }
                    break;
                }
                if (Menus.ready) {
                    GameCanvas.popup.setFacing(-1);
                    drawPopup(gfx, GameCanvas.popup);
                    drawText(gfx, 2, -1, GameCanvas.dialogBox, 8421504);
                    return;
                }
                break;
            }
            case 1: {
                if (Menus.ready) {
                    drawText(gfx, 2, -1, GameCanvas.dialogBox, 8421504);
                }
                break;
            }
            case 2: {
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws dialogText from textStart: up to two lines wrapped inside the box, each character with
     * a one-pixel grey outline. dialogSigns holds triples {position, kind, argument}. Kind 0
     * breaks the line, 1 plays action argument - 1 on the dialog target, 2 switches to text style
     * argument, and 3 returns to style 0. Only the first triple matching a position is applied.
     * maxLines, unused and outline are not read: two lines and the grey outline are fixed.
     */
    private static void drawText(final Graphics gfx, final int maxLines, final int unused, final int[] box, final int outline) {
        // Text starts 4 pixels inside the box's left and top edges.
        int x = box[1] + 4;
        int y = box[2] + 4;
        int yPos = 0;
        gfx.setColor(GameCanvas.textColor);
        gfx.setFont(Layout.plainFont);
        for (int pos = textStart; pos < textEnd; pos++) {
            int move = 0;

            int lIdx = 0;
            for (int sIdx = 0; sIdx < GameCanvas.dialogSigns.length / 3; sIdx++, lIdx += 3) {
                if (pos == GameCanvas.dialogSigns[lIdx + 0]) {
                    switch (GameCanvas.dialogSigns[lIdx + 1]) {
                        case 0: {
                            move = 1;
                            break;
                        }
                        case 1: {
                            if (GameCanvas.dialogTarget != null) {
                                GameCanvas.dialogTarget.setAnimation(GameCanvas.dialogSigns[lIdx + 2] - 1);
                            }
                            break;
                        }
                        case 2: {
                            final short style = GameCanvas.dialogSigns[lIdx + 2];
                            gfx.setColor(getColorFor(style));
                            gfx.setFont(getFontFor(style));
                            break;
                        }
                        case 3: {
                            gfx.setColor(getColorFor(0));
                            gfx.setFont(getFontFor(0));
                            break;
                        }
                        default: {
                            System.out.println("matchDialogSign():no match the dialog text sign = " + GameCanvas.dialogSigns[lIdx + 1]);
                            break;
                        }
                    }
                    break;
                }
            }
            final char ch = GameCanvas.dialogText.charAt(pos);
            // A new line starts on a break sign, or when the character would pass the box's right
            // edge at box[1] + box[3]. On reaching a third line, textEnd becomes this position,
            // and the continue ends the loop because pos + 1 is no longer below textEnd.
            if (move != 0 || x + gfx.getFont().charWidth(ch) > box[1] + box[3]) {
                ++yPos;
                x = box[1] + 4;
                y += Layout.lineHeight;
                if (yPos >= 2) {
                    GameCanvas.textEnd = pos;
                    continue;
                }
            }
            // savedColor keeps the current colour while the grey outline is drawn. After the loop
            // it holds the style in effect at the cut, which updateDialog restores for the next
            // page.
            GameCanvas.savedColor = gfx.getColor();
            gfx.setColor(8421504);
            gfx.drawChar(ch, x + 1, y, 20);
            gfx.drawChar(ch, x - 1, y, 20);
            gfx.drawChar(ch, x, y + 1, 20);
            gfx.drawChar(ch, x, y - 1, 20);
            gfx.setColor(GameCanvas.savedColor);
            gfx.drawChar(ch, x, y, 20);
            x += gfx.getFont().charWidth(ch);
            // Reaching the last character restores textEnd to the full length, which tells
            // updateDialog that no page is left.
            if (pos == GameCanvas.dialogText.length() - 1) {
                GameCanvas.textEnd = GameCanvas.dialogText.length();
            }
        }
        GameCanvas.savedColor = gfx.getColor();
    }

    /**
     * Column 1 of the text style picks the font: 1 bold, 2 large, anything else plain.
     */
    private static Font getFontFor(final int style) {
        switch (GameData.textStyles[style][1]) {
            case 0:
            default: {
                return Layout.plainFont;
            }
            case 1: {
                return Layout.boldFont;
            }
            case 2: {
                return Layout.largeFont;
            }
        }
    }

    /**
     * Column 0 of the style is a palette index, except that 0 gives white (0xFFFFFF) instead of
     * palette entry 0.
     */
    private static int getColorFor(final int style) {
        switch (GameData.textStyles[style][0]) {
            default: {
                return Layout.palette[GameData.textStyles[style][0]];
            }
            case 0: {
                return 16777215;
            }
        }
    }

    /**
     * Unlike drawPopup, it advances before drawing and returns the result of checkState(4). A null
     * animation returns false.
     */
    public static boolean drawPopupCheck(final Graphics gfx, final Animation popup) {
        if (popup == null) {
            return false;
        }
        popup.nextFrame();
        popup.draw(gfx, null);
        return popup.checkState(4);
    }

    /**
     * Draws the current frame and then advances, so the first frame shown is the one the animation
     * starts on.
     */
    private static void drawPopup(final Graphics gfx, final Animation popup) {
        if (popup == null) {
            return;
        }
        popup.draw(gfx);
        popup.nextFrame();
    }

    /**
     * Draws the world and, during the bonus tally, a frame showing the count. The text is built
     * before tally rises, so the shown value trails by one frame and stops at bonusMultiplier.
     * With a multiplier of 5, successive frames show 0, 1, 2, 3, 4, 5, 5.
     */
    private static void drawScoreBoard(final Graphics gfx) {
        drawWorld(gfx);
        updateActors();
        if (battleField != null && bonusActive) {
            final String text = "消灭恐怖分子: " + tally + " X 100 |" + "本关积分 : " + tally * 100;
            if (++tally > bonusMultiplier) {
                tally = bonusMultiplier;
            }
            Menus.drawFrame(gfx, 13, 70, 182, 70, 0);
            // Rewrapped every frame because the text changes with tally.
            dialogLines = Assets.wrapText(text, Layout.plainFont, 178);
            Assets.drawLines(dialogLines, 20, 75, 65310, 0, 20);
        }
    }

    /**
     * Each call runs one frame: input and world updates for the current state, then drawing. Most
     * cases check screenState again before drawing, because a handler may have called setState;
     * the new state draws from the next frame.
     */
    protected final void paint(final Graphics gfx) {
        if (!running) {
            return;
        }
        // While paused after hideNotify, only this screen is drawn and the world does not advance
        // until key bit 8192 is pressed. The hero's action is reset on resume.
        if (wasPaused) {
            clearScreen(gfx, 0);
            gfx.setColor(16777215);
            gfx.drawString("游戏暂停", 104, 104, 17);
            gfx.drawString("返回", 203, 203, 40);
            if (KeyInput.isKeyPressed(8192)) {
                KeyInput.reset();
                if (screenState == 4) {
                    hero.setAction(0, -1, true);
                }
                wasPaused = false;
            }
            return;
        }
        // Stored for other classes. A Graphics passed to paint is valid only during that call.
        GameCanvas.graphics = gfx;
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(gfx);
        Menus.counters = Menus.readCounters();
        switch (screenState) {
            case 0:
                if (Screen.done) {
                    Screen.done = false;
                    setState(2);
                    return;
                }
                Screen.updateLogo();
                Screen.drawLogo(gfx);
                return;

            case 2: {
                // The cursor is captured before input is handled and moveMenu runs afterwards, so
                // a confirm acts on the item shown in the last frame.
                final int index = menuCursor;

                if (showInfo) {
                    if (KeyInput.anyKeyPressed()) {
                        showInfo = false;
                    }
                } else if (confirmDelete) {
                    // Confirming the delete prompt does what New Game does without a save: clear
                    // all states and load stage 0 in mode 0.
                    if (KeyInput.isKeyPressed(20480)) {
                        KeyInput.reset();
                        clearStates();
                        nextMode = 0;
                        startLoading(0);
                        confirmDelete = false;
                    }
                    if (KeyInput.isKeyPressed(8192)) {
                        confirmDelete = false;
                        KeyInput.reset();
                    }
                } else if (KeyInput.isKeyPressed(20480)) {
                    KeyInput.reset();
                    Screen.onKey(0);
                    switch (index) {
                        case 0:
                            if (SaveData.hasSavedGame()) {
                                confirmDelete = true;
                                break;
                            }
                            clearStates();
                            nextMode = 0;
                            startLoading(0);
                            break;
                        case 1:
                            // Continue reloads the save and then loads the stage value as it
                            // stands, in mode 1. Without a save, it shows the no-save message
                            // until any key is pressed.
                            if (SaveData.hasSavedGame()) {
                                SaveData.load("CS_GAME", 1);
                                nextMode = 1;
                                startLoading(stage);
                                break;
                            }
                            showInfo = true;
                            break;
                        case 2:
                            // A false result ends the run loop.
                            running = Screen.openMore();
                            break;
                        case 3:
                            setState(9);
                            break;
                        case 4:
                            setState(10);
                            break;
                        case 5:
                            setState(8);
                            break;
                        default:
                            break;
                    }
                }
                moveMenu(menuItems);
                // Drawn only if no branch above left the menu.
                if (screenState == 2) {
                    if (running) {
                        clearScreen(gfx, 0);
                        if (background != null) {
                            gfx.drawImage(background, 0, 0, 20);
                        } else {
                            Assets.drawString(gfx, "重装部队", 96, 74, 17, 1089588, 1056912);
                            Assets.drawString(gfx, "奇袭行动(火爆版)", 124, 104, 17, 1056912, 1089588);
                        }
                        gfx.setColor(16777215);
                        // Item 2 is drawn in red and the others in white. Only the current item is
                        // shown, at the bottom centre (anchor 33 is BOTTOM | HCENTER).
                        final int color = (menuCursor == 2) ? 16711680 : 0xFFFFFF;
                        gfx.setColor(color);

                        gfx.drawString(menuItems[menuCursor], 104, 193, 33);

                        if (showInfo) {
                            Assets.drawMessage(gfx, noSaveText, null, null, 0, 16777215);
                        }
                        if (confirmDelete) {
                            Assets.drawMessage(gfx, deleteText, "确定", "返回", 0, 16777215);
                        }
                    }
                    return;
                }
                break;
            }

            case 3: {
                // loadProgress climbs by one here and by one again below, but never past loadStep.
                // Loading therefore ends only after runLoadStep has reached 100 and the bar has
                // caught up.
                if (++loadProgress >= 100) {
                    if (loadStep >= 100) {
                        loadProgress = 0;

                        // Type 2 cutscene variables are zeroed on every load, so their values last
                        // only for one stage visit.
                        for (int i = 0; i < Cutscene.variables.length; i++) {
                            if (Cutscene.variableTypes[i] == 2) {
                                Cutscene.variables[i] = 0;
                            }
                        }

                        // 0 starts a new game, resetting the score and saving. 1 reloads the
                        // current stage, after death or Continue. 2 returns from changeStage and
                        // replays savedStates.
                        switch (nextMode) {
                            case 0:
                                initGame();
                                hero.reset();
                                Hero.totalScore = 0;
                                setState(4);

                                SaveData.save("CS_GAME", 1);
                                break;
                            case 1:
                                initGame();
                                hero.reset();
                                hero.updateCamera();
                                Camera.update(false);
                                setState(4);
                                break;
                            case 2: {
                                initGame();
                                hero.setPosition(exitX, exitY);
                                hero.setFacing(Actor.signOf(exitDirection));

                                hero.setAction(0, -1, true);

                                // Runs before the replay so actors near the arrival point are
                                // loaded and mapped in slotToIndex; snapshots of actors still
                                // unloaded are skipped below.
                                updateWorld();

                                final Enumeration keys = savedStates.keys();

                                while (keys.hasMoreElements()) {
                                    final String key = (String) keys.nextElement();
                                    // Example: storeState(0, 3, 17, data) stored key 50331665,
                                    // which gives stage 3, type 0 and slot 17 here. Only snapshots
                                    // of the stage being entered apply.
                                    final int packed = Integer.parseInt(key);

                                    if (stage != (packed >> 24 & 0x3F)) {
                                        continue;
                                    }
                                    // For types 2 and 3 the packed int is negative; the arithmetic
                                    // shift followed by the mask still yields the two type bits.
                                    final int type = packed >> 30 & 0x3;

                                    final int slot = packed & 0xFFFFFF;

                                    final short[] data = (short[]) savedStates.get(key);

                                    if (type == 0) {
                                        // a saved actor that is not loaded is skipped
                                        if (slotToIndex[slot] < 0) {
                                            continue;
                                        }

                                        final Actor actor = actors[slotToIndex[slot]];
                                        byte[][] state;
                                        if (actor != null && actor.hasFlag(-2147483628) && ((state = actor.getBoxes()) != null)) {
                                            // Data is read back in exactly the order changeStage
                                            // wrote it: first the fields named in state[0], then
                                            // the attributes named in state[1]. Changing the order
                                            // on either side, or the save layout, shifts every
                                            // later value.
                                            int offset = 0;
                                            if (state[0] != null) {
                                                final int k = state[0].length;
                                                for (int m = 0; m < k; m++) {
                                                    final short value = data[offset++];
                                                    Actor.setAttrAt(actor.typeId, (short) state[0][m], value);

                                                    if (state[0][m] == 2) {
                                                        actor.stateFlags = value;
                                                    } else if (state[0][m] == 8) {
                                                        // Saved positions are whole pixels, since
                                                        // changeStage stores posX >> 8. Shifting left by 8
                                                        // returns them to the 8-bit fixed-point form actors
                                                        // use. Example: 150 becomes 38400.
                                                        actor.posX = value << 8;
                                                    } else if (state[0][m] == 9) {
                                                        actor.posY = value << 8;
                                                    } else if (state[0][m] == 7) {
                                                        actor.animId = value;
                                                        actor.setAnimation(actor.animId);
                                                    } else if (state[0][m] == 3) {
                                                        actor.subState = value;
                                                        actor.setSubState(actor.subState);
                                                    }
                                                }
                                            }
                                            if (!actor.hasFlag(-2147483520) && state[1] != null) {
                                                final int k = state[1].length;
                                                for (int m = 0; m < k; m++) {
                                                    actor.stats[state[1][m]] = data[offset++];
                                                }
                                            }
                                        }
                                    } else if (type == 1) {
                                        // A type 1 entry changes one map tile: the slot's upper
                                        // and lower 12-bit fields and both data values go to
                                        // setTile.
                                        mapLoader.map.setTile(data[0], slot >> 12 & 0xFFF, slot & 0xFFF, data[1]);
                                    }
                                }
                                hero.updateCamera();
                                Camera.update(false);

                                // changeStage set pendingReturn, so arriving this way goes to the
                                // cutscene state instead of play.
                                if (pendingReturn) {
                                    setState(16);
                                    break;
                                }
                                setState(4);
                                break;
                            }
                            default:
                                break;
                        }
                        Menus.counters[6] = 0;
                        KeyInput.reset();
                        Camera.update(false);

                        // Every completed load saves the game.
                        SaveData.save("CS_GAME", 1);
                    }
                }
                if (screenState == 3) {
                    clearScreen(gfx, 0);
                    loadProgress = Math.min(++loadProgress, loadStep);
                    gfx.setColor(16777215);
                    gfx.drawRoundRect(15, 178, 178, 20, 10, 10);
                    final int i = loadProgress * 177 / 100;
                    gfx.setColor(16711680);
                    gfx.fillRoundRect(16, 179, i, 19, 9, 9);
                    return;
                }
                break;
            }

            case 4: {
                // The save popup (state 32) opens when Screen.mode is 2, it has not been
                // confirmed, the stage is past 0 and the hero stands at pixel x 500 or more. The
                // world is not updated in that frame.
                final int nCurrentGoldScore = 500;
                boolean bouShowSavePopup = false;
                if (Screen.mode == 2 && !Screen.confirmed) {
                    if (stage > 0 && (hero.posX >> 8) >= nCurrentGoldScore) {
                        bouShowSavePopup = true;
                    }
                }
                if (bouShowSavePopup) {
                    setState(32);
                } else {
                    // Pausing still runs this frame's update; the pause menu draws from the next
                    // frame.
                    if (KeyInput.isKeyPressed(8192)) {
                        setState(7);
                        KeyInput.reset();
                    }

                    updateWorld();
                    Effects.updateAll();

                    // The camera moves only while cameraTarget is negative. update(false) is used
                    // if the state became 17 during the update.
                    if (cameraTarget < 0) {
                        if (screenState == 17) {
                            Camera.update(false);
                        } else {
                            Camera.update(true);
                        }
                    }

                    mapLoader.update(Camera.x, Camera.y, firstFrame);
                    firstFrame = false;
                }

                if (screenState == 4) {
                    drawWorld(gfx);
                    return;
                }
                break;
            }

            case 7: {
                // Pause items: 0 resumes, 1 opens help, which returns here through lastState, and
                // 2 asks before going to the main menu.
                moveMenu(pauseItems);
                if (KeyInput.isKeyPressed(20480)) {
                    switch (menuCursor) {
                        case 0: setState(4);  break;
                        case 1: setState(9);  break;
                        case 2: setState(31); break;
                        default: break;
                    }
                    KeyInput.reset();
                }

                if (screenState == 7) {
                    clearScreen(gfx, 0);

                    drawLevel(gfx);

                    // The level is drawn under a translucent full-screen fill whose ARGB value
                    // carries the alpha.
                    Assets.fillAlphaRect(gfx, 0, 0, 208, 208, -619704304);

                    // For three items this starts one line step above the middle, since 3 / 2 is
                    // 1. The cursor item is then redrawn on top in green.
                    final int top = 104 - pauseItems.length / 2 * (Layout.lineHeight + 5);
                    for (int i = 0; i < pauseItems.length; i++) {
                        Assets.drawString(gfx, pauseItems[i], Layout.centerX, top + (Layout.lineHeight + 5) * i, 17, 0, 0xFFFFFF);
                    }

                    Assets.drawString(gfx, pauseItems[menuCursor], Layout.centerX, top + (Layout.lineHeight + 5) * menuCursor, 17, 0x00ff00, 0xFFFFFF);
                    Assets.drawString(gfx, "确定", 5, 203, 36, 0xFFFFFF, -1);
                    return;
                }
                break;
            }

            case 8:
                if (Screen.done) {
                    Screen.done = false;
                    // Returns to the state that opened the exit screen; updateExit may clear
                    // running before that happens.
                    setState(lastState);
                    return;
                }
                running = Screen.updateExit();
                Screen.drawExit(gfx);
                return;

            case 9: {
                // Key bit 8192 returns to the opening state, and bits 8 and 4 page forward and
                // back. pageCount comes from the previous drawDialog call, so it matches the
                // current text from the second frame on.
                if (KeyInput.isKeyPressed(8192)) {
                    setState(lastState);
                }
                if (KeyInput.isKeyPressed(8)) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                    }
                } else if (KeyInput.isKeyPressed(4) && pageIndex > 0) {
                    --pageIndex;
                }
                if (screenState == 9) {
                    clearScreen(gfx, 0);

                    drawDialog(gfx);
                    Assets.drawString(gfx, Layout.labels[1], 203, 203, 40, 0xFFFFFF, -1);
                    return;
                }
                break;
            }

            case 10: {
                if (KeyInput.isKeyPressed(8192)) {
                    setState(lastState);
                }
                // Same paging as help, over the about text.
                if (KeyInput.isKeyPressed(8)) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                    }
                } else if (KeyInput.isKeyPressed(4) && pageIndex > 0) {
                    --pageIndex;
                }
                if (screenState == 10) {
                    clearScreen(gfx, 0);

                    drawDialog(gfx);
                    Assets.drawString(gfx, Layout.labels[1], 203, 203, 40, 0xFFFFFF, -1);
                    return;
                }
                break;
            }

            case 15:
                // updateDialog may switch to the cutscene state; in that case the dialog is not
                // drawn this frame.
                updateDialog();
                if (screenState == 15) {
                    drawScene(gfx);
                    return;
                }
                break;

            case 16:
                // Bonus tally. drawScoreBoard counts tally up by one per frame toward
                // bonusMultiplier. The first key press jumps to the final count; the next adds
                // bonusMultiplier * 100 to the total and ends the tally. Example: a multiplier of
                // 12 adds 1200.
                if (!bonusActive)
                    Cutscene.update();
                if (battleField != null && bonusActive && KeyInput.anyKeyPressed()) {
                    if (tally < bonusMultiplier)
                        tally = bonusMultiplier;
                    else {
                        bonusActive = false;

                        Hero.totalScore += bonusMultiplier * 100;
                        tally = 0;
                    }
                }

                if (screenState == 16) {
                    drawScoreBoard(gfx);
                    return;
                }
                break;

            case 18: {
                // Actors keep animating under the question, and input waits until the panel is
                // ready.
                updateActors();
                if (Menus.ready) {
                    if (KeyInput.isKeyPressed(1) || KeyInput.isKeyDown(1)) {
                        // Up moves the cursor and scrolls when it leaves the top of the window;
                        // from 0 it wraps to the last option with the window at the end. Example
                        // with 5 options and 3 per page: 0 goes to 4 with offset 2.
                        if (--optionCursor < optionOffset) {
                            --optionOffset;
                        }
                        if (optionCursor == -1) {
                            optionCursor = optionTexts.length - 1;
                            optionOffset = (byte) (optionsMax - optionsPerPage);
                        }
                        KeyInput.reset();
                    } else if (KeyInput.isKeyPressed(2) || KeyInput.isKeyDown(2)) {
                        // Down scrolls when the cursor passes the bottom of the window and the
                        // window can still move; past the last option both reset to 0. Example
                        // with 5 options and 3 per page: moving from 2 to 3 sets offset 1, and
                        // moving down from 4 wraps to 0.
                        if (++optionCursor >= optionsPerPage && optionCursor <= optionsMax && optionOffset + optionsPerPage < optionsMax) {
                            ++optionOffset;
                        }
                        if (optionCursor == optionTexts.length) {
                            optionCursor = 0;
                            optionOffset = 0;
                        }
                        KeyInput.reset();
                    }
                    // Key bit 8 pages through the question text, starting over once the whole text
                    // has been shown.
                    if (KeyInput.isKeyPressed(8)) {
                        if (textEnd == questionText.length()) {
                            textStart = 0;
                            textEnd = questionText.length();
                        } else {
                            textStart = textEnd;
                            textEnd = questionText.length();
                        }
                        KeyInput.reset();
                    }

                    if (KeyInput.isKeyPressed(16384)) {
                        // Stores the chosen option index for this question, then returns to the
                        // cutscene state.
                        GameData.questionAnswers[questionIndex] = optionCursor;
                        setState(16);
                        KeyInput.reset();
                    }
                }

                if (screenState == 18) {
                    drawWorld(gfx);
                    if (Menus.ready) {
                        final String text = questionText;
                        final short[] signs = questionSigns;
                        final int[] box = dialogBox;
                        int x = box[1];
                        int y = box[2] + 3;
                        int lines = 0;
                        gfx.setColor(textColor);
                        gfx.setFont(Layout.plainFont);
                        // Same layout as drawText, but with no indent, up to four lines, an
                        // outline in colour 65535, and sign kind 1 ignored.
                        for (int pos = textStart; pos < textEnd; pos++) {
                            int newLine = 0;
                            int signIndex = 0;
                            for (int sign = 0; sign < signs.length / 3; sign++, signIndex += 3) {
                                if (pos == signs[signIndex]) {
                                    switch (signs[signIndex + 1]) {
                                        case 0:
                                            newLine = 1;
                                            break;
                                        case 1:
                                            break;
                                        case 2: {
                                            final short style = signs[signIndex + 2];
                                            gfx.setColor(getColorFor(style));
                                            gfx.setFont(getFontFor(style));
                                            break;
                                        }
                                        case 3:
                                            gfx.setColor(getColorFor(0));
                                            gfx.setFont(getFontFor(0));
                                            break;
                                        default:
                                            System.out.println("matchDialogSign():no match the dialog text sign = " + signs[sign + 1]);
                                            break;
                                    }
                                    break;
                                }
                            }
                            final char ch = text.charAt(pos);
                            if (newLine != 0 || x + gfx.getFont().charWidth(ch) > box[1] + box[3]) {
                                lines++;
                                x = box[1];
                                y += Layout.lineHeight;
                                if (lines >= 4) {
                                    textEnd = pos;
                                    continue;
                                }
                            }
                            savedColor = gfx.getColor();
                            gfx.setColor(65535);
                            gfx.drawChar(ch, x + 1, y, 20);
                            gfx.drawChar(ch, x - 1, y, 20);
                            gfx.drawChar(ch, x, y + 1, 20);
                            gfx.drawChar(ch, x, y - 1, 20);
                            gfx.setColor(savedColor);
                            gfx.drawChar(ch, x, y, 20);
                            x += gfx.getFont().charWidth(ch);
                            if (pos == text.length() - 1) {
                                textEnd = text.length();
                            }
                        }
                        drawOptions(gfx, optionBox, 0xFFFF, 0xA80000);
                    }
                    return;
                }
                break;
            }

            case 23: {
                // The message shows for deathTimer frames; any key ends it early and calls
                // release(true).
                if (deathTimer > 0) {
                    deathTimer--;
                    if (KeyInput.anyKeyPressed()) {
                        deathTimer = 0;
                        release(true);
                    }
                } else {
                    // Continue clears the battle and pendingReturn, then reloads the current stage
                    // in mode 1. Key bit 8192 returns to the main menu.
                    if (KeyInput.isKeyPressed(20480)) {
                        KeyInput.reset();
                        if (battleField != null) {
                            battleField.clear();
                        }
                        pendingReturn = false;
                        nextMode = 1;
                        setState(3);
                    }
                    if (KeyInput.isKeyPressed(8192)) {
                        KeyInput.reset();
                        setState(2);
                    }
                }
                if (screenState == 23) {
                    clearScreen(gfx, 0);
                    if (deathTimer > 0) {
                        Assets.drawString(gfx, "您已死亡!", Layout.centerX, Layout.centerY, 33, 16777215, 8421504);
                        break;
                    }
                    Assets.drawMessage(gfx, "是否继续游戏?", "是", "否", 16777215, 8421504);
                    return;
                }
                break;
            }

            case 28: {
                if (screenState == 28) {
                    clearScreen(gfx, 0);
                    // Bands of fixed ARGB fills, symmetric about the middle band, form the ending
                    // backdrop.
                    Assets.fillAlphaRect(gfx, 0, 0, 240, 40, -16777216);
                    Assets.fillAlphaRect(gfx, 0, 40, 240, 40, -1610612736);
                    Assets.fillAlphaRect(gfx, 0, 80, 240, 40, Integer.MIN_VALUE);
                    Assets.fillAlphaRect(gfx, 0, 120, 240, 80, 0);
                    Assets.fillAlphaRect(gfx, 0, 200, 240, 40, Integer.MIN_VALUE);
                    Assets.fillAlphaRect(gfx, 0, 240, 240, 40, -1610612736);
                    Assets.fillAlphaRect(gfx, 0, 280, 240, 40, -16777216);
                    if (KeyInput.isKeyDown(20480)) {
                        endingTimeLeft -= 8;
                    } else {
                        endingTimeLeft -= 4;
                    }
                    if (endingTimeLeft < 0) {
                        setState(2);
                        System.out.println("终结");
                    }
                }
                break;
            }

            case 31: {
                // Confirm releases all level data and sprites before showing the main menu; back
                // returns to lastState, normally the pause menu.
                if (KeyInput.isKeyPressed(20480)) {
                    release(true);
                    setState(2);
                    KeyInput.reset();
                }
                if (KeyInput.isKeyPressed(8192)) {
                    KeyInput.reset();
                    setState(lastState);
                }
                if (screenState == 31) {
                    clearScreen(gfx, 0);
                    gfx.setColor(16777215);
                    gfx.drawString("返回主菜单?", 104, 104, 17);
                    gfx.drawString("确定", 5, 203, 36);
                    gfx.drawString("返回", 203, 203, 40);
                    return;
                }
                break;
            }

            case 32:
                if (Screen.done) {
                    Screen.done = false;
                    // If confirmed, the hero respawns. Otherwise the hero is moved 100 pixels
                    // left, for example from x 520 to 420, below the 500-pixel trigger, before
                    // play resumes.
                    if (Screen.confirmed) {
                        hero.setAction(0, -1, true);
                        hero.respawn();
                        setState(4);
                        return;
                    }
                    int var_x = hero.posX >> 8;
                    final int var_y = hero.posY >> 8;
                    var_x -= 100;
                    hero.setPosition(var_x, var_y);
                    setState(4);
                    return;
                }
                Screen.updateShot();
                Screen.drawShot(gfx);
                return;

            default:
                break;
        }
    }

    /**
     * Key codes are made positive before mapping, so negative platform codes map like positive
     * ones. The resulting bits are ORed into KeyInput.idleKeys.
     */
    protected final void keyPressed(int keyCode) {
        keyCode = Math.abs(keyCode);
        Screen.onKey(keyCode);
        final int bits = KeyInput.mapKeyCode(keyCode);
        KeyInput.queueKey(KeyInput.idleKeys |= bits);
    }

    protected final void keyReleased(int keyCode) {
        final int bits = KeyInput.mapKeyCode(keyCode);
        KeyInput.queueKey(KeyInput.idleKeys &= ~bits);
    }

    /**
     * Each frame lasts at least 60 ms: poll input, repaint, and wait in serviceRepaints for paint
     * to finish, then yield out the rest. A slower frame starts the next one at once. When running
     * goes false, the MIDlet is destroyed.
     */
    public final void run() {
        while (running) {
            final long endTime = System.currentTimeMillis() + 60L;
            KeyInput.update();
            repaint();
            serviceRepaints();
            while (endTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Resets the clip to the whole 208 x 208 screen, so clips left by earlier drawing do not limit
     * the fill. color is not read.
     */
    private static void clearScreen(final Graphics gfx, final int color) {
        gfx.setColor(0);
        gfx.setClip(0, 0, 208, 208);
        gfx.fillRect(0, 0, 208, 208);
    }

    /**
     * Drops level data between stages; with unloadAll it also frees every sprite, every animation
     * and the resource cache. runLoadStep calls it with false at step 1, while skipping the death
     * message and leaving from the pause prompt use true. It also clears cutscene data, effects,
     * camera targets and the bonus state.
     */
    public static void release(final boolean unloadAll) {
        GameData.actorData = null;
        GameData.actorOffsets = null;
        slotToIndex = null;
        slotMask = null;

        if (mapLoader != null) {
            // The map keeps or frees its data according to unloadAll.
            mapLoader.map.release(unloadAll);
        }

        if (unloadAll) {
            for (int i = 0; i < GameData.spriteCount; i++) {
                if (GameData.sprites[i] != null) {
                    GameData.sprites[i].release();
                    GameData.sprites[i] = null;
                }
            }

            for (int i = 0; i < GameData.animations.length; i++) {
                if (GameData.animations[i] != null) {
                    GameData.animations[i].release();
                    GameData.animations[i] = null;
                }
            }
            ResourceLoader.cache = null;
        }

        GameData.levelBlocks = null;
        GameData.levelLinks = null;
        GameData.levelZones = null;
        GameData.levelPaths = null;
        cameraTarget = -1;
        targetIndex = -1;

        Cutscene.events = null;
        Cutscene.eventData = null;
        Cutscene.dialogTexts = null;

        Effects.clearAll();

        Effects.pool = null;

        bonusMultiplier = 0;

        bonusActive = false;

        System.gc();
    }

    /**
     * Looks up the template type of a level record for the next createActor call with a negative
     * id; a negative argument clears it.
     */
    public static void setSpawnType(final int actorIndex) {
        pendingType = (actorIndex < 0) ? -1 : GameData.templateTypes[GameData.actorData[(0 + GameData.actorOffsets[actorIndex])]];
    }

    /**
     * Takes the head of the free slot list. A fresh object of the class matching the template type
     * is placed there first. A negative id takes its type from pendingType, which setSpawnType sets
     * and which is cleared once used. Without force, a level actor whose row is marked removed gets
     * no new object. If load succeeds, the slot moves from the free list to
     * the head of the live list, and for level actors slotToIndex records it. On failure both
     * lists are unchanged and null is returned; null is also returned when no slot is free.
     */
    public static Actor createActor(final int id, final boolean force) {
        int type = -1;
        final short index = (short) freeSlot;

        if (index != -1) {
            if (id >= 0) {
                // Bit 0x2 of record field 2 marks the record removed, and such a record gets a
                // type only when forced. Otherwise type stays -1, and load below runs on the
                // slot's current object.
                if (((GameData.actorData[(2 + GameData.actorOffsets[id])]) & 0x0002) == 0 || force) {
                    final short typeIndex = GameData.actorData[(0 + GameData.actorOffsets[id])];
                    type = GameData.templateTypes[typeIndex];
                }
            } else type = pendingType;

            if ((type >= 0) && (index != -1)) {
                switch (type) {
                    // Type 2 builds no new object; load runs on whatever object the slot already
                    // holds.
                    case 2:
                        break;
                    case 3:
                        actors[index] = new ScriptedActor();
                        break;

                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 68:
                        actors[index] = new ScriptedActor();
                        break;
                    case 27:
                    case 28:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 201:
                        actors[index] = new Monster();
                        break;
                    default:
                        // The hero keeps its own object; only a slot not holding the hero gets a
                        // plain Actor.
                        if (actors[index] != hero) {
                            actors[index] = new Actor();
                        }
                        break;
                }

                actors[index].actorId = -1;

                if (pendingType >= 0)
                    pendingType = -1;
            }
        }

        if (index < 0) {
            return null;
        }
        if (actors[index].load(index, id, force)) {
            // Level actors record their slot here; spawned actors, with a negative id, have no
            // record to update.
            if (id >= 0) slotToIndex[id] = index;

            // Pops the free head and pushes the slot onto the live head, so the newest actor comes
            // first in the live list.
            freeSlot = nextSlot[index];
            if (freeSlot >= 0) {
                prevSlot[freeSlot] = -1;
            }

            nextSlot[index] = headSlot;
            if (headSlot >= 0) {
                prevSlot[headSlot] = index;
            }
            headSlot = index;
            return actors[index];
        }
        return null;
    }

    /**
     * Reverses createActor, but only when tryRelease() agrees. The slot is then unlinked from the
     * live list, with headSlot fixed when it was first, and its slotToIndex entry is cleared. The
     * slot becomes the new head of the free list. Otherwise nothing changes and null is returned.
     * The Actor object stays in the array for reuse.
     */
    public static Actor removeActor(final int index) {
        // Captured before tryRelease runs, then used as the level id whose slotToIndex entry is
        // cleared.
        final int typeId = actors[index].typeId;

        if (actors[index].tryRelease()) {
            if (typeId >= 0) {
                slotToIndex[typeId] = -1;
            }
            if (prevSlot[index] >= 0) {
                nextSlot[prevSlot[index]] = nextSlot[index];
            } else {
                headSlot = nextSlot[index];
            }
            if (nextSlot[index] >= 0) {
                prevSlot[nextSlot[index]] = prevSlot[index];
            }
            prevSlot[index] = -1;
            // The slot goes on the head of the free list, so the next createActor reuses it first.
            nextSlot[index] = freeSlot;
            if (freeSlot >= 0) {
                prevSlot[freeSlot] = (short) index;
            }
            freeSlot = (short) index;

            return actors[index];
        }

        return null;
    }

    /**
     * Returns the live actor for a level actor id, loading it on demand with force so it appears
     * even outside the view. Exceptions from reset are ignored. Returns null only if no slot could
     * be taken or the load failed.
     */
    public static Actor getActor(final int slot) {
        if (slotToIndex[slot] < 0) {
            Actor actor;
            if ((actor = createActor(slot, true)) == null) {
                return null;
            }
            try {
                actor.reset();
            } catch (Exception ex) {}
        }
        return actors[slotToIndex[slot]];
    }

    /**
     * Draws live actors that have depth 0 or more and the tested flag, in ascending depth,
     * skipping types 52 and 201. Example: depths 5, 2 and 9 draw in the order 2, 5, 9.
     */
    private static void drawSprites(final Graphics gfx) {
        int sortedHead = -1;
        for (int currentSlot = GameCanvas.headSlot; currentSlot >= 0; currentSlot = GameCanvas.nextSlot[currentSlot]) {
            final int depth;
            if ((depth = GameCanvas.actors[currentSlot].depth) >= 0 && GameCanvas.actors[currentSlot].hasFlag(-2147483640)) {
                int next;
                int prev = -1;
                // The scan stops at the first equal depth, so an actor visited later goes in front
                // of it. The live list starts with the newest actor, so among equal depths older
                // actors are drawn first and newer ones on top.
                for (next = sortedHead; next >= 0 && GameCanvas.actors[next].depth < depth; next = GameCanvas.sortNext[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    sortedHead = currentSlot;
                } else {
                    GameCanvas.sortNext[prev] = currentSlot;
                }
                GameCanvas.sortNext[currentSlot] = next;
            }
        }

        GameCanvas.iterNext = sortedHead;
        // The check inside the loop lets an empty list (sortedHead -1) pass without drawing
        // anything.
        do {
            if (GameCanvas.iterNext >= 0) {
                switch (GameData.templateTypes[GameCanvas.actors[GameCanvas.iterNext].typeIndex]) {
                    case 52:
                    case 201:
                        break;
                    default:
                        GameCanvas.actors[GameCanvas.iterNext].draw(gfx);
                }

                GameCanvas.iterNext = GameCanvas.sortNext[GameCanvas.iterNext];
            }
        }
        while (GameCanvas.iterNext >= 0);
    }

    /**
     * Runs two passes per play frame. The first streams level records in or out of the live list.
     * The second runs each live actor, including the script and cutscene cases, and then updates
     * the battle.
     */
    private static void updateWorld() {
        final long viewMask = computeMask(Camera.bounds);
        for (int i = GameData.actorCount - 1; i >= 0; i--) {
            final short flags = GameData.actorData[(2 + GameData.actorOffsets[i])];
            final int hydrated = ((flags & 0x4) == 4) ? 1 : 0;
            final int maskHit = ((slotMask[i] & viewMask) != 0L) ? 1 : 0;
            // The mask test compares whole cells and the bounds overlap is the exact check. A
            // record is live when it has flag 0x4, or when both tests pass.
            final boolean overlaps = Assets.intersects(Camera.bounds, readSlot(i, Actor.boxA));
            // live is 1 when the actor should be live; unload is its inverse.
            final int live = (hydrated == 0 && (maskHit == 0 || !overlaps)) ? 0 : 1;
            final int unload = (live != 0) ? 0 : 1;
            final int currentSlot = slotToIndex[i];
            final int type = GameData.templateTypes[GameData.actorData[(0 + GameData.actorOffsets[i])]];
            // Records of types 52 and 201 are left to refreshBattle and getActor, which load them
            // forced.
            if (type != 52 && type != 201) {
                if (live != 0) {
                    if (currentSlot < 0) {
                        // Not forced, so records marked removed are not recreated.
                        final Actor actor = createActor(i, false);
                        if (actor != null) {
                            try {
                                actor.reset();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } else if (unload != 0) {
                    if (currentSlot >= 0) {
                        final Actor actor = removeActor(currentSlot);
                        if (actor != null) {
                            actor.releaseTarget();
                        }
                    }
                    // When both 0x40 and 0x2 are set, unloading clears 0x2 in the record, so
                    // createActor loads it again the next time it comes into view.
                    if ((flags & 0x42) == 66) {
                        Actor.setAttrAt(i, (short) 2, flags & ~2);
                    }
                }
            }
        }
        // Read once per frame, before any actor runs.
        final boolean holdTargets = targetIndex >= 0 && cameraTarget >= 0;
        int currentSlot = GameCanvas.headSlot;
        while (currentSlot >= 0) {
            // Read before the actor runs, because update or decrementCooldown may remove it and
            // reset its nextSlot.
            iterNext = nextSlot[currentSlot];
            final Actor item = actors[currentSlot];
            final int type = GameData.templateTypes[item.typeIndex];

            if ((type != 52) && (type != 201)) {
                // With both a camera target and a target index set, actors that have a targetSlot
                // are held still.
                if (holdTargets && item.targetSlot >= 0) {
                    item.nextFrame();
                } else if ((Cutscene.moveScriptCount > 0) && item.knockback) {
                    item.nextFrame();
                    item.updateTimers();
                    if (!Cutscene.updateMoveScripts() && Cutscene.currentActor != null && Cutscene.currentActor.flagged) {
                        setState(16);
                        return;
                    }
                } else if ((Cutscene.actionScriptCount > 0) && item.respawning) {
                    item.updateRespawn();
                    if (!Cutscene.updateActionScripts() && Cutscene.currentActor != null && Cutscene.currentActor.flagged) {
                        setState(16);
                        return;
                    }
                } else {
                    item.nextFrame();
                    if (screenState == 17) {
                        if (item != hero) {
                            item.update();
                            item.decrementCooldown();
                        }
                    } else {
                        // While action or move scripts run, reaching the hero ends the pass, so
                        // later actors in the list and the battle are not updated this frame.
                        if ((Cutscene.actionScriptCount > 0 || Cutscene.moveScriptCount > 0) && item == hero) {
                            return;
                        }
                        item.update();
                        item.decrementCooldown();

                        // A switch to the cutscene state during update or decrementCooldown ends the
                        // pass for this frame, which also skips battleField.update.
                        if (screenState == 16) {
                            return;
                        }

                        // The camera follows Camera.focus if one is set; otherwise the hero
                        // updates it on its own turn.
                        if (Camera.focus != null) {
                            Camera.focus.updateCamera();
                        } else if (hero == item) {
                            hero.updateCamera();
                        }
                    }
                }
            }
            currentSlot = iterNext;
        }

        if (npcIndex != -1) {
            battleField.update();
        }
    }

    /**
     * Marks every map cell the bounds touch, after clamping them to the map; a cell spans 256
     * units, since values are shifted right by 8. The map must have at most 64 cells for one long
     * to hold them. Example: a 1024 by 512 map gives maxX 3 and maxY 1, and bounds x 300 to 700, y
     * 0 to 100 cover cells 1 and 2 of row 0, giving mask 6.
     */
    public static long computeMask(final short[] bounds) {
        long result = 0L;
        final int maxX = mapLoader.map.width - 1 >> 8;
        final int maxY = mapLoader.map.height - 1 >> 8;
        int x2 = (bounds[2] >> 8);
        int y2 = (bounds[3] >> 8);
        int y1 = (bounds[1] >> 8);
        int x1 = (bounds[0] >> 8);
        if (x2 > maxX) {
            x2 = maxX;
        }
        if (y2 > maxY) {
            y2 = maxY;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        // one bit per tile cell, rows of (maxX + 1) bits
        final int rowBits = maxX + 1;
        long rowStart = 1L << y1 * rowBits;
        for (int i = y1; i <= y2; ++i) {
            for (int j = x1; j <= x2; ++j) {
                result = result | ((rowStart) << j);
            }
            rowStart = rowStart << rowBits;
        }
        return result;
    }

    /**
     * Copies the four bound shorts {x1, y1, x2, y2} stored at offset 10 of the level actor's
     * record. Actor.boxA is shared, so the result is valid only until the next call.
     */
    private static short[] readSlot(final int slot, final short[] bounds) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[slot] + 10, bounds, 0, 4);
        return bounds;
    }

    /**
     * Records where the hero reappears on return: exitX, exitY, and the direction from exitDirection. It
     * then writes back status, position, mode and state for every flagged live actor. Each one's
     * save layout is snapshotted into savedStates under type 0 and the current stage. Finally it
     * switches to newStage with nextMode 2, and the loading case in paint replays those snapshots
     * after initGame. isPlayerFirstStrike is not read here.
     */
    public static void changeStage(final int newStage, final int x, final int y, final int direction, boolean isPlayerFirstStrike) {
        exitX = x;
        exitY = y;
        exitDirection = direction;
        pendingReturn = true;

        // The write-back runs before the snapshot loop and covers fields 2, 8, 9, 7 and 3;
        // positions are stored as whole pixels.
        for (int currentSlot = GameCanvas.headSlot; currentSlot >= 0; currentSlot = GameCanvas.nextSlot[currentSlot]) {
            Actor actor;
            if ((actor = GameCanvas.actors[currentSlot]) != null && actor.hasFlag(-2147483628)) {
                Actor.setAttrAt(actor.typeId, (short) 2, actor.stateFlags);
                Actor.setAttrAt(actor.typeId, (short) 8, actor.posX >> 8);
                Actor.setAttrAt(actor.typeId, (short) 9, actor.posY >> 8);
                Actor.setAttrAt(actor.typeId, (short) 7, actor.animId);
                Actor.setAttrAt(actor.typeId, (short) 3, actor.subState);
            }
        }

        // Snapshots are keyed by the stage being left, so they apply only when a later load
        // returns to it. A new snapshot for the same actor and stage replaces the earlier one.
        final int stage = GameCanvas.stage;
        for (int currentSlot = GameCanvas.headSlot; currentSlot >= 0; currentSlot = GameCanvas.nextSlot[currentSlot]) {
            Actor actor;
            byte[][] savedState;
            if ((actor = GameCanvas.actors[currentSlot]) != null && actor.hasFlag(-2147483628) && ((savedState = actor.getBoxes()) != null)) {
                final int fieldCount = (savedState[0] == null) ? 0 : savedState[0].length;
                final int attrCount = (savedState[1] == null) ? 0 : savedState[1].length;
                final short[] data = new short[fieldCount + attrCount];
                int offset = 0;

                if (savedState[0] != null) {
                    for (int i = 0; i < fieldCount; i++) {
                        data[offset++] = actor.readAttr(savedState[0][i]);
                    }
                }

                if (savedState[1] != null) {
                    for (int j = 0; j < attrCount; j++) {
                        data[offset++] = actor.stats[savedState[1][j]];
                    }
                }
                // The actor's typeId is stored as the index; the replay looks it up in slotToIndex
                // as a level record id.
                storeState(0, stage, actor.typeId, data);
            }
        }

        nextMode = 2;
        // stage changes only here, after the snapshots above used the old value.
        startLoading(newStage);
    }

    /**
     * Sets stage before entering the loading state, because the load steps read it.
     */
    private static void startLoading(final int nextStage) {
        stage = nextStage;
        setState(3);
    }

    /**
     * Example: type 1, stage 2 and index 5 give key 1107296261. stage is masked to 6 bits and
     * index to 24, so stage 64 would share keys with stage 0.
     */
    public static final void storeState(final int type, final int stage, final int index, final short[] data) {
        // key packs type (2 bits), stage (6 bits) and index (24 bits)
        savedStates.put(String.valueOf(((type & 0x3) << 30) | ((stage & 0x3F) << 24) | (index & 0xFFFFFF)), data);
    }

    /**
     * HP bar: 68 pixels when full, scaled by stats[1] over stats[2]. For example, 30 of
     * 120 fills 17 pixels. stats[2] must be non-zero whenever stats[1] is positive.
     */
    private static void drawHud(final Graphics gfx) {
        gfx.setColor(16777215);

        gfx.drawRect(0, 2, 69, 8);

        gfx.setColor(16711680);

        if (hero.stats[1] > 0) {
            gfx.fillRect(1, 3, 68 * hero.stats[1] / hero.stats[2], 7);
        }

        final String scoreText = "分数：" + Hero.totalScore;
        final String grenadeText = "手雷：" + hero.stats[37];
        gfx.setColor(16777215);
        // The score is anchored top-right (24 is TOP | RIGHT), the menu label bottom-right, and
        // the stats[37] count bottom-left.
        gfx.drawString(scoreText, 206, 2, 24);
        gfx.drawString("菜单", 203, 203, 40);
        gfx.drawString(grenadeText, 5, 203, 36);
    }

    /**
     * Wipes all cutscene variables and switches and every snapshot. A new game calls it first, so
     * nothing from an earlier run is replayed.
     */
    private static void clearStates() {
        int i;
        for (i = 0; i < Cutscene.variables.length; ++i) {
            Cutscene.variables[i] = 0;
        }
        for (i = 0; i < Cutscene.switches.length; ++i) {
            Cutscene.switches[i] = 0;
        }
        savedStates.clear();
    }

    /**
     * Pauses on hide except on the exit screen, in the screen-shot state, or while Screen is busy.
     * In the screen-shot state it first sleeps for 500 ms.
     */
    protected final void hideNotify() {
        if (screenState == 32) {
            try {
                Thread.sleep(500L);
            } catch (Exception ex) {}
        }
        if (!((screenState == 8) || (screenState == 32) || (Screen.busy))) {
            if (screenState == 4) {
                hero.setAction(0, -1, true);
            }
            wasPaused = true;
            KeyInput.reset();
        }
    }

    /**
     * Clears input on return, so key bits set before the canvas was hidden do not stay set.
     */
    protected final void showNotify() {
        KeyInput.reset();
    }

    /**
     * index is a bit mask, not a bit number: 4 tests bit 2, and a mask with several bits returns
     * true if any of them is set.
     */
    public static boolean isFlagSet(final byte index) {
        if ((GameData.optionFlags & index) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Expected layout: an int count followed by that many UTF strings for help, then an int count
     * and UTF strings for about. On an error the trace is printed, and the arrays keep whatever
     * was read.
     */
    private void loadHelp() {
        final DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/help_about.bin"));
        try {
            final int helpCount = stream.readInt();
            helpAbout = new String[helpCount];
            for (int i = 0; i < helpCount; i++) {
                helpAbout[i] = stream.readUTF();
            }
            final int aboutCount = stream.readInt();
            aboutLines = new String[aboutCount];
            for (int i = 0; i < aboutCount; i++) {
                aboutLines[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int getLoadStep() {
        return loadStep;
    }

    /**
     * Does the work for a few step values and otherwise only counts, returning the new loadStep;
     * the loading case in paint finishes at 100. Step 1 frees the previous stage, 15 loads the
     * map, 25 lists the new stage's sprites, 59 loads them, and 80 loads the stage's cutscene,
     * data and map tables.
     */
    static int runLoadStep() {
        if (loadStep == 1) {
            release(false);

            // mapSelect still names the previous stage here, since step 25 sets it later. On the
            // first load it is -1, which skips the release.
            if (mapSelect != -1) {
                final int selected = mapSelect;
                int[] indexes;
                if (selected == -1) {
                    indexes = null;
                } else {
                    final long[] used = new long[GameData.spriteCount / 64 + 1];
                    for (int i = GameData.stageSprites[selected].length - 1; i >= 0; i--) {
                        final short sprite = GameData.stageSprites[selected][i];
                        // One bit per sprite in 64-bit words: sprite 70 sets bit 6 of word 1.
                        used[sprite / 64] |= 1L << sprite % 64;
                    }
                    final int[] found = new int[GameData.spriteCount];
                    int count = 0;
                    for (int i = 0; i < GameData.spriteCount; i++) {
                        if ((used[i / 64] & 1L << i % 64) != 0L) {
                            found[count] = i;
                            count++;
                        }
                    }
                    indexes = new int[count];
                    System.arraycopy(found, 0, indexes, 0, count);
                }
                mapIndexes = indexes;

                final Sprite[] sprites = GameData.sprites;
                final Animation[] animations = GameData.animations;
                final long[] marked = new long[animations.length / 64 + 1];
                for (int i = 0; i < indexes.length; i++) {
                    if (sprites[indexes[i]] != null) {
                        // Each released sprite first marks the animations it uses, and those
                        // animations are released afterwards.
                        sprites[indexes[i]].markAnimations(marked);
                        sprites[indexes[i]].release();
                    }
                }
                for (int i = 0; i < animations.length; i++) {
                    if ((marked[i / 64] & 1L << i % 64) != 0L) {
                        animations[i].release();
                    }
                }
            }
        } else if (loadStep == 15) {
            final ResourceLoader loader = ResourceLoader.getInstance();

            // Loads the stage from /bin/map.bin, and MapLoader is then built on that loader.
            loader.loadMap(stage, "/bin/map.bin");

            GameCanvas.mapLoader = new MapLoader(loader);
        } else if (loadStep == 25) {
            final int stage = GameCanvas.stage;
            mapSelect = stage;
            final long[] used = new long[GameData.spriteCount / 64 + 1];
            for (int i = 0; i < used.length; i++) {
                used[i] = 0L;
            }

            // Same bit set as step 1, counted first to size the index array and then filled in
            // ascending sprite order.
            for (int i = GameData.stageSprites[stage].length - 1; i >= 0; i--) {
                final short sprite = GameData.stageSprites[stage][i];
                used[sprite / 64] |= 1L << sprite % 64;
            }
            int count = 0;
            for (int i = 0; i < GameData.spriteCount; i++) {
                if ((used[i / 64] & 1L << i % 64) != 0L) {
                    count++;
                }
            }
            final int[] indexes = new int[count];
            int j = 0;
            for (int i = 0; i < GameData.spriteCount; i++) {
                if ((used[i / 64] & 1L << i % 64) != 0L) {
                    indexes[j] = i;
                    j++;
                }
            }
            visibleIndexes = indexes;
        } else if (loadStep == 59) {
            // Loads only the sprites listed at step 25 into the shared tables.
            Sprite.loadAll("/bin/animation.bin", visibleIndexes, GameData.sprites, GameData.animations);

            Sprite.animations = GameData.animations;
            loadStep = 59;
        } else if (loadStep == 80) {
            Cutscene.loadStage(GameCanvas.stage);
            gameData.loadStage(GameCanvas.stage);
            MapLoader.loadStage(GameCanvas.stage);
        }

        // Incremented after the step's work.
        return ++loadStep;
    }
}
