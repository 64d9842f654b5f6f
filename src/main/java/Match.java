/**
 * Screen for one match between sides 0 and 1. Nearly all state is static so the restart helpers can
 * reach it without an instance. Positions appear to use 8 fraction bits, so 43776 is 171 << 8.
 * Angles use 256 units per turn.
 */
final class Match extends Screen {
    
    /**
     * Instance handle on the engine singleton; the static helpers call GameEngine.getInstance()
     * directly because they run without a Match instance.
     */
    private GameEngine engine = GameEngine.getInstance();
    
    /**
     * Set by init() from the tournament duration table. update() compares elapsedTicks against
     * timeLimit * 10 and halfTimeLimit * 10. halfTimeLimit is timeLimit shifted right once, so an
     * odd limit such as 7 gives a half of 3.
     */
    public static int timeLimit;
    public static int halfTimeLimit;
    public static Ball ball;
    public static Camera camera;
    public static Marker bottomPosts;
    public static Marker topPosts;
    /**
     * Indexed by side number 0 or 1. init() fills both and links them as partners, and dispose()
     * sets them back to null, so static helpers that read sides only work between init() and
     * dispose().
     */
    public static SquadController[] sides = {null, null};
    
    /**
     * 0 means no special kick. startConversion() sets 1 and startKick() with cue 31 sets 2.
     * beginRestart() clears it through resetGoalKick().
     */
    private static int goalKick = 0;
    public static int sideX = 0;
    public static int sideY = 0;
    /**
     * Counts update() frames while the match clock runs; writeState() and readState() save and
     * restore it.
     */
    public static int elapsedTicks = 0;
    
    public static boolean ready = false;
    public static int selectedSlot = -1;
    public static int currentSide = -1;

    /**
     * Decremented once per counting update() frame. After full time, finishing waits for it to
     * reach 0 before leaving the match.
     */
    public static int pauseTimer = 0;
    public static boolean waitingForInput = false;
    public static int kickAngle = 0;
    public static int curveTimer = 0;
    public static int curveOffset = 0;
    public static int boostTimer = 0;
    public static int boostLevel = 0;

    public static boolean moving = false;
    public static boolean settled = false;
    public static int settleTimer = 0;
    public static int turnIndex = 0;

    /**
     * Restart phase: startKickOff() sets 1, startLineOut() 2, startKick() 3 or 6 (4 for cue 31)
     * and startScrum() 7. playSfx() and canContinue() branch on it.
     */
    public static int phaseState = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int currentAngle = 0;
    public static int moveSpeed = 0;
    public static int heading = 0;
    public static int lastScore = 0;
    public static int startX = 0;
    public static int startY = 0;
    public static int turnRate = 0;
    public static boolean shooting = false;
    public static int idleFrames = 0;

    public static boolean active = true;

    public static int tickCount = 0;
    public static boolean ended = false;
    public static boolean finishing = false;
    
    public static int announceTimer = 0;
    public static int messageState = 0;
    public static int messageType = 0;
    public static int messageDelay = 0;
    
    private static int startPhase = 0;
    public static int winnerSide = -1;
    public static int windupTicks = 0;
    public static boolean hasSpun = false;
    public static int sparkCount = 0;
    public static int nextState = 0;
    /**
     * Two caption lines, one per side. updateTitles() rebuilds them whenever a score changes, and
     * drawAnnouncements() draws them.
     */
    private static StringBuffer[] announcements = new StringBuffer[2];
    public static Sequencer replay;
    public static Menu dialog;
    public static int dialogStage;
    /**
     * Handle from openImageBank(); -1 marks it closed after dispose().
     */
    public static int pitchBank = -1;
    public static byte[] regionBytes;
    
    /**
     * goalKick 1 is the state that startConversion() sets.
     */
    public static final boolean isConversion() {
	if (goalKick == 1) {
	    return true;
	}
	return false;
    }
    
    /**
     * True both for the conversion state 1 and for the state 2 that startKick() sets with cue 31.
     */
    public static final boolean isGoalKick() {
	if (goalKick != 0) {
	    return true;
	}
	return false;
    }
    
    public static final void resetGoalKick() {
	goalKick = 0;
    }
    
    /**
     * The returned values are also cue ids. startKickOff() gives cues 36, 37 and 39 special
     * handling, and drawMessageText() maps them to strings.
     */
    public static final int getGoalCue() {
	// Example: after startConversion() goalKick is 1, so the cue is 36; after resetGoalKick() it
	// is 0 and the cue falls to 37.
	switch (goalKick) {
	case 1:
	    return 36;
	case 2:
	    return 39;
	default:
	    return 37;
	}
    }

    /**
     * Each short packs three 4-bit channels in bits 8-11, 4-7 and 0-3. The shifts move each
     * channel into bits 4-7 and the mask 240 isolates it, so a channel reads 0 to 240 in steps of
     * 16. The result is the largest of the three channel differences: 0x0F00 against 0x0000 gives
     * 240 from the top channel alone.
     */
    private static int colorDistance(short[] pixels, int a, short[] other, int b) {
	short pa = pixels[a];
	short pb = other[b];
	return Math
	    .max(Math.abs(((pa >> 4) & 240) - ((pb >> 4) & 240)),
		 Math.max(Math.abs((pa & 240) - (pb & 240)),
			  Math.abs(((pa << 4) & 240) - ((pb << 4) & 240))));
    }

