import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the two game fonts, 0 (small) and 1 (medium), taken from the phone's fonts. x is
 * the left edge and y the vertical middle of the line; the text is drawn in one light colour.
 */
public final class TextRenderer {
    private static Font[] fonts;

    /**
     * Must run before any other method here, because fonts stays null until then.
     */
    public static final void loadFonts() {
        fonts = new Font[]{
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
        };
    }

    public static final int textWidth(char[] text, int font) {
        return fonts[font].charsWidth(text, 0, text.length);
    }

    public static final int charWidth(char c, int font) {
        return fonts[font].charWidth(c);
    }

    public static final int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static final void drawText(Graphics g, char[] text, int x, int y, int font) {
        g.setFont(fonts[font]);
        // 16777215 is 0xFFFFFF in RGB, which is white.
        g.setColor(16777215);
        // Lifts the top edge by half the font height so that y is the middle of the line. With
        // height 14 and y 50, the top is at 43.
        g.drawChars(text, 0, text.length, x, y - fonts[font].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    public static final void drawChar(Graphics g, char c, int x, int y, int font) {
        g.setFont(fonts[font]);
        g.setColor(16777215);
        g.drawChar(c, x, y - fonts[font].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }
}
