/*
 * Checks the result screen after a song: its shown values count up towards the song's totals, and
 * the first key jumps them to those totals. FIRE returns to song select, while the right soft key
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {
    private static void playAndEnd(int hits) {
        GameHost.startSong(GameHost.FIRE);
        for (int i = 0; i < hits; i++) {
            GameHost.hitNextNote(0);
        }
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("ResultScreen");
    }

    private static void assertShowsTotals() {
        String[] totals = {"perfectCount", "goodCount", "missCount", "bestStreak", "score"};
        String[] shown = {"shownPerfect", "shownGood", "shownMiss", "shownBestStreak", "shownScore"};
        for (int i = 0; i < totals.length; i++) {
            // Each shown value must equal its total in RhythmGameScreen.
            assertEquals(totals[i], GameHost.get("RhythmGameScreen", totals[i]), GameHost.field(shown[i]));
        }
    }

    @Test
    public void valuesCountUpAKeyCompletesThemThenFireOrRightSoftKeyLeaves() {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        playAndEnd(5);
        int score = (Integer) GameHost.get("RhythmGameScreen", "score");
        int shown = (Integer) GameHost.field("shownScore");
        // Read right after the screen appears, the score is expected to be part way through its
        // count.
        assertTrue(shown + " of " + score, shown > 0 && shown < score);
        GameHost.press(GameHost.FIRE);
        assertShowsTotals();
        // A second FIRE, once the totals are complete, leaves the screen.
        GameHost.press(GameHost.FIRE);
        GameHost.awaitScreen("SongSelectScreen");

        playAndEnd(2);
        // finished is briefly true within every update, so the count's end is the score shown.
        GameHost.await("the count", () -> (Boolean) GameHost.field("finished")
                && GameHost.field("shownScore").equals(GameHost.get("RhythmGameScreen", "score")));
        assertShowsTotals();
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("MainMenuScreen");
    }
}
