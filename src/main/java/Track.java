/**
 * One racer of a race: the player's car (mode 0), the rival beside it (mode 1) or an extra car
 * (mode 4), with the rider data GameCanvas.loadRiderData reads from "/12". Positions run along the
 * road in segments of 1024 sub-units (16 m each), so 64 sub-units make a metre. Speeds are kept as
 * velocity, metres per second in 12-bit fixed point. Timer steps are GameCanvas.timeStep units, four
 * per millisecond.
 *
 * The rival stands for the field of GameCanvas.otherCarCount other cars. Each of them is a progress
 * value in otherCars that moves at its otherCarSpeeds speed; the rival takes the place of the one nearest
 * to the player, so that car is driven and drawn while the others are counted for the positions.
 */
final class Track {
    /** Sub-units per metre. */
    private static final int PER_METRE = 64;
    /** Depth of the near plane of GameCanvas.renderFrame; nothing nearer is drawn. */
    private static final int NEAR = 500;
    /** Half width of a car, in road units. */
    private static final int CAR_HALF_WIDTH = 70;
    /** How far a car may leave the road beside the edge, in road units. */
    private static final int VERGE = 150;
    /** Gauge lost on a hit, in per mille of GameCanvas.gaugeLevel. */
    private static final int HIT_GAUGE = 250;

    static Track nextTrack;
    /** Countdown sprite of the race intro: frames 1 to 3. */
    static Sprite countdownSprite;
    static Sprite hudSprite;
    static Sprite playerSprite;
    /** Race effects: frame 0 and 1 are the dust thrown up beside the road. */
    static Sprite baseSprite;
    /** Sideways slide of the player after a hit, eased out to 0. */
    static int offsetX;
    /** Lane of the player; the race reset and the respawn clear it to -1. */
    static int lane;
    /** {speed, base speed, index} per other car, speeds in m/s. */
    static int[][] otherCarSpeeds;
    static int trackSpeed;
    static int count;
    static byte[] positions;
    static byte[] velocities;
    static byte[] tiles;
    static byte[] sides;
    /** Racers taking part; the race reset sets 1. */
    static int activeCount;
    /** The other car the rival stands for, -1 before it takes one. */
    static int focusIndex;
    static Object[] sharedFrames;
    static Object shapeCache;
    static Object frameCache;
    static Object pathCache;
    static Object hitCache;
    /** {progress, lane x, cars ahead of the player not counting this one} per other car. */
    static int[][] otherCars;
    /** The gauge is full: the speed cap is raised until the next hit empties it a little. */
    static boolean gaugeFull;
    /** Time since the race was set up. */
    static int elapsedTicks;
    /** Other cars the player has overtaken. */
    static int passedCount;
    /** Other cars ahead of the player at the last count. */
    private static int carsAhead;

