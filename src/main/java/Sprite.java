/*
 * load() parses the sprite data once into per-frame colour indexes, palettes and animation tables.
 * image() turns a frame and a palette into an RGB image the first time it is asked for and caches
 * it in images, and drawFrame, the text drawing and buildImages all share that cache. textWidth
 * measures text and drawLine draws it, walking the string the same way: glyphOf, advance, space
 * width and "\d" markup. Because of that, measured widths match what is drawn. The static width
 * and textHeight hand results back to the caller. encodeFrame works apart from the cache: it
 * builds an indexed PNG from an index buffer and a colour table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A paletted sprite read from a resource pack entry, also used as the bitmap font. The data holds
 * P palettes of C colours (index 0 transparent), F frames of colour indexes and A animations.
 * Images are built from it lazily, one per palette and frame, the first time they are drawn.
 */
public final class Sprite {
    /** Width in pixels of the last measured or drawn string (its widest line). */
    static int width;
    /** Height in pixels of the block passed to the last measureBlock. */
    static int textHeight;
    /** Fixed advance of the digits '0'..'9' while positive (the race timer sets 6); -1 = off. */
    static int digitAdvance = -1;
    /** Allocated by GameCanvas at boot; Sprite keeps nothing in it. */
    static short[] lookup;
    /** Scratch pixels for GameCanvas.buildScaledImages; load() grows it for a larger frame. */
    static byte[] pixelBuffer = new byte[128 * 160];
    /** Byte count of the PNG returned by the last encodeFrame. */
    static int imageLength;
    /** DirectGraphics manipulation per facing flag: none, FLIP_HORIZONTAL (0x2000). */
    static int[] transforms = {0, 0x2000};

    /** Height of a glyph line; with LINE_GAP it makes the line step of 10. */
    private static final int LINE_HEIGHT = 7;
    private static final int LINE_GAP = 3;
    /**
     * The line step is 10; a three-line block is therefore 3 * 10 - 3 = 27 pixels high.
     */
    private static final int LINE_STEP = LINE_HEIGHT + LINE_GAP;
    /** Width of a space: a gap with no glyph. */
    private static final int SPACE_WIDTH = 4;
    /** Graphics.TOP | Graphics.LEFT. */
    private static final int TOP_LEFT = 20;
    /** javax.microedition.lcdui.game.Sprite.TRANS_MIRROR. */
    private static final int TRANS_MIRROR = 2;

    /**
     * These are the fixed opening bytes that encodeFrame copies to the start of every PNG.
     */
    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    /**
     * This is the standard CRC-32 lookup table, one entry per byte value, which endChunk uses for
     * the PNG chunk checksums.
     */
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                // Each of the eight steps shifts out one bit and XORs in the reflected polynomial
                // whenever that bit was 1.
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    /** Number of palettes. */
    int paletteCount;
    /** Built images, [palette][frame]; null entries are built on demand. */
    Image[][] images;
    /** Current palette, as set by setPalette. */
    int currentPalette;
    /** Colours per palette as ARGB; entry 0 is 0 (transparent). */
    int[][] paletteColors;
    /** Font style table: "\d" in a text selects palette stylePalettes[d]; -1 = the current palette. */
    short[] stylePalettes;
    /** Font: char code to glyph frame (stored through a byte cast, read with & 0xFF). */
    short[] charMap;
    /** Animations: frame numbers and durations in tenths of a second, used by Animator. */
    int[][] animFrames;
    int[][] animTimes;

    /**
     * Frame origin offsets are read as signed bytes (-128..127), so a frame can sit left of or
     * above its origin; widths and heights are 0..255.
     */
    private int[] frameX;
    private int[] frameY;
    private int[] frameW;
    private int[] frameH;
    /**
     * Colour indexes for each frame, row by row, w * h bytes; index 0 is transparent.
     */
    private byte[][] framePixels;
    /** Palettes marked by applyPalette for buildImages. */
    private boolean[] prepared;

    /**
     * Every table stays null until load() fills it.
     */
    Sprite() {
    }

