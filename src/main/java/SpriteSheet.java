/*
 * Loads a packed binary sprite resource into parallel arrays of frames, composite frames built
 * from parts, animation steps and palettes, then draws them through a MIDP Graphics. load fills
 * every buffer from one byte array in a fixed order, with each section guarded by a flag bit.
 * buildImages can then turn decoded frames into cached Images, and releasePixelData frees the raw
 * data afterward. Drawing descends from drawAnimated or drawAnimPart through drawAllParts and
 * drawPart to drawFrame. drawFrame either blits a cached Image or decodes pixels into the shared
 * static pixelBuffer, applies per-sheet colour passes, and scales or rotates through
 * drawTransformed. A bitmap-font layer maps characters to composite frames and measures, wraps and
 * draws text, sharing static range and size fields between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    // --- Loaded sprite data ---
    int frameCount;
    /**
     * Per-frame source offsets. They are allocated when bit 0x2 or 0x20 is set but read from the
     * stream only under 0x2. drawFrame uses them as the sub-rectangle origin inside the single
     * sheet Image when flag 0x20000000 is set.
     */
    byte[] anchorX;
    byte[] anchorY;
    /**
     * Frame sizes stored as unsigned bytes, so every reader masks with 0xFF and sizes range 0 to
     * 255.
     */
    byte[] frameWidth;
    byte[] frameHeight;
    /**
     * 0 for a bitmap frame, 1 for an outlined rectangle and 2 for a filled rectangle; both
     * rectangle kinds use frameColors.
     */
    byte[] frameType;
    /**
     * Colour per rectangle frame, allocated on the first rectangle frame met, so it stays null for
     * sheets that have none.
     */
    int[] frameColors;

    // --- Part / animation buffers ---
    byte[] partCount;
    short[] partStart;
    /**
     * Running sum of the per-composite box counts, one entry longer than partCount, so composite f
     * owns partCoords boxes from partPrefix[f] up to but not including partPrefix[f+1].
     */
    short[] partPrefix;
    /**
     * Boxes of x, y, width and height; one byte per value, or two little-endian bytes per value
     * when flag 0x400 is set.
     */
    byte[] partCoords;
    /**
     * Four bytes per part record: low byte of the frame id, signed x offset, signed y offset, and
     * a flag byte. In the flag byte the low four bits are flip bits, bit 0x10 marks a nested
     * composite and the top two bits become bits 8 and 9 of the frame id.
     */
    byte[] partData;
    /**
     * Per animation: number of steps, starting at step animStart in animSteps.
     */
    byte[] animFrameCounts;
    short[] animStart;
    /**
     * Five bytes per step: low byte of the frame id, duration in ticks, signed x and y offsets,
     * and a flag byte laid out like the part flag byte (top two bits extend the id, low four bits
     * flip).
     */
    byte[] animSteps;

    // --- Palette / pixel data ---
    int[][] palettes;
    /**
     * Raw colour and alpha blocks, one pair per palette; buildImages patches them into the stored
     * image bytes when flag 0x20000000 is set.
     */
    byte[] paletteBlocks;
    int paletteCount;
    int colorCount;
    /**
     * Palette used for decoding and cache lookup; drawText switches it on colour tags and
     * buildImages switches it for the duration of a build.
     */
    public int currentPalette;
    /**
     * Set when any decoded palette entry has bit 15 clear; drawPixelsClipped passes it to drawRGB
     * as processAlpha.
     */
    boolean hasTransparency;
    int flags;
    /**
     * Selects the pixel decoder in decodePixels.
     */
    short encoding;
    /**
     * Used only by encoding 25840: mask and shift derived in load from the palette size.
     */
    int codeMask;
    int codeShift;
    /**
     * Concatenated encoded pixel data of all frames, indexed through dataOffsets. With flag
     * 0x20000000 it is instead one whole encoded image passed to Image.createImage.
     */
    byte[] pixelData;
    int[] dataOffsets;
    /**
     * Images per palette and frame, built by buildImages; with flag 0x20000000 each palette row
     * holds one sheet image in slot 0.
     */
    Image[][] imageCache;

    // --- Color / rotation cache ---
    public int alpha;
    public boolean tinted;
    /**
     * Pixel value the tint pass leaves untouched; load sets it only when it decodes a palette in
     * format 21781.
     */
    int tintKey;
    /**
     * Holds either per-frame scaled pixels, allocated in load when the stage kind is 4, or a
     * single rotated result in slot 0. drawTransformed tells the two apart by whether
     * transformCacheFlips is null.
     */
    public int[][] transformCache;
    public int[] transformCacheKeys;
    public int[] transformCacheFlips;

    // --- Static text layout state ---
    static int textMaxWidth;
    static int textHeight;
    /**
     * Character range that drawText and measureText process; -1 means the string's start or end.
     * layoutTextFull sets them per line and resets both to -1 afterward.
     */
    static int textRangeStart = -1;
    static int textRangeEnd = -1;
    /**
     * When not -1, every space and glyph advances by this width, and drawText centres each glyph
     * inside it.
     */
    static int fixedCharWidth = -1;

    // --- Instance text layout state ---
    int scaleX = 100;
    int scaleY = 100;
    /**
     * Angle passed to Game.sin and Game.cos; any non-zero value routes drawFrame through the
     * rotating path.
     */
    int rotation = 0;
    /**
     * Pixels between text rows; added to getRowHeight to give the line step.
     */
    private int lineGap = 3;
    int charSpacing = 0;
    /**
     * Tracks whether drawText is inside a '{' ... '}' span.
     */
    boolean colorTagOn;

    // --- Animation playback state ---
    int[] animFrame;
    int[] animTick;

    /**
     * Shared scratch buffer for decodePixels. It holds 25600 pixels, so the width times height of
     * any decoded frame must fit, and a decoded result stays valid only until the next decode on
     * any sheet.
     */
    static int[] pixelBuffer = new int[25600];

    /**
     * Parses the resource starting at offset. Each section is present only if its flag bit is set,
     * in this order: frames 0x1, parts 0x100, animations 0x10000, palettes with per-frame pixel
     * data 0x01000000, and whole-image data 0x20000000. Multi-byte values are little-endian. An
     * exception stops parsing at that point and is swallowed, leaving later sections unset.
     */
    final void load(byte[] data, int offset) {
        try {
            System.gc();
            // skip the two header bytes
            offset += 2;
            // Flags form a 32-bit little-endian word; for example, bytes 01 01 00 01 give
            // 0x01000101, which enables frames, parts and palettes.
            flags = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                    + ((data[offset++] & 0xFF) << 16)
                    + ((data[offset++] & 0xFF) << 24);

            if ((flags & 0x1) != 0) {
                frameCount = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (frameCount > 0) {
                    // The scaled-pixel cache is allocated only when the current stage's kind is 4;
                    // drawTransformed checks the same condition before reading or filling it.
                    if (Game.levelKinds[Game.currentStage] == 4) {
                        transformCache = new int[frameCount][];
                        transformCacheKeys = new int[frameCount];
                        transformCacheFlips = new int[frameCount];
                    }
                    if ((flags & 0x22) != 0) {
                        anchorX = new byte[frameCount];
                        anchorY = new byte[frameCount];
                    }
                    frameWidth = new byte[frameCount];
                    frameHeight = new byte[frameCount];
                    frameType = new byte[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        // A leading byte of 255 or 254 marks a rectangle frame followed by a
                        // 32-bit colour. Any other leading byte is consumed as the marker of a
                        // bitmap frame, which may be followed by the two anchor bytes.
                        if ((data[offset] & 0xFF) == 255) {
                            offset++;
                            frameType[i] = 1;
                            if (frameColors == null) {
                                frameColors = new int[frameCount];
                            }
                            frameColors[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        } else if ((data[offset] & 0xFF) == 254) {
                            offset++;
                            frameType[i] = 2;
                            if (frameColors == null) {
                                frameColors = new int[frameCount];
                            }
                            frameColors[i] = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                                    + ((data[offset++] & 0xFF) << 16) + ((data[offset++] & 0xFF) << 24);
                        } else {
                            offset++;
                            frameType[i] = 0;
                            if ((flags & 0x2) != 0) {
                                anchorX[i] = data[offset++];
                                anchorY[i] = data[offset++];
                            }
                        }
                        // Every frame kind ends with its width and height bytes.
                        frameWidth[i] = data[offset++];
                        frameHeight[i] = data[offset++];
                    }
                }
            }

            if ((flags & 0x100) != 0) {
                // Part records: a 16-bit count, then four raw bytes per record.
                int count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (count > 0) {
                    partData = new byte[count << 2];
                    for (int i = 0; i < count; i++) {
                        partData[i * 4] = data[offset++];
                        partData[i * 4 + 1] = data[offset++];
                        partData[i * 4 + 2] = data[offset++];
                        partData[i * 4 + 3] = data[offset++];
                    }
                }

                count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (count > 0) {
                    // wide coordinates take two bytes per value
                    if ((flags & 0x400) != 0) {
                        // Four values per box; with flag 0x400 each value takes two bytes, so 10
                        // boxes take 80 bytes instead of 40.
                        partCoords = new byte[(count << 2) * 2];
                        System.arraycopy(data, offset, partCoords, 0, partCoords.length);
                        offset = offset + partCoords.length;
                    } else {
                        partCoords = new byte[count << 2];
                        System.arraycopy(data, offset, partCoords, 0, partCoords.length);
                        offset = offset + partCoords.length;
                    }
                }

                // Composite table of six-byte entries: part count byte, one skipped byte, 16-bit
                // partStart, and a box count byte.
                count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (count > 0) {
                    short boxTotal = 0;
                    partCount = new byte[count];
                    partStart = new short[count];
                    partPrefix = new short[count + 1];
                    partPrefix[0] = 0;

                    for (int i = 0; i < count; i++) {
                        partCount[i] = data[offset++];
                        offset++;
                        partStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                        // The box counts accumulate into partPrefix; for example, counts 2, 3, 1
                        // give 0, 2, 5, 6.
                        boxTotal += data[offset++];
                        partPrefix[i + 1] = boxTotal;
                    }
                }
            }

            if ((flags & 0x10000) != 0) {
                // Animation steps are five bytes each, copied raw. They are followed by a table of
                // four-byte entries: step count, a skipped byte and a 16-bit start step.
                int count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (count > 0) {
                    animSteps = new byte[count * 5];
                    System.arraycopy(data, offset, animSteps, 0, animSteps.length);
                    offset = offset + animSteps.length;
                }
                count = (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8);
                if (count > 0) {
                    animFrameCounts = new byte[count];
                    animStart = new short[count];
                    for (int i = 0; i < count; i++) {
                        animFrameCounts[i] = data[offset++];
                        offset++;
                        animStart[i] = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));
                    }
                }
            }

            if ((flags & 0x01000000) != 0) {
                // Palette header: 16-bit format, palette count, and entries per palette, where 0
                // means 256.
                short paletteFormat = (short) ((data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8));

                paletteCount = (data[offset++] & 0xFF);
                int paletteSize = (data[offset++] & 0xFF);
                if (paletteSize == 0) {
                    paletteSize = 256;
                }
                palettes = new int[paletteCount][];
                for (int paletteIndex = 0; paletteIndex < paletteCount; paletteIndex++) {
                    palettes[paletteIndex] = new int[paletteSize];
                    // Only format 21781 reads colour bytes; any other format leaves every palette
                    // zero-filled.
                    if (paletteFormat == 21781) {
                        for (int colorIndex = 0; colorIndex < paletteSize; colorIndex++) {
                            int color;
                            color = (data[offset++] & 0xFF);
                            color = (color + ((data[offset++] & 0xFF) << 8));
                            int alphaBits = 0xFF000000;
                            // Each entry is 16 bits. Bit 15 set means opaque; otherwise the entry
                            // is fully transparent and the sheet is marked as transparent.
                            if ((color & 0x8000) != 32768) {
                                alphaBits = 0;
                                hasTransparency = true;
                            }

                            // The three 5-bit fields move to the top of each 8-bit channel; for
                            // example, 0xFFFF becomes 0xFFF8F8F8, so a channel reaches at most
                            // 248.
                            palettes[paletteIndex][colorIndex] = alphaBits | (
                                    (((color & 0x7C00) << 9)
                                            | ((color & 0x3E0) << 6)
                                            | ((color & 0x1F) << 3)));
                        }
                        // tintKey equals what this conversion gives an entry with red and blue at
                        // maximum, green zero and bit 15 clear, so the tint pass skips those
                        // pixels.
                        tintKey = 0xF800F8;
                    }
                }
                encoding = (short) (data[offset++] & 0xFF);
                encoding = (short) (encoding + ((data[offset++] & 0xFF) << 8));
                if (encoding == 25840) {
                    // mask and shift splitting a byte into palette index and run length
                    var bits = paletteSize - 1;
                    codeMask = 1;
                    codeShift = 0;
                    // For 16 colours, bits starts at 15 and the loop runs four times, giving
                    // codeMask 15 and codeShift 4. The low four bits then pick the colour and the
                    // high four bits the extra repeats.
                    while (bits != 0) {
                        bits >>= 1;
                        codeMask <<= 1;
                        codeShift++;
                    }
                    codeMask--;
                }

                // Each frame's data is prefixed by a 16-bit length, and the first pass only sums
                // the lengths so pixelData is allocated once. For lengths 10 and 6, dataOffsets
                // become 0 and 10 and pixelData holds 16 bytes.
                if (frameCount > 0) {
                    dataOffsets = new int[frameCount];
                    var totalLength = 0;
                    var tmpOffset = offset;
                    // first pass: total length and per-frame offsets
                    for (int i = 0; i < frameCount; i++) {
                        var length = 0;
                        length = length + (data[tmpOffset++] & 0xFF);
                        length = (length + ((data[tmpOffset++] & 0xFF) << 8));
                        dataOffsets[i] = totalLength;
                        tmpOffset += length;
                        totalLength += length;
                    }
                    // second pass: allocate and fill
                    pixelData = new byte[totalLength];
                    // The second pass walks the same prefixes again, this time advancing offset
                    // and copying each block to its recorded position.
                    for (int i = 0; i < frameCount; i++) {
                        var length = 0;
                        length = length + (data[offset++] & 0xFF);
                        length = (length + ((data[offset++] & 0xFF) << 8));
                        System.arraycopy(data, offset, pixelData, dataOffsets[i], length);
                        offset += length;
                    }
                }
            }

            // Whole-image section: a 16-bit length and that many image bytes, then palette count,
            // colour count (0 meaning 256) and the raw palette blocks.
            if ((flags & 0x20000000) != 0) {
                var length = 0;
                length = (data[offset++] & 0xFF);
                length = (length + ((data[offset++] & 0xFF) << 8));
                pixelData = new byte[length];
                System.arraycopy(data, offset, pixelData, 0, pixelData.length);
                offset += pixelData.length;
                paletteCount = (data[offset++] & 0xFF);
                colorCount = (data[offset++] & 0xFF);
                if (colorCount == 0) {
                    colorCount = 256;
                }
                var colorSize = (colorCount * 3) + 4; // per-palette colour block
                var alphaSize = colorCount + 4; // per-palette alpha block
                // With 16 colours each palette's pair of blocks is 52 + 20 = 72 bytes.
                paletteBlocks = new byte[paletteCount * (colorSize + alphaSize)];
                System.arraycopy(data, offset, paletteBlocks, 0, paletteBlocks.length);
            }

            System.gc();
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the encoded data once Images are cached; decodePixels returns null afterward.
     * paletteBlocks is dropped only for whole-image sheets, the only ones that read it.
     */
    final void releasePixelData() {
        pixelData = null;
        dataOffsets = null;
        if ((flags & 0x20000000) != 0) {
            paletteBlocks = null;
        }
        System.gc();
    }

    /**
     * Builds cached Images for frames fromFrame to toFrame inclusive of one palette; toFrame -1
     * means the last frame. A sourcePalette of 0 or more copies image references from that palette's
     * cache instead of decoding.
     */
    final void buildImages(int paletteIndex, int fromFrame, int toFrame, int sourcePalette) {
        // The cache row count comes from paletteCount, so paletteIndex and sourcePalette must be
        // below it.
        if (toFrame == -1) {
            toFrame = frameCount - 1;
        }
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if ((flags & 0x1000000) != 0) {
            if (imageCache[paletteIndex] == null) {
                imageCache[paletteIndex] = new Image[frameCount];
            }
            // Sharing copies only Image references, so both palettes then draw identical images;
            // the source row must already be built for these frames.
            if (sourcePalette >= 0) {
                for (var i = fromFrame; i <= toFrame; i++) {
                    imageCache[paletteIndex][i] = imageCache[sourcePalette][i];
                }
            } else {
                // decodePixels reads palettes[currentPalette], so the target palette is selected
                // for the build and the previous one restored afterward.
                var prev = currentPalette;
                currentPalette = paletteIndex;
                System.gc();
                for (var i = fromFrame; i <= toFrame; i++) {
                    var w = frameWidth[i] & 0xFF;
                    var h = frameHeight[i] & 0xFF;
                    // Only non-empty bitmap frames get an Image; the cache slots of rectangle
                    // frames stay null.
                    if ((frameType[i] == 0 && w > 0) && h > 0) {
                        var colors = decodePixels(i, 0);
                        if (colors != null) {
                            imageCache[paletteIndex][i] = Image.createRGBImage(colors, w, h, true);
                        }
                    }
                }
                System.gc();
                currentPalette = prev;
            }
        }

        if ((flags & 0x20000000) != 0) {
            if (imageCache[paletteIndex] == null) {
                imageCache[paletteIndex] = new Image[1];
            }

            var colorSize = (colorCount * 3) + 4; // per-palette colour block
            var alphaSize = colorCount + 4; // per-palette alpha block

            // patch the selected palette into the stored image data
            System.arraycopy(paletteBlocks, paletteIndex * (colorSize + alphaSize), pixelData, 41, colorSize);
            // The alpha block lands 8 bytes past the end of the colour block; with 16 colours the
            // colour block fills bytes 41 to 92 and the alpha block bytes 101 to 120.
            System.arraycopy(paletteBlocks, (paletteIndex * (colorSize + alphaSize)) + colorSize, pixelData, 41 + colorSize + 8, alphaSize);
            // The patched bytes become one sheet image; drawFrame later cuts each frame out of it
            // using anchorX and anchorY as the source corner.
            imageCache[paletteIndex][0] = Image.createImage(pixelData, 0, pixelData.length);
        }
        System.gc();
    }

    /**
     * Reads byte 1 of the step record: the step's duration in ticks, 0 to 255.
     */
    final int getFrameDuration(int index, int offset) {
        return (animSteps[(animStart[index] + offset) * 5 + 1] & 0xFF);
    }

    /**
     * Unsigned step count of an animation; drawAnimated loops or holds when the step index reaches
     * it.
     */
    final int getAnimFrameCount(int index) {
        return animFrameCounts[index] & 0xFF;
    }

    /**
     * Returns 0 for every frame; the text code adds it to each glyph advance.
     */
    final int getBaseOffset(int frameIndex) {
        return 0;
    }

    /**
     * Frame -1 uses frame 0's width; otherwise the width of the first part of the given frame.
     */
    final int getAdvance(int frame) {
        int total = 0;
        // The text code passes frame 0 for a space, which takes the part branch rather than this
        // -1 branch.
        if (frame == -1) {
            total += frameWidth[0] & 0xFF;
        } else {
            total += getPartWidth(frame, 0);
        }
        return total;
    }

    /**
     * Returns frame 1's height whatever part is passed; the text layout uses it as the row height
     * for every line.
     */
    final int getRowHeight(int part) {
        return frameHeight[1] & 0xFF;
    }

    /**
     * Reads the signed x offset (byte 1) of part record partStart[frame] + offset; getPartY reads
     * byte 2.
     */
    final int getPartX(int frame, int offset) {
        int offsetCopy = offset;
        offset = partStart[frame];
        offset = offset + offsetCopy;
        offset = offset << 2;
        // The byte is signed, so offsets run from -128 to 127. For partStart[f] = 5 and offset 2
        // the record starts at (5 + 2) * 4 = 28, so x is byte 29.
        return partData[offset + 1];
    }

    final int getPartY(int frame, int offset) {
        int offsetCopy = offset;
        offset = partStart[frame];
        offset = offset + offsetCopy;
        offset = offset << 2;
        return partData[offset + 2];
    }

    /**
     * Resolves the part's frame id from the low byte plus the top two flag bits and returns that
     * frame's width; for example, low byte 0x10 with flag 0x40 gives id 0x110 = 272.
     */
    final int getPartWidth(int frame, int offset) {
        int offsetOld = offset;
        offset = partStart[frame];
        offset += offsetOld;
        offset = offset << 2;
        offset = offset + 3;
        int partFlags = partData[offset] & 0xFF;
        offset = offset - 3;
        int idLow = partData[offset] & 0xFF;
        // the top two bits of the flag byte extend the frame id
        partFlags = partFlags & 0xC0;
        partFlags = partFlags << 2;
        int id = idLow | partFlags;
        return frameWidth[id] & 0xFF;
    }

    /**
     * Same id resolution as getPartWidth, returning the frame's height instead.
     */
    final int getPartHeight(int frame, int offset) {
        int offsetOld = offset;
        offset = partStart[frame];
        offset += offsetOld;
        offset = offset << 2;
        offset = offset + 3;
        int partFlags = partData[offset] & 0xFF;
        offset = offset - 3;
        int idLow = partData[offset] & 0xFF;
        // the top two bits of the flag byte extend the frame id
        partFlags = partFlags & 0xC0;
        partFlags = partFlags << 2;
        int id = idLow | partFlags;
        return frameHeight[id] & 0xFF;
    }

    /**
     * Computes the bounds of one animation step. It resolves the step's frame id and places the
     * step's offset relative to the pivot, mirrored when flip bits are set. It then passes the
     * caller's flips XORed with the step's own flip bits to fillFrameBounds.
     */
    final void fillAnimRect(int[] animRect, int anim, int animFrame, int part, int flipFlags, int pivotX, int pivotY) {
        int offset = (animStart[anim] + animFrame) * 5;
        int index = animSteps[offset] & 0xFF;
        index = index | ((animSteps[offset + 4] & 0xC0) << 2);
        int x;
        int y;
        // Flip bit 1 mirrors horizontally and bit 2 vertically; a mirrored offset is added instead
        // of subtracted, so pivot 10 and offset 3 give 13 instead of 7.
        if ((flipFlags & 1) != 0) {
            x = pivotX + animSteps[offset + 2];
        } else {
            x = pivotX - animSteps[offset + 2];
        }
        if ((flipFlags & 2) != 0) {
            y = pivotY + animSteps[offset + 3];
        } else {
            y = pivotY - animSteps[offset + 3];
        }
        fillFrameBounds(animRect, index, part, flipFlags ^ (animSteps[offset + 4] & 15), x, y);
    }

    /**
     * Fills rect with left, top, right and bottom, either for one box of a composite frame or,
     * when part is -1, for the union of all its parts. The result is relative to x and y, mirrored
     * by flipFlags and finally scaled.
     */
    final void fillFrameBounds(int[] rect, int frame, int part, int flipFlags, int x, int y) {
        // part indexes the frame's boxes through partPrefix; an index past the frame's last box
        // yields an empty rectangle.
        if (part != -1) {
            var partIndex = part + partPrefix[frame];
            if (partPrefix[frame + 1] <= partIndex) {
                rect[3] = 0;
                rect[2] = 0;
                rect[1] = 0;
                rect[0] = 0;
                return;
            }

            short partX;
            short partY;
            int partWidth;
            int partHeight;
            // wide coordinates use two bytes per value
            if ((flags & 0x400) != 0) {
                var partOffset = partIndex << 3;
                partX = (short) (partCoords[partOffset++] & 0xFF
                        | (partCoords[partOffset++] & 0xFF) << 8);
                partY = (short) (partCoords[partOffset++] & 0xFF
                        | (partCoords[partOffset++] & 0xFF) << 8);
                partWidth = (partCoords[partOffset++] & 0xFF) + ((partCoords[partOffset++] & 0xFF) << 8);
                partHeight = (partCoords[partOffset++] & 0xFF) + ((partCoords[partOffset] & 0xFF) << 8);
            } else {
                var partOffset = partIndex << 2;
                partX = partCoords[partOffset++];
                partY = partCoords[partOffset++];
                partWidth = partCoords[partOffset++] & 0xFF;
                partHeight = partCoords[partOffset] & 0xFF;
            }
            int left;
            // A mirrored box flips around x: with x 0, partX 2 and width 8, the box spans 2 to 10
            // unflipped and -10 to -2 flipped.
            if ((flipFlags & 1) != 0) {
                left = x + (partX + partWidth);
            } else {
                left = x - partX;
            }
            int top;
            if ((flipFlags & 2) != 0) {
                top = y + (partY + partHeight);
            } else {
                top = y - partY;
            }
            rect[0] = -left;
            rect[1] = -top;
            rect[2] = rect[0] + partWidth;
            rect[3] = rect[1] + partHeight;
        } else {
            var minX = 0;
            var minY = 0;
            var width = 0;
            var height = 0;
            var total = partCount[frame] & 0xFF;

            // union of the bounds of every part
            for (var i = 0; i < total; i++) {
                // fillPartBounds reuses rect as scratch, so its contents are overwritten on each
                // iteration.
                fillPartBounds(rect, frame, i);
                // minX and minY start at 0, so the union always includes the origin; for example,
                // parts spanning 2 to 10 and 4 to 6 give minX 0 and width 10.
                if (rect[0] < minX) {
                    width = minX + width - rect[0];
                    minX = rect[0];
                }
                if (rect[1] < minY) {
                    height = minY + height - rect[1];
                    minY = rect[1];
                }
                if (rect[2] > (minX + width)) {
                    width = rect[2] - minX;
                }
                if (rect[3] > (minY + height)) {
                    height = rect[3] - minY;
                }
            }
            int left;
            if ((flipFlags & 1) != 0) {
                left = x + (minX + width);
            } else {
                left = x - minX;
            }
            int top;
            if ((flipFlags & 2) != 0) {
                top = y + (minY + height);
            } else {
                top = y - minY;
            }
            rect[0] = -left;
            rect[1] = -top;
            rect[2] = rect[0] + width;
            rect[3] = rect[1] + height;
        }
        // Scaling multiplies the finished coordinates by the percent, and integer division
        // truncates toward zero, so -7 at 50% gives -3.
        if (scaleX != 100 || scaleY != 100) {
            rect[0] = rect[0] * (scaleX) / 100;
            rect[1] = rect[1] * (scaleY) / 100;
            rect[2] = rect[2] * (scaleX) / 100;
            rect[3] = rect[3] * (scaleY) / 100;
        }
    }

    /**
     * Bounds of one part of composite index. A nested composite (flag 0x10) uses that composite's
     * whole union at origin 0 with no flip; any other part uses its own offset and its frame's
     * size.
     */
    final void fillPartBounds(int[] partRect, int index, int partOffset) {
        int offset = index;
        offset = partStart[offset];
        offset = offset + partOffset;
        offset = offset << 2;
        offset = offset + 3;
        int flag = partData[offset] & 0xFF;
        offset = offset - 3;
        int frameId = partData[offset] & 0xFF;
        frameId = frameId | ((flag & 0xC0) << 2);
        if ((flag & 16) != 0) {
            fillFrameBounds(partRect, frameId, -1, 0, 0, 0);
        } else {
            partRect[0] = getPartX(index, partOffset);
            partRect[1] = getPartY(index, partOffset);
            partRect[2] = partRect[0] + getPartWidth(index, partOffset);
            partRect[3] = partRect[1] + getPartHeight(index, partOffset);
        }
    }

    /**
     * Bounds of a plain frame at the origin; the third argument is not read.
     */
    final void fillSimpleBounds(int[] rect, int index, int unused) {
        rect[0] = 0;
        rect[1] = 0;
        rect[2] = frameWidth[index] & 0xFF;
        rect[3] = frameHeight[index] & 0xFF;
    }

    /**
     * Draws one animation step the way fillAnimRect measures it, then draws every part of the
     * step's frame shifted by posX - x and posY - y. For example, pivot 0 and a step x offset of 3
     * give x = -3, so the parts start at posX + 3.
     */
    final void drawAnimPart(Graphics graphx, int anim, int animFrame, int posX, int posY, int flipFlags,
            int pivotX, int pivotY) {

        int offset = (animStart[anim] + animFrame) * 5;
        var index = animSteps[offset] & 0xFF;
        index = index | ((animSteps[offset + 4] & 0xC0) << 2);
        int x;
        int y;
        if ((flipFlags & 1) != 0) {
            x = pivotX + animSteps[offset + 2];
        } else {
            x = pivotX - animSteps[offset + 2];
        }
        if ((flipFlags & 2) != 0) {
            y = pivotY + animSteps[offset + 3];
        } else {
            y = pivotY - animSteps[offset + 3];
        }
        drawAllParts(graphx, index, posX - x, posY - y, flipFlags ^ (animSteps[offset + 4] & 0xF), x, y);

    }

    /**
     * Draws the frame's parts in record order, so later parts paint over earlier ones.
     */
    final void drawAllParts(Graphics graphx, int frame, int posX, int posY, int flipFlags, int pivotX, int pivotY) {
        int total = partCount[frame] & 0xFF;
        for (var i = 0; i < total; i++) {
            drawPart(graphx, frame, i, posX, posY, flipFlags, pivotX, pivotY);
        }
    }

    /**
     * Draws one part record. It moves x and y by the part's scaled offset, negated under a parent
     * flip, then either recurses into a nested composite or draws a single frame.
     */
    final void drawPart(Graphics graphx, int frame, int part, int x, int y, int mirror, int pivotX, int pivotY) {
        // Shift binds looser than addition here, so this is (partStart[frame] + part) * 4.
        int offset = partStart[frame] + part << 2;
        offset = offset + 3;
        int partFlags = partData[offset] & 0xFF;
        offset = offset - 3;
        var id = partData[offset] & 0xFF;
        id = id | ((partFlags & 0xC0) << 2);
        var h = 0;
        var w = 0;
        int partOffsetX = partData[offset + 1];
        int partOffsetY = partData[offset + 2];
        // Offsets scale by the percent before use; for example, offset 10 at scaleX 150 becomes
        // 15.
        if (((scaleX != 100) || (scaleY != 100))) {
            partOffsetX = (partOffsetX * (scaleX)) / 100;
            partOffsetY = (partOffsetY * (scaleY)) / 100;
        }
        var isParentMirrorX = (mirror & 1) != 0;
        if (isParentMirrorX) {
            x -= partOffsetX;
        } else {
            x += partOffsetX;
        }
        var isParentMirrorY = (mirror & 2) != 0;
        if (isParentMirrorY) {
            y -= partOffsetY;
        } else {
            y += partOffsetY;
        }

        // A nested composite combines the part's flip bits with the parent's by XOR, so two
        // horizontal flips cancel.
        if ((partFlags & 0x10) != 0) {
            drawAllParts(graphx, id, x, y, mirror ^ (partFlags & 0xF), pivotX, pivotY);
        } else {
            if ((scaleX != 100) || (scaleY != 100)) {
                w = (frameWidth[id] & 0xFF) * (scaleX) / 100;
                h = (frameHeight[id] & 0xFF) * (scaleY) / 100;
            } else {
                w = (frameWidth[id] & 0xFF);
                h = (frameHeight[id] & 0xFF);
            }

            // Under mirroring the frame's far edge sits at the offset point, so the top-left
            // corner moves back by the scaled size.
            var isMirrorX = (mirror & 1) != 0;
            if (isMirrorX) {
                x -= w;
            }
            var isMirrorY = (mirror & 2) != 0;
            if (isMirrorY) {
                y -= h;
            }

            drawFrame(graphx, id, x, y, mirror ^ (partFlags & 15));
        }
    }

    /**
     * Draws one frame at x, y. Rectangle frames use fill or draw calls. Bitmap frames come from
     * imageCache when it has an entry; otherwise their pixels are decoded, passed through
     * per-sheet colour passes and blitted clipped, scaled or rotated.
     */
    final void drawFrame(Graphics graphx, int index, int x, int y, int mirror) {
        // For sheet 35, frames below 7 are drawn only while Actor.enabled is true.
        if ((this == Game.spriteSheets[35])) {
            if (!Actor.enabled) {
                if (index < 7) {
                    return;
                }
            }
        }

        int w;
        int h;
        if (frameType[index] == 2) {
            w = (frameWidth[index] & 0xFF);
            h = (frameHeight[index] & 0xFF);
            graphx.setColor(frameColors[index]);
            // Flip bit 4 swaps the width and height of rectangle frames.
            if ((mirror & 4) != 0) {
                graphx.fillRect(x, y, h, w);
            } else {
                graphx.fillRect(x, y, w, h);
            }
            return;
        }

        if (frameType[index] == 1) {
            w = (frameWidth[index] & 0xFF);
            h = (frameHeight[index] & 0xFF);
            graphx.setColor(frameColors[index]);
            if ((mirror & 4) != 0) {
                graphx.drawRect(x, y, h, w);
            } else {
                graphx.drawRect(x, y, w, h);
            }
            return;
        }

        if (frameType[index] != 0) {
            return;
        }
        w = (frameWidth[index] & 0xFF);
        h = (frameHeight[index] & 0xFF);
        if ((w <= 0) || (h <= 0)) {
            return;
        }
        Image cached = null;
        // With flag 0x20000000 every frame comes from the single sheet image in slot 0.
        if ((this.imageCache != null && this.imageCache[currentPalette] != null)) {
            if ((this.flags & 0x20000000) != 0) {
                cached = this.imageCache[currentPalette][0];
            } else {
                cached = this.imageCache[currentPalette][index];
            }
        }
        if (cached == null) {
            // colors is the shared pixelBuffer, already flipped by decodePixels, so the passes
            // below edit it in place.
            var colors = decodePixels(index, mirror);
            // For Game.recolorSprite each pixel is rebuilt. Alpha becomes 255 minus blue, and each
            // channel is un-blended against that alpha and clamped to 0..255. For example, red 200
            // with blue 55 gives alpha 200 and cr = 255 - 145 * 255 / 200 = 71.
            if (this == Game.recolorSprite) {
                var framewidth = frameWidth[index] & 0xFF;
                var frameheight = frameHeight[index] & 0xFF;
                for (var i = 0; i < (framewidth * frameheight); i++) {
                    var r = (colors[i] >> 16) & 255;
                    var g = (colors[i] >> 8) & 255;
                    var b = colors[i] & 255;
                    var pixelAlpha = 255 - b; // alpha taken from the blue channel
                    // When blue is 255 pixelAlpha is 0 and this divides by zero.
                    var cr = 255 - (r + pixelAlpha - 255) * 255 / pixelAlpha;
                    var cg = 255 - (g + pixelAlpha - 255) * 255 / pixelAlpha;
                    var cb = 255 - (b + pixelAlpha - 255) * 255 / pixelAlpha;
                    clamp:
                    {
                        if (cr < 0) {
                            cr = 0;
                            break clamp;
                        } else {
                            cr = cr > 255 ? 255 : cr;
                        }
                    }
                    clamp:
                    {
                        if (cg < 0) {
                            cg = 0;
                            break clamp;
                        } else {
                            cg = cg > 255 ? 255 : cg;
                        }
                    }
                    clamp:
                    {
                        if (cb < 0) {
                            cb = 0;
                            break clamp;
                        } else {
                            cb = cb > 255 ? 255 : cb;
                        }
                    }
                    colors[i] = (pixelAlpha << 24) | (cr << 16) | (cg << 8) | (cb);
                    // Green below 208 is cut to three quarters for palette 1, so 200 becomes 150.
                    var dimGreen = cg;
                    if (dimGreen < 208) {
                        dimGreen = (dimGreen * 3) >> 2;
                    }
                    // palette 1: swap red and blue, dim green
                    if (currentPalette == 1) {
                        colors[i] = (pixelAlpha << 24) | (cb << 16) | (dimGreen << 8) | (cr);
                    }
                    // palette 2: grayscale
                    var gray = (cr + cg + cb) / 3;
                    if (currentPalette == 2) {
                        colors[i] = (pixelAlpha << 24) | (gray << 16) | (gray << 8) | gray;
                    }
                }
            }

            if (colors == null) {
                return;
            }
            // Pixels are drawn only if the frame reaches into positive x and y, unless a scale is
            // active.
            if ((((x + w) > 0) && ((y + h) > 0)) || (scaleX != 100) || (scaleY != 100)) {
                var offset = 0;
                var scanlen = w;
                // Tinted sheets return from this branch with an unscaled, unrotated blit.
                if (this.tinted) {
                    var i = 0;
                    var r = 0;
                    var g = 0;
                    var b = 0;
                    for (i = 0; i < colors.length; i++) {
                        if ((colors[i]) == this.tintKey) {
                            continue;
                        }

                        // keep 70% of the pixel and add a fixed tint colour
                        r = ((colors[i] >> 16) & 255) * 70 + 2370;
                        // Red 100 gives (7000 + 2370) / 100 = 93; green and blue add their own
                        // constants the same way.
                        r /= 100;
                        g = ((colors[i] >> 8) & 255) * 70 + 5670;
                        g /= 100;
                        b = (colors[i] & 255) * 70 + 6420;
                        b /= 100;
                        clamp:
                        {
                            if (r > 255) {
                                r = 255;
                                break clamp;
                            } else {
                                r &= 255;
                            }
                        }
                        clamp:
                        {
                            if (g > 255) {
                                g = 255;
                                break clamp;
                            } else {
                                g &= 255;
                            }
                        }
                        clamp:
                        {
                            if (b > 255) {
                                b = 255;
                                break clamp;
                            } else {
                                b &= 255;
                            }
                        }
                        // Every tinted pixel gets the sheet's alpha byte in place of its own.
                        colors[i] = ((0xFF000000 | (r << 16) | (g << 8) | b) & 0x00FFFFFF) | ((this.alpha) << 24);
                    }
                    try {
                        SpriteSheet.drawPixelsClipped(graphx, colors, 0, scanlen, x, y, w, h, this.hasTransparency);
                    } catch (Exception ex) {
                    }
                    return;
                }

                // For these sheets and frame ranges each pixel's alpha is ANDed with a quarter of
                // its channel sum, so channels 120, 120, 120 give a mask of 90.
                if (((this == Game.spriteSheets[0] && index < 36))
                        || this == Game.spriteSheets[3]
                        || (this == Game.spriteSheets[48] && index < 27)) {
                    for (var i = 0; i < w * h; i++) {
                        colors[i] = colors[i] & ((((colors[i] >> 16 & 0xFF) + (colors[i] >> 8 & 0xFF) + (colors[i] & 0xFF)) >> 2) << 24 | 0x00FFFFFF);
                    }
                } else if ((this == Game.spriteSheets[41])) {
                    // Sheet 41's alpha is ANDed with 0xA0.
                    for (var i = 0; i < w * h; i++) {
                        colors[i] = colors[i] & 0xA0FFFFFF;
                    }
                } else if (this == (Game.fadeSprite)) {
                    this.hasTransparency = true;
                    for (var i = 0; i < w * h; i++) {
                        colors[i] = colors[i] & ((255 - (((colors[i] >> 16 & 0xFF) + (colors[i] >> 8 & 0xFF) + (colors[i] & 0xFF)) / 3)) << 24 | 0x00FFFFFF);
                    }
                }

                // Rotation turns around the frame's centre, passing anchor 3 and the centre point.
                if (rotation != 0) {
                    this.drawTransformed(graphx, index, -1, colors, w, h, x + (w >> 1),
                            y + (h >> 1), w, h, 3, mirror, 255, rotation, false);
                } else if ((scaleX != 100) || (scaleY != 100)) {
                    // The scaled size is computed in 8.8 fixed point; width 30 at 150% gives 45,
                    // and neither size drops below 1.
                    var scaleWidth = ((w << 8) * scaleX / 100) >> 8;
                    var scaleHeight = ((h << 8) * scaleY / 100) >> 8;
                    if (scaleWidth <= 0) {
                        scaleWidth = 1;
                    }
                    if (scaleHeight <= 0) {
                        scaleHeight = 1;
                    }
                    // A uniform scale passes its percent as the cache key; unequal scales pass -1,
                    // which the scaled-pixel cache never stores.
                    var i = scaleX;
                    if (scaleX != scaleY) {
                        i = -1;
                    }
                    drawTransformed(graphx, index, i, colors, w, h, x, y, scaleWidth,
                            scaleHeight, 20, mirror, 255, 0, false);
                    return;
                } else {

                    try {
                        var savedTransparency = false;
                        // The recolor sprite is always drawn with alpha processing, and the flag
                        // is restored afterward.
                        if (this == Game.recolorSprite) {
                            savedTransparency = hasTransparency;
                            hasTransparency = true;
                        }
                        try {
                            // Clipping here moves offset into the buffer: y = -3 with width 20
                            // skips 60 pixels and 3 rows, while scanlen keeps the full row width.
                            if (y < 0) {
                                offset -= y * w;
                                h += y;
                                y = 0;
                            }
                            if (x < 0) {
                                offset -= x;
                                w += x;
                                x = 0;
                            }
                            SpriteSheet.drawPixelsClipped(graphx, colors, offset, scanlen, x, y, w, h,
                                    this.hasTransparency);
                        } catch (Exception ex) {
                        }
                        if (this == Game.recolorSprite) {
                            hasTransparency = savedTransparency;
                        }
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return;
            }
            return;
        }
        // Cached path: the source region is the whole image, or for a sheet image the frame's
        // rectangle at its anchor.
        var imgsw = cached.getWidth();
        var imgsh = cached.getHeight();
        var srcX = 0;
        var srcY = 0;
        if ((this.flags & 0x20000000) != 0) {
            srcX = (this.anchorX[index] & 0xFF);
            srcY = (this.anchorY[index] & 0xFF);
            imgsw = (this.frameWidth[index] & 0xFF);
            imgsh = (this.frameHeight[index] & 0xFF);
        }
        // Rotation and scaling first crop the region into a new Image, then go through
        // drawScaledImage.
        if (rotation != 0) {
            this.drawScaledImage(graphx, index, -1, Image.createImage(cached, srcX, srcY, imgsw, imgsh, 0),
                    x + (imgsw >> 1), y + (imgsh >> 1),
                    imgsw, imgsh, 3, mirror, 255, rotation, false);
        } else if ((scaleX != 100) || (scaleY != 100)) {
            var swidth = (((imgsw) << 8) * (scaleX)) / 100 >> 8;
            var sheight = (((imgsh) << 8) * (scaleY)) / 100 >> 8;
            if (swidth <= 0) {
                swidth = 1;
            }
            if (sheight <= 0) {
                sheight = 1;
            }
            var i = scaleX;
            if (scaleX != scaleY) {
                i = -1;
            }
            drawScaledImage(graphx, index, i, Image.createImage(cached, srcX, srcY, imgsw, imgsh, 0), x, y,
                    swidth, sheight, 20, mirror, 255, 0, false);
        } else {
            // Unscaled cached frames use the drawRegion transforms 0 (none), 1 (vertical mirror),
            // 2 (horizontal mirror) and 3 (both, a 180 degree rotation).
            var isMirrorX = (mirror & 1) != 0;
            if (!isMirrorX) {
                var isMirrorY = (mirror & 2) != 0;
                if (isMirrorY) {
                    graphx.drawRegion(cached, srcX, srcY, imgsw, imgsh, 1, x, y, 0);
                } else {
                    graphx.drawRegion(cached, srcX, srcY, imgsw, imgsh, 0, x, y, 0);
                }
            } else {
                var isMirrorY = (mirror & 2) != 0;
                if (isMirrorY) {
                    graphx.drawRegion(cached, srcX, srcY, imgsw, imgsh, 3, x, y, 0);
                } else {
                    graphx.drawRegion(cached, srcX, srcY, imgsw, imgsh, 2, x, y, 0);
                }
            }
        }
    }

    /**
     * Decodes frame index from pixelData with the current palette, or palette 0 for the recolor
     * sprite, into pixelBuffer. It then applies the horizontal and vertical flips and returns that
     * shared buffer. It returns null when the pixel data or the palette is missing.
     */
    final int[] decodePixels(int index, int flipFlags) {
        if (this.pixelData != null && this.dataOffsets != null) {
            int w = frameWidth[index] & 255;
            int h = frameHeight[index] & 255;
            int[] pixels = pixelBuffer;
            var savedPalette = this.currentPalette;
            if (this == Game.recolorSprite) {
                this.currentPalette = 0;
            }
            int[] palette = this.palettes[this.currentPalette];
            this.currentPalette = savedPalette;

            if (palette == null) {
                return null;
            }
            var pixelPos = 0;
            var dataPos = dataOffsets[index];
            var pixelCount = w * h;

            // With 16 colours, code byte 0x35 draws colour 5 four times, because the high nibble 3
            // counts repeats beyond the first.
            if ((this.encoding == 25840)) {
                // low bits: palette index, high bits: extra repeat count
                while (pixelPos < pixelCount) {
                    var code = (this.pixelData[dataPos++] & 255);
                    var runColor = palette[code & this.codeMask];
                    var runLength = code >> this.codeShift;
                    while (runLength-- >= 0) {
                        pixels[pixelPos++] = runColor;
                    }
                }
            } else if ((this.encoding == 10225)) {
                while (pixelPos < pixelCount) {
                    var code = (this.pixelData[dataPos++] & 255);
                    // high bit set: run of one colour
                    if (code > 127) {
                        var runColor = palette[(this.pixelData[dataPos++] & 255)];
                        var runLength = code - 128;
                        while (runLength-- > 0) {
                            pixels[pixelPos++] = runColor;
                        }
                    } else {
                        pixels[pixelPos++] = palette[code];
                    }
                }
            } else if ((this.encoding == 22258)) {
                while (pixelPos < pixelCount) {
                    var code = (this.pixelData[dataPos++] & 255);
                    if (code > 127) {
                        // literal run
                        var runLength = code - 128;
                        while (runLength-- > 0) {
                            pixels[pixelPos++] = palette[(this.pixelData[dataPos++] & 255)];
                        }
                    } else {
                        // repeated colour
                        var runColor = palette[(this.pixelData[dataPos++] & 255)];
                        var runLength = code;
                        while (runLength-- > 0) {
                            pixels[pixelPos++] = runColor;
                        }
                    }
                }
            } else if ((this.encoding == 5632)) {
                while (pixelPos < pixelCount) {
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 4 & 15)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] & 15)];
                    dataPos++;
                }
            } else if ((this.encoding == 1024)) {
                while (pixelPos < pixelCount) {
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 6 & 3)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 4 & 3)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 2 & 3)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] & 3)];
                    dataPos++;
                }
            } else if (this.encoding == 512) {
                while (pixelPos < pixelCount) {
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 7 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 6 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 5 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 4 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 3 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 2 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] >> 1 & 1)];
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos] & 1)];
                    dataPos++;
                }
            } else if (this.encoding == 22018) {
                while (pixelPos < pixelCount) {
                    pixels[pixelPos++] = palette[(this.pixelData[dataPos++] & 255)];
                }
            }

            var rowStart = 0;
            var ptr2 = 0;
            var bottomRow = 0;
            var rightCol = 0;
            var i2 = 0;
            if ((flipFlags & 1) != 0) {
                // flip horizontally
                for (i2 = 0, rightCol = w - 1; i2 < rightCol; i2++, rightCol--) {
                    for (rowStart = 0; rowStart < pixelCount; rowStart += w) {
                        ptr2 = pixels[rowStart + i2];
                        pixels[rowStart + i2] = pixels[rowStart + rightCol];
                        pixels[rowStart + rightCol] = ptr2;
                    }
                }
            }
            if ((flipFlags & 2) != 0) {
                // flip vertically
                rowStart = 0;
                // Swaps whole rows from the outside in, the top row with the bottom row.
                for (bottomRow = (w * h) - w; rowStart < bottomRow; rowStart += w, bottomRow -= w) {
                    for (ptr2 = 0; ptr2 < w; ptr2++) {
                        i2 = pixels[rowStart + ptr2];
                        pixels[rowStart + ptr2] = pixels[bottomRow + ptr2];
                        pixels[bottomRow + ptr2] = i2;
                    }
                }
            }
            return pixels;
        }
        return null;
    }

    // Text helpers

    final int getLineStep() {
        // Vertical distance from one text row to the next.
        return this.lineGap + this.getRowHeight(0);
    }

    final void setLineGap(int gap) {
        this.lineGap = gap;
    }

    /**
     * Computes textMaxWidth and textHeight for the current text range without drawing. Widths
     * follow the same advance rules as drawText, and each '^' adds a row.
     */
    final void measureText(String text) {
        textMaxWidth = 0;
        textHeight = this.getRowHeight(0);
        int curX = 0;
        var start = 0;
        var end = 0;
        start = (textRangeStart >= 0) ? (textRangeStart) : 0;
        end = (textRangeEnd >= 0) ? (textRangeEnd) : text.length();
        var i = start;
        while (i < end) {
            var ch = 0;
            ch = (text.charAt(i) & 65535);
            if (ch == 32) {
                // space
                curX += this.charSpacing + ((fixedCharWidth != -1) ? fixedCharWidth : this.getAdvance(0));
            } else if (ch == 94) {
                // '^' starts a new line
                if (curX > textMaxWidth) {
                    textMaxWidth = curX;
                }
                curX = 0;
                textHeight += this.lineGap + this.getRowHeight(0);
            } else if ((ch == 123) || (ch == 125)) {
                // these are just colour tags
            } else {
                var frameIndex = 0;
                // mapCharToFrame turns the character into a composite frame index.
                frameIndex = this.mapCharToFrame(ch);
                // Glyphs mapping to the frame count or past it fall back to frame 31.
                if (frameIndex >= this.partCount.length) {
                    frameIndex = 31;
                }
                curX += this.charSpacing + ((fixedCharWidth != -1) ? fixedCharWidth : this.getAdvance(frameIndex))
                        + this.getBaseOffset(frameIndex);
            }

            i++;
        }
        if (curX > textMaxWidth) {
            textMaxWidth = curX;
        }
    }

    /**
     * Draws the current range of str one glyph composite at a time. Alignment bits 8 and 1 shift x
     * by the full or half measured width, and bits 32 and 2 shift y by the full or half height.
     */
    final void drawText(Graphics graphx, String str, int drawX, int drawY, int maxChars, int renderAlign) {
        int x;
        int y;
        x = drawX;
        y = drawY;
        // 43 combines the four alignment bits 1, 2, 8 and 32.
        if ((renderAlign & 43) != 0) {
            // align using the measured text size
            this.measureText(str);
            if ((renderAlign & 8) != 0) {
                x -= textMaxWidth;
            } else if ((renderAlign & 1) != 0) {
                x -= textMaxWidth >> 1;
            }

            if ((renderAlign & 32) != 0) {
                y -= textHeight;
            } else if ((renderAlign & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        var curX = x;
        var curY = y;
        // maxChars shortens the range only when a range end is already set, and the shortened end
        // persists in the static field.
        if (maxChars > 0 && textRangeEnd > maxChars) {
            textRangeEnd = maxChars;
        }

        var end = 0;
        var start = 0;
        start = ((textRangeStart >= 0) ? (textRangeStart) : 0);
        end = ((textRangeEnd >= 0) ? (textRangeEnd) : str.length());
        var ch = 0;
        var i = start;
        while (i < end) {
            ch = 0;
            ch = (str.charAt(i) & 65535);
            if (ch == 32) {
                // space
                curX += this.charSpacing + ((fixedCharWidth != -1) ? fixedCharWidth : this.getAdvance(0));
            } else if (ch == 94) {
                // '^' starts a new line
                curX = x;
                curY += this.lineGap + this.getRowHeight(0);
            } else if (ch == 123) {
                // '{' switches to the highlight palette
                this.currentPalette = 1;
                this.colorTagOn = true;
            } else if (ch == 125) {
                // '}' switches back
                this.currentPalette = 0;
                this.colorTagOn = false;
            } else {
                var frameIndex = 0;
                frameIndex = this.mapCharToFrame(ch);
                if (frameIndex >= this.partCount.length) {
                    frameIndex = 31;
                }
                // With a fixed width, glyphs are centred: width 10 and advance 6 move the glyph 2
                // to the right, and after drawing the cursor moves the remaining 8, so each glyph
                // still takes 10 plus spacing.
                if (fixedCharWidth != -1) {
                    curX += (fixedCharWidth - this.getAdvance(frameIndex)) / 2;
                }

                this.drawAllParts(graphx, frameIndex, curX, curY, 0, 0, 0);
                curX += this.charSpacing
                        + ((fixedCharWidth != -1) ? (fixedCharWidth - (fixedCharWidth - this.getAdvance(frameIndex)) / 2)
                        : this.getAdvance(frameIndex))
                        + this.getBaseOffset(frameIndex);
            }

            i++;
        }
    }

    /**
     * Maps a character code to a glyph frame. Listed codes go to fixed frames, and codes from 1040
     * up are offset to start at 156. Codes from 191 to 1039 start at 91, codes 33 to 190 subtract
     * 32, and codes 32 and below pass through. For example, 1041 gives 157, 200 gives 100 and 65
     * gives 33.
     */
    final int mapCharToFrame(int unicode) {
        int i = unicode;
        if (i == 169) {
            i = 122;
        } else if (i == 174) {
            i = 129;
        } else if (i == 161) {
            i = 123;
        } else if (i == 176) {
            i = 154;
        } else if (i == 223) {
            i = 155;
        } else if ((i == 304) || (i == 305)) {
            i = 222;
        } else if ((i == 286) || (i == 287)) {
            i = 223;
        } else if ((i == 350) || (i == 351)) {
            i = 224;
        } else if ((i == 260) || (i == 261)) {
            i = 225;
        } else if ((i == 280) || (i == 281)) {
            i = 226;
        } else if ((i == 262) || (i == 263)) {
            i = 227;
        } else if ((i == 321) || (i == 322)) {
            i = 228;
        } else if ((i == 323) || (i == 324)) {
            i = 229;
        } else if ((i == 346) || (i == 347)) {
            i = 230;
        } else if ((i == 377) || (i == 378)) {
            i = 231;
        } else if ((i == 379) || (i == 380)) {
            i = 232;
        } else if ((i == 268) || (i == 269)) {
            i = 233;
        } else if ((i == 270) || (i == 271)) {
            i = 234;
        } else if ((i == 282) || (i == 283)) {
            i = 235;
        } else if ((i == 327) || (i == 328)) {
            i = 236;
        } else if ((i == 344) || (i == 345)) {
            i = 237;
        } else if ((i == 352) || (i == 353)) {
            i = 238;
        } else if ((i == 356) || (i == 357)) {
            i = 239;
        } else if ((i == 366) || (i == 367)) {
            i = 240;
        } else if ((i == 221) || (i == 253)) {
            i = 241;
        } else if ((i == 381) || (i == 382)) {
            i = 242;
        } else if (i == 1025) {
            i = 220;
        } else if (i == 8470) {
            i = 64;
        } else if (i >= 1040) {
            i = i - 1040 + 156;
        } else if (i >= 191) {
            i = i - 191 + 91;
        } else if (i > 32) {
            i = i - 32;
        }
        return i;
    }

    final void drawTextAt(Graphics graphx, String str, int drawX, int drawY, int anchor) {
        // Draws one unwrapped line with no character limit.
        this.drawText(graphx, str, drawX, drawY, -1, anchor);
    }

    /**
     * Wraps text at wrapWidth and can draw or measure it. mode 0 draws all lines, 2 draws a
     * page, 1 returns the height, 3 the line count, 4 the widest line and 5 the end index of a
     * page.
     */
    final int layoutText(Graphics graphx, String str, int x, int y, int wrapWidth, int pageStart, int lineCount,
            int renderAlign, int mode) {
        return this.layoutTextFull(graphx, str, x, y, wrapWidth, pageStart, lineCount, -1, renderAlign, mode);
    }

    /**
     * Works in two phases. The first pass records line-end indices in breakList while tracking
     * line widths. The second pass draws or measures the requested lines, setting the static text
     * range for each one.
     */
    final int layoutTextFull(Graphics graphx, String str, int x, int y, int wrapWidth, int pageStart, int lineCount,
            int maxChars, int renderAlign, int mode) {
        var breakCount = 0;
        var length = 0;

        length = str.length();
        var i = 0;
        // Line-end indices; line i spans from breakList[i-1] + 1 up to breakList[i].
        var breakList = new int[200];
        int c = 0;
        int w = 0;
        var widthAtSpace = 0;
        var maxWidth = 0;
        var wraptype = 0;
        for (i = 0; i < length; i++) {
            c = 0;
            c = (str.charAt(i) & 65535);
            // At a space, the width so far is remembered and the space's index is stored in the
            // current slot; each later space overwrites that slot until a wrap advances
            // breakCount.
            if (c == 32) {
                wraptype = 0;
                widthAtSpace = w;
                breakList[breakCount] = i;
                if (w > maxWidth) {
                    maxWidth = w;
                }
                w += this.charSpacing + ((fixedCharWidth != -1) ? fixedCharWidth : this.getAdvance(0));
            } else if (c == 94) {
                // '^' forces a line break
                wraptype = 0;
                if (w > maxWidth) {
                    maxWidth = w;
                }
                w = 0;
                widthAtSpace = 0;
                breakList[breakCount++] = i;
            } else if ((c == 123) || (c == 125)) {
                // aka colour tag
            } else {
                var index = 0;
                index = this.mapCharToFrame(c);
                if (index >= this.partCount.length) {
                    index = 31;
                }
                w += this.charSpacing
                        + ((fixedCharWidth != -1) ? fixedCharWidth : this.getAdvance(index))
                        + this.getBaseOffset(index);
                // wrap at the last space
                if (w > wrapWidth) {
                    // On overflow the line ends at the last recorded space, and the new line's
                    // width is what followed it: width 50 at the space, 62 now and spacing 1 give
                    // 11.
                    w = w - widthAtSpace - this.charSpacing;
                    widthAtSpace = 0;
                    breakCount++;
                    if (w > maxWidth) {
                        maxWidth = w;
                        wraptype = 1;
                    }
                }
            }
        }
        // wraptype marks that the widest line came from a wrap; in that case one break is dropped
        // when more than one exists.
        if (wraptype != 0 && breakCount > 1) {
            breakCount--;
        }
        // The string end closes the last line.
        breakList[breakCount++] = length;
        if (w > maxWidth) {
            maxWidth = w;
        }
        var lineHeight = 0;
        lineHeight = (this.lineGap + this.getRowHeight(0));
        var blockHeight = 0;
        // Modes 2 and 3 size the block for lineCount lines, the other modes for every line; 3
        // lines with row height 12 and gap 3 give 15 * 3 - 3 = 42.
        if ((mode == 2) || (mode == 3)) {
            // height of the requested page
            blockHeight = lineHeight * lineCount - this.lineGap;
        } else {
            // number of lines * line height
            blockHeight = lineHeight * breakCount - this.lineGap;
        }
        if ((mode == 0) || (mode == 2)) {
            // Vertical alignment uses bit 2 for centre and bit 32 for bottom, applied to the whole
            // block before any line is drawn.
            if ((renderAlign & 2) != 0) {
                y -= blockHeight >> 1;
            } else if ((renderAlign & 32) != 0) {
                y -= blockHeight;
            }

            if (mode == 0) {
                pageStart = 0;
                lineCount = breakCount;
            }

            var oldPal = this.currentPalette;
            // Draws lines from pageStart on, stopping after lineCount lines or at the last line.
            for (i = pageStart; (i < ((pageStart + lineCount > breakCount) ? breakCount : pageStart + lineCount)); i++) {
                // Each line starts one past the previous break, skipping the space or '^' that
                // ended it.
                textRangeStart = ((i > 0) ? (breakList[i - 1] + 1) : 0);
                textRangeEnd = (breakList[i]);

                // '~' splits the line into a left and a right column
                var breakChar = -1;
                // A '~' splits the line: the left part is drawn at x 20 with anchor 20, and the
                // right part at x 220 with anchor 24, which right-aligns it to that point.
                breakChar = str.indexOf("~", textRangeStart);
                if ((breakChar > -1) && (breakChar < textRangeEnd)) {
                    var savedRangeEnd = textRangeEnd;
                    textRangeEnd = (breakChar);
                    this.drawTextAt(graphx, str, 20, y + (i - pageStart) * lineHeight,
                            20);
                    textRangeStart = (breakChar + 1);
                    textRangeEnd = (savedRangeEnd);
                    this.drawTextAt(graphx, str, 220, y + (i - pageStart) * lineHeight,
                            24);
                } else {
                    // Other lines keep the horizontal alignment bits (mask 13) and drop the
                    // vertical ones, adding 16, because the block is already placed; maxChars is
                    // passed only while it is at most the line's end index.
                    this.drawText(graphx, str, x, y + (i - pageStart) * lineHeight,
                            ((maxChars > textRangeEnd) ? -1 : maxChars), renderAlign & 13 | 16);
                }
            }
            // Restores the palette that a colour tag may have changed and clears the static range,
            // so later calls see the whole string.
            this.currentPalette = oldPal;
            textRangeStart = -1;
            textRangeEnd = -1;
        }

        // Modes 2 and 3 return the total line count; modes 0 and 1 return the block height.
        if ((mode == 2) || (mode == 3)) {
            return breakCount;
        } else if (mode == 4) {
            return maxWidth;
        } else if (mode == 5) {
            // end index of the last line in the requested range
            var lastBreak = 0;
            // If pageStart is at or past the last line, lastBreak stays 0.
            var endLine = ((pageStart + lineCount > breakCount) ? breakCount : pageStart + lineCount);
            for (i = pageStart; i < endLine; i++) {
                lastBreak = breakList[i];
            }
            return lastBreak;
        } else {
            return blockHeight;
        }

    }

    final void drawTextBlock(Graphics graphx, String str, int drawX, int drawY, int anchor) {
        // Draws text wrapped to 240 pixels, the same width drawPixelsClipped clips to.
        this.layoutText(graphx, str, drawX, drawY, 240, -1, -1, anchor, 0);
    }

    final void drawTextBlockWidth(Graphics graphx, String str, int drawX, int drawY, int wrapWidth, int anchor) {
        this.layoutText(graphx, str, drawX, drawY, wrapWidth, -1, -1, anchor, 0);
    }

    final int measureWrappedHeight(String str, int wrapWidth) {
        // Height of str wrapped at wrapWidth; mode 1 never draws, so the null Graphics is not
        // used.
        return this.layoutText(null, str, 0, 0, wrapWidth, -1, -1, 20, 1);
    }

    final void drawTextLayout(Graphics graphx, String str, int x, int y, int wrapWidth, int pageStart, int lineCount,
            int maxChars, int renderAlign) {
        this.layoutTextFull(graphx, str, x, y, wrapWidth, pageStart, lineCount, maxChars, renderAlign, 2);
    }

    final int countLines(String str, int wrapWidth) {
        // Mode 3 returns breakCount, the number of wrapped lines.
        return this.layoutText(null, str, 0, 0, wrapWidth, -1, -1, 20, 3);
    }

    final int getLineBreak(String str, int wrapWidth, int start, int lineCount) {
        // End index of the page of lineCount lines starting at line start.
        return this.layoutText(null, str, 0, 0, wrapWidth, start, lineCount, 20, 5);
    }

    // Colour helpers

    static final int adjustAlpha(int argb, int alphaLevel) {
        var a = 0;
        // magenta is the transparent key colour
        if ((argb & 16777215) == 16711935) {
            argb = 0;
        }
        if (alphaLevel != 254) {
            a = ((argb >> 24 & 255) - (254 - alphaLevel));
            a = (a < 0) ? 0 : a;
            return a << 24 | (argb & 16777215);
        }
        return argb;
    }

    /**
     * Bilinear blend of four corner colours at position dx, dy inside a dw by dh cell, with 8-bit
     * weights. dx and dy of 0 give color00 a weight of 256 alone, so it is returned unchanged.
     */
    static final int blendColors(int dx, int dy, int dw, int dh, int color00, int color10, int color01,
            int color11) {

        // Fractions are in 8-bit fixed point: dx 1 of dw 4 gives 16384 >> 8 = 64, a quarter.
        var xx = (65536 / dw) * dx;
        xx = (xx >> 8);
        var yy = (65536 / dh) * dy;
        yy = (yy >> 8);

        var w_xx = (256 - xx);
        var w_xx_yy = (w_xx * (256 - yy));
        w_xx_yy = (w_xx_yy >> 8);
        var w_xx_y = (w_xx * yy);
        w_xx_y = (w_xx_y >> 8);
        var x_yy = (xx * (256 - yy));
        x_yy = (x_yy >> 8);
        var x_y = (xx * yy);
        x_y = (x_y >> 8);

        var alpha = (((w_xx_yy * (color00 >> 24 & 255) + x_yy * (color10 >> 24 & 255)
                + w_xx_y * (color01 >> 24 & 255) + x_y * (color11 >> 24 & 255))) >> 8);
        var red = (((w_xx_yy * (color00 >> 16 & 255) + x_yy * (color10 >> 16 & 255)
                + w_xx_y * (color01 >> 16 & 255) + x_y * (color11 >> 16 & 255))) >> 8);
        var green = (((w_xx_yy * (color00 >> 8 & 255) + x_yy * (color10 >> 8 & 255)
                + w_xx_y * (color01 >> 8 & 255) + x_y * (color11 >> 8 & 255))) >> 8);
        var blue = (((w_xx_yy * (color00 & 255) + x_yy * (color10 & 255) + w_xx_y * (color01 & 255)
                + x_y * (color11 & 255))) >> 8);

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Reads the Image's pixels into a new ARGB array and mirrors it horizontally when a scale is
     * active and only flip bit 1 is set. It then hands the array to drawTransformed with the same
     * flipFlags.
     */
    final void drawScaledImage(Graphics graphx, int index, int scale, Image image, int drawX, int drawY,
            int transWidth, int transHeight, int anchor, int flipFlags, int alphaLevel, int angle, boolean smooth) {

        var vImgSizeX = 0;
        vImgSizeX = image.getWidth();
        var vImgSizeY = 0;
        vImgSizeY = image.getHeight();
        var vImgPixels = new int[vImgSizeX * vImgSizeY];
        image.getRGB(vImgPixels, 0, vImgSizeX, 0, 0, vImgSizeX, vImgSizeY);
        if (scaleX != 100 || scaleY != 100) {
            int mode;
            if ((flipFlags & 1) != 0) {
                if ((flipFlags & 2) != 0) {
                    mode = 3;
                } else {
                    mode = 2;
                }
            } else {
                if ((flipFlags & 2) != 0) {
                    mode = 1;
                } else {
                    mode = 0;
                }
            }
            switch (mode) {
                case 2: {
                    // mirror x
                    for (var i = 0; i < vImgSizeY; ++i) {
                        int col = 0;
                        for (col = 0; col < vImgSizeX / 2; ++col) {
                            int buffer = vImgPixels[i * vImgSizeX + col];
                            vImgPixels[i * vImgSizeX + col] = vImgPixels[i * vImgSizeX + vImgSizeX - 1 - col];
                            vImgPixels[i * vImgSizeX + vImgSizeX - 1 - col] = buffer;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        this.drawTransformed(graphx, index, scale, vImgPixels, vImgSizeX, vImgSizeY, drawX, drawY, transWidth,
                transHeight, anchor, flipFlags, alphaLevel, angle, smooth);
    }

    /**
     * Scales an ARGB array from srcW by srcH to drawW by drawH by pixel replication, optionally
     * rotating it by angle in 8.8 fixed point. It positions the result by anchor bits, draws it
     * with drawPixelsClipped and caches it.
     */
    final void drawTransformed(Graphics graphx, int index, int scale, int[] image, int srcW, int srcH, int drawX,
            int drawY, int drawW, int drawH, int anchor, int flipFlags, int alpha, int angle, boolean smooth) {
        int srcOriginX = 0;
        int srcOriginY = 0;
        int dstOriginX = 0;
        int dstOriginY = 0;
        // Alpha 0 draws nothing.
        if (alpha == 0) {
            return;
        }
        // normalise negative sizes
        if (drawW < 0) {
            // For example, x 50 with width -20 becomes x 30 with width 20.
            drawX += drawW;
            drawW = -drawW;
        }
        if (drawH < 0) {
            drawY += drawH;
            drawH = -drawH;
        }
        int rowCos = 0;
        int rowSin = 0;
        int sin = 0;
        int cos = 0;
        int outW;
        int outH;
        if (angle != 0) {
            sin = Game.sin(angle);
            cos = Game.cos(angle);

            // corners of the rotated rectangle in 8.8 fixed point
            var cornerX1 = drawH * cos;
            var cornerY1 = drawH * sin;
            var cornerX2 = drawW * sin + drawH * cos;
            var cornerY2 = drawH * sin - drawW * cos;
            var cornerX3 = drawW * sin;
            var cornerY3 = -drawW * cos;

            // The bounds include the origin corner, and their span shifted right by 8 gives the
            // output size.
            var minX = Math.min(0, Math.min(cornerX1, Math.min(cornerX2, cornerX3)));
            var minY = Math.min(0, Math.min(cornerY1, Math.min(cornerY2, cornerY3)));
            var maxX = Math.max(0, Math.max(cornerX1, Math.max(cornerX2, cornerX3)));
            var maxY = Math.max(0, Math.max(cornerY1, Math.max(cornerY2, cornerY3)));

            outW = maxX - minX >> 8;
            outH = maxY - minY >> 8;
        } else {
            outW = drawW;
            outH = drawH;
        }

        // Scaled-pixel cache hit: same frame, uniform scale percent and flip bits on a kind-4
        // stage, drawn directly without anchor adjustment.
        if (Game.levelKinds[Game.currentStage] == 4 && angle == 0 && scale != -1
                && this.transformCache != null && this.transformCacheKeys != null && this.transformCacheFlips != null
                && this.transformCache[index] != null
                && this.transformCacheKeys[index] == scale
                && this.transformCacheFlips[index] == flipFlags) {
            try {
                SpriteSheet.drawPixelsClipped(graphx, this.transformCache[index], 0, outW, drawX, drawY, outW, outH, true);
            } catch (Exception ex) {
            }
            return;
        }

        if (alpha == 255) {
            // 254 is the level at which adjustAlpha leaves a pixel's alpha unchanged.
            alpha = 254;
        }

        var halfOutW = outW >> 1;
        var halfOutH = outH >> 1;
        var halfW = drawW >> 1;
        var halfH = drawH >> 1;
        // Anchor bits 1 and 2 centre the output, and bits 8 and 32 right- or bottom-align it; they
        // also set the source and destination pivots that rotation turns around.
        if ((anchor & 1) != 0) {
            drawX -= halfOutW;
            srcOriginX = halfW;
            dstOriginX = halfOutW;
        }
        if ((anchor & 2) != 0) {
            drawY -= halfOutH;
            srcOriginY = halfH;
            dstOriginY = halfOutH;
        }
        if ((anchor & 8) != 0) {
            drawX -= outW;
            srcOriginX += drawW;
            dstOriginX += outW;
        }
        if ((anchor & 32) != 0) {
            drawY -= outH;
            srcOriginY += drawH;
            dstOriginY += outH;
        }

        // A rotated draw reuses slot 0 when the angle and the frame, kept in keys slot 1, match;
        // the per-frame scale cache, which alone has flips, is not a rotation cache.
        if (angle != 0 && this.transformCacheFlips == null && this.transformCacheKeys != null
                && this.transformCacheKeys[0] == angle && this.transformCacheKeys[1] == index
                && this.transformCache != null) {
            graphx.drawImage(Image.createRGBImage(this.transformCache[0], outW, outH, true), drawX, drawY, 0);
            return;
        }

        // 8.8 fixed point scale steps
        var stepX = (drawW << 8) / srcW;
        var stepY = (drawH << 8) / srcH;
        var accX = 0;
        var accY = 0;
        var dstCol = 0;
        var dstRow = 0;
        var outSize = outW * outH;
        var result = new int[outSize];
        var colorB = 0;
        var colorC = 0;
        var colorD = 0;
        if (!smooth) {
            for (var row = 0; row < srcH; row++) {
                var rowStart = row * srcW;
                // Each source row covers the destination rows between consecutive accumulated
                // steps, so step 384 (1.5x) gives spans 1, 2, 1, 2 and so on.
                var rowSpan = (accY + stepY >> 8) - (accY >> 8);
                for (var col = 0; col < srcW; col++) {
                    var colorA = SpriteSheet.adjustAlpha(image[col + rowStart], alpha);
                    if (smooth) {
                        if (col + 1 + (rowStart + srcW) < image.length) {
                            colorB = SpriteSheet.adjustAlpha(image[col + 1 + rowStart], alpha);
                            colorC = SpriteSheet.adjustAlpha(image[col + (rowStart + srcW)], alpha);
                            colorD = SpriteSheet.adjustAlpha(image[col + 1 + (rowStart + srcW)], alpha);
                        } else {
                            colorD = colorA;
                            colorC = colorA;
                            colorB = colorA;
                        }
                    }
                    var colSpan = (accX + stepX >> 8) - (accX >> 8);
                    for (var dy = 0; dy < rowSpan; dy++) {
                        int rowIndex;
                        // For rotation, each destination point relative to the source pivot is
                        // rotated by cos and sin, then offset by the destination pivot.
                        if (angle != 0) {
                            rowIndex = dstRow + dy - srcOriginY;
                            rowCos = rowIndex * cos;
                            rowSin = rowIndex * sin;
                        } else {
                            rowIndex = (dstRow + dy) * outW;
                        }
                        for (var dx = 0; dx < colSpan; dx++) {
                            int color;
                            if (smooth) {
                                color = SpriteSheet.blendColors(dx, dy, colSpan, rowSpan, colorA, colorB, colorC, colorD);
                            } else {
                                color = colorA;
                            }
                            int outX;
                            int outRow;
                            if (angle != 0) {
                                var relX = dstCol + dx - srcOriginX;
                                var relCos = relX * cos;
                                outX = dstOriginX + (relX * sin + rowCos >> 8);
                                outRow = (dstOriginY + (rowSin - relCos >> 8)) * outW;
                                // Out-of-range columns wrap onto the neighbouring row, and points
                                // that fall outside the buffer are skipped.
                                while (outX > outW) {
                                    outX -= outW;
                                    outRow++;
                                }
                                while (outX < 0) {
                                    outX += outW;
                                    outRow--;
                                }
                                if (outX + outRow < 0 || outX + outRow + 1 >= outSize) {
                                    continue;
                                }
                                // rotated pixels are written twice to avoid gaps
                                result[outX + outRow + 1] = color;
                            } else {
                                outX = dstCol + dx;
                                outRow = rowIndex;
                            }
                            result[outX + outRow] = color;
                        }
                    }
                    dstCol += colSpan;
                    accX += stepX;
                }
                accX = 0;
                accY += stepY;
                dstCol = 0;
                dstRow += rowSpan;
            }
        }

        try {
            SpriteSheet.drawPixelsClipped(graphx, result, 0, outW, drawX, drawY, outW, outH, true);
        } catch (Exception ex) {
        }
        // On kind-4 stages, unrotated uniform scales store the result per frame for the cache
        // check above.
        if (Game.levelKinds[Game.currentStage] == 4 && angle == 0 && scale != -1
                && this.transformCache != null && this.transformCacheKeys != null && this.transformCacheFlips != null) {
            this.transformCacheKeys[index] = scale;
            this.transformCacheFlips[index] = flipFlags;
            this.transformCache[index] = result;
        }

        if (angle != 0) {
            // The rotation cache holds only one frame at one angle; another one discards it,
            // including any per-frame scale entries and their flips.
            if (this.transformCacheKeys != null) {
                this.transformCache = null;
                this.transformCacheKeys = null;
                this.transformCacheFlips = null;
            }
            if (this.transformCache == null) {
                this.transformCache = new int[1][];
                this.transformCacheKeys = new int[2];
                this.transformCache[0] = result;
                this.transformCacheKeys[0] = angle;
                this.transformCacheKeys[1] = index;
            }
        }
    }

    /**
     * Advances and draws one animation per call. Once the tick counter reaches the current step's
     * duration, the next step starts, looping when reset is true and holding the last step
     * otherwise. Each step is drawn for its duration in calls, so duration 3 means 3 calls.
     * fltMirror and animMirror are not read.
     */
    final void drawAnimated(Graphics graphx, int index, boolean reset, int drawX, int drawY, int flipFlags, int fltMirror,
            int animMirror) {
        if (this.animFrame == null) {
            this.animFrame = new int[this.animFrameCounts.length];
            this.animTick = new int[this.animFrameCounts.length];
        }
        if (this.animTick[index] < 0) {
            return;
        }

        var limit = 0;
        // The duration is read for the step currently shown, before any advance.
        limit = this.getFrameDuration(index, this.animFrame[index]);
        // a zero delay stops the animation
        if (limit == 0) {
            return;
        }

        if (this.animTick[index]++ >= limit) {
            this.animTick[index] = 1;
            this.animFrame[index]++;
            if (this.animFrame[index] >= this.getAnimFrameCount(index)) {
                // loop back to the start or hold the last frame
                if (reset) {
                    this.animFrame[index] = 0;
                } else {
                    this.animFrame[index]--;
                }
            }
        }
        this.drawAnimPart(graphx, index, this.animFrame[index], drawX, drawY, flipFlags, 0, 0);
    }

    /**
     * Draws an ARGB block with drawRGB after clipping it to the 240 by 320 area, adjusting offset
     * so the visible pixels are still read from the right place. A block entirely outside the area
     * returns without drawing.
     */
    static void drawPixelsClipped(Graphics graphx, int[] rgbData, int offset, int scanLength, int x, int y, int width,
                                  int height, boolean processAlpha) {

        if (x >= 240 || x + width <= 0
                || y >= 320 || y + height <= 0) {
            return;
        }

        // clip to the 240x320 screen
        if (x <= 0) {
            // Clipping the left edge skips -x pixels per row: x -5 with width 20 starts 5 pixels
            // in and draws 15.
            offset -= x;
            width += x;
            x = 0;
        }

        if (x + width >= 240) {
            width = 240 - x;
        }

        if (y + height >= 320) {
            height = 320 - y;
        }

        if (y <= 0) {
            // Clipping the top skips whole rows: y -2 with scanLength 30 moves offset by 60.
            offset -= y * scanLength;
            height += y;
            y = 0;
        }
        graphx.drawRGB(rgbData, offset, scanLength, x, y, width, height, processAlpha);
    }
}
