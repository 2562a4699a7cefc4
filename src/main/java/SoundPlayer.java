/*
 * Loads audio resources into memory and plays them through MMAPI players, one track at a time.
 * setSources must run first: it normalises the paths, creates two player slots with their state
 * arrays, and reads every track into a byte array. allocatePlayer builds a Player from a track's
 * in-memory bytes. playTrack, closePlayer and the playerUpdate callback keep a state per slot in
 * playerStates, which decides whether a player is reused, rebuilt or released. playOnce, replay,
 * stopDefaultSlot and getDefaultState point playerSlot at the default slot before acting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one track at a time in a reused slot. States use the Player constants STARTED and
 * PREFETCHED, tracked in playerStates rather than queried from the Player.
 */
public final class SoundPlayer implements PlayerListener {

    public int currentTrack;
    public int volume;
    private int playerSlot;
    private int defaultPlayerSlot;
    private int lastTrack;
    private boolean looping;
    /**
     * Index within each slot's state pair that holds the tracked state; shared by all instances.
     */
    public static int stateSlot = 1;
    private String[] sourcePaths; // Sound file paths
    public int[][] playerStates; // State for each player
    private byte[][] trackData; // Audio data
    private Player[] players; // Media players

    public SoundPlayer() {
        currentTrack = -1;
        volume = 30;
        playerSlot = 0;
        defaultPlayerSlot = 0;
        lastTrack = 0;
        looping = true;
        sourcePaths = null;
        trackData = null;
    }

    /**
     * Picks the MIME type from the file ending and throws for an unknown one, which makes
     * allocatePlayer fail.
     */
    private static String getContentType(String url) throws Exception {
        if (url.endsWith("wav")) {
            return "audio/x-wav";
        } else if (url.endsWith("jts")) {
            return "audio/x-tone-seq";
        } else if (url.endsWith("mid")) {
            return "audio/midi";
        } else if (url.endsWith("mp3")) {
            return "audio/mpeg";
        } else {
            throw new Exception("Cannot guess content type from URL: " + url);
        }
    }

    public final synchronized boolean setSources(String[] sources) {
        boolean isSound = false;
        try {
            sourcePaths = new String[sources.length];
            for (int i = 0; i < sources.length; i++) {

                // Resource paths must start with '/'; "bgm" becomes "/bgm" and then "/bgm.mid"
                // below.
                if (sources[i].indexOf('/') != 0) {
                    sourcePaths[i] = "/" + sources[i];
                } else {
                    sourcePaths[i] = sources[i];
                }

                // Anything not ending in "wav" or ".mid" gets ".mid" appended, so "/a.mp3" becomes
                // "/a.mp3.mid" and plays as MIDI.
                if (!sourcePaths[i].endsWith("wav") && !sourcePaths[i].endsWith(".mid")) {
                    sourcePaths[i] = sourcePaths[i] + ".mid";
                }
            }

            players = new Player[2];
            playerStates = new int[2][];
            for (int i = 0; i < 2; i++) {
                playerStates[i] = new int[2];
            }

            trackData = new byte[sourcePaths.length][];
            // A track that cannot be read leaves a null entry here without failing the whole call.
            for (int i = 0; i < sourcePaths.length; i++) {
                trackData[i] = readTrackFile(sourcePaths[i]);
            }

            isSound = true;
        } catch (Exception e) {
            isSound = false;
        }
        return isSound;
    }

