/*
 * Screen that assigns digit keys to five lanes and stores them in RhythmGameScreen.laneOrder. The
 * constructor sets the canvas flags and loads the sprite tiles. Each update first handles the soft
 * keys that return to the main menu, then moves the selection with wraparound, then writes any
 * pressed digit into the selected slot. The draw method shows each slot's icon, its assigned digit
 * and two bobbing markers around the selected column.
 */
import javax.microedition.lcdui.Graphics;

public final class KeyConfigScreen implements Scene {
   public int originX = MainCanvas.originX;

   public int originY = MainCanvas.originY;

   public int width = 176;

   public int height = 208;

   public TileSet keySprite;

   public int keyMask = 1023;

   /**
    * The array index equals the digit, so the loop index in update is the value stored.
    */
   public int keyBits[] = {MainCanvas.KEY_NUM0, MainCanvas.KEY_1, MainCanvas.KEY_2, MainCanvas.KEY_3, MainCanvas.KEY_4,
         MainCanvas.KEY_5, MainCanvas.KEY_6, MainCanvas.KEY_7, MainCanvas.KEY_8, MainCanvas.KEY_9};
   public int selected = 0;
   public final int[] slotIcons = new int[]{0, 1, 0, 1, 0};

   public KeyConfigScreen() {
      GameMIDlet.frameDelay = 10;
      MainCanvas.inputEnabled = true;
      MainCanvas.tickEnabled = true;
      MainCanvas.drawEnabled = true;
      MainCanvas.frameCount = 0;
      this.keySprite = new TileSet(ResourceLoader.loadImage("/KeySpr.png"), 32);
      this.keySprite.addTileGrid(39, 0, 12, 42, 12, 21);
      this.keySprite.addTileGrid(39, 84, 12, 16, 12, 8);
      this.keySprite.loadTiles("/KeyText.pak");
      this.keySprite.release();
   }

   public final void update() {

    // Both this and the next branch open the main menu. Only this one saves settings first.
    if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE))
    {
		MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
		MainMenuScreen.saveSettings();
	}
    if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_RIGHT))
    {
		MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_MAIN_MENU, "读取中...");
	}

      // Selection wraps over 0 to 4, so LEFT on slot 0 goes to slot 4.
      if (MainCanvas.isPressed(MainCanvas.KEY_LEFT)) {
         if(this.selected>0) {
			this.selected -= 1;
		 } else {
			this.selected = 4;
		 }
      }

      if (MainCanvas.isPressed(MainCanvas.KEY_RIGHT)) {
         if(this.selected<4) {
			this.selected += 1;
		 } else {
			this.selected = 0;
		 }
      }

      // a number key assigns its digit to the selected slot
      for (int i = 0; i < 10; i++) {
         if (MainCanvas.isPressed(this.keyBits[i])) {
            // The break keeps only the lowest pressed digit.
            RhythmGameScreen.laneOrder[this.selected] = i;
            break;
         }
      }

      // This runs after the digit loop, so a digit lands in the current slot before the selection
      // moves on, and slot 4 wraps to 0.
      if (MainCanvas.isPressed(this.keyMask)) {
         if(this.selected<4) {
			this.selected++;
		 } else {
			this.selected = 0;
		 }
      }

   }

   public final void draw(Graphics graphics) {
      MainCanvas.fillScreen(0xFF0000FF);

      for (int i = 0; i < 5; i++) {
         // Columns sit 20 pixels apart from originX+38, so slot 2 is at originX+78.
         this.keySprite.drawTile(graphics, this.slotIcons[i], this.originX + 38 + i * 20, this.originY + 32);
         // A lane value d is drawn as tile 4+d.
         this.keySprite.drawTile(graphics, 4+RhythmGameScreen.laneOrder[i], this.originX + 38 + i * 20, this.originY + 64);
      }

      // Both markers use the same sine term with opposite signs, so they bob in mirror.
      this.keySprite.drawTile(graphics, 2, this.originX +38+ this.selected * 20 + 6, ((this.originY + 32) - 8) - 4 - (SineTable.sine(MainCanvas.frameCount * 10) / 34));
      this.keySprite.drawTile(graphics, 3, this.originX +38+ this.selected * 20 - 6, ((this.originY + 78) + 0) + 4 + (SineTable.sine(MainCanvas.frameCount * 10) / 34));

      TextRenderer.drawText(MainCanvas.graphics,"确定",this.originX,this.originY+this.height-TextRenderer.fontHeight,0xFFFFFFFF,0xFF000000,0x3DE10);
      // The cancel label is right-aligned by subtracting its width.
      TextRenderer.drawText(MainCanvas.graphics,"取消",this.originX+this.width-TextRenderer.stringWidth("取消"),this.originY+this.height-TextRenderer.fontHeight,0xFFFFFFFF,0xFF000000,0x3DE10);

   }
}
