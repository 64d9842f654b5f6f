/**
 * Abstract per-screen role (menu, gameplay...).
 * A subclass implements handleInput/update/render/save/dispose; handleInput and update
 * make up one logic step.
 *
 */
public abstract class Screen
{
	/**
	 * Current active screen, null during transitions.
	 */
	public static Screen	current				= null;
	/**
	 * Pending screen id awaiting construction (-1 = none).
	 */
	private static int	pendingId			= -1;
	/**
	 * Payload passed with requestScreen().
	 */
	private static int	pendingArg			= 0;
	/**
	 * True while a transition is in progress.
	 */
	public static boolean	transitioning		= true;
	
	/**
	 * Schedules a screen swap on the next update tick.
	 */
	public static final void requestScreen( int id, int arg )
	{
		pendingId = id;
		pendingArg = arg;
	}
	
	/**
	 * Called when this screen is removed.
	 */
	public abstract void dispose();
	
	/**
	 * Called after handleInput() in each logic tick unless a screen swap is pending.
	 */
	public abstract void update();
	
	/**
	 * Called once per logic tick.
	 */
	public abstract void handleInput();
	
	/**
	 * Draws the screen.
	 */
	public abstract void render();
	
	/**
	 * Called when the application is paused, before the screen is disposed.
	 */
	public abstract void save();
	
	/**
	 * Processes a pending screen swap (if any) and runs the current screen's handleInput().
	 */
	public static final void updateCurrent()
	{
		// A swap takes a whole tick: the old screen is disposed, the new one built, and no tick()
		// runs until the next update.
		if ( pendingId != -1 )
		{
			transitioning = true;
			if ( current != null )
			{
				current.dispose();
				current = null;
			}
			int id = pendingId;
			pendingId = -1;
			current = GameScreen.createScreen( id, pendingArg );
			// If createScreen returns null, transitioning stays true and renderCurrent draws
			// nothing.
			if ( current != null )
			{
				transitioning = false;
			}
			return;
		}
		if ( current != null )
		{
			current.handleInput();
			// handleInput() may request a swap; update() is then skipped so the outgoing screen does no
			// more work.
			if ( current != null && pendingId == -1 )
			{
				current.update();
			}
		}
	}
	
	/**
	 * Resets the clip and draws the current screen.
	 */
	public static final void renderCurrent()
	{
		if ( current != null && !transitioning )
		{
			GameEngine.getInstance().resetClip();
			current.render();
		}
	}
	
	/**
	 * Disposes and clears the current screen (used during app pause).
	 */
	public static final void clearCurrent()
	{
		if ( current != null )
		{
			current.dispose();
			current = null;
		}
	}
}
