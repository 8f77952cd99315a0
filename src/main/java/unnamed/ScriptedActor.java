/*
 * Runs the per-step behaviour and drawing of many kinds of scripted map object, choosing the
 * behaviour each step from GameData.templateTypes[typeIndex]. reset sets flag 1074266112, and on
 * the next update most behaviours read their map attributes into timers or stats and clear that
 * flag, so that update acts as initialisation. Later updates advance small state machines held in
 * subState, animId, actionTimer and timers, and several behaviours write into fields of
 * GameCanvas.hero, Camera and Actor statics. castRay and traceLine sample a line every two pixels
 * against tiles, the screen edges and actor boxes. Positions and velocities are kept in
 * 1/256-pixel units, so >> 8 gives pixels.
 */
package unnamed;

import game.GameCanvas;
import game.Assets;
import javax.microedition.lcdui.Graphics;

/**
 * One class for many scripted map objects. step and draw switch on
 * GameData.templateTypes[typeIndex], and each case keeps its settings and state in timers.
 */
public final class ScriptedActor extends Actor {
    /**
     * Step count used by tickCounter. It is -1 until the first call, then runs from 1 up to the
     * threshold and back to 0. There is one counter per actor, shared by every behaviour of that
     * actor that calls tickCounter.
     */
    private int frameCounter;

    // End point of the last traced line
    private int lastX;
    private int lastY;
    /**
     * Each row holds one animation id. update reads only rows 0, 3 and 4, giving animation 0 for
     * the idle state, 2 for the reaction state and 4 for the destruction state of the destructible
     * object.
     */
    private static final byte[][] stateTable = new byte[][]{
            new byte[]{0}, new byte[]{1},
            new byte[]{1}, new byte[]{2},
            new byte[]{4}, new byte[]{3}};
    /**
     * Row 1 holds 10, the first collectible animation. The collectible adds three per value of
     * timers[0], so 0 gives 10, 1 gives 13 and so on up to 4, which gives 22.
     */
    private byte[][] pickupAnims;
    /**
     * Static, so every instance of the hero-operated mechanism shares it. Set when the hero starts
     * using a mechanism; cleared at initialisation, when the linked actor is placed and when
     * animation 4 ends.
     */
    private static boolean holdingTarget;
    /**
     * Static cursor accelerations in 1/256 pixels. They are kept between -2304 and 2304 and reset
     * to 0 on any step in which their axis has no key held.
     */
    private static int cursorAccelX;
    private static int cursorAccelY;
    private static boolean reservedFlag = false;

    /**
     * A frameCounter of -1 is raised to 0 by tickCounter on its first call.
     */
    public ScriptedActor() {
        frameCounter = -1;
        pickupAnims = new byte[][]{new byte[0], new byte[]{10}};
    }

    // Resets actor to initial state
    public final void reset() {
        // Type flag 8 advances the animation and sets 0x1000001 before the base reset runs.
        if (hasTypeFlag(8)) {
            nextFrame();
            moveMode |= 0x1000001;
        }
        super.reset();
        // Added after the base reset, so the first update after each reset runs the current
        // behaviour's initialisation branch, which reads attributes and then clears this flag.
        addFlags(1074266112);
    }

