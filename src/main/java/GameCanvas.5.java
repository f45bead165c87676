import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: staged loading, resource release and HUD drawing.
public final class GameCanvas extends FullCanvas implements Runnable {
	private static final int SCREEN_WIDTH = 128;
	private static final int SCREEN_HEIGHT = 160;
	private static final int FONT_COUNT = 10;
	private static final int TEXT_BAR_HEIGHT = 26;
	private static int[] valueTable;
	private static int[][] valueGrid;
	private static int[][] ladderTable;
	private static boolean blinkState = false;
	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;
	private static long frameStamp;
	private static byte[] buffer;
	private static int frameCounter = 0;
	private static long elapsedMillis = 0L;
	private static int currentScreen;
	private static byte delayTicks;
	private static boolean repaintNeeded;
	private static boolean forceRepaint;
	static int frameDelta2;
	private static String pendingText;
	private static boolean dirty;
	private static byte[] currentCell;
	static int gameMode;
	private static boolean busy;
	static boolean gameOver;
	static int[] levelCounts;
	private static boolean hasEquipment;
	static int scaleFactor;
	static int dirtyFlags;
	static Sprite[] fontSets;
	private static byte[][] frameData;
	private static Image[][] frameImages;
	private static int flashTimer;
	private static Image flashImage;
	private static Graphics bufferGraphics;
	static Sprite[] buttons;
	private static Sprite mainWidget;
	private static int[] counters;
	private static Image skyImage;
	private static int colorPrimary;
	private static int colorSecondary;
	static int bufferLength;
	static int[] angleX;
	static int[] angleY;
	static byte[] spriteData;
	static int layerCount;
	private static byte[] blockSizes;
	private static short[][][] blockData;
	static short[][] blockPoints;
	private static int[] bandWidths;
	private static int[][] bandColors;
	private static byte[] bandFlags;
	private static short[][] colliders;
	static short[][] edgeTriples;
	private static int[] sinTable;
	static int[] cellOffsets;
	static byte[] extraKinds;
	static short[] extraValues;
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
	private static int[] extraColors;
	private static short[] debrisX;
	private static short[] debrisY;
	private static int[] limitsA;
	private static int[] limitsB;
	private static int[] limitsC;
	private static int playerSlot;
	private static int cursorSlot;
	static Track mainTrack;
	static Track auxTrack;
	private static Track[] tracks;
	static int branchChoice;
	static int hudCols;
	static int basePos;
	private static boolean dualTrack;
	private static boolean[] slotReady;
	private static int pendingHint;
	private static int pendingPriority;
	private static int[][] hudLayout;
	private static int fadeProgress;
	private static int animTimer;
	private static String messageLine;
	private static int messageWidth;
	private static int messageScroll;
	private static int categoryType;
	private static int limitX;
	private static int comboDisplay;
	private static int hitsDone;
	private static int rightCount;
	private static int goalCount;
	private static int battleTurn;
	private static Sprite[] fontArray;
	private static int armorIndex;

