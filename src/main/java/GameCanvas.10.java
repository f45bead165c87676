import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private static int[] valueTable;
    private static int[][] tableRows;
    private static int rowCount = 3;
    private static int columnCount = 4;
    static Graphics backGraphics = null;
    static byte[] keyStates;
    private static byte[] dataBuffer;
    private static boolean initialized;
    private static boolean isPlaying = false;
    private static boolean isPaused = false;
    private static int frameCount = 0;
    private static int frameDeltaTime = 0;
    private static long lastFrameTime = 0L;
    private static int gameState;
    private static byte currentMode;
    private static boolean repaintNeeded;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics = null;
    private static long startTime;
    private static int[] xPositions;
    private static int[] yPositions;
    private static byte[] stateBytes;
    static int gameMode;
    private static int[] counters = new int[3];
    private static boolean soundOn;
    private static boolean vibraOn;
    private static byte[][][] frameData;
    private static int[][][] frameBounds;
    private static int[] keyCodes;
    private static boolean hasEquipment;
    static int difficulty;
    private static boolean firstRun = true;
    static int selectedItem;
    private static long pauseTime;
    static int selectedOption;
    static SpriteSheet[] carSprites;
    private static byte[][] levelData;
    private static int[] trackData;
    private static int[][] rowTable;
    private static int categoryType;
    private static int descKeyId;
    private static int titleKeyId;
    private static int rowKeyId;
    private static String alertText;
    private static String message;
    private static int battleTurn;
    private static Image[] uiImages;
    private static SpriteSheet[] activeSprites;
    private static SpriteSheet[] fontArray;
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
    private static boolean isLicensed;
    private static int[] legendIcons;
    private static Animator[] animators;
    private static int[] dialogIds;
    private static int textIndex;
    private static int menuSlot;
    private static int savedCursorX;
    private static int savedCursorY;
    private static int scrollMax;
    private static int scrollPos2;
    private static boolean fastMode;
    private static int[] animFrames;
    private static long animElapsed;
    private static int animIndex;
    private static int battleTimer;
    private static int holdTicks;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int pointerX;
    private static int pointerY;
    private static int coinCount;
    private static int itemCount;
    private static int[] resultIds;
    private static String[] resultTexts;
    private static String[] legendTexts;

    /**
     * Draw line on the graphics context.
     */
    private static void drawLine(int x1, int y1, int x2, int y2)
    {
        backGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Sets the clip on the graphics context
     */
    private static void setClipRect(int x, int y, int w, int h)
    {
        backGraphics.setClip(x, y, w, h);
    }

    /**
     * Draw filled rectangle.
     */
    private static void fillScreenRect(int x, int y, int w, int h)
    {
        backGraphics.fillRect(x, y, w, h);
    }

    /**
     * Draw rectangle outline.
     */
    private static void drawRectOutline(int x, int y, int w, int h)
    {
        backGraphics.drawRect(x, y, w, h);
    }

    /**
     * Returns the index of the first negative key state among the first 15, or 0 if there is none.
     */
    private static int findFreeSlot()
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
            backGraphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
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

        drawMessage(false);

        currentYOffset += activeSprites[9].getHeight(0);
        drawImage(uiImages[4], 0, currentYOffset);
        activeSprites[9].draw(backGraphics, 2, 0, 142);
    }

    private static void setCursor2(int newX, int newY)
    {
        cursorX2 = newX;
        cursorY2 = newY;
    }

    /**
     * Writes the career state to the record store.
     */
    private static void refreshState()
    {
        // Record layout: bytes 0 to 4 hold the header fields and byte 60 holds the license flag;
        // these are always written. Everything else is written only when matchResult is non-zero,
        // and otherwise stays 0. loadCareer reads the same offsets.
        byte[] settings = new byte[61];
        settings[0] = (byte) careerSlot;
        settings[1] = (byte) difficulty;
        settings[2] = (byte) (hasEquipment ? 1 : 0);
        settings[3] = (byte) prevStage;
        settings[4] = (byte) matchResult;
        settings[60] = (byte) (isLicensed ? 1 : 0);

        // The ints are stored little-endian at offsets 5, 9, 13, 17, 21, 44 and 52, each 4 bytes
        // wide.
        if ((matchResult) != 0)
        {
            writeInt(settings, 5, featureMask);
            writeInt(settings, 9, completedMask);
            writeInt(settings, 13, pendingMask);
            writeInt(settings, 17, shownMask);
            writeInt(settings, 21, extraMask);

            if (careerName != null)
            {
                settings[22] = (byte) careerName.length();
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
            settings[42] = (byte) gripStat;
            settings[43] = (byte) powerStat;
            writeInt(settings, 44, gold);
            settings[48] = (byte) level;
            settings[49] = (byte) sponsorLevel;
            settings[50] = (byte) delayA;
            settings[51] = (byte) delayB;
            writeInt(settings, 52, delayC);
            settings[56] = (byte) totalSteps;
            settings[57] = (byte) (armed ? 1 : 0);
            settings[58] = (byte) choiceIndex;
            settings[59] = (byte) (fired ? 1 : 0);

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
        // Defaults are set before reading, so a missing record, a zero matchResult or a failed
        // read leaves these values in place.
        gold = 0;
        level = 0;
        sponsorLevel = 0;
        delayA = 0;
        delayB = 7;
        totalSteps = 0;
        delayC = 8;
        prevStage = 0;
        matchResult = 0;
        armed = true;
        featureMask = 0;
        completedMask = 0;
        pendingMask = 0;
        shownMask = 0;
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
                difficulty = data[idx++];
                hasEquipment = (data[idx++] == 1);
                prevStage = data[idx++];
                // The remaining fields exist only when matchResult is non-zero; otherwise they
                // keep the defaults set above.
                matchResult = data[idx++];
                isLicensed = (data[60] == 1);

                if (matchResult != 0)
                {
                    featureMask = readInt(data, 5);
                    completedMask = readInt(data, 9);
                    pendingMask = readInt(data, 13);
                    shownMask = readInt(data, 17);
                    extraMask = readInt(data, 21);
                    idx = 22;

                    careerName = new String();
                    int nameLength = data[idx++];

                    byte[] temp = new byte[nameLength];

                    copyArray(data, 26, temp, 0, temp.length);
                    careerName = new String(temp);

                    menuPage = data[41];
                    gripStat = data[42];
                    powerStat = data[43];

                    gold = readInt(data, 44);
                    level = data[48];
                    sponsorLevel = data[49];
                    delayA = data[50];
                    delayB = data[51];
                    delayC = readInt(data, 52);
                    totalSteps = data[56];
                    armed = (data[57] == 1);
                    choiceIndex = data[58];
                    fired = (data[59] == 1);
                }
            }
        }
        catch (Exception ex)
        {
            // Fields read before the failure keep their loaded values, and the rest keep the
            // defaults.
            System.out.println("Unable to load career");
        }

        // unlockFeature and markShown each save the record again, so feature 0 and flag 0 are
        // always persisted after a load.
        unlockFeature(0);

        markShown(0);

        // Update current step display info.
        formatDate(delayA + 1, delayB + 1, delayC);

        // Any stored choice is discarded; setupStep sets a new one.
        choiceIndex = -1;

        // Collect the events that are not flagged as done yet.
        availableMask = 0;
        // Only events 0 to 7 are considered. startDialog clears the bit again when its tutorial is
        // shown.
        for (int i = 0; i < 8; i++)
        {
            if (!isDone(i))
            {
                availableMask |= 1 << i;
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
    private static boolean setupStep(boolean weekend)
    {
        choiceIndex = -1;

        // States above 4 take their step from the day table at delayA. States 2 to 4 use the fixed
        // stage records at the start of stageData.
        if (matchResult > 4)
        {
            int subIdx = delayA << 1;
            int clsId = gridData[subIdx];
            int datIdx = gridData[subIdx + 1];

            switch (clsId)
            {
                case 1:
                    matchResult = 5;
                    int tile = stageData[datIdx + 2];
                    int value = findCodeValue(tile);
                    choiceIndex = addItem(0, format(ResourceReader.getText(getStepTextId(1, tile)), new String[]
                            {
                                careerName
                            }), ResourceReader.getText(value));
                    return true;

                case 2:
                    matchResult = 6;
                    tile = stageData[datIdx + 2];
                    value = findCodeValue(tile);
                    choiceIndex = addItem(0, ResourceReader.getText(getStepTextId(2, tile)), ResourceReader.getText(value));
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
                        matchResult = 8;
                        choiceIndex = addItem(-1, format(ResourceReader.getText(228), new String[]
                                {
                                    careerName, ResourceReader.getText(getIconId(industryId))
                                }), ResourceReader.getText(272));
                    }
                    else
                    {
                        matchResult = 7;
                        choiceIndex = addItem(-1, format(ResourceReader.getText(228), new String[]
                                {
                                    careerName, ResourceReader.getText(getIconId(industryId))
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
                    careerName, "" + (matchResult - 2)
                };
        String text = format(ResourceReader.getText(weekend ? 237 : 238), params);
        // Stage records are 6 ints long. For example, matchResult 3 uses offset 6.
        int datIdx = (matchResult - 2) * 6;
        int value = findCodeValue(stageData[datIdx + 2]);
        choiceIndex = addItem(0, text, ResourceReader.getText(value));
        return true;
    }

    private static void showStepMessage(int stepId, int stepIdx, int value, boolean flag)
    {
        String t = ResourceReader.getText(272);
        String m;

        switch (stepId)
        {
            case 3:
                // Steps 3 and 4 show a message only when flag is set.
                if (!flag)
                {
                    return;
                }
                m = ResourceReader.getText(283);
                break;
            case 4:
                if (!flag)
                {
                    return;
                }
                m = ResourceReader.getText(282);
                break;

            case 5:
            {
                String name = ResourceReader.getText(findCodeValue(value));
                String text;
                if (flag)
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
                addItemWithIcon(text, name, flag);
                return;
            }

            case 6:
                t = ResourceReader.getText(findCodeValue(value));
                m = flag ? ResourceReader.getText(stepIdx + 232) : ResourceReader.getText(240);
                break;
            default:
                return;
        }

        addItemWithIcon(m, t, flag);
    }

    /**
     * Builds the step table: pairs of (kind, data index) for each day.
     */
    private static void buildStepTable()
    {
        // The table holds one (kind, data index) pair for each of the days returned for delayB.
        int days = getAlignment(delayB);
        gridData = new int[days << 1];

        int allocIdx = 0;
        int preSeasonIdx = 0, inSeasonIdx = 0;

        // The first 18 ints of stageData are the three fixed stage records. Each period after that
        // owns 60 ints: 30 for kind 7 steps and 30 for kind 8 steps.
        int inSeasonBase = 18 + totalSteps * 60;

        for (int i = 0; i < gridData.length; i += 2)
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
            else if (totalSteps < 2)
            {
                if (kind == 7)
                {
                    objId = 1;
                    // For example, with totalSteps 1 the base is 78, the second kind 7 step uses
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

            // Kind 3 is kept for any other step kind and for every step once totalSteps reaches 2.
            gridData[i] = objId;
            gridData[i + 1] = clsIdx;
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

    private static void markShown(int eventId)
    {
        shownMask |= (1 << eventId);
        refreshState();
    }

    private static boolean isShown(int eventId)
    {
        return (shownMask & (1 << eventId)) != 0;
    }

    /**
     * Sets the player's earnings, capped at 9999999, and saves.
     */
    private static void decrementBy(int gain)
    {
        // This sets the earnings rather than subtracting; callers pass the new total. Only the
        // upper bound is capped.
        gold = gain;

        if (gold >= 10000000)
        {
            gold = 9999999;
        }

        refreshState();
    }

    /**
     * Records the result of a finished race.
     */
    private static void onRaceResult(boolean success, int purse)
    {

        if (matchResult > 4)
        {
            decrementBy(gold + purse);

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

            if (level > 20 && !isShown(1))
            {
                markShown(1);
            }

            if (level > 50 && !isShown(2))
            {
                markShown(2);
            }

        }

        if (success)
        {
            switch (matchResult)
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
        prevStage = matchResult;
        if (matchResult >= 2 && matchResult <= 4 && success)
        {
            matchResult++;
        }

        armed = success;

        refreshState();
    }

    /**
     * Sets up current step in sequence.
     */
    private static void nextStage(boolean weekend)
    {
        resultIds = null;
        resultTexts = null;
        itemCount = coinCount = 0;

        int subIdx = delayA << 1;
        int datIdx = gridData[subIdx + 1];
        int tile = stageData[datIdx + 2];
        switch (matchResult)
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
                    showStepMessage(matchResult - 1, 0, tile, weekend);
                }

                setupStep(weekend);
                break;

            default:
            {
                // Count the steps of the previous kind up to the current one.
                int evnKind = (prevStage == 5 ? 1 : (prevStage == 6 ? 2 : 3));
                int evnItems = 0;
                for (int i = 0; i < gridData.length; i += 2)
                {
                    if (i > (delayA << 1))
                    {
                        break;
                    }

                    if (gridData[i] == evnKind)
                    {
                        evnItems++;
                    }
                }

                showStepMessage(prevStage, evnItems - 1, tile, weekend);

                // Advance until a step with something to show is found.
                do
                {
                    int rounds = getAlignment(delayB);
                    // delayA wraps at the day count. delayB runs from 0 to 11 and then increments
                    // delayC, and totalSteps counts completed periods. The table is rebuilt
                    // because the day count depends on delayB.
                    if (delayA + 1 < rounds)
                    {
                        delayA++;
                    }
                    else
                    {
                        totalSteps++;
                        delayA = 0;

                        if (delayB < 11)
                        {
                            delayB++;
                        }
                        else
                        {
                            delayB = 0;
                            delayC++;
                        }

                        buildStepTable();
                    }

                    // Update step display info.
                    formatDate(delayA + 1, delayB + 1, delayC);
                }
                while (!setupStep(weekend));
                break;
            }
        }
        refreshState();
    }

    private static void clearSlots()
    {
        int subIdx = delayA << 1;

        message = null;
        alertText = null;

        // States 7 and 8 take their mode from the event record instead of a stage record, and
        // state 8 always uses 0.
        if (matchResult == 7)
        {
            int datIdx = gridData[subIdx + 1];
            gameMode = eventData[datIdx + 1];
            battleTurn = eventData[datIdx + 2];
            return;
        }
        if (matchResult == 8)
        {
            gameMode = 0;
            battleTurn = 0;
            return;
        }

        int datIdx;
        if (matchResult >= 2 && matchResult <= 4)
        {
            datIdx = (matchResult - 2) * 6;
        }
        else
        {
            datIdx = gridData[subIdx + 1];
        }

        // Stage record fields: 0 is the kind, 1 the category, 2 the turn, 3 the description, 4 the
        // title and 5 the row key.
        categoryType = stageData[datIdx + 1];
        battleTurn = stageData[datIdx + 2];

        titleKeyId = stageData[datIdx + 4];
        descKeyId = stageData[datIdx + 3];
        rowKeyId = stageData[datIdx + 5];

        message = ResourceReader.getText(titleKeyId);
        alertText = ResourceReader.getText(descKeyId);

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
            message = format(message, new String[]
                    {
                        "" + rowTable[rowKeyId][0]
                    });
        }
        else
        {
            gameMode = 3;
        }

        // The title is cleared only after updateEventInfo has run.
        updateEventInfo();
        if ((evnKind >= 5 && evnKind <= 8) || matchResult == 2)
        {
            message = null;
        }

        setMessage(alertText);
    }

    /**
     * Draws the legend icons with their texts.
     */
    private static void drawLegend()
    {
        int rowY = 50;
        SpriteSheet icons = activeSprites[6];
        int i = 0;
        while (i < legendIcons.length)
        {
            int frame = legendIcons[i];
            // The icon is centred in a 22 by 10 cell, because - binds tighter than >>. For
            // example, a width of 10 gives x = 26.
            int x = 20 + (22 - icons.getWidth(frame) >> 1);
            int y = rowY + (10 - icons.getHeight(frame) >> 1);
            // While the blink is off, the icon is hidden when a key prompt is showing, or when it
            // is frame 0 and coinCount is positive.
            if (!isWaitingInput() && (frame != 0 || coinCount <= 0) || !isBlinkOff())
            {
                icons.draw(backGraphics, frame, x, y);
            }
            // Icons come in pairs with one text per pair, so the text index is i / 2.
            if (i / 2 < legendTexts.length)
            {
                fontArray[0].drawText(backGraphics, legendTexts[i / 2], 43, y, 20);
            }
            i += 2;
            rowY += 20;
        }
    }

    /**
     * Passes the value to every animator.
     */
    private static void updateMenuItems(int items)
    {
        for (int i = 0; i < animators.length; i++)
        {
            animators[i].play(items);
        }
    }

    /**
     * Draws a horizontal button string.
     */
    private static void drawTitleBar(String text, boolean isRight, int offset, int value)
    {
        // The right-hand variant only moves and stops the animators and draws no bevel.
        if (isRight)
        {
            for (int i = 0; i < animators.length; i++)
            {
                animators[i].setPosition(22, offset);
                animators[i].stop();
            }
        }
        else
        {
            backGraphics.setColor(12190985);
            drawLine(22, offset, 106, offset);

            backGraphics.setColor(14227996);
            // The bevel is 85 pixels wide and 13 high, with its light and dark edges drawn on
            // opposite sides.
            fillScreenRect(22, offset + 13 - 1, 85, 1);

            backGraphics.setColor(7671571);
            fillScreenRect(23, offset + 13, 85, 1);

            fillScreenRect(107, offset + 1, 1, 13);

            backGraphics.setColor(14227996);
            drawLine(22, offset, 22, offset + 13 - 1);
        }

        backGraphics.setColor(16777215);
        fontArray[0].setAlpha(value);
        fontArray[0].drawText(backGraphics, text, 64, offset + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Puts up a introductory message and tutorial window.
     */
    private static void startDialog(int slot, int[] textIds)
    {
        dialogIds = null;
        menuSlot = slot;

        // The bit is cleared immediately, so the tutorial does not repeat in this session. Closing
        // it calls markDone, which keeps it out of availableMask on the next load.
        boolean activate = (availableMask & (1 << slot)) != 0;

        if (activate)
        {
            // Show the tutorial only once.
            availableMask &= ~(1 << slot);

            textIndex = 0;

            dialogIds = textIds;
            showPopup(82, ResourceReader.getText(dialogIds[textIndex]));
            // The cursor is saved here and restored when the last page is closed.
            savedCursorX = cursorX2;
            savedCursorY = cursorY2;
            setCursor2(10, 165);
        }
    }

    /**
     * This ignores availableMask and keeps menuSlot unchanged, so closing it marks whichever slot
     * was set last.
     */
    private static void startDefaultDialog()
    {
        textIndex = 0;
        dialogIds = new int[1];
        dialogIds[0] = 281;
        showPopup(82, ResourceReader.getText(dialogIds[textIndex]));
        savedCursorX = cursorX2;
        savedCursorY = cursorY2;
        setCursor2(10, 165);
    }

    /**
     * Advances current help item or closes the tutorial window after the last one.
     */
    private static boolean handleDialogKey(int x, int y)
    {
        // Returns true only when no dialog is open, letting the key pass through. While a dialog
        // is open, every key is consumed.
        boolean fire = false;

        if (dialogIds == null)
        {
            return true;
        }

        if (x == 13 || x == 6 || x == 6)
        {
            fire = true;
        }

        if (fire)
        {
            // The first confirm after the dialog opens only arms battleTimer. Pages turn on later
            // presses, and closing resets it to 0.
            if (battleTimer == 2)
            {
                if (textIndex + 1 >= dialogIds.length)
                {
                    battleTimer = 0;
                    dialogIds = null;
                    markDone(menuSlot);
                    setCursor2(savedCursorX, savedCursorY);

                    updatePopup(y);
                    return false;
                }
                // Advance to next page.
                textIndex++;
                showPopup(82, ResourceReader.getText(dialogIds[textIndex]));
            }
            lastPointerX = pointerX;
            lastPointerY = pointerY;
            holdTicks = 0;
            battleTimer = 2;
        }

        updatePopup(y);
        return false;
    }

    private static void endDialogIfOpen()
    {
        if (null != dialogIds)
        {
            drawPopup();
        }
    }

    /**
     * Is the popup dialog asking for a keypress?
     */
    private static boolean isWaitingInput()
    {
        if (null == dialogIds)
        {
            return false;
        }

        // Page 278 is the one that waits for a key press.
        return 278 == dialogIds[textIndex];
    }

    /**
     * Has the key prompt blink gone off scope?
     */
    private static boolean isBlinkOff()
    {
        if (fastMode)
        {
            return scrollPos2 > scrollMax;
        }

        // scrollMax must be non-zero here. The prompt alternates every scrollMax units; for
        // example, with a value of 10, positions 1 to 9 are off and 10 to 19 are on.
        return scrollPos2 > 0 ? (scrollPos2 / scrollMax % 2 == 0) : false;
    }

    /**
     * Updates current animation.
     *
     * @return True while an animation is running.
     */
    private static boolean updateAnim()
    {
        if (animIndex != -1)
        {
            // animElapsed is not reset here, so it must be cleared when an animation starts.
            animElapsed += frameDeltaTime;
            if (animElapsed >= 120L)
            {
                // After 120 ms the frame is set to 2 and the animation ends. true is still
                // returned on that final tick.
                animFrames[animIndex] = 2;
                animIndex = -1;
            }

            return true;
        }

        return false;
    }
}
