import javax.microedition.lcdui.Graphics;

// Loads the first screen's images on the GameThread worker while GameScreen shows its loading bar.
public final class Preloader extends GameThread {

    public Preloader() {
        start(UraniumIncMIDlet.gameScreen);
    }

    // never shown: it only runs the worker
    public final void load() {
    }

    public final void unload() {
    }

    public final void paint(Graphics g) {
    }

    public final void handleKey(int key) {
    }
}
