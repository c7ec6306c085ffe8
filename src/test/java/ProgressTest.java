/*
 * Runs a campaign through the title menu. Load Game fails with no save, and level 0 is won by
 * rescuing the colonist and reaching the exit, which stores its best time. Stats set on level 4
 * are saved on reaching level 5, whose exit ends the campaign. Load Game then restores those stats
 * on level 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void rescueExitBestTimeNextLevelSaveWinAndLoadGame() throws Exception {
        Handset.start();
        // Row 3 of the title menu is Load Game. With nothing saved it reports so, and the game
        // stays in state 0.
        Play.choose(3);
        assertEquals("Saved Game not Found", MenuManager.message);
        assertEquals(0, GameScreen.gameState);

        final PlayerActor p = Play.level(0);
        // The exit (type 12) starts in state 0, and rescuing the colonist (type 36) sets it to 1.
        assertEquals("the exit waits for the colonist", 0, Play.find(12).state);
        Play.walk(Canvas.DOWN);
        Play.walk(Canvas.RIGHT);
        assertTrue(Play.at(9, 3));
        assertEquals("the colonist is rescued", 0, EntityManager.countByType(36));
        assertEquals("the exit is open", 1, Play.find(12).state);
        Play.walk(Canvas.UP);

        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == 3;
            }
        });
        // The best time for level 0 is in slot 5 (level + 5), in whole seconds. It is stored at
        // the exit, so it may be one second under the panel's elapsed time: taken or taken - 1.
        int taken = GameScreen.timeElapsed / 1000;
        assertEquals(">Time Taken", GameScreen.lines[GameScreen.lineCount - 2]);
        assertEquals(">Best Time", GameScreen.lines[GameScreen.lineCount - 1]);
        int stored = PersistentStore.readInt(5, 0);
        assertTrue("the best time is stored, in seconds at the exit",
                stored > 0 && stored <= taken && stored >= taken - 1);
        Play.closePanel(3);
        Play.await(1);
        Play.closePanel();

        GameScreen.requestLevel(4);
        Play.await(4);
        Play.closePanel();
        // These stats must come back after the save made on entering level 5 and the later load
        // from the title.
        p.health = 7;
        p.coinProgress = 42;
        p.maxPower = 3;
        p.baseValue = 2;
        Play.walk(Canvas.LEFT);
        Play.closePanel(3);
        Play.await(5);
        assertEquals("Game Saved OK", MenuManager.message);
        Play.closePanel();

        Play.walk(Canvas.LEFT);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == 2;
            }
        });
        // Panel 2 is the campaign's end text.
        assertTrue(GameScreen.lines[1], GameScreen.lines[1].startsWith("You managed to defeat"));
        Play.closePanel(2);
        Play.waitFor(new Handset.Condition() {
            public boolean holds() {
                return TileMap.currentLevel == 18 && MenuManager.isShowing(5);
            }
        });

        // Load Game now finds the save and resumes on level 5 with the stats set on level 4.
        Play.choose(3);
        Play.await(5);
        assertEquals(7, p.health);
        assertEquals(42, p.coinProgress);
        assertEquals(3, p.maxPower);
        assertEquals(2, p.baseValue);
    }
}
