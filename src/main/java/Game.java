/*
 * A full-screen MIDP Canvas runs its own frame loop. run() asks for a repaint, waits until paint()
 * sets frameDrawn, then pads the frame to at least 66 ms. paint() dispatches on gameState, the current
 * state number, to one screen or update method, then updates input and music. changeState() is
 * where states switch: it starts or stops music, resets input and records the previous state in
 * previousState. hideNotify() and showNotify() pause and resume through suspended and remember the
 * track to restart. updateCamera() picks a target view from the player's state and any focus
 * actor, eases the view toward it, then clamps, shakes and publishes it in cameraBounds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static: Actor reads and writes it, and this class reads Actor's statics in
 * turn.
 */
final class Game extends Canvas implements Runnable, PlayerListener {

    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;
    static SpriteSheet uiSprite = null;
    static SpriteSheet currentPage = null;
    static SpriteSheet recolorSprite, fadeSprite;
    /**
     * Slot l is the sheet drawTile uses for tile layer l; loadSpriteSet fills and prepares both.
     */
    private static SpriteSheet[] levelSheets = new SpriteSheet[2]; //Level graphic sheets
    /**
     * Allocated with 52 entries in createSprites; entry 0 and entry 22 hold the two characters
     * shown in the level intro.
     */
    public static SpriteSheet[] spriteSheets;

    private static Image backgroundImage;
    private static Image titleImage;
    private static Random random;
    /**
     * Every drawing method here paints through this one field, so it must hold a Graphics before
     * any screen method runs.
     */
    private static Graphics graphics;
    /**
     * In state 8, input is cleared on every frame while this is above zero, and it drops by one
     * per frame. showNotify() only opens state 14 once it has reached zero.
     *
     * Reset to 2 each time a level starts from updateLevelLoading.
     *
     * restartLevel sets this back to 2 on a fresh start of any stage whose kind is not 4.
     */
    static int inputDelay = 2;
    /**
     * Set at the end of every paint(), even after an exception. run() polls it to know that the
     * requested frame has been drawn.
     */
    public static boolean frameDrawn;
    public static int frameCount = 0;
    /**
     * The state number that paint() switches on. The run loop stops at 11, and changeState()
     * assigns it only after its side effects.
     */
    public static int gameState;
    /**
     * Holds the state before the current one, as stored by changeState(). It is -1 until the first
     * change.
     */
    public static int previousState;
    /**
     * Counts frames since the last state change. Its parity also alternates the sign of a shake
     * that does not fade.
     */
    public static int stateFrames;
    public static long startTime;
    public static long frameDuration;
    /**
     * True between hideNotify() and showNotify(). While it is set the run loop requests no frames.
     */
    public static boolean suspended;
    /**
     * scrollX and scrollY are the top-left corner of the 240 by 320 view actually shown.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * The horizontal target for scrollX; cameraTargetY holds the vertical target for scrollY.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * These are the per-frame steps added to scrollX and scrollY. They are zeroed whenever a clamp
     * stops the view.
     */
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * A one-shot override for the horizontal target, used and cleared by the next updateCamera().
     */
    public static int forcedTargetX;
    /**
     * A one-shot override for the vertical target. A nonzero value also starts followDelay when
     * the player is not moving vertically.
     */
    public static int forcedTargetY;
    /**
     * When positive, viewLimitLeft, viewLimitRight, viewLimitTop and viewLimitBottom act as left, right, top and
     * bottom limits for the view. A value of zero means no limit.
     */
    public static int viewLimitLeft;
    public static int viewLimitRight;
    public static int viewLimitTop;
    public static int viewLimitBottom;
    /**
     * The current maximum horizontal step. It grows by one per frame toward its limit while
     * player.fixedX keeps changing.
     */
    public static int cameraLag;
    /**
     * Holds player.fixedX from the previous updateCamera() call, to detect a change.
     */
    public static int lastFixedX;
    /**
     * Falls by depthSpeed on each updateCamera() call while finishTimer is 0. For example, a
     * hero depth of 10 gives 10<<8 = 2560, which becomes 512 after one call.
     */
    public static int viewDepth;
    /**
     * depthSpeed starts at -2048, which drawParticles turns into a speed of exactly 32.
     */
    public static int depthSpeed = -2048;
    public static int viewFocusX;
    public static int viewFocusY;
    public static boolean cameraScripted;
    public static int[] cameraBounds = new int[4];
    /**
     * Bit flags for updateCamera(). cameraJump makes the view jump instead of easing, and
     * cameraKeepEasing keeps horizontal easing on while the player stands still.
     */
    public static int cameraEase = 1, cameraJump = 2, cameraKeepEasing = 4;
    public static boolean cameraSnap = false;
    public static Actor player;
    /**
     * While positive, the vertical step limit drops from 28 to 7, and it counts down once per
     * updateCamera() call.
     */
    public static int followDelay;
    public static Actor cameraFocus;

    /**
     * Undo stack for setTileWithUndo, filled in pairs: the old map byte, then its index. undoTop
     * points at the last filled slot and is -1 when the stack is empty, so 500 slots hold 250
     * edits.
     */
    static int[] undoStack = new int[500];
    /**
     * loadMap sets this back to -1 each time a map is read.
     */
    static int undoTop = -1;
    /**
     * The shake amplitude in pixels. When shakePersistent is set it stays constant, otherwise it shrinks by
     * one per frame.
     */
    static int shakeAmount;
    static boolean shakePersistent;

    private static boolean confirmOpen;
    private static Image introImage;
    private static SpriteSheet loadedBank;
    private static int scorePage = 0;
    static int helpTopic = 0;
    /**
     * Indexed by currentStage, so stages 0 to 8 exist. Kind 4 confines actors to a band and
     * changes several camera rules.
     *
     * Indexed by currentStage, so it has nine entries; a value of 4 selects the alternate stage
     * paths throughout the class.
     *
     * Indexed by currentStage, so only stages 0 to 8 are valid; kind 4 switches the intro to
     * spriteSheets[22], skips measuring the parallax sheet in updateLevelLoading, hides the stats counter in the
     * HUD and picks jumpFrames[0] in drawPowerBar.
     *
     * Indexed by currentStage; kind 4 enables particles and changes how the intro exits.
     *
     * Indexed by currentStage, nine entries to match resourceNames; kind 4 skips the layer sheets,
     * fixes the map width at 288, wraps getTile lookups and enables drawDepthGauge and
     * setupDepthStage.
     */
    static final int[] levelKinds = {
        0, 0, 4, 0, 2, 4, 2, 3, 3
    };

    public static int currentStage;
    public static int levelListSize;
    public static boolean inCutscene;
    public static boolean isFinished;
    public static byte flashFrames;
    public static int cameraShift;
    public static boolean actorNearPlayer;
    public static boolean debugKeys;
    public static int introOverlay;
    public static int finishTimer;
    private static Image cachedImage;

    public static Actor[] platforms;
    public static int backdropPart1X = 36;
    public static int backdropPart2X = 24;

    /**
     * stats[2] accumulates milliseconds spent in state 8 while inCutscene is false.
     *
     * Slot 2 is read as elapsed milliseconds, since callers divide it by 1000. Slots 0 and 3 feed
     * the kill and collected counts on the results screen, and slot 1 feeds the item count.
     */
    public static int[] stats = new int[5];

    /**
     * These score tables are all indexed by difficulty, so difficulty must stay in 0..2.
     */
    private static final int[] baseScores = {
        200, 300, 500
    };
    private static final int[] pointsEach = {
        50, 100, 150
    };
    private static final int[] bonusTierA = {
        150, 200, 300
    };
    private static final int[] bonusTierB = {
        100, 150, 200
    };
    private static final int[] bonusTierC = {
        50, 100, 150
    };
    /**
     * Intro animation state: animSeq of -1 means no sequence is running, so the next intro frame
     * picks one and restarts animFrame and animFrameTicks at 0.
     */
    static int animSeq = -1;
    static int animFrame = 0;
    static int animFrameTicks = 0;
    /**
     * Pixel offset by which the intro text has scrolled up; it grows by one per frame and wraps to
     * 0 after the whole text has passed.
     */
    static int introScroll = 0;
    public static int difficulty = 0;
    /**
     * Row of menuItems that is currently shown and navigated.
     */
    private static int currentSection = 0;
    public static int menuCursor;
    /**
     * One row per currentSection and one entry per menuCursor position. updatePauseMenu uses a
     * row's length as the number of items it can navigate, and drawDialogBox checks the entry
     * under the cursor for 13 or 80 to pick its text.
     */
    // Menu item ids shown in each menu section
    /**
     * One row per menu, indexed by the menu number that drawMenu and handleNavigation (via
     * currentSection) receive; each value is an index into string bank 0 used as the item label.
     * Value 28 is dropped or relabelled depending on Dialog, and 24 and 87 get an on/off suffix.
     */
    private static int[][] menuItems = {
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
    /**
     * Title string index in bank 0 for each menu, or -1 to draw the menu without a title line.
     */
    private static int[] menuTitles = {
        0, -1, 3, 0, 79, 4, 4, 6, 34
    };
    /**
     * Three parallel arrays form a stack of at most 8 saved menu states; menuStackTop is the index of
     * the top entry and -1 means empty, so a ninth push or a pop on an empty stack goes out of the
     * array bounds.
     */
    private static int[] menuStackStates = new int[8];
    private static int[] menuStackSections = new int[8];
    private static int[] menuStackCursors = new int[8];
    private static int menuStackTop = -1;
    static boolean stageSelect = false;
    static int gameMode = 0;
    static boolean tipsEnabled = true;
    /**
     * Holds the gameMode 1 time limit in seconds for each stage, which is compared against
     * stats[2] / 1000.
     *
     * Per-level second counts that drawMenu shows through formatTime in gameMode 1, indexed by
     * menuCursor.
     */
    static final int[] timeLimits = {
        210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510
    };
    public static int curtainTarget;
    public static int curtainHeight;
    public static Actor hudPortrait;
    public static Actor switchIcon;
    public static Actor hudMarker;
    public static Actor depthHudIcon;
    /**
     * Maximum of the player's main bar in health units; it starts at 52 and grows by 12 each time
     * updatePointer finishes an upgrade.
     *
     * Default for a plain stage; resetPlayerState recomputes it from upgradeCount or the game mode.
     */
    public static byte barMax = 52;
    /**
     * Units of the bar still to be animated after barMax grows; drawHudBars lowers it by one per
     * frame until it reaches 0.
     */
    public static int barRefill;
    public static int barFill;
    public static int bossFight;
    public static int switchTicks;
    public static int switchLabelX;
    public static Actor upgradePointer;
    public static int upgradePieces;
    public static Actor gaugeIcon;
    public static Actor anchorIcon;
    public static int gaugeHeight;
    public static int hudStep;
    //Two sheet indices (and an unused slot) per stage
    static byte[] layerSheetIds = {
        2, 3, -1, 2, 3, -1, -1, -1, -1, 2, 3, -1, 0, 1, -1, -1, -1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1
    };
    /**
     * Palette index per stage and layer, read at currentStage * 3 + layer just like the sheet
     * indices.
     */
    static byte[] layerPalettes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0
    };
    private static int[][] tileLookup;
    public static Actor hero;
    public static Actor altActor;
    public static Actor anchorObject;
    public static Actor partnerActor;
    /**
     * This one count sizes actors, drawList, freeSlots and actorSlotFlags alike. saveBuffer
     * takes 14 bytes per slot, 8400 in all.
     */
    public static int maxActors = 600;
    /**
     * drawGameFrame scans this array only up to actorCount and skips null slots.
     *
     * Slots are never compacted: removeActor nulls an entry and pushes its index onto
     * freeSlots, so loops over actorCount must skip null entries.
     */
    public static Actor[] actors = new Actor[maxActors];
    public static int actorCount;
    public static int engagedFoes;
    /**
     * Rebuilt on every frame: drawGameFrame sets drawCount to 0 and then refills the list through
     * insertActor.
     */
    public static Actor[] drawList = new Actor[maxActors];
    public static int drawCount;
    /**
     * Used as a stack of freed indices into actors, with freeCount as its height; addActor pops
     * from it before it appends.
     */
    public static int[] freeSlots = new int[maxActors];
    public static int freeCount = 0;
    public static int maxScriptActors = 10;
    public static Actor[] scriptActors = new Actor[maxScriptActors];
    public static int scriptActorCount;
    /**
     * Holds one 14-byte record per save slot, the slot being the actor's saveSlot value.
     */
    public static byte[] saveBuffer = new byte[maxActors * 14];
    /**
     * A slot set to -99 belongs to a removed actor; spawnActors clears all slots on a fresh load.
     */
    public static byte[] actorSlotFlags = new byte[maxActors];
    public static Actor[] obstacles;
    private static byte[] levelData;
    private static byte parallaxChunk;
    static SpriteSheet parallaxSheet;
    /**
     * Per-stage resource, indexed by stage number in loadStageData and loadMap.
     */
    private static String[] resourceNames = {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"
    };
    /**
     * One flag per entry of spriteSheets, set by markUsedSprites and read by loadStep steps 20 to 71.
     */
    private static int[] usedSheets = new int[52];
    public static int upgradeCount = 0;
    public static int stageUpgrades = 0;
    /**
     * Map width and height in tiles; readMapLayer overwrites both on every call, so the last layer
     * it reads sets them.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static int levelPixelWidth;
    private static int levelHeight;
    /**
     * Per tile layer: A holds one image index per tile, with 0xFF meaning empty, and B packs two
     * flip bits per tile.
     */
    private static byte[][] tileLayers = new byte[2][];
    private static byte[][] flipLayers = new byte[2][];
    /**
     * Tile values that getTile and setTile read and write, one byte per map cell.
     */
    private static byte[] tileMap;
    private static int parallaxWidth;
    /**
     * The 256-entry table that sin and asin read; loadSinTable must run first.
     */
    static int[] trigTable;
    /**
     * There are 13 text groups. changeState() rewrites entry [1][0] in place.
     *
     * Thirteen banks, each null until loadStrings fills it; getString on an unfilled bank throws
     * NullPointerException.
     */
    private static String[][] textTable = new String[13][];
    static String languageCode;
    /**
     * Separator codes compared inside formatNumber: space, comma or period.
     */
    static int separatorSpace = 0;
    static int separatorComma = 1;
    static int separatorPeriod = 2;
    /**
     * Name of the archive last opened. closeStream keeps it, so a repeat openStream with the same
     * name returns early and seekEntry reopens lazily.
     */
    private static String archiveName;
    private static InputStream dataStream;
    /**
     * Bytes consumed since the current file was opened, which makes it an absolute offset that
     * skipTo compares with dataIndex values.
     */
    private static int dataPosition;
    /**
     * Total entry count across all blocks; it bounds the last block's size.
     */
    private static short entryTotal;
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
    private static byte[] skipBuffer;

    /**
     * Current x of the scrolling Dialog item text; drawMenu lowers it by one per draw and resets
     * it to 240 once it goes below zero.
     */
    static int itemScrollX = 240;
    public static boolean allCleared = false;
    /**
     * One byte array per event of each script: the event's raw bytes followed by two bytes
     * recording where its steps begin.
     */
    public static byte[][][] levelScripts;
    public static short[] scriptIds;
    /**
     * Per-script tick counter: -1 idle, -2 finished, 0 and up running.
     */
    public static short[] scriptTicks;
    /**
     * Per-script, per-event offset of the next step within that event's bytes; an event is
     * finished once this reaches its two trailing bytes.
     */
    public static int[][] scriptOffsets;
    public static boolean scriptsDisabled;
    public static boolean skippingScripts;
    /**
     * Index of the script to start when the current one ends: -1 none, -2 after startScript
     * started a different script.
     */
    public static int nextScript;
    public static int lastDirection;

    // extra argument bytes of the opcodes 100 and up
    static final int[] commandSizes = {6, 2, 2, 0, 2, 6, 2, 2};
    /**
     * changeState() reads the byte at 3 and uses it as an offset from 9 to choose the start menu
     * section.
     *
     * Save image; the offsets used here are byte 2 for the tipsEnabled flag, byte 3 for the last
     * difficulty, bytes 4 and 5 for unlocking difficulties 1 and 2, 6, 9 and 12 plus difficulty for
     * per-difficulty values, 15 + difficulty*9 + level for per-level bytes, 159 + difficulty*18 +
     * level*2 for per-level shorts and 114 + level for mode 1 unlocks.
     *
     * Little-endian buffer read by drawMenu at offsets 4 + item, 6 + difficulty, 114 + level, 123 +
     * 2 * level, 141 + 2 * level and 159 + 18 * difficulty + 2 * level.
     *
     * upgradeCount is read at 12 + difficulty and stageUpgrades at 15 + 9 * difficulty + currentStage,
     * so each difficulty value owns a row of nine stage bytes.
     */
    static byte[] saveData = new byte[512];
    static int pressedKeys;
    static int pendingPresses;
    static int downKeys;
    /**
     * Keys held during the current frame, including ones pressed and released within it; reset to
     * downKeys at each latch.
     */
    static int heldKeys;
    static int holdFrames;
    static int blockY;
    static int releasedKeys;
    static int pendingReleases;
    static int idleFrames;

    /**
     * The last four tapped masks, oldest first; null before the first matchKeySequence call and
     * after a match.
     */
    static int[] cheatBuffer;
    static final int[][] cheatCodes = {
        {
            2, 1, 1, 64
        },
        {
            128, 16, 1, 512
        },
        {
            64, 128, 8, 2048
        }
    };

    private static int textScrollY;
    /**
     * One slot per clip; loadSoundBank fills all 37 and createSoundPlayer indexes it directly, so ids
     * must stay below 37.
     */
    public static byte[][] soundData = new byte[37][];
    public static Player currentPlayer;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    public static int currentTrack = -1;
    public static int queuedTrack = -1;
    public static int trackPlaysLeft = -1;

    public static boolean stopBeforePlay = false;
    public static boolean musicPending = false;
    /**
     * The track to restart after showNotify(), or -1 for none. It is preserved across
     * changeState() calls that stop music.
     */
    public static int resumeSoundId = -1;
    public static int lastEffectId = -1;
    public static int interruptedTrack = -1;
    public static int resumeDelay = -1;
    public static long lastSoundTime;
    private static Actor dialog;
    public static int dialogType;
    public static int dialogIndex;
    public static int dialogCount;
    public static String[] dialogTexts = new String[15];
    public static int[] dialogPositions = new int[15];
    private static int[] dialogBuffer = new int[2400];
    static int dialogCounter;
    static int revealedChars;
    static int buttonMask = 0;
    public static boolean highlightOpen;
    // state of the LZMA range decoder used for compressed resources
    static byte[] inputBuffer;
    static int inputLength;
    /**
     * Kept in longs so the unsigned 32-bit range and code never turn negative.
     */
    static long rangeValue;
    static long codeValue;
    static byte[] outputBuffer;
    static int inputPos;
    /**
     * Adaptive 11-bit probabilities that the next bit is 0, where 0x800 would mean certainty.
     */
    private static short[] probs;
    public static boolean fadeActive;
    public static int fadeTimer;
    public static int overlayColor;
    // one 240 x 24 strip of ARGB pixels, drawn repeatedly down the target area
    static int[] frameBuffer = new int[240 * 24];
    static int[] particleAngles;
    static int[] particleSizes;

    /**
     * The random generator is seeded from the clock. State 0 makes the first paint() run
     * createSprites(), and previousState starts at -1 to mean that there is no previous state.
     */
    Game() {
        setFullScreenMode(true);
        suspended = false;
        random = new Random(System.currentTimeMillis());
        gameState = 0;
        previousState = -1;
        stateFrames = 0;
        frameCount = 0;
    }

    @Override
    protected final void hideNotify() {
    	// A second hide notice without a show in between is ignored, so the saved track is not
    	// lost.
    	if (suspended) {
    		return;
    	}
        suspended = true;
        resumeSoundId = -1;
        // The track is read before stopAllMusic() and written back afterward, so resumeSoundId
        // ends up holding the track that was playing.
        int playingTrack = currentTrack;
        stopAllMusic();
        resumeSoundId = playingTrack;
    }

    @Override
    protected final void showNotify() {
    	if (!suspended) {
    		return;
    	}
        // In states 1, 9, 15 and 26 the frame counter is kept, so their timing continues. All
        // other states restart it.
        if (gameState != 1 && gameState != 9 && gameState != 15 && gameState != 26) {
            stateFrames = 0;
        }
        // During play, once the fade is over and nothing is locked, returning opens state 14. The
        // saved track is preserved across changeState(), which stops music.
        if (gameState == 8 && (!isScriptRunning() || !inCutscene) && inputDelay == 0 && introOverlay != 1 && finishTimer < 1) {
            menuCursor = 0;
            int savedTrack = resumeSoundId;
            changeState(14);
            resumeSoundId = savedTrack;
        } else if (isScriptRunning() && inCutscene) {
            queueStageMusic();
        }
        // Timing restarts and suspended is cleared, so the run loop resumes requesting frames.
        startTime = System.currentTimeMillis();
        suspended = false;
        // Only track 0 is restarted directly. Other saved tracks wait for the return from state 14
        // to state 8 in changeState().
        if (resumeSoundId == 0) {
            requestTrack(0, 1);
            resumeSoundId = -1;
        }
        resetInputState();
    }

    @Override
    public final void paint(Graphics g) {
        // The Graphics object is shared with Actor only while paint() runs. The catch keeps a
        // failing handler from stopping the loop, and frameDrawn is set after the try, so run() never
        // waits forever.
        try {
            graphics = g;
            Actor.graphics = g;
            stateFrames++;
            frameCount++;
            // States 3, 10, 11, 16, 19, 22 and 25 draw nothing here, though input and music still
            // update.
            switch (gameState) {
                case 0:
                    createSprites();
                    break;
                case 1:
                    drawLogoAndLoad();
                    break;
                case 2:
                    drawMainMenu();
                    break;
                case 4:
                    drawScoreScreen();
                    break;
                case 5:
                    drawHelpPages();
                    break;
                case 6:
                case 20:
                    drawAboutScreen();
                    break;
                case 7:
                    updateMoreGames();
                    break;
                case 8:
                    // Input is cleared before runFrame() and the counter drops afterward. With the
                    // initial value 2, the first two frames of play ignore keys.
                    if (inputDelay > 0) {
                        resetInputState();
                    }
                    runFrame();
                    if (inputDelay > 0) {
                        inputDelay--;
                    }
                    break;
                case 9:
                    updateLevelLoading();
                    break;
                case 12:
                case 13:
                    drawGameOverScreen();
                    break;
                case 14:
                    updatePauseMenu();
                    break;
                case 15:
                    drawResults();
                    break;
                case 17:
                    renderScene();
                    updatePointer();
                    break;
                case 18:
                    drawTitleScreen();
                    break;
                case 21:
                    updateDialog();
                    break;
                case 23:
                    drawSoundQuestion();
                    break;
                case 24:
                    drawAboutScreen();
                    break;
                case 26:
                    drawIntroTexts();
                    break;
                case 27:
                    drawMoreGamesPrompt();
                    break;
            }
            graphics = null;
            // Input and music are advanced after drawing, once per frame, whichever state ran.
            updateInputState();
            updateMusic();
        } catch (Exception ex) {
        }
        frameDrawn = true;
    }

    public static final void queueStageMusic() {
        // When bossFight is positive, track 7 replaces the stage track. Otherwise stages 1 and 7 use 3,
        // stages 2 and 5 use 2, and any other stage uses 1.
        if (bossFight > 0) {
            queueMusic(7);
            return;
        }
        switch (currentStage) {
            case 0:
            case 3:
            case 4:
            case 6:
            default:
                queueMusic(1);
                break;
            case 1:
            case 7:
                queueMusic(3);
                break;
            case 2:
            case 5:
                queueMusic(2);
                break;
        }
    }