    /**
     * Four sample positions inside each 16-entry cell.
     */
    private static final int[] hitOffsets = {3, 7, 11, 13};
    /**
     * Scores the four samples of cellA and cellB: each difference above 48 adds 1, each above 96
     * adds another, and more than 2 points means no match. Example: one sample at 100 scores 2 and
     * still matches; adding one at 50 makes 3 and returns false. A null other returns false, and
     * any exception, such as an index beyond the array, returns true.
     */
    public static final boolean blocksMatch(short[] tiles, short[] other, int cellA, int cellB) {
	boolean result;
	try {
	    if (other == null) {
		result = false;
	    } else {
		// A cell occupies 16 consecutive shorts, so cell 3 starts at index 48.
		int baseA = cellA * 16;
		int baseB = cellB * 16;
		int strong = 0;
		for (int k = 0; k < hitOffsets.length; k++) {
		    int dist = colorDistance(tiles, baseA
				     + hitOffsets[k], tiles, baseB
				     + hitOffsets[k]);
		    if (dist > 48) {
			strong++;
		    }
		    if (dist > 96) {
			strong++;
		    }
		}
		if (strong > 2) {
		    result = false;
		} else {
		    result = true;
		}
	    }
	} catch (Exception ex) {
	    return true;
	}
	return result;
    }
    
    /**
     * Builds a fresh match: time limits, both controllers with their partner and rival links, the
     * camera, the ball, both post markers and the optional replay recorder. It then calls reset(),
     * which needs all of these to exist already.
     */
    public final void init() {
	regionBytes = engine.loadBytes(11);
	timeLimit = TournamentScreen.timeLimits[TournamentScreen.durationSetting];
	halfTimeLimit = timeLimit >> 1;

	sides[1] = new SquadController(1, 0, true, false, TournamentScreen.pairRanks[1]);
	sides[0] = new SquadController(0, 1, false, true, TournamentScreen.pairRanks[0]);
	// The partner links run both ways, so each controller can reach the other.
	sides[0].partner = sides[1];
	sides[1].partner = sides[0];

	// Each controller has 7 slots here, and reset(), render() and the draw list all assume 7.
	for (int i = 0; i < 7; i++) {
	    sides[0].slots[i].rivals = sides[1];
	    sides[1].slots[i].rivals = sides[0];
	}
	camera = new Camera(GameScreen.screenWidth, GameScreen.screenHeight);
	ball = new Ball();
	bottomPosts = new Marker(43776, 91904);
	topPosts = new Marker(43776, 15360);
	
	// With any other setting replay stays null, and every use of replay in this class checks for
	// null first.
	if (TournamentScreen.replaySetting == 1) {
	    replay = new Sequencer(20);
	    replay.setMode(0);
	}
	reset();
    }
    
    /**
     * Opens side 0's image bank remapped for its pair index. Side 1 uses source 22 instead of 21
     * when blocksMatch() reports the two pair entries as matching. Both handles go into lastFocus,
     * which dispose() closes.
     */
    public final void setupSides() {

	int leftBank = engine.openImageBankRemap(0, 23, 21, TournamentScreen.currentPair[0]);
	sides[0].lastFocus = leftBank;
	
	short[] shapesA = GameEngine.getInstance().loadShorts(21);
	short[] shapesB = GameEngine.getInstance().loadShorts(22);
	
	GameEngine.getInstance().loadShorts(23);
	
	boolean sameShape = blocksMatch(shapesA, shapesB, TournamentScreen.currentPair[0], TournamentScreen.currentPair[1]);
	
	int rightBank = engine.openImageBankRemap(0, 23, sameShape ? 22 : 21, TournamentScreen.currentPair[1]);
	sides[1].lastFocus = rightBank;
	
	pitchBank = engine.openImageBank(2);
    }
    
    /**
     * Reads fields in exactly the order writeState() writes them, then the ball, camera, side 1
     * and side 0 in the same order. A new field must be added at the same position in both
     * methods. The replay is reset rather than restored, and idleFrames is not stored, so it
     * restarts at 0.
     */
    public final void readState() {
	elapsedTicks = engine.readInt();
	pauseTimer = engine.readInt();
	waitingForInput = engine.readBoolean();
	ready = engine.readBoolean();
	selectedSlot = engine.readInt();
	currentSide = engine.readInt();
	kickAngle = engine.readInt();
	curveTimer = engine.readInt();
	boostTimer = engine.readInt();
	curveOffset = engine.readInt();
	boostLevel = engine.readInt();
	moving = engine.readBoolean();
	settled = engine.readBoolean();
	settleTimer = engine.readInt();
	turnIndex = engine.readInt();
	phaseState = engine.readInt();
	targetX = engine.readInt();
	targetY = engine.readInt();
	currentAngle = engine.readInt();
	moveSpeed = engine.readInt();
	heading = engine.readInt();
	startX = engine.readInt();
	startY = engine.readInt();
	turnRate = engine.readInt();
	shooting = engine.readBoolean();
	active = engine.readBoolean();
	tickCount = engine.readInt();
	ended = engine.readBoolean();
	finishing = engine.readBoolean();
	announceTimer = engine.readInt();
	messageState = engine.readInt();
	messageType = engine.readInt();
	startPhase = engine.readInt();
	winnerSide = engine.readInt();
	windupTicks = engine.readInt();
	hasSpun = engine.readBoolean();
	lastScore = engine.readInt();
	messageDelay = engine.readInt();
	sideX = engine.readInt();
	sideY = engine.readInt();
	goalKick = engine.readInt();
	nextState = engine.readInt();
	ball.load();
	camera.readState();
	sides[1].load();
	sides[0].load();
	if (replay != null) {
	    replay.reset();
	}
	idleFrames = 0;
    }
    
