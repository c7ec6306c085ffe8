import javax.microedition.lcdui.Canvas;

/** Plays campaign levels through the running game, as a player does with the keys. */
public final class Play {

    /** Picks a row of the title menu with the arrow keys and fire. */
    static void choose(int row) throws InterruptedException {
        MenuScreen menu = (MenuScreen) MenuManager.menuStack.lastElement();
        while (menu.cursor != row) {
            Handset.press(menu.cursor < row ? Canvas.DOWN : Canvas.UP);
        }
        Handset.press(Canvas.FIRE);
    }

    /** Starts Single Player from the title menu, goes on to level n and closes its objectives. */
    public static PlayerActor level(int n) throws Exception {
        Handset.start();
        GameScreen.panelState = 4; // the intro has a test of its own
        choose(1);
        await(0);
        if (n != 0) {
            GameScreen.requestLevel(n);
            await(n);
        }
        closePanel();
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.actors[0].actorState == PlayerActor.IDLE;
            }
        }, 5000);
        return GameScreen.actors[0];
    }

    /** Waits until level n is loaded and played. */
    static void await(final int n) throws InterruptedException {
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1 && TileMap.currentLevel == n && !GameScreen.levelPending;
            }
        }, 10000);
    }

    /** Waits until the text panel of the given kind (GameScreen.panel) takes fire, then closes it. */
    static void closePanel(final int panel) throws InterruptedException {
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panel == panel && GameScreen.panelTimer == 0;
            }
        }, 10000);
        Handset.press(Canvas.FIRE);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.panelTimer < 0 || GameScreen.panel != panel;
            }
        }, 5000);
    }

    static void closePanel() throws InterruptedException {
        closePanel(0);
    }

    /** Holds a direction until the player has come to rest against a wall or an object. */
    static void walk(int gameAction) throws InterruptedException {
        final PlayerActor p = GameScreen.actors[0];
        waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.pauseTimer == 0 && p.actorState != PlayerActor.REVIVE;
            }
        });
        int code = Handset.screen().getKeyCode(gameAction);
        Handset.display().keyPressed(code);
        int x, y;
        do {
            x = p.sprite.getRefPixelX();
            y = p.sprite.getRefPixelY();
            Handset.frames(6);
        } while (x != p.sprite.getRefPixelX() || y != p.sprite.getRefPixelY());
        Handset.display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Puts the player on a tile between two frames of the running game. */
    static void place(int x, int y) throws InterruptedException {
        Handset.stopLoop();
        GameScreen.actors[0].setTile(x, y);
        Handset.startLoop();
    }

    /** The first object of the given type code on the level. */
    static GameObject find(int type) {
        for (int i = 0; i < EntityManager.entities.size(); i++) {
            GameObject o = (GameObject) EntityManager.entities.elementAt(i);
            if (o.type == type) {
                return o;
            }
        }
        return null;
    }

    static boolean at(int x, int y) {
        PlayerActor p = GameScreen.actors[0];
        return p.tileX == x && p.tileY == y;
    }

    static void waitFor(Handset.Condition c) throws InterruptedException {
        Handset.waitFor(c, 15000);
    }
}
