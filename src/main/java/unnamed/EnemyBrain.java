/*
 * Runs the AI for enemy actors. updateAi first checks the base update and the static disabled
 * switch, then picks one handler from the actor type's entry in GameData.actorTypes. The scripted
 * handler reads roll thresholds, chances and durations from script parameters on its first update.
 * On each later update it handles hits, runs the current mode's tick method and, when a mode ends,
 * rolls again through decideNextAction, which calls performAction to set the mode and action. The
 * boss handler keeps its phase flags and current minion in fields: one mode requests a spawn and
 * the next update carries it out. The other handlers cover a contact spawn, a pacing mover that
 * pushes the player, an alternating hitter and spawned copies; all but the alternating hitter
 * treat the flag 0x40080000 as the first-update marker and clear it.
 */
package unnamed;

/**
 * <p>Enemy actor whose behaviour is chosen by the stage mode of its type:
 * scripted melee AI, boss phases, ranged movers and contact spawns.</p>
 */
public final class EnemyBrain extends Actor {

    /** When true, all enemy AI updates are skipped. */
    public static boolean disabled = false;

    /** Roll threshold for attack slot 0. */
    private short attackRollA;
    /** Roll threshold for attack slot 1. */
    private short attackRollB;
    /** Roll threshold for attack slot 2. */
    private short attackRollC;
    /** Roll threshold for mode 1. */
    private short patrolRoll;
    /** Roll threshold for mode 2. */
    private short chaseRoll;
    /** Roll threshold for mode 9. */
    private short fleeRoll;
    /** Roll threshold for mode 0. */
    private short idleRoll;
    /** Roll threshold for mode 6. */
    private short mode6Roll;
    /** Chance of mode 8 at the end of the guard sequence. */
    private short stunChance;
    /** Chance of turning and falling back to mode 1. */
    private short turnBackChance = 40;
    /** Chance of mode 11 when HP is at or below retreatHpLimit. */
    private short retreatChance;
    /** HP limit for mode 11. */
    private short retreatHpLimit;
    /** Chance of the opening attack in guard mode. */
    private short openingAttackChance;
    /** Duration of mode 1 in time steps. */
    private short patrolTicks;
    /** Duration of mode 9 in time steps. */
    private short fleeTicks;
    /** Duration of mode 2 in time steps. */
    private short chaseTicks;
    /** Duration of mode 0 in time steps. */
    private short idleTicks;
    /** Tick count for mode 8. */
    private short stunTicks;
    /** Chosen attack slot: 0, 1 or 2. */
    private short activeSlot;
    /** Value of the chosen slot, checked before attacking. */
    private short slotAction;
    /** Value for attack slot 0. */
    private short slotA;
    /** Value for attack slot 1. */
    private short slotB;
    /** Value for attack slot 2. */
    private short slotC;
    /** Checked before turning toward the player and before modes 2 and 9. */
    private short approachChance;
    /** Checked before switching to mode 9. */
    private short fleeChance;

    /** Action ids per mode level; row 3 holds one per attack slot. */
    public static final int[][] actionTable = {{4, 5}, {6}, {7}, {8, 9, 10}, {21, 23}, {0, 1, 2, 18, 20}, new int[0],
            {14}, {19}, {6}, {-1}};

    /** When true, the next guard tick rolls the opening attack. */
    private boolean openingArmed = true;
    /** State set when a spawned copy starts. */
    private int currentState = 0;

    // ── onReset ─────────────────────────────────────────────────────────────

    public final void onReset() {
        // When marked with 8, motion and pose are stopped and both bits of 0x1000001 are added to
        // pendingFlags with OR, so other pending bits stay as they were.
        if (isMarked(8)) {
            stopMotion();
            resetPose();
            pendingFlags |= 0x1000001;
        }
        // Every stat slot is zeroed here, including current HP at 0 and max HP at 1. A reset actor
        // has no HP until a stat loader fills those slots again.
        for (int i = 0; i < stats.length; i++) stats[i] = 0;
        super.onReset();
    }

    // ── onTick ──────────────────────────────────────────────────────────────

    public final boolean onTick(int state) {
        // onTick takes a mode number: handleHit calls onTick(5), and the boss and ranged handlers
        // call it before setAction. This override only forwards to the base and returns false.
        super.onTick(state);
        return false;
    }

    // ── updateAi ────────────────────────────────────────────────────────────

    /** Dispatches to the handler for the stage mode of this actor's type. */
    public final boolean updateAi() {
        // A false result from the base update stops all handlers for this update and is passed on
        // to the caller.
        if (!super.updateAi()) return false;

        // The static switch affects every EnemyBrain at once and returns false, the same as a
        // failed base update.
        if (disabled) return false;

        // The type's entry picks the handler, not the level: for example, 801 runs the phase boss
        // and 999 the spawned copy. Any other value runs no handler but still returns true.
        switch (GameData.actorTypes[templateId]) {
            case 100: initFromScript(); break;
            case 102: updateSpecial(); break;
            case 4:   updateContact(); break;
            case 801: updateBossPhases(); break;
            case 107: updateRanged(); break;
            case 999: updateSpawned(); break;
            default:  break;
        }
        // pushKill is cleared after every branch, including the default one, so it does not carry
        // over to the next call of this method.
        pushKill = false;

        return true;
    }

