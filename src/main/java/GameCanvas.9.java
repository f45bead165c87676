import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: state handling and drawing.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    private static int[] scrollOffsets;
    private static int[] bgColors;
    private static int[] itemFlags;
    private static int[][] levelData;
    private static int[] bigRewardAmounts;
    private static int columnCount = 3;
    private static int rowCount = 4;
    private static boolean blinkState = false;
    static Graphics screenGraphics = null;
    static Graphics backGraphics = null;
    static byte[] keyStates;
    private static boolean menuOpen = false;
    private static long frameTime;
    private static boolean running = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    private static long elapsedMillis = 0L;
    private static int currentScreen;
    private static int previousState;
    private static byte delayTicks;
    private static boolean repaintNeeded;
    private static boolean forceRepaint;
    static int frameDelta2;
    private static Image backgroundImage;
    private static Graphics offscreen = null;
    private static long elapsedTime;
    private static boolean dirty;
    private static int activeIndex;
    private static byte[] currentCell;
    static int gameMode;
    private static int[] thresholds = new int[3];
    private static boolean busy;
    static int[] levelCounts;
    private static boolean bossFight;
    private static boolean hasEquipment;
    private static boolean firstRun = true;
    static int scaleFactor;
    private static long animStart;
    private static byte[][] frameData;
    static int minIndex;
    static int baseValue;
    static int baseAngle;
    private static int animFrame;
    private static int battleTurn;
    private static boolean attacking;
    private static Image[] uiImages;
    private static Sprite[] activeSprites;
    private static int[] actionOrder;
    private static boolean dirty2;
    private static StringBuffer scoreBuffer;
    private static Sprite[] fontArray;
    private static String careerName;
    private static int menuPage;
    private static int gripStat;
    private static int powerStat;
    private static int gold;
    private static int level;
    private static int delayA;
    private static int delayB;
    private static int delayC;
    private static int prevStage;
    private static int matchResult;
    private static int choiceIndex;
    private static boolean fired;
    private static int[] gridData;
    private static boolean menuReturnFlag;
    private static int cursorIndex2;
    private static int[] shopOptions;
    private static int[] menuCodes;
    private static boolean menuActive;
    private static Animator cursor;
    private static int[] itemCodes;
    private static int[] pageOrder;
    private static int[] shopItems;
    private static int[] skillIds;
    private static int[] helpOptions;
    private static int scrollMax;
    private static int scrollPos2;
    private static boolean fastMode;
    private static int scrollStep;
    private static int[] animFrames;
    private static int battleTimer;
    private static String helpText2;
    private static int coinCount;
    private static int helpScroll;
    private static int enemyLevel;
    private static int itemCount;
    private static int[] dialogIds;
    private static String[] dialogTexts;
    private static int gridCount;
    private static int gridInputMode;
    private static int[] menuTable;
    private static int selectedEntry;
    private static String[] dialogLines;
    private static int[] musicOrder;
    private static int prevLabelId;
    private static int nextLabelId;
    private static int maxSlots;
    private static int pendingTimer;
    private static int armorIndex;
    private static int lastAmount;
    private static String infoText;
    private static int infoValue;
    private static int infoExtra;
    private static int infoIndex;

    /**
     * Runs one phase of the current state: 0 sets the screen up on entry, 1 handles input and
     * timing, and 2 draws when dirty2 or forceRepaint is set. Each state uses separate ifs, so a
     * call runs only the block matching phase.
     */
    private void updateState(int phase)
    {
        switch (currentScreen)
        {
            case 36:
                if (phase == 0)
                {
                    showMessageList(-1, 174, musicOrder);
                    setCursor2(46, 45);

                    bossFight = false;
                    cursorIndex2 = 3;
                    menuCodes = itemCodes;

                    Image.createImage(128, 7);

                    menuActive = true;
                    (cursor = new Animator(activeSprites[7])).setOffset(0, -1);
                    // Scrolling starts two steps in, with scrollMax fixed at one step for this
                    // visit.
                    scrollPos2 = scrollStep << 1;
                    fastMode = true;
                    scrollMax = scrollStep;

                    startDialog(0, pageOrder);
                    enableBackBuffer();
                    drawMessage(false);
                    // The panel image is placed just below the height of the header frame. The
                    // footer frame always sits at y 142.
                    final int panelY = 0 + activeSprites[9].getFrameHeight(0);
                    drawImageSafe(uiImages[4], 0, panelY);
                    activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                    restoreBuffer();
                    // A result left pending from an earlier visit is reported once on entry, using
                    // the current attacking flag and levelCounts[14]. The flag is cleared right
                    // after.
                    if (menuReturnFlag)
                    {
                        onRaceResult(attacking, levelCounts[14]);
                        nextStage(attacking);
                    }
                    menuReturnFlag = false;
                    dirty2 = true;
                }
                if (phase == 1)
                {
                    final int key = getInput();
                    final int delta = scaleMilli(frameDelta);
                    // scrollPos2 starts at 2 * scrollStep and counts down by the scaled frame
                    // time. In fast mode it wraps by adding 2 * scrollMax. For example, with
                    // scrollStep 40 a value of -5 becomes 75. Otherwise it stops at 0.
                    if ((scrollPos2 -= delta) < 0)
                    {
                        if (!fastMode)
                        {
                            scrollPos2 = 0;
                        }
                        else
                        {
                            scrollPos2 += scrollMax << 1;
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
                        dirty2 = true;

                        return;
                    }

                    // Read again after handleDialogKey has run, so this value comes from a
                    // separate getInput call and not from key.
                    final int preInput = getInput();

                    // Once the whole key sequence has been typed, the next key selects an action
                    if (animFrame >= actionOrder.length)
                    {
                        // Every recognised action resets animFrame, so the whole sequence must be
                        // typed again before the next action. Input 0 leaves the sequence armed,
                        // and any other unlisted key disarms it.
                        switch (preInput)
                        {
                            case 2:
                                attacking = true;
                                onRaceResult(true, 0);
                                nextStage(true);
                                // attacking is true only while onRaceResult and nextStage run,
                                // then it is cleared again.
                                attacking = false;
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            case 3:
                                attacking = false;
                                onRaceResult(false, 0);
                                nextStage(false);
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            case 4:
                                decrementBy(gold + 500000);
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            case 5:
                                decrementBy(0);
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            case 6:
                                level += 10;
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            case 7:
                                level = 0;
                                animFrame = 0;
                                dirty2 = true;
                                return;

                            default:
                                if (preInput != 0)
                                {
                                    animFrame = 0;
                                }
                                break;
                        }
                    }
                    else
                    {
                        // Advance through the sequence while the expected key is held
                        final int expectedKey = actionOrder[animFrame];
                        // A negative entry in keyStates counts as held. This check runs once per
                        // update, so one long press can match several equal entries of actionOrder
                        // in a row.
                        final boolean isPressed = keyStates[expectedKey] < 0;

                        if (isPressed)
                        {
                            animFrame++;
                        }
                        else if (getInput() != 0)
                        {
                            // Any other key restarts the sequence from its first entry. With no
                            // input, progress is kept.
                            animFrame = 0;
                        }
                    }
                    if (coinCount > 0)
                    {
                        dirty2 = true;
                    }

                    cursor.setFrame(frameDelta);

                    boolean animDirty;
                    if (!menuActive)
                    {
                        animDirty = false;
                    }
                    else if (key == 3)
                    {
                        if (cursorIndex2 > 0)
                        {
                            cursorIndex2--;
                            onCursorMove(2);
                            animDirty = true;
                        }
                        else
                        {
                            animDirty = updateAnim();
                        }
                    }
                    else if (key == 9 && cursorIndex2 < menuCodes.length - 1 >> 1)
                    {
                        cursorIndex2++;
                        onCursorMove(3);
                        animDirty = true;
                    }
                    else
                    {
                        animDirty = updateAnim();
                    }
                    if (animDirty)
                    {
                        dirty2 = true;
                    }
                    if (key == 13 || key == 6)
                    {
                        // Even slots of menuCodes hold the action code for each row. Codes not
                        // listed here, including 3, do nothing on confirm.
                        switch (menuCodes[cursorIndex2 << 1])
                        {
                            case 0:
                                if (isDone(3))
                                {
                                    setPending(37);
                                }
                                else
                                {
                                    startDefaultDialog();
                                }
                                break;
                            case 1:
                                if (isDone(4))
                                {
                                    setPending(38);
                                }
                                else
                                {
                                    startDefaultDialog();
                                }
                                break;
                            case 2:
                                if (isDone(1))
                                {
                                    setPending(42);
                                }
                                else
                                {
                                    startDefaultDialog();
                                }
                                break;
                            case 4:
                                if (isDone(7))
                                {
                                    setPending(39);
                                }
                                else
                                {
                                    startDefaultDialog();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    else if (key == 14)
                    {
                        if (activeIndex > 0)
                        {
                            popStep();
                        }
                        else
                        {
                            setPending(14);
                        }
                    }
                    // Set on every update that gets this far, so phase 2 redraws after each one
                    // regardless of the earlier conditional sets.
                    dirty2 = true;
                }
                if (phase == 2)
                {
                    final boolean reDraw = dirty2 | forceRepaint;

                    if (reDraw)
                    {
                        drawBackImage();

                        fontArray[0].setAlign(0);
                        fontArray[0].drawText(backGraphics, careerName, 124, 3, 24);

                        final boolean val1 = isBlinkOff();
                        final boolean val2 = isWaitingInput();
                        // Together with val1 this hides the level only while input is awaited and
                        // isBlinkOff() is true, so the line blinks during a wait and stays steady
                        // otherwise.
                        if (!val2 && !isWaitingInput() || !val1)
                        {
                            fontArray[0].drawText(backGraphics, "Lvl. " + level, 124, 11, 24);
                        }
                        // Same condition as the level line, so gold blinks in step with it.
                        if (!val2 && !isWaitingInput() || !val1)
                        {
                            formatNumberWithUnit(gold, ',');
                            fontArray[0].drawText(backGraphics, scoreBuffer.toString(), 124, 19, 24);
                        }
                        drawMenuItems();
                        presentScreen();
                        dirty2 = false;
                    }
                    // The cursor is drawn on every frame, outside the redraw check. Rows are 20 px
                    // apart starting at y 50, and the sprite is centred in a 22x10 cell at x 20. A
                    // 10 px wide frame lands at x 26.
                    if (helpOptions == null)
                    {
                        final int rowY = 50 + 20 * cursorIndex2;
                        final int x = 20 + (22 - activeSprites[7].getFrameWidth(0) >> 1);
                        final int y = rowY + (10 - activeSprites[7].getFrameHeight(0) >> 1);
                        cursor.setPosition(x, y);
                        cursor.draw();
                    }
                }
                return;
            case 37:
                if (phase == 0)
                {
                    drawRowMenu(0, 213, 214);
                    cursorIndex2 = 0;
                    setMenuState(0);
                    animFrames[0] = 2;
                    animFrames[1] = 2;
                    setCursor2(46, isItemSelected() ? 167 : 10);
                    dialogLines[0] = ResourceReader.getText(214) + coinCount;
                    final int count = itemCount;
                    prevLabelId = 218;
                    nextLabelId = 219;
                    // Slots run from 0 to itemCount - 1. An itemCount of 0 or 1 disables both move
                    // keys.
                    maxSlots = count;
                    startDialog(3, shopItems);
                    pendingTimer = -1;
                    enableBackBuffer();
                    drawMessage(false);
                    final int temp = 0 + activeSprites[9].getFrameHeight(0);
                    drawImageSafe(uiImages[4], 0, temp);
                    activeSprites[11].drawFrame(backGraphics, 0, 3, temp + 2);
                    activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                    restoreBuffer();

                    dirty2 = true;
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
                    final int key = getInput();
                    if (!handleDialogKey(key, scaleMilli(frameDelta)))
                    {
                        handleHelpScroll(0);
                        dirty2 = true;

                        return;
                    }
                    if (key == 5 || key == 7)
                    {
                        boolean moved;
                        if (key == 5 && cursorIndex2 > 0)
                        {
                            cursorIndex2--;
                            onCursorMove(2);
                            moved = true;
                        }
                        else if (key == 7 && cursorIndex2 < maxSlots - 1)
                        {
                            cursorIndex2++;
                            onCursorMove(3);
                            moved = true;
                        }
                        else
                        {
                            moved = false;
                        }
                        if (moved)
                        {
                            setMenuState(cursorIndex2);
                            // The coin line is rebuilt on every move so that it always shows the
                            // current coinCount.
                            dialogLines[0] = ResourceReader.getText(214) + coinCount;
                            setCursor2(46, isItemSelected() ? 167 : 10);
                            dirty2 = true;
                        }
                    }
                    else if (key == 3 || key == 9)
                    {
                        if (handleHelpScroll(key))
                        {
                            dirty2 = true;
                        }
                    }
                    else if (key == 13 || key == 6)
                    {
                        int status;
                        // dialogIds holds four ints per slot: [0] is the mark state, [1] the
                        // status and [2] a text id. Only status 1 can be bought, and a null table
                        // gives status -1.
                        if (dialogIds == null)
                        {
                            status = -1;
                        }
                        else
                        {
                            status = dialogIds[4 * cursorIndex2 + 1];
                        }
                        if (status == 1)
                        {
                            if (isItemLocked(cursorIndex2))
                            {
                                // A locked slot leaves for state 39 on the very next update, with
                                // no delay.
                                pendingTimer = 0;
                            }
                            else
                            {
                                if (dialogIds != null)
                                {
                                    final int idx = 4 * cursorIndex2;
                                    // Mark state 2 is what phase 2 checks before drawing the
                                    // marker frame on this slot.
                                    dialogIds[idx] = 2;
                                    fired = true;
                                    refreshState();
                                }
                                dirty2 = true;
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
                        dirty2 = true;
                    }
                }
                if (phase == 2 && (dirty2 | forceRepaint))
                {
                    drawBackImage();
                    fontArray[0].setStyle(1);

                    if (dialogIds != null)
                    {
                        final Sprite sprite = fontArray[0];
                        final int idx = 4 * cursorIndex2;
                        final int cc = 2 * cursorIndex2;
                        // Line spacing is the font line height plus one character width.
                        final int lineHeight = sprite.getLineHeight() + sprite.getCharWidth();
                        int ii;
                        // A negative text id means the slot has no heading line.
                        if ((ii = dialogIds[idx + 2]) >= 0)
                        {
                            sprite.drawText(backGraphics, ResourceReader.getText(ii), 6, 40, 20);
                        }
                        int y = lineHeight + 40;
                        sprite.drawText(backGraphics, ResourceReader.getText(215) + dialogTexts[cc + 1], 6, y, 20);
                        y += lineHeight;
                        // The first two values are passed one higher than stored, so a stored 0 is
                        // shown as 1.
                        formatDate(delayA + 1, delayB + 1, delayC);
                        sprite.drawText(backGraphics, scoreBuffer.toString(), 6, y, 20);

                        // The clip is saved, narrowed to the 110x46 help box at (6, 83) and then
                        // restored, so the scrolled text cannot spill over the rest of the screen.
                        // Each helpScroll step moves the text up by one line.
                        final int x1 = backGraphics.getClipX();
                        final int y6 = backGraphics.getClipY();
                        final int w1 = backGraphics.getClipWidth();
                        final int z8 = backGraphics.getClipHeight();
                        setClipRect(6, 83, 110, 46);
                        y = 83 - helpScroll * (sprite.getLineHeight() + sprite.getCharWidth());
                        sprite.drawText(backGraphics, helpText2, 6, y, 20);
                        setClipRect(x1, y6, w1, z8);
                        if (dialogIds[idx] == 2)
                        {
                            activeSprites[11].drawFrame(backGraphics, 1, 79, 43);
                        }
                        int frame1 = 2;
                        int frame2 = 5;
                        // Values 1 and 2 pick alternate frames. Any other value keeps the defaults
                        // 2 and 5. Both values are set to 2 on entry.
                        switch (animFrames[0])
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
                        switch (animFrames[1])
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
                        // These two frames are drawn only when enemyLevel is above 4.
                        if (enemyLevel > 4)
                        {
                            activeSprites[11].drawFrame(backGraphics, frame1, 61, 74);
                            activeSprites[11].drawFrame(backGraphics, frame2, 61, 131);
                        }
                    }
                    fontArray[0].setStyle(2);
                    fontArray[0].drawText(backGraphics, dialogLines[0], 18, 19, 20);
                    int frame00 = 0, frame10 = 3;
                    switch (animFrames[2])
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
                    switch (animFrames[3])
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
                    if (cursorIndex2 > 0)
                    {
                        activeSprites[10].drawFrame(backGraphics, frame00, 17, 142);
                        fontArray[0].drawText(backGraphics, ResourceReader.getText(prevLabelId), 18, 143, 20);
                    }
                    if (cursorIndex2 < maxSlots - 1)
                    {
                        activeSprites[10].drawFrame(backGraphics, frame10, 110, 142);
                        fontArray[0].drawText(backGraphics, ResourceReader.getText(nextLabelId), 110, 143, 24);
                    }
                    presentScreen();
                    dirty2 = false;
                }
                return;
            case 38:
                updateMenu(phase);
                return;
            case 39:
                {
                    // menuTable holds five ints per entry: [0] is the name text id and [1] the
                    // state code.
                    final int cursorTemp = selectedEntry * 5;
                    final int stateCode = menuTable[cursorTemp + 1];
                    // A choiceIndex of -1 means there is no choice, which counts as not locked.
                    // Confirming needs either a locked choice or a boss fight, and in both cases
                    // the feature for this entry must be unlocked.
                    final boolean enabled = ((choiceIndex != -1 ? isItemLocked(choiceIndex) : false) || bossFight) && isFeatureUnlocked(stateCode);
                    if (phase == 0)
                    {
                        drawRowMenu(4, 199, 200);
                        dirty2 = true;
                    }
                    if (phase == 1)
                    {
                        final int keyTemp = getInput();
                        if (keyTemp == 3 && isFeatureUnlocked(stateCode))
                        {
                            // Adding 4 before the modulo keeps the result non-negative, because
                            // Java's % keeps the sign of the dividend: 0 wraps to 3. Armor cycles
                            // only when the entry's feature is unlocked.
                            armorIndex = (armorIndex - 1 + 4) % 4;
                            dirty2 = true;
                        }
                        else if (keyTemp == 9 && isFeatureUnlocked(stateCode))
                        {
                            armorIndex = (armorIndex + 1) % 4;
                            dirty2 = true;
                        }
                        else if (keyTemp == 5)
                        {
                            // The selection always cycles over four entries, whatever the size of
                            // menuTable.
                            selectedEntry = (selectedEntry - 1 + 4) % 4;
                            dirty2 = true;
                        }
                        else if (keyTemp == 7)
                        {
                            selectedEntry = (selectedEntry + 1) % 4;
                            dirty2 = true;
                        }
                        else if (keyTemp == 14)
                        {
                            // Back returns to state 40 during a boss fight, and to state 36
                            // otherwise.
                            if (bossFight)
                            {
                                setPending(40);
                            }
                            else
                            {
                                setPending(36);
                            }
                        }
                        else if ((keyTemp == 13 || keyTemp == 6) && enabled)
                        {
                            currentCell[0] = (byte) selectedEntry;
                            // A boss fight keeps the current slots and only resets gameMode. A
                            // normal start clears the slots instead.
                            if (bossFight)
                            {
                                gameMode = 0;
                            }
                            else
                            {
                                clearSlots();
                            }
                            attacking = false;
                            setPending(28);
                        }
                    }
                    if (phase == 2 && (dirty2 | forceRepaint))
                    {
                        final int nameId = menuTable[selectedEntry * 5];
                        dialogLines[0] = ResourceReader.getText(nameId);
                        setCursor2(46, enabled ? 201 : 10);

                        drawMessage(true);
                        final int temp = 0 + activeSprites[9].getFrameHeight(0);
                        drawImageSafe(uiImages[4], 0, temp);
                        activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                        drawItemDetail(true);

                        activeSprites[1].drawFrame(backGraphics, 2, 13, 73);
                        activeSprites[1].drawFrame(backGraphics, 5, 115, 73);
                        dirty2 = false;
                    }
                    return;
                }
            case 40:
                {
                    // shopOptions holds nine ints per entry. Used here are [0] the name text id,
                    // [1] the image index, [3] the feature id and [4] to [8] the detail values.
                    // lastAmount selects one of three entries.
                    final int cursorTemp = 9 * lastAmount;
                    final int featureId;
                    final boolean enabled = isShown(featureId = shopOptions[cursorTemp + 3]);
                    if (phase == 0)
                    {
                        drawRowMenu(3, 2, 200);
                        dirty2 = true;
                    }
                    if (phase == 1)
                    {
                        final int keyTemp = getInput();
                        if (keyTemp == 5)
                        {
                            lastAmount = (lastAmount - 1 + 3) % 3;
                            dirty2 = true;
                        }
                        else if (keyTemp == 7)
                        {
                            lastAmount = (lastAmount + 1) % 3;
                            dirty2 = true;
                        }
                        else if (keyTemp == 14)
                        {
                            popStep();
                        }
                        else if ((keyTemp == 13 || keyTemp == 6) && enabled)
                        {
                            // Entering state 39 with bossFight set changes where its back key and
                            // confirm lead.
                            battleTurn = featureId;
                            bossFight = true;
                            setPending(39);
                        }
                    }
                    if (phase == 2 && (dirty2 | forceRepaint))
                    {
                        final int nameId = shopOptions[cursorTemp];
                        dialogLines[0] = ResourceReader.getText(nameId);
                        setCursor2(46, enabled ? 45 : 10);
                        drawMessage(true);
                        final int temp = 0 + activeSprites[9].getFrameHeight(0);
                        drawImageSafe(uiImages[4], 0, temp);
                        activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                        backGraphics.setColor(0xff0000);
                        drawLine(0, 36, 128, 36);
                        drawImageSafe(uiImages[shopOptions[cursorTemp + 1]], 0, 37);
                        if (!enabled)
                        {
                            activeSprites[15].drawFrame(backGraphics, 0, 64, 64);
                        }
                        // The second red line sits directly under the picture, whatever its
                        // height.
                        final int lineY = 37 + uiImages[shopOptions[cursorTemp + 1]].getHeight();
                        drawLine(0, lineY, 128, lineY);
                        fontArray[0].setStyle(0);
                        fontArray[0].drawText(backGraphics, ResourceReader.getText(267) + " " + ResourceReader.getText(shopOptions[cursorTemp + 4]), 26, 98, 20);

                        // A non-zero [5] selects the first detail layout. Otherwise [7] and the
                        // negated [8] are shown.
                        if (shopOptions[cursorTemp + 5] != 0)
                        {
                            fontArray[0].drawText(backGraphics, ResourceReader.getText(268) + " " + shopOptions[cursorTemp + 5], 26, 110, 20);
                            formatNumber(shopOptions[cursorTemp + 6], '.');
                            fontArray[0].drawText(backGraphics, ResourceReader.getText(269) + " " + scoreBuffer + " " + ResourceReader.getText(hasEquipment ? 168 : 169), 26, 122, 20);
                        }
                        else
                        {
                            formatNumber(shopOptions[cursorTemp + 7], ',');

                            fontArray[0].drawText(backGraphics, ResourceReader.getText(270) + " " + scoreBuffer, 26, 110, 20);
                            String[] arrayTemp = new String[1];
                            // The value is shown negated and turned into a string for
                            // formatMessage.
                            arrayTemp[0] = "" + -shopOptions[cursorTemp + 8];
                            String pl = formatMessage(ResourceReader.getText(271), arrayTemp);

                            fontArray[0].drawText(backGraphics, pl, 26, 122, 20);
                        }
                        activeSprites[1].drawFrame(backGraphics, 2, 13, 100);
                        activeSprites[1].drawFrame(backGraphics, 5, 115, 100);
                        dirty2 = false;
                    }
                    return;
                }
            case 41:
                if (phase == 0)
                {
                    cursorIndex2 = 0;
                    drawRowMenu(5, 183, 184);
                    setCursor2(46, 45);
                    loadInfoItem();
                    dirty2 = true;
                }
                if (phase == 1)
                {
                    final int keyTemp = getInput();
                    if (keyTemp == 5)
                    {
                        // Cycles over five entries, reloading the shown fields after every change.
                        infoIndex = (infoIndex - 1 + 5) % 5;
                        loadInfoItem();
                        dirty2 = true;
                    }
                    else if (keyTemp == 7)
                    {
                        infoIndex = (infoIndex + 1) % 5;
                        loadInfoItem();
                        dirty2 = true;
                    }
                    else if (keyTemp == 13 || keyTemp == 6)
                    {
                        // Confirming copies the shown entry into the career fields, resets the
                        // page and both stage values to their start values, and moves to state 28
                        // with empty slots.
                        careerName = infoText;
                        menuPage = 0;
                        gripStat = infoExtra;
                        powerStat = infoValue;
                        prevStage = 2;
                        matchResult = 2;
                        refreshState();
                        currentCell[0] = 0;
                        clearSlots();
                        attacking = false;
                        setPending(28);
                    }
                    else if (keyTemp == 14)
                    {
                        popStep();
                    }
                }
                if (phase == 2 && (dirty2 | forceRepaint))
                {
                    Sprite f = fontArray[0];
                    drawMessage(true);
                    final int temp = 0 + activeSprites[9].getFrameHeight(0);
                    drawImageSafe(uiImages[4], 0, temp);

                    f.setStyle(2);
                    f.drawText(backGraphics, ResourceReader.getText(185), 20, 59, 20);
                    f.setStyle(0);
                    f.drawText(backGraphics, infoText, 106, 69, 24);

                    f.setStyle(2);
                    f.drawText(backGraphics, ResourceReader.getText(186), 20, 81, 20);
                    f.setStyle(0);
                    f.drawText(backGraphics, ResourceReader.getText(infoValue), 106, 91, 24);

                    f.setStyle(2);
                    f.drawText(backGraphics, ResourceReader.getText(187), 20, 103, 20);
                    f.setStyle(0);
                    f.drawText(backGraphics, "" + infoExtra, 106, 113, 24);

                    activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                    activeSprites[1].drawFrame(backGraphics, 2, 13, 80);
                    activeSprites[1].drawFrame(backGraphics, 5, 115, 80);
                    dirty2 = false;
                }
                return;
            case 42:
                if (phase == 0)
                {
                    // The title text id is offset by delayB.
                    drawRowMenu(2, 241, delayB + 251);
                    setCursor2(46, 45);
                    final int startCell = delayA;
                    final int month = delayB;
                    gridInputMode = 0;
                    // The grid cursor starts at delayA. gridCount, derived from delayB, limits how
                    // far it can move.
                    cursorIndex2 = startCell;
                    gridCount = getAlignment(month);
                    startDialog(1, skillIds);
                    enableBackBuffer();
                    drawMessage(true);

                    fontArray[0].setStyle(0);
                    formatDate(delayA + 1, delayB + 1, delayC);
                    fontArray[0].drawText(backGraphics, scoreBuffer.toString(), 93, 10, 20);
                    formatNumberWithUnit(gold, ',');
                    fontArray[0].drawText(backGraphics, scoreBuffer.toString(), 124, 2, 24);

                    final int temp = 0 + activeSprites[9].getFrameHeight(0);
                    drawImageSafe(uiImages[4], 0, temp);
                    activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
                    fontArray[0].setStyle(3);
                    // The grid and, in phase 2, the selection share the origin (8, 37). They must
                    // move together.
                    drawGrid(8, 37);

                    restoreBuffer();

                    dirty2 = true;
                }
                if (phase == 1)
                {
                    final int key = getInput();
                    final int delta = scaleMilli(frameDelta);
                    if (!handleDialogKey(key, delta))
                    {
                        dirty2 = true;
                        return;
                    }
                    boolean isDirty;
                    switch (gridInputMode)
                    {
                        case 0:
                            if (key == 13 || key == 6)
                            {
                                // gridData holds two ints per cell. Only a cell whose first value
                                // is 0 opens the popup.
                                final int cc = cursorIndex2 << 1;
                                if (gridData[cc] == 0)
                                {
                                    gridInputMode = 1;
                                    initPopup(115, 56);
                                    setCursor2(46, 165);
                                }
                                isDirty = false;
                            }
                            else if (key == 5)
                            {
                                // The grid is five columns wide. Left stops at column 0, and right
                                // stops at column 4 or at the last cell.
                                if (cursorIndex2 % 5 > 0)
                                {
                                    cursorIndex2--;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 7)
                            {
                                if (cursorIndex2 % 5 < 4 && cursorIndex2 < gridCount - 1)
                                {
                                    cursorIndex2++;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 3)
                            {
                                if (cursorIndex2 >= 5)
                                {
                                    cursorIndex2 -= 5;
                                    isDirty = true;
                                }
                                else
                                {
                                    isDirty = false;
                                }
                            }
                            else if (key == 9 && cursorIndex2 < gridCount - 5)
                            {
                                cursorIndex2 += 5;
                                isDirty = true;
                            }
                            else
                            {
                                isDirty = false;
                            }
                            break;

                        case 1:
                            // While the popup is open, confirm closes it and resets battleTimer.
                            // Other keys go to updatePopup.
                            if (key == 13 || key == 6)
                            {
                                battleTimer = 0;
                                gridInputMode = 0;
                                setCursor2(46, 45);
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
                        dirty2 = true;
                    }
                    // Back is checked after the mode switch, so it leaves even while the popup is
                    // open.
                    if (key == 14)
                    {
                        setPending(36);
                    }
                    dirty2 = true;
                }
                if (phase == 2 && (dirty2 | forceRepaint))
                {
                    drawBackImage();
                    drawSelection(8, 37);
                    presentScreen();
                    dirty2 = false;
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

}
