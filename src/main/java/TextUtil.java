import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws symbols, such as the page arrows of the paged texts, in the phone's own font.
public final class TextUtil {
    static int arrowColor;
    private static Font font;

    static void init() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        arrowColor = 0xFFFFFF;
    }

    static void drawSymbol(Graphics g, String symbol, int x, int y, int anchor, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(symbol, x, y, anchor);
    }
}
