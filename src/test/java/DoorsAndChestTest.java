/*
 * Plays level 2, walking right until the player's health reaches 4. The blue door at (4,1) must
 * then be open and hidden, and the chest at (7,2) open. Both cards must be spent, and no type 102
 * left, its extra life taken by the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DoorsAndChestTest {

    @Test
    public void theBlueCardOpensTheDoorAndTheRedCardTheChest() throws Exception {
        final PlayerActor p = Play.level(2);
        assertTrue(TileMap.isBlocked(4, 1));
        assertTrue(TileMap.isBlocked(7, 2));
        Play.walk(Canvas.RIGHT);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.health == 4;
            }
        });
        assertFalse("the blue door is open", TileMap.isBlocked(4, 1));
        assertFalse(Play.find(10).sprite.isVisible());
        assertEquals("the blue card is spent", 0, p.chargeA);
        assertEquals("the chest is open", 1, Play.find(11).state);
        assertEquals("the red card is spent", 0, p.chargeB);
        assertEquals("its extra life flew to the player", 0, EntityManager.countByType(102));
    }
}
