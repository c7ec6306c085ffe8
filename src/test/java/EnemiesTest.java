/*
 * Plays level 4 through each of its enemies in turn. An alien (type 30) must move up, and the nest
 * (27) must be gone after sending out aliens of kind 4. The rogue bomber (28) must drop a team-99
 * bomb and die on raised spikes, and the face sucker (31) must kill the player on contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {

    static Chaser chaser(int type) {
        return (Chaser) Play.find(type);
    }

    @Test
    public void chasersHuntTheNestBreedsTheBomberBombsAndSpikesKillIt() throws Exception {
        final PlayerActor p = Play.level(4);
        final Chaser alien = chaser(30);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return alien.tileY < 5;
            }
        });

        // The nest sends out two aliens, then bursts.
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return EntityManager.countByType(27) == 0;
            }
        });
        assertTrue(EntityManager.countByTypeAndKind(30, 4) > 0);

        // The rogue bomber drops bombs.
        final Chaser bomber = chaser(28);
        // With cooldown at 0, the test waits for a bomb to appear on the bomber's own tile.
        bomber.cooldown = 0;
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return BlastManager.getAt(bomber.tileX, bomber.tileY) != null;
            }
        });
        assertEquals(99, BlastManager.getAt(bomber.tileX, bomber.tileY).team);

        // Raised spikes kill the rogue bomber: it is put on them while they stand up.
        final GameObject spikes = EntityManager.findEntity(5, 7, 4);
        Handset.Condition raised = new Handset.Condition() {
            public boolean holds() {
                return spikes.state == 1;
            }
        };
        Play.waitFor(raised);
        Handset.stopLoop();
        // The spikes may fall between being seen up and the loop stopping. The loop is restarted
        // until they are seen raised with the loop halted.
        while (!raised.holds()) {
            Handset.startLoop();
            Play.waitFor(raised);
            Handset.stopLoop();
        }
        // 80 and 112 are tiles 5 and 7 at 16 pixels a tile, the spikes' own tile. Calling
        // spikes.update next lets them act on the bomber before any frame can lower them.
        bomber.setTilePosition(80 << 4, 112 << 4);
        spikes.update();
        Handset.startLoop();
        Handset.frames(3);
        assertEquals(0, EntityManager.countByType(28));

        // Contact with the face sucker kills the player.
        Chaser sucker = chaser(31);
        Play.place(sucker.tileX, sucker.tileY);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.actorState == PlayerActor.DEAD;
            }
        });
    }
}
