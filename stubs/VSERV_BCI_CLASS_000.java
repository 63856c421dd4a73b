// Stand-in for the VSERV ad SDK (not rebuilt): shows no ad; at start it hands on to the game, at the end it ends the MIDlet.
public class VSERV_BCI_CLASS_000 {
    private final UraniumIncMIDlet midlet;

    public VSERV_BCI_CLASS_000(UraniumIncMIDlet midlet) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        midlet.VSERV_BCI_orgApp_Start_000();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
