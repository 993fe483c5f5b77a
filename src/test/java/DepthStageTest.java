import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The depth stages (levelKinds 4), reached as stage 2 from the stage list. */
public class DepthStageTest {

    /** From the main menu with stage 2 reached: Select stage, the first difficulty, the third stage. */
    private static GameDriver stageTwo() throws Exception {
        GameDriver d = GameDriver.toMainMenu();
        d.saveData()[6] = 2;
        d.choose(MenuTest.SELECT);
        d.press(GameDriver.FIRE);
        assertEquals("stages 0 to 2 are listed", 3, d.getInt("levelListSize"));
        for (int i = 0; i < 5 && d.getInt("menuCursor") != 2; i++)
            d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.play();
        assertEquals(2, d.getInt("currentStage"));
        assertEquals(37, GameDriver.intOf(d.player(), "kind"));
        return d;
    }

    /** The intro ends with the right soft key; play begins with the gauge counting. */
    private static Object endIntro(GameDriver d) throws Exception {
        GameDriver.waitFor("the intro overlay", 3000, () -> d.getInt("introOverlay") == 1);
        Object anchor = d.get("anchorObject");
        assertNotNull("the anchor opens the intro", anchor);
        assertEquals(12, GameDriver.intOf(anchor, "kind"));
        d.frames(3);
        assertEquals("the intro waits for the key", 1, d.getInt("introOverlay"));
        d.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor("play begins", 3000, () -> d.getInt("introOverlay") != 1);
        assertNull(d.get("anchorObject"));
        return anchor;
    }

    @Test
    public void introThenRideInTheBandUntilTheEnd() throws Exception {
        GameDriver d = stageTwo();
        Object anchor = endIntro(d);
        Object rider = d.player();

        // the arrows steer the rider, which stays inside its band
        int min = ((Number) d.actorStatic("minPosX")).intValue();
        int max = ((Number) d.actorStatic("maxPosX")).intValue();
        int x = GameDriver.intOf(rider, "posX");
        assertTrue(min < x && x < max);
        d.keyDown(GameDriver.LEFT);
        GameDriver.waitFor("the rider reaches the band's left edge", 5000,
                () -> GameDriver.intOf(rider, "posX") == min);
        d.frames(3);
        d.keyUp(GameDriver.LEFT);
        assertEquals("and goes no further", min, GameDriver.intOf(rider, "posX"));
        d.hold(GameDriver.RIGHT, 4);
        d.frames(1);
        assertTrue("right steers back", GameDriver.intOf(rider, "posX") > min);

        // the gauge grows as the stage runs
        int gauge = d.getInt("gaugeHeight");
        GameDriver.waitFor("the gauge grows", 5000, () -> d.getInt("gaugeHeight") > gauge);

        // the rest of the ride (25 s in all) is skipped to its last 40 units (5 frames)
        int depth = d.getInt("viewDepth") >> 8;
        GameDriver.setOf(anchor, "timer", depth + 3000 - 40);
        GameDriver.waitFor("the end of the stage", 5000, () -> d.getInt("finishTimer") >= 1);
        assertEquals("the gauge is full", 101, d.getInt("gaugeHeight"));
        d.waitState(15, 10000);
    }

    @Test
    public void obstaclesHurtTheRiderUntilTheGameIsOver() throws Exception {
        GameDriver d = stageTwo();
        endIntro(d);
        Object rider = d.player();
        Object[] obstacles = (Object[]) d.get("obstacles");
        assertNotNull("the stage has its obstacles", obstacles);
        assertEquals(41, GameDriver.intOf(obstacles[0], "kind"));

        int health = GameDriver.intOf(rider, "health");
        meetNextObstacle(d, rider, obstacles);
        GameDriver.waitFor("an obstacle at the rider's depth hurts it", 5000,
                () -> GameDriver.intOf(rider, "health") < health);
        int hurt = GameDriver.intOf(rider, "health");
        assertTrue(hurt > 0);

        // the last of its health goes on the next obstacle: the game is over
        GameDriver.setOf(rider, "health", 5);
        GameDriver.waitFor("the rider recovers", 5000, () -> GameDriver.intOf(rider, "hurtTimer") == 0);
        meetNextObstacle(d, rider, obstacles);
        GameDriver.waitFor("the last obstacle", 5000, () -> GameDriver.intOf(rider, "health") == 0);
        d.waitState(13, 10000);
    }

    /** Puts the obstacle that comes next in the rider's lane (its depth is untouched). */
    private static void meetNextObstacle(GameDriver d, Object rider, Object[] obstacles) throws Exception {
        int depth = d.getInt("viewDepth") >> 8;
        Object next = null;
        int nearest = Integer.MAX_VALUE;
        for (Object o : obstacles) {
            int r = depth - GameDriver.intOf(o, "depth");
            if (r > 120 && r < nearest) {
                nearest = r;
                next = o;
            }
        }
        assertNotNull(next);
        GameDriver.setOf(next, "posX", GameDriver.intOf(rider, "posX"));
    }
}
