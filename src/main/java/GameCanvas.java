import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static and shared by every instance. run drives the frame loop, requesting
 * repaints while currentScreen is non-negative.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int[] menuItems;
    private static int[] scrollOffsets;
    private static int[] bgColors;
    private static int[] itemFlags;
    private static int[][] levelData;
    private static int[] enabledIndexes;
    private static int[] bigRewardAmounts;
    private static int columnCount = 3;
    private static int[][] ladderTable;
    private static int rowCount = 4;
    private static int[][] stageTable;
    private static int[][] stageLimits;
    private static int[] buttonOrder;
    private static boolean blinkState = false;
    static Graphics screenGraphics = null;
    static Graphics frameGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static long frameStamp;
    static byte[] keyStates;
    private static byte[] keyState;
    private static byte[] keyEvents;
    private static boolean clearKeysScreen;
    private static boolean clearKeysPause;
    private static boolean menuOpen = false;
    private static long frameTime;
    private static boolean running = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long elapsed = 0L;
    private static long elapsedMillis = 0L;
    private static int currentScreen;
    private static int menuY;
    private static int menuWidth;
    private static int previousState;
    private static byte delayTicks;
    private static boolean repaintNeeded;
    private static boolean forceRepaint;
    static int frameDelta2;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static Graphics offscreen = null;
    private static long elapsedTime;
    private static Image logoImage;
    private static Image titleImage;
    private static String pendingText;
    private static int hoverX;
    private static int hoverY;
    private static int[] hitCounts2;
    private static boolean dirty;
    private static boolean[] flagged;
    private static int[] history;
    private static int activeIndex;
    private static int activeTimer;
    private static byte[] saveBytes;
    static int gameMode;
    private static int[] thresholds = new int[3];
    private static int timeoutTicks;
    private static boolean busy;
    static boolean gameOver;
    static int[] levelCounts;
    private static String scrollText;
    private static int scrollPos;
    private static int scrollLine;
    private static int scrollOffset;
    private static boolean bossFight;
    private static byte pageIndex;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] flags;
    private static int[][][] overrides;
    private static int lastRow;
    private static int[] tileCounts;
    private static int anim = 0;
    private static int flipY = -1;
    private static boolean flag;
    static int difficulty;
    private static boolean doInit = true;
    private static int coinCounter;
    private static int bonusTimer;
    private static byte sceneId = 1;
    static int halfSize;
    static int scaleFactor;
    private static long animStart;
    static int dirtyFlags;
    private static int lastLevel;
    private static int maxValue;
    static Sprite[] fontSets;
    private static Sprite[] hudSprites;
    private static byte[][] frameData;
    private static Image[][] frameImages;
    private static int comboTimer;
    private static Image flashImage;
    private static Graphics bufferGraphics;
    private static int lastIndex;
    static int minIndex;
    static Sprite[] buttons;
    private static Sprite mainWidget;
    private static int fadeTimer;
    private static boolean fading;
    private static short[][] sequenceTable;
    private static short[][] sequenceTiming;
    private static String helpText;
    static int baseValue;
    private static int anchor;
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
    private static int[] counters;
    private static Image skyImage;
    private static int angle;
    private static int fontSize;
    private static int lineY;
    private static int lineSpacing;
    private static int originY;
    private static int colorPrimary;
    private static int colorShadow;
    private static int colorBorder;
    private static int colorHighlight;
    private static int colorFill;
    private static int fogStart;
    private static int colorPanel;
    private static int colorAccent;
    static int cameraX;
    static int mapHeight;
    private static int colorSecondary;
    static byte lanePeriod;
    static int halfStep;
    static int centerOffset;
    private static int activePlanes;
    private static int planeMask;
    static int bufferLength;
    static int[] angleX;
    static int[] angleY;
    static byte[] spriteData;
    static int layerCount;
    private static int blockCount;
    private static byte[] blockSizes;
    private static short[][][] blockData;
    static short[][] blockPoints;
    private static int pairCount;
    private static int[] bandWidths;
    private static int[][] bandColors;
    private static byte[] bandFlags;
    private static short[][] colliders;
    static short[][] edgeTriples;
    private static int[] edgeA;
    static int[] cellOffsets;
    private static int linkCount;
    static int[] directions;
    private static int[] linkSource;
    private static int[] ids;
    private static int[] counts;
    private static int extraCount;
    static byte[] extraKinds;
    static short[] extraValues;
    private static byte[] pendingKinds;
    private static short[] pendingIds;
    private static short[] pendingValues;
    static short[] cosTable;
    static byte[] paletteBytes;
    static int[] enemyHp;
    static int[] enemyX;
    static int[] enemyY;
    static int[] enemyVx;
    static int[] enemyVy;
    static int[] enemyState;
    static int[] enemyTimer;
    static int[] enemyFrame;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletVx;
    private static int[] bulletVy;
    private static short[] bulletKind;
    private static Track[][] lanes;
    private static short[] bulletLife;
    private static Track[][] laneTracks;
    private static int clipBottom;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleLife;
    private static int spriteOffsetX;
    private static int animSpeed;
    private static int fogAlphaFar;
    private static int extraColorCount;
    private static int[] extraColors;
    private static short[] debrisX;
    private static short[] debrisY;
    private static int colorGrid;
    private static int colorLine;
    private static int colorMarker;
    private static int colorSelect;
    private static int[] limitsA;
    private static int[] limitsB;
    private static int[] limitsC;
    private static int playerSlot;
    private static int cursorSlot;
    static Track mainTrack;
    static Track auxTrack;
    private static Track[] tracks;
    static int branchChoice;
    private static int scrollElapsed;
    static int limit;
    static int hudCols;
    private static int animFrame;
    private static boolean altScreen;
    static int basePos;
    private static Image arrowImage;
    private static int scrollLineTarget;
    private static boolean dualTrack;
    private static boolean initialised;
    private static int[] sequenceKeys;
    private static char[] fontChars;
    private static boolean[] slotReady;
    private static boolean bonusActive;
    private static int pendingHint;
    private static int pendingPriority;
    private static int[][] hudLayout;
    static int fadeProgress;
    private static String pendingMessage;
    private static long bonusTimeLeft;
    private static int animTimer;
    private static String messageLine;
    private static int messageWidth;
    private static int messageScroll;
    private static boolean needsClear;
    private String promptTextA;
    private String promptTextB;
    private int promptHeightA;
    private int cursorIndex;
    private Image backgroundImage2;
    private static int[][][] cellValues;
    private static int[][] cellMeta;
    private static int[] particleColorsA;
    private static int[] particleColorsB;
    private static int[] particleX2;
    private static int[] particleY2;
    private static byte[] tileKinds;
    private static byte[] dirs;
    private static byte[] particleVelY;
    private static int lastSegment;
    private static int prevSegment;
    private static int particleRotation;
    private static int stageMode;
    private static int stageTier;
    private static byte[] levelCurve;
    private static long pausedTotal;
    private static long lastPauseAt;
    static int eventIndex;
    private static int[][] rowTable;
    private static int pendingId;
    private static boolean hasPending;
    private static boolean needsUpdate;
    private static int sinceStateTicks;
    private static int sinceStateMillis;
    private static int categoryType;
    private static int scheduleIndex;
    private static int score;
    private static int descKeyId;
    private static int titleKeyId;
    private static int rowKeyId;
    private static String alertText;
    private static String statusText;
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
    private static int battleTurn;
    private static boolean attacking;
    private static Image[] uiImages;
    private static Sprite[] activeSprites;
    private static int[] actionOrder;
    private static boolean dirty2;
    private static StringBuffer scoreBuffer;
    private static Sprite[] fontArray;
    private static RecordStore recordStore;
    private static int cursorX2;
    private static int cursorY2;
    private static int careerSlot;
    private static int[] eventData;
    private static int[] stepKinds;
    private static int[] stageData;
    private static int[] codeMap;
    private static int featureMask;
    private static int completedMask;
    private static int pendingMask;
    private static int shownMask;
    private static int extraMask;
    private static int availableMask;
    private static String careerName;
    private static int menuPage;
    private static int gripStat;
    private static int powerStat;
    private static int gold;
    private static int level;
    private static int sponsorLevel;
    private static int delayA;
    private static int delayB;
    private static int delayC;
    private static int prevStage;
    private static int matchResult;
    private static int totalSteps;
    private static boolean armed;
    private static int choiceIndex;
    private static boolean fired;
    private static int[] gridData;
    private static boolean locked;
    private static boolean menuReturnFlag;
    private static boolean isLicensed;
    private static boolean optionFlag;
    private static int cursorIndex2;
    private static int[] panelSlots;
    private static int[] shopOptions;
    private static int[] menuCodes;
    private static boolean menuActive;
    private static Animator currentAnimator;
    private static int[] itemCodes;
    private static Animator[] animators;
    private static int[] pageOrder;
    private static int[] shopItems;
    private static int[] startMenu;
    private static int[] skillIds;
    private static int[] helpOptions;
    private static int textIndex;
    private static int menuSlot;
    private static int savedCursorX;
    private static int savedCursorY;
    private static int scrollMax;
    private static int scrollPos2;
    private static boolean paused;
    private static final int scaledBase;
    private static int[] animFrames;
    private static long animElapsed;
    private static int animIndex;
    private static int battleTimer;
    private static int holdTicks;
    private static int popupCenterX;
    private static int popupCenterY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int pointerX;
    private static int pointerY;
    private static String popupText;
    private static int textOffset;
    private static String helpText2;
    private static int coinCount;
    private static int helpScroll;
    private static int enemyLevel;
    private static int itemCount;
    private static int[] dialogIds;
    private static String[] dialogTexts;
    private static int gridCount;
    private static int detailVisible;
    private static int[] menuTable;
    private static int[] statValues;
    private static int selectedEntry;
    private static int[] barColors;
    private static String titleText;
    private static String[] dialogLines;
    private static int titleIcon;
    private static int[] musicOrder;
    private static int prevLabelId;
    private static int nextLabelId;
    private static int maxSlots;
    private static int[] infoTable;
    private static int pendingTimer;
    private static final int menuBase;
    private static int[] unlockedIndexes;
    private static int[] lockedIndexes;
    private static int menuMode;
    private static int scrollFrom;
    private static int scrollTo;
    private static int scrollStep2;
    private static int armorIndex;
    private static int lastAmount;
    private static String infoText;
    private static int infoValue;
    private static int infoExtra;
    private static int infoIndex;

    static {
        // One group per key. Index 0 holds punctuation, and groups 6 and 8 have four letters, so
        // group length must not be assumed to be 3.
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        dualTrack = true;
        initialised = false;
        sequenceKeys = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381, 179};
        fontChars = new char[12];
        // PNG signature, chunk tags and prebuilt chunk bytes
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrTag = {73, 72, 68, 82};
        byte[] plteTag = {80, 76, 84, 69};
        byte[] trnsTag = {116, 82, 78, 83};
        byte[] idatTag = {73, 68, 65, 84};
        byte[] iendTag = {73, 69, 78, 68};
        // Both headers give bit depth 8 and differ only in colour type: 6 (truecolour with alpha)
        // here, 3 (palette) in indexedHeader.
        byte[] rgbaHeader = {8, 6, 0, 0, 0};
        byte[] indexedHeader = {8, 3, 0, 0, 0};
        // These two chunks differ only in their ninth byte, 0 here against -1 (0xFF) in
        // opaqueChunk.
        byte[] transparentChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        slotReady = null;
        // Read as (from, to) pairs, and every pair has its mirror, so the mapping undoes itself:
        // 0↔1, 2↔7, 3↔5, 4↔6, 8↔9.
        byte[] swapPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        bonusActive = true;
        hudLayout = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        fadeProgress = 0;
        messageLine = null;
        needsClear = false;
        particleColorsA = new int[]{16777215, 13434879, 10092543};
        particleColorsB = new int[]{13619151, 9408399, 12566463};
        // These five arrays are allocated together at 24 entries each.
        particleX2 = new int[24];
        particleY2 = new int[24];
        tileKinds = new byte[24];
        dirs = new byte[24];
        particleVelY = new byte[24];
        stageMode = 0;
        // Six groups of three pairs. Each pair holds the same number twice.
        byte[][][] rewardRanges = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        levelCurve = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Sixteen strictly ascending amounts, from 5 to 50000.
        int[] amountSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // Rows have 1, 3 or 12 entries, so a reader must check a row's length before using
        // anything past index 0.
        rowTable = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {33}, {5}, {150, 0, 300}, {2},
                {30}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
                {200, 0, 300}, {20}, {5}, {200, 0, 300}, {2}, {22},
                {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
                {95, 0, 300}};
        attacking = false;
        uiImages = new Image[6];
        int[] defaultActionOrder = {2, 4, 8, 10, 11};
        // The first four values of defaultActionOrder reversed, with 11 kept last.
        actionOrder = new int[]{10, 8, 4, 2, 11};
        dirty2 = false;
        scoreBuffer = new StringBuffer();
        // buttons has not been assigned yet at this point in class initialisation, so fontArray
        // starts null. A later assignment to buttons does not change fontArray.
        fontArray = buttons;
        cursorX2 = 10;
        cursorY2 = 10;
        // Six records of nine values, the first running 0 to 5. Unused tail slots are -1.
        eventData = new int[]{0, 0, 2, 20, 2, 1, -1, -1, -1, 1, 0, 0, 30, 0, 1, -1, -1, -1, 2, 0, 1, 50, 2, 1, 3, -1, -1, 3,
                0, 2, 80, -1, -1, -1, -1, -1, 4, 0, 0, 60, 3, -1, -1, -1, -1, 5, 0, 1, 90, 2, -1, -1, -1, -1};
        // Ten groups of three, each ending in -1, then one trailing value.
        stepKinds = new int[]{2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, -1, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7,
                -1, 2};
        // 23 records of six values each, 138 in all.
        stageData = new int[]{13, 2, 1, 299, 308, 0, 13, 7, 0, 296, 298, 2, 13, 3, 0, 297, 309, 3, 1, 2, 1, 299, 308, 4, 1, 3,
                1, 300, 309, 5, 1, 4, 1, 301, 312, 6, 1, 5, 1, 302, 313, 7, 1, 6, 1, 303, 310, 8, 5, 4, 1, 311, 312, 9,
                5, 2, 1, 311, 308, 10, 5, 5, 1, 311, 313, 11, 5, 2, 1, 311, 308, 10, 5, 3, 1, 311, 314, 13, 2, 2, 2,
                304, 308, 14, 2, 3, 2, 305, 309, 15, 2, 4, 2, 301, 312, 16, 2, 5, 2, 306, 313, 17, 2, 6, 2, 307, 310,
                18, 6, 4, 2, 311, 312, 19, 6, 2, 2, 311, 308, 20, 6, 5, 2, 311, 313, 21, 6, 2, 2, 311, 308, 20, 6, 3, 2,
                311, 314, 23};
        // Three pairs of two values each.
        codeMap = new int[]{1, 265, 2, 266, 0, 272};
        menuReturnFlag = false;
        optionFlag = false;
        panelSlots = new int[]{173, 173, 173, 173, 173, 173, 173};
        // Three records of nine values. The first field runs 272, 273, 274 and the second 0, 1, 2.
        shopOptions = new int[]{272, 0, 0, 0, 276, 3, 2976, 0, 0, 273, 1, 0, 1, 276, 0, 0, 2705603, -753, 274, 2, 0, 2, 277, 0,
                0, 745514, -800};
        // Four pairs of two values each.
        itemCodes = new int[]{2, 179, 0, 180, 1, 181, 4, 182};
        pageOrder = new int[]{278};
        shopItems = new int[]{279};
        startMenu = new int[]{285};
        skillIds = new int[]{284};
        // Runs during class initialisation. Any static of this class that scaleValue reads holds
        // only what was assigned above this line, or its default.
        scaledBase = scaleValue(500);
        animElapsed = 0L;
        animIndex = -1;
        dialogIds = null;
        dialogTexts = null;
        // Four records of five values. The first record has -1 in its last two fields. In the
        // others the fourth value is larger than the fifth.
        menuTable = new int[]{294, 0, 2, -1, -1, 292, 1, 3, 200000, 150000, 293, 2, 4, 950000, 700000, 295, 3, 5, 200000,
                150000};
        // Four records of six values.
        statValues = new int[]{1984, 1506, 289, 4943, 58, 6, 2004, 1350, 315, 4307, 40, 7, 2002, 1255, 360, 5998, 36, 7, 1987,
                1100, 324, 2936, 41, 6};
        barColors = new int[]{16711680, 16773632, 16777215, 0};
        musicOrder = new int[]{175, 176, 177, 178};
        // Five records of eight values.
        infoTable = new int[]{0, 289, 25, 275, 264, 0, 0, 0, 1, 286, 22, 277, 266, 3, 20, 0, 2, 290, 27, 275, 264, 1, 70, 0,
                1, 287, 25, 276, 265, 3, 30, 0, 2, 291, 22, 277, 266, 1, 70, 0};
        menuBase = 13568;
        armorIndex = 0;
        lastAmount = 0;
        infoIndex = 0;
    }

    GameCanvas() {
        this.promptTextA = "";
        this.promptTextB = "";
        this.promptHeightA = 0;
        this.cursorIndex = 0;
        this.backgroundImage2 = null;
        // Both key arrays are static, 15 entries each, and replaced on every construction. A
        // second canvas would reset the key state of the first.
        keyStates = new byte[15];
        keyState = new byte[15];
        pendingId = -1;
        hasPending = false;
        needsUpdate = true;
        sinceStateTicks = 0;
        sinceStateMillis = 0;
        // Called before the assignments below, so menuY, menuWidth, previousState and
        // repaintNeeded end with these values whatever setScreen does to them.
        setScreen(1);
        menuY = -1;
        menuWidth = -1;
        previousState = -1;
        repaintNeeded = true;
    }

    @Override
    public final void hideNotify() {
        // Repeated hide notifications return here, so the stopwatch starts and resources are
        // released only once per hide.
        if (menuOpen) {
            return;
        }
        if (!menuOpen) {
            startStopwatch();
            menuOpen = true;
            repaintNeeded = true;
            clearKeys();
            // A failure in release is ignored. menuOpen, repaintNeeded and the cleared keys are
            // already set by then, so hiding still takes effect.
            try {
                ResourceReader.release();
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    @Override
    public final void showNotify() {
        clearKeys();
        repaintNeeded = true;
        forceRepaint = true;
        clearKeys();
        // elapsed takes the current time on every show, whether or not menuOpen was set.
        elapsed = System.currentTimeMillis();
        if (menuOpen) {
            // Clearing menuOpen lets run resume repainting and lets the next hideNotify run its
            // full body.
            menuOpen = false;
        }
    }

    /**
     * The loop sees this only at its next check, so a frame wait already under way still runs to
     * the end before run destroys the app.
     */
    static void clearRunFlag() {
        currentScreen = -1;
    }

    @Override
    public final void run() {
        try {
            running = true;
            // Any negative currentScreen ends the loop. clearRunFlag and the exception handler
            // both use -1.
            while (currentScreen >= 0) {
                frameStamp = System.currentTimeMillis();
                if (!menuOpen) {
                    // Skipped while menuOpen is set by hideNotify. Nothing is painted while
                    // hidden, but the loop and its 83 ms wait keep running.
                    this.repaint();
                }
                // hold each frame for at least 83 ms
                while (System.currentTimeMillis() - frameStamp < 83L) {
                    // Busy-waits with yield rather than sleeping. The 83 ms is timed from
                    // frameStamp, taken before repaint, so frames come no faster than about 12 per
                    // second (1000 / 83 ≈ 12).
                    Thread.yield();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            currentScreen = -1;
        }
        // Reached after a normal loop exit and after a caught Exception alike, so once run returns
        // the app is destroyed either way.
        GloftFEGT.instance.destroyApp(true);
    }
}
