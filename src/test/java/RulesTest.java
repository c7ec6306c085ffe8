/*
 * Checks the game rules by calling the player, bomb, item, score and store code directly on level
 * 0 with the loop stopped, so each update and tick happens only when a test calls it. The tests
 * share one player p, and most put back the tile, stats or state they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the campaign jobs, on level 0 with the game loop stopped. */
public class RulesTest {
    static final int FIRE = 0x100;
    static PlayerActor p;

    @BeforeClass
    public static void level() throws Exception {
        p = Play.level(0);
        Handset.stopLoop();
    }

    /**
     * Calls the bomb manager's onTick n times, advancing every bomb and flame by n ticks.
     */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            GameScreen.bombs.onTick(0, 0);
        }
    }

    @Test
    public void turningCostsTwoUpdatesThenATileTakesEight() {
        // With turnDelay 0 and the player facing down, the first two updates with 0x20 only turn
        // him. The next eight move him 16 pixels, one tile, at 2 pixels each, from x 1 to 2.
        p.actorState = PlayerActor.IDLE;
        p.setTile(1, 3);
        p.facing = PlayerActor.DIR_DOWN;
        p.turnDelay = 0;
        int x = p.sprite.getRefPixelX();
        p.update(0x20);
        p.update(0x20);
        assertEquals(x, p.sprite.getRefPixelX());
        for (int i = 0; i < 8; i++) {
            p.update(0x20);
        }
        assertEquals(x + 16, p.sprite.getRefPixelX());
        assertEquals(2, p.tileX);
        p.setTile(1, 1);
    }

    @Test
    public void oneBombAPressUpToBaseValueAndAHundredTickFuse() {
        BlastManager.clearAll();
        // countReady starts at baseValue and falls by one per bomb placed. update(0) between
        // presses lets the next FIRE count as new, while two FIRE updates in a row place only one
        // bomb.
        p.baseValue = 2;
        p.update(0);
        p.update(0);
        assertEquals(2, BlastManager.countReady(p.owner));
        p.update(FIRE);
        p.update(FIRE);
        assertEquals("a held fire key places one bomb", 1, BlastManager.countReady(p.owner));
        p.update(0);
        p.update(FIRE);
        assertEquals("one bomb a cell", 1, BlastManager.countReady(p.owner));
        p.baseValue = 1;
        BlastManager.clearAll();
        p.update(0);
        p.update(FIRE);
        p.update(0);
        assertEquals("no more than baseValue bombs at once", 0, BlastManager.countReady(p.owner));

        // The fuse is 100 ticks: after 99 the bomb at (1, 1) is still there and its cell is not
        // yet a trap.
        ticks(99);
        assertNotNull(BlastManager.getAt(1, 1));
        assertFalse(TileMap.isTrap(1, 1));
        ticks(1);
        assertTrue("the bomb goes off on its hundredth tick", TileMap.isTrap(1, 1));
        BlastManager.clearAll();
    }

    @Test
    public void bombItemsStopAtFiveBombsAndExplosionItemsAtRangeSix() {
        p.baseValue = 4;
        p.maxPower = 5;
        // applyItem returns false once a cap is reached. Type 1 raises baseValue from 4 to 5 and
        // then stops, and type 4 raises maxPower from 5 to 6 and then stops.
        assertTrue(EntityManager.applyItem(p, 1));
        assertFalse(EntityManager.applyItem(p, 1));
        assertEquals(5, p.baseValue);
        assertTrue(EntityManager.applyItem(p, 4));
        assertFalse(EntityManager.applyItem(p, 4));
        assertEquals(6, p.maxPower);
        assertEquals(5, p.baseValue);
        p.maxPower = 2;
        p.baseValue = 1;
    }

    @Test
    public void flamesReachMaxPowerLessOneCellsAndSetOffOtherBombs() {
        BlastManager.clearAll();
        // The test expects the first bomb's flames at x 2 and 3 on row 3. They set the second
        // bomb's timer to 0, so its flames reach x 4, while x 5 stays clear.
        BlastManager.spawn(1, 3, 3, 2, 0, 5);
        BlastManager.spawn(3, 3, 2, 2, 1, 5);
        BlastCell second = BlastManager.getAt(3, 3);
        BlastManager.getAt(1, 3).ignite();
        ticks(4);
        assertTrue(TileMap.isTrap(2, 3));
        assertTrue(TileMap.isTrap(3, 3));
        assertTrue("the flames set off the second bomb", TileMap.isTrap(4, 3));
        assertFalse(TileMap.isTrap(5, 3));
        assertEquals(0, second.timer);
        ticks(20);
        assertFalse("the flames die down", TileMap.isTrap(2, 3));
    }

    @Test
    public void theShieldTakesOneHitButNotTheClock() {
        // die(0) with the shield clears it and returns false, and a second die(0) also returns
        // false while invulnTimer runs. With invulnTimer cleared and the shield back, die(1), the
        // time-out case, still kills.
        p.flags |= PlayerActor.FLAG_SHIELD;
        assertFalse(p.die(0));
        assertEquals(0, p.flags & PlayerActor.FLAG_SHIELD);
        assertFalse("a short time unhurt", p.die(0));
        p.invulnTimer = 0;
        p.flags |= PlayerActor.FLAG_SHIELD;
        assertTrue("running out of time kills all the same", p.die(1));
        assertEquals(PlayerActor.DEAD, p.actorState);
        p.actorState = PlayerActor.IDLE;
    }

    @Test
    public void aHundredCoinsGiveALife() {
        // 90 + 20 = 110 leaves health at 3, while 99 + 1 = 100 adds a life and resets coinProgress
        // to 0.
        p.health = 3;
        p.coinProgress = 90;
        p.addCoins(20);
        assertEquals(3, p.health);
        p.coinProgress = 99;
        p.addCoins(1);
        assertEquals(4, p.health);
        assertEquals(0, p.coinProgress);
    }

    @Test
    public void onlyAFasterTimeIsStored() {
        // Level 2's time goes to slot 7. 75.4 s is stored as 75 and the same time again is
        // refused, while 74.5 s is kept as 74.
        GameScreen.level = 2;
        GameScreen.timeElapsed = 75400;
        assertTrue(GameScreen.savescore());
        assertEquals(75, PersistentStore.readInt(7, 0));
        assertFalse(GameScreen.savescore());
        GameScreen.timeElapsed = 74500;
        assertTrue(GameScreen.savescore());
        assertEquals(74, PersistentStore.readInt(7, 0));
        GameScreen.level = 0;
    }

    @Test
    public void saveAndLoadRoundTrip() {
        p.health = 5;
        p.maxPower = 4;
        p.baseValue = 3;
        p.coinProgress = 300;
        p.chargeA = 1;
        p.chargeB = 2;
        // saveState(10) records level 10 along with the stats. After they are zeroed, loadState
        // must restore each one and set requestedLevel to 10.
        assertTrue(PersistentStore.saveState(10));
        p.health = p.maxPower = p.baseValue = p.coinProgress = p.chargeA = p.chargeB = 0;
        assertTrue(PersistentStore.loadState());
        assertEquals(5, p.health);
        assertEquals(4, p.maxPower);
        assertEquals(3, p.baseValue);
        assertEquals(300, p.coinProgress);
        assertEquals(1, p.chargeA);
        assertEquals(2, p.chargeB);
        assertEquals(10, GameScreen.requestedLevel);
        GameScreen.levelPending = false;
    }
}
