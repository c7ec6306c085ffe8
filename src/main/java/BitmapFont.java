/*
 * Loads a bitmap font from a binary resource and draws strings by copying glyph cells out of a
 * tile image. The resource holds an 8-byte header with the sheet width and cell size, then a
 * 256-entry table from character to glyph, then a pair of spacing bytes for each glyph. load must
 * succeed before measuring or drawing, because charWidth and both draw methods read glyphIndexes
 * and spacing. drawString sums character widths only when the anchor asks for horizontal
 * centering, then hands the total to drawStringColored. drawStringColored walks the characters,
 * placing each glyph by its offset and advance.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font: glyph table and spacing from a data resource, glyphs drawn from a tile image
public final class BitmapFont extends BaseFont {
    /**
     * Pixel width of the glyph sheet, read little-endian from header bytes 0 and 1; drawing
     * divides it by cellWidth to get the column count.
     */
    public int sheetWidth;
    /**
     * Maps the low byte of each character code to a glyph number in the sheet.
     */
    public byte[] glyphIndexes;
    /**
     * Two bytes per glyph: the advance at index 2g and the drawing offset at index 2g+1.
     */
    public byte[] spacing;
    public int cellWidth;
    public int cellHeight;
    public Image fontImage;

    public BitmapFont() {
        this.glyphIndexes = new byte[256];
    }


    /**
     * Returns true whenever no IOException is thrown, even if nothing was read; a failing read,
     * close or image load yields false.
     */
    public final boolean load(String imageName, String dataName) {
        boolean loaded = false;
        final byte[] data = new byte[1026];
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = this.getClass().getResourceAsStream(dataName);
            final int read = resourceAsStream.read(data, 0, 1026);
            if (read > 0) {
                // Unsigned 16-bit little-endian value: bytes 0x80 and 0x01 give 128 + 256 = 384.
                final int size = (data[0] & 0xFF) + (data[1] * 256 & 0xFF00);
                final byte width = data[4];
                final byte height = data[6];
                this.cellWidth = width;
                this.cellHeight = height;
                this.sheetWidth = size;
                System.arraycopy(data, 8, this.glyphIndexes, 0, 256);
                final int spacingLength;
                // Everything after the 8-byte header and the 256-byte table is spacing data; the
                // image is only loaded when some is present, so a data file of 264 bytes or fewer
                // leaves spacing and fontImage unset.
                if ((spacingLength = read - 264) > 0) {
                    this.spacing = new byte[(spacingLength + 4) * 2];
                    System.arraycopy(data, 264, this.spacing, 0, spacingLength);
                    this.fontImage = Image.createImage(imageName);
                }
            }
            resourceAsStream.close();
            loaded = true;
        } catch (IOException ex) {
            try {
                resourceAsStream.close();
            } catch (IOException closeEx) {
            }
        }
        return loaded;
    }

    public final void drawString(final Graphics graphics, final String text, final int start, int x, final int y, final int anchor, final int color) {
        int totalWidth = 0;
        // Bit 0 of the anchor requests horizontal centering; only then is the width of the text
        // from start onward summed, otherwise 0 is passed.
        if ((anchor & 0x1) != 0x0) {
            for (int end = text.length(), i = start; i < end; ++i) {
                totalWidth += this.charWidth(text.charAt(i));
            }
        }
        this.drawStringColored(graphics, text, start, x, y, anchor, color, totalWidth);
    }

    public final void drawStringColored(final Graphics graphics, final String text, final int start, int x, int y, final int anchor, final int color, int totalWidth) {
        // Glyphs are drawn 4 pixels above the requested y.
        y -= 4;
        final int end = text.length();
        if ((anchor & 0x1) != 0x0) {
            // Shifts left by half the measured width, e.g. 50 pixels of text drawn at x 100 starts
            // at 75.
            x -= totalWidth / 2;
        }
        if (text == null) {
            return;
        }
        for (int i = start; i < end; ++i) {
            final int glyph = this.getGlyphIndex(text.charAt(i));
            final int advance = this.getAdvance(glyph);
            final int offset = this.getOffset(glyph);
            final Image fontImage = this.fontImage;
            // The image size is the sheet width. For example, width 128 with 8-pixel cells
            // gives 16 columns, so glyph 35 comes from srcX 24 on row 2.
            final int columns = sheetWidth / cellWidth;
            final int srcX = glyph % columns * cellWidth;
            final int srcY = glyph / columns * cellHeight;
            if (fontImage != null) {
                // The offset is applied only when an image exists, while the advance below always
                // moves x.
                x += offset;
                graphics.drawRegion(fontImage, srcX, srcY, cellWidth, cellHeight, 0, x, y, 0);
            }
            x += advance;
        }
    }

    public final int getHeight() {
        return this.cellHeight;
    }

    private int getGlyphIndex(final char c) {
        // Only the low byte is used, so character 0x141 looks up the same entry as 0x41.
        return this.glyphIndexes[c & 0xFF];
    }

    public final int charWidth(final char c) {
        final int glyphIndex = this.getGlyphIndex(c);
        // Equals the horizontal distance drawStringColored moves for each character when an image
        // is loaded.
        return this.getAdvance(glyphIndex) + this.getOffset(glyphIndex);
    }

    private int getAdvance(final int glyph) {
        // Masking turns a negative table entry into 128 to 255; e.g. glyph 3 reads byte 6 for its
        // advance and byte 7 for its offset.
        return this.spacing[(glyph & 0xFF) << 1];
    }

    private int getOffset(final int glyph) {
        return this.spacing[((glyph & 0xFF) << 1) + 1];
    }
}
