import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of the game, each driven with the phone's keys from a fresh start.
public class JobsTest {
    private Phone phone;

    @Before
    public void startPhone() {
        phone = new Phone();
    }

    @Test
    public void startShowsTheLoadingBarAndSplashThenFireOpensTheMenu() {
        assertSame(UraniumIncMIDlet.gameScreen, Phone.current());
        phone.press("SELECT");
        assertSame(UraniumIncMIDlet.introScreen, Phone.current());
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 2 && Phone.current() == UraniumIncMIDlet.gameScreen);
        assertNotNull(UraniumIncMIDlet.gameScreen.background);
    }

    @Test
    public void menuHighlightMovesAndWrapsFromExitToStartGame() {
        phone.menu();
        phone.press("DOWN", "DOWN", "UP");
        assertEquals(1, UraniumIncMIDlet.gameScreen.selection);
        phone.press("UP", "UP");
        assertEquals(0, UraniumIncMIDlet.gameScreen.selection);
        phone.press("DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        assertEquals(6, UraniumIncMIDlet.gameScreen.selection);
        phone.press("DOWN");
        assertEquals(0, UraniumIncMIDlet.gameScreen.selection);
    }

    @Test
    public void startGameScrollsTheStoryThenBeginsLevelOne() {
        phone.startGame();
        assertEquals(1, UraniumIncMIDlet.levelScreen.level);
        assertEquals(0, UraniumIncMIDlet.levelScreen.score);
        assertNotNull(UraniumIncMIDlet.levelScreen.boxImages);
    }

    @Test
    public void turningTwoJunctionsDeliversTheRedBoxForFifty() {
        phone.startGame();
        LevelScreen level = UraniumIncMIDlet.levelScreen;
        phone.press("SELECT", "RIGHT", "SELECT");
        phone.until(() -> level.score != 0);
        assertEquals(50, level.score);
        assertEquals(20, level.grid[9][13]);
    }

    @Test
    public void deliveringEveryBoxEndsTheLevelAndTheLeftSoftKeyStartsTheNext() {
        phone.startGame();
        LevelScreen level = UraniumIncMIDlet.levelScreen;
        phone.press("SELECT", "RIGHT", "SELECT");
        phone.until(() -> level.occupancy[9][25] == 21);
        phone.press("SELECT", "DOWN");
        phone.until(() -> level.occupancy[14][26] == 22);
        phone.press("SELECT");
        phone.until(() -> (Boolean) Phone.field(level, "summaryShown"));
        assertEquals(150, level.score);
        assertEquals(Phone.field(level, "timeLeft"), Phone.field(level, "levelBonus"));
        phone.press("SOFT1");
        assertEquals(2, level.level);
        phone.until(() -> Phone.current() == UraniumIncMIDlet.introScreen);
        phone.until(() -> Phone.current() == level);
        assertTrue(level.score > 150);
    }

    @Test
    public void theRightSoftKeyPausesAndResumesTheLevel() {
        phone.startGame();
        LevelScreen level = UraniumIncMIDlet.levelScreen;
        phone.press("SOFT2");
        int frozen = level.frameCounter;
        phone.frame();
        phone.frame();
        assertTrue(level.paused);
        assertEquals(frozen, level.frameCounter);
        phone.press("SOFT2");
        phone.frame();
        assertFalse(level.paused);
        assertTrue(level.frameCounter > frozen);
    }

    @Test
    public void inGameMenuContinuesStartsANewGameAndLeadsToTheMainMenu() {
        phone.startGame();
        LevelScreen level = UraniumIncMIDlet.levelScreen;
        phone.press("SOFT1");
        phone.until(() -> Phone.current() == UraniumIncMIDlet.gameScreen && UraniumIncMIDlet.gameScreen.state == 4);
        phone.press("SELECT");
        phone.until(() -> Phone.current() == level);
        level.score = 70;
        phone.press("SOFT1");
        phone.until(() -> Phone.current() == UraniumIncMIDlet.gameScreen);
        phone.press("DOWN", "SELECT");
        phone.until(() -> Phone.current() == level);
        assertEquals(0, level.score);
        phone.press("SOFT1");
        phone.until(() -> Phone.current() == UraniumIncMIDlet.gameScreen);
        phone.press("DOWN", "SELECT");
        phone.menu();
        assertEquals(0, UraniumIncMIDlet.gameScreen.selection);
    }

    @Test
    public void instructionsPageDownAndUpThenFireReturns() {
        phone.menu();
        phone.open(1);
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 22);
        phone.frame();
        assertEquals(1, Phone.field(UraniumIncMIDlet.gameScreen, "pageIndex"));
        phone.press("DOWN");
        assertEquals(2, Phone.field(UraniumIncMIDlet.gameScreen, "pageIndex"));
        phone.press("UP");
        assertEquals(1, Phone.field(UraniumIncMIDlet.gameScreen, "pageIndex"));
        phone.press("SELECT");
        phone.menu();
    }

    @Test
    public void soundItemReadsOnAndOffInTurn() {
        phone.menu();
        String[] items = (String[]) Phone.field(UraniumIncMIDlet.gameScreen, "startMenuItems");
        phone.open(2);
        assertEquals("Sound On", items[2]);
        phone.press("SELECT");
        assertEquals("Sound Off", items[2]);
    }

    @Test
    public void topScoreOpensAndTheRightSoftKeyReturns() {
        phone.menu();
        phone.open(3);
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 24);
        phone.press("SOFT2");
        phone.menu();
    }

    @Test
    public void aboutPagesAndReturns() {
        phone.menu();
        phone.open(5);
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 26);
        phone.frame();
        phone.press("DOWN");
        assertEquals(2, Phone.field(UraniumIncMIDlet.gameScreen, "pageIndex"));
        phone.press("SOFT2");
        phone.menu();
    }

    @Test
    public void exitFromTheMainMenuOrTheInGameMenuEndsTheMidlet() {
        phone.menu();
        phone.open(6);
        assertNotSame(UraniumIncMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        phone.start();
        phone.startGame();
        phone.press("SOFT1");
        phone.until(() -> Phone.current() == UraniumIncMIDlet.gameScreen);
        phone.press("DOWN", "DOWN", "DOWN", "SELECT");
        phone.until(() -> UraniumIncMIDlet.instance != MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aLostGamesScoreKeptWithNoShowsInTopScoreAfterARestart() {
        phone.startGame();
        LevelScreen level = UraniumIncMIDlet.levelScreen;
        phone.press("SELECT", "RIGHT", "SELECT");
        phone.until(() -> level.score == 50);
        phone.press("LEFT", "SELECT");
        phone.loseGame();
        int kept = level.score;
        assertTrue(kept > 0);
        phone.press("SOFT2");
        phone.menu();
        phone.start();
        assertEquals(kept, UraniumIncMIDlet.gameScreen.scores[0]);
        phone.menu();
        phone.open(3);
        phone.until(() -> UraniumIncMIDlet.gameScreen.state == 24);
    }
}
