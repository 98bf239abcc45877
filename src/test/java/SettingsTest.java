/*
 * Walks the settings screen from the main menu and reads results back by screen and field name
 * through GameHost. Volume is pushed to its 100 and 0 ends by holding keys. Then the mode and
 * difficulty rows are changed and FIRE confirms, and the saved record must match. A second visit
 * changes the mode and leaves with the right soft key, and the record must keep the earlier value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void volumeModeAndDifficultyChangeConfirmSavesCancelDoesNot() {
        GameHost.toMenu();
        GameHost.openFromMenu(2, "SettingsScreen");
        GameHost.hold(GameHost.RIGHT, 300);
        assertEquals(100, GameHost.get("MainMenuScreen", "volume"));
        GameHost.hold(GameHost.LEFT, 300);
        int volume = (Integer) GameHost.get("MainMenuScreen", "volume");
        assertTrue(volume > 0 && volume < 100);
        // A 2500 ms hold of LEFT must leave exactly 0, so the volume stops at its floor instead of
        // going below it.
        GameHost.hold(GameHost.LEFT, 2500);
        assertEquals(0, GameHost.get("MainMenuScreen", "volume"));
        GameHost.hold(GameHost.RIGHT, 300);
        volume = (Integer) GameHost.get("MainMenuScreen", "volume");
        assertTrue(volume > 0);

        // Mode 3 is three keys, easy. The mode row flips the key half, the difficulty row the other.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.get("RhythmGameScreen", "mode"));
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.LEFT);
        assertEquals(0, GameHost.get("RhythmGameScreen", "mode"));
        // This third DOWN after the volume row gives selected 0, so the rows wrap from the last
        // back to the first.
        GameHost.press(GameHost.DOWN);
        assertEquals(0, GameHost.field("selected"));
        GameHost.press(GameHost.FIRE);
        GameHost.awaitScreen("MainMenuScreen");
        // Record slot 0 holds the volume and slot 21 the mode, each the last value set before
        // FIRE.
        assertEquals(volume, GameHost.savedRecord()[0]);
        assertEquals(0, GameHost.savedRecord()[21]);

        GameHost.openFromMenu(2, "SettingsScreen");
        // UP from the first row wraps to the difficulty row, where RIGHT turns mode 0 into 1.
        GameHost.press(GameHost.UP);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, GameHost.get("RhythmGameScreen", "mode"));
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("MainMenuScreen");
        // Slot 21 still reads 0 after the right soft key, so leaving this way writes nothing.
        assertEquals(0, GameHost.savedRecord()[21]);
    }
}
