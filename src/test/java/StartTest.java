/*
 * Checks the state after Handset.start: menu 5 is showing over level 18, and the loader thread has
 * finished. The top MenuScreen's cursor sits at 1, moves to 2 on DOWN and returns on UP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheTitleMenuOverTheTitleLevel() throws Exception {
        Handset.start();
        assertTrue(MenuManager.isShowing(5));
        assertEquals(18, TileMap.currentLevel);
        assertTrue("the loader has finished", !GameScreen.loader.thread.isAlive());

        MenuScreen menu = (MenuScreen) MenuManager.menuStack.lastElement();
        assertEquals(1, menu.cursor);
        Handset.press(Canvas.DOWN, 1);
        assertEquals(2, menu.cursor);
        Handset.press(Canvas.UP, 1);
        assertEquals(1, menu.cursor);
    }
}
