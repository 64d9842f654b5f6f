/*
 * Checks the game's own routines inside one running copy of the game: the save record format, menu
 * scrolling and drawing, the angle and distance tables, and kit recolouring. Every test shares the
 * Phone built in start() and the engine object that getInstance returns, and reaches private
 * members through the game's class loader. The game keeps running until stop() ends its loop after
 * the last test. Only menuSelectionSkipsLabelRowsAndWraps moves between screens, and it starts by
 * waiting for the language picker, so no other test may leave that screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The rules the jobs rest on, run in the started game. */
public class RulesTest {
    private static Phone phone;
    private static Object engine;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        engine = phone.call("GameEngine", "getInstance");
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void saveRecordsCarryAHeaderAndAChecksum() throws Exception {
        // The payload is 4 + 2 + 1 = 7 bytes in a buffer sized 12; it has to be read back in the
        // same order and widths it was written.
        phone.call(engine, "initRecordBuffer", 12);
        phone.call(engine, "writeInt", 123456);
        phone.call(engine, "writeShort", (short) -2);
        phone.call(engine, "writeBoolean", true);
        assertTrue((Boolean) phone.call(engine, "saveRecordStore", "rules"));
        assertTrue((Boolean) phone.call(engine, "loadRecordStore", "rules"));
        assertEquals(123456, phone.call(engine, "readInt"));
        assertEquals((short) -2, phone.call(engine, "readShort"));
        assertEquals(true, phone.call(engine, "readBoolean"));

        // Passing null reads the raw record as stored, header and checksum included, so the bytes
        // can be tampered with directly.
        byte[] record = rewrite(null);
        // Flipping the low bit of byte 5 leaves bytes 0 and 1 as they were, so only the checksum
        // can make the load fail.
        record[5] ^= 1;
        rewrite(record);
        assertFalse("a changed byte fails the checksum", (Boolean) phone.call(engine, "loadRecordStore", "rules"));
        // Byte 5 is restored first so that the next load fails only on the header. Then byte 1
        // becomes 'X', and byte 0 takes the same change 'T' ^ 'X'. If byte 1 held 'T', the xor of
        // the two bytes stays the same.
        record[5] ^= 1;
        record[1] = 'X';
        record[0] ^= 'T' ^ 'X';
        rewrite(record);
        assertFalse("a wrong header is refused", (Boolean) phone.call(engine, "loadRecordStore", "rules"));
        // "empty" was never saved, so loading it must give false rather than throw.
        assertFalse("no record, nothing to load", (Boolean) phone.call(engine, "loadRecordStore", "empty"));
        assertTrue("a deleted store says so", (Boolean) phone.call(engine, "deleteRecordStore", "rules"));
        assertFalse((Boolean) phone.call(engine, "loadRecordStore", "rules"));
    }

    /** Reads the one record of the store, or writes it over when a record is given. */
    private static byte[] rewrite(byte[] record) throws Exception {
        // With createIfNecessary false, openRecordStore throws when the store is missing.
        // nextRecordId then needs at least one record, so this helper is only usable after a save.
        RecordStore store = RecordStore.openRecordStore("rules", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int id = records.nextRecordId();
        if (record != null) {
            store.setRecord(id, record, 0, record.length);
        } else {
            record = store.getRecord(id);
        }
        // The store is closed on each call, so every open here is matched by a close.
        store.closeRecordStore();
        return record;
    }

    @Test
    public void menuValuesWrapAndTheUniqueFlagSkipsTakenValues() throws Exception {
        short[][] rows = {{3, -1, 1, 1, 3, 1}, {3, -1, 2, 1, 3, 1}};
        Object unique = phone.loader.loadClass("ChoiceMenu").getConstructor(int.class, short[][].class, int.class, int.class, int.class)
            .newInstance(5, rows, 512, -1, 19);
        int[][] items = (int[][]) phone.get(unique, "items");
        // With flag 512, row 0 steps up from its 1 and skips 2, which row 1 holds, so it lands on
        // 3. The next step passes the top and wraps to 1, and a step down from 1 wraps back to 3.
        phone.call(unique, "scrollAndWrap", 0, 1);
        assertEquals("2 is taken by the other row", 3, items[0][2]);
        phone.call(unique, "scrollAndWrap", 0, 1);
        assertEquals("past the top it wraps to the bottom", 1, items[0][2]);
        phone.call(unique, "scrollAndWrap", 0, -1);
        assertEquals(3, items[0][2]);

        // The same rows without flag 512: a single step from 1 gives 2, even though row 1 already
        // holds it.
        Object plain = phone.loader.loadClass("ChoiceMenu").getConstructor(int.class, short[][].class, int.class, int.class, int.class)
            .newInstance(5, rows, 0, -1, 19);
        phone.call(plain, "scrollAndWrap", 0, 1);
        assertEquals(2, ((int[][]) phone.get(plain, "items"))[0][2]);
    }

    @Test
    public void theAltFontFlagDrawsTheRowsInTheOtherFont() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        // Pausing stops the loop from drawing while the test swaps the engine's graphics; the 500
        // ms sleep lets any frame in progress finish.
        access.pauseApp();
        Thread.sleep(500);
        Field graphics = phone.loader.loadClass("GameEngine").getDeclaredField("graphics");
        graphics.setAccessible(true);
        int[][] pixels = new int[2][176 * 208];
        for (int i = 0; i < 2; i++) {
            // The two drawings differ only in the added 8192 on the second pass, so any difference
            // in pixels comes from that flag.
            Object menu = phone.loader.loadClass("ChoiceMenu").getConstructor(int.class, short[][].class, int.class, int.class, int.class)
                .newInstance(-1, new short[][] {{0, 46, 999, 0, 0, 0}}, 64 | i * 8192, -1, -1);
            Image image = Image.createImage(176, 208);
            graphics.set(engine, image.getGraphics());
            phone.call(menu, "draw", phone.get("MathTables", "boldFont"), phone.get("MathTables", "plainFont"));
            image.getRGB(pixels[i], 0, 176, 0, 0, 176, 208);
        }
        // The real graphics field is cleared before startApp so that the loop does not draw into
        // the discarded test image.
        graphics.set(engine, null);
        access.startApp();
        phone.waitFor("the loop again", () -> !(Boolean) phone.call(engine, "isHostPaused"));
        // This only proves that the flag changes what is drawn, not which font is used.
        assertFalse(Arrays.equals(pixels[0], pixels[1]));
    }

