/**
 * Runs one member of a seven-slot squad. Each tick it counts down its timers, runs a small state
 * machine and moves along its heading, and along the way it finds, chases, carries, passes and
 * shoots the ball. updateTarget measures the ball and three predicted ball positions and keeps the
 * best one. think turns a focus point into a formation waypoint through the per-slot offset
 * tables. updateMovement and updateAttackState decide when to take, contest, pass or release the
 * ball, and player actions arrive through handleInput. State is shared through its own squad, the
 * rival squad, the static Match, Ball and Camera fields, and three statics common to all fighters;
 * saveState and loadState carry the fighter's fields and those statics in one fixed order.
 */
final class Fighter extends GameObject {

    /* ═══════════════════  STATIC TABLES  ═════════════════════════════════ */

    /** 8-direction offsets {dx, dy}, indexed by heading slot. */
    public static final int[][] dirOffsets = {
        { 0,     -3072 },   // N
        { 2816,  -2304 },   // NE
        { 3072,      0 },   // E
        { 2048,   2304 },   // SE
        { 0,      2816 },   // S
        {-2304,   2304 },   // SW
        {-3328,      0 },   // W
        {-3072,  -2048 }    // NW
    };

    /** Ball offsets used by {@link #moveSprite()} in phase 2. */
    public static final int[][] spawnOffsets = {
        { -1024, -2816 },
        {  1024, -2816 }
    };

    /** Ball offsets indexed by half the heading slot. */
    public static final int[][] crossOffsets = {
        {    0, -1024 },
        { 1024,     0 },
        {    0,   256 },
        {-1024,     0 }
    };

    /** Squared pass-range limits, indexed by skill level. */
    private static final int[] passRangeLimits = {
        80281600, 10045280, 20080480, 30115680,
        40150880, 50186080, 60221280, 70256480
    };

    /* ═══════════════════  INSTANCE FIELDS  ════════════════════════════════ */

    public short  stateTimer,  state = 0;

    /**
     * Current travel heading in 0–255 units.
     * 0 = North, 32 = NE, 64 = E, 96 = SE, 128 = S, 160 = SW, 192 = W, 224 = NW.
     * Masked to 8 bits by {@link #setHeading(int)}.
     */
    public short  heading;

    /** Current movement speed; 0 = stopped. */
    private int   speed;

    /**
     * Set by startCooldown and counted down once per tick. While it is nonzero, findAlly and
     * findFreeTarget skip this fighter as a pass receiver.
     */
    public short  cooldown;
    /**
     * Counted down in tick and set together with cooldown by startCooldown. think clears it
     * outside phase 5. While it is positive in phase 5, think pins the waypoint to the current
     * position and widens the stop radius to 50.
     */
    public short  pauseTimer;
    /**
     * setState resets this to 0. updateMovement compares it with Ball.height: at 0 the ball must
     * be at most 1536 high to be taken, and from 1 up it must be at least 1280.
     */
    public short  retries;

    /**
     * Walking animation counter kept in 0–5 by tick. draw adds animFrame >> 1 to the frame, giving
     * 0–2.
     */
    private short animFrame;
    /**
     * Static, so one countdown is shared by every fighter. updateAttackState decrements it and
     * resetReload puts it back to 50. Each fighter's loadState overwrites it, so the last fighter
     * loaded sets the value for all.
     */
    private static short reloadTimer = 0;
    /**
     * Static, shared by all fighters. Each call of updateAttackState for a squad without the ball
     * decrements it, so several fighters drain it in the same frame. resetPatrol refills it from
     * waitDelays.
     */
    private static short patrolTimer = 0;

    /**
     * Own squad controller, read in almost every method. The constructor calls startCooldown,
     * which reads squad fields, so it must not be null.
     */
    private SquadController squad;
    /**
     * Opposing squad controller. The constructor does not set it, so it must be assigned before
     * updateMovement, updateAttackState or any other method that reads rivals runs.
     */
    public SquadController rivals;

    /**
     * Index of this fighter in squad.slots. It also picks the row of the offset tables (0–6) and
     * the column of the TournamentScreen digit tables.
     */
    public int slot;

    /**
     * Position in world units. tick adds the heading step to it, and the field clamps in
     * steerAlongTable run from 16896–70400 in x.
     */
    public int posX;
    public int posY;
    /**
     * Counted down in tick. updateMovement calls tryStartAttack only at 0, and settle acts only
     * when it is 0 or below.
     */
    public int moveDelay;

    /** Squared distance from fighter to ball. */
    public int targetDist;
    /** Heading from fighter to ball. */
    public short targetAngle;
    /** Squared distance from fighter to the chosen predicted ball position. */
    public int targetRange = 0;
    /** Heading from fighter to the chosen predicted ball position. */
    public short targetHeading = 0;
    /**
     * Static and shared. handleInput stores the heading here just before the phase-5 turn into
     * state 1. While a group-0 fighter is in a moving state, handleInput uses this stored value,
     * not the current heading, to look up directionTable.
     */
    public static int lastHeading = 0;
    /**
     * Index into Ball.predictedX/predictedY of the position the fighter aims for; 0 until
     * updateTarget runs.
     */
    private short targetIndex = 0;
    /** Waypoint the fighter is steering toward (set by steerAlongTable). */
    private int goalX;
    /**
     * After steerAlongTable this always lies in 3840–91904, or in 15360–91904 in phases 3, 4 and
     * 6. The off-field finishing goal set in think skips these clamps.
     */
    private int goalY;

    // Steering offset tables {dx, dy}, one row per slot.
    private static int[][] avoidFrontOffsets = { {   6, 7 }, { 0, 3 }, { 11, 3 },
            {   4, 3 }, {  3, -1 }, { 5, -1 }, {  4, -1 } };
    /**
     * In every steering table each row is {dx, dy} for one slot 0–6. Values count thirty-seconds
     * of the room left to the field edge, so 24 moves three quarters of the way and 0 keeps the
     * focus coordinate.
     */
    private static int[][] attackFrontOffsets = { {   6, 7 }, { 0, 3 }, { 11, 3 },
            {   4, 3 }, {  3, -1 }, { 5, -1 }, {  4, -1 } };
    /**
     * The back tables mirror the front ones in x with negative dx. steerAlongTable's sign rules
     * turn a negative dx into a pull toward x 70400.
     */
    private static int[][] avoidBackOffsets = { {  -6, 7 }, { -11, 4 }, { 0, 4 },
            {  -4, 3 }, { -5, -1 }, { -3, -1 }, { -4, -1 } };
    private static int[][] attackBackOffsets = { {  -6, 7 }, { -11, 3 }, { 0, 3 },
            {  -4, 3 }, { -5, -1 }, { -3, -1 }, { -4, -1 } };
    /**
     * Row 0 is {0, 0}, so slot 0 stands exactly on the focus point when this table is used.
     */
    private static final int[][] stayOffsets = {
        {  0,  0 }, { 24,  4 }, {-24,  4 }, {-16,  2 }, {  8, 1 }, {-8, 1 }, { 16, 2 }
    };
    private static final int[][] approachOffsets = {
        {  0,  8 }, { 20,  4 }, {-20,  4 }, {-12,  2 }, {  4, 1 }, {-4, 1 }, { 12, 2 }
    };
    private static final int[][] flankOffsets = {
        {  0,  8 }, { 20,  4 }, {-20,  4 }, {-12,  2 }, {  4, 1 }, {-4, 1 }, { 12, 2 }
    };
    private static final int[][] approachAltOffsets = {
        {  0,  8 }, { 20,  4 }, {-20,  4 }, {-12,  2 }, {  4, 1 }, {-4, 1 }, { 12, 2 }
    };
    private static final int[][] retreatFrontOffsets = {
        { 14, 8 }, { 10, 6 }, { 19, 10 }, {  5,  4 }, {  4, 1 }, { 6, 1 }, {  0,  0 }
    };
    private static final int[][] retreatAltOffsets = {
        { 14, 16 }, { 10, 6 }, { 19, 10 }, {  5,  4 }, {  4, 1 }, { 6, 1 }, { 14,  8 }
    };
    private static final int[][] retreatOffsets = {
        { -14, 8 }, {-19, 10 }, {-10, 6 }, { -5,  4 }, { -6, 1 }, { -4, 1 }, {  0,  0 }
    };
    private static final int[][] retreatAltOffsets2 = {
        {-14, 16 }, {-19, 10 }, {-10, 6 }, { -5,  4 }, { -6, 1 }, { -4, 1 }, {-14,  8 }
    };
    /** Patrol delays per skill level. */
    private static final short[] waitDelays = { 24, 20, 16, 12, 8 };
    /** Idle-turn chances (%) per skill level. */
    private static final int[] idleChances = { 55, 50, 45, 40, 35 };
    /**
     * Indexed [facing 0–7][column 0–3] by handleInput. The absolute value minus 1 becomes the
     * heading, so 225 gives 224 and -129 gives 128; an entry of 0 means no move. While a fighter
     * is in a moving state, the same |entry| - 1 is stored in squad.moveDelay instead.
     */
    public static final short[][] directionTable = { { 1, 225, -129, 33 }, { 1, 193, 129, 65 }, { 33, -193, 97, 65 },
            { 1, 193,  129,  65 }, { -1, 161, 129, 97 }, { 1, 193, 129, 65 }, { 225,  193,  161, -65 },
            { 1, 193,  129,  65 } };
    /** Used instead of {@link #directionTable} in phases 1, 3 and 6. */
    public static final short[][] directionTableAlt = { { 1, 225, 0, 33 }, { 1, 225, 0, 33 }, { 33, -225, 0,  33 },
            { 1, 255,   0,  33 }, { -1,   0, 0, 0 }, { 1, 225, 0, 33 }, { 225, 225,  0, -33 },
            { 1, 225,   0,  33 } };
    /** Permutations of {0, 1, 2, 3} used by {@link #pickTargetAngle}. */
    public static final byte[][] permutations = { { 0, 1, 2, 3 }, { 1, 2, 3, 0 }, { 2, 3, 0, 1 }, { 3, 0, 1, 2 },
            { 1, 0, 2, 3 }, { 1,   0,   3,  2 }, { 0, 1, 3, 2 }, { 3, 1, 2,   0 } };
    /** 20 rows of 4 candidate headings, indexed by the region byte from {@link Match#regionBytes}. */
    public static final short[][] regionHeadings = { { 128, 128, 128, 96 }, { 128,   128,   96,  160 }, { 128, 128, 128, 128 },
            { 128,   128,   128,  160 }, { 128, 128,  96,  96 }, { 128,   128,   160, 160 }, { 128,  96,  96,  96 },
            { 128,   160,   160,  160 }, {   0,   0,  32,  32 }, { 0,       0,      0,  32 }, {   0,   0,   0,   0 },
            { 0,     0,     0,   224 }, {   0,   0,  224, 224 }, { 0,       0,     32, 224 }, {   0,  32,  32,  32 },
            { 0,     224,   224, 224 }, {   0,   32,  224, 224 }, { 0,       32,    32, 224 }, { 128,  96, 160, 160 },
            {128,    96,    96,  160 } };
    /** Per-skill speed and distance values, 8 levels per row. */
    public static int[][] timingTable = { { 544, 576, 608, 640, 672, 704, 736, 768 }, { 416, 448, 480, 512, 544, 576,
            608, 640 }, { 120,113, 107, 102, 97, 93, 89, 85 }, { 20736, 23040, 25600, 28160, 30720, 33280, 35840, 35840 },
            {120,113, 107, 102, 97, 93, 89, 85 }, { 544, 576, 608, 640, 672, 704, 736, 768 }, { 1056, 1088, 1120, 1152,
            1184, 1216, 1248, 1280 }, { 800, 832, 864, 896, 928, 960, 992, 1024 }, { 416, 448, 480, 512, 544, 576, 608,
            640 }, { 65536, 82944, 102400, 112896, 123904, 135424, 147456, 173056 }, { 147456, 160000, 173056, 186624,
            200704, 230400, 262144, 313600 }, { 173056, 215296, 262144, 313600, 369664, 430336, 473344, 541696 } };
    /** Speeds by state timer, used by {@link #chooseSpeed(int)} mode 1. */
    private static final int[] timerSpeeds = { 0, 256, 768, 1024, 1536, 1792, 2048, 2304 };
    /** Offset pairs used by {@link #steerKick(int)} when the slot of kickAngle is even. */
    private static final int[] shotOffsetsEven = { 0,     0, 4, 0, 0, 3840, -4,    0, 0, 0, 4, 0, 0, 3840, -4,    0 };
    /** Offset pairs used by {@link #steerKick(int)} when the slot of kickAngle is odd. */
    private static final int[] shotOffsetsOdd = { -4, 0, 4,    0, 4, 3840, -4, 3840, -4, 0, 4, 0, 4, 3840, -4, 3840 };
    /** {centre heading, width} per heading slot, used by {@link #findAlly} when attacking up. */
    private static final int[][] allyArcsUp = { { -1, -1 }, { 80, 16 }, { 96, 32 }, { 96, 32 }, { 128,  32 }, { 160,  32 },
            { 160, 32 }, { 176, 16 } };
    /** {centre heading, width} per heading slot, used by {@link #findAlly} otherwise. */
    private static final int[][] allyArcsOther = { { 0, 32 }, { 32,  32 }, { 32,  32 }, { 48, 16 }, { -1, -1 }, { 208, 16 },
            { 224, 32 }, { 224,  32 } };

