/*
 * Holds the game's shared static state and the helpers built on it. openStream reads a packed
 * archive header that lists the first entry id of each block. seekEntry and readEntry then locate
 * an entry by id, switching to a companion file named after the archive plus a block number when
 * the id lies in a later block. loadStrings parses such entries into numbered string banks, which
 * getString and the menu code read. Little-endian helpers read and write the saveData buffer,
 * whose bytes drawMenu checks to pick colours, labels and percentages. formatNumber groups digits
 * by languageCode, and handleNavigation moves menuCursor through the list drawMenu paints, both
 * skipping the same Dialog-dependent item.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// String banks, resource archive reading, number formatting, and menu drawing and navigation.
final class Game extends Canvas implements Runnable, PlayerListener {
    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;
    static SpriteSheet arrowSprite = null;
    static SpriteSheet currentPage = null;
    public static SpriteSheet[] sprites2;
    private static Random random;
    private static Graphics graphics;
    public static boolean paused;
    public static int frameCount;
    public static int paintCount;
    public static int animFrame;
    public static long startTime;
    public static long frameDuration;
    public static boolean isRunning;
    public static int keyShadow;
    public static int keyPressed;
    public static int keyDown;
    public static int keyRepeat;
    public static int carType;
    public static int challengeType;
    public static int level;
    static int carSelection = -1;
    static int difficulty;
    static boolean levelFinished;
    static int animTick = 0;
    static final int[] levelKinds = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    public static int itemCount;
    public static int coinCount = 0;
    private static int currentSection = 0;
    public static int menuCursor;
    /**
     * One row per menu, indexed by the menu number that drawMenu and handleNavigation (via
     * currentSection) receive; each value is an index into string bank 0 used as the item label.
     * Value 28 is dropped or relabelled depending on Dialog, and 24 and 87 get an on/off suffix.
     */
    private static int[][] animFrameTable = {{1, 3, 34, 28, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10}, {2, 1, 3, 34, 28, 5, 4, 6, 7, 8}, {29, 30, 31}, {24, 87, 80}, {24, 87}, {46, 47}, {35, 36}};
    /**
     * Title string index in bank 0 for each menu, or -1 to draw the menu without a title line.
     */
    private static int[] animFrameIndex = {0, -1, 3, 0, 79, 4, 4, 6, 34};
    static boolean loaded = false;
    static int gameMode = 0;
    static boolean firstRun = true;
    /**
     * Per-level second counts that drawMenu shows through formatTime in gameMode 1, indexed by
     * menuCursor.
     */
    static final int[] levelCosts = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
    /**
     * Thirteen banks, each null until loadStrings fills it; getString on an unfilled bank throws
     * NullPointerException.
     */
    private static String[][] stringBanks = new String[13][];
    static String languageCode;
    /**
     * Separator codes compared inside formatNumber: space, comma or period.
     */
    static int separatorSpace = 0;
    static int separatorComma = 1;
    static int separatorPeriod = 2;
    /**
     * Current x of the scrolling Dialog item text; drawMenu lowers it by one per draw and resets
     * it to 240 once it goes below zero.
     */
    static int clipX = 240;
    public static boolean allCleared = false;
    /**
     * Little-endian buffer read by drawMenu at offsets 4 + item, 6 + coinCount, 114 + level, 123 +
     * 2 * level, 141 + 2 * level and 159 + 18 * coinCount + 2 * level.
     */
    static byte[] saveData = new byte[512];
    public static boolean musicEnabled2 = true;

    /**
     * Relies on cos(a) = sin(90 - a), so angles are in degrees and the result has the same scale
     * as sin.
     */
    public static final int cos(int angle) {
        return sin(90 - angle);
    }

    /**
     * Returns a value in [min, max) when max > min by making a random int non-negative and taking
     * it modulo the span; a draw of -10 with min 3 and max 7 gives 3 + 10 % 4 = 5. Equal bounds
     * return max without drawing.
     */
    public static final int randomRange(int min, int max) {
        if (max != min) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value *= -1;
            }
            return min + value % (max - min);
        }
        return max;
    }

    // Approximates the length of the vector (dx, dy) without a square root.
    public static final int approxDistance(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Computes longer + shorter - shorter/2 - shorter/4 + shorter/8 with truncating shifts;
        // for (3, 4) that is 7 - 1 - 0 + 0 = 6, against a true length of 5.
        int shorter = dx > dy ? dy : dx;
        return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
    }

    /**
     * Reads entry id from whichever archive openStream opened last, so that archive must already
     * be open; a missing entry reaches load as null.
     */
    static final SpriteSheet GFX(int id) throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readEntry(id), 0);
        return sheet;
    }

    static final SpriteSheet getSprites(int index) {
        return sprites2[index];
    }

    /**
     * Pulls the entry from archive "/14" and closes the stream before parsing, so bank id gets the
     * strings stored under entry id.
     */
    private static void loadResource(int id) throws Exception {
        openStream("/14");
        byte[] data = readEntry(id);
        closeStream();
        loadStrings(id, data);
    }

    private static void releaseStrings(int index) {
        clearStrings(index);
    }

    /**
     * Entry layout: a 4-byte little-endian string count, then one 2-byte little-endian byte length
     * per string, then the string bodies back to back. Null data leaves the bank untouched, and
     * any exception is swallowed, leaving strings after the failure point null.
     */
    static final void loadStrings(int index, byte[] data) {
        if (data == null) {
            return;
        }
        try {
            InputStream in = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(in);
            DataInputStream strIn = null;
            // Little-endian assembly, so bytes 03 00 00 00 give a count of 3.
            int strCount = (0xff & dataIn.read()) | ((0xff & dataIn.read()) << 8) | ((0xff & dataIn.read()) << 16) | ((0xff & dataIn.read()) << 24);
            short[] strLen = new short[strCount];
            for (int i = 0; i < strCount; i++) {
                // Lengths are stored as unsigned 16-bit values but kept in a short.
                strLen[i] = (short) ((0xff & dataIn.read()) | ((0xff & dataIn.read()) << 8));
            }
            stringBanks[index] = new String[strCount];
            for (int i = 0; i < strCount; i++) {
                byte[] buf = new byte[strLen[i]];
                // readUTF expects a two-byte big-endian length before the text
                byte[] utf = new byte[buf.length + 2];
                dataIn.read(buf, 0, buf.length);
                utf[0] = (byte) (buf.length >> 8);
                utf[1] = (byte) buf.length;
                System.arraycopy(buf, 0, utf, 2, buf.length);
                in = new ByteArrayInputStream(utf);
                strIn = new DataInputStream(in);
                // readUTF decodes the body as Java's modified UTF-8, using the big-endian prefix
                // built just above.
                stringBanks[index][i] = strIn.readUTF();
            }
            dataIn.close();
            in.close();
            strIn.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the bank so its strings can be collected; getString on that bank afterwards throws.
     */
    static final void clearStrings(int index) {
        stringBanks[index] = null;
    }

    /**
     * No bounds or null checks, so the bank must be loaded and the index in range.
     */
    static final String getString(int bank, int index) {
        return stringBanks[bank][index];
    }

    /**
     * Groups digits in threes from the right and prefixes "- " for negatives. EN 1234567 gives
     * "1,234,567", DE gives "1.234.567", and FR leaves 1234 as "1234" but gives "12 345".
     * languageCode must be set before the call.
     */
    public static final String formatNumber(long num) {
        boolean positive = num >= 0L;
        String numStr = String.valueOf(Math.abs(num));
        // Some languages leave numbers below five digits ungrouped.
        boolean groupLongOnly = false;
        // Unlisted codes, and those in the groupLongOnly branches, keep the space separator.
        int separator = separatorSpace;
        if (languageCode.equals("EN")) {
            separator = separatorComma;
        } else if (languageCode.equals("DE") || languageCode.equals("GE") || languageCode.equals("IT")) {
            separator = separatorPeriod;
        } else if (languageCode.equals("SP")) {
            groupLongOnly = true;
        } else if (languageCode.equals("FR")) {
            groupLongOnly = true;
        } else if (languageCode.equals("BR") || languageCode.equals("PT-BR")) {
            separator = separatorPeriod;
        } else if (languageCode.equals("RU")) {
            groupLongOnly = true;
        } else if (languageCode.equals("TR")) {
            separator = separatorPeriod;
        } else if (languageCode.equals("CZ")) {
            groupLongOnly = true;
        }
        String result;
        // Fewer than five digits with groupLongOnly set: the number is returned ungrouped.
        if (groupLongOnly && numStr.length() < 5) {
            result = numStr;
        } else {
            result = "";
            // Walks from the right end three digits at a time. For 1234567, end 7 takes "567", end
            // 4 prepends "234" and a separator, and end 1 clamps the start to 0 and prepends "1".
            for (int end = numStr.length(); end > 0; end -= 3) {
                String space = " ";
                if (separator == separatorPeriod) {
                    space = ".";
                } else if (separator == separatorComma) {
                    space = ",";
                }
                if (!groupLongOnly || numStr.length() >= 5) {
                    // No separator before the rightmost group.
                    if (end != numStr.length()) {
                        result = new StringBuffer().append(space).append(result).toString();
                    }
                    result = new StringBuffer().append(numStr.substring(end - 3 < 0 ? 0 : end - 3, end)).append(result).toString();
                }
            }
        }
        if (!positive) {
            result = new StringBuffer().append("- ").append(result).toString();
        }
        return result;
    }

    /**
     * Each write helper returns the offset just past what it wrote, so calls can be chained along
     * a record.
     */
    static final int writeByte(byte[] data, int offset, int value) {
        data[offset++] = (byte) value;
        return offset;
    }

    /**
     * Low byte first, so 0x1234 is stored as 34 12.
     */
    static final int writeShort(byte[] data, int offset, short value) {
        int offset2 = offset + 1;
        data[offset] = (byte) (value & 255);
        int offset3 = offset2 + 1;
        data[offset2] = (byte) ((value >>> 8) & 255);
        return offset3;
    }

    /**
     * Stores the four bytes from lowest to highest, matching readIntAt.
     */
    static final int writeInt(byte[] data, int offset, int value) {
        int offset2 = offset + 1;
        data[offset] = (byte) (value & 255);
        int offset3 = offset2 + 1;
        data[offset2] = (byte) ((value >>> 8) & 255);
        int offset4 = offset3 + 1;
        data[offset3] = (byte) ((value >>> 16) & 255);
        int offset5 = offset4 + 1;
        data[offset4] = (byte) ((value >>> 24) & 255);
        return offset5;
    }

    /**
     * Returns a signed byte, so stored values of 128 to 255 read back negative; callers here only
     * compare against zero or cursor counts.
     */
    static final byte readByteAt(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Inverse of writeShort; the sign comes from the high byte, so FF FF reads as -1.
     */
    static final short readShortAt(byte[] data, int offset) {
        int offset2 = offset + 1;
        return (short) ((0xff & data[offset]) | ((0xff & data[offset2]) << 8));
    }

    static final int readIntAt(byte[] data, int offset) {
        int offset2 = offset + 1;
        int offset3 = offset2 + 1;
        int offset4 = offset3 + 1;
        return (0xff & data[offset]) | ((0xff & data[offset2]) << 8) | ((0xff & data[offset3]) << 16) | ((0xff & data[offset4]) << 24);
    }

    /**
     * Name of the archive last opened. closeStream keeps it, so a repeat openStream with the same
     * name returns early and seekEntry reopens lazily.
     */
    private static String localeName;
    private static InputStream dataStream;
    /**
     * Bytes consumed since the current file was opened, which makes it an absolute offset that
     * skipTo compares with dataIndex values.
     */
    private static int dataPosition;
    /**
     * Total entry count across all blocks; it bounds the last block's size.
     */
    private static short blockTotal;
    /**
     * Offsets of the current block's entries plus one extra end offset, so entry i spans
     * dataIndex[i] to dataIndex[i + 1].
     */
    private static int[] dataIndex;
    private static short blockCount;
    /**
     * First entry id of each block, in ascending order as seekEntry's scan requires.
     */
    private static short[] blockStarts;
    private static int currentBlock;
    private static byte[] dataBytes;

    /**
     * Header layout: 2-byte total entry count, 2-byte block count, one 2-byte starting id per
     * block, then block 0's offset table. With a total of 10 and starts {0, 6}, block 0 holds 6
     * entries and its table has 7 ints.
     */
    static final void openStream(String file) throws Exception {
        // Returns even when the stream has since been closed; seekEntry reopens it on demand.
        if (localeName != null && file.compareTo(localeName) == 0) {
            return;
        }
        if (dataStream != null) {
            closeStream();
        }
        localeName = file;
        dataStream = loadCompressedResource(localeName);
        blockTotal = (short) readUnsignedShort();
        blockCount = (short) readUnsignedShort();
        blockStarts = new short[blockCount];
        int i = 0;
        while (i < blockCount) {
            blockStarts[i] = (short) readUnsignedShort();
            i++;
        }
        // Block 0's offset table follows the header directly, so it is read now while the stream
        // is positioned there.
        currentBlock = 0;
        loadIntLevel();
    }

    // Reads the entry offset table of the current block.
    private static void loadIntLevel() throws Exception {
        // The entry count is the gap to the next block's start, or to blockTotal for the last
        // block. One more offset than entries is read so the last entry's end is known. This reads
        // from the current position, which must be at the start of the table.
        int num = 0;
        if (currentBlock == blockCount - 1) {
            num = blockTotal - blockStarts[currentBlock];
        } else {
            num = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
        }
        dataIndex = new int[num + 1];
        int i = 0;
        while (i < num + 1) {
            dataIndex[i] = readUnsignedInt();
            i++;
        }
    }

    /**
     * Only the stream and dataPosition are reset; block tables and currentBlock stay, so later
     * seeks in the same block reuse them. System.gc requests memory release after the stream is
     * dropped.
     */
    static final void closeStream() throws Exception {
        if (dataStream != null) {
            dataStream.close();
            dataStream = null;
        }
        dataPosition = 0;
        System.gc();
    }

    /**
     * Finds the block with the highest starting id not above id. With starts {0, 6}, id 8 maps to
     * block 1 and entry 2. It reopens the right file when the block changes, positions the stream
     * on the entry's data and returns its size.
     */
    static final int seekEntry(int id) throws Exception {
        int block = 0;
        int size = 0;
        int pos = 0;
        for (block = blockCount - 1; block >= 0; block--) {
            if (blockStarts[block] <= id) {
                break;
            }
        }
        if (currentBlock != block) {
            currentBlock = block;
            closeStream();
            if (currentBlock != 0) {
                dataStream = loadCompressedResource(new StringBuffer().append(localeName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(localeName);
                // Block 0's file begins with the archive header, which is skipped so the offset
                // table that follows can be read and dataPosition matches file offsets.
                readUnsignedShort();
                readUnsignedShort();
                for (int skip = 0; skip < blockCount; skip++) {
                    readUnsignedShort();
                }
            }
            loadIntLevel();
        } else if (dataStream == null) {
            if (currentBlock != 0) {
                dataStream = loadCompressedResource(new StringBuffer().append(localeName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(localeName);
            }
        }
        int entry = id - blockStarts[currentBlock];
        pos = dataIndex[entry];
        // One less than the offset gap because the entry's first byte is consumed below. Offsets
        // 100 and 150 give 49 bytes after the stream is placed at 101. Equal offsets give -1,
        // which readEntry turns into null.
        size = (dataIndex[entry + 1] - dataIndex[entry]) - 1;
        skipTo(pos);
        readUnsignedByte();
        return size;
    }

    /**
     * Returns null for an empty entry; loadStrings and GFX pass that along rather than reading.
     */
    static final byte[] readEntry(int id) throws Exception {
        int size = seekEntry(id);
        if (size < 0) {
            return null;
        }
        byte[] tmp = new byte[size];
        readFully(tmp, 0, tmp.length);
        return tmp;
    }

    /**
     * The stream only moves forward, so a target behind the current position reopens the current
     * block's file and skips target bytes from its start. A target ahead skips only the
     * difference.
     */
    static final void skipTo(int target) throws Exception {
        if (dataPosition == target) {
            return;
        }
        int skip = 0;
        if (dataPosition > target) {
            closeStream();
            if (currentBlock != 0) {
                dataStream = loadCompressedResource(new StringBuffer().append(localeName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(localeName);
            }
            skip = target;
        } else {
            skip = target - dataPosition;
        }
        skipBytes(skip);
    }

    /**
     * Discards bytes through a shared 256-byte scratch buffer via readFully so dataPosition stays
     * accurate; 600 bytes are read as 256, 256 and 88.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (dataBytes == null) {
            dataBytes = new byte[256];
        }
        int tmp = 256;
        while (count > tmp) {
            readFully(dataBytes, 0, tmp);
            count -= tmp;
        }
        if (count > 0) {
            readFully(dataBytes, 0, count);
        }
    }

    /**
     * At end of stream the -1 is returned and dataPosition is not advanced.
     */
    static final int readUnsignedByte() throws Exception {
        int value = dataStream.read();
        if (value >= 0) {
            dataPosition++;
        }
        return value;
    }

    /**
     * Little-endian, low byte first, like every multi-byte field in the archive.
     */
    static final int readUnsignedShort() throws Exception {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        return (0xff & b1) | ((0xff & b2) << 8);
    }

    static final int readUnsignedInt() throws Exception {
        int b1 = readUnsignedByte();
        int b2 = readUnsignedByte();
        int b3 = readUnsignedByte();
        int b4 = readUnsignedByte();
        return (0xff & b1) | ((0xff & b2) << 8) | ((0xff & b3) << 16) | ((0xff & b4) << 24);
    }

    /**
     * Loops because a single read may return fewer bytes than asked. dataPosition is advanced by
     * the full length once at the end.
     */
    static final int readFully(byte[] data, int offset, int length) throws Exception {
        int off = offset;
        int len = length;
        int read = 0;
        while (len > 0) {
            read = dataStream.read(data, off, len);
            len -= read;
            off += read;
        }
        dataPosition += length;
        return length;
    }

    /**
     * Label of item in menu, looked up in bank 0 through the menu's row of animFrameTable.
     */
    private static String optionLabel(int menu, int item) {
        return getString(0, animFrameTable[menu][item]);
    }

    /**
     * Zero shows "--:--"; otherwise mm:ss with zero padding, so 75 gives "01:15" and 210 gives
     * "03:30". Minutes above 99 make the text wider.
     */
    private static String formatTime(int seconds) {
        if (seconds == 0) {
            return "--:--";
        }
        int min = seconds / 60;
        int sec = seconds % 60;
        return new StringBuffer().append(min < 10 ? "0" : "").append(min).append(":").append(sec < 10 ? "0" : "").append(sec).toString();
    }

    /**
     * Menu 2 is drawn as a scrolling level list around a detail box for menuCursor. Other menus
     * are a centred vertical list. Every path ends by drawing the two soft-key labels via
     * drawMessage. fontSmall, bodyFont, arrowSprite, graphics and string banks 0 and 2 must be
     * ready.
     */
    private static void drawMenu(int menu, int x) {
        if (animFrameIndex[menu] != -1) {
            fontSmall.currentPalette = 1;
            fontSmall.drawTextAt(graphics, getString(0, animFrameIndex[menu]), 120, 10, 17);
        }
        // In menus 0 and 3 the item with label 28 is left out while Dialog is disabled, so it is
        // not counted toward the height.
        int count = menu == 2 ? itemCount : animFrameTable[menu].length;
        if ((menu == 0 || menu == 3) && !Dialog.isEnabled()) {
            count--;
        }
        // Centres rows 21 px apart; nine items give 160 - 94 + 15 = 81 as the first row's y.
        int y = 160 - count * 21 / 2 + 15;
        if (menu == 2) {
            y += 10;
        }
        if (menu == 2) {
            int mainSize = 2;
            if (gameMode == 1) {
                mainSize = 4;
            }
            // Detail box height is a 21 px title row, 15 px per body line and 6 px padding: 87 in
            // gameMode 1 with four lines, 57 otherwise.
            int selectH = 21 + (mainSize * 15) + 6;
            // The box is centred on y 177. maxUp and maxDown are how many 21 px neighbour rows fit
            // between y 80 and the box, and between the box and y 275. For height 57 the box
            // starts at 149, leaving 3 rows each way.
            int selectY = 177 - (selectH / 2);
            int maxUp = (selectY - 80) / 21;
            int maxDown = (275 - (selectY + selectH)) / 21;
            // Both counts are capped by the items that actually exist above and below the cursor.
            int up = menuCursor < maxUp ? menuCursor : maxUp;
            int down = (itemCount - menuCursor) - 1 < maxDown ? (itemCount - menuCursor) - 1 : maxDown;
            drawFrame(selectY);
            String option = new StringBuffer().append(optionLabel(menu, 0)).append(" ").append(menuCursor + 1).toString();
            // A zero byte at 114 + level selects palette 2 for that level's label in gameMode 1;
            // the same byte decides the right soft key further down.
            if (gameMode == 1 && readByteAt(saveData, 114 + menuCursor) == 0) {
                fontSmall.currentPalette = 2;
            } else {
                fontSmall.currentPalette = 1;
            }
            fontSmall.drawTextAt(graphics, option, x, selectY, 3);
            // Two 100 px gradients from x 20 and x 120, with the colour arguments swapped so they
            // mirror about the centre line.
            drawGradientRect(graphics, 20, selectY + 9, 100, (mainSize * 15) + 4, 0, -1442840576, 0);
            drawGradientRect(graphics, 120, selectY + 9, 100, (mainSize * 15) + 4, -1442840576, 0, 0);
            if (gameMode == 1) {
                bodyFont.currentPalette = 0;
                // Bank 2 names are not contiguous: cursors 0 to 3 use strings 0 to 3, cursor 4
                // uses 5, and cursor 5 uses 7.
                if (menuCursor < 4) {
                    bodyFont.drawTextAt(graphics, getString(2, 0 + menuCursor), 120, (selectY + 21) - 3, 3);
                } else if (menuCursor == 4) {
                    bodyFont.drawTextAt(graphics, getString(2, (0 + menuCursor) + 1), 120, (selectY + 21) - 3, 3);
                } else {
                    bodyFont.drawTextAt(graphics, getString(2, (0 + menuCursor) + 2), 120, (selectY + 21) - 3, 3);
                }
                bodyFont.currentPalette = 1;
                // A zero byte shows string 86. Otherwise 82 or 83 is shown, depending on whether
                // the stored time at 123 + 2 * cursor is positive.
                if (readByteAt(saveData, 114 + menuCursor) == 0) {
                    bodyFont.drawTextAt(graphics, getString(0, 86), 120, (selectY + 21 + 15) - 3, 3);
                } else {
                    bodyFont.drawTextAt(graphics, getString(0, 82 + (readShortAt(saveData, 123 + (menuCursor * 2)) > 0 ? 0 : 1)), 120, (selectY + 21 + 15) - 3, 3);
                }
                bodyFont.currentPalette = 0;
                bodyFont.drawTextAt(graphics, getString(0, 84), 80, (selectY + 21 + 30) - 3, 3);
                // The levelCosts time is shown above the stored time for the same level; a stored
                // 0 appears as "--:--".
                String str = formatTime(levelCosts[menuCursor]);
                bodyFont.drawTextAt(graphics, str, 180, (selectY + 21 + 30) - 3, 3);
                bodyFont.drawTextAt(graphics, getString(0, 85), 80, (selectY + 21 + 45) - 3, 3);
                String str2 = formatTime(readShortAt(saveData, 123 + (menuCursor * 2)));
                bodyFont.drawTextAt(graphics, str2, 180, (selectY + 21 + 45) - 3, 3);
            } else {
                bodyFont.currentPalette = 0;
                if (menuCursor < 4) {
                    bodyFont.drawTextAt(graphics, getString(2, 0 + menuCursor), 120, (selectY + 21) - 3, 3);
                } else if (menuCursor == 4) {
                    bodyFont.drawTextAt(graphics, getString(2, (0 + menuCursor) + 1), 120, (selectY + 21) - 3, 3);
                } else {
                    bodyFont.drawTextAt(graphics, getString(2, (0 + menuCursor) + 2), 120, (selectY + 21) - 3, 3);
                }
                bodyFont.currentPalette = 1;
                // Shows 82 when the cursor is below the count byte at 6 + coinCount, otherwise 83.
                bodyFont.drawTextAt(graphics, getString(0, 82 + (menuCursor < readByteAt(saveData, 6 + coinCount) ? 0 : 1)), 80, (selectY + 21 + 15) - 3, 3);
                String str3 = "";
                int percent = 0;
                // Percent is 100 * short at 159 + 18 * coinCount + 2 * cursor, divided by the
                // short at 141 + 2 * cursor; 30 of 40 gives 75. The positive-divisor check avoids
                // division by zero, and anything else shows 0%.
                if (menuCursor < readByteAt(saveData, 6 + coinCount) && readShortAt(saveData, 141 + (menuCursor * 2)) > 0) {
                    percent = (100 * readShortAt(saveData, 159 + ((coinCount * 9) * 2) + (menuCursor * 2))) / readShortAt(saveData, 141 + (menuCursor * 2));
                }
                str3 = new StringBuffer().append(str3).append(percent).append("%").toString();
                bodyFont.currentPalette = 0;
                bodyFont.drawTextAt(graphics, str3, 188, (selectY + 21 + 15) - 3, 6);
                arrowSprite.drawAnimPart(graphics, 10, 0, 178, ((selectY + 21 + 15) - 3) + 1, 0, 0, 0);
            }
            drawGradientRect(graphics, 120, (selectY + (mainSize * 15)) + 13, 100, 1, -1427721419, 15119157, 0);
            drawGradientRect(graphics, 20, (selectY + (mainSize * 15)) + 13, 100, 1, 15119157, -1427721419, 0);
            // Neighbours above are placed at selectY - 21 * (distance + 1), so the nearest sits 42
            // px above the box, leaving the 21 px slot for the up arrow.
            int upIndex = menuCursor - 1;
            while (up > 0) {
                String str4 = new StringBuffer().append(optionLabel(menu, 0)).append(" ").append(upIndex + 1).toString();
                if (gameMode == 1 && readByteAt(saveData, 114 + upIndex) == 0) {
                    fontSmall.currentPalette = 2;
                } else {
                    fontSmall.currentPalette = 0;
                }
                fontSmall.drawTextAt(graphics, str4, x, selectY - (21 * (menuCursor - upIndex + 1)), 3);
                up--;
                upIndex--;
            }
            // Neighbours below start 21 px under the box, leaving the slot directly under it for
            // the down arrow.
            int downIndex = menuCursor + 1;
            while (down > 0) {
                String str5 = new StringBuffer().append(optionLabel(menu, 0)).append(" ").append(downIndex + 1).toString();
                if (gameMode == 1 && readByteAt(saveData, 114 + downIndex) == 0) {
                    fontSmall.currentPalette = 2;
                } else {
                    fontSmall.currentPalette = 0;
                }
                fontSmall.drawTextAt(graphics, str5, x, selectY + selectH + (21 * (downIndex - menuCursor)), 3);
                down--;
                downIndex++;
            }
            // Arrows show only where more items exist in that direction; the frame cycles with
            // animFrame modulo the animation's frame count.
            if (menuCursor > 0) {
                arrowSprite.drawAnimPart(graphics, 22, animFrame % arrowSprite.getAnimFrameCount(22), 120, selectY - 21, 0, 0, 0);
            }
            if (menuCursor < itemCount - 1) {
                arrowSprite.drawAnimPart(graphics, 23, animFrame % arrowSprite.getAnimFrameCount(23), 120, selectY + selectH, 0, 0, 0);
            }
        } else {
            // row and visible advance only for drawn items, so leaving out the Dialog item keeps
            // the highlight frame and text rows aligned.
            int row = 0;
            int visible = -1;
            int item = 0;
            while (item < animFrameTable[menu].length) {
                visible++;
                if ((menu == 0 || menu == 3) && !Dialog.isEnabled() && animFrameTable[menu][item] == 28) {
                    visible--;
                } else {
                    int textX = x;
                    if (menuCursor == item) {
                        drawFrameAt(y, visible);
                    }
                    String option2 = optionLabel(menu, item);
                    // While Dialog is enabled, its item is relabelled with string 91 for status 1
                    // or 90 for status 0; other statuses keep the table label.
                    if (Dialog.isEnabled() && animFrameTable[menu][item] == 28) {
                        if (Dialog.getStatus() == 1) {
                            option2 = getString(0, 91);
                        } else if (Dialog.getStatus() == 0) {
                            option2 = getString(0, 90);
                        }
                    }
                    if ((menu == 0 || menu == 3) && Dialog.isEnabled() && animFrameTable[menu][item] == 28) {
                        fontSmall.currentPalette = 1;
                        // Blinking marker, drawn while flag 0 is clear, on during 5 of every 10
                        // animation frames.
                        if (isFlagClear(0) && animFrame % 10 < 5) {
                            arrowSprite.drawAnim(graphics, 7, 200, 21 * row + y - SpriteSheet.textHeight / 2, 0, 0, 0);
                        }
                    } else if (menu == 8) {
                        // Menu 8 item 1 uses palette 2 until isGameWon is true.
                        if (item != 1 || isGameWon()) {
                            fontSmall.currentPalette = menuCursor == item ? 1 : 0;
                        } else {
                            fontSmall.currentPalette = 2;
                        }
                    } else if (menu == 4) {
                        // Menu 4 items after the first use palette 2 while their saveData byte at
                        // 4 + item - 1 is zero.
                        if (item <= 0 || readByteAt(saveData, 4 + item - 1) != 0) {
                            fontSmall.currentPalette = menuCursor == item ? 1 : 0;
                        } else {
                            fontSmall.currentPalette = 2;
                        }
                    } else {
                        fontSmall.currentPalette = menuCursor == item ? 1 : 0;
                    }
                    // Items 24 and 87 append string 22 or 23 from musicEnabled2 and firstRun
                    // respectively.
                    if (animFrameTable[menu][item] == 24) {
                        String prefix = new StringBuffer().append(option2).append(": ").append(musicEnabled2 ? getString(0, 22) : getString(0, 23)).toString();
                        fontSmall.drawTextAt(graphics, prefix, textX, 21 * row + y, 3);
                    } else if (animFrameTable[menu][item] == 87) {
                        String prefix = new StringBuffer().append(option2).append(": ").append(firstRun ? getString(0, 22) : getString(0, 23)).toString();
                        fontSmall.drawTextAt(graphics, prefix, textX, 21 * row + y, 3);
                    } else if (animFrameTable[menu][item] == 28) {
                        // Clips to a 140 by 22 window so the scrolling text is cut at its edges;
                        // the full 240 by 320 clip is restored afterwards.
                        graphics.setClip(50, 21 * row + y - 11, 140, 22);
                        // Scrolls the text one pixel left per frame unless the status is 1
                        int scrollX;
                        if (Dialog.getStatus() != 1) {
                            scrollX = clipX;
                            clipX = scrollX - 1;
                        } else {
                            scrollX = textX;
                        }
                        fontSmall.drawTextAt(graphics, option2, scrollX, 21 * row + y, 3);
                        if (clipX < 0) {
                            clipX = 240;
                        }
                        graphics.setClip(0, 0, 240, 320);
                    } else {
                        fontSmall.drawTextAt(graphics, option2, textX, 21 * row + y, 3);
                    }
                    row++;
                }
                item++;
            }
            // Description text under the list at y 248, 230 px wide: string 37 + cursor for menu
            // 8, and 32 + cursor - 1 for a menu 4 item whose byte is zero.
            if (menu == 8) {
                if (menuCursor != 1 || isGameWon()) {
                    bodyFont.currentPalette = 0;
                    bodyFont.drawTextBlockWidth(graphics, getString(0, 37 + menuCursor), 120, 248, 230, 3);
                }
            } else if (menu == 4 && menuCursor > 0 && readByteAt(saveData, 4 + menuCursor - 1) == 0) {
                bodyFont.currentPalette = 0;
                bodyFont.drawTextBlockWidth(graphics, getString(0, 32 + menuCursor - 1), 120, 248, 230, 3);
            }
        }
        // In the cases below, the left label is string 18 and the right label is string 88 when
        // the current choice passes its check, or empty when it does not.
        if (menu == 4) {
            if (menuCursor > 0 && readByteAt(saveData, 4 + menuCursor - 1) == 0) {
                drawMessage(getString(0, 18), "");
                return;
            } else {
                drawMessage(getString(0, 18), getString(0, 88));
                return;
            }
        }
        if (menu == 8) {
            if (menuCursor != 1 || isGameWon()) {
                drawMessage(getString(0, 18), getString(0, 88));
                return;
            } else {
                drawMessage(getString(0, 18), "");
                return;
            }
        }
        if (menu == 2) {
            if (gameMode != 1 || readByteAt(saveData, 114 + menuCursor) != 0 || allCleared) {
                drawMessage(getString(0, 18), getString(0, 88));
                return;
            } else {
                drawMessage(getString(0, 18), "");
                return;
            }
        }
        // Menus 5 and 6 show string 19 on the right for their first two items.
        if (menu == 5 || menu == 6) {
            if (menuCursor < 2) {
                drawMessage(getString(0, 18), getString(0, 19));
                return;
            } else {
                drawMessage(getString(0, 18), getString(0, 88));
                return;
            }
        }
        // Menus 5 and 6 have already returned, so only menus 1 and 7 get string 18 on the left
        // here.
        drawMessage((menu == 1 || menu == 7 || menu == 5 || menu == 6) ? getString(0, 18) : "", getString(0, 88));
    }

    /**
     * Up is checked before down, so only one move happens per call. currentSection 2 stops at the
     * ends, while other sections wrap. maxItems of zero or less is ignored.
     */
    private static void handleNavigation(int maxItems) {
        if (maxItems <= 0) {
            return;
        }
        if (wasPressed(16388)) {
            if (currentSection == 2 && menuCursor <= 0) {
                return;
            }
            // Adding maxItems - 1 modulo maxItems steps back one without going negative; cursor 0
            // of 5 becomes 4.
            menuCursor = (menuCursor + (maxItems - 1)) % maxItems;
            // Steps again past the Dialog item that drawMenu leaves out, using the currentSection
            // row, which must match the menu being drawn.
            if (((currentSection == 0 || currentSection == 3) && !Dialog.isEnabled()) && animFrameTable[currentSection][menuCursor] == 28) {
                menuCursor = (menuCursor + (maxItems - 1)) % maxItems;
            }
            playSound(36);
            return;
        }
        if (wasPressed(33024)) {
            // In the level list the cursor stops at the last of itemCount entries instead of
            // wrapping.
            if (currentSection == 2 && menuCursor >= itemCount - 1) {
                return;
            }
            menuCursor = (menuCursor + 1) % maxItems;
            if (((currentSection == 0 || currentSection == 3) && !Dialog.isEnabled()) && animFrameTable[currentSection][menuCursor] == 28) {
                menuCursor = (menuCursor + 1) % maxItems;
            }
            playSound(36);
        }
    }

}
