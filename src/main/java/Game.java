/*
 * A full-screen MIDP Canvas runs its own frame loop. run() asks for a repaint, waits until paint()
 * sets paused, then pads the frame to at least 66 ms. paint() dispatches on errorCode, the current
 * state number, to one screen or update method, then updates input and music. changeState() is
 * where states switch: it starts or stops music, resets input and records the previous state in
 * frameCount2. hideNotify() and showNotify() pause and resume through isRunning and remember the
 * track to restart. updateCamera() picks a target view from the player's state and any focus
 * actor, eases the view toward it, then clamps, shakes and publishes it in cameraBounds.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static: Actor reads and writes it, and this class reads Actor's statics in
 * turn.
 */
final class Game extends Canvas implements Runnable, PlayerListener {

    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;
    static SpriteSheet arrowSprite = null;
    static SpriteSheet currentPage = null;
    private static SpriteSheet[] levelSheets = new SpriteSheet[2];
    public static SpriteSheet[] sprites2;

    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Random random;
    private static Graphics graphics;
    /**
     * In state 8, input is cleared on every frame while this is above zero, and it drops by one
     * per frame. showNotify() only opens state 14 once it has reached zero.
     */
    static int fadeTimer = 2;
    /**
     * Set at the end of every paint(), even after an exception. run() polls it to know that the
     * requested frame has been drawn.
     */
    public static boolean paused;
    public static int frameCount = 0;
    /**
     * The state number that paint() switches on. The run loop stops at 11, and changeState()
     * assigns it only after its side effects.
     */
    public static int errorCode;
    /**
     * Holds the state before the current one, as stored by changeState(). It is -1 until the first
     * change.
     */
    public static int frameCount2;
    /**
     * Counts frames since the last state change. Its parity also alternates the sign of a shake
     * that does not fade.
     */
    public static int animFrame2;
    public static long startTime;
    public static long frameDuration;
    /**
     * True between hideNotify() and showNotify(). While it is set the run loop requests no frames.
     */
    public static boolean isRunning;
    /**
     * scrollX and scrollY are the top-left corner of the 240 by 320 view actually shown.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Despite its name, this holds the horizontal target for scrollX. pendingSelection holds the
     * vertical target for scrollY.
     */
    public static int cameraY;
    public static int pendingSelection;
    /**
     * These are the per-frame steps added to scrollX and scrollY. They are zeroed whenever a clamp
     * stops the view.
     */
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * A one-shot override for the horizontal target, used and cleared by the next updateCamera().
     */
    public static int fontStyle;
    /**
     * A one-shot override for the vertical target. A nonzero value also starts followDelay when
     * the player is not moving vertically.
     */
    public static int cursor;
    /**
     * When positive, currentKeys, keyState, gameTimer and gameTicks act as left, right, top and
     * bottom limits for the view. A value of zero means no limit.
     */
    public static int currentKeys;
    public static int keyState;
    public static int gameTimer;
    public static int gameTicks;
    /**
     * The current maximum horizontal step. It grows by one per frame toward its limit while
     * player.fixedX keeps changing.
     */
    public static int cameraLag;
    /**
     * Holds player.fixedX from the previous updateCamera() call, to detect a change.
     */
    public static int hintFlag;
    /**
     * Falls by cameraFallSpeed on each updateCamera() call while animLock is 0. For example, an
     * age of 10 gives 10<<8 = 2560, which becomes 512 after one call.
     */
    public static int cameraBias;
    public static int cameraFallSpeed = -2048;
    public static int fadeLevel;
    public static int fadeCounter;
    public static boolean cameraReset;
    public static int[] cameraBounds = new int[4];
    /**
     * Bit flags for updateCamera(). actionTwo makes the view jump instead of easing, and
     * actionFour keeps horizontal easing on while the player stands still.
     */
    public static int actionOne = 1, actionTwo = 2, actionFour = 4;
    public static boolean cameraSnap = false;
    public static Actor player;
    /**
     * While positive, the vertical step limit drops from 28 to 7, and it counts down once per
     * updateCamera() call.
     */
    public static int followDelay;
    public static Actor cameraFocus;

