/*
 * Checks the death match rules on the Colony arena, level 25, by stepping the game by hand. Each
 * test begins with a fresh round and the loop stopped. It then drives the actors, bombs, radar and
 * entity list itself, so that every update is one the test chose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class DeathMatchRulesTest {

    /** A fresh Colony round with the game loop stopped. */
    @Before
    public void freshRound() throws Exception {
        // The first test enters area 0 from the title menu. Later tests ask the running game for
        // level 25 again and close its objectives, so every test starts from a fresh round.
        if (TileMap.currentLevel != 25) {
            Arena.enter(0);
        } else {
            Handset.startLoop();
            GameScreen.requestLevel(25);
            Arena.closeObjectives();
        }
        Handset.stopLoop();
    }

    /**
     * One frame by hand: the four actors update first, then the bombs tick, then finished entities
     * are removed.
     */
    private static void frame() {
        for (int i = 0; i < 4; i++) {
            GameScreen.actors[i].update(0);
        }
        GameScreen.bombs.onTick(0, 0);
        EntityManager.removeFinished(0);
    }

    @Test
    public void lockedAreasAreNotInTheLevelFileAndDoNotLoad() throws Exception {
        // Levels 25, 26 and 30 are in the level file, while 27 to 29 are not. Asking for 27
        // therefore leaves level 25 loaded with gameState at 1.
        assertTrue(TileMap.isLevelUnlocked(25) && TileMap.isLevelUnlocked(26) && TileMap.isLevelUnlocked(30));
        assertFalse(TileMap.isLevelUnlocked(27) || TileMap.isLevelUnlocked(28) || TileMap.isLevelUnlocked(29));
        Handset.startLoop();
        GameScreen.requestLevel(27);
        Handset.waitFor(() -> !GameScreen.levelPending, 2000);
        assertEquals(25, TileMap.currentLevel);
        assertEquals(1, GameScreen.gameState);
    }

    @Test
    public void aBomberKeepsOneBombAtATime() {
        int[] placed = new int[4];
        // Over 300 frames, no bomber may hold two bombs at once. placed counts each sighting of a
        // bomber's armed bomb with its timer at 99.
        for (int f = 0; f < 300; f++) {
            frame();
            for (int i = 1; i < 4; i++) {
                assertTrue(BlastManager.countActive(i) <= 1);
                for (int j = 0; j < 16; j++) {
                    BlastCell bomb = BlastManager.blasts[j];
                    placed[i] += bomb != null && bomb.team == i && bomb.state == 2 && bomb.timer == 99 ? 1 : 0;
                }
            }
        }
        // A bomber that its own or another's flames killed has placed at least the bomb that did it.
        for (int i = 1; i < 4; i++) {
            // A bomber that ended dead (state 4) must have placed at least one bomb, and a living
            // one at least two.
            int least = GameScreen.actors[i].actorState == 4 ? 1 : 2;
            assertTrue("bomber " + i + " placed " + placed[i], placed[i] >= least);
        }
    }

    @Test
    public void aBomberStepsAwayFromAnArmedBomb() {
        // The player's bomb at (3, 1); bomber 1 at (5, 1) heading left toward it and the player.
        assertTrue(BlastManager.tryPlace(BlastManager.findReady(0), 3, 1, 0, 2));
        GameScreen.bombs.onTick(0, 0);
        Enemy bomber = (Enemy) GameScreen.actors[1];
        bomber.setPixelPosition(5 << 4, 1 << 4);
        bomber.direction = 3;
        for (int f = 0; f < 60; f++) {
            bomber.update(0);
            GameScreen.bombs.onTick(0, 0);
            // For 60 updates the bomber must never be on row 1 at column 4 or less, and the bomb
            // must still be armed afterwards.
            assertFalse("at " + bomber.tileX + "," + bomber.tileY, bomber.tileY == 1 && bomber.tileX <= 4);
        }
        assertTrue("the bomb is still armed", BlastManager.getAt(3, 1).timer > 0);
    }

    @Test
    public void aBomberDiesInFlamesUnlessAShieldTakesTheHit() {
        PlayerActor shielded = GameScreen.actors[1], bare = GameScreen.actors[2];
        shielded.flags |= PlayerActor.FLAG_SHIELD;
        // Flames on a shielded bomber cost only the shield: it stays in state 0 with the shield
        // bit cleared and invulnTimer running.
        Arena.burn(shielded);
        assertEquals(0, shielded.actorState);
        assertEquals(0, shielded.flags & PlayerActor.FLAG_SHIELD);
        assertTrue(shielded.invulnTimer > 0);

        int flames = EntityManager.countByType(103);
        // The bare bomber ends in state 4 and one more object of type 103 appears. After the next
        // radar update, its slot 2 has no actor.
        Arena.burn(bare);
        assertEquals(4, bare.actorState);
        assertEquals(flames + 1, EntityManager.countByType(103));
        GameScreen.radar.update();
        assertNull("its HUD slot is freed", GameScreen.radar.slots[2].actor);
    }

    @Test
    public void aHudSlotClearedAndBoundAgainShowsTheReadyBombs() {
        Radar radar = GameScreen.radar;
        radar.update();
        assertEquals(1, BlastManager.countReady(0));
        // After clearSprites(2) and binding the player to slot 0 again, the next update must show
        // the player's one ready bomb.
        radar.clearSprites(2);
        radar.bindSlot(GameScreen.actors[0], 0);
        radar.update();
        assertTrue("the player's ready bomb", radar.slots[0].sprites != null && radar.slots[0].sprites.isVisible());
    }

    @Test
    public void theExitOpensOnlyWhenFewerThanTwoRemain() {
        GameObject exit = null;
        // The exit is the last entity of type 12 in the list.
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            GameObject o = (GameObject) EntityManager.entities.elementAt(i);
            exit = o.type == 12 ? o : exit;
        }
        // Burning two bombers leaves the player and one bomber, so the exit stays at state 0.
        // Burning the third opens it to state 1 once finished entities are removed.
        Arena.burn(GameScreen.actors[1]);
        Arena.burn(GameScreen.actors[2]);
        EntityManager.removeFinished(0);
        assertEquals("the player and one bomber remain", 0, exit.state);
        Arena.burn(GameScreen.actors[3]);
        EntityManager.removeFinished(0);
        assertEquals(1, exit.state);
    }
}