    /**
     * 0 for the player, driven from the keys by update; any other mode is driven by move and drawn
     * through GameCanvas.drawSprite.
     */
    int mode;
    int type;
    boolean closed;
    int length;
    byte[] data;
    /**
     * loadStats reads index 0 as the top speed and index 1 as the off-road speed, both already in
     * velocity units.
     */
    int[] scales;
    int[] offsets;
    /**
     * loadStats reads index 0 as acceleration time, 1 as braking time and 3 as grip; none of them
     * may be 0, as update and move divide by them.
     */
    short[] params;
    int steeringRate;
    /** Segment, 0 to GameCanvas.segmentCount - 1. */
    int position;
    /** Distance along the segment, 0 to 1023. */
    int subPosition;
    /** Sideways position on the road, 0 at the centre, +-GameCanvas.roadHalfWidth at the edges. */
    int lateralPos;
    /** Start-line crossings: 0 before the line, above GameCanvas.totalLaps once the race is run. */
    int lap;
    int startSegment;
    int startSubPosition;
    int startLap;
    /**
     * Time left after a hit, in which no new hit counts; after a crash, the skid before the car is
     * put back on the road.
     */
    int hitTimer;
    /**
     * While false, move and handleStep leave the car where it is; resetAux clears it for the rival
     * in mode 4.
     */
    boolean active;
    /** {top speed, off-road speed, acceleration time, braking time, steering rate, grip}. */
    int[] stats;
    int skinCount;
    /**
     * Only setVelocity writes it, so speed and coarseVelocity always follow it.
     */
    int velocity;
    /** Speed in km/h. */
    int speed;
    /** Speed in m/s, 8-bit fixed point, as the speed traps and the rival's join compare it. */
    int coarseVelocity;
    /** Camera preset, an index into GameCanvas.cameraHeights, focalLengths and horizonShifts. */
    int cameraPreset;
    /** Engine revs on the line; after the finish, the speed the car still runs out with. */
    int revs;
    int[] revLimits;
    /** The car has crashed and waits to be put back. */
    boolean crashed;
    boolean finished;
    /** Start-line crossings since the last hit: from 2 on a whole lap was clean. */
    int crossingsSinceHit;
    boolean justHit;
    /**
     * Set when updateOtherCars counts an overtake and cleared at the start of every update, so it
     * holds for one step.
     */
    boolean passed;
    /** The other car this rival stands for. */
    int otherCar;
    int tilt;
    int targetHeight;
    /** 0 before the start, 1 racing, 2 once the race is run. */
    int phase;
    /** {off-road cap, cap, top speed}, in velocity units. */
    int[] speeds;
    /** Image slot of GameCanvas.drawSprite the rival is drawn with, -1 when it is not drawn. */
    int slot;

    /**
     * kind becomes mode. The arrays are made here because loadStats, copyFrom and setPosition fill
     * stats and speeds in place and never allocate them.
     */
    Track(int kind) {
        mode = kind;
        scales = new int[4];
        speeds = new int[3];
        stats = new int[6];
        revLimits = new int[]{0, 4096};
        // Every car comes in the four colours of the car-select screen.
        skinCount = 4;
        // The raised camera; clampToRoad switches to 3 on a full gauge and endFullGauge returns to
        // 1.
        cameraPreset = 1;
        slot = -1;
    }

    /**
     * Clears the racer before its rider data is read, and puts it at segment position, distance
     * subPosition, lap lap and sideways x.
     */
    void init(int position, int subPosition, int lap, int x) {
        type = 0;
        closed = false;
        data = null;
        offsets = null;
        params = null;
        this.position = position;
        this.subPosition = subPosition;
        this.lap = lap;
        lateralPos = x;
    }

    /** Takes t's rider data, race values and place. */
    void copyFrom(Track t) {
        // t's stats and speeds are rebuilt from its rider data first, so t needs scales and
        // params.
        t.loadStats();
        type = t.type;
        closed = t.closed;
        length = t.length;
        data = t.data;
        // The rider data arrays are shared with t by reference, while stats and speeds below are
        // copied into this racer's own arrays.
        scales = t.scales;
        offsets = t.offsets;
        params = t.params;
        steeringRate = t.steeringRate;
        System.arraycopy(t.stats, 0, stats, 0, stats.length);
        System.arraycopy(t.speeds, 0, speeds, 0, speeds.length);
        position = t.position;
        subPosition = t.subPosition;
        lap = t.lap;
        lateralPos = t.lateralPos;
    }

    /** Reads the race values from the rider data: speeds in velocity units, times and rates as stored. */
    private void loadStats() {
        stats[0] = scales[0];
        stats[1] = scales[1];
        stats[2] = params[0];
        stats[3] = params[1];
        stats[4] = steeringRate;
        stats[5] = params[3];
        // speeds[1] and speeds[2] both start at the top speed; update caps the car at speeds[1],
        // or at speeds[0] off the road when that is lower.
        speeds[0] = stats[1];
        speeds[1] = stats[0];
        speeds[2] = stats[0];
    }

    /**
     * After this, setPosition and copyFrom can no longer be used on the racer, as stats and speeds
     * are gone.
     */
    void dispose() {
        data = null;
        scales = null;
        offsets = null;
        params = null;
        stats = null;
        speeds = null;
        revLimits = null;
    }

