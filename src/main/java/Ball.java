/**
 * Simulates and draws one ball whose state lives entirely in static fields, so every instance and
 * static caller shares the same ball. The launch methods set match flags and call startFlight,
 * which records a start point, distance, peak rise, speed and bounce count. Each update then calls
 * finishMove, which steps the arc into temporary fields and commits them. Next, checkCollision,
 * handleBounds and handleCollision compare the new position with the previous frame's and end the
 * shot or call Match to start a line-out, kick, scrum or kick-off. A landing can spawn shorter
 * bounces, and save and load must stream the fields in the same order.
 */
final class Ball
extends GameObject {
    /**
     * Committed position and height, read by the collision, bounds and drawing code; stepFlight
     * never writes these directly.
     */
    public static int posX;
    public static int posY;
    public static int height;
    /**
     * Working copies that stepFlight writes and finishMove copies back into posX, posY and height;
     * recordTrail reuses them for its predictions.
     */
    public static int tempX;
    public static int tempY;
    public static int tempHeight;
    public static int angle;
    /**
     * -100000 is the value every reset path stores here; the drop and guided launches store the
     * launch y instead.
     */
    public static int bounceOffset = -100000;
    /**
     * Last frame's position, stored at the end of update; clearPrev restores -10000.
     */
    public static int prevX = -10000;
    public static int prevY = -10000;
    public static int prevHeight = -10000;
    /**
     * Sprite frame offset kept in 0 to 3, advanced by spinDir on each flight step; spinDir only
     * ever holds 0, -1 or 1.
     */
    private static int phase = 0;
    private static int spinDir = 0;
    private static int startX;
    private static int startY;
    private static int startHeight;
    /**
     * flightDistance is the progress at which the arc returns to its start height, flightHeight
     * the rise at the peak, and flightTime the time passed to stepFlight.
     */
    private static int flightDistance;
    private static int flightHeight;
    private static int flightTime;
    private static int speed;
    /**
     * cosStep is filled from the sine table and moves x; sinStep is filled from the cosine table
     * and moves y against its sign.
     */
    private static int cosStep;
    private static int sinStep;
    private static boolean resting = true;
    /**
     * Bounces left; a negative count from a launch is flipped to positive at the first landing,
     * which also picks a random spin.
     */
    private static int bounces;
    private static boolean hit = false;
    public static boolean finished = false;
    /**
     * Snapshots taken by finishMove and overwritten by stepFlight, so a landing or a coming to
     * rest is only committed when finishMove compares them.
     */
    private static boolean wasResting = true;
    private static boolean wasFinished = false;
    private static boolean bounced = false;
    /**
     * Shot kind; launchShot shortens the flight for 5 and 6, and placeBall sets 7.
     */
    public static short mode = 0;
    /**
     * Index 0 holds the current position, and indexes 1 and 2 the positions recordTrail predicts
     * 25 and 50 time units ahead.
     */
    public static int[] predictedX = new int[3];
    public static int[] predictedY = new int[3];
    public static int[] predictedHeight = new int[3];
    /**
     * Outgoing headings indexed by the direction slot from MathTables.toSlot, used when the ball
     * glances off a post.
     */
    public static int[] angleTable;

    /**
     * Writes the flight state in a fixed order that load reads back field by field, so a new field
     * must go in the same place in both.
     */
    public final void save() {
        engine.writeInt(posX);
        engine.writeInt(posY);
        engine.writeInt(height);
        engine.writeInt(angle);
        engine.writeInt(prevX);
        engine.writeInt(prevY);
        engine.writeInt(prevHeight);
        engine.writeInt(bounceOffset);
        engine.writeInt(startX);
        engine.writeInt(startY);
        engine.writeInt(startHeight);
        engine.writeInt(flightDistance);
        engine.writeInt(flightHeight);
        engine.writeInt(flightTime);
        engine.writeInt(speed);
        engine.writeInt(cosStep);
        engine.writeInt(sinStep);
        engine.writeBoolean(resting);
        engine.writeInt(bounces);
        engine.writeBoolean(hit);
        engine.writeBoolean(finished);
        engine.writeShort(mode);
        engine.writeInt(phase);
        engine.writeInt(spinDir);
    }

    /**
     * Reads in exactly the order save writes; the temp and was fields are not stored because
     * finishMove rebuilds them on every step.
     */
    public final void load() {
        posX = engine.readInt();
        posY = engine.readInt();
        height = engine.readInt();
        angle = engine.readInt();
        prevX = engine.readInt();
        prevY = engine.readInt();
        prevHeight = engine.readInt();
        bounceOffset = engine.readInt();
        startX = engine.readInt();
        startY = engine.readInt();
        startHeight = engine.readInt();
        flightDistance = engine.readInt();
        flightHeight = engine.readInt();
        flightTime = engine.readInt();
        speed = engine.readInt();
        cosStep = engine.readInt();
        sinStep = engine.readInt();
        resting = engine.readBoolean();
        bounces = engine.readInt();
        hit = engine.readBoolean();
        finished = engine.readBoolean();
        mode = engine.readShort();
        phase = engine.readInt();
        spinDir = engine.readInt();
    }

    Ball() {
        Ball.setPosition(43776, 53760, 0);
        Ball.setAngle(0);
    }

    public final int getDepth() {
        return posY;
    }

    public static final void setPosition(int x, int y, int h) {
        posX = x;
        posY = y;
        height = h;
    }

    /**
     * The sum is masked to 0..255, e.g. angle 250 rotated by 10 gives 4.
     */
    public static final void rotate(int delta) {
        Ball.setAngle(angle + delta & 255);
    }

    /**
     * Only an airborne ball is extended: distance grows by delta and peak rise by half of it, e.g.
     * delta 512 adds 256.
     */
    public static final void advanceFlight(int delta) {
        if (!resting) {
            flightDistance += delta;
            flightHeight += delta / 2;
        }
        // When the side to move is not the computer's, the heading lock is cleared on every call.
        if (Match.currentSide == 1 && !Match.sides[1].isComputer || Match.currentSide == 0 && !Match.sides[0].isComputer) {
            SquadController.lockHeading = -1;
        }
    }

    /**
     * Common launch path: puts the match into shot phase 5, marks the kicking slot and resets
     * curve and boost. It then starts a flight at speed 20480 with a negative bounce count, so the
     * first landing chooses a spin.
     */
    public final void launchShot(int side, int startAngle, int slot, boolean byComputer, int sound, int maxDist, int maxHeight, short shotMode) {
        int unit = 5;
        engine.playSoundEffect(sound);
        // This test runs before phaseState is set to 5 below, so mode takes shotMode only when a
        // shot phase is already under way.
        if (Match.phaseState == 5) {
            mode = shotMode;
        }
        Match.hasSpun = true;
        Match.selectedSlot = slot;
        Match.currentSide = side;
        Match.sides[side].slots[slot].state = 5;
        Match.sides[side].setSpeedLevel(2);
        Ball.setAngle(startAngle);
        Match.ready = true;
        // Computer kicks and phase 2 get no curve or boost window; every other launch starts both
        // timers at 12.
        if (byComputer || Match.phaseState == 2) {
            Match.curveTimer = 0;
            Match.boostTimer = 0;
        } else {
            Match.curveTimer = 12;
            Match.boostTimer = 12;
        }
        Match.phaseState = 5;
        Match.kickAngle = angle;
        Match.curveOffset = 0;
        Match.boostLevel = 0;
        SquadController.lockHeading = -1;
        // Mode 6 caps distance at 7680. Mode 5 uses 3840, moves to phase 8 and passes zero
        // bounces, so that ball stops at its first landing.
        if (mode == 6) {
            maxDist = 7680;
        }
        if (mode == 5) {
            maxDist = 3840;
            Match.phaseState = 8;
            unit = 0;
        }
        Ball.startFlight(startAngle, maxDist, maxHeight, 20480, -unit);
    }

    public final void launchDrop(int side, int startAngle, int slot, boolean charged, boolean byComputer, int maxDist, int maxHeight) {
        Match.sides[side].paused = true;
        // The launch y is kept in bounceOffset, and height is zeroed before startFlight takes its
        // start point.
        bounceOffset = posY;
        height = 0;
        this.launchShot(side, startAngle, slot, byComputer, 26, maxDist, maxHeight, (short)8);
        // These overwrite the zero boost and the boost timer that launchShot sets, so they must
        // come after the call.
        Match.boostLevel = 768;
        Match.boostTimer = 12;
    }

    public final void launchGuided(int side, int startAngle, int slot, int size, boolean charged, boolean byComputer, int maxDist, int maxHeight) {
        Match.sides[side].paused = true;
        bounceOffset = posY;
        height = 0;
        // Only maxHeight is shifted left by 8 here, e.g. 12 becomes 3072, while maxDist passes
        // unchanged.
        this.launchShot(side, startAngle, slot, byComputer, 26, maxDist, maxHeight << 8, (short)0);
    }

    public final void launch(int side, int angle, int slot, boolean byComputer, int sound, int power, int range) {
        // Power and range are both shifted left by 8, e.g. power 30 gives a distance of 7680;
        // bounceOffset is cleared after launchShot has run.
        this.launchShot(side, angle, slot, byComputer, sound, power << 8, range << 8, (short)4);
        bounceOffset = -100000;
    }

    /**
     * Places the ball ahead of a player along the heading, sets mode 7 and clears curve and boost,
     * leaving the ball resting at height 1536.
     */
    public final void placeBall(int side, int startX, int startY, int angle, int fighterSlot, int extraDistance) {
        int xOffset;
        int yOffset;
        Match.selectedSlot = fighterSlot;
        Match.currentSide = side;
        mode = 7;
        Ball.setAngle(angle);
        int slot = MathTables.toSlot(angle);
        int offsetX = 3;
        int offsetY = 3;
        // Slot 2 uses 2 for x, slot 7 uses 5 for both axes, and every other slot uses 3.
        switch (slot) {
            case 2: {
                offsetX = 2;
                break;
            }
            case 7: {
                offsetX = 5;
                offsetY = 5;
            }
        }
        // With extraDistance 1 in slot 0, the offsets are 4 times the sine and 4 times the negated
        // cosine of the angle.
        xOffset = (offsetX + extraDistance) * MathTables.sine(angle);
        yOffset = (offsetY + extraDistance) * (-MathTables.cosine(angle));
        posX = startX + xOffset;
        posY = startY + yOffset;
        height = 1536;
        // reset may replace this position: it zeroes it outside play and moves it to the match
        // target when Match.ready is false.
        Ball.reset();
        Match.kickAngle = Ball.angle;
        bounceOffset = -100000;
        Match.curveTimer = 0;
        Match.boostTimer = 0;
        Match.curveOffset = 0;
        Match.boostLevel = 0;
    }

    /**
     * Stores the heading masked to 0..255 and refreshes both direction steps from it.
     */
    public static final void setAngle(int value) {
        Ball.angle = value & 255;
        cosStep = MathTables.sine(angle);
        sinStep = MathTables.cosine(angle);
    }

    /**
     * Always leaves the ball resting; the position changes only outside play or before the match
     * is ready.
     */
    public static final void reset() {
        if (!Match.isPlaying()) {
            Ball.setPosition(0, 0, 0);
        } else if (!Match.ready) {
            Ball.setPosition(Match.targetX, Match.targetY, 0);
        }
        resting = true;
    }

    public static final boolean isResting() {
        return resting;
    }

    /**
     * Tests the x limits during a shot, using the previous x to require outward motion. It returns
     * true when y is at or beyond 15360 or 91904, which makes handleBounds test y against those
     * values instead of 3840 and 103680.
     */
    public static final boolean checkCollision() {
        if (Match.phaseState == 5) {
            if (posX <= 16128 && posX < prevX) {
                if (posY <= 15360 || posY >= 91904) {
                    return true;
                }
                // Otherwise a goal kick simply ends, and any other shot gives a line-out to the
                // other side at the previous frame's y.
                if (Match.isGoalKick()) {
                    finished = true;
                    Ball.endShot();
                    return false;
                }
                Match.startLineOut(Match.getOtherSide(), true, 16896, prevY);
            } else if (posX >= 71168 && posX > prevX) {
                if (posY <= 15360 || posY >= 91904) {
                    return true;
                }
                if (Match.isGoalKick()) {
                    finished = true;
                    Ball.endShot();
                    return false;
                }
                Match.startLineOut(Match.getOtherSide(), false, 70400, prevY);
            }
        }
        return false;
    }

    /**
     * Detects a crossing of y 15360 or 91904 during a shot while neither side is moving. It scores
     * for the current side when that side attacks the end, x is strictly between 40704 and 46848,
     * and height is 2304 or more now or on the previous frame.
     */
    public final void handleCollision() {
        int result = 2;
        if (Match.phaseState != 5 || Match.sides[0].moving || Match.sides[1].moving) {
            return;
        }
        // Both the previous and the current y are tested, so a ball that jumps past the line in
        // one step is still caught. Result 2 means no crossing, and 3 a crossing with no score.
        if (prevY > 15360 && posY <= 15360) {
            // Crossing 15360 gives result 1 and crossing 91904 gives result 0, which startKickOff
            // receives as its first argument.
            result = posX > 40704 && posX < 46848 && Match.sides[Match.currentSide].attacksUp && (height >= 2304 || prevHeight >= 2304) ? 1 : 3;
        } else if (prevY < 91904 && posY >= 91904) {
            result = posX > 40704 && posX < 46848 && !Match.sides[Match.currentSide].attacksUp && (height >= 2304 || prevHeight >= 2304) ? 0 : 3;
        }
        boolean atPost = false;
        if (result == 3) {
            // A miss within 512 of x 40704 or 46848, now or on the previous frame, counts as
            // reaching a post.
            if (posX > 40192 && posX < 41216 || posX > 46336 && posX < 47360 || prevX > 40192 && prevX < 41216 || prevX > 46336 && prevX < 47360) {
                atPost = true;
            }
            if (atPost) {
                boolean deflected = false;
                // Only a ball still moving toward the y it crossed is deflected: below y 53504
                // that means y decreasing, otherwise y increasing. The ball is snapped to the post
                // on its side of 43776.
                if (posY < 53504) {
                    if (posY < prevY) {
                        posX = posX < 43776 ? 40704 : 46848;
                        posY = 15360;
                        deflected = true;
                    }
                } else if (posY > prevY) {
                    posX = posX < 43776 ? 40704 : 46848;
                    posY = 91904;
                    deflected = true;
                }
                if (deflected) {
                    // The new heading comes from angleTable by direction slot, and a flight of
                    // 3840 starts with half the arc and -2 bounces; finishMove applies its first
                    // step at once.
                    angle = angleTable[MathTables.toSlot(angle)];
                    Ball.startFlight(angle, 3840, flightHeight / 2, speed, -2);
                    Ball.finishMove();
                }
                // A post contact returns whether or not it deflected, so no kick-off follows.
                return;
            }
        } else if (result != 2) {
            Match.startKickOff(result, Match.getGoalCue(), Match.isConversion() ? 2 : 3);
        }
    }

    /**
     * Clamps the ball into x 0..87552 and y 0..107520; any clamp ends the shot with the ball
     * resting on the ground.
     */
    public static final void handleBounds(boolean forceBounce) {
        boolean clamped = false;
        if (posX < 0) {
            posX = 0;
            clamped = true;
        }
        if (posX > 87552) {
            posX = 87552;
            clamped = true;
        }
        if (posY < 0) {
            posY = 0;
            clamped = true;
        }
        if (posY > 107520) {
            posY = 107520;
            clamped = true;
        }
        if (clamped) {
            Ball.reset();
            height = 0;
            finished = true;
            Ball.endShot();
            return;
        }
        if (Match.phaseState == 5) {
            // && binds tighter than ||, so y at or below 3840 triggers even without forceBounce;
            // the 91904 and 103680 branch below works the same way.
            if (forceBounce && posY <= 15360 || posY <= 3840) {
                if (Match.isGoalKick()) {
                    finished = true;
                    Ball.endShot();
                    return;
                }
                // The other side restarts with a kick when the current side attacks that end, and
                // with a scrum when it does not.
                if (Match.sides[Match.currentSide].attacksUp) {
                    Match.startKick(Match.getOtherSide(), 43776, 32256, false, 29);
                } else {
                    Match.startScrum(Match.getOtherSide(), 43776, 19200, 38);
                }
            } else if (forceBounce && posY >= 91904 || posY >= 103680) {
                if (Match.isGoalKick()) {
                    finished = true;
                    Ball.endShot();
                    return;
                }
                if (!Match.sides[Match.currentSide].attacksUp) {
                    Match.startKick(Match.getOtherSide(), 43776, 75008, false, 29);
                } else {
                    Match.startScrum(Match.getOtherSide(), 43776, 88064, 38);
                }
            }
        }
    }

    public static final void clearPrev() {
        prevX = -10000;
        prevY = -10000;
        prevHeight = -10000;
    }

    /**
     * Order matters: the flight step commits the new position first, the line tests compare it
     * with the previous frame, and prev is stored last so the next frame's crossing tests see this
     * one.
     */
    public final void update() {
        Ball.finishMove();
        boolean forceBounce = Ball.checkCollision();
        Ball.handleBounds(forceBounce);
        this.handleCollision();
        prevX = posX;
        prevY = posY;
        prevHeight = height;
    }

    public final void draw() {
        if (Match.pitchBank != -1) {
            // Positions are scaled, shifted right by 8 and offset by the camera; subtracting
            // height lifts the ball above its ground point, and the frame is 6 plus phase.
            int drawX = (MathTables.scaleUp(posX) >> 8) - Camera.camX;
            int drawY = (MathTables.scaleUp(posY - height) >> 8) - Camera.camY;
            engine.setActiveBank(Match.pitchBank);
            engine.drawBankImage(drawX, drawY, 6 + phase);
            this.queueDraw(Match.pitchBank, drawX, drawY, 6 + phase);
        }
    }

    public final void drawShadow() {
        // No shadow is drawn while a resting ball waits in phase 2, while a side is moving, or
        // when there is no pitch bank.
        if (Match.phaseState == 2 && Ball.isResting() || Match.isSideMoving() || Match.pitchBank == -1) {
            return;
        }
        // The shadow sits a quarter of the height down and to the right, e.g. height 2048 moves it
        // 512 units each way, plus 2 screen pixels in x.
        int shadowX = posX + (height >> 2);
        int shadowY = posY + (height >> 2);
        int screenX = (MathTables.scaleUp(shadowX) >> 8) - Camera.camX + 2;
        int screenY = (MathTables.scaleUp(shadowY) >> 8) - Camera.camY;
        engine.setActiveBank(Match.pitchBank);
        engine.drawBankImage(screenX, screenY, 10);
        this.queueDraw(Match.pitchBank, screenX, screenY, 10);
    }

    /**
     * Starts a new arc from the current position and height with the given distance, peak rise,
     * speed and bounce count, and clears finished, resting and hit.
     */
    private static void startFlight(int flightAngle, int dist, int arc, int spd, int bounceCount) {
        bounces = bounceCount;
        startX = posX;
        startY = posY;
        startHeight = height;
        flightDistance = dist;
        flightHeight = arc;
        flightTime = 0;
        speed = spd;
        cosStep = MathTables.sine(flightAngle);
        sinStep = MathTables.cosine(flightAngle);
        Ball.angle = flightAngle;
        finished = false;
        Ball.resting = false;
        hit = false;
    }

    /**
     * Predicts two points by stepping with bouncing off at flightTime plus 25 and plus 50. A
     * resting ball, or one that lands on the first step, repeats its last position. Each step also
     * advances phase.
     */
    public final void recordTrail() {
        int t = flightTime;
        predictedX[0] = posX;
        predictedY[0] = posY;
        predictedHeight[0] = height;
        tempX = posX;
        tempY = posY;
        tempHeight = height;
        wasResting = resting;
        for (int i = 1; i < 3; ++i) {
            if (!wasResting) {
                t += 25;
                Ball.stepFlight(t, false);
            }
            predictedX[i] = tempX;
            predictedY[i] = tempY;
            predictedHeight[i] = tempHeight;
        }
    }

    /**
     * Does nothing unless finished is set. It then clears bounceOffset, gives a conversion's
     * kick-off to the other side during a shot, resets the goal kick, and unpauses both sides,
     * clearing focus timers where a focus slot is set.
     */
    public static final void endShot() {
        if (!finished) {
            return;
        }
        bounceOffset = -100000;
        if (Match.phaseState == 5) {
            if (Match.isConversion()) {
                Match.startKickOff(Match.currentSide == 0 ? 1 : 0, 28, 0);
            }
            Match.resetGoalKick();
        }
        for (int i = 0; i < 2; ++i) {
            Match.sides[i].paused = false;
            if (Match.sides[i].focusSlot == -1) continue;
            Match.sides[i].holdTimer = 0;
            Match.sides[i].focusTimer = 0;
            Match.sides[i].focusSlot = -1;
        }
    }

    /**
     * Advances the flight by 25 time units and commits stepFlight's temp position and was flags;
     * endShot runs only when finished turns true here.
     */
    private static void finishMove() {
        tempX = posX;
        tempY = posY;
        tempHeight = height;
        wasFinished = finished;
        wasResting = resting;
        if (!resting) {
            flightTime += 25;
            Ball.stepFlight(flightTime, true);
        }
        if (resting != wasResting) {
            if (wasResting && !Match.isPlaying()) {
                Ball.setPosition(0, 0, 0);
            }
            resting = wasResting;
        }
        // hit is set when the ball lost height on this step.
        hit = bounced;
        if (finished != wasFinished) {
            finished = wasFinished;
            if (finished) {
                Ball.endShot();
            }
        }
        posX = tempX;
        posY = tempY;
        height = tempHeight;
    }

    /**
     * Computes the position at time t on the current arc into the temp fields; with speed 20480
     * and t 25, progress is 20480*25>>8 = 2000.
     */
    private static void stepFlight(int t, boolean bounce) {
        bounced = false;
        wasFinished = false;
        if (resting) {
            return;
        }
        if (flightDistance <= 0) {
            tempHeight = 0;
            wasFinished = true;
            wasResting = true;
        }
        int progress = speed * t >> 8;
        tempX = startX + (cosStep * progress >> 8);
        tempY = startY - (sinStep * progress >> 8);
        // parabolic arc over the flight distance, peaking halfway
        int t256 = 256 * progress / flightDistance;
        // Progress 2000 of 7680 gives t256 66 and curve 12540. At t256 128, curve is 16384 and
        // height reaches startHeight plus flightHeight; past 256, curve turns negative and the
        // ball falls.
        int curve = t256 * (256 - t256);
        int prevH = tempHeight;
        tempHeight = startHeight + flightHeight * curve / 16384;
        if (prevH > tempHeight) {
            bounced = true;
        }
        phase = phase + spinDir & 3;
        // wasFinished is set before any bounce is started, so finishMove reports the shot finished
        // and calls endShot even when a new bounce begins.
        if (tempHeight <= 0) {
            tempHeight = 0;
            wasFinished = true;
            if (bounces == 0) {
                spinDir = 0;
                wasResting = true;
                return;
            }
            if (bounce) {
                // Each bounce turns by nextRandom(40) minus 20 and keeps a quarter of the distance
                // and peak and half the speed. From 20480, the bounces last 5120 and 1280; the
                // next would be 320, below 1280, so the ball rests.
                int newAngle = angle + (engine.nextRandom(40) - 20) & 255;
                int newDist = flightDistance >> 2;
                int newH = flightHeight >> 2;
                int newSpeed = speed >> 1;
                if (newDist < 1280 || bounces == 0) {
                    spinDir = 0;
                    wasResting = true;
                    return;
                }
                // A negative count is made positive and a random spin is chosen once; later
                // bounces reverse the spin.
                if (bounces < 0) {
                    bounces = -bounces;
                    spinDir = engine.nextRandom(2) == 0 ? -1 : 1;
                } else {
                    spinDir = -spinDir;
                }
                // startFlight stores the count, and the decrement then leaves one fewer for the
                // next landing.
                Ball.startFlight(newAngle, newDist, newH, newSpeed, bounces);
                --bounces;
                return;
            }
            wasResting = true;
        }
    }

    static {
        // Index 4 keeps the array default of zero.
        int[] table = new int[8];
        table[0] = 128;
        table[1] = 96;
        table[2] = 192;
        table[3] = 32;
        table[5] = 224;
        table[6] = 64;
        table[7] = 160;
        angleTable = table;
    }
}
