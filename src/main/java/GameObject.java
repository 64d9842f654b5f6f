public abstract class GameObject
{
	private static int	idCounter = 0;
	
	public static GameEngine	engine;
	private int				zBase;
	
	public GameObject()
	{
		engine = GameEngine.getInstance();
		// Each object gets its own 256-wide depth band, so zBase + frame stays distinct for frame in
		// 0..255.
		zBase = idCounter;
		idCounter += 256;
	}
	
	public abstract int getDepth();
	
	public abstract void draw();
	
	public final void queueDraw( int bank, int x, int y, int frame )
	{
		if ( Match.replay != null && Match.replay.getMode() == 1 )
		{
			Match.replay.add( bank, x, y, frame, zBase + frame );
		}
	}
}
