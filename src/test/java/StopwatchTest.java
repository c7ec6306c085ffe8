/*
 * Loads level 4, takes the object Play.find(30) returns as a Chaser, and steps the player right
 * from (5,1) onto (6,1), which makes skipUpdates positive. The alien's pixel position must then
 * hold for 60 frames. It must change within 40 frames after skipUpdates is back at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StopwatchTest {

    @Test
    public void theStopwatchFreezesTheEnemies() throws Exception {
        Play.level(4);
        final Chaser alien = (Chaser) Play.find(30);
        Play.place(5, 1);
        Handset.press(Canvas.RIGHT);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.skipUpdates > 0;
            }
        });
        assertTrue(Play.at(6, 1));
        // The frame that took the stopwatch may still move the objects after it in the list.
        Handset.frames(1);
        int x = alien.pixelX, y = alien.pixelY;
        Handset.frames(60);
        assertEquals(x, alien.pixelX);
        assertEquals(y, alien.pixelY);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.skipUpdates == 0;
            }
        });
        Handset.frames(40);
        assertTrue("the alien moves again", x != alien.pixelX || y != alien.pixelY);
    }
}
