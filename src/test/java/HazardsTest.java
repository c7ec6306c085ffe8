import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HazardsTest {
    static PlayerActor p;

    /** Waits for the player's death and the level's restart. */
    static void dies() throws Exception {
        dead();
        restart();
    }

    static void dead() throws Exception {
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.actorState == PlayerActor.DEAD;
            }
        });
    }

    static void restart() throws Exception {
        Play.closePanel();
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.actorState == PlayerActor.IDLE;
            }
        });
    }

    static void rests(final int x, final int y) throws InterruptedException {
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return Play.at(x, y) && p.actorState == PlayerActor.IDLE && (p.sprite.getRefPixelX() & 15) == 7;
            }
        });
    }

    @Test
    public void conveyorLasersIceMineAcidAndPit() throws Exception {
        p = Play.level(3);
        p.health = 9;

        // The conveyor carries the player along; its switch turns it round.
        Play.place(3, 1);
        rests(8, 1);
        Play.walk(Canvas.RIGHT);
        Play.place(7, 1);
        rests(2, 1);

        // The switched laser is on until its switch turns it off; the timed one goes on and off.
        Play.place(3, 3);
        dies();
        Play.place(8, 3);
        Handset.frames(10);
        Play.place(3, 3);
        Handset.frames(20);
        assertEquals(PlayerActor.IDLE, p.actorState);
        final GameObject timed = laser(2);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return timed.state == 4;
            }
        });
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return timed.state == 2;
            }
        });

        // Ice carries the player on, unless he wears gripper boots; the pit kills.
        Play.place(1, 5);
        Handset.press(Canvas.RIGHT);
        rests(9, 5);
        p.flags |= PlayerActor.FLAG_GRIP;
        Play.place(1, 5);
        Handset.press(Canvas.RIGHT);
        Handset.frames(40);
        assertTrue(p.tileX < 5);
        Play.place(4, 3);
        Play.walk(Canvas.DOWN);
        dies();

        // The mine and the acid pool move along their tracks and kill on contact.
        GameObject mine = Play.find(5);
        int y = mine.pixelY;
        Handset.frames(10);
        assertTrue(mine.pixelY != y);
        Play.place(6, 7);
        dead();
        assertEquals("the mine went off", 0, EntityManager.countByType(5));
        restart();
        Play.place(3, 7);
        dies();
        assertEquals("four deaths", 5, p.health);
    }

    static GameObject laser(int track) {
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            GameObject o = (GameObject) EntityManager.entities.elementAt(i);
            if (o.type == 7 && o.velocityX == track) {
                return o;
            }
        }
        return null;
    }
}