    // Main update: type-specific AI, tile reading, collision logic
    public final boolean update() {
        // When the base update reports false, no scripted behaviour runs and false is passed on.
        if (!super.update())
            return false;
        // Every case either returns true or breaks to the final return true, so only the base
        // update can make this method return false.
        switch (GameData.templateTypes[typeIndex]) {
            // Trigger zone controlling Actor.cameraBits and the viewport bounds
            case 3:
                if (hasFlag(1074266112)) {
                    // Attributes 16399..16408 go into timers[0..9] in order. timers[0] and
                    // timers[1] choose which axes to lock, timers[2] and timers[3] give the 4-bit
                    // values packed into cameraBits, and timers[4] selects viewport-bounds mode.
                    timers[0] = readAttr(16399);
                    timers[1] = readAttr(16400);
                    timers[2] = readAttr(16401);
                    timers[3] = readAttr(16402);
                    timers[4] = readAttr(16403);
                    timers[5] = readAttr(16404);  // auto destroy
                    timers[6] = readAttr(16405);  // linked actor 1
                    timers[7] = readAttr(16406);  // linked actor 2
                    timers[8] = readAttr(16407);  // linked actor 3
                    timers[9] = readAttr(16408);  // linked actor 4
                    clearFlags(1074266112);
                }
                // With auto destroy on, the zone keeps working while any non-negative linked id
                // has a live actor. If no slot holds a non-negative id, allDead stays true and the
                // zone removes itself on the first check.
                if (timers[5] != 0) {
                    boolean allDead = true;

                    for (int slot = 0; slot < 4; ++slot) {
                        if (timers[slot + 6] >= 0) {
                            Actor linked;
                            // A linked actor counts as alive only when Actor.spawn returns it and
                            // its stats[1] is above 0.
                            if ((linked = Actor.spawn(timers[slot + 6],
                                    false))
                                    != null && linked.stats[1] > 0) {
                                allDead = false;
                                break;
                            }
                        }
                    }

                    // Removal undoes what the zone set. It unpins the camera bounds, clears all of
                    // cameraBits and zeros the axis settings, then returns before any bits are
                    // added.
                    if (allDead) {
                        Camera.boundsPinned = false;
                        remove(false);
                        Actor.cameraBits = 0;
                        timers[0] = 0;
                        timers[1] = 0;
                        return true;
                    }
                }

                // In viewport mode, if the zone box does not overlap Camera.viewBox, control falls
                // through to the animId bits at the end of the case instead of returning.
                if (timers[4] != 0) {
                    if (Assets.intersects(
                            Camera.viewBox,
                            Actor.readBoxSlot(typeId, Actor.boxA))) {
                        // Bounds are copied only on the first overlapping step while
                        // Camera.boundsPinned is false, then widened by one screen width on both sides
                        // of x.
                        if (!Camera.boundsPinned) {
                            System.arraycopy(
                                    Actor.boxA,
                                    0,
                                    Camera.bounds,
                                    0,
                                    4);
                            // Example: a zone box spanning 400..700 on x, with Screen.width 240,
                            // gives camera bounds 160..940 on x. The y bounds stay as in the box.
                            Camera.bounds[0] -= Screen.width;
                            Camera.bounds[2] += Screen.width;
                        }

                        Camera.boundsPinned = true;
                        // Viewport zones return before reaching the animId bits, so they never add
                        // them to cameraBits.
                        return true;
                    }
                } else {
                    // Actor.boxA and Actor.boxB are static scratch arrays, and later calls in this
                    // step overwrite them. The zone box goes into boxA and hero box 1 into boxB.
                    Actor.readBoxSlot(typeId, Actor.boxA);
                    GameCanvas.hero.readBox(1, Actor.boxB);
                    // Outside the zone this zone adds nothing. A zone without auto destroy that
                    // has an axis value set clears all of cameraBits on every step the hero is
                    // outside it.
                    if (!Assets.intersects(Actor.boxA, Actor.boxB)) {
                        if (timers[5] == 0) {
                            if (timers[0] != 0 || timers[1] != 0) {
                                Actor.cameraBits = 0;
                                return true;
                            }
                        }

                        return true;
                    }

                    // cameraBits layout: timers[2] & 15 in bits 8-11 and timers[3] & 15 in bits 0-3.
                    // Bit 25 comes with targetTileX, bit 26 with targetTileY, and bit 27 with
                    // both. animId is OR-ed in from bit 24 up below.
                    if (timers[0] == 0 && timers[1] == 0) {
                        // Example: timers[2] = 3 and timers[3] = 5 with no axis lock add 0x305. An
                        // animId of 1 then adds 0x1000000, giving 0x1000305 when no other bits
                        // were set.
                        Actor.cameraBits |= (timers[2] & 15) << 8;
                        Actor.cameraBits |= timers[3] & 15;
                    } else if (timers[0] != 0 && timers[1] != 0) {
                        // lockedX and lockedY take this zone's position in whole pixels.
                        Actor.lockedX = posX >> 8;
                        Actor.lockedY = posY >> 8;
                        Actor.cameraBits |= 1 << 27;
                    } else if (timers[0] != 0) {
                        Actor.cameraBits |= 1 << 25;
                        Actor.lockedX = posX >> 8;
                    } else if (timers[1] != 0) {
                        Actor.cameraBits |= 1 << 26;
                        Actor.lockedY = posY >> 8;
                    }
                }

                // This line is reached only from the hero-overlap branch, or in viewport mode
                // without overlap. cameraBits is OR-ed here, so bits from several zones in one
                // step add together until something clears them.
                Actor.cameraBits |= animId << 24;
                return true;

            // Moving platform / elevator
            case 21: {
                // Initialisation returns straight after setting sub-state 0, so the platform
                // neither moves nor carries the hero on that step.
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    timers[0] = readAttr(16399);  // wait trigger
                    timers[1] = readAttr(16400);  // speed
                    timers[2] = readAttr(16401);  // distance
                    timers[3] = readAttr(16402);  // direction (0-3)
                    timers[4] = readAttr(16403);  // wait delay
                    // timers[5] is always the larger end of the travel range and timers[6] the
                    // smaller, in pixels. timers[7] is the current direction, +1 or -1. For
                    // example, prevY of 100 pixels, distance 40 and direction 0 give the range
                    // 60..100, starting upwards. Direction values outside 0-3 leave timers[5..7]
                    // unset.
                    if (timers[3] == 0) {
                        timers[7] = -1;
                        timers[5] = prevY >> 8;
                        timers[6] = (prevY >> 8) + (timers[2]
                                * timers[7]);
                    } else if (timers[3] == 1) {
                        timers[7] = 1;
                        timers[6] = prevY >> 8;
                        timers[5] = (prevY >> 8) + (timers[2]
                                * timers[7]);
                    } else if (timers[3] == 2) {
                        timers[7] = -1;
                        timers[5] = prevX >> 8;
                        timers[6] = (prevX >> 8) + (timers[2]
                                * timers[7]);
                    } else if (timers[3] == 3) {
                        timers[7] = 1;
                        timers[6] = prevX >> 8;
                        timers[5] = (prevX >> 8) + (timers[2]
                                * timers[7]);
                    }
                    setSubState(0);
                    return true;
                }

                GameCanvas.hero.follow(this);
                // actionTimer and the delay are both scaled by getSizeClass, so the comparison
                // below counts steps rather than size units.
                actionTimer = actionTimer + getSizeClass();
                switch (subState) {
                    case 0:
                        // With wait trigger 1, the platform leaves after the delay. With 0, it
                        // leaves once the hero targets it or its position has changed since the
                        // previous step. Velocity is |speed| times the current direction, shifted
                        // into 1/256 pixels: speed 2 moving in direction -1 gives -512, two pixels
                        // per step. Directions 0 and 1 move on y; 2 and 3 move on x.
                        if (timers[0] == 1) {
                            if (actionTimer > timers[4] * getSizeClass()) {
                                setSubState(1);
                                if (timers[3] != 1 && timers[3] != 0) {
                                    velX = Math.abs(timers[1]) * timers[7] << 8;
                                } else {
                                    velY = Math.abs(timers[1]) * timers[7] << 8;
                                }
                            }
                        } else if (timers[0] == 0
                                && (GameCanvas.hero.target == this
                                || prevY != posY || prevX != posX)) {
                            setSubState(1);
                            if (timers[3] != 1 && timers[3] != 0) {
                                velX = Math.abs(timers[1]) * timers[7] << 8;
                            } else {
                                velY = Math.abs(timers[1]) * timers[7] << 8;
                            }
                        }
                        break;
                    case 1:
                        // Once the platform passes the end for its direction, it is snapped onto
                        // that end, the direction flips and it waits again in sub-state 0.
                        // Example: with a larger end of 100, a platform at 99 moving +2 reaches
                        // 101, is set back to 100, and then turns to -1.
                        stepPosition();
                        if (timers[7] == 1) {
                            if (timers[3] != 1 && timers[3] != 0) {
                                if (posX >= timers[5] << 8) {
                                    posX = timers[5] << 8;
                                    timers[7] = -timers[7];
                                    setSubState(0);
                                }
                            } else if (posY >= timers[5] << 8) {
                                posY = timers[5] << 8;
                                timers[7] = -timers[7];
                                setSubState(0);
                            }
                        } else if (timers[3] != 1 && timers[3] != 0) {
                            if (posX <= timers[6] << 8) {
                                posX = timers[6] << 8;
                                timers[7] = -timers[7];
                                setSubState(0);
                            }
                        } else if (posY <= timers[6] << 8) {
                            posY = timers[6] << 8;
                            timers[7] = -timers[7];
                            setSubState(0);
                        }
                }

                // A carried hero is placed at the platform's box offset boxes[1] below posY.
                // Horizontal platforms pass velX as carrySpeed and a waiting platform sets it to
                // 0; a moving vertical platform leaves carrySpeed as it was.
                if (GameCanvas.hero.target == this) {
                    GameCanvas.hero.posY = posY + (animation.boxes[1]
                            << 8);
                    if (timers[3] == 2 || timers[3] == 3) {
                        GameCanvas.hero.carrySpeed = velX;
                    }

                    if (subState == 0) {
                        GameCanvas.hero.carrySpeed = 0;
                    }
                }
                return true;
            }

            // Collapsing block: solid until the hero lingers on it, then falls
            case 22:
                // Marks the tiles under box 1 with value 10, which traceLine treats as blocking
                // because it stops at tile values of 10 or more. These tiles are set back to -1
                // only in sub-state 2.
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    timers[0] = readAttr(16400);   // trigger delay
                    timers[1] = readAttr(16401);
                    timers[2] = 20;
                    readBox(1, Actor.boxB);
                    GameCanvas.mapLoader.map.setTilesInBox(Actor.boxB, 10, true);
                    setSubState(0);
                    return true;
                }

