package unnamed;

import game.Assets;
import game.GameCanvas;

/**
 * The player's character: level actor 0, kept across stages. Phases (subState): 0 on the ground,
 * 3 hurt, 4 dead, 6 in the air, 20 held by a mechanism, 21 at an interaction point, 26 on a rope.
 * GameData.phaseAnims[phase] lists the animation ids of each phase.
 */
public class Hero extends Actor {

    /** The one score: pickups, kills and the bonus tally add to it; the HUD shows it. */
    public static int totalScore;
    /** Persistent counters (Menus.readCounters returns this array). */
    public static int[] counters = new int[7];

    // --- rope (written by the category-32 rope, read by its draw) ---
    /** Set by a rope the hero touches in phase 6; the hero clears it every frame. */
    public boolean linked;
    /** typeId of the rope last grabbed (-1 = none). */
    public int linkedType = -1;
    public boolean linkedFlag;
    /** Rope length and the grab point's distance from the anchor, in pixels. */
    public int linkLength, linkRest;
    /** The rope's anchor (8.8). */
    public int linkX, linkY;
    /** The rope's angle on a 256-step circle; 64 = straight down. */
    public int swingAngle = 64;
    /** True once the last rope the hero left has come to rest. */
    public boolean ropeAtRest = true;
    /** 26 after leaving a rope: the rope is not grabbed again for 15 frames. */
    public int queuedType = -1;

    /** Horizontal speed (8.8) of the platform the hero stands on. */
    public int carrySpeed;

    // --- zones 25 and 31 (set by the zones, cleared by the hero every frame) ---
    public boolean inZone;
    public int zoneY, zoneLeft, zoneRight;
    public boolean inRange;
    public int rangeX, rangeY, rangeLimit, rangeDir;

    private static final int MAX_HP = 100;
    private static final int START_GRENADES = 5;
    private static final int GUN_DAMAGE = 20;
    private static final int SPIKE_DAMAGE = 10;
    private static final int HIT_COOLDOWN = 15;
    /** Walking and air steering speed: 3 px per frame. */
    private static final int WALK_SPEED = 3 << 8;
    /** Gravity used when no animation supplies one: 1 px per frame per frame. */
    private static final int GRAVITY = 1 << 8;
    /** Fastest fall: 10 px per frame. */
    private static final int MAX_FALL = 10 << 8;
    /** Upward speed when jumping off a rope: 4 px per frame. */
    private static final int ROPE_JUMP = -(4 << 8);
    /** Rope climbing step in pixels. */
    private static final int ROPE_STEP = 16;
    /** Swing limits either side of 64 and the angle change per frame. */
    private static final int SWING_MIN = 32;
    private static final int SWING_MAX = 96;
    private static final int SWING_STEP = 2;
    /** Frames after leaving a rope before it can be grabbed again. */
    private static final int REGRAB_DELAY = 15;
    /** Frames the death action may take at most before the death screen. */
    private static final int DEATH_FRAMES = 60;
    /** Bank 0 actions that are not in GameData.phaseAnims. */
    private static final int ANIM_SHOOT = 5;
    private static final int ANIM_THROW = 7;
    /** Colour of the gun's beam. */
    private static final int BEAM_COLOR = 0xFFFF00;

    /** True while init runs Actor.reset, whose single update must not run the hero's logic. */
    private boolean starting;

    /** Called by GameCanvas.initGame after level row 0 is loaded into the hero. */
    public void init() {
        moveMode |= 0x1000001;
        savedInput = 0x080A;
        addFlags(0x80000100);
        addFlags(0x80000008);
        linked = false;
        linkedType = -1;
        ropeAtRest = true;
        swingAngle = 64;
        queuedType = -1;
        carrySpeed = 0;
        inZone = false;
        inRange = false;
        starting = true;
        super.reset();
        starting = false;
        setAction(0, 0, true);
    }

    /** A new life: full HP, the starting grenades, no hit cooldown, none of the last life's collision state, standing in phase 0. */
    public void reset() {
        stats[2] = MAX_HP;
        stats[1] = MAX_HP;
        stats[37] = START_GRENADES;
        hitCooldown = 0;
        clearFlags(0x40100000);
        clearStates();
        velX = 0;
        velY = 0;
        if (animation != null) {
            setAction(0, 0, true);
        }
    }

