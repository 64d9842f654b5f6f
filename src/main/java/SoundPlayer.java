/*
 * Plays one sound effect at a time through MMAPI players loaded from resource files. loadAllSounds
 * builds a player per sound and keeps each sound's duration, which playSound uses as a priority
 * against the sound still playing. A single prefetched flag tracks the current sound: switching
 * sounds deallocates and re-realizes the previous one, while replaying the same sound rewinds it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer
implements PlayerListener {
    /**
     * Shared by all sounds: true once the current sound has been prefetched, and cleared when
     * another sound becomes current.
     */
    private static boolean prefetched = false;
    private static int currentSfx;
    private static String[] soundFiles;
    private static Player[] players;
    private static Player activePlayer = null;
    /**
     * Duration of the sound now playing; stopSound resets it to 0 so that any sound can start
     * next.
     */
    private static int activeDuration = 0;
    private boolean enabled = true;
    private int soundCount = 0;
    private int[] durations;
    public static String platform = "";
    private static String[][] mimeTypes = {{"audio/amr", ".amr"}, {"audio/midi", ".mid"}};
    private boolean useAmr = false;

    public SoundPlayer() {
        SoundPlayer.platform = System.getProperty("microedition.platform");
        new StringBuffer().append("microedition.platform = ").append(platform).toString();
        currentSfx = -1;
    }

    /**
     * Returns 2 when AMR is selected and 0 for MIDI.
     */
    public final int getFormat() {
        if (useAmr) {
            return 2;
        }
        return 0;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        new StringBuffer().append("playerUpdate event : ").append(event).toString();
    }

    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    public final void stopSound() {
        if (activePlayer != null) {
            try {
                activePlayer.stop();
            }
            catch (Exception e) {
                new StringBuffer().append("MMAPISound.stopSound : exception ").append(e.getMessage()).toString();
            }
        }
        activePlayer = null;
        activeDuration = 0;
    }

    public final void playSound(int index) {
        int sound;
        if (!enabled) {
            return;
        }
        int sfx = index;
        // Out-of-range indexes, and sounds whose resource was missing, are skipped without
        // playing.
        if (sfx < 0 || sfx >= soundCount) {
            new StringBuffer().append("MMAPISound.playSound : _sfx ").append(index).append("out of range 0 to ").append(soundCount - 1).toString();
            return;
        }
        Player player = players[sfx];
        if (player == null) {
            return;
        }
        int duration = durations[sfx];
        // a started sound is not interrupted by one with a lower value
        if (activePlayer != null) {
            sound = activePlayer.getState();
            // 400 is Player.STARTED, so only a sound that is still playing can block the new one.
            if (sound == 400 && duration < activeDuration) {
                new StringBuffer().append("MMAPISound.playSound :  active_player returned ").append(activePlayer.getState()).toString();
                return;
            }
        }
        // The active sound is stopped even when the new one is the same sound, so it restarts from
        // the beginning.
        stopSound();
        if (currentSfx != index) {
            prefetched = false;
            try {
                // Deallocating drops the old sound's prefetched resources, and realize returns it
                // to the realized state so it can be prefetched again later.
                players[currentSfx].deallocate();
                players[currentSfx].realize();
                players[currentSfx].addPlayerListener(this);
            }
            catch (Exception e) {
                new StringBuffer().append("MMAPISound.playSound EXCEPTION: ").append(e.toString()).toString();
                e.printStackTrace();
            }
            currentSfx = index;
        }
        try {
            sound = prefetched ? 0 : 1;
            if (sound != 0) {
                player.prefetch();
                prefetched = true;
            } else {
                player.setMediaTime(0L);
            }
            // A loop count of 1 plays the sound once.
            player.setLoopCount(1);
            player.start();
            activePlayer = player;
            activeDuration = duration;
            new StringBuffer().append("MMAPISound.playSound : ok (").append(activePlayer.hashCode()).toString();
            return;
        }
        catch (Exception e) {
            new StringBuffer().append("MMAPISound.playSound : exception ").append(e.getMessage()).toString();
        }
    }

    /**
     * Sound ids map to resource names offset by 29, e.g. id 30 loads /sfx1.mid. A missing resource
     * leaves that slot null. The durations array is kept by reference and indexed like the sounds.
     */
    public final void loadAllSounds(int[] soundIds, int[] durationArray) {
        durations = durationArray;
        soundCount = soundIds.length;
        SoundPlayer.players = new Player[soundCount];
        soundFiles = new String[soundCount];
        Player newPlayer = null;
        for (int i = 0; i < soundCount; ++i) {
            int soundId = soundIds[i];
            String mimeType = useAmr ? mimeTypes[0][0] : mimeTypes[1][0];
            String filename = new StringBuffer().append("/sfx").append(soundId - 29).append(".mid").toString();
            new StringBuffer().append("Sound file ").append(filename).append(" Loading...").toString();
            InputStream is = getClass().getResourceAsStream(filename);
            soundFiles[i] = filename;
            new StringBuffer().append("MMAPISound.loadAllSounds format = ").append(mimeType).toString();
            if (is == null) continue;
            try {
                newPlayer = Manager.createPlayer(is, mimeType);
                newPlayer.realize();
                newPlayer.addPlayerListener(this);
                players[i] = newPlayer;
                new StringBuffer().append("MMAPISound.loadAllSounds : sound ").append(soundId).append(" loaded").toString();
                continue;
            }
            catch (IOException e) {
                e.printStackTrace();
                new StringBuffer().append("MMAPISound.loadAllSounds : ioexception ").append(e.getMessage()).toString();
                continue;
            }
            catch (Exception e) {
                new StringBuffer().append("MMAPISound.loadAllSounds : exception ").append(e.getMessage()).toString();
            }
        }
    }
}
