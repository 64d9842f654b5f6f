/*
 * Walks the start-up path: picks the second language, then checks that strings come from it, that
 * the start-up screens end on banner 140, and that the main menu has title 5 and six rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void languagePickerThenStartUpScreensThenMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.waitFor("the language picker", () -> phone.menuId() == 23);
        phone.press(Phone.DOWN);
        assertEquals(1, ((Number) phone.get("TournamentScreen", "language")).intValue());
        phone.press(Phone.FIRE);
        Object engine = phone.call("GameEngine", "getInstance");
        // String 10 is read only after FIRE confirms language 1, and must then come back in
        // French.
        assertEquals("MATCH AMICAL", phone.call(engine, "getString", 10));
        phone.waitFor("the last start-up screen", () -> (Integer) phone.get(phone.screen(), "bannerTextId") == 140);
        phone.waitFor("the main menu", () -> phone.menuId() == 0);
        Object menu = phone.get(phone.screen(), "menu");
        assertEquals(5, phone.get(menu, "titleId"));
        assertEquals(6, ((int[][]) phone.get(menu, "items")).length);
        phone.stop();
    }
}
