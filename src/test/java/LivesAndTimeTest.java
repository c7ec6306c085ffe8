/*
 * Plays level 0 to check the round clock: it starts near 45.9 s and counts down, and running out
 * kills the player. The level then restarts with one life fewer, a full clock and the player on
 * the start tile. Losing the last life returns to the title menu on level 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesAndTimeTest {

    @Test
    public void timeRunsOutDeathCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        final PlayerActor p = Play.level(0);
        int left = GameScreen.timeRemaining;
        assertTrue("45.9 s while the header check stays in force", left <= 45900 && left > 40000);
        Thread.sleep(500);
        assertTrue("the level timer counts down", GameScreen.timeRemaining < left);

        // A clock of 300 ms runs out within a few frames instead of after the full round.
        GameScreen.timeRemaining = 300;
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.actorState == PlayerActor.DEAD;
            }
        });
        // The level restarts with a life less and the time wound up again.
        Play.await(0);
        Play.closePanel();
        assertEquals(2, p.health);
        assertTrue(GameScreen.timeRemaining > 40000);
        assertTrue(Play.at(1, 1));

        // With one life left the next time-out ends the game, and closePanel(1) dismisses the
        // kind-1 panel shown after it.
        p.health = 1;
        GameScreen.timeRemaining = 300;
        Play.closePanel(1);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return TileMap.currentLevel == 18 && MenuManager.isShowing(5);
            }
        });
        assertEquals(0, GameScreen.gameState);
    }
}
