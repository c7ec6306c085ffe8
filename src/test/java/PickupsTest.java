/*
 * Plays level 1 to check pickups. Walking the first row takes every item and applies it to the
 * player's stats. A breakable block stops the player until a bomb clears it, and the path past it
 * yields ten gold nuggets before panel 3, the level-complete panel, appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickupsTest {

    @Test
    public void itemsApplyGoldCountsAndTheBreakableBlockGivesWay() throws Exception {
        final PlayerActor p = Play.level(1);
        // One walk right along row 1 passes over every type-16 pickup up to x 13.
        Play.walk(Canvas.RIGHT);
        assertTrue(Play.at(13, 1));
        assertEquals("every pickup on the row is taken", 0, EntityManager.countByType(16));
        assertEquals("two bombs", 3, p.baseValue);
        assertEquals("the explosion grows the flames", 3, p.maxPower);
        assertEquals(1, p.chargeA);
        assertEquals(1, p.chargeB);
        assertTrue("the stopwatch runs", GameScreen.skipUpdates > 0);
        assertEquals("speed, power suit, gripper boots and items 9, 10", 0x7c0, p.flags);
        assertEquals("an extra life", 4, p.health);

        Play.walk(Canvas.DOWN);
        Play.walk(Canvas.LEFT);
        assertTrue("the breakable block stops the player", Play.at(13, 3));
        // Fire at (13, 3) drops a bomb, and the walks up and left take the player away from it.
        Handset.press(Canvas.FIRE);
        Play.walk(Canvas.UP);
        Play.walk(Canvas.LEFT);
        // The test waits first for flames at (13, 1), then for the type-14 block to be gone and
        // (12, 3) to be free.
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return TileMap.isTrap(13, 1);
            }
        });
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return EntityManager.countByType(14) == 0 && !TileMap.isBlocked(12, 3);
            }
        });
        // Twenty frames pass before the player walks back through the cleared path.
        Handset.frames(20);
        Play.walk(Canvas.RIGHT);
        Play.walk(Canvas.DOWN);
        Play.walk(Canvas.LEFT);
        // The gold on the path counts ten into coinProgress and leaves no type-8 object behind.
        assertEquals("ten gold nuggets", 10, p.coinProgress);
        assertEquals(0, EntityManager.countByType(8));
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == 3;
            }
        });
    }
}