    /** Reverses facing when the actor is more than moveBudget away from targetX,
     *  or, when marked with 8, on flagsAlt or when the tile ahead is neither 2 nor 10 and above. */
    public final void adjustFacing(int moveBudget) {
        // Zero or negative budgets turn off turning completely. updateRanged passes its moveBudget
        // here, so a non-positive budget never turns the mover in this method.
        if (moveBudget <= 0) return;
        // Positions carry 8 fractional bits, so shifting right by 8 gives whole units; for
        // example, posX 0x1A00 gives 26.
        int px = posX >> 8;
        int tx = targetX >> 8;

        // The box is read into tempBox. Indices 0 and 2 serve as the x edges and index 3 as the y
        // edge, and the probe row is one tile past that edge: 47 / 16 + 1 = 3.
        setBox(1, tempBox);
        int ty = tempBox[3] / 16 + 1;
        // The probe sits on the leading edge: index 0 when facing -1, index 2 otherwise.
        int testX = facingDir() == -1 ? tempBox[0] : tempBox[2];
        int tileX = testX / 16;
        int tileAtHit = GameEngine.terrain.tileAt(tileX, ty);

        // Tile 2 or any tile of 10 or more counts as ground ahead. A tile of 9 does not, so a
        // marked actor turns in front of it.
        boolean hasTerrain = (tileAtHit >= 10) || (tileAtHit == 2);
        // With moveBudget 64, px 200 and tx 120, the gap of 80 is larger than 64 and facing flips.
        // && binds tighter than ||, so the flagsAlt and ground test applies only to actors marked
        // 8.
        if (Math.abs(px - tx) > moveBudget || isMarked(8) && (flagsAlt || !hasTerrain)) {
            setFacing(-facingDir());
        }
    }

    /** Weighted random state selection.
      * Rolls 0-100 and returns the state of the first threshold reached,
      * or -1 when none matched. */
    private int rollNextState() {
        // One roll is made per decision, and every threshold below is compared against this same
        // value.
        int roll = GraphicsUtil.roll(0, 100);

        // The thresholds are tested in this order and the first one reached wins, so they only
        // give distinct shares when each is at least the one before. With attackRollA 20 and
        // attackRollB 35, rolls up to 20 pick slot 0 and rolls 21 to 35 pick slot 1. A
        // threshold below an earlier one can never be chosen.
        if (isAtMost(roll, attackRollA)) {
            activeSlot = 0;
            // The slot's value is copied into slotAction here, so case 3 of decideNextAction tests
            // the chance of the slot that was just chosen.
            selectAttack(activeSlot);
            // All three attack slots map to mode 3. activeSlot keeps which one was chosen, and
            // performAction later turns it into an action.
            return 3;
        }
        if (isAtMost(roll, attackRollB)) {
            activeSlot = 1;
            selectAttack(activeSlot);
            return 3;
        }
        if (isAtMost(roll, attackRollC)) {
            activeSlot = 2;
            selectAttack(activeSlot);
            return 3;
        }
        if (isAtMost(roll, patrolRoll)) {
            return 1;
        }
        if (isAtMost(roll, chaseRoll)) {
            return 2;
        }
        if (isAtMost(roll, fleeRoll)) {
            return 9;
        }
        if (isAtMost(roll, idleRoll)) {
            return 0;
        }
        if (isAtMost(roll, mode6Roll)) {
            return 6;
        }
        // -1 comes back when the roll is above every threshold; for example, all thresholds at 80
        // and a roll of 90. decideNextAction then takes its default case and does nothing.
        return -1;
    }

    /** Sets the mode and, when apply is set, the matching action. */
    public final boolean performAction(int cmd, boolean apply) {
        // The switch reads state after the base onTick call, so it sees whatever mode that call
        // leaves in place.
        super.onTick(cmd);
        if (apply) {
            // Modes with no case, such as 5, 6 and 11, get no action from this switch even when
            // apply is set.
            switch (state) {
                case 0: setAction(actionTable[0][0]); break;
                case 1: setAction(actionTable[1][0]); break;
                case 2: setAction(actionTable[2][0]); break;
                // Mode 3 takes its action from row 3 by activeSlot, so activeSlot must already be
                // set; slot 1 gives action 9.
                case 3: performAttackOf(activeSlot); break;
                case 4: setAction(actionTable[4][0]); break;
                case 7: setAction(actionTable[7][0]); break;
                case 8: setAction(actionTable[8][0]); break;
                case 9:
                    // Flee uses action 6, the same id as mode 1, and also negates velocity.
                    setAction(actionTable[9][0]);
                    velocity = -velocity;
                    break;
                case 10: setAction(actionTable[10][0]); break;
                default: break;
            }
        }
        // The method always returns true, and no caller in this class reads the result.
        return true;
    }

    // ── Transition resolver ─────────────────────────────────────────────────

    /** Rolls the next state and switches to it; rolls again when the chosen
     *  state's condition fails. */
    private void decideNextAction() {
        // A new roll is made on every call, including each recursive retry below, so a retry can
        // land in a different mode.
        final int s = rollNextState();
        switch (s) {
            case 0:
                // The actor turns only when it is not facing the player and the approachChance
                // check passes.
                if (!isFacing(GameEngine.player) && checkChance(approachChance, false)) {
                    turnToward();
                }
                performAction(0, true);
                return;
            case 1:
                if (!isFacing(GameEngine.player) && checkChance(approachChance, false)) {
                    turnToward();
                }
                // A patrol can become a flee: when fleeChance passes, mode 9 starts instead of
                // mode 1.
                if (checkChance(fleeChance, false)) {
                    performAction(9, true);
                    return;
                }
                performAction(1, true);
                return;
            case 2:
                if (!isFacing(GameEngine.player) && checkChance(approachChance, false)) {
                    turnToward();
                }
                if (checkChance(fleeChance, false)) {
                    performAction(9, true);
                    return;
                }
                // approachChance decides whether the chase starts. It is the same value that
                // controls the turn above, but it is checked again with a new call.
                if (checkChance(approachChance, false)) {
                    performAction(2, true);
                    return;
                }
                if (rollChance(turnBackChance)) {
                    turnToward();
                    performAction(1, true);
                    return;
                }
                // This only rerolls when the turn-back roll also fails, so turnBackChance controls
                // how often a failed chase falls back to patrol instead.
                decideNextAction();
                return;
            case 3:
                // slotAction was set by selectAttack during this roll. A failed check rolls the
                // whole decision again.
                if (checkChance(slotAction, true)) {
                    performAction(3, true);
                    return;
                }
                // No retry count is kept. The recursion ends only when a check passes or when the
                // roll lands on mode 0, mode 6 or -1.
                decideNextAction();
                return;
            // Mode 6 ends with break instead of return, but nothing follows the switch, so the
            // result is the same.
            case 6:
                performAction(6, true);
                break;
            case 9:
                // For a flee, approachChance decides whether mode 9 starts, not fleeChance.
                if (checkChance(approachChance, false)) {
                    performAction(9, true);
                    return;
                }
                if (rollChance(turnBackChance)) {
                    turnToward();
                    performAction(1, true);
                    return;
                }
                decideNextAction();
                return;
            default: break;
        }
    }

