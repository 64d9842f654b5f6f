/*
 * Drives whole matches through the emulated phone and checks rules by reading and setting the
 * game's fields by class and name. Each test starts a Phone, steps through menus with key presses,
 * waits on field values, and must call stop at its end. Conditions are polled with waitFor or
 * playUntil, which take a label and a predicate. Message types and phase states are compared as
 * bare numbers, and their meaning here is the one each wait's label gives.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MatchTest {
    @Test
    public void friendlyMatchBetweenTwoTeamsKicksOffAndTheClockRuns() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(0);
        phone.chooseRow(0);
        // The team choice is menu 5. RIGHT moves the selection before RIGHT_SOFT confirms, and the
        // pair read from currentPair must hold two different teams.
        phone.waitFor("the team choice", () -> phone.menuId() == 5);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMatch();
        int[] pair = (int[]) phone.get("TournamentScreen", "currentPair");
        assertNotEquals(pair[0], pair[1]);
        phone.kickOff();
        int ticks = phone.getInt("Match", "elapsedTicks");
        // The tick count is sampled after kick-off, so ten more ticks show the match clock is
        // running rather than just started.
        phone.playUntil("the clock", () -> phone.getInt("Match", "elapsedTicks") > ticks + 10);
        phone.stop();
    }

    @Test
    public void tryConversionLineOutHalfAndFullTime() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu(0);
        phone.enterCheat();
        phone.chooseRow(0);
        phone.waitFor("the team choice", () -> phone.menuId() == 5);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMatch();
        phone.kickOff();
        // half time comes while the ball is between the 22s
        phone.set("Match", "elapsedTicks", phone.getInt("Match", "halfTimeLimit") * 10 - 2);
        phone.waitFor("half time", () -> phone.getInt("Match", "messageType") == 34);
        // Half time ends the current period, and a second kickOff is needed to carry on.
        assertTrue((Boolean) phone.get("Match", "ended"));
        phone.kickOff();

        phone.waitForCarrier();
        // the ball put into touch, again while a frame moves it back with its carrier
        phone.waitFor("the line-out", () -> {
            if (phone.getInt("Match", "phaseState") == 5) {
                phone.set("Ball", "posX", 15000);
            }
            // The wait only ends when message 17 and phase state 2 hold together. A message alone,
            // while play still runs, does not count.
            return phone.getInt("Match", "messageType") == 17 && phone.getInt("Match", "phaseState") == 2;
        });
        phone.playUntil("open play", () -> phone.getInt("Match", "phaseState") == 5 && (Boolean) phone.get("Match", "ready"));

        int side = phone.diveOverTheLine();
        phone.waitFor("the try", () -> phone.getInt("Match", "messageType") == 32);
        // Only the diving side has scored, five for the try, and phase state 6 follows it.
        assertEquals(5, phone.scores()[side]);
        assertEquals(0, phone.scores()[1 - side]);
        assertEquals(6, phone.getInt("Match", "phaseState"));
        phone.playUntil("the conversion", () -> phone.getInt("Match", "messageType") != 32);
        int message = phone.getInt("Match", "messageType");
        assertTrue("conversion scored or missed: " + message, message == 36 || message == 28);
        // A conversion marked by message 36 adds two to the try's five. Any other outcome leaves
        // five.
        assertEquals(message == 36 ? 7 : 5, phone.scores()[side]);

        // Scores are taken before ending the match, because the final table read from the screen's
        // menu must repeat them in column 2 of rows 0 and 2.
        int[] before = phone.scores();
        phone.endAtKickOff();
        assertEquals(33, phone.getInt("Match", "messageType"));
        int[][] rows = (int[][]) phone.get(phone.get(phone.screen(), "menu"), "items");
        assertArrayEquals(before, new int[] {rows[0][2], rows[2][2]});
        phone.stop();
    }

    @Test
    public void theBallBouncesOffAPostOnlyAtItsLine() throws Exception {
        Phone phone = new Phone();
        phone.startFriendly();
        phone.kickOff();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.get("Match", "dialog") != null);
        // Both sides are stopped and phase 6 is forced to 5 while the pause menu is open. The
        // ball's collision test therefore runs with nothing else acting on the ball.
        Phone.setField(phone.side(0), "moving", false);
        Phone.setField(phone.side(1), "moving", false);
        phone.set("Match", "phaseState", 5);
        Object ball = phone.get("Match", "ball");
        moveBeside(phone, ball, 30000, 29000);
        // The ball ends short of the line, so its position is left as set.
        assertEquals("short of the line the ball runs on", 29000, phone.getInt("Ball", "posY"));
        moveBeside(phone, ball, 16000, 15000);
        assertEquals("over the line beside the post it bounces back", 40704, phone.getInt("Ball", "startX"));
        assertEquals(15360, phone.getInt("Ball", "startY"));

        // a fighter just short of the goal it attacks has the space to go for it
        Object squad = phone.side(0);
        Object fighter = ((Object[]) phone.get(squad, "slots"))[0];
        Phone.setField(fighter, "posX", 43776);
        // The y used depends on attacksUp, so that the fighter stands just short of whichever goal
        // his squad attacks.
        Phone.setField(fighter, "posY", (Boolean) phone.get(squad, "attacksUp") ? 15000 : 92264);
        assertTrue((Boolean) phone.call(fighter, "hasFreeSpace"));
        phone.stop();
    }

    /** Moves the loose ball from y to y beside the left post, and lets the ball test the move. */
    private static void moveBeside(Phone phone, Object ball, int fromY, int toY) throws Exception {
        phone.set("Ball", "prevX", 40500);
        phone.set("Ball", "posX", 40500);
        phone.set("Ball", "prevY", fromY);
        phone.set("Ball", "posY", toY);
        phone.call(ball, "handleCollision");
    }

    @Test
    public void theFightersWhoKickGoBackIntoPlay() throws Exception {
        Phone phone = new Phone();
        phone.startFriendly();
        phone.kickOff();
        // key 1 pressed through 15 s of play: both sides kick and pass, and the player's tackles
        phone.playUntil("15 s of play", () -> {
            phone.press(Phone.GAME_A);
            return phone.getInt("Match", "elapsedTicks") > 150;
        });
        for (int side = 0; side < 2; side++) {
            for (Object fighter : (Object[]) phone.get(phone.side(side), "slots")) {
                // the walk-off line beside the pitch lies at x 4096 and below
                assertTrue("back on the pitch", ((Number) phone.get(fighter, "posX")).intValue() > 8192);
            }
        }
        phone.stop();
    }

    @Test
    public void replayAfterATryOnlyWhenTheOptionIsOn() throws Exception {
        Phone phone = new Phone();
        phone.startFriendly();
        phone.kickOff();
        Object replay = phone.get("Match", "replay");
        phone.diveOverTheLine();
        // Mode 2 is playback in Sequencer, and nextFrame then counts the recorded frames still to
        // show. Mode 0 marks the replay's end.
        phone.waitFor("the replay", () -> (Integer) phone.call(replay, "getMode") == 2);
        assertTrue((Integer) phone.call(replay, "nextFrame") > 0);
        phone.waitFor("the end of the replay", () -> (Integer) phone.call(replay, "getMode") == 0);
        phone.stop();

        Phone off = new Phone();
        // The replay row is switched off before the match starts, so this Match is built with no
        // replay.
        off.set("TournamentScreen", "replaySetting", (byte) 0);
        off.startFriendly();
        off.kickOff();
        off.diveOverTheLine();
        off.waitFor("the try", () -> off.getInt("Match", "messageType") == 32);
        // The check waits until the match is inactive after the try, when a replay would have
        // begun.
        off.waitFor("the conversion kick", () -> !(Boolean) off.get("Match", "active"));
        assertNull(off.get("Match", "replay"));
        off.stop();
    }

    @Test
    public void soundEffectsPlayWhileTheSoundRowIsOn() throws Exception {
        Phone phone = new Phone();
        // There are three players. After kick-off, the first one sounds for the kick, and after
        // the try, the second one sounds for the whistle.
        Object[] players = (Object[]) phone.get("SoundPlayer", "players");
        assertEquals(3, players.length);
        for (Object player : players) {
            assertTrue(player instanceof Player);
        }
        phone.startFriendly();
        phone.kickOff();
        phone.waitFor("the kick's sound", () -> playing(phone, players[0]));
        phone.diveOverTheLine();
        phone.waitFor("the whistle", () -> playing(phone, players[1]));

        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the pause menu", () -> phone.get("Match", "dialog") != null);
        // Four DOWNs reach the sound row and LEFT turns it off. FIRE applies it, then DOWN and
        // FIRE leave the pause menu.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(0, ((Number) phone.get("TournamentScreen", "soundSetting")).intValue());
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor("the match again", () -> phone.get("Match", "dialog") == null);
        phone.waitFor("the whistle to end", () -> !playing(phone, players[1]));
        phone.playUntil("the conversion kick", () -> {
            for (Object player : players) {
                assertTrue("no effect while the sound row is off", !playing(phone, player));
            }
            return phone.getInt("Match", "messageType") != 32;
        });
        phone.stop();
    }

    /**
     * A player counts as playing only if it is the active one and in the STARTED state. A stopped
     * player that is still active does not count.
     */
    private static boolean playing(Phone phone, Object player) throws Exception {
        return phone.get("SoundPlayer", "activePlayer") == player && ((Player) player).getState() == Player.STARTED;
    }
}
