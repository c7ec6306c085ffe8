import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SwitchesTest {

    static GameObject byKind(int kind) {
        return EntityManager.findByKind(kind);
    }

    static void stateIs(final GameObject o, final int state) throws InterruptedException {
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return o.state == state;
            }
        });
    }

    @Test
    public void switchesDriveSpikesTheExitAndTheGoldDoor() throws Exception {
        Play.level(2);
        final GameObject spikes = byKind(1), door = byKind(2), exit = byKind(3);
        assertEquals("the switched spikes start raised", 1, spikes.state);

        // The silver switch flips its spikes each time the player arrives on it.
        Play.place(3, 3);
        stateIs(spikes, 2);
        Play.place(2, 3);
        Handset.frames(3);
        Play.place(3, 3);
        stateIs(spikes, 1);

        // The timed spikes rise and fall by themselves.
        GameObject timed = EntityManager.findEntity(7, 3, 4);
        stateIs(timed, 1);
        stateIs(timed, 0);

        // The latch switch shows the hidden exit once and for all.
        assertFalse(exit.sprite.isVisible());
        Play.place(5, 5);
        Handset.frames(3);
        Play.place(6, 5);
        Handset.frames(3);
        Play.place(5, 5);
        Handset.frames(3);
        assertTrue(exit.sprite.isVisible());

        // The push block, pushed down onto the gold switch, holds the gold door open.
        assertTrue(TileMap.isBlocked(3, 5));
        Play.place(8, 4);
        Play.walk(Canvas.DOWN);
        assertTrue("the block rests on the switch", EntityManager.findEntity(8, 6, 15) != null);
        assertEquals(1, door.state & 1);
        assertFalse(TileMap.isBlocked(3, 5));
        Play.walk(Canvas.LEFT);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == 3;
            }
        });
    }
}
