/*
 * Checks the 128-byte save record: the menu writes defaults when there is none, reads volume, lane
 * keys and mode back from it, and replaces a record of the wrong size.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavedSettingsTest {
    private static byte[] defaults() {
        byte[] record = new byte[128];
        record[0] = 100;
        record[1] = 100;
        record[10] = 4;
        record[11] = 1;
        record[12] = 5;
        record[13] = 3;
        record[14] = 6;
        record[21] = 3;
        return record;
    }

    private static void reopenMenu() {
        GameHost.openFromMenu(3, "HelpScreen");
        GameHost.toMenu();
    }

    @Test
    public void defaultsAreWrittenWhenThereIsNoRecordAndARecordIsReadBack() {
        GameHost.toMenu();
        assertArrayEquals(defaults(), GameHost.savedRecord());

        // Byte 0 sets the volume, bytes 10 to 14 the lane keys and byte 21 the mode.
        byte[] record = defaults();
        record[0] = 42;
        record[10] = 9;
        record[14] = 0;
        record[21] = 0;
        GameHost.call("ResourceLoader", "writeSave", (Object) record);
        // Leaving the menu for help and coming back is expected to load the record again.
        reopenMenu();
        assertEquals(42, GameHost.get("MainMenuScreen", "volume"));
        assertArrayEquals(new int[] {9, 1, 5, 3, 0}, (int[]) GameHost.get("RhythmGameScreen", "laneOrder"));
        assertEquals(0, GameHost.get("RhythmGameScreen", "mode"));

        // A record of another size is replaced by the defaults.
        GameHost.call("ResourceLoader", "writeSave", (Object) new byte[] {1, 2, 3});
        reopenMenu();
        assertArrayEquals(defaults(), GameHost.savedRecord());
        assertEquals(100, GameHost.get("MainMenuScreen", "volume"));
    }
}
