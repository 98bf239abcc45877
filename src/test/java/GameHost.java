import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless launcher, as the run command does,
 * presses keys on its display and reads the game's state through the MIDlet's own class loader.
 */
final class GameHost {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;
    static DisplayAccess display;

    private GameHost() {
    }

    /** Starts the MIDlet once in this JVM and waits until its splash screen runs. */
    static synchronized void start() {
        if (midlet == null) {
            Headless.main(new String[] {"GameMIDlet"});
            await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
            midlet = MIDletBridge.getCurrentMIDlet();
            display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            awaitScreen("SplashScreen");
        }
    }

    /** Starts the game if needed and skips the splash logos with a key each, up to the main menu. */
    static void toMenu() {
        start();
        while (!screenIs("MainMenuScreen")) {
            if (screenIs("SplashScreen") && (Integer) get("SplashScreen", "stage") < 3) {
                int stage = (Integer) get("SplashScreen", "stage");
                press(FIRE);
                await("the next logo", () -> (Integer) get("SplashScreen", "stage") > stage);
            }
            sleep(20);
        }
        awaitScreen("MainMenuScreen");
    }

    /** Chooses a main menu entry (0..5) and waits for its screen. */
    static void openFromMenu(int entry, String screen) {
        awaitScreen("MainMenuScreen");
        while ((Integer) get("MainMenuScreen", "selected") != entry) {
            press(DOWN);
        }
        press(FIRE);
        awaitScreen(screen);
    }

    static Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of a game class. */
    static Object get(String className, String name) {
        try {
            return field(gameClass(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String className, String name, Object value) {
        try {
            field(gameClass(className), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An instance field of the current screen. */
    static Object field(String name) {
        try {
            Object screen = screen();
            return field(screen.getClass(), name).get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intAt(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    static Object call(String className, String method, Object... args) {
        try {
            for (Method m : gameClass(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + className + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object screen() {
        return get("MainCanvas", "screen");
    }

    static boolean screenIs(String name) {
        Object screen = screen();
        return screen != null && screen.getClass().getName().equals(name);
    }

    /** Waits until that screen is current, its transition is over and it takes keys. */
    static void awaitScreen(String name) {
        await(name, () -> screenIs(name) && !(Boolean) get("MainCanvas", "loadPending")
                && !(Boolean) get("MainCanvas", "transitioning") && (Boolean) get("MainCanvas", "inputEnabled"));
        sleep(100);
    }

    /** The saved settings record, as the game reads it. */
    static byte[] savedRecord() {
        return (byte[]) call("ResourceLoader", "readSave");
    }

    static void press(int keyCode) {
        hold(keyCode, 60);
        sleep(60);
    }

    static void hold(int keyCode, long millis) {
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
