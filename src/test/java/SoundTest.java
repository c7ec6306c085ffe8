/*
 * Turns Sound on through the menus by key presses, then waits for lastPlayed to be 7 while sound
 * 6's player is started. It then starts a game and forces the clock low. A PlayerListener counts
 * STARTED events on sound 7's player, and the test requires one while timeRemaining ends at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest {

    @Test
    public void withSoundOnTheTitlePlaysMusicAndRunningOutOfTimePlaysItsSound() throws Exception {
        Handset.start();
        Handset.press(Canvas.UP, 1);
        Handset.press(Canvas.FIRE, 1);
        Handset.press(Canvas.DOWN, 2);
        Handset.press(Canvas.FIRE, 1);
        assertTrue("Sound on", Audio.enabled);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return Audio.lastPlayed == 7 && Audio.sounds[6].player.getState() == Player.STARTED;
            }
        }, 2000);

        Handset.press(Canvas.UP, 3);
        Handset.press(Canvas.FIRE, 1);
        Handset.press(Canvas.DOWN, 1);
        Handset.press(Canvas.FIRE, 1);
        // Presses FIRE at most 40 times, stopping once gameState is 1 and panelTimer is negative.
        for (int i = 0; i < 40 && (GameScreen.gameState != 1 || GameScreen.panelTimer >= 0); i++) {
            Handset.press(Canvas.FIRE, 1);
        }
        final int[] started = {0};
        Audio.sounds[7].player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                // The == test holds because the player posts the PlayerListener constants
                // themselves as event strings.
                if (event == STARTED) {
                    started[0]++;
                }
            }
        });
        // Waits up to 5000 ms for lastPlayed to move off 7 before the timer is shortened.
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return Audio.lastPlayed != 7;
            }
        }, 5000);
        // Only 60 is left, so the count below must come from sound 7 starting as the time runs
        // out.
        GameScreen.timeRemaining = 60;
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return started[0] > 0;
            }
        }, 2000);
        assertEquals(0, GameScreen.timeRemaining);
    }
}