    /**
     * Creates a player in the current slot from the track bytes, registers this object as its
     * listener and applies the stored volume; returns false if any step throws.
     */
    public final synchronized boolean allocatePlayer(int index) {
        boolean result = false;

        try {
            InputStream input = openTrackStream(index);

            players[playerSlot] = Manager.createPlayer(input, getContentType(sourcePaths[index]));
            try {
                players[playerSlot].addPlayerListener(this);
            } catch (Exception e) {
            }

            try {
                input.close();
            } catch (Exception e) {
            }

            // Volume is set before the player starts, and again by playTrack after start.
            setVolume(volume);
            Thread.yield();
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private synchronized boolean playTrack(int trackIndex, int repeatCount) {
        // An index past the source list returns false without touching the players.
        if (sourcePaths.length <= trackIndex) {
            return false;
        }

        boolean result = false;

        try {
            // A slot that is already playing is not interrupted, so this call does nothing and
            // returns false.
            if (getState() == Player.STARTED) {
                return false;
            }

            // Switching tracks releases the old player; the same track keeps a prefetched player
            // for reuse.
            if (currentTrack != trackIndex) {
                closePlayer();
            }

            // Allocation happens only while the slot is neither started nor prefetched, so a
            // prefetched player is reused.
            if ((null == players)
                    || (Player.STARTED != getState())
                    && (Player.PREFETCHED != getState())) {
                if (!allocatePlayer(trackIndex)) {
                    return false;
                }
            }

            // MMAPI treats a loop count of -1 as endless repetition; playOnce passes 1.
            players[playerSlot].setLoopCount(repeatCount);
            players[playerSlot].start();

            setVolume(volume);
            // State is recorded here rather than read from the Player, and only after start has
            // returned.
            playerStates[playerSlot][stateSlot] = Player.STARTED;
            currentTrack = trackIndex;

            result = true;
        } catch (Exception e) {
            // marked prefetched, so that closePlayer releases the player that failed to start
            playerStates[playerSlot][stateSlot] = Player.PREFETCHED;
            closePlayer();
        }
        return result;
    }

    public final synchronized void stopPlayback() {
        closePlayer();
    }

    public final synchronized void closePlayer() {
        try {
            // Only a slot marked STARTED or PREFETCHED is released; otherwise nothing happens.
            if ((null == players)
                    || (Player.STARTED != getState())
                    && (Player.PREFETCHED != getState())) {
                return;
            }

            // Each release step is caught on its own, so a failing stop or deallocate does not
            // keep the slot from being cleared.
            if (Player.STARTED == getState()) {
                try {
                    players[playerSlot].stop();
                } catch (Exception e) {
                }
            }

            try {
                players[playerSlot].removePlayerListener(this);
            } catch (Exception e) {
            }
            try {
                players[playerSlot].deallocate();
            } catch (Exception e) {
            }

            try {
                players[playerSlot].close();
            } catch (Exception e) {
            }

            players[playerSlot] = null;

            // 0 is not a Player state constant, so it marks an empty slot for playTrack and
            // getState.
            playerStates[playerSlot][stateSlot] = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 before setSources has created the slot arrays.
     */
    public final int getState() {
        if (null == players) {
            return 0;
        } else {
            return playerStates[playerSlot][stateSlot];
        }
    }

    /**
     * Stores the level even if applying it fails, then applies it to every existing player; any
     * exception, including one from a missing VolumeControl, is ignored.
     */
    public final synchronized void setVolume(int volume) {
        try {
            this.volume = volume;
            for (int i = 0; i < players.length; i++) {
                if (null == players[i]) {
                    continue;
                }
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                control.setLevel(this.volume);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the track one time; with looping=false its END_OF_MEDIA marks the slot PREFETCHED, so
     * that it can be played again.
     */
    public final boolean playOnce(int trackIndex) {
        lastTrack = trackIndex;
        looping = false;
        playerSlot = defaultPlayerSlot;
        return playTrack(lastTrack, 1);
    }

    /**
     * Plays the last track passed to playOnce again, now repeating without end.
     */
    public final boolean replay() {
        playerSlot = defaultPlayerSlot;
        return playTrack(lastTrack, -1);
    }

    public final void stopDefaultSlot() {
        playerSlot = defaultPlayerSlot;
        stopPlayback();
    }

    public final int getDefaultState() {
        playerSlot = defaultPlayerSlot;
        return getState();
    }

    /**
     * On end of media with looping off, the slot is marked PREFETCHED so that the next play call
     * reuses the player.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if ((event == PlayerListener.END_OF_MEDIA) && !looping) {
                playerStates[playerSlot][stateSlot] = Player.PREFETCHED;
            }

            // When the audio device is lost, the player is released and, after a 3-second sleep on
            // the calling thread, the last track is replayed in a loop.
            if (event == PlayerListener.DEVICE_UNAVAILABLE) {
                try {
                    closePlayer();
                    Thread.yield();
                    Thread.sleep(3000L);
                    replay();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the resource one byte at a time; returns null if it cannot be opened or read.
     */
    private byte[] readTrackFile(String filePath) {
        byte[] data = null;
        try {
            InputStream input = this.getClass().getResourceAsStream(filePath);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b = input.read();
            while (b >= 0) {
                buffer.write(b);
                b = input.read();
            }

            data = buffer.toByteArray();

            input.close();

            System.gc();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Each call wraps the stored bytes in a new stream, so one track can back several players in
     * turn.
     */
    private InputStream openTrackStream(int index) {
        return new ByteArrayInputStream(trackData[index]);
    }
}
