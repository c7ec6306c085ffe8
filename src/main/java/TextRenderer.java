/*
 * Draws strings with an MIDP system font, shifted for centre or right anchors by the measured
 * width. Unless anchor bit 4 is set, a black outline is drawn first as eight copies offset by one
 * pixel, and the coloured text goes on top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer extends BaseFont {

	public Font font;
	public int style, face, size;

	public TextRenderer(int s, int f, int si) {
		style = s;
		face = f;
		size = si;
		// Font.getFont takes face, style, size, while the constructor takes style first.
		font = Font.getFont(face, style, size);
	}

	public final void drawString(Graphics g, String str, int offset, int x, int y, int anchor, int color) {
		g.setFont(font);
		int strWidth = 0;
		int len = str.length() - offset;
		// Width is measured only when an anchor needs it; otherwise drawStringColored gets 0 and
		// leaves x unchanged.
		if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) // no HCENTER/RIGHT --> no width
			strWidth = font.substringWidth(str, offset, len);
		drawStringColored(g, str, offset, x, y, anchor, color, strWidth);
	}

	public final void drawStringColored(Graphics g, String str, int offset, int x, int y, int anchor,
			int color, int strWidth) {
		g.setFont(font);
		int len = str.length() - offset;

		// horizontal alignment
		if ((anchor & Graphics.HCENTER) != 0)
			x -= strWidth / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= strWidth;

		// bit 4 set: no black outline
		if ((anchor & 4) == 0) {
			// Each copy is drawn with anchor 0, so after the shift x and y are the top-left
			// corner.
			g.setColor(0);

			g.drawSubstring(str, offset, len, x - 1, y - 1, 0);
			g.drawSubstring(str, offset, len, x - 1, y + 0, 0);
			g.drawSubstring(str, offset, len, x - 1, y + 1, 0);

			g.drawSubstring(str, offset, len, x + 1, y - 1, 0);
			g.drawSubstring(str, offset, len, x + 0, y - 1, 0);
			g.drawSubstring(str, offset, len, x + 1, y + 0, 0);
			g.drawSubstring(str, offset, len, x + 1, y + 1, 0);
			g.drawSubstring(str, offset, len, x + 0, y + 1, 0);
		}
		g.setColor(color);
		g.drawSubstring(str, offset, len, x, y, 0);
	}

	public final int charWidth(char ch) {
		return font.charWidth(ch);
	}

	public final int getHeight() {
		return font.getHeight();
	}

}