    /**
     * The order here is the record format that readState() depends on. save() reserves 2700 bytes
     * for it together with the tournament progress.
     */
    public final void writeState() {
	engine.writeInt(elapsedTicks);
	engine.writeInt(pauseTimer);
	engine.writeBoolean(waitingForInput);
	engine.writeBoolean(ready);
	engine.writeInt(selectedSlot);
	engine.writeInt(currentSide);
	engine.writeInt(kickAngle);
	engine.writeInt(curveTimer);
	engine.writeInt(boostTimer);
	engine.writeInt(curveOffset);
	engine.writeInt(boostLevel);
	engine.writeBoolean(moving);
	engine.writeBoolean(settled);
	engine.writeInt(settleTimer);
	engine.writeInt(turnIndex);
	engine.writeInt(phaseState);
	engine.writeInt(targetX);
	engine.writeInt(targetY);
	engine.writeInt(currentAngle);
	engine.writeInt(moveSpeed);
	engine.writeInt(heading);
	engine.writeInt(startX);
	engine.writeInt(startY);
	engine.writeInt(turnRate);
	engine.writeBoolean(shooting);
	engine.writeBoolean(active);
	engine.writeInt(tickCount);
	engine.writeBoolean(ended);
	engine.writeBoolean(finishing);
	engine.writeInt(announceTimer);
	engine.writeInt(messageState);
	engine.writeInt(messageType);
	engine.writeInt(startPhase);
	engine.writeInt(winnerSide);
	engine.writeInt(windupTicks);
	engine.writeBoolean(hasSpun);
	engine.writeInt(lastScore);
	engine.writeInt(messageDelay);
	engine.writeInt(sideX);
	engine.writeInt(sideY);
	engine.writeInt(goalKick);
	engine.writeInt(nextState);
	ball.save();
	camera.writeState();
	sides[1].save();
	sides[0].save();
    }
    
    /**
     * Returns false during phase 1 while the message is none, 33 (set at full time) or 34 (set at
     * half time); any other phase or message returns true.
     */
    public static final boolean canContinue() {
	if (phaseState == 1 && (messageType == 0 || messageType == 33 || messageType == 34)) {
	    return false;
	}
	return true;
    }
    
    /**
     * The image banks are closed before sides is cleared, because their handles are read from
     * sides[0] and sides[1].
     */
    public final void dispose() {
	engine.closeImageBank(pitchBank);
	pitchBank = -1;
	engine.closeImageBank(sides[0].lastFocus);
	engine.closeImageBank(sides[1].lastFocus);
	sides[1] = null;
	sides[0] = null;
	ball = null;
	camera.releaseCamera();
	camera = null;
	bottomPosts = null;
	topPosts = null;
	dialog = null;
	regionBytes = null;
	replay = null;
    }
    
    /**
     * Returns the match to its opening state. It clears the dialog, timers, winner, scores and
     * message, restarts a replay recorder in mode 1, lines up both sides, and starts the first
     * kick-off for side 0 with cue 0, so no message shows.
     */
    static final void reset() {
	dialog = null;
	pauseTimer = 0;
	winnerSide = -1;
	Camera.freezeTime = 0;
	waitingForInput = false;

	sides[1].spin = 0;
	sides[0].spin = 0;
	sides[1].state = 0;
	sides[0].state = 0;
	elapsedTicks = 0;
	ended = false;
	finishing = false;
	TournamentScreen.currentScores[0] = 0;
	TournamentScreen.currentScores[1] = 0;
	clearMessageState();
	
	if (replay != null) {
	    replay.reset();
	    replay.setMode(1);
	}
	updateTitles();
	
	for (int i = 0; i < 7; i++) {
	    // Slot i goes to x = (i * 9) << 8, since + and * bind before <<; slot 3 lands at 6912.
	    // Side 1 lines up at y 51968 and side 0 at 56064.
	    sides[1].slots[i].setPosition(0 + i * 9 << 8, 51968);
	    sides[0].slots[i].setPosition(0 + i * 9 << 8, 56064);
	    sides[1].slots[i].setHeading(64);
	    sides[0].slots[i].setHeading(64);
	}
	// The result is discarded; the call only advances the random sequence.
	GameEngine.getInstance().nextRandom(100);
	startKickOff(0, 0, 0);
	// Set after the kick-off so that half time in update() gives the next kick-off to side 1.
	startPhase = 1;
    }
    
    public static final void updateTitles() {
	// Each line is the string at 82 plus the side's pair index, a space and that side's current
	// score.
	announcements[0] = new StringBuffer(new StringBuffer().append(
	    GameEngine.getInstance().getString(82 + TournamentScreen.currentPair[0])).append(" ")
					     .append(
					     TournamentScreen.currentScores[0])
					     .toString());
	announcements[1] = new StringBuffer(new StringBuffer().append(
	    GameEngine.getInstance().getString(82 + TournamentScreen.currentPair[1])).append(" ")
					     .append(
					     TournamentScreen.currentScores[1])
					     .toString());
    }

    /**
     * Credits points to the given side and rebuilds the captions. The message state cleared here
     * is set again when the calling restart helper passes a non-zero cue to beginRestart().
     */
    private static void addScore(int side, int points) {
	if (side == 0) {
	    TournamentScreen.currentScores[0] += points;
	} else {
	    TournamentScreen.currentScores[1] += points;
	}
	updateTitles();
	clearMessageState();
    }
    /**
     * Points go to the other side: startKickOff(0, cue, 5) adds 5 to side 1. The restart is placed
     * at 43776, 53504 with no speed.
     */
    static final void startKickOff(int side, int cue, int points) {
	if (points != 0) {
	    addScore((side == 0) ? 1 : 0, points);
	}
	SquadController target = sides[side];
	phaseState = 1;
	targetX = 43776;
	startX = 43776;
	targetY = 53504;
	startY = 53504;
	moveSpeed = 0;
	currentAngle = target.defaultHeading;
	// + and - bind before &, so the whole sum wraps to 0-255: a default heading of 10 with a
	// random 0 gives -32 & 0xff = 224.
	heading = currentAngle - 42
	    + GameEngine.getInstance().nextRandom(84) & 0xff;
	Ball.mode = 3;
	// For these cues the camera freezes for 15 frames and winnerSide names the side that is not
	// restarting.
	if (cue == 36 || cue == 37 || cue == 39) {
	    Camera.freezeTime = 15;
	    winnerSide = side == 0 ? 1 : 0;
	}
	beginRestart(target.groupId, true, cue, 0);
    }
    
