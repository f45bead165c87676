import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    static int offsetB;
    static int centerY;
    private static int angle;
    private static int fontSize;
    private static int lineY;
    private static int lineSpacing;
    private static int originY;
    static int bufferLength;
    static int angleX[];
    static int angleY[];
    static int directions[];
    private static int linkSource[];
    private static int counts[];
    static Track mainTrack;
    static Track auxTrack;
    private static Track tracks[];
    static int branchChoice;
    static int basePos;
    private static boolean dualTrack;
    static int fadeProgress;
    private static int animTimer;
    private static boolean needsClear;
    static int eventIndex;
    private static int rowTable[][];
    private static int categoryType;
    private static int scheduleIndex;
    private static int score;
    private static int rowKeyId;
    private static int hitCounts[];
    private static int rangeLow;
    private static int rangeHigh;
    private static int rangeStart;
    private static int hitsDone;
    private static int rightCount;
    private static int goalCount;
    private static long startTime = 0L;
    private static boolean repaintNeeded;
    private static Graphics backBuffer;
    static int gameMode;
    private static int thresholds[] = new int[3];
    private static boolean busy;
    static boolean gameOver;
    static int levelCounts[];
    private static boolean bossFight;
    private static int sprdata[][];
    static int dirtyFlags;
    private static int lastLevel;
    private static int offset;
    static int baseAngle;
    private static int cameraAngle;
    private static int index;
    private static int lateralOffset;
    private static int lastTrackX;
    private static int velocity;
    private static int heightOffset;
    static int offsetA;

    private static void update(int i) {
        needsClear = true;
        mainTrack.justHit = false;
        mainTrack.update(i);
        mainTrack.handleStep(i);
        if(dualTrack) {
            auxTrack.move(i);
            auxTrack.handleStep(i);
        }
        // Reset the main track after both tracks have stepped. The other tracks are reactivated
        // only while the main track is unfinished.
        mainTrack.reset();
        if(!mainTrack.finished) {
            for(int j = 0; j < tracks.length; j++) {
                if(tracks[j].active) {
                    tracks[j].activate();
                }
            }

            if(dualTrack && auxTrack.active) {
                auxTrack.reset();
                auxTrack.activate();
            }
        }
        if(dualTrack) {
            if(gameMode == 4 && !gameOver) {
                if(auxTrack.active) {
                    branchChoice = 0;
                    if(auxTrack.distanceTo(mainTrack) > 0) {
                        branchChoice++;
                    }
                } else {
                    branchChoice = 1;
                }
            } else
            if(!gameOver) {
                if(gameMode == 0 || gameMode == 3) {
                    // Take the row's base value, plus one when the active, unfinished second track
                    // is ahead of the main track.
                    branchChoice = Track.rowInfo[auxTrack.row][2];
                    if(auxTrack.active && !auxTrack.finished && auxTrack.distanceTo(mainTrack) > 0) {
                        branchChoice++;
                    }
                } else if(gameMode != 1) {
                    if(gameMode == 2) {
                        int l = basePos + levelCounts[19];
                        // Scan from the highest threshold down. The first one exceeded sets the
                        // choice, so exceeding the last threshold gives 0. If none is exceeded,
                        // branchChoice keeps its previous value.
                        for(int j1 = thresholds.length - 1; j1 >= 0; j1--) {
                            if(l > thresholds[j1]) {
                                branchChoice = (thresholds.length - 1) - j1;
                                break;
                            }
                        }

                    }
                } else {
                    int j1 = 0;
                    int i2 = levelCounts[20];
                    if(i2 >= thresholds[0]) {
                        // Mode 1 only switches between 0 and thresholds.length.
                        branchChoice = thresholds.length;
                    } else {
                        branchChoice = 0;
                    }
                }
            }
        } else {
            branchChoice = 0;
        }
        // Set dirty bit 0x10 only when branchChoice changes, not on every update.
        if (lastLevel != branchChoice) {
            dirtyFlags |= 0x10;
            lastLevel = branchChoice;
        }
        
        centerY = 65 + (originY >> 1);
        int j1 = velocity;
        // Ease velocity toward -tilt>>4 in 12-bit fixed point, with weight clamp(i, 0, 4096)/4096.
        // Example: i = 1024, velocity 0, target 100 gives 0 + 1024*100>>12 = 25. A step of 4096 or
        // more lands on the target.
        j1 += Math.min(Math.max(i, 0), 4096) * ((-mainTrack.tilt >> 4) - j1) >> 12;
        // Clamp velocity to the range -150..150.
        if(Math.abs(j1) > 150) {
            j1 = (j1 >= 0 ? 1 : -1) * 150;
        }
        velocity = j1;
        // The height eases with five times the step, so any step of 820 or more (820*5 > 4096)
        // jumps straight to targetHeight.
        heightOffset += Math.min(Math.max(i * 5, 0), 4096) * (mainTrack.targetHeight - heightOffset) >> 12;
        index = mainTrack.position;
        // A negative lateral offset wraps by 1024 into the previous segment, and index wraps from
        // -1 to bufferLength - 1.
        if((lateralOffset = mainTrack.lateral - (640 + offset)) < 0) {
            lateralOffset += 1024;
            if(--index < 0) {
                index += bufferLength;
            }
            baseAngle = -(angleX[mainTrack.position] * mainTrack.lateral) >> 10;
            lastTrackX = mainTrack.baseX;
            int k1 = baseAngle;
            k1 = Util.sine(512 - k1) << 10 >> 12;
            lastTrackX -= k1;
            k1 = Util.sine(512 - (baseAngle + angleX[mainTrack.position]));
            lastTrackX -= k1 * mainTrack.lateral >> 12;
        } else {
            baseAngle = angleX[mainTrack.position] * (1024 - mainTrack.lateral) >> 10;
            int l1 = baseAngle;
            l1 = Util.sine(512 - l1);
            lastTrackX = mainTrack.baseX - (l1 * mainTrack.lateral >> 12);
        }
        lastTrackX += velocity;
        int k1 = cameraAngle;
        // The camera angle eases at three times the step, toward the angle of the segment chosen
        // above, which may be the previous one.
        k1 += Math.min(Math.max(i * 3, 0), 4096) * (angleY[index] - k1) >> 12;
        cameraAngle = k1;
        // lineSpacing divides here and below, so it must be nonzero.
        k1 = (offsetA + (angleX[mainTrack.position] * mainTrack.lateral >> 10) << 5) / lineSpacing;
        // Map the low 11 bits (0..2047) of k1 onto 0..127. Example: k1 & 0x7ff = 1024 gives
        // 128*1024>>11 = 64.
        angle = 128 * (k1 & 0x7ff) >> 11;
        k1 = offsetB + (angleY[mainTrack.position] * mainTrack.lateral >> 10);
        int l2 = cameraAngle;
        l2 = ((Util.sine(512 - l2) << 11) / lineSpacing >> 12) + originY;
        lineY = fontSize + k1 / lineSpacing + l2;
        // Keep lineY at 21 or more.
        if(lineY <= 20) {
            lineY = 21;
        }
        // the second track joins once the main track comes close to it
        if (gameMode == 4 && !auxTrack.active && Math.abs(mainTrack.distanceTo(auxTrack) >> 10) < 80) {
            auxTrack.active = true;
            // Copy startPos so that the joining track and the main track share the same start.
            auxTrack.startPos = mainTrack.startPos;
        }
        if (gameMode == 3 && mainTrack.phase >= 1) {
            int j2 = mainTrack.position;
            boolean flag;
            boolean flag1;
            switch(categoryType) {
            case 2:
                flag = mainTrack.passed && mainTrack.justHit;
                flag1 = mainTrack.finished && mainTrack.justHit;
                if(flag) {
                    score++;
                    showMessage(Util.getString(33), 4000);
                }
                if(flag1) {
                    score++;
                }
                break;

            case 4:
                // A row holds (value, start, end) triples. Show the value when the position
                // reaches the start of the current triple, unless the value is -1.
                if(scheduleIndex != -1 && j2 == rowTable[rowKeyId][scheduleIndex + 1] && rowTable[rowKeyId][scheduleIndex] != -1) {
                    showMessage(formatMessage(Util.getString(34), new String[] {
                        (new StringBuffer()).append("").append(rowTable[rowKeyId][scheduleIndex]).toString()
                    }), 4000);
                }
                // move on to the next (value, start, end) triple of the row
                if(scheduleIndex != -1 && j2 > rowTable[rowKeyId][scheduleIndex + 2]) {
                    // When no triple follows, -1 in scheduleIndex and the range ends the schedule.
                    if(scheduleIndex + 3 < rowTable[rowKeyId].length) {
                        scheduleIndex += 3;
                        if(rowTable[rowKeyId][scheduleIndex] != -1) {
                            rangeStart = scaleTen(rowTable[rowKeyId][scheduleIndex]);
                            animTimer = 0;
                        } else {
                            rangeStart = -1;
                        }
                        rangeLow = rowTable[rowKeyId][scheduleIndex + 1];
                        rangeHigh = rowTable[rowKeyId][scheduleIndex + 2];
                    } else {
                        scheduleIndex = -1;
                        rangeLow = -1;
                        rangeHigh = -1;
                    }
                }
                if(j2 >= rangeLow && j2 < rangeHigh && rowTable[rowKeyId][scheduleIndex] != -1 && mainTrack.startPos >= rangeStart) {
                    score++;
                    // Hits are counted per triple, and scheduleIndex/3 is the triple number.
                    hitCounts[scheduleIndex / 3]++;
                    showMessage(Util.getString(32), 4000);
                    advanceTimer();
                    // Clearing the range makes each triple score at most once.
                    rangeLow = -1;
                    rangeHigh = -1;
                }
                break;

            case 6:
                if(scheduleIndex != -1 && eventIndex != -1) {
                    int k2 = linkSource[eventIndex];
                    int l4 = directions[eventIndex];
                    if(k2 == j2 && l4 == 1) {
                        showMessage(Util.getString(35), 4000);
                        advanceTimer();
                        // counts per event: 0 is untouched, 1 is credited and 2 is rejected.
                        // Crediting happens only from 0, so repeats don't score again.
                        if(counts[eventIndex] == 0) {
                            hitsDone++;
                            score++;
                        }
                        counts[eventIndex] = 1;
                    } else
                    if(k2 == j2 && l4 == 0) {
                        showMessage(Util.getString(36), 4000);
                        // A reject removes an earlier credit, and rightCount grows only the first
                        // time an event is rejected.
                        if(counts[eventIndex] == 1) {
                            hitsDone--;
                            score--;
                        }
                        if(counts[eventIndex] != 2) {
                            rightCount++;
                        }
                        counts[eventIndex] = 2;
                    }
                    // Once the goal is met, scheduleIndex -1 stops any further event handling.
                    if(hitsDone == goalCount) {
                        scheduleIndex = -1;
                    }
                }
                break;

            case 7:
                if(scheduleIndex != -1 && eventIndex != -1) {
                    int k2 = linkSource[eventIndex];
                    int l4 = directions[eventIndex];
                    if(k2 == j2 && l4 == 0) {
                        showMessage(Util.getString(37), 4000);
                        advanceTimer();
                        // This case mirrors case 6, with the directions and the counters swapped.
                        if(counts[eventIndex] == 0) {
                            rightCount++;
                            score++;
                        }
                        counts[eventIndex] = 1;
                    } else
                    if(k2 == j2 && l4 == 1) {
                        showMessage(Util.getString(38), 4000);
                        if(counts[eventIndex] == 1) {
                            rightCount--;
                            score--;
                        }
                        if(counts[eventIndex] != 2) {
                            hitsDone++;
                        }
                        counts[eventIndex] = 2;
                    }
                    if(rightCount == goalCount) {
                        scheduleIndex = -1;
                    }
                }
                break;

            default:
                break;
            }
            if(mainTrack.phase > 1) {
                busy = checkFinish();
                if(!bossFight) {
                    gameOver = true;
                }
            }
        }
        // fadeProgress rises 3 per update and reaches the 1000 cap after 334 updates.
        fadeProgress += 3;
        if(fadeProgress >= 1000) {
            // At the cap speeds[1] becomes 120% of speeds[2]. Example: 50 gives 60.
            mainTrack.speeds[1] = 120 * mainTrack.speeds[2] / 100;
            fadeProgress = 1000;
            if(gameMode != 2 && gameMode != 1 && !Track.finishing) {
                Track.finishing = true;
                startFinishing();
                return;
            }
        } else {
            if(fadeProgress < 0) {
                fadeProgress = 0;
            }
            mainTrack.speeds[1] = mainTrack.speeds[2];
            // Below the cap, any finishing state is ended, outside modes 1 and 2.
            if(gameMode != 2 && gameMode != 1 && Track.finishing) {
                Track.endRace();
            }
        }
    }
    
}