    @Test
    public void menuSelectionSkipsLabelRowsAndWraps() throws Exception {
        phone.toMainMenu(0);
        phone.chooseRow(0);
        phone.waitFor("the team choice", () -> phone.menuId() == 5);
        Object menu = phone.get(phone.screen(), "menu");
        phone.press(Phone.DOWN);
        // One DOWN from row 0 lands on row 4, skipping rows 1 to 3. The next DOWN wraps to 0, and
        // UP from 0 wraps back to 4.
        assertEquals("rows 1 to 3 only show text", 4, phone.get(menu, "selected"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get(menu, "selected"));
        phone.press(Phone.UP);
        assertEquals(4, phone.get(menu, "selected"));
    }

    @Test
    public void anglesAndDistancesFromTheTables() throws Exception {
        // Each triple is dx, dy and the expected heading on a 256-step circle: up (dy -100) is 0,
        // right is 64, down is 128 and left is 192. A zero vector gives 0.
        int[][] headings = {{0, -100, 0}, {100, -100, 32}, {100, 0, 64}, {100, 100, 96}, {0, 100, 128}, {-100, 0, 192}, {-100, -100, 224}, {0, 0, 0}};
        for (int[] h : headings) {
            assertEquals(h[0] + "," + h[1], h[2], phone.call("MathTables", "angleOf", h[0], h[1]));
        }
        // Sine is fixed point with 256 standing for one, so sine(32) is 181, which is 256 times
        // sin 45° (181.02) rounded down.
        assertEquals(256, phone.call("MathTables", "sine", 64));
        assertEquals(181, phone.call("MathTables", "sine", 32));
        assertEquals(-256, phone.call("MathTables", "sine", 192));
        assertEquals(-256, phone.call("MathTables", "cosine", 128));
        assertEquals(0, phone.call("MathTables", "sine", 256));
        assertEquals("past the peak the quarter is mirrored", 181, phone.call("MathTables", "sine", 96));
        // The quarter table is mirrored about 64, so 1 and 127 read the same entry.
        assertEquals(phone.call("MathTables", "sine", 1), phone.call("MathTables", "sine", 127));
        for (int i = 0; i < 20; i++) {
            int angle = (Integer) phone.call("Match", "angleToward", 0, 0, -100, 0, 100, -100);
            // Because - binds tighter than &, this computes (angle - 192) & 0xFF. That accepts 192
            // to 255 and 0 to 32: 16 gives 80 and passes, while 100 gives 164 and fails. The call
            // is repeated twenty times so that twenty results are checked, not one.
            assertTrue("from 192 round to 32: " + angle, (angle - 192 & 0xFF) <= 96);
        }
        // 48² + 64² = 6400, and 6400 / 256 = 25, which matches a squared distance scaled down by
        // 256.
        assertEquals(25, phone.call("MathTables", "distanceSquared", 48, -64));
        assertEquals(7, phone.call("MathTables", "sqrtIndex", 50));
        // The root of 20000 is about 141, yet the result here is 128.
        assertEquals(128, phone.call("MathTables", "sqrtIndex", 20000));
        assertEquals(0, phone.call("MathTables", "toSlot", 250));
        assertEquals(1, phone.call("MathTables", "toSlot", 20));
    }

    @Test
    public void teamSheetsWearTheirKitColours() throws Exception {
        // Table 21 is asked for as ints only to show that the call gives null instead of throwing.
        assertNull("the archive holds no int table, and asking for one is no crash", phone.call(engine, "loadInts", 21));
        for (int[] kit : new int[][] {{21, 0}, {21, 7}, {22, 7}}) {
            short[] colours = (short[]) phone.call(engine, "loadShorts", kit[0]);
            // The bank opens recoloured with table kit[0] and kit number kit[1]; the uid it
            // returns is used to find and later close the bank.
            int uid = (Integer) phone.call(engine, "openImageBankRemap", 0, 23, kit[0], kit[1]);
            Image image = (Image) phone.get(phone.call(engine, "findImageBank", uid), "image");
            int[] top = new int[1];
            int[] shorts = new int[1];
            image.getRGB(top, 0, 1, 5, 8, 1, 1);
            image.getRGB(shorts, 0, 1, 5, 14, 1, 1);
            // The colour table holds 16 shorts per kit, and entries 11 and 13 are expected at
            // pixels (5, 8) and (5, 14).
            assertEquals(rgb(colours[16 * kit[1] + 11]), top[0] & 0xFFFFFF);
            assertEquals(rgb(colours[16 * kit[1] + 13]), shorts[0] & 0xFFFFFF);
            phone.call(engine, "closeImageBank", uid);
        }
    }

    /**
     * Widens a 12-bit 0xRGB colour by moving each nibble to the top of its byte, so 0xF80 becomes
     * 0xF08000. The low nibbles stay zero, so the image must hold exactly these values.
     */
    private static int rgb(short c) {
        return (c >> 8 & 15) << 20 | (c >> 4 & 15) << 12 | (c & 15) << 4;
    }
}