    // ── State loader ───────────────────────────────────────────────────────

    /** Fills max HP, current HP and stats 4 and 5 for a level. */
    private void loadStatsForLevel(int level) {
        // Slots 0 and 1 get the same HP value, and slots 4 and 5 get per-level values. Levels with
        // no case, such as 16, leave all four slots unchanged.
        switch (level) {
            default: break;
            case 100:
                stats[1] = stats[0] = 5300;
                stats[4] = 1;
                stats[5] = 5;
                break;
            case 101:
                stats[1] = stats[0] = 100;
                stats[4] = 100;
                stats[5] = 0;
                break;
            case 102:
                stats[1] = stats[0] = 500;
                stats[4] = 20;
                stats[5] = 10;
                break;
            case 1:
                stats[1] = stats[0] = 1;
                stats[4] = 20;
                stats[5] = 0;
                break;
            case 2:
                stats[1] = stats[0] = 1;
                stats[4] = 40;
                stats[5] = 0;
                break;
            case 3:
                stats[1] = stats[0] = 1;
                stats[4] = 60;
                stats[5] = 0;
                break;
            case 4:
                stats[1] = stats[0] = 450;
                stats[4] = 20;
                stats[5] = 10;
                break;
            case 5:
                stats[1] = stats[0] = 1300;
                stats[4] = 50;
                stats[5] = 15;
                break;
            // Levels 6, 8 and 11 share one case: level 8, for example, gets HP 700, slot 4 at 70
            // and slot 5 at 50, after the default of 20 is raised.
            case 6: case 8: case 11:
                stats[1] = stats[0] = (short)(level == 6 ? 600 :
                    (level == 8 ? 700 : 3300));
                stats[4] = (short)(level == 6 ? 40 :
                    (level == 8 ? 70 : 100));
                stats[5] = 20;
                if (level == 8) stats[5] = 50;
                if (level == 11) stats[5] = 60;
                break;
            case 7:
                stats[1] = stats[0] = 600;
                stats[4] = 60;
                stats[5] = 20;
                break;
            case 9:
                stats[1] = stats[0] = 700;
                stats[4] = 80;
                stats[5] = 0;
                break;
            case 10:
                stats[1] = stats[0] = 800;
                stats[4] = 70;
                stats[5] = 0;
                break;
            case 12:
                stats[1] = stats[0] = 3300;
                stats[4] = 50;
                stats[5] = 0;
                break;
            case 13:
                stats[1] = stats[0] = 3300;
                stats[4] = 150;
                stats[5] = 50;
                break;
            // Both levels have HP 5300 and slot 5 at 50. Slot 4 is 200 for level 14 and 250 for
            // level 15.
            case 14: case 15:
                stats[1] = stats[0] = 5300;
                stats[4] = (short)(level == 14 ? 200 : 250);
                stats[5] = 50;
                break;
            case 150:
                stats[1] = stats[0] = 10000;
                stats[4] = 300;
                stats[5] = 100;
                break;
        }
    }

    /** Loads the configuration from script variables on the first tick,
     *  then runs the current mode on later ticks. */
    public final void initFromScript() {
        // 0x40080000 marks the first update, and clearing it keeps this setup from running again.
        // The return below means no hit handling or mode tick runs on the setup update.
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            startAnim();
            // The level read here feeds both applyLevel and loadStatsForLevel. stats[37] and
            // stats[35] take raw script values.
            short level = getParam(0x401a);
            stats[37] = getParam(0x401b);
            applyLevel(level);

            stats[35] = getParam(0x4014);

            // This runs after applyLevel, so for listed levels the values written here replace
            // anything applyLevel left in slots 0, 1, 4 and 5.
            loadStatsForLevel(level);

            // decideNextAction below reads these thresholds, chances and slot values, so the call
            // must stay after all of these loads.
            attackRollA    = getParam(0x401c);
            attackRollB    = getParam(0x401d);
            attackRollC    = getParam(0x401e);
            patrolRoll     = getParam(0x401f);
            chaseRoll      = getParam(0x4020);
            fleeRoll       = getParam(0x4021);
            idleRoll       = getParam(0x4022);
            mode6Roll      = getParam(0x4023);
            scriptParam    = getParam(0x4024);
            openingAttackChance = getParam(0x4025);
            stunChance     = getParam(0x4026);
            retreatChance  = getParam(0x4027);
            turnBackChance = getParam(0x4028);
            retreatHpLimit = getParam(0x4029);
            patrolTicks    = getParam(0x402a);
            fleeTicks      = getParam(0x402b);
            chaseTicks     = getParam(0x402c);
            idleTicks      = getParam(0x402d);
            approachChance = getParam(0x402e);
            slotA          = getParam(0x402f);
            slotB          = getParam(0x4030);
            slotC          = getParam(0x4031);
            fleeChance     = getParam(0x4032);
            targetIds[0]   = getParam(0x4034);
            // groupId is static on Actor, so this write is seen by every actor, not only this one.
            Actor.groupId  = getParam(0x4033);

            decideNextAction();

            // In stage 4, max HP goes to the HUD once at setup, and current HP is shown on each
            // later update.
            if (stage == 4) Hud.showBossMax(stats[1]);

            return;
        }
        // Hits are handled before the mode tick, so a hit that empties HP sets mode 4 in time for
        // dispatchState on the same update.
        handleHit();

