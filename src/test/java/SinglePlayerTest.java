/*
 * Drives a single-player start from the handset. After menu choice 1 it waits for gameState 1 on
 * level 0 with panel 4 up, and checks that the timed intro text scrolls upward. It then closes
 * that panel and expects the objectives text in lines, and a second close leaves the player IDLE
 * with pauseTimer at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SinglePlayerTest {

    @Test
    public void introScrollsThenObjectivesShowAndFireClosesThem() throws Exception {
        Handset.start();
        Play.choose(1);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1 && TileMap.currentLevel == 0 && GameScreen.panel == 4;
            }
        });
        assertTrue(GameScreen.timed);
        int y = GameScreen.scrollY;
        Thread.sleep(300);
        // scrollY only ever falls here, so a smaller value after the 300 ms sleep means the text
        // moved up.
        assertTrue("the intro text scrolls up", GameScreen.scrollY < y);

        Play.closePanel(4);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == 0 && GameScreen.lines[0] != null;
            }
        });
        assertTrue(GameScreen.panelTimer >= 0);
        assertTrue(GameScreen.lines[0], GameScreen.lines[0].startsWith("Blow up the block"));

        Play.closePanel();
        // The plain closePanel call resets panelTimer to -1 at once, before any frame runs.
        assertEquals(-1, GameScreen.panelTimer);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.actors[0].actorState == PlayerActor.IDLE && GameScreen.pauseTimer == 0;
            }
        });
    }
}
