import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public static int fontSize;
    public static Font font;
    public static int fontHeight;
    public static TileSet glyphSet;
    public static int charSpacing;
    private static int glyphBase = 0;

    static {
        // -1 means no font is selected. setFontSize(-1) clears font and sets fontHeight to 0.
        fontSize = -1;
    }

    public static final void setFontSize(int size) {
        // A repeat call with the current size keeps the existing Font and fetches nothing.
        if (size != fontSize) {
            if ((fontSize = size) == -1) {
                font = null;
                fontHeight = 0;
            } else {
                // size is a Font size constant, for example SIZE_SMALL (8).
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
                fontHeight = font.getHeight() - 2;
            }

        }
    }

    public static final int stringWidth(String text) {
        return font.stringWidth(text) - 1;
    }

    public static final void setGlyphSet(TileSet tiles, int spacing, int base) {
        glyphBase = base;
        glyphSet = tiles;
        charSpacing = spacing;
        if (glyphSet != null) {
            glyphSet.tileHeight(0);
        }

    }

    public static final int spacedWidth(String text) {
        // Width is n glyphs plus n-1 gaps. With 3 digits, 7-pixel glyphs and spacing 1 it is 3*8-1
        // = 23. An empty string gives -charSpacing.
        return text != null && glyphSet != null ? text.length() * (glyphSet.tileWidth(glyphBase) + charSpacing) - charSpacing : 0;
    }

    public static final void drawDigits(Graphics g, String digits, int x, int y) {
        if (glyphSet == null) {
            return;
        }
        int drawX = x;
        int advance = glyphSet.tileWidth(glyphBase) + charSpacing;

        for (int index = 0; index < digits.length(); ++index) {
            // Only '0'..'9' map into the glyph range, and '0' draws tile glyphBase.
            int tile = glyphBase + digits.charAt(index) - '0';
            glyphSet.drawTile(g, tile, drawX, y);
            drawX += advance;
        }

    }

    // Each set bit of the mask draws the text at one of the 3x3 offsets around (x, y), row by row.
    private static void drawOutline(Graphics g, String text, int x, int y, int color, int mask) {
        // Bit 0 is the top-left offset, bit 4 is (x, y) itself and bit 8 is bottom-right. Bits
        // above 8 are never read.
        if (mask != 0) {
            int drawX = x - 1;
            int drawY = y - 1;
            int bit = 1;
            g.setColor(color);

            while (true) {
                if ((bit & mask) != 0) {
                    g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }

                ++drawX;
                if (drawX > x + 1) {
                    ++drawY;
                    if (drawY > y + 1) {
                        return;
                    }

                    drawX = x - 1;
                }

                bit <<= 1;
            }
        }
    }

    // With flag 0x40000, strings starting with a digit are drawn with the glyph set;
    // otherwise the shadow mask is taken from bits 9 and up, the main mask from the low bits.
    public static void drawText(Graphics g, String text, int x, int y, int color, int shadowColor, int flags) {
        // Reads charAt(0), so text must not be empty.
        if ((flags & 0x40000) != 0 && text.charAt(0) >= '0' && text.charAt(0) <= '9') {
            drawDigits(g, text, x, y);
        } else {
            g.setFont(font);
            // Flags of 16 draw the text once at (x, y) with no shadow, because 16 >> 9 is 0.
            drawOutline(g, text, x, y, shadowColor, flags >> 9);
            drawOutline(g, text, x, y, color, flags);
        }
    }
}
