/*
 * Checks the ways a match stops and goes on: the pause menu's continue, save-and-quit with a
 * one-time resume from the store, and the platform pausing and restarting the MIDlet. The clock is
 * read before and after a wait to show it stands still while paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class PauseTest {
    @Test
    public void continueThenSaveAndQuitThenResumeOnce() throws Exception {
        Phone phone = new Phone();
        phone.startFriendly();
        phone.kickOff();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.get("Match", "dialog") != null);
        int paused = phone.getInt("Match", "elapsedTicks");
        // Half a second without a tick shows the pause holds, not just a slow frame.
        Thread.sleep(500);
        assertEquals("the clock stops while paused", paused, phone.getInt("Match", "elapsedTicks"));
        phone.press(Phone.FIRE);
        phone.waitFor("the match again", () -> phone.get("Match", "dialog") == null);
        phone.playUntil("the clock", () -> phone.getInt("Match", "elapsedTicks") > paused);

        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The second pause-menu row leads to the quit question, which is dialog stage 3. UP
        // selects the confirming row.
        phone.waitFor("the quit question", () -> phone.getInt("Match", "dialogStage") == 3);
        phone.press(Phone.UP);
        // The clock and scores are read just before the confirming FIRE, so they are the values
        // the save must hold.
        int saved = phone.getInt("Match", "elapsedTicks");
        int[] scores = phone.scores();
        phone.press(Phone.FIRE);
        Thread thread = (Thread) phone.get("GameEngine", "thread");
        thread.join(5000);
        assertFalse("the game ends", thread.isAlive());

        Phone again = new Phone(phone.store());
        again.toMainMenu(0);
        assertEquals("a resume is offered", 18, again.menuId());
        again.press(Phone.FIRE);
        again.waitForMatch();
        int restored = again.getInt("Match", "elapsedTicks");
        // The restored clock may run on a little before it is read, so up to 19 ticks past the
        // saved value are allowed.
        assertTrue("the saved clock, " + saved + ", goes on: " + restored, restored >= saved && restored < saved + 20);
        assertEquals(scores[0], again.scores()[0]);
        again.stop();

        // A game started once more from the stored data gets the plain main menu, because the
        // saved match was already resumed.
        Phone third = new Phone(phone.store());
        third.toMainMenu(0);
        assertEquals("the save resumes only once", 0, third.menuId());
        third.stop();
    }

    @Test
    public void thePhonePausesAndResumesAMatch() throws Exception {
        Phone phone = new Phone();
        phone.startFriendly();
        phone.kickOff();
        // pauseApp and startApp are called here as the platform would call them.
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        // The short sleep lets the pause take hold before the clock is sampled.
        Thread.sleep(200);
        int paused = phone.getInt("Match", "elapsedTicks");
        Thread.sleep(500);
        assertEquals("the clock stands still", paused, phone.getInt("Match", "elapsedTicks"));
        access.startApp();
        // After startApp the match comes back in its pause menu, and FIRE continues it.
        phone.waitFor("the pause menu", () -> phone.get("Match", "dialog") != null);
        phone.press(Phone.FIRE);
        phone.waitFor("the match again", () -> phone.get("Match", "dialog") == null);
        phone.playUntil("the clock", () -> phone.getInt("Match", "elapsedTicks") > paused);
        phone.stop();
    }
}
