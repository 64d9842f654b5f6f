/*
 * Provides the abstract game core that a MIDlet subclass builds on: a single instance, reachable
 * through getInstance, owns the canvas, the game thread and the shared drawing, input, resource,
 * audio and save facilities. start creates the canvas, loads resources, calls onInit and then
 * launches run, which snapshots the key mask, calls the subclass's update and refreshes the canvas
 * about every 100 ms until update returns false. paint exposes the Graphics only while render
 * runs, so the clip stack, tiled fills and bitmap-font text must be used from there. Resources
 * come from length-prefixed entries in archive.dat and become sprite sheets keyed by generated
 * uids, while saves go through a static record buffer guarded by an XOR byte.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameEngine implements Runnable {
	private static GameEngine instance        = null;
	private GameCanvas        canvas          = null;
	private Graphics          graphics        = null;
	private boolean           hostPaused      = false;
	private boolean           resuming        = false;
	private boolean           running         = false;
	public static Thread      thread          = null;
	private int               messageId       = -1;
	private int               messageFont     = -1;
	private int               localeIndex     = 0;
	private SpriteSheet       fontBank        = null;
	private String[]          strings         = null;
	private Random            random          = new Random();
	private Vector            imageBanks      = new Vector();
	private SpriteSheet       activeBank      = null;
	/**
	 * Bitmask with one bit per key number, changed by markKeyDown and markKeyUp; run copies it
	 * into keysCurrent once per frame, moving the old value to keysPrevious, so each frame sees a
	 * stable pair.
	 */
	private int               keysDown        = 0;
	private int               keysCurrent     = 0;
	private int               keysPrevious    = 0;
	private String[]          localeFiles     = { "english_uk.utf", "french.utf", "italian.utf", "german.utf", "spanish.utf" };
	private int               clipDepth       = 0;
	/**
	 * Ten saved clip rectangles as x, y, width, height; the row at clipDepth is the clip in force
	 * and is what the getClip methods report.
	 */
	private int[][]           clipStack       = new int[10][4];
	private int               fontHeight;
	/**
	 * Holds one decoded resource per image index when resources are not archived; when they are,
	 * archiveData holds all of archive.dat instead.
	 */
	private Object[]          cachedResources = null;
	private byte[]            archiveData     = null;
	private boolean           resourcesLoaded = false;
	private final String[]    imageTypeNames  = { "Single Image", "Packed Image", "Tiled Image", "Tile Map", "Byte Array", "Short Array", "Int Array" };
	private int               nextImageUid    = 0;
	private String[]          keyLabels       = new String[12];
	/**
	 * Game action value for each key slot, read alongside gameActionNames at the same index; -1
	 * marks a slot with no action.
	 */
	private int[]             keyCodes        = { -1, 2, 5, 1, 6, 8, 9, 10, 11, 12, -1, -1, -1 };
	/**
	 * Character codes of the keypad keys, paired by index with keyNames: 0 to 9, then POUND and
	 * ASTERISK.
	 */
	private int[]             numericKeyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42 };

	private String[] gameActionNames = { null, "LEFT", "RIGHT", "UP", "DOWN", "FIRE", null, null, null, null, null, null, null };
	private String[] keyNames        = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "POUND", "ASTERISK" };
	private boolean  anyKeyPressed   = false;
	private SoundPlayer audio = null;

	public GameEngine() {
		new FlagTable();
		instance = this;
		loadLocaleStrings();
	}

	/**
	 * Reads exactly 151 UTF strings from the file chosen by localeIndex into a fresh array. Errors
	 * are swallowed, so a missing file or one with fewer strings leaves the remaining entries
	 * null, and getString then returns null for them.
	 */
	private void loadLocaleStrings() {
		try {
			DataInputStream istream = null;
			istream = new DataInputStream(getClass().getResourceAsStream(localeFiles[localeIndex]));
			strings = new String[151];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = istream.readUTF();
			}
		}
		catch (Exception exception) {}
	}

	/**
	 * Reloads only when the index changes; it indexes localeFiles, so it must be 0 to 4.
	 */
	public final void setLanguage(int language) {
		if (localeIndex != language) {
			localeIndex = language;
			loadLocaleStrings();
		}
	}

	public final String getString(int index) {
		return strings[index];
	}

	public final String getAppVersion() {
		return TowerMIDlet.getInstance().getAppProperty("MIDlet-Version");
	}

	/**
	 * The first call builds and shows the canvas, computes key labels, loads resources, lets the
	 * subclass initialise in onInit and only then starts the thread, so update never runs before
	 * onInit. Later calls only reshow the canvas if the host had paused it, then repaint.
	 */
	protected final void start() {
		if (canvas != null) {
			if (hostPaused) {
				canvas.show();
				hostPaused = false;
			}
			canvas.repaint();
			return;
		}
		canvas = new GameCanvas();
		canvas.show();
		updateKeyLabels();
		loadResources();
		running = true;
		onInit();
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clears running, stops any playing sound and disables audio before handing over to the
	 * subclass's onPause; the flag argument is not read.
	 */
	protected final void destroy(boolean flag) throws MIDletStateChangeException {
		running = false;
		stopAudio();
		setSoundEnabled(false);
		onPause();
	}

	/**
	 * Only raises the flag; the game thread notices it at the top of its next frame and idles
	 * until it is cleared.
	 */
	protected final void requestPause() {
		hostPaused = true;
		canvas.repaint();
	}

	public static final GameEngine getInstance() {
		return instance;
	}

	public final Graphics getGraphics() {
		return graphics;
	}

	/**
	 * The Graphics field is valid only inside this call and is nulled afterwards, so drawing
	 * helpers work only while render runs. Once showMessage has set a string id, normal rendering
	 * is replaced by that string centred on a black screen in the chosen font.
	 */
	public final void paint(Graphics g) {
		graphics = g;
		if (messageId < 0) {
			render();
		}
		else {
			resetClip();
			setColor(0);
			fillClipArea();
			setFontBank(messageFont);
			drawAligned(getString(messageId), 0);
		}
		graphics = null;
	}

	public final void run() {
		boolean alive = true;
		int frames = 0;
		long idleTime = 0L;
		System.currentTimeMillis();
		while (alive) {
			if (isHostPaused()) {
				// While the host has the game paused the loop idles in 100 ms steps. It then marks itself
				// resuming and shows the canvas again before the next update.
				while (isHostPaused() && alive) {
					try {
						Thread.sleep(100L);
					}
					catch (InterruptedException e) { }
				}
				resuming = true;
				canvas.show();
			}
			// Snapshot the key mask, which input events change at any time, so keysPrevious and
			// keysCurrent describe two consecutive frames for isKeyJustPressed.
			int keys = keysDown;
			keysPrevious = keysCurrent;
			keysCurrent = keys;
			long frameStart = System.currentTimeMillis();
			boolean keepRunning = update();
			// resuming stays true for one update after a pause, letting the subclass react, and is
			// then cleared.
			resuming = false;
			if (!keepRunning)
				alive = false;
			else {
				canvas.refresh();
				long frameEnd = System.currentTimeMillis();
				int frameTime = (int) (frameEnd - frameStart);
				// Frames are paced to 100 ms: a 30 ms frame sleeps 70 ms, while one taking 100 ms
				// or more does not sleep.
				int delay = 100 - frameTime;
				int extra = 0;
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					}
					catch (Exception exception) { }
				}
				idleTime += extra;
			}
		}
		// Reached once update returns false; the engine then destroys the MIDlet itself.
		try {
			TowerMIDlet.getInstance().destroyApp(true);
			TowerMIDlet.getInstance().notifyDestroyed();
		}
		catch (MIDletStateChangeException e) { }
	}

	public final boolean isHostPaused() {
		return hostPaused;
	}

	public final boolean isResuming() {
		return resuming;
	}

	/**
	 * Pausing also sets resuming, so the first update after the pause ends sees isResuming true.
	 */
	public final void setHostPaused(boolean flag) {
		hostPaused = flag;
		if (hostPaused)
			resuming = true;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Scales the low 16 bits of a random int into 0 to range-1; for range 10 the largest value,
	 * 65535*10 >> 16, is 9. The product must fit in an int, which holds for ranges up to 32768.
	 */
	public final int nextRandom(int range) {
		int result = (random.nextInt() & 0xffff) * range >> 16;
		return result;
	}

	public abstract void onInit();

	public abstract void onPause();

	public abstract void render();

	public abstract boolean update();

	public final int getScreenWidth() {
		return canvas.screenWidth();
	}

	public final int getScreenHeight() {
		return canvas.screenHeight();
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Drops all stacked clips and restores the full screen with no translation.
	 */
	public final void resetClip() {
		clipDepth = 0;
		setClip(0, 0, getScreenWidth(), getScreenHeight());
		translateTo(0, 0);
	}

	/**
	 * Stores the rectangle in the current stack row as well as applying it, so the getClip methods
	 * and popClip see it.
	 */
	public final void setClip(int x, int y, int width, int height) {
		clipStack[clipDepth][0] = x;
		clipStack[clipDepth][1] = y;
		clipStack[clipDepth][2] = width;
		clipStack[clipDepth][3] = height;
		graphics.setClip(x, y, width, height);
	}

	/**
	 * Graphics translation is cumulative, so the current offset is subtracted to put the origin at
	 * the absolute point (x, y).
	 */
	public final void translateTo(int x, int y) {
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
	}

	public final int getClipX() {
		return clipStack[clipDepth][0];
	}

	public final int getClipY() {
		return clipStack[clipDepth][1];
	}

	public final int getClipWidth() {
		return clipStack[clipDepth][2];
	}

	public final int getClipHeight() {
		return clipStack[clipDepth][3];
	}

	/**
	 * Each push moves to a new row, keeping the previous clip stored for popClip; past ten levels
	 * the depth still counts up but nothing is stored or applied.
	 */
	public final void pushClip(int x, int y, int width, int height) {
		clipDepth++;
		if (clipDepth >= 10) {
			return;
		}
		setClip(x, y, width, height);
	}

	/**
	 * Advances the depth without changing the clip, so later setClip calls fill the new row and
	 * the matching popClip returns to the clip active here.
	 */
	public final void markClipState() {
		clipDepth++;
	}

	/**
	 * Restores the row below the current depth, the clip in force before the matching push or
	 * mark; at depth 0 it does nothing.
	 */
	public final void popClip() {
		if (clipDepth > 0) {
			clipDepth--;
			setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
		}
	}

	public final void fillClipArea() {
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	/**
	 * Returns a non-negative remainder: value -3 with modulus 8 gives 5, and -8 gives 8 rather
	 * than 0.
	 */
	private int wrapIndex(int value, int modulus) {
		if (value >= 0)
			return value % modulus;
		else
			return modulus - -value % modulus;
	}

	/**
	 * Fills the current clip with frame 0 of the active bank, repeated on a grid anchored at (x,
	 * y). Frame values 2 and 3 give the tile size, and the start is pulled back one tile so
	 * partial tiles at the left and top are covered: clip x 0, x 5 and width 16 give a start of
	 * -11, then tiles at 5, 21 and so on.
	 */
	public final void drawTiled(int x, int y) {
		if (activeBank == null) {
			return;
		}
		int tileWidth = getBankValue(0, 2);
		int tileHeight = getBankValue(0, 3);
		int clipX = getClipX();
		int clipY = getClipY();
		int clipWidth = getClipWidth();
		int clipHeight = getClipHeight();
		int startX = clipX + wrapIndex(x - clipX, tileWidth) - tileWidth;
		int startY = clipY + wrapIndex(y - clipY, tileHeight) - tileHeight;
		int tileY = startY;
		int tileX = startX;
		// Keeps the caller's clip; each tile then narrows the clip in the new row to its visible
		// part, and popClip restores the caller's clip at the end.
		markClipState();
		for (; tileY < clipY + clipHeight; tileY += tileHeight) {
			for (; tileX < clipX + clipWidth; tileX += tileWidth) {
				int drawX = tileX;
				int drawY = tileY;
				int drawWidth = tileWidth;
				int drawHeight = tileHeight;
				int offsetX = 0;
				int offsetY = 0;
				// A tile starting left of the clip is shrunk and its offset kept so the image
				// still paints from its true origin; in the example the first tile becomes x 0,
				// width 5, painted at -11.
				if (drawX < clipX) {
					drawWidth -= clipX - drawX;
					offsetX += clipX - drawX;
					drawX = clipX;
				}
				if (drawY < clipY) {
					drawHeight -= clipY - drawY;
					offsetY += clipY - drawY;
					drawY = clipY;
				}
				if (drawX + drawWidth > clipX + clipWidth) {
					drawWidth = clipX + clipWidth - drawX;
				}
				if (drawY + drawHeight > clipY + clipHeight) {
					drawHeight = clipY + clipHeight - drawY;
				}
				if (drawWidth <= 0 || drawHeight <= 0)
					continue;
				setClip(drawX, drawY, drawWidth, drawHeight);
				activeBank.paint(drawX - offsetX, drawY - offsetY, 0);
			}
			// Each row restarts at the same left column.
			tileX = startX;
		}
		popClip();
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * An id of -1 turns text drawing off. Font height comes from value 7 of frame 0; if the uid is
	 * not found the font stays null and the height falls back to 1.
	 */
	public final void setFontBank(int id) {
		if (id == -1) {
			fontBank = null;
			return;
		}
		fontBank = findImageBank(id);
		fontHeight = fontBank == null ? 1 : fontBank.getFrameValue(0, 7);
	}

	/**
	 * Maps characters to glyph frames counting from space, folding lower case onto upper case: 'A'
	 * (65) and 'a' (97) both give 33, while space gives 0, which the text methods treat as a
	 * 2-pixel gap with no glyph.
	 */
	private byte toGlyphIndex(char c) {
		char index = (char) (c - 32);
		if (index > '@')
			index -= 32;
		return (byte) index;
	}

	/**
	 * Sums each glyph's frame value 2 as its advance, using 2 pixels for a space; gives 0 when no
	 * font is set.
	 */
	public final int getStringWidth(String text) {
		if (fontBank == null)
			return 0;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			byte glyph = toGlyphIndex(text.charAt(i));
			width += glyph != 0 ? fontBank.getFrameValue(glyph, 2) : 2;
		}

		return width;
	}

	public final int getFontHeight() {
		return fontHeight;
	}

	/**
	 * Positions text inside the current clip: anchor bit 4 aligns left and 8 right, otherwise
	 * centred; bit 1 aligns top and 2 bottom, otherwise centred vertically. With anchor 0 and a
	 * clip 176 wide, a 60-pixel string starts 58 pixels in.
	 */
	public final void drawAligned(String text, int anchor) {
		int width = getStringWidth(text);
		int height = getFontHeight();
		int offsetX;
		if ((anchor & 4) != 0)
			offsetX = 0;
		else if ((anchor & 8) != 0)
			offsetX = getClipWidth() - width;
		else
			offsetX = (getClipWidth() - width) / 2;
		int offsetY;
		if ((anchor & 1) != 0)
			offsetY = 0;
		else if ((anchor & 2) != 0)
			offsetY = getClipHeight() - height;
		else
			offsetY = (getClipHeight() - height) / 2;
		drawStringAt(getClipX() + offsetX, getClipY() + offsetY, text);
	}

	/**
	 * Paints glyphs left to right from (x, y), advancing by each glyph's width; does nothing
	 * without a font.
	 */
	public final void drawStringAt(int x, int y, String text) {
		if (fontBank == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			byte glyph = toGlyphIndex(text.charAt(i));
			if (glyph == 0) {
				x += 2;
			}
			else {
				fontBank.paint(x, y, glyph);
				x += fontBank.getFrameValue(glyph, 2);
			}
		}
	}

	public final void drawStringCentered(int y, String string) {
		// Centres using the clip width alone, so the computed x does not include the clip's x
		// offset.
		drawStringAt((getClipWidth() - getStringWidth(string)) / 2, y, string);
	}

	/**
	 * Measures a resource by reading it byte by byte to the end; a missing resource or a read
	 * error gives 0.
	 */
	private int getResourceSize(String filename) {
		try {
			InputStream inputstream = filename.getClass().getResourceAsStream(filename);
			if (inputstream == null) {
				return 0;
			}
			int size = 0;
			while (inputstream.read() != -1) {
				size++;
			}
			try {
				inputstream.close();
				inputstream = null;
			}
			catch (Exception exception) {
				System.err.println("exception while closing");
			}
			return size;
		}
		catch (Exception e) {
			System.err.println("file not found");
			return 0;
		}
	}

	public final void loadResources() {
		int count = getImageCount();
		// Since isArchived returns true, the archive branch runs: all of archive.dat is read into
		// archiveData once, and setting resourcesLoaded afterwards switches loadBytes and
		// loadShorts to that in-memory copy.
		if (!isArchived()) {
			cachedResources = new Object[count];
			for (int num = 0; num < count; num++) {
				int[] info = getImageInfo(num);
				// Unarchived resources are decoded eagerly by the type in the top byte of their
				// info word: 0 stores nothing, 8 short data, 9 int data, any other type raw bytes.
				switch(info[0]) {
					case 0:
						cachedResources[num] = null;
						break;
					case 8:
						cachedResources[num] = loadShorts(num);
						break;
					case 9:
						cachedResources[num] = loadInts(num);
						break;
					default:
						cachedResources[num] = loadBytes(num);
						break;
				}
			}
		}
		else {
			try {
				int size = getResourceSize("/archive.dat");
				if (size != 0)
					;
				else {
					StringBuffer stringbuffer = new StringBuffer();
					stringbuffer.append("archive size = ").append(size);
				}
				archiveData = new byte[size];
				InputStream inputstream = instance.getClass().getResourceAsStream("/archive.dat");
				readFully(inputstream, archiveData);
				inputstream.close();
				inputstream = null;
			}
			catch (Exception exception) { }
		}
		resourcesLoaded = true;
	}

	/**
	 * Keeps reading into the remaining space and returns true as soon as the buffer is full; an
	 * exception gives false.
	 */
	private boolean readFully(InputStream inputstream, byte[] buffer) {
		int read = 0;
		int offset = 0;
		try {
			do {
				read = inputstream.read(buffer, offset, buffer.length - offset);
				offset += read;
				if (offset == buffer.length) {
					return true;
				}
			} while (read != -1 && offset <= buffer.length);
			return false;
		}
		catch (Exception exception) {
			return false;
		}
	}

	// Archive entries are stored as a 4-byte big-endian length followed by the data.
	private byte[] readArchiveEntry(InputStream stream, int n) {
		byte[] data = null;
		if (!isArchived())
			return null;
		try {
			int size = 0;
			// Walks entries from the start, skipping n of them: for n 2, entries 0 and 1 are
			// passed using their lengths and entry 2 is read. An empty target entry gives null,
			// and the stream is closed before returning, so each call needs a fresh stream.
			while (true){
			size = stream.read() << 24;
			size += stream.read() << 16;
			size += stream.read() << 8;
			size += stream.read();
			n--;
			if (n < 0) {
				if (size > 0) {
					data = new byte[size];
					readFully(stream, data);
				}
				break;
			}
			// skip may move fewer bytes than asked, so it repeats until the whole entry is passed.
			while (size > 0) {
				int skipped = 0;
				skipped = (int)stream.skip(size);
				size -= skipped;
			}
			}
			stream.close();
			stream = null;
		}
		catch (Exception e) {
			return null;
		}
		return data;
	}

	private short[] readShortEntry(InputStream stream, int n) {
		short[] data = null;
		if (!isArchived())
			return null;
		try {
			int size = 0;
			while (true){
			size = stream.read() << 24;
			size += stream.read() << 16;
			size += stream.read() << 8;
			size += stream.read();
			n--;
			if (n < 0)
				break;
			while (size > 0) {
				size -= (int)stream.skip(size);
			}
			}
			// The entry's byte length is halved into a short count, and each short is built
			// big-endian from two bytes.
			int count = size >> 1;
			if (count > 0) {
				data = new short[count];
				for (int index = 0; index < count; index++) {
					data[index] = (short) ((stream.read() << 8) + stream.read());
				}

			}
			stream.close();
			stream = null;
		}
		catch (Exception e) {
			return null;
		}
		return data;
	}

	/**
	 * After loadResources this parses a new stream over the cached archive on every call, scanning
	 * from the first entry; before that the archive is opened as a resource instead. An empty or
	 * unreadable entry gives null.
	 */
	public final byte[] loadBytes(int index) {
		if (resourcesLoaded) {
			if (!isArchived()) {
				return(byte[]) cachedResources[index];
			} else {
				return readArchiveEntry(new ByteArrayInputStream(archiveData), index);
			}
		} else if (!isArchived()) {
			String path = getResourcePath(index);
			if (path != null) {
				try {
					int len = getResourceSize(path);
					if (len <= 0) {
						return null;
					}
					byte[] data = new byte[len];
					DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
					dis.readFully(data);
					try {
						dis.close();
						dis = null;
					} catch (IOException io) {}
					return data;
				} catch (IOException ioe) {
					System.err.println(ioe.getMessage() + ", error loading : " + path);
					return null;
				}
			}
		} else {
			return readArchiveEntry(instance.getClass().getResourceAsStream("/archive.dat"), index);
		}
		return null;
	}

	/**
	 * Same lookup order as loadBytes, returning the entry as big-endian shorts.
	 */
	public final short[] loadShorts(int index) {
		short[] data = null;
		if (resourcesLoaded) {
			if (!isArchived()) {
				return (short[])cachedResources[index];
			}
			return readShortEntry(new ByteArrayInputStream(archiveData), index);
		}
		if (!isArchived()) {
			String file = getResourcePath(index);
			if (file == null) {
				return null;
			}
			try {
				int size = getResourceSize(file);
				if (size <= 0)
					return null;
				data = new short[size];
				DataInputStream dis = new DataInputStream(file.getClass().getResourceAsStream(file));
				for (int i = 0; i < size / 2; i++) {
					data[i] = dis.readShort();
				}
				try {
					dis.close();
				} catch (IOException ioexcp) {}
				return data;
			} catch (IOException e) {
				System.err.println(e.getMessage() + ", error loading : " + file);
				return null;
			}
		}
		return readShortEntry(instance.getClass().getResourceAsStream("/archive.dat"), index);
	}

	/**
	 * Returns the cached array only when resources are loaded and unarchived; otherwise it reads
	 * the file named by getResourcePath as big-endian ints, returning null when there is no path.
	 */
	public final int[] loadInts(int res){
		int size = 0;
		int[] buffer = null;
		if (resourcesLoaded && !isArchived())
			   {
			      return (int[])cachedResources[res];
			   }

			   String file = getResourcePath(res);

			   if (file == null) return null;

			   try
			   {
			      size = getResourceSize(file);

			      if (size <= 0) return null;

			      buffer = new int[size];

			      DataInputStream dis = new DataInputStream(file.getClass().getResourceAsStream(file));

			      for (int i=0; i<(size/4); i++)
			         buffer[i] = dis.readInt();

			      try
			      {
			         dis.close();
			         dis = null;
			      }
			      catch (IOException closeError) {}

			      return buffer;
			   }
			   catch (IOException exception)
			   {
			      System.err.println(exception.getMessage()+", error loading : "+file);
			   }

			   return null;
	}

	/**
	 * Builds a sprite sheet by the type in the top byte of the image's info: 1 uses the entry
	 * alone, 2 also the following entry, 3 the two 12-bit fields. Any other type returns -1 but
	 * still consumes a uid. Uids count up from 0 and are what the bank methods take.
	 */
	public final int openImageBank(int index) {
		int[] info = getImageInfo(index);
		int uid = nextImageUid++;
		switch (info[0]) {
			case 1:
				imageBanks.addElement(new SpriteSheet(uid, index));
				break;
			case 2:
				imageBanks.addElement(new SpriteSheet(uid, index, index+1));
				break;
			case 3:
				imageBanks.addElement(new SpriteSheet(uid, index, info[1], info[2], 0, 0));
				break;
			default:
				return -1;
		}
		new StringBuffer()
		.append("GameApp.openImageBank() [ id=")
		.append(String.valueOf(index)).append(" ")
		.append(" type=").append(imageTypeNames[info[0]])
		.append(" uid = ").append(uid)
		.append(" ]")
		.toString();
		return uid;
	}

	/**
	 * Only type 2 images can be remapped; the palette arguments go to the sprite sheet as given.
	 */
	public final int openImageBankRemap(int id, int paletteTable, int paletteData,
			int variant) {
		int[] info = getImageInfo(id);
		int uid = nextImageUid++;
		switch (info[0]) {
			case 2:
				imageBanks.addElement(
					new SpriteSheet(uid, id, id+1, paletteTable, paletteData, variant, 0));
				break;
			default:
				return -1;
		}
		new StringBuffer()
		.append("GameApp.openImageBankRemap() [ id=")
		.append(String.valueOf(id)).append(" ")
		.append(" type=").append(imageTypeNames[info[0]])
		.append(" palette_number=").append(variant)
		.append(" uid = ").append(uid)
		.append(" ]")
		.toString();
		return uid;
	}

	/**
	 * Clears the active bank first, even when the uid is -1 or not found, then removes the first
	 * bank with a matching uid.
	 */
	public final void closeImageBank(int uid) {
		setActiveBank(-1);
		if (uid == -1)
			return;
		for (int idx = 0; idx < imageBanks.size(); idx++) {
			SpriteSheet bank = (SpriteSheet) imageBanks.elementAt(idx);
			if (bank.getUid() == uid) {
				imageBanks.removeElementAt(idx);

				StringBuffer stringbuffer = new StringBuffer();
				stringbuffer
				.append("GameApp.closeImageBank() [ uid =")
				.append(uid).append(" ]")
				.toString();
				return;
			}
		}

			StringBuffer notFoundMessage = new StringBuffer();
			notFoundMessage
			.append("GameApp.closeImageBank() [ uid =")
			.append(uid).append(" NOT FOUND ]")
			.toString();
	}

	/**
	 * Linear search by uid; -1 and unknown uids give null, which makes the active-bank drawing
	 * methods do nothing.
	 */
	private SpriteSheet findImageBank(int uid) {
		if (uid == -1)
			return null;
		for (int idx = 0; idx < imageBanks.size(); idx++) {
			SpriteSheet imageBank = (SpriteSheet) imageBanks.elementAt(idx);
			if (imageBank.getUid() == uid)
				return imageBank;
		}

			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append("Game.getImageBank - couldn't find uid = ").append(uid);
		return null;
	}

	public final void setActiveBank(int uid) {
		activeBank = findImageBank(uid);
	}

	public final void drawBankImage(int xPos, int yPos, int seq) {
		if (activeBank != null) {
			// Only the low 16 bits of seq are used as the frame number.
			activeBank.paint(xPos, yPos, seq&0xffff);
		}
	}

	public final void setBankFrame(int seq) {
		if (activeBank != null) {
		activeBank.paintCentered(seq&0xffff);
		}
	}

	/**
	 * Gives 0 when no bank is active; drawTiled reads the tile size through this.
	 */
	public final int getBankValue(int seq, int valueNo) {
		if (activeBank != null)
			return activeBank.getFrameValue(seq&0xffff, valueNo);
		return 0;
	}

	/**
	 * True only on the first frame a key's bit is set after a frame where it was clear, so a held
	 * key reports once.
	 */
	public final boolean isKeyJustPressed(int key) {
		if ((keysCurrent & (1 << key)) != 0 && (keysPrevious & (1 << key)) == 0)
			return true;
		return false;
	}

	/**
	 * Builds a display label per key slot. The first pass gives each slot with a game action its
	 * name; then, when isNotNGage returns true, each keypad key whose game action matches a slot
	 * adds its name as primary or, if different, secondary. If keypad 4 reports slot 1's action,
	 * that label becomes "LEFT/4"; a third matching key is dropped.
	 */
	public final void updateKeyLabels() {
		String[] primary = new String[12];
		String[] secondary = new String[12];
		for (int i = 1; i < 12; i++) {
			int action = keyCodes[i];
			if (action == -1) {
				continue;
			}
			canvas.getKeyCode(action);
			primary[i] = gameActionNames[i];
		}

		if (canvas.isNotNGage()) {
			for (int k = 0; k < numericKeyCodes.length; k++) {
				int keyCode = numericKeyCodes[k];
				int gameAction = canvas.getGameAction(keyCode);
				for (int slot = 0; slot < keyCodes.length; slot++) {
					if (keyCodes[slot] == -1 || keyCodes[slot] != gameAction) {
						continue;
					}
					String keyname = keyNames[k];
			if (primary[slot] == null) {
				primary[slot] = keyname;
			} else if (secondary[slot] == null && primary[slot].compareTo(keyname) != 0) {
				secondary[slot] = keyname;
						}
					break;
				}
			}
		}
		for (int l = 1; l < 12; l++) {
		if (primary[l] == null) {
			keyLabels[l] = null;
		} else if (secondary[l] == null) {
				keyLabels[l] = primary[l];
		} else {
			keyLabels[l] = primary[l] + "/" + secondary[l];
			}
		}
	}

	public final String getKeyLabel(int index) {
		return keyLabels[index];
	}

	public final void markKeyDown(int key) {
		// Any key other than bit 0 counts as a first key press.
		if (key > 0) {
			anyKeyPressed = true;
		}
		// Bits are indexed by key number, so key numbers must stay below 32.
		keysDown |= 1 << key;
	}

	public final void markKeyUp(int key) {
		keysDown &= ~(1 << key);
	}

	public final boolean isAnyKeyPressed() {
		return anyKeyPressed;
	}

	public final boolean isAudioAvailable() {
		return true;
	}

	public final void initAudio() {
		// The sound player is only loaded when the MMAPI is present
		try {
			Class.forName("javax.microedition.media.Manager");
			// On any failure audio stays null, and the methods that use it then do nothing or
			// return -1.
			audio = (SoundPlayer)Class.forName("SoundPlayer").newInstance();
		} catch (Exception e) { }
	}

	public final int getAudioFormat() {
		if (audio != null)
			return audio.getFormat();

		return -1;
	}

	public final void loadSounds(int[] soundIds, int[] durations) {
		if (audio != null) {
			audio.loadAllSounds(soundIds, durations);
		}
	}

	public final void setSoundEnabled(boolean enabled) {
		if (audio != null)
			audio.setEnabled(enabled);
	}

	/**
	 * -1 means no sound; other ids are shifted down by 26 before reaching the player, so id 30
	 * plays player sound 4.
	 */
	public final void playSoundEffect(int sound) {
		if (audio != null) {
			if (sound == -1) {
				return;
			}
			audio.playSound(sound - 26);
		}
	}

	public final void stopAudio() {
		if (audio != null) {
			audio.stopSound();
		}
	}

	/**
	 * From the next paint on, the screen shows only this string while messageId stays set.
	 */
	public final void showMessage(int stringId, int font) {
		messageId = stringId;
		messageFont = font;
		canvas.refresh();
	}

	public final int getImageCount() {
		return FlagTable.flags.length;
	}

	public final String getResourcePath(int index) {
		return null;
	}

	/**
	 * Unpacks the flag word: the top byte is the type, followed by two 12-bit values; 0x03010020
	 * gives type 3, 16 and 32.
	 */
	public final int[] getImageInfo(int index) {
		int length = FlagTable.flags[index];
		return new int[] {
			length >> 24, length >> 12 & 0xFFF, length >> 0 & 0xFFF
		};
	}

	public final boolean isArchived() {
		return true;
	}

	private static byte recordMagic = 40;
	private static byte[] recordBuffer;
	private static int recordPos;

	// Record layout: checksum byte, 'T', 'S', magic byte, then the payload.
	public final void initRecordBuffer(int len) {
		// recordPos starts after the 4-byte header, so writes fill the payload.
		recordBuffer = new byte[len];
		recordBuffer[0] = 0;
		recordBuffer[1] = 84;
		recordBuffer[2] = 83;
		recordBuffer[3] = recordMagic;
		recordPos = 4;
	}

	public final void clearRecordBuffer() {
		recordBuffer = null;
	}

	/**
	 * Reads the first record into the buffer and accepts it only if the header matches and the XOR
	 * of all bytes, checksum included, is 0; recordPos then sits at 4, ready for the read methods.
	 * A bad header clears the buffer, while a bad checksum leaves it in place but returns false.
	 */
	public final boolean loadRecordStore(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store == null)
				return false;
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.numRecords() <= 0) {
				store.closeRecordStore();
				return false;
			}
			recordBuffer = enumeration.nextRecord();
			store.closeRecordStore();
			recordPos = 4;
			if (recordBuffer == null || recordBuffer.length < 4 || recordBuffer[1] != 84 || recordBuffer[2] != 83 || recordBuffer[3] != recordMagic) {
				clearRecordBuffer();
				return false;
			}
			byte checksum = recordBuffer[0];
			for (int i = 1; i < recordBuffer.length; i++)
				checksum ^= recordBuffer[i];
			if (checksum == 0)
				return true;
		}
		catch (RecordStoreException e) {
			return false;
		}
		return false;
	}

	public final boolean deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreException e) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the XOR of bytes 1 onward in byte 0, so the XOR over the whole record comes to 0 on
	 * load. Only the first recordPos bytes are saved; bytes after them in a buffer from
	 * initRecordBuffer are still zero and do not change the XOR. An existing record is
	 * overwritten, otherwise one is added.
	 */
	public final boolean saveRecordStore(String name) {
		byte checksum = 0;
		for (int i = 1; i < recordBuffer.length; i++)
			checksum ^= recordBuffer[i];

		recordBuffer[0] = checksum;
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store == null) {
				return false;
			}
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.numRecords() > 0) {
				int recordId = enumeration.previousRecordId();
				store.setRecord(recordId, recordBuffer, 0, recordPos);
			} else {
				store.addRecord(recordBuffer, 0, recordPos);
			}
			store.closeRecordStore();
			return true;
		}
		catch (RecordStoreException e) { }
		return false;
	}

	/**
	 * Writes past the buffer's end are dropped silently, so the buffer must be sized for the whole
	 * payload.
	 */
	public final void writeByte(byte out) {
		if (recordPos < recordBuffer.length)
			recordBuffer[recordPos++] = out;
	}

	public final void writeBoolean(boolean flag) {
		writeByte((byte)(flag ? 1 : 0));
	}

	/**
	 * Big-endian, high byte first, matching readShort and readInt.
	 */
	public final void writeShort(short value) {
		writeByte((byte)(value >>> 8 & 0xff));
		writeByte((byte)(value >>> 0 & 0xff));
	}

	public final void writeInt(int value) {
		writeByte((byte)(value >>> 24 & 0xff));
		writeByte((byte)(value >>> 16 & 0xff));
		writeByte((byte)(value >>> 8 & 0xff));
		writeByte((byte)(value >>> 0 & 0xff));
	}

	/**
	 * Reads advance recordPos without a bounds check and must follow the order in which values
	 * were written.
	 */
	public final byte readByte() {
		return recordBuffer[recordPos++];
	}

	public final boolean readBoolean() {
		if (recordBuffer[recordPos++] != 0)
			return true;
		return false;
	}

	public final short readShort() {
		// Each byte is masked with 0xff so negative bytes don't sign-extend: bytes 0x01 and 0xFF
		// give 511 rather than 255.
		return(short)(((recordBuffer[recordPos++] & 0xff) << 8) + ((recordBuffer[recordPos++] & 0xff) << 0));
	}

	public final int readInt() {
		return ((recordBuffer[recordPos++] & 0xff) << 24) + ((recordBuffer[recordPos++] & 0xff) << 16) + ((recordBuffer[recordPos++] & 0xff) << 8) + ((recordBuffer[recordPos++] & 0xff) << 0);
	}
}
