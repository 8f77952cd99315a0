package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The per-actor animation player.
 */
public class Animation {

    public final short[] boxes = new short[10];
    public int frameIndex;
    public int frameDelay;
    public int frame;
    public int linkFrame;
    public int time;

    public Animation(final Sprite sprite, final int x, final int y) { }

    public Animation(final Sprite sprite, final int x, final int y, final int action) { }

    public void setAction(final int action) { }

    public void play(final int action, final int loopMode) { }

    public void nextFrame() { }

    public void setBox(final int index, final int value) { }

    public byte[] getMotion() { return new byte[4]; }

    public int getLinkAction(final int action, final int step) { return 0; }

    public int getLinkFrame(final int action, final int step) { return 0; }

    public int getLinkShift(final int action, final int step) { return 0; }

    public int getFrameKind(final int action, final int step) { return 0; }

    public boolean isLinkFrame(final int action, final int step) { return false; }

    public boolean checkState(final int mask) { return false; }

    public void addFlag(final int mask) { }

    public void resetState(final int mask) { }

    public void setLoopMode(final int mode) { }

    public void setFacing(final int facing) { }

    public void setPosition(final int x, final int y) { }

    public void setTime(final int value) { }

    public void draw(final Graphics g) { }

    public void draw(final Graphics g, final int[] origin) { }

    public void release() { }
}
