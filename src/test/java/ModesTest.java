/*
 * Covers the two Extras modes. Time attack lists all nine stages, starts only those its save byte
 * unlocks and keeps a best time. Survival is refused until allCleared is set, then sends waves of
 * kind-27 enemies and records how long the hero lasted and how many it killed. stats[2] is read as
 * the clock in milliseconds and stats[0] as the kill count, and the records are read from saveData
 * through shortAt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The extras' time attack and survival. */
public class ModesTest {

    static final int TIME_ATTACK = 0, SURVIVAL = 1;

    /** Main menu, Extras, then the time attack's stage list. */
    private static GameDriver timeAttackList() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(MenuTest.EXTRAS);
        assertEquals(8, d.getInt("currentSection"));
        d.choose(TIME_ATTACK);
        // Time attack opens the same stage-list section (2) as Select stage, with all nine stages
        // listed and gameMode set to 1.
        assertEquals("the stages are listed", 2, d.getInt("currentSection"));
        assertEquals(9, d.getInt("levelListSize"));
        assertEquals(1, d.getInt("gameMode"));
        return d;
    }

    @Test
    public void timeAttackStartsAnUnlockedStageAndKeepsTheBestTime() throws Exception {
        GameDriver d = timeAttackList();
        // While byte 114 is still 0, FIRE on the first stage leaves the list showing; once it is
        // 1, the same press starts stage 0.
        d.press(GameDriver.FIRE);
        d.frames(3);
        assertEquals("a locked stage is refused", 2, d.state());
        assertEquals(2, d.getInt("currentSection"));
        d.saveData()[114] = 1;
        d.press(GameDriver.FIRE);
        d.play();
        assertEquals(0, d.getInt("currentStage"));
        assertEquals(1, d.getInt("gameMode"));

        // a couple of seconds on the clock, then the hero is put at the exit
        int[] stats = (int[]) d.get("stats");
        // Waiting for at least 1500 ms on the clock makes the whole seconds recorded at least 1.
        GameDriver.waitFor("the clock runs", 5000, () -> stats[2] >= 1500);
        Object exit = d.find(8);
        assertNotNull(exit);
        Object hero = d.player();
        int x = GameDriver.intOf(exit, "posX");
        d.place(hero, x, GameDriver.intOf(exit, "posY"));
        // the view follows a walking hero only: it steps to and fro in the zone until the view is there
        long end = System.currentTimeMillis() + 20000;
        // Each step holds one direction until the hero is 8 pixels past x on that side or play
        // ends. Steps alternate sides so the hero stays near the exit, and the 20 s deadline fails
        // a run that never ends.
        for (int step = 0; d.state() == 8; step++) {
            assertTrue("the exit ends the run", System.currentTimeMillis() < end);
            boolean right = step % 2 == 0;
            d.keyDown(right ? GameDriver.RIGHT : GameDriver.LEFT);
            GameDriver.waitFor("a step", 3000, () -> d.state() != 8
                    || (right ? GameDriver.intOf(hero, "posX") >= x + 8 : GameDriver.intOf(hero, "posX") <= x - 8));
            d.keyUp(right ? GameDriver.RIGHT : GameDriver.LEFT);
        }
        d.waitState(15, 3000);
        // stateFrames above 1 means the results state has run past its first frame, by which point
        // the records are in saveData.
        GameDriver.waitFor("the results are scored", 3000, () -> d.getInt("stateFrames") > 1);
        int seconds = stats[2] / 1000;
        assertTrue(seconds >= 1);
        // Offset 123 is compared with the clock cut to whole seconds, so 2730 ms gives 2.
        assertEquals("the best time is kept", seconds, shortAt(d, 123));
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 3000);
    }

    @Test
    public void timeAttackEndsWhenTheTimeRunsOut() throws Exception {
        GameDriver d = timeAttackList();
        d.saveData()[114] = 1;
        d.press(GameDriver.FIRE);
        d.play();
        int limit = ((int[]) d.get("timeLimits"))[0];
        int[] stats = (int[]) d.get("stats");
        // the limit is minutes away: the clock is set to its last second
        stats[2] = limit * 1000;
        d.frames(3);
        assertEquals("play goes on up to the limit", 8, d.state());
        d.waitState(12, 5000);
        assertTrue(stats[2] / 1000 > limit);
    }

    @Test
    public void survivalOpensWhenAllIsWonAndKeepsItsRecords() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.choose(MenuTest.EXTRAS);
        d.choose(SURVIVAL);
        d.frames(3);
        // Before the cheat, choosing survival keeps the menu state and the Extras section (8).
        assertEquals("refused before every stage is won", 2, d.state());
        assertEquals(8, d.getInt("currentSection"));
        d.pressAll('1', '0', '0', '6');
        assertTrue((Boolean) d.get("allCleared"));
        // The cheat leaves the cursor on survival, so FIRE starts it.
        assertEquals(SURVIVAL, d.getInt("menuCursor"));
        d.press(GameDriver.FIRE);
        d.play();
        assertEquals(0, d.getInt("currentStage"));
        assertEquals(2, d.getInt("gameMode"));
        assertNull("only the hero and the spawn points", d.find(27));

        // the first wave: two enemies; both are fought down with fire
        GameDriver.waitFor("the first wave", 10000, () -> enemies(d) == 2);
        Object hero = d.player();
        int[] stats = (int[]) d.get("stats");
        long end = System.currentTimeMillis() + 20000;
        while (stats[0] < 2) {
            assertTrue("the wave is fought down", System.currentTimeMillis() < end);
            // Each pass puts every living enemy 24 pixels in front of the hero, on the side it
            // faces, and fires, until stats[0] counts two kills.
            int ahead = (Boolean) GameDriver.of(hero, "facingLeft") ? -24 : 24;
            for (Object e : d.actors())
                if (e != null && GameDriver.intOf(e, "kind") == 27 && GameDriver.intOf(e, "health") > 0)
                    d.place(e, GameDriver.intOf(hero, "posX") + ahead, GameDriver.intOf(hero, "posY"));
            d.press(GameDriver.FIRE);
            d.frames(6);
        }
        assertEquals("each kill counts", 2, stats[0]);
        GameDriver.waitFor("a larger wave", 10000, () -> enemies(d) == 3);

        // the hero's death ends the run in the results
        GameDriver.setOf(hero, "health", 1);
        // At health 1 the hero dies on its first contact with the enemy placed beside it, which
        // leads to the results (15).
        Object enemy = d.find(27);
        d.place(enemy, GameDriver.intOf(hero, "posX") + 24, GameDriver.intOf(hero, "posY"));
        d.waitState(15, 15000);
        GameDriver.waitFor("the results are scored", 3000, () -> d.getInt("stateFrames") > 1);
        int seconds = stats[2] / 1000;
        assertTrue(seconds >= 1);
        // Offsets 213 and 215 hold survival's seconds lasted and its kills, two bytes each.
        assertEquals("the time lasted", seconds, shortAt(d, 213));
        assertEquals("the kills", 2, shortAt(d, 215));

        // the high scores' last page shows them
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 3000);
        d.choose(MenuTest.SCORES);
        d.waitState(4, 3000);
        d.press(GameDriver.LEFT);
        assertEquals(4, d.getInt("scorePage"));
        assertEquals(seconds, shortAt(d, 213));
        assertEquals(2, shortAt(d, 215));
    }

    /** The live (not dying) kind-27 enemies. */
    private static int enemies(GameDriver d) throws Exception {
        // Only actors above 0 health are counted, so enemies still in the table while dying are
        // skipped.
        int n = 0;
        for (Object a : d.actors())
            if (a != null && GameDriver.intOf(a, "kind") == 27 && GameDriver.intOf(a, "health") > 0)
                n++;
        return n;
    }

    private static int shortAt(GameDriver d, int offset) throws Exception {
        byte[] s = d.saveData();
        // Reads a little-endian signed 16-bit value. The low byte is masked with 255 because a
        // byte above 127 would otherwise sign-extend over the high bits. For the bytes 200 and 1,
        // the result is 200 | 256 = 456.
        return (short) ((s[offset] & 255) | (s[offset + 1] << 8));
    }
}
