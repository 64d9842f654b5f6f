import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame f occupies frames[1+6f .. 6+6f]; element 0 holds the frame count.
 */
public final class SpriteSheet
{
	/**
	 * Uid that GameEngine gave this sheet (-1 if not yet assigned).
	 */
	private int			uid			= -1;
	/**
	 * The loaded sheet image from bank.
	 */
	private Image		image			= null;
	/**
	 * Frame rectangle table: [srcX, srcY, w, h, pivotX, pivotY] per frame.
	 * Element [0] holds the total frame count.
	 */
	private short[]		frames			= null;
	
	/**
	 * First value of the image info record.
	 */
	private int			frameWidth;
	/**
	 * Second value of the image info record.
	 */
	private int			frameHeight;
	/**
	 * PNG file bytes being recolored.
	 */
	private static byte[]		dataBuffer;
	/**
	 * Offset of the PLTE chunk data inside the PNG bytes.
	 */
	private static int			dataOffset;
	/**
	 * Number of palette entries per variant in the source palette table.
	 */
	private static int			paletteCount;
	/**
	 * Base palette indexed [0 .. 15] used as the remap target.
	 */
	private static short[]		palette;
	/**
	 * Maps each PLTE entry to its index in the base palette.
	 */
	private static byte[]		paletteIndex;
	/**
	 * Flat source palette data set by {@link #setPaletteSource} and read by {@link #buildImage}.
	 */
	private static short[]		paletteSource;
	
	/**
	 * Loads an image sheet with a single frame spanning the whole image.
	 *
	 * @param uid    uid that GameEngine gives this sheet
	 * @param imgNum id of the image in the bank
	 */
	public SpriteSheet( int uid, int imgNum )
	{
		this.uid = uid;
		loadImage( imgNum );
		if ( image != null )
		{
			frames = defaultFrame();
		}
	}
	
	/**
	 * Create a sheet with an explicit frame table.
	 * @param uid   uid that GameEngine gives this sheet
	 * @param imgNum id image in the bank
	 * @param metaNum id of the frame table shorts
	 */
	public SpriteSheet( int uid, int imgNum, int metaNum )
	{
		this.uid = uid;
		loadImage( imgNum );
		if ( image != null )
		{
			frames = GameEngine.getInstance().loadShorts( metaNum );
			if ( frames == null )
			{
				frames = defaultFrame();
			}
		}
	}
	
	/**
	 * Create a sheet synthesized on the fly from a uniform {@code frameWidth x frameHeight} grid
	 * over {@code imgNum}. Frames are emitted row by row (left-to-right, top-to-bottom);
	 * row {@code y} has {@code imgW = image.getWidth() / frameWidth} frames.
	 * @param uid   uid that GameEngine gives this sheet
	 * @param imgNum  id of the image in the bank
	 * @param frameWidth     width of a single frame
	 * @param frameHeight    height of a single frame
	 * @param rotX   pivot x of every frame
	 * @param rotY   pivot y of every frame
	 */
	public SpriteSheet( int uid, int imgNum, int frameWidth, int frameHeight, int rotX, int rotY )
	{
		this.uid = uid;
		loadImage( imgNum );
		if ( image != null )
		{
			// Integer division drops partial cells at the right and bottom edges, e.g. a 100x40
			// image with 32x16 frames gives 3x2 = 6 frames.
			int imgW = image.getWidth() / frameWidth;
			int imgH = image.getHeight() / frameHeight;
			frames = new short[ 1 + ( 6 * imgW * imgH ) ];
			frames[ 0 ] = ( short )( imgW * imgH );
			int i = 1;
			short yy = 0;
			for ( int y = 0 ; y < imgH ; y++ )
			{
				short xx = 0;
				for ( int x = 0 ; x < imgW ; x++ )
				{
					frames[ i++ ] = xx;
					frames[ i++ ] = yy;
					frames[ i++ ] = ( short )( frameWidth );
					frames[ i++ ] = ( short )( frameHeight );
					frames[ i++ ] = ( short )( rotX );
					frames[ i++ ] = ( short )( rotY );
					xx += frameWidth;
				}
				yy += frameHeight;
			}
		}
	}
	
