/*
 * Moves the hero onto the exit of a new game with records kept as files, leaves through the menu,
 * then brings a second driver to the main menu and checks that the stored progress offers Continue
 * and resumes at stage 1.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Progress kept in the record store across a restart, and Continue picking it up. */
public class ProgressTest {

    @Test
    public void finishedStageIsKeptAcrossARestartAndContinueResumesIt() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A fresh temporary user.home, with the record store set to "file", gives each run its own
        // empty place for saved records.
        System.setProperty("user.home", home.getPath());
        GameDriver.rms = "file";
        GameDriver d = GameDriver.newGame();
        Object hero = d.player();
        Object exit = d.find(PlayTest.EXIT);
        // Putting the hero on the exit's coordinates finishes the stage without playing through
        // it.
        d.place(hero, PlayTest.x(exit), PlayTest.y(exit));
        d.waitState(15, 5000);
        d.press(GameDriver.RIGHT_SOFT);
        d.waitState(2, 5000);
        d.choose(MenuTest.EXIT + 1);
        d.press(GameDriver.LEFT_SOFT);
        d.waitState(11, 5000);

        // The second driver starts from the main menu as after a restart, so what it finds comes
        // from the stored records.
        GameDriver again = GameDriver.toMainMenu();
        assertEquals("the menu offers Continue", 3, again.getInt("currentSection"));
        assertEquals(1, again.saveData()[6]);
        again.press(GameDriver.FIRE);
        again.play();
        assertEquals(1, again.getInt("currentStage"));
    }
}
