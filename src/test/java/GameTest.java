/*
 * Plays whole games through Phone, which presses keys on one MIDlet run and reads MemEngine's
 * fields to check boards, move counts, turns, the clock, stored best results and saved games. The
 * @BeforeClass start serves every test, so each test must finish at the main menu (screen 6). The
 * @After check enforces this because the next test begins its navigation from there. Record stores
 * live in the emulator's memory for that run, so a save or best result written by one test stays
 * readable by the others.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 2, 3, 4 and 5: one- and two-player games, pause, save and continue, played with the keys.
public class GameTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    /**
     * A test that ends on another screen fails here instead of derailing the test that follows.
     */
    @After
    public void backAtMainMenu() {
        assertEquals(6, MemEngine.currentScreen);
    }

    @Test
    public void onePlayerClearsEachLevelAndKeepsTheBestResult() {
        String[] levels = {"Easy", "Medium", "Hard"};
        // Cells on Easy, Medium and Hard boards; half of each is the level's number of pairs.
        int[] cells = {6, 20, 30};
        for (int level = 0; level < 3; level++) {
            Phone.newGame("One player", levels[level]);
            int[][] dealt = Phone.board();
            // Rows times columns; for example, a 2x3 Easy board gives 6.
            assertEquals(cells[level], dealt.length * dealt[0].length);
            assertEquals("the clock starts from zero", 0L, MemEngine.elapsedTime);
            assertTrue(MemEngine.timerRunning);
            // Each entry is {row, col, row, col} of one card kind, so opening the first cell of
            // two different kinds is a sure miss.
            int[] one = Phone.pairs().get(0);
            int[] other = Phone.pairs().get(1);
            Phone.turn(one[0], one[1], other[0], other[1]);
            // Rows compared whole, since the two missed cards face down again and nothing else
            // changed.
            assertArrayEquals("a miss turns both back", dealt[one[0]], Phone.board()[one[0]]);
            assertArrayEquals(dealt[other[0]], Phone.board()[other[0]]);
            assertEquals(1, Phone.get("moves"));
            // The missed kind is still first in pairs(), so this takes exactly the pair the miss
            // touched.
            Phone.findPair();
            assertEquals("a pair leaves the board", -1, Phone.board()[one[0]][one[1]]);
            assertEquals(-1, Phone.board()[one[2]][one[3]]);
            while (Phone.game.subState != 205) Phone.findPair();
            assertTrue((Boolean) Phone.get("boardCleared"));
            // A miss and a pair each cost one move: Easy's 3 pairs plus the miss give 4.
            assertEquals(cells[level] / 2 + 1, Phone.get("moves"));
            assertFalse("the clock stops", MemEngine.timerRunning);
            // FIRE leaves the result screen; by then the best result for the level has been
            // stored.
            Phone.key(Phone.FIRE);
            assertEquals(Arrays.asList(" " + (cells[level] / 2 + 1), " " + today()), bestResult(levels[level]));
        }
        // Two misses plus 3 pairs make 5 moves, worse than the stored 4.
        Phone.newGame("One player", "Easy");
        Phone.miss();
        Phone.miss();
        while (Phone.game.subState != 205) Phone.findPair();
        Phone.key(Phone.FIRE);
        assertEquals("a worse game keeps the best", Arrays.asList(" 4", " " + today()), bestResult("Easy"));
    }

    @Test
    public void twoPlayersTakeTurnsCountPairsAndShowTheWinner() {
        Phone.newGame("Two players", "Medium");
        // Player 1 opens the game, so the first miss hands the turn to player 2.
        Phone.miss();
        assertEquals("a miss passes the turn", 2, Phone.get("currentPlayer"));
        Phone.findPair();
        Phone.findPair();
        assertEquals("a pair keeps it", 2, Phone.get("currentPlayer"));
        Phone.miss();
        assertEquals(1, Phone.get("currentPlayer"));
        while (Phone.game.subState != 205) Phone.findPair();
        // Player 2 took 2 pairs before missing; player 1 then found the remaining 8 of Medium's
        // 10.
        assertEquals(8, Phone.get("pairsOne"));
        assertEquals(2, Phone.get("pairsTwo"));
        // 58 is the text index of the result message shown.
        assertEquals("player 1 wins", 58, Phone.get("resultMessage"));
        Phone.key(Phone.FIRE);
    }

    @Test
    public void equalPairsAreADrawThenATieBreakRoundOnANewBoard() {
        Phone.newGame("Two players", "Medium");
        // Player 1 takes five of the ten pairs, misses, and player 2 takes the other five: 5 to 5.
        for (int i = 0; i < 5; i++) Phone.findPair();
        Phone.miss();
        while (Phone.game.subState != 205) Phone.findPair();
        assertEquals(5, Phone.get("pairsTwo"));
        assertEquals("a draw", 12, Phone.get("resultMessage"));
        Phone.key(Phone.FIRE);
        // 212 is the step between the draw and the tie-break round; the next FIRE deals it.
        assertEquals(212, Phone.game.subState);
        Phone.key(Phone.FIRE);
        assertEquals(201, Phone.game.subState);
        // The tie-break board holds five pairs, an odd count, so it cannot end level.
        assertEquals(5, Phone.pairs().size());
        assertEquals(0, Phone.get("pairsOne"));
        while (Phone.game.subState != 205) Phone.findPair();
        // All five go to player 1 because the round opens with player 1 and no miss passes the
        // turn.
        assertEquals(5, Phone.get("pairsOne"));
        Phone.key(Phone.FIRE);
    }

    @Test
    public void pauseStopsTheClockAndThePauseMenuResumesOrSaves() throws Exception {
        Phone.newGame("One player", "Easy");
        // Sleeps just over a second so the clock has run at least 1000 ms when paused.
        Thread.sleep(1100L);
        Phone.key(Phone.PAUSE);
        assertTrue(MemEngine.paused);
        long clock = MemEngine.elapsedTime;
        assertTrue(clock >= 1000L);
        Thread.sleep(300L);
        // RIGHT only resumes from pause: the cursor stays on column 0.
        Phone.key(Phone.RIGHT);
        assertFalse(MemEngine.paused);
        assertEquals("the clock stood still", clock, MemEngine.elapsedTime);
        assertTrue(MemEngine.timerRunning);
        assertEquals(0, Phone.get("cursorCol"));

        // The right soft key opens the pause menu (screen 14) and stops the clock; pressed again
        // it returns to the game.
        Phone.rightSoftKey();
        assertEquals(14, MemEngine.currentScreen);
        assertFalse(MemEngine.timerRunning);
        Phone.rightSoftKey();
        assertEquals(13, MemEngine.currentScreen);
        assertTrue(MemEngine.timerRunning);
        Phone.rightSoftKey();
        // Right then left soft key saves the game and goes to the main menu.
        Phone.leftSoftKey();
        // Opening with createIfNecessary false throws if "BS3" is absent, so this passes only if
        // saving wrote that store.
        RecordStore.openRecordStore("BS3", false).closeRecordStore();
    }

    @Test
    public void onePlayerContinuesASavedGameWithItsOpenCard() {
        Phone.newGame("One player", "Easy");
        Phone.miss();
        Phone.findPair();
        int[] next = Phone.pairs().get(0);
        // Leaves one card of the next pair open, shown large, so the save holds a half-finished
        // turn.
        Phone.show(next[0], next[1]);
        Phone.rightSoftKey();
        Phone.leftSoftKey();
        int[][] saved = Phone.board();
        long clock = MemEngine.elapsedTime;

        Phone.choose("Play");
        Phone.choose("One player");
        // Continue is listed only while a saved game exists.
        assertEquals(Arrays.asList("New game", "Continue"), Phone.lines());
        Phone.choose("New game");
        assertEquals("a new game asks first", 26, MemEngine.currentScreen);
        // Declining the "replace saved game?" question returns to the New game / Continue list.
        Phone.rightSoftKey();
        Phone.choose("Continue");
        // waitForScreen also waits for the LoaderThread, which restores the saved step before
        // showing the game.
        Phone.waitForScreen("the continued game", 13);
        assertTrue(Arrays.deepEquals(saved, Phone.board()));
        // The miss and the pair before saving give 2 moves.
        assertEquals(2, Phone.get("moves"));
        assertEquals(1, Phone.get("pairsOne"));
        assertEquals(clock, MemEngine.elapsedTime);
        assertTrue(MemEngine.timerRunning);
        assertTrue("the open card", Phone.game.cardShown);
        // FIRE closes the large card, then its partner is opened and FIRE resolves the pair.
        Phone.key(Phone.FIRE);
        Phone.open(next[2], next[3]);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the next turn", () -> Phone.game.subState == 201);
        assertEquals("the pair counts", 2, Phone.get("pairsOne"));
        assertEquals(-1, Phone.board()[next[0]][next[1]]);
        while (Phone.game.subState != 205) Phone.findPair();
        Phone.key(Phone.FIRE);
        Phone.choose("Play");
        Phone.choose("One player");
        // Finishing the continued game drops the save.
        assertEquals("a finished game leaves no Continue", Arrays.asList("New game"), Phone.lines());
        Phone.rightSoftKey();
        Phone.rightSoftKey();
    }

    @Test
    public void twoPlayersContinueASavedGameWithTheTurnAndPairs() {
        // The miss passes the turn to player 2, whose pair is the one saved.
        Phone.newGame("Two players", "Easy");
        Phone.miss();
        Phone.findPair();
        Phone.rightSoftKey();
        Phone.leftSoftKey();

        Phone.choose("Play");
        Phone.choose("Two players");
        Phone.choose("New game");
        // Screen 27 is the two-player counterpart of screen 26.
        assertEquals("a new game asks first", 27, MemEngine.currentScreen);
        Phone.rightSoftKey();
        Phone.choose("Continue");
        Phone.waitForScreen("the continued game", 13);
        assertEquals(2, Phone.get("currentPlayer"));
        assertEquals(1, Phone.get("pairsTwo"));
        Phone.findPair();
        assertEquals("the pair keeps the turn", 2, Phone.get("currentPlayer"));
        assertEquals(2, Phone.get("pairsTwo"));
        Phone.rightSoftKey();
        Phone.leftSoftKey();
    }

    private static String today() {
        // Day, month and year without zero padding, as Best results prints them, for example
        // 1.2.2026.
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.YEAR);
    }

    // The moves and the date that Best results shows for a level.
    private static List<String> bestResult(String level) {
        // From the main menu; the two right soft keys then step back to it.
        Phone.choose("Best results");
        Phone.choose(level);
        List<String> lines = Phone.lines();
        Phone.rightSoftKey();
        Phone.rightSoftKey();
        // Lines alternate label and value (Moves, n, Time, mm:ss, Date, d.m.y), so indices 1 and 5
        // hold moves and date.
        return Arrays.asList(lines.get(1), lines.get(5));
    }
}
