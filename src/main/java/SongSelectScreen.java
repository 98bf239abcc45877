/*
 * Lets the player browse songs left and right, showing each song's cover, its two figures and the
 * mode flags, then start the game or go back to the main menu. The chosen song lives in
 * RhythmGameScreen.songIndex, which the game and result screens read, so this screen only changes
 * that static and requests the next screen. loadAssets must have filled the static tile sets
 * before construction.
 */
import javax.microedition.lcdui.Graphics;

public final class SongSelectScreen implements Scene {
   public int x = MainCanvas.originX;
   public int y = MainCanvas.originY;
   public static TileSet uiSprites;
   public static TileSet coverSprites;

   public SongSelectScreen() {
      GameMIDlet.frameDelay = 33;
      MainCanvas.inputEnabled = true;
      MainCanvas.tickEnabled = true;
      MainCanvas.drawEnabled = true;
      MainCanvas.frameCount = 0;
      // Digits start at tile 6, with one pixel between glyphs.
      TextRenderer.setGlyphSet(uiSprites, 1, 6);
   }

   public final void update() {
      if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE)) {
         MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_GAME, "读取中...");
      }

      if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_RIGHT)) {
         MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
      }

      // Left and right wrap around: with three songs, left from index 0 selects 2, and right from
      // 2 selects 0.
      if (MainCanvas.isPressed(MainCanvas.KEY_LEFT)) {
         if (RhythmGameScreen.songIndex > 0) {
            --RhythmGameScreen.songIndex;
         } else {
            RhythmGameScreen.songIndex = RhythmGameScreen.songNames.length - 1;
         }
      }

      if (MainCanvas.isPressed(MainCanvas.KEY_RIGHT)) {
         if (RhythmGameScreen.songIndex < RhythmGameScreen.songNames.length - 1) {
            ++RhythmGameScreen.songIndex;
         } else {
            RhythmGameScreen.songIndex = 0;
         }
      }

   }

   public final void draw(Graphics g) {
      uiSprites.drawTile(g, 0, this.x, this.y);
      // sine is at most 256 in magnitude, so dividing by 34 sways each pointer by up to 7 pixels.
      // The step of 11 degrees per frame repeats about every 33 frames, and the two pointers move
      // in opposite directions.
      uiSprites.drawTransformedTile(g, 1, this.x + 8 + SineTable.sine(MainCanvas.frameCount * 11) / 34, this.y + 40, 0);
      uiSprites.drawTransformedTile(g, 1, this.x + 160 - SineTable.sine(MainCanvas.frameCount * 11) / 34, this.y + 40, 2);
      coverSprites.drawTile(g, RhythmGameScreen.songIndex, this.x + 24, this.y + 16);
      TextRenderer.drawDigits(g, RhythmGameScreen.songBpms[RhythmGameScreen.songIndex], this.x + 42, this.y + 102);
      TextRenderer.drawDigits(g, RhythmGameScreen.songDivisions[RhythmGameScreen.songIndex], this.x + 125, this.y + 102);
      // mode is read as two independent flags: values 2 and 3 light the first row (tile 16 rather
      // than 17), and values 1 and 3 light the second (tile 18 rather than 19).
      uiSprites.drawTile(g, RhythmGameScreen.mode == 2 || RhythmGameScreen.mode == 3 ? 16 : 17, this.x + 47, this.y + 122);
      uiSprites.drawTile(g, RhythmGameScreen.mode == 3 || RhythmGameScreen.mode == 1 ? 18 : 19, this.x + 47, this.y + 144);
      uiSprites.drawTile(g, 20, this.x + (-8 + MainCanvas.frameCount % 16), this.y + 4);
      uiSprites.drawTile(g, 20, this.x + (-8 - MainCanvas.frameCount % 16), this.y + 84);
   }

   /**
    * The load order fixes the indexes draw uses: background 0, pointer 1, then the pak tiles,
    * then the frame. Covers are added in songNames order, so songIndex selects the matching cover.
    */
   public static void loadAssets() {
      uiSprites = new TileSet(ResourceLoader.loadImage("/SelectSong.png"), 32);
      uiSprites.addSourceTile();
      uiSprites.sourceImage = ResourceLoader.loadImage("/SelectSongPoint.png");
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
