/*
 * Drives the level-select screen through key presses on the running game. Back returns to the
 * title, and left and right step between areas while the view scrolls. Select on an area missing
 * from the level file starts nothing, and Select on an open area starts it with a full round
 * clock. Each press is followed by a waitFor on the field it should change, because its effect
 * shows only after the game has run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest {

    @Test
    public void goesBackMovesBetweenAreasAndStartsOnlyAnOpenOne() throws Exception {
        Arena.levelSelect();
        final GameScreen game = Handset.screen();
        // The screen opens on area 0. Cursor row 1 is Back, so fire there leads back to the title.
        assertEquals(0, GameScreen.selectedLevel);
        Handset.press(Canvas.DOWN);
        Handset.waitFor(() -> game.selectCursor == 1, 3000);
        Handset.press(Canvas.FIRE);
        Arena.awaitTitle();

        Arena.levelSelect();
        Handset.press(Canvas.RIGHT);
        Handset.waitFor(() -> GameScreen.selectedLevel == 1, 3000);
        // One step right gives a scrollx of 96, so the view moves with the chosen area.
        assertEquals(96, game.scrollx);
        Handset.press(Canvas.RIGHT);
        Handset.waitFor(() -> GameScreen.selectedLevel == 2, 3000);
        // Area 2 (level 27) is not in the level file: Select does nothing on it.
        final int frame = GameScreen.frameCount;
        // Waiting for more than ten frames past the snapshot gives the game time to act on Select
        // before the checks that it started nothing.
        Handset.press(Canvas.FIRE);
        Handset.waitFor(() -> GameScreen.frameCount > frame + 10, 3000);
        assertEquals(2, GameScreen.gameState);
        assertEquals(30, TileMap.currentLevel);
        assertFalse(GameScreen.levelPending);
        // A held fire key leaves the frames at their pace, at least 30 ms each.
        int code = game.getKeyCode(Canvas.FIRE);
        Handset.display().keyPressed(code);
        int held = GameScreen.frameCount;
        Thread.sleep(300);
        held = GameScreen.frameCount - held;
        Handset.display().keyReleased(code);
        // At 30 ms or more a frame, 300 ms allows at most 10 frames. The bound of 11 leaves room
        // for a frame under way at either end of the sleep.
        assertTrue(held + " frames in 300 ms", held <= 11);

        // The test goes back to area 1, then down to Back and up again, so the cursor is on the
        // area row when fire is pressed.
        Handset.press(Canvas.LEFT);
        Handset.waitFor(() -> GameScreen.selectedLevel == 1, 3000);
        Handset.press(Canvas.DOWN);
        Handset.waitFor(() -> game.selectCursor == 1, 3000);
        Handset.press(Canvas.UP);
        Handset.waitFor(() -> game.selectCursor == 0, 3000);
        // Time spent choosing does not count against the round.
        Thread.sleep(2000);
        Handset.press(Canvas.FIRE);
        Handset.waitFor(() -> TileMap.currentLevel == 26 && !GameScreen.levelPending, 3000);
        assertEquals(1, GameScreen.gameState);
        assertFalse(GameScreen.timed);
        // The round is 45900 ms, and the 900 ms margin covers the frames run between the load and
        // this check.
        assertTrue("45.9 s, less a frame or two: " + GameScreen.timeRemaining,
            GameScreen.timeRemaining <= 45900 && GameScreen.timeRemaining > 45000);
    }
}
