/*
 * Checks how an arena round ends. With the three opponents burnt, the remaining player's coins
 * count down, and the exit leads to the level-complete panel without best-time lines. A player
 * killed by their own bomb gets panel 5 with the outwitted message. Both cases return to the
 * title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundEndTest {

    @Test
    public void theLastOneStandingTakesTheExitToLevelComplete() throws Exception {
        Arena.enter(0);
        // The loop is stopped while opponents 1 to 3 are burnt, so no frame runs with only some of
        // them out. Each must reach state 4.
        Handset.stopLoop();
        for (int i = 1; i < 4; i++) {
            Arena.burn(GameScreen.actors[i]);
            assertEquals(4, GameScreen.actors[i].actorState);
        }
        Handset.startLoop();
        final PlayerActor player = GameScreen.actors[0];
        // A coin is taken each frame once fewer than two remain.
        Handset.waitFor(() -> player.coinProgress < -5, 3000);

        Arena.walk(Canvas.RIGHT, 5, 1);
        Arena.walk(Canvas.DOWN, 5, 6);
        Handset.waitFor(() -> GameScreen.panel == 3 && GameScreen.lines[0] != null, 3000);
        // lines is read up to its first null. A line starting with ">" would be a time heading, as
        // on the campaign's level-complete panel.
        for (int i = 0; GameScreen.lines[i] != null; i++) {
            assertFalse("no times in an untimed round", GameScreen.lines[i].startsWith(">"));
        }
        Handset.press(Canvas.FIRE);
        Arena.awaitTitle();
    }

    @Test
    public void aKilledPlayerIsToldTheyWereOutwitted() throws Exception {
        Arena.enter(0);
        // The player drops a bomb and stays on it.
        Handset.press(Canvas.FIRE);
        // The player stands on the bomb until it kills him (state 4). The panel follows within
        // four seconds.
        Handset.waitFor(() -> GameScreen.actors[0].actorState == 4, 6000);
        Handset.waitFor(() -> GameScreen.panel == 5 && GameScreen.lines[0] != null, 4000);
        assertTrue(GameScreen.lines[0], GameScreen.lines[0].startsWith("You let them"));
        Handset.press(Canvas.FIRE);
        Arena.awaitTitle();
    }
}
