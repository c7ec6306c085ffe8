/*
 * Checks the flame rules against the title level's map while driving each tick by hand. The loop
 * is stopped once for the class, and each test starts with no blasts, marks or flame tiles. Bombs
 * are armed through a helper that sets a chosen fuse. Results are read back from the flame layer
 * through TileMap.isTrap and from the solid cells through TileMap.isBlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the flames rest on, on the title level (11 x 14 tiles, walls around a floor), with the
 * game loop stopped so that each tick is the test's own.
 */
public class BlastCellTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // start returns once the title menu shows with level 18 loaded, so every test below runs
        // on that map. Stopping the loop means no frame runs between the test's own ticks.
        Handset.start();
        Handset.stopLoop();
    }

    @Before
    public void clearFlames() {
        BlastManager.clearAll();
        // Every cell of the loaded map is wiped, so marks and flames left by an earlier test can
        // neither block nor burn here.
        for (int y = 0; y < TileMap.mapRows; y++) {
            for (int x = 0; x < TileMap.mapColumns; x++) {
                TileMap.markTile(x, y, 0, true);
                TileMap.setBlastTile(x, y, 0);
            }
        }
    }

    /** Places an armed bomb of the given power on a tile, its fuse at the given ticks. */
    static BlastCell bomb(int x, int y, int power, int fuse) {
        // The cell that spawn creates with 7 is found again by findReady(7) and armed on the tile
        // by tryPlace. Overwriting its timer afterwards sets the fuse: 1 lets it go off within the
        // first ticks, while 100 keeps it waiting.
        BlastManager.spawn(0, 0, 4, 1, 0, 7);
        BlastCell cell = BlastManager.findReady(7);
        assertTrue(BlastManager.tryPlace(cell, x, y, 7, power));
        cell.timer = fuse;
        return cell;
    }

    static void tick(int n) {
        // One tick runs the bomb logic and then drops finished entities, the two steps the stopped
        // loop no longer performs.
        for (int i = 0; i < n; i++) {
            GameScreen.bombs.onTick(0, 0);
            EntityManager.removeFinished(0);
        }
    }

    @Test
    public void flamesGrowToTheirPowerAndPassOverPlayersThenGoOut() {
        // Mark 105 lies on the flame's path at (6,6). isBlocked does not count it as solid, so the
        // flames are expected to pass over it.
        TileMap.markTile(6, 6, 105, false);
        bomb(5, 6, 3, 1);
        tick(3);
        // Power 3 reaches two tiles each way: d from 0 to 2 burns, while the tiles three away,
        // (8,6) and (5,9), stay clear.
        for (int d = 0; d <= 2; d++) {
            assertTrue(TileMap.isTrap(5 + d, 6));
            assertTrue(TileMap.isTrap(5 - d, 6));
            assertTrue(TileMap.isTrap(5, 6 + d));
            assertTrue(TileMap.isTrap(5, 6 - d));
        }
        assertFalse(TileMap.isTrap(8, 6));
        assertFalse(TileMap.isTrap(5, 9));

        tick(12);
        assertFalse(TileMap.isTrap(5, 6));
        assertFalse(TileMap.isTrap(6, 6));
        assertEquals(null, BlastManager.getAt(5, 6));
    }

    @Test
    public void flamesStopBeforeWallsAndBreakWhatBlocksThem() {
        // Type 14 is spawned at pixel (112, 96), which is tile (7,6) at 16 pixels a tile. The
        // assertion shows that its mark makes that cell solid.
        GameObject block = EntityManager.instance.spawn(-1, 14, 7 * 16, 6 * 16, new int[16]);
        assertTrue(TileMap.isBlocked(7, 6));
        bomb(5, 6, 4, 1);
        // This bomb sits at (1,1) next to the walls around the title level. Its flames must not
        // enter (0,1) or (1,0), yet they run down the open column to (1,3).
        bomb(1, 1, 4, 1);
        tick(4);
        assertTrue(TileMap.isTrap(6, 6));
        assertFalse(TileMap.isTrap(7, 6));
        assertFalse(TileMap.isTrap(0, 1));
        assertFalse(TileMap.isTrap(1, 0));
        assertTrue(TileMap.isTrap(1, 3));

        // Four more ticks let the block break, and its removal also clears the solid mark at
        // (7,6).
        tick(4);
        assertFalse("the broken block is gone", EntityManager.entities.contains(block));
        assertFalse(TileMap.isBlocked(7, 6));
    }

    @Test
    public void flamesSetOffTheBombsTheyReach() {
        // The first bomb's power-3 flames reach (7,6), where the second bomb waits on a fuse of
        // 100. That bomb going off early proves the chain, and its own flames then reach (9,6).
        BlastCell first = bomb(5, 6, 3, 1);
        BlastCell second = bomb(7, 6, 3, 100);
        tick(3);
        assertTrue(first.timer <= 0);
        tick(3);
        assertTrue("the second bomb went off", second.timer <= 0);
        assertTrue(TileMap.isTrap(9, 6));
    }

    @Test
    public void tileTypesAndMarksDecideWhatBlocks() {
        // (0,5) is a wall, and both (-1,5) and row mapRows lie outside the map and read as wall,
        // while (5,5) is floor.
        assertTrue(TileMap.isBlocked(0, 5));
        assertTrue(TileMap.isBlocked(-1, 5));
        assertTrue(TileMap.isBlocked(5, TileMap.mapRows));
        assertFalse(TileMap.isBlocked(5, 5));
        assertEquals(1, TileMap.tileType(0, 5));
        assertEquals(0, TileMap.tileType(5, 5));

        // The six marks listed in isBlocked make a floor cell solid. Marks 27, 28, 101 and 105 do
        // not, yet tileAt still reports them so that chasers can read them.
        int[] solid = {2, 10, 11, 14, 15, 104};
        for (int i = 0; i < solid.length; i++) {
            TileMap.markTile(5, 5, solid[i], false);
            assertTrue("mark " + solid[i], TileMap.isBlocked(5, 5));
        }
        int[] open = {27, 28, 101, 105};
        for (int i = 0; i < open.length; i++) {
            TileMap.markTile(5, 5, open[i], false);
            assertFalse("mark " + open[i], TileMap.isBlocked(5, 5));
            assertEquals("chasers see mark " + open[i], open[i], TileMap.tileAt(5, 5));
        }
        // Once the mark is cleared, floor reads 0 through tileAt, and a wall with no mark reads 1.
        TileMap.markTile(5, 5, 0, true);
        assertEquals(0, TileMap.tileAt(5, 5));
        assertEquals(1, TileMap.tileAt(0, 5));
    }
}
