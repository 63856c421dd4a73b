/**
 * Runs a screen's update once on a background thread: start records the screen, sets running and
 * spawns a thread if none is alive, and run clears running afterwards.
 */
public abstract class GameThread extends BaseScreen implements Runnable
{
	private Thread worker;
	private BaseScreen screen;
	private boolean running;

	public void run()
        {
		screen.update();
		running = false;
		return;
	}

	public final void start(BaseScreen screen)
        {
		running = true;
		this.screen = screen;

		if((worker == null) || (!worker.isAlive()))
                {
			// start a new thread if none is running
			worker = new Thread(this);
			worker.start();
		}
	}

	public final boolean isRunning()
        {
		return running;
	}
}
