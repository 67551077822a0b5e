/*
 * Simulates one car per instance, driven by player input or along a route of nodes. runState
 * dispatches on a state number that decides whether the car reads input (driveNormal), follows its
 * route (steerAlongRoute), holds still, retires, or only waits on a timer; these set thrust, drag
 * and steerAngle. update() turns those values into a new velocity and heading, proposes
 * nextPosition and nextHeading, rebuilds the corner points, and runs checkCollisions against tiles
 * and obstacles; a rejected move is rolled back by undoMove, and commitMove makes an accepted one
 * final. collideWith exchanges impulses between two cars using their corner points, while
 * ranksBeforePlayer and updateProgress compare race progress with Main.player. Stats come from
 * Main tables through reloadStats, a boost scales them until endBoost recomputes them, and the
 * timestamps timeoutSince and removalSince together with spawnTimer drive respawning, removal and
 * the spawn cycle of classes 9 to 11.
 */
package unnamed;

import qualero.Main;

/**
 * A car driven by input or by a route, depending on type and state. Each update proposes a move in
 * nextPosition, nextHeading and the corner points, then accepts or rejects it against tiles,
 * obstacles and other cars.
 */
public final class AiCar extends Cell {
    /**
     * Elasticity that collideWith passes to both applyImpact calls in a car-on-car bump: five
     * quarters of intToFixed(1).
     */
    private static final int bumpElasticity = Main.intToFixed(5) / 4;
    /**
     * Compared with a lengthSquared result in applyImpact, so it is a squared distance: the square
     * of the 49152 step times 4, that is the square of two steps. Closer centres get a push away
     * from the other car, farther ones a fixed push along the impulse.
     */
    private static final int closeBumpRange = Main.fixedMul(Main.fixedMul(49152, 49152), Main.intToFixed(4));
    /**
     * Extra acceleration percentages for a boost, read through boostPercent, which clamps the
     * model to 3 so every model above 3 shares the last entry.
     */
    private static final int[] boostPercents = {150, 150, 50, 100};
    /**
     * Squared distance of two 49152 steps within which an ordinary route car counts its node as
     * reached and picks the next one.
     */
    private static final int ordinaryReachRange = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(2)), Main.fixedMul(49152, Main.intToFixed(2)));
    /**
     * Same test for classes 9 to 11 with one step, so those cars must get closer to a node before
     * advancing.
     */
    private static final int specialReachRange = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(1)), Main.fixedMul(49152, Main.intToFixed(1)));
    /**
     * Squared radius of five steps inside which scoreRoute treats another car or marker as being
     * in the way of a branch.
     */
    private static final int avoidRange = Main.fixedMul(Main.fixedMul(49152, Main.intToFixed(5)), Main.fixedMul(49152, Main.intToFixed(5)));
    /**
     * In tiles: 271 / 32 is 8, times 3 is 24, halved is 12, so spawnAheadOfPlayer takes only nodes
     * fewer than 12 tiles from the aim point on both axes.
     */
    private static final int spawnRange = Main.maxInt(271, 236) / 32 * 3 / 2;
    /**
     * Distance of 1.5 steps that isBlockedAhead projects past each front corner along the travel
     * direction.
     */
    public static final int frontOffset = Main.fixedMul(49152, Main.fixedDiv(Main.intToFixed(3), Main.intToFixed(2)));
    /**
     * Shorter projection of one step, used for the second pair of probe points in isBlockedAhead.
     */
    public static final int sideOffset = Main.fixedMul(49152, Main.fixedDiv(Main.intToFixed(2), Main.intToFixed(2)));
    /**
     * Smallest sideways speed a player's shallow wall hit keeps in bounceOffWall; this value is
     * for cars at least as wide as row 3 of table 10.
     */
    private static final int minBounceWidest = Main.intToFixed(30) / 10;
    /**
     * For cars at least as wide as row 2 of table 10 but narrower than row 3.
     */
    private static final int minBounceWide = Main.intToFixed(32) / 10;
    /**
     * The two narrowest width bands, below row 2, both use intToFixed(18) / 10.
     */
    private static final int minBounceNarrow = Main.intToFixed(18) / 10;
    private static final int minBounceNarrowest = Main.intToFixed(18) / 10;
    /**
     * Behaviour state read by dispatchState: 0 input driving, 1 route driving, 2 and 5 idle, 3
     * holding still, 4 retiring, 6 and 7 timed variants of 0 and 1, 8 route driving until removal,
     * and 9 to 14 warning states that only wait for the timeout.
     */
    private int state;
    /**
     * Classes 9 to 11 form the special class of isSpecialClass, with their own route line, size
     * table row and spawn cycle; type 3 cars also read carClass - 5 as a colour row, and
     * handleCrash reports an actor's carClass as nearActorIndex.
     */
    public int carClass;
    /**
     * heading, snappedHeading and nextHeading are in quarter degrees, 0..1439 after normalizeAngle;
     * >> 2 gives degrees.
     */
    public int heading;
    /**
     * nextHeading rounded to the nearest multiple of 90 quarter degrees each update; e.g. 130
     * gives (130 + 45) / 90 * 90 = 90.
     */
    public int snappedHeading;
    /**
     * Tentative heading built up in update; it is not kept normalised, so every reader passes it
     * through normalizeAngle first.
     */
    public int nextHeading;
    /**
     * Tentative packed position; the corners and every collision test use it instead of position
     * until commitMove copies it over.
     */
    public long nextPosition;
    /**
     * Steering input for this tick, negative from steerLeft and positive from steerRight; update
     * adds it to turnRate and shifts the drive direction by steerAngle / 4 degrees.
     */
    public int steerAngle;
    /**
     * When set, adjustThrottle and setBrakeLevel swap roles, thrust pushes opposite driveAngle,
     * and driveNormal mirrors the steering keys.
     */
    public boolean reversing;
    /**
     * Set while brake drag is applied; it keeps trailActive on.
     */
    public boolean braking;
    /**
     * Cell.now() when the speed first fell to the slow limit, or 0; adjustThrottle and
     * setBrakeLevel may switch direction once it is more than 600 ms old.
     */
    private int slowSince;
    /**
     * Set by retire and cleared by resetPosition.
     */
    public boolean retiring;
    /**
     * While set, driveNormal and steerAlongRoute only call slowDown; reset clears it.
     */
    public boolean stalled;
    /**
     * Angular velocity in quarter degrees per update: steerAngle accumulates into it, it is added
     * to nextHeading, and it decays by turnDamping every update.
     */
    public int turnRate;
    /**
     * Heading change added to nextHeading every update; bounceOffWall sets it from the wall spin,
     * and commitMove and resetPosition clear it.
     */
    public int driftOffset;
    /**
     * Push along the drive direction; driveNormal and steerAlongRoute reset it to 100 each tick
     * and throttle and steering add to it. When it equals 100 + drag, update applies neither
     * thrust nor resistance.
     */
    private int thrust;
    /**
     * Added to the base resistance of 100 in update; brakes set it to brakeForce, and update adds
     * 100 when heading and travel differ by more than 90 degrees.
     */
    private int drag;
    /**
     * Allocated once by prepare; nothing in this class reads or writes its entries.
     */
    public boolean[] visited;
    /**
     * Starts at Main.lapCount - 1 in prepare; a lower value ranks ahead in ranksBeforePlayer.
     */
    public int lapsLeft;
    /**
     * A lower value ranks ahead in ranksBeforePlayer, and updateProgress uses it to pick the
     * checkpoint to measure against.
     */
    public int checkpointsLeft;
    /**
     * Stays 0 until the car finishes; a finished car is ranked on this value alone.
     */
    public int finishTime;
    /**
     * Respawn tile; tryFindSpot searches around it, and respawnDir is turned into an angle by
     * Main.directionAngle.
     */
    public int respawnX;
    public int respawnY;
    public int respawnDir;
    /**
     * Squared distance to the current checkpoint, written by updateProgress; the smaller value
     * ranks ahead when laps and checkpoints tie.
     */
    public int checkpointDistance;
    /**
     * Boosts taken since prepare; startBoost refuses once this reaches boostCharges.
     */
    public int boostsUsed;
    /**
     * Main.frameCounter when the boost began, or 0; update ends the boost 15 frames later.
     */
    public int boostTime;
    public boolean boosting;
    /**
     * Set by undoMove on a rejected move and cleared when a move passes checkCollisions;
     * steerAlongRoute counts it into stuckCounter, and steering uses full force while recovering
     * below speed 500.
     */
    public boolean recovering;
    /**
     * Cell.now() when the timeout wait began, or 0 when no wait is running.
     */
    public int timeoutSince;
    /**
     * Same for the removal wait in checkRemoval.
     */
    public int removalSince;
    /**
     * Row of table 10 for the stats; setModel reads sizes from table 17 for values of 4 and up,
     * and draw uses drawRacer for type 7 with such models.
     */
    private int carModel;
    /**
     * Decided at the end of each accepted update and read by leaveTrail; a rejected move clears
     * it.
     */
    private boolean trailActive;
    /**
     * Corners of the car's box around nextPosition, turned by the sprite frame; updateCorners
     * rebuilds them and the collision code tests them.
     */
    public long frontLeft;
    public long frontRight;
    public long rearLeft;
    public long rearRight;
    /**
     * Midpoints of the two long sides, used as two extra wall probes.
     */
    public long sideLeft;
    public long sideRight;
    /**
     * Rear corners from before the last update, where trail segments start; 0 means there is no
     * earlier frame and leaveTrail draws nothing.
     */
    private long prevRearLeft;
    private long prevRearRight;
    /**
     * Row of table 16 that gives an opponent its model, boost charges and upgrade levels.
     */
    private int opponentProfile;
    /**
     * Each level adds 10 percent to acceleration and cruiseAcceleration.
     */
    private int aggression;
    /**
     * Drag applied while braking.
     */
    private int brakeForce;
    /**
     * Full steering deflection, and the base amount turnRate decays per update.
     */
    private int steerForce;
    /**
     * Thrust added per throttle call at speeds up to lowSpeedLimit; cruiseAcceleration applies
     * above that up to four times lowSpeedLimit, and half of it beyond.
     */
    private int acceleration;
    private int cruiseAcceleration;
    /**
     * Speeds are lengthSquared values, so this, topSpeed and the other speed limits are squared
     * magnitudes.
     */
    private int lowSpeedLimit;
    /**
     * Throttle stops adding thrust at or above this squared speed.
     */
    private int topSpeed;
    /**
     * Cap on the sideways correction per update that pulls velocity toward the drive direction.
     */
    private int grip;
    /**
     * Squared speed at which steering reaches full force; below it steerAngle scales linearly.
     */
    private int steerSpeedScale;
    /**
     * Used in both inverse-mass terms of applyImpact.
     */
    private int mass;
    public int boostCharges;
    /**
     * When set, side grip grows with speed in update; every boost sets it.
     */
    private boolean speedGrip;
    private int colorIndex;
    /**
     * Copied by reloadStats from the size tables; lightRange is stored doubled by the * 32 / 16.
     */
    public int lightSpread;
    public int lightRange;
    /**
     * Box size halved in updateCorners; width also picks the player's minimum bounce band.
     */
    private int width;
    private int length;
    /**
     * Index of the route node the car drives to in currentLine(); chooseRoute replaces it once the
     * node is reached.
     */
    private int routeNode;
    /**
     * Non-negative values count updates spent recovering, up to 5 before the reverse manoeuvre;
     * negative values count steps of that manoeuvre.
     */
    private int stuckCounter;
    /**
     * Squared distance to routeNode at the last 25-frame progress check; being no closer to the
     * same node at the next check starts a timeout.
     */
    private int lastDistance;
    /**
     * routeNode at that check; -1 after prepare so the first check never matches.
     */
    private int lastNode;
    /**
     * Spawn counter for special cars: negative values count up as a delay, -1 requests a spawn,
     * and 0 or more count updates spent off screen while active.
     */
    private int spawnTimer;
    /**
     * Rejected moves since the last commitMove.
     */
    public int collisionCount;
    /**
     * Static, so one latch is shared by every car; driveNormal sets and clears it only when
     * Main.autoAccelerate is on.
     */
    public static boolean throttleLatched;

    /**
     * Class and model are stored before reloadStats, which reads type, carClass and carModel; any
     * stateFlag other than 2 sets the inherited deferred flag.
     */
    public AiCar(Main game, int type, int stateFlag, int carClass, int model) {
        super(game, type);
        if (stateFlag != 2) { deferred = true; }
        this.carModel = model;
        this.carClass = carClass;
        heading = 0;
        this.state = stateFlag;
        velocity = 0L;
        reloadStats();
    }

    /**
     * Puts the car at a standstill at its current position facing angle degrees; clearing the
     * previous rear corners stops leaveTrail drawing a streak from the old spot.
     */
    public final void reset(int angle) {
        prevRearLeft = 0L;
        prevRearRight = 0L;
        stalled = false;
        recovering = false;
        resetPosition(angle, 0);
        finishTime = 0;
        checkpointDistance = 0;
        // Only a state-0 car clears the camera lead and the held throttle.
        if (state == 0) {
            Main.resetCameraLead();
            throttleLatched = false;
        }
        // Special-class cars are switched off and wait half a spawn delay before updateSpawnCycle
        // can place them.
        if (isSpecialClass()) {
            startSpawnDelay(true);
            setActive(false);
        }
    }

    /**
     * Commits the tentative move: position from nextPosition and heading from nextHeading.
     */
    public final void commitMove() {
        // An accepted move ends any run of rejected moves, so undoMove's count toward the stop
        // after 10 starts over.
        collisionCount = 0;
        setPosition(nextPosition);
        heading = nextHeading;
        driftOffset = 0;
    }

    /**
     * reloadStats runs last because every stat depends on the new type, class and model.
     */
    public final void configure(int type, int stateFlag, int carClass, int model) {
        this.type = type;
        state = stateFlag;
        this.carClass = carClass;
        carModel = model;
        reloadStats();
    }

    /**
     * Takes timed and warning states back to the state they came from; 0 to 3 and 5 stay, 4
     * becomes 1. State 11 returns to 8, not 1, so a car that was waiting for removal resumes that
     * wait.
     */
    private final void restoreBaseState() {
        if (state == 6) {
            state = 0;
        } else if (state == 7 || state == 8) {
            state = 1;
        } else if (state == 9) {
            state = 0;
        } else if (state == 10) {
            state = 1;
        } else if (state == 11) {
            state = 8;
        } else if (state == 12) {
            state = 2;
        } else if (state == 13) {
            state = 3;
        } else if (state == 4) {
            state = 1;
        } else if (state == 14) {
            state = 1;
        }
    }

    /**
     * Moves 0, 1, 2, 3, 4 and the removal state 8 to 9, 10, 12, 13, 14 and 11; other states stay.
     * In 9 to 14 the car only waits in checkTimeout and draw adds the splash.
     */
    private final void enterWarningState() {
        if (state == 8) {
            state = 11;
        } else if (state == 0) {
            state = 9;
        } else if (state == 1) {
            state = 10;
        } else if (state == 8) {
            state = 11;
        } else if (state == 2) {
            state = 12;
        } else if (state == 3) {
            state = 13;
        } else if (state == 4) {
            state = 14;
        }
    }

    /**
     * Only 0 and 1 get a timed variant (6 and 7); any other state is left as it is, so
     * requestRespawn does nothing then.
     */
    private final void startTimeout() {
        if (state == 1) {
            state = 7;
        } else if (state == 0) {
            state = 6;
        }
    }

    /**
     * Gives model and colour joined by a comma, e.g. 2,5.
     */
    public final String toString() {
        return new StringBuffer().append(carModel).append(",").append(colorIndex).toString();
    }

    /**
     * angle is in degrees and speed is the size of the starting velocity; the call also leaves any
     * timed or warning state through restoreBaseState.
     */
    private void resetPosition(int angle, int speed) {
        restoreBaseState();
        // Degrees become quarter degrees here; the velocity then uses heading >> 2 to get back to
        // degrees.
        heading = normalizeAngle(angle << 2);
        nextHeading = heading;
        velocity = Main.vectorFromAngle(heading >> 2, speed);
        // Dropping the tentative move must come before updateCorners, which builds the box around
        // nextPosition.
        nextPosition = position;
        retiring = false;
        braking = false;
        updateCorners();
        removalSince = 0;
        timeoutSince = 0;
        steerAngle = 0;
        slowSince = 0;
        turnRate = 0;
        driftOffset = 0;
        thrust = 0;
        drag = 0;
        reversing = false;
        recovering = false;
        boostTime = 0;
        boosting = false;
        spawnTimer = 0;
    }

    /**
     * Sets the race counters before a start; Main.layoutCheckpoints is handed this car.
     */
    public final void prepare() {
        restoreBaseState();
        // visited is allocated once, sized by maxSpawns at that moment.
        if (visited == null) { visited = new boolean[Main.maxSpawns]; }
        // lapsLeft counts the laps after the current one.
        lapsLeft = Main.lapCount - 1;
        Main.layoutCheckpoints(this, true);
        boostsUsed = 0;
        // Route cars start again from node 0, and lastNode -1 keeps the first progress check from
        // reading as no progress.
        if (state == 1) {
            routeNode = 0;
            lastNode = -1;
        }
    }

    /**
     * Models below 4 take width, length and mass from table 10; others take size from table 17 row
     * model - 4 and the mass of table 10 row clampIndex(2). reloadStats sets these three again
     * from its own sources.
     */
    public final void setModel(int model, int color) {
        carModel = model;
        colorIndex = color;
        if (carModel < 4) {
            width = Main.tableValue(10, carModel, 3);
            length = Main.tableValue(10, carModel, 4);
            mass = Main.tableValue(10, carModel, 7);
        } else {
            width = Main.tableValue(17, carModel - 4, 1);
            length = Main.tableValue(17, carModel - 4, 2);
            mass = Main.tableValue(10, Main.clampIndex(2), 7);
        }
    }

    public final int getObjectType() {
        return 1;
    }

    private final void startSpawnDelay(boolean halved) {
        int minDelay;
        int maxDelay;
        if (carClass == 9) {
            minDelay = 20;
            maxDelay = 300;
        } else if (carClass == 10) {
            minDelay = 10;
            maxDelay = 200;
        } else {
            minDelay = 30;
            maxDelay = 400;
        }
        // Stored negative so updateSpawnCycle can count up; e.g. class 9 gives -(20 +
        // randomBelow(280)).
        spawnTimer = -(minDelay + Main.randomBelow(maxDelay - minDelay));
        // Halving rounds toward zero, and a minimum delay of at least 10 keeps the result at -5 or
        // below, so the counter always passes -1.
        if (halved) {
            spawnTimer /= 2;
        }
    }

    public final boolean isPlayer() {
        return type == 0;
    }

    /**
     * Steering stops at once; speed then falls through slowDown in later updates.
     */
    public final void stall() {
        stalled = true;
        steerAngle = 0;
    }

    /**
     * reloadStats picks up the new profile and aggression, including the model and upgrade levels
     * from table 16.
     */
    public final void setOpponent(int profile, int color, int aggressionLevel) {
        colorIndex = color;
        opponentProfile = profile;
        aggression = aggressionLevel;
        reloadStats();
    }

    /**
     * Changes only this car's velocity, so collideWith calls it once per car; types 1 and 3 never
     * react. For an obstacle it returns true when the hit is hard enough to break it, and car
     * bumps always return false.
     */
    private boolean applyImpact(int angle, int otherMass, long otherVelocity, long otherPoint, boolean obstacle,
            int breakLimit, int elasticity) {
        if (type == 1 || type == 3) { return false; }
        // Impulse along the relative velocity, scaled by elasticity and divided by the sum of the
        // inverse-mass terms 4096 / mass, then negated so it opposes the approach.
        long impulse = Main.negateVector(Main.divideVectorFixed(Main.scaleVectorFixed(Main.subtractVectors(velocity, otherVelocity), elasticity),
                Main.fixedDiv(4096, mass) + Main.fixedDiv(4096, otherMass)));
        if (obstacle) {
            // Break test: when the squared velocity change the obstacle would get, impulse divided
            // by its mass, exceeds breakLimit, the obstacle breaks and the car takes only half its
            // own change.
            if (Main.lengthSquared(Main.divideVectorFixed(impulse, otherMass)) > breakLimit) {
                velocity = Main.addVectors(velocity, Main.divideVector(Main.divideVectorFixed(impulse, mass), 2));
                return true;
            }
            velocity = Main.addVectors(velocity, Main.divideVectorFixed(impulse, mass));
            return false;
        }
        // Between cars the full change applies, followed by an extra shove.
        velocity = Main.addVectors(velocity, Main.divideVectorFixed(impulse, mass));
        long offset;
        // Centres farther apart than closeBumpRange get a fixed extra push of 11000 along the
        // impulse.
        if (Main.lengthSquared(offset = Main.subtractVectors(nextPosition, otherPoint)) > closeBumpRange) {
            int impulseAngle = Main.vectorAngle(impulse);
            velocity = Main.addVectors(velocity, Main.vectorFromAngle(-impulseAngle, 11000));
        } else {
            int awayAngle;
            int spread;
            // awayAngle is negated like the other vectorFromAngle inputs, so the shove follows
            // offset away from the other car; spread is its angle to this car's heading folded to
            // 180 or less, and the shove is 3500 plus sinScaled(spread, 3000).
            for (spread = Main.absInt(angleDiff(awayAngle = -Main.vectorAngle(offset), normalizeAngle(angle) >> 2)); spread > 180; spread -= 180) { }
            velocity = Main.addVectors(velocity, Main.vectorFromAngle(awayAngle, 3500 + Main.sinScaled(spread, 3000)));
        }
        return false;
    }

    // true when the point lies inside all four edges of the car
    private boolean isPointInside(AiCar car, long point, int margin) {
        // Each edge is a direction plus a start corner; passing the outside test for none of the
        // four means inside, whatever the box's rotation.
        if (isOutsideEdge(Main.subtractVectors(car.frontLeft, car.frontRight), car.frontRight, point, margin)) { return false; }
        if (isOutsideEdge(Main.subtractVectors(car.frontRight, car.rearRight), car.rearRight, point, margin)) { return false; }
        if (isOutsideEdge(Main.subtractVectors(car.rearLeft, car.frontLeft), car.frontLeft, point, margin)) { return false; }
        if (isOutsideEdge(Main.subtractVectors(car.rearRight, car.rearLeft), car.rearLeft, point, margin)) { return false; }
        return true;
    }

    /**
     * Finds which side of the line through start along edge the point lies on by comparing slopes
     * from fixedDiv, handling a vertical offset and a vertical edge first so neither is divided by
     * zero. With edge (4, 0) from (0, 0) and margin 0, point (2, 1) has slope 1/2 above the edge
     * slope 0 and is outside, while (2, -1) is inside.
     */
    private static boolean isOutsideEdge(long edge, long start, long point, int margin) {
        int dx = Main.vectorX(point) - Main.vectorX(start);
        int dy = Main.vectorY(point) - Main.vectorY(start);
        int edgeX = Main.vectorX(edge);
        int edgeY = Main.vectorY(edge);
        // For axis-aligned edges these shifts move the point by margin toward the inner side, so a
        // positive margin widens the box.
        if (edgeX < 0) {
            dy += margin;
            if (edgeY < 0) { dx -= margin; } else { dx += margin; }
        } else {
            dy -= margin;
            if (edgeY < 0) { dx -= margin; } else { dx += margin; }
        }
        // Vertical offset: the signs of edgeX and dy decide; when edgeX is 0 too the point counts
        // as inside.
        if (dx == 0) {
            if (edgeX > 0) { return dy > 0; }
            if (edgeX < 0) { return dy < 0; }
            return false;
        }
        int pointSlope = Main.fixedDiv(dy, dx);
        if (edgeX == 0) {
            if (edgeY < 0) { return dx > 0; }
            return dx < 0;
        }
        int edgeSlope = Main.fixedDiv(edgeY, edgeX);
        // The comparison flips when point and edge run opposite ways along x, since a negative dx
        // reverses the slope order.
        if (dx > 0 && edgeX > 0 || dx < 0 && edgeX < 0) { return pointSlope > edgeSlope; }
        return pointSlope < edgeSlope;
    }

    /**
     * Lower laps, checkpoints and distance mean further along, so each comparison favours the
     * smaller value.
     */
    public final boolean ranksBeforePlayer() {
        // A finished car ranks ahead of an unfinished player, or of a finished one with a larger
        // time; an unfinished car falls through to the laps comparison even when the player has
        // finished.
        if (finishTime != 0) {
            if (Main.player.finishTime == 0) { return true; }
            if (Main.player.finishTime != 0) {
                if (finishTime < Main.player.finishTime) { return true; }
                return false;
            }
        }
        // Ties fall through to checkpointsLeft and then checkpointDistance, and full equality returns false.
        if (lapsLeft < Main.player.lapsLeft) { return true; }
        if (lapsLeft > Main.player.lapsLeft) { return false; }
        if (checkpointsLeft < Main.player.checkpointsLeft) { return true; }
        if (checkpointsLeft > Main.player.checkpointsLeft) { return false; }
        if (checkpointDistance < Main.player.checkpointDistance) { return true; }
        return false;
    }

    /**
     * Picks the sprite call by type: types 0 to 3 and type 7 with models below 4 use
     * drawTeamRacer, types 5 and 7 with model 4 or more use drawRacer, and type 4 a fixed entity
     * sprite. The heading is normalised before both the 16-frame index and the degree value.
     */
    public final void draw() {
        if (type == 0) {
            // states 6 blink with a period of 256 ms
            if (state != 6 || state == 6 && (Cell.now() >> 7) % 2 == 0) {
                Main.drawTeamRacer(this, spriteFrame(normalizeAngle(heading)), carModel, colorIndex, normalizeAngle(heading) >> 2, true);
            }
            leaveTrail();
        } else if (type == 4) {
            Main.drawEntity(this, 143, 0);
        } else if (type == 3) {
            // Type 3 takes its colour from table 13 row carClass - 5 instead of colorIndex.
            Main.drawTeamRacer(this, spriteFrame(normalizeAngle(heading)), carModel, Main.tableValue(13, carClass - 5, 1), normalizeAngle(heading) >> 2, true);
        } else if (type == 2 || type == 1 || (type == 7 && carModel < 4)) {
            // States below 6 are always drawn, 6 to 8 blink on the same clock as the player's
            // state 6, and 9 to 14 are not drawn by this branch.
            if (state < 6 && state < 8 || state >= 6 && state <= 8 && (Cell.now() >> 7) % 2 == 0) {
                Main.drawTeamRacer(this, spriteFrame(normalizeAngle(heading)), carModel, colorIndex, normalizeAngle(heading) >> 2, type != 7);
                // Type 2 leaves a trail only while its tile is on screen.
                if (type == 2 && Cell.isOnScreen(tileX(), tileY(), 0)) { leaveTrail(); }
            }
        } else if (type == 5 || (type == 7 && carModel >= 4)) {
            // Type 7 turns its model into drawRacer index 9 + model - 4; type 5 passes carClass.
            Main.drawRacer(this, spriteFrame(normalizeAngle(heading)), type == 7 ? 9 + carModel - 4 : carClass, normalizeAngle(heading) >> 2, type != 7);
        }
        // The boost effect is placed at the tentative position.
        if (boosting) { Cell.playEffect(game, 19, nextPosition); }
        if (state >= 9 && state <= 14) { Main.drawSplash(this); }
    }

    public final void updateProgress() {
        // Special classes, stage type -1, a lone active car and finished cars keep their last
        // checkpointDistance. The modulo covers checkpointsLeft 0: with 5 checkpoints, (5 - 0) % 5
        // = 0.
        if (isSpecialClass() || Main.stageType == -1 || Main.activeCount <= 1 || finishTime != 0) { return; }
        // checkpointDistance is the distance to the checkpoint picked by checkpointsLeft, counting back from the end:
        // checkpointsLeft 1 uses checkpointCount - 1.
        checkpointDistance = Main.lengthSquared(Main.subtractVectors(position, Main.checkpoints[(Main.checkpointCount - checkpointsLeft) % Main.checkpointCount].position));
    }

    /**
     * Direction of motion in degrees, negated to match heading >> 2; at a squared speed of 10 or
     * less it falls back to the heading.
     */
    private int computeTravelAngle() {
        if (Main.lengthSquared(velocity) > 10) { return Main.normalizeAngle(0, -Main.vectorAngle(velocity)); }
        return normalizeAngle(heading) >> 2;
    }

    /**
     * One physics step: surface grip, boost expiry, steering into turnRate and nextHeading,
     * thrust, resistance, side grip, then a tentative move that checkCollisions accepts or
     * undoMove rolls back. cellX and cellY come from the committed position before anything moves.
     */
    public final void update() {
        if (!active) { return; }
        int cellX = tileX();
        int cellY = tileY();
        int surface = Main.tileAt(cellX, cellY);
        // grip in quarters: 4 on normal ground, less on slippery surfaces
        int gripQuarters = 4;
        if (surface == 12 || surface == 13) {
            gripQuarters = 3;
        } else if (surface == 11) {
            gripQuarters = 2;
        }
        // On surface 11 (2 quarters) thrust 300 becomes 150, drag 100 becomes 50, and steerAngle
        // -10 becomes -12, so push and brakes weaken while steering grows.
        if (gripQuarters != 4) {
            thrust *= gripQuarters;
            thrust >>= 2;
            drag *= gripQuarters;
            drag >>= 2;
            steerAngle += Main.signOf(steerAngle) * (4 - gripQuarters);
        }
        // The player standing on actor 8's tile dispatches the pending action on each update it
        // stays there.
        if (Main.actorsPlaced && isPlayer() && cellX == Main.actorX[8] && cellY == Main.actorY[8]) {
            Main.nearActorIndex = 8;
            Main.dispatchPendingAction();
        }
        enterTile(cellX, cellY);
        // Types 4, 1 and 3 only get tile handling and never move here.
        if (type == 4 || type == 1 || type == 3) { return; }
        updateProgress();
        // A boost lasts 15 frames from boostTime.
        if (boosting && Main.frameCounter >= boostTime + 15) { endBoost(); }
        // With no motion and no input there is nothing to integrate.
        if (velocity == 0L && driftOffset == 0 && steerAngle == 0 && thrust == 0) { return; }
        int driveAngle;
        // driveAngle, in degrees, is the way thrust pushes: nextHeading plus a quarter of
        // steerAngle.
        if (steerAngle != 0) {
            driveAngle = Main.normalizeAngle(nextHeading >> 2, steerAngle >> 2);
        } else {
            driveAngle = nextHeading >> 2;
        }
        turnRate += steerAngle;
        nextHeading += turnRate;
        nextHeading += driftOffset;
        // Computed from the new nextHeading, in quarter degrees.
        snappedHeading = (normalizeAngle(nextHeading) + 45) / 90 * 90;
        int travelAngle = computeTravelAngle();
        // Signed gap in quarter degrees from the snapped heading to the travel direction; the
        // thresholds 680, or 360 when reversing, fold large gaps by a half turn of 720.
        int snapDiff = angleDiff720(normalizeAngle(snappedHeading), travelAngle << 2);
        if (reversing && snapDiff > 360 || snapDiff > 680) {
            snapDiff -= 720;
        } else if (reversing && snapDiff < -360 || snapDiff < -680) {
            snapDiff += 720;
        }
        // nextHeading moves 4 quarter degrees against the gap's sign, or 1 when the gap is 4 or
        // less, so the correction is gradual.
        if (snapDiff > 4) {
            nextHeading -= 4;
        } else if (snapDiff > 0) {
            nextHeading--;
        } else if (snapDiff < -4) {
            nextHeading += 4;
        } else if (snapDiff < 0) {
            nextHeading++;
        }
        int headingDiff;
        // A heading more than 90 degrees from the travel direction adds 100 drag.
        if ((headingDiff = angleDiff(normalizeAngle(nextHeading) >> 2, travelAngle)) > 90 || headingDiff < -90) {
            drag += 100;
        }
        // Thrust pushes along driveAngle, or opposite it when reversing; a thrust equal to 100 +
        // drag counts as balanced, and neither thrust nor resistance runs.
        if (thrust != 0 && thrust != 100 + drag) {
            velocity = Main.addVectors(velocity, Main.vectorFromAngle(reversing ? Main.normalizeAngle(180, driveAngle) : driveAngle, thrust));
        }
        if (thrust != 100 + drag) {
            // Resistance of size 100 + drag points against the motion.
            int backAngle = -Main.vectorAngle(velocity);
            long resistance = Main.vectorFromAngle(backAngle, -(100 + drag));
            int speedX = Main.vectorX(velocity);
            int speedY = Main.vectorY(velocity);
            int newX = speedX + Main.vectorX(resistance);
            int newY = speedY + Main.vectorY(resistance);
            // Per-axis clamp so resistance stops an axis instead of reversing it: speedX 60 with
            // resistance -80 gives -20, whose product with 60 is negative, so newX becomes 0.
            if (newX * speedX <= 0) { newX = 0; }
            if (newY * speedY <= 0) { newY = 0; }
            velocity = Main.packVector(newX, newY);
        }
        int sideAngle = driveAngle + 90;
        int speed = Main.lengthSquared(velocity);
        // slip is the angle in degrees between motion and drive direction; the next steps fold it
        // into -180..180.
        int slip = Main.absInt(Main.normalizeAngle(-Main.vectorAngle(velocity), -driveAngle));
        if (velocity != 0L && slip != 0) {
            int root = Main.fixedSqrt(speed);
            if (Main.absInt(slip) > 180) { slip -= 360; }
            int sideGrip = grip;
            // With speedGrip the grip is scaled by 4096 plus speed / topSpeed times
            // fixedDivInt(50, 100), so it rises with speed.
            if (speedGrip) {
                sideGrip = Main.fixedMul(sideGrip, 4096 + Main.fixedMul(Main.fixedDiv(speed, topSpeed), Main.fixedDivInt(50, 100)));
            }
            if (gripQuarters != 4) { sideGrip = sideGrip * gripQuarters >> 2; }
            // The correction, sinScaled(slip, root) clamped to plus or minus sideGrip, is applied
            // across the drive direction, so sideGrip caps how much sideways motion is removed per
            // update.
            long correction = Main.vectorFromAngle(sideAngle + 180, Main.clampInt(Main.sinScaled(slip, root), -sideGrip, sideGrip));
            velocity = Main.addVectors(velocity, correction);
        }
        // Damping runs from steerForce at zero thrust to minSteerForce at thrust equal to
        // acceleration: steerForce 8, acceleration 400 and thrust 200 give 8 + (-1 * 200) / 400 =
        // 8, and thrust 400 gives 7.
        int turnDamping = steerForce + (minSteerForce() - steerForce) * thrust / acceleration;
        // turnRate decays toward 0 and snaps to 0 once smaller than the damping.
        if (Main.absInt(turnRate) < turnDamping) {
            turnRate = 0;
        } else if (turnRate < 0) {
            turnRate += turnDamping;
        } else {
            turnRate -= turnDamping;
        }
        if (speed >= 1) {
            // nextPosition and nextHeading hold the tentative move. commitMove() commits them to
            // position and heading, and undoMove() drops them.
            nextPosition = Main.addVectors(position, velocity);
        } else {
            // At zero speed the tentative move stays on the spot.
            nextPosition = position;
        }
        // The rear corners are saved before updateCorners moves them, so leaveTrail can draw from
        // the old spot to the new one.
        prevRearLeft = rearLeft;
        prevRearRight = rearRight;
        updateCorners();
        // A rejected move restores the last accepted pose and suppresses the trail.
        if (checkCollisions(cellX, cellY)) {
            undoMove();
            trailActive = false;
            return;
        }
        recovering = false;
        int slipAbs = Main.absInt(slip);
        // Trail when sliding 45 to 135 degrees off the drive direction while going forward, when
        // below a third of topSpeed with thrust of at least acceleration, or when braking.
        trailActive = !reversing && slipAbs > 45 && slipAbs < 135 || speed < topSpeed / 3 && thrust >= acceleration || braking;
    }

    // one of 16 sprite frames for an angle in quarter degrees
    private static int spriteFrame(int angle) {
        // Adding 45 centres each frame on a multiple of 90 quarter degrees: 0 and 1395 both give
        // frame 0, and 45 gives frame 1.
        return (angle + 45) % 1440 * 16 / 1440;
    }

    /**
     * Turns the frame index back into negated degrees, e.g. frame 3 gives -270 >> 2 = -68 because
     * the shift rounds down; the box thus turns in 16 steps with the sprite, not with the exact
     * heading.
     */
    private int frameRotation() {
        return -spriteFrame(normalizeAngle(nextHeading)) * 90 >> 2;
    }

    /**
     * Builds the box from half length and half width turned by frameRotation around nextPosition;
     * the rear corners are the front offsets mirrored through the centre.
     */
    private final void updateCorners() {
        int angle = frameRotation();
        int halfLength = length >> 1;
        int halfWidth = width >> 1;
        long oldFrontLeft = frontLeft;
        long oldFrontRight = frontRight;
        long leftOffset = Main.rotateVector(Main.packVector(halfLength, -halfWidth), angle);
        long rightOffset = Main.rotateVector(Main.packVector(halfLength, halfWidth), angle);
        frontLeft = Main.addVectors(nextPosition, leftOffset);
        frontRight = Main.addVectors(nextPosition, rightOffset);
        // Rear and side points come from the same offsets, so when both front corners are
        // unchanged they are left as they are.
        if (frontLeft == oldFrontLeft && frontRight == oldFrontRight) { return; }
        rearLeft = Main.addVectors(nextPosition, Main.negateVector(rightOffset));
        rearRight = Main.addVectors(nextPosition, Main.negateVector(leftOffset));
        // Side points lie half the width to each side of the centre.
        long sideShift = Main.rotateVector(Main.packVector(0, halfWidth), angle);
        sideRight = Main.addVectors(nextPosition, sideShift);
        sideLeft = Main.addVectors(nextPosition, Main.negateVector(sideShift));
    }

    /**
     * Wraps quarter degrees into 0..1439 by whole turns: -10 becomes 1430 and 2900 becomes 20.
     */
    public static int normalizeAngle(int deg) {
        int result;
        for (result = deg; result < 0; result += 1440) { }
        for (; result >= 1440; result -= 1440) { }
        return result;
    }

    public final void setSpawnPoint(int x, int y, int dir) {
        respawnX = x;
        respawnY = y;
        respawnDir = dir;
    }

    /**
     * Tests the obstacle cell at x, y against the tentative box; any contact returns true so the
     * move is rejected, and the obstacle is destroyed when applyImpact reports enough force.
     */
    private final boolean hitObstacle(int x, int y) {
        byte obstacle;
        // Cell codes 2 to 19 are obstacles; their row in table 9 is the code minus 2, with break
        // limit, mass, margin and elasticity in columns 0 to 3.
        if ((obstacle = Main.cellAt(x, y)) < 2 || obstacle > 19) { return false; }
        long center = Main.cellCenter(x, y);
        // Contact means the obstacle's centre lies inside this car's box widened by the obstacle's
        // margin.
        if (!isPointInside(this, center, Main.tableValue(9, obstacle - 2, 2))) { return false; }
        int obstacleMass = Main.tableValue(9, obstacle - 2, 1);
        int elasticity = Main.tableValue(9, obstacle - 2, 3);
        int breakLimit = Main.tableValue(9, obstacle - 2, 0);
        long offset = Main.subtractVectors(center, position);
        if (applyImpact(heading, obstacleMass, 0L, offset, true, breakLimit, elasticity)) {
            // Code 19 passes a quarter of the car's velocity to destroyCell; other obstacles pass
            // zero.
            if (obstacle == 19) {
                Main.destroyCell(x, y, Main.divideVector(velocity, 4));
            } else {
                Main.destroyCell(x, y, 0L);
            }
        }
        return true;
    }

    private final boolean isSolid(int kind) {
        // Tile kinds 0, 3 to 8, 35 to 41 and the destructible 43 to 50 block both cars and spawn
        // points.
        if (kind == 0 || ((kind >= 3 && kind <= 8) || (kind >= 35 && kind <= 41) || isDestructible(kind))) { return true; }
        return false;
    }

    /**
     * These kinds also trigger spawnVehicle in checkSurroundings.
     */
    private static boolean isDestructible(int kind) {
        if (kind >= 43 && kind <= 50) { return true; }
        return false;
    }

    /**
     * Reflects velocity and sets spin when the tile at x, y under the given corner is solid;
     * otherwise returns false and changes nothing. velocity, turnRate and driftOffset are
     * overwritten on a hit.
     */
    private final boolean bounceOffWall(int x, int y, long corner) {
        if (!isSolid(Main.tileAt(x, y))) { return false; }
        int speedX = Main.vectorX(velocity);
        int speedY = Main.vectorY(velocity);
        int absX = Main.absInt(speedX);
        int absY = Main.absInt(speedY);
        // The larger speed component picks the main axis; equal components count as horizontal.
        int mostlyVertical = absX < absY ? 1 : 0;
        int impactAngle;
        int spin;
        // Folds vectorAngle into its offset from the main axis angle (90 or 270 when mostly
        // vertical, otherwise 0, 180 or 360), so a small impactAngle means motion nearly along
        // that axis; exact axis angles give no impact angle and no spin.
        if ((impactAngle = Main.vectorAngle(velocity)) != 90 && impactAngle != 0 && impactAngle != 180 && impactAngle != 270) {
            if (mostlyVertical != 0) {
                if (speedY < 0 && speedX > 0) {
                    impactAngle -= 270;
                } else if (speedY < 0 && speedX < 0) {
                    impactAngle = 270 - impactAngle;
                } else if (speedY > 0 && speedX < 0) {
                    impactAngle -= 90;
                } else if (speedY > 0 && speedX > 0) {
                    impactAngle = 90 - impactAngle;
                }
            } else if (speedY < 0 && speedX > 0) {
                impactAngle = 360 - impactAngle;
            } else if (speedY < 0 && speedX < 0) {
                impactAngle -= 180;
            } else if (speedY > 0 && speedX < 0) {
                impactAngle = 180 - impactAngle;
            }
            // The spin's sign is chosen from the quadrant of the velocity.
            if (mostlyVertical != 0) {
                spin = speedY < 0 && speedX > 0 || speedY > 0 && speedX < 0 ? impactAngle : -impactAngle;
            } else {
                spin = speedY < 0 && speedX < 0 || speedY > 0 && speedX > 0 ? impactAngle : -impactAngle;
            }
        } else {
            impactAngle = 0;
            spin = 0;
        }
        long bounce;
        // A corner trailing the motion, rear when driving forward or front when reversing, keeps
        // the velocity unreflected; otherwise one component is negated, X when mostly vertical and
        // Y otherwise.
        if (!reversing && (corner == rearLeft || corner == rearRight) || reversing && (corner == frontLeft || corner == frontRight)) {
            bounce = velocity;
        } else {
            bounce = Main.packVector(speedX * (mostlyVertical != 0 ? -1 : 1), speedY * (mostlyVertical != 0 ? 1 : -1));
        }
        // For the player, a shallow hit (impactAngle under 20) whose smaller component is below
        // the band's minBounce gets that component raised to minBounce with its sign, and no spin.
        if (isPlayer()) {
            int minBounce;
            if (width >= Main.tableValue(10, 3, 3)) {
                minBounce = minBounceWidest;
            } else if (width >= Main.tableValue(10, 2, 3)) {
                minBounce = minBounceWide;
            } else if (width >= Main.tableValue(10, 1, 3)) {
                minBounce = minBounceNarrow;
            } else {
                minBounce = minBounceNarrowest;
            }
            if (mostlyVertical != 0 && impactAngle < 20 && absX < minBounce) {
                bounce = Main.packVector(Main.signOf(Main.vectorX(bounce)) * minBounce, Main.vectorY(bounce));
                spin = 0;
            } else if (mostlyVertical == 0 && impactAngle < 20 && absY < minBounce) {
                bounce = Main.packVector(Main.vectorX(bounce), Main.signOf(Main.vectorY(bounce)) * minBounce);
                spin = 0;
            }
        }
        long probe;
        long result;
        // probe is the corner moved by one bounce step. If it lands in a solid tile, the other
        // component is negated instead and the speed halved by fixedDivInt(5, 10); otherwise
        // effect 13 plays and the bounce keeps (90 - impactAngle / 2) percent, e.g. 80 percent at
        // impactAngle 20.
        if (isSolid(Main.tileAt(Main.vectorX(probe = Main.addVectors(Main.addVectors(nextPosition, bounce), Main.subtractVectors(corner, nextPosition)))
                / 49152, Main.vectorY(probe) / 49152))) {
            result = Main.scaleVectorFixed(Main.packVector(speedX * (mostlyVertical != 0 ? 1 : -1), speedY * (mostlyVertical != 0 ? -1 : 1)),
                    Main.fixedDivInt(5, 10));
        } else {
            Cell.playEffect(game, 13, corner);
            result = Main.scaleVectorFixed(bounce, Main.fixedDivInt(90 - (impactAngle >> 1), 100));
        }
        velocity = result;
        // spin 10 gives turnRate 80 / 10 = 8 and driftOffset 320 / 10 = 32.
        turnRate = (spin << 3) / 10;
        driftOffset = (spin << 5) / 10;
        return true;
    }

    /**
     * Runs every tile test on the tentative box: obstacles in all covered tiles and wall bounces
     * at six probe points; true means the move is rejected.
     */
    private final boolean checkSurroundings() {
        // A stationary car checks nothing, so it neither hits obstacles nor bounces.
        if (velocity == 0L) { return false; }
        int checkFrontLeft = 1;
        int checkFrontRight = 1;
        int checkRearLeft = 1;
        int checkRearRight = 1;
        int checkSideRight = 1;
        int checkSideLeft = 1;
        // A slow player, squared speed up to 1000, probes only the end it moves toward: the front
        // corners when the motion is within 90 degrees of nextHeading, the rear corners otherwise;
        // exactly 90 keeps all six probes.
        if (isPlayer() && Main.lengthSquared(velocity) <= 1000) {
            int moveDiff;
            if ((moveDiff = Main.angleDelta(normalizeAngle(-Main.vectorAngle(velocity) << 2) >> 2,
                    normalizeAngle(nextHeading) >> 2)) < 90 && moveDiff > -90) {
                checkRearLeft = 0;
                checkRearRight = 0;
                checkSideLeft = 0;
                checkSideRight = 0;
            } else if (moveDiff > 90 || moveDiff < -90) {
                checkFrontLeft = 0;
                checkFrontRight = 0;
                checkSideLeft = 0;
                checkSideRight = 0;
            }
        }
        // Dividing by 49152 turns each probe point into a tile index. Each bounceOffWall that hits
        // replaces velocity, so later probes reflect the already reflected velocity.
        int frontLeftX = Main.vectorX(frontLeft) / 49152;
        int frontLeftY = Main.vectorY(frontLeft) / 49152;
        int frontRightX = Main.vectorX(frontRight) / 49152;
        int frontRightY = Main.vectorY(frontRight) / 49152;
        int rearLeftX = Main.vectorX(rearLeft) / 49152;
        int rearLeftY = Main.vectorY(rearLeft) / 49152;
        int rearRightX = Main.vectorX(rearRight) / 49152;
        int rearRightY = Main.vectorY(rearRight) / 49152;
        int sideRightX = Main.vectorX(sideRight) / 49152;
        int sideRightY = Main.vectorY(sideRight) / 49152;
        int sideLeftX = Main.vectorX(sideLeft) / 49152;
        int sideLeftY = Main.vectorY(sideLeft) / 49152;
        // The tile box spans the four corners; the side points lie between them.
        int minX = Main.minInt(Main.minInt(frontLeftX, frontRightX), Main.minInt(rearLeftX, rearRightX));
        int minY = Main.minInt(Main.minInt(frontLeftY, frontRightY), Main.minInt(rearLeftY, rearRightY));
        int maxX = Main.maxInt(Main.maxInt(frontLeftX, frontRightX), Main.maxInt(rearLeftX, rearRightX));
        int maxY = Main.maxInt(Main.maxInt(frontLeftY, frontRightY), Main.maxInt(rearLeftY, rearRightY));
        boolean hit = false;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                int kind;
                // Every destructible tile in the box calls spawnVehicle, and every tile is tested
                // for an obstacle, not just the first hit.
                if (isDestructible(kind = Main.tileAt(x, y))) { Main.spawnVehicle(x, y, kind); }
                if (hitObstacle(x, y)) { hit = true; }
            }
        }
        // every corner is checked, so the non-short-circuit | is needed
        return (checkFrontLeft != 0 && bounceOffWall(frontLeftX, frontLeftY, frontLeft))
                | (checkFrontRight != 0 && bounceOffWall(frontRightX, frontRightY, frontRight))
                | (checkRearLeft != 0 && bounceOffWall(rearLeftX, rearLeftY, rearLeft))
                | (checkRearRight != 0 && bounceOffWall(rearRightX, rearRightY, rearRight))
                | (checkSideRight != 0 && bounceOffWall(sideRightX, sideRightY, sideRight))
                | (checkSideLeft != 0 && bounceOffWall(sideLeftX, sideLeftY, sideLeft)) | hit;
    }

    /**
     * Returns true to reject the tentative move; x and y are the tile under the committed
     * position.
     */
    private boolean checkCollisions(int x, int y) {
        // Leaving the map stops the car and rejects the move.
        if (!Main.isOnMap(nextPosition)) {
            velocity = 0L;
            return true;
        }
        if (checkSurroundings()) {
            return true;
        }
        int kind;
        // On kind 9 or 0 (unless already in a warning state), or on 42 or 59, count the corners
        // whose tile is one of those four kinds.
        if (((kind = Main.tileAt(x, y)) == 9 || kind == 0) && (state < 9 || state > 14) || kind == 42 || kind == 59) {
            int count = 0;
            int cornerKind;
            if ((cornerKind = tileKindAt(frontLeft)) == 9 || cornerKind == 42 || cornerKind == 59 || cornerKind == 0) { count++; }
            if ((cornerKind = tileKindAt(frontRight)) == 9 || cornerKind == 42 || cornerKind == 59 || cornerKind == 0) { count++; }
            if ((cornerKind = tileKindAt(rearLeft)) == 9 || cornerKind == 42 || cornerKind == 59 || cornerKind == 0) { count++; }
            if ((cornerKind = tileKindAt(rearRight)) == 9 || cornerKind == 42 || cornerKind == 59 || cornerKind == 0) { count++; }
            // With three or more such corners, kind 9 stops the car and enters a warning state,
            // and the other kinds try retryPlacement. Both return false; resetPosition, run on
            // kind 9 and on a successful placement, has already set nextPosition to position.
            if (count >= 3) {
                if (kind == 9) {
                    resetPosition(heading >> 2, 0);
                    enterWarningState();
                } else {
                    retryPlacement();
                }
            }
        }
        return false;
    }

    private static int tileKindAt(long point) {
        // Converts the point to a tile with fixedDiv and fixedToInt, then reads the tile kind.
        return Main.tileAt(Main.fixedToInt(Main.fixedDiv(Main.vectorX(point), 49152)),
                Main.fixedToInt(Main.fixedDiv(Main.vectorY(point), 49152)));
    }

    /**
     * Drops the tentative move so the next update starts from the last committed pose, and
     * rebuilds the box to match.
     */
    public final void undoMove() {
        collisionCount++;
        // More than 10 rejected moves in a row stop the car, except for type 6. commitMove() zeroes
        // the count.
        if (type != 6 && collisionCount > 10) { velocity = 0L; driftOffset = 0; }
        recovering = true;
        nextPosition = position;
        nextHeading = heading;
        updateCorners();
        // A special-class car switches to state 4, so runState calls retire; thrust 100 with drag
        // 0 leaves its velocity untouched by update until then.
        if (isSpecialClass()) {
            state = 4;
            thrust = 100;
            drag = 0;
            steerAngle = 0;
        }
    }

    /**
     * Ends the run on contact between the player and an actor when Main.isTimedOut,
     * Main.inProgress and stage type -1 all hold; returning true makes collideWith skip the
     * impulses.
     */
    private boolean handleCrash(AiCar other) {
        if (Main.isTimedOut() && Main.inProgress && Main.stageType == -1
                && (isPlayer() && Main.isActor(other) || other.isPlayer() && Main.isActor(this))) {
            // nearActorIndex always gets the actor's carClass, whichever car is this one.
            if (isPlayer()) {
                Main.nearActorIndex = other.carClass;
            } else {
                Main.nearActorIndex = carClass;
            }
            Main.player.thrust = 0;
            // The brake drag is this car's brakeForce, so the actor's when the player is the other
            // car.
            Main.player.drag = brakeForce;
            Main.player.velocity = 0L;
            Main.player.undoMove();
            // The camera lead copies the player's velocity, which is 0 here.
            Main.cameraLead = Main.player.velocity;
            Main.dispatchPendingAction();
            return true;
        }
        return false;
    }

    /**
     * Only the first of this car's corners found inside the other box is handled, in FL, FR, RL,
     * RR order. Both cars get an impulse with elasticity bumpElasticity.
     */
    public final boolean collideWith(AiCar other) {
        // The pre-bump velocity is kept because the first applyImpact overwrites velocity and the
        // other car must react to the original value.
        long ownVelocity = velocity;
        if (isPointInside(other, frontLeft, 0)) {
            if (handleCrash(other)) { return true; }
            applyImpact(nextHeading, other.mass, other.velocity, other.nextPosition, false, 0, bumpElasticity);
            other.applyImpact(other.nextHeading, mass, ownVelocity, nextPosition, false, 0, bumpElasticity);
            Cell.playEffect(game, 13, frontLeft);
            return true;
        } else if (isPointInside(other, frontRight, 0)) {
            if (handleCrash(other)) { return true; }
            applyImpact(nextHeading, other.mass, other.velocity, other.nextPosition, false, 0, bumpElasticity);
            other.applyImpact(other.nextHeading, mass, ownVelocity, nextPosition, false, 0, bumpElasticity);
            Cell.playEffect(game, 13, frontRight);
        } else if (isPointInside(other, rearLeft, 0)) {
            if (handleCrash(other)) { return true; }
            applyImpact(nextHeading, other.mass, other.velocity, other.nextPosition, false, 0, bumpElasticity);
            other.applyImpact(other.nextHeading, mass, ownVelocity, nextPosition, false, 0, bumpElasticity);
            Cell.playEffect(game, 13, rearLeft);
        } else if (isPointInside(other, rearRight, 0)) {
            if (handleCrash(other)) { return true; }
            applyImpact(nextHeading, other.mass, other.velocity, other.nextPosition, false, 0, bumpElasticity);
            other.applyImpact(other.nextHeading, mass, ownVelocity, nextPosition, false, 0, bumpElasticity);
            Cell.playEffect(game, 13, rearRight);
        } else {
            return false;
        }
        return true;
    }

    public final void runState() {
        dispatchState(state);
    }

    /**
     * Runs one behaviour step for the given state; states 2 and 5 do nothing, and any value
     * outside 0 to 14 falls to the default.
     */
    private void dispatchState(int stateValue) {
        switch (stateValue) {
        case 0:
            driveNormal();
            break;
        case 1:
            steerAlongRoute();
            break;
        case 2:
            break;
        case 3:
            holdStill();
            break;
        case 4:
            retire();
            break;
        case 5:
            break;
        // Timed states keep driving while checkTimeout counts toward handleTimeout.
        case 6:
            driveNormal();
            checkTimeout();
            break;
        case 7:
            steerAlongRoute();
            checkTimeout();
            break;
        // State 8 keeps following the route until checkRemoval removes the car.
        case 8:
            steerAlongRoute();
            checkRemoval();
            break;
        // Warning states get no driving input at all; they only wait for the timeout.
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            checkTimeout();
            break;
        default:
            break;
        }
    }

    /**
     * From warning state 10 the car goes to 11, warning plus removal; every other state goes to 8.
     */
    public final void startRemoval() {
        if (state == 10) {
            state = 11;
        } else {
            state = 8;
        }
    }

    public final int getReverse() {
        return 0;
    }

    public final boolean isReverse() {
        return false;
    }

    /**
     * Brakes to a stop; updateSpawnCycle keeps counting off-screen updates, so a special car can
     * still despawn.
     */
    private final void retire() {
        drag = brakeForce;
        retiring = true;
        updateSpawnCycle();
    }

    /**
     * The first call records the start time in removalSince. After 1000 ms the car is removed and
     * drops back to its base state.
     */
    private final void checkRemoval() {
        if (removalSince == 0) {
            removalSince = Cell.now();
            return;
        }
        // The wait must exceed 1000 ms strictly.
        if (Cell.now() > removalSince + 1000) {
            removalSince = 0;
            Main.removePlayer(this, colorIndex);
            restoreBaseState();
        }
    }

    /**
     * timeoutSince 0 means no timer is running; resetPosition clears it.
     */
    private final void checkTimeout() {
        if (timeoutSince == 0) {
            timeoutSince = Cell.now();
            return;
        }
        // Once past 1000 ms every call runs handleTimeout until timeoutSince is cleared, so a
        // failed retryPlacement is tried again on the next call.
        if (Cell.now() > timeoutSince + 1000) { handleTimeout(); }
    }

    /**
     * Special cars despawn and free a slot in spawnedMarkerCount, type 7 vehicles are removed, and
     * the rest are placed again near their respawn point.
     */
    private void handleTimeout() {
        if (isSpecialClass()) {
            restoreBaseState();
            despawn();
            Main.spawnedMarkerCount--;
            return;
        }
        if (type == 7) {
            restoreBaseState();
            Main.removeVehicle(this);
            return;
        }
        // The player's throttle latch is cleared, so the placed player starts without held
        // throttle.
        if (type == 0) { throttleLatched = false; }
        retryPlacement();
    }

    /**
     * If tryFindSpot finds no free spot nothing changes, and the timed state continues.
     */
    private final void retryPlacement() {
        if (tryFindSpot()) {
            timeoutSince = 0;
            restoreBaseState();
            endBoost();
            updateProgress();
            // lastDistance MAX_VALUE means the next 25-frame check cannot read the new position as
            // no progress.
            if (state == 1 || state == 8) { lastDistance = Integer.MAX_VALUE; }
        }
    }

    /**
     * Brakes each tick; a type 7 vehicle that is not spawned is removed instead.
     */
    private final void holdStill() {
        drag = brakeForce;
        if (type == 7 && !spawned) { Main.removeVehicle(this); }
    }

    /**
     * Scores one branch from routeNode. With another active car or marker within avoidRange, the
     * score is the angle between the branch node's direction and the first such car's direction, 0
     * to 180; with none nearby it is 1073741823 plus nextRandom(32), so clear branches differ only
     * by that random term.
     */
    private final int scoreRoute(int branch) {
        int node = Main.routeEntryByte(currentLine(), routeNode, branch);
        long toNode = Main.subtractVectors(Main.cellCenter(Main.routeEntryX(currentLine(), node),
                Main.routeEntryY(currentLine(), node)), position);
        Cell other;
        // When markers are shown, indices past activeCount read up to 3 entries of Main.markers.
        int extraCount = Main.markersShown ? 3 : 0;
        for (int index = 0; index < Main.activeCount + extraCount; index++) {
            if (index < Main.activeCount) { other = Main.activePlayers[index]; } else { other = Main.markers[index - Main.activeCount]; }
            long offset;
            if (other != this && other.active && Main.lengthSquared(offset = Main.subtractVectors(other.position, position)) <= avoidRange) {
                return Main.absInt(angleDiff(Main.vectorAngle(toNode), Main.vectorAngle(offset)));
            }
        }
        return 1073741823 + Main.nextRandom(32);
    }

    /**
     * Returns the next node index from routeNode's entry in currentLine(): 0 when the entry is
     * empty, the single branch when there is one, else the best-scoring branch.
     */
    private final int chooseRoute() {
        int count;
        if ((count = Main.routeEntryLength(currentLine(), routeNode)) == 0) {
            return 0;
        }
        if (count == 1) {
            return Main.routeEntryByte(currentLine(), routeNode, 0);
        }
        int blocked = 0;
        int bestScore = 0;
        int bestIndex = 0;
        for (int index = 0; index < count; index++) {
            int score;
            // Strictly greater, so on equal scores the earlier branch wins, and index 0 stays
            // chosen if every score is 0.
            if ((score = scoreRoute(index)) > bestScore) {
                bestIndex = index;
                bestScore = score;
            }
            // Angle scores are at most 180, so 360 or less marks a branch with a car nearby.
            if (score <= 360) {
                blocked = 1;
            }
        }
        // When some branch is blocked, a charge is left, no boost is running and the best score is
        // above 5, a 10 percent roll boosts if the heading is within 15 degrees of the current
        // node's direction.
        if (blocked != 0 && boostCharges > boostsUsed && !boosting && bestScore > 5 && Main.randomBelow(100) < 10) {
            long toNode = Main.subtractVectors(Main.cellCenter(Main.routeEntryX(currentLine(), routeNode),
                    Main.routeEntryY(currentLine(), routeNode)), position);
            if (Main.absInt(360 - (normalizeAngle(heading) >> 2) - Main.vectorAngle(toNode)) < 15) { startBoost(); }
        }
        return Main.routeEntryByte(currentLine(), routeNode, bestIndex);
    }

    private final int currentLine() {
        if (isSpecialClass()) { return 13 + carClass - 9; }
        return Main.stageSpawnGroup;
    }

    /**
     * Wrap-aware mean of two degree values in 0..359: 350 and 10 pass the first test (10 < 170)
     * and give (350 + 10 + 360) >> 1 = 360, which wraps to 0 rather than 180.
     */
    private static int averageAngle(int first, int second) {
        int result;
        if (first > 180 && second < first + 180 - 360) {
            result = first + second + 360 >> 1;
        } else if (second > 180 && first < second + 180 - 360) {
            result = second + first + 360 >> 1;
        } else {
            result = first + second >> 1;
        }
        if (result >= 360) {
            result -= 360;
        }
        return result;
    }

    /**
     * Signed shortest turn in degrees, at most 180 either way: from 350 to 10 gives 20, from 10 to
     * 350 gives -20.
     */
    private static int angleDiff(int from, int to) {
        if (from > 180 && to < from - 180) {
            return 360 - from + to;
        }
        if (to > 180 && from < to - 180) {
            return -(360 - to + from);
        }
        return to - from;
    }

    /**
     * Same rule in quarter degrees on 0..1439: from 1400 to 40 gives 80.
     */
    private static int angleDiff720(int from, int to) {
        if (from > 720 && to < from - 720) {
            return 1440 - from + to;
        }
        if (to > 720 && from < to - 720) {
            return -(1440 - to + from);
        }
        return to - from;
    }

    /**
     * Takes effect only in states 0 and 1; the timeout then places the car again through
     * handleTimeout.
     */
    public final void requestRespawn() {
        startTimeout();
    }

    /**
     * Tries the respawn tile, then rings 2, 4, 6 and 8 tiles out in six directions (+x, -x, +y,
     * -y, +x+y, -x-y), 25 candidates in all; the first free one wins, always facing respawnDir.
     */
    private final boolean tryFindSpot() {
        if (isSpawnFree(respawnX, respawnY, this)) {
            placeAt(respawnX, respawnY, Main.directionAngle(respawnDir));
            return true;
        } else {
            int step;
            for (step = 2; step <= 8; step += 2) {
                if (isSpawnFree(respawnX + step, respawnY, this)) {
                    placeAt(respawnX + step, respawnY, Main.directionAngle(respawnDir));
                    return true;
                }
                if (isSpawnFree(respawnX - step, respawnY, this)) {
                    placeAt(respawnX - step, respawnY, Main.directionAngle(respawnDir));
                    return true;
                }
                if (isSpawnFree(respawnX, respawnY + step, this)) {
                    placeAt(respawnX, respawnY + step, Main.directionAngle(respawnDir));
                    return true;
                }
                if (isSpawnFree(respawnX, respawnY - step, this)) {
                    placeAt(respawnX, respawnY - step, Main.directionAngle(respawnDir));
                    return true;
                }
                if (isSpawnFree(respawnX + step, respawnY + step, this)) {
                    placeAt(respawnX + step, respawnY + step, Main.directionAngle(respawnDir));
                    return true;
                }
                if (isSpawnFree(respawnX - step, respawnY - step, this)) {
                    placeAt(respawnX - step, respawnY - step, Main.directionAngle(respawnDir));
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Every tile of the 3 by 3 block around x, y must be neither solid nor an obstacle code 2 to
     * 19; Main.isPositionFree then decides, with car passed in.
     */
    private final boolean isSpawnFree(int x, int y, AiCar car) {
        for (int cellX = x - 1; cellX <= x + 1; cellX++) {
            for (int cellY = y - 1; cellY <= y + 1; cellY++) {
                if (isSolid(Main.tileAt(cellX, cellY))) {
                    return false;
                }
                byte obstacle;
                if ((obstacle = Main.cellAt(cellX, cellY)) >= 2 && obstacle <= 19) {
                    return false;
                }
            }
        }
        return Main.isPositionFree(x, y, car, true);
    }

    /**
     * setPosition must come first because resetPosition copies position into nextPosition and
     * builds the box there.
     */
    private final void placeAt(int x, int y, int angle) {
        setPosition(Main.cellCenter(x, y));
        resetPosition(angle, 0);
        // When this car is the active camera target, the camera lead is cleared and the camera
        // moved with it.
        if (Main.activePlayers[Main.activeIndex] == this) {
            Main.resetCameraLead();
            Main.updateCamera();
        }
    }

    // places the car on a free, off-screen route node near the point ahead of the player
    private final boolean spawnAheadOfPlayer() {
        int line;
        int nodeCount = Main.routeEntryCount(line = currentLine());
        long ahead;
        // The aim point lies 9 steps ahead of the player along its travel direction, converted to
        // tiles.
        int aheadX = Main.fixedToInt(Main.fixedDiv(Main.vectorX(ahead = Main.addVectors(Main.player.position,
                Main.vectorFromAngle(Main.player.computeTravelAngle(), Main.fixedMul(49152, Main.intToFixed(9))))), 49152));
        int aheadY = Main.fixedToInt(Main.fixedDiv(Main.vectorY(ahead), 49152));
        // Scans a quarter of the nodes from a random start without wrapping: with 40 nodes and
        // start 35 only nodes 35 to 39 are looked at.
        int start = Main.randomBelow(nodeCount);
        int end = Main.minInt(nodeCount, start + (nodeCount >> 2));
        for (int node = start; node < end; node++) {
            int nodeX = Main.routeEntryX(line, node);
            int nodeY = Main.routeEntryY(line, node);
            // Only the first off-screen node within spawnRange of the aim point is tried. If that
            // node is occupied, the attempt fails.
            if (Main.absInt(aheadX - nodeX) < spawnRange && Main.absInt(aheadY - nodeY) < spawnRange
                    && !Cell.isOnScreen(nodeX, nodeY, 0)) {
                if (Main.isPositionFree(nodeX, nodeY, null, true)) {
                    long center = Main.cellCenter(nodeX, nodeY);
                    long next = Main.cellCenter(Main.routeEntryX(line, (node + 1) % nodeCount),
                            Main.routeEntryY(line, (node + 1) % nodeCount));
                    // Quarter-degree heading toward the following node, negated like other
                    // vectorAngle results; resetPosition gets it in degrees with starting speed
                    // 500.
                    int angle = normalizeAngle(-(Main.vectorAngle(Main.subtractVectors(next, center)) << 2));
                    setPosition(center);
                    resetPosition(angle >> 2, 500);
                    setActive(true);
                    // The car then drives to the node after its spawn node.
                    routeNode = (node + 1) % nodeCount;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true while the car is placed and should drive, false while it waits.
     */
    private final boolean updateSpawnCycle() {
        if (spawnTimer == -1) {
            // At most 3 spawned at once; a failed attempt waits 50 calls before the next.
            if (3 > Main.spawnedMarkerCount && spawnAheadOfPlayer()) {
                spawnTimer = 0;
                Main.spawnedMarkerCount++;
                return true;
            }
            spawnTimer = -50;
            return false;
        }
        if (spawnTimer < 0) {
            spawnTimer++;
            return false;
        }
        // More than 10 consecutive off-screen calls despawn the car and free its slot.
        if (spawnTimer > 10) {
            despawn();
            Main.spawnedMarkerCount--;
            return false;
        }
        // Being on screen, with margin 8, restarts the off-screen count.
        if (Cell.isOnScreen(tileX(), tileY(), 8)) {
            spawnTimer = 0;
        } else {
            spawnTimer++;
        }
        return true;
    }

    private final void despawn() {
        stuckCounter = 0;
        recovering = false;
        // A full spawn delay, not halved.
        startSpawnDelay(false);
        setActive(false);
    }

    /**
     * Drives toward routeNode: progress checks, node advance, throttle or brake by the turn
     * needed, then steering, with a reverse-and-turn routine once stuck.
     */
    private final void steerAlongRoute() {
        boolean special;
        // Special cars do nothing while their spawn cycle keeps them inactive.
        if ((special = isSpecialClass()) && !updateSpawnCycle()) {
            return;
        }
        int speed = Main.lengthSquared(velocity);
        if (stalled) { slowDown(speed); return; }
        long toNode;
        int distance = Main.lengthSquared(toNode = Main.subtractVectors(Main.cellCenter(Main.routeEntryX(currentLine(),
                routeNode), Main.routeEntryY(currentLine(), routeNode)), position));
        // Every 25 frames an ordinary car must have advanced or got closer to the same node, or it
        // enters its timed state.
        if (!special && Main.frameCounter % 25 == 0) {
            if (routeNode == lastNode && distance >= lastDistance) {
                startTimeout();
                return;
            }
            lastNode = routeNode;
            lastDistance = distance;
        }
        // Reaching the node picks the next one and aims at it this same tick.
        if (special && distance <= specialReachRange || !special && distance <= ordinaryReachRange) {
            routeNode = chooseRoute();
            toNode = Main.subtractVectors(Main.cellCenter(Main.routeEntryX(currentLine(),
                    routeNode), Main.routeEntryY(currentLine(), routeNode)), position);
        }
        boolean slow = false;
        // Slow means a squared speed of at most fixedMul(500, 500); slowSince records when that
        // began.
        if (speed <= Main.fixedMul(500, 500)) {
            slow = true;
            if (slowSince == 0) { slowSince = Cell.now(); }
        }
        // Each tick starts from the balanced push of 100 with no drag.
        thrust = 100;
        drag = 0;
        braking = false;
        int facing = 360 - (normalizeAngle(heading) >> 2);
        // facing is the heading in the sense vectorAngle uses. The two averages give 3/4 heading
        // plus 1/4 travel direction before comparing with the node direction.
        int turn = angleDiff(averageAngle(facing, averageAngle(facing, Main.vectorAngle(velocity))), Main.vectorAngle(toNode));
        // stuckCounter counts updates spent recovering while it is not negative.
        if (recovering && stuckCounter >= 0) { stuckCounter++; }
        if (stuckCounter <= 5 && stuckCounter >= 0) {
            // A running boost keeps the throttle on regardless of the turn.
            if (boosting) {
                adjustThrottle(speed, slow);
            } else if (special && isBlockedAhead()) {
                if (!reversing) { setBrakeLevel(speed, slow); }
            } else if (Main.absInt(turn) > 10 && speed > 25000) {
                if (Main.absInt(turn) > 20 && speed >= topSpeed / 2) {
                    setBrakeLevel(speed, slow);
                } else {
                    braking = false;
                    drag = 0;
                    slowSince = 0;
                }
            } else {
                adjustThrottle(speed, slow);
            }
            // A dead band of 5 degrees either way leaves the wheels straight.
            if (turn < -5) { steerRight(speed); return; }
            if (turn > 5) { steerLeft(speed); return; }
            steerAngle = 0;
        } else {
            // stuck for a while: back off and turn before driving on
            if (!reversing) {
                // Brakes until setBrakeLevel switches to reverse; special classes never switch
                // there, so they keep taking this branch.
                setBrakeLevel(speed, slow);
                return;
            }
            // In reverse setBrakeLevel pushes backward. The counter then runs -1, -2 and on: -3
            // and -4 steer right, -5 onward steer left, and from -8 the throttle switches back to
            // forward once slow, resetting the counter to 0.
            setBrakeLevel(speed, slow);
            steerAngle = 0;
            if (stuckCounter >= 0) { stuckCounter = -1; } else { stuckCounter--; }
            if (stuckCounter <= -3 && stuckCounter > -5 && recovering) { steerRight(speed); }
            if (stuckCounter <= -5 && recovering) { steerLeft(speed); }
            if (stuckCounter <= -8) {
                adjustThrottle(speed, slow);
                if (!reversing) {
                    stuckCounter = 0;
                    return;
                }
            }
        }
    }

    /**
     * Probes four points, each front corner pushed frontOffset and sideOffset along the travel
     * direction; any probe tile that Main.isPositionFree rejects, with this car passed in, counts
     * as blocked.
     */
    private final boolean isBlockedAhead() {
        int angle;
        long front = Main.vectorFromAngle(angle = computeTravelAngle(), frontOffset);
        long side = Main.vectorFromAngle(angle, sideOffset);
        long leftAhead = Main.addVectors(frontLeft, front);
        long rightAhead = Main.addVectors(frontRight, front);
        long leftSide = Main.addVectors(frontLeft, side);
        long rightSide = Main.addVectors(frontRight, side);
        if (Main.isPositionFree(Main.toTile(Main.vectorX(leftAhead)), Main.toTile(Main.vectorY(leftAhead)), this,
                false) && Main.isPositionFree(Main.toTile(Main.vectorX(rightAhead)), Main.toTile(Main.vectorY(rightAhead)),
                this, false) && Main.isPositionFree(Main.toTile(Main.vectorX(leftSide)), Main.toTile(Main.vectorY(leftSide)),
                this, false) && Main.isPositionFree(Main.toTile(Main.vectorX(rightSide)), Main.toTile(Main.vectorY(rightSide)),
                this, false)) { return false; }
        return true;
    }

    /**
     * Forward mode adds thrust in three tiers below topSpeed: with lowSpeedLimit 1000 a speed of
     * 3000 is at most 4000, so cruiseAcceleration is added. In reverse mode it acts as the brake
     * and switches back to forward once slow.
     */
    private void adjustThrottle(int speed, boolean slow) {
        if (!reversing) {
            if (speed < topSpeed) {
                if (speed <= lowSpeedLimit) { thrust += acceleration; } else if (speed <= (lowSpeedLimit << 2)) { thrust += cruiseAcceleration; } else { thrust += cruiseAcceleration >> 1; }
            }
        } else {
            // The switch needs slow speed and either drag still 0 this tick or more than 600 ms
            // spent slow.
            if (slow && (drag == 0 || Cell.now() - slowSince > 600)) {
                reversing = false;
                drag = 0;
                slowSince = 0;
                return;
            }
            braking = true;
            drag = brakeForce;
        }
    }

    /**
     * Draws two segments from the previous rear corners to the current ones when trailActive,
     * except on tile kinds 12, 11 and 9 and before any earlier frame exists.
     */
    private final void leaveTrail() {
        int kind;
        if (trailActive && (kind = Main.tileAt(tileX(), tileY())) != 12 && kind != 11 && kind != 9
                && prevRearLeft != 0L && prevRearRight != 0L) {
            Main.drawTrail(0, prevRearLeft, rearLeft);
            Main.drawTrail(0, prevRearRight, rearRight);
        }
    }

    /**
     * Mirror of adjustThrottle: forward mode brakes and, once slow, switches to reverse (never for
     * special classes); reverse mode pushes backward with three quarters of the acceleration tier
     * while below half topSpeed.
     */
    private final void setBrakeLevel(int speed, boolean slow) {
        if (!reversing) {
            if (slow && (drag == 0 || Cell.now() - slowSince > 600) && !isSpecialClass()) {
                reversing = true;
                drag = 0;
                slowSince = 0;
                return;
            }
            braking = true;
            drag = brakeForce;
        } else {
            if (speed < topSpeed >> 1) {
                if (speed <= lowSpeedLimit) { thrust += acceleration * 3 >> 2; } else { thrust += cruiseAcceleration * 3 >> 2; }
            }
        }
    }

    private final void steerLeft(int speed) {
        int force = -steerForce;
        // Force scales with speed up to steerSpeedScale: steerForce 8, steerSpeedScale 20000 and
        // speed 5000 give -8 * 5000 / 20000 = -2. Below 500 while recovering the full force
        // applies.
        if (speed < 500 && recovering) { steerAngle = force; } else { steerAngle = force * Main.minInt(steerSpeedScale, speed) / steerSpeedScale; }
        // Each steering call also adds 200 thrust.
        thrust += 200;
    }

    private final void steerRight(int speed) {
        int force = steerForce;
        // Same as steerLeft with the positive force.
        if (speed < 500 && recovering) { steerAngle = force; } else { steerAngle = force * Main.minInt(steerSpeedScale, speed) / steerSpeedScale; }
        thrust += 200;
    }

    /**
     * Used for stalled cars: above squared speed 2000 it brakes for the current direction with
     * slow false, so the direction never switches; below that thrust and drag keep their earlier
     * values, since stalled callers return before the per-tick reset.
     */
    private final void slowDown(int speed) {
        if (speed > 2000) {
            if (!reversing) { setBrakeLevel(speed, false);
            } else {
                adjustThrottle(speed, false);
            }
        }
    }

    private final void driveNormal() {
        int speed = Main.lengthSquared(velocity);
        // Stalled input is ignored entirely.
        if (stalled) { slowDown(speed); return; }
        // direction mask bits: 1 accelerate, 4 brake, 2 and 8 steer
        int directions = Main.getDirectionMask();
        boolean slow = false;
        if (speed <= Main.fixedMul(500, 500)) {
            slow = true;
            if (slowSince == 0) { slowSince = Cell.now(); }
        }
        thrust = 100;
        drag = 0;
        braking = false;
        // Key 42 starts a boost; startBoost itself refuses when boosting or out of charges.
        if (Main.isKeyHeld(42)) { startBoost(); }
        boolean throttleInput = false;
        // Brake runs before throttle, so both can apply in one tick; keys 55 and 57 also steer,
        // right and left.
        if ((directions & 4) != 0 || Main.isKeyHeld(55) || Main.isKeyHeld(56) || Main.isKeyHeld(57)) {
            setBrakeLevel(speed, slow);
            throttleInput = true;
            // With auto-accelerate (Main.autoAccelerate), throttle latches throttleLatched, so the car keeps accelerating
            // until a brake input clears it.
            if (Main.autoAccelerate) { throttleLatched = false; }
        }
        // Keys 49 and 51 also steer, right and left; a boost keeps the throttle on with no key
        // held.
        if (Main.autoAccelerate && throttleLatched || boosting || (directions & 1) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(50)
                || Main.isKeyHeld(51) || Main.isKeyHeld(53)) {
            adjustThrottle(speed, slow);
            throttleInput = true;
            if (Main.autoAccelerate) { throttleLatched = true; }
        }
        // With neither brake nor throttle the car coasts: no drag and no slow timer.
        if (!throttleInput) {
            braking = false;
            drag = 0;
            slowSince = 0;
        }
        boolean steerInput = false;
        // When reversing, left and right input swap so the car turns the way the key points.
        if ((directions & 2) != 0 || Main.isKeyHeld(51) || Main.isKeyHeld(54) || Main.isKeyHeld(57)) {
            if (reversing) { steerRight(speed); } else { steerLeft(speed); }
            steerInput = true;
        }
        if ((directions & 8) != 0 || Main.isKeyHeld(49) || Main.isKeyHeld(52) || Main.isKeyHeld(55)) {
            if (reversing) { steerLeft(speed); } else { steerRight(speed); }
            steerInput = true;
        }
        // No steering input straightens the wheels.
        if (!steerInput) { steerAngle = 0; }
    }

    private static int boostPercent(int model) {
        // Models 3 and above all use the last entry, e.g. model 5 reads index 3.
        return boostPercents[Main.minInt(3, model)];
    }

    private void startBoost() {
        // Each boost uses one of boostCharges charges, counted in boostsUsed. Acceleration
        // grows by boostPercents: ×2.5 for models 0–1, ×1.5 for model 2, and ×2 from 3 up. Top speed
        // rises ×1.2.
        if (Main.stageType != -1 && !boosting && boostsUsed < boostCharges) {
            boosting = true;
            // update compares Main.frameCounter with this to end the boost 15 frames later.
            boostTime = Main.frameCounter;
            boostsUsed++;
            speedGrip = true;
            acceleration = acceleration * (100 + boostPercent(carModel)) / 100;
            cruiseAcceleration = cruiseAcceleration * (100 + boostPercent(carModel)) / 100;
            topSpeed = topSpeed * 120 / 100;
        }
    }

    /**
     * Recomputes the boosted stats from the tables instead of dividing, then reapplies the
     * special-class limits exactly as reloadStats does.
     */
    private final void endBoost() {
        speedGrip = hasSpeedGrip();
        acceleration = computeAcceleration();
        cruiseAcceleration = computeCruiseAcceleration();
        topSpeed = computeTopSpeed();
        boostTime = 0;
        boosting = false;
        if (isSpecialClass()) { acceleration /= 2; cruiseAcceleration /= 2; topSpeed = 18000; speedGrip = false; }
    }

    private final int minSteerForce() {
        // Damping reached at full acceleration in update, one less than steerForce.
        return steerForce - 1;
    }

    /**
     * carModel is settled first because every table lookup after it is indexed by it.
     */
    public final void reloadStats() {
        if (isPlayer()) {
            if (Main.inProgress) { carModel = Main.carIndex; } else { carModel = Main.selectedCarModel(); }
        } else if (!(type == 3 || type == 1 || type == 7)) { carModel = Main.clampIndex(Main.tableValue(16, opponentProfile, 0)); }
        brakeForce = computeBrakeForce();
        steerForce = Main.tableValue(10, carModel, 5);
        acceleration = computeAcceleration();
        cruiseAcceleration = computeCruiseAcceleration();
        lowSpeedLimit = computeLowSpeedLimit();
        topSpeed = computeTopSpeed();
        grip = computeGrip();
        steerSpeedScale = Main.tableValue(10, carModel, 6);
        mass = Main.tableValue(10, carModel, 7);
        boostCharges = computeBoostCharges();
        speedGrip = hasSpeedGrip();
        colorIndex = computeColorIndex();
        width = computeWidth();
        length = computeLength();
        lightSpread = computeLightSpread();
        // The * 32 / 16 doubles the table value.
        lightRange = computeLightRange() * 32 / 16;
        // Special classes get halved acceleration, a fixed top speed of 18000 and no speed grip.
        if (isSpecialClass()) {
            acceleration /= 2;
            cruiseAcceleration /= 2;
            topSpeed = 18000;
            speedGrip = false;
        }
    }

    private boolean isSpecialClass() {
        if (carClass >= 9 && carClass <= 11) { return true; }
        return false;
    }

    /**
     * Special classes read table 17 row carClass - 9 (width column 1, length 2, light range 3,
     * spread 4); other cars read table 10 row carModel (columns 3, 4, 14 and 15).
     */
    private final int computeWidth() {
        if (isSpecialClass()) {
            return Main.tableValue(17, carClass - 9, 1);
        }
        return Main.tableValue(10, carModel, 3);
    }

    private final int computeLength() {
        if (isSpecialClass()) {
            return Main.tableValue(17, carClass - 9, 2);
        }
        return Main.tableValue(10, carModel, 4);
    }

    private final int computeLightSpread() {
        if (isSpecialClass()) {
            return Main.tableValue(17, carClass - 9, 4);
        }
        return Main.tableValue(10, carModel, 15);
    }

    private final int computeLightRange() {
        if (isSpecialClass()) {
            return Main.tableValue(17, carClass - 9, 3);
        }
        return Main.tableValue(10, carModel, 14);
    }

    /**
     * The player's paint comes from slot field 7 during a race, or the selection otherwise; other
     * cars keep the colour set by setModel or setOpponent.
     */
    private final int computeColorIndex() {
        if (isPlayer()) {
            if (Main.inProgress) { return Main.getSlotField(7); }
            return Main.selectedCarPaint();
        }
        return colorIndex;
    }

    /**
     * Returns upgrade level times percent: the player reads slot field slot during a race or the
     * selected car's stat otherwise, opponents read table 16 column slot + 1; level 3 with percent
     * 10 gives 30.
     */
    private final int upgradeBonus(int slot, int percent) {
        if (isPlayer()) {
            if (Main.inProgress) { return Main.getSlotField(slot) * percent; }
            return Main.selectedCarStat(slot) * percent;
        }
        return Main.tableValue(16, opponentProfile, slot + 1) * percent;
    }

    private final boolean hasSpeedGrip() {
        // Any level above 0 in slot 3, or in table 16 column 4 for opponents, turns speed grip on.
        if (isPlayer()) {
            if (Main.inProgress) {
                if (Main.getSlotField(3) > 0) { return true; }
                return false;
            }
            if (Main.selectedCarStat(3) > 0) { return true; }
            return false;
        }
        if (Main.tableValue(16, opponentProfile, 4) > 0) { return true; }
        return false;
    }

    private final int computeBoostCharges() {
        // Slot 2 for the player, table 16 column 3 for opponents.
        if (isPlayer()) {
            if (Main.inProgress) { return Main.getSlotField(2); }
            return Main.selectedCarStat(2);
        }
        return Main.tableValue(16, opponentProfile, 3);
    }

    private final int computeBrakeForce() {
        // Base column 9 raised by 40 percent per slot-5 level and 20 percent per slot-4 level;
        // levels 1 and 2 give 100 + 40 + 40 = 180 percent.
        return Main.tableValue(10, carModel, 9) * (100 + upgradeBonus(5, 40) + upgradeBonus(4, 20)) / 100;
    }

    private final int computeAcceleration() {
        // Column 12 raised by 10 percent per aggression level and per level of slots 0 and 1;
        // aggression 2 with levels 3 and 0 gives 100 + 20 + 30 = 150 percent.
        return Main.tableValue(10, carModel, 12) * (100 + aggression * 10 + upgradeBonus(0, 10) + upgradeBonus(1, 10)) / 100;
    }

    private final int computeCruiseAcceleration() {
        // Same scaling as computeAcceleration on column 13.
        return Main.tableValue(10, carModel, 13) * (100 + aggression * 10 + upgradeBonus(0, 10) + upgradeBonus(1, 10)) / 100;
    }

    private final int computeLowSpeedLimit() {
        // Column 11 raised by 10 percent per slot-1 level.
        return Main.tableValue(10, carModel, 11) * (100 + upgradeBonus(1, 10)) / 100;
    }

    private final int computeTopSpeed() {
        // Column 10 raised by 5 percent per slot-0 level.
        return Main.tableValue(10, carModel, 10) * (100 + upgradeBonus(0, 5)) / 100;
    }

    private final int computeGrip() {
        // Column 8 raised by 15 percent per slot-4 level.
        return Main.tableValue(10, carModel, 8) * (100 + upgradeBonus(4, 15)) / 100;
    }
}
