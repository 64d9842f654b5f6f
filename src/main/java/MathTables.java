/**
 * Math helpers and shared lookup tables used by the physics and rendering layers.
 */
public final class MathTables
{
	/**
	 * Font bank ids opened by loadTables(), from the smallest font to the largest.
	 */
	public static int	tinyFont		= -1;
	public static int	plainFont			= -1;
	public static int	boldFont		= -1;
	public static int	largeFont		= -1;
	/**
	 * Arctangent lookup used by angleOf().
	 */
	public static short[]  atanTable;
	/**
	 * Sine lookup used by sine().
	 */
	public static short[]  sineTable;

	
	
	/**
	 * Internal util table used by sqrtIndex(): squares 0..128.
	 */
	private static short[] sqrtTable = null;
	
	/**
	 * Maps an angle in [0..255] to one of eight directions.
	 */
	public static final int toSlot( int value )
	{
		// Adding 15 centers each slot near a multiple of 32, e.g. 250 wraps to 9 and gives slot 0,
		// while 20 gives slot 1.
		return ( 255 & ( value + 15 ) ) >> 5;
	}
	
	/**
	 * Squared distance in pixel units from two world-space deltas.
	 */
	public static final int distanceSquared( int dx, int dy )
	{
		// Each delta drops 4 bits before squaring, so the result is about 256 times smaller than
		// the true squared distance.
		return ( ( dx >> 4 ) * ( dx >> 4 ) ) + ( ( dy >> 4 ) * ( dy >> 4 ) );
	}
	
	/**
	 * Product of two values, each scaled down by 16 first.
	 */
	public static final int dotProduct( int nx, int ny )
	{
		return ( ( nx >> 4 ) * ( ny >> 4 ) );
	}
	
	/**
	 * Atan2-style lookup returning an angle in [0..255] from a (dx, dy) vector
	 * Uses {@code atanTable}.
	 */
	public static final int angleOf( int dx, int dy )
	{
		int absX = dx < 0 ? -dx : dx;
		int absY = dy < 0 ? -dy : dy;
		byte q;
		int index;
		if ( absX < absY )
		{
			q = 1;
			index = ( 255 * absX / absY );
		}
		else
		{
			// Avoids dividing by zero when both components are zero.
			if ( absX == 0 )
			{
				absX = 1;
			}
			q = 0;
			index = ( 255 * absY / absX );
		}
		if ( dx < 0 )
		{
			q += 2;
		}
		if ( dy < 0 )
		{
			q += 4;
		}
		int delta = atanTable[ index ] >> 3;
		int angle = 0;
		switch( q )
		{
		case 0: if ( dx == 0 )
			{
				angle = -64;
			}
			else
			{
				angle = 0 + delta;
			}
			break;
		case 1: angle = 64 - delta;
			break;
		case 2: angle = 128 - delta;
			break;
		case 3: angle = 64 + delta;
			break;
		case 4: angle = 256 - delta;
			break;
		case 5: angle = 192 + delta;
			break;
		case 6: angle = 128 + delta;
			break;
		case 7: angle = 192 - delta;
			break;
		}
		// Rotates the result by 64, a quarter of the 256-step circle, and wraps it to 0..255.
		return ( ( angle + 64 ) & 255 );
	}
	
	/**
	 * Sine lookup for an angle in [0..255] over {@code sineTable}.
	 */
	public static final int sine( int angle )
	{
		angle &= 255;
		byte p;
		if ( angle < 128 )
		{
			p = 1;
		}
		else
		{
			p = -1;
		}
		// The sign comes from the half-turn and the rest is mirrored, so only sineTable entries
		// 0..64 are ever read.
		angle &= 127;
		if ( angle <= 64 )
		{
			return p * sineTable[ angle ];
		}
		return p * sineTable[ 128 - angle ];
	}
	
	/**
	 * Cosine lookup for an angle in [0..255].
	 */
	public static final int cosine( int angle )
	{
		return sine( angle + 64 );
	}
	
	/**
	 * Loads the lookup tables and opens the four font banks.
	 */
	public static final void loadTables()
	{
		GameEngine gm = GameEngine.getInstance();
		atanTable = gm.loadShorts( 9 );
		sineTable = gm.loadShorts( 10 );
		tinyFont = gm.openImageBank( 12 );
		plainFont = gm.openImageBank( 14 );
		boldFont = gm.openImageBank( 16 );
		largeFont = gm.openImageBank( 18 );
	}
	
	/**
	 * Converts a logic-world coordinate into a UI pixel coordinate (zoom = 1.5x).
	 */
	public static final int scaleUp( int v )
	{
		// Integer 1.5x with truncation, e.g. 275 becomes 412 and -3 becomes -5.
		return v + ( v>>1 );
	}

	/**
	 * Binary-searches the fixed-size square table {0, 1, 4, 9, ... 16384} and returns the
	 * index whose square is the largest not above the input.
	 *
	 */
	public static final int sqrtIndex( int distSq )
	{
		if ( sqrtTable == null )
		{
			sqrtTable = new short[ 129 ];
			for ( int n = 0 ; n <= 128 ; n++ )
			{
				sqrtTable[ n ] = ( short )( n * n );
			}
		}
		if ( distSq <= 0 )
		{
			return 0;
		}
		if ( distSq >= 16384 )
		{
			return 128;
		}
		// Bisects from 64 with halving steps down to 1, e.g. 50 visits 64, 32, 16, 8, 4, 6 and
		// returns 7.
		int index = 64;
		int step = 64;
		do
		{
			if ( distSq >= sqrtTable[ index ] && distSq < sqrtTable[ index + 1 ] )
			{
				break;
			}
			step = step >> 1;
			index += ( distSq < sqrtTable[ index ] ) ? -step : step;
		} while ( step > 0 );
		return index;
	}
}
