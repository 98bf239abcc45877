/*
 * Shows three logo screens in turn, then a loading screen that loads the other screens' assets
 * while a progress bar fills. The static stage outlives each instance: every logo stage increments
 * it and requests the splash screen again. The constructor picks the logo for the current stage,
 * and update and draw switch on it. In stage 3, the bar's random progress, not time, decides when
 * each load runs.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    public static int stage = 0;
    private Image logo;
    private int progress = 0;
    public Random random = new Random();
    private boolean[] flags = new boolean[]{false, false, false, false};
    public int barX;
    public int barY;
    public int barWidth;
    public int barHeight;

    public SplashScreen() {
        this.barX = MainCanvas.originX + 8;
        // The bar is inset 8 pixels on each side, 8 pixels high, and centred vertically on
        // halfHeight.
        this.barY = MainCanvas.halfHeight - 4;
        this.barWidth = MainCanvas.gameWidth - 16;
        this.barHeight = 8;
        GameMIDlet.frameDelay = 40;
        MainCanvas.inputEnabled = true;
        MainCanvas.tickEnabled = true;
        MainCanvas.drawEnabled = true;
        MainCanvas.frameCount = 0;
        TextRenderer.setFontSize(8);

        try {
            switch (stage) {
                case 0:
                    this.logo = Image.createImage("/splogo0.png");
                    break;
                case 1:
                    this.logo = Image.createImage("/splogo1.png");
                    break;
                case 2:
                    this.logo = Image.createImage("/CSLogo.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public final void update() {
        switch (stage) {
            case 0:
            case 1:
            case 2:
                // A logo stays for more than 60 updates unless a key cuts it short.
                if (MainCanvas.frameCount > 60 || MainCanvas.isPressed(-1)) {
                    ++stage;
                    MainCanvas.requestScreen(MainCanvas.SCREEN_SPLASH);
                }
                break;
            case 3:
                if (MainCanvas.frameCount > 10) {
                    try {
                        // Assets are loaded in steps as the progress passes each threshold.
                        if (this.progress > 99) {
                            MainCanvas.requestScreen(MainCanvas.SCREEN_MAIN_MENU);
                        } else if (!this.flags[0] && this.progress > 75) {
                            this.flags[0] = true;
                            MainMenuScreen.loadAssets();
                        } else if (!this.flags[1] && this.progress > 65) {
                            this.flags[1] = true;
                            SongSelectScreen.loadAssets();
                        } else if (!this.flags[2] && this.progress > 45) {
                            this.flags[2] = true;
                            RhythmGameScreen.loadSprites();
                        } else if (!this.flags[3] && this.progress > 25) {
                            this.flags[3] = true;
                            ResultScreen.loadAssets();
                        }

                        // The step is 0 to 9, so progress can stall for an update and needs at
                        // least 12 steps to pass 99.
                        int step = Math.abs(this.random.nextInt() % 10);
                        this.progress += step;
                        if (this.progress > 100) {
                            this.progress = 100;
                        }

                        return;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        // A runtime failure in any load abandons loading and requests the splash screen again.
                        MainCanvas.requestScreen(MainCanvas.SCREEN_SPLASH);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g) {
        switch (stage) {
            case 0:
            case 1:
            case 2:
                MainCanvas.fillScreen(-1);
                MainCanvas.graphics.drawImage(this.logo, MainCanvas.halfWidth, MainCanvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 3:
                MainCanvas.fillScreen(0);
                // Flags 16 set only bit 4 of the main mask, the centre of the 3x3 grid, and shift
                // to a zero shadow mask, so the text is drawn once at (x, y) with no outline.
                TextRenderer.drawText(g, "读取数据", MainCanvas.halfWidth - TextRenderer.stringWidth("读取数据") / 2, MainCanvas.offsetY + 32, -1, -1, 16);
                TextRenderer.drawText(g, this.progress + "%", MainCanvas.halfWidth - TextRenderer.stringWidth(this.progress + "%") / 2, MainCanvas.halfHeight + 32, -1, -1, 16);
                g.setColor(-1);
                g.drawRect(this.barX - 2, this.barY - 2, this.barWidth + 4, this.barHeight + 4);
                // The fill width scales with progress: a 160-pixel bar at 37 percent fills
                // 160*37/100 = 59 pixels. The outline sits 2 pixels outside the fill area.
                g.fillRect(this.barX, this.barY, this.barWidth * this.progress / 100, this.barHeight);
        }

    }
}
