import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen canvas the MIDlet shows: a frame thread repaints the current screen about every 100 ms.
public final class GameCanvas extends Canvas implements Runnable {
    private static final int INTRO_FRAMES = 15;

    private static BaseScreen current;
    private static int frames;

    // the second screen is null at the one call: the Preloader loads the first screen
    public GameCanvas(BaseScreen screen, BaseScreen next) {
        setFullScreenMode(true);
        current = screen;
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        ++frames;
        current.paint(g);
    }

    protected void keyPressed(int keyCode) {
        current.handleKey(keyCode);
    }

    // unloads the current screen before the next one loads: screens may share images
    public static void setScreen(BaseScreen next, boolean unused, boolean load, boolean unload) {
        if (unload) {
            current.unload();
        }
        if (load) {
            next.load();
        }
        frames = 0;
        current = next;
    }

    public static boolean introFinished() {
        return frames > INTRO_FRAMES;
    }
}