	// Runs one loading step; returns false when the last step is reached.
	private static boolean runStep(int step) throws IOException {
		// Step numbers with no case do nothing and still return true, so the caller keeps
		// advancing.
		switch (step) {
			case 1:
				buttons[0].buildImages();
				slotReady = new boolean[10];
				System.gc();
				ResourceReader.open("/7");
				ResourceReader.loadRange(0, 0);
				ResourceReader.finish();
				break;
			case 2:
				ResourceReader.open("/10");
				ResourceReader.loadEntry(1);
				ResourceReader.loadEntry(2);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(-1);
				ResourceReader.loadEntry(4);
				ResourceReader.loadEntry(5);
				ResourceReader.finish();
				enemyHp = new int[8];
				enemyX = new int[9];
				enemyY = new int[9];
				enemyVx = new int[9];
				enemyVy = new int[8];
				enemyState = new int[8];
				enemyTimer = new int[8];
				enemyFrame = new int[8];
				bulletX = new int[9];
				bulletY = new int[8];
				bulletVx = new int[9];
				bulletVy = new int[9];
				bulletKind = new short[8];
				lanes = new Track[8][10];
				bulletLife = new short[8];
				laneTracks = new Track[8][10];
				particleX = new int[9];
				particleY = new int[9];
				particleLife = new int[9];
				// 132 is the top of the bottom HUD bar drawn by paintScreen.
				clipBottom = 132;
				break;
			case 3:
				// The level gets gameMode only for mode 3 with category 6 or 7; every other case
				// loads as mode 0.
				if (gameMode == 3 && (categoryType == 7 || categoryType == 6)) {
					loadLevel(battleTurn, gameMode);
				} else
					loadLevel(battleTurn, 0);
				break;
			case 5:
				ResourceReader.open("/4");
				skyImage = ResourceReader.readImage(counters[0]);
				ResourceReader.close();
				break;
			case 8:
				updateSprites(false);
				break;
			case 9:
				slotReady[0] = true;
				break;
			case 10:
				slotReady[8] = true;
				slotReady[9] = true;
				break;
			case 11:
				mainTrack = new Track(0);
				playerSlot = loadFrameData(ladderTable[currentCell[0]][0], mainTrack);
				mainTrack.cellX = bufferLength - 1;
				mainTrack.cellY = 1023;
				mainTrack.power = 0;
				mainTrack.startCellX = mainTrack.cellX;
				mainTrack.startCellY = mainTrack.cellY;
				mainTrack.startPower = mainTrack.power;
				mainTrack.state = 0;
				Track.activeCount = 1;
				mainTrack.active = true;
				Track.focusIndex = -1;
				int i;
				// playerSlot must be 0..9 since slotReady has ten entries; it exists only from
				// step 1 until step 24 discards it.
				slotReady[playerSlot] = true;
				tracks = new Track[2];
				for (i = 0; i < 2; i++) {
					tracks[i] = new Track(4);
				}
				if (dualTrack) {
					(auxTrack = new Track(1)).copyFrom(mainTrack);
					// The second track copies the first and then gets half of stats[5], so 10
					// becomes 5.
					auxTrack.stats[5] >>= 1;
				}
				cursorSlot = 0;
				ResourceReader.open("/8");
				break;
			case 12:
				// Only slots marked in slotReady by steps 9, 10 and 11 get a sprite.
				if (slotReady[cursorSlot]) {
					i = cursorSlot;
					fontSets[i] = createSprite(i, false);
				}
				// One slot per call until all ten are done, then the reader opened in step 11 is
				// closed, so step 11 must run first.
				if (++cursorSlot >= FONT_COUNT) {
					cursorSlot = 0;
					ResourceReader.close();
				} else
					--delayTicks;
				break;
			case 14:
				// Slots 0, 8 and 9 were marked ready in steps 9 and 10; if step 12 did not create
				// them these calls fail on null.
				fontSets[0].applyPalette(0, 0, -1, -1);
				fontSets[0].buildImages();
				fontSets[9].applyPalette(0, 0, -1, -1);
				fontSets[9].buildImages();
				fontSets[8].applyPalette(0, 0, -1, -1);
				fontSets[8].buildImages();
				mainWidget = fontSets[8];
				Track.hudSprite = fontSets[8];
				Track.playerSprite = fontSets[playerSlot];
				Track.baseSprite = fontSets[0];
				break;
			case 15:
				if (dualTrack) {
					// A palette equal to armorIndex moves to the next one so the second track
					// looks different; with a single skin the wrap gives 0 again.
					if ((i = ResourceReader.random(0, mainTrack.skinCount)) == armorIndex) {
						i = (i + 1) % mainTrack.skinCount;
					}
					Sprite widget = fontSets[playerSlot];
					widget.setPalette(i);
					widget.applyPalette(i, 0, -1, -1);
					loadSprite(0, playerSlot, 2, 3);
					loadSprite(1, playerSlot, 3, 3);
				}
				break;
			case 16:
				// Puts the player sprite back on armorIndex after step 15 switched it to load the
				// second track's sprites, then builds the images.
				Sprite widget = fontSets[playerSlot];
				i = armorIndex;
				widget.palette = i;
				widget.applyPalette(i, 0, -1, -1);
				widget.buildImages();
				break;
			case 19:
				updateSprites(true);
				break;
			case 21:
				// 4096 is 1 << 12, the same 1.0 as the >> 12 charge math in paintScreen.
				scaleFactor = 4096;
				break;
			case 23:
				ResourceReader.reset();
				break;
			case 24:
				resetLevel2();
				slotReady = null;
				break;
			case 26:
				return false;
		}
		return true;
	}