    /**
     * Puts the car at segment position, distance subPosition, lap lap and sideways x, standing still.
     */
    void setPosition(int lap, int position, int subPosition, int x) {
        // Reloading the stats resets the caps from the rider data before the car is placed.
        loadStats();
        this.lap = lap;
        this.position = position;
        this.subPosition = subPosition;
        lateralPos = x;
        setVelocity(0);
        hitTimer = 0;
        tilt = 0;
        targetHeight = 0;
    }

    /**
     * Negative input is stored as 0. Example: 10 m/s is 40960; coarseVelocity is 40960 >> 4 =
     * 2560, that is 10 * 256, and speed is 40960 * 36 / 10 >> 12 = 36 km/h.
     */
    private void setVelocity(int c) {
        int shown = speed;
        velocity = c < 0 ? 0 : c;
        coarseVelocity = velocity >> 4;
        speed = velocity * 36 / 10 >> 12;
        if (mode == 0 && speed != shown) {
            // The HUD redraws the speed on its next turn.
            GameCanvas.dirtyFlags |= 0x10000;
        }
    }

    /** Progress from the start of the race, in sub-units. */
    private int progress() {
        // Example with 100 segments: lap 1, segment 5, distance 512 gives (100 + 5) * 1024 + 512 =
        // 108032.
        return (lap * GameCanvas.segmentCount + position) * 1024 + subPosition;
    }

    /** Places the car at progress p. */
    private void place(int p) {
        // The inverse of progress: 108032 >> 10 = 105 segments and 108032 & 1023 = 512, so lap 1
        // and segment 5 with 100 segments.
        int segments = p >> 10;
        subPosition = p & 1023;
        lap = segments / GameCanvas.segmentCount;
        position = segments % GameCanvas.segmentCount;
    }

    /** Along-road distance of this car ahead of o, in sub-units; negative when behind. */
    int distanceTo(Track o) {
        return progress() - o.progress();
    }

    private static boolean held(int key) {
        // Keys 3 and 6 accelerate, 9 brakes, 5 steers left and 7 right in update; left wins when
        // both are held.
        return GameCanvas.keyStates[key] > 0;
    }

    /** Left and right edge of the road on the current segment, lanes taken away included. */
    private int edge(int side) {
        // Bits 2-3 give the lanes closed on the left, bits 4-5 those on the right, 0 to 3 each.
        // Example: half width 300, lane width 100, right bits 1 give edge(1) = 200.
        int removed = GameCanvas.laneClosures[position] >> (side < 0 ? 2 : 4) & 3;
        return side * (GameCanvas.roadHalfWidth - removed * GameCanvas.roadLaneWidth);
    }

