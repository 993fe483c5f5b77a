import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start goes through logo and loading, intro texts, sound question and title to the menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        GameDriver d = GameDriver.start();
        d.waitState(1, 20000);
        d.waitState(26, 30000);
        d.waitState(23, 30000);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(18, 10000);
        assertTrue((Boolean) d.get("soundEnabled"));
        d.press(GameDriver.FIRE);
        d.waitState(2, 10000);
        assertEquals(0, d.getInt("currentSection"));
    }
}
