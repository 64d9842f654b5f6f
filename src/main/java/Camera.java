/**
 * Handles the Camera.
 */
final class Camera
{
	/**
	 * Camera position X in world units.
	 */
	public static int	camX;
	/**
	 * Camera position Y in world units.
	 */
	public static int	camY;
	/**
	 * X coordinate of the viewport's right edge in world units.
	 */
	public static int	camRight;
	/**
	 * Y coordinate of the viewport's bottom edge in world units.
	 */
	public static int	camBottom;
	/**
	 * Viewport width in world units.
	 */
	public static int	viewWidth;
	/**
	 * Viewport height in world units.
	 */
	public static int	viewHeight;
	/**
	 * Remaining ticks during which the camera and the fighters hold still.
	 */
	public static int	freezeTime	= 0;
	/**
	 * Default bounds table.
	 */
	public static final int[]	defaultBounds = {
		152, 16384, 190, 16384,
		152, 90880, 190, 90880,
	};
	/**
	 * Alternate bounds table.
	 */
	public static final int[]	boundsTable;
	
	static
	{
		boundsTable = new int[]{
			145, 15360, 183, 17920, 145, 91904, 183, 89344,
			159, 17920, 197, 15360, 159, 89344, 197, 91904,
		};
	}
	
	/**
	 * Internal gameplay frame counter used for anim phases.
	 */
	private static int	frameCounter	= 0;
	/**
	 * Background image bank id (-1 if not loaded).
	 */
	private static int	backgroundBank		= -1;
	
	/**
	 * Initializes the camera.
	 */
	Camera( int width, int height )
	{
		viewWidth = width;
		viewHeight = height;
		camX = 0;
		// Centers the view on row 210; e.g. a 320-pixel-high view gives camY = 50.
		camY = 210 - ( viewHeight / 2 );
	}
	
	/**
	 * Reads the state info.
	 */
	public final void readState()
	{
		GameEngine gm = GameEngine.getInstance();
		// Field order must match writeState exactly; frameCounter and backgroundBank are not saved.
		camX = gm.readInt();
		camY = gm.readInt();
		camRight = gm.readInt();
		camBottom = gm.readInt();
		viewWidth = gm.readInt();
		viewHeight = gm.readInt();
		freezeTime = gm.readInt();
	}
	
	/**
	 * Writes the state info.
	 */
	public final void writeState()
	{
		GameEngine gm = GameEngine.getInstance();
		gm.writeInt( camX );
		gm.writeInt( camY );
		gm.writeInt( camRight );
		gm.writeInt( camBottom );
		gm.writeInt( viewWidth );
		gm.writeInt( viewHeight );
		gm.writeInt( freezeTime );
	}
	
	/**
	 * Releases the camera.
	 */
	final void releaseCamera()
	{
		GameEngine.getInstance().closeImageBank( backgroundBank );
		// Reset so the next drawBackground() reopens the bank.
		backgroundBank = -1;
	}
	
	/**
	 * Checks if the given position is beyond the limit for the side.
	 */
	static final boolean isBeyondLimit( int side, int pos )
	{
		// Flipped sides are tested against the lower bound, the others against the upper; a
		// position exactly at the threshold is not beyond it.
		if ( Match.sides[ side ].attacksUp )
		{
			if ( pos < 75008 )
				return true;
		}
		else
		{
			if ( pos > 32256 )
				return true;
		}
		return false;
	}
	
	/**
	 * Classifies a position into one of three bands.
	 * @return 1 below the lower threshold, 0 above the upper threshold, 2 in between.
	 */
	static final int classifyZone( int pos )
	{
		// Both thresholds are exclusive: 35840 and 71680 themselves fall in band 2.
		if ( pos < 35840 )
			return 1;
		if ( pos > 71680 )
			return 0;
		return 2;
	}
	
