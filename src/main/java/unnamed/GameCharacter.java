/*
 * Runs the per-frame behaviour of one world actor, picked by its type code, for pickups (essence,
 * money, material spots, chests), moving platforms, a guarded trigger zone, an actor that turns to
 * follow the player, a proximity flag and short-lived effects. updateAi lets the base Actor run
 * first and then sends control to one handler by the code in GameData.actorTypes. Most handlers
 * have a setup branch, taken while flag 1074266112 is set, that loads spawn parameters through
 * getParam into params or fields and then clears the flag. Later frames step a small state machine
 * on super.state. The static flags and timers are only raised here, and other code reads them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Handler state lives in the inherited params array plus the fields below, so each handler reads
 * its spawn settings once and keeps them on later frames.
 */
public final class GameCharacter extends Actor {
    /**
     * Raised by updateEssence when the bonus item for 64 pickups goes into the inventory; this
     * class never sets it back to false.
     */
    public static boolean bonusGivenFlag = false;
    /**
     * Raised by updateEssence when the pickup counter reaches 64 but the inventory already holds
     * 12 or more entries.
     */
    public static boolean bonusBagFullFlag = false;

    /**
     * Loaded from spawn parameter 16399; values 1 to 4 give material codes 0 to 3, zero or
     * negative gives nothing, and larger values give no item.
     */
    public int materialKind;

    /**
     * Compared with spriteFrame.facing in updateOnCollision; only when they match does the player
     * distance decide the flag.
     */
    private int dirState1 = 1;

    /**
     * Only column 0 of each row is read, by steerTowardPlayer, so row n picks sprite frame n. Rows
     * 0 to 3 are used on one side of the player and rows 6 to 3 on the other, mirrored.
     */
    private int[][] frameTable = {
            {0, 1},
            {1, 1},
            {2, 1},
            {3, 1},
            {4, 1},
            {5, 1},
            {6, 1},
    };
    /**
     * Filled by GameEngine.readActorBounds during platform setup. outOfBounds and the mode 2
     * checks compare it with ownBox as left, top, right, bottom.
     */
    public short[] homeBounds = new short[4];
    /**
     * Rebuilt by setBox(1, ownBox) right before every bounds test, so it shows where the platform
     * is on this frame.
     */
    public short[] ownBox = new short[4];
    /**
     * Launch velocity kept when a platform starts, so it can be given back after an action change
     * and used as the return speed in mode 0.
     */
    public int savedVelX;
    /**
     * Vertical part of the saved launch velocity; holds zero when params[3] picks a horizontal
     * direction.
     */
    public int savedVelY;

    /**
     * Set at platform setup. Mode 1 uses it to set the launch velocity only on its first pass
     * through state 0.
     */
    public boolean firstMove;
    /**
     * While above zero, updatePlatform skips its mode logic, so the platform stays still. It is
     * set to params[2] on each reversal and drops by one per frame.
     */
    public int pauseTimer = 0;
    /**
     * Raised by updateChest when the chest's items would push the inventory past 12 entries.
     */
    public static boolean inventoryFullFlag = false;
    /**
     * Set to 20 together with inventoryFullFlag; counting down is left to the code that reads it.
     */
    public static int inventoryFullTimer = 0;
    /**
     * Up to seven items rolled at chest setup. A slot is set back to null once the player accepts
     * that item, so no item is handed out twice.
     */
    public Item[] drops;
    /**
     * Only stateMap[1][0], which is 1, is read; it is the action that twoWayAutoAvoid plays before
     * the actor ends.
     */
    private int[][] stateMap = {{0}, {1}};
    /**
     * Set to 20 whenever updateEssence raises bonusGivenFlag or bonusBagFullFlag.
     */
    public static int messageTimer = 0;

    /**
     * Reset hook. For actors marked with 8 it stops motion and restores the pose before the base
     * reset runs.
     */
    public final void onReset() {
        if (super.isMarked(8)) {
            super.stopMotion();
            super.resetPose();
            // Adds the bit mask to pendingFlags without clearing other bits; the base onReset then
            // runs in both cases.
            super.pendingFlags |= 16777217;
        }
        super.onReset();
    }

    /**
     * Returns false only when the base update refuses, and then no handler runs. Type codes not
     * listed still return true and do nothing more.
     */
    public final boolean updateAi() {
        if (!super.updateAi()) {
            return false;
        }

        // The type comes from the template, not the instance, so all actors spawned from one
        // template share a handler.
        switch (GameData.actorTypes[super.templateId]) {
            case 3:
                guardCheck();
                break;
            case 7:
                updateChest();
                break;
            case 8:
                updateMoney();
                break;
            case 9:
                twoWayAutoAvoid();
                break;
            case 213:
                updatePlatform();
                break;
            case 701:
                steerTowardPlayer();
                break;
            case 705:
                updateOnCollision();
                break;
            case 721:
                updateMaterialSpot();
                break;
            case 722:
                updateEssence();
                break;
            case 1000:
                fallOff();
                break;
            // Codes with no handler leave the actor under base Actor behaviour alone.
            default:
                break;
        }

        return true;
    }

