package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import game.Assets;

/**
 * Screen size and the screens around play: logos, exit screen, the more-games item and the
 * purchase prompt.
 */
public final class Screen {

    /** Screen size in pixels (208 x 208). */
    public static int width, height;
    /** Width of one character of the plain font (a CJK character). */
    public static int charWidth = 12;
    /** busy: the billing service is being asked; done: the current screen has finished; confirmed: the full game is paid. */
    public static boolean busy, done, confirmed;
    /** 2 = the purchase gate is on. */
    public static int mode = 2;
    /** The billing service the purchase prompt asks; the stand-in always answers unpaid. */
    public static billing.BillingService billing = new billing.BillingService();

    /** Frames each logo and the exit screen show. */
    private static final int SHOW_FRAMES = 15;
    private static final String[] LOGOS = {"logo_1", "logo_2", "logo_3"};

    private static boolean keyPending;
    private static int logoIndex, logoTicks, exitTicks;
    /** Purchase prompt: 0 asking, 1 showing the failure message; shotTicks counts its frames. */
    private static int shotPhase, shotTicks;

    /** Sets the screen size and the width of one plain-font character. */
    public Screen(final int w, final int h) {
        width = w;
        height = h;
        charWidth = Layout.plainFont.charWidth('\u4e2d');
    }

    /** The MIDlet and flags of a platform's screen service; this host needs none of them. */
    public void configure(final boolean a, final boolean b, final boolean c, final MIDlet midlet) {
    }

    /** The soft key codes of a platform's screen service; KeyInput maps this host's keys itself. */
    public static void setSoftKeys(final int a, final int b, final int c, final int d) {
    }

    /** One logo frame: each logo shows SHOW_FRAMES frames or until a key; after the last, done. */
    public static void updateLogo() {
        if (logoIndex >= LOGOS.length) {
            return;
        }
        if (keyPending || ++logoTicks >= SHOW_FRAMES) {
            keyPending = false;
            logoTicks = 0;
            if (++logoIndex >= LOGOS.length) {
                done = true;
            }
        }
    }

    /** Draws the current logo centred on black. */
    public static void drawLogo(final Graphics g) {
        clear(g);
        if (logoIndex < LOGOS.length) {
            final Image logo = Assets.loadImage(LOGOS[logoIndex]);
            if (logo != null) {
                g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /** True while the exit screen shows (SHOW_FRAMES frames), then false. */
    public static boolean updateExit() {
        return ++exitTicks <= SHOW_FRAMES;
    }

    /** Draws the exit screen: a thank-you line on black. */
    public static void drawExit(final Graphics g) {
        clear(g);
        Assets.drawString(g, "谢谢使用", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER, 0xFFFFFF, -1);
    }

    /** Keeps the more-games item (index 2) hidden: no such service exists here. */
    public static String[] filterMenu(final String[] items) {
        if (items.length > 2) {
            items[2] = null;
        }
        return items;
    }

    /** The more-games item opens nothing; the game keeps running. */
    public static boolean openMore() {
        return true;
    }

    /** Records a key press, which skips the current logo. */
    public static void onKey(final int keyCode) {
        keyPending = true;
    }

    /** Opens the purchase prompt. */
    public static void startScreenShot() {
        done = false;
        busy = false;
        shotPhase = 0;
        shotTicks = 0;
        KeyInput.reset();
    }

    /**
     * One prompt frame: confirm asks the billing service (paid sets confirmed and ends the prompt;
     * unpaid shows a short failure message, then ends it); back ends it unconfirmed.
     */
    public static void updateShot() {
        if (done) {
            return;
        }
        if (shotPhase == 1) {
            if (++shotTicks >= SHOW_FRAMES) {
                done = true;
            }
            return;
        }
        if (KeyInput.isKeyPressed(20480)) {
            KeyInput.reset();
            busy = true;
            final boolean paid = billing.purchase("full_game");
            busy = false;
            if (paid) {
                confirmed = true;
                done = true;
            } else {
                shotPhase = 1;
                shotTicks = 0;
            }
        } else if (KeyInput.isKeyPressed(8192)) {
            KeyInput.reset();
            done = true;
        }
    }

    /** Draws the purchase prompt, or the failure message after an unpaid answer. */
    public static void drawShot(final Graphics g) {
        clear(g);
        if (shotPhase == 1) {
            Assets.drawMessage(g, "购买失败", null, null, 0xFFFFFF, 0);
        } else {
            Assets.drawMessage(g, "购买完整版继续游戏?", Layout.labels[0], Layout.labels[1], 0xFFFFFF, 0);
        }
    }

    /** Fills the whole screen black. */
    private static void clear(final Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }
}
