/*
 * Runs startup from the first logo to the main menu. It polls SplashScreen's stage and progress
 * every 2 ms to check three things: a key cuts the first logo short, the loading bar ends at 100,
 * and the screens' sprites are loaded by the time the menu appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosThenLoadingBarThenMainMenu() {
        GameHost.start();
        // A key skips the first logo long before its 60 frames are up.
        int frameAtSkip = -1;
        GameHost.press(GameHost.FIRE);
        // frameAtSkip keeps the last frame count seen while stage is still 0, so it is the frame
        // at which the logo ended.
        while ((Integer) GameHost.get("SplashScreen", "stage") == 0) {
            frameAtSkip = (Integer) GameHost.get("MainCanvas", "frameCount");
            GameHost.sleep(2);
        }
        assertTrue("skipped at frame " + frameAtSkip, frameAtSkip < 40);
        // The other two logos end by themselves.
        GameHost.await("the loading bar", () -> (Integer) GameHost.get("SplashScreen", "stage") == 3);
        int lastProgress = 0;
        while (!GameHost.screenIs("MainMenuScreen")) {
            // Progress is sampled only while SplashScreen is current, so lastProgress is the final
            // value before the menu replaced it.
            if (GameHost.screenIs("SplashScreen")) {
                lastProgress = (Integer) GameHost.field("progress");
            }
            GameHost.sleep(2);
        }
        assertEquals(100, lastProgress);
        // These sprite fields of three other screens must be filled once the menu shows.
        assertNotNull(GameHost.get("RhythmGameScreen", "keySprites"));
        assertNotNull(GameHost.get("ResultScreen", "uiSprites"));
        assertNotNull(GameHost.get("SongSelectScreen", "coverSprites"));
        GameHost.awaitScreen("MainMenuScreen");
    }
}
