import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host inside the test JVM, loaded through the
 * emulator's own class loader as the README's start command does, and drives it through the
 * emulator's key input. Game's state is read from its statics by reflection.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = 35, STAR = 42;

    /** The emulator's record store: "memory", or "file" (kept under user.home) to outlive a restart. */
    static String rms = "memory";

    final MIDlet midlet;
    final Class<?> game;
    final Class<?> actor;

    private GameDriver(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        ClassLoader loader = midlet.getClass().getClassLoader();
        game = Class.forName("Game", true, loader);
        actor = Class.forName("Actor", true, loader);
    }

    /** Starts a new game process's worth of state: the emulator, the MIDlet and its canvas. */
    static GameDriver start(String... extra) throws Exception {
        if (running != null && running.state() != 11) {
            // the game before ends through its own exit state
            running.set("gameState", 11);
            Thread.sleep(500);
        }
        String[] args = {"--resizableDevice", "240", "320", "--rms", rms, "--propertiesjad", "GloftPOPZ.jad",
                "--appclasspath", "target/classes"};
        String[] all = new String[args.length + extra.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        all[all.length - 1] = "GloftPOPZ";
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        running = new GameDriver(MIDletBridge.getCurrentMIDlet());
        return running;
    }

    private static GameDriver running;

    /** Starts the game and answers the start-up screens until the main menu (state 2) shows. */
    static GameDriver toMainMenu() throws Exception {
        GameDriver d = start();
        d.waitState(23, 60000);
        d.press(LEFT_SOFT);
        d.waitState(18, 10000);
        d.press(FIRE);
        d.waitState(2, 10000);
        return d;
    }

    /** From the main menu: a new game on the first difficulty, played from its first frame. */
    static GameDriver newGame() throws Exception {
        GameDriver d = toMainMenu();
        d.choose(0);
        d.press(FIRE);
        if ((Boolean) d.get("confirmOpen")) d.press(LEFT_SOFT);
        d.waitState(9, 5000);
        d.play();
        return d;
    }

    /** On the stage loading screen (9): waits for the prompt, then starts play (8). */
    void play() throws Exception {
        waitState(9, 5000);
        while (getInt("stateFrames") < 110) Thread.sleep(50);
        press(FIRE);
        waitState(8, 20000);
        frames(3);
    }

    /** The first live actor of a kind, or null. */
    Object find(int kind) throws Exception {
        for (Object a : actors())
            if (a != null && intOf(a, "kind") == kind) return a;
        return null;
    }

    Object player() throws Exception {
        return get("hero");
    }

    /**
     * Puts an actor at a world position, as the game's own code does before a frame, and for the
     * player also the view, which the camera would have brought there on a walk.
     */
    void place(Object a, int x, int y) throws Exception {
        setOf(a, "posX", x);
        setOf(a, "posY", y);
        Method m = a.getClass().getDeclaredMethod("updateBoxes");
        m.setAccessible(true);
        m.invoke(a);
        if (a == player()) {
            set("scrollX", Math.max(0, Math.min(x - 120, getInt("levelPixelWidth") - 240)));
            set("scrollY", Math.max(0, Math.min(y - 230, getInt("levelHeight") - 320)));
            frames(2);
        }
    }

    int state() throws Exception {
        return getInt("gameState");
    }

    void waitState(int wanted, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state() + " instead of " + wanted);
            Thread.sleep(20);
        }
    }

    /** A condition on the game's state, read by reflection. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing with what was awaited after the timeout. */
    static void waitFor(String what, long timeoutMs, Condition c) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting: " + what);
            Thread.sleep(10);
        }
    }

    /** Waits a number of the game's frames (its paint counter). */
    void frames(int n) throws Exception {
        int target = getInt("frameCount") + n;
        long end = System.currentTimeMillis() + 1000L * n + 5000;
        while (getInt("frameCount") < target && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A key pressed for two frames, then released, as a person taps it. */
    void press(int key) throws Exception {
        hold(key, 2);
        frames(1);
    }

    void hold(int key, int frames) throws Exception {
        display().keyPressed(key);
        frames(frames);
        display().keyReleased(key);
    }

    void keyDown(int key) {
        display().keyPressed(key);
    }

    void keyUp(int key) {
        display().keyReleased(key);
    }

    /** Moves the menu cursor down to the item at index, then selects it. */
    void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) press(DOWN);
        press(FIRE);
    }

    void pressAll(int... keys) throws Exception {
        for (int k : keys) press(k);
    }

    // Reflection on Game's and Actor's statics and on actors.

    Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    Object actorStatic(String name) throws Exception {
        return field(actor, name).get(null);
    }

    void setActorStatic(String name, Object value) throws Exception {
        field(actor, name).set(null, value);
    }

    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int intOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    static void setOf(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** The live actors of the stage, hero not included. */
    Object[] actors() throws Exception {
        Object table = get("actors");
        int n = getInt("actorCount");
        Object[] out = new Object[n];
        for (int i = 0; i < n; i++) out[i] = Array.get(table, i);
        return out;
    }

    Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = game.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    byte[] saveData() throws Exception {
        return (byte[]) get("saveData");
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
