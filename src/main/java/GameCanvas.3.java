import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
	private static int[][] levelData;
	
	static Graphics screenGraphics = null;
	private static DirectGraphics directGraphics = null;
	
	private static long frameStamp;
	static byte[] keyStates; // Current key state (negative when released)
	/**
	 * Positive while held, counting presses; negative once released; zero when idle.
	 */
	private static byte[] frameBuffer; // Buffered key-state changes
	private static boolean keyPressedLast;
	private static int currentScreen; // Current screen ID
	private static int menuY;
	private static int menuWidth;
	private static byte delayTicks;
	private static boolean repaintNeeded;
	static Sprite[] fontSets;
	private static byte[][] frameData;
	private static Image[][] frameImages;
	
	private static int comboTimer;
	private static int lastIndex;
	static Sprite[] buttons;
	
	private static char[] numberBuffer; // Scratch buffer for formatted numbers
	private static String pendingMessage;
	private static long bonusTimeLeft;
	private static boolean needsUpdate;

	protected final void keyPressed(int keyCode)
	{
		byte action = keyToAction(keyCode);
		// Auto-repeat presses are ignored while the key is held.
		if (frameBuffer[action] > 0)
		{
			return;
		}
		// A release that has not been consumed yet is dropped, so a fresh press starts counting at
		// 1.
		if (frameBuffer[action] < 0)
		{
			frameBuffer[action] = 0;
		}
		// The count stops at 126 so it stays within a byte when negated on release.
		if (frameBuffer[action] < 126)
		{
			++frameBuffer[action];
		}
	}

	protected final void keyReleased(int keyCode)
	{
		byte action = keyToAction(keyCode);
		if (frameBuffer[action] > 0)
		{
			frameBuffer[action] = (byte) (-frameBuffer[action]);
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
			frameBuffer[i] = 0;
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
		menuY = currentScreen;
		currentScreen = screen;
		delayTicks = 0;
		repaintNeeded = true;
		keyPressedLast = true;
		needsUpdate = true;
	}

	static void openScreen(int screen, int width)
	{
		setScreen(screen);
		menuWidth = width;
	}

	static void showMessage(String message, int time)
	{
		comboTimer = 0;
		lastIndex = 2;
		pendingMessage = message;
		bonusTimeLeft = time;
	}

	private static void loadSprite(int index, int spriteIndex, int mode, int scaleHint)
	{
		int[] boundsRaw = new int['\004'];
		byte[] encodeBuffer = Sprite.pixelBuffer;
		Sprite sprite = fontSets[spriteIndex];
		sprite.getBounds(boundsRaw, mode, 0, 0, 0);
		int objWidth = boundsRaw[2] - boundsRaw[0];
		int objHeight = boundsRaw[3] - boundsRaw[1];
		byte[] base = new byte[objWidth * objHeight];
		for (int i = 0; i < base.length; ++i)
		{
			base[i] = 0;
		}
		// Renders the frame at full size first, shifted so its bounds start at 0,0.
		sprite.render(base, objWidth, objHeight, mode, -boundsRaw[0], -boundsRaw[1]);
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
			byte[] frame = part.encodeFrame(part.frameSizes[part.currentFrame], false, part.currentFrame,
					encodeBuffer, scaledWidth, scaledHeight, true, 0);
			images[i] = Image.createImage(frame, 0, Sprite.imageLength);
		}
		frameData[index] = offsets;
		frameImages[index] = images;
	}

	static int drawSprite(int index, int total, int x, int y, int alpha)
	{
		Image[] parts;
		int length = (parts = frameImages[index]).length;
		if (total > 4096)
		{
			total = 4096;
		}
		int frame;
		// Picks one of the scaled images from total, a 12-bit fraction capped at 4096. With three
		// images, 4096 gives frame 2, 2730 gives frame 1 and 1365 gives frame 0.
		int offsetIndex = (frame = length * total - 1 >> 12) << 1;
		byte[] offsets = frameData[index];
		int drawX = x + offsets[offsetIndex];
		int drawY = y + (offsets[offsetIndex + 1] + 2);
		Image part = parts[frame];
		directGraphics.drawImage(part, drawX, drawY, 0, Sprite.transforms[alpha]);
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

	static void drawImageRegion(int destX, int destY, int srcX, int srcY, int height, int width)
	{
		Sprite.draw(screenGraphics, destX, destY, srcX, srcY, height, width);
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
		int pos = numberBuffer.length - 1;
		numberBuffer[pos--] = (char) (hundredths % 10 + 48);
		numberBuffer[pos--] = (char) (hundredths / 10 + 48);
		numberBuffer[pos--] = '.';
		numberBuffer[pos--] = (char) (seconds % 10 + 48);
		numberBuffer[pos--] = (char) (seconds / 10 + 48);
		numberBuffer[pos--] = ':';
		numberBuffer[pos--] = (char) (minutes % 10 + 48);
		numberBuffer[pos--] = (char) (minutes / 10 + 48);
		Sprite.anchor = 6;
		screenGraphics.setColor(color);
		fillClippedRect(58, y, 42, 7);
		// Anchor 24 is TOP | RIGHT, so the text ends at x = 100, the right edge of the filled
		// background.
		drawText(new String(numberBuffer, pos + 1, numberBuffer.length - pos - 1), 100, y, 24);
		Sprite.anchor = -1;
	}

	private static int drawNumber(int value, int unitId, int width, int reserved, int x, int y, int mode)
	{
		int count = 0;
		int negative = (value < 0) ? 1 : 0;
		int abs = Math.abs(value);
		int pos = numberBuffer.length - 1;
		// The unit text and a space go at the end, and the digits are written leftwards before
		// them.
		if (unitId >= 0)
		{
			char[] unit;
			int length = (unit = readText(unitId).toCharArray()).length;
			int start = pos - length;
			System.arraycopy(unit, 0, numberBuffer, start + 1, length);
			numberBuffer[start] = 32;
			pos = start - 1;
		}
		do
		{
			++count;
			numberBuffer[pos--] = (char) (abs % 10 + 48);
			abs /= 10;
			if (0 == count)
			{
				numberBuffer[pos--] = '.';
			}
			// Only units 170 and 29 get thousands separators, so 1234567 becomes 1,234,567.
			if ((unitId == 170 || unitId == 29) && count % 3 == 0 && abs != 0)
			{
				numberBuffer[pos--] = ',';
			}
		}
		while (pos >= 0 && abs > 0);
		if (negative != 0)
		{
			numberBuffer[pos--] = '-';
		}
		drawText(new String(numberBuffer, pos + 1, numberBuffer.length - pos - 1), x, y, 24);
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
					buttons[0].measure(text, wordStart, i);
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
					buttons[0].measure(text, wordStart, i);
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

	private static void drawText(String text, int x, int y, int anchor)
	{
		buttons[0].drawString(screenGraphics, text, x, y, anchor);
	}

	private static void drawTextAnchored(String text, int x, int y)
	{
		buttons[0].drawAnchored(screenGraphics, text, 64, x, y);
	}

	private static int loadFrameData(int index, Track rider) // Initialise des données
	{
		// Stays -1 if reading fails. Exceptions are swallowed, so rider may be left partly filled.
		int level = -1;
		try
		{
			ResourceReader.open("/12");
			ResourceReader.seek(index);
			rider.init(0, 0, 0, 0);
			ResourceReader.skip(1);
			level = ResourceReader.readInt();
			rider.closed = ResourceReader.readInt() != 0;
			rider.length = ResourceReader.readUnsigned() << 12;
			rider.data = ResourceReader.readBytes(ResourceReader.readUnsigned());
			for (int i = 0; i < 4; i++)
			{
				int value = ResourceReader.readUnsigned();
				// Multiplies by 10/36 in 12-bit fixed point, so a stored 36 becomes 40960, which
				// is 10.0.
				rider.scales[i] = (value << 12) * 10 / 36;
			}
			// The third scale is replaced by the second after all four are read.
			rider.scales[2] = rider.scales[1];
			int count = ResourceReader.readInt();
			// A leading zero is added, so offsets has count + 1 entries.
			rider.offsets = new int[count + 1];
			rider.offsets[0] = 0;
			for (int i = 0; i < count; i++)
			{
				int value = ResourceReader.readUnsigned();
				rider.offsets[i + 1] = (value << 12) * 10 / 36;
			}
			rider.params = new short[9];
			// Results are cast to short; params[0] and params[1] wrap once the stored value
			// exceeds 819.
			int p0 = ResourceReader.readInt() * 10 << 2;
			rider.params[0] = (short) p0;
			int p1 = ResourceReader.readInt() * 10 << 2;
			rider.params[1] = (short) p1;
			rider.params[2] = (short) (ResourceReader.readInt() * 100);
			rider.firstParam = rider.params[2];
			rider.params[3] = (short) ResourceReader.readInt();
			rider.params[4] = (short) (ResourceReader.readInt() * 10);
			rider.params[5] = (short) (ResourceReader.readInt() * 10);
			rider.params[6] = (short) ResourceReader.readInt();
			rider.params[7] = (short) ResourceReader.readInt();
			rider.params[8] = (short) ResourceReader.readInt();
			int tcount = ResourceReader.readInt();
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
		return level;
	}
}