    /**
     * Unlike startKickOff(), the points go to the side itself. The kick is placed at x, with a y
     * chosen by the side's attacksUp flag.
     */
    public static final void startConversion(int side, int unused, int points
				  , int x) {
	if (points != 0) {
	    addScore(side, points);
	}
	startKick(side, x, sides[side].attacksUp ? 32256 : 75008,
		  true, 32);
	winnerSide = side;
	Camera.freezeTime = 15;
	// This must come after startKick(), whose beginRestart() resets goalKick to 0.
	goalKick = 1;
	Ball.mode = 2;
    }
    
    private static void clearMessageState() {
	messageState = 0;
	messageType = 0;
    }
    
    /**
     * Clamps y into 19200 to 88064, so 10000 becomes 19200. The angle depends only on x: right of
     * 43776 faces 192 with shooting false, otherwise 64 with shooting true, replacing the default
     * heading read just before.
     */
    static final void startScrum(int side, int x, int y, int cue) {
	if (y < 19200) {
	    y = 19200;
	}
	if (y > 88064) {
	    y = 88064;
	}
	Ball.mode = 5;
	SquadController target = sides[side];
	currentAngle = target.defaultHeading;
	moveSpeed = 0;
	if (x > 43776) {
	    currentAngle = 192;
	    shooting = false;
	} else {
	    currentAngle = 64;
	    shooting = true;
	}

	// nextState 3 is handed to the restarting side's setFocus().
	beginRestart(side, true, cue, 3);
	// This is set after beginRestart(), which does not touch phaseState, so the restart starts in
	// state 7.
	phaseState = 7;

	targetX = x;
	targetY = y;
	startX = x;
	startY = y;
	heading = currentAngle;
	// Both sides are marked before steering is set.
	sides[0].markCaptured();
	sides[1].markCaptured();
	setSteer(20, currentAngle);
    }
    
    /**
     * highArc chooses phase 6 over 3. The heading comes from the first slot's chooseAttackAngle().
     * When that returns -1, it falls back to a random angle from Camera.defaultBounds with scale
     * 1.
     */
    static final void startKick(int side, int x, int y
				, boolean highArc, int cue) {
	Ball.mode = 1;
	SquadController target = sides[side];
	currentAngle = target.defaultHeading;
	moveSpeed = 0;
	currentAngle = target.defaultHeading;
	if (highArc) {
	    phaseState = 6;
	} else {
	    phaseState = 3;
	}
	beginRestart(side, true, cue, 0);
	// goalKick is set after beginRestart() for the same reason: resetGoalKick() there would clear it.
	if (cue == 31) {
	    phaseState = 4;
	    goalKick = 2;
	}
	targetX = x;
	targetY = y;
	startX = x;
	startY = y;
	heading = target.slots[0].chooseAttackAngle
		      (true, x, y, false);
	if (heading == -1) {
	    heading = angleFromTable(x, y, side, 0, Camera.defaultBounds, 
					1);
	}
	
	// Steering is set again because heading changed after beginRestart() already called
	// setSteer().
	setSteer(20, currentAngle);
    }
    
    /**
     * When Ball.mode is 1 the throw goes to the other side, so this test must run before Ball.mode
     * is set to 6 below. Otherwise, a recorded bounce offset beyond the limit for currentSide
     * replaces y.
     */
    static final void startLineOut(int side, boolean clockwise, int x
				, int y) {
	// -100000 marks "no bounce offset", as set in beginRestart().
	if (Ball.mode == 1) {
	    side = side == 0 ? 1 : 0;
	} else if (Ball.bounceOffset != -100000
		   && Camera.isBeyondLimit(currentSide, Ball.bounceOffset)) {
	    y = Ball.bounceOffset;
	}
	phaseState = 2;
	windupTicks = 0;
	shooting = clockwise;
	targetX = x;
	targetY = y;
	startX = x;
	startY = y;
	moveSpeed = 3072;
	// The four angles sit a few units either side of 64 and 192, chosen by direction and
	// attacksUp. The target shifts 1024 in x, which is 4 whole units at 8 fraction bits: down when
	// clockwise, up otherwise.
	if (clockwise) {
	    if (sides[side].attacksUp)
		currentAngle = 69;
	    else
		currentAngle = 59;
	    targetX -= 1024;
	} else {
	    if (sides[side].attacksUp)
		currentAngle = 187;
	    else
		currentAngle = 197;
	    targetX += 1024;
	}
	heading = currentAngle;
	Ball.mode = 6;
	beginRestart(side, true, 17, 6);
    }
    