                Hero player = GameCanvas.hero;
                switch (subState) {
                    case 0:
                        // In sub-state 0, actionTimer counts only on steps when the hero is
                        // visible, and it is not reset when the hero is not. Once it passes the
                        // delay, the block moves to sub-state 1. Sub-state 1 waits for its
                        // animation to end, then counts again and resets on any step without sight
                        // of the hero.
                        if (canSee(player)) {
                            actionTimer = actionTimer + getSizeClass();
                            if (actionTimer > timers[0] * getSizeClass()) {
                                setSubState(1);
                                setAnimation(1);
                            }
                        }
                        break;
                    case 1:
                        if (animation.checkState(4)) {
                            if (canSee(player)) {
                                actionTimer = actionTimer + getSizeClass();
                                if (actionTimer > timers[0] * getSizeClass()) {
                                    setSubState(2);
                                    setAnimation(1);
                                    animation.addFlag(8);
                                }
                            } else {
                                actionTimer = 0;
                            }
                        }
                        break;
                    case 2:
                        // After more than ten size-scaled units of actionTimer, the tiles under
                        // box 1 are cleared to -1. Animation 2 and physics then take over in
                        // sub-state 3.
                        actionTimer = actionTimer + getSizeClass();
                        if (actionTimer > 10
                                * getSizeClass()) {
                            readBox(1, Actor.boxB);
                            GameCanvas.mapLoader.map.setTilesInBox(Actor.boxB, -1, false);
                            setSubState(3);
                            setAnimation(2);
                        }
                        break;
                    case 3:
                        actionTimer = actionTimer + getSizeClass();
                        // Case 3 falls into default. From here on, physics runs every step and
                        // flag 8 is added once the animation ends. The block is not removed by
                        // this code.
                        applyPhysics();
                        if (animation.checkState(4)) {
                            animation.addFlag(8);
                        }
                    default:
                        break;
                }

                return true;