        if (stage == 4) Hud.showBossHp(stats[0]);

        applyMotion(0);

        dispatchState();

        // Unless hasFlag reports 0x80000080, the target is cleared. With autoTarget on, finish
        // also runs with the default target setting.
        if (!hasFlag(0x80000080))
            clearTarget();

        if (Settings.autoTarget && !hasFlag(0x80000080))
            finish(Settings.defaultTarget);
    }

    /** Runs the handler for the current mode level. */
    private void dispatchState() {
        // Modes with no case, such as 6, get no per-update handling. In this handler only
        // handleHit then moves the actor out of them.
        switch (state) {
            case 0: tickIdle(); break;
            case 1: tickPatrol(); break;
            case 2: tickChase(); break;
            case 3: tickSplit(); break;
            case 4: tickDying(); break;
            case 5: tickGuard(); break;
            case 7: tickRest(); break;
            case 8: tickStun(); break;
            case 9: tickFlee(); break;
            case 11: tickDefeated(); break;
            default: break;
        }
    }

    // ── Behavior modes ───────────────────────────────────────────────────────

    private void tickDying() {
        // Nothing happens until the sprite frame reports flag 4, and a null frame also waits.
        if (spriteFrame == null || !spriteFrame.hasFlag(4)) return;
        // Dying has two steps. Action 21 gives way to action 23 and sets 0x40200000; when flag 4
        // appears during action 23, finish(false) is called.
        if (action == actionTable[4][0]) {
            setAction(actionTable[4][1]);
            setFlag(0x40200000);
            // A positive parameter 0x4035 also clears InputState.consumed when the second step
            // starts.
            if (getParam(0x4035) > 0) {
                InputState.consumed = false;
            }
        } else {
            finish(false);
        }
    }

    private void tickIdle() {
        // timer grows by timeStep each update and is compared with idleTicks timeSteps, so
        // idleTicks counts updates whatever the step size: starting from 0, idleTicks 30 with step
        // 2 ends at timer 60 after 30 calls.
        timer += timeStep();
        // While idle, the actor may turn toward the player on any update, and each turn needs a
        // passed approachChance check.
        if (!isFacing(GameEngine.player) && checkChance(approachChance, false))
            turnToward();
        if (timer >= idleTicks * timeStep())
            decideNextAction();
    }

    private void tickPatrol() {
        timer += timeStep();
        if (timer >= patrolTicks * timeStep())
            decideNextAction();
    }

    private void tickChase() {
        timer += timeStep();
        // While chasing, the actor turns toward the player on every update where canSeePlayer is
        // true.
        if (canSeePlayer())
            turnToward();
        if (timer >= chaseTicks * timeStep())
            decideNextAction();
    }

    private void tickFlee() {
        timer += timeStep();
        // Flee also ends early whenever canAttackTarget is true, not only after fleeTicks have
        // passed.
        if (timer >= fleeTicks * timeStep() || canAttackTarget())
            decideNextAction();
    }

    private void tickSplit() {
        // decideNextAction may change the mode here, but the spawn check below still runs in the
        // same call.
        if (spriteFrame.hasFlag(4))
            decideNextAction();
        // Spawns a copy of this actor when a spawn type is set, otherwise removes itself.
        if (getParam(0x4036) >= 0) {
            if (canAct()) {
                // Box 2 gives the spawn point in whole units, and shifting left by 8 makes it a
                // position: 40 becomes 10240.
                setBox(2, tempBox);
                Actor spawn = spawn(getParam(0x4036),
                    tempBox[0] << 8,
                    tempBox[1] << 8,
                    facingDir() == -1);
                if (spawn != null) {
                    // The copy receives all of this actor's stats, and then slots 0 and 6 are set
                    // to zero, so it starts with 0 HP.
                    System.arraycopy(stats, 0, spawn.stats, 0, stats.length);
                    spawn.stats[6] = spawn.stats[0] = 0;
                }
            }
        } else {
            removeSelf();
        }
    }

    private void tickGuard() {
        // Row 5 holds actions 0, 1, 2, 18 and 20. During action 0 or 1, an armed opening roll that
        // passes starts mode 3; in every other case the sequence moves on only at frame flag 4.
        if (!(action == actionTable[5][0] || action == actionTable[5][1])
         || !rollOpeningAttack()) {
            if (spriteFrame.hasFlag(4)) {
                openingArmed = true;
                // From action 0 or 1 the guard drops to mode 0 and clears frame flag 8, which
                // handleHit set.
                if (action == actionTable[5][0] || action == actionTable[5][1]) {
                    performAction(0, true);
                    spriteFrame.clearFlag(8);
                } else if (action == actionTable[5][2]) {
                    setAction(actionTable[5][4]);
                } else if (action == actionTable[5][4]) {
                    setAction(actionTable[5][3]);
                } else if (action == actionTable[5][3]) {
                    // retreatChance is rolled before HP is checked. With retreatChance 30 and
                    // retreatHpLimit 100, HP 80 enters mode 11 only when the roll is 30 or less;
                    // otherwise stunChance gets its own roll, and mode 0 is the fallback.
                    if (rollChance(retreatChance) && stats[0] <= retreatHpLimit)
                        performAction(11, true);
                    else if (rollChance(stunChance))
                        performAction(8, true);
                    else
                        performAction(0, true);
                }
            }
        } else {
            // Mode 3 uses activeSlot from the last attack roll, and rollOpeningAttack has already
            // set nextMode to 10.
            performAction(3, true);
        }
    }

    private void tickRest() {
        // Rest lasts one animation, and the next mode is rolled when frame flag 4 appears.
        if (spriteFrame.hasFlag(4))
            decideNextAction();
    }

    private void tickStun() {
        // Unlike the other timed modes, this timer counts plain calls, not timeSteps.
        timer++;
        if (timer >= stunTicks)
            decideNextAction();
    }

    private void tickDefeated() {
        // Mode 11 has no timer. The actor stays until its engine bounds, read by actorId, no
        // longer meet Settings.viewRect.
        boolean stillUp = GraphicsUtil.intersects(
            Settings.viewRect,
            GameEngine.readActorBounds(actorId, tempBox));
        if (!stillUp)
            finish(false);
    }

    // ── Behavior helpers ─────────────────────────────────────────────────────

    private boolean rollChance(int pct) { return GraphicsUtil.roll(0, 100) <= pct; }

    /**
     * The compare includes the threshold itself, so a threshold of 20 takes a roll of exactly 20.
     */
    private boolean isAtMost(int value, int cap) {
        return value <= cap;
    }

    private boolean canSeePlayer() {
        // The actor's own tile comes from shifting to whole units and dividing by 16: posX 0x2800
        // gives 40, which is tile 2.
        int tx = (posX >> 8) / 16;
        int ty = (posY >> 8) / 16;
        int tile = GameEngine.terrain.tileAt(tx, ty);
        // flagsAlt alone is enough. Otherwise the actor must not have markedFlag set and its tile
        // must not be blocked.
        return flagsAlt
            || (!markedFlag && !isBlockedTile(tile));
    }

    private boolean canAttackTarget() {
        return targetAlive || !targetNear;
    }

    private void selectAttack(int slot) {
        // A slot other than 0, 1 or 2 leaves slotAction at its previous value.
        if (slot == 0) slotAction = slotA;
        else if (slot == 1) slotAction = slotB;
        else if (slot == 2) slotAction = slotC;
    }

    private boolean rollOpeningAttack() {
        // openingArmed makes this roll happen at most once until the guard sequence re-arms it.
        if (openingArmed) {
            openingArmed = false;
            // With openingAttackChance 25, the attack starts only on rolls of 25 or less, and
            // nextMode 10 is set before tickGuard enters mode 3.
            if (GraphicsUtil.roll(0, 100) <= openingAttackChance) {
                nextMode = 10;
                return true;
            }
        }
        return false;
    }

    private void performAttackOf(int slot) {
        // Slots 0, 1 and 2 play actions 8, 9 and 10, and any other slot leaves the action
        // unchanged.
        if (slot == 0) setAction(actionTable[3][0]);
        else if (slot == 1) setAction(actionTable[3][1]);
        else if (slot == 2) setAction(actionTable[3][2]);
    }

    /** Handles a pending hit: mode 4 when HP is gone, mode 7 after a demo,
     *  otherwise state 5; then resets the frame flags and turns toward the player. */
    private void handleHit() {
        // 0x40100000 marks a pending hit. Without it nothing below runs, not even the turn toward
        // the player.
        if (!hasFlag(0x40100000))
            return;

        // Zero HP is checked before the demo, so a finishing hit during a demo goes to mode 4 and
        // leaves playingDemo set.
        if (stats[0] <= 0) {
            performAction(4, true);
            nextMode = 4;
        } else if (playingDemo) {
            playingDemo = false;
            performAction(7, true);
        } else {
            // No setAction is called on this path, so tickGuard inspects whatever action is
            // current when mode 5 begins.
            onTick(5);
        }

        // The flag is cleared after the mode change, so each hit is handled once.
        clearFlag(0x40100000);

        // Clearing frame flag 4 keeps the next mode tick from reacting to a leftover end flag.
        // Flag 8 is set here, and tickGuard clears it when it drops to mode 0.
        spriteFrame.clearFlag(4);
        spriteFrame.setFlag(8);

        if (!isFacing(GameEngine.player)) {
            turnToward();
        }
    }

    /** Spawned copy: moves onto the player and hits it until the animation ends. */
    public final void updateSpawned() {
        // On the first update the copy takes slot 4 from parameter 0x400f and enters currentState,
        // which stays 0 in this class. It then sets action 0 and moves onto the player's box 2.
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            stats[4] = getParam(0x400f);
            onTick(currentState);
            setAction(0);

            if (GameEngine.player != null) {
                GameEngine.player.setBox(2, tempBox);
                // The box corners are whole units and are shifted left by 8 to become positions.
                posX = tempBox[0] << 8;
                posY = tempBox[1] << 8;
            }
        }

        if (GameEngine.player != null && canAct()) {
            // The player is hit only while near and only when canUse accepts slot 4, so this can
            // repeat on every update of the animation.
            if (isNear(GameEngine.player)) {
                if (GameEngine.player.canUse(stats[4]))
                    GameEngine.player.setAction(0);
            }
        }

        // The copy lasts one animation: frame flag 4 finishes it whether it hit or not.
        if (spriteFrame.hasFlag(4))
            finish(false);
    }

    // ── AI state machines ──────────────────────────────────────────────────

    /** Contact actor: spawns an effect on touching the player and then finishes. */
    public final void updateContact() {
        // The first update only clears the setup flag, so no contact check runs until the next
        // update.
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            return;
        }

        // In action 1 the actor only waits for frame flag 4 and then finishes.
        if (action == 1) {
            if (spriteFrame.hasFlag(4))
                finish(false);
        } else {
            clearTarget();

            if (isNear(GameEngine.player)) {
                Actor contactSpawn = null;
                if (getParam(0x4010) >= 0) {
                    // << binds more loosely than +, so (left + right) << 7 is the midpoint as a
                    // position: 32 and 48 give 80 << 7 = 10240, which equals 40 << 8.
                    contactSpawn = spawn(getParam(0x4010),
                        tempBox[0] + tempBox[2] << 7,
                        tempBox[3] + tempBox[1] << 7,
                        facingDir() == -1);
                }

                // In player state 33 the effect spawn takes the hit instead of the player and
                // lives for 100 ticks.
                if (contactSpawn != null && GameEngine.player.state == 33) {
                    contactSpawn.lifeTicks = 100;
                    contactSpawn.setAction(17);
                } else if (GameEngine.player.canUse(stats[4])) {
                    GameEngine.player.setAction(0);
                }

                // Touching the player always finishes the actor, whether or not a hit landed.
                finish(false);
            }

            if (flagsAlt)
                finish(false);

            if (isOffscreen(40, 40))
                finish(false);
        }
    }

    // ── Boss phases ─────────────────────────────────────────────────────────

    private boolean spawnOneRequested = false;
    /**
     * Spawn requests are set when mode 2's animation ends and are carried out near the top of the
     * next update, before the mode switch.
     */
    private boolean spawnTwoRequested = false;
    private boolean spawnThreeRequested = false;
    private boolean spawnFourRequested = false;

    /**
     * Setup arms phase one. Each hand-off clears the active phase and arms the next, so at most
     * one of the three is set; phase three arms none.
     */
    private boolean phaseOneActive = false;
    private boolean phaseTwoActive = false;
    private boolean phaseThreeActive = false;
    private boolean enraged = false;

    /**
     * Thresholds are percentages of max HP: phaseOneHp 75 with max HP 5300 triggers at 5300 * 75 /
     * 100 = 3975 or less.
     */
    private int phaseOneHp;
    private int phaseTwoHp;
    private int phaseThreeHp;

    /**
     * Engine actor ids that GameEngine.getActor looks up when each minion is summoned.
     */
    private int minionIdA;
    private int minionIdB;
    private int minionIdC;

    /**
     * While a minion is tracked, the boss skips its own mode switch on every update and only
     * watches the minion's HP.
     */
    private Actor minion = null;

    /**
     * The done flags carry a passed threshold from mode 1 into mode 2, which turns each into a
     * spawn request.
     */
    private boolean phaseOneDone = false;
    private boolean phaseTwoDone = false;
    private boolean phaseThreeDone = false;
    private boolean toggle = false;

    /**
     * cooldown counts how many mode-1 animations replay before the phase checks run: 3 after setup
     * and after modes 4 and 5, and 5 after mode 6.
     */
    private int cooldown;

    /** Boss that summons a minion at each of three HP thresholds and waits until it dies. */
    public final void updateBossPhases() {
        // Setup resets every phase field, so the boss starts from phase one with no tracked
        // minion.
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            // 0x400f is the level and 0x4010 feeds stats[35]. Each pair after that is a percentage
            // threshold and a minion actor id.
            loadStatsForLevel(getParam(0x400f));
            stats[35] = getParam(0x4010);

            phaseOneHp = getParam(0x4011);
            minionIdA = getParam(0x4012);

            phaseTwoHp = getParam(0x4013);
            minionIdB = getParam(0x4014);

            phaseThreeHp = getParam(0x4015);
            minionIdC = getParam(0x4016);

            onTick(1);
            setAction(1);

            minion = null;
            toggle = false;
            cooldown = 3;

            spawnOneRequested = false;
            spawnTwoRequested = false;
            spawnThreeRequested = false;
            spawnFourRequested = false;

            phaseOneActive = true;
            phaseTwoActive = false;
            phaseThreeActive = false;
            enraged = false;

            phaseOneDone = false;
            phaseTwoDone = false;
            phaseThreeDone = false;
        }

        // Contact damage runs on every update before any early return. It tests the boss's box 2
        // against the player's box 1 and hits only when canUse accepts slot 4.
        setBox(2, tempBox);
        GameEngine.player.setBox(1, playerBox);

        if (GraphicsUtil.intersects(tempBox, playerBox) && GameEngine.player.canUse(stats[4])) {
            GameEngine.player.onTick(5);
            GameEngine.player.setAction(0);
        }

        // Hits count only in mode 1. At zero HP the boss goes to mode 7 with action 9; otherwise
        // it goes to mode 0 with action 0.
        if (state == 1) {
            if (hasFlag(0x40100000) && canUse(GameEngine.player.stats[4])) {
                if (stats[0] <= 0) {
                    onTick(7);
                    setAction(9);
                } else {
                    onTick(0);
                    setAction(0);
                }
                clearFlag(0x40100000);
            }
        }

        // In mode 2 with a minion out, 0x80000008 is cleared at each end of the animation.
        if (2 == state && minion != null) {
            if (spriteFrame.hasFlag(4)) {
                clearFlag(0x80000008);
            }
        }

        // A summoned minion gets 0x80000008 set and 0x80000002 and 0x80000020 cleared, speed 2 in
        // its look direction and facing 1. It then gets one AI update at once.
        if (spawnOneRequested) {
            spawnOneRequested = false;

            minion = GameEngine.getActor(minionIdA);

            if (minion != null) {
                minion.setFlag(0x80000008);
                minion.clearFlag(0x80000002);
                minion.clearFlag(0x80000020);
                minion.setSpeed((short) 2, minion.lookDir);
                minion.setFacing(1);

                if (minion.isMarked(8)) minion.startAnim();

                minion.updateAi();
            }
        }

        if (spawnTwoRequested) {
            spawnTwoRequested = false;

            minion = GameEngine.getActor(minionIdB);

            if (minion != null) {
                minion.setFlag(0x80000008);
                minion.clearFlag(0x80000002);
                minion.clearFlag(0x80000020);
                minion.setSpeed((short) 2, minion.lookDir);
                minion.setFacing(1);

                if (minion.isMarked(8)) minion.startAnim();

                minion.updateAi();
            }
        }

        if (spawnThreeRequested) {
            spawnThreeRequested = false;

            minion = GameEngine.getActor(minionIdC);

            if (minion != null) {
                minion.setFlag(0x80000008);
                minion.clearFlag(0x80000002);
                minion.clearFlag(0x80000020);
                minion.setSpeed((short) 2, minion.lookDir);
                minion.setFacing(1);

                if (minion.isMarked(8)) minion.startAnim();

                minion.updateAi();
            }
        }

        if (spawnFourRequested) {
            spawnFourRequested = false;

            // The fourth request summons the actor with id 0x4017 without tracking it as the
            // minion, so the boss keeps running its modes.
            Actor extra = GameEngine.getActor(getParam(0x4017));
            extra.setFlag(0x80000008);
            extra.clearFlag(0x80000002);
            extra.clearFlag(0x80000020);
            extra.setSpeed((short) 2, extra.lookDir);
        }

        // Once the tracked minion's HP reaches zero, it is finished and released. The boss then
        // sets 0x80000008 and enters mode 3.
        if (minion != null) {
            if (minion.stats[0] <= 0) {
                minion.finish(false);
                minion.release();
                minion = null;
                setFlag(0x80000008);

                onTick(3);
                setAction(3);
            }
            // This return happens whether the minion died or not, so the mode switch resumes on
            // the update after the release.
            return;
        }

        switch (state) {
        case 0:
            if (spriteFrame.hasFlag(4)) {
                if (GameEngine.player.posY > 207 * 256) {
                    posY = 220 * 256;
                } else {
                    posY = 120 * 256;
                }

                posY = 220 * 256;

                // After mode 0's animation, a roll above 50 goes back to mode 1 and any other roll
                // starts mode 5.
                if (GraphicsUtil.roll(0, 100) > 50) {
                    onTick(1);
                    setAction(1);
                } else {
                    onTick(5);
                    setAction(5);
                }
            }
            break;

        case 1:
            // While cooldown is positive, each end of mode 1 replays mode 1 and counts down, so
            // cooldown 3 gives three replays before the phase checks.
            if (cooldown > 0) {
                if (spriteFrame.hasFlag(4)) {
                    posY = 220 * 256;
                    onTick(1);
                    setAction(1);
                    cooldown--;
                }
                return;
            }

            if (spriteFrame.hasFlag(4)) {
                // Phase 1 -> Minion 1
                if (phaseOneActive) {
                    // With phaseOneHp 70 and max HP 1000, HP of 700 or less hands off to mode 2,
                    // and the end of mode 2 requests minion A.
                    if (stats[0] <= phaseOneHp * stats[1] / 100) {
                        phaseOneActive = false;
                        phaseOneDone = true;
                        phaseTwoActive = true;
                        onTick(2);
                        setAction(2);
                        // break leaves the switch, so a hand-off skips the later phase checks on
                        // that update.
                        break;
                    }

                    // Above the threshold, phase one always picks mode 4.
                    onTick(4);
                    setAction(4);
                }

                // Phase 2 -> Minion 2
                if (phaseTwoActive) {
                    // Phase two also hands off when HP is above phase one's mark. Either way,
                    // phase three is armed and the end of mode 2 requests minion B.
                    if (stats[0] <= phaseTwoHp * stats[1] / 100 || stats[0] > phaseOneHp * stats[1] / 100) {
                        phaseTwoActive = false;
                        phaseThreeActive = true;
                        phaseTwoDone = true;
                        onTick(2);
                        setAction(2);
                        break;
                    }

                    // Below the hand-off, a roll above 70 picks mode 4 and any other roll picks
                    // mode 5.
                    if (GraphicsUtil.roll(0, 100) > 70) {
                        onTick(4);
                        setAction(4);
                    } else {
                        onTick(5);
                        setAction(5);
                    }
                }

                // Phase 3 -> Minion 3
                if (phaseThreeActive) {
                    // Phase three's hand-off arms no further phase, so after it only the block
                    // below picks modes.
                    if (stats[0] <= phaseThreeHp * stats[1] / 100 || stats[0] > phaseTwoHp * stats[1] / 100) {
                        phaseThreeActive = false;
                        phaseThreeDone = true;
                        onTick(2);
                        setAction(2);
                        break;
                    }

                    // A roll above 50 gives mode 4; any other roll gives mode 6 with enraged set.
                    if (GraphicsUtil.roll(0, 100) > 50) {
                        onTick(4);
                        setAction(4);
                    } else {
                        enraged = true;
                        onTick(6);
                        setAction(6);
                    }
                }

                // Below phase three's mark, each animation end picks with new rolls. A first roll
                // above 80 gives mode 4, a second roll of 80 or less with a third above 60 gives
                // mode 5, and anything else gives mode 6.
                if (stats[0] > 0 && stats[0] <= phaseThreeHp * stats[1] / 100) {
                    if (GraphicsUtil.roll(0, 100) > 80) {
                        onTick(4);
                        setAction(4);
                    } else if (GraphicsUtil.roll(0, 100) <= 80 && GraphicsUtil.roll(0, 100) > 60) {
                        onTick(5);
                        setAction(5);
                    } else {
                        enraged = true;
                        onTick(6);
                        setAction(6);
                    }
                }
            }
            break;

        case 2: {

            // At the end of mode 2, only the first done flag found becomes a spawn request, and
            // that request is carried out on the next update.
            if (spriteFrame.hasFlag(4)) {
                clearFlag(0x80000008);

                if (phaseOneDone) {
                    spawnOneRequested = true;
                    phaseOneDone = false;
                    break;
                }

                if (phaseTwoDone) {
                    spawnTwoRequested = true;
                    phaseTwoDone = false;
                    break;
                }

                if (phaseThreeDone) {
                    spawnThreeRequested = true;
                    phaseThreeDone = false;
                    break;
                }
            }
            break;
        }
        // Mode 3 follows a minion's death or the end of mode 4 and returns to mode 1 when its
        // animation ends.
        case 3:
            if (spriteFrame.hasFlag(4)) {
                posY = 220 * 256;
                onTick(1);
                setAction(1);
            }
            break;
        case 4:
            if (spriteFrame.hasFlag(4)) {
                // A roll above 50 places the boss 100 units, 25600 as a position, left of the
                // player with facing 1. Any other roll places it the same distance to the right
                // with facing -1.
                if (GraphicsUtil.roll(0, 100) > 50) {
                    setFacing(1);
                    posX = GameEngine.player.posX - 100 * 256;
                } else {
                    setFacing(-1);
                    posX = GameEngine.player.posX + 100 * 256;
                }
                onTick(3);
                setAction(3);
                cooldown = 3;
            }
            break;
        case 5:
            if (spriteFrame.hasFlag(4)) {
                posY = 220 * 256;
                onTick(1);
                setAction(1);
                cooldown = 3;

                toggle = !toggle;
            }
            break;
        case 6:
            // enraged becomes one spawn request on the first mode-6 update, so each entry into
            // mode 6 summons the extra actor at most once.
            if (enraged) {
                spawnFourRequested = true;
                enraged = false;
            }

            if (spriteFrame.hasFlag(4)) {
                posY = 220 * 256;
                onTick(1);
                setAction(1);
                cooldown = 5;

                toggle = !toggle;
            }
            break;
        case 7:
            // 0x40200000 is set on every mode-7 update until the animation ends and the boss
            // finishes.
            setFlag(0x40200000);

            if (spriteFrame.hasFlag(4))
                finish(false);

            break;
        default:
            break;
        }
    }

    // ── Ranged mover ────────────────────────────────────────────────────────

    /** Move budget for adjustFacing; positive values enter mode 2. */
    private int moveBudget;

    /** Moving actor that pushes the player back on contact. */
    public final void updateRanged() {
        // Setup reads stats[35] from 0x4012, the move budget from 0x4010 and the level from
        // 0x400f. A positive budget starts in mode 2; otherwise the actor starts in mode 1.
        if (hasFlag(0x40080000)) {
            clearFlag(0x40080000);
            stats[35] = getParam(0x4012);
            moveBudget = getParam(0x4010);
            loadStatsForLevel(getParam(0x400f));

            if (moveBudget > 0) {
                onTick(2);
                setAction(2);
            } else {
                onTick(1);
                setAction(1);
            }
        }

        // The actor moves velocity along its facing on every update, in every mode.
        if (facingDir() == 1) posX += velocity;
        else posX -= velocity;

        // Facing is checked after the move, so a turn changes the direction from the next update
        // on.
        adjustFacing(moveBudget);

        setBox(1, tempBox);

        GameEngine.player.setBox(2, playerBox);
        // Contact pushes the player 30 units, 7680 as a position, away from this actor's x. The
        // player then gets onTick(5) and action 0.
        if (isNear(GameEngine.player) &&
                GameEngine.player.canUse(stats[4])) {
            if (GameEngine.player.posX > posX) GameEngine.player.posX += 30 * 256;
            else GameEngine.player.posX -= 30 * 256;
            GameEngine.player.onTick(5);
            GameEngine.player.setAction(0);
        }

        // At zero HP the actor enters mode 3; otherwise mode 0, which returns to mode 1 when its
        // animation ends.
        if (hasFlag(0x40100000) && canUse(GameEngine.player.stats[4])) {
            if (stats[0] <= 0) {
                onTick(3); setAction(3);
            } else {
                onTick(0); setAction(0);
            }
            clearFlag(0x40100000);
        }

        switch (state) {
            default: break;
            case 0:
                if (spriteFrame.hasFlag(4)) {
                    onTick(1); setAction(1);
                }
                break;
            case 1:
                if (spriteFrame.hasFlag(4)) {
                    // Only a positive moveBudget leaves mode 1 for mode 2. Otherwise the actor
                    // keeps looping mode 1.
                    if (moveBudget > 0) {
                        onTick(2); setAction(2);
                    }
                }
                break;
            case 2:
                // Mode 2 has no exit here; the actor keeps moving and turning through the code
                // above.
                return;
            case 3:
                // The death animation sets 0x40200000 whenever the frame changes and finishes at
                // frame flag 4.
                if (spriteFrame.changed()) setFlag(0x40200000);
                if (spriteFrame.hasFlag(4)) finish(false);
                break;
        }
    }

    /** Alternates between actions 0 and 1, hitting the player during action 1. */
    public final void updateSpecial() {

        // This actor has no setup and no stat load. It only switches between action 0 and action 1
        // at each animation end.
        if (action == 0) {
            if (spriteFrame.hasFlag(4)) setAction(1);
        } else if (action == 1) {
            // canUse is given parameter 0x400f, read on each update, rather than a stat slot.
            if (isNear(GameEngine.player) &&
                    canAct() &&
                    GameEngine.player.canUse(getParam(0x400f))) {
                GameEngine.player.setAction(0);
            }
            if (spriteFrame.hasFlag(4)) setAction(0);
        }
    }

    // ── Collision with other entities ───────────────────────────────────────

    /** Checks every linked actor marked with 0x20: reverses direction when
     *  blocked, otherwise subtracts pushSpeed from the velocity. */
    public final void resolveCollisions() {
        // Walks the engine's linked actor list through nextActor until the end marker -1.
        for (int i = GameEngine.activeHead; i != -1; i = GameEngine.nextActor[i]) {
            Actor o = GameEngine.actors[i];
            if (o == this)                       continue;
            // Only actors marked 0x20 take part, and this actor itself is skipped.
            if (!o.isMarked(0x20))               continue;

            // Each marked actor is tested in turn, so several marked actors can reverse the
            // direction several times in one call.
            if (isBlocked(o)) {
                reverseDirection();
            } else if (pushSpeed != 0) {
                velocity -= pushSpeed;
            }
        }
    }

    public final boolean isBlocked(Actor o) {
        // Returns true whatever o is.
        return true;
    }
}
