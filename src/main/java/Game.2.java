/*
 * Draws every screen of a 240x320 canvas game, from staged loading and the title to the options,
 * pause, score, level-list and help screens, plus the in-game frame, all through static fields
 * shared by these methods. Each screen method paints into the shared Graphics g, then polls
 * wasPressed and moves on with changeState or popState. setPixel keeps an undo stack in tileData,
 * so the outline that showSelectionBox writes into the map bytes can be rolled back by
 * restorePixels from clearCurrentObject. drawGameFrame gathers the visible actors into drawList
 * and draws them, then layers markers, an aiming trail, a fade overlay, power bars and a meter on
 * top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class Game extends Canvas implements Runnable, PlayerListener {
    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;
    static SpriteSheet arrowSprite = null;
    static SpriteSheet guiSprite = null;
    public static SpriteSheet[] sprites2;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    /**
     * Every drawing method here paints through this one field, so it must hold a Graphics before
     * any screen method runs.
     */
    private static Graphics g;
    static int stepSize = 2;
    public static boolean ready;
    public static int counter;
    public static int frameCount;
    public static int animFrame2;
    public static long lastTime;
    public static boolean suspended;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int tickCount;
    public static int elapsed;
    public static int viewX;
    public static int viewY;
    public static int viewZ;
    public static int floorLimit = -2048;
    public static int frameDelay;
    public static boolean levelDone;
    public static int[] viewRect = new int[4];
    public static int bitOne = 1;
    public static int bitTwo = 2;
    public static int bitFour = 4;
    public static boolean locked = false;
    public static Actor selectedActor;
    public static int selectedIndex;
    public static Actor cameraFocus;
    /**
     * Undo stack for setPixel, filled in pairs: the old map byte, then its index. numTileData
     * points at the last filled slot and is -1 when the stack is empty, so 500 slots hold 250
     * edits.
     */
    static int[] tileData = new int[500];
    static int numTileData = -1;
    static int pendingMode;
    static boolean dirty;
    private static boolean dirty2;
    private static Image introImg;
    private static SpriteSheet loadedBank;
    private static int menuTimer = 0;
    static int animTick = 0;
    static final int[] CODE_TABLE_3 = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    public static boolean autoplay;
    public static int actorIndex;
    public static Actor[] actorPool;
    static int menuLevel = 0;
    private static int currentSection = 0;
    public static int menuCursor;
    /**
     * One row per currentSection and one entry per menuCursor position. updateOptionsMenu uses a
     * row's length as the number of items it can navigate, and drawDialogBox checks the entry
     * under the cursor for 13 or 80 to pick its text.
     */
    private static int[][] animFrameTable = new int[][] {
        {1, 3, 34, 28, 5, 4, 6, 7, 8},
        {12, 13, 4, 6, 0, 8},
        {10},
        {2, 1, 3, 34, 28, 5, 4, 6, 7, 8},
        {29, 30, 31},
        {24, 87, 80},
        {24, 87},
        {46, 47},
        {35, 36}
    };
    static int gameMode = 0;
    static boolean firstRun = true;
    public static Actor heldActor;
    public static int ammo;
    public static Actor lastActor;
    static byte[] FRAME_TABLE = new byte[] {
        2, 3, -1,
        2, 3, -1,
        -1, -1, -1,
        2, 3, -1,
        0, 1, -1,
        -1, -1, -1,
        0, 1, -1,
        4, 5, -1,
        4, 5, -1
    };
    static byte[] FLAG_TABLE = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0
    };
    public static Actor player2;
    public static Actor altActor;
    public static Actor spareActor;
    /**
     * drawGameFrame scans this array only up to actorCount and skips null slots.
     */
    public static Actor[] actors = new Actor[MAX_ACTORS];
    public static int actorCount;
    /**
     * Rebuilt on every frame: drawGameFrame sets drawCount to 0 and then refills the list through
     * insertActor.
     */
    public static Actor[] drawList = new Actor[MAX_ACTORS];
    public static int drawCount;
    public static int spawnCount = 0;
    public static Actor[] extraObjects = new Actor[MAX_EXTRAS];
    public static int extraCount;
    private static int mapWidth;
    private static byte[] compressedData;
    static String languageCode;
    public static boolean allCleared = false;
    static byte[] saveData = new byte[512];
    public static boolean musicEnabled = true;
    public static boolean musicEnabled2 = true;
    public static int bonusCount;
    public static boolean effectActive;
    public static int effectTimer;
    public static int coinsTotal;

    /**
     * Works only when the focus has rows == 1. It turns pixel bounds into 24-pixel cells and
     * writes value 20 on a two-cell-thick frame. For bounds 48,72,120,144 you get x1=2, y1=3,
     * x2=5, y2=6: columns 1, 2, 5 and 6 over rows 3..5, and rows 2, 3, 6 and 7 over columns 2..4.
     * It writes through setPixel so clearCurrentObject can undo it.
     */
    public static final void showSelectionBox(Actor obj) {
        cameraFocus = obj;
        if (cameraFocus.rows == 1) {
            int x1 = cameraFocus.bounds[0] / 24;
            int y1 = cameraFocus.bounds[1] / 24;
            int x2 = cameraFocus.bounds[2] / 24;
            int y2 = cameraFocus.bounds[3] / 24;
            // A zero edge skips the whole pair of lines on that axis, so x1 - 1 or y1 - 1 never
            // becomes -1.
            if (x1 != 0 && x2 != 0) {
                for (int i = y1; i < y2; i++) {
                    setPixel(x1, i, 20);
                    setPixel(x1 - 1, i, 20);
                    setPixel(x2, i, 20);
                    setPixel(x2 + 1, i, 20);
                }
            }
            if (y1 != 0 && y2 != 0) {
                for (int j = x1; j < x2; j++) {
                    setPixel(j, y1, 20);
                    setPixel(j, y1 - 1, 20);
                    setPixel(j, y2, 20);
                    setPixel(j, y2 + 1, 20);
                }
            }
        }
    }

    /**
     * Reads cameraFocus.rows, so a focus must be set first. It restores only under the same rows
     * == 1 test that showSelectionBox used to write the outline.
     */
    public static final void clearCurrentObject() {
        if (cameraFocus.rows == 1) {
            restorePixels();
        }
        cameraFocus = null;
    }

    // Writes a tile and pushes its old value and index so restorePixels can undo it.
    static final void setPixel(int x, int y, int val) {
        int index;
        if ((index = x + y * mapWidth) >= compressedData.length) {
            return;
        }
        tileData[++numTileData] = compressedData[index];
        tileData[++numTileData] = index;
        compressedData[index] = (byte) val;
    }

    /**
     * Pops the index first, then the old value, matching the order setPixel pushed them. Restoring
     * in reverse order means a cell written twice ends with the first value saved, its true
     * original. The loop stops once numTileData drops back to -1.
     */
    static final void restorePixels() {
        while (numTileData > 0) {
            int index = tileData[numTileData--];
            compressedData[index] = (byte) tileData[numTileData--];
        }
    }

    /**
     * Same write as setPixel but with no undo record, so restorePixels never reverts it.
     */
    static final void setPixelDirect(int x, int y, int val) {
        int index;
        if ((index = x + y * mapWidth) >= compressedData.length) {
            return;
        }
        compressedData[index] = (byte) val;
    }

    /**
     * Keeps only the size of val, so -3 and 3 both store 3; the direction travels separately in
     * dirty.
     */
    static final void setPendingMode(int val, boolean reverse) {
        dirty = reverse;
        pendingMode = Math.abs(val);
    }

    private static void drawMessage(String s, String s3) {
        drawMessageWithBackground(s, s3, true);
    }

    private static void drawMessageWithBackground(String s, String s3, boolean drawBg) {
        drawMessageFull(s, s3, drawBg, false);
    }

    /**
     * When dirty2 is set, the soft-key labels are skipped unless force is true; drawDialogBox
     * passes true so its own labels still appear. s3 is drawn at the left edge and s at the right,
     * both along the bottom row of the screen.
     */
    private static void drawMessageFull(String s, String s3, boolean drawBg, boolean force) {
        if (dirty2 && !force) {
            return;
        }
        String tmp = s;
        String tmp2 = s3;
        String result = tmp;
        fontSmall.currentPalette = 0;
        if (tmp2 != null && tmp2 != "") {
            if (drawBg) {
                arrowSprite.drawAnimPart(g, 18, 0, 0, 320, 0, 0, 0);
            }
            fontSmall.drawTextAt(g, tmp2, 1, 321, 36);
        }
        if (result != null && result != "") {
            if (drawBg) {
                arrowSprite.drawAnimPart(g, 19, 0, 240, 320, 0, 0, 0);
            }
            fontSmall.drawTextAt(g, result, 236, 321, 40);
        }
    }

    /**
     * The text defaults to string 14 and changes to 27 or 44 when the selected menu entry is 13 or
     * 80.
     */
    private static void drawDialogBox() {
        String string;
        string = getString(0, 14);
        if (animFrameTable[currentSection][menuCursor] == 13) {
            string = getString(0, 27);
        } else if (animFrameTable[currentSection][menuCursor] == 80) {
            string = getString(0, 44);
        }
        int i = fontSmall.measureTextHeight(string, 230);
        // Text longer than two lines at width 230 makes the box taller by the extra lines and
        // moves it up by half that amount, so it stays centred. For 4 lines and a line step of 16,
        // t = 32, and the box starts at y = 113 with a height of 92.
        if (i > 2) {
            int t = (i - 2) * fontSmall.getLineStep();
            g.setClip(0, 130 - t / 2 - 1, 240, 60 + t);
            g.setColor(0);
            g.fillRect(0, 130 - t / 2 - 1, 239, 59 + t);
            g.setColor(16777215);
            g.drawRect(0, 130 - t / 2 - 1, 239, 59 + t);
        } else {
            g.setClip(0, 130, 240, 60);
            g.setColor(0);
            g.fillRect(0, 130, 239, 59);
            g.setColor(16777215);
            g.drawRect(0, 130, 239, 59);
        }
        fontSmall.drawTextBlockWidth(g, string, 120, 160, 230, 3);
        // Narrows the clip to the bottom 40 pixels before forcing the labels, so they draw even
        // though dirty2 hides them on other screens.
        g.setClip(0, 280, 240, 40);
        drawMessageFull(getString(0, 16), getString(0, 15), true, true);
    }

    /**
     * Each call repaints the logo and progress bar, then runs the one load step that belongs to
     * the current animFrame2, which spreads the loading over many calls.
     */
    private static void loadLogo() throws Exception {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        try {
            if (introImg == null) {
                introImg = Image.createImage("/logo.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(introImg, 120, 160, 3);
        drawProgressBar(animFrame2, 50);
        if (animFrame2 == 1) {
            syncSaveData(false);
            // A zero save byte at offset 2 marks the first run.
            firstRun = readByteAt(saveData, 2) == 0;
            loadSinTable();
        } else if (animFrame2 == 16) {
            loadResource(3);
            loadResource(0);
            loadResource(1);
            loadResource(2);
            languageCode = getString(0, 89);
        } else if (animFrame2 == 31) {
            // The stream opened here stays open until frame 37, so chunk 0 is read from "/2" while
            // it is open.
            openStream("/2");
            arrowSprite = loadChunk(0);
        } else if (animFrame2 == 35 || animFrame2 == 36) {
            // nothing to load on these frames
        } else if (animFrame2 == 37) {
            closeStream();
        } else if (animFrame2 == 38 || animFrame2 == 39) {
            // nothing to load on these frames
        } else if (animFrame2 == 40) {
            initDialog();
        } else if (animFrame2 >= 50) {
            introImg = null;
            changeState(26);
        }
        // Runs on every call, not only after a load step.
        System.gc();
    }

    private static void drawLoadingScreen() {
        g.setClip(0, 0, 240, 320);
        try {
            if (introImg == null) {
                introImg = Image.createImage("/u.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Shows the image with text 40, then text 41, then text 42, each while animFrame2 is below
        // the next step of 50. From 150 on it switches to state 23 and drops the image.
        if (animFrame2 < 50) {
            g.drawImage(introImg, 120, 160, 3);
            bodyFont.drawTextBlock(g, getString(0, 40), 120, 240, 3);
        } else if (animFrame2 < 100) {
            bodyFont.drawTextBlock(g, getString(0, 41), 120, 160, 3);
        } else if (animFrame2 < 150) {
            bodyFont.drawTextBlock(g, getString(0, 42), 120, 160, 3);
        } else {
            changeState(23);
            introImg = null;
        }
    }

    /**
     * Takes image set i of chunk 2 for the main background and image 0 of chunk 3 for the overlay.
     * It then clears the cache slot and loadedBank, so only the extracted images stay referenced.
     * An exception is only printed, which can leave the images null.
     */
    private static void loadBackground(int i) {
        try {
            openStream("/1");
            loadedBank = loadChunk(2);
            loadedBank.buildImages(i, 0, -1, -1);
            backgroundImage = loadedBank.imageCache[i][0];
            loadedBank = loadChunk(3);
            loadedBank.buildImages(0, 0, -1, -1);
            backgroundImage2 = loadedBank.imageCache[0][0];
            loadedBank.imageCache[0][0] = null;
            loadedBank = null;
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawTitleScreen() {
        g.setClip(0, 0, 240, 320);
        // Loads only while backgroundImage is null, so if an earlier load failed it is tried again
        // on a later frame.
        if (backgroundImage == null) {
            loadBackground(0);
        }
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(backgroundImage2, 120, 15, 17);
        drawFrameAt(169, 0);
        fontSmall.currentPalette = 1;
        // Blinks the prompt: it shows for 5 values of animFrame2 out of every 10.
        if (animFrame2 % 10 < 5) {
            fontSmall.drawTextAt(g, getString(0, 9), 120, 160, 0x11);
        }
        bodyFont.drawTextBlock(g, getString(0, 43), 120, 300, 3);
        if (wasPressed(65568)) {
            changeState(2);
        }
    }

    private static void drawOptionsScreen() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        fontSmall.drawTextAt(g, getString(0, 21), 120, 160, 3);
        drawMessage(getString(0, 16), getString(0, 15));
        // Both music flags always change together, and only the enabling branch requests track 0.
        if (wasPressed(131072)) {
            musicEnabled = false;
            musicEnabled2 = false;
            changeState(18);
        } else if (wasPressed(262144)) {
            musicEnabled = true;
            musicEnabled2 = true;
            changeState(18);
            requestTrack(0, 1);
        }
    }

    private static void drawPauseScreen() {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(g, getString(0, 45), 120, 80, 3);
        fontSmall.currentPalette = 0;
        fontSmall.drawTextBlock(g, getString(0, 27), 120, 160, 3);
        drawMessage(getString(0, 16), getString(0, 15));
        if (wasPressed(131072)) {
            resetGame();
            changeState(2);
            return;
        }
        if (wasPressed(262144)) {
            // Mode 1 restarts the level with false; every other mode passes true.
            if (gameMode == 1) {
                startLevel(false);
            } else {
                startLevel(true);
            }
        }
    }

    /**
     * menuTimer acts as a page number from 0 to 4 and wraps both ways. Pages 0 to 3 list seven
     * stored values that menuCursor scrolls; page 4 shows two summary values.
     */
    private static void drawScoreScreen() {
        g.setClip(0, 0, 240, 320);
        g.drawImage(backgroundImage, 0, 0, 0);
        fillSolidRect(g, 0, 0, 240, 320, -1342177280);
        arrowSprite.drawAnimPart(g, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(g, getString(0, 5), 120, 10, 0x11);
        fontSmall.currentPalette = 0;
        if (menuTimer == 3) {
            fontSmall.drawTextAt(g, getString(0, 35), 120, 72, 3);
        } else if (menuTimer == 4) {
            fontSmall.drawTextAt(g, getString(0, 36), 120, 72, 3);
        } else {
            fontSmall.drawTextBlockWidth(g, getString(0, 29 + menuTimer), 120, 72, 150 + 7, 3);
        }
        arrowSprite.drawAnimPart(g, 20, animFrame2 % arrowSprite.getAnimFrameCount(20), 15, 70, 0, 0, 0);
        arrowSprite.drawAnimPart(g, 21, animFrame2 % arrowSprite.getAnimFrameCount(21), 240 - 15, 70, 0, 0, 0);
        if (menuTimer == 4) {
            int k = 0;
            // Shown as value/60, a colon, then the remainder padded to two digits, so 125 becomes
            // "2:05".
            short timecard = readShortAt(saveData, 213);
            String value = new StringBuffer().append(timecard / 60).append(":").toString();
            int rest2 = timecard % 60;
            if (rest2 < 10) {
                value = new StringBuffer().append(value).append("0").toString();
            }
            value = new StringBuffer().append(value).append(rest2).toString();
            fontSmall.drawTextAt(g, getString(0, 73), 3, 70 + 80, 0x14);
            fontSmall.drawTextAt(g, value, 240 - 3, 150, 0x18);
            fontSmall.drawTextAt(g, getString(0, 70), 3, 70 + 101, 0x14);
            value = new StringBuffer().append("").append(readShortAt(saveData, 215)).toString();
            fontSmall.drawTextAt(g, value, 240 - 3, 70 + 101, 0x18);
        } else {
            int offset_y = 0;
            int point = 70 + 47;
            int j = 0;
            for (; j < 7; j++) {
                String text = new StringBuffer().append(optionLabel(2, 0)).append(" ").append(menuCursor + j + 1).toString();
                fontSmall.drawTextAt(g, text, 18, point + j * 21, 0x14);
                // Each page owns 9 shorts starting at offset 42, so the offset is 42 + page*18 +
                // entry*2. For page 1, cursor 2 and j 0 that is 42 + 18 + 4 = 64. A cursor of 0 to
                // 2 shows entries cursor to cursor+6.
                text = formatNumber((long) readShortAt(saveData, 42 + menuTimer * 9 * 2 + (menuCursor + j) * 2));
                fontSmall.drawTextAt(g, text, 240 - 18, point + j * 21, 0x18);
            }
            // The scroll arrows appear only where the cursor can still move, which is between 0
            // and 2.
            if (menuCursor > 0) {
                arrowSprite.drawAnimPart(g, 22, animFrame2 % arrowSprite.getAnimFrameCount(22), 120, 107, 0, 0, 0);
            }
            if (menuCursor < 2) {
                arrowSprite.drawAnimPart(g, 23, animFrame2 % arrowSprite.getAnimFrameCount(23), 120, 269, 0, 0, 0);
            }
        }
        drawMessage(getString(0, 18), "");
        if (wasPressed(16388)) {
            // Vertical scrolling is ignored on page 4, which has no table.
            if (menuCursor > 0 && menuTimer < 4) {
                menuCursor--;
            }
        } else if (wasPressed(33024)) {
            if (menuCursor < 2 && menuTimer < 4) {
                menuCursor++;
            }
        } else if (wasPressed(8256)) {
            menuTimer++;
            if (menuTimer > 4) {
                menuTimer = 0;
            }
        } else if (wasPressed(4112)) {
            menuTimer--;
            if (menuTimer < 0) {
                menuTimer = 4;
            }
        } else if (wasPressed(131072)) {
            popState();
        }
    }

    private static void drawLevelMenu() {
        // animTick picks the list: 0 gives 13 entries whose text starts at string 48; any other
        // value gives 8 entries starting at string 61.
        int maxEntries = animTick == 0 ? 13 : 8;
        String levels = getString(0, (animTick == 0 ? 48 : 61) + menuCursor);
        g.setClip(0, 0, 240, 320);
        // Paints black while frameCount is 14 or no background is loaded; otherwise it dims the
        // background image.
        if (frameCount == 14 || backgroundImage == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(backgroundImage, 0, 0, 0);
            fillSolidRect(g, 0, 0, 240, 320, -1342177280);
        }
        arrowSprite.drawAnimPart(g, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(g, getString(0, 6), 120, 10, 0x11);
        int lines = bodyFont.measureTextHeight(levels, 240 - 10);
        // Centres the text block around y = 160. For 3 lines and a step of 16, y = 160 - 32 = 128
        // and h = 3*16 + 31 = 79. The thin bars drawn next frame the title strip and the bottom
        // edge.
        int y = 160 - (lines + 1) * bodyFont.getLineStep() / 2;
        int h = lines * bodyFont.getLineStep() + 31;
        fillSolidRect(g, 0, y - 5, 240, h, -2147483648);
        g.setColor(3306690);
        g.fillRect(0, y - 7, 240, 1);
        g.setColor(5100522);
        g.fillRect(0, y - 6, 240, 1);
        g.setColor(3306690);
        g.fillRect(0, y + 13, 240, 1);
        g.setColor(5100522);
        g.fillRect(0, y + 14, 240, 1);
        g.setColor(5100522);
        g.fillRect(0, y + h - 6, 240, 1);
        g.setColor(3306690);
        g.fillRect(0, y + h - 5, 240, 1);
        y--;
        bodyFont.currentPalette = 1;
        bodyFont.drawTextBlock(g, getString(0, animTick == 0 ? 46 : 47), 120, y, 0x11);
        y += 22;
        bodyFont.currentPalette = 0;
        bodyFont.drawTextBlockWidth(g, levels, 120, y, 240 - 10, 0x11);
        levels = new StringBuffer().append(menuCursor + 1).append("/").append(maxEntries).toString();
        bodyFont.drawTextBlock(g, levels, 120, 271, 0x11);
        arrowSprite.drawAnimPart(g, 20, animFrame2 % arrowSprite.getAnimFrameCount(20), 88, 320 - 45, 0, 0, 0);
        arrowSprite.drawAnimPart(g, 21, animFrame2 % arrowSprite.getAnimFrameCount(21), 240 - 88, 320 - 45, 0, 0, 0);
        drawMessage(getString(0, 18), "");
        if (wasPressed(131072)) {
            popState();
        } else if (wasPressed(4112)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = maxEntries - 1;
            }
        } else if (wasPressed(8256)) {
            menuCursor++;
            if (menuCursor >= maxEntries) {
                menuCursor = 0;
            }
        }
    }

    public static final void drawHelpScreen() {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        fontSmall.drawTextBlock(g, getString(0, 69), 120, 160, 3);
        drawMessage("", getString(0, 17));
        if (wasPressed(327712)) {
            // When no dialog is running, it opens one with text 26 followed by "..." and switches
            // to state 7. If a dialog is already running, it goes to state 2.
            if (Dialog.isIdle()) {
                changeState(7);
                Dialog.show(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                return;
            }
            changeState(2);
        }
    }

    private static void updateHelpInput() {
        // Turns the pressed key into a Dialog code, or 0 when none is pressed. Only the first
        // match in this chain counts.
        int key = 0;
        if (wasPressed(16388)) {
            key = 21;
        } else if (wasPressed(33024)) {
            key = 32;
        } else if (wasPressed(4112)) {
            key = 23;
        } else if (wasPressed(8256)) {
            key = 24;
        } else if (wasPressed(131072)) {
            key = 26;
        } else if (wasPressed(327712)) {
            key = 25;
        }
        // A true result ends the dialog: it goes to state 2 when frameCount is 27, otherwise back
        // to the previous state.
        if (Dialog.handleInput(key)) {
            if (frameCount == 27) {
                changeState(2);
            } else {
                popState();
            }
        } else {
            Dialog.draw(g);
        }
    }

    private static void updateOptionsMenu() {
        int b = 0;
        // Cheat results 0, 1 and 2 each flip one switch; any other value changes nothing.
        if ((b = matchCheatCode()) == 0) {
            allCleared = !allCleared;
        } else if (b == 1) {
            Actor.paused = !Actor.paused;
        } else if (b == 2) {
            autoplay = !autoplay;
        }
        // The menu is repainted only on the call where animFrame2 is 1, and any key press resets
        // animFrame2 to 0.
        if (animFrame2 == 1) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            arrowSprite.drawAnimPart(g, 17, 0, 0, 0, 0, 0, 0);
            fontSmall.currentPalette = 0;
            drawMenu(currentSection, 120);
            if (dirty2) {
                drawDialogBox();
            }
        }
        if (anyKeyPressed()) {
            animFrame2 = 0;
        }

        // While the dialog box is showing, cursor movement is blocked, but handleMenuInput still
        // runs so the box can be answered.
        if (!dirty2) {
            handleNavigation(animFrameTable[currentSection].length);
        }
        handleMenuInput(currentSection);
    }

    private static void drawGameFrame() {
        setClipRect(0, 0, 240, 320);
        drawCount = 0;
        // An actor is drawn when isTargetHit is true or it has flag 0x10 or 0x100 set. Extra
        // objects are added only while hasActiveSlot is true, and player2 last, each unless it has
        // flag 0x80.
        for (int i = 0; i < actorCount; ++i) {
            Actor a;
            if (actors[i] != null
                && ((a = actors[i]).isTargetHit() || ((a.flags & 0x10) != 0) || ((a.flags & 0x100) != 0)))
            {
                insertActor(a);
            }
        }
        if (hasActiveSlot()) {
            for (int i = 0; i < extraCount; ++i) {
                Actor a;
                if (extraObjects[i] != null
                    && (a = extraObjects[i]).isTargetHit()
                    && (a.flags & 0x80) == 0)
                {
                    insertActor(a);
                }
            }
        }
        if ((player2.flags & 0x80) == 0) {
            insertActor(player2);
        }
        for (int i = 0; i < drawCount; i++) {
            // While the fade effect is on, actors with mode -1 or below are held back here and
            // drawn after the overlay instead. An actor's target is drawn right after its host.
            if (!effectActive || drawList[i].mode > -1) {
                Actor a;
                a = drawList[i];
                a.updateAndDraw();
                if (a.target != null
                    && a.target.isTargetHit()
                    && (a.target.flags & 0x80) == 0)
                {
                    a.target.updateAndDraw();
                }
            }
        }
        Actor focus = player2;
        if (Actor.twoPlayer) {
            focus = altActor;
        }
        // For self-hosted kind-65 actors below the focus, the height is the sum of anim part 3,
        // part 2 times rows, and part 4. A marker is drawn at y = 300 only when the focus is above
        // the actor's posY but within that height of it.
        for (int i = 0; i < actorCount; ++i) {
            if (actors[i] != null
                && actors[i].kind == 65
                && actors[i].hostActor == actors[i]
                && actors[i].mode2 != -1
                && focus.posY < actors[i].posY
                && !actors[i].isTargetHit())
            {
                int[] coords = new int[4];
                int height = 0;
                actors[i].sprite.fillAnimRect(coords, 3, 0, 0, 0, 0, 0);
                height += coords[3] - coords[1];
                actors[i].sprite.fillAnimRect(coords, 2, 0, 0, 0, 0, 0);
                height += (coords[3] - coords[1]) * actors[i].rows;
                actors[i].sprite.fillAnimRect(coords, 4, 0, 0, 0, 0, 0);
                height += coords[3] - coords[1];
                if (focus.posY <= actors[i].posY - height) {
                    continue;
                }
                sprites2[6].drawAnimPart(
                    g, 44, actors[i].mode2,
                    actors[i].posX - scrollX, 320 - 20,
                    0, 0, 0);
            }
        }
        // In states 46 to 50, a line joins the aim point to the partner point, with a dot drawn
        // every 16 pixels starting 8 pixels from the aim.
        if (altActor != null && altActor.state >= 46 && altActor.state <= 50) {
            g.setColor(16777215);
            g.drawLine(
                Actor.aimX - scrollX,
                Actor.aimY - scrollY,
                Actor.partnerSlot - scrollX,
                Actor.activeSlot - scrollY);
            boolean left = (Actor.partnerSlot - Actor.aimX) > 0 ? false : true;
            int x = 240 / 30;
            int depth = 0;
            for (x = Actor.aimX + x * (left ? -1 : 1);
                ((!left) && (x < Actor.partnerSlot))
                || (left && (x > Actor.partnerSlot));
                x += (240 / 15) * (left ? -1 : 1))
            {
                depth = (x - Actor.aimX) * 2 * complementIndex(Actor.menuState) / sin(Actor.menuState);
                depth *= left ? -1 : 1;
                // Rounds half away from zero, so 5 becomes 3 and -5 becomes -3.
                depth = depth >= 0 ? (depth + 1) / 2 : (depth - 1) / 2;
                altActor.sprite.drawAnimPart(
                    g, 53, Actor.entityCount,
                    x - scrollX, (Actor.aimY - depth) - scrollY,
                    0, 0, 0);
            }
            // Moves the dot animation one frame per call and wraps at the frame count of part 53.
            Actor.entityCount++;
            if (Actor.entityCount >= altActor.sprite.getAnimFrameCount(53)) {
                Actor.entityCount = 0;
            }
        }
        if (Actor.cooldown2 > 0) {
            Actor.cooldown2--;
            // When the cooldown reaches 0 while the effect is on and its timer is 0, a shake
            // starts.
            if (Actor.cooldown2 == 0 && effectActive && effectTimer == 0) {
                startShake(10, 1, 0);
            }
        }
        if (effectActive) {
            // A positive timer gives an alpha of (10 - timer)*255/10 and counts down, so the
            // overlay darkens. A negative timer gives -timer and counts up to 0, which ends the
            // effect. At timer 4 the alpha is 6*255/10 = 153, and the RGB part comes from
            // coinsTotal.
            int val = effectTimer >= 0
                ? (10 - effectTimer)
                : -effectTimer;
            val = val * 255 / 10;
            val <<= 24;
            val |= coinsTotal;
            fillSolidRect(g, 0, 0, 240, 320, val);
            if (effectTimer > 0) {
                effectTimer--;
            } else if (effectTimer < 0) {
                effectTimer++;
                if (effectTimer == 0) {
                    effectActive = false;
                }
            }
            Actor swap;
            // Draws player2, kinds 27, 53 and 0x22, and actors with mode -1 or below on top of the
            // overlay.
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].mode <= -1
                    || drawList[i] == player2
                    || drawList[i].kind == 27
                    || drawList[i].kind == 53
                    || drawList[i].kind == 0x22)
                {
                    swap = drawList[i];
                    swap.updateAndDraw();
                    if (swap.target != null
                        && swap.target.isTargetHit()
                        && (swap.target.flags & 0x80) == 0)
                    {
                        swap.target.updateAndDraw();
                    }
                }
            }
        }
        Actor actor;
        // A power bar appears for live, engaged actors of kinds 27, 53, 61 and 72, and for kind 34
        // with mode2 1. Kind 34 also gets one when ammo is positive, with mode2 0, or with mode2 1
        // and linkId above 0.
        for (int i = 0; i < actorCount; i++) {
            if ((actor = actors[i]) == null) {
                continue;
            } else if ((actor.kind == 27
                    || actor.kind == 53
                    || (actor.kind == 34 && actor.mode2 == 1)
                    || actor.kind == 61
                    || actor.kind == 72) && actor.engaged && actor.health > 0)
            {
                drawPowerBar(actor);
            } else if (actor.kind == 34
                && actor.mode2 == 0
                && ammo > 0
                && actor.health > 0)
            {
                drawPowerBar(actor);
            } else if (actor.kind == 34
                && actor.mode2 == 1
                && ammo > 0
                && actor.health > 0
                && actor.linkId > 0)
            {
                drawPowerBar(actor);
            }
        }
        // The meter sits 22 pixels above the top bound of the linked actor, else of player2's
        // attached actor, else of player2. With a linked actor it is centred between that actor
        // and player2. It is hidden while hasActiveSlot is true.
        if (Actor.meterValue > 0 && !hasActiveSlot()) {
            int meterX;
            int meterY;
            if (Actor.linkedActor != null) {
                meterX = (player2.posX + Actor.linkedActor.posX) / 2;
                meterY = Actor.linkedActor.bounds[1] - 22;
            } else if (player2.attached != null) {
                meterX = player2.attached.posX;
                meterY = player2.attached.bounds[1] - 22;
            } else {
                meterX = player2.posX;
                meterY = player2.bounds[1] - 22;
            }
            drawMeter(g, meterX - scrollX, meterY - scrollY, 40, Actor.meterValue, 0);
        }
    }

}