    static int[] pathBuffer = new int[500];
    static int lastBank = -1;
    /**
     * The shake amplitude in pixels. When dirty is set it stays constant, otherwise it shrinks by
     * one per frame.
     */
    static int shakeTicks;
    static boolean dirty;

    private static boolean dirty2;
    private static Image introImage;
    private static SpriteSheet loadedBank;
    private static int menuTimer = 0;
    static int animTick = 0;
    /**
     * Indexed by currentStage, so stages 0 to 8 exist. Kind 4 confines actors to a band and
     * changes several camera rules.
     */
    static final int[] levelKinds = {
        0, 0, 4, 0, 2, 4, 2, 3, 3
    };

    public static int currentStage;
    public static int itemCount;
    public static boolean cameraFollowing;
    public static boolean isFinished;
    public static byte flashFrames;
    public static int cameraShift;
    public static boolean flagA;
    public static boolean autoplay;
    public static int counterA;
    public static int animLock;
    private static Image cachedImage;

    public static Actor[] sprites;
    public static int hudTop = 36;
    public static int hudBottom = 24;

    /**
     * stats[2] accumulates milliseconds spent in state 8 while cameraFollowing is false.
     */
    public static int[] stats = new int[5];

    private static final int[] baseScores = {
        200, 300, 500
    };
    private static final int[] rankThresholdsB = {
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
    static int animSeq = -1;
    static int animFrame = 0;
    static int animTick2 = 0;
    static int dialogState = 0;
    public static int coinCount = 0;
    private static int currentSection = 0;
    public static int menuCursor;
    private static int[][] animFrameTable = {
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
    private static int[] animFrameIndex = {
        0, -1, 3, 0, 79, 4, 4, 6, 34
    };
    private static int[] cacheKeys = new int[8];
    private static int[] cacheValues = new int[8];
    private static int[] cacheStamps = new int[8];
    private static int cacheHead = -1;
    static boolean loaded = false;
    static int gameMode = 0;
    static boolean firstRun = true;
    static final int[] levelCosts = {
        210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510
    };
    public static int charge;
    public static int bossHits;
    public static Actor ghost;
    public static Actor enemyActor;
    public static Actor focusObject;
    public static Actor doorActor;
    public static byte barMax = 52;
    public static int barDrain;
    public static int barFill;
    public static int ammo;
    public static int cameraLockTicks;
    public static int hudAlpha;
    public static Actor boss;
    public static int frameIndex;
    public static Actor hudBar;
    public static Actor altCameraTarget;
    public static int barHeight;
    public static int hudStep;
    static byte[] frameTable = {
        2, 3, -1, 2, 3, -1, -1, -1, -1, 2, 3, -1, 0, 1, -1, -1, -1, -1, 0, 1, -1, 4, 5, -1, 4, 5, -1
    };
    static byte[] flagTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0
    };
    private static int[][] tileLookup;
    public static Actor player2;
    public static Actor altActor;
    public static Actor anchorObject;
    public static Actor partnerActor;
    /**
     * This one count sizes actors, drawList, effectTimers and actorSlotFlags alike. saveBuffer
     * takes 14 bytes per slot, 8400 in all.
     */
    public static int maxActors = 600;
    public static Actor[] actors = new Actor[maxActors];
    public static int actorCount;
    public static int effectCount;
    public static Actor[] drawList = new Actor[maxActors];
    public static int drawCount;
    public static int[] effectTimers = new int[maxActors];
    public static int freeCount = 0;
    public static int maxItems = 10;
    public static Actor[] extraObjects = new Actor[maxItems];
    public static int extraCount;
    public static byte[] saveBuffer = new byte[maxActors * 14];
    public static byte[] actorSlotFlags = new byte[maxActors];
    public static Actor[] bullets;
    private static byte[] levelData;
    private static byte saveChecksum;
    static SpriteSheet mapLayer;
    private static String[] resourceNames = {
        "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"
    };
    private static int[] keyStates = new int[52];
    public static int bonusScore = 0;
    public static int bonusTimer2 = 0;
    private static int mapWidth;
    private static int dataOffsetB;
    public static int levelPixelWidth;
    private static int levelHeight;
    private static byte[][] streamChunksA = new byte[2][];
    private static byte[][] streamChunksB = new byte[2][];
    private static byte[] pixelBuffer;
    private static int lastCamera;
    static int[] palette;
    /**
     * There are 13 text groups. changeState() rewrites entry [1][0] in place.
     */
    private static String[][] textTable = new String[13][];
    static String languageCode;
    static int modeIdle = 0;
    static int modeActive = 1;
    static int modeDone = 2;
    private static String localeName;
    private static InputStream dataStream;
    private static int dataPosition;
    private static short blockTotal;
    private static int[] dataIndex;
    private static short blockCount;
    private static short[] blockStarts;
    private static int currentBlock;
    private static byte[] dataBytes;

    static int clipX = 240;
    public static boolean allCleared = false;
    public static byte[][][] levelScripts;
    public static short[] mapColumns;
    public static short[] mapRows;
    public static int[][] scriptOffsets;
    public static boolean hideHud;
    public static boolean lowDetail;
    public static int activeIndex;
    public static int lastDirection;

    static final int[] commandSizes = {6, 2, 2, 0, 2, 6, 2, 2};
    /**
     * changeState() reads the byte at 3 and uses it as an offset from 9 to choose the start menu
     * section.
     */
    static byte[] saveData = new byte[512];
    static int flagSlot0;
    static int flagSlot1;
    static int flagSlot2;
    static int flagSlot3;
    static int blockX;
    static int blockY;
    static int flagSlot5;
    static int flagSlot6;
    static int frameIndex2;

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

    private static int messageTimer;
    public static byte[][] soundData = new byte[37][];
    public static Player currentPlayer;
    public static boolean musicEnabled = true;
    public static boolean musicEnabled2 = true;
    public static int currentTrack = -1;
    public static int currentSoundId = -1;
    public static int lastMusicId = -1;

    public static boolean musicPlaying = false;
    public static boolean soundPlaying = false;
    /**
     * The track to restart after showNotify(), or -1 for none. It is preserved across
     * changeState() calls that stop music.
     */
    public static int resumeSoundId = -1;
    public static int hoverButton = -1;
    public static int pressedButton = -1;
    public static int currentLevel = -1;
    public static long lastSoundTime;
    private static Actor dialog;
    public static int bonusTimer;
    public static int choiceIndex;
    public static int choiceCount;
    public static String[] choiceTexts = new String[15];
    public static int[] choiceValues = new int[15];
    private static int[] dialogBuffer = new int[2400];
    static int animTick3;
    static int inputY;
    static int buttonMask = 0;
    public static boolean keyRepeat;
    static byte[] inputBuffer;
    static int inputLength;
    static long rangeValue;
    static long codeValue;
    static byte[] outputBuffer;
    static int inputPos;
    private static short[] probs;
    public static boolean effectActive;
    public static int effectTimer;
    public static int coinsTotal;
    static int[] frameBuffer = new int[240 * 24];
    static int[] particleAngles;
    static int[] particleSizes;

    /**
     * The random generator is seeded from the clock. State 0 makes the first paint() run
     * initGame(), and frameCount2 starts at -1 to mean that there is no previous state.
     */
    Game() {
        setFullScreenMode(true);
        isRunning = false;
        random = new Random(System.currentTimeMillis());
        errorCode = 0;
        frameCount2 = -1;
        animFrame2 = 0;
        frameCount = 0;
    }

    @Override
    protected final void hideNotify() {
    	// A second hide notice without a show in between is ignored, so the saved track is not
    	// lost.
    	if (isRunning) {
    		return;
    	}
        isRunning = true;
        resumeSoundId = -1;
        // The track is read before stopAllMusic() and written back afterward, so resumeSoundId
        // ends up holding the track that was playing.
        int i = currentTrack;
        stopAllMusic();
        resumeSoundId = i;
    }

    @Override
    protected final void showNotify() {
    	if (!isRunning) {
    		return;
    	}
        // In states 1, 9, 15 and 26 the frame counter is kept, so their timing continues. All
        // other states restart it.
        if (errorCode != 1 && errorCode != 9 && errorCode != 15 && errorCode != 26) {
            animFrame2 = 0;
        }
        // During play, once the fade is over and nothing is locked, returning opens state 14. The
        // saved track is preserved across changeState(), which stops music.
        if (errorCode == 8 && (!hasActiveSlot() || !cameraFollowing) && fadeTimer == 0 && counterA != 1 && animLock < 1) {
            menuCursor = 0;
            int i = resumeSoundId;
            changeState(14);
            resumeSoundId = i;
        } else if (hasActiveSlot() && cameraFollowing) {
            resumeState();
        }
        // Timing restarts and isRunning is cleared, so the run loop resumes requesting frames.
        startTime = System.currentTimeMillis();
        isRunning = false;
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
        // failing handler from stopping the loop, and paused is set after the try, so run() never
        // waits forever.
        try {
            graphics = g;
            Actor.graphics = g;
            animFrame2++;
            frameCount++;
            // States 3, 10, 11, 16, 19, 22 and 25 draw nothing here, though input and music still
            // update.
            switch (errorCode) {
                case 0:
                    initGame();
                    break;
                case 1:
                    loadLogo();
                    break;
                case 2:
                    drawMainMenu();
                    break;
                case 4:
                    drawScoreScreen();
                    break;
                case 5:
                    drawLevelMenu();
                    break;
                case 6:
                case 20:
                    drawIntroScreen();
                    break;
                case 7:
                    drawStatsScreen();
                    break;
                case 8:
                    // Input is cleared before runFrame() and the counter drops afterward. With the
                    // initial value 2, the first two frames of play ignore keys.
                    if (fadeTimer > 0) {
                        resetInputState();
                    }
                    runFrame();
                    if (fadeTimer > 0) {
                        fadeTimer--;
                    }
                    break;
                case 9:
                    startLevel();
                    break;
                case 12:
                case 13:
                    drawPauseScreen();
                    break;
                case 14:
                    updateOptionsMenu();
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
                    drawOptionsScreen();
                    break;
                case 24:
                    drawIntroScreen();
                    break;
                case 26:
                    drawLoadingScreen();
                    break;
                case 27:
                    drawHelpScreen();
                    break;
            }
            graphics = null;
            // Input and music are advanced after drawing, once per frame, whichever state ran.
            updateInputState();
            updateMusic();
        } catch (Exception ex) {
        }
        paused = true;
    }

    public static final void resumeState() {
        // When ammo is positive, track 7 replaces the stage track. Otherwise stages 1 and 7 use 3,
        // stages 2 and 5 use 2, and any other stage uses 1.
        if (ammo > 0) {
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
            dialogState = 0x60;
            stopAllMusic();
        } else if (newState == 12 || newState == 13) {
            stopAllMusic();
            requestTrack(5, 1);
        } else if (newState == 15) {
            stopAllMusic();
            requestTrack(6, 1);
        } else if ((newState == 8 || newState == 21) && errorCode == 9) {
            resumeState();
        } else if (newState == 8 && frameCount2 == 17) {
            newState = 17;
        }
        if (newState == 6 || newState == 20) {
            messageTimer = 280;
        }
        if (newState == 6) {
            // put the running version into the "X.X.X" placeholder of the text
            String versionText = getString(1, 0);
            String version = ((MIDlet) GloftPOPZ.instance).getAppProperty("MIDlet-Version");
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
            switch (errorCode) {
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
            backgroundImage2 = null;
            backgroundImage = null;
        }
        isFinished = false;
        // isFinished is true only for states 21, 13, 12, 17 and 16.
        if (newState == 21 || newState == 13 || newState == 12 || newState == 17 || newState == 16) {
            isFinished = true;
        }
        // This is the second half of showNotify(): coming back from state 14 into play restarts
        // the stage track and clears the saved id.
        if (newState == 8 && resumeSoundId >= 0 && errorCode == 14) {
            resumeState();
            resumeSoundId = -1;
        }
        // Input survives only when leaving state 21 while buttonMask is still held.
        if (errorCode != 21 || !isHeld(buttonMask)) {
            resetInputState();
        }
        animFrame2 = 0;
        // The old state is stored before errorCode is overwritten. The new state takes effect on
        // the next paint().
        frameCount2 = errorCode;
        errorCode = newState;
    }

    public final void run() {
        setFullScreenMode(true);
        while (errorCode != 11) {
            if (!isRunning) {
                startTime = System.currentTimeMillis();
                paused = false;
                // repaint() only queues a paint, so the thread polls every 10 ms until paint()
                // reports that it finished.
                repaint();
                while (!paused) {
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
                // Frame time goes into stats[2] only during unfollowed play, and only when under
                // one second, so a long stall is not counted.
                if (errorCode == 8 && !cameraFollowing && currentTimeMillis > startTime && currentTimeMillis - startTime < 1000L) {
                    stats[2] += currentTimeMillis - startTime;
                }
            }
        }
        // The loop ends only when the state becomes 11, and then the MIDlet is destroyed.
        GloftPOPZ.instance.destroyApp(true);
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
            cameraBias = player2.age << 8;
        }
        scrollY = 0;
        scrollX = 0;
        pendingSelection = 0;
        cameraY = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraReset = false;
        cameraLag = 0;
        // All targets and steps are zeroed first. Passing actionTwo then makes updateCamera()
        // place the view at once instead of easing from the old position.
        updateCamera(actionTwo);
    }

    // moves the view towards the target position worked out for the followed actor
    public static final void updateCamera(int flags) {
        // This is evaluated before anything else because a found target fixes the vertical target
        // later in the call.
        boolean nearest = Actor.findNearestTarget();
        int lagX, lagY;
        if (animLock == 0) {
            cameraBias += cameraFallSpeed;
        }
        // A jump also clears the focus actor and both one-shot overrides, so none carries over
        // from before.
        if ((flags & actionTwo) != 0) {
            player2.updateBoxes();
            cameraFocus = null;
            cursor = 0;
            fontStyle = 0;
        }
        if (Actor.twoPlayer) {
            player = altActor;
        } else {
            player = player2;
        }
        // The default step limit is 28 pixels per frame on both axes. Specific cases below lower
        // it.
        lagY = lagX = 28;
        // While cameraReset is set, no target is computed and the view only gets clamped, shaken
        // and published.
        if (!cameraReset) {
            boolean fx = false, fy = false;
            // A true value keeps horizontal easing running even when the player stands still, for
            // the listed states, for a near chaser and for kind 37.
            boolean snapMode = (player == player2) && (player.state == 30 || player.state == 31 || player.state == 32 || (Actor.chaser != null && Actor.chaser.kind == 34 && Actor.chaser.health > 0 && Actor.chaser.isTargetHit() && Actor.chaser.distance2 <= 180) || player.state == 52 || player.state == 53 || player.state == 54 || player.state == 37 || player.state == 38 || player.state == 128 || player.state == 175 || player.state == 98 || player.state == 99 || player.state == 100 || player.state == 185 || player.state == 183 || player.state == 101 || (player.state >= 56 && player.state <= 63) || player.state == 65 || player.kind == 37 || (player.attached != null && player.attached.kind == 47)) || (player == altActor && (player.state == 9 || player.state == 19 || player.state == 20 || player.state == 22 || player.state == 23 || player.state == 24 || player.state == 25 || player.state == 33 || player.state == 34 || player.state == 35));
            // Focus mode 0 places the view so that the player sits where the focus actor's target
            // point lies, on both axes. In mode 2 an offset of exactly 1 locks an axis at its
            // current target, a larger offset sets it, and zero or less leaves it free.
            if (cameraFocus != null && cameraFocus.targetBounds != null) {
                switch (cameraFocus.cameraMode) {
                    case 0:
                        cameraY = player.posX - ((cameraFocus.targetBounds[2]) - cameraFocus.posX);
                        pendingSelection = player.posY - ((cameraFocus.targetBounds[3]) - cameraFocus.posY);
                        snapMode = true;
                        fy = true;
                        fx = true;
                        break;
                    case 2:
                        int dx = ((cameraFocus.targetBounds[2]) - cameraFocus.posX);
                        int dy = ((cameraFocus.targetBounds[3]) - cameraFocus.posY);
                        if (dx == 1) {
                            fx = true;
                        } else if (dx > 1) {
                            cameraY = player.posX - dx;
                            fx = true;
                        }
                        if (dy == 1) {
                            fy = true;
                        } else if (dy > 1) {
                            pendingSelection = player.posY - dy;
                            fy = true;
                        }
                        break;
                }
            }
            if (nearest) {
                fy = true;
            }
            if (fontStyle != 0) {
                cameraY = fontStyle;
                fontStyle = 0;
            } else if (!fx) {
                if (partnerActor != null && partnerActor.mode2 == 1 && partnerActor.isTargetHit()) {
                    // Centres the view between the partner and the player by taking their midpoint
                    // minus half the 240 width.
                    cameraY = (partnerActor.posX + player.posX) / 2 - 120;
                } else if (player == player2 && (player.state == 30 || player.state == 31 || player.state == 32 || (player.state >= 56 && player.state <= 63) || (player.state >= 0x47 && player.state <= 0x4e) || (player.state >= 137 && player.state <= 140) || player.state == 142 || player.state == 133 || player.state == 134 || player.state == 65 || player.state == 37 || player.state == 38 || player.state == 128 || player.state == 175 || player.kind == 37)) {
                    cameraY = player.posX - 120;
                } else if (player.attached != null && player.attached.kind == 47) {
                    // Shifts the view 24 pixels toward the side the player faces.
                    cameraY = player.posX - 120 + (player.facingLeft ? -24 : 24);
                } else if (Actor.chaser != null && Actor.chaser.kind == 34 && Actor.chaser.health > 0 && Actor.chaser.isTargetHit() && Actor.chaser.distance2 <= 180) {
                    // Centres the view between the player and the chaser and halves the step limit
                    // to 14.
                    cameraY = (player.posX + Actor.chaser.posX - 240) / 2;
                    lagX = 14;
                } else if (altActor != null && (altActor.state == 15 || altActor.state == 9 || altActor.state == 14 || altActor.state == 13 || altActor.state == 21 || altActor.state == 27)) {
                    cameraY = (player.posX + altActor.posX - 240) / 2;
                } else {
                    // A player facing left sits 180 pixels from the left edge, and otherwise at
                    // 60, so more of the level shows ahead.
                    cameraY = (player.facingLeft) ? player.posX - 180 : player.posX - 60;
                }
            }
            if (cursor != 0) {
                pendingSelection = cursor;
                cursor = 0;
                // After a forced vertical target, a player with no vertical speed gets ten frames
                // of slow vertical easing.
                if ((player == player2) && (player.velY == 0)) {
                    followDelay = 10;
                }
            } else if (!fy) {
                if (levelKinds[currentStage] != 4 && !player.grounded && (!hasActiveSlot() || !cameraFollowing)) {
                    player.updateGroundFlag();
                }
                if (player.state == 52) {
                    // 160 is half the view height, so this centres the player vertically. The 213
                    // and 230 offsets below place the player lower in the view.
                    pendingSelection = player.posY - 160;
                } else if (player.state == 112 || player.state == 113 || player.state == 12 || (player.state >= 7 && player.state <= 11) || (player.attached != null && player.attached.kind == 47)) {
                    pendingSelection = player.posY - 213;
                } else if (altActor != null && (altActor.state == 15 || altActor.state == 9 || altActor.state == 14 || altActor.state == 13 || altActor.state == 21 || altActor.state == 27)) {
                    pendingSelection = (player.posY + altActor.posY - 320) / 2;
                } else if ((player.state >= 0x47 && player.state <= 0x4e) || (player.state >= 137 && player.state <= 140) || player.state == 142 || player.state == 133 || player.state == 134) {
                    pendingSelection = player.posY - 160;
                } else if ((player == altActor) && (player.state == 42)) {
                    pendingSelection = player.posY - 160;
                } else if ((player == player2) && (player.state == 0xa4 || player.state == 165)) {
                    // Keeps the player's hit box at least 96 pixels from the top and bottom edges.
                    if (player.hitBounds[1] < pendingSelection + 96) {
                        pendingSelection = player.hitBounds[1] - 96;
                    } else if (player.hitBounds[3] > pendingSelection + 320 - 96) {
                        pendingSelection = player.hitBounds[3] + 96 - 320;
                    }
                } else if (levelKinds[currentStage] != 4 && (player.grounded || (flags & actionTwo) != 0)) {
                    pendingSelection = player.posY - 230;
                }
                if (player != altActor || player.state != 42) {
                    // Applies a general 48-pixel margin. For example, a box top of 100 against a
                    // target of 80 fails 100 < 128, so the target becomes 52.
                    if (player.hitBounds[1] < pendingSelection + 48) {
                        pendingSelection = player.hitBounds[1] - 48;
                    } else if (player.hitBounds[3] > pendingSelection + 320 - 48) {
                        pendingSelection = player.hitBounds[3] + 48 - 320;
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
                if (cameraY < left) {
                    cameraY = left;
                } else if (cameraY + 240 > right) {
                    cameraY = right - 240;
                }
                if (pendingSelection < top) {
                    pendingSelection = top;
                } else if (pendingSelection + 320 > bottom) {
                    pendingSelection = bottom - 320;
                }
            }
            if (cameraSnap && hintFlag != player.fixedX && player.fixedX < scrollX && player.fixedX > scrollX + 240) {
                cameraSnap = false;
            }
            // Snapping uses the full limit at once. A changed fixedX grows the limit by one per
            // frame, and an unchanged one halves it, which gives 14 by default.
            if (cameraSnap) {
                cameraLag = lagX;
            } else if (hintFlag != player.fixedX) {
                if (cameraLag < lagX) {
                    cameraLag++;
                }
            } else {
                cameraLag = lagX / 2;
            }
            if (player2.state == 60 || player2.state == 57 || player2.state == 58
                    || player2.state == 59 || player2.state == 62 || player2.state == 63
                    || player2.state == 56 || player2.state == 61) {
                cameraLag = 15;
            }
            hintFlag = player.fixedX;
            // A jump sets the view straight to the target and resets all four limits. Kind 4
            // levels keep a bottom limit at 320.
            if ((flags & actionTwo) != 0) {
                scrollX = cameraY;
                scrollY = pendingSelection;
                cameraVelY = cameraVelX = 0;
                if (levelKinds[currentStage] == 4) {
                    currentKeys = 0;
                    keyState = 0;
                    gameTimer = 0;
                    gameTicks = 320;
                } else {
                    gameTicks = 0;
                    keyState = 0;
                    gameTimer = 0;
                    currentKeys = 0;
                }
            } else {
                // When the player does not move horizontally and no override applies, the view
                // stops horizontally. Kind 4 levels cover the whole distance in one frame.
                if (player.velX == 0 && (flags & actionFour) == 0 && !snapMode && !cameraSnap && (altActor == null || altActor.state != 15 && altActor.state != 9 && altActor.state != 14 && altActor.state != 13 && altActor.state != 21 && altActor.state != 27)) {
                    cameraVelX = 0;
                } else if (levelKinds[currentStage] == 4) {
                    cameraVelX = cameraY - scrollX;
                } else {
                    cameraVelX = clampStep(cameraY - scrollX, cameraLag);
                }
                if (followDelay > 0) {
                    lagY = 7;
                    followDelay--;
                }
                // With the default limit, a target 100 pixels below moves 28 this frame, while one
                // 20 below moves 10.
                cameraVelY = clampStep(pendingSelection - scrollY, lagY);
                scrollX += cameraVelX;
                scrollY += cameraVelY;
            }
            if (nearest) {
                // A found target puts its position at the bottom edge of the view immediately,
                // with no easing.
                scrollY = pendingSelection = Actor.nearestTarget.posY - 320;
            }
        }
        if (Actor.cutscene) {
            // A cutscene centres the player, since 120 and 160 are half the view's width and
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
        // While the lock runs, the player is centred horizontally and the vertical target is used
        // without easing.
        if (cameraLockTicks > 0) {
            scrollX = player.posX - 120;
            scrollY = pendingSelection;
            cameraVelX = 0;
        } else if (!hasActiveSlot()) {
            if (currentKeys > 0 && scrollX < currentKeys) {
                scrollX = currentKeys;
                cameraVelX = 0;
            } else if (keyState > 0 && scrollX > keyState - 240) {
                scrollX = keyState - 240;
                cameraVelX = 0;
            }
            if (gameTimer > 0 && scrollY < gameTimer) {
                scrollY = gameTimer;
                cameraVelY = 0;
            } else if (gameTicks > 0 && scrollY > gameTicks - 320) {
                scrollY = gameTicks - 320;
                cameraVelY = 0;
            }
        }
        if (errorCode == 21) {
            cameraVelY = cameraVelX = 0;
        }
        // A persistent shake flips sign every frame at a fixed size. Otherwise, a value of 3 gives
        // offsets of -3, +2 and -1, then stops. Because the shake comes after clamping, the view
        // can pass a level edge by that amount.
        if (shakeTicks > 0) {
            if (dirty) {
                int e;
                if ((animFrame2 % 2) >= 1) {
                    e = shakeTicks;
                } else {
                    e = -shakeTicks;
                }
                scrollY += e;
            } else {
                int e = shakeTicks;
                if ((shakeTicks & 1) != 0) {
                    e = -e;
                }
                scrollY += e;
                shakeTicks--;
            }
        }
        cameraBounds[0] = scrollX;
        cameraBounds[1] = scrollY;
        cameraBounds[2] = scrollX + 240;
        cameraBounds[3] = scrollY + 320;
        // fadeLevel is the horizontal centre of the view, and fadeCounter lies 152 pixels below
        // its top.
        fadeLevel = scrollX + 120;
        fadeCounter = scrollY + 0x98;
    }

    // half of the distance, kept within -limit..limit
    private static int clampStep(int step, int limit) {
        int result;
        // Integer division truncates toward zero, so a remaining distance of 1 gives a step of 0
        // and the view stays one pixel short of its target.
        if ((result = step / 2) > limit) {
            result = limit;
        } else if (result < -limit) {
            result = -limit;
        }
        return result;
    }
}