	/**
	 * Drops references so the garbage collector can reclaim them, clearing rows of nested arrays
	 * before the outer array. auxTrack is disposed only when dualTrack is set. fontSets keeps its
	 * array so step 12 can refill it.
	 */
	private static void releaseAll() {
		counters = null;
		ResourceReader.free(0);
		ResourceReader.free(1);
		enemyHp = null;
		enemyX = null;
		enemyY = null;
		enemyVx = null;
		enemyVy = null;
		enemyState = null;
		enemyTimer = null;
		enemyFrame = null;
		bulletX = null;
		bulletY = null;
		bulletVx = null;
		bulletVy = null;
		bulletKind = null;
		bulletLife = null;
		if (lanes != null) {
			for (int i = 0; i < lanes.length;) {
				lanes[i] = null;
				i++;
			}
			lanes = null;
		}
		if (laneTracks != null) {
			for (int i = 0; i < laneTracks.length;) {
				laneTracks[i] = null;
				i++;
			}
			laneTracks = null;
		}
		particleX = null;
		particleY = null;
		particleLife = null;
		skyImage = null;
		angleX = null;
		angleY = null;
		spriteData = null;
		extraColors = null;
		debrisX = null;
		debrisY = null;
		sinTable = null;
		cellOffsets = null;
		if (colliders != null) {
			for (int i = 0; i < colliders.length; i++) {
				colliders[i] = null;
			}
			colliders = null;
		}
		if (edgeTriples != null) {
			for (int i = 0; i < edgeTriples.length; i++) {
				edgeTriples[i] = null;
			}
			edgeTriples = null;
		}
		extraKinds = null;
		extraValues = null;
		cosTable = null;
		paletteBytes = null;
		blockSizes = null;
		blockPoints = null;
		if (blockData != null) {
			for (int i = 0; i < blockData.length; i++) {
				if (blockData[i] != null) {
					for (int j = 0; j < blockData[i].length; j++) {
						blockData[i][j] = null;
					}
					blockData[i] = null;
				}
			}
			blockData = null;
		}
		limitsA = null;
		limitsB = null;
		limitsC = null;
		Track.hudSprite = null;
		Track.playerSprite = null;
		Track.baseSprite = null;
		mainWidget = null;
		if (mainTrack != null) {
			mainTrack.dispose();
			mainTrack = null;
		}
		if (dualTrack && auxTrack != null) {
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
		if (frameData != null) {
			for (int i = 0; i < frameData.length; i++) {
				frameData[i] = null;
			}
			frameData = null;
		}
		if (frameImages != null) {
			for (int i = 0; i < frameImages.length; i++) {
				frameImages[i] = null;
			}
			frameImages = null;
		}
		flashImage = null;
		bufferGraphics = null;
		ResourceReader.freeAll();
		for (int i = 0; i < FONT_COUNT; i++) {
			fontSets[i] = null;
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

	static void startScroll() {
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

	private static void paintScreen() {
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
				mainWidget.drawFrame(screenGraphics, 25, 96, 10, 0);
			}
			mainWidget.drawFrame(screenGraphics, 24, 111, 1, 0);
			mainWidget.drawFrame(screenGraphics, 15 + hudCols, 122, 10, 0);
			fontSets[9].drawFrame(screenGraphics, 0, 5, 1, 0);
			// 328184 is 0x501F8, which sets the 8, 0x10, 0x20 and 0x10000 bits tested below, so
			// every HUD part is queued after a full repaint.
			dirtyFlags = 328184;
			if (gameMode == 3) {
				dirtyFlags |= 0x20;
			}
		}
		if (gameMode == 1) {
			buttons[0].setPalette(3);
			drawTime(levelCounts[20], 0, 100, 2, 24, colorPrimary);
			buttons[0].setPalette(2);
			drawTime(limitX, 0, 100, 11, 24, colorPrimary);
		}
		if (gameMode == 2) {
			buttons[0].setPalette(3);
			drawTime(basePos + levelCounts[19], 0, 100, 2, 24, colorPrimary);
			buttons[0].setPalette(2);
			drawTime(comboDisplay, 0, 100, 11, 24, colorPrimary);
		}
		if (dirtyFlags != 0) {
			screenGraphics.setColor(colorPrimary);
			// Mask 0x44 passes when frameCounter % 6 is 2 or on a full repaint; the dirty bit is
			// cleared only once drawn, so the update waits for its frame.
			if ((dirtyFlags & 8) != 0 && (flags & 0x44) != 0) {
				fillClippedRect(111, 10, 6, 7);
				// Power is clamped to 1..hudCols before choosing the frame, so power 0 shows frame
				// 16 and power 3 with hudCols 5 shows frame 18.
				mainWidget.drawFrame(screenGraphics, 16 + Math.min(Math.max(mainTrack.power, 1), hudCols) - 1,
						111, 10, 0);
				dirtyFlags &= ~8;
			}
			if (gameMode == 0 && (dirtyFlags & 0x10) != 0 && (flags & 0x48) != 0) {
				fillClippedRect(81, 2, 14, 15);
				mainWidget.drawFrame(screenGraphics, 7 + branchChoice, 81, 2, 0);
				dirtyFlags &= ~0x10;
			} else if (gameMode == 3 && categoryType == 6) {
				buttons[0].setPalette(3);
				fillClippedRect(85, 2, 20, 7);
				drawText("" + hitsDone + " / " + goalCount, 85, 2, 20);
			} else if (gameMode == 3 && categoryType == 7) {
				buttons[0].setPalette(3);
				fillClippedRect(85, 2, 20, 7);
				drawText("" + rightCount + " / " + goalCount, 85, 2, 20);
			}
			if (gameMode == 0 && (dirtyFlags & 0x20) != 0 && (flags & 0x48) != 0) {
				fillClippedRect(101, 10, 6, 7);
				mainWidget.drawFrame(screenGraphics, 16 + layerCount, 101, 10, 0);
				dirtyFlags &= ~0x20;
			}
		}
		if ((dirtyFlags & 0x10000) != 0 && (flags & 0x60) != 0) {
			screenGraphics.setColor(16348437);
			fillClippedRect(84, 140, 36, 9);
			screenGraphics.setColor(0);
			screenGraphics.drawRect(84, 140, 36, 9);
			buttons[0].setPalette(0);
			int value;
			int fill;
			if ((value = mainTrack.charge) == 0)
				fill = 0;
			else {
				int frag;
				if (hasEquipment)
					frag = value * 36 / 10 >> 12;
				else
					frag = value * 22 / 10 >> 12;
				fill = frag;
			}
			drawNumber(fill, -1, 0, 0, 100, 141, 24);
			drawLocalizedText(hasEquipment ? 30 : 31, 100, 141, 20);
			dirtyFlags &= ~0x10000;
		}
		mainWidget.drawFrame(screenGraphics, 0, 3, 10, 0);
		int progress;
		// fadeProgress is per mille: 500 gives progress 21, a stripe from x 29 that is 21 wide, so
		// it shrinks from the left to zero width at 1000.
		drawStripe((progress = 42 * fadeProgress / 1000) + 8, 11, 42 - progress, 4, hudLayout[0]);
		if (flashTimer > 0) {
			// Counts down by frameDelta2 each paint, and the image shows while the timer stays
			// positive.
			flashTimer -= frameDelta2;
			screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int offset = 0;
			screenGraphics.drawImage(flashImage, 14, 37, 0);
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
			int textY = 4 - messageScroll * (widget.getFontHeight() + widget.getLineSpacing());
			widget.setPalette(0);
			widget.drawString(backGraphics, messageLine, 3, textY, 20);
		}
	}

	private static int drawDialog(int lines, int color, int extra, int icon) {
		// Fifteen pixels per line plus a footer row and 4 of padding; 2 lines give height 49 and
		// top 55. The line at top + height - 15 separates the footer.
		int height = 15 * (lines + 1) + 4;
		int top = (SCREEN_HEIGHT - height) / 2;
		screenGraphics.setColor(color);
		fillClippedRect(3, top, 122, height);
		screenGraphics.setColor(16777215);
		screenGraphics.drawRect(3, top, 121, height - 1);
		screenGraphics.drawLine(3, top + height - 15, 124, top + height - 15);
		int iconCode = icon;
		drawLocalizedText(16, 116, top + height - 7, 10);
		// A negative icon leaves the left footer label out.
		if (iconCode >= 0) {
			drawLocalizedText(iconCode, 12, top + height - 7, 6);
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
		// messageWidth holds the line count of the text wrapped to 119 pixels; scrolling restarts
		// at the first line.
		messageWidth = Sprite.countLines(messageLine = fontArray[0].wrap(text, 119));
		messageScroll = 0;
	}

	private static boolean hasMessage() {
		if (messageLine != null) {
			return true;
		}
		return false;
	}
}
