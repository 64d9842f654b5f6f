/*
 * Plays a whole five-team pool. It unlocks instant match ends, plays one real try, and checks the
 * fixture labels. It then saves and quits on the last result, starts the game again on the same
 * in-memory store, and checks that the final table and the records count the wins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TournamentTest {
    @Test
    public void poolFixturesResultsFinalTableAndRecords() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(0);
        // After the records key sequence, the left soft key ends any match at its kick-off, so
        // five matches take seconds.
        phone.enterCheat();
        phone.chooseRow(1);
        phone.waitFor("the own team choice", () -> phone.menuId() == 6);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pool choice", () -> phone.menuId() == 2);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor("the fixtures", () -> phone.menuId() == 10);
        String[] labels = (String[]) phone.get("Menu", "labels");
        assertEquals("NEXT", labels[0]);
        assertEquals("-", labels[1]);

        int wins = 0;
        for (int match = 0; match < 5; match++) {
            phone.press(Phone.RIGHT_SOFT);
            phone.waitFor("the match preview", () -> phone.menuId() == 8);
            phone.press(Phone.RIGHT_SOFT);
            phone.waitForMatch();
            // Only the first match is played for real, so at least one result carries a score from
            // a try.
            if (match == 0) {
                phone.kickOff();
                phone.diveOverTheLine();
                // The test waits for message 32 to be shown after the dive.
                phone.waitFor("the try", () -> phone.getInt("Match", "messageType") == 32);
                phone.playUntil("the restart", () -> phone.getInt("Match", "phaseState") == 1);
            }
            phone.endAtKickOff();
            int[] scores = phone.scores();
            if (scores[0] > scores[1]) {
                wins++;
            }
            // The loop stops on the last result screen, which saveQuitAndResume needs.
            if (match == 4) {
                break;
            }
            phone.press(Phone.RIGHT_SOFT);
            // After the last pool match, the fixtures can give way to the final table (11).
            phone.waitFor("the fixtures", () -> phone.menuId() == 10 || phone.menuId() == 11);
            if (match == 0) {
                String result = ((String[]) phone.get("Menu", "labels"))[0];
                // The first fixture label becomes the result, for example "W 5-0" or "L 0-5", and
                // NEXT moves down a row.
                assertEquals((scores[0] > scores[1] ? "W " : "L ") + scores[0] + "-" + scores[1], result);
                assertEquals("NEXT", ((String[]) phone.get("Menu", "labels"))[1]);
            }
        }
        assertTrue((Boolean) phone.get("TournamentScreen", "finished"));
        finalTableAndRecords(saveQuitAndResume(phone), wins);
    }

    /** On the last result of the five-team pool: pause, save and quit, then start again and resume. */
    private static Phone saveQuitAndResume(Phone phone) throws Exception {
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the pause menu", () -> phone.menuId() == 19);
        // In the pause menu: DOWN then FIRE, then UP then FIRE; the game's thread must end before
        // the restart.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Thread thread = (Thread) phone.get("GameEngine", "thread");
        thread.join(5000);
        // The new game starts on the record store of the old one.
        Phone again = new Phone(phone.store());
        again.toMainMenu(0);
        // FIRE on the first main menu row must bring back the saved last result (menu 9).
        again.press(Phone.FIRE);
        again.waitFor("the result again", () -> again.menuId() == 9);
        again.press(Phone.RIGHT_SOFT);
        return again;
    }

    private static void finalTableAndRecords(Phone phone, int wins) throws Exception {
        phone.waitFor("the final table", () -> phone.menuId() == 11);
        int team = phone.getInt("TournamentScreen", "teamIndex");
        // bestWins is indexed by the player's team and must equal the wins counted during play.
        assertEquals(wins, ((byte[]) phone.get("TournamentScreen", "bestWins"))[team]);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the main menu", () -> phone.menuId() == 0);
        phone.chooseRow(2);
        phone.waitFor("the records", () -> phone.menuId() == 15);
        // The records list has one label row before the teams, so the team's row is team + 1.
        assertEquals(String.valueOf(wins), ((String[]) phone.get("Menu", "labels"))[team + 1]);
        phone.stop();
    }
}
