/*
 * Walks the player right from (7,1) on level 2, expecting arrival at (1,3), and checks it is still
 * there 60 frames later. From (2,3), a walk left then lands at (8,1).
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TeleportTest {

    /**
     * Requires IDLE as well as the position, so a player still passing through the tile does not
     * count as arrived.
     */
    static void arrive(final int x, final int y) throws InterruptedException {
        final PlayerActor p = GameScreen.actors[0];
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return Play.at(x, y) && p.actorState == PlayerActor.IDLE;
            }
        });
    }

    @Test
    public void aPadSendsThePlayerToItsPartnerAndNotStraightBack() throws Exception {
        Play.level(2);
        Play.place(7, 1);
        Play.walk(Canvas.RIGHT);
        arrive(1, 3);
        Handset.frames(60);
        assertTrue("not sent straight back", Play.at(1, 3));

        Play.place(2, 3);
        Handset.frames(5);
        Play.walk(Canvas.LEFT);
        arrive(8, 1);
    }
}
