import javax.microedition.lcdui.Graphics;

/**
 * Each screen implements this. update advances state and draw paints it with the given Graphics.
 */
public interface Scene {
    void update();

    void draw(Graphics g);
}
