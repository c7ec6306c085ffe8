/*
 * Drives the title menu, the options screen, the text panels and the in-game menu through key
 * presses on the running game. It checks cursor wrapping, stored settings, panel paging, paused
 * play and the menu sound. The tests share the one handset opened by start(), so each begins from
 * the title menu and works its way back there for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus as a player uses them; each test starts and ends on the title menu. */
public class MenusTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Handset.start();
    }

    /**
     * This is the screen last pushed on the menu stack, which the tests read the cursor and items
     * from.
     */
    static MenuScreen top() {
        return (MenuScreen) MenuManager.menuStack.lastElement();
    }

    static void showing(final int screen) throws InterruptedException {
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return MenuManager.isShowing(screen);
            }
        }, 5000);
    }

    @Test
    public void titleMenuWrapsBetweenItsFirstAndLastItems() throws Exception {
        // The title menu opens on row 1. Up wraps to the last item, Options, and down wraps back
        // to row 1.
        assertEquals(1, top().cursor);
        Handset.press(Canvas.UP, 1);
        assertEquals("Options", ((TextLabel) top().items.elementAt(top().cursor)).text);
        Handset.press(Canvas.DOWN, 1);
        assertEquals(1, top().cursor);
    }

    @Test
    public void optionsSwitchEachSettingAndStoreIt() throws Exception {
        // Up then fire opens Options (screen 2). Its items 2 to 4 are full screen, vibration and
        // sounds, stored in slots 1 to 3.
        Handset.press(Canvas.UP, 1);
        Handset.press(Canvas.FIRE, 1);
        assertTrue(MenuManager.isShowing(2));
        for (int item = 0; item < 3; item++) {
            // Two presses per item turn the setting over and back, so each ends as it began. After
            // each press, the stored byte (2 on, 1 off), the item's bold arrow and the live effect
            // must agree.
            for (int i = 0; i < 2; i++) {
                Handset.press(Canvas.FIRE, 1);
                boolean on = item == 0 ? GameScreen.fullScreen : item == 1 ? GameScreen.vibration : GameScreen.sounds;
                assertEquals(on ? 2 : 1, PersistentStore.readByte(item + 1));
                assertEquals("its arrow", on, ((OptionCommand) top().items.elementAt(2 + item)).bold);
                if (item == 0) {
                    assertEquals(on, Handset.display().isFullScreenMode());
                }
                if (item == 2) {
                    assertEquals(on, Audio.enabled);
                }
            }
            Handset.press(Canvas.DOWN, 1);
        }
        // Four ups bring the cursor to Back, whose fire returns to screen 5.
        Handset.press(Canvas.UP, 4);
        Handset.press(Canvas.FIRE, 1);
        assertTrue("Back returns to the title menu", MenuManager.isShowing(5));
        // Down from Options wraps the title cursor back to row 1, where the next test expects it.
        Handset.press(Canvas.DOWN, 1);
    }

    @Test
    public void creditsHelpAndBestTimesPageAndCloseWithFire() throws Exception {
        // Options, then three downs, reach the first of three entries, which open in turn as
        // panels 9, 10 and 12.
        Handset.press(Canvas.UP, 1);
        Handset.press(Canvas.FIRE, 1);
        Handset.press(Canvas.DOWN, 3);
        int[] panels = {9, 10, 12};
        for (int i = 0; i < 3; i++) {
            Handset.press(Canvas.FIRE, 1);
            assertTrue(MenuManager.isShowing(panels[i]));
            // Each panel opens on its first line and down pages forward. Fire closes it back to
            // Options, and the following down moves to the next entry.
            assertEquals(0, GameScreen.firstLine);
            Handset.press(Canvas.DOWN, 1);
            assertTrue("the next page", GameScreen.firstLine > 0);
            Handset.press(Canvas.FIRE, 1);
            assertTrue(MenuManager.isShowing(2));
            Handset.press(Canvas.DOWN, 1);
        }
        // After the third panel, the down lands on Back, so fire returns to the title.
        Handset.press(Canvas.FIRE, 1);
        assertTrue(MenuManager.isShowing(5));
        Handset.press(Canvas.DOWN, 1);
    }

    @Test
    public void menuCommandPausesPlayAndItsItemsWork() throws Exception {
        // Fire on row 1 starts play. Fire is then pressed, up to 40 times, until panelTimer goes
        // negative, which closes the level's opening panels.
        Handset.press(Canvas.FIRE, 1);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 1 && !GameScreen.levelPending;
            }
        }, 5000);
        for (int i = 0; i < 40 && GameScreen.panelTimer >= 0; i++) {
            Handset.press(Canvas.FIRE, 1);
        }
        if (GameScreen.actors[0] == null) {
            // The title level has no start slot: the player is put on it as loadActor does.
            Handset.stopLoop();
            // The loop is stopped while the slot is filled, so no frame runs with the player half
            // set up.
            PlayerActor p = new PlayerActor(GameScreen.p1Pic, 32, 32, game);
            p.start(16, 16, GameScreen.bombs, 0);
            GameScreen.actors[0] = p;
            Handset.startLoop();
        }
        final PlayerActor p = GameScreen.actors[0];
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return p.hasItems();
            }
        }, 5000);

        Handset.command("Menu");
        showing(1);
        // Two frames let the menu settle before the clock is sampled, and ten more must leave
        // timeRemaining unchanged.
        Handset.frames(2);
        int left = GameScreen.timeRemaining;
        Handset.frames(10);
        assertEquals("play pauses", left, GameScreen.timeRemaining);

        Handset.press(Canvas.FIRE, 1);
        assertTrue(MenuManager.isShowing(2));
        // Two downs from the first option reach sounds, and fire turns the audio on so that the
        // menu sound's player has something to report.
        Handset.press(Canvas.DOWN, 2);
        Handset.press(Canvas.FIRE, 1);
        assertTrue("Sound on", Audio.enabled);
        final int[] started = {0};
        // The listener counts STARTED events from Audio.sounds[2]. Three ups pass vibration and
        // full screen and wrap to Back, so exactly three starts are expected, and the fire after
        // them leaves Options.
        Audio.sounds[2].player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                if (event == STARTED) {
                    started[0]++;
                }
            }
        });
        Handset.press(Canvas.UP, 3);
        Handset.waitFor(new Handset.Condition() {
            public boolean holds() {
                return started[0] >= 3;
            }
        }, 2000);
        assertEquals("each move plays the menu sound", 3, started[0]);
        Handset.press(Canvas.FIRE, 1);
        assertTrue("Back returns to the Main Menu", MenuManager.isShowing(1));

        // Two downs reach the item that closes the menu. Fire held for 10 frames closes it without
        // placing a bomb once play resumes, while a fresh press puts one on the player's tile.
        Handset.press(Canvas.DOWN, 2);
        Handset.hold(Canvas.FIRE, 10);
        assertEquals(0, MenuManager.menuCount());
        assertNull("a held fire key places no bomb", BlastManager.getAt(p.tileX, p.tileY));
        Handset.press(Canvas.FIRE, 1);
        assertNotNull(BlastManager.getAt(p.tileX, p.tileY));

        // One down on the Main Menu and fire quit to the title, where the level is 18 with no load
        // pending.
        Handset.command("Menu");
        showing(1);
        Handset.press(Canvas.DOWN, 1);
        Handset.press(Canvas.FIRE, 1);
        showing(5);
        assertEquals(18, TileMap.currentLevel);
        assertFalse(GameScreen.levelPending);
    }
}
