import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and shared by every instance. run drives the frame loop, requesting
 * repaints while currentScreen is non-negative.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 160;
    private static final int FONT_COUNT = 10;
    private static final int TEXT_BAR_HEIGHT = 26;
    private static int[] menuItems;
    private static int[] optionItems;
    private static int[] pauseMenuItems;
    private static int[] tipItems;
    private static int[][] menuNodes;
    private static int[] enabledIndexes;
    private static int[] bigRewardAmounts;
    private static int cupCount = 3;
    private static int[][] cupEntries;
    private static int carCount = 4;
    private static int[][] carEntries;
    private static int[][] resultRows;
    private static int[] menuKeySequence;
    private static boolean showDebugInfo = false;
    static Graphics screenGraphics = null;
    static Graphics frameGraphics = null;
    private static DirectGraphics directGraphics = null;
    private static long frameStamp;
    static byte[] keyStates;
    private static byte[] keyInput;
    private static byte[] keyEvents;
    private static boolean screenJustEntered;
    private static boolean screenSetThisFrame;
    private static boolean appHidden = false;
    private static long frameTime;
    private static boolean running = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long lastFrameTime = 0L;
    private static long elapsedMillis = 0L;
    private static int currentScreen;
    private static int previousScreen;
    private static int nextScreen;
    private static int pausedScreen;
    private static byte screenStep;
    private static boolean repaintNeeded;
    private static boolean forceRepaint;
    static int timeStep;
    private static Graphics backBuffer;
    private static Image backBufferImage;
    private static Graphics savedGraphics = null;
    private static long stepStartTime;
    private static Image logoImage;
    private static Image titleImage;
    private static String loadingText;
    private static int hoverX;
    private static int hoverY;
    private static int[] menuSelection;
    private static boolean dirty;
    private static boolean[] menuChanged;
    private static int[] history;
    private static int menuDepth;
    private static int menuNode;
    private static byte[] raceSetup;
    static int gameMode;
    private static int[] thresholds = new int[3];
    private static int timeoutTicks;
    private static boolean raceWon;
    static boolean gameOver;
    static int[] raceStats;
    private static String scrollText;
    private static int scrollPos;
    private static int scrollLine;
    private static int scrollOffset;
    private static boolean quickRace;
    private static byte pageIndex;
    private static int cursorX;
    private static int cursorY;
    private static byte[][][] flags;
    private static int[][][] cupRaces;
    private static int resultsElapsed;
    private static int[] carSpriteIds;
    private static int cooldownTimer = 0;
    private static int cooldownPhase = -1;
    private static boolean metricUnits;
    static int soundOn;
    private static boolean menuMusicPending = true;
    private static int levelPoints;
    private static int pointsToAdd;
    private static byte progressLevel = 1;
    static int quarterScale;
    static int scaleFactor;
    private static long finishElapsed;
    static int dirtyFlags;
    private static int lastPlace;
    private static int maxValue;
    static Sprite[] raceSprites;
    private static Sprite[] menuSprites;
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static int messageBoxTimer;
    private static Image messageBoxImage;
    private static Graphics messageBoxGraphics;
    private static int messageBoxStep;
    static int blackoutTimer;
    static Sprite[] fonts;
    private static Sprite hudSprite;
    private static int fadeTimer;
    private static boolean fading;
    private static short[][] fontCharMap;
    private static short[][] fontPalette;
    private static String tipText;
    static int focalLength;
    private static int cameraHeight;
    private static int cameraPullback;
    static int baseAngle;
    private static int cameraAngle;
    private static int cameraSegment;
    private static int cameraSubPosition;
    private static int cameraSideX;
    private static int cameraSway;
    private static int heightOffset;
    static int skyHeadingBase;
    static int skyPitchBase;
    static int cameraBlendTime;
    static int centerY;
    private static int[] sceneParams;
    private static Image skyImage;
    private static int skyScrollX;
    private static int skyBaseY;
    private static int skyY;
    private static int skyScrollDivisor;
    private static int originY;
    private static int colorPrimary;
    private static int colorShadow;
    private static int colorBorder;
    private static int colorHorizon;
    private static int colorFog;
    private static int fogStart;
    private static int colorGroundEven;
    private static int colorGroundOdd;
    static int roadHalfWidth;
    static int mapHeight;
    private static int colorSecondary;
    static byte laneCount;
    static int roadLaneWidth;
    static int firstLaneX;
    private static int maskedLaneCount;
    private static int laneMask;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] laneClosures;
    static int otherCarCount;
    private static int shapeCount;
    private static byte[] shapeSizes;
    private static short[][][] shapeCommands;
    static short[][] shapePoints;
    private static int bandCount;
    private static int[] bandWidths;
    private static int[][] bandColors;
    private static byte[] bandFlags;
    private static short[][] itemSprites;
    static short[][] edgeTriples;
    private static int[] itemElevations;
    static int[] cellOffsets;
    private static int gateCount;
    static int[] gateSides;
    private static int[] gateSegments;
    private static int[] gateObjects;
    private static int[] gateResults;
    private static int objectCount;
    static byte[] objectKinds;
    static short[] objectX;
    private static byte[] pendingKinds;
    private static short[] pendingSegments;
    private static short[] pendingX;
    static short[] segmentDecorations;
    static byte[] segmentSides;
    static int[] sliceSegments;
    static int[] sliceWorldX;
    static int[] sliceDepth;
    static int[] sliceWorldY;
    static int[] sliceStepX;
    static int[] sliceStepDepth;
    static int[] sliceStepY;
    static int[] sliceHeading;
    private static int[] sliceScale;
    private static int[] sliceTopY;
    private static int[] sliceSpanLeft;
    private static int[] sliceSpanWidth;
    private static short[] sliceCarCounts;
    private static Track[][] sliceCars;
    private static short[] sliceRacerCounts;
    private static Track[][] sliceRacers;
    private static int clipBottom;
    private static int[] sliceScreenX;
    private static int[] sliceScreenY;
    private static int[] sliceScreenWidth;
    private static int boxGap;
    private static int shadedFaceWeight;
    private static int litFaceWeight;
    private static int boxCount;
    private static int[] boxColors;
    private static short[] boxWidths;
    private static short[] boxHeights;
    private static int colorWallEven;
    private static int colorWallOdd;
    private static int colorRoad;
    private static int colorLaneMark;
    private static int[] cameraHeights;
    private static int[] focalLengths;
    private static int[] horizonShifts;
    private static int playerSlot;
    private static int spriteLoadSlot;
    static Track mainTrack;
    static Track auxTrack;
    private static Track[] tracks;
    static int racePlace;
    private static int introElapsed;
    static int rivalHeadStart;
    static int totalLaps;
    private static int keySequencePos;
    private static boolean debugMode;
    static int bankedDriveTime;
    private static Image creditsImage;
    private static int creditsImageRow;
    private static boolean hasRival;
    private static boolean resultCounted;
    private static int[] glyphCodes;
    private static char[] numberChars;
    private static boolean[] slotNeeded;
    private static boolean firstLoad;
    private static int pendingHint;
    private static int pendingPriority;
    private static int[][] gaugeColors;
    static int gaugeLevel;
    private static String pendingMessage;
    private static long pendingMessageTime;
    private static int animTimer;
    private static String messageText;
    private static int messageLineCount;
    private static int messageScroll;
    private static boolean raceUpdated;
    private String introTitle;
    private String introFooter;
    private int introTitleHeight;
    private int introFooterHeight;
    private Image introImage;
    private static int[][][] weatherChanges;
    private static int[][] weatherChangeCounts;
    private static int[] snowColors;
    private static int[] rainColors;
    private static int[] dropX;
    private static int[] dropY;
    private static byte[] dropShade;
    private static byte[] dropDriftX;
    private static byte[] dropFallSpeed;
    private static int lastSegment;
    private static int prevSegment;
    private static int dropRotation;
    private static int weatherKind;
    private static int weatherDensity;
    private static byte[] levelCurve;
    private static long raceClockStart;
    private static long lastPauseAt;
    static int eventIndex;
    private static int[][] goalTable;
    private static int pendingScreen;
    private static boolean hasPending;
    private static boolean needsUpdate;
    private static int sinceStateTicks;
    private static int sinceStateMillis;
    private static int categoryType;
    private static int scheduleIndex;
    private static int score;
    private static int descKeyId;
    private static int titleKeyId;
    private static int goalRow;
    private static String descriptionText;
    private static String goalText;
    private static int[] trapPasses;
    private static int rangeLow;
    private static int rangeHigh;
    private static int trapSpeed;
    private static int passLimit;
    private static int timeLimit;
    private static int targetTime;
    private static int sameSideGates;
    private static int otherSideGates;
    private static int goalCount;
    private static int courseIndex;
    private static boolean resultWon;
    private static Image[] uiImages;
    private static Sprite[] activeSprites;
    private static int[] hubKeySequence;
    private static boolean careerDirty;
    private static StringBuffer textBuffer;
    private static Sprite[] fontArray;
    private static RecordStore recordStore;
    private static int rightKeyLabel;
    private static int leftKeyLabel;
    private static int careerSlot;
    private static int[] eventData;
    private static int[] stepKinds;
    private static int[] stageData;
    private static int[] codeMap;
    private static int featureMask;
    private static int completedMask;
    private static int pendingMask;
    private static int cupMask;
    private static int extraMask;
    private static int unseenTutorialMask;
    private static String careerName;
    private static int menuPage;
    private static int driverAge;
    private static int driverSkillId;
    private static int money;
    private static int level;
    private static int sponsorLevel;
    private static int calendarDay;
    private static int calendarMonth;
    private static int calendarYear;
    private static int prevStage;
    private static int careerStage;
    private static int monthsPlayed;
    private static boolean lastRaceWon;
    private static int offerIndex;
    private static boolean offerAccepted;
    private static int[] stepTable;
    private static boolean inboxRebuilt;
    private static boolean resultPending;
    private static boolean isLicensed;
    private static boolean rebuildingInbox;
    private static int careerCursor;
    private static int[] menuTitleLines;
    private static int[] cupTable;
    private static int[] menuCodes;
    private static boolean menuActive;
    private static Animator currentAnimator;
    private static int[] itemCodes;
    private static Animator[] animators;
    private static int[] hubTutorial;
    private static int[] inboxTutorial;
    private static int[] shopTutorial;
    private static int[] calendarTutorial;
    private static int[] tutorialPages;
    private static int tutorialPage;
    private static int tutorialSlot;
    private static int savedRightLabel;
    private static int savedLeftLabel;
    private static int blinkStep;
    private static int blinkTimer;
    private static boolean blinkRepeats;
    private static final int scaledBase;
    private static int[] arrowStates;
    private static long litArrowTime;
    private static int litArrow;
    private static int popupState;
    private static int growTicks;
    private static int popupCenterX;
    private static int popupCenterY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTargetWidth;
    private static int popupTargetHeight;
    private static String popupText;
    private static int textOffset;
    private static String messageBody;
    private static int unreadCount;
    private static int bodyScroll;
    private static int bodyLineCount;
    private static int itemCount;
    private static int[] messageData;
    private static String[] messageTexts;
    private static int gridCount;
    private static int detailVisible;
    private static int[] carTable;
    private static int[] statValues;
    private static int selectedEntry;
    private static int[] barColors;
    private static String titleText;
    private static String[] titleLines;
    private static int titleIcon;
    private static int[] hubLabels;
    private static int prevLabelId;
    private static int nextLabelId;
    private static int maxSlots;
    private static int[] driverTable;
    private static int pendingTimer;
    private static final int moneyCountBase;
    private static int[] buyableCars;
    private static int[] sellableCars;
    private static int menuMode;
    private static int shownMoney;
    private static int targetMoney;
    private static int moneyStep;
    private static int carPaint;
    private static int cupIndex;
    private static String candidateName;
    private static int candidateSkillId;
    private static int candidateAge;
    private static int candidateIndex;

    static {
        // One group per key. Index 0 holds punctuation, and groups 6 and 8 have four letters, so
        // group length must not be assumed to be 3.
        char[][] keypadLetters = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        hasRival = true;
        resultCounted = false;
        glyphCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379, 282,
                366, 221, 268, 270, 327, 344, 352, 356, 381, 179};
        numberChars = new char[12];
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
        slotNeeded = null;
        // Read as (from, to) pairs, and every pair has its mirror, so the mapping undoes itself:
        // 0↔1, 2↔7, 3↔5, 4↔6, 8↔9.
        byte[] swapPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        firstLoad = true;
        gaugeColors = new int[][]{{16316664, 15790320, 10531000, 11053232}, {16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 57360, 57360}};
        gaugeLevel = 0;
        messageText = null;
        raceUpdated = false;
        snowColors = new int[]{16777215, 13434879, 10092543};
        rainColors = new int[]{13619151, 9408399, 12566463};
        // These five arrays are allocated together at 24 entries each.
        dropX = new int[24];
        dropY = new int[24];
        dropShade = new byte[24];
        dropDriftX = new byte[24];
        dropFallSpeed = new byte[24];
        weatherKind = 0;
        // Six groups of three pairs. Each pair holds the same number twice.
        byte[][][] rewardRanges = {{{30, 30}, {20, 20}, {10, 10}}, {{40, 40}, {60, 60}, {80, 80}},
                {{20, 20}, {30, 30}, {50, 50}}, {{20, 20}, {40, 40}, {60, 60}}, {{20, 20}, {30, 30}, {40, 40}},
                {{60, 60}, {80, 80}, {100, 100}}};
        levelCurve = new byte[]{0, 10, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Sixteen strictly ascending amounts, from 5 to 50000.
        int[] amountSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // Rows have 1, 3 or 12 entries, so a reader must check a row's length before using
        // anything past index 0.
        goalTable = new int[][]{{2}, {5}, {7}, {37, 0, 300}, {2}, {39, 0, 300}, {150, 0, 300}, {33}, {5}, {150, 0, 300}, {2},
                {30}, {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {39, 0, 300}, {2}, {43, 0, 300},
                {200, 0, 300}, {20}, {5}, {200, 0, 300}, {2}, {22},
                {40, 89, 100, 300, 90, 139, -1, -1, 140, 179, 150, 290}, {42, 0, 300}, {95, 0, 300}, {5}, {300, 0, 300},
                {95, 0, 300}};
        resultWon = false;
        uiImages = new Image[6];
        int[] defaultActionOrder = {2, 4, 8, 10, 11};
        // The first four values of defaultActionOrder reversed, with 11 kept last.
        hubKeySequence = new int[]{10, 8, 4, 2, 11};
        careerDirty = false;
        textBuffer = new StringBuffer();
        // fonts has not been assigned yet at this point in class initialisation, so fontArray
        // starts null. A later assignment to fonts does not change fontArray.
        fontArray = fonts;
        rightKeyLabel = 10;
        leftKeyLabel = 10;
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
        resultPending = false;
        rebuildingInbox = false;
        menuTitleLines = new int[]{173, 173, 173, 173, 173, 173, 173};
        // Three records of nine values. The first field runs 272, 273, 274 and the second 0, 1, 2.
        cupTable = new int[]{272, 0, 0, 0, 276, 3, 2976, 0, 0, 273, 1, 0, 1, 276, 0, 0, 2705603, -753, 274, 2, 0, 2, 277, 0,
                0, 745514, -800};
        // Four pairs of two values each.
        itemCodes = new int[]{2, 179, 0, 180, 1, 181, 4, 182};
        hubTutorial = new int[]{278};
        inboxTutorial = new int[]{279};
        shopTutorial = new int[]{285};
        calendarTutorial = new int[]{284};
        // Runs during class initialisation. Any static of this class that scaleMilli reads holds
        // only what was assigned above this line, or its default.
        scaledBase = scaleMilli(500);
        litArrowTime = 0L;
        litArrow = -1;
        messageData = null;
        messageTexts = null;
        // Four records of five values. The first record has -1 in its last two fields. In the
        // others the fourth value is larger than the fifth.
        carTable = new int[]{294, 0, 2, -1, -1, 292, 1, 3, 200000, 150000, 293, 2, 4, 950000, 700000, 295, 3, 5, 200000,
                150000};
        // Four records of six values.
        statValues = new int[]{1984, 1506, 289, 4943, 58, 6, 2004, 1350, 315, 4307, 40, 7, 2002, 1255, 360, 5998, 36, 7, 1987,
                1100, 324, 2936, 41, 6};
        barColors = new int[]{16711680, 16773632, 16777215, 0};
        hubLabels = new int[]{175, 176, 177, 178};
        // Five records of eight values.
        driverTable = new int[]{0, 289, 25, 275, 264, 0, 0, 0, 1, 286, 22, 277, 266, 3, 20, 0, 2, 290, 27, 275, 264, 1, 70, 0,
                1, 287, 25, 276, 265, 3, 30, 0, 2, 291, 22, 277, 266, 1, 70, 0};
        moneyCountBase = 13568;
        carPaint = 0;
        cupIndex = 0;
        candidateIndex = 0;
    }

    GameCanvas() {
        this.introTitle = "";
        this.introFooter = "";
        this.introTitleHeight = 0;
        this.introFooterHeight = 0;
        this.introImage = null;
        // Both key arrays are static, 15 entries each, and replaced on every construction. A
        // second canvas would reset the key state of the first.
        keyStates = new byte[15];
        keyInput = new byte[15];
        pendingScreen = -1;
        hasPending = false;
        needsUpdate = true;
        sinceStateTicks = 0;
        sinceStateMillis = 0;
        // Called before the assignments below, so previousScreen, nextScreen, pausedScreen and
        // repaintNeeded end with these values whatever setScreen does to them.
        setScreen(1);
        previousScreen = -1;
        nextScreen = -1;
        pausedScreen = -1;
        repaintNeeded = true;
    }

    @Override
    public final void hideNotify() {
        // Repeated hide notifications return here, so the stopwatch starts and resources are
        // released only once per hide.
        if (appHidden) {
            return;
        }
        if (!appHidden) {
            pauseRaceClock();
            appHidden = true;
            repaintNeeded = true;
            clearKeys();
            // A failure in release is ignored. appHidden, repaintNeeded and the cleared keys are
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
        // lastFrameTime takes the current time on every show, whether or not appHidden was set.
        lastFrameTime = System.currentTimeMillis();
        if (appHidden) {
            // Clearing appHidden lets run resume repainting and lets the next hideNotify run its
            // full body.
            appHidden = false;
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
                if (!appHidden) {
                    // Skipped while appHidden is set by hideNotify. Nothing is painted while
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
        GloftFEGT.midlet.destroyApp(true);
    }

  public final void paint(Graphics g) {
    // Returning here also skips the timing update, so lastFrameTime keeps its old value and the first
    // frame after a pause or menu gets a frameDelta that covers the whole gap.
    if (!running || appHidden) {
      return;
    }

    // milliseconds since the previous frame
    frameDelta = (int) ((frameTime = System.currentTimeMillis()) - lastFrameTime);
    lastFrameTime = frameTime;
    elapsedMillis += (long) frameDelta;

    // The frame counter does not advance while the pause menu or screen 35 is shown.
    if (currentScreen != 32 && currentScreen != 35) {
      ++frameCounter;
    }

    // copy frameBuffer into keyStates and advance the hold timers
    for (int k = 0; k < 15; k++) {
      // A negative entry is seen in keyStates for exactly one frame and is then cleared in
      // frameBuffer, while a positive entry counts up each frame as a hold timer capped at 126.
      // Keys 13 and 14 are negated right after their first increment, so a press of either shows
      // as negative on the next frame and then drops to 0. They never build up a hold count.
      keyStates[k] = keyInput[k];
      if (keyInput[k] != 0) {
        if (keyInput[k] < 0) {
          keyInput[k] = 0;
        } else if (keyInput[k] < 126) {
          keyInput[k]++;
          if (k >= 13) {
            keyInput[k] = (byte) -keyInput[k];
          }
        }
      }
    }

    try {
      screenGraphics = g;
      frameGraphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      // timer step used by the animations, four times the frame time
      timeStep = frameDelta << 2;

      // escape during play opens the pause menu (state 32)
      if (currentScreen >= 43 && !gameOver
         && (forceRepaint || keyStates[13] < 0)) {
        pausedScreen = currentScreen;
        if (!forceRepaint) pauseRaceClock();
        setScreen(32);
        clearKeys();
      }

      switch (currentScreen) {

        case 0:
          // clear screen, wait one tick, stop all sounds
          if (screenStep == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            ResourceReader.stopAll();
            ++screenStep;
            break;
          }
          if (screenStep == 1) {
            ++screenStep;
            break;
          }
          setScreen(-1);
          break;

        case 1:
          screenGraphics.setColor(16777215);
          fillClippedRect(0, 0, 128, 160);
          Thread.yield();
          {
            ResourceReader.open("/3");
            logoImage = ResourceReader.readImage(0);
            ResourceReader.close();
          }
          setScreen(2);
          break;

        case 2:
          {
            long sinceStep = frameTime - stepStartTime;
            // Taken as an absolute value, so a clock step backwards still reads as elapsed time.
            if (sinceStep < 0L) sinceStep = -sinceStep;

            setClipRegion(0, 160);

            // Each screenStep step does one chunk of loading per frame, so the logo stays on
            // screen between loads.
            if (screenStep == 0 || (repaintNeeded && screenStep <= 5)) {
              screenGraphics.setColor(16777215);
              fillClippedRect(0, 0, 128, 160);
              screenGraphics.drawImage(logoImage, 64, 80, 3);
              repaintNeeded = false;
            }

            if (screenStep == 0) {
              stepStartTime = frameTime;
              ++screenStep;

            } else if (screenStep == 1) {
              Loader.drawSplash(GloftFEGT.midlet, GloftFEGT.splashArt, 128, 160);
              if (Loader.hasProfile()) {
                menuItems = new int[]{2, 3,
                  Loader.profileKind() == 2 ? 8
                    : (Loader.profileKind() == 0 ? 7 : 9),
                  4, 5, 6, 11};
              } else {
                menuItems = new int[]{2, 3, 4, 5, 6, 11};
              }
              optionItems = new int[]{12, 13, 14};
              pauseMenuItems = new int[]{2, 3, 4, 5, 8, 7, 9};
              tipItems = new int[]{22, 23, 24, 25, 26, 27, 28, 29};
              if (Loader.hasProfile()) {
                // With a profile the table has 19 entries, adds 18 to the first list and fills
                // entry 18. Entries not assigned here stay null.
                menuNodes = new int[19][];
                menuNodes[0] = new int[]{14, 10, 45, 6, 16, 18, 8, 9, 10, 12, 0};
                menuNodes[18] = new int[]{4};
              } else {
                menuNodes = new int[18][];
                menuNodes[0] = new int[]{14, 10, 45, 6, 16, 8, 9, 10, 12, 0};
              }
              menuNodes[6] = new int[]{40};
              menuNodes[7] = new int[]{-1};
              menuNodes[8] = new int[]{17, 46, 45, 777, 777, 12};
              menuNodes[9] = new int[]{18, 46, 10};
              menuNodes[10] = new int[]{19, 46, 10};
              menuNodes[12] = new int[]{15, 10, 45, -1, 7, 14};
              menuNodes[14] = new int[]{21, 10, 10};
              menuNodes[16] = new int[]{41, 0, 0, 0};
              enabledIndexes = new int[]{5000, 2500, 1000};
              bigRewardAmounts = new int[]{10000, 20000, 50000};
              cupEntries = new int[][]{
                {0, 272, 17, 276, -25, 18},
                {2, 273, 18, 277, 0, 15},
                {1, 274, 19, 276, 32, 21}};
              carEntries = new int[][]{
                {0, 0, 0},
                {1, 0, 0},
                {2, 0, 0},
                {3, 0, 0}};
              resultRows = new int[][]{
                {34, -1, 0},
                {37, 12, 11},
                {38, 10, 9},
                {39, 2, 1},
                {40, -1, 14}};
              menuKeySequence = new int[]{3, 2, 7, 9};
              Track.nextTrack = null;
              fadeTimer = 0;
              fading = false;
              raceWon = false;
              gameOver = true;
              raceSprites = new Sprite[10];
              menuSprites = new Sprite[16];
              fonts = new Sprite[1];
              Sprite.lookup = new short[4096];
              raceSetup = new byte[4];
              metricUnits = true;
              soundOn = 1;
              raceStats = new int[21];
              menuSelection = new int[10];
              menuChanged = new boolean[10];
              history = new int[10];
              dirty = true;
              keySequencePos = 0;
              debugMode = false;
              ResourceReader.initTables();
              fontCharMap = new short[1][560];
              fontPalette = new short[1][4];
              int set = 0;
              try {
                for (; set < 1; set++) {
                  fontPalette[set][0] = -1;
                  fontPalette[set][1] = 4;
                  fontPalette[set][2] = 7;
                  fontPalette[set][3] = 2;
                  // Each code in glyphCodes indexes the 560-slot table that becomes
                  // fonts[0].charMap, and its position is stored there. The byte cast wraps
                  // positions above 127 to negative values. Any exception leaves the table as
                  // filled up to that point.
                  int keyCount = glyphCodes.length;
                  for (int n = 0; n < fontCharMap[set].length; n++) {
                    fontCharMap[set][n] = 0;
                  }
                  for (int n = 0; n < keyCount; n++) {
                    fontCharMap[set][glyphCodes[n]] = (byte) n;
                  }
                }
              } catch (Exception ex) {
              }
              ++screenStep;

            } else if (screenStep == 2) {
              {
                ResourceReader.open("/6");
                ResourceReader.select(0);
                loadingText = ResourceReader.getText(0);
                ResourceReader.loadTexts(1, 0);
                ResourceReader.close();
              }
              ++screenStep;

            } else if (screenStep == 3) {
              {
                ResourceReader.open("/9");
                fonts[0] = new Sprite();
                fonts[0].load(ResourceReader.copyEntry(0), 0);
                fonts[0].charMap = fontCharMap[0];
                fonts[0].stylePalettes = fontPalette[0];
                fontArray = fonts;
                ResourceReader.close();
              }
              ++screenStep;

            } else if (screenStep == 4) {
              {
                ResourceReader.open("/11");
                loadSpriteSlot(0, true);
                loadSpriteSlot(1, true);
                ResourceReader.close();
              }
              {
                ResourceReader.open("/4");
                introImage = ResourceReader.readImage(3);
                ResourceReader.close();
              }

              {
                introTitle = wrapText(ResourceReader.getText(53), 0, 128);
                fonts[0].measureBlock(introTitle);
                introTitleHeight = Sprite.textHeight;
                introFooter = wrapText(
                    new StringBuffer()
                        .append(ResourceReader.getText(162))
                        .append(ResourceReader.getText(163))
                        .toString(),
                    0, 128);
                fonts[0].measureBlock(introFooter);
                introFooterHeight = Sprite.textHeight;
                loadCareer();
              }
              ++screenStep;

            } else if (screenStep == 5 && sinceStep > 1500L) {
              // wait 1500 ms, then start scrolling
              scrollOffset = 0;
              ++screenStep;
              stepStartTime = frameTime;

            } else if (screenStep == 6) {
              // scroll the title, logo and footer up after 3000 ms
              {
                // The frame is drawn at the offset from before this frame's decrement. Scrolling
                // stops when the footer's bottom plus 10 pixels fits in 160. For example a
                // 20-pixel title and footer and a 120-pixel image stop it at offset -20, ten
                // frames of 2 pixels.
                int scrollY = scrollOffset;
                if (sinceStep > 3000L) scrollOffset -= 2;
                setClipRegion(0, 160);
                screenGraphics.setColor(16777215);
                fillClippedRect(0, 0, 128, 160);
                fonts[0].setPalette(1);
                drawTextAnchored(introTitle, scrollY, 17);
                int imageY = scrollY + (introTitleHeight + 10);
                screenGraphics.drawImage(introImage, 64, imageY, 17);
                int footerY = imageY + introImage.getHeight();
                drawTextAnchored(introFooter, footerY, 17);
                if (footerY + (introFooterHeight + 10) <= 160) {
                  ++screenStep;
                  stepStartTime = frameTime;
                }
              }

            } else if (screenStep == 7 && sinceStep > 3000L) {
              // free images, go to menu
              logoImage = null;
              introImage = null;
              setScreen(12);
            }
          }
          break;

        case 4:
          {
            keyEvents = new byte[15];
            keyEvents[0] = 0;
            keyEvents[3] = 21;
            keyEvents[9] = 32;
            keyEvents[5] = 23;
            keyEvents[7] = 24;
            keyEvents[6] = 25;
            keyEvents[3] = 21;
            keyEvents[5] = 23;
            keyEvents[6] = 25;
            keyEvents[7] = 24;
            keyEvents[9] = 32;
            keyEvents[11] = 0;
            keyEvents[13] = 25;
            keyEvents[14] = 26;
            isLicensed = true;
            refreshState();
            Loader.setLabel("LOADING...");
            openScreen(11, 6);
          }
          break;

        case 6:
          {
            byte pressedKey = 0;
            // The last negative key in the table wins. Keys 6 and 13 then override it with 25, and
            // key 14 gives 26 only when neither of those is negative.
            for (int i = 0; i != keyEvents.length; i++) {
              if (keyStates[i] < 0) pressedKey = keyEvents[i];
            }
            if (keyStates[6] >= 0 && keyStates[13] >= 0) {
              if (keyStates[14] < 0) pressedKey = 26;
            } else {
              pressedKey = 25;
            }
            Loader.draw(screenGraphics);
            if (Loader.isReady(pressedKey)) {
              keyEvents = null;
              openScreen(10, 14);
            }
          }
          break;

        case 10: {
          // loading bar
          if (repaintNeeded) {
            setClipRegion(0, 160);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 128, 160);
          }
          drawBar(75, screenStep, repaintNeeded);
          repaintNeeded = false;
          // Step 0 only draws the bar. Loading starts from step 1, and when a stage reports done
          // the screen goes to the stored return target nextScreen.
          if (screenStep > 0 && loadStage(screenStep)) {
            resetMenuState(0);
            clearKeys();
            setScreen(nextScreen);
            repaintNeeded = true;
            break;
          }
          ++screenStep;
          break;
        }

        case 11:
          backBufferImage = null;
          backBuffer = null;
          resetLevel();
          setScreen(nextScreen);
          break;

        case 12:
          // two-item start menu
          if (repaintNeeded) {
            menuSelection[0] = 0;
            setCursor(24, 80 + menuSelection[0] * 15);
          }
          setClipRegion(0, 160);
          screenGraphics.setColor(16777215);
          fillClippedRect(0, 0, 128, 160);
          fonts[0].setPalette(1);
          drawLocalizedText(44, 64, 50, 3);
          for (int i = 0; i < 2; i++) {
            if (i == menuSelection[0]) {
              moveCursor(45, 80 + i * 15 - 1);
              screenGraphics.setColor(16711680);
              screenGraphics.drawRect(39, 80 + i * 15 - 6 - 1, 50, 12);
            }
            drawLocalizedText(i + 42, 64, 80 + i * 15, 3);
          }
          drawSoftKey(45, true);
          drawSoftKey(10, false);
          drawArrow(cursorX, cursorY, 0);
          repaintNeeded = false;
          menuChanged[0] = false;
          if (checkInput(0, 2, 3, 9, true)) {
            soundOn = menuSelection[0];
            openScreen(10, 13);
          }
          break;

        case 13:
          // title picture, wait for a key
          if (screenStep == 0) {
            // A non-zero soundOn here gates the music, which starts once per run through
            // firstRun.
            if (soundOn != 0 && menuMusicPending) {
              ResourceReader.playMusic(0);
              menuMusicPending = false;
            }
            setClipRegion(0, 160);
            if (titleImage == null) {
              try {
                ResourceReader.open("/5");
                titleImage = ResourceReader.readImage(0);
                ResourceReader.close();
              } catch (Exception ex) {
              }
            }
            screenGraphics.drawImage(titleImage, 0, 0, 0);
            fonts[0].setPalette(1);
            drawLocalizedText(47, 64, 158, 33);
            fonts[0].setPalette(0);
            // The lowest 9 bits of the running time make the text blink, 256 ms on and 256 ms off.
            if ((elapsedMillis & 511L) <= 255L) {
              drawLocalizedText(0, 64, 130, 33);
            }
            if (hasKeyReleased()) {
              // The screen changes two frames after the release: the next frame sees 4000 and
              // zeroes it, and the frame after that sees 0.
              timeoutTicks = 4000;
              ++screenStep;
            }
            break;
          }
          if (timeoutTicks <= 0) {
            setScreen(14);
            titleImage = null;
          }
          timeoutTicks = 0;
          break;

        case 14:
          // main menu
          {
            // key sequence in menuKeySequence toggles the debug mode
            if (keyStates[menuKeySequence[keySequencePos]] < 0) ++keySequencePos;
            else if (hasKeyReleased()) keySequencePos = 0;
            if (keySequencePos == menuKeySequence.length) {
              keySequencePos = 0;
              debugMode = !debugMode;
            }
            if (debugMode && keyStates[4] < 0) {
              // In the alternate mode, key 4 sets the level index to its maximum.
              progressLevel = (byte) levelCurve.length;
              repaintNeeded = true;
            }
            if (screenJustEntered) {
              if (soundOn != 0 && menuMusicPending) {
                ResourceReader.playMusic(0);
                menuMusicPending = false;
              }
              if (screenJustEntered && previousScreen == 10) resetMenuState(0);
              menuChanged[0] = true;
              enableBackBuffer();
            }
            updateMenuItems(frameDelta);
            fonts[0].setPalette(0);
            if (screenJustEntered) {
              setTitle(-1, 172, menuTitleLines);
              drawPanel(false);
              drawImage(uiImages[5], 2, 33);
              drawSoftKeys();
              restoreBuffer();
            }
            drawBackImage();
            hoverX = 0;
            hoverY = 0;
            for (int i = 0; i < 5; i++) {
              // Five rows are centred on the selection, which sits in row 2. Adding the length
              // keeps the index non-negative. For example with 6 items and selection 0, row 0
              // shows (0 - 2 + 6) % 6 = 4.
              int item = (menuSelection[0] + i - 2 + menuItems.length) % menuItems.length;
              int style;
              if (Loader.hasProfile() && menuItems[item] == menuItems[2]) {
                hoverX = 109;
                hoverY = 60 + i * 13 + 3;
                style = 2;
              } else {
                style = 0;
              }
              drawMenuButton(ResourceReader.getText(menuItems[item]), i == 2, 60 + i * 13, style);
            }
            menuSprites[14].drawFrame(frameGraphics, 9, 64, 58, 0);
            menuSprites[14].drawFrame(frameGraphics, 6, 64, 127, 0);

            if (Loader.hasProfile() && hoverX != 0 && !isLicensed) {
              Sprite s = activeSprites[6];
              if ((elapsedMillis & 511L) <= 255L) s.drawFrame(frameGraphics, 6, hoverX, hoverY);
            }
            menuChanged[0] = false;
            if (checkInput(0, menuItems.length, 3, 9, true)) selectMenuItem(menuSelection[0]);
          }
          break;

        case 15:
          {
            int slot = menuDepth;

            if (repaintNeeded) {
              menuSelection[slot] = 0;
              repaintNeeded = false;
              enableBackBuffer();
              setClipRegion(0, 160);
              setCursor(64, 73 + menuSelection[slot] * 13);
              setTitle(-1, 172, menuTitleLines);
              drawPanel(false);
              fontArray[0].setPalette(2);
              drawLocalizedText(171, 64, 47, 3);
              fontArray[0].setPalette(0);
              drawLocalizedText(42, 64, 73, 3);
              drawLocalizedText(43, 64, 86, 3);
              drawSoftKey(45, true);
              drawSoftKey(46, false);
              restoreBuffer();
              setClipRegion(0, 160);
            }

            moveCursor(59 - (Sprite.width >> 1), 73 + menuSelection[slot] * 13);
            drawBackImage();
            drawArrow(cursorX, cursorY, 0);
            boolean chosen;
            if (keyStates[14] < 0) {
              menuSelection[slot] = 0;
              chosen = true;
            } else {
              chosen = checkInput(slot, 2, 3, 9, true);
            }

            if (chosen) {
              // Under screen 17 the second choice is passed on as step 2.
              if (previousScreen == 17 && menuSelection[menuDepth] == 1) {
                menuSelection[menuDepth] = 2;
              }
              selectMenuItem(menuSelection[menuDepth]);
            }
          }
          break;

        case 17:
          // option panel; repainted only when needed, input checked every frame
          if (repaintNeeded || menuChanged[menuDepth]) {
            if (screenJustEntered && previousScreen == 14) {
              menuSelection[menuDepth] = 0;
            }

            pageIndex = (byte) optionItems.length;
            enableBackBuffer();
            setClipRegion(0, 160);
            setTitle(-1, 4, menuTitleLines);
            drawPanel(false);
            fonts[0].setPalette(0);

            for (int i = 0; i < pageIndex; i++) {
              drawLocalizedText(optionItems[i], 24, 60 + i * 14, 6);
              int valueId = -1;
              if (i == 0) valueId = soundOn == 0 ? 15 : 16;
              else if (i == 1) valueId = metricUnits ? 20 : 21;
              if (valueId != -1) drawText(" \\3<\\0 " + ResourceReader.getText(valueId) + " \\3>\\0", 24 + Sprite.width, 60 + i * 14, 6);
            }
            drawSoftKeys();
            restoreBuffer();
            repaintNeeded = false;
            menuChanged[menuDepth] = false;
          }
          moveCursor(19, 60 + menuSelection[menuDepth] * 14);
          drawBackImage();
          drawArrow(cursorX, cursorY, 0);
          // Only the third row acts on confirm. The first two rows show their settings, and only
          // slot 1 toggles them.
          if (checkInput(menuDepth, pageIndex, 3, 9, true) && menuSelection[menuDepth] == 2) {
            selectMenuItem(2);
          }
          if (menuDepth == 1) menuChanged[menuDepth] = menuChanged[menuDepth] || checkToggle(menuSelection[menuDepth]);
          if (keyStates[14] < 0) popMenu();
          break;

        case 18:
          // tips, one page at a time
          {
            if (repaintNeeded) {
              if (screenJustEntered) menuSelection[menuDepth] = 0;
              menuChanged[menuDepth] = true;
              repaintNeeded = false;
              setClipRegion(0, 160);
            }
            if (menuChanged[menuDepth]) {
              enableBackBuffer();
              setClipRegion(0, 160);
              setTitle(-1, 5, menuTitleLines);
              drawPanel(false);
              fonts[0].setPalette(1);
              fonts[0].setPalette(0);
              drawSoftKeys();
              // Palette entry 1 is swapped only for the wrapped tip text and then restored, so
              // later text keeps its colour.
              short colorTmp = fonts[0].stylePalettes[1];
              fonts[0].stylePalettes[1] = 3;
              drawTextAnchored(fonts[0].wrapText(
                  ResourceReader.getText(tipItems[menuSelection[menuDepth]]), 94),
                  80, 3);
              fonts[0].stylePalettes[1] = colorTmp;
              restoreBuffer();
              menuChanged[menuDepth] = false;
            }
            drawBackImage();
            tickCooldown();
            // The page arrows are hidden on the first and last tips.
            if (menuSelection[menuDepth] != 0)
              drawArrow(2, 80, 1);
            if (menuSelection[menuDepth] != tipItems.length - 1)
              drawArrow(126, 80, 0);
            checkInput(menuDepth, tipItems.length, 5, 7, false);
            if (keyStates[14] < 0) popMenu();
          }
          break;

        case 19:
          // credits roll
          {
            if (repaintNeeded) {
              setClipRegion(0, 160);
              screenGraphics.setColor(0);
              fillClippedRect(0, 0, 128, 160);
              drawSoftKeys();
              if (screenJustEntered) {
                setTitle(-1, 6, menuTitleLines);
                creditsImageRow = -1;
                scrollLine = 48;
                scrollPos = 0;
                scrollText = ResourceReader.getText(scrollLine);
                scrollOffset = -1;
                enableBackBuffer();
                setClipRegion(0, 160);
                screenGraphics.setColor(0);
                fillClippedRect(0, 0, 128, 160);
                restoreBuffer();
              }
              repaintNeeded = false;
            }
            // The offset cycles from 0 to 119, and a new 10-pixel row of text is drawn only on
            // frames where the offset crosses into the next multiple of 10.
            int nextO = (scrollOffset + 1) % 120;
            int row = nextO / 10;
            if (scrollOffset / 10 != row) {
              if (scrollPos >= scrollText.length() && creditsImageRow <= 0) {
                if (++scrollLine == 161) {
                  creditsImageRow = row;
                }
                if (scrollLine <= 164) {
                  scrollText = null;
                  String s = ResourceReader.getText(scrollLine);
                  if (scrollLine == 49) {
                    String v = ((MIDlet) GloftFEGT.midlet)
                        .getAppProperty("MIDlet-Version");
                    if (v == null || v.length() == 0) v = "0.0.0";
                    s = new StringBuffer().append(s).append(v).toString();
                  }
                  scrollText = s;
                  scrollPos = 0;
                }
              }
              enableBackBuffer();
              int rowA = row;
              int rowY = row * 10;
              fillClippedRect(0, rowY, 128, 10);
              if (scrollLine <= 164) {
                if (creditsImageRow >= 0) {
                  if (rowA - creditsImageRow < 2) {
                    setClipRegion(rowY, 10);
                    int yPos =
                        creditsImageRow * 10 % 120 + 10;
                    screenGraphics.drawImage(creditsImage, 64, yPos, 3);
                    setClipRegion(0, 160);
                  }
                  if (rowA - creditsImageRow >= 1) {
                    creditsImageRow = -1;
                  }
                } else {
                  // draw the next line of text, skipping leading spaces
                  int charIdx;
                  for (charIdx = scrollPos; charIdx < scrollText.length()
                      && scrollText.charAt(charIdx) == ' '; charIdx++) {
                  }
                  scrollPos = findLineBreak(
                      scrollText, 0, charIdx, 108);
                  fonts[0].setPalette(0);
                  drawText(scrollText.substring(charIdx, scrollPos),
                      64, rowY, 17);
                }
              }
              restoreBuffer();
            }
            tickCooldown();
            scrollOffset = nextO;
            // backBufferImage is used as a 120-row ring. The window from y 20 to 130 shows image
            // rows nextO+10..119 followed by rows 0..nextO-1, which hides a 10-row band near the
            // row being rewritten. Once nextO passes 110, only the second blit is needed.
            if (nextO < 110) {
              setClipRegion(20, 110 - nextO);
              screenGraphics.drawImage(
                  backBufferImage, 0, 20 - nextO - 10, 0);
            }
            // The cap keeps the second clip at most 110 rows tall, so it never reaches above y 20.
            int capped = Math.min(nextO, 110);
            setClipRegion(130 - capped, capped);
            screenGraphics.drawImage(
                backBufferImage, 0, 130 - nextO, 0);
            setClipRegion(0, 160);
            drawTitle(false);
            if (scrollLine <= 177 && keyStates[14] >= 0) {
              break;
            }
            popMenu();
            if (keyStates[14] >= 0) {
              ++menuDepth;
              menuNode = 10;
              setScreen(19);
            }
          }
          break;

        case 21:
          completedMask = 0;
          pendingMask = 0;
          extraMask = 0;
          prevStage = 0;
          careerStage = 0;
          refreshState();
          loadCareer();
          cupIndex = 0;
          selectedEntry = 0;
          carPaint = 0;
          popMenu();
          popMenu();
          break;

        case 26:
          // results: one row per 4000 timer units, then count up the level progress
          {
            if (repaintNeeded) {
              setClipRegion(0, 160);
              if (screenJustEntered) {
                menuChanged[0] = true;
                pageIndex = (byte) -1;
                screenStep = 0;
                pageIndex = (byte) -1;
                repaintNeeded = false;
                // applyLevelPoints runs with the level and points values saved and restored
                // around it, so the count-up below starts from the values held before this result.
                byte savedLevel = progressLevel;
                int savedCoins = levelPoints;
                int savedBonus = pointsToAdd;
                applyLevelPoints();
                progressLevel = savedLevel;
                levelPoints = savedCoins;
                pointsToAdd = savedBonus;
                if (quickRace) {
                  nextScreen = 14;
                } else {
                  nextScreen = 36;
                  onRaceResult(resultWon = raceWon,
                      raceStats[14]);
                  nextStage(resultWon);
                }
                ResourceReader.playMusic(-1);
              }
            }
            if (menuChanged[0]) {
              enableBackBuffer();
              setClipRegion(0, 160);
              setTitle(-1, 33, menuTitleLines);
              drawPanel(false);
              restoreBuffer();
              resultsElapsed = 0;
              menuChanged[0] = false;
            }
            // timeStep is four units per millisecond, so one results row appears per 4000 units
            // (one second). With five carEntries rows, the screen can be left only after 24000
            // units (6 s) and after the bonus has finished counting.
            int stepIdx = (resultsElapsed += timeStep) / 4000;
            if (screenStep == 0) {
              if (stepIdx < resultRows.length
                  && pageIndex != stepIdx) {
                enableBackBuffer();
                pageIndex = (byte) stepIdx;
                fonts[0].setPalette(0);
                drawLocalizedText(resultRows[stepIdx][0], 10,
                    46 + stepIdx * 12, 20);
                drawNumber(raceStats[resultRows[stepIdx][2]],
                    170, 0, 0, 118,
                    46 + stepIdx * 12, 24);
                restoreBuffer();
              }
              drawBackImage();
              if (stepIdx >= resultRows.length + 1
                  && pointsToAdd > 0 && progressLevel < levelCurve.length) {
                // Each frame moves one unit from pointsToAdd into levelPoints. When the coins reach
                // levelCurve[levelIndex] the surplus carries over and the level rises. Every cell
                // whose third field equals the new level adds one to raceStats[16].
                if (--pointsToAdd >= 0) {
                  ++levelPoints;
                } else {
                  levelPoints += 1 + pointsToAdd;
                }
                byte need = levelCurve[progressLevel];
                if (levelPoints >= need) {
                  if (progressLevel < levelCurve.length) {
                    levelPoints -= need;
                    ++progressLevel;
                    for (int r = 0; r < cupRaces.length; r++) {
                      for (int col = 0; col < cupRaces[r].length; col++) {
                        if (cupRaces[r][col][2] == progressLevel) {
                          ++raceStats[16];
                        }
                      }
                    }
                  } else {
                    levelPoints = levelCurve[levelCurve.length - 1];
                    pointsToAdd = 0;
                  }
                }
              }
              // At the top level the count-up stops, so the exit condition below can become true.
              if (progressLevel >= levelCurve.length)
                pointsToAdd = 0;
              if (stepIdx >= resultRows.length + 1 && pointsToAdd <= 0)
                drawSoftKey(41, true);
              // Leaving needs key 6 or 13 this frame, every row shown plus one extra second, and
              // the bonus fully counted.
              if ((keyStates[6] >= 0 && keyStates[13] >= 0)
                  || stepIdx < resultRows.length + 1
                  || pointsToAdd > 0) {
                break;
              }
              backBufferImage = null;
              backBuffer = null;
              setScreen(nextScreen);
            }
            break;
          }

        case 28:
          drawSoftKey(10, true);
          drawSoftKey(10, false);
          if (soundOn != 0) ResourceReader.playMusic(0);
          openScreen(11, 29);
          break;

        case 29:
          if (repaintNeeded) {
            if (screenJustEntered) screenStep = 0;
            setClipRegion(0, 160);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 128, 160);
            fonts[0].setPalette(0);
            drawTextAnchored(wrapText(tipText, 0, 108), 90, 3);
          }
          if (screenStep == 0) releaseAll();
          drawBar(15, screenStep, repaintNeeded);
          repaintNeeded = false;
          // runStep is called with 0, 1, 2 and so on until it returns false. The race stats
          // are cleared only then, before the intro.
          if (!runStep(screenStep++)) {
            setScreen(46);
            for (int i = 0; i < raceStats.length; i++) raceStats[i] = 0;
          }
          break;

        case 30:
          releaseAll();
          // The results screen is used only after a won career race with careerStage above 4.
          // Other finished races go straight to screen 36.
          if (!raceWon || quickRace || careerStage <= 4) {
            if (gameOver && !quickRace) {
              resultWon = raceWon;
              resultPending = true;
              openScreen(10, 36);
            } else {
              openScreen(10, 14);
            }
          } else {
            openScreen(10, 26);
          }
          menuMusicPending = true;
          repaintNeeded = true;
          break;

        case 31:
          // leave the pause menu and resume the music
          if (forceRepaint) {
            ResourceReader.stopAll();
            setScreen(32);
            clearKeys();
          } else {
            // The time spent paused since lastPauseAt is added to raceClockStart, and lastPauseAt is
            // reset before returning to the saved screen.
            raceClockStart += System.currentTimeMillis() - lastPauseAt;
            lastPauseAt = 0L;
            setScreen(pausedScreen);
            clearKeys();
            if (currentScreen != 46) {
              ResourceReader.playMusic(quickRace ? 5 : 4);
            }
          }
          break;

        case 32:
          // pause menu
          if (repaintNeeded) {
            renderFrame();
            drawHud();
            fillStripes(0);
            if (screenSetThisFrame || screenJustEntered) {
              menuSelection[0] = 0;
            }
            menuChanged[0] = true;
            repaintNeeded = false;
            ResourceReader.stopAll();
          }
          if (menuChanged[0]) {
            setClipRegion(0, 160);
            drawDialog(7, colorSecondary, 16, 17);
            for (int i = 0; i < 7; i++) {
              if (i == menuSelection[0]) {
                screenGraphics.setColor(colorPrimary);
                screenGraphics.fillRect(15, 20 + i * 15, 98, 14);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(15, 20 + i * 15, 97, 13);
              }
              // items 2 and 3 also show their current setting
              int s = -1;
              if (i == 2)
                s = (soundOn == 0 ? 10 : 11);
              else if (i == 3)
                s = (metricUnits ? 30 : 31);
              if (s == -1) drawLocalizedText(pauseMenuItems[i], 64, 20 + i * 15 + 7, 3);
              else
                drawText(ResourceReader.getText(pauseMenuItems[i]) + " \\3<\\0 " + ResourceReader.getText(s) + " \\3>\\0", 64, 20 + i * 15 + 7, 3);
            }
            menuChanged[0] = false;
          }
          if (menuSelection[0] == 2) {
            menuChanged[0] = checkToggle(0);
          }
          if (menuSelection[0] == 3) {
            // While item 3 is selected the dialog is redrawn every frame, whatever the toggle
            // reports.
            menuChanged[0] = checkToggle(1);
            menuChanged[0] = true;
          }

          // Every confirmed item except 0 and 2 restarts music track 3. Items 1, 5 and 6 go
          // through the confirm dialog and item 4 opens the text screen.
          if (checkInput(0, pauseMenuItems.length, 3, 9, true)) {
            if (menuSelection[0] != 0 && menuSelection[0] != 2) {
              ResourceReader.stopAll();
              ResourceReader.playMusic(3);
            }
            switch (menuSelection[0]) {
              case 0: setScreen(31); break;
              case 1: setScreen(33); break;
              case 4: setScreen(35); break;
              case 5: setScreen(33); break;
              case 6: setScreen(33); break;
              default: break;
            }
          }
          if (keyStates[14] < 0) setScreen(31);
          break;

        case 33:
          // confirm dialog
          if (repaintNeeded) {
            renderFrame();
            drawHud();
            fillStripes(7171437);
            menuSelection[1] = 0;
            menuChanged[1] = true;
            repaintNeeded = false;
          }
          if (menuChanged[1]) {
            setClipRegion(0, 160);
            int baseY = drawDialog(3, colorSecondary, 16, 17);
            baseY += 7;
            drawLocalizedText(12, 64, baseY + 1, 3);
            baseY += 15;
            for (int i = 0; i < 2; i++) {
              if (i == menuSelection[1]) {
                int colorTmp = colorPrimary;
                int col = i;
                int rowBase = baseY - 7;
                screenGraphics.setColor(colorTmp);
                screenGraphics.fillRect(8, rowBase + 15 * col, 112, 14);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(8, rowBase + 15 * col, 111, 13);
              }
              drawLocalizedText(i == 0 ? 13 : 14, 64,
                  baseY + 15 * i, 3);
            }
            menuChanged[1] = false;
          }
          if (keyStates[14] < 0) {
            setScreen(32);
            break;
          }
          if (checkInput(1, 2, 3, 9, true)) {
            if (menuSelection[1] == 0) {
              setScreen(32);
              break;
            }
            raceWon = false;
            gameOver = false;
            // The action follows the pause-menu selection still held in menuSelection[0]: 5 ends the
            // game, 6 restarts from screen 0, and 1 reloads the level and replays its messages.
            if (menuSelection[0] == 5) {
              resetMenuState(0);
              setScreen(30);
            } else if (menuSelection[0] == 6) {
              setScreen(0);
            } else if (menuSelection[0] == 1) {
              resetRace();
              if (goalText != null)
                setupGoal();
              if (descriptionText != null)
                setMessage(descriptionText);
              setScreen(46);
            }
          }
          break;

        case 35:
          if (repaintNeeded) {
            if (screenJustEntered) menuSelection[1] = 0;
            menuChanged[1] = true;
            repaintNeeded = false;
          }
          if (menuChanged[1]) {
            String text;
            if (menuSelection[1] == 0) {
              text = wrapText(ResourceReader.getText(18), 0, 117);
            } else {
              text = wrapText(tipText, 0, 117);
            }
            int lines = 1;
            for (int ch = 0; ch < text.length(); ch++)
              if (text.charAt(ch) == '\n') lines++;
            renderFrame();
            repaintNeeded = true;
            drawHud();
            repaintNeeded = false;
            fillStripes(7171437);
            setClipRegion(0, 160);
            drawTextAnchored(text,
                drawDialog(lines, colorSecondary, 16, -1) + lines * 15 / 2, 3);
            menuChanged[1] = false;
          }
          if (keyStates[14] < 0) setScreen(previousScreen);
          break;

        case 43:
          {
            if (!gameOver && soundOn != 0) {
              int musicId = quickRace ? 5 : 4;
              if (!ResourceReader.isPlaying(musicId)) {
                ResourceReader.stopAll();
                ResourceReader.playMusic(musicId);
              }
            }

            // game loop
            screenGraphics.setClip(0, 20, 128, 112);
            if (debugMode) {
              if (keyStates[10] < 0) {
                mainTrack.lap = totalLaps + 1;
                if (gameMode == 0 || gameMode == 1)
                  racePlace = (byte) ResourceReader.random(0, 3);
                else if (gameMode == 4 || gameMode == 2)
                  racePlace = 0;
              }
              if (keyStates[8] < 0) showDebugInfo = !showDebugInfo;
            }
            if (!gameOver) gameOver = mainTrack.lap > totalLaps;

            // screen fade
            if (fadeTimer > 0) {
              fadeTimer -= timeStep;
              if (fadeTimer <= 0) {
                repaintNeeded = true;
                fading = false;
              } else {
                // While a fade runs, the rest of this frame uses a third of the step, including
                // update() below, the cameraBlendTime blend and the result timers. The fade check must stay
                // before update() or the slowdown would lag one frame.
                timeStep /= 3;
                fading = true;
              }
            }

            // message box, built over three frames
            if (messageBoxStep >= 0) {
              switch (messageBoxStep) {
                case 0:
                  // The message box is built over three frames as messageBoxStep counts down: the
                  // background at 2, the text at 1, and at 0 the timer, which is 16000 units (4 s)
                  // unless pendingMessageTime supplies one.
                  messageBoxTimer = pendingMessageTime > 0L ? (int) pendingMessageTime : 16000;
                  pendingMessageTime = 0L;
                  pendingMessage = null;
                  break;
                case 1: {
                  fonts[0].setPalette(0);
                  fonts[0].drawText(messageBoxGraphics, pendingMessage, 50, 9, 3);
                  break;
                }
                case 2:
                  messageBoxGraphics.setColor(2263091);
                  messageBoxGraphics.fillRect(0, 0, 100, 18);
                  messageBoxGraphics.setColor(0xFFFFFF);
                  messageBoxGraphics.drawRect(1, 1, 97, 15);
              }
              --messageBoxStep;
            }
            if (cameraPullback > 0) {
              // The decay is 200 units per 4096 timer units. For example a 50 ms frame gives
              // timeStep 200 and (200 * 200) >> 12 = 9.
              cameraPullback -= (200 * timeStep) >> 0xc;
              if (cameraPullback < 0) cameraPullback = 0;
            }

            update(timeStep);
            renderFrame();
            if (cameraBlendTime > 0) {
              cameraBlendTime -= timeStep;
              if (cameraBlendTime < 0) cameraBlendTime = 0;
              // Each frame scales the remaining distance to the preset's target by cameraBlendTime/6000, so the
              // values approach the targets and match them exactly once cameraBlendTime reaches 0. For
              // example cameraHeight 400, target 280, cameraBlendTime 3000 gives 280 + 120 * 3000 / 6000 = 340.
              cameraHeight = cameraHeights[mainTrack.cameraPreset] + (cameraHeight - cameraHeights[mainTrack.cameraPreset]) * cameraBlendTime / 6000;
              focalLength = focalLengths[mainTrack.cameraPreset] + (focalLength - focalLengths[mainTrack.cameraPreset]) * cameraBlendTime / 6000;
              originY = horizonShifts[mainTrack.cameraPreset] + (originY - horizonShifts[mainTrack.cameraPreset]) * cameraBlendTime / 6000;
            }
            if (gameOver) {
              // resultCounted makes the score adjustments below run only once per result, even
              // though this block runs every frame while gameOver holds.
              if (!resultCounted && gameMode != 2 && gameMode != 1)
                raceStats[2] = bankedDriveTime + raceStats[2];
              // win condition per game mode
              if (careerStage == 2) {
                raceWon = true;
              } else if (gameMode == 0) {
                raceWon = (racePlace <= 2);
              } else if (gameMode == 2) {
                raceWon = (bankedDriveTime + raceStats[19] >= targetTime);
                if (!resultCounted)
                  raceStats[2] = bankedDriveTime + raceStats[19] - targetTime;
              } else if (gameMode == 1) {
                // In mode 1 the race time is compared with timeLimit. Keep raceStats[20] updated
                // only while the game is not over, otherwise the time would keep growing during
                // the result screen.
                raceWon = (raceStats[20] <= timeLimit);
                if (!resultCounted)
                  raceStats[2] = timeLimit - raceStats[20];
              } else if (gameMode == 4) {
                raceWon = (racePlace == 0);
              }

              resultCounted = true;
              screenGraphics.setColor(0);
              for (int y = 73; y < 87; y += 2) {
                fillClippedRect(0, y, 128, 1);
              }
              String resultText;
              if (raceWon) {
                if (racePlace == 0) {
                  resultText = ResourceReader.getText(19);
                } else if (racePlace == 1) {
                  resultText = ResourceReader.getText(20);
                } else {
                  resultText = ResourceReader.getText(21);
                }
              } else if (gameMode == 4) {
                resultText = ResourceReader.getText(26);
              } else {
                resultText = ResourceReader.getText(23);
              }
              fontArray[0].setPalette(2);
              drawText(resultText, 64, 78, 3);
              // The result jingle starts only on the first frame of the result because finishElapsed
              // grows afterwards. Both wait until revs has reached 0.
              if (mainTrack.revs == 0) {
                if (finishElapsed == 0L) {
                  int tune = raceWon ? 1 : 2;
                  ResourceReader.stopAll();
                  ResourceReader.playMusic(tune);
                }
                if ((elapsedMillis & 511L) <= 255L) {
                  fontArray[0].setPalette(2);
                  drawLocalizedText(0, 64, 130, 33);
                }

                if (hasKeyReleased()) {
                  if (gameMode == 4) {
                    if (raceWon) {
                      raceStats[0] = 20000;
                    }
                  } else if (gameMode == 3) {
                    if (raceWon) {
                      raceStats[0] = 10000;
                    }
                  } else if (gameMode == 0) {
                    if (raceWon) {
                      if (racePlace == 0)
                        raceStats[0] = 10000;
                      else if (racePlace == 1)
                        raceStats[0] = 5000;
                      else if (racePlace == 2)
                        raceStats[0] = 2000;
                    }
                  } else if (gameMode == 1) {
                    if (raceWon)
                      raceStats[0] = 10000;
                  } else if (gameMode == 2 && raceWon) {
                    raceStats[0] = 10000;
                  }
                  raceStats[11] = raceStats[12];
                  raceStats[9] = raceStats[10];
                  raceStats[1] = raceStats[2];
                  // The total is the mode reward plus the three copied counters, so the copies
                  // above must happen first.
                  raceStats[14] = raceStats[0] + raceStats[11] + raceStats[9] + raceStats[1];
                  setScreen(30);
                  break;
                }
                finishElapsed += (long) timeStep;
              }
            }

            if (gameMode == 1 && !gameOver) {
              raceStats[20] = raceClockMillis();
            }

            resetOrigin();
            if (fading) {
              drawIcon();
            } else {
              drawHud();
            }
            repaintNeeded = false;

            // debug position readout
            if (debugMode && showDebugInfo) {
              setClipRegion(0, 160);
              screenGraphics.setColor(0);
              screenGraphics.fillRect(0, 0, 128, 12);
              screenGraphics.setColor(0xFF0000);
              screenGraphics.drawString("seg: " + mainTrack.position + " x,y: " + mainTrack.lateralPos + "," + mainTrack.subPosition, 0, 0, 0);
            }

            // Nothing runs here. Every eighth frame is matched and skipped.
            if ((frameCounter & 7) == 0) {
            }

            break;
          }

        case 46:
          {
            screenGraphics.setClip(0, 20, 128, 112);
            introElapsed += timeStep;
            Track.advance(timeStep);
            int iconIdx = -1;
            switch (screenStep) {
              case 0:
              case 1:
                cameraHeight = 280;
                if (!hasMessage()) {
                  screenStep = 2;
                  break;
                }
                // Because of short-circuit evaluation, messageScroll advances only on frames where
                // key 6 reads negative.
                if (keyStates[6] < 0 && (messageScroll += 2) >= messageLineCount) {
                  messageText = null;
                  if (++screenStep == 1 && goalText != null) {
                    setMessage(goalText);
                    break;
                  }
                  screenStep = 2;
                }
                break;
              case 2:
                cameraHeight = 280;
                introElapsed = 2400;
                ++screenStep;
                break;
              case 3:
                cameraHeight = 280;
                // introElapsed was set to 2400 in step 2, so icons 1, 2 and 3 each show for 2400
                // units (600 ms) before play starts.
                iconIdx = 1;
                if (introElapsed > 4800)
                  ++screenStep;
                break;
              case 4:
                cameraHeight = 280;
                iconIdx = 2;
                if (introElapsed > 7200)
                  ++screenStep;
                break;
              case 5:
                mainTrack.cameraPreset = 1;
                iconIdx = 3;
                if (introElapsed > 9600)
                  ++screenStep;
                break;
              case 6:
                {
                  iconIdx = -1;
                  mainTrack.revs = 0;
                  // The shift binds looser than the subtraction, so the difference is shifted. For
                  // example maxValue 1400 gives (376 << 12) / 512 = 3008, inside the 2048..4096
                  // band. The band covers maxValue 1280 to 1536.
                  int ratio = (maxValue - 1024 << 12) / 512;
                  if (ratio >= 2048 && ratio <= 4096) {
                    quarterScale = scaleFactor / 4;
                    dirtyFlags |= 0x80000;
                  }
                  if (gameMode == 1) startRaceClock();
                  setScreen(43);
                  ResourceReader.playMusic(quickRace ? 5 : 4);
                  clearKeys();
                  dirtyFlags |= 0x40000;
                  break;
                }
              default:
                break;
            }

            renderFrame();
            mainTrack.revs = 0;
            drawHud();

            screenGraphics.setClip(0, 0, 128, 160);

            if (iconIdx != -1)
              Track.countdownSprite.drawFrame(
                  screenGraphics, iconIdx, 64, 80, 0);

            int v1 = mainTrack.revs;
            int v2 = mainTrack.revLimits[1];
            if (keyStates[6] <= 0 && keyStates[3] <= 0) {
              // revs eases toward its target by min(3 * timeStep, 4096)/4096 of the
              // remaining gap per frame. For example timeStep 200 closes 600/4096, about 15%.
              // The target is 0 while neither key 6 nor key 3 is held, otherwise 150% of
              // revLimits[1].
              mainTrack.revs = mainTrack.revs + ((Math.min(Math.max(timeStep * 3, 0), 4096) * (0 - mainTrack.revs)) >> 0xc);
            } else {
              mainTrack.move(timeStep);
              mainTrack.revs = mainTrack.revs + ((Math.min(Math.max(timeStep * 3, 0), 4096) * (v2 * 150 / 100 - mainTrack.revs)) >> 0xc);
            }

            // Crossing revLimits[1] sets one dirty bit when going up and another when coming
            // down. Frames that do not cross set neither.
            if (v1 < v2 && mainTrack.revs >= v2) {
              dirtyFlags |= 0x20000;
            } else if (v1 >= v2 && mainTrack.revs < v2) {
              dirtyFlags |= 0x40000;
            }
          }
          break;

        case 47:
          screenGraphics.setColor(0);
          screenGraphics.setClip(0, 0, 128, 160);
          screenGraphics.fillRect(0, 0, 128, 160);
          blackoutTimer -= timeStep;
          if (blackoutTimer < 0) {
            // Once blackoutTimer runs out the track is placed back at its current point with speed and
            // lap state cleared.
            mainTrack.setPosition(mainTrack.lap, mainTrack.position, mainTrack.subPosition, 0);
            cameraSideX = mainTrack.lateralPos;
            mainTrack.crashed = false;
            mainTrack.finished = false;
            mainTrack.crossingsSinceHit = 0;
            Track.offsetX = 0;
            Track.lane = -1;
            mainTrack.clampToRoad();
            setScreen(nextScreen);
          }
          break;

        default:
          // process pending state changes
          {
            if (needsUpdate) {
              needsUpdate = false;
              sinceStateTicks = 0;
              sinceStateMillis = 0;
              updateState(0);
            }
            updateState(1);
            updateState(2);
            // The pending target is applied after updateState(3), and needsUpdate makes the next
            // frame restart the state counters and call updateState(0) once.
            if (hasPending) {
              updateState(3);
              hasPending = false;
              needsUpdate = true;
              currentScreen = pendingScreen;
              pendingScreen = -1;
              setScreen(currentScreen);
            }
            drawSoftKey(leftKeyLabel, true);
            drawSoftKey(rightKeyLabel, false);
            ++sinceStateTicks;
            sinceStateMillis += frameDelta;
          }
          break;
      }
      // raceUpdated is cleared only when the frame finished without an exception. A throw sends the
      // next frame to screen -1.
      raceUpdated = false;
    } catch (Throwable e2) {
      e2.printStackTrace();
      currentScreen = -1;
    }
    forceRepaint = false;
    // keyPressed reflects keyPressedLast for exactly one frame, then keyPressedLast is cleared.
    screenJustEntered = screenSetThisFrame;
    screenSetThisFrame = false;
  }

	protected final void keyPressed(int keyCode)
	{
		byte action = keyToAction(keyCode);
		// Auto-repeat presses are ignored while the key is held.
		if (keyInput[action] > 0)
		{
			return;
		}
		// A release that has not been consumed yet is dropped, so a fresh press starts counting at
		// 1.
		if (keyInput[action] < 0)
		{
			keyInput[action] = 0;
		}
		// The count stops at 126 so it stays within a byte when negated on release.
		if (keyInput[action] < 126)
		{
			++keyInput[action];
		}
	}

	protected final void keyReleased(int keyCode)
	{
		byte action = keyToAction(keyCode);
		if (keyInput[action] > 0)
		{
			keyInput[action] = (byte) (-keyInput[action]);
		}
	}

	private static byte keyToAction(int keyCode)
	{
		// Action 0 means no action, and unknown key codes also map to it.
		if (keyCode == -10)
		{
			return 0;
		}
		try
		{
			// Game actions are tried first. If getGameAction throws for an unknown code, the raw
			// key codes below are used instead.
			int gameAction = ((Canvas) GloftFEGT.canvas).getGameAction(keyCode);
			if (gameAction == Canvas.UP)
			{
				return 3;
			}
			if (gameAction == Canvas.LEFT)
			{
				return 5;
			}
			if (gameAction == Canvas.RIGHT)
			{
				return 7;
			}
			if (gameAction == Canvas.DOWN)
			{
				return 9;
			}
			if (gameAction == Canvas.FIRE)
			{
				return 6;
			}
		}
		catch (Exception ignored)
		{
		}
		// Raw codes 1, 2, 5 and 6 map to the same actions as digit keys 2, 4, 6 and 8.
		if (keyCode == 1)
		{
			return 3;
		}
		if (keyCode == 2)
		{
			return 5;
		}
		if (keyCode == 5)
		{
			return 7;
		}
		if (keyCode == 6)
		{
			return 9;
		}
		if (keyCode == 35)
		{
			return 12;
		}
		if (keyCode == 42)
		{
			return 11;
		}
		if (keyCode == 48)
		{
			return 1;
		}
		if (keyCode == 49)
		{
			return 2;
		}
		if (keyCode == 50)
		{
			return 3;
		}
		if (keyCode == 51)
		{
			return 4;
		}
		if (keyCode == 52)
		{
			return 5;
		}
		if (keyCode == 53)
		{
			return 6;
		}
		if (keyCode == 54)
		{
			return 7;
		}
		if (keyCode == 55)
		{
			return 8;
		}
		if (keyCode == 56)
		{
			return 9;
		}
		if (keyCode == 57)
		{
			return 10;
		}
		if (keyCode == -6)
		{
			return 13;
		}
		if (keyCode == -7)
		{
			return 14;
		}
		if (keyCode == -6)
		{
			return 13;
		}
		if (keyCode == -7)
		{
			return 14;
		}
		return 0;
	}

	private static void clearKeys()
	{
		// Actions run from 0 to 14, so both arrays need at least 15 entries.
		for (int i = 0; i < 15; ++i)
		{
			keyStates[i] = 0;
			keyInput[i] = 0;
		}
	}

	private static boolean hasKeyReleased()
	{
		// Slot 0 is the no-action slot, so it is skipped.
		for (int i = 1; i < 15; ++i)
		{
			if (keyStates[i] < 0)
			{
				return true;
			}
		}
		return false;
	}

	private static void setScreen(int screen)
	{
		previousScreen = currentScreen;
		currentScreen = screen;
		screenStep = 0;
		repaintNeeded = true;
		screenSetThisFrame = true;
		needsUpdate = true;
	}

	static void openScreen(int screen, int next)
	{
		setScreen(screen);
		nextScreen = next;
	}

	static void showMessage(String message, int time)
	{
		messageBoxTimer = 0;
		messageBoxStep = 2;
		pendingMessage = message;
		pendingMessageTime = time;
	}

	private static void buildScaledImages(int slot, int spriteSet, int frameIndex, int scaleHint)
	{
		int[] boundsRaw = new int['\004'];
		byte[] encodeBuffer = Sprite.pixelBuffer;
		Sprite sprite = raceSprites[spriteSet];
		sprite.getBounds(boundsRaw, frameIndex, 0, 0, 0);
		int objWidth = boundsRaw[2] - boundsRaw[0];
		int objHeight = boundsRaw[3] - boundsRaw[1];
		byte[] base = new byte[objWidth * objHeight];
		for (int i = 0; i < base.length; ++i)
		{
			base[i] = 0;
		}
		// Renders the frame at full size first, shifted so its bounds start at 0,0.
		sprite.render(base, objWidth, objHeight, frameIndex, -boundsRaw[0], -boundsRaw[1]);
		byte[] offsets = new byte['\006'];
		Image[] images = new Image['\003'];
		for (int i = 0; i < 3; ++i)
		{
			// Scales are 12-bit fixed point, where 4096 is 1.0: 1365, 2730 and 4096 give one
			// third, two thirds and full size. A 30-pixel-wide sprite becomes 9, 19 and 30 pixels
			// wide.
			int scale = ((i + 1) << 12) / 3;
			int scaledWidth = objWidth * scale >> 12;
			int scaledHeight = objHeight * scale >> 12;
			if (scaledWidth < 1)
			{
				scaledWidth = 1;
			}
			if (scaledHeight < 1)
			{
				scaledHeight = 1;
			}
			// Offsets are stored as bytes, so scaled bounds outside -128..127 wrap.
			offsets[i << 1] = (byte) (boundsRaw[0] * scale >> 12);
			offsets[(i << 1) + 1] = (byte) (boundsRaw[1] * scale >> 12);
			for (int y = 0; y < scaledHeight; ++y)
			{
				for (int x = 0; x < scaledWidth; ++x)
				{
					// Each scaled pixel is mapped back from the centre of the scaled image to the
					// centre of the source and clamped to its edges.
					int sx = (((x - (scaledWidth >> 1)) << 12) / scale) + (objWidth >> 1);
					int sy = (((y - (scaledHeight >> 1)) << 12) / scale) + (objHeight >> 1);
					if (sx < 0)
					{
						sx = 0;
					}
					if (sx >= objWidth)
					{
						sx = objWidth - 1;
					}
					if (sy < 0)
					{
						sy = 0;
					}
					if (sy >= objHeight)
					{
						sy = objHeight - 1;
					}
					// The scaled pixels go into the shared Sprite.pixelBuffer, which must hold at
					// least objWidth * objHeight bytes.
					encodeBuffer[x + y * scaledWidth] = base[sx + sy * objWidth];
				}
			}
			Sprite part = sprite;
			byte[] frame = part.encodeFrame(part.paletteColors[part.currentPalette], false, part.currentPalette,
					encodeBuffer, scaledWidth, scaledHeight, true, 0);
			images[i] = Image.createImage(frame, 0, Sprite.imageLength);
		}
		scaledOffsets[slot] = offsets;
		scaledImages[slot] = images;
	}

	static int drawSprite(int slot, int scale, int x, int y, int facing)
	{
		Image[] parts;
		int length = (parts = scaledImages[slot]).length;
		if (scale > 4096)
		{
			scale = 4096;
		}
		int frame;
		// Picks one of the scaled images from scale, a 12-bit fraction capped at 4096. With three
		// images, 4096 gives frame 2, 2730 gives frame 1 and 1365 gives frame 0.
		int offsetIndex = (frame = length * scale - 1 >> 12) << 1;
		byte[] offsets = scaledOffsets[slot];
		int drawX = x + offsets[offsetIndex];
		int drawY = y + (offsets[offsetIndex + 1] + 2);
		Image part = parts[frame];
		directGraphics.drawImage(part, drawX, drawY, 0, Sprite.transforms[facing]);
		return frame;
	}

	private static void fillClippedRect(int x, int y, int width, int height)
	{
		int clipX;
		int clipRight = (clipX = screenGraphics.getClipX()) + screenGraphics.getClipWidth();
		int clipY;
		int clipBottom = (clipY = screenGraphics.getClipY()) + screenGraphics.getClipHeight();
		if (x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY)
		{
			return;
		}
		int shift;
		if (x < clipX)
		{
			shift = clipX - x;
			x += shift;
			width -= shift;
		}
		if (x + width >= clipRight)
		{
			width -= x + width - clipRight;
		}
		if (y < clipY)
		{
			shift = clipY - y;
			y += shift;
			height -= shift;
		}
		if (y + height >= clipBottom)
		{
			height -= y + height - clipBottom;
		}
		screenGraphics.fillRect(x, y, width, height);
	}

	static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		Sprite.fillTriangle(screenGraphics, x1, y1, x2, y2, x3, y3);
	}

	private static void drawTime(int timeMs, int sepIndex, int width, int y, int x, int color)
	{
		// Formats the time as MM:SS.hh with minutes clamped to 0..99. For example, 83456 ms gives
		// 01:23.45.
		int minutes = Math.min(Math.max(timeMs / 60000, 0), 99);
		int seconds = timeMs % 60000 / 1000;
		int hundredths = timeMs % 1000 / 10;
		// Characters are written right to left from the end of numberBuffer, which must hold at
		// least eight.
		int pos = numberChars.length - 1;
		numberChars[pos--] = (char) (hundredths % 10 + 48);
		numberChars[pos--] = (char) (hundredths / 10 + 48);
		numberChars[pos--] = '.';
		numberChars[pos--] = (char) (seconds % 10 + 48);
		numberChars[pos--] = (char) (seconds / 10 + 48);
		numberChars[pos--] = ':';
		numberChars[pos--] = (char) (minutes % 10 + 48);
		numberChars[pos--] = (char) (minutes / 10 + 48);
		Sprite.digitAdvance = 6;
		screenGraphics.setColor(color);
		fillClippedRect(58, y, 42, 7);
		// Anchor 24 is TOP | RIGHT, so the text ends at x = 100, the right edge of the filled
		// background.
		drawText(new String(numberChars, pos + 1, numberChars.length - pos - 1), 100, y, 24);
		Sprite.digitAdvance = -1;
	}

	private static int drawNumber(int value, int unitId, int width, int reserved, int x, int y, int mode)
	{
		int count = 0;
		int negative = (value < 0) ? 1 : 0;
		int abs = Math.abs(value);
		int pos = numberChars.length - 1;
		// The unit text and a space go at the end, and the digits are written leftwards before
		// them.
		if (unitId >= 0)
		{
			char[] unit;
			int length = (unit = readText(unitId).toCharArray()).length;
			int start = pos - length;
			System.arraycopy(unit, 0, numberChars, start + 1, length);
			numberChars[start] = 32;
			pos = start - 1;
		}
		do
		{
			++count;
			numberChars[pos--] = (char) (abs % 10 + 48);
			abs /= 10;
			if (0 == count)
			{
				numberChars[pos--] = '.';
			}
			// Only units 170 and 29 get thousands separators, so 1234567 becomes 1,234,567.
			if ((unitId == 170 || unitId == 29) && count % 3 == 0 && abs != 0)
			{
				numberChars[pos--] = ',';
			}
		}
		while (pos >= 0 && abs > 0);
		if (negative != 0)
		{
			numberChars[pos--] = '-';
		}
		drawText(new String(numberChars, pos + 1, numberChars.length - pos - 1), x, y, 24);
		return Sprite.width;
	}

	/**
	 * Returns where the next line starts: just past a newline, at the end of the text, or at the
	 * last space before the word that overflowed. Returns startIndex if the first word alone is
	 * too wide.
	 */
	private static int findLineBreak(String text, int unused, int startIndex, int maxWidth)
	{
		int i = startIndex;
		int length = text.length();
		int scanningWord = 1;
		int width = 0;
		int lastBreak = i;
		int wordStart = i;
		while (width < maxWidth)
		{
			if (i == length || text.charAt(i) == '\n')
			{
				if (scanningWord != 0)
				{
					fonts[0].measure(text, wordStart, i);
					width += Sprite.width;
				}
				if (width >= maxWidth)
				{
					return lastBreak;
				}
				return i + (i >= length ? 0 : 1);
			}
			if (scanningWord != 0)
			{
				if (text.charAt(i) == ' ')
				{
					fonts[0].measure(text, wordStart, i);
					if ((width += Sprite.width) >= maxWidth)
					{
						return lastBreak;
					}
					lastBreak = i;
					scanningWord = 0;
					continue;
				}
				++i; // Skip non-space while scanning word
				continue;
			}
			if (text.charAt(i) == ' ')
			{
				// Each space counts as 4 pixels.
				width += 4; // Add extra spacing when skipping spaces before next word
				++i;
				continue;
			}
			scanningWord = 1;
			wordStart = i;
		}
		return lastBreak;
	}

	private static String wrapText(String text, int unused, int maxWidth)
	{
		int length = text.length();
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(text);
		for (int start = 0; start != length;)
		{
			int end;
			// If the first word does not fit, the rest of the text stays on one line.
			if ((end = findLineBreak(text, 0, start, maxWidth)) == start)
			{
				end = length;
			}
			// Replacing one character keeps the indexes of text and buffer aligned. A break that
			// already falls after a newline gets no extra newline.
			if (end != length && text.charAt(end - 1) != '\n')
			{
				buffer.setCharAt(end, '\n');
			}
			start = end;
		}
		return buffer.toString();
	}

	private static void drawLocalizedText(int id, int x, int y, int anchor)
	{
		drawText(readText(id), x, y, anchor);
	}

	/**
	 * Text id of the table loaded last, never null.
	 */
	private static String readText(int id)
	{
		return ResourceReader.getText(id);
	}

	private static void drawText(String text, int x, int y, int anchor)
	{
		fonts[0].drawText(screenGraphics, text, x, y, anchor);
	}

	private static void drawTextAnchored(String text, int y, int anchor)
	{
		fonts[0].drawCentredLines(screenGraphics, text, 64, y, anchor);
	}

	private static int loadRiderData(int index, Track rider) // Initialise des données
	{
		// Stays -1 if reading fails. Exceptions are swallowed, so rider may be left partly filled.
		int spriteSet = -1;
		try
		{
			ResourceReader.open("/12");
			ResourceReader.select(index);
			rider.init(0, 0, 0, 0);
			ResourceReader.skip(1);
			spriteSet = ResourceReader.readShort();
			rider.closed = ResourceReader.readShort() != 0;
			rider.length = ResourceReader.readByte() << 12;
			rider.data = ResourceReader.readBytes(ResourceReader.readByte());
			for (int i = 0; i < 4; i++)
			{
				int value = ResourceReader.readByte();
				// Multiplies by 10/36 in 12-bit fixed point, so a stored 36 becomes 40960, which
				// is 10.0.
				rider.scales[i] = (value << 12) * 10 / 36;
			}
			// The third scale is replaced by the second after all four are read.
			rider.scales[2] = rider.scales[1];
			int count = ResourceReader.readShort();
			// A leading zero is added, so offsets has count + 1 entries.
			rider.offsets = new int[count + 1];
			rider.offsets[0] = 0;
			for (int i = 0; i < count; i++)
			{
				int value = ResourceReader.readByte();
				rider.offsets[i + 1] = (value << 12) * 10 / 36;
			}
			rider.params = new short[9];
			// Results are cast to short; params[0] and params[1] wrap once the stored value
			// exceeds 819.
			int p0 = ResourceReader.readShort() * 10 << 2;
			rider.params[0] = (short) p0;
			int p1 = ResourceReader.readShort() * 10 << 2;
			rider.params[1] = (short) p1;
			rider.params[2] = (short) (ResourceReader.readShort() * 100);
			rider.steeringRate = rider.params[2];
			rider.params[3] = (short) ResourceReader.readShort();
			rider.params[4] = (short) (ResourceReader.readShort() * 10);
			rider.params[5] = (short) (ResourceReader.readShort() * 10);
			rider.params[6] = (short) ResourceReader.readShort();
			rider.params[7] = (short) ResourceReader.readShort();
			rider.params[8] = (short) ResourceReader.readShort();
			int tcount = ResourceReader.readShort();
			// Only mode 0 keeps the track bytes. Other modes skip the same tcount * 12 bytes,
			// which are 6 position and 6 velocity bytes per entry.
			if (rider.mode == 0)
			{
				Track.count = tcount;
				Track.positions = new byte[tcount * 6];
				Track.velocities = new byte[Track.count * 6];
				Track.tiles = new byte[Track.count * 6];
				Track.sides = new byte[Track.count * 6];
				for (int i = 0; i < Track.count; i++)
				{
					ResourceReader.readFully(Track.positions, i * 6, 6);
					ResourceReader.readFully(Track.velocities, i * 6, 6);
				}
				// Only the first two six-byte entries are seeded. A closed track sets just the
				// first six tiles.
				if (rider.closed)
				{
					for (int i = 0; i < 6; i++)
					{
						Track.tiles[i] = 13;
					}
				}
				else
				{
					Track.tiles[0] = 13;
					Track.sides[0] = 0;
					Track.tiles[6] = 13;
					Track.sides[6] = 0;
					Track.tiles[1] = 13;
					Track.sides[1] = 0;
					Track.tiles[7] = 13;
					Track.sides[7] = 0;
					Track.tiles[2] = 13;
					Track.sides[2] = 1;
					Track.tiles[8] = 13;
					Track.sides[8] = 0;
					Track.tiles[3] = 13;
					Track.sides[3] = 1;
					Track.tiles[9] = 13;
					Track.sides[9] = 1;
					Track.tiles[4] = 13;
					Track.sides[4] = 1;
					Track.tiles[10] = 13;
					Track.sides[10] = 1;
					Track.tiles[5] = 15;
					Track.sides[5] = 0;
					Track.tiles[11] = 13;
					Track.sides[11] = 0;
				}
			}
			else
			{
				ResourceReader.skip(tcount * 6 << 1);
			}
			ResourceReader.skip(4);
			// type is set only after the whole record has been read.
			rider.type = 4;
			ResourceReader.close();
		}
		catch (Exception ignored)
		{
		}
		return spriteSet;
	}

    /**
     * Reads level entry levelIndex of resource "/2" in one forward pass. Every record before and
     * after the chosen slot must be fully consumed to keep the stream aligned, so keep the skip
     * sizes in step with the resource layout. Any exception ends the pass where it happened:
     * fields already assigned keep their new values and the rest keep their previous ones.
     */
    private static void loadLevel(int levelIndex, int slot) {
        int layoutIndex = 0;
        try {
            ResourceReader.open("/2");
            ResourceReader.select(levelIndex);
            int slotCount = ResourceReader.readByte();
            for (int i = 0; i < slotCount; i++) {
                // Both branches consume 14 bytes of header. The chosen slot keeps only the layoutIndex
                // byte, found 7 bytes in.
                if (i == slot) {
                    ResourceReader.skip(7);
                    layoutIndex = ResourceReader.readByte();
                    ResourceReader.skip(6);
                } else {
                    ResourceReader.skip(14);
                }
                int pointCount = ResourceReader.readByte();
                // Each point entry is 5 bytes.
                ResourceReader.skip(pointCount*5);
                int entryCount = ResourceReader.readShort();
                // Each entry is 4 bytes (kind byte, id byte, value short), which is why skipping
                // uses entryCount<<2. Only the chosen slot's entries are kept, and they are merged
                // into objectKinds/objectX further down.
                if (i == slot && entryCount > 0) {
                    pendingKinds = new byte[entryCount];
                    pendingSegments = new short[entryCount];
                    pendingX = new short[entryCount];
                    for (int j = 0; j < entryCount; j++) {
                        pendingKinds[j] = (byte) ResourceReader.readByte();
                        pendingSegments[j] = (short) ResourceReader.readByte();
                        pendingX[j] = (short) ResourceReader.readShort();
                    }
                } else {
                    ResourceReader.skip(entryCount<<2);
                }
            }
            sceneParams = new int[7];
            sceneParams[0] = ResourceReader.readByte();
            skyBaseY = ResourceReader.readByte();
            skyScrollDivisor = ResourceReader.readByte();
            // Packs three bytes into an opaque ARGB colour, e.g. 0x12, 0x34, 0x56 gives
            // 0xff123456. Only green and blue are masked.
            colorPrimary = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorShadow = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorBorder = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorHorizon = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorFog = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            fogStart = ResourceReader.readShort();
            // sceneParams[1] is not read from the stream and stays 0.
            sceneParams[2] = ResourceReader.readByte();
            sceneParams[3] = ResourceReader.readByte();
            sceneParams[4] = ResourceReader.readShort();
            sceneParams[5] = ResourceReader.readShort();
            sceneParams[6] = ResourceReader.readShort();
            colorGroundEven = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorGroundOdd = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            roadHalfWidth = ResourceReader.readShort();
            mapHeight = ResourceReader.readShort();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            byte byteData = (byte) ResourceReader.readByte();
            // Bits 4-6 give laneCount and bits 0-3 give laneMask. For example, 0x35 gives
            // laneCount 3 and laneMask 5. A laneCount of 0 makes the next division throw, which
            // ends the load.
            laneCount = (byte) ((byteData & 0x70) >> 4);
            laneMask = (byte) (byteData & 0xf);
            // With roadHalfWidth 120 and laneCount 3, roadLaneWidth is 80 and firstLaneX is -120 + 40 =
            // -80. That puts the lanes at -80, 0 and 80 around the centre.
            roadLaneWidth = (roadHalfWidth << 1) / laneCount;
            firstLaneX = - ((roadLaneWidth * laneCount) / 2) + roadLaneWidth / 2;
            maskedLaneCount = 0;
            // Counts set bits of laneMask among its lowest laneCount bits only. Mask 5 with
            // laneCount 3 gives 2.
            for (int i = 0; i < laneCount; i++) {
                if (((laneMask >> i) & 1) == 1) {
                    maskedLaneCount++;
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
            colorWallEven = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorWallOdd = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorRoad = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            colorLaneMark = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
            boxGap = ResourceReader.readShort();
            ResourceReader.readByte();
            shadedFaceWeight = ResourceReader.readByte();
            litFaceWeight = ResourceReader.readByte();
            boxCount = ResourceReader.readByte();
            if (boxCount != 0) {
                boxColors = new int[boxCount];
                boxWidths = new short[boxCount];
                boxHeights = new short[boxCount];
                for (int i = 0; i < boxCount; i++) {
                    boxColors[i] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
                    boxWidths[i] = (short) ResourceReader.readShort();
                    boxHeights[i] = (short) ResourceReader.readShort();
                }
            } else {
                boxColors = null;
                boxWidths = null;
                boxHeights = null;
            }
            // A byte of 255 means "none" and becomes -1. A pair is stored only when both of its
            // values are present, so itemSprites and edgeTriples entries can be null. When
            // kindCount is 0, the edge arrays keep their previous contents.
            int kindCount = ResourceReader.readShort();
            if (kindCount > 0) {
                itemElevations = new int[kindCount];
                cellOffsets = new int[kindCount];
                itemSprites = new short[kindCount][];
                edgeTriples = new short[kindCount][];
                for (int i = 0; i < kindCount; i++) {
                    int rawA = ResourceReader.readByte();
                    int a = rawA == 255 ? -1 : rawA;
                    int rawB = ResourceReader.readByte();
                    int b = rawB == 255 ? -1 : rawB;
                    int rawC = ResourceReader.readByte();
                    int triA = rawC == 255 ? -1 : rawC;
                    int rawD = ResourceReader.readByte();
                    int triB = rawD == 255 ? -1 : rawD;
                    if (a >= 0 && b >= 0) {
                        itemSprites[i] = new short[2];
                        itemSprites[i][0] = (short) a;
                        itemSprites[i][1] = (short) b;
                    }
                    if (triA >= 0 && triB >= 0) {
                        edgeTriples[i] = new short[3];
                        edgeTriples[i][0] = (short) triA;
                        edgeTriples[i][1] = (short) triB;
                        edgeTriples[i][2] = 0;
                    }
                    itemElevations[i] = ResourceReader.readShort();
                    cellOffsets[i] = ResourceReader.readShort();
                }
            }
            // Each block lists x,y point pairs, then typed records. Type 0 carries 3 bytes, types
            // 1 and 3 carry 4 shorts, and type 2 carries 6 shorts. Any other type reads no payload
            // and leaves its entry null.
            shapeCount = ResourceReader.readShort();
            if (shapeCount > 0) {
                shapeSizes = new byte[shapeCount];
                shapeCommands = new short[shapeCount][][];
                shapePoints = new short[shapeCount][];
                for (int i = 0; i < shapeCount; i++) {
                    int blockPointCount = ResourceReader.readByte();
                    if (blockPointCount > 0) {
                        shapePoints[i] = new short[blockPointCount<<1];
                        for (int j = 0; j < shapePoints[i].length; j++) {
                            shapePoints[i][j] = (short) ResourceReader.readShort();
                        }
                    }
                    shapeSizes[i] = (byte) ResourceReader.readByte();
                    shapeCommands[i] = new short[shapeSizes[i]][];
                    for (int j = 0; j < shapeSizes[i]; j++) {
                        byte blockType = (byte) ResourceReader.readByte();
                        if (blockType == 0) {
                            shapeCommands[i][j] = new short[4];
                            shapeCommands[i][j][0] = (short) blockType;
                            shapeCommands[i][j][1] = (short) ResourceReader.readByte();
                            shapeCommands[i][j][2] = (short) ResourceReader.readByte();
                            shapeCommands[i][j][3] = (short) ResourceReader.readByte();
                        } else if (blockType == 1) {
                            shapeCommands[i][j] = new short[5];
                            shapeCommands[i][j][0] = (short) blockType;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                        } else if (blockType == 2) {
                            shapeCommands[i][j] = new short[7];
                            shapeCommands[i][j][0] = (short) blockType;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][5] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][6] = (short) ResourceReader.readShort();
                        } else if (blockType == 3) {
                            shapeCommands[i][j] = new short[5];
                            shapeCommands[i][j][0] = (short) blockType;
                            shapeCommands[i][j][1] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][2] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][3] = (short) ResourceReader.readShort();
                            shapeCommands[i][j][4] = (short) ResourceReader.readShort();
                        }
                    }
                }
            }
            bandCount = ResourceReader.readShort();
            if (bandCount > 0) {
                bandWidths = new int[bandCount];
                bandFlags = new byte[bandCount];
                bandColors = new int[bandCount][2];
                for (int i = 0; i < bandCount; i++) {
                    bandWidths[i] = ResourceReader.readShort();
                    bandFlags[i] = (byte) ResourceReader.readByte();
                    for (int j = 0; j < 2; j++) {
                         bandColors[i][j] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | (ResourceReader.readByte() & 0xff);
                    }
                }
            }
            objectCount = ResourceReader.readShort();
            if (objectCount > 0) {
                objectKinds = new byte[objectCount];
                objectX = new short[objectCount];
                for (int i = 0; i < objectCount; i++) {
                    objectKinds[i] = (byte) ResourceReader.readByte();
                    objectX[i] = (short) ResourceReader.readShort();
                }
            }
            // Any gameMode outside 0-4 keeps the previous otherCarCount.
            switch (gameMode) {
                case 0:
                    otherCarCount = 7;
                    break;
                case 1:
                    otherCarCount = 0;
                    break;
                case 2:
                    otherCarCount = 0;
                    break;
                case 3:
                    otherCarCount = (careerStage == 6) ? 1 : 0;
                    break;
                case 4:
                    otherCarCount = 1;
                    break;
            }
            hasRival = (otherCarCount > 0);
            // Holds otherCarCount + 1 rows. The last row is never filled here and stays all zero.
            Track.otherCarSpeeds = new int[otherCarCount + 1][];
            for (int i = 0; i < otherCarCount + 1; i++) {
                Track.otherCarSpeeds[i] = new int[3];
            }
            for (int i = 0; i < otherCarCount; i++) {
                if (i < 3) {
                    // Speeds scale trackSpeed by 30/128 for the first three layers and 20/128
                    // after that. A trackSpeed of 128 gives 30 and 20.
                    Track.otherCarSpeeds[i][1] = (30 * Track.trackSpeed) >> 7;
                } else {
                    Track.otherCarSpeeds[i][1] = (20 * Track.trackSpeed) >> 7;
                }
                Track.otherCarSpeeds[i][0] = Track.otherCarSpeeds[i][1];
                Track.otherCarSpeeds[i][2] = i;
            }
            ResourceReader.readByte();
            // Skips the point tables of the size slots before this one. Each has a short count
            // followed by count*5 bytes. The count read next belongs to the chosen slot and
            // replaces segmentCount.
            for (int i = 0; i < layoutIndex; i++) {
                int num = ResourceReader.readShort();
                segmentCount = num;
                ResourceReader.skip(num*5);
            }
            {
                segmentCount = ResourceReader.readShort();
            }
            segmentCurves = new int[segmentCount];
            segmentPitches = new int[segmentCount];
            laneClosures = new byte[segmentCount];
            // Each short packs a signed 5-bit x (bits 11-15), a signed 5-bit y (bits 6-10) and a
            // 6-bit value (bits 0-5). The angles are scaled by 2048/360 with truncation toward
            // zero: 15 gives 85 and -3 gives -17.
            for (int i = 0; i < segmentCount; i++) {
                int data = ResourceReader.readShort();
                int x = (data >> 11) & 0x1f;
                if (x > 15) {
                    x -= 32;
                }
                segmentCurves[i] = (x << 11) / 360;
                int y = (data >> 6) & 0x1f;
                if (y > 15) {
                    y -= 32;
                }
                segmentPitches[i] = (y << 11) / 360;
                laneClosures[i] = (byte) (data & 0x3f);
            }
            segmentDecorations = new short[segmentCount];
            int n = 0;
            // gateCount restarts at 0 on every load. The link arrays below are only replaced when
            // the slot has its own entries.
            gateCount = n;
            int[] sides = new int[segmentCount];
            int[] segments = new int[segmentCount];
            int[] objects = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                int value = (short) ResourceReader.readShort();
                segmentDecorations[i] = (short) value;
            }
            // append the slot's own entries to the shared kind/value tables
            if (pendingKinds != null) {
                // objectKinds must be non-null here, so objectCount must have been positive in this
                // or an earlier load. Otherwise the merge throws and the load stops.
                byte[] newKinds = new byte[objectKinds.length + pendingKinds.length];
                short[] newVals = new short[objectX.length + pendingX.length];
                System.arraycopy(objectKinds, 0, newKinds, 0, objectKinds.length);
                System.arraycopy(pendingKinds, 0, newKinds, objectKinds.length, pendingKinds.length);
                System.arraycopy(objectX, 0, newVals, 0, objectX.length);
                System.arraycopy(pendingX, 0, newVals, objectX.length, pendingX.length);
                for (int i = 0; i < pendingKinds.length; i++) {
                    int segment = pendingSegments[i];
                    // Merged entries are tagged with 4096 plus their index in the merged table.
                    // With 10 shared kinds, entry 2 becomes 4108, and its low 11 bits give id 12.
                    // objectKinds is replaced only after this loop so the base length stays fixed.
                    // Every pendingSegments value must be below segmentCount.
                    int decoration = (1 << 12) + objectKinds.length + i;
                    segmentDecorations[segment] = (short) decoration;
                    sides[gateCount] = 0;
                    segments[gateCount] = segment;
                    objects[gateCount] = (segmentDecorations[segment] & 0x7ff);
                    gateCount++;
                }
                // Trims the scratch arrays to gateCount. gateResults starts all zero.
                gateSides = new int[gateCount];
                gateSegments = new int[gateCount];
                gateObjects = new int[gateCount];
                gateResults = new int[gateCount];
                for (int i = 0; i < gateCount; i++) {
                    gateSides[i] = sides[i];
                    gateSegments[i] = segments[i];
                    gateObjects[i] = objects[i];
                }
                // Clearing the pending arrays makes a later load skip the merge unless its slot
                // has entries again.
                objectKinds = newKinds;
                objectX = newVals;
                pendingKinds = null;
                pendingSegments = null;
                pendingX = null;
            }
            segmentSides = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentSides[i] = (byte) ResourceReader.readByte();
            }
            // The first six frame slots are reserved. Edge i uses slot i + 6, as in updateSprites.
            scaledImages = new Image[kindCount + 6][];
            scaledOffsets = new byte[kindCount + 6][];
            cameraHeights = new int[4];
            cameraHeights[0] = 280;
            cameraHeights[1] = 280;
            cameraHeights[2] = 260;
            cameraHeights[3] = 250;
            focalLengths = new int[4];
            focalLengths[0] = 128;
            focalLengths[1] = 128;
            focalLengths[2] = 120;
            focalLengths[3] = 115;
            horizonShifts = new int[4];
            horizonShifts[0] = 0;
            horizonShifts[1] = 0;
            horizonShifts[2] = 10;
            horizonShifts[3] = 20;
            ResourceReader.close();
        } catch (Exception ignored) { }
    }

    /**
     * With loadImages false, only marks the sprite types each edge needs in slotNeeded. With
     * true, loads each edge's sprite into frame slot i + 6, skipping type 5, and then prepares
     * frame 0 of every triple's font set. itemSprites and edgeTriples must both be allocated,
     * which needs kindCount > 0 in loadLevel.
     */
    private static void updateSprites(boolean loadImages) {
        for (int i = 0; i < itemSprites.length; i++) {
            if (itemSprites[i] != null) {
                short spriteSet = itemSprites[i][0];
                short frameIndex = itemSprites[i][1];
                if (loadImages) {
                    if (spriteSet == 5) {
                        continue;
                    }
                    buildScaledImages(i+6, spriteSet, frameIndex, 3);
                } else {
                    slotNeeded[spriteSet] = true;
                }
                short triType = -1;
                if (edgeTriples[i] != null && (triType = edgeTriples[i][0]) >= 0) {
                    if (!loadImages) {
                        slotNeeded[triType] = true;
                        continue;
                    }
                }
            }
        }
        if (loadImages) {
            // edgeTriples has the same length as itemSprites, since both are allocated with
            // kindCount.
            for (int i = 0; i < itemSprites.length; i++) {
                if (edgeTriples[i] != null) {
                    // Stored triples never hold -1, so this index is never negative.
                    Sprite triSprite = raceSprites[edgeTriples[i][0]];
                    if (triSprite.images != null) {
                        triSprite.applyPalette(0, 0, -1, -1);
                        triSprite.buildImages();
                    }
                }
            }
        }
    }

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

    /**
     * When loadFrames is set, every frame is bounded before prepare() is called once.
     */
    private static Sprite createSprite(int rid, boolean loadFrames) {
        Sprite sprite = new Sprite();
        sprite.load(ResourceReader.copyEntry(rid), 0);
        if (loadFrames) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                sprite.applyPalette(i, 0, -1, -1);
            }
            sprite.buildImages();
        }
        return sprite;
    }

    private static void loadSpriteSlot(int spriteId, boolean loadFrames) {
        menuSprites[spriteId] = createSprite(spriteId, loadFrames);
    }

    /**
     * Runs one step of a staged load. Steps not listed do nothing, and only step 26 returns true.
     * Step 5 opens "/11" and leaves it open: steps 10 and 11 read sprites from it, and step 11
     * closes it. Steps 3, 12, 15 and 23 read firstLoad, so they must run before step 26 clears
     * it.
     */
    private static boolean loadStage(int step) throws IOException {
        switch (step) {
            default:
                break;
            case 1:
                carSpriteIds = new int[carCount];
                System.gc();
                break;
            case 2:
                ResourceReader.open("/12");
                for (int i = 0; i < carCount; i++) {
                    // Requires carSpriteIds from step 1 and a carEntries row for each car.
                    ResourceReader.select(carEntries[i][0]);
                    carSpriteIds[i] = ResourceReader.readByte();
                }
                ResourceReader.close();
                break;
            case 3:
                if (!firstLoad) {
                    ResourceReader.open("/6");
                    ResourceReader.loadTexts(1, 0);
                    ResourceReader.close();
                }
                break;
            case 4:
                ResourceReader.open("/4");
                uiImages[0] = ResourceReader.readImage(0);
                uiImages[1] = ResourceReader.readImage(1);
                uiImages[2] = ResourceReader.readImage(2);
                // Image 3 goes to creditsImage, so uiImages[3] is not set here.
                creditsImage = ResourceReader.readImage(3);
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
                for (int i = 0; i < carSpriteIds.length; i++) {
                    if (menuSprites[carSpriteIds[i]] == null) {
                        loadSpriteSlot(carSpriteIds[i], false);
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
                activeSprites = menuSprites;
                arrowStates = new int[6];
                animators = new Animator[2];
                for (int i = 0; i < animators.length; i++) {
                    // Uses sprite 8, which is loaded just above.
                    animators[i] = new Animator(activeSprites[8]);
                    animators[i].startAnimation(i, -1);
                }
                ResourceReader.close();
                break;
            case 12:
                if (firstLoad) {
                    fonts[0].buildImages();
                }
                break;
            case 15:
                ResourceReader.open("/1");
                if (firstLoad) {
                    ResourceReader.setMode(1);
                }
                ResourceReader.close();
                break;
            case 18:
                flags = new byte[cupCount][][];
                cupRaces = new int[cupCount][][];
                weatherChanges = new int[cupCount][][];
                weatherChangeCounts = new int[cupCount][];
                ResourceReader.open("/2");
                // Each cell record reads a byte, three shorts, two bytes, a short, three bytes and
                // a point count. Then come points of 5 bytes each and a short count of 4-byte
                // entries that are skipped.
                for (int i = 0; i < cupCount; i++) {
                    ResourceReader.select(cupEntries[i][0]);
                    int count = ResourceReader.readByte();
                    flags[i] = new byte[count][1];
                    cupRaces[i] = new int[count][10];
                    weatherChanges[i] = new int[count][];
                    weatherChangeCounts[i] = new int[count];
                    for (int j = 0; j < count; j++) {
                        cupRaces[i][j][0] = ResourceReader.readByte();
                        cupRaces[i][j][6] = ResourceReader.readShort();
                        cupRaces[i][j][7] = ResourceReader.readShort();
                        cupRaces[i][j][8] = ResourceReader.readShort();
                        cupRaces[i][j][1] = ResourceReader.readByte();
                        cupRaces[i][j][2] = ResourceReader.readByte();
                        cupRaces[i][j][3] = ResourceReader.readShort();
                        cupRaces[i][j][4] = ResourceReader.readByte();
                        cupRaces[i][j][5] = ResourceReader.readByte();
                        cupRaces[i][j][9] = ResourceReader.readByte();
                        // Scales the byte by 4096*10/36, so 9 gives 10240.
                        cupRaces[i][j][9] = (cupRaces[i][j][9] << 12) * 10 / 36;
                        int points = ResourceReader.readByte();
                        weatherChangeCounts[i][j] = points;
                        weatherChanges[i][j] = new int[points*3];
                        for (int k = 0; k < points; k++) {
                            weatherChanges[i][j][k*3] = ResourceReader.readShort();
                            weatherChanges[i][j][k*3+1] = ResourceReader.readByte();
                            weatherChanges[i][j][k*3+2] = ResourceReader.readShort();
                        }
                        int dataCount = ResourceReader.readShort();
                        ResourceReader.skip(dataCount<<2);
                    }
                }
                ResourceReader.close();
                break;
            case 23:
                ResourceReader.open("/10");
                ResourceReader.loadSound(0);
                if (firstLoad) {
                    ResourceReader.loadSound(3);
                }
                ResourceReader.loadSound(-1);
                ResourceReader.close();
                break;
            case 26:
                firstLoad = false;
                return true;
        }
        return false;
    }

    /**
     * Drops the loaded images and sprites, then takes the track speed and three thresholds from
     * the current cell. cellData and currentCell must still be set, because cellData is read
     * before it is cleared.
     */
    private static void resetLevel() {
        animators = null;
        creditsImage = null;
        for (int i = 0; i < uiImages.length; i++) {
            uiImages[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            raceSprites[i] = null;
        }
        for (int i = 0; i < 16; i++) {
            menuSprites[i] = null;
        }
        arrowStates = null;
        ResourceReader.setIndex(0);
        Track.trackSpeed = cupRaces[raceSetup[1]][raceSetup[2]][5];
        int scale = 1;
        if (gameMode == 1 || gameMode == 2) {
            // Modes 1 and 2 scale thresholds by 1000, so a stored 45 becomes 45000.
            scale = 1000;
        }
        thresholds[0] = scale * cupRaces[raceSetup[1]][raceSetup[2]][6];
        thresholds[1] = scale * cupRaces[raceSetup[1]][raceSetup[2]][7];
        thresholds[2] = scale * cupRaces[raceSetup[1]][raceSetup[2]][8];
        flags = null;
        cupRaces = null;
        carSpriteIds = null;
        // Picks a random string at an offset from id 315.
        tipText = ResourceReader.getText(315 + ResourceReader.random(0, 5));
        ResourceReader.reset();
    }

	// Runs one loading step; returns false when the last step is reached.
	private static boolean runStep(int step) throws IOException {
		// Step numbers with no case do nothing and still return true, so the caller keeps
		// advancing.
		switch (step) {
			case 1:
				fonts[0].buildImages();
				slotNeeded = new boolean[10];
				System.gc();
				ResourceReader.open("/7");
				ResourceReader.loadTexts(0, 0);
				ResourceReader.close();
				break;
			case 2:
				ResourceReader.open("/10");
				ResourceReader.loadSound(1);
				ResourceReader.loadSound(2);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(-1);
				ResourceReader.loadSound(4);
				ResourceReader.loadSound(5);
				ResourceReader.close();
				sliceSegments = new int[8];
				sliceWorldX = new int[9];
				sliceDepth = new int[9];
				sliceWorldY = new int[9];
				sliceStepX = new int[8];
				sliceStepDepth = new int[8];
				sliceStepY = new int[8];
				sliceHeading = new int[8];
				sliceScale = new int[9];
				sliceTopY = new int[8];
				sliceSpanLeft = new int[9];
				sliceSpanWidth = new int[9];
				sliceCarCounts = new short[8];
				sliceCars = new Track[8][10];
				sliceRacerCounts = new short[8];
				sliceRacers = new Track[8][10];
				sliceScreenX = new int[9];
				sliceScreenY = new int[9];
				sliceScreenWidth = new int[9];
				// 132 is the top of the bottom HUD bar drawn by drawHud.
				clipBottom = 132;
				break;
			case 3:
				// The level gets gameMode only for mode 3 with category 6 or 7; every other case
				// loads as mode 0.
				if (gameMode == 3 && (categoryType == 7 || categoryType == 6)) {
					loadLevel(courseIndex, gameMode);
				} else
					loadLevel(courseIndex, 0);
				break;
			case 5:
				ResourceReader.open("/4");
				skyImage = ResourceReader.readImage(sceneParams[0]);
				ResourceReader.close();
				break;
			case 8:
				updateSprites(false);
				break;
			case 9:
				slotNeeded[0] = true;
				break;
			case 10:
				slotNeeded[8] = true;
				slotNeeded[9] = true;
				break;
			case 11:
				mainTrack = new Track(0);
				playerSlot = loadRiderData(carEntries[raceSetup[0]][0], mainTrack);
				mainTrack.position = segmentCount - 1;
				mainTrack.subPosition = 1023;
				mainTrack.lap = 0;
				mainTrack.startSegment = mainTrack.position;
				mainTrack.startSubPosition = mainTrack.subPosition;
				mainTrack.startLap = mainTrack.lap;
				mainTrack.hitTimer = 0;
				Track.activeCount = 1;
				mainTrack.active = true;
				Track.focusIndex = -1;
				int i;
				// playerSlot must be 0..9 since slotNeeded has ten entries; it exists only from
				// step 1 until step 24 discards it.
				slotNeeded[playerSlot] = true;
				tracks = new Track[2];
				for (i = 0; i < 2; i++) {
					tracks[i] = new Track(4);
				}
				if (hasRival) {
					(auxTrack = new Track(1)).copyFrom(mainTrack);
					// The second track copies the first and then gets half of stats[5], so 10
					// becomes 5.
					auxTrack.stats[5] >>= 1;
				}
				spriteLoadSlot = 0;
				ResourceReader.open("/8");
				break;
			case 12:
				// Only slots marked in slotNeeded by steps 9, 10 and 11 get a sprite.
				if (slotNeeded[spriteLoadSlot]) {
					i = spriteLoadSlot;
					raceSprites[i] = createSprite(i, false);
				}
				// One slot per call until all ten are done, then the reader opened in step 11 is
				// closed, so step 11 must run first.
				if (++spriteLoadSlot >= FONT_COUNT) {
					spriteLoadSlot = 0;
					ResourceReader.close();
				} else
					--screenStep;
				break;
			case 14:
				// Slots 0, 8 and 9 were marked ready in steps 9 and 10; if step 12 did not create
				// them these calls fail on null.
				raceSprites[0].applyPalette(0, 0, -1, -1);
				raceSprites[0].buildImages();
				raceSprites[9].applyPalette(0, 0, -1, -1);
				raceSprites[9].buildImages();
				raceSprites[8].applyPalette(0, 0, -1, -1);
				raceSprites[8].buildImages();
				hudSprite = raceSprites[8];
				Track.hudSprite = raceSprites[8];
				Track.playerSprite = raceSprites[playerSlot];
				Track.baseSprite = raceSprites[0];
				break;
			case 15:
				if (hasRival) {
					// A palette equal to carPaint moves to the next one so the second track
					// looks different; with a single skin the wrap gives 0 again.
					if ((i = ResourceReader.random(0, mainTrack.skinCount)) == carPaint) {
						i = (i + 1) % mainTrack.skinCount;
					}
					Sprite widget = raceSprites[playerSlot];
					widget.setPalette(i);
					widget.applyPalette(i, 0, -1, -1);
					buildScaledImages(0, playerSlot, 2, 3);
					buildScaledImages(1, playerSlot, 3, 3);
				}
				break;
			case 16:
				// Puts the player sprite back on carPaint after step 15 switched it to load the
				// second track's sprites, then builds the images.
				Sprite widget = raceSprites[playerSlot];
				i = carPaint;
				widget.setPalette(i);
				widget.applyPalette(i, 0, -1, -1);
				widget.buildImages();
				break;
			case 19:
				updateSprites(true);
				break;
			case 21:
				// 4096 is 1 << 12, the same 1.0 as the >> 12 velocity math in drawHud.
				scaleFactor = 4096;
				break;
			case 23:
				ResourceReader.reset();
				break;
			case 24:
				resetRace();
				slotNeeded = null;
				break;
			case 26:
				return false;
		}
		return true;
	}

	/**
	 * Drops references so the garbage collector can reclaim them, clearing rows of nested arrays
	 * before the outer array. auxTrack is disposed only when hasRival is set. raceSprites keeps its
	 * array so step 12 can refill it.
	 */
	private static void releaseAll() {
		sceneParams = null;
		ResourceReader.free(0);
		ResourceReader.free(1);
		sliceSegments = null;
		sliceWorldX = null;
		sliceDepth = null;
		sliceWorldY = null;
		sliceStepX = null;
		sliceStepDepth = null;
		sliceStepY = null;
		sliceHeading = null;
		sliceScale = null;
		sliceTopY = null;
		sliceSpanLeft = null;
		sliceSpanWidth = null;
		sliceCarCounts = null;
		sliceRacerCounts = null;
		if (sliceCars != null) {
			for (int i = 0; i < sliceCars.length;) {
				sliceCars[i] = null;
				i++;
			}
			sliceCars = null;
		}
		if (sliceRacers != null) {
			for (int i = 0; i < sliceRacers.length;) {
				sliceRacers[i] = null;
				i++;
			}
			sliceRacers = null;
		}
		sliceScreenX = null;
		sliceScreenY = null;
		sliceScreenWidth = null;
		skyImage = null;
		segmentCurves = null;
		segmentPitches = null;
		laneClosures = null;
		boxColors = null;
		boxWidths = null;
		boxHeights = null;
		itemElevations = null;
		cellOffsets = null;
		if (itemSprites != null) {
			for (int i = 0; i < itemSprites.length; i++) {
				itemSprites[i] = null;
			}
			itemSprites = null;
		}
		if (edgeTriples != null) {
			for (int i = 0; i < edgeTriples.length; i++) {
				edgeTriples[i] = null;
			}
			edgeTriples = null;
		}
		objectKinds = null;
		objectX = null;
		segmentDecorations = null;
		segmentSides = null;
		shapeSizes = null;
		shapePoints = null;
		if (shapeCommands != null) {
			for (int i = 0; i < shapeCommands.length; i++) {
				if (shapeCommands[i] != null) {
					for (int j = 0; j < shapeCommands[i].length; j++) {
						shapeCommands[i][j] = null;
					}
					shapeCommands[i] = null;
				}
			}
			shapeCommands = null;
		}
		cameraHeights = null;
		focalLengths = null;
		horizonShifts = null;
		Track.hudSprite = null;
		Track.playerSprite = null;
		Track.baseSprite = null;
		hudSprite = null;
		if (mainTrack != null) {
			mainTrack.dispose();
			mainTrack = null;
		}
		if (hasRival && auxTrack != null) {
			auxTrack.dispose();
			auxTrack = null;
		}
		if (tracks != null) {
			for (int i = 0; i < tracks.length; i++) {
				if (tracks[i] != null) {
					tracks[i].dispose();
					tracks[i] = null;
				}
			}
			tracks = null;
		}
		if (Track.sharedFrames != null) {
			for (int i = 0; i < Track.sharedFrames.length; i++) {
				Track.sharedFrames[i] = null;
			}
			Track.sharedFrames = null;
		}
		if (scaledOffsets != null) {
			for (int i = 0; i < scaledOffsets.length; i++) {
				scaledOffsets[i] = null;
			}
			scaledOffsets = null;
		}
		if (scaledImages != null) {
			for (int i = 0; i < scaledImages.length; i++) {
				scaledImages[i] = null;
			}
			scaledImages = null;
		}
		messageBoxImage = null;
		messageBoxGraphics = null;
		ResourceReader.freeAll();
		for (int i = 0; i < FONT_COUNT; i++) {
			raceSprites[i] = null;
		}
		bandWidths = null;
		bandFlags = null;
		bandColors = null;
		Track.shapeCache = null;
		Track.frameCache = null;
		Track.pathCache = null;
		Track.hitCache = null;
	}

	static void setHint(int hint, int priority) {
		// Replaces the pending hint when none is pending or the new priority is at least as high;
		// with priority 3 pending, 2 is ignored and 3 wins.
		if (pendingHint <= 0 || pendingPriority <= priority) {
			pendingPriority = priority;
			pendingHint = hint;
		}
	}

	private static void resetOrigin() {
		screenGraphics.translate(0, 0);
	}

	static void clipToRaceView() {
		// Limits drawing to y 20..131, between the top and bottom bars.
		setClipRegion(20, 112);
	}

	private static void setClipRegion(int y, int height) {
		// Screens 43 and above keep the current clip.
		if (currentScreen < 43) {
			screenGraphics.setClip(0, y, SCREEN_WIDTH, height);
		}
	}

	private static void drawIcon() {
		screenGraphics.setColor(16711680);
		int count = 0;
		// Eight line pairs meet at (5,158) and fill a small red downward triangle.
		for (int i = 0; i <= 7; i++) {
			screenGraphics.drawLine(i + 2, 153, 5, 158);
			screenGraphics.drawLine(9 - i, 153, 5, 158);
		}
	}

	private static void drawHud() {
		screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		resetOrigin();
		// One bit of 0x01..0x20 per frame in a six-frame cycle, so each HUD part redraws on its
		// own frame; frameCounter 8 gives 8 % 6 = 2 and flags 0x04. Bit 0x40, added on a full
		// repaint, passes every mask test below.
		int flags = 1 << frameCounter % 6;
		setClipRegion(0, SCREEN_HEIGHT);
		// On game over only both bars are blacked out and nothing else is drawn.
		if (gameOver) {
			screenGraphics.setColor(0);
			fillClippedRect(0, 0, SCREEN_WIDTH, 20);
			fillClippedRect(0, 132, SCREEN_WIDTH, 28);
			return;
		}
		if (repaintNeeded) {
			flags |= 0x40;
			screenGraphics.setColor(colorPrimary);
			fillClippedRect(0, 0, SCREEN_WIDTH, 20);
			screenGraphics.setColor(colorSecondary);
			fillClippedRect(0, 132, SCREEN_WIDTH, 28);
			screenGraphics.setColor(16777215);
			screenGraphics.drawLine(0, 19, SCREEN_WIDTH, 19);
			drawIcon();
			if (gameMode == 0) {
				hudSprite.drawFrame(screenGraphics, 25, 96, 10, 0);
			}
			hudSprite.drawFrame(screenGraphics, 24, 111, 1, 0);
			hudSprite.drawFrame(screenGraphics, 15 + totalLaps, 122, 10, 0);
			raceSprites[9].drawFrame(screenGraphics, 0, 5, 1, 0);
			// 328184 is 0x501F8, which sets the 8, 0x10, 0x20 and 0x10000 bits tested below, so
			// every HUD part is queued after a full repaint.
			dirtyFlags = 328184;
			if (gameMode == 3) {
				dirtyFlags |= 0x20;
			}
		}
		if (gameMode == 1) {
			fonts[0].setPalette(3);
			drawTime(raceStats[20], 0, 100, 2, 24, colorPrimary);
			fonts[0].setPalette(2);
			drawTime(timeLimit, 0, 100, 11, 24, colorPrimary);
		}
		if (gameMode == 2) {
			fonts[0].setPalette(3);
			drawTime(bankedDriveTime + raceStats[19], 0, 100, 2, 24, colorPrimary);
			fonts[0].setPalette(2);
			drawTime(targetTime, 0, 100, 11, 24, colorPrimary);
		}
		if (dirtyFlags != 0) {
			screenGraphics.setColor(colorPrimary);
			// Mask 0x44 passes when frameCounter % 6 is 2 or on a full repaint; the dirty bit is
			// cleared only once drawn, so the update waits for its frame.
			if ((dirtyFlags & 8) != 0 && (flags & 0x44) != 0) {
				fillClippedRect(111, 10, 6, 7);
				// The lap is clamped to 1..totalLaps before choosing the frame, so lap 0 shows frame
				// 16 and lap 3 with totalLaps 5 shows frame 18.
				hudSprite.drawFrame(screenGraphics, 16 + Math.min(Math.max(mainTrack.lap, 1), totalLaps) - 1,
						111, 10, 0);
				dirtyFlags &= ~8;
			}
			if (gameMode == 0 && (dirtyFlags & 0x10) != 0 && (flags & 0x48) != 0) {
				fillClippedRect(81, 2, 14, 15);
				hudSprite.drawFrame(screenGraphics, 7 + racePlace, 81, 2, 0);
				dirtyFlags &= ~0x10;
			} else if (gameMode == 3 && categoryType == 6) {
				fonts[0].setPalette(3);
				fillClippedRect(85, 2, 20, 7);
				drawText("" + sameSideGates + " / " + goalCount, 85, 2, 20);
			} else if (gameMode == 3 && categoryType == 7) {
				fonts[0].setPalette(3);
				fillClippedRect(85, 2, 20, 7);
				drawText("" + otherSideGates + " / " + goalCount, 85, 2, 20);
			}
			if (gameMode == 0 && (dirtyFlags & 0x20) != 0 && (flags & 0x48) != 0) {
				fillClippedRect(101, 10, 6, 7);
				hudSprite.drawFrame(screenGraphics, 16 + otherCarCount, 101, 10, 0);
				dirtyFlags &= ~0x20;
			}
		}
		if ((dirtyFlags & 0x10000) != 0 && (flags & 0x60) != 0) {
			screenGraphics.setColor(16348437);
			fillClippedRect(84, 140, 36, 9);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(84, 140, 36, 9);
			fonts[0].setPalette(0);
			int value;
			int fill;
			if ((value = mainTrack.velocity) == 0)
				fill = 0;
			else {
				int frag;
				if (metricUnits)
					frag = value * 36 / 10 >> 12;
				else
					frag = value * 22 / 10 >> 12;
				fill = frag;
			}
			drawNumber(fill, -1, 0, 0, 100, 141, 24);
			drawLocalizedText(metricUnits ? 30 : 31, 100, 141, 20);
			dirtyFlags &= ~0x10000;
		}
		hudSprite.drawFrame(screenGraphics, 0, 3, 10, 0);
		int progress;
		// gaugeLevel is per mille: 500 gives progress 21, a stripe from x 29 that is 21 wide, so
		// it shrinks from the left to zero width at 1000.
		drawStripe((progress = 42 * gaugeLevel / 1000) + 8, 11, 42 - progress, 4, gaugeColors[0]);
		if (messageBoxTimer > 0) {
			// Counts down by timeStep each paint, and the image shows while the timer stays
			// positive.
			messageBoxTimer -= timeStep;
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int offset = 0;
			screenGraphics.drawImage(messageBoxImage, 14, 37, 0);
		}
		if (hasMessage()) {
			// Blinks with a 512 ms period, shown for the first 256 ms of each.
			if ((elapsedMillis & 511L) <= 255L) {
				fontArray[0].setPalette(2);
				drawLocalizedText(25, 64, 130, 33);
			}
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, TEXT_BAR_HEIGHT);
			screenGraphics.setColor(16711680);
			fillClippedRect(0, 0, SCREEN_WIDTH, TEXT_BAR_HEIGHT);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(0, 0, SCREEN_WIDTH - 1, TEXT_BAR_HEIGHT - 1);
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, 23);
			Sprite widget = fontArray[0];
			// Scrolls by whole lines; the 23-pixel clip keeps text inside the 26-pixel bar and its
			// border.
			int textY = 4 - messageScroll * (widget.getLineHeight() + widget.getLineGap());
			widget.setPalette(0);
			widget.drawText(frameGraphics, messageText, 3, textY, 20);
		}
	}

	private static int drawDialog(int lines, int color, int extra, int leftLabelId) {
		// Fifteen pixels per line plus a footer row and 4 of padding; 2 lines give height 49 and
		// top 55. The line at top + height - 15 separates the footer.
		int height = 15 * (lines + 1) + 4;
		int top = (SCREEN_HEIGHT - height) / 2;
		screenGraphics.setColor(color);
		fillClippedRect(3, top, 122, height);
		screenGraphics.setColor(16777215);
		screenGraphics.drawRect(3, top, 121, height - 1);
		screenGraphics.drawLine(3, top + height - 15, 124, top + height - 15);
		drawLocalizedText(16, 116, top + height - 7, 10);
		// A negative leftLabelId leaves the left footer label out.
		if (leftLabelId >= 0) {
			drawLocalizedText(leftLabelId, 12, top + height - 7, 6);
		}
		return top;
	}

	private static void fillStripes(int color) {
		screenGraphics.setColor(color);
		// Fills every other row, leaving odd rows untouched.
		for (int y = 0; y < SCREEN_HEIGHT; y += 2) {
			screenGraphics.fillRect(0, y, SCREEN_WIDTH, 1);
		}
	}

	private static void advanceTimer() {
		animTimer += 256;
	}

	private static void setMessage(String text) {
		// messageLineCount holds the line count of the text wrapped to 119 pixels; scrolling restarts
		// at the first line.
		messageLineCount = Sprite.countLines(messageText = fontArray[0].wrapText(text, 119));
		messageScroll = 0;
	}

	private static boolean hasMessage() {
		if (messageText != null) {
			return true;
		}
		return false;
	}

    private static void update(int i) {
        raceUpdated = true;
        mainTrack.justHit = false;
        mainTrack.update(i);
        mainTrack.handleStep(i);
        if(hasRival) {
            auxTrack.move(i);
            auxTrack.handleStep(i);
        }
        // Reset the main track after both tracks have stepped. The other tracks are reactivated
        // only while the main track is unfinished.
        mainTrack.clampToRoad();
        if(!mainTrack.finished) {
            for(int j = 0; j < tracks.length; j++) {
                if(tracks[j].active) {
                    tracks[j].updateOtherCars();
                }
            }

            if(hasRival && auxTrack.active) {
                auxTrack.clampToRoad();
                auxTrack.updateOtherCars();
            }
        }
        if(hasRival) {
            if(gameMode == 4 && !gameOver) {
                if(auxTrack.active) {
                    racePlace = 0;
                    if(auxTrack.distanceTo(mainTrack) > 0) {
                        racePlace++;
                    }
                } else {
                    racePlace = 1;
                }
            } else
            if(!gameOver) {
                if(gameMode == 0 || gameMode == 3) {
                    // Take the other car's base value, plus one when the active, unfinished second track
                    // is ahead of the main track.
                    racePlace = Track.otherCars[auxTrack.otherCar][2];
                    if(auxTrack.active && !auxTrack.finished && auxTrack.distanceTo(mainTrack) > 0) {
                        racePlace++;
                    }
                } else if(gameMode != 1) {
                    if(gameMode == 2) {
                        int l = bankedDriveTime + raceStats[19];
                        // Scan from the highest threshold down. The first one exceeded sets the
                        // choice, so exceeding the last threshold gives 0. If none is exceeded,
                        // racePlace keeps its previous value.
                        for(int j1 = thresholds.length - 1; j1 >= 0; j1--) {
                            if(l > thresholds[j1]) {
                                racePlace = (thresholds.length - 1) - j1;
                                break;
                            }
                        }

                    }
                } else {
                    int j1 = 0;
                    int i2 = raceStats[20];
                    if(i2 >= thresholds[0]) {
                        // Mode 1 only switches between 0 and thresholds.length.
                        racePlace = thresholds.length;
                    } else {
                        racePlace = 0;
                    }
                }
            }
        } else {
            racePlace = 0;
        }
        // Set dirty bit 0x10 only when racePlace changes, not on every update.
        if (lastPlace != racePlace) {
            dirtyFlags |= 0x10;
            lastPlace = racePlace;
        }
        
        centerY = 65 + (originY >> 1);
        int j1 = cameraSway;
        // Ease cameraSway toward -tilt>>4 in 12-bit fixed point, with weight clamp(i, 0, 4096)/4096.
        // Example: i = 1024, cameraSway 0, target 100 gives 0 + 1024*100>>12 = 25. A step of 4096 or
        // more lands on the target.
        j1 += Math.min(Math.max(i, 0), 4096) * ((-mainTrack.tilt >> 4) - j1) >> 12;
        // Clamp cameraSway to the range -150..150.
        if(Math.abs(j1) > 150) {
            j1 = (j1 >= 0 ? 1 : -1) * 150;
        }
        cameraSway = j1;
        // The height eases with five times the step, so any step of 820 or more (820*5 > 4096)
        // jumps straight to targetHeight.
        heightOffset += Math.min(Math.max(i * 5, 0), 4096) * (mainTrack.targetHeight - heightOffset) >> 12;
        cameraSegment = mainTrack.position;
        // A negative subPosition offset wraps by 1024 into the previous segment, and cameraSegment wraps from
        // -1 to segmentCount - 1.
        if((cameraSubPosition = mainTrack.subPosition - (640 + cameraPullback)) < 0) {
            cameraSubPosition += 1024;
            if(--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            baseAngle = -(segmentCurves[mainTrack.position] * mainTrack.subPosition) >> 10;
            cameraSideX = mainTrack.lateralPos;
            int k1 = baseAngle;
            k1 = FixedMath.cos(512 - k1) << 10 >> 12;
            cameraSideX -= k1;
            k1 = FixedMath.cos(512 - (baseAngle + segmentCurves[mainTrack.position]));
            cameraSideX -= k1 * mainTrack.subPosition >> 12;
        } else {
            baseAngle = segmentCurves[mainTrack.position] * (1024 - mainTrack.subPosition) >> 10;
            int l1 = baseAngle;
            l1 = FixedMath.cos(512 - l1);
            cameraSideX = mainTrack.lateralPos - (l1 * mainTrack.subPosition >> 12);
        }
        cameraSideX += cameraSway;
        int k1 = cameraAngle;
        // The camera angle eases at three times the step, toward the angle of the segment chosen
        // above, which may be the previous one.
        k1 += Math.min(Math.max(i * 3, 0), 4096) * (segmentPitches[cameraSegment] - k1) >> 12;
        cameraAngle = k1;
        // skyScrollDivisor divides here and below, so it must be nonzero.
        k1 = (skyHeadingBase + (segmentCurves[mainTrack.position] * mainTrack.subPosition >> 10) << 5) / skyScrollDivisor;
        // Map the low 11 bits (0..2047) of k1 onto 0..127. Example: k1 & 0x7ff = 1024 gives
        // 128*1024>>11 = 64.
        skyScrollX = 128 * (k1 & 0x7ff) >> 11;
        k1 = skyPitchBase + (segmentPitches[mainTrack.position] * mainTrack.subPosition >> 10);
        int l2 = cameraAngle;
        l2 = ((FixedMath.cos(512 - l2) << 11) / skyScrollDivisor >> 12) + originY;
        skyY = skyBaseY + k1 / skyScrollDivisor + l2;
        // Keep skyY at 21 or more.
        if(skyY <= 20) {
            skyY = 21;
        }
        // the second track joins once the main track comes close to it
        if (gameMode == 4 && !auxTrack.active && Math.abs(mainTrack.distanceTo(auxTrack) >> 10) < 80) {
            auxTrack.active = true;
            // Copy coarseVelocity so that the joining track and the main track share the same start.
            auxTrack.coarseVelocity = mainTrack.coarseVelocity;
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
                    showMessage(ResourceReader.getText(33), 4000);
                }
                if(flag1) {
                    score++;
                }
                break;

            case 4:
                // A row holds (value, start, end) triples. Show the value when the position
                // reaches the start of the current triple, unless the value is -1.
                if(scheduleIndex != -1 && j2 == goalTable[goalRow][scheduleIndex + 1] && goalTable[goalRow][scheduleIndex] != -1) {
                    showMessage(format(ResourceReader.getText(34), new String[] {
                        (new StringBuffer()).append("").append(goalTable[goalRow][scheduleIndex]).toString()
                    }), 4000);
                }
                // move on to the next (value, start, end) triple of the row
                if(scheduleIndex != -1 && j2 > goalTable[goalRow][scheduleIndex + 2]) {
                    // When no triple follows, -1 in scheduleIndex and the range ends the schedule.
                    if(scheduleIndex + 3 < goalTable[goalRow].length) {
                        scheduleIndex += 3;
                        if(goalTable[goalRow][scheduleIndex] != -1) {
                            trapSpeed = kmhToCoarseVelocity(goalTable[goalRow][scheduleIndex]);
                            animTimer = 0;
                        } else {
                            trapSpeed = -1;
                        }
                        rangeLow = goalTable[goalRow][scheduleIndex + 1];
                        rangeHigh = goalTable[goalRow][scheduleIndex + 2];
                    } else {
                        scheduleIndex = -1;
                        rangeLow = -1;
                        rangeHigh = -1;
                    }
                }
                if(j2 >= rangeLow && j2 < rangeHigh && goalTable[goalRow][scheduleIndex] != -1 && mainTrack.coarseVelocity >= trapSpeed) {
                    score++;
                    // Hits are counted per triple, and scheduleIndex/3 is the triple number.
                    trapPasses[scheduleIndex / 3]++;
                    showMessage(ResourceReader.getText(32), 4000);
                    advanceTimer();
                    // Clearing the range makes each triple score at most once.
                    rangeLow = -1;
                    rangeHigh = -1;
                }
                break;

            case 6:
                if(scheduleIndex != -1 && eventIndex != -1) {
                    int k2 = gateSegments[eventIndex];
                    int l4 = gateSides[eventIndex];
                    if(k2 == j2 && l4 == 1) {
                        showMessage(ResourceReader.getText(35), 4000);
                        advanceTimer();
                        // gateResults per event: 0 is untouched, 1 is credited and 2 is rejected.
                        // Crediting happens only from 0, so repeats don't score again.
                        if(gateResults[eventIndex] == 0) {
                            sameSideGates++;
                            score++;
                        }
                        gateResults[eventIndex] = 1;
                    } else
                    if(k2 == j2 && l4 == 0) {
                        showMessage(ResourceReader.getText(36), 4000);
                        // A reject removes an earlier credit, and otherSideGates grows only the first
                        // time an event is rejected.
                        if(gateResults[eventIndex] == 1) {
                            sameSideGates--;
                            score--;
                        }
                        if(gateResults[eventIndex] != 2) {
                            otherSideGates++;
                        }
                        gateResults[eventIndex] = 2;
                    }
                    // Once the goal is met, scheduleIndex -1 stops any further event handling.
                    if(sameSideGates == goalCount) {
                        scheduleIndex = -1;
                    }
                }
                break;

            case 7:
                if(scheduleIndex != -1 && eventIndex != -1) {
                    int k2 = gateSegments[eventIndex];
                    int l4 = gateSides[eventIndex];
                    if(k2 == j2 && l4 == 0) {
                        showMessage(ResourceReader.getText(37), 4000);
                        advanceTimer();
                        // This case mirrors case 6, with the directions and the counters swapped.
                        if(gateResults[eventIndex] == 0) {
                            otherSideGates++;
                            score++;
                        }
                        gateResults[eventIndex] = 1;
                    } else
                    if(k2 == j2 && l4 == 1) {
                        showMessage(ResourceReader.getText(38), 4000);
                        if(gateResults[eventIndex] == 1) {
                            otherSideGates--;
                            score--;
                        }
                        if(gateResults[eventIndex] != 2) {
                            sameSideGates++;
                        }
                        gateResults[eventIndex] = 2;
                    }
                    if(otherSideGates == goalCount) {
                        scheduleIndex = -1;
                    }
                }
                break;

            default:
                break;
            }
            if(mainTrack.phase > 1) {
                raceWon = goalReached();
                if(!quickRace) {
                    gameOver = true;
                }
            }
        }
        // gaugeLevel rises 3 per update and reaches the 1000 cap after 334 updates.
        gaugeLevel += 3;
        if(gaugeLevel >= 1000) {
            // At the cap speeds[1] becomes 120% of speeds[2]. Example: 50 gives 60.
            mainTrack.speeds[1] = 120 * mainTrack.speeds[2] / 100;
            gaugeLevel = 1000;
            if(gameMode != 2 && gameMode != 1 && !Track.gaugeFull) {
                Track.gaugeFull = true;
                startFullGauge();
                return;
            }
        } else {
            if(gaugeLevel < 0) {
                gaugeLevel = 0;
            }
            mainTrack.speeds[1] = mainTrack.speeds[2];
            // Below the cap, any full-gauge phase is ended, outside modes 1 and 2.
            if(gameMode != 2 && gameMode != 1 && Track.gaugeFull) {
                Track.endFullGauge();
            }
        }
    }

    /**
     * Starts the full-gauge phase: the camera falls back behind the car, and screen 43 closes the gap
     * again over about a second.
     */
    private static void startFullGauge() {
        cameraPullback = 200;
    }

    /**
     * Projects eight road slices ahead of the camera and then draws the scene. The order is sky,
     * road, walls and verges from near to far, then decorations and cars from far to near,
     * then weather particles. Per-slice results go into shared arrays that later steps read by
     * row.
     */
    private static void renderFrame() {
        int nextX = 0;
        int nextDepth = 0;
        int nextY = 0;
        int segment = cameraSegment;
        int curAngle = baseAngle;
        int pitch = segmentPitches[segment] - cameraAngle;
        int worldX = -cameraSideX;
        int worldDepth = -cameraSubPosition;
        int baseY = -cameraHeight;
        // Height of the camera's track above its segment start: segmentOffset scaled by the 12-bit
        // fixed-point sine of the pitch.
        int rise = mainTrack.subPosition * FixedMath.cos(512 - (segmentPitches[mainTrack.position] - cameraAngle)) >> 12;
        if (mainTrack.position != cameraSegment) {
            // If the camera's track is not on the first drawn segment, one more full segment is
            // added. 1 << 10 matches the 1024 units a slice advances when its step is 4096.
            rise += FixedMath.cos(512 - (segmentPitches[cameraSegment] - cameraAngle)) << 10 >> 12;
        }
        int worldY = baseY - (rise + heightOffset);
        int roadWidth = roadHalfWidth << 1;
        int slice;
        // Project the eight road slices ahead of the camera
        for (slice = 0; slice < 8; slice++) {
            // The car count of each slice starts at zero every frame. The draw loop at the
            // end reads it as the number of sprites to draw.
            sliceCarCounts[slice] = 0;
            sliceRacerCounts[slice] = 0;
            int stepX = -FixedMath.cos(512 - curAngle);
            // These arrays keep each slice's segment, start point and step, so decorations and
            // particles can re-project against any slice later.
            sliceHeading[slice] = curAngle;
            int stepDepth = FixedMath.cos(curAngle) * FixedMath.cos(pitch) >> 12;
            int stepY = FixedMath.cos(512 - pitch);
            sliceSegments[slice] = segment;
            sliceWorldX[slice] = worldX;
            sliceDepth[slice] = worldDepth;
            sliceWorldY[slice] = worldY;
            sliceStepX[slice] = stepX;
            sliceStepDepth[slice] = stepDepth;
            sliceStepY[slice] = stepY;
            int leftX = worldX - roadHalfWidth;
            int startDepth = worldDepth;
            int startY = worldY;
            // Steps are 12-bit fixed point, and << 10 >> 12 divides by four. A step of 4096
            // advances 1024 world units.
            worldX += stepX << 10 >> 12;
            worldDepth += stepDepth << 10 >> 12;
            worldY += stepY << 10 >> 12;
            nextX = worldX - roadHalfWidth;
            nextDepth = worldDepth;
            nextY = worldY;
            // A width of 0 marks a slice that was not projected; the road loop skips those rows.
            sliceScreenWidth[slice] = 0;
            sliceScale[slice] = 0;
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
                int scale = (focalLength << 12) / startDepth;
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
                    projX += (excess >> 1) + excess * cameraSideX / (roadHalfWidth << 1);
                    projWidth = 800;
                }
                sliceScreenX[slice] = projX;
                sliceScreenY[slice] = evenY;
                sliceScreenWidth[slice] = projWidth;
                sliceScale[slice] = scale;
            }
            segment++;
            // The segment buffer is a ring of segmentCount entries.
            if (segment >= segmentCount) {
                segment = 0;
            }
            // The heading turns by the curve of each new segment, and the pitch is taken relative
            // to the camera.
            curAngle += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraAngle;
        }
        // Slot 8 receives the far end of the last slice, so every per-slice array needs nine
        // entries. A zero depth would divide by zero, so in that case the width is set to 0 to
        // mark the slot unprojected.
        if (nextDepth != 0) {
            int scale = (focalLength << 12) / nextDepth;
            int projY = centerY - (nextY * scale >> 12);
            int projX = 64 + (nextX * scale >> 12);
            int projWidth = roadWidth * scale >> 12;
            int evenY = projY + 1 & ~1;
            sliceWorldX[slice] = worldX;
            sliceDepth[slice] = worldDepth;
            sliceWorldY[slice] = worldY;
            if (projWidth < -150) {
                projX += projWidth - -150 >> 1;
                projWidth = -150;
            }
            sliceScreenX[slice] = projX;
            sliceScreenY[slice] = evenY;
            sliceScreenWidth[slice] = projWidth;
            sliceScale[slice] = scale;
        } else {
            sliceScreenWidth[slice] = 0;
        }
        // Sky band above the horizon
        if (sliceSpanWidth[8] > 0 || repaintNeeded) {
            int height = skyImage.getHeight();
            int skyBottom;
            // The sky image is cut off at the road top recorded last frame.
            if ((skyBottom = skyY + height) > clipBottom) {
                height = clipBottom - skyY;
                skyBottom = clipBottom;
            }
            // The band between y 20 and the sky line is filled with colorPrimary.
            if (skyY > 20) {
                screenGraphics.setColor(colorPrimary);
                screenGraphics.fillRect(0, 20, 128, Math.min(skyY, clipBottom) - 20);
            }
            screenGraphics.setColor(colorShadow);
            if (height > 0) {
                screenGraphics.setClip(0, skyY, 128, height);
                // Anchor 20 is TOP | LEFT. A second copy 128 pixels to the left covers the wrap
                // when the sky scrolls.
                screenGraphics.drawImage(skyImage, skyScrollX, skyY, 20);
                screenGraphics.drawImage(skyImage, skyScrollX - 128, skyY, 20);
                // Restores the play-area clip for the drawing that follows.
                screenGraphics.setClip(0, 20, 128, 112);
            }
            if (skyBottom < clipBottom) {
                screenGraphics.setColor(colorHorizon);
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
        int drawSegment = cameraSegment;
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
            if (sliceScreenWidth[row] == 0) {
                // Skipped slices still advance drawSegment so it stays in step with the row.
                drawSegment++;
                if (drawSegment >= segmentCount) {
                    drawSegment = 0;
                }
            } else {
                // Starting clip span for this row. The walls below may narrow it.
                sliceTopY[row] = topY;
                sliceSpanLeft[row] = spanLeft;
                sliceSpanWidth[row] = spanWidth;
                int nearX = sliceScreenX[row];
                int nearY = sliceScreenY[row];
                int nearWidth = sliceScreenWidth[row];
                int farX = sliceScreenX[row + 1];
                int farY = sliceScreenY[row + 1];
                int farWidth = sliceScreenWidth[row + 1];
                // Bits 2–3 and 4–5 of laneClosures give how many lanes are removed on the left and
                // on the right.
                int leftLanes = laneClosures[drawSegment] >> 2 & 3;
                int rightLanes = laneClosures[drawSegment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    // The road is split into laneCount lanes. Width 120 with 4 lanes, one removed
                    // per side, gives x + 30 and width 60.
                    int nearLane = nearWidth / laneCount;
                    int farLane = farWidth / laneCount;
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
                // Top two bits of segmentSides: 0x80 draws walls and 0x40 draws verges. Bits 0–1
                // choose the sides, the low nibble is the verge type, and 0x20 ends the edge run.
                byte segmentType = segmentSides[drawSegment];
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
                        int wallColor = (drawSegment & 1) == 0 ? colorWallEven : colorWallOdd;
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
                                    sliceSpanWidth[row] += sliceSpanLeft[row] - wallRight;
                                    sliceSpanLeft[row] = wallRight;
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
                                    sliceSpanWidth[row] = wallLeft - sliceSpanLeft[row];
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
                        sliceTopY[row] = topY;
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
                        if (scanY >= farY && sliceSpanWidth[row] > 0) {
                            int groundColor = (drawSegment & 1) == 0 ? colorGroundEven : colorGroundOdd;
                            if ((segmentType & 0xc0) == 64) {
                                int sideType = segmentType & 0xf;
                                int sideColor = bandColors[sideType][drawSegment & 1];
                                int sideWidth = bandWidths[sideType];
                                int farScale = sliceScale[row + 1];
                                if (edgeStarted == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte sideFlags = bandFlags[sideType];
                                    int nearSide = sideWidth * sliceScale[row] >> 12;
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
                                                fillTriangle(nearEdge, nearEdgeY, farEdge, top, cornerX, cornerY);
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
                                                fillTriangle(nearEdge, nearEdgeY, farEdge, top, cornerX, cornerY);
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
                            if (leftLanes + rightLanes < laneCount) {
                                while (scanY >= farY) {
                                    int lineWidth = rowWidth >> 16;
                                    int lineX = rowX >> 16;
                                    int leftSkip = lineWidth / laneCount * leftLanes;
                                    int drawX = lineX + leftSkip;
                                    int drawWidth = lineWidth - (leftSkip + lineWidth / laneCount * rightLanes);
                                    // The line is clipped to the open span of this row.
                                    int clipOver = drawX - sliceSpanLeft[row];
                                    int laneStartX = drawX;
                                    if (clipOver < 0) {
                                        drawWidth += clipOver;
                                        drawX = sliceSpanLeft[row];
                                    }
                                    int rightOver;
                                    if ((rightOver = sliceSpanLeft[row] + sliceSpanWidth[row] - (drawX + drawWidth)) < 0) {
                                        drawWidth += rightOver;
                                    }
                                    int roadColor = colorRoad;
                                    int markColor = colorLaneMark;
                                    int wideThreshold = sceneParams[6];
                                    int narrowThreshold = sceneParams[5];
                                    // Wide lines are blended toward colorBorder, reaching full
                                    // blend at width 800. Narrow lines blend toward
                                    // colorHorizon, reaching full blend at -150. With a
                                    // threshold of 400, width 600 gives a blend of 128 out of 256.
                                    if (lineWidth >= wideThreshold) {
                                        int blend = (lineWidth - wideThreshold << 8) / (800 - wideThreshold);
                                        roadColor = blendColor(colorBorder, roadColor, blend);
                                        markColor = blendColor(colorBorder, markColor, blend);
                                    } else if (lineWidth <= narrowThreshold) {
                                        int blend = (narrowThreshold - lineWidth << 8) / (narrowThreshold - -150);
                                        roadColor = blendColor(colorHorizon, roadColor, blend);
                                        markColor = blendColor(colorHorizon, markColor, blend);
                                    }
                                    screenGraphics.setColor(roadColor);
                                    fillClippedRect(drawX, scanY, drawWidth, 2);
                                    int roadLanes = laneCount - leftLanes - rightLanes;
                                    // Lane marks appear only on odd segments, which makes them
                                    // dashed.
                                    if (sliceSegments[row] % 2 == 1 && roadLanes > 1) {
                                        screenGraphics.setColor(markColor);
                                        int laneWidth;
                                        int markWidth;
                                        // A mark is a tenth of a lane wide, and at least 1 pixel.
                                        // A lane of 25 gives 2.
                                        if ((markWidth = (laneWidth = lineWidth / laneCount) / 10) < 1) {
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
                if (drawSegment >= segmentCount) {
                    drawSegment = 0;
                }
                // Flag 0x20 ends the edge run after this segment.
                if ((segmentType & 0x20) != 0) {
                    edgeStarted = 0;
                }
            }
        }
        // The span still open after all rows is read by the next frame's sky step.
        sliceSpanLeft[8] = spanLeft;
        sliceSpanWidth[8] = spanWidth;
        for (int t = 0; t < tracks.length; t++) {
            addToSlice(tracks[t]);
        }
        if (hasRival && auxTrack.slot >= 0) {
            addToSlice(auxTrack);
        }
        // The main track is updated last.
        addToSlice(mainTrack);
        // Roadside decorations, drawn back to front
        for (int row = 7; row >= 0; row--) {
            int rowSegment = sliceSegments[row];
            int rowX = sliceWorldX[row];
            int rowDepth = sliceDepth[row];
            int rowY = sliceWorldY[row];
            int rowScale = sliceScale[row];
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
                int bannerRight = (bannerLeft = sliceScreenX[row]) + sliceScreenWidth[row];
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
            if ((decoration = segmentDecorations[rowSegment]) != 0 && rowDepth > 500) {
                // Shape made of colour, rectangle, triangle and line commands
                if ((decoration & 0xf000) == 12288 && row != 0 && row < 15) {
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int shape = decoration & 0x7ff;
                    int shapeColor = 0;
                    for (int part = 0; part < shapeSizes[shape]; part++) {
                        short[] command;
                        if ((command = shapeCommands[shape][part])[0] == 0) {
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
                                int scaleA = sliceScale[rowA];
                                int scaleB = sliceScale[rowB];
                                int scaleC = sliceScale[rowC];
                                // A scale of 0 marks a slice that was not projected.
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (command[2] & 0x1fff) + sliceWorldY[rowA];
                                    int yB = (command[4] & 0x1fff) + sliceWorldY[rowB];
                                    int yC = (command[6] & 0x1fff) + sliceWorldY[rowC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -command[1] + sliceWorldX[rowA];
                                        xB = -command[3] + sliceWorldX[rowB];
                                        xC = -command[5] + sliceWorldX[rowC];
                                    } else {
                                        xA = command[1] + sliceWorldX[rowA];
                                        xB = command[3] + sliceWorldX[rowB];
                                        xC = command[5] + sliceWorldX[rowC];
                                    }
                                    int screenXA = 64 + (xA * scaleA >> 12);
                                    int screenXB = 64 + (xB * scaleB >> 12);
                                    int screenXC = 64 + (xC * scaleC >> 12);
                                    int screenYA = centerY - (yA * scaleA >> 12);
                                    int screenYB = centerY - (yB * scaleB >> 12);
                                    int screenYC = centerY - (yC * scaleC >> 12);
                                    screenGraphics.setColor(shapeColor);
                                    fillTriangle(screenXA, screenYA, screenXB, screenYB, screenXC, screenYC);
                                }
                            }
                        } else if (command[0] == 3) {
                            int rowA = row + (command[2] >> 14);
                            int rowB = row + (command[4] >> 14);
                            // A line may reach slot 8, the far end of the last slice. A triangle
                            // needs all three of its slices below 8.
                            if (rowA <= 8 && rowB <= 8) {
                                int scaleA = sliceScale[rowA];
                                int scaleB = sliceScale[rowB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (command[2] & 0x1fff) + sliceWorldY[rowA];
                                    int yB = (command[4] & 0x1fff) + sliceWorldY[rowB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -command[1] + sliceWorldX[rowA];
                                        xB = -command[3] + sliceWorldX[rowB];
                                    } else {
                                        xA = command[1] + sliceWorldX[rowA];
                                        xB = command[3] + sliceWorldX[rowB];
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
                roadsideBlock: if ((decoration & 0xf000) == 8192) {
                    // Blocks read the next slice, so only rows 0 to 6 draw them.
                    if (row >= 7) {
                        break roadsideBlock;
                    }
                    int mirrored = (decoration & 0x800) != 0 ? 1 : 0;
                    int box = decoration & 0x7ff;
                    int innerOffset = roadHalfWidth + boxGap;
                    short boxWidth = boxWidths[box];
                    if (mirrored != 0) {
                        // Mirroring negates the offset and subtracts the width, so the block still
                        // runs from inner to outer.
                        innerOffset = -innerOffset - boxWidth;
                    }
                    int outerOffset = innerOffset + boxWidth;
                    int nearLeft = 64 + ((rowX + innerOffset) * rowScale >> 12);
                    int nearRight = 64 + ((rowX + outerOffset) * rowScale >> 12);
                    int nearTop = centerY - ((rowY + boxHeights[box]) * rowScale >> 12);
                    int nearBottom = centerY - (rowY * rowScale >> 12);
                    int farScale = sliceScale[row + 1];
                    int farWorldY = sliceWorldY[row + 1];
                    int farTop = centerY - ((farWorldY + boxHeights[box]) * farScale >> 12);
                    int farBottom = centerY - (farWorldY * farScale >> 12);
                    int wallColor = boxColors[box];
                    screenGraphics.setColor(wallColor);
                    fillClippedRect(nearLeft, nearTop, nearRight - nearLeft, nearBottom - nearTop);
                    int farRight = 64 + ((sliceWorldX[row + 1] + outerOffset) * farScale >> 12);
                    int farLeft = 64 + ((sliceWorldX[row + 1] + innerOffset) * farScale >> 12);
                    // Only one side face is drawn. If the far right edge extends past the near
                    // right edge, the right face is drawn lightened toward white. Otherwise the
                    // left face is drawn darkened toward black. Each face is made of two
                    // triangles.
                    if (farRight > nearRight) {
                        int sideColor = blendColor(boxColors[box], 16777215, litFaceWeight);
                        if (fog != 0) {
                            sideColor = blendColor(colorFog, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        fillTriangle(nearRight, nearTop, farRight, farTop, nearRight, nearBottom);
                        fillTriangle(farRight, farTop, nearRight, nearBottom, farRight, farBottom);
                    } else {
                        int sideColor = blendColor(boxColors[box], 0, shadedFaceWeight);
                        if (fog != 0) {
                            sideColor = blendColor(colorFog, sideColor, fog);
                        }
                        screenGraphics.setColor(sideColor);
                        fillTriangle(farLeft, farTop, nearLeft, nearTop, farLeft, farBottom);
                        fillTriangle(nearLeft, nearTop, farLeft, farBottom, nearLeft, nearBottom);
                    }
                }
                // Scaled sprite beside the road
                if ((decoration & 0xf000) == 4096) {
                    int facingLeft = (decoration & 0x800) == 0 ? 1 : 0;
                    int item = decoration & 0x7ff;
                    short itemX = objectX[item];
                    int kind = objectKinds[item] & 0xff;
                    int worldItemX = itemX + rowX;
                    int worldItemY = itemElevations[kind] + rowY;
                    // Sprite scale is (640 + cameraPullback) / depth, capped at 4096 (1.0). With cameraPullback 0
                    // and depth 1280 the scale is 2048.
                    drawSprite(kind + 6, Math.min(4096, (640 + cameraPullback << 12) / rowDepth), 64 + (worldItemX * rowScale >> 12),
                            centerY - (worldItemY * rowScale >> 12), facingLeft != 0 ? 1 : 0);
                }
            }
            if (row <= 12) {
                Track[] cars = sliceCars[row];
                short count = sliceCarCounts[row];
                for (int n = 0; n < count; n++) {
                    cars[n].draw();
                }
            }
        }
        // Weather particles for the current map cell
        int previousMode = weatherKind;
        byte cellRow = raceSetup[1];
        byte cellColumn = raceSetup[2];
        int[] points;
        int pointCount = (points = weatherChanges[cellRow][cellColumn]).length / 3;
        for (int entry = 0; entry < pointCount; entry++) {
            // Each entry in the cell's list is a triple of packed mode, start lap and start
            // segment. The entry whose start has been reached, while the next entry's start has
            // not, sets the mode.
            if ((mainTrack.lap > points[entry * 3 + 1] || mainTrack.lap == points[entry * 3 + 1]
                    && mainTrack.position >= points[entry * 3 + 2]) && (entry == pointCount - 1
                    || mainTrack.lap < points[3 * (entry + 1) + 1]
                    || mainTrack.lap == points[3 * (entry + 1) + 1] && mainTrack.position < points[3 * (entry + 1) + 2])) {
                // The low 8 bits of the packed value are the tier and the bits above them are the
                // mode.
                weatherDensity = (weatherKind = points[entry * 3]) & 0xff;
                weatherKind >>>= 8;
            }
        }
        if (weatherKind != 0) {
            // A change of mode reseeds all eight waves.
            if (previousMode != weatherKind && weatherKind != 0) {
                lastSegment = cameraSegment;
                prevSegment = cameraSegment;
                dropRotation = 0;
                for (int wave = 0; wave < 8; wave++) {
                    spawnBandDrops(wave);
                }
            }
            if (weatherDensity != 0) {
                setClipRegion(20, 112);
                // Each time the first drawn segment changes, the band-to-particle mapping rotates
                // by one and wave 7 is reseeded.
                if ((lastSegment = cameraSegment) != prevSegment) {
                    dropRotation = ++dropRotation % 8;
                    prevSegment = lastSegment;
                    spawnBandDrops(7);
                }
                // Drop size per band is 4, 4, 3, 3, 2, 2, 1, 1, so nearer bands get larger drops.
                int dropSize = 5;
                for (int band = 0; band < 8; band++) {
                    if (band % 2 == 0 && --dropSize <= 0) {
                        dropSize = 1;
                    }
                    setClipRegion(20, 112);
                    int bandY = sliceWorldY[band];
                    int bandScale = sliceScale[band];
                    int bandX = sliceScreenX[band];
                    // The three particles for a band start at ((band + dropRotation) * 8) %
                    // 21, so the particle arrays need at least 23 entries. For example, band 2
                    // with rotation 1 gives 24 % 21 = 3, which selects particles 3, 4 and 5.
                    int firstParticle = (band + dropRotation << 3) % 21;
                    for (int particleSlot = 0; particleSlot < 3; particleSlot++) {
                        int particle = firstParticle + particleSlot;
                        int px = 64 + (bandX + roadHalfWidth + dropX[particle] * bandScale >> 12);
                        if (dropY[particle] < 0 || px < 0 || px > 128) {
                            // Only the first weatherDensity * 3 / 4 slots of a band are respawned once
                            // their particle is spent or off screen. Tier 4 keeps 3 slots and tier
                            // 1 keeps none.
                            if (particleSlot >= weatherDensity * 3 / 4) {
                                continue;
                            }
                            spawnDrop(particle);
                            px = 64 + (bandX + roadHalfWidth + dropX[particle] * bandScale >> 12);
                        }
                        int py = centerY - ((bandY + dropY[particle] + heightOffset) * bandScale >> 12);
                        if (raceUpdated) {
                            // In mode 1, horizontal drift stops once the main track's speed is
                            // above 50.
                            if (weatherKind != 1 || mainTrack.speed <= 50) {
                                dropX[particle] += dropDriftX[particle] * 5;
                            }
                            dropY[particle] -= dropFallSpeed[particle] * 5;
                        }
                        // Points at the exact screen centre and points off screen are skipped.
                        if (px != 64 && py != centerY && px >= 0 && py >= 0 && px <= 128 && py <= 160) {
                            if (weatherKind == 2) {
                                screenGraphics.setColor(snowColors[dropShade[particle]]);
                                screenGraphics.fillRect(px, py, dropSize, dropSize);
                            } else if (weatherKind == 1) {
                                screenGraphics.setColor(rainColors[dropShade[particle]]);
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

    private static void addToSlice(Track track) {
        if (!track.active) {
            return;
        }
        int slice;
        // The lane is how many segments the track is ahead of sliceSegments[0], wrapped by segmentCount.
        // For example, segment 2, sliceSegments[0] 5 and segmentCount 40 give lane 37.
        if ((slice = track.position - sliceSegments[0]) < 0) {
            slice += segmentCount;
        }
        // Only lanes 0 to 7 are collected. Lane 7 counts only for tracks whose subPosition is
        // still below cameraSubPosition.
        if ((slice < 7 || slice == 7 && track.subPosition < cameraSubPosition) && track.isVisible(slice)) {
            int count = sliceCarCounts[slice];
            Track[] cars = sliceCars[slice];
            // Because the scan below uses >=, a new track goes after existing tracks with the same
            // subPosition, so equal positions keep their insertion order.
            int insertAt = 0;
            // When the lane's array is full, the track is left out of the sorted list, but the
            // type check below still runs.
            if (count < cars.length) {
                // keep the lane sorted by descending position
                while (insertAt < count && cars[insertAt].subPosition >= track.subPosition) {
                    ++insertAt;
                }
                // This moves the tail up one slot. count is a local copy, so sliceCarCounts[lane]
                // still grows by exactly one afterwards.
                while (count > insertAt) {
                    cars[count] = cars[count - 1];
                    --count;
                }
                cars[insertAt] = track;
                sliceCarCounts[slice]++;
            }
            if (track.type == 0 || track.type == 4) {
                sliceRacers[slice][sliceRacerCounts[slice]] = track;
                sliceRacerCounts[slice]++;
            }
        }
    }

    private static void resetRace() {
        weatherKind = 0;
        focalLength = 128;
        cameraHeight = 1080;
        originY = 0;
        raceWon = false;
        gameOver = false;
        resultCounted = false;
        gaugeLevel = 0;
        for (int i = 0; i < 2; ++i) {
            tracks[i].active = false;
        }
        if (hasRival) {
            auxTrack.active = false;
        }
        mainTrack.setPosition(0, segmentCount - 1, 1023, 0);
        mainTrack.hitTimer = 0;
        Track.activeCount = 1;
        mainTrack.active = true;
        Track.focusIndex = -1;
        baseAngle = 0;
        cameraAngle = 0;
        cameraSegment = mainTrack.position;
        cameraSubPosition = mainTrack.subPosition - 640;
        cameraSideX = mainTrack.lateralPos;
        cameraSway = 0;
        skyHeadingBase = 0;
        skyPitchBase = 0;
        // A segment is 1024 sub-units, so a negative offset borrows one segment. For example,
        // subPosition 300 gives -340, which becomes 684 one segment earlier, wrapping below 0 by
        // segmentCount.
        if (cameraSubPosition < 0) {
            cameraSubPosition += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        skyScrollX = 0;
        centerY = 65;
        quarterScale = scaleFactor / 4;
        introElapsed = 0;
        cameraSideX = mainTrack.lateralPos;
        if (hasRival) {
            Track.resetAux();
        }
        if (gameMode == 4) {
            racePlace = 1;
        } else if (gameMode == 1) {
            racePlace = 0;
        } else if (gameMode == 2) {
            racePlace = thresholds.length;
        } else {
            racePlace = otherCarCount;
        }
        finishElapsed = 0L;
        if (gameMode == 3) {
            totalLaps = 1;
        } else {
            totalLaps = 3;
        }
        for (int i = 0; i < raceStats.length; ++i) {
            raceStats[i] = 0;
        }
        bankedDriveTime = 0;
        // This overrides the totalLaps chosen above. The final values are 2 for mode 4, 1 for modes
        // 1 and 3, and 3 otherwise.
        if (gameMode == 4) {
            rivalHeadStart = 80;
            totalLaps = 2;
        } else if (gameMode == 1) {
            totalLaps = 1;
        }
        messageBoxTimer = 0;
        messageBoxStep = -1;
        // The flash image is created on the first reset only and reused afterwards.
        if (messageBoxImage == null) {
            messageBoxImage = Image.createImage(100, 18);
            messageBoxGraphics = messageBoxImage.getGraphics();
        }
        skyY = skyBaseY;
        skyScrollX = 0;
        Track.resetAll();
        fadeTimer = 0;
        fading = false;
        dirtyFlags = 0;
        // This must follow the racePlace selection above so both start equal.
        lastPlace = racePlace;
        maxValue = 1024;
        cameraPullback = 0;
        cameraBlendTime = 0;
        heightOffset = 0;
        Track.elapsedTicks = 0;
        Track.passedCount = 0;
        int i = 0;
        while (i < otherCarCount) {
            if (i < 3) {
                // The first three racers get 30/128 of baseSpeed and the rest get 20/128. For
                // example, baseSpeed 256 gives 60 or 40. Entry 0 starts equal to entry 1, and
                // entry 2 holds the racer's index.
                Track.otherCarSpeeds[i][1] = 30 * Track.trackSpeed >> 7;
            } else {
                Track.otherCarSpeeds[i][1] = 20 * Track.trackSpeed >> 7;
            }
            Track.otherCarSpeeds[i][0] = Track.otherCarSpeeds[i][1];
            Track.otherCarSpeeds[i][2] = i;
            ++i;
        }
        rangeLow = -1;
        rangeHigh = -1;
    }

    private static void resetMenuState(int ignored) {
        for (int i = 0; i < 10; i++) {
            menuSelection[i] = 0;
            menuChanged[i] = false;
        }
        menuDepth = 0;
        menuNode = 0;
        dirty = true;
    }

    private static void selectMenuItem(int step) {
        try {
            ResourceReader.stopAll();
            ResourceReader.playMusic(3);
        } catch (Exception exc) {
            // sound failures do not stop the menu
        }

        // Column step+3 of the current node holds the next node. -1 means go back one step
        // instead.
        int next = menuNodes[menuNode][step + 3];
        if (next == -1) {
            popMenu();
            return;
        } else {
            int action = menuNodes[next][0];
            // The current node is pushed before moving, so popMenu can return to it.
            history[menuDepth] = menuNode;

            if (action == 41) {
                quickRace = false;
                if (careerStage >= 3) {
                    // inboxRebuilt makes the stage advance below happen once. Later visits only switch
                    // to screen 36.
                    if (!inboxRebuilt) {
                        rebuildingInbox = true;
                        // calendarDay counts down first. When it is used up, calendarMonth steps down,
                        // wrapping from 0 to 11 while calendarYear drops by one, and the month that
                        // nextStage counts again is taken off monthsPlayed. calendarDay is then refilled
                        // from getAlignment(calendarMonth) - 1 and the step table is rebuilt.
                        if (careerStage > 4) {
                            if (calendarDay > 0) {
                                calendarDay--;
                            } else {
                                if (calendarMonth > 0) {
                                    calendarMonth--;
                                } else {
                                    calendarMonth = 11;
                                    calendarYear--;
                                }
                                monthsPlayed--;
                                calendarDay = daysInMonth(calendarMonth) - 1;
                                buildStepTable();
                            }
                        }
                        nextStage(lastRaceWon);
                        rebuildingInbox = false;
                        if (offerAccepted) {
                            // Slots are spaced 4 apart, so offerIndex 2 writes slot 8.
                            int slot = 8 / 2 * offerIndex;
                            messageData[slot] = 2;
                            unreadCount = 0;
                        }
                        inboxRebuilt = true;
                    }
                    setScreen(36);
                } else if (careerStage == 2) {
                    raceSetup[0] = 0;
                    prepareCareerRace();
                    resultWon = false;
                    setScreen(28);
                } else {
                    setScreen(41);
                }
            } else {
                setScreen(action);
            }

            // menuNode still holds the previous node while setScreen runs. It changes only
            // afterwards.
            menuNode = next;
            menuDepth++;
        }
    }

    private static void popMenu() {
        // At the root of the history this does nothing.
        if (menuDepth > 0) {
            menuDepth--;
            menuNode = history[menuDepth];
            dirty = true;
            setScreen(menuNodes[menuNode][0]);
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
                if (menuSelection[slot] == 0) {
                    if (wrap) {
                        menuSelection[slot] = count - 1;
                    }
                } else {
                    menuSelection[slot] = menuSelection[slot] - 1;
                }
                // The slot is marked changed even when the value was held at an end.
                menuChanged[slot] = true;
            }

            // If both keys are down in one frame, both steps apply and usually cancel out.
            if (keyStates[upKey] < 0) {
                if (menuSelection[slot] == count - 1) {
                    if (wrap) {
                        menuSelection[slot] = 0;
                    }
                } else {
                    menuSelection[slot] = menuSelection[slot] + 1;
                }
                menuChanged[slot] = true;
            }

            return false;
        }
    }

    private static void drawSoftKeys() {
        fonts[0].setPalette(0);
        drawSoftKey(menuNodes[menuNode][1], false);
        drawSoftKey(menuNodes[menuNode][2], true);
    }

    private static void drawSoftKey(int textId, boolean left) {
        // left false selects the right key: outline 0x80, frame 1, text at x 118. left true selects
        // the left one at x 11.
        int side = !left ? 0x1 : 0;
        int outline = side != 0 ? 0x80 : 0x0;

        // A textId of 10 draws nothing for that side.
        if (textId == 10) {
            return;
        }

        int frame = side != 0 ? 1 : 0;
        int textX = side != 0 ? 118 : 11;
        int anchor = side != 0 ? 40 : 36;

        menuSprites[0].drawAnchored(screenGraphics, frame, outline, 160, 0);
        fontArray[0].setPalette(currentScreen == 12 ? 1 : 0);
        drawLocalizedText(textId, textX, 159, anchor);
    }

    private static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static void moveCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    private static boolean checkToggle(int option) {
        boolean changed = false;

        if (option == 0) {
            if (keyStates[5] < 0 || keyStates[7] < 0
                    || keyStates[6] < 0 || keyStates[13] < 0) {
                // soundOn only alternates between 0 and 1. Turning it to 0 stops sound, and
                // turning it to 1 restarts sound 3.
                soundOn = (soundOn + 1) % 2;
                changed = true;
            }

            if (changed) {
                if (soundOn == 0) {
                    ResourceReader.stopAll();
                } else {
                    ResourceReader.stopAll();
                    ResourceReader.playMusic(3);
                }
            }
        } else if (option == 1) {
            if (keyStates[5] < 0 || keyStates[7] < 0
                    || keyStates[6] < 0 || keyStates[13] < 0) {
                metricUnits = !metricUnits;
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
        if (backBufferImage == null) {
            backBufferImage = Image.createImage(128, 160);
            backBuffer = backBufferImage.getGraphics();
        }

        // This must be paired with restoreBuffer before it is called again. A second call would
        // store the back buffer itself as the screen to return to.
        savedGraphics = screenGraphics;
        frameGraphics = screenGraphics = backBuffer;
    }

    private static void restoreBuffer() {
        // This expects a preceding enableBackBuffer. Without one, both graphics references become
        // null.
        frameGraphics = screenGraphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackImage() {
        if (backBufferImage != null) {
            screenGraphics.drawImage(backBufferImage, 0, 0, 0);
        }
    }

    private static void tickCooldown() {
        // Phase -1 waits out the countdown by frame time. Every later call resets the countdown to
        // 16000 and advances the phase.
        if (cooldownPhase == -1) {
            cooldownTimer -= timeStep;
            if (cooldownTimer <= 0) {
                cooldownPhase = 0;
            }
        } else {
            cooldownTimer = 16000;
            cooldownPhase++;
        }
    }

    private static void drawArrow(int x, int y, int flags) {
        // Bit 0 of flags picks frame 1. Other bits are ignored.
        int frame = (flags & 1) == 0 ? 0 : 1;
        menuSprites[1].drawFrame(screenGraphics, frame, x, y, 0);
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

    private static void spawnDrop(int index) {
        if (weatherKind == 2) {
            dropX[index] = ResourceReader.random(-1600, 1600);
            dropY[index] = ResourceReader.random(120, 1400);
            dropDriftX[index] = 0;
            // The direction is redrawn until it is nonzero, so a spawned target always moves
            // sideways.
            while (dropDriftX[index] == 0) {
                dropDriftX[index] = (byte) ResourceReader.random(-2, 2);
            }
            dropFallSpeed[index] = (byte) ResourceReader.random(1, 4);
            dropShade[index] = (byte) ResourceReader.random(0, snowColors.length - 1);
        } else if (weatherKind == 1) {
            dropX[index] = ResourceReader.random(-800, 800);
            dropY[index] = ResourceReader.random(700, 1400);
            dropDriftX[index] = 0;
            while (dropDriftX[index] == 0) {
                dropDriftX[index] = (byte) ResourceReader.random(-3, -1);
            }
            dropFallSpeed[index] = (byte) ResourceReader.random(20, 25);
            dropShade[index] = (byte) ResourceReader.random(0, rainColors.length - 1);
        }
    }

    private static void spawnBandDrops(int wave) {
        // The base slot is spread by 8 modulo 21. For example, wave 1 and rotation 0 give slot 8.
        // Up to three consecutive slots follow, so the arrays need at least 23 entries.
        int base = ((wave + dropRotation) * 8) % 21;
        for (int i = 0; i < 3; i++) {
            // The number spawned is weatherDensity*3/4, capped at 3. For example, tier 2 spawns 1 and
            // tier 4 spawns 3.
            if (i < (weatherDensity * 3) / 4) {
                spawnDrop(base + i);
            }
        }
    }

    private static void applyLevelPoints() {
        if (progressLevel <= levelCurve.length) {
            // pointsToAdd is spent across curve entries, and levelPoints keeps the partial progress
            // into the current entry. For example, entry 5, levelPoints 2 and pointsToAdd 10 finish
            // that entry and leave 7 for the next.
            while (progressLevel < levelCurve.length && pointsToAdd > 0) {
                int step = levelCurve[progressLevel] - levelPoints;
                if (pointsToAdd >= step) {
                    pointsToAdd -= step;
                    progressLevel++;
                    levelPoints = 0;
                } else {
                    levelPoints += pointsToAdd;
                    pointsToAdd = 0;
                }
            }
        }
    }

    static void startRaceClock() {
        // raceClockStart holds the start time. lastPauseAt holds the stop time, and 0 means still
        // running.
        lastPauseAt = 0;
        raceClockStart = System.currentTimeMillis();
    }

    static int raceClockMillis() {
        if (lastPauseAt != 0) {
            // Once stopped, the reading stays frozen at the stop time.
            return (int) (lastPauseAt - raceClockStart);
        }
        // The result is cut to int, which wraps after about 24.8 days.
        return (int) (System.currentTimeMillis() - raceClockStart);
    }

    private static void pauseRaceClock() {
        // Only the first stop is recorded until startRaceClock runs again.
        if (lastPauseAt == 0) {
            lastPauseAt = System.currentTimeMillis();
        }
    }

    private static void setupGoal() {
        score = 0;
        scheduleIndex = 0;
        raceWon = false;

        // Each case formats whatever message holds and stores the result back, so message must
        // hold the unformatted text on entry.
        switch (categoryType) {
            case 2:
                passLimit = goalTable[goalRow][scheduleIndex];
                String[] values = new String[]{"" + passLimit};
                goalText = format(goalText, values);
                break;

            case 3:
                // timeLimit holds the limit in thousandths, and the message shows it in seconds, as
                // case 5 does.
                timeLimit = goalTable[goalRow][scheduleIndex] * 1000;
                String[] values2 = new String[]{"" + (timeLimit / 1000)};
                goalText = format(goalText, values2);
                break;

            case 4:
                trapSpeed = kmhToCoarseVelocity(goalTable[goalRow][scheduleIndex]);
                rangeLow = goalTable[goalRow][scheduleIndex + 1];
                rangeHigh = goalTable[goalRow][scheduleIndex + 2];
                // The row holds triples, so a row of 9 values gives 3 counters.
                trapPasses = new int[goalTable[goalRow].length / 3];
                animTimer = 0;
                String[] values3 = new String[]{"" + (goalTable[goalRow][scheduleIndex])};
                goalText = format(goalText, values3);
                break;

            case 5:
                targetTime = goalTable[goalRow][scheduleIndex] * 1000;
                String[] values4 = new String[]{"" + (targetTime / 1000)};
                goalText = format(goalText, values4);
                break;

            case 6:
                sameSideGates = 0;
                otherSideGates = 0;
                score = 0;
                // Category 6 reads its goal from row 1 and category 7 from row 2, whatever
                // goalRow is.
                goalCount = goalTable[1][0];
                for (int i = 0; i < gateCount; i++) {
                    gateResults[i] = 0;
                    gateSides[i] = 0;
                }
                animTimer = 0;
                break;

            case 7:
                sameSideGates = 0;
                otherSideGates = 0;
                score = 0;
                goalCount = goalTable[2][0];
                for (int i = 0; i < gateCount; i++) {
                    gateResults[i] = 0;
                    gateSides[i] = 0;
                }
                String[] values5 = new String[]{"" + goalCount};
                goalText = format(goalText, values5);
                animTimer = 0;
                break;
        }

        // This clears counters left over from an earlier step when the current category did not
        // allocate new ones.
        if (trapPasses != null) {
            for (int i = 0; i < trapPasses.length; i++) {
                trapPasses[i] = 0;
            }
        }
    }

    private static boolean goalReached() {
        switch (categoryType) {
            case 2:
                // Category 2 counts as met while score stays below passLimit.
                if (score < passLimit) return true;
                break;
            case 4:
                // Category 4 needs every counter nonzero and racePlace 0.
                for (int i = 0; i < trapPasses.length; i++) {
                    if (trapPasses[i] == 0) return false;
                }
                if (racePlace == 0) return true;
                break;
            case 6:
                if (sameSideGates == goalCount) return true;
                break;
            case 7:
                if (otherSideGates == goalCount) return true;
                break;
        }
        // Categories 3, 5 and any others never report the goal here.
        return false;
    }

    static int indexOfId(int id) {
        // Only the first gateCount gateObjects are searched. The first match wins, and -1 means not found.
        int found = -1;
        for (int i = 0; i < gateCount; i++) {
            if (gateObjects[i] == id) {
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
            fonts[0].setPalette(0);
            drawText(loadingText, 64, y - 1 - 2, 33);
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

    private static int kmhToCoarseVelocity(int value) {
        // This maps 36 to 2560. For example, 9 gives 640 and 10 gives 711, after truncation.
        return ((value << 8) * 10) / 36;
    }

    private static void setPending(int screen) {
        pendingScreen = screen;
        hasPending = true;
    }

    /**
     * Runs one phase of the current state: 0 sets the screen up on entry, 1 handles input and
     * timing, and 2 draws when careerDirty or forceRepaint is set. Each state uses separate ifs, so a
     * call runs only the block matching phase.
     */
    private void updateState(int phase)
    {
        switch (currentScreen)
        {
            case 36:
                if (phase == 0)
                {
                    setTitle(-1, 174, hubLabels);
                    setKeyLabels(46, 45);

                    quickRace = false;
                    careerCursor = 3;
                    menuCodes = itemCodes;

                    Image.createImage(128, 7);

                    menuActive = true;
                    (currentAnimator = new Animator(activeSprites[7])).startAnimation(0, -1);
                    // Scrolling starts two steps in, with blinkStep fixed at one step for this
                    // visit.
                    blinkTimer = scaledBase << 1;
                    blinkRepeats = true;
                    blinkStep = scaledBase;

                    startDialog(0, hubTutorial);
                    enableBackBuffer();
                    drawTitle(false);
                    // The panel image is placed just below the height of the header frame. The
                    // footer frame always sits at y 142.
                    final int panelY = 0 + activeSprites[9].getFrameHeight(0);
                    drawImage(uiImages[4], 0, panelY);
                    activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                    restoreBuffer();
                    // A result left pending from an earlier visit is reported once on entry, using
                    // the current resultWon flag and raceStats[14]. The flag is cleared right
                    // after.
                    if (resultPending)
                    {
                        onRaceResult(resultWon, raceStats[14]);
                        nextStage(resultWon);
                    }
                    resultPending = false;
                    careerDirty = true;
                }
                if (phase == 1)
                {
                    final int key = firstPressedKey();
                    final int delta = scaleMilli(frameDelta);
                    // blinkTimer starts at 2 * scrollStep and counts down by the scaled frame
                    // time. In fast mode it wraps by adding 2 * blinkStep. For example, with
                    // scrollStep 40 a value of -5 becomes 75. Otherwise it stops at 0.
                    if ((blinkTimer -= delta) < 0)
                    {
                        if (!blinkRepeats)
                        {
                            blinkTimer = 0;
                        }
                        else
                        {
                            blinkTimer += blinkStep << 1;
                        }
                    }

                    // If handleDialogKey returns false, key-sequence and menu handling are skipped
                    // for this update. Only the wait check runs, and a redraw is requested.
                    if (!handleDialogKey(key, delta))
                    {
                        if (isWaitingInput())
                        {
                            nextStage(true);
                        }
                        careerDirty = true;

                        return;
                    }

                    // Read again after handleDialogKey has run, so this value comes from a
                    // separate getInput call and not from key.
                    final int preInput = firstPressedKey();

                    // Once the whole key sequence has been typed, the next key selects an action
                    if (keySequencePos >= hubKeySequence.length)
                    {
                        // Every recognised action resets keySequencePos, so the whole sequence must be
                        // typed again before the next action. Input 0 leaves the sequence armed,
                        // and any other unlisted key disarms it.
                        switch (preInput)
                        {
                            case 2:
                                resultWon = true;
                                onRaceResult(true, 0);
                                nextStage(true);
                                // resultWon is true only while onRaceResult and nextStage run,
                                // then it is cleared again.
                                resultWon = false;
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            case 3:
                                resultWon = false;
                                onRaceResult(false, 0);
                                nextStage(false);
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            case 4:
                                setMoney(money + 500000);
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            case 5:
                                setMoney(0);
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            case 6:
                                level += 10;
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            case 7:
                                level = 0;
                                keySequencePos = 0;
                                careerDirty = true;
                                return;

                            default:
                                if (preInput != 0)
                                {
                                    keySequencePos = 0;
                                }
                                break;
                        }
                    }
                    else
                    {
                        // Advance through the sequence while the expected key is held
                        final int expectedKey = hubKeySequence[keySequencePos];
                        // A negative entry in keyStates counts as held. This check runs once per
                        // update, so one long press can match several equal entries of hubKeySequence
                        // in a row.
                        final boolean isPressed = keyStates[expectedKey] < 0;

                        if (isPressed)
                        {
                            keySequencePos++;
                        }
                        else if (firstPressedKey() != 0)
                        {
                            // Any other key restarts the sequence from its first entry. With no
                            // input, progress is kept.
                            keySequencePos = 0;
                        }
                    }
                    if (unreadCount > 0)
                    {
                        careerDirty = true;
                    }

                    currentAnimator.play(frameDelta);

                    boolean animDirty;
                    if (!menuActive)
                    {
                        animDirty = false;
                    }
                    else if (key == 3)
                    {
                        if (careerCursor > 0)
                        {
                            careerCursor--;
                            highlightArrow(2);
                            animDirty = true;
                        }
                        else
                        {
                            animDirty = updateAnim();
                        }
                    }
                    else if (key == 9 && careerCursor < menuCodes.length - 1 >> 1)
                    {
                        careerCursor++;
                        highlightArrow(3);
                        animDirty = true;
                    }
                    else
                    {
                        animDirty = updateAnim();
                    }
                    if (animDirty)
                    {
                        careerDirty = true;
                    }
                    if (key == 13 || key == 6)
                    {
                        // Even slots of menuCodes hold the action code for each row. Codes not
                        // listed here, including 3, do nothing on confirm.
                        switch (menuCodes[careerCursor << 1])
                        {
                            case 0:
                                if (isDone(3))
                                {
                                    setPending(37);
                                }
                                else
                                {
                                    startLockedDialog();
                                }
                                break;
                            case 1:
                                if (isDone(4))
                                {
                                    setPending(38);
                                }
                                else
                                {
                                    startLockedDialog();
                                }
                                break;
                            case 2:
                                if (isDone(1))
                                {
                                    setPending(42);
                                }
                                else
                                {
                                    startLockedDialog();
                                }
                                break;
                            case 4:
                                if (isDone(7))
                                {
                                    setPending(39);
                                }
                                else
                                {
                                    startLockedDialog();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    else if (key == 14)
                    {
                        if (menuDepth > 0)
                        {
                            popMenu();
                        }
                        else
                        {
                            setPending(14);
                        }
                    }
                    // Set on every update that gets this far, so phase 2 redraws after each one
                    // regardless of the earlier conditional sets.
                    careerDirty = true;
                }
                if (phase == 2)
                {
                    final boolean reDraw = careerDirty | forceRepaint;

                    if (reDraw)
                    {
                        drawBackImage();

                        fontArray[0].setAlign(0);
                        fontArray[0].drawText(frameGraphics, careerName, 124, 3, 24);

                        final boolean val1 = isBlinkOff();
                        final boolean val2 = isWaitingInput();
                        // Together with val1 this hides the level only while input is awaited and
                        // isBlinkOff() is true, so the line blinks during a wait and stays steady
                        // otherwise.
                        if (!val2 && !isWaitingInput() || !val1)
                        {
                            fontArray[0].drawText(frameGraphics, "Lvl. " + level, 124, 11, 24);
                        }
                        // Same condition as the level line, so the money blinks in step with it.
                        if (!val2 && !isWaitingInput() || !val1)
                        {
                            formatMoney(money, ',');
                            fontArray[0].drawText(frameGraphics, textBuffer.toString(), 124, 19, 24);
                        }
                        drawLegend();
                        drawDialogIfOpen();
                        careerDirty = false;
                    }
                    // The cursor is drawn on every frame, outside the redraw check. Rows are 20 px
                    // apart starting at y 50, and the sprite is centred in a 22x10 cell at x 20. A
                    // 10 px wide frame lands at x 26.
                    if (tutorialPages == null)
                    {
                        final int rowY = 50 + 20 * careerCursor;
                        final int x = 20 + (22 - activeSprites[7].getFrameWidth(0) >> 1);
                        final int y = rowY + (10 - activeSprites[7].getFrameHeight(0) >> 1);
                        currentAnimator.setPosition(x, y);
                        currentAnimator.draw();
                    }
                }
                return;
            case 37:
                if (phase == 0)
                {
                    setTitle(0, 213, 214);
                    careerCursor = 0;
                    openMessage(0);
                    arrowStates[0] = 2;
                    arrowStates[1] = 2;
                    setKeyLabels(46, isOfferAtCursor() ? 167 : 10);
                    titleLines[0] = ResourceReader.getText(214) + unreadCount;
                    final int count = itemCount;
                    prevLabelId = 218;
                    nextLabelId = 219;
                    // Slots run from 0 to itemCount - 1. An itemCount of 0 or 1 disables both move
                    // keys.
                    maxSlots = count;
                    startDialog(3, inboxTutorial);
                    pendingTimer = -1;
                    enableBackBuffer();
                    drawTitle(false);
                    final int headerY = 0 + activeSprites[9].getFrameHeight(0);
                    drawImage(uiImages[4], 0, headerY);
                    activeSprites[11].drawFrame(frameGraphics, 0, 3, headerY + 2);
                    activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                    restoreBuffer();

                    careerDirty = true;
                }
                if (phase == 1)
                {
                    // pendingTimer works as a countdown. -1, set on entry, never fires. A positive
                    // value drops by one per update, and 0 moves to state 39 on the next update.
                    // After a purchase it is set to 5, so the switch happens on the sixth update.
                    if (pendingTimer == 0)
                    {
                        setPending(39);
                    }
                    else if (pendingTimer > 0)
                    {
                        pendingTimer--;
                    }
                    final int key = firstPressedKey();
                    if (!handleDialogKey(key, scaleMilli(frameDelta)))
                    {
                        scrollMessage(0);
                        careerDirty = true;

                        return;
                    }
                    if (key == 5 || key == 7)
                    {
                        boolean moved;
                        if (key == 5 && careerCursor > 0)
                        {
                            careerCursor--;
                            highlightArrow(2);
                            moved = true;
                        }
                        else if (key == 7 && careerCursor < maxSlots - 1)
                        {
                            careerCursor++;
                            highlightArrow(3);
                            moved = true;
                        }
                        else
                        {
                            moved = false;
                        }
                        if (moved)
                        {
                            openMessage(careerCursor);
                            // The unread line is rebuilt on every move so that it always shows the
                            // current unreadCount.
                            titleLines[0] = ResourceReader.getText(214) + unreadCount;
                            setKeyLabels(46, isOfferAtCursor() ? 167 : 10);
                            careerDirty = true;
                        }
                    }
                    else if (key == 3 || key == 9)
                    {
                        if (scrollMessage(key))
                        {
                            careerDirty = true;
                        }
                    }
                    else if (key == 13 || key == 6)
                    {
                        int status;
                        // messageData holds four ints per slot: [0] is the mark state, [1] the
                        // status and [2] a text id. Only status 1 can be bought, and a null table
                        // gives status -1.
                        if (messageData == null)
                        {
                            status = -1;
                        }
                        else
                        {
                            status = messageData[4 * careerCursor + 1];
                        }
                        if (status == 1)
                        {
                            if (isOfferAccepted(careerCursor))
                            {
                                // An accepted offer leaves for state 39 on the very next update, with
                                // no delay.
                                pendingTimer = 0;
                            }
                            else
                            {
                                if (messageData != null)
                                {
                                    final int idx = 4 * careerCursor;
                                    // Mark state 2 is what phase 2 checks before drawing the
                                    // marker frame on this slot.
                                    messageData[idx] = 2;
                                    offerAccepted = true;
                                    refreshState();
                                }
                                careerDirty = true;
                                // Gives five updates of feedback on the marked slot before the
                                // countdown moves to state 39.
                                pendingTimer = 5;
                            }
                        }
                    }
                    else if (key == 14)
                    {
                        setPending(36);
                    }
                    else if (updateAnim())
                    {
                        careerDirty = true;
                    }
                }
                if (phase == 2 && (careerDirty | forceRepaint))
                {
                    drawBackImage();
                    fontArray[0].setPalette(1);

                    if (messageData != null)
                    {
                        final Sprite sprite = fontArray[0];
                        final int idx = 4 * careerCursor;
                        final int cc = 2 * careerCursor;
                        // Line spacing is the font line height plus one character width.
                        final int lineHeight = sprite.getLineHeight() + sprite.getLineGap();
                        int ii;
                        // A negative text id means the slot has no heading line.
                        if ((ii = messageData[idx + 2]) >= 0)
                        {
                            sprite.drawText(frameGraphics, ResourceReader.getText(ii), 6, 40, 20);
                        }
                        int y = lineHeight + 40;
                        sprite.drawText(frameGraphics, ResourceReader.getText(215) + messageTexts[cc + 1], 6, y, 20);
                        y += lineHeight;
                        // The first two values are passed one higher than stored, so a stored 0 is
                        // shown as 1.
                        formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
                        sprite.drawText(frameGraphics, textBuffer.toString(), 6, y, 20);

                        // The clip is saved, narrowed to the 110x46 help box at (6, 83) and then
                        // restored, so the scrolled text cannot spill over the rest of the screen.
                        // Each bodyScroll step moves the text up by one line.
                        final int x1 = frameGraphics.getClipX();
                        final int y6 = frameGraphics.getClipY();
                        final int w1 = frameGraphics.getClipWidth();
                        final int z8 = frameGraphics.getClipHeight();
                        setClipRect(6, 83, 110, 46);
                        y = 83 - bodyScroll * (sprite.getLineHeight() + sprite.getLineGap());
                        sprite.drawText(frameGraphics, messageBody, 6, y, 20);
                        setClipRect(x1, y6, w1, z8);
                        if (messageData[idx] == 2)
                        {
                            activeSprites[11].drawFrame(frameGraphics, 1, 79, 43);
                        }
                        int frame1 = 2;
                        int frame2 = 5;
                        // Values 1 and 2 pick alternate frames. Any other value keeps the defaults
                        // 2 and 5. Both values are set to 2 on entry.
                        switch (arrowStates[0])
                        {
                            case 1:
                                frame1 = 4;
                                break;
                            case 2:
                                frame1 = 3;
                                break;
                            default:
                                break;
                        }
                        switch (arrowStates[1])
                        {
                            case 1:
                                frame2 = 7;
                                break;
                            case 2:
                                frame2 = 6;
                                break;
                            default:
                                break;
                        }
                        // These two frames are drawn only when bodyLineCount is above 4.
                        if (bodyLineCount > 4)
                        {
                            activeSprites[11].drawFrame(frameGraphics, frame1, 61, 74);
                            activeSprites[11].drawFrame(frameGraphics, frame2, 61, 131);
                        }
                    }
                    fontArray[0].setPalette(2);
                    fontArray[0].drawText(frameGraphics, titleLines[0], 18, 19, 20);
                    int frame00 = 0, frame10 = 3;
                    switch (arrowStates[2])
                    {
                        case 1:
                            frame00 = 1;
                            break;
                        case 2:
                            frame00 = 2;
                            break;
                        default:
                            break;
                    }
                    switch (arrowStates[3])
                    {
                        case 1:
                            frame10 = 4;
                            break;
                        case 2:
                            frame10 = 5;
                            break;
                        default:
                            break;
                    }
                    // The previous and next labels appear only when a slot exists in that
                    // direction.
                    if (careerCursor > 0)
                    {
                        activeSprites[10].drawFrame(frameGraphics, frame00, 17, 142);
                        fontArray[0].drawText(frameGraphics, ResourceReader.getText(prevLabelId), 18, 143, 20);
                    }
                    if (careerCursor < maxSlots - 1)
                    {
                        activeSprites[10].drawFrame(frameGraphics, frame10, 110, 142);
                        fontArray[0].drawText(frameGraphics, ResourceReader.getText(nextLabelId), 110, 143, 24);
                    }
                    drawDialogIfOpen();
                    careerDirty = false;
                }
                return;
            case 38:
                updateShop(phase);
                return;
            case 39:
                {
                    // carTable holds five ints per entry: [0] is the name text id and [1] the
                    // state code.
                    final int entry = selectedEntry * 5;
                    final int stateCode = carTable[entry + 1];
                    // An offerIndex of -1 means there is no offer, which counts as not accepted.
                    // Confirming needs either an accepted offer or a quick race, and in both cases
                    // the feature for this entry must be unlocked.
                    final boolean enabled = ((offerIndex != -1 ? isOfferAccepted(offerIndex) : false) || quickRace) && isFeatureUnlocked(stateCode);
                    if (phase == 0)
                    {
                        setTitle(4, 199, 200);
                        careerDirty = true;
                    }
                    if (phase == 1)
                    {
                        final int key = firstPressedKey();
                        if (key == 3 && isFeatureUnlocked(stateCode))
                        {
                            // Adding 4 before the modulo keeps the result non-negative, because
                            // Java's % keeps the sign of the dividend: 0 wraps to 3. Armor cycles
                            // only when the entry's feature is unlocked.
                            carPaint = (carPaint - 1 + 4) % 4;
                            careerDirty = true;
                        }
                        else if (key == 9 && isFeatureUnlocked(stateCode))
                        {
                            carPaint = (carPaint + 1) % 4;
                            careerDirty = true;
                        }
                        else if (key == 5)
                        {
                            // The selection always cycles over four entries, whatever the size of
                            // carTable.
                            selectedEntry = (selectedEntry - 1 + 4) % 4;
                            careerDirty = true;
                        }
                        else if (key == 7)
                        {
                            selectedEntry = (selectedEntry + 1) % 4;
                            careerDirty = true;
                        }
                        else if (key == 14)
                        {
                            // Back returns to state 40 during a quick race, and to state 36
                            // otherwise.
                            if (quickRace)
                            {
                                setPending(40);
                            }
                            else
                            {
                                setPending(36);
                            }
                        }
                        else if ((key == 13 || key == 6) && enabled)
                        {
                            raceSetup[0] = (byte) selectedEntry;
                            // A quick race keeps the current slots and only resets gameMode. A
                            // normal start clears the slots instead.
                            if (quickRace)
                            {
                                gameMode = 0;
                            }
                            else
                            {
                                prepareCareerRace();
                            }
                            resultWon = false;
                            setPending(28);
                        }
                    }
                    if (phase == 2 && (careerDirty | forceRepaint))
                    {
                        final int nameId = carTable[selectedEntry * 5];
                        titleLines[0] = ResourceReader.getText(nameId);
                        setKeyLabels(46, enabled ? 201 : 10);

                        drawTitle(true);
                        final int headerY = 0 + activeSprites[9].getFrameHeight(0);
                        drawImage(uiImages[4], 0, headerY);
                        activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                        drawItemDetails(true);

                        activeSprites[1].drawFrame(frameGraphics, 2, 13, 73);
                        activeSprites[1].drawFrame(frameGraphics, 5, 115, 73);
                        careerDirty = false;
                    }
                    return;
                }
            case 40:
                {
                    // cupTable holds nine ints per entry. Used here are [0] the name text id,
                    // [1] the image index, [3] the feature id and [4] to [8] the detail values.
                    // cupIndex selects one of three entries.
                    final int entry = 9 * cupIndex;
                    final int featureId;
                    final boolean enabled = isCupUnlocked(featureId = cupTable[entry + 3]);
                    if (phase == 0)
                    {
                        setTitle(3, 2, 200);
                        careerDirty = true;
                    }
                    if (phase == 1)
                    {
                        final int key = firstPressedKey();
                        if (key == 5)
                        {
                            cupIndex = (cupIndex - 1 + 3) % 3;
                            careerDirty = true;
                        }
                        else if (key == 7)
                        {
                            cupIndex = (cupIndex + 1) % 3;
                            careerDirty = true;
                        }
                        else if (key == 14)
                        {
                            popMenu();
                        }
                        else if ((key == 13 || key == 6) && enabled)
                        {
                            // Entering state 39 with quickRace set changes where its back key and
                            // confirm lead.
                            courseIndex = featureId;
                            quickRace = true;
                            setPending(39);
                        }
                    }
                    if (phase == 2 && (careerDirty | forceRepaint))
                    {
                        final int nameId = cupTable[entry];
                        titleLines[0] = ResourceReader.getText(nameId);
                        setKeyLabels(46, enabled ? 45 : 10);
                        drawTitle(true);
                        final int headerY = 0 + activeSprites[9].getFrameHeight(0);
                        drawImage(uiImages[4], 0, headerY);
                        activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                        frameGraphics.setColor(0xff0000);
                        drawLine(0, 36, 128, 36);
                        drawImage(uiImages[cupTable[entry + 1]], 0, 37);
                        if (!enabled)
                        {
                            activeSprites[15].drawFrame(frameGraphics, 0, 64, 64);
                        }
                        // The second red line sits directly under the picture, whatever its
                        // height.
                        final int lineY = 37 + uiImages[cupTable[entry + 1]].getHeight();
                        drawLine(0, lineY, 128, lineY);
                        fontArray[0].setPalette(0);
                        fontArray[0].drawText(frameGraphics, ResourceReader.getText(267) + " " + ResourceReader.getText(cupTable[entry + 4]), 26, 98, 20);

                        // A non-zero [5] selects the first detail layout. Otherwise [7] and the
                        // negated [8] are shown.
                        if (cupTable[entry + 5] != 0)
                        {
                            fontArray[0].drawText(frameGraphics, ResourceReader.getText(268) + " " + cupTable[entry + 5], 26, 110, 20);
                            formatNumber(cupTable[entry + 6], '.');
                            fontArray[0].drawText(frameGraphics, ResourceReader.getText(269) + " " + textBuffer + " " + ResourceReader.getText(metricUnits ? 168 : 169), 26, 122, 20);
                        }
                        else
                        {
                            formatNumber(cupTable[entry + 7], ',');

                            fontArray[0].drawText(frameGraphics, ResourceReader.getText(270) + " " + textBuffer, 26, 110, 20);
                            String[] params = new String[1];
                            // The value is shown negated and turned into a string for
                            // format.
                            params[0] = "" + -cupTable[entry + 8];
                            String pl = format(ResourceReader.getText(271), params);

                            fontArray[0].drawText(frameGraphics, pl, 26, 122, 20);
                        }
                        activeSprites[1].drawFrame(frameGraphics, 2, 13, 100);
                        activeSprites[1].drawFrame(frameGraphics, 5, 115, 100);
                        careerDirty = false;
                    }
                    return;
                }
            case 41:
                if (phase == 0)
                {
                    careerCursor = 0;
                    setTitle(5, 183, 184);
                    setKeyLabels(46, 45);
                    loadCandidate();
                    careerDirty = true;
                }
                if (phase == 1)
                {
                    final int key = firstPressedKey();
                    if (key == 5)
                    {
                        // Cycles over five entries, reloading the shown fields after every change.
                        candidateIndex = (candidateIndex - 1 + 5) % 5;
                        loadCandidate();
                        careerDirty = true;
                    }
                    else if (key == 7)
                    {
                        candidateIndex = (candidateIndex + 1) % 5;
                        loadCandidate();
                        careerDirty = true;
                    }
                    else if (key == 13 || key == 6)
                    {
                        // Confirming copies the shown entry into the career fields, resets the
                        // page and both stage values to their start values, and moves to state 28
                        // with empty slots.
                        careerName = candidateName;
                        menuPage = 0;
                        driverAge = candidateAge;
                        driverSkillId = candidateSkillId;
                        prevStage = 2;
                        careerStage = 2;
                        refreshState();
                        raceSetup[0] = 0;
                        prepareCareerRace();
                        resultWon = false;
                        setPending(28);
                    }
                    else if (key == 14)
                    {
                        popMenu();
                    }
                }
                if (phase == 2 && (careerDirty | forceRepaint))
                {
                    Sprite f = fontArray[0];
                    drawTitle(true);
                    final int headerY = 0 + activeSprites[9].getFrameHeight(0);
                    drawImage(uiImages[4], 0, headerY);

                    f.setPalette(2);
                    f.drawText(frameGraphics, ResourceReader.getText(185), 20, 59, 20);
                    f.setPalette(0);
                    f.drawText(frameGraphics, candidateName, 106, 69, 24);

                    f.setPalette(2);
                    f.drawText(frameGraphics, ResourceReader.getText(186), 20, 81, 20);
                    f.setPalette(0);
                    f.drawText(frameGraphics, ResourceReader.getText(candidateSkillId), 106, 91, 24);

                    f.setPalette(2);
                    f.drawText(frameGraphics, ResourceReader.getText(187), 20, 103, 20);
                    f.setPalette(0);
                    f.drawText(frameGraphics, "" + candidateAge, 106, 113, 24);

                    activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                    activeSprites[1].drawFrame(frameGraphics, 2, 13, 80);
                    activeSprites[1].drawFrame(frameGraphics, 5, 115, 80);
                    careerDirty = false;
                }
                return;
            case 42:
                if (phase == 0)
                {
                    // The title text id is offset by calendarMonth.
                    setTitle(2, 241, calendarMonth + 251);
                    setKeyLabels(46, 45);
                    final int startCell = calendarDay;
                    final int month = calendarMonth;
                    detailVisible = 0;
                    // The grid cursor starts at calendarDay. gridCount, derived from calendarMonth, limits how
                    // far it can move.
                    careerCursor = startCell;
                    gridCount = daysInMonth(month);
                    startDialog(1, calendarTutorial);
                    enableBackBuffer();
                    drawTitle(true);

                    fontArray[0].setPalette(0);
                    formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
                    fontArray[0].drawText(frameGraphics, textBuffer.toString(), 93, 10, 20);
                    formatMoney(money, ',');
                    fontArray[0].drawText(frameGraphics, textBuffer.toString(), 124, 2, 24);

                    final int headerY = 0 + activeSprites[9].getFrameHeight(0);
                    drawImage(uiImages[4], 0, headerY);
                    activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
                    fontArray[0].setPalette(3);
                    // The grid and, in phase 2, the selection share the origin (8, 37). They must
                    // move together.
                    drawCalendar(8, 37);

                    restoreBuffer();

                    careerDirty = true;
                }
                if (phase == 1)
                {
                    final int key = firstPressedKey();
                    final int delta = scaleMilli(frameDelta);
                    if (!handleDialogKey(key, delta))
                    {
                        careerDirty = true;
                        return;
                    }
                    boolean isDirty;
                    switch (detailVisible)
                    {
                        case 0:
                            if (key == 13 || key == 6)
                            {
                                // stepTable holds two ints per cell. Only a cell whose first value
                                // is 0 opens the popup.
                                final int cc = careerCursor << 1;
                                if (stepTable[cc] == 0)
                                {
                                    detailVisible = 1;
                                    openPopup(115, 56);
                                    setKeyLabels(46, 165);
                                }
                                isDirty = false;
                            }
                            else if (key == 5)
                            {
                                // The grid is five columns wide. Left stops at column 0, and right
                                // stops at column 4 or at the last cell.
                                if (careerCursor % 5 > 0)
                                {
                                    careerCursor--;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 7)
                            {
                                if (careerCursor % 5 < 4 && careerCursor < gridCount - 1)
                                {
                                    careerCursor++;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 3)
                            {
                                if (careerCursor >= 5)
                                {
                                    careerCursor -= 5;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 9 && careerCursor < gridCount - 5)
                            {
                                careerCursor += 5;
                                isDirty = true;
                            }
                            else
                            {
                                isDirty = false;
                            }
                            break;

                        case 1:
                            // While the popup is open, confirm closes it and resets popupState.
                            // Other keys go to updatePopup.
                            if (key == 13 || key == 6)
                            {
                                popupState = 0;
                                detailVisible = 0;
                                setKeyLabels(46, 45);
                                isDirty = true;
                            }
                            else
                            {
                                isDirty = updatePopup(delta);
                            }
                            break;

                        default:
                            isDirty = false;
                            break;
                    }
                    if (isDirty)
                    {
                        careerDirty = true;
                    }
                    // Back is checked after the mode switch, so it leaves even while the popup is
                    // open.
                    if (key == 14)
                    {
                        setPending(36);
                    }
                    careerDirty = true;
                }
                if (phase == 2 && (careerDirty | forceRepaint))
                {
                    drawBackImage();
                    drawCalendarCursor(8, 37);
                    drawDialogIfOpen();
                    careerDirty = false;
                }
                return;
            default:
                // An unknown state only logs these lines. currentScreen is left unchanged here.
                final String msg = "State [" + currentScreen + "] is undefined.";
                System.out.println(msg);
                System.out.println("Please make sure to register any state");
                System.out.println("Going to Main Menu");
                return;
        }
    }

    /**
     * Draw line on the graphics context.
     */
    private static void drawLine(int x1, int y1, int x2, int y2)
    {
        frameGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Sets the clip on the graphics context
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        frameGraphics.setClip(x, y, w, h);
    }

    /**
     * Draw filled rectangle.
     */
    private static void fillScreenRect(int x, int y, int w, int h)
    {
        frameGraphics.fillRect(x, y, w, h);
    }

    /**
     * Draw rectangle outline.
     */
    private static void drawRectOutline(int x, int y, int w, int h)
    {
        frameGraphics.drawRect(x, y, w, h);
    }

    /**
     * Returns the index of the first negative key state among the first 15, or 0 if there is none.
     */
    private static int firstPressedKey()
    {
        for (int i = 0; i < 15; i++)
        {
            // Index 0 is returned both when slot 0 is negative and when no slot is, so a caller
            // cannot tell these cases apart.
            if (keyStates[i] < 0)
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Abstraction of the draw method for the image.
     */
    private static void drawImage(Image image, int x, int y)
    {
        try
        {
            // A failure while drawing is swallowed, so one bad image does not stop the frame.
            frameGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Replaces each "%sN" pattern with the N-th parameter.
     */
    private static String format(String format, String[] params)
    {
        String ret = "";
        int ix = format.indexOf('%');
        if (ix < 0)
        {
            return format;
        }
        int fx = 0;
        ix = 0;
        do
        {
            if ((ix = format.indexOf('%', ix)) >= 0 && ix != format.length() - 1)
            {
                if (format.charAt(ix + 1) != 's')
                {
                    String warning = "Invalid string format pattern '" + format + "'";
                    System.out.println(warning);
                }

                // The index is a single digit taken from the character after "%s", so only
                // parameters 0 to 9 can be addressed. For example, "Hi %s0" with {"Bob"} gives "Hi
                // Bob".
                int pindex = (int) format.charAt(ix + 2) - 0x30;
                if (pindex >= 0 && pindex < params.length)
                {
                    ret = ret + format.substring(fx, ix) + params[pindex];
                    ix = fx = ix + 3;
                }
                else
                {
                    // An out-of-range index leaves fx unchanged, so the '%' and the text after it
                    // are copied literally later.
                    ix++;
                }
            }
            else
            {
                // When no '%' remains, or the '%' is the last character, the rest of the string is
                // appended and the loop ends.
                ret += format.substring(fx);
                ix = -1;
            }
        }
        while (ix >= 0);
        return ret;
    }

    /**
     * Converts an integer to it's representation as four bytes in low-endian (Intel) order.
     */
    private static int writeInt(byte[] array, int index, int value)
    {
        array[index++] = (byte) value;
        array[index++] = (byte) (value >>> 8);
        array[index++] = (byte) (value >>> 16);
        // The last shift is arithmetic, but the byte cast keeps only the low 8 bits, so the result
        // is the same. For example, 0x01020304 is stored as 04 03 02 01, and index + 4 is
        // returned.
        array[index++] = (byte) (value >> 24);

        return index;
    }

    /**
     * Converts low-endian 4 bytes in Intel order to an integer.
     */
    private static int readInt(byte[] array, int index)
    {
        // Each byte is masked with 0xff so that sign extension of negative bytes cannot set the
        // higher bits. This reverses writeInt exactly.
        return ((array[index++] & 0xff) | ((array[index++] & 0xff) << 8)
                | ((array[index++] & 0xff) << 16) | ((array[index] & 0xff) << 24));
    }

    private static void copyArray(Object source, int srcPos, Object dest, int destPos, int count)
    {
        System.arraycopy(source, srcPos, dest, destPos, count);
    }

    /**
     * recordStore is cleared even if closing fails, so the next open always starts again.
     */
    private static void closeSaveStore()
    {
        if (recordStore == null)
        {
            return;
        }
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        recordStore = null;
    }

    /**
     * Opens (or creates) the record store with the given name.
     */
    private static void appendText(String text) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(text, true);
    }

    /**
     * Only record 1 is used. Returns null when the store is empty or cannot be read, and the store
     * is always closed afterwards.
     */
    private static byte[] readSave(String storeName)
    {
        byte[] returnValue = null;
        try
        {
            appendText(storeName);

            int size = recordStore.getNumRecords();

            if (size > 0)
            {
                returnValue = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException e)
        {
            returnValue = null;
        }

        closeSaveStore();
        return returnValue;
    }

    /**
     * The panel image is placed directly below the height of frame 0 of sprite sheet 9.
     */
    private static void drawPanel(boolean updatePos)
    {
        int currentYOffset = 0;

        drawTitle(false);

        currentYOffset += activeSprites[9].getFrameHeight(0);
        drawImage(uiImages[4], 0, currentYOffset);
        activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
    }

    private static void setKeyLabels(int rightLabel, int leftLabel)
    {
        rightKeyLabel = rightLabel;
        leftKeyLabel = leftLabel;
    }

    /**
     * Writes the career state to the record store.
     */
    private static void refreshState()
    {
        // Record layout: bytes 0 to 4 hold the header fields and byte 60 holds the license flag;
        // these are always written. Everything else is written only when careerStage is non-zero,
        // and otherwise stays 0. loadCareer reads the same offsets.
        byte[] settings = new byte[61];
        settings[0] = (byte) careerSlot;
        settings[1] = (byte) soundOn;
        settings[2] = (byte) (metricUnits ? 1 : 0);
        settings[3] = (byte) prevStage;
        settings[4] = (byte) careerStage;
        settings[60] = (byte) (isLicensed ? 1 : 0);

        // The ints are stored little-endian at offsets 5, 9, 13, 17, 21, 44 and 52, each 4 bytes
        // wide.
        if ((careerStage) != 0)
        {
            writeInt(settings, 5, featureMask);
            writeInt(settings, 9, completedMask);
            writeInt(settings, 13, pendingMask);
            writeInt(settings, 17, cupMask);
            writeInt(settings, 21, extraMask);

            if (careerName != null)
            {
                settings[25] = (byte) careerName.length();
                try
                {
                    // The name is encoded with the platform default encoding, and loadCareer
                    // decodes it the same way.
                    byte[] temp = careerName.getBytes();
                    copyArray(temp, 0, settings, 26, temp.length);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            settings[41] = (byte) menuPage;
            settings[42] = (byte) driverAge;
            settings[43] = (byte) driverSkillId;
            writeInt(settings, 44, money);
            settings[48] = (byte) level;
            settings[49] = (byte) sponsorLevel;
            settings[50] = (byte) calendarDay;
            settings[51] = (byte) calendarMonth;
            writeInt(settings, 52, calendarYear);
            settings[56] = (byte) monthsPlayed;
            settings[57] = (byte) (lastRaceWon ? 1 : 0);
            settings[58] = (byte) offerIndex;
            settings[59] = (byte) (offerAccepted ? 1 : 0);

        }
        // This must match the store name read in loadCareer.
        String store = "FerrariGT";
        try
        {
            appendText(store);

            int size = recordStore.getNumRecords();

            // A store keeps a single record. It is overwritten in place once it exists and is
            // added as the first record otherwise.
            if (size > 0)
            {
                recordStore.setRecord(1, settings, 0, settings.length);
            }
            else
            {
                recordStore.addRecord(settings, 0, settings.length);
            }
        }
        catch (RecordStoreException e)
        {
        }
        closeSaveStore();
    }

    private static void loadCareer()
    {
        // Defaults are set before reading, so a missing record, a zero careerStage or a failed
        // read leaves these values in place.
        money = 0;
        level = 0;
        sponsorLevel = 0;
        calendarDay = 0;
        calendarMonth = 7;
        monthsPlayed = 0;
        calendarYear = 8;
        prevStage = 0;
        careerStage = 0;
        lastRaceWon = true;
        featureMask = 0;
        completedMask = 0;
        pendingMask = 0;
        cupMask = 0;
        extraMask = 0;

        byte[] data;
        try
        {
            // Load state from memory.
            if ((data = readSave("FerrariGT")) == null)
            {
                // No record yet: create one with the defaults.
                refreshState();
            }
            else
            {
                int idx = 0;

                // Decompose byte array.
                careerSlot = data[idx++];
                soundOn = data[idx++];
                metricUnits = (data[idx++] == 1);
                prevStage = data[idx++];
                // The remaining fields exist only when careerStage is non-zero; otherwise they
                // keep the defaults set above.
                careerStage = data[idx++];
                isLicensed = (data[60] == 1);

                if (careerStage != 0)
                {
                    featureMask = readInt(data, 5);
                    completedMask = readInt(data, 9);
                    pendingMask = readInt(data, 13);
                    cupMask = readInt(data, 17);
                    extraMask = readInt(data, 21);
                    idx = 25;

                    careerName = new String();
                    int nameLength = data[idx++];

                    byte[] temp = new byte[nameLength];

                    copyArray(data, 26, temp, 0, temp.length);
                    careerName = new String(temp);

                    menuPage = data[41];
                    driverAge = data[42];
                    driverSkillId = data[43];

                    money = readInt(data, 44);
                    level = data[48];
                    sponsorLevel = data[49];
                    calendarDay = data[50];
                    calendarMonth = data[51];
                    calendarYear = readInt(data, 52);
                    monthsPlayed = data[56];
                    lastRaceWon = (data[57] == 1);
                    offerIndex = data[58];
                    offerAccepted = (data[59] == 1);
                }
            }
        }
        catch (Exception ex)
        {
            // Fields read before the failure keep their loaded values, and the rest keep the
            // defaults.
            System.out.println("Unable to load career");
        }

        // unlockFeature and unlockCup each save the record again, so feature 0 and flag 0 are
        // always persisted after a load.
        unlockFeature(0);

        unlockCup(0);

        // Update current step display info.
        formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);

        // Any stored choice is discarded; postOffer sets a new one.
        offerIndex = -1;

        // Collect the events that are not flagged as done yet.
        unseenTutorialMask = 0;
        // Only events 0 to 7 are considered. startDialog clears the bit again when its tutorial is
        // shown.
        for (int i = 0; i < 8; i++)
        {
            if (!isDone(i))
            {
                unseenTutorialMask |= 1 << i;
            }
        }

        buildStepTable();
    }

    /**
     * Looks up the value paired with the given code, or 0 if it is not found.
     */
    private static int findCodeValue(int code)
    {
        // codeMap is a flat list of pairs: a code at each even index, followed by its value.
        for (int i = 0; i < codeMap.length; i += 2)
        {
            if (code == codeMap[i])
            {
                return codeMap[i + 1];
            }
        }

        return 0;
    }

    private static int getStepTextId(int stepId, int stepIdx)
    {
        switch (stepId)
        {
            case 1:
                switch (stepIdx)
                {
                    case 1:
                        return 220;

                    case 2:
                        return 221;
                }
                break;
            case 2:
                switch (stepIdx)
                {
                    case 1:
                        return 230;

                    case 2:
                        return 231;
                }
                break;
        }

        // Any other combination gives text id 0.
        return 0;
    }

    /**
     * Prepares the current step and its message; returns false if the step has nothing to show.
     */
    private static boolean postOffer(boolean won)
    {
        offerIndex = -1;

        // States above 4 take their step from the day table at calendarDay. States 2 to 4 use the fixed
        // stage records at the start of stageData.
        if (careerStage > 4)
        {
            int subIdx = calendarDay << 1;
            int clsId = stepTable[subIdx];
            int datIdx = stepTable[subIdx + 1];

            switch (clsId)
            {
                case 1:
                    careerStage = 5;
                    int tile = stageData[datIdx + 2];
                    int value = findCodeValue(tile);
                    offerIndex = addMessage(0, format(ResourceReader.getText(getStepTextId(1, tile)), new String[]
                            {
                                careerName
                            }), ResourceReader.getText(value));
                    return true;

                case 2:
                    careerStage = 6;
                    tile = stageData[datIdx + 2];
                    value = findCodeValue(tile);
                    offerIndex = addMessage(0, ResourceReader.getText(getStepTextId(2, tile)), ResourceReader.getText(value));
                    return true;

                // Event records in eventData are 9 ints long. Index 0 is the industry, 2 is the
                // tile, 3 is the minimum level, and 4 to 8 hold the required features.
                case 0:
                {
                    int lvl = eventData[datIdx + 3];
                    int industryId = eventData[datIdx];
                    tile = eventData[datIdx + 2];
                    value = findCodeValue(tile);
                    boolean industry = false;

                    // A negative entry ends the list of required features.
                    int featureId;
                    for (int i = 4; i <= 8; i++)
                    {
                        if ((featureId = eventData[datIdx + i]) < 0)
                        {
                            // An empty list, where the first entry is already negative, counts as
                            // met. Otherwise any one unlocked feature is enough. If all five
                            // entries are set and none is unlocked, the requirement fails.
                            industry = (i == 4);
                            break;
                        }

                        if (isFeatureUnlocked(featureId))
                        {
                            industry = true;
                            break;
                        }
                    }

                    if (level < lvl || !industry)
                    {
                        careerStage = 8;
                        offerIndex = addMessage(-1, format(ResourceReader.getText(228), new String[]
                                {
                                    careerName, ResourceReader.getText(getTypeTextId(industryId))
                                }), ResourceReader.getText(272));
                    }
                    else
                    {
                        careerStage = 7;
                        offerIndex = addMessage(-1, format(ResourceReader.getText(228), new String[]
                                {
                                    careerName, ResourceReader.getText(getTypeTextId(industryId))
                                }), ResourceReader.getText(value));
                    }
                    return true;
                }
            }

            // Kind 3 and any other kind have nothing to show, which makes nextStage keep
            // advancing.
            return false;
        }

        String[] params = new String[]
                {
                    careerName, "" + (careerStage - 2)
                };
        String text = format(ResourceReader.getText(won ? 237 : 238), params);
        // Stage records are 6 ints long. For example, careerStage 3 uses offset 6.
        int datIdx = (careerStage - 2) * 6;
        int value = findCodeValue(stageData[datIdx + 2]);
        offerIndex = addMessage(0, text, ResourceReader.getText(value));
        return true;
    }

    private static void showStepMessage(int stepId, int stepIdx, int value, boolean won)
    {
        String t = ResourceReader.getText(272);
        String m;

        switch (stepId)
        {
            case 3:
                // Steps 3 and 4 show a message only when won is set.
                if (!won)
                {
                    return;
                }
                m = ResourceReader.getText(283);
                break;
            case 4:
                if (!won)
                {
                    return;
                }
                m = ResourceReader.getText(282);
                break;

            case 5:
            {
                String name = ResourceReader.getText(findCodeValue(value));
                String text;
                if (won)
                {
                    // The first item of value 1 uses its own text; the others use 223 plus the
                    // index.
                    if (stepIdx == 0 && value == 1)
                    {
                        text = ResourceReader.getText(222);
                    }
                    else
                    {
                        text = ResourceReader.getText(stepIdx + 223);
                    }
                }
                else
                {
                    text = ResourceReader.getText(239);
                }
                addMessage(text, name, won);
                return;
            }

            case 6:
                t = ResourceReader.getText(findCodeValue(value));
                m = won ? ResourceReader.getText(stepIdx + 232) : ResourceReader.getText(240);
                break;
            default:
                return;
        }

        addMessage(m, t, won);
    }

    /**
     * Builds the step table: pairs of (kind, data index) for each day.
     */
    private static void buildStepTable()
    {
        // The table holds one (kind, data index) pair for each of the days returned for calendarMonth.
        int days = daysInMonth(calendarMonth);
        stepTable = new int[days << 1];

        int allocIdx = 0;
        int preSeasonIdx = 0, inSeasonIdx = 0;

        // The first 18 ints of stageData are the three fixed stage records. Each period after that
        // owns 60 ints: 30 for kind 7 steps and 30 for kind 8 steps.
        int inSeasonBase = 18 + monthsPlayed * 60;

        for (int i = 0; i < stepTable.length; i += 2)
        {
            int kind = stepKinds[allocIdx++];
            int objId = 3;
            int clsIdx = 0;

            if (kind >= 0 && kind <= 5)
            {
                objId = 0;
                // Event kinds 0 to 5 map to 9-int records in eventData. For example, kind 2 maps
                // to offset 18.
                clsIdx = kind * 9;
            }
            else if (monthsPlayed < 2)
            {
                if (kind == 7)
                {
                    objId = 1;
                    // For example, with monthsPlayed 1 the base is 78, the second kind 7 step uses
                    // 84, and the first kind 8 step uses 108.
                    clsIdx = inSeasonBase + inSeasonIdx * 6;
                    inSeasonIdx++;
                }
                else if (kind == 8)
                {
                    objId = 2;
                    clsIdx = inSeasonBase + 30 + preSeasonIdx * 6;
                    preSeasonIdx++;
                }
            }

            // Kind 3 is kept for any other step kind and for every step once monthsPlayed reaches 2.
            stepTable[i] = objId;
            stepTable[i + 1] = clsIdx;
        }
    }

    /**
     * Ids wrap after 31 because Java masks the shift count to 5 bits, so an id of 32 aliases id 0.
     * The same applies to the other masks. Every change is saved at once.
     */
    private static void unlockFeature(int featureId)
    {
        featureMask |= (1 << featureId);
        refreshState();
    }

    private static boolean isFeatureUnlocked(int featureId)
    {
        return (featureMask & (1 << featureId)) != 0;
    }

    /**
     * Flags an event as handled.
     */
    private static void markDone(int eventId)
    {
        completedMask |= (1 << eventId);
        refreshState();
    }

    /**
     * Checks whether an event is flagged as handled.
     */
    private static boolean isDone(int eventId)
    {
        return (completedMask & (1 << eventId)) != 0;
    }

    private static void unlockCup(int eventId)
    {
        cupMask |= (1 << eventId);
        refreshState();
    }

    private static boolean isCupUnlocked(int eventId)
    {
        return (cupMask & (1 << eventId)) != 0;
    }

    /**
     * Sets the player's earnings, capped at 9999999, and saves.
     */
    private static void setMoney(int amount)
    {
        // This sets the earnings rather than subtracting; callers pass the new total. Only the
        // upper bound is capped.
        money = amount;

        if (money >= 10000000)
        {
            money = 9999999;
        }

        refreshState();
    }

    /**
     * Records the result of a finished race.
     */
    private static void onRaceResult(boolean success, int purse)
    {

        if (careerStage > 4)
        {
            setMoney(money + purse);

            boolean full = success;

            // Every scheduled race adds 2 while the level is below 50, capped at 50, and a success
            // adds 1 more, up to 100. For example, a level of 49 with a success gives 51.
            if (level < 50)
            {
                if ((level += 2) > 50)
                {
                    level = 50;
                }
            }

            if (full)
            {
                if (++level > 100)
                {
                    level = 100;
                }
            }

            if (level > 20 && !isCupUnlocked(1))
            {
                unlockCup(1);
            }

            if (level > 50 && !isCupUnlocked(2))
            {
                unlockCup(2);
            }

        }

        if (success)
        {
            switch (careerStage)
            {
                case 3:
                    markDone(4);
                    break;

                case 4:
                    markDone(1);
                    break;
            }
        }

        // prevStage keeps the state that was raced, so nextStage can report it. States 2 to 4
        // advance only on success, and state 4 becomes 5, which moves play into the day table.
        prevStage = careerStage;
        if (careerStage >= 2 && careerStage <= 4 && success)
        {
            careerStage++;
        }

        lastRaceWon = success;

        refreshState();
    }

    /**
     * Sets up current step in sequence.
     */
    private static void nextStage(boolean won)
    {
        messageData = null;
        messageTexts = null;
        itemCount = unreadCount = 0;

        int subIdx = calendarDay << 1;
        int datIdx = stepTable[subIdx + 1];
        int tile = stageData[datIdx + 2];
        switch (careerStage)
        {
            case 3:
                markDone(3);
                // Falls through so that state 3 also shows the previous stage message and sets up
                // the current step.
                markDone(7);
                // falls through

            case 4:
                if (prevStage > 1)
                {
                    showStepMessage(careerStage - 1, 0, tile, won);
                }

                postOffer(won);
                break;

            default:
            {
                // Count the steps of the previous kind up to the current one.
                int evnKind = (prevStage == 5 ? 1 : (prevStage == 6 ? 2 : 3));
                int evnItems = 0;
                for (int i = 0; i < stepTable.length; i += 2)
                {
                    if (i > (calendarDay << 1))
                    {
                        break;
                    }

                    if (stepTable[i] == evnKind)
                    {
                        evnItems++;
                    }
                }

                showStepMessage(prevStage, evnItems - 1, tile, won);

                // Advance until a step with something to show is found.
                do
                {
                    int rounds = daysInMonth(calendarMonth);
                    // calendarDay wraps at the day count. calendarMonth runs from 0 to 11 and then increments
                    // calendarYear, and monthsPlayed counts completed periods. The table is rebuilt
                    // because the day count depends on calendarMonth.
                    if (calendarDay + 1 < rounds)
                    {
                        calendarDay++;
                    }
                    else
                    {
                        monthsPlayed++;
                        calendarDay = 0;

                        if (calendarMonth < 11)
                        {
                            calendarMonth++;
                        }
                        else
                        {
                            calendarMonth = 0;
                            calendarYear++;
                        }

                        buildStepTable();
                    }

                    // Update step display info.
                    formatDate(calendarDay + 1, calendarMonth + 1, calendarYear);
                }
                while (!postOffer(won));
                break;
            }
        }
        refreshState();
    }

    private static void prepareCareerRace()
    {
        int subIdx = calendarDay << 1;

        goalText = null;
        descriptionText = null;

        // States 7 and 8 take their mode from the event record instead of a stage record, and
        // state 8 always uses 0.
        if (careerStage == 7)
        {
            int datIdx = stepTable[subIdx + 1];
            gameMode = eventData[datIdx + 1];
            courseIndex = eventData[datIdx + 2];
            return;
        }
        if (careerStage == 8)
        {
            gameMode = 0;
            courseIndex = 0;
            return;
        }

        int datIdx;
        if (careerStage >= 2 && careerStage <= 4)
        {
            datIdx = (careerStage - 2) * 6;
        }
        else
        {
            datIdx = stepTable[subIdx + 1];
        }

        // Stage record fields: 0 is the kind, 1 the category, 2 the turn, 3 the description, 4 the
        // title and 5 the row key.
        categoryType = stageData[datIdx + 1];
        courseIndex = stageData[datIdx + 2];

        titleKeyId = stageData[datIdx + 4];
        descKeyId = stageData[datIdx + 3];
        goalRow = stageData[datIdx + 5];

        goalText = ResourceReader.getText(titleKeyId);
        descriptionText = ResourceReader.getText(descKeyId);

        int evnKind = stageData[datIdx];
        if ((evnKind >= 5 && evnKind <= 8) || categoryType == 4)
        {
            gameMode = 4;
        }
        else if (categoryType == 5)
        {
            gameMode = 2;
        }
        else if (categoryType == 3)
        {
            gameMode = 1;
            // The category 3 title is filled with the first value of its row.
            goalText = format(goalText, new String[]
                    {
                        "" + goalTable[goalRow][0]
                    });
        }
        else
        {
            gameMode = 3;
        }

        // The title is cleared only after setupGoal has run.
        setupGoal();
        if ((evnKind >= 5 && evnKind <= 8) || careerStage == 2)
        {
            goalText = null;
        }

        setMessage(descriptionText);
    }

    /**
     * Draws the legend icons with their texts.
     */
    private static void drawLegend()
    {
        int rowY = 50;
        Sprite icons = activeSprites[6];
        int i = 0;
        while (i < menuCodes.length)
        {
            int frame = menuCodes[i];
            // The icon is centred in a 22 by 10 cell, because - binds tighter than >>. For
            // example, a width of 10 gives x = 26.
            int x = 20 + (22 - icons.getFrameWidth(frame) >> 1);
            int y = rowY + (10 - icons.getFrameHeight(frame) >> 1);
            // While the blink is off, the icon is hidden when a key prompt is showing, or when it
            // is frame 0 and unreadCount is positive.
            if (!isWaitingInput() && (frame != 0 || unreadCount <= 0) || !isBlinkOff())
            {
                icons.drawFrame(frameGraphics, frame, x, y);
            }
            // Icons come in pairs with one text per pair, so the text index is i / 2.
            if (i / 2 < titleLines.length)
            {
                fontArray[0].drawText(frameGraphics, titleLines[i / 2], 43, y, 20);
            }
            i += 2;
            rowY += 20;
        }
    }

    /**
     * Passes the value to every animator.
     */
    private static void updateMenuItems(int elapsed)
    {
        for (int i = 0; i < animators.length; i++)
        {
            animators[i].play(elapsed);
        }
    }

    /**
     * Draws a horizontal button string.
     */
    private static void drawMenuButton(String text, boolean selected, int y, int palette)
    {
        // The right-hand variant only moves and draws the animators and draws no bevel.
        if (selected)
        {
            for (int i = 0; i < animators.length; i++)
            {
                animators[i].setPosition(22, y);
                animators[i].drawCurrent();
            }
        }
        else
        {
            frameGraphics.setColor(12190985);
            drawLine(22, y, 106, y);

            frameGraphics.setColor(14227996);
            // The bevel is 85 pixels wide and 13 high, with its light and dark edges drawn on
            // opposite sides.
            fillScreenRect(22, y + 13 - 1, 85, 1);

            frameGraphics.setColor(7671571);
            fillScreenRect(23, y + 13, 85, 1);

            fillScreenRect(107, y + 1, 1, 13);

            frameGraphics.setColor(14227996);
            drawLine(22, y, 22, y + 13 - 1);
        }

        frameGraphics.setColor(16777215);
        fontArray[0].setPalette(palette);
        fontArray[0].drawText(frameGraphics, text, 64, y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Puts up a introductory message and tutorial window.
     */
    private static void startDialog(int slot, int[] textIds)
    {
        tutorialPages = null;
        tutorialSlot = slot;

        // The bit is cleared immediately, so the tutorial does not repeat in this session. Closing
        // it calls markDone, which keeps it out of unseenTutorialMask on the next load.
        boolean activate = (unseenTutorialMask & (1 << slot)) != 0;

        if (activate)
        {
            // Show the tutorial only once.
            unseenTutorialMask &= ~(1 << slot);

            tutorialPage = 0;

            tutorialPages = textIds;
            showPopup(82, ResourceReader.getText(tutorialPages[tutorialPage]));
            // The cursor is saved here and restored when the last page is closed.
            savedRightLabel = rightKeyLabel;
            savedLeftLabel = leftKeyLabel;
            setKeyLabels(10, 165);
        }
    }

    /**
     * This ignores unseenTutorialMask and keeps tutorialSlot unchanged, so closing it marks whichever slot
     * was set last.
     */
    private static void startLockedDialog()
    {
        tutorialPage = 0;
        tutorialPages = new int[1];
        tutorialPages[0] = 281;
        showPopup(82, ResourceReader.getText(tutorialPages[tutorialPage]));
        savedRightLabel = rightKeyLabel;
        savedLeftLabel = leftKeyLabel;
        setKeyLabels(10, 165);
    }

    /**
     * Advances current help item or closes the tutorial window after the last one.
     */
    private static boolean handleDialogKey(int key, int elapsed)
    {
        // Returns true only when no dialog is open, letting the key pass through. While a dialog
        // is open, every key is consumed.
        boolean fire = false;

        if (tutorialPages == null)
        {
            return true;
        }

        if (key == 13 || key == 6 || key == 6)
        {
            fire = true;
        }

        if (fire)
        {
            // The first confirm after the dialog opens only arms popupState. Pages turn on later
            // presses, and closing resets it to 0.
            if (popupState == 2)
            {
                if (tutorialPage + 1 >= tutorialPages.length)
                {
                    popupState = 0;
                    tutorialPages = null;
                    markDone(tutorialSlot);
                    setKeyLabels(savedRightLabel, savedLeftLabel);

                    updatePopup(elapsed);
                    return false;
                }
                // Advance to next page.
                tutorialPage++;
                showPopup(82, ResourceReader.getText(tutorialPages[tutorialPage]));
            }
            popupWidth = popupTargetWidth;
            popupHeight = popupTargetHeight;
            growTicks = 0;
            popupState = 2;
        }

        updatePopup(elapsed);
        return false;
    }

    private static void drawDialogIfOpen()
    {
        if (null != tutorialPages)
        {
            drawPopup();
        }
    }

    /**
     * Is the popup dialog asking for a keypress?
     */
    private static boolean isWaitingInput()
    {
        if (null == tutorialPages)
        {
            return false;
        }

        // Page 278 is the one that waits for a key press.
        return 278 == tutorialPages[tutorialPage];
    }

    /**
     * Has the key prompt blink gone off scope?
     */
    private static boolean isBlinkOff()
    {
        if (blinkRepeats)
        {
            return blinkTimer > blinkStep;
        }

        // blinkStep must be non-zero here. The prompt alternates every blinkStep units; for
        // example, with a value of 10, positions 1 to 9 are off and 10 to 19 are on.
        return blinkTimer > 0 ? (blinkTimer / blinkStep % 2 == 0) : false;
    }

    /**
     * Updates current animation.
     *
     * @return True while an animation is running.
     */
    private static boolean updateAnim()
    {
        if (litArrow != -1)
        {
            // litArrowTime is not reset here, so it must be cleared when an animation starts.
            litArrowTime += frameDelta;
            if (litArrowTime >= 120L)
            {
                // After 120 ms the frame is set to 2 and the animation ends. true is still
                // returned on that final tick.
                arrowStates[litArrow] = 2;
                litArrow = -1;
            }

            return true;
        }

        return false;
    }

	private static void highlightArrow(int newIndex) {
		// Re-selecting the lit arrow keeps its animation running. -1 means no arrow was lit.
		if (newIndex != litArrow) {
			if (litArrow != -1) {
				arrowStates[litArrow] = 2;
			}

			litArrow = newIndex;
			arrowStates[litArrow] = 1;
			litArrowTime = 0L;
		}
	}

	private static void openPopup(int width, int height) {
		popupState = 1;
		growTicks = 50;
		popupCenterX = 64;
		popupCenterY = 80;
		popupWidth = 0;
		popupHeight = 0;
		popupTargetWidth = width;
		popupTargetHeight = height;
		popupText = null;
	}

	private static void showPopup(int height, String text) {
		openPopup(110, height);
		// 102 plus textOffset 4 on each side fills the 110-pixel target width.
		popupText = fontArray[0].wrapText(text, 102);
		textOffset = 4;
	}

	// Grows the popup until it reaches its full size; returns true while it changes.
	private static boolean updatePopup(int elapsed) {
		switch (popupState) {
			case 1:
				if ((growTicks -= elapsed) <= 0) {
					growTicks = 0;
					popupState = 2;
				}

				// The size grows linearly over the 50 hold ticks. With 25 ticks left and a target
				// width of 110, popupWidth is 55. The tick that reaches state 2 still returns
				// true, so the full size gets drawn once.
				int progress = 50 - growTicks;
				popupWidth = progress * popupTargetWidth / 50;
				popupHeight = progress * popupTargetHeight / 50;
				return true;

			case 2:
				return false;

			default:
				return false;
		}
	}

	private static void drawPopup() {
		if (popupState == 0) {
			return;
		} else {
			// The box stays centred on (popupCenterX, popupCenterY) while it grows. A zero width
			// means it has not started growing, so nothing is drawn.
			int left = popupCenterX - (popupWidth >> 1);
			int top = popupCenterY - (popupHeight >> 1);
			if (popupWidth == 0) {
				return;
			} else {
				int pad = 0;
				frameGraphics.setColor(0);
				drawRectOutline(left - 1, top - 1, popupWidth + 1, popupHeight + 1);
				frameGraphics.setColor(14695477);
				fillScreenRect(left, top, popupWidth, popupHeight);
				// Text appears only at full size, so it never spills out of a growing box.
				if (popupState == 2 && popupText != null) {
					fontArray[0].setPalette(0);
					fontArray[0].drawText(frameGraphics, popupText, left + textOffset, top + textOffset, 20);
				}

				return;
			}
		}
	}

	private static int addMessage(int value, String text, String sender) {
		return addMessage(value, text, sender, 1, 216);
	}

	private static void addMessage(String text, String sender, boolean won) {
		addMessage(-1, text, sender, 0, won ? 217 : -1);
	}

	// Each message takes four ints (read flag, kind, heading, value) and two strings.
	private static int addMessage(int value, String text, String sender, int kind, int headingId) {
		if (messageData == null) {
			messageData = new int[20];
			messageTexts = new String[10];
		}

		if (rebuildingInbox && offerAccepted) {
			messageData[4 * itemCount] = 1;
		} else {
			messageData[4 * itemCount] = 0;
		}

		if (!rebuildingInbox) {
			offerAccepted = false;
		}

		messageData[1 + 4 * itemCount] = kind;
		messageData[3 + 4 * itemCount] = value;
		messageData[2 + 4 * itemCount] = headingId;
		messageTexts[2 * itemCount] = text;
		messageTexts[1 + 2 * itemCount] = sender;
		itemCount++;
		// unreadCount rises for every message whatever its read flag; only openMessage lowers it,
		// and only for flag 0.
		unreadCount++;
		return itemCount - 1;
	}

	private static boolean isOfferAtCursor() {
		if (messageData == null) {
			return false;
		} else if (messageData[1 + 4 * careerCursor] == 1) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isOfferAccepted(int message) {
		if (messageData == null) {
			return false;
		} else if (messageData[message << 2] == 2) {
			return true;
		} else {
			return false;
		}
	}

	private static void openMessage(int index) {
		int textIndex = index << 1;
		if (messageTexts != null) {
			String text = messageTexts[textIndex];
			messageBody = fontArray[0].wrapText(text, 110);
			bodyLineCount = 1;

			// bodyLineCount ends as the line count; wrapped text with two newlines gives 3.
			for (int line = 0; line < messageBody.length(); ++line) {
				if (messageBody.charAt(line) == '\n') {
					++bodyLineCount;
				}
			}

			if (messageData[index << 2] == 0) {
				messageData[index << 2] = 1;
				--unreadCount;
			}

			bodyScroll = 0;
		}
	}

	private static boolean scrollMessage(int key) {
		if (key != 3 && key != 3) {
			if (key == 9 || key == 9) {
				// Four lines fit in view, so the last scroll position is the line count minus 4.
				// Text of four lines or fewer never scrolls.
				if (bodyScroll < bodyLineCount - 4) {
					++bodyScroll;
					highlightArrow(1);
					return true;
				}
			}
		} else if (bodyScroll > 0) {
			--bodyScroll;
			highlightArrow(0);
			return true;
		}

		return false;
	}

	// Month index is zero-based.
	private static int daysInMonth(int month) {
		// February is always 28. Cases 3, 5, 8 and 10 are April, June, September and November.
		switch (month) {
			case 1:
				return 28;

			case 3:
			case 5:
			case 8:
			case 10:
				return 30;

			default:
				return 31;
		}
	}

	private static int getTypeTextId(int index) {
		switch (index) {
			case 0:
				return 242;

			case 1:
				return 243;

			case 2:
				return 244;

			case 3:
				return 245;

			case 4:
				return 246;

			case 5:
				return 247;
		}

		return 0;
	}

	private static int getTypeIcon(int index) {
		switch (index) {
			case 0:
				return 1;

			case 1:
				return 2;

			case 2:
				return 4;

			case 3:
				return 6;

			case 4:
				return 5;

			case 5:
				return 0;
		}

		return -1;
	}

	private static void formatDate(int day, int month, int year) {
		textBuffer.delete(0, textBuffer.length());
		// Each field is zero-padded to two digits: 5, 3, 9 gives "05/03/09". Wider values are
		// written in full.
		if (day < 10) {
			textBuffer.append("0");
		}

		textBuffer.append(day);
		textBuffer.append("/");
		if (month < 10) {
			textBuffer.append("0");
		}

		textBuffer.append(month);
		textBuffer.append("/");
		if (year < 10) {
			textBuffer.append("0");
		}

		textBuffer.append(year);
	}

	private static void drawCalendar(int originX, int originY) {
		activeSprites[13].drawFrame(frameGraphics, 0, 8, 37);
		int pad = 0;
		int cellX = 18;
		int cellY = 37;
		int dataIndex = 0;

		// 35 cells as 7 rows of 5, each 19 wide and 13 tall, starting at (18, 37). stepTable holds
		// two ints per cell: the kind, then an index into eventData.
		for (int cell = 0; cell < 35; ++cell) {
			if (cell < gridCount) {
				fontArray[0].drawText(frameGraphics, "" + (cell + 1), cellX + 1, cellY + 2, 20);
				int iconCode = -1;
				int kind = stepTable[dataIndex];
				int valueIndex = stepTable[dataIndex + 1];
				if (kind == 0) {
					iconCode = getTypeIcon(eventData[valueIndex]);
				}

				if (iconCode != -1) {
					int iconWidth = activeSprites[12].getFrameWidth(iconCode);
					int iconHeight = activeSprites[12].getFrameHeight(iconCode);
					// The icon is centred on (cellX + 13, cellY + 9) inside the cell.
					activeSprites[12].drawFrame(frameGraphics, iconCode, cellX + 13 - (iconWidth >> 1), cellY + 9 - (iconHeight >> 1));
				}
			}

			if ((cell + 1) % 5 == 0) {
				// Set to -1 so that the += 19 below returns the column to 18.
				cellX = -1;
				cellY += 13;
			}

			cellX += 19;
			dataIndex += 2;
		}
	}

	private static void drawCalendarCursor(int x, int y) {
		frameGraphics.setColor(16711680);
		// Same geometry as drawCalendar, so the double outline frames the selected cell.
		int cursorX = 18 + careerCursor % 5 * 19;
		int cursorY = 37 + careerCursor / 5 * 13;
		drawRectOutline(cursorX - 1, cursorY - 1, 21, 15);
		drawRectOutline(cursorX, cursorY, 19, 13);
		if (detailVisible == 1) {
			drawPopup();
			if (popupState == 2) {
				int pair = careerCursor << 1;
				int kind = stepTable[pair];
				int valueIndex = stepTable[pair + 1];
				int value = 0;
				// A cell of any other kind falls back to value 0, which shows type 0's icon and
				// text.
				if (kind == 0) {
					value = eventData[valueIndex];
				}

				activeSprites[12].drawFrame(frameGraphics, getTypeIcon(value), 11, 56);
				String statName = fontArray[0].wrapText(ResourceReader.getText(getTypeTextId(value)), 92);
				fontArray[0].drawText(frameGraphics, statName, 70, 56, 17);
				fontArray[0].drawText(frameGraphics, ResourceReader.getText(248), 8, 76, 20);
				String amount = "-";
				if (kind == 0) {
					amount = "" + eventData[valueIndex + 3];
				}

				fontArray[0].drawText(frameGraphics, ResourceReader.getText(249) + " " + amount, 8, 86, 20);
				if (kind == 0) {
					String itemNames = new String();

					int id;
					for (int loop = 0; loop < 4; ++loop) {
						// eventData holds the type at the index, the amount at +3, and from +4 up
						// to four item ids, cut short by -1.
						if ((id = eventData[valueIndex + 4 + loop]) == -1) {
							break;
						}

						itemNames = itemNames + ResourceReader.getText(findItemName(id)) + " ";
					}

					if (itemNames.compareTo("") != 0) {
						fontArray[0].drawText(frameGraphics, ResourceReader.getText(250) + itemNames, 8, 96, 20);
					}
				}
			}
		}

	}

	private static int findItemName(int kind) {
		// carTable rows are five ints: name text id, type id, sprite index, buy cost, sell price.
		// Returns 0 when no row has the type.
		for (int i = 0; i < carTable.length; i += 5) {
			if (carTable[i + 1] == kind) {
				return carTable[i];
			}
		}

		return 0;
	}

	private static void drawItemDetails(boolean hasBar) {
		int base = selectedEntry * 5;
		int typeId = carTable[base + 1];
		int trackIndex = carTable[base + 2];
		Sprite sprite = activeSprites[trackIndex];
		int bar;
		// An unowned item shows palette 0 with no colour bars, and sprite 15 is drawn over it.
		if (!isFeatureUnlocked(typeId)) {
			carPaint = 0;
		} else {
			for (bar = 0; bar < sprite.paletteCount; ++bar) {
				// The highlight is drawn first, so the colour bar sits on top of it.
				if (bar == carPaint) {
					frameGraphics.setColor(255);
					frameGraphics.fillRect(108, 48 + bar * 6, 10, 7);
				}

				frameGraphics.setColor(barColors[bar]);
				frameGraphics.fillRect(110, 50 + bar * 6, 6, 3);
			}
		}

		sprite.setPalette(carPaint);
		sprite.drawFrame(frameGraphics, 0, 64, 80);
		if (!isFeatureUnlocked(typeId)) {
			activeSprites[15].drawFrame(frameGraphics, 0, 64, 71);
		}

		// statValues holds six ints per entry. The fifth is in tenths, so 25 shows as 2.5.
		bar = selectedEntry * 6;
		fontArray[0].setPalette(0);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(202) + " " + statValues[bar], 3, 88, 20);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(203) + " " + statValues[1 + bar] + ResourceReader.getText(208), 3, 105, 20);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(204) + " " + statValues[2 + bar] + ResourceReader.getText(209), 3, 122, 20);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(205) + " " + statValues[3 + bar] + ResourceReader.getText(210), 50, 97, 20);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(206) + " " + statValues[4 + bar] / 10 + "." + statValues[4 + bar] % 10 + ResourceReader.getText(211), 50, 114, 20);
		fontArray[0].drawText(frameGraphics, ResourceReader.getText(207) + " " + statValues[5 + bar] + ResourceReader.getText(212), 50, 131, 20);
	}

	private static void setTitle(int icon, int textId, int lineId) {
		int[] values;
		(values = new int[1])[0] = lineId;
		setTitle(icon, textId, values);
	}

	private static void setTitle(int icon, int textId, int[] textIds) {
		titleIcon = icon;
		titleText = ResourceReader.getText(textId);
		fontArray[0].measureBlock(titleText);
		if (titleIcon != -1) {
			activeSprites[6].getFrameWidth(titleIcon);
		}

		activeSprites[9].getFrameWidth(1);
		titleLines = new String[textIds.length];

		for (int i = 0; i < titleLines.length; ++i) {
			titleLines[i] = ResourceReader.getText(textIds[i]);
		}

	}

	private static void drawTitle(boolean withHint) {
		activeSprites[9].drawFrame(frameGraphics, 0, 0, 0);
		activeSprites[9].drawFrame(frameGraphics, 1, 0, 0);
		int textX = 12;
		if (titleIcon != -1) {
			// Shift binds looser than subtraction, so this is (12 - height) >> 1, which centres
			// the icon in the 12-pixel bar. A frame 8 high lands at y 2.
			int iconY = 12 - activeSprites[6].getFrameHeight(titleIcon) >> 1;
			activeSprites[6].drawFrame(frameGraphics, titleIcon, 1, iconY);
			textX = activeSprites[6].getFrameWidth(titleIcon) + 1 + 6;
		}

		fontArray[0].setPalette(3);
		fontArray[0].drawText(frameGraphics, titleText, textX, 3, 20);
		if (withHint) {
			fontArray[0].setPalette(2);
			fontArray[0].drawText(frameGraphics, titleLines[0], 18, 19, 20);
		}

	}

	// Appends the value padded to three digits.
	private static void appendPadded(int value) {
		// 7 becomes 007. Values of 1000 or more are written in full.
		if (value < 100) {
			textBuffer.append(0);
		}

		if (value < 10) {
			textBuffer.append(0);
		}

		textBuffer.append(value);
	}

	// Writes the value into textBuffer with a separator every three digits.
	private static void formatNumber(int value, char separator) {
		// The leading group is unpadded and later groups are padded to three. 1234567 with '.'
		// gives 1.234.567, 1005 gives 1.005, and 999 gives 999.
		textBuffer.delete(0, textBuffer.length());
		int millions;
		if ((millions = value / 1000000) != 0) {
			textBuffer.append(millions);
			textBuffer.append(separator);
			value -= millions * 1000000;
		}

		int thousands;
		if ((thousands = value / 1000) != 0 || millions != 0) {
			if (millions != 0) {
				appendPadded(thousands);
			} else {
				textBuffer.append(thousands);
			}

			textBuffer.append(separator);
			value -= thousands * 1000;
		}

		if (thousands == 0 && millions == 0) {
			textBuffer.append(value);
		} else {
			appendPadded(value);
		}

	}

	private static void formatMoney(int value, char separator) {
		// The character is the group separator; text 170 is appended after the number.
		formatNumber(value, separator);
		String text = textBuffer.toString();
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(text);
		textBuffer.append(ResourceReader.getText(170));
	}

	private static void startMoneyCount(int target, int divisor) {
		// The divisor must be non-zero. The sign makes each step head toward target, and
		// updateShop clamps the last step so it lands on target exactly.
		moneyStep = moneyCountBase / divisor;
		if (target < shownMoney) {
			moneyStep = -moneyStep;
		}

		targetMoney = target;
	}

	private static void setShopMode(int state) {
		int scaled = scaleMilli(frameDelta);
		int delay = 10;
		int delta;
		switch (state) {
			case 0:
				// Ends any running count by snapping the shown amount to its target.
				shownMoney = targetMoney;
				popupState = 0;
				// The second soft key keeps id 10 unless the list has entries.
				if (buyableCars.length > 0) {
					delay = 197;
				}
				break;

			case 1:
				showPopup(40, ResourceReader.getText(196));
				delay = 166;
				break;

			case 2:
				int entry = buyableCars[careerCursor];
				int type = carTable[entry + 1];
				int cost = carTable[entry + 3];
				showPopup(40, ResourceReader.getText(192));
				// Money changes at once, while the shown amount scrolls from shownMoney to the new
				// total.
				setMoney(delta = shownMoney - cost);
				unlockFeature(type);
				// The lists are rebuilt after ownership changes. The cursor resets because a list
				// may have shrunk and its offsets shifted.
				collectSellable();
				collectBuyable();
				startMoneyCount(delta, scaled);
				careerCursor = 0;
				delay = 165;
				break;

			case 3:
				popupState = 0;
				shownMoney = targetMoney;
				if (sellableCars.length > 0) {
					delay = 198;
				}
				break;

			case 4:
				showPopup(40, ResourceReader.getText(195));
				delay = 166;
				break;

			case 5:
				int entry2 = sellableCars[careerCursor];
				int type2 = carTable[entry2 + 1];
				int gain = carTable[entry2 + 4];
				showPopup(40, ResourceReader.getText(193));
				setMoney(delta = shownMoney + gain);
				// Clears the type's bit in featureMask before saving.
				featureMask &= ~(1 << type2);
				refreshState();
				collectSellable();
				collectBuyable();
				startMoneyCount(delta, scaled);
				careerCursor = 0;
				delay = 165;
				break;

			case 6:
				showPopup(40, ResourceReader.getText(194));
				delay = 165;
				break;

			default:
				break;
		}

		setKeyLabels(46, delay);
		menuMode = state;
		careerDirty = true;
	}

	private static void collectSellable() {
		int count = carTable.length / 5;
		int n = 0;
		int[] candidates = new int[count];
		int n2 = 0;

		for (int index = 0; index < carTable.length; index += 5) {
			if (carTable[index + 4] > 0 && isFeatureUnlocked(carTable[index + 1])) {
				// Stores the row's offset into carTable (a multiple of 5), not the row number.
				// The result may be empty, which callers check through length.
				candidates[n2++] = index;
			}
		}

		sellableCars = new int[n2];
		System.arraycopy(candidates, 0, sellableCars, 0, n2);
	}

	private static void collectBuyable() {
		int n = 0;
		int count = carTable.length / 5;
		int n2 = 0;
		int[] candidates = new int[count];

		for (int index = 0; index < carTable.length; index += 5) {
			// Buyable means a positive cost and not owned.
			if (carTable[index + 3] > 0 && !isFeatureUnlocked(carTable[index + 1])) {
				candidates[n2++] = index;
			}
		}

		buyableCars = new int[n2];
		System.arraycopy(candidates, 0, buyableCars, 0, n2);
	}

	/**
	 * Event 0 sets up, 1 updates, 2 draws, and 3 drops the lists.
	 */
	private void updateShop(int event) {
		int scaled;
		int key;
		if (event == 0) {
			setTitle(1, 188, 189);
			setKeyLabels(46, 45);
			scaled = 0;
			key = 0;
			arrowStates[0] = 2;
			arrowStates[1] = 2;
			careerCursor = 0;
			collectSellable();
			collectBuyable();
			targetMoney = shownMoney = money;
			setShopMode(0);
			startDialog(4, shopTutorial);
			careerDirty = true;
		}

		if (event == 3) {
			buyableCars = null;
			sellableCars = null;
		}

		if (event == 1) {
			scaled = 0;
			int moved = 0;
			key = firstPressedKey();
			int delay = scaleMilli(frameDelta);
			// Modes 3 to 5 use the sell list; modes 0 to 2 and 6 use the buy list.
			int lockedMode = menuMode != 3 && menuMode != 4 && menuMode != 5 ? 0 : 1;
			int spare = 0;
			int[] list = lockedMode != 0 ? sellableCars : buyableCars;
			if (!handleDialogKey(key, delay)) {
				careerDirty = true;
				return;
			}

			if (updateAnim()) {
				careerDirty = true;
			}

			int moved2;
			if (shownMoney != targetMoney) {
				shownMoney += moneyStep;
				// Clamp so that a step which overshoots ends exactly on the target.
				if (moneyStep < 0 && shownMoney <= targetMoney || moneyStep > 0 && shownMoney >= targetMoney) {
					shownMoney = targetMoney;
				}

				moved2 = 1;
			} else {
				moved2 = 0;
			}

			if (moved2 != 0) {
				careerDirty = true;
			}

			if (key != 3 && key != 3) {
				// The cursor does not move while the confirmation of mode 1 or 4 is up.
				if ((key == 9 || key == 9) && menuMode != 1 && menuMode != 4 && list != null && careerCursor < list.length - 1) {
					++careerCursor;
					careerDirty = true;
				}
			} else if (menuMode != 1 && menuMode != 4 && list != null && careerCursor > 0) {
				--careerCursor;
				careerDirty = true;
			}

			// Key 5 returns from selling to buying and key 7 goes from buying to selling, each
			// only from the list view.
			if (key != 5 && key != 5) {
				if (key != 7 && key != 7) {
					if (key != 13 && key != 6 && key != 6) {
						if (key == 14) {
							switch (menuMode) {
								case 0:
								case 3:
									setPending(36);
									break;
								case 1:
								case 2:
								case 6:
									setShopMode(0);
									break;
								case 4:
								case 5:
									setShopMode(3);
									break;
								default:
									break;
							}
						}
					} else {
						switch (menuMode) {
							case 0:
								if (buyableCars.length > 0) {
									setShopMode(1);
								}
								break;
							case 1:
								// Confirming only counts once the popup has fully grown. The cost
								// is compared with the shown amount, shownMoney, and too little
								// leads to mode 6.
								if (popupState == 2) {
									int entry = buyableCars[careerCursor];
									int cost = carTable[entry + 3];
									setShopMode(cost > shownMoney ? 6 : 2);
								}
								break;
							case 2:
								setShopMode(0);
								break;
							case 3:
								if (sellableCars.length > 0) {
									setShopMode(4);
								}
								break;
							case 4:
								if (popupState == 2) {
									setShopMode(5);
								}
								break;
							case 5:
								setShopMode(3);
								break;
							case 6:
								setShopMode(0);
								break;
							default:
								break;
						}
					}
				} else if (menuMode == 0) {
					careerCursor = 0;
					highlightArrow(1);
					setShopMode(3);
					careerDirty = true;
				}
			} else if (menuMode == 3) {
				careerCursor = 0;
				highlightArrow(0);
				setShopMode(0);
				careerDirty = true;
			}

			switch (menuMode) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
					if (updatePopup(delay)) {
						careerDirty = true;
					}
					break;
				default:
					break;
			}
		}

		// Draws only when something changed or a repaint is forced; careerDirty is cleared at the end.
		if (event == 2 && careerDirty | forceRepaint) {
			scaled = 0;
			key = 0;
			drawTitle(true);
			int headerY = 0 + activeSprites[9].getFrameHeight(0);
			drawImage(uiImages[4], 0, headerY);
			fontArray[0].setPalette(0);
			// Shows shownMoney, not money, so the total counts toward its new value after a trade.
			formatMoney(shownMoney, '.');
			fontArray[0].drawText(frameGraphics, textBuffer.toString(), 124, 6, 24);
			Object unusedObject = null;
			int lockedMode;
			int[] shown;
			int listX;
			int listY;
			if ((lockedMode = menuMode != 3 && menuMode != 4 && menuMode != 5 ? 0 : 1) != 0) {
				activeSprites[14].drawFrame(frameGraphics, 1, 64, 87);
				fontArray[0].drawText(frameGraphics, ResourceReader.getText(191), 27, 70, 20);
				shown = sellableCars;
				listX = 26;
				listY = 82;
			} else {
				activeSprites[14].drawFrame(frameGraphics, 0, 64, 87);
				fontArray[0].drawText(frameGraphics, ResourceReader.getText(190), 11, 52, 20);
				shown = buyableCars;
				listX = 10;
				listY = 64;
			}

			if (shown != null) {
				fontArray[0].setPalette(1);

				int row = 0;
				while (true) {
					if (row >= shown.length) {
						break;
					}

					int entry = shown[row];
					int nameId = carTable[entry];
					int valueId = carTable[entry + (lockedMode != 0 ? 4 : 3)];
					int selected = careerCursor == row ? 1 : 0;
					int value2 = valueId;
					int nameId2 = nameId;
					int y2 = listY;
					int x2 = listX;
					// For the highlighted row, selection frame 3 goes under frame 2.
					if (selected != 0) {
						activeSprites[14].drawFrame(frameGraphics, 3, x2 + 2, y2);
					}

					activeSprites[14].drawFrame(frameGraphics, 2, x2 + 2, y2);
					fontArray[0].drawText(frameGraphics, ResourceReader.getText(nameId2), x2 + 2, y2 + 1, 20);
					// A value of -1 shows no price.
					if (value2 != -1) {
						formatMoney(value2, ',');
						fontArray[0].drawText(frameGraphics, textBuffer.toString(), x2 + 49, y2 + 1, 20);
					}

					listY += activeSprites[14].getFrameHeight(3);
					++row;
				}
			}

			switch (menuMode) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
					drawPopup();
					break;
				default:
					break;
			}

			activeSprites[9].drawFrame(frameGraphics, 2, 0, 142);
			fontArray[0].setPalette(0);
			drawDialogIfOpen();
			careerDirty = false;
		}

	}

	private static void loadCandidate() {
		// driverTable rows hold eight ints.
		int base = candidateIndex << 3;
		candidateName = ResourceReader.getText(driverTable[1 + base]);
		candidateSkillId = driverTable[3 + base];
		candidateAge = driverTable[2 + base];
	}
}
