/*
 * Opens song select from the main menu and checks that the song index wraps at both ends, then
 * starts a song with the left soft key and checks its BPM.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SongSelectTest {
    @Test
    public void songsWrapBothWaysAndTheChosenOneStarts() {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        assertEquals(5, GameHost.get("RhythmGameScreen", "songIndex"));
        GameHost.press(GameHost.RIGHT);
        GameHost.press(GameHost.RIGHT);
        // From 5, two RIGHT presses give 0 and one LEFT gives 6, so there are seven songs, indices
        // 0 to 6.
        assertEquals(0, GameHost.get("RhythmGameScreen", "songIndex"));
        GameHost.press(GameHost.LEFT);
        assertEquals(6, GameHost.get("RhythmGameScreen", "songIndex"));

        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("MainMenuScreen");
        GameHost.openFromMenu(0, "SongSelectScreen");
        // The left soft key starts the chosen song: its chart has the BPM that the screen shows.
        GameHost.startSong(GameHost.SOFT_LEFT);
        assertEquals(137, GameHost.field("bpm"));
    }
}
