/*
 * Wraps one MMAPI Player built from a MIDlet resource. When no player exists, every method quietly
 * does nothing, whether because the build failed or because the no-argument constructor was used.
 * Callers prefetch and start it, adjust its volume, pause it while hidden and release it when
 * leaving the scene.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏音乐播放器，包装一个 MMAPI Player。没有 Player 时（MainCanvas.overlayMusic）所有方法都不做任何事。
 */
public final class GameScene
{
	public Player	player	= null;

	public GameScene( )
	{
	}

	/**
	 * @param resource
	 *            MIDlet 资源路径
	 * @param contentType
	 *            例如 "audio/midi"
	 * @param loopCount
	 *            播放次数
	 */
	public GameScene( String resource, String contentType, int loopCount )
	{
		try
		{
			// Any exception is only logged; if createPlayer fails, player stays null.
			player = Manager.createPlayer( GameScene.class.getResourceAsStream( resource ), contentType );
			player.setLoopCount( loopCount );
		}
		catch( Exception e )
		{
			ResourceLoader.log( "Player not created: " + resource + " " + e );
		}
	}

	public final void prefetch( )
	{
		try
		{
			if( player != null )
			{
				player.prefetch( );
			}
		}
		catch( MediaException e )
		{
			ResourceLoader.log( e.toString( ) );
		}
	}

	public final void start( )
	{
		try
		{
			if( player != null )
			{
				player.start( );
			}
		}
		catch( MediaException e )
		{
			ResourceLoader.log( e.toString( ) );
		}
	}

	/**
	 * 已开始播放且还没有播放到结尾
	 */
	public final boolean isPlaying( )
	{
		// A player that reaches the end of its media leaves STARTED, so this turns false when the
		// music ends as well as after pause.
		return player != null && player.getState( ) == Player.STARTED;
	}

	/**
	 * @param volume
	 *            0..100
	 */
	public final void setVolume( int volume )
	{
		if( player != null )
		{
			// A player without a volume control returns null here, and the level is then ignored.
			final VolumeControl control = (VolumeControl)player.getControl( "VolumeControl" );
			if( control != null )
			{
				control.setLevel( volume );
			}
		}
	}

	/**
	 * 画面被隐藏时停止音乐
	 */
	public final void pause( )
	{
		try
		{
			if( player != null )
			{
				player.stop( );
			}
		}
		catch( MediaException e )
		{
			ResourceLoader.log( e.toString( ) );
		}
	}

	/**
	 * 离开游戏场景时关闭 Player
	 */
	public final void release( )
	{
		if( player != null )
		{
			player.close( );
		}
	}
}
