/*
 * Drives the main menu with emulator keys, from a fresh start in each test, and checks Game's
 * statics after each step. It covers the difficulty choice and overwrite prompt, the stage list,
 * cheat codes, options, the score and help pages, about, more games and exit. Progress is set by
 * writing saveData bytes before the first choice; byte 6 sets how many stages are listed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's jobs, each from a fresh start of the game. */
public class MenuTest {

    // Items of the main menu without Continue.
    static final int NEW_GAME = 0, SELECT = 1, EXTRAS = 2, MORE_GAMES = 3, SCORES = 4, OPTIONS = 5,
            HELP = 6, ABOUT = 7, EXIT = 8;

    @Test
    public void newGameSkipsLockedDifficultyAndConfirmsOverwrite() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        // Byte 6 is nonzero, so the new game has progress to overwrite; confirming the overwrite
        // resets it to 0.
        d.saveData()[6] = 3;
        d.choose(NEW_GAME);
        assertEquals(4, d.getInt("currentSection"));
        // choose(1) presses DOWN and then FIRE; the section staying at 4 shows the locked second
        // difficulty is refused, so UP returns to the first before FIRE.
        d.choose(1);
        assertEquals("the locked difficulty is not taken", 4, d.getInt("currentSection"));
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertTrue("progress asks before it is overwritten", (Boolean) d.get("confirmOpen"));
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(9, 5000);
        assertEquals(0, d.getInt("currentStage"));
        assertEquals(0, d.saveData()[6]);
        // The loading screen answers FIRE only once its prompt shows, which play() waits for as
        // stateFrames reaching 110.
        d.frames(110);
        d.press(GameDriver.FIRE);
        d.waitState(8, 20000);
    }

    @Test
    public void selectStageListsTheReachedStages() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.saveData()[6] = 2;
        d.choose(SELECT);
        d.press(GameDriver.FIRE);
        assertEquals(2, d.getInt("currentSection"));
        assertEquals(3, d.getInt("levelListSize"));
        // Three DOWN presses over three listed stages leave the cursor on the last one, as
        // currentStage 2 confirms.
        d.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        d.waitState(9, 5000);
        assertEquals(2, d.getInt("currentStage"));
    }

    @Test
    public void cheatsUnlockStagesAndToggleSwitches() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        // Digit keys are sent by their char value, which MIDP uses as the number keys' codes; one
        // sequence sets allCleared and the other sets Actor.enemiesPassive.
        d.pressAll('1', '0', '0', '6');
        assertTrue((Boolean) d.get("allCleared"));
        d.pressAll('7', '4', '0', '9');
        assertTrue((Boolean) d.actorStatic("enemiesPassive"));
        d.choose(SELECT);
        d.press(GameDriver.FIRE);
        assertEquals("every stage is listed", 9, d.getInt("levelListSize"));
    }

    @Test
    public void everyStageLoadsAndStarts() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.pressAll('1', '0', '0', '6');
        // Each pass leaves through the pause menu back to the main menu, so the next pass starts
        // from the same screen; DOWN presses equal to the stage index pick that stage.
        for (int stage = 0; stage < 9; stage++) {
            d.choose(SELECT);
            d.press(GameDriver.FIRE);
            for (int i = 0; i < stage; i++) d.press(GameDriver.DOWN);
            d.press(GameDriver.FIRE);
            d.play();
            assertEquals(stage, d.getInt("currentStage"));
            d.frames(5);
            assertEquals("stage " + stage + " plays", 8, d.state());
            // On a depth stage the first RIGHT_SOFT only ends the intro, so the press after it is
            // the one that opens the pause menu.
            if (d.getInt("introOverlay") == 1) d.press(GameDriver.RIGHT_SOFT); // a depth stage's intro
            d.press(GameDriver.RIGHT_SOFT);
            d.waitState(14, 3000);
            d.choose(4);
            d.press(GameDriver.LEFT_SOFT);
            d.waitState(2, 5000);
        }
    }

    @Test
    public void optionsToggleSoundAndTipsAndResetData() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.saveData()[6] = 4;
        d.choose(OPTIONS);
        assertEquals(5, d.getInt("currentSection"));
        d.press(GameDriver.FIRE);
        assertFalse((Boolean) d.get("soundEnabled"));
        boolean tips = (Boolean) d.get("tipsEnabled");
        d.choose(1);
        assertEquals(!tips, d.get("tipsEnabled"));
        // Byte 2 is expected to hold the value tips had before this toggle: when tips start on,
        // they end off and the byte reads 1.
        assertEquals(tips ? 1 : 0, d.saveData()[2]);
        d.choose(1);
        // The second item opens a reset prompt: RIGHT_SOFT declines and keeps byte 6 at 4, then
        // FIRE reopens the prompt and LEFT_SOFT accepts, clearing byte 6 to 0.
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals("declining keeps the data", 4, d.saveData()[6]);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT_SOFT);
        assertEquals(0, d.saveData()[6]);
    }

    @Test
    public void highScoresTurnThroughTheirPages() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(SCORES);
        d.waitState(4, 3000);
        // The pages wrap: LEFT from page 0 shows page 4, RIGHT returns to 0, and DOWN moves only
        // the cursor.
        d.pressAll(GameDriver.LEFT);
        assertEquals("left from the first page shows survival", 4, d.getInt("scorePage"));
        d.pressAll(GameDriver.RIGHT, GameDriver.DOWN);
        assertEquals(0, d.getInt("scorePage"));
        assertEquals(1, d.getInt("menuCursor"));
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 3000);
    }

    @Test
    public void helpShowsEveryPageOfBothTopics() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(HELP);
        d.press(GameDriver.FIRE);
        d.waitState(5, 3000);
        // menuCursor holds the help page index, 1 to 12 here, while the state stays 5.
        for (int page = 1; page < 13; page++) {
            d.press(GameDriver.RIGHT);
            assertEquals(page, d.getInt("menuCursor"));
            assertEquals(5, d.state());
        }
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 3000);
        d.choose(1);
        d.waitState(5, 3000);
        d.press(GameDriver.LEFT);
        assertEquals("the second topic has 8 pages", 7, d.getInt("menuCursor"));
        assertEquals(5, d.state());
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(ABOUT);
        d.waitState(6, 3000);
        String[][] text = (String[][]) d.get("textTable");
        assertTrue(text[1][0], text[1][0].contains(" 1.0.0"));
        assertFalse(text[1][0].contains("X.X.X"));
    }

    @Test
    public void moreGamesOpensTheStandInAndBackReturns() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(MORE_GAMES);
        d.waitState(7, 3000);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 3000);
    }

    @Test
    public void exitAsksFirstThenQuits() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(EXIT);
        // RIGHT_SOFT declines the exit prompt; FIRE reopens it and LEFT_SOFT accepts, reaching
        // state 11, the exit state that GameDriver.start also sets.
        d.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, d.state());
        d.press(GameDriver.FIRE);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(11, 3000);
    }
}
