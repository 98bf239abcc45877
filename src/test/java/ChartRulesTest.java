/*
 * Plays real songs through GameHost and checks how the game reads a chart and judges key presses.
 * The first test compares the walz chart's raw bytes with the game's noteTimes and noteLanes in
 * each of the four modes. The other tests start songs in mode 0 and time presses against the song
 * clock to check perfect, good and miss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ChartRulesTest {
    private static int littleEndian(byte[] data, int at) {
        // Reads a 32-bit little-endian int; the top byte needs no mask because shifting it by 24
        // pushes its sign-extended bits out.
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | data[at + 3] << 24;
    }

    @Test
    public void lanesFollowTheKeyModeAndEasyModeKeepsEveryOtherNote() throws IOException {
        byte[] chart = new byte[4096];
        try (InputStream in = getClass().getResourceAsStream("/song/walz.djz")) {
            new DataInputStream(in).read(chart);
        }
        // The note count is at byte 8. Note n starts at byte 12 + 6n, with its time in the first
        // four bytes and its lane at byte 16 + 6n.
        int count = littleEndian(chart, 8);
        int[] laneMap = {0, 2, 4, 1, 3};
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.chooseSong(5);
        for (int mode = 3; mode >= 0; mode--) {
            GameHost.set("RhythmGameScreen", "mode", mode);
            GameHost.startSong(GameHost.FIRE);
            // Modes 3 and 1 keep every other note; modes 3 and 2 use three keys.
            boolean easy = mode == 3 || mode == 1;
            int keys = mode == 3 || mode == 2 ? 3 : 5;
            long[] times = (long[]) GameHost.field("noteTimes");
            byte[] lanes = (byte[]) GameHost.field("noteLanes");
            for (int note = 0; note < count; note += easy ? 2 : 1) {
                int slot = easy ? note / 2 : note;
                assertEquals("mode " + mode + " note " + note, littleEndian(chart, 12 + 6 * note), times[slot]);
                // The chart's lane is folded onto the key count, then mapped through laneMap; for
                // example, lane byte 4 with three keys gives 4 % 3 = 1, then lane 2.
                assertEquals("mode " + mode + " note " + note, laneMap[chart[16 + 6 * note] % keys], lanes[slot]);
            }
            if (easy) {
                // The chart's last (odd) note stays after the others, and the rest never come.
                assertEquals(littleEndian(chart, 12 + 6 * (count - 1)), times[count / 2]);
                assertEquals(Long.MAX_VALUE, times[count / 2 + 1]);
            }
            GameHost.press(GameHost.SOFT_RIGHT);
            GameHost.awaitScreen("ResultScreen");
            GameHost.press(GameHost.FIRE);
            GameHost.awaitScreen("SongSelectScreen");
        }
    }

    /** Starts a song (0..6) with all five keys and every note of its chart. */
    private static void startInModeZero(int song) {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.chooseSong(song);
        GameHost.set("RhythmGameScreen", "mode", 0);
        GameHost.startSong(GameHost.FIRE);
    }

    @Test
    public void perfectWithin50MsGoodWithin200MsMissAfter() {
        startInModeZero(5);
        GameHost.hitNextNote(-30);
        GameHost.sleep(100);
        assertEquals(1, GameHost.get("RhythmGameScreen", "perfectCount"));
        assertEquals(0, GameHost.field("lastJudge"));

        GameHost.hitNextNote(80);
        GameHost.sleep(100);
        assertEquals(1, GameHost.get("RhythmGameScreen", "goodCount"));
        assertEquals(1, GameHost.field("lastJudge"));
        assertEquals(2, GameHost.field("streak"));

        // A press 350 ms early hits nothing; the note is missed 200 ms after its time.
        int note = GameHost.hitNextNote(-350);
        GameHost.sleep(100);
        assertFalse(((boolean[]) GameHost.field("noteDone"))[note]);
        GameHost.await("the miss", () -> (Integer) GameHost.get("RhythmGameScreen", "missCount") == 1);
        assertEquals(2, GameHost.field("lastJudge"));
        assertEquals(0, GameHost.field("streak"));
        assertEquals(1, GameHost.get("RhythmGameScreen", "perfectCount"));
        assertEquals(1, GameHost.get("RhythmGameScreen", "goodCount"));
    }

    @Test
    public void aNoteHitBeforeAPendingEarlierOneLeavesThatOneToBeJudged() {
        startInModeZero(0);
        // Btv1's 40 notes are half a beat (205 ms) apart. Notes 0 to 6 pass unhit, then note 8 is
        // hit 120 ms early, while note 7 in another lane is still pending.
        long[] times = (long[]) GameHost.field("noteTimes");
        // The test waits until 150 ms before note 7, so hitNextNote(-120) needs a note at least
        // 270 ms ahead. Note 7 is too close, so note 8, 205 ms later, is chosen and pressed 85 ms
        // after note 7's time.
        while (GameHost.songClock() < times[7] - 150) {
            GameHost.sleep(1);
        }
        assertEquals(8, GameHost.hitNextNote(-120));
        while (GameHost.songClock() < times[7] + 300) {
            GameHost.sleep(1);
        }
        // Notes 0 to 7 are missed, note 7 once 200 ms have passed; note 8, hit 120 ms early,
        // counts as good.
        assertEquals(8, GameHost.get("RhythmGameScreen", "missCount"));
        assertEquals(1, GameHost.get("RhythmGameScreen", "goodCount"));
    }
}
