public abstract class GameObject
{
	private static int	idCounter = 0;
	
	public static GameEngine	canvas;
	private int				zBase;
	
	public GameObject()
	{
		canvas = GameEngine.getInstance();
		// Each object gets its own 256-wide depth band, so zBase + z stays distinct for z in
		// 0..255.
		zBase = idCounter;
		idCounter += 256;
	}
	
	public abstract int getKind();
	
	public abstract void update();
	
	public final void queueDraw( int x, int y, int anchor, int z )
	{
		if ( Match.replay != null && Match.replay.getMode() == 1 )
		{
			Match.replay.add( x, y, anchor, z, zBase + z );
		}
	}
}
