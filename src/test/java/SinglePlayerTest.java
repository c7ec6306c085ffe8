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
                return GameScreen.gameState == 1 && TileMap.currentLevel == 0 && GameScreen.mt == 4;
            }
        });
        assertTrue(GameScreen.timed);
        int y = GameScreen.iy;
        Thread.sleep(300);
        assertTrue("the intro text scrolls up", GameScreen.iy < y);

        Play.closePanel(4);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.mt == 0 && GameScreen.lines[0] != null;
            }
        });
        assertTrue(GameScreen.menuMessage >= 0);
        assertTrue(GameScreen.lines[0], GameScreen.lines[0].startsWith("Blow up the block"));

        Play.closePanel();
        assertEquals(-1, GameScreen.menuMessage);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.actors[0].state2 == PlayerActor.IDLE && GameScreen.pauseTimer == 0;
            }
        });
    }
}
