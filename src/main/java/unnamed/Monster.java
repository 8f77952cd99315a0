package unnamed;

import game.GameCanvas;
import game.Assets;

public final class Monster extends Actor {
    private short followRange;
    private short extraRange;
    private short attackRange;
    private short hpThreshold;
    private short alertRange;
    private short dashRange;
    private short murder;
    private short dashChance;
    private short receivedSpeed;
    private short pollTimer = 40;
    private short detectionRange;
    private short frontSpeed;
    private short backSpeed;
    private short hpTolerance;
    private short attackDelay;
    private short chaseSpeed;
    private short resumeDelay;
    private short moveMode;
    private short urgeRange;
    private short tileParam21;
    private short tileParam22;
    private short sightRange;
    private short lastHitAnim;
    /** The battle field this monster belongs to: row attr 14, compared with Battle.typeId. */
    public short ownerId;
    private boolean initialized;
    private short linkSlot;
    private short linkType;
    private short linkRange;
    private short linkId;
    private static int anims[][] = { 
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
    private static final byte consts[][] = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 } };
    private short stepIndex = 0;
    public static short shakeTimer = 0;
    private boolean dashReady = true;
    private static final byte[][] consts3 = { { 0 }, { 1 }, { -1 }, { -1 } };
    private static final byte[][] consts4 = { { 0 }, { 1 }, { -1 }, { 2 } };
    private short offsetX = 20480;
    private short offsetY = 30720;
    private short flankX = (short)(30 * 256);
    private short flankY = (short)(30 * 256);
    private int targetX;
    private int targetY;
    private int roll;
    private static int anims2[][] = { 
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

    static {
        byte[][] groups = { { 4, 5 }, new byte[0], new byte[0], { 6, 7, 8, 9, 10, 11, 12, 13, 14 }, { 16, 17 }, { 18, 19, 20 } };
    }

    public final byte[][] getBoxes() {
        return new byte[][] { defaultBoxes, new byte[] {} };
    }

    /**
     * Actors with type flag 8 get their path and states cleared and these flags set before the
     * base reset runs.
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
     * Sets the state and, when playAnim is set, the animation listed for the resulting mode.
     * Always returns true.
     */
    private boolean setAttackAnim(int state, boolean playAnim) {
        super.setSubState(state);
        if (playAnim) {
            switch (this.subState) {
                case 0:
                setAnimation(anims[0][0]);
                break;
                case 1:
                setAnimation(anims[1][0]);
                break;
                case 2:
                setAnimation(anims[2][0]);
                break;
                case 3: {
                short previousMode = this.moveMode;
                // The hero within urgeRange on the facing side overrides the rolled moveMode with
                // 0.
                if (this.canReach(this.urgeRange, true)) {
                    this.moveMode = 0;
                    setAnimation(anims[3][0]);
                    break;
                }
                if (previousMode == 1) { setAnimation(anims[3][1]); break; }
                if (previousMode == 2) { setAnimation(anims[3][2]); break; }
                if (previousMode == 3) setAnimation(11);
                break;
                }
                case 4:
                setAnimation(anims[4][0]);
                break;
                case 7:
                setAnimation(anims[7][0]);
                break;
                case 8:
                setAnimation(anims[8][0]);
                break;
                case 9:
                setAnimation(anims[9][0]);
                break;
                case 10:
                setAnimation(anims[10][0]);
                // Entering mode 10 reverses the horizontal speed.
                this.velX = -this.velX;
                break;
                case 11:
                setAnimation(anims[11][0]);
                break;
                case 12:
                setAnimation(anims[12][0]);
                break;
                default:
                break;
            }
        }
        return true;
    }

    public final boolean update() {
        short type;
        // Types 52 and 201 copy initialized into ready before the base update, so the base update
        // sees whether this actor has been activated.
        if ((type = GameData.templateTypes[this.typeIndex]) == 52 || type == 201) {
            this.aiEnabled = this.initialized;
        }
        if (!super.update()) {
            return false;
        }
        switch (type) {
            case 27: {
            Actor who = this;
            // The branch under this flag clears it, so it runs once per setting and the rest of
            // the type's logic waits for the next update.
            if (hasFlag(1074266112)) {
                who.clearFlags(1074266112);
                break;
            }
            who.readBox(1, boxA);
            // A box whose first two entries equal its last two is treated as empty for this frame,
            // and nothing is checked.
            if (boxA[0] != boxA[2] && boxA[1] != boxA[3]) {
                GameCanvas.hero.readBox(1, boxB);
                // Overlap with the hero switches to the second animation. When that animation
                // ends, the actor goes back to the first.
                if (who.animId == consts3[0][0] && Assets.intersects(boxA, boxB)) who.setAnimation(consts3[1][0]);
                if (who.animId == consts3[1][0] && who.animation.checkState(4)) {
                    who.setAnimation(consts3[0][0]);
                    break;
                }
                if (who.isLinkFrameReady() && who.isAdjacent(GameCanvas.hero)) GameCanvas.hero.takeDamage(10);
            }
            break;
            }

            case 28: {
            Actor owner = this;
            if (hasFlag(1074266112)) {
                owner.clearFlags(1074266112);
                owner.timers[0] = owner.readAttr(16399);
                owner.timers[1] = owner.readAttr(16400);
                owner.timers[2] = owner.readAttr(16401);
                break;
            }
            if (consts4[0][0] == owner.animId) {
                // timers[3] latches after the first sighting, so the jump happens once. Positions
                // are stored in pixels: a hero at posX 5120 gives timers[4] = 20.
                if (owner.canSee(GameCanvas.hero) && owner.timers[3] == 0) {
                    Actor.readBoxSlot(owner.typeId, boxB);
                    owner.timers[4] = GameCanvas.hero.posX>>8;
                    owner.timers[5] = GameCanvas.hero.posY>>8;
                    owner.timers[3] = 1;
                    owner.timers[6] = owner.posX>>8;
                    owner.timers[7] = owner.posY>>8;
                    // Moves onto the hero's x and the vertical middle of its slot box. Its own
                    // position is kept in timers[6] and timers[7].
                    owner.posX = owner.timers[4]<<8;
                    owner.posY = (boxB[1]+boxB[3])/2<<8;
                }
                if (owner.timers[3] == 1) {
                    owner.addFlags(-2147483640);
                    owner.actionTimer++;
                    // After timers[2] updates it returns to the stored position and starts the
                    // next animation.
                    if (owner.actionTimer >= owner.timers[2]) {
                        owner.posX = owner.timers[6]<<8;
                        owner.posY = owner.timers[7]<<8;
                        owner.setAnimation(consts4[1][0]);
                    }
                }
                break;
            }
            if (consts4[1][0] == owner.animId) {
                // Within timers[1] pixels of the remembered hero point it switches to the last
                // animation, which removes the actor when it ends.
                if (owner.moveTowards(owner.timers[4]<<8, owner.timers[5]<<8, owner.timers[1]<<8)) {
                    owner.setAnimation(consts4[3][0]);
                }
                owner.interactWithPlayer();
                break;
            }
            if (consts4[3][0] == owner.animId) {
                owner.interactWithPlayer();
                if (owner.animation.checkState(4)) {
                    owner.remove(false);
                }
            }
            break;
            }

            case 52: {
            Monster who2 = this;
                if (hasFlag(1074266112)) {
                    // one-time setup from the tile parameters
                    who2.clearFlags(1074266112);
                    who2.nextFrame();

                    // Both stats[1] and stats[2] get half the tile value, so 300 gives 150.
                    // stats[1] is what the death checks compare with zero.
                    who2.stats[1]=who2.stats[2] = (short)(who2.readAttr(16399)/2);
                    who2.stats[5] = who2.readAttr(16400);

                    who2.followRange = who2.readAttr(16401);
                    who2.extraRange = who2.readAttr(16402);
                    who2.attackRange = who2.readAttr(16403);
                    who2.hpThreshold = who2.readAttr(16404);
                    who2.alertRange = who2.readAttr(16405);
                    who2.dashRange = who2.readAttr(16406);
                    who2.murder = who2.readAttr(16407);
                    who2.dashChance = who2.readAttr(16408);
                    who2.detectionRange = who2.readAttr(16412);
                    who2.pollTimer = who2.readAttr(16413);
                    who2.receivedSpeed = who2.readAttr(16411);
                    who2.backSpeed = who2.readAttr(16410);
                    who2.hpTolerance = who2.readAttr(16415);
                    who2.attackDelay = who2.readAttr(16416);
                    who2.chaseSpeed = who2.readAttr(16417);
                    who2.resumeDelay = who2.readAttr(16418);
                    who2.frontSpeed = who2.readAttr(16414);
                    who2.sightRange = who2.readAttr(16419);
                    who2.urgeRange = who2.readAttr(16420);
                    who2.tileParam21 = who2.readAttr(16421);
                    who2.tileParam22 = who2.readAttr(16422);

                    who2.stats[27] = who2.readAttr(16426);

                    who2.spawnIds[0] = who2.readAttr(16425);
                    // This writes a static, so the last actor of this type to be set up decides it
                    // for all of them.
                    Actor.spawnHealth = who2.readAttr(16424);

                    who2.linkSlot = who2.readAttr(16428);
                    who2.linkType = who2.readAttr(16429);
                    who2.linkRange = who2.readAttr(16430);
                    who2.linkId = who2.readAttr(16431);
                    who2.canAim = who2.readAttr(16433)==1;
                    who2.visible = who2.readAttr(16434)==1;

                    who2.clampToEdge();
                    who2.startPath();
                    break;
                }
                // Nothing else runs until getStartX reports its link condition. Once true,
                // initialized stays set.
                if (!who2.initialized) {
                    who2.initialized = who2.getStartX();
                    break;
                }
                if (!Actor.rowHasFlag(who2.typeId, -2147483520)) {
                    Actor self = who2;
                    // This flag puts the actor into state 5 facing the hero, and is cleared so it
                    // is handled once.
                    if (who2.hasFlag(1074790400)) {
                        self.setSubState(5);
                        self.clearFlags(1074790400);
                        if (!self.isFacing(GameCanvas.hero)) self.flipHorizontal();
                    }

                    who2.spawnOnLowHealth(0);
                    who2.applyPhysics();
                    Monster m = who2;

                    switch (who2.subState) {
                        case 0:
                            // Ticks grow by the size class and the limit is multiplied by it too,
                            // so the delay counts updates. For example, resumeDelay 12 with size
                            // class 2 ends after 12 updates, at 24 ticks.
                            m.actionTimer+=m.getSizeClass();
                            if(!m.isFacing(GameCanvas.hero) && m.canReach(m.sightRange, false)) m.flipHorizontal();
                            if(m.actionTimer >= m.resumeDelay*m.getSizeClass()) m.clampToEdge();
                            // When not blocked it enters state 9, which returns to state 0 once
                            // blocked again.
                            if(!m.onGround) m.setAttackAnim(9, true);
                        break;

                        case 1:
                            m.actionTimer+=m.getSizeClass();
                            // getStartY is false only when groundAhead is set and wallAhead is
                            // not. Otherwise the actor turns round.
                            if(m.getStartY()) m.flipHorizontal();
                            if(m.actionTimer>=m.hpTolerance*m.getSizeClass()) m.clampToEdge();
                        break;

                        case 2:
                            m.actionTimer+=m.getSizeClass();
                            if(m.getStartY()) m.flipHorizontal();
                            if(m.actionTimer>=m.chaseSpeed*m.getSizeClass()) m.clampToEdge();
                        break;

                        case 3:
                            // moveMode 1, 2 and 3 all reset the heading; moveMode 0 leaves it.
                            if (m.moveMode != 1 && m.moveMode != 3) {
                                if (m.moveMode == 2) m.spawnEffect((short)0);
                            } else {
                                m.spawnEffect((short)0);
                            }
                            if(m.animation.checkState(4)) m.clampToEdge();
                            m.interactWithPlayer();
                        break;

                        case 4:
                        if (m.animation.checkState(4)) m.remove(false);
                        break;

                        case 5: {
                            if (m.animId==anims[5][0] || m.animId==anims[5][1]) {
                                Monster m2 = m;
                                int result;
                                // a hit may be answered with a counter once per hit animation
                                if (m.dashReady) {
                                    m2.dashReady = false;
                                    int chance;
                                    // backSpeed acts as a percent chance here. A counter also sets
                                    // a 10-update hitCooldown.
                                    if ((chance = Assets.random(0, 100)) < m2.backSpeed) {
                                        m2.hitCooldown = 10;
                                        result = 1;
                                    } else {
                                        result = 0;
                                    }
                                } else {
                                    result = 0;
                                }
                                if (result != 0) {
                                    m.setAttackAnim(3, true);
                                    break;
                                }
                            }
                            if (m.animation.checkState(4)) {
                                m.dashReady = true;
                                // When entries 0 or 1 end, the actor returns to state 0. Entries 2
                                // and 5 are remembered and followed by entry 4. When entry 4 ends,
                                // state 8 follows with receivedSpeed percent chance, otherwise
                                // state 0.
                                if (m.animId != anims[5][0] && m.animId != anims[5][1]) {
                                    if (m.animId != anims[5][2] && m.animId != anims[5][5]) {
                                        if (m.animId == anims[5][4]) {
                                            if (rollChance(m.receivedSpeed)) m.setAttackAnim(8, true);
                                            else m.setAttackAnim(0, true);
                                        }
                                    } else {
                                        m.lastHitAnim = (short) m.animId;
                                        m.setAnimation(anims[5][4]);
                                    }
                                } else {
                                    m.setAttackAnim(0, true);
                                    m.animation.resetState(8);
                                }
                                // Health is only checked when an animation ends. The death
                                // animation follows the remembered hit animation, which is then
                                // cleared.
                                if (m.stats[1] <= 0) {
                                    m.setAttackAnim(4, false);
                                    if (m.lastHitAnim == anims[5][2]) {
                                        m.setAnimation(anims[4][1]);
                                    } else if (m.lastHitAnim == anims[5][5]) {
                                        m.setAnimation(anims[4][2]);
                                    } else {
                                        m.setAnimation(anims[4][0]);
                                    }
                                    m.lastHitAnim = 0;
                                    break;
                                }
                                if (rollChance(m.detectionRange) && m.stats[1] <= m.frontSpeed) {}
                            }
                        break;
                        }

                        case 7:
                        if(m.animation.checkState(4)) m.clampToEdge();
                        break;

                        case 8:
                            m.actionTimer++;
                            if (m.actionTimer>=0) m.clampToEdge();
                        break;

                        case 9:
                        if (m.onGround) {
                            m.setAttackAnim(0, true);
                            break;
                        }
                        m.setAnimation(anims[9][0]);
                        break;

                        case 10:
                            m.actionTimer+=m.getSizeClass();
                            // State 10 ends after attackDelay updates, or earlier once wallBehind
                            // or off the ground.
                            if(m.actionTimer < m.attackDelay*m.getSizeClass() && !m.wallBehind && m.groundBehind) {
                                break;
                            }
                            m.clampToEdge();
                        break;

                        case 12: {
                            // leaving the view removes it
                            boolean zz;
                            if(!(zz=Assets.intersects(Camera.hitBox, Actor.readBoxSlot(m.typeId, boxA)))) m.remove(false);
                        break;
                        }

                        default:
                        break;
                    }
                }
            break;
            }

            case 53: {
            Monster who3 = this;
            if (hasFlag(1074266112)) {
                who3.clearFlags(1074266112);

                // Fixed cumulative thresholds for syncPosition: rolls up to 30 stand, up to 60
                // move beside the hero, up to 80 flank, and up to 100 wander. Health is set to
                // 1000.
                who3.murder=30;
                who3.hpThreshold=60;
                who3.alertRange=80;
                who3.dashRange=100;

                who3.resumeDelay=12;
                who3.attackDelay=6;
                who3.stats[1]=who3.stats[2]= 1000;

                who3.syncPosition();
                break;
            }
            Monster m1 = who3;
            // On this flag the actor dies at zero health, or otherwise plays the hit reaction with
            // a 10-update cooldown.
            if (who3.hasFlag(1074790400)) {
                if(m1.stats[1]<=0) m1.setMoveAnim(4, true);
                else {
                    m1.hitCooldown=10;
                    m1.setMoveAnim(5, true);
                }
                m1.clearFlags(1074790400);
                m1.animation.resetState(4);
                m1.animation.addFlag(8);
                // Face the player
                if(!m1.isFacing(GameCanvas.hero)) m1.flipHorizontal();
            }

            switch (who3.subState) {
                case 0:
                    m1.actionTimer+=m1.getSizeClass();
                    if(!m1.isFacing(GameCanvas.hero)) m1.flipHorizontal();
                    if(m1.actionTimer>=m1.resumeDelay*m1.getSizeClass()) m1.syncPosition();
                break;
                case 1:
                    if(!m1.isFacing(GameCanvas.hero)) m1.flipHorizontal();
                    // Reach radii are fixed point: 6*256 is 6 pixels.
                    if(m1.moveTowards(m1.targetX, m1.targetY, 6*256)) m1.syncPosition();
                break;
                case 2:
                    if(!m1.isFacing(GameCanvas.hero)) m1.flipHorizontal();
                    if(m1.moveTowards(m1.targetX, m1.targetY, 10*256)) m1.setMoveAnim(3, true);
                break;
                case 3:
                if (m1.animation.checkState(4)) {
                    // Heads for a point 80 pixels left of and 120 pixels above the hero (20480/256
                    // and 30720/256). State 13 returns to state 0 within 8 pixels of that point.
                    m1.targetX = GameCanvas.hero.posX - m1.offsetX;
                    m1.targetY = GameCanvas.hero.posY - m1.offsetY;
                    m1.setMoveAnim(13, true);
                }
                m1.interactWithPlayer();
                break;
                case 4: if (m1.animation.checkState(4)) m1.remove(false);
                break;
                case 5:
                    if (m1.animation.checkState(4)) {
                        m1.targetX = GameCanvas.hero.posX - m1.offsetX;
                        m1.targetY = GameCanvas.hero.posY - m1.offsetY;
                        m1.setMoveAnim(13, true);
                    }
                break;
                case 10:
                    if(m1.moveTowards(m1.targetX,m1.targetY, 8*256)) m1.syncPosition();
                break;
                case 13:
                    if(m1.moveTowards(m1.targetX,m1.targetY,8*256)) m1.setMoveAnim(0, true);
                break;
                default:
                break;
            }
            break;
            }

            case 54: {
            Actor self = this;
            applyPhysics();
            self.readBox(1, Actor.boxA);
            self.collideTiles(Actor.boxA, self.facingDir());
            boolean inView = Assets.intersects(Camera.hitBox, Actor.boxA);
            // Removed once wallAhead is set or its box leaves the view.
            if(self.wallAhead || !inView) self.remove(false);
            GameCanvas.hero.interactWithActors();
            break;
            }

            case 55: {
            Actor who4 = this;
            if (hasFlag(1074266112)) {
                who4.clearFlags(1074266112);
                break;
            }
            who4.actionTimer++;
            who4.applyPhysics();

            switch(who4.subState) {
                case 0: {
                // wallAhead turns it round and halves its horizontal speed.
                if(who4.wallAhead) {
                    who4.flipHorizontal();
                    who4.velX /= 2;
                }
                // bounce on landing until the horizontal speed dies out
                if(who4.velY > 0 && who4.onGround) {
                    // Speeds between -128 and 128, under half a pixel per update, are dropped to
                    // 0.
                    if(who4.velX < 128 && who4.velX > -128) {
                        who4.velX = 0;
                        who4.animation.frame = -1;
                    }
                    if(who4.velX != 0) {
                        // Dividing by -3 reverses and shrinks the fall, so velY 768 bounces at
                        // -256. With no horizontal speed left it hops with moveSpeed instead.
                        who4.velY /= -3;
                        who4.velX /= 2;
                    } else {
                        who4.velY = -who4.moveSpeed;
                    }
                }
                // The fuse: after 30 updates the grenade explodes where it lies.
                if (who4.tickCounter(30)) who4.hitActor(who4);
                who4.readBox(1, boxA);
                // Walks the active slot list until -1. It hits only living actors, other than
                // itself, whose kind has table flag 1, whose hit cooldown is over and which carry
                // this flag.
                for(int slot=GameCanvas.headSlot; slot != -1; slot=GameCanvas.nextSlot[slot]) {
                    Actor other;
                    if((other = GameCanvas.actors[slot]) != who4 && (GameData.typeFlags[other.typeIndex] & 1) != 0 && other.stats[1] > 0
                            && other.hitCooldown <= 0 && other.hasFlag(-2147483640)) {
                        who4.hitActor(other);
                    }
                }
                break;
                }

                case 1: // Wait until animation end
                who4.interactWithPlayer();
                who4.interactWithActors();
                if(who4.animation.checkState(4)) who4.remove(false);
                break;

                default:
                break;
            }
            break;
            }

            case 201: {
            Monster m = this;
            if (hasFlag(1074266112)) {
                m.clearFlags(1074266112);
                m.stats[5] = m.readAttr(16403);
                m.stats[1]=m.stats[2]=m.readAttr(16399);
                m.stats[27] = m.readAttr(16402);

                m.linkSlot = m.readAttr(16400);
                m.canAim = m.readAttr(16401)==1;
                m.linkType = m.readAttr(16404);
                m.linkRange = m.readAttr(16405);
                m.linkId = m.readAttr(16406);
                m.startPath();
                // stepIndex starts at 0, so the first animation is entry 0. Later cycles skip
                // entry 0.
                m.setAnimation(consts[m.stepIndex][0]);
                break;
            }
            if(!m.initialized) {
                m.initialized = m.getStartX();
                break;
            }
            if (!Actor.rowHasFlag(m.typeId, -2147483520)) {
                if (m.stats[1]<=0) {
                    // Destroyed
                    if(m.animId!=consts[5][0]) {
                        m.setSubState(4);
                        m.setAnimation(consts[5][0]);
                    }
                    if(m.animId==consts[5][0]&&m.animation.checkState(4)) {
                        m.remove(false);
                        break;
                    }
                    // While dying, the effect index is the kind plus 16.
                    if(m.isLinkFrameReady() && m.animId==consts[5][0]) m.spawnEffect(m.getKind()+16);
                    break;
                }
                if (GameCanvas.stage == 8) {
                    // On stage 8 it moves right one pixel per update, keeps the message 45 pixels
                    // to its right, and deals 100 damage to the hero on box overlap.
                    m.posX+=256;
                    Camera.messageX=(m.posX>>8)+45;
                    Camera.messageY=223;
                    GameCanvas.hero.readBox(1, boxA);
                    m.readBox(1, boxB);
                    if(Assets.intersects(boxA, boxB)) GameCanvas.hero.takeDamage(100);
                }
                if (m.animation.checkState(4))
                {
                    // Cycles 1, 2, 3, 4, 1 and so on: after 4, 5 % 5 gives 0, which is bumped to
                    // 1.
                    m.stepIndex++;
                    m.stepIndex%=5;
                    if(m.stepIndex==0) m.stepIndex++;
                    m.setAnimation(consts[m.stepIndex][0]);
                }

                // shakeTimer is static and shared. Values above 2 lift the actor a pixel per
                // update and the last two lower it, so a start of 4 moves up 2, down 2 and ends
                // where it began.
                if (shakeTimer > 2) { m.posY-=256; shakeTimer--; }
                else if(shakeTimer > 0) { m.posY+=256; shakeTimer--; }

                if(m.isLinkFrameReady()) {
                    m.spawnEffect((short)0);
                    if(m.hasFlag(1074790400)) {
                        m.clearFlags(1074790400);
                        m.spawnEffect(16);
                    }
                }
            }
            break;
            }

            default: break;
        }

        // Cleared after every handled update. The early false return skips it.
        this.pendingApplied=false;
        return true;
    }

    /**
     * True when the hero is within range pixels horizontally, less than 63 pixels vertically, and a
     * line is clear from this actor's offset point to either of two points on the hero. Positions
     * carry 8 fraction bits, so posX 5120 is pixel 20.
     */
    private boolean canReach(int range, boolean check) {
        boolean result = false;
        Actor hero = GameCanvas.hero;
        int x = this.posX >> 8;
        int y = this.posY >> 8;
        int cx = hero.posX >> 8;
        int cy = hero.posY >> 8;
        y+= this.animation.boxes[1];
        // With check set, a hero on the side that does not match this flag fails at once.
        if(check && (x>cx) != this.hasFlag(-2147483647)) return false;
        if(Math.abs(cy-y) >= 63) return false;
        if(Assets.isClearLine(x,y,cx,cy+hero.readAttr(3)) || Assets.isClearLine(x,y,cx,cy + hero.readAttr(1))) {
            if(Math.abs(x-cx) <= range) result = true;
        }
        return result;
    }

    // Picks the next action from the cumulative chance thresholds
    private void clampToEdge() {
        while(true) {
            int choice;
            int chance;
            // The 25 test runs first, so rolls up to 25 always give moveMode 3. Later thresholds
            // only catch rolls above the earlier ones and must rise in order. With followRange 40
            // and extraRange 55, a roll of 30 gives moveMode 0 and a roll of 50 gives moveMode 1.
            if (isAtMost(chance = Assets.random(0, 100), 25)) {
                this.moveMode = 3;
                choice = 3;
            } else if (isAtMost(chance, this.followRange)) {
                this.moveMode = 0;
                choice = 3;
            } else if (isAtMost(chance, this.extraRange)) {
                this.moveMode = 1;
                choice = 3;
            } else if (isAtMost(chance, this.attackRange)) {
                this.moveMode = 2;
                choice = 3;
            } else {
                // A roll above dashChance gives -1. Choice 6 has no case either, so both leave
                // through default without changing state.
                choice = isAtMost(chance, this.hpThreshold) ? 1 : isAtMost(chance, this.alertRange) ? 2
                        : isAtMost(chance, this.dashRange) ? 10 : isAtMost(chance, this.murder) ? 0
                        : isAtMost(chance, this.dashChance) ? 6 : -1;
            }

            switch(choice) {
                case 0:
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                this.setAttackAnim(0, true);
                return;
                case 1:
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                this.setAttackAnim(1, true);
                return;
                case 2:
                if (!isFacing(GameCanvas.hero) && this.canReach(this.sightRange, false)) this.flipHorizontal();
                if (this.canReach(this.sightRange, false)) {
                    this.setAttackAnim(2, true);
                    return;
                }
                if (rollChance(this.pollTimer)) {
                    this.flipHorizontal();
                    this.setAttackAnim(1, true);
                    return;
                }
                // Rerolls the whole choice; each nested call makes a fresh roll.
                this.clampToEdge();
                return;
                case 3:
                this.setAttackAnim(3, true);
                return;
                case 10:
                if (this.canReach(this.sightRange, false)) {
                    this.setAttackAnim(10, true);
                    return;
                }
                if (rollChance(this.pollTimer)) {
                    this.flipHorizontal();
                    this.setAttackAnim(1, true);
                    return;
                }
                // Loops for a fresh roll instead of recursing.
                continue;
                default:
                return;
            }
        }
    }

    /**
     * A pending box in BoxCache replaces this actor's box once and is then cleared. An empty box
     * spawns nothing. Outside the death animation the first two entries give the position. In it,
     * the last two entries are offsets from this actor's pixel position.
     */
    private void spawnEffect(int effectIndex) {
        readBoxAlt(2, boxA);
        if (BoxCache.pendingBox != null) System.arraycopy(BoxCache.pendingBox, 0, boxA, 0, 4);
        BoxCache.pendingBox = null;
        if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
            return;
        }
        if(this.animId != consts[5][0]) {
            GameCanvas.effects.spawn(GameData.effectIds[effectIndex], boxA[0], boxA[1], this.hasFlag(-2147483647), (short)2);
            return;
        }
        GameCanvas.effects.spawn(GameData.effectIds[effectIndex], (posX>>8)+boxA[2], (posY>>8)+boxA[3], this.hasFlag(-2147483647), (short)2);
    }

    /**
     * Activation depends on linkType. Type 0 needs linkSlot other than -1. Type 1 needs its slot
     * box in view. Type 2 needs a listed actor of typeId linkId in mode 4. Type 3 needs the actor
     * at linkId at or below linkRange health.
     */
    private boolean getStartX() {
        switch(linkType) {
            case 0:
            if (this.linkSlot != -1) return true;
            break;
            case 1:
            Actor.readBoxSlot(typeId, Actor.boxA);
            if (Assets.intersects(Camera.hitBox, Actor.boxA)) return true;
            break;
            case 2:
            if (this.linkId != -1) for (int i = 0; i < Battle.members.size(); i++) {
                // Members hold slot numbers as strings; parseInt throws on a non-numeric one.
                int slot = Integer.parseInt((String) Battle.members.elementAt(i));
                Actor who;
                if (GameCanvas.actors[slot].hasTypeFlag(1) && (who = (Monster)GameCanvas.actors[slot]).typeId == linkId && who.subState == 4) {
                    return true;
                }
            }
            break;
            case 3:
            Monster who;
            // The actor found through slotIndex must be a Monster, or the cast throws.
            if (this.linkId != -1 && (who = (Monster)GameCanvas.actors[GameCanvas.slotToIndex[linkId]]).stats[1] <= linkRange) return true;
            break;
            default:
            break;
        }
        return false;
    }

    /**
     * Passes when the roll is at most chance, so chance 30 passes on every roll from 0 to 30.
     */
    private static boolean rollChance(int chance) {
        int result = Assets.random(0, 100);
        return result <= chance;
    }

    private static boolean isAtMost(int a, int b) {
        return a<=b;
    }

    private boolean getStartY() {
        // && binds tighter than ?:, so this is false only when groundAhead is set and wallAhead is
        // not.
        return !this.wallAhead && this.groundAhead?false:true;
    }

    /**
     * Picks the next move using murder, hpThreshold, alertRange and dashRange as rising cumulative
     * thresholds. A roll above dashRange changes nothing.
     */
    private void syncPosition() {
        Monster m=this;
        int choice;
        int rand;
        switch(choice=isAtMost(rand=Assets.random(0,100),m.murder)?0:
        (isAtMost(rand,m.hpThreshold)?1:
        (isAtMost(rand,m.alertRange)?2:
        (isAtMost(rand,m.dashRange)?10:-1)))) {
            case 0:
            if(!this.isFacing(GameCanvas.hero)) this.flipHorizontal();
            this.setMoveAnim(0, true);
            return;
            case 1: {
            if(!this.isFacing(GameCanvas.hero)) this.flipHorizontal();
            int oldX=targetX;
            int oldY=targetY;
            roll = Assets.random(0, 100);
            if (isAtMost(roll, 50)) {
                this.targetX = GameCanvas.hero.posX - this.offsetX;
            } else {
                this.targetX = GameCanvas.hero.posX + this.offsetX;
            }
            this.targetY = GameCanvas.hero.posY - this.offsetY;
            // A target equal to the previous one is not accepted; the choice is rolled again.
            if(oldX == this.targetX && this.targetY == oldY) {
                this.syncPosition();
                return;
            }
            this.setMoveAnim(1, true);
            return;
            }
            case 2:
            // Flanks on the hero's side nearer this actor, 30 pixels out and 30 pixels up.
            if (this.posX >= GameCanvas.hero.posX) this.targetX = GameCanvas.hero.posX + this.flankX;
            else this.targetX = GameCanvas.hero.posX - this.flankX;
            this.targetY = GameCanvas.hero.posY - this.flankY;
            this.setMoveAnim(2, true);
            return;
            case 10: {
            int n1 = Assets.random(0, 100) < 50 ? -1 : 1;
            int n2 = Assets.random(0, 100) < 50 ? -1 : 1;
            // Wanders to one of four diagonal points 20 pixels away on each axis.
            targetX = posX + n1 * 20 * 256;
            targetY = posY + n2 * 20 * 256;
            this.setMoveAnim(10, true);
            break;
            }
            default:
            break;
        }
    }

    /**
     * Works like setAttackAnim but reads anims2 and ignores playAnim. Always returns true.
     */
    private boolean setMoveAnim(int state, boolean playAnim) {
        super.setSubState(state);
        switch(this.subState) {
            case 0: this.setAnimation(anims2[0][0]); break;
            case 1: this.setAnimation(anims2[1][0]); break;
            case 2: this.setAnimation(anims2[2][0]); break;
            case 3: this.setAnimation(anims2[3][0]); break;
            case 4: this.setAnimation(anims2[4][0]); break;
            case 5: this.setAnimation(anims2[5][0]); break;
            case 7: this.setAnimation(anims2[7][0]); break;
            case 8: this.setAnimation(anims2[8][0]); break;
            case 10: this.setAnimation(anims2[10][0]); break;
            case 11: this.setAnimation(anims2[11][0]); break;
            case 12: this.setAnimation(anims2[12][0]); break;
            case 13: this.setAnimation(anims2[13][0]); break;
            default: break;
        }
        return true;
    }
}
