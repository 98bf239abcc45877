/*
 * Drives the real game from JUnit. It launches GameMIDlet once per JVM in MicroEmulator's headless
 * launcher, sends key events to its display, and reads or sets the game's fields and calls its
 * methods by reflection. Screens are told apart by the class of MainCanvas.screen, and awaitScreen
 * with ready is the sync point before keys are sent. Every wait polls and fails the test after 60
 * seconds. The MIDlet is shared across tests, so each test starts with toMenu to reach a known
 * state.
 */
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
    /**
     * Key codes for the soft keys, fire and the four directions; digit keys are sent as their
     * characters, such as '7'.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;
    static DisplayAccess display;

    private GameHost() {
    }

    /** Starts the MIDlet once in this JVM and waits until its splash screen runs. */
    static synchronized void start() {
        // Only the first caller launches the game; later calls return at once, so every test class
        // shares one game whose state carries over.
        if (midlet == null) {
            Headless.main(new String[] {"GameMIDlet"});
            // Polls until the bridge reports a GameMIDlet as current, and only then takes its
            // display access.
            await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                    && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
            midlet = MIDletBridge.getCurrentMIDlet();
            display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
            awaitScreen("SplashScreen");
        }
    }

    /**
     * Starts the game if needed and goes to the main menu: a key skips each splash logo, and the
     * right soft key leaves any other screen (a song through its result screen).
     */
    static void toMenu() {
        start();
        // A single 60 s deadline covers the whole walk back to the menu.
        long end = System.currentTimeMillis() + 60000;
        while (!screenIs("MainMenuScreen")) {
            assertTrue("timed out going to the main menu", System.currentTimeMillis() < end);
            if (screenIs("SplashScreen")) {
                // Stages below 3 are skipped with a key; from stage 3 the loop presses nothing and
                // waits for the screen to change.
                if ((Integer) get("SplashScreen", "stage") < 3) {
                    press(FIRE);
                }
            } else if (ready()) {
                press(SOFT_RIGHT);
            }
            sleep(20);
        }
        awaitScreen("MainMenuScreen");
    }

    /** Chooses a main menu entry (0..5) and waits for its screen. */
    static void openFromMenu(int entry, String screen) {
        select(entry);
        press(FIRE);
        awaitScreen(screen);
    }

    /** Moves the main menu's cursor to an entry (0..5). */
    static void select(int entry) {
        awaitScreen("MainMenuScreen");
        // Presses DOWN until the menu's static selected field equals the entry.
        while ((Integer) get("MainMenuScreen", "selected") != entry) {
            press(DOWN);
        }
    }

    static Class<?> gameClass(String name) {
        try {
            // Loading through the MIDlet's class loader gives the running game's classes and their
            // live statics.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Only fields declared on that exact class are found; setAccessible lets private ones be
        // read and written.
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
        return fieldOf(screen(), name);
    }

    static Object fieldOf(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int intAt(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    /** A static method of a game class. */
    static Object call(String className, String method, Object... args) {
        return invoke(gameClass(className), null, method, args);
    }

    static Object invoke(Class<?> type, Object target, String method, Object... args) {
        try {
            for (Method m : type.getDeclaredMethods()) {
                // Takes the first declared method with this name and parameter count. Argument
                // types are not compared, and reflection unboxes boxed numbers into primitive
                // parameters.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new AssertionError("no method " + type.getName() + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** On song select, moves to a song (0..6: Btv1, Btv2, MJ, wlk, V3, walz, flw). */
    static void chooseSong(int index) {
        // Presses RIGHT until the static RhythmGameScreen.songIndex equals the wanted song.
        while ((Integer) get("RhythmGameScreen", "songIndex") != index) {
            press(RIGHT);
        }
    }

    /** From song select, starts the chosen song and waits until its clock runs. */
    static void startSong(int keyCode) {
        awaitScreen("SongSelectScreen");
        press(keyCode);
        awaitScreen("RhythmGameScreen");
        // The screen is taken as running once songStartMs and clockBaseMs hold equal values.
        await("the song's clock", () -> field("songStartMs").equals(field("clockBaseMs")));
    }

    /** The song clock of the game screen, in ms, as processNotes computes it. */
    static long songClock() {
        // clockBaseMs is the song time at wall time lastWallMs, so adding the wall time since then
        // gives the song time now; for example, base 1000 at wall 5000 with now at 5030 gives
        // 1030.
        return (Long) field("clockBaseMs") + System.currentTimeMillis() - (Long) field("lastWallMs");
    }

    /**
     * Presses the lane key of the next note that is far enough ahead, offsetMs from its time (the
     * game takes the key on its next frame). Returns that note's index.
     */
    static int hitNextNote(long offsetMs) {
        long[] times = (long[]) field("noteTimes");
        boolean[] done = (boolean[]) field("noteDone");
        int note = 0;
        // Skips done notes and notes too close to press in time. A negative offset adds to the 150
        // ms lead: with offset -120 at song time 1000, the first note at 1270 or later is chosen.
        while (done[note] || times[note] < songClock() + 150 - Math.min(offsetMs, 0)) {
            note++;
        }
        int lane = intAt(field("noteLanes"), note);
        // The lane's configured digit becomes its key code; for example, laneOrder[lane] = 7 gives
        // '7'.
        int key = '0' + intAt(get("RhythmGameScreen", "laneOrder"), lane);
        // Busy-waits in 1 ms steps until the song clock reaches the note time plus the offset.
        while (songClock() < times[note] + offsetMs) {
            sleep(1);
        }
        press(key);
        return note;
    }

    static Object screen() {
        return get("MainCanvas", "screen");
    }

    static boolean screenIs(String name) {
        // The screen is null until MainCanvas sets one, and that counts as no match.
        Object screen = screen();
        return screen != null && screen.getClass().getName().equals(name);
    }

    /** Waits until that screen is current, its transition is over and it takes keys. */
    static void awaitScreen(String name) {
        // The extra 100 ms lets the screen settle before the first key is sent.
        await(name, () -> screenIs(name) && ready());
        sleep(100);
    }

    private static boolean ready() {
        // All three MainCanvas flags must agree before keys are sent.
        return !(Boolean) get("MainCanvas", "loadPending") && !(Boolean) get("MainCanvas", "transitioning")
                && (Boolean) get("MainCanvas", "inputEnabled");
    }

    /** The saved settings record, as the game reads it. */
    static byte[] savedRecord() {
        return (byte[]) call("ResourceLoader", "readSave");
    }

    static void press(int keyCode) {
        // 60 ms down and 60 ms up, each longer than the game's initial 40 ms frame delay, so
        // consecutive presses stay separate.
        hold(keyCode, 60);
        sleep(60);
    }

    static void hold(int keyCode, long millis) {
        display.keyPressed(keyCode);
        sleep(millis);
        display.keyReleased(keyCode);
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        // Checked every 5 ms; the assertion fails once 60 s have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }
}
