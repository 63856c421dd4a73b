/*
 * Shows a global scorecard fetched over HTTP by a background thread that the constructor starts.
 * The thread checks loadTick every 60 ms and makes the request only on a pass where loadTick
 * equals 1. After that the counter keeps rising, so the request does not repeat. The response is
 * split into entries, which paint lays out in a five-row table over the game screen's background.
 * The confirm keys close the connection and return to the game screen.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

final class GlobalScoreScreen extends BaseScreen implements Runnable {
	private GameScreen gameScreen;

	private String response;
	private HttpConnection connection;
	private Thread thread;
	private String[] entries;
	private int entryCount;
	/**
	 * 0 keeps the thread idle; a value of 1 starts one fetch, and from then on the counter goes up
	 * by one on each 60 ms pass.
	 */
	int loadTick;

	GlobalScoreScreen(GameScreen screen) {
		this.gameScreen = screen;

		this.loadTick = 0;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Expects the body to end with '{' and the entry count, and splits the text before it into
	 * segments ended by "~~". Example: "a-5~~b-3~~{2" gives "a-5" and "b-3". The index stops at
	 * count - 1, so extra segments overwrite the last slot. Any parse failure is printed and
	 * leaves entryCount unchanged.
	 */
	private void parseResponse() {
		try {
			// entry count follows the '{' character
			int count = Integer.parseInt(this.response.substring(this.response.indexOf('{') + 1, this.response.length()));
			this.entries = new String[count];

			for (int i = 0; this.response.indexOf("~~") != -1; i = i < count - 1 ? i + 1 : i) {
				this.entries[i] = this.response.substring(0, this.response.indexOf("~~"));
				this.response = this.response.substring(this.response.indexOf("~~") + 2);
			}
			this.entryCount = count;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public final void run() {
		while (true) {
			if (this.loadTick == 1) {
				InputStream stream = null;
				try {
					this.response = "";
					this.connection = (HttpConnection) Connector
							.open("http://www.scoreboard.example/backend/globalhighscore1.asp?game=" + "UraniumInc"
									+ "&series=" + "N60" + "&name=" + UraniumIncMIDlet.playerName + "&email="
									+ UraniumIncMIDlet.email);
					stream = this.connection.openInputStream();
					this.connection.getType();
					this.connection.getLength();
					this.connection.getResponseCode();
					
					int read;
					while ((read = stream.read()) != -1) {
						// Each byte becomes one char, so the body is read as single-byte text.
						this.response = this.response + (char) read;
					}
					
					
					this.parseResponse();
				} catch (Exception e) {
					// On failure the game screen is put in state 2 and the display's current
					// screen is set to null.
					this.gameScreen.state = 2;
					UraniumIncMIDlet.display.setCurrent(null);
					e.printStackTrace();
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception ex) {	}
					}
					if (this.connection != null) {
						try {
							this.connection.close();
						} catch (Exception ex) {	}
					}

				}
			}

			// After the fetch this moves loadTick from 1 to 2, so the request branch is not
			// entered again.
			if (this.loadTick > 0) {
				++this.loadTick;
			}

			try {
				Thread.sleep(60L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public final void load() {
		this.gameScreen.loadImages();
	}

	/**
	 * Draws a fixed 240x320 layout: a header row, then ten alternating 18-pixel bands from y = 86
	 * to 266 (five of each colour), and a column divider at x = 119.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(this.gameScreen.background, 0, 0, 20);
		g.setColor(16777215);
		g.drawRect(26, 67, 185, 199);
		g.setColor(0);
		g.fillRect(27, 68, 184, 18);
		g.setColor(4079166);

		for (int i = 0; i < 5; ++i) {
			g.fillRect(27, 68 + 18 + i * 18 * 2, 184, 18);
		}

		g.setColor(2763306);

		for (int i = 0; i < 5; ++i) {
			g.fillRect(27, 68 + 36 + i * 18 * 2, 184, 18);
		}

		UraniumIncMIDlet.font.drawText(g, "Name", 51, 68 + 8, 20);
		UraniumIncMIDlet.font.drawText(g, "Score", 130, 68 + 8, 20);
		g.setColor(16777215);
		g.drawLine(119, 67, 119, 266);
		UraniumIncMIDlet.font.drawText(g, "GLOBAL SCORECARD", 119 + 1, 52, 17);

		String text;
		for (int i = 0; i < this.entryCount; ++i) {
			// Two layouts are handled. If entries[0] contains a comma, rows start at entries[0]
			// and the footer reads "your rank is:--". Otherwise entries[0] is the footer and rows
			// start at entries[2], so at most entryCount - 2 rows show. Each name ends at the
			// first comma, or the first '-' if there is none, and the score follows the first '-'.
			// Example: "Ann,UK-120" gives Ann and 120.
			if (i < 5 && (this.entries[0].indexOf(",") != -1 || i + 2 < this.entryCount)) {
				if (this.entries[0].indexOf(",") == -1) {
					System.out.println(this.entries[i + 2]);
					if (this.entries[i + 2].indexOf(",") != -1) {
						text = this.entries[i + 2].substring(0, this.entries[i + 2].indexOf(","));
						UraniumIncMIDlet.font.drawText(g, text, 34, 68 + 22 + i * 18, 20);
					} else {
						text = this.entries[i + 2].substring(0, this.entries[i + 2].indexOf("-"));
						UraniumIncMIDlet.font.drawText(g, text, 34, 68 + 22 + i * 18, 20);
					}

					text = this.entries[i + 2].substring(this.entries[i + 2].indexOf("-") + 1);
					UraniumIncMIDlet.font.drawText(g, text, 119 + 14, 68 + 22 + i * 18, 20);
					UraniumIncMIDlet.font.drawText(g, this.entries[0], 120, 270, 17);
				} else {
					if (this.entries[i].indexOf(",") != -1) {
						text = this.entries[i].substring(0, this.entries[i].indexOf(","));
						UraniumIncMIDlet.font.drawText(g, text, 34, 68 + 22 + i * 18, 20);
					} else {
						text = this.entries[i].substring(0, this.entries[i].indexOf("-"));
						UraniumIncMIDlet.font.drawText(g, text, 34, 68 + 22 + i * 18, 20);
					}

					text = this.entries[i].substring(this.entries[i].indexOf("-") + 1);
					UraniumIncMIDlet.font.drawText(g, text, 119 + 14, 68 + 22 + i * 18, 20);
					UraniumIncMIDlet.font.drawText(g, "your rank is:--", 120, 270, 17);
				}
			}
		}

		g.setColor(0);
		g.fillRect(0, 290, 240, 30);
		// Anchor 40 is RIGHT|BOTTOM, so the label ends at the bottom-right corner.
		UraniumIncMIDlet.font.drawText(g, "BACK", 235, 315, 40);
	}

	/**
	 * Only key codes -7 and -5 and the '#' and '5' keys do anything: they close the connection,
	 * put the game screen in state 2 and switch the canvas back to it; the other listed keys are
	 * ignored.
	 */
	public final void handleKey(int key) {
		switch (key) {
		case -7:
		case -5:
		case '#':
		case '5':
			try {
				if (this.connection != null) {
					this.connection.close();
				}
				System.gc();
				this.gameScreen.state = 2;
				GameCanvas.setScreen(UraniumIncMIDlet.gameScreen, false, true, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case -2:
		case '8':
			break;
		case -1:
		case '2':
			break;
		case '*':
			break;
		}

	}

	public final void unload() {
		this.gameScreen.unloadImages();
	}
}
