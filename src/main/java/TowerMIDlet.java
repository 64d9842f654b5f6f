import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TowerMIDlet extends MIDlet
{
	/**
	 * Game MIDlet instance.
	 */
	private static TowerMIDlet	instance	= null;
	
	/**
	 * Default constructor for the main MIDlet.
	 */
	public TowerMIDlet()
	{
		instance = this;
		// The new GameScreen is not kept here; the lifecycle methods below reach it only through
		// GameEngine.getInstance().
		new GameScreen();
	}
	
	public static final TowerMIDlet getInstance()
	{
		return instance;
	}
	
	/**
	 * To Start the game.
	 */
	protected final void startApp() throws MIDletStateChangeException
	{
		GameEngine.getInstance().start();
	}
	
	/**
	 *  To destroy the game.
	 */
	protected final void destroyApp( boolean disposable ) throws MIDletStateChangeException
	{
		GameEngine.getInstance().destroy( disposable );
	}
	
	/**
	 * To Pause the game.
	 */
	protected final void pauseApp()
	{
		// Pausing only marks the engine paused by the host; nothing is saved here.
		GameEngine.getInstance().requestPause();
	}
}
