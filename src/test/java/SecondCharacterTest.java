/*
 * Drives the second character of stage 0 from start to finish. A '#' switch hands the keys and the
 * camera to it, and its walk and jump leave the hero still. Holding fire aims and down lowers the
 * angle, and letting go of fire throws a projectile that takes 30 health from an enemy. A second
 * switch returns control to the hero. State is read through GameDriver's getters and static actor
 * fields such as altControlled, aimAngle and shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The second character (kind 13) of stage 0, switched to with '#', walked, aimed and thrown with. */
public class SecondCharacterTest {

    @Test
    public void switchWalkAimThrowAtAnEnemyAndSwitchBack() throws Exception {
        GameDriver d = GameDriver.newGame();
        Object hero = d.player();
        Object partner = d.get("altActor");
        assertNotNull("stage 0 has a second character", partner);
        assertEquals(13, GameDriver.intOf(partner, "kind"));
        // Control starts with the hero before any switch.
        assertFalse((Boolean) d.actorStatic("altControlled"));

        // '#' starts the switch: the keys go to the partner and the sequence holds at 7 until fire
        switchAndConfirm(d, true);
        assertSame("the camera and HUD follow the partner", partner, d.get("player"));

        // the arrows walk the partner; up makes it jump while the hero stays on the ground
        int partnerX = GameDriver.intOf(partner, "posX");
        // Six frames of RIGHT, then two idle frames before posX is read.
        d.hold(GameDriver.RIGHT, 6);
        d.frames(2);
        assertTrue("the partner walks", GameDriver.intOf(partner, "posX") > partnerX);
        // The jump check needs a standing start: grounded with no vertical speed.
        waitGrounded(partner);
        int heroY = GameDriver.intOf(hero, "posY");
        int partnerY = GameDriver.intOf(partner, "posY");
        d.keyDown(GameDriver.UP);
        // y grows downward, so a jump shows as posY dropping more than 10 below its starting
        // value.
        GameDriver.waitFor("the partner jumps", 3000, () -> GameDriver.intOf(partner, "posY") < partnerY - 10);
        d.keyUp(GameDriver.UP);
        assertEquals("the hero's keys no longer drive it", heroY, GameDriver.intOf(hero, "posY"));
        assertTrue((Boolean) GameDriver.of(hero, "grounded"));
        waitGrounded(partner);
        d.frames(2);

        // holding fire aims: the trail runs from the hand to its end point; down lowers the angle
        assertFalse("it faces the way it walked", (Boolean) GameDriver.of(partner, "facingLeft"));
        d.keyDown(GameDriver.FIRE);
        GameDriver.waitFor("the partner aims", 3000, () -> inAim(partner));
        // The aim starts at 45 from a hand point 10 right of and 30 above the partner: posX 100
        // and posY 200 give aimX 110 and aimY 170.
        assertEquals(45, ((Number) d.actorStatic("aimAngle")).intValue());
        int px = GameDriver.intOf(partner, "posX");
        assertEquals(px + 10, ((Number) d.actorStatic("aimX")).intValue());
        assertEquals(GameDriver.intOf(partner, "posY") - 30, ((Number) d.actorStatic("aimY")).intValue());
        assertTrue("the trail points ahead", ((Number) d.actorStatic("aimEndX")).intValue() > px + 10);
        assertTrue("and up", ((Number) d.actorStatic("aimEndY")).intValue() < GameDriver.intOf(partner, "posY") - 30);
        d.keyDown(GameDriver.DOWN);
        // Holding down lowers aimAngle, and the wait ends once it reads 10.
        GameDriver.waitFor("the angle goes down to 10", 5000, () -> ((Number) d.actorStatic("aimAngle")).intValue() == 10);
        d.keyUp(GameDriver.DOWN);
        assertEquals("the lowest aim pose", 46, GameDriver.intOf(partner, "state"));
        // Aiming must not move the partner sideways.
        assertEquals(px, GameDriver.intOf(partner, "posX"));

        // an enemy a little ahead; letting go of fire throws the projectile, which hits it
        Object enemy = d.find(27);
        assertNotNull(enemy);
        // 70 ahead at the partner's height puts the enemy in front of the throw.
        d.place(enemy, px + 70, GameDriver.intOf(partner, "posY"));
        int health = GameDriver.intOf(enemy, "health");
        assertNull(d.actorStatic("shot"));
        d.keyUp(GameDriver.FIRE);
        // A one-element array lets the lambda keep the shot it sees, because captured locals must
        // be effectively final.
        Object[] shot = new Object[1];
        GameDriver.waitFor("the projectile is thrown", 3000, () -> (shot[0] = d.actorStatic("shot")) != null);
        int shotX = GameDriver.intOf(shot[0], "posX");
        GameDriver.waitFor("the projectile flies", 3000, () -> GameDriver.intOf(shot[0], "posX") > shotX + 10);
        // shot goes back to null when the projectile ends, and then the damage is checked: health
        // 100 must read 70.
        GameDriver.waitFor("the projectile ends", 5000, () -> d.actorStatic("shot") == null);
        assertEquals("the projectile hurts the enemy it hits", health - 30, GameDriver.intOf(enemy, "health"));
        assertFalse("the aim ends", inAim(partner));

        // '#' again hands the keys back to the hero
        switchAndConfirm(d, false);
        assertSame(hero, d.get("player"));
        int heroX = GameDriver.intOf(hero, "posX");
        d.hold(GameDriver.LEFT, 6);
        d.frames(2);
        assertTrue("the hero walks again", GameDriver.intOf(hero, "posX") < heroX);
    }

    /**
     * The aim poses are states 46 to 50, and 46 is the lowest one.
     */
    private static boolean inAim(Object partner) throws Exception {
        int s = GameDriver.intOf(partner, "state");
        return s >= 46 && s <= 50;
    }

    /** '#', the switch sequence holding at 7, fire to go on, then play again (switchTicks 0). */
    private static void switchAndConfirm(GameDriver d, boolean toPartner) throws Exception {
        d.press(GameDriver.POUND);
        assertEquals(toPartner, d.actorStatic("altControlled"));
        int ticks = d.getInt("switchTicks");
        // While the sequence plays, switchTicks lies somewhere from 7 to 27.
        assertTrue("the switch sequence runs: " + ticks, ticks >= 7 && ticks <= 27);
        GameDriver.waitFor("the sequence holds at 7", 5000, () -> d.getInt("switchTicks") == 7);
        // Five more frames show that it stays at 7 and does not pass through it.
        d.frames(5);
        assertEquals("it waits for fire", 7, d.getInt("switchTicks"));
        // Fire releases the hold, and switchTicks 0 marks the end of the sequence.
        d.press(GameDriver.FIRE);
        GameDriver.waitFor("the sequence ends", 5000, () -> d.getInt("switchTicks") == 0);
        // The direction of the switch must still hold after the confirm.
        assertEquals(toPartner, d.actorStatic("altControlled"));
    }

    private static void waitGrounded(Object a) throws Exception {
        // velY must also be 0, so a frame that is grounded but still moving does not count.
        GameDriver.waitFor("on the ground", 3000,
                () -> (Boolean) GameDriver.of(a, "grounded") && GameDriver.intOf(a, "velY") == 0);
    }
}
