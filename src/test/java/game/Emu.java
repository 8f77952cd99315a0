package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import unnamed.Actor;
import unnamed.Effects;

/**
 * Starts the MIDlet in MicroEmulator's headless host with a 208 x 208 screen and drives it
 * through key events while its own frame loop runs. Each test class runs in a JVM of its own.
 */
final class Emu {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, POUND = 35;

    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    static synchronized GameCanvas start() {
        if (canvas == null) {
            new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--appclassloader", "system", "--device",
                            "org/microemu/device/resizable/device.xml", "--resizableDevice", "208", "208", "game.CMIDlet"});
                }
            }).start();
            waitFor(new Condition() {
                public boolean holds() {
                    return CMIDlet.instance != null && Display.getDisplay(CMIDlet.instance).getCurrent() instanceof GameCanvas;
                }
            }, 20000);
            canvas = (GameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
        }
        return canvas;
    }

    /** Waits until the condition holds; false on timeout. */
    static boolean waitFor(final Condition c, final int millis) {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            sleep(10);
        }
        return c.holds();
    }

    static boolean waitState(final int state, final int millis) {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == state;
            }
        }, millis);
    }

    static void sleep(final int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** About n frames of the 60 ms loop. */
    static void frames(final int n) {
        sleep(n * 65);
    }

    static void down(final int keyCode) {
        canvas.keyPressed(keyCode);
    }

    static void up(final int keyCode) {
        canvas.keyReleased(keyCode);
    }

    /** One press and release, each held for a few frames so the frame loop sees both. */
    static void press(final int keyCode) {
        down(keyCode);
        frames(2);
        up(keyCode);
        frames(2);
    }

    static void hold(final int keyCode, final int n) {
        down(keyCode);
        frames(n);
        up(keyCode);
        frames(1);
    }

    /** A private static of GameCanvas. */
    static Object field(final String name) {
        try {
            final Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Back to the main menu from any screen, through the pause menu and its prompt. */
    static void toMenu() {
        start();
        for (int i = 0; i < 60 && !waitState(2, 300); i++) {
            switch (GameCanvas.screenState) {
                case 4:
                case 7:
                    press(SOFT_RIGHT);
                    waitState(7, 1000);
                    press(UP);
                    press(FIRE);
                    break;
                case 31:
                    press(FIRE);
                    break;
                case 9:
                case 10:
                case 23:
                case 32:
                    press(SOFT_RIGHT);
                    break;
                case 15:
                case 16:
                case 18:
                    press(FIRE);
                    break;
                default:
                    break;
            }
        }
    }

    /** Main menu item `item`, chosen with the keys. */
    static void choose(final int item) {
        toMenu();
        if (!waitState(2, 20000)) {
            throw new AssertionError("not in the main menu but in state " + GameCanvas.screenState);
        }
        for (int i = 0; i < 6 && ((Integer) field("menuCursor")).intValue() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** New game from the main menu, confirming the delete prompt when a save exists. */
    static void newGame() {
        choose(0);
        if (GameCanvas.screenState == 2) {
            press(FIRE);
        }
        waitState(4, 20000);
        frames(3);
    }

    /** Moves the hero to (x, y) pixels and lets the camera and the actors around catch up. */
    static void teleport(final int x, final int y) {
        GameCanvas.hero.setPosition(x, y);
        frames(12);
    }

    /** True when a ray (effect kind 1) of the colour, starting near x, is shown reaching past pastX. */
    static boolean ray(final int color, final int x, final int pastX) {
        final Object[] pool = Effects.pool == null ? new Object[0] : Effects.pool.toArray();
        for (int i = 0; i < pool.length; i++) {
            final int[] e = (int[]) pool[i];
            if (e[0] == 1 && e[1] == color && Math.abs(e[2] - x) < 16 && (e[4] - pastX) * (pastX - x) > 0) {
                return true;
            }
        }
        return false;
    }

    /** The live actor loaded from level row `row`, or null. */
    static Actor actor(final int row) {
        final short[] index = GameCanvas.slotToIndex;
        return index == null || index[row] < 0 ? null : GameCanvas.actors[index[row]];
    }
}