	/**
	 * Updates the camera position.
	 */
	final void update()
	{
		int  scrollSpeed = 7;
		frameCounter++;
		// While freezeTime runs the camera does not move, and the tick that brings it to zero still
		// returns without scrolling.
		if ( freezeTime > 0 )
		{
			freezeTime--;
			if ( Match.replay != null )
			{
				if ( Ball.isResting() && Match.phaseState == 6 && Match.replay.getMode() == 1 )
				{
					Match.replay.setMode( 3 );
				}
				
				// Tested after the decrement, so it fires on the tick freezeTime reaches zero.
				if ( freezeTime == 0 && ( Match.replay.getMode() == 1 || Match.replay.getMode() == 3 ) && Match.elapsedTicks < Match.timeLimit * 10 && Match.phaseState == 6 )
				{
					Match.replay.setMode( 2 );
				}
			}
			return;
		}
		int tangle = Ball.angle;
		int tx = Ball.posX;
		int ty = Ball.posY;
		// Before the match is ready, the focus is side 1's focused fighter, else side 0's, else
		// the match target unless phaseState is 5, which keeps the ball.
		if ( !Match.ready )
		{
			if ( Match.sides[ 1 ].slotIndex != -1 && Match.sides[ 1 ].moving )
			{
				Fighter lv = Match.sides[ 1 ].slots[ Match.sides[ 1 ].slotIndex ];
				tangle = lv.heading;
				tx = lv.posX;
				ty = lv.posY;
			}
			else if ( Match.sides[ 0 ].slotIndex != -1 && Match.sides[ 0 ].moving )
			{
				Fighter lv = Match.sides[ 0 ].slots[ Match.sides[ 0 ].slotIndex ];
				tangle = lv.heading;
				tx = lv.posX;
				ty = lv.posY;
			}
			else if ( Match.phaseState != 5 )
			{
				tx = Match.targetX;
				ty = Match.targetY;
				tangle = Match.currentAngle;
			}
		}
		// tx and ty carry an 8-bit fraction that is kept through scaling and the look-ahead until
		// the shift below.
		int focusX = MathTables.scaleUp( tx );
		int focusY = MathTables.scaleUp( ty );
		// look ahead a quarter of the view width, then drop the 8-bit fraction
		focusX = ( focusX + ( 25 * viewWidth / 100 ) * MathTables.sine( tangle ) ) >> 8;
		focusY = ( focusY + ( 25 * viewWidth / 100 ) * ( -MathTables.cosine( tangle ) ) ) >> 8;
		int desiredX = focusX - ( viewWidth / 2 );
		int desiredY = focusY - ( viewHeight / 2 );
		// Moves a seventh of the gap per tick, capped at 8 pixels: 100 away steps 8, 35 away steps
		// 5, and a gap under 7 steps 0.
		int deltaX = ( desiredX - camX ) / scrollSpeed;
		int deltaY = ( desiredY - camY ) / scrollSpeed;
		if ( deltaX < -8 )
		{
			deltaX = -8;
		}
		else if ( deltaX > 8 )
		{
			deltaX = 8;
		}
		if ( deltaY < -8 )
		{
			deltaY = -8;
		}
		else if ( deltaY > 8 )
		{
			deltaY = 8;
		}
		// clampTo also refreshes camRight and camBottom, which isVisible reads.
		clampTo( camX + deltaX, camY + deltaY );
	}
	
	/**
	 * Draws the tiled field background scrolled by the given offset.
	 */
	public final void drawBackground( int offsetX, int offsetY )
	{
		GameEngine gm = GameEngine.getInstance();
		if ( backgroundBank == -1 )
		{
			backgroundBank = gm.openImageBank( 7 );
		}
		gm.setActiveBank( backgroundBank );
		// Tile size from the bank; the mask wraps correctly only for a power of two, e.g. 32 maps
		// offset 70 to 6.
		int v = gm.getBankValue( 0, 2 );
		if ( v > 0 )
		{
			// wrap the offset to the tile size
			gm.drawTiled( -( offsetX&( v -1 ) ), -( offsetY&( v -1 ) ) );
		}
	}
	
