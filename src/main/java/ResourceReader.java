/*
 * Pack data is read through one static cursor. open() loads a pack, select() places the cursor on
 * an entry, and the read methods consume bytes from there, each checked first by need(). Text
 * tables are parsed from an entry into a String array that getText serves. Sound entries are
 * copied out of the open pack, so they outlive close() and later open() calls. A single MMAPI
 * Player at a time plays them. A pack must be open before select, copyEntry, readImage, loadTexts
 * or loadSound is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Resource packs, text tables, sounds and random numbers. All state is static: one open pack with
 * a read position, one current text table and the loaded sounds.
 * <p>
 * A pack is a jar resource "/1".."/12": u16 entry count, then (count + 1) u32 entry start
 * offsets relative to the end of that table (the last one marks the end), then the entry bytes.
 * Numbers are big-endian. open() reads the whole pack into memory, so select() can move
 * backwards.
 */
public final class ResourceReader {
    /** Entry bytes of the open pack, null when no pack is open. */
    private static byte[] data;
    /** Entry n of the open pack spans data[offsets[n]] up to data[offsets[n + 1]]. */
    private static int[] offsets;
    /** Read position in data. */
    private static int pos;
    /** Entry given to the last select(), -1 when none since open(). */
    private static int selected = -1;

    /** Current text table, null when none is loaded. */
    private static String[] texts;

    /** MIDI files of the sound entries 0..5 of "/10", null when not loaded. */
    private static final byte[][] sounds = new byte[6][];
    /** Player of the last tune started, null when none. */
    private static Player player;
    /** Sound entry that player plays. */
    private static int playerId = -1;

    private static final Random rng = new Random();

