/*
 * Shows one of three pages of fixed help text, each row centred on a filled background, with a
 * footer holding two soft-key labels and a page counter. The left soft key or fire moves to the
 * next page and wraps around. The right soft key asks MainCanvas for the main menu with a
 * transition message, and MainCanvas then replaces this scene.
 */
import javax.microedition.lcdui.Graphics;

public final class HelpScreen implements Scene
{

	public int					left;
	public int					top;
	public int					width;
	public int					height;
	/**
	 * Index into pages; update keeps it within 0 to pages.length - 1.
	 */
	public int					page;
	/**
	 * Each inner array is one page, one string per row; no wrapping is done, so a row wider than
	 * width starts left of left.
	 */
	public String				pages[][]	=
												{
														{
																"游戏中，出现下落　",
																"的音符落到红线处，",
																"按下相应的按钮即　",
																"可按照乐谱演奏音　",
																"乐。　　　　　　　"
														},

														{
																"数字键：　　　　　",
																"　对应相应的音符。",
																"左/右方向键：　　",
																"　调整音量。　　　",
																"上/下方向键：　　",
																"　调整速度。　　　"
														},

														{
																"演奏过程中不能暂停",
																"左软键／右软键：　",
																"　停止并返回　　　"
														}
												};

	public HelpScreen( )
	{
		left = MainCanvas.originX;
		top = MainCanvas.originY;
		width = 176;
		height = 208;
		page = 0;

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
		if( MainCanvas.isPressed( MainCanvas.KEY_SOFT_LEFT ) || MainCanvas.isPressed( MainCanvas.KEY_FIRE ) )
		{
			page++;
			// Wraps to the first page: on the last page 2 + 1 = 3, and 3 % 3 = 0.
			page = page % pages.length;
		}

		if( MainCanvas.isPressed( MainCanvas.KEY_SOFT_RIGHT ) )
		{
			MainCanvas.requestScreenWithMessage( MainCanvas.SCREEN_MAIN_MENU, "读取中..." );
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

		// Rows are centred across the 176-pixel area and stacked fontHeight + 2 apart, starting 8
		// pixels below top.
		for( int i = 0; i < pages[page].length; i++ )
		{
			TextRenderer.drawText( MainCanvas.graphics, pages[page][i], left + ( width - TextRenderer.stringWidth( pages[page][i] ) ) / 2, top + 8
					+ i * ( TextRenderer.fontHeight + 2 ), 0xFF00FF00, 0xFF000000, 0x3DE10 );
		}

		// Footer row sits fontHeight above the bottom edge: one label at the left edge, the
		// counter centred, the other label flush right; page is shown 1-based, so page 0 prints
		// 1/3.
		TextRenderer.drawText( MainCanvas.graphics, "翻页", left, top + height - TextRenderer.fontHeight, 0xFFFFFFFF, 0xFF000000, 0x3DE10 );
		TextRenderer.drawText( MainCanvas.graphics, "" + ( page + 1 ) + "/" + pages.length, left + ( width - TextRenderer.stringWidth( "" + ( page + 1 ) + "/"
				+ pages.length ) ) / 2, top + height - TextRenderer.fontHeight, 0xFF00FF00, 0xFF000000, 0x3DE10 );
		TextRenderer.drawText( MainCanvas.graphics, "返回", left + width - TextRenderer.stringWidth( "返回" ), top + height - TextRenderer.fontHeight, 0xFFFFFFFF,
				0xFF000000, 0x3DE10 );
	}

}
