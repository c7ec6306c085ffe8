import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/** Plays from the title menu into a death match arena, as a player does. */
final class Arena {

    /** Death Match on the title menu; returns when the level select takes keys. */
    static void levelSelect() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() != null && GameScreen.panel == 4) {
            // A title level at index 0 opens with the intro after a round; fire closes it.
            Handset.waitFor(() -> GameScreen.panelTimer == 0, 5000);
            Handset.press(Canvas.FIRE);
        }
        Handset.start();
        // Each key waits for its effect, as a frame may come late on a busy machine.
        final MenuScreen menu = (MenuScreen) MenuManager.menuStack.lastElement();
        Handset.press(Canvas.DOWN);
        Handset.waitFor(() -> menu.cursor == 2, 3000);
        Handset.press(Canvas.FIRE);
        // The level select ignores a key already held when it opened.
        Handset.waitFor(() -> GameScreen.gameState == 2 && TileMap.currentLevel == 30
            && GameScreen.lastKeys == 0, 5000);
    }

    /** Level select, right to the area, Select, then closes the objectives. */
    static void enter(final int area) throws Exception {
        levelSelect();
        for (int i = 1; i <= area; i++) {
            final int scroll = i * 96;
            Handset.press(Canvas.RIGHT);
            Handset.waitFor(() -> Handset.screen().scrollx == scroll, 3000);
        }
        Handset.waitFor(() -> GameScreen.selectedLevel == area, 5000);
        Handset.press(Canvas.FIRE);
        Handset.waitFor(() -> GameScreen.gameState == 1 && TileMap.currentLevel == 25 + area, 5000);
        closeObjectives();
    }

    /** Closes the objectives of a level just loaded and waits until the player takes keys. */
    static void closeObjectives() throws Exception {
        Handset.waitFor(() -> !GameScreen.levelPending && GameScreen.panelTimer == 0, 5000);
        Handset.press(Canvas.FIRE);
        // The player blinks in at the start tile (state 8) before it takes keys.
        Handset.waitFor(() -> GameScreen.panelTimer < 0 && GameScreen.actors[0].actorState == 0
            && GameScreen.actors[0].lastInput == 0, 5000);
    }

    /** Holds the direction key until the player heads for the given tile, then waits there. */
    static void walk(int gameAction, final int tx, final int ty) throws Exception {
        final PlayerActor player = GameScreen.actors[0];
        int code = Handset.screen().getKeyCode(gameAction);
        Handset.display().keyPressed(code);
        Handset.waitFor(() -> player.nextTileX == tx && player.nextTileY == ty, 5000);
        Handset.display().keyReleased(code);
        Handset.waitFor(() -> player.tileX == tx && player.tileY == ty, 5000);
    }

    /** Waits until a round has ended and the title level is back. */
    static void awaitTitle() throws Exception {
        Handset.waitFor(() -> GameScreen.gameState == 0 && TileMap.currentLevel == 18
            && !GameScreen.levelPending, 5000);
    }

    /** With the loop stopped: flames on the bomber's tiles for one of its updates. */
    static void burn(PlayerActor bomber) {
        int x = bomber.tileX, y = bomber.tileY, tx = bomber.targetX, ty = bomber.targetY;
        TileMap.setBlastTile(x, y, 3);
        TileMap.setBlastTile(tx, ty, 3);
        bomber.update(0);
        TileMap.setBlastTile(x, y, 0);
        TileMap.setBlastTile(tx, ty, 0);
    }
}