    /**
     * Opens pack path (for example "/6") for entry reads, closing any pack still open. The read
     * position starts at entry 0.
     */
    static void open(String path) throws IOException {
        // Closing first means a failed open leaves no pack open, rather than the previous one.
        close();
        // Class.getResourceAsStream of a class of this jar: it finds the jar's resources on a
        // phone, and MicroEmulator rewrites the call to its MIDlet resource loader.
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        DataInputStream din = new DataInputStream(in);
        try {
            // With count 2, three offsets are read: entries 0 and 1, plus the end marker
            // starts[2].
            int count = din.readUnsignedShort();
            int[] starts = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                starts[i] = din.readInt();
            }
            // The buffer is sized by the end offset; readFully throws EOFException if the resource
            // is shorter than that.
            byte[] bytes = new byte[starts[count]];
            din.readFully(bytes);
            // offsets and data are assigned only after every byte has been read, so an exception
            // leaves both null.
            offsets = starts;
            data = bytes;
        } finally {
            // The stream is closed on the failure path as well.
            din.close();
        }
        pos = 0;
        selected = -1;
    }

    /**
     * Only the pack is dropped; the text table and the copied sounds are kept.
     */
    static void close() {
        data = null;
        offsets = null;
        pos = 0;
        selected = -1;
    }

    /** Moves the read position to the start of entry `entry`, forwards or backwards. */
    static void select(int entry) {
        // No range check: an entry outside 0..count-1 throws ArrayIndexOutOfBoundsException, and
        // with no pack open offsets is null.
        pos = offsets[entry];
        selected = entry;
    }

    /** Next byte, unsigned (0..255). */
    static int readByte() throws IOException {
        need(1);
        // The mask turns a stored byte -1 into 255.
        return data[pos++] & 0xFF;
    }

    /** Next two bytes as a signed big-endian 16-bit number. */
    static int readShort() throws IOException {
        need(2);
        // The short cast keeps the sign of the high byte, and masking the low byte stops its own
        // sign from spreading. For example, bytes FF FE give -2.
        int v = (short) (data[pos] << 8 | data[pos + 1] & 0xFF);
        pos += 2;
        return v;
    }

    /**
     * Bounds are checked before pos moves, so pos never goes past the end of data.
     */
    static void skip(int n) throws IOException {
        need(n);
        pos += n;
    }

    static void readFully(byte[] b, int off, int len) throws IOException {
        need(len);
        // On a short read need() throws before anything is copied, and pos is left where it was.
        System.arraycopy(data, pos, b, off, len);
        pos += len;
    }

    /** The next `length` bytes. */
    static byte[] readBytes(int length) throws IOException {
        byte[] b = new byte[length];
        readFully(b, 0, length);
        return b;
    }

    /** A copy of the whole entry `entry` of the open pack. The read position does not move. */
    static byte[] copyEntry(int entry) {
        int start = offsets[entry];
        // The entry length comes from the next offset; because offsets holds count + 1 values, the
        // last entry is count - 1.
        byte[] b = new byte[offsets[entry + 1] - start];
        System.arraycopy(data, start, b, 0, b.length);
        return b;
    }

    /** Decodes entry `entry` of the open pack, a PNG. */
    static Image readImage(int entry) {
        // The PNG is decoded straight from its range of data, so no copy of the entry is made.
        return Image.createImage(data, offsets[entry], offsets[entry + 1] - offsets[entry]);
    }

    /**
     * Makes entry `entry` of the open pack the current text table. There is only one table, so
     * slot (always 0) is not used.
     */
    static void loadTexts(int entry, int slot) throws IOException {
        // The entry is parsed from its own offsets, so the read position is not used and does not
        // move.
        texts = readTable(entry);
    }

    /**
     * Text `id` of the current table, "" when the table has no such id. While no table is loaded
     * (at boot) the selected entry of the open pack is read as the table.
     */
    static String getText(int id) {
        String[] t = texts;
        // This fallback parses the selected entry again on every call and never stores the result
        // in texts.
        if (t == null && data != null && selected >= 0) {
            try {
                t = readTable(selected);
            } catch (IOException e) {
                // not a text table: no text
            }
        }
        // A negative id, or one past the end of the table, also yields "".
        if (t == null || id < 0 || id >= t.length) {
            return "";
        }
        return t[id];
    }

    /** Nothing to build: FixedMath fills its table in its static initialiser. */
    static void initTables() {
    }

    /** Does nothing: no part of the game reads a mode. */
    static void setMode(int m) {
    }

    /** Keeps entry `entry` of the open pack ("/10") as the sound of that number. -1 does nothing. */
    static void loadSound(int entry) {
        // Negative entries are ignored. Entry 6 or higher would overflow the six-slot sounds
        // array.
        if (entry >= 0) {
            // copyEntry returns a copy of the whole entry
            sounds[entry] = copyEntry(entry);
        }
    }

    /** Nothing to do; the text table stays. */
    static void setIndex(int i) {
    }

    /**
     * Nothing to drop: besides the open pack, the reader holds only the text table and the
     * sounds, which are kept.
     */
    static void reset() {
    }

    /** Drops the text table of slot 0 (the only one). The sounds stay. */
    static void free(int slot) {
        if (slot == 0) {
            texts = null;
        }
    }

    /** Drops the text table. The sounds stay: after a race the menu reloads only sound 0. */
    static void freeAll() {
        texts = null;
    }

    /** Stops the sound while the game is hidden. The open pack stays usable. */
    static void release() {
        stopAll();
    }

    /**
     * Starts sound entry id once and returns at once, stopping the tune that is playing first.
     * Does nothing while the sound is off (GameCanvas.soundOn == 0), for -1 and for a sound
     * that is not loaded or empty.
     */
    static void playMusic(int id) {
        // Because soundOn is tested first, turning sound off leaves any tune already playing
        // untouched.
        if (GameCanvas.soundOn == 0 || id < 0 || id >= sounds.length || sounds[id] == null
                || sounds[id].length == 0) {
            return;
        }
        // Only one player exists at a time, so the previous one is closed before the new one is
        // created.
        stopAll();
        // Every MMAPI call is guarded with Throwable: paint() quits the app on anything that
        // escapes, and a phone without sound must still run the game.
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            playerId = id;
            player.start();
        } catch (Throwable e) {
            // no sound
        }
    }

    /** Stops and closes the current player. */
    static void stopAll() {
        // Stop and close each get their own guard, so a failing stop still lets close run and
        // player be cleared.
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
                // closed below anyway
            }
            try {
                player.close();
            } catch (Throwable e) {
                // nothing more to do
            }
            player = null;
        }
        // playerId is reset even when no player exists, so isPlaying is false for every id
        // afterwards.
        playerId = -1;
    }

    /** True while the player of sound id is in state STARTED. */
    static boolean isPlaying(int id) {
        try {
            // A closed or broken player can throw from getState; that is reported as not playing.
            return player != null && playerId == id && player.getState() == Player.STARTED;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Uniform in [lo, hi], both ends included. */
    static int random(int lo, int hi) {
        // For example, random(1, 6) adds 1 to nextInt(6), which gives 0..5, so the result is 1..6.
        // hi must be at least lo, or nextInt throws IllegalArgumentException.
        return lo + rng.nextInt(hi - lo + 1);
    }

    /** Throws EOFException when fewer than n bytes are left in the open pack. */
    private static void need(int n) throws IOException {
        // Comparing n with the bytes left cannot overflow, as pos + n could for a very large n.
        if (n > data.length - pos) {
            throw new EOFException();
        }
    }

    /** Reads entry `entry` as a text table: u16 count, then count strings in readUTF form. */
    private static String[] readTable(int entry) throws IOException {
        int start = offsets[entry];
        // The stream is limited to this entry, so a bad table ends in EOFException instead of
        // reading into the next entry.
        DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(data, start, offsets[entry + 1] - start));
        // The string count is unsigned 16-bit, so a table holds at most 65535 texts.
        String[] t = new String[in.readUnsignedShort()];
        for (int i = 0; i < t.length; i++) {
            // Each string is a u16 byte length followed by modified UTF-8, as
            // DataInputStream.readUTF expects.
            t[i] = in.readUTF();
        }
        return t;
    }
}
