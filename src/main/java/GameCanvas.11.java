import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	private static int[] workTable;
	private static int[] stateTable;
	private static int[] rangeTable;
	private static int[][] tableRows;
	private static int[] offsetTable;
	private static int[] sizeTable;

	static Graphics screenGraphics = null;
	static Graphics backGraphics = null;
	private static byte[] buffer;
	private static long frameTime;

	private static int stepIndex = 0;
	private static long elapsedMillis = 0L;

	private static int currentScreen;
	private static int menuY;
	private static int menuWidth;
	private static int previousState;
	private static byte delayTicks;
	private static boolean repaintNeeded;
	private static boolean forceRepaint;
	private static Image backgroundImage;
	private static boolean dirty;
	private static byte[] cellData;
	private static int[] thresholds = new int[3];

	private static boolean busy;
	private static boolean bossFight;

	private static boolean firstRun = true;

	static int scaleFactor;

	private static long animStart;
	static int dirtyFlags;
	private static byte[][] frameData;

	static int minIndex;

	static int baseValue;
	static int baseAngle;
	private static byte[] blockSizes;
	static int[] enemyX;

	private static Image[] uiImages;

	private static Sprite[] activeSprites;

	private static boolean dirty2;
	private static StringBuffer scoreBuffer;
	private static Sprite[] fontArray;
	private static int[] eventData;

	private static int featureMask;

	private static int gold;
	private static boolean fired;
	private static int[] gridData;
	private static boolean active;
	private static int cursorIndex2;
	private static int[] startMenu;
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

	private static int[] infoTable;

	private static final int scrollBase;

	private static int[] unlockedIndexes;
	private static int[] lockedIndexes;
	private static int menuMode;
	private static int scrollFrom;
	private static int scrollTo;
	private static int scrollStep2;
	private static int armorIndex;
	private static String infoText;
	private static int infoValue;
	private static int infoExtra;
	private static int infoIndex;

	private static void highlightArrow(int newIndex) {
		// Re-selecting the lit arrow keeps its animation running. -1 means no arrow was lit.
		if (newIndex != animIndex) {
			if (animIndex != -1) {
				animFrames[animIndex] = 2;
			}

			animIndex = newIndex;
			animFrames[animIndex] = 1;
			animElapsed = 0L;
		}
	}

	private static void openPopup(int startX, int startY) {
		battleTimer = 1;
		holdTicks = 50;
		popupCenterX = 64;
		popupCenterY = 80;
		lastPointerX = 0;
		lastPointerY = 0;
		pointerX = startX;
		pointerY = startY;
		popupText = null;
	}

	private static void showPopup(int y, String text) {
		openPopup(110, y);
		// 102 plus textOffset 4 on each side fills the 110-pixel target width.
		popupText = fontArray[0].wrapText(text, 102);
		textOffset = 4;
	}

	// Grows the popup until it reaches its full size; returns true while it changes.
	private static boolean updatePopup(int elapsed) {
		switch (battleTimer) {
			case 1:
				if ((holdTicks -= elapsed) <= 0) {
					holdTicks = 0;
					battleTimer = 2;
				}

				// The size grows linearly over the 50 hold ticks. With 25 ticks left and a target
				// width of 110, lastPointerX is 55. The tick that reaches state 2 still returns
				// true, so the full size gets drawn once.
				int progress = 50 - holdTicks;
				lastPointerX = progress * pointerX / 50;
				lastPointerY = progress * pointerY / 50;
				return true;

			case 2:
				return false;

			default:
				return false;
		}
	}

	private static void drawPopup() {
		if (battleTimer == 0) {
			return;
		} else {
			// The box stays centred on (popupCenterX, popupCenterY) while it grows. A zero width
			// means it has not started growing, so nothing is drawn.
			int left = popupCenterX - (lastPointerX >> 1);
			int top = popupCenterY - (lastPointerY >> 1);
			if (lastPointerX == 0) {
				return;
			} else {
				int pad = 0;
				backGraphics.setColor(0);
				drawBox(left - 1, top - 1, lastPointerX + 1, lastPointerY + 1);
				backGraphics.setColor(14695477);
				fillBox(left, top, lastPointerX, lastPointerY);
				// Text appears only at full size, so it never spills out of a growing box.
				if (battleTimer == 2 && popupText != null) {
					fontArray[0].setPalette(0);
					fontArray[0].drawString(backGraphics, popupText, left + textOffset, top + textOffset, 20);
				}

				return;
			}
		}
	}

	private static int addMessage(int value, String label, String hint) {
		return addMessage(value, label, hint, 1, 216);
	}

	private static void addMessage(String label, String hint, boolean selected) {
		addMessage(-1, label, hint, 0, selected ? 217 : -1);
	}

	// Each message takes four ints (read flag, kind, icon, value) and two strings.
	private static int addMessage(int value, String label, String hint, int kind, int icon) {
		if (dialogIds == null) {
			dialogIds = new int[20];
			dialogTexts = new String[10];
		}

		if (active && fired) {
			dialogIds[4 * itemCount] = 1;
		} else {
			dialogIds[4 * itemCount] = 0;
		}

		if (!active) {
			fired = false;
		}

		dialogIds[1 + 4 * itemCount] = kind;
		dialogIds[3 + 4 * itemCount] = value;
		dialogIds[2 + 4 * itemCount] = icon;
		dialogTexts[2 * itemCount] = label;
		dialogTexts[1 + 2 * itemCount] = hint;
		itemCount++;
		// coinCount rises for every message whatever its read flag; only openMessage lowers it,
		// and only for flag 0.
		coinCount++;
		return itemCount - 1;
	}

	private static boolean isItemSelected() {
		if (dialogIds == null) {
			return false;
		} else if (dialogIds[1 + 4 * cursorIndex2] == 1) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isItemLocked(int index) {
		if (dialogIds == null) {
			return false;
		} else if (dialogIds[index << 2] == 2) {
			return true;
		} else {
			return false;
		}
	}

	private static void openMessage(int index) {
		int textIndex = index << 1;
		if (dialogTexts != null) {
			String text = dialogTexts[textIndex];
			helpText2 = fontArray[0].wrapText(text, 110);
			enemyLevel = 1;

			// enemyLevel ends as the line count; wrapped text with two newlines gives 3.
			for (int line = 0; line < helpText2.length(); ++line) {
				if (helpText2.charAt(line) == '\n') {
					++enemyLevel;
				}
			}

			if (dialogIds[index << 2] == 0) {
				dialogIds[index << 2] = 1;
				--coinCount;
			}

			helpScroll = 0;
		}
	}

	private static boolean scrollMessage(int key) {
		if (key != 3 && key != 3) {
			if (key == 9 || key == 9) {
				// Four lines fit in view, so the last scroll position is the line count minus 4.
				// Text of four lines or fewer never scrolls.
				if (helpScroll < enemyLevel - 4) {
					++helpScroll;
					highlightArrow(1);
					return true;
				}
			}
		} else if (helpScroll > 0) {
			--helpScroll;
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
		scoreBuffer.delete(0, scoreBuffer.length());
		// Each field is zero-padded to two digits: 5, 3, 9 gives "05/03/09". Wider values are
		// written in full.
		if (day < 10) {
			scoreBuffer.append("0");
		}

		scoreBuffer.append(day);
		scoreBuffer.append("/");
		if (month < 10) {
			scoreBuffer.append("0");
		}

		scoreBuffer.append(month);
		scoreBuffer.append("/");
		if (year < 10) {
			scoreBuffer.append("0");
		}

		scoreBuffer.append(year);
	}

	private static void drawCalendar(int originX, int originY) {
		activeSprites[13].drawFrame(backGraphics, 0, 8, 37);
		int pad = 0;
		int cellX = 18;
		int cellY = 37;
		int dataIndex = 0;

		// 35 cells as 7 rows of 5, each 19 wide and 13 tall, starting at (18, 37). gridData holds
		// two ints per cell: the kind, then an index into eventData.
		for (int cell = 0; cell < 35; ++cell) {
			if (cell < gridCount) {
				fontArray[0].drawString(backGraphics, "" + (cell + 1), cellX + 1, cellY + 2, 20);
				int iconCode = -1;
				int kind = gridData[dataIndex];
				int valueIndex = gridData[dataIndex + 1];
				if (kind == 0) {
					iconCode = getTypeIcon(eventData[valueIndex]);
				}

				if (iconCode != -1) {
					int iconWidth = activeSprites[12].getFrameWidth(iconCode);
					int iconHeight = activeSprites[12].getFrameHeight(iconCode);
					// The icon is centred on (cellX + 13, cellY + 9) inside the cell.
					activeSprites[12].drawFrame(backGraphics, iconCode, cellX + 13 - (iconWidth >> 1), cellY + 9 - (iconHeight >> 1));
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
		backGraphics.setColor(16711680);
		// Same geometry as drawCalendar, so the double outline frames the selected cell.
		int cursorX = 18 + cursorIndex2 % 5 * 19;
		int cursorY = 37 + cursorIndex2 / 5 * 13;
		drawBox(cursorX - 1, cursorY - 1, 21, 15);
		drawBox(cursorX, cursorY, 19, 13);
		if (detailVisible == 1) {
			drawPopup();
			if (battleTimer == 2) {
				int pair = cursorIndex2 << 1;
				int kind = gridData[pair];
				int valueIndex = gridData[pair + 1];
				int value = 0;
				// A cell of any other kind falls back to value 0, which shows type 0's icon and
				// text.
				if (kind == 0) {
					value = eventData[valueIndex];
				}

				activeSprites[12].drawFrame(backGraphics, getTypeIcon(value), 11, 56);
				String statName = fontArray[0].wrapText(TextStore.getText(getTypeTextId(value)), 92);
				fontArray[0].drawString(backGraphics, statName, 70, 56, 17);
				fontArray[0].drawString(backGraphics, TextStore.getText(248), 8, 76, 20);
				String amount = "-";
				if (kind == 0) {
					amount = "" + eventData[valueIndex + 3];
				}

				fontArray[0].drawString(backGraphics, TextStore.getText(249) + " " + amount, 8, 86, 20);
				if (kind == 0) {
					String itemNames = new String();

					int id;
					for (int loop = 0; loop < 4; ++loop) {
						// eventData holds the type at the index, the amount at +3, and from +4 up
						// to four item ids, cut short by -1.
						if ((id = eventData[valueIndex + 4 + loop]) == -1) {
							break;
						}

						itemNames = itemNames + TextStore.getText(findItemName(id)) + " ";
					}

					if (itemNames.compareTo("") != 0) {
						fontArray[0].drawString(backGraphics, TextStore.getText(250) + itemNames, 8, 96, 20);
					}
				}
			}
		}

	}

	private static int findItemName(int kind) {
		// menuTable rows are five ints: name text id, type id, sprite index, buy cost, sell price.
		// Returns 0 when no row has the type.
		for (int i = 0; i < menuTable.length; i += 5) {
			if (menuTable[i + 1] == kind) {
				return menuTable[i];
			}
		}

		return 0;
	}

	private static void drawItemDetails(boolean hasBar) {
		int base = selectedEntry * 5;
		int typeId = menuTable[base + 1];
		int trackIndex = menuTable[base + 2];
		Sprite sprite = activeSprites[trackIndex];
		int bar;
		// An unowned item shows palette 0 with no colour bars, and sprite 15 is drawn over it.
		if (!isOwned(typeId)) {
			armorIndex = 0;
		} else {
			for (bar = 0; bar < sprite.frameCount; ++bar) {
				// The highlight is drawn first, so the colour bar sits on top of it.
				if (bar == armorIndex) {
					backGraphics.setColor(255);
					backGraphics.fillRect(108, 48 + bar * 6, 10, 7);
				}

				backGraphics.setColor(barColors[bar]);
				backGraphics.fillRect(110, 50 + bar * 6, 6, 3);
			}
		}

		sprite.setPalette(armorIndex);
		sprite.drawFrame(backGraphics, 0, 64, 80);
		if (!isOwned(typeId)) {
			activeSprites[15].drawFrame(backGraphics, 0, 64, 71);
		}

		// statValues holds six ints per entry. The fifth is in tenths, so 25 shows as 2.5.
		bar = selectedEntry * 6;
		fontArray[0].setStyle(0);
		fontArray[0].drawString(backGraphics, TextStore.getText(202) + " " + statValues[bar], 3, 88, 20);
		fontArray[0].drawString(backGraphics, TextStore.getText(203) + " " + statValues[1 + bar] + TextStore.getText(208), 3, 105, 20);
		fontArray[0].drawString(backGraphics, TextStore.getText(204) + " " + statValues[2 + bar] + TextStore.getText(209), 3, 122, 20);
		fontArray[0].drawString(backGraphics, TextStore.getText(205) + " " + statValues[3 + bar] + TextStore.getText(210), 50, 97, 20);
		fontArray[0].drawString(backGraphics, TextStore.getText(206) + " " + statValues[4 + bar] / 10 + "." + statValues[4 + bar] % 10 + TextStore.getText(211), 50, 114, 20);
		fontArray[0].drawString(backGraphics, TextStore.getText(207) + " " + statValues[5 + bar] + TextStore.getText(212), 50, 131, 20);
	}

	private static void setTitle(int x, int y, int value) {
		int[] values;
		(values = new int[1])[0] = value;
		setTitle(x, y, values);
	}

	private static void setTitle(int icon, int textId, int[] textIds) {
		titleIcon = icon;
		titleText = TextStore.getText(textId);
		fontArray[0].prepareText(titleText);
		if (titleIcon != -1) {
			activeSprites[6].getFrameWidth(titleIcon);
		}

		activeSprites[9].getFrameWidth(1);
		dialogLines = new String[textIds.length];

		for (int i = 0; i < dialogLines.length; ++i) {
			dialogLines[i] = TextStore.getText(textIds[i]);
		}

	}

	private static void drawTitle(boolean withHint) {
		activeSprites[9].drawFrame(backGraphics, 0, 0, 0);
		activeSprites[9].drawFrame(backGraphics, 1, 0, 0);
		int textX = 12;
		if (titleIcon != -1) {
			// Shift binds looser than subtraction, so this is (12 - height) >> 1, which centres
			// the icon in the 12-pixel bar. A frame 8 high lands at y 2.
			int iconY = 12 - activeSprites[6].getFrameHeight(titleIcon) >> 1;
			activeSprites[6].drawFrame(backGraphics, titleIcon, 1, iconY);
			textX = activeSprites[6].getFrameWidth(titleIcon) + 1 + 6;
		}

		fontArray[0].setPalette(3);
		fontArray[0].drawString(backGraphics, titleText, textX, 3, 20);
		if (withHint) {
			fontArray[0].setPalette(2);
			fontArray[0].drawString(backGraphics, dialogLines[0], 18, 19, 20);
		}

	}

	// Appends the value padded to three digits.
	private static void appendPadded(int value) {
		// 7 becomes 007. Values of 1000 or more are written in full.
		if (value < 100) {
			scoreBuffer.append(0);
		}

		if (value < 10) {
			scoreBuffer.append(0);
		}

		scoreBuffer.append(value);
	}

	// Writes the value into scoreBuffer with a separator every three digits.
	private static void formatNumber(int value, char separator) {
		// The leading group is unpadded and later groups are padded to three. 1234567 with '.'
		// gives 1.234.567, 1005 gives 1.005, and 999 gives 999.
		scoreBuffer.delete(0, scoreBuffer.length());
		int millions;
		if ((millions = value / 1000000) != 0) {
			scoreBuffer.append(millions);
			scoreBuffer.append(separator);
			value -= millions * 1000000;
		}

		int thousands;
		if ((thousands = value / 1000) != 0) {
			if (millions != 0) {
				appendPadded(thousands);
			} else {
				scoreBuffer.append(thousands);
			}

			scoreBuffer.append(separator);
			value -= thousands * 1000;
		}

		if (thousands == 0 && millions == 0) {
			scoreBuffer.append(value);
		} else {
			appendPadded(value);
		}

	}

	private static void formatMoney(int value, char unit) {
		// The character is the group separator; text 170 is appended after the number.
		formatNumber(value, unit);
		String text = scoreBuffer.toString();
		scoreBuffer.delete(0, scoreBuffer.length());
		scoreBuffer.append(text);
		scoreBuffer.append(TextStore.getText(170));
	}

	private static void startScroll(int target, int divisor) {
		// The divisor must be non-zero. The sign makes each step head toward target, and
		// updateShop clamps the last step so it lands on target exactly.
		scrollStep2 = scrollBase / divisor;
		if (target < scrollFrom) {
			scrollStep2 = -scrollStep2;
		}

		scrollTo = target;
	}

	private static void setShopMode(int state) {
		int scaled = frameDelta(stepIndex);
		int delay = 10;
		int delta;
		switch (state) {
			case 0:
				// Ends any running count by snapping the shown amount to its target.
				scrollFrom = scrollTo;
				battleTimer = 0;
				// The second soft key keeps id 10 unless the list has entries.
				if (unlockedIndexes.length > 0) {
					delay = 197;
				}
				break;

			case 1:
				showPopup(40, TextStore.getText(196));
				delay = 166;
				break;

			case 2:
				int entry = unlockedIndexes[cursorIndex2];
				int type = menuTable[entry + 1];
				int cost = menuTable[entry + 3];
				showPopup(40, TextStore.getText(192));
				// Gold changes at once, while the shown amount scrolls from scrollFrom to the new
				// total.
				setGold(delta = scrollFrom - cost);
				addItem(type);
				// The lists are rebuilt after ownership changes. The cursor resets because a list
				// may have shrunk and its offsets shifted.
				collectSellable();
				collectBuyable();
				startScroll(delta, scaled);
				cursorIndex2 = 0;
				delay = 165;
				break;

			case 3:
				battleTimer = 0;
				scrollFrom = scrollTo;
				if (lockedIndexes.length > 0) {
					delay = 198;
				}
				break;

			case 4:
				showPopup(40, TextStore.getText(195));
				delay = 166;
				break;

			case 5:
				int entry2 = lockedIndexes[cursorIndex2];
				int type2 = menuTable[entry2 + 1];
				int gain = menuTable[entry2 + 4];
				showPopup(40, TextStore.getText(193));
				setGold(delta = scrollFrom + gain);
				// Clears the type's bit in featureMask before saving.
				featureMask &= ~(1 << type2);
				saveItems();
				collectSellable();
				collectBuyable();
				startScroll(delta, scaled);
				cursorIndex2 = 0;
				delay = 165;
				break;

			case 6:
				showPopup(40, TextStore.getText(194));
				delay = 165;
				break;

			default:
				break;
		}

		setSoftKeys(46, delay);
		menuMode = state;
		dirty2 = true;
	}

	private static void collectSellable() {
		int count = menuTable.length / 5;
		int n = 0;
		int[] candidates = new int[count];
		int n2 = 0;

		for (int index = 0; index < menuTable.length; index += 5) {
			if (menuTable[index + 4] > 0 && isOwned(menuTable[index + 1])) {
				// Stores the row's offset into menuTable (a multiple of 5), not the row number.
				// The result may be empty, which callers check through length.
				candidates[n2++] = index;
			}
		}

		lockedIndexes = new int[n2];
		System.arraycopy(candidates, 0, lockedIndexes, 0, n2);
	}

	private static void collectBuyable() {
		int n = 0;
		int count = menuTable.length / 5;
		int n2 = 0;
		int[] candidates = new int[count];

		for (int index = 0; index < menuTable.length; index += 5) {
			// Buyable means a positive cost and not owned.
			if (menuTable[index + 3] > 0 && !isOwned(menuTable[index + 1])) {
				candidates[n2++] = index;
			}
		}

		unlockedIndexes = new int[n2];
		System.arraycopy(candidates, 0, unlockedIndexes, 0, n2);
	}

	/**
	 * Event 0 sets up, 1 updates, 2 draws, and 3 drops the lists.
	 */
	private void updateShop(int event) {
		int scaled;
		int key;
		if (event == 0) {
			setTitle(1, 188, 189);
			setSoftKeys(46, 45);
			scaled = 0;
			key = 0;
			animFrames[0] = 2;
			animFrames[1] = 2;
			cursorIndex2 = 0;
			collectSellable();
			collectBuyable();
			scrollTo = scrollFrom = gold;
			setShopMode(0);
			setupMenu(4, startMenu);
			dirty2 = true;
		}

		if (event == 3) {
			unlockedIndexes = null;
			lockedIndexes = null;
		}

		if (event == 1) {
			scaled = 0;
			int moved = 0;
			key = readKey();
			int delay = frameDelta(stepIndex);
			// Modes 3 to 5 use the sell list; modes 0 to 2 and 6 use the buy list.
			int lockedMode = menuMode != 3 && menuMode != 4 && menuMode != 5 ? 0 : 1;
			int spare = 0;
			int[] list = lockedMode != 0 ? lockedIndexes : unlockedIndexes;
			if (!handleInput(key, delay)) {
				dirty2 = true;
				return;
			}

			if (updateAnimations()) {
				dirty2 = true;
			}

			int moved2;
			if (scrollFrom != scrollTo) {
				scrollFrom += scrollStep2;
				// Clamp so that a step which overshoots ends exactly on the target.
				if (scrollStep2 < 0 && scrollFrom <= scrollTo || scrollStep2 > 0 && scrollFrom >= scrollTo) {
					scrollFrom = scrollTo;
				}

				moved2 = 1;
			} else {
				moved2 = 0;
			}

			if (moved2 != 0) {
				dirty2 = true;
			}

			if (key != 3 && key != 3) {
				// The cursor does not move while mode 1's confirmation is up.
				if ((key == 9 || key == 9) && menuMode != 1 && list != null && cursorIndex2 < list.length - 1) {
					++cursorIndex2;
					dirty2 = true;
				}
			} else if (menuMode != 1 && list != null && cursorIndex2 > 0) {
				--cursorIndex2;
				dirty2 = true;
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
								if (unlockedIndexes.length > 0) {
									setShopMode(1);
								}
								break;
							case 1:
								// Confirming only counts once the popup has fully grown. The cost
								// is compared with the shown amount, scrollFrom, and too little
								// leads to mode 6.
								if (battleTimer == 2) {
									int entry = unlockedIndexes[cursorIndex2];
									int cost = menuTable[entry + 3];
									setShopMode(cost > scrollFrom ? 6 : 2);
								}
								break;
							case 2:
								setShopMode(0);
								break;
							case 3:
								if (lockedIndexes.length > 0) {
									setShopMode(4);
								}
								break;
							case 4:
								if (battleTimer == 2) {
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
					cursorIndex2 = 0;
					highlightArrow(1);
					setShopMode(3);
					dirty2 = true;
				}
			} else if (menuMode == 3) {
				cursorIndex2 = 0;
				highlightArrow(0);
				setShopMode(0);
				dirty2 = true;
			}

			switch (menuMode) {
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
					if (updatePopup(delay)) {
						dirty2 = true;
					}
					break;
				default:
					break;
			}
		}

		// Draws only when something changed or a repaint is forced; dirty2 is cleared at the end.
		if (event == 2 && dirty2 | forceRepaint) {
			scaled = 0;
			key = 0;
			drawTitle(true);
			int headerY = 0 + activeSprites[9].getFrameHeight(0);
			drawImage(uiImages[4], 0, headerY);
			fontArray[0].setPalette(0);
			// Shows scrollFrom, not gold, so the total counts toward its new value after a trade.
			formatMoney(scrollFrom, '.');
			fontArray[0].drawString(backGraphics, scoreBuffer.toString(), 237, 6, 24);
			Object unusedObject = null;
			int lockedMode;
			int[] shown;
			int listX;
			int listY;
			if ((lockedMode = menuMode != 3 && menuMode != 4 && menuMode != 5 ? 0 : 1) != 0) {
				activeSprites[14].drawFrame(backGraphics, 1, 64, 87);
				fontArray[0].drawString(backGraphics, TextStore.getText(191), 27, 70, 20);
				shown = lockedIndexes;
				listX = 26;
				listY = 82;
			} else {
				activeSprites[14].drawFrame(backGraphics, 0, 64, 87);
				fontArray[0].drawString(backGraphics, TextStore.getText(190), 11, 52, 20);
				shown = unlockedIndexes;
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
					int nameId = menuTable[entry];
					int valueId = menuTable[entry + (lockedMode != 0 ? 4 : 3)];
					int selected = cursorIndex2 == row ? 1 : 0;
					int value2 = valueId;
					int nameId2 = nameId;
					int y2 = listY;
					int x2 = listX;
					// For the highlighted row, selection frame 3 goes under frame 2.
					if (selected != 0) {
						activeSprites[14].drawFrame(backGraphics, 3, x2 + 2, y2);
					}

					activeSprites[14].drawFrame(backGraphics, 2, x2 + 2, y2);
					fontArray[0].drawString(backGraphics, TextStore.getText(nameId2), x2 + 2, y2 + 1, 20);
					// A value of -1 shows no price.
					if (value2 != -1) {
						formatMoney(value2, ',');
						fontArray[0].drawString(backGraphics, scoreBuffer.toString(), x2 + 49, y2 + 1, 20);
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

			activeSprites[9].drawFrame(backGraphics, 2, 0, 142);
			fontArray[0].setPalette(0);
			drawFooter();
			dirty2 = false;
		}

	}

	private static void loadInfo() {
		// infoTable rows hold eight ints.
		int base = infoIndex << 3;
		infoText = TextStore.getText(infoTable[1 + base]);
		infoValue = infoTable[3 + base];
		infoExtra = infoTable[2 + base];
	}

}