    // Order must match load exactly.
    public final void saveState() {
        // Write order is stateTimer, x, y, heading and onward. loadState must read the same types
        // in the same order, or every later field shifts.
        engine.writeShort(stateTimer);
        engine.writeInt(posX);
        engine.writeInt(posY);
        engine.writeShort(heading);
        engine.writeInt(speed);
        engine.writeShort(cooldown);
        engine.writeShort(pauseTimer);
        engine.writeShort(retries);
        engine.writeShort(state);
        engine.writeShort(animFrame);
        // Static field: saving any fighter writes the value shared by all.
        engine.writeShort(reloadTimer); // static
        engine.writeInt(slot);

        engine.writeInt(targetDist);
        engine.writeShort(targetAngle);
        engine.writeInt(targetRange);
        engine.writeShort(targetHeading);
        engine.writeShort(targetIndex);

        engine.writeShort(patrolTimer); // static
        // lastHeading is written as an int, while heading and the other headings are shorts.
        engine.writeInt(lastHeading); // static
        engine.writeInt(moveDelay);
        engine.writeInt(goalX);
        engine.writeInt(goalY);
    }

    public final void loadState() {
        stateTimer = engine.readShort();
        // Java evaluates arguments from left to right, so x is read before y, matching the write
        // order.
        setPosition(engine.readInt(), engine.readInt());
        heading = engine.readShort();
        speed = engine.readInt();
        cooldown = engine.readShort();
        pauseTimer = engine.readShort();
        retries = engine.readShort();
        state = engine.readShort();
        animFrame = engine.readShort();
        // Restoring any fighter overwrites the shared reloadTimer for every fighter.
        reloadTimer = engine.readShort();
        slot = engine.readInt();

        targetDist = engine.readInt();
        targetAngle = engine.readShort();
        targetRange = engine.readInt();
        targetHeading = engine.readShort();
        targetIndex = engine.readShort();

        patrolTimer = engine.readShort();
        lastHeading = engine.readInt();
        moveDelay = engine.readInt();
        goalX = engine.readInt();
        goalY = engine.readInt();
    }

    /**
     * Keeps only the low 8 bits, so out-of-range values wrap: -32 becomes 224 and 300 becomes 44.
     */
    public final void setHeading(int value) { heading = (short)(value & 0xFF); }

    /* ═════════════════════════  PRIVATE HELPERS  ═════════════════════════ */

    private void setTimer(short timer) { if (timer <= 0) timer = 1; stateTimer = timer; }

    /**
     * Starts at the origin, facing 192 (West per the heading table), stopped. startCooldown(10,
     * false) then sets pauseTimer and cooldown to 18 minus the squad's pairSeeds value, moves
     * squad.state to a new tick deadline, and clears the squad focus if squad.slotIndex already
     * equals this slot.
     */
    Fighter(SquadController squad, int index, int slot) {
        this.squad = squad;
        this.slot = slot;
        setPosition(0, 0);
        setHeading(192);
        chooseSpeed(0);
        this.animFrame = 0;
        this.targetDist = 0;
        this.targetAngle = 0;
        this.targetRange = 0;
        this.targetHeading = 0;
        this.cooldown = 0;
        startCooldown(10, false);
        this.pauseTimer = 0;
        this.moveDelay = 0;
    }

    /**
     * Only stops the fighter; position, heading, state and timers are kept.
     */
    public final void reset() {
        chooseSpeed(0);
    }

    /**
     * Sets speed from a mode. Mode 0 stops. Mode 1 follows stateTimer through timerSpeeds. Mode 2
     * is a slow 256, modes 6 and 7 are fixed. Modes 3, 5 and 8 read timingTable by the fighter's
     * digit10 value. Mode 4 and any unlisted mode fall to 0. tick multiplies speed by the sine and
     * cosine of the heading and shifts right by 8.
     */
    private void chooseSpeed(int mode) {
        int speedTmp = 0;
        switch (mode) {
        case 0:        speedTmp = 0;               break;
        // stateTimer must be 0–7 here. setState and tickStateOne keep it inside that range for
        // state 1.
        case 1:         speedTmp =  timerSpeeds[stateTimer]; break;
        case 2:         speedTmp = 256;          break;
        case 3:
            // The digit10 value picks one of eight columns, so it must be 0–7. Computer squads read
            // row 8 and the player's squad row 1.
            if (squad.isComputer) { speedTmp = timingTable[8][TournamentScreen.digit10[squad.groupId][slot]]; break; }
            speedTmp = timingTable[1][TournamentScreen.digit10[squad.groupId][slot]]; break;
        // Same rows as mode 3: row 8 for computer squads and row 1 for the player's squad.
        case 5:
            if (squad.isComputer) { speedTmp = timingTable[8][TournamentScreen.digit10[squad.groupId][slot]]; break; }
            speedTmp = timingTable[1][TournamentScreen.digit10[squad.groupId][slot]]; break;
        case 6:         speedTmp = 1536;               break;
        case 7:         speedTmp =  384;            break;
        case 8:
            // In phase 5 the rows differ from modes 3 and 5: the player's squad uses row 0 and
            // computer squads row 5. Outside phase 5 the speed is 1536.
            if (Match.phaseState == 5) {
                if (!squad.isComputer) { speedTmp = timingTable[0][TournamentScreen.digit10[squad.groupId][slot]]; break; }
                speedTmp = timingTable[5][TournamentScreen.digit10[squad.groupId][slot]]; break;
            }
            speedTmp = 1536;
            break;
        default:
            break;
        }
        speed = speedTmp;
    }

    /**
     * Depth is the y coordinate, so fighters with larger posY report greater depth.
     */
    public final int getDepth() { return posY; }

    public final void setPosition(int x, int y) { posX = x; posY = y; }

    /**
     * Releases the squad focus if this fighter holds it, then stops it and sets both pauseTimer
     * and cooldown. Example: cooldownVal 10 with pairSeeds 3 gives 10 + 5 = 15 ticks. pairSeeds
     * also indexes the five-entry waitDelays and idleChances tables, so it must be 0–4.
     */
    public final void startCooldown(int cooldownVal, boolean force) {
        if (squad.slotIndex==slot) squad.setFocus(-1, false);
        chooseSpeed(0);
        pauseTimer  = (short)(cooldownVal + (8 - TournamentScreen.pairSeeds[squad.groupId]));
        cooldown = (short)(cooldownVal + (8 - TournamentScreen.pairSeeds[squad.groupId]));
        // squad.state works as a tick deadline: updateMovement lets a computer fighter re-pick its
        // heading only once Match.tickCount reaches it.
        squad.state = (short)(Match.tickCount + (5 - TournamentScreen.pairSeeds[squad.groupId]));
    }

    /**
     * A positive factor takes span/32 per unit and a negative factor span/64 per unit, both giving
     * a positive result. With span 26624, factor 6 gives 832 * 6 = 4992, and factor -1 gives 416.
     */
    private int scaleDistance(int span, int factor) {
        if (factor < 0) return (span >> 6) * -factor;
        else            return (span >> 5) * factor;
    }

    /**
     * Turns a focus point into this fighter's waypoint. The table row for its slot gives fractions
     * of the room left to the field edges (x 16896–70400, y 3840–103680), and the result is
     * clamped inside them. Example, not attacking up, x 43776, dx entry 6: the sign flips to -6, so
     * goalX = 43776 + scaleDistance(26624, 6) = 48768.
     */
    private void steerAlongTable(int x, int y, int[][] table) {
        // index selects the table row; it starts as the fighter's own slot.
        int index = slot;
        // In phases 2, 7 and 8 a squad not attacking up swaps slots 1 and 2, and 4 and 5, so the
        // formation mirrors left to right.
        if ((Match.phaseState == 7 || Match.phaseState == 8 || Match.phaseState == 2) && false == squad.attacksUp) {
            switch (index) {
                case 1: index = 2; break;
                case 2: index = 1; break;
                case 4: index = 5; break;
                case 5: index = 4; break;
            }
        }
        int dy = table[index][1];
        int dx = table[index][0];
        // Together with the next flip, x offsets end up negated for both squads in phases 2, 7 and
        // 8. In other phases only squads not attacking up are negated.
        if ((Match.phaseState == 2 || Match.phaseState == 7 || Match.phaseState == 8) && squad.attacksUp==true) dx = -dx;
        if (dx != 0) {
            if (false == squad.attacksUp) dx = -dx;
            // After the flips, a positive dx pulls toward x 16896 in proportion to x - 16896, and
            // a negative dx pulls toward 70400 in proportion to 70400 - x.
            if (dx > 0) dx = -scaleDistance(x - 16896, dx);
            else        dx =  scaleDistance(70400 - x, -dx);
        }
        // Squads attacking up push toward y 103680 and the others toward y 3840, each scaled by the
        // room left.
        if (dy != 0) {
            if (squad.attacksUp) dy =  scaleDistance(103680 - y, dy);
            else               dy = -scaleDistance(y - 3840, dy);
        }
        // The steps below clamp the waypoint to the field. The final y cap of 91904 is tighter
        // than the 103680 edge used for scaling.
        goalX = x + dx;
        goalY = y + dy;
        if (goalY < 3840)   goalY = 3840;
        if (goalY > 103680) goalY = 103680;
        if (goalX < 16896)  goalX = 16896;
        if (goalX > 70400)  goalX = 70400;
        // Phases 3, 4 and 6 also keep the waypoint at y 15360 or more.
        if ((Match.phaseState == 3 || Match.phaseState == 4 || Match.phaseState == 6) && goalY < 15360) {
            goalY = 15360;
        }
        if (goalY > 91904) goalY = 91904;
    }

