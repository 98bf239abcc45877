/*
 * Loads images from the MIDlet's resources, unpacks .pak bundles of PNG data and keeps the single
 * save record in RMS. listEntries reads one whole pak into a static cache of parallel name and
 * data arrays, and loadEntry looks names up there. Only one pak is cached at a time, and asking
 * for another replaces it. readSave and writeSave each open the store, touch record 1 and close it
 * again.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 资源读取：图片、.pak 图片包和 RMS 存档。
 */
public final class ResourceLoader
{
	/**
	 * 存档所在的记录仓库，只保存一条记录
	 */
	private static final String	SAVE_STORE	= "save";

	/**
	 * listEntries 最近读取的图片包，loadEntry 从这里取数据
	 */
	private static String		cachedPak;
	/**
	 * Parallel to cachedData: entry i has name cachedNames[i] and PNG bytes cachedData[i].
	 */
	private static String[]		cachedNames;
	private static byte[][]		cachedData;

	public static void log( String message )
	{
		System.out.println( message );
	}

	public static Image loadImage( String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( IOException e )
		{
			log( "Image not loaded: " + path );
			return null;
		}
	}

	/**
	 * .pak 格式：int 条目数，然后每个条目为 UTF 名称、int 长度和该长度的 PNG 数据。
	 * 
	 * @return 按顺序排列的条目名称
	 */
	public static String[] listEntries( String pak )
	{
		// A null cache never equals a path, so the first call and any call after clearCache read
		// the pak.
		if( !pak.equals( cachedPak ) )
		{
			// Cleared first, so a read that fails part way leaves no earlier pak's data behind,
			// and an empty list is returned.
			clearCache( );
			try
			{
				final InputStream in = ResourceLoader.class.getResourceAsStream( pak );
				final DataInputStream data = new DataInputStream( in );
				final String[] names = new String[data.readInt( )];
				final byte[][] entries = new byte[names.length][];
				for( int i = 0; i < names.length; i++ )
				{
					names[i] = data.readUTF( );
					entries[i] = new byte[data.readInt( )];
					data.readFully( entries[i] );
				}
				data.close( );
				// The cache is filled only after every entry has been read.
				cachedNames = names;
				cachedData = entries;
				cachedPak = pak;
			}
			catch( IOException e )
			{
				log( "Pak not loaded: " + pak );
				return new String[0];
			}
		}
		return cachedNames;
	}

	public static Image loadEntry( String pak, String name )
	{
		final String[] names = listEntries( pak );
		for( int i = 0; i < names.length; i++ )
		{
			if( names[i].equals( name ) )
			{
				// cachedData lines up with the names just returned, so index i holds this entry's
				// PNG bytes.
				return Image.createImage( cachedData[i], 0, cachedData[i].length );
			}
		}
		log( "Pak entry not found: " + pak + "/" + name );
		return null;
	}

	public static void clearCache( )
	{
		cachedPak = null;
		cachedNames = null;
		cachedData = null;
	}

	/**
	 * @return 存档记录，还没有存档时为 null
	 */
	public static byte[] readSave( )
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore( SAVE_STORE, true );
			// RMS record ids start at 1, and only the first record is ever used.
			final byte[] data = ( store.getNumRecords( ) > 0 ) ? store.getRecord( 1 ) : null;
			store.closeRecordStore( );
			return data;
		}
		catch( RecordStoreException e )
		{
			log( "Save not read: " + e );
			return null;
		}
	}

	/**
	 * 写入存档：没有记录时添加，否则覆盖第一条记录
	 */
	public static void writeSave( byte[] data )
	{
		try
		{
			final RecordStore store = RecordStore.openRecordStore( SAVE_STORE, true );
			if( store.getNumRecords( ) > 0 )
			{
				store.setRecord( 1, data, 0, data.length );
			}
			else
			{
				store.addRecord( data, 0, data.length );
			}
			store.closeRecordStore( );
		}
		catch( RecordStoreException e )
		{
			log( "Save not written: " + e );
		}
	}
}
