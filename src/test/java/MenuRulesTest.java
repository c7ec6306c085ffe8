/*
 * Checks menu, preference, best-time and font rules by calling game methods directly with the loop
 * stopped, so each call takes effect at once with no waiting. The one GameScreen from start()
 * serves the drawing test. The preferences test builds fresh GameScreen instances so that the
 * constructor reads the stored bytes again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules the menus rest on, with the game loop stopped. */
public class MenuRulesTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = Handset.start();
        // With the loop stopped, no frame runs between calls to change menu state or cursor
        // positions.
        Handset.stopLoop();
    }

    @Test
    public void cursorWrapsPastTheDividerAndAHeldKeyMovesItOnce() {
        MenuManager.showScreen(2, true);
        MenuScreen options = (MenuScreen) MenuManager.menuStack.lastElement();
        // navigate(0) releases the keys between moves. Row 2 is the first item and row 8 is Back,
        // so up from 2 wraps past the divider to 8 and down from 8 wraps to 2.
        options.navigate(0);
        assertEquals(2, options.cursor);
        options.navigate(2);
        assertEquals("up from the first item: Back", 8, options.cursor);
        options.navigate(0);
        options.navigate(0x40);
        assertEquals("down from Back: the first item", 2, options.cursor);
        // A second 0x40 with no 0 in between is the same held press and does not move the cursor.
        options.navigate(0x40);
        assertEquals("held", 2, options.cursor);
        MenuManager.showScreen(-1, false);
    }

    @Test
    public void storedPreferencesAreReadAtTheNextStart() throws Exception {
        // Each row holds the bytes for slots 1 to 3 (full screen, vibration, sounds), where 2
        // means on and 1 off. The two rows therefore set opposite settings.
        int[][] stored = {{1, 2, 2}, {2, 1, 1}};
        for (int[] bytes : stored) {
            for (int i = 0; i < 3; i++) {
                PersistentStore.writeByte(i + 1, bytes[i]);
            }
            // The constructor reads the three slots, and with sounds on it also switches the audio
            // on.
            new GameScreen(MIDletBridge.getCurrentMIDlet());
            assertEquals(bytes[0] == 2, GameScreen.fullScreen);
            assertEquals(bytes[1] == 2, GameScreen.vibration);
            assertEquals(bytes[2] == 2, GameScreen.sounds);
            assertTrue("Sound on turns the audio on", !GameScreen.sounds || Audio.enabled);
        }
        // A 0 in slot 2 is neither value, so vibration stays off as the last row left it and 1 is
        // written back.
        PersistentStore.writeByte(2, 0);
        new GameScreen(MIDletBridge.getCurrentMIDlet());
        assertFalse("no stored value keeps the setting", GameScreen.vibration);
        assertEquals("and stores it as it is", 1, PersistentStore.readByte(2));
    }

    @Test
    public void bestTimesListTheCampaignLevelsWithTheirBestTime() {
        // Level 7 finishing in 125.4 s stores 125 whole seconds in slot 12 (level + 5), shown
        // later as 2:05.
        GameScreen.level = 7;
        GameScreen.timeElapsed = 125400;
        assertTrue(GameScreen.savescore());
        GameScreen.timeElapsed = 130000;
        assertFalse("a slower time is not kept", GameScreen.savescore());
        GameScreen.buildEnterLevels();
        assertEquals(25, GameScreen.lineCount);
        assertEquals(">Colony  1", GameScreen.lines[0]);
        assertEquals("--:--", GameScreen.lines[25]);
        assertEquals(">Ice Stage 3", GameScreen.lines[7]);
        assertEquals(" 2:05", GameScreen.lines[32]);
        // Writing at offset 4 of slot 12 must leave the best time at offset 0 intact.
        PersistentStore.writeInt(12, 99, 4);
        assertEquals("a value stored beside a best time", 99, PersistentStore.readInt(12, 4));
        assertEquals("leaves it", 125, PersistentStore.readInt(12, 0));
        assertEquals(">Space Ship 5", GameScreen.lines[24]);
        assertNull(GameScreen.lines[50]);
    }

    @Test
    public void helpIconsComeFromTheImageTheirCodeNames() {
        Image[] named = {GameScreen.pics, TileMap.getLevelSprite(), GameScreen.explosionPic, GameScreen.p2Pic,
            GameScreen.pics2, GameScreen.pics3, GameScreen.pics4, GameScreen.bombPics};
        // The test expects each icon's top-left pixel at (33, iconY). iconY is derived from the
        // panel top of 44, a 130-pixel band less the font height, halved, plus 10.
        int iconY = 44 + (130 - MenuManager.menuFont.getHeight()) / 2 + 10;
        int[] pixel = new int[1];
        // A line of "~", the code and "0000Icon" asks drawPanel for that icon. Codes 0 to 7 must
        // draw from the image at the same index of named.
        for (int code = 0; code < 8; code++) {
            Image panel = Image.createImage(176, 208);
            GameScreen.cleanlines();
            game.drawPanel(panel.getGraphics(), "~" + code + "0000Icon\n", 0, 10, 166, 40, 170, GameScreen.lastKeys, 0, "Help");
            panel.getRGB(pixel, 0, 1, 33, iconY, 1, 1);
            int[] expected = new int[1];
            named[code].getRGB(expected, 0, 1, 0, 0, 1, 1);
            assertEquals("icon " + code, expected[0], pixel[0]);
        }
    }

    @Test
    public void textDrawnFromAnOffsetReachesTheEndOfTheLine() {
        for (int anchor = 0; anchor < 2; anchor++) {
            int[] skipped = draw("\u00acBest:", 1, anchor);
            assertArrayEquals(draw("Best:", 0, anchor), skipped);
        }
    }

    @Test
    public void aWordWiderThanTheLineKeepsEveryLetter() {
        String word = "Supercalifragilistic";
        // At a third of its width the word cannot fit on one line, so wrapText has to break inside
        // it. Each piece must fit the width, and the pieces joined must give back the word.
        int width = MenuManager.menuFont.textWidth(word) / 3;
        String[] lines = new String[10];
        int n = MenuManager.menuFont.wrapText((word + "<").getBytes(), 0, width, lines, 0);
        String joined = "";
        for (int i = 0; i < n; i++) {
            assertTrue(lines[i], MenuManager.menuFont.textWidth(lines[i]) <= width);
            joined += lines[i];
        }
        assertEquals(word, joined);
    }

    @Test
    public void aFontWhoseDataFillsTheWholeBufferLoads() {
        // long.fnt is f.fnt followed by unused bytes, 1026 in all.
        Font2 font = new Font2("/f.png", "/long.fnt");
        // A matching width means the file's trailing bytes leave its glyph widths as in the menu
        // font.
        assertEquals(MenuManager.menuFont.textWidth("Best:"), font.textWidth("Best:"));
    }

    /**
     * Draws text at (40, 10) with the given anchor on an 80x20 image filled first, then returns
     * all 1600 pixels for an exact comparison.
     */
    static int[] draw(String text, int start, int anchor) {
        Image image = Image.createImage(80, 20);
        Graphics g = image.getGraphics();
        g.fillRect(0, 0, 80, 20);
        MenuManager.menuFont.drawText(g, text, start, 40, 10, anchor, 0);
        int[] pixels = new int[80 * 20];
        image.getRGB(pixels, 0, 80, 0, 0, 80, 20);
        return pixels;
    }
}
