/*
 * Shows two pages of centred credit lines on a blue background, with a bottom row holding a hint
 * at each side and a page counter in the middle. update advances pageIndex on the left soft key or
 * fire, and leaves for the main menu on the right soft key. draw reads pageIndex every frame, so a
 * page change appears on the next draw.
 */
import javax.microedition.lcdui.Graphics;

public final class CreditsScreen implements Scene {

    // Layout
    public int originX = MainCanvas.originX;
    public int originY = MainCanvas.originY;
    /**
     * The credits area is taken as 176 by 208 from the canvas origin, and draw centres text and
     * places the bottom row from these sizes.
     */
    public int width = 176;
    public int height = 208;

    // State
    public int pageIndex = 0;

    // Credit pages content
    public String[][] pages = new String[][] {
        new String[] {
            "示例游戏发行商",
            "（示例分部）",
            "客服电话：",
            "000－00000000",
            "客服信箱：",
            "support@publisher.example",
            "公司网址：",
            "www.publisher.example "
        },
        new String[] {
            "示例工作室荣誉出品",
            "策划：NOVA　　　",
            "程序：NOVA　　　",
            "美术：林青　　　",
            "　　　NOVA　　　",
            "技术支持：KITE　",
            "　　　　无名好友",
            "www.studio.example"
        }
    };

    /**
     * Sets frameDelay to 10, turns on input, ticking and drawing, and restarts the frame count.
     */
    public CreditsScreen() {
        GameMIDlet.frameDelay = 10;
        MainCanvas.inputEnabled = true;
        MainCanvas.tickEnabled = true;
        MainCanvas.drawEnabled = true;
        MainCanvas.frameCount = 0;
    }

    @Override
    public final void update() {
        if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE)) {
            pageIndex++;
            // The modulo wraps past the last page back to 0, so with two pages the index goes 0,
            // 1, 0. It must stay below pages.length because draw indexes pages[pageIndex]
            // directly.
            pageIndex %= pages.length;
        }
        if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
        }
    }

    @Override
    public final void draw(Graphics g) {
        // Filling the whole screen first clears the previous page. The bottom row (left hint, a
        // counter such as 1/2 centred, right hint) goes on the last text row at originY + height -
        // fontHeight.
        MainCanvas.fillScreen(0xFF0000FF); // Blue background

        for (int i = 0; i < pages[pageIndex].length; i++) {
            TextRenderer.drawText(MainCanvas.graphics, pages[pageIndex][i],
                originX + (width - TextRenderer.stringWidth(pages[pageIndex][i])) / 2,
                originY + 8 + (TextRenderer.fontHeight + 2) * i,
                0xFF00FF00, 0xFF000000, 0x3DE10);
        }

        // "翻页" hint
        TextRenderer.drawText(MainCanvas.graphics, "翻页",
            originX, originY + height - TextRenderer.fontHeight,
            0xFFFFFFFF, 0xFF000000, 0x3DE10);

        // Page number
        TextRenderer.drawText(MainCanvas.graphics,
            (pageIndex + 1) + "/" + pages.length,
            originX + (width - TextRenderer.stringWidth((pageIndex + 1) + "/" + pages.length)) / 2,
            originY + height - TextRenderer.fontHeight,
            0xFF00FF00, 0xFF000000, 0x3DE10);

        // "返回" hint
        TextRenderer.drawText(MainCanvas.graphics, "返回",
            originX + width - TextRenderer.stringWidth("返回"),
            originY + height - TextRenderer.fontHeight,
            0xFFFFFFFF, 0xFF000000, 0x3DE10);
    }
}
