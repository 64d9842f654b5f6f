/**
 * Action replay: keeps the sprites drawn in the last frames, with each frame's camera, and plays
 * them back. Modes: 0 idle, 1 recording, 2 playing back, 3 holding what was recorded.
 */
final class Sequencer
{
	/**
	 * Sprites one frame can hold; a match draws seventeen.
	 */
	private static final int	SPRITES	= 24;
	private int					mode	= 0;
	private int					size;
	private int[]				cameraX;
	private int[]				cameraY;
	private int[]				counts;
	/**
	 * Per frame, four values a sprite: bank, x, y and frame.
	 */
	private int[][]				sprites;
	/**
	 * Slot of the frame being recorded, or being played back.
	 */
	private int					current	= 0;
	private int					recorded	= 0;
	private int					remaining	= 0;
	
	public Sequencer( int frames )
	{
		size = frames;
		cameraX = new int[ frames ];
		cameraY = new int[ frames ];
		counts = new int[ frames ];
		sprites = new int[ frames ][ SPRITES * 4 ];
	}
	
	public final int getMode()
	{
		return mode;
	}
	
	/**
	 * Playback starts at the oldest frame still held.
	 */
	public final void setMode( int newMode )
	{
		mode = newMode;
		if ( mode == 2 )
		{
			remaining = recorded;
			current = ( current - recorded + size ) % size;
		}
	}
	
	public final void reset()
	{
		current = 0;
		recorded = 0;
		remaining = 0;
	}
	
	public final void beginFrame()
	{
		if ( mode == 1 )
		{
			counts[ current ] = 0;
		}
	}
	
	public final void recordCamera( int x, int y )
	{
		cameraX[ current ] = x;
		cameraY[ current ] = y;
	}
	
	/**
	 * Sprites past the frame's room are not kept. The draw order is the order of the calls, so
	 * order is not needed again.
	 */
	public final void add( int bank, int x, int y, int frame, int order )
	{
		int n = counts[ current ];
		if ( n < SPRITES )
		{
			int[] frameSprites = sprites[ current ];
			frameSprites[ n * 4 ] = bank;
			frameSprites[ n * 4 + 1 ] = x;
			frameSprites[ n * 4 + 2 ] = y;
			frameSprites[ n * 4 + 3 ] = frame;
			counts[ current ] = n + 1;
		}
	}
	
	/**
	 * Recording steps to the next slot, overwriting the oldest frame once all are used; playback
	 * steps to the next recorded frame.
	 */
	public final void endFrame()
	{
		current = ( current + 1 ) % size;
		if ( mode == 1 && recorded < size )
		{
			recorded++;
		}
		else if ( mode == 2 )
		{
			remaining--;
		}
	}
	
	public final int nextFrame()
	{
		return remaining;
	}
	
	public final int getCameraX()
	{
		return cameraX[ current ];
	}
	
	public final int getCameraY()
	{
		return cameraY[ current ];
	}
	
	public final void drawFrame()
	{
		GameEngine engine = GameEngine.getInstance();
		int[] frameSprites = sprites[ current ];
		for ( int i = 0 ; i < counts[ current ] * 4 ; i += 4 )
		{
			engine.setActiveBank( frameSprites[ i ] );
			engine.drawBankImage( frameSprites[ i + 1 ], frameSprites[ i + 2 ], frameSprites[ i + 3 ] );
		}
	}
}
