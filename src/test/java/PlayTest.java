/*
 * Plays songs through GameHost: hits notes with the lane keys, changes scroll speed and volume
 * with held keys, ends a song with the right soft key, and lets a song run out unhit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void laneKeysHitNotesAndASoftKeyEndsTheSongSavingTheVolume() {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.startSong(GameHost.FIRE);
        for (int i = 0; i < 3; i++) {
            GameHost.hitNextNote(0);
        }
        GameHost.sleep(100);
        int perfect = (Integer) GameHost.get("RhythmGameScreen", "perfectCount");
        int good = (Integer) GameHost.get("RhythmGameScreen", "goodCount");
        // Each on-time hit may count as perfect or good; only the total and the streak are fixed.
        assertEquals(3, perfect + good);
        assertEquals(3, GameHost.field("streak"));
        assertTrue((Integer) GameHost.get("RhythmGameScreen", "score") >= 60);

        long speed = (Long) GameHost.field("scrollSpeed");
        // Holding UP raises scrollSpeed, and holding LEFT lowers the volume below 100.
        GameHost.hold(GameHost.UP, 300);
        assertTrue((Long) GameHost.field("scrollSpeed") > speed);
        GameHost.hold(GameHost.LEFT, 300);
        int volume = (Integer) GameHost.field("volume");
        assertTrue(volume < 100);

        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("ResultScreen");
        // Ending the song copies the volume to MainMenuScreen and to byte 0 of the save record.
        assertEquals(volume, GameHost.get("MainMenuScreen", "volume"));
        assertEquals(volume, GameHost.savedRecord()[0]);
    }

    @Test
    public void theEndOfTheMusicEndsTheSong() {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.chooseSong(0);
        GameHost.startSong(GameHost.FIRE);
        GameHost.awaitScreen("ResultScreen");
        // Easy mode keeps every other note of the chart's 40 and its last one; none was hit.
        assertEquals(21, GameHost.get("RhythmGameScreen", "missCount"));
    }
}
