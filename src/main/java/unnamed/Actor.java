/*
 * Holds one game object's state: a fixed-point position (pixels times 256) and velocity, a link to
 * its data row in GameData.actorData, flag bits, stats and timers, and an Animation that supplies
 * bounding boxes, motion and link-frame data. load claims a slot and reads the row, and reset then
 * brings the actor into play. Each frame, update runs scripts, pending link damage, path movement
 * and frame-driven shifts, while applyPhysics sweeps the main box through the tile grid, settles
 * it onto floors and calls collideTiles to fill the contact booleans. Link frames pass attack data
 * to overlapping actors through applyLink, and the receiver's next update applies it through
 * takeDamage. The static boxA and boxB scratch arrays are shared by all actors, so a box result
 * must be used before the next box query.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.Assets;

// ================================================================
// ACTOR CLASS
// ================================================================
public class Actor implements GameConstants {

    /**
     * When false, takeDamage also adds flag 0x100000 after any accepted change, even one that
     * leaves HP above zero.
     */
    public boolean visible = false;
    int flagsCache;

    public static Actor primary;
    public static Actor secondary;

    // --- Animation ---
    public Animation animation;

    // --- Identity ---
    public int actorId;             // slot in the actor list (-1 = free)
    /**
     * Index into GameData.actorOffsets: readAttr, setAttr and remove use it to find this actor's
     * row. A negative value makes readAttr fall back to parentSlot and makes setAttr a no-op.
     */
    public int typeId;              // data row of this actor (-1 = none)
    /**
     * Index into the per-type tables GameData.speeds, bankIds, typeFlags and templateTypes;
     * findNearestActor lets -1 pass its type-flag filter.
     */
    public int typeIndex;
    /**
     * Read from attribute 5 on load. A negative value makes triggerScript return at once, which is
     * how spawnAt keeps copies from running scripts.
     */
    public int spawnState;
    /**
     * Row that readAttr uses when typeId is negative; reset puts it back to -1, which makes
     * readAttr return 0 for every attribute.
     */
    private int parentSlot = -1;

    // --- Position / Velocity (fixed-point, x256) ---
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int velX;
    public int velY;
    /**
     * Added to velX after each move in applyPhysics and stepPosition. setAnimation loads it from
     * the animation's motion bytes and negates it when the actor faces left.
     */
    private int accelX;
    public int accelY;
    /**
     * Restored from GameData.speeds[typeIndex] by every reset.
     */
    public int moveSpeed;
    public int subState;
    /**
     * Sprite bank index into GameData.sprites; with -1, reset creates no animation and later
     * animation calls find it null.
     */
    public int bankId;
    /**
     * Current action handed to Animation.setAction and to the per-frame link lookups getLinkFrame,
     * getLinkShift and getKind.
     */
    public int animId;
    /** Draw order: drawSprites draws actors with depth >= 0, larger depths on top. */
    public int depth;
    /**
     * takeDamage accepts nothing while this is positive; decrementCooldown lowers it by one per
     * call and stops at 0.
     */
    public int hitCooldown;
    public boolean flagged;

    /**
     * Shared [left, top, right, bottom] scratch buffers for the box tests in this class. Any call
     * that reads boxes overwrites them, so one actor's query can change another's pending result.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];

    // --- State ---
    public int stateFlags;
    /**
     * Zeroed by reset and by every sub-state change.
     */
    public int actionTimer;
    public boolean knockback;
    /**
     * Remaining knockback distance per axis in fixed-point; updateTimers subtracts the current
     * speed on that axis and ends knockback once both reach 0.
     */
    public int stunTimerX;
    public int stunTimerY;
    /**
     * While true, updateRespawn runs its delay, revive animation and flash sequence.
     */
    public boolean respawning;
    /**
     * updateRespawn plays reviveAnimId once the delay ends, and when deathAnimAfter is set it
     * finishes on deathAnimId instead of replaying animId.
     */
    public int deathAnimId;
    public int reviveAnimId;
    /**
     * Frames left before the revive animation; updateRespawn sets it to -1 once that animation has
     * started, so it starts only once.
     */
    public int delayTimer;
    public int flashCount;
    public boolean deathAnimAfter;
    /**
     * Set by applyPhysics when its tile sweep heads down (stepY 1); collideTiles reads it to let
     * tile type 17 count as ground only while descending.
     */
    public boolean movingDown;
    /**
     * Indices used here: 1 HP and 2 max HP, 3 and 4 a second pool and its cap, 5 added to link
     * damage and used for score, 6 a level stat, 7 progress checked against 15 by levelUp, 19
     * level, 25/26 last sub-state change, 27 to 32 path control.
     */
    public short[] stats = new short[39];
    public int[] timers = new int[23];
    /**
     * Set by reset; while it is false, update stops early during path movement.
     */
    boolean started;
    public int prevSubState;
    /**
     * reset sets -1; tryRelease refuses to free the slot while this is non-negative and
     * GameCanvas.cameraTarget is set.
     */
    public int targetSlot;
    public byte[][] attackBoxes;
    public byte[][] bodyBoxes;
    public short spawnParam;
    public short extraFlags = 0;
    public byte[] frameData;
    /**
     * triggerScript returns this after Cutscene.trigger, and update then stops for the frame.
     */
    public boolean removed;

    // --- Camera input ---
    public static int cameraBits;
    /**
     * Fallback for each input byte of cameraBits that is zero this frame.
     */
    public int savedInput;
    /**
     * Camera target used by the lock modes 0x02000000, 0x04000000 and 0x08000000 in updateCamera.
     */
    public static int lockedX;
    public static int lockedY;
    /**
     * Kept between calls, so the camera modes that skip the recompute reuse the last vertical
     * target.
     */
    private int cameraY;

    // --- Physics ---
    private int moveDeltaX;         // step dx in fixed-point
    private int moveDeltaY;         // step dy in fixed-point
    /**
     * Working boxes for applyPhysics: boxCurrent is the box before the sweep, tmpBox the swept
     * probe, and prevBox and lastBox are integer copies of both taken after the sweep.
     */
    private short[] boxCurrent;
    /**
     * Optional clamp for the swept leading edges. resetLimits restores the full short range, and
     * applyPhysics resets the limits after one use while limitsActive is true.
     */
    private short[] boxLimits;
    private boolean limitsActive;
    /**
     * In applyPhysics, bit 0x1000000 turns on tile collision, bit 0x01 adds a downward probe when
     * velY is 0, and bit 0x20 keeps position and velocity from advancing.
     */
    public int moveMode;
    /**
     * Extra horizontal step added to velX for one applyPhysics call and then cleared. update puts
     * link and frame shifts here for actors whose type has flag 8, so the shift passes through
     * tile collision.
     */
    public int pendingX;
    private int pendingY;
    /**
     * Result bits of the last applyPhysics: 0x01 probe used, 4 horizontal stop, 8 vertical stop or
     * floor snap, 0x40 or 0x80 sloped floor side taken from TileInfo.flags, and 0x100 the tile
     * group that uses a half slope.
     */
    private int collisionFlags;
    private int[] lastBox;
    private int[] prevBox;
    private short[] tmpBox;

    // --- Tilemap collision results ---
    public boolean blockedFront;
    public boolean wallAhead;
    public boolean wallBehind;
    public boolean blockedTop;
    public boolean onGround;
    /**
     * Set by the applyPhysics floor snap and by collideTiles on tile type 10 or a descending type
     * 17; only the start of applyPhysics's collision branch clears it.
     */
    public boolean ledgeEdge;
    public boolean groundAhead;
    public boolean groundBehind;
    boolean slopeLeft;
    /**
     * Fixed-point point of the last special tile that collideTiles found, either a slope corner or
     * a type 2 tile.
     */
    int tilePosX;
    int tilePosY;
    public boolean slopeRight;
    public boolean spikeHit;
    private int slopeDir;

    /**
     * Sets of tile ids, as bit masks: tileFlagsAt tests 1 << tileId against them to build its
     * 0x200, 8 and 4 result bits.
     */
    private static int flagSlope = 131072;
    private static int flagSolid = 101504;
    private static int flagGround = 101376;
    /**
     * Indexed by box edge (0 left, 1 top, 2 right, 3 bottom). A hit in tile column or row c moves
     * that edge to ((c + signX) << 4) + signY. A right edge hitting column 5 stops at 79, and a
     * left edge hitting column 5 stops at 96.
     */
    private static final short[] signX = {1, 1, 0, 0};
    private static final short[] signY = {0, 0, -1, -1};

    /**
     * Five link values written by applyLink and consumed by update while flag 0x800000 is set:
     * action, link frame, signed shift, damage and facing.
     */
    private int[] pendingValues;
    /**
     * Direction of the last applied link. setAnimation resets it to 0, and frame shifts then
     * follow the actor's own facing.
     */
    private int linkFacing;
    boolean pendingApplied;
    /**
     * updateLinked sets the touching side to 10 and the others to -1; only blockUp and blockDown
     * feed back into blockedTop and onGround.
     */
    private byte blockLeft;
    private byte blockUp;
    private byte blockRight;
    private byte blockDown;
    /**
     * Result of collisionMask that follow stores when it takes a lock. updateLinked reads bits 1,
     * 2, 4 and 8 to choose the side to snap to.
     */
    public int collideMask;
    /**
     * Actor this one is locked onto; follow sets and clears it, updateLinked snaps to it, and
     * releaseTarget drops it.
     */
    public Actor target;
    public boolean aiEnabled;
    /**
     * One row per path segment, built by startPath and advanced by update.
     */
    private short[][] pathPoints;
    /**
     * Completed passes of a path with a finite repeat limit in stats[30].
     */
    private int loopCount;

    public static final byte[] defaultBoxes = {2, 3, 8, 9, 7};

    // Each entry = String[] where [0]=text, [1]=frames shown, [2]=type
    Vector messages;
    private int bubbleId;
    private Animation bubbleAnim;
    /**
     * Length of spawnIds.
     */
    private static byte maxSpawnIds = 5;
    public int[] spawnIds;
    /**
     * HP threshold shared by all actors; spawnOnLowHealth fires once HP is at or below it.
     */
    public static short spawnHealth;
    public short rangeMinX;
    public short rangeMinY;
    public short rangeMaxX;
    public short rangeMaxY;
    /**
     * Only actors with this set receive link data from interactWithActors.
     */
    public boolean canAim;
    public boolean aimReady;
    private int tickCount;
    /**
     * Fixed-point stop point of the last traceLine; aimAt draws its beam to it.
     */
    private int lastTraceX;
    private int lastTraceY;

    /**
     * Allocates the per-actor buffers. spawnIds starts as zeros, so spawnOnLowHealth treats id 0
     * as a real spawn until the entry is set to -1.
     */
    public Actor() {
        boxCurrent = new short[4];
        boxLimits = new short[4];
        lastBox = new int[4];
        prevBox = new int[4];
        tmpBox = new short[4];
        pendingValues = new int[5];
        aiEnabled = true;
        loopCount = 0;
        messages = new Vector();
        bubbleId = -1;
        spawnIds = new int[maxSpawnIds];
        canAim = false;
        tickCount = 0;
    }

    /** Reset runtime state and create the animation if needed. */
    public void reset() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        hitCooldown = 0;
        moveSpeed = GameData.speeds[typeIndex];
        actionTimer = 0;
        // Setting this flag before setAnimation makes that call load velocity and acceleration
        // from the animation's motion bytes.
        addFlags(0x40400000);
        prevX = posX;
        prevY = posY;
        flagged = false;
        parentSlot = -1;
        knockback = false;
        respawning = false;
        movingDown = false;
        pendingApplied = false;
        // The animation survives later resets; it is created only when none exists, at the current
        // pixel position.
        if (animation == null && bankId != -1) {
            animation = new Animation(GameData.sprites[bankId], posX >> 8, posY >> 8);
        }
        for (int i = 0; i < timers.length; i++) {
            timers[i] = 0;
        }
        targetSlot = -1;
        target = null;
        messages.removeAllElements();
        setAnimation(animId);
        Cutscene.clearScriptMarks(this);
        addFlags(0x40080000);
        started = true;
        update();
    }

    /**
     * Frees the slot id only when the actor holds a slot, is not holding a target slot while the
     * camera has a target, and lacks flag 0x100. Returns whether the slot was freed.
     */
    public final boolean tryRelease() {
        if (actorId < 0) return false;
        if (GameCanvas.cameraTarget >= 0 && targetSlot >= 0) return false;
        if (hasFlag(0x80000100)) return false;
        actorId = -1;
        return true;
    }

    // ================================================================
    // ACTOR READ FROM DATA ROW
    // ================================================================

    /** Read actor data from its data row. */
    public final boolean load(int slot, int rowId, boolean skipActiveCheck) {
        if (actorId >= 0) return false;  // already in use
        typeId = rowId;

        if (typeId >= 0) {
            stateFlags = readAttr(2);
            if (!skipActiveCheck && hasFlag(0x80000002)) {
                return false;
            }

            typeIndex = readAttr(0);
            // Row positions are pixels; shifting by 8 gives fixed-point, so 100 becomes 25600.
            posX = readAttr(8) << 8;
            posY = readAttr(9) << 8;
            spawnState = readAttr(5);
            bankId = GameData.bankIds[typeIndex];
            animId = readAttr(7);
            subState = readAttr(3);
        } else {
            stateFlags = 0x8000000C;
        }

        actorId = slot;
        return true;
    }

    /** Free target references, close animation. */
    public final void releaseTarget() {
        if (target != null) {
            target = null;
        }
        // The hero's lock on this actor is dropped too, so follow and updateLinked do not keep
        // reading it.
        if (GameCanvas.hero.target == this) {
            GameCanvas.hero.target = null;
        }
        if (animation != null) {
            animation.release();
            animation = null;
        }
    }

    /** Force-remove actor: set flags, write them back, free the slot. */
    public final void remove(boolean removeToolOnly) {
        if (actorId < 0) return;

        addFlags(0x80000080);
        clearFlags(0x80000100);
        addFlags(0x80000002);
        velX = 0;

        if (typeId >= 0) {
            // Only the low byte and bits 0x30000000 of the flags are written back to the row.
            setAttr((short) 2, stateFlags & 0x300000FF);
        }

        int slot = actorId;
        // The successor is read before removeActor runs. If the slot walk currently points at this
        // slot, iterNext is moved to that successor so the walk continues past it.
        int nextSlot = GameCanvas.nextSlot[slot];
        Actor removed = GameCanvas.removeActor(actorId);

        if (removed != null) {
            releaseTarget();

            // Update global iteration cursor if we were the current one
            if (GameCanvas.iterNext == slot) {
                GameCanvas.iterNext = nextSlot;
            }
        }

        setAttr((short) 2, stateFlags & 0x300000FF);
    }

    // ================================================================
    // DATA ROW / FLAG HELPERS
    // ================================================================

    /** Write a short value to this actor's data row at the given attr offset. */
    public final void setAttr(short attrIdx, int value) {
        if (typeId < 0) return;
        int rowStart = typeId >= 0 ? GameData.actorOffsets[typeId] : 0;
        GameData.actorData[(attrIdx & 0xFF) + rowStart] = (short) value;
    }

    /** Write a short value to a specific actor's data row. */
    public static void setAttrAt(int slot, short attrIdx, int value) {
        if (slot < 0) return;
        int rowStart = slot >= 0 ? GameData.actorOffsets[slot] : 0;
        GameData.actorData[(attrIdx & 0xFF) + rowStart] = (short) value;
    }

    /** Check if this actor has all the given flag bit(s). */
    public final boolean hasFlag(int flagMask) {
        int cleared = flagMask & 0x3FFFFFFF;
        return (stateFlags & cleared) == cleared;
    }

    /** Check if the data row at the given slot has flag bit 7 set. */
    public static boolean rowHasFlag(int slot, int flagMask) {
        return (GameData.actorData[2 + GameData.actorOffsets[slot]] & 128) == 128;
    }

    /** Set facing direction (negative = left, positive = right, 0 = no change). */
    public final void setFacing(int dir) {
        if (dir < 0) {
            addFlags(0x80000001);
            if (animation != null) {
                animation.setFacing(-1);
                return;
            }
        } else if (dir > 0) {
            clearFlags(0x80000001);
            if (animation != null) {
                animation.setFacing(1);
            }
        }
    }

    /** Get facing direction: returns -1 if flipped left, +1 if facing right. */
    public final int facingDir() {
        if (hasFlag(0x80000001)) return -1;
        return 1;
    }

    // Convert value → direction: 1 → +1, else -1
    public static int signOf(int b) {
        if (b == 1) return 1;
        return -1;
    }

    // ================================================================
    // POSITION / FLAG METHODS
    // ================================================================

    /** Set world position from pixel coordinates. */
    public final void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    /** Check if this actor is facing toward another. */
    public final boolean isFacing(Actor other) {
        if (((posX - other.posX) ^ facingDir()) < 0) return true;
        return false;
    }

    /** Set bits in this actor's flags (the top two bits of the mask are ignored). */
    public final void addFlags(int flagMask) {
        stateFlags |= flagMask & 0x3FFFFFFF;
    }

    /** Clear bits in this actor's flags (the top two bits of the mask are ignored). */
    public final void clearFlags(int flagMask) {
        stateFlags &= ~(flagMask & 0x3FFFFFFF);
    }

    /** Test flag bit against the type table. */
    public final boolean hasTypeFlag(int mask) {
        return (GameData.typeFlags[typeIndex] & mask) != 0;
    }

    /** Check overlap between two actors' bounding boxes. */
    public final boolean overlapsWith(Actor other) {
        readBox(1, boxA);
        other.readBox(1, boxB);
        return Assets.intersects(boxA, boxB);
    }

    /** Read collision box from raw data row. */
    public static short[] readBoxSlot(int slot, short[] out) {
        System.arraycopy(GameData.actorData, GameData.actorOffsets[slot] + 10, out, 0, 4);
        return out;
    }

    /**
     * Read a data row value for this actor.
     * Uses parentSlot if typeId < 0 (no own data row).
     */
    public final short readAttr(int attrIdx) {
        if (typeId < 0) {
            int slot = parentSlot;
            // A copy with no parent row yields 0 for every attribute.
            if (slot < 0) return 0;
            return GameData.actorData[(attrIdx & 0xFF) + GameData.actorOffsets[slot]];
        }
        return GameData.actorData[(attrIdx & 0xFF) + GameData.actorOffsets[typeId]];
    }

    /** Read current animation's bounding box, shifted by world position. */
    public final void readBox(int which, short[] out) {
        // which==1 → box A (offsets 0-3), else → box B (offsets 4-7)
        int offset = (which == 1) ? 0 : 4;
        // Box entries are relative to the actor's pixel position; offsetBox moves the copy to
        // world pixels.
        System.arraycopy(animation.boxes, offset, out, 0, 4);
        Assets.offsetBox(out, posX >> 8, posY >> 8);
    }

    /** Read alternate bounding box (offsets 4-7 only, no world offset applied). */
    final void readBoxAlt(int which, short[] out) {
        System.arraycopy(animation.boxes, 4, out, 0, 4);
    }

    // ================================================================
    // ACTION / ANIMATION
    // ================================================================

    public void setPosX(int v) { posX = v; }

    /** Get the animation's bounding box into caller's array. */
    public final void copyBoxOffset(int which, short[] out) {
        // Always copies offsets 0-3
        System.arraycopy(animation.boxes, 0, out, 0, 4);
    }

    /** Set the sub-state. Returns false if -1. */
    public boolean setSubState(int newState) {
        if (newState == -1) return false;
        setAttr((short) 3, newState);
        prevSubState = subState;
        subState = newState;
        animation.resetState(15);
        // stats[25] and stats[26] keep the latest transition until triggerScript clears them to -1 after
        // the script has run.
        stats[25] = (short) subState;
        stats[26] = (short) prevSubState;
        actionTimer = 0;
        if (newState == 4) {
            addFlags(0x40200000);
        }
        return true;
    }

    /** Set animation ID and apply facing and world position. */
    public final void setAnimation(int animId) {
        this.animId = animId;
        // Without an animation, only animId changes and a message is printed.
        if (animation == null) {
            System.out.println("actorID>>>" + typeId + ">>>>\u7684\u52a8\u753b\u6570\u636e\u4e3anull");
            return;
        }
        animation.setFacing(facingDir());
        animation.setPosition(posX >> 8, posY >> 8);
        animation.setAction(animId);

        // Take velocity and acceleration from the animation data
        if (hasFlag(0x40400000)) {
            // The motion bytes hold pixel velocity x and y and acceleration x and y. They are
            // converted to fixed-point and negated on x when facing left, so a motion x of 3 gives
            // velX -768 for a left-facing actor.
            byte[] motion = animation.getMotion();
            this.velX = motion[0] << 8;
            this.velY = motion[1] << 8;
            this.accelX = motion[2] << 8;
            this.accelY = motion[3] << 8;
            if (hasFlag(0x80000001)) {
                this.velX = -this.velX;
                this.accelX = -this.accelX;
            }
        }

        addFlags(0x40400000);
        linkFacing = 0;
    }

    /** Restart the given animation. */
    public final void restartAnimation(int animId, int xBox, int yBox) {
        if (animation == null) return;
        animation.setLoopMode(1);
        setAnimation(animId);
        animation.frameIndex = 1;
    }

    public final void nextFrame() {
        if (animation == null) return;
        animation.nextFrame();
    }

    /** Trigger the script for this actor. Returns true if it got removed. */
    public final boolean triggerScript() {
        if (spawnState < 0 || removed || Cutscene.busy) return false;
        Cutscene.trigger(this);
        stats[25] = -1;
        stats[26] = -1;
        return removed;
    }

    // ================================================================
    // CAMERA UPDATE
    // ================================================================

    /** Processes cameraBits, clamps position, updates camera. */
    public final void updateCamera() {
        // The top byte carries mode bits and always comes from cameraBits. Each low byte falls back
        // to savedInput when that byte is zero in cameraBits.
        int input = cameraBits & 0xFF000000;
        // With cameraBits 0x00000A00 and savedInput 0x0000080A, the low byte comes from savedInput
        // and the next byte from cameraBits, giving 0x00000A0A.
        int merged = input | (((cameraBits & 0xFF) != 0 ? cameraBits : savedInput) & 0xFF);
        merged |= ((cameraBits & 0xFF00) != 0 ? cameraBits : savedInput) & 0xFF00;

        // Mode bits 0x10000000 or 0x40000000 skip the recompute. cameraY then keeps its last
        // value, unless 0x20000000 moves it to the camera centre.
        if ((merged & 0x10000000) == 0 && (merged & 0x40000000) == 0) {
            // A low byte of 8 is neutral. 10 gives verticalInput 2 and puts cameraY 2 *
            // SCROLL_STEP_Y above the actor.
            int verticalInput = (merged & 0xFF) - 8;
            cameraY = (posY >> 8) - verticalInput * GameConstants.SCROLL_STEP_Y;
        } else if ((merged & 0x20000000) != 0) {
            cameraY = Camera.centerY;
        }

        // Compute horizontal offset
        int horizontalOffset = (((merged & 0xFF00) - 2048) >> 8) * GameConstants.SCROLL_STEP_X;
        // Horizontal byte 8 (0x800) is neutral, so 0xA00 gives 2 * SCROLL_STEP_X. The offset is
        // mirrored for a left-facing actor only when this frame's cameraBits had no horizontal
        // byte, so a saved input follows the facing.
        if (facingDir() == -1 && (cameraBits & 0xFF00) == 0) horizontalOffset = -horizontalOffset;
        // The camera target sits opposite the offset: a positive offset puts it left of the actor.
        int targetX = (posX >> 8) - horizontalOffset;

        // Handle lock flags
        if ((merged & 0x02000000) != 0) {
            // The lock modes are checked in this order and only one applies. 0x02000000 fixes x
            // and keeps the actor inside the view, 0x04000000 fixes y only, and 0x08000000 fixes
            // both and keeps the actor inside.
            targetX = lockedX;
            clampToEdge();
        } else if ((merged & 0x04000000) != 0) {
            cameraY = lockedY;
        } else if ((merged & 0x08000000) != 0) {
            targetX = lockedX;
            cameraY = lockedY;
            clampToEdge();
        }

        if ((merged & 0x40000000) != 0) {
            // Mode 0x40000000 overrides any lock and keeps the camera on its current centre.
            targetX = Camera.centerX;
            cameraY = Camera.centerY;
        }

        Camera.moveTo(targetX, cameraY);

        // cameraBits is cleared only when no mode bit is set, so mode bits persist across frames.
        if ((merged & 0x02000000) == 0 && (merged & 0x04000000) == 0
                && (merged & 0x08000000) == 0 && (merged & 0x10000000) == 0
                && (merged & 0x40000000) == 0 && (merged & 0x20000000) == 0) {
            cameraBits = 0;
        }
    }

    /** Clamp to the visible screen edge, stop movement if beyond bounds. */
    private void clampToEdge() {
        short boundX = (facingDir() == 1) ? animation.boxes[0] : animation.boxes[2];
        int limit = Camera.centerX - 104 + Math.abs(boundX);
        if ((posX <= (limit << 8)) && velX <= 0) {
            posX = limit << 8;
            accelX = 0; velX = 0;
        } else {
            limit = Camera.centerX + 104 - Math.abs(boundX);
            if (posX >= (limit << 8) && velX >= 0) {
                posX = limit << 8;
                accelX = 0; velX = 0;
            }
        }
    }

    /** Boundary clamp: prevent actor from going beyond given zone bounds. */
    public final void clampToBounds(short[] zoneBounds) {
        short boundX = (facingDir() == 1) ? animation.boxes[0] : animation.boxes[2];
        int limit = zoneBounds[0] + Math.abs(boundX);
        if ((posX <= (limit << 8)) && velX <= 0) {
            posX = limit << 8;
            accelX = 0; velX = 0;
        } else {
            limit = zoneBounds[2] - Math.abs(boundX);
            if (posX >= (limit << 8) && velX >= 0) {
                posX = limit << 8;
                accelX = 0; velX = 0;
            }
        }
    }

    /** Count down hitCooldown. */
    public final void decrementCooldown() {
        hitCooldown--;
        if (hitCooldown <= 0) {
            hitCooldown = 0;
        }
    }

    /** Set animation keeping the given bounding box edges in place. */
    public final void setAnimOffset(int animId, int fromBoxX, int fromBoxY) {
        // fromBoxX: 0=left, 2=right, -1=none
        // fromBoxY: 1=top, 3=bottom, -1=none
        if (fromBoxX != -1) posX += (animation.boxes[fromBoxX] << 8);
        if (fromBoxY != -1) posY += (animation.boxes[fromBoxY] << 8);
        // The chosen edge's world position is kept by adding the old box offset before the switch
        // and subtracting the new one after it. With an old left edge of -10 and a new one of -14,
        // posX moves 4 pixels right.
        setAnimation(animId);
        if (fromBoxX != -1) posX -= (animation.boxes[fromBoxX] << 8);
        if (fromBoxY != -1) posY -= (animation.boxes[fromBoxY] << 8);
    }

    // ================================================================
    // PHYSICS
    // ================================================================

    /** Reset all collision / movement state to idle. */
    public final void resetMovement() {
        moveMode = 0;
        pendingX = 0;
        pendingY = 0;
        collisionFlags = 0;
        resetLimits(null);
    }

    /** Reset limits to full range [-32767, 32767] and mark inactive. */
    private void resetLimits(short[] unused) {
        boxLimits[0] = -32767;
        boxLimits[1] = -32767;
        boxLimits[2] = 32767;
        boxLimits[3] = 32767;
        limitsActive = false;
    }

    /**
     * Moves the actor one frame. With moveMode bit 0x1000000, the main box is swept through the
     * tile grid along its leading edges and clamped by boxLimits; when not rising it is settled
     * onto a floor or slope, and collideTiles then refreshes the contact booleans for the moved
     * box. Otherwise velocity is used as the step. Position and velocity then advance unless bit
     * 0x20 is set, and onUpdate runs.
     */
    public final void applyPhysics() {
        if ((moveMode & 0x1000000) != 0) {
            // Move with tile collision
            ledgeEdge = false;
            collisionFlags = 0;

            readBox(1, boxCurrent);

            // Skip zero-size boxes
            if (boxCurrent[0] != boxCurrent[2] && boxCurrent[1] != boxCurrent[3]) {
                int totalDeltaX = velX + pendingX;
                int totalDeltaY = velY;

                // No vertical speed: probe downward
                if (velY == 0 && (moveMode & 0x01) != 0) {
                    collisionFlags |= 0x01;
                    // 5120 is 20 pixels in fixed-point: an actor with no vertical speed probes 20
                    // pixels down for ground, and bit 0x01 records that the probe was used.
                    totalDeltaY = 5120;
                }

                int edgeX = (totalDeltaX >= 0) ? 2 : 0;  // 2=right edge, 0=left edge
                int edgeY = (totalDeltaY >= 0) ? 3 : 1;   // 3=bottom edge, 1=top edge

                // tmpBox becomes the probe, with only the leading x and y edges pushed by the
                // pixel part of the deltas.
                System.arraycopy(boxCurrent, 0, tmpBox, 0, 4);
                tmpBox[edgeX] += totalDeltaX >> 8;
                tmpBox[edgeY] += totalDeltaY >> 8;

                short[] probe = tmpBox;
                short[] from = boxCurrent;
                int hitBits = 0;
                int result;
                // If neither leading edge moved a whole pixel, there is no sweep and no hit bits.
                if (probe[edgeX] != from[edgeX] || probe[edgeY] != from[edgeY]) {
                    if (limitsActive) {
                        // Limits act once: a leading edge beyond them is clamped to the limit on
                        // the same side and counts as a hit.
                        if (probe[edgeX] < boxLimits[0] || probe[edgeX] > boxLimits[2]) {
                            probe[edgeX] = boxLimits[edgeX];
                            hitBits = 4;
                        }
                        if (probe[edgeY] < boxLimits[1] || probe[edgeY] > boxLimits[3]) {
                            probe[edgeY] = boxLimits[edgeY];
                            hitBits |= 8;
                        }
                        resetLimits(null);
                    }

                    // startY adds 1 for a bottom edge, so a bottom edge on a tile's last pixel
                    // starts from the row below. stepX and stepY come out as -1 or 1 from the edge
                    // indices: edge 2 gives 1 and edge 0 gives -1.
                    int edgeYHalf = edgeY >> 1;
                    short startX = from[edgeX];
                    int startY = from[edgeY] + edgeYHalf;
                    short backX = from[2 - edgeX];
                    short backY = from[4 - edgeY];
                    short endX = probe[edgeX];
                    short endY = probe[edgeY];
                    int startCol = startX >> 4;
                    int backCol = backX >> 4;
                    int endCol = endX >> 4;
                    int startRow = startY >> 4;
                    int backRow = backY >> 4;
                    int endRow = endY >> 4;
                    int stepX = edgeX - 1;
                    int stepY = edgeY - 2;
                    boolean onStartRow = startRow == endRow;
                    int col = onStartRow ? startCol : backCol;
                    int colEnd = endCol + stepX;
                    int rowEnd = endRow + stepY;
                    movingDown = stepY == 1;

                    // Walks columns toward colEnd and, in each column, rows toward rowEnd. Flag 4
                    // stops x only while onStartRow is true; it clamps the x edge and ends the
                    // whole sweep. Flag 8, or 0x200 while moving down, stops y once onStartCol is
                    // true; it clamps the y edge, cuts rowEnd short for later columns and moves to
                    // the next column.
                    columns:
                    while (col != colEnd) {
                        if (!onStartRow) {
                            onStartRow = col == startCol;
                        }
                        boolean onStartCol = !onStartRow;
                        int row = onStartRow ? backRow : startRow;
                        while (true) {
                            if (row != rowEnd) {
                                if (!onStartCol) {
                                    onStartCol = row == startRow;
                                }
                                int tileFlags = tileFlagsAt(col, row);
                                if (!onStartCol || (tileFlags & 8) == 0 && ((tileFlags & 0x200) == 0 || stepY != 1)) {
                                    if (onStartRow && (tileFlags & 4) != 0) {
                                        hitBits |= 4;
                                        probe[edgeX] = (short) ((col + signX[edgeX] << 4) + signY[edgeX]);
                                        break;
                                    }
                                    row = row + stepY;
                                    continue;
                                }
                                hitBits |= 8;
                                // Moving up into row 3 puts the top edge at 64, the first pixel
                                // below that row.
                                probe[edgeY] = (short) ((row + signX[edgeY] << 4) + signY[edgeY]);
                                rowEnd = row + stepY;
                            }
                            col += stepX;
                            continue columns;
                        }
                        break;
                    }
                    result = hitBits;
                } else {
                    result = 0;
                }

                collisionFlags |= result;

                // prevBox and lastBox keep the box before and after the sweep; their leading-edge
                // differences are the pixel step the tiles allow.
                prevBox[0] = boxCurrent[0];
                prevBox[1] = boxCurrent[1];
                prevBox[2] = boxCurrent[2];
                prevBox[3] = boxCurrent[3];
                lastBox[0] = tmpBox[0];
                lastBox[1] = tmpBox[1];
                lastBox[2] = tmpBox[2];
                lastBox[3] = tmpBox[3];

                int newOffsetX = lastBox[edgeX] - prevBox[edgeX];
                int newOffsetY = lastBox[edgeY] - prevBox[edgeY];

                // Floor settling runs only when not rising. The foot point is the pixel position
                // moved by the allowed step, and tiles are tested as bits of 1 << tile against
                // fixed id sets. A foot tile outside the floor set is retried one pixel lower; a
                // foot tile in the 0x80 set tries the row above first and returns to its own row
                // when that one is not floor.
                if (velY >= 0) {
                    // Look for the floor under the feet
                    int footX = (posX >> 8) + newOffsetX;
                    int footY = (posY >> 8) + newOffsetY;
                    int tileCol = footX >> 4;
                    int tileRow = footY >> 4;
                    int tile = GameCanvas.mapLoader.map.tileAt(tileCol, tileRow);
                    int floorY;
                    floor: {
                        int tileBit;
                        if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                            tileRow = footY + 1 >> 4;
                            tile = GameCanvas.mapLoader.map.tileAt(tileCol, tileRow);
                            if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                                floorY = -1;
                                break floor;
                            }
                        } else if ((tileBit & 0x80) != 0) {
                            tile = GameCanvas.mapLoader.map.tileAt(tileCol, --tileRow);
                            if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                                tileRow++;
                                tile = GameCanvas.mapLoader.map.tileAt(tileCol, tileRow);
                                tileBit = 1 << tile;
                            }
                        }
                        // For sloped floor tiles the floor height inside the tile depends on the
                        // foot's x inset, counted from the left when TileInfo.flags has bit 0x80
                        // and from the right otherwise. Tile 5 in row 10 with inset 6 gives floorY
                        // = 176 - (16 + 6) / 3 = 169.
                        if ((tileBit & 0x1370) != 0) {
                            int inset = footX & 0x0F;
                            if ((TileInfo.flags & 0x80) == 0) {
                                inset = 16 - inset;
                                collisionFlags |= 0x40;
                            } else {
                                collisionFlags |= 0x80;
                            }
                            if ((tileBit & 0x70) != 0) {
                                floorY = (tileRow + 1 << 4) - ((6 - tile << 4) + inset) / 3;
                            } else if ((tileBit & 0x300) != 0) {
                                floorY = (tileRow + 1 << 4) - ((9 - tile << 4) + inset) / 2;
                                collisionFlags |= 0x100;
                            } else {
                                floorY = (tileRow + 1 << 4) - inset;
                            }
                        } else {
                            // A flat floor tile puts the floor on the tile's top pixel row.
                            floorY = tileRow << 4;
                        }
                    }
                    if (floorY >= 0) {
                        // The step now leaves the foot one pixel above floorY.
                        newOffsetY += floorY - footY - 1;
                        ledgeEdge = true;
                        collisionFlags |= 0x08;
                    }
                }
                // Keep the exact fixed-point delta if the pixel step is unchanged
                if ((totalDeltaX >> 8) == newOffsetX)
                    moveDeltaX = totalDeltaX;
                else
                    moveDeltaX = (newOffsetX << 8);
                if ((totalDeltaY >> 8) == newOffsetY)
                    moveDeltaY = totalDeltaY;
                else
                    moveDeltaY = (newOffsetY << 8);
            }

            // collideTiles sees the box already moved by this frame's step, so its flags describe
            // where the actor is about to be.
            readBox(1, boxA);
            if (moveDeltaX != 0) {
                boxA[0] += moveDeltaX >> 8;
                boxA[2] += moveDeltaX >> 8;
            }
            if (moveDeltaY != 0) {
                boxA[1] += moveDeltaY >> 8;
                boxA[3] += moveDeltaY >> 8;
            }
            collideTiles(boxA, facingDir());
        } else {
            collisionFlags = 0;
            moveDeltaX = velX;
            moveDeltaY = velY;
        }
        // Bit 0x20 freezes position and velocity while collision and onUpdate still run.
        if ((moveMode & 0x20) == 0) {
            posX += moveDeltaX;
            posY += moveDeltaY;
            velX += accelX;
            velY += accelY;
        }
        // Deltas clear before onUpdate while the pending shifts clear after it, so onUpdate can
        // still read pendingX.
        moveDeltaY = 0;
        moveDeltaX = 0;
        onUpdate();
        pendingX = 0;
        pendingY = 0;
    }

    /** Simple position += velocity; velocity += acceleration. */
    public final void stepPosition() {
        posX += velX;
        posY += velY;
        velX += accelX;
        velY += accelY;
    }

    /** Instant fall: set fall speed, run physics, reset vertical speed. */
    public final void fallStep() {
        velY = 100 << 8;
        applyPhysics();
        velY = 0;
    }

    /** Mirror X position and swap boxes for direction change. */
    public final void flipHorizontal() {
        short first = animation.boxes[0];
        short second = animation.boxes[2];
        posX += (first + second) << 8;

        animation.setBox(0, -second);
        animation.setBox(2, -first);
        first = animation.boxes[8];
        second = animation.boxes[9];
        animation.setBox(8, -first);
        animation.setBox(9, -second);
        first = animation.boxes[4];
        second = animation.boxes[6];
        animation.setBox(4, -first);
        animation.setBox(6, -second);

        setFacing(-facingDir());
        animation.setFacing(facingDir());
        // Velocity and acceleration flip, so motion continues relative to the new facing.
        velX = -velX;
        accelX = -accelX;
    }

    // ================================================================
    // TILEMAP COLLISION (actor body vs world)
    // ================================================================

    /** Clear all collision boolean states. */
    public final void clearStates() {
        blockedFront = false;
        wallAhead = false;
        wallBehind = false;
        blockedTop = false;
        onGround = false;
        groundAhead = false;
        groundBehind = false;
        slopeLeft = false;
        slopeRight = false;
        spikeHit = false;
    }

    /**
     * Tilemap collision for an actor's bounding box.
     * @param box          bounding box [left, top, right, bottom]
     * @param facingDir     movement direction (+1 = right, -1 = left)
     */
    public final void collideTiles(short[] box, int facingDir) {
        clearStates();

        // The bottom edge is compared with map.height in the box's pixel units; a box outside that
        // range only sets blockedFront. The top edge is raised to at least 1 so topYSub stays on
        // the map.
        if (box[3] < GameCanvas.mapLoader.map.height - 1 && box[3] > 0) {
            if (box[1] <= 0) box[1] = 1;
            if (box[0] <= 1) {
                // wallAhead marks the leading side and wallBehind the trailing side,
                // judged by facingDir rather than by screen direction. The column scans below keep
                // the same split.
                if (facingDir > 0) wallBehind = true;
                else wallAhead = true;
            }
            if (box[2] >= GameCanvas.mapLoader.map.width - 1) {
                if (facingDir < 0) wallBehind = true;
                else wallAhead = true;
            }

            // Tile coordinates of the edges and centre. The Sub values look one pixel past each
            // edge, so a box touching a tile boundary probes the neighbouring tile: a right edge
            // of 47 gives rightX 2 and rightXSub 3.
            int leftX  = box[0] / 16;
            int rightX = box[2] / 16;
            int topY   = box[1] / 16;
            int bottomY = box[3] / 16;
            int midX   = (box[0] + box[2]) / 32;
            int midY   = (box[1] + box[3]) / 32;

            int leftXSub   = (box[0] - 1) / 16;
            int rightXSub  = (box[2] + 1) / 16;
            int topYSub    = (box[1] - 1) / 16;
            int bottomYSub = (box[3] + 1) / 16;

            int frontCol, nextCol, frontSub, nextSub, frontPixel;
            if (facingDir > 0) {
                frontCol = rightX;  nextCol = leftX;
                frontSub = rightXSub; nextSub = leftXSub;
                // frontPixel picks the pixel of frontCol farthest in the facing direction: 15 facing
                // right, 0 facing left. tilePosX below is ((frontCol << 4) + frontPixel) << 8,
                // because + binds before <<.
                frontPixel = 15;
            } else {
                frontCol = leftX;  nextCol = rightX;
                frontSub = leftXSub; nextSub = rightXSub;
                frontPixel = 0;
            }

            // tiles is a flat row-major array, so a row offset is the row times map.columns.
            int topRow = topY * GameCanvas.mapLoader.map.columns;
            int botRow = bottomY * GameCanvas.mapLoader.map.columns;

            // --- Center of the bottom row: type 14 ---
            int tileCenter = botRow + midX;
            byte tileFrontVal = GameCanvas.mapLoader.map.tiles[tileCenter];
            // Type 14 at the bottom centre sets blockedFront and ends the scan with the other
            // booleans left cleared.
            if ((tileFrontVal & 0x3F) == 14) {
                blockedFront = true;
                return;
            }

            // Front wall: scans the column one pixel past the front edge from topY through
            // bottomY, and any type of 10 or more in the low 7 bits sets wallAhead.
            int j = topRow + frontSub;
            int k = topY - 1;
            while (k != bottomY) {
                k++;
                tileFrontVal = GameCanvas.mapLoader.map.tiles[j];
                if ((tileFrontVal & 0x7F) >= 10) wallAhead = true;
                j += GameCanvas.mapLoader.map.columns;
            }

            // --- Type 11/16 scanning from top to middle ---
            j = topRow + frontSub;
            // From topY down to midY in that column, type 11 or 16 with a non-wall tile above
            // records the corner in tilePosX and tilePosY, one pixel above the tile row; only type
            // 11 sets slopeLeft.
            k = topY - 1;
            while (k != midY) {
                k++;
                tileFrontVal = GameCanvas.mapLoader.map.tiles[j];
                if ((tileFrontVal & 0x3F) == 11) {
                    if ((GameCanvas.mapLoader.map.tiles[j - GameCanvas.mapLoader.map.columns] & 0x7F) < 10) {
                        slopeLeft = true;
                        tilePosX = (frontCol << 4) + frontPixel << 8;
                        tilePosY = (k << 4) - 1 << 8;
                    }
                } else if ((tileFrontVal & 0x3F) == 16
                        && (GameCanvas.mapLoader.map.tiles[j - GameCanvas.mapLoader.map.columns] & 0x7F) < 10) {
                    tilePosX = (frontCol << 4) + frontPixel << 8;
                    tilePosY = (k << 4) - 1 << 8;
                }
                j += GameCanvas.mapLoader.map.columns;
            }

            // --- Ground scan along entire width ---
            j = botRow + frontCol;
            // The ground row is the bottom row, or the row below when the bottom edge sits on a
            // tile's last pixel. The walk covers frontCol back to nextCol inclusive, moving j
            // against facingDir.
            if (bottomYSub > bottomY) j += GameCanvas.mapLoader.map.columns;
            k = frontCol + facingDir;
            byte tile, sameRowTile;

            while (k != nextCol) {
                k -= facingDir;
                tile = GameCanvas.mapLoader.map.tiles[j];

                if ((tile & 0x3F) == 11) {
                    // slopeDir is -facingDir when the next tile toward the front is below type 10,
                    // otherwise facingDir.
                    slopeDir = (GameCanvas.mapLoader.map.tiles[j + facingDir] & 0x3F) < 10 ? -facingDir : facingDir;
                }

                if ((tile & 0x3F) == 2) {
                    spikeHit = true;
                    // The type 2 point is the tile's horizontal centre on the last pixel of row
                    // bottomY.
                    tilePosX = (k << 4) + 8 << 8;
                    tilePosY = (bottomY << 4) + 16 - 1 << 8;
                }

                // Type 17 blocks only when the last applyPhysics sweep moved down (movingDown).
                if ((tile & 0x7F) >= 10 && (tile & 0x7F) != 17
                        || isRampTile(tile)
                        || movingDown && (tile & 0x7F) == 17) {
                    onGround = true;
                    if ((tile & 0x7F) == 10 || movingDown && (tile & 0x7F) == 17)
                        ledgeEdge = true;
                    // groundAhead marks the front column and groundBehind the back column. ledgeEdge
                    // is only set here; applyPhysics is what clears it.
                    if (k == frontCol) groundAhead = true;
                    if (k == nextCol) groundBehind = true;
                    if ((tile & 0x3F) == 14) blockedFront = true;
                }
                j -= facingDir;
            }

            // --- Back edge check ---
            j = topRow + nextSub;
            // Same scan as the front wall, in the column one pixel behind the back edge.
            k = topY - 1;
            while (k != bottomY) {
                k++;
                tile = GameCanvas.mapLoader.map.tiles[j];
                if ((tile & 0x7F) >= 10) wallBehind = true;
                j += GameCanvas.mapLoader.map.columns;
            }

            // The type 2 check on the top row uses row for tilePosY.
            int row = bottomY;

            // --- Top row scan (type 11/2) ---
            j = topRow + frontCol;
            // j reads the row above when the top edge sits on a tile's first pixel, while sameRow
            // stays on topY's row for the type 2 check.
            int sameRow = topRow + frontCol;
            if (topYSub < topY) j -= GameCanvas.mapLoader.map.columns;
            k = frontCol + facingDir;

            while (k != nextCol) {
                k -= facingDir;
                tile = GameCanvas.mapLoader.map.tiles[j];
                sameRowTile = GameCanvas.mapLoader.map.tiles[sameRow];

                // The back column is excluded from the slope corner test by k != nextCol.
                if ((tile & 0x3F) == 11 && (GameCanvas.mapLoader.map.tiles[j + facingDir] & 0x3F) >= 10 && k != nextCol) {
                    slopeLeft = true;
                    tilePosY = (topYSub << 4) - 1 << 8;
                    tilePosX = (k << 4) + (facingDir > 0 ? -1 : 16) << 8;
                }
                if ((sameRowTile & 0x3F) == 2) {
                    slopeRight = true;
                    tilePosX = (k << 4) + 8 << 8;
                    tilePosY = (row + 1 << 4) - 1 << 8;
                }
                // Type 17 does not set blockedTop, so an actor can rise through it.
                if ((tile & 0x7F) >= 10 && (tile & 0x7F) != 17) {
                    blockedTop = true;
                }
                j -= facingDir;
                sameRow -= facingDir;
            }

            // After the walk, j is one step past the back column, so j + facingDir is the last
            // upper tile read. A slope corner is dropped when the top is blocked and that tile is
            // a wall.
            if (blockedTop && slopeLeft
                    && (GameCanvas.mapLoader.map.tiles[j + facingDir] & 0x7F) >= 10) {
                slopeLeft = false;
            }
            return;
        }
        blockedFront = true;
    }

    /** Check if the tile type is in 4..9. */
    private static boolean isRampTile(int tileVal) {
        return (tileVal & 0x3F) >= 4 && (tileVal & 0x3F) <= 9;
    }

    /** Push the actor out of ground tiles horizontally. */
    protected final boolean snapToTile(short[] fromBox, short[] toBox) {
        short[] oldBox = new short[4];
        System.arraycopy(toBox, 0, oldBox, 0, 4);
        short[] newBox = new short[4];

        int leftBias = ((1 << GameCanvas.mapLoader.map.tileAt(toBox[0] / 16, toBox[1] / 16)) & flagGround) != 0 ? 1 : 0;
        int rightBias = ((1 << GameCanvas.mapLoader.map.tileAt(toBox[2] / 16, toBox[1] / 16)) & flagGround) != 0 ? 1 : 0;

        if (leftBias == rightBias) {
            newBox[0] = newBox[2] = (short) ((toBox[0] + toBox[2]) / 2);
            newBox[1] = newBox[3] = (short) ((toBox[1] + toBox[3]) / 2);
        } else if (leftBias != 0) {
            newBox[0] = newBox[2] = toBox[2];
            newBox[1] = newBox[3] = toBox[1];
        } else {
            newBox[0] = newBox[2] = toBox[0];
            newBox[1] = newBox[3] = toBox[1];
        }

        int edge = 0;
        int startX = newBox[0] / 16;
        int endX = (leftBias != 0 ? toBox[0] : toBox[2]) / 16;
        int startY = newBox[1] / 16;
        int endY = toBox[3] / 16;
        int gridDeltaX = 1;
        if (leftBias != 0) { gridDeltaX = -1; edge = 0; }
        if (rightBias != 0) { gridDeltaX = 1; edge = 2; }

        for (int gx = startX; gx != endX + gridDeltaX; gx += gridDeltaX) {
            for (int gy = startY; gy != endY + 1; gy++) {
                int f = tileFlagsAt(gx, gy);
                if ((f & 4) != 0) {
                    toBox[edge] = (short) ((gx + signX[edge] << 4) + signY[edge]);
                    break;
                }
            }
        }

        int shift = toBox[edge] - oldBox[edge];
        if (shift != 0) {
            posX += shift << 8;
            return true;
        }
        return false;
    }

    /** Read tile flags at XY and return a bitmask: 4=ground, 8=solid, 0x200=slope. */
    private static int tileFlagsAt(int tx, int ty) {
        int tileBit = 1 << GameCanvas.mapLoader.map.tileAt(tx, ty);
        int result = 0;
        if ((tileBit & flagGround) != 0) result = 4;
        if ((tileBit & flagSolid) != 0) result |= 8;
        if ((tileBit & flagSlope) != 0) result |= 0x200;
        return result;
    }

    // ================================================================
    // ACTOR vs ACTOR
    // ================================================================

    /** Check if this actor's box B overlaps another actor's box A. */
    public final boolean isAdjacent(Actor other) {
        if (other == null) return false;
        readBox(2, boxA);
        other.readBox(1, boxB);
        return Assets.intersects(boxA, boxB);
    }

    /** Kind 55: on touching the other actor (or itself, when the fuse runs out), explode. */
    public final void hitActor(Actor other) {
        // Works only from sub-state 0, and switching to sub-state 1 keeps it from firing again
        // until the sub-state returns to 0.
        if (subState == 0 && touchesActor(other)) {
            setSubState(1);
            setAnimation(1);
        }
    }

    /** Check if two actors' main bounding boxes overlap. */
    public final boolean touchesActor(Actor other) {
        if (other != null) {
            readBox(1, boxA);
            other.readBox(1, boxB);
            return Assets.intersects(boxA, boxB);
        }
        return false;
    }

    /** Store the linked actor's frame data, applied later in update(). */
    private void applyLink(Actor link) {
        int i;
        for (i = 0; i < pendingValues.length; i++) {
            pendingValues[i] = 255;
        }
        pendingValues[0] = link.animation.getLinkAction(link.animId, link.animation.frameIndex);
        pendingValues[1] = link.getLinkFrame();
        pendingValues[2] = link.getLinkShift() * link.facingDir();
        // [3] becomes the damage that update() passes to takeDamage; [4] becomes linkFacing.
        pendingValues[3] = link.getKind() + link.stats[5];
        pendingValues[4] = link.facingDir();
    }

    private int getLinkFrame() {
        return animation.getLinkFrame(animId, animation.frameIndex);
    }

    private int getLinkShift() {
        return animation.getLinkShift(animId, animation.frameIndex);
    }

    public final int getKind() {
        return animation.getFrameKind(animId, animation.frameIndex);
    }

    private void syncLinkFrame() {
        animation.linkFrame = getLinkFrame();
    }

    /** Check if the current frame carries link data and its delay is over. */
    public final boolean isLinkFrameReady() {
        if (animation == null) return false;
        if (animation.isLinkFrame(animId, animation.frameIndex) && animation.frameDelay == 0)
            return true;
        return false;
    }

    // ================================================================
    // OVERRIDEABLE INTERFACE
    // ================================================================

    public boolean canInteract(Actor other) { return false; }

    /** Per-frame hook, called at the end of applyPhysics(). */
    public void onUpdate() {}

    // ================================================================
    // INTERNAL
    // ================================================================

    public final boolean hasTarget(Actor other) {
        if (this.target == null) return false;
        if (this.target.equals(other)) return true;
        return false;
    }

    /**
     * Compares other's world main box with the box stored in attributes 10 to 13 of this actor's
     * row, used without any offset.
     */
    public final boolean canSee(Actor other) {
        other.readBox(1, boxA);
        readBoxSlot(typeId, boxB);
        return Assets.intersects(boxA, boxB);
    }

    // Result bits: 1=top, 2=bottom, 4 and 8=horizontal; flag 0x10 checks without velocity too

    public final int collisionMask(Actor target, int checkMask) {
        int curMask = 0;
        if ((checkMask & 0x07) == 0) return 0;
        target.readBox(1, boxA);
        readBox(1, boxB);
        boolean testAlways = (checkMask & 0x10) != 0;

        if ((checkMask & 4) == 4) {
            boolean lead;
            int targetEdge, ownEdge;
            if (!this.hasFlag(0x80000001)) {
                lead = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                targetEdge = 0; ownEdge = 2;
            } else {
                lead = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                targetEdge = 2; ownEdge = 0;
            }
            if (testAlways || lead) {
                if (lead) { boxA[targetEdge] += target.velX >> 8; boxB[ownEdge] += (this.velX >> 8); }
                if (Assets.intersects(boxA, boxB)) curMask = 4;
                if (lead) { boxA[targetEdge] -= target.velX >> 8; boxB[ownEdge] -= (this.velX >> 8); }
            }
        }
        if ((checkMask & 0x08) == 8) {
            boolean anti;
            int targetEdge, ownEdge;
            if (!this.hasFlag(0x80000001)) {
                anti = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                targetEdge = 2; ownEdge = 0;
            } else {
                anti = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                targetEdge = 0; ownEdge = 2;
            }
            if (testAlways || anti) {
                if (anti) { boxA[targetEdge] += target.velX >> 8; boxB[ownEdge] += (this.velX >> 8); }
                if (Assets.intersects(boxA, boxB)) curMask |= 8;
                if (anti) { boxA[targetEdge] -= target.velX >> 8; boxB[ownEdge] -= (this.velX >> 8); }
            }
        }
        if ((checkMask & 1) == 1) {
            // Bit 1: the target is moving down or this actor up, and this actor's centre is at or
            // below the target's bottom, so the target is coming onto it from above.
            boolean up = !(target.velY <= 0 && this.velY >= 0
                    || (this.posY >> 8) + (animation.boxes[1] + animation.boxes[3]) / 2
                    < (target.posY >> 8) + target.animation.boxes[3]);
            if (testAlways || up) {
                if (up) { boxA[3] += target.velY >> 8; boxB[1] += (this.velY >> 8); }
                if (Assets.intersects(boxA, boxB)) curMask |= 1;
                if (up) { boxA[3] -= target.velY >> 8; boxB[1] -= (this.velY >> 8); }
            }
        }
        if ((checkMask & 2) == 2) {
            // Bit 2: the target is moving up or this actor down, and this actor's centre is at or
            // above the target's top, as when landing on a platform; follow uses this bit for
            // kinds 21, 23, 29 and 30.
            boolean down = !(target.velY >= 0 && this.velY <= 0
                    || (this.posY >> 8) + (animation.boxes[3] + animation.boxes[1]) / 2
                    > (target.posY >> 8) + target.animation.boxes[1]);
            if (testAlways || down) {
                if (down) { boxA[1] += target.velY >> 8; boxB[3] += (this.velY >> 8); }
                if (Assets.intersects(boxA, boxB)) curMask |= 2;
                if (down) { boxA[1] -= target.velY >> 8; boxB[3] -= (this.velY >> 8); }
            }
        }
        return curMask;
    }

    /** Snap against the linked actor (e.g. a moving platform). */
    public final void updateLinked() {
        if (target != null) {
            Actor link = target;
            boolean snapped;
            if (link == null) {
                snapped = false;
            } else {
                blockLeft = -1; blockRight = -1;
                blockUp = -1; blockDown = -1;
                // Vertical pixel distance from the link's origin, used for resting contact below.
                int dy = (posY - link.posY) >> 8;
                link.copyBoxOffset(1, boxA);
                short[] box = boxA;
                snap: {
                    // Falling with bit 2 places this actor's origin on the link's top edge and
                    // stops all motion, setting blockDown.
                    if (velY > 0) {
                        if ((collideMask & 0x02) != 0) {
                            posY = link.posY + (box[1] << 8);
                            blockDown = 10;
                            moveDeltaX = 0; velX = 0;
                            moveDeltaY = 0; velY = 0;
                            accelY = 0;
                            break snap;
                        }
                    } else if (velY < 0) {
                        // Rising with bit 1 places the origin on the link's bottom edge and
                        // reverses velY, so the actor rebounds downward.
                        if ((collideMask & 0x01) != 0) {
                            posY = link.posY + (box[3] << 8);
                            velY = moveDeltaY = -velY;
                            blockUp = 10;
                            break snap;
                        }
                    } else {
                        // At rest, exact pixel contact of the box edges sets blockDown or blockUp
                        // without moving the actor.
                        if (dy + animation.boxes[3] == box[1]) {
                            blockDown = 10;
                            break snap;
                        }
                        if (dy + animation.boxes[1] == box[3]) {
                            blockUp = 10;
                            break snap;
                        }
                    }
                    // The horizontal bits pick the side from facing. Blocked on the left puts the
                    // actor one pixel right of the link's right edge, and blocked on the right
                    // puts it one pixel left of the link's left edge. Horizontal motion stops
                    // unless the link's type has flag 16.
                    if ((collideMask & 0x04) != 0) {
                        if (hasFlag(0x80000001)) {
                            blockLeft = 10;
                        } else {
                            blockRight = 10;
                        }
                        if (blockLeft == 10) {
                            // snap right of link
                            posX = link.posX + ((link.animation.boxes[2] - animation.boxes[0]) << 8);
                            posX += 0x100;
                            if (target != null && !target.hasTypeFlag(16)) {
                                moveDeltaX = 0; velX = 0;
                            }
                        } else if (blockRight == 10) {
                            // snap left of link
                            posX = link.posX + ((link.animation.boxes[0] - animation.boxes[2]) << 8);
                            posX -= 0x100;
                            if (target != null && !target.hasTypeFlag(16)) {
                                moveDeltaX = 0; velX = 0;
                            }
                        }
                    } else if ((collideMask & 0x08) != 0) {
                        if (!hasFlag(0x80000001)) {
                            blockLeft = 10;
                        } else {
                            blockRight = 10;
                        }
                        if (blockLeft == 10) {
                            posX = link.posX + ((link.animation.boxes[2] - animation.boxes[0]) << 8);
                            posX += 0x100;
                            if (target != null && !target.hasTypeFlag(16)) {
                                moveDeltaX = 0; velX = 0;
                            }
                        } else if (blockRight == 10) {
                            posX = link.posX + ((link.animation.boxes[0] - animation.boxes[2]) << 8);
                            posX -= 0x100;
                            if (target != null && !target.hasTypeFlag(16)) {
                                moveDeltaX = 0; velX = 0;
                            }
                        }
                    }
                }
                snapped = true;
            }
            if (snapped) {
                if (blockUp == 10) blockedTop = true;
                if (blockDown == 10) onGround = true;
            }
        }
    }

    /**
     * The hero's lock on what he stands on or leans against, called for each live actor.
     * Kinds 21, 23, 29 and 30 lock on mask bit 2; kind 26 locks on bits 4 or 8. A held lock is
     * released, returning false, once the boxes stop overlapping. Every other path returns true,
     * whether locked or not.
     */
    public final boolean follow(Actor m) {
        switch(GameData.templateTypes[m.typeIndex]) {
            case 21:
            case 23:
            case 29:
            case 30: {
            if(this.target == m && this.target != null) {
                // Drop the lock once the boxes no longer overlap
                this.target.readBox(1, Actor.boxA);
                this.readBox(1, Actor.boxB);
                if (this.target == m && !Assets.intersects(Actor.boxA, Actor.boxB)) {
                    this.collideMask=0;
                    this.target=null;
                    return false;
                }
                break;
            }
            int result;
            // The lock is taken when this actor closes on m from above; collideMask keeps the full
            // result for updateLinked.
            if (((result = this.collisionMask(m, 2)) & 2) != 0) {
                this.collideMask=result;
                this.target=m;
                return true;
            }
            break;
            }
            case 26: {
            if(this.target == m && this.target != null) {
                this.target.readBox(1, Actor.boxA);
                this.readBox(1, Actor.boxB);
                if (this.target == m && !Assets.intersects(Actor.boxA, Actor.boxB)) {
                    this.collideMask=0;
                    this.target=null;
                    return false;
                }
                break;
            }
            int result;
            // Kind 26 locks on either horizontal side.
            if (((result = this.collisionMask(m, 12)) & 0xc) != 0) {
                this.collideMask=result;
                this.target=m;
                return true;
            }
            break;
            }
            default:
            break;
        }
        return true;
    }

    // ================================================================
    // STATIC FACTORY METHODS
    // ================================================================

    /**
     * Ensure an actor exists for the given slot; a newly made one gets
     * the merged box of both data rows.
     */
    public final Actor ensureActor(int slot) {
        // With no live actor at the slot, getActor supplies one; its row box (attributes 10 to 13)
        // becomes the merged box of the slot's row and this actor's row, and slotMask is rebuilt
        // from it. Either way the actor at the slot is returned.
        if (GameCanvas.slotToIndex[slot] < 0) {
            Actor actor = GameCanvas.getActor(slot);
            readBoxSlot(slot, boxA);
            readBoxSlot(typeId, boxB);
            Assets.mergeBox(boxA, boxB);
            short[] box = boxA;
            actor.setAttr((short) 10, box[0]);
            actor.setAttr((short) 11, box[1]);
            actor.setAttr((short) 12, box[2]);
            actor.setAttr((short) 13, box[3]);
            GameCanvas.slotMask[actor.typeId] = GameCanvas.computeMask(boxA);
        }
        return GameCanvas.actors[GameCanvas.slotToIndex[slot]];
    }

    /** Spawn actor at a slot. Returns the new or existing actor at slot. */
    public static Actor spawn(int slot, boolean alwaysActive) {
        // An existing actor is returned as is. A new one is created and reset, which also runs its
        // first update; null comes back only when createActor fails.
        if (GameCanvas.slotToIndex[slot] >= 0) {
            return GameCanvas.actors[GameCanvas.slotToIndex[slot]];
        }

        Actor actor;
        actor = GameCanvas.createActor(slot, false);
        if (actor == null) return null;
        actor.reset();
        return GameCanvas.actors[GameCanvas.slotToIndex[slot]];
    }

    // ================================================================
    // PER-FRAME UPDATE (base/default — subclasses override)
    // ================================================================

    public boolean update() {
        // Returns false when the frame's work is cut short: screen state 2, a script that removed
        // the actor, flag 0x20, or path movement before started. The steps run in order: script,
        // pending link damage, path step, then frame shift.
        if (GameCanvas.screenState == 2) {
            return false;
        }

        // triggerScript sits last so the script fires only outside these screen states and while no
        // respawn or knockback runs. It returns true when the script removed this actor.
        if (GameCanvas.screenState != 16 && GameCanvas.screenState != 19 && GameCanvas.screenState != 15
                && GameCanvas.screenState != 17 && GameCanvas.screenState != 18
                && Cutscene.actionScriptCount == 0 && Cutscene.moveScriptCount == 0 && triggerScript()) {
            return false;
        }

        if (hasFlag(0x80000020)) return false;

        // Apply pending link data
        if (hasFlag(0x40800000)) {
            // applyLink sets this flag on a hit. Only a hit accepted by takeDamage switches to the
            // link action, takes the link facing and frame, and shifts the actor, into pendingX
            // for type flag 8 so applyPhysics adds it to the swept step.
            clearFlags(0x40800000);
            if (takeDamage(pendingValues[3])) {
                setAnimation(pendingValues[0]);
                linkFacing = pendingValues[4];
                animation.linkFrame = pendingValues[1];
                if (hasTypeFlag(8)) {
                    pendingX = pendingValues[2] << 8;
                } else {
                    posX += (pendingValues[2] << 8);
                }
                pendingApplied = true;
            }
        }

        // Movement along a path from the path data
        if (aiEnabled) {
            boolean moving;
            // Path movement needs stats[27] set, path data loaded and pathPoints built by
            // startPath; stats[31] == 1 marks the path as finished.
            if (stats[27] != -1 && GameData.paths != null && pathPoints != null) {
                if (stats[31] == 1) {
                    moving = false;
                } else {
                    short[][] steps = GameData.pathSteps;
                    // A pathPoints row holds [0] step-table index, [1] repeat count, [2] repeats
                    // done, [3] step index and [4] animation. Step i reads the dx,dy pair at
                    // steps[table][2i] and [2i + 1]; step 3 reads entries 6 and 7.
                    short table = pathPoints[stats[29]][0];
                    short step = pathPoints[stats[29]][3];
                    int newX = (posX >> 8) + steps[table][(step << 1)];
                    int newY = (posY >> 8) + steps[table][(step << 1) + 1];
                    // A step that would leave the map keeps the actor 8 pixels inside it.
                    if (newX <= 0) {
                        newX = 8;
                    } else if (newX >= GameCanvas.mapLoader.map.width) {
                        newX = GameCanvas.mapLoader.map.width - 8;
                    }
                    if (newY <= 0) {
                        newY = 8;
                    } else if (newY >= GameCanvas.mapLoader.map.height) {
                        newY = GameCanvas.mapLoader.map.height - 8;
                    }
                    setPosition((short) newX, (short) newY);
                    // After a row's last dx,dy pair, the row repeats from step 1 until its repeats
                    // reach the count, then the next row starts with its animation. Past the last
                    // row, stats[30] -1 loops forever; otherwise stats[30] is the total number of
                    // passes (2 gives two), after which stats[31] is set and sub-state stats[28]
                    // applies.
                    pathPoints[stats[29]][3]++;
                    if (pathPoints[stats[29]][3] >= steps[pathPoints[stats[29]][0]].length / 2) {
                        pathPoints[stats[29]][2]++;
                        if (pathPoints[stats[29]][2] < pathPoints[stats[29]][1]) {
                            pathPoints[stats[29]][3] = 1;
                            moving = true;
                        } else {
                            stats[29]++;
                            if (stats[29] < pathPoints.length) {
                                pathPoints[stats[29]][2] = 0;
                                setAnimation(pathPoints[stats[29]][4]);
                                moving = true;
                            } else if (stats[30] == -1) {
                                stats[29] = 0;
                                for (int ii = 0; ii < pathPoints.length; ii++)
                                    for (int ij = 0; ij < pathPoints[0].length; ij++) {
                                        pathPoints[ii][2] = 0;
                                        pathPoints[ii][3] = 1;
                                    }
                                moving = true;
                            } else if (stats[30] <= loopCount + 1) {
                                stats[31] = 1;
                                setSubState(stats[28]);
                                moving = false;
                            } else {
                                stats[29] = 0;
                                for (int ii = 0; ii < pathPoints.length; ii++)
                                    for (int ij = 0; ij < pathPoints[0].length; ij++) {
                                        pathPoints[ii][2] = 0;
                                        pathPoints[ii][3] = 1;
                                    }
                                loopCount++;
                                moving = true;
                            }
                        }
                    } else {
                        moving = true;
                    }
                }
            } else {
                moving = false;
            }
            // A path actor that is still moving but was never started stops here for the frame.
            if (moving && !started) return false;
        }

        // Frame-driven horizontal shift
        if (isLinkFrameReady()) {
            // A shift fires on each frame whose current animation frame carries link data with a
            // frame delay of 0.
            if (getLinkShift() != 0) {
                // Kind 11 shifts against the facing. Other kinds follow linkFacing from link data,
                // or the facing when linkFacing is 0.
                if (getKind() == 11) {
                    if (hasTypeFlag(8)) {
                        pendingX = (getLinkShift() << 8) * -facingDir();
                    } else {
                        posX += (getLinkShift() << 8) * -facingDir();
                    }
                } else {
                    int dir = linkFacing == 0 ? facingDir() : linkFacing;
                    if (hasTypeFlag(8)) {
                        pendingX = (getLinkShift() << 8) * dir;
                    } else {
                        posX += (getLinkShift() << 8) * dir;
                    }
                }
            }
        }

        return true;
    }

    /** Start path movement: build path point array from data. */
    public final void startPath() {
        if (stats[27] != -1 && GameData.paths != null) {
            short[][][] paths = GameData.paths;
            pathPoints = new short[paths[stats[27]].length][5];
            for (int i = 0; i < pathPoints.length; i++)
                for (int j = 0; j < pathPoints[0].length; j++) {
                    pathPoints[i][0] = paths[stats[27]][i][0];
                    pathPoints[i][1] = paths[stats[27]][i][1];
                    pathPoints[i][2] = 0;
                    pathPoints[i][3] = 1;
                    pathPoints[i][4] = paths[stats[27]][i][2];
                }
            setSubState(8);
            setAnimation(pathPoints[0][4]);
            stats[31] = 0;
            return;
        }
        stats[31] = 1;
        setSubState(stats[32]);
    }

    // ================================================================
    // INTERACTION / RENDER
    // ================================================================

    /** Overlap with the hero on a link frame: pass link data to the hero. */
    public final void interactWithPlayer() {
        // Box B must have area and the frame must be a ready link frame. On contact with the
        // hero's main box, the link frame is stored, the hero is flagged and given the link data,
        // and the hero is turned to face this actor.
        readBox(2, boxA);
        if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
            if (!isLinkFrameReady()) return;
            if (isAdjacent(GameCanvas.hero)) {
                syncLinkFrame();
                GameCanvas.hero.addFlags(0x40800000);
                ((Actor) GameCanvas.hero).applyLink(this);
                if (!GameCanvas.hero.isFacing(this)) GameCanvas.hero.flipHorizontal();
            }
            return;
        }
    }

    /** Render the actor's animation frame at current position. */
    public void draw(Graphics g) {
        if (animation == null) return;
        animation.setPosition(posX >> 8, posY >> 8);
        animation.draw(g, null);
        // Messages and the bubble are placed in screen coordinates, relative to Camera.left and
        // Camera.top.
        drawMessages(g, (posX >> 8) - Camera.left, (posY >> 8) - Camera.top);
        drawBubble(g);
    }

    // ================================================================
    // BOUNDING BOX HIT TEST
    // ================================================================

    public final boolean hitTest(int offX, int offY, short[] box, int flags) {
        // offX and offY are fixed-point, and box is relative to that point. It is compared with
        // this actor's main box in local pixels, with 10 pixels of slack on every side; a box with
        // zero width does not hit.
        if (box[0] == box[2]) return false;
        copyBoxOffset(1, boxA);
        short[] bx = boxA;
        int x1 = (offX - this.posX) >> 8;
        int y1 = (offY - this.posY) >> 8;

        if (x1 + box[0] > bx[2] + 10) return false;
        if (y1 + box[1] > bx[3] + 10) return false;
        if (x1 + box[2] < bx[0] - 10) return false;
        if (y1 + box[3] < bx[1] - 10) return false;

        return true;
    }

    // ================================================================
    // OVERRIDES & FLAT METHODS
    // ================================================================

    public byte[][] getBoxes() {
        byte[][] result = new byte[2][];
        result[0] = defaultBoxes;
        result[1] = new byte[0];
        return result;
    }

    // ================================================================
    // FLOATING MESSAGES
    // ================================================================

    /** Add floating text; it rises and expires after 20 frames. */
    public final void addFloatingMessage(int amount, String text, byte type) {
        // Entries are String triples so drawMessages can parse and rewrite the frame counter; a
        // null text shows the amount itself.
        if (text == null) {
            text = String.valueOf(amount);
        }
        String[] entry = new String[3];
        entry[0] = text;
        entry[1] = String.valueOf(0);
        entry[2] = String.valueOf(type);
        messages.addElement(entry);
    }

    /** Draw floating texts and move them up. */
    public final void drawMessages(Graphics g, int ox, int oy) {
        if (messages.size() == 0) return;
        int wid;
        int charW0 = 0;
        int charH0 = 0;
        int charH1 = 0;
        int charW1 = 0;
        if (GameCanvas.numberImages[0] != null) {
            charW0 = GameCanvas.numberImages[0].getWidth() / 10;
            charH0 = GameCanvas.numberImages[0].getHeight() / 10;
        }
        if (GameCanvas.numberImages[1] != null) {
            charW1 = GameCanvas.numberImages[1].getWidth() / 10;
            charH1 = GameCanvas.numberImages[1].getHeight() / 10;
        }

        for (int idx = 0; idx < messages.size(); idx++) {
            String[] entry = (String[]) messages.elementAt(idx);
            int shown = Integer.parseInt(entry[1]);
            int iType = Integer.parseInt(entry[2]);
            if (entry[0].startsWith("-")) {
                shown++;
                if (iType == 0) {
                    wid = entry[0].length() * charW0 >> 1;
                    Assets.drawNumber(g, GameCanvas.numberImages[0], entry[0],
                            new int[] {0, ox - wid, oy - 55 - shown * 2 - charH0, wid << 1, charH0});
                } else {
                    wid = entry[0].length() * charW1 >> 1;
                    Assets.drawNumber(g, GameCanvas.numberImages[1], entry[0],
                            new int[] {0, ox - wid, oy - 55 - shown * 2 - charH1, wid << 1, 10});
                }
            } else if (++shown > 0) {
                // ox is pulled in so the centred text stays within 0..208.
                if (ox - Screen.charWidth * entry[0].length() / 2 < 0)
                    ox = Screen.charWidth * entry[0].length() / 2;
                if (ox + Screen.charWidth * entry[0].length() / 2 > 208)
                    ox = 208 - Screen.charWidth * entry[0].length() / 2;
                Assets.drawString(g, entry[0], ox, oy - 55 - (shown << 1),
                        33, 15979870, 0);
            }
            // Each entry is removed and reinserted at the same index with its new counter. Once
            // the counter reaches 20 it is dropped, and idx steps back so the next entry is not
            // skipped.
            messages.removeElementAt(idx);
            if (shown < 20) {
                entry[1] = String.valueOf(shown);
                entry[2] = String.valueOf(iType);
                messages.insertElementAt(entry, idx);
            } else {
                idx--;
            }
        }
    }

    // ================================================================
    // STATS / BUBBLE / TIMERS
    // ================================================================

    /** Clamp stats[3] to [0, stats[4]] and stats[1] to [0, stats[2]]. */
    public final void clampStats() {
        if (stats[3] < 0) stats[3] = 0;
        else if (stats[3] > stats[4]) stats[3] = stats[4];

        if (stats[1] < 0) {
            stats[1] = 0;
            return;
        }
        if (stats[1] > stats[2]) stats[1] = stats[2];
    }

    /** Set overhead bubble; creates its animation above the actor. */
    public final void setBubble(int id) {
        // A new id is stored, but the animation is created only when none exists, centred over the
        // box and 20 pixels above its top; drawBubble clears both when the popup ends.
        if (bubbleId != id) {
            bubbleId = id;
            if (bubbleId != -1) {
                short bankId = GameData.bubbleBank;
                if (bubbleAnim == null) {
                    int drawX = (posX >> 8) + (animation.boxes[0] + animation.boxes[2]) / 2;
                    int drawY = (posY >> 8) + animation.boxes[1] - 20;
                    bubbleAnim = new Animation(GameData.sprites[bankId], drawX, drawY, bubbleId);
                }
            }
        }
    }

    /** Draw bubble; clear it once it has ended. */
    public final void drawBubble(Graphics g) {
        if (bubbleAnim == null) return;
        if (GameCanvas.drawPopupCheck(g, bubbleAnim)) {
            bubbleAnim = null;
            bubbleId = -1;
        }
    }

    /** Knockback tracking on both axes. While active, update camera and physics. */
    public final void updateTimers() {
        // The stun timers count down by the speed moved, so knockback lasts until the actor has
        // travelled the set distance on both axes, and an axis at zero speed ends at once. When
        // both reach 0, knockback ends and Cutscene.moveScriptCount drops by one; until then the
        // focused camera follows and physics runs.
        if (this.velX == 0) {
            this.stunTimerX = 0;
        } else {
            this.stunTimerX -= Math.abs(this.velX);
        }
        if (this.stunTimerX <= 0) this.stunTimerX = 0;

        if (this.velY == 0) {
            this.stunTimerY = 0;
        } else {
            this.stunTimerY -= Math.abs(this.velY);
        }
        if (this.stunTimerY <= 0) this.stunTimerY = 0;

        if (this.stunTimerX <= 0 && this.stunTimerY <= 0) {
            this.knockback = false;
            Cutscene.moveScriptCount--;
        }
        if (!this.knockback) return;

        if (Camera.focus != null) {
            Camera.focus.updateCamera();
        } else {
            GameCanvas.hero.updateCamera();
        }
        applyPhysics();
    }

    /** Respawn tick: delay, revive animation, flash, then back to normal. */
    public final void updateRespawn() {
        // Waits delayTimer frames, then starts reviveAnimId once and advances frames. flashCount
        // goes down each time animation state 4 is seen, and at 0 respawning ends,
        // Cutscene.actionScriptCount drops and the death or normal animation is set. The camera
        // follows on every call after the delay.
        if (!respawning) return;

        if (delayTimer > 0) { delayTimer--; return; }
        if (reviveAnimId > 0 && delayTimer == 0) {
            delayTimer = -1;
            animation.resetState(15);
            setAnimation(reviveAnimId);
        }
        nextFrame();

        if (flashCount > 0 && animation.checkState(4)) {
            flashCount--;
            if (flashCount > 0) {
                animation.resetState(4);
            }
        }
        if (flashCount == 0) {
            respawning = false;
            Cutscene.actionScriptCount--;
            if (deathAnimAfter) {
                setAnimation(deathAnimId);
            } else {
                animation.play(animId, 1);
            }
        }
        if (Camera.focus != null) {
            Camera.focus.updateCamera();
            return;
        }
        GameCanvas.hero.updateCamera();
    }

    public final int getSizeClass() {
        if (typeIndex == 0) return 1;
        return 3;
    }

    // ================================================================
    // SPAWN COPY
    // ================================================================

    /** Create a copy of the actor at spawnId at the given position.
     *  Returns null if no actor exists at spawnId (the new one is removed). */
    public static Actor spawnAt(int spawnId, int offsetX, int offsetY, boolean noRemove) {
        GameCanvas.setSpawnType(spawnId);
        Actor actor = GameCanvas.createActor(-1, true);
        if (actor == null) return null;

        if (GameCanvas.slotToIndex[spawnId] != -1) {
            Actor existing = GameCanvas.actors[GameCanvas.slotToIndex[spawnId]];
            // offsetX and offsetY are stored directly as fixed-point positions.
            actor.posX = offsetX;
            actor.posY = offsetY;
            actor.typeIndex = existing.typeIndex;
            actor.animId = existing.animId;
            // spawnState -1 stops triggerScript from triggering a script for the copy.
            actor.spawnState = -1;
            actor.bankId = actor.typeIndex >= 0 ? GameData.bankIds[actor.typeIndex] : -1;
            actor.setFacing(1);
            actor.reset();
            // parentSlot is set after reset(), because reset() clears it to -1. With a negative
            // typeId, readAttr then reads this parent's row.
            actor.parentSlot = spawnId;
            if (actor.animId != -1) {
                actor.setAnimation(actor.animId);
            }
            actor.addFlags(0x80000008);
            actor.addFlags(0x80000004);
            return actor;
        }

        actor.remove(false);
        return null;
    }

    // ================================================================
    // DAMAGE
    // ================================================================

    /** Deliver damage (positive) or heal (negative). Returns false if dead or on cooldown. */
    public boolean takeDamage(int amount) {
        // amount is negated, so damage becomes a negative change. Damage 30 on 100 HP shows "-30"
        // in number style 1 (12 or more) and leaves 70 HP. A heal shows a text message and is
        // capped at max HP. An amount of 0 changes nothing but still counts as accepted.
        if (hitCooldown <= 0 && stats[1] > 0) {
            amount = -amount;
            if (amount < 0) {
                if (stats[1] > 0 && hitCooldown <= 0) {
                    if (Math.abs(amount) >= 12) {
                        addFloatingMessage(amount, null, (byte) 1);
                    } else if (amount != 0) {
                        addFloatingMessage(amount, null, (byte) 0);
                    }
                    stats[1] += amount;

                    if (stats[1] <= 0) {
                        // On death, an actor whose type has flag 1 and whose row lacks flag 128
                        // adds stats[5] * 10 to Hero.totalScore when its template kind is 52 or
                        // 201. Flag 0x100000 is set on any death.
                        if (hasTypeFlag(1) && (readAttr(2) & 128) != 128) {
                            short type = readAttr(0);
                            short kind = GameData.templateTypes[type];
                            if (kind == 52 || kind == 201) {
                                Hero.totalScore += stats[5] * 10;
                            }
                        }
                        addFlags(0x40100000);
                    }
                    clampHealth();
                }
            } else if (amount > 0) {
                addFloatingMessage(amount, "\u751f\u547d+" + amount, (byte) 1);
                stats[1] += amount;
                clampHealth();
            }
            if (!visible) {
                addFlags(0x40100000);
            }
            return true;
        }
        return false;
    }

    /** Clamp current HP (index 1) within [0, maxHP (index 2)]. */
    private void clampHealth() {
        if (stats[1] < 0) {
            stats[1] = 0;
            return;
        }
        if (stats[1] > stats[2]) stats[1] = stats[2];
    }

    // ================================================================
    // EXPERIENCE / LEVELING SYSTEM
    // ================================================================

    /** Initialize stats from level. */
    public final void initStats(int level) {
        // At level 3 this gives HP 1000, stats[3] and stats[4] 120, stats[5] 15, stats[6] 18, and
        // a level-up threshold stats[15] of 100.
        stats[1] = stats[2] = statValue(0, level);
        stats[3] = stats[4] = statValue(1, level);
        stats[5] = statValue(2, level);
        stats[6] = statValue(3, level);
        stats[19] = (short) level;
        stats[15] = statValue(4, level);
    }

    /** Level-based stat value for given index. */
    private static short statValue(int idx, int level) {
        switch (idx) {
            case 0:
                return 1000;
            case 1:
                return (short) (100 + (level - 1) * 10);
            case 2:
                return 15;
            case 3:
                return (short) (10 + ((level - 1) << 2));
            case 4:
                return (short) (10 + level * 30);
            default:
                return -1;
        }
    }

    /** Level up: reset exp, increment level, re-initialize stats. */
    public final boolean levelUp() {
        // Needs stats[7] positive and at least stats[15]. The level caps at 99, and rebuilding the
        // stats also refills HP and stats[3].
        if (stats[7] >= stats[15] && stats[7] > 0) {
            stats[7] = 0;
            stats[19]++;
            if (stats[19] >= 99) stats[19] = 99;
            initStats(stats[19]);
            return true;
        }
        return false;
    }

    // ================================================================
    // NEIGHBOR FINDER
    // ================================================================

    /** Find the closest other actor within 208 pixels, or null. */
    final Actor findNearestActor(int fromX, int fromY, int ignoreAll, int slotType, int maxDist) {
        Actor nearest = null;
        int maxD = 208;
        for (int idx = GameCanvas.headSlot; idx >= 0; idx = GameCanvas.nextSlot[idx]) {
            Actor actor = GameCanvas.actors[idx];
            // Skips actors whose type lacks flag 1 (a typeIndex of -1 passes) and this actor's own
            // id; the dx and dy check excludes only the two extreme int values.
            if (actor.typeIndex != -1 && (1 & GameData.typeFlags[actor.typeIndex]) == 0) continue;

            if (actor.actorId == this.actorId) continue;
            int dx = actor.posX - this.posX;
            int dy = actor.posY - this.posY;
            if (dx > Integer.MIN_VALUE && dx < Integer.MAX_VALUE
                    && dy > Integer.MIN_VALUE && dy < Integer.MAX_VALUE) {
                int dist = Assets.distance(dx >> 8, dy >> 8);
                if (dist < maxD) {
                    nearest = actor;
                    maxD = dist;
                }
            }
        }
        return nearest;
    }

    /** Find the closest living actor with type flag 1 within 200 pixels of a point. */
    protected static Actor findNearestAlly(int isEnemy, int x, int y) {
        Actor nearest = null;
        int maxD = 200;
        for (int idx = GameCanvas.headSlot; idx >= 0; idx = GameCanvas.nextSlot[idx]) {
            Actor actor = GameCanvas.actors[idx];

            // Only living actors with type flag 1 count. The strict < keeps the earlier actor in
            // slot order on a tie.
            if ((1 & GameData.typeFlags[actor.typeIndex]) == 0) continue;
            if (actor.stats[1] > 0) {
                // x and y are pixels; they are shifted into fixed-point here.
                int dist = Assets.distance((actor.posX - (x << 8)) >> 8,
                        (actor.posY - (y << 8)) >> 8);
                if (dist < maxD) {
                    maxD = dist;
                    nearest = actor;
                }
            }
        }
        return nearest;
    }

    /** Spawn the first spawn id once HP drops to spawnHealth or below. */
    public final void spawnOnLowHealth(int a) {
        // Fires once, because the id is set to -1 afterwards; the copy gets -1,-1 as its
        // fixed-point position.
        if (spawnIds[0] < 0) return;
        if (stats[1] <= spawnHealth) {
            spawnAt(spawnIds[0], -1, -1, false);
            spawnIds[0] = -1;
        }
    }

    // ================================================================
    // MOVEMENT
    // ================================================================

    /** Move toward (targetX, targetY) by step. Returns true when arrived. */
    public final boolean moveTowards(int targetX, int targetY, int step) {
        // Positions and step are fixed-point. The step is limited to the remaining distance, and a
        // zero step reports arrival only at the exact target.
        int dist = Assets.distance(targetX - posX, targetY - posY);

        step = Math.abs(step);
        if (step > dist) step = dist;
        if (step == 0) {
            return posX == targetX && posY == targetY;
        }

        int distPx = dist >> 8;
        if (distPx == 0) return true;

        // Example: from (0, 0) to (30 px, 40 px) with dist 12800 and step 1280 gives dx = 1280 *
        // 30 / 50 = 768 and dy = 1024.
        int dx = (step * ((targetX - posX) >> 8)) / distPx;
        int dy = (step * ((targetY - posY) >> 8)) / distPx;

        // An axis whose share rounds to 0 snaps straight to the target on that axis.
        if (dx == 0) posX = targetX;
        if (dy == 0) posY = targetY;

        int newX = posX + dx;
        int newY = posY + dy;

        // Overshoot on an axis is replaced by the target value.
        if ((posX <= targetX) != (newX <= targetX)) newX = targetX;
        if ((posY <= targetY) != (newY <= targetY)) newY = targetY;

        posX = newX;
        posY = newY;

        // Arrival is judged in whole pixels.
        return (newX >> 8) == (targetX >> 8) && (newY >> 8) == (targetY >> 8);
    }

    public static boolean isBlockingTile(int tileId) {
        // Type 10 or ramp types 4 to 9, using the low 6 bits.
        if ((tileId & 0x3F) == 10 || isRampTile(tileId)) {
            return true;
        }
        return false;
    }

    /** Returns true once every count calls. */
    public boolean tickCounter(int count) {
        // With count 3, calls return false, false, true and then repeat; a count of 1 or less
        // returns true every call.
        if (tickCount < 0) tickCount = 0;
        tickCount++;
        if (tickCount < count) return false;
        tickCount = 0;
        return true;
    }

    public Actor aimAt(int offsetX, int offsetY, boolean makeAttack, int powerLevel) {
        Actor target = null;
        if (offsetX != 0 || offsetY != 0) {
            readBox(1, boxA);
            // (left + right) << 7 is the box midpoint times 256, so the ray starts at the main box
            // centre in fixed-point.
            int centerX = (boxA[0] + boxA[2]) << 7;
            int centerY = (boxA[1] + boxA[3]) << 7;
            int dist = Assets.distance(offsetX, offsetY);
            // Each component becomes its share of the direction times 256, then is shifted by 9,
            // putting the ray end 512 pixels from the centre. For offset (3, 4) with dist 5, x
            // becomes 153 << 9, about 306 pixels.
            offsetX = ((offsetX << 8) / dist) << 9;
            offsetX += centerX;
            offsetY = ((offsetY << 8) / dist) << 9;
            offsetY += centerY;
            int hitId = traceLine(centerX, centerY, offsetX, offsetY, true);
            // The beam is drawn when the ray was stopped by a tile, the view edge or an actor, but
            // not when it ran its full length (-2).
            if (hitId != -2 && powerLevel >= 0) {
                BeamEffect.spawn(powerLevel, centerX >> 8, centerY >> 8, lastTraceX >> 8,
                        lastTraceY >> 8);
            }
            if (hitId >= 0) {
                target = GameCanvas.actors[GameCanvas.slotToIndex[hitId]];
            }
        }
        return target;
    }

    // ================================================================
    // TILEMAP RAY TRACER
    // ================================================================

    public int traceLine(int fromX, int fromY, int toX, int toY, boolean checkActors) {
        int lastTileX = -1;
        int lastTileY = -1;
        int stepX = 0;
        int stepY = 0;
        int resultSlot = -2;
        int dx = Math.abs(toX - fromX);
        int dy = Math.abs(toY - fromY);
        dx = Math.max(dx, dy);
        dy = dx / 2 >> 8;       // step count = dist / 2
        if (dy > 0) {
            stepX = (toX - fromX) / dy;
            stepY = (toY - fromY) / dy;
        }

        for (int i = 0; i < dy; i++) {
            int tileX = (fromX >> 8) / 16;
            int tileY = (fromY >> 8) / 16;
            if (tileX != lastTileX || tileY != lastTileY) {
                // Blocking tile?
                if (GameCanvas.mapLoader.map.tileAt(tileX, tileY) >= 10) {
                    resultSlot = -1;
                    break;
                }
                // Outside the camera view?
                if (fromX >> 8 <= Camera.left
                        || fromX >> 8 >= Camera.left + Screen.width
                        || fromY >> 8 <= Camera.top
                        || fromY >> 8 >= Camera.top + Screen.height) {
                    resultSlot = -1;
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
            }

            if (checkActors) {
                for (int slot = GameCanvas.headSlot; slot >= 0; slot = GameCanvas.nextSlot[slot]) {
                    Actor testActor = GameCanvas.actors[slot];
                    if (testActor == this) continue;
                    // The bottom bound reaches one pixel below the box.
                    if (fromX < testActor.posX + (testActor.animation.boxes[0] << 8)
                            || fromX > testActor.posX + (testActor.animation.boxes[2] << 8)
                            || fromY < testActor.posY + (testActor.animation.boxes[1] << 8)
                            || fromY > testActor.posY + ((testActor.animation.boxes[3] + 1) << 8)) {
                        continue;
                    }
                    if (testActor != GameCanvas.hero) {
                        resultSlot = testActor.typeId;
                        lastTraceX = fromX;
                        lastTraceY = fromY;
                        return resultSlot;
                    }
                }
            }

            // Advance ray
            fromX += stepX;
            fromY += stepY;
        }

        lastTraceX = fromX;
        lastTraceY = fromY;
        return resultSlot;
    }

    // ================================================================
    // LINK TO AIMABLE ACTORS
    // ================================================================

    /** On a link frame, pass link data to every overlapping aimable actor with type flag 1. */
    public void interactWithActors() {
        // Like interactWithPlayer, but for every living, aimable actor with type flag 1 and no
        // cooldown that touches box B. This actor also gets flag 0x10000 per hit, and targets are
        // not turned around.
        readBox(2, boxA);
        if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
            if (!isLinkFrameReady()) return;

            for (int slot = GameCanvas.headSlot; slot != -1; slot = GameCanvas.nextSlot[slot]) {
                Actor actor = GameCanvas.actors[slot];
                if ((GameData.typeFlags[actor.typeIndex] & 1) != 0 && actor.stats[1] > 0
                        && actor.hitCooldown <= 0 && actor.canAim && isAdjacent(actor)) {
                    addFlags(0x40010000);
                    syncLinkFrame();
                    actor.addFlags(0x40800000);
                    actor.applyLink(this);
                }
            }
            return;
        }
    }

    // ================================================================
    // EFFECTS
    // ================================================================

    public final void spawnEffect(short particleId) {
        // Spawns at the bottom-right corner of the raw second box (entries 4 to 7) offset by the
        // pixel position, using effect table entry kind + 16 and the facing flag; a box collapsed
        // to a single point spawns nothing.
        readBoxAlt(2, boxA);
        if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) return;
        int particleType = getKind();
        GameCanvas.effects.spawn(GameData.effectIds[particleType + 0x10], (posX >> 8) + boxA[2],
                (posY >> 8) + boxA[3], hasFlag(0x80000001), (short) 0);
    }
}
