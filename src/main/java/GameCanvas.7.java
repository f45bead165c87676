import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that renders the road scene from static state. The screen is 128 pixels wide
 * and the play area runs from y 20 to y 132.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] scratchInts;
    private static int[][] scratchGrid;
    static Graphics screenGraphics = null;
    static Graphics bufferGraphics = null;
    private static byte[] scratchBytes;
    private static int currentScreen;
    private static boolean repaintNeeded;
    private static byte[] currentCell;
    private static boolean inputLocked;
    private static boolean paused;
    private static boolean firstUpdate = true;
    static int baseValue;
    private static int anchor;
    private static int offset;
    static int angle;
    private static int cameraAngle;
    private static int index;
    private static int lateralOffset;
    private static int lastTrackX;
    private static int heightOffset;
    static int centerY;
    private static int[] widthThresholds;
    private static Image skyImage;
    private static int skyOffsetX;
    private static int lineY;
    private static int colorPrimary;
    private static int colorShadow;
    private static int colorBorder;
    private static int colorHighlight;
    private static int fogColor;
    private static int fogStart;
    private static int colorFill;
    private static int colorAccent;
    static int cameraX;
    static byte lanePeriod;
    static int bufferLength;
    static int[] angleX;
    static int[] angleY;
    static byte[] bulletWidths;
    private static byte[] blockSizes;
    private static short[][][] blockData;
    private static int[] sideWidths;
    private static int[][] bulletColors;
    private static byte[] bulletFlags;
    private static int[] extraOffsets;
    static byte[] extraKinds;
    static short[] extraValues;
    static short[] cosTable;
    static byte[] paletteBytes;
    static int[] enemyHp;
    static int[] enemyY;
    static int[] enemyVx;
    static int[] enemyVy;
    static int[] enemyDamage;
    static int[] enemyState;
    static int[] enemyTimer;
    static int[] enemyX;
    private static int[] bulletX;
    private static int[] segmentTop;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bulletKind;
    private static Sprite[][] lanes;
    private static short[] bulletIds;
    private static int clipBottom;
    private static int[] screenX;
    private static int[] bulletY;
    private static int[] bulletTimer;
    private static int spriteOffsetX;
    private static int animSpeed;
    private static int fogAlphaFar;
    private static int[] extraColors;
    private static short[] extraIds;
    private static short[] extraHeights;
    private static int colorGrid;
    private static int colorLine;
    private static int colorMarker;
    private static int colorSelect;
    static Sprite mainTrack;
    static Sprite auxTrack;
    private static Sprite[] tracks;
    private static boolean dualTrack;
    private static boolean particlesMoving;
    private static int[][][] cellPoints;
    private static int[] particleColorsA;
    private static int[] particleColorsB;
    private static int[] particleV;
    private static int[] particleOld;
    private static byte[] particleIds;
    private static byte[] particleVelX;
    private static byte[] particleVelY;
    private static int lastSegment;
    private static int prevSegment;
    private static int particleRotation;
    private static int stageMode;
    private static int stageTier;

    /**
     * Projects eight road slices ahead of the camera and then draws the scene. The order is sky,
     * road, walls and verges from near to far, then decorations and lane sprites from far to near,
     * then weather particles. Per-slice results go into shared arrays that later steps read by
     * row.
     */
    private static void renderFrame() {
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = index;
        int curAngle = angle;
        int pitch = angleY[segment] - cameraAngle;
        int worldX = -lastTrackX;
        int worldDepth = -lateralOffset;
        int baseY = -anchor;
        // Height of the camera's track above its segment start: segmentOffset scaled by the 12-bit
        // fixed-point sine of the pitch.
        int rise = mainTrack.segmentOffset * FixedMath.sin(512 - (angleY[mainTrack.segment] - cameraAngle)) >> 12;
        if (mainTrack.segment != index) {
            // If the camera's track is not on the first drawn segment, one more full segment is
            // added. 1 << 10 matches the 1024 units a slice advances when its step is 4096.
            rise += FixedMath.sin(512 - (angleY[index] - cameraAngle)) << 10 >> 12;
        }
        int worldY = baseY - (rise + heightOffset);
        int roadWidth = cameraX << 1;
        int slice;
        // Project the eight road slices ahead of the camera
        for (slice = 0; slice < 8; slice++) {
            // The lane sprite count of each slice starts at zero every frame. The draw loop at the
            // end reads it as the number of sprites to draw.
            bulletKind[slice] = 0;
            bulletIds[slice] = 0;
            int stepX = -FixedMath.sin(512 - curAngle);
            // These arrays keep each slice's segment, start point and step, so decorations and
            // particles can re-project against any slice later.
            enemyX[slice] = curAngle;
            int stepDepth = FixedMath.sin(curAngle) * FixedMath.sin(pitch) >> 12;
            int stepY = FixedMath.sin(512 - pitch);
            enemyHp[slice] = segment;
            enemyY[slice] = worldX;
            enemyVx[slice] = worldDepth;
            enemyVy[slice] = worldY;
            enemyDamage[slice] = stepX;
            enemyState[slice] = stepDepth;
            enemyTimer[slice] = stepY;
            int leftX = worldX - cameraX;
            int startDepth = worldDepth;
            int startY = worldY;
            // Steps are 12-bit fixed point, and << 10 >> 12 divides by four. A step of 4096
            // advances 1024 world units.
            worldX += stepX << 10 >> 12;
            worldDepth += stepDepth << 10 >> 12;
            worldY += stepY << 10 >> 12;
            nextX = worldX - cameraX;
            nextDepth = worldDepth;
            nextY = worldY;
            // A width of 0 marks a slice that was not projected; the road loop skips those rows.
            bulletTimer[slice] = 0;
            bulletX[slice] = 0;
            // Depth 500 is the near plane. A slice whose far end is still nearer is not drawn.
            if (nextDepth >= 500) {
                // Clip the slice against the near plane
                if (startDepth < 500) {
                    // Moves the near end to depth 500 along the slice. With depths 300 and 700 the
                    // crossing is halfway, at (500 - 300) / (700 - 300).
                    leftX = (nextX - leftX) * (500 - startDepth) / (nextDepth - startDepth) + leftX;
                    startY = (nextY - startY) * (500 - startDepth) / (nextDepth - startDepth) + startY;
                    startDepth = 500;
                }
                // Perspective scale in 12-bit fixed point. The depth here is at least 500, so the
                // division is defined.
                int scale = (baseValue << 12) / startDepth;
                int projY = centerY - (startY * scale >> 12);
                // 64 is the horizontal centre of the 128-pixel screen.
                int projX = 64 + (leftX * scale >> 12);
                int projWidth = roadWidth * scale >> 12;
                // Rounds y up to an even line because the road is filled in 2-pixel rows. For
                // example, 37 becomes 38 and 38 stays 38.
                int evenY = projY + 1 & ~1;
                // Clamps the width to -150 and shifts x by half the difference. A width of -250
                // becomes -150 with x moved by -50.
                if (projWidth < -150) {
                    projX += projWidth - -150 >> 1;
                    projWidth = -150;
                } else if (projWidth > 800) {
                    int excess = projWidth - 800;
                    projX += (excess >> 1) + excess * lastTrackX / (cameraX << 1);
                    projWidth = 800;
                }
                screenX[slice] = projX;
                bulletY[slice] = evenY;
                bulletTimer[slice] = projWidth;
                bulletX[slice] = scale;
            }
            segment++;
            // The segment buffer is a ring of bufferLength entries.
            if (segment >= bufferLength) {
                segment = 0;
            }
            // The heading turns by the curve of each new segment, and the pitch is taken relative
            // to the camera.
            curAngle += angleX[segment];
            pitch = angleY[segment] - cameraAngle;
        }
        // Slot 8 receives the far end of the last slice, so every per-slice array needs nine
        // entries. A zero depth would divide by zero, so in that case the width is set to 0 to
        // mark the slot unprojected.
        if (nextDepth != 0) {
            int scale = (baseValue << 12) / nextDepth;
            int projY = centerY - (nextY * scale >> 12);
            int projX = 64 + (nextX * scale >> 12);
            int projWidth = roadWidth * scale >> 12;
            int evenY = projY + 1 & ~1;
            enemyY[slice] = worldX;
            enemyVx[slice] = worldDepth;
            enemyVy[slice] = worldY;
            if (projWidth < -150) {
                projX += projWidth - -150 >> 1;
                projWidth = -150;
            }
            screenX[slice] = projX;
            bulletY[slice] = evenY;
            bulletTimer[slice] = projWidth;
            bulletX[slice] = scale;
        } else {
            bulletTimer[slice] = 0;
        }
        // Sky band above the horizon
        if (clipWidth[8] > 0 || repaintNeeded) {
            int height = skyImage.getHeight();
            int skyBottom;
            // The sky image is cut off at the road top recorded last frame.
            if ((skyBottom = lineY + height) > clipBottom) {
                height = clipBottom - lineY;
                skyBottom = clipBottom;
            }
            // The band between y 20 and the sky line is filled with colorPrimary.
            if (lineY > 20) {
                screenGraphics.setColor(colorPrimary);
                screenGraphics.fillRect(0, 20, 128, Math.min(lineY, clipBottom) - 20);
            }
            screenGraphics.setColor(colorShadow);
            if (height > 0) {
                screenGraphics.setClip(0, lineY, 128, height);
                // Anchor 20 is TOP | LEFT. A second copy 128 pixels to the left covers the wrap
                // when the sky scrolls.
                screenGraphics.drawImage(skyImage, skyOffsetX, lineY, 20);
                screenGraphics.drawImage(skyImage, skyOffsetX - 128, lineY, 20);
                // Restores the play-area clip for the drawing that follows.
                screenGraphics.setClip(0, 20, 128, 112);
            }
            if (skyBottom < clipBottom) {
                screenGraphics.setColor(colorHighlight);
                screenGraphics.fillRect(0, skyBottom, 128, clipBottom - skyBottom);
            }
        }
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int edgeStarted = 0;
        int hasLeft = 0;
        int hasRight = 0;
        int drawSegment = index;
        // Row drawing starts from the bottom of the play area at y 132 and moves clipBottom upward
        // as rows are filled.
        clipBottom = 132;
        int topY = 132;
        int spanLeft = 0;
        int spanWidth = 128;
        int spanRight = 128;
        screenGraphics.setColor(16711680);
        // Road surface, walls and verges, slice by slice
        for (int row = 0; row < 8; row++) {
            int leftDone = 0;
            int rightDone = 0;
            if (bulletTimer[row] == 0) {
                // Skipped slices still advance drawSegment so it stays in step with the row.
                drawSegment++;
                if (drawSegment >= bufferLength) {
                    drawSegment = 0;
                }
            } else {
                // Starting clip span for this row. The walls below may narrow it.
                segmentTop[row] = topY;
                clipLeft[row] = spanLeft;
                clipWidth[row] = spanWidth;
                int nearX = screenX[row];
                int nearY = bulletY[row];
                int nearWidth = bulletTimer[row];
                int farX = screenX[row + 1];
                int farY = bulletY[row + 1];
                int farWidth = bulletTimer[row + 1];
                // Bits 2–3 and 4–5 of bulletWidths give how many lanes are removed on the left and
                // on the right.
                int leftLanes = bulletWidths[drawSegment] >> 2 & 3;
                int rightLanes = bulletWidths[drawSegment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftLanes + rightLanes >= lanePeriod) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    // The road is split into lanePeriod lanes. Width 120 with 4 lanes, one removed
                    // per side, gives x + 30 and width 60.
                    int nearLane = nearWidth / lanePeriod;
                    int farLane = farWidth / lanePeriod;
                    int nearSkip = nearLane * leftLanes;
                    int farSkip = farLane * leftLanes;
                    roadNearX = nearX + nearSkip;
                    roadNearWidth = nearWidth - (nearSkip + nearLane * rightLanes);
                    roadFarX = farX + farSkip;
                    roadFarWidth = farWidth - (farSkip + farLane * rightLanes);
                }
                // A change in lane layout starts a new edge run, so walls and verges latch their
                // sides again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    edgeStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                // Top two bits of paletteBytes: 0x80 draws walls and 0x40 draws verges. Bits 0–1
                // choose the sides, the low nibble is the verge type, and 0x20 ends the edge run.
                byte segmentType = paletteBytes[drawSegment];
                // Only rows that reach into the play area are drawn.
                if (nearY >= 20 && farY <= 132) {
                    if ((segmentType & 0xc0) == 128) {
                        // Wall sides are latched at the first row of a run and kept until the run
                        // ends.
                        if (edgeStarted == 0) {
                            hasLeft = (segmentType & 1) != 0 ? 1 : 0;
                            hasRight = (segmentType & 2) != 0 ? 1 : 0;
                        }
                        // Walls alternate between two colours by segment parity.
                        int wallColor = (drawSegment & 1) == 0 ? colorGrid : colorLine;
                        screenGraphics.setColor(wallColor);
                        int wallBottom = clipBottom;
                        if (hasLeft != 0) {
                            int wallLeft;
                            int wallRight;
                            // If the road curves so that the near point lies right of the far
                            // point, the row clip is narrowed to the wall.
                            if (roadNearX < roadFarX) {
                                wallLeft = roadNearX;
                                wallRight = roadFarX;
                            } else {
                                wallLeft = roadFarX;
                                wallRight = roadNearX;
                                if (roadNearX > spanLeft) {
                                    clipWidth[row] += clipLeft[row] - wallRight;
                                    clipLeft[row] = wallRight;
                                }
                            }
                            if (wallRight > spanRight) {
                                wallRight = spanRight;
                            }
                            if (wallRight > spanLeft) {
                                // The first row of a run extends the wall to the left screen edge.
                                if (edgeStarted == 0 || row == 0) {
                                    wallLeft = 0;
                                }
                                if (wallLeft < spanLeft) {
                                    wallLeft = spanLeft;
                                }
                                screenGraphics.fillRect(wallLeft, 20, wallRight - wallLeft, wallBottom - 20);
                                // Walls hide everything farther away, so later rows may not draw
                                // left of the new spanLeft.
                                spanWidth += spanLeft - wallRight;
                                spanLeft = wallRight;
                            }
                            leftDone = 1;
                        }
                        if (hasRight != 0) {
                            int wallRight = roadNearX + roadNearWidth;
                            int wallLeft;
                            if ((wallLeft = roadFarX + roadFarWidth) > wallRight) {
                                int swap = wallRight;
                                wallRight = wallLeft;
                                wallLeft = swap;
                                if (swap < spanRight) {
                                    clipWidth[row] = wallLeft - clipLeft[row];
                                }
                            }
                            if (wallLeft < spanLeft) {
                                wallLeft = spanLeft;
                            }
                            if (wallLeft < spanRight) {
                                if (edgeStarted == 0 || row == 0) {
                                    wallRight = 128;
                                }
                                if (wallRight > spanRight) {
                                    wallRight = spanRight;
                                }
                                screenGraphics.fillRect(wallLeft, 20, wallRight - wallLeft, wallBottom - 20);
                                // The open span now ends where the right wall begins.
                                spanWidth = wallLeft - spanLeft;
                            }
                            rightDone = 1;
                        }
                        edgeStarted = 1;
                    }
                    spanRight = spanLeft + spanWidth;
                    // A slice whose far end is lower on screen than its near end faces away from
                    // the camera. Only the top mark moves.
                    if (nearY < farY) {
                        if (nearY < topY) {
                            topY = nearY + 1;
                        }
                        segmentTop[row] = topY;
                    } else if (nearY >= farY) {
                        // Scanning starts just above the rows already covered, and never below y
                        // 130.
                        int scanY = nearY;
                        if (nearY >= clipBottom) {
                            scanY = clipBottom - 2;
                        } else if (scanY >= 132) {
                            scanY = 130;
                        }
                        if (farY < 20) {
                            farY = 20;
                        }
                        // The ground colour alternates by segment parity, like the walls.
                        if (scanY >= farY && clipWidth[row] > 0) {
                            int groundColor = (drawSegment & 1) == 0 ? colorFill : colorAccent;
                            if ((segmentType & 0xc0) == 64) {
                                int sideType = segmentType & 0xf;
                                int sideColor = bulletColors[sideType][drawSegment & 1];
                                int sideWidth = sideWidths[sideType];
                                int farScale = bulletX[row + 1];
                                if (edgeStarted == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte sideFlags = bulletFlags[sideType];
                                    int nearSide = sideWidth * bulletX[row] >> 12;
                                    if ((sideFlags & 1) != 0) {
                                        leftEdge = roadNearX - nearSide;
                                        hasLeft = 1;
                                    }
                                    if ((sideFlags & 2) != 0) {
                                        rightEdge = roadNearX + roadNearWidth + nearSide;
                                        hasRight = 1;
                                    }
                                    edgeStarted = 1;
                                }
                                int farSide = sideWidth * farScale >> 12;
                                int leftLimit = 0;
                                // A zero-width road fills the whole row with the verge colour.
                                if (roadNearWidth == 0 && roadFarWidth == 0) {
                                    screenGraphics.setColor(sideColor);
                                    screenGraphics.fillRect(0, farY, 128, nearY - farY);
                                    leftDone = 1;
                                    rightDone = 1;
                                } else {
                                    if (hasLeft != 0) {
                                        int oldEdge = leftEdge;
                                        int newEdge;
                                        leftEdge = newEdge = roadFarX - farSide;
                                        int fillColor = sideColor;
                                        int borderColor = groundColor;
                                        int minX = spanLeft;
                                        int top = farY;
                                        int bottom = nearY;
                                        // A 4-pixel strip along the road edge stays in the ground
                                        // colour.
                                        int farInner = roadFarX + 4;
                                        int nearInner = roadNearX + 4;
                                        int farEdge = newEdge;
                                        int nearEdge = oldEdge;
                                        int nearEdgeY = bottom;
                                        int cornerX;
                                        int cornerY;
                                        int outerX;
                                        if (farEdge > nearEdge) {
                                            if (nearEdge < minX) {
                                                // y where the verge edge crosses minX, so the
                                                // polygon starts at the open span's edge.
                                                nearEdgeY = top + (bottom - top) * (minX - farEdge) / (nearEdge - farEdge) + 1;
                                                nearEdge = minX;
                                            }
                                            cornerX = nearEdge;
                                            cornerY = top;
                                            outerX = farEdge;
                                        } else {
                                            if (farEdge < minX) {
                                                farEdge = minX;
                                            }
                                            cornerX = farEdge;
                                            cornerY = bottom;
                                            outerX = nearEdge;
                                        }
                                        int innerX;
                                        if ((innerX = Math.max(nearInner, farInner)) > minX) {
                                            if (innerX > outerX) {
                                                screenGraphics.setColor(borderColor);
                                                screenGraphics.fillRect(cornerX, top, innerX - cornerX, bottom - top);
                                            }
                                            screenGraphics.setColor(fillColor);
                                            if (outerX > minX) {
                                                drawImageRegion(nearEdge, nearEdgeY, farEdge, top, cornerX, cornerY);
                                            }
                                            if (cornerX > minX) {
                                                screenGraphics.fillRect(minX, top, cornerX - minX, bottom - top);
                                            }
                                        }
                                        leftDone = 1;
                                        // Remembered so the right verge's ground strip does not
                                        // paint over the left road edge.
                                        leftLimit = Math.max(roadNearX, roadFarX);
                                    }
                                    if (hasRight != 0) {
                                        int oldEdge = rightEdge;
                                        int newEdge;
                                        rightEdge = newEdge = roadFarX + roadFarWidth + farSide;
                                        int fillColor = sideColor;
                                        int borderColor = groundColor;
                                        int maxX = spanRight;
                                        int minLeft = leftLimit;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farInner = roadFarX + roadFarWidth - 4;
                                        int nearInner = roadNearX + roadNearWidth - 4;
                                        int farEdge = newEdge;
                                        int nearEdge = oldEdge;
                                        int nearEdgeY = bottom;
                                        int cornerX;
                                        int outerX;
                                        int cornerY;
                                        if (farEdge < nearEdge) {
                                            if (nearEdge > maxX) {
                                                // y where the right verge edge crosses maxX.
                                                nearEdgeY = top + (bottom - top) * (maxX - farEdge) / (nearEdge - farEdge) + 1;
                                                nearEdge = maxX;
                                            }
                                            cornerX = nearEdge;
                                            outerX = farEdge;
                                            cornerY = top;
                                        } else {
                                            if (farEdge > maxX) {
                                                farEdge = maxX;
                                            }
                                            cornerX = farEdge;
                                            outerX = nearEdge;
                                            cornerY = bottom;
                                        }
                                        int innerX;
                                        if ((innerX = Math.min(nearInner, farInner)) < maxX) {
                                            if (innerX < outerX) {
                                                screenGraphics.setColor(borderColor);
                                                if (innerX < minLeft) {
                                                    innerX = minLeft;
                                                }
                                                screenGraphics.fillRect(innerX, top, cornerX - innerX, bottom - top);
                                            }
                                            screenGraphics.setColor(fillColor);
                                            if (outerX < maxX) {
                                                drawImageRegion(nearEdge, nearEdgeY, farEdge, top, cornerX, cornerY);
                                            }
                                            if (cornerX < maxX) {
                                                screenGraphics.fillRect(cornerX, top, maxX - cornerX, bottom - top);
                                            }
                                        }
                                        rightDone = 1;
                                    }
                                }
                            }
                            // With no verge on this side, ground fills from the span edge to 4
                            // pixels inside the road.
                            if (leftDone == 0) {
                                int roadLeft = Math.max(roadNearX, roadFarX) + 4;
                                int groundRight = Math.min(roadLeft, spanRight);
                                if (spanLeft < groundRight) {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(spanLeft, farY, groundRight - spanLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int roadRight = Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4;
                                int groundLeft = Math.max(roadRight, spanLeft);
                                if (spanRight > groundLeft) {
                                    screenGraphics.setColor(groundColor);
                                    screenGraphics.fillRect(groundLeft, farY, spanRight - groundLeft, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point interpolation of x and width per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            // Starts from scanY, not nearY, because scanY may have been clamped.
                            int rowX = (nearX << 16) + (scanY - nearY) * xStep;
                            int rowWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            // Doubled steps, because each pass fills two lines.
                            int xStep2 = xStep << 1;
                            int widthStep2 = widthStep << 1;
                            if (leftLanes + rightLanes < lanePeriod) {
                                while (scanY >= farY) {
                                    int lineWidth = rowWidth >> 16;
                                    int lineX = rowX >> 16;
                                    int leftSkip = lineWidth / lanePeriod * leftLanes;
                                    int drawX = lineX + leftSkip;
                                    int drawWidth = lineWidth - (leftSkip + lineWidth / lanePeriod * rightLanes);
                                    // The line is clipped to the open span of this row.
                                    int clipOver = drawX - clipLeft[row];
                                    int laneStartX = drawX;
                                    if (clipOver < 0) {
                                        drawWidth += clipOver;
                                        drawX = clipLeft[row];
                                    }
                                    int rightOver;
                                    if ((rightOver = clipLeft[row] + clipWidth[row] - (drawX + drawWidth)) < 0) {
                                        drawWidth += rightOver;
                                    }
                                    int roadColor = colorMarker;
                                    int markColor = colorSelect;
                                    int farThreshold = widthThresholds[6];
                                    int nearThreshold = widthThresholds[5];
                                    // Wide lines are blended toward colorBorder, reaching full
                                    // blend at width 800. Narrow lines blend toward
                                    // colorHighlight, reaching full blend at -150. With a
                                    // threshold of 400, width 600 gives a blend of 128 out of 256.
                                    if (lineWidth >= farThreshold) {
                                        int blend = (lineWidth - farThreshold << 8) / (800 - farThreshold);
                                        roadColor = blendColor(colorBorder, roadColor, blend);
                                        markColor = blendColor(colorBorder, markColor, blend);
                                    } else if (lineWidth <= nearThreshold) {
                                        int blend = (nearThreshold - lineWidth << 8) / (nearThreshold - -150);
                                        roadColor = blendColor(colorHighlight, roadColor, blend);
                                        markColor = blendColor(colorHighlight, markColor, blend);
                                    }
                                    screenGraphics.setColor(roadColor);
                                    fillClippedRect(drawX, scanY, drawWidth, 2);
                                    int roadLanes = lanePeriod - leftLanes - rightLanes;
                                    // Lane marks appear only on odd segments, which makes them
                                    // dashed.
                                    if (enemyHp[row] % 2 == 1 && roadLanes > 1) {
                                        screenGraphics.setColor(markColor);
                                        int laneWidth;
                                        int markWidth;
                                        // A mark is a tenth of a lane wide, and at least 1 pixel.
                                        // A lane of 25 gives 2.
                                        if ((markWidth = (laneWidth = lineWidth / lanePeriod) / 10) < 1) {
                                            markWidth = 1;
                                        }
                                        for (int lane = 1; lane < roadLanes; lane++) {
                                            // Marks are placed from the unclipped road start so
                                            // they stay on the lane boundaries.
                                            fillClippedRect(laneStartX + laneWidth * lane - markWidth / 2, scanY, markWidth, 2);
                                        }
                                    }
                                    scanY -= 2;
                                    rowX -= xStep2;
                                    rowWidth -= widthStep2;
                                }
                                // clipBottom ends one scanline pair above the last drawn row.
                                // Later, farther slices lie higher on screen, so they only draw
                                // above what nearer road has already covered. The sky step of the
                                // next frame also reads this value.
                                clipBottom = scanY + 2;
                            } else {
                                clipBottom = farY;
                            }
                        }
                    }
                }
                drawSegment++;
                if (drawSegment >= bufferLength) {
                    drawSegment = 0;
                }
                // Flag 0x20 ends the edge run after this segment.
                if ((segmentType & 0x20) != 0) {
                    edgeStarted = 0;
                }
            }
        }
        // The span still open after all rows is read by the next frame's sky step.
        clipLeft[8] = spanLeft;
        clipWidth[8] = spanWidth;
        for (int t = 0; t < tracks.length; t++) {
            updateTrack(tracks[t]);
        }
        if (dualTrack && auxTrack.slot >= 0) {
            updateTrack(auxTrack);
        }
        // The main track is updated last.
        updateTrack(mainTrack);
        // Roadside decorations, drawn back to front
        for (int row = 7; row >= 0; row--) {
            int rowSegment = enemyHp[row];
            int rowX = enemyY[row];
            int rowDepth = enemyVx[row];
            int rowY = enemyVy[row];
            int rowScale = bulletX[row];
            int fog;
            // Fog runs from 0 at fogStart to 256 at depth 8192. With fogStart 4096, depth 6144
            // gives 128.
            if (rowDepth > fogStart) {
                fog = (rowDepth - fogStart << 8) / (8192 - fogStart);
            } else {
                fog = 0;
            }
            // Checkered banner over the first segment
            if (rowSegment == 0 && rowDepth > 500) {
                // The banner spans 500 to 800 units above the road: two rows of eight black and
                // white cells. Each row starts on the opposite shade, and one pixel is added to
                // each size to close rounding gaps.
                int bannerTop = rowY + 800;
                int bannerBottom = rowY + 500;
                int bannerLeft;
                int bannerRight = (bannerLeft = screenX[row]) + bulletTimer[row];
                int bannerTopY = centerY - (bannerTop * rowScale >> 12);
                int bannerBottomY = centerY - (bannerBottom * rowScale >> 12);
                for (int checkRow = 0; checkRow < 2; checkRow++) {
                    int shade = checkRow & 1;
                    for (int column = 0; column < 8; column++) {
                        if (shade == 0) {
                            screenGraphics.setColor(0);
                        } else {
                            screenGraphics.setColor(16777215);
                        }
                        if (currentScreen == 46) {
                            fillClippedRect(((bannerRight - bannerLeft) * column >> 3) + bannerLeft,
                                    ((bannerBottomY - bannerTopY) * checkRow >> 1) + bannerTopY + 15,
                                    (bannerRight - bannerLeft >> 3) + 1, (bannerBottomY - bannerTopY >> 1) + 1);
                        } else {
                            fillClippedRect(((bannerRight - bannerLeft) * column >> 3) + bannerLeft,
                                    ((bannerBottomY - bannerTopY) * checkRow >> 1) + bannerTopY,
                                    (bannerRight - bannerLeft >> 3) + 1, (bannerBottomY - bannerTopY >> 1) + 1);
                        }
                        shade = shade + 1 & 1;
                    }
                }
            }
            short decoration;
            if ((decoration = cosTable[rowSegment]) != 0 && rowDepth > 500) {
                // Shape made of colour, rectangle, triangle and line commands
                if ((decoration & 0xf000) == 12288 && row != 0 && row < 15) {
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int shape = decoration & 0x7ff;
                    int shapeColor = 0;
                    for (int part = 0; part < blockSizes[shape]; part++) {
                        short[] command;
                        if ((command = blockData[shape][part])[0] == 0) {
                            shapeColor = command[3] + (command[2] << 8) + (command[1] << 16);
                        } else if (command[0] == 1) {
                            int right;
                            int left;
                            // Mirrored shapes negate x so they sit on the other side of the road.
                            if (mirrored != 0) {
                                left = (right = -command[1] + rowX) - command[3];
                            } else {
                                right = (left = command[1] + rowX) + command[3];
                            }
                            int bottom;
                            int top = (bottom = command[2] + rowY) + command[4];
                            int screenLeft = 64 + (left * rowScale >> 12);
                            int screenRight = 64 + (right * rowScale >> 12);
                            int screenTop = centerY - (top * rowScale >> 12);
                            int screenBottom = centerY - (bottom * rowScale >> 12);
                            screenGraphics.setColor(shapeColor);
                            fillClippedRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                        } else if (command[0] == 2) {
                            // A short shifted right by 14 keeps its sign, so the top two bits of
                            // each y field select a slice from -2 to 1 relative to this row. The
                            // low 13 bits hold the height.
                            int rowA = row + (command[2] >> 14);
                            int rowB = row + (command[4] >> 14);
                            int rowC = row + (command[6] >> 14);
                            if (rowA < 8 && rowB < 8 && rowC < 8) {
                                int scaleA = bulletX[rowA];
                                int scaleB = bulletX[rowB];
                                int scaleC = bulletX[rowC];
                                // A scale of 0 marks a slice that was not projected.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (command[2] & 0x1fff) + enemyVy[rowA];
                                    int yB = (command[4] & 0x1fff) + enemyVy[rowB];
                                    int yC = (command[6] & 0x1fff) + enemyVy[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -command[1] + enemyY[rowA];
                                        xB = -command[3] + enemyY[rowB];
                                        xC = -command[5] + enemyY[rowC];
                                    } else {
                                        xA = command[1] + enemyY[rowA];
                                        xB = command[3] + enemyY[rowB];
                                        xC = command[5] + enemyY[rowC];
                                    }
                                    int screenXA = 64 + (xA * scaleA >> 12);
                                    int screenXB = 64 + (xB * scaleB >> 12);
                                    int screenXC = 64 + (xC * scaleC >> 12);
                                    int screenYA = centerY - (yA * scaleA >> 12);
                                    int screenYB = centerY - (yB * scaleB >> 12);
                                    int screenYC = centerY - (yC * scaleC >> 12);
                                    screenGraphics.setColor(shapeColor);
                                    drawImageRegion(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (command[0] == 3) {
                            int rowA = row + (command[2] >> 14);
                            int rowB = row + (command[4] >> 14);
                            // A line may reach slot 8, the far end of the last slice. A triangle
                            // needs all three of its slices below 8.
                            if (rowA <= 8 && rowB <= 8) {
                                int scaleA = bulletX[rowA];
                                int scaleB = bulletX[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (command[2] & 0x1fff) + enemyVy[rowA];
                                    int yB = (command[4] & 0x1fff) + enemyVy[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -command[1] + enemyY[rowA];
                                        xB = -command[3] + enemyY[rowB];
                                    } else {
                                        xA = command[1] + enemyY[rowA];
                                        xB = command[3] + enemyY[rowB];
                                    }
                                    int screenXA = 64 + (xA * scaleA >> 12);
                                    int screenXB = 64 + (xB * scaleB >> 12);
                                    int screenYA = centerY - (yA * scaleA >> 12);
                                    int screenYB = centerY - (yB * scaleB >> 12);
                                    screenGraphics.setColor(shapeColor);
                                    screenGraphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                // Roadside block with a shaded side face
                if ((decoration & 0xf000) == 8192) {
                    // Blocks read the next slice, so only rows 0 to 6 draw them.
                    if (row >= 7) {
                        continue;
                    }
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int extra = decoration & 0x7ff;
                    int innerOffset = cameraX + spriteOffsetX;
                    short extraWidth = extraIds[extra];
                    if (mirrored != 0) {
                        // Mirroring negates the offset and subtracts the width, so the block still
                        // runs from inner to outer.
                        innerOffset = -innerOffset - extraWidth;
                    }
                    int outerOffset = innerOffset + extraWidth;
                    int nearLeft = 64 + ((rowX + innerOffset) * rowScale >> 12);
                    int nearRight = 64 + ((rowX + outerOffset) * rowScale >> 12);
                    int nearTop = centerY - ((rowY + extraHeights[extra]) * rowScale >> 12);
                    int nearBottom = centerY - (rowY * rowScale >> 12);
                    int farScale = bulletX[row + 1];
                    int farWorldY = enemyVy[row + 1];
                    int farTop = centerY - ((farWorldY + extraHeights[extra]) * farScale >> 12);
                    int farBottom = centerY - (farWorldY * farScale >> 12);
                    int wallColor = extraColors[extra];
                    screenGraphics.setColor(wallColor);
                    fillClippedRect(nearLeft, nearTop, nearRight - nearLeft, nearBottom - nearTop);
                    int farRight = 64 + ((enemyY[row + 1] + outerOffset) * farScale >> 12);
                    int farLeft = 64 + ((enemyY[row + 1] + innerOffset) * farScale >> 12);
                    // Only one side face is drawn. If the far right edge extends past the near
                    // right edge, the right face is drawn lightened toward white. Otherwise the
                    // left face is drawn darkened toward black. Each face is made of two
                    // triangles.
                    if (farRight > nearRight) {
                        int sideColor = blendColor(extraColors[extra], 16777215, fogAlphaFar);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawImageRegion(nearRight, nearTop, farRight, farTop, nearRight, nearBottom);
                        drawImageRegion(farRight, farTop, nearRight, nearBottom, farRight, farBottom);
                    } else {
                        int sideColor = blendColor(extraColors[extra], 0, animSpeed);
                        if (fog != 0) {
                            sideColor = blendColor(fogColor, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        drawImageRegion(farLeft, farTop, nearLeft, nearTop, farLeft, farBottom);
                        drawImageRegion(nearLeft, nearTop, farLeft, farBottom, nearLeft, nearBottom);
                    }
                }
                // Scaled sprite beside the road
                if ((decoration & 0xf000) == 4096) {
                    int facingLeft = (decoration & 0x800) == 0 ? 1 : 0;
                    int item = decoration & 0x7ff;
                    short itemX = extraValues[item];
                    int kind = extraKinds[item] & 0xff;
                    int worldItemX = itemX + rowX;
                    int worldItemY = extraOffsets[kind] + rowY;
                    // Sprite scale is (640 + offset) / depth, capped at 4096 (1.0). With offset 0
                    // and depth 1280 the scale is 2048.
                    drawSprite(kind + 6, Math.min(4096, (640 + offset << 12) / rowDepth), 64 + (worldItemX * rowScale >> 12),
                            centerY - (worldItemY * rowScale >> 12), facingLeft != 0 ? 1 : 0);
                }
            }
            if (row <= 12) {
                Sprite[] laneSprites = lanes[row];
                short count = bulletKind[row];
                for (int n = 0; n < count; n++) {
                    laneSprites[n].draw();
                }
            }
        }
        // Weather particles for the current map cell
        int previousMode = stageMode;
        byte cellRow = currentCell[1];
        byte cellColumn = currentCell[2];
        int[] points;
        int pointCount = (points = cellPoints[cellRow][cellColumn]).length / 3;
        for (int entry = 0; entry < pointCount; entry++) {
            // Each entry in the cell's list is a triple of packed mode, start lap and start
            // segment. The entry whose start has been reached, while the next entry's start has
            // not, sets the mode.
            if (mainTrack.lap >= points[entry * 3 + 1] && mainTrack.segment >= points[entry * 3 + 2] && (entry == pointCount - 1
                    || mainTrack.lap < points[3 * (entry + 1) + 1]
                    || mainTrack.lap == points[3 * (entry + 1) + 1] && mainTrack.segment < points[3 * (entry + 1) + 2])) {
                // The low 8 bits of the packed value are the tier and the bits above them are the
                // mode.
                stageTier = (stageMode = points[entry * 3]) & 0xff;
                stageMode >>>= 8;
            }
        }
        if (stageMode != 0) {
            // A change of mode reseeds all eight waves.
            if (previousMode != stageMode && stageMode != 0) {
                lastSegment = index;
                prevSegment = index;
                particleRotation = 0;
                for (int wave = 0; wave < 8; wave++) {
                    spawnWave(wave);
                }
            }
            if (stageTier != 0) {
                setClipRegion(20, 112);
                // Each time the first drawn segment changes, the band-to-particle mapping rotates
                // by one and wave 7 is reseeded.
                if ((lastSegment = index) != prevSegment) {
                    particleRotation = ++particleRotation % 8;
                    prevSegment = lastSegment;
                    spawnWave(7);
                }
                // Drop size per band is 4, 4, 3, 3, 2, 2, 1, 1, so nearer bands get larger drops.
                int dropSize = 5;
                for (int band = 0; band < 8; band++) {
                    if (band % 2 == 0 && --dropSize <= 0) {
                        dropSize = 1;
                    }
                    setClipRegion(20, 112);
                    int bandY = enemyVy[band];
                    int bandScale = bulletX[band];
                    int bandX = screenX[band];
                    // The three particles for a band start at ((band + particleRotation) * 8) %
                    // 21, so the particle arrays need at least 23 entries. For example, band 2
                    // with rotation 1 gives 24 % 21 = 3, which selects particles 3, 4 and 5.
                    int firstParticle = (band + particleRotation << 3) % 21;
                    for (int particleSlot = 0; particleSlot < 3; particleSlot++) {
                        int particle = firstParticle + particleSlot;
                        int px = 64 + (bandX + cameraX + particleV[particle] * bandScale >> 12);
                        if (particleOld[particle] < 0 || px < 0 || px > 128) {
                            // Only the first stageTier * 3 / 4 slots of a band are respawned once
                            // their particle is spent or off screen. Tier 4 keeps 3 slots and tier
                            // 1 keeps none.
                            if (particleSlot >= stageTier * 3 / 4) {
                                continue;
                            }
                            spawnTarget(particle);
                            px = 64 + (bandX + cameraX + particleV[particle] * bandScale >> 12);
                        }
                        int py = centerY - ((bandY + particleOld[particle] + heightOffset) * bandScale >> 12);
                        if (particlesMoving) {
                            // In mode 1, horizontal drift stops once the main track's speed is
                            // above 50.
                            if (stageMode != 1 || mainTrack.speed <= 50) {
                                particleV[particle] += particleVelX[particle] * 5;
                            }
                            particleOld[particle] -= particleVelY[particle] * 5;
                        }
                        // Points at the exact screen centre and points off screen are skipped.
                        if (px != 64 && py != centerY && px >= 0 && py >= 0 && px <= 128 && py <= 160) {
                            if (stageMode == 2) {
                                screenGraphics.setColor(particleColorsA[particleIds[particle]]);
                                screenGraphics.fillRect(px, py, dropSize, dropSize);
                            } else if (stageMode == 1) {
                                screenGraphics.setColor(particleColorsB[particleIds[particle]]);
                                // Mode 1 draws slanted streaks dropSize + 2 pixels tall. Mode 2
                                // draws square drops.
                                screenGraphics.drawLine(px, py, px + -dropSize, py + dropSize + 2);
                            }
                        }
                    }
                }
            }
        }
    }
}
