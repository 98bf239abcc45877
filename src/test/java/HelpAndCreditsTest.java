/*
 * Opens the help and credits screens from the main menu and checks that their page counter turns
 * and wraps back to the first page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAndCreditsTest {
    private static void pagesTurnAndWrap(int entry, String screen, String pageField, int pages) {
        GameHost.toMenu();
        GameHost.openFromMenu(entry, screen);
        for (int page = 1; page <= pages; page++) {
            GameHost.press(page == 1 ? GameHost.SOFT_LEFT : GameHost.FIRE);
            // page % pages expects 1, 2, then 0 for three pages, so the last turn must wrap.
            assertEquals(page % pages, GameHost.field(pageField));
        }
        GameHost.press(GameHost.SOFT_RIGHT);
        GameHost.awaitScreen("MainMenuScreen");
    }

    @Test
    public void helpHasThreePages() {
        pagesTurnAndWrap(3, "HelpScreen", "page", 3);
    }

    @Test
    public void creditsHaveTwoPages() {
        pagesTurnAndWrap(4, "CreditsScreen", "pageIndex", 2);
    }
}