    /** The player's step: keys to speed and steering. */
    void update(int dt) {
        if (phase == 0) {
            phase = 1;
        }
        passed = false;
        int c = velocity;
        int cap = speeds[1];
        // A closed lane counts as off the road, since the edges move in with it.
        boolean offRoad = lateralPos < edge(-1) || lateralPos > edge(1);
        if (offRoad && cap > speeds[0]) {
            cap = speeds[0];
        }
        int steer = 0;
        if (crashed || finished) {
            // A crashed car slides to a stop, a finished one runs out.
            c -= (int) ((long) c * dt / 2000);
        } else {
            if (held(3) || held(6)) {
                // Closes the fraction dt / stats[2] of the gap to the cap each step, so stats[2]
                // is a time constant in timer units; above the cap the gap is negative and the car
                // slows.
                c += (int) ((long) (cap - c) * dt / stats[2]);
            } else if (held(9)) {
                // Braking removes dt / stats[3] of the speed each step, coasting only dt / 60000.
                c -= (int) ((long) c * dt / stats[3]);
            } else {
                c -= (int) ((long) c * dt / 60000);
            }
            // Above the cap, for instance just after leaving the road, the excess bleeds off over
            // 8000 units instead of being cut at once.
            if (c > cap) {
                c -= (int) ((long) (c - cap) * dt / 8000);
            }
            if (held(5)) {
                steer = -1;
            } else if (held(7)) {
                steer = 1;
            }
        }
        setVelocity(c);
        // The result waits until the car has run out.
        revs = finished ? speed : 0;
        // Steering works from walking pace on: the full rate at 10 m/s.
        int grip = Math.min(velocity, 10 << 12);
        // At 10 m/s or more stats[4] is road units per 4000 timer units, one second. Example: rate
        // 200 at 5 m/s over dt 400 gives 200 * 400 * 20480 / (4000 * 40960) = 10 units.
        lateralPos += (int) ((long) steer * stats[4] * dt * grip / (4000L * (10 << 12)));
        // Curves push the car to their outside.
        lateralPos += (int) ((long) GameCanvas.segmentCurves[position] * velocity * dt / (stats[5] * 6144000L));
        // Example: offsetX 200 just after a hit and dt 40 move the car 200 * 40 >> 12 = 1 unit and
        // leave offsetX 200 - 200 * 40 / 4000 = 198; a step of 4000 or more clears it.
        lateralPos += offsetX * dt >> 12;
        offsetX -= offsetX * Math.min(dt, 4000) / 4000;
        tilt = steer << 9;
        // Bit 9 of elapsedTicks flips every 512 units, 128 ms, so the car bounces while off the
        // road.
        targetHeight = offRoad && velocity > 0 && (elapsedTicks & 512) != 0 ? 8 : 0;
        if (GameCanvas.gameMode == 2 && phase == 1 && !offRoad) {
            // Mode 2 counts the time driven on the road since the last hit.
            GameCanvas.raceStats[19] += dt >> 2;
        }
    }

    /** The rival's step: it drives its lane at the speed of the car it stands for. */
    void move(int dt) {
        if (mode == 0 || !active) {
            // The player's car is held on the line until the race starts; the intro revs it.
            return;
        }
        // A rival that joins takes over the speed the caller copied into coarseVelocity.
        int c = coarseVelocity << 4;
        // The shift above restores the 12-bit scale minus the low four bits; the target is the
        // other car's m/s in the same scale.
        int target = otherCarSpeeds[otherCar][0] << 12;
        // A sharp curve slows it; the rival's grip was halved when it was made.
        target -= (int) ((long) target * Math.abs(GameCanvas.segmentCurves[position]) / (stats[5] * 4));
        // The speed closes dt / 8000 of its gap to the target each step, so a joining rival eases
        // from the speed it came in with.
        c += (int) ((long) (target - c) * dt / 8000);
        // Slot 1 holds the braking picture.
        slot = c > target ? 1 : 0;
        setVelocity(c);
        lateralPos += (otherCars[otherCar][1] - lateralPos) * Math.min(dt, 4000) / 4000;
    }

