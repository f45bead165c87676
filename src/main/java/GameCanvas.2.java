import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable {
  private static int[] menuItems;
  private static int[] scrollOffsets;
  private static int[] bgColors;
  private static int[] itemFlags;
  private static int[][] levelData;
  private static int[] enabledIndexes;
  private static int[] bigRewardAmounts;
  private static int[][] groupIds;
  private static int[][] ladderTable;
  private static int[][] stageTable;
  private static int[] buttonOrder;
  private static boolean blinkState = false;
  static Graphics screenGraphics = null;
  static Graphics backGraphics = null;
  private static DirectGraphics directGraphics = null;
  private static long frameStamp;
  static byte[] keyStates;
  private static byte[] frameBuffer;
  private static byte[] buffer;
  private static boolean keyPressed;
  private static boolean keyPressedLast;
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
  private static Graphics overlayGraphics = null;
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
  private static byte[] scratchBytes;
  static int gameMode;
  private static int[] slotValues = new int[3];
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
  private static int[][][] cellData;
  private static int rollTimer;
  private static int[] tileCounts;
  private static boolean hasEquipment;
  static int difficulty;
  private static boolean firstRun = true;
  private static int coinCounter;
  private static int bonusTimer;
  private static byte levelIndex = 1;
  static int halfSize;
  static int scaleFactor;
  private static long animStart;
  static int dirtyFlags;
  private static int maxValue;
  static Sprite[] fontSets;
  private static Sprite[] hudSprites;
  private static int comboTimer;
  private static Graphics bufferGraphics;
  private static int lastIndex;
  static int minIndex;
  static Sprite[] buttons;    // [1]
  private static int fadeTimer;
  private static boolean fading;
  private static short[][] sequenceTable;
  private static short[][] sequenceTiming;
  private static String helpText;
  static int baseValue;
  private static int anchor;
  private static int offset;
  private static int lastTrackX;
  static int stepZ;
  private static int originY;
  private static int colorPrimary;
  private static int colorSecondary;
  private static int[] limitsA;
  private static int[] limitsB;
  private static int[] limitsC;
  static Track mainTrack;
  static int branchChoice;
  private static int scrollElapsed;
  static int hudCols;
  private static int cheatStep;
  private static boolean altScreen;
  static int basePos;
  private static Image arrowImage;
  private static int scrollLineTarget;
  private static boolean initialised;
  private static int[] sequenceKeys;
  private static String pendingMessage;
  private static long bonusTimeLeft;
  private static String messageLine;
  private static int messageWidth;
  private static int messageScroll;
  private static boolean needsClear;
  private String titleText = "";
  private String footerText = "";
  private int titleHeight = 0;
  private int footerHeight = 0;
  private Image backgroundImage2 = null;
  private static byte[] levelCurve;
  private static long pausedTotal;
  private static long lastPauseAt;
  private static int pendingId;
  private static boolean hasPending;
  private static boolean needsUpdate;
  private static int sinceStateTicks;
  private static int sinceStateMillis;
  private static String alertText;
  private static String message;
  private static int limitX;
  private static int comboDisplay;
  private static boolean attacking;
  private static Image[] uiImages;
  private static Sprite[] activeSprites;
  private static Sprite[] fontArray;
  private static int cursorX2;
  private static int cursorY2;
  private static int completedMask;
  private static int pendingMask;
  private static int extraMask;
  private static int prevStage;
  private static int matchResult;
  private static boolean forceVictory;
  private static boolean hideHint;
  private static int[] panelSlots;
  private static int selectedEntry;
  private static int armorIndex;
  private static int lastAmount;

  public final void paint(Graphics g) {
    // Returning here also skips the timing update, so elapsed keeps its old value and the first
    // frame after a pause or menu gets a frameDelta that covers the whole gap.
    if (!running || menuOpen) {
      return;
    }

    // milliseconds since the previous frame
    frameDelta = (int) ((frameTime = System.currentTimeMillis()) - elapsed);
    elapsed = frameTime;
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
      keyStates[k] = frameBuffer[k];
      if (frameBuffer[k] != 0) {
        if (frameBuffer[k] < 0) {
          frameBuffer[k] = 0;
        } else if (frameBuffer[k] < 126) {
          frameBuffer[k]++;
          if (k >= 13) {
            frameBuffer[k] = (byte) -frameBuffer[k];
          }
        }
      }
    }

    try {
      screenGraphics = g;
      backGraphics = g;
      directGraphics = DirectUtils.getDirectGraphics(g);
      // timer step used by the animations, four times the frame time
      frameDelta2 = frameDelta << 2;

      // escape during play opens the pause menu (state 32)
      if (currentScreen >= 43 && !gameOver
         && (forceRepaint || keyStates[13] < 0)) {
        previousState = currentScreen;
        if (!forceRepaint) startStopwatch();
        setScreen(32);
        clearKeys();
      }

      switch (currentScreen) {

        case 0:
          // clear screen, wait one tick, stop all sounds
          if (delayTicks == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            Resources.stopAll();
            ++delayTicks;
            break;
          }
          if (delayTicks == 1) {
            ++delayTicks;
            break;
          }
          setScreen(-1);
          break;

        case 1:
          screenGraphics.setColor(16777215);
          fillClippedRect(0, 0, 128, 160);
          Thread.yield();
          {
            Resources.open("/3");
            logoImage = Resources.loadImage(0);
            Resources.close();
          }
          setScreen(2);
          break;

        case 2:
          {
            long sinceStep = frameTime - elapsedTime;
            // Taken as an absolute value, so a clock step backwards still reads as elapsed time.
            if (sinceStep < 0L) sinceStep = -sinceStep;

            setClipRegion(0, 160);

            // Each delayTicks step does one chunk of loading per frame, so the logo stays on
            // screen between loads.
            if (delayTicks == 0 || (repaintNeeded && delayTicks <= 5)) {
              screenGraphics.setColor(16777215);
              fillClippedRect(0, 0, 128, 160);
              screenGraphics.drawImage(logoImage, 64, 80, 3);
              repaintNeeded = false;
            }

            if (delayTicks == 0) {
              elapsedTime = frameTime;
              ++delayTicks;

            } else if (delayTicks == 1) {
              Loader.drawSplash(GloftFEGT.midlet, GloftFEGT.splashArt, 128, 160);
              if (Loader.hasProfile()) {
                menuItems = new int[]{2, 3,
                  Loader.profileKind() == 2 ? 8
                    : (Loader.profileKind() == 0 ? 7 : 9),
                  4, 5, 6, 11};
              } else {
                menuItems = new int[]{2, 3, 4, 5, 6, 11};
              }
              scrollOffsets = new int[]{12, 13, 14};
              bgColors = new int[]{2, 3, 4, 5, 8, 7, 9};
              itemFlags = new int[]{22, 23, 24, 25, 26, 27, 28, 29};
              if (Loader.hasProfile()) {
                // With a profile the table has 19 entries, adds 18 to the first list and fills
                // entry 18. Entries not assigned here stay null.
                levelData = new int[19][];
                levelData[0] = new int[]{14, 10, 45, 6, 16, 18, 8, 9, 10, 12, 0};
                levelData[18] = new int[]{4};
              } else {
                levelData = new int[18][];
                levelData[0] = new int[]{14, 10, 45, 6, 16, 8, 9, 10, 12, 0};
              }
              levelData[6] = new int[]{40};
              levelData[7] = new int[]{-1};
              levelData[8] = new int[]{17, 46, 45, 777, 777, 12};
              levelData[9] = new int[]{18, 46, 10};
              levelData[10] = new int[]{19, 46, 10};
              levelData[12] = new int[]{15, 10, 45, -1, 7, 14};
              levelData[14] = new int[]{21, 10, 10};
              levelData[16] = new int[]{41, 0, 0, 0};
              enabledIndexes = new int[]{5000, 2500, 1000};
              bigRewardAmounts = new int[]{10000, 20000, 50000};
              groupIds = new int[][]{
                {0, 272, 17, 276, -25, 18},
                {2, 273, 18, 277, 0, 15},
                {1, 274, 19, 276, 32, 21}};
              ladderTable = new int[][]{
                {0, 0, 0},
                {1, 0, 0},
                {2, 0, 0},
                {3, 0, 0}};
              stageTable = new int[][]{
                {34, -1, 0},
                {37, 12, 11},
                {38, 10, 9},
                {39, 2, 1},
                {40, -1, 14}};
              buttonOrder = new int[]{3, 2, 7, 9};
              Track.nextTrack = null;
              fadeTimer = 0;
              fading = false;
              busy = false;
              gameOver = true;
              fontSets = new Sprite[10];
              hudSprites = new Sprite[16];
              buttons = new Sprite[1];
              Sprite.lookup = new short[4096];
              scratchBytes = new byte[4];
              hasEquipment = true;
              difficulty = 1;
              levelCounts = new int[21];
              hitCounts2 = new int[10];
              flagged = new boolean[10];
              history = new int[10];
              dirty = true;
              cheatStep = 0;
              altScreen = false;
              Resources.initTables();
              sequenceTable = new short[1][560];
              sequenceTiming = new short[1][4];
              int set = 0;
              try {
                for (; set < 1; set++) {
                  sequenceTiming[set][0] = -1;
                  sequenceTiming[set][1] = 4;
                  sequenceTiming[set][2] = 7;
                  sequenceTiming[set][3] = 2;
                  // Each code in sequenceKeys indexes the 560-slot table that becomes
                  // buttons[0].charMap, and its position is stored there. The byte cast wraps
                  // positions above 127 to negative values. Any exception leaves the table as
                  // filled up to that point.
                  int keyCount = sequenceKeys.length;
                  for (int n = 0; n < sequenceTable[set].length; n++) {
                    sequenceTable[set][n] = 0;
                  }
                  for (int n = 0; n < keyCount; n++) {
                    sequenceTable[set][sequenceKeys[n]] = (byte) n;
                  }
                }
              } catch (Exception ex) {
              }
              ++delayTicks;

            } else if (delayTicks == 2) {
              {
                Resources.open("/6");
                Resources.select(0);
                pendingText = Resources.getString(0);
                Resources.loadSlot(1, 0);
                Resources.close();
              }
              ++delayTicks;

            } else if (delayTicks == 3) {
              {
                Resources.open("/9");
                buttons[0] = new Sprite();
                buttons[0].load(Resources.getSpriteImage(0), 0);
                buttons[0].charMap = sequenceTable[0];
                buttons[0].palette = sequenceTiming[0];
                fontArray = buttons;
                Resources.close();
              }
              ++delayTicks;

            } else if (delayTicks == 4) {
              {
                Resources.open("/11");
                loadSpriteSlot(0, true);
                loadSpriteSlot(1, true);
                Resources.close();
              }
              {
                Resources.open("/4");
                backgroundImage2 = Resources.loadImage(3);
                Resources.close();
              }

              {
                titleText = wrapText(Resources.getString(53), 0, 128);
                buttons[0].setText(titleText);
                titleHeight = Sprite.glyphHeight;
                footerText = wrapText(
                    new StringBuffer()
                        .append(Resources.getString(162))
                        .append(Resources.getString(163))
                        .toString(),
                    0, 128);
                buttons[0].setText(footerText);
                footerHeight = Sprite.glyphHeight;
                loadCareer();
              }
              ++delayTicks;

            } else if (delayTicks == 5 && sinceStep > 1500L) {
              // wait 1500 ms, then start scrolling
              scrollOffset = 0;
              ++delayTicks;
              elapsedTime = frameTime;

            } else if (delayTicks == 6) {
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
                buttons[0].colorMode = 1;
                drawTextAnchored(titleText, scrollY, 17);
                int imageY = scrollY + (titleHeight + 10);
                screenGraphics.drawImage(backgroundImage2, 64, imageY, 17);
                int footerY = imageY + backgroundImage2.getHeight();
                drawTextAnchored(footerText, footerY, 17);
                if (footerY + (footerHeight + 10) <= 160) {
                  ++delayTicks;
                  elapsedTime = frameTime;
                }
              }

            } else if (delayTicks == 7 && sinceStep > 3000L) {
              // free images, go to menu
              logoImage = null;
              backgroundImage2 = null;
              setScreen(12);
            }
          }
          break;

        case 4:
          {
            buffer = new byte[15];
            buffer[0] = 0;
            buffer[3] = 21;
            buffer[9] = 32;
            buffer[5] = 23;
            buffer[7] = 24;
            buffer[6] = 25;
            buffer[3] = 21;
            buffer[5] = 23;
            buffer[6] = 25;
            buffer[7] = 24;
            buffer[9] = 32;
            buffer[11] = 0;
            buffer[13] = 25;
            buffer[14] = 26;
            hideHint = true;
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
            for (int i = 0; i != buffer.length; i++) {
              if (keyStates[i] < 0) pressedKey = buffer[i];
            }
            if (keyStates[6] >= 0 && keyStates[13] >= 0) {
              if (keyStates[14] < 0) pressedKey = 26;
            } else {
              pressedKey = 25;
            }
            Loader.draw(screenGraphics);
            if (Loader.isReady(pressedKey)) {
              buffer = null;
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
          drawBar(75, delayTicks, repaintNeeded);
          repaintNeeded = false;
          // Step 0 only draws the bar. Loading starts from step 1, and when a stage reports done
          // the screen goes to the stored return target menuWidth.
          if (delayTicks > 0 && loadStage(delayTicks)) {
            clearHits(0);
            clearKeys();
            setScreen(menuWidth);
            repaintNeeded = true;
            break;
          }
          ++delayTicks;
          break;
        }

        case 11:
          backgroundImage = null;
          backBuffer = null;
          resetLevel();
          setScreen(menuWidth);
          break;

        case 12:
          // two-item start menu
          if (repaintNeeded) {
            hitCounts2[0] = 0;
            setCursor(24, 80 + hitCounts2[0] * 15);
          }
          setClipRegion(0, 160);
          screenGraphics.setColor(16777215);
          fillClippedRect(0, 0, 128, 160);
          buttons[0].colorMode = 1;
          drawLocalizedText(44, 64, 50, 3);
          for (int i = 0; i < 2; i++) {
            if (i == hitCounts2[0]) {
              setCursorAlt(45, 80 + i * 15 - 1);
              screenGraphics.setColor(16711680);
              screenGraphics.drawRect(39, 80 + i * 15 - 6 - 1, 50, 12);
            }
            drawLocalizedText(i + 42, 64, 80 + i * 15, 3);
          }
          drawTargets(45, true);
          drawTargets(10, false);
          drawSprite(cursorX, cursorY, 0);
          repaintNeeded = false;
          flagged[0] = false;
          if (checkInput(0, 2, 3, 9, true)) {
            difficulty = hitCounts2[0];
            openScreen(10, 13);
          }
          break;

        case 13:
          // title picture, wait for a key
          if (delayTicks == 0) {
            // A non-zero difficulty here gates the music, which starts once per run through
            // firstRun.
            if (difficulty != 0 && firstRun) {
              Resources.playMusic(0);
              firstRun = false;
            }
            setClipRegion(0, 160);
            if (titleImage == null) {
              try {
                Resources.open("/5");
                titleImage = Resources.loadImage(0);
                Resources.close();
              } catch (Exception ex) {
              }
            }
            screenGraphics.drawImage(titleImage, 0, 0, 0);
            buttons[0].setColorMode(1);
            drawLocalizedText(47, 64, 158, 33);
            buttons[0].setColorMode(0);
            // The lowest 9 bits of the running time make the text blink, 256 ms on and 256 ms off.
            if ((elapsedMillis & 511L) <= 255L) {
              drawLocalizedText(0, 64, 130, 33);
            }
            if (hasKeyReleased()) {
              // The screen changes two frames after the release: the next frame sees 4000 and
              // zeroes it, and the frame after that sees 0.
              timeoutTicks = 4000;
              ++delayTicks;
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
            // key sequence in buttonOrder toggles the debug mode
            if (keyStates[buttonOrder[cheatStep]] < 0) ++cheatStep;
            else if (hasKeyReleased()) cheatStep = 0;
            if (cheatStep == buttonOrder.length) {
              cheatStep = 0;
              altScreen = !altScreen;
            }
            if (altScreen && keyStates[4] < 0) {
              // In the alternate mode, key 4 sets the level index to its maximum.
              levelIndex = (byte) levelCurve.length;
              repaintNeeded = true;
            }
            if (keyPressed) {
              if (difficulty != 0 && firstRun) {
                Resources.playMusic(0);
                firstRun = false;
              }
              if (keyPressed && menuY == 10) clearHits(0);
              flagged[0] = true;
              enableBackBuffer();
            }
            updateMenuItems(frameDelta);
            buttons[0].colorMode = 0;
            if (keyPressed) {
              showMessageList(-1, 172, panelSlots);
              drawPanel(false);
              drawImageSafe(uiImages[5], 2, 33);
              drawHitBoxes();
              restoreBuffer();
            }
            drawBackImage();
            hoverX = 0;
            hoverY = 0;
            for (int i = 0; i < 5; i++) {
              // Five rows are centred on the selection, which sits in row 2. Adding the length
              // keeps the index non-negative. For example with 6 items and selection 0, row 0
              // shows (0 - 2 + 6) % 6 = 4.
              int item = (hitCounts2[0] + i - 2 + menuItems.length) % menuItems.length;
              int style;
              if (Loader.hasProfile() && menuItems[item] == menuItems[2]) {
                hoverX = 109;
                hoverY = 60 + i * 13 + 3;
                style = 2;
              } else {
                style = 0;
              }
              drawTitleBar(Resources.getString(menuItems[item]), i == 2, 60 + i * 13, style);
            }
            hudSprites[14].drawFrame(backGraphics, 9, 64, 58, 0);
            hudSprites[14].drawFrame(backGraphics, 6, 64, 127, 0);

            if (Loader.hasProfile() && hoverX != 0 && !hideHint) {
              Sprite s = activeSprites[6];
              if ((elapsedMillis & 511L) <= 255L) s.drawAt(backGraphics, 6, hoverX, hoverY);
            }
            flagged[0] = false;
            if (checkInput(0, menuItems.length, 3, 9, true)) handleStep(hitCounts2[0]);
          }
          break;

        case 15:
          {
            int slot = activeIndex;

            if (repaintNeeded) {
              hitCounts2[slot] = 0;
              repaintNeeded = false;
              enableBackBuffer();
              setClipRegion(0, 160);
              setCursor(64, 73 + hitCounts2[slot] * 13);
              showMessageList(-1, 172, panelSlots);
              drawPanel(false);
              fontArray[0].setColorMode(2);
              drawLocalizedText(171, 64, 47, 3);
              fontArray[0].setColorMode(0);
              drawLocalizedText(42, 64, 73, 3);
              drawLocalizedText(43, 64, 86, 3);
              drawTargets(45, true);
              drawTargets(46, false);
              restoreBuffer();
              setClipRegion(0, 160);
            }

            setCursorAlt(59 - (Sprite.glyphWidth >> 1), 73 + hitCounts2[slot] * 13);
            drawBackImage();
            drawSprite(cursorX, cursorY, 0);
            boolean chosen;
            if (keyStates[14] < 0) {
              hitCounts2[slot] = 0;
              chosen = true;
            } else {
              chosen = checkInput(slot, 2, 3, 9, true);
            }

            if (chosen) {
              // Under screen 17 the second choice is passed on as step 2.
              if (menuY == 17 && hitCounts2[activeIndex] == 1) {
                hitCounts2[activeIndex] = 2;
              }
              handleStep(hitCounts2[activeIndex]);
            }
          }
          break;

        case 17:
          // option panel; repainted only when needed, input checked every frame
          if (repaintNeeded || flagged[activeIndex]) {
            if (keyPressed && menuY == 14) {
              hitCounts2[activeIndex] = 0;
            }

            pageIndex = (byte) scrollOffsets.length;
            enableBackBuffer();
            setClipRegion(0, 160);
            showMessageList(-1, 4, panelSlots);
            drawPanel(false);
            buttons[0].colorMode = 0;

            for (int i = 0; i < pageIndex; i++) {
              drawLocalizedText(scrollOffsets[i], 24, 60 + i * 14, 6);
              int valueId = -1;
              if (i == 0) valueId = difficulty == 0 ? 15 : 16;
              else if (i == 1) valueId = hasEquipment ? 20 : 21;
              if (valueId != -1) drawText(" \\3<\\0 " + Resources.getString(valueId) + " \\3>\\0", 24 + Sprite.glyphWidth, 60 + i * 14, 6);
            }
            drawHitBoxes();
            restoreBuffer();
            repaintNeeded = false;
            flagged[activeIndex] = false;
          }
          setCursorAlt(19, 60 + hitCounts2[activeIndex] * 14);
          drawBackImage();
          drawSprite(cursorX, cursorY, 0);
          // Only the third row acts on confirm. The first two rows show their settings, and only
          // slot 1 toggles them.
          if (checkInput(activeIndex, pageIndex, 3, 9, true) && hitCounts2[activeIndex] == 2) {
            handleStep(2);
          }
          if (activeIndex == 1) flagged[activeIndex] = flagged[activeIndex] || checkToggle(hitCounts2[activeIndex]);
          if (keyStates[14] < 0) popStep();
          break;

        case 18:
          // tips, one page at a time
          {
            if (repaintNeeded) {
              if (keyPressed) hitCounts2[activeIndex] = 0;
              flagged[activeIndex] = true;
              repaintNeeded = false;
              setClipRegion(0, 160);
            }
            if (flagged[activeIndex]) {
              enableBackBuffer();
              setClipRegion(0, 160);
              showMessageList(-1, 5, panelSlots);
              drawPanel(false);
              buttons[0].colorMode = 1;
              buttons[0].colorMode = 0;
              drawHitBoxes();
              // Palette entry 1 is swapped only for the wrapped tip text and then restored, so
              // later text keeps its colour.
              short colorTmp = buttons[0].palette[1];
              buttons[0].palette[1] = 3;
              drawTextAnchored(buttons[0].wrapLines(
                  Resources.getString(itemFlags[hitCounts2[activeIndex]]), -1, -1, 94),
                  80, 3);
              buttons[0].palette[1] = colorTmp;
              restoreBuffer();
              flagged[activeIndex] = false;
            }
            drawBackImage();
            tickCooldown();
            // The page arrows are hidden on the first and last tips.
            if (hitCounts2[activeIndex] != 0)
              drawSprite(2, 80, 1);
            if (hitCounts2[activeIndex] != itemFlags.length - 1)
              drawSprite(126, 80, 0);
            checkInput(activeIndex, itemFlags.length, 5, 7, false);
            if (keyStates[14] < 0) popStep();
          }
          break;

        case 19:
          // credits roll
          {
            if (repaintNeeded) {
              setClipRegion(0, 160);
              screenGraphics.setColor(0);
              fillClippedRect(0, 0, 128, 160);
              drawHitBoxes();
              if (keyPressed) {
                showMessageList(-1, 6, panelSlots);
                scrollLineTarget = -1;
                scrollLine = 48;
                scrollPos = 0;
                scrollText = Resources.getString(scrollLine);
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
              if (scrollPos >= scrollText.length() && scrollLineTarget <= 0) {
                if (++scrollLine == 161) {
                  scrollLineTarget = row;
                }
                if (scrollLine <= 164) {
                  scrollText = null;
                  String s = Resources.getString(scrollLine);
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
                if (scrollLineTarget >= 0) {
                  if (rowA - scrollLineTarget < 2) {
                    setClipRegion(rowY, 10);
                    int yPos =
                        scrollLineTarget * 10 % 120 + 10;
                    screenGraphics.drawImage(arrowImage, 64, yPos, 3);
                    setClipRegion(0, 160);
                  }
                  if (rowA - scrollLineTarget >= 1) {
                    scrollLineTarget = -1;
                  }
                } else {
                  // draw the next line of text, skipping leading spaces
                  int charIdx;
                  for (charIdx = scrollPos; charIdx < scrollText.length()
                      && scrollText.charAt(charIdx) == ' '; charIdx++) {
                  }
                  scrollPos = findLineBreak(
                      scrollText, 0, charIdx, 108);
                  buttons[0].setColorMode(0);
                  drawText(scrollText.substring(charIdx, scrollPos),
                      64, rowY, 17);
                }
              }
              restoreBuffer();
            }
            tickCooldown();
            scrollOffset = nextO;
            // backgroundImage is used as a 120-row ring. The window from y 20 to 130 shows image
            // rows nextO+10..119 followed by rows 0..nextO-1, which hides a 10-row band near the
            // row being rewritten. Once nextO passes 110, only the second blit is needed.
            if (nextO < 110) {
              setClipRegion(20, 110 - nextO);
              screenGraphics.drawImage(
                  backgroundImage, 0, 20 - nextO - 10, 0);
            }
            // The cap keeps the second clip at most 110 rows tall, so it never reaches above y 20.
            int capped = Math.min(nextO, 110);
            setClipRegion(130 - capped, capped);
            screenGraphics.drawImage(
                backgroundImage, 0, 130 - nextO, 0);
            setClipRegion(0, 160);
            drawMessage(false);
            if (scrollLine <= 177 && keyStates[14] >= 0) {
              break;
            }
            popStep();
            if (keyStates[14] >= 0) {
              ++activeIndex;
              activeTimer = 10;
              setScreen(19);
            }
          }
          break;

        case 21:
          completedMask = 0;
          pendingMask = 0;
          extraMask = 0;
          prevStage = 0;
          matchResult = 0;
          refreshState();
          loadCareer();
          lastAmount = 0;
          selectedEntry = 0;
          armorIndex = 0;
          popStep();
          popStep();
          break;

        case 26:
          // results: one row per 4000 timer units, then count up the level progress
          {
            if (repaintNeeded) {
              setClipRegion(0, 160);
              if (keyPressed) {
                flagged[0] = true;
                pageIndex = (byte) -1;
                delayTicks = 0;
                pageIndex = (byte) -1;
                repaintNeeded = false;
                // advanceTable runs with the level, coin and bonus values saved and restored
                // around it, so the count-up below starts from the values held before this result.
                byte savedLevel = levelIndex;
                int savedCoins = coinCounter;
                int savedBonus = bonusTimer;
                advanceTable();
                levelIndex = savedLevel;
                coinCounter = savedCoins;
                bonusTimer = savedBonus;
                if (bossFight) {
                  menuWidth = 14;
                } else {
                  menuWidth = 36;
                  onRaceResult(attacking = busy,
                      levelCounts[14]);
                  nextStage(attacking);
                }
                Resources.playMusic(-1);
              }
            }
            if (flagged[0]) {
              enableBackBuffer();
              setClipRegion(0, 160);
              showMessageList(-1, 33, panelSlots);
              drawPanel(false);
              restoreBuffer();
              rollTimer = 0;
              flagged[0] = false;
            }
            // frameDelta2 is four units per millisecond, so one results row appears per 4000 units
            // (one second). With five stageTable rows, the screen can be left only after 24000
            // units (6 s) and after the bonus has finished counting.
            int stepIdx = (rollTimer += frameDelta2) / 4000;
            if (delayTicks == 0) {
              if (stepIdx < stageTable.length
                  && pageIndex != stepIdx) {
                enableBackBuffer();
                pageIndex = (byte) stepIdx;
                buttons[0].colorMode = 0;
                drawLocalizedText(stageTable[stepIdx][0], 10,
                    46 + stepIdx * 12, 20);
                drawNumber(levelCounts[stageTable[stepIdx][2]],
                    170, 0, 0, 118,
                    46 + stepIdx * 12, 24);
                restoreBuffer();
              }
              drawBackImage();
              if (stepIdx >= stageTable.length + 1
                  && bonusTimer > 0 && levelIndex < levelCurve.length) {
                // Each frame moves one unit from bonusTimer into coinCounter. When the coins reach
                // levelCurve[levelIndex] the surplus carries over and the level rises. Every cell
                // whose third field equals the new level adds one to levelCounts[16].
                if (--bonusTimer >= 0) {
                  ++coinCounter;
                } else {
                  coinCounter += 1 + bonusTimer;
                }
                byte need = levelCurve[levelIndex];
                if (coinCounter >= need) {
                  if (levelIndex < levelCurve.length) {
                    coinCounter -= need;
                    ++levelIndex;
                    for (int r = 0; r < cellData.length; r++) {
                      for (int col = 0; col < cellData[r].length; col++) {
                        if (cellData[r][col][2] == levelIndex) {
                          ++levelCounts[16];
                        }
                      }
                    }
                  } else {
                    coinCounter = levelCurve[levelCurve.length - 1];
                    bonusTimer = 0;
                  }
                }
              }
              // At the top level the count-up stops, so the exit condition below can become true.
              if (levelIndex >= levelCurve.length)
                bonusTimer = 0;
              if (stepIdx >= stageTable.length + 1 && bonusTimer <= 0)
                drawTargets(41, true);
              // Leaving needs key 6 or 13 this frame, every row shown plus one extra second, and
              // the bonus fully counted.
              if ((keyStates[6] >= 0 && keyStates[13] >= 0)
                  || stepIdx < stageTable.length + 1
                  || bonusTimer > 0) {
                break;
              }
              backgroundImage = null;
              backBuffer = null;
              setScreen(menuWidth);
            }
            break;
          }

        case 28:
          drawTargets(10, true);
          drawTargets(10, false);
          if (difficulty != 0) Resources.playSound(0);
          openScreen(11, 29);
          break;

        case 29:
          if (repaintNeeded) {
            if (keyPressed) delayTicks = 0;
            setClipRegion(0, 160);
            screenGraphics.setColor(0);
            fillClippedRect(0, 0, 128, 160);
            buttons[0].colorMode = 0;
            drawTextAnchored(wrapText(helpText, 0, 108), 90, 3);
          }
          if (delayTicks == 0) releaseAll();
          drawBar(15, delayTicks, repaintNeeded);
          repaintNeeded = false;
          // runStep is called with 0, 1, 2 and so on until it returns false. The level counters
          // are cleared only then, before the intro.
          if (!runStep(delayTicks++)) {
            setScreen(46);
            for (int i = 0; i < levelCounts.length; i++) levelCounts[i] = 0;
          }
          break;

        case 30:
          releaseAll();
          // The results screen is used only after a won non-boss race with matchResult above 4.
          // Other finished non-boss games go straight to screen 36.
          if (!busy || bossFight || matchResult <= 4) {
            if (gameOver && !bossFight) {
              attacking = busy;
              forceVictory = true;
              openScreen(10, 36);
            } else {
              openScreen(10, 14);
            }
          } else {
            openScreen(10, 26);
          }
          firstRun = true;
          repaintNeeded = true;
          break;

        case 31:
          // leave the pause menu and resume the music
          if (forceRepaint) {
            Resources.stopAll();
            setScreen(32);
            clearKeys();
          } else {
            // The time spent paused since lastPauseAt is added to pausedTotal, and lastPauseAt is
            // reset before returning to the saved screen.
            pausedTotal += System.currentTimeMillis() - lastPauseAt;
            lastPauseAt = 0L;
            setScreen(previousState);
            clearKeys();
            if (currentScreen != 46) {
              Resources.playMusic(bossFight ? 5 : 4);
            }
          }
          break;

        case 32:
          // pause menu
          if (repaintNeeded) {
            renderFrame();
            paintScreen();
            fillStripes(0);
            if (keyPressedLast || keyPressed) {
              hitCounts2[0] = 0;
            }
            flagged[0] = true;
            repaintNeeded = false;
            Resources.stopAll();
          }
          if (flagged[0]) {
            setClipRegion(0, 160);
            drawDialog(7, colorSecondary, 16, 17);
            for (int i = 0; i < 7; i++) {
              if (i == hitCounts2[0]) {
                screenGraphics.setColor(colorPrimary);
                screenGraphics.fillRect(15, 20 + i * 15, 98, 14);
                screenGraphics.setColor(0);
                screenGraphics.drawRect(15, 20 + i * 15, 97, 13);
              }
              // items 2 and 3 also show their current setting
              int s = -1;
              if (i == 2)
                s = (difficulty == 0 ? 10 : 11);
              else if (i == 3)
                s = (hasEquipment ? 30 : 31);
              if (s == -1) drawLocalizedText(bgColors[i], 64, 20 + i * 15 + 7, 3);
              else
                drawText(Resources.getString(bgColors[i]) + " \\3<\\0 " + Resources.getString(s) + " \\3>\\0", 64, 20 + i * 15 + 7, 3);
            }
            flagged[0] = false;
          }
          if (hitCounts2[0] == 2) {
            flagged[0] = checkToggle(0);
          }
          if (hitCounts2[0] == 3) {
            // While item 3 is selected the dialog is redrawn every frame, whatever the toggle
            // reports.
            flagged[0] = checkToggle(1);
            flagged[0] = true;
          }

          // Every confirmed item except 0 and 2 restarts music track 3. Items 1, 5 and 6 go
          // through the confirm dialog and item 4 opens the text screen.
          if (checkInput(0, bgColors.length, 3, 9, true)) {
            if (hitCounts2[0] != 0 && hitCounts2[0] != 2) {
              Resources.stopAll();
              Resources.playMusic(3);
            }
            switch (hitCounts2[0]) {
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
            paintScreen();
            fillStripes(7171437);
            hitCounts2[1] = 0;
            flagged[1] = true;
            repaintNeeded = false;
          }
          if (flagged[1]) {
            setClipRegion(0, 160);
            int baseY = drawDialog(3, colorSecondary, 16, 17);
            baseY += 7;
            drawLocalizedText(12, 64, baseY + 1, 3);
            baseY += 15;
            for (int i = 0; i < 2; i++) {
              if (i == hitCounts2[1]) {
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
            flagged[1] = false;
          }
          if (keyStates[14] < 0) {
            setScreen(32);
            break;
          }
          if (checkInput(1, 2, 3, 9, true)) {
            if (hitCounts2[1] == 0) {
              setScreen(32);
              break;
            }
            busy = false;
            gameOver = false;
            // The action follows the pause-menu selection still held in hitCounts2[0]: 5 ends the
            // game, 6 restarts from screen 0, and 1 reloads the level and replays its messages.
            if (hitCounts2[0] == 5) {
              clearHits(0);
              setScreen(30);
            } else if (hitCounts2[0] == 6) {
              setScreen(0);
            } else if (hitCounts2[0] == 1) {
              resetLevel2();
              if (message != null)
                setupStep();
              if (alertText != null)
                setMessage(alertText);
              setScreen(46);
            }
          }
          break;

        case 35:
          if (repaintNeeded) {
            if (keyPressed) hitCounts2[1] = 0;
            flagged[1] = true;
            repaintNeeded = false;
          }
          if (flagged[1]) {
            String text;
            if (hitCounts2[1] == 0) {
              text = wrapText(Resources.getString(18), 0, 117);
            } else {
              text = wrapText(helpText, 0, 117);
            }
            int lines = 1;
            for (int ch = 0; ch < text.length(); ch++)
              if (text.charAt(ch) == '\n') lines++;
            renderFrame();
            repaintNeeded = true;
            paintScreen();
            repaintNeeded = false;
            fillStripes(7171437);
            setClipRegion(0, 160);
            drawTextAnchored(text,
                drawDialog(lines, colorSecondary, 16, -1) + lines * 15 / 2, 3);
            flagged[1] = false;
          }
          if (keyStates[14] < 0) setScreen(menuY);
          break;

        case 43:
          {
            if (!gameOver && difficulty != 0) {
              int musicId = bossFight ? 5 : 4;
              if (!Resources.isPlaying(musicId)) {
                Resources.stopAll();
                Resources.playMusic(musicId);
              }
            }

            // game loop
            screenGraphics.setClip(0, 20, 128, 112);
            if (altScreen) {
              if (keyStates[10] < 0) {
                mainTrack.pos = hudCols + 1;
                if (gameMode == 0 || gameMode == 1)
                  branchChoice = (byte) Resources.random(0, 3);
                else if (gameMode == 4 || gameMode == 2)
                  branchChoice = 0;
              }
              if (keyStates[8] < 0) blinkState = !blinkState;
            }
            if (!gameOver) gameOver = mainTrack.pos > hudCols;

            // screen fade
            if (fadeTimer > 0) {
              fadeTimer -= frameDelta2;
              if (fadeTimer <= 0) {
                repaintNeeded = true;
                fading = false;
              } else {
                // While a fade runs, the rest of this frame uses a third of the step, including
                // update() below, the stepZ blend and the result timers. The fade check must stay
                // before update() or the slowdown would lag one frame.
                frameDelta2 /= 3;
                fading = true;
              }
            }

            // message box, built over three frames
            if (lastIndex >= 0) {
              switch (lastIndex) {
                case 0:
                  // The message box is built over three frames as lastIndex counts down: the
                  // background at 2, the text at 1, and at 0 the timer, which is 16000 units (4 s)
                  // unless bonusTimeLeft supplies one.
                  comboTimer = bonusTimeLeft > 0L ? (int) bonusTimeLeft : 16000;
                  bonusTimeLeft = 0L;
                  pendingMessage = null;
                  break;
                case 1: {
                  buttons[0].setColorMode(0);
                  buttons[0].drawText(bufferGraphics, pendingMessage, 50, 9, 3);
                  break;
                }
                case 2:
                  bufferGraphics.setColor(2263091);
                  bufferGraphics.fillRect(0, 0, 100, 18);
                  bufferGraphics.setColor(0xFFFFFF);
                  bufferGraphics.drawRect(1, 1, 97, 15);
              }
              --lastIndex;
            }
            if (offset > 0) {
              // The decay is 200 units per 4096 timer units. For example a 50 ms frame gives
              // frameDelta2 200 and (200 * 200) >> 12 = 9.
              offset -= (200 * frameDelta2) >> 0xc;
              if (offset < 0) offset = 0;
            }

            update(frameDelta2);
            renderFrame();
            if (stepZ > 0) {
              stepZ -= frameDelta2;
              if (stepZ < 0) stepZ = 0;
              // Each frame scales the remaining distance to the level limit by stepZ/6000, so the
              // values approach the limits and match them exactly once stepZ reaches 0. For
              // example anchor 400, limit 280, stepZ 3000 gives 280 + 120 * 3000 / 6000 = 340.
              anchor = limitsA[mainTrack.level] + (anchor - limitsA[mainTrack.level]) * stepZ / 6000;
              baseValue = limitsB[mainTrack.level] + (baseValue - limitsB[mainTrack.level]) * stepZ / 6000;
              originY = limitsC[mainTrack.level] + (originY - limitsC[mainTrack.level]) * stepZ / 6000;
            }
            if (gameOver) {
              // initialised makes the score adjustments below run only once per result, even
              // though this block runs every frame while gameOver holds.
              if (!initialised && gameMode != 2 && gameMode != 1)
                levelCounts[2] = basePos + levelCounts[2];
              // win condition per game mode
              if (matchResult == 2) {
                busy = true;
              } else if (gameMode == 0) {
                busy = (branchChoice <= 2);
              } else if (gameMode == 2) {
                busy = (basePos + levelCounts[19] >= comboDisplay);
                if (!initialised)
                  levelCounts[2] = basePos + levelCounts[19] - comboDisplay;
              } else if (gameMode == 1) {
                // In mode 1 the race time is compared with limitX. Keep levelCounts[20] updated
                // only while the game is not over, otherwise the time would keep growing during
                // the result screen.
                busy = (levelCounts[20] <= limitX);
                if (!initialised)
                  levelCounts[2] = limitX - levelCounts[20];
              } else if (gameMode == 4) {
                busy = (branchChoice == 0);
              }

              initialised = true;
              screenGraphics.setColor(0);
              for (int y = 73; y < 87; y += 2) {
                fillClippedRect(0, y, 128, 1);
              }
              String resultText;
              if (busy) {
                if (branchChoice == 0) {
                  resultText = Resources.getString(19);
                } else if (branchChoice == 1) {
                  resultText = Resources.getString(20);
                } else {
                  resultText = Resources.getString(21);
                }
              } else if (gameMode == 4) {
                resultText = Resources.getString(26);
              } else {
                resultText = Resources.getString(23);
              }
              fontArray[0].setColorMode(2);
              drawText(resultText, 64, 78, 3);
              // The result jingle starts only on the first frame of the result because animStart
              // grows afterwards. Both wait until scrollX has reached 0.
              if (mainTrack.scrollX == 0) {
                if (animStart == 0L) {
                  int tune = busy ? 1 : 2;
                  Resources.stopAll();
                  Resources.playMusic(tune);
                }
                if ((elapsedMillis & 511L) <= 255L) {
                  fontArray[0].setColorMode(2);
                  drawLocalizedText(0, 64, 130, 33);
                }

                if (hasKeyReleased()) {
                  if (gameMode == 4) {
                    if (busy) {
                      levelCounts[0] = 20000;
                    }
                  } else if (gameMode == 3) {
                    if (busy) {
                      levelCounts[0] = 10000;
                    }
                  } else if (gameMode == 0) {
                    if (busy) {
                      if (branchChoice == 0)
                        levelCounts[0] = 10000;
                      else if (branchChoice == 1)
                        levelCounts[0] = 5000;
                      else if (branchChoice == 2)
                        levelCounts[0] = 2000;
                    }
                  } else if (gameMode == 1) {
                    if (busy)
                      levelCounts[0] = 10000;
                  } else if (gameMode == 2 && busy) {
                    levelCounts[0] = 10000;
                  }
                  levelCounts[11] = levelCounts[12];
                  levelCounts[9] = levelCounts[10];
                  levelCounts[1] = levelCounts[2];
                  // The total is the mode reward plus the three copied counters, so the copies
                  // above must happen first.
                  levelCounts[14] = levelCounts[0] + levelCounts[11] + levelCounts[9] + levelCounts[1];
                  setScreen(30);
                  break;
                }
                animStart += (long) frameDelta2;
              }
            }

            if (gameMode == 1 && !gameOver) {
              levelCounts[20] = raceTime();
            }

            resetOrigin();
            if (fading) {
              drawIcon();
            } else {
              paintScreen();
            }
            repaintNeeded = false;

            // debug position readout
            if (altScreen && blinkState) {
              setClipRegion(0, 160);
              screenGraphics.setColor(0);
              screenGraphics.fillRect(0, 0, 128, 12);
              screenGraphics.setColor(0xFF0000);
              screenGraphics.drawString("seg: " + mainTrack.seg + " x,y: " + mainTrack.trackX + "," + mainTrack.trackY, 0, 0, 0);
            }

            // Nothing runs here. Every eighth frame is matched and skipped.
            if ((frameCounter & 7) == 0) {
            }

            break;
          }

        case 46:
          {
            screenGraphics.setClip(0, 20, 128, 112);
            scrollElapsed += frameDelta2;
            Track.advance(frameDelta2);
            int iconIdx = -1;
            switch (delayTicks) {
              case 0:
              case 1:
                anchor = 280;
                if (!hasMessage()) {
                  delayTicks = 2;
                  break;
                }
                // Because of short-circuit evaluation, messageScroll advances only on frames where
                // key 6 reads negative.
                if (keyStates[6] < 0 && (messageScroll += 2) >= messageWidth) {
                  messageLine = null;
                  if (++delayTicks == 1 && message != null) {
                    setMessage(message);
                    break;
                  }
                  delayTicks = 2;
                }
                break;
              case 2:
                anchor = 280;
                scrollElapsed = 2400;
                ++delayTicks;
                break;
              case 3:
                anchor = 280;
                // scrollElapsed was set to 2400 in step 2, so icons 1, 2 and 3 each show for 2400
                // units (600 ms) before play starts.
                iconIdx = 1;
                if (scrollElapsed > 4800)
                  ++delayTicks;
                break;
              case 4:
                anchor = 280;
                iconIdx = 2;
                if (scrollElapsed > 7200)
                  ++delayTicks;
                break;
              case 5:
                mainTrack.level = 1;
                iconIdx = 3;
                if (scrollElapsed > 9600)
                  ++delayTicks;
                break;
              case 6:
                {
                  iconIdx = -1;
                  mainTrack.scrollX = 0;
                  // The shift binds looser than the subtraction, so the difference is shifted. For
                  // example maxValue 1400 gives (376 << 12) / 512 = 3008, inside the 2048..4096
                  // band. The band covers maxValue 1280 to 1536.
                  int ratio = (maxValue - 1024 << 12) / 512;
                  if (ratio >= 2048 && ratio <= 4096) {
                    halfSize = scaleFactor / 4;
                    dirtyFlags |= 0x80000;
                  }
                  if (gameMode == 1) startTimer();
                  setScreen(43);
                  Resources.playMusic(bossFight ? 5 : 4);
                  clearKeys();
                  dirtyFlags |= 0x40000;
                  break;
                }
              default:
                break;
            }

            renderFrame();
            mainTrack.scrollX = 0;
            paintScreen();

            screenGraphics.setClip(0, 0, 128, 160);

            if (iconIdx != -1)
              Track.animator.drawFrame(
                  screenGraphics, iconIdx, 64, 80, 0);

            int v1 = mainTrack.scrollX;
            int v2 = mainTrack.segLengths[1];
            if (keyStates[6] <= 0 && keyStates[3] <= 0) {
              // scrollX eases toward its target by min(3 * frameDelta2, 4096)/4096 of the
              // remaining gap per frame. For example frameDelta2 200 closes 600/4096, about 15%.
              // The target is 0 while neither key 6 nor key 3 is held, otherwise 150% of
              // segLengths[1].
              mainTrack.scrollX = mainTrack.scrollX + ((Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (0 - mainTrack.scrollX)) >> 0xc);
            } else {
              mainTrack.move(frameDelta2);
              mainTrack.scrollX = mainTrack.scrollX + ((Math.min(Math.max(frameDelta2 * 3, 0), 4096) * (v2 * 150 / 100 - mainTrack.scrollX)) >> 0xc);
            }

            // Crossing segLengths[1] sets one dirty bit when going up and another when coming
            // down. Frames that do not cross set neither.
            if (v1 < v2 && mainTrack.scrollX >= v2) {
              dirtyFlags |= 0x20000;
            } else if (v1 >= v2 && mainTrack.scrollX < v2) {
              dirtyFlags |= 0x40000;
            }
          }
          break;

        case 47:
          screenGraphics.setColor(0);
          screenGraphics.setClip(0, 0, 128, 160);
          screenGraphics.fillRect(0, 0, 128, 160);
          minIndex -= frameDelta2;
          if (minIndex < 0) {
            // Once minIndex runs out the track is placed back at its current point with speed and
            // lap state cleared.
            mainTrack.setPosition(mainTrack.pos, mainTrack.seg, mainTrack.trackY, 0);
            lastTrackX = mainTrack.trackX;
            mainTrack.locked = false;
            mainTrack.finished = false;
            mainTrack.laps = 0;
            Track.offsetX = 0;
            Track.lane = -1;
            Track.reset();
            setScreen(menuWidth);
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
              currentScreen = pendingId;
              pendingId = -1;
              setScreen(currentScreen);
            }
            drawTargets(cursorY2, true);
            drawTargets(cursorX2, false);
            ++sinceStateTicks;
            sinceStateMillis += frameDelta;
          }
          break;
      }
      // needsClear is cleared only when the frame finished without an exception. A throw sends the
      // next frame to screen -1.
      needsClear = false;
    } catch (Throwable e2) {
      e2.printStackTrace();
      currentScreen = -1;
    }
    forceRepaint = false;
    // keyPressed reflects keyPressedLast for exactly one frame, then keyPressedLast is cleared.
    keyPressed = keyPressedLast;
    keyPressedLast = false;
  }
}