    /**
     * Common tail of every restart helper. It clears goalKick, the bounce offset, the previous
     * ball state and the message, resets both sides, and gives focus with nextState only to the
     * given side. Callers that set goalKick must do so after this call.
     */
    private static void beginRestart(int side, boolean unusedFlag
				  , int cue, int nextState) {
	resetGoalKick();
	Ball.bounceOffset = -100000;
	Ball.clearPrev();
	hasSpun = false;
	// Cue 32 leaves a replay object still in mode 0. Any other cue restarts it in mode 1, which
	// records camera frames in render().
	if (cue != 32 && replay != null && replay.getMode() == 0) {
	    replay.reset();
	    replay.setMode(1);
	}
	clearMessageState();
	
	turnIndex = side;
	active = true;
	
	sides[1].reset();
	sides[0].reset();
	sides[1].setFocus(-1, false);
	sides[0].setFocus(-1, false);
	sides[side].setFocus(nextState, false);
	// The parameter shadows the static field, so the class name is needed to store it.
	Match.nextState = nextState;
	ready = false;
	settled = false;
	// settled turns true after 10 update() frames.
	settleTimer = 10;
	// Cue 0 leaves the message cleared, which reset() relies on for the opening kick-off.
	if (cue != 0) {
	    messageState = cue;
	    messageType = cue;
	    // With a delay of 1, playSfx() fires on the next update() frame that counts the message
	    // down.
	    messageDelay = 1;
	}
	moving = true;
	setSteer(20, currentAngle);
    }
    
    /**
     * turnRate is the shortest turn from heading to target, spread over turnSpeed frames in 8
     * fraction bits. Example: heading 50 and target 10 give a turn of 40 and turnRate (40 << 8) /
     * 20 = 512; heading 10 and target 50 give -512. Equal angles give 0.
     */
    public static final void setSteer(int turnSpeed, int target) {
	turnRate = 0;
	// Wraps the difference into 0-255 and folds values above 128, so the turn is at most half a
	// circle.
	int diff = target - heading & 0xff;
	if (diff > 128)
	    diff = 256 - diff;
	int absDiff = diff;
	turnRate = diff = (diff << 8) / turnSpeed;
	// The sign stays positive only when stepping absDiff on from target lands back on heading.
	if ((absDiff + target & 0xff) != heading)
	    turnRate = -diff;
    }
    
    /**
     * Picks a random angle between the direction to (toX, toY) and the direction to (altX, altY),
     * going the short way round. Example: angles 10 and 40 give diff 30 and 10 plus
     * nextRandom(31). Angles 10 and 250 give diff 240 and 10 minus nextRandom(17), wrapped to
     * 0-255.
     */
    private static int angleToward(int fromX, int fromY, int toX
				   , int toY, int altX, int altY) {
	int angle = MathTables.angleOf(toX - fromX, toY - fromY);
	int altAngle = MathTables.angleOf(altX - fromX, altY - fromY);
	int diff;
	if ((diff = altAngle - angle & 0xff) < 128)
	    return angle + GameEngine.getInstance().nextRandom(diff + 1)
		       & 0xff;
	return angle - GameEngine.getInstance().nextRandom(257 - diff)
	       & 0xff;
    }
    
    /**
     * Side 0 reads boundsTable entries 0-3 and side 1 entries 4-7. Because + binds before <<, each
     * x bound is a whole-unit value moved inward by twice the slot's digit100 value and then
     * shifted; with digit 3 the first x is (bounds + 6) << 8. The y bounds are used unshifted.
     */
    public static final int pickAngle(int fromX, int fromY
				      , int side, int slot) {
	int offset = 0;
	if (side == 1)
	    offset++;
	int base = offset << 2;
	return angleToward
	    (fromX, fromY,
	     Camera.boundsTable[base] + TournamentScreen.digit100[side][slot] * 2 << 8,
	     Camera.boundsTable[base + 1],
	     Camera.boundsTable[base + 2] - TournamentScreen.digit100[side][slot] * 2 << 8,
	     Camera.boundsTable[base + 3]);
    }
    
    /**
     * Same scheme as pickAngle(), but with a caller's table, digit1, and a scale factor in place
     * of 2.
     */
    private static int angleFromTable(int fromX, int fromY
				      , int side, int slot
				      , int[] table, int scale) {
	int base = 0;
	if (side == 1)
	    base = 4;
	return angleToward(fromX, fromY,
			   table[base] + TournamentScreen.digit1[side][slot] * scale << 8,
			   table[base + 1],
			   table[base + 2] - TournamentScreen.digit1[side][slot] * scale << 8,
			   table[base + 3]);
    }
    
    /**
     * Does nothing unless the engine is resuming or a key is down, and ignores input while a
     * replay plays back. With a dialog open, dialogStage selects the handler: 0 main menu, 1 topic
     * list, 2 scrolling text, 3 confirmation.
     */
    public final void handleInput() {
	boolean resuming;
	if (!(resuming = engine.isResuming()) && !engine.isAnyKeyPressed())
	    return;
	if (replay == null || replay.getMode() != 2) {
	    if (dialog != null) {
		if (dialogStage == 0) {
		    int code;
		    // 999 confirms a choice and 998 backs out. soundSetting is stored one less than the
		    // option value openMenu() writes.
		    if ((code = dialog.handleInput()) == 999) {
			TournamentScreen.soundSetting = (byte) (dialog.items[4][2] - 1);
			engine.setSoundEnabled(TournamentScreen.soundSetting != 0);
			// Selection 1 asks for confirmation, 0 closes the menu, 2 leaves for screen 0 and sets
			// the tournament mode to -1, and 3 opens the topic list.
			switch (dialog.selected) {
			default:
			    break;
			case 1:
			    dialog = new ChoiceMenu
					 (9, TournamentScreen.confirmLayout, 0, -1, 19);
			    dialog.selected = 1;
			    dialogStage = 3;
			    break;
			case 0:
			    dialog = null;
			    break;
			case 2:
			    dialog = null;
			    Screen.requestScreen(0, 0);
			    engine.showMessage(68, MathTables.plainFont);
			    TournamentScreen.mode = -1;
			    break;
			case 3:
			    dialog = new ChoiceMenu(8,
						    TournamentScreen.startLayout,
						    0, 21, 19);
			    dialogStage = 1;
			    break;
			}
		    }
		} else if (dialogStage == 1) {
		    int code;
		    if ((code = dialog.handleInput()) == 998)
			openMenu();
		    else if (code != -1) {
			// Topics start at code 28, so code 30 opens text pair 71 and 147.
			int topic = code - 28;
			dialog = new ScrollingText
				     (69 + topic, 145 + topic
				      , 0, 21, -1);
			dialogStage = 2;
		    }
		} else if (dialogStage == 2) {
		    int code;
		    if ((code = dialog.handleInput()) == 998) {
			dialog = new ChoiceMenu(8,
						TournamentScreen.startLayout,
						0, 21, 19);
			dialogStage = 1;
		    }
		} else if (dialogStage == 3) {
		    int code;
		    if ((code = dialog.handleInput()) == 998)
			openMenu();
		    else if (code == 999) {
			// Confirming saves the match before the current screen is cleared.
			save();
			Screen.clearCurrent();
		    }
		}
	    } else {
		// With no dialog open, resuming opens the menu, and update() then stops because dialog is
		// set.
		if (engine.isKeyJustPressed(10) || resuming) {
		    openMenu();
		    return;
		}
		if (engine.isKeyJustPressed(11)) {
		    // Puts the clock one tick short of full time, so the next counting update() frame runs
		    // the full-time branch.
		    if (TournamentScreen.finished)
			elapsedTicks = timeLimit * 10 - 1;
		} else if (!active) {
		    // The sides only read input once update() has cleared active.
		    sides[1].pollInput();
		    sides[0].pollInput();
		}
	    }
	}
    }
    
