import javax.microedition.lcdui.Graphics;

public final class ResultScreen implements Scene {
   public int x = MainCanvas.originX;
   public int y = MainCanvas.originY;
   public static TileSet uiSprites;
   public static TileSet coverSprites;
   public int shownStat1;
   public int shownStat2;
   public int shownStat3;
   public int shownStat4;
   public int shownStat5;
   public boolean finished = false;

   public ResultScreen() {
      GameMIDlet.frameDelay = 10;
      MainCanvas.inputEnabled = true;
      MainCanvas.tickEnabled = true;
      MainCanvas.drawEnabled = true;
      MainCanvas.frameCount = 0;
      // Uses no spacing and glyph base 5. Here the pak starts one tile earlier than in
      // SongSelectScreen, which adds a pointer image first. So the digits are tiles 5..14 and the
      // frame is tile 19 rather than 20.
      TextRenderer.setGlyphSet(uiSprites, 0, 5);
   }

   public final void update() {
      // Exits are checked before the skip, so the key press that skips the count does not also
      // leave the screen.
      if (this.finished) {
         if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE)) {
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_LEVEL_PICK, "读取中...");
         }

         if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
         }
      } else if (MainCanvas.isPressed(-1)) {
         // Skip the count-up animation
         this.shownStat1 = RhythmGameScreen.perfectCount;
         this.shownStat2 = RhythmGameScreen.goodCount;
         this.shownStat3 = RhythmGameScreen.missCount;
         this.shownStat4 = RhythmGameScreen.bestStreak;
         this.shownStat5 = RhythmGameScreen.score;
         this.finished = true;
      }

      // finished is recomputed on every update and stays true only when every shown value has
      // reached its total. Each value rises by 1 per update, so the count-up lasts as many updates
      // as the largest total, usually the score.
      this.finished = true;
      if (this.shownStat1 < RhythmGameScreen.perfectCount) {
         ++this.shownStat1;
         this.finished = false;
      }

      if (this.shownStat2 < RhythmGameScreen.goodCount) {
         ++this.shownStat2;
         this.finished = false;
      }

      if (this.shownStat3 < RhythmGameScreen.missCount) {
         ++this.shownStat3;
         this.finished = false;
      }

      if (this.shownStat4 < RhythmGameScreen.bestStreak) {
         ++this.shownStat4;
         this.finished = false;
      }

      if (this.shownStat5 < RhythmGameScreen.score) {
         ++this.shownStat5;
         this.finished = false;
      }

   }

   public final void paint2(Graphics g) {
      uiSprites.drawTile(g, 0, this.x, this.y);
      coverSprites.drawTile(g, RhythmGameScreen.songIndex, this.x + 24, this.y + 16);
      // Right-aligned at x + 160: with 8-pixel glyphs and no spacing, "123" starts at x + 136.
      // Rows are 17 pixels apart.
      TextRenderer.drawDigits(g, String.valueOf(this.shownStat1), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownStat1)), this.y + 102 + 0);
      TextRenderer.drawDigits(g, String.valueOf(this.shownStat2), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownStat2)), this.y + 102 + 17);
      TextRenderer.drawDigits(g, String.valueOf(this.shownStat3), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownStat3)), this.y + 102 + 34);
      TextRenderer.drawDigits(g, String.valueOf(this.shownStat4), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownStat4)), this.y + 102 + 51);
      TextRenderer.drawDigits(g, String.valueOf(this.shownStat5), this.x + 160 - TextRenderer.spacedWidth(String.valueOf(this.shownStat5)), this.y + 102 + 68);
      // These strips scroll in the opposite direction to those in SongSelectScreen.
      uiSprites.drawTile(g, 19, this.x + (-8 - MainCanvas.frameCount % 16), this.y + 4);
      uiSprites.drawTile(g, 19, this.x + (-8 + MainCanvas.frameCount % 16), this.y + 84);
   }

   /**
    * Runs during splash loading. The constructor reads uiSprites, so this must run first.
    */
   public static void loadAssets() {
      uiSprites = new TileSet(ResourceLoader.loadImage("/GameEnd.png"), 32);
      uiSprites.addSourceTile();
      uiSprites.loadTiles("/MainText.pak");
      uiSprites.sourceImage = ResourceLoader.loadImage("/Frame.png");
      uiSprites.addSourceTile();
      uiSprites.release();
      coverSprites = new TileSet(null, RhythmGameScreen.songNames.length);

      for(int index = 0; index < coverSprites.capacity; ++index) {
         coverSprites.sourceImage = ResourceLoader.loadImage("/song/" + RhythmGameScreen.songNames[index] + ".png");
         coverSprites.addSourceTile();
      }

      coverSprites.release();
   }
}
