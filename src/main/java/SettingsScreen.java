/*
 * Edits three settings, volume, key mode and difficulty, shown as label and value rows with a
 * swinging pair of markers around the selected value. Volume changes by one each frame while left
 * or right is held. Key mode and difficulty are two independent bits packed into
 * RhythmGameScreen.mode, and each flips once per press. Confirm writes the save through
 * MainMenuScreen.saveSettings and returns to the main menu; cancel returns without writing.
 */
import javax.microedition.lcdui.Graphics;

public final class SettingsScreen implements Scene
{
	public int		originX;
	public int		originY;
	public int		width;
	public int		height;
	/**
	 * Row index 0 to 2, wrapping at both ends.
	 */
	public int		selected;

	public String	labels[]	=
								{
										"音量：", "模式：", "难度："
								};

	/**
	 * Placeholders only; draw rewrites every entry before drawing it.
	 */
	public String	values[]	=
								{
										String.valueOf( MainMenuScreen.volume ),
										String.valueOf( RhythmGameScreen.mode ),
										String.valueOf( RhythmGameScreen.mode )
								};

	public SettingsScreen( )
	{
		originX = MainCanvas.originX;
		originY = MainCanvas.originY;
		width = 176;
		height = 208;
		selected = 0;

		GameMIDlet.frameDelay = 10;
		MainCanvas.inputEnabled = true;
		MainCanvas.tickEnabled = true;
		MainCanvas.drawEnabled = true;
		MainCanvas.frameCount = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#update()
	 */
	public final void update( )
	{
		// A combined mask, so either key confirms; the request is queued first and the save is
		// written in the same frame, before the scene switches.
		if( MainCanvas.isPressed( MainCanvas.KEY_SOFT_LEFT | MainCanvas.KEY_FIRE ) )
		{
			MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_MAIN_MENU, "读取中..." );
			MainMenuScreen.saveSettings( );
		}

		// Cancel leaves the save record unwritten.
		if( MainCanvas.isPressed( MainCanvas.KEY_SOFT_RIGHT ) )
		{
			MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_MAIN_MENU, "读取中..." );
		}

		if( MainCanvas.isPressed( MainCanvas.KEY_DOWN ) )
		{
			selected++;
			selected %= labels.length;
		}

		if( MainCanvas.isPressed( MainCanvas.KEY_UP ) )
		{
			selected--;
			if( selected < 0 )
			{
				selected = labels.length - 1;
			}
		}

		switch( selected )
		{
		case 0:
			// isHeld rather than isPressed, so volume steps by one every frame the key is down,
			// clamped to 0 to 100.
			if( MainCanvas.isHeld( MainCanvas.KEY_LEFT ) )
			{
				if( MainMenuScreen.volume > 0 )
				{
					MainMenuScreen.volume--;
				}
			}
			if( MainCanvas.isHeld( MainCanvas.KEY_RIGHT ) )
			{
				if( MainMenuScreen.volume < 100 )
				{
					MainMenuScreen.volume++;
				}
			}
			break;

		case 1:
			// Flips the key-mode bit and keeps difficulty: 3 and 1 swap, and 2 and 0 swap.
			if( MainCanvas.isPressed( MainCanvas.KEY_LEFT | MainCanvas.KEY_RIGHT ) )
			{
				if( RhythmGameScreen.mode == 3 )
				{
					RhythmGameScreen.mode = 1;
				}

				else if( RhythmGameScreen.mode == 1 )
				{
					RhythmGameScreen.mode = 3;
				}

				else if( RhythmGameScreen.mode == 2 )
				{
					RhythmGameScreen.mode = 0;
				}

				else if( RhythmGameScreen.mode == 0 )
				{
					RhythmGameScreen.mode = 2;
				}

			}
			break;

		case 2:
			// Flips the difficulty bit and keeps key mode: 3 and 2 swap, and 1 and 0 swap.
			if( MainCanvas.isPressed( MainCanvas.KEY_LEFT | MainCanvas.KEY_RIGHT ) )
			{
				if( RhythmGameScreen.mode == 3 )
				{
					RhythmGameScreen.mode = 2;
				}

				else if( RhythmGameScreen.mode == 2 )
				{
					RhythmGameScreen.mode = 3;
				}

				else if( RhythmGameScreen.mode == 1 )
				{
					RhythmGameScreen.mode = 0;
				}

				else if( RhythmGameScreen.mode == 0 )
				{
					RhythmGameScreen.mode = 1;
				}

			}
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#draw(javax.microedition.lcdui.Graphics)
	 */
	public final void draw( Graphics g )
	{
		MainCanvas.fillScreen( 0xFF0000FF );

		for( int i = 0; i < labels.length; i++ )
		{
			TextRenderer.drawText( MainCanvas.graphics, labels[i], originX + 8, originY + 8 + i * ( TextRenderer.fontHeight + 2 ), 0xFF00FF00, 0xFF000000, 0x3DE10 );

			//更新设置
			switch( i )
			{
			case 0:
				values[i] = String.valueOf( MainMenuScreen.volume );
				break;

			case 1:
				// Modes 3 and 2 share one key-mode label, and 1 and 0 share the other.
				values[i] = ( RhythmGameScreen.mode == 3 || RhythmGameScreen.mode == 2 ) ? "三键模式" : "五键模式";
				break;

			case 2:
				// Modes 3 and 1 share one difficulty label, and 2 and 0 share the other.
				values[i] = ( RhythmGameScreen.mode == 3 || RhythmGameScreen.mode == 1 ) ? "简单" : "专家";
				break;
			}
			TextRenderer.drawText( MainCanvas.graphics, values[i], originX + 32 + TextRenderer.stringWidth( labels[i] ), originY + 8 + i * ( TextRenderer.fontHeight + 2 ), 0xFF00FF00,
					0xFF000000, 0x3DE10 );
		}

		// The two markers sit either side of the selected value and move in opposite directions as
		// frameCount advances.
		TextRenderer.drawText( MainCanvas.graphics, "<", originX + 24 + ( TextRenderer.stringWidth( labels[selected] ) ) - ( SineTable.sine( MainCanvas.frameCount * 11 ) / 64 ), originY
				+ 8 + selected * ( TextRenderer.fontHeight + 2 ), 0xFF00FF00, 0xFF000000, 0x3DE10 );
		TextRenderer.drawText( MainCanvas.graphics, ">", originX + 24 + TextRenderer.stringWidth( labels[selected] + values[selected] )
				+ 10 + ( SineTable.sine( MainCanvas.frameCount * 11 ) / 64 ), originY + 8 + selected * ( TextRenderer.fontHeight + 2 ), 0xFF00FF00, 0xFF000000, 0x3DE10 );
		// Footer labels sit in the bottom corners, fontHeight above the bottom edge.
		TextRenderer.drawText( MainCanvas.graphics, "确定", originX, originY + height - TextRenderer.fontHeight, 0xFFFFFFFF, 0xFF000000, 0x3DE10 );
		TextRenderer.drawText( MainCanvas.graphics, "取消", originX + width - TextRenderer.stringWidth( "取消" ), originY + height - TextRenderer.fontHeight, 0xFFFFFFFF, 0xFF000000,
				0x3DE10 );
	}
}