    /**
     * Builds the five-row pause menu. Row 2's label depends on the tournament mode, and row 4 is
     * the sound option, shown as soundSetting plus 1, so a setting of 0 shows option 1.
     */
    public static final void openMenu() {
	short[][] menuItems = {
	    {0, 48, 999, 0, 0, 0}, {0, 61, 999, 0, 0, 0},
	    {0, 5, 999, 0, 0, 0}, {0, 8, 999, 0, 0, 0},
	    {3, -1, 2, 1, 2, 1}};
	if (TournamentScreen.mode == 0)
	    menuItems[2][1] = 62;
	else
	    menuItems[2][1] = 63;
	dialog = new ChoiceMenu(53,
				    menuItems,
				    0, -1, 19);
	dialog.items[4][2] = 1 + TournamentScreen.soundSetting;
	dialogStage = 0;
    }
    
    /**
     * Plays effect 27 for phases 1, 2, 3, 4 and 6; phase 7 and any other value stay silent.
     */
    public static final void playSfx() {
	int sfx = -1;
	switch (phaseState) {
	default:
	    break;
	case 1:
	case 2:
	case 3:
	case 4:
	case 6:
	    sfx = 27;
	    break;
	}
	if (sfx != -1)
	    GameEngine.getInstance().playSoundEffect(sfx);
    }
    
    /**
     * Runs one frame only when no replay is playing back and no dialog is open. Timers count down
     * first, then the clock, then the sides, ball, slots, targets and camera update in that order.
     */
    public final void update() {
	if ((replay == null || replay.getMode() != 2) && dialog == null) {
	    tickCount++;
	    idleFrames = 0;

	    if (pauseTimer > 0) {
		pauseTimer--;
	    }

	    if (hasSpun)
		windupTicks++;

	    // Both the message and announcement countdowns stop once the clock reaches full time. The
	    // full-time message and finishing therefore stay set while pauseTimer runs out.
	    if (messageState > 0 && elapsedTicks < timeLimit * 10) {
		messageState--;
		if (messageDelay > 0) {
		    messageDelay--;
		    if (messageDelay == 0)
			playSfx();
		}
	    }

	    // When no message is showing and the match is at a break (ended or finishing), the ball
	    // returns to startX, startY. Both flags then clear, which lets the clock run again.
	    if (messageState == 0) {
		if (!isPlaying()) {
		    Ball.setPosition(startX, startY, 0);
		}
		ended = false;
		finishing = false;
	    }

	    if (announceTimer > 0 && elapsedTicks < timeLimit * 10)
		announceTimer--;

	    if (settleTimer > 0) {
		settleTimer--;
		if (settleTimer == 0) {
		    settled = true;
		}
	    }

	    if (SquadController.shotCooldown > 0) {
		SquadController.shotCooldown--;
		if (SquadController.shotCooldown == 0) {
		    SquadController.lockHeading = -1;
		}
	    }

	    if (curveTimer > 0) {
		// curveOffset moves one step toward 0 each frame, rotating the ball by 2. Reaching 0 ends
		// the curve early.
		curveTimer--;
		if (curveOffset != 0) {
		    if (curveOffset > 0) {
			Ball.rotate(2);
			curveOffset--;
		    } else  {
			Ball.rotate(-2);
			curveOffset++;
		    }
		    if (curveOffset == 0)
			curveTimer = 0;
		}
	    }
	    if (boostTimer > 0) {
		boostTimer--;
		int applyBoost = 0;
		if ((currentSide == 1 && sides[1].isComputer) 
		    || (currentSide == 0 && sides[0].isComputer)) {
		    // When the current side is the computer's, the boost only takes effect in its last 11 frames.
		    if (boostTimer < 12)
			applyBoost = 1;
		} else
		    applyBoost = 1;
		if (applyBoost != 0) {
		    if (boostLevel > 0) {
			Ball.advanceFlight(512);
			// Each frame uses 256 of boostLevel and moves the flight by 512.
			boostLevel -= 256;
		    } else
			boostLevel = 0;
		}
	    }
	    // 30 frames after full time pauseTimer reaches 0, and the match hands over to screen 0.
	    if (finishing && pauseTimer == 0) {
		Screen.requestScreen(0, 97);
		engine.showMessage(68, MathTables.plainFont);
	    } else if (ready && !ended && !finishing) {
		if (!waitingForInput)
		    elapsedTicks++;

		// At half or full time the clock holds until Camera.classifyZone() reports zone 2 for the
		// ball's y, and only then does the break run.
		if (elapsedTicks == timeLimit * 10
		    || elapsedTicks == halfTimeLimit * 10
		    || elapsedTicks == timeLimit * 10) {
		    if (Camera.classifyZone(Ball.posY) != 2)
			waitingForInput = true;
		    else {
			waitingForInput = false;
			// At half time, ended stops the clock until the message clears, and the kick-off goes
			// to startPhase, which reset() set to 1.
			if (elapsedTicks == halfTimeLimit * 10) {
			    ended = true;
			    startKickOff(startPhase, 34, 0);
			    engine.playSoundEffect(28);
			} else if (elapsedTicks == timeLimit * 10) {
			    sides[1].setFocus(-1, false);
			    sides[0].setFocus(-1, false);
			    Camera.freezeTime = 15;
			    winnerSide = 0;
			    // On equal scores winnerSide stays 0, but freezeTime is cleared.
			    if (TournamentScreen.currentScores[0]
				< TournamentScreen.currentScores[1])
				winnerSide = 1;
			    else if (TournamentScreen.currentScores[0]
				     == TournamentScreen.currentScores[1])
				Camera.freezeTime = 0;
			    // finishing together with pauseTimer 30 leads to the exit branch above once
			    // pauseTimer runs out.
			    finishing = true;
			    pauseTimer = 30;
			    startKickOff(1, 33, 0);
			    engine.playSoundEffect(28);
			} else if (elapsedTicks > halfTimeLimit * 10)
			    ended = false;
		    }
		} else
		    waitingForInput = false;
	    }

	    sides[1].update();
	    sides[0].update();
	    ball.update();
	    ball.recordTrail();
	    sides[1].tickAll();
	    sides[0].tickAll();
	    sides[1].updateTargets();
	    sides[0].updateTargets();
	    camera.update();
	    // Once the restart has settled and the side whose turn it is reports moving, the key state
	    // is cleared with the sentinel -123456 and active drops, handing input to the sides'
	    // pollInput().
	    if (active && idleFrames > 12 && settled) {
		boolean moved;
		if (turnIndex == 0)
		    moved = sides[0].moving;
		else
		    moved = sides[1].moving;
		if (moved) {
		    SquadController.dirKey = -123456;
		    SquadController.actionKey = -123456;
		    SquadController.lockHeading = -1;
		    active = false;
		}
	    }
	}
    }
    
