/*
 * Runs the main menu: a six-entry list moved with up and down. The left soft key or fire starts a
 * short blinking countdown, after which the chosen scene is requested or the exit flag is set. It
 * also owns the 128-byte save record: the constructor reads it into the shared volume, speed, lane
 * order and mode, and saveSettings writes them back. loadAssets must have filled both TileSets
 * before draw runs.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen implements Scene
{
	/**
	 * Layout: byte 0 volume, byte 1 speed, bytes 10 to 14 RhythmGameScreen.laneOrder, byte 21
	 * RhythmGameScreen.mode.
	 */
	public static byte[]	saveData;

	public static int		volume		= 100;
	public static int		speed		= 100;

	/**
	 * Static, so the cursor position survives leaving and re-entering the menu.
	 */
	public static int		selected	= 0;

	public int				originX		= MainCanvas.originX;
	public int				originY		= MainCanvas.originY;

	public int				menuWidth	= MainCanvas.gameWidth;

	public static TileSet	mainMenuTiles;
	public static TileSet	menuTextTiles;

	public boolean			exiting		= false;

	public int				exitCountdown;

	public int				animTick;

	public MainMenuScreen( )
	{
		animTick = 0;
		exiting = false;
		exitCountdown = 0;

		// 声明此场景
		GameMIDlet.frameDelay = 33;
		MainCanvas.inputEnabled = true;
		MainCanvas.tickEnabled = true;
		MainCanvas.drawEnabled = true;
		MainCanvas.frameCount = 0;

		loadSave( );
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#update()
	 */
	public final void update( )
	{
		if( !this.exiting )
		{
			if( MainCanvas.isPressed( MainCanvas.KEY_SOFT_LEFT ) || MainCanvas.isPressed( MainCanvas.KEY_FIRE ) )
			{
				// Starts the exit countdown; up, down and confirm are then ignored until the
				// target scene is requested.
				this.exitCountdown = 11;
				this.exiting = true;
			}

			if( MainCanvas.isPressed( MainCanvas.KEY_UP ) )
			{
				if( ( selected - 1 ) >= 0 )
				{
					selected--;
				}
				else
				{
					selected = 5;
				}
			}

			if( MainCanvas.isPressed( MainCanvas.KEY_DOWN ) )
			{
				if( ( selected + 1 ) <= 5 )
				{
					selected++;
				}
				else
				{
					selected = 0;
				}
			}
		}
		else
		{
			animTick += 4;

			// Post-decrement: the switch runs when the value was 0, which is the twelfth update
			// after the press, and leaves exitCountdown at -1.
			if( this.exitCountdown-- < 1 )
			{
				switch( selected )
				{
				case 0:
					MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_LEVEL_PICK, "读取中..." );
					break;
				case 1:
					MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_KEY_CONFIG, "读取中..." );
					break;
				case 2:
					MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_SETTINGS, "读取中..." );
					break;
				case 3:
					MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_HELP, "读取中..." );
					break;
				case 4:
					MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_CREDITS, "读取中..." );
					break;
				case 5:
					GameMIDlet.exitRequested = true;
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#draw(javax.microedition.lcdui.Graphics)
	 */
	public final void draw( final Graphics g )
	{
		// 绘制背景
		mainMenuTiles.drawTile( g, 0, originX, originY );

		// 绘制LOGO
		int left = 0;
		int show = 0;
		// Logo tiles 1 to 4 are laid left to right, 1 pixel apart, each bobbing on the sine table
		// with its phase shifted by i * 4 frames.
		for( int i = 1; i <= 4; i++ )
		{
			int top = 20 + SineTable.sine( ( MainCanvas.frameCount + ( i * 4 ) ) * 22 ) / 34;
			mainMenuTiles.drawTile( g, i, originX + left, originY + top );
			left += mainMenuTiles.tileWidth( i ) + 1;
		}

		// Menu text tiles 2 to 7 stand for selection values 0 to 5; each row's y grows by
		// tileHeight + 4 per tile index.
		for( int i = 2; i <= 7; i++ )
		{
			if( ( selected != ( i - 2 ) ) )
			{
				menuTextTiles.drawTile( g, i, originX + ( menuWidth - menuTextTiles.tileWidth( i ) ) / 2, originY + 64 + i * ( menuTextTiles.tileHeight( i ) + 4 ) );
			}

			// The selected entry is drawn only on even countdown values, so it blinks while
			// exiting and shows steadily otherwise, when the countdown is 0.
			if( ( exitCountdown % 2 ) == 0 )
			{
				menuTextTiles.drawTile( g, i, originX + ( menuWidth - menuTextTiles.tileWidth( i ) ) / 2, originY + 64 + i * ( menuTextTiles.tileHeight( i ) + 4 ) );
			}

			// Tiles 0 and 1 are drawn 16 pixels left and right of the selected entry and swing in
			// opposite directions as frameCount advances.
			if( selected == ( i - 2 ) )
			{
				menuTextTiles.drawTile( 
										g,
										0,
										originX + ( ( menuWidth - menuTextTiles.tileWidth( i ) ) / 2 - 16 - ( SineTable.sine( MainCanvas.frameCount * 10 ) / 34 ) ),
										originY + 64 + i * ( menuTextTiles.tileHeight( i ) + 4 ) );
				menuTextTiles.drawTile( 
										g,
										1,
										originX + ( ( menuWidth - menuTextTiles.tileWidth( i ) ) / 2 + menuTextTiles.tileWidth( i ) + 16 - 9 + ( SineTable.sine( MainCanvas.frameCount * 10 ) / 34 ) ),
										originY + 64 + i * ( menuTextTiles.tileHeight( i ) + 4 ) );
			}
		}
	}

	/**
	 * 读取存档，没有有效存档时写入默认值
	 */
	private static void loadSave( )
	{
		saveData = ResourceLoader.readSave( );
		// A missing record, or one of any other length, is replaced by defaults and written back
		// at once.
		if( ( saveData == null ) || ( saveData.length != 128 ) )
		{
			System.out.println( "RMS Data Init " );

			// no data
			saveData = new byte[128];
			for( int i = 0; i < saveData.length; i++ )
			{
				saveData[i] = 0;
			}

			saveData[0] = 100;
			saveData[1] = 100;

			saveData[10] = 4;
			saveData[11] = 1;
			saveData[12] = 5;
			saveData[13] = 3;
			saveData[14] = 6;
			saveData[21] = 3;

			ResourceLoader.writeSave( saveData );
		}
		volume = saveData[0];
		speed = saveData[1];
		
		for (int i=0;i<5;i++)
		{
			// Stored lane entries outside 0 to 9 are skipped, and that lane keeps its current
			// laneOrder value.
			if (saveData[10+i]>=0&&saveData[10+i]<10)
				RhythmGameScreen.laneOrder[i] = saveData[10 + i];
		}
		RhythmGameScreen.mode = saveData[21];
		
		System.out.println( "Save Loaded " );
	}

	/**
	 * 保存当前设置
	 */
	public static void saveSettings( )
	{
		// Byte casts hold values only up to 127; SettingsScreen keeps volume within 0 to 100,
		// which fits.
		saveData[0] = (byte)volume;
		saveData[1] = (byte)speed;
		
		saveData[10] = (byte)RhythmGameScreen.laneOrder[0];
		saveData[11] = (byte)RhythmGameScreen.laneOrder[1];
		saveData[12] = (byte)RhythmGameScreen.laneOrder[2];
		saveData[13] = (byte)RhythmGameScreen.laneOrder[3];
		saveData[14] = (byte)RhythmGameScreen.laneOrder[4];
		
		saveData[21] = (byte)RhythmGameScreen.mode;
		
		ResourceLoader.writeSave( saveData );
	}

	/**
	 * 加载主菜单的必要图片
	 */
	public static void loadAssets( )
	{
		// Tile 0 is the background image itself; pak entries fill tiles 1 onward, which draw uses
		// for the logo.
		mainMenuTiles = new TileSet( ResourceLoader.loadImage( "/MainMenu.png" ), 32 );
		mainMenuTiles.addSourceTile( );
		mainMenuTiles.loadTiles( "/MenuMainText.pak" );
		mainMenuTiles.release( );

		// No source image: every tile comes from MenuText.pak, with entries in order.
		menuTextTiles = new TileSet( null, 32 );
		menuTextTiles.loadTiles( "/MenuText.pak" );
		menuTextTiles.release( );
		
		ResourceLoader.clearCache( );
	}
	

}
