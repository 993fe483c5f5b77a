/*
 * Runs the per-frame screen logic of the game canvas: the level intro, level start, the main menu
 * and its input, the curtain bars, the HUD bars, the upgrade pointer and enemy power bars. Every
 * routine draws through the shared static graphics object and reads the shared frame counter
 * animFrame2, so they all rely on one another's static fields rather than on parameters. The menu
 * is a table of item ids per section, walked with menuCursor; pushState and popState keep a small
 * stack of (errorCode, section, cursor) so submenus can return to where they were opened. Level
 * choices end in loadLevel, which switches to state 9, and startLevel later switches to the play
 * state 8 once loading and the start input are both done. Per-slot progress lives in the saveData
 * byte array at fixed offsets and is written back with syncSaveData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is held in static fields shared by the static screen routines below, so the order
 * in which those routines run each frame matters more than any instance state.
 */
final class Game extends Canvas implements Runnable, PlayerListener {
    static SpriteSheet fontSmall;
    static SpriteSheet bodyFont;
    static SpriteSheet arrowSprite = null;
    static SpriteSheet currentPage = null;
    /**
     * Allocated with 52 entries in createSprites; entry 0 and entry 22 hold the two characters
     * shown in the level intro.
     */
    public static SpriteSheet[] sprites2;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    private static Graphics graphics;
    /**
     * Reset to 2 each time a level starts from startLevel.
     */
    static int fillTime = 2;
    public static int errorCode;
    public static int frameCount2;
    public static int animFrame2;
    public static long frameDuration;
    public static boolean isRunning;
    public static int scrollX;
    public static int scrollY;
    public static int fontStyle;
    public static int cursor;
    public static int keyState;
    public static int gameTimer;
    public static int gameTicks;
    public static int hintFlag;
    public static int cameraBias;
    public static int fadeCounter;
    public static int[] viewRect = new int[4];
    public static int actionOne = 1;
    public static int actionTwo = 2;
    public static int actionFour = 4;
    public static Actor player;
    private static boolean dirty2;
    private static int menuTimer = 0;
    static int titleY = 0;
    /**
     * Indexed by currentStage, so only stages 0 to 8 are valid; kind 4 switches the intro to
     * sprites2[22], skips measuring the map layer in startLevel, hides the stats counter in the
     * HUD and picks jumpFrames[0] in drawPowerBar.
     */
    static final int[] levelKinds = {0, 0, 4, 0, 2, 4, 2, 3, 3};
    public static int currentStage;
    public static int itemCount;
    public static int cameraShift;
    public static boolean isFalling;
    public static boolean autoplay;
    public static int animLock;
    public static int counterA;
    public static Actor[] sprites;
    public static int hudTop = 36;
    public static int hudBottom = 24;
    public static int[] stats = new int[5];
    /**
     * Intro animation state: animSeq of -1 means no sequence is running, so the next intro frame
     * picks one and restarts animFrame and animTick2 at 0.
     */
    static int animSeq = -1;
    static int animFrame = 0;
    static int animTick2 = 0;
    /**
     * Pixel offset by which the intro text has scrolled up; it grows by one per frame and wraps to
     * 0 after the whole text has passed.
     */
    static int dialogState = 0;
    public static int coinCount = 0;
    /**
     * Row of animFrameTable that is currently shown and navigated.
     */
    private static int currentSection = 0;
    public static int menuCursor;
    // Menu item ids shown in each menu section
    private static int[][] animFrameTable = {{1, 3, 34, 28, 5, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10},
            {2, 1, 3, 34, 28, 5, 4, 6, 7, 8}, {29, 30, 31}, {24, 87, 80}, {24, 87}, {46, 47}, {35, 36}};
    /**
     * Three parallel arrays form a stack of at most 8 saved menu states; cacheHead is the index of
     * the top entry and -1 means empty, so a ninth push or a pop on an empty stack goes out of the
     * array bounds.
     */
    private static int[] cacheKeys = new int[8];
    private static int[] cacheValues = new int[8];
    private static int[] cacheStamps = new int[8];
    private static int cacheHead = -1;
    static boolean loaded = false;
    static int gameMode = 0;
    static boolean firstRun = true;
    public static int charge;
    public static int bossHits;
    public static Actor ghost;
    public static Actor enemyActor;
    public static Actor focusObject;
    public static Actor doorActor;
    /**
     * Maximum of the player's main bar in health units; it starts at 52 and grows by 12 each time
     * updatePointer finishes an upgrade.
     */
    public static byte barMax = 52;
    /**
     * Units of the bar still to be animated after barMax grows; drawHudBars lowers it by one per
     * frame until it reaches 0.
     */
    public static int barDrain;
    public static int barFill;
    public static int cameraLockTicks;
    public static int hudAlpha;
    public static Actor boss;
    public static int frameIndex;
    public static Actor hudBar;
    public static Actor altCameraTarget;
    public static Actor player2;
    public static Actor altActor;
    public static Actor anchorObject;
    static SpriteSheet mapLayer;
    private static int lastCamera;
    static String languageCode;
    public static boolean allCleared = false;
    /**
     * Save image; the offsets used here are byte 2 for the firstRun flag, byte 3 for the last
     * slot, bytes 4 and 5 for unlocking slots 1 and 2, 6, 9 and 12 plus slot for per-slot values,
     * 15 + slot*9 + level for per-level bytes, 159 + slot*18 + level*2 for per-level shorts and
     * 114 + level for mode 1 unlocks.
     */
    static byte[] saveData = new byte[512];
    public static boolean musicEnabled = true;
    public static boolean musicEnabled2 = true;
    public static int currentTrack = -1;

