import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] counters;
    private static int[] scrollOffsets;
    private static int[] menuItems;
    private static int[] enabledIndexes;
    private static int[][] levelData;
    private static int[] levelOffsets;
    private static int[] levelLimits;
    private static int columnCount = 3;
    private static int[] bonusValues;
    static Graphics screenGraphics = null;
    static Graphics backGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static long lastTick;
    static byte[] keyStates;
    private static byte[] buffer;
    private static boolean keyPressed;
    private static long frameStamp;
    private static long elapsed = 0L;
    private static int currentScreen;
    private static boolean repaintNeeded;
    private static boolean forceRepaint;
    static int frameDelta2;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static Graphics offscreen = null;
    private static String pendingText;
    private static int[] hitCounts2;
    private static boolean dirty;
    private static boolean[] flagged;
    private static int[] history;
    private static int activeIndex;
    private static int activeTimer;
    private static byte[] currentCell;
    static int gameMode;
    private static int[] thresholds = new int[3];
    private static boolean busy;
    static boolean gameOver;
    static int[] levelCounts;
    private static boolean bossFight;
    private static int cursorX;
    private static int cursorY;
    private static int countdown = 0;
    private static int phase = -1;
    private static boolean hasEquipment;
    static int difficulty;
    private static boolean firstRun = true;
    private static int coinCounter;
    private static int bonusTimer;
    private static byte index2 = 1;
    static int halfSize;
    static int scaleFactor;
    private static long animStart;
    static int dirtyFlags;
    private static int lastLevel;
    private static int maxValue;
    private static Sprite[] hudSprites;
    private static int comboTimer;
    private static Image flashImage;
    private static Graphics bufferGraphics;
    private static int lastIndex;
    static Sprite[] buttons;
    private static int fadeTimer;
    private static boolean fading;
    static int baseWidth;
    private static int baseDistance;
    private static int offset;
    static int baseAngle;
    private static int cameraAngle;
    private static int index;
    private static int lateralOffset;
    private static int lastTrackX;
    private static int velocity;
    private static int heightOffset;
    static int offsetA;
    static int offsetB;
    static int stepZ;
    static int centerY;
    private static int[] laneOffsets;
    private static int angle;
    private static int fontSize;
    private static int lineY;
    private static int progress;
    static int bufferLength;
    static int layerCount;
    private static int linkCount;
    static int[] directions;
    private static int[] ids;
    private static int[] counts;
    static int[] enemyHp;
    private static short[] bulletKind;
    private static Track[][] lanes;
    private static short[] bulletLife;
    private static Track[][] laneTracks;
    static Track mainTrack;
    static Track auxTrack;
    private static Track[] tracks;
    static int branchChoice;
    private static int scrollElapsed;
    static int limit;
    static int hudCols;
    static int basePos;
    private static boolean dualTrack;
    private static boolean stopped;
    static int raceCounter;
    private static int animTimer;
    private static int[] particleColorsA;
    private static int[] particleColorsB;
    private static int[] particleX2;
    private static int[] particleY2;
    private static byte[] kinds;
    private static byte[] dirs;
    private static byte[] particleVelY;
    private static int particleRotation;
    private static int stageMode;
    private static int stageTier;
    private static byte[] levelCurve;
    private static long pausedTotal;
    private static long lastPauseAt;
    private static int[][] rowTable;
    private static int pendingId;
    private static boolean hasPending;
    private static int categoryType;
    private static int scheduleIndex;
    private static int score;
    private static int rowKeyId;
    private static String message;
    private static int[] hitCounts;
    private static int rangeLow;
    private static int rangeHigh;
    private static int rangeStart;
    private static int countTarget;
    private static int limitX;
    private static int comboDisplay;
    private static int hitsDone;
    private static int rightCount;
    private static int goalCount;
    private static boolean attacking;
    private static Sprite[] fontArray;
    private static int delayA;
    private static int delayB;
    private static int delayC;
    private static int matchResult;
    private static boolean armed;
    private static int choiceIndex;
    private static boolean fired;
    private static boolean locked;
    private static boolean updating;
    private static int coinCount;
    private static int[] dialogIds;

    private static void updateTrack(Track track) {
        if (!track.active) {
            return;
        }
        int lane;
        // The lane is how many segments the track is ahead of enemyHp[0], wrapped by bufferLength.
        // For example, segment 2, enemyHp[0] 5 and bufferLength 40 give lane 37.
        if ((lane = track.segment - enemyHp[0]) < 0) {
            lane += bufferLength;
        }
        // Only lanes 0 to 7 are collected. Lane 7 counts only for tracks whose subPosition is
        // still below lateralOffset.
        if ((lane < 7 || lane == 7 && track.subPosition < lateralOffset) && track.isVisible(lane)) {
            int count = bulletKind[lane];
            Track[] array = lanes[lane];
            // Because the scan below uses >=, a new track goes after existing tracks with the same
            // subPosition, so equal positions keep their insertion order.
            int insertAt = 0;
            // When the lane's array is full, the track is left out of the sorted list, but the
            // type check below still runs.
            if (count < array.length) {
                // keep the lane sorted by descending position
                while (insertAt < count && array[insertAt].subPosition >= track.subPosition) {
                    ++insertAt;
                }
                // This moves the tail up one slot. count is a local copy, so bulletKind[lane]
                // still grows by exactly one afterwards.
                while (count > insertAt) {
                    array[count] = array[count - 1];
                    --count;
                }
                array[insertAt] = track;
                bulletKind[lane]++;
            }
            if (track.type == 0 || track.type == 4) {
                laneTracks[lane][bulletLife[lane]] = track;
                bulletLife[lane]++;
            }
        }
    }

    private static void resetLevel2() {
        stageMode = 0;
        baseWidth = 128;
        baseDistance = 1080;
        progress = 0;
        busy = false;
        gameOver = false;
        stopped = false;
        raceCounter = 0;
        for (int i = 0; i < 2; ++i) {
            tracks[i].active = false;
        }
        if (dualTrack) {
            auxTrack.active = false;
        }
        mainTrack.place(0, bufferLength - 1, 1023, 0);
        mainTrack.state = 0;
        Track.step = 1;
        mainTrack.active = true;
        Track.selected = -1;
        baseAngle = 0;
        cameraAngle = 0;
        index = mainTrack.segment;
        lateralOffset = mainTrack.subPosition - 640;
        lastTrackX = mainTrack.lateralPos;
        velocity = 0;
        offsetA = 0;
        offsetB = 0;
        // A segment is 1024 sub-units, so a negative offset borrows one segment. For example,
        // subPosition 300 gives -340, which becomes 684 one segment earlier, wrapping below 0 by
        // bufferLength.
        if (lateralOffset < 0) {
            lateralOffset += 1024;
            if (--index < 0) {
                index += bufferLength;
            }
        }
        angle = 0;
        centerY = 65;
        halfSize = scaleFactor / 4;
        scrollElapsed = 0;
        lastTrackX = mainTrack.lateralPos;
        if (dualTrack) {
            Track.resetAux();
        }
        if (gameMode == 4) {
            branchChoice = 1;
        } else if (gameMode == 1) {
            branchChoice = 0;
        } else if (gameMode == 2) {
            branchChoice = thresholds.length;
        } else {
            branchChoice = layerCount;
        }
        animStart = 0L;
        if (gameMode == 3) {
            hudCols = 1;
        } else {
            hudCols = 3;
        }
        for (int i = 0; i < levelCounts.length; ++i) {
            levelCounts[i] = 0;
        }
        basePos = 0;
        // This overrides the hudCols chosen above. The final values are 2 for mode 4, 1 for modes
        // 1 and 3, and 3 otherwise.
        if (gameMode == 4) {
            limit = 80;
            hudCols = 2;
        } else if (gameMode == 1) {
            hudCols = 1;
        }
        comboTimer = 0;
        lastIndex = -1;
        // The flash image is created on the first reset only and reused afterwards.
        if (flashImage == null) {
            flashImage = Image.createImage(100, 18);
            bufferGraphics = flashImage.getGraphics();
        }
        lineY = fontSize;
        angle = 0;
        Track.resetAll();
        fadeTimer = 0;
        fading = false;
        dirtyFlags = 0;
        // This must follow the branchChoice selection above so both start equal.
        lastLevel = branchChoice;
        maxValue = 1024;
        offset = 0;
        stepZ = 0;
        heightOffset = 0;
        Track.elapsedTicks = 0;
        Track.passedCount = 0;
        int i = 0;
        while (i < layerCount) {
            if (i < 3) {
                // The first three racers get 30/128 of baseSpeed and the rest get 20/128. For
                // example, baseSpeed 256 gives 60 or 40. Entry 0 starts equal to entry 1, and
                // entry 2 holds the racer's index.
                Track.racerStats[i][1] = 30 * Track.baseSpeed >> 7;
            } else {
                Track.racerStats[i][1] = 20 * Track.baseSpeed >> 7;
            }
            Track.racerStats[i][0] = Track.racerStats[i][1];
            Track.racerStats[i][2] = i;
            ++i;
        }
        rangeLow = -1;
        rangeHigh = -1;
    }

    private static void clearHits(int ignored) {
        for (int i = 0; i < 10; i++) {
            hitCounts2[i] = 0;
            flagged[i] = false;
        }
        activeIndex = 0;
        activeTimer = 0;
        dirty = true;
    }

    private static void handleStep(int step) {
        try {
            ResourceReader.stopSound();
            ResourceReader.playSound(3);
        } catch (Exception exc) {
            // sound failures do not stop the menu
        }

        // Column step+3 of the current node holds the next node. -1 means go back one step
        // instead.
        int next = levelData[activeTimer][step + 3];
        if (next == -1) {
            popStep();
            return;
        } else {
            int action = levelData[next][0];
            // The current node is pushed before moving, so popStep can return to it.
            history[activeIndex] = activeTimer;

            if (action == 41) {
                bossFight = false;
                if (matchResult >= 3) {
                    // locked makes the stage advance below happen once. Later visits only switch
                    // to screen 36.
                    if (!locked) {
                        updating = true;
                        // delayA counts down first. When it is used up, delayB steps down,
                        // wrapping from 0 to 11 while delayC drops by one. delayA is then refilled
                        // from getAlignment(delayB) - 1 and the step table is rebuilt.
                        if (matchResult > 4) {
                            if (delayA > 0) {
                                delayA--;
                            } else {
                                if (delayB > 0) {
                                    delayB--;
                                } else {
                                    delayB = 11;
                                    delayC--;
                                }
                                delayA = getAlignment(delayB) - 1;
                                buildStepTable();
                            }
                        }
                        nextStage(armed);
                        updating = false;
                        if (fired) {
                            // Slots are spaced 4 apart, so choiceIndex 2 writes slot 8.
                            int slot = 8 / 2 * choiceIndex;
                            dialogIds[slot] = 2;
                            coinCount = 0;
                        }
                        locked = true;
                    }
                    setScreen(36);
                } else if (matchResult == 2) {
                    currentCell[0] = 0;
                    clearSlots();
                    attacking = false;
                    setScreen(28);
                } else {
                    setScreen(41);
                }
            } else {
                setScreen(action);
            }

            // activeTimer still holds the previous node while setScreen runs. It changes only
            // afterwards.
            activeTimer = next;
            activeIndex++;
        }
    }

    private static void popStep() {
        // At the root of the history this does nothing.
        if (activeIndex > 0) {
            activeIndex--;
            activeTimer = history[activeIndex];
            dirty = true;
            setScreen(levelData[activeTimer][0]);
        }
    }

    private static boolean checkInput(int slot, int count, int downKey, int upKey, boolean wrap) {
        // A negative key state means the key is down. While dirty, key 6 or 13 confirms and the
        // direction keys are not processed in that call.
        if (dirty && (keyStates[6] < 0 || keyStates[13] < 0)) {
            return true;
        } else {
            // With wrap, stepping down from 0 goes to count - 1. For example, count 3 gives 2.
            // Without wrap, the value stays at 0.
            if (keyStates[downKey] < 0) {
                if (hitCounts2[slot] == 0) {
                    if (wrap) {
                        hitCounts2[slot] = count - 1;
                    }
                } else {
                    hitCounts2[slot] = hitCounts2[slot] - 1;
                }
                // The slot is marked changed even when the value was held at an end.
                flagged[slot] = true;
            }

            // If both keys are down in one frame, both steps apply and usually cancel out.
            if (keyStates[upKey] < 0) {
                if (hitCounts2[slot] == count - 1) {
                    if (wrap) {
                        hitCounts2[slot] = 0;
                    }
                } else {
                    hitCounts2[slot] = hitCounts2[slot] + 1;
                }
                flagged[slot] = true;
            }

            return false;
        }
    }

    private static void drawHitBoxes() {
        buttons[0].colorIndex = 0;
        drawTargets(levelData[activeTimer][1], false);
        drawTargets(levelData[activeTimer][2], true);
    }

    private static void drawTargets(int target, boolean flag) {
        // flag false selects the lower variant: outline 0x80, frame 1, y 118. flag true selects
        // the upper one at y 11.
        int side = !flag ? 0x1 : 0;
        int outline = side != 0 ? 0x80 : 0x0;

        // A target of 10 draws nothing for that side.
        if (target == 10) {
            return;
        }

        int frame = side != 0 ? 1 : 0;
        int posY = side != 0 ? 118 : 11;
        int posX2 = side != 0 ? 40 : 36;

        hudSprites[0].drawAnchored(screenGraphics, frame, outline, 160, 0);
        fontArray[0].setPalette(currentScreen == 12 ? 1 : 0);
        drawLocalizedText(target, posY, 159, posX2);
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void setCursorAlt(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static boolean checkToggle(int key) {
        boolean changed = false;

        if (key == 0) {
            if (keyStates[5] < 0 || keyStates[7] < 0
                    || keyStates[6] < 0 || keyStates[13] < 0) {
                // difficulty only alternates between 0 and 1. Turning it to 0 stops sound, and
                // turning it to 1 restarts sound 3.
                difficulty = (difficulty + 1) % 2;
                changed = true;
            }

            if (changed) {
                if (difficulty == 0) {
                    ResourceReader.stopSound();
                } else {
                    ResourceReader.stopSound();
                    ResourceReader.playSound(3);
                }
            }
        } else if (key == 1) {
            if (keyStates[5] < 0 || keyStates[7] < 0
                    || keyStates[6] < 0 || keyStates[13] < 0) {
                hasEquipment = !hasEquipment;
                changed = true;
            }
        }

        // refreshState runs only when a toggle actually changed. Any key argument other than 0 or
        // 1 never changes anything.
        if (changed) {
            refreshState();
        }

        return changed;
    }

    private static void enableBackBuffer() {
        if (backgroundImage == null) {
            backgroundImage = Image.createImage(128, 160);
            backBuffer = backgroundImage.getGraphics();
        }

        // This must be paired with restoreBuffer before it is called again. A second call would
        // store the back buffer itself as the screen to return to.
        offscreen = screenGraphics;
        backGraphics = screenGraphics = backBuffer;
    }

    private static void restoreBuffer() {
        // This expects a preceding enableBackBuffer. Without one, both graphics references become
        // null.
        backGraphics = screenGraphics = offscreen;
        offscreen = null;
    }

    private static void drawBackImage() {
        if (backgroundImage != null) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    private static void tickCooldown() {
        // Phase -1 waits out the countdown by frame time. Every later call resets the countdown to
        // 16000 and advances the phase.
        if (phase == -1) {
            countdown -= frameDelta2;
            if (countdown <= 0) {
                phase = 0;
            }
        } else {
            countdown = 16000;
            phase++;
        }
    }

    private static void drawSprite(int x, int y, int flags) {
        // Bit 0 of flags picks frame 1. Other bits are ignored.
        int frame = (flags & 1) == 0 ? 0 : 1;
        hudSprites[1].drawFrame(screenGraphics, frame, 0, x, y);
    }

    private static void drawStripe(int x, int y, int width, int unused, int[] colors) {
        // This draws four lines, each shifted one pixel left and down, so colors needs at least
        // four entries.
        for (int i = 0; i < 4; i++) {
            screenGraphics.setColor(colors[i]);
            screenGraphics.drawLine(x, y, x + width, y);

            x--;
            y++;
        }
    }

    private static void spawnTarget(int index) {
        if (stageMode == 2) {
            particleX2[index] = ResourceReader.random(-1600, 1600);
            particleY2[index] = ResourceReader.random(120, 1400);
            dirs[index] = 0;
            // The direction is redrawn until it is nonzero, so a spawned target always moves
            // sideways.
            while (dirs[index] == 0) {
                dirs[index] = (byte) ResourceReader.random(-2, 2);
            }
            particleVelY[index] = (byte) ResourceReader.random(1, 4);
            kinds[index] = (byte) ResourceReader.random(0, particleColorsA.length - 1);
        } else if (stageMode == 1) {
            particleX2[index] = ResourceReader.random(-800, 800);
            particleY2[index] = ResourceReader.random(700, 1400);
            dirs[index] = 0;
            while (dirs[index] == 0) {
                dirs[index] = (byte) ResourceReader.random(-3, -1);
            }
            particleVelY[index] = (byte) ResourceReader.random(20, 25);
            kinds[index] = (byte) ResourceReader.random(0, particleColorsB.length - 1);
        }
    }

    private static void spawnWave(int wave) {
        // The base slot is spread by 8 modulo 21. For example, wave 1 and rotation 0 give slot 8.
        // Up to three consecutive slots follow, so the arrays need at least 23 entries.
        int base = ((wave + particleRotation) * 8) % 21;
        for (int i = 0; i < 3; i++) {
            // The number spawned is stageTier*3/4, capped at 3. For example, tier 2 spawns 1 and
            // tier 4 spawns 3.
            if (i < (stageTier * 3) / 4) {
                spawnTarget(base + i);
            }
        }
    }

    private static void advanceTable() {
        if (index2 <= levelCurve.length) {
            // bonusTimer is spent across curve entries, and coinCounter keeps the partial progress
            // into the current entry. For example, entry 5, coinCounter 2 and bonusTimer 10 finish
            // that entry and leave 7 for the next.
            while (index2 < levelCurve.length && bonusTimer > 0) {
                int step = levelCurve[index2] - coinCounter;
                if (bonusTimer >= step) {
                    bonusTimer -= step;
                    index2++;
                    coinCounter = 0;
                } else {
                    coinCounter += bonusTimer;
                    bonusTimer = 0;
                }
            }
        }
    }

    static void startTimer() {
        // pausedTotal holds the start time. lastPauseAt holds the stop time, and 0 means still
        // running.
        lastPauseAt = 0;
        pausedTotal = System.currentTimeMillis();
    }

    static int elapsedMillis() {
        if (lastPauseAt != 0) {
            // Once stopped, the reading stays frozen at the stop time.
            return (int) (lastPauseAt - pausedTotal);
        }
        // The result is cut to int, which wraps after about 24.8 days.
        return (int) (System.currentTimeMillis() - pausedTotal);
    }

    private static void startStopwatch() {
        // Only the first stop is recorded until startTimer runs again.
        if (lastPauseAt == 0) {
            lastPauseAt = System.currentTimeMillis();
        }
    }

    private static void setupStep() {
        score = 0;
        scheduleIndex = 0;
        busy = false;

        // Each case formats whatever message holds and stores the result back, so message must
        // hold the unformatted text on entry.
        switch (categoryType) {
            case 2:
                countTarget = rowTable[rowKeyId][scheduleIndex];
                String[] values = new String[]{"" + countTarget};
                message = formatMessage(message, values);
                break;

            case 3:
                // The stored limit is in thousandths, and the message shows that scaled value.
                // Case 5 instead shows the unscaled one.
                limitX = rowTable[rowKeyId][scheduleIndex] * 1000;
                String[] values2 = new String[]{"" + (limitX)};
                message = formatMessage(message, values2);
                break;

            case 4:
                rangeStart = scaleTen(rowTable[rowKeyId][scheduleIndex]);
                rangeLow = rowTable[rowKeyId][scheduleIndex + 1];
                rangeHigh = rowTable[rowKeyId][scheduleIndex + 2];
                // The row holds triples, so a row of 9 values gives 3 counters.
                hitCounts = new int[rowTable[rowKeyId].length / 3];
                animTimer = 0;
                String[] values3 = new String[]{"" + (rowTable[rowKeyId][scheduleIndex])};
                message = formatMessage(message, values3);
                break;

            case 5:
                comboDisplay = rowTable[rowKeyId][scheduleIndex] * 1000;
                String[] values4 = new String[]{"" + (comboDisplay / 1000)};
                message = formatMessage(message, values4);
                break;

            case 6:
                hitsDone = 0;
                rightCount = 0;
                score = 0;
                // Category 6 reads its goal from row 1 and category 7 from row 2, whatever
                // rowKeyId is.
                goalCount = rowTable[1][0];
                for (int i = 0; i < linkCount; i++) {
                    counts[i] = 0;
                    directions[i] = 0;
                }
                animTimer = 0;
                break;

            case 7:
                hitsDone = 0;
                rightCount = 0;
                score = 0;
                goalCount = rowTable[2][0];
                for (int i = 0; i < linkCount; i++) {
                    counts[i] = 0;
                    directions[i] = 0;
                }
                String[] values5 = new String[]{"" + goalCount};
                message = formatMessage(message, values5);
                animTimer = 0;
                break;
        }

        // This clears counters left over from an earlier step when the current category did not
        // allocate new ones.
        if (hitCounts != null) {
            for (int i = 0; i < hitCounts.length; i++) {
                hitCounts[i] = 0;
            }
        }
    }

    private static boolean goalReached() {
        switch (categoryType) {
            case 2:
                // Category 2 counts as met while score stays below countTarget.
                if (score < countTarget) return true;
                break;
            case 4:
                // Category 4 needs every counter nonzero and branchChoice 0.
                for (int i = 0; i < hitCounts.length; i++) {
                    if (hitCounts[i] == 0) return false;
                }
                if (branchChoice == 0) return true;
                break;
            case 6:
                if (hitsDone == goalCount) return true;
                break;
            case 7:
                if (rightCount == goalCount) return true;
                break;
        }
        // Categories 3, 5 and any others never report the goal here.
        return false;
    }

    static int indexOfId(int id) {
        // Only the first linkCount ids are searched. The first match wins, and -1 means not found.
        int found = -1;
        for (int i = 0; i < linkCount; i++) {
            if (ids[i] == id) {
                found = i;
                break;
            }
        }
        return found;
    }

    private static void drawBar(int y, int value, boolean force) {
        y--;
        // The frame and label are drawn only for value 0 or when force is set.
        if (value != 0 && !force) {
        } else {
            screenGraphics.setColor(0);
            screenGraphics.drawRect(38, y - 1, 51, 3);
            screenGraphics.setColor(4737096);
            fillClippedRect(39, y, 50, 2);
            buttons[0].colorIndex = 0;
            drawText(pendingText, 64, y - 1 - 2, 33);
        }

        if (value > 0) {
            screenGraphics.setColor(16711680);
            // 26 units fill the 50-pixel interior. For example, value 13 gives 25 pixels. Values
            // of 0 or less draw no fill.
            fillClippedRect(39, y, (value * 100 / 26) / 2, 2);
        }
    }

    private static int scaleMilli(int value) {
        // This converts thousandths to 1/256 units with truncation. For example, 1000 gives 256
        // and 500 gives 128.
        return (value << 8) / 1000;
    }

    private static int scaleTen(int value) {
        // This maps 36 to 2560. For example, 9 gives 640 and 10 gives 711, after truncation.
        return ((value << 8) * 10) / 36;
    }

    private static void setPending(int id) {
        pendingId = id;
        hasPending = true;
    }
}