    /** Parses sprite data in the pack format starting at offset. */
    void load(byte[] data, int offset) {
        int p = offset;
        // The palette and colour counts are one byte each, so each is at most 255.
        int palettes = data[p++] & 0xFF;
        int colours = data[p++] & 0xFF;
        paletteColors = new int[palettes][colours];
        for (int i = 0; i < palettes; i++) {
            for (int c = 0; c < colours; c++) {
                // Each colour is three bytes, R, G and B. Index 0 is forced to 0 so that
                // createRGBImage makes it transparent.
                int rgb = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
                p += 3;
                paletteColors[i][c] = c == 0 ? 0 : 0xFF000000 | rgb;
            }
        }
        // The frame count is 16-bit big-endian, unlike the one-byte counts around it.
        int frames = (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
        p += 2;
        frameX = new int[frames];
        frameY = new int[frames];
        frameW = new int[frames];
        frameH = new int[frames];
        framePixels = new byte[frames][];
        for (int f = 0; f < frames; f++) {
            // These are signed bytes, so for example 0xFE becomes an offset of -2.
            frameX[f] = data[p++];
            frameY[f] = data[p++];
            int w = data[p++] & 0xFF;
            int h = data[p++] & 0xFF;
            frameW[f] = w;
            frameH[f] = h;
            framePixels[f] = new byte[w * h];
            System.arraycopy(data, p, framePixels[f], 0, w * h);
            p += w * h;
            // pixelBuffer only ever grows, so it fits the largest frame loaded so far.
            if (w * h > pixelBuffer.length) {
                pixelBuffer = new byte[w * h];
            }
        }
        // Each animation step is two bytes, a frame number and a duration in tenths, both 0..255.
        int count = data[p++] & 0xFF;
        animFrames = new int[count][];
        animTimes = new int[count][];
        for (int a = 0; a < count; a++) {
            int n = data[p++] & 0xFF;
            animFrames[a] = new int[n];
            animTimes[a] = new int[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = data[p++] & 0xFF;
                animTimes[a][i] = data[p++] & 0xFF;
            }
        }
        paletteCount = palettes;
        // A fresh empty cache replaces the old one, so images from a previous load are dropped.
        images = new Image[palettes][frames];
        prepared = new boolean[palettes];
        currentPalette = 0;
    }

    /** Marks palette pal for buildImages. The other arguments are always (0, -1, -1): all frames. */
    void applyPalette(int pal, int a, int b, int c) {
        // The palette number wraps, so with 4 palettes, 5 marks palette 1.
        prepared[wrapPalette(pal)] = true;
    }

    /** Builds every frame image of the palettes marked by applyPalette. */
    void buildImages() {
        for (int p = 0; p < paletteCount; p++) {
            if (prepared[p]) {
                for (int f = 0; f < frameW.length; f++) {
                    // image() is called only to fill the cache; the return value is not needed.
                    image(p, f);
                }
            }
        }
    }

    /** Selects the palette of the following draws; p wraps around the palette count. */
    void setPalette(int p) {
        currentPalette = wrapPalette(p);
    }

    /** Text alignment switch of the original font; layout here needs none. */
    void setAlign(int a) {
    }

    /** Height of a glyph line in pixels. */
    int getLineHeight() {
        return LINE_HEIGHT;
    }

    /** Gap between text lines; getLineHeight() + getLineGap() is the line step. */
    int getLineGap() {
        return LINE_GAP;
    }

    int getFrameWidth(int frame) {
        // A frame out of range gives 0 instead of throwing.
        return frame >= 0 && frame < frameW.length ? frameW[frame] : 0;
    }

    int getFrameHeight(int frame) {
        return frame >= 0 && frame < frameH.length ? frameH[frame] : 0;
    }

    /**
     * Puts {minX, minY, maxX, maxY} of the frame, relative to its origin, in out; max is
     * exclusive. A missing frame gives a 1x1 box so callers never get an empty one.
     */
    void getBounds(int[] out, int frame, int a, int b, int c) {
        if (frame < 0 || frame >= frameW.length) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 1;
            out[3] = 1;
            return;
        }
        out[0] = frameX[frame];
        out[1] = frameY[frame];
        // For example, frameX -3 and width 8 give minX -3 and maxX 5.
        out[2] = frameX[frame] + frameW[frame];
        out[3] = frameY[frame] + frameH[frame];
    }

