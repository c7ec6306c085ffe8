/*
 * Plays level 5 to check the push block (type 15). Holding right from (7,3) leaves it at (8,3).
 * Walking left from (9,3) sends it sliding past column 7, and the test waits until no type 29
 * remains.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BlocksTest {

    @Test
    public void aPushBlockMovesOnlyByItsArrowsAndSlidesOverTheIceOntoTheYeti() throws Exception {
        Play.level(5);
        Play.place(7, 3);
        Handset.hold(Canvas.RIGHT, 13);
        assertTrue("the block does not go right", EntityManager.findEntity(8, 3, 15) != null);

        Play.place(9, 3);
        final GameObject block = Play.find(15);
        Play.walk(Canvas.LEFT);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return EntityManager.countByType(29) == 0;
            }
        });
        assertTrue("the block slid over the ice", block.getTileX() < 7);
    }
}