    /** After the purchase prompt was paid: HP refilled, the hero stays where he is, phase 0. */
    public void respawn() {
        if (stats[2] <= 0) {
            stats[2] = MAX_HP;
        }
        stats[1] = stats[2];
        clearFlags(0x40100000);
        velX = 0;
        velY = 0;
        setAction(0, 0, false);
    }

    /** Enters a phase with GameData.phaseAnims[phase][step] (step < 0 = 0); without force, nothing if already in it. */
    public void setAction(final int phase, final int step, final boolean force) {
        if (!force && subState == phase) {
            return;
        }
        setSubState(phase);
        setAnimation(anim(phase, step));
    }

    /** Called from the left rope's draw: the angle returns toward 64, then the rope is at rest. */
    public void advanceSwing() {
        if (swingAngle < 64) {
            swingAngle = Math.min(64, swingAngle + SWING_STEP);
        } else if (swingAngle > 64) {
            swingAngle = Math.max(64, swingAngle - SWING_STEP);
        }
        if (swingAngle == 64) {
            ropeAtRest = true;
        }
    }

    /** Per frame: hits, death, locks, the phase's controls, then physics. */
    public boolean update() {
        if (!super.update()) {
            return false;
        }
        if (starting) {
            return true;
        }

        if (spikeHit && subState != 4) {
            takeDamage(SPIKE_DAMAGE);
        }
        // takeDamage sets the hit flag on every accepted hit (the hero is not visible).
        if (hasFlag(0x40100000)) {
            clearFlags(0x40100000);
            hitCooldown = HIT_COOLDOWN;
            if (stats[1] > 0 && subState != 4 && subState != 20 && subState != 21) {
                enterKeepingFall(3, 0);
            }
        }
        // Death: no HP left, or a pit / the bottom of the map (not the space above the map).
        if (subState != 4 && (stats[1] <= 0 || blockedFront && (posY >> 8) > 0)) {
            stats[1] = 0;
            enterKeepingFall(4, 0);
            animation.addFlag(8);
        }

        for (int slot = GameCanvas.headSlot; slot >= 0; slot = GameCanvas.nextSlot[slot]) {
            final Actor a = GameCanvas.actors[slot];
            if (a != this) {
                follow(a);
            }
        }

        switch (subState) {
            case 0:
                updateGround();
                break;
            case 3:
                if (animation.checkState(4)) {
                    if (grounded()) {
                        setAction(0, 0, true);
                    } else {
                        enterKeepingFall(6, 1);
                    }
                }
                break;
            case 4:
                velX = 0;
                if ((animation.checkState(4) || actionTimer > DEATH_FRAMES)
                        && GameCanvas.screenState != 23) {
                    GameCanvas.setState(23);
                }
                break;
            case 6:
                updateAir();
                break;
            case 20:
                break;
            case 21:
                // Done with the interaction point: step off it, so it does not take the hero
                // again until he lands on it anew.
                if (animation.checkState(4)) {
                    target = null;
                    setAction(0, 0, true);
                }
                break;
            case 26:
                updateRope();
                break;
            default:
                setAction(0, 0, true);
                break;
        }

        pendingX += carrySpeed;
        if (subState != 20 && subState != 26) {
            if (subState == 3 || subState == 4 || subState == 6) {
                if (velY > MAX_FALL) {
                    velY = MAX_FALL;
                }
            }
            // Standing on an actor: no 20 px floor probe, which would pull the hero through it.
            final boolean onTop = onTarget() && velY == 0;
            // In the air a speed of exactly 0 would trigger that probe too (jump apex).
            if (velY == 0 && !grounded()) {
                velY = 1;
            }
            if (onTop) {
                moveMode &= ~1;
            }
            applyPhysics();
            if (onTop) {
                moveMode |= 1;
            }
            updateLinked();
        } else {
            pendingX = 0;
        }

        if (target == null || GameData.templateTypes[target.typeIndex] != 21
                || target.timers[3] != 2 && target.timers[3] != 3) {
            carrySpeed = 0;
        }
        linked = false;
        inZone = false;
        inRange = false;
        actionTimer++;
        return true;
    }