	/**
	 * Create a recolored sheet: the palette blob is parsed once, a recolored PNG is built
	 * for {@code variant}, and the frame table is loaded.
	 */
	public SpriteSheet( int uid, int tableNum, int frameTable, int paletteTable, int paletteData, int variant, int extra )
	{
		this.uid = uid;
		byte[] data = GameEngine.getInstance().loadBytes( tableNum );
		short[] palette = GameEngine.getInstance().loadShorts( paletteTable );
		short[] paletteData0 = GameEngine.getInstance().loadShorts( paletteData );
		// loadPalette and setPaletteSource must run before buildImage, which reads both; the state
		// they set is static and shared.
		SpriteSheet.loadPalette( data, palette );
		SpriteSheet.setPaletteSource( paletteData0, 16 );
		image = SpriteSheet.buildImage( variant );
		if ( image != null )
		{
			frames = GameEngine.getInstance().loadShorts( frameTable );
			if ( frames == null )
			{
				frames = defaultFrame();
			}
		}
		// Clears the static recoloring state whether or not an image was built.
		SpriteSheet.release();
	}
	
	/**
	 * Loads an image from bank into memory.
	 * @param imgNum  id of the image in the bank
	 */
	private void loadImage( int imgNum )
	{
		try
		{
			// If the image cannot be created, the exception is only logged and image stays null,
			// so frames is never set.
			byte[] b = GameEngine.getInstance().loadBytes( imgNum );
			image = Image.createImage( b, 0, b.length );
			int[] info = GameEngine.getInstance().getImageInfo( imgNum );
			frameWidth = info[ 1 ];
			frameHeight = info[ 2 ];
		}
		catch ( Exception e )
		{
			System.err.println( "ImageBank() : " + e.getMessage() );
		}
	}
	
	/**
	 * Generates a single frame entry spanning the whole image.
	 */
	private short[] defaultFrame()
	{
		return new short[]{ 1, ( short )0, ( short )0, ( short )image.getWidth(), ( short )image.getHeight(), ( short )0, ( short )0 };
	}
	
	/**
	 * Returns the uid that GameEngine gave this sheet.
	 */
	public final int getUid()
	{
		return uid;
	}
	
	/**
	 * Renders a single frame at the given pivot screen coordinates, clipped to the current clip.
	 */
	public final void paint( int x, int y, int frame )
	{
		if ( image != null )
		{
			int id = 1 + ( 6 * frame );
			int w = frames[ id + 2 ];
			int h = frames[ id + 3 ];
			int dx = x - frames[ id + 4 ];
			int dy = y - frames[ id + 5 ];
			GameEngine gm = GameEngine.getInstance();
			int clipX = gm.getClipX();
			int clipY = gm.getClipY();
			int clipW = gm.getClipWidth();
			int clipH = gm.getClipHeight();
			int srcX = frames[ id ];
			int srcY = frames[ id + 1 ];
			// Trims the frame to the clip and shifts the source origin by the same amount, so a
			// partly visible frame draws only its visible part.
			if ( dx < clipX )
			{
				w -= ( clipX - dx );
				srcX += ( clipX - dx );
				dx = clipX;
			}
			if ( dy < clipY )
			{
				h -= ( clipY - dy );
				srcY += ( clipY - dy );
				dy = clipY;
			}
			if ( dx + w > clipX + clipW )
			{
				w = clipX + clipW - dx;
			}
			if ( dy + h > clipY + clipH )
			{
				h = clipY + clipH - dy;
			}
			if ( w <= 0 || h <= 0 )
			{
				return;
			}
			// The whole sheet is drawn offset by the source origin, and this clip keeps only the
			// frame rectangle; popClip restores the caller's clip.
			gm.pushClip( dx, dy, w, h );
			gm.getGraphics().drawImage( image, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT );
			gm.popClip();
		}
	}
	
	/**
	 * Paints the given frame roughly at the center of the current game clip.
	 */
	public final void paintCentered( int frame )
	{
		GameEngine gm = GameEngine.getInstance();
		int id = 1 + ( 6 * frame );
		short w = frames[ id + 2 ];
		short h = frames[ id + 3 ];
		// Halves the spare space; paint then subtracts the pivot, so only a frame whose pivot is
		// 0,0 lands exactly centered.
		paint( gm.getClipX() + ( ( gm.getClipWidth() - w ) >> 1 ), gm.getClipY() + ( ( gm.getClipHeight() - h ) >> 1 ), frame );
	}
	
	/**
	 * Returns a value of the frame table entry; ids 6 and 7 return the image info values.
	 */
	public final int getFrameValue( int frame, int id )
	{
		if ( id == 6 )
		{
			return frameWidth;
		}
		if ( id == 7 )
		{
			return frameHeight;
		}
		// Only the low 16 bits of frame select the entry.
		return frames[ 1 + ( 6 * ( frame & 65535 ) ) + id ];
	}
	
