/*
 * Shows the finished round's tallies by counting each shown value up from RhythmGameScreen's
 * static counters, then lets the player pick another level or go back to the main menu. loadAssets
 * fills the two static tile sets and must run before a ResultScreen is built, because the
 * constructor hands uiSprites to TextRenderer for digit drawing. update moves the shown values and
 * the finished flag, and draw only reads them.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultScreen implements Scene {
   public int x = MainCanvas.originX;
   public int y = MainCanvas.originY;
   public static TileSet uiSprites;
   public static TileSet coverSprites;
   public int shownPerfect;
   public int shownGood;
   public int shownMiss;
   public int shownBestStreak;
   public int shownScore;
   public boolean finished = false;

   public ResultScreen() {
      GameMIDlet.frameDelay = 10;
      MainCanvas.inputEnabled = true;
      MainCanvas.tickEnabled = true;
      MainCanvas.drawEnabled = true;
      MainCanvas.frameCount = 0;
      // Digits use tile 5 onward with no gap between glyphs, so the character '3' draws tile 8.
      TextRenderer.setGlyphSet(uiSprites, 0, 5);
   }

   public final void update() {
      if (this.finished) {
         // finished here still holds the value from the previous update, so navigation keys act
         // only on an update after every counter has caught up.
         if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE)) {
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_LEVEL_PICK, "读取中...");
         }

         if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
         }
      } else if (MainCanvas.isPressed(-1)) {
         // Skip the count-up animation
         this.shownPerfect = RhythmGameScreen.perfectCount;
         this.shownGood = RhythmGameScreen.goodCount;
         this.shownMiss = RhythmGameScreen.missCount;
         this.shownBestStreak = RhythmGameScreen.bestStreak;
         this.shownScore = RhythmGameScreen.score;
         this.finished = true;
      }

      // Assume the count-up is complete, then let any counter still short of its target clear the
      // flag. Each counter rises by at most one per update, so a score of 500 needs 500 updates
      // unless a key skips ahead.
      this.finished = true;
      if (this.shownPerfect < RhythmGameScreen.perfectCount) {
         ++this.shownPerfect;
         this.finished = false;
      }

      if (this.shownGood < RhythmGameScreen.goodCount) {
         ++this.shownGood;
         this.finished = false;
      }

      if (this.shownMiss < RhythmGameScreen.missCount) {
         ++this.shownMiss;
         this.finished = false;
      }

      if (this.shownBestStreak < RhythmGameScreen.bestStreak) {
         ++this.shownBestStreak;
         this.finished = false;
      }

      if (this.shownScore < RhythmGameScreen.score) {
         ++this.shownScore;
         this.finished = false;
      }

   }

   public final void draw(Graphics g) {
      uiSprites.drawTile(g, 0, this.x, this.y);
      coverSprites.drawTile(g, RhythmGameScreen.songIndex, this.x + 24, this.y + 16);
      // Each number is right-aligned to x+160: a three-digit value with 8-pixel glyphs starts at
      // x+160-24. The rows sit 17 pixels apart, starting at y+102.
      TextRenderer.drawDigits(g, String.valueOf(this.shownPerfect), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownPerfect)), this.y + 102 + 0);
      TextRenderer.drawDigits(g, String.valueOf(this.shownGood), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownGood)), this.y + 102 + 17);
      TextRenderer.drawDigits(g, String.valueOf(this.shownMiss), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownMiss)), this.y + 102 + 34);
      TextRenderer.drawDigits(g, String.valueOf(this.shownBestStreak), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownBestStreak)), this.y + 102 + 51);
      TextRenderer.drawDigits(g, String.valueOf(this.shownScore), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownScore)), this.y + 102 + 68);
      // frameCount % 16 runs 0..15, so the two strips of tile 19 slide in opposite directions by
      // up to 15 pixels and jump back every 16 frames.
      uiSprites.drawTile(g, 19, this.x + (-8 - MainCanvas.frameCount % 16), this.y + 4);
      uiSprites.drawTile(g, 19, this.x + (-8 + MainCanvas.frameCount % 16), this.y + 84);
   }

   public static void loadAssets() {
      uiSprites = new TileSet(ResourceLoader.loadImage("/GameEnd.png"), 32);
      uiSprites.addSourceTile();
      uiSprites.loadTiles("/MainText.pak");
      uiSprites.sourceImage = ResourceLoader.loadImage("/Frame.png");
      uiSprites.addSourceTile();
      uiSprites.release();
      // There is one cover slot per song name, filled in songNames order, so songIndex picks the
      // matching cover in draw.
      coverSprites = new TileSet(null, RhythmGameScreen.songNames.length);

      for(int index = 0; index < coverSprites.capacity; ++index) {
         coverSprites.sourceImage = ResourceLoader.loadImage("/song/" + RhythmGameScreen.songNames[index] + ".png");
         coverSprites.addSourceTile();
      }

      coverSprites.release();
   }
}