    /**
     * Writes the frame's colour indexes into dst (w x h, row stride w) with the frame origin
     * moved to (dx, dy). Transparent pixels leave dst as it is (the caller zeroes it).
     */
    void render(byte[] dst, int w, int h, int frame, int dx, int dy) {
        if (frame < 0 || frame >= frameW.length) {
            return;
        }
        byte[] src = framePixels[frame];
        int fw = frameW[frame];
        int fh = frameH[frame];
        // left and top are where the frame's top-left pixel lands in dst. With frameX -2 and dx
        // 10, column 0 goes to 8.
        int left = frameX[frame] + dx;
        int top = frameY[frame] + dy;
        for (int y = 0; y < fh; y++) {
            int ty = top + y;
            // Rows outside dst are skipped whole; columns are clipped pixel by pixel below.
            if (ty < 0 || ty >= h) {
                continue;
            }
            for (int x = 0; x < fw; x++) {
                int tx = left + x;
                byte v = src[y * fw + x];
                // Stored bytes above 127 read as negative but are still non-zero, so they are
                // written.
                if (v != 0 && tx >= 0 && tx < w) {
                    dst[ty * w + tx] = v;
                }
            }
        }
    }

    /**
     * Returns a PNG (8-bit indexed colour) of the w x h indexes in px, with the colours of
     * colors (ARGB, the table of palette pal). With transparent0 index 0 is transparent (tRNS).
     * The pixel data is stored uncompressed in zlib. Sets imageLength to the byte count.
     * f1 and z are unused.
     */
    byte[] encodeFrame(int[] colors, boolean f1, int pal, byte[] px, int w, int h, boolean transparent0,
            int z) {
        // Raw scanlines: filter type 0, then w indexes.
        int rawLength = h * (w + 1);
        // A new array is zero-filled, so the first byte of every row already holds filter type 0.
        byte[] raw = new byte[rawLength];
        for (int y = 0; y < h; y++) {
            // With w = 3, row y starts at y * 4, and its pixels go one byte after that.
            System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
        }
        // A stored deflate block holds at most 65535 bytes, so this is a ceiling division; 70000
        // raw bytes need 2 blocks.
        int blocks = (rawLength + 65534) / 65535;
        // With h = 0 there are no raw bytes, but one empty final block must still be written.
        if (blocks == 0) {
            blocks = 1;
        }
        // This is 2 zlib header bytes, then a 5-byte header per block, then the raw bytes, then
        // the 4-byte Adler-32.
        int idatLength = 2 + blocks * 5 + rawLength + 4;
        int colours = colors.length;
        // Every chunk adds 12 bytes for its length, tag and CRC. IHDR carries 13 data bytes, PLTE
        // 3 per colour, tRNS 1 and IEND none. For a 1x1 image with 2 colours and transparency: 8 +
        // 25 + 18 + 13 + 25 + 12 = 101 bytes.
        int size = 8 + (12 + 13) + (12 + colours * 3) + (transparent0 ? 12 + 1 : 0) + (12 + idatLength) + 12;
        byte[] png = new byte[size];
        System.arraycopy(PNG_SIGNATURE, 0, png, 0, 8);
        int p = 8;

        int start = p;
        // The four bytes skipped here are the chunk length, which endChunk fills in once the data
        // size is known.
        p = putTag(png, p + 4, "IHDR");
        p = putInt(png, p, w);
        p = putInt(png, p, h);
        png[p++] = 8; // bit depth
        png[p++] = 3; // colour type: indexed
        png[p++] = 0; // compression, filter, interlace
        png[p++] = 0;
        png[p++] = 0;
        p = endChunk(png, start, p);

        start = p;
        p = putTag(png, p + 4, "PLTE");
        for (int i = 0; i < colours; i++) {
            // Only red, green and blue are written; the alpha byte of each colour is dropped.
            png[p++] = (byte) (colors[i] >> 16);
            png[p++] = (byte) (colors[i] >> 8);
            png[p++] = (byte) colors[i];
        }
        p = endChunk(png, start, p);

        if (transparent0) {
            // Alpha of index 0 only; later indexes stay opaque.
            start = p;
            p = putTag(png, p + 4, "tRNS");
            png[p++] = 0;
            p = endChunk(png, start, p);
        }

        start = p;
        p = putTag(png, p + 4, "IDAT");
        png[p++] = 0x78; // zlib header: deflate, 32K window, no dictionary
        png[p++] = 0x01;
        for (int done = 0, b = 0; b < blocks; b++) {
            // Every block is full except the last; 70000 bytes split into 65535 and 4465.
            int len = Math.min(65535, rawLength - done);
            png[p++] = (byte) (b == blocks - 1 ? 1 : 0); // BFINAL, BTYPE 00 = stored
            // LEN goes first, little-endian, then its ones' complement NLEN, as stored deflate
            // blocks require.
            png[p++] = (byte) len;
            png[p++] = (byte) (len >> 8);
            png[p++] = (byte) ~len;
            png[p++] = (byte) (~len >> 8);
            System.arraycopy(raw, done, png, p, len);
            p += len;
            done += len;
        }
        // The Adler-32 covers the uncompressed scanlines and is written big-endian, which ends the
        // zlib stream.
        p = putInt(png, p, adler32(raw));
        p = endChunk(png, start, p);

        start = p;
        p = putTag(png, p + 4, "IEND");
        p = endChunk(png, start, p);

        // p should end exactly at the array's length, as computed in size above.
        imageLength = p;
        return png;
    }

