/*
 * Starts the game once and drives it from one background thread that calls MainCanvas.flush, then
 * sleeps frameDelay ms, repeating until exitRequested is set.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 程序入口。创建唯一的 MainCanvas，并在独立线程中运行游戏循环：每帧 flush()，然后休眠 frameDelay 毫秒。
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
	/**
	 * 帧间隔（毫秒），每个场景设置自己的值
	 */
	public static int		frameDelay		= 40;

	/**
	 * 退出请求标记，主菜单最后一项设置它，游戏循环随即结束
	 */
	public static boolean	exitRequested	= false;

	private MainCanvas		canvas			= null;

	protected void startApp( )
	{
		// pauseApp 之后再次调用时不再创建第二个画布和循环
		if( canvas == null )
		{
			canvas = new MainCanvas( );
			new Thread( this ).start( );
		}
		Display.getDisplay( this ).setCurrent( canvas );
	}

	protected void pauseApp( )
	{
	}

	protected void destroyApp( boolean unconditional )
	{
	}

	public void run( )
	{
		while( !exitRequested )
		{
			canvas.flush( );
			try
			{
				Thread.sleep( frameDelay );
			}
			catch( InterruptedException ignore )
			{
			}
		}
		// Reached only after exitRequested is set, so the loop thread itself ends the MIDlet;
		// destroyApp does nothing.
		notifyDestroyed( );
	}
}