    /** Steers the fighter toward its formation waypoint for the current phase. */
    public final void think() {
        // limit is the phase-5 radius for the free-target check below, compared as limit*limit<<8:
        // 30 gives 230400 and 50 gives 640000.
        int limit = 30;
        if (Match.phaseState != 5 && state == 5) {
            limit = 10;
        }
        // Outside phase 5 a pending pause is dropped, so the fighter resumes moving on this call.
        if (pauseTimer > 0 && Match.phaseState != 5) pauseTimer = 0;
        chooseSpeed(0);
        if (state == 5) {
            limit = 10;
        }
        // Only states 0, 5 and 9 steer. Every other state returns here with the speed already
        // zeroed, and the state handlers in tick set their own speed.
        if (state != 9 && state != 0 && state != 5) {
            return;
        }
        if (Camera.freezeTime > 0) {
            return;
        }
        if (pauseTimer == 0) {
            int phase = Match.phaseState;
            // targetIndex is 0–2: 0 until updateTarget first runs.
            int focusX = Ball.predictedX[targetIndex];
            int focusY = Ball.predictedY[targetIndex];
            // A squad focus (for example a pass receiver) overrides the predicted ball position as
            // the formation anchor.
            if (squad.focusSlot != -1) {
                focusX = squad.slots[squad.focusSlot].posX;
                focusY = squad.slots[squad.focusSlot].posY;
            }
            // Before play is ready, in phase 8, or during a conversion, the anchor is the match
            // start point. A conversion also uses the phase-6 tables.
            if (!Match.ready || Match.phaseState == 8 || Match.isConversion()) {
                focusX = Match.startX;
                focusY = Match.startY;
                if (Match.isConversion()) phase = 6;
            }
            // Precedence makes this (!squad.moving && (phase 5 || not this squad's turn)) || phase
            // 8. Squads in that case take the approach and attack tables; the rest take the stay,
            // retreat, flank and avoid tables below.
            if (!squad.moving && (Match.phaseState == 5 || Match.turnIndex != squad.groupId) || Match.phaseState == 8) {
                switch (phase) {
                case 3: case 4: case 1:  {
                    // Pushes the anchor 16896 units toward the squad's attacking direction before
                    // the table offsets apply.
                    if (squad.attacksUp) focusY += 16896;
                    else               focusY -= 16896;
                    steerAlongTable(focusX, focusY, approachOffsets);
                } break;
                case 2: if (Match.shooting) steerAlongTable(focusX, focusY, retreatAltOffsets); else steerAlongTable(focusX, focusY, retreatAltOffsets2); break;
                case 5:  steerAlongTable(focusX, focusY, approachAltOffsets); break;
                // Phase 6 replaces the anchor y with a fixed line, 95744 for squads attacking up
                // and 11520 for the others.
                case 6: { if (squad.attacksUp) focusY = 95744;  else focusY = 11520; } steerAlongTable(focusX, focusY, approachOffsets);break;
                case 7: case 8: if (Match.shooting) steerAlongTable(focusX, focusY, attackFrontOffsets); else steerAlongTable(focusX, focusY, attackBackOffsets); break;
                default:           steerAlongTable(focusX, focusY, approachOffsets); break;
                }
            } else {
                switch (phase) {
                case 1: case 3: case 4: case 6: steerAlongTable(focusX, focusY, stayOffsets); break;
                case 2:     if (Match.shooting) steerAlongTable(focusX, focusY, retreatFrontOffsets);
                            else                steerAlongTable(focusX, focusY, retreatOffsets); break;
                case 5: steerAlongTable(focusX, focusY,  flankOffsets); break;
                case 7:  case 8: if (Match.shooting) steerAlongTable(focusX, focusY, avoidFrontOffsets); else steerAlongTable(focusX, focusY, avoidBackOffsets); break;
                default:           steerAlongTable(focusX, focusY, stayOffsets); break;
                }
            }
        } else {
            // A paused fighter targets its own spot, so the distance is 0 and the arrival branch
            // stops it and turns it to face the ball.
            goalX = posX;
            goalY = posY;
        }
        if (Match.ended || Match.finishing || state == 5) {
            // Precedence gives (50 + 4*slot) << 8, so slot 0 goes to x 16896 - 12800 = 4096 and
            // slot 6 to -2048. These coordinates lie outside the field clamps, off the left edge,
            // with groups 0 and 1 split 8192 above and below y 53760.
            goalX = 16896 - (50 + (slot<<2) << 8);
            goalY = 53760 + (squad.groupId==0 ? 8192:-8192);
        }
        int dx= (goalX-posX);
        int dy= (goalY-posY);
        int dist;
        // Within a squared distance of 256 the fighter snaps onto the waypoint, stops, counts an
        // idle frame if not paused, and faces the ball.
        if ((dist = MathTables.distanceSquared(dx, dy))  <= 256) {
            posX    = goalX;
            posY = goalY;
            // In phase 8, slot 3 of the side whose turn it is starts play once it arrives.
            if (Match.phaseState == 8 && Match.turnIndex == squad.groupId && slot == 3) {
                launchAttack();
            }
            chooseSpeed(0);
            if (pauseTimer == 0) Match.idleFrames ++;
            int a = MathTables.angleOf(Ball.posX-posX, Ball.posY-posY);
            setHeading(a);
        } else {
             // Slows to 256 within a squared distance of 20736. Farther out it runs at 1536, or in
             // phase 5 at the mode-8 skill speed.
             if (dist <= 20736) chooseSpeed(2); else {
                 if (Match.phaseState != 5) chooseSpeed(6); else chooseSpeed(8);
             }
            setHeading(MathTables.angleOf(dx, dy));
        }
        if (pauseTimer > 0) limit = 50;
        int free;
        // In phase 5 the fighter stops and faces its predicted ball position when that position is
        // within the radius and findFreeTarget does not return -1.
        if (targetRange < limit*limit<<8 && Match.ready && Match.phaseState == 5 && (free = findFreeTarget(MathTables.angleOf(dx, dy), limit)) != -1) {
            chooseSpeed(0);
            setHeading(targetHeading);
        }
        // Runs last so a move that is off screen at both ends finishes in one step.
        engageIfClear();
    }

    /**
     * Decides which side receives the opening pass: this squad wins when its skill total plus
     * nextRandom(41) - 10 beats the partner's total. The receiver is slot 1 or 2 by a random pick,
     * otherwise slot 3. Then phase 5 starts and the ball is launched along the receiver's
     * targetAngle turned by 128, which is the heading from the ball to that fighter.
     */
    private void launchAttack() {
        int side = 0;
        // Distinct from the slot field, which the local slot below shadows.
        if (squad.getSkillTotal() + engine.nextRandom(41)-10 > squad.partner.getSkillTotal()) side = squad.groupId; else side = squad.otherSide;
        int slot = 3;
        switch (engine.nextRandom(2)) {
        case 0:  slot = 1; break;
        case 1:  slot = 2; break;
        }
        Match.sides[side].nextSlot = slot;
        Match.sideX = Match.sides[side].slots[slot].posX;
        Match.sideY = Match.sides[side].slots[slot].posY;
        Match.sides[side].phase = Match.sides[side].slots[slot].targetAngle - 128 & 0xFF;
        Match.sides[side].setFocus(slot, true);
        Match.phaseState = 5;
        // Launch strength comes from sqrtIndex of the receiver's squared ball distance shifted
        // right by 8.
        int sqrtIdx = MathTables.sqrtIndex(Match.sides[side].slots[slot].targetDist >> 8);
        Match.ball.launch(Match.sides[side].groupId, Match.sides[side].phase, Match.sides[side].slots[slot].slot, false, -1, sqrtIdx, 7);
        Match.selectedSlot       = -1;
        // Both squads are told to retreat after the launch.
        squad.markRetreat();
        rivals.markRetreat();
    }

    /**
     * Returns the larger of the wrapped differences a - b and a - c. Example: a 128, b 32, c 224
     * gives 96 and 160, so 160.
     */
    private int maxAngleDiff(int a, int b, int c) {
        int d1 = a - b & 0xFF, d2 = a - c & 0xFF;
        return d1 > d2 ? d1 : d2;
    }

