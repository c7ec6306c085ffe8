/*
 * Font operations that Font2 delegates to: load, draw, character width and height. Here load
 * returns true, width and height return 0, and drawing does nothing.
 */
import javax.microedition.lcdui.Graphics;

public class BaseFont
{
	public boolean load(String imagePath, String metricsPath)
	{
		return true;
	}

	public void drawString(javax.microedition.lcdui.Graphics g, String text, int start, int x, int y, int anchor, int color)
	{
	}

	public void drawStringColored(javax.microedition.lcdui.Graphics g, String text, int start, int x, int y, int anchor, int color, int width)
	{
	}

	public int charWidth(char ch)
	{
		return 0;
	}

	public int getHeight()
	{
		return 0;
	}
}