    /** Phase 0: fall, jump, shoot, throw, cursor mode, walk or stand. */
    private void updateGround() {
        final int dir = heldDir();
        if (!grounded()) {
            enterKeepingFall(6, 1);
            steer(dir);
            return;
        }
        if (KeyInput.isKeyPressed(1)) {
            setAction(6, 0, true);
            steer(dir);
            return;
        }
        if (KeyInput.isKeyPressed(16384)) {
            shoot();
            setAnimation(ANIM_SHOOT);
        } else if (KeyInput.isKeyPressed(4096)) {
            throwGrenade();
        } else if (KeyInput.isKeyPressed(2048)) {
            if (startCursor()) {
                return;
            }
        }
        if ((animId == ANIM_SHOOT || animId == ANIM_THROW) && !animation.checkState(4)) {
            velX = 0;
            return;
        }
        if (dir != 0) {
            if (dir != facingDir() || animId != anim(0, 1)) {
                setFacing(dir);
                setAnimation(anim(0, 1));
            }
            velX = dir * WALK_SPEED;
        } else {
            if (animId != anim(0, 0)) {
                setAnimation(anim(0, 0));
            }
            velX = 0;
        }
    }

    /** Fires the gun along the facing: the first actor the ray meets takes the damage. */
    private void shoot() {
        final Actor hit = aimAt(facingDir(), 0, true, BEAM_COLOR);
        if (hit != null) {
            hit.takeDamage(GUN_DAMAGE);
        }
    }

    /** Phase 6: grab a rope, land, bump the head, steer, fire, switch from the jump to the fall action. */
    private void updateAir() {
        if (linked && !(queuedType == 26 && actionTimer < REGRAB_DELAY)) {
            grabRope();
            return;
        }
        if (velY >= 0 && grounded()) {
            velY = 0;
            queuedType = -1;
            setAction(0, 0, true);
            return;
        }
        if (blockedTop && velY < 0) {
            velY = 0;
        }
        if (accelY == 0) {
            accelY = GRAVITY;
        }
        steer(heldDir());
        // In the air the gun fires without changing the action, which would reset the jump.
        if (KeyInput.isKeyPressed(16384)) {
            shoot();
        }
        if (velY > 0 && animId == anim(6, 0) && anim(6, 1) != animId) {
            final int vx = velX;
            final int vy = velY;
            setAnimation(anim(6, 1));
            velX = vx;
            velY = vy;
        }
    }

    /** Phase 26: swing with 4/8, climb with 1/2, drop with 2 at the end, jump off with 5. */
    private void updateRope() {
        if (KeyInput.isKeyPressed(16384)) {
            leaveRope(0, ROPE_JUMP);
            return;
        }
        if (KeyInput.isKeyPressed(2) && linkRest >= linkLength) {
            leaveRope(1, 0);
            return;
        }
        if (KeyInput.isKeyPressed(1)) {
            linkRest = Math.max(0, linkRest - ROPE_STEP);
        } else if (KeyInput.isKeyPressed(2)) {
            linkRest = Math.min(linkLength, linkRest + ROPE_STEP);
        }
        final int dir = heldDir();
        if (dir != 0) {
            setFacing(dir);
            // Angles above 64 put the hero left of the anchor.
            swingAngle -= dir * SWING_STEP;
            if (swingAngle < SWING_MIN) {
                swingAngle = SWING_MIN;
            } else if (swingAngle > SWING_MAX) {
                swingAngle = SWING_MAX;
            }
        } else if (swingAngle < 64) {
            swingAngle++;
        } else if (swingAngle > 64) {
            swingAngle--;
        }
        placeOnRope();
    }

    /** Enters phase 26 on the rope that set linked. */
    private void grabRope() {
        setAction(26, 0, true);
        velX = 0;
        velY = 0;
        swingAngle = 64;
        ropeAtRest = false;
        if (linkRest < 0) {
            linkRest = 0;
        } else if (linkRest > linkLength) {
            linkRest = linkLength;
        }
        placeOnRope();
    }

