/*
 * Keeps a fixed-capacity array of tile images and draws a tile by index, either plainly or through
 * a DirectGraphics transform. Tiles are filled in order from a source image: the whole image,
 * rectangles cut from it, or each entry of a pak file in turn. Each add fills the next slot. The
 * add that fills the last slot releases the source image and returns false, and later adds store
 * nothing.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet
{

	public Image		sourceImage;
	private Image		tiles[];
	/**
	 * Slots filled so far; tiles 0 to loadedCount - 1 are set.
	 */
	private int			loadedCount;
	public int			capacity;

	/**
	 * DirectGraphics 翻转/旋转参数表
	 */
	public static final short[] transforms;

	/**
	 * drawTransformedTile looks these up by its transform argument, which must be 0 to 7.
	 */
	static 
	{
		transforms = new short[8];
		transforms[0] = 0;
		transforms[1] = 16384;
		transforms[2] = 8192;
		transforms[3] = 24576;
		transforms[4] = 16474;
		transforms[5] = 270;
		transforms[6] = 90;
		transforms[7] = 8282;
	}
	
	public TileSet( Image image, int imageCount )
	{
		// An imageCount of 0 or less leaves tiles null, so every add stores nothing, releases the
		// source and returns false.
		init( imageCount );
		sourceImage = image;
	}

	/**
	 * 释放源图片
	 */
	public final void release( )
	{
		sourceImage = null;
		ResourceLoader.log( toString( ) + "TileImage is Killed !" );
		System.gc( );
		try
		{
			Thread.sleep( 1 );
		}
		catch( Exception ignore )
		{
		}
	}

	public final int tileWidth( int index )
	{
		return tiles[index].getWidth( );
	}

	public final int tileHeight( int index )
	{
		return tiles[index].getHeight( );
	}

	/**
	 * @param imageCount
	 *            图块容量
	 */
	private void init( int imageCount )
	{
		reset( );

		if( imageCount > 0 )
		{
			capacity = imageCount;
			tiles = new Image[capacity];
		}
	}

	private void reset( )
	{
		loadedCount = 0;
		capacity = 0;
		tiles = null;
	}

	public final boolean addSourceTile( )
	{
		if( loadedCount < capacity )
		{
			tiles[loadedCount] = sourceImage;
			++loadedCount;
		}

		if( loadedCount >= capacity )
		{
			release( );
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * 从源图片截取一个图块
	 * 
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @return 还能继续添加图块时为true
	 */
	public final boolean addTile( int left, int top, int width, int height )
	{
		if( loadedCount < capacity )
		{
			// A non-positive size still fills the slot with a 1x1 image, so later tile indices
			// stay in step.
			if( width <= 0 || height <= 0 )
			{
				tiles[loadedCount] = DirectUtils.createImage( 1, 1, 0 );
				tiles[loadedCount].getGraphics( ).drawImage( sourceImage, 1, 1, Graphics.LEFT | Graphics.TOP );
			}
			else
			{
				tiles[loadedCount] = DirectUtils.createImage( width, height, 0 );
				// Drawing the source at (-left, -top) into a width x height image copies just that
				// rectangle.
				tiles[loadedCount].getGraphics( ).drawImage( sourceImage, -left, -top, Graphics.LEFT | Graphics.TOP );
			}

			++loadedCount;
		}

		if( loadedCount >= capacity )
		{
			release( );
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * 将源图片的一块区域按固定大小切分为图块
	 * 
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param tileWidth
	 * @param tileHeight
	 */
	public final void addTileGrid( int left, int top, int width, int height, int tileWidth, int tileHeight )
	{
		if( loadedCount < capacity )
		{
			// Integer division drops partial tiles: a 50-pixel width with 16-pixel tiles gives 3
			// columns; rows go top to bottom, each left to right.
			for( int y = 0; y < ( height / tileHeight ); y++ )
			{
				for( int x = 0; x < ( width / tileWidth ); x++ )
				{
					if( !addTile( left + x * tileWidth, top + y * tileHeight, tileWidth, tileHeight ) )
					{
						return;
					}
				}
			}
		}
	}

	public final void loadTiles( String pakFile )
	{
		if( loadedCount < capacity )
		{
			final String[] entryNames = ResourceLoader.listEntries( pakFile );
			for( int i = 0; i < entryNames.length; i++ )
			{
				// Each entry in turn becomes the source image and is stored whole; entries past
				// capacity are never loaded.
				sourceImage = ResourceLoader.loadEntry( pakFile, entryNames[i] );
				if( !addSourceTile( ) )
				{
					return;
				}
			}
		}
	}

	public final void drawTile( Graphics g, final int tileIndex, final int x, final int y )
	{
		g.drawImage( tiles[tileIndex], x, y, Graphics.LEFT | Graphics.TOP );
	}

	public final void drawTransformedTile( Graphics g, final int tileIndex, final int x, final int y, final int transform )
	{
		final DirectGraphics dg = DirectUtils.getDirectGraphics( g );
		dg.drawImage( tiles[tileIndex], x, y, Graphics.LEFT | Graphics.TOP, transforms[transform] );
	}
}