    /** Moves the car along the road and handles what it meets there. */
    void handleStep(int dt) {
        if (!active) {
            return;
        }
        int before = position;
        // velocity / 4096 m/s over dt / 4000 s, times 64 sub-units, gives velocity * dt / 256000.
        // Example: 10 m/s over dt 400 moves 40960 * 400 / 256000 = 64 sub-units, one metre.
        subPosition += (int) ((long) velocity * dt / 256000);
        // A loop, because a long step can cross more than one segment; every wrap to segment 0
        // crosses the line, for rivals too.
        while (subPosition >= 1024) {
            subPosition -= 1024;
            if (++position >= GameCanvas.segmentCount) {
                position = 0;
                crossLine();
            }
        }
        if (mode != 0) {
            return;
        }
        // The player's step runs the race clock; advance runs it in the intro.
        elapsedTicks += dt;
        if (hitTimer > 0) {
            hitTimer -= dt;
        }
        if (crashed) {
            if (hitTimer <= 0) {
                // Black out, then screen 47 puts the car back where it stopped.
                GameCanvas.blackoutTimer = 2000;
                GameCanvas.openScreen(47, 43);
            }
            return;
        }
        // Cleared every step, so a gate index set by meet lasts for the one step the gate was
        // passed.
        GameCanvas.eventIndex = -1;
        if (finished) {
            // The run-out after the finish meets nothing.
            return;
        }
        // meet looks at the segment the car ends on; segments crossed within the same step are not
        // met.
        if (position != before) {
            meet();
        }
        // Walls stop the car at the edge of the road.
        int sides = GameCanvas.segmentSides[position];
        // Walls count only when the top two bits are 10; bit 0 then walls the left edge, bit 1 the
        // right.
        if ((sides & 0xc0) == 0x80) {
            if ((sides & 1) != 0 && lateralPos < edge(-1)) {
                // The car is set back on the edge before the hit, so it never ends a step beyond a
                // wall.
                lateralPos = edge(-1);
                hit(-1);
            } else if ((sides & 2) != 0 && lateralPos > edge(1)) {
                lateralPos = edge(1);
                hit(1);
            }
        }
        Track rival = GameCanvas.auxTrack;
        if (rival != null && rival.active) {
            int d = distanceTo(rival);
            int dx = lateralPos - rival.lateralPos;
            // 400 sub-units is 6.25 m along the road; 2 * CAR_HALF_WIDTH is 140 road units
            // sideways.
            if (Math.abs(d) < 400 && Math.abs(dx) < 2 * CAR_HALF_WIDTH) {
                // The car behind is slowed to the other's pace and both are pushed apart.
                if (d < 0) {
                    // Example: the player just behind a rival at 20 m/s is held to at most 18 m/s.
                    setVelocity(Math.min(velocity, rival.velocity * 9 / 10));
                } else {
                    rival.setVelocity(Math.min(rival.velocity, velocity * 9 / 10));
                }
                // hit acts on the player: dx < 0, the player left of the rival, gives side -1.
                hit(dx < 0 ? -1 : 1);
            }
        }
    }

    /** The start line: a lap is counted, and the race is run once totalLaps laps are. */
    private void crossLine() {
        lap++;
        if (mode != 0) {
            return;
        }
        GameCanvas.dirtyFlags |= 8;
        // hit sets the count to 0, so the first crossing after a hit makes 1 and the second, a
        // full lap later, pays; each further clean crossing pays again.
        if (++crossingsSinceHit >= 2 && phase == 1) {
            // A whole lap without a hit.
            GameCanvas.raceStats[12] += 1000;
        }
        if (GameCanvas.gameMode == 2) {
            // The lap's on-road time is banked at the line and the counter starts over.
            GameCanvas.bankedDriveTime += GameCanvas.raceStats[19];
            GameCanvas.raceStats[19] = 0;
        }
        // Example: with totalLaps 3 the fourth crossing, lap 4, ends the race.
        if (lap > GameCanvas.totalLaps && phase == 1) {
            phase = 2;
            finished = true;
        }
    }

    /** Entering a segment: a gate is judged, a roadside object is hit. */
    private void meet() {
        int decoration = GameCanvas.segmentDecorations[position];
        // Only decorations whose top nibble is 0x1 are objects; the low 11 bits give the item.
        if ((decoration & 0xf000) != 0x1000) {
            return;
        }
        int item = decoration & 0x7ff;
        int x = GameCanvas.objectX[item];
        int gate = GameCanvas.indexOfId(item);
        if (gate >= 0) {
            // 1 when the car passes on the post's side of the road, 0 on the other side.
            GameCanvas.eventIndex = gate;
            GameCanvas.gateSides[gate] = (x < 0) == (lateralPos < 0) ? 1 : 0;
            if (Math.abs(lateralPos - x) < CAR_HALF_WIDTH / 2) {
                hit(lateralPos < x ? -1 : 1);
            }
        } else if (Math.abs(lateralPos - x) < CAR_HALF_WIDTH) {
            hit(lateralPos < x ? -1 : 1);
            crashed = true;
            hitTimer = 3000;
        }
    }

