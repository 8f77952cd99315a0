package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The per-actor animation player: plays one action of a shared Sprite bank step by step.
 * State bits: 4 = the action reached its end (sticky), 8 = hold the last step instead of looping.
 */
public class Animation {

    /** State bit: the last step of the action has used its ticks. */
    private static final int FINISHED = 4;
    /** State bit: stay on the last step at the end instead of wrapping to step 0. */
    private static final int HOLD = 8;

    /** Body l,t,r,b | attack l,t,r,b | extra pair of the current step, in the current facing. */
    public final short[] boxes = new short[10];
    /** The current step of the action. */
    public int frameIndex;
    /** Ticks spent on the current step; 0 on the tick the step is entered. */
    public int frameDelay;
    /** Stored for callers; nothing reads it. */
    public int frame;
    /** Stored for callers; nothing reads it. */
    public int linkFrame;
    /** A counter kept by callers; reset when an action starts. */
    public int time;

    private Sprite sprite;
    private int x, y;
    private int action = -1;
    private int state;
    private int facing = 1;
    private final byte[] motion = new byte[4];

    /** A player with no action yet, its origin at world pixel (x, y). */
    public Animation(final Sprite sprite, final int x, final int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /** A player that starts the given action, its origin at (x, y). */
    public Animation(final Sprite sprite, final int x, final int y, final int action) {
        this(sprite, x, y);
        start(action);
    }

    /** Starts an action, unless it is the same action and still running. */
    public void setAction(final int action) {
        if (action != this.action || (state & FINISHED) != 0) {
            start(action);
        }
    }

    /** Restarts the player on the given action from its first step. */
    private void start(final int action) {
        this.action = action;
        frameIndex = 0;
        frameDelay = 0;
        time = 0;
        linkFrame = 0;
        frame = 0;
        state &= ~FINISHED;
        loadBoxes();
    }

    /** Sets the loop mode, then starts the action as setAction does. */
    public void play(final int action, final int loopMode) {
        setLoopMode(loopMode);
        setAction(action);
    }

    /** One tick: counts the current step's ticks and moves on, wraps or holds at the end. */
    public void nextFrame() {
        final int count = sprite == null ? 0 : sprite.stepCount(action);
        if (count == 0) {
            state |= FINISHED;
            return;
        }
        if (frameIndex < 0 || frameIndex >= count) {
            frameIndex = 0;
            frameDelay = 0;
            loadBoxes();
        }
        frameDelay++;
        if (frameDelay < sprite.step(action, frameIndex)[6]) {
            return;
        }
        if (frameIndex + 1 < count) {
            frameIndex++;
            frameDelay = 0;
            loadBoxes();
            return;
        }
        state |= FINISHED;
        if ((state & HOLD) == 0) {
            frameIndex = 0;
            frameDelay = 0;
            loadBoxes();
        }
    }

    /** Copies the current step's boxes in, mirrored when facing left; all 0 without a step. */
    private void loadBoxes() {
        final short[] s = sprite == null ? null : sprite.step(action, frameIndex);
        if (s == null) {
            for (int i = 0; i < 10; i++) {
                boxes[i] = 0;
            }
            return;
        }
        System.arraycopy(s, 7, boxes, 0, 10);
        if (facing < 0) {
            boxes[0] = (short) -s[9];
            boxes[2] = (short) -s[7];
            boxes[4] = (short) -s[13];
            boxes[6] = (short) -s[11];
            boxes[8] = (short) -s[15];
            boxes[9] = (short) -s[16];
        }
    }

    /** Overwrites one box value. */
    public void setBox(final int index, final int value) {
        boxes[index] = (short) value;
    }

    /** Returns {vx, vy, ax, ay} of the current action for facing right; zeros if none. */
    public byte[] getMotion() {
        for (int i = 0; i < 4; i++) {
            motion[i] = 0;
        }
        if (sprite != null && sprite.motion != null && action >= 0 && action < sprite.motion.length) {
            System.arraycopy(sprite.motion[action], 0, motion, 0, 4);
        }
        return motion;
    }

    /** Returns one value of a step record, or 0 when the action or step does not exist. */
    private int lookup(final int action, final int step, final int field) {
        final short[] s = sprite == null ? null : sprite.step(action, step);
        return s == null ? 0 : s[field];
    }

    /** The action the victim switches to when hit on this step. */
    public int getLinkAction(final int action, final int step) {
        return lookup(action, step, 19);
    }

    /** The link frame value of this step. */
    public int getLinkFrame(final int action, final int step) {
        return lookup(action, step, 20);
    }

    /** The push in pixels of this step. */
    public int getLinkShift(final int action, final int step) {
        return lookup(action, step, 21);
    }

    /** The hit kind of this step. */
    public int getFrameKind(final int action, final int step) {
        return lookup(action, step, 17);
    }

    /** True when this step carries link data. */
    public boolean isLinkFrame(final int action, final int step) {
        return lookup(action, step, 18) != 0;
    }

    /** True when any of the mask's state bits is set. */
    public boolean checkState(final int mask) {
        return (state & mask) != 0;
    }

    /** Sets state bits. */
    public void addFlag(final int mask) {
        state |= mask;
    }

    /** Clears state bits. */
    public void resetState(final int mask) {
        state &= ~mask;
    }

    /** Loop mode 1 loops (clears HOLD); any other mode holds the last step. */
    public void setLoopMode(final int mode) {
        if (mode == 1) {
            state &= ~HOLD;
        } else {
            state |= HOLD;
        }
    }

    /** Sets the facing (negative = left, positive = right); the boxes are recomputed only on a change. */
    public void setFacing(final int facing) {
        if (facing == 0) {
            return;
        }
        final int f = facing < 0 ? -1 : 1;
        if (f != this.facing) {
            this.facing = f;
            loadBoxes();
        }
    }

    /** Sets the pixel position of the origin. */
    public void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /** Sets the caller's counter. */
    public void setTime(final int value) {
        time = value;
    }

    /** Draws the current step with x, y taken as screen pixels. Does not tick. */
    public void draw(final Graphics g) {
        drawAt(g, x, y);
    }

    /**
     * Draws the current step with x, y as world pixels; origin is the view's {left, top}, or
     * null for Camera.left/Camera.top. Does not tick.
     */
    public void draw(final Graphics g, final int[] origin) {
        if (origin == null) {
            drawAt(g, x - Camera.left, y - Camera.top);
        } else {
            drawAt(g, x - origin[0], y - origin[1]);
        }
    }

    /** Draws the current step with its origin at screen pixel (px, py). */
    private void drawAt(final Graphics g, final int px, final int py) {
        final short[] s = sprite == null ? null : sprite.step(action, frameIndex);
        if (s == null) {
            return;
        }
        final int w = s[2];
        final int h = s[3];
        if (w <= 0 || h <= 0) {
            return;
        }
        final int dx = facing < 0 ? px - s[4] - w : px + s[4];
        final int dy = py + s[5];
        final Image img = sprite.image;
        if (img != null && s[0] >= 0 && s[1] >= 0
                && s[0] + w <= img.getWidth() && s[1] + h <= img.getHeight()) {
            // 2 is TRANS_MIRROR.
            g.drawRegion(img, s[0], s[1], w, h, facing < 0 ? 2 : 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(sprite.color);
            g.fillRect(dx, dy, w, h);
        }
    }

    /** Drops the references; the Sprite is shared and is not released. */
    public void release() {
        sprite = null;
        action = -1;
    }
}