    static final boolean isPlaying() {
	if (!finishing && !ended) {
	    return true;
	}
	return false;
    }
    
    /**
     * Scales the clock so that a full match shows 14:00. Example: limit 60 and 300 ticks give 300
     * * 256 * 840 / 10 / 60 >> 8 = 420 seconds, shown as 07:00. The product must stay below 2^31,
     * which holds up to 9986 ticks.
     */
    private void drawScore() {
	engine.setFontBank(MathTables.tinyFont);
	int totalTicks;
	int minutes
	    = (totalTicks = elapsedTicks * 256 * 14 * 60 / 10
			    / TournamentScreen.timeLimits[TournamentScreen.durationSetting] >> 8) / 60;
	int seconds = totalTicks % 60;
	String timeText = new StringBuffer().append(
			     minutes < 10 ? "0" : "").append(
			     minutes).append(":").append(
			     seconds < 10 ? "0" : "").append(
			     seconds).toString();
	int timeWidth = engine.getStringWidth(timeText) + 1;

	int lineHeight = engine.getFontHeight();
	int scoreX = GameScreen.screenWidth - timeWidth;

	// The left part of the top bar holds the score text and the right part the clock; each is
	// filled before its text is drawn.
	engine.setColor(33023);
	
	engine.fillRect(0, 0, scoreX, lineHeight + 1);
	engine.setColor(16744448);
	engine.fillRect(scoreX, 0, timeWidth, lineHeight + 1);
	engine.drawStringAt
	    (GameScreen.screenWidth - timeWidth, 1,
	     timeText);
	// Short names come from string 111 plus each pair index.
	String scoreText = new StringBuffer().append(
			       engine.getString(111 + TournamentScreen.currentPair[0]))
			       .append(" ")
			       .append(TournamentScreen.currentScores[0])
			       .append(" ")
			       .append(engine
					   .getString(111 + TournamentScreen.currentPair[1]))
			       .append(" ")
			       .append(TournamentScreen.currentScores[1])
			       .toString();
	engine.drawStringAt(1, 1, scoreText);
    }
    
    /**
     * While announceTimer is non-zero, draws both caption lines centred in the two text rows at
     * the bottom.
     */
    private void drawAnnouncements() {
	if (announceTimer != 0) {
	    engine.setFontBank(MathTables.plainFont);
	    int lineHeight = engine.getFontHeight() + 1;
	    int y = GameScreen.screenHeight - 2 * lineHeight;
	    for (int idx = 0; idx < 2; idx++) {
		String text = announcements[idx].toString();
		int x = GameScreen.screenWidth / 2
			- engine.getStringWidth(text)
			  / 2;
		engine.drawStringAt(x, y, text);
		y += lineHeight;
	    }
	}
    }
    
