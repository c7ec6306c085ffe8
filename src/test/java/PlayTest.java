/*
 * Plays level 0 from the start tile (1, 1). Walls and a block stop the player, and a bomb breaks
 * the block to reveal a shield. The HUD digits follow the clock and health, and at the exit the
 * shield absorbs the player's own flames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

    @Test
    public void walkBombBreakBlockTakeItemAndSurviveFlamesWithTheShield() throws Exception {
        final PlayerActor p = Play.level(0);
        assertTrue(Play.at(1, 1));

        Play.walk(Canvas.UP);
        assertTrue("a wall stops the player", Play.at(1, 1));
        Play.walk(Canvas.RIGHT);
        assertTrue("the exploding block stops the player", Play.at(2, 1));

        // The bomb is placed on the player's tile. The walks left and down take him to (1, 3), out
        // of the flames' line.
        Handset.press(Canvas.FIRE);
        assertNotNull("a bomb lies where the player stands", BlastManager.getAt(2, 1));
        Play.walk(Canvas.LEFT);
        Play.walk(Canvas.DOWN);
        assertTrue(Play.at(1, 3));

        // The flames break the block, which reveals its item: a power suit (shield).
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return EntityManager.countByType(2) == 0 && EntityManager.countByType(16) == 1;
            }
        });
        assertEquals(PlayerActor.IDLE, p.actorState);

        // The HUD shows the time left and the player's stats.
        assertTrue(GameScreen.radar.active);
        // timerDigit2 shows the tens digit of the seconds within a minute, so at 45 s it is 45 /
        // 10 % 6 = 4. The delta of 1 allows for the clock ticking between the sample and the
        // check.
        int secs = GameScreen.timeRemaining / 1000;
        assertEquals(secs / 10 % 6, Radar.timerDigit2.getFrame(), 1);
        assertEquals(p.health, Radar.statDigit0.getFrame());

        Play.walk(Canvas.UP);
        Play.walk(Canvas.RIGHT);
        assertTrue("the path is open up to the exit", Play.at(9, 1));
        assertTrue("the item was taken", (p.flags & PlayerActor.FLAG_SHIELD) != 0);
        assertEquals(0, EntityManager.countByType(16));
        assertTrue("the exit waits for the colonist", GameScreen.panelTimer < 0);

        // Standing in its own flames, the shield takes the hit.
        Handset.press(Canvas.FIRE);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return (p.flags & PlayerActor.FLAG_SHIELD) == 0;
            }
        });
        // One second lets the flames burn out. The shield is then gone, but health is still 3 and
        // the player is idle.
        Thread.sleep(1000);
        assertEquals(PlayerActor.IDLE, p.actorState);
        assertNull("the flames are out", BlastManager.getAt(9, 1));
        assertFalse(TileMap.isTrap(9, 1));
        assertEquals(3, p.health);
    }
}
