/*
 * Runs a card-matching memory game: players flip two cells of a shuffled grid, matching pairs are
 * removed, and results are shown once the board is empty. The constructor loads the card count,
 * palette, fonts, language strings and settings. startApp creates the canvas, whose thread calls
 * onTick, paint and handleKey, while softkey commands arrive through commandAction. Screens change
 * through showScreen or showScreenTransition, which run leaveScreen and then enterScreen, building
 * menu state from scriptData via buildScreen. On board screen 13 a sub-state machine driven by
 * setSubState and onTick runs play, and record stores "BS"+index keep settings, best results and
 * saved games.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Main game controller: screen state machine, script-driven menus, input routing,
// rendering and record-store persistence.
public final class MemEngine extends MIDlet implements CommandListener {

    // ── Text animation slots (10 per frame) ──
    private static int[][] textAnims = new int[10][7];
    /**
     * Index of the next textAnims slot. paint resets it to 0 each frame and every
     * drawScrollingText call takes the next slot, so a text keeps its scroll state only while it
     * is drawn in the same call order each frame. Slot fields are: [0] set once initialised, [1]
     * pause countdown, [2] step countdown, [3] scroll offset in pixels, [4] text width, [5] the
     * level compared by expireAnims, [6] scroll direction.
     */
    private static int drawCount = 0;

    // ── Menu script data: packed instruction pairs (opcode, screen id | flags) ──
    private int[] scriptData = {
        49152032, 1025, 49152048, 1026, 49152064, 1027, 49152080, 1028, 49152096, 1029, 0, 14, 18, 6,
        -16399116, 1030, -16662172, 1030, -16465036, 6, -16629420, 1030, -16613372, 1030, -16760588, 6, 41746451, 6,
        354, 7, 16875555, 1031, 41746451, 7, 353, 30, 16891939, 1054, 33751091, 1054, 353, 31, 16891939, 1055,
        33751091, 1055, 353, 32, 16891939, 1056, 33751091, 1056, 81, 12, -16776844, 12, 114707, 12, 50905091, 12,
        885, 8, 33703092, 8, 6534, 8, 518, 8, 196627, 8, 50544643, 8, 306, 23, 328548, 23, 345380, 23, 16875555,
        1047, 41746451, 23, 866, 24, 361236, 24, 17154083, 1048, 41746451, 24, 1314, 25, 361236, 25, 17154083, 1049,
        41746451, 25, 865, 26, 900, 26, 17170435, 1050, 34013203, 1050, 1313, 27, 900, 27, 17186819, 1051, 34013203,
        1051, 1314, 28, 17334307, 28, 41746451, 28, 338, 9, -16481900, 1033, -16465644, 1033, -16449404, 1033,
        16875555, 1033, 41746451, 9, 401, 18, 16924707, 1042, 273, 19, 16924707, 1043, 129, 20, 16924707, 1044, 1,
        10, 16875555, 1034
    };

    /**
     * Id of the shown screen: -1 until the first startApp, 1 to 5 the splash screens, 13 the game
     * board, 14 the pause menu and 15 the loading screen. Most other ids get their menu contents
     * from scriptData.
     */
    public static int currentScreen;
    /**
     * Target of the last showScreenTransition. It is kept here because enterScreen replaces
     * currentScreen with 15 while a loading transition is under way.
     */
    public static int transitionTarget;
    /**
     * Opcode of the screen-type instruction found by buildScreen. Its low four bits pick the list
     * layout used by paintMenu, handleMenuKey and leaveScreen: 1 text, 2 selectable, 5 options, 0
     * no list. showScreen clears it before each build.
     */
    private static int menuType;
    /**
     * When true, enterScreen shows loading screen 15 and starts a LoaderThread instead of building
     * the requested screen.
     */
    public static boolean screenLoading;
    /**
     * Board sub-state as handled by updateSubState and handleGameKey: 200 idle, 201 and 203
     * waiting for the first or second pick, 202 and 204 a card just flipped, 207 comparing, 209
     * showing the result of a pair, 205 board finished, 212 after a two-player tie, which a select
     * press turns into a fresh board.
     */
    public int subState;

    // ── Selection arrow wobble ──
    public static int cursorFrame = 0;
    /**
     * Step added to cursorFrame each time the selected row is drawn. It flips sign when
     * cursorFrame passes 1 or -1, so the arrows wobble by one pixel either way.
     */
    public static int cursorFrameRate = 1;

    /**
     * Set by key 0 on the board. While it is true, drawGame shows info screen 29 instead of the
     * board, and the next accepted key resumes play.
     */
    public static boolean paused;
    private static GameCanvas canvas;
    /**
     * Saved list positions, one Integer per screen, packed as screen | index << 10 | scroll << 18;
     * see saveMenuPosition.
     */
    private static Vector menuPositions;

    // ── J2ME Command buttons (softkeys) ──
    private static Command k_sk_left  = new Command(" ", Command.BACK,   0);
    /**
     * commandAction recognises both softkeys by identity and turns them into key codes 120 and
     * 125, so their labels and types never reach handleCommand.
     */
    private static Command k_sk_right = new Command(" ", Command.SCREEN, 1);

    /**
     * Image of the current splash screen. enterScreen loads it, and it is released on leaving
     * screens 1 to 5 or on entering screen 6.
     */
    private static Image  splashImage = null;
    /**
     * Indexes into softKeyItems of the entries drawn and dispatched for the left and right
     * softkeys, or -1 when the screen defines none. Bit 24 of a softkey opcode chooses the side,
     * and a later entry for the same side replaces an earlier one.
     */
    private static int    hotkeyLeft;
    private static int    hotkeyRight;
    private static boolean initialized = false;
    /**
     * Number of selectable items or wrapped text lines on the current screen. It is counted while
     * buildScreen, addLine and enterScreen fill the lists, and key handling bounds menuIndex with
     * it.
     */
    private static int    itemCount = 0;
    /**
     * How many list rows fit between the header and the footer. It is computed at the end of
     * buildScreen from sprite and font heights.
     */
    private static int    visibleRows = 0;
    /**
     * String pool for the current screen. subItemLabels and extraItems hold indexes into it rather
     * than strings, and indexOfString fills it.
     */
    private static Vector titleList;
    /**
     * Pool of option value labels for an options screen (menu kind 5). Choice entries in
     * settingOptions store indexes into it.
     */
    private static Vector optionLabels;
    /**
     * Highlighted item on selectable and option lists. On plain text lists it moves together with
     * scrollOffset as the first visible line.
     */
    private static int    menuIndex = 0;
    private static int    scrollOffset = 0;
    private static Random rand = new Random();
    /**
     * Colours read from resource c in loadPalette. The drawing code indexes it directly up to
     * entry 53, so the resource must supply at least that many.
     */
    private static int[]  colorPalette = null;
    /**
     * Fonts read from resource f in loadFonts and indexed directly by the drawing code.
     */
    private static Font[] fonts = null;

    // ── Timers (ms) ──
    private static long splashTimer = 0L;

    /**
     * Cut-off passed to expireAnims on the next paint; -1 means nothing is pending. 0 restarts
     * every scrolling text. A higher level restarts only the slots stored with that level or
     * above, as menus do when the selection or a value changes.
     */
    private static int animResetLevel = 0;

    // ── Loading progress ──
    private static int progressMax = 0;
    /**
     * Loading progress shown by drawInfoScreen on screen 15. A progressMax of 0 leaves the bar
     * empty, and leaveScreen clears progressMax when the loading screen ends.
     */
    private static int progressValue = 0;

    // Best-score slot shown on the statistics screens
    private static int statsSlot = 0;

    /**
     * Packed command keys of the list items, one per item, in the same order as extraItems without
     * its title entry. Bits 0 to 13 go to handleCommand, and bits 14 and up carry the settings
     * slot on option lists.
     */
    private Vector menuItemKeys;
    /**
     * Softkey entries of the current screen. Each is packed as the target in bits 0 to 9, flag
     * bits 10 to 13 from the script meta word, and the footer image frame from bit 14 up.
     */
    private Vector softKeyItems;
    /**
     * Entries of a selectable or option list, stored as titleList indexes. Element 0 is the screen
     * title, so list row idx reads element idx + 1.
     */
    private Vector extraItems;
    /**
     * Lines of a plain text screen, stored as titleList indexes, with element 0 holding the title.
     * It is null whenever the screen is not a text list, which addLine checks.
     */
    private Vector subItemLabels;

    // ── Language ──
    static byte[]     langData;
    /**
     * Language file mode read from the header: 0 none loaded, 1 always the default locale, 2 the
     * device locale, 3 a device locale looked up in localeMap.
     */
    static byte       langFormat = 0;
    /**
     * Locale file name used when no other choice applies or when the chosen file is missing.
     */
    static String     defaultLocale = "";
    /**
     * Pairs of device locale and file name. They are read only for header format 3.
     */
    static String[][] localeMap = null;

    /**
     * Screens to return to. Command keys with bit 0x400 push the current screen, command 6 pops
     * the latest, and entering screen 6 empties the stack.
     */
    private static Vector navStack;

    // ── Persistence ──
    public static byte[]   settings;
    /**
     * Copy of settings made on entering screen 8, so that command 13 can restore the values
     * changed there before saving.
     */
    public static byte[]   settingsBackup;
    /**
     * Option description per settings slot, built by buildScreen. Byte 0 is the kind (0 a list of
     * choices, 1 a percentage), followed by one byte per choice label index or a single raw value.
     */
    public static byte[][] settingOptions;
    /**
     * Status of the last record-store call: 0 success, -1 failure, -2 not enough space or store
     * not found.
     */
    int recordResult = 0;

    /**
     * Sound output. It is called with track numbers, and settings[2] decides whether music plays.
     */
    protected static SoundPlayer sound = new SoundPlayer();

    // ── Text-wrapping delimiters ──
    private static char[] textPadding = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};

    /**
     * Blocks board input in handleGameKey while a flip starts or game state is being set up.
     * startNewGame, resetBoard, enterGame and checkPair set it around their work, and
     * updateSubState clears it for sub-states 202 and 204.
     */
    private static boolean inputLocked = false;
    /**
     * Generator behind randomBelow and randomRange. It is separate from rand, which the
     * constructor seeds.
     */
    public static Random random = new Random();

    // ── Sprite sizes and grid layout ──
    public short[][] spriteSizes;
    /**
     * Candidate cell totals that chooseGridSize tries in order for a two-player rematch board.
     */
    public short[] gridSizes = {18, 10, 6, 4};
    public int cellImageCount;
    /**
     * Number of card kinds. A board value from 0 to cardCount - 1 is a face-down card of that
     * kind, adding cardCount marks it face up, and -1 is a removed cell.
     */
    public short cardCount;
    /**
     * Number of kinds available when shuffling. loadCardKinds sets it and cardCount from the same
     * byte.
     */
    public short smallCardCount;
    public short backgroundCount;
    /**
     * Holds a cell count, not a pair count. fitGrid, chooseGridSize and readBoard set it to rows
     * times columns, and command 2 sets it from the chosen level before resetBoard fits a grid to
     * it.
     */
    public short pairs_max;
    /**
     * Largest even cell count that fits the screen, capped at two cells per card kind; see
     * computeMaxCells.
     */
    public short maxCells;
    /**
     * Distance between neighbouring cells, which is the cell size plus one pixel of gap.
     * loadTileSize sets it.
     */
    public short cellStepX;
    public short cellStepY;
    public short cellWidth;
    public short cellHeight;
    /**
     * Top-left corner of the grid. centerBoard recomputes it once the grid size is known.
     */
    public short boardX;
    public short boardY;

    // ── Board state ──
    private int[][] board;
    /**
     * Grid size in rows and columns. board is indexed [row][column] within these bounds.
     */
    private int cells_y;
    private int cells_x;
    private Image cellImage;
    private Image cardImage;
    private Image bgImage;
    private Image[] cellImages;
    private Image[] cardImages;
    private Image[] smallCardImages;
    private Image[] backgroundImages;
    private Image[] miscImages;
    private int[] levels;
    private int sizeIndex;
    private int cellImageIndex;
    private int cardIndex;
    private int backgroundIndex;
    /**
     * First picked cell, -1 when there is none. The second pick is kept in second_row and
     * second_col, and both are cleared once a mismatched pair has turned back.
     */
    private int first_row = -1;
    private int first_col = -1;
    private int second_row = -1;
    private int second_col = -1;
    /**
     * Background tile size. A width of 0 means no background image is loaded, and drawBackground
     * then fills with a plain colour.
     */
    private int bgTileWidth;
    private int bgTileHeight;
    /**
     * Number of tiles needed to cover the drawing area, rounded up in pickBackground.
     */
    private int bgRows;
    private int bgCols;
    /**
     * Cell under the cursor. The arrow and number keys clamp it to the grid.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Moves counted by checkPair, one per compared pair. movesTwo holds player 2's count in
     * two-player games.
     */
    private int moves;
    private int movesTwo;
    /**
     * Pairs found by player 1 and player 2. The single-player game uses pairsOne.
     */
    private int pairsOne;
    private int pairsTwo;
    /**
     * Either 1 or 2. It switches only after a mismatched pair in a two-player game.
     */
    private int currentPlayer;
    private boolean boardCleared;
    /**
     * Frame of the cell sprite used for the flip animation. onTick steps it between 1 and 3.
     */
    private int flipFrame;
    /**
     * Flip animation direction: 1 turns a card face up, -1 turns the last pair back face down, 0
     * is idle.
     */
    private byte flipState;
    /**
     * Ticks to wait before the enlarged card is drawn. onTick drains it to 0 and sets it back to 1
     * on every animation step, so the card appears one tick after a flip ends.
     */
    private int flipDelay;
    /**
     * Result of the last checkPair: 1 for a match, -1 otherwise.
     */
    private int matchResult;
    /**
     * Height of the bottom score bar. layoutBar sets it to the player sprite height plus 2.
     */
    private short hudHeight = 0;
    /**
     * Counts 2, 1, 0 and back to 2 on each tick while blinking in sub-states 205 and 209. The
     * panels show the alternate frame when it reaches 0.
     */
    private short blinkCounter = 2;
    /**
     * Number of chain entries shown so far during the end-of-game animation. onTick raises it by
     * one per tick while chainAnimating is set.
     */
    private int chainAnimCounter = 1;
    private boolean chainAnimating = false;
    /**
     * Top of the finished-board image, set in layoutBar.
     */
    private int doneImageY = 0;
    /**
     * Longest chain the end-of-game bars may draw, from scaleBar in layoutBar.
     */
    private int maxChainHeight = 0;
    /**
     * Baseline the end-of-game chains grow up from. chainOffsetX centres a cell image under a
     * player panel.
     */
    private int chainBaseY = 0;
    private int chainOffsetX = 0;
    /**
     * String index that drawHeader shows after a two-player game: 12 for a tie, 58 or 59 for a
     * winner.
     */
    private int resultMessage = 0;

    // ── Best results ──
    private long[] bestTimes;
    /**
     * Best results per grid level, indexed by sizeIndex or statsSlot. A move count of 0 marks an
     * empty slot, and bestDates holds day, month and year.
     */
    private int[] bestMoves;
    private int[][] bestDates;

    /**
     * True while the enlarged card is on screen. onTick sets it when a flip finishes, and it is
     * cleared on the next pick or comparison.
     */
    public boolean cardShown;
    /**
     * Chosen by commands 20 and 21. It selects save slot 4 instead of 3, the two-player panels and
     * turn switching.
     */
    public boolean twoPlayer;
    /**
     * Set once loadImages has run, so later calls return at once.
     */
    public boolean imagesLoaded;
    /**
     * Sub-state read from a saved game; 200 means none is pending. updateSubState clears it once
     * the resumed state has been handled.
     */
    public int savedSubState;
    /**
     * Makes the active player's panel alternate frames. It is set after a mismatch or a two-player
     * win.
     */
    public boolean blinking;

    // ── Game clock ──
    public static long elapsedTime;
    /**
     * elapsedTime is the accumulated play time in ms. While timerRunning is set, onTick keeps
     * timerDelta as the time since timerStart. Pausing adds timerDelta into elapsedTime before
     * stopTimer clears it.
     */
    public static long timerStart;
    public static long timerDelta;
    public static boolean timerRunning = true;

    // ── Screen rendering ──

    private static void drawScrollingText(Graphics g, String text, Font font,
                                           int x, int y, int anchor, int color,
                                           int clipX, int clipY, int clipW, int clipH,
                                           boolean scrolling, int scrollW, int scrollH) {
        // Scrolls text wider than its clip box back and forth and draws it clipped. Only ten calls
        // per frame get a slot; later calls draw nothing.
        if (drawCount < textAnims.length) {
            int[] p = textAnims[drawCount];
            if (p[0] == 1) {
                // Scrolling runs only when it is requested and the text is wider than the clip.
                // Otherwise the offset stays where it is.
                if (scrolling && p[4] > clipW) {
                    // p[1] is a pause that holds the text still for five calls at each end before
                    // it moves again.
                    if (p[1] == 0) {
                        if (p[2] == 0) {
                            // Each step moves 4 pixels toward the far end and sets the pause when
                            // that end is reached. For example, a 150-pixel text in a 90-pixel box
                            // scrolls from 0 to 60 in 15 steps and then back.
                            if (p[6] == 0) {
                                p[3] += 4;
                                if (p[3] >= p[4] - clipW) { p[6] = 1; p[1] = 5; }
                            } else {
                                p[3] -= 4;
                                if (p[3] <= 0) { p[6] = 0; p[1] = 5; }
                            }
                            // After a step, p[2] skips the next two calls, so the text moves every
                            // third frame.
                            p[2] = 2;
                        } else { p[2]--; }
                    } else { p[1]--; }
                }
            } else {
                // First draw in this slot: the width is remembered, the text starts with a pause,
                // and scrollW is stored as the level that expireAnims compares against.
                p[0] = 1; p[1] = 5; p[4] = font.stringWidth(text);
                p[5] = scrollW; p[6] = 0;
            }
            // Anchors are applied by hand because the string is drawn with LEFT | TOP after the
            // scroll offset is subtracted.
            if ((anchor & Graphics.HCENTER) != 0) x -= font.stringWidth(text) / 2;
            if ((anchor & Graphics.RIGHT) != 0) x -= font.stringWidth(text);
            if ((anchor & Graphics.VCENTER) != 0) y -= font.getHeight() / 2;
            if ((anchor & Graphics.BOTTOM) != 0) y -= font.getHeight();
            // Centred or right-aligned text too wide for the box starts at the clip's left edge,
            // so the scroll reveals it from the beginning.
            if (p[4] > clipW && ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0)) x = clipX;
            g.setFont(font);
            g.setColor(color);
            // The clip is restored to the full area afterwards, which later drawing relies on.
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawString(text, x - p[3], y, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 128, 127);
            drawCount++;
        }
    }

    /**
     * Clears every slot whose stored level is at or above cutoff. A cleared slot is set up again
     * on its next draw and so starts again from offset 0.
     */
    private static void expireAnims(int cutoff) {
        for (int i = 0; i < textAnims.length; i++) {
            if (textAnims[i][5] >= cutoff) textAnims[i] = new int[7];
        }
    }

    /**
     * Draws an outlined bar filled to current/total of its width. total must not be 0, and callers
     * pass 100. For example, w 112 and current 50 fill 56 pixels.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int w, int h,
                                         int current, int total) {
        g.setClip(0, 0, 128, 127);
        g.setColor(0x000000);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x, y, w * current / total, h);
        g.setClip(x + w * current / total, y, w - w * current / total, h);
        g.setColor(0xFFFFFF);
        g.setClip(x, y, w * current / total, h);
    }

    // ── Navigation stack ──

    public void pushScreen(int screen) {
        navStack.addElement(new Integer(screen));
    }

    /**
     * Returns and removes the latest pushed screen. lastElement throws on an empty stack, so every
     * pop needs an earlier push.
     */
    private int popScreen() {
        int screen = ((Integer) navStack.lastElement()).intValue();
        navStack.removeElement(navStack.lastElement());
        return screen;
    }

    public void onHide() {}

    // ── Settings persistence ──

    public int loadSettings() {
        // Reads record 1 into settings, which is null on failure, and returns 0 on success. The
        // constructor writes defaults when the result is not 0.
        settings = readRecord(1);
        return recordResult;
    }

    public int saveSettings() {
        writeRecord(1, settings);
        return recordResult;
    }

    /**
     * Tests whether store "BS"+index exists by opening it without creating it.
     */
    private boolean hasRecord(int index) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("BS" + index, false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {}
        }
        return true;
    }

    /**
     * Removes the single record and then the whole store, so hasRecord reports false afterwards.
     * Errors are ignored.
     */
    private void deleteRecord(int index) {
        if (!hasRecord(index)) return;
        try {
            RecordStore store = RecordStore.openRecordStore("BS" + index, false);
            if (store.getNumRecords() == 1) store.deleteRecord(1);
            store.closeRecordStore();
            RecordStore.deleteRecordStore("BS" + index);
        } catch (Exception ignored) {}
    }

    /**
     * Returns record 1 of store "BS"+index, or null with recordResult -1 if the store is missing
     * or unreadable. The store is closed in every case.
     */
    private byte[] readRecord(int index) {
        recordResult = -1;
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BS" + index, false);
            data = store.getRecord(1);
            recordResult = 0;
        } catch (Exception e) {
            data = null;
            recordResult = -1;
        } finally {
            if (store != null) try { store.closeRecordStore(); } catch (Exception ignored) {}
        }
        return data;
    }

    /**
     * Stores data as record 1 of store "BS"+index, creating the store if needed. data must hold at
     * least one byte, because a new store first gets a one-byte record so that setRecord has an id
     * to replace.
     */
    private int writeRecord(int index, byte[] data) {
        recordResult = 0;
        boolean justCreated = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("BS" + index, true);
            if (store.getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                justCreated = true;
            }
            // Requires free space of twice the data size; for example, 40 bytes need 80 free. On a
            // shortage recordResult is -2, and if the store was new, finally deletes it again so
            // no placeholder stays behind.
            if (store.getSizeAvailable() < data.length * 2) {
                recordResult = -2;
            } else {
                store.setRecord(1, data, 0, data.length);
                justCreated = false;
            }
        } catch (RecordStoreNotFoundException e) {
            recordResult = -2;
        } catch (Exception e) {
            recordResult = -1;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    if (justCreated) deleteRecord(index);
                } catch (Exception ignored) {}
            }
        }
        return recordResult;
    }

    // ── String wrap for text display ──

    public static String[] wrapText(String text, Font font, int maxWidth, int indentSpaces) {
        // Splits text into lines no wider than maxWidth, breaking after textPadding characters;
        // each break character stays at the end of its segment. Segments are added to the line
        // until the next one would overflow, and a segment wider than a whole line is cut by
        // characters. For example, with a wide maxWidth the text "Hello world" gives the segments
        // "Hello " and "world", which join on one line, so the result is {"Hello world"}.
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String result = "";
        // The indent is taken off the width so that the spaces added to each line at the end still
        // fit.
        if (indentSpaces > 0) {
            maxWidth -= indentSpaces * font.charWidth(' ');
        }
        while (text.length() > 0) {
            int breakIdx = text.length();
            // Finds the earliest break character. If there is none, the rest of the text is one
            // segment.
            for (int i = 0; i < textPadding.length; i++) {
                int pos = text.indexOf(textPadding[i]);
                if (pos < breakIdx && pos != -1) breakIdx = pos;
            }
            String segment;
            if (breakIdx == text.length()) {
                segment = text.substring(0, breakIdx);
                text = "";
            } else {
                segment = text.substring(0, breakIdx + 1);
                text = text.substring(breakIdx + 1, text.length());
            }
            int segTrimmed;
            // Width is measured on the trimmed segment, and segLen adds one space width back when
            // trimming removed something, so a trailing space counts toward the line.
            if (segment.length() <= 1) {
                segTrimmed = font.charsWidth(segment.toCharArray(), 0, segment.length());
            } else {
                segTrimmed = font.charsWidth(segment.trim().toCharArray(), 0, segment.trim().length());
            }
            int segLen = 0;
            if (segment.trim().length() != segment.length()) {
                segLen = font.charWidth(' ');
            }
            // A line is closed when the segment would reach maxWidth or the line already holds a
            // newline. This forces text after an explicit newline onto a fresh line.
            if (lineWidth + segTrimmed >= maxWidth || line.indexOf('\n') != -1) {
                int charIdx = 0;
                // A segment wider than a whole line is cut: characters are counted until the next
                // one would overflow, the part before the last fitting character is appended, and
                // the rest is carried on.
                if (segTrimmed > maxWidth) {
                    while (true) {
                        if (charIdx >= segment.length()) break;
                        if (lineWidth + font.charWidth(segment.charAt(charIdx)) < maxWidth) {
                            lineWidth += font.charWidth(segment.charAt(charIdx));
                            charIdx++;
                        } else {
                            if (charIdx > 1) {
                                line += segment.substring(0, charIdx - 1);
                                segment = segment.substring(charIdx - 1, segment.length());
                                segTrimmed = font.charsWidth(segment.trim().toCharArray(), 0, segment.trim().length());
                            }
                            // Once the rest fits, it starts the next line. Otherwise the current
                            // line is emitted and the cut repeats from an empty line.
                            if (segTrimmed < maxWidth) {
                                if (line.indexOf('\n') == 0) lineCount++;
                                result += line;
                                if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) result += '\n';
                                line = segment;
                                lineWidth = segTrimmed + segLen;
                                lineCount++;
                                break;
                            } else {
                                if (line.indexOf('\n') == 0) lineCount++;
                                result += line;
                                if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) result += '\n';
                                line = "";
                                lineCount++;
                                lineWidth = 0;
                                charIdx = 0;
                            }
                        }
                    }
                } else {
                    // Normal case: the current line is emitted unless it is empty, a newline is
                    // added if it has none, and the next line starts with this segment.
                    if (line.length() > 0) {
                        result += line;
                        if (line.indexOf('\n') == -1) result += '\n';
                        lineCount++;
                    }
                    line = segment;
                    lineWidth = segTrimmed + segLen;
                }
            } else {
                line += segment;
                lineWidth += segTrimmed + segLen;
            }
            // After the last segment the open line is appended without a newline.
            if (text.length() == 0 && segment.length() > 0) {
                result += line;
            }
        }
        // The array has one slot per counted line break plus one. The loop below takes the text up
        // to each newline, trims it and adds the indent in front.
        String[] lines = new String[lineCount + 1];
        String indent = "";
        if (indentSpaces > 0) {
            for (int i = 0; i < indentSpaces; i++) indent += ' ';
        }
        int marker = 0;
        int i = 0;
        while (marker != -1 && lineCount + 1 != i) {
            marker = result.indexOf("\n");
            String cell;
            if (marker == -1) {
                cell = result.substring(0, result.length());
            } else {
                cell = result.substring(0, marker);
            }
            lines[i] = cell.trim();
            if (indentSpaces > 0) {
                lines[i] = indent + lines[i];
            }
            if (marker >= result.length() || marker == -1) {
                result = "";
                break;
            }
            result = result.substring(marker + 1, result.length());
            i++;
        }
        // Any text left after the loop stops goes into the last slot reached.
        if (lineCount > 0 && result.length() > 0) {
            if (indentSpaces > 0) {
                lines[i] = indent + result;
            } else {
                lines[i] = result;
            }
        }
        return lines;
    }

    // ── Language loading ──

    public int loadLanguageHeader() {
        // Reads resource ldf: one ignored byte, the format byte, the default locale as a length
        // byte followed by that many bytes, and for format 3 a count followed by pairs of
        // length-prefixed strings for localeMap. Returns 0 on success, or -1 when the resource is
        // missing or malformed. The plain reads and the DataInputStream reads take bytes from the
        // same stream in order.
        InputStream is;
        try {
            is = getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (is == null) return -1;
        try {
            is.read();
            langFormat = (byte) is.read();
            DataInputStream dis = new DataInputStream(is);
            // Lengths are read as signed bytes, so a length above 127 becomes negative, the array
            // allocation throws, and the method returns -1.
            byte[] buf = new byte[(byte) is.read()];
            dis.readFully(buf);
            defaultLocale = new String(buf);
            if (langFormat == 3) {
                byte count = (byte) is.read();
                localeMap = new String[count][2];
                for (int i = 0; i < count; i++) {
                    buf = new byte[(byte) is.read()];
                    dis.readFully(buf);
                    localeMap[i][0] = new String(buf);
                    buf = new byte[(byte) is.read()];
                    dis.readFully(buf);
                    localeMap[i][1] = new String(buf);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        try {
            is.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Picks the language file according to langFormat and loads resource /<locale>.lng, falling
     * back to the default locale's file when the chosen one is missing. Format 3 without a match,
     * or format 2 with no device locale, also uses the default name. Returns 0 or -1.
     */
    private int loadLanguage(String locale) {
        int result = 0;
        try {
            String loc = null;
            switch (langFormat) {
                case 0:
                    result = -1;
                    break;
                case 1:
                    loc = defaultLocale;
                    break;
                case 2:
                    loc = locale;
                    break;
                case 3: {
                    boolean searching = true;
                    for (int i = 0; i < localeMap.length && searching; i++) {
                        if (localeMap[i][0].equals(locale)) {
                            loc = localeMap[i][1];
                            searching = false;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            if (result == -1) return result;
            if (loc == null) loc = defaultLocale;
            InputStream is = getClass().getResourceAsStream("/" + loc + ".lng");
            if (is == null && loc.compareTo(defaultLocale) != 0) {
                is = getClass().getResourceAsStream("/" + defaultLocale + ".lng");
            }
            if (is == null) return -1;
            DataInputStream dis = new DataInputStream(is);
            byte[] buf = new byte[2];
            dis.readFully(buf, 0, 2);
            // The file starts with its total size as a little-endian 16-bit number that counts
            // these two bytes. Bytes 0x10 0x01 give 272, so 270 more bytes are read into langData.
            int size = ((buf[1] & 0xFF) << 8 | buf[0] & 0xFF) - 2;
            if (size < 0) return -1;
            buf = new byte[size];
            dis.readFully(buf);
            langData = buf;
            try { is.close(); } catch (Exception ignored) {}
        } catch (Exception e) { result = -1; }
        return result;
    }

    /**
     * Ends the MIDlet for any negative status code.
     */
    public void exitIfFailed(int errorCode) {
        if (errorCode < 0) destroyApp(true);
    }

    /**
     * Returns string index from langData, or empty text when the table position lies outside it.
     * Byte 0 picks the encoding. From byte 1 comes a table of little-endian 16-bit absolute
     * offsets, and string n runs from entry n+1 to entry n+2. For index 0 the start is read from
     * bytes 3 and 4 and the end from bytes 5 and 6.
     */
    public static String lookupString(int index) {
        String result = "";
        // Without a loaded language, every lookup returns the same fixed marker string.
        if (langFormat == 0) return "BAADFOOD";
        index++;
        int offset = index * 2;
        if (offset < 0 || offset >= langData.length) return "";
        int end = (langData[offset + 4] & 0xFF) << 8 | langData[offset + 3] & 0xFF;
        int start = (langData[offset + 2] & 0xFF) << 8 | langData[offset + 1] & 0xFF;
        byte[] buf = new byte[end - start];
        System.arraycopy(langData, start, buf, 0, buf.length);
        // Encodings: 0 is one byte per character in the platform charset, 1 is UTF-16
        // little-endian pairs, 2 is modified UTF-8 read by readUTF after a two-byte big-endian
        // length is added in front. Each turns carriage returns into newlines, which wrapText
        // treats as line breaks.
        switch (langData[0]) {
            case 0:
                result = new String(buf, 0, buf.length).replace('\r', '\n');
                break;
            case 1:
                StringBuffer sb = new StringBuffer(buf.length / 2);
                for (int i = 0; i < buf.length - 1; i += 2) {
                    sb.append((char) ((buf[i + 1] & 0xFF) << 8 | buf[i] & 0xFF));
                }
                result = sb.toString().replace('\r', '\n');
                break;
            case 2:
                byte[] padded = new byte[buf.length + 2];
                padded[0] = (byte)(buf.length >>> 8);
                padded[1] = (byte)(buf.length);
                System.arraycopy(buf, 0, padded, 2, buf.length);
                try {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(padded));
                    result = dis.readUTF().replace('\r', '\n');
                } catch (Exception e) {}
                break;
            default:
                break;
        }
        return result;
    }

    // ── MIDlet lifecycle ──

    protected void startApp() {
        // Builds the canvas only on the first call, while currentScreen is still -1 from the
        // constructor, so resuming after a pause does not restart the game or the thread.
        if (currentScreen == -1) {
            canvas = new GameCanvas(this);
            canvas.addCommand(k_sk_left);
            canvas.addCommand(k_sk_right);
            showScreen(1);
            canvas.setCommandListener(this);
            if (canvas != null) {
                Display.getDisplay(this).setCurrent(canvas);
                GameCanvas.thread = new Thread(canvas);
                GameCanvas.thread.start();
            }
        }
    }

    protected void pauseApp() {}

    /**
     * Clears the canvas reference and the canvas running flag before notifying the platform.
     * exitIfFailed and command 1 also end up here.
     */
    protected void destroyApp(boolean forced) {
        canvas = null;
        GameCanvas.running = false;
        notifyDestroyed();
    }

    /**
     * The two softkeys go through handleKey as codes 120 (left) and 125 (right), so
     * screen-specific softkey handling applies. For any other command, the priority masked to 14
     * bits is used as a command key, and its BACK type is passed as isBack.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == k_sk_left) { handleKey(120); return; }
        if (command == k_sk_right) { handleKey(125); return; }
        handleCommand(command.getPriority() & 0x3fff,
                      command.getCommandType() == Command.BACK);
    }

    // ── Screen builder — parses script array, populates UI state ──

    private Displayable buildScreen(int screen) {
        // Rebuilds menu state for screen from scriptData, a list of (opcode, meta) pairs. A pair
        // applies when meta's low 10 bits equal the screen id. The opcode's low 4 bits give the
        // instruction: 0 plain type, 1 text list, 2 selectable list, 5 options list, 3 softkey, 4
        // item or text line, 6 a choice for the latest item's settings slot. String ids sit in
        // opcode bits 4 to 13. Pairs run in array order, so items must follow their list
        // instruction.
        initialized = false;
        titleList = new Vector();
        menuIndex = 0;
        itemCount = 0;
        hotkeyLeft = -1;
        hotkeyRight = -1;
        softKeyItems = new Vector();
        // 255 marks that no item has been seen yet. Option choices are recorded only once an item
        // has set a slot that lies inside settingOptions.
        int slot = 255;
        for (int i = 0; i < scriptData.length; i += 2) {
            int opcode = scriptData[i];
            int meta = scriptData[i + 1];
            if (screen != (meta & 0x3ff)) continue;
            switch (opcode & 0xf) {
                case 0: menuType = opcode; break;
                case 1:
                    subItemLabels = new Vector();
                    subItemLabels.insertElementAt(
                        new Integer(indexOfString(
                            lookupString(opcode >> 4 & 0x3ff), titleList)), 0);
                    menuType = opcode;
                    break;
                case 2:
                    extraItems = new Vector();
                    extraItems.insertElementAt(
                        new Integer(indexOfString(
                            lookupString(opcode >> 4 & 0x3ff), titleList)), 0);
                    menuItemKeys = new Vector();
                    menuType = opcode;
                    break;
                case 3:
                    // A softkey keeps its target from opcode bits 14 to 23, flag bits 10 to 13
                    // from meta, and its footer frame from opcode bits 4 to 13. For example,
                    // opcode 82035 (3 | 7 << 4 | 5 << 14) with meta 1033 (0x400 | 9) gives target
                    // 5, flag 0x400 and frame 7 on the left side. Pressing it on screen 9 pushes 9
                    // and shows screen 5.
                    softKeyItems.addElement(new Integer(
                        opcode >> 14 & 0x3ff | meta & 0x3c00 | (opcode >> 4 & 0x3ff) << 14));
                    if ((opcode >> 24 & 1) == 0) hotkeyLeft = softKeyItems.size() - 1;
                    else if ((opcode >> 24 & 1) == 1) hotkeyRight = softKeyItems.size() - 1;
                    break;
                case 4:
                    // On a text list the item is a line of wrapped text. On a selectable or option
                    // list it becomes an entry whose key carries the target, the flags and the
                    // slot from opcode bits 24 to 31.
                    if (subItemLabels != null) {
                        addLine(lookupString(opcode >> 4 & 0x3ff), -1, 0);
                    }
                    if (extraItems != null) {
                        slot = opcode >> 24 & 0xff;
                        extraItems.addElement(new Integer(
                            indexOfString(lookupString(opcode >> 4 & 0x3ff), titleList)));
                        menuItemKeys.addElement(new Integer(
                            opcode >> 14 & 0x3ff | meta & 0x3c00 | slot << 14));
                        itemCount++;
                    }
                    break;
                case 5:
                    optionLabels = new Vector();
                    extraItems = new Vector();
                    extraItems.insertElementAt(
                        new Integer(indexOfString(
                            lookupString(opcode >> 4 & 0x3ff), titleList)), 0);
                    menuItemKeys = new Vector();
                    settingOptions = new byte[8][];
                    menuType = opcode;
                    break;
                case 6:
                    // Appends one choice to settingOptions[slot], growing the array by one byte
                    // and keeping the earlier bytes. Kind 0 stores a label index into
                    // optionLabels, and kind 1 stores opcode bits 7 to 16 as a raw value. Byte 0
                    // is rewritten with the kind each time.
                    if (itemCount > 0 && slot < settingOptions.length) {
                        byte[] tmp = settingOptions[slot];
                        byte[] state;
                        if (tmp == null) {
                            state = new byte[2];
                        } else {
                            byte[] copy = new byte[tmp.length];
                            System.arraycopy(tmp, 0, copy, 0, tmp.length);
                            state = new byte[tmp.length + 1];
                            System.arraycopy(copy, 0, state, 0, copy.length);
                        }
                        if ((opcode >> 4 & 7) == 0) {
                            state[0] = 0;
                            state[state.length - 1] = (byte) indexOfString(
                                lookupString(opcode >> 7 & 0x3ff), optionLabels);
                            settingOptions[slot] = state;
                        } else if ((opcode >> 4 & 7) == 1) {
                            state[0] = 1;
                            state[state.length - 1] = (byte) (opcode >> 7 & 0x3ff);
                            settingOptions[slot] = state;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Counts the rows that fit the list area between header and footer. For a selectable list
        // each row takes its height plus 3, but only the height itself must still fit. With 80
        // pixels available and rows of 16, rows start at 0, 19, 38 and 57, so 4 fit.
        visibleRows = 0;
        // count how many rows fit into the list area
        switch (menuType & 0xf) {
            case 1:
                if (subItemLabels != null) {
                    int available = 127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3);
                    int lineHeight = fonts[5].getHeight() + 3;
                    int totalHeight = 0;
                    while (totalHeight + lineHeight <= available) {
                        totalHeight += lineHeight;
                        visibleRows++;
                    }
                }
                break;
            case 2:
                if (extraItems != null) {
                    int available = 127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3);
                    int lineHeight = fonts[1].getHeight() + 2 + 2 + 2;
                    int totalHeight = 0;
                    while (totalHeight + lineHeight <= available) {
                        totalHeight += lineHeight + 3;
                        visibleRows++;
                    }
                }
                break;
            case 5:
                if (extraItems != null) {
                    int available = 127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3);
                    int lineHeight = fonts[5].getHeight() + 3 + (fonts[1].getHeight() + 2 + 2 + 2) + 6;
                    int totalHeight = 0;
                    while (totalHeight + lineHeight <= available) {
                        totalHeight += lineHeight;
                        visibleRows++;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Finds the saved position for screen by its low 10 bits, or returns -1.
     */
    private int indexOfMenuPosition(int screen) {
        for (int i = 0; i < menuPositions.size(); i++) {
            if ((((Integer) menuPositions.elementAt(i)).intValue() & 0x3ff) == screen) return i;
        }
        return -1;
    }

    /**
     * Packs screen, index and scroll into one Integer and replaces any earlier entry for the
     * screen. For example, screen 7, index 2 and scroll 1 give 7 + 2048 + 262144 = 264199.
     */
    private void saveMenuPosition(int screen, int index, int scroll) {
        int position = screen | index << 10 | scroll << 18;
        int pos = indexOfMenuPosition(screen);
        if (pos == -1) {
            menuPositions.addElement(new Integer(position));
        } else {
            menuPositions.setElementAt(new Integer(position), pos);
        }
    }

    /**
     * Returns the saved index from bits 10 to 17, or 0 when the screen has no entry.
     */
    private int savedMenuIndex(int screen) {
        int pos = indexOfMenuPosition(screen);
        if (pos == -1) return 0;
        return (((Integer) menuPositions.elementAt(pos)).intValue() >> 10) & 0xff;
    }

    /**
     * Returns the saved scroll offset from bit 18 up, or 0.
     */
    private int savedScrollOffset(int screen) {
        int pos = indexOfMenuPosition(screen);
        if (pos == -1) return 0;
        return ((Integer) menuPositions.elementAt(pos)).intValue() >> 18;
    }

    /**
     * Switches screens. leaveScreen tidies the old screen using the old menuType, which is then
     * cleared so that a screen without a type instruction draws as a plain screen.
     */
    public void showScreen(int screen_id) {
        leaveScreen();
        menuType = 0;
        currentScreen = screen_id;
        enterScreen();
    }

    /**
     * Works like showScreen, but with leave_screen true enterScreen shows the loading screen and
     * starts a LoaderThread instead of building screen_id.
     */
    public void showScreenTransition(int screen_id, boolean leave_screen) {
        leaveScreen();
        menuType = 0;
        screenLoading = leave_screen;
        transitionTarget = screen_id;
        currentScreen = screen_id;
        enterScreen();
    }

    /**
     * Wraps s to the text list's width and adds each wrapped line as its own entry: appended when
     * index is negative, inserted at index otherwise. Each added line raises itemCount. Does
     * nothing unless the current screen is a text list.
     */
    private void addLine(String s, int index, int indent) {
        if (subItemLabels == null) {
            return;
        }
        String[] lines = wrapText(s, fonts[5], 122 - (spriteSizes[15][0] / 2 + 2 - 3) - 2 - 3 - 3, indent);
        int i = -1;
        if (index < 0) {
            while (++i < lines.length) {
                subItemLabels.addElement(new Integer(indexOfString(lines[i], titleList)));
                itemCount++;
            }
        } else {
            while (++i < lines.length) {
                subItemLabels.insertElementAt(new Integer(indexOfString(lines[i], titleList)), index);
                itemCount++;
            }
        }
    }

    /**
     * Runs the idle hook, stores the new sub-state and applies its entry actions. updateSubState
     * may call back in here, chaining 207 into 205 or 209.
     */
    public void setSubState(int state) {
        tickIdle();
        subState = state;
        updateSubState();
    }

    // ── Splash screen advance: 3-second timer ──

    private void updateSplash() {
        // Splash screens 1 to 4 each show for three seconds and then advance to the next. Screen 5
        // leads to main screen 6 through a loading transition. Any key skips ahead the same way
        // via handleMenuKey.
        switch (currentScreen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (System.currentTimeMillis() - splashTimer > 3000L) {
                    if (currentScreen == 5) {
                        showScreenTransition(6, true);
                        break;
                    }
                    showScreen(currentScreen + 1);
                }
                break;
            default:
                break;
        }
    }

    // ── Menu rendering — draws list items, scroll arrows and softkeys ──

    private void paintMenu(Graphics g) {
        // Menu screens draw a full frame: background, footer bar and title image, then the list
        // chosen by menuType, the border, the corner image, the more-above and more-below markers,
        // and the softkey images. Screens without a list draw splash images or the panels for
        // screens 14 and 15.
        if ((menuType & 0xf) != 0) {
            int moreBelow = 0;
            int moreAbove = 0;
            g.setClip(0, 0, 128, 127);
            g.setColor(colorPalette[2]);
            g.fillRect(0, 0, 128, 127);
            g.setColor(colorPalette[4]);
            g.fillRect(0, 127 - (spriteSizes[12][1] + 4), 128, spriteSizes[12][1] + 4);
            if (miscImages[8] != null) {
                drawImageFrame(g, miscImages[8], 0, spriteSizes[11][0], spriteSizes[11][1],
                        64 - spriteSizes[11][0] / 2, 3 + (spriteSizes[11][1] + 4) / 2 - spriteSizes[11][1] / 2, 20);
            }
            switch (menuType & 0xf) {
                case 1: // plain text list
                    try {
                        // initialized is set only at the end of enterScreen, so a list that is
                        // still being filled is not drawn.
                        if (initialized && subItemLabels != null) {
                            int y = 3 + (spriteSizes[11][1] + 4);
                            g.setClip(0, 0, 128, 127);
                            g.setColor(colorPalette[16]);
                            g.fillRect(3, 3 + (spriteSizes[11][1] + 4) + 2, 122 - (spriteSizes[15][0] / 2 + 2 - 3) + 2,
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3));
                            g.setColor(colorPalette[11]);
                            g.fillRect(3, 3 + (spriteSizes[11][1] + 4), 122 - (spriteSizes[15][0] / 2 + 2 - 3),
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3));
                            g.setColor(colorPalette[13]);
                            g.fillRect(4, 3 + (spriteSizes[11][1] + 4) + 1, 122 - (spriteSizes[15][0] / 2 + 2 - 3) - 2,
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3) - 2);
                            g.setFont(fonts[5]);
                            g.setColor(colorPalette[19]);
                            // idx runs from scrollOffset. List element 0 is the title, so each row
                            // reads element idx + 1. The loop stops at the end of the list or
                            // after visibleRows lines.
                            int idx = scrollOffset - 1;
                            int count = 0;
                            while (true) {
                                idx++;
                                if (idx + 1 >= subItemLabels.size() || count >= visibleRows) {
                                    break;
                                }
                                g.drawString(subItemLabels != null && idx + 1 < subItemLabels.size()
                                        ? (String) titleList.elementAt(((Integer) subItemLabels.elementAt(idx + 1)).intValue()) : "null", 6,
                                        y + 1, 20);
                                y += fonts[5].getHeight() + 3;
                                count++;
                            }
                            // moreBelow is set when lines remain past the last one drawn, and
                            // moreAbove whenever the top line is not the first.
                            if (idx < subItemLabels.size() - 1) moreBelow = 1;
                            if (menuIndex > 0) moreAbove = 1;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 2: // selectable list
                    try {
                        if (!initialized || extraItems == null) {
                            break;
                        }
                        g.setColor(colorPalette[3]);
                        g.fillRect(3, 3 + (spriteSizes[11][1] + 4), 30, 127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4));
                        int y = 3 + (spriteSizes[11][1] + 4);
                        int idx = scrollOffset - 1;
                        if (extraItems != null) {
                            for (int row = 0; row < visibleRows; row++) {
                                idx++;
                                if (idx + 1 >= extraItems.size()) {
                                    break;
                                }
                                g.setColor(colorPalette[16]);
                                g.fillRect(33, y + 2, 122 - (spriteSizes[15][0] / 2 + 2) + 2 - 30,
                                        fonts[1].getHeight() + 2 + 2 + 2);
                                g.setColor(colorPalette[17]);
                                g.fillRect(3, y + 2, 30, fonts[1].getHeight() + 2 + 2 + 2);
                                // The highlighted row gets a layered box, three animated arrows
                                // near its right edge and scrolling text. Other rows get a plain
                                // box and still text.
                                if (idx == menuIndex) {
                                    g.setColor(colorPalette[11]);
                                    g.fillRect(3, y, 122 - (spriteSizes[15][0] / 2 + 2), fonts[1].getHeight() + 2 + 2 + 2);
                                    g.setColor(colorPalette[12]);
                                    g.fillRect(3, y + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 1,
                                            fonts[1].getHeight() + 2 + 2 + 2 - 2);
                                    g.setColor(colorPalette[9]);
                                    g.fillRect(4, y + 1 + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 1 - 2,
                                            fonts[1].getHeight() + 2 + 2 + 2 - 2 - 2);
                                    if (miscImages[11] != null) {
                                        Image arrow = miscImages[11];
                                        int baseX = 3 + (122 - (spriteSizes[15][0] / 2 + 2)) - spriteSizes[14][0] * 3 / 4;
                                        int arrowY = y + (fonts[1].getHeight() + 2 + 2 + 2) / 2 - spriteSizes[14][1] / 2;
                                        // The three arrows start at a base point, each one half an
                                        // arrow width further on, and all are shifted by
                                        // cursorFrame. cursorFrame then moves by cursorFrameRate
                                        // and bounces at ±1, so the drawn values run 0, 1, 1, 0,
                                        // -1, -1, 0 and so on.
                                        int arrowX = baseX - cursorFrame;
                                        drawImageFrame(g, arrow, 0, spriteSizes[14][0], spriteSizes[14][1], arrowX, arrowY, 20);
                                        arrowX = arrowX + (spriteSizes[14][0] / 2 - cursorFrame);
                                        drawImageFrame(g, arrow, 0, spriteSizes[14][0], spriteSizes[14][1], arrowX, arrowY, 20);
                                        arrowX = arrowX + (spriteSizes[14][0] / 2 - cursorFrame);
                                        drawImageFrame(g, arrow, 0, spriteSizes[14][0], spriteSizes[14][1], arrowX, arrowY, 20);
                                        cursorFrame += cursorFrameRate;
                                        if (cursorFrame > 1) {
                                            cursorFrame = 1;
                                            cursorFrameRate *= -1;
                                        } else if (cursorFrame < -1) {
                                            cursorFrame = -1;
                                            cursorFrameRate *= -1;
                                        }
                                    }
                                    // The clip width is the row width minus 6, minus the 5 pixels
                                    // between the text start at 8 and the row start at 3. A
                                    // 100-pixel row gives 89. Only the selected row scrolls.
                                    drawScrollingText(g,
                                            extraItems != null && idx + 1 < extraItems.size()
                                            ? (String) titleList.elementAt(((Integer) extraItems.elementAt(idx + 1)).intValue())
                                            : "null", fonts[1], 8,
                                            y + 1 + (fonts[1].getHeight() + 2 + 2 + 2 - fonts[1].getHeight()) / 2, 20,
                                            colorPalette[10], 8, y,
                                            122 - (spriteSizes[15][0] / 2 + 2) - 6
                                            - (8 + (122 - (spriteSizes[15][0] / 2 + 2)) - (3 + (122 - (spriteSizes[15][0] / 2 + 2)))),
                                            fonts[1].getHeight() + 2 + 2 + 2, true, 2, 0);
                                } else {
                                    g.setColor(colorPalette[15]);
                                    g.fillRect(3, y, 122 - (spriteSizes[15][0] / 2 + 2), fonts[1].getHeight() + 2 + 2 + 2);
                                    g.setColor(colorPalette[13]);
                                    g.fillRect(3, y + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 1,
                                            fonts[1].getHeight() + 2 + 2 + 2 - 2);
                                    drawScrollingText(g,
                                            extraItems != null && idx + 1 < extraItems.size()
                                            ? (String) titleList.elementAt(((Integer) extraItems.elementAt(idx + 1)).intValue())
                                            : "null", fonts[1], 8,
                                            y + 1 + (fonts[1].getHeight() + 2 + 2 + 2 - fonts[1].getHeight()) / 2, 20,
                                            colorPalette[14], 8, y,
                                            122 - (spriteSizes[15][0] / 2 + 2) - 6
                                            - (8 + (122 - (spriteSizes[15][0] / 2 + 2)) - (3 + (122 - (spriteSizes[15][0] / 2 + 2)))),
                                            fonts[1].getHeight() + 2 + 2 + 2, false, 2, 0);
                                }
                                y += fonts[1].getHeight() + 2 + 2 + 2 + 3;
                            }
                            // The markers depend on the selected index rather than on the scroll
                            // window.
                            if (menuIndex < extraItems.size() - 2) moreBelow = 1;
                            if (menuIndex > 0) moreAbove = 1;
                            break;
                        }
                        return;
                    } catch (Exception e) {
                        break;
                    }
                case 5: // option list with value selectors and progress bars
                    try {
                        Vector labels = extraItems;
                        if (initialized && labels != null && optionLabels != null) {
                            g.setClip(0, 0, 128, 127);
                            g.setColor(colorPalette[16]);
                            g.fillRect(3, 3 + (spriteSizes[11][1] + 4) + 2, 122 - (spriteSizes[15][0] / 2 + 2) + 2,
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3));
                            g.setColor(colorPalette[11]);
                            g.fillRect(3, 3 + (spriteSizes[11][1] + 4), 122 - (spriteSizes[15][0] / 2 + 2),
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3));
                            g.setColor(colorPalette[13]);
                            g.fillRect(4, 3 + (spriteSizes[11][1] + 4) + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 2,
                                    127 - (spriteSizes[12][1] + 4) - 6 - (spriteSizes[11][1] + 4) - (spriteSizes[15][1] / 2 + 2 - 3) - 2);
                            int y = 3 + (spriteSizes[11][1] + 4);
                            int idx = scrollOffset - 1;
                            int count = 0;
                            while (true) {
                                idx++;
                                if (idx + 1 >= labels.size() || count >= visibleRows) {
                                    break;
                                }
                                // Bits 14 to 21 of the item key select the settings slot whose
                                // value and option description this row shows.
                                int slot = ((Integer) menuItemKeys.elementAt(idx)).intValue() >> 14 & 0xff;
                                String label = labels != null && idx + 1 < labels.size()
                                        ? (String) titleList.elementAt(((Integer) labels.elementAt(idx + 1)).intValue()) : "null";
                                drawScrollingText(g, label, fonts[1], 8, y + (fonts[5].getHeight() + 3 - fonts[1].getHeight()) / 2, 20,
                                        colorPalette[20], 8, y,
                                        122 - (spriteSizes[15][0] / 2 + 2) - 6
                                        - (8 + (122 - (spriteSizes[15][0] / 2 + 2)) - (3 + (122 - (spriteSizes[15][0] / 2 + 2)))),
                                        fonts[1].getHeight() + 2 + 2 + 2, true, 2, 0);
                                // Each option takes two rows: the label, then a box or bar for its
                                // current value.
                                y += fonts[1].getHeight() + 3;
                                count++;
                                if (idx == menuIndex) {
                                    // Choice options draw a box behind the value. Percentage
                                    // options draw a bar filled to settings[slot] out of 100.
                                    if (settingOptions[slot][0] == 0) {
                                        g.setColor(colorPalette[23]);
                                        g.fillRect(3, y, 122 - (spriteSizes[15][0] / 2 + 2) - 3,
                                                fonts[1].getHeight() + 2 + 2 + 2);
                                        g.setColor(colorPalette[21]);
                                        g.fillRect(4, y + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 3 - 2,
                                                fonts[1].getHeight() + 2 + 2 + 2 - 2);
                                    } else if (settingOptions[slot][0] == 1) {
                                        drawProgressBar(g, 42, y - 1, 112, g.getFont().getHeight(), settings[slot], 100);
                                    }
                                } else if (settingOptions[slot][0] == 0) {
                                    g.setColor(colorPalette[26]);
                                    g.fillRect(3, y, 122 - (spriteSizes[15][0] / 2 + 2) - 3,
                                            fonts[1].getHeight() + 2 + 2 + 2);
                                    g.setColor(colorPalette[24]);
                                    g.fillRect(4, y + 1, 122 - (spriteSizes[15][0] / 2 + 2) - 3 - 2,
                                            fonts[1].getHeight() + 2 + 2 + 2 - 2);
                                } else if (settingOptions[slot][0] == 1) {
                                    drawProgressBar(g, 42, y - 1, 112, g.getFont().getHeight(), settings[slot], 100);
                                }
                                // A value with no matching choice entry skips the value text and
                                // the extra row spacing below it.
                                if (settings[slot] + 1 >= settingOptions[slot].length) {
                                    continue;
                                }
                                if (settingOptions[slot][0] == 0) {
                                    // The stored choice byte is an index into optionLabels, and
                                    // the label is shown between angle brackets.
                                    String tag = "<" + optionLabels.elementAt(settingOptions[slot][1 + settings[slot]]) + ">";
                                    if (idx == menuIndex) {
                                        drawScrollingText(g, tag, fonts[2], 8,
                                                y + (fonts[1].getHeight() + 2 + 2 + 2 - fonts[1].getHeight()) / 2, 20,
                                                colorPalette[22], 8, y,
                                                122 - (spriteSizes[15][0] / 2 + 2) - 6
                                                - (8 + (122 - (spriteSizes[15][0] / 2 + 2)) - (3 + (122 - (spriteSizes[15][0] / 2 + 2)))),
                                                fonts[1].getHeight() + 2 + 2 + 2, true, 2, 0);
                                    } else {
                                        drawScrollingText(g, tag, fonts[2], 8,
                                                y + (fonts[1].getHeight() + 2 + 2 + 2 - fonts[1].getHeight()) / 2, 20,
                                                colorPalette[25], 8, y,
                                                122 - (spriteSizes[15][0] / 2 + 2) - 6 - (8 + (122 - (spriteSizes[15][0] / 2 + 2))
                                                - (3 + (122 - (spriteSizes[15][0] / 2 + 2)))), fonts[1].getHeight() + 2 + 2 + 2,
                                                false, 2, 0);
                                    }
                                }
                                y += fonts[1].getHeight() + 2 + 2 + 2 + 3;
                            }
                            if (menuIndex < labels.size() - 2) moreBelow = 1;
                            if (menuIndex > 0) moreAbove = 1;
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                default:
                    break;
            }
            // The border is drawn after the list so that it covers rows that run into it.
            g.setColor(colorPalette[5]);
            g.fillRect(0, 0, 128, 3);
            g.fillRect(0, 127 - (spriteSizes[12][1] + 4) - 3, 128, 3);
            g.fillRect(0, 0, 3, 127 - (spriteSizes[12][1] + 4));
            g.fillRect(125, 0, 3, 127 - (spriteSizes[12][1] + 4));
            g.setColor(colorPalette[6]);
            g.fillRect(1, 1, 126, 1);
            g.fillRect(1, 127 - (spriteSizes[12][1] + 4) - 2, 126, 1);
            g.fillRect(1, 1, 1, 127 - (spriteSizes[12][1] + 4) - 2);
            g.fillRect(126, 1, 1, 127 - (spriteSizes[12][1] + 4) - 2);
            if (miscImages[12] != null) {
                drawImageFrame(g, miscImages[12], 0, spriteSizes[15][0], spriteSizes[15][1], 128 - spriteSizes[15][0],
                        127 - (spriteSizes[12][1] + 4) - spriteSizes[15][1], 20);
            }
            if (miscImages[10] != null) {
                Image dots = miscImages[10];
                // Frame 0 of the marker image signals more entries below, frame 1 more entries
                // above.
                if (moreBelow != 0) {
                    int bx = 3 + (61 - spriteSizes[13][0]);
                    int by = 3 + (127 - (spriteSizes[12][1] + 4) - 6) - spriteSizes[13][1] / 2 - 3 - 2;
                    drawImageFrame(g, dots, 0, spriteSizes[13][0], spriteSizes[13][1], bx, by, 20);
                }
                if (moreAbove != 0) {
                    int by = 3 + (127 - (spriteSizes[12][1] + 4) - 6) - spriteSizes[13][1] / 2 - 3 - 2;
                    drawImageFrame(g, dots, 1, spriteSizes[13][0], spriteSizes[13][1], 64, by, 20);
                }
            }
            if (softKeyItems != null && miscImages[9] != null) {
                Image nav = miscImages[9];
                if (hotkeyLeft > -1) {
                    // Each softkey's image frame comes from bits 14 and up of its packed entry.
                    drawImageFrame(g, nav, ((Integer) softKeyItems.elementAt(hotkeyLeft)).intValue() >> 14, spriteSizes[12][0], spriteSizes[12][1], 3,
                            127 - (spriteSizes[12][1] + 4) + (spriteSizes[12][1] + 4) / 2 - spriteSizes[12][1] / 2, 20);
                }
                if (hotkeyRight > -1) {
                    drawImageFrame(g, nav, ((Integer) softKeyItems.elementAt(hotkeyRight)).intValue() >> 14, spriteSizes[12][0], spriteSizes[12][1],
                            128 - spriteSizes[12][0] - 3, 127 - (spriteSizes[12][1] + 4) + (spriteSizes[12][1] + 4) / 2 - spriteSizes[12][1] / 2, 20);
                }
            }
        } else {
            // Non-list screens draw either splash images centred on a background that differs for
            // screen 5, or the info panels for screens 14 and 15.
            switch (currentScreen) {
                case 1: // splash screens
                case 2:
                case 3:
                case 4:
                case 5:
                    if (currentScreen == 5) {
                        g.setColor(colorPalette[1]);
                    } else {
                        g.setColor(colorPalette[0]);
                    }
                    g.fillRect(0, 0, 128, 127);
                    if (splashImage != null) {
                        g.drawImage(splashImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                case 14: // pause menu
                case 15: // loading progress
                    drawInfoScreen(g, currentScreen);
                    break;
                default:
                    break;
            }
        }
    }

    // ── Game rendering entry ──

    private void paintGame(Graphics g) {
        // Only the listed board sub-states draw. In any other sub-state nothing is drawn on this
        // frame.
        switch (currentScreen) {
            case 13:
                switch (subState) {
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                    case 208:
                    case 209:
                    case 212:
                        drawGame(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Routes keys to the board handler on screen 13 and to menu handling everywhere else.
     */
    public void handleKey(int key) {
        if (currentScreen == 13) {
            handleGameKey(key);
        } else {
            handleMenuKey(key);
        }
    }

    public void onTimeout(int id) {
    }

    /**
     * Forwards keys to menu handling only for screens below 13.
     */
    public void handleMenuScreenKey(int key) {
        if (currentScreen < 13) {
            handleMenuKey(key);
        }
    }

    // ── Menu key routing ──

    private void handleMenuKey(int key) {
        // Handles keys in this order: any key skips the splash screens, pause screen 14 takes its
        // two softkeys, then the screen's own softkey entries, then arrow and select keys for the
        // list type. Both negative codes and number keys are accepted: -1 or 2 up, -2 or 8 down,
        // -3 or 4 left, -4 or 6 right, -5 or 5 select.
        switch (currentScreen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                showScreenTransition(6, true);
                return;
            case 14:
                switch (key) {
                    // The left softkey on the pause screen leaves the game. A finished game's save
                    // is deleted (in two-player only when someone won). Anything else is saved,
                    // with the running time added first. Then main screen 6 is shown.
                    case 120:
                        if (twoPlayer) {
                            if (subState == 205 && pairsOne != pairsTwo) {
                                deleteRecord(4);
                            } else {
                                saveGameState(4);
                            }
                        } else if (subState == 205) {
                            deleteRecord(3);
                        } else {
                            elapsedTime += timerDelta;
                            saveGameState(3);
                        }
                        showScreen(6);
                        return;
                    // The right softkey resumes. The clock restarts unless the board is finished,
                    // and music restarts when settings[2] is 1 and the game is not paused.
                    case 125:
                        animResetLevel = 0;
                        if (subState != 205) {
                            markStart();
                        }
                        showScreen(13);
                        if (settings[2] == 1 && !paused) {
                            sound.stop();
                            sound.play(randomRange(1, 1));
                        }
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (key) {
            case 120:
                // A softkey whose target bits equal 100 is drawn but not dispatched here. Other
                // softkeys pass their target and flag bits to handleCommand.
                if (hotkeyLeft > -1 && softKeyItems != null && (((Integer) softKeyItems.elementAt(hotkeyLeft)).intValue() & 0x3ff) != 100) {
                    handleCommand(((Integer) softKeyItems.elementAt(hotkeyLeft)).intValue() & 0x3fff, false);
                    return;
                }
                break;
            case 125:
                if (hotkeyRight > -1 && softKeyItems != null && (((Integer) softKeyItems.elementAt(hotkeyRight)).intValue() & 0x3ff) != 100) {
                    handleCommand(((Integer) softKeyItems.elementAt(hotkeyRight)).intValue() & 0x3fff, false);
                    return;
                }
                break;
            default:
                break;
        }
        switch (menuType & 0xf) {
            case 1:
                switch (key) {
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Text lists scroll one line at a time, with the first visible line as
                        // menuIndex, up to itemCount - visibleRows. With 12 lines and 5 rows,
                        // indexes 0 to 7 are allowed.
                        if (menuIndex < itemCount - visibleRows) {
                            menuIndex++;
                            scrollOffset = menuIndex;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (menuIndex > 0) {
                            menuIndex--;
                            scrollOffset = menuIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (menuItemKeys != null) {
                            handleCommand(((Integer) menuItemKeys.elementAt(menuIndex)).intValue() & 0x3fff, false);
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (menuIndex < itemCount - 1) {
                            menuIndex++;
                            animResetLevel = 2;
                            // The window follows the selection. With 4 rows and scrollOffset 0,
                            // moving from 3 to 4 sets scrollOffset to 1.
                            if (menuIndex - scrollOffset >= visibleRows) {
                                scrollOffset = menuIndex - visibleRows + 1;
                            }
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (menuIndex > 0) {
                            menuIndex--;
                            animResetLevel = 2;
                            if (menuIndex < scrollOffset) {
                                scrollOffset = menuIndex;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -5:
                    case -4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6: {
                        // Select or right changes the value of the highlighted option: choices
                        // step forward and wrap, and percentages rise by 10 up to 100. With two
                        // choices (entry length 3), value 1 wraps to 0, and 95 becomes 100.
                        int index = ((Integer) menuItemKeys.elementAt(menuIndex)).intValue() >> 14 & 0xff;
                        if (settingOptions != null && index < settingOptions.length && settingOptions[index] != null) {
                            animResetLevel = 2;
                            if (settingOptions[index][0] == 0) {
                                if (settings[index] + 1 + 1 >= settingOptions[index].length) settings[index] = 0;
                                else settings[index]++;
                            } else if (settingOptions[index][0] == 1) {
                                if (settings[index] + 10 < 100) settings[index] += 10;
                                else settings[index] = 100;
                            }
                        }
                        break;
                    }
                    case -3:
                    case Canvas.KEY_NUM4: {
                        int index = ((Integer) menuItemKeys.elementAt(menuIndex)).intValue() >> 14 & 0xff;
                        if (settingOptions != null && index < settingOptions.length && settingOptions[index] != null) {
                            animResetLevel = 2;
                            if (settingOptions[index][0] == 0) {
                                // Left steps back: choices wrap from 0 to the last choice, and
                                // percentages fall by 10 down to 0.
                                if (settings[index] - 1 < 0) settings[index] = (byte) (settingOptions[index].length - 1 - 1);
                                else settings[index]--;
                            } else if (settingOptions[index][0] == 1) {
                                if (settings[index] - 10 > 0) settings[index] -= 10;
                                else settings[index] = 0;
                            }
                        }
                        break;
                    }
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (menuIndex < itemCount - 1) {
                            // Moving the selection sets animResetLevel 1, so the next paint
                            // restarts the scrolling texts.
                            animResetLevel = 1;
                            menuIndex++;
                            if (menuIndex - scrollOffset >= visibleRows) {
                                scrollOffset = menuIndex - visibleRows + 1;
                            }
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (menuIndex > 0) {
                            animResetLevel = 1;
                            menuIndex--;
                            if (menuIndex < scrollOffset) {
                                scrollOffset = menuIndex;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // ── Gameplay key routing: cursor movement, selection, matching ──

    private void handleGameKey(int key) {
        // Board keys: key 0 pauses and the right softkey opens pause screen 14. Other keys act
        // only when input is not locked and no flip is running, or while the enlarged card is
        // shown.
        switch (key) {
            case Canvas.KEY_NUM0:
                // Pausing folds the running delta into elapsedTime before stopTimer clears it, so
                // no time is lost or counted twice.
                if (!paused) {
                    sound.stop();
                    elapsedTime += timerDelta;
                    stopTimer();
                    paused = true;
                    return;
                }
                break;
            case 125:
                if (!twoPlayer) {
                    elapsedTime += timerDelta;
                    stopTimer();
                }
                sound.stop();
                animResetLevel = 0;
                showScreen(14);
                return;
            default:
                break;
        }
        if (!inputLocked && (flipState == 0 || cardShown)) {
            // While paused, any accepted key only resumes play. Music restarts if it is enabled,
            // and the clock restarts unless the board is finished.
            if (currentScreen == 13 && paused) {
                paused = false;
                if (settings[2] == 1) {
                    sound.stop();
                    sound.play(randomRange(1, 1));
                }
                if (subState != 205) {
                    timerRunning = true;
                    timerStart = System.currentTimeMillis();
                }
                animResetLevel = 0;
                return;
            }
            // After a pair is compared (209), any key resolves it. A match removes both cells by
            // setting them to -1 and ends the game when no cell is left. A mismatch starts the
            // closing animation, after which onTick turns both cards back and returns to 201.
            if (subState == 209 && !paused) {
                blinking = false;
                if (matchResult == 1) {
                    board[first_row][first_col] = -1;
                    board[second_row][second_col] = -1;
                    int remaining = 0;
                    for (int i = 0; i < cells_y; i++) {
                        for (int j = 0; j < cells_x; j++) {
                            if (board[i][j] > -1) remaining++;
                        }
                    }
                    if (remaining == 0) {
                        boardCleared = true;
                        flipState = 0;
                        elapsedTime += timerDelta;
                        stopTimer();
                        setSubState(205);
                    } else {
                        setSubState(201);
                    }
                } else {
                    flipFrame = 3;
                    flipState = -1;
                    setSubState(201);
                }
                return;
            }
            // While the card is shown, at the end of a game, or at the tie screen, only select is
            // acted on.
            if (cardShown || subState == 212 || subState == 205) {
                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        break;
                    default:
                        return;
                }
            }
            switch (key) {
                case -5:
                case Canvas.KEY_NUM5:
                    // First pick: only a face-down card (0 to cardCount - 1) can be chosen. Input
                    // stays locked until updateSubState for 202 has flipped it.
                    if (subState == 201) {
                        if (board[cursorRow][cursorCol] < cardCount && board[cursorRow][cursorCol] != -1) {
                            flipState = 1;
                            first_row = cursorRow;
                            first_col = cursorCol;
                            inputLocked = true;
                            setSubState(202);
                            break;
                        }
                        return;
                    }
                    // A second select in 202 or 204 dismisses the enlarged card. After the second
                    // card this leads to 207, which compares the pair.
                    if (subState == 202) {
                        setSubState(203);
                        break;
                    }
                    if (subState == 203) {
                        if (board[cursorRow][cursorCol] < cardCount && board[cursorRow][cursorCol] != -1) {
                            flipState = 1;
                            second_row = cursorRow;
                            second_col = cursorCol;
                            inputLocked = true;
                            setSubState(204);
                            break;
                        }
                        return;
                    }
                    if (subState == 204) {
                        setSubState(207);
                        break;
                    }
                    // At the end of a game, a two-player tie clears the scores and goes to 212.
                    // Otherwise play returns to main screen 6.
                    if (subState == 205) {
                        cardShown = false;
                        if (twoPlayer && pairsOne == pairsTwo) {
                            pairsOne = 0;
                            pairsTwo = 0;
                            setSubState(212);
                            break;
                        }
                        sound.stop();
                        showScreen(6);
                        break;
                    }
                    // From 212 a fresh board is shuffled and play restarts at the first pick.
                    if (subState == 212) {
                        resetBoard();
                        setSubState(201);
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    // Cursor moves are clamped to the grid.
                    if (cursorCol < cells_x - 1) cursorCol++;
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (cursorCol > 0) cursorCol--;
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (cursorRow < cells_y - 1) cursorRow++;
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (cursorRow > 0) cursorRow--;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void tickGame() {
    }

    // ── Random helpers ──

    public static int randomBelow(int a) {
        // Returns a random number from 0 to a - 1; a must be positive.
        return Math.abs(random.nextInt()) % a;
    }

    // ── Random in inclusive range ──

    public static int randomRange(int a, int b) {
        // Returns a random number from a to b inclusive, swapping the bounds if needed.
        // randomRange(1, 1) is always 1, and (2, 5) gives 2 + x % 4.
        if (b < a) {
            int t = a;
            a = b;
            b = t;
        }
        int r = Math.abs(b - a + 1);
        if (r == 0) return 0;
        r = a + Math.abs(random.nextInt()) % r;
        return r;
    }

    /**
     * Computes the chain length for player 1 or 2 at the end of a two-player game. When both
     * scores times two fit within maxChainHeight, each player gets twice their pairs. Otherwise
     * the leader gets maxChainHeight and the other is shortened in proportion. For example,
     * maxChainHeight 20, pairsOne 15 and pairsTwo 6 give m = 30 / 10 = 3, so player 1 gets 20 and
     * player 2 gets 12 - 12 / 3 = 8.
     */
    public int calcBarValue(int player) {
        int m;
        if (maxChainHeight >= pairsOne * 2 && maxChainHeight >= pairsTwo * 2) {
            if (player == 1) m = pairsOne * 2;
            else m = pairsTwo * 2;
        } else if (pairsOne > pairsTwo) {
            m = pairsOne * 2 / (pairsOne * 2 - maxChainHeight);
            if (player == 1) m = maxChainHeight;
            else m = pairsTwo * 2 - pairsTwo * 2 / m;
        } else {
            m = pairsTwo * 2 / (pairsTwo * 2 - maxChainHeight);
            if (player == 1) m = pairsOne * 2 - pairsOne * 2 / m;
            else m = maxChainHeight;
        }
        return m;
    }

    /**
     * Turns a free height in pixels into a chain length: half a cell is taken off and the rest is
     * halved, because each chain entry rises 2 pixels. For example, 80 with cellHeight 10 gives
     * 37.
     */
    public int scaleBar(int n) {
        return (n - cellHeight / 2) / 2;
    }

    /**
     * Starts the clock from now with no running delta; elapsedTime keeps its value.
     */
    public void markStart() {
        timerStart = System.currentTimeMillis();
        timerDelta = 0L;
        timerRunning = true;
    }

    /**
     * Stops the clock and drops the running delta. Callers add timerDelta to elapsedTime first
     * when that time should count.
     */
    public void stopTimer() {
        timerStart = 0L;
        timerDelta = 0L;
        timerRunning = false;
    }

    /**
     * Lays out the bottom bar and the end-of-game chains, and needs spriteSizes and the cell size
     * to be loaded. doneImageY is five pixels per full 100 pixels of free height, so 107 gives 5.
     * maxChainHeight is the chain length that fits the height left above the bar, the image and 5
     * spare pixels.
     */
    public void layoutBar() {
        hudHeight = (short) (spriteSizes[5][1] + 2);
        chainBaseY = 127 - hudHeight - cellHeight - 5;
        doneImageY = (127 - hudHeight) / 100 * 5;
        maxChainHeight = scaleBar(127 - (hudHeight + 5 + doneImageY + spriteSizes[8][1]));
        chainOffsetX = (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1 - cellWidth) / 2;
    }

    // ── Resume / new game entry points ──

    public void enterGame() {
        // Resumes a saved game: screen 24 reads slot 3 and screen 25 reads slot 4, before the
        // layout is computed, because centerBoard and layoutBar use the restored grid size. The
        // saved sub-state decides whether the flip animation restarts and whether a two-player
        // board counts as cleared; 205 also restarts the chain animation.
        blinking = false;
        inputLocked = true;
        if (currentScreen == 24) {
            loadGameState(3);
        } else if (currentScreen == 25) {
            loadGameState(4);
        }
        if (savedSubState != 202 && savedSubState != 204) {
            flipDelay = 1;
            flipFrame = 1;
        }
        if (!twoPlayer) {
            boardCleared = false;
        } else if (savedSubState == 212) {
            boardCleared = true;
        } else if (savedSubState == 205) {
            boardCleared = true;
            flipState = 0;
            chainAnimating = true;
            chainAnimCounter = 1;
        } else {
            boardCleared = false;
        }
        boardX = 0;
        boardY = hudHeight;
        centerBoard();
        layoutBar();
        inputLocked = false;
    }

    /**
     * Prepares the images and the level list. It picks a random cell design and background,
     * measures the cell sprite, then builds levels from the largest grid that fits. loadTileSize
     * must come before computeMaxCells, which divides by the cell step.
     */
    public void startNewGame() {
        inputLocked = true;
        flipDelay = 1;
        matchResult = -1;
        flipState = 0;
        flipFrame = 1;
        cardIndex = 0;
        cellImageIndex = randomBelow(cellImageCount);
        if (cellImageIndex < cellImages.length) {
            cellImage = cellImages[cellImageIndex];
        }
        first_row = -1;
        first_col = -1;
        second_row = -1;
        second_col = -1;
        boardX = 0;
        boardY = hudHeight;
        pickBackground();
        loadTileSize(cellImageCount);
        buildLayout(computeMaxCells());
        layoutBar();
        inputLocked = false;
    }

    /**
     * Starts a new round on the chosen level. Scores, moves and the cursor are cleared, and the
     * grid is sized (chooseGridSize for a two-player rematch in 212, fitGrid to pairs_max
     * otherwise), then shuffled and centred.
     */
    public void resetBoard() {
        inputLocked = true;
        cardShown = false;
        moves = 0;
        movesTwo = 0;
        blinking = false;
        currentPlayer = 1;
        cursorRow = 0;
        cursorCol = 0;
        boardCleared = false;
        pairsOne = 0;
        pairsTwo = 0;
        if (subState == 212) {
            chooseGridSize(cellStepX, cellStepY);
        } else {
            fitGrid(pairs_max, cellStepX, cellStepY);
        }
        shuffleBoard(cells_y, cells_x, smallCardCount);
        centerBoard();
        inputLocked = false;
    }

    /**
     * Builds up to three level sizes from the largest even cell count. The first is max capped at
     * 10. When max exceeds 20, the second lies halfway between that and max, rounded down to even,
     * and max follows as the third; otherwise the second is max itself. For 30 this gives {10, 20,
     * 30}, for 24 {10, 16, 24}, for 15 {10, 14} and for 8 {8, 8}.
     */
    public void buildLayout(short max) {
        short[] temp = new short[]{0, 0, 0};
        if (max % 2 != 0) {
            max = (short) (max - 1);
        }
        for (int i = 0; i < temp.length; i++) {
            if (i == 0) {
                if (max > 10) {
                    temp[i] = 10;
                } else {
                    temp[i] = max;
                }
            }
            if (i == 1 && max > temp[0] && max > 20) {
                temp[i] = (short) (temp[0] + (short) ((max - temp[0]) / 2));
                if (temp[i] % 2 != 0) {
                    temp[i] = (short) (temp[i] - 1);
                }
                if (max > temp[i]) {
                    temp[i + 1] = max;
                }
            } else if (i == 1 && max <= 20) {
                temp[i] = max;
            }
        }
        int nonZeroCount = 0;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] != 0) nonZeroCount++;
        }
        if (nonZeroCount == 0) {
            nonZeroCount = 1;
            temp[0] = max;
        }
        levels = new int[nonZeroCount];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = temp[i];
        }
    }

    // ── Game logic ──

    public void markMatched(int row, int col) {
        // Turns a cell face up by adding cardCount to its kind.
        board[row][col] += cardCount;
    }

    /**
     * Compares the two picked cells, which are both face up at this point. A match scores for the
     * current player, and a mismatch in two-player passes the turn and starts the panel blinking.
     * One move is counted either way, and boardCleared is set if no cell above -1 is left.
     */
    public int checkPair() {
        int result = -1;
        inputLocked = true;
        if (board[first_row][first_col] - cardCount == board[second_row][second_col] - cardCount) {
            if (twoPlayer) {
                if (currentPlayer == 1) {
                    pairsOne++;
                } else if (currentPlayer == 2) {
                    pairsTwo++;
                }
            } else {
                pairsOne++;
            }
            result = 1;
        } else if (twoPlayer) {
            if (currentPlayer == 1) {
                currentPlayer = 2;
            } else if (currentPlayer == 2) {
                currentPlayer = 1;
            }
            blinking = true;
        }
        if (twoPlayer) {
            if (currentPlayer == 1) {
                moves++;
            } else if (currentPlayer == 2) {
                movesTwo++;
            }
        } else {
            moves++;
        }
        int remaining = 0;
        for (int i = 0; i < cells_y; i++) {
            for (int j = 0; j < cells_x; j++) {
                if (board[i][j] > -1) remaining++;
            }
        }
        if (remaining == 0) {
            boardCleared = true;
        }
        inputLocked = false;
        return result;
    }

    /**
     * Loads the large image for the cell under the cursor, removing the face-up offset first.
     */
    public void loadCurrentCard() {
        cardIndex = board[cursorRow][cursorCol];
        if (cardIndex >= cardCount) cardIndex -= cardCount;
        cardImage = cardImages[cardIndex];
    }

    /**
     * Picks a random background and works out how many tiles cover the screen. For a 48 by 40
     * tile, 127 / 40 leaves a remainder, giving 4 rows, and 128 / 48 gives 3 columns.
     */
    public void pickBackground() {
        backgroundIndex = (randomBelow(backgroundCount) + 1) % backgroundCount;
        bgImage = backgroundImages[backgroundIndex];
        bgTileWidth = 0;
        bgTileHeight = 0;
        if (bgImage != null) {
            bgTileWidth = bgImage.getWidth();
            bgTileHeight = bgImage.getHeight();
            bgRows = 127 % bgTileHeight > 0 ? 127 / bgTileHeight + 1 : 127 / bgTileHeight;
            bgCols = 128 % bgTileWidth > 0 ? 128 / bgTileWidth + 1 : 128 / bgTileWidth;
        }
    }

    /**
     * Loads every image set once. The misc images fill spriteSizes from row 3 on (misc_i goes to
     * row i + 3). The widths of the sprite sheets are then divided by their frame counts, so each
     * holds one frame's width.
     */
    public void loadImages() {
        if (imagesLoaded) return;
        cellImages = loadImageSet("cell_", cellImageCount);
        cardImages = loadImageSet("b_card_", cardCount);
        smallCardImages = loadImageSet("s_card_", smallCardCount);
        backgroundImages = loadImageSet("bg_", backgroundCount);
        miscImages = loadImageSet("misc_", 16);
        for (int i = 0; i < miscImages.length; i++) {
            if (miscImages[i] != null) {
                spriteSizes[i + 3][0] = (short) miscImages[i].getWidth();
                spriteSizes[i + 3][1] = (short) miscImages[i].getHeight();
            }
        }
        // sprite sheets: divide by the number of frames
        spriteSizes[4][0] /= 11;
        spriteSizes[5][0] /= 4;
        spriteSizes[10][0] /= 11;
        spriteSizes[12][0] /= 5;
        spriteSizes[13][0] /= 2;
        spriteSizes[18][0] /= 2;
        imagesLoaded = true;
    }

    /**
     * Loads prefix00.png, prefix01.png and so on up to count - 1. Numbers below 10 get a leading
     * zero, and images that fail to load stay null.
     */
    public Image[] loadImageSet(String prefix, int count) {
        Image[] list = new Image[count];
        for (int i = 0; i < count; i++) {
            try {
                list[i] = Image.createImage("/" + prefix + (i < 10 ? "0" : "") + i + ".png");
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Centres the grid horizontally and in the space above the score bar. The grid width is the
     * number of cells times the step, minus the last gap. Six columns of step 17 are 101 wide, so
     * boardX is 13.
     */
    public void centerBoard() {
        short gboard_w = (short) (cells_x * cellStepX - 1);
        short gboard_h = (short) (cells_y * cellStepY - 1);
        boardX = (short) ((128 - gboard_w) / 2);
        boardY = (short) ((127 - gboard_h - hudHeight) / 2);
    }

    /**
     * Grows a grid one row or column at a time, adding where more free cells remain, until it
     * holds max_cells or nothing more fits. It then drops a row or column if it overshot, and
     * again if the count is odd. With 17-pixel steps, a height of 100 and max_cells 10, it grows
     * 1x1, 1x2, 1x3, 1x4, 2x4, 2x5 and ends at 2 rows by 5 columns.
     */
    public void fitGrid(short max_cells, short cell_wd, short cell_hd) {
        if (max_cells >= 1) {
            short vert_free_blocks;
            short opc_cells;
            short op_wd;
            short op_hd;
            short row_num = 1;
            short col_num = 1;
            short max_height = (short) (127 - spriteSizes[5][1] - 2);
            short horz_free_blocks;
            int exit = 0;
            for (opc_cells = 1; opc_cells < max_cells && exit == 0; opc_cells = (short) (row_num * col_num)) {
                op_wd = (short) (cell_wd * col_num);
                op_hd = (short) (cell_hd * row_num);
                horz_free_blocks = (short) ((128 - op_wd) / cell_wd);
                vert_free_blocks = (short) ((max_height - op_hd) / cell_hd);
                if (vert_free_blocks > horz_free_blocks) {
                    if (max_height - op_hd >= cell_hd) {
                        ++row_num;
                        continue;
                    }
                    exit = 1;
                    continue;
                }
                if (128 - op_wd >= cell_wd) {
                    ++col_num;
                    continue;
                }
                exit = 1;
            }
            op_wd = (short) (cell_wd * col_num);
            op_hd = (short) (cell_hd * row_num);
            horz_free_blocks = (short) ((128 - op_wd) / cell_wd);
            vert_free_blocks = (short) ((max_height - op_hd) / cell_hd);
            if (opc_cells > max_cells) {
                if (vert_free_blocks > horz_free_blocks) {
                    --row_num;
                } else {
                    --col_num;
                }
            }
            op_wd = (short) (cell_wd * col_num);
            op_hd = (short) (cell_hd * row_num);
            horz_free_blocks = (short) ((128 - op_wd) / cell_wd);
            vert_free_blocks = (short) ((max_height - op_hd) / cell_hd);
            // An odd total would leave a cell without a partner. One row is removed when the
            // vertical free space is at least the horizontal; otherwise one column is removed.
            if ((short) (row_num * col_num) % 2 != 0) {
                if (vert_free_blocks >= horz_free_blocks) {
                    --row_num;
                } else {
                    --col_num;
                }
            }
            cells_y = row_num;
            cells_x = col_num;
            pairs_max = (short) (row_num * col_num);
        }
    }

    /**
     * Picks the first size in gridSizes that fits as two rows or two columns and whose cell count
     * leaves 2 when divided by 4 (the last size is exempt), falling back to 2 by 2. With 17-pixel
     * cells, 7 columns and 6 rows free, 18 needs 9 columns and fails, so 10 gives 2 rows by 5
     * columns.
     */
    public void chooseGridSize(short cell_wd, short cell_hd) {
        short max_vert_blocks = (short) ((127 - spriteSizes[5][1] - 2) / cell_hd);
        short max_horz_blocks = (short) (128 / cell_wd);
        int found = 0;
        for (int i = 0; i < gridSizes.length && found == 0; i++) {
            int size = gridSizes[i];
            for (int j = 2; j <= 2 && found == 0; j++) {
                int other_side = size / j;
                if (gridSizes[0] % j != 0 || (j * other_side % 4 != 2 && i != 3)) {
                    continue;
                }
                if (j <= max_vert_blocks && other_side <= max_horz_blocks) {
                    cells_y = j;
                    cells_x = other_side;
                    found = 1;
                    continue;
                }
                if (other_side <= max_vert_blocks && j <= max_horz_blocks) {
                    cells_y = other_side;
                    cells_x = j;
                    found = 1;
                }
            }
        }
        if (found == 0) {
            cells_y = 2;
            cells_x = 2;
        }
        pairs_max = (short) (cells_y * cells_x);
    }

    /**
     * Measures cell_00.png, a strip of five frames, to set the cell size and the steps with a
     * one-pixel gap. If loading throws, the previous sizes are kept.
     */
    public void loadTileSize(int cell_id_to_open) {
        try {
            Image pic = Image.createImage("/cell_00.png");
            cellWidth = 1;
            cellHeight = 1;
            cellStepX = 1;
            cellStepY = 1;
            if (pic != null) {
                spriteSizes[0][0] = (short) (pic.getWidth() / 5);
                spriteSizes[0][1] = (short) pic.getHeight();
                cellWidth = spriteSizes[0][0];
                cellHeight = spriteSizes[0][1];
                cellStepX = (short) (cellWidth + 1);
                cellStepY = (short) (cellHeight + 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the largest even number of cells that fits above the bar, capped at two per card
     * kind. With hudHeight 20 and steps of 17, 6 rows by 7 columns give 42, and 15 kinds cap it at
     * 30.
     */
    public short computeMaxCells() {
        maxCells = (short) ((short) ((127 - hudHeight) / cellStepY) * (short) (128 / cellStepX));
        if (maxCells % 2 != 0) {
            maxCells--;
        }
        if (maxCells > cardCount * 2) {
            maxCells = (short) (cardCount * 2);
        }
        return maxCells;
    }

    /**
     * Counts images prefix00.png, prefix01.png and so on until the first missing one. A failure
     * outside the close ends the MIDlet.
     */
    public short countImages(String image_prefix) {
        short found_count = 0;
        boolean exit = false;
        try {
            while (!exit) {
                InputStream in = getClass().getResourceAsStream("/" + image_prefix + (found_count < 10 ? "0" : "") + found_count + ".png");
                if (in == null) {
                    exit = true;
                } else {
                    found_count = (short) (found_count + 1);
                }
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            return found_count;
        } catch (Exception ex) {
            destroyApp(true);
            return 0;
        }
    }

    // Places each randomly chosen card kind twice on a board of -1 cells
    private void shuffleBoard(int h, int w, int max_card_id) {
        // h * w / 2 must not exceed max_card_id, because each pair uses a different kind and the
        // kind search would otherwise never end. With an odd h * w, one cell stays -1. Positions
        // are drawn at random until a free cell turns up.
        int pair_count = h * w / 2;
        board = new int[h][w];
        boolean[] checked = new boolean[max_card_id];
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                board[j][i] = -1;
            }
        }
        for (int k = 0; k < pair_count; k++) {
            int card_id;
            do {
                card_id = randomBelow(max_card_id);
            } while (checked[card_id]);
            checked[card_id] = true;
            for (int i = 0; i < 2; i++) {
                int row;
                int col;
                do {
                    row = randomBelow(h);
                    col = randomBelow(w);
                } while (board[row][col] != -1);
                board[row][col] = card_id;
            }
        }
    }

    // ── Drawing helpers ──

    private void drawCursor(Graphics g) {
        // Draws the cursor sprite one pixel up and to the left of the cell, or two outline
        // rectangles when the sprite is missing.
        if (miscImages[6] != null) {
            drawImageFrame(g, miscImages[6], 0, spriteSizes[9][0], spriteSizes[9][1], boardX + cursorCol * cellStepX - 1, boardY + cursorRow * cellStepY - 1, 20);
        } else {
            g.setColor(colorPalette[50]);
            g.drawRect(boardX + cursorCol * cellStepX, boardY + cursorRow * cellStepY, cellWidth - 1, cellHeight - 1);
            g.setColor(colorPalette[53]);
            g.drawRect(boardX + cursorCol * cellStepX + 1, boardY + cursorRow * cellStepY + 1, cellWidth - 3, cellHeight - 3);
        }
    }

    /**
     * Tiles the background, or fills with a plain colour when none is loaded, and adds the
     * finished-board image once the board is cleared.
     */
    private void drawBackground(Graphics g) {
        if (bgTileWidth != 0) {
            for (int i = 0; i < bgRows; i++) {
                for (int j = 0; j < bgCols; j++) {
                    g.drawImage(bgImage, bgTileWidth * j, bgTileHeight * i, 20);
                }
            }
        } else {
            g.setColor(colorPalette[44]);
            g.fillRect(0, 0, 128, 127);
        }
        if (boardCleared && miscImages[5] != null) {
            int x = (128 - spriteSizes[8][0]) / 2;
            drawImageFrame(g, miscImages[5], 0, spriteSizes[8][0], spriteSizes[8][1], x, doneImageY, 20);
        }
    }

    /**
     * Centres the enlarged card above the score bar with a five-pixel frame. A negative y from a
     * tall card is flipped positive to keep it on screen.
     */
    private void drawCard(Graphics g) {
        int w = cardImage.getWidth();
        int h = cardImage.getHeight();
        int x = (128 - w) / 2;
        int y = (127 - h - hudHeight) / 2;
        if (y < 0) {
            y *= -1;
        }
        g.drawImage(cardImage, x, y + 2, 20);
        drawFrame(g, colorPalette[42], x, y + 2, w, h, 5);
    }

    /**
     * Draws a centred outlined title. Topic 12 goes in the middle of the screen, topics 58 and 59
     * go under an extra line of string 87, and others go at the top.
     */
    private void drawHeader(Graphics g, int topic) {
        g.setFont(fonts[3]);
        int y = 0;
        if (topic == 12) {
            y = (127 - fonts[3].getHeight()) / 2;
        } else if (topic == 58 || topic == 59) {
            int top = 62 - fonts[3].getHeight();
            drawOutlinedText(g, lookupString(87), 64, top, colorPalette[46], colorPalette[45], 17);
            y = top + (fonts[3].getHeight() + 2);
        }
        drawOutlinedText(g, lookupString(topic), 64, y, colorPalette[46], colorPalette[45], 17);
    }

    /**
     * Shows one player's end-of-game summary: a title, the moves, and the time as minutes and
     * seconds within the hour. For 754000 ms this gives 12 : 34.
     */
    private void drawTimer(Graphics g) {
        int minutes = (int) (elapsedTime % 3600000L / 60000L);
        int seconds = (int) (elapsedTime % 3600000L % 60000L / 1000L);
        int[] minuteDigits = splitDigits(minutes);
        String timeStr = "" + minuteDigits[0] + minuteDigits[1];
        int[] secondDigits = splitDigits(seconds);
        timeStr = timeStr + " : " + secondDigits[0] + secondDigits[1];
        g.setFont(fonts[3]);
        int y = (127 - fonts[3].getHeight() * 3 - 4) / 2;
        drawOutlinedText(g, lookupString(20), 64, y, colorPalette[46], colorPalette[45], 17);
        y += fonts[3].getHeight() + 2;
        drawOutlinedText(g, lookupString(81) + " " + moves, 64, y, colorPalette[46], colorPalette[45], 17);
        drawOutlinedText(g, lookupString(80) + " " + timeStr, 64, y + (fonts[3].getHeight() + 2), colorPalette[46], colorPalette[45], 17);
    }

    /**
     * Draws a full-screen panel with a band across the middle that is at least 63 pixels high or
     * five lines of font 6. Screen 14 leaves room for the softkey bar and draws its two softkey
     * images.
     */
    private void drawInfoScreen(Graphics g, int screen) {
        int background = 0;
        int borderbackground = 0;
        int bordercolor = 0;
        int exth = 63;
        int height = 127;
        switch (screen) {
            case 14:
                background = colorPalette[35];
                borderbackground = colorPalette[36];
                bordercolor = colorPalette[37];
                height = 127 - (spriteSizes[12][1] + 4);
                break;
            case 15:
                background = colorPalette[28];
                borderbackground = colorPalette[29];
                bordercolor = colorPalette[30];
                break;
            case 29:
                background = colorPalette[39];
                borderbackground = colorPalette[40];
                bordercolor = colorPalette[41];
                break;
            default:
                break;
        }
        g.setColor(background);
        g.fillRect(0, 0, 128, 127);
        g.setColor(borderbackground);
        if (fonts[6].getHeight() * 5 > 63) {
            exth = fonts[6].getHeight() * 5;
        }
        g.fillRect(0, (height - exth) / 2, 128, exth);
        g.setColor(bordercolor);
        g.fillRect(0, (height - exth) / 2, 128, 1);
        g.fillRect(0, (height + exth) / 2, 128, 1);
        switch (screen) {
            case 14: // pause menu
                drawScrollingText(g, lookupString(68), fonts[7], 64, height / 2 - fonts[7].getHeight(), 33, colorPalette[34], 7, 0, 114, height, true, 0, 1);
                drawScrollingText(g, lookupString(2), fonts[7], 64, height / 2 + fonts[7].getHeight() * 2, 33, colorPalette[34], 7, 0, 114, height, true, 0, 1);
                g.setColor(colorPalette[4]);
                g.fillRect(0, 127 - (spriteSizes[12][1] + 4), 128, spriteSizes[12][1] + 4);
                if (miscImages[9] != null) {
                    Image arrow = miscImages[9];
                    drawImageFrame(g, arrow, 1, spriteSizes[12][0], spriteSizes[12][1], 3,
                            127 - (spriteSizes[12][1] + 4) + (spriteSizes[12][1] + 4) / 2 - spriteSizes[12][1] / 2, 20);
                    drawImageFrame(g, arrow, 0, spriteSizes[12][0], spriteSizes[12][1], 128 - spriteSizes[12][0] - 3,
                            127 - (spriteSizes[12][1] + 4) + (spriteSizes[12][1] + 4) / 2 - spriteSizes[12][1] / 2, 20);
                }
                break;
            case 15: { // loading progress
                drawScrollingText(g, lookupString(60), fonts[6], 64, 63 - fonts[6].getHeight(), 33, colorPalette[27], 7, 0, 114, 127, true, 0, 1);
                g.setColor(colorPalette[31]);
                g.fillRect(32, 63 + fonts[6].getHeight(), 64, fonts[6].getHeight());
                g.setColor(colorPalette[32]);
                g.fillRect(33, 63 + fonts[6].getHeight() + 1, 62, fonts[6].getHeight() - 2);
                g.setColor(colorPalette[33]);
                // The bar fills at most 60 pixels. Progress 3 of 8 gives 60 * 3 / 8 = 22, and
                // progress past the maximum is capped.
                int size = 0;
                if (progressMax > 0) {
                    int onscreen_max = progressValue;
                    if (onscreen_max > progressMax) {
                        onscreen_max = progressMax;
                    }
                    size = 60 * onscreen_max / progressMax;
                }
                g.fillRect(34, 63 + fonts[6].getHeight() + 1 + 1, size, fonts[6].getHeight() - 2 - 2);
                break;
            }
            case 29: // paused game
                drawScrollingText(g, lookupString(57), fonts[8], 64, 63 - fonts[8].getHeight(), 33, colorPalette[38], 7, 0, 114, 127, true, 0, 1);
                drawScrollingText(g, lookupString(66), fonts[8], 64, 63 + fonts[8].getHeight() * 2, 33, colorPalette[38], 7, 0, 114, 127, true, 0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Splits a number below 100 into tens and units, so 7 gives {0, 7}. Callers cap scores at 99
     * and pass minutes and seconds below 60.
     */
    private int[] splitDigits(int n) {
        int[] output = new int[2];
        output[0] = (n / 10);
        output[1] = (n % 10);
        return output;
    }

    /**
     * Draws one player's score panel in the bottom bar. Mode 1 is player 1, shown with the clock
     * and a move count in single-player; mode 2 is player 2. x is a quarter of the width left
     * after the panels, the clock and the corner sprite. The second panel or the clock starts at
     * 3x plus one panel width plus the remainder.
     */
    private void drawPlayerPanel(Graphics g, int mode) {
        int x;
        int rest;
        if (twoPlayer) {
            x = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) * 2 - spriteSizes[3][0] - 2) / 4;
            rest = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) * 2 - spriteSizes[3][0] - 2) % 4;
        } else {
            x = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) - (spriteSizes[10][0] * 5) - spriteSizes[17][0] - 1
                    - spriteSizes[3][0] - 2) / 4;
            rest = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) - (spriteSizes[10][0] * 5) - spriteSizes[17][0] - 1
                    - spriteSizes[3][0] - 2) % 4;
        }
        int top = 127 - hudHeight;
        int digitY = 127 - spriteSizes[4][1] - 2;
        int[] digits = {0, 0};
        if (mode == 1) {
            int score;
            if (twoPlayer) {
                score = pairsOne;
            } else {
                drawClock(g, x * 3 + spriteSizes[5][0] + 1 + spriteSizes[6][0] + spriteSizes[4][0] * 2 + 2 + 1 + rest);
                score = moves;
            }
            if (score > 99) {
                score = 99;
            }
            digits = splitDigits(score);
            // Frame choice: the active player's panel alternates frames while blinking and
            // blinkCounter is 0. In 212 both panels show their base frames.
            if (subState != 212) {
                if (currentPlayer == 1) {
                    if (blinking) {
                        if (blinkCounter > 0) {
                            drawImageFrame(g, miscImages[2], 0, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                        } else {
                            drawImageFrame(g, miscImages[2], 2, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                        }
                    } else {
                        drawImageFrame(g, miscImages[2], 0, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                    }
                } else if (currentPlayer == 2) {
                    drawImageFrame(g, miscImages[2], 2, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                }
            } else {
                drawImageFrame(g, miscImages[2], 0, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
            }
        } else if (mode == 2) {
            x = x * 3 + spriteSizes[5][0] + 1 + spriteSizes[6][0] + spriteSizes[4][0] * 2 + 2 + 1 + rest;
            int score = pairsTwo;
            if (score > 99) {
                score = 99;
            }
            digits = splitDigits(score);
            if (subState != 212) {
                if (currentPlayer == 1) {
                    drawImageFrame(g, miscImages[2], 3, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                } else if (currentPlayer == 2) {
                    if (blinking) {
                        if (blinkCounter > 0) {
                            drawImageFrame(g, miscImages[2], 1, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                        } else {
                            drawImageFrame(g, miscImages[2], 3, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                        }
                    } else {
                        drawImageFrame(g, miscImages[2], 1, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
                    }
                }
            } else {
                drawImageFrame(g, miscImages[2], 1, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
            }
        }
        if (twoPlayer) {
            drawImageFrame(g, miscImages[3], 0, spriteSizes[6][0], spriteSizes[6][1], x + spriteSizes[5][0] + 1, top, 20);
        } else {
            drawImageFrame(g, miscImages[13], 0, spriteSizes[16][0], spriteSizes[16][1], x + spriteSizes[5][0] + 1, top, 20);
        }
        drawImageFrame(g, miscImages[4], 0, spriteSizes[7][0], spriteSizes[7][1], x + spriteSizes[5][0] + 1, top + spriteSizes[6][1] + 1, 20);
        drawImageFrame(g, miscImages[1], digits[0], spriteSizes[4][0], spriteSizes[4][1], x + spriteSizes[5][0] + spriteSizes[6][0] + 2, digitY, 20);
        drawImageFrame(g, miscImages[1], digits[1], spriteSizes[4][0], spriteSizes[4][1], x + spriteSizes[5][0] + spriteSizes[6][0] + 2 + spriteSizes[4][0] + 1, digitY, 20);
        // The corner sprite is hidden once the board is finished.
        if (subState != 205) {
            drawImageFrame(g, miscImages[0], 0, spriteSizes[3][0], spriteSizes[3][1], 128 - spriteSizes[3][0] - 2, 127 - spriteSizes[3][1] - 2, 20);
        }
    }

    /**
     * End-of-game two-player display. Each panel shows its score and a chain of cell images sized
     * by calcBarValue, and the leader's panel blinks. The chain animation stops once the counter
     * passes both chain lengths together.
     */
    private void drawTwoPlayerPanels(Graphics g) {
        int x = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) * 2) / 4;
        int rest = (128 - (spriteSizes[5][0] + 1 + spriteSizes[6][0] + 2 + spriteSizes[4][0] * 2 + 1) * 2) % 4;
        int top = 127 - hudHeight;
        int digitY = 127 - spriteSizes[4][1] - 2;
        int p1_score = pairsOne;
        if (p1_score > 99) {
            p1_score = 99;
        }
        int[] num_2d_arr = splitDigits(p1_score);
        if (pairsOne > pairsTwo) {
            if (blinkCounter > 0) {
                drawImageFrame(g, miscImages[2], 0, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
            } else {
                drawImageFrame(g, miscImages[2], 2, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
            }
        } else {
            drawImageFrame(g, miscImages[2], 0, spriteSizes[5][0], spriteSizes[5][1], x, top, 20);
        }
        drawImageFrame(g, miscImages[3], 0, spriteSizes[6][0], spriteSizes[6][1], x + spriteSizes[5][0] + 1, top, 20);
        drawImageFrame(g, miscImages[4], 0, spriteSizes[7][0], spriteSizes[7][1], x + spriteSizes[5][0] + 1, top + spriteSizes[6][1] + 1, 20);
        drawImageFrame(g, miscImages[1], num_2d_arr[0], spriteSizes[4][0], spriteSizes[4][1], x + spriteSizes[5][0] + spriteSizes[6][0] + 2, digitY, 20);
        drawImageFrame(g, miscImages[1], num_2d_arr[1], spriteSizes[4][0], spriteSizes[4][1], x + spriteSizes[5][0] + spriteSizes[6][0] + 2 + spriteSizes[4][0] + 1, digitY, 20);
        int barOne = calcBarValue(1);
        drawChain(g, barOne, x + chainOffsetX, chainBaseY);
        int x2 = x * 3 + spriteSizes[5][0] + 1 + spriteSizes[6][0] + spriteSizes[4][0] * 2 + 2 + 1 + rest;
        int p2_score = pairsTwo;
        if (p2_score > 99) {
            p2_score = 99;
        }
        int[] num_2d_arr2 = splitDigits(p2_score);
        if (pairsTwo > pairsOne) {
            if (blinkCounter > 0) {
                drawImageFrame(g, miscImages[2], 1, spriteSizes[5][0], spriteSizes[5][1], x2, top, 20);
            } else {
                drawImageFrame(g, miscImages[2], 3, spriteSizes[5][0], spriteSizes[5][1], x2, top, 20);
            }
        } else {
            drawImageFrame(g, miscImages[2], 1, spriteSizes[5][0], spriteSizes[5][1], x2, top, 20);
        }
        drawImageFrame(g, miscImages[3], 0, spriteSizes[6][0], spriteSizes[6][1], x2 + spriteSizes[5][0] + 1, top, 20);
        drawImageFrame(g, miscImages[4], 0, spriteSizes[7][0], spriteSizes[7][1], x2 + spriteSizes[5][0] + 1, top + spriteSizes[6][1] + 1, 20);
        drawImageFrame(g, miscImages[1], num_2d_arr2[0], spriteSizes[4][0], spriteSizes[4][1], x2 + spriteSizes[5][0] + spriteSizes[6][0] + 2, digitY, 20);
        drawImageFrame(g, miscImages[1], num_2d_arr2[1], spriteSizes[4][0], spriteSizes[4][1], x2 + spriteSizes[5][0] + spriteSizes[6][0] + 2 + spriteSizes[4][0] + 1, digitY, 20);
        int barTwo = calcBarValue(2);
        drawChain(g, barTwo, x2 + chainOffsetX, chainBaseY);
        if (chainAnimCounter > (barTwo + barOne)) {
            chainAnimating = false;
        }
    }

    // Draws a stack of cell images growing upwards
    private void drawChain(Graphics g, int entries, int gx, int gy) {
        // Draws a stack of cell frame 4 rising 2 pixels per entry. While animating, only as many
        // entries as chainAnimCounter are shown.
        int k;
        if (chainAnimating) {
            k = chainAnimCounter;
            if (k > entries) k = entries;
        } else {
            k = entries;
        }
        for (int i = 0; i < k; i++) {
            drawImageFrame(g, cellImage, 4, cellWidth, cellHeight, gx, gy - 2 * i, 20);
        }
    }

    /**
     * Draws the clock at offset. The shown time includes the running delta, and at 59:59 (3599000
     * ms) the clock stops and is held there.
     */
    private void drawClock(Graphics g, int offset) {
        long time_to_show;
        if (timerRunning) {
            time_to_show = elapsedTime + timerDelta;
            if (time_to_show > 3599000L) {
                elapsedTime = 3599000L;
                timerRunning = false;
                timerDelta = 0L;
            }
        } else {
            time_to_show = elapsedTime;
        }
        int minutes = (int) (time_to_show % 3600000L / 60000L);
        int seconds = (int) (time_to_show % 3600000L % 60000L / 1000L);
        drawImageFrame(g, miscImages[14], 0, spriteSizes[17][0], spriteSizes[17][1], offset, 123 - spriteSizes[17][1], 20);
        int y = 127 - spriteSizes[10][1] - 2;
        int x = offset + spriteSizes[17][0] + 1;
        int[] time_arr = splitDigits(minutes);
        drawImageFrame(g, miscImages[7], time_arr[0], spriteSizes[10][0], spriteSizes[10][1], x, y, 20);
        x += spriteSizes[10][0];
        drawImageFrame(g, miscImages[7], time_arr[1], spriteSizes[10][0], spriteSizes[10][1], x, y, 20);
        x += spriteSizes[10][0];
        drawImageFrame(g, miscImages[7], 10, spriteSizes[10][0], spriteSizes[10][1], x, y, 20);
        time_arr = splitDigits(seconds);
        x += spriteSizes[10][0];
        drawImageFrame(g, miscImages[7], time_arr[0], spriteSizes[10][0], spriteSizes[10][1], x, y, 20);
        drawImageFrame(g, miscImages[7], time_arr[1], spriteSizes[10][0], spriteSizes[10][1], x + spriteSizes[10][0], y, 20);
    }

    /**
     * Draws nested rectangles just outside the given box, each one pixel further out, thick times.
     */
    private void drawFrame(Graphics g, int color, int x, int y, int w, int h, int thick) {
        g.setColor(color);
        int i = 0;
        while (i < thick) {
            g.drawRect(x - i - 1, y - i - 1, w + 1 + i * 2, h + 1 + i * 2);
            ++i;
        }
    }

    // ── Main game rendering ──

    private void drawGame(Graphics g) {
        // Draws the board when not paused: the background, each cell by its value, then the score
        // bar. While play continues it adds the cursor and panels, then the enlarged card, and the
        // result screens once the board is cleared.
        if (!paused) {
            drawBackground(g);
            if (!boardCleared) {
                for (int j = 0; j < cells_y; j++) {
                    for (int m = 0; m < cells_x; m++) {
                        // Face-down cells (0 to cardCount - 1) draw frame 0 of the cell sprite.
                        // Removed cells (-1) are skipped unless a pair is closing.
                        if (board[j][m] < cardCount && board[j][m] > -1) {
                            drawImageFrame(g, cellImage, 0, cellWidth, cellHeight, boardX + cellStepX * m, boardY + cellStepY * j, 20);
                        } else if (board[j][m] >= cardCount || flipState == -1) {
                            // A flip in progress is drawn at the cursor, which is the cell just
                            // picked. While closing, both the cursor cell and the first pick
                            // animate. Other face-up cells show their small card image.
                            if (cursorRow == j && cursorCol == m && flipState == 1) {
                                drawImageFrame(g, cellImage, flipFrame, cellWidth, cellHeight, boardX + cursorCol * cellStepX, boardY + cursorRow * cellStepY, 20);
                            } else if (flipState == -1) {
                                drawImageFrame(g, cellImage, flipFrame, cellWidth, cellHeight, boardX + cursorCol * cellStepX, boardY + cursorRow * cellStepY, 20);
                                drawImageFrame(g, cellImage, flipFrame, cellWidth, cellHeight, boardX + first_col * cellStepX, boardY + first_row * cellStepY, 20);
                            } else {
                                int cell_frame = board[j][m] - cardCount;
                                g.drawImage(smallCardImages[cell_frame], boardX + cellStepX * m + 1, boardY + cellStepY * j + 1, 20);
                                drawFrame(g, colorPalette[43], boardX + cellStepX * m + 1, boardY + cellStepY * j + 1, cellWidth - 2, cellHeight - 2, 1);
                            }
                        }
                    }
                }
            }
            g.setColor(colorPalette[47]);
            g.fillRect(0, 127 - (spriteSizes[5][1] - 3 - 2), 128, spriteSizes[5][1] - 3 - 2);
            g.setColor(colorPalette[49]);
            g.drawLine(0, 127 - (spriteSizes[5][1] - 3 - 2), 128, 127 - (spriteSizes[5][1] - 3 - 2));
            g.setColor(colorPalette[48]);
            g.fillRect(0, 122, 128, 3);
            if (!boardCleared) {
                drawCursor(g);
                if (twoPlayer) {
                    drawPlayerPanel(g, 1);
                    drawPlayerPanel(g, 2);
                } else {
                    drawPlayerPanel(g, 1);
                }
            }
            if (cardShown && flipDelay < 1) {
                drawCard(g);
            }
            if (boardCleared && twoPlayer) {
                if (subState == 212) {
                    drawPlayerPanel(g, 1);
                    drawPlayerPanel(g, 2);
                    g.setFont(fonts[3]);
                    drawOutlinedText(g, lookupString(16), 64, (127 - fonts[3].getHeight()) / 2, colorPalette[46], colorPalette[45], 17);
                } else {
                    drawTwoPlayerPanels(g);
                    drawHeader(g, resultMessage);
                }
            }
            if (boardCleared && !twoPlayer) {
                drawPlayerPanel(g, 1);
                drawTimer(g);
            }
        } else {
            drawInfoScreen(g, 29);
        }
    }

    /**
     * Reads the number of card kinds from the first byte of resource m.
     */
    private void loadCardKinds() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/m");
            smallCardCount = (short) in.read();
            cardCount = smallCardCount;
        } catch (Exception e) {}
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {}
        }
    }

    // ── Text drawing helpers ──

    public void drawOutlinedText(Graphics g, String str, int x, int y, int fontColor, int shadowColor, int anchor) {
        // Draws the text at the eight surrounding offsets in fontColor and once on top in
        // shadowColor, so fontColor forms the outline.
        g.setColor(fontColor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.setColor(shadowColor);
        g.drawString(str, x, y, anchor);
    }

    // Draws one horizontal frame of a sprite sheet
    void drawImageFrame(Graphics g, Image img, int anim_frame, int f_width, int f_height, int x, int y, int anchor) {
        // Draws frame anim_frame of a horizontal sprite strip by clipping to one frame and
        // shifting the image left; frame 3 of 16-pixel frames is drawn at x - 48. The clip is then
        // reset to the full area.
        if (img != null) {
            g.setClip(x, y, f_width, f_height);
            g.drawImage(img, x - anim_frame * f_width, y, anchor);
            g.setClip(0, 0, 128, 127);
        }
    }

    // ── Game persistence (in-progress game) ──

    private int loadGameState(int slot_id) {
        // Restores a saved game from slot 3 or 4: first the state fields, then the board. Read
        // errors are ignored, and 0 is always returned.
        byte[] gameStateBuf = readRecord(slot_id);
        if (gameStateBuf != null) {
            try {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(gameStateBuf);
                DataInputStream dataIn = new DataInputStream(byteIn);
                if (slot_id == 3) {
                    readState(dataIn);
                    readBoard(dataIn);
                } else if (slot_id == 4) {
                    readState(dataIn);
                    readBoard(dataIn);
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Serialises the state and the board for slot 3 or 4 and writes them to that store. Errors are
     * ignored, and 0 is always returned.
     */
    public int saveGameState(int save_game_id) {
        ByteArrayOutputStream out = null;
        DataOutputStream d_out = null;
        try {
            out = new ByteArrayOutputStream();
            d_out = new DataOutputStream(out);
            if (save_game_id == 3) {
                writeState(d_out);
                writeBoard(d_out);
            } else if (save_game_id == 4) {
                writeState(d_out);
                writeBoard(d_out);
            }
            writeRecord(save_game_id, out.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                out.close();
                d_out.close();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Writes 20 ints in a fixed order that readState must mirror; elapsedTime is stored as an int
     * of milliseconds. The board follows as cells_y times cells_x ints.
     */
    public void writeState(DataOutputStream out) throws Exception {
        out.writeInt(currentPlayer);
        out.writeInt(subState);
        out.writeInt(cells_y);
        out.writeInt(cells_x);
        out.writeInt(first_row);
        out.writeInt(first_col);
        out.writeInt(second_row);
        out.writeInt(second_col);
        out.writeInt(cursorRow);
        out.writeInt(cursorCol);
        out.writeInt(moves);
        out.writeInt(movesTwo);
        out.writeInt(pairsOne);
        out.writeInt(pairsTwo);
        out.writeInt(flipState);
        out.writeInt(matchResult);
        out.writeInt(cellImageIndex);
        out.writeInt(sizeIndex);
        if (cardShown) {
            out.writeInt(1);
        } else {
            out.writeInt(-1);
        }
        out.writeInt((int) elapsedTime);
    }

    /**
     * Reads the fields in writeState's order. The saved sub-state goes to savedSubState, not
     * subState, so enterGame and handleCommand can decide how to resume.
     */
    public void readState(DataInputStream in) throws Exception {
        try {
            currentPlayer = in.readInt();
            savedSubState = in.readInt();
            cells_y = in.readInt();
            cells_x = in.readInt();
            first_row = in.readInt();
            first_col = in.readInt();
            second_row = in.readInt();
            second_col = in.readInt();
            cursorRow = in.readInt();
            cursorCol = in.readInt();
            moves = in.readInt();
            movesTwo = in.readInt();
            pairsOne = in.readInt();
            pairsTwo = in.readInt();
            flipState = (byte) in.readInt();
            matchResult = in.readInt();
            cellImageIndex = in.readInt();
            sizeIndex = in.readInt();
            if (in.readInt() == 1) {
                cardShown = true;
            } else {
                cardShown = false;
            }
            elapsedTime = in.readInt();
        } catch (Exception e) {
        }
    }

    public void writeBoard(DataOutputStream out) throws Exception {
        for (int i = 0; i < cells_y; i++) {
            for (int j = 0; j < cells_x; j++) {
                out.writeInt(board[i][j]);
            }
        }
    }

    /**
     * Rebuilds the board from cells_y and cells_x as set by readState, so readState must run
     * first.
     */
    public void readBoard(DataInputStream in) throws Exception {
        try {
            board = new int[cells_y][cells_x];
            for (int i = 0; i < cells_y; i++) {
                for (int j = 0; j < cells_x; j++) {
                    board[i][j] = in.readInt();
                }
            }
            pairs_max = (short) (cells_y * cells_x);
        } catch (Exception exception) {
        }
    }

    // ── Best results persistence (little-endian record 2) ──

    private void loadBestTimes() {
        // Reads record 2 in little-endian order: three 8-byte times, three 4-byte move counts, and
        // three day, month, year triples, 72 bytes in all. When the record is missing the arrays
        // stay zero, which means there are no results yet.
        bestTimes = new long[3];
        bestMoves = new int[3];
        bestDates = new int[3][3];
        byte[] data = readRecord(2);
        try {
            if (recordResult == 0) {
                int index = 0;
                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = (data[index + 7] & 0xFF) << 56 | (data[index + 6] & 0xFF) << 48 | (data[index + 5] & 0xFF) << 40
                            | (data[index + 4] & 0xFF) << 32 | (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16
                            | (data[index + 1] & 0xFF) << 8 | data[index + 0] & 0xFF;
                    index += 8;
                }
                for (int i = 0; i < bestMoves.length; i++) {
                    bestMoves[i] = (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16 | (data[index + 1] & 0xFF) << 8
                            | data[index + 0] & 0xFF;
                    index += 4;
                }
                for (int i = 0; i < bestDates.length; i++) {
                    bestDates[i][0] = (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16 | (data[index + 1] & 0xFF) << 8
                            | data[index + 0] & 0xFF;
                    index += 4;
                    bestDates[i][1] = (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16 | (data[index + 1] & 0xFF) << 8
                            | data[index + 0] & 0xFF;
                    index += 4;
                    bestDates[i][2] = (data[index + 3] & 0xFF) << 24 | (data[index + 2] & 0xFF) << 16 | (data[index + 1] & 0xFF) << 8
                            | data[index + 0] & 0xFF;
                    index += 4;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the same 72-byte little-endian layout that loadBestTimes reads. bestDates must
     * already exist.
     */
    private void saveBestTimes() {
        if (bestTimes == null || bestMoves == null) {
            bestTimes = new long[3];
            bestMoves = new int[3];
        }
        byte[] data = new byte[bestTimes.length * 8 + bestMoves.length * 4 + bestDates.length * 4 * 3];
        int index = 0;
        for (int i = 0; i < bestTimes.length; i++) {
            data[index] = (byte) ((bestTimes[i]) & 0xFF);
            data[index + 1] = (byte) ((bestTimes[i] >>> 8) & 0xFF);
            data[index + 2] = (byte) ((bestTimes[i] >>> 16) & 0xFF);
            data[index + 3] = (byte) ((bestTimes[i] >>> 24) & 0xFF);
            data[index + 4] = (byte) ((bestTimes[i] >>> 32) & 0xFF);
            data[index + 5] = (byte) ((bestTimes[i] >>> 40) & 0xFF);
            data[index + 6] = (byte) ((bestTimes[i] >>> 48) & 0xFF);
            data[index + 7] = (byte) ((bestTimes[i] >>> 56) & 0xFF);
            index += 8;
        }
        for (int i = 0; i < bestMoves.length; i++) {
            data[index] = (byte) ((bestMoves[i]) & 0xFF);
            data[index + 1] = (byte) ((bestMoves[i] >>> 8) & 0xFF);
            data[index + 2] = (byte) ((bestMoves[i] >>> 16) & 0xFF);
            data[index + 3] = (byte) ((bestMoves[i] >>> 24) & 0xFF);
            index += 4;
        }
        for (int i = 0; i < bestDates.length; i++) {
            data[index] = (byte) ((bestDates[i][0]) & 0xFF);
            data[index + 1] = (byte) ((bestDates[i][0] >>> 8) & 0xFF);
            data[index + 2] = (byte) ((bestDates[i][0] >>> 16) & 0xFF);
            data[index + 3] = (byte) ((bestDates[i][0] >>> 24) & 0xFF);
            index += 4;
            data[index] = (byte) ((bestDates[i][1]) & 0xFF);
            data[index + 1] = (byte) ((bestDates[i][1] >>> 8) & 0xFF);
            data[index + 2] = (byte) ((bestDates[i][1] >>> 16) & 0xFF);
            data[index + 3] = (byte) ((bestDates[i][1] >>> 24) & 0xFF);
            index += 4;
            data[index] = (byte) ((bestDates[i][2]) & 0xFF);
            data[index + 1] = (byte) ((bestDates[i][2] >>> 8) & 0xFF);
            data[index + 2] = (byte) ((bestDates[i][2] >>> 16) & 0xFF);
            data[index + 3] = (byte) ((bestDates[i][2] >>> 24) & 0xFF);
            index += 4;
        }
        writeRecord(2, data);
    }

    // ── Palette / font loading ──

    private void loadPalette() {
        // Reads a count byte and then three bytes per colour, the third byte becoming red. Bytes
        // 0x10 0x20 0x30 give 0x302010.
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/c");
            colorPalette = new int[in.read()];
            byte[] rgb = new byte[3];
            DataInputStream dis = new DataInputStream(in);
            for (int i = 0; i < colorPalette.length; i++) {
                dis.readFully(rgb);
                colorPalette[i] = ((rgb[2] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[0] & 0xFF);
            }
        } catch (Exception ex) {
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Reads a count byte and then type, style and size bytes for each font. A type of 255 means
     * the default font.
     */
    private void loadFonts() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/f");
            fonts = new Font[in.read()];
            for (int i = 0; i < fonts.length; i++) {
                int f_type = in.read();
                int f_style = in.read();
                int f_sz = in.read();
                if (f_type == 255) {
                    fonts[i] = Font.getDefaultFont();
                } else {
                    fonts[i] = Font.getFont(f_type, f_style, f_sz);
                }
            }
        } catch (Exception ex) {
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception ee) {
            }
        }
    }

    // ── MIDlet constructor — sets up global state ──

    public MemEngine() {
        // Loads resources in dependency order: card kinds, palette and fonts first, then the
        // language header before the language file it describes, exiting if either fails. When no
        // settings record exists, eight default settings are created and saved.
        bestTimes = null;
        bestMoves = null;
        bestDates = null;
        cardShown = false;
        twoPlayer = false;
        imagesLoaded = false;
        savedSubState = 200;
        blinking = false;
        currentScreen = -1;
        subState = 200;
        loadCardKinds();
        loadPalette();
        loadFonts();
        rand.setSeed(System.currentTimeMillis());
        exitIfFailed(loadLanguageHeader());
        String sel_lang = System.getProperty("microedition.locale");
        if (sel_lang != null) {
            sel_lang = sel_lang.toUpperCase();
        }
        exitIfFailed(loadLanguage(sel_lang));
        navStack = new Vector();
        menuPositions = new Vector();
        onHide();
        if (loadSettings() != 0) {
            settings = new byte[8];
            settingOptions = new byte[8][];
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 1;
            settings[3] = 0;
            settings[4] = 0;
            settings[5] = 0;
            settings[6] = 0;
            settings[7] = 0;
            saveSettings();
        }
    }

    // Returns the index of the string in the pool, adding it if absent
    private int indexOfString(String item, Vector titles) {
        // Returns the index of item in titles, adding it at the end when absent, so equal strings
        // share one entry.
        if (titles == null) {
            titles = new Vector();
        }
        int i = 0;
        do {
            i = titles.indexOf(item, i);
            if (i == -1) {
                titles.addElement(item);
                i = titles.size() - 1;
                return i;
            }
        } while (((String) titles.elementAt(i)).length() != item.length());
        return i;
    }

    // ── Enter/leave screen lifecycle ──

    private void enterScreen() {
        // Sets up the new screen. It builds the menu from the script, except for board 13 and
        // loading transitions, adds entries that depend on saved data or levels, restores the list
        // position, then marks the screen initialized. A loading transition replaces the screen
        // with 15 and starts the loader only after this setup.
        animResetLevel = 0;
        Thread loader = null;
        if (screenLoading) {
            loader = new LoaderThread(this);
            currentScreen = 15;
        } else if (currentScreen != 13) {
            buildScreen(currentScreen);
        }
        switch (currentScreen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                boolean failed = false;
                try {
                    // Each splash image is a numbered resource derived from the screen id. If it
                    // is missing, the screen is skipped at once.
                    splashImage = Image.createImage("/" + (65000 + currentScreen) + ".png");
                } catch (Exception e) { failed = true; }
                if (failed) {
                    if (currentScreen == 5) showScreenTransition(6, true);
                    else showScreen(currentScreen + 1);
                } else {
                    splashTimer = System.currentTimeMillis();
                }
                if (currentScreen == 5 && settings[2] != 0) {
                    sound.stop();
                    sound.play(0);
                }
                break;
            }
            // The main screen discards the navigation history.
            case 6:
                splashImage = null;
                if (navStack != null) navStack.removeAllElements();
                break;
            case 7:
                // Statistics menu: one entry per level, keyed to commands 30 to 32. levels must
                // already be built.
                loadBestTimes();
                if (levels.length >= 1) {
                    extraItems.addElement(new Integer(indexOfString(lookupString(13), titleList)));
                    menuItemKeys.addElement(new Integer(30));
                    itemCount++;
                }
                if (levels.length >= 2) {
                    extraItems.addElement(new Integer(indexOfString(lookupString(47), titleList)));
                    menuItemKeys.addElement(new Integer(31));
                    itemCount++;
                }
                if (levels.length >= 3) {
                    extraItems.addElement(new Integer(indexOfString(lookupString(11), titleList)));
                    menuItemKeys.addElement(new Integer(32));
                    itemCount++;
                }
                break;
            case 8:
                // Keeps the settings as they were on entry, so that cancelling with command 13 can
                // restore them.
                if (settingsBackup == null) settingsBackup = new byte[8];
                System.arraycopy(settings, 0, settingsBackup, 0, settings.length);
                break;
            case 10: {
                char[] buildDate = "18-05-2006".toCharArray();
                String[] creditLines = wrapText("(c) 20" + buildDate[8] + buildDate[9] + ", \n" + lookupString(83), fonts[5], 122 - (spriteSizes[15][0] / 2 + 2 - 3) - 2 - 3 - 3, 0);
                for (int i = 0; i < creditLines.length; i++) addLine(creditLines[i], -1, 0);
                addLine(lookupString(1), -1, 0);
                addLine("v." + getAppProperty("MIDlet-Version"), -1, 0);
                creditLines = wrapText(lookupString(9), fonts[5], 122 - (spriteSizes[15][0] / 2 + 2 - 3), 0);
                for (int i = 0; i < creditLines.length; i++) addLine(creditLines[i], -1, 0);
                break;
            }
            case 18:
                addLine(lookupString(26), -1, 0);
                break;
            case 19:
                addLine(lookupString(18), -1, 0);
                break;
            case 20:
                addLine(new StringBuffer()
                    .append(lookupString(31)).append(", ").append(lookupString(34)).append(": ").append(lookupString(74)).append("\n").append("\n")
                    .append(lookupString(29)).append(", ").append(lookupString(36)).append(": ").append(lookupString(72)).append("\n").append("\n")
                    .append(lookupString(30)).append(", ").append(lookupString(38)).append(": ").append(lookupString(73)).append("\n").append("\n")
                    .append(lookupString(28)).append(", ").append(lookupString(40)).append(": ").append(lookupString(71)).append("\n").append("\n")
                    .append(lookupString(27)).append(", ").append(lookupString(37)).append(": ").append(lookupString(70)).append("\n").append("\n")
                    .append(lookupString(32)).append(": ").append(lookupString(57)).append("\n")
                    .append("\n").append(lookupString(45)).append(": ").append(lookupString(6))
                    .toString(), -1, 0);
                break;
            case 24:
                // The continue entry (command 5) appears only when a saved game exists for the
                // mode.
                if (hasRecord(3)) {
                    extraItems.addElement(new Integer(indexOfString(lookupString(7), titleList)));
                    menuItemKeys.addElement(new Integer(5));
                    itemCount++;
                }
                break;
            case 25:
                if (hasRecord(4)) {
                    extraItems.addElement(new Integer(indexOfString(lookupString(7), titleList)));
                    menuItemKeys.addElement(new Integer(5));
                    itemCount++;
                }
                break;
            case 28:
                // One entry per level, all with command 2. handleCommand uses menuIndex as the
                // level number.
                for (int i = 0; i < levels.length; i++) {
                    if (i == 0) {
                        extraItems.addElement(new Integer(indexOfString(lookupString(13), titleList)));
                        menuItemKeys.addElement(new Integer(2));
                        itemCount++;
                    }
                    if (i == 1) {
                        extraItems.addElement(new Integer(indexOfString(lookupString(47), titleList)));
                        menuItemKeys.addElement(new Integer(2));
                        itemCount++;
                    }
                    if (i == 2) {
                        extraItems.addElement(new Integer(indexOfString(lookupString(11), titleList)));
                        menuItemKeys.addElement(new Integer(2));
                        itemCount++;
                    }
                }
                break;
            case 30:
            case 31:
            case 32: {
                addLine(lookupString(81), -1, 0);
                addLine("" + bestMoves[statsSlot], -1, 1);
                addLine(lookupString(80), -1, 0);
                // Best time in minutes and seconds: 754000 ms is 754 s, which shows as 12:34.
                long dur = bestTimes[statsSlot] / 1000L;
                int sec = (int) (dur % 60L);
                int minute = (int) ((dur - sec) / 60L);
                addLine("" + (minute < 10 ? "0" : "") + minute + ":" + (sec < 10 ? "0" : "") + sec, -1, 1);
                addLine(lookupString(10), -1, 0);
                addLine("" + bestDates[statsSlot][0] + "." + bestDates[statsSlot][1] + "." + bestDates[statsSlot][2], -1, 1);
                break;
            }
            default:
                break;
        }
        if (canvas != null) {
            // Restores the saved highlight and scroll for this screen. The highlight resets to 0
            // when it no longer points at an item.
            menuIndex = savedMenuIndex(currentScreen);
            if (itemCount <= menuIndex) menuIndex = 0;
            scrollOffset = savedScrollOffset(currentScreen);
        }
        if (loader != null) loader.start();
        initialized = true;
    }

    private void leaveScreen() {
        // Releases splash images, stops music on leaving settings screen 8 if music is off, and
        // resets the loading maximum. It then saves list positions and drops the list vectors for
        // the old list type.
        switch (currentScreen) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                splashImage = null;
                break;
            case 8:
                if (settings[2] == 0) sound.stop();
                break;
            case 15:
                progressMax = 0;
                break;
            default:
                break;
        }
        switch (menuType & 0xf) {
            case 1: subItemLabels = null; break;
            case 2:
                saveMenuPosition(currentScreen, menuIndex, scrollOffset);
                menuItemKeys = null;
                extraItems = null;
                break;
            case 5:
                saveMenuPosition(currentScreen, menuIndex, scrollOffset);
                extraItems = null;
                optionLabels = null;
                menuItemKeys = null;
                break;
            default:
                break;
        }
        softKeyItems = null;
    }

    // ── Command handler ──

    public void handleCommand(int key, boolean isBack) {
        // Command keys: bit 0x400 pushes the current screen and shows the screen in the low 10
        // bits, 6 goes back, and other values trigger actions.
        if ((key & 0x400) != 0) {
            pushScreen(currentScreen);
            showScreen(key & 0x3ff);
            return;
        }
        if ((key & 0x3ff) == 6) {
            saveMenuPosition(currentScreen, 0, 0);
            // -241 is ~0xF0, so this clears opcode bits 4 to 7 of menuType before leaving.
            menuType &= -241;
            showScreen(popScreen());
            return;
        }
        switch (key & 0x3ff) {
            case 1:
                destroyApp(true);
                return;
            case 2: {
                // Starts a round on the level chosen by menuIndex, then shows the board through a
                // loading transition.
                pairs_max = (short) levels[menuIndex];
                sizeIndex = menuIndex;
                resetBoard();
                subState = 200;
                showScreenTransition(13, true);
                break;
            }
            // Resumes a saved game with its stored sub-state.
            case 5:
                enterGame();
                subState = savedSubState;
                if (settings[2] == 1) {
                    sound.stop();
                    sound.play(randomRange(1, 1));
                }
                showScreenTransition(13, true);
                break;
            case 7:
                // Clears the selected best result and reopens its statistics screen.
                bestMoves[statsSlot] = 0;
                bestTimes[statsSlot] = 0L;
                bestDates[statsSlot][0] = 0;
                bestDates[statsSlot][1] = 0;
                bestDates[statsSlot][2] = 0;
                saveBestTimes();
                switch (statsSlot) {
                    case 0: showScreen(30); break;
                    case 1: showScreen(31); break;
                    case 2: showScreen(32); break;
                    default: break;
                }
                break;
            case 13:
                // Cancel restores the backup taken on entry and falls through to the save, so the
                // record matches the settings in use.
                System.arraycopy(settingsBackup, 0, settings, 0, settings.length);
                // fallthrough
            case 12: {
                writeRecord(1, settings);
                showScreen(6);
                break;
            }
            case 19: showScreen(8); break;
            case 20:
                twoPlayer = false;
                showScreen(24);
                break;
            case 21:
                twoPlayer = true;
                showScreen(25);
                break;
            case 22:
                // New game: shows screen 26 or 27 when a saved game exists in the mode's slot,
                // otherwise level list 28.
                if (currentScreen == 24) {
                    if (hasRecord(3)) showScreen(26);
                    else showScreen(28);
                } else if (currentScreen == 25) {
                    if (hasRecord(4)) showScreen(27);
                    else showScreen(28);
                }
                break;
            case 30:
                statsSlot = 0;
                showScreen(30);
                break;
            case 31:
                statsSlot = 1;
                showScreen(31);
                break;
            case 32:
                statsSlot = 2;
                showScreen(32);
                break;
            case 34:
                if (twoPlayer) showScreen(25);
                else showScreen(24);
                break;
            case 35:
                switch (statsSlot) {
                    case 0: showScreen(30); break;
                    case 1: showScreen(31); break;
                    case 2: showScreen(32); break;
                    default: break;
                }
                break;
            case 500:
                // Acts as select on the highlighted list entry.
                if (menuItemKeys != null && menuItemKeys.size() > 0) {
                    handleCommand(((Integer) menuItemKeys.elementAt(menuIndex)).intValue() & 0x3fff, false);
                }
                break;
            default:
                break;
        }
    }

    // ── State machine: sets up game on sub-state transitions ──

    private void updateSubState() {
        // Entry actions for a sub-state. 202 and 204 load the picked card and start its flip,
        // unless a saved game was just resumed into this state, and then unlock input.
        switch (subState) {
            case 201:
            case 203:
                cardShown = false;
                if (savedSubState != 200) savedSubState = 200;
                break;
            case 202:
            case 204:
                flipFrame = 1;
                loadCurrentCard();
                if (savedSubState == 200) {
                    flipState = 1;
                    flipDelay = 1;
                    markMatched(cursorRow, cursorCol);
                } else {
                    savedSubState = 200;
                }
                inputLocked = false;
                break;
            case 205:
                // Single-player: records the result for this level if none exists, if fewer moves
                // were used, or if the moves tie and the time is shorter; for example, a best of
                // 20 moves is replaced by 18. Times are capped at 59:59, then the saved game is
                // deleted and the results are saved.
                if (savedSubState != 200 && pairsOne != pairsTwo) savedSubState = 200;
                if (!twoPlayer) {
                    loadBestTimes();
                    Calendar cal = Calendar.getInstance();
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int year = cal.get(Calendar.YEAR);
                    if (bestMoves[sizeIndex] == 0) {
                        bestMoves[sizeIndex] = moves;
                        bestTimes[sizeIndex] = elapsedTime;
                        if (bestTimes[sizeIndex] > 3599000L) bestTimes[sizeIndex] = 3599000L;
                        bestDates[sizeIndex][0] = day;
                        bestDates[sizeIndex][1] = month;
                        bestDates[sizeIndex][2] = year;
                    } else if (bestMoves[sizeIndex] == moves) {
                        if (bestTimes[sizeIndex] > elapsedTime) {
                            bestTimes[sizeIndex] = elapsedTime;
                            if (bestTimes[sizeIndex] > 3599000L) bestTimes[sizeIndex] = 3599000L;
                            bestDates[sizeIndex][0] = day;
                            bestDates[sizeIndex][1] = month;
                            bestDates[sizeIndex][2] = year;
                        }
                    } else if (bestMoves[sizeIndex] > moves) {
                        bestMoves[sizeIndex] = moves;
                        bestTimes[sizeIndex] = elapsedTime;
                        if (bestTimes[sizeIndex] > 3599000L) bestTimes[sizeIndex] = 3599000L;
                        bestDates[sizeIndex][0] = day;
                        bestDates[sizeIndex][1] = month;
                        bestDates[sizeIndex][2] = year;
                    }
                    if (hasRecord(3)) deleteRecord(3);
                    saveBestTimes();
                    break;
                }
                // Two-player: picks the result message, makes the winner's panel blink and starts
                // the chain animation, then deletes the saved game.
                if (pairsOne == pairsTwo) {
                    resultMessage = 12;
                } else if (pairsOne > pairsTwo) {
                    resultMessage = 58;
                    blinkCounter = 2;
                    blinking = true;
                } else {
                    resultMessage = 59;
                    blinkCounter = 2;
                    blinking = true;
                }
                chainAnimating = true;
                chainAnimCounter = 1;
                if (hasRecord(4)) deleteRecord(4);
                break;
            case 207:
                // Compares the pair. A cleared board ends the game; otherwise 209 waits for a key.
                cardShown = false;
                matchResult = checkPair();
                if (boardCleared) {
                    flipState = 0;
                    setSubState(205);
                    break;
                }
                setSubState(209);
                break;
            case 209:
                if (savedSubState != 200) savedSubState = 200;
                blinkCounter = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Hook run before each sub-state change. It does nothing for any sub-state.
     */
    private void tickIdle() {
        switch (subState) {
            default:
                return;
        }
    }

    // ── Per-frame tick from canvas timer ──

    public void onTick() {
        // Called by the canvas each tick. On the board it updates the running clock, advances the
        // chain and blink counters, and steps the flip animation by one frame. Elsewhere it
        // advances the splash screens.
        if (currentScreen == 13) {
            if (timerRunning) {
                timerDelta = System.currentTimeMillis() - timerStart;
            }
            if (chainAnimating) {
                chainAnimCounter++;
            }
            if (subState == 209 && blinking || subState == 205 && blinking) {
                if (blinkCounter > 0) {
                    blinkCounter--;
                } else {
                    blinkCounter = 2;
                }
            }
            // flipDelay is drained to 0 every tick and set back to 1 after each animation step.
            while (flipDelay > 0) {
                flipDelay--;
            }
            if (flipState == 1) {
                if (flipFrame < 3) {
                    flipFrame++;
                } else {
                    flipState = 0;
                    cardShown = true;
                }
                flipDelay = 1;
            } else if (flipState == -1) {
                if (flipFrame > 1) {
                    flipFrame--;
                } else {
                    // When a mismatched pair finishes closing, both cells lose their face-up
                    // offset, the picks are cleared, and play returns to the first pick.
                    flipState = 0;
                    if (board[first_row][first_col] >= cardCount && board[first_row][first_col] > -1) {
                        board[first_row][first_col] -= cardCount;
                    }
                    if (board[second_row][second_col] >= cardCount && board[second_row][second_col] > -1) {
                        board[second_row][second_col] -= cardCount;
                    }
                    first_row = -1;
                    first_col = -1;
                    second_row = -1;
                    second_col = -1;
                    setSubState(201);
                }
                flipDelay = 1;
            } else {
                tickGame();
            }
        } else {
            updateSplash();
        }
    }

    // ── Main paint entry point ──

    public void paint(Graphics g) {
        // Starts each frame at the first scrolling-text slot and applies any pending reset before
        // drawing.
        drawCount = 0;
        if (animResetLevel != -1) {
            expireAnims(animResetLevel);
            animResetLevel = -1;
        }
        if (currentScreen == 13) {
            paintGame(g);
        } else {
            paintMenu(g);
        }
    }

    /**
     * Static setter for use by other classes. It returns its argument so it can be used inside an
     * expression.
     */
    static boolean setInputLocked(boolean locked) {
        inputLocked = locked;
        return locked;
    }

    static int setProgress(int value) {
        progressValue = value;
        return value;
    }

    static int setProgressMax(int max) {
        progressMax = max;
        return max;
    }

    /**
     * Raises loading progress by one and returns the new value.
     */
    static int advanceProgress() {
        return ++progressValue;
    }
}