    /**
     * Maps the current message to a bold first line and an optional second line in the large font,
     * one font height lower. A type with no mapping draws nothing.
     */
    private void drawMessageText() {
	if (messageState != 0) {
	    int textY = Menu.bgColors.length + 5;
	    int firstText = -1;
	    int secondText = -1;
	    switch (messageType) {
	    case 17:
		firstText = 33;
		break;

	    case 28:
		firstText = 37;
		break;

	    case 29:
		firstText = 31;
		break;

	    case 31:
		firstText = 29;
		secondText = 30;
		break;

	    case 32:
		firstText = 26;
		secondText = 27;
		break;

	    case 33:
		firstText = 38;
		break;

	    case 34:
		firstText = 39;
		break;

	    case 35:
		firstText = 24;
		secondText = 25;
		break;

	    case 36:
		firstText = 27;
		secondText = 34;
		break;

	    case 37:
		firstText = 35;
		break;

	    case 38:
		firstText = 32;
		break;

	    case 39:
		firstText = 36;
		break;
	    default:
		new StringBuffer().append("Match.renderText - unhandled type ").append(messageType).toString();
		break;
	    }
	    if (firstText != -1 || secondText != -1) {
		engine.setFontBank(MathTables.boldFont);
		if (firstText != -1)
		    engine.drawStringCentered(textY, engine.getString(firstText));
		if (secondText != -1) {
		    int secondY = textY + engine.getFontHeight();
		    engine.setFontBank(MathTables.largeFont);
		    engine.drawStringCentered(secondY, engine.getString(secondText));
		}
	    }
	}
    }
    
    /**
     * Playback draws recorded frames from the stored camera positions. When the frames run out,
     * the replay returns to mode 0 and the live frame below is drawn in the same call. Any
     * exception is caught, and the rest of that frame is skipped.
     */
    public final void render() {
	try {
	    // replay playback: draw recorded frames until none are left
	    if (replay != null && replay.getMode() == 2) {
		int flags;
		// A frame count of 0 or less ends playback and returns replay to mode 0.
		if ((flags = replay.nextFrame()) > 0) {
		    replay.beginFrame();
		    Camera.camX = replay.getCameraX();
		    Camera.camY = replay.getCameraY();
		    camera.drawFrame();
		    bottomPosts.drawHighlight();
		    topPosts.drawHighlight();
		    replay.drawFrame();
		    replay.endFrame();
		    engine.setFontBank(MathTables.boldFont);
		    // The R marker is shown for frames whose flag bit 1 is clear.
		    if ((flags & 0x2) == 0)
			engine.drawStringAt(GameScreen.screenWidth - 30, 10, "R");
		} else {
		    replay.reset();
		    replay.setMode(0);
		}
	    }
	    if (replay == null || replay.getMode() != 2) {
		// The pitch is drawn only when no dialog is open and dialogStage is 0. While recording,
		// each frame's camera position is stored before anything is drawn.
		if (dialog == null && dialogStage == 0) {
		    camera.drawFrame();
		    bottomPosts.drawHighlight();
		    topPosts.drawHighlight();
		    if (replay != null && replay.getMode() == 1) {
			replay.beginFrame();
			replay.recordCamera(Camera.camX, Camera.camY);
		    }
		    ball.drawShadow();
		    int count = 0;
		    // Sixteen entries: both sets of posts, the ball and 7 slots per side. This fits the
		    // 17-entry array.
		    drawables[count++] = bottomPosts;
		    drawables[count++] = ball;
		    for (int i = 0; i < 7; i++) {
			drawables[count++] = sides[1].slots[i];
			drawables[count++] = sides[0].slots[i];
		    }
		    drawables[count++] = topPosts;
		    // bubble sort by draw order before drawing
		    int sorted = 0;
		    // Sorts ascending by getDepth(). Bubble sort only swaps on strictly greater, so equal
		    // depths keep insertion order.
		    while (sorted == 0) {
			sorted = 1;
			for (int idx = 0; idx < count - 1; idx++) {
			    int next = idx + 1;
			    if (drawables[idx].getDepth() > drawables[next].getDepth()) {
				GameObject swap = drawables[idx];
				drawables[idx] = drawables[next];
				drawables[next] = swap;
				sorted = 0;
			    }
			}
		    }
		    for (int idx = 0; idx < count; idx++) {
			drawables[idx].draw();
			// Entries are cleared after drawing, so the shared array holds no references between
			// frames.
			drawables[idx] = null;
		    }
		    if (replay != null && replay.getMode() == 1)
			replay.endFrame();
		}
		// A dialog replaces the score and message overlay. The pitch background is redrawn under
		// it, and scrolling text uses the plain font.
		if (dialog != null) {
		    engine.resetClip();
		    camera.drawBackground(Camera.camX, Camera.camY);
		    int font;
		    if (dialogStage != 2)
			font = MathTables.largeFont;
		    else
			font = MathTables.plainFont;
		    dialog.draw(font, font);
		} else {
		    sides[1].render();
		    sides[0].render();
		    drawScore();
		    drawAnnouncements();
		    drawMessageText();
		}
	    }
	} catch (Exception ex) {
	    new StringBuffer().append("Match.render - exception ").append
		(ex.getMessage()).toString();
	}
    }
    
    /**
     * Writes the tournament progress, then the match state, into one 2700-byte record buffer and
     * stores it. A loaded record must be read back in that same order.
     */
    public final void save() {
	engine.initRecordBuffer(2700);
	TournamentScreen.saveProgress(false);
	writeState();
	engine.saveRecordStore("IRSSt");
	engine.clearRecordBuffer();
    }

    /**
     * currentSide must be 0 or 1 here; the initial value -1 would index outside sides.
     */
    public static final int getOtherSide() {
	return sides[currentSide].otherSide;
    }
    
    /**
     * True when either side reports moving.
     */
    public static final boolean isSideMoving() {
	if (sides[1].moving || sides[0].moving) {
	    return true;
	}
	return false;
    }
    
    private static GameObject[] drawables = new GameObject[17];
}