	/**
	 * Renders the camera frame.
	 */
	public final void drawFrame()
	{
		GameEngine gm = GameEngine.getInstance();
		drawBackground( camX, camY );
		
		// field lines
		gm.setColor( 0x00ffffff );
		gm.setColor( 0x00ffffff );
		// Field coordinates are unscaled; scaleUp minus the camera position gives screen pixels.
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 60 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 60 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 359 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 359 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 15 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 15 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 405 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 405 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 209 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 209 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 126 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 126 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 293 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 293 ) - camY );
		gm.setColor( 0x00ffffff );
		gm.drawLine( MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 15 ) - camY, MathTables.scaleUp( 66 ) - camX, MathTables.scaleUp( 405 ) - camY );
		gm.drawLine( MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 15 ) - camY, MathTables.scaleUp( 275 ) - camX, MathTables.scaleUp( 405 ) - camY );
		int index = 0;
		// Dashes start every 20 units from 66; the outer pair at 75 and 344 appear only every
		// fourth step, i.e. every 40 units.
		for ( int x = 66 ; ( x < 275 ) ; x += 10 )
		{
			if ( ( index & 1 ) == 0 )
			{
				if ( ( index & 3 ) == 0 )
				{
					gm.setColor( 0x00ffffff );
					gm.drawLine( MathTables.scaleUp( x ) - camX, MathTables.scaleUp( 75 ) - camY, MathTables.scaleUp( x + 5 ) - camX, MathTables.scaleUp( 75 ) - camY );
					gm.setColor( 0x00ffffff );
					gm.drawLine( MathTables.scaleUp( x ) - camX, MathTables.scaleUp( 344 ) - camY, MathTables.scaleUp( x + 5 ) - camX, MathTables.scaleUp( 344 ) - camY );
				}
				gm.setColor( 0x00ffffff );
				gm.drawLine( MathTables.scaleUp( x ) - camX, MathTables.scaleUp( 179 ) - camY, MathTables.scaleUp( x + 5 ) - camX, MathTables.scaleUp( 179 ) - camY );
				gm.setColor( 0x00ffffff );
				gm.drawLine( MathTables.scaleUp( x ) - camX, MathTables.scaleUp( 239 ) - camY, MathTables.scaleUp( x + 5 ) - camX, MathTables.scaleUp( 239 ) - camY );
			}
			index++;
		}
		int counter = 0;
		for ( int y = 60 ; ( y< 359 ) ; y += 10 )
		{
			// Passes only on every fourth step, so these dashes fall every 40 units from y 60.
			if ( ( counter & 1 ) == 0 && ( counter & 3 ) == 0 )
			{
				gm.drawLine( MathTables.scaleUp( 81 ) - camX, MathTables.scaleUp( y ) - camY, MathTables.scaleUp( 81 ) - camX, MathTables.scaleUp( y + 5 ) - camY );
				gm.drawLine( MathTables.scaleUp( 260 ) - camX, MathTables.scaleUp( y ) - camY, MathTables.scaleUp( 260 ) - camX, MathTables.scaleUp( y + 5 ) - camY );
			}
			counter++;
		}
		
		// animated markers along both side lines
		// Cycles frames 2..5, advancing every second update() call.
		int frame = ( 2 + ( ( frameCounter >> 1 ) & 3 ) );
		gm.setActiveBank( Match.pitchBank );
		int leftX = MathTables.scaleUp( 66 ) - camX;
		int rightX = MathTables.scaleUp( 275 ) - camX;
		gm.drawBankImage( leftX, MathTables.scaleUp( 15 ) - camY, frame );
		gm.drawBankImage( leftX, MathTables.scaleUp( 60 ) - camY, frame );
		gm.drawBankImage( leftX - 26, MathTables.scaleUp( 126 ) - camY, frame );
		gm.drawBankImage( leftX - 26, MathTables.scaleUp( 209 ) - camY, frame );
		gm.drawBankImage( leftX - 26, MathTables.scaleUp( 293 ) - camY, frame );
		gm.drawBankImage( leftX, MathTables.scaleUp( 359 ) - camY, frame );
		gm.drawBankImage( leftX, MathTables.scaleUp( 405 ) - camY, frame );
		gm.drawBankImage( rightX, MathTables.scaleUp( 15 ) - camY, frame );
		gm.drawBankImage( rightX, MathTables.scaleUp( 60 ) - camY, frame );
		gm.drawBankImage( rightX + 26, MathTables.scaleUp( 126 ) - camY, frame );
		gm.drawBankImage( rightX + 26, MathTables.scaleUp( 209 ) - camY, frame );
		gm.drawBankImage( rightX + 26, MathTables.scaleUp( 293 ) - camY, frame );
		gm.drawBankImage( rightX, MathTables.scaleUp( 359 ) - camY, frame );
		gm.drawBankImage( rightX, MathTables.scaleUp( 405 ) - camY, frame );

	}
	
	/**
	 * Checks whether a world position falls within the current camera view.
	 */
	public static final boolean isVisible( int x, int y )
	{
		// Drops the 8-bit fraction before scaling; the margin is 16 pixels on every side except
		// below, where it is 160.
		int tileX = x >> 8;
		int tileY = y >> 8;
		int screenX = MathTables.scaleUp( tileX );
		int screenY = MathTables.scaleUp( tileY );
		if ( screenX > camX - 16 && screenX < camRight + 16 && screenY > camY - 16 && screenY < camBottom + 160 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Sets camera position and clamps it to field bounds.
	 */
	private void clampTo(  int x, int y  )
	{
		camX = x;
		// The field is 342 by 420 units before scaling, i.e. 513 by 630 pixels.
		if ( camX > MathTables.scaleUp( 342 ) - viewWidth )
		{
			camX = MathTables.scaleUp( 342 ) - viewWidth;
		}
		else if ( camX < 0 )
		{
			camX = 0;
		}
		camY = y;
		if ( camY > MathTables.scaleUp( 420 ) - viewHeight )
		{
			camY = MathTables.scaleUp( 420 ) - viewHeight;
		}
		else if ( camY < 0 )
		{
			camY = 0;
		}
		// Edges are derived here only; readState restores them directly.
		camBottom = camY + viewHeight;
		camRight = camX + viewWidth;
	}
}
