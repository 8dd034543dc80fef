/*
 * Calls MemEngine's rule methods directly on the running game, and on fresh copies of the class
 * loaded through a custom class loader. Board tests read the sizes fitGrid and chooseGridSize
 * leave in cells_y and cells_x. Best-result tests set moves, level and time, then end the game
 * through setSubState(205). Loader tests wrap resource streams so each read returns few bytes, or
 * read a language file with no device locale.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the games rest on: the boards' sizes, the choice of a best result, text wrapping,
// the loading of texts and colours.
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    @Test
    public void levelBoardsHoldAnEvenNumberOfCellsAndFitAboveTheHud() {
        MemEngine game = Phone.game;
        // Each level value caps a board's cell count.
        for (int level : (int[]) Phone.get("levels")) {
            game.fitGrid((short) level, game.cellStepX, game.cellStepY);
            int rows = (Integer) Phone.get("cells_y");
            int cols = (Integer) Phone.get("cells_x");
            assertTrue(level + ": " + rows + "x" + cols, rows * cols % 2 == 0 && rows * cols > 0 && rows * cols <= level);
            // The board must fit 128 pixels wide and 127 high less the height of sprite 5 below
            // it.
            assertTrue(rows * game.cellStepY <= 127 - game.spriteSizes[5][1] && cols * game.cellStepX <= 128);
        }
    }

    @Test
    public void tieBreakBoardsHoldAnOddNumberOfPairsOrFallBackToTwoByTwo() {
        MemEngine game = Phone.game;
        // With the game's own cell steps the tie-break board is 2x5: five pairs, an odd count.
        game.chooseGridSize(game.cellStepX, game.cellStepY);
        assertEquals(2, Phone.get("cells_y"));
        assertEquals(5, Phone.get("cells_x"));
        // Cells 70 pixels square fit no odd-pair board, so the size falls back to 2x2.
        game.chooseGridSize((short) 70, (short) 70);
        assertEquals(2, Phone.get("cells_y"));
        assertEquals(2, Phone.get("cells_x"));
    }

    @Test
    public void aBestResultIsFewerMovesOrEqualMovesInLessTime() {
        // 9 moves in 50 s is kept; 9 in 40 s is better; 9 in 45 s is not.
        keep(9, 50000L);
        assertBest(9, 50000L);
        keep(9, 40000L);
        assertBest(9, 40000L);
        keep(9, 45000L);
        assertBest(9, 40000L);
        // 10 moves loses to 9 even in one second.
        keep(10, 1000L);
        assertBest(9, 40000L);
        // 8 moves wins whatever the time, and the stored time is capped at 3599000 ms, 59:59.
        keep(8, 4000000L);
        assertBest(8, 3599000L);
    }

    @Test
    public void wrappedTextFitsItsWidthAndKeepsItsWords() {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "All cards lie face down. Open two cards: if they show the same picture";
        // Width 60 pixels, no indent; each line must be narrower, and rejoining with spaces must
        // give back the text unchanged.
        String[] lines = MemEngine.wrapText(text, font, 60, 0);
        assertTrue(lines.length > 1);
        for (String line : lines) assertTrue(line, font.stringWidth(line) < 60);
        assertEquals(text, String.join(" ", lines));
        // A newline forces a break; an indent of 2 prefixes two spaces to every line.
        assertArrayEquals(new String[] {"one", "two three"}, MemEngine.wrapText("one\ntwo three", font, 60, 0));
        assertArrayEquals(new String[] {"  one", "  two three"}, MemEngine.wrapText("one\ntwo three", font, 60, 2));
        // A word wider than 60 pixels is split across lines with nothing lost.
        lines = MemEngine.wrapText("Supercalifragilisticexpialidocious", font, 60, 0);
        for (String line : lines) assertTrue(line, font.stringWidth(line) < 60);
        assertEquals("Supercalifragilisticexpialidocious", String.join("", lines));
    }

    // Some phones' resource streams give fewer bytes than a read asks for.
    @Test
    public void textsAndColoursLoadWhenEachReadGivesOneByte() throws Exception {
        // A one-byte limit per read makes every loop that reads texts and colours repeat until its
        // data is complete.
        Class<?> trickle = new Resources(1).loadClass("MemEngine");
        trickle.newInstance();
        assertEquals("About", trickle.getMethod("lookupString", int.class).invoke(null, 0));
        // The palette read a byte at a time must match the running game's.
        assertArrayEquals((int[]) Phone.get("colorPalette"), (int[]) Phone.field(trickle, "colorPalette").get(null));
    }

    // A language file that maps locales, on a phone that names no locale: the default language.
    @Test
    public void noDeviceLocaleLoadsTheDefaultLanguage() throws Exception {
        // Integer.MAX_VALUE sets no read limit; this copy only needs its own static fields.
        Class<?> engine = new Resources(Integer.MAX_VALUE).loadClass("MemEngine");
        Object game = engine.newInstance();
        // Sets the statics loadLanguage reads: format 3, a one-entry locale map, and no language
        // loaded yet.
        Phone.field(engine, "langFormat").set(null, (byte) 3);
        Phone.field(engine, "localeMap").set(null, new String[][] {{"DE", "DE"}});
        Phone.field(engine, "langData").set(null, null);
        Method load = engine.getDeclaredMethod("loadLanguage", String.class);
        load.setAccessible(true);
        // A null locale must still load a language and return 0.
        assertEquals(0, load.invoke(game, (Object) null));
        assertNotNull(Phone.field(engine, "langData").get(null));
    }

    // Loads a fresh copy of MemEngine whose resource streams give at most so many bytes a read.
    private static class Resources extends ClassLoader {
        private final int perRead;

        Resources(int perRead) {
            super(RulesTest.class.getClassLoader());
            this.perRead = perRead;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only MemEngine gets a fresh copy; every other class comes from the parent, so the
            // copy's statics are its own.
            if (!name.equals("MemEngine")) return super.loadClass(name, resolve);
            try {
                byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("MemEngine.class").toURI()));
                return defineClass(name, code, 0, code.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            InputStream in = getParent().getResourceAsStream(name);
            return in == null ? null : new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Caps each read at perRead bytes, passing a shorter count to the wrapped
                    // stream.
                    return super.read(b, off, Math.min(len, perRead));
                }
            };
        }
    }

    // A one-player game on the Hard level ends with these moves and this time.
    private static void keep(int moves, long time) {
        Phone.set("moves", moves);
        // Index 2 is Hard, the slot assertBest reads.
        Phone.set("sizeIndex", 2);
        MemEngine.elapsedTime = time;
        // Entering the end-of-game step is what compares and stores the best result.
        Phone.game.setSubState(205);
    }

    private static void assertBest(int moves, long time) {
        assertEquals(moves, ((int[]) Phone.get("bestMoves"))[2]);
        assertEquals(time, ((long[]) Phone.get("bestTimes"))[2]);
    }
}
