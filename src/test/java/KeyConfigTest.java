/*
 * Edits the five lane keys on the key configuration screen. It checks the slot cursor, the saved
 * record, that the next song uses the new key, and that leaving with the right soft key saves
 * nothing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class KeyConfigTest {
    @Test
    public void digitsFillTheSlotsLeftSoftKeySavesAndTheNextSongUsesThem() {
        GameHost.toMenu();
        GameHost.openFromMenu(1, "KeyConfigScreen");
        GameHost.press('7');
        GameHost.press('8');
        // Each digit fills the selected slot and moves on, so 7 and 8 go to slots 0 and 1.
        assertEquals(2, GameHost.field("selected"));
        GameHost.press(GameHost.LEFT);
        GameHost.press('2');
        GameHost.press(GameHost.LEFT);
        GameHost.press(GameHost.LEFT);
        assertEquals(0, GameHost.field("selected"));
        GameHost.press(GameHost.LEFT);
        // LEFT from slot 0 wraps to 4, and the digit typed there wraps the cursor back to 0.
        assertEquals(4, GameHost.field("selected"));
        GameHost.press('0');
        assertEquals(0, GameHost.field("selected"));
        // Slot 1 now holds 2 in place of 8; slots 2 and 3 keep their earlier values.
        assertArrayEquals(new int[] {7, 2, 5, 3, 0}, (int[]) GameHost.get("RhythmGameScreen", "laneOrder"));
        GameHost.press(GameHost.SOFT_LEFT);
        GameHost.awaitScreen("MainMenuScreen");
        // Bytes 10 to 14 of the save record hold the lane keys.
        assertArrayEquals(new byte[] {7, 2, 5, 3, 0}, Arrays.copyOfRange(GameHost.savedRecord(), 10, 15));

        // The next song's first lane answers to the 7 key.
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.startSong(GameHost.FIRE);
        GameHost.display.keyPressed('7');
        GameHost.await("lane 0 pressed", () -> ((boolean[]) GameHost.field("laneHeld"))[0]);
        GameHost.display.keyReleased('7');

        // The right soft key leaves without saving.
        GameHost.toMenu();
        GameHost.openFromMenu(1, "KeyConfigScreen");
        GameHost.press('9');
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("MainMenuScreen");
        assertEquals(7, GameHost.savedRecord()[10]);
    }
}