    /**
     * Draws one frame of the intro for currentStage, with animFrame2 as the clock: up to frame 87
     * a progress bar, from 90 to 101 a character sliding in, after 102 an idle loop with a prompt
     * that blinks on for 5 of every 10 frames.
     */
    private static void drawLevelIntro() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        arrowSprite.paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        if (animFrame2 <= 87) {
            drawProgressBar(animFrame2, 87);
        } else if (animFrame2 > 102 && animFrame2 % 10 < 5) {
            fontSmall.drawString(graphics, getString(0, 9), 120, 290, 17);
        }
        graphics.setClip(0, 0, 240, 320);
        // Before frame 90 the animation state is kept cleared so the slide always starts from the
        // first frame of its sequence.
        if (animFrame2 < 90) {
            animSeq = -1;
            animFrame = 0;
            animTick2 = 0;
        } else if (animFrame2 < 102) {
            // The character slides into place between frames 90 and 102
            if (levelKinds[currentStage] == 4) {
                int unusedX = 0;
                // Climbs from 340 at frame 90 to 340 - 1100/12 = 249 at frame 101, close to the
                // resting y of 240 used after frame 102.
                int slideY = 340 - 100 * (animFrame2 - 90) / 12;
                // A sequence that has run past its last frame is restarted, so the animation loops
                // for as long as the slide lasts.
                if (animSeq == -1 || animFrame >= sprites2[22].getFrameCount(animSeq)) {
                    animSeq = 0;
                    animFrame = 0;
                    animTick2 = 0;
                }
                sprites2[22].paintAnimFrame(graphics, animSeq, animFrame, 120, slideY, 0, 0, 0);
                animTick2++;
                // Each frame is held for getFrameDuration ticks before advancing, e.g. a duration
                // of 3 shows it for three calls.
                if (animTick2 >= sprites2[22].getFrameDuration(animSeq, animFrame)) {
                    animFrame++;
                    animTick2 = 0;
                }
            } else {
                // Moves left from 270 at frame 90 to 270 - 1650/12 = 133 at frame 101, close to
                // the resting x of 120 used afterwards.
                int slideX = 270 - 150 * (animFrame2 - 90) / 12;
                int unusedY = 0;
                if (animSeq == -1 || animFrame >= sprites2[0].getFrameCount(animSeq)) {
                    animSeq = 2;
                    animFrame = 0;
                    animTick2 = 0;
                }
                sprites2[0].paintAnimFrame(graphics, animSeq, animFrame, slideX, 280, 1, 0, 0);
                animTick2++;
                if (animTick2 >= sprites2[0].getFrameDuration(animSeq, animFrame)) {
                    animFrame++;
                    animTick2 = 0;
                }
                // Clearing on the last slide frame makes the idle branch pick a fresh sequence
                // instead of carrying on the slide sequence 2.
                if (animFrame2 == 101) {
                    animSeq = -1;
                    animFrame = 0;
                    animTick2 = 0;
                }
            }
        } else if (levelKinds[currentStage] == 4) {
            if (animSeq == -1 || animFrame >= sprites2[22].getFrameCount(animSeq)) {
                animSeq = 0;
                animFrame = 0;
                animTick2 = 0;
            }
            sprites2[22].paintAnimFrame(graphics, animSeq, animFrame, 120, 240, 0, 0, 0);
            animTick2++;
            if (animTick2 >= sprites2[22].getFrameDuration(animSeq, animFrame)) {
                animFrame++;
                animTick2 = 0;
            }
        } else {
            if (animSeq == -1 || animFrame >= sprites2[0].getFrameCount(animSeq)) {
                // A new idle sequence of 160 plus randomRange(0, 3) is chosen each time the
                // previous one ends.
                animSeq = 160 + randomRange(0, 3);
                animFrame = 0;
                animTick2 = 0;
            }
            sprites2[0].paintAnimFrame(graphics, animSeq, animFrame, 120, 280, 1, 0, 0);
            animTick2++;
            if (animTick2 >= sprites2[0].getFrameDuration(animSeq, animFrame)) {
                animFrame++;
                animTick2 = 0;
            }
        }
        if (gameMode == 2) {
            fontSmall.currentPalette = 0;
            fontSmall.drawString(graphics, getString(0, 36), 120, 13, 17);
            // The clip keeps the scrolling text inside a band 98 pixels high starting at y 97.
            graphics.setClip(0, 97, 240, 98);
            bodyFont.currentPalette = 0;
            String text = getString(2, 22);
            // The text starts at y 195, the bottom of the band, and moves up by dialogState; it
            // only scrolls once the progress bar is done and while the drawing still reports a
            // value above 98.
            int textBottom = bodyFont.drawWrappedText(graphics, text, 120, 195 - dialogState, 230, -1, -1, 17, 0);
            if (animFrame2 > 87 && textBottom > 98) {
                dialogState++;
            }
            // Once the offset exceeds the text height plus the band height, the text has fully
            // left the band and starts again from the bottom.
            if (dialogState > bodyFont.getWrappedHeight(text, 230) + 98) {
                dialogState = 0;
            }
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        fontSmall.currentPalette = 0;
        // Stage numbers are shown 1-based, so stage 0 is labelled 1.
        fontSmall.drawString(graphics, new StringBuffer().append(getString(0, 10)).append(" ").append(currentStage + 1).toString(), 120, 3, 17);
        // String ids are not consecutive: stages 0 to 3 use ids 0 to 3, stage 4 uses 5 and stages
        // 5 to 8 use 7 to 10, e.g. stage 6 reads id 8.
        if (currentStage < 4) {
            fontSmall.drawString(graphics, getString(2, 0 + currentStage), 120, 23, 17);
        } else if (currentStage == 4) {
            fontSmall.drawString(graphics, getString(2, 0 + currentStage + 1), 120, 23, 17);
        } else {
            fontSmall.drawString(graphics, getString(2, 0 + currentStage + 2), 120, 23, 17);
        }
        if (gameMode == 0) {
            bodyFont.currentPalette = 1;
            // French text gets a space before the colon.
            bodyFont.drawString(graphics, new StringBuffer().append(getString(0, 79)).append(languageCode.equals("FR") ? " :" : ":").toString(), 15, 62, 20);
            bodyFont.currentPalette = 0;
            // The value shown is the string 29, 30 or 31 chosen by the selected slot in coinCount.
            bodyFont.drawString(graphics, getString(0, 29 + coinCount), 225, 62, 24);
        }
        graphics.setClip(0, 97, 240, 98);
        bodyFont.currentPalette = 0;
        Object placeholder = null;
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
        int textBottom = bodyFont.drawWrappedText(graphics, text, 120, 195 - dialogState, 230, -1, -1, 17, 0);
        if (animFrame2 > 87 && textBottom > 98) {
            dialogState++;
        }
        if (dialogState > bodyFont.getWrappedHeight(text, 230) + 98) {
            dialogState = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Called each frame while a level loads; it starts play only when handleLoadStep reports the
     * step for this frame done, input mask 65568 was pressed and the blinking prompt phase (after
     * frame 102) is reached.
     */
    private static void startLevel() {
        drawLevelIntro();
        if (handleLoadStep(animFrame2) && wasPressed(65568) && animFrame2 > 102) {
            writeShort(Actor.buffer, 0, (short) 0);
            initPlayerState();
            initLevel();
            createPointer();
            stopShake();
            // With charge 0 and bossHits 160 the two curtain bars start by covering the full
            // 320-pixel height and updateCurtain opens them 20 pixels per call, reaching 0 after 8
            // calls.
            bossHits = 160;
            charge = 0;
            if (levelKinds[currentStage] != 4) {
                int[] tmp = new int[4];
                mapLayer.getFrameRect(tmp, 0, 0, -1, 0, 0, 0);
                // Stored value is the difference between entries 2 and 0 of the rectangle returned
                // for frame 0 of the map layer.
                lastCamera = tmp[2] - tmp[0];
            }
            fillTime = 2;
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
        // matchCheatCode result 0 toggles allCleared, which opens every level in level select;
        // result 1 toggles Actor.paused.
        if ((result = matchCheatCode()) == 0) {
            allCleared = !allCleared;
        } else if (result == 1) {
            Actor.paused = !Actor.paused;
        }
        graphics.setClip(0, 0, 240, 320);
        // Loaded on demand because loadLevel drops the image to free memory.
        if (backgroundImage == null) {
            loadBackground(0);
        }
        graphics.drawImage(backgroundImage, 0, 0, 0);
        fillSolidRect(graphics, 0, 0, 240, 320, -1342177280);
        arrowSprite.paintAnimFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
        fontSmall.currentPalette = 0;
        drawMenu(currentSection, 120);
        fontSmall.currentPalette = 0;
        if (dirty2) {
            drawDialogBox();
        } else {
            // Section 2 is the level list, whose table row holds a single entry, so its length
            // comes from itemCount instead.
            handleNavigation(currentSection == 2 ? itemCount : animFrameTable[currentSection].length);
        }
        handleMenuInput(currentSection);
    }

    /**
     * Must be paired with popState; the cursor starts at 0 in the new submenu while the old one is
     * kept for return.
     */
    public static final void pushState() {
        cacheHead++;
        cacheKeys[cacheHead] = errorCode;
        cacheValues[cacheHead] = currentSection;
        cacheStamps[cacheHead] = menuCursor;
        menuCursor = 0;
    }

    /**
     * Restores the saved screen and cursor and resets animFrame2 so time-based effects restart on
     * the restored screen.
     */
    public static final void popState() {
        errorCode = cacheKeys[cacheHead];
        currentSection = cacheValues[cacheHead];
        menuCursor = cacheStamps[cacheHead];
        cacheHead--;
        animFrame2 = 0;
    }

    /**
     * Handles one frame of menu input for the given section: with a prompt open, 131072 cancels
     * and 262144 confirms the item at the cursor; otherwise 131072 goes back and 327712 selects.
     */
    private static void handleMenuInput(int screen) {
        if (dirty2) {
            // A confirmation prompt is open
            if (wasPressed(131072)) {
                dirty2 = false;
                animFrame2 = 0;
                return;
            }
            if (wasPressed(262144)) {
                playSound(19);
                dirty2 = false;
                // Item 8 confirmed sets errorCode 11, item 13 restarts the level, item 0 resets
                // the game to state 2, and item 80 rewrites the save.
                if (animFrameTable[screen][menuCursor] == 8) {
                    errorCode = 11;
                    return;
                }
                if (animFrameTable[screen][menuCursor] == 13) {
                    restartLevel(false);
                    return;
                }
                if (animFrameTable[screen][menuCursor] == 0) {
                    resetGame();
                    changeState(2);
                    return;
                }
                if (animFrameTable[screen][menuCursor] == 80) {
                    rewriteSave();
                    return;
                }
                // Confirming a new game over a used slot clears that slot's progress bytes, its 9
                // level bytes and its 9 level shorts, e.g. slot 1 clears bytes 7, 10 and 13, bytes
                // 24 to 32 and shorts at 177 to 193, then saves and starts level 0.
                if (animFrameTable[screen][menuCursor] == 29 || animFrameTable[screen][menuCursor] == 30
                        || animFrameTable[screen][menuCursor] == 31) {
                    popState();
                    writeByte(saveData, 6 + coinCount, 0);
                    writeByte(saveData, 9 + coinCount, 0);
                    writeByte(saveData, 12 + coinCount, 0);
                    for (int slot = 0; slot < 9; slot++) {
                        writeByte(saveData, 15 + coinCount * 9 + slot, 0);
                        writeShort(saveData, 159 + coinCount * 9 * 2 + slot * 2, (short) 0);
                    }
                    syncSaveData(true);
                    loadLevel(0);
                    return;
                }
            }
        } else if (wasPressed(131072)) {
            if (screen == 2 || screen == 7 || screen == 5 || screen == 6 || screen == 4 || screen == 8) {
                popState();
                // Leaving section 5 lands on section 3 only when the stored level of the last slot
                // is between 1 and 8, otherwise on section 0.
                if (screen == 5) {
                    if (readByteAt(saveData, 9 + readByteAt(saveData, 3)) != 0
                            && readByteAt(saveData, 9 + readByteAt(saveData, 3)) < 9) {
                        currentSection = 3;
                        return;
                    }
                    currentSection = 0;
                    return;
                }
                if (screen == 6) {
                    return;
                }
            } else if (screen == 1) {
                changeState(8);
                return;
            }
        } else if (wasPressed(327712)) {
            if (screen == 2) {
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
            switch (animFrameTable[screen][menuCursor]) {
                case 0:
                    dirty2 = true;
                    break;
                // Item 1 starts a new game through slot selection with loaded false, while item 3
                // goes to the same section with loaded true to choose a level.
                case 1:
                    pushState();
                    menuCursor = 0;
                    currentSection = 4;
                    gameMode = 0;
                    loaded = false;
                    break;
                case 2:
                    gameMode = 0;
                    // Item 2 continues with the slot stored at byte 3 and the level stored for
                    // that slot.
                    coinCount = readByteAt(saveData, 3);
                    loadLevel(readByteAt(saveData, 9 + coinCount));
                    break;
                case 3:
                    gameMode = 0;
                    pushState();
                    menuCursor = 0;
                    currentSection = 4;
                    loaded = true;
                    break;
                case 4:
                    pushState();
                    menuCursor = 0;
                    // errorCode 14 opens section 6, which lacks item 80 of section 5.
                    currentSection = errorCode == 14 ? 6 : 5;
                    break;
                case 5:
                    pushState();
                    changeState(4);
                    menuCursor = 0;
                    menuTimer = 0;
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
                    dirty2 = true;
                    break;
                case 12:
                    changeState(8);
                    break;
                case 13:
                    dirty2 = true;
                    break;
                case 24:
                    // Both music flags flip together; turning music off stops it and clears
                    // currentTrack so a later request restarts playback, while turning it on in
                    // state 2 restarts track 0.
                    musicEnabled2 = !musicEnabled2;
                    musicEnabled = !musicEnabled;
                    animFrame2 = 0;
                    if (!musicEnabled2) {
                        stopAllMusic();
                        currentTrack = -1;
                        break;
                    } else if (errorCode == 2) {
                        requestTrack(0, 1);
                        break;
                    }
                    break;
                case 28:
                    // Ignored while a dialog is still showing.
                    if (Dialog.isFinished()) {
                        setFlag(0);
                        pushState();
                        changeState(7);
                        int unusedIndex = 0;
                        Dialog.show(new StringBuffer().append(getString(0, 26)).append("...").toString(), 0);
                    }
                    break;
                case 29:
                case 30:
                case 31:
                    // The cursor 0 to 2 is the slot; slots 1 and 2 stay locked until their bytes 4
                    // and 5 are non-zero.
                    coinCount = menuCursor;
                    if (coinCount == 1 && readByteAt(saveData, 4) == 0) {
                        return;
                    }
                    if (coinCount == 2 && readByteAt(saveData, 5) == 0) {
                        return;
                    }
                    if (loaded) {
                        if (allCleared) {
                            itemCount = 9;
                        } else {
                            // Levels offered are the stored progress plus one, capped at 9, e.g.
                            // progress 3 gives 4 levels.
                            itemCount = readByteAt(saveData, 6 + coinCount) + 1;
                            if (itemCount > 9) {
                                itemCount = 9;
                            }
                        }
                        pushState();
                        menuCursor = 0;
                        currentSection = 2;
                        break;
                    } else if (readByteAt(saveData, 6 + coinCount) > 0) {
                        dirty2 = true;
                        break;
                    } else {
                        popState();
                        loadLevel(0);
                        break;
                    }
                default:
                    if (animFrameTable[screen][menuCursor] == 34) {
                        pushState();
                        menuCursor = 0;
                        currentSection = 8;
                    } else if (animFrameTable[screen][menuCursor] == 35) {
                        gameMode = 1;
                        itemCount = 9;
                        pushState();
                        menuCursor = 0;
                        currentSection = 2;
                    } else if (animFrameTable[screen][menuCursor] == 36) {
                        gameMode = 2;
                        // Mode 2 starts only when isGameWon holds; otherwise it returns at once
                        // without the sound.
                        if (isGameWon()) {
                            popState();
                            loadLevel(0);
                            break;
                        }
                        return;
                    } else if (animFrameTable[screen][menuCursor] == 46
                            || animFrameTable[screen][menuCursor] == 47) {
                        titleY = menuCursor;
                        pushState();
                        changeState(5);
                        menuCursor = 0;
                    } else if (animFrameTable[screen][menuCursor] == 80) {
                        dirty2 = true;
                    } else if (animFrameTable[screen][menuCursor] == 87) {
                        firstRun = !firstRun;
                        animFrame2 = 0;
                        // Byte 2 stores the inverse of firstRun: 0 when set, 1 when clear.
                        writeByte(saveData, 2, (byte) (firstRun ? 0 : 1));
                        syncSaveData(true);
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
        backgroundImage2 = null;
        backgroundImage = null;
        currentStage = stage;
        changeState(9);
    }

    /**
     * sprites2 must exist before the common sprites load, and the dialog system is set up before
     * the first state change.
     */
    private static void createSprites() throws Exception {
        sprites2 = new SpriteSheet[52];
        loadCommonSprites();
        loadSoundBank();
        Dialog.init(GloftPOPZ.instance, GloftPOPZ.canvas, 240, 320);
        String censoredProp;
        if ((censoredProp = ((MIDlet) GloftPOPZ.instance).getAppProperty("GL-Censored")) != null) {
            String trimmed;
            String lower;
            (lower = (trimmed = censoredProp.trim()).toLowerCase()).compareTo("true");
        }
        changeState(1);
    }

    /**
     * Moves the bar height bossHits toward charge by 20 per call, snapping once within 20, e.g.
     * from 0 toward 160 it goes 20, 40 and so on; each bar is bossHits high, so at 160 they meet
     * and cover the screen.
     */
    private static void updateCurtain(int frame) {
        // Move the black bars towards their target height in steps of 20
        if (charge != bossHits) {
            int diff;
            if ((diff = charge - bossHits) > -20 && diff < 20) {
                bossHits = charge;
            } else {
                bossHits += diff > 0 ? 20 : -20;
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (bossHits > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, bossHits);
            graphics.fillRect(0, 320 - bossHits, 240, bossHits);
        }
    }

    /**
     * Rebuilds the four HUD actors on arrowSprite with fixed animations and positions, then the
     * upgrade pointer, and clears the optional HUD references.
     */
    private static void createPointer() {
        ghost = null;
        ghost = new Actor();
        ghost.sprite = arrowSprite;
        ghost.setAnim(7);
        ghost.posX = 0;
        ghost.posY = 0;
        enemyActor = null;
        enemyActor = new Actor();
        enemyActor.sprite = arrowSprite;
        enemyActor.setAnim(8);
        enemyActor.posX = 96;
        enemyActor.posY = 80;
        focusObject = null;
        focusObject = new Actor();
        focusObject.sprite = arrowSprite;
        focusObject.setAnim(14);
        focusObject.posX = 273;
        focusObject.posY = 278;
        doorActor = null;
        doorActor = new Actor();
        doorActor.sprite = arrowSprite;
        doorActor.setAnim(13);
        doorActor.posX = 176;
        doorActor.posY = 259;
        createPointerSprite();
        hudBar = null;
        altCameraTarget = null;
    }

    /**
     * Draws the HUD each frame unless counterA is at least 1; a positive cameraLockTicks runs the
     * player-switch sequence, otherwise the bar of the current player is shown.
     */
    private static void drawHudBars() {
        if (counterA >= 1) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        int shake = 0;
        boolean playerBar;
        if (cameraLockTicks > 0) {
            if (cameraLockTicks == 27) {
                // The label x starts at 300 when the count is 27; after 6 more frames above 20 it
                // is 300 - 6*30 = 120, the screen centre, and it slides off again once the count
                // drops below 7.
                hudAlpha = 300;
            }
            if (cameraLockTicks != 7) {
                cameraLockTicks--;
            }
            if (Actor.twoPlayer) {
                enemyActor.setAnim(9);
                if (cameraLockTicks > 7) {
                    focusObject.posX -= 4;
                }
            } else {
                enemyActor.setAnim(8);
                if (cameraLockTicks > 7) {
                    focusObject.posX += 4;
                }
            }
            int labelY;
            // The label follows the active actor's screen y less 160, falling back to 80 when that
            // would be above 15.
            if ((labelY = (Actor.twoPlayer ? altActor.posY : player2.posY) - 160 - scrollY) < 15) {
                labelY = 80;
            }
            drawPanel(0, labelY, 240, 60);
            if (cameraLockTicks > 20 || cameraLockTicks < 7) {
                hudAlpha -= 30;
            }
            fontSmall.drawString(graphics, getString(0, Actor.twoPlayer ? 77 : 78), hudAlpha, labelY + 23, 17);
            if (cameraLockTicks <= 20 && cameraLockTicks >= 7 && animFrame2 % 10 < 5) {
                fontSmall.drawStringInWidth(graphics, getString(0, 39), 120, 220, 240, 17);
            }
            if (cameraLockTicks == 17) {
                if (Actor.twoPlayer) {
                    ghost.setAnim(12);
                } else {
                    ghost.setAnim(7);
                }
            }
            // The HUD offset goes from -5 at 26 down to -45 at 18, is -50 at 17 and returns to -5
            // at 8, so the portrait and the bar swap at 17 while the HUD is raised furthest.
            if (cameraLockTicks > 17) {
                shake = (cameraLockTicks - 27) * 5;
            } else if (cameraLockTicks > 7) {
                shake = (cameraLockTicks - 7) * -5;
            } else {
                shake = 0;
            }
            // Pressing during the hold or the late part of the sequence jumps straight to 6,
            // setting the portrait as at 17.
            if (cameraLockTicks < 22 && cameraLockTicks > 6 && wasPressed(65568)) {
                cameraLockTicks = 6;
                if (Actor.twoPlayer) {
                    ghost.setAnim(12);
                } else {
                    ghost.setAnim(7);
                }
            }
            if (cameraLockTicks >= 17) {
                playerBar = !Actor.twoPlayer;
            } else {
                playerBar = Actor.twoPlayer;
            }
        } else {
            playerBar = Actor.twoPlayer;
            if (Actor.twoPlayer) {
                focusObject.posX = 197;
                focusObject.posY = 278;
            } else {
                focusObject.posX = 273;
                focusObject.posY = 278;
            }
        }
        // The offset is added only for drawing and then removed, so the stored position is
        // unchanged.
        ghost.posY += shake;
        ghost.animate(0, 0);
        ghost.draw();
        ghost.posY -= shake;
        focusObject.animate(0, 0);
        focusObject.draw();
        if (playerBar) {
            graphics.setColor(15289387);
            // The second player's bar is 71 pixels at 150 health.
            graphics.fillRect(45, 20 + shake, altActor.health * 71 / 150, 1);
            graphics.setColor(16751710);
            graphics.fillRect(45, 20 + shake + 1, altActor.health * 71 / 150, 1);
            graphics.setColor(9188641);
            graphics.fillRect(45, 20 + shake + 2, altActor.health * 71 / 150, 1);
            graphics.setColor(14896935);
            graphics.fillRect(45, 20 + shake + 3, altActor.health * 71 / 150, 1);
        } else {
            // The marker sits at the larger of barMax - barDrain and barMax - 12, scaled by
            // 141/100, e.g. barMax 64 with no drain gives x 25 + 90 = 115.
            if (barMax > 52) {
                arrowSprite.paintFrame(graphics, 12, 25 + (barMax - barDrain > barMax - 12 ? barMax - barDrain : barMax - 12)
                        * 141 / 100, 15 + shake, 0, 0, 0);
            }
            graphics.setColor(16744576);
            // The four-pixel band drawn first shows health plus cooldown behind the four coloured
            // one-pixel rows of health.
            graphics.fillRect(48, 21 + shake, (player2.health + player2.cooldown) * 141 / 100, 4);
            // While barDrain is positive the bar grows by one unit per frame toward barMax; while
            // barFill is positive it grows toward health the same way.
            if (barDrain > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + shake, (barMax - barDrain) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + shake + 1, (barMax - barDrain) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + shake + 2, (barMax - barDrain) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + shake + 3, (barMax - barDrain) * 141 / 100, 1);
                barDrain--;
            } else if (barFill > 0) {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + shake, (player2.health - barFill) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + shake + 1, (player2.health - barFill) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + shake + 2, (player2.health - barFill) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + shake + 3, (player2.health - barFill) * 141 / 100, 1);
                barFill--;
            } else {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + shake, player2.health * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + shake + 1, player2.health * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + shake + 2, player2.health * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + shake + 3, player2.health * 141 / 100, 1);
            }
        }
        drawBossHud();
        if (errorCode == 8) {
            arrowSprite.paintFrame(graphics, 40, 240, 320, 0, 0, 0);
        }
        // The stat counter at x 85 is drawn only outside kind 4 stages and mode 2; kind 4 stages
        // draw doorActor instead while anchorObject is null.
        if (levelKinds[currentStage] != 4) {
            if (gameMode != 2) {
                graphics.setClip(0, 0, 240, 320);
                fontSmall.drawString(graphics, new StringBuffer().append("").append(stats[3]).toString(), 85,
                        25 + shake, 20);
                return;
            }
        } else if (anchorObject == null) {
            doorActor.animate(0, 0);
            doorActor.draw();
        }
    }

    private static void createPointerSprite() {
        boss = new Actor();
        boss.sprite = getCatalog(25);
    }

    /**
     * Keeps the pointer at the screen centre in world coordinates and advances it by boss.state
     * once each animation ends: states 0 to 2 step to animation 6 + frameIndex, states 3 to 5
     * return to play state 8.
     */
    private static void updatePointer() {
        boss.posX = 120 + scrollX;
        boss.posY = 160 + scrollY;
        boss.updateAndDraw();
        switch (boss.state) {
            case 0:
            case 1:
            case 2:
                if (boss.isFinished()) {
                    boss.setAnim(6 + frameIndex);
                    frameIndex++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (boss.isFinished()) {
                    changeState(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (boss.isFinished()) {
                    // After three steps the bar maximum grows by 12 and frameIndex 88 marks the
                    // drain phase; three lines are drawn from the pointer to the bar end at y 23
                    // until drawHudBars has run barDrain down to 0, then health is filled to
                    // barMax.
                    if (frameIndex == 3) {
                        barMax += 12;
                        barDrain = barMax - player2.health;
                        frameIndex = 88;
                        return;
                    }
                    if (frameIndex == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(boss.bounds[0] - scrollX, boss.bounds[1] - scrollY,
                                46 + (barMax - barDrain) * 141 / 100, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(boss.bounds[0] - 1 - scrollX, boss.bounds[1] - scrollY,
                                45 + (barMax - barDrain) * 141 / 100, 23);
                        graphics.drawLine(boss.bounds[0] + 1 - scrollX, boss.bounds[1] - scrollY,
                                47 + (barMax - barDrain) * 141 / 100, 23);
                        if (barDrain <= 0) {
                            player2.health = barMax;
                            frameIndex = 0;
                            return;
                        }
                        break;
                    } else {
                        boss.setAnim(3 + frameIndex);
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Draws an enemy power bar for kinds 34, 61 and 72 (only in mode2 1), taking its maximum from
     * tables indexed by slot or by stage kind; kinds 27 and 53 draw nothing.
     */
    private static void drawPowerBar(Actor actor) {
        int barX = 0;
        int barWidth = 0;
        int barHeight = 0;
        int barMaxValue = 0;
        int barY = 0;
        if (actor.kind == 27) {
            return;
        }
        if (actor.kind == 53) {
            return;
        }
        if (actor.kind == 34) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (actor.mode2 == 0) {
                barMaxValue = Actor.bossHealth[coinCount];
            } else {
                barMaxValue = Actor.fallDelays[coinCount];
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
            barMaxValue = Actor.damageTable[coinCount];
            barY = 255;
        }
        graphics.setColor(16777215);
        graphics.drawRect(barX, barY, barWidth + 1, barHeight);
        // Green above half, blinking red below
        if (actor.health > barMaxValue >> 1) {
            graphics.setColor(65280);
        } else {
            graphics.setColor(animFrame2 % 2 == 0 ? 16711680 : 16777215);
        }
        int filled;
        // A living actor always shows at least one pixel, e.g. health 1 of 300 over 200 pixels
        // computes 0 and is drawn as 1.
        if ((filled = actor.health * barWidth / barMaxValue) == 0 && actor.health > 0) {
            filled = 1;
        }
        graphics.fillRect(barX + 1, barY + 1, filled, barHeight - 1);
    }
}
