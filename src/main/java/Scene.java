import javax.microedition.lcdui.Graphics;

/**
 * Each screen implements this. update advances state and paint2 draws with the given Graphics.
 */
public interface Scene {
    void update();

    void paint2(Graphics g);
}
