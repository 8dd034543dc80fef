import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs MemEngine in MicroEmulator with no window, and presses its keys as a player would.
class Phone {

    /**
     * Negative codes are the emulator's game keys; 48 is the character code of '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = 48;

    static MemEngine game;
    static GameCanvas canvas;

    // Starts the MIDlet; it stands on its first splash screen.
    static void start() {
        // The system class loader lets the tests and the MIDlet share one MemEngine class and its
        // statics. Record stores are kept in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MemEngine"});
        // The current displayable must be set before it can be cast to GameCanvas below.
        waitFor("the first splash", () -> MIDletBridge.getCurrentMIDlet() instanceof MemEngine
                && MemEngine.currentScreen == 1 && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        game = (MemEngine) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(game).getCurrent();
    }

    // Starts the MIDlet and skips the splash screens to the main menu.
    static void startAtMenu() {
        start();
        key(FIRE);
        waitForScreen("the main menu", 6);
    }

    static void key(int code) {
        // keyPressed runs on the test's thread, so its effects are in place when key returns.
        canvas.keyPressed(code);
    }

    static void leftSoftKey() {
        game.commandAction((Command) get("k_sk_left"), canvas);
    }

    static void rightSoftKey() {
        game.commandAction((Command) get("k_sk_right"), canvas);
    }

    // Moves the selection of the menu on screen to the item so labelled, and fires.
    static void choose(String label) {
        List<String> items = lines();
        int target = items.indexOf(label);
        assertTrue(label + " in " + items, target >= 0);
        while (selected() < target) key(DOWN);
        while (selected() > target) key(UP);
        key(FIRE);
    }

    // From the main menu, a new game of that many players on that level; a saved game is replaced.
    static void newGame(String players, String level) {
        choose("Play");
        choose(players);
        choose("New game");
        // Screen 28 offers the levels; any other screen here asks before replacing a save, and the
        // left soft key accepts.
        if (MemEngine.currentScreen != 28) leftSoftKey();
        choose(level);
        waitForScreen("a new game", 13);
        assertEquals(201, game.subState);
    }

    static int[][] board() {
        return (int[][]) get("board");
    }

    // The cells of each card kind still face down on the board, two by two: {row, col, row, col}.
    static List<int[]> pairs() {
        int[][] board = board();
        List<int[]> out = new ArrayList<int[]>();
        for (int kind = 0; kind < game.cardCount; kind++) {
            int[] cells = new int[4];
            int found = 0;
            for (int r = 0; r < board.length; r++) {
                for (int c = 0; c < board[r].length; c++) {
                    if (board[r][c] == kind) {
                        cells[found++] = r;
                        cells[found++] = c;
                    }
                }
            }
            // Taken cards are -1, so a kind counts only while both of its cards are still face
            // down.
            if (found == 4) out.add(cells);
        }
        return out;
    }

    // Moves the cursor to a card and opens it: the card is shown large.
    static void show(int row, int col) {
        while ((Integer) get("cursorRow") < row) key(DOWN);
        while ((Integer) get("cursorRow") > row) key(UP);
        while ((Integer) get("cursorCol") < col) key(RIGHT);
        while ((Integer) get("cursorCol") > col) key(LEFT);
        key(FIRE);
        waitFor("the card shown large", () -> game.cardShown);
    }

    static void open(int row, int col) {
        show(row, col);
        key(FIRE);
    }

    // Opens two cards, then the key that takes a pair off the board or turns a miss back.
    static void turn(int rowOne, int colOne, int rowTwo, int colTwo) {
        open(rowOne, colOne);
        open(rowTwo, colTwo);
        assertEquals(209, game.subState);
        key(FIRE);
        // The turn is over when the board is cleared, or when sub-state 201 is back with the flip
        // finished (flipState 0).
        waitFor("the next turn", () -> game.subState == 205 || game.subState == 201 && (Byte) get("flipState") == 0);
    }

    static void findPair() {
        int[] pair = pairs().get(0);
        turn(pair[0], pair[1], pair[2], pair[3]);
    }

    static void miss() {
        int[] one = pairs().get(0);
        int[] other = pairs().get(1);
        turn(one[0], one[1], other[0], other[1]);
    }

    static int selected() {
        return (Integer) get("menuIndex");
    }

    // The items of the menu on screen, or the lines of its text, as the player reads them.
    static List<String> lines() {
        Vector<?> labels = (Vector<?>) get("extraItems");
        if (labels == null) labels = (Vector<?>) get("subItemLabels");
        Vector<?> titles = (Vector<?>) get("titleList");
        List<String> out = new ArrayList<String>();
        // Element 0 is skipped; each other element is an index into titleList.
        for (int i = 1; i < labels.size(); i++) out.add((String) titles.elementAt((Integer) labels.elementAt(i)));
        return out;
    }

    static Object get(String name) {
        try {
            return field(MemEngine.class, name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(MemEngine.class, name).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Waits until the screen shows and the loader that may lead to it is done.
    static void waitForScreen(String what, int screen) {
        // currentScreen alone can match while the loader is still running, so the test also waits
        // for every LoaderThread to end.
        waitFor(what, () -> MemEngine.currentScreen == screen
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LoaderThread));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 20 s, checking every 10 ms.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
