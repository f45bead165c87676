import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[][] gridTable;

    private static int[][] ladderTable;

    private static Image bufferImage;

    private static int[] thresholds = new int[3];

    private static String helpText;

    private static int fontSize;

    private static int lineSpacing;

    static int halfStep;

    private static int[][][] cellPoints;

    private static Image arrowImage;

    private static Animator[] animators;

    private static int[] animFrames;

    private static int[] limitsA;

    private static int[] limitsB;

    private static int[] limitsC;

    private static int planeMask;

    private static int activePlanes;

    private static boolean bonusActive;

    private static int tileTypeCount = 4;

    private static byte[] currentCell;

    private static Sprite[] hudSprites;

    static Sprite[] buttons;

    private static int[] counters;

    private static int colorPrimary;

    private static int colorShadow;

    private static int colorBorder;

    private static int colorHighlight;

    private static int colorFill;

    private static int colorPanel;

    private static int colorAccent;

    static int mapHeight;

    static byte lanePeriod;

    private static int colorSecondary;

    static int centerOffset;

    static int[] angleX;

    static int[] angleY;

    static byte[] spriteData;

    static int bufferLength;

    private static int pairCount;

    static short[][] edgeTriples;

    private static int extraCount;

    static byte[] extraKinds;

    static short[] extraValues;

    private static int linkCount;

    static int[] directions;

    private static int[] linkSource;

    private static int extraColorCount;

    private static int[] ids;

    private static int[] counts;

    static byte[] paletteBytes;

    private static short[] debrisX;

    private static short[] debrisY;

    private static int colorGrid;

    private static int colorLine;

    private static int colorMarker;

    private static int colorSelect;

    static Sprite[] fontSets;

    static int gameMode;

    private static boolean repaintNeeded;

    private static int animSpeed;

    private static int fogAlphaFar;

    private static int matchResult;

    private static int columnCount = 3;

    private static int[][] groupIds;

    static int cameraX;

    static short[] cosTable;

    /**
     * Reads level entry levelIndex of resource "/2" in one forward pass. Every record before and
     * after the chosen slot must be fully consumed to keep the stream aligned, so keep the skip
     * sizes in step with the resource layout. Any exception ends the pass where it happened:
     * fields already assigned keep their new values and the rest keep their previous ones.
     */
    private static void loadLevel(int levelIndex, int slot) {
        int size = 0;
        try {
            ResourceReader.open("/2");
            ResourceReader.select(levelIndex);
            int numLevels = ResourceReader.readByte();
            for (int i = 0; i < numLevels; i++) {
                // Both branches consume 14 bytes of header. The chosen slot keeps only the size
                // byte, found 7 bytes in.
                if (i == slot) {
                    ResourceReader.skip(7);
                    size = ResourceReader.readByte();
                    ResourceReader.skip(6);
                } else {
                    ResourceReader.skip(14);
                }
                int width = ResourceReader.readByte();
                // Each width entry is 5 bytes.
                ResourceReader.skip(width*5);
                int height = ResourceReader.readShort();
                // Each entry is 4 bytes (kind byte, id byte, value short), which is why skipping
                // uses height<<2. Only the chosen slot's entries are kept, and they are merged
                // into extraKinds/extraValues further down.
                if (i == slot && height > 0) {
                    pendingKinds = new byte[height];
                    pendingIds = new short[height];
                    pendingValues = new short[height];
                    for (int j = 0; j < height; j++) {
                        pendingKinds[j] = (byte) ResourceReader.readByte();
                        pendingIds[j] = (short) ResourceReader.readByte();
                        pendingValues[j] = (short) ResourceReader.readShort();
                    }
                } else {
                    ResourceReader.skip(height<<2);
                }
            }
            counters = new int[7];
            counters[0] = ResourceReader.readByte();
            fontSize = ResourceReader.readByte();
            lineSpacing = ResourceReader.readByte();
            // Packs three bytes into an opaque ARGB colour, e.g. 0x12, 0x34, 0x56 gives
            // 0xff123456. Only green and blue are masked.
            colorPrimary = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorShadow = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorBorder = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorHighlight = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorFill = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            fogStart = ResourceReader.readShort();
            // This writes index 2. counters[1] is not read from the stream and stays 0.
            counters[1+1] = ResourceReader.readByte();
            counters[3] = ResourceReader.readByte();
            counters[1+3] = ResourceReader.readShort();
            counters[5] = ResourceReader.readShort();
            counters[6] = ResourceReader.readShort();
            colorPanel = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorAccent = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            cameraX = ResourceReader.readShort();
            mapHeight = ResourceReader.readShort();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            byte byteData = (byte) ResourceReader.readByte();
            // Bits 4-6 give lanePeriod and bits 0-3 give planeMask. For example, 0x35 gives
            // lanePeriod 3 and planeMask 5. A lanePeriod of 0 makes the next division throw, which
            // ends the load.
            lanePeriod = (byte) ((byteData & 0x70) >> 4);
            planeMask = (byte) (byteData & 0xf);
            // With cameraX 120 and lanePeriod 3, halfStep is 80 and centerOffset is -120 + 40 =
            // -80. That puts the lanes at -80, 0 and 80 around the centre.
            halfStep = (cameraX << 1) / lanePeriod;
            centerOffset = - ((halfStep * lanePeriod) / 2) + halfStep / 2;
            activePlanes = 0;
            // Counts set bits of planeMask among its lowest lanePeriod bits only. Mask 5 with
            // period 3 gives 2.
            for (int i = 0; i < lanePeriod; i++) {
                if (((int) ((planeMask >> i) & 1)) == 1) {
                    activePlanes++;
                }
            }
            colorSecondary = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readShort();
            ResourceReader.readShort();
            ResourceReader.readShort();
            colorGrid = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorLine = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorMarker = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorSelect = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            spriteOffsetX = ResourceReader.readShort();
            ResourceReader.readByte();
            animSpeed = ResourceReader.readByte();
            fogAlphaFar = ResourceReader.readByte();
            extraColorCount = ResourceReader.readByte();
            if (extraColorCount != 0) {
                extraColors = new int[extraColorCount];
                debrisX = new short[extraColorCount];
                debrisY = new short[extraColorCount];
                for (int i = 0; i < extraColorCount; i++) {
                    extraColors[i] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
                    debrisX[i] = (short) ResourceReader.readShort();
                    debrisY[i] = (short) ResourceReader.readShort();
                }
            } else {
                extraColors = null;
                debrisX = null;
                debrisY = null;
            }
            // A byte of 255 means "none" and becomes -1. A pair is stored only when both of its
            // values are present, so edgeConstraints and edgeTriples entries can be null. When
            // infCount is 0, the edge arrays keep their previous contents.
            int infCount = ResourceReader.readShort();
            if (infCount > 0) {
                edgeA = new int[infCount];
                cellOffsets = new int[infCount];
                edgeConstraints = new short[infCount][];
                edgeTriples = new short[infCount][];
                for (int i = 0; i < infCount; i++) {
                    int rawA = ResourceReader.readByte();
                    int a = rawA == 255 ? -1 : rawA;
                    int rawB = ResourceReader.readByte();
                    int b = rawB == 255 ? -1 : rawB;
                    int rawC = ResourceReader.readByte();
                    int triA = rawC == 255 ? -1 : rawC;
                    int rawD = ResourceReader.readByte();
                    int triB = rawD == 255 ? -1 : rawD;
                    if (a >= 0 && b >= 0) {
                        edgeConstraints[i] = new short[2];
                        edgeConstraints[i][0] = (short) a;
                        edgeConstraints[i][1] = (short) b;
                    }
                    if (triA >= 0 && triB >= 0) {
                        edgeTriples[i] = new short[3];
                        edgeTriples[i][0] = (short) triA;
                        edgeTriples[i][1] = (short) triB;
                        edgeTriples[i][2] = 0;
                    }
                    edgeA[i] = ResourceReader.readShort();
                    cellOffsets[i] = ResourceReader.readShort();
                }
            }
            // Each block lists x,y point pairs, then typed records. Type 0 carries 3 bytes, types
            // 1 and 3 carry 4 shorts, and type 2 carries 6 shorts. Any other type reads no payload
            // and leaves its entry null.
            blockCount = ResourceReader.readShort();
            if (blockCount > 0) {
                blockSizes = new byte[blockCount];
                blockData = new short[blockCount][][];
                blockPoints = new short[blockCount][];
                for (int i = 0; i < blockCount; i++) {
                    int blockPointCount = ResourceReader.readByte();
                    if (blockPointCount > 0) {
                        blockPoints[i] = new short[blockPointCount<<1];
                        for (int j = 0; j < blockPoints[i].length; j++) {
                            blockPoints[i][j] = (short) ResourceReader.readShort();
                        }
                    }
                    blockSizes[i] = (byte) ResourceReader.readByte();
                    blockData[i] = new short[blockSizes[i]][];
                    for (int j = 0; j < blockSizes[i]; j++) {
                        byte blockType = (byte) ResourceReader.readByte();
                        if (blockType == 0) {
                            blockData[i][j] = new short[4];
                            blockData[i][j][0] = (short) blockType;
                            blockData[i][j][1] = (short) ResourceReader.readByte();
                            blockData[i][j][2] = (short) ResourceReader.readByte();
                            blockData[i][j][3] = (short) ResourceReader.readByte();
                        } else if (blockType == 1) {
                            blockData[i][j] = new short[5];
                            blockData[i][j][0] = (short) blockType;
                            blockData[i][j][1] = (short) ResourceReader.readShort();
                            blockData[i][j][2] = (short) ResourceReader.readShort();
                            blockData[i][j][3] = (short) ResourceReader.readShort();
                            blockData[i][j][4] = (short) ResourceReader.readShort();
                        } else if (blockType == 2) {
                            blockData[i][j] = new short[7];
                            blockData[i][j][0] = (short) blockType;
                            blockData[i][j][1] = (short) ResourceReader.readShort();
                            blockData[i][j][2] = (short) ResourceReader.readShort();
                            blockData[i][j][3] = (short) ResourceReader.readShort();
                            blockData[i][j][4] = (short) ResourceReader.readShort();
                            blockData[i][j][5] = (short) ResourceReader.readShort();
                            blockData[i][j][6] = (short) ResourceReader.readShort();
                        } else if (blockType == 3) {
                            blockData[i][j] = new short[5];
                            blockData[i][j][0] = (short) blockType;
                            blockData[i][j][1] = (short) ResourceReader.readShort();
                            blockData[i][j][2] = (short) ResourceReader.readShort();
                            blockData[i][j][3] = (short) ResourceReader.readShort();
                            blockData[i][j][4] = (short) ResourceReader.readShort();
                        }
                    }
                }
            }
            pairCount = ResourceReader.readShort();
            if (pairCount > 0) {
                pairValues = new int[pairCount];
                bandFlags = new byte[pairCount];
                bandColors = new int[pairCount][2];
                for (int i = 0; i < pairCount; i++) {
                    pairValues[i] = ResourceReader.readShort();
                    bandFlags[i] = (byte) ResourceReader.readByte();
                    for (int j = 0; j < 2; j++) {
                         bandColors[i][j] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
                    }
                }
            }
            extraCount = ResourceReader.readShort();
            if (extraCount > 0) {
                extraKinds = new byte[extraCount];
                extraValues = new short[extraCount];
                for (int i = 0; i < extraCount; i++) {
                    extraKinds[i] = (byte) ResourceReader.readByte();
                    extraValues[i] = (short) ResourceReader.readShort();
                }
            }
            // Any gameMode outside 0-4 keeps the previous layerCount.
            switch (gameMode) {
                case 0:
                    layerCount = 7;
                    break;
                case 1:
                    layerCount = 0;
                    break;
                case 2:
                    layerCount = 0;
                    break;
                case 3:
                    layerCount = (matchResult == 6) ? 1 : 0;
                    break;
                case 4:
                    layerCount = 1;
                    break;
            }
            dualTrack = (layerCount > 0);
            // Holds layerCount + 1 rows. The last row is never filled here and stays all zero.
            Track.laneSpeeds = new int[layerCount + 1][];
            for (int i = 0; i < layerCount + 1; i++) {
                Track.laneSpeeds[i] = new int[3];
            }
            for (int i = 0; i < layerCount; i++) {
                if (i < 3) {
                    // Speeds scale trackSpeed by 30/128 for the first three layers and 20/128
                    // after that. A trackSpeed of 128 gives 30 and 20.
                    Track.laneSpeeds[i][1] = (30 * Track.trackSpeed) >> 7;
                } else {
                    Track.laneSpeeds[i][1] = (20 * Track.trackSpeed) >> 7;
                }
                Track.laneSpeeds[i][0] = Track.laneSpeeds[i][1];
                Track.laneSpeeds[i][2] = i;
            }
            ResourceReader.readByte();
            // Skips the point tables of the size slots before this one. Each has a short count
            // followed by count*5 bytes. The count read next belongs to the chosen slot and
            // replaces bufferLength.
            for (int i = 0; i < size; i++) {
                int num = ResourceReader.readShort();
                bufferLength = num;
                ResourceReader.skip(num*5);
            }
            {
                bufferLength = ResourceReader.readShort();
            }
            angleX = new int[bufferLength];
            angleY = new int[bufferLength];
            spriteData = new byte[bufferLength];
            // Each short packs a signed 5-bit x (bits 11-15), a signed 5-bit y (bits 6-10) and a
            // 6-bit value (bits 0-5). The angles are scaled by 2048/360 with truncation toward
            // zero: 15 gives 85 and -3 gives -17.
            for (int i = 0; i < bufferLength; i++) {
                int data = ResourceReader.readShort();
                int x = (data >> 11) & 0x1f;
                if (x > 15) {
                    x -= 32;
                }
                angleX[i] = (x << 11) / 360;
                int y = (data >> 6) & 0x1f;
                if (y > 15) {
                    y -= 32;
                }
                angleY[i] = (y << 11) / 360;
                spriteData[i] = (byte) (data & 0x3f);
            }
            cosTable = new short[bufferLength];
            int n = 0;
            // linkCount restarts at 0 on every load. The link arrays below are only replaced when
            // the slot has its own entries.
            linkCount = n;
            int[] dirs = new int[bufferLength];
            int[] src = new int[bufferLength];
            int[] ids2 = new int[bufferLength];
            for (int i = 0; i < bufferLength; i++) {
                int value = (short) ResourceReader.readShort();
                cosTable[i] = (short) value;
            }
            // append the slot's own entries to the shared kind/value tables
            if (pendingKinds != null) {
                // extraKinds must be non-null here, so extraCount must have been positive in this
                // or an earlier load. Otherwise the merge throws and the load stops.
                byte[] newKinds = new byte[extraKinds.length + pendingKinds.length];
                short[] newVals = new short[extraValues.length + pendingValues.length];
                System.arraycopy(extraKinds, 0, newKinds, 0, extraKinds.length);
                System.arraycopy(pendingKinds, 0, newKinds, extraKinds.length, pendingKinds.length);
                System.arraycopy(extraValues, 0, newVals, 0, extraValues.length);
                System.arraycopy(pendingValues, 0, newVals, extraValues.length, pendingValues.length);
                for (int i = 0; i < pendingKinds.length; i++) {
                    int edgeIndex = pendingIds[i];
                    // Merged entries are tagged with 4096 plus their index in the merged table.
                    // With 10 shared kinds, entry 2 becomes 4108, and its low 11 bits give id 12.
                    // extraKinds is replaced only after this loop so the base length stays fixed.
                    // Every pendingIds value must be below bufferLength.
                    int newKind = (1 << 12) + extraKinds.length + i;
                    cosTable[edgeIndex] = (short) newKind;
                    dirs[linkCount] = 0;
                    src[linkCount] = edgeIndex;
                    ids2[linkCount] = (cosTable[edgeIndex] & 0x7ff);
                    linkCount++;
                }
                // Trims the scratch arrays to linkCount. counts starts all zero.
                directions = new int[linkCount];
                linkSource = new int[linkCount];
                ids = new int[linkCount];
                counts = new int[linkCount];
                for (int i = 0; i < linkCount; i++) {
                    directions[i] = dirs[i];
                    linkSource[i] = src[i];
                    ids[i] = ids2[i];
                }
                // Clearing the pending arrays makes a later load skip the merge unless its slot
                // has entries again.
                extraKinds = newKinds;
                extraValues = newVals;
                pendingKinds = null;
                pendingIds = null;
                pendingValues = null;
            }
            paletteBytes = new byte[bufferLength];
            for (int i = 0; i < bufferLength; i++) {
                paletteBytes[i] = (byte) ResourceReader.readByte();
            }
            // The first six frame slots are reserved. Edge i uses slot i + 6, as in updateSprites.
            frameImages = new Image[infCount + 6][];
            frameData = new byte[infCount + 6][];
            limitsA = new int[4];
            limitsA[0] = 280;
            limitsA[1] = 280;
            limitsA[2] = 260;
            limitsA[3] = 250;
            limitsB = new int[4];
            limitsB[0] = 128;
            limitsB[1] = 128;
            limitsB[2] = 120;
            limitsB[3] = 115;
            limitsC = new int[4];
            limitsC[0] = 0;
            limitsC[1] = 0;
            limitsC[2] = 10;
            limitsC[3] = 20;
            ResourceReader.close();
        } catch (Exception ignored) { }
    }

    static int[] cellOffsets;

    private static short[][] edgeConstraints;

    private static byte[][][] cellFlags;

    private static int[][][] cellData;

    /**
     * With flushRequested false, only marks the sprite types each edge needs in slotReady. With
     * true, loads each edge's sprite into frame slot i + 6, skipping type 5, and then prepares
     * frame 0 of every triple's font set. edgeConstraints and edgeTriples must both be allocated,
     * which needs infCount > 0 in loadLevel.
     */
    private static void updateSprites(boolean flushRequested) {
        for (int i = 0; i < edgeConstraints.length; i++) {
            if (edgeConstraints[i] != null) {
                short gunType = edgeConstraints[i][0];
                short gunVariant = edgeConstraints[i][1];
                if (flushRequested) {
                    if (gunType == 5) {
                        continue;
                    }
                    loadSprite(i+6, gunType, gunVariant, 3);
                } else {
                    slotReady[gunType] = true;
                }
                short triType = -1;
                if (edgeTriples[i] != null && (triType = edgeTriples[i][0]) >= 0) {
                    if (!flushRequested) {
                        slotReady[triType] = true;
                        continue;
                    }
                }
            }
        }
        if (flushRequested) {
            // edgeTriples has the same length as edgeConstraints, since both are allocated with
            // infCount.
            for (int i = 0; i < edgeConstraints.length; i++) {
                if (edgeTriples[i] != null) {
                    // Stored triples never hold -1, so this index is never negative.
                    Sprite triSprite = fontSets[edgeTriples[i][0]];
                    if (triSprite.images != null) {
                        triSprite.setBounds(0, 0, -1, -1);
                        triSprite.prepare();
                    }
                }
            }
        }
    }

    private static boolean[] slotReady;

    static int layerCount;

    private static int blockCount;

    private static byte[] blockSizes;

    private static short[][][] blockData;

    static short[][] blockPoints;

    private static int[] pairValues;

    private static int[][] bandColors;

    private static byte[] bandFlags;

    private static int[] edgeA;

    private static int fogStart;

    private static boolean dualTrack;

    private static int spriteOffsetX;

    private static byte[][] frameData;

    /**
     * Mixes a and b with weight t out of 256. t of 256 or more returns a unchanged, and t of 0 or
     * less returns b unchanged, alpha included. Otherwise the result is opaque. For example,
     * 0xffff0000 and 0xff0000ff at t 128 give 0xff7f007f.
     */
    private static int blendColor(int a, int b, int t) {
        int result = 0xff000000;
        if (t <= 0) {
            return b;
        }
        if (t >= 256) {
            return a;
        }
        for (int mask = 0xff0000; mask > 0; mask >>= 8) {
            // The red products can pass Integer.MAX_VALUE but never 2^32. The wrapped top bits are
            // shifted above the mask and dropped, so the result stays exact.
            result |= ((a & mask) * t + (b & mask) * (256 - t)) >> 8 & mask;
        }
        return result;
    }

    private static Image[][] frameImages;

    private static int[] extraColors;

    static int animTimeUs;

    /**
     * When loadFrames is set, every frame is bounded before prepare() is called once.
     */
    private static Sprite createSprite(int rid, boolean loadFrames) {
        Sprite sprite = new Sprite();
        sprite.load(ResourceReader.readBytes(rid), 0);
        if (loadFrames) {
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.setBounds(i, 0, -1, -1);
            }
            sprite.prepare();
        }
        return sprite;
    }

    private static byte[] pendingKinds;

    private static int[][] cellMeta;

    private static void loadSpriteSlot(int tileId, boolean loadFrames) {
        hudSprites[tileId] = createSprite(tileId, loadFrames);
    }

    private static short[] pendingValues;

    private static int[] tileCounts;

    private static short[] pendingIds;

    private static Image[] uiImages;

    /**
     * Runs one step of a staged load. Steps not listed do nothing, and only step 26 returns true.
     * Step 5 opens "/11" and leaves it open: steps 10 and 11 read sprites from it, and step 11
     * closes it. Steps 3, 12, 15 and 23 read bonusActive, so they must run before step 26 clears
     * it.
     */
    private static boolean loadStage(int step) throws IOException {
        switch (step) {
            default:
                break;
            case 1:
                tileCounts = new int[tileTypeCount];
                System.gc();
                break;
            case 2:
                ResourceReader.open("/12");
                for (int i = 0; i < tileTypeCount; i++) {
                    int tileId = i;
                    // Requires tileCounts from step 1 and a ladderTable row for each tile type.
                    ResourceReader.select(ladderTable[tileId][0]);
                    tileCounts[tileId] = ResourceReader.readByte();
                }
                ResourceReader.close();
                break;
            case 3:
                if (!bonusActive) {
                    ResourceReader.open("/6");
                    ResourceReader.loadSlot(1, 0);
                    ResourceReader.close();
                }
                break;
            case 4:
                ResourceReader.open("/4");
                uiImages[0] = ResourceReader.readImage(0);
                uiImages[1] = ResourceReader.readImage(1);
                uiImages[2] = ResourceReader.readImage(2);
                // Image 3 goes to arrowImage, so uiImages[3] is not set here.
                arrowImage = ResourceReader.readImage(3);
                uiImages[4] = ResourceReader.readImage(4);
                uiImages[5] = ResourceReader.readImage(5);
                ResourceReader.close();
                break;
            case 5:
                ResourceReader.open("/11");
                loadSpriteSlot(0, true);
                loadSpriteSlot(1, true);
                break;
            case 10:
                // The counts read in step 2 are used as sprite ids. An id that is already loaded,
                // or that repeats, is loaded only once.
                for (int i = 0; i < tileCounts.length; i++) {
                    if (hudSprites[tileCounts[i]] == null) {
                        loadSpriteSlot(tileCounts[i], false);
                    }
                }
                break;
            case 11:
                loadSpriteSlot(6, true);
                loadSpriteSlot(7, true);
                loadSpriteSlot(8, true);
                loadSpriteSlot(9, true);
                loadSpriteSlot(10, true);
                loadSpriteSlot(11, true);
                loadSpriteSlot(12, true);
                loadSpriteSlot(13, true);
                loadSpriteSlot(14, true);
                loadSpriteSlot(15, true);
                activeSprites = hudSprites;
                animFrames = new int[6];
                animators = new Animator[2];
                for (int i = 0; i < animators.length; i++) {
                    // Uses sprite 8, which is loaded just above.
                    animators[i] = new Animator(activeSprites[8]);
                    animators[i].setFrame(i, -1);
                }
                ResourceReader.close();
                break;
            case 12:
                if (bonusActive) {
                    buttons[0].prepare();
                }
                break;
            case 15:
                ResourceReader.open("/1");
                if (bonusActive) {
                    ResourceReader.setMode(1);
                }
                ResourceReader.close();
                break;
            case 18:
                cellFlags = new byte[columnCount][][];
                cellData = new int[columnCount][][];
                cellPoints = new int[columnCount][][];
                cellMeta = new int[columnCount][];
                ResourceReader.open("/2");
                // Each cell record reads a byte, three shorts, two bytes, a short, three bytes and
                // a point count. Then come points of 5 bytes each and a short count of 4-byte
                // entries that are skipped.
                for (int i = 0; i < columnCount; i++) {
                    ResourceReader.select(groupIds[i][0]);
                    int count = ResourceReader.readByte();
                    cellFlags[i] = new byte[count][1];
                    cellData[i] = new int[count][10];
                    cellPoints[i] = new int[count][];
                    cellMeta[i] = new int[count];
                    for (int j = 0; j < count; j++) {
                        cellData[i][j][0] = ResourceReader.readByte();
                        cellData[i][j][6] = ResourceReader.readShort();
                        cellData[i][j][7] = ResourceReader.readShort();
                        cellData[i][j][8] = ResourceReader.readShort();
                        cellData[i][j][1] = ResourceReader.readByte();
                        cellData[i][j][2] = ResourceReader.readByte();
                        cellData[i][j][3] = ResourceReader.readShort();
                        cellData[i][j][4] = ResourceReader.readByte();
                        cellData[i][j][5] = ResourceReader.readByte();
                        cellData[i][j][9] = ResourceReader.readByte();
                        // Scales the byte by 4096*10/36, so 9 gives 10240.
                        cellData[i][j][9] = (cellData[i][j][9] << 12) * 10 / 36;
                        int points = ResourceReader.readByte();
                        cellMeta[i][j] = points;
                        cellPoints[i][j] = new int[points*3];
                        for (int k = 0; k < points; k++) {
                            cellPoints[i][j][k*3] = ResourceReader.readShort();
                            cellPoints[i][j][k*3+1] = ResourceReader.readByte();
                            cellPoints[i][j][k*3+2] = ResourceReader.readShort();
                        }
                        int dataCount = ResourceReader.readShort();
                        ResourceReader.skip(dataCount<<2);
                    }
                }
                ResourceReader.close();
                break;
            case 23:
                ResourceReader.open("/10");
                ResourceReader.setSlot(0);
                if (bonusActive) {
                    ResourceReader.setSlot(3);
                }
                ResourceReader.setSlot(-1);
                ResourceReader.close();
                break;
            case 26:
                bonusActive = false;
                return true;
        }
        return false;
    }

    private static Sprite[] activeSprites;

    /**
     * Drops the loaded images and sprites, then takes the track speed and three thresholds from
     * the current cell. cellData and currentCell must still be set, because cellData is read
     * before it is cleared.
     */
    private static void resetLevel() {
        animators = null;
        arrowImage = null;
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            fontSets[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            hudSprites[i] = null;
        }
        animFrames = null;
        ResourceReader.setIndex(0);
        Track.trackSpeed = cellData[currentCell[1]][currentCell[2]][5];
        int scale = 1;
        if (gameMode == 1 || gameMode == 2) {
            // Modes 1 and 2 scale thresholds by 1000, so a stored 45 becomes 45000.
            scale = 1000;
        }
        thresholds[0] = scale * cellData[currentCell[1]][currentCell[2]][6];
        thresholds[1] = scale * cellData[currentCell[1]][currentCell[2]][7];
        thresholds[2] = scale * cellData[currentCell[1]][currentCell[2]][8];
        cellFlags = null;
        cellData = null;
        tileCounts = null;
        // Picks a random string at an offset from id 315.
        helpText = ResourceReader.readString(315 + ResourceReader.randomInt(0, 5));
        ResourceReader.reset();
    }
}
