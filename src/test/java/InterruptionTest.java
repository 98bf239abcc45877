/*
 * Hides the game canvas behind a Form, as an incoming call would. It checks that the game pauses,
 * stops its music, stays paused when shown again and resumes on a key, both during a song and in
 * the middle of a scene change.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest {
    private static boolean musicPlays() {
        Object music = GameHost.get("MainCanvas", "currentMusic");
        // Calls isPlaying on whatever object MainCanvas.currentMusic holds.
        return (Boolean) GameHost.invoke(music.getClass(), music, "isPlaying");
    }

    @Test
    public void hidingTheCanvasPausesAndStopsTheMusicAndAKeyResumes() {
        GameHost.toMenu();
        GameHost.openFromMenu(0, "SongSelectScreen");
        GameHost.startSong(GameHost.FIRE);
        assertTrue(musicPlays());

        Displayable canvas = GameHost.display.getCurrent();
        GameHost.display.setCurrent(new Form("call"));
        GameHost.await("the pause", () -> (Boolean) GameHost.get("MainCanvas", "paused") && !musicPlays());
        GameHost.display.setCurrent(canvas);
        // Showing the canvas again is expected to leave the game paused on the same screen.
        GameHost.sleep(300);
        assertTrue((Boolean) GameHost.get("MainCanvas", "paused"));
        assertTrue(GameHost.screenIs("RhythmGameScreen"));

        GameHost.press(GameHost.FIRE);
        GameHost.await("the resume", () -> !(Boolean) GameHost.get("MainCanvas", "paused"));
        GameHost.awaitScreen("ResultScreen");
    }

    @Test
    public void aKeyAlsoResumesAPauseThatCameDuringASceneChange() {
        GameHost.toMenu();
        GameHost.select(0);
        Displayable canvas = GameHost.display.getCurrent();
        // The key goes down before the canvas is hidden and comes up after, so the scene change is
        // already pending when the pause arrives.
        GameHost.display.keyPressed(GameHost.FIRE);
        GameHost.await("the scene change", () -> (Boolean) GameHost.get("MainCanvas", "loadPending"));
        GameHost.display.setCurrent(new Form("call"));
        GameHost.display.keyReleased(GameHost.FIRE);
        GameHost.await("the pause", () -> (Boolean) GameHost.get("MainCanvas", "paused"));
        assertTrue((Boolean) GameHost.get("MainCanvas", "transitioning"));
        GameHost.display.setCurrent(canvas);
        GameHost.sleep(300);

        GameHost.press(GameHost.FIRE);
        GameHost.awaitScreen("SongSelectScreen");
    }
}
