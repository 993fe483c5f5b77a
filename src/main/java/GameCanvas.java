/*
 * Loads a stage in numbered steps, spawns its actors from packed level records, keeps a per-actor
 * snapshot so a stage can be rebuilt from saved state, draws the two tile layers and a HUD gauge
 * for kind-4 stages, and answers tile and sine lookups. A caller drives loadStep with rising step
 * numbers until it returns true; a stream opened at one step is read by later steps and closed
 * further on, so the order matters. startLevel then resets per-stage state and rebuilds actors
 * through loadLevel, and unloadLevel drops everything loadStep built. All state is static and
 * shared by every method, so a stage's map, sheets and actor table exist only once at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Every member shown is static, so any instance reads and writes the same single game state.
 */
final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;

    static SpriteSheet arrowSprite = null;
    static SpriteSheet currentPage = null;

    /**
     * Slot l is the sheet drawTile uses for tile layer l; loadSpriteSet fills and prepares both.
     */
    private static SpriteSheet[] levelSheets = new SpriteSheet[2]; //Level graphic sheets

    public static SpriteSheet[] sprites2;

    private static Graphics graphics;

    /**
     * startLevel sets this back to 2 on a fresh start of any stage whose kind is not 4.
     */
    static int fadeTimer = 2;

    public static boolean paused;

    public static int frameCount = 0;

    public static int errorCode;

    public static int frameCount2;

    public static int animFrame2;
    public static long startTime;

    public static long frameDuration;

    public static boolean isRunning;

    public static int scrollY;

    public static int cameraY;

    public static int pendingSelection;

    public static int cameraVelX;
    public static int cameraVelY;

    public static int fontStyle;
    public static int cursor;
    public static int currentKeys;

    public static int keyState;
    public static int gameTimer;
    public static int gameTicks;

    public static int hintFlag;
    public static int cameraBias;

    public static int fadeLevel;
    public static int fadeCounter;

    public static boolean cameraReset;

    public static int[] cameraBounds = new int[4];

    public static int actionOne = 1;
    public static int actionFour = 4;

    public static boolean cameraSnap = false;

    public static Actor player;

    public static int followDelay;

    public static Actor cameraFocus;
    static int[] pathBuffer = new int[500];

    /**
     * loadMap sets this back to -1 each time a map is read.
     */
    static int lastBank = -1;
    static int pendingCount;

    /**
     * Indexed by currentStage, nine entries to match resourceNames; kind 4 skips the layer sheets,
     * fixes the map width at 288, wraps getTile lookups and enables drawBossHud and
     * setupBossLevel.
     */
    static final int[] levelKinds = {0, 0, 4, 0, 2, 4, 2, 3, 3};

    public static int currentStage;
    public static byte flashFrames;
    public static int animLock;
    public static int levelCounter;

    public static Actor[] sprites;
    public static int hudTop = 36;
    public static int hudBottom = 24;

    public static int[] stats = new int[5];

    static int animSeq = -1;
    static int animFrame = 0;
    static int animTick2 = 0;

    static int dialogState = 0;

    public static int coinCount = 0;

    public static int menuCursor;

    static int gameMode = 0;

    static final int[] levelCosts = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};

    public static int charge;

    public static int bossHits;

    public static Actor ghost;

    public static Actor enemyActor;

    /**
     * Default for a plain stage; resetPlayerState recomputes it from bonusScore or the game mode.
     */
    public static byte barMax = 52;

    public static int barDrain;

    public static int barFill;

    public static int cameraLockTicks;

    public static int stageTimer;

    public static Actor boss;

    public static int frameIndex;

    public static Actor altCameraTarget;

    public static Actor altActor;

    public static int barHeight;

    public static int hudStep;

    //Two sheet indices (and an unused slot) per stage
    static byte[] frameTable = {2, 3, -1, 2, 3, -1, -1, -1, -1, 2, 3, -1, 0, 1, -1, -1, -1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1};

    /**
     * Palette index per stage and layer, read at currentStage * 3 + layer just like the sheet
     * indices.
     */
    static byte[] flagTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private static int[][] tileLookup;

    public static Actor player2;
    public static Actor partnerActor;
    public static Actor hudBar;
    public static Actor anchorObject;

    public static int maxActors = 600;
    /**
     * Slots are never compacted: removeActor nulls an entry and pushes its index onto
     * effectTimers, so loops over actorCount must skip null entries.
     */
    public static Actor[] actors = new Actor[maxActors];

    public static int actorCount;
    public static int effectCount;
    public static Actor[] drawList = new Actor[maxActors];
    /**
     * Used as a stack of freed indices into actors, with freeCount as its height; addActor pops
     * from it before it appends.
     */
    public static int[] effectTimers = new int[maxActors];

    public static int freeCount = 0;

    public static int maxItems = 10;
    public static Actor[] extraObjects = new Actor[maxItems];

    public static int extraCount;

    /**
     * Holds one 14-byte record per save slot, the slot being the actor's counter value.
     */
    public static byte[] saveBuffer = new byte[maxActors * 14];
    /**
     * A slot set to -99 belongs to a removed actor; loadLevel clears all slots on a fresh load.
     */
    public static byte[] actorSlotFlags = new byte[maxActors];

    public static Actor[] bullets;

    private static byte[] levelData;
    private static byte backgroundIndex;
    static SpriteSheet background;

    /**
     * Per-stage resource, indexed by stage number in loadSection and loadMap.
     */
    private static String[] resourceNames = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};

    /**
     * One flag per entry of sprites2, set by markUsedSprites and read by loadStep steps 20 to 71.
     */
    private static int[] spriteUsed = new int[52];

    public static int bonusScore = 0;
    public static int bonusTimer2 = 0;

    /**
     * Map width and height in tiles; readMapLayer overwrites both on every call, so the last layer
     * it reads sets them.
     */
    private static int mapWidth;
    private static int dataOffsetB;

    public static int mapPixelWidth;
    private static int mapPixelHeight;

    /**
     * Per tile layer: A holds one image index per tile, with 0xFF meaning empty, and B packs two
     * flip bits per tile.
     */
    private static byte[][] streamChunksA = new byte[2][];
    private static byte[][] streamChunksB = new byte[2][];
    /**
     * Tile values that getTile and setTile read and write, one byte per map cell.
     */
    private static byte[] pixelBuffer;

    /**
     * Despite its name, holds the 256-entry sine table that sin and asin read; loadSinTable must
     * run first.
     */
    static int[] palette;

    public static int activeTrigger;

    /**
     * bonusScore is read at 12 + coinCount and bonusTimer2 at 15 + 9 * coinCount + currentStage,
     * so each coinCount value owns a row of nine stage bytes.
     */
    static byte[] saveData = new byte[512];

    static int loadIndex;

    public static int selectedSlot = -1;

    /**
     * Only for kind-4 stages while hudBar is null; the two actors are created lazily on the first
     * call and stay until unloadLevel or startLevel clears altActor.
     */
    private static void drawBossHud() {
        if ((levelKinds[currentStage] == 4) && (hudBar == null)) {
            if (altCameraTarget == null) {

                altCameraTarget = new Actor();
                altCameraTarget.sheet = arrowSprite;
                altCameraTarget.setState(0);
                altCameraTarget.posX = 220;
                altCameraTarget.posY = 200;

                barHeight = 50;
            }

            if (altActor == null) {
                altActor = new Actor();

                altActor.sheet = getCatalog(16);
                altActor.setState(3);
            }

            graphics.setClip(0, 0, 240, 320);

            altCameraTarget.update(0, 0);
            altCameraTarget.draw();

            // The red fill rises from y 196 by barHeight pixels, inside the 101-pixel white frame;
            // with barHeight 50 it covers y 146 to 195.
            graphics.setColor(0xFF0000);
            graphics.fillRect(223, 196 - barHeight, 3, barHeight);

            graphics.setColor(0xFFFFFF);
            graphics.drawRect(222, 95, 4, 101);

            altActor.update(0, 0);
            altActor.draw();

            // After six calls the second actor is moved to y 480, below the 320-pixel screen, so
            // it stops showing; hudStep is not reset here.
            hudStep++;

            if (hudStep >= 6) {
                altActor.posY = 480;
            }
        }
    }

    /**
     * loadStep calls this with phases 0 to 3 at steps 14 to 17: 0 opens the stream and loads both
     * layer sheets, 1 closes it, 2 builds images from the stored pixels, and 3 only collects
     * garbage.
     */
    private static void loadSpriteSet(int phase) throws Exception {
        if ((levelKinds[currentStage] == 4)
                && ((phase == 0) || (phase == 2))) return;
        if (phase == 0) { //Sprite sheets
            openStream("/15");

            levelSheets[0] = loadChunk(frameTable[(currentStage * 3) + 0]);
            levelSheets[1] = loadChunk(frameTable[(currentStage * 3) + 1]);
        } else if (phase == 1) {
            closeStream();
        } else if (phase == 2) {
            int dx, dy;

            dx = -1;
            dy = -1;

            byte palette0 = flagTable[(currentStage * 3) + 0];

            // currentPalette must be set because drawTile picks images from
            // imageCache[currentPalette].
            levelSheets[0].currentPalette = palette0;

            levelSheets[0].buildImages(palette0, 0, dx, dy);
            // Pixel data is dropped once images exist; buildImages cannot run again on this sheet
            // without reloading it.
            levelSheets[0].releasePixelData();

            byte palette1 = flagTable[(currentStage * 3) + 1];

            levelSheets[1].currentPalette = palette1;

            levelSheets[1].buildImages(palette1, 0, dx, dy);
            levelSheets[1].releasePixelData();
        }

        System.gc();
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Covers the 240 by 320 screen with 24-pixel tiles, column by column, starting at the tile
     * under the camera's top-left corner.
     */
    private static void drawMap(int camX, int camY) {
        // Integer division truncates toward zero, so a negative camY is shifted one tile down
        // first to get the row above; with camY -10 the first row becomes -34 / 24 = -1.
        if (camY < 0)
            camY -= 24;

        int tileX0 = camX / 24;
        int tileY0 = camY / 24;

        int tileX1 = (camX + 240 - 1) / 24;
        int tileY1 = (camY + 320 - 1) / 24;

        setClipRect(0, 0, 240, 320);

        // The shift is undone before offsets are computed, so with camY -10 row -1 is drawn at y
        // -14.
        if (camY < 0)
            camY += 24;

        // Pixel offset of the first column; with camX 50, tileX0 is 2 and the column starts at x
        // -2.
        int offX = -camX + (tileX0 * 24);
        for (int col = tileX0; col <= tileX1; col++) {
            int offY = -camY + (tileY0 * 24) + 0;

            for (int row = tileY0; row <= tileY1; row++) {
                drawTile(graphics, offX, offY, col + (row * mapWidth));

                offY += 24;
            }

            offX += 24;
        }
    }

    /**
     * Draws both layers for one map cell, layer 0 first so layer 1 lands on top; a layer whose
     * byte is 0xFF is skipped.
     */
    private static void drawTile(Graphics g, int x, int y, int key) {

        for (int l = 0; l < 2; l++) {
            if ((key < 0) || (key >= streamChunksA[l].length)) errorCode = 11;

            if ((streamChunksA[l][key] & 0xFF) == 0xFF) continue;

            int t = 0;
            int v = streamChunksA[l][key] & 0xFF;

            // Each byte of the B layer packs four tiles, the first in the top two bits; for key 5
            // the byte is 1 and the shift is (3 - 1) * 2 = 4.
            int flips;

            //Two flip bits per tile, four tiles per byte
            if ((flips = (((streamChunksB[l][key >> 2]) & 0xFF) >> ((3 - (key & 3)) << 1)) & 3) != 0) {
                // In MIDP Sprite transforms, 2 is a horizontal mirror and 1 is a mirror rotated
                // 180 degrees, which is a vertical flip; both bits give 3, a plain 180-degree
                // rotation.
                if ((flips & 1) != 0) t = 2;
                if ((flips & 2) != 0) t |= 1;
            }

            // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so x and y are the tile's top-left
            // corner.
            g.drawRegion(levelSheets[l].imageCache[levelSheets[l].currentPalette][v], 0, 0, 24, 24, t, x, y, 0x14);
        }
    }

    public static final void addActor(Actor actor) {
        // -98 marks an actor with no save slot; loadLevel sets the real slot after adding.
        actor.counter = -98;

        if (freeCount > 0) {
            actors[effectTimers[--freeCount]] = actor;
            return;
        }

        // When the table is full and no slot is free, the actor is silently dropped.
        if (actorCount >= maxActors) return;

        actors[actorCount++] = actor;
    }

    /**
     * Finds the actor by identity, frees its arrays, and leaves a null hole whose index goes on
     * the free stack; actorCount never shrinks.
     */
    public static final void removeActor(Actor actor) {
        if (actor == null) return;

        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != actor) continue;

            // Actors that have a save slot get it marked -99 so that slot can be recognised as
            // removed.
            if (actor.counter != -98) actorSlotFlags[actor.counter] = -99;

            actors[i].releaseArrays();
            actors[i] = null;

            effectTimers[freeCount++] = i;

            return;
        }
    }

    /**
     * player2 is checked first because it never sits in actors; otherwise the lowest-index actor
     * of the group wins.
     */
    public static final Actor findActor(int group) {
        if ((player2 != null) && (player2.group == group))
            return player2;

        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) &&
                    (actors[i].group == group)) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * The list holds at most maxItems entries; later items are dropped without notice.
     */
    public static final void addItem(Actor item) {
        if (extraCount >= maxItems) return;

        extraObjects[extraCount++] = item;
    }

    public static final void clearItems() {
        for (int i = 0; i < extraCount; i++)
            extraObjects[i] = null;

        extraCount = 0;
    }

    public static final Actor findItem(int group) {
        for (int i = 0; i < extraCount; i++)
            if ((extraObjects[i] != null)
                    && (extraObjects[i].group == group)) {
                return extraObjects[i];
            }
        return null;
    }

    //14 bytes per slot: state, frame, x, y, phase, flags
    public static final void saveActor(Actor actor, int slot) {
        // This kind in state 19 is switched to state 20 before saving, which also changes the live
        // actor.
        if ((actor.kind == 42) && (actor.state == 19))
            actor.setState(20);

        // Slot 3 starts at byte 42; state and frame are cast to byte and so keep only their low
        // eight bits.
        saveBuffer[(slot * 14)] = (byte) actor.state;
        saveBuffer[(slot * 14) + 1] = (byte) actor.frame;
        writeShort(saveBuffer, (slot * 14) + 2, (short) actor.posX);
        writeShort(saveBuffer, (slot * 14) + 4, (short) actor.posY);

        // This kind in phase 5 and state 0 is stored as phase 6 with flag 0x10 set.
        if ((actor.kind == 66)
                && (actor.phase == 5)
                && (actor.state == 0)) {
            writeInt(saveBuffer, (slot * 14) + 6, 6);
            writeInt(saveBuffer, (slot * 14) + 10, actor.flags | 0x10);

            return;
        }

        writeInt(saveBuffer, (slot * 14) + 6, actor.phase);
        writeInt(saveBuffer, (slot * 14) + 10, actor.flags);
    }

    /**
     * Restores a slot written by saveActor; state and frame come back as signed bytes, so stored
     * values above 127 read as negative.
     */
    public static final void loadActor(Actor actor, int slot) {
        actor.posX = readShortAt(saveBuffer, (slot * 14) + 2);
        actor.posY = readShortAt(saveBuffer, (slot * 14) + 4);

        actor.phase = readIntAt(saveBuffer, (slot * 14) + 6);
        actor.flags = readIntAt(saveBuffer, (slot * 14) + 10);

        // This kind saved in phase 4 is not restored as stored: it restarts in phase 1 with mode2
        // 1 and flag 0x10, and move() sets it going instead of taking the stored state and frame.
        if ((actor.kind == 56) && (actor.phase == 4)) {
            actor.phase = 1;
            actor.mode2 = 1;
            actor.flags |= 0x10;

            actor.move();
        } else {
            actor.state = saveBuffer[(slot * 14)];
            actor.frame = saveBuffer[(slot * 14) + 1];
        }
    }

    private static void loadLevel(boolean fromSave) {
        Actor.frameCounter = 0;

        // Modes 1 and 2 ignore saved bonuses and use fixed values 0 and 255.
        if ((gameMode != 1) && (gameMode != 2)) {
            // A nonzero short at offset 0 of Actor.saveData marks a stored checkpoint, as written
            // by startLevel.
            if (fromSave && (readShortAt(Actor.saveData, 0) != 0)) {
                bonusScore = readByteAt(Actor.saveData, 16);
                bonusTimer2 = readByteAt(Actor.saveData, 17);
            } else {
                bonusScore = readByteAt(saveData, 12 + coinCount);
                bonusTimer2 = readByteAt(saveData, 15 + (9 * coinCount) + currentStage);
            }
        } else {
            bonusScore = 0;
            bonusTimer2 = 255;
        }

        Actor.actorList = null;

        Actor actor;
        short[] record = new short[20];
        int pos = 0;

        Actor.resetStatics();

        if (!fromSave) for (int slot = 0; slot < maxActors; slot++)
            actorSlotFlags[slot] = 0;

        int count = 0;

        Actor.actionCount = 0;

        Actor.initPool(50);

        // Each record is a length byte followed by that many 16-bit little-endian values whose
        // high byte is sign-extended; record can hold 20 of them, so a longer record would throw.
        while (pos < levelData.length) {
            byte recordLen = levelData[pos++];

            if (pos < levelData.length - 1) {
                // The first value is peeked without consuming it so that tagged records can be
                // routed or skipped whole.
                short code = (short) ((levelData[pos] & 255) + (levelData[pos + 1] << 8));

                //Tagged records: 77 goes to the pool, the others are skipped
                if (code == 77) {
                    // For tag 77 the pool reader gets the position just past the tag; the
                    // remaining recordLen - 1 values are then skipped.
                    pos += 2;
                    Actor.loadPoolRecord(levelData, pos, recordLen);

                    pos += ((recordLen - 1) << 1);
                    continue;
                } else if (code == 70) {
                    pos += (recordLen << 1);
                    continue;
                } else if (code == 28) {
                    pos += (recordLen << 1);
                    continue;
                } else if (code == 80) {
                    pos += (recordLen << 1);
                    continue;
                } else if (code == 64) {
                    pos += (recordLen << 1);
                    continue;
                } else if (code == 62) {
                    pos += (recordLen << 1);
                    continue;
                }
            }

            for (int j = 0; j < recordLen; j++) {
                record[j] = (short) ((levelData[pos++] & 255) + (levelData[pos++] << 8));
            }

            actor = null;

            short first;

            // Records whose first value is 0 are skipped when record[4] is 1, or when it is 0 in
            // mode 2; mode 2 also skips every record whose first value is neither 0 nor 57.
            if ((((first = record[0]) == 0) &&
                    (((gameMode == 2) ? (record[4] == 0) : (record[4] == 1))))
                    || ((gameMode == 2) && (first != 0) && (first != 57))) {
                continue;
            }

            try {
                actor = new Actor(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (actor.kind == 0) {
            } else {
                // Every actor with a nonzero kind takes the next save slot in file order, so a
                // reload must see the same record order for slots to match.
                actor.counter = count++;

                if (!fromSave) {
                    // A fresh load records each actor's starting state as its snapshot.
                    saveActor(actor, count - 1);
                } else {
                    // A slot flagged -99 belongs to a removed actor, so that actor is not rebuilt.
                    if (saveBuffer[(count - 1) * 14] == -99)
                        continue;
                    // Kind 65 in state 0 keeps its constructed state instead of the snapshot.
                    if ((actor.kind != 65)
                            || (actor.state != 0))
                        loadActor(actor, count - 1);
                }
            }

            // The first kind-0 or kind-37 actor becomes player2 and is kept out of actors; later
            // ones are dropped.
            if ((actor.kind == 0) || (actor.kind == 37)) {
                if (player2 == null) player2 = actor;
            } else {
                if ((actor.kind == 13) && (partnerActor == null))
                    partnerActor = actor;

                addActor(actor);

                // Overwrites the -98 that addActor set, tying the table entry to its save slot.
                actors[actorCount - 1].counter = count - 1;
            }
        }

        // Runs only after all records are read, once every pool record has been loaded.
        Actor.remapPoolIndices();
    }

    public static final void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].releaseArrays();
                actors[i] = null;
            }
        }
        actorCount = 0;
        freeCount = 0;

        player2 = null;
        partnerActor = null;
        cameraFocus = null;

        // Also resets freeCount, so the free stack and the actor table start empty together.
        restorePixels();
    }

    private static void loadCommonSprites() throws Exception {
        openStream("/1");

        fontSmall = loadChunk(0);
        // Negative spacing draws glyphs closer than their cell width.
        fontSmall.letterSpacing = -3;

        bodyFont = loadChunk(1);
        bodyFont.letterSpacing = -1;

        closeStream();
    }

    private static void loadSection(int index) throws Exception {
        openStream(resourceNames[index]);

        // Entry 0 holds the level records that loadLevel and markUsedSprites parse; entry 10 goes
        // to loadExtraData.
        byte[] data = readEntry(0);
        byte[] extra = readEntry(10);

        closeStream();

        levelData = data;

        loadExtraData(extra);
    }

    //Marks which sprite sheets the current level's records need
    private static void markUsedSprites() {
        // Parses the same record layout as loadLevel but does not skip tagged records, and uses
        // the first value as a kind index.
        for (int i = 0; i < 52; i++)
            spriteUsed[i] = 0;

        short[] record = new short[20];
        int pos = 0;

        while (pos < levelData.length) {
            byte recordLen = levelData[pos++];

            for (int j = 0; j < recordLen; j++) {
                record[j] = (short) ((levelData[pos++] & 255) + (levelData[pos++] << 8));
            }

            if ((record[0] < Actor.spriteIndexByKind.length)
                    && (Actor.spriteIndexByKind[record[0]] != -1)) {
                spriteUsed[Actor.spriteIndexByKind[record[0]]] = 1;
            }
        }
    }

    //Runs one step of level loading; returns true once all steps are done
    private static boolean loadStep(int step) {
        // Steps 0 to 10 and a few others do nothing but collect garbage and return false. Step 19
        // opens a stream that steps 20 to 76 read and step 79 closes, so steps must run in rising
        // order. Any exception is printed and the step still returns false, so loading goes on.
        System.gc();

        try {
            if (step == 11) {
                loadResource(4 + currentStage);
            } else if (step == 12) {
            } else if (step == 13) {
                loadMap(currentStage);
            } else if (step < 18) {
                loadSpriteSet(step - 14);
            } else if (step == 18) {
                loadSection(currentStage);
            } else if (step == 19) {
                openStream("/3");
                markUsedSprites();
            } else if (step < 72) {
                int index = step - 20;

                // Step 56 loads the shared sprites in place of sheet 36.
                if (index == 36) {
                    Actor.loadSharedSprites();
                } else if ((spriteUsed[index] == 1) || (gameMode == 2)) {
                    // Mode 2 loads only a fixed set of sheets; this early return skips the garbage
                    // collection at the end of the step.
                    if ((gameMode == 2) && (index != 0) && (index != 19) && (index != 15) && (index != 35)
                            && (index != 23) && (index != 40) && (index != 27) && (index != 6)) {
                        return false;
                    }

                    sprites2[index] = loadChunk(index);
                }
            } else if ((step == 72) || (step == 73)) {
            } else if (step == 74) {
                sprites2[3] = loadChunk(3);
                sprites2[48] = loadChunk(48);
            } else if (step == 75) {
                sprites2[25] = loadChunk(25);
            } else if (step == 76) {
                if (levelKinds[currentStage] == 4) {
                    sprites2[28] = loadChunk(28);
                    sprites2[28].buildImages(0, 0, -1, -1);
                    sprites2[28].releasePixelData();

                    // Sheet 22 must already have been loaded at step 42.
                    sprites2[22].buildImages(0, 0, -1, -1);
                    sprites2[22].releasePixelData();
                }
            } else if ((step == 77) || (step == 78)) {
            } else if (step == 79) {
                closeStream();
            } else if (step == 80) {
                openStream("/4");

                if (levelKinds[currentStage] != 4) {
                    // Kinds 2 and others use background 0, kind 3 uses background 1; stage 3 alone
                    // uses palette 1.
                    if (levelKinds[currentStage] == 2) {
                        backgroundIndex = 0;
                    } else if (levelKinds[currentStage] == 3) {
                        backgroundIndex = 1;
                    } else {
                        backgroundIndex = 0;
                    }

                    background = loadChunk(backgroundIndex);

                    if (background != null) {
                        int paletteIndex = (currentStage == 3) ? 1 : 0;

                        background.buildImages(paletteIndex, 0, -1, -1);
                        background.releasePixelData();
                        background.currentPalette = paletteIndex;
                    }
                }

                closeStream();
            } else if (step == 81) {
                if (sprites2[7] != null) {
                    sprites2[7].buildImages(0, 0, -1, -1);
                    sprites2[7].releasePixelData();
                }
            } else if (step == 82) {
            } else if (step == 83) {
                if (sprites2[27] != null) {
                    sprites2[27].buildImages(0, 0, -1, -1);
                    sprites2[27].releasePixelData();
                }
            } else if (step == 84) {
                if (levelKinds[currentStage] != 4) {
                }
            } else if (step == 85) {
                if (levelKinds[currentStage] == 4) {
                    setupBossLevel();
                }
            } else if (step == 86) {
                // Builds the actors as a fresh load, so every save slot gets its starting
                // snapshot.
                loadLevel(false);
            } else if (step > 86) {
                return true;
            }

            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Drops every sheet, actor and map layer that loadStep built and resets per-stage counters, so
     * the next stage starts from an empty state.
     */
    private static void unloadLevel() {
        Actor.releaseAll();
        clearActors();

        levelData = null;

        Actor.resetStatics();

        clearEffects();
        collectGarbage();
        releaseMap();

        flashFrames = 0;
        pendingCount = 0;
        Actor.focusActor = null;
        effectCount = 0;
        cameraFocus = null;
        cursor = 0;
        fontStyle = 0;
        cameraLockTicks = 0;
        Actor.inputLocked = false;
        activeTrigger = -1;

        currentKeys = 0;
        keyState = 0;
        gameTimer = 0;
        gameTicks = 0;

        Actor.tweenActive = false;
        Actor.tweenFromX = 0;
        Actor.tweenFromY = 0;
        Actor.tweenToX = 0;
        Actor.tweenToY = 0;

        if (background != null)
            background = null;

        releaseBackground();

        levelSheets[0] = null;
        levelSheets[1] = null;

        if (ghost != null) {
            ghost.sheet = null;
            ghost = null;
        }

        for (int i = 0; i < 52; i++) {
            if (sprites2[i] != null)
                sprites2[i] = null;
        }

        cameraVelX = 0;
        cameraVelY = 0;

        for (int i = 0; i < maxActors; i++) {
            if (drawList[i] != null) {
                drawList[i].sheet = null;
                drawList[i] = null;
            }
        }

        for (int i = 4; i < 13; i++)
            releaseResource(i);

        if (player != null)
            player.sheet = null;

        player = null;
        boss = null;

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++)
                sprites[i] = null;

            sprites = null;
        }

        Actor.bossParts = null;
        altActor = null;

        hudTop = 36;
        hudBottom = 24;

        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++)
                bullets[i] = null;

            bullets = null;
        }

        Actor.bossMode = false;

        stageTimer = 0;
        levelCounter = 0;
        animLock = 0;
        hudBar = null;
        Actor.targetIndex = -1;
        anchorObject = null;

        System.gc();
    }

    private static void startLevel(boolean fromSave) {
        if (!fromSave && (levelKinds[currentStage] != 4))
            fadeTimer = 2;

        Actor.bossMode = false;

        resetTimers();
        clearActors();
        loadLevel(fromSave);

        // Only a fresh start reloads the map; a start from save keeps pixelBuffer as it stands,
        // including any setTile changes.
        if (!fromSave) {
            releaseMap();
            System.gc();

            try {
                loadMap(currentStage);
            } catch (Exception ex) {
            }
        }

        if (fromSave) {
            setupPlayer(1);

            // Checkpoint layout: 2 x, 4 y, 6 heading, 8 mirrored when 1, 10 and 12 two stats, 14 a
            // third stat in thousands.
            if (readShortAt(Actor.saveData, 0) != 0) {
                player2.posX = readShortAt(Actor.saveData, 2);
                player2.posY = readShortAt(Actor.saveData, 4);
                player2.heading = readShortAt(Actor.saveData, 6);

                player2.updateBounds();
                player2.setState(0);

                player2.mirrored = readShortAt(Actor.saveData, 8) == 1;

                stats[0] = readShortAt(Actor.saveData, 10);
                stats[3] = readShortAt(Actor.saveData, 12);
                stats[2] = readShortAt(Actor.saveData, 14) * 1000;
            } else {
                resetPlayerPosition();
                player2.mirrored = false;
            }
        } else {
            resetPlayerPosition();
            // Clears the checkpoint flag so a later start from save uses the stage's start
            // position.
            writeShort(Actor.saveData, 0, (short) 0);
        }

        resetPlayerState();

        Actor.tweenActive = false;
        Actor.tweenFromX = 0;
        Actor.tweenFromY = 0;
        Actor.tweenToX = 0;
        Actor.tweenToY = 0;

        currentKeys = 0;
        keyState = 0;
        gameTimer = 0;
        gameTicks = 0;

        initCamera();
        initHudState();
        resetEnemies();
        resetFade();

        flashFrames = 0;
        pendingCount = 0;
        Actor.focusActor = null;
        effectCount = 0;
        cameraFocus = null;
        cursor = 0;
        fontStyle = 0;
        cameraLockTicks = 0;
        Actor.inputLocked = false;
        activeTrigger = -1;

        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++)
                sprites[i] = null;

            sprites = null;
        }

        Actor.bossParts = null;
        altActor = null;

        hudTop = 36;
        hudBottom = 24;

        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++)
                bullets[i] = null;

            bullets = null;
        }

        Actor.resetBoss();

        stageTimer = 0;
        levelCounter = 0;
        charge = 0;
        animLock = 0;
        hudBar = null;
        Actor.targetIndex = -1;
        anchorObject = null;

        // Runs after all resets so that state 8 begins with cleared keys and a rebuilt stage.
        setGameState(8);
        resetKeys();
    }

    static final void resetPlayerState() {
        if (gameMode == 2) {
            barMax = 88;
        } else {
            // Every three bonus points add 12 to the bar: bonusScore 7 gives 52 + 12 * 2 = 76 and
            // frameIndex 1; from bonusScore 21 the sum passes 127 and wraps negative in the byte
            // cast.
            barMax = (byte) (52 + 12 * (bonusScore / 3));
        }

        frameIndex = bonusScore % 3;

        player2.energyMax = barMax;

        barDrain = 0;
        barFill = 0;

        Actor.dashing = false;
        Actor.heldItem = null;
        Actor.comboCount = 0;
        Actor.comboTimer = 0;
        Actor.comboScore = 0;
        Actor.comboActive = false;
        Actor.invincible = false;
    }

    //Reads a tile layer; the following entry holds the map width and height
    private static byte[] readMapLayer(int entry) throws Exception {
        // Only the width and height from the last call are kept, in mapWidth and dataOffsetB.
        byte[] data = readEntry(entry);

        seekEntry(entry + 1);

        mapWidth = readNumber();
        dataOffsetB = readNumber();

        return data;
    }

    private static byte[] readFlipLayer(int entry) throws Exception {
        return readEntry(entry);
    }

    private static void loadMap(int stage) throws Exception {
        openStream(resourceNames[stage]);

        // Entries 1, 4 and 7 each overwrite the map size, so entry 8 sets the final width and
        // height.
        pixelBuffer = readMapLayer(1);

        streamChunksA[0] = readMapLayer(4);
        streamChunksB[0] = readFlipLayer(6);
        streamChunksA[1] = readMapLayer(7);
        streamChunksB[1] = readFlipLayer(9);

        // A width of 30 tiles gives 720 pixels; kind-4 stages fix the width at 288, twelve tiles.
        mapPixelWidth = mapWidth * 24;

        if (levelKinds[stage] == 4)
            mapPixelWidth = 288;

        mapPixelHeight = dataOffsetB * 24;

        closeStream();

        // Cells stored as -1 become 0 so that getTile never returns -1.
        for (int i = 0; i < pixelBuffer.length; i++) {
            if (pixelBuffer[i] == -1)
                pixelBuffer[i] = 0;
        }

        lastBank = -1;
    }

    private static void releaseMap() {
        streamChunksA[0] = null;
        streamChunksA[1] = null;
        streamChunksB[0] = null;
        streamChunksB[1] = null;
        pixelBuffer = null;
    }

    /**
     * Outside the map sideways or below it returns 20; above the top, kind-4 stages return 0 and
     * other stages return 20.
     */
    public static final int getTile(int x, int y) {
        if ((x >= 0) && (x < mapWidth)
                && (y < dataOffsetB)) {
            if (levelKinds[currentStage] == 4) {
                if (y < 0) return 0;
            } else {
                if (y < 0) return 20;
            }

            if (levelKinds[currentStage] == 4) {
                // Kind-4 stages repeat an 11 by 15 block through tileLookup: x 13, y 16 reads cell
                // [2][1].
                int col = x % 11;
                int row = y % 15;

                return pixelBuffer[tileLookup[col][row]];
            } else {
                return pixelBuffer[x + (y * mapWidth)];
            }
        }

        return 20;
    }

    /**
     * Writes out of range are ignored, and unlike getTile no kind-4 wrapping is applied.
     */
    public static final void setTile(int x, int y, int value) {
        if ((x < 0) || (y < 0) || (x >= mapWidth) || (y >= dataOffsetB))
            return;

        pixelBuffer[x + (y * mapWidth)] = (byte) value;
    }

    private static void loadSinTable() throws Exception {
        openStream("/16");
        // Reads 256 unsigned ints from entry 0 into the table that sin and asin share.
        seekEntry(0);

        palette = new int[256];
        for (int i = 0; i < 256; i++)
            palette[i] = readUnsignedInt();

        closeStream();
    }

    public static final int sin(int angle) {

        // Adds 360 until the angle is not negative, so -30 becomes 330.
        for (; angle < 0; angle += 360) ;
        // Scales degrees to the 256-entry table: 90 maps to index 64 and 330 maps to 234.
        return palette[(angle % 360) * 256 / 360];
    }

    public static final int asin(int value) {
        // Inputs outside 0 to 256 return -1, as does a value no table pair brackets.
        if ((value > 256) || (value < 0)) return -1;

        // Scans the first quarter of the table (indices 0 to 64) for the first pair with
        // palette[k] >= value >= palette[k + 1], and turns k into degrees; k 31 gives 32 * 90 / 64
        // = 45.
        for (int k = 0; k < 64; k++)
            if ((palette[k] >= value) && (palette[k + 1] <= value))
                return (k + 1) * 90 / 64;

        return -1;
    }

}
