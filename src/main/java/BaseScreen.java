import javax.microedition.lcdui.Graphics;

// A screen the GameCanvas shows: it loads and drops its own resources, paints a frame and reads keys.
public abstract class BaseScreen {

    public abstract void load();

    public abstract void unload();

    public abstract void paint(Graphics g);

    public abstract void handleKey(int key);

    // called on a GameThread worker: brings in the screen's resources in the background
    public void update() {
        load();
    }
}
