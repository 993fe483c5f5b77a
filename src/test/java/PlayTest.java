/*
 * Plays stages through keys and direct placement. GameDriver.place puts the hero, and the view
 * with it, on an actor found by kind, so a test reaches a coin, enemy, checkpoint, trigger,
 * upgrade piece, arena or exit without walking there. Each test then waits frames for the game to
 * react and checks its statics. Paths covered: walking and jumping, fighting up to the results and
 * next stage, death with a checkpoint retry, the pause menu, a cutscene, the upgrade pointer, an
 * arena boss, and suspension behind another screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Playing an ordinary stage: moving, fighting, collecting, the finish, death, pause and scripts. */
public class PlayTest {

    static final int COLLECTIBLE = 1, CHECKPOINT = 7, EXIT = 8, TRIGGER = 9, ENEMY = 27, UPGRADE = 5, ARENA = 11, BOSS = 34;

    static int x(Object a) throws Exception {
        return GameDriver.intOf(a, "posX");
    }

    static int y(Object a) throws Exception {
        return GameDriver.intOf(a, "posY");
    }

    @Test
    public void stagePlaysToItsResultsAndTheNextStage() throws Exception {
        GameDriver d = GameDriver.newGame();
        Object hero = d.player();
        int x0 = x(hero), y0 = y(hero);
        // Twelve frames of RIGHT from the start reach the hint's zone, which sets Actor.hintShown.
        d.hold(GameDriver.RIGHT, 12);
        assertTrue("right walks", x(hero) > x0);
        assertTrue("the hint box shows in its zone", (Boolean) d.actorStatic("hintShown"));
        // UP held for three frames lifts the hero; twenty more frames bring it back to exactly its
        // starting y.
        d.keyDown(GameDriver.UP);
        d.frames(3);
        d.keyUp(GameDriver.UP);
        assertTrue("up jumps", y(hero) < y0);
        d.frames(20);
        assertEquals("gravity brings it down", y0, y(hero));

        Object coin = d.find(COLLECTIBLE);
        d.place(hero, x(coin), y(coin));
        d.frames(3);
        // stats[3] counts the items collected and stats[0] the enemies beaten.
        assertEquals(1, ((int[]) d.get("stats"))[3]);

        Object enemy = d.find(ENEMY);
        // From 30 pixels left of the enemy, FIRE is pressed up to 40 times, stopping as soon as
        // find(ENEMY) returns another actor or null.
        d.place(hero, x(enemy) - 30, y(enemy));
        for (int i = 0; i < 40 && d.find(ENEMY) == enemy; i++) d.press(GameDriver.FIRE);
        assertTrue("the enemy is beaten", d.find(ENEMY) != enemy);
        assertEquals(1, ((int[]) d.get("stats"))[0]);

        Object exit = d.find(EXIT);
        d.place(hero, x(exit), y(exit));
        d.waitState(15, 5000);
        d.frames(3);
        // After stage 0, the save's byte 9 holds 1, the next stage.
        assertEquals("the save holds the next stage", 1, d.saveData()[9]);
        d.press(GameDriver.FIRE);
        d.play();
        assertEquals(1, d.getInt("currentStage"));
    }

