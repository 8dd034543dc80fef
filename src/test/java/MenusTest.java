/*
 * Drives the Best results, Settings, Help and About screens from the main menu with keys and soft
 * keys, checking the lines shown and the bytes written to the record stores. Each test asserts it
 * starts at the main menu and returns there, because the one MIDlet run started in @BeforeClass
 * serves them all. Settings writes Sound On back at its end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 6, 7, 8 and 9: the menu screens, driven with the keys.
public class MenusTest {

    @BeforeClass
    public static void startGame() {
        Phone.startAtMenu();
    }

    @Test
    public void bestResultsShowEachLevelAndResetOneAfterAsking() throws Exception {
        // 72 bytes hold three little-endian longs (times), three ints (moves) and a day, month and
        // year per level: 24 + 12 + 36; only Easy's fields are set.
        ByteBuffer kept = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        // Easy: 65000 ms, shown as 01:05, in 12 moves, on 1.2.2026.
        kept.putLong(65000L).putLong(0L).putLong(0L).putInt(12).putInt(0).putInt(0).putInt(1).putInt(2).putInt(2026);
        RecordStore store = RecordStore.openRecordStore("BS2", true);
        // The first record added to a store gets ID 1, the record the game reads.
        store.addRecord(kept.array(), 0, 72);
        store.closeRecordStore();
        atMainMenu();

        Phone.choose("Best results");
        assertEquals(Arrays.asList("Easy", "Medium", "Hard"), Phone.lines());
        Phone.choose("Easy");
        assertEquals(30, MemEngine.currentScreen);
        assertEquals(Arrays.asList("Moves", " 12", "Time", " 01:05", "Date", " 1.2.2026"), Phone.lines());
        Phone.leftSoftKey();
        assertEquals(Arrays.asList("Reset this result?"), Phone.lines());
        // Confirming the reset zeroes both the display and every byte of the record.
        Phone.leftSoftKey();
        assertEquals(Arrays.asList("Moves", " 0", "Time", " 00:00", "Date", " 0.0.0"), Phone.lines());
        store = RecordStore.openRecordStore("BS2", false);
        assertArrayEquals(new byte[72], store.getRecord(1));
        store.closeRecordStore();
        Phone.rightSoftKey();
        Phone.rightSoftKey();
        assertEquals(6, MemEngine.currentScreen);
    }

    @Test
    public void settingsToggleTheSoundSaveItAndCancel() throws Exception {
        atMainMenu();
        Phone.choose("Settings");
        assertEquals(Arrays.asList("Sound"), Phone.lines());
        assertEquals("On", soundValue());
        // RIGHT flips the single Sound option; the left soft key then saves it.
        Phone.key(Phone.RIGHT);
        assertEquals("Off", soundValue());
        Phone.leftSoftKey();
        assertEquals(6, MemEngine.currentScreen);
        RecordStore store = RecordStore.openRecordStore("BS1", false);
        // Byte 2 of the settings record holds sound; 0 means Off.
        assertEquals(0, store.getRecord(1)[2]);
        store.closeRecordStore();
        // Clearing the array forces loadSettings to read the stored record as at a restart.
        MemEngine.settings = null;
        Phone.game.loadSettings();
        assertEquals("read back as at a restart", 0, MemEngine.settings[2]);

        Phone.choose("Settings");
        assertEquals("Off", soundValue());
        Phone.key(Phone.FIRE);
        assertEquals("On", soundValue());
        // The right soft key cancels, so the FIRE toggle is dropped and Sound stays Off.
        Phone.rightSoftKey();
        assertEquals(6, MemEngine.currentScreen);
        assertEquals(0, MemEngine.settings[2]);
        // Restores Sound On in the store for whatever runs after.
        MemEngine.settings[2] = 1;
        Phone.game.saveSettings();
    }

    @Test
    public void helpShowsItsThreeTextsThatScroll() {
        atMainMenu();
        Phone.choose("Help");
        assertEquals(Arrays.asList("Rules", "Two players", "Controls"), Phone.lines());
        for (String topic : Phone.lines()) {
            Phone.choose(topic);
            List<String> text = Phone.lines();
            // Each text must be longer than the visible rows, so DOWN has something to scroll.
            assertTrue(text.toString(), text.size() > (Integer) Phone.get("visibleRows"));
            Phone.key(Phone.DOWN);
            assertEquals(1, Phone.get("scrollOffset"));
            Phone.key(Phone.UP);
            assertEquals(0, Phone.get("scrollOffset"));
            if (topic.equals("Controls")) assertEquals("Up, 2: move up", text.get(0));
            Phone.rightSoftKey();
            assertEquals(9, MemEngine.currentScreen);
        }
        Phone.rightSoftKey();
    }

    @Test
    public void aboutShowsTheCopyrightNameAndVersion() {
        atMainMenu();
        Phone.choose("About");
        List<String> text = Phone.lines();
        assertTrue(text.toString(), text.containsAll(Arrays.asList("(c) 2006,", "Memory Pairs")));
        assertTrue(text.toString(), text.get(text.indexOf("Memory Pairs") + 1).startsWith("v."));
        Phone.rightSoftKey();
        assertEquals(6, MemEngine.currentScreen);
    }

    private static void atMainMenu() {
        assertEquals(6, MemEngine.currentScreen);
    }

    private static String soundValue() {
        // Row 2 maps each sound value, offset by one, to a label index: value 0 reads values[1].
        byte[] values = MemEngine.settingOptions[2];
        return (String) ((Vector<?>) Phone.get("optionLabels")).elementAt(values[1 + MemEngine.settings[2]]);
    }
}
