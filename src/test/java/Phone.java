import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game's JAD run in MicroEmulator without a window, as the phone runs it: GameCanvas's own
 * thread runs the loop, and keys go to the canvas's key handlers. GameCanvas lives in the
 * emulator's MIDlet class loader, so it is reached by reflection.
 */
class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21, SELECT = -22;
    static Class<?> game;
    static Object canvas;

    /** Starts the MIDlet (record stores kept in memory) and waits for its canvas. */
    static void start() throws Exception {
        start("memory");
    }

    /** Starts the MIDlet with record stores in memory or in files (under HOME), and waits for its canvas. */
    static void start(String rms) throws Exception {
        final String jad = new File("target/squad.jad").toURI().toString();
        final Object previous = MIDletBridge.getCurrentMIDlet();
        game = null;
        canvas = null;
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", rms, jad}));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == previous
                || !midlet.getClass().getName().equals("GloftGRAW2") || (canvas = get("instance")) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            if (midlet != null && midlet != previous && midlet.getClass().getName().equals("GloftGRAW2")) {
                game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the game and answers the sound question with yes and the title with fire. */
    static void toMainMenu() throws Exception {
        toMainMenu("memory");
    }

    static void toMainMenu(String rms) throws Exception {
        start(rms);
        waitState(21);
        waitState(11);
        key(SELECT);
        waitState(12);
        key(FIRE);
        waitState(13);
    }

    /** From the main menu: a new game at a difficulty, through the briefing and the loading into play. */
    static void newGame(int difficulty) throws Exception {
        choose(1);
        waitState(18);
        choose(difficulty);
        waitState(1);
        briefingToPlay();
    }

    /** From the briefing: fire goes on, through the loading, until play has faded in. */
    static void briefingToPlay() throws Exception {
        for (int i = 0; i < 20 && state() == 1; i++) {
            key(FIRE);
        }
        waitState(3);
        // The play area fades in, with the keys blocked, until loadProgress has counted down.
        until("play has faded in", () -> getInt("loadProgress") <= 0);
    }

    /** Skips the level's script with fire, closing its dialog lines. */
    static void skipScript() throws Exception {
        for (int i = 0; i < 30 && ((Boolean) get("taskActive") || (Boolean) get("dialogActive")); i++) {
            key(FIRE);
        }
    }

    /** Moves the cursor of the current list down to an item and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 10 && getInt("menuPage") != item; i++) {
            key(DOWN);
        }
        key(SELECT);
    }

    /** Holds a key down (or lets it go) on the canvas. */
    static void hold(int code, boolean down) throws Exception {
        Method m = game.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** A field of an object of the game. */
    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    /** Sets an int field of an object of the game. */
    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getSuperclass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    static Object player() throws Exception {
        return get("Actor", "player");
    }

    /** The level actor of an id. */
    static Object actor(int id) throws Exception {
        return ((Object[]) get("Actor", "actors"))[id];
    }

    /** Puts an actor at a pixel position. */
    static void place(Object actor, int x, int y) throws Exception {
        int[] pos = (int[]) field(actor, "pos");
        pos[0] = x << 8;
        pos[1] = y << 8;
    }

    static Object get(String name) throws Exception {
        return game == null ? null : get("GameCanvas", name);
    }

    /** A static field of one of the game's classes. */
    static Object get(String className, String name) throws Exception {
        Field f = game.getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int state() throws Exception {
        return getInt("state");
    }

    /** Presses and releases a key, then lets two frames run. */
    static void key(int code) throws Exception {
        press(code);
        frames(2);
    }

    /** Presses and releases a key on the canvas. */
    static void press(int code) throws Exception {
        Method pressed = game.getDeclaredMethod("keyPressed", int.class);
        Method released = game.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, code);
        released.invoke(canvas, code);
    }

    /** Waits for frames of the game loop to pass. */
    static void frames(int count) throws Exception {
        int end = getInt("frameCounter") + count;
        long limit = System.currentTimeMillis() + 15000;
        while (getInt("frameCounter") < end) {
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("the game loop stopped");
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 15 seconds for something the platform or the game loop does on its own thread. */
    static void until(String what, Check check) throws Exception {
        for (int i = 0; i < 750 && !check.holds(); i++) {
            Thread.sleep(20);
        }
        if (!check.holds()) {
            throw new AssertionError(what);
        }
    }

    /** Lets frames run until a field of GameCanvas holds a value, failing after 200 frames. */
    static void waitFor(String name, Object value) throws Exception {
        for (int i = 0; i < 200 && !value.equals(get(name)); i++) {
            frames(1);
        }
        if (!value.equals(get(name))) {
            throw new AssertionError(name + " is " + get(name) + " instead of " + value);
        }
    }

    /**
     * Waits until the game reaches a state, failing after 15 seconds: the loop stalls for seconds
     * while MicroEmulator opens a MIDI player.
     */
    static void waitState(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            Thread.sleep(10);
        }
    }
}