    @Test
    public void deathOffersRetryFromTheCheckpointOrTheMenu() throws Exception {
        GameDriver d = GameDriver.newGame();
        Object hero = d.player();
        Object coin = d.find(COLLECTIBLE);
        d.place(hero, x(coin), y(coin));
        d.frames(3);
        // This count is taken after one coin is collected and before the checkpoint, so it can be
        // compared with the count after the retry.
        int coins = count(d, COLLECTIBLE);
        Object checkpoint = d.find(CHECKPOINT);
        d.place(hero, x(checkpoint), y(checkpoint));
        d.frames(3);
        byte[] checkpointData = (byte[]) d.actorStatic("saveData");
        // The first two bytes of Actor.saveData become nonzero once the checkpoint is touched.
        assertTrue("touching the checkpoint stores it", checkpointData[0] != 0 || checkpointData[1] != 0);
        coin = d.find(COLLECTIBLE);
        d.place(hero, x(coin), y(coin));
        d.frames(3);
        assertEquals(2, ((int[]) d.get("stats"))[3]);

        Object enemy = d.find(ENEMY);
        // Health 1 makes the enemy's first hit fatal, which leads to state 13; there LEFT_SOFT
        // retries, and further down RIGHT_SOFT returns to the menu.
        GameDriver.setOf(hero, "health", 1);
        d.place(hero, x(enemy) - 20, y(enemy));
        d.waitState(13, 10000);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(8, 5000);
        hero = d.player();
        // The position is compared within 2 pixels, the coin count matches the one taken before
        // the checkpoint, and stats[3] drops back to 1.
        assertEquals("the retry starts at the checkpoint", x(checkpoint), x(hero), 2);
        assertEquals("one taken before the checkpoint stays taken, one taken after it comes back", coins,
                count(d, COLLECTIBLE));
        assertEquals(1, ((int[]) d.get("stats"))[3]);

        enemy = d.find(ENEMY);
        GameDriver.setOf(hero, "health", 1);
        d.place(hero, x(enemy) - 20, y(enemy));
        d.waitState(13, 10000);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 5000);
    }

    static int count(GameDriver d, int kind) throws Exception {
        int n = 0;
        for (Object a : d.actors())
            if (a != null && GameDriver.intOf(a, "kind") == kind) n++;
        return n;
    }

    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        GameDriver d = GameDriver.newGame();
        int start = x(d.player());
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(14, 3000);
        // Keys typed in the pause menu set debugKeys; FIRE then resumes play.
        d.pressAll('6', '7', '3', GameDriver.STAR);
        assertTrue("the debug-key cheat works in the pause menu", (Boolean) d.get("debugKeys"));
        d.press(GameDriver.FIRE);
        d.waitState(8, 3000);

        d.hold(GameDriver.RIGHT, 10);
        assertTrue(x(d.player()) > start);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(14, 3000);
        // choose presses DOWN counting from wherever the cursor stands, so these item numbers
        // depend on where the previous choice left it; here one DOWN and then LEFT_SOFT restart
        // the stage.
        d.choose(1);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(8, 5000);
        assertEquals("restart puts the hero back", start, x(d.player()));

        d.frames(3);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(14, 3000);
        // From the pause menu, options opens in section 6 and help in section 7, and RIGHT_SOFT
        // backs out of each. The last choice with LEFT_SOFT leaves to the menu, where hero is
        // null.
        d.choose(2);
        assertEquals("options in play", 6, d.getInt("currentSection"));
        d.press(GameDriver.RIGHT_SOFT);
        d.choose(1);
        assertEquals("help in play", 7, d.getInt("currentSection"));
        d.press(GameDriver.RIGHT_SOFT);
        d.choose(1);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(2, 5000);
        assertNull(d.get("hero"));
    }

    @Test
    public void triggerRunsTheCutsceneAndDialogThenPlayGoesOn() throws Exception {
        GameDriver d = GameDriver.newGame();
        Object hero = d.player();
        Object trigger = d.find(TRIGGER);
        // Starting 40 pixels left of the trigger, the hero walks right until the script sets
        // inCutscene, giving up after 5 s.
        d.place(hero, x(trigger) - 40, y(hero));
        d.keyDown(GameDriver.RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) d.get("inCutscene") && System.currentTimeMillis() < end) Thread.sleep(20);
        d.keyUp(GameDriver.RIGHT);
        assertTrue("the script takes the camera", (Boolean) d.get("inCutscene"));
        // The cutscene ends in the dialog (21), and up to six FIRE presses page through it back to
        // play.
        d.waitState(21, 20000);
        for (int i = 0; i < 6 && d.state() == 21; i++) d.press(GameDriver.FIRE);
        d.waitState(8, 5000);
        d.frames(5);
        assertFalse((Boolean) d.get("inCutscene"));
        int x0 = x(hero);
        d.hold(GameDriver.RIGHT, 6);
        assertTrue("play goes on", x(hero) > x0);
    }

    @Test
    public void upgradePieceRunsThePointerAndGrowsTheBar() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        // With byte 6 at 1, stages 0 and 1 are listed, so DOWN and FIRE start stage 1; with byte
        // 12 at 2, barMax starts at 52.
        d.saveData()[6] = 1;
        d.saveData()[12] = 2;
        d.choose(MenuTest.SELECT);
        d.press(GameDriver.FIRE);
        d.pressAll(GameDriver.DOWN, GameDriver.FIRE);
        d.play();
        assertEquals(52, d.getInt("barMax"));
        Object piece = d.find(UPGRADE);
        assertNotNull(piece);
        d.place(d.player(), x(piece), y(piece));
        // Touching the piece enters state 17 for the pointer, which returns to play by itself;
        // afterwards barMax and the hero's health are both 64.
        d.waitState(17, 3000);
        d.waitState(8, 20000);
        assertEquals(64, d.getInt("barMax"));
        assertEquals(64, GameDriver.intOf(d.player(), "health"));
    }

    @Test
    public void arenaWallsTheHeroInWithTheBossUntilItsEnemiesAreDown() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.saveData()[6] = 3;
        d.choose(MenuTest.SELECT);
        d.press(GameDriver.FIRE);
        // With four stages listed, three DOWN presses pick stage 3.
        d.pressAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        d.play();
        Object hero = d.player();
        Object arena = d.find(ARENA);
        Object boss = d.find(BOSS);
        d.place(hero, x(arena), y(hero));
        d.frames(3);
        assertEquals("the arena takes the camera", arena, d.get("cameraFocus"));
        int[] box = (int[]) GameDriver.of(arena, "bounds");
        // Dividing by 24 turns pixels into tile indexes, so a bound at 480 gives column 20. The
        // tile one row above the hero in the arena's left column reads 20 while the hero is walled
        // in.
        assertEquals("a wall stands at its edge", 20,
                d.call("getTile", new Class<?>[] {int.class, int.class}, box[0] / 24, y(hero) / 24 - 1));
        d.place(hero, x(boss) - 30, y(boss));
        d.frames(3);
        assertTrue("the boss fights", (Boolean) GameDriver.of(boss, "engaged"));
        assertEquals("its power bar shows", boss, d.actorStatic("chaser"));
        assertTrue(d.getInt("bossFight") > 0);

        // Every enemy and the boss drop to health 1, so one hit ends each. Each pass puts the hero
        // beside the boss if it remains, otherwise beside an enemy, refills its health to 50 and
        // fires, until cameraFocus clears or 60 presses pass.
        for (Object a : d.actors())
            if (a != null && (GameDriver.intOf(a, "kind") == ENEMY || a == boss)) GameDriver.setOf(a, "health", 1);
        for (int i = 0; i < 60 && d.get("cameraFocus") != null; i++) {
            Object foe = d.find(BOSS) != null ? d.find(BOSS) : d.find(ENEMY);
            if (foe != null) d.place(hero, x(foe) - 25, y(foe));
            GameDriver.setOf(hero, "health", 50);
            d.press(GameDriver.FIRE);
        }
        assertNull("the walls go when the enemies are down", d.get("cameraFocus"));
        // The same tile reads 0 once the walls are gone.
        assertEquals(0, d.call("getTile", new Class<?>[] {int.class, int.class}, box[0] / 24, y(hero) / 24 - 1));
    }

    @Test
    public void suspendStopsTheMusicAndResumeOpensThePauseMenu() throws Exception {
        GameDriver d = GameDriver.newGame();
        d.frames(5);
        Display display = Display.getDisplay(d.midlet);
        Object canvas = display.getCurrent();
        // Showing a Form hides the canvas, which sets suspended; 200 ms later the music has
        // stopped and currentTrack is -1.
        display.setCurrent(new Form("call"));
        long end = System.currentTimeMillis() + 3000;
        while (!(Boolean) d.get("suspended") && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("hidden, the loop stops", (Boolean) d.get("suspended"));
        Thread.sleep(200);
        assertEquals(-1, d.getInt("currentTrack"));
        // Showing the canvas again resumes into the pause menu (14) rather than straight into
        // play.
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        d.waitState(14, 5000);
        assertFalse((Boolean) d.get("suspended"));
    }
}