    /** Sets width to the pixel width of s[begin, end), measured like drawText. */
    void measure(String s, int begin, int end) {
        width = textWidth(s, begin, end);
    }

    /**
     * Measures a multi-line block: width gets its widest line and textHeight its height,
     * lines * 10 - 3 (the last line has no gap below it; drawText centres blocks on the same
     * height).
     */
    void measureBlock(String s) {
        width = textWidth(s, 0, s.length());
        textHeight = countLines(s) * LINE_STEP - LINE_GAP;
    }

    /** Inserts '\n' between words so that each line fits maxWidth pixels where possible. */
    String wrapText(String s, int maxWidth) {
        // lineStart marks where the current output line begins, so only that line is measured.
        int n = s.length();
        StringBuffer out = new StringBuffer(n + 8);
        int lineStart = 0;
        int i = 0;
        while (i < n) {
            if (s.charAt(i) == '\n') {
                out.append('\n');
                // An explicit newline starts a new line whatever the width.
                lineStart = out.length();
                i++;
                continue;
            }
            // The spaces before a word go with it, so a break can drop them.
            int spaceStart = i;
            while (i < n && s.charAt(i) == ' ') {
                i++;
            }
            int wordStart = i;
            while (i < n && s.charAt(i) != ' ' && s.charAt(i) != '\n') {
                i++;
            }
            int before = out.length();
            out.append(s.substring(spaceStart, i));
            // A word is moved down only when its line already holds something, so a single word
            // wider than maxWidth stays on its own line unbroken. Spaces with no word after them
            // are kept and never trigger a break.
            if (before > lineStart && wordStart < i) {
                String line = out.toString();
                // The whole current line is re-measured with each new word. textWidth skips "\d"
                // markup, so styles do not count toward the width.
                if (textWidth(line, lineStart, line.length()) > maxWidth) {
                    // Cutting back to before removes the spaces added with the word, so the new
                    // line starts with the word itself.
                    out.setLength(before);
                    out.append('\n');
                    lineStart = out.length();
                    out.append(s.substring(wordStart, i));
                }
            }
        }
        return out.toString();
    }

    /**
     * Draws text with the bitmap font. The anchor (Graphics TOP/VCENTER/BOTTOM/BASELINE with
     * LEFT/HCENTER/RIGHT) applies to the whole block; each line is aligned on its own by the
     * horizontal part. Sets width.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, s, x, y, anchor, false);
    }

    /** Draws a multi-line block anchored as a whole at (x, y), its lines centred in it. */
    void drawCentredLines(Graphics g, String s, int x, int y, int anchor) {
        drawBlock(g, s, x, y, anchor, true);
    }

