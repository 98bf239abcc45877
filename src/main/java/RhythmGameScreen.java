/*
 * Runs one song of a five-lane rhythm game. The constructor loads the MIDI and the note chart,
 * update reads keys, advances a song clock and judges notes, and draw renders the result.
 * processNotes positions up to 32 chart entries in a sliding window that drawNotes reads. It also
 * raises dirty flags that drawKeys and drawHud consume, so only changed parts of two off-screen
 * images are repainted. Score, streak and judgement counts are static, and the static tile sets
 * are assigned only in loadSprites, which must run before a screen is built.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RhythmGameScreen implements Scene {

    // Sprite sets
    public static TileSet keySprites;
    public static TileSet infoSprites;
    public static TileSet dancerSprites;
    
    /**
     * When true, draw prints frameDelay, an estimated frames per second and scrollSpeed in the
     * top-left corner.
     */
    public boolean showFps = false;
    public Random random;

    // Origin & bounds
    public int originX;
    public int originY;
    public int areaHeight;

    // Key area
    public int keyBgX;
    public int keyBgY;
    public Image keyBgImage;
    public Graphics keyBgGraphics;

    // Info panel
    public int infoX;
    public int infoY;
    public Image infoBgImage;
    public Graphics infoBgGraphics;

    // Timing
    public long lastFrameTime;
    /**
     * Once the FPS readout runs, frameTime and lastFrameTime hold System.currentTimeMillis()
     * shifted left by 8 bits.
     */
    public long frameTime = 1000L;

    // Lane layout (5 lanes)
    public static int mode = 3;
    /**
     * Each entry is the digit key for one lane, left to right. initImages turns it into a key mask
     * and also uses it as the index into labelFrames, so values must be 0 to 9.
     */
    public static int laneOrder[] = new int[]{4, 1, 5, 3, 6}; // Lane key mapping

    // Sprite frame indices for lanes
    public final int[] laneIdleFrames;
    /**
     * These arrays are indexed by lane 0 to 4 and hold keySprites tile numbers. Start and idle
     * frames are painted for a released lane, hit and active frames for a pressed one.
     */
    public final int[] laneActiveFrames;
    public final int[] laneStartFrames;
    public final int[] laneHitFrames;

    // Key position coordinates
    public final int[][] keyPositions;
    /**
     * These positions are relative to keyBgImage, not the screen, because drawKeys paints into
     * that image.
     */
    public final int[][] lanePositions;

    // Note sprite frames
    public final int[] noteFrames;

    // Hold note frames
    public final int[] holdFrames;

    // judge picture frames
    public final int[] judgeFrames;

    // Key label frames
    public final int[] labelFrames;
    /**
     * labelFrames is indexed by key digit, and drawKeys uses the tile 10 higher for the pressed
     * label, so digit 4 shows tile 59 idle and 69 pressed.
     */
    public final int[][] labelPositions;

    // Key input state
    public int[] laneMasks;
    /**
     * laneMasks holds each lane's key bits and laneKeys its digit. laneDirty asks drawKeys to
     * paint the idle key, laneHitPending asks for the pressed key, and laneHeld records which of
     * the two was painted last.
     */
    public int[] laneKeys;
    public boolean[] laneDirty;
    public boolean[] laneHitPending;
    public boolean[] laneHeld;

    // Info panel position arrays
    public final int[][] timePositions;
    public final int[][] scorePositions;
    public final int[][] meterPositions;
    public final int accuracyPosition[];
    public final int beatIconPosition[];
    public final int speedPosition[];
    public final int volumePosition[];
    public final int iconPosition[];
    // Display values
    public int accuracy = 100;
    public int elapsedSeconds = 0;
    public int beatIndex = 0;
    public int danceFrame = 0;
    public int tickCounter = 0;
    /**
     * Seven meter heights in percent. processNotes sets each to a random 0 to 99 on every beat and
     * lowers it by 4 per frame while it is above 5.
     */
    public int meterLevels[] = {0xA, 0xA, 0xA, 0xA, 0xA, 0xA, 0xA};
    // Dirty flags for info panel elements
    public boolean scoreDirty = true;
    public boolean accuracyDirty = true;
    public boolean speedDirty = true;
    public boolean timeDirty = true;
    public boolean volumeDirty = true;
    public boolean beatDirty = true;
    public boolean meterDirty = true;
    public boolean iconDirty = true;
    public boolean danceDirty = true;
    public boolean pulseDirty = true;

    /**
     * Fill colour for the parts of the accuracy, speed, volume and meter bars that cover the bar
     * tiles.
     */
    public int barColor = 0xFF8080FF;
    public int streak = 0;
    public static int bestStreak;
    public int speedLevel;
    
    /**
     * These are static, so their values stay readable after this screen is replaced.
     */
    public static int score;
    public static int perfectCount;
    public static int goodCount;
    public static int missCount;    
    public int volume;

    // Song data
    public int remainingNotes;
    public int judgedNotes;
    /**
     * The chart arrays are parallel and indexed by note. noteTimes is on the same millisecond
     * clock as nowMs, and noteLanes holds lanes 0 to 4.
     */
    public long[] noteTimes;
    public byte[] noteLanes;
    public byte[] noteTypes;
    public int bpm;
    public boolean[] noteDone;
    public int noteCount;
    public long songStartMs;
    public long clockBaseMs;
    public long nowMs;
    public long beatMs;
    /**
     * Pixels a note moves per second, as used in the y formula in processNotes.
     */
    public long scrollSpeed;
    public int scrollUnit;
    /**
     * Half-width in ms of the window in which a press counts; a quarter of it, 50, marks a perfect
     * hit.
     */
    public int hitWindow;

    public int beatsPassed;
    /**
     * The note window covers chart indices windowStart to windowStart + windowSize - 1. The
     * windowDraw, windowNoteKind and windowVisible arrays are indexed by offset into it.
     */
    public int windowStart;
    public int windowSize;
    public int[] windowDrawX;
    public int[] windowDrawY;
    public int[] windowNoteKind;
    public boolean[] windowVisible;
    public int[] laneX;
    public int[] laneY;
    /**
     * Frames since the last hit on each lane. drawNotes shows a flash while this value is under
     * judgeFrames.length.
     */
    public int[] laneFlash;
    public boolean[] laneHitFlag;
    public long nowWallMs;
    public long lastWallMs;
    /**
     * lastJudge is 0 for perfect, 1 for good and 2 for miss; drawNotes adds it to tile 37 to pick
     * the judgement text.
     */
    public int lastJudge;
    public int lastLane;
    /**
     * Frames the judgement text has shown. Starting at Integer.MAX_VALUE keeps the text hidden
     * until the first judgement.
     */
    public int judgeTimer;

    public RhythmGameScreen() {
        // Lane idle/active/start/hit frame mappings
        this.laneIdleFrames = new int[] { 3, 4, 3, 4, 3 };
        this.laneActiveFrames = new int[] { 5, 6, 5, 6, 5 };
        this.laneStartFrames = new int[] { 2, 2, 2, 2, 2 };
        this.laneHitFrames = new int[] { 1, 0, 1, 0, 1 };

        // Key position coordinates (x, y pairs)
        this.keyPositions = new int[][] {
            { 6, 168 }, { 20, 168 }, { 34, 168 }, { 48, 168 }, { 62, 168 }
        };

        // Lane background positions
        this.lanePositions = new int[][] {
            { 5, 0 }, { 19, 0 }, { 33, 0 }, { 47, 0 }, { 61, 0 }
        };

        // Note sprite frames
        this.noteFrames = new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 };

        // Hold note frames
        this.holdFrames = new int[] { 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };

        // judge picture frames
        this.judgeFrames = new int[] { 31, 32, 33, 34, 35, 36 };

        // Key label frames
        this.labelFrames = new int[] { 55, 56, 57, 58, 59, 60, 61, 62, 63, 64 };

        // Key label positions
        this.labelPositions = new int[][] {
            { 6, 192 }, { 20, 192 }, { 34, 192 }, { 48, 192 }, { 62, 192 }
        };

        // Lane arrays
        this.laneMasks = new int[5];
        this.laneKeys = new int[5];
        this.laneDirty = new boolean[5];
        this.laneHitPending = new boolean[5];
        this.laneHeld = new boolean[5];

        this.timePositions = new int[][] {
            { 73, 180 }, { 77, 180 }, { 83, 180 }, { 87, 180 }
        };

        this.scorePositions = new int[][] {
            { 58, 9 }, { 51, 9 }, { 44, 9 }, { 37, 9 }, { 30, 9 }, { 23, 9 }, { 16, 9 }, { 9, 9 }
        };
        this.meterPositions = new int[][] {
            { 25, 188 }, { 29, 188 }, { 33, 188 }, { 37, 188 }, { 41, 188 }, { 45, 188 }, { 49, 188 }
        };
        this.accuracyPosition = new int[] {
            25, 171
        };
        this.beatIconPosition = new int[] {
            9, 185
        };
        this.speedPosition = new int[] {
            25, 180
        };
        this.volumePosition = new int[] {
            55, 187
        };
        this.iconPosition = new int[] {
            11, 170
        };
        this.random = new Random();
        this.scrollUnit = 0x10;
        this.laneX = new int[5];
        this.laneY = new int[5];
        this.laneFlash = new int[5];
        this.laneHitFlag = new boolean[5];
        this.nowWallMs = System.currentTimeMillis();
        this.lastWallMs = System.currentTimeMillis();
        this.lastJudge = 0;
        this.lastLane = 0;
        this.judgeTimer = Integer.MAX_VALUE;

        // Layout
        this.originX = MainCanvas.originX;
        this.originY = MainCanvas.originY;
        this.areaHeight = 208;
        this.keyBgX = this.originX;
        this.keyBgY = this.originY;
        // The info panel sits 78 pixels right of the key area, on the same origin row.
        this.infoX = this.keyBgX + 78;
        this.infoY = this.keyBgY;

        // Frame and tick settings
        GameMIDlet.frameDelay = 40;
        MainCanvas.inputEnabled = true;
        MainCanvas.tickEnabled = true;
        MainCanvas.drawEnabled = true;
        // update starts playback when frameCount is 1, so the count is reset here.
        MainCanvas.frameCount = 0;

        this.speedLevel = 5;
        // Holding the two adjust keys moves the music volume within 0 to 100, and it is pushed to
        // the player every frame after the second.
        this.volume = MainMenuScreen.volume;
        // initImages passes the static keySprites to TextRenderer, so loadSprites must already
        // have run; loadSong then builds the player and the chart.
        this.initImages();
        this.loadSong();
        // This must come after loadSong, which replaces MainCanvas.currentMusic.
        MainCanvas.currentMusic.setVolume(MainMenuScreen.volume);
    }

    @Override
    public final void update() {
        try {
            if (MainCanvas.isHeld(MainCanvas.KEY_LEFT)) {
                if (this.volume > 0) {
                    --this.volume;
                    this.volumeDirty = true;
                }
            }
            if (MainCanvas.isHeld(MainCanvas.KEY_RIGHT)) {
                if (this.volume < 100) {
                    ++this.volume;
                    this.volumeDirty = true;
                }
            }
            
            if ( MainCanvas.frameCount > 2 ) {
	            MainCanvas.currentMusic.setVolume( this.volume );
	        }
            
            if (MainCanvas.isHeld(MainCanvas.KEY_UP)) {
                // scrollSpeed stays within scrollUnit to scrollUnit * 9 - 1, which is 16 to 143,
                // moving 1 per held frame. speedLevel = 10 * speed / 144, so 80 gives 5, 143
                // gives 9 and 16 gives 1.
                if (this.scrollSpeed < this.scrollUnit * 9 - 1) {
                    ++this.scrollSpeed;
                }
                this.speedLevel = (int)(10 * this.scrollSpeed / (this.scrollUnit * 9));
                this.speedDirty = true;
            } else if (MainCanvas.isHeld(MainCanvas.KEY_DOWN)) {
                if (this.scrollSpeed > this.scrollUnit) {
                    --this.scrollSpeed;
                }
                this.speedLevel = (int)(10 * this.scrollSpeed / (this.scrollUnit * 9));
                this.speedDirty = true;
            }
            
            // Frame 1 starts playback, and later frames check for the end of the song or a quit
            // key.
            if (MainCanvas.frameCount == 1) {
                this.restartSong();
            } else if (MainCanvas.frameCount > 1) {
                // Only frames without playback decrement quitDelay, and the test passes when the
                // value read is -1. Starting from 20, the exit therefore comes on the 22nd such
                // frame.
                if (!MainCanvas.currentMusic.isPlaying() && this.quitDelay-- < 0 ) {
		            MainCanvas.wasHidden = true;
		        }
                // This is the single exit path. It stores the volume back in the menu, saves
                // settings, then switches screens and returns before processNotes.
                if (MainCanvas.wasHidden) {
                    MainCanvas.wasHidden = false;
                    MainMenuScreen.volume = this.volume;
                    MainMenuScreen.saveSettings();
                    MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_GAME_RESULT, "统计成绩中...");
                    return;
                }
                // A soft key or fire only sets the flag. This frame still runs processNotes, and
                // the screen switches on the next update through the branch above.
                if (MainCanvas.isPressed(MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_SOFT_RIGHT | MainCanvas.KEY_FIRE)) {
                    MainCanvas.wasHidden = true;
                }
            }
            
            processNotes();
            
            return;
            
        } catch ( RuntimeException e) {
            // Any runtime failure during play ends the song and goes to the results screen with an
            // empty message.
            e.printStackTrace();
            MainCanvas.requestScreenWithMessage(MainCanvas.SCREEN_GAME_RESULT, "");
        }
    }

    @Override
    public final void draw(Graphics g) {
        // The order matters: the lane image goes first, then the HUD, then notes and effects on
        // top of the lanes.
        MainCanvas.setFullClip();
        drawKeys(g);
        drawHud();
        this.drawNotes(g);
        if (this.showFps) {
            // The timestamps are ms << 8, so 256000 / difference gives frames per second. With 40
            // ms between frames the difference is 10240, and 256000 / 10241 prints 24.
            this.frameTime = System.currentTimeMillis() << 8;
            TextRenderer.drawText(MainCanvas.graphics,
                GameMIDlet.frameDelay + ":" +
                256000L / (this.frameTime - this.lastFrameTime + 1L) + ":" +
                this.scrollSpeed, 
                this.originX, this.originY, 0xFFFFFFFF, 0xFF000000, 4 * 4);
            this.lastFrameTime = this.frameTime;
        }
    }

    // Set up lane key masks and the background images
    private void initImages() {
        // Digits 0 to 9 map to the matching key constant; any other value leaves the lane's mask
        // at its default 0.
        for (int i = 0; i < 5; ++i) {
            switch (laneOrder[i]) {
                case 0: {
                    this.laneMasks[i] = MainCanvas.KEY_NUM0;
                    break;
                }
                case 1: {
                    this.laneMasks[i] = MainCanvas.KEY_1;
                    break;
                }
                case 2: {
                    this.laneMasks[i] = MainCanvas.KEY_2;
                    break;
                }
                case 3: {
                    this.laneMasks[i] = MainCanvas.KEY_3;
                    break;
                }
                case 4: {
                    this.laneMasks[i] = MainCanvas.KEY_4;
                    break;
                }
                case 5: {
                    this.laneMasks[i] = MainCanvas.KEY_5;
                    break;
                }
                case 6: {
                    this.laneMasks[i] = MainCanvas.KEY_6;
                    break;
                }
                case 7: {
                    this.laneMasks[i] = MainCanvas.KEY_7;
                    break;
                }
                case 8: {
                    this.laneMasks[i] = MainCanvas.KEY_8;
                    break;
                }
                case 9: {
                    this.laneMasks[i] = MainCanvas.KEY_9;
                    break;
                }
            }
            this.laneKeys[i] = laneOrder[i];
            // Marking each lane dirty makes the first drawKeys paint every idle key.
            this.laneDirty[i] = true;
        }
        MainCanvas.setFullClip();
        final Image keyBgSrc = ResourceLoader.loadImage("/KeyBG.png");
        // Images loaded from resources are immutable in MIDP, so each background is copied into a
        // blank mutable image whose Graphics can be painted on later.
        this.keyBgImage = Image.createImage(keyBgSrc.getWidth(), keyBgSrc.getHeight());
        this.keyBgGraphics = this.keyBgImage.getGraphics();
        this.keyBgGraphics.drawImage(keyBgSrc, 0, 0, 0);
        TextRenderer.setGlyphSet(keySprites, 0, 41);
        MainCanvas.setFullClip();
        final Image infoBgSrc = ResourceLoader.loadImage("/InfoBG.png");
        this.infoBgImage = Image.createImage(infoBgSrc.getWidth(), infoBgSrc.getHeight());
        this.infoBgGraphics = this.infoBgImage.getGraphics();
        this.infoBgGraphics.drawImage(infoBgSrc, 0, 0, 0);
    }

    // Draw key states
    private void drawKeys(final Graphics g) {
        // Painting goes into keyBgImage, so a lane with no change keeps its last art. After the
        // loop the whole image is copied to the screen.
        for (int i = 0; i < 5; ++i) {
            // Use dirty flags to efficiently update key display
            if (this.laneDirty[i]) {
            	// Lane background and idle key
                keySprites.drawTile(keyBgGraphics, this.laneStartFrames[i],
                        this.lanePositions[i][0], this.lanePositions[i][1]);
                keySprites.drawTile(keyBgGraphics, this.laneIdleFrames[i],
                        this.keyPositions[i][0], this.keyPositions[i][1]);
				// Key label
                keySprites.drawTile(keyBgGraphics, this.labelFrames[laneKeys[i]],
                        this.labelPositions[i][0], this.labelPositions[i][1]);
                this.laneDirty[i] = false;
                this.laneHeld[i] = false;
            } else if ( laneHitPending[i] ) {
            	// Pressed lane background and key
                keySprites.drawTile(keyBgGraphics, this.laneHitFrames[i],
                        this.lanePositions[i][0], this.lanePositions[i][1]);
                keySprites.drawTile(keyBgGraphics, this.laneActiveFrames[i],
                        this.keyPositions[i][0], this.keyPositions[i][1]);
                // Key label pressed
                keySprites.drawTile(keyBgGraphics, this.labelFrames[laneKeys[i]] + 10,
                        this.labelPositions[i][0], this.labelPositions[i][1]);
                this.laneHitPending[i] = false;
                this.laneHeld[i] = true;
            }
        }
        g.drawImage(this.keyBgImage, this.keyBgX, this.keyBgY, 0);
    }

    // Draw HUD info panel
    private void drawHud() {
        MainCanvas.setFullClip();
        // The panel image is copied to the screen before this frame's changes are painted into it,
        // so each HUD change appears one frame later.
        MainCanvas.graphics.drawImage(this.infoBgImage, this.infoX, this.infoY, 0);
        // Use dirty flags to update only changed elements
        // score
        if (this.scoreDirty) {
            // The score is capped at eight digits and split from the top with a divisor from 10^7
            // down. Because scorePositions[7] is the leftmost slot, 1234 draws 0,0,0,0,1,2,3,4
            // from left to right.
            final int maxScore = 99999999;
            int score;
            if (this.score > maxScore) {
                score = maxScore;
            } else {
                score = this.score;
            }
            int digitDivisor = 10000000;
            for (int digitIndex = 7; digitIndex >= 0; --digitIndex) {
                final int digit = score / digitDivisor;
                score %= digitDivisor;
                digitDivisor /= 10;
                infoSprites.drawTile(infoBgGraphics, digit,
                        this.scorePositions[digitIndex][0], this.scorePositions[digitIndex][1]);
            }
            this.scoreDirty = false;
        }
        // Accuracy
        if (this.accuracyDirty) {
            infoSprites.drawTile(infoBgGraphics, 24,
                    this.accuracyPosition[0], this.accuracyPosition[1]);
            infoBgGraphics.setColor(this.barColor);
            // The fill covers the right-hand share of the bar given by 100 - accuracy, so 80 hides
            // the right 20 percent and 100 hides nothing.
            infoBgGraphics.fillRect(
                    this.accuracyPosition[0] + infoSprites.tileWidth(24)
                        - infoSprites.tileWidth(24) * (100 - this.accuracy) / 100,
                    this.accuracyPosition[1],
                    infoSprites.tileWidth(24) * (100 - this.accuracy) / 100,
                    infoSprites.tileHeight(24));
            this.accuracyDirty = false;
        }
        if (this.iconDirty) {
            infoSprites.drawTile(infoBgGraphics, 28, this.iconPosition[0], this.iconPosition[1]);
            this.iconDirty = false;
        }
        // speed
        if (this.speedDirty) {
            infoSprites.drawTile(infoBgGraphics, 29, this.speedPosition[0], this.speedPosition[1]);
            infoBgGraphics.setColor(this.barColor);
            // speedLevel runs 0 to 9; level 5 covers 4/9 of the bar from the right.
            infoBgGraphics.fillRect(
                    this.speedPosition[0] + infoSprites.tileWidth(29)
                        - infoSprites.tileWidth(29) * (9 - this.speedLevel) / 9,
                    this.speedPosition[1],
                    infoSprites.tileWidth(29) * (9 - this.speedLevel) / 9,
                    infoSprites.tileHeight(29));
            this.speedDirty = false;
        }
        // time
        if (this.timeDirty) {
            // 0x3C is 60, so 125 seconds gives minutes 2 and seconds 5, drawn as tiles 10, 12, 10,
            // 15 for 02:05.
            final int seconds = this.elapsedSeconds % 0x3C;
            final int minutes = this.elapsedSeconds / 0x3C;
            final int[] timeDigits = {
                minutes / 0xA, minutes % 0xA,
                seconds / 0xA, seconds % 0xA
            };
            for (int i = 3; i >= 0; --i) {
                infoSprites.drawTile(infoBgGraphics, 10 + timeDigits[i],
                        this.timePositions[i][0], this.timePositions[i][1]);
            }
            this.timeDirty = false;
        }
        // Volume bar
        if (this.volumeDirty) {
            infoSprites.drawTile(infoBgGraphics, 25, this.volumePosition[0], this.volumePosition[1]);
            infoBgGraphics.setColor(this.barColor);
            // As with accuracy, the fill hides the right (100 - volume) percent of the bar, and
            // then tile 26 is drawn over the bar's start.
            infoBgGraphics.fillRect(
                    this.volumePosition[0] + infoSprites.tileWidth(25) - 
                    infoSprites.tileWidth(25) * (100 - this.volume) / 100,
                    this.volumePosition[1],
                    infoSprites.tileWidth(25) * (100 - this.volume) / 100,
                    infoSprites.tileHeight(25));
            infoSprites.drawTile(infoBgGraphics, 26, this.volumePosition[0], this.volumePosition[1]);
            this.volumeDirty = false;
        }
        // Beat indicator
        if (this.beatDirty) {
            // beatIndex cycles through the four beat icon tiles 20 to 23.
            infoSprites.drawTile(infoBgGraphics, 20 + (this.beatIndex % 4),
                this.beatIconPosition[0], this.beatIconPosition[1]);
            this.beatDirty = false;
        }
        // Level meters (7 segments)
        if (this.meterDirty) {
            // Each segment is covered from its top by (100 - level) percent of its height, so a
            // level of 75 leaves the bottom quarter showing.
            for (int i = 6; i >= 0; --i) {
                infoSprites.drawTile(infoBgGraphics, 27,
                        this.meterPositions[i][0], this.meterPositions[i][1]);
                infoBgGraphics.setColor(this.barColor);
                infoBgGraphics.fillRect(this.meterPositions[i][0],
                        this.meterPositions[i][1],
                        infoSprites.tileWidth(27),
                        infoSprites.tileHeight(27) * (100 - this.meterLevels[i]) / 100);
            }
            this.meterDirty = false;
        }
        if (this.danceDirty) {
            // danceFrame advances once per beat and wraps at the dancer tile count.
            dancerSprites.drawTile(infoBgGraphics,
                this.danceFrame % dancerSprites.capacity, 4, 48);
            this.danceDirty = false;
        }
        if (this.pulseDirty) {
            // Each frame paints two randomly coloured squares; setColor keeps only the low 24
            // bits. As tickCounter advances, x steps through 14, 34, 54 and 74, at y 32 and 146.
            // The panel image is never cleared, so earlier squares stay.
            infoBgGraphics.setColor(this.random.nextInt());
            infoBgGraphics.fillRect(0xe + this.tickCounter % 4 * 20, 0x20, 10, 10);
            infoBgGraphics.setColor(this.random.nextInt());
            infoBgGraphics.fillRect(0xe + this.tickCounter % 4 * 20, 0x92, 10, 10);
            this.pulseDirty = false;
        }
    }

    // Restart playback and reset the wall-clock reference
    private void restartSong() {
        // processNotes overwrites lastWallMs again on its first frame with the music playing.
        MainCanvas.currentMusic.start();
        this.nowWallMs = System.currentTimeMillis();
        this.lastWallMs = System.currentTimeMillis();
    }

    // Load and initialize song
    private void loadSong() {
        this.streak = 0;
        RhythmGameScreen.bestStreak = 0;
        RhythmGameScreen.perfectCount = 0;
        RhythmGameScreen.goodCount = 0;
        RhythmGameScreen.missCount = 0;
        RhythmGameScreen.score = 0;
        // The GameScene must exist before prefetch, getMediaTime and the constructor's setVolume
        // call, which all go through MainCanvas.currentMusic. The static result counters are
        // reset here for each new song.
        MainCanvas.currentMusic = new GameScene("/song/" + songNames[songIndex] + ".mid", "audio/midi", 1);
        MainCanvas.currentMusic.prefetch();
        MainCanvas.overlayMusic = new GameScene();  // Empty overlay
        // The chart holds a 4-byte bpm and a 4-byte note count, then 6 bytes per note: a 4-byte
        // time, a lane byte and a type byte. All multi-byte values are little-endian.
        final byte[] data = readSongData("/song/" + songNames[songIndex] + ".djz");
        int index = 0;
        // bpm
        this.bpm = ((data[index++] << 0)  & 0xFF ) |
                   ((data[index++] << 8) & 0xFF00) |
                   ((data[index++] << 16) & 0xFF0000) |
                   ((data[index++] << 24) & 0xFF000000);
        ResourceLoader.log("Song BPM = " + this.bpm );
        this.noteCount = ((data[index++] << 0)  & 0xFF ) |
                         ((data[index++] << 8) & 0xFF00) |
                         ((data[index++] << 16) & 0xFF0000) |
                         ((data[index++] << 24) & 0xFF000000);
        ResourceLoader.log("Song Node Count = " + this.noteCount);
        this.noteTimes = new long[this.noteCount];
        this.noteLanes = new byte[this.noteCount];
        this.noteTypes = new byte[this.noteCount];

        // Raw lane values 0 to 4 map to lanes 0, 2, 4, 1, 3. With the modulo 3 used in modes 2 and
        // 3, notes therefore land only in lanes 0, 2 and 4.
        int laneMap[] = new int[5];
        laneMap[0] = 0;
        laneMap[1] = 2;
        laneMap[2] = 4;
        laneMap[3] = 1;
        laneMap[4] = 3;
        // In modes 1 and 3 each odd-numbered record is overwritten by the next one. The arrays are
        // prefilled with Long.MAX_VALUE so the unfilled tail lies far in the future.
        if (mode == 3 || mode == 1) {
            for (int noteIdx = 0; noteIdx < this.noteCount; ++noteIdx) {
                this.noteTimes[noteIdx] = Long.MAX_VALUE;
            }
        }
        this.remainingNotes = this.noteCount;
        this.judgedNotes = 0;

        int noteIdx = 0;
        for (int i = 0; i < this.noteCount; ++noteIdx, ++i) {
            // 4 little-endian bytes
            this.noteTimes[noteIdx] =     ( data[index++] << 0 & 0xFF ) | 
                                          ( data[index++] << 8 & 0xFF00 ) | 
                                          ( data[index++] << 16 & 0xFF0000 ) | 
                                          ( data[index++] << 24 & 0xFF000000 );
            this.noteLanes[noteIdx] = (byte) laneMap[data[index++] % ((mode == 3 || mode == 2) ? 3 : 5)];
            this.noteTypes[noteIdx] = data[index++];
            // noteIdx steps back after each odd i, so the next record reuses that slot. With 5
            // records, slots 0 to 2 hold records 0, 2 and 4, slots 3 and 4 keep Long.MAX_VALUE,
            // and remainingNotes ends at 3.
            if ((mode == 3 || mode == 1) && i % 2 == 1) {
                --noteIdx;
                --this.remainingNotes;
            }
        }

        ResourceLoader.log( "Song Data Init End , process " + index + " (bytes) " );
        final int initialSpeed = this.scrollUnit * this.speedLevel;
        this.beatsPassed = 0;
        MainCanvas.currentMusic.player.getDuration();
        // Player.getMediaTime returns microseconds, so this value and nowMs are in milliseconds.
        this.songStartMs = MainCanvas.currentMusic.player.getMediaTime() / 1000L;
        this.clockBaseMs = this.songStartMs + 1L;
        // One beat in ms: 120 bpm gives 500.
        this.beatMs = 60000 / bpm;
        this.scrollSpeed = initialSpeed;
        this.hitWindow = 200;
        this.noteDone = new boolean[this.noteCount];
        for (int i = 0; i < this.noteCount; ++i) {
            this.noteDone[i] = false;
        }
        this.windowStart = 0;
        // At most 32 notes are positioned and judged per frame.
        this.windowSize = 32;
        this.windowDrawX = new int[this.windowSize];
        this.windowDrawY = new int[this.windowSize];
        this.windowNoteKind = new int[this.windowSize];
        this.windowVisible = new boolean[this.windowSize];
        for (int i = 0; i < 5; ++i) {
            // laneX gives 5, 19, 33, 47 and 61, matching lanePositions, and laneY 161 is where a
            // note sits at its exact time.
            this.laneX[i] = 5 + 14 * i;
            this.laneY[i] = 161;
            // Starting at 10, which is at least judgeFrames.length, keeps every lane flash hidden
            // until a hit resets it to 0.
            this.laneFlash[i] = 10;
        }
    }

    // Process note hits and updates
    private void processNotes() {
        // Both press checks read the same key state. laneHitFlag feeds judging this frame, while
        // laneHitPending and laneDirty hand the press or release to drawKeys.
        for (int i = 0; i < 5; ++i) {
            this.laneHitFlag[i] = false;
            if (MainCanvas.isPressed(this.laneMasks[i])) {
                this.laneHitFlag[i] = true;
            }
            if (MainCanvas.isPressed(this.laneMasks[i])) {
                this.laneHitPending[i] = true;
                this.laneDirty[i] = false;
            }
            if (MainCanvas.wasReleased(this.laneMasks[i])) {
                this.laneHitPending[i] = false;
                this.laneDirty[i] = true;
            }
        }

        final long sysTimeMs = System.currentTimeMillis();
        this.nowWallMs = sysTimeMs;
        if (MainCanvas.currentMusic.isPlaying()) {
            // Song clock. The else branch runs once, because clockBaseMs starts at songStartMs +
            // 1; it pins nowMs to the start and records the wall time. From then on nowMs is start
            // plus wall time since that sync, because lastWallMs is not updated here. Sync at wall
            // 5000 and now 6500 gives start + 1500.
            if (this.songStartMs == this.clockBaseMs) {
                if (sysTimeMs == this.lastWallMs) {
                    this.nowMs = this.clockBaseMs + GameMIDlet.frameDelay;
                } else {
                    this.nowMs = this.clockBaseMs + sysTimeMs - this.lastWallMs;
                }
            } else {
                this.nowMs = this.songStartMs;
                this.clockBaseMs = this.songStartMs;
                this.lastWallMs = sysTimeMs;
            }
            // Beat n fires once nowMs passes n * beatMs, and only one beat is counted per frame,
            // so after a stall beatsPassed catches up over several frames.
            if (this.nowMs > this.beatsPassed * this.beatMs) {
            	++this.beatsPassed;
                // elapsedSeconds is refreshed only on beats, so the time display moves in beat
                // steps.
                this.elapsedSeconds = (int)(this.nowMs / 1000L);
                this.timeDirty = true;
                
                ++this.beatIndex;
                this.beatDirty = true;

                for (int i = meterLevels.length - 1; i >= 0; --i) {
                    this.meterLevels[i] = Math.abs( this.random.nextInt() % 100 ) ;
                }
                this.meterDirty = true;
                this.danceFrame++;
                this.danceDirty = true;
            }
        }
        // Between beats each meter falls by 4 per frame while above 5, so a level of 6 ends at 2.
        boolean meterChanged = false;
        for (int i = meterLevels.length - 1; i >= 0; --i) {            
            if (meterLevels[i] - 5 > 0) {
                this.meterLevels[i] -= 4;
                meterChanged = true;
            }
        }        
        if (meterChanged) {
            this.meterDirty = true;
        }
        
        this.tickCounter++;
        this.pulseDirty = true;
        
        int destroyedNotes = 0;
        // Process each note in the window
        for (int i = this.windowStart; i < this.windowStart + this.windowSize; ++i) {
            if (!this.noteDone[i]) {
                if (this.noteLanes[i] == 1 || this.noteLanes[i] == 3) {
                    this.windowNoteKind[i - this.windowStart] = 1;
                } else {
                    this.windowNoteKind[i - this.windowStart] = 0;
                }
                this.windowDrawX[i - this.windowStart] = this.laneX[ this.noteLanes[i] ];
                // A note rises toward laneY as its time nears. A note 1000 ms ahead at scrollSpeed
                // 80 gets y 161 - 80 = 81, and a late note draws below laneY.
                this.windowDrawY[i - this.windowStart] = this.laneY[ this.noteLanes[i] ] - (int) ((this.noteTimes[i] - this.nowMs) * this.scrollSpeed / 1000L);
                if (this.windowDrawY[i - this.windowStart] >= 0 && this.windowDrawY[i - this.windowStart] <= this.areaHeight) {
                    this.windowVisible[i - this.windowStart] = true;
                } else {
                    this.windowVisible[i - this.windowStart] = false;
                }
                // Clearing the flag on the first match means a press judges at most one note per
                // lane per frame, and earlier window notes are checked first.
                if (Math.abs(this.nowMs - this.noteTimes[i]) < this.hitWindow && this.laneHitFlag[this.noteLanes[i]]) {
                    this.laneHitFlag[this.noteLanes[i]] = false;
                    this.noteDone[i] = true;
                    this.laneFlash[ this.noteLanes[i] ] = 0;
                    this.windowVisible[i - this.windowStart] = false;
                    ++this.judgedNotes;
                    this.judgeTimer = 0;
                    // A hit within 50 ms (hitWindow >> 2) is a perfect worth 10 * (streak + 1);
                    // anything else is a good worth 5 * (streak + 1). With streak 3 these add 40
                    // and 20.
                    if (Math.abs(this.nowMs - this.noteTimes[i]) < this.hitWindow >> 2) {
                        this.lastJudge = 0;
                        this.lastLane = this.noteLanes[i];
                        if (score + 20 * streak < 99999999) {
                            score += 10 * (streak + 1);
                        }
                        ++this.perfectCount;
                    } else {
                        this.lastJudge = 1;
                        this.lastLane = this.noteLanes[i];
                        if (score + 10 * streak < 99999999) {
                            score += 5 * (streak + 1);
                        }
                        ++this.goodCount;
                    }
                    this.scoreDirty = true;
                    
                    if (this.accuracy < 100) {
                        ++this.accuracy;
                    }
                    this.accuracyDirty = true;
                    
                    ++streak;
                }
                // A note more than hitWindow ms late is a miss. Accuracy drops by 2 while above 5
                // and is set to 0 otherwise, so 6 goes to 4 and then to 0.
                if (this.nowMs - this.noteTimes[i] > this.hitWindow) {
                    this.noteDone[i] = true;
                    this.windowVisible[i - this.windowStart] = false;
                    ++this.judgedNotes;
                    if (this.accuracy - 5 > 0) {
                        this.accuracy -= 2;
                    } else {
                        this.accuracy = 0;
                    }
                    this.accuracyDirty = true;
                    this.judgeTimer = 0;
                    this.lastJudge = 2;
                    this.lastLane = this.noteLanes[i];
                    streak = 0;
                    ++missCount;
                }
            } else {
                // Judged notes stay in the window until the start moves past them, but they are
                // never drawn.
                this.windowVisible[i - this.windowStart] = false;
            }
        }
        // Update window start position. It moves past the leading judged notes only, so a note
        // hit before a pending earlier one waits until that one is judged too.
        while (destroyedNotes < this.windowSize && this.noteDone[this.windowStart + destroyedNotes]) {
            ++destroyedNotes;
        }
        // If moving the whole window would push its end past noteCount, the size shrinks by the
        // same count instead. windowStart + windowSize then stays where it was and never exceeds
        // noteCount.
        if (this.windowStart + destroyedNotes <= noteCount - windowSize) {
            this.windowStart += destroyedNotes;
        } else {
            this.windowSize -= destroyedNotes;
            this.windowStart += destroyedNotes;
        }
        // Update best streak
        if (RhythmGameScreen.bestStreak < this.streak) {
            RhythmGameScreen.bestStreak = this.streak;
        }
    }

    // Draw notes on screen
    private void drawNotes(final Graphics g) {
        // Draw note sprites
        for (int noteIdx = this.windowSize - 1; noteIdx >= 0; --noteIdx) {
            // Slots are walked from last to first, so earlier notes draw over later ones. Kind 0
            // uses the note animation and kind 1, for lanes 1 and 3, the hold animation; both have
            // 12 frames stepped by frameCount.
            if (this.windowVisible[noteIdx]) {
                keySprites.drawTile(
                    g,                 
                    (this.windowNoteKind[noteIdx] == 0 ? 
                        this.noteFrames[MainCanvas.frameCount % this.noteFrames.length] : 
                        this.holdFrames[MainCanvas.frameCount % this.holdFrames.length]),
                    this.keyBgX + this.windowDrawX[noteIdx] , 
                    this.keyBgY + this.windowDrawY[noteIdx] );
            }
        }

        // Update and draw lane flash effects
        for (int i = 4; i >= 0; --i) {
            // The increment comes before the draw, so after a hit sets laneFlash to 0, the next
            // five draws show judgeFrames[1] to [5] centred on the lane's hit point.
            ++this.laneFlash[i];
            if (this.laneFlash[i] < this.judgeFrames.length) {
                keySprites.drawTile(g, this.judgeFrames[ this.laneFlash[i] ], 
                    this.keyBgX + this.laneX[i] + 5 - (keySprites.tileWidth(  this.judgeFrames[ this.laneFlash[i] ] ) >> 1 ),
                    this.keyBgY + this.laneY[i] + 1 - (keySprites.tileHeight( this.judgeFrames[ this.laneFlash[i] ] ) >> 1 ) );
            }
        }

        // Draw judgement text
        if (this.judgeTimer < this.judgeFrames.length) {
            // After a judgement, judgeTimer counts 1 to 6 and lifts tile 37 + lastJudge by one
            // pixel per frame. It then stops at 6 and the text disappears.
            ++this.judgeTimer;
            keySprites.drawTile(g, 37 + this.lastJudge, this.originX + 4 + this.lastLane * 13, this.originY + 128 - this.judgeTimer);
        }

        // The streak label follows the same rise, and once judgeTimer stops at 6 it rests at
        // originY + 58.
        if (streak > 1) {
            // Draw streak count
            keySprites.drawTile(g, 40, this.originX + 10, this.originY + 64 - this.judgeTimer);
            TextRenderer.drawDigits(g, "" + streak, this.originX + 10 + keySprites.tileWidth(40) + 2, this.originY + 64 - this.judgeTimer);
        }
    }

    // Read song data from resource file
    private static byte[] readSongData(final String filePath) {
        // The resource starts with its own 4-byte little-endian length, followed by exactly that
        // many bytes of chart. Because the path is absolute, the lookup on String's class starts
        // at the classpath root.
        byte[] data = null;
        final InputStream inputStream = filePath.getClass().getResourceAsStream(filePath);
        final DataInputStream istream = new DataInputStream(inputStream);
        try {
            data = new byte[4];
            istream.readFully(data);
            int length = (data[0] << 0 & 0xFF ) | 
                    (data[1] << 8 & 0xFF00 ) | 
                    (data[2] << 16 & 0xFF0000 ) | 
                    (data[3] << 24 & 0xFF000000);
            data = new byte[length];
            istream.readFully(data);
        } catch (IOException e) {
            // On a read failure the trace is printed and data is returned as it stands: either the
            // 4-byte header or a body array that may be only partly filled.
            e.printStackTrace();
        } finally {
            try {
                istream.close();
            } catch (IOException ignore) {
            }
        }
        return data;
    }

    // Load all sprite resources for the game
    public static void loadSprites() {

        // Tile numbers follow the order in which tiles are added, so the index notes on these
        // calls must stay in step with the frame arrays in the constructor and drawHud. The three
        // pak files supply tiles from 31 up.
        keySprites = new TileSet(ResourceLoader.loadImage("/KeySpr.png"), 80);
        keySprites.addTileGrid(0, 0, 39, 161, 13, 161); // 0~2: lane backgrounds
        keySprites.addTileGrid(39, 0, 12, 84, 12, 21); // 3~6: keys
        keySprites.addTileGrid(51, 0, 13, 36, 13, 3); // 7~18: notes
        keySprites.addTileGrid(64, 0, 13, 36, 13, 3); // 19~30: hold notes
        keySprites.loadTiles("/particle.pak");
        keySprites.loadTiles("/MainText.pak");
        keySprites.loadTiles("/KeyText.pak");
        keySprites.release();

        infoSprites = new TileSet(ResourceLoader.loadImage("/InfoSpr.png"), 32); 
        infoSprites.addTileGrid(0, 0, 50, 8, 5, 8);  // 0~9: score digits
        infoSprites.addTileGrid(0, 8, 30, 6, 3, 6);  // 10~19: time digits
        infoSprites.addTileGrid(0, 33, 56, 15, 14, 15); // 20~23: beat icons
        infoSprites.addTile(0,14, 65, 6);  // 24: accuracy bar
        infoSprites.addTile(0,20, 35, 13); // 25: volume bar
        infoSprites.addTile(35, 20, 6, 8); // 26: volume bar overlay
        infoSprites.addTile(41, 20, 3, 13); // 27: level meter
        infoSprites.addTile(44, 20, 9, 9); // 28: icon
        
        infoSprites.addTile(0, 48, 27, 6); // 29: speed bar
        infoSprites.release();
        
        // Each pak entry becomes one tile: sourceImage is swapped for the entry's image before
        // addSourceTile. Capacity equals the entry count, which drawHud uses to wrap danceFrame.
        final String[] entryNames = ResourceLoader.listEntries("/dancer.pak");
        dancerSprites = new TileSet(null, entryNames.length);
        for (int i = 0; i < entryNames.length; ++i) {
        	dancerSprites.sourceImage = ResourceLoader.loadEntry("/dancer.pak", entryNames[i]);
        	dancerSprites.addSourceTile();
        }
    }

    // Song selection and song tables
    public static int songIndex = 5;
    /**
     * songIndex picks a base name from this list, and loadSong opens /song/<name>.mid and
     * /song/<name>.djz, so the default 5 loads walz.
     */
    public static String songNames[] = new String[] {
    	"Btv1", "Btv2", "MJ", "wlk", "V3", "walz", "flw"};

    public static String[] songBpms = new String[] {
            "146", "100", "82", "120","74", "105","137", "97","200", "88","216","186"};
    public static String[] songDivisions = new String[] {
            "8", "6", "2", "1", "4", "3", "9", "4","5", "3", "2", "4" };
    /**
     * Frames to wait after the music stops before the screen leaves; update reads and decrements
     * it.
     */
    public int quitDelay = 20;
}
