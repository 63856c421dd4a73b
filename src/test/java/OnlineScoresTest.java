import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The Global Scorecard and score submission against the score server stand-in on a free local port, which
// the emulator's HTTP connections reach through the JVM's proxy setting, as in the README's start command.
public class OnlineScoresTest {
    private Process server;
    private Phone phone;

    @Before
    public void startServerAndPhone() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        phone = new Phone();
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    private static String get(String query) throws Exception {
        try (InputStream in = new URL("http://www.scoreboard.example/backend/" + query).openStream()) {
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        }
    }

    private static void submit(String name, int score) throws Exception {
        get("scoresubmission.asp?game=UraniumInc&name=" + name + "&score=" + score + "&series=N60&email=a@b.example&country=IN");
    }

    private GlobalScoreScreen openScorecard() {
        phone.menu();
        phone.open(4);
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 5 && Phone.current() == UraniumIncMIDlet.gameScreen);
        phone.press("SOFT1");
        return (GlobalScoreScreen) Phone.current();
    }

    @Test
    public void globalScorecardShowsTheServersScoresAndBackReturnsToTheMenu() throws Exception {
        submit("Ann", 300);
        GlobalScoreScreen scorecard = openScorecard();
        phone.until(() -> scorecard.loadTick > 1);
        assertArrayEquals(new String[] {"Ann,IN-300"}, (String[]) Phone.field(scorecard, "entries"));
        phone.press("SOFT2");
        phone.menu();
    }

    @Test
    public void withTheServerStoppedTheScorecardFailsAndBackStillReturns() throws Exception {
        server.destroy();
        server.waitFor();
        GlobalScoreScreen scorecard = openScorecard();
        phone.until(() -> scorecard.loadTick > 1);
        assertEquals(2, UraniumIncMIDlet.gameScreen.state);
        assertSame(scorecard, Phone.current());
        phone.press("SOFT2");
        phone.menu();
    }

    @Test
    public void scorecardParsesAFullTableOfTheBestFiveAndAnEmptyOne() throws Exception {
        GlobalScoreScreen empty = new GlobalScoreScreen(UraniumIncMIDlet.gameScreen);
        empty.loadTick = 1;
        phone.until(() -> empty.loadTick > 1);
        assertEquals(0, ((String[]) Phone.field(empty, "entries")).length);
        for (int score = 100; score <= 600; score += 100) {
            submit("P" + score, score);
        }
        GlobalScoreScreen full = new GlobalScoreScreen(UraniumIncMIDlet.gameScreen);
        full.loadTick = 1;
        phone.until(() -> full.loadTick > 1);
        assertArrayEquals(new String[] {"P600,IN-600", "P500,IN-500", "P400,IN-400", "P300,IN-300", "P200,IN-200"},
                (String[]) Phone.field(full, "entries"));
    }

    // a table led by the player's rank: its rows start at the third entry, with or without a country
    @Test
    public void aScorecardLedByTheRankPaintsTheScoresThatFollowIt() throws Exception {
        phone.menu();
        GlobalScoreScreen scorecard = new GlobalScoreScreen(UraniumIncMIDlet.gameScreen);
        Field response = GlobalScoreScreen.class.getDeclaredField("response");
        response.setAccessible(true);
        response.set(scorecard, "rank 3~~Ann,IN-300~~Bob-200~~{3");
        Method parse = GlobalScoreScreen.class.getDeclaredMethod("parseResponse");
        parse.setAccessible(true);
        parse.invoke(scorecard);
        scorecard.paint(Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void submitNeedsBothFieldsThenSavesSendsAndReturnsToTheMenu() throws Exception {
        phone.startGame();
        phone.loseGame();
        phone.press("SOFT1");
        Form form = UraniumIncMIDlet.instance.scoreScreen;
        phone.until(() -> UraniumIncMIDlet.display.getCurrent() == form);
        phone.press("SOFT2");
        assertEquals("Please fill in name and e-mail\n", ((StringItem) form.get(2)).getText());
        assertSame(form, UraniumIncMIDlet.display.getCurrent());
        ((TextField) form.get(0)).setString("Ann Lee");
        ((TextField) form.get(1)).setString("ann@b.example");
        phone.press("SOFT2");
        phone.until(() -> UraniumIncMIDlet.display.getCurrent() == UraniumIncMIDlet.gameCanvas);
        phone.menu();
        assertTrue(ScoreSubmitForm.saveData.endsWith("%Ann Lee&ann@b.example$+"));
        assertEquals("Ann_Lee,-0~~{1", get("globalhighscore1.asp?game=UraniumInc&series=N60"));
    }

    @Test
    public void cancelOnTheSubmitFormReturnsToTheMenu() {
        phone.startGame();
        phone.loseGame();
        phone.press("SOFT1");
        phone.until(() -> UraniumIncMIDlet.display.getCurrent() == UraniumIncMIDlet.instance.scoreScreen);
        phone.press("SOFT1");
        phone.until(() -> UraniumIncMIDlet.display.getCurrent() == UraniumIncMIDlet.gameCanvas);
        phone.menu();
    }
}