    /** Same as drawFrame(g, frame, x, y, flags). */
    void drawAnchored(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags);
    }

    void drawFrame(Graphics g, int frame, int x, int y) {
        drawFrame(g, frame, x, y, 0);
    }

    /**
     * Draws the frame in the current palette with its origin at (x, y). Flags bit 0 mirrors it
     * around the vertical line through the origin. A missing frame draws nothing.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (images == null || frame < 0 || frame >= frameW.length) {
            return;
        }
        Image img = image(currentPalette, frame);
        if ((flags & 1) != 0) {
            // Mirroring turns the frame's span [frameX, frameX + w) into [-frameX - w, -frameX).
            // frameX -3 with width 8 covers x - 5 to x + 3.
            g.drawRegion(img, 0, 0, frameW[frame], frameH[frame], TRANS_MIRROR,
                    x - frameX[frame] - frameW[frame], y + frameY[frame], TOP_LEFT);
        } else {
            g.drawImage(img, x + frameX[frame], y + frameY[frame], TOP_LEFT);
        }
    }

    /** Fills a triangle in the current colour of g. */
    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Number of lines of s: its '\n' count plus 1. */
    static int countLines(String s) {
        int lines = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        return lines;
    }

    /**
     * Java's % keeps the sign of p, so negatives are shifted back into range; with 4 palettes, -1
     * gives 3.
     */
    private int wrapPalette(int p) {
        p %= paletteCount;
        return p < 0 ? p + paletteCount : p;
    }

    /** The image of frame in palette pal, built on first use. */
    private Image image(int pal, int frame) {
        Image img = images[pal][frame];
        if (img == null) {
            byte[] src = framePixels[frame];
            int[] colors = paletteColors[pal];
            int[] argb = new int[src.length];
            for (int i = 0; i < src.length; i++) {
                int c = src[i] & 0xFF;
                // Indexes past the palette's colour count become 0, which is transparent.
                argb[i] = c < colors.length ? colors[c] : 0;
            }
            // Passing true keeps the alpha channel, so palette index 0 shows through.
            img = Image.createRGBImage(argb, frameW[frame], frameH[frame], true);
            images[pal][frame] = img;
        }
        return img;
    }

    private void drawBlock(Graphics g, String s, int x, int y, int anchor, boolean centreLines) {
        if (images == null) {
            return;
        }
        int n = s.length();
        int blockWidth = textWidth(s, 0, n);
        // This uses the same height formula as measureBlock, so measured and drawn blocks match.
        int blockHeight = countLines(s) * LINE_STEP - LINE_GAP;
        int top = y;
        // For a 27-pixel block with VCENTER at y = 50, the top is 50 - 13 = 37.
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - blockHeight;
        }
        // blockLeft is used only when lines are centred inside the block; otherwise each line is
        // aligned at x by itself.
        int blockLeft = alignX(x, blockWidth, anchor);
        // Styles change only this local palette; currentPalette is never touched by markup.
        int pal = currentPalette;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = n;
            }
            int lineWidth = textWidth(s, start, end);
            int lineX = centreLines ? blockLeft + (blockWidth - lineWidth) / 2 : alignX(x, lineWidth, anchor);
            pal = drawLine(g, s, start, end, lineX, top, pal);
            if (end >= n) {
                break;
            }
            start = end + 1;
            top += LINE_STEP;
        }
        // width is set after drawing too, so callers can read the drawn block's width.
        width = blockWidth;
    }

    private static int alignX(int x, int w, int anchor) {
        // With HCENTER, x = 64 and w = 30, the line starts at 49.
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    /**
     * Draws s[begin, end), one line, from (x, y) starting in palette pal; returns the palette in
     * effect at its end, so a style carries on to the next line.
     */
    private int drawLine(Graphics g, String s, int begin, int end, int x, int y, int pal) {
        for (int i = begin; i < end; i++) {
            char c = s.charAt(i);
            if (isMarkup(s, i, end)) {
                // ++i skips the digit. A backslash followed by anything other than a digit is
                // treated as an ordinary character.
                pal = stylePalette(s.charAt(++i) - '0');
                continue;
            }
            if (c == ' ') {
                x += SPACE_WIDTH;
                continue;
            }
            int glyph = glyphOf(c);
            if (glyph < 0) {
                continue;
            }
            // Glyphs are always drawn unmirrored, in the palette the markup selected.
            g.drawImage(image(pal, glyph), x + frameX[glyph], y + frameY[glyph], TOP_LEFT);
            x += advance(c, glyph);
        }
        return pal;
    }

    /** Width of the widest line of s[begin, end): the right edge of its last glyph. */
    private int textWidth(String s, int begin, int end) {
        // pen is the advance position; ink is the right edge of the last glyph. Trailing spaces
        // move pen but not ink, so they add no width.
        int widest = 0;
        int pen = 0;
        int ink = 0;
        for (int i = begin; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                widest = Math.max(widest, ink);
                pen = 0;
                ink = 0;
                continue;
            }
            if (isMarkup(s, i, end)) {
                i++;
                continue;
            }
            if (c == ' ') {
                pen += SPACE_WIDTH;
                continue;
            }
            int glyph = glyphOf(c);
            if (glyph < 0) {
                continue;
            }
            // With pen 10, frameX 0 and width 5, ink becomes 15 and pen 16, leaving a one-pixel
            // gap before the next glyph.
            ink = pen + frameX[glyph] + frameW[glyph];
            pen += advance(c, glyph);
        }
        return Math.max(widest, ink);
    }

    /** True for "\d" (backslash and digit) at i. */
    private static boolean isMarkup(String s, int i, int end) {
        if (s.charAt(i) != '\\' || i + 1 >= end) {
            return false;
        }
        char d = s.charAt(i + 1);
        return d >= '0' && d <= '9';
    }

    /** Palette of style d: palette[d], or the current palette for -1 or a style not in the table. */
    private int stylePalette(int d) {
        // d is 0..9 here, guaranteed by isMarkup, so the index is never negative; a style the
        // table lacks falls back to -1.
        int p = stylePalettes != null && d < stylePalettes.length ? stylePalettes[d] : -1;
        return p < 0 ? currentPalette : wrapPalette(p);
    }

    private int advance(char c, int glyph) {
        // While digitAdvance is set, every digit takes the same width whatever its glyph width.
        if (digitAdvance > 0 && c >= '0' && c <= '9') {
            return digitAdvance;
        }
        return frameW[glyph] + 1;
    }

    /** Glyph frame of c, trying its capital if c itself has none; -1 if neither has one. */
    private int glyphOf(char c) {
        int glyph = glyphIndex(c);
        // For example, 'a' with no glyph of its own is drawn with the glyph of 'A'.
        return glyph >= 0 ? glyph : glyphIndex(toCapital(c));
    }

    private int glyphIndex(int c) {
        if (charMap == null || c >= charMap.length) {
            return -1;
        }
        int glyph = charMap[c] & 0xFF;
        // The table holds 0 both for '0' (glyph 0) and for codes without a glyph.
        if (glyph == 0 && c != '0' || glyph >= frameW.length) {
            return -1;
        }
        return glyph;
    }

    /** Capital of a Latin-1 or Latin Extended-A lower-case letter; other chars unchanged. */
    private static int toCapital(int c) {
        // Latin-1 small letters sit 32 above their capitals. 0xF7 is excluded because it is the
        // division sign, not a letter.
        if (c >= 'a' && c <= 'z' || c >= 0xE0 && c <= 0xFE && c != 0xF7) {
            return c - 32;
        }
        if (c == 0x131) {
            return 'I'; // dotless i
        }
        // In these ranges capitals and small letters alternate, the capital first.
        if (c >= 0x100 && c <= 0x137 || c >= 0x14A && c <= 0x177) {
            // In these ranges a small letter is odd; 0x101 becomes 0x100.
            return (c & 1) != 0 ? c - 1 : c;
        }
        if (c >= 0x139 && c <= 0x148 || c >= 0x179 && c <= 0x17E) {
            // Here the pairing is shifted by one, so a small letter is even; 0x13A becomes 0x139.
            return (c & 1) == 0 ? c - 1 : c;
        }
        return c;
    }

    private static int putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
        return p + 4;
    }

    private static int putTag(byte[] b, int p, String tag) {
        for (int i = 0; i < 4; i++) {
            b[p + i] = (byte) tag.charAt(i);
        }
        return p + 4;
    }

    /**
     * Finishes the chunk that starts at start (its length field) and whose data ends before p:
     * writes the length and the CRC of tag and data. Returns the position after the CRC.
     */
    private static int endChunk(byte[] b, int start, int p) {
        // The length counts only the data, leaving out the 4-byte length field and the 4-byte tag.
        putInt(b, start, p - start - 8);
        int c = 0xFFFFFFFF;
        // The CRC covers the tag and the data, not the length field.
        for (int i = start + 4; i < p; i++) {
            c = CRC_TABLE[(c ^ b[i]) & 0xFF] ^ (c >>> 8);
        }
        // Inverting the register at the end gives the standard CRC-32 value.
        return putInt(b, p, ~c);
    }

    private static int adler32(byte[] b) {
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < b.length; i++) {
            // Reducing modulo 65521, the largest prime below 65536, after each byte keeps both
            // sums within 16 bits.
            s1 = (s1 + (b[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        // s2 goes in the high half and s1 in the low half, as zlib's Adler-32 lays them out.
        return s2 << 16 | s1;
    }
}