    /** Puts the top centre of box 1 on the rope at linkRest pixels along swingAngle. */
    private void placeOnRope() {
        final int x = linkX + Assets.deltaX(linkRest << 8, swingAngle);
        final int y = linkY + Assets.deltaY(linkRest << 8, swingAngle);
        posX = x - ((animation.boxes[0] + animation.boxes[2]) / 2 << 8);
        posY = y - (animation.boxes[1] << 8);
        velX = 0;
        velY = 0;
    }

    /** Leaves the rope into phase 6 with the given table step and upward speed. */
    private void leaveRope(final int step, final int speedY) {
        setAction(6, step, true);
        velY = speedY;
        steer(heldDir());
        ropeAtRest = false;
        queuedType = 26;
    }

    /** Throws a copy of the stage's grenade template from the hero's hand. */
    private void throwGrenade() {
        if (stats[37] <= 0) {
            return;
        }
        final int row = findTemplate(55);
        if (row < 0) {
            return;
        }
        readBox(1, Actor.boxA);
        final int y = (Actor.boxA[1] + Actor.boxA[3]) / 2 << 8;
        final Actor grenade = Actor.spawnAt(row, posX + (facingDir() * 8 << 8), y, false);
        if (grenade == null) {
            return;
        }
        stats[37]--;
        grenade.setFacing(facingDir());
        grenade.setAnimation(0);
        setAnimation(ANIM_THROW);
        velX = 0;
    }

    /** Enters cursor mode when the stage has a cursor template; returns true if it started. */
    private boolean startCursor() {
        final int row = findTemplate(33);
        if (row < 0) {
            return false;
        }
        readBox(1, Actor.boxA);
        final Actor cursor = Actor.spawnAt(row, posX, (Actor.boxA[1] + Actor.boxA[3]) / 2 << 8, false);
        if (cursor == null) {
            return false;
        }
        addFlags(0x80000020);
        Camera.overlay = cursor;
        velX = 0;
        setAnimation(anim(0, 0));
        return true;
    }

    /** The first level actor row of the category whose flags hold 0x20 (a template), or -1. */
    private static int findTemplate(final int category) {
        for (int i = 0; i < GameData.actorCount; i++) {
            final int at = GameData.actorOffsets[i];
            final int type = GameData.actorData[at];
            if (type >= 0 && type < GameData.templateTypes.length
                    && GameData.templateTypes[type] == category
                    && (GameData.actorData[at + 2] & 0x20) != 0) {
                return i;
            }
        }
        return -1;
    }

    /** Enters a phase; in the air the fall speed is kept and gravity applies. */
    private void enterKeepingFall(final int phase, final int step) {
        final boolean air = !grounded();
        final int vy = velY;
        setAction(phase, step, true);
        if (air) {
            velY = vy;
            accelY = GRAVITY;
        }
    }

    /** Sets the facing and the horizontal speed from the held direction (0 = stop). */
    private void steer(final int dir) {
        if (dir != 0) {
            setFacing(dir);
        }
        velX = dir * WALK_SPEED;
    }

    /** -1 while left is held, +1 while right is held, else 0. */
    private static int heldDir() {
        if (KeyInput.isKeyDown(4)) {
            return -1;
        }
        if (KeyInput.isKeyDown(8)) {
            return 1;
        }
        return 0;
    }

    /** True when the hero stands on the top of the actor he is locked to. */
    private boolean onTarget() {
        return target != null && (collideMask & 2) != 0;
    }

    /** True on ground tiles (last collision pass) or on top of a locked actor. */
    private boolean grounded() {
        return onGround || onTarget();
    }

    /** GameData.phaseAnims[phase][step] (step < 0 or too large = 0), or 0 when the table lacks it. */
    private static int anim(final int phase, final int step) {
        final byte[][] t = GameData.phaseAnims;
        if (phase < 0 || phase >= t.length || t[phase] == null || t[phase].length == 0) {
            return 0;
        }
        return t[phase][step < 0 || step >= t[phase].length ? 0 : step];
    }
}