    public static final void changeState(int newState) {
        if (newState == 21) {
            buttonMask = 0;
        }
        // Only the first matching branch of this chain runs, so each change triggers at most one
        // of these music or redirect actions.
        if (newState == 9) {
            introScroll = 0x60;
            stopAllMusic();
        } else if (newState == 12 || newState == 13) {
            stopAllMusic();
            requestTrack(5, 1);
        } else if (newState == 15) {
            stopAllMusic();
            requestTrack(6, 1);
        } else if ((newState == 8 || newState == 21) && gameState == 9) {
            queueStageMusic();
        } else if (newState == 8 && previousState == 17) {
            newState = 17;
        }
        if (newState == 6 || newState == 20) {
            textScrollY = 280;
        }
        if (newState == 6) {
            // put the running version into the "X.X.X" placeholder of the text
            String versionText = getString(1, 0);
            String version = GloftPOPZ.instance.getAppProperty("MIDlet-Version");
            int index;
            if ((index = versionText.indexOf("X.X.X")) != -1) {
                // index + 5 skips the five-character placeholder, and a space goes before the
                // version. When the placeholder is absent, the text is left as it is.
                textTable[1][0] = new StringBuffer().append(versionText.substring(0, index)).append(" ").append(version).append(versionText.substring(index + 5)).toString();
            }
        }
        if (newState == 2) {
            // For example, a value of 2 at byte 3 makes it read byte 11. A value from 1 to 8 there
            // opens section 3, and 0 or anything else opens section 0.
            if (readByteAt(saveData, 9 + readByteAt(saveData, 3)) != 0 && readByteAt(saveData, 9 + readByteAt(saveData, 3)) < 9) {
                currentSection = 3;
            } else {
                currentSection = 0;
            }
            menuCursor = 0;
            // Menu music restarts unless the change comes from one of these states, so moving
            // between those screens keeps the same track playing.
            switch (gameState) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;
                default:
                    stopAllMusic();
                    requestTrack(0, 1);
                    break;
            }
        }
        if (newState == 14 || newState == 7) {
            stopAllMusic();
        }
        if (newState == 14) {
            currentSection = 1;
        }
        // Entering state 9 clears the stats and drops both background images before the level
        // loads.
        if (newState == 9) {
            resetStats();
            titleImage = null;
            backgroundImage = null;
        }
        isFinished = false;
        // isFinished is true only for states 21, 13, 12, 17 and 16.
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
            isFinished = true;
        }
        // This is the second half of showNotify(): coming back from state 14 into play restarts
        // the stage track and clears the saved id.
        if (newState == 8 && resumeSoundId >= 0 && gameState == 14) {
            queueStageMusic();
            resumeSoundId = -1;
        }
        // Input survives only when leaving state 21 while buttonMask is still held.
        if (gameState != 21 || !isHeld(buttonMask)) {
            resetInputState();
        }
        stateFrames = 0;
        // The old state is stored before gameState is overwritten. The new state takes effect on
        // the next paint().
        previousState = gameState;
        gameState = newState;
    }

    public final void run() {
        setFullScreenMode(true);
        while (gameState != 11) {
            if (!suspended) {
                startTime = System.currentTimeMillis();
                frameDrawn = false;
                // repaint() only queues a paint, so the thread polls every 10 ms until paint()
                // reports that it finished.
                repaint();
                while (!frameDrawn) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }
                frameDuration = System.currentTimeMillis() - startTime;
                // Each frame is padded to 66 ms: a 20 ms paint yields for about 46 ms more, which
                // gives roughly 15 frames a second. A reading of 0 skips padding.
                while (frameDuration > 0L && frameDuration < 66L) {
                    Thread.yield();
                    frameDuration = System.currentTimeMillis() - startTime;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // Frame time goes into stats[2] only during play outside a cutscene, and only when under
                // one second, so a long stall is not counted.
                if (gameState == 8 && !inCutscene && currentTimeMillis > startTime && currentTimeMillis - startTime < 1000L) {
                    stats[2] += currentTimeMillis - startTime;
                }
            }
        }
        // The loop ends only when the state becomes 11, and then the MIDlet is destroyed.
        GloftPOPZ.instance.destroyApp(true);
    }

    /**
     * Called once from GloftPOPZ.destroyApp: stops the sound and, once the save has been read in
     * state 1, writes it back to the record store.
     */
    static final void shutdown(boolean save) {
        stopAllMusic();
        if (save && gameState > 1) {
            syncSave(true);
        }
    }

    private static void setClipRect(int clipX, int clipY, int width, int height) {
        graphics.setClip(clipX, clipY, width, height);
    }

    private static void initLevel() {
        // Kind 4 levels confine actors to a band 240 wide centred on the level. For a 960-wide
        // level that is x 360 to 600, with y 210 to 300.
        if (levelKinds[currentStage] == 4) {
            Actor.boundsEnabled = true;
            Actor.minPosX = levelPixelWidth / 2 - 120;
            Actor.maxPosX = levelPixelWidth / 2 + 120;
            Actor.minPosY = 210;
            Actor.maxPosY = 300;
            viewDepth = hero.depth << 8;
        }
        scrollY = 0;
        scrollX = 0;
        cameraTargetY = 0;
        cameraTargetX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraScripted = false;
        cameraLag = 0;
        // All targets and steps are zeroed first. Passing cameraJump then makes updateCamera()
        // place the view at once instead of easing from the old position.
        updateCamera(cameraJump);
    }

    // moves the view towards the target position worked out for the followed actor
    public static final void updateCamera(int flags) {
        // This is evaluated before anything else because a found anchor fixes the vertical target
        // later in the call.
        boolean anchorFound = Actor.findAnchor();
        int maxStepX, maxStepY;
        if (finishTimer == 0) {
            viewDepth += depthSpeed;
        }
        // A jump also clears the focus actor and both one-shot overrides, so none carries over
        // from before.
        if ((flags & cameraJump) != 0) {
            hero.updateBoxes();
            cameraFocus = null;
            forcedTargetY = 0;
            forcedTargetX = 0;
        }
        if (Actor.altControlled) {
            player = altActor;
        } else {
            player = hero;
        }
        // The default step limit is 28 pixels per frame on both axes. Specific cases below lower
        // it.
        maxStepY = maxStepX = 28;
        // While cameraScripted is set, no target is computed and the view only gets clamped, shaken
        // and published.
        if (!cameraScripted) {
            boolean haveTargetX = false, haveTargetY = false;
            // A true value keeps horizontal easing running even when the player stands still, for
            // the listed states, for a near chaser and for kind 37.
            boolean followWhenStill = (player == hero) && (player.state == 30 || player.state == 31 || player.state == 32 || (Actor.chaser != null && Actor.chaser.kind == Actor.BOSS && Actor.chaser.health > 0 && Actor.chaser.isVisible() && Actor.chaser.heroGap <= 180) || player.state == 52 || player.state == 53 || player.state == 54 || player.state == 37 || player.state == 38 || player.state == 128 || player.state == 175 || player.state == 98 || player.state == 99 || player.state == 100 || player.state == 185 || player.state == 183 || player.state == 101 || (player.state >= 56 && player.state <= 63) || player.state == 65 || player.kind == Actor.RIDER || (player.attached != null && player.attached.kind == 47)) || (player == altActor && (player.state == 9 || player.state == 19 || player.state == 20 || player.state == 22 || player.state == 23 || player.state == 24 || player.state == 25 || player.state == 33 || player.state == 34 || player.state == 35));
            // Focus mode 0 places the view so that the player sits where the focus actor's target
            // point lies, on both axes. In mode 2 an offset of exactly 1 locks an axis at its
            // current target, a larger offset sets it, and zero or less leaves it free.
            if (cameraFocus != null && cameraFocus.targetBounds != null) {
                switch (cameraFocus.cameraMode) {
                    case 0:
                        cameraTargetX = player.posX - ((cameraFocus.targetBounds[2]) - cameraFocus.posX);
                        cameraTargetY = player.posY - ((cameraFocus.targetBounds[3]) - cameraFocus.posY);
                        followWhenStill = true;
                        haveTargetY = true;
                        haveTargetX = true;
                        break;
                    case 2:
                        int dx = ((cameraFocus.targetBounds[2]) - cameraFocus.posX);
                        int dy = ((cameraFocus.targetBounds[3]) - cameraFocus.posY);
                        if (dx == 1) {
                            haveTargetX = true;
                        } else if (dx > 1) {
                            cameraTargetX = player.posX - dx;
                            haveTargetX = true;
                        }
                        if (dy == 1) {
                            haveTargetY = true;
                        } else if (dy > 1) {
                            cameraTargetY = player.posY - dy;
                            haveTargetY = true;
                        }
                        break;
                }
            }
            if (anchorFound) {
                haveTargetY = true;
            }
            if (forcedTargetX != 0) {
                cameraTargetX = forcedTargetX;
                forcedTargetX = 0;
            } else if (!haveTargetX) {
                if (partnerActor != null && partnerActor.mode2 == 1 && partnerActor.isVisible()) {
                    // Centres the view between the partner and the player by taking their midpoint
                    // minus half the 240 width.
                    cameraTargetX = (partnerActor.posX + player.posX) / 2 - 120;
                } else if (player == hero && (player.state == 30 || player.state == 31 || player.state == 32 || (player.state >= 56 && player.state <= 63) || (player.state >= 0x47 && player.state <= 0x4e) || (player.state >= 137 && player.state <= 140) || player.state == 142 || player.state == 133 || player.state == 134 || player.state == 65 || player.state == 37 || player.state == 38 || player.state == 128 || player.state == 175 || player.kind == Actor.RIDER)) {
                    cameraTargetX = player.posX - 120;
                } else if (player.attached != null && player.attached.kind == 47) {
                    // Shifts the view 24 pixels toward the side the player faces.
                    cameraTargetX = player.posX - 120 + (player.facingLeft ? -24 : 24);
                } else if (Actor.chaser != null && Actor.chaser.kind == Actor.BOSS && Actor.chaser.health > 0 && Actor.chaser.isVisible() && Actor.chaser.heroGap <= 180) {
                    // Centres the view between the player and the chaser and halves the step limit
                    // to 14.
                    cameraTargetX = (player.posX + Actor.chaser.posX - 240) / 2;
                    maxStepX = 14;
                } else if (altActor != null && (altActor.state == 15 || altActor.state == 9 || altActor.state == 14 || altActor.state == 13 || altActor.state == 21 || altActor.state == 27)) {
                    cameraTargetX = (player.posX + altActor.posX - 240) / 2;
                } else {
                    // A player facing left sits 180 pixels from the left edge, and otherwise at
                    // 60, so more of the level shows ahead.
                    cameraTargetX = (player.facingLeft) ? player.posX - 180 : player.posX - 60;
                }
            }
            if (forcedTargetY != 0) {
                cameraTargetY = forcedTargetY;
                forcedTargetY = 0;
                // After a forced vertical target, a player with no vertical speed gets ten frames
                // of slow vertical easing.
                if ((player == hero) && (player.velY == 0)) {
                    followDelay = 10;
                }
            } else if (!haveTargetY) {
                if (levelKinds[currentStage] != 4 && !player.grounded && (!isScriptRunning() || !inCutscene)) {
                    player.updateGroundFlag();
                }
                if (player.state == 52) {
                    // 160 is half the view height, so this centres the player vertically. The 213
                    // and 230 offsets below place the player lower in the view.
                    cameraTargetY = player.posY - 160;
                } else if (player.state == 112 || player.state == 113 || player.state == 12 || (player.state >= 7 && player.state <= 11) || (player.attached != null && player.attached.kind == 47)) {
                    cameraTargetY = player.posY - 213;
                } else if (altActor != null && (altActor.state == 15 || altActor.state == 9 || altActor.state == 14 || altActor.state == 13 || altActor.state == 21 || altActor.state == 27)) {
                    cameraTargetY = (player.posY + altActor.posY - 320) / 2;
                } else if ((player.state >= 0x47 && player.state <= 0x4e) || (player.state >= 137 && player.state <= 140) || player.state == 142 || player.state == 133 || player.state == 134) {
                    cameraTargetY = player.posY - 160;
                } else if ((player == altActor) && (player.state == 42)) {
                    cameraTargetY = player.posY - 160;
                } else if ((player == hero) && (player.state == 0xa4 || player.state == 165)) {
                    // Keeps the player's hit box at least 96 pixels from the top and bottom edges.
                    if (player.hitBounds[1] < cameraTargetY + 96) {
                        cameraTargetY = player.hitBounds[1] - 96;
                    } else if (player.hitBounds[3] > cameraTargetY + 320 - 96) {
                        cameraTargetY = player.hitBounds[3] + 96 - 320;
                    }
                } else if (levelKinds[currentStage] != 4 && (player.grounded || (flags & cameraJump) != 0)) {
                    cameraTargetY = player.posY - 230;
                }
                if (player != altActor || player.state != 42) {
                    // Applies a general 48-pixel margin. For example, a box top of 100 against a
                    // target of 80 fails 100 < 128, so the target becomes 52.
                    if (player.hitBounds[1] < cameraTargetY + 48) {
                        cameraTargetY = player.hitBounds[1] - 48;
                    } else if (player.hitBounds[3] > cameraTargetY + 320 - 48) {
                        cameraTargetY = player.hitBounds[3] + 48 - 320;
                    }
                }
            }
            // Focus mode 1 clamps the target so the 240 by 320 view stays inside the focus actor's
            // bounds.
            if (cameraFocus != null && cameraFocus.bounds != null && cameraFocus.cameraMode == 1) {
                int left = cameraFocus.bounds[0];
                int top = cameraFocus.bounds[1];
                int right = cameraFocus.bounds[2];
                int bottom = cameraFocus.bounds[3];
                if (cameraTargetX < left) {
                    cameraTargetX = left;
                } else if (cameraTargetX + 240 > right) {
                    cameraTargetX = right - 240;
                }
                if (cameraTargetY < top) {
                    cameraTargetY = top;
                } else if (cameraTargetY + 320 > bottom) {
                    cameraTargetY = bottom - 320;
                }
            }
            if (cameraSnap && lastFixedX != player.fixedX && (player.fixedX < scrollX || player.fixedX > scrollX + 240)) {
                cameraSnap = false;
            }
            // Snapping uses the full limit at once. A changed fixedX grows the limit by one per
            // frame, and an unchanged one halves it, which gives 14 by default.
            if (cameraSnap) {
                cameraLag = maxStepX;
            } else if (lastFixedX != player.fixedX) {
                if (cameraLag < maxStepX) {
                    cameraLag++;
                }
            } else {
                cameraLag = maxStepX / 2;
            }
            if (hero.state == 60 || hero.state == 57 || hero.state == 58
                    || hero.state == 59 || hero.state == 62 || hero.state == 63
                    || hero.state == 56 || hero.state == 61) {
                cameraLag = 15;
            }
            lastFixedX = player.fixedX;
            // A jump sets the view straight to the target and resets all four limits. Kind 4
            // levels keep a bottom limit at 320.
            if ((flags & cameraJump) != 0) {
                scrollX = cameraTargetX;
                scrollY = cameraTargetY;
                cameraVelY = cameraVelX = 0;
                if (levelKinds[currentStage] == 4) {
                    viewLimitLeft = 0;
                    viewLimitRight = 0;
                    viewLimitTop = 0;
                    viewLimitBottom = 320;
                } else {
                    viewLimitBottom = 0;
                    viewLimitRight = 0;
                    viewLimitTop = 0;
                    viewLimitLeft = 0;
                }
            } else {
                // When the player does not move horizontally and no override applies, the view
                // stops horizontally. Kind 4 levels cover the whole distance in one frame.
                if (player.velX == 0 && (flags & cameraKeepEasing) == 0 && !followWhenStill && !cameraSnap && (altActor == null || altActor.state != 15 && altActor.state != 9 && altActor.state != 14 && altActor.state != 13 && altActor.state != 21 && altActor.state != 27)) {
                    cameraVelX = 0;
                } else if (levelKinds[currentStage] == 4) {
                    cameraVelX = cameraTargetX - scrollX;
                } else {
                    cameraVelX = clampStep(cameraTargetX - scrollX, cameraLag);
                }
                if (followDelay > 0) {
                    maxStepY = 7;
                    followDelay--;
                }
                // With the default limit, a target 100 pixels below moves 28 this frame, while one
                // 20 below moves 10.
                cameraVelY = clampStep(cameraTargetY - scrollY, maxStepY);
                scrollX += cameraVelX;
                scrollY += cameraVelY;
            }
            if (anchorFound) {
                // A found anchor puts its position at the bottom edge of the view immediately,
                // with no easing.
                scrollY = cameraTargetY = Actor.foundAnchor.posY - 320;
            }
        }
        if (Actor.cameraCentred) {
            // cameraCentred centres the player, since 120 and 160 are half the view's width and
            // height.
            scrollX = player.posX - 120;
            scrollY = player.posY - 160;
        }
        if (scrollX < 0) {
            scrollX = 0;
            cameraVelX = 0;
        } else if (scrollX > levelPixelWidth - 240) {
            scrollX = levelPixelWidth - 240;
            cameraVelX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
            cameraVelY = 0;
        } else if (scrollY > levelHeight - 320) {
            scrollY = levelHeight - 320;
            cameraVelY = 0;
        }
        // While the character switch runs, the player is centred horizontally and the vertical target is used
        // without easing.
        if (switchTicks > 0) {
            scrollX = player.posX - 120;
            scrollY = cameraTargetY;
            cameraVelX = 0;
        } else if (!isScriptRunning()) {
            if (viewLimitLeft > 0 && scrollX < viewLimitLeft) {
                scrollX = viewLimitLeft;
                cameraVelX = 0;
            } else if (viewLimitRight > 0 && scrollX > viewLimitRight - 240) {
                scrollX = viewLimitRight - 240;
                cameraVelX = 0;
            }
            if (viewLimitTop > 0 && scrollY < viewLimitTop) {
                scrollY = viewLimitTop;
                cameraVelY = 0;
            } else if (viewLimitBottom > 0 && scrollY > viewLimitBottom - 320) {
                scrollY = viewLimitBottom - 320;
                cameraVelY = 0;
            }
        }
        if (gameState == 21) {
            cameraVelY = cameraVelX = 0;
        }
        // A persistent shake flips sign every frame at a fixed size. Otherwise, a value of 3 gives
        // offsets of -3, +2 and -1, then stops. Because the shake comes after clamping, the view
        // can pass a level edge by that amount.
        if (shakeAmount > 0) {
            if (shakePersistent) {
                int shakeOffset;
                if ((stateFrames % 2) >= 1) {
                    shakeOffset = shakeAmount;
                } else {
                    shakeOffset = -shakeAmount;
                }
                scrollY += shakeOffset;
            } else {
                int shakeOffset = shakeAmount;
                if ((shakeAmount & 1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                scrollY += shakeOffset;
                shakeAmount--;
            }
        }
        cameraBounds[0] = scrollX;
        cameraBounds[1] = scrollY;
        cameraBounds[2] = scrollX + 240;
        cameraBounds[3] = scrollY + 320;
        // viewFocusX is the horizontal centre of the view, and viewFocusY lies 152 pixels below
        // its top.
        viewFocusX = scrollX + 120;
        viewFocusY = scrollY + 0x98;
    }

    // half of the distance, kept within -limit..limit
    private static int clampStep(int distance, int limit) {
        int result;
        // Integer division truncates toward zero, so a remaining distance of 1 gives a step of 0
        // and the view stays one pixel short of its target.
        if ((result = distance / 2) > limit) {
            result = limit;
        } else if (result < -limit) {
            result = -limit;
        }
        return result;
    }

    /*
     * Draws every screen of a 240x320 canvas game, from staged loading and the title to the sound
     * question, game over, high scores, help pages and more games, plus the in-game frame, all through static fields
     * shared by these methods. Each screen method paints into the shared Graphics graphics, then polls
     * wasPressed and moves on with changeState or popState. setTileWithUndo keeps an undo stack in undoStack,
     * so the outline that closeArena writes into the map bytes can be rolled back by
     * restoreTiles from openArena. drawGameFrame gathers the visible actors into drawList
     * and draws them, then layers markers, an aiming trail, a fade overlay, power bars and a meter on
     * top.
     */
    /**
     * Works only when the focus has rows == 1. It turns pixel bounds into 24-pixel cells and
     * writes value 20 on a two-cell-thick frame. For bounds 48,72,120,144 you get x1=2, y1=3,
     * x2=5, y2=6: columns 1, 2, 5 and 6 over rows 3..5, and rows 2, 3, 6 and 7 over columns 2..4.
     * It writes through setTileWithUndo so openArena can undo it.
     */
    public static final void closeArena(Actor arena) {
        cameraFocus = arena;
        if (cameraFocus.rows == 1) {
            int x1 = cameraFocus.bounds[0] / 24;
            int y1 = cameraFocus.bounds[1] / 24;
            int x2 = cameraFocus.bounds[2] / 24;
            int y2 = cameraFocus.bounds[3] / 24;
            // A zero edge skips the whole pair of lines on that axis, so x1 - 1 or y1 - 1 never
            // becomes -1.
            if (x1 != 0 && x2 != 0) {
                for (int i = y1; i < y2; i++) {
                    setTileWithUndo(x1, i, Actor.SOLID);
                    setTileWithUndo(x1 - 1, i, Actor.SOLID);
                    setTileWithUndo(x2, i, Actor.SOLID);
                    setTileWithUndo(x2 + 1, i, Actor.SOLID);
                }
            }
            if (y1 != 0 && y2 != 0) {
                for (int j = x1; j < x2; j++) {
                    setTileWithUndo(j, y1, Actor.SOLID);
                    setTileWithUndo(j, y1 - 1, Actor.SOLID);
                    setTileWithUndo(j, y2, Actor.SOLID);
                    setTileWithUndo(j, y2 + 1, Actor.SOLID);
                }
            }
        }
    }

    /**
     * Reads cameraFocus.rows, so a focus must be set first. It restores only under the same rows
     * == 1 test that closeArena used to write the outline.
     */
    public static final void openArena() {
        if (cameraFocus.rows == 1) {
            restoreTiles();
        }
        cameraFocus = null;
    }

    // Writes a tile and pushes its old value and index so restoreTiles can undo it.
    static final void setTileWithUndo(int x, int y, int val) {
        int index;
        if ((index = x + y * mapWidth) >= tileMap.length) {
            return;
        }
        undoStack[++undoTop] = tileMap[index];
        undoStack[++undoTop] = index;
        tileMap[index] = (byte) val;
    }

    /**
     * Pops the index first, then the old value, matching the order setTileWithUndo pushed them. Restoring
     * in reverse order means a cell written twice ends with the first value saved, its true
     * original. The loop stops once undoTop drops back to -1.
     */
    static final void restoreTiles() {
        while (undoTop > 0) {
            int index = undoStack[undoTop--];
            tileMap[index] = (byte) undoStack[undoTop--];
        }
    }

    /**
     * Same write as setTileWithUndo but with no undo record, so restoreTiles never reverts it.
     */
    static final void setTileNoUndo(int x, int y, int val) {
        int index;
        if ((index = x + y * mapWidth) >= tileMap.length) {
            return;
        }
        tileMap[index] = (byte) val;
    }

    /**
     * Keeps only the size of amplitude, so -3 and 3 both store 3; a persistent shake keeps that size
     * and alternates its sign every frame.
     */
    static final void setShake(int amplitude, boolean persistent) {
        shakePersistent = persistent;
        shakeAmount = Math.abs(amplitude);
    }

    private static void drawSoftKeys(String rightLabel, String leftLabel) {
        drawSoftKeys(rightLabel, leftLabel, true);
    }

    private static void drawSoftKeys(String rightLabel, String leftLabel, boolean drawBg) {
        drawSoftKeys(rightLabel, leftLabel, drawBg, false);
    }

    /**
     * When confirmOpen is set, the soft-key labels are skipped unless force is true; drawDialogBox
     * passes true so its own labels still appear. leftLabel is drawn at the left edge and rightLabel
     * at the right, both along the bottom row of the screen.
     */
    private static void drawSoftKeys(String rightLabel, String leftLabel, boolean drawBg, boolean force) {
        if (confirmOpen && !force) {
            return;
        }
        fontSmall.currentPalette = 0;
        if (leftLabel != null && leftLabel != "") {
            if (drawBg) {
                uiSprite.drawAnimPart(graphics, 18, 0, 0, 320, 0, 0, 0);
            }
            fontSmall.drawTextAt(graphics, leftLabel, 1, 321, 36);
        }
        if (rightLabel != null && rightLabel != "") {
            if (drawBg) {
                uiSprite.drawAnimPart(graphics, 19, 0, 240, 320, 0, 0, 0);
            }
            fontSmall.drawTextAt(graphics, rightLabel, 236, 321, 40);
        }
    }

    /**
     * The text defaults to string 14 and changes to 27 or 44 when the selected menu entry is 13 or
     * 80.
     */
    private static void drawDialogBox() {
        String string;
        string = getString(0, 14);
        if (menuItems[currentSection][menuCursor] == 13) {
            string = getString(0, 27);
        } else if (menuItems[currentSection][menuCursor] == 80) {
            string = getString(0, 44);
        }
        int lines = fontSmall.countLines(string, 230);
        // Text longer than two lines at width 230 makes the box taller by the extra lines and
        // moves it up by half that amount, so it stays centred. For 4 lines and a line step of 16,
        // extraHeight = 32, and the box starts at y = 113 with a height of 92.
        if (lines > 2) {
            int extraHeight = (lines - 2) * fontSmall.getLineStep();
            graphics.setClip(0, 130 - extraHeight / 2 - 1, 240, 60 + extraHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 130 - extraHeight / 2 - 1, 239, 59 + extraHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 130 - extraHeight / 2 - 1, 239, 59 + extraHeight);
        } else {
            graphics.setClip(0, 130, 240, 60);
            graphics.setColor(0);
            graphics.fillRect(0, 130, 239, 59);
            graphics.setColor(16777215);
            graphics.drawRect(0, 130, 239, 59);
        }
        fontSmall.drawTextBlockWidth(graphics, string, 120, 160, 230, 3);
        // Narrows the clip to the bottom 40 pixels before forcing the labels, so they draw even
        // though confirmOpen hides them on other screens.
        graphics.setClip(0, 280, 240, 40);
        drawSoftKeys(getString(0, 16), getString(0, 15), true, true);
    }

    /**
     * Each call repaints the logo and progress bar, then runs the one load step that belongs to
     * the current stateFrames, which spreads the loading over many calls.
     */
    private static void drawLogoAndLoad() throws Exception {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            if (introImage == null) {
                introImage = Image.createImage("/logo.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(introImage, 120, 160, 3);
        drawProgressBar(stateFrames, 50);
        if (stateFrames == 1) {
            syncSave(false);
            // Byte 2 holds the tips option inverted, so a zero byte (also a fresh save) means on.
            tipsEnabled = readByteAt(saveData, 2) == 0;
            loadSinTable();
        } else if (stateFrames == 16) {
            loadStringBank(3);
            loadStringBank(0);
            loadStringBank(1);
            loadStringBank(2);
            languageCode = getString(0, 89);
        } else if (stateFrames == 31) {
            // The stream opened here stays open until frame 37, so chunk 0 is read from "/2" while
            // it is open.
            openStream("/2");
            uiSprite = loadChunk(0);
        } else if (stateFrames == 35 || stateFrames == 36) {
            // nothing to load on these frames
        } else if (stateFrames == 37) {
            closeStream();
        } else if (stateFrames == 38 || stateFrames == 39) {
            // nothing to load on these frames
        } else if (stateFrames == 40) {
            initDialog();
        } else if (stateFrames >= 50) {
            introImage = null;
            changeState(26);
        }
        // Runs on every call, not only after a load step.
        System.gc();
    }

    private static void drawIntroTexts() {
        graphics.setClip(0, 0, 240, 320);
        try {
            if (introImage == null) {
                introImage = Image.createImage("/u.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        // Shows the image with text 40, then text 41, then text 42, each while stateFrames is below
        // the next step of 50. From 150 on it switches to state 23 and drops the image.
        if (stateFrames < 50) {
            graphics.drawImage(introImage, 120, 160, 3);
            bodyFont.drawTextBlock(graphics, getString(0, 40), 120, 240, 3);
        } else if (stateFrames < 100) {
            bodyFont.drawTextBlock(graphics, getString(0, 41), 120, 160, 3);
        } else if (stateFrames < 150) {
            bodyFont.drawTextBlock(graphics, getString(0, 42), 120, 160, 3);
        } else {
            changeState(23);
            introImage = null;
        }
    }

    // the menus load both images again when they next need them
    private static void releaseBackground() {
        titleImage = null;
        backgroundImage = null;
    }

    /**
     * Takes image set i of chunk 2 for the main background and image 0 of chunk 3 for the overlay.
     * It then clears the cache slot and loadedBank, so only the extracted images stay referenced.
     * An exception is only printed, which can leave the images null.
     */
    private static void loadBackground(int imageSet) {
        try {
            openStream("/1");
            loadedBank = loadChunk(2);
            loadedBank.buildImages(imageSet, 0, -1, -1);
            backgroundImage = loadedBank.imageCache[imageSet][0];
            loadedBank = loadChunk(3);
            loadedBank.buildImages(0, 0, -1, -1);
            titleImage = loadedBank.imageCache[0][0];
            loadedBank.imageCache[0][0] = null;
            loadedBank = null;
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void drawTitleScreen() {
        graphics.setClip(0, 0, 240, 320);
        // Loads only while backgroundImage is null, so if an earlier load failed it is tried again
        // on a later frame.
        if (backgroundImage == null) {
            loadBackground(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(titleImage, 120, 15, 17);
        drawFrameAt(169, 0);
        fontSmall.currentPalette = 1;
        // Blinks the prompt: it shows for 5 values of stateFrames out of every 10.
        if (stateFrames % 10 < 5) {
            fontSmall.drawTextAt(graphics, getString(0, 9), 120, 160, 0x11);
        }
        bodyFont.drawTextBlock(graphics, getString(0, 43), 120, 300, 3);
        if (wasPressed(65568)) {
            changeState(2);
        }
    }

    private static void drawSoundQuestion() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        fontSmall.drawTextAt(graphics, getString(0, 21), 120, 160, 3);
        drawSoftKeys(getString(0, 16), getString(0, 15));
        // soundEnabled and musicEnabled always change together, and only the enabling branch requests track 0.
        if (wasPressed(131072)) {
            soundEnabled = false;
            musicEnabled = false;
            changeState(18);
        } else if (wasPressed(262144)) {
            soundEnabled = true;
            musicEnabled = true;
            changeState(18);
            requestTrack(0, 1);
        }
    }

    private static void drawGameOverScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(graphics, getString(0, 45), 120, 80, 3);
        fontSmall.currentPalette = 0;
        fontSmall.drawTextBlock(graphics, getString(0, 27), 120, 160, 3);
        drawSoftKeys(getString(0, 16), getString(0, 15));
        if (wasPressed(131072)) {
            unloadLevel();
            changeState(2);
            return;
        }
        if (wasPressed(262144)) {
            // Mode 1 restarts the level with false; every other mode passes true.
            if (gameMode == 1) {
                restartLevel(false);
            } else {
                restartLevel(true);
            }
        }
    }

    /**
     * scorePage acts as a page number from 0 to 4 and wraps both ways. Pages 0 to 3 list seven
     * stored values that menuCursor scrolls; page 4 shows two summary values.
     */
    private static void drawScoreScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
        uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(graphics, getString(0, 5), 120, 10, 0x11);
        fontSmall.currentPalette = 0;
        if (scorePage == 3) {
            fontSmall.drawTextAt(graphics, getString(0, 35), 120, 72, 3);
        } else if (scorePage == 4) {
            fontSmall.drawTextAt(graphics, getString(0, 36), 120, 72, 3);
        } else {
            fontSmall.drawTextBlockWidth(graphics, getString(0, 29 + scorePage), 120, 72, 150 + 7, 3);
        }
        uiSprite.drawAnimPart(graphics, 20, stateFrames % uiSprite.getAnimFrameCount(20), 15, 70, 0, 0, 0);
        uiSprite.drawAnimPart(graphics, 21, stateFrames % uiSprite.getAnimFrameCount(21), 240 - 15, 70, 0, 0, 0);
        if (scorePage == 4) {
            // Shown as value/60, a colon, then the remainder padded to two digits, so 125 becomes
            // "2:05".
            short bestTime = readShortAt(saveData, 213);
            String value = new StringBuffer().append(bestTime / 60).append(":").toString();
            int rest = bestTime % 60;
            if (rest < 10) {
                value = new StringBuffer().append(value).append("0").toString();
            }
            value = new StringBuffer().append(value).append(rest).toString();
            fontSmall.drawTextAt(graphics, getString(0, 73), 3, 70 + 80, 0x14);
            fontSmall.drawTextAt(graphics, value, 240 - 3, 150, 0x18);
            fontSmall.drawTextAt(graphics, getString(0, 70), 3, 70 + 101, 0x14);
            value = new StringBuffer().append("").append(readShortAt(saveData, 215)).toString();
            fontSmall.drawTextAt(graphics, value, 240 - 3, 70 + 101, 0x18);
        } else {
            int firstRowY = 70 + 47;
            int j = 0;
            for (; j < 7; j++) {
                String text = new StringBuffer().append(optionLabel(2, 0)).append(" ").append(menuCursor + j + 1).toString();
                fontSmall.drawTextAt(graphics, text, 18, firstRowY + j * 21, 0x14);
                // Each page owns 9 shorts starting at offset 42, so the offset is 42 + page*18 +
                // entry*2. For page 1, cursor 2 and j 0 that is 42 + 18 + 4 = 64. A cursor of 0 to
                // 2 shows entries cursor to cursor+6.
                text = formatNumber(readShortAt(saveData, 42 + scorePage * 9 * 2 + (menuCursor + j) * 2));
                fontSmall.drawTextAt(graphics, text, 240 - 18, firstRowY + j * 21, 0x18);
            }
            // The scroll arrows appear only where the cursor can still move, which is between 0
            // and 2.
            if (menuCursor > 0) {
                uiSprite.drawAnimPart(graphics, 22, stateFrames % uiSprite.getAnimFrameCount(22), 120, 107, 0, 0, 0);
            }
            if (menuCursor < 2) {
                uiSprite.drawAnimPart(graphics, 23, stateFrames % uiSprite.getAnimFrameCount(23), 120, 269, 0, 0, 0);
            }
        }
        drawSoftKeys(getString(0, 18), "");
        if (wasPressed(16388)) {
            // Vertical scrolling is ignored on page 4, which has no table.
            if (menuCursor > 0 && scorePage < 4) {
                menuCursor--;
            }
        } else if (wasPressed(33024)) {
            if (menuCursor < 2 && scorePage < 4) {
                menuCursor++;
            }
        } else if (wasPressed(8256)) {
            scorePage++;
            if (scorePage > 4) {
                scorePage = 0;
            }
        } else if (wasPressed(4112)) {
            scorePage--;
            if (scorePage < 0) {
                scorePage = 4;
            }
        } else if (wasPressed(131072)) {
            popState();
        }
    }

    private static void drawHelpPages() {
        // helpTopic picks the list: 0 gives 13 entries whose text starts at string 48; any other
        // value gives 8 entries starting at string 61.
        int maxEntries = helpTopic == 0 ? 13 : 8;
        String text = getString(0, (helpTopic == 0 ? 48 : 61) + menuCursor);
        graphics.setClip(0, 0, 240, 320);
        // Paints black while previousState is 14 or no background is loaded; otherwise it dims the
        // background image.
        if (previousState == 14 || backgroundImage == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
        }
        uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 1;
        fontSmall.drawTextAt(graphics, getString(0, 6), 120, 10, 0x11);
        int lines = bodyFont.countLines(text, 240 - 10);
        // Centres the text block around y = 160. For 3 lines and a step of 16, y = 160 - 32 = 128
        // and h = 3*16 + 31 = 79. The thin bars drawn next frame the title strip and the bottom
        // edge.
        int y = 160 - (lines + 1) * bodyFont.getLineStep() / 2;
        int h = lines * bodyFont.getLineStep() + 31;
        fillSolidRect(graphics, 0, y - 5, 240, h, -2147483648);
        graphics.setColor(3306690);
        graphics.fillRect(0, y - 7, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, y - 6, 240, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, y + 13, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, y + 14, 240, 1);
        graphics.setColor(5100522);
        graphics.fillRect(0, y + h - 6, 240, 1);
        graphics.setColor(3306690);
        graphics.fillRect(0, y + h - 5, 240, 1);
        y--;
        bodyFont.currentPalette = 1;
        bodyFont.drawTextBlock(graphics, getString(0, helpTopic == 0 ? 46 : 47), 120, y, 0x11);
        y += 22;
        bodyFont.currentPalette = 0;
        bodyFont.drawTextBlockWidth(graphics, text, 120, y, 240 - 10, 0x11);
        text = new StringBuffer().append(menuCursor + 1).append("/").append(maxEntries).toString();
        bodyFont.drawTextBlock(graphics, text, 120, 271, 0x11);
        uiSprite.drawAnimPart(graphics, 20, stateFrames % uiSprite.getAnimFrameCount(20), 88, 320 - 45, 0, 0, 0);
        uiSprite.drawAnimPart(graphics, 21, stateFrames % uiSprite.getAnimFrameCount(21), 240 - 88, 320 - 45, 0, 0, 0);
        drawSoftKeys(getString(0, 18), "");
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

    public static final void drawMoreGamesPrompt() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        fontSmall.drawTextBlock(graphics, getString(0, 69), 120, 160, 3);
        drawSoftKeys("", getString(0, 17));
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

    private static void updateMoreGames() {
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
        // A true result ends the dialog: it goes to state 2 when previousState is 27, otherwise back
        // to the previous state.
        if (Dialog.handleInput(key)) {
            if (previousState == 27) {
                changeState(2);
            } else {
                popState();
            }
        } else {
            Dialog.draw(graphics);
        }
    }

    private static void updatePauseMenu() {
        int cheat = 0;
        // Cheat results 0, 1 and 2 each flip one switch; any other value changes nothing.
        if ((cheat = matchKeySequence()) == 0) {
            allCleared = !allCleared;
        } else if (cheat == 1) {
            Actor.enemiesPassive = !Actor.enemiesPassive;
        } else if (cheat == 2) {
            debugKeys = !debugKeys;
        }
        // The menu is repainted only on the call where stateFrames is 1, and any key press resets
        // stateFrames to 0.
        if (stateFrames == 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
            fontSmall.currentPalette = 0;
            drawMenu(currentSection, 120);
            if (confirmOpen) {
                drawDialogBox();
            }
        }
        if (anyKeyPressed()) {
            stateFrames = 0;
        }

        // While the dialog box is showing, cursor movement is blocked, but handleMenuInput still
        // runs so the box can be answered.
        if (!confirmOpen) {
            handleNavigation(menuItems[currentSection].length);
        }
        handleMenuInput(currentSection);
    }

    private static void drawGameFrame() {
        setClipRect(0, 0, 240, 320);
        drawCount = 0;
        // An actor is drawn when isVisible is true or it has flag 0x10 or 0x100 set. Script
        // actors are added only while isScriptRunning is true, and hero last, each unless it has
        // flag 0x80.
        for (int i = 0; i < actorCount; ++i) {
            Actor a;
            if (actors[i] != null
                && ((a = actors[i]).isVisible() || ((a.flags & 0x10) != 0) || ((a.flags & 0x100) != 0)))
            {
                insertActor(a);
            }
        }
        if (isScriptRunning()) {
            for (int i = 0; i < scriptActorCount; ++i) {
                Actor a;
                if (scriptActors[i] != null
                    && (a = scriptActors[i]).isVisible()
                    && (a.flags & 0x80) == 0)
                {
                    insertActor(a);
                }
            }
        }
        if ((hero.flags & 0x80) == 0) {
            insertActor(hero);
        }
        for (int i = 0; i < drawCount; i++) {
            // While the fade effect is on, actors with mode -1 or below are held back here and
            // drawn after the overlay instead. An actor's target is drawn right after its host.
            if (!fadeActive || drawList[i].mode > -1) {
                Actor a;
                a = drawList[i];
                a.updateAndDraw();
                if (a.target != null
                    && a.target.isVisible()
                    && (a.target.flags & 0x80) == 0)
                {
                    a.target.updateAndDraw();
                }
            }
        }
        Actor focus = hero;
        if (Actor.altControlled) {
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
                && !actors[i].isVisible())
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
                spriteSheets[6].drawAnimPart(
                    graphics, 44, actors[i].mode2,
                    actors[i].posX - scrollX, 320 - 20,
                    0, 0, 0);
            }
        }
        // In states 46 to 50, a line joins the aim point to the partner point, with a dot drawn
        // every 16 pixels starting 8 pixels from the aim.
        if (altActor != null && altActor.state >= 46 && altActor.state <= 50) {
            graphics.setColor(16777215);
            graphics.drawLine(
                Actor.aimX - scrollX,
                Actor.aimY - scrollY,
                Actor.aimEndX - scrollX,
                Actor.aimEndY - scrollY);
            boolean left = (Actor.aimEndX - Actor.aimX) > 0 ? false : true;
            int x = 240 / 30;
            int rise = 0;
            for (x = Actor.aimX + x * (left ? -1 : 1);
                ((!left) && (x < Actor.aimEndX))
                || (left && (x > Actor.aimEndX));
                x += (240 / 15) * (left ? -1 : 1))
            {
                rise = (x - Actor.aimX) * 2 * cos(Actor.aimAngle) / sin(Actor.aimAngle);
                rise *= left ? -1 : 1;
                // Rounds half away from zero, so 5 becomes 3 and -5 becomes -3.
                rise = rise >= 0 ? (rise + 1) / 2 : (rise - 1) / 2;
                altActor.sprite.drawAnimPart(
                    graphics, 53, Actor.trailFrame,
                    x - scrollX, (Actor.aimY - rise) - scrollY,
                    0, 0, 0);
            }
            // Moves the dot animation one frame per call and wraps at the frame count of part 53.
            Actor.trailFrame++;
            if (Actor.trailFrame >= altActor.sprite.getAnimFrameCount(53)) {
                Actor.trailFrame = 0;
            }
        }
        if (Actor.fadeHoldTicks > 0) {
            Actor.fadeHoldTicks--;
            // When fadeHoldTicks reaches 0 while the effect is on and its timer is 0, a fade
            // starts.
            if (Actor.fadeHoldTicks == 0 && fadeActive && fadeTimer == 0) {
                startFade(10, 1, 0);
            }
        }
        if (fadeActive) {
            // A positive timer gives an alpha of (10 - timer)*255/10 and counts down, so the
            // overlay darkens. A negative timer gives -timer and counts up to 0, which ends the
            // effect. At timer 4 the alpha is 6*255/10 = 153, and the RGB part comes from
            // overlayColor.
            int fillColor = fadeTimer >= 0
                ? (10 - fadeTimer)
                : -fadeTimer;
            fillColor = fillColor * 255 / 10;
            fillColor <<= 24;
            fillColor |= overlayColor;
            fillSolidRect(graphics, 0, 0, 240, 320, fillColor);
            if (fadeTimer > 0) {
                fadeTimer--;
            } else if (fadeTimer < 0) {
                fadeTimer++;
                if (fadeTimer == 0) {
                    fadeActive = false;
                }
            }
            Actor topActor;
            // Draws hero, ENEMY, ENEMY2 and BOSS actors, and actors with mode -1 or below on top of the
            // overlay.
            for (int i = 0; i < drawCount; i++) {
                if (drawList[i].mode <= -1
                    || drawList[i] == hero
                    || drawList[i].kind == Actor.ENEMY
                    || drawList[i].kind == Actor.ENEMY2
                    || drawList[i].kind == Actor.BOSS)
                {
                    topActor = drawList[i];
                    topActor.updateAndDraw();
                    if (topActor.target != null
                        && topActor.target.isVisible()
                        && (topActor.target.flags & 0x80) == 0)
                    {
                        topActor.target.updateAndDraw();
                    }
                }
            }
        }
        Actor actor;
        // A power bar appears for live, engaged actors of kinds 27, 53, 61 and 72, and for kind 34
        // with mode2 1. Kind 34 also gets one when bossFight is positive, with mode2 0, or with mode2 1
        // and linkId above 0.
        for (int i = 0; i < actorCount; i++) {
            if ((actor = actors[i]) == null) {
                continue;
            } else if ((actor.kind == Actor.ENEMY
                    || actor.kind == Actor.ENEMY2
                    || (actor.kind == Actor.BOSS && actor.mode2 == 1)
                    || actor.kind == 61
                    || actor.kind == 72) && actor.engaged && actor.health > 0)
            {
                drawPowerBar(actor);
            } else if (actor.kind == Actor.BOSS
                && actor.mode2 == 0
                && bossFight > 0
                && actor.health > 0)
            {
                drawPowerBar(actor);
            } else if (actor.kind == Actor.BOSS
                && actor.mode2 == 1
                && bossFight > 0
                && actor.health > 0
                && actor.linkId > 0)
            {
                drawPowerBar(actor);
            }
        }
        // The meter sits 22 pixels above the top bound of the linked actor, else of hero's
        // attached actor, else of hero. With a linked actor it is centred between that actor
        // and hero. It is hidden while isScriptRunning is true.
        if (Actor.meterValue > 0 && !isScriptRunning()) {
            int meterX;
            int meterY;
            if (Actor.linkedActor != null) {
                meterX = (hero.posX + Actor.linkedActor.posX) / 2;
                meterY = Actor.linkedActor.bounds[1] - 22;
            } else if (hero.attached != null) {
                meterX = hero.attached.posX;
                meterY = hero.attached.bounds[1] - 22;
            } else {
                meterX = hero.posX;
                meterY = hero.bounds[1] - 22;
            }
            drawMeter(graphics, meterX - scrollX, meterY - scrollY, 40, Actor.meterValue, 0);
        }
    }


    /*
     * Runs the in-game loop and its drawing on a Canvas, with every piece of game state kept in static
     * fields so that all methods share it without passing it around. Each tick, runFrame counts the
     * actors near the player and then runs waves and scripts. It then moves either every active actor
     * or only a fixed set of special actors, depending on whether the camera is free. After that it
     * recycles the scenery, moves the camera and calls renderScene to draw the map, actors, HUD and
     * effects. drawResults scores a finished stage, stores the results in saveData once, and then
     * shows a tally that reveals itself frame by frame. A stage whose levelKinds entry is 4 uses its
     * own draw order, backdrop, platform and obstacle code.
     */
	// Inserts the actor into the sorted draw list.
	private static void insertActor(Actor actor) {
		// On kind-4 stages the list is ordered by depth. A kind-41 actor with state 3 or more skips
		// the scan and goes to the front, and kinds 37 and 61 are placed after such entries. On
		// other stages, actors with an equal group go after the existing ones; for example,
		// inserting group 2 into groups [1,2,2,3] gives index 3.
		int index = 0;
		if (levelKinds[currentStage] == 4) {
			if (actor.kind != Actor.OBSTACLE || actor.state < 3) {
				for (; index < drawCount && (drawList[index].depth < actor.depth || (actor.kind == Actor.RIDER || actor.kind == 61) && drawList[index].kind == Actor.OBSTACLE && drawList[index].state >= 3); index++)
					;
			}
		} else {
			for (; index < drawCount && (drawList[index]).group <= actor.group; index++)
				;
		}
		// Entries are shifted right by one to open the slot, so drawCount must be below the
		// array's capacity.
		for (int shift = drawCount; shift > index; shift--)
			drawList[shift] = drawList[shift - 1];

		drawList[index] = actor;
		drawCount++;
	}

	/**
	 * The chaser and aiTarget are picked again only when the current chaser is not kind 34 and
	 * hero is not in state 124 to 126; otherwise the previous choice is kept.
	 */
	private static void updateActors() {
		if ((Actor.chaser == null || Actor.chaser.kind != Actor.BOSS)
				&& (Actor.chaser == null || hero.state != 124 && hero.state != 125 && hero.state != 126)) {
			Actor.chaser = null;
			Actor.aiTarget = null;
			for (int i = 0; i < actorCount; i++) {
				// The bitwise & of two 0/1 values acts as a logical and, so only the first visible
				// kind-38 actor becomes aiTarget, and never on kind-4 stages.
				if (((Actor.aiTarget == null ? 1 : 0) & (levelKinds[currentStage] != 4 ? 1 : 0)) != 0 && actors[i] != null
						&& actors[i].kind == 38 && actors[i].isVisible())
					Actor.aiTarget = actors[i];

				if (actors[i] != null && (actors[i].kind == Actor.ENEMY || actors[i].kind == Actor.ENEMY2) && actors[i].isVisible()
						&& actors[i].posY < hero.posY + 100 && actors[i].posY > hero.posY - 20
						&& actors[i].playerFacingMe()) {
					if (Actor.chaser == null) {
						Actor.chaser = actors[i];
					} else {
						// heroGap is recomputed on both candidates before they are compared, so
						// the nearest qualifying kind 27 or 53 actor becomes the chaser.
						// Qualifying means it lies between 20 px above and 100 px below the player
						// and is facing the player.
						Actor.chaser.computeGap();
						actors[i].computeGap();
						if (actors[i].heroGap < Actor.chaser.heroGap)
							Actor.chaser = actors[i];
					}
				}
			}

		}
		// The player moves first, followed by the actors attached to it, so that the other actors
		// see the player's new position.
		hero.move();
		if (hero.target2 != null)
			hero.target2.move();

		if (hero.target != null)
			hero.target.move();

		for (int i = 0; i < actorCount; i++) {
			// An actor is updated when flag 0x100 is clear and either its distance is below 2 with
			// flag 0x20 clear, or flag 0x10 is set; kind 15 is always updated. The null check
			// after move allows for the slot being cleared during the move.
			if (actors[i] != null && (actors[i].flags & 0x100) == 0
					&& (actors[i].distance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)
					|| actors[i] != null && actors[i].kind == 15) {
				actors[i].move();
				if (actors[i] != null && actors[i].target != null)
					actors[i].target.move();

			}
		}

	}

	/**
	 * Applies the same activity filter as updateActors, but only a fixed set of kinds and
	 * kind/state pairs is moved. This is the path used during a cutscene or a character switch, or
	 * during the intro.
	 */
	private static void updateSpecialActors() {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && (actors[i].flags & 0x100) == 0
					&& (actors[i].distance < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
				if (actors[i].kind == 30 || actors[i].kind == 47 || actors[i].kind == 50 || actors[i].kind == 55
						|| actors[i].kind == 56 || actors[i].kind == 65 || actors[i].kind == 66
						|| actors[i].kind == 2 && actors[i].target2 != null && actors[i].target2.kind == 65
						|| actors[i].kind == 29 || actors[i].kind == Actor.SPAWNER || actors[i].kind == 3
						|| actors[i].kind == 68 && actors[i].state == 5
						|| actors[i].kind == Actor.ENEMY2 && (actors[i].state == 26 || actors[i].state == 12
								|| actors[i].state == 19 || actors[i].state == 20 || actors[i].state == 21
								|| actors[i].state == 27)) {
					if (actors[i].kind == 65 && skippingScripts)
						continue;

					actors[i].move();
				}
				if (actors[i] != null && ((actors[i].kind == Actor.ENEMY2 || actors[i].kind == Actor.ENEMY) && actors[i].health <= 0
						|| actors[i].kind == 75))
					actors[i].move();
			}
		}

		Actor.updatePool();
	}

	/**
	 * With debugKeys on, key 2048 cycles Actor.activeIndex through 0..2 while the anchor is visible,
	 * and toggles Actor.cameraCentred otherwise.
	 */
	private static void runFrame() {
		try {
			if (debugKeys && wasPressed(2048)) {
				if (anchorObject != null && anchorObject.isVisible()) {
					Actor.activeIndex++;
					if (Actor.activeIndex > 2)
						Actor.activeIndex = 0;
				} else {
					Actor.cameraCentred = !Actor.cameraCentred;
				}
			}
			// engagedFoes is rebuilt from zero each frame. It counts engaged kind 27 or 34 actors
			// that still have health.
			engagedFoes = 0;
			actorNearPlayer = false;
			for (int i = 0; i < actorCount; i++) {
				Actor actor;
				if ((actor = actors[i]) != null) {
					if (actor.isNearPlayer() && hero.state == 93) {
						actorNearPlayer = true;
						if (actor.animSpeed == 0)
							(actor).animSpeed = -1;
					}
					if ((actor.kind == Actor.ENEMY || actor.kind == Actor.BOSS) && actor.engaged && actor.health > 0)
						engagedFoes++;
				}
			}
			if (gameMode == 2)
				Actor.updateWaves();

			if (isScriptRunning())
				updateScripts();

			// Free actor movement runs only outside a cutscene and a character switch, while
			// introOverlay is not 1. In gameMode 1 the stage ends when the elapsed seconds exceed the
			// limit; for stage 0 that happens at 211 s.
			if (!inCutscene && switchTicks == 0 && introOverlay != 1) {
				updateActors();
				Actor.updateProjectile();
				Actor.playTicks++;
				if (gameMode == 1 && stats[2] / 1000 > timeLimits[currentStage])
					changeState(12);
			} else {
				updateSpecialActors();
			}
			Actor.updatePool();
			// While skippingScripts is set, scripts and special actors are run in a loop within this
			// one frame until no script is running. The flag is then cleared and input is reset.
			if (skippingScripts) {
				while (isScriptRunning() && skippingScripts) {
					updateScripts();
					updateSpecialActors();
				}
				skippingScripts = false;
				resetInputState();
			}
			updateObstacles();
			updateCamera(cameraEase);
			renderScene();
			if (introOverlay == 1)
				updateIntro();
			if (finishTimer >= 1) {
				// The player's gap to the level centre is halved each frame while it exceeds 5 px,
				// for example 100, then 50, then 25. At finishTimer 50 the state changes, and the
				// early return skips the pause check.
				if (Math.abs(hero.posX - levelPixelWidth / 2) > 5)
					hero.posX += (levelPixelWidth / 2 - hero.posX) / 2;
				finishTimer++;
				if (finishTimer >= 50) {
					changeState(15);
					return;
				}
			}
			// The pause menu opens only during free play: not in a cutscene, not in the intro
			// and not during the centring animation.
			if (wasPressed(131072) && !inCutscene && introOverlay != 1 && finishTimer < 1) {
				menuCursor = 0;
				changeState(14);
			}
			return;
		} catch (Exception ex) {
			// A failing frame is logged and abandoned, which leaves any updates already made in
			// place.
			ex.printStackTrace();
		}
	}

	private static void renderScene() {
		Graphics savedGraphics = graphics;
		// Maps scrollX in 0..levelPixelWidth-240 linearly onto a shift of 0..-(parallaxWidth-240).
		// For example, parallaxWidth 480, width 960 and scrollX 360 give -240*360/720 = -120.
		cameraShift = -(parallaxWidth - 240) * scrollX / (levelPixelWidth - 240);
		if (levelKinds[currentStage] == 4)
			cameraShift = -(parallaxWidth / 24 * 24) / 2 - (scrollX / 3);

		if (levelKinds[currentStage] != 4) {
			graphics.setClip(0, 0, 240, 320);
			if (parallaxSheet != null)
				parallaxSheet.drawAnimated(graphics, 0, true, cameraShift, 0, 0, 0, 0);

			drawMap(scrollX, scrollY);
		}
		drawBackdrop();
		// graphics is restored to its value on entry, so any target assigned by the map and
		// backdrop steps does not carry into later draws.
		graphics = savedGraphics;
		drawPlatforms();
		drawParticles(120, 140);
		drawGameFrame();
		if (Actor.hintShown)
			drawMessageBox(0);

		Actor.drawPool();
		Actor.updateProjectileView();
		// The HUD is hidden while a script runs in a cutscene, and also when gameState
		// is 21 with dialogType at 2. In gameMode 1 the remaining time shows "00 : 00" once the
		// limit has passed.
		if ((!isScriptRunning() || !inCutscene) && (gameState != 21 || dialogType != 2)) {
			drawHudBars();
			if (gameMode == 1) {
				String timeText = "00 : 00";
				if (timeLimits[currentStage] - stats[2] / 1000 > 0)
					timeText = formatTime(timeLimits[currentStage] - stats[2] / 1000);

				fontSmall.currentPalette = 0;
				fontSmall.drawTextAt(graphics, timeText, 200, 30, 3);
			}
		}
		updateCurtain(-1);
		if (isScriptRunning() && inCutscene)
			drawSoftKeys(getString(0, 20), "", false);

		// flashFrames counts down once per drawn frame, and the glow slides off-screen as it
		// falls.
		if (flashFrames > 0) {
			drawEdgeGlow();
			flashFrames--;
		}
	}

	// Draws a fading orange gradient along all four screen edges.
	private static void drawEdgeGlow() {
		if (cachedImage == null) {
			// A 20x320 ARGB strip is built once. Alpha falls linearly with the column (255 at
			// column 0, 128 at column 10), red stays 197, and green and blue are 0. Row 0 is
			// computed and then copied into every other row.
			int[] pixels = new int[6400];
			for (int row = 0; row < 320; row++) {
				if (row == 0) {
					for (int col = 0; col < 20; col++)
						pixels[col + row * 20] = (255 - 255 * col / 20 & 0xff) << 24
								| (197 - 0 * col / 20 & 0xff) << 16 | (0 - 0 * col / 20 & 0xff) << 8
								| 0 - 0 * col / 20 & 0xff;
				} else {
					System.arraycopy(pixels, 0, pixels, row * 20, 20);
				}
			}
			cachedImage = Image.createRGBImage(pixels, 20, 320, true);
		}
		// The MIDP transforms place the strip on each edge: none for the left, mirror for the
		// right, and rotate 90 or mirror-rotate 90 for the top and bottom, where a 20x240 region
		// becomes 240x20. At flashFrames 20 each strip is fully on-screen, and at 0 it sits just
		// outside the screen.
		graphics.drawRegion(cachedImage, 0, 0, 20, 320, 0, flashFrames - 20, 0, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 320, 2, 240 - flashFrames, 0, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 240, 5, 0, flashFrames - 20, 0);
		graphics.drawRegion(cachedImage, 0, 0, 20, 240, 7, 0, 320 - flashFrames, 0);
	}

	static final void drawBackdrop() {
		if (levelKinds[currentStage] == 4) {
			spriteSheets[28].scaleY = 100;
			spriteSheets[28].scaleX = 100;
			// backdropPart1X and backdropPart2X are the horizontal offsets of backdrop parts 1 and 2.
			// They scale the player's offset from centre to at most 18 and 12 px, so the two layers drift at different
			// rates.
			backdropPart1X = -18 * (hero.posX - levelPixelWidth / 2) / (levelPixelWidth / 2);
			backdropPart2X = -12 * (hero.posX - levelPixelWidth / 2) / (levelPixelWidth / 2);
			graphics.setColor(6517877);
			// Fills the lower band from y 157 to the bottom edge, since 157 + 163 = 320.
			graphics.fillRect(0, 157, 240, 163);
			spriteSheets[28].drawAllParts(graphics, 1, backdropPart1X, 157, 0, 0, 0);
			spriteSheets[28].drawAllParts(graphics, 2, backdropPart2X, 157, 0, 0, 0);
		}
	}

	static final void drawPlatforms() {
		if (levelKinds[currentStage] == 4) {
			if (platforms == null) {
				platforms = new Actor[2];
				int index = 0;
				while (index < platforms.length) {
					platforms[index] = new Actor();
					platforms[index].sprite = getSpriteSheet(28);
					platforms[index].kind = Actor.PLATFORM;
					platforms[index].setState(0);
					// The term "- index * -520 / 2" adds 260 per index, so the second platform
					// starts 260 depth units after the first, each with a jitter of -6..0.
					platforms[index].depth = (viewDepth >> 8) - 520 + randomRange(-6, 0) - index * -520 / 2;
					platforms[index].posX = randomRange(0, levelPixelWidth);
					platforms[index].posY = 260;
					index++;
				}
			}
			graphics.setClip(0, 157, 240, 163);
			int index = 0;
			while (index < platforms.length) {
				// A platform whose depth passes (viewDepth >> 8) - 96 is recycled 520 units back
				// with fresh jitter and a new x position.
				if (platforms[index].depth > (viewDepth >> 8) - 96) {
					platforms[index].depth = (viewDepth >> 8) - 520 + randomRange(-6, 0);
					platforms[index].posX = randomRange(0, levelPixelWidth / 2);
					platforms[index].posY = 260;
				}
				platforms[index].draw(scrollX, scrollY);
				// Copies are drawn 240 px apart on both sides, 300 / depthScale times each, which
				// requires depthScale to be nonzero; depthScale 100 gives three copies per side. The saved
				// posX is restored afterwards.
				if (platforms[index].depthScale < 300) {
					int baseX = platforms[index].posX;
					for (int step = 1; step < 300 / platforms[index].depthScale + 1; step++) {
						platforms[index].posX = baseX + 240 * step;
						platforms[index].draw(scrollX, scrollY);
						platforms[index].posX = baseX - 240 * step;
						platforms[index].draw(scrollX, scrollY);
					}
					platforms[index].posX = baseX;
				}
				index++;
			}
		}
	}

	public static final void updateObstacles() {
		if (levelKinds[currentStage] == 4) {
			if (obstacles == null) {
				obstacles = new Actor[20];
				// The 20 obstacles are built once, with depths stepping back from hero.depth by
				// 24..72 each. Each starts off-screen on the left (-144..0) or the right
				// (288..432) and is registered through addActor.
				int depth = hero.depth;
				int index = 0;
				while (index < obstacles.length) {
					depth -= randomRange(24, 72);
					obstacles[index] = new Actor();
					obstacles[index].saveSlot = -1;
					(obstacles[index]).distance = 0;
					obstacles[index].kind = Actor.OBSTACLE;
					obstacles[index].sprite = getSpriteSheet(26);
					obstacles[index].setState(randomRange(6, 8));
					obstacles[index].group = 0;
					if (randomRange(0, 2) == 0)
						(obstacles[index]).posX = randomRange(-144, 0);
					else
						obstacles[index].posX = randomRange(288, 432);
					obstacles[index].posY = 260;
					obstacles[index].depth = depth;
					addActor(obstacles[index]);
					index++;
				}
			}
			int index = 0;
			while (index < obstacles.length) {
				// At most one obstacle is recycled per call because of the return. It is placed
				// 24..72 units behind its predecessor, and index 0 wraps to the last entry.
				if (obstacles[index].depth > (viewDepth >> 8) - 96) {
					int prev;
					if ((prev = index - 1) < 0)
						prev = obstacles.length - 1;

					obstacles[index].setState(randomRange(6, 8));
					if (randomRange(0, 2) == 0)
						(obstacles[index]).posX = randomRange(-144, 0);
					else
						(obstacles[index]).posX = randomRange(288, 432);

					obstacles[index].depth = obstacles[prev].depth - randomRange(24, 72);
					return;
				}
				index++;
			}
		}
	}

	public static final void incrementStat(int index) {
		stats[index]++;
	}

	public static final void resetStats() {
		for (int index = 0; index < 5; index++)
			stats[index] = 0;
	}

	private static void drawResults() {
		// Scoring and saving run only when stateFrames is 1, so the save is written once per
		// results screen.
		if (stateFrames == 1) {
			unloadLevel();
			// For example, difficulty 0 with 10 kills, 5 collected and 200 s gives 200 + 15*50 +
			// 200 = 1150. A time of 600 s or more earns no time bonus.
			int score = baseScores[difficulty] + stats[0] * pointsEach[difficulty]
					+ stats[3] * pointsEach[difficulty];
			int seconds = stats[2] / 1000;
			int timeBonus = 0;
			if (seconds < 180)
				timeBonus = bonusTierA[difficulty];
			else if (seconds < 300)
				timeBonus = bonusTierB[difficulty];
			else if (seconds < 600)
				timeBonus = bonusTierC[difficulty];

			int total = score + timeBonus;
			if (gameMode == 2) {
				// In gameMode 2 the largest time and kill count are kept as shorts at offsets 213
				// and 215.
				short bestTime = readShortAt(saveData, 213);
				short bestKills = readShortAt(saveData, 215);
				int time = stats[2] / 1000;
				int kills = stats[0];
				if (time > bestTime)
					writeShort(saveData, 213, (short) time);

				if (kills > bestKills)
					writeShort(saveData, 215, (short) kills);
			} else if (gameMode == 1) {
				// In gameMode 1, each stage keeps its best total at 96 + 2*stage and its best time
				// at 123 + 2*stage. The time is capped at the limit, and 0 means no time has been
				// stored yet.
				if (total > readShortAt(saveData, 96 + currentStage * 2))
					writeShort(saveData, 96 + currentStage * 2, (short) total);

				int cappedSeconds;
				if ((cappedSeconds = stats[2] / 1000) > timeLimits[currentStage])
					cappedSeconds = timeLimits[currentStage];

				short bestTime;
				if ((bestTime = readShortAt(saveData, 123 + currentStage * 2)) == 0
						|| cappedSeconds < bestTime)
					writeShort(saveData, 123 + currentStage * 2, (short) cappedSeconds);
			} else {
				// Each difficulty owns nine shorts; for example, difficulty 1 at stage 2 uses offset
				// 42 + 18 + 4 = 64.
				if (total > readShortAt(saveData, 42 + difficulty * 9 * 2 + currentStage * 2))
					writeShort(saveData, 42 + difficulty * 9 * 2 + currentStage * 2, (short) total);

				writeShort(saveData, 141 + currentStage * 2, (short) Actor.collectibleCount);
				int collected;
				if ((collected = stats[3]) > readShortAt(saveData, 159 + difficulty * 9 * 2 + currentStage * 2))
					writeShort(saveData, 159 + difficulty * 9 * 2 + currentStage * 2, (short) collected);

				// This needs Actor.collectibleCount to be nonzero; 8 collected out of 10 gives 80 and
				// sets the stage flag.
				if (collected * 100 / Actor.collectibleCount >= 80)
					writeByte(saveData, 114 + currentStage, 1);

				writeByte(saveData, 12 + difficulty, (byte) upgradeCount);
				writeByte(saveData, 15 + difficulty * 9 + currentStage, (byte) stageUpgrades);
				// The stage is advanced before the progress bytes are written, so offset 9 +
				// difficulty holds the next stage and offset 6 + difficulty keeps the highest stage
				// reached.
				currentStage++;
				writeByte(saveData, 3, difficulty);
				writeByte(saveData, 9 + difficulty, currentStage);
				if (readByteAt(saveData, 6 + difficulty) < currentStage)
					writeByte(saveData, 6 + difficulty, currentStage);

				if (currentStage >= 9)
					if (difficulty == 0)
						writeByte(saveData, 4, 1);
					else if (difficulty == 1)
						writeByte(saveData, 5, 1);

				syncSave(true);
			}
		}
		if (backgroundImage == null)
			loadBackground(0);

		graphics.drawImage(backgroundImage, 0, 0, 0);
		fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
		uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
		if (gameMode == 2) {
			fontSmall.currentPalette = 0;
			int total = 0;
			int kills = stats[0];
			// The gameMode 2 tally scores kills*50 plus seconds*10, so 12 kills and 95 s show
			// 1550, with the time printed as 1:35.
			if (stateFrames > 0) {
				fontSmall.drawTextAt(graphics, getString(0, 70), 15, 120, 6);
				fontSmall.drawTextAt(graphics, "" + kills, 225, 120, 10);
				total += kills * (pointsEach[0]);
			}
			if (stateFrames > 10) {
				fontSmall.drawTextAt(graphics, getString(0, 73), 15, 140, 6);
				int seconds;
				int timeBonus = (seconds = stats[2] / 1000) * 10;
				String timeText = seconds / 60 + ":";
				// A zero is padded in for seconds below 10, so 65 s prints as 1:05.
				int rest;
				if ((rest = seconds % 60) < 10)
					timeText = timeText + "0";

				fontSmall.drawTextAt(graphics, timeText + rest, 226, 140, 10);
				total += timeBonus;
			}
			fontSmall.drawTextAt(graphics, getString(0, 75), 15, 200, 6);
			fontSmall.drawTextAt(graphics, "" + formatNumber(total), 225, 200, 10);
		} else {
			fontSmall.currentPalette = 0;
			int row = 0;
			// The four labels appear at 10-frame intervals, and each value appears with its label;
			// the item count is shown but adds nothing to the total.
			while (row < 4) {
				if (stateFrames > 10 * row)
					fontSmall.drawTextAt(graphics, getString(0, 70 + row), 15, 100 + 20 * row, 6);
				row++;
			}
			int total = baseScores[difficulty];
			int kills = stats[0];
			if (stateFrames > 0) {
				fontSmall.drawTextAt(graphics, "" + kills, 225, 100, 10);
				total += kills * pointsEach[difficulty];
			}
			if (stateFrames > 10) {
				fontSmall.drawTextAt(graphics, "" + stats[1], 225, 120, 10);
			}
			if (stateFrames > 20) {
				int collected = stats[3];
				fontSmall.drawTextAt(graphics, "" + collected + "/" + Actor.collectibleCount, 225,
						140, 10);
				total += collected * pointsEach[difficulty];
			}
			if (stateFrames > 30) {
				int seconds = stats[2] / 1000;
				int timeBonus = 0;
				if (seconds < 180)
					timeBonus = bonusTierA[difficulty];
				else if (seconds < 300)
					timeBonus = bonusTierB[difficulty];
				else if (seconds < 600)
					timeBonus = bonusTierC[difficulty];

				String timeText = seconds / 60 + ":";
				int rest;
				if ((rest = seconds % 60) < 10)
					timeText = timeText + "0";

				fontSmall.drawTextAt(graphics, timeText + rest, 226, 160, 10);
				total += timeBonus;
			}
			fontSmall.drawTextAt(graphics, getString(0, 75), 15, 220, 6);
			fontSmall.drawTextAt(graphics, "" + formatNumber(total), 225, 220, 10);
		}
		// The second prompt line is dropped when no next stage follows.
		if (gameMode == 1 || gameMode == 2 || gameMode == 0 && currentStage >= 9)
			drawSoftKeys(getString(0, 76), "");
		else
			drawSoftKeys(getString(0, 76), getString(0, 17));
		if (gameMode == 1 || gameMode == 2) {
			if (wasPressed(131072)) {
				changeState(2);
				return;
			}
		} else if (wasPressed(327712)) {
			if (currentStage < 9)
				changeState(9);
		} else if (wasPressed(131072)) {
			menuCursor = 0;
			changeState(2);
		}
	}

	/**
	 * Draws a 2 px bar across the bottom of the screen, which requires max to be nonzero; 30 of
	 * 120 fills 60 px and shows 25%.
	 */
	static final void drawProgressBar(int value, int max) {
		graphics.setClip(0, 280, 240, 40);
		graphics.setColor(4737096);
		graphics.fillRect(0, 280, 240, 2);
		if (value > 0) {
			graphics.setColor(16711680);
			graphics.fillRect(0, 280, value * 240 / max, 2);
		}
		fontSmall.drawTextAt(graphics, "" + (value * 100 / max) + "%", 120, 290, 17);
	}


    /*
     * Runs the per-frame screen logic of the game canvas: the level intro, level start, the main menu
     * and its input, the curtain bars, the HUD bars, the upgrade pointer and enemy power bars. Every
     * routine draws through the shared static graphics object and reads the shared frame counter
     * stateFrames, so they all rely on one another's static fields rather than on parameters. The menu
     * is a table of item ids per section, walked with menuCursor; pushState and popState keep a small
     * stack of (gameState, section, cursor) so submenus can return to where they were opened. Level
     * choices end in loadLevel, which switches to state 9, and updateLevelLoading later switches to the play
     * state 8 once loading and the start input are both done. Per-difficulty progress lives in the saveData
     * byte array at fixed offsets and is written back with syncSave.
     */
    /**
     * Draws one frame of the intro for currentStage, with stateFrames as the clock: up to frame 87
     * a progress bar, from 90 to 101 a character sliding in, after 102 an idle loop with a prompt
     * that blinks on for 5 of every 10 frames.
     */
    private static void drawLevelIntro() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
        if (stateFrames <= 87) {
            drawProgressBar(stateFrames, 87);
        } else if (stateFrames > 102 && stateFrames % 10 < 5) {
            fontSmall.drawTextAt(graphics, getString(0, 9), 120, 290, 17);
        }
        graphics.setClip(0, 0, 240, 320);
        // Before frame 90 the animation state is kept cleared so the slide always starts from the
        // first frame of its sequence.
        if (stateFrames < 90) {
            animSeq = -1;
            animFrame = 0;
            animFrameTicks = 0;
        } else if (stateFrames < 102) {
            // The character slides into place between frames 90 and 102
            if (levelKinds[currentStage] == 4) {
                // Climbs from 340 at frame 90 to 340 - 1100/12 = 249 at frame 101, close to the
                // resting y of 240 used after frame 102.
                int slideY = 340 - 100 * (stateFrames - 90) / 12;
                // A sequence that has run past its last frame is restarted, so the animation loops
                // for as long as the slide lasts.
                if (animSeq == -1 || animFrame >= spriteSheets[22].getAnimFrameCount(animSeq)) {
                    animSeq = 0;
                    animFrame = 0;
                    animFrameTicks = 0;
                }
                spriteSheets[22].drawAnimPart(graphics, animSeq, animFrame, 120, slideY, 0, 0, 0);
                animFrameTicks++;
                // Each frame is held for getFrameDuration ticks before advancing, e.g. a duration
                // of 3 shows it for three calls.
                if (animFrameTicks >= spriteSheets[22].getFrameDuration(animSeq, animFrame)) {
                    animFrame++;
                    animFrameTicks = 0;
                }
            } else {
                // Moves left from 270 at frame 90 to 270 - 1650/12 = 133 at frame 101, close to
                // the resting x of 120 used afterwards.
                int slideX = 270 - 150 * (stateFrames - 90) / 12;
                if (animSeq == -1 || animFrame >= spriteSheets[0].getAnimFrameCount(animSeq)) {
                    animSeq = 2;
                    animFrame = 0;
                    animFrameTicks = 0;
                }
                spriteSheets[0].drawAnimPart(graphics, animSeq, animFrame, slideX, 280, 1, 0, 0);
                animFrameTicks++;
                if (animFrameTicks >= spriteSheets[0].getFrameDuration(animSeq, animFrame)) {
                    animFrame++;
                    animFrameTicks = 0;
                }
                // Clearing on the last slide frame makes the idle branch pick a fresh sequence
                // instead of carrying on the slide sequence 2.
                if (stateFrames == 101) {
                    animSeq = -1;
                    animFrame = 0;
                    animFrameTicks = 0;
                }
            }
        } else if (levelKinds[currentStage] == 4) {
            if (animSeq == -1 || animFrame >= spriteSheets[22].getAnimFrameCount(animSeq)) {
                animSeq = 0;
                animFrame = 0;
                animFrameTicks = 0;
            }
            spriteSheets[22].drawAnimPart(graphics, animSeq, animFrame, 120, 240, 0, 0, 0);
            animFrameTicks++;
            if (animFrameTicks >= spriteSheets[22].getFrameDuration(animSeq, animFrame)) {
                animFrame++;
                animFrameTicks = 0;
            }
        } else {
            if (animSeq == -1 || animFrame >= spriteSheets[0].getAnimFrameCount(animSeq)) {
                // A new idle sequence of 160 plus randomRange(0, 3) is chosen each time the
                // previous one ends.
                animSeq = 160 + randomRange(0, 3);
                animFrame = 0;
                animFrameTicks = 0;
            }
            spriteSheets[0].drawAnimPart(graphics, animSeq, animFrame, 120, 280, 1, 0, 0);
            animFrameTicks++;
            if (animFrameTicks >= spriteSheets[0].getFrameDuration(animSeq, animFrame)) {
                animFrame++;
                animFrameTicks = 0;
            }
        }
        if (gameMode == 2) {
            fontSmall.currentPalette = 0;
            fontSmall.drawTextAt(graphics, getString(0, 36), 120, 13, 17);
            // The clip keeps the scrolling text inside a band 98 pixels high starting at y 97.
            graphics.setClip(0, 97, 240, 98);
            bodyFont.currentPalette = 0;
            String text = getString(2, 22);
            // The text starts at y 195, the bottom of the band, and moves up by introScroll; it
            // only scrolls once the progress bar is done and while the drawing still reports a
            // value above 98.
            int textBottom = bodyFont.layoutText(graphics, text, 120, 195 - introScroll, 230, -1, -1, 17, 0);
            if (stateFrames > 87 && textBottom > 98) {
                introScroll++;
            }
            // Once the offset exceeds the text height plus the band height, the text has fully
            // left the band and starts again from the bottom.
            if (introScroll > bodyFont.measureWrappedHeight(text, 230) + 98) {
                introScroll = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        fontSmall.currentPalette = 0;
        // Stage numbers are shown 1-based, so stage 0 is labelled 1.
        fontSmall.drawTextAt(graphics, new StringBuffer().append(getString(0, 10)).append(" ").append(currentStage + 1).toString(), 120, 3, 17);
        // String ids are not consecutive: stages 0 to 3 use ids 0 to 3, stage 4 uses 5 and stages
        // 5 to 8 use 7 to 10, e.g. stage 6 reads id 8.
        if (currentStage < 4) {
            fontSmall.drawTextAt(graphics, getString(2, 0 + currentStage), 120, 23, 17);
        } else if (currentStage == 4) {
            fontSmall.drawTextAt(graphics, getString(2, 0 + currentStage + 1), 120, 23, 17);
        } else {
            fontSmall.drawTextAt(graphics, getString(2, 0 + currentStage + 2), 120, 23, 17);
        }
        if (gameMode == 0) {
            bodyFont.currentPalette = 1;
            // French text gets a space before the colon.
            bodyFont.drawTextAt(graphics, new StringBuffer().append(getString(0, 79)).append(languageCode.equals("FR") ? " :" : ":").toString(), 15, 62, 20);
            bodyFont.currentPalette = 0;
            // The value shown is the string 29, 30 or 31 chosen by difficulty.
            bodyFont.drawTextAt(graphics, getString(0, 29 + difficulty), 225, 62, 24);
        }
        graphics.setClip(0, 97, 240, 98);
        bodyFont.currentPalette = 0;
        String text;
        // The body text skips ids the same way as the title, offset by 11: stage 4 reads 16 and
        // stage 5 reads 18.
        if (currentStage < 4) {
            text = getString(2, 11 + currentStage);
        } else if (currentStage == 4) {
            text = getString(2, 11 + currentStage + 1);
        } else {
            text = getString(2, 11 + currentStage + 2);
        }
        int textBottom = bodyFont.layoutText(graphics, text, 120, 195 - introScroll, 230, -1, -1, 17, 0);
        if (stateFrames > 87 && textBottom > 98) {
            introScroll++;
        }
        if (introScroll > bodyFont.measureWrappedHeight(text, 230) + 98) {
            introScroll = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Called each frame while a level loads; it starts play only when loadStep reports the
     * step for this frame done, input mask 65568 was pressed and the blinking prompt phase (after
     * frame 102) is reached.
     */
    private static void updateLevelLoading() {
        drawLevelIntro();
        if (loadStep(stateFrames) && wasPressed(65568) && stateFrames > 102) {
            writeShort(Actor.saveData, 0, (short) 0);
            resetPlayerState();
            initLevel();
            createHudActors();
            stopFade();
            // With curtainTarget 0 and curtainHeight 160 the two curtain bars start by covering the full
            // 320-pixel height and updateCurtain opens them 20 pixels per call, reaching 0 after 8
            // calls.
            curtainHeight = 160;
            curtainTarget = 0;
            if (levelKinds[currentStage] != 4) {
                int[] layerRect = new int[4];
                parallaxSheet.fillAnimRect(layerRect, 0, 0, -1, 0, 0, 0);
                // Stored value is the difference between entries 2 and 0 of the rectangle returned
                // for frame 0 of the parallax sheet.
                parallaxWidth = layerRect[2] - layerRect[0];
            }
            inputDelay = 2;
            changeState(8);
        }
        System.gc();
    }

    /**
     * Draws the menu frame and routes input: the navigation helper is skipped while a confirmation
     * prompt is open, so menuCursor still points at the item that opened it when handleMenuInput
     * reads it.
     */
    private static void drawMainMenu() {
        int result;
        // matchKeySequence result 0 toggles allCleared, which opens every level in level select;
        // result 1 toggles Actor.enemiesPassive.
        if ((result = matchKeySequence()) == 0) {
            allCleared = !allCleared;
        } else if (result == 1) {
            Actor.enemiesPassive = !Actor.enemiesPassive;
        }
        graphics.setClip(0, 0, 240, 320);
        // Loaded on demand because loadLevel drops the image to free memory.
        if (backgroundImage == null) {
            loadBackground(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
        uiSprite.drawAnimPart(graphics, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 0;
        drawMenu(currentSection, 120);
        fontSmall.currentPalette = 0;
        if (confirmOpen) {
            drawDialogBox();
        } else {
            // Section 2 is the level list, whose table row holds a single entry, so its length
            // comes from levelListSize instead.
            handleNavigation(currentSection == 2 ? levelListSize : menuItems[currentSection].length);
        }
        handleMenuInput(currentSection);
    }

    /**
     * Must be paired with popState; the cursor starts at 0 in the new submenu while the old one is
     * kept for return.
     */
    public static final void pushState() {
        menuStackTop++;
        menuStackStates[menuStackTop] = gameState;
        menuStackSections[menuStackTop] = currentSection;
        menuStackCursors[menuStackTop] = menuCursor;
        menuCursor = 0;
    }

    /**
     * Restores the saved screen and cursor and resets stateFrames so time-based effects restart on
     * the restored screen.
     */
    public static final void popState() {
        gameState = menuStackStates[menuStackTop];
        currentSection = menuStackSections[menuStackTop];
        menuCursor = menuStackCursors[menuStackTop];
        menuStackTop--;
        stateFrames = 0;
    }

    /**
     * Handles one frame of menu input for the given section: with a prompt open, 131072 cancels
     * and 262144 confirms the item at the cursor; otherwise 131072 goes back and 327712 selects.
     */
    private static void handleMenuInput(int menu) {
        if (confirmOpen) {
            // A confirmation prompt is open
            if (wasPressed(131072)) {
                confirmOpen = false;
                stateFrames = 0;
                return;
            }
            if (wasPressed(262144)) {
                playSound(19);
                confirmOpen = false;
                // Item 8 confirmed sets gameState 11, item 13 restarts the level, item 0 resets
                // the game to state 2, and item 80 rewrites the save.
                if (menuItems[menu][menuCursor] == 8) {
                    gameState = 11;
                    return;
                }
                if (menuItems[menu][menuCursor] == 13) {
                    restartLevel(false);
                    return;
                }
                if (menuItems[menu][menuCursor] == 0) {
                    unloadLevel();
                    changeState(2);
                    return;
                }
                if (menuItems[menu][menuCursor] == 80) {
                    resetSave();
                    return;
                }
                // Confirming a new game over a used difficulty clears its progress bytes, its 9
                // level bytes and its 9 level shorts, e.g. difficulty 1 clears bytes 7, 10 and 13, bytes
                // 24 to 32 and shorts at 177 to 193, then saves and starts level 0.
                if (menuItems[menu][menuCursor] == 29 || menuItems[menu][menuCursor] == 30
                        || menuItems[menu][menuCursor] == 31) {
                    popState();
                    writeByte(saveData, 6 + difficulty, 0);
                    writeByte(saveData, 9 + difficulty, 0);
                    writeByte(saveData, 12 + difficulty, 0);
                    for (int stage = 0; stage < 9; stage++) {
                        writeByte(saveData, 15 + difficulty * 9 + stage, 0);
                        writeShort(saveData, 159 + difficulty * 9 * 2 + stage * 2, (short) 0);
                    }
                    syncSave(true);
                    loadLevel(0);
                    return;
                }
            }
        } else if (wasPressed(131072)) {
            if (menu == 2 || menu == 7 || menu == 5 || menu == 6 || menu == 4 || menu == 8) {
                popState();
                // Leaving section 5 lands on section 3 only when the stored level of the last difficulty
                // is between 1 and 8, otherwise on section 0.
                if (menu == 5) {
                    if (readByteAt(saveData, 9 + readByteAt(saveData, 3)) != 0
                            && readByteAt(saveData, 9 + readByteAt(saveData, 3)) < 9) {
                        currentSection = 3;
                        return;
                    }
                    currentSection = 0;
                    return;
                }
                if (menu == 6) {
                    return;
                }
            } else if (menu == 1) {
                changeState(8);
                return;
            }
        } else if (wasPressed(327712)) {
            if (menu == 2) {
                // In mode 1 a level whose unlock byte at 114 + index is 0 cannot be chosen unless
                // allCleared is set; the early return also skips the sound.
                if (gameMode == 1 && readByteAt(saveData, 114 + menuCursor) == 0 && !allCleared) {
                    return;
                }
                playSound(19);
                // The index is kept before popping because popState restores the older cursor; two
                // pops unwind the level list and the screen that opened it.
                int savedIndex = menuCursor;
                popState();
                popState();
                loadLevel(savedIndex);
                return;
            }
            // The selected item id, not its position, decides the action; each case that breaks
            // ends with the select sound.
            switch (menuItems[menu][menuCursor]) {
                case 0:
                    confirmOpen = true;
                    break;
                // Item 1 starts a new game through the difficulty choice with stageSelect false, while
                // item 3 goes to the same section with stageSelect true to choose a level.
                case 1:
                    pushState();
                    menuCursor = 0;
                    currentSection = 4;
                    gameMode = 0;
                    stageSelect = false;
                    break;
                case 2:
                    gameMode = 0;
                    // Item 2 continues with the difficulty stored at byte 3 and the level stored for
                    // that difficulty.
                    difficulty = readByteAt(saveData, 3);
                    loadLevel(readByteAt(saveData, 9 + difficulty));
                    break;
                case 3:
                    gameMode = 0;
                    pushState();
                    menuCursor = 0;
                    currentSection = 4;
                    stageSelect = true;
                    break;
                case 4:
                    pushState();
                    menuCursor = 0;
                    // gameState 14 opens section 6, which lacks item 80 of section 5.
                    currentSection = gameState == 14 ? 6 : 5;
                    break;
                case 5:
                    pushState();
                    changeState(4);
                    menuCursor = 0;
                    scorePage = 0;
                    break;
                case 6:
                    pushState();
                    menuCursor = 0;
                    currentSection = 7;
                    break;
                case 7:
                    pushState();
                    changeState(6);
                    break;
                case 8:
                    confirmOpen = true;
                    break;
                case 12:
                    changeState(8);
                    break;
                case 13:
                    confirmOpen = true;
                    break;
                case 24:
                    // soundEnabled and musicEnabled flip together; turning music off stops it and clears
                    // currentTrack so a later request restarts playback, while turning it on in
                    // state 2 restarts track 0.
                    musicEnabled = !musicEnabled;
                    soundEnabled = !soundEnabled;
                    stateFrames = 0;
                    if (!musicEnabled) {
                        stopAllMusic();
                        currentTrack = -1;
                        break;
                    } else if (gameState == 2) {
                        requestTrack(0, 1);
                        break;
                    }
                    break;
                case 28:
                    // Ignored while a dialog is still showing.
                    if (Dialog.isFinished()) {
                        setSaveFlag(0);
                        pushState();
                        changeState(7);
                        Dialog.show(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                    }
                    break;
                case 29:
                case 30:
                case 31:
                    // The cursor 0 to 2 is the difficulty; difficulties 1 and 2 stay locked until
                    // their bytes 4 and 5 are non-zero.
                    difficulty = menuCursor;
                    if (difficulty == 1 && readByteAt(saveData, 4) == 0) {
                        return;
                    }
                    if (difficulty == 2 && readByteAt(saveData, 5) == 0) {
                        return;
                    }
                    if (stageSelect) {
                        if (allCleared) {
                            levelListSize = 9;
                        } else {
                            // Levels offered are the stored progress plus one, capped at 9, e.g.
                            // progress 3 gives 4 levels.
                            levelListSize = readByteAt(saveData, 6 + difficulty) + 1;
                            if (levelListSize > 9) {
                                levelListSize = 9;
                            }
                        }
                        pushState();
                        menuCursor = 0;
                        currentSection = 2;
                        break;
                    } else if (readByteAt(saveData, 6 + difficulty) > 0) {
                        confirmOpen = true;
                        break;
                    } else {
                        popState();
                        loadLevel(0);
                        break;
                    }
                default:
                    if (menuItems[menu][menuCursor] == 34) {
                        pushState();
                        menuCursor = 0;
                        currentSection = 8;
                    } else if (menuItems[menu][menuCursor] == 35) {
                        gameMode = 1;
                        levelListSize = 9;
                        pushState();
                        menuCursor = 0;
                        currentSection = 2;
                    } else if (menuItems[menu][menuCursor] == 36) {
                        gameMode = 2;
                        // Mode 2 starts only when isGameWon holds; otherwise it returns at once
                        // without the sound.
                        if (isGameWon()) {
                            popState();
                            loadLevel(0);
                            break;
                        }
                        return;
                    } else if (menuItems[menu][menuCursor] == 46
                            || menuItems[menu][menuCursor] == 47) {
                        helpTopic = menuCursor;
                        pushState();
                        changeState(5);
                        menuCursor = 0;
                    } else if (menuItems[menu][menuCursor] == 80) {
                        confirmOpen = true;
                    } else if (menuItems[menu][menuCursor] == 87) {
                        tipsEnabled = !tipsEnabled;
                        stateFrames = 0;
                        // Byte 2 stores the inverse of tipsEnabled: 0 when set, 1 when clear.
                        writeByte(saveData, 2, (byte) (tipsEnabled ? 0 : 1));
                        syncSave(true);
                    }
                    break;
            }
            playSound(19);
        }
    }

    /**
     * Dropping both background images before switching to state 9 lets the menu reload them lazily
     * later.
     */
    static final void loadLevel(int stage) {
        titleImage = null;
        backgroundImage = null;
        currentStage = stage;
        changeState(9);
    }

    /**
     * spriteSheets must exist before the common sprites load, and the dialog system is set up before
     * the first state change.
     */
    private static void createSprites() throws Exception {
        spriteSheets = new SpriteSheet[52];
        loadCommonSprites();
        loadSoundBank();
        Dialog.init(GloftPOPZ.instance, GloftPOPZ.canvas, 240, 320);
        String censoredProp;
        if ((censoredProp = GloftPOPZ.instance.getAppProperty("GL-Censored")) != null) {
            censoredProp.trim().toLowerCase().compareTo("true");
        }
        changeState(1);
    }

    /**
     * Moves the bar height curtainHeight toward curtainTarget by 20 per call, snapping once within 20, e.g.
     * from 0 toward 160 it goes 20, 40 and so on; each bar is curtainHeight high, so at 160 they meet
     * and cover the screen.
     */
    private static void updateCurtain(int frame) {
        // Move the black bars towards their target height in steps of 20
        if (curtainTarget != curtainHeight) {
            int diff;
            if ((diff = curtainTarget - curtainHeight) > -20 && diff < 20) {
                curtainHeight = curtainTarget;
            } else {
                curtainHeight += diff > 0 ? 20 : -20;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (curtainHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, curtainHeight);
            graphics.fillRect(0, 320 - curtainHeight, 240, curtainHeight);
        }
    }

    /**
     * Rebuilds the four HUD actors on uiSprite with fixed animations and positions, then the
     * upgrade pointer, and clears the optional HUD references.
     */
    private static void createHudActors() {
        hudPortrait = null;
        hudPortrait = new Actor();
        hudPortrait.sprite = uiSprite;
        hudPortrait.setState(7);
        hudPortrait.posX = 0;
        hudPortrait.posY = 0;
        switchIcon = null;
        switchIcon = new Actor();
        switchIcon.sprite = uiSprite;
        switchIcon.setState(8);
        switchIcon.posX = 96;
        switchIcon.posY = 80;
        hudMarker = null;
        hudMarker = new Actor();
        hudMarker.sprite = uiSprite;
        hudMarker.setState(14);
        hudMarker.posX = 273;
        hudMarker.posY = 278;
        depthHudIcon = null;
        depthHudIcon = new Actor();
        depthHudIcon.sprite = uiSprite;
        depthHudIcon.setState(13);
        depthHudIcon.posX = 176;
        depthHudIcon.posY = 259;
        createPointerSprite();
        gaugeIcon = null;
        anchorIcon = null;
    }

    /**
     * Draws the HUD each frame unless introOverlay is at least 1; a positive switchTicks runs the
     * player-switch sequence, otherwise the bar of the current player is shown.
     */
    private static void drawHudBars() {
        if (introOverlay >= 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int hudOffset = 0;
        boolean showAltBar;
        if (switchTicks > 0) {
            if (switchTicks == 27) {
                // The label x starts at 300 when the count is 27; after 6 more frames above 20 it
                // is 300 - 6*30 = 120, the screen centre, and it slides off again once the count
                // drops below 7.
                switchLabelX = 300;
            }
            if (switchTicks != 7) {
                switchTicks--;
            }
            if (Actor.altControlled) {
                switchIcon.setState(9);
                if (switchTicks > 7) {
                    hudMarker.posX -= 4;
                }
            } else {
                switchIcon.setState(8);
                if (switchTicks > 7) {
                    hudMarker.posX += 4;
                }
            }
            int labelY;
            // The label follows the active actor's screen y less 160, falling back to 80 when that
            // would be above 15.
            if ((labelY = (Actor.altControlled ? altActor.posY : hero.posY) - 160 - scrollY) < 15) {
                labelY = 80;
            }
            drawPanel(0, labelY, 240, 60);
            if (switchTicks > 20 || switchTicks < 7) {
                switchLabelX -= 30;
            }
            fontSmall.drawTextAt(graphics, getString(0, Actor.altControlled ? 77 : 78), switchLabelX, labelY + 23, 17);
            if (switchTicks <= 20 && switchTicks >= 7 && stateFrames % 10 < 5) {
                fontSmall.drawTextBlockWidth(graphics, getString(0, 39), 120, 220, 240, 17);
            }
            if (switchTicks == 17) {
                if (Actor.altControlled) {
                    hudPortrait.setState(12);
                } else {
                    hudPortrait.setState(7);
                }
            }
            // The HUD offset goes from -5 at 26 down to -45 at 18, is -50 at 17 and returns to -5
            // at 8, so the portrait and the bar swap at 17 while the HUD is raised furthest.
            if (switchTicks > 17) {
                hudOffset = (switchTicks - 27) * 5;
            } else if (switchTicks > 7) {
                hudOffset = (switchTicks - 7) * -5;
            } else {
                hudOffset = 0;
            }
            // Pressing during the hold or the late part of the sequence jumps straight to 6,
            // setting the portrait as at 17.
            if (switchTicks < 22 && switchTicks > 6 && wasPressed(65568)) {
                switchTicks = 6;
                if (Actor.altControlled) {
                    hudPortrait.setState(12);
                } else {
                    hudPortrait.setState(7);
                }
            }
            if (switchTicks >= 17) {
                showAltBar = !Actor.altControlled;
            } else {
                showAltBar = Actor.altControlled;
            }
        } else {
            showAltBar = Actor.altControlled;
            if (Actor.altControlled) {
                hudMarker.posX = 197;
                hudMarker.posY = 278;
            } else {
                hudMarker.posX = 273;
                hudMarker.posY = 278;
            }
        }
        // The offset is added only for drawing and then removed, so the stored position is
        // unchanged.
        hudPortrait.posY += hudOffset;
        hudPortrait.animate(0, 0);
        hudPortrait.draw();
        hudPortrait.posY -= hudOffset;
        hudMarker.animate(0, 0);
        hudMarker.draw();
        if (showAltBar) {
            graphics.setColor(15289387);
            // The second player's bar is 71 pixels at 150 health.
            graphics.fillRect(45, 20 + hudOffset, altActor.health * 71 / 150, 1);
            graphics.setColor(16751710);
            graphics.fillRect(45, 20 + hudOffset + 1, altActor.health * 71 / 150, 1);
            graphics.setColor(9188641);
            graphics.fillRect(45, 20 + hudOffset + 2, altActor.health * 71 / 150, 1);
            graphics.setColor(14896935);
            graphics.fillRect(45, 20 + hudOffset + 3, altActor.health * 71 / 150, 1);
        } else {
            // The marker sits at the larger of barMax - barRefill and barMax - 12, scaled by
            // 141/100, e.g. barMax 64 with no refill pending gives x 25 + 90 = 115.
            if (barMax > 52) {
                uiSprite.drawAllParts(graphics, 12, 25 + (barMax - barRefill > barMax - 12 ? barMax - barRefill : barMax - 12)
                        * 141 / 100, 15 + hudOffset, 0, 0, 0);
            }
            graphics.setColor(16744576);
            // The four-pixel band drawn first shows health plus recentDamage behind the four coloured
            // one-pixel rows of health.
            graphics.fillRect(48, 21 + hudOffset, (hero.health + hero.recentDamage) * 141 / 100, 4);
            // While barRefill is positive the bar grows by one unit per frame toward barMax; while
            // barFill is positive it grows toward health the same way.
            if (barRefill > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + hudOffset, (barMax - barRefill) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + hudOffset + 1, (barMax - barRefill) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + hudOffset + 2, (barMax - barRefill) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + hudOffset + 3, (barMax - barRefill) * 141 / 100, 1);
                barRefill--;
            } else if (barFill > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + hudOffset, (hero.health - barFill) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + hudOffset + 1, (hero.health - barFill) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + hudOffset + 2, (hero.health - barFill) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + hudOffset + 3, (hero.health - barFill) * 141 / 100, 1);
                barFill--;
            } else {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + hudOffset, hero.health * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + hudOffset + 1, hero.health * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + hudOffset + 2, hero.health * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + hudOffset + 3, hero.health * 141 / 100, 1);
            }
        }
        drawDepthGauge();
        if (gameState == 8) {
            uiSprite.drawAllParts(graphics, 40, 240, 320, 0, 0, 0);
        }
        // The stat counter at x 85 is drawn only outside kind 4 stages and mode 2; kind 4 stages
        // draw depthHudIcon instead while anchorObject is null.
        if (levelKinds[currentStage] != 4) {
            if (gameMode != 2) {
                graphics.setClip(0, 0, 240, 320);
                fontSmall.drawTextAt(graphics, new StringBuffer().append("").append(stats[3]).toString(), 85,
                        25 + hudOffset, 20);
                return;
            }
        } else if (anchorObject == null) {
            depthHudIcon.animate(0, 0);
            depthHudIcon.draw();
        }
    }

    private static void createPointerSprite() {
        upgradePointer = new Actor();
        upgradePointer.sprite = getSpriteSheet(25);
    }

    /**
     * Keeps the pointer at the screen centre in world coordinates and advances it by upgradePointer.state
     * once each animation ends: states 0 to 2 step to animation 6 + upgradePieces, states 3 to 5
     * return to play state 8.
     */
    private static void updatePointer() {
        upgradePointer.posX = 120 + scrollX;
        upgradePointer.posY = 160 + scrollY;
        upgradePointer.updateAndDraw();
        switch (upgradePointer.state) {
            case 0:
            case 1:
            case 2:
                if (upgradePointer.isFinished()) {
                    upgradePointer.setState(6 + upgradePieces);
                    upgradePieces++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (upgradePointer.isFinished()) {
                    changeState(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (upgradePointer.isFinished()) {
                    // After three steps the bar maximum grows by 12 and upgradePieces 88 marks the
                    // refill phase; three lines are drawn from the pointer to the bar end at y 23
                    // until drawHudBars has run barRefill down to 0, then health is filled to
                    // barMax.
                    if (upgradePieces == 3) {
                        barMax += 12;
                        barRefill = barMax - hero.health;
                        upgradePieces = 88;
                        return;
                    }
                    if (upgradePieces == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(upgradePointer.bounds[0] - scrollX, upgradePointer.bounds[1] - scrollY,
                                46 + (barMax - barRefill) * 141 / 100, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(upgradePointer.bounds[0] - 1 - scrollX, upgradePointer.bounds[1] - scrollY,
                                45 + (barMax - barRefill) * 141 / 100, 23);
                        graphics.drawLine(upgradePointer.bounds[0] + 1 - scrollX, upgradePointer.bounds[1] - scrollY,
                                47 + (barMax - barRefill) * 141 / 100, 23);
                        if (barRefill <= 0) {
                            hero.health = barMax;
                            upgradePieces = 0;
                            return;
                        }
                        break;
                    } else {
                        upgradePointer.setState(3 + upgradePieces);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Draws an enemy power bar for kinds 34, 61 and 72 (only in mode2 1), taking its maximum from
     * tables indexed by difficulty or by stage kind; kinds 27 and 53 draw nothing.
     */
    private static void drawPowerBar(Actor actor) {
        int barX = 0;
        int barWidth = 0;
        int barHeight = 0;
        int barMaxValue = 0;
        int barY = 0;
        if (actor.kind == Actor.ENEMY) {
            return;
        }
        if (actor.kind == Actor.ENEMY2) {
            return;
        }
        if (actor.kind == Actor.BOSS) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (actor.mode2 == 0) {
                barMaxValue = Actor.bossHealth[difficulty];
            } else {
                barMaxValue = Actor.bossVariantHealth[difficulty];
            }
            barY = 295;
        } else if (actor.kind == 61) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (levelKinds[currentStage] == 4) {
                barMaxValue = Actor.jumpFrames[0];
            } else {
                barMaxValue = Actor.jumpFrames[1];
            }
            barY = 295;
        } else if (actor.kind == 72) {
            if (actor.mode2 != 1) {
                return;
            }
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            barMaxValue = Actor.damageTable[difficulty];
            barY = 255;
        }
        graphics.setColor(16777215);
        graphics.drawRect(barX, barY, barWidth + 1, barHeight);
        // Green above half, blinking red below
        if (actor.health > barMaxValue >> 1) {
            graphics.setColor(65280);
        } else {
            graphics.setColor(stateFrames % 2 == 0 ? 16711680 : 16777215);
        }
        int filled;
        // A living actor always shows at least one pixel, e.g. health 1 of 300 over 200 pixels
        // computes 0 and is drawn as 1.
        if ((filled = actor.health * barWidth / barMaxValue) == 0 && actor.health > 0) {
            filled = 1;
        }
        graphics.fillRect(barX + 1, barY + 1, filled, barHeight - 1);
    }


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
    // String banks, resource archive reading, number formatting, and menu drawing and navigation.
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
    static final SpriteSheet loadChunk(int id) throws Exception {
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(readEntry(id), 0);
        return sheet;
    }

    static final SpriteSheet getSpriteSheet(int index) {
        return spriteSheets[index];
    }

    /**
     * Pulls the entry from archive "/14" and closes the stream before parsing, so bank id gets the
     * strings stored under entry id.
     */
    private static void loadStringBank(int id) throws Exception {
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
            textTable[index] = new String[strCount];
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
                textTable[index][i] = strIn.readUTF();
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
        textTable[index] = null;
    }

    /**
     * No bounds or null checks, so the bank must be loaded and the index in range.
     */
    static final String getString(int bank, int index) {
        return textTable[bank][index];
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
                String separatorText = " ";
                if (separator == separatorPeriod) {
                    separatorText = ".";
                } else if (separator == separatorComma) {
                    separatorText = ",";
                }
                if (!groupLongOnly || numStr.length() >= 5) {
                    // No separator before the rightmost group.
                    if (end != numStr.length()) {
                        result = new StringBuffer().append(separatorText).append(result).toString();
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
        data[offset2] = (byte) ((value >>> 8) & 255);
        return offset2 + 1;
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
        data[offset4] = (byte) ((value >>> 24) & 255);
        return offset4 + 1;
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
        return (short) ((0xff & data[offset]) | ((0xff & data[offset + 1]) << 8));
    }

    static final int readIntAt(byte[] data, int offset) {
        int offset2 = offset + 1;
        int offset3 = offset2 + 1;
        return (0xff & data[offset]) | ((0xff & data[offset2]) << 8) | ((0xff & data[offset3]) << 16) | ((0xff & data[offset3 + 1]) << 24);
    }

    /**
     * Header layout: 2-byte total entry count, 2-byte block count, one 2-byte starting id per
     * block, then block 0's offset table. With a total of 10 and starts {0, 6}, block 0 holds 6
     * entries and its table has 7 ints.
     */
    static final void openStream(String file) throws Exception {
        // Returns even when the stream has since been closed; seekEntry reopens it on demand.
        if (archiveName != null && file.compareTo(archiveName) == 0) {
            return;
        }
        if (dataStream != null) {
            closeStream();
        }
        archiveName = file;
        dataStream = loadCompressedResource(archiveName);
        entryTotal = (short) readUnsignedShort();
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
        readOffsetTable();
    }

    // Reads the entry offset table of the current block.
    private static void readOffsetTable() throws Exception {
        // The entry count is the gap to the next block's start, or to entryTotal for the last
        // block. One more offset than entries is read so the last entry's end is known. This reads
        // from the current position, which must be at the start of the table.
        int num = 0;
        if (currentBlock == blockCount - 1) {
            num = entryTotal - blockStarts[currentBlock];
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
                dataStream = loadCompressedResource(new StringBuffer().append(archiveName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(archiveName);
                // Block 0's file begins with the archive header, which is skipped so the offset
                // table that follows can be read and dataPosition matches file offsets.
                readUnsignedShort();
                readUnsignedShort();
                for (int skip = 0; skip < blockCount; skip++) {
                    readUnsignedShort();
                }
            }
            readOffsetTable();
        } else if (dataStream == null) {
            if (currentBlock != 0) {
                dataStream = loadCompressedResource(new StringBuffer().append(archiveName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(archiveName);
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
     * Returns null for an empty entry; loadStrings and loadChunk pass that along rather than reading.
     */
    static final byte[] readEntry(int id) throws Exception {
        int size = seekEntry(id);
        if (size < 0) {
            return null;
        }
        byte[] data = new byte[size];
        readFully(data, 0, data.length);
        return data;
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
                dataStream = loadCompressedResource(new StringBuffer().append(archiveName).append(".").append(currentBlock).toString());
            } else {
                dataStream = loadCompressedResource(archiveName);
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
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        int chunkSize = 256;
        while (count > chunkSize) {
            readFully(skipBuffer, 0, chunkSize);
            count -= chunkSize;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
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
     * Label of item in menu, looked up in bank 0 through the menu's row of menuItems.
     */
    private static String optionLabel(int menu, int item) {
        return getString(0, menuItems[menu][item]);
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
     * drawSoftKeys. fontSmall, bodyFont, uiSprite, graphics and string banks 0 and 2 must be
     * ready.
     */
    private static void drawMenu(int menu, int x) {
        if (menuTitles[menu] != -1) {
            fontSmall.currentPalette = 1;
            fontSmall.drawTextAt(graphics, getString(0, menuTitles[menu]), 120, 10, 17);
        }
        // In menus 0 and 3 the item with label 28 is left out while Dialog is disabled, so it is
        // not counted toward the height.
        int count = menu == 2 ? levelListSize : menuItems[menu].length;
        if ((menu == 0 || menu == 3) && !Dialog.isEnabled()) {
            count--;
        }
        // Centres rows 21 px apart; nine items give 160 - 94 + 15 = 81 as the first row's y.
        int y = 160 - count * 21 / 2 + 15;
        if (menu == 2) {
            y += 10;
        }
        if (menu == 2) {
            int detailLines = 2;
            if (gameMode == 1) {
                detailLines = 4;
            }
            // Detail box height is a 21 px title row, 15 px per body line and 6 px padding: 87 in
            // gameMode 1 with four lines, 57 otherwise.
            int selectH = 21 + (detailLines * 15) + 6;
            // The box is centred on y 177. maxUp and maxDown are how many 21 px neighbour rows fit
            // between y 80 and the box, and between the box and y 275. For height 57 the box
            // starts at 149, leaving 3 rows each way.
            int selectY = 177 - (selectH / 2);
            int maxUp = (selectY - 80) / 21;
            int maxDown = (275 - (selectY + selectH)) / 21;
            // Both counts are capped by the items that actually exist above and below the cursor.
            int up = menuCursor < maxUp ? menuCursor : maxUp;
            int down = (levelListSize - menuCursor) - 1 < maxDown ? (levelListSize - menuCursor) - 1 : maxDown;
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
            drawGradientRect(graphics, 20, selectY + 9, 100, (detailLines * 15) + 4, 0, -1442840576, 0);
            drawGradientRect(graphics, 120, selectY + 9, 100, (detailLines * 15) + 4, -1442840576, 0, 0);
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
                // The timeLimits time is shown above the stored time for the same level; a stored
                // 0 appears as "--:--".
                bodyFont.drawTextAt(graphics, formatTime(timeLimits[menuCursor]), 180, (selectY + 21 + 30) - 3, 3);
                bodyFont.drawTextAt(graphics, getString(0, 85), 80, (selectY + 21 + 45) - 3, 3);
                bodyFont.drawTextAt(graphics, formatTime(readShortAt(saveData, 123 + (menuCursor * 2))), 180, (selectY + 21 + 45) - 3, 3);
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
                // Shows 82 when the cursor is below the count byte at 6 + difficulty, otherwise 83.
                bodyFont.drawTextAt(graphics, getString(0, 82 + (menuCursor < readByteAt(saveData, 6 + difficulty) ? 0 : 1)), 80, (selectY + 21 + 15) - 3, 3);
                String percentText = "";
                int percent = 0;
                // Percent is 100 * short at 159 + 18 * difficulty + 2 * cursor, divided by the
                // short at 141 + 2 * cursor; 30 of 40 gives 75. The positive-divisor check avoids
                // division by zero, and anything else shows 0%.
                if (menuCursor < readByteAt(saveData, 6 + difficulty) && readShortAt(saveData, 141 + (menuCursor * 2)) > 0) {
                    percent = (100 * readShortAt(saveData, 159 + ((difficulty * 9) * 2) + (menuCursor * 2))) / readShortAt(saveData, 141 + (menuCursor * 2));
                }
                percentText = new StringBuffer().append(percentText).append(percent).append("%").toString();
                bodyFont.currentPalette = 0;
                bodyFont.drawTextAt(graphics, percentText, 188, (selectY + 21 + 15) - 3, 6);
                uiSprite.drawAnimPart(graphics, 10, 0, 178, ((selectY + 21 + 15) - 3) + 1, 0, 0, 0);
            }
            drawGradientRect(graphics, 120, (selectY + (detailLines * 15)) + 13, 100, 1, -1427721419, 15119157, 0);
            drawGradientRect(graphics, 20, (selectY + (detailLines * 15)) + 13, 100, 1, 15119157, -1427721419, 0);
            // Neighbours above are placed at selectY - 21 * (distance + 1), so the nearest sits 42
            // px above the box, leaving the 21 px slot for the up arrow.
            int upIndex = menuCursor - 1;
            while (up > 0) {
                String aboveLabel = new StringBuffer().append(optionLabel(menu, 0)).append(" ").append(upIndex + 1).toString();
                if (gameMode == 1 && readByteAt(saveData, 114 + upIndex) == 0) {
                    fontSmall.currentPalette = 2;
                } else {
                    fontSmall.currentPalette = 0;
                }
                fontSmall.drawTextAt(graphics, aboveLabel, x, selectY - (21 * (menuCursor - upIndex + 1)), 3);
                up--;
                upIndex--;
            }
            // Neighbours below start 21 px under the box, leaving the slot directly under it for
            // the down arrow.
            int downIndex = menuCursor + 1;
            while (down > 0) {
                String belowLabel = new StringBuffer().append(optionLabel(menu, 0)).append(" ").append(downIndex + 1).toString();
                if (gameMode == 1 && readByteAt(saveData, 114 + downIndex) == 0) {
                    fontSmall.currentPalette = 2;
                } else {
                    fontSmall.currentPalette = 0;
                }
                fontSmall.drawTextAt(graphics, belowLabel, x, selectY + selectH + (21 * (downIndex - menuCursor)), 3);
                down--;
                downIndex++;
            }
            // Arrows show only where more items exist in that direction; the frame cycles with
            // stateFrames modulo the animation's frame count.
            if (menuCursor > 0) {
                uiSprite.drawAnimPart(graphics, 22, stateFrames % uiSprite.getAnimFrameCount(22), 120, selectY - 21, 0, 0, 0);
            }
            if (menuCursor < levelListSize - 1) {
                uiSprite.drawAnimPart(graphics, 23, stateFrames % uiSprite.getAnimFrameCount(23), 120, selectY + selectH, 0, 0, 0);
            }
        } else {
            // row and visible advance only for drawn items, so leaving out the Dialog item keeps
            // the highlight frame and text rows aligned.
            int row = 0;
            int visible = -1;
            int item = 0;
            while (item < menuItems[menu].length) {
                visible++;
                if ((menu == 0 || menu == 3) && !Dialog.isEnabled() && menuItems[menu][item] == 28) {
                    visible--;
                } else {
                    int textX = x;
                    if (menuCursor == item) {
                        drawFrameAt(y, visible);
                    }
                    String label = optionLabel(menu, item);
                    // While Dialog is enabled, its item is relabelled with string 91 for status 1
                    // or 90 for status 0; other statuses keep the table label.
                    if (Dialog.isEnabled() && menuItems[menu][item] == 28) {
                        if (Dialog.getStatus() == 1) {
                            label = getString(0, 91);
                        } else if (Dialog.getStatus() == 0) {
                            label = getString(0, 90);
                        }
                    }
                    if ((menu == 0 || menu == 3) && Dialog.isEnabled() && menuItems[menu][item] == 28) {
                        fontSmall.currentPalette = 1;
                        // Blinking marker, drawn while flag 0 is clear, on during 5 of every 10
                        // animation frames.
                        if (isSaveFlagClear(0) && stateFrames % 10 < 5) {
                            uiSprite.drawAllParts(graphics, 7, 200, 21 * row + y - SpriteSheet.textHeight / 2, 0, 0, 0);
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
                    // Items 24 and 87 append string 22 or 23 from musicEnabled and tipsEnabled
                    // respectively.
                    if (menuItems[menu][item] == 24) {
                        fontSmall.drawTextAt(graphics, new StringBuffer().append(label).append(": ").append(musicEnabled ? getString(0, 22) : getString(0, 23)).toString(), textX, 21 * row + y, 3);
                    } else if (menuItems[menu][item] == 87) {
                        fontSmall.drawTextAt(graphics, new StringBuffer().append(label).append(": ").append(tipsEnabled ? getString(0, 22) : getString(0, 23)).toString(), textX, 21 * row + y, 3);
                    } else if (menuItems[menu][item] == 28) {
                        // Clips to a 140 by 22 window so the scrolling text is cut at its edges;
                        // the full 240 by 320 clip is restored afterwards.
                        graphics.setClip(50, 21 * row + y - 11, 140, 22);
                        // Scrolls the text one pixel left per frame unless the status is 1
                        int labelX;
                        if (Dialog.getStatus() != 1) {
                            labelX = itemScrollX;
                            itemScrollX = labelX - 1;
                        } else {
                            labelX = textX;
                        }
                        fontSmall.drawTextAt(graphics, label, labelX, 21 * row + y, 3);
                        if (itemScrollX < 0) {
                            itemScrollX = 240;
                        }
                        graphics.setClip(0, 0, 240, 320);
                    } else {
                        fontSmall.drawTextAt(graphics, label, textX, 21 * row + y, 3);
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
                drawSoftKeys(getString(0, 18), "");
                return;
            } else {
                drawSoftKeys(getString(0, 18), getString(0, 88));
                return;
            }
        }
        if (menu == 8) {
            if (menuCursor != 1 || isGameWon()) {
                drawSoftKeys(getString(0, 18), getString(0, 88));
                return;
            } else {
                drawSoftKeys(getString(0, 18), "");
                return;
            }
        }
        if (menu == 2) {
            if (gameMode != 1 || readByteAt(saveData, 114 + menuCursor) != 0 || allCleared) {
                drawSoftKeys(getString(0, 18), getString(0, 88));
                return;
            } else {
                drawSoftKeys(getString(0, 18), "");
                return;
            }
        }
        // Menus 5 and 6 show string 19 on the right for their first two items.
        if (menu == 5 || menu == 6) {
            if (menuCursor < 2) {
                drawSoftKeys(getString(0, 18), getString(0, 19));
                return;
            } else {
                drawSoftKeys(getString(0, 18), getString(0, 88));
                return;
            }
        }
        // Menus 5 and 6 have already returned, so only menus 1 and 7 get string 18 on the left
        // here.
        drawSoftKeys((menu == 1 || menu == 7 || menu == 5 || menu == 6) ? getString(0, 18) : "", getString(0, 88));
    }

    /**
     * Up is checked before down, so only one move happens per call. currentSection 2 stops at the
     * ends, while other sections wrap. A listSize of zero or less is ignored.
     */
    private static void handleNavigation(int listSize) {
        if (listSize <= 0) {
            return;
        }
        if (wasPressed(16388)) {
            if (currentSection == 2 && menuCursor <= 0) {
                return;
            }
            // Adding listSize - 1 modulo listSize steps back one without going negative; cursor 0
            // of 5 becomes 4.
            menuCursor = (menuCursor + (listSize - 1)) % listSize;
            // Steps again past the Dialog item that drawMenu leaves out, using the currentSection
            // row, which must match the menu being drawn.
            if (((currentSection == 0 || currentSection == 3) && !Dialog.isEnabled()) && menuItems[currentSection][menuCursor] == 28) {
                menuCursor = (menuCursor + (listSize - 1)) % listSize;
            }
            playSound(36);
            return;
        }
        if (wasPressed(33024)) {
            // In the level list the cursor stops at the last of levelListSize entries instead of
            // wrapping.
            if (currentSection == 2 && menuCursor >= levelListSize - 1) {
                return;
            }
            menuCursor = (menuCursor + 1) % listSize;
            if (((currentSection == 0 || currentSection == 3) && !Dialog.isEnabled()) && menuItems[currentSection][menuCursor] == 28) {
                menuCursor = (menuCursor + 1) % listSize;
            }
            playSound(36);
        }
    }


    /*
     * Runs scripted cutscenes, keeps the save data and latches key input for a MIDP canvas. loadScripts
     * splits a byte blob into per-script event arrays. startScript starts a script, and each
     * updateScripts call advances its tick, moving the camera or actors and firing action, flag, sound,
     * state and chaining opcodes on their frames. Save data is a 512-byte array mirrored to record 1
     * of a record store by syncSave. Key callbacks gather masks that updateInputState latches once per
     * frame, and the query methods read only the latched values.
     */
    /**
     * Draws a band 200 pixels wide (x 20 to 220) and 20 tall around row y, as two mirrored
     * gradients meeting at x 120, with one-pixel lines of the other colour pair above and below.
     */
    private static void drawFrame(int y) {
    	int fillInner = -1429334016;
    	int fillOuter =  13506560;
    	int lineInner= -1427721419;
    	int lineOuter =  15119157;
    	drawGradientRect(graphics,120,y-10-1,100,20,fillInner,fillOuter,0);	
    	drawGradientRect(graphics,20,y-10-1,100,20,fillOuter,fillInner,0);	
    	drawGradientRect(graphics,120,y-10-2,100,1,lineInner,lineOuter,0);	
    	drawGradientRect(graphics,20,y-10-2,100,1,lineOuter,lineInner,0);
    	drawGradientRect(graphics,120,y+10-1,100,1,lineInner,lineOuter,0);	
    	drawGradientRect(graphics,20,y+10-1,100,1,lineOuter,lineInner,0);	
    }

    /**
     * Stacks frames 21 pixels apart, so index 2 is centred at y + 42.
     */
    private static void drawFrameAt(int y, int row) {
    	drawFrame(y + 21*row);
    }

    /**
     * A level counts only if its target short at 141 + 2i is nonzero and one of the three
     * difficulties' shorts at 159, 177 or 195 + 2i reaches it. For a target of 500 with 300, 520
     * and 0, the level passes.
     */
    private static boolean isGameWon() {
    	if(allCleared)return true;
    	for(int i=0;i<9;i++) {
	    	short target = readShortAt(saveData,141+i*2);
	    	// a level is lost when no difficulty reached its target
	    	if(target == 0
	    			|| readShortAt(saveData,159+i*2)<target && readShortAt(saveData,177+i*2)<target && readShortAt(saveData,195+i*2)<target)
	    		return false;
    	}
    	return true;
    }

    /**
     * Walks the data once to measure each event, using the same argument sizes updateScripts reads,
     * then copies the event into levelScripts; any mismatch between the two would misalign every later
     * opcode. Numbers are little-endian.
     */
    public static final void loadScripts(byte[] data) {
    	if(data == null) return;
		int pos = 0;
		// Reading starts after the count byte at index 0.
		pos++;
		// first byte: script count
		short n = data[0];
		levelScripts = new byte[n][][];
		scriptIds = new short[n];
		scriptOffsets  = new int [n][];
		for(int i=0;i<n;i++) {
			/*
			 * 00-01: level id
			 * 02: event count
			 * 03-04: skipped
			 * each event:
			 * 00: event type, 01: skipped, types 2 and 3 carry a 2 byte actor id
			 * then a 2 byte step count, each step:
			 * 00-01: frame, 02: opcode count, then the opcodes with their arguments
			 * */
			scriptIds[i] = (short)((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8));
			pos += 2;
			byte count = data[pos++];
			pos += 2;
			levelScripts[i] = new byte[count][];
			scriptOffsets[i] = new int[count];
			for(int e=0;e<count;e++) {
				int start = pos;
				byte type = data[pos++];
				pos++;
				switch(type) {
				case 2:
					pos += 2;
					break;
				case 3:
					pos += 2;
					break;
				default:
					break;
				}
				short steps = (short)((data[pos]&0xFF)+((data[pos+1]&0xFF)<<8));
				pos += 2;
				// Offset of the first step, kept so a script can be rewound.
				int body = pos;
				for(int s=0;s<steps;s++) {
					pos += 2;
					byte ops = data[pos++];
					for(int o=0;o<ops;o++) {
						byte op;
						if((op = data[pos++]) >= 100) {
							pos += opcodeLength(op);
						} else {
							switch(op) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								pos += 2;
								pos += 2;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
							case 24:
							case 43:
							case 44:
								pos += 4;
								break;
							case 25:
								pos += 2;
								break;
							case 32:
							case 42:
								pos++;
								break;
							case 34:
							case 35:
							case 36:
								// 34 to 36 carry a 2-byte actor id plus one to three 2-byte
								// arguments: 34 takes 2 + 2 = 4 bytes and 36 takes 6 + 2 = 8.
								pos += ((op - 34) % 3 + 1 << 1) + 2;
								break;
							case 37:
							case 38:
							case 39:
								pos += (op - 34) % 3 + 1 << 1;
								break;
							// Unknown opcodes take no argument bytes here, the same as in
							// updateScripts.
							default:
								break;
							}
						}
					}
				}
				int len = pos - start;
				levelScripts[i][e] = new byte[len + 2];
				scriptOffsets[i][e] = body - start;
				System.arraycopy(data, start, levelScripts[i][e], 0, len);
				// the start of the steps is kept in the last two bytes
				levelScripts[i][e][len] = (byte) (scriptOffsets[i][e] & 0xFF);
				levelScripts[i][e][len + 1] = (byte) (scriptOffsets[i][e] >> 8 & 0xFF);
			}
		}
		scriptTicks = new short[n];
		resetScripts();
    }

    /**
     * Marks every script idle, drops any chained script and rewinds each event's cursor from its
     * two trailing bytes.
     */
    public static final void resetScripts(){
    	scriptsDisabled = false;
    	nextScript = -1;
    	if(scriptTicks != null)
    		for(int i=0;i<scriptTicks.length;i++) scriptTicks[i] = -1;
    	if(scriptIds != null)
    		for(int i=0;i<scriptIds.length;i++) {
    			byte[][] events = levelScripts[i];
    			for(int e=0;e<events.length;e++) {
    				byte[] event = events[e];
    				scriptOffsets[i][e] = (event[event.length-2]&0xFF)+((event[event.length-1]<<8)&0xFF);
    			}
    		}
    }

    public static final void clearScripts(){levelScripts = null;scriptIds = null;scriptTicks=null;scriptOffsets=null;}

    /**
     * Starts script i at tick 0. During a cutscene, it also hands the camera to the script, clears
     * input and stops both player actors.
     */
    public static final void startScript(int i){
    	if(inCutscene) {
    		cameraScripted = true;
    		curtainTarget = 35;
    		resetInputState();
    		hero.velX=0; hero.stepX=0; hero.velY = 0; hero.stepY = 0;
    		altActor.velX=0; altActor.stepX=0; altActor.velY = 0; altActor.stepY = 0;
    	}
		scriptTicks[i] = 0;
		if(nextScript >= 0 && i != nextScript) {
			nextScript = -2;
		}
		Actor.sceneTimer = 0;
    }

    /**
     * Once no script is running, the cutscene ends and curtainTarget drops to 0; a pending lastDirection of 308
     * is consumed here into state 15.
     */
    public static final void closeScript(int script) {
    	boolean done = true;
    	scriptTicks[script] = -2;
		for(int i=0;i<scriptTicks.length;i++) if(scriptTicks[i]>=0) done=false;
    	if(done) {cameraScripted=false;curtainTarget=0;}
		onScriptClosed();
        if(lastDirection == 308) {lastDirection = -1;changeState(15);}
    }

    /**
     * A closed script may have stopped or changed the music; the stage track comes back, and
     * requestTrack leaves it alone when it is still playing.
     */
    private static void onScriptClosed() {
        queueStageMusic();
    }

    public static final int findScript(int id) {
		for(int i=0;i<scriptIds.length;i++) if(scriptIds[i]==id) return i;
		return -1;
    }

    /**
     * Whenever this answers false, it also ends the cutscene (inCutscene).
     */
    public static final boolean isScriptRunning(){
    	if(scriptsDisabled) {
    		inCutscene = false;
			return false;
		}
		if(scriptTicks != null)
			for(int i=0;i<scriptTicks.length;i++) if(scriptTicks[i]>=0) return true;
		inCutscene = false;
		return false;
    }

    /**
     * Each event holds at one step until the tick reaches that step's frame. Until then, move and
     * scale opcodes interpolate toward their targets; on that tick the step's other opcodes fire
     * and the cursor moves on. A script is closed when all its events reach their ends.
     */
    public static final void updateScripts() {
    	if(scriptsDisabled) return;
		cameraVelX = 0;
		cameraVelY = 0;
		Actor target = null;
		if(wasPressed(131072)) {
			skippingScripts = true;
		}
		for(int i=0;i<scriptIds.length;i++) {
			if(scriptTicks[i]<0)continue;
			boolean done = true;
			byte[][] scriptEvents = levelScripts[i];
			// tick is this call's tick; the stored counter is already one ahead.
			short tick = scriptTicks[i]++;
			for(int j=0;j<scriptEvents.length;j++) {
				Actor actor = null;
				byte[] event = scriptEvents[j];
				if(scriptOffsets[i][j]>=event.length-2) continue;
				byte type = event[0];
				switch(type) {
				case 2: {
					actor = findActor((event[2]&0xFF)+((event[3]&0xFF)<<8));
				}break;
				case 3:{
					short kind=(short)((event[2]&0xFF)+((event[3]&0xFF)<<8));
					// Spawned actors are keyed by actor id, script and event, so the event finds
					// its actor again on later ticks: kind 5, script 1, event 2 gives 327680 + 256 +
					// 2 = 327938.
					int id = (kind<<16)+(i<<8)+j;
					if((actor = findScriptActor(id)) == null) {
						hero.spawn(0, kind, 0, 200);
						actor = Actor.lastSpawned;
		                Actor.lastSpawned = null;
		                actor.group = id;
		                actor.isUnit = false;
						addScriptActor(actor);
					}
				}break;
				default:
					break;
				}
				if(actor!=null)actor.scriptControlled = true;
				// run the opcodes of the current step
				int pos = scriptOffsets[i][j];
				int mx = 0, my = 0;
				short scaleTo = 0;
				short moveEnd = -1;
				short scaleEnd = -1;
				short frame = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
				pos += 2;
				byte opCount = event[pos++];
				for(int dd=0;dd<opCount;dd++) {
					byte op;
					if((op = event[pos++]) >= 100) {
						pos += runExtendedOpcode(op, event, pos, tick, frame);
					} else {
					switch(op) {
					case 11:
					case 12:
					case 21:
					case 31:
					case 41: {
						short x = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
						pos += 2;
						short y = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
						pos += 2;
						if(tick <= frame) {
							mx = x;
							my = y;
							// For 21, a negative coordinate keeps that axis at the actor's
							// position.
							if(op == 21) {
								if(x<0)mx=actor.posX;
								if(y<0)my=actor.posY;
							}
							// Opcode 12 centres the point in a 240 by 320 view; 11 and 12 keep the
							// view inside the world.
							if(op == 12) {mx -= 120;my -= 160;}
							if(op == 11 || op == 12) {
								if(mx < 0) mx = 0;
								else
								if(mx > levelPixelWidth-240)mx = levelPixelWidth-240;
								if(my < 0) my = 0;
								else
								if(my > levelHeight-320)my = levelHeight-320;
							}
							moveEnd = frame;
						}
						// A spawned actor placed by a frame-0 move appears at the point at once
						// instead of sliding there.
						if(type == 3 && tick == 0 && frame == 0) {
							actor.posX = x;
							actor.posY = y;
						}
					}continue;
					case 22:
					case 32:
					case 42:
						if(frame <= tick) {
							int v = event[pos];
							if(op == 22) v = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
							// Single-byte actions are read as 0 to 255.
							if(v < 0) v += 256;
							actor.setAction(v);
						}
						if(op == 22) {pos += 2;continue;}
						pos++;
						continue;
					case 23:
					case 43:
						if(frame <= tick) {
							int v = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8)
									+(event[pos+2]&0xFF)<<16+((event[pos+3]&0xFF)<<24);
							actor.flags |= v>>16;
							actor.isUnit = (actor.flags&1)!=0;
						}
						pos += 4;
						continue;
					case 24:
					case 44:
						if(frame <= tick) {
							int v = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8)
									+(event[pos+2]&0xFF)<<16+((event[pos+3]&0xFF)<<24);
							actor.flags &= ~(v>>16);
							actor.isUnit = (actor.flags&1)!=0;
						}
						pos += 4;
						continue;
					case 25: {
						short s = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
						pos += 2;
						if(tick <= frame) {
							scaleTo = s;
							scaleEnd = frame;
						}
					}continue;
					case 34:
					case 35:
					case 36: {
						int targetGroup = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8);
						pos+=2;
						// 34 to 36 look up an actor by id before the shared argument reading
						// below.
						target = findActor(targetGroup);
					}break;
					case 37:
					case 38:
					case 39:
						break;
					default:
						continue;
					}
					// scene command with one to three arguments
					int argc = (op-34)%3+1;
					int arg3 = -1;
					int arg2 = -1;
					int arg1 = -1;
					if(argc>=1) {
						arg1 = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8);
						pos+=2;
					}
					if(argc>=2) {
						arg2 = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8);
						pos+=2;
					}
					if(argc>=3) {
						arg3 = (event[pos]&0xFF)+((event[pos+1]&0xFF)<<8);
						pos+=2;
					}
					if(target != null) {
						target = null;
					} else if(frame == tick) {
						handleSceneCommand(arg1, arg2, arg3, argc);
					}
					}
				} // for(int dd=0;dd<opCount;dd++) ...
				// The cursor moves on once the step's frame is reached or passed; pos then points
				// at the next step.
				if(frame == tick) {scriptOffsets[i][j] = pos;}
				else
				if(frame < tick) {scriptOffsets[i][j] = pos;}
				if(scriptOffsets[i][j]<event.length-2) {
					done = false;
				}
				else if(type == 3) removeScriptActor(actor);
				// Dividing the remaining distance by the ticks left lands exactly on the target:
				// from x 40 toward 100, with moveEnd 5 at tick 2, the steps are 60/4, 45/3, 30/2
				// and 15/1, each 15. Type 1 events move the camera, and cameraVelX and cameraVelY hold this
				// tick's step.
				if(moveEnd >= 0) {
					if(type == 1) {
						cameraVelX = (mx-scrollX)/(moveEnd-tick+1);
						scrollX += cameraVelX;
						cameraVelY = (my-scrollY)/(moveEnd-tick+1);
						scrollY += cameraVelY;
					}else
					if(actor != null) {
						actor.posX += (mx-actor.posX)/(moveEnd-tick+1);
						actor.posY += (my-actor.posY)/(moveEnd-tick+1);
						actor.updateBoxes();
					}
				}
				if(scaleEnd >= 0 && actor != null) {
					// Scale uses the same division and is copied to both the actor and its sprite.
					actor.scale += (scaleTo-actor.scale)/(scaleEnd-tick+1);
					int sc = actor.scale;
					actor.scaleX = sc;
					actor.sprite.scaleY = sc;
					actor.sprite.scaleX = sc;
					actor.scaleY = sc;
					actor.updateBoxes();
				}
			} // for(int j=0;j<scriptEvents.length;j++) ...
			if(done) {
				closeScript(i);
				// When this script finishes, the chained script starts unless skip was pressed,
				// and this script's own event cursors are rewound.
				if(nextScript >= 0 && !skippingScripts) {
					startScript(nextScript);
					byte[][] events = levelScripts[i];
					for(int e=0;e<events.length;e++) {
						byte[] event = events[e];
						scriptOffsets[i][e] = (event[event.length-2]&0xFF)+((event[event.length-1]<<8)&0xFF);
					}
				}
			}
		} // for(int i=0;i<scriptIds.length;i++) ...
    }

    /**
     * Only two-argument commands act: 0, 1 and 2 set curtainTarget to 160, 35 and 0, and 3 switches to
     * state 15.
     */
    static final void handleSceneCommand(int cmd, int arg2, int arg3, int argc) {
    	if(argc == 1) return;
    	if(argc == 2) {
    		switch(cmd) {
    		case 0:
    			curtainTarget = 160;
    			return;
    		case 1:
    			curtainTarget = 35;
    			return;
    		case 2:
    			curtainTarget = 0;
    			return;
    		case 3:
    			changeState(15);
    			break;
    		default:
    			break;
    		}
    	}
    }

    static final int opcodeLength(int op) {
    	return commandSizes[op-100];
    }

    /**
     * Always returns the argument length so the caller can skip the arguments, but acts only on
     * the tick equal to the step's frame; a step first reached after its frame skips these
     * effects.
     */
    static final int runExtendedOpcode(int op, byte[] event, int pos, int tick, int frame) {
    	int len = opcodeLength(op);
    	if(tick != frame) return len;
    	switch(op) {
    	case 100: {
    		short id = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		pos += 2;
    		short x = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		pos += 2;
    		short y = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		findActor(id).setPosition(x, y);
    	}break;
    	case 101: {
    		short id = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		// While nextScript is -2, the next 101 clears it to -1 instead of choosing a script.
    		if(nextScript != -2) {
    			nextScript = findScript(id);
    			break;
    		}
    		nextScript = -1;
    	}break;
    	case 102: {
    		short value = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		// Negative values call stopAllMusic, values below 18 go to queueMusic and the rest go to
    		// playSound.
    		if(value<0) {
    			stopAllMusic();
    			break;
    		}
    		if(value<18) {
    			queueMusic(value);
    			break;
    		}
    		playSound(value);
    	}break;
    	case 103:
    		stopAllMusic();
    		break;
    	case 104: {
    		short value = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		setShake(value, true);
    	}break;
    	case 105: {
    		short mode = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		pos += 2;
    		short x = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		pos += 2;
    		short y = (short)((event[pos]&0xFF)+((event[pos+1]&0xFF)<<8));
    		// A hit clears skippingScripts and switches to state 21.
    		if(mode == 1) {
    			if(setDialogText(8, 3, x, y)) {
    				skippingScripts = false;
    				changeState(21);
    			}
    			break;
    		}
    		if(setDialogText(2, 4+currentStage, x, y)) {
    			skippingScripts = false;
    			changeState(21);
    		}
    	}break;
    	default:
    		break;
    	}
    	return len;
    }

    public static final void resetSave() {
    	// the first two bytes survive a reset
    	byte first = readByteAt(saveData, 0);
    	byte second = readByteAt(saveData, 1);
    	saveData = new byte[512];
    	writeByte(saveData, 0, first);
    	writeByte(saveData, 1, second);
    	// The cleared data is written at once, and tips are switched back on.
    	syncSave(true);
    	tipsEnabled = true;
    }

    /**
     * Opens the store, creating it if absent. On an empty store, a read leaves saveData as it is and
     * a write adds the record, which becomes record 1. Any exception ends the call quietly.
     */
    public static final void syncSave(boolean write) {
    	try {
    		RecordStore store;
    		if((store = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
    			if(!write) {
    				store.closeRecordStore();
    				return;
    			}
    			store.addRecord(saveData, 0, 512);
    		} else if(write) {
    			store.setRecord(1, saveData, 0, 512);
    		} else {
    			store.getRecord(1, saveData, 0);
    		}
    		store.closeRecordStore();
    		return;
    	} catch(Exception e) {
    		return;
    	}
    }

    public static final boolean isSaveFlagClear(int i) {
    	if(readByteAt(saveData, i) == 0) {return true;}
    	return false;
    }

    /**
     * Every flag set is written to the store immediately.
     */
    public static final void setSaveFlag(int i) {
    	writeByte(saveData, i, 1);
    	syncSave(true);
    }

    /**
     * Digits '0' to '9' (codes 48 to 57) map to 1 through 512, '#' to 1024 and '*' to 2048; the
     * negative codes take the bits from 4096 up, and any other code gives 0.
     */
    private static int keyCodeToMask(int k) {
    	switch(k) {
    	case -7:
    		return 131072;
    	case -6:
    		return 262144;
    	case -5:
    		return 65536;
    	case -4:
    		return 8192;
    	case -3:
    		return 4096;
    	case -2:
    		return 32768;
    	case -1:
    		return 16384;
    	case 35:
    		return 1024;
    	case 42:
    		return 2048;
    	case 48:
    		return 1;
    	case 49:
    		return 2;
    	case 50:
    		return 4;
    	case 51:
    		return 8;
    	case 52:
    		return 16;
    	case 53:
    		return 32;
    	case 54:
    		return 64;
    	case 55:
    		return 128;
    	case 56:
    		return 256;
    	case 57:
    		return 512;
    	default:
    		return 0;
    	}
    }

    // returns the index of the key sequence just completed, or -1
    private static int matchKeySequence() {
    	if(cheatBuffer == null) {
    		cheatBuffer = new int[cheatCodes[0].length];
    	}
    	// History advances only on frames with a tap, so idle frames don't break a sequence; two
    	// keys tapped in one frame store a combined mask, which no sequence matches.
    	if(anyKeyPressed()) {
    		for(int i=0;i<cheatBuffer.length-1;i++) {
    			cheatBuffer[i] = cheatBuffer[i+1];
    		}
    		cheatBuffer[cheatBuffer.length-1] = pressedKeys;
    		for(int i=0;i<cheatCodes.length;i++) {
    			boolean match = true;
    			for(int j=0;j<cheatCodes[i].length;j++) {
    				if(cheatBuffer[j] != cheatCodes[i][j]) {
    					match = false;
    					break;
    				}
    			}
    			if(match) {
    				// Clearing the history means a sequence can't reuse the taps of the one just
    				// matched.
    				cheatBuffer = null;
    				return i;
    			}
    		}
    	}
    	return -1;
    }

    /**
     * Must run once per frame before the queries, since taps and releases stay visible only until
     * the next call.
     */
    public static final void updateInputState() {
       	if(pressedKeys != 0) 
       		idleFrames = 0;
    	++idleFrames;
       	// heldKeys differs from downKeys only after a release, so holdFrames counts frames held without any
       	// release, restarting at 0 on the release frame.
       	if(heldKeys != downKeys) {
		    holdFrames = -1;
    	}
    	if(heldKeys != 0)
    		++holdFrames;
    	heldKeys = downKeys;
       	pressedKeys = pendingPresses;
       	releasedKeys = pendingReleases;
    	pendingPresses = 0;
	    pendingReleases = 0;
    }

    /**
     * In state 8, during player state 177 or while the intro overlay is up, the tap is still recorded but
     * held state isn't updated, and clearInputFlags gets every bit except 131072.
     */
    protected final void keyPressed(int k)
	{
		pendingPresses |= keyCodeToMask(k);
		if(gameState == 8 && hero != null && hero.state == 177 || gameState == 8 && introOverlay >= 1) {
			clearInputFlags(-131073);
			return;
		}
		heldKeys |= pendingPresses;
		downKeys |= pendingPresses;
	}

    /**
     * A release leaves heldKeys until the next latch, so a press shorter than a frame still reads as
     * held for that frame.
     */
    protected final void keyReleased(int k)
    {
		pendingReleases |= keyCodeToMask(k);
    	downKeys &= ~pendingReleases;
    }

	public static final boolean isHeld(int mask) {
		if((heldKeys & mask) != 0){return true;}
		return false;
	}

	public static final boolean wasPressed(int mask) {
		if((pressedKeys&mask)!=0){return true;}
		return false;
	}

	public static final boolean wasReleased(int mask) {
		if((releasedKeys&mask)!=0){return true;}
		return false;
	}

	public static final boolean anyKeyPressed() {
		if(pressedKeys != 0)return true;
		return false;
	}


    /*
     * Holds the canvas's shared static state and several services built on it: seven input flag words,
     * a bank of 37 sound clips played through one Player at a time, a queued music track that a
     * repeated update starts, stops or resumes, paged dialog panels, an LZMA decoder that turns packed
     * resources into streams, and a fade switch. Sound goes from loadSoundBank into soundData, then
     * through createSoundPlayer, and back via playerUpdate, whose flags updateMusic reads on its next
     * call. setDialogText fills a dialog that updateDialog then draws and advances once per frame,
     * after initDialog has run.
     */
	public final static void resetInputState()
	{
		heldKeys = 0;
		holdFrames = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		pendingPresses = 0;
		pendingReleases = 0;
		downKeys = 0;
		Actor.cancelAim();
	}

	/**
	 * Clears only the bits set in mask from every word; with mask 0x3 a word holding 0x7 becomes
	 * 0x4.
	 */
	public final static void clearInputFlags(int mask)
	{
		heldKeys &= ~mask;
		holdFrames &= ~mask;
		pressedKeys &= ~mask;
		releasedKeys &= ~mask;
		pendingPresses &= ~mask;
		pendingReleases &= ~mask;
		downKeys &= ~mask;
	}

	private static void drawAboutScreen()
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Only state 6 shows the background image, dimmed by a translucent black layer drawn over
		// it.
		if(gameState == 6 && backgroundImage != null)
		{
			graphics.drawImage(backgroundImage, 0, 0, 0);
			fillSolidRect(graphics, 0, 0, 240, 320, 0xb0000000);
		}
		// Text is kept to the top 280 rows; the full clip is restored before the bottom message
		// line is drawn.
		graphics.setClip(0, 0, 240, 280);
		String text = "222";
		if(gameState == 6)
			text = getString(1, 0);
		if(gameState == 24)
			bodyFont.drawTextBlock(graphics, text, 120, 160, 3);
		else
		{
			// scrolling text restarts from the bottom once it has left the screen
			bodyFont.drawTextBlock(graphics, text, 120, textScrollY, 17);
			// Each call moves the text up one pixel.
			textScrollY--;
			// With a measured extent of 100, the text restarts once textScrollY reaches -107.
			if(bodyFont.measureWrappedHeight(text, 240) + textScrollY < -6)
				textScrollY = 280;
		}
		graphics.setClip(0, 0, 240, 320);
		drawSoftKeys((gameState == 24) ? "" : getString(0, 18), (gameState == 6) ? "" : getString(0, 17));
		// The checks form one chain, so the first matching mask wins; the two masks with empty
		// bodies take their keys without acting and keep the later checks from running.
		if(wasPressed(262144) && gameState == 20)
			changeState(9);
		else if(wasPressed(327712) && gameState == 24)
			changeState(27);
		else if(isHeld(65568))
			;
		else if(isHeld(16388))
			;
		else if(isHeld(33024))
			textScrollY -= 5;
		else if(wasPressed(131072) && gameState != 24)
			popState();
	}

	/**
	 * Entries are read in order 0 to 36; if reading fails part way, the later slots stay null and
	 * createSoundPlayer skips them.
	 */
	public static final void loadSoundBank()
	{
		try
		{
			openStream("/17");
			for(int idx = 0; idx < 37; idx++)
				soundData[idx] = readEntry(idx);
			closeStream();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		System.gc();
	}

	public static final void createSoundPlayer(int soundId)
	{
		// Ids below 18 clear lastEffectId and others are remembered, which lets playerUpdate tell
		// an effect clip ending from a music track ending.
		if(soundId < 18)
			lastEffectId = -1;
		else
			lastEffectId = soundId;
		try
		{
			// A missing or empty clip leaves currentPlayer as it was; startPlayback has just
			// closed it, so its own calls on the null player throw and are caught there.
			if(soundData[soundId] != null && soundData[soundId].length > 0)
			{
				// the format is picked from the "RIFF" or "MThd" header, anything else is AMR
				char type = 'a';
				if(soundData[soundId][0] == 82 && soundData[soundId][1] == 73 && soundData[soundId][2] == 70 &&
					soundData[soundId][3] == 70)
					type = 'w';
				else if(soundData[soundId][0] == 77 && soundData[soundId][1] == 84 && soundData[soundId][2] ==
					104 && soundData[soundId][3] == 100)
					type = 'm';
				switch(type)
				{
					default:
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/amr");
					break;
					
					case 'w':
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/x-wav");
					break;
					
					case 'm':
						currentPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]),
							"audio/midi");
					break;
				}
				// The player is realized and given the canvas as listener but not started; callers
				// set loops and start it.
				currentPlayer.realize();
				currentPlayer.addPlayerListener(GloftPOPZ.canvas);
				System.gc();
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	public static final void stopSoundClip()
	{
		if(currentPlayer != null)
		{
			currentPlayer.deallocate();
			currentPlayer.close();
			currentPlayer = null;
		}
		System.gc();
	}

	public static final void queueMusic(int track)
	{
		requestTrack(track, -1);
	}

	/**
	 * Queues a track for updateMusic instead of playing it now; track 7, a negative id, music
	 * being off or the track already being current leave everything unchanged.
	 */
	public static final void requestTrack(int track, int loops)
	{
		if(track == 7)
			return;
		if(musicEnabled && track >= 0)
		{
			if(track == currentTrack)
				return;
			queuedTrack = track;
			// A count of 1 plays the track once; updateMusic repeats it while the count is above 1
			// and every time when it is -1.
			trackPlaysLeft = 1;
			// stopBeforePlay makes updateMusic stop the current sound first; musicPending is what
			// makes updateMusic act at all.
			stopBeforePlay = true;
			musicPending = true;
			// Any track saved for resuming after an effect is dropped, since a new one was asked
			// for.
			interruptedTrack = -1;
		}
	}

	public static final void stopAllMusic()
	{
		// The saved track is cleared first so nothing resumes after this stop.
		interruptedTrack = -1;
		stopSoundClip();
		currentTrack = -1;
		if(suspended)
			resumeSoundId = -1;
	}

	public static final void playSound(int soundId)
	{
		startPlayback(soundId, 1, true);
	}

	public static final void startPlayback(int soundId, int loops, boolean force)
	{
		if(soundEnabled && soundId >= 0)
		{
			long now;
			// In state 8 a sound within 2000 ms of the last one is dropped; the time only moves
			// forward when a sound actually plays.
			if((now = System.currentTimeMillis()) - lastSoundTime <= 2000L && gameState == 8)
				return;
			lastSoundTime = now;
			// An interrupted music track in 0..7 is saved so playerUpdate and updateMusic can
			// bring it back when this clip ends.
			if(currentTrack >= 0 && currentTrack <= 7)
				interruptedTrack = currentTrack;
			stopSoundClip();
			createSoundPlayer(soundId);
			try
			{
				currentPlayer.setLoopCount(loops);
				currentPlayer.start();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Runs on the Player's own events and acts only on end of media or an error: a finished music
	 * track is marked gone with musicPending set, and a finished effect clip with id 18 or more,
	 * while a track is saved, starts a 12-step countdown in resumeDelay.
	 */
	public final void playerUpdate(Player player, String event, Object object)
	{
		try
		{
			if(event.equals("endOfMedia") || event.equals("error"))
				if(lastEffectId == -1 && currentTrack >= 0)
				{
					musicPending = true;
					currentTrack = -1;
				}
				else if(lastEffectId >= 18 && interruptedTrack != -1)
					resumeDelay = 12;
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
			currentTrack = -1;
		}
	}

	public static final void updateMusic()
	{
		// While suspended, every call stops all sound and does nothing else.
		if(suspended)
		{
			stopAllMusic();
			return;
		}
		if(resumeDelay > -1)
		{
			// From 12, the first twelve calls return here; the thirteenth brings the count to -1
			// and requeues the saved track.
			resumeDelay--;
			if(resumeDelay != -1)
				return;
			if(interruptedTrack != -1)
			{
				queuedTrack = interruptedTrack;
				stopBeforePlay = true;
				musicPending = true;
				interruptedTrack = -1;
			}
		}
		if(!musicPending)
			return;
		// Cleared at once so each request or end event is handled by only one call.
		musicPending = false;
		boolean replay = false;
		if(stopBeforePlay)
		{
			stopBeforePlay = false;
			stopAllMusic();
		}
		// Only ids under 18 count as music here; at a count of 1 no further track is chosen.
		if(currentTrack >= 0 && currentTrack < 18)
			if(trackPlaysLeft == -1)
			{
				queuedTrack = currentTrack;
				replay = true;
			}
			else if(trackPlaysLeft > 1)
			{
				trackPlaysLeft--;
				queuedTrack = currentTrack;
				replay = true;
			}
			else
				queuedTrack = -1;
		// A pending id starts only if it differs from the current track, unless a replay was
		// chosen.
		if(queuedTrack >= 0 && (replay || queuedTrack != currentTrack))
			try
			{
				createSoundPlayer(queuedTrack);
				currentPlayer.realize();
				currentPlayer.addPlayerListener(GloftPOPZ.canvas);
				currentPlayer.prefetch();
				currentPlayer.start();
				// currentTrack changes only after start succeeds, and the pending id is cleared so
				// the next call does not start it again.
				currentTrack = queuedTrack;
				queuedTrack = -1;
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
	}

	/**
	 * A from of -1 means no dialog: it returns false and changes nothing.
	 */
	public final static boolean setDialogText(int type, int bank, int from, int to)
	{
		if(from == -1)
			return false;
		dialogType = type;
		if(type == 0 || type == 4 || type == 5 || type == 7)
			dialogTexts[0] = getString(bank, from);
		else if(type == 8)
		{
			dialogTexts[0] = getString(bank, from);
			dialogTexts[1] = getString(bank, to);
		}
		else
		{
			if(to < from)
				to = from;
			// From 4 to 6 gives three entries; a to below from is raised to from, giving one. The
			// arrays hold 15, so a range must not exceed 15 entries.
			dialogCount = to - from + 1;
			// each entry starts with a digit that selects the panel position
			for(int i = 0; i < dialogCount; i++)
			{
				String entry = getString(bank, from + i);
				// An entry "2Hello" gives position 2 and text "Hello".
				dialogPositions[i] = entry.charAt(0) - '0';
				dialogTexts[i] = entry.substring(1, entry.length()).trim();
			}
			dialogIndex = 0;
		}
		// dialogCounter is the first line shown and revealedChars the reveal progress used by updateDialog;
		// camera velocities are zeroed while the dialog is up.
		dialogCounter = 0;
		revealedChars = 1;
		cameraVelX = 0;
		cameraVelY = 0;
		return true;
	}

	/**
	 * Must run before drawPanel and before dialog types 1 to 3, which use dialog and dialogBuffer.
	 */
	public final static void initDialog()
	{
		dialog = new Actor();
		dialog.sprite = uiSprite;
		dialog.posX = 0;
		// Fills all 2400 ints with black at alpha 0xC0, the translucent fill drawPanel stamps.
		for(int i = 0; i < dialogBuffer.length; i++)
			dialogBuffer[i] = 0xC0000000;
	}

	/**
	 * The fill is stamped in 10-row strips with w as scan length, so w*10 must not exceed 2400,
	 * that is w up to 240; the last strip may run up to 9 rows past h.
	 */
	public final static void drawPanel(int x, int y, int w, int h)
	{
		if(h > 320)
		{
			y = 5;
			h = 310;
		}
		for(int row = 0; row < h; row += 10)
			graphics.drawRGB(dialogBuffer, 0, w, x, y + row, w, 10, true);
		// Two border lines sit outside the fill, light outer and dark inner; full-width panels get
		// no side lines.
		graphics.setColor(0x4dd3ea);
		graphics.drawLine(x, y - 2, x + w, y - 2);
		graphics.drawLine(x, y + h + 1, x + w, y + h + 1);
		if(w < 240)
		{
			graphics.drawLine(x - 2, y, x - 2, y + h);
			graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
		}
		graphics.setColor(0x3274c2);
		graphics.drawLine(x, y - 1, x + w, y - 1);
		graphics.drawLine(x, y + h, x + w, y + h);
		if(w < 240)
		{
			graphics.drawLine(x - 1, y, x - 1, y + h);
			graphics.drawLine(x + w, y, x + w, y + h);
		}
	}

	private static void updateDialog()
	{
		graphics.setClip(0, 0, 240, 320);
		drawBackdrop();
		int panelY = 0;
		switch(dialogType)
		{
			case 0:
			case 4:
			case 5:
			{
				int top;
				if(dialogType != 4 && dialogType != 5)
					top = 240;
				else
					top = 60;
				int boxH;
				// If the measure returns 80, boxH is 84; 240 + 84 = 324 exceeds 317, so top
				// becomes 233 and the panel ends at 317.
				if((boxH = bodyFont.measureWrappedHeight(dialogTexts[0], 240) + 4) < 60)
					boxH = 60;
				if(top + boxH > 317)
					top = 317 - boxH;
				if(dialogType != 4 && dialogType != 5)
				{
					drawPanel(0, top, 240, boxH);
					uiSprite.drawAnimPart(graphics, 24, stateFrames % uiSprite.getAnimFrameCount(24), 232,
						top + boxH - 8, 0, 0, 0);
				}
				else
					drawPanel(0, top, 240, 240);
				if(dialogType != 4 && dialogType != 5)
					bodyFont.drawTextBlockWidth(graphics, dialogTexts[0], 120, top + boxH / 2, 230, 3);
				else
					bodyFont.drawTextBlockWidth(graphics, dialogTexts[0], 120, top + 120, 230, 3);
				// The panel stays open until confirm is pressed or a key in buttonMask is held.
				if(!wasPressed(65568) && !isHeld(buttonMask))
					break;
				if(dialogType == 5)
				{
					changeState(15);
					return;
				}
				changeState(8);
				return;
			}
			
			case 1:
			case 2:
			case 3:
				graphics.setClip(0, 0, 240, 320);
				// Each entry's digit places the panel, 1 at y 198 and 2 or 3 at y 10, each with
				// its own actor state; any other digit leaves the panel at y 0 and the actor state
				// unchanged.
				if(dialogPositions[dialogIndex] == 1)
				{
					panelY = 198;
					dialog.setState(8);
				}
				else if(dialogPositions[dialogIndex] == 2)
				{
					panelY = 10;
					dialog.setState(9);
				}
				else if(dialogPositions[dialogIndex] == 3)
				{
					panelY = 10;
					dialog.setState(2);
				}
				drawPanel(0, panelY, 240, 80);
				dialog.posY = panelY + 0;
				dialog.draw(0, 0);
				// Palette 1 is used only on a later page of an entry, when highlightOpen was taken
				// from bodyFont.colorTagOn as the previous page ended.
				bodyFont.currentPalette = (highlightOpen && dialogCounter > 0) ? 1 : 0;
				bodyFont.setLineGap(4);
				bodyFont.drawTextLayout(graphics, dialogTexts[dialogIndex], 50, panelY + 4, 185, dialogCounter, 5, revealedChars,
					20);
				bodyFont.setLineGap(3);
				drawSoftKeys(getString(0, 20), getString(0, 17), false);
				if(wasPressed(327712))
				{
					boolean pageShown = false;
					boolean advance = false;
					// A press while the page is still revealing shows it whole; a press on a fully
					// shown page moves on five lines.
					int lineBreak = bodyFont.getLineBreak(dialogTexts[dialogIndex], 185, dialogCounter, 5);
					if(revealedChars < lineBreak)
						revealedChars = lineBreak;
					else
					{
						pageShown = true;
						highlightOpen = bodyFont.colorTagOn;
					}
					if(pageShown)
					{
						dialogCounter += 5;
						int lines = bodyFont.countLines(dialogTexts[dialogIndex], 185);
						if(lines > 5)
						{
							int lineStep = 5;
							// 12 lines make three pages, indices 0 to 2; after the third,
							// dialogCounter is 15 and 15 / 5 = 3 > 2, so the next entry follows.
							if(dialogCounter / lineStep > (lines + lineStep - 1) / lineStep - 1)
								advance = true;
						}
						else
							advance = true;
					}
					if(advance)
					{
						if(dialogIndex < dialogCount)
							dialogIndex++;
						dialogCounter = 0;
						revealedChars = 1;
					}
				}
				else if(wasPressed(131072))
				{
					// Back skips every remaining entry, which ends the dialog below.
					dialogIndex = dialogCount;
					highlightOpen = false;
				}
				else if(revealedChars < bodyFont.getLineBreak(dialogTexts[dialogIndex], 185, dialogCounter, 5))
					revealedChars += 3;
				// Type 1 in stage 9 resets to stage 0 and goes to state 2, type 3 goes to 15,
				// every other type to 8.
				if(dialogIndex == dialogCount)
					if(dialogType == 1)
						if(currentStage == 9)
						{
							currentStage = 0;
							unloadLevel();
							changeState(2);
						}
						else
							changeState(8);
					else if(dialogType == 3)
						changeState(15);
					else
						changeState(8);
			break;
			
			case 8:
				updateIntro();
				return;
			
			default:
			break;
		}
	}

	static final void drawMessageBox(int index)
	{
		String text = getString(3, index);
		// Three lines at a step of 16 give a box 58 rows high, starting at y 262.
		int boxH = bodyFont.countLines(text, 200) * bodyFont.getLineStep() + 10;
		fillSolidRect(graphics, 0, 320 - boxH, 240, boxH, 0x80000000);
		bodyFont.currentPalette = 0;
		bodyFont.drawTextBlockWidth(graphics, text, 240 / 2, 320 - boxH / 2, 200, 3);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, 320 - boxH - 2, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, 320 - boxH - 1, 240, 1);
	}

	static final int readInputByte()
	{
		// Past the end it returns 0xff instead of throwing.
		if(inputPos == inputLength)
			return 0xff;
		return inputBuffer[inputPos++] & 0xff;
	}

	static final void initRangeDecoder(byte[] buffer, int length)
	{
		inputBuffer = buffer;
		inputLength = length;
		inputPos = 0;
		codeValue = 0L;
		rangeValue = 0xffffffffL;
		// The format's first byte is zero, so five bytes leave code within 32 bits.
		for(int i = 0; i < 5; i++)
			codeValue = (codeValue << 8) | readInputByte();
	}

	static final int decodeBit(int probIndex)
	{
		// bound splits the range by the chance of a 0; a 0 moves the probability 1/32 of the way
		// toward 0x800 (0x400 to 0x420), a 1 moves it 1/32 toward 0 (0x400 to 0x3E0).
		long bound = (rangeValue >> 11) * probs[probIndex];
		if(codeValue < bound)
		{
			rangeValue = bound;
			probs[probIndex] += (0x800 - probs[probIndex]) >> 5;
			// Once the range falls below 2^24 it shifts up a byte and a new input byte enters
			// code, keeping 24 bits of precision.
			if(rangeValue < 0x1000000L)
			{
				codeValue = (codeValue << 8) | readInputByte();
				rangeValue <<= 8;
			}
			return 0;
		}
		rangeValue -= bound;
		codeValue -= bound;
		probs[probIndex] -= probs[probIndex] >> 5;
		if(rangeValue < 0x1000000L)
		{
			codeValue = (codeValue << 8) | readInputByte();
			rangeValue <<= 8;
		}
		return 1;
	}

	/**
	 * While the bits match the byte at distance rep0, MSB first, each bit uses probabilities at
	 * 0x100 or 0x200 chosen by the match bit; after the first mismatch the rest use the plain
	 * tree. The 9-bit result keeps its leading 1 for the caller to mask.
	 */
	static final int decodeLiteral(int probBase, byte matchByte)
	{
		int sym = 1;
		do
		{
			int matchBit = (matchByte >> 7) & 1;
			matchByte <<= 1;
			int bit = decodeBit(probBase + (((1 + matchBit) << 8) + sym));
			sym = (sym << 1) | bit;
			if(matchBit != bit)
			{
				for(; sym < 0x100; sym = (sym << 1) | decodeBit(probBase + sym))
					;
				return sym;
			}
		}
		while(sym < 0x100);
		return sym;
	}

	static final int decodeBitTree(int probBase)
	{
		int sym = 1;
		while((sym = (sym << 1) | decodeBit(probBase + sym)) < 0x100)
			;
		return sym;
	}

	/**
	 * Decodes numBits MSB first; removing the leading marker gives 0 to 2^numBits - 1, so bits 1,
	 * 0, 1 make sym 13 and return 5.
	 */
	static final int decodeTreeBits(int probBase, int numBits)
	{
		int sym = 1;
		for(int i = numBits; i > 0; i--)
			sym = (sym << 1) + decodeBit(probBase + sym);
		return sym - (1 << numBits);
	}

	static final int decodeLength(int probBase, int posState)
	{
		// Choice bits pick 0-7 or 8-15 from 3-bit trees chosen by posState, or 16-271 from a
		// shared 8-bit tree; the caller adds 2.
		if(decodeBit(probBase + 0) == 0)
			return decodeTreeBits(probBase + 2 + (posState << 3), 3);
		if(decodeBit(probBase + 1) == 0)
			return 8 + decodeTreeBits(probBase + 2 + 128 + (posState << 3), 3);
		return 16 + decodeTreeBits(probBase + 2 + 256, 8);
	}

	/**
	 * LSB first: the first bit decoded becomes bit 0 of the result.
	 */
	static final int decodeReverseBits(int probBase, int numBits)
	{
		int sym = 1;
		int result = 0;
		for(int i = 0; i < numBits; i++)
		{
			int bit = decodeBit(probBase + sym);
			sym = (sym << 1) + bit;
			result |= bit << i;
		}
		return result;
	}

	/**
	 * Each bit has a fixed even chance: the range halves and code is compared with it, on local
	 * copies written back at the end.
	 */
	static final int decodeDirectBits(int numBits)
	{
		long localRange = rangeValue;
		long localCode = codeValue;
		int result = 0;
		for(int i = numBits; i > 0; i--)
		{
			localRange >>= 1;
			result <<= 1;
			if(localCode >= localRange)
			{
				localCode -= localRange;
				result |= 1;
			}
			if(localRange < 0x1000000L)
			{
				localRange <<= 8;
				localCode = (localCode << 8) | readInputByte();
			}
		}
		rangeValue = localRange;
		codeValue = localCode;
		return result;
	}

	/**
	 * Decodes into outputBuffer using the standard LZMA probability layout: match flags at 0, rep
	 * flags from 192 to 240, position slots at 0x1B0, special positions at 0x2B0, align at 0x322,
	 * lengths at 0x332 and 0x534, literals from 0x736. state is the 12-value state; rep0 to
	 * rep3 are the last four distances, kept one-based so copies read outPos - rep0.
	 */
	static final void decompressLzma(int probBytes, int lc, int lp, int pb, byte[] input, int outSize)
	{
		int length = input.length;
		int numProbs = 0x736 + (0x300 << (lc + lp));
		short[] localProbs = probs;
		int state = 0;
		int prevWasMatch = 0;
		int prevByte = 0;
		int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
		int outPos = 0;
		int posMask = (1 << pb) - 1;
		int litPosMask = (1 << lp) - 1;
		if(probBytes < numProbs * 2)
			return;
		for(int p = 0; p < numProbs; p++)
			localProbs[p] = 0x400;
		initRangeDecoder(input, length);
		while(outPos < outSize)
		{
			int posState = outPos & posMask;
			if(decodeBit(0 + (state << 4) + posState) == 0)
			{
				// The literal context comes from the low lp bits of the position and the top lc
				// bits of the previous byte, with 0x300 probabilities each.
				int litBase = 0x736 + (0x300 * (((outPos & litPosMask) << lc) + ((prevByte & 0xff) >> (8 - lc))));
				if(state < 4)
					state = 0;
				else if(state < 10)
					state -= 3;
				else
					state -= 6;
				if(prevWasMatch != 0)
				{
					prevByte = decodeLiteral(litBase, outputBuffer[outPos - rep0]) & 0xff;
					prevWasMatch = 0;
				}
				else
					prevByte = decodeBitTree(litBase) & 0xff;
				outputBuffer[outPos++] = (byte)prevByte;
			}
			else
			{
				prevWasMatch = 1;
				int len;
				if(decodeBit(192 + state) == 1)
				{
					if(decodeBit(204 + state) == 0)
					{
						// A short rep copies one byte from rep0 and decodes no length.
						if(decodeBit(240 + (state << 4) + posState) == 0)
						{
							state = (state < 7) ? 9 : 11;
							prevByte = outputBuffer[outPos - rep0] & 0xff;
							outputBuffer[outPos++] = (byte)prevByte;
							continue;
						}
					}
					else
					{
						int chosen;
						if(decodeBit(216 + state) == 0)
							chosen = rep1;
						else
						{
							if(decodeBit(228 + state) == 0)
								chosen = rep2;
							else
							{
								chosen = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						// The chosen distance moves to the front and the ones before it shift
						// down.
						rep1 = rep0;
						rep0 = chosen;
					}
					len = decodeLength(0x534, posState);
					state = (state < 7) ? 8 : 11;
				}
				else
				{
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;
					state = (state < 7) ? 7 : 10;
					len = decodeLength(0x332, posState);
					int posSlot;
					// min(len, 3) picks one of four 64-entry slot trees.
					if((posSlot = decodeTreeBits(0x1B0 + ((((len < 4) ? len : 3)) << 6), 6)) >= 4)
					{
						int numDirect = (posSlot >> 1) - 1;
						// Slot 6 gives numDirect 2 and dist 8; two reverse bits make 8 to 11, and
						// the increment below makes 9 to 12 bytes back.
						int dist = ((2 | (posSlot & 1)) << numDirect);
						if(posSlot < 14)
							rep0 = dist +
								decodeReverseBits(0x2b0 + dist - posSlot - 1, numDirect);
						else
							rep0 = (dist + (decodeDirectBits(numDirect - 4) << 4)) +
								decodeReverseBits(0x322, 4);
					}
					else
						rep0 = posSlot;
					rep0++;
				}
				// Lengths start at 2, and the copy stops at outSize even mid-match.
				len += 2;
				do
				{
					prevByte = outputBuffer[outPos - rep0] & 0xff;
					outputBuffer[outPos++] = (byte)prevByte;
				}
				while(--len > 0 && outPos < outSize);
			}
		}
	}

	/**
	 * The property byte is lc + 9*lp + 45*pb, so 93 gives pb 2, lp 0, lc 3 and 7990 probabilities;
	 * the output size is the low four bytes of bytes 5 to 12, little-endian.
	 */
	public final static void decompressBlock(byte[] data) throws Exception
	{
		byte[] header = new byte[13];
		byte[] payload = new byte[data.length - 13];
		System.arraycopy(data, 0, header, 0, 13);
		System.arraycopy(data, 13, payload, 0, payload.length);
		int[] props = new int[5];
		for(int i = 0; i < 5; i++)
			props[i] = header[i] & 0xff;
		int outSize = 0;
		for(int i = 0; i < 4; i++)
			outSize += (header[i + 5] & 0xff) << (i << 3);
		int rest = props[0];
		int pbCount = 0;
		while(rest >= 45)
		{
			rest -= 45;
			pbCount++;
		}
		int lpCount = 0;
		while(rest >= 9)
		{
			rest -= 9;
			lpCount++;
		}
		int lc = rest;
		int numProbs = 0x736 + (0x300 << (lc + lpCount));
		outputBuffer = new byte[outSize];
		probs = new short[numProbs];
		decompressLzma(numProbs * 2, lc, lpCount, pbCount, payload, outSize);
		// Only the decoder state is released; outputBuffer stays for the caller.
		probs = null;
		inputBuffer = null;
		System.gc();
	}

	/**
	 * The resource holds a big-endian 4-byte length and then that many LZMA bytes; the static
	 * buffer is cleared so only the returned stream holds the output. Any failure returns null.
	 */
	public final static InputStream loadCompressedResource(String path)
	{
		try
		{
			DataInputStream stream;
			byte[] data = new byte[(stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readInt()];
			stream.readFully(data);
			stream.close();
			decompressBlock(data);
			final ByteArrayInputStream result = new ByteArrayInputStream(outputBuffer);
			outputBuffer = null;
			return result;
		}
		catch(Exception exc)
		{
			return null;
		}
	}

	static final void startFade(int timer, int dir, int color)
	{
		fadeActive = true;
		fadeTimer = timer;
		// The colour is kept in overlayColor; a dir of 1 stores the timer negated.
		overlayColor = color;
		if(dir == 1)
			fadeTimer *= -1;
	}

	static final void stopFade()
	{
		fadeActive = false;
		fadeTimer = 0;
	}


    /*
     * Draws the game's screen effects onto a 240 by 320 canvas and runs the intro sequence, all
     * through static state. The rectangle, gradient and ellipse fills write ARGB pixels into the
     * shared frameBuffer strip and hand it to SpriteSheet.drawPixelsClipped, so the strip holds only
     * the last call's contents. The meter and slider use Graphics primitives directly.
     * Particles exist only on stages whose levelKinds entry is 4: initParticles allocates them,
     * drawParticles moves and draws them each frame, and clearParticles drops them. updateIntro slides
     * two text lines in and leaves through changeState or the anchor actor.
     */
	/**
	 * The clip limits each 240-pixel-wide strip to the rectangle, so w above 240 leaves the right
	 * part unfilled; the clip is reset to the full screen afterwards, and drawing exceptions are
	 * discarded.
	 */
	static final void fillSolidRect( Graphics g, int x, int y, int w, int h, int color ) {
 
		for ( int i = 0; i < frameBuffer.length; i++ ) {
			frameBuffer[ i ] = color;
		}

		g.setClip( x, y, w, h );

		// Stepping by 24 tiles strips down the area; the clip trims the last one when h is not a
		// multiple of 24.
		for ( int i = y; i < y + h; i += 24 ) {
 
			try {
				SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, i, 240, 24, true );
			} catch ( Exception e1 ) { }
		}

		g.setClip( 0,0,240,320 );
	}

	// dir == 1 blends top to bottom, otherwise left to right
	static final void drawGradientRect( Graphics g, int x, int y, int w, int h, int color1, int color2, int dir ) {

 
		int c1a = ( color1 >> 24 ) & 0xff;
		int c1r = ( color1 >> 16 ) & 0xff;
		int c1g = ( color1 >> 8 ) & 0xff;
		int c1b = color1 & 0xff;

 
		int c2a = ( color2 >> 24 ) & 0xff;
		int c2r = ( color2 >> 16 ) & 0xff;
		int c2g = ( color2 >> 8 ) & 0xff;
		int c2b = color2 & 0xff;

 
		int red = 0, green = 0, blue = 0, alpha = 0;

 
		g.setClip( x, y, w, h );


		for ( int i = y; i < y + h; i += 24 ) {

 
			if ( dir == 1 ) {

		 
				for ( int l = 0; l < 24; l++ ) {

		 
					 // Each row blends by its offset from y over h, so the colour changes down the
					 // whole rectangle, not per strip. With red 255 to 0 and h 48, row 24 gets 255
					 // - 6120/48 = 128.
					 alpha = c1a - ( ( ( c1a - c2a ) * ( l + i - y ) ) / h );

		 
					 red = c1r - ( ( ( c1r - c2r ) * ( l + i - y ) ) / h );
					 green = c1g - ( ( ( c1g - c2g ) * ( l + i - y ) ) / h );
					 blue = c1b - ( ( ( c1b - c2b ) * ( l + i - y ) ) / h );

					 for ( int j = 0; j < 240; j++ ) {
						  frameBuffer[ j + ( l * 240) ] =
						 		( ( alpha & 0xff) << 24 ) | ( ( red & 0xff ) << 16 ) | ( ( green & 0xff ) << 8 ) | ( blue & 0xff );
					 }

				}

		 
			} else {

		 
				for ( int l = 0; l < 24; l++ ) {

					if ( h > 24 &&  i + 24 > y + h && l > i - y - h ) break;


					// Horizontal blends are identical on every row, so only row 0 is computed and
					// the rest copied from it.
					if ( l == 0 ) {

		 
						for ( int j = 0; j < 240; j++ ) {

		 
							// Column j blends over w, and integer division truncates; j runs to
							// 240 regardless of w, and the clip hides the excess.
							alpha = c1a - ( ( ( c1a - c2a ) * j ) / w );

		 
							red = c1r - ( ( ( c1r - c2r ) * j ) / w );
							green = c1g - ( ( ( c1g - c2g ) * j ) / w );
							blue = c1b - ( ( ( c1b - c2b ) * j ) / w );

						  frameBuffer[ j + ( l * 240) ] = ( ( alpha & 0xff) << 24 ) | ( ( red & 0xff ) << 16 ) | ( ( green & 0xff ) << 8 ) | ( blue & 0xff );
						}

		 
					} else System.arraycopy( frameBuffer, 0, frameBuffer, l * 240, 240 );
				}
			}

			try {
				SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, i, 240, 24, true );
			} catch ( Exception e1 ) { }
		}

		g.setClip( 0,0, 240, 320 );
	}

	/**
	 * Draws at most 240 by 24 pixels because the strip is that size. A pixel is inside when
	 * (w/2)²·dy² + (h/2)²·dx² ≤ (w/2)²·(h/2)²; with w = h = 10, pixel (0,5) gives 625 ≤ 625 and is
	 * filled.
	 */
	static final void fillEllipse( Graphics g, int x, int y, int w, int h, int color ) {

		g.setClip( x, y, w, h );

		for ( int j = 0; j < h; j++ )
			for ( int i = 0; i < w; i++ ) {
				if ( i >= 240 || j >= 24 )
					continue;

				int xdelta = i - w / 2;
				int ydelta = j - h / 2;

				if ( ( ( w / 2) * ( w / 2) * ( ydelta * ydelta) + ( h / 2) * ( h / 2) * ( xdelta * xdelta) <= ( w / 2) * ( w / 2) * ( h / 2) * ( h / 2) ) )
					frameBuffer[ i + ( j * 240 ) ] = color;
				else
					frameBuffer[ i + ( j * 240) ] = 0xffffff;
			}

		try {
			SpriteSheet.drawPixelsClipped( g, frameBuffer, 0, 240, x, y, w, h, true );
		} catch ( Exception e1 ) { }

		g.setClip( 0, 0, 240, 320 );
	}

	static final void drawMeter( Graphics g, int x, int y, int maxWidth, int value, int dir ) {

		g.setClip( 0, 0, 240, 320 );

		// Clamping to maxWidth - 1 keeps the red fill inside the white outline.
		if ( value > maxWidth - 1 ) value = maxWidth - 1;

		// dir 1 gives a vertical bar centred on y that fills upward from its bottom; otherwise a
		// horizontal bar centred on x fills from the left.
		if ( dir == 1 ) {

			g.setColor( 0xffffff );
			g.drawRect( x, y - maxWidth/2, 5, maxWidth );

			g.setColor( 0xff0000 );
			g.fillRect( x + 1, y + maxWidth/2 - value, 4, value );

		} else {

			g.setColor( 0xffffff );
			g.drawRect( x - maxWidth/2, y, maxWidth, 5 );

			g.setColor( 0xff0000 );
			g.fillRect( x - maxWidth/2 + 1, y + 1, value, 4 );
		}
	}

	static final void drawSlider( Graphics g, int x, int y, int width, int value ) {

		g.setColor( 0x55000A );
		g.fillRect( x - width - 1, y - 1, width * 2 + 2, 9 );
 
		// Each pass draws a narrower rectangle, one pixel in on each side, with a colour moved
		// further along the blend, so the centre ends lightest.
		for ( int l = 0; l < width; l++ ) {
			g.setColor( ( ( ( 236 + ( ( ( 255 - 236 ) * l ) / width) ) << 16 ) + ( ( ( 21 + ( ( ( 246 - 21 ) * l ) / width) ) << 8 ) + ( 0 + ( ( ( 255 - 12 ) * l ) / width) ) ) ) );
			g.fillRect( x - width + l, y, width * 2 - l * 2, 7 );
		}

 
		g.setColor( 0x552E00 );
		// The knob sits value/10 pixels right of x, so value 100 puts it at x + 10; three stacked
		// rectangles form border, body and highlight.
		g.fillRect( x + value / 10 - 2, y - 3, 5, 13 );

		g.setColor( 0xFFFF8A );
		g.fillRect( x + value / 10 - 1, y - 2, 3, 11 );

		g.setColor( 0xffffff );
		g.fillRect( x + value / 10 - 0, y - 1, 1, 9 );
	}

	static final void initParticles() {

		// Allocates nothing for other stage kinds; drawParticles checks the same condition before
		// using these arrays.
		if ( levelKinds[ currentStage ] != 4 ) return;

		particleAngles = new int[ 10 ];
		particleSizes = new int[ 10 ];

		for ( int i = 0; i < 10; i++ ) {
			particleAngles[ i ] = i * 25;
			particleSizes[ i ] = randomRange( 20, 256 );
		}
	}

	// particles move outward from (x, y) along their angle, faster with the fall speed
	static final void drawParticles( int x, int y ) {

		if ( levelKinds[ currentStage ] != 4 ) return;

		graphics.setClip( 0,0,240,320 );
		graphics.setColor( 0xFFFFFF );

 
		for ( int i = 0; i < 10; i++ ) {

			// A positive depthSpeed makes speed negative and shrinks particles; zero freezes
			// them.
			int speed = ( ( 32 * depthSpeed ) / -2048 );
			int size = 0;

 
			// Grows by size·speed/256: with speed 32, 100 becomes 112. Reaching 256 restarts it
			// between 20 and 128.
			particleSizes[ i ] += ( ( particleSizes[ i ] * speed ) >> 8 );

			if ( particleSizes[ i ] >= 256 ) particleSizes[ i ] = randomRange( 20, 128 );

 
			// Distance from the origin is the size scaled by 140/256, so under 140 pixels.
			size = ( ( particleSizes[ i ] * 140 ) >> 8 );

 
			int angle = particleAngles[ i ];
			// trigTable is used as a 256-entry table indexed modulo 256, x reading entry angle and y
			// entry 64 - angle, each scaled by distance/256.
			int particleX = x + ( ( size * trigTable[angle & 255] ) >> 8 );
			int particleY = y -  ( ( size * trigTable[64-angle & 255]) >> 8 );

			// Square side is size/64, at least 1 pixel.
			if ( ( size = particleSizes[ i ] / 64 ) < 1 ) size = 1;
			graphics.fillRect( particleX, particleY, size, size );
		}
	}

	static final void clearParticles() {
		particleAngles = null;
		particleSizes = null;
	}

	private static void updateIntro() {

		// Reset to 70 every frame, so the press branch values only last if this method stops
		// running.
		curtainTarget = 70;

		int firstLineX = -120, secondLineX = 360;

 
		// Ticks 1–8 flash white on even counts; ticks 9–14 move the first line's position from -80
		// to 120 in steps of 40; ticks 15–20 move the second from 320 to 120; after that both stay
		// at 120.
		if ( dialogCounter < 8 ) {

			dialogCounter++;

 
			if ( dialogCounter % 2 < 1 ) {
				graphics.setColor( 0xffffff );
				graphics.fillRect( 0, 70, 240, 180 );
			}

			 
		} else if ( dialogCounter < 14 ) {

			dialogCounter++;

 
			firstLineX = -120; 
			firstLineX += ( dialogCounter - 8 ) * 40;
			secondLineX = 360;

			 
		} else if ( dialogCounter < 20 ) {

			firstLineX = 120;

			dialogCounter++;

			secondLineX = 360; 
			secondLineX -= ( dialogCounter - 14 ) * 40;

		 
		} else {

			secondLineX = firstLineX = 120;
		}

		fontSmall.drawTextBlock( graphics, dialogTexts[ 0 ], firstLineX, 35, 3 );
		fontSmall.drawTextBlock( graphics, dialogTexts[ 1 ], secondLineX, 285, 3 );

		graphics.setColor( 0 );
		graphics.fillRect( 0, 296, 240, 24 );

 
		drawSoftKeys( getString( 0, 2 ), "", false );

 
		// Kind-4 stages skip changeState and instead hand control to anchorObject with input
		// reset.
		if ( wasPressed( 131072 ) ) {

 
			if ( levelKinds[ currentStage ] != 4 ) {
				curtainTarget = 35;
				changeState( 8 );

			} else {

				curtainTarget = 0;
				introOverlay = 2;

				anchorObject.startRun();
				resetInputState();
			}
		}
	}


    /*
     * Loads a stage in numbered steps, spawns its actors from packed level records, keeps a per-actor
     * snapshot so a stage can be rebuilt from saved state, draws the two tile layers and a HUD gauge
     * for kind-4 stages, and answers tile and sine lookups. A caller drives loadStep with rising step
     * numbers until it returns true; a stream opened at one step is read by later steps and closed
     * further on, so the order matters. restartLevel then resets per-stage state and rebuilds actors
     * through spawnActors, and unloadLevel drops everything loadStep built. All state is static and
     * shared by every method, so a stage's map, sheets and actor table exist only once at a time.
     */
    /**
     * Only for kind-4 stages while anchorObject is null; the two actors are created lazily on the first
     * call and stay until unloadLevel or restartLevel clears anchorIcon.
     */
    private static void drawDepthGauge() {
        if ((levelKinds[currentStage] == 4) && (anchorObject == null)) {
            if (gaugeIcon == null) {

                gaugeIcon = new Actor();
                gaugeIcon.sprite = uiSprite;
                gaugeIcon.setState(0);
                gaugeIcon.posX = 220;
                gaugeIcon.posY = 200;

                gaugeHeight = 50;
            }

            if (anchorIcon == null) {
                anchorIcon = new Actor();

                anchorIcon.sprite = getSpriteSheet(16);
                anchorIcon.setState(3);
            }

            graphics.setClip(0, 0, 240, 320);

            gaugeIcon.animate(0, 0);
            gaugeIcon.draw();

            // The red fill rises from y 196 by gaugeHeight pixels, inside the 101-pixel white frame;
            // with gaugeHeight 50 it covers y 146 to 195.
            graphics.setColor(0xFF0000);
            graphics.fillRect(223, 196 - gaugeHeight, 3, gaugeHeight);

            graphics.setColor(0xFFFFFF);
            graphics.drawRect(222, 95, 4, 101);

            anchorIcon.animate(0, 0);
            anchorIcon.draw();

            // After six calls the second actor is moved to y 480, below the 320-pixel screen, so
            // it stops showing; hudStep is not reset here.
            hudStep++;

            if (hudStep >= 6) {
                anchorIcon.posY = 480;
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

            levelSheets[0] = loadChunk(layerSheetIds[(currentStage * 3) + 0]);
            levelSheets[1] = loadChunk(layerSheetIds[(currentStage * 3) + 1]);
        } else if (phase == 1) {
            closeStream();
        } else if (phase == 2) {
            int toFrame, sourcePalette;

            toFrame = -1;
            sourcePalette = -1;

            byte palette0 = layerPalettes[(currentStage * 3) + 0];

            // currentPalette must be set because drawTile picks images from
            // imageCache[currentPalette].
            levelSheets[0].currentPalette = palette0;

            levelSheets[0].buildImages(palette0, 0, toFrame, sourcePalette);
            // Pixel data is dropped once images exist; buildImages cannot run again on this sheet
            // without reloading it.
            levelSheets[0].releasePixelData();

            byte palette1 = layerPalettes[(currentStage * 3) + 1];

            levelSheets[1].currentPalette = palette1;

            levelSheets[1].buildImages(palette1, 0, toFrame, sourcePalette);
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
    private static void drawTile(Graphics g, int x, int y, int cell) {

        for (int l = 0; l < 2; l++) {
            if ((cell < 0) || (cell >= tileLayers[l].length)) {
                gameState = 11;
                return;
            }

            if ((tileLayers[l][cell] & 0xFF) == 0xFF) continue;

            int transform = 0;
            int tile = tileLayers[l][cell] & 0xFF;

            // Each byte of the B layer packs four tiles, the first in the top two bits; for cell 5
            // the byte is 1 and the shift is (3 - 1) * 2 = 4.
            int flips;

            //Two flip bits per tile, four tiles per byte
            if ((flips = (((flipLayers[l][cell >> 2]) & 0xFF) >> ((3 - (cell & 3)) << 1)) & 3) != 0) {
                // In MIDP Sprite transforms, 2 is a horizontal mirror and 1 is a mirror rotated
                // 180 degrees, which is a vertical flip; both bits give 3, a plain 180-degree
                // rotation.
                if ((flips & 1) != 0) transform = 2;
                if ((flips & 2) != 0) transform |= 1;
            }

            // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so x and y are the tile's top-left
            // corner.
            g.drawRegion(levelSheets[l].imageCache[levelSheets[l].currentPalette][tile], 0, 0, 24, 24, transform, x, y, 0x14);
        }
    }

    public static final void addActor(Actor actor) {
        // -98 marks an actor with no save slot; spawnActors sets the real slot after adding.
        actor.saveSlot = -98;

        if (freeCount > 0) {
            actors[freeSlots[--freeCount]] = actor;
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
            if (actor.saveSlot != -98) actorSlotFlags[actor.saveSlot] = -99;

            actors[i].releaseArrays();
            actors[i] = null;

            freeSlots[freeCount++] = i;

            return;
        }
    }

    /**
     * hero is checked first because it never sits in actors; otherwise the lowest-index actor
     * of the group wins.
     */
    public static final Actor findActor(int group) {
        if ((hero != null) && (hero.group == group))
            return hero;

        for (int i = 0; i < actorCount; i++) {
            if ((actors[i] != null) &&
                    (actors[i].group == group)) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * The list holds at most maxScriptActors entries; later items are dropped without notice.
     */
    public static final void addScriptActor(Actor item) {
        if (scriptActorCount >= maxScriptActors) return;

        scriptActors[scriptActorCount++] = item;
    }

    public static final void clearScriptActors() {
        for (int i = 0; i < scriptActorCount; i++)
            scriptActors[i] = null;

        scriptActorCount = 0;
    }

    public static final Actor findScriptActor(int group) {
        for (int i = 0; i < scriptActorCount; i++)
            if ((scriptActors[i] != null)
                    && (scriptActors[i].group == group)) {
                return scriptActors[i];
            }
        return null;
    }

    /**
     * The inverse of addScriptActor: the items after the removed one move down, so the list stays packed
     * up to scriptActorCount. An actor that is not listed is ignored.
     */
    public static final void removeScriptActor(Actor item) {
        for (int i = 0; i < scriptActorCount; i++) {
            if (scriptActors[i] != item) continue;

            System.arraycopy(scriptActors, i + 1, scriptActors, i, --scriptActorCount - i);
            scriptActors[scriptActorCount] = null;

            return;
        }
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

    private static void spawnActors(boolean fromSave) {
        Actor.frameCounter = 0;

        // Modes 1 and 2 ignore the saved upgrades and use fixed values 0 and 255.
        if ((gameMode != 1) && (gameMode != 2)) {
            // A nonzero short at offset 0 of Actor.saveData marks a stored checkpoint, as written
            // by Actor's checkpoint.
            if (fromSave && (readShortAt(Actor.saveData, 0) != 0)) {
                upgradeCount = readByteAt(Actor.saveData, 16);
                stageUpgrades = readByteAt(Actor.saveData, 17);
            } else {
                upgradeCount = readByteAt(saveData, 12 + difficulty);
                stageUpgrades = readByteAt(saveData, 15 + (9 * difficulty) + currentStage);
            }
        } else {
            upgradeCount = 0;
            stageUpgrades = 255;
        }

        Actor.actorList = null;

        Actor actor;
        short[] record = new short[20];
        int pos = 0;

        Actor.resetStatics();

        if (!fromSave) for (int slot = 0; slot < maxActors; slot++)
            actorSlotFlags[slot] = 0;

        int count = 0;

        Actor.collectibleCount = 0;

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
            if ((((first = record[0]) == Actor.HERO) &&
                    (((gameMode == 2) ? (record[4] == 0) : (record[4] == 1))))
                    || ((gameMode == 2) && (first != Actor.HERO) && (first != Actor.SPAWNER))) {
                continue;
            }

            try {
                actor = new Actor(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (actor.kind == Actor.HERO) {
            } else {
                // Every actor with a nonzero kind takes the next save slot in file order, so a
                // reload must see the same record order for slots to match.
                actor.saveSlot = count++;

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

            // The first kind-0 or kind-37 actor becomes hero and is kept out of actors; later
            // ones are dropped.
            if ((actor.kind == Actor.HERO) || (actor.kind == Actor.RIDER)) {
                if (hero == null) hero = actor;
            } else {
                if ((actor.kind == Actor.PARTNER) && (altActor == null))
                    altActor = actor;

                addActor(actor);

                // Overwrites the -98 that addActor set, tying the table entry to its save slot.
                actors[actorCount - 1].saveSlot = count - 1;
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
        // freeCount is reset too, so the free stack and the actor table start empty together.
        freeCount = 0;

        hero = null;
        altActor = null;
        cameraFocus = null;

        restoreTiles();
    }

    private static void loadCommonSprites() throws Exception {
        openStream("/1");

        fontSmall = loadChunk(0);
        // Negative spacing draws glyphs closer than their cell width.
        fontSmall.charSpacing = -3;

        bodyFont = loadChunk(1);
        bodyFont.charSpacing = -1;

        closeStream();
    }

    private static void loadStageData(int stage) throws Exception {
        openStream(resourceNames[stage]);

        // Entry 0 holds the level records that spawnActors and markUsedSprites parse; entry 10 goes
        // to loadScripts.
        byte[] data = readEntry(0);
        byte[] scripts = readEntry(10);

        closeStream();

        levelData = data;

        loadScripts(scripts);
    }

    //Marks which sprite sheets the current level's records need
    private static void markUsedSprites() {
        // Parses the same record layout as spawnActors but does not skip tagged records, and uses
        // the first value as a kind index.
        for (int i = 0; i < 52; i++)
            usedSheets[i] = 0;

        short[] record = new short[20];
        int pos = 0;

        while (pos < levelData.length) {
            byte recordLen = levelData[pos++];

            for (int j = 0; j < recordLen; j++) {
                record[j] = (short) ((levelData[pos++] & 255) + (levelData[pos++] << 8));
            }

            if ((record[0] < Actor.spriteIndexByKind.length)
                    && (Actor.spriteIndexByKind[record[0]] != -1)) {
                usedSheets[Actor.spriteIndexByKind[record[0]]] = 1;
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
                loadStringBank(4 + currentStage);
            } else if (step == 12) {
            } else if (step == 13) {
                loadMap(currentStage);
            } else if (step < 18) {
                loadSpriteSet(step - 14);
            } else if (step == 18) {
                loadStageData(currentStage);
            } else if (step == 19) {
                openStream("/3");
                markUsedSprites();
            } else if (step < 72) {
                int index = step - 20;

                // Step 56 loads the shared sprites in place of sheet 36.
                if (index == 36) {
                    Actor.loadSharedSprites();
                } else if ((usedSheets[index] == 1) || (gameMode == 2)) {
                    // Mode 2 loads only a fixed set of sheets; this early return skips the garbage
                    // collection at the end of the step.
                    if ((gameMode == 2) && (index != 0) && (index != 19) && (index != 15) && (index != 35)
                            && (index != 23) && (index != 40) && (index != 27) && (index != 6)) {
                        return false;
                    }

                    spriteSheets[index] = loadChunk(index);
                }
            } else if ((step == 72) || (step == 73)) {
            } else if (step == 74) {
                spriteSheets[3] = loadChunk(3);
                spriteSheets[48] = loadChunk(48);
            } else if (step == 75) {
                spriteSheets[25] = loadChunk(25);
            } else if (step == 76) {
                if (levelKinds[currentStage] == 4) {
                    spriteSheets[28] = loadChunk(28);
                    spriteSheets[28].buildImages(0, 0, -1, -1);
                    spriteSheets[28].releasePixelData();

                    // Sheet 22 must already have been loaded at step 42.
                    spriteSheets[22].buildImages(0, 0, -1, -1);
                    spriteSheets[22].releasePixelData();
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
                        parallaxChunk = 0;
                    } else if (levelKinds[currentStage] == 3) {
                        parallaxChunk = 1;
                    } else {
                        parallaxChunk = 0;
                    }

                    parallaxSheet = loadChunk(parallaxChunk);

                    if (parallaxSheet != null) {
                        int paletteIndex = (currentStage == 3) ? 1 : 0;

                        parallaxSheet.buildImages(paletteIndex, 0, -1, -1);
                        parallaxSheet.releasePixelData();
                        parallaxSheet.currentPalette = paletteIndex;
                    }
                }

                closeStream();
            } else if (step == 81) {
                if (spriteSheets[7] != null) {
                    spriteSheets[7].buildImages(0, 0, -1, -1);
                    spriteSheets[7].releasePixelData();
                }
            } else if (step == 82) {
            } else if (step == 83) {
                if (spriteSheets[27] != null) {
                    spriteSheets[27].buildImages(0, 0, -1, -1);
                    spriteSheets[27].releasePixelData();
                }
            } else if (step == 84) {
                if (levelKinds[currentStage] != 4) {
                }
            } else if (step == 85) {
                if (levelKinds[currentStage] == 4) {
                    setupDepthStage();
                }
            } else if (step == 86) {
                // Builds the actors as a fresh load, so every save slot gets its starting
                // snapshot.
                spawnActors(false);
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

        clearParticles();
        collectGarbage();
        releaseMap();

        flashFrames = 0;
        shakeAmount = 0;
        Actor.focusActor = null;
        engagedFoes = 0;
        cameraFocus = null;
        forcedTargetY = 0;
        forcedTargetX = 0;
        switchTicks = 0;
        Actor.inputLocked = false;
        lastDirection = -1;

        viewLimitLeft = 0;
        viewLimitRight = 0;
        viewLimitTop = 0;
        viewLimitBottom = 0;

        Actor.tweenActive = false;
        Actor.tweenFromX = 0;
        Actor.tweenFromY = 0;
        Actor.tweenToX = 0;
        Actor.tweenToY = 0;

        if (parallaxSheet != null)
            parallaxSheet = null;

        releaseBackground();

        levelSheets[0] = null;
        levelSheets[1] = null;

        if (hudPortrait != null) {
            hudPortrait.sprite = null;
            hudPortrait = null;
        }

        for (int i = 0; i < 52; i++) {
            if (spriteSheets[i] != null)
                spriteSheets[i] = null;
        }

        cameraVelX = 0;
        cameraVelY = 0;

        for (int i = 0; i < maxActors; i++) {
            if (drawList[i] != null) {
                drawList[i].sprite = null;
                drawList[i] = null;
            }
        }

        for (int i = 4; i < 13; i++)
            releaseStrings(i);

        if (player != null)
            player.sprite = null;

        player = null;
        upgradePointer = null;

        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++)
                platforms[i] = null;

            platforms = null;
        }

        Actor.bossParts = null;
        anchorIcon = null;

        backdropPart1X = 36;
        backdropPart2X = 24;

        if (obstacles != null) {
            for (int i = 0; i < obstacles.length; i++)
                obstacles[i] = null;

            obstacles = null;
        }

        Actor.bossMode = false;

        switchLabelX = 0;
        introOverlay = 0;
        finishTimer = 0;
        anchorObject = null;
        Actor.targetIndex = -1;
        partnerActor = null;

        System.gc();
    }

    private static void restartLevel(boolean fromSave) {
        if (!fromSave && (levelKinds[currentStage] != 4))
            inputDelay = 2;

        Actor.bossMode = false;

        resetStats();
        clearActors();
        spawnActors(fromSave);

        // Only a fresh start reloads the map; a start from save keeps tileMap as it stands,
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
                hero.posX = readShortAt(Actor.saveData, 2);
                hero.posY = readShortAt(Actor.saveData, 4);
                hero.heading = readShortAt(Actor.saveData, 6);

                hero.updateBoxes();
                hero.setState(0);

                hero.facingLeft = readShortAt(Actor.saveData, 8) == 1;

                stats[0] = readShortAt(Actor.saveData, 10);
                stats[3] = readShortAt(Actor.saveData, 12);
                stats[2] = readShortAt(Actor.saveData, 14) * 1000;
            } else {
                resetPlayerPosition();
                hero.facingLeft = false;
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

        viewLimitLeft = 0;
        viewLimitRight = 0;
        viewLimitTop = 0;
        viewLimitBottom = 0;

        initLevel();
        createHudActors();
        resetScripts();
        stopFade();

        flashFrames = 0;
        shakeAmount = 0;
        Actor.focusActor = null;
        engagedFoes = 0;
        cameraFocus = null;
        forcedTargetY = 0;
        forcedTargetX = 0;
        switchTicks = 0;
        Actor.inputLocked = false;
        lastDirection = -1;

        if (platforms != null) {
            for (int i = 0; i < platforms.length; i++)
                platforms[i] = null;

            platforms = null;
        }

        Actor.bossParts = null;
        anchorIcon = null;

        backdropPart1X = 36;
        backdropPart2X = 24;

        if (obstacles != null) {
            for (int i = 0; i < obstacles.length; i++)
                obstacles[i] = null;

            obstacles = null;
        }

        Actor.resetBoss();

        switchLabelX = 0;
        introOverlay = 0;
        curtainTarget = 0;
        finishTimer = 0;
        anchorObject = null;
        Actor.targetIndex = -1;
        partnerActor = null;

        // Runs after all resets so that state 8 begins with cleared keys and a rebuilt stage.
        changeState(8);
        resetInputState();
    }

    /**
     * Prepares hero for a restart from the checkpoint: it starts at its stage start, and the
     * caller then moves it to the saved position if there is one.
     */
    private static void setupPlayer(int mode) {
        resetPlayerPosition();
    }

    // hero goes back to the x and y of its level record, facing right
    private static void resetPlayerPosition() {
        hero.posX = hero.startX;
        hero.posY = hero.startY;
        hero.facingLeft = false;
        hero.updateBoxes();
    }

    static final void resetPlayerState() {
        if (gameMode == 2) {
            barMax = 88;
        } else {
            // Every three upgrade pieces add 12 to the bar: upgradeCount 7 gives 52 + 12 * 2 = 76 and
            // upgradePieces 1; from upgradeCount 21 the sum passes 127 and wraps negative in the byte
            // cast.
            barMax = (byte) (52 + 12 * (upgradeCount / 3));
        }

        upgradePieces = upgradeCount % 3;

        hero.energyMax = barMax;

        barRefill = 0;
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
        // Only the width and height from the last call are kept, in mapWidth and mapHeight.
        byte[] data = readEntry(entry);

        seekEntry(entry + 1);

        mapWidth = readUnsignedShort();
        mapHeight = readUnsignedShort();

        return data;
    }

    private static byte[] readFlipLayer(int entry) throws Exception {
        return readEntry(entry);
    }

    private static void loadMap(int stage) throws Exception {
        openStream(resourceNames[stage]);

        // Entries 1, 4 and 7 each overwrite the map size, so entry 8 sets the final width and
        // height.
        tileMap = readMapLayer(1);

        tileLayers[0] = readMapLayer(4);
        flipLayers[0] = readFlipLayer(6);
        tileLayers[1] = readMapLayer(7);
        flipLayers[1] = readFlipLayer(9);

        // A width of 30 tiles gives 720 pixels; kind-4 stages fix the width at 288, twelve tiles.
        levelPixelWidth = mapWidth * 24;

        if (levelKinds[stage] == 4)
            levelPixelWidth = 288;

        levelHeight = mapHeight * 24;

        closeStream();

        // Cells stored as -1 become 0 so that getTile never returns -1.
        for (int i = 0; i < tileMap.length; i++) {
            if (tileMap[i] == -1)
                tileMap[i] = 0;
        }

        undoTop = -1;
    }

    /**
     * Kind-4 stages only, after loadMap: getTile wraps every cell into the 11 by 15 block at the
     * top left of the map, so tileLookup[col][row] holds that cell's index col + row * mapWidth.
     * drawParticles needs the particles on these stages too.
     */
    private static void setupDepthStage() {
        tileLookup = new int[11][15];
        for (int col = 0; col < 11; col++) {
            for (int row = 0; row < 15; row++) {
                tileLookup[col][row] = col + row * mapWidth;
            }
        }
        initParticles();
    }

    private static void releaseMap() {
        tileLayers[0] = null;
        tileLayers[1] = null;
        flipLayers[0] = null;
        flipLayers[1] = null;
        tileMap = null;
    }

    /**
     * Outside the map sideways or below it returns 20; above the top, kind-4 stages return 0 and
     * other stages return 20.
     */
    public static final int getTile(int x, int y) {
        if ((x >= 0) && (x < mapWidth)
                && (y < mapHeight)) {
            if (levelKinds[currentStage] == 4) {
                if (y < 0) return 0;
            } else {
                if (y < 0) return Actor.SOLID;
            }

            if (levelKinds[currentStage] == 4) {
                // Kind-4 stages repeat an 11 by 15 block through tileLookup: x 13, y 16 reads cell
                // [2][1].
                int col = x % 11;
                int row = y % 15;

                return tileMap[tileLookup[col][row]];
            } else {
                return tileMap[x + (y * mapWidth)];
            }
        }

        return Actor.SOLID;
    }

    /**
     * Writes out of range are ignored, and unlike getTile no kind-4 wrapping is applied.
     */
    public static final void setTile(int x, int y, int value) {
        if ((x < 0) || (y < 0) || (x >= mapWidth) || (y >= mapHeight))
            return;

        tileMap[x + (y * mapWidth)] = (byte) value;
    }

    private static void loadSinTable() throws Exception {
        openStream("/16");
        // Reads 256 unsigned ints from entry 0 into the table that sin and asin share.
        seekEntry(0);

        trigTable = new int[256];
        for (int i = 0; i < 256; i++)
            trigTable[i] = readUnsignedInt();

        closeStream();
    }

    public static final int sin(int angle) {

        // Adds 360 until the angle is not negative, so -30 becomes 330.
        for (; angle < 0; angle += 360) ;
        // Scales degrees to the 256-entry table: 90 maps to index 64 and 330 maps to 234.
        return trigTable[(angle % 360) * 256 / 360];
    }

    public static final int asin(int value) {
        // Inputs outside 0 to 256 return -1, as does a value no table pair brackets.
        if ((value > 256) || (value < 0)) return -1;

        // Scans the first quarter of the table (indices 0 to 64) for the first pair with
        // trigTable[k] >= value >= trigTable[k + 1], and turns k into degrees; k 31 gives 32 * 90 / 64
        // = 45.
        for (int k = 0; k < 64; k++)
            if ((trigTable[k] >= value) && (trigTable[k + 1] <= value))
                return (k + 1) * 90 / 64;

        return -1;
    }
}