            // Springboard: launches the hero upwards
            case 23:
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    return true;
                }

                Hero jumper = GameCanvas.hero;
                GameCanvas.hero.follow(this);
                switch (subState) {
                    case 0:
                        // Sub-state 0 moves to 1 only after launch animation 1 has ended.
                        // Sub-state 1 returns the spring to animation 0 when the hero's current
                        // animation ends.
                        if (animId == 1) {
                            if (animation.checkState(4)) {
                                setSubState(1);
                            }
                        }

                        // The launch repeats on every step in which the hero is visible and
                        // targets this spring. It sets action 6 and velY = -(0x1f << 8) = -7936,
                        // which is 31 pixels per step toward negative y.
                        if (canSee(jumper)) {
                            if (jumper.target == this) {
                                setAnimation(1);
                                jumper.setAction(6, -1, true);
                                jumper.animation.addFlag(8);
                                jumper.velY = -(0x1f << 8);
                            }
                        }
                        break;
                    case 1:
                        if (jumper.animation.checkState(4)) {
                            setSubState(0);
                            setAnimation(0);
                        }
                    default:
                        break;
                }

                return true;

            // Emitter that traces coloured rays
            case 24: {
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    timers[0] = readAttr(16399);  // mode: 0/1 sweep, 2 radial, 3 horizontal, 4 vertical
                    timers[1] = readAttr(16400);  // sweep range
                    timers[2] = readAttr(16401);  // pause at the sweep ends; 0 enables the animation cycle in modes 3/4
                    timers[5] = readAttr(16402);  // ray count (radial)
                    timers[7] = readAttr(16403);  // vertical ray offset (sweep)
                    timers[6] = readAttr(16404);  // rotation step (radial)
                    timers[8] = readAttr(16405);  // ticks before animation 2
                    timers[9] = readAttr(16406);  // ticks spent in animation 3
                    setAnimation(1);
                }

                // animId 0 is never kept: it is replaced by animation 1, so the mode 3/4 cycle
                // starts from 1.
                if (animId == 0) {
                    setAnimation(1);
                }

                if (timers[0] != 0 && timers[0] != 1) {
                    if (timers[0] == 2) {
                        // Radial mode spreads the rays evenly. Four rays give angleStep 90,
                        // pointing at timers[4], +90, +180 and +270. Integer division drops the
                        // remainder, so 7 rays use a step of 51 and leave a gap of 54 before the
                        // first ray.
                        if (timers[5] > 0) {
                            int angleStep = 360 / timers[5];

                            for (int ray = 0; ray < timers[5]; ++ray) {
                                castRay(Assets.axisComponent(1, timers[4] + angleStep * ray),
                                        -Assets.axisComponent(0, timers[4] + angleStep * ray),
                                        true,
                                        16737677);
                            }

                            // After casting, the whole fan turns by timers[6]. The two checks keep
                            // the angle in 0..359 when the step's magnitude is below 360: 350 + 20
                            // = 370 becomes 10, and 5 - 5 = 0 becomes 360 and then 0.
                            timers[4] += timers[6];
                            if (timers[4] <= 0) {
                                timers[4] = timers[4] + 360;
                            }

                            if (timers[4] >= 360) {
                                timers[4] = timers[4] - 360;
                            }
                        }
                    } else if (timers[0] == 3 || timers[0] == 4) {
                        // This mode counts actionTimer by 1, not by getSizeClass.
                        ++actionTimer;
                        // When timers[2] is 0, the ray fires only in animation 3. Animation 1
                        // lasts until actionTimer exceeds timers[8], animation 2 runs to its end,
                        // and animation 3 lasts timers[9] steps before the cycle restarts. The
                        // early returns in animations 1 and 2 skip the ray. A non-zero timers[2]
                        // casts on every step.
                        if (timers[2] == 0) {
                            if (animId == 1) {
                                if (actionTimer > timers[8]) {
                                    setAnimation(2);
                                }

                                return true;
                            }

                            if (animId == 2) {
                                if (animation.checkState(4)) {
                                    actionTimer = 0;
                                    setAnimation(3);
                                }

                                return true;
                            }

                            if (animId == 3 && actionTimer > timers[9]) {
                                actionTimer = 0;
                                setAnimation(1);
                            }
                        }

                        // The ray is a one-pixel step along a single axis. It points toward
                        // negative x or y when flag -2147483647 is set. castRay uses only its
                        // direction, not its size.
                        int stepX = 0;
                        int stepY = 0;
                        if (timers[0] == 3) {
                            if (hasFlag(-2147483647)) {
                                stepX = -(1 << 8);
                            } else {
                                stepX = 1 << 8;
                            }

                            stepY = 0;
                        } else if (timers[0] == 4) {
                            stepX = 0;
                            if (hasFlag(-2147483647)) {
                                stepY = -(1 << 8);
                            } else {
                                stepY = 1 << 8;
                            }
                        }

                        // Even actionTimer values pass color -1, so the ray is painted only on
                        // every other step but traced on each.
                        castRay(stepX,
                                stepY,
                                true,
                                (actionTimer & 1) == 0 ? -1 : 16711680);
                    }
                    return true;
                }

                // Sweep modes move the ray's x direction timers[4] by one per step between
                // -timers[1] and timers[1], with timers[7] as a fixed y direction. At either end
                // no ray is cast: animation 2 plays while tickCounter counts timers[2] steps, then
                // animation 3 starts and timers[3] picks the way back. Example: with range 30,
                // reaching 30 sets timers[3] to 1, so the next values are 29, 28 and on down to
                // -30.
                if (timers[4] == -timers[1] || timers[4] == timers[1]) {
                    if (!tickCounter(timers[2])) {
                        if (animId != 2) {
                            setAnimation(2);
                        }
                        return true;
                    }

                    if (animId != 3) {
                        setAnimation(3);
                    }

                    timers[3] = timers[4] > 0 ? 1 : 0;
                } else {
                    castRay(timers[4],
                            timers[7],
                            true,
                            65280);
                }

                if (timers[3] == 1) {
                    --timers[4];
                } else {
                    ++timers[4];
                }
                return true;
            }

            // Zone that records its span on the hero while the hero overlaps it
            case 25:
                // Runs only while hero.inZone is false, so the first overlapping zone fills zoneY
                // and the fixed-point zoneLeft and zoneRight. Later zones are skipped while inZone
                // stays true.
                if (!GameCanvas.hero.inZone) {
                    if (hasFlag(1074266112)) {
                        clearFlags(1074266112);
                    }

                    Hero visitor = GameCanvas.hero;
                    Actor.readBoxSlot(typeId, Actor.boxA);
                    visitor.readBox(1, Actor.boxB);
                    if (Assets.intersects(Actor.boxA, Actor.boxB)) {
                        visitor.inZone = true;
                        visitor.zoneY = posY;
                        visitor.zoneLeft = Actor.boxA[0] << 8;
                        visitor.zoneRight = Actor.boxA[2] << 8;
                        return true;
                    }

                    visitor.inZone = false;
                }
                return true;

            // Destructible object; may spawn another actor when destroyed
            case 26: {
                // Health goes into stats[1] and its copy into stats[2]. Attributes 16400 and 16402
                // equal to 1 set timers[0] (remove when destruction ends) and timers[1] (also
                // interact with the player). timers[2] holds the type to spawn, and timers[3] and
                // timers[4] hold its settings.
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    stats[1] = readAttr(16399);
                    stats[2] = stats[1];
                    stats[5] = readAttr(16401);
                    timers[2] = readAttr(16403);
                    timers[3] = readAttr(16404);
                    timers[4] = readAttr(16405);
                    if (readAttr(16400) == 1) {
                        timers[0] = 1;
                    }

                    if (readAttr(16402) == 1) {
                        timers[1] = 1;
                    }

                    if (hasTypeFlag(8)) {
                        fallStep();
                    }

                    setSubState(0);
                } else {
                    // When flag 1074790400 is set and health remains, reaction animation 2 starts
                    // in sub-state 3, unless that animation is already playing. With health at
                    // zero or less, destruction animation 4 starts in sub-state 4. The flag is
                    // cleared either way, so each occurrence is handled once.
                    if (hasFlag(1074790400)) {
                        if (animId != stateTable[3][0]
                                && stats[1] > 0) {
                            setSubState(3);
                            setAnimation(stateTable[3][0]);
                        } else if (stats[1] <= 0) {
                            setSubState(4);
                            setAnimation(stateTable[4][0]);
                        }

                        clearFlags(1074790400);
                    }

                    switch (subState) {
                        case 3:
                            if (animation.checkState(4)) {
                                setSubState(0);
                                setAnimation(stateTable[0][0]);
                            }
                            break;
                        case 4:
                            // Timers.start(3, 500) runs only while Timers.shakeFrames is 0 or
                            // less, so a running shake is not restarted every step.
                            if (Timers.shakeFrames <= 0) {
                                Timers.start(3, 500);
                            }

                            if (animId == stateTable[4][0]
                                    && !animation.checkState(4)) {
                                // While destruction animation 4 runs, the effect
                                // GameData.effectIds[getKind() + 16] spawns each step at box 2's
                                // far corner, offset from posX and posY. A box whose two corners
                                // coincide spawns nothing.
                                int effectIndex = getKind() + 16;
                                readBoxAlt(2, Actor.boxA);
                                if (Actor.boxA[0] != Actor.boxA[2]
                                        || Actor.boxA[1] != Actor.boxA[3]) {
                                    GameCanvas.effects.spawn(GameData.effectIds[effectIndex],
                                            (posX >> 8) + Actor.boxA[2],
                                            (posY >> 8) + Actor.boxA[3],
                                            hasFlag(-2147483647),
                                            (short) 2);
                                }
                            }

                            // With timers[0] set, the object is removed when the animation ends.
                            // Otherwise flag 8 is added to its animation every step and the object
                            // stays.
                            if (timers[0] == 1) {
                                if (animation.checkState(4)) {
                                    remove(false);
                                    return true;
                                }
                            } else {
                                animation.addFlag(8);
                            }

                            // interactWithActors runs on every destruction step;
                            // interactWithPlayer runs only when timers[1] is 1.
                            interactWithActors();
                            if (timers[1] == 1) {
                                interactWithPlayer();
                            }

                            // The drop spawns once, because timers[2] becomes -1 whether or not
                            // Actor.spawnAt returned an actor. It appears 5 pixels above this object
                            // and starts in phase 1.
                            if (timers[2] > 0) {
                                int spawnType = timers[2];
                                int spawnParam0 = timers[4];
                                int spawnParam1 = timers[3];
                                Actor spawned;
                                if ((spawned = Actor.spawnAt(spawnType,
                                        posX,
                                        posY - 5 * 256,
                                        false))
                                        != null) {
                                    // The spawned actor gets these settings crosswise: timers[3]
                                    // (attribute 16404) becomes its timers[1], and timers[4]
                                    // (attribute 16405) becomes its timers[0].
                                    spawned.timers[1] = spawnParam1;
                                    spawned.timers[0] = spawnParam0;
                                    spawned.setSubState(1);
                                }

                                timers[2] = -1;
                            }
                    }
                }

                // Physics runs on every step, including the initialisation step, which here does
                // not return early.
                applyPhysics();
                return true;
            }

            // Hero-operated mechanism that holds and moves a linked actor
            case 29: {
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    timers[0] = readAttr(16399);  // linked actor

                    holdingTarget = false;
                    setSubState(0);
                    return true;
                }

                Hero operator = GameCanvas.hero;
                switch (subState) {
                    case 0: {
                        // The linked actor is placed at box 2's centre x, and at its bottom edge
                        // when facing -1, otherwise its top edge. (left + right) << 7 is the pixel
                        // midpoint in fixed point. If ensureActor returns null, the mechanism
                        // stays in sub-state 0 and retries next step. With animId other than 0,
                        // the placement is skipped.
                        if (animId == 0) {
                            Actor linked;
                            if ((linked = ensureActor(timers[0])) == null) {
                                return true;
                            }

                            readBox(2, Actor.boxA);
                            linked.posX = (Actor.boxA[2] + Actor.boxA[0])
                                    << 7;
                            linked.posY = (facingDir() == -1 ? Actor.boxA[3] : Actor.boxA[1])
                                    << 8;
                            holdingTarget = false;
                        }

                        setSubState(1);
                        return true;
                    }

                    case 1:
                        // Each step adds one to animation.time; the time > 5 and time > 2 checks
                        // below read it.
                        ++animation.time;
                        // When the hero starts using the mechanism, he is centred on box 1 and put
                        // into sub-state 20 with its first animation, and holdingTarget is set.
                        // Use ends when animation 4 finishes: holdingTarget clears, the mechanism
                        // returns to animation 0 and the hero moves to sub-state 6.
                        if (holdingTarget) {
                            if (animation.checkState(4)
                                    && animId == 4) {
                                holdingTarget = false;
                                setAnimation(0);
                                operator.setSubState(6);
                                operator.setAnimation(GameData.phaseAnims[6][3]);
                                operator.animation.addFlag(8);
                            }
                        } else if (GameCanvas.hero.hasTarget(this)) {
                            readBox(1, Actor.boxA);
                            operator.setPosX((Actor.boxA[0] + Actor.boxA[2])
                                    / 2 << 8);
                            animation.addFlag(8);
                            setAnimation(0);
                            operator.setSubState(20);
                            operator.setAnimation(GameData.phaseAnims[20][0]);
                            holdingTarget = true;
                        }

                        if (holdingTarget) {
                            // Animations advance 0, 1, 2, 3, 4, each waiting for its end, except
                            // animation 2, which advances once time passes 5. The hero follows
                            // with phaseAnims[20][1] at animation 2 and phaseAnims[20][2] at
                            // animation 3.
                            if (animation.checkState(4) && animId != 2
                                    || animId == 2 && animation.time > 5) {
                                animation.addFlag(8);
                                setAnimation(animId + 1);
                                if (animId == 2) {
                                    operator.setAnimation(GameData.phaseAnims[20][1]);
                                } else if (animId == 3) {
                                    operator.setAnimation(GameData.phaseAnims[20][2]);
                                }
                            }

                            // While held, the hero sits at the box offset boxes[1] - 1 pixels from
                            // posY, with both velocities zeroed every step.
                            operator.posY = posY + (animation.boxes[1] - 1
                                    << 8);
                            operator.velX = operator.velY = 0;
                            Actor linked;
                            if ((linked = ensureActor(timers[0])) != null) {
                                readBox(2, Actor.boxA);
                                // While animation 2 is past time 2, the linked actor moves (time -
                                // 7) * 10 pixels on y per step: -40 at time 3, -30 at time 4 and
                                // -20 at time 5. At other times it sits on the box 2 edge chosen
                                // by facing. Either way, its animation time is set to its y in
                                // pixels.
                                if (animId == 2 && animation.time > 2) {
                                    linked.posY += (animation.time - 7)
                                            * 10 << 8;
                                    linked.animation.setTime(linked.posY >> 8);
                                } else {
                                    linked.posY = (facingDir() == -1 ? Actor.boxA[3] : Actor.boxA[1])
                                            << 8;
                                    linked.animation.setTime(linked.posY >> 8);
                                }
                            }
                        }
                    // Sub-state 1 falls into default, so every path in this case ends with return
                    // true.
                    default:
                        return true;
                }
            }

            // Interaction point that puts the hero into action 21
            case 30:
                // The starting animation sets the hero's facing. Animation 0 gives -1, 2 gives 1,
                // and 4 or 6 give 0, which becomes -1 when flag -2147483647 is set.
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    if (animId == 0) {
                        timers[0] = GameData.phaseAnims[21][1];
                        timers[1] = -1;
                    } else if (animId == 2) {
                        timers[0] = GameData.phaseAnims[21][1];
                        timers[1] = 1;
                    } else if (animId == 4 || animId == 6) {
                        timers[0] = GameData.phaseAnims[21][0];
                        timers[1] = 0;
                    }

                    setSubState(0);
                } else {
                    Hero user = GameCanvas.hero;
                    switch (subState) {
                        case 0:
                            // When the hero targets this point, he is moved to its x, given the
                            // facing, and put in sub-state 21. This object then steps to its next
                            // animation (0 to 1, 2 to 3 and so on). When that animation ends, it
                            // steps back and accepts the hero again.
                            if (GameCanvas.hero.hasTarget(this)) {
                                user.setPosX(posX);
                                user.setFacing(timers[1]);
                                if (timers[1] == 0
                                        && hasFlag(-2147483647)) {
                                    user.setFacing(-1);
                                }

                                user.setSubState(21);
                                user.animation.addFlag(8);
                                user.setAnimation(GameData.phaseAnims[21][3]);
                                setAnimation(animId + 1);
                                setSubState(1);
                            }
                            break;
                        case 1:
                            if (animation.checkState(4)) {
                                setAnimation(animId - 1);
                                setSubState(0);
                            }
                        default:
                            break;
                    }
                }
                break;

            // Zone that stores its span and facing on the hero when entered
            case 31: {
                // posX is set once to the centre of the zone's map box, in fixed point; rangeX
                // later copies it.
                if (hasFlag(1074266112)) {
                    Actor.readBoxSlot(typeId, Actor.boxA);
                    posX = (Actor.boxA[2] + Actor.boxA[0]) / 2
                            << 8;
                    clearFlags(1074266112);
                }

                Hero visitor;
                (visitor = GameCanvas.hero).readBox(1,
                        Actor.boxA);
                Actor.readBoxSlot(typeId, Actor.boxB);
                // Only the first zone the hero enters is recorded; others are skipped while
                // hero.inRange stays set.
                if (!visitor.inRange
                        && Assets.intersects(Actor.boxA, Actor.boxB)) {
                    visitor.inRange = true;
                    // rangeY and rangeLimit are the zone's top and bottom in pixels, while rangeX
                    // is in fixed point.
                    visitor.rangeY = Actor.boxB[1];
                    visitor.rangeLimit = Actor.boxB[3];
                    visitor.rangeX = posX;
                    visitor.rangeDir = facingDir();
                }
                return true;
            }

            // Swing rope drawn as a chain of segments
            case 32: {
                // timers[3] is the height of one segment (box 1), and timers[1] is how many whole
                // segments fit in the map box's height. A 100-pixel box with 16-pixel segments
                // gives 6, dropping the remainder.
                if (hasFlag(1074266112)) {
                    readBox(1,
                            Actor.boxA);
                    timers[3] = Actor.boxA[3] - Actor.boxA[1];
                    Actor.readBoxSlot(typeId, Actor.boxA);
                    int ropeHeight = Actor.boxA[3] - Actor.boxA[1];
                    timers[1] = ropeHeight / timers[3];
                    // timers[0] is the angle passed to Assets.deltaX/deltaY when drawing. 64 is
                    // the value it returns to when no hero is on the rope.
                    timers[0] = 64;
                    clearFlags(1074266112);
                }

                Hero swinger;
                // Flags -2147483392 are cleared only while the hero is out of sub-state 26 and
                // ropeAtRest is true; every other step sets them.
                if ((swinger = GameCanvas.hero).subState != 26
                        && swinger.ropeAtRest) {
                    clearFlags(-2147483392);
                } else {
                    addFlags(-2147483392);
                }

                // The hero is attached on a step when he is visible, not yet linked and in
                // sub-state 6. linkLength is the full rope: segments times segment height.
                if (!swinger.linked && canSee(swinger)
                        && swinger.subState == 6) {
                    swinger.linked = true;
                    swinger.linkedType = typeId;
                    swinger.linkedFlag = readAttr(16399) == 1;
                    swinger.linkLength = timers[1] * timers[3];
                    swinger.linkX = posX;
                    swinger.linkY = posY;
                    // If queuedType is 26, the grab point is taken only once actionTimer reaches
                    // 15.
                    if (swinger.subState != 26
                            && (swinger.queuedType != 26 || swinger.actionTimer
                            >= 15)) {
                        // With attribute 16399 at 0, the hero rests at the rope's full length.
                        // Otherwise his box top is measured from the anchor at posY and rounded
                        // down to whole segments: 8-pixel segments and a 27-pixel offset give
                        // timers[2] = 3 and linkRest = 24.
                        if (readAttr(16399) == 0) {
                            swinger.linkRest = swinger.linkLength;
                            return true;
                        }

                        swinger.readBox(1,
                                Actor.boxA);
                        int offset = Actor.boxA[1] - (posY >> 8);
                        timers[2] = offset / timers[3];
                        swinger.linkRest = timers[2] * timers[3];
                    }
                }
                return true;
            }

            // Free-moving cursor controlled by the direction keys
            case 33: {
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    return true;
                }

                Actor found = null;

                // Walks the slot list from GameCanvas.headSlot through nextSlot until a negative
                // slot or a match. A candidate needs type flag 1 and flag -2147483640, and the
                // cursor point must lie in its box 1.
                for (int slot = GameCanvas.headSlot; slot >= 0;
                     slot = GameCanvas.nextSlot[slot]) {
                    Actor candidate;
                    if ((candidate = GameCanvas.actors[slot]).hasTypeFlag(1)
                            && candidate != this
                            && candidate != GameCanvas.hero
                            && candidate.hasFlag(-2147483640)) {
                        candidate.readBox(1,
                                Actor.boxB);
                        if (Assets.pointInBox(Actor.boxB,
                                posX >> 8,
                                posY >> 8)) {
                            found = candidate;
                            break;
                        }
                    }
                }

                // Actor.primary is the first actor in slot order under the cursor point, excluding the
                // cursor and the hero, or null.
                Actor.primary = found;
                boolean moveLeft = KeyInput.isKeyDown(4);
                boolean moveRight = KeyInput.isKeyDown(8);
                boolean moveUp = KeyInput.isKeyDown(1);
                boolean moveDown = KeyInput.isKeyDown(2);
                int dx = 0;
                int dy = 0;
                if (moveLeft) {
                    // Base speed is 1280 (5 pixels). Each held step adds 256 up to ±2304, so speed
                    // runs 6, 7 … 14 pixels per step, and releasing the axis resets it. cursorAccelX
                    // and cursorAccelY are static, shared by every cursor.
                    dx = -1280;
                    if (cursorAccelX > -2304) {
                        cursorAccelX -= 1 << 8;
                    }
                }

                // Holding left and right together gives dx = 1280, because right is checked last,
                // while the two acceleration changes cancel. Up and down together likewise favour
                // down.
                if (moveRight) {
                    dx = 1280;
                    if (cursorAccelX < 2304) {
                        cursorAccelX += 1 << 8;
                    }
                }

                if (moveUp) {
                    dy = -1280;
                    if (cursorAccelY > -2304) {
                        cursorAccelY -= 1 << 8;
                    }
                }

                if (moveDown) {
                    dy = 1280;
                    if (cursorAccelY < 2304) {
                        cursorAccelY += 1 << 8;
                    }
                }

                // Example: holding right for three steps gives cursorAccelX 256, 512 and 768, so
                // dx is 1536, 1792 and 2048, which is 6, 7 and 8 pixels.
                if (dx == 0) {
                    cursorAccelX = 0;
                } else {
                    dx += cursorAccelX;
                }

                if (dy == 0) {
                    cursorAccelY = 0;
                } else {
                    dy += cursorAccelY;
                }

                posX += dx;
                posY += dy;
                // Clamping lets x reach exactly the map width and y exactly the map height in
                // pixels; negative positions are raised to 0.
                if (posX >> 8 >= GameCanvas.mapLoader.map.width) {
                    posX = GameCanvas.mapLoader.map.width
                            << 8;
                }

                if (posX >> 8 < 0) {
                    posX = 0;
                }

                if (posY >> 8 >= GameCanvas.mapLoader.map.height) {
                    posY = GameCanvas.mapLoader.map.height
                            << 8;
                }

                if (posY >> 8 < 0) {
                    posY = 0;
                }

                // Key 2048 ends cursor mode: the hero returns to action 0, his flags -2147483616
                // are cleared, Camera.overlay and Actor.secondary are reset, key state is reset
                // and the cursor removes itself.
                if (KeyInput.isKeyPressed(2048)) {
                    GameCanvas.hero.setAction(0, -1, true);
                    GameCanvas.hero.clearFlags(-2147483616);
                    Camera.overlay = null;
                    KeyInput.reset();
                    remove(false);
                    Actor.secondary = null;
                }

                stepPosition();
                return true;
            }

            // Collectible item
            case 34:
                // Only timers[2] is read at initialisation; the item can be collected only while
                // it holds -1.
                if (hasFlag(1074266112)) {
                    timers[2] = readAttr(16399);
                    clearFlags(1074266112);
                    return true;
                }

                switch (subState) {
                    case 0:
                        // Sub-state 0 waits for the current animation to end, then shows the
                        // item's animation, chosen from pickupAnims and timers[0].
                        if (animation.checkState(4)) {
                            setSubState(1);
                            setAnimation(pickupAnims[1][0]
                                    + timers[0] * 3);
                        }
                        break;
                    case 1:
                        // Each item animation gives one reward and switches to the next id.
                        // Animations 10, 19 and 22 add 500, 1000 and 2000 to Hero.totalScore, 13
                        // adds 10 to hero stats[37], and 16 adds one to Hero.counters[3]. Any
                        // other animation gives nothing, but the item still moves to sub-state 2.
                        if (overlapsWith(GameCanvas.hero)
                                && timers[2] == -1) {
                            switch (animId) {
                                case 10:
                                    Hero.totalScore += 500;
                                    addFloatingMessage(0,
                                            "分数+500",
                                            (byte) 1);
                                    setAnimation(11);
                                    break;
                                case 13:
                                    GameCanvas.hero.stats[37] += 10;
                                    addFloatingMessage(0,
                                            "手雷+10",
                                            (byte) 1);
                                    setAnimation(14);
                                    break;
                                case 16:
                                    Hero.counters[3]++;
                                    setAnimation(17);
                                    break;
                                case 19:
                                    Hero.totalScore += 1000;
                                    addFloatingMessage(0,
                                            "分数+1000",
                                            (byte) 1);
                                    setAnimation(20);
                                    break;
                                case 22:
                                    Hero.totalScore += 2000;
                                    addFloatingMessage(0,
                                            "分数+2000",
                                            (byte) 1);
                                    setAnimation(23);
                            }

                            setSubState(2);
                        }
                        break;
                    case 2:
                        // The item stays while messages still holds entries, and is removed only
                        // once its animation has also ended.
                        if (animation.checkState(4)
                                && messages.size() == 0) {
                            remove(false);
                        }
                }
                break;

            // Bouncing debris that disappears after a while
            case 68: {
                if (hasFlag(1074266112)) {
                    clearFlags(1074266112);
                    return true;
                }

                // Debris runs in two phases timed by tickCounter: 15 steps of bouncing in
                // animation 76, then 10 steps in animation 77 before removal. tickCounter resets
                // to 0 when it fires, so the second count starts fresh.
                if (animId == 76) {
                    // The debris turns round and halves its horizontal speed on every wallAhead
                    // step.
                    if (wallAhead) {
                        flipHorizontal();
                        velX /= 2;
                    }

                    // A landing while falling with horizontal speed reverses velY to a third or a
                    // quarter at random and halves velX; velY 1200 becomes -400 or -300. Once velX
                    // reaches 0, the debris stops bouncing.
                    if (velY > 0 && onGround && velX != 0) {
                        if (Assets.random(0, 1) == 1) {
                            velY /= -3;
                            velX /= 2;
                        } else {
                            velY /= -4;
                            velX /= 2;
                        }
                    }

                    if (tickCounter(15)) {
                        setAnimation(77);
                    }

                    applyPhysics();
                } else if (animId == 77) {
                    if (tickCounter(10)) {
                        remove(false);
                        return true;
                    }
                }
                return true;
            }

            default:
                return true;
        }

        // Reached by the cases that break instead of returning: the interaction point and the
        // collectible.
        return true;
    }

    // Advances and checks a frame counter against threshold; returns true and resets when reached
    public final boolean tickCounter(int ticks) {
        // Example: tickCounter(15) returns false for 14 calls and true on the 15th, which resets
        // the count. A ticks value of 1 or less returns true on every call.
        if (frameCounter < 0) {
            frameCounter = 0;
        }

        if (++frameCounter < ticks) {
            return false;
        }

        frameCounter = 0;
        return true;
    }

    // Casts a ray from the centre of this actor's box in the given direction; optionally paints it and returns the actor hit
    public final Actor castRay(int dirX, int dirY, boolean checkActors, int color) {
        // A zero direction returns null at once, so length is never computed for a zero vector.
        if (dirX == 0 && dirY == 0) {
            return null;
        }

        int originX;
        int originY;
        readBox(1, Actor.boxA);
        // (a + b) << 7 is the pixel centre in fixed point: a box spanning 10..30 gives 40 << 7 =
        // 5120, which is 20 pixels.
        originX = Actor.boxA[0] + Actor.boxA[2] << 7;
        originY = Actor.boxA[1] + Actor.boxA[3] << 7;
        int length = Assets.distance(dirX, dirY);
        // Each component is scaled to 256 per unit of length, then multiplied by 512. With dirX
        // 256, dirY 0 and length 256, the end lies 131072 units (512 pixels) from the origin,
        // unless traceLine stops earlier.
        int dx = (dirX << 8) / length << 9;
        int dy = (dirY << 8) / length << 9;
        int hit;
        // A beam is painted only when traceLine did not return -2, meaning an actor, tile or
        // screen edge stopped the ray, and only for a non-negative color. It runs from the origin
        // to lastX/lastY, with a second copy one fixed-point unit lower: on x for vertical rays,
        // on y for horizontal ones, and on both otherwise.
        if ((hit = traceLine(originX, originY, originX + dx, originY + dy, true)) != -2) {
            if (color >= 0) {
                BeamEffect.spawn(color, originX >> 8, originY >> 8, lastX >> 8, lastY >> 8);
                if (dx == 0) {
                    BeamEffect.spawn(color, originX - 1 >> 8, originY >> 8, lastX - 1 >> 8, lastY >> 8);
                } else if (dy == 0) {
                    BeamEffect.spawn(color, originX >> 8, originY - 1 >> 8, lastX >> 8, lastY - 1 >> 8);
                } else {
                    BeamEffect.spawn(color, originX - 1 >> 8, originY - 1 >> 8, lastX - 1 >> 8, lastY - 1 >> 8);
                }
            }
        }

        // A non-negative result is looked up through GameCanvas.slotToIndex to find the actor; -1
        // and -2 both return null.
        if (hit >= 0) {
            return GameCanvas.actors[GameCanvas.slotToIndex[hit]];
        }
        return null;
    }

    // Traces line from origin to target; returns -1 when blocked by a solid tile or the screen edge,
    // the typeId of an actor that was hit, or -2 when nothing was hit
    public final int traceLine(int x, int y, int targetX, int targetY, boolean checkActors) {
        int stepX = 0;
        int stepY = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        int result = -2;
        // One sample is taken every two pixels along the longer axis: a 512-pixel line (131072
        // units) gives 256 steps of 512 units. A line shorter than two pixels gives 0 steps, so
        // nothing is tested and -2 is returned with lastX/lastY at the start.
        int steps = Math.max(Math.abs(targetX - x), Math.abs(targetY - y)) / 2 >> 8;
        if (steps > 0) {
            stepX = (targetX - x) / steps;
            stepY = (targetY - y) / steps;
        }

        for (int i = 0; i < steps; ++i) {
            int tileX = (x >> 8) / 16;
            int tileY = (y >> 8) / 16;
            // Tiles are 16 pixels wide. The tile and screen test runs only on entering a new tile,
            // using the sample's position at that moment. Points on or beyond Camera.left,
            // Camera.top or the far screen edges count as blocked.
            if (tileX != lastTileX || tileY != lastTileY) {
                if (GameCanvas.mapLoader.map.tileAt(tileX, tileY) >= 10
                        || x >> 8 <= Camera.left
                        || x >> 8 >= Camera.left + Screen.width
                        || y >> 8 <= Camera.top
                        || y >> 8 >= Camera.top + Screen.height) {
                    result = -1;
                    break;
                }

                lastTileX = tileX;
                lastTileY = tileY;
            }

            // Every sample tests every actor except this one against its animation box, with the
            // bottom edge extended by one pixel. The first match in slot order ends the trace,
            // returning that actor's typeId and storing the sample in lastX/lastY.
            if (checkActors) {
                int slot = GameCanvas.headSlot;

                while (slot >= 0) {
                    Actor actor;
                    if ((actor = GameCanvas.actors[slot]) != this
                            && x >= actor.posX + (actor.animation.boxes[0] << 8)
                            && x <= actor.posX + (actor.animation.boxes[2] << 8)
                            && y >= actor.posY + (actor.animation.boxes[1] << 8)
                            && y <= actor.posY + (actor.animation.boxes[3] + 1 << 8)) {
                        result = actor.typeId;
                        lastX = x;
                        lastY = y;
                        return result;
                    }

                    slot = GameCanvas.nextSlot[slot];
                }
            }

            x += stepX;
            y += stepY;
        }

        // Reached when the loop ends or a tile stops it. lastX/lastY then hold the last sample,
        // which castRay uses as the painted end.
        lastX = x;
        lastY = y;
        return result;
    }

    public final void draw(Graphics g) {
        switch (GameData.templateTypes[typeIndex]) {
            case 32: {
                // Without an animation the rope draws nothing.
                if (animation == null) {
                    return;
                }

                // While the hero swings on this rope (sub-state 26 and linkedType matching), his
                // swingAngle and grab point are used. When ropeAtRest is false and he is outside
                // sub-state 26, the rope he is linked to advances his swing; other ropes keep
                // their last angle. Otherwise the rope hangs at 64.
                if (GameCanvas.hero.subState == 26
                        && GameCanvas.hero.linkedType == typeId) {
                    timers[0] = GameCanvas.hero.swingAngle;
                    timers[2] = GameCanvas.hero.linkRest / timers[3];
                } else if (!GameCanvas.hero.ropeAtRest && GameCanvas.hero.subState != 26) {
                    if (GameCanvas.hero.linkedType == typeId) {
                        GameCanvas.hero.advanceSwing();
                        timers[0] = GameCanvas.hero.swingAngle;
                    }
                } else {
                    timers[0] = 64;
                }

                g.setColor(65280);
                int x = posX;
                int y = posY;

                // Draws timers[1] + 1 sprites: one at the anchor, then timers[2] segments stepped
                // along the angle, with the rest straight down by one segment height. Example: 5
                // segments with timers[2] = 3 draw the anchor, three angled links and two hanging
                // ones.
                for (int segment = 0; segment <= timers[1]; ++segment) {
                    int nextX;
                    int nextY;
                    if (segment == 0) {
                        nextX = x;
                        nextY = y;
                    } else if (segment <= timers[2]) {
                        nextX = x + Assets.deltaX(timers[3] << 8, timers[0]);
                        nextY = y + Assets.deltaY(timers[3] << 8, timers[0]);
                    } else {
                        nextX = x;
                        nextY = y + (timers[3] << 8);
                    }

                    animation.setPosition(nextX >> 8, nextY >> 8);
                    animation.draw(g, null);
                    x = nextX;
                    y = nextY;
                }

                return;
            }
            default:
                super.draw(g);
        }
    }

    /**
     * Returns a new array holding the shared Actor.defaultBoxes.
     */
    public final byte[][] getBoxes() {
        // Each call makes a new outer array, and its second entry is an empty array.
        return new byte[][]{Actor.defaultBoxes, new byte[0]};
    }
}
