import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays on the null sound device of stubs/null-audio.conf.
 */
public class SoundPlayerTest {

    @BeforeClass
    public static void installPhone() throws Exception {
        Phone.install();
    }

    @Test
    public void playsStopsAndReplaysTracks() throws InterruptedException {
        SoundPlayer sound = new SoundPlayer();
        // "theme" becomes /theme.mid; "missing" loads as null
        assertTrue(sound.setSources(new String[] {"theme", "/beep.wav", "missing"}));

        assertTrue(sound.playOnce(0));
        // playOnce starts the track at once.
        assertEquals(Player.STARTED, sound.getDefaultState());
        // refused while a track is started
        assertFalse(sound.playOnce(1));
        assertEquals(0, sound.currentTrack);
        sound.stopDefaultSlot();
        // After a stop the state reads 0, not a Player constant.
        assertEquals(0, sound.getDefaultState());

        assertTrue(sound.playOnce(1));
        assertEquals(1, sound.currentTrack);
        sound.setVolume(50);
        assertEquals(50, sound.volume);
        sound.stopDefaultSlot();
        // replay starts the current track again, here track 1.
        assertTrue(sound.replay());
        assertEquals(Player.STARTED, sound.getDefaultState());
        assertEquals(1, sound.currentTrack);
        sound.stopDefaultSlot();

        // played once: at its end the slot is free for another track
        assertTrue(sound.playOnce(1));
        // Waits up to 50 x 100 ms for the track to end.
        for (int wait = 0; wait < 50 && sound.getDefaultState() == Player.STARTED; wait++) {
            Thread.sleep(100);
        }
        assertEquals(Player.PREFETCHED, sound.getDefaultState());
        assertTrue(sound.playOnce(0));
        assertEquals(0, sound.currentTrack);
        sound.stopDefaultSlot();

        // the missing track fails only at play time
        assertFalse(sound.playOnce(2));
        // The failed play leaves the slot at 0.
        assertEquals(0, sound.getDefaultState());
    }
}
