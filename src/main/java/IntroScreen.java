import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends BaseScreen {
    BaseScreen currentScreen;
    private Image background = null;

    public final void load() {
        this.background = ImageLoader.loadImage("/intro.png");
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.background, 120, 160, 3);
        if (GameCanvas.introFinished()) {
            if (this.currentScreen instanceof GameScreen) {
                UraniumIncMIDlet.gameScreen.needsRedraw = false;
                UraniumIncMIDlet.gameScreen.state = UraniumIncMIDlet.gameScreen.nextState;
                if (UraniumIncMIDlet.gameScreen.pendingValue == 999) {
                    UraniumIncMIDlet.gameScreen.selection = 0;
                    UraniumIncMIDlet.gameScreen.pendingValue = 0;
                }
            }

            if (this.currentScreen instanceof LevelScreen) {
                UraniumIncMIDlet.levelScreen.gameSwitchPending = false;
            }

           GameCanvas.setScreen(this.currentScreen, false, true, true);
        }

    }

    public final void handleKey(int key) {
    }

    public final void unload() {
        this.background = null;
    }
}
