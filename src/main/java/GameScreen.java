/**
 * Central loader. Owns the Screen factory used to
 * construct TournamentScreen / Match.
 */
public final class GameScreen extends GameEngine
{
	/**
	 * Screen width/height captured during init.
	 */
	public static int	screenWidth;
	public static int	screenHeight;
	/**
	 * Durations passed to loadSounds() during init.
	 */
	private int[]	soundDurations	= { 1, 2, 3 };
	
	/**
	 * Loads global audio, image banks, scale + math tables and starts the tournament.
	 * @see GameEngine#onInit()
	 */
	public final void onInit()
	{
		screenWidth = getScreenWidth();
		screenHeight = getScreenHeight();
		TournamentScreen.loadSettings();
		initAudio();
		// Sound starts enabled when the saved soundSetting is nonzero.
		setSoundEnabled( TournamentScreen.soundSetting != 0 );
		MathTables.loadTables();
		// Must follow loadTables, which opens the bank passed here as plainFont.
		showMessage( 68, MathTables.plainFont );
		TournamentScreen.mode = -1;
		// Only queued; the tournament screen is built on the first update tick.
		Screen.requestScreen( 0, 23 );

		int audioFormat;
		if ( ( audioFormat = getAudioFormat() ) == 2 )
		{
			loadSounds( new int[]{ 26, 27, 28 }, soundDurations );
		}
		else if ( audioFormat == 0 )
		{
			loadSounds( new int[]{ 30, 31, 32 }, soundDurations );
		}
	}

	/**
	 * Saves settings and disposes the current screen on app pause.
	 * @see GameEngine#onPause()
	 */
	public final void onPause()
	{
		TournamentScreen.saveSettings();
		if ( Screen.current != null )
		{
			Screen.current.save();
		}
		// save() is called before clearCurrent disposes the screen.
		Screen.clearCurrent();
	}
	
	/**
	 * Runs one update step; returns whether a screen is active.
	 * @see  GameEngine#update()
	 */
	public final boolean update()
	{
		Screen.updateCurrent();
		if ( Screen.current != null )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Renders the current screen.
	 * @see GameEngine#render()
	 */
	public final void render()
	{
		Screen.renderCurrent();
	}
	
	/**
	 * Allocates a fresh Screen instance for the requested id. Each branch loads its
	 * own resources (TournamentScreen -> graphics, Match -> full side setup).
	 */
	public static final Screen createScreen( int screenId, int arg )
	{
		Screen screen;
		switch ( screenId )
		{
			case 0:
						screen = new TournamentScreen();
						( ( TournamentScreen )screen ).loadGraphics();
						( ( TournamentScreen )screen ).runAction( arg );
						GameEngine.getInstance().showMessage( -1, -1 );
						return screen;
			case 1:
						screen = new Match();
						( ( Match )screen ).init();
						// arg 1 resumes a saved match; the reads follow the record's stored order,
						// and the store is then deleted so one save resumes only once.
						if ( arg == 1 )
						{
							GameEngine.getInstance().loadRecordStore( "IRSSt" );
							GameEngine.getInstance().readBoolean();
							TournamentScreen.loadProgress();
							( ( Match )screen ).readState();
							GameEngine.getInstance().clearRecordBuffer();
							GameEngine.getInstance().deleteRecordStore( "IRSSt" );
							Match.updateTitles();
						}
						( ( Match )screen ).setupSides();
						GameEngine.getInstance().showMessage( -1, -1 );
						return screen;
			default:

		}
		// Unknown ids give null, which leaves no current screen.
		return null;
	}
	
}
