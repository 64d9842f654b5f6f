/*
 * Checks the menus through the emulated phone: options saved across a restart, the help text's key
 * names and scrolling, and quitting. Restarts build a new Phone on the old one's store, so
 * settings written on quit are read back. The shared quit helper confirms the quit question and
 * waits for the engine thread to finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void optionsAreKeptWhenTheGameIsStartedAgain() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(0);
        phone.chooseRow(3);
        phone.waitFor("the options", () -> phone.menuId() == 3);
        // RIGHT changes the selected row and DOWN moves on, so the first three option rows are
        // each changed once before LEFT_SOFT goes back.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the main menu", () -> phone.menuId() == 0);
        quit(phone);

        Phone again = new Phone(phone.store());
        assertEquals(1, ((Number) again.get("TournamentScreen", "durationSetting")).intValue());
        assertEquals(0, ((Number) again.get("TournamentScreen", "soundSetting")).intValue());
        assertEquals(0, ((Number) again.get("TournamentScreen", "replaySetting")).intValue());
        again.toMainMenu(0);
        again.chooseRow(3);
        again.waitFor("the options", () -> again.menuId() == 3);
        // The options screen's rows show the restored settings in column 2, each as the screen's
        // own value for the stored setting.
        int[][] rows = (int[][]) again.get(again.get(again.screen(), "menu"), "items");
        assertEquals(16, rows[0][2]);
        assertEquals(1, rows[1][2]);
        assertEquals(3, rows[2][2]);
        again.stop();
    }

    @Test
    public void helpTopicShowsTheKeyNamesAndScrolls() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(0);
        phone.chooseRow(4);
        phone.waitFor("the help topics", () -> phone.menuId() == 1);
        phone.press(Phone.FIRE);
        phone.waitFor("the first topic", () -> phone.menuId() == 28);
        Object text = phone.get(phone.screen(), "menu");
        // expandCode is only asked after measuring clears, once the text has been laid out.
        phone.waitFor("the text laid out", () -> !(Boolean) phone.get(text, "measuring"));
        assertEquals("FIRE", phone.call(text, "expandCode", 'F'));
        assertEquals("1.0.0 EFIGS", phone.call(text, "expandCode", 'V'));
        assertTrue(((String) phone.call(text, "expandCode", 'u')).startsWith("UP"));
        assertTrue((Boolean) phone.get(text, "scrollable"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Each DOWN or UP moves scrollPos by exactly one line.
        assertEquals(2, phone.get(text, "scrollPos"));
        phone.press(Phone.UP);
        assertEquals(1, phone.get(text, "scrollPos"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the help topics", () -> phone.menuId() == 1);
        phone.stop();
    }

    @Test
    public void quitAsksThenEndsTheMidletWithItsSettingsSaved() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(2);
        quit(phone);
        assertFalse(((Thread) phone.get("GameEngine", "thread")).isAlive());
        Phone again = new Phone(phone.store());
        // The argument of toMainMenu picked the language, and the restarted game reads back the
        // last one chosen.
        assertEquals("the language chosen last", 2, ((Number) again.get("TournamentScreen", "language")).intValue());
        again.stop();
    }

    private static void quit(Phone phone) throws Exception {
        phone.chooseRow(5);
        phone.waitFor("the quit question", () -> phone.menuId() == 200);
        // The quit question starts on row 1. UP moves to row 0 before FIRE confirms the quit.
        assertEquals(1, phone.get(phone.get(phone.screen(), "menu"), "selected"));
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Thread thread = (Thread) phone.get("GameEngine", "thread");
        // The wait is capped at 5 s, and callers check whether the thread really ended.
        thread.join(5000);
    }
}
