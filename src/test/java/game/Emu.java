package game;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host, with a 208 x 208 screen,
 * and drives it through key events while its own frame loop runs.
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

    static void frames(final int n) {
        sleep(n * 65);
    }

    /** One press and release, each held for a few frames so the frame loop sees both. */
    static void press(final int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(2);
    }

    static void hold(final int keyCode, final int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    /** From any screen to the main menu, through the pause menu when playing. */
    static void toMenu() {
        start();
        for (int i = 0; i < 40 && GameCanvas.screenState != 2; i++) {
            switch (GameCanvas.screenState) {
                case 4:
                    press(SOFT_RIGHT);
                    break;
                case 7:
                    press(UP);
                    press(UP);
                    press(FIRE);
                    break;
                case 31:
                case 23:
                    press(SOFT_RIGHT);
                    break;
                default:
                    press(FIRE);
                    break;
            }
        }
    }

    /** Main menu item 0, confirming the delete prompt when a save exists, into play on stage 0. */
    static void newGame() {
        toMenu();
        while (GameCanvas.menuItemsCursor() != 0) {
            press(UP);
        }
        press(FIRE);
        if (GameCanvas.screenState == 2) {
            press(FIRE);
        }
        waitState(4, 20000);
    }
}
