/*
 * Holds a text string with its widths cached in two fonts, and draws it at the middle of the
 * screen. The centered flag and the subclass choose the font, colour and width. Change the text
 * only through setText so both cached widths stay in step.
 */
import javax.microedition.lcdui.Graphics;

public class TextLabel {
    public boolean centered;
    public boolean bold;
    public String text;
    public int boldWidth;
    public int plainWidth;
    public int level;

    public TextLabel() {
        this.centered = false;
        this.bold = false;
    }

    public final void setText(final String text) {
        this.text = text;
        this.boldWidth = MenuManager.menuFont.textWidth(this.text);
        this.plainWidth = MenuManager.hudFont.textWidth(this.text);
    }

    /**
     * The centerX argument is replaced by half the screen width. Centered labels and TextScreen
     * use anchor 1 and the rest use 3. Centered, TextScreen and DotsText labels draw in the menu
     * font in white (0xFFFFFF) with boldWidth; all others draw in the HUD font in green (0x00FF00)
     * with plainWidth.
     */
    public void draw(int centerX, int y) {
        if (this.text == null) return;
        centerX = GameScreen.screenWidth >> 1;

        if (this instanceof DotsText) {
            y -= 4;
        }

        final Graphics graphics = MenuScreen.host.getGraphics();
        final int start = 0;
        int anchor = 3;
        if (this.centered || this instanceof TextScreen) {
            anchor = 1;
        }
        Font2 font;
        Graphics target;
        String label;
        int drawStart;
        int drawX;
        int drawY;
        int drawAnchor;
        int color;
        if (this.centered || this instanceof TextScreen || (this instanceof DotsText)) {
            font = MenuManager.menuFont;
            target = graphics;
            label = this.text;
            drawStart = start;
            drawX = centerX;
            drawY = y;
            drawAnchor = anchor;
            color = 16777215;
        } else {
            font = MenuManager.hudFont;
            target = graphics;
            label = this.text;
            drawStart = start;
            drawX = centerX;
            drawY = y;
            drawAnchor = anchor;
            color = 65280;
        }
        int width;
        if (this.centered || this instanceof TextScreen || (this instanceof DotsText)) {
            width = this.boldWidth;
        } else {
            width = this.plainWidth;
        }
        font.drawTextColored(target, label, drawStart, drawX, drawY, drawAnchor, color, width);
    }
}
