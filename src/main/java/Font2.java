/*
 * Wraps one BaseFont implementation, chosen by the constructor used. An image and metrics path
 * pair creates a BitmapFont and loads it at once, and a face, style and size triple creates a
 * TextRenderer. Measuring and drawing are forwarded to impl, and the draw methods and getHeight
 * also cope with a null impl. findMarker scans a String for a "<" tag, and wrapText breaks
 * zero-terminated byte text into lines using impl's character widths.
 */
import javax.microedition.lcdui.Graphics;

public final class Font2
{
	public BaseFont impl;

	/**
	 * Leaves impl null, so getHeight returns 1 and both draw methods do nothing.
	 */
	private Font2()
	{
	}

	public Font2(String imagePath, String metricsPath)
	{
		this.impl = new BitmapFont();
		this.impl.load(imagePath, metricsPath);
	}

	public Font2(int face, int style, int size)
	{
		this.impl = new TextRenderer(face, style, size);
	}

	/**
	 * Sums the per-character widths with no spacing added: characters 5 and 6 wide give 11.
	 */
	public final int textWidth(String text)
	{
		int width = 0;
		int length = text.length();

		for (int i = 0; i < length; ++i)
		{
			width += this.charWidth(text.charAt(i));
		}

		return width;
	}

	public final int getHeight()
	{
		// Falls back to 1 rather than 0 when no implementation is set.
		return this.impl != null ? this.impl.getHeight() : 1;
	}

	public final void drawText(javax.microedition.lcdui.Graphics g, String text, int start, int x, int y, int anchor, int color)
	{
		if (this.impl != null)
		{
			this.impl.drawString(g, text, start, x, y, anchor, color);
		}
	}

	public final void drawTextColored(javax.microedition.lcdui.Graphics g, String text, int start, int x, int y, int anchor, int color, int width)
	{
		if (this.impl != null)
		{
			this.impl.drawStringColored(g, text, start, x, y, anchor, color, width);
		}

	}

	private int charWidth(char ch)
	{
		return this.impl.charWidth(ch);
	}

	// Returns the index just past a "<xy" marker whose two letters match tag, or -1.
	public static int findMarker(String text, byte[] tag)
	{
		if (text == null)
		{
			return -1;
		}
		else
		{
			int index = 0;
			char ch;
			// The scan stops at the end of the string or at the first NUL character, whichever
			// comes first.
			for (; index < text.length() && (ch = text.charAt(index)) != 0; ++index)
			{
				// index + 2 < length ensures both tag letters exist. For example, "a<ok" with tag
				// 'o','k' finds '<' at 1 and returns 4.
				if (ch == '<' && index + 2 < text.length() && text.charAt(index + 1) == (char) tag[0] && text.charAt(index + 2) == (char) tag[1])
				{
					return index + 3;
				}
			}

			return -1;
		}
	}

	// Splits zero-terminated text into lines no wider than maxWidth; stops at '<'.
	public final int wrapText(byte[] text, int start, int maxWidth, String[] lines, int lineCount)
	{
		// Entries are written to lines from lineCount on, and one more slot is set to null at the
		// end, so lines needs room for every new line plus that null. The return value is the
		// updated count.
		try
		{
			int width = 0;
			int pos = start;
			int lastBreak = start;
			int lineStart = start;
			int length = text.length;
			if (text == null)
			{
				return lineCount;
			}

			if (lines == null)
			{
				return lineCount;
			}

			// The copy uses the same indexes as text, so each line is a substring taken at the
			// offsets of the source.
			byte[] lineBuffer = new byte[length + 10];

			byte ch;
			// text must contain a zero byte. A NullPointerException or index error ends the
			// wrapping through the catch blocks, which keeps the lines stored so far but skips the
			// last partial line.
			for (; (ch = text[pos]) != 0; ++pos)
			{
				lineBuffer[pos] = ch;
				width += this.charWidth((char) ch);
				if (ch == 60)
				{
					lineBuffer[pos] = 0;
					break;
				}

				if (ch == 32)
				{
					lastBreak = pos;
				}
				else
				{
					if (ch == 10)
					{
						lineBuffer[pos] = 0;
						lastBreak = pos;
						if (pos - lineStart > 0)
						{
							lines[lineCount++] = new String(lineBuffer, lineStart, pos - lineStart);
						}
					}
					else
					{
						if (width < maxWidth)
						{
							continue;
						}

						// Example with maxWidth 20 and every character 5 wide: in "ab cd", the
						// space sets lastBreak to 2 and 'c' brings the width to 20. "ab" is
						// stored, and the scan resumes after the space, so "cd" is measured again.
						if (lastBreak > lineStart)
						{
							lineBuffer[lastBreak] = 0;
							pos = lastBreak;
						}
						else
						{
							// No space on this line: the character that overflows starts the next
							// line, and its width is counted there.
							lineBuffer[pos + 1] = 0;
							lastBreak = pos - 1;
						}

						if (pos - lineStart > 0)
						{
							lines[lineCount++] = new String(lineBuffer, lineStart, pos - lineStart);
						}
					}

					lineStart = lastBreak + 1;
					// Width restarts from 0 after a break at a space or newline. After a forced
					// break it starts with the overflowing character, because lineStart equals
					// pos.
					width = lineStart == pos ? this.charWidth((char) ch) : 0;
				}
			}

			if (pos - lineStart > 0)
			{
				lines[lineCount++] = new String(lineBuffer, lineStart, pos - lineStart);
			}
		}
		catch (NullPointerException e)
		{
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}

		lines[lineCount] = null;
		return lineCount;
	}
}
