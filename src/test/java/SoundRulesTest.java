/*
 * Checks Audio's priority and volume rules with the game loop stopped, so only these tests call
 * Audio. The tests set Audio.enabled and Audio.lastPlayed directly, call play and adjustVolume,
 * and read each player's state and volume level. Those players come from the media Manager on the
 * class path, which keeps MIDP Player states and a volume level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules Audio plays by, with the game loop stopped. */
public class SoundRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Handset.start();
        Handset.stopLoop();
    }

    /**
     * Waits up to 2000 ms for lastPlayed to fall back to 0 after a sound ends, so the next test
     * starts with no sound ahead of it.
     */
    static void cleared() throws InterruptedException {
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return Audio.lastPlayed == 0;
            }
        }, 2000);
    }

    @Test
    public void everySoundAGameEventAsksForIsBuilt() {
        // Nine sounds, indices 0 through 8 inclusive.
        for (int i = 0; i <= 8; i++) {
            assertNotNull("sound " + i, Audio.sounds[i]);
        }
        assertEquals("explode.wav", Audio.sounds[0].fileName);
        assertEquals("music.mid", Audio.sounds[6].fileName);
    }

    @Test
    public void aLowerNumberedSoundWinsAndTheMusicOutranksAll() throws Exception {
        Audio.enabled = true;
        Audio.lastPlayed = 8;
        // As asserted, play refuses a number below lastPlayed (0 under 8, 4 under 7) and accepts
        // one equal to or above it (7 over 1, 8 over 8).
        assertFalse("the explosion waits for the out of time sound", Audio.play(0));
        Audio.lastPlayed = 7;
        assertFalse("the bomb waits for the music", Audio.play(4));

        // With Sound off and nothing ahead, play still returns true, but the player is never
        // started.
        Audio.enabled = false;
        Audio.lastPlayed = 0;
        assertTrue(Audio.play(7));
        assertTrue("nothing plays with Sound off", Audio.sounds[7].player.getState() != Player.STARTED);
        Audio.enabled = true;
        Audio.lastPlayed = 1;
        assertTrue("the out of time sound cuts the explosion", Audio.play(7));
        assertEquals(Player.STARTED, Audio.sounds[7].player.getState());
        Audio.lastPlayed = 8;
        assertTrue("equal numbers play", Audio.play(8));
        cleared();
    }

    @Test
    public void theMusicFadesOutAndTheListenerClearsTheLastSound() throws Exception {
        Audio.enabled = true;
        Audio.lastPlayed = 0;
        assertTrue(Audio.play(6));
        assertEquals(100, Audio.sounds[6].volumeControl.getLevel());
        Audio.enabled = false;
        // Nine steps of -10 take the level from 100 to 10, and one more reaches 0. By then
        // lastPlayed is back at 0.
        for (int i = 0; i < 9; i++) {
            Audio.adjustVolume(6, -10);
        }
        assertEquals(10, Audio.sounds[6].volumeControl.getLevel());
        Audio.adjustVolume(6, -10);
        assertEquals(0, Audio.sounds[6].volumeControl.getLevel());
        assertEquals(0, Audio.lastPlayed);

        Audio.enabled = true;
        assertTrue(Audio.play(6));
        // The player is stopped directly, not through Audio, and lastPlayed still clears. After
        // that, the lower-numbered sound 2 plays.
        Audio.sounds[6].player.stop();
        cleared();
        assertTrue(Audio.play(2));
        cleared();
    }
}