    /** A hit from side: it costs speed, the clean-lap count and part of the gauge. */
    private void hit(int side) {
        if (hitTimer > 0) {
            // Still the same knock.
            return;
        }
        // 1500 units, 375 ms, in which no new knock counts; handleStep counts it down.
        hitTimer = 1500;
        justHit = true;
        setVelocity(velocity * 3 / 4);
        offsetX = side * 200;
        crossingsSinceHit = 0;
        GameCanvas.gaugeLevel -= HIT_GAUGE;
        if (GameCanvas.gameMode == 2) {
            GameCanvas.raceStats[19] = 0;
        }
    }

    /** Per-frame resolve: the car is kept beside the road, and the camera follows the gauge. */
    void clampToRoad() {
        // Example: with edges at +-300 the car is held between -450 and 450.
        lateralPos = Math.max(edge(-1) - VERGE, Math.min(edge(1) + VERGE, lateralPos));
        if (mode == 0 && gaugeFull && cameraPreset != 3) {
            // A full gauge lowers the camera.
            cameraPreset = 3;
            GameCanvas.cameraBlendTime = 6000;
        }
    }

    /**
     * Moves the other cars on, lets the rival take the one nearest to the player, and counts the
     * cars ahead of the player.
     */
    void updateOtherCars() {
        // Runs on the rival; otherCars must have been built by resetAux first.
        Track player = GameCanvas.mainTrack;
        int dt = GameCanvas.timeStep;
        int me = player.progress();
        int cars = otherCars.length;
        // The rival's real progress is written back, so the car it stands for follows it.
        otherCars[otherCar][0] = progress();
        int nearest = otherCar;
        for (int i = 0; i < cars; i++) {
            if (i != otherCar) {
                // Example: 20 m/s over dt 400 moves 20 * 400 * 64 / 4000 = 128 sub-units, 2 m.
                otherCars[i][0] += otherCarSpeeds[i][0] * dt * PER_METRE / 4000;
            }
            if (Math.abs(otherCars[i][0] - me) < Math.abs(otherCars[nearest][0] - me)) {
                nearest = i;
            }
        }
        // The rival keeps its car until it is over 8 segments, 128 m, from the player, so the swap
        // happens out of sight.
        if (nearest != otherCar && Math.abs(otherCars[otherCar][0] - me) > 8 * 1024) {
            // The rival is out of sight: it becomes the nearer car.
            otherCar = nearest;
            place(otherCars[otherCar][0]);
            lateralPos = otherCars[otherCar][1];
            setVelocity(otherCarSpeeds[otherCar][0] << 12);
        }
        focusIndex = otherCar;
        int ahead = 0;
        for (int i = 0; i < cars; i++) {
            if (otherCars[i][0] > me) {
                ahead++;
            }
        }
        // Only a drop in the count pays, and only while racing; a car passing the player just
        // raises carsAhead.
        if (ahead < carsAhead && player.phase == 1) {
            // Each overtaken car pays a bonus.
            passedCount += carsAhead - ahead;
            GameCanvas.raceStats[10] += 500 * (carsAhead - ahead);
            player.passed = true;
        }
        carsAhead = ahead;
        for (int i = 0; i < cars; i++) {
            // Example: with 3 cars ahead, each of them gets 2 and each car behind gets 3.
            otherCars[i][2] = ahead - (otherCars[i][0] > me ? 1 : 0);
        }
    }

    /** Slice slice of GameCanvas.renderFrame shows this car when it lies past the near plane. */
    boolean isVisible(int slice) {
        return GameCanvas.sliceDepth[slice] + (GameCanvas.sliceStepDepth[slice] * subPosition >> 12) >= NEAR;
    }