    /**
     * Essence pickup. In state 0, touching the player pays out once and switches to state 1, which
     * waits for the sprite to report flag 4 and then removes the actor.
     */
    public final void updateEssence() {
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            // params[0] gates the reward: a negative value still counts the pickup but adds
            // nothing to stats[0].
            super.params[0] = super.getParam(16399);
            super.onTick(0);
            super.setAction(0);
        } else {
            switch (super.state) {
                case 0:
                    // isNear is checked every frame in state 0; moving to state 1 below keeps one
                    // essence from paying out more than once.
                    if (super.isNear(GameEngine.player)) {
                        // stats[39] counts essence pickups across all essence actors, because it
                        // lives on the player and not on this actor.
                        GameEngine.player.stats[39]++;
                        // For example, params[0] of 0 adds 50 to stats[0]; params[0] of -1 skips
                        // the 50 but the counter above has already gone up.
                        if (super.params[0] >= 0) {
                            GameEngine.player.stats[0] += 50;
                            GameEngine.player.refresh();
                        }

                        // This item is built only to get a name for the hint; it is not added to
                        // the player.
                        Item rewardItem = Item.create((short) 1, (short) 4);
                        GameEngine.player.showHint(0, rewardItem.getName() + "+" + 1, (byte) 0);
                        // every 64 pickups grants a bonus item if the bag has room
                        if (GameEngine.player.stats[39] >= 64) {
                            // When the inventory already has 12 or more entries, the counter is
                            // not reset. The test repeats on each later pickup, e.g. 64 then 65,
                            // until there is room.
                            if (GameEngine.player.inventory.size() < 12) {
                                GameEngine.player.stats[39] = 0;
                                Item bonusItem = Item.create((short) 0, (short) 3);
                                GameEngine.player.addItem(bonusItem);
                                bonusGivenFlag = true;
                                messageTimer = 20;
                                GameEngine.player.showHint(0, bonusItem.getName() + "+" + bonusItem.getLevel(), (byte) 0);
                            } else {
                                // No item is given here; the flag and timer let other code report
                                // that the bag is full.
                                bonusBagFullFlag = true;
                                messageTimer = 20;
                            }
                        }

                        // State 1 plays the collect animation; the return keeps anything else from
                        // running this frame.
                        super.onTick(1);
                        super.setAction(1);
                        return;
                    }
                    break;
                case 1:
                    // Flag 4 on the sprite frame is the signal used throughout this class to end
                    // an actor once its animation reaches that point.
                    if (super.spriteFrame.hasFlag(4)) {
                        super.finish(false);
                        return;
                    }
                    break;
                default:
                    // Any state other than 0 or 1 leaves the actor unchanged.
                    return;
            }

        }
    }


    /**
     * Material spot. The player must stand near it and press input 16384; the spot then gives one
     * material by its kind and plays out state 1 before it is removed.
     */
    public final void updateMaterialSpot() {
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            // Loaded at setup, but it is read again on each press below, so the press uses the
            // current parameter value.
            this.materialKind = super.getParam(16399);
            super.onTick(0);
        } else {
            Item material;
            switch (super.state) {
                case 0:
                    if (super.isNear(GameEngine.player) && InputState.isPressed(16384)) {
                        // Each kind maps to material code kind - 1 of item group 1; for example
                        // kind 3 creates Item.create(1, 2).
                        this.materialKind = super.getParam(16399);
                        // A spot with kind zero or below ignores the press and stays in state 0,
                        // so it can never be used up.
                        if (this.materialKind <= 0) {
                            return;
                        }

                        // Starts as null so a kind above 4 reaches the state change below with no
                        // item and no hint.
                        material = null;
                        if (this.materialKind == 1) {
                            material = Item.create((short) 1, (short) 0);
                            GameEngine.player.addMaterial(material);
                        }

                        if (this.materialKind == 2) {
                            material = Item.create((short) 1, (short) 1);
                            GameEngine.player.addMaterial(material);
                        }

                        if (this.materialKind == 3) {
                            material = Item.create((short) 1, (short) 2);
                            GameEngine.player.addMaterial(material);
                        }

                        if (this.materialKind == 4) {
                            material = Item.create((short) 1, (short) 3);
                            GameEngine.player.addMaterial(material);
                        }

                        // The hint names the created material with +1 and is shown for kinds 1 to
                        // 4 only.
                        if (material != null) {
                            GameEngine.player.showHint(0, material.getName() + "+" + 1, (byte) 0);
                        }

                        // Moves to state 1 even when no material was made, so a kind above 4 still
                        // runs its animation and ends.
                        super.onTick(1);
                        return;
                    }
                    break;
                case 1:
                    if (super.spriteFrame.hasFlag(4)) {
                        super.finish(false);
                        return;
                    }
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Keeps flag -2147483640 updated each frame from this actor's facing and the player's
     * horizontal distance; setup clears it first.
     */
    public final void updateOnCollision() {
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            // Setup clears this flag as well, so it starts out unset until the first normal frame.
            super.clearFlag(-2147483640);
        } else if (super.spriteFrame != null) {
            // Fills the shared tempBox and playerBox scratch boxes with the current boxes of this
            // actor and the player.
            super.setBox(1, Actor.tempBox);
            GameEngine.player.setBox(1, Actor.playerBox);
            // Dropping the low 8 bits turns the fixed-point positions into whole units, the scale
            // used by the 80-unit window.
            int playerX = GameEngine.player.posX >> 8;
            int selfX = super.posX >> 8;
            // When the facing matches dirState1, the flag holds only while the player is strictly
            // within 80 units. For example, at selfX 200 the player counts from 121 to 279.
            if (super.spriteFrame.facing == this.dirState1) {
                if (playerX > selfX - 80 && playerX < selfX + 80) {
                    super.setFlag(-2147483640);
                } else {
                    super.clearFlag(-2147483640);
                }
            } else {
                // Any other facing sets the flag whatever the distance.
                super.setFlag(-2147483640);
            }

        }
    }

    /**
     * Makes the actor turn toward the player within 60 units. It picks state 1 or 2 by the side
     * the player is on and a sprite frame by distance band and the player's facing.
     */
    public final void steerTowardPlayer() {
        // Setup only resets to state 0; there are no parameters to load.
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            super.onTick(0);
        } else {
            // Whole-unit positions, the same >>8 scale as updateOnCollision, so the 60, 40, 20 and
            // 10 bands are whole units.
            int playerX = GameEngine.player.posX >> 8;
            int selfX = super.posX >> 8;
            // Beyond 60 units the actor goes back to its idle state and action, and no frame is
            // chosen.
            if (Math.abs(selfX - playerX) > 60) {
                super.onTick(0);
                super.setAction(0);
            } else {
                // onTick(1) is used when this actor is to the right of the player and onTick(2)
                // otherwise, including equal positions; the switch below then reads super.state.
                if (selfX - playerX > 0) {
                    super.onTick(1);
                } else {
                    super.onTick(2);
                }

                // Only a facing of exactly 1 is told apart; any other value takes the mirrored
                // branch.
                int direction = GameEngine.player.facingDir();
                // Example: selfX 150 and playerX 120 give a distance of 30. In state 1, a player
                // facing 1 gets action 1 with frame 1, and any other facing gets action 2 with
                // frame 5.
                switch (super.state) {
                    case 0:
                        super.setAction(0);
                        break;
                    case 1:
                        // Bands are closed at the far end and open at the near end: 60 to 41 picks
                        // row 0, 40 to 21 row 1, 20 to 11 row 2, and 10 to 1 row 3.
                        if (direction == 1) {
                            super.setAction(1);
                            if (selfX - playerX <= 60 && selfX - playerX > 40) {
                                super.spriteFrame.frame = this.frameTable[0][0];
                            } else if (selfX - playerX <= 40 && selfX - playerX > 20) {
                                super.spriteFrame.frame = this.frameTable[1][0];
                            } else if (selfX - playerX <= 20 && selfX - playerX > 10) {
                                super.spriteFrame.frame = this.frameTable[2][0];
                            } else if (selfX - playerX <= 10 && selfX - playerX > 0) {
                                super.spriteFrame.frame = this.frameTable[3][0];
                            } else {
                                // Only a distance outside 1 to 60 falls here; it switches to
                                // action 0 and keeps the current frame.
                                super.setAction(0);
                            }
                        } else {
                            // Mirrored table: the same bands pick rows 6, 5, 4 and 3, so frames
                            // count down as the player comes closer.
                            super.setAction(2);
                            if (selfX - playerX <= 60 && selfX - playerX > 40) {
                                super.spriteFrame.frame = this.frameTable[6][0];
                            } else if (selfX - playerX <= 40 && selfX - playerX > 20) {
                                super.spriteFrame.frame = this.frameTable[5][0];
                            } else if (selfX - playerX <= 20 && selfX - playerX > 10) {
                                super.spriteFrame.frame = this.frameTable[4][0];
                            } else if (selfX - playerX <= 10 && selfX - playerX > 0) {
                                super.spriteFrame.frame = this.frameTable[3][0];
                            } else {
                                super.setAction(0);
                            }
                        }
                        break;
                    // Player to the right or at the same x. Unlike state 1, the last band has no
                    // lower limit, so a distance of 0 also picks row 3.
                    case 2:
                        if (direction == 1) {
                            super.setAction(1);
                            if (playerX - selfX <= 60 && playerX - selfX > 40) {
                                super.spriteFrame.frame = this.frameTable[6][0];
                            } else if (playerX - selfX <= 40 && playerX - selfX > 20) {
                                super.spriteFrame.frame = this.frameTable[5][0];
                            } else if (playerX - selfX <= 20 && playerX - selfX > 10) {
                                super.spriteFrame.frame = this.frameTable[4][0];
                            } else {
                                // Covers distances of 10 and under, including 0 when both
                                // positions are equal.
                                super.spriteFrame.frame = this.frameTable[3][0];
                            }
                        } else {
                            super.setAction(2);
                            if (playerX - selfX <= 60 && playerX - selfX > 40) {
                                super.spriteFrame.frame = this.frameTable[0][0];
                            } else if (playerX - selfX <= 40 && playerX - selfX > 20) {
                                super.spriteFrame.frame = this.frameTable[1][0];
                            } else if (playerX - selfX <= 20 && playerX - selfX > 10) {
                                super.spriteFrame.frame = this.frameTable[2][0];
                            } else {
                                super.spriteFrame.frame = this.frameTable[3][0];
                            }
                        }
                }

            }
        }
    }

    // true unless the current box lies strictly inside the home bounds
    public final boolean outOfBounds() {
        // Touching an edge counts as out of bounds because every test is strict; for example,
        // ownBox[0] equal to homeBounds[0] returns true. Callers refresh ownBox with setBox first.
        return !(this.ownBox[0] > this.homeBounds[0] && this.ownBox[2] < this.homeBounds[2] && this.ownBox[1] > this.homeBounds[1] && this.ownBox[3] < this.homeBounds[3]);
    }


    /**
     * Moving platform with three modes in params[0]. Mode 0 launches once the player stands on it,
     * mode 1 shuttles inside homeBounds by itself, and mode 2 follows the player inside
     * homeBounds. A rider is moved along with it each frame.
     */
    public final void updatePlatform() {
        // Setup stores speed in params[1], the pause or wait length in params[2], the launch
        // direction in params[3] and the mode 0 return setting in params[4]. It also loads
        // homeBounds and clears all motion state.
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            super.params[0] = super.getParam(16399);
            super.params[1] = super.getParam(16400);
            super.params[2] = super.getParam(16401);
            super.params[3] = super.getParam(16402);
            super.params[4] = super.getParam(16403);
            // homeBounds comes from the actor's placed bounds and limits movement for modes 1 and
            // 2.
            GameEngine.readActorBounds(super.actorId, this.homeBounds);
            super.onTick(0);
            super.setAction(0);
            // firstMove and a zeroed pauseTimer make a mode 1 platform set its launch velocity on
            // the first normal frame.
            this.firstMove = true;
            this.pauseTimer = 0;
            // setPhase(1) is called only here at setup; nothing else in this handler changes the
            // phase.
            super.setPhase(1);
            this.savedVelX = 0;
            this.savedVelY = 0;
        } else {
            // Called before the pause check, so contact with the player is handled even while the
            // platform waits.
            GameEngine.player.onHitBy(this);
            // carry the player standing on this platform
            if (GameEngine.player.lockTarget == this) {
                // Snaps the rider's y to the platform's y plus the sprite's vertical offset,
                // shifted into the same fixed-point scale as posY.
                GameEngine.player.posY = super.posY + (super.spriteFrame.offsets[1] << 8);
                // pauseTimer equals params[2] only on the frame right after a reversal, so the
                // rider steps back once by the new velocity. With params[2] of 0 this holds on
                // every frame.
                if (this.pauseTimer == super.params[2]) {
                    GameEngine.player.posX -= super.velX;
                }

                // The rider is pushed by the platform's speed only while it moves; during a pause
                // the push is zero.
                if (this.pauseTimer <= 0) {
                    GameEngine.player.pushX = super.velX;
                } else {
                    GameEngine.player.pushX = 0;
                }
            }

            // timer grows every frame, even while paused, and is compared against params[2] *
            // timeStep() above and below.
            super.timer += super.timeStep();
            // A pause skips all mode logic, so the platform neither moves nor changes velocity
            // until the count reaches zero. Example: params[2] of 10 holds it for 10 frames after
            // a reversal.
            if (this.pauseTimer > 0) {
                --this.pauseTimer;
            } else {
                // Mode values other than 0, 1 and 2 do nothing past the pause and timer updates.
                switch (super.params[0]) {
                    case 0:
                    case 1:
                        GameEngine.player.onHitBy(this);
                        switch (super.state) {
                            case 0:
                                // Mode 1 does not wait for a rider; it starts moving on its first
                                // frame in state 0.
                                if (1 == super.params[0]) {
                                    // Directions in params[3]: 0 is negative x, 1 negative y, 2
                                    // positive x, 3 positive y. Any other value leaves the
                                    // velocity at zero.
                                    if (this.firstMove) {
                                        this.firstMove = false;
                                        // The speed is shifted into fixed point; for example
                                        // params[1] of 3 with params[3] of 2 gives velX 768.
                                        if (super.params[3] == 0) {
                                            super.velX = -(super.params[1] << 8);
                                        } else if (super.params[3] == 1) {
                                            super.velY = -(super.params[1] << 8);
                                        } else if (super.params[3] == 2) {
                                            super.velX = super.params[1] << 8;
                                        } else if (super.params[3] == 3) {
                                            super.velY = super.params[1] << 8;
                                        }

                                        this.savedVelX = super.velX;
                                        this.savedVelY = super.velY;
                                    }

                                    super.onTick(1);
                                    return;
                                }

                                // Mode 0 only launches with a rider on board; without one it drops
                                // back to action 0 below.
                                if (GameEngine.player.lockTarget == this) {
                                    // The platform starts only after timer exceeds params[2] *
                                    // timeStep(). For example, with step 4 and params[2] 30, it
                                    // starts once timer passes 120. The action check keeps the
                                    // launch from repeating.
                                    if (super.action != 1 && super.timer > super.params[2] * super.timeStep()) {
                                        super.onTick(1);
                                        super.setAction(1);
                                        if (super.params[3] == 0) {
                                            super.velX = -(super.params[1] << 8);
                                        } else if (super.params[3] == 1) {
                                            super.velY = -(super.params[1] << 8);
                                        } else if (super.params[3] == 2) {
                                            super.velX = super.params[1] << 8;
                                        } else if (super.params[3] == 3) {
                                            super.velY = super.params[1] << 8;
                                        }

                                        this.savedVelX = super.velX;
                                        this.savedVelY = super.velY;
                                    }
                                } else if (super.action != 0) {
                                    super.setAction(0);
                                }
                                break;
                            case 1:
                                // Modes 0 and 1 move first and then check collisions, so any
                                // correction applies to the position already reached.
                                super.advance();
                                super.setBox(1, Actor.tempBox);
                                // applyMove sets blockedX, blockedY and blockedDown, which are
                                // read just below.
                                super.applyMove(Actor.tempBox, super.facingDir(), 0);
                                // On a block the position is moved further from the target by
                                // tempBox[2] - tempBox[1], and that velocity part is stopped.
                                if (super.blockedX) {
                                    if (super.posX > super.targetX) {
                                        super.posX += Actor.tempBox[2] - Actor.tempBox[1];
                                    } else if (super.posX < super.targetX) {
                                        super.posX -= Actor.tempBox[2] - Actor.tempBox[1];
                                    }

                                    super.velX = 0;
                                }

                                if (super.blockedY) {
                                    if (super.posY > super.targetY) {
                                        super.posY += Actor.tempBox[2] - Actor.tempBox[1];
                                    } else if (super.posY < super.targetY) {
                                        super.posY -= Actor.tempBox[2] - Actor.tempBox[1];
                                    }

                                    super.velY = 0;
                                }

                                // A block below lifts posY by the box height, tempBox[3] -
                                // tempBox[1], and stops vertical motion.
                                if (super.blockedDown) {
                                    super.posY += Actor.tempBox[3] - Actor.tempBox[1];
                                    super.velY = 0;
                                }

                                // Mode 1 shuttle: leaving homeBounds reverses both velocity parts
                                // and starts a pause. Example: velX 768 moving out past the right
                                // edge becomes -768 and waits params[2] frames.
                                if (1 == super.params[0]) {
                                    super.setBox(1, this.ownBox);
                                    // ownBox was refreshed on the line above, so the test uses the
                                    // box after this frame's move.
                                    if (this.outOfBounds()) {
                                        this.pauseTimer = super.params[2];
                                        super.velX = -super.velX;
                                        super.velY = -super.velY;
                                    }

                                    // setAction resets the velocity, so keep it across the call
                                    if (GameEngine.player.lockTarget == this) {
                                        if (super.action != 1) {
                                            // These copies restore the velocity after setAction(1),
                                            // so the reversal from outOfBounds survives the state
                                            // change.
                                            int keptVelX = super.velX;
                                            int keptVelY = super.velY;
                                            super.setAction(1);
                                            super.velX = keptVelX;
                                            super.velY = keptVelY;
                                        }
                                    } else if (super.action != 0) {
                                        int keptVelX = super.velX;
                                        int keptVelY = super.velY;
                                        super.setAction(0);
                                        super.velX = keptVelX;
                                        super.velY = keptVelY;
                                    }

                                    if (GameEngine.player.lockTarget == this) {
                                        GameEngine.player.posY = super.posY + (super.spriteFrame.offsets[1] << 8);
                                        if (this.pauseTimer == super.params[2]) {
                                            GameEngine.player.posX -= super.velX;
                                        }

                                        if (this.pauseTimer <= 0) {
                                            GameEngine.player.pushX = super.velX;
                                        } else {
                                            GameEngine.player.pushX = 0;
                                        }
                                    }

                                    // Mode 1 carries its rider in the block above and returns
                                    // here, so the shared carry block after the state switch never
                                    // runs twice for it.
                                    return;
                                }

                                // Mode 0 with a rider reverses at the bounds like mode 1. When the
                                // action is not 1 and the delay has passed, it goes back to action
                                // 1 with the saved launch velocity.
                                if (GameEngine.player.lockTarget == this) {
                                    super.setBox(1, this.ownBox);
                                    if (this.outOfBounds()) {
                                        this.pauseTimer = super.params[2];
                                        super.velX = -super.velX;
                                        super.velY = -super.velY;
                                    }

                                    // The saved velocity, not the current one, is used here, so a
                                    // reversal set just above on this frame is replaced by the
                                    // launch direction.
                                    if (super.action != 1 && super.timer > super.params[2] * super.timeStep()) {
                                        super.setAction(1);
                                        super.velX = this.savedVelX;
                                        super.velY = this.savedVelY;
                                    }
                                } else if (0 == super.params[0]) {
                                    // Velocity is not cleared here, so any motion the platform
                                    // already has goes on.
                                    if (super.params[4] == 0) {
                                        super.setAction(0);
                                    } else if (super.params[4] > 0) {
                                        if (super.action != 0) {
                                            super.setAction(0);
                                        }

                                        // ownBox is refreshed only to measure its width, which
                                        // serves as the allowed distance from the target.
                                        super.setBox(1, this.ownBox);
                                        // The same box width, ownBox[2] - ownBox[0], is used
                                        // as the allowed distance on both the X and Y axes.
                                        if (super.posX >= super.targetX + this.ownBox[2] - this.ownBox[0] || super.posX <= super.targetX - (this.ownBox[2] - this.ownBox[0]) || super.posY > super.targetY + this.ownBox[2] - this.ownBox[0] || super.posY < super.targetY - (this.ownBox[2] - this.ownBox[0])) {
                                            // Example: width 40 and targetX 1000 with posX 1050 is
                                            // past 1040, so velX becomes savedVelX. At posX 950 it
                                            // becomes -savedVelX.
                                            if (super.posX > super.targetX + this.ownBox[2] - this.ownBox[0]) {
                                                if (super.velX != this.savedVelX) {
                                                    super.velX = this.savedVelX;
                                                }
                                            } else if (super.posX < super.targetX - (this.ownBox[2] - this.ownBox[0])) {
                                                if (super.velX != -this.savedVelX) {
                                                    super.velX = -this.savedVelX;
                                                }
                                            }

                                            // Vertical return uses only the side of targetY; once
                                            // outside the window, any offset from the target picks
                                            // a sign.
                                            if (super.posY > super.targetY && super.velY != this.savedVelY) {
                                                super.velY = this.savedVelY;
                                            }

                                            if (super.posY < super.targetY && super.velY != -this.savedVelY) {
                                                super.velY = -this.savedVelY;
                                            }
                                        } else {
                                            // Within the window on both axes the platform goes
                                            // back to state 0 and action 0 and waits there.
                                            super.onTick(0);
                                            super.setAction(0);
                                        }
                                    }
                                }
                        }

                        // Only mode 0 gets here in states 0 and 1, because mode 1 returns earlier
                        // in both states. The rider is carried after the move, using this frame's
                        // velocity.
                        if (GameEngine.player.lockTarget == this) {
                            GameEngine.player.posY = super.posY + (super.spriteFrame.offsets[1] << 8);
                            if (this.pauseTimer == super.params[2]) {
                                GameEngine.player.posX -= super.velX;
                            }

                            if (this.pauseTimer <= 0) {
                                GameEngine.player.pushX = super.velX;
                            } else {
                                GameEngine.player.pushX = 0;
                            }
                        }
                        break;
                    // Mode 2 follows the player inside homeBounds. It moves first, then bounces
                    // off walls and picks the next velocity for the next frame's advance.
                    case 2:
                        GameEngine.player.onHitBy(this);
                        switch (super.state) {
                            case 0:
                                // State 0 lasts one frame; every later frame runs the movement
                                // branch.
                                super.onTick(1);
                                break;
                            case 1:
                                // tempBox holds this frame's box for the collision check, and
                                // ownBox is then filled for the bounds tests below.
                                super.setBox(1, Actor.tempBox);
                                super.applyMove(Actor.tempBox, super.facingDir(), 0);
                                super.setBox(1, this.ownBox);
                                // In type 2, a horizontal block flips velX and a vertical block
                                // flips velY, while a block up or down flips velX.
                                if (super.blockedX) {
                                    // Each block flips a velocity part, so the platform bounces
                                    // instead of stopping.
                                    super.velX = -super.velX;
                                }

                                if (super.blockedY) {
                                    super.velY = -super.velY;
                                }

                                if (super.blockedDown) {
                                    super.velX = -super.velX;
                                }

                                if (super.blockedUp) {
                                    super.velX = -super.velX;
                                }

                                // Without a rider the platform hovers toward the player. It stops
                                // chasing along an axis where its box is already past homeBounds
                                // on the player's side.
                                if (GameEngine.player.lockTarget == null || GameEngine.player.lockTarget != this) {
                                    super.setAction(0);
                                    GameEngine.player.setBox(1, Actor.playerBox);
                                    // Each return keeps the current velocity, so a platform past
                                    // an edge keeps moving unless something else changes it.
                                    if (this.ownBox[2] > this.homeBounds[2] && GameEngine.player.posX > super.posX) {
                                        return;
                                    }

                                    if (this.ownBox[0] < this.homeBounds[0] && GameEngine.player.posX < super.posX) {
                                        return;
                                    }

                                    if (this.ownBox[3] > this.homeBounds[3] && GameEngine.player.posY > super.posY) {
                                        return;
                                    }

                                    if (this.ownBox[1] < this.homeBounds[1] && GameEngine.player.posY < super.posY) {
                                        return;
                                    }

                                    // It only chases while the player's box overlaps homeBounds
                                    // and the player is in state 0.
                                    if (GraphicsUtil.intersects(this.homeBounds, Actor.playerBox)) {
                                        if (GameEngine.player.state != 0) {
                                            return;
                                        }

                                        // Horizontal dead zone of 2560 fixed-point units each
                                        // side: for example, 3000 to the player's right gives a
                                        // negative velX, and 1000 gives zero.
                                        if (super.posX > GameEngine.player.posX + 2560) {
                                            super.velX = -(super.params[1] << 8);
                                        } else if (super.posX < GameEngine.player.posX - 2560) {
                                            super.velX = super.params[1] << 8;
                                        } else {
                                            super.velX = 0;
                                        }

                                        // Keeps posY between player.posY - 16384 and player.posY -
                                        // 8192. Inside that band velY is zero; above the band's
                                        // upper value it decreases and below the lower it
                                        // increases.
                                        if (super.posY > GameEngine.player.posY - 8192) {
                                            super.velY = -(super.params[1] << 8);
                                        } else if (super.posY < GameEngine.player.posY - 16384) {
                                            super.velY = super.params[1] << 8;
                                        } else {
                                            super.velY = 0;
                                        }
                                    }
                                }

                                // With a rider, the platform moves sideways toward the player when
                                // offset by more than 2560, using action 3 for positive x and
                                // action 4 for negative x. Each velocity part is zeroed at the
                                // matching home edge.
                                if (GameEngine.player.lockTarget == this) {
                                    // In player state 9 the vertical speed is positive, stopping
                                    // at the bottom edge. In any other state a centred rider
                                    // instead gets a negative vertical speed, stopping at the top
                                    // edge.
                                    if (GameEngine.player.state == 9) {
                                        if (super.posX + 2560 < GameEngine.player.posX) {
                                            super.setAction(3);
                                            super.velX = super.params[1] << 8;
                                            if (this.ownBox[2] > this.homeBounds[2]) {
                                                super.velX = 0;
                                            }
                                        } else if (super.posX - 2560 > GameEngine.player.posX) {
                                            super.setAction(4);
                                            super.velX = -(super.params[1] << 8);
                                            if (this.ownBox[0] < this.homeBounds[0]) {
                                                super.velX = 0;
                                            }
                                        } else {
                                            super.setAction(1);
                                        }

                                        // This runs for every horizontal case while the player is
                                        // in state 9, not only when centred.
                                        super.velY = super.params[1] << 8;
                                        if (this.ownBox[3] > this.homeBounds[3]) {
                                            super.velY = 0;
                                        }
                                    } else if (super.posX + 2560 < GameEngine.player.posX) {
                                        // Same sideways chase as the state 9 branch, but vertical
                                        // speed is left as it was.
                                        super.setAction(3);
                                        super.velX = super.params[1] << 8;
                                        if (this.ownBox[2] > this.homeBounds[2]) {
                                            super.velX = 0;
                                        }
                                    } else if (super.posX - 2560 > GameEngine.player.posX) {
                                        super.setAction(4);
                                        super.velX = -(super.params[1] << 8);
                                        if (this.ownBox[0] < this.homeBounds[0]) {
                                            super.velX = 0;
                                        }
                                    } else {
                                        // Centred rider outside state 9: action 1 with
                                        // upward-signed speed until the top edge is reached.
                                        super.setAction(1);
                                        // ownBox was refreshed before the velocity was chosen, so
                                        // this compares the box from before the move.
                                        super.velY = -(super.params[1] << 8);
                                        if (this.ownBox[1] < this.homeBounds[1]) {
                                            super.velY = 0;
                                        }
                                    }
                                }
                        }

                        // In mode 2 the rider is carried by the velocity about to be applied,
                        // since advance runs only after this block.
                        if (GameEngine.player.lockTarget == this) {
                            // Adding velY here puts the rider where the platform will be after
                            // advance moves it this frame.
                            GameEngine.player.posY = super.posY + super.velY + (super.spriteFrame.offsets[1] << 8);
                            GameEngine.player.posX += super.velX;
                        }

                        // Mode 2 advances last, unlike modes 0 and 1, which advance at the start
                        // of state 1.
                        super.advance();
                }

            }
        }
    }


    /**
     * Guarded zone. It ends itself once every watched actor is gone or cleared, stores a rectangle
     * the first time the player enters it, and otherwise adds its action to the shared
     * pendingFlags.
     */
    public final void guardCheck() {
        // Setup loads ten parameters and, unlike the other handlers, goes on to the checks on this
        // same frame.
        if (super.hasFlag(1074266112)) {
            super.params[0] = super.getParam(16399);
            super.params[1] = super.getParam(16400);
            super.params[2] = super.getParam(16401);
            super.params[3] = super.getParam(16402);
            super.params[4] = super.getParam(16403);
            super.params[5] = super.getParam(16404);
            super.params[6] = super.getParam(16405);
            super.params[7] = super.getParam(16406);
            super.params[8] = super.getParam(16407);
            super.params[9] = super.getParam(16408);
            // Clearing the flag after loading keeps the ten parameters from being read again on
            // later frames.
            super.clearFlag(1074266112);
        }

        // params[5] turns on the watch list of up to four actor ids in params[6] to params[9].
        if (super.params[5] != 0) {
            boolean allCleared = true;

            // Example: ids 4, -1, -1, -1 watch only actor 4; the zone clears when that actor is
            // not found, or has stats[0] of 0 or less without flag 1075838976.
            for (int index = 0; index < 4; ++index) {
                // A negative id leaves its slot empty; with all four empty the zone counts as
                // cleared at once.
                if (super.params[6 + index] >= 0) {
                    // An id that findActor cannot resolve counts as cleared.
                    Actor guarded = findActor(super.params[6 + index], false);
                    if (guarded != null && (guarded.stats[0] > 0 || guarded.hasFlag(1075838976))) {
                        allCleared = false;
                        break;
                    }
                }
            }

            // Clearing resets the saved-rectangle flag and pendingFlags for every actor, since
            // both are static, and ends this one.
            if (allCleared) {
                Settings.rectSaved = false;
                super.finish(false);
                Actor.pendingFlags = 0;
                super.params[0] = 0;
                super.params[1] = 0;
                return;
            }
        }

        // params[4] makes the zone react to the player's box overlapping the actor's placed
        // bounds.
        if (super.params[4] != 0) {
            GameEngine.player.setBox(1, Actor.playerBox);
            // readActorBounds fills tempBox and its result is passed to the intersection test.
            if (GraphicsUtil.intersects(Actor.playerBox, GameEngine.readActorBounds(super.actorId, Actor.tempBox))) {
                if (!Settings.rectSaved) {
                    // The rectangle is copied only on the first overlap, so savedRect keeps the
                    // first bounds until a cleared zone resets rectSaved.
                    System.arraycopy(Actor.tempBox, 0, Settings.savedRect, 0, 4);
                }

                // Returning here skips the pendingFlags update below while the player is inside.
                Settings.rectSaved = true;
                return;
            }
        }

        // The current action is shifted left by 24 bits and ORed in; earlier bits stay set until
        // cleared elsewhere.
        Actor.pendingFlags |= super.action << 24;
    }

    /**
     * Dropped money. It falls under physics, stops on landing, and adds params[0] gold to the
     * player on contact before ending.
     */
    public final void updateMoney() {
        // The amount is read once at setup; a zero or negative amount is still passed to addGold
        // and the hint unchanged.
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            super.onTick(0);
            super.params[0] = super.getParam(16399);
        } else {
            // resetPhysics runs each frame before the landing check, so blockedY reflects this
            // frame.
            super.resetPhysics();
            // Landing zeroes both velocity and knockback, so the coin stays where it lands.
            if (super.blockedY) {
                super.knockX = 0;
                super.velY = 0;
                super.knockY = 0;
                super.velX = 0;
            }

            // The hint gets the amount and a label; then addGold runs and the actor ends.
            if (super.isNear(GameEngine.player)) {
                GameEngine.player.showHint(super.params[0], "金钱+" + super.params[0], (byte) 1);
                GameEngine.player.addGold(super.params[0]);
                // The flag is set after finish, so it is on the actor as it ends.
                super.finish(false);
                super.setFlag(-2147483520);
            }

        }
    }

    /**
     * Chest. Setup rolls which items it holds; on contact it hands them to the player as items or
     * materials and ends when its sprite reports flag 4.
     */
    private void updateChest() {
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
            super.params[0] = super.getParam(16399);
            // Odd keys fill params[0..7] and even keys fill params[8..15]. The record holds the
            // slots as key pairs, so slot n drops item params[1 + n] below threshold params[9 + n].
            super.params[1] = super.getParam(16401);
            super.params[2] = super.getParam(16403);
            super.params[3] = super.getParam(16405);
            super.params[4] = super.getParam(16407);
            super.params[5] = super.getParam(16409);
            super.params[6] = super.getParam(16411);
            super.params[7] = super.getParam(16413);
            super.params[8] = super.getParam(16400);
            super.params[9] = super.getParam(16402);
            super.params[10] = super.getParam(16404);
            super.params[11] = super.getParam(16406);
            super.params[12] = super.getParam(16408);
            super.params[13] = super.getParam(16410);
            super.params[14] = super.getParam(16412);
            super.params[15] = super.getParam(16414);
            // The array is made once and reused; the loop below clears it so a new setup never
            // keeps items from an earlier roll.
            if (this.drops == null) {
                this.drops = new Item[7];
            }

            int slot;
            // Seven slots match the seven item-code parameters, params[1] to params[7].
            for (slot = 0; slot < this.drops.length; ++slot) {
                this.drops[slot] = null;
            }

            // One roll is shared by all slots, so a lower threshold always drops less often than a
            // higher one.
            int chance = 0;
            int limit;
            int offset;
            int itemKind;
            // params[8] picks the rule: negative gives every slot that passes, and zero or more
            // gives only the first.
            if (super.params[8] < 0) {
                if (super.params[0] > 0) {
                    // Kind 1 gives materials from group 1 with codes below 7. Kind 2 gives items
                    // from group 0 with codes below 13. Any other kind has limit 0 and drops
                    // nothing.
                    chance = GraphicsUtil.roll(1, 100);
                    if (super.params[0] == 1) {
                        limit = 7;
                        itemKind = 1;
                    } else if (super.params[0] == 2) {
                        limit = 13;
                        itemKind = 0;
                    } else {
                        limit = 0;
                        itemKind = 0;
                    }

                    slot = 0;
                    // Example: a chance of 40 with thresholds 50, 30, 70 fills slots 0 and 2, each
                    // with the item code in params[1] and params[3].
                    for (offset = 0; slot < 7; ++offset) {
                        // A slot drops when chance is below its own threshold, params[9 + offset].
                        if (super.params[1 + offset] >= 0 && super.params[1 + offset] < limit && chance < super.params[9 + offset]) {
                            this.drops[slot] = Item.create((short) itemKind, (short) super.params[1 + offset]);
                        }
                        ++slot;
                    }
                }
            } else if (super.params[0] > 0) {
                // Same roll and limits as above; only the loop below differs.
                chance = GraphicsUtil.roll(1, 100);
                if (super.params[0] == 1) {
                    limit = 7;
                    itemKind = 1;
                } else if (super.params[0] == 2) {
                    limit = 13;
                    itemKind = 0;
                } else {
                    limit = 0;
                    itemKind = 0;
                }

                slot = 0;

                // only the first matching drop is kept
                for (offset = 0; slot < 7; ++offset) {
                    // Example: a chance of 40 with thresholds 50 and 70 keeps only slot 0 and
                    // returns before slot 2 is checked.
                    if (super.params[1 + offset] >= 0 && super.params[1 + offset] < limit && chance < super.params[9 + offset]) {
                        this.drops[slot] = Item.create((short) itemKind, (short) super.params[1 + offset]);
                        return;
                    }
                    ++slot;
                }
            }
        } else {
            // Outside setup the chest falls under physics; a vertical block stops only its
            // sideways motion.
            super.resetPhysics();
            if (super.blockedY) {
                super.velX = 0;
            }

            // Collection is attempted on every frame of contact, so refused items are offered
            // again later.
            if (super.isNear(GameEngine.player)) {
                // The count is only used by kind 2, to test the whole drop at once.
                int dropCount = 0;
                int index;
                // Example: 10 entries plus 3 drops is 13, over 12, so nothing is given and the
                // full flag is raised.
                if (super.params[0] == 2) {
                    for (index = 0; index < this.drops.length; ++index) {
                        if (this.drops[index] != null) {
                            ++dropCount;
                        }
                    }

                    // Refusing the whole drop avoids giving only some of it; this return also
                    // skips the finish check, so the chest stays.
                    if (GameEngine.player.inventory.size() + dropCount > 12) {
                        inventoryFullFlag = true;
                        inventoryFullTimer = 20;
                        return;
                    }
                }

                // Each accepted item gets a hint and frees its slot; a refused one stays for a
                // later frame.
                if (super.params[0] == 2) {
                    for (index = 0; index < this.drops.length; ++index) {
                        if (this.drops[index] != null && GameEngine.player.addItem(this.drops[index])) {
                            GameEngine.player.showHint(0, this.drops[index].getName(), (byte) 0);
                            this.drops[index] = null;
                        }
                    }
                } else if (super.params[0] == 1) {
                    // Materials follow the same rule, with addMaterial choosing whether a slot is
                    // accepted.
                    for (index = 0; index < this.drops.length; ++index) {
                        if (this.drops[index] != null && GameEngine.player.addMaterial(this.drops[index])) {
                            GameEngine.player.showHint(0, this.drops[index].getName(), (byte) 0);
                            this.drops[index] = null;
                        }
                    }
                }

                // Collection runs every frame until the sprite ends; a collected slot is cleared,
                // so each drop is given once.
                if (super.spriteFrame.hasFlag(4)) {
                    // The chest can end with items still unclaimed, and those items are lost.
                    super.finish(false);
                }

            }
        }
    }

    /**
     * Effect actor. When flag 1074790400 is raised it plays stateMap[1][0] and ends once its
     * sprite reports flag 4; the else-if chain does at most one step per frame.
     */
    public final void twoWayAutoAvoid() {
        if (super.hasFlag(1074266112)) {
            super.clearFlag(1074266112);
        } else if (super.hasFlag(1074790400)) {
            // The trigger is handled once: the flag is cleared after the action starts, so later
            // frames fall through to the end check.
            super.onTick(4);
            super.setAction(this.stateMap[1][0]);
            super.clearFlag(1074790400);
        } else if (super.action == this.stateMap[1][0] && super.spriteFrame.hasFlag(4)) {
            // The action check keeps the actor from ending on flag 4 during any other animation.
            super.onTick(0);
            super.finish(false);
        }
    }


    /**
     * Adds nothing to drawing; Actor.paint does all of it.
     */
    public final void paint(Graphics graphics) {
        super.paint(graphics);
    }

    /**
     * Removes the actor when its sprite reports flag 4. It is the only handler here that passes
     * true to finish.
     */
    public final void fallOff() {
        if (super.spriteFrame.hasFlag(4)) {
            super.finish(true);
        }
    }
}
