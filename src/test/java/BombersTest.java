/*
 * Enters the first death match area and watches the three computer bombers in real time. It then
 * stops the loop to compare the HUD with the bomb counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BombersTest {

    @Test
    public void threeComputerBombersMoveAndBombInAnUntimedArena() throws Exception {
        Arena.enter(0);
        assertFalse(GameScreen.timed);
        boolean[] moved = new boolean[4];
        boolean[] bombed = new boolean[4];
        long end = System.currentTimeMillis() + 10000;
        // left counts what is still missing for slots 1 to 3, one move and one bomb per bomber, so
        // 6 means nothing has been seen yet. The loop ends at 0 or fails after ten seconds.
        int left = 6;
        while (left > 0) {
            assertTrue("every bomber moved and bombed", System.currentTimeMillis() < end);
            left = 0;
            for (int i = 1; i < 4; i++) {
                Enemy bomber = (Enemy) GameScreen.actors[i];
                assertEquals(i, bomber.owner);
                assertTrue("one bomb at a time", BlastManager.countActive(i) <= 1);
                moved[i] |= bomber.tileX != bomber.spawnTileX || bomber.tileY != bomber.spawnTileY;
                for (int j = 0; j < 16; j++) {
                    BlastCell bomb = BlastManager.blasts[j];
                    // A bomber has bombed once any of the 16 blast cells is seen with its team and
                    // in state 2.
                    bombed[i] |= bomb != null && bomb.team == i && bomb.state == 2;
                }
                left += (moved[i] ? 0 : 1) + (bombed[i] ? 0 : 1);
            }
            Thread.sleep(20);
        }

        // The HUD shows each slot's ready bombs.
        Handset.stopLoop();
        // With the loop stopped, the radar is updated by hand so that it matches the counts read
        // next. Each slot must be bound to its actor and show as many visible sprites as that
        // actor has ready bombs.
        GameScreen.radar.update();
        for (int i = 0; i < 4; i++) {
            Radar.HudSlot slot = GameScreen.radar.slots[i];
            assertSame(GameScreen.actors[i], slot.actor);
            int shown = 0;
            for (Radar.HudSprite s = slot.sprites; s != null; s = s.next) {
                shown += s.isVisible() ? 1 : 0;
            }
            assertEquals(BlastManager.countReady(i), shown);
        }
    }
}