    /** Draws the car from the slice GameCanvas.addToSlice filed it in. */
    void draw() {
        // s counts segments from the first slice, wrapped past the line; only slices 0 to 8 are
        // drawn.
        int s = (position - GameCanvas.sliceSegments[0] + GameCanvas.segmentCount) % GameCanvas.segmentCount;
        int depth = GameCanvas.sliceDepth[s] + (GameCanvas.sliceStepDepth[s] * subPosition >> 12);
        if (s > 8 || depth < NEAR) {
            return;
        }
        int x = GameCanvas.sliceWorldX[s] + (GameCanvas.sliceStepX[s] * subPosition >> 12) + lateralPos;
        int y = GameCanvas.sliceWorldY[s] + (GameCanvas.sliceStepY[s] * subPosition >> 12);
        // Example: focalLength 200 at depth 1000 gives scale 819, so 100 road units lie 100 * 819
        // >> 12 = 19 pixels from the centre at x 64.
        int scale = (GameCanvas.focalLength << 12) / depth;
        int sx = 64 + (x * scale >> 12);
        int sy = GameCanvas.centerY - (y * scale >> 12);
        if (mode != 0) {
            // Full size up to depth 640, then shrinking with depth: half size at 1280.
            GameCanvas.drawSprite(slot, Math.min(4096, (640 << 12) / depth), sx, sy, 0);
            return;
        }
        if ((lateralPos < edge(-1) || lateralPos > edge(1)) && velocity > 0) {
            // Dust frames alternate every 512 units, 12 pixels either side of the car; the right
            // one gets 1 as last argument.
            baseSprite.drawFrame(GameCanvas.screenGraphics, elapsedTicks >> 9 & 1, sx - 12, sy, 0);
            baseSprite.drawFrame(GameCanvas.screenGraphics, elapsedTicks >> 9 & 1, sx + 12, sy, 1);
        }
        playerSprite.drawFrame(GameCanvas.screenGraphics, tilt == 0 ? 0 : 1, sx, sy, tilt > 0 ? 1 : 0);
    }

    /** Intro step: the clock of the intro animation. */
    static void advance(int dt) {
        elapsedTicks += dt;
    }

    /** Ends the full-gauge phase: the camera goes back up. */
    static void endFullGauge() {
        gaugeFull = false;
        GameCanvas.mainTrack.cameraPreset = 1;
        GameCanvas.cameraBlendTime = 6000;
    }

    /**
     * Lines up the other cars ahead of the player, 24 m apart, and gives the rival the first. In
     * mode 4 the one rival waits GameCanvas.rivalHeadStart metres ahead until the player comes near.
     */
    static void resetAux() {
        Track rival = GameCanvas.auxTrack;
        int start = GameCanvas.mainTrack.progress();
        int cars = GameCanvas.otherCarCount;
        otherCars = new int[cars][3];
        for (int i = 0; i < cars; i++) {
            // Example: car 0 starts 24 m, 1536 sub-units, ahead of the player, car 1 at 3072.
            otherCars[i][0] = start + (i + 1) * 24 * PER_METRE;
            otherCars[i][1] = GameCanvas.firstLaneX + i % GameCanvas.laneCount * GameCanvas.roadLaneWidth;
        }
        if (GameCanvas.gameMode == 4) {
            otherCars[0][0] = start + GameCanvas.rivalHeadStart * PER_METRE;
        }
        // Every car starts ahead, so the first count in updateOtherCars pays nothing.
        carsAhead = cars;
        rival.otherCar = 0;
        rival.slot = 0;
        rival.place(otherCars[0][0]);
        rival.lateralPos = otherCars[0][1];
        rival.setVelocity(0);
        rival.phase = 0;
        rival.finished = false;
        rival.active = GameCanvas.gameMode != 4;
    }

    /** Race set-up of the shared state and of the player's race values. */
    static void resetAll() {
        Track player = GameCanvas.mainTrack;
        countdownSprite = hudSprite;
        gaugeFull = false;
        offsetX = 0;
        lane = -1;
        player.phase = 0;
        player.finished = false;
        player.crashed = false;
        player.justHit = false;
        player.passed = false;
        player.crossingsSinceHit = 0;
        player.cameraPreset = 1;
        player.revs = 0;
    }
}
