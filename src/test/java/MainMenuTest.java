/*
 * Checks that the main menu's cursor wraps both ways and that entries 0 to 4 open their screens.
 * It also checks that the last entry, confirmed with the left soft key, sets exitRequested and
 * ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void entriesWrapOpenTheirScreensAndTheLastEndsTheMIDlet() {
        GameHost.toMenu();
        assertEquals(0, GameHost.get("MainMenuScreen", "selected"));
        GameHost.press(GameHost.UP);
        // UP from the first entry wraps to the sixth.
        assertEquals(5, GameHost.get("MainMenuScreen", "selected"));
        GameHost.press(GameHost.DOWN);
        assertEquals(0, GameHost.get("MainMenuScreen", "selected"));

        String[] screens = {"SongSelectScreen", "KeyConfigScreen", "SettingsScreen", "HelpScreen", "CreditsScreen"};
        for (int entry = 0; entry < screens.length; entry++) {
            GameHost.openFromMenu(entry, screens[entry]);
            GameHost.toMenu();
        }
        // The left soft key confirms too.
        while ((Integer) GameHost.get("MainMenuScreen", "selected") != 5) {
            GameHost.press(GameHost.DOWN);
        }
        GameHost.press(GameHost.SOFT_LEFT);
        // Once this MIDlet ends, the emulator is expected to report a different current MIDlet.
        GameHost.await("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != GameHost.midlet);
        assertTrue((Boolean) GameHost.get("GameMIDlet", "exitRequested"));
        assertNotSame(GameHost.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
