/*
 * Runs the per-update behaviour of several monster kinds, chosen in update by
 * GameData.templateTypes of the actor's typeIndex. Types 27, 28, 52, 53, 54, 55 and 201 each have
 * their own block, and any other type gets only the base Actor update. Most blocks do one-time
 * setup on the update that finds flag 1074266112 set, loading limits and stats through readAttr,
 * and then step a state machine on subState in later updates. Types 52 and 53 choose their next
 * state by rolling against cumulative thresholds in pickSoldierAction and pickFlyerMove, which
 * enter states through setSoldierState and setFlyerState so the matching animation plays. Types 52
 * and 201 stay idle until checkActivation succeeds, and positions are fixed point with 8 fraction
 * bits.
 */
package unnamed;

import game.GameCanvas;
import game.Assets;

public final class Monster extends Actor {
    /**
     * Cumulative percent thresholds, loaded in type 52 setup. pickSoldierAction compares one roll
     * against them in declaration-like order after a fixed 25 test, so each must be at least the
     * one tested before it to ever be reached.
     */
    private short attackMode0Limit;
    private short attackMode1Limit;
    private short attackMode2Limit;
    private short state1Limit;
    private short state2Limit;
    private short state10Limit;
    private short state0Limit;
    private short noActionLimit;
    private short state8Chance;
    /**
     * The default of 40 holds until type 52 setup overwrites it. rollChance uses it in
     * pickSoldierAction when the hero is out of reach, to decide between turning round to walk and
     * rolling again.
     */
    private short turnChance = 40;
    /**
     * lowHealthChance and lowHealthLimit are tested together only after a hit animation ends in
     * state 5.
     */
    private short lowHealthChance;
    private short lowHealthLimit;
    /**
     * Percent used in state 5 against a roll with a strict less-than, so counterChance 0 never
     * counters.
     */
    private short counterChance;
    /**
     * Durations counted in updates. The state code adds getSizeClass to actionTimer each update
     * and compares with the time multiplied by getSizeClass, so the size class cancels out.
     */
    private short state1Time;
    private short state10Time;
    private short state2Time;
    private short state0Time;
    /**
     * Set by pickSoldierAction and read by setSoldierState and state 3. A counter in state 5
     * reuses whatever mode the last roll left here.
     */
    private short attackMode;
    /**
     * Horizontal pixel range for canReach in setSoldierState state 3, where a hero this close
     * forces attackMode 0.
     */
    private short closeRange;
    private short tileParam21;
    private short tileParam22;
    /**
     * Horizontal pixel range passed to canReach when deciding whether to turn toward the hero or
     * to enter states 2 and 10.
     */
    private short sightRange;
    /**
     * Holds soldierAnims[5] entry 2 or 5 after that hit animation ends, so the death branch can
     * choose a matching soldierAnims[4] entry. It is cleared to 0 once death starts.
     */
    private short lastHitAnim;
    /** The battle field this monster belongs to: row attr 14, compared with Battle.typeId. */
    public short ownerId;
    /**
     * Latched by checkActivation for types 52 and 201. update copies it into aiEnabled before
     * super.update, so the base update sees the value from the previous update.
     */
    private boolean initialized;
    /**
     * Inputs of checkActivation. Type 52 reads them in setup, and type 201 reads them from
     * different attribute keys.
     */
    private short linkSlot;
    private short linkType;
    private short linkHealth;
    private short linkId;
    /**
     * Indexed by subState. setSoldierState plays entry 0, except state 3, which picks entry 0, 1
     * or 2 by attackMode. State 4 entries are chosen by lastHitAnim, and state 5 entries are
     * compared with animId to follow a hit.
     */
    private static int soldierAnims[][] = { 
        { 4, 4 },
        { 6 },
        { -1 },
        { 5, 7, 8 },
        { 23, 23, 23 },
        { 0, 1, 2, 21, 20, 3 },
        {},
        { -1 },
        { -1 },
        { 19 },
        { 6 },
        { -1 },
        {},
        {}
    };
    /**
     * Entry 0 plays after setup, entries 1 to 4 are cycled while alive, and entry 5 is the
     * animation for zero health.
     */
    private static final byte bossAnims[][] = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 } };
    /**
     * Index into bossAnims for type 201. After the first cycle it never returns to 0.
     */
    private short stepIndex = 0;
    /**
     * Static, so one value is shared by every type 201 monster. Values above 2 move the actor up
     * one pixel per update and values 1 and 2 move it down, so shakeTimer 4 goes up, up, down,
     * down and ends where it started.
     */
    public static short shakeTimer = 0;
    /**
     * Lets state 5 try a counter only once per hit animation. It is set again when that animation
     * ends.
     */
    private boolean counterReady = true;
    /**
     * Type 27 uses entry 0 as the waiting animation and entry 1 as the triggered one.
     */
    private static final byte[][] trapAnims = { { 0 }, { 1 }, { -1 }, { -1 } };
    /**
     * Type 28 waits in entry 0, moves in entry 1 and is removed when entry 3 ends.
     */
    private static final byte[][] ambusherAnims = { { 0 }, { 1 }, { -1 }, { 2 } };
    /**
     * Fixed point offsets, 80 and 120 pixels, from the hero to the flyer's side point in
     * pickFlyerMove case 1. States 3 and 5 reuse them as a retreat point.
     */
    private short offsetX = 20480;
    private short offsetY = 30720;
    /**
     * 30 pixels on each axis from the hero, the point type 53 approaches before attacking in state
     * 2.
     */
    private short flankX = 30 * 256;
    private short flankY = 30 * 256;
    /**
     * Fixed point destination for moveTowards in flyer states 1, 2, 10 and 13. pickFlyerMove case
     * 1 compares it with the old value.
     */
    private int targetX;
    private int targetY;
    private int roll;
    /**
     * Indexed by subState in setFlyerState, which always plays entry 0 of the row.
     */
    private static int flyerAnims[][] = { 
        { 0 },
        { 1 },
        { 1 },
        { 4 },
        { 6 },
        { 6 },
        {},
        { -1 },
        { -1 },
        { 1 },
        { -1 },
        {},
        { 1 },
        { 5 }
    };

    /**
     * Builds a new two-element array on each call, holding defaultBoxes and an empty array.
     */
    public final byte[][] getBoxes() {
        return new byte[][] { defaultBoxes, new byte[] {} };
    }

    /**
     * For actors with type flag 8, movement and states are cleared and moveMode gets extra bits
     * first. ownerId is read before super.reset runs.
     */
    public final void reset() {
        if (hasTypeFlag(8)) {
            resetMovement();
            clearStates();
            super.moveMode |= 0x1000001;
        }
        ownerId = readAttr(14);
        super.reset();
    }

    /**
     * Sets subState through the base class and, when playAnim is true, plays the animation for
     * that state. Always returns true. State 4 is entered with playAnim false when the caller
     * picks the death animation itself.
     */
    private boolean setSoldierState(int state, boolean playAnim) {
        super.setSubState(state);
        if (playAnim) {
            switch (this.subState) {
                case 0:
                setAnimation(soldierAnims[0][0]);
                break;
                case 1:
                setAnimation(soldierAnims[1][0]);
                break;
                case 2:
                setAnimation(soldierAnims[2][0]);
                break;
                case 3: {
                short previousMode = this.attackMode;
                // The hero within closeRange on the facing side overrides the rolled attackMode with
                // 0.
                if (this.canReach(this.closeRange, true)) {
                    this.attackMode = 0;
                    setAnimation(soldierAnims[3][0]);
                    break;
                }
                // attackMode 1 and 2 use soldierAnims[3] entries 1 and 2, and mode 3 plays
                // animation 11 directly. Any other mode leaves the current animation playing.
                if (previousMode == 1) { setAnimation(soldierAnims[3][1]); break; }
                if (previousMode == 2) { setAnimation(soldierAnims[3][2]); break; }
                if (previousMode == 3) setAnimation(11);
                break;
                }
                case 4:
                setAnimation(soldierAnims[4][0]);
                break;
                case 7:
                setAnimation(soldierAnims[7][0]);
                break;
                case 8:
                setAnimation(soldierAnims[8][0]);
                break;
                case 9:
                setAnimation(soldierAnims[9][0]);
                break;
                case 10:
                setAnimation(soldierAnims[10][0]);
                // Entering state 10 reverses the current horizontal velocity.
                this.velX = -this.velX;
                break;
                case 11:
                setAnimation(soldierAnims[11][0]);
                break;
                case 12:
                setAnimation(soldierAnims[12][0]);
                break;
                default:
                break;
            }
        }
        return true;
    }

    /**
     * The type is read first so that types 52 and 201 can set aiEnabled before super.update runs.
     * When super.update returns false, the method returns at once, skips all type code and leaves
     * pendingApplied unchanged.
     */
    public final boolean update() {
        short type;
        if ((type = GameData.templateTypes[this.typeIndex]) == 52 || type == 201) {
            this.aiEnabled = this.initialized;
        }
        if (!super.update()) {
            return false;
        }
        switch (type) {
            case 27: {
            // The update that finds this flag set only clears it, so the trap first acts one
            // update later.
            if (hasFlag(1074266112)) {
                clearFlags(1074266112);
                break;
            }
            readBox(1, boxA);
            // A box with zero width or zero height means the current frame has no trigger area,
            // and the trap then does nothing.
            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                GameCanvas.hero.readBox(1, boxB);
                // Touching the hero while waiting starts entry 1. When entry 1 reaches animation
                // state 4, the trap goes back to entry 0 and skips the damage check for that
                // update.
                if (animId == trapAnims[0][0] && Assets.intersects(boxA, boxB)) setAnimation(trapAnims[1][0]);
                if (animId == trapAnims[1][0] && animation.checkState(4)) {
                    setAnimation(trapAnims[0][0]);
                    break;
                }
                // Deals 10 damage when the animation is at a link frame and the hero is adjacent.
                if (isLinkFrameReady() && isAdjacent(GameCanvas.hero)) GameCanvas.hero.takeDamage(10);
            }
            break;
            }

            case 28: {
            if (hasFlag(1074266112)) {
                clearFlags(1074266112);
                // Setup loads timers 0 to 2. timers[2] is the number of updates to wait after the
                // jump and timers[1] the move speed in pixels.
                timers[0] = readAttr(16399);
                timers[1] = readAttr(16400);
                timers[2] = readAttr(16401);
                break;
            }
            if (ambusherAnims[0][0] == animId) {
                // Runs only while timers[3] is 0, so it happens once. The actor stores the hero's
                // and its own pixel positions, then jumps to the hero's x and the vertical middle
                // of its slot box. With boxB[1] 40 and boxB[3] 100, it lands at y 70, posY 17920.
                if (canSee(GameCanvas.hero) && timers[3] == 0) {
                    Actor.readBoxSlot(typeId, boxB);
                    timers[4] = GameCanvas.hero.posX>>8;
                    timers[5] = GameCanvas.hero.posY>>8;
                    timers[3] = 1;
                    timers[6] = posX>>8;
                    timers[7] = posY>>8;
                    posX = timers[4]<<8;
                    posY = (boxB[1]+boxB[3])/2<<8;
                }
                // Each update after the jump adds the flag and counts actionTimer. Once timers[2]
                // updates have passed, it returns to its saved spot and starts entry 1.
                if (timers[3] == 1) {
                    addFlags(-2147483640);
                    actionTimer++;
                    if (actionTimer >= timers[2]) {
                        posX = timers[6]<<8;
                        posY = timers[7]<<8;
                        setAnimation(ambusherAnims[1][0]);
                    }
                }
                break;
            }
            if (ambusherAnims[1][0] == animId) {
                // Moves to the recorded hero position at timers[1] pixels of speed and switches to
                // entry 3 once moveTowards reports arrival. Player contact is checked each update
                // while moving.
                if (moveTowards(timers[4]<<8, timers[5]<<8, timers[1]<<8)) {
                    setAnimation(ambusherAnims[3][0]);
                }
                interactWithPlayer();
                break;
            }
            if (ambusherAnims[3][0] == animId) {
                interactWithPlayer();
                if (animation.checkState(4)) {
                    // Removal waits for entry 3 to end, and contact is still checked each update
                    // until then.
                    remove(false);
                }
            }
            break;
            }

            case 52: {
                if (hasFlag(1074266112)) {
                    // one-time setup from the tile parameters
                    clearFlags(1074266112);
                    nextFrame();

                    // Current and maximum health get half the attribute, rounded down by integer
                    // division, so 301 gives 150.
                    stats[1]=stats[2] = (short)(readAttr(16399)/2);
                    stats[5] = readAttr(16400);

                    attackMode0Limit = readAttr(16401);
                    attackMode1Limit = readAttr(16402);
                    attackMode2Limit = readAttr(16403);
                    state1Limit = readAttr(16404);
                    state2Limit = readAttr(16405);
                    state10Limit = readAttr(16406);
                    state0Limit = readAttr(16407);
                    noActionLimit = readAttr(16408);
                    lowHealthChance = readAttr(16412);
                    turnChance = readAttr(16413);
                    state8Chance = readAttr(16411);
                    counterChance = readAttr(16410);
                    state1Time = readAttr(16415);
                    state10Time = readAttr(16416);
                    state2Time = readAttr(16417);
                    state0Time = readAttr(16418);
                    lowHealthLimit = readAttr(16414);
                    sightRange = readAttr(16419);
                    closeRange = readAttr(16420);
                    tileParam21 = readAttr(16421);
                    tileParam22 = readAttr(16422);

                    stats[27] = readAttr(16426);

                    spawnIds[0] = readAttr(16425);
                    // Actor.spawnHealth is static, so each type 52 setup overwrites the value for
                    // all actors.
                    Actor.spawnHealth = readAttr(16424);

                    linkSlot = readAttr(16428);
                    linkType = readAttr(16429);
                    linkHealth = readAttr(16430);
                    linkId = readAttr(16431);
                    canAim = readAttr(16433)==1;
                    visible = readAttr(16434)==1;

                    // The first action is picked and the path started in setup, before activation,
                    // so the idle monster already has a state and an animation.
                    pickSoldierAction();
                    startPath();
                    break;
                }
                // Nothing else runs until checkActivation reports its link condition. Once true,
                // initialized stays set.
                if (!initialized) {
                    initialized = checkActivation();
                    break;
                }
                // While the row has flag -2147483520, none of the behaviour below runs and the
                // monster freezes in its current state.
                if (!Actor.rowHasFlag(typeId, -2147483520)) {
                    // Flag 1074790400 sends the monster into state 5, facing the hero. Clearing
                    // the flag makes this happen once for each time it is set.
                    if (hasFlag(1074790400)) {
                        setSubState(5);
                        clearFlags(1074790400);
                        if (!isFacing(GameCanvas.hero)) flipHorizontal();
                    }

                    // spawnOnLowHealth and physics run every active update before the state code,
                    // whatever the state.
                    spawnOnLowHealth(0);
                    applyPhysics();

                    switch (subState) {
                        case 0:
                            // Ticks grow by the size class and the limit is multiplied by it too,
                            // so the delay counts updates. For example, state0Time 12 with size
                            // class 2 ends after 12 updates, at 24 ticks.
                            actionTimer+=getSizeClass();
                            // The monster turns only when canReach can see the hero within
                            // sightRange, so a hero behind a wall is ignored.
                            if(!isFacing(GameCanvas.hero) && canReach(sightRange, false)) flipHorizontal();
                            if(actionTimer >= state0Time*getSizeClass()) pickSoldierAction();
                            // Losing the ground switches to state 9, which waits for landing.
                            if(!onGround) setSoldierState(9, true);
                        break;

                        case 1:
                            actionTimer+=getSizeClass();
                            // mustTurn is false only when groundAhead is set and wallAhead is
                            // not. Otherwise the actor turns round.
                            if(mustTurn()) flipHorizontal();
                            if(actionTimer>=state1Time*getSizeClass()) pickSoldierAction();
                        break;

                        case 2:
                            actionTimer+=getSizeClass();
                            if(mustTurn()) flipHorizontal();
                            if(actionTimer>=state2Time*getSizeClass()) pickSoldierAction();
                        break;

                        case 3:
                            // attackMode 1, 2 and 3 spawn the shot effect; attackMode 0 does not.
                            if (attackMode == 1 || attackMode == 2 || attackMode == 3) spawnEffect((short)0);
                            // interactWithPlayer still runs after a new action is picked in the
                            // same update.
                            if(animation.checkState(4)) pickSoldierAction();
                            interactWithPlayer();
                        break;

                        case 4:
                        // The death animation ends with removal.
                        if (animation.checkState(4)) remove(false);
                        break;

                        case 5: {
                            if (animId==soldierAnims[5][0] || animId==soldierAnims[5][1]) {
                                int result;
                                // a hit may be answered with a counter once per hit animation
                                if (counterReady) {
                                    counterReady = false;
                                    // counterChance acts as a percent chance here. A counter also sets
                                    // a 10-update hitCooldown.
                                    if (Assets.random(0, 100) < counterChance) {
                                        hitCooldown = 10;
                                        result = 1;
                                    } else {
                                        result = 0;
                                    }
                                } else {
                                    result = 0;
                                }
                                if (result != 0) {
                                    // The counter enters state 3 with the attackMode left from the
                                    // last roll, unless the hero is within closeRange.
                                    setSoldierState(3, true);
                                    break;
                                }
                            }
                            if (animation.checkState(4)) {
                                // Each hit animation entry allows one new counter attempt after it
                                // ends.
                                counterReady = true;
                                // When entries 0 or 1 end, the actor returns to state 0. Entries 2
                                // and 5 are remembered and followed by entry 4. When entry 4 ends,
                                // state 8 follows with state8Chance percent chance, otherwise
                                // state 0.
                                if (animId != soldierAnims[5][0] && animId != soldierAnims[5][1]) {
                                    if (animId != soldierAnims[5][2] && animId != soldierAnims[5][5]) {
                                        if (animId == soldierAnims[5][4]) {
                                            if (rollChance(state8Chance)) setSoldierState(8, true);
                                            else setSoldierState(0, true);
                                        }
                                    } else {
                                        lastHitAnim = (short) animId;
                                        setAnimation(soldierAnims[5][4]);
                                    }
                                } else {
                                    setSoldierState(0, true);
                                    // Animation state 8 is reset after returning to state 0 from
                                    // entry 0 or 1.
                                    animation.resetState(8);
                                }
                                // The health check runs after the branches above, so a monster at
                                // or below 0 health replaces whatever state they just set with
                                // state 4. entry 2 gives soldierAnims[4][1], entry 5 gives [4][2]
                                // and anything else gives [4][0].
                                if (stats[1] <= 0) {
                                    setSoldierState(4, false);
                                    if (lastHitAnim == soldierAnims[5][2]) {
                                        setAnimation(soldierAnims[4][1]);
                                    } else if (lastHitAnim == soldierAnims[5][5]) {
                                        setAnimation(soldierAnims[4][2]);
                                    } else {
                                        setAnimation(soldierAnims[4][0]);
                                    }
                                    lastHitAnim = 0;
                                    break;
                                }
                                if (rollChance(lowHealthChance) && stats[1] <= lowHealthLimit) {}
                            }
                        break;
                        }

                        case 7:
                        if(animation.checkState(4)) pickSoldierAction();
                        break;

                        case 8:
                            actionTimer++;
                            if (actionTimer>=0) pickSoldierAction();
                        break;

                        case 9:
                        // While airborne the fall animation is set again each update. Landing
                        // returns to state 0.
                        if (onGround) {
                            setSoldierState(0, true);
                            break;
                        }
                        setAnimation(soldierAnims[9][0]);
                        break;

                        case 10:
                            actionTimer+=getSizeClass();
                            // State 10 ends after state10Time updates, or earlier once wallBehind
                            // or off the ground.
                            if(actionTimer < state10Time*getSizeClass() && !wallBehind && groundBehind) {
                                break;
                            }
                            pickSoldierAction();
                        break;

                        case 12: {
                            // leaving the view removes it
                            if(!(Assets.intersects(Camera.viewBox, Actor.readBoxSlot(typeId, boxA)))) remove(false);
                        break;
                        }

                        default:
                        break;
                    }
                }
            break;
            }

            case 53: {
            if (hasFlag(1074266112)) {
                clearFlags(1074266112);

                // Fixed cumulative thresholds for pickFlyerMove: rolls up to 30 stand, up to 60
                // move beside the hero, up to 80 flank, and up to 100 wander. Health is set to
                // 1000.
                state0Limit=30;
                state1Limit=60;
                state2Limit=80;
                state10Limit=100;

                state0Time=12;
                state10Time=6;
                stats[1]=stats[2]= 1000;

                pickFlyerMove();
                break;
            }
            // A flag set by a hit sends the flyer to state 4 at zero health, otherwise to state 5
            // with 10 updates of hitCooldown. Animation state 4 is reset and flag 8 added, so the
            // new animation runs fully.
            if (hasFlag(1074790400)) {
                if(stats[1]<=0) setFlyerState(4, true);
                else {
                    hitCooldown=10;
                    setFlyerState(5, true);
                }
                clearFlags(1074790400);
                animation.resetState(4);
                animation.addFlag(8);
                // Face the player
                if(!isFacing(GameCanvas.hero)) flipHorizontal();
            }

            switch (subState) {
                case 0:
                    // Faces the hero every update and picks a new move after state0Time updates.
                    actionTimer+=getSizeClass();
                    if(!isFacing(GameCanvas.hero)) flipHorizontal();
                    if(actionTimer>=state0Time*getSizeClass()) pickFlyerMove();
                break;
                case 1:
                    if(!isFacing(GameCanvas.hero)) flipHorizontal();
                    // Moves beside the hero with speed 6*256, 6 pixels in fixed point, and rolls a
                    // new move once moveTowards returns true.
                    if(moveTowards(targetX, targetY, 6*256)) pickFlyerMove();
                break;
                case 2:
                    if(!isFacing(GameCanvas.hero)) flipHorizontal();
                    // The flanking approach uses a faster speed of 10 pixels, then attacks in
                    // state 3.
                    if(moveTowards(targetX, targetY, 10*256)) setFlyerState(3, true);
                break;
                case 3:
                // After the attack or hit animation, the flyer backs off to the point offsetX and
                // offsetY from the hero through state 13, then stands in state 0.
                if (animation.checkState(4)) {
                    targetX = GameCanvas.hero.posX - offsetX;
                    targetY = GameCanvas.hero.posY - offsetY;
                    setFlyerState(13, true);
                }
                interactWithPlayer();
                break;
                case 4: if (animation.checkState(4)) remove(false);
                break;
                case 5:
                    if (animation.checkState(4)) {
                        targetX = GameCanvas.hero.posX - offsetX;
                        targetY = GameCanvas.hero.posY - offsetY;
                        setFlyerState(13, true);
                    }
                break;
                case 10:
                    // Wander moves end by picking a new move.
                    if(moveTowards(targetX,targetY, 8*256)) pickFlyerMove();
                break;
                case 13:
                    if(moveTowards(targetX,targetY,8*256)) setFlyerState(0, true);
                break;
                default:
                break;
            }
            break;
            }

            case 54: {
            // Moves by physics and tile collision in its facing direction. The box read here is
            // also the one tested against the view.
            applyPhysics();
            readBox(1, Actor.boxA);
            collideTiles(Actor.boxA, facingDir());
            boolean inView = Assets.intersects(Camera.viewBox, Actor.boxA);
            // Removed once wallAhead is set or its box leaves the view.
            if(wallAhead || !inView) remove(false);
            GameCanvas.hero.interactWithActors();
            break;
            }

            case 55: {
            // The update that finds this flag set only clears it, so physics starts one update
            // later.
            if (hasFlag(1074266112)) {
                clearFlags(1074266112);
                break;
            }
            actionTimer++;
            applyPhysics();

            switch(subState) {
                case 0: {
                // wallAhead turns it round and halves its horizontal speed.
                if(wallAhead) {
                    flipHorizontal();
                    // The halving uses integer division, so velX -5 becomes -2.
                    velX /= 2;
                }
                // bounce on landing until the horizontal speed dies out
                if(velY > 0 && onGround) {
                    // A horizontal speed under half a pixel, 128 in fixed point, counts as
                    // stopped, and animation.frame is set to -1.
                    if(velX < 128 && velX > -128) {
                        velX = 0;
                        animation.frame = -1;
                    }
                    if(velX != 0) {
                        // Dividing by -3 reverses and shrinks the fall, so velY 768 bounces at
                        // -256. With no horizontal speed left it hops with moveSpeed instead.
                        velY /= -3;
                        velX /= 2;
                    } else {
                        // Bounces at moveSpeed upward even after horizontal motion stops, so it
                        // keeps hopping until the fuse ends.
                        velY = -moveSpeed;
                    }
                }
                // The fuse: after 30 updates the grenade explodes where it lies.
                if (tickCounter(30)) hitActor(this);
                readBox(1, boxA);
                // Walks the actor list from headSlot through nextSlot until -1. It hits every
                // other actor with type flag bit 1, positive health, no hitCooldown left and flag
                // -2147483640 set, so several actors can be hit in one update.
                for(int slot=GameCanvas.headSlot; slot != -1; slot=GameCanvas.nextSlot[slot]) {
                    Actor other;
                    if((other = GameCanvas.actors[slot]) != this && (GameData.typeFlags[other.typeIndex] & 1) != 0 && other.stats[1] > 0
                            && other.hitCooldown <= 0 && other.hasFlag(-2147483640)) {
                        hitActor(other);
                    }
                }
                break;
                }

                case 1: // Wait until animation end
                // Contact with the player and other actors is checked each update until the
                // animation ends.
                interactWithPlayer();
                interactWithActors();
                if(animation.checkState(4)) remove(false);
                break;

                default:
                break;
            }
            break;
            }

            case 201: {
            if (hasFlag(1074266112)) {
                clearFlags(1074266112);
                // Type 201 reads its stats and link values from different attribute keys than type
                // 52.
                stats[5] = readAttr(16403);
                stats[1]=stats[2]=readAttr(16399);
                stats[27] = readAttr(16402);

                linkSlot = readAttr(16400);
                canAim = readAttr(16401)==1;
                linkType = readAttr(16404);
                linkHealth = readAttr(16405);
                linkId = readAttr(16406);
                startPath();
                // stepIndex is 0 here, so bossAnims entry 0 plays first.
                setAnimation(bossAnims[stepIndex][0]);
                break;
            }
            if(!initialized) {
                initialized = checkActivation();
                break;
            }
            if (!Actor.rowHasFlag(typeId, -2147483520)) {
                // At zero health, state 4 and entry 5 start once. Effect getKind()+16 spawns at
                // each link frame while entry 5 plays, and the end of entry 5 removes the actor.
                if (stats[1]<=0) {
                    // Destroyed
                    if(animId!=bossAnims[5][0]) {
                        setSubState(4);
                        setAnimation(bossAnims[5][0]);
                    }
                    if(animId==bossAnims[5][0]&&animation.checkState(4)) {
                        remove(false);
                        break;
                    }
                    if(isLinkFrameReady() && animId==bossAnims[5][0]) spawnEffect(getKind()+16);
                    break;
                }
                // On stage 8 it moves right one pixel per update and keeps Camera.messageX 45
                // pixels right of itself at y 223. Overlapping the hero deals 100 damage.
                if (GameCanvas.stage == 8) {
                    posX+=256;
                    Camera.messageX=(posX>>8)+45;
                    Camera.messageY=223;
                    GameCanvas.hero.readBox(1, boxA);
                    readBox(1, boxB);
                    if(Assets.intersects(boxA, boxB)) GameCanvas.hero.takeDamage(100);
                }
                if (animation.checkState(4))
                {
                    // Advances through entries 1 to 4 and skips 0. From 4 it goes to 5, then
                    // modulo 5 to 0, then to 1.
                    stepIndex++;
                    stepIndex%=5;
                    if(stepIndex==0) stepIndex++;
                    setAnimation(bossAnims[stepIndex][0]);
                }

                if (shakeTimer > 2) { posY-=256; shakeTimer--; }
                else if(shakeTimer > 0) { posY+=256; shakeTimer--; }

                // At a link frame, effect 0 spawns. If the hit flag is set it also spawns effect
                // 16 and clears the flag, once per hit.
                if(isLinkFrameReady()) {
                    spawnEffect((short)0);
                    if(hasFlag(1074790400)) {
                        clearFlags(1074790400);
                        spawnEffect(16);
                    }
                }
            }
            break;
            }

            default: break;
        }

        // Cleared after every update that got past super.update, including those where a type
        // block left early with break.
        this.pendingApplied=false;
        return true;
    }

    /**
     * True when the hero is within range pixels horizontally, less than 63 pixels vertically, and a
     * line is clear from this actor's offset point to either of two points on the hero. Positions
     * carry 8 fraction bits, so posX 5120 is pixel 20.
     */
    private boolean canReach(int range, boolean facingOnly) {
        boolean result = false;
        Actor hero = GameCanvas.hero;
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        int cx = hero.posX >> 8;
        int cy = hero.posY >> 8;
        // The start point is lowered by animation.boxes[1], an offset into the current animation's
        // box data.
        y+= this.animation.boxes[1];
        // With facingOnly set, a hero on the side that does not match this flag fails at once.
        if(facingOnly && (x>cx) != this.hasFlag(-2147483647)) return false;
        if(Math.abs(cy-y) >= 63) return false;
        // The range test runs only when one of the two lines, to the hero's y plus attribute 3 or
        // attribute 1, is clear. With x 200, cx 280 and range 100, the distance 80 gives true.
        if(Assets.isClearLine(x,y,cx,cy+hero.readAttr(3)) || Assets.isClearLine(x,y,cx,cy + hero.readAttr(1))) {
            if(Math.abs(x-cx) <= range) result = true;
        }
        return result;
    }

    // Picks the next action from the cumulative chance thresholds
    private void pickSoldierAction() {
        // Only case 10 repeats this loop, when the hero is out of sight and the turn roll fails.
        // Case 2 rolls again by recursion instead.
        while(true) {
            int choice;
            int chance;
            // The 25 test runs first, so rolls up to 25 always give attackMode 3. Later thresholds
            // only catch rolls above the earlier ones and must rise in order. With attackMode0Limit 40
            // and attackMode1Limit 55, a roll of 30 gives attackMode 0 and a roll of 50 gives attackMode 1.
            if (isAtMost(chance = Assets.random(0, 100), 25)) {
                this.attackMode = 3;
                choice = 3;
            } else if (isAtMost(chance, this.attackMode0Limit)) {
                this.attackMode = 0;
                choice = 3;
            } else if (isAtMost(chance, this.attackMode1Limit)) {
                this.attackMode = 1;
                choice = 3;
            } else if (isAtMost(chance, this.attackMode2Limit)) {
                this.attackMode = 2;
                choice = 3;
            } else {
                // A roll above noActionLimit gives -1. Choice 6 has no case either, so both leave
                // through default without changing state.
                choice = isAtMost(chance, this.state1Limit) ? 1 : isAtMost(chance, this.state2Limit) ? 2
                        : isAtMost(chance, this.state10Limit) ? 10 : isAtMost(chance, this.state0Limit) ? 0
                        : isAtMost(chance, this.noActionLimit) ? 6 : -1;
            }

            switch(choice) {
                case 0:
                // Turning toward the hero happens only when canReach sees it within sightRange.
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                this.setSoldierState(0, true);
                return;
                case 1:
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                this.setSoldierState(1, true);
                return;
                case 2:
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                // State 2 needs the hero in reach. Otherwise a turnChance roll turns the monster
                // and walks it in state 1, or else the action is rolled again.
                if (this.canReach(this.sightRange, false)) {
                    this.setSoldierState(2, true);
                    return;
                }
                if (rollChance(this.turnChance)) {
                    this.flipHorizontal();
                    this.setSoldierState(1, true);
                    return;
                }
                this.pickSoldierAction();
                return;
                case 3:
                this.setSoldierState(3, true);
                return;
                case 10:
                // State 10 has the same reach test, and failing both tests rolls again through
                // continue.
                if (this.canReach(this.sightRange, false)) {
                    this.setSoldierState(10, true);
                    return;
                }
                if (rollChance(this.turnChance)) {
                    this.flipHorizontal();
                    this.setSoldierState(1, true);
                    return;
                }
                continue;
                default:
                return;
            }
        }
    }

    /**
     * Reads box 2 for the current frame. A box in BoxCache.pendingBox replaces it and is consumed,
     * since the field is cleared on every call.
     */
    private void spawnEffect(int effectIndex) {
        readBoxAlt(2, boxA);
        if (BoxCache.pendingBox != null) System.arraycopy(BoxCache.pendingBox, 0, boxA, 0, 4);
        BoxCache.pendingBox = null;
        // A box of a single point means this frame has no spawn point.
        if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
            return;
        }
        if(this.animId != bossAnims[5][0]) {
            // Outside the boss death animation, the effect spawns at the box's first corner with
            // this actor's flip flag.
            GameCanvas.effects.spawn(GameData.effectIds[effectIndex], boxA[0], boxA[1], this.hasFlag(-2147483647), (short)2);
            return;
        }
        // During bossAnims entry 5, the second corner is an offset from the actor's pixel
        // position. With posX 25600 (100 pixels) and boxA[2] 12, the effect appears at x 112.
        GameCanvas.effects.spawn(GameData.effectIds[effectIndex], (posX>>8)+boxA[2], (posY>>8)+boxA[3], this.hasFlag(-2147483647), (short)2);
    }

    /**
     * Activation depends on linkType. Type 0 needs linkSlot other than -1. Type 1 needs its slot
     * box in view. Type 2 needs a listed actor of typeId linkId in mode 4. Type 3 needs the actor
     * at linkId at or below linkHealth.
     */
    private boolean checkActivation() {
        switch(linkType) {
            case 0:
            if (this.linkSlot != -1) return true;
            break;
            case 1:
            Actor.readBoxSlot(typeId, Actor.boxA);
            if (Assets.intersects(Camera.viewBox, Actor.boxA)) return true;
            break;
            case 2:
            // Members are stored as slot numbers in strings and parsed on each check. Only actors
            // with type flag 1 are compared.
            if (this.linkId != -1) for (int i = 0; i < Battle.members.size(); i++) {
                int slot = Integer.parseInt((String) Battle.members.elementAt(i));
                Actor who;
                if (GameCanvas.actors[slot].hasTypeFlag(1) && (who = (Monster)GameCanvas.actors[slot]).typeId == linkId && who.subState == 4) {
                    return true;
                }
            }
            break;
            case 3:
            Monster who;
            // linkId is mapped through slotToIndex to find the watched actor, whose health must
            // fall to linkHealth or below.
            if (this.linkId != -1 && (who = (Monster)GameCanvas.actors[GameCanvas.slotToIndex[linkId]]).stats[1] <= linkHealth) return true;
            break;
            default:
            break;
        }
        return false;
    }

    /**
     * True when a roll is at or below chance, so chance 40 passes rolls up to 40 and chance 100
     * passes every roll up to 100.
     */
    private static boolean rollChance(int chance) {
        int result = Assets.random(0, 100);
        return result <= chance;
    }

    /**
     * Equal values count as inside a threshold in both pickers.
     */
    private static boolean isAtMost(int a, int b) {
        return a<=b;
    }

    private boolean mustTurn() {
        // False only when groundAhead is set and wallAhead is not.
        return this.wallAhead || !this.groundAhead;
    }

    /**
     * Picks the next move using state0Limit, state1Limit, state2Limit and state10Limit as rising cumulative
     * thresholds. A roll above state10Limit changes nothing.
     */
    private void pickFlyerMove() {
        int rand;
        switch(isAtMost(rand=Assets.random(0,100),state0Limit)?0:
        (isAtMost(rand,state1Limit)?1:
        (isAtMost(rand,state2Limit)?2:
        (isAtMost(rand,state10Limit)?10:-1)))) {
            case 0:
            if(!this.isFacing(GameCanvas.hero)) this.flipHorizontal();
            this.setFlyerState(0, true);
            return;
            case 1: {
            if(!this.isFacing(GameCanvas.hero)) this.flipHorizontal();
            // Picks a side of the hero: a roll up to 50 goes offsetX to the left, otherwise to the
            // right. If the new target equals the previous one, the move is picked again, so a
            // state 1 move never repeats the same spot twice in a row.
            int oldX=targetX;
            int oldY=targetY;
            roll = Assets.random(0, 100);
            if (isAtMost(roll, 50)) {
                this.targetX = GameCanvas.hero.posX - this.offsetX;
            } else {
                this.targetX = GameCanvas.hero.posX + this.offsetX;
            }
            this.targetY = GameCanvas.hero.posY - this.offsetY;
            if(oldX == this.targetX && this.targetY == oldY) {
                this.pickFlyerMove();
                return;
            }
            this.setFlyerState(1, true);
            return;
            }
            case 2:
            // Flanks on the side the flyer is already on. At or right of the hero, the target is
            // 30 pixels to the hero's right.
            if (this.posX >= GameCanvas.hero.posX) this.targetX = GameCanvas.hero.posX + this.flankX;
            else this.targetX = GameCanvas.hero.posX - this.flankX;
            this.targetY = GameCanvas.hero.posY - this.flankY;
            this.setFlyerState(2, true);
            return;
            case 10: {
            // Wanders 20 pixels diagonally with a random sign on each axis, so posX 25600 with n1
            // -1 targets 20480.
            int n1 = Assets.random(0, 100) < 50 ? -1 : 1;
            int n2 = Assets.random(0, 100) < 50 ? -1 : 1;
            targetX = posX + n1 * 20 * 256;
            targetY = posY + n2 * 20 * 256;
            this.setFlyerState(10, true);
            break;
            }
            default:
            break;
        }
    }

    /**
     * Works like setSoldierState but reads flyerAnims and ignores playAnim. Always returns true.
     */
    private boolean setFlyerState(int state, boolean playAnim) {
        super.setSubState(state);
        switch(this.subState) {
            case 0: this.setAnimation(flyerAnims[0][0]); break;
            case 1: this.setAnimation(flyerAnims[1][0]); break;
            case 2: this.setAnimation(flyerAnims[2][0]); break;
            case 3: this.setAnimation(flyerAnims[3][0]); break;
            case 4: this.setAnimation(flyerAnims[4][0]); break;
            case 5: this.setAnimation(flyerAnims[5][0]); break;
            case 7: this.setAnimation(flyerAnims[7][0]); break;
            case 8: this.setAnimation(flyerAnims[8][0]); break;
            case 10: this.setAnimation(flyerAnims[10][0]); break;
            case 11: this.setAnimation(flyerAnims[11][0]); break;
            case 12: this.setAnimation(flyerAnims[12][0]); break;
            case 13: this.setAnimation(flyerAnims[13][0]); break;
            default: break;
        }
        return true;
    }
}