    // Jumps straight to the waypoint when neither end of the move is on screen.
    private boolean engageIfClear() {
        // Only when the match allows continuing and the fighter is moving; a stopped fighter is
        // never moved here.
        if (Match.canContinue()) {
            if (!Camera.isVisible(posX, posY) && !Camera.isVisible(goalX, goalY) && speed != 0) {
                setPosition(goalX, goalY);
                chooseSpeed(0);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Looks from this fighter toward (43776, 13056) when attacking up, else (43776, 94208). The
     * result is true when findClearAngle gives -1, because the increment turns it into 0, and also
     * when it gives a squared distance under 32255.
     */
    private boolean hasFreeSpace() {
        int x = 43776;
        int y = squad.attacksUp ? 13056 : 94208;
        int defense;
        if ((defense = findClearAngle(x, y, squad.defaultHeading, 28, posX, posY)) < 32256) ++defense;
        boolean focus;
        if (defense < 32256) focus = true; else  focus = false;
        return focus;
    }

    // Squared distance to (x, y) from (fromX, fromY) if its direction lies within span of angle, else -1.
    private int findClearAngle(int x, int y, int angle, int span, int fromX, int fromY) {
        if (!isAngleClear(MathTables.angleOf(x - fromX, y - fromY) - angle, span)) return -1;
        return MathTables.distanceSquared(x - fromX, y - fromY);
    }

    // True when the angle (wrapped to 0–255) lies within span of zero.
    private boolean isAngleClear(int angle, int span) {
        int a;
        // Example with span 32: 240 is at least 224 and counts as clear; 40 lies between 33 and
        // 223 and does not. The bounds span and 256 - span both count as clear.
        if ((a = angle & 0xFF) < 256 - span) { if (a > span) return false; }
        return true;
    }

    public final void updateMovement() {
        // States 12 and 14 carry the ball: they skip every decision below and only place the ball
        // ahead through moveSprite.
        if (state != 12 && state != 14) {
            // Everyone else waits while the rival's current fighter is carrying in state 12 or 14.
            if (rivals.slotIndex != -1 && (rivals.slots[rivals.slotIndex].state == 14 || rivals.slots[rivals.slotIndex].state == 12)) return;
            // While Match.settleTimer runs, the fighter heads for Match.targetX/Y. Within 6400 (80
            // squared) it snaps there and takes the ball; otherwise it refreshes the timer to 10
            // and keeps running at mode-8 speed.
            if (Match.settleTimer > 0) {
                int dx = Match.targetX - posX;
                int dy = Match.targetY - posY;
                if (MathTables.distanceSquared(dx, dy) <= 6400) {
                    posX = Match.targetX;
                    posY = Match.targetY;
                    chooseSpeed(0);
                    settle();
                    return;
                }
                Match.settleTimer = 10;
                setHeading(MathTables.angleOf(dx, dy));
                chooseSpeed(8);
                return;
            }
            // Control decisions happen only in phase 5 or when the fighter is in state 0.
            if (Match.phaseState == 5 || state == 0) {
                if (isMoving()) {
                    // 36864 is 192 squared. A fighter in state 1, 12 or 14 this close to the ball
                    // in phase 5 drops the squad focus and waits for at least 5 windup ticks.
                    if (targetDist <= 36864 && Match.phaseState == 5) {
                        squad.setFocus(-1, false);
                        if (Match.windupTicks < 5) return;
                        // A loose ball is taken only if its height suits retries. Taking it in
                        // state 11 advances the fighter to 12, the carrying state.
                        if (!rivals.moving && !squad.moving) {
                            if (retries >= 1 && Ball.height < 1280) return;
                            if (retries == 0 && Ball.height > 1536) return;
                            squad.setFocus(slot, false);
                            settle();
                            if (state == 11) state = 12;
                            return;
                        }
                        // While a squad has the ball, a fighter with no retries left contests it
                        // through tryRetreat; one with retries does nothing.
                        if (retries >= 1) return;
                        tryRetreat();
                    }
                    return;
                }
                if (!squad.moving) {
                    // The reach radius is 112 units (12544), or 64 units (4096) for a computer squad
                    // whose rival has a focus.
                    int limit = 12544;
                    if (squad.focusSlot != -1 && !squad.isComputer) limit = 12544;
                    if (rivals.focusSlot != -1 && squad.isComputer) limit = 4096;
                    // Inside reach with no move delay the fighter tries a tackle. With a delay it
                    // backs off if the rivals have the ball, and otherwise waits for the ball.
                    if (targetDist <= limit) {
                        if (moveDelay == 0) {
                            tryStartAttack();
                        } else if (rivals.moving) {
                            startCooldown(10, false);
                        } else if (!rivals.moving) waitNearby();
                             else moveToTarget();
                    } else {
                        // Out of reach it keeps chasing its target position.
                        moveToTarget();
                    }
                    return;
                }
                // For the squad in possession: a moving fighter within 48 units (2304) of the ball
                // takes it through settle. A computer fighter may first turn to a new heading.
                if (speed != 0 && targetDist <= 2304) {
                    if (squad.isComputer) {
                        boolean outside = isOutsideArena();
                        // Both branches test the same band. A heading strictly between
                        // defaultHeading - 159 and defaultHeading - 97, wrapped, counts as
                        // outside. With defaultHeading 0 the band is 98–158, so facing 128
                        // (backwards) counts.
                        if (squad.attacksUp) { if (heading > (squad.defaultHeading -128-31 & 255) && heading < (squad.defaultHeading -128+31 & 255)) outside = true; } else
                        if (heading > (squad.defaultHeading -128-31 & 255) && heading < (squad.defaultHeading -128+31 & 255)) outside = true;
                        int angle;
                        // A computer fighter re-picks its heading only after the squad.state deadline
                        // or when outside, and only when evaluateThreat's probe reports no threat.
                        if ((squad.state <= Match.tickCount || outside) && evaluateThreat(true) == 0 && ((angle = findNearestAngle(heading)) != -1 || outside)) {
                            if (outside) {
                                // Outside the arena, with no rival within 32 of defaultHeading, it
                                // turns to defaultHeading. Otherwise, after the deadline, it uses
                                // the nearest-candidate rule with -heading, and a heading of 0
                                // gives 0, which takes the random-candidate branch instead. Before
                                // the deadline it keeps the findNearestAngle result.
                                if (findNearestAngle(squad.defaultHeading) == -1) angle = squad.defaultHeading; else
                                if (squad.state <= Match.tickCount) angle = pickTargetAngle(-heading, squad.defaultHeading);
                            } else {
                                angle = pickTargetAngle(256, squad.defaultHeading);
                            }
                            if (angle != heading) {
                                setHeading(angle);
                                // Sets the next deadline 4 - pairSeeds ticks ahead, so a computer
                                // fighter turns again only after that many ticks.
                                squad.state = (short)(Match.tickCount + (4 - TournamentScreen.pairSeeds[squad.groupId]));
                            }
                        }
                    }
                    // Reached by computer and player fighters alike once near the ball.
                    settle();
                }
            }
            return;
        }
        moveSprite();
    }

    private void waitNearby() {
        int limit = 0;
        // The squad's focus fighter takes the ball at once. Others take it only when it is at most
        // 1536 high or resting.
        if (squad.focusSlot == slot) {
            settle();
            return;
        }
        if (Ball.height <= 1536 || Ball.isResting()) settle();
    }

    /**
     * Moves the ball one dirOffsets step in a random direction and turns rival fighter index to
     * match; dir*32 is the heading of that slot, so slot 6 gives 192. Squads attacking up wrap dir
     * with &7, so -1 becomes 7.
     */
    private void pickWanderDirection(int index) {
        int dir = engine.nextRandom(3);
        if (squad.attacksUp) {
            dir--;
            dir &= 7;
        }
        else  dir+=3;
        // Near the left edge, x below 20736, directions 5–7 become 2 (East). Near the right edge,
        // above 66560, directions 1–3 become 6 (West), so the ball is not pushed past the edge.
        if (Ball.posX < 20736)  switch (dir) { case 7: case 6: case 5: dir=2; } else
        if (Ball.posX > 66560)  switch (dir) { case 1: case 2: case 3: dir=6; }
        Ball.setPosition(dirOffsets[dir][0] + Ball.posX,
                         dirOffsets[dir][1] + Ball.posY, 0);
        // An index of -1 moves the ball without turning any rival.
        if (index==-1) return;
        rivals.slots[index].setHeading(dir*32);
    }

    /**
     * Same pattern as pickWanderDirection with a wider random spread: squads attacking up shift it
     * by +2, others by -2 wrapped to 0–7.
     */
    private void pickEvadeDirection(int index) {
        int dir = engine.nextRandom(5);
        if (squad.attacksUp) dir+=2;
        else { dir-=2; dir&= 7; }
        // Same edge rule as in pickWanderDirection.
        if (Ball.posX < 20736)  switch (dir) { case 7: case 6: case 5: dir=2; } else
        if (Ball.posX > 66560)  switch (dir) { case 1: case 2: case 3: dir=6; }
        Ball.setPosition(dirOffsets[dir][0] + Ball.posX,
                         dirOffsets[dir][1] + Ball.posY, 0);
        if (index==-1) return;
        rivals.slots[index].setHeading(dir*32);
    }

    /**
     * A tackle needs a rival current fighter that holds the ball in a state below 11, and this
     * fighter's own moveDelay at 0. squad.slotIndex must not be -1 when a branch below reaches
     * squad.slots[squad.slotIndex].
     */
    private boolean tryStartAttack() {
        int cooldownSurvey = 0;
        if (rivals.slotIndex != -1) {
            if (rivals.moving && moveDelay == 0 && rivals.slots[rivals.slotIndex].state < 11) {
                // The player's squad tackles only with lockHeading set; computer squads always
                // try.
                if (!squad.isComputer && SquadController.lockHeading != -1 || squad.isComputer) {
                    int diceRoll;
                    // Roll: nextRandom(14) - 7 plus this fighter's digit1000 minus the rival's
                    // digit100. Example: a roll of 9 gives 2, plus 5 minus 4 gives 3, which wins.
                    // On a win the rival drops the ball in state 3 for 10 ticks, the ball jumps
                    // away, and the squad's current fighter is held in state 3 for 5.
                    if ((diceRoll = engine.nextRandom(14) - 7 + TournamentScreen.digit1000[squad.groupId][slot] - TournamentScreen.digit100[rivals.groupId][rivals.slotIndex]) > 0) {
                        if (rivals.moving) {
                            rivals.slots[rivals.slotIndex].state = 3;
                            int target = rivals.slotIndex;
                            rivals.slots[rivals.slotIndex].stateTimer = 10;
                            rivals.slots[rivals.slotIndex].pickEvadeDirection(target);
                            rivals.slots[rivals.slotIndex].startCooldown(10, true);
                            squad.slots[squad.slotIndex].state = 3;
                            squad.slots[squad.slotIndex].stateTimer = 5;
                            squad.slots[squad.slotIndex].startCooldown(5, true);
                            return false;
                        }
                        return false;
                    }
                    // A lost roll holds the squad's current fighter in state 3 with a 5-tick
                    // cooldown.
                    squad.slots[squad.slotIndex].state = 3;
                    squad.slots[squad.slotIndex].stateTimer = 5;
                    squad.slots[squad.slotIndex].startCooldown(5, true);
                    return true;
                }
                // Player's squad without lockHeading: the same 5-tick hold, with no roll.
                squad.slots[squad.slotIndex].state = 3;
                squad.slots[squad.slotIndex].stateTimer = 5;
                squad.slots[squad.slotIndex].startCooldown(5, true);
                return true;
            }
            if (!rivals.moving) waitNearby();
        } else if (!rivals.moving || !Match.ready) {
            waitNearby();
        }
        return false;
    }

    private boolean tryRetreat() {
        // rivals.slotIndex is used as an index here before any -1 test, so the rivals must have a
        // current fighter whenever they are moving.
        if (rivals.moving && moveDelay == 0 && rivals.slots[rivals.slotIndex].state < 11) {
            int diceRoll = engine.nextRandom(15) - 7;
            diceRoll = diceRoll + TournamentScreen.digit1000[squad.groupId][slot] - TournamentScreen.digit100[rivals.groupId][rivals.slotIndex];
            // A roll of 1 or less fails: this fighter is stunned in state 2 for 10 ticks.
            if (diceRoll <= 1) {
                chooseSpeed(0);
                state = 2;
                startCooldown(10, false);
                stateTimer = 10;
                return false;
            }
            int bounce;
            int diff = TournamentScreen.digit100000[squad.groupId][slot] - (TournamentScreen.digit100[rivals.groupId][rivals.slotIndex] + 1);
            int limit = engine.nextRandom(6);
            // diff compares this fighter's digit100000 with the rival's digit100 + 1. If |diff| is
            // within limit, or diff is 0, the bounce is 0. A larger positive diff gives 1, but 0
            // if the previous bounce was 1. A larger negative diff gives 2. Example: diff 4, limit
            // 2, sparkCount 0 gives 1.
            bounce = (diff != 0 && (diff < -limit || diff > limit)) ? (diff > limit ? (Match.sparkCount == 1 ? 0:1): 2) : 0;
            // Storing the bounce in Match.sparkCount means a bounce of 1 is never repeated on the
            // next contest.
            Match.sparkCount = bounce;
            if (rivals.slotIndex != -1 && (rivals.moving)) {
                rivals.slots[rivals.slotIndex].state = 3;
                rivals.slots[rivals.slotIndex].stateTimer = 20;
                rivals.slots[rivals.slotIndex].chooseSpeed(0);
                int j = rivals.slotIndex;
                rivals.slots[rivals.slotIndex].startCooldown(20, false);
                Ball.reset();
                int targetY = Ball.posY;
                // 0 knocks the ball away, 1 moves it a step and starts a scrum for this squad, and
                // 2 has the partner squad kick toward the clamped target.
                switch (bounce) {
                case 0: rivals.slots[j].pickEvadeDirection(j); break;
                case 1: rivals.slots[j].pickWanderDirection(j); Match.startScrum(squad.groupId, Ball.posX, Ball.posY, 35); break;
                // Keeps the kick target at y 32256 or more for a partner attacking up, or at most
                // 75008 otherwise, with a random offset in steps of 256.
                case 2: if (squad.partner.attacksUp) { if (Ball.posY < 32256) targetY = (32256+(engine.nextRandom(15)<<8)); } else if (Ball.posY > 75008) targetY = (75008-(engine.nextRandom(15)<<8));
                        rivals.slots[j].pickEvadeDirection(j); Match.startKick(squad.partner.groupId, Ball.posX, targetY, false, 31); break;
                }
                // The winner is also held in state 3 for 10 ticks with a cooldown.
                stateTimer = 10;
                state = 3;
                startCooldown(10, false);
            }
            return true;
        }
        return false;
    }

    private boolean isOutsideArena() {
        // This inner box is smaller than the field bounds used in steerAlongTable.
        if (posX < 22272 || posX > 65024 || posY < 26330 || posY > 80934) return true;
        return false;
    }

    /**
     * Chooses a heading from regionHeadings using the fighter's 5 x 7 grid cell. An angle of 256 asks
     * for a random candidate. A negative angle picks the candidate with the smallest (0 - d) &
     * 0xFF. Any other value falls back to the fallback heading outside the grid or for a computer
     * squad under threat.
     */
    private int pickTargetAngle(int angle, int fallback) {
        // Computer squads under threat skip the grid and get the fallback.
        if (!squad.isComputer || evaluateThreat(true)==0) {
            // Cells are 10752 wide and 10970 tall from (16896, 3840). Example: (30000, 50000)
            // gives cellX 1 and cellY 4, so cell 21. Integer division truncates toward zero, so a
            // position just below 16896 still lands in column 0.
            int cellX = (posX - 16896) / 10752;
            int cellY = (posY - 3840)  / 10970;
            boolean outside = isOutsideArena();
            int dodge = 0;
            if (cellX < 5 && cellY < 7 && cellX >= 0 && cellY >= 0) {
                int cell = cellY * 5 + cellX;
                byte region;
                // regionBytes holds four blocks of 35: attacking-up inner, attacking-up outer
                // (+35), other inner (+70) and other outer (+105). Each byte must be 0–19 to
                // index regionHeadings.
                if (squad.attacksUp) region = (outside) ? Match.regionBytes[35+cell]: Match.regionBytes[cell];
                      else region = (outside) ? Match.regionBytes[105+cell]: Match.regionBytes[70+cell];
                if (angle == 256) {
                    int r = engine.nextRandom(4);
                    return regionHeadings[region][r];
                }
                if (angle < 0) {
                    // base is 0, so ad is (0 - d) & 0xFF: 0 ranks first, then the largest heading.
                    // Example row {128, 128, 96, 160} gives ad 128, 128, 160, 96, so 160 wins. The
                    // strict < keeps the first of any tie.
                    int base = angle - angle;
                    int od = -1;
                    int or = 300;
                    for (int j=0; j<4; j++) {
                        int r = j;
                        int d = regionHeadings[region][r];
                        int ad;
                        if ((ad=base-d&0xFF) < or) { od = d; or = ad; }
                    }
                    return (od == -1) ? fallback: od;
                }
                // Column 0 of permutation rows 0–3 is 0–3, so this picks one random candidate. A
                // candidate within 32 of angle is used as is; otherwise maxAngleDiff derives a
                // heading. Example: candidate 128 and angle 0 give 160.
                int r = engine.nextRandom(4);
                int p = permutations[r][0];
                int candidate = regionHeadings[region][p];
                if (isAngleClear(angle-candidate, 32)) return candidate;
                return maxAngleDiff(candidate, -angle+32&0xFF, -angle-32&0xFF);
            }
        }
        return fallback;
    }

    /** Per-frame tick: counts down timers, runs the state handlers and moves the fighter. */
    public final void tick() {
        // The timers count down before the freeze check, so they keep running during a freeze.
        if (moveDelay > 0) --moveDelay;
        if (cooldown > 0) --cooldown;
        if (pauseTimer > 0)--pauseTimer;
        // States 0 and 6–9 have no handler; they change only through other methods.
        switch (state) {
        case 1: tickStateOne(); break;
        case 2:
        case 3:   case 4:    case 5: case 10: case 11: case 12:
        case 13:  case 14:
            tickTransition(); break;
        }
        // While the freeze runs the fighter neither animates nor moves, though the timers above
        // still counted down.
        if (Camera.freezeTime > 0) {
            return;
        }
        if (false == (speed != 0)) {
            animFrame = 0;
        }
        else {
            // Fast fighters, above 384, advance two frames per tick. Subtracting 6 wraps 5 + 2 = 7
            // to 1, keeping the frame in 0–5.
            int speedTmp = 1;
            if (speed > 384) ++speedTmp;
            animFrame += speedTmp;
            if (animFrame > 5) animFrame -= 5 + 1;
            // y uses the negated cosine, so heading 0 reduces y (North per the heading table) and
            // 128 increases it.
            posX += (speed * MathTables.sine(heading)) >> 8;
            posY += (speed * -MathTables.cosine(heading)) >> 8;
        }
    }

    /** Target acquisition: nearest of the current and predicted ball positions. */
    public final void updateTarget() {
        int tmpDx = Ball.posX - posX;
        int tmpDy = Ball.posY - posY;
        targetDist = MathTables.distanceSquared(tmpDx, tmpDy);
        targetAngle = (short)MathTables.angleOf(tmpDx, tmpDy);
        if (!Ball.isResting() && targetDist < 10240000) { // 3200 squared
            // The squad's current fighter in possession aims at predicted entry 1.
            if (squad.slotIndex == slot && squad.moving) {
                targetIndex = 1;
            } else {
                int tune = 0;
                int weight = 0;
                if (false == (squad.isComputer)) {
                    // tune is the skill-based weight from timingTable, which dotProduct combines
                    // with each squared distance.
                    tune = timingTable[2][TournamentScreen.digit10[squad.groupId][slot]];
                } else {
                    tune = timingTable[4][TournamentScreen.digit10[squad.groupId][slot]];
                }
                int  minWeight = 9999999;
                // -1 marks that no entry has been seen, so entry 0 always sets the first minimum.
                targetIndex   = -1;
                for (short s = 0; s < 3; ++s) {
                    weight = MathTables.dotProduct(MathTables.distanceSquared(Ball.predictedX[s]-posX, Ball.predictedY[s]-posY), tune);
                    // The lowest weighted distance wins, and <= lets a later entry win ties. Computer
                    // squads weight with row 4 and the player's squad with row 2.
                    if (targetIndex == -1) { minWeight = weight; targetIndex = s; } else if (weight <= minWeight) { minWeight = weight; targetIndex = s; }
                }
            }
            // targetIndex is 0–2 here, and targetRange and targetHeading now describe the chosen
            // predicted point.
            int dx = Ball.predictedX[targetIndex] - posX;
            int dy = Ball.predictedY[targetIndex] - posY;
            targetRange = MathTables.distanceSquared(dx, dy);
            targetHeading = (short)MathTables.angleOf(dx, dy);
        } else {
            // With a resting or distant ball the fighter aims at the ball itself, and think
            // anchors on predicted entry 0.
            targetIndex = 0;
            targetRange = targetDist;
            targetHeading = targetAngle;
        }
    }

    public final boolean isMoving() {
        // States 1, 12 and 14 move under their own timer or carry the ball. handleInput and
        // updateMovement treat them differently from standing states.
        if (state == 1 || state == 12 || state == 14) return true;
        return false;
    }

    public final boolean handleInput(int action, int force) {
        int holdHeading = heading;
        // For group 0 in a moving state, the heading stored at the start of the turn decides which
        // directionTable row applies.
        if (isMoving() && squad.groupId == 0) holdHeading = lastHeading;
        // Outside phase 5 only a fighter in state 0 accepts input. Frozen frames accept none.
        if (Match.phaseState != 5 && false == (state == 0)) {
            return false;
        }
        if (Camera.freezeTime > 0) {
            return false;
        }
        int dirFacing = 255;
        // Actions 1–4 select table columns 1, 3, 0 and 2. Any other action leaves dirFacing at
        // 255, meaning no direction.
        switch (action) {
        case 1: dirFacing = 1; break;
        case 2: dirFacing = 3; break;
        case 3: dirFacing = 0; break;
        case 4: dirFacing = 2; break;
        }
        int ang = 0;
        if (dirFacing != 255) {
            // Adding 16 before the shift rounds the heading to the nearest of 8 sectors: 250 gives
            // (266 & 255) >> 5 = 0, and 80 gives 3.
            int facing = (holdHeading+16 & 0xFF)>>5;
            ang = directionTable[facing][dirFacing];
            switch (Match.phaseState) {
            case 1: case 6: case 3:
            ang = directionTableAlt[facing][dirFacing]; break;
            // In phases 2 and 7 any direction key gives heading 64, or 192 when not shooting.
            case 2: case 7: ang = 1+64; if (!Match.shooting) ang = 1+192; break;
            }
        }
        if (ang == 0) dirFacing = 255;
        // A fighter already in a moving state does not turn. The key only sets squad.moveDelay to
        // |ang| - 1.
        if (isMoving()) {
            if (dirFacing != 255) {
                if (ang < 0) ang = -ang;
                squad.moveDelay   = ang-1;
            }
            return false;
        }
        // An action key (force 6–9) in phase 5, with no ball held and no squad focus, makes the
        // fighter lunge toward its target.
        if (!squad.moving && Match.phaseState == 5 && (force == 6 || force == 7 || !squad.moving && (force == 8 || force == 9)) && squad.focusSlot == -1) {
            SquadController.actionKey = -123456;
            int a;
            // a is the absolute wrapped gap from heading to targetHeading. Within 32 the fighter
            // faces the target directly. Otherwise it takes targetAngle ± 32, whichever is nearer.
            // Example: heading 0 and targetAngle 100 give 132 (gap 124) and 68 (gap 68), so 68.
            if ((a = targetHeading-heading&0xFF) > 128) { a = 256-a; }
            int newHeading;
            if (a > 32) {
                int b;
                if ((b = (newHeading = targetAngle+32&0xFF)-heading&0xFF) > 128) { b = 256-b; }
                int left;
                int c;
                if ((c = (left = targetAngle-32&0xFF)-heading&0xFF) > 128) { c = 256-c; }
                if (b > c) newHeading = left;
            } else {
                newHeading = targetHeading;
            }
            lastHeading = heading;
            setHeading(newHeading);
            // State 1 with timer 7 starts at timerSpeeds[7] = 2304 and slows as tickStateOne
            // counts down.
            setState((short)1, (short)7);
            return true;
        }
        int risk = 0;
        int handler = 0;
        if (dirFacing != 255) {
            SquadController.dirKey = -123456;
            handler = ang;
            // Before play is ready a direction key only turns the fighter; moveSprite repositions
            // it behind the ball, and the idle count resets.
            if (Match.ready == false) { if (handler <0) { handler = -handler; } if (handler-1 != heading) { setHeading(handler-1); moveSprite(); Match.idleFrames = 0; } } else
            if (squad.moving) {
                if (handler <0) { handler = -handler; }
                // In possession, a change of heading re-places the ball through placeBall before
                // the turn.
                if (handler-1 != heading) Match.ball.placeBall(squad.groupId, posX, posY, handler-1, slot, 0);
                setHeading(handler-1);
                if (squad.moving) { moveSprite(); chooseSpeed(5); } else chooseSpeed(8);
            } else {
                if (handler <0) { handler = -handler; } setHeading(handler-1);
            }
        }
        boolean boost = false;
        // An action while carrying near an end band runs checkThreat first. Results -2 and -1 lead
        // to state 14 and 1 to state 12. For 2, force 8/9 sets state 11 directly and 6/7 goes to
        // state 12; force 8/9 with -2 sets state 13 directly. Each then gets stateTimer 7.
        if (squad.moving && (force==6||force==7||force==8||force==9) && (risk = checkThreat(state)) != 0) {
            switch (risk) {
            case -2: if (force != 6 && force != 7) { state = 13; break; } setState((short)14, (short)7); break;
            case -1: setState((short)14, (short)7); break;
            case 1:  setState((short)12, (short)7); break;
            case 2:  if (force != 6 && force != 7) { if (squad.moving) state = 11; break; } if (squad.moving) setState((short)12, (short)7); break;
            }
            stateTimer = 7;
            SquadController.actionKey = -123456;
            return true;
        }
        if ((force == 6 || force==7) && squad.moving) {
            Match.idleFrames = 0;
            // A shot needs heading at most 65 or at least 191 for a squad attacking up, or 64–192
            // otherwise. Any other heading falls through to findAlly as a pass.
            if (squad.attacksUp && (heading <= 65 || heading >=  191) || !squad.attacksUp && (heading > 63 && heading < 193)) {
                int speedTmp = 19200;
                // The shot speed is 19200, or in phases 1, 3, 4 and 6 it is 23040 plus digit1 * 3
                // << 8. Example: digit1 2 gives 23040 + 1536 = 24576.
                if (Match.phaseState == 1 || Match.phaseState == 3 || Match.phaseState == 6 || Match.phaseState == 4) speedTmp = 23040 + ((TournamentScreen.digit1[squad.groupId][slot]*3)<<8);
                Match.ball.launchGuided(squad.groupId, heading, slot, 9+engine.nextRandom(2), false, squad.isComputer, speedTmp, 10);
                startCooldown(10, true);
            } else {
                // A heading outside the shooting arc turns the shot key into a pass through
                // findAlly.
                boost = true;
            }
            SquadController.actionKey = -123456;
            if (!boost) return true;
        }
        // Precedence makes this (not 8, not 9 and no boost) or no possession. Only pass keys 8/9,
        // or a shot turned into a pass, go on.
        if (force != 8 && force != 9 && !boost || !squad.moving) {
            return false;
        }
        Match.idleFrames = 0;
        // Phases 1, 3 and 6 skip the pass, but the key is still consumed.
        if (Match.phaseState != 6 && Match.phaseState != 1 && Match.phaseState != 3) findAlly(false, boost, heading, -1);
        SquadController.actionKey = -123456;
        return true;
    }

    /**
     * The index pair is (flagType - n/2) * 2, where n is the slot of kickAngle: flagType 7 with
     * n 6 gives entries 8 and 9. flagType - n/2 must stay 0–7 to remain inside the 16-entry
     * tables.
     */
    public static final void steerKick(int key) {
        int flagType = -1;
        switch (key) {
        case 1:flagType= 7; break;
        case 2:flagType= 5;  break;
        case 3:flagType= 4; break;
        case 4:flagType= 6; break;
        }
        if (flagType != -1) {
            // n is the heading slot 0–7 of Match.kickAngle. Example: key 1 (flagType 7) and n 2
            // give index 12, where the even table holds 0 and 3840.
            int n = MathTables.toSlot(Match.kickAngle);
            int i = (flagType - n / 2) * 2;
            int a = 0;
            int t = 0;
            if ((n&1) == 0) { a = shotOffsetsEven[i++]; t = shotOffsetsEven[i]; } else { a = shotOffsetsOdd[i++]; t = shotOffsetsOdd[i]; }
            // An a of 0 leaves curveOffset unchanged. With a 4 and curveTimer 6 it becomes 8.
            if (Match.curveTimer > 0 && a!=0) Match.curveOffset = a*Match.curveTimer / 3;
            // The boost doubles while boostTimer is above 7, that is, while 12 - boostTimer is
            // under 5.
            if (Match.boostTimer  > 0 && t!=0) { if ((12 - Match.boostTimer) <5) t*=2; Match.boostLevel = t; }
        }
    }

    /**
     * Squared distance to the squad's in-goal point; evaluateThreat treats 4096 or less as
     * holding.
     */
    private int distToGoal() { return MathTables.distanceSquared(squad.inGoalX - posX, squad.inGoalY - posY); }

    private int angleToGoal() { return MathTables.angleOf(squad.inGoalX - posX, squad.inGoalY - posY); }

    private void maybeIdleTurn() {
        int chance = 0;
        // With the rivals in possession the chance comes from idleChances by pairSeeds (seed 2
        // gives 45); otherwise it is 33. The fighter lunges toward its target when the roll
        // exceeds the chance.
        if (rivals.moving) chance = idleChances[TournamentScreen.pairSeeds[squad.groupId]]; else chance = 33;
        if (engine.nextRandom(100) > chance) {
            setHeading(targetHeading);
            setState((short)1, (short)7);
        }
    }

    // Index of the idle rival nearest to its target, or -1.
    final int findNearestFree() {
        // Only rivals with targetRange under 103680 count. The strict < keeps the lowest slot
        // among ties.
        int dist = 103680; int index = -1;
        for (int i = 0; i < 7; ++i) { if (rivals.slots[i].state == 0 && rivals.slots[i].targetRange < dist) { dist = rivals.slots[i].targetRange; index = i; } }
        return index;
    }

    /**
     * True only when every partner fighter has a larger x than this one (partner attacking up) or a
     * smaller x (otherwise).
     */
    private boolean isRearSafe() {
        for (int i = 0; i < 7; ++i) {
            // A single partner fighter level with or behind this one on x makes the rear unsafe.
            if (squad.partner.attacksUp) { if (squad.partner.slots[i].posX <= posX) return false; } else { if (squad.partner.slots[i].posX >= posX) return false; }
        }
        return true;
    }

    /**
     * Applies only in state 0 with the ball in the end bands (y > 89600 or y < 17664) and x inside
     * 16896–70400. Returns 0 while the ball is within 15360–91904 and the fighter faces away from
     * that band. Otherwise it returns ±1, or ±2 once the ball is past 92672 or 14592; the result
     * is positive for y < 17664 on a squad attacking up and for y > 89600 otherwise.
     */
    public final int checkThreat(short currentState) {
        if (currentState == 0 && (Ball.posY > 89600 || Ball.posY < 17664) && Ball.posX > 16896 && Ball.posX < 70400) {
            if (Ball.posY <= 91904 && Ball.posY >= 15360) {
                if (squad.attacksUp) {
                    if (Ball.posY < 17664) {
                        if (heading > 60 && heading < 196) return 0;
                    } else if (heading < 68 || heading > 188) {
                        return 0;
                    }
                } else if (Ball.posY > 89600) {
                    if (heading < 68 || heading > 188) return 0;
                } else if (heading > 60 && heading < 196) {
                    return 0;
                }
            }
            // Example: not attacking up with ball y 93000 gives p 2, and y above 89600 makes the
            // result +2.
            int p = 1;
            if (Ball.posY > 92672 || Ball.posY < 14592) p = 2;
            if (squad.attacksUp) { if (Ball.posY < 17664) return p; return -p; }
            if (Ball.posY > 89600) return p;
            return -p;
        }
        return 0;
    }

    /**
     * Same end-band test as checkThreat, but danger becomes 2 outside 15360–91904. With probeOnly
     * the method returns 0, 1 or 2 and changes nothing; otherwise it may set state 11 or 13 with
     * timer 7, or turn toward the goal and return 3.
     */
    public final int evaluateThreat(boolean probeOnly) {
        if (state == 0 && (Ball.posY > 89600 || Ball.posY < 17664) && Ball.posX > 16896 && Ball.posX < 70400) {
            int danger = 1;
            if (Ball.posY > 91904 || Ball.posY < 15360) danger = 2;
            if (probeOnly) return danger;
            int bias = 0;
            // hold is true within 64 units of the in-goal point.
            boolean hold = distToGoal() <= 4096; // 64 squared
            int corner;
            // With no idle rival near its target and not holding, the fighter turns to the goal
            // point.
            if ((corner = findNearestFree()) == -1 && !hold) {
                setHeading(angleToGoal());
                return 3;
            }
            // Ball inside y 12800–94464: state 11 at the squad's own threatening end, 13 at the
            // other, returning 1 so the caller moves to 12 or 14.
            if (Ball.posY <= 94464 && Ball.posY >= 12800 && !hold) {
                if (squad.attacksUp) {
                    if (Ball.posY < 17664) state = 11; else state = 13;
                } else if (Ball.posY > 89600) {
                    state = 11;
                } else {
                    state = 13;
                }
                stateTimer = 7;
                return 1;
            }
            if (squad.attacksUp) {
                if (Ball.posY < 17664) {
                    // When hold is true, corner may be -1, but the short-circuit on !hold keeps
                    // rivals.slots[-1] from being read.
                    if (!hold && rivals.slots[corner].targetRange <= 36864) { setHeading(angleToGoal()); return 3; }
                    state = 11; stateTimer = 7; return danger;
                }
                state = 13;
            } else {
                if (Ball.posY > 89600) {
                    if (!hold && rivals.slots[corner].targetRange <= 36864) { setHeading(angleToGoal()); return 3; }
                    state = 11; stateTimer = 7; return danger;
                }
                state = 13;
            }
            stateTimer = 7;
            return danger;
        }
        return 0;
    }

    public final void updateAttackState() {
        if (Match.phaseState != 5 && state != 0) {
            return;
        }
        if (Camera.freezeTime > 0) {
            return;
        }
        // Before play is ready, squad.idleTicks drives the restart. At 10 the heading is stored in
        // Match.lastScore, at 22 or more the ball is played, and from 1 to 19 the fighter sweeps
        // its heading.
        if (!Match.ready) {
            if (squad.idleTicks == 10) Match.lastScore = heading;
            if (squad.idleTicks >= 22) {
                Match.idleFrames   = 0;
                if (Match.phaseState == 3
                ||  Match.phaseState == 6
                ||  Match.phaseState == 4
                ||  Match.phaseState == 1) {
                    // A phase-4 restart in the fighter's own zone (classifyZone equals the group)
                    // aims toward the side edge with a random offset. Other listed cases send a
                    // drop with power 26880 and spin 5120.
                    int r = Camera.classifyZone(posY);
                    if (Match.phaseState == 4 && r == squad.groupId) { chooseAttackAngle(false, posX, posY, true); return; }
                    if (r == 2 || r == squad.groupId || Match.isConversion() || Match.phaseState == 1 || Match.phaseState == 4) { sendAttack(Match.heading, 9, false, 26880, 5120); return; }
                }
                // The fallback restart is a guided shot of power 90, which sendShot shifts to
                // 23040.
                sendShot(Match.heading, 9, false, 90);
                return;
            }
            if (squad.idleTicks > 0 && squad.idleTicks < 20) {
                // Example: currentAngle 64, turnRate 512 and idleTicks 4 give 64 + (2048 >> 8) =
                // 72.
                int k = Match.currentAngle+((Match.turnRate*squad.idleTicks)>>8);
                setHeading(k);
                moveSprite();
                return;
            }
            // At 20 or 21 ticks, an unconsumed key is taken and the countdown is pulled back,
            // never below 20. This holds the restart until the key is handled.
            if (squad.idleTicks >= 20 && SquadController.actionKey != -123456) {
                SquadController.actionKey = -123456;
                squad.idleTicks -= (engine.nextRandom(5) + 1);
                if (squad.idleTicks < 21) squad.idleTicks = 20;
            }
            return;
        }
        int attackDot = 0;
        if (!squad.moving) {
            // Without the ball, the shared patrolTimer decides when a fighter may react. When it
            // runs out it is refilled, and a fighter in state 0 near enough to its target, while
            // the rivals hold the ball, may lunge.
            if (--patrolTimer < 0) {
                resetPatrol();
                // digit1000 must be 0–7 so the timingTable row 9 column stays in range.
                int t = 7-TournamentScreen.digit1000[squad.groupId][slot];
                int maxDist = timingTable[9][t];
                if (state == 0 && targetRange <= maxDist && rivals.moving) {
                    maybeIdleTurn();
                    return;
                }
                return;
            }
            return;
        }
        switch (evaluateThreat(false)) {
        // A result of 1 means evaluateThreat set state 11 or 13. Incrementing gives 12 or 14, and
        // setState restarts the 7-tick timer with a speed.
        case 1: ++state; setState(state, (short)7); return;
        case 2: return;
        case 3: return;
        default:
            if (state != 11 && state != 13 && state != 12 && state != 14) {
                // Only a fighter with a partner fighter beside or behind it looks for a play. The
                // rest only drain reloadTimer.
                if (!isRearSafe()) {
                    // findOpenHeading returns the first rival by slot within 240 units (57600)
                    // inside ±32 of the heading.
                    if ((attackDot=findOpenHeading(heading)) != -1) {
                        // With no rival within 480 units (230400) inside ±32 of defaultHeading,
                        // the fighter turns to defaultHeading and runs on.
                        if (findNearestAngle(squad.defaultHeading) == -1) { setHeading(squad.defaultHeading); return; }
                        // Unless the roll is 0, it tries a pass along the heading, then 32 to one
                        // side, then 32 to the other, turning before the linked launch.
                        if (engine.nextRandom(5) != 0) {
                            if (findAlly(true, false, heading, attackDot) != -1) { launchLinkedAttack(); return; }
                            if (findAlly(true, false, (short)(heading+32&0xFF), attackDot) != -1) { setHeading(heading+32&0xFF); launchLinkedAttack(); return; }
                            if (findAlly(true, false, (short)(heading-32&0xFF), attackDot) != -1) { setHeading(heading-32&0xFF); launchLinkedAttack(); return; }
                        }
                        boolean set;
                        // With free space, reloadTimer counts down, and on reaching 0 it is
                        // refilled to 50 and a drop is sent toward Match.pickAngle with power 105.
                        if (set=hasFreeSpace()) {
                            int c1 = Match.pickAngle(posX, posY, squad.groupId, slot);
                            --reloadTimer;
                            if (reloadTimer <= 0) { resetReload(); sendAttack(c1, 6, false, 105, 5120); return; }
                        }
                        if (engine.nextRandom(5) == 0 && !set) {
                            resetReload(); chooseAttackAngle(false, posX, posY, false);
                            return;
                        }
                    }
                    // On this path the shared reloadTimer is decremented again here and once more
                    // below.
                    --reloadTimer;
                }
                --reloadTimer;
                return;
            }
            return;
        }
    }

    /**
     * Aims at x 16896 or 70400, on whichever side of x 43776 the fighter stands, at y 32256
     * (attacking up) or 75008 (others), with a random offset. Returns -1 and uses Match.heading
     * when y is at most 42240 (attacking up) or at least 65024 (others). dryRun only computes the
     * angle.
     */
    public final int chooseAttackAngle(boolean dryRun, int x, int y, boolean randomize) {
        int power = 26880;
        int spread = 5120;
        if (randomize) {
            int k = GameEngine.getInstance().nextRandom(45);
            // Example: k 10 and digit1 2 give spread 5120 + 1700 = 6800 and power ((10 + 6) << 8)
            // + 26880 = 30976.
            spread = 5120 + k*170;
            power = ((k + TournamentScreen.digit1[squad.groupId][slot]*3) << 8) + 26880;
        }
        int angle;
        if (squad.attacksUp) {
            if (y > 42240) {
                if (x < 43776) {
                    // - binds tighter than &, so the random shift is taken before wrapping to
                    // 0–255. The left side aims a little anticlockwise, and the right side adds
                    // the shift.
                    angle = MathTables.angleOf(16896-x, 32256-y) - engine.nextRandom(11) & 0xFF;
                    if (!dryRun) sendAttack(angle, 6, false, power, spread);
                    return angle;
                }
                angle = MathTables.angleOf(70400-x, 32256-y) + engine.nextRandom(11) & 0xFF;
                if (!dryRun) sendAttack(angle, 6, false, power, spread);
                return angle;
            }
            if (!dryRun) sendAttack(Match.heading, 6, false, power, spread);
            return -1;
        }
        if (y < 65024) {
            if (x < 43776) {
                angle = MathTables.angleOf(16896-x, 75008-y) - engine.nextRandom(11) & 0xFF;
                if (!dryRun) sendAttack(angle, 6, false, power, spread);
                return angle;
            }
            angle = MathTables.angleOf(70400-x, 75008-y) + engine.nextRandom(11) & 0xFF;
            if (!dryRun) sendAttack(angle, 6, false, power, spread);
            return angle;
        }
        if (!dryRun) sendAttack(Match.heading, 6, false, power, spread);
        return -1;
    }

    private void prepareAttack() {
        // In phase 2 the kicker shows its kicking pose, state 4, for 2 ticks before tickTransition
        // returns it to 0.
        if (Match.phaseState == 2) { state = 4; stateTimer = 2; }
    }

    private void sendAttack(int angle, int size, boolean charged, int power, int spin) {
        prepareAttack();
        // launchDrop receives spin and power unchanged, and the 10-tick cooldown keeps the kicker
        // out of findAlly for that time.
        Match.ball.launchDrop(squad.groupId, angle, slot, charged, squad.isComputer, power, spin);startCooldown(10, true);
    }

    private void sendShot(int angle, int size, boolean charged, int power) {
        prepareAttack();
        // power is shifted left by 8 here, so 90 becomes 23040, and size gets a random increase
        // from nextRandom(2).
        Match.ball.launchGuided(squad.groupId, angle, slot, size+engine.nextRandom(2), charged, squad.isComputer, power<<8, 10);startCooldown(10, true);
    }

    // Passes to the squad's chosen next slot, or shoots straight ahead when there is none.
    private void launchLinkedAttack() {
        prepareAttack();
        int target = squad.nextSlot;
        int phase = squad.phase;
        int sqrtIdx = 0;
        // startCooldown clears the focus if this fighter holds it, so the receiver's focus must be
        // set after this call.
        startCooldown(5, true);
        if (target != -1) {
            squad.setFocus(target, true);
            sqrtIdx = MathTables.sqrtIndex(squad.slots[target].targetDist >> 8);
            Match.ball.launch(squad.groupId, phase, slot, squad.isComputer, -1, sqrtIdx, 7);
            return;
        }
        // The second startCooldown replaces the 5-tick cooldown with 2.
        Match.ball.launchGuided(squad.groupId, heading, slot, 9+engine.nextRandom(2), false, squad.isComputer, 7680, 5);startCooldown(2, true);
    }

    /**
     * Returns -1 when the squad has no current fighter. Returns span*span << 8 unchanged when this
     * fighter is that current fighter. Otherwise it returns the current fighter's squared distance
     * when it has no cooldown, lies within 32 of angle and is inside that limit, else -1. Example:
     * span 30 gives 230400.
     */
    private int findFreeTarget(int angle, int span) {
        int skipIndex = -1;
        int limit = span*span<<8;
        if (squad.slotIndex == -1) return -1;
        int index;
        if ((index=squad.slotIndex) != slot) {
            if (squad.slots[index].cooldown == 0) {
                int dx = squad.slots[index].posX - posX;
                int dy = squad.slots[index].posY - posY;
                if (isAngleClear(MathTables.angleOf(dx, dy) - angle, 32)){
                    int d = MathTables.distanceSquared(dx, dy);
                    if (limit == -1 || d < limit) { skipIndex = index; limit = d; }
                }
            }
            if (skipIndex==-1) return -1;
        }
        return limit;
    }

    private int findOpenHeading(int angle) {
        for (int j = 0; j < 7; ++j) { int dx = rivals.slots[j].posX - posX; int dy = rivals.slots[j].posY - posY; int d = MathTables.distanceSquared(dx, dy); int k = MathTables.angleOf(dx, dy); if (isAngleClear(k - angle, 32) && d < 57600) { return k; } }
        return (-1);
    }

    private int findNearestAngle(int angle) {
        int bestIndex = -1; int bestD = 230400; int d;
        // Picks the nearest rival inside ±32 of angle and within 480 units (230400), and returns
        // the heading toward it rather than its index.
        for (int i = 0; i < 7; ++i) { int dx = rivals.slots[i].posX - posX; int dy = rivals.slots[i].posY - posY; if (isAngleClear(MathTables.angleOf(dx, dy) - angle, 32)) { d = MathTables.distanceSquared(dx, dy); if (bestD == -1 || d < bestD) { bestD = d; bestIndex = MathTables.angleOf(dx, dy); } } }
        return bestIndex;
    }

    public final void moveSprite() {
        // The ball is reset before each placement below.
        Ball.reset();
        switch (state) {
        case 12:
        case 14:
            // Carrying states 12 and 14 keep the ball one dirOffsets step ahead of the heading
            // slot.
            placeBallAhead();
            break;
        case 11:
        case 13:
            placeBallNear();
            break;
        default:
            if (Match.phaseState == 2) {
                // Phase 2 puts the ball at spawnOffsets row 0 for heading slot 2 and row 1 for
                // every other slot.
                int dir = MathTables.toSlot(heading);
                Ball.setPosition(spawnOffsets[dir==2?0:1][0] + posX, spawnOffsets[dir==2?0:1][1] + posY, 0);
            } else if (Match.phaseState != 2) {
                // In other phases the fighter is moved, not the ball. It stands 3 sine units
                // behind the ball, or 2 in x at slot 2 and 5 in both axes at slot 7.
                int sx=3; int sy=3;
                switch (MathTables.toSlot(heading)) { case 2: sx=2; break; case 7: sy=5; sx=5; break; }
                posX = Ball.posX + sx*MathTables.sine(heading+128&0xFF);
                posY = Ball.posY + sy*-MathTables.cosine(heading+128&0xFF);
            }
            break;
        }
    }

    private void setState(short newState, short timer) {
        // The player's squad counts each state change in squad.spin.
        if (!squad.isComputer) squad.spin++;
        // setTimer raises the timer to at least 1 before chooseSpeed(1) reads
        // timerSpeeds[stateTimer], so the timer must also be at most 7.
        retries = 0; state = newState; squad.moveDelay = -1; setTimer(timer);chooseSpeed(1);
    }

    private void tickStateOne() {
        // While stateTimer falls from 7, speed falls through timerSpeeds from 2304. At 0 the
        // fighter stops and recovers in state 2 for 10 ticks.
        stateTimer--;
        chooseSpeed(1);
        if (stateTimer <= 0) { chooseSpeed(0); state = 2; startCooldown(10, false); stateTimer = 10; }
    }

    private void tickTransition() {
        --stateTimer;
        // Enters the else-if branch only for state 11 or 12 at timer 6, one tick after setState(…,
        // 7). States 13 and 14 are checked at the same tick inside.
        if (state != 11 && state != 12 || stateTimer != 6) {
            if ((state == 13 || state == 14) && stateTimer == 6) {
                // A timer of 3 ends states 13 and 14 three ticks later.
                stateTimer = 3;
                if (Ball.posY <= 91904 && Ball.posY >= 15360) {
                    state = 0;
                    stateTimer = 0;
                } else {
                    // The kick target y is 32256, or 75008 for squads attacking up, at x 43776.
                    int t = 32256;
                    if (squad.attacksUp) t = 75008;
                    Ball.handleBounds(Ball.checkCollision());
                    if (Match.phaseState == 5) Match.startKick(squad.groupId, 43776, t, false, 29);
                }
            }
        } else if (Ball.posY <= 91904 && Ball.posY >= 15360) {
            state = 0;
            stateTimer = 0;
        } else {
            Ball.handleBounds(Ball.checkCollision());
            if (Match.phaseState == 5) Match.startConversion(squad.groupId, 32, 5, Ball.posX);
        }
        // States 2–5, 10 and the rest end in state 0 once their timer runs out.
        if (stateTimer <= 0) { state = 0; }
    }

    private void moveToTarget() {
        // Before play is ready the ball is pinned to the match target point.
        if (!Match.ready) Ball.setPosition(Match.targetX, Match.targetY, 0);
        // The pass receiver runs to Match.sideX/Y, the point stored by findAlly, and snaps there
        // within 80 units.
        if (squad.focusSlot == slot) {
            int dx = Match.sideX - posX;
            int dy = Match.sideY - posY;
            if (MathTables.distanceSquared(dx, dy) <= 6400) {
                posX = Match.sideX;
                posY = Match.sideY;
                chooseSpeed(0);
                return;
            }
            setHeading(MathTables.angleOf(dx, dy));
            chooseSpeed(8);
            return;
        }
        if (!squad.isComputer && Match.phaseState == 5) {
            if (squad.holdTimer == 0) {
                if (squad.holdTimer != 0) { squad.pendingFocus = heading; squad.holdTimer = 0; }
                if (SquadController.lockHeading == -1) setHeading(targetHeading); else {
                    // Player's turn rule when lockHeading is set: within 160 units it always faces
                    // the target; under 320 it turns if within 64 of it, under 560 within 32, and
                    // farther within 21.
                    int r=21; if (targetRange < 25600) setHeading(targetHeading); else if (targetRange < 102400) r=64; else if (targetRange < 313600) r=32;
                    if (isAngleClear(targetHeading-heading, r)) setHeading(targetHeading);
                }
            }
        } else {
            setHeading(targetHeading);
        }
        // A nonzero squad.holdTimer stops the fighter but keeps any heading set above.
        if (squad.holdTimer == 0) { chooseSpeed(8); return; }
        chooseSpeed(0);
    }

    private void resetReload() { reloadTimer = 50; }
    /**
     * waitDelays has five entries, so pairSeeds must be 0–4.
     */
    private void resetPatrol() { patrolTimer = waitDelays[TournamentScreen.pairSeeds[squad.groupId]]; }

    private void settle() {
        // A goal kick in phase 5 ends the shot rather than giving possession.
        if (Match.isGoalKick() && Match.phaseState == 5) {
            Ball.finished = true;
            Ball.endShot();
            return;
        }
        // Possession is taken only with no move delay and the squad not paused.
        if (moveDelay <= 0 && !squad.paused) {
            if (squad.isComputer && !squad.moving) { SquadController.actionKey = -123456; SquadController.dirKey = -123456; }
            if (Match.phaseState == 5) {
                int j;
                // In phase 5, a result of -2 puts the fighter in state 13, and 2 without
                // possession in state 11. Each ends the shot but continues below to take the ball.
                if ((j = checkThreat((short)0)) == -2) { state = 13; stateTimer = 7; SquadController.actionKey = -123456; Ball.finished = true; Ball.endShot(); }
                else if (j == 2 && !squad.moving) { state = 11; stateTimer = 7; SquadController.actionKey = -123456; Ball.finished = true; Ball.endShot(); }
            }
            // On gaining the ball, both partner controllers get speed level 2, idleTicks restarts
            // at 0 and reloadTimer refills to 50.
            if (!squad.moving) {
                if (heading == (squad.defaultHeading -128&255)) squad.idleTicks = 0;
                Match.sides[0].partner.setSpeedLevel(2);
                Match.sides[1].partner.setSpeedLevel(2);
                squad.idleTicks = 0;
                resetReload();
            }
            // Marks this squad active and the rival squad inactive.
            squad.setActive(true);
            rivals.setActive(false);
            // Before play is ready the fighter faces Match.currentAngle with the ball on the
            // target point, and stays stopped.
            if (!Match.ready) {
                setHeading(Match.currentAngle);
                Ball.setPosition(Match.targetX, Match.targetY, 0);
                moveSprite();
                chooseSpeed(0);
            } else {
                // Re-picks the heading unless this fighter is the selected slot of the current
                // side, or its side is current with dirKey set on the player's squad.
                if ((Match.currentSide != squad.groupId || Match.selectedSlot != slot) && (Match.currentSide != squad.groupId || SquadController.dirKey == -123456 || squad.isComputer)) {
                    // A held lockHeading in phase 5 is applied once to the player's fighter and
                    // then cleared back to -1.
                    if (!squad.isComputer && Match.phaseState == 5 && SquadController.lockHeading != -1) { setHeading(SquadController.lockHeading); SquadController.lockHeading = -1; }
                    else { setHeading(pickTargetAngle(256, squad.defaultHeading)); }
                }
                if (Match.phaseState == 5 && Match.isGoalKick()) Match.playSfx();
                // The ball is placed at the fighter along its heading and the carry speed is mode
                // 5.
                Match.ball.placeBall(squad.groupId, posX, posY, heading, slot, 0);
                chooseSpeed(5);
            }
            Ball.setAngle(heading);
            moveSprite();
        }
    }

    /**
     * Picks the nearest free teammate inside the pass cone for the given heading
     * and stores it as the squad's next slot; launches the pass unless only probing.
     */
    public final int findAlly(boolean prioritizeNearBall, boolean clearPath, short ballHeading, int ballSlot) {
        int best = -1;
        int bestAngle = 0;
        if (squad.moving == false) { squad.nextSlot = -1; return -1; }
        int guard;
        // The pass limit comes from passRangeLimits by digit10000, which must be 0–7. guard starts
        // equal to it and shrinks to each closer candidate, so the nearest teammate under the
        // limit wins.
        int threshold = guard = passRangeLimits[TournamentScreen.digit10000[squad.groupId][slot]];
        // The heading slot picks the arc: attacking up with slot 0, or otherwise with slot 4,
        // gives width -1, which fails every isAngleClear test, so no ally is found there.
        int bBits = MathTables.toSlot(ballHeading);
        int arcCentre, arcWidth, d;
        if (squad.attacksUp) { arcCentre = allyArcsUp[bBits][0]; arcWidth = allyArcsUp[bBits][1]; }
        else                  { arcCentre = allyArcsOther[bBits][0]; arcWidth = allyArcsOther[bBits][1]; }
        for (int s = 0; s < 7; ++s) {
            // targetAngle + 128 is the heading from the ball to each teammate. Teammates on
            // cooldown, this fighter, and teammates outside the arc are skipped.
            if (s == slot || squad.slots[s].cooldown != 0 || !isAngleClear((squad.slots[s].targetAngle + 128 & 0xFF) - arcCentre, arcWidth)) continue;
            boolean o = false;
            // (ballSlot - arcCentre) << 3 is tested against the arc, and a hit blocks every
            // candidate, so best stays -1.
            if (ballSlot != -1 && isAngleClear(ballSlot - arcCentre << 3, arcWidth)) { o = true; }
            if (!o && (d=squad.slots[s].targetDist) < guard && d < threshold) {
                guard = d; best = s; bestAngle = squad.slots[s].targetAngle - 128 & 0xFF;
            }
        }
        squad.nextSlot = best;
        // With no receiver, phase keeps the current heading. Otherwise the receiver's position
        // goes to Match.sideX/Y and phase becomes the heading from the ball to it.
        if (best == -1) squad.phase = heading; else {
            Match.sideX = squad.slots[best].posX;
            Match.sideY = squad.slots[best].posY;
            squad.phase = bestAngle; }
        // Probing calls return here without launching; a pass with clearPath also stops when no
        // receiver was found.
        if (prioritizeNearBall) return best;
        if (clearPath && best == -1) return best;
        launchLinkedAttack();
        return best;
    }

    /** Puts the ball in front of the fighter along its heading slot. */
    private void placeBallAhead() {
        // Height is cleared first so the carried ball sits on the ground.
        Ball.height = 0;
        Ball.setPosition(dirOffsets[MathTables.toSlot(heading)][0] + posX,
                          dirOffsets[MathTables.toSlot(heading)][1] + posY,0);
    }

    private void placeBallNear() {
        // crossOffsets has 4 rows, so the heading slot is halved: slot 5 uses row 2.
        Ball.setPosition(crossOffsets[MathTables.toSlot(heading)>>1][0] + posX,
                          crossOffsets[MathTables.toSlot(heading)>>1][1] + posY,0);
        Ball.height = 0;
    }

    /* Rendering: shadow first, then the fighter frame for the current state. */
    public final void draw() {
        // World position is scaled, shifted right by 8 and made relative to the camera.
        int sx = (MathTables.scaleUp(posX) >> 8) - Camera.camX;
        int sy = (MathTables.scaleUp(posY) >> 8) - Camera.camY;
        int a  = MathTables.toSlot(heading);
        int adj = 0;
        switch (state) {
        // States 0 and 5 use running frames 0–23: three per heading slot plus animFrame >> 1.
        case 0: case 5: adj = 0 + (animFrame>>1) + (a*3); break;
        case 1:case 2:case 12:case 14: adj = 48 + a; break;
        case 3:              adj = 48 + a; break;
        case 4:  adj = (a==2?58:56)+1; break;
        // States 8 and 7 fall through to 6, adding 2 and 1, and draw also resets these states to
        // 0.
        case 8:  adj++;
        case 7:  adj++;
        case 6:  state = 0;
                 adj += 24 + (a*3); break;
        // Frames 82 and 80 depend on the group, with a random frame in phase 8 and a one-pixel
        // random jitter.
        case 9: case 10:         adj = squad.groupId==0? 82: 80;
                 if (Match.phaseState == 8) adj+=engine.nextRandom(2);
                 sx += (engine.nextRandom(3)-1); sy += (engine.nextRandom(3)-1); break;
        case 11: case 13:       adj = 86 + (a >> 1); break;
        }
        // During a freeze the winning side bobs 2 pixels down on every other frame.
        if (Camera.freezeTime > 0) {
            int z = Camera.freezeTime & 1;
            if (Match.winnerSide == squad.groupId && z == 0) sy += 2;
        }
        // The phase-2 carrier shows kicking frame 56, or 58 when facing slot 2.
        if (Match.phaseState == 2 && squad.slotIndex == slot && squad.moving) adj=a==2?58:56;
        // The shadow, image 11 from the pitch bank, is drawn before the fighter frame from the
        // squad's bank.
        engine.setActiveBank(Match.pitchBank);
        engine.drawBankImage(sx, sy, 11);
        engine.setActiveBank(squad.lastFocus);
        engine.drawBankImage(sx, sy, adj);
        queueDraw(squad.lastFocus, sx, sy, adj);
    }
}
