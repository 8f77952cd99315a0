package unnamed;

/**
 * The player's character: level actor 0, kept across stages.
 */
public class Hero extends Actor {

    public static int totalScore;
    public static int[] counters = new int[7];

    public boolean linked;
    public int linkedType = -1;
    public boolean linkedFlag;
    public int linkLength, linkRest;
    public int linkX, linkY;
    public int swingLength = 64;
    public boolean ropeHidden = true;
    public int queuedType = -1;

    public int carrySpeed;

    public boolean inZone;
    public int zoneY, zoneLeft, zoneRight;
    public boolean blocked;
    public int rangeX, rangeY, rangeLimit, rangeDir;

    public void setAction(final int phase, final int step, final boolean force) { }

    public boolean follow(final Actor m) { return true; }

    public void advanceSwing() { }

    public void init() { super.reset(); }

    public void reset() { }

    public void respawn() { }
}