	/**
	 * Scans the PNG chunks of {@code imgBuf} and records the offset of the PLTE chunk data.
	 *
	 * @param  imgBuf     PNG file bytes
	 * @param  palettes16 16-entry palette array
	 */
	public static final void loadPalette( byte[] imgBuf, short[] palettes16 )
	{
		dataBuffer = imgBuf;
		for ( int j = 0 ; j < dataBuffer.length ; j++ )
		{
			// Stops at the first match; dataOffset then points at the first palette byte, just
			// past the four type bytes.
			if ( dataBuffer[ j ] == 80 && dataBuffer[ j + 1 ] == 76 && dataBuffer[ j + 2 ] == 84 && dataBuffer[ j + 3 ] == 69 )
			{
				dataOffset = j + 4;
				break;
			}
		}
		palette = palettes16;
		paletteIndex = new byte[ 16 ];
		int j = dataOffset;
		for ( int p1 = 0 ; p1 < 16 ; p1++ )
		{
			// Keeps the top 4 bits of each channel packed as 0xRGB, e.g. bytes 240,128,16 give
			// 0xF81 (3969).
			short p2 = ( short )( ( ( ( ( dataBuffer[ j++ ] >> 4 ) & 15 ) ) << 8 ) + ( ( ( ( dataBuffer[ j++ ] >> 4 ) & 15 ) ) << 4 ) + ( ( ( ( dataBuffer[ j++ ] >> 4 ) & 15 ) ) ) );
			for ( int k = 0 ; k < 16 ; k++ )
			{
				if ( palette[ k ] == p2 )
				{
					paletteIndex[ p1 ] = ( byte )k;
					break;
				}
			}
		}
	}
	
	/**
	 * Stores the flat source palette table and its per-variant stride.
	 */
	public static final void setPaletteSource( short[] palettes, int stride )
	{
		paletteCount = stride;
		paletteSource = palettes;
	}
	
	/**
	 * Builds a fully recolored image for {@code variant}.
	 */
	public static final Image buildImage( int variant )
	{
		// Variant v reads from v * paletteCount; with a stride of 16, variant 2 starts at 32.
		int i = variant * paletteCount;
		int len = dataOffset;
		for ( int p1 = 0; p1 < paletteCount ; p1++ )
		{
			byte p2 = paletteIndex[ p1 ];
			short b = paletteSource[ i + p2 ];
			// Expands 0xRGB back into three bytes with each nibble in the high half, e.g. 0xF81
			// becomes 240,128,16.
			dataBuffer[ len++ ] = ( byte )( ( ( b >> 4 ) & 240 ) );
			dataBuffer[ len++ ] = ( byte )( b & 240 );
			dataBuffer[ len++ ] = ( byte )( ( ( b << 4 ) & 240 ) );
		}
		// The PLTE bytes changed, so the chunk CRC must be rewritten before the PNG is decoded.
		fixChecksum();
		return Image.createImage( dataBuffer, 0, dataBuffer.length );
	}
	
	/**
	 * Rebuilds the CRC32 of the currently-modified PLTE chunk in place.
	 */
	private static final void fixChecksum()
	{
		int[] lut = new int[ 256 ];
		for ( int n = 0 ; n < 256 ; n++ )
		{
			int c = n;
			for ( int k = 0 ; k < 8 ; k++ )
			{
				if ( ( c & 1 ) != 0 )
				{
					c = -306674912 ^ ( c >>> 1 );
				}
				else
				{
					c >>>= 1;
				}
			}
			lut[ n ] = c;
		}
		// Chunk length is taken from the low two bytes of the big-endian length field that sits
		// eight bytes before the data.
		int len = dataBuffer[ dataOffset - 5 ] + ( dataBuffer[ dataOffset - 6 ] << 8 );
		int crc = -1;
		// The CRC covers the four type bytes plus the data and is stored big-endian right after
		// the data.
		for ( int n = 0 ; n < len + 4 ; n++ )
		{
			crc = lut[ ( crc ^ dataBuffer[ ( dataOffset - 4 ) + n ] ) & 255 ] ^ ( crc >>> 8 );
		}
		crc = ~crc;
		dataBuffer[ dataOffset + len + 0 ] = ( byte )( ( crc >>> 24 ) & 255 );
		dataBuffer[ dataOffset + len + 1 ] = ( byte )( ( crc >>> 16 ) & 255 );
		dataBuffer[ dataOffset + len + 2 ] = ( byte )( ( crc >>> 8 ) & 255 );
		dataBuffer[ dataOffset + len + 3 ] = ( byte )( crc & 255 );
	}
	
	/**
	 * Releases recoloring state.
	 */
	public static final void release()
	{
		dataBuffer = null;
		paletteSource = null;
		palette = null;
		paletteIndex = null;
	}
}
