/*
 * Stand-in for the outside "more games" promotion component, which this project cannot have. It
 * goes no further than the game's own code needs: it is enabled, so menu item 28 shows, and show()
 * opens a plain screen with the text it is given. Back or select closes it and the game goes back
 * to its menu. It has no network and no offers.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Dialog {

    private static int width;
    private static int height;
    /** The text of the open screen, or null while nothing is shown. */
    private static String text;

    static void init(GloftPOPZ midlet, Game canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isEnabled() {
        return true;
    }

    /** Status 1 keeps the menu label still (string 91). */
    static int getStatus() {
        return 1;
    }

    static boolean isIdle() {
        return text == null;
    }

    static boolean isFinished() {
        return text == null;
    }

    static void show(String message, int language) {
        text = message;
    }

    /** Back (26) or select (25) closes the screen; true tells the game to return to its menu. */
    static boolean handleInput(int action) {
        if ((action == 26) || (action == 25)) {
            text = null;
            return true;
        }
        return false;
    }

    static void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(text == null ? "" : text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
