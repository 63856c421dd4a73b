/*
 * Shows an intro image centred on a white 240x320 screen, then switches to nextScreen once
 * GameCanvas reports the intro finished. Before the switch, a GameScreen target gets the shared
 * game screen's pending state applied, and its selection is cleared when resetSelection is 999. A
 * LevelScreen target has its pending flag cleared.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen extends BaseScreen {
    BaseScreen nextScreen;
    private Image background = null;

    public final void load() {
        this.background = ImageLoader.loadImage("/intro.png");
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(this.background, 120, 160, 3);
        if (GameCanvas.introFinished()) {
            if (this.nextScreen instanceof GameScreen) {
                UraniumIncMIDlet.gameScreen.stateSwitchPending = false;
                UraniumIncMIDlet.gameScreen.state = UraniumIncMIDlet.gameScreen.nextState;
                if (UraniumIncMIDlet.gameScreen.resetSelection == 999) {
                    UraniumIncMIDlet.gameScreen.selection = 0;
                    UraniumIncMIDlet.gameScreen.resetSelection = 0;
                }
            }

            if (this.nextScreen instanceof LevelScreen) {
                UraniumIncMIDlet.levelScreen.gameSwitchPending = false;
            }

           GameCanvas.setScreen(this.nextScreen, false, true, true);
        }

    }

    public final void handleKey(int key) {
    }

    public final void unload() {
        this.background = null;
    }
}
