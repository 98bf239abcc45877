/*
 * Runs the game's single canvas: it owns the current Scene, turns raw key events into per-frame
 * bit masks, switches scenes on request and draws block transition animations over them. Scenes
 * call requestScreen or requestScreenWithMessage, which blank input and start a covering
 * transition. flush then calls switchScreen, which waits for that transition to end, builds the
 * new scene and starts a revealing one, then forces a repaint. Each paint latches keys, runs the
 * scene's update and draw when their flags allow, and then overlays the transition. Every field is
 * static, so scenes read and set this state directly.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Scene
{
	/**
	 * 当前歌曲的音乐
	 */
	public static GameScene		currentMusic					= null;

	/**
	 * 叠加的音乐
	 */
	public static GameScene		overlayMusic					= null;

	/**
	 * 当前场景
	 */
	private static Scene		screen							= null;

	/**
	 * 场景切换请求标记，下一帧开始时切换场景。
	 */
	private static boolean		loadPending						= false;

	/**
	 * 下一个场景的编号
	 */
	private static int			nextScreenId					= 0;

	/**
	 * 当前画笔
	 */
	public static Graphics		graphics						= null;

	/**
	 * 键盘事件响应有效标记，如果设置为false，一切按键事件忽略不予应答
	 */
	public static boolean		inputEnabled					= true;

	/**
	 * 场景逻辑执行有效标记，设置为false，则场景不做任何逻辑执行。
	 */
	public static boolean		tickEnabled						= true;

	/**
	 * 场景绘制有效标记，设置为false，则场景不做任何绘制。
	 */
	public static boolean		drawEnabled						= true;

	/**
	 * 转场动画进行中标记
	 */
	public static boolean		transitioning					= false;

	/**
	 * 当前转场动画的类型编号
	 */
	public static int			transitionStep					= 0;

	/**
	 * 当前转场动画的进度
	 */
	public static int			transitionFrame					= 0;

	/**
	 * 当前转场动画需要显示的文本。
	 */
	public static String		transitionMessage[]				= null;

	/**
	 * 帧计数
	 */
	public static int			frameCount						= 0;

	/**
	 * 画面被隐藏标志
	 */
	public static boolean		wasHidden						= false;

	/**
	 * 暂停标志
	 */
	public static boolean		paused							= false;

	/*
	 * 绘图用的参数
	 */
	public static int			offsetX, offsetY, screenWidth, screenHeight, halfWidth, halfHeight, originX, originY, gameWidth, gameHeight;

	/**
	 * Fixes a 176x208 game area centred on the screen and clamped to the screen size, then queues
	 * the splash scene; screen is still null here, so that request starts no transition.
	 */
	public MainCanvas( )
	{
		// 确定游戏场景显示位置。按照游戏实际像素点确定，如果手机屏幕大于游戏实际像素点，场景居中显示
		MainCanvas.screenWidth = getWidth( );
		MainCanvas.screenHeight = getHeight( );

		MainCanvas.halfWidth = MainCanvas.screenWidth >> 1;
		MainCanvas.halfHeight = MainCanvas.screenHeight >> 1;

		MainCanvas.gameWidth = ( MainCanvas.screenWidth >= 176 ) ? 176 : MainCanvas.screenWidth;
		MainCanvas.gameHeight = ( MainCanvas.screenHeight >= 208 ) ? 208 : MainCanvas.screenHeight;
		// Example: on a 240x320 screen gameWidth is 176, so offsetX = (240 - 176) >> 1 = 32 and
		// offsetY = (320 - 208) >> 1 = 56.
		MainCanvas.offsetX = ( MainCanvas.screenWidth >= MainCanvas.gameWidth ) ? ( ( MainCanvas.screenWidth - MainCanvas.gameWidth ) >> 1 )
				: ( ( MainCanvas.screenWidth - MainCanvas.gameWidth ) );
		MainCanvas.offsetY = ( MainCanvas.screenHeight >= MainCanvas.gameHeight ) ? ( ( MainCanvas.screenHeight - MainCanvas.gameHeight ) >> 1 )
				: ( ( MainCanvas.screenHeight - MainCanvas.gameHeight ) );
		MainCanvas.originX = MainCanvas.offsetX;
		MainCanvas.originY = MainCanvas.offsetY;

		ResourceLoader.log( "W=" + MainCanvas.screenWidth );
		ResourceLoader.log( "H=" + MainCanvas.screenHeight );
		ResourceLoader.log( "profiles     :" + System.getProperty( "microedition.profiles" ) );
		ResourceLoader.log( "configuration:" + System.getProperty( "microedition.configuration" ) );
		ResourceLoader.log( "locale       :" + System.getProperty( "microedition.locale" ) );
		ResourceLoader.log( "platform     :" + System.getProperty( "microedition.platform" ) );
		ResourceLoader.log( "encoding     :" + System.getProperty( "microedition.encoding" ) );

		if( hasRepeatEvents( ) )
		{
			ResourceLoader.log( "support Hold Key !" );
		}
		if( isDoubleBuffered( ) )
		{
			ResourceLoader.log( "support Double Buffered !" );
		}
		if( hasPointerEvents( ) )
		{
			ResourceLoader.log( "support Pointer Events !" );
		}
		if( hasPointerMotionEvents( ) )
		{
			ResourceLoader.log( "support Pointer Dragged !" );
		}

		System.gc( );
		requestScreen( MainCanvas.SCREEN_SPLASH );
	}

	/**
	 * Each key owns a distinct bit, so several keys can be recorded or tested at once by OR-ing
	 * masks.
	 */
	public static final int	KEY_NUM0		= 0x1;
	public static final int	KEY_1			= 0x2;
	public static final int	KEY_2			= 0x4;
	public static final int	KEY_3			= 0x8;
	public static final int	KEY_4			= 0x10;
	public static final int	KEY_5			= 0x20;
	public static final int	KEY_6			= 0x40;
	public static final int	KEY_7			= 0x80;
	public static final int	KEY_8			= 0x100;
	public static final int	KEY_9			= 0x200;

	public static final int	KEY_POUND		= 0x400;
	public static final int	KEY_STAR		= 0x800;

	public static final int	KEY_UP			= 0x1000;
	public static final int	KEY_DOWN		= 0x2000;
	public static final int	KEY_LEFT		= 0x4000;
	public static final int	KEY_RIGHT		= 0x8000;

	public static final int	KEY_SOFT_LEFT	= 0x10000;
	public static final int	KEY_SOFT_RIGHT	= 0x20000;
	public static final int	KEY_FIRE		= 0x40000;

	/**
	 * Live state written by the key callbacks between frames; bits accumulate until latchKeys
	 * copies them.
	 */
	private static int		heldKeys		= 0;
	private static int		pressedKeys		= 0;
	private static int		releasedKeys	= 0;

	/**
	 * Snapshot taken by latchKeys at the start of a frame; isPressed, wasReleased and isHeld read
	 * only these, so every check within one frame sees the same keys.
	 */
	private static int		prevHeld		= 0;
	private static int		prevPressed		= 0;
	private static int		prevReleased	= 0;

	/**
	 * Maps a device key code to one KEY_ bit. Each direction, soft key and fire accepts two codes,
	 * and any unlisted code maps to 0, so it sets or clears no bit.
	 */
	private static final int keyToAction( int keyCode )
	{
		switch( keyCode )
		{
		// 右软键
		case -7:
		case 22:
			return KEY_SOFT_RIGHT;

		// 左软键
		case -6:
		case 21:
			return KEY_SOFT_LEFT;

		// 中间确认键
		case -5:
		case 20:
			return KEY_FIRE;

		case -4:
		case Canvas.RIGHT:
			return KEY_RIGHT;

		case -3:
		case Canvas.LEFT:
			return KEY_LEFT;

		case -2:
		case Canvas.DOWN:
			return KEY_DOWN;

		case -1:
		case Canvas.UP:
			return KEY_UP;

		case Canvas.KEY_POUND:
			return KEY_POUND;

		case Canvas.KEY_STAR:
			return KEY_STAR;

		case Canvas.KEY_NUM0:
			return KEY_NUM0;

		case Canvas.KEY_NUM1:
			return KEY_1;

		case Canvas.KEY_NUM2:
			return KEY_2;

		case Canvas.KEY_NUM3:
			return KEY_3;

		case Canvas.KEY_NUM4:
			return KEY_4;

		case Canvas.KEY_NUM5:
			return KEY_5;

		case Canvas.KEY_NUM6:
			return KEY_6;

		case Canvas.KEY_NUM7:
			return KEY_7;

		case Canvas.KEY_NUM8:
			return KEY_8;

		case Canvas.KEY_NUM9:
			return KEY_9;
		}

		return 0;
	}

	/**
	 * Events build up in pressedKeys and heldKeys until the next latchKeys(). While input is
	 * disabled and the game is not paused, any event wipes all key state instead; while paused, a
	 * key always counts, so that it can resume the game.
	 */
	public final void keyPressed( int keyCode )
	{
		if( !inputEnabled && !paused )
		{
			clearKeys( );
			return;
		}

		final int action = keyToAction( keyCode );
		pressedKeys |= action;
		heldKeys |= action;
	}

	/**
	 * Clears the held bit but records the release separately, so a key pressed and released within
	 * one frame still reads as pressed for that frame.
	 */
	public final void keyReleased( int keyCode )
	{
		if( !inputEnabled && !paused )
		{
			clearKeys( );
			return;
		}

		final int action = keyToAction( keyCode );
		releasedKeys |= action;
		heldKeys &= ~action;
	}

	private static final void clearKeys( )
	{
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	private static final void latchKeys( )
	{
		// 将按键状态传入控制检测channel
		prevPressed = pressedKeys;
		prevHeld = heldKeys;
		prevReleased = releasedKeys;

		// Press and release are one-frame events and are cleared once copied; heldKeys persists
		// because it tracks whether the key is still down.
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * 本帧是否按下了指定键
	 * 
	 * @param key
	 *            按键位掩码
	 */
	public static final boolean isPressed( final int key )
	{
		return ( prevPressed & key ) != 0;
	}

	/**
	 * 本帧是否松开了指定键
	 * 
	 * @param key
	 *            按键位掩码
	 */
	public static final boolean wasReleased( final int key )
	{
		return ( prevReleased & key ) != 0;
	}

	/**
	 * 指定键是否处于按住状态
	 * 
	 * @param key
	 *            按键位掩码
	 */
	public static final boolean isHeld( final int key )
	{
		return ( prevHeld & key ) != 0;
	}

	/**
	 * Scene ids consumed by switchScreen; an id with no case there leaves screen null.
	 */
	public static final int	SCREEN_SPLASH		= 1;
	public static final int	SCREEN_MAIN_MENU	= 2;
	public static final int	SCREEN_HELP			= 3;
	public static final int	SCREEN_CREDITS		= 5;
	public static final int	SCREEN_GAME			= 6;
	public static final int	SCREEN_GAME_RESULT	= 7;
	public static final int	SCREEN_SETTINGS		= 8;
	public static final int	SCREEN_LEVEL_PICK	= 9;
	public static final int	SCREEN_KEY_CONFIG	= 11;

	/**
	 * 切换到指定游戏场景
	 * 
	 * @param id
	 *            游戏场景编号
	 */
	public static final void requestScreen( final int id )
	{
		// 关闭所有输入检测
		inputEnabled = false;
		// Dropping pending keys here keeps the key that made the request from reaching the next
		// scene.
		clearKeys( );

		// 延迟一帧，在game loop开始处切换，保证当前帧可以完成画面
		loadPending = true;
		nextScreenId = id;
		// Only a running scene gets a covering transition; the first request from the constructor
		// switches without one.
		if( screen != null )
		{
			beginTransitionWithText( 2, new String[]
			{
				"读取中..."
			} );
		}
	}

	/**
	 * 切换到指定游戏场景
	 * 
	 * @param id
	 *            游戏场景编号
	 * @param msg
	 *            转场时显示的文本
	 */
	public static final void requestScreenWithMessage( final int id, String msg )
	{
		// 关闭所有输入检测
		inputEnabled = false;
		clearKeys( );

		// 延迟一帧，在game loop开始处切换，保证当前帧可以完成画面
		loadPending = true;
		nextScreenId = id;
		if( screen != null )
		{
			// Same as requestScreen, except that msg replaces the default text shown once the
			// covering animation ends.
			beginTransitionWithText( 2, new String[]
			{
				msg
			} );
		}
	}

	/**
	 * 开始转场动画
	 * 
	 * @param step
	 *            转场类型，小于2时随机选择
	 */
	private static final void beginTransition( int step )
	{
		// Even steps draw growing squares that cover the screen, and odd steps draw shrinking
		// squares that reveal it (see paint).
		transitioning = true;
		transitionStep = step;
		transitionFrame = 0;
		transitionMessage = null;

		// A request for step 2 becomes 4; steps 4, 6, 8 and 10 then freeze input, logic and
		// drawing, so the outgoing scene stays still under the covering squares.
		if( transitionStep == 2 )
		{
			transitionStep = 2 + 2;
		}
		else if( transitionStep <= 2 )
		{
			// Starting from step 1, the random term always keeps the result odd, so switchScreen
			// gets a revealing animation.
			transitionStep += 2 + ( Math.abs( ( new Random( ).nextInt( ) ) ) % 3 ) << 1;
		}

		if( transitionStep == 3 )
		{
			// Starting step 3 at frame 1 skips the fully black first frame of the shrinking
			// squares.
			transitionFrame = 1;
		}
		else if( transitionStep == 4 || transitionStep == 6 || transitionStep == 8 || transitionStep == 10 )
		{
			// 图片显示转场效果时暂时停止所有逻辑和绘图执行
			MainCanvas.inputEnabled = false;
			MainCanvas.tickEnabled = false;
			MainCanvas.drawEnabled = false;
		}
	}

	/**
	 * 开始转场动画，并在转场结束时显示文本
	 */
	private static final void beginTransitionWithText( int trans, String content[] )
	{
		beginTransition( trans );
		transitionMessage = content;
	}

	/**
	 * 切换到请求的游戏场景
	 */
	private static final void switchScreen( )
	{
		// Returns until a request is pending and the covering animation has finished, so calling
		// this each frame does nothing until both hold.
		if( !loadPending )
		{
			return;
		}

		if( transitioning )
		{
			return;
		}

		// 杀死原有的屏幕。
		if( currentMusic != null )
		{
			// The current music object is released and dropped before the old scene is.
			currentMusic.release( );
			currentMusic = null;
		}

		// 关闭所有输入检测
		inputEnabled = false;
		clearKeys( );

		loadPending = false;
		screen = null;

		System.gc( );
		// Started before the new scene is built, so the reveal plays over the new scene's first
		// frames.
		beginTransition( 1 );

		// 恢复输入、逻辑和绘制，重置帧计数
		inputEnabled = true;
		tickEnabled = true;
		drawEnabled = true;
		wasHidden = false;
		frameCount = 0;

		// 切换屏幕
		switch( nextScreenId )
		{
		case SCREEN_SPLASH:
			screen = new SplashScreen( );
			break;

		case SCREEN_MAIN_MENU:
			screen = new MainMenuScreen( );
			break;

		case SCREEN_KEY_CONFIG:
			screen = new KeyConfigScreen( );
			break;

		case SCREEN_SETTINGS:
			screen = new SettingsScreen( );
			break;

		case SCREEN_HELP:
			screen = new HelpScreen( );
			break;

		case SCREEN_CREDITS:
			screen = new CreditsScreen( );
			break;

		case SCREEN_LEVEL_PICK:
			screen = new SongSelectScreen( );
			break;

		case SCREEN_GAME:
			screen = new RhythmGameScreen( );
			break;

		case SCREEN_GAME_RESULT:
			screen = new ResultScreen( );
			break;

		// Unknown id: screen stays null, and paint then returns without updating or drawing.
		default:
			screen = null;
			break;
		}

		// 执行GC，避免短时间内过度使用内存
		System.gc( );
		// 短暂让出线程
		try
		{
			Thread.sleep( 1 );
		}
		catch( Exception ignore )
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#draw(javax.microedition.lcdui.Graphics)
	 */
	public void draw( Graphics g )
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Scene#update()
	 */
	public void update( )
	{
	}

	/**
	 * One frame: the pause screen if paused; otherwise key latch, update, draw, frame count and
	 * transition overlay, in that order.
	 */
	public final void paint( Graphics g2d )
	{
		try
		{
			MainCanvas.graphics = g2d;

			if( paused )
			{
				// While paused, keys are latched here whatever inputEnabled says, and keyPressed
				// records keys while paused; -1 has every bit set, so any mapped key resumes.
				latchKeys( );

				// 按任意键继续
				if( isPressed( -1 ) )
				{
					paused = false;
				}

				fillScreen( 0 );
				drawMessage( g2d, new String[]
				{
						"游戏被中断", "按任意键继续"
				} );

				return;
			}
			else if( screen == null )
			{
				return;
			}
			else
			{
				// 更新检测 key 状态
				if( inputEnabled )
				{
					latchKeys( );
				}
				else
				{
					// With input off, pending key events are discarded rather than latched.
					clearKeys( );
				}

				// 执行游戏逻辑
				if( tickEnabled )
				{
					screen.update( );
				}

				// 绘制场景
				if( drawEnabled )
				{
					screen.draw( g2d );
				}

				// 增加帧计数
				frameCount++;

				// The overlay is drawn after the scene, in black, on a 16-pixel grid across the
				// full screen.
				if( transitioning )
				{
					boolean showMessage = false;

					// 显示转场
					MainCanvas.setFullClip( );
					g2d.setColor( 0 );

					switch( transitionStep )
					{
					case 1:
					case 3:
					case 5:
					case 7:
					case 9:
						for( int y = MainCanvas.screenHeight / 16; y >= 0; --y )
						{
							for( int x = MainCanvas.screenWidth / 16; x >= 0; --x )
							{
								// Each cell's square is inset by transitionFrame on every side:
								// frame 0 fills 16x16, frame 4 leaves 8x8, and at frame 8 the size
								// is 0 and the reveal ends.
								g2d.fillRect( x * 16 + transitionFrame, y * 16 + transitionFrame, 16 - ( transitionFrame << 1 ), 16 - ( transitionFrame << 1 ) );
							}
						}

						if( transitionFrame << 1 >= 16 )
						{
							// 结束转场
							transitioning = false;
						}
						break;

					case 2:
					case 4:
					case 6:
					case 8:
					case 10:
						for( int y = MainCanvas.screenHeight / 16; y >= 0; --y )
						{
							for( int x = MainCanvas.screenWidth / 16; x >= 0; --x )
							{
								// Each square grows from the cell centre, 2 * transitionFrame
								// wide; at frame 8 it fills the cell, and the animation ends at
								// frame 9, when 18 > 16, leaving the screen black for the message.
								g2d.fillRect( x * 16 + 8 - transitionFrame, y * 16 + 8 - transitionFrame, transitionFrame << 1, transitionFrame << 1 );
							}
						}

						if( transitionFrame << 1 > 16 )
						{
							// 结束转场
							transitioning = false;
							showMessage = true;
						}
						break;

					default:
						break;
					}

					// The message is drawn on the frame the covering animation ends.
					if( showMessage && transitionMessage != null )
					{
						drawMessage( g2d, transitionMessage );
					}

					transitionFrame++;
				}
			}
		}
		catch( RuntimeException e )
		{
			e.printStackTrace( );
		}
	}

	/**
	 * 处理待切换的场景并立即重绘一帧
	 */
	public final void flush( )
	{
		// 切换游戏场景
		MainCanvas.switchScreen( );

		// The scene is switched first, so the repaint that serviceRepaints waits for already
		// paints the new scene.
		repaint( );
		serviceRepaints( );
	}

	/**
	 * 在屏幕中央逐行显示文本
	 */
	private static void drawMessage( Graphics g2d, String[] string )
	{
		// Centres the block vertically as if it had one extra row; e.g. with a 12-pixel font, two
		// lines and a 208-pixel screen, top = (208 - 13 * 3) >> 1 = 84.
		int top = ( MainCanvas.screenHeight - ( ( TextRenderer.fontHeight + 1 ) * ( string.length + 1 ) ) ) >> 1;
		for( int i = 0; i < string.length; i++ )
		{
			TextRenderer.drawText( g2d, string[i], ( ( MainCanvas.screenWidth - TextRenderer.stringWidth( string[i] ) ) >> 1 ), top + i * ( TextRenderer.fontHeight + 1 ), 0xFFFFFF,
					0, 0x10 );
		}
	}

	public static final void setFullClip( )
	{
		MainCanvas.graphics.setClip( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
	}

	public static final void fillScreen( final int color )
	{
		MainCanvas.setFullClip( );
		MainCanvas.graphics.setColor( color );
		MainCanvas.graphics.fillRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
	}

	public final void hideNotify( )
	{
		// 画面被隐藏时暂停游戏
		wasHidden = true;
		// showNotify does not clear this, so paint keeps showing the pause message until a key is
		// pressed.
		paused = true;

		if( currentMusic != null )
		{
			currentMusic.pause( );
		}
		if( overlayMusic != null )
		{
			overlayMusic.pause( );
		}
	}

	public final void showNotify( )
	{
	}

	public final void pointerPressed( int x, int y )
	{
	}

	public final void pointerReleased( int x, int y )
	{
	}

	public final void pointerDragged( int x, int y )
	{
	}
}
