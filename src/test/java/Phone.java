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
        final String jad = new File("target/squad.jad").toURI().toString();
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", jad}));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("GloftGRAW2")
                || (canvas = get("instance")) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            if (midlet != null && midlet.getClass().getName().equals("GloftGRAW2")) {
                game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
            }
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        if (game == null) {
            return null;
        }
        Field f = game.getDeclaredField(name);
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
        Method pressed = game.getDeclaredMethod("keyPressed", int.class);
        Method released = game.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, code);
        released.invoke(canvas, code);
        frames(2);
    }

    /** Waits for frames of the game loop to pass. */
    static void frames(int count) throws Exception {
        int end = getInt("frameCounter") + count;
        while (getInt("frameCounter") < end) {
            Thread.sleep(10);
        }
    }

    /** Waits until the game reaches a state, failing after ms milliseconds. */
    static void waitState(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            Thread.sleep(10);
        }
    }
}
